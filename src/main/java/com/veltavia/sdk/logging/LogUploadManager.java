/*
 * Uploads locally written log files for one server-assigned batch at a time, on a single-thread
 * scheduled executor. applyTaskConfig validates a task config, resets stored per-batch state when
 * the batch id changes, builds a PendingBatch and schedules dispatch. dispatch runs uploadBatch,
 * which flushes the log writer and reads the files in the date range. For each file it gets
 * presigned params, PUTs the bytes, checkpoints the PUT in SharedPreferences and confirms it, then
 * calls completeBatch. The activeToken counter is bumped by start, stop and every config that
 * arrives while started, and each scheduled run carries the value it was created with, so a
 * superseded run sees a mismatch and gives up. The flags started, dispatching, inFlightBatchId,
 * pendingBatch and failureCount are shared between caller threads and the executor thread under
 * this object's monitor, and start must run before any config is accepted.
 */
package com.veltavia.sdk.logging;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltavia.sdk.config.VeltaViaConfig;
import com.veltavia.sdk.model.FSError;
import com.veltavia.sdk.model.FSResult;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.HttpUrl;
import logging.transport.RetryBackoff;
import logging.transport.ScopeKeys;
import logging.transport.UploadThreadFactory;
import app.upload.LogUploadClient;
import app.upload.UploadParsing;
import sdk.fingerprint.model.BatchKey;
import sdk.fingerprint.model.BatchUploadResponse;
import sdk.fingerprint.model.PresignedUpload;
import sdk.fingerprint.model.RecordStatusResponse;
import sdk.fingerprint.model.SdkLogUploadConfig;
import sdk.fingerprint.model.UploadCompleteRequest;
import sdk.fingerprint.model.UploadUrlRequest;

/**
 * Uploads the SDK's log files for one batch at a time, as requested by the
 * sync task config.
 *
 * <p>Each accepted batch covers a local-date range.  Every file in that range
 * is uploaded and confirmed, then the batch is completed.  A file that fails
 * three times is skipped for the rest of the batch.</p>
 */
public final class LogUploadManager {

    private static final String TAG = "VeltaVia/LogReport";
    /**
     * Default wall clock that the constructor always assigns; every expiry check and checkpoint
     * timestamp in the class reads time through the clock field.
     */
    public static final Clock CLOCK = System::currentTimeMillis;
    /**
     * Presigned params are used only when more than 15 seconds remain before their expireAt: with
     * expiry at 100000 ms and now at 85000 ms they are rejected, because 85000 + 15000 is not
     * below 100000.
     */
    private static final long PARAMS_EXPIRY_LEEWAY_MILLIS = 15L * 1000L;
    /**
     * Upper bound on waiting for the log writer's queue before files are read; running out of time
     * makes the pass a non-finished outcome that dispatch retries.
     */
    private static final long LOG_FILE_FLUSH_WAIT_MILLIS = 2_000L;
    /**
     * Maps the manager's failureCount to the next delay through RetryBackoff.backoffMillis;
     * dispatch passes 1 after the first failed pass, 2 after the second, and so on.
     */
    public static final RetryDelayPolicy RETRY_DELAY_POLICY =
        RetryBackoff::backoffMillis;

    /**
     * Supplies the current wall-clock millis.
     */
    public interface Clock { long nowMillis(); }

    /**
     * Supplies the delay before the next retry attempt.
     */
    public interface RetryDelayPolicy {
        /**
         * Called with a count that starts at 1; scheduleDispatch raises a negative result to zero.
         */
        long delayMillis(int failureCount);
    }

    /**
     * Result of one uploadBatch or completeBatch pass. finished stops the retry loop in dispatch,
     * completed also asks dispatch to persist the batch as completed, and a positive retryAttempt
     * replaces the next batch-level failure count.
     */
    public static final class UploadOutcome {
        public final boolean finished;
        public final boolean completed;
        public final int retryAttempt;
        public UploadOutcome(boolean finished, boolean completed, int retryAttempt) {
            this.finished = finished;
            this.completed = completed;
            this.retryAttempt = retryAttempt;
        }
        /**
         * Finished but not completed: dispatch drops the pending batch without marking it
         * completed. Used for a missing context, a stale token, an invalid runtime config and
         * terminal server codes.
         */
        public static UploadOutcome terminal() { return new UploadOutcome(true, false, 0); }
    }

    /**
     * Presigned params kept with the file bytes they were requested for, so a later pass in the
     * same batch can PUT those bytes without asking for new params while the params stay usable.
     */
    public static final class CachedUpload {
        public final PresignedUpload params;
        /**
         * Holds the array read from the log file; evictCachedUpload and clearCachedUploads
         * overwrite it with zeros, so it must not be read after eviction.
         */
        public final byte[] content;
        public CachedUpload(PresignedUpload params, byte[] content) {
            this.params = params;
            this.content = content;
        }
    }

    /**
     * In-memory state of one accepted batch. A running dispatch owns it while it uploads. None of
     * these maps or sets is written to storage, so per-file counts and skips start over whenever a
     * new PendingBatch is built.
     */
    public static final class PendingBatch {
        public final HashMap<String, CachedUpload> cachedUploads = new HashMap<>();
        /**
         * Failure count per file name in this batch; recordFileFailure raises it, and an accepted
         * confirmation removes the entry.
         */
        public final HashMap<String, Integer> failureCounts = new HashMap<>();
        /**
         * Files that reached three failures. uploadBatch skips them, and a non-empty set makes the
         * batch finish as partial without calling completeBatch.
         */
        public final HashSet<String> failedFiles = new HashSet<>();
        /**
         * Files whose confirmation the server accepted; later passes over the same PendingBatch
         * skip them before any request.
         */
        public final HashSet<String> completedFiles = new HashSet<>();
        public final String batchId;
        public final String collectStartDate;
        public final String collectEndDate;
        public final String storageScene;
        /**
         * Taken from the requestId of the accepted config and sent with every params, confirmation
         * and completion call.
         */
        public final String sessionId;
        /**
         * Clock time at acceptance; uploadBatch reads files up to the later of this and the
         * current time.
         */
        public final long createdAtMillis;

        public PendingBatch(String batchId, String collectStartDate,
                     String collectEndDate, String storageScene,
                     String sessionId, long createdAtMillis) {
            this.batchId = batchId;
            this.collectStartDate = collectStartDate;
            this.collectEndDate = collectEndDate;
            this.storageScene = storageScene;
            this.sessionId = sessionId;
            this.createdAtMillis = createdAtMillis;
        }

        /**
         * Removal and zeroing happen together, so a file's bytes do not stay cached once its
         * params are dropped; an unknown name does nothing.
         */
        public final void evictCachedUpload(String fileName) {
            CachedUpload removed = cachedUploads.remove(fileName);
            // Zero the cached log bytes before dropping them.
            if (removed != null) Arrays.fill(removed.content, (byte) 0);
        }

