/*
 * Gson target for the server's acknowledgement of records, with acceptance flag and an optional
 * action, message, link and encrypted action.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class RecordAckResponse {
    @SerializedName("recordIds")
    public List<Long> recordIds;
    @SerializedName("accepted")
    public Boolean accepted;
    @SerializedName("action")
    public String action;
    @SerializedName("message")
    public String message;
    @SerializedName("descriptionUrl")
    public String descriptionUrl;
    @SerializedName("encryptedAction")
    public String encryptedAction;
}
