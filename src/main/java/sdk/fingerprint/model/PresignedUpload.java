/*
 * Gson target describing a presigned upload slot: the URL and HTTP method, expiry, headers to
 * send, and record, object and scene identifiers.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public final class PresignedUpload {
    @SerializedName("batchId")
    public String batchId;
    @SerializedName("uploadUrl")
    public String uploadUrl;
    @SerializedName("method")
    public String method;
    @SerializedName("expireAt")
    public String expireAt;
    /**
     * Header names mapped to values as returned by the server. It is null when the key is absent.
     */
    @SerializedName("signedHeaders")
    public Map<String, String> signedHeaders;
    @SerializedName("recordId")
    public String recordId;
    @SerializedName("objectKey")
    public String objectKey;
    @SerializedName("storageScene")
    public String storageScene;
}
