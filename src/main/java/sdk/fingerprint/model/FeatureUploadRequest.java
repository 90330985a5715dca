/*
 * Immutable request body for uploading feature batches for one fingerprint and strategy. It
 * bundles account, channel and device details with the batches. The constructor fills the SDK
 * version itself and copies the batch list, so a built request is unaffected by later edits to the
 * caller's list.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class FeatureUploadRequest {
    @SerializedName("fingerprintId")
    public final String fingerprintId;
    @SerializedName("appId")
    public final String appId;
    @SerializedName("sdkVersion")
    public final String sdkVersion;
    @SerializedName("accountId")
    public final String accountId;
    @SerializedName("channel")
    public final String channel;
    @SerializedName("strategyCode")
    public final String strategyCode;
    /**
     * Primitive int, so it is always written to JSON, even when the value is 0.
     */
    @SerializedName("strategyVersion")
    public final int strategyVersion;
    @SerializedName("batches")       // 数组元素 FeatureBatch
    public final List<FeatureBatch> batches;
    @SerializedName("deviceInfo")
    public final DeviceInfo deviceInfo;

    public FeatureUploadRequest(String fingerprintId, String appId, String accountId, String channel,
                                String strategyCode, int strategyVersion, List<FeatureBatch> batches, DeviceInfo deviceInfo) {
        this.fingerprintId = fingerprintId;
        this.appId = appId;
        // Not a constructor parameter: every request carries this fixed version string.
        this.sdkVersion = "1.1.5";
        this.accountId = accountId;
        this.channel = channel;
        this.strategyCode = strategyCode;
        this.strategyVersion = strategyVersion;
        // A shallow copy, so adding or removing batches in the caller's list later does not change
        // this request, though the FeatureBatch objects are shared. A null list stays null rather
        // than becoming empty.
        this.batches = batches != null ? new ArrayList<>(batches) : null;
        this.deviceInfo = deviceInfo;
    }

}
