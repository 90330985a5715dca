/*
 * Static logger that fans each call out to up to three sinks: a file-write task queued on
 * LogFileWriter's executor, an ELK enqueue, and logcat plus an optional listener. applyConfig sets
 * the debug flag, the level threshold and the cached log directory. Until that directory is set,
 * file lines are dropped. The log path pulls tracked identifier fields out of the message, merges
 * them with caller identifiers, shortens long tracked values and sanitizes the result for each
 * sink. Every access to cachedLogDir in this class happens under the LogFileWriter class lock,
 * which stopFileLogging also holds while resetting.
 */
package com.veltavia.sdk.logging;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veltavia.sdk.config.VeltaViaConfig;
import com.veltavia.sdk.util.ElkReporterHelper;

import logging.transport.ScopeKeys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * SDK internal logger.
 * Logcat output is disabled by default; call {@link #applyConfig(VeltaViaConfig)} to enable.
 * Log lines are also written to the active log file and passed to {@link ElkReporterHelper}.
 */
public final class FSLogger {

    // ==================== Public API ====================

    public enum LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

    /**
     * Gates only logcat output and the listener; file and ELK output run whether it is true or
     * false.
     */
    public static volatile boolean debugEnabled = false;
    /**
     * Compared by ordinal in log and isLoggable, so with the default INFO, DEBUG lines never reach
     * logcat even when debugEnabled is true.
     */
    public static volatile LogLevel minLevel = LogLevel.INFO;

    public interface LogMarker {
    }

    /**
     * Read by log just before each ELK enqueue; if it is set to null, the getClass call throws,
     * the exception is caught, and that line is not sent to ELK.
     */
    public static volatile LogMarker marker = new LogMarker() {
    };

    /**
     * config must be non-null. Levels are set first, then the log directory is replaced and legacy
     * files are removed under the file lock, then ELK reporting is started.
     */
    public static void applyConfig(VeltaViaConfig config) {
        debugEnabled = config.isDebugEnabled();
        // Maps the config level onto LogLevel by name; any other constant falls back to INFO.
        switch (config.getLogLevel()) {
            case DEBUG:
                minLevel = LogLevel.DEBUG;
                break;
            case INFO:
                minLevel = LogLevel.INFO;
                break;
            case WARN:
                minLevel = LogLevel.WARN;
                break;
            case ERROR:
                minLevel = LogLevel.ERROR;
                break;
            default:
                minLevel = LogLevel.INFO;
                break;
        }
        Context context = config.getContext();
        String scopeKey = ScopeKeys.scopeKey(config);
        // The same lock is taken by every enqueue path, so a writer reads either the old or the
        // new directory, never one paired with a stale lastPrunedPath.
        synchronized (LogFileWriter.class) {
            LogFileWriter.cachedLogDir = LogFileWriter.getLogDir(context, scopeKey);
            LogFileWriter.lastPrunedPath = null;
            // Without a context or files dir only the legacy cleanup is skipped; cachedLogDir is
            // still assigned from getLogDir above.
            if (context != null && context.getFilesDir() != null) {
                File logDir = new File(context.getFilesDir(), "veltavia-logs");
                try {
                    // Deletes veltavia-sdk.log and veltavia-sdk.1.log through .4.log in
                    // veltavia-logs. An IOException stops the remaining deletions.
                    for (int i = 1; i <= 4; i++) {
                        LogFileWriter.deleteLegacyLog(new File(logDir, "veltavia-sdk." + i + ".log"));
                    }
                    LogFileWriter.deleteLegacyLog(new File(logDir, "veltavia-sdk.log"));
                } catch (IOException ignored) {
                }
            }
        }
        // Called after the LogFileWriter lock is released, so starting the reporter never holds up
        // file enqueues.
        ElkReporterHelper.start(config);
    }

    /**
     * Each convenience wrapper passes an empty identifier map, which lets log take its
     * allocation-free shortcut when the message has no tracked fields either.
     */
    public static void d(@NonNull String tag, @NonNull String message) {
        log(LogLevel.DEBUG, tag, message, null, Collections.<String, String>emptyMap());
    }

    public static void dWithIdentifiers(@NonNull String tag, @NonNull String message,
                                        @NonNull Map<String, String> identifiers) {
        log(LogLevel.DEBUG, tag, message, null, identifiers);
    }

    public static void i(@NonNull String tag, @NonNull String message) {
        log(LogLevel.INFO, tag, message, null, Collections.<String, String>emptyMap());
    }

    public static void iWithIdentifiers(@NonNull String tag, @NonNull String message,
                                        @NonNull Map<String, String> identifiers) {
        log(LogLevel.INFO, tag, message, null, identifiers);
    }

    public static void w(@NonNull String tag, @NonNull String message) {
        log(LogLevel.WARN, tag, message, null, Collections.<String, String>emptyMap());
    }

    /**
     * The throwable only contributes its simple class name to logcat, file and ELK; Log.w is
     * called without it, so no stack trace is printed.
     */
    public static void w(@NonNull String tag, @NonNull String message,
                         @Nullable Throwable t) {
        log(LogLevel.WARN, tag, message, t, Collections.<String, String>emptyMap());
    }

    public static void wWithIdentifiers(@NonNull String tag, @NonNull String message,
                                        @NonNull Map<String, String> identifiers,
                                        @Nullable Throwable t) {
        log(LogLevel.WARN, tag, message, t, identifiers);
    }

    /**
     * Only ERROR passes the throwable to Log.e, so logcat shows the stack trace while the file and
     * ELK lines carry just the exception's simple name.
     */
    public static void e(@NonNull String tag, @NonNull String message,
                         @Nullable Throwable t) {
        log(LogLevel.ERROR, tag, message, t, Collections.<String, String>emptyMap());
    }

    // ==================== Core log path ====================

    public static void log(
            LogLevel level,
            String tag,
            String message,
            @Nullable Throwable t,
            Map<String, String> dynamicIdentifiers
    ) {
        // Only fields whose keys are in ENCRYPTED_FIELD_KEYS are kept, in the order parseFields
        // returns them. tag and dynamicIdentifiers must be non-null because both are dereferenced
        // below.
        Map<String, String> messageFields = ElkReporterHelper.parseFields(message);
        Map<String, String> trackedFields = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : messageFields.entrySet()) {
            if (ElkReporterHelper.ENCRYPTED_FIELD_KEYS.contains(entry.getKey())) {
                trackedFields.put(entry.getKey(), entry.getValue());
            }
        }
        Map<String, String> messageIdentifiers = trackedFields.isEmpty()
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(trackedFields);
        Map<String, String> logIdentifiers;
        // Message fields go in first, and caller identifiers then override them. Caller entries
        // with a null key, a null value or a blank value are skipped, so for a tracked key k, a
        // message "k=abc" with caller {k:"  "} keeps "abc".
        if (messageIdentifiers.isEmpty() && dynamicIdentifiers.isEmpty()) {
            logIdentifiers = Collections.emptyMap();
        } else {
            Map<String, String> merged = new LinkedHashMap<>(messageIdentifiers);
            for (Map.Entry<String, String> entry : dynamicIdentifiers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null
                        && !entry.getValue().trim().isEmpty()) {
                    merged.put(entry.getKey(), entry.getValue());
                }
            }
            logIdentifiers = Collections.unmodifiableMap(merged);
        }

        // The prefix is added once: "Net" becomes "VeltaVia/Net", while "VeltaVia/Net" is left as
        // is.
        String fullTag = tag.startsWith("VeltaVia/") ? tag : "VeltaVia/" + tag;
        String shortenedMessage;
        if (message == null || message.isEmpty()) {
            shortenedMessage = message == null ? "" : message;
        } else {
            // Split the message into key=value fields (keys start at a word boundary, quoted text is skipped)
            List<ElkReporterHelper.TextSpan> spans = new ArrayList<>();
            // currentKey and valueStart describe the field whose value is still open. It is closed
            // when the next key starts or when the message ends.
            int valueStart = -1;
            int pos = 0;
            String currentKey = null;
            boolean inQuotes = false;
            boolean escaped = false;
            while (pos < message.length()) {
                char c = message.charAt(pos);
                // Inside quotes a backslash consumes the next character, so an escaped quote does
                // not end the quoted run and key=value text inside it is never taken as a key.
                if (inQuotes) {
                    if (escaped) {
                        escaped = false;
                    } else if (c == '\\') {
                        escaped = true;
                    } else if (c == '"') {
                        inQuotes = false;
                    }
                } else {
                    if (c == '"') {
                        pos++;
                        inQuotes = true;
                        continue;
                    }
                    // A key may start only at index 0 or after whitespace, with an ASCII letter.
                    // It continues over letters, digits and underscores and counts only if '='
                    // follows immediately.
                    if ((pos == 0 || Character.isWhitespace(message.charAt(pos - 1)))
                            && ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) {
                        int keyEnd;
                        int next = keyEnd = pos + 1;
                        for (; keyEnd < message.length(); keyEnd++) {
                            char k = message.charAt(keyEnd);
                            if (!((k >= 'A' && k <= 'Z') || (k >= 'a' && k <= 'z')
                                    || (k >= '0' && k <= '9') || k == '_')) {
                                break;
                            }
                        }
                        // The previous value ends where this key begins, so it still includes the
                        // separating whitespace, which the shortening pass trims. For id=7 name="a
                        // b", the spans are id 3..5 and name 10..15.
                        if (keyEnd < message.length() && message.charAt(keyEnd) == '=') {
                            if (currentKey != null) {
                                spans.add(new ElkReporterHelper.TextSpan(currentKey, valueStart, pos));
                            }
                            currentKey = message.substring(pos, keyEnd);
                            pos = keyEnd + 1;
                            valueStart = pos;
                            continue;
                        }
                        // Not a key, so scanning resumes one past the first letter. The remaining
                        // letters are not preceded by whitespace and cannot start a key.
                        pos = next;
                        continue;
                    }
                }
                pos++;
            }
            if (currentKey != null) {
                // The last key's value runs to the end of the message.
                spans.add(new ElkReporterHelper.TextSpan(currentKey, valueStart, message.length()));
            }

            // Shorten values of tracked fields that are longer than 120 chars
            StringBuilder builder = null;
            // builder stays null until a value actually needs shortening, so messages without long
            // tracked values are returned as the same String.
            int copiedUpTo = 0;
            for (ElkReporterHelper.TextSpan span : spans) {
                if (!ElkReporterHelper.ENCRYPTED_FIELD_KEYS.contains(span.key)) {
                    continue;
                }
                int start;
                // Leading and trailing characters at or below a space are excluded before
                // measuring, so padding never counts toward the 120-char limit.
                for (start = span.start; start < span.end && message.charAt(start) <= ' '; start++) {
                }
                int end;
                for (end = span.end; end > start && message.charAt(end - 1) <= ' '; end--) {
                }
                if (end - start <= 120) {
                    continue;
                }
                if (builder == null) {
                    builder = new StringBuilder(message.length());
                }
                // Keeps 120 characters, or 119 if the cut would separate a surrogate pair, so no
                // half code point is emitted.
                int cut = start + 120;
                if (cut < end && Character.isHighSurrogate(message.charAt(cut - 1))
                        && Character.isLowSurrogate(message.charAt(cut))) {
                    cut--;
                }
                // When the trimmed value is wrapped in quotes, a closing quote is appended after
                // "...", so a 130-char quoted value becomes its first 120 chars (opening quote
                // included) plus "...\"".
                boolean quoted = message.charAt(start) == '"' && message.charAt(end - 1) == '"';
                // Copies everything since the previous shortened value, including this field's key
                // and any leading whitespace, and then the kept prefix.
                builder.append(message, copiedUpTo, start);
                builder.append(message, start, cut);
                builder.append("...");
                if (quoted) {
                    builder.append('"');
                }
                // Resuming at the trimmed end drops the rest of the value but keeps any trailing
                // whitespace, which is copied with the next segment.
                copiedUpTo = end;
            }
            if (builder != null) {
                shortenedMessage = builder.append(message, copiedUpTo, message.length()).toString();
            } else {
                shortenedMessage = message;
            }
        }
        String logcatMessage;
        // For non-ERROR levels the exception name goes into the logcat text itself. For ERROR it
        // is left out here because Log.e prints the throwable.
        if (t != null && level != LogLevel.ERROR) {
            logcatMessage = shortenedMessage + " exception=" + t.getClass().getSimpleName();
        } else {
            logcatMessage = shortenedMessage;
        }
        logcatMessage = sanitize(logcatMessage);

        String line;
        if (t != null && level == LogLevel.ERROR) {
            // The file and ELK line always carries the exception name. It is sanitized again
            // because the suffix can push it past the length limit, e.g. "Connect failed
            // exception=IOException".
            line = sanitize(logcatMessage + " exception=" + t.getClass().getSimpleName());
        } else {
            line = logcatMessage;
        }

        // File logging (runs regardless of debug flag)
        List<String> lines = new ArrayList<>(1);
        lines.add(line);
        // Reads cachedLogDir under the same lock that applyConfig and stopFileLogging use to
        // replace it. Lines are dropped while no file is active. A rejected task is counted in
        // droppedBatchCount.
        synchronized (LogFileWriter.class) {
            if (!lines.isEmpty()) {
                File logDir = LogFileWriter.cachedLogDir;
                if (logDir != null) {
                    // The batch is copied and the timestamp is taken on the caller's thread, so
                    // the written time reflects when the line was logged, not when the task runs.
                    List<String> batch = new ArrayList<>(lines);
                    long now = System.currentTimeMillis();
                    try {
                        LogFileWriter.executor.execute(new LogWriteTask(logDir, now, level, fullTag, batch));
                    } catch (RejectedExecutionException ignored) {
                        LogFileWriter.droppedBatchCount.incrementAndGet();
                    }
                }
            }
        }

        // ELK reporting (runs regardless of debug flag)
        try {
            marker.getClass();
            // ELK receives the file line and the merged identifiers; any RuntimeException is
            // swallowed so reporting failures never reach the caller.
            ElkReporterHelper.enqueue(level.name(), fullTag, line, logIdentifiers);
        } catch (RuntimeException ignored) {
        }

        // Skip Android logcat when debug is off or level below minimum
        if (!debugEnabled || level.ordinal() < minLevel.ordinal()) {
            return;
        }

        switch (level) {
            case DEBUG:
                Log.d(fullTag, logcatMessage);
                break;
            case INFO:
                Log.i(fullTag, logcatMessage);
                break;
            case WARN:
                Log.w(fullTag, logcatMessage);
                break;
            case ERROR:
                Log.e(fullTag, logcatMessage, t);
                break;
        }

        // Read once into a local so a concurrent setLogListener(null) between the check and the
        // call cannot cause a NullPointerException. fullTag already has the prefix, so listenerTag
        // equals it, and listener exceptions are swallowed.
        LogListener listener = logListener;
        if (listener != null) {
            try {
                String listenerTag = fullTag.startsWith("VeltaVia/") ? fullTag : "VeltaVia/" + fullTag;
                listener.onLog(level, listenerTag, sanitize(logcatMessage));
            } catch (Exception ignored) {
            }
        }
    }

    // ==================== Level checks ====================

    public static boolean isEnabled() {
        return debugEnabled;
    }

    public static boolean isLoggable(LogLevel level) {
        // Mirrors the logcat gate in log; it says nothing about whether file or ELK output
        // happens. With minLevel WARN, INFO returns false and ERROR returns true when debug is on.
        return debugEnabled && level.ordinal() >= minLevel.ordinal();
    }

    // ==================== Log listener ====================

    /**
     * Optional listener for sanitized log output.
     */
    public interface LogListener {
        void onLog(LogLevel level, String tag, String message);
    }

    /**
     * Volatile so a listener set from any thread is seen by the next log call on any other thread.
     */
    public static volatile LogListener logListener = null;

    /**
     * @param listener log listener, or {@code null} to unregister
     */
    public static void setLogListener(@Nullable LogListener listener) {
        logListener = listener;
    }

    private static final int MAX_LOG_LINE_LENGTH = 3500;

    /**
     * CR and LF become spaces so each entry stays one line. Above 3500 chars the text is cut to
     * leave room for the suffix: 5000 chars gives a 22-char suffix "... originalChars=5000" after
     * 3478 kept chars, exactly 3500 in total.
     */
    public static String sanitize(@NonNull String message) {
        String safe = message.replace('\r', ' ').replace('\n', ' ');
        if (safe.length() <= MAX_LOG_LINE_LENGTH) {
            return safe;
        }
        String suffix = "... originalChars=" + safe.length();
        return safe.substring(0, MAX_LOG_LINE_LENGTH - suffix.length()) + suffix;
    }

    @NonNull
    public static String maskToken(@Nullable String token) {
        // Null or shorter than 8 chars yields a fixed "****"; otherwise the first and last four
        // are kept, so "abcdefghij" becomes "abcd****ghij".
        if (token == null || token.length() < 8) {
            return "****";
        }
        return token.substring(0, 4) + "****" + token.substring(token.length() - 4);
    }

    // ==================== File logging ====================

    /**
     * Stop file logging and wait up to 5 seconds for pending log lines to be flushed.
     * On the main thread it does not wait.
     */
    public static void stopFileLogging() {
        boolean onMainThread;
        try {
            // A RuntimeException from Looper is treated as being off the main thread, which means
            // the caller will wait.
            onMainThread = Looper.getMainLooper() == Looper.myLooper();
        } catch (RuntimeException e) {
            onMainThread = false;
        }
        // On the main thread the writer is reset and the call returns at once, without blocking on
        // pending writes.
        if (onMainThread) {
            LogFileWriter.reset();
            return;
        }
        Future<?> future;
        synchronized (LogFileWriter.class) {
            future = null;
            LogFileWriter.reset();
        }
        // One 5-second budget covers both the submit retries and the wait on the future.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(5000L);
        while (future == null) {
            try {
                // Waits on a no-op task submitted after reset. If the executor rejects it,
                // submission is retried every 10 ms until the deadline, and then the method
                // returns without waiting.
                future = LogFileWriter.executor.submit(LogFileWriter.NO_OP);
            } catch (RejectedExecutionException ignored) {
            }
            if (future != null) {
                break;
            }
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) {
                return;
            }
            try {
                TimeUnit.NANOSECONDS.sleep(Math.min(remaining, TimeUnit.MILLISECONDS.toNanos(10L)));
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the method gives up waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
        try {
            // The timeout is at least 1 ns so an already expired deadline still performs a final
            // non-blocking check.
            future.get(Math.max(1L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // On interrupt, timeout or failure, the no-op is cancelled and removed from the
            // executor queue so it does not linger after the caller stops waiting.
            future.cancel(false);
            if (future instanceof Runnable) {
                LogFileWriter.executor.remove((Runnable) future);
            }
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            future.cancel(false);
            if (future instanceof Runnable) {
                LogFileWriter.executor.remove((Runnable) future);
            }
        }
    }

    /**
     * Force-private file write (ignores {@code debugEnabled} and log level filters). No-op without active disk log.
     */
    public static void privateFileD(@NonNull String tag, @NonNull String message) {
        // Writes only to the file, as DEBUG. It skips identifier extraction, value shortening, ELK
        // and logcat, and does nothing while no log directory is cached.
        String fullTag = tag.startsWith("VeltaVia/") ? tag : "VeltaVia/" + tag;
        String line = sanitize(message);
        List<String> lines = new ArrayList<>(1);
        lines.add(line);
        synchronized (LogFileWriter.class) {
            if (!lines.isEmpty()) {
                File logDir = LogFileWriter.cachedLogDir;
                if (logDir != null) {
                    List<String> batch = new ArrayList<>(lines);
                    long now = System.currentTimeMillis();
                    try {
                        LogFileWriter.executor.execute(
                                new LogWriteTask(logDir, now, LogLevel.DEBUG, fullTag, batch));
                    } catch (RejectedExecutionException ignored) {
                        LogFileWriter.droppedBatchCount.incrementAndGet();
                    }
                }
            }
        }
    }

    /**
     * Batch variant of {@link #privateFileD(String, String)} - single queue op for multiple lines.
     */
    public static void privateFileDBatch(@NonNull String tag, @NonNull List<String> messages) {
        // Null entries are dropped. If none remain, nothing is queued; otherwise the whole list
        // goes out as one task with one timestamp.
        if (messages.isEmpty()) return;
        List<String> sanitized = new ArrayList<>(messages.size());
        for (String msg : messages) {
            if (msg != null) {
                sanitized.add(sanitize(msg));
            }
        }
        if (sanitized.isEmpty()) return;
        String fullTag = tag.startsWith("VeltaVia/") ? tag : "VeltaVia/" + tag;
        synchronized (LogFileWriter.class) {
            if (!sanitized.isEmpty()) {
                File logDir = LogFileWriter.cachedLogDir;
                if (logDir != null) {
                    List<String> batch = new ArrayList<>(sanitized);
                    long now = System.currentTimeMillis();
                    try {
                        LogFileWriter.executor.execute(
                                new LogWriteTask(logDir, now, LogLevel.DEBUG, fullTag, batch));
                    } catch (RejectedExecutionException ignored) {
                        LogFileWriter.droppedBatchCount.incrementAndGet();
                    }
                }
            }
        }
    }

    /**
     * Stop remote ELK reporting (fire-and-forget).
     */
    public static void stopRemoteReportingAsync() {
        // activeReporter is cleared before stop is called, under the ElkReporterHelper lock, so a
        // second call finds null and does nothing.
        synchronized (ElkReporterHelper.class) {
            ElkReporterHelper.ReporterState state = ElkReporterHelper.activeReporter;
            ElkReporterHelper.activeReporter = null;
            if (state != null) {
                state.stop();
            }
        }
    }

}
