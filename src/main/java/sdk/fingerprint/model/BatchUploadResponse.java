/*
 * Gson target for the server's reply to a batch upload. Its Boolean fields stay null when the JSON
 * omits them.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

public final class BatchUploadResponse {
    @SerializedName("batchId")
    public String batchId;
    @SerializedName("accepted")
    public Boolean accepted;
    @SerializedName("processedAt")
    public String processedAt;
    @SerializedName("sessionClosed")
    public Boolean sessionClosed;

}
