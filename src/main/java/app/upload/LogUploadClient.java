/*
 * Wraps the log upload HTTP API. Three signed JSON POSTs ask for upload parameters, report a
 * finished upload and complete a batch, and a fourth call PUTs the compressed log bytes to a
 * presigned URL; each returns an FSResult that carries either data or an error code. Each POST
 * method serializes its request with Gson, gets headers from V2RequestSigner for the endpoint path
 * and body, joins the path to the configured base URL, dumps the request, and passes the built
 * Request to a matching execute method that runs it and maps the response. Every executed call,
 * the PUT included, is added to inFlightCalls under lock before it runs and removed in a finally
 * block, and trackCall refuses new calls once canceled is true. Error paths that go through
 * failure() log a warning and wrap the code and message as a system error.
 */
package app.upload;

import com.veltavia.sdk.config.VeltaViaConfig;
import com.veltavia.sdk.logging.FSLogger;
import com.veltavia.sdk.model.FSError;
import com.veltavia.sdk.model.FSResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import api.response.ApiResponse;
import fingerprint.logging.NetDumpWriter;

import sdk.fingerprint.model.BatchKey;
import sdk.fingerprint.model.BatchUploadResponse;
import sdk.fingerprint.model.PresignedUpload;
import sdk.fingerprint.model.RecordStatusResponse;
import sdk.fingerprint.model.UploadCompleteRequest;
import sdk.fingerprint.model.UploadUrlRequest;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * CHINESE:
 * 日志上传 V2 HTTP 客户端。
 *
 * 这一层只做纯 HTTP API 包装，不调用 DAO，不直接修改业务数据库。
 * 预签名上传参数、OSS PUT、完成回调拆成独立方法。
 *
 * ENGLISH:
 * V2 HTTP client for log upload. It performs pure API wrapper calls
 * without DAO access. Upload params, OSS PUT, and completion callback are
 * split into separate methods.
 */
public final class LogUploadClient {

    /**
     * Default media type for the PUT body, used when the supplied headers hold no content-type
     * value that parses.
     */
    public static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");

    public final VeltaViaConfig config;
    /**
     * Builds the signed header map for each POST; its result is checked before any URL is formed.
     */
    public final V2RequestSigner signer;
    public final OkHttpClient httpClient;
    public final Gson gson = new Gson();
    /**
     * Guards both inFlightCalls and canceled; trackCall and releaseCall touch them only inside
     * synchronized blocks on this object.
     */
    public final Object lock = new Object();
    /**
     * Identity-based set, so each Call is tracked by reference; a call is added just before
     * execute and removed in the finally block of the same method.
     */
    public final Set<Call> inFlightCalls = Collections.newSetFromMap(new IdentityHashMap<Call, Boolean>());

    /**
     * When true, trackCall rejects every new call with a "request canceled" network error; in this
     * class it is read only under lock.
     */
    public boolean canceled;