        /**
         * Zeroes every cached byte array, then empties the map; called when the batch is retired,
         * finished or found to have a stale token.
         */
        public final void clearCachedUploads() {
            for (CachedUpload upload : cachedUploads.values()) {
                Arrays.fill(upload.content, (byte) 0);
            }
            cachedUploads.clear();
        }
    }

    /**
     * True between a successful start and stop; applyTaskConfig, scheduleDispatch, dispatch and
     * isActiveToken all check it.
     */
    public boolean started;
    /**
     * Batch id being uploaded by a running dispatch; applyTaskConfig treats a repeated config for
     * this id as already in progress.
     */
    public String inFlightBatchId;
    /**
     * Batch-level retry counter passed to retryDelay. It is reset to 0 when a batch is accepted,
     * retired or finished.
     */
    public int failureCount;
    public ScheduledThreadPoolExecutor executor;
    /**
     * Handle of the next scheduled run, so a config or stop can cancel it; dispatch clears it as
     * soon as the run begins.
     */
    public ScheduledFuture<?> scheduledTask;
    /**
     * Batch to upload, or null when there is none, in which case any scheduled run skips.
     */
    public PendingBatch pendingBatch;
    /**
     * True while dispatch runs uploadBatch outside the lock. It tells stop and applyTaskConfig
     * that the running thread, not they, must zero the retired batch's buffers.
     */
    public boolean dispatching;
    /**
     * Generation counter. Every scheduled run captures its value and isActiveToken compares it, so
     * any increment invalidates runs that are queued or already uploading.
     */
    public final AtomicLong activeToken = new AtomicLong();
    public final VeltaViaConfig config;
    /**
     * Null when no context could be resolved; otherwise it supplies the SharedPreferences and the
     * key names for the active batch, completed batch, pending completion and per-file
     * checkpoints.
     */
    public final BatchReportState batchStore;
    public final java.io.File logDirectory;
    /**
     * Wraps the upload client so stop and batch switches can cancel its in-flight HTTP calls and
     * later let new calls through again.
     */
    public final CallCanceller callTracker;
    public final Clock clock;
    public final RetryDelayPolicy retryDelay;

    public LogUploadManager(VeltaViaConfig config) {
        this.config = config;
        String scopeKey = ScopeKeys.scopeKey(config);
        // The application context is resolved once; when none is available batchStore stays null
        // and start refuses to run.
        Context appContext = resolveAppContext(config.getContext());
        this.batchStore = appContext == null ? null
            : new BatchReportState(appContext, scopeKey);
        // The log directory and the batch store are keyed by the same scope key, so each scope
        // uploads only its own files and keeps its own checkpoints.
        this.logDirectory = LogFileWriter.getLogDir(appContext, scopeKey);
        this.callTracker = new CallCanceller(new LogUploadClient(config));
        this.clock = CLOCK;
        this.retryDelay = RETRY_DELAY_POLICY;
    }

    /**
     * Runs dispatch on the executor thread. On any throwable it resets the flags that dispatch
     * set, so a later config or stop does not believe a run is still active, and logs the
     * throwable instead of letting it escape the task.
     */
    private void dispatchGuarded(long token) {
        try {
            dispatch(token);
        } catch (Throwable tr) {
            synchronized (this) {
                dispatching = false;
                inFlightBatchId = null;
                scheduledTask = null;
            }
            FSLogger.e(TAG,
                    "event=sdk_log_upload_dispatch result=failed"
                            + " reason=uncaught_exception token=" + token + " activeToken=" + activeToken.get()
                            + " exceptionClass=" + tr.getClass().getName(),
                    tr);
        }
    }

    /**
     * A token is active only while started and equal to the current generation; uploadBatch checks
     * this after the flush and after every network call.
     */
    public final synchronized boolean isActiveToken(long token) {
        return started && activeToken.get() == token;
    }

    /**
     * Does nothing when already started. It creates a fresh executor each time, because stop shuts
     * the previous one down, and re-enables the client after an earlier cancelAll.
     */
    public final synchronized void start() {
        if (started) return;
        // Without a batch store or log directory there is nowhere to keep checkpoints or read
        // files, so the manager stays stopped.
        if (batchStore == null || logDirectory == null) {
            FSLogger.w(TAG, "event=sdk_log_upload_start result=skip"
                    + " reason=context_unavailable", null);
            return;
        }
        // A single worker thread means two dispatch runs never overlap.
        ScheduledThreadPoolExecutor next =
            new ScheduledThreadPoolExecutor(
                1, new UploadThreadFactory());
        // Canceled delayed runs leave the queue at once instead of staying until their delay ends.
        next.setRemoveOnCancelPolicy(true);
        // After shutdown, delayed retries that are already queued do not run.
        next.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor = next;
        callTracker.resume();
        // A new generation makes any token captured before the last stop stale.
        activeToken.incrementAndGet();
        started = true;
        FSLogger.i(TAG, "event=sdk_log_upload_start result=success mode=sync_batch_driven"
            + " retainedDays=5 perDayBytes=2097152");
    }

    /**
     * Works even if start never ran, since every step tolerates null fields. The token is bumped
     * first so a running dispatch treats itself as stale once its current call returns or is
     * canceled.
     */
    public final synchronized void stop() {
        PendingBatch retiredBatch = pendingBatch;
        // Read before dispatching is reset, because this flag decides who zeroes the retired
        // batch's buffers.
        boolean noDispatchRunning = !dispatching;
        activeToken.incrementAndGet();
        started = false;
        dispatching = false;
        inFlightBatchId = null;
        pendingBatch = null;
        failureCount = 0;
        // Cancels in-flight HTTP calls and leaves the client in the canceled state until the next
        // start calls resume.
        callTracker.cancelAll();
        if (scheduledTask != null) scheduledTask.cancel(true);
        // shutdownNow drops queued tasks and interrupts a running dispatch. An interrupted flush
        // wait then returns a non-finished outcome, and dispatch discards it as stale.
        if (executor != null) executor.shutdownNow();
        scheduledTask = null;
        executor = null;
        // When no dispatch is running, the retired batch's cached upload bytes
        // can be cleared here.
        if (noDispatchRunning && retiredBatch != null) retiredBatch.clearCachedUploads();
    }

    /**
     * Builds the log suffix for a result. Status is always included, and the error type, code,
     * message, trace id and throwable class are added only when present. The error message is
     * expected to be non-null, because isEmpty is called on it directly.
     */
    public static String describeResult(FSResult<?> result) {
        StringBuilder evidence = new StringBuilder(" status=").append(result.getStatus());
        FSError error = result.getError();
        if (error == null) return evidence.toString();
        evidence.append(" errorType=").append(error.getErrorType());
        if (error.getCode() != null) evidence.append(" errorCode=").append(error.getCode());
        if (!error.getMessage().isEmpty()) evidence.append(" errorMessage=").append(error.getMessage());
        if (error.getTraceId() != null) evidence.append(" traceId=").append(error.getTraceId());
        if (error.getThrowable() != null) {
            evidence.append(" exceptionClass=")
                    .append(error.getThrowable().getClass().getName());
        }
        return evidence.toString();
    }

