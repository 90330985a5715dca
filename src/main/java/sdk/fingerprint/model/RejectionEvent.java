/*
 * Gson target for a rejection event: its id, fingerprint, trust level, action and timestamp.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

public final class RejectionEvent {
    @SerializedName("rejectionId")
    public String rejectionId;
    @SerializedName("fingerprintId")
    public String fingerprintId;
    @SerializedName("trustLevel")
    public String trustLevel;
    @SerializedName("action")
    public String action;
    /**
     * Primitive long, so a missing key leaves 0.
     */
    @SerializedName("ts")
    public long ts;
}
