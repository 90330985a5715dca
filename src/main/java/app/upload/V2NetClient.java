/*
 * Sends signed JSON POST requests to three v2 endpoints through OkHttp, logs every stage, and
 * turns the outcome into an FSResult that is a success, a business failure or a system error. The
 * endpoint methods gather the app id, SDK version and an optional tag, then hand off to post,
 * which runs preflight checks, signs the serialized body, builds and registers the call, executes
 * it synchronously and parses the ApiResponse envelope. One lock guards a generation counter and
 * the set of in-flight calls that syncStrategy, trackCall, releaseCall and cancelPending share:
 * cancelling raises the generation and aborts RequestTag calls, and a RequestTag call made under
 * an older generation is refused before dispatch. The static helpers write one summary line per
 * stage and the raw bodies in chunks to a batch log.
 */
package app.upload;

import com.veltavia.sdk.config.VeltaViaConfig;
import com.veltavia.sdk.logging.FSLogger;
import com.veltavia.sdk.model.FSError;
import com.veltavia.sdk.model.FSResult;
import com.veltavia.sdk.v2.model.V2ProfileReportPayload;
import com.veltavia.sdk.v2.model.V2ProfileReportResponse;
import com.veltavia.sdk.v2.model.V2RejectAckResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import api.response.ApiResponse;
import fingerprint.logging.LogFormatter;
import fingerprint.logging.NetDumpWriter;
import sdk.fingerprint.model.RejectionActionResult;
import sdk.fingerprint.model.StrategySyncRequest;
import sdk.fingerprint.model.SyncResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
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
 * v2 HTTP 客户端：负责签名请求的发送、日志记录与结果解析，并跟踪进行中的请求以便取消。
 */
public final class V2NetClient {

    /**
     * Content type for every request body built in post; the charset is part of the header sent
     * with the JSON.
     */
    public static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json; charset=utf-8");

    /**
     * One Gson instance serializes request bodies in post and deserializes ApiResponse envelopes
     * in parseResponse.
     */
    public final Gson gson;
    public final VeltaViaConfig config;
    /**
     * Built once in the constructor, so later changes to the config timeout do not reach this
     * client.
     */
    public final OkHttpClient httpClient;
    /**
     * Produces the signed header map for a path, app id, SDK version, fingerprint and the exact
     * JSON body string.
     */
    public final V2RequestSigner signer;
    /**
     * Monitor for generation and activeCalls; both are read and written only inside synchronized
     * blocks on this object.
     */
    public final Object lock = new Object();
    /**
     * Identity-based set, so two distinct Call objects are never merged even if they compared
     * equal; holds only calls that passed trackCall and have not yet been released.
     */
    public final Set<Call> activeCalls = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Incremented by cancelPending; a RequestTag stores the value current when it was created, and
     * trackCall refuses the call once the two differ.
     */
    public long generation;