    public LogUploadClient(VeltaViaConfig config) {
        this.config = config;
        this.signer = new V2RequestSigner(config);
        // Redirects are not followed, so a 3xx reply comes back as an unsuccessful response and is
        // not replayed to another location; one configured millisecond timeout covers connect,
        // read and write.
        this.httpClient = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(config.getTimeoutMs(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getTimeoutMs(), TimeUnit.MILLISECONDS)
                .writeTimeout(config.getTimeoutMs(), TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * The body string is computed once and reused for signing, sending and both dumps, so the
     * signature is computed over the same text that goes on the wire; the actual exchange happens
     * in executeUploadParams.
     */
    public final FSResult<PresignedUpload> uploadParams(UploadUrlRequest requestData, String fingerprintId) {
        String requestBody = gson.toJson(requestData);
        FSResult<Map<String, String>> headersResult = signer.buildV2Headers(
                "/sdk/v2/sdk-log/upload/params",
                requestData.appId,
                "1.1.5",
                fingerprintId,
                requestBody);
        // A failed or empty header result passes on the signer's own error when it has one,
        // otherwise a generic config error; this path builds the result directly, so unlike
        // failure() it logs no warning.
        if (!headersResult.isSuccess() || headersResult.getData() == null) {
            return FSResult.systemError(headersResult.getError() != null
                    ? headersResult.getError()
                    : FSError.system("FS_V2_CONFIG_INVALID", "build upload params headers failed", null));
        }

        String baseUrl = config.getBaseUrl();
        // Checked after signing; a null, empty or whitespace-only base URL ends the call before
        // any request object exists.
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            return failure("FS_V2_BASE_URL_MISSING", "baseUrl not configured", null);
        }

        try {
            // One trailing slash is removed before the path is appended, e.g. a base ending in
            // "/api/" becomes "/api" and the result ends in "/api/sdk/v2/sdk-log/upload/params".
            Request.Builder builder = new Request.Builder()
                    .url(baseUrl.replaceAll("/$", "") + "/sdk/v2/sdk-log/upload/params");
            // header() replaces any earlier value of the same name, so each signed header appears
            // once.
            for (Map.Entry<String, String> entry : headersResult.getData().entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
            Request request = builder
                    .post(RequestBody.create(requestBody, MediaType.parse("application/json; charset=utf-8")))
                    .build();
            String url = request.url().toString();
            // The first dump records the outgoing request before it runs; status and response are
            // null here, and the second dump in executeUploadParams adds them.
            NetDumpWriter.writeDump(
                    config.getContext(),
                    config.isNetworkDumpEnabled(),
                    "v2_sdk_log_upload_params",
                    "POST",
                    "/sdk/v2/sdk-log/upload/params",
                    url,
                    requestBody,
                    null,
                    null);
            return executeUploadParams(request, requestBody);
        } catch (RuntimeException exception) {
            // Request.Builder.url throws IllegalArgumentException on a malformed URL and header()
            // on illegal header characters; both become a config error here, while failures of the
            // exchange itself are handled inside executeUploadParams.
            return failure("FS_V2_CONFIG_INVALID", "invalid upload params request", exception);
        }
    }

    /**
     * No signing and no dump happen for this PUT; the caller-supplied headers and URL are used as
     * given, and success means only a 2xx status, with the response body left unread.
     */
    public final FSResult<Void> uploadToOss(
            String uploadUrl,
            Map<String, String> headers,
            byte[] compressedLog) {
        // A zero-length body is rejected before any request is built; a null array is not checked
        // and throws NullPointerException.
        if (compressedLog.length == 0) {
            return failure("FS_V2_CONFIG_INVALID", "empty log upload body", null);
        }

        MediaType mediaType = OCTET_STREAM_TYPE;
        // Picks the first content-type entry in the map's iteration order, matched
        // case-insensitively, whose value parses; an unparseable value is skipped and the search
        // goes on. E.g. {"Content-Type": "application/gzip"} sends a gzip body, while an empty or
        // null map keeps application/octet-stream.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() != null && "content-type".equalsIgnoreCase(entry.getKey())
                        && entry.getValue() != null) {
                    MediaType parsed = MediaType.parse(entry.getValue());
                    if (parsed != null) {
                        mediaType = parsed;
                        break;
                    }
                }
            }
        }

        Request.Builder builder;
        try {
            // url() throws IllegalArgumentException on a malformed or non-http(s) URL, and
            // header() throws on illegal characters; both land in the catch below as a config
            // error.
            builder = new Request.Builder().url(uploadUrl);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        // Content-type is left out of the header copy because the media type
                        // chosen above is carried by the RequestBody; entries with a null key or
                        // value are dropped.
                        if (!"content-type".equalsIgnoreCase(entry.getKey())) {
                            builder.header(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            builder.put(RequestBody.create(compressedLog, mediaType));
        } catch (RuntimeException exception) {
            return failure("FS_V2_CONFIG_INVALID", "invalid OSS upload task", exception);
        }

        Request request = builder.build();
        Call call = httpClient.newCall(request);
        // A refused call is never executed and was never added to the set, so there is nothing to
        // release on this path.
        if (!trackCall(call)) {
            return failure("FS_V2_NETWORK_ERROR", "request canceled", null);
        }
        // try-with-resources closes the response; an IOException from execute, or any other
        // exception thrown here, becomes a network error.
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                return failure("FS_V2_HTTP_ERROR", "OSS HTTP " + response.code(), null);
            }
            return FSResult.success(null);
        } catch (Exception exception) {
            return failure("FS_V2_NETWORK_ERROR", "OSS upload failed", exception);
        } finally {
            // Runs on every path after trackCall succeeded, so finished calls do not stay in the
            // set.
            releaseCall(call);
        }
    }

