/*
 * Immutable notice that a file upload finished. It names the app, batch, record, storage scene,
 * object key and upload time, which echo the fields of PresignedUpload.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

public final class UploadCompleteRequest {
    @SerializedName("appId")
    public final String appId;
    @SerializedName("batchId")
    public final String batchId;
    @SerializedName("recordId")
    public final String recordId;
    @SerializedName("storageScene")
    public final String storageScene;
    @SerializedName("objectKey")
    public final String objectKey;
    /**
     * A string whose format is set by whoever builds the request. This class does not parse or
     * check it.
     */
    @SerializedName("uploadedAt")
    public final String uploadedAt;

    /**
     * All six values are stored as given, with no checks. Gson omits null ones by default.
     */
    public UploadCompleteRequest(String appId, String batchId, String recordId,
                                 String storageScene, String objectKey, String uploadedAt) {
        this.appId = appId;
        this.batchId = batchId;
        this.recordId = recordId;
        this.storageScene = storageScene;
        this.objectKey = objectKey;
        this.uploadedAt = uploadedAt;
    }

}
