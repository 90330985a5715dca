/*
 * Gson target telling whether SDK logs should be uploaded, for which batch and scene, and the
 * collection date window.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

public final class SdkLogUploadConfig {
    @SerializedName("enabled")
    public Boolean enabled;
    @SerializedName("batchId")
    public String batchId;
    @SerializedName("storageScene")
    public String storageScene;
    @SerializedName("collectStartDate")
    public String collectStartDate;
    @SerializedName("collectEndDate")
    public String collectEndDate;

}
