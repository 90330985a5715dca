/*
 * Immutable first upload of an app's device info and initial feature records. The SDK version is
 * fixed by the constructor.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class InitialUploadRequest {
    @SerializedName("appId")
    public final String appId;

    @SerializedName("sdkVersion")
    public final String sdkVersion;

    @SerializedName("deviceInfo")
    public final DeviceInfo deviceInfo;

    @SerializedName("initialFeatures")
    public final List<FeatureRecord> initialFeatures;

    /**
     * Unlike FeatureUploadRequest, the list is stored by reference, not copied, so caller changes
     * after construction appear in the serialized request.
     */
    public InitialUploadRequest(String appId, DeviceInfo deviceInfo, ArrayList<FeatureRecord> initialFeatures) {
        this.appId = appId;
        this.sdkVersion = "1.1.5";
        this.deviceInfo = deviceInfo;
        this.initialFeatures = initialFeatures;
    }

}
