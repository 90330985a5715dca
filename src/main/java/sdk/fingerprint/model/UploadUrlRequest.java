/*
 * Immutable request for a presigned upload slot for one file in a batch. The content type is fixed
 * by the constructor.
 */
package sdk.fingerprint.model;

import com.google.gson.annotations.SerializedName;

public final class UploadUrlRequest {
    @SerializedName("appId")
    public final String appId;
    @SerializedName("batchId")
    public final String batchId;
    @SerializedName("fileName")
    public final String fileName;
    @SerializedName("contentType")
    public final String contentType;       // 固定 application/octet-stream
    /**
     * Boxed Long, so the length may be null and is then left out of the JSON by Gson's default
     * settings.
     */
    @SerializedName("contentLength")
    public final Long contentLength;

    /**
     * The caller does not pass contentType: every request uses the same binary type set below.
     */
    public UploadUrlRequest(String appId, String batchId, String fileName, Long contentLength) {
        this.appId = appId;
        this.batchId = batchId;
        this.fileName = fileName;
        this.contentType = "application/octet-stream";
        this.contentLength = contentLength;
    }

}