    /**
     * Entry point for a server-sent task, ignored before start. A rejected or disabled config
     * retires the current batch. An accepted config that matches the pending or running batch, or
     * one already completed in storage, is ignored. Any other config switches stored state to the
     * new batch id and schedules an immediate dispatch.
     */
    public final synchronized void applyTaskConfig(SdkLogUploadConfig nextConfig, String requestId) {
        if (!started) return;
        // Accepted only when enabled, with a batch id of 1 to 64 characters, two strict yyyy-MM-dd
        // dates with start not after end, and the exact scene string. The dates are compared as
        // strings, which follows calendar order because the format is fixed-width and zero-padded.
        boolean accepted = nextConfig != null
            && Boolean.TRUE.equals(nextConfig.enabled)
            && !UploadParsing.isBlank(nextConfig.batchId)
            && nextConfig.batchId.length() <= 64
            && !UploadParsing.isBlank(nextConfig.collectStartDate)
            && nextConfig.collectStartDate.matches("\\d{4}-\\d{2}-\\d{2}")
            && isValidUploadDate(nextConfig.collectStartDate)
            && !UploadParsing.isBlank(nextConfig.collectEndDate)
            && nextConfig.collectEndDate.matches("\\d{4}-\\d{2}-\\d{2}")
            && isValidUploadDate(nextConfig.collectEndDate)
            && nextConfig.collectStartDate.compareTo(nextConfig.collectEndDate) <= 0
            && "SDK_LOG_UPLOAD".equals(nextConfig.storageScene);
        // No batch should run, so the generation is bumped, the pending batch dropped and any
        // scheduled run canceled without interrupting it.
        if (!accepted) {
            PendingBatch retiredBatch = pendingBatch;
            boolean noDispatchRunning = !dispatching;
            activeToken.incrementAndGet();
            pendingBatch = null;
            failureCount = 0;
            if (scheduledTask != null) {
                scheduledTask.cancel(false);
                scheduledTask = null;
            }
            // Cancel followed at once by resume makes the calls now running fail while letting the
            // client accept calls for a later batch. dispatching is cleared here so the next
            // config is not blocked. The stale run zeroes its own buffers when it sees the token
            // mismatch.
            if (dispatching) {
                callTracker.cancelAll();
                callTracker.resume();
                // The dispatch thread still owns the retired batch's buffers.
                dispatching = false;
                inFlightBatchId = null;
            } else if (noDispatchRunning && retiredBatch != null) {
                retiredBatch.clearCachedUploads();
            }
            // Only an enabled config that failed validation is logged; a plain disable is silent.
            if (nextConfig != null && Boolean.TRUE.equals(nextConfig.enabled)) {
                FSLogger.w(TAG, "event=sdk_log_upload_task result=skip"
                        + " reason=invalid_task", null);
            }
            return;
        }

        final String batchId = nextConfig.batchId;
        final String collectStartDate = nextConfig.collectStartDate;
        final String collectEndDate = nextConfig.collectEndDate;
        // The acceptance test already ensures the three strings are non-null, and batchStore is
        // non-null whenever started is true, because start checks it.
        if (batchId == null || collectStartDate == null || collectEndDate == null
            || batchStore == null) {
            return;
        }
        // In progress means pending or currently dispatching. Completed means the id is both the
        // stored active batch and the stored completed batch.
        boolean inProgress = (pendingBatch != null && batchId.equals(pendingBatch.batchId))
            || (dispatching && batchId.equals(inFlightBatchId));
        boolean completed = batchId.equals(
            batchStore.preferences.getString(batchStore.activeBatchKey, null))
            && batchId.equals(
            batchStore.preferences.getString(batchStore.completedBatchKey, null));
        if (inProgress || completed) {
            FSLogger.i(TAG, "event=sdk_log_upload_task result=skip"
                + " reason=already_completed batchId=" + batchId
                + " completionState=" + (completed ? "completed" : "in_progress"));
            return;
        }
        boolean committed = true;
        // Switching to a new batch id drops the stored state of the previous batch.
        if (!batchId.equals(batchStore.preferences.getString(batchStore.activeBatchKey, null))) {
            SharedPreferences.Editor editor = batchStore.preferences.edit();
            for (String key : batchStore.preferences.getAll().keySet()) {
                if (key.startsWith(batchStore.completedFilePrefix)
                    || key.startsWith(batchStore.checkpointPrefix)) {
                    editor.remove(key);
                }
            }
            committed = editor
                .putString(batchStore.activeBatchKey, batchId)
                .remove(batchStore.completedBatchKey)
                .remove(batchStore.pendingCompletionKey)
                .commit();
        }
        // The current batch is left untouched and the config is not applied; the same config can
        // be accepted when it arrives again.
        if (!committed) {
            FSLogger.w(TAG, "event=sdk_log_upload_task result=skip"
                + " reason=persist_active_batch", null);
            return;
        }

        // Same hand-off as the rejection path: a running dispatch zeroes its own buffers, and
        // otherwise they are zeroed here.
        PendingBatch retiredBatch = pendingBatch;
        if (dispatching) {
            callTracker.cancelAll();
            callTracker.resume();
            dispatching = false;
            inFlightBatchId = null;
        } else if (retiredBatch != null) {
            retiredBatch.clearCachedUploads();
        }
        // The new generation is taken before scheduling, so the queued run carries the token that
        // dispatch will compare.
        long nextToken = activeToken.incrementAndGet();
        pendingBatch = new PendingBatch(batchId, collectStartDate, collectEndDate,
            nextConfig.storageScene, requestId, clock.nowMillis());
        failureCount = 0;
        // Non-interrupting cancel of the previous scheduled run, whose token is already stale.
        if (scheduledTask != null) scheduledTask.cancel(false);
        scheduledTask = null;
        scheduleDispatch(nextToken, 0L);
        FSLogger.i(TAG, "event=sdk_log_upload_task result=accepted"
            + " batchId=" + batchId
            + " collectStartDate=" + collectStartDate
            + " collectEndDate=" + collectEndDate);
    }

    // Strict yyyy-MM-dd check: the whole value must parse as a real date.
    private static boolean isValidUploadDate(String value) {
        // Non-lenient parsing rejects values such as month 13 or day 31 in a 30-day month, and the
        // index check rejects any trailing characters.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        return format.parse(value, position) != null && position.getIndex() == value.length();
    }

