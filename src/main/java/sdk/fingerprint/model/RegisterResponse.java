/*
 * Gson target for the registration reply: the assigned fingerprint, its trust level, global config
 * and starting strategies, each null when absent.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class RegisterResponse {
    @SerializedName("fingerprintId")
    public String fingerprintId;
    @SerializedName("trustLevel")
    public String trustLevel;
    @SerializedName("globalConfig")
    public GlobalConfig globalConfig;
    @SerializedName("initialStrategies")
    public List<Strategy> initialStrategies;
}