    /**
     * Same flow as uploadParams against the upload success path; it reports a finished upload and
     * returns the record status parsed by executeUploadSuccess.
     */
    public final FSResult<RecordStatusResponse> uploadSuccess(UploadCompleteRequest requestData, String fingerprintId) {
        String requestBody = gson.toJson(requestData);
        FSResult<Map<String, String>> headersResult = signer.buildV2Headers(
                "/sdk/v2/sdk-log/upload/success",
                requestData.appId,
                "1.1.5",
                fingerprintId,
                requestBody);
        // As in uploadParams, a signer failure is returned directly without the warning that
        // failure() would log.
        if (!headersResult.isSuccess() || headersResult.getData() == null) {
            return FSResult.systemError(headersResult.getError() != null
                    ? headersResult.getError()
                    : FSError.system("FS_V2_CONFIG_INVALID", "build upload callback headers failed", null));
        }

        String baseUrl = config.getBaseUrl();
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            return failure("FS_V2_BASE_URL_MISSING", "baseUrl not configured", null);
        }

        try {
            // Single trailing slash stripped from the base URL before the success path is
            // appended.
            Request.Builder builder = new Request.Builder()
                    .url(baseUrl.replaceAll("/$", "") + "/sdk/v2/sdk-log/upload/success");
            for (Map.Entry<String, String> entry : headersResult.getData().entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
            Request request = builder
                    .post(RequestBody.create(requestBody, MediaType.parse("application/json; charset=utf-8")))
                    .build();
            String url = request.url().toString();
            NetDumpWriter.writeDump(
                    config.getContext(),
                    config.isNetworkDumpEnabled(),
                    "v2_sdk_log_upload_success",
                    "POST",
                    "/sdk/v2/sdk-log/upload/success",
                    url,
                    requestBody,
                    null,
                    null);
            return executeUploadSuccess(request, requestBody);
        } catch (RuntimeException exception) {
            return failure("FS_V2_CONFIG_INVALID", "invalid upload callback request", exception);
        }
    }

    /**
     * Same flow as uploadParams with a BatchKey body against the batch-complete path; the mapped
     * response comes from executeBatchComplete.
     */
    public final FSResult<BatchUploadResponse> batchComplete(BatchKey requestData, String fingerprintId) {
        String requestBody = gson.toJson(requestData);
        FSResult<Map<String, String>> headersResult = signer.buildV2Headers(
                "/sdk/v2/sdk-log/upload/batch-complete",
                requestData.appId,
                "1.1.5",
                fingerprintId,
                requestBody);
        // Signer failure passed on as is, or replaced by a generic config error when it carries
        // none.
        if (!headersResult.isSuccess() || headersResult.getData() == null) {
            return FSResult.systemError(headersResult.getError() != null
                    ? headersResult.getError()
                    : FSError.system("FS_V2_CONFIG_INVALID", "build upload batch complete headers failed", null));
        }

        String baseUrl = config.getBaseUrl();
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            return failure("FS_V2_BASE_URL_MISSING", "baseUrl not configured", null);
        }

        try {
            Request.Builder builder = new Request.Builder()
                    .url(baseUrl.replaceAll("/$", "") + "/sdk/v2/sdk-log/upload/batch-complete");
            for (Map.Entry<String, String> entry : headersResult.getData().entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
            Request request = builder
                    .post(RequestBody.create(requestBody, MediaType.parse("application/json; charset=utf-8")))
                    .build();
            String url = request.url().toString();
            NetDumpWriter.writeDump(
                    config.getContext(),
                    config.isNetworkDumpEnabled(),
                    "v2_sdk_log_upload_batch_complete",
                    "POST",
                    "/sdk/v2/sdk-log/upload/batch-complete",
                    url,
                    requestBody,
                    null,
                    null);
            return executeBatchComplete(request, requestBody);
        } catch (RuntimeException exception) {
            return failure("FS_V2_CONFIG_INVALID", "invalid upload batch complete request", exception);
        }
    }

