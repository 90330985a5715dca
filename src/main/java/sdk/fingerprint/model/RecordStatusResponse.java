/*
 * Gson target for one record's processing status, acceptance flag and processing time.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

public final class RecordStatusResponse {
    @SerializedName("recordId")
    public String recordId;
    @SerializedName("status")
    public String status;
    @SerializedName("accepted")
    public Boolean accepted;
    @SerializedName("processedAt")
    public String processedAt;

}
