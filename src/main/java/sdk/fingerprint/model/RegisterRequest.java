/*
 * Immutable registration request with fingerprint id and app id. The SDK version is fixed by the
 * constructor.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

public final class RegisterRequest {
    @SerializedName("fingerprintId")
    public final String fingerprintId;

    @SerializedName("appId")
    public final String appId;

    @SerializedName("sdkVersion")
    public final String sdkVersion;

    /**
     * Only two inputs are taken, and the third field is always the constant set below.
     */
    public RegisterRequest(String fingerprintId, String appId) {
        this.fingerprintId = fingerprintId;
        this.appId = appId;
        this.sdkVersion = "1.1.5";
    }

}