    /**
     * nanoTime is monotonic, so logged durations are not affected by changes to the wall clock.
     */
    public static long elapsedMillis(long startedAtNanos) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAtNanos);
    }

    /**
     * Both callers in this class call it while holding this object's monitor, so the reads of
     * started, executor and pendingBatch here agree with their state.
     */
    public final void scheduleDispatch(long token, long delayMillis) {
        if (!started || executor == null || pendingBatch == null) {
            FSLogger.d(TAG, "event=sdk_log_upload_schedule result=skip"
                    + " reason=inactive started=" + started
                    + " hasExecutor=" + (executor != null) + " hasPendingTask=" + (pendingBatch != null)
                    + " token=" + token + " activeToken=" + activeToken.get());
            return;
        }
        // A negative delay becomes zero.
        long delay = Math.max(0L, delayMillis);
        try {
            // The task captures the token, not the batch, so the run reads pendingBatch again
            // under the lock and skips if it has been replaced.
            scheduledTask = executor.schedule(() -> {
                dispatchGuarded(token);
            }, delay, TimeUnit.MILLISECONDS);
            FSLogger.d(TAG, "event=sdk_log_upload_schedule result=success"
                    + " batchId=" + pendingBatch.batchId
                    + " token=" + token
                    + " delayMs=" + delay
                    + " failureCount=" + failureCount);
        } catch (RejectedExecutionException e) {
            // Rejection happens once the executor is shut down; the batch then stays pending with
            // no run scheduled.
            FSLogger.w(TAG, "event=sdk_log_upload_schedule result=skip"
                    + " reason=executor_rejected batchId=" + pendingBatch.batchId
                    + " token=" + token
                    + " delayMs=" + delay, e);
        }
    }

    /**
     * Works in three phases. It claims the batch under the lock, uploads without the lock so
     * configs and stop are not held up by network calls, then applies the outcome under the lock
     * only if the token is still current.
     */
    public final void dispatch(long token) {
        final PendingBatch batch;
        final int attempt;
        synchronized (this) {
            if (!started || activeToken.get() != token || pendingBatch == null) {
                FSLogger.d(TAG, "event=sdk_log_upload_dispatch result=skip"
                        + " reason=inactive token=" + token + " activeToken=" + activeToken.get()
                        + " started=" + started + " hasPendingTask=" + (pendingBatch != null));
                return;
            }
            scheduledTask = null;
            dispatching = true;
            batch = pendingBatch;
            inFlightBatchId = batch.batchId;
            // Used only for logging: 1 on the first run, failureCount + 1 on retries.
            attempt = failureCount + 1;
        }

        long startedAtNanos = System.nanoTime();
        FSLogger.i(TAG, "event=sdk_log_upload_dispatch result=start"
                + " batchId=" + batch.batchId
                + " token=" + token
                + " attempt=" + attempt);
        UploadOutcome outcome = uploadBatch(batch, token);
        long costMs = elapsedMillis(startedAtNanos);
        synchronized (this) {
            // A stop or new config superseded this run while it was uploading. Those paths leave
            // the buffers of a dispatching batch to this thread, so it zeroes them and discards
            // the outcome.
            if (!started || activeToken.get() != token) {
                batch.clearCachedUploads();
                dispatching = false;
                inFlightBatchId = null;
                FSLogger.i(TAG, "event=sdk_log_upload_dispatch result=canceled"
                        + " batchId=" + batch.batchId
                        + " token=" + token + " costMs=" + costMs);
                return;
            }
            dispatching = false;
            inFlightBatchId = null;
            // With completed set, the batch is marked completed in storage. If that write fails it
            // becomes a batch-level retry with the same token, and the next pass either reaches
            // completeBatch again through the pending-completion marker or reads the files again.
            if (outcome.finished) {
                if (outcome.completed && batchStore != null
                    && !batchStore.completeBatch(batch.batchId)) {
                    failureCount++;
                    long retryDelayMs = retryDelay.delayMillis(failureCount);
                    FSLogger.w(TAG, "event=sdk_log_upload_batch result=retry"
                            + " reason=persist_batch_completed batchId=" + batch.batchId
                            + " failureCount=" + failureCount
                            + " delayMs=" + retryDelayMs, null);
                    scheduleDispatch(token, retryDelayMs);
                    return;
                }
                // Success and terminal outcomes both end here. A terminal outcome leaves storage
                // unmarked, so a later config with the same batch id is accepted and uploaded
                // again.
                batch.clearCachedUploads();
                pendingBatch = null;
                failureCount = 0;
                FSLogger.i(TAG, "event=sdk_log_upload_dispatch result=finished"
                        + " batchId=" + batch.batchId
                        + " token=" + token + " costMs=" + costMs);
                return;
            }

            // A positive retryAttempt from uploadBatch replaces the counter, and otherwise it
            // grows by one. Example: a pass where two files failed for the first and second time
            // returns retryAttempt 1, so the delay is retryDelay.delayMillis(1) even if the
            // counter was higher.
            failureCount = outcome.retryAttempt > 0
                    ? outcome.retryAttempt : failureCount + 1;
            long retryDelayMs = retryDelay.delayMillis(failureCount);
            FSLogger.i(TAG, "event=sdk_log_upload_dispatch result=retry"
                    + " batchId=" + batch.batchId
                    + " token=" + token
                    + " costMs=" + costMs
                    + " failureCount=" + failureCount
                    + " delayMs=" + retryDelayMs);
            scheduleDispatch(token, retryDelayMs);
        }
    }

    /**
     * One pass over the batch. It returns terminal for a missing context, a stale token or a
     * terminal server code, and finished and completed when no files match. A flush, scan,
     * persistence or completion failure gives non-finished with retryAttempt 0. Files with retries
     * left give non-finished with their lowest count, and any skipped file gives finished but not
     * completed. Otherwise the result of completeBatch is returned.
     */
    public final UploadOutcome uploadBatch(PendingBatch batch, long token) {
        if (batchStore == null || logDirectory == null) {
            FSLogger.w(TAG, "event=sdk_log_upload result=finished"
                + " reason=context_unavailable batchId=" + batch.batchId, null);
            return UploadOutcome.terminal();
        }
        String batchId = batch.batchId;
        // A pending-completion marker for the active batch means every file was confirmed in an
        // earlier pass, possibly by an earlier PendingBatch, so only the completion call is
        // repeated.
        boolean localCompleted = batchId.equals(
            batchStore.preferences.getString(batchStore.activeBatchKey, null))
            && batchId.equals(
            batchStore.preferences.getString(batchStore.pendingCompletionKey, null));
        if (localCompleted) {
            String appId = config.getAppId();
            if (appId == null || batch.storageScene == null) {
                FSLogger.w(TAG, "event=sdk_log_batch_complete result=finished"
                    + " reason=invalid_runtime_config batchId=" + batchId
                    + " hasAppId=" + (appId != null)
                    + " hasStorageScene=" + (batch.storageScene != null), null);
                return UploadOutcome.terminal();
            }
            FSLogger.i(TAG, "event=sdk_log_batch_complete result=resume"
                + " batchId=" + batchId);
            return completeBatch(batch, token, appId);
        }
        long flushStartedAtNanos = System.nanoTime();
        FSLogger.d(TAG, "event=sdk_log_upload_flush result=start"
                + " batchId=" + batchId + " timeoutMs=" + LOG_FILE_FLUSH_WAIT_MILLIS);
        // Wait for the log writer to finish the writes queued before this task.
        boolean flushed = false;
        Future<?> future = null;
        try {
            future = LogFileWriter.executor.submit(LogFileWriter.NO_OP);
        } catch (RejectedExecutionException e) {
            // The writer is shut down; the flush counts as failed.
        }
        if (future != null) {
            try {
                // Math.max keeps the timeout at 1 ms or more even if the wait constant is zero.
                future.get(Math.max(1L, LOG_FILE_FLUSH_WAIT_MILLIS), TimeUnit.MILLISECONDS);
                flushed = true;
            } catch (InterruptedException e) {
                // On interrupt the no-op is canceled and removed from the writer's queue so it
                // does not pile up there. The interrupt flag is restored, and the pass returns as
                // not flushed.
                future.cancel(false);
                if (future instanceof Runnable) {
                    LogFileWriter.executor.remove((Runnable) future);
                }
                Thread.currentThread().interrupt();
            } catch (ExecutionException | TimeoutException e) {
                // Timeout or failure of the no-op gets the same cleanup; the pass then returns
                // non-finished and dispatch schedules a retry.
                future.cancel(false);
                if (future instanceof Runnable) {
                    LogFileWriter.executor.remove((Runnable) future);
                }
            }
        }
        long flushCostMs = elapsedMillis(flushStartedAtNanos);
        if (!flushed) {
            FSLogger.w(TAG, "event=sdk_log_upload_flush result=retry"
                    + " reason=pending_write_timeout batchId=" + batchId
                    + " costMs=" + flushCostMs
                    + " timeoutMs=" + LOG_FILE_FLUSH_WAIT_MILLIS, null);
            return new UploadOutcome(false, false, 0);
        }
        FSLogger.d(TAG, "event=sdk_log_upload_flush result=success"
                + " batchId=" + batchId + " costMs=" + flushCostMs);
        // Checked after the flush wait, which can take up to two seconds.
        if (!isActiveToken(token)) {
            batch.clearCachedUploads();
            return UploadOutcome.terminal();
        }

        // Upper time bound for readLogs; taking the larger of createdAtMillis and now keeps it
        // from falling before acceptance if the wall clock stepped back.
        long flushThroughMillis = Math.max(batch.createdAtMillis, clock.nowMillis());
        long scanStartedAtNanos = System.nanoTime();
        FSLogger.d(TAG, "event=sdk_log_upload_file_scan result=start"
                + " batchId=" + batchId + " collectStartDate=" + batch.collectStartDate
                + " collectEndDate=" + batch.collectEndDate
                + " directoryExists=" + logDirectory.exists()
                + " directoryReadable=" + logDirectory.canRead());
        List<LogFileWriter.LogFileContent> files;
        try {
            // Any exception from reading, not only IO errors, becomes a batch-level retry.
            files = LogFileWriter.readLogs(logDirectory,
                batch.collectStartDate, batch.collectEndDate, flushThroughMillis);
        } catch (Exception e) {
            FSLogger.w(TAG, "event=sdk_log_upload_file_scan result=retry"
                    + " reason=read_files batchId=" + batchId
                    + " costMs=" + elapsedMillis(scanStartedAtNanos)
                    + " exceptionClass=" + e.getClass().getName(), e);
            return new UploadOutcome(false, false, 0);
        }
        long bytesRead = 0;
        for (LogFileWriter.LogFileContent file : files) bytesRead += file.bytes.length;
        FSLogger.i(TAG, "event=sdk_log_upload_file_scan result=success"
                + " batchId=" + batchId + " fileCount=" + files.size()
                + " totalBytes=" + bytesRead
                + " costMs=" + elapsedMillis(scanStartedAtNanos));
        // An empty range is a completed batch, but completeBatch is not called, so only local
        // storage records it.
        if (files.isEmpty()) {
            FSLogger.i(TAG, "event=sdk_log_upload result=finished"
                    + " reason=no_matching_files batchId=" + batchId);
            return new UploadOutcome(true, true, 0);
        }

        String appId = config.getAppId();
        // appId and storageScene are needed for every request below, and isUsableParams relies on
        // storageScene being non-null.
        if (appId == null || batch.storageScene == null) {
            FSLogger.w(TAG, "event=sdk_log_upload result=finished"
                + " reason=invalid_runtime_config batchId=" + batchId
                + " hasAppId=" + (appId != null)
                + " hasStorageScene=" + (batch.storageScene != null), null);
            return UploadOutcome.terminal();
        }
        // Smallest failure count among files that should be retried.
        int retryAttempt = Integer.MAX_VALUE;
        // Files are handled one after another. A failure on one file moves on to the next, so one
        // bad file does not block the others in the same pass.
        for (LogFileWriter.LogFileContent localFile : files) {
            String fileName = localFile.name;
            FSLogger.d(TAG, "event=sdk_log_upload_file result=start"
                    + " batchId=" + batchId
                    + " fileName=" + fileName
                    + " fileBytes=" + localFile.bytes.length);
            // Token checks before and after each network call let stop or a new config end the
            // loop at the next boundary.
            if (!isActiveToken(token)) {
                batch.clearCachedUploads();
                return UploadOutcome.terminal();
            }
            if (batch.completedFiles.contains(fileName)) {
                FSLogger.i(TAG, "event=sdk_log_upload_file result=skip"
                        + " reason=uploaded_in_current_task batchId=" + batchId
                        + " fileName=" + fileName);
                continue;
            }
            if (batch.failedFiles.contains(fileName)) {
                FSLogger.i(TAG, "event=sdk_log_upload_file result=skip"
                        + " reason=max_failures_in_current_task batchId=" + batchId
                        + " fileName=" + fileName);
                continue;
            }

            BatchReportState.BatchKeys checkpoint = null;
            // The batch id length comes before the id, so an id containing ':' cannot be confused
            // with the file name after it. For batch ab and file x.log the key is checkpointPrefix
            // + 2:ab:x.log: followed by record_id, object_key or uploaded_at.
            String checkpointPrefix = batchStore.checkpointPrefix
                + batchId.length() + ":" + batchId + ":";
            String checkpointKey = checkpointPrefix + fileName + ":";
            String checkpointRecordId = batchStore.preferences.getString(checkpointKey + "record_id", null);
            String checkpointObjectKey = batchStore.preferences.getString(checkpointKey + "object_key", null);
            String checkpointUploadedAt = batchStore.preferences.getString(checkpointKey + "uploaded_at", null);
            // A checkpoint is used only when all three values are present; a partial one leads to
            // a fresh PUT.
            if (checkpointRecordId != null && checkpointObjectKey != null
                && checkpointUploadedAt != null) {
                checkpoint = new BatchReportState.BatchKeys(checkpointRecordId,
                    checkpointObjectKey, checkpointUploadedAt);
            }
            final String recordId;
            final String uploadedAt;
            final String objectKey;
            // A checkpoint means the PUT succeeded in an earlier pass, so the code goes straight
            // to the confirmation call with the stored values.
            if (checkpoint != null) {
                recordId = checkpoint.recordId;
                objectKey = checkpoint.objectKey;
                uploadedAt = checkpoint.uploadedAt;
                FSLogger.i(TAG, "event=sdk_log_upload_checkpoint result=reused"
                        + " batchId=" + batchId + " fileName=" + fileName
                        + " recordIdMasked=" + FSLogger.maskToken(recordId));
            } else {
                CachedUpload cached = batch.cachedUploads.get(fileName);
                PresignedUpload params = cached == null ? null : cached.params;
                long paramsExpiryMillis = params == null ? 0L
                    : UploadParsing.parseIsoTimestampMillis(params.expireAt);
                long nowMillis = clock.nowMillis();
                // Cached params are reused only when their expiry parses to a positive time more
                // than the leeway ahead; otherwise they and their bytes are evicted and new params
                // requested.
                boolean cachedParamsUsable = params != null
                    && paramsExpiryMillis > 0
                    && nowMillis + PARAMS_EXPIRY_LEEWAY_MILLIS < paramsExpiryMillis;
                if (!cachedParamsUsable) {
                    batch.evictCachedUpload(fileName);
                    UploadUrlRequest request = new UploadUrlRequest(appId,
                        batchId, fileName, (long) localFile.bytes.length);
                    long paramsStartedAtNanos = System.nanoTime();
                    FSLogger.i(TAG, "event=sdk_log_upload_params result=start"
                            + " batchId=" + batchId
                            + " fileName=" + fileName
                            + " contentLength=" + localFile.bytes.length);
                    FSResult<PresignedUpload> paramsResult =
                        callTracker.client.uploadParams(request, batch.sessionId);
                    // A successful HTTP result must still pass isUsableParams against this batch
                    // before it is cached.
                    boolean paramsUsable = paramsResult.isSuccess();
                    if (paramsUsable) {
                        PresignedUpload returned = paramsResult.getData();
                        paramsUsable = isUsableParams(returned, batch);
                    }
                    if (!isActiveToken(token)) {
                        batch.clearCachedUploads();
                        return UploadOutcome.terminal();
                    }
                    if (!paramsUsable) {
                        // A terminal code ends the whole batch without completion, not just this
                        // file.
                        if (isTerminalFailure(paramsResult)) {
                            FSLogger.w(TAG, "event=sdk_log_upload_params result=finished"
                                    + " reason=terminal_business_failure batchId=" + batchId
                                    + " fileName=" + fileName
                                    + " costMs=" + elapsedMillis(paramsStartedAtNanos)
                                    + describeResult(paramsResult), null);
                            return UploadOutcome.terminal();
                        }
                        FSLogger.w(TAG, "event=sdk_log_upload_params result=retry"
                                + " reason=" + (paramsResult.isSuccess()
                                    ? "invalid_response" : "request_failed")
                                + " batchId=" + batchId
                                + " fileName=" + fileName
                                + " costMs=" + elapsedMillis(paramsStartedAtNanos)
                                + describeResult(paramsResult), null);
                        // Counts toward the file's three-failure limit. A positive return lowers
                        // retryAttempt; zero means the file is now skipped and adds nothing to it.
                        int attempt = recordFileFailure(
                            batch, fileName, "request_params");
                        if (attempt > 0) retryAttempt = Math.min(retryAttempt, attempt);
                        continue;
                    }
                    params = paramsResult.getData();
                    String responseObjectKey = params.objectKey;
                    FSLogger.i(TAG, "event=sdk_log_upload_params result=success"
                            + " batchId=" + batchId
                            + " fileName=" + fileName
                            + " recordIdMasked=" + FSLogger.maskToken(params.recordId)
                            + " objectKeySource=" + (responseObjectKey != null
                                && !responseObjectKey.trim().isEmpty() ? "response" : "upload_url")
                            + " expireAt=" + params.expireAt
                            + " signedHeaderCount=" + (params.signedHeaders == null ? 0 : params.signedHeaders.size())
                            + " costMs=" + elapsedMillis(paramsStartedAtNanos));
                    // Bytes are cached together with the params, so a later pass in this batch
                    // PUTs the same contents that the params were requested for.
                    cached = new CachedUpload(params, localFile.bytes);
                    batch.cachedUploads.put(fileName, cached);
                    // Expiry is checked again after the request, since params already inside the
                    // leeway cannot be used and count as a failure for this file.
                    paramsExpiryMillis = UploadParsing.parseIsoTimestampMillis(params.expireAt);
                    nowMillis = clock.nowMillis();
                    if (paramsExpiryMillis <= 0
                        || nowMillis + PARAMS_EXPIRY_LEEWAY_MILLIS >= paramsExpiryMillis) {
                        batch.evictCachedUpload(fileName);
                        FSLogger.w(TAG, "event=sdk_log_upload result=retry"
                                + " reason=params_expired", null);
                        int attempt = recordFileFailure(
                            batch, fileName, "params_expired");
                        if (attempt > 0) retryAttempt = Math.min(retryAttempt, attempt);
                        continue;
                    }
                }

                recordId = params.recordId;
                String uploadUrl = params.uploadUrl;
                objectKey = UploadParsing.resolveObjectKey(params);
                // Any missing value evicts the cache entry and counts a failure, so the next
                // attempt asks for new params.
                if (recordId == null || uploadUrl == null || objectKey == null) {
                    batch.evictCachedUpload(fileName);
                    int attempt = recordFileFailure(batch, fileName, "invalid_params");
                    if (attempt > 0) retryAttempt = Math.min(retryAttempt, attempt);
                    continue;
                }
                long ossStartedAtNanos = System.nanoTime();
                FSLogger.i(TAG, "event=sdk_log_oss_put result=start"
                        + " batchId=" + batchId
                        + " fileName=" + fileName
                        + " recordIdMasked=" + FSLogger.maskToken(recordId)
                        + " contentLength=" + cached.content.length
                        + " signedHeaderCount=" + (params.signedHeaders == null ? 0 : params.signedHeaders.size()));
                // Sends the cached bytes with the signed headers exactly as received.
                FSResult<?> putResult = callTracker.client.uploadToOss(
                    uploadUrl, params.signedHeaders, cached.content);
                if (!isActiveToken(token)) {
                    batch.clearCachedUploads();
                    return UploadOutcome.terminal();
                }
                if (!putResult.isSuccess()) {
                    FSLogger.w(TAG, "event=sdk_log_oss_put result=retry"
                            + " reason=request_failed batchId=" + batchId
                            + " fileName=" + fileName
                            + " recordIdMasked=" + FSLogger.maskToken(recordId)
                            + " costMs=" + elapsedMillis(ossStartedAtNanos)
                            + describeResult(putResult), null);
                    int attempt = recordFileFailure(batch, fileName, "oss_put");
                    if (attempt > 0) retryAttempt = Math.min(retryAttempt, attempt);
                    continue;
                }
                // Checkpoint the finished PUT so a later pass can go straight
                // to the callback.
                long putCompletedAtMillis = clock.nowMillis();
                SimpleDateFormat utcFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                uploadedAt = utcFormat.format(new Date(putCompletedAtMillis));
                String commitPrefix = batchStore.checkpointPrefix
                    + batchId.length() + ":" + batchId + ":";
                String commitKey = commitPrefix + fileName + ":";
                // The checkpoint is written only while this batch is still the stored active
                // batch.
                boolean committed = batchId.equals(
                    batchStore.preferences.getString(batchStore.activeBatchKey, null))
                    && batchStore.preferences.edit()
                    .putString(commitKey + "record_id", recordId)
                    .putString(commitKey + "object_key", objectKey)
                    .putString(commitKey + "uploaded_at", uploadedAt)
                    .commit();
                // Without a checkpoint the next pass repeats the PUT, using the cached params
                // while they are usable.
                if (!committed) {
                    FSLogger.w(TAG, "event=sdk_log_upload result=retry"
                            + " reason=persist_put_checkpoint", null);
                    int attempt = recordFileFailure(
                        batch, fileName, "persist_put_checkpoint");
                    if (attempt > 0) retryAttempt = Math.min(retryAttempt, attempt);
                    continue;
                }
                FSLogger.i(TAG, "event=sdk_log_oss_put result=success"
                        + " recordIdMasked=" + FSLogger.maskToken(recordId)
                        + " fileName=" + fileName
                        + " costMs=" + elapsedMillis(ossStartedAtNanos));
            }
            // Reached both after a fresh PUT and from a checkpoint; recordId, objectKey and
            // uploadedAt come from whichever path ran.
            UploadCompleteRequest completeRequest = new UploadCompleteRequest(
                appId, batchId, recordId, batch.storageScene, objectKey, uploadedAt);
            long callbackStartedAtNanos = System.nanoTime();
            FSLogger.i(TAG, "event=sdk_log_upload_callback result=start"
                    + " batchId=" + batchId
                    + " fileName=" + fileName
                    + " recordIdMasked=" + FSLogger.maskToken(recordId));
            FSResult<RecordStatusResponse> callbackResult =
                callTracker.client.uploadSuccess(completeRequest, batch.sessionId);
            if (!isActiveToken(token)) {
                batch.clearCachedUploads();
                return UploadOutcome.terminal();
            }
            RecordStatusResponse status = callbackResult.isSuccess()
                ? callbackResult.getData() : null;
            // The server must echo this record id with status UPLOADED; a success response that
            // differs is treated as invalid and retried.
            boolean accepted = status != null
                && Boolean.TRUE.equals(status.accepted)
                && recordId.equals(status.recordId)
                && "UPLOADED".equals(status.status);
            if (accepted) {
                FSLogger.i(TAG, "event=sdk_log_upload_callback result=success"
                        + " batchId=" + batchId
                        + " fileName=" + fileName
                        + " recordIdMasked=" + FSLogger.maskToken(recordId)
                        + " costMs=" + elapsedMillis(callbackStartedAtNanos));
                // The checkpoint stays in storage, so a new PendingBatch for the same batch id
                // repeats only the confirmation for this file.
                batch.completedFiles.add(fileName);
                batch.failureCounts.remove(fileName);
                batch.failedFiles.remove(fileName);
                batch.evictCachedUpload(fileName);
                FSLogger.i(TAG, "event=sdk_log_upload_file result=success"
                        + " batchId=" + batchId
                        + " fileName=" + fileName
                        + " recordIdMasked=" + FSLogger.maskToken(recordId)
                        + " status=UPLOADED");
                continue;
            }

            // A 2106 answer is not in the terminal list. After the checkpoint is removed, the file
            // is counted as a failure, so the next pass repeats the PUT, with the cached params
            // while they are still usable and with new ones otherwise.
            boolean objectNotFound = hasErrorCode(callbackResult, "2106");
            if (objectNotFound) {
                // The uploaded object is missing: drop the file's checkpoint so
                // it is uploaded again.
                SharedPreferences.Editor correction = batchStore.preferences.edit();
                String invalidPrefix = batchStore.checkpointPrefix
                    + batchId.length() + ":" + batchId + ":";
                String invalidKey = invalidPrefix + fileName + ":";
                // The removal uses the same length-prefixed key layout as the checkpoint write, so
                // exactly this file's three values are removed.
                correction.remove(invalidKey + "record_id")
                    .remove(invalidKey + "object_key")
                    .remove(invalidKey + "uploaded_at")
                    .commit();
            }
            // A terminal code on confirmation ends the batch. This file's cache entry is evicted
            // here, and dispatch zeroes the remaining buffers when it drops the batch.
            if (isTerminalFailure(callbackResult)) {
                FSLogger.w(TAG, "event=sdk_log_upload_callback result=finished"
                        + " reason=terminal_business_failure batchId=" + batchId
                        + " fileName=" + fileName
                        + " recordIdMasked=" + FSLogger.maskToken(recordId)
                        + " costMs=" + elapsedMillis(callbackStartedAtNanos)
                        + describeResult(callbackResult), null);
                batch.evictCachedUpload(fileName);
                return UploadOutcome.terminal();
            }
            FSLogger.w(TAG, "event=sdk_log_upload_callback result=retry"
                    + " reason=" + (callbackResult.isSuccess() ? "invalid_response" : "request_failed")
                    + " batchId=" + batchId
                    + " fileName=" + fileName
                    + " recordIdMasked=" + FSLogger.maskToken(recordId)
                    + " costMs=" + elapsedMillis(callbackStartedAtNanos)
                    + describeResult(callbackResult), null);
            // The reason only separates a missing object from other confirmation failures in the
            // log; both count toward the same three-failure limit.
            int attempt = recordFileFailure(batch, fileName,
                objectNotFound ? "object_not_found" : "confirm_success");
            if (attempt > 0) retryAttempt = Math.min(retryAttempt, attempt);
        }
        // Any file with retries left makes the whole batch retry, even if others succeeded; those
        // are skipped on the next pass through completedFiles.
        if (retryAttempt != Integer.MAX_VALUE) {
            FSLogger.i(TAG, "event=sdk_log_upload_batch result=retry"
                    + " batchId=" + batchId + " retryAttempt=" + retryAttempt);
            // Only positive counts lower retryAttempt, so it is at least 1 here; Math.max keeps it
            // so.
            return new UploadOutcome(false, false, Math.max(1, retryAttempt));
        }
        // With no retries left, any skipped file ends the batch as finished but not completed, so
        // neither the server nor storage marks it complete.
        boolean partial = !batch.failedFiles.isEmpty();
        if (partial) {
            FSLogger.i(TAG, "event=sdk_log_upload_batch result=partial"
                    + " batchId=" + batchId + " skippedFileCount=" + batch.failedFiles.size());
            return new UploadOutcome(true, false, 0);
        }

        // The pending-completion marker is written before the server call, so a later pass or a
        // new PendingBatch with the same id goes straight to completeBatch.
        boolean committed = batchId.equals(
            batchStore.preferences.getString(batchStore.activeBatchKey, null))
            && batchStore.preferences.edit()
            .putString(batchStore.pendingCompletionKey, batchId)
            .commit();
        if (!committed) {
            FSLogger.w(TAG, "event=sdk_log_batch_complete result=retry"
                    + " reason=persist_pending_completion batchId=" + batchId, null);
            return new UploadOutcome(false, false, 0);
        }
        return completeBatch(batch, token, appId);
    }

    // Checks a presigned upload answer against the batch it was requested for.
    private static boolean isUsableParams(PresignedUpload data, PendingBatch batch) {
        // Rejects answers for another batch or scene, blank or overlong record ids, params with no
        // resolvable object key and any method other than PUT, compared case-insensitively.
        if (data == null
            || !batch.batchId.equals(data.batchId)
            || !batch.storageScene.equals(data.storageScene)
            || UploadParsing.isBlank(data.recordId)
            || data.recordId.length() > 64
            || UploadParsing.resolveObjectKey(data) == null
            || !"PUT".equalsIgnoreCase(data.method)) {
            return false;
        }
        String uploadUrl = data.uploadUrl;
        if (UploadParsing.isBlank(uploadUrl)) {
            return false;
        }
        // OkHttp's HttpUrl.parse returns null for malformed URLs and for schemes other than http
        // and https.
        HttpUrl url = HttpUrl.parse(uploadUrl);
        if (url == null) {
            return false;
        }
        // Plain http is accepted only for a loopback host.
        if (!"https".equalsIgnoreCase(url.scheme())) {
            String host = url.host();
            if (!"http".equalsIgnoreCase(url.scheme())
                || (!"127.0.0.1".equals(host) && !"localhost".equalsIgnoreCase(host))) {
                return false;
            }
        }
        // An expiry that does not parse to a positive time is rejected here, before the params are
        // cached.
        if (UploadParsing.parseIsoTimestampMillis(data.expireAt) <= 0L) {
            return false;
        }
        Map<String, String> signedHeaders = data.signedHeaders;
        // An empty header map is allowed but a missing one is not, and every entry needs a
        // non-blank name and a non-null value.
        if (signedHeaders == null) {
            return false;
        }
        for (Map.Entry<String, String> entry : signedHeaders.entrySet()) {
            if (UploadParsing.isBlank(entry.getKey()) || entry.getValue() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the server to close the batch. Only an accepted response that echoes the same batch id
     * counts as success. Terminal codes end the batch, and anything else is a non-finished retry
     * that reaches this method again through the pending-completion marker.
     */
    public final UploadOutcome completeBatch(PendingBatch batch, long token, String appId) {
        BatchKey completion = new BatchKey(appId, batch.batchId, batch.sessionId);
        long completionStartedAtNanos = System.nanoTime();
        FSLogger.i(TAG, "event=sdk_log_batch_complete result=start"
                + " batchId=" + batch.batchId);
        FSResult<BatchUploadResponse> result = callTracker.client.batchComplete(
            completion, batch.sessionId);
        // A stale token after the call discards the answer, even one the server accepted.
        if (!isActiveToken(token)) {
            batch.clearCachedUploads();
            return UploadOutcome.terminal();
        }
        BatchUploadResponse response = result.isSuccess() ? result.getData() : null;
        if (response != null && Boolean.TRUE.equals(response.accepted)
            && batch.batchId.equals(response.batchId)) {
            FSLogger.i(TAG, "event=sdk_log_batch_complete result=success"
                + " batchId=" + batch.batchId
                + " costMs=" + elapsedMillis(completionStartedAtNanos));
            FSLogger.i(TAG, "event=sdk_log_upload_batch result=success"
                + " batchId=" + batch.batchId
                + " skippedFileCount=0");
            return new UploadOutcome(true, true, 0);
        }
        if (isTerminalFailure(result)) {
            FSLogger.w(TAG, "event=sdk_log_batch_complete result=finished"
                    + " reason=terminal_business_failure batchId=" + batch.batchId
                    + " costMs=" + elapsedMillis(completionStartedAtNanos)
                    + describeResult(result), null);
            return UploadOutcome.terminal();
        }
        FSLogger.w(TAG, "event=sdk_log_batch_complete result=retry"
                + " reason=" + (result.isSuccess() ? "invalid_response" : "request_failed")
                + " batchId=" + batch.batchId
                + " costMs=" + elapsedMillis(completionStartedAtNanos)
                + describeResult(result), null);
        return new UploadOutcome(false, false, 0);
    }

    /**
     * Matches only business failures; transport errors and other statuses never match, whatever
     * code they carry.
     */
    public static boolean hasErrorCode(FSResult<?> result, String code) {
        FSError error = result.getError();
        return result.getStatus() == FSResult.Status.BUSINESS_FAILURE
            && error != null
            && code.equals(error.getCode());
    }

    /**
     * Six codes end a batch instead of retrying; any other business code or transport failure is
     * retried, within the per-file limits.
     */
    public static boolean isTerminalFailure(FSResult<?> result) {
        return hasErrorCode(result, "2104")
            || hasErrorCode(result, "2105")
            || hasErrorCode(result, "2107")
            || hasErrorCode(result, "2109")
            || hasErrorCode(result, "2113")
            || hasErrorCode(result, "2115");
    }

    /**
     * Prefers the application context and falls back to the given one when getApplicationContext
     * returns null; a null argument returns null.
     */
    public static Context resolveAppContext(Context context) {
        if (context == null) {
            return null;
        }
        Context applicationContext = context.getApplicationContext();
        return applicationContext != null ? applicationContext : context;
    }

    // Returns the file's failure count, or 0 once the file is skipped for this batch.
    public static int recordFileFailure(
        PendingBatch batch, String fileName, String reason
    ) {
        // Example: the first and second failures return 1 and 2. The third adds the file to
        // failedFiles, evicts its cache and returns 0, and from then on each pass skips it before
        // any request.
        Integer previous = batch.failureCounts.get(fileName);
        int failureCount = previous == null ? 1 : previous + 1;
        batch.failureCounts.put(fileName, failureCount);
        int retryAttempt;
        if (failureCount >= 3) {
            batch.failedFiles.add(fileName);
            batch.evictCachedUpload(fileName);
            FSLogger.w(TAG, "event=sdk_log_upload_file result=skip"
                    + " reason=" + reason
                    + " batchId=" + batch.batchId
                    + " fileName=" + fileName
                    + " failureCount=" + failureCount, null);
            retryAttempt = 0;
        } else {
            FSLogger.w(TAG, "event=sdk_log_upload_file result=retry"
                    + " reason=" + reason
                    + " batchId=" + batch.batchId
                    + " fileName=" + fileName
                    + " failureCount=" + failureCount, null);
            retryAttempt = failureCount;
        }
        return retryAttempt;
    }

    /**
     * Lets the manager cancel and re-enable the client through the client's lock, canceled flag
     * and list of in-flight calls.
     */
    public static final class CallCanceller {
        public final LogUploadClient client;

        public CallCanceller(LogUploadClient client) {
            this.client = client;
        }

        /**
         * The flag is set and the calls are copied under the client's lock, then canceled after
         * the lock is released.
         */
        public final void cancelAll() {
            ArrayList<Call> canceled;
            synchronized (client.lock) {
                client.canceled = true;
                canceled = new ArrayList<>(client.inFlightCalls);
            }
            for (Call call : canceled) call.cancel();
        }

        /**
         * Clears only the flag; calls canceled earlier stay canceled.
         */
        public final void resume() {
            synchronized (client.lock) {
                client.canceled = false;
            }
        }
    }

}