    /**
     * Runs the request synchronously on the calling thread, dumps the request again with status
     * and raw body, then decides in this order: business error from the envelope, HTTP error,
     * parse failure, missing data, success.
     */
    public final FSResult<PresignedUpload> executeUploadParams(Request request, String requestBody) {
        Call call = httpClient.newCall(request);
        if (!trackCall(call)) {
            return failure("FS_V2_NETWORK_ERROR", "request canceled", null);
        }
        try (Response response = call.execute()) {
            // A missing body is read as an empty string; Gson returns null for empty input, which
            // later becomes a parse failure on 2xx or an HTTP error otherwise.
            String responseBody = response.body() != null ? response.body().string() : "";
            String url = request.url().toString();
            int httpStatus = response.code();
            NetDumpWriter.writeDump(
                    config.getContext(),
                    config.isNetworkDumpEnabled(),
                    "v2_sdk_log_upload_params",
                    "POST",
                    "/sdk/v2/sdk-log/upload/params",
                    url,
                    requestBody,
                    httpStatus,
                    responseBody);

            // The parameterized type lets Gson fill ApiResponse.data as a PresignedUpload instead
            // of a generic map.
            Type type = TypeToken.getParameterized(ApiResponse.class, PresignedUpload.class).getType();
            ApiResponse<PresignedUpload> apiResponse;
            try {
                apiResponse = gson.fromJson(responseBody, type);
            } catch (RuntimeException exception) {
                // A parse failure is final only on a 2xx status; for a non-2xx reply, e.g. an HTML
                // 502 page, apiResponse becomes null so the HTTP error below is reported instead.
                if (response.isSuccessful()) {
                    return failure("FS_V2_RESPONSE_PARSE_FAILED", "parse upload params response failed", exception);
                }
                apiResponse = null;
            }
            // Envelope codes "1" and "200" count as success. Any other code wins over the HTTP
            // status: a 400 reply whose body has code "E100" returns a business failure with that
            // code, its message (empty if null) and trace id. A null code also lands here.
            if (apiResponse != null && !("1".equals(apiResponse.code) || "200".equals(apiResponse.code))) {
                return FSResult.businessFailure(FSError.business(
                        apiResponse.code,
                        apiResponse.message != null ? apiResponse.message : "",
                        apiResponse.traceId));
            }
            // Reached only with a null envelope or a success code; a non-2xx status then reports
            // its number, e.g. "HTTP 503".
            if (!response.isSuccessful()) {
                return failure("FS_V2_HTTP_ERROR", "HTTP " + response.code(), null);
            }
            // Only a 2xx reply whose body is empty or the JSON literal null gets here.
            if (apiResponse == null) {
                return failure("FS_V2_RESPONSE_PARSE_FAILED", "parse upload params response failed", null);
            }
            // A success envelope without data is still a failure, so a successful result from this
            // method holds non-null data.
            if (apiResponse.data == null) {
                return failure("FS_V2_RESPONSE_DATA_MISSING", "upload params data is null", null);
            }
            return FSResult.success(apiResponse.data);
        } catch (Exception exception) {
            // IOExceptions from execute or from reading the body, and runtime errors thrown by the
            // dump, become a network error.
            return failure("FS_V2_NETWORK_ERROR", "upload params request failed", exception);
        } finally {
            releaseCall(call);
        }
    }

    /**
     * Mirrors executeUploadParams step for step, differing only in the dump label and path, the
     * RecordStatusResponse data type and the messages; a change to the result mapping in one
     * execute method needs the same change in the other two.
     */
    public final FSResult<RecordStatusResponse> executeUploadSuccess(Request request, String requestBody) {
        Call call = httpClient.newCall(request);
        if (!trackCall(call)) {
            return failure("FS_V2_NETWORK_ERROR", "request canceled", null);
        }
        try (Response response = call.execute()) {
            String responseBody = response.body() != null ? response.body().string() : "";
            String url = request.url().toString();
            int httpStatus = response.code();
            NetDumpWriter.writeDump(
                    config.getContext(),
                    config.isNetworkDumpEnabled(),
                    "v2_sdk_log_upload_success",
                    "POST",
                    "/sdk/v2/sdk-log/upload/success",
                    url,
                    requestBody,
                    httpStatus,
                    responseBody);

            Type type = TypeToken.getParameterized(ApiResponse.class, RecordStatusResponse.class).getType();
            ApiResponse<RecordStatusResponse> apiResponse;
            try {
                apiResponse = gson.fromJson(responseBody, type);
            } catch (RuntimeException exception) {
                // Parse errors on a non-2xx reply are set aside so the HTTP status is reported
                // instead.
                if (response.isSuccessful()) {
                    return failure("FS_V2_RESPONSE_PARSE_FAILED", "parse upload callback response failed", exception);
                }
                apiResponse = null;
            }
            if (apiResponse != null && !("1".equals(apiResponse.code) || "200".equals(apiResponse.code))) {
                return FSResult.businessFailure(FSError.business(
                        apiResponse.code,
                        apiResponse.message != null ? apiResponse.message : "",
                        apiResponse.traceId));
            }
            // Checked after the envelope code, so a recognized business error in a 4xx or 5xx body
            // is reported in preference to the bare status.
            if (!response.isSuccessful()) {
                return failure("FS_V2_HTTP_ERROR", "HTTP " + response.code(), null);
            }
            if (apiResponse == null) {
                return failure("FS_V2_RESPONSE_PARSE_FAILED", "parse upload callback response failed", null);
            }
            if (apiResponse.data == null) {
                return failure("FS_V2_RESPONSE_DATA_MISSING", "upload callback data is null", null);
            }
            return FSResult.success(apiResponse.data);
        } catch (Exception exception) {
            return failure("FS_V2_NETWORK_ERROR", "upload callback failed", exception);
        } finally {
            releaseCall(call);
        }
    }

