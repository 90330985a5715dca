/*
 * Gson-mapped server directive for one fingerprint. It carries the trust level, the action to
 * take, a message, a rejection code, a description link and an encrypted form of the action.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

public final class ActionDirective {
    @SerializedName("fingerprintId")
    public String fingerprintId;
    @SerializedName("trustLevel")
    public String trustLevel;
    @SerializedName("action")
    public String action;
    @SerializedName("message")
    public String message;
    @SerializedName("rejectionCode")
    public String rejectionCode;
    @SerializedName("descriptionUrl")
    public String descriptionUrl;
    @SerializedName("encryptedAction")
    public String encryptedAction;
    
}
