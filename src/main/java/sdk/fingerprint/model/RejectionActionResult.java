/*
 * Immutable report of how a rejection action ran for a fingerprint: which rejection, when, its
 * status and an optional failure reason.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

public final class RejectionActionResult {
    @SerializedName("fingerprintId")
    public final String fingerprintId;
    @SerializedName("rejectionId")
    public final String rejectionId;
    /**
     * Primitive long, so it is always serialized. Its unit is whatever the caller passes in.
     */
    @SerializedName("executedAt")
    public final long executedAt;
    @SerializedName("status")
    public final String status;
    @SerializedName("failureReason")
    public final String failureReason;

    /**
     * Values are stored as given. A null failureReason is left out of the JSON under Gson's
     * default settings, which skip null fields.
     */
    public RejectionActionResult(String fingerprintId,
                                 String rejectionId,
                                 long executedAt,
                                 String status,
                                 String failureReason) {
        this.fingerprintId = fingerprintId;
        this.rejectionId = rejectionId;
        this.executedAt = executedAt;
        this.status = status;
        this.failureReason = failureReason;
    }

}
