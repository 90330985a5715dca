/*
 * Backend stand-in: a small HTTP server on 127.0.0.1 that answers the SDK's v2 calls for local
 * runs and tests. It checks the X-Shield-* signature of every call, registers devices, decides
 * trust level and action from the rules file, serves strategies from the strategy file, issues
 * RSA-encrypted actions and takes SDK log uploads. State lives in memory only.
 *
 * Settings (system properties, or name=value arguments to main without the "backend." prefix):
 * backend.port (18080, 0 = any free port), backend.appId (demo-app), backend.appSecret
 * (demo-secret), backend.rules (stubs/backend-rules.json), backend.strategy
 * (stubs/backend-strategy.json).
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BackendStub {

    private static final long MAX_CLOCK_SKEW_MS = 5 * 60 * 1000L;
    private static final long UPLOAD_URL_TTL_MS = 10 * 60 * 1000L;
    private static final String LOG_SCENE = "SDK_LOG_UPLOAD";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int requestedPort;
    private final String appId;
    private final String appSecret;
    private final Path rulesFile;
    private final Path strategyFile;
    private final KeyPair keys;
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, LogBatch> logBatches = new HashMap<>();
    private final Map<String, LogRecord> logRecords = new HashMap<>();
    private long nextRecordId = 1;
    private HttpServer server;
    private ExecutorService executor;

    private static final class Device {
        JsonObject deviceInfo;
        final Map<String, JsonElement> features = new LinkedHashMap<>();
        final List<JsonObject> batches = new ArrayList<>();
        JsonObject profile;
        String action;
        String trustLevel;
        final Set<String> openRejections = new HashSet<>();
        String logBatchId;
    }

    private static final class LogBatch {
        String fingerprintId;
        String startDate;
        String endDate;
        boolean completed;
    }

    private static final class LogRecord {
        String batchId;
        String objectKey;
        long expiresAtMs;
        byte[] bytes;
    }

    /** A business failure, answered in the envelope with this code. */
    private static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One call: its body, and what gets printed for it. */
    private static final class Call {
        final String path;
        final JsonObject body;
        String fingerprintId;
        String outcome = "ok";

        Call(String path, JsonObject body) {
            this.path = path;
            this.body = body;
        }
    }

    public BackendStub(int port, String appId, String appSecret, Path rulesFile, Path strategyFile) {
        this.requestedPort = port;
        this.appId = appId;
        this.appSecret = appSecret;
        this.rulesFile = rulesFile;
        this.strategyFile = strategyFile;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            this.keys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("RSA key generation failed", e);
        }
    }

    /** Builds the server from the backend.* system properties. */
    public static BackendStub fromSettings() {
        return new BackendStub(
                Integer.parseInt(System.getProperty("backend.port", "18080")),
                System.getProperty("backend.appId", "demo-app"),
                System.getProperty("backend.appSecret", "demo-secret"),
                Paths.get(System.getProperty("backend.rules", "stubs/backend-rules.json")),
                Paths.get(System.getProperty("backend.strategy", "stubs/backend-strategy.json")));
    }

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                System.setProperty("backend." + arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        BackendStub stub = fromSettings().start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        new CountDownLatch(1).await();
    }

    public synchronized BackendStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        System.out.println("backend stand-in listening on " + baseUrl() + " appId=" + appId
                + " rules=" + rulesFile + " strategy=" + strategyFile);
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The private key handed to the SDK in globalConfig, as PKCS#8 PEM. */
    public String privateKeyPem() {
        return "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                        .encodeToString(keys.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
    }

    /** The bytes PUT for each log object key so far. */
    public synchronized Map<String, byte[]> uploadedLogs() {
        Map<String, byte[]> out = new LinkedHashMap<>();
        for (LogRecord record : logRecords.values()) {
            if (record.bytes != null) {
                out.put(record.objectKey, record.bytes);
            }
        }
        return out;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("PUT".equals(method) && path.startsWith("/upload/")) {
            int status = acceptUpload(path, exchange.getRequestURI().getQuery(), body);
            System.out.println("backend PUT " + path + " bytes=" + body.length + " -> HTTP " + status);
            send(exchange, status, new byte[0]);
            return;
        }
        Call call = new Call(path, null);
        call.fingerprintId = exchange.getRequestHeaders().getFirst("X-Shield-FingerprintId");
        JsonObject envelope = new JsonObject();
        envelope.addProperty("traceId", randomHex(8));
        try {
            if (!"POST".equals(method)) {
                throw new Fail("4050", "method not allowed");
            }
            checkSignature(path, exchange, body);
            JsonElement parsed;
            try {
                parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new Fail("4004", "body is not JSON");
            }
            if (!parsed.isJsonObject()) {
                throw new Fail("4004", "body is not a JSON object");
            }
            call = new Call(path, parsed.getAsJsonObject());
            JsonObject data;
            synchronized (this) {
                data = dispatch(call);
            }
            envelope.addProperty("code", "200");
            envelope.addProperty("message", "success");
            envelope.add("data", data);
        } catch (Fail fail) {
            call.outcome = "fail code=" + fail.code + " " + fail.getMessage();
            envelope.addProperty("code", fail.code);
            envelope.addProperty("message", fail.getMessage());
        } catch (RuntimeException e) {
            call.outcome = "fail code=5000 " + e;
            envelope.addProperty("code", "5000");
            envelope.addProperty("message", "internal error");
        }
        System.out.println("backend " + method + " " + path + " fp=" + call.fingerprintId + " -> " + call.outcome);
        send(exchange, 200, GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject dispatch(Call call) {
        switch (call.path) {
            case "/sdk/v2/device/register": return register(call);
            case "/sdk/v2/device/status": return status(call);
            case "/sdk/v2/strategy/sync": return syncStrategy(call);
            case "/sdk/v2/collection/report": return collectionReport(call);
            case "/sdk/v2/profile/report": return profileReport(call);
            case "/sdk/v2/device/reject/ack": return rejectAck(call);
            case "/sdk/v2/sdk-log/upload/params": return uploadParams(call);
            case "/sdk/v2/sdk-log/upload/success": return uploadSuccess(call);
            case "/sdk/v2/sdk-log/upload/batch-complete": return batchComplete(call);
            default: throw new Fail("4040", "unknown path");
        }
    }

    private void checkSignature(String path, HttpExchange exchange, byte[] body) {
        String headerAppId = exchange.getRequestHeaders().getFirst("X-Shield-AppId");
        String timestamp = exchange.getRequestHeaders().getFirst("X-Shield-Timestamp");
        String nonce = exchange.getRequestHeaders().getFirst("X-Shield-Nonce");
        String signature = exchange.getRequestHeaders().getFirst("X-Shield-Signature");
        if (headerAppId == null || timestamp == null || nonce == null || signature == null) {
            throw new Fail("4001", "missing X-Shield headers");
        }
        if (!appId.equals(headerAppId)) {
            throw new Fail("4002", "unknown appId");
        }
        long ts;
        try {
            ts = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            throw new Fail("4003", "timestamp invalid");
        }
        if (Math.abs(System.currentTimeMillis() - ts) > MAX_CLOCK_SKEW_MS) {
            throw new Fail("4003", "timestamp out of range");
        }
        String canonical = "POST\n" + path + "\n" + headerAppId + "\n" + timestamp + "\n" + nonce + "\n" + sha256Hex(body);
        if (!MessageDigest.isEqual(hmacHex(canonical).getBytes(StandardCharsets.UTF_8),
                signature.getBytes(StandardCharsets.UTF_8))) {
            throw new Fail("4001", "signature mismatch");
        }
    }

    private JsonObject register(Call call) {
        String fingerprintId = "fp_" + randomHex(16);
        Device device = new Device();
        device.deviceInfo = objectOrNull(call.body.get("deviceInfo"));
        JsonElement initial = call.body.get("initialFeatures");
        if (initial != null && initial.isJsonArray()) {
            mergeFeatures(device, initial.getAsJsonArray());
        }
        devices.put(fingerprintId, device);
        call.fingerprintId = fingerprintId;
        JsonObject rule = decide(device);
        JsonObject strategyDoc = readJson(strategyFile);
        JsonObject data = new JsonObject();
        data.addProperty("fingerprintId", fingerprintId);
        data.addProperty("trustLevel", device.trustLevel);
        data.add("globalConfig", globalConfig(strategyDoc));
        JsonArray strategies = strategyDoc.getAsJsonArray("strategies");
        if (strategies != null && strategies.size() > 0) {
            JsonArray initialStrategies = new JsonArray();
            initialStrategies.add(strategies.get(0));
            data.add("initialStrategies", initialStrategies);
        }
        call.outcome = "registered features=" + device.features.size() + " " + describe(device, rule);
        return data;
    }

    private JsonObject status(Call call) {
        String fingerprintId = text(call.body, "fingerprintId");
        Device device = knownDevice(call, fingerprintId);
        JsonObject data = decisionData(fingerprintId, device, call);
        data.addProperty("fingerprintId", fingerprintId);
        data.addProperty("trustLevel", device.trustLevel);
        return data;
    }

    private JsonObject collectionReport(Call call) {
        String fingerprintId = text(call.body, "fingerprintId");
        Device device = knownDevice(call, fingerprintId);
        JsonObject info = objectOrNull(call.body.get("deviceInfo"));
        if (info != null) {
            device.deviceInfo = info;
        }
        List<JsonObject> batches = new ArrayList<>();
        JsonElement raw = call.body.get("batches");
        if (raw != null && raw.isJsonArray()) {
            for (JsonElement batch : raw.getAsJsonArray()) {
                if (batch.isJsonObject()) {
                    batches.add(batch.getAsJsonObject());
                }
            }
        }
        // Oldest first, so the newest batch's values are the ones left standing.
        batches.sort((a, b) -> Long.compare(longOrZero(a.get("timestamp")), longOrZero(b.get("timestamp"))));
        JsonArray recordIds = new JsonArray();
        for (JsonObject batch : batches) {
            device.batches.add(batch);
            JsonElement features = batch.get("features");
            if (features != null && features.isJsonArray()) {
                mergeFeatures(device, features.getAsJsonArray());
            }
            recordIds.add(nextRecordId++);
        }
        JsonObject data = decisionData(fingerprintId, device, call);
        data.remove("rejectionCode");
        data.add("recordIds", recordIds);
        data.addProperty("accepted", true);
        call.outcome = "batches=" + batches.size() + " " + call.outcome;
        return data;
    }

    private JsonObject syncStrategy(Call call) {
        String fingerprintId = text(call.body, "fingerprintId");
        Device device = knownDevice(call, fingerprintId);
        JsonObject strategyDoc = readJson(strategyFile);
        JsonArray strategies = strategyDoc.has("strategies") ? strategyDoc.getAsJsonArray("strategies") : new JsonArray();
        Map<String, Integer> fileVersions = new LinkedHashMap<>();
        for (JsonElement strategy : strategies) {
            JsonObject s = strategy.getAsJsonObject();
            fileVersions.put(text(s, "strategyCode"), s.has("strategyVersion") ? s.get("strategyVersion").getAsInt() : 1);
        }
        Map<String, Integer> current = new LinkedHashMap<>();
        JsonObject sent = objectOrNull(call.body.get("currentStrategyVersions"));
        if (sent != null) {
            for (Map.Entry<String, JsonElement> entry : sent.entrySet()) {
                current.put(entry.getKey(), entry.getValue().isJsonNull() ? null : entry.getValue().getAsInt());
            }
        }
        JsonObject data = new JsonObject();
        data.add("globalConfig", globalConfig(strategyDoc));
        boolean changed = !fileVersions.equals(current);
        if (changed) {
            data.add("strategies", strategies);
        }
        call.outcome = "strategies=" + (changed ? "sent " + fileVersions : "unchanged");
        if (logsRequested(strategyDoc, fingerprintId)) {
            if (device.logBatchId == null) {
                LogBatch batch = new LogBatch();
                batch.fingerprintId = fingerprintId;
                int days = strategyDoc.has("logUploadDays") ? strategyDoc.get("logUploadDays").getAsInt() : 5;
                batch.endDate = LocalDate.now().toString();
                batch.startDate = LocalDate.now().minusDays(Math.max(1, days) - 1L).toString();
                device.logBatchId = "lb_" + randomHex(12);
                logBatches.put(device.logBatchId, batch);
            }
            LogBatch batch = logBatches.get(device.logBatchId);
            JsonObject logs = new JsonObject();
            logs.addProperty("enabled", true);
            logs.addProperty("batchId", device.logBatchId);
            logs.addProperty("storageScene", LOG_SCENE);
            logs.addProperty("collectStartDate", batch.startDate);
            logs.addProperty("collectEndDate", batch.endDate);
            data.add("sdkLogUpload", logs);
            call.outcome += " logs=" + device.logBatchId + (batch.completed ? "(completed)" : "");
        } else {
            // Asking again later starts a new batch.
            device.logBatchId = null;
        }
        return data;
    }

    private JsonObject profileReport(Call call) {
        String fingerprintId = text(call.body, "fingerprintId");
        Device device = knownDevice(call, fingerprintId);
        device.profile = call.body;
        JsonObject data = new JsonObject();
        data.addProperty("recordId", "pr_" + nextRecordId++);
        data.addProperty("accepted", true);
        call.outcome = "profile accountId=" + text(call.body, "accountId");
        return data;
    }

    private JsonObject rejectAck(Call call) {
        String fingerprintId = text(call.body, "fingerprintId");
        Device device = knownDevice(call, fingerprintId);
        String rejectionId = text(call.body, "rejectionId");
        if (rejectionId == null || !device.openRejections.remove(rejectionId)) {
            throw new Fail("4006", "rejectionId not issued to this fingerprint");
        }
        JsonObject data = new JsonObject();
        data.addProperty("ack", true);
        data.addProperty("nextAction", device.action);
        call.outcome = "ack " + rejectionId + " status=" + text(call.body, "status");
        return data;
    }

    private JsonObject uploadParams(Call call) {
        LogBatch batch = openBatch(call);
        String recordId = String.valueOf(nextRecordId++);
        LogRecord record = new LogRecord();
        record.batchId = text(call.body, "batchId");
        record.objectKey = "sdk-log/" + appId + "/" + record.batchId + "/" + recordId;
        record.expiresAtMs = System.currentTimeMillis() + UPLOAD_URL_TTL_MS;
        logRecords.put(recordId, record);
        String uploadPath = "/upload/" + recordId;
        JsonObject headers = new JsonObject();
        headers.addProperty("Content-Type", "application/octet-stream");
        JsonObject data = new JsonObject();
        data.addProperty("batchId", record.batchId);
        data.addProperty("uploadUrl", baseUrl() + uploadPath + "?expires=" + record.expiresAtMs
                + "&signature=" + hmacHex("PUT\n" + uploadPath + "\n" + record.expiresAtMs));
        data.addProperty("method", "PUT");
        data.addProperty("expireAt", Instant.ofEpochMilli(record.expiresAtMs).toString());
        data.add("signedHeaders", headers);
        data.addProperty("recordId", recordId);
        data.addProperty("objectKey", record.objectKey);
        data.addProperty("storageScene", LOG_SCENE);
        call.fingerprintId = batch.fingerprintId;
        call.outcome = "params recordId=" + recordId + " file=" + text(call.body, "fileName");
        return data;
    }

    private synchronized int acceptUpload(String path, String query, byte[] body) {
        LogRecord record = logRecords.get(path.substring("/upload/".length()));
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String expires = params.get("expires");
        if (record == null || expires == null || !String.valueOf(record.expiresAtMs).equals(expires)
                || !hmacHex("PUT\n" + path + "\n" + expires).equals(params.get("signature"))) {
            return 403;
        }
        if (System.currentTimeMillis() > record.expiresAtMs) {
            return 403;
        }
        record.bytes = body;
        return 200;
    }

    private JsonObject uploadSuccess(Call call) {
        LogBatch batch = openBatch(call);
        String recordId = text(call.body, "recordId");
        LogRecord record = recordId == null ? null : logRecords.get(recordId);
        call.fingerprintId = batch.fingerprintId;
        if (record == null || !record.batchId.equals(text(call.body, "batchId"))
                || !record.objectKey.equals(text(call.body, "objectKey"))) {
            throw new Fail("4040", "unknown record");
        }
        if (record.bytes == null) {
            throw new Fail("2106", "object not found");
        }
        JsonObject data = new JsonObject();
        data.addProperty("recordId", recordId);
        data.addProperty("status", "UPLOADED");
        data.addProperty("accepted", true);
        data.addProperty("processedAt", Instant.ofEpochMilli(System.currentTimeMillis()).toString());
        call.outcome = "uploaded recordId=" + recordId + " bytes=" + record.bytes.length;
        return data;
    }

    private JsonObject batchComplete(Call call) {
        LogBatch batch = openBatch(call);
        batch.completed = true;
        call.fingerprintId = batch.fingerprintId;
        JsonObject data = new JsonObject();
        data.addProperty("batchId", text(call.body, "batchId"));
        data.addProperty("accepted", true);
        data.addProperty("processedAt", Instant.ofEpochMilli(System.currentTimeMillis()).toString());
        data.addProperty("sessionClosed", true);
        call.outcome = "batch completed";
        return data;
    }

    private LogBatch openBatch(Call call) {
        String batchId = text(call.body, "batchId");
        LogBatch batch = batchId == null ? null : logBatches.get(batchId);
        if (batch == null) {
            throw new Fail("4040", "unknown batchId");
        }
        return batch;
    }

    private Device knownDevice(Call call, String fingerprintId) {
        call.fingerprintId = fingerprintId;
        Device device = fingerprintId == null ? null : devices.get(fingerprintId);
        if (device == null) {
            throw new Fail("4040", "unknown fingerprintId");
        }
        return device;
    }

    /** Decides again and builds the action fields, with a fresh rejection for REJECT. */
    private JsonObject decisionData(String fingerprintId, Device device, Call call) {
        JsonObject rule = decide(device);
        JsonObject event = new JsonObject();
        JsonObject data = new JsonObject();
        if ("REJECT".equals(device.action)) {
            String rejectionId = "rj_" + randomHex(16);
            device.openRejections.add(rejectionId);
            event.addProperty("rejectionId", rejectionId);
            String code = rule.has("rejectionCode") ? text(rule, "rejectionCode") : "RULE_" + text(rule, "featureCode");
            data.addProperty("rejectionCode", code);
            data.addProperty("message", rule.has("message") ? text(rule, "message")
                    : "Device rejected by rule on " + text(rule, "featureCode"));
            data.addProperty("descriptionUrl", rule.has("descriptionUrl") ? text(rule, "descriptionUrl")
                    : baseUrl() + "/help/rejection/" + code);
        }
        event.addProperty("fingerprintId", fingerprintId);
        event.addProperty("trustLevel", device.trustLevel);
        event.addProperty("action", device.action);
        event.addProperty("ts", System.currentTimeMillis());
        data.addProperty("action", device.action);
        data.addProperty("encryptedAction", encrypt(GSON.toJson(event)));
        call.outcome = describe(device, rule);
        return data;
    }

    /** First rule whose feature's value contains the text wins; none gives ALLOW / TRUSTED. */
    private JsonObject decide(Device device) {
        Map<String, String> values = new HashMap<>();
        if (device.deviceInfo != null) {
            for (Map.Entry<String, JsonElement> entry : device.deviceInfo.entrySet()) {
                values.put(entry.getKey(), valueText(entry.getValue()));
            }
        }
        for (Map.Entry<String, JsonElement> entry : device.features.entrySet()) {
            values.put(entry.getKey(), valueText(entry.getValue()));
        }
        JsonArray rules = readJson(rulesFile).getAsJsonArray("rules");
        for (JsonElement element : rules == null ? new JsonArray() : rules) {
            JsonObject rule = element.getAsJsonObject();
            String value = values.get(text(rule, "featureCode"));
            String wanted = text(rule, "contains");
            if (value != null && wanted != null
                    && value.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT))) {
                device.action = text(rule, "action").toUpperCase(Locale.ROOT);
                device.trustLevel = text(rule, "trustLevel").toUpperCase(Locale.ROOT);
                return rule;
            }
        }
        device.action = "ALLOW";
        device.trustLevel = "TRUSTED";
        return null;
    }

    private static String describe(Device device, JsonObject rule) {
        return "action=" + device.action + " trust=" + device.trustLevel
                + (rule == null ? "" : " rule=" + text(rule, "featureCode") + "~" + text(rule, "contains"));
    }

    private static void mergeFeatures(Device device, JsonArray features) {
        for (JsonElement element : features) {
            JsonObject feature = objectOrNull(element);
            if (feature != null && text(feature, "featureCode") != null) {
                device.features.put(text(feature, "featureCode"), feature.get("featureValue"));
            }
        }
    }

    private static boolean logsRequested(JsonObject strategyDoc, String fingerprintId) {
        JsonArray wanted = strategyDoc.getAsJsonArray("logUploadFor");
        for (JsonElement element : wanted == null ? new JsonArray() : wanted) {
            if ("all".equalsIgnoreCase(element.getAsString()) || element.getAsString().equals(fingerprintId)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject globalConfig(JsonObject strategyDoc) {
        JsonObject config = new JsonObject();
        config.addProperty("rsaPrivateKeyPem", privateKeyPem());
        config.addProperty("strategySyncIntervalSec",
                strategyDoc.has("strategySyncIntervalSec") ? strategyDoc.get("strategySyncIntervalSec").getAsInt() : 300);
        config.addProperty("maxStrategyCollectTimeoutSec",
                strategyDoc.has("maxStrategyCollectTimeoutSec") ? strategyDoc.get("maxStrategyCollectTimeoutSec").getAsInt() : 60);
        return config;
    }

    private String encrypt(String json) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
            return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("RSA encryption failed", e);
        }
    }

    private String hmacHex(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("HMAC failed", e);
        }
    }

    private static String sha256Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 failed", e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String randomHex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        return hex(raw);
    }

    private static JsonObject readJson(Path file) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    private static JsonObject objectOrNull(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static String text(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String valueText(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static long longOrZero(JsonElement element) {
        return element == null || element.isJsonNull() ? 0L : element.getAsLong();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
