/*
 * Collects SDK log lines into two bounded in-memory queues and sends each one from a background
 * thread as a JSON document posted over HTTP to a log-collection endpoint. start builds a
 * ReporterState that holds the session identity and the queues, then launches one daemon worker
 * per queue. enqueue sorts each line into the urgent or normal queue, encrypts identifier fields
 * and offers the record to its queue. Each worker polls its queue and calls sendRecord, which
 * builds the payload from allow-listed key=value pairs found by parseFields, encrypts identifiers,
 * adds device details, signs the request through a native method and posts it with retries. Static
 * AtomicLong counters are shared by all workers and reset by start, and stop lets workers drain
 * for a grace period before discarding what is left.
 */
package com.veltavia.sdk.util;

import com.veltavia.sdk.config.VeltaViaConfig;
import com.veltavia.sdk.logging.FSLogger;
import com.veltavia.sdk.nativebridge.FsNativeBridge;

import crypto.ElkPayloadCipher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ElkReporterHelper {
    private static final String LOG_TAG = "ElkReporter";
    private static final String SDK_VERSION = "1.1.5";
    private static final String END_POINT = "product_veltavia_android";
    private static final String REPORT_URL = "https://logs.example/logs/android/";
    /**
     * The signed input is the send timestamp followed by this fixed tail; sendRecord formats it
     * and passes the result to the native signer.
     */
    private static final String SIGNATURE_PREFIX = "%s&t,signFields&";
    /**
     * Appended after "?t=<millis>&" in the request URL, with the 32-character signature in place
     * of %s.
     */
    private static final String NO_ENCRYPT_SUFFIX = "signFields=t,signFields&sign=%s";
    /**
     * Formatted with END_POINT and the send date from dateFormatter; the leading slash is removed
     * before the result is joined to REPORT_URL.
     */
    private static final String INDEX_FORMAT = "/%s_%s/_doc";

    private static final int NORMAL_CAPACITY = 200;
    private static final int URGENT_CAPACITY = 100;
    /**
     * Once stop() runs, workers keep sending queued records for up to this many milliseconds and
     * then discard the rest.
     */
    private static final int WORKER_GRACE_MS = 5000;
    private static final int RPC_TIMEOUT_MS = 5000;
    private static final int MAX_RPC_ATTEMPTS = 3;
    /**
     * Limits the rebuilt message text, not the caller's original line.
     */
    private static final int MAX_MESSAGE_CHARS = 1500;
    /**
     * parseFields applies this limit to every allowed value except those in ENCRYPTED_FIELD_KEYS.
     */
    private static final int MAX_FIELD_VALUE_CHARS = 512;
    /**
     * encryptIdentifier refuses trimmed values longer than this and returns the error token
     * instead.
     */
    private static final int MAX_PLAINTEXT_MSG_SIZE = 8192;

    /**
     * Matches terminal=true only as a whole whitespace-separated token, so "xterminal=true" or
     * "terminal=truex" does not make a record urgent.
     */
    public static final Pattern TERMINAL_PATTERN =
            Pattern.compile("(?:^|\\s)terminal=true(?:\\s|$)");
    public static final Pattern DISPATCH_PATTERN =
            Pattern.compile("(?:^|\\s)phase=request_dispatch(?:\\s|$)");
    /**
     * Needs a non-empty value that is not a lone "-". Together with DISPATCH_PATTERN it marks a
     * dispatched request that carries a fingerprint as urgent.
     */
    public static final Pattern FINGERPRINT_PATTERN =
            Pattern.compile("(?:^|\\s)fingerprintId=(?!-(?:\\s|$))\\S+");
    public static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json; charset=utf-8");
    /**
     * Each phase times out after 5 s and a whole call after 10 s. Connection retries are off, so
     * repeated attempts come only from the loop in sendRecord.
     */
    public static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(RPC_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(RPC_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(RPC_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(RPC_TIMEOUT_MS * 2, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build();

    /**
     * parseFields lifts only these keys out of a message; any other key=value text is dropped and
     * never reaches the payload.
     */
    public static final Set<String> ALLOWED_FIELD_KEYS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                    "event", "result", "reason", "phase", "step", "source", "status", "action",
                    "exception", "errorType", "errorCode", "backendCode", "httpStatus",
                    "apiPath", "terminal", "method", "costMs", "requestId", "traceId",
                    "strategyCode", "strategyKey", "strategyCount", "featureCount",
                    "initialFeatureCount", "acceptedBatchCount", "failedBatchCount",
                    "batchId", "strategyVersion", "sentBatchCount", "snapshotCount",
                    "recordIdCount", "evictedStrategyCodes", "evictedStrategyCodesTruncated",
                    "started", "degraded", "hasV2", "v2CredentialSource", "v2Detail",
                    "delayMs", "attempt", "retryCount", "queueSize", "mode", "code",
                    "count", "value",
                    "networkType", "trustLevel", "requestDispatched",
                    "fingerprintId", "appId", "rejectionId", "accountId", "roleId",
                    "userId", "userPhoneId", "memberId", "tenantId", "deviceId",
                    "recordId", "recordIds",
                    "veltaviaSdkVersion", "veltaviaSdkReleaseDate")));

    /**
     * Values under these keys are sent only in encrypted form and appear as [ENCRYPTED] in the
     * rebuilt message.
     */
    public static final Set<String> ENCRYPTED_FIELD_KEYS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                    "fingerprintId", "appId", "rejectionId", "accountId", "roleId",
                    "userId", "userPhoneId", "memberId", "tenantId",
                    "deviceId", "recordId", "recordIds")));

    /**
     * Keys whose value is a comma-separated list; each item is encrypted on its own, and the
     * payload carries the items as a JSON array.
     */
    public static final Set<String> LIST_FIELD_KEYS = Collections.unmodifiableSet(new HashSet<>(
            Collections.singletonList("recordIds")));

    /**
     * SimpleDateFormat is not thread-safe and both worker threads format dates, so each thread
     * gets its own formatter.
     */
    public static final ThreadLocal<SimpleDateFormat> dateFormatter =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                public final SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                }
            };

    public static final ElkReporterHelper instance = new ElkReporterHelper();

    /**
     * start replaces this and enqueue reads it without locking; volatile makes a newly published
     * state visible to logging threads.
     */
    public static volatile ReporterState activeReporter;
    /**
     * Per-session values attached to every payload; userPhoneId, memberId and appId hold encrypted
     * tokens built in start.
     */
    public static final class ReporterIdentity {
        public final String sessionId;
        public final String userPhoneId;
        public final String memberId;
        public final String appId;
        public final String appVersion;
        public final String channel;
        public final String subChannel;

        public ReporterIdentity(String sessionId, String userPhoneId, String memberId,
                String appId, String appVersion, String channel, String subChannel) {
            this.sessionId = sessionId;
            this.userPhoneId = userPhoneId;
            this.memberId = memberId;
            this.appId = appId;
            this.appVersion = appVersion;
            this.channel = channel;
            this.subChannel = subChannel;
        }
    }

    /**
     * Holds one log line as captured at enqueue time. identity is the snapshot in force then, so a
     * record sent after a restart still carries the old session.
     */
    public static final class QueuedLogRecord {
        public final boolean urgent;
        public final String level;
        public final String tag;
        public final String message;
        public final String threadName;
        public final ReporterIdentity identity;
        /**
         * Holds only encrypted tokens for ENCRYPTED_FIELD_KEYS, built in enqueue; other caller
         * fields are not kept.
         */
        public final Map<String, String> fields;
        /**
         * Random per record and sent as reportId, so every retry of the same record carries the
         * same id.
         */
        public final String reportId;

        public QueuedLogRecord(boolean urgent, String level, String tag, String message,
                String threadName, ReporterIdentity identity, Map<String, String> fields) {
            this.urgent = urgent;
            this.level = level;
            this.tag = tag;
            this.message = message;
            this.threadName = nullToEmpty(threadName);
            this.identity = identity;
            this.fields = fields;
            this.reportId = UUID.randomUUID().toString();
        }
    }

    /**
     * Queues, locks and flags of one reporter session; start creates a new one and stops the old
     * one.
     */
    public static final class ReporterState {
        public final ReporterIdentity identity;
        public final ArrayBlockingQueue<QueuedLogRecord> normalQueue =
                new ArrayBlockingQueue<>(NORMAL_CAPACITY);
        public final ArrayBlockingQueue<QueuedLogRecord> urgentQueue =
                new ArrayBlockingQueue<>(URGENT_CAPACITY);
        /**
         * Guards accepting and stopping, so enqueue cannot add a record after stop() has closed
         * the state.
         */
        public final Object stopLock = new Object();
        /**
         * Makes the poll-then-offer eviction in offerWithEviction one step; worker polls do not
         * take this lock.
         */
        public final Object sendLock = new Object();
        /**
         * Guards lastSendMillis, which the throttle in sendRecord reads and updates.
         */
        public final Object throttleLock = new Object();

        public volatile boolean accepting = true;
        public volatile boolean stopping;
        /**
         * Stays at Long.MAX_VALUE until stop(), so the deadline test in runWorker only matters
         * while stopping.
         */
        public volatile long stopDeadlineNanos = Long.MAX_VALUE;
        /**
         * Wall-clock time of the last non-urgent send that passed the throttle; the initial 0 lets
         * the first one through.
         */
        public long lastSendMillis;

        public ReporterState(ReporterIdentity identity) {
            this.identity = identity;
        }

        public final void stop() {
            synchronized (stopLock) {
                // A second call keeps the first deadline instead of extending it.
                if (stopping) {
                    return;
                }
                accepting = false;
                stopping = true;
                // workers may keep flushing their queues until this deadline
                stopDeadlineNanos = System.nanoTime()
                        + TimeUnit.MILLISECONDS.toNanos(WORKER_GRACE_MS);
            }
        }
    }

    public static final class TextSpan {
        public final String key;
        public final int start;
        public final int end;

        public TextSpan(String key, int start, int end) {
            this.key = key;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Synchronised so two concurrent restarts cannot both publish a state. activeReporter is
     * cleared before the old state is stopped, so enqueue drops lines during the switch instead of
     * adding them to a closing queue. Identity values are encrypted once here, so a change to
     * userId, tenantId or appId takes effect only after another start.
     */
    public static synchronized void start(VeltaViaConfig config) {
        ReporterState previous = activeReporter;
        activeReporter = null;
        if (previous != null) {
            previous.stop();
        }
        // The counters are process-wide, so they restart from zero for each session;
        // lastDropLogMillis at 0 lets the first outcome of the session be logged.
        acceptedCount.set(0);
        sentCount.set(0);
        failedCount.set(0);
        retryCount.set(0);
        droppedCount.set(0);
        throttledCount.set(0);
        lastDropLogMillis.set(0);
        // The config's userId becomes userPhoneId and its tenantId becomes memberId. Each is
        // encrypted with encryptFieldValue, which turns an empty value into "".
        ReporterIdentity identity = new ReporterIdentity(
                UUID.randomUUID().toString(),
                encryptFieldValue("userPhoneId", nullToEmpty(config.getUserId())),
                encryptFieldValue("memberId", nullToEmpty(config.getTenantId())),
                encryptFieldValue("appId", nullToEmpty(config.getAppId())),
                nullToEmpty(config.getAppVersion()),
                nullToEmpty(config.getChannel()),
                nullToEmpty(config.getSubChannel()));
        ReporterState state = new ReporterState(identity);
        // Both workers are running before the state is published, so any record accepted after the
        // assignment has a consumer.
        startWorker("veltavia-elk-urgent", state, state.urgentQueue);
        startWorker("veltavia-elk-normal", state, state.normalQueue);
        activeReporter = state;
    }

    /**
     * Extracts allow-listed key=value pairs from a log line; quoted text is skipped
     * and only the first occurrence of a key is kept.
     */
    public static LinkedHashMap<String, String> parseFields(String message) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        if (message == null || message.isEmpty()) {
            return fields;
        }
        // pendingKey is the last key seen and pendingValueStart the index just after its '='. Its
        // value runs up to the start of the next key, so it may contain spaces. Example:
        // event=login userId=42 note="a b=c" result=ok yields event=login, userId=42 and
        // result=ok, because note is not allowed and the b= inside the quotes is not treated as a
        // key.
        String pendingKey = null;
        int pendingValueStart = -1;
        boolean quoted = false;
        boolean escaped = false;
        for (int i = 0; i < message.length(); i++) {
            char ch = message.charAt(i);
            // Inside quotes only the closing quote matters, and a backslash makes the next
            // character literal, so \" does not end the quote. The quoted text still stays part of
            // the current value.
            if (quoted) {
                if (escaped) {
                    escaped = false;
                } else if (ch == '\\') {
                    escaped = true;
                } else if (ch == '"') {
                    quoted = false;
                }
                continue;
            }
            if (ch == '"') {
                quoted = true;
                continue;
            }
            // A key must start with an ASCII letter at the beginning of the message or right after
            // whitespace, then continue with letters, digits or underscores. A letter run that is
            // not followed by '=' is just value text.
            if ((i == 0 || Character.isWhitespace(message.charAt(i - 1)))
                    && ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))) {
                int keyEnd = i + 1;
                while (keyEnd < message.length()) {
                    char keyChar = message.charAt(keyEnd);
                    if (!((keyChar >= 'A' && keyChar <= 'Z')
                            || (keyChar >= 'a' && keyChar <= 'z')
                            || (keyChar >= '0' && keyChar <= '9')
                            || keyChar == '_')) {
                        break;
                    }
                    keyEnd++;
                }
                if (keyEnd < message.length() && message.charAt(keyEnd) == '=') {
                    // The previous key is closed where the new key starts. A duplicate key is
                    // skipped only once a value has been stored for it, so an empty first value
                    // lets a later occurrence fill it.
                    if (pendingKey != null && ALLOWED_FIELD_KEYS.contains(pendingKey)
                            && !fields.containsKey(pendingKey)) {
                        String value = message.substring(pendingValueStart, i).trim();
                        // Identifier values keep their full length because they are encrypted
                        // later; encryptIdentifier applies its own 8192-character limit.
                        if (!ENCRYPTED_FIELD_KEYS.contains(pendingKey)) {
                            value = truncate(value, MAX_FIELD_VALUE_CHARS);
                        }
                        if (!value.isEmpty()) {
                            fields.put(pendingKey, value);
                        }
                    }
                    pendingKey = message.substring(i, keyEnd);
                    // Moving i to the '=' makes the loop resume just after it, so the value is
                    // scanned from its first character.
                    i = keyEnd;
                    pendingValueStart = i + 1;
                }
            }
        }
        // The last key's value runs to the end of the message.
        if (pendingKey != null && ALLOWED_FIELD_KEYS.contains(pendingKey)
                && !fields.containsKey(pendingKey)) {
            String value = message.substring(pendingValueStart, message.length()).trim();
            if (!ENCRYPTED_FIELD_KEYS.contains(pendingKey)) {
                value = truncate(value, MAX_FIELD_VALUE_CHARS);
            }
            if (!value.isEmpty()) {
                fields.put(pendingKey, value);
            }
        }
        return fields;
    }

    /**
     * Returns without effect when no reporter is running or the running one is stopping.
     */
    public static void enqueue(String level, String tag, String message, Map<String, String> fields) {
        ReporterState state = activeReporter;
        if (state == null || !state.accepting) {
            return;
        }
        // Example: an INFO line "phase=request_dispatch fingerprintId=abc" is urgent, but with
        // fingerprintId=- the same line goes to the normal queue.
        boolean urgent = "WARN".equals(level)
                || "ERROR".equals(level)
                || (message != null && TERMINAL_PATTERN.matcher(message).find())
                || (message != null && DISPATCH_PATTERN.matcher(message).find()
                && FINGERPRINT_PATTERN.matcher(message).find());
        // Only caller fields whose key is in ENCRYPTED_FIELD_KEYS are kept, and they are encrypted
        // here on the calling thread. Empty values and empty encryption results are skipped.
        Map<String, String> protectedFields;
        if (fields == null || fields.isEmpty()) {
            protectedFields = Collections.emptyMap();
        } else {
            LinkedHashMap<String, String> protectedValues = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                if (ENCRYPTED_FIELD_KEYS.contains(entry.getKey())) {
                    if (entry.getValue() == null || entry.getValue().isEmpty()) {
                        continue;
                    }
                    String encrypted = encryptFieldValue(entry.getKey(), entry.getValue());
                    if (!encrypted.isEmpty()) {
                        protectedValues.put(entry.getKey(), encrypted);
                    }
                }
            }
            protectedFields = protectedValues.isEmpty()
                    ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(protectedValues);
        }
        QueuedLogRecord record = new QueuedLogRecord(
                urgent,
                nullToEmpty(level),
                nullToEmpty(tag),
                nullToEmpty(message),
                Thread.currentThread().getName(),
                state.identity,
                protectedFields);
        // The record is built outside the lock, and accepting is checked again under stopLock
        // because stop() may have run since the first check.
        synchronized (state.stopLock) {
            if (!state.accepting) {
                return;
            }
            // When the urgent queue is full, the new record pushes out the oldest urgent record; a
            // full normal queue refuses the new record instead.
            if (urgent) {
                int outcome = offerWithEviction(state.urgentQueue, record, state.sendLock);
                if (outcome == 2) {
                    droppedCount.addAndGet(1);
                    recordOutcome(-1, "drop", "urgent_queue_full");
                }
                if (outcome == 3) {
                    droppedCount.addAndGet(1);
                    recordOutcome(-1, "drop", "urgent_enqueue_failed");
                } else {
                    acceptedCount.incrementAndGet();
                }
            } else if (state.normalQueue.offer(record)) {
                acceptedCount.incrementAndGet();
            } else {
                droppedCount.addAndGet(1);
                recordOutcome(-1, "drop", "normal_queue_full");
            }
        }
    }

    /**
     * The value is trimmed before the length check and before encryption. Any failure, including
     * an over-long value, returns the fixed token "enc:v2:error", which isProtectedFieldValue
     * accepts, so the field is sent as that token and not as plaintext.
     */
    public static String encryptIdentifier(String fieldName, String value) {
        String normalized = value.trim();
        if (normalized.length() > MAX_PLAINTEXT_MSG_SIZE) {
            FSLogger.privateFileD(
                    LOG_TAG,
                    "event=elk_identifier_encrypt result=fail field=" + fieldName
                            + " reason=identifier_too_long");
            return "enc:v2:error";
        }
        try {
            return ElkPayloadCipher.encrypt(normalized);
        } catch (GeneralSecurityException | RuntimeException error) {
            FSLogger.privateFileD(
                    LOG_TAG,
                    "event=elk_identifier_encrypt result=fail field=" + fieldName
                            + " reason=" + error.getClass().getSimpleName());
            return "enc:v2:error";
        }
    }

    /**
     * Returns 1 when queued, 2 when queued after evicting the oldest record,
     * 3 when the record could not be queued.
     */
    public static int offerWithEviction(ArrayBlockingQueue<QueuedLogRecord> queue,
            QueuedLogRecord record, Object sendLock) {
        // The lock turns the poll and the second offer into one step for all callers sharing
        // sendLock, so two callers facing a full queue do not each evict a record for one free
        // slot. A worker may empty the queue between the failed offer and the poll; a null poll
        // then means nothing was evicted, which is why 1 is returned.
        synchronized (sendLock) {
            if (queue.offer(record)) {
                return 1;
            }
            QueuedLogRecord dropped = queue.poll();
            return queue.offer(record) ? (dropped == null ? 1 : 2) : 3;
        }
    }

    /**
     * Daemon threads do not keep the process alive, so records still queued when the process exits
     * are not sent.
     */
    public static Thread startWorker(String name, ReporterState state,
            ArrayBlockingQueue<QueuedLogRecord> queue) {
        Thread thread = new Thread(() -> runWorker(state, queue), name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Loops until the thread is interrupted or, after stop(), until the queue is empty or the
     * grace deadline has passed; workerCount tracks how many workers are live.
     */
    public static void runWorker(ReporterState state,
            BlockingQueue<QueuedLogRecord> queue) {
        workerCount.incrementAndGet();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                if (state.stopping) {
                    // Example: if 40 records are left when the 5 s grace runs out, all 40 are
                    // cleared and added to droppedCount at once.
                    if (queue.isEmpty() || System.nanoTime() >= state.stopDeadlineNanos) {
                        int remaining = queue.size();
                        queue.clear();
                        if (remaining > 0) {
                            droppedCount.addAndGet(remaining);
                            recordOutcome(-1, "drop", "stop_flush_timeout");
                        }
                        return;
                    }
                }
                try {
                    // The 250 ms timeout limits how long an idle worker goes without rechecking
                    // stopping.
                    QueuedLogRecord record = queue.poll(250, TimeUnit.MILLISECONDS);
                    if (record != null) {
                        sendRecord(record, state);
                    }
                } catch (InterruptedException interrupted) {
                    // Restoring the interrupt flag ends the loop at the next check.
                    Thread.currentThread().interrupt();
                } catch (Throwable sendError) {
                    try {
                        String errorType = sendError.getClass().getSimpleName();
                        failedCount.incrementAndGet();
                        recordOutcome(-1, "fail", errorType);
                    } catch (Throwable ignored) {
                    }
                }
            }
        } finally {
            workerCount.decrementAndGet();
        }
    }

    /**
     * Turns one record into a signed JSON document and posts it, trying up to MAX_RPC_ATTEMPTS
     * times; outcomes go to the shared counters and to recordOutcome.
     */
    public static void sendRecord(QueuedLogRecord record, ReporterState state)
            throws JSONException {
        // non-urgent records are limited to one send every two seconds
        boolean shouldSend;
        if (record.urgent) {
            shouldSend = true;
        } else {
            // Both workers share the throttle through the state, but urgent records skip it.
            // Example: after a normal send at t=0 ms, a normal record polled at 1500 ms is
            // discarded and counted as throttled, while one polled at 2100 ms is sent.
            long now = System.currentTimeMillis();
            synchronized (state.throttleLock) {
                if (now - state.lastSendMillis < 2000) {
                    shouldSend = false;
                } else {
                    state.lastSendMillis = now;
                    shouldSend = true;
                }
            }
        }
        if (!shouldSend) {
            throttledCount.incrementAndGet();
            return;
        }
        String level = record.level;
        String tag = record.tag;
        String msg = record.message;
        String threadName = record.threadName;
        Map<String, String> extraFields = record.fields;

        Map<String, Object> logData = new HashMap<>();
        logData.put("from", "streamsdk");
        logData.put("record_type", "sdk_log");
        logData.put("level", truncate(nullToEmpty(level), 16));
        logData.put("tag", truncate(nullToEmpty(tag), 128));
        logData.put("thread_name", truncate(nullToEmpty(threadName), 128));
        logData.put("sdk_version", SDK_VERSION);
        // Only the length of the caller's text is sent; the text itself is replaced below by a
        // line rebuilt from the allowed fields.
        logData.put("original_message_chars", msg == null ? 0 : msg.length());
        // Parsed values are still plaintext, so identifier values among them are encrypted here on
        // the worker thread.
        LinkedHashMap<String, String> allowedFields = parseFields(msg);
        LinkedHashMap<String, String> sendFields = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : allowedFields.entrySet()) {
            String value;
            if (ENCRYPTED_FIELD_KEYS.contains(entry.getKey())) {
                value = encryptFieldValue(entry.getKey(), entry.getValue());
            } else {
                value = entry.getValue();
            }
            if (!value.isEmpty()) {
                sendFields.put(entry.getKey(), value);
            }
        }
        // Encrypted caller fields replace same-named values parsed from the message, but only when
        // they are already encrypted tokens.
        for (Map.Entry<String, String> entry : extraFields.entrySet()) {
            if (ENCRYPTED_FIELD_KEYS.contains(entry.getKey())
                    && isProtectedFieldValue(entry.getKey(), entry.getValue())) {
                sendFields.put(entry.getKey(), entry.getValue());
            }
        }
        // Keys set above are not overwritten by parsed fields. List keys become string lists,
        // which are turned into JSON arrays when copied into jsonData.
        for (Map.Entry<String, String> entry : sendFields.entrySet()) {
            if (logData.containsKey(entry.getKey())) {
                continue;
            }
            Object value;
            if (LIST_FIELD_KEYS.contains(entry.getKey())) {
                value = new ArrayList<>();
                for (String part : entry.getValue().split(",")) {
                    String trimmed = part.trim();
                    if (!trimmed.isEmpty()) {
                        ((ArrayList<String>) value).add(trimmed);
                    }
                }
            } else {
                value = entry.getValue();
            }
            logData.put(entry.getKey(), value);
        }
        // Example: fields event=login and userId=<token> give the message "event=login
        // userId=[ENCRYPTED]". The loop stops once 1500 characters are reached, and truncate cuts
        // off the overshoot.
        String originalMessage;
        if (sendFields.isEmpty()) {
            originalMessage = "[UNSTRUCTURED_LOG_OMITTED]";
        } else {
            StringBuilder derived = new StringBuilder();
            for (Map.Entry<String, String> entry : sendFields.entrySet()) {
                if (derived.length() > 0) {
                    derived.append(' ');
                }
                derived.append(entry.getKey()).append('=');
                if (ENCRYPTED_FIELD_KEYS.contains(entry.getKey())) {
                    derived.append("[ENCRYPTED]");
                } else {
                    derived.append(entry.getValue());
                }
                if (derived.length() >= MAX_MESSAGE_CHARS) {
                    break;
                }
            }
            originalMessage = truncate(derived.toString(), MAX_MESSAGE_CHARS);
        }
        logData.put("message", originalMessage);
        // With no usable fields the placeholder is sent, and message_omitted marks it.
        if (sendFields.isEmpty()) {
            logData.put("message_omitted", true);
        }

        JSONObject jsonData = new JSONObject();
        for (Map.Entry<String, Object> entry : logData.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Collection) {
                value = new JSONArray((Collection<?>) value);
            }
            jsonData.put(entry.getKey(), value);
        }
        // These puts come after the copied fields, so a parsed appId, userPhoneId or memberId is
        // replaced by the session identity's value.
        ReporterIdentity snapshot = record.identity;
        jsonData.put("type", "fire_shield_log");
        jsonData.put("reportId", record.reportId);
        jsonData.put("traceIdProcess", snapshot.sessionId);
        jsonData.put("userPhoneId", snapshot.userPhoneId);
        jsonData.put("memberId", snapshot.memberId);
        jsonData.put("appId", snapshot.appId);
        jsonData.put("client_version", snapshot.appVersion);
        jsonData.put("@timestamp", System.currentTimeMillis());
        jsonData.put("player_type", "veltavia");
        jsonData.put("isUseCPC", true);
        jsonData.put("isPoolApi", false);
        jsonData.put("isUseClientToken", false);
        jsonData.put("env", "gray");
        jsonData.put("channel", snapshot.channel);
        jsonData.put("sub_channel", snapshot.subChannel);
        jsonData.put("cloudType", "fire_shield");
        // Keeps a networkType parsed from the message; otherwise sends "unknown".
        jsonData.put("networkType", jsonData.optString("networkType", "unknown"));

        String manufacturer = nullToEmpty(android.os.Build.MANUFACTURER);
        String model = nullToEmpty(android.os.Build.MODEL);
        jsonData.put("os_env", new StringBuilder().append(manufacturer).append("_").append(model).toString());
        // -1 is sent if the process id cannot be read.
        long pid = -1L;
        try {
            pid = android.os.Process.myPid();
        } catch (Throwable ignored) {
        }
        jsonData.put("osProcessId", pid);
        String hardware = android.os.Build.HARDWARE;
        jsonData.put("hardware", hardware == null ? "" : hardware);
        jsonData.put("android_version", android.os.Build.VERSION.SDK_INT);
        String version = android.os.Build.VERSION.RELEASE;
        jsonData.put("os_version", version == null ? "" : version);
        String[] abis = android.os.Build.SUPPORTED_ABIS;
        StringBuilder cpuAbis = new StringBuilder();
        if (abis != null) {
            for (String abi : abis) {
                if (cpuAbis.length() > 0) {
                    cpuAbis.append(',');
                }
                cpuAbis.append(abi);
            }
        }
        jsonData.put("os_cpuAbi", cpuAbis.toString());

        // One timestamp feeds the t query value, the signed input and the date in the index path,
        // so all three agree.
        long nowMillis = System.currentTimeMillis();
        String timestamp = String.valueOf(nowMillis);
        String signatureInput = String.format(SIGNATURE_PREFIX, timestamp);
        // Without the native library nothing is sent; the exception reaches runWorker, which
        // counts it as a failure.
        if (!FsNativeBridge.libraryLoaded) {
            throw new IllegalStateException("ELK native signer unavailable");
        }
        String signature;
        try {
            signature = nativeBuildElkSignature(signatureInput);
        } catch (LinkageError | RuntimeException nativeError) {
            throw new IllegalStateException("ELK native signer unavailable", nativeError);
        }
        // Only exactly 32 lowercase hex characters are accepted.
        if (signature == null || !signature.matches("[0-9a-f]{32}")) {
            throw new IllegalStateException("ELK native signer returned invalid signature");
        }
        String suffix = String.format(NO_ENCRYPT_SUFFIX, signature);
        // The date uses the device's default time zone because the formatter sets none.
        String index = String.format(Locale.US, INDEX_FORMAT,
                END_POINT, dateFormatter.get().format(new Date(nowMillis)));
        String fullUrl;
        // REPORT_URL already ends in '/', so the index's leading slash is dropped to avoid a
        // double slash.
        if (index.startsWith("/")) {
            fullUrl = REPORT_URL + index.substring(1);
        } else {
            fullUrl = REPORT_URL + index;
        }
        // Example: with timestamp T and signature S the query is
        // ?t=T&signFields=t,signFields&sign=S.
        fullUrl = fullUrl + "?t=" + timestamp + "&" + suffix;

        SendResult lastResult = null;
        // The URL, signature and body content are fixed before the loop, so every attempt sends
        // the same request.
        for (int attempt = 1; attempt <= MAX_RPC_ATTEMPTS; attempt++) {
            byte[] data = jsonData.toString().getBytes(StandardCharsets.UTF_8);
            SendResult result;
            try {
                Request request = new Request.Builder()
                        .url(fullUrl)
                        .header("Accept", "application/json")
                        .post(RequestBody.create(data, JSON_MEDIA_TYPE))
                        .build();
                try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                    int code = response.code();
                    ResponseBody body = response.body();
                    String respBody = body == null ? "" : readBody(body.byteStream());
                    boolean backendSuccess = true;
                    // A 2xx reply fails only if its JSON says data is false or has a code other
                    // than "1". An empty 2xx body counts as success, and any non-2xx status counts
                    // as failure.
                    if (code >= 200 && code < 300 && respBody != null && !respBody.isEmpty()) {
                        try {
                            JSONObject jsonResp = new JSONObject(respBody);
                            if (jsonResp.has("data") && !jsonResp.optBoolean("data", true)) {
                                backendSuccess = false;
                            } else if (jsonResp.has("code")
                                    && !"1".equals(jsonResp.optString("code", "1"))) {
                                backendSuccess = false;
                            }
                        } catch (Exception ignored) {
                            // a 2xx body that is not JSON still counts as delivered
                        }
                    } else {
                        backendSuccess = code >= 200 && code < 300;
                    }
                    // Timeouts, too-early, rate-limit and server errors are retried, and other
                    // client errors are not; retryable is read only after a failure.
                    boolean retryable = code == 408 || code == 425 || code == 429 || code >= 500;
                    result = new SendResult(
                            backendSuccess,
                            retryable,
                            code,
                            backendSuccess ? "" : "http_" + code);
                }
            } catch (Exception exception) {
                // Network errors and timeouts report status -1 and are always marked retryable.
                result = new SendResult(
                        false, true, -1, exception.getClass().getSimpleName());
            }
            lastResult = result;
            if (result.success) {
                sentCount.incrementAndGet();
                return;
            }
            // Retrying stops once the reporter is stopping, so backoff sleeps do not use up the
            // stop grace period.
            if (!result.retryable || attempt == MAX_RPC_ATTEMPTS || state.stopping) {
                break;
            }
            retryCount.incrementAndGet();
            try {
                // The backoff grows linearly: 250 ms after the first attempt and 500 ms after the
                // second.
                Thread.sleep(250L * attempt);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Each record that is not delivered adds one to failedCount, however many attempts were
        // made.
        if (lastResult == null) {
            failedCount.incrementAndGet();
            recordOutcome(-1, "fail", "missing_result");
        } else {
            int httpStatus = lastResult.httpStatus;
            String failReason = lastResult.failureReason;
            failedCount.incrementAndGet();
            recordOutcome(httpStatus, "fail", failReason);
        }
    }

    /**
     * failureReason is empty on success, http_<code> for a rejected reply, or the exception's
     * simple class name.
     */
    public static final class SendResult {
        public final boolean success;
        public final boolean retryable;
        public final int httpStatus;
        public final String failureReason;

        public SendResult(boolean success, boolean retryable, int httpStatus, String failureReason) {
            this.success = success;
            this.retryable = retryable;
            this.httpStatus = httpStatus;
            this.failureReason = failureReason;
        }
    }

    /** Reads at most 8192 characters of the response body. */
    public static String readBody(InputStream input) throws IOException {
        StringBuilder output = new StringBuilder();
        char[] buffer = new char[1024];
        int read;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            // Each read asks only for the room that is left, so the result never exceeds 8192
            // characters. A longer reply is cut off, which can make its JSON unparsable, and such
            // a 2xx reply is then counted as delivered.
            while (output.length() < 8192
                    && (read = reader.read(buffer, 0, Math.min(buffer.length, 8192 - output.length())))
                    != -1) {
                output.append(buffer, 0, read);
            }
        }
        return output.toString();
    }

    /**
     * Process-wide counters shared by all reporter sessions and both workers; start resets every
     * counter except workerCount.
     */
    public static final AtomicLong acceptedCount = new AtomicLong();
    public static final AtomicLong sentCount = new AtomicLong();
    public static final AtomicLong failedCount = new AtomicLong();
    public static final AtomicLong retryCount = new AtomicLong();
    public static final AtomicLong droppedCount = new AtomicLong();
    public static final AtomicLong throttledCount = new AtomicLong();
    /**
     * Time of the last logged outcome, used by the once-a-minute limit in recordOutcome.
     */
    public static final AtomicLong lastDropLogMillis = new AtomicLong();
    public static final AtomicLong workerCount = new AtomicLong();

    /** Logs a failure or drop at most once per minute. */
    public static void recordOutcome(int httpStatus, String result, String reason) {
        long now = System.currentTimeMillis();
        long last = lastDropLogMillis.get();
        // compareAndSet lets only one of several concurrent callers log in a given minute, and the
        // others return silently. Their failures and drops still appear in the counter totals of
        // the next logged line.
        if (now - last >= 60_000L
                && lastDropLogMillis.compareAndSet(last, now)) {
            FSLogger.privateFileD(
                    LOG_TAG,
                    "event=elk_report result=" + result
                            + " reason=" + truncate(nullToEmpty(reason), 80)
                            + " httpStatus=" + httpStatus
                            + " failed=" + failedCount.get()
                            + " dropped=" + droppedCount.get());
        }
    }

    /**
     * Cuts a string to maxLength characters and maps null to "", so callers always get a non-null
     * string; for example, truncate("abcdef", 4) gives "abcd".
     */
    public static String truncate(String value, int maxLength) {
        if (value != null && value.length() > maxLength) {
            return value.substring(0, maxLength);
        }
        return nullToEmpty(value);
    }

    /**
     * Null or empty input gives "". For list keys, each trimmed non-empty item is encrypted on its
     * own and the tokens are joined with commas; for example, "a, ,b" gives two tokens. An item
     * that fails to encrypt yields the error token, not a gap.
     */
    public static String encryptFieldValue(String key, String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        if (LIST_FIELD_KEYS.contains(key)) {
            StringBuilder out = new StringBuilder();
            for (String part : value.split(",")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    String encrypted = encryptIdentifier(key, trimmed);
                    if (!encrypted.isEmpty()) {
                        if (out.length() > 0) {
                            out.append(',');
                        }
                        out.append(encrypted);
                    }
                }
            }
            return out.toString();
        }
        return encryptIdentifier(key, value);
    }

    /** True when the value (or every list item) is already an encrypted token. */
    static boolean isProtectedFieldValue(String key, String value) {
        if (value == null) {
            return false;
        }
        // A list needs at least one non-empty item, and "enc:v2:" alone is not a token because
        // characters must follow the prefix.
        if (LIST_FIELD_KEYS.contains(key)) {
            java.util.ArrayList<String> protectedValues = new java.util.ArrayList<>();
            for (String part : value.split(",")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    protectedValues.add(trimmed);
                }
            }
            if (protectedValues.isEmpty()) {
                return false;
            }
            for (String item : protectedValues) {
                if (!(item.equals("enc:v2:error")
                        || (item.startsWith("enc:v2:") && item.length() > 7))) {
                    return false;
                }
            }
            return true;
        }
        return value.equals("enc:v2:error")
                || (value.startsWith("enc:v2:") && value.length() > 7);
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * sendRecord calls this only after FsNativeBridge.libraryLoaded is true and wraps a
     * LinkageError or runtime exception from it in an IllegalStateException.
     */
    private static native String nativeBuildElkSignature(String message);

}
