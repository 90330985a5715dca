/*
 * Immutable key naming one batch by app, batch and fingerprint identifiers, serialized by Gson
 * under the same field names.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

public final class BatchKey {
    @SerializedName("appId")
    public final String appId;
    @SerializedName("batchId")
    public final String batchId;
    @SerializedName("fingerprintId")
    public final String fingerprintId;

    /**
     * Arguments are stored without checks, so null identifiers are kept as given.
     */
    public BatchKey(String appId, String batchId, String fingerprintId) {
        this.appId = appId;
        this.batchId = batchId;
        this.fingerprintId = fingerprintId;
    }

}
