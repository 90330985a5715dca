/*
 * Immutable request asking the server for strategy updates. It carries fingerprint and app ids, a
 * fixed SDK version, and the version the client holds for each strategy code.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StrategySyncRequest {
    @SerializedName("fingerprintId")
    public final String fingerprintId;

    @SerializedName("appId")
    public final String appId;

    @SerializedName("sdkVersion")
    public final String sdkVersion;

    @SerializedName("currentStrategyVersions")
    public final Map<String, Integer> currentStrategyVersions;

    /**
     * The map is stored by reference, not copied. Taking a LinkedHashMap keeps its insertion
     * order, so the JSON keys come out in that order.
     */
    public StrategySyncRequest(String fingerprintId, String appId, LinkedHashMap<String, Integer> currentMap) {
        this.fingerprintId = fingerprintId;
        this.appId = appId;
        this.sdkVersion = "1.1.5";
        this.currentStrategyVersions = currentMap;
    }

}