    /**
     * Third copy of the execute pattern, here mapping the envelope data to BatchUploadResponse.
     */
    public final FSResult<BatchUploadResponse> executeBatchComplete(Request request, String requestBody) {
        Call call = httpClient.newCall(request);
        if (!trackCall(call)) {
            return failure("FS_V2_NETWORK_ERROR", "request canceled", null);
        }
        try (Response response = call.execute()) {
            String responseBody = response.body() != null ? response.body().string() : "";
            String url = request.url().toString();
            int httpStatus = response.code();
            NetDumpWriter.writeDump(
                    config.getContext(),
                    config.isNetworkDumpEnabled(),
                    "v2_sdk_log_upload_batch_complete",
                    "POST",
                    "/sdk/v2/sdk-log/upload/batch-complete",
                    url,
                    requestBody,
                    httpStatus,
                    responseBody);

            Type type = TypeToken.getParameterized(ApiResponse.class, BatchUploadResponse.class).getType();
            ApiResponse<BatchUploadResponse> apiResponse;
            try {
                apiResponse = gson.fromJson(responseBody, type);
            } catch (RuntimeException exception) {
                if (response.isSuccessful()) {
                    return failure("FS_V2_RESPONSE_PARSE_FAILED", "parse upload batch complete response failed", exception);
                }
                apiResponse = null;
            }
            // Same order as the other execute methods: envelope code first, then HTTP status, then
            // parse and data checks.
            if (apiResponse != null && !("1".equals(apiResponse.code) || "200".equals(apiResponse.code))) {
                return FSResult.businessFailure(FSError.business(
                        apiResponse.code,
                        apiResponse.message != null ? apiResponse.message : "",
                        apiResponse.traceId));
            }
            if (!response.isSuccessful()) {
                return failure("FS_V2_HTTP_ERROR", "HTTP " + response.code(), null);
            }
            if (apiResponse == null) {
                return failure("FS_V2_RESPONSE_PARSE_FAILED", "parse upload batch complete response failed", null);
            }
            if (apiResponse.data == null) {
                return failure("FS_V2_RESPONSE_DATA_MISSING", "upload batch complete data is null", null);
            }
            return FSResult.success(apiResponse.data);
        } catch (Exception exception) {
            return failure("FS_V2_NETWORK_ERROR", "upload batch complete failed", exception);
        } finally {
            releaseCall(call);
        }
    }

    /**
     * Check and insert happen under one lock, so a call is either refused because canceled was
     * already true or is in the set before it executes; it returns false only when canceled is
     * true.
     */
    public final boolean trackCall(Call call) {
        synchronized (lock) {
            if (canceled) {
                return false;
            }
            inFlightCalls.add(call);
            return true;
        }
    }

    /**
     * Removing a call that is not in the set changes nothing.
     */
    public final void releaseCall(Call call) {
        synchronized (lock) {
            inFlightCalls.remove(call);
        }
    }

    /**
     * Logs a warning with the message and the exception's stack trace, then wraps code, message
     * and cause as a system error; the raw FSResult return type lets every caller return it as its
     * own FSResult type.
     */
    public static FSResult failure(String code, String message, Exception exception) {
        FSLogger.w("VeltaVia/LogNet", "event=sdk_log_upload result=fail reason=" + message, exception);
        return FSResult.systemError(FSError.system(code, message, exception));
    }
}
