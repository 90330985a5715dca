/*
 * Gson target for the strategy sync reply: global config, strategy list and log-upload settings,
 * each null when absent.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class SyncResponse {
    @SerializedName("globalConfig")
    public GlobalConfig globalConfig;
    @SerializedName("strategies")
    public List<Strategy> strategies;
    @SerializedName("sdkLogUpload")
    public SdkLogUploadConfig sdkLogUpload;

}
