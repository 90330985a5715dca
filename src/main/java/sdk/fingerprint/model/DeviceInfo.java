/*
 * Gson-mapped description of the device: model, maker, brand, OS, screen, memory, build, CPU ABI,
 * locale and timezone. Every field is nullable and filled only from matching JSON keys.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

public final class DeviceInfo {
    @SerializedName("deviceModel")
    public String deviceModel;
    @SerializedName("manufacturer")
    public String manufacturer;
    @SerializedName("deviceBrand")
    public String deviceBrand;
    @SerializedName("osType")
    public String osType;
    @SerializedName("osVersion")
    public String osVersion;
    @SerializedName("screenResolution")
    public String screenResolution;
    /**
     * Boxed Long, so an absent key deserializes as null rather than 0.
     */
    @SerializedName("ramTotalMb")
    public Long ramTotalMb;
    @SerializedName("buildFingerprint")
    public String buildFingerprint;
    @SerializedName("cpuAbi")
    public String cpuAbi;
    @SerializedName("systemLocale")
    public String systemLocale;
    @SerializedName("timezone")
    public String timezone;

}