    /**
     * Signing and timeouts are fixed from the given config here; the config is kept for
     * per-request reads such as base URL, app id and dump settings.
     */
    public V2NetClient(VeltaViaConfig config) {
        this.gson = new Gson();
        this.config = config;
        this.signer = new V2RequestSigner(config);
        // Connect, read and write timeouts all use the same config value in milliseconds;
        // connection-failure retries stay on.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(config.getTimeoutMs(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getTimeoutMs(), TimeUnit.MILLISECONDS)
                .writeTimeout(config.getTimeoutMs(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Unlike the other endpoints, the app id and SDK version come from the request itself, so post
     * compares the app id against the config and rejects a blank SDK version.
     */
    public final FSResult<SyncResponse> syncStrategy(StrategySyncRequest request) {
        String fingerprintId = request.fingerprintId;
        String appId = request.appId;
        String sdkVersion = request.sdkVersion;
        RequestTag tag;
        // The tag snapshots the generation under the lock; if cancelPending runs before the call
        // is registered, trackCall sees a newer generation and post returns a request-canceled
        // error without sending. Example: generation 3 is captured, cancelPending raises it to 4,
        // trackCall compares 3 with 4 and refuses.
        synchronized (lock) {
            tag = new RequestTag(generation);
        }
        return post("/sdk/v2/strategy/sync", request, fingerprintId, appId,
                sdkVersion, SyncResponse.class, "v2_strategy_sync", tag);
    }

    public final FSResult<V2ProfileReportResponse> reportProfile(V2ProfileReportPayload payload, String fingerprintId) {
        // The configured app id is both checked here and passed to post, so post's mismatch check
        // always passes for this endpoint.
        String appId = config.getAppId();
        if (appId == null || appId.trim().isEmpty()) {
            // The request id is built here because the check fails before post would make one; it
            // shares the global sequence so ids stay distinct across all operations.
            long sequence = LogFormatter.sequence.incrementAndGet();
            // Millisecond time in base 36, a dash, then the sequence in base 36; for example
            // sequence 35 gives suffix "z" and 36 gives "10".
            String requestId = Long.toString(System.currentTimeMillis(), 36) + "-" + Long.toString(sequence, 36);
            logPreflightFailure("v2_profile_report", "/sdk/v2/profile/report", requestId,
                    "app_id_missing", "FS_V2_APP_ID_MISSING", fingerprintId);
            return FSResult.systemError(FSError.system(
                    "FS_V2_APP_ID_MISSING",
                    "appId not configured for v2 sdk",
                    null
            ));
        }
        // A null tag means the call gets no RequestTag, so cancelPending cannot cancel it,
        // trackCall always accepts it and no whole-call timeout is set.
        return post("/sdk/v2/profile/report", payload, fingerprintId, appId, "1.1.5",
                V2ProfileReportResponse.class, "v2_profile_report", null);
    }

    public final FSResult<V2RejectAckResponse> acknowledgeReject(RejectionActionResult rejection, String fingerprintId) {
        // Same app id precheck as reportProfile, with its own operation name and path in the log.
        String appId = config.getAppId();
        if (appId == null || appId.trim().isEmpty()) {
            long sequence = LogFormatter.sequence.incrementAndGet();
            String requestId = Long.toString(System.currentTimeMillis(), 36) + "-" + Long.toString(sequence, 36);
            logPreflightFailure("v2_reject_ack", "/sdk/v2/device/reject/ack", requestId,
                    "app_id_missing", "FS_V2_APP_ID_MISSING", fingerprintId);
            return FSResult.systemError(FSError.system(
                    "FS_V2_APP_ID_MISSING",
                    "appId not configured for v2 sdk",
                    null
            ));
        }
        // Also untagged, so it is neither cancelled by cancelPending nor given the per-call
        // timeout.
        return post("/sdk/v2/device/reject/ack", rejection, fingerprintId, appId, "1.1.5",
                V2RejectAckResponse.class, "v2_reject_ack", null);
    }

    /** 递增请求代次，并取消所有带有 RequestTag 的进行中请求。 */
    public final void cancelPending() {
        // Calls are collected under the lock and cancelled after it is released, so the lock is
        // not held while each Call is cancelled.
        ArrayList<Call> calls = new ArrayList<>();
        synchronized (lock) {
            // Raising the generation first makes any RequestTag created before this point stale,
            // which also covers calls made but not yet passed to trackCall.
            generation++;
            for (Call call : activeCalls) {
                Object tag = call.request().tag(RequestTag.class);
                // A null result fails instanceof, so calls with a StrategyTag or no tag stay
                // running and stay tracked.
                if (tag instanceof RequestTag) {
                    calls.add(call);
                }
            }
        }
        for (Call call : calls) {
            // A call blocked in execute then throws, and post reports it as a network error and
            // releases it in its finally block.
            call.cancel();
        }
    }

    /** 登记请求；若请求所属代次已被取消则返回 false。 */
    public final boolean trackCall(Call call) {
        synchronized (lock) {
            // The generation check and the add happen under one lock, so a cancel cannot slip in
            // between them.
            RequestTag tag = call.request().tag(RequestTag.class);
            // Untagged calls skip the check and are always added; a tagged call is accepted only
            // if its generation equals the current one.
            if (tag != null && tag.generation != generation) {
                return false;
            }
            activeCalls.add(call);
            return true;
        }
    }

    public final void releaseCall(Call call) {
        synchronized (lock) {
            // Removing a call that was never added does nothing, so this is harmless on any path
            // that reaches it.
            activeCalls.remove(call);
        }
    }

    /**
     * Result codes: preflight problems give base-URL, config or header errors without sending;
     * after sending, a non-2xx status gives an HTTP error, an unparsable body a parse error, code
     * "1" or "200" with null data a data-missing error, other codes a business failure, and
     * exceptions a network error. The tag, if given, must be a StrategyTag or RequestTag to have
     * any effect.
     */
    public final <T> FSResult<T> post(String path, Object requestBody, String fingerprintId,
                                      String appId, String sdkVersion, Class<T> responseClass,
                                      String operation, Object tag) {
        long sequence = LogFormatter.sequence.incrementAndGet();
        String requestId = Long.toString(System.currentTimeMillis(), 36) + "-" + Long.toString(sequence, 36);
        // Built before any check so the preflight, build-failure and network-failure logs all
        // carry the same fingerprint fields.
        LogFormatter.FormatResult logFmt = LogFormatter.format(fingerprintId, null);
        String baseUrl = config.getBaseUrl();
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            logPreflightFailure(operation, path, requestId, "base_url_missing", "FS_V2_BASE_URL_MISSING", fingerprintId);
            return FSResult.systemError(FSError.system(
                    "FS_V2_BASE_URL_MISSING",
                    "baseUrl not configured",
                    null
            ));
        }
        // Checked after the base URL, so a missing base URL is reported as such even when the rest
        // of the config is also invalid.
        if (!config.isV2Valid()) {
            FSLogger.w("FireShield/V2Net", "event=v2_config result=fail reason=config_invalid credentialSource="
                    + config.getV2CredentialSource() + " detail=" + config.getV2ConfigDiagnosticReason(), null);
            logPreflightFailure(operation, path, requestId, "config_invalid", "FS_V2_CONFIG_INVALID", fingerprintId);
            return FSResult.systemError(FSError.system(
                    "FS_V2_CONFIG_INVALID",
                    "v2 config invalid",
                    null
            ));
        }
        String configuredAppId = config.getAppId();
        // A blank configured app id skips this check, so any passed app id, null included, is
        // accepted then.
        if (configuredAppId != null && !configuredAppId.trim().isEmpty()
                && !configuredAppId.equals(appId)) {
            FSLogger.w("FireShield/V2Net", "event=v2_config result=fail reason=app_id_mismatch", null);
            logPreflightFailure(operation, path, requestId, "config_invalid", "FS_V2_CONFIG_INVALID", fingerprintId);
            return FSResult.systemError(FSError.system(
                    "FS_V2_CONFIG_INVALID",
                    "v2 config invalid",
                    null
            ));
        }
        // Only syncStrategy can fail here, since the other two endpoints pass a fixed non-empty
        // version.
        if (sdkVersion == null || sdkVersion.trim().isEmpty()) {
            FSLogger.w("FireShield/V2Net", "event=v2_config result=fail reason=sdk_version_missing", null);
            logPreflightFailure(operation, path, requestId, "config_invalid", "FS_V2_CONFIG_INVALID", fingerprintId);
            return FSResult.systemError(FSError.system(
                    "FS_V2_CONFIG_INVALID",
                    "v2 config invalid",
                    null
            ));
        }

        // Strips one trailing slash before appending the path, which starts with a slash; a base
        // ending in "api/" becomes "api" plus the path, while "api//" still leaves one extra
        // slash.
        String url = baseUrl.replaceAll("/$", "") + path;
        // The body is serialized once and that same string is both signed and sent, so the
        // signature covers exactly the bytes on the wire.
        String bodyJson = gson.toJson(requestBody);
        FSResult<Map<String, String>> headersResult = signer.buildV2Headers(path, appId, sdkVersion, fingerprintId, bodyJson);
        if (!headersResult.isSuccess() || headersResult.getData() == null) {
            // Falls back to the config-invalid code when the signer reports failure or null data
            // without an error object.
            logPreflightFailure(operation, path, requestId, "signature_headers_failed",
                    headersResult.getError() != null ? headersResult.getError().getCode() : "FS_V2_CONFIG_INVALID",
                    fingerprintId);
            return FSResult.systemError(headersResult.getError() != null
                    ? headersResult.getError()
                    : FSError.system("FS_V2_CONFIG_INVALID", "build v2 headers failed", null));
        }

        Request request;
        try {
            // OkHttp's url(String) throws IllegalArgumentException for a URL it cannot parse;
            // header values it rejects throw the same, and the catch below turns both into a
            // config error.
            Request.Builder builder = new Request.Builder().url(url);
            for (Map.Entry<String, String> entry : headersResult.getData().entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
            RequestBody body = RequestBody.create(bodyJson, JSON_MEDIA_TYPE);
            builder.post(body);
            // The tag is stored under its own class key, which is how trackCall and cancelPending
            // later find a RequestTag with tag(RequestTag.class).
            if (tag instanceof StrategyTag) {
                builder.tag(StrategyTag.class, (StrategyTag) tag);
            } else if (tag instanceof RequestTag) {
                builder.tag(RequestTag.class, (RequestTag) tag);
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            FSLogger.wWithIdentifiers("FireShield/V2Net",
                    "event=" + operation
                            + " requestId=" + requestId
                            + " phase=preflight result=fail reason=request_build_invalid"
                            + " apiPath=" + path
                            + " requestDispatched=false terminal=true errorType=SYSTEM_ERROR"
                            + " errorCode=" + "FS_V2_CONFIG_INVALID"
                            + " backendCode=" + "-"
                            + " traceId=" + "-"
                            + " exception=" + e.getClass().getSimpleName()
                            + logFmt.summary,
                    logFmt.fields, null);
            return FSResult.systemError(FSError.system(
                    "FS_V2_CONFIG_INVALID",
                    "invalid v2 request configuration",
                    e
            ));
        }

        // Defaults to empty strings; they are only used when the tag is a StrategyTag, where
        // strategyInfo adds them to the log lines.
        String strategyCode = "";
        String strategyVersion = "";
        if (tag instanceof StrategyTag) {
            StrategyTag strategyTag = (StrategyTag) tag;
            strategyCode = strategyTag.strategyCode;
            strategyVersion = String.valueOf(strategyTag.strategyVersion);
        }
        String strategyInfo = tag instanceof StrategyTag
                ? " strategyCode=" + strategyCode + " strategyVersion=" + strategyVersion
                : "";
        // Taken before body and header logging, so costMs also includes the time spent writing
        // those logs.
        long startedAt = System.currentTimeMillis();
        logRequestBody(operation, path, requestId, bodyJson, fingerprintId);
        logRequestHeaders(operation, requestId, headersResult.getData());
        // Response code and body are null in this first dump because nothing has been sent yet.
        NetDumpWriter.writeDump(config.getContext(), config.isNetworkDumpEnabled(), operation,
                "POST", path, url, bodyJson, null, null);

        Call call = httpClient.newCall(request);
        // OkHttp's call timeout limits the whole call, from connect through reading the body; only
        // RequestTag calls get it on top of the client's per-phase timeouts.
        if (tag instanceof RequestTag) {
            call.timeout().timeout(config.getTimeoutMs(), TimeUnit.MILLISECONDS);
        }
        // On refusal the call was never added, so returning before the try is why releaseCall is
        // not needed on this path.
        if (!trackCall(call)) {
            FSLogger.wWithIdentifiers("FireShield/V2Net",
                    "event=" + operation
                            + " requestId=" + requestId
                            + " result=fail reason=request_canceled"
                            + " apiPath=" + path
                            + strategyInfo
                            + " requestDispatched=false terminal=true errorType=SYSTEM_ERROR"
                            + " errorCode=" + "FS_V2_NETWORK_ERROR"
                            + " backendCode=" + "-"
                            + " traceId=" + "-"
                            + logFmt.summary,
                    logFmt.fields, null);
            return FSResult.systemError(FSError.system(
                    "FS_V2_NETWORK_ERROR",
                    "request canceled",
                    null
            ));
        }
        try {
            // Runs on the calling thread and blocks until the response arrives, a timeout fires or
            // the call is cancelled.
            Response response = call.execute();
            long costMs = System.currentTimeMillis() - startedAt;
            // Reads the whole body as a string; a missing body is treated as empty so the later
            // steps still run.
            String responseBody = response.body() != null ? response.body().string() : "";
            int httpCode = response.code();
            logResponse(operation, path, requestId, httpCode, costMs, responseBody);
            NetDumpWriter.writeDump(config.getContext(), config.isNetworkDumpEnabled(), operation,
                    "POST", path, url, bodyJson, httpCode, responseBody);
            String traceId = "-";
            String backendCode = "-";
            // backendCode and traceId are taken from the raw JSON only for the failure logs below;
            // any parse problem is swallowed and both stay "-".
            if (!responseBody.isEmpty()) {
                try {
                    JsonElement root = JsonParser.parseString(responseBody);
                    if (root.isJsonObject()) {
                        JsonElement codeEl = root.getAsJsonObject().get("code");
                        if (codeEl != null && !codeEl.isJsonNull() && codeEl.isJsonPrimitive()) {
                            // Values are truncated by LogFormatter before they go into the log
                            // line.
                            backendCode = LogFormatter.truncate(LogFormatter.primitiveToString(codeEl.getAsJsonPrimitive()));
                        }
                        JsonElement traceEl = root.getAsJsonObject().get("traceId");
                        if (traceEl != null && !traceEl.isJsonNull() && traceEl.isJsonPrimitive()) {
                            traceId = LogFormatter.truncate(LogFormatter.primitiveToString(traceEl.getAsJsonPrimitive()));
                        }
                    }
                } catch (Exception ignored) { }
            }
            // Unlike logFmt, this format includes the response body, so the outcome logs below
            // carry response-derived fields.
            LogFormatter.FormatResult respFmt = LogFormatter.format(fingerprintId, responseBody);
            // OkHttp treats status 200 to 299 as successful; anything else becomes an HTTP error
            // without parsing the envelope.
            if (!response.isSuccessful()) {
                FSLogger.wWithIdentifiers("FireShield/V2Net",
                        "event=" + operation
                                + " requestId=" + requestId
                                + " result=fail costMs=" + costMs
                                + " apiPath=" + path
                                + " httpStatus=" + httpCode
                                + " requestDispatched=true terminal=true errorType=SYSTEM_ERROR"
                                + " errorCode=" + "FS_V2_HTTP_ERROR"
                                + " backendCode=" + backendCode
                                + " traceId=" + traceId
                                + respFmt.summary,
                        respFmt.getFields(), null);
                return FSResult.systemError(FSError.system(
                        "FS_V2_HTTP_ERROR",
                        "HTTP " + httpCode,
                        null
                ));
            }
            // Parsed only after the status check, so a non-2xx body is never deserialized into the
            // response type.
            ApiResponse<T> parsed = parseResponse(responseBody, responseClass);
            if (parsed == null) {
                FSLogger.wWithIdentifiers("FireShield/V2Net",
                        "event=" + operation
                                + " requestId=" + requestId
                                + " result=fail costMs=" + costMs
                                + " reason=parse_error"
                                + " apiPath=" + path
                                + " httpStatus=" + httpCode
                                + " requestDispatched=true terminal=true errorType=SYSTEM_ERROR"
                                + " errorCode=" + "FS_V2_RESPONSE_PARSE_FAILED"
                                + " backendCode=" + backendCode
                                + " traceId=" + traceId
                                + respFmt.getSummary(),
                        respFmt.getFields(), null);
                return FSResult.systemError(FSError.system(
                        "FS_V2_RESPONSE_PARSE_FAILED",
                        "Parse error",
                        null
                ));
            }
            // Success is decided by the envelope code as a string: either "1" or "200" counts, any
            // other value, null included, falls through to the business-failure branch.
            if ("1".equals(parsed.code) || "200".equals(parsed.code)) {
                // A success code with no data is still a system error, so callers of a successful
                // FSResult always receive non-null data.
                if (parsed.data == null) {
                    FSLogger.wWithIdentifiers("FireShield/V2Net",
                            "event=" + operation
                                    + " requestId=" + requestId
                                    + " result=fail costMs=" + costMs
                                    + " reason=response_data_missing"
                                    + " apiPath=" + path
                                    + strategyInfo
                                    + " httpStatus=" + httpCode
                                    + " requestDispatched=true terminal=true errorType=SYSTEM_ERROR"
                                    + " errorCode=" + "FS_V2_RESPONSE_DATA_MISSING"
                                    + " backendCode=" + orDash(parsed.code)
                                    + " traceId=" + orDash(parsed.traceId)
                                    + respFmt.getSummary(),
                            respFmt.getFields(), null);
                    return FSResult.systemError(FSError.system(
                            "FS_V2_RESPONSE_DATA_MISSING",
                            "data is null",
                            null
                    ));
                }
                FSLogger.iWithIdentifiers("FireShield/V2Net",
                        "event=" + operation
                                + " requestId=" + requestId
                                + " result=success costMs=" + costMs
                                + " apiPath=" + path
                                + strategyInfo
                                + " httpStatus=" + httpCode
                                + " requestDispatched=true terminal=true"
                                + " backendCode=" + orDash(parsed.code)
                                + " traceId=" + orDash(parsed.traceId)
                                + respFmt.getSummary(),
                        respFmt.getFields());
                return FSResult.success(parsed.data);
            }
            // Reached for any parsed envelope whose code is not "1" or "200"; the backend code,
            // message (or empty string) and trace id are passed on in the business error.
            FSLogger.wWithIdentifiers("FireShield/V2Net",
                    "event=" + operation
                            + " requestId=" + requestId
                            + " result=business_fail costMs=" + costMs
                            + " apiPath=" + path
                            + " httpStatus=" + httpCode
                            + " requestDispatched=true terminal=true"
                            + " errorType=BUSINESS_FAILURE"
                            + " backendCode=" + orDash(parsed.code)
                            + " traceId=" + orDash(parsed.traceId)
                            + respFmt.getSummary(),
                    respFmt.getFields(), null);
            return FSResult.businessFailure(FSError.business(
                    parsed.code,
                    parsed.getMessage() != null ? parsed.getMessage() : "",
                    parsed.traceId
            ));
        } catch (Exception e) {
            FSLogger.wWithIdentifiers("FireShield/V2Net",
                    "event=" + operation
                            + " requestId=" + requestId
                            + " result=fail costMs=" + (System.currentTimeMillis() - startedAt)
                            + " reason=network"
                            + " apiPath=" + path
                            + strategyInfo
                            + " requestDispatched=true terminal=true errorType=SYSTEM_ERROR"
                            + " errorCode=" + "FS_V2_NETWORK_ERROR"
                            + " backendCode=" + "-"
                            + " traceId=" + "-"
                            + logFmt.summary,
                    logFmt.fields, e);
            return FSResult.systemError(FSError.system(
                    "FS_V2_NETWORK_ERROR",
                    e.getMessage() != null ? e.getMessage() : "Network error",
                    e
            ));
        } finally {
            // Runs on every path after a successful trackCall, so each tracked call leaves
            // activeCalls once it finishes or fails.
            releaseCall(call);
        }
    }

    public final <T> ApiResponse<T> parseResponse(String body, Class<T> dataClass) {
        try {
            // TypeToken builds the full type ApiResponse of dataClass, so Gson fills data with
            // dataClass instead of a generic map, which a plain class token could not express.
            Type type = TypeToken.getParameterized(ApiResponse.class, dataClass).getType();
            return gson.fromJson(body, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Trims the value; for example "  ab " gives "ab" while null, empty or "   " gives "-".
     */
    public static String orDash(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value.trim();
    }

    /**
     * Shared by the endpoint prechecks and post's preflight checks; it always logs
     * requestDispatched=false and "-" for backend code and trace id since no response exists.
     */
    public static void logPreflightFailure(String operation, String path, String requestId,
                                           String reason, String errorCode, String fingerprintId) {
        LogFormatter.FormatResult logFmt = LogFormatter.format(fingerprintId, null);
        FSLogger.wWithIdentifiers("FireShield/V2Net",
                "event=" + operation
                        + " requestId=" + requestId
                        + " phase=preflight result=fail"
                        + " reason=" + reason
                        + " apiPath=" + path
                        + " requestDispatched=false terminal=true errorType=SYSTEM_ERROR"
                        + " errorCode=" + orDash(errorCode)
                        + " backendCode=" + "-"
                        + " traceId=" + "-"
                        + logFmt.summary,
                logFmt.fields, null);
    }

    public static void logRequestBody(String operation, String path, String requestId,
                                      String body, String fingerprintId) {
        String summary;
        // An empty body short-circuits so parsing is never tried; Gson would not give a JSON
        // object for it anyway.
        if (body.isEmpty()) {
            summary = "reqBodyLen=0";
        } else {
            try {
                JsonElement root = JsonParser.parseString(body);
                if (!root.isJsonObject()) {
                    summary = "reqBodyLen=" + body.length() + " reqShape=non_object";
                } else {
                    JsonObject obj = root.getAsJsonObject();
                    // Profile and reject-ack bodies get dedicated summaries; every other
                    // operation, which here means strategy sync, gets the generic field-by-field
                    // summary below.
                    if ("v2_profile_report".equals(operation)) {
                        summary = LogFormatter.summarizeProfileRequest(body.length(), obj);
                    } else if ("v2_reject_ack".equals(operation)) {
                        summary = LogFormatter.summarizeRejectResultRequest(body.length(), obj);
                    } else {
                        StringBuilder sb = new StringBuilder();
                        sb.append("reqBodyLen=").append(body.length());
                        LogFormatter.appendText(sb, "appId", obj.get("appId"));
                        LogFormatter.appendPrimitive(sb, "sdkVersion", obj.get("sdkVersion"));
                        LogFormatter.appendText(sb, "fingerprintId", obj.get("fingerprintId"));
                        LogFormatter.appendText(sb, "accountId", obj.get("accountId"));
                        LogFormatter.appendPrimitive(sb, "channel", obj.get("channel"));
                        LogFormatter.appendPrimitive(sb, "strategyCode", obj.get("strategyCode"));
                        LogFormatter.appendPrimitive(sb, "strategyVersion", obj.get("strategyVersion"));
                        LogFormatter.appendPrimitive(sb, "timestamp", obj.get("timestamp"));
                        LogFormatter.appendStructure(sb, "deviceInfo", obj.get("deviceInfo"));
                        LogFormatter.appendStructure(sb, "initialFeatures", obj.get("initialFeatures"));
                        LogFormatter.appendStructure(sb, "features", obj.get("features"));
                        LogFormatter.appendStructure(sb, "batches", obj.get("batches"));
                        LogFormatter.appendStructure(sb, "currentStrategyVersions", obj.get("currentStrategyVersions"));
                        summary = sb.toString();
                    }
                }
            } catch (Exception e) {
                // Any parse failure still yields a summary with the length, so the dispatch line
                // is always written.
                summary = "reqBodyLen=" + body.length() + " reqShape=parse_error";
            }
        }
        // Turns the summary text and body into a field map; an empty map is replaced by the shared
        // empty map, otherwise it is copied into an unmodifiable ordered map.
        Map<String, String> headerFields = LogFormatter.extractFields(summary, body, false);
        Map<String, String> summaryFields = headerFields.isEmpty()
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(headerFields));
        // If the summary already supplied fingerprintId, passing null avoids adding it a second
        // time from the method argument.
        String injectFp = summaryFields.containsKey("fingerprintId") ? null : fingerprintId;
        LogFormatter.FormatResult logFmt = LogFormatter.format(injectFp, null);
        Map<String, String> mergedFields = new LinkedHashMap<>(summaryFields);
        // Summary fields come first in order; on a key clash the value from the fingerprint format
        // replaces the summary's value.
        mergedFields.putAll(logFmt.fields);

        FSLogger.iWithIdentifiers("FireShield/V2Net",
                "event=" + operation
                        + " requestId=" + requestId
                        + " phase=request_dispatch result=start method=POST"
                        + " apiPath=" + path
                        + " requestDispatched=true"
                        + " hasFingerprintId=" + (fingerprintId != null && !fingerprintId.trim().isEmpty())
                        + logFmt.summary
                        + " "
                        + summary,
                mergedFields);

        // The body is split into pieces so each log entry stays bounded; every entry repeats the
        // request id and numbers its chunk.
        ArrayList<String> chunks = LogFormatter.splitChunks(body);
        // 256 * 1024 = 262144 characters; a 300000-character body is logged with
        // bodyLoggedChars=262144 and bodyTruncated=true, while a 1000-character one gives 1000 and
        // false.
        int maxBodyChars = 256 * 1024;
        int loggedChars = Math.min(body.length(), maxBodyChars);
        ArrayList<String> entries = new ArrayList<>(chunks.size());
        for (int i = 0; i < chunks.size(); i++) {
            entries.add("event=" + operation
                    + " requestId=" + requestId
                    + " phase=request_body method=POST"
                    + " apiPath=" + path
                    + " chunk=" + (i + 1) + "/" + chunks.size()
                    + " bodyChars=" + body.length()
                    + " bodyLoggedChars=" + loggedChars
                    + " bodyTruncated=" + (loggedChars < body.length())
                    + " body=" + chunks.get(i));
        }
        // All chunk entries are handed over as one batch rather than logged one by one.
        FSLogger.privateFileDBatch("FireShield/V2Net", entries);
    }

    public static void logRequestHeaders(String operation, String requestId, Map<String, String> headers) {
        StringBuilder sb = new StringBuilder();
        // App id, fingerprint, SDK version and language are shown as-is or "-" when missing or
        // blank; timestamp and signature appear only as presence flags and the nonce only as its
        // length, so their values never reach this line.
        sb.append("event=").append(operation)
                .append(" requestId=").append(requestId)
                .append(" phase=request_headers")
                .append(" appId=").append(headers.get("X-Shield-AppId") == null ? "-" : headers.get("X-Shield-AppId").trim().isEmpty() ? "-" : headers.get("X-Shield-AppId"))
                .append(" fingerprintId=").append(headers.get("X-Shield-FingerprintId") == null ? "-" : headers.get("X-Shield-FingerprintId").trim().isEmpty() ? "-" : headers.get("X-Shield-FingerprintId"))
                .append(" sdkVersion=").append(headers.get("X-Shield-SdkVersion") == null ? "-" : headers.get("X-Shield-SdkVersion").trim().isEmpty() ? "-" : headers.get("X-Shield-SdkVersion"))
                .append(" language=").append(headers.get("X-Shield-Language") == null ? "-" : headers.get("X-Shield-Language").trim().isEmpty() ? "-" : headers.get("X-Shield-Language"))
                .append(" timestampPresent=").append(headers.get("X-Shield-Timestamp") != null && !headers.get("X-Shield-Timestamp").trim().isEmpty())
                .append(" nonceLen=").append(headers.get("X-Shield-Nonce") == null ? 0 : headers.get("X-Shield-Nonce").length())
                .append(" signaturePresent=").append(headers.get("X-Shield-Signature") != null && !headers.get("X-Shield-Signature").trim().isEmpty());
        FSLogger.d("FireShield/V2Net", sb.toString());
    }

    public static void logResponse(String operation, String path, String requestId,
                                   int httpCode, long costMs, String responseBody) {
        // The same summary shape as the request side: length only for an empty body, a shape
        // marker for non-object or unparsable JSON, and backend fields otherwise.
        int bodyLen = responseBody.length();
        String summary;
        if (bodyLen == 0) {
            summary = "respBodyLen=0";
        } else {
            try {
                JsonElement root = JsonParser.parseString(responseBody);
                if (!root.isJsonObject()) {
                    summary = "respBodyLen=" + bodyLen + " respShape=non_object";
                } else {
                    JsonObject obj = root.getAsJsonObject();
                    JsonElement codeEl = obj.get("code");
                    // A primitive code is rendered by LogFormatter, a null or absent one as "-",
                    // and an array or object as its JSON text.
                    String code = codeEl == null || codeEl.isJsonNull() ? "-"
                            : codeEl.isJsonPrimitive() ? LogFormatter.primitiveToString(codeEl.getAsJsonPrimitive()) : codeEl.toString();
                    JsonElement traceEl = obj.get("traceId");
                    String traceId = traceEl == null || traceEl.isJsonNull() ? "-"
                            : traceEl.isJsonPrimitive() ? LogFormatter.primitiveToString(traceEl.getAsJsonPrimitive()) : traceEl.toString();
                    JsonElement dataEl = obj.get("data");
                    JsonElement msgEl = obj.get("message");
                    // A string message counts its characters, anything else its JSON text; "ok"
                    // gives 2 and {"a":1} gives 7.
                    int msgLen = 0;
                    if (msgEl != null && !msgEl.isJsonNull()) {
                        if (msgEl.isJsonPrimitive() && msgEl.getAsJsonPrimitive().isString()) {
                            msgLen = msgEl.getAsString().length();
                        } else {
                            msgLen = msgEl.toString().length();
                        }
                    }
                    summary = "respBodyLen=" + bodyLen
                            + " backendCode=" + code
                            + " respMessageLen=" + msgLen
                            + " traceId=" + traceId
                            + " dataSummary=" + LogFormatter.summarizeResponse(operation, dataEl);
                }
            } catch (Exception e) {
                summary = "respBodyLen=" + bodyLen + " respShape=parse_error";
            }
        }
        // The true flag marks these as response fields, in contrast to the request side, which
        // passes false.
        Map<String, String> headerRespFields = LogFormatter.extractFields(summary, responseBody, true);
        Map<String, String> summaryFields = headerRespFields.isEmpty()
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(headerRespFields));

        FSLogger.iWithIdentifiers("FireShield/V2Net",
                "event=" + operation
                        + " requestId=" + requestId
                        + " phase=response_received"
                        + " result=received method=POST"
                        + " apiPath=" + path
                        + " requestDispatched=true"
                        + " httpStatus=" + httpCode
                        + " costMs=" + costMs
                        + " "
                        + summary,
                summaryFields);

        // Same chunking and 262144-character flags as logRequestBody, with the HTTP status added
        // to each entry.
        ArrayList<String> chunks = LogFormatter.splitChunks(responseBody);
        int maxBodyChars = 256 * 1024;
        int loggedChars = Math.min(responseBody.length(), maxBodyChars);
        ArrayList<String> entries = new ArrayList<>(chunks.size());
        for (int i = 0; i < chunks.size(); i++) {
            entries.add("event=" + operation
                    + " requestId=" + requestId
                    + " phase=response_body method=POST"
                    + " apiPath=" + path
                    + " httpStatus=" + httpCode
                    + " chunk=" + (i + 1) + "/" + chunks.size()
                    + " bodyChars=" + responseBody.length()
                    + " bodyLoggedChars=" + loggedChars
                    + " bodyTruncated=" + (loggedChars < responseBody.length())
                    + " body=" + chunks.get(i));
        }
        FSLogger.privateFileDBatch("FireShield/V2Net", entries);
    }

    /**
     * Carries strategy details that post adds to its log lines; calls with this tag are never
     * checked for generation or cancelled by cancelPending.
     */
    public static final class StrategyTag {
        public final String strategyCode;
        public final int strategyVersion;
        public final boolean enabled;

        public StrategyTag(String strategyCode, int strategyVersion, boolean enabled) {
            // strategyCode must be non-null because it is trimmed here; surrounding spaces never
            // reach the logs.
            this.strategyCode = strategyCode.trim();
            this.strategyVersion = strategyVersion;
            this.enabled = enabled;
        }
    }

    /**
     * Marks a call as cancellable: cancelPending cancels it and trackCall refuses it when its
     * generation is out of date.
     */
    public static final class RequestTag {
        public final long generation;
        /** Set on strategy report calls, which StrategyScheduler cancels on replace / cancelAll. */
        public boolean strategyRequest;

        public RequestTag(long generation) {
            // Should be read from V2NetClient.generation under its lock, as syncStrategy does, so
            // the snapshot matches the counter at that moment.
            this.generation = generation;
        }
    }
}
