/*
 * Drives SDK startup as a chain of asynchronous scheduler callbacks, then keeps a strategy sync
 * repeating on a timer. start() claims a fresh token and asks for a fingerprint, and every later
 * stage compares its token with startToken, so stop() or a newer start() makes older replies
 * return quietly. A non-blank fingerprint leads to a status query; otherwise features are
 * collected and registered, optionally followed by initial strategies. Unless startup is rejected,
 * unverified or registration fails, it ends in one sync and finishStartup, which answers the
 * caller and releases waiting workflow callbacks. After that, an interval timer and a watchdog on
 * the main-thread handler repeat syncs, with syncInFlight and syncGeneration allowing one attempt
 * at a time.
 */
package app.network;

import com.veltavia.sdk.api.VeltaViaCallback;
import com.veltavia.sdk.logging.FSLogger;
import com.veltavia.sdk.model.FSError;
import com.veltavia.sdk.model.FSErrorCodes;
import com.veltavia.sdk.model.FSResult;
import com.veltavia.sdk.v2.model.V2Action;
import com.veltavia.sdk.v2.model.V2WorkflowResult;
import com.veltavia.sdk.v2.store.V2IdentitySnapshot;

import sdk.fingerprint.model.FeatureRecord;
import sdk.fingerprint.model.RegisterResponse;
import sdk.fingerprint.model.StartupResult;
import sdk.fingerprint.model.SyncResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * V2 SDK 生命周期状态机：统一调度启动流程和定时策略同步。
 *
 * 启动流程：
 * 1. 获取设备指纹，失败时先 collectAll() 采集特征
 * 2. 有指纹时查询状态，否则用采集结果注册
 * 3. 注册返回 initialStrategies 时先拉取初始策略
 * 4. 首次同步策略，之后每 strategySyncIntervalSec 秒同步一次
 */
public final class V2Lifecycle {

    private static final String TAG = "FireShield/V2Lifecycle";
    /**
     * Fallback sync period of 300000 ms, used when neither a sync response nor the stored snapshot
     * carries a positive interval.
     */
    private static final long DEFAULT_SYNC_INTERVAL_MS = 5 * 60 * 1000L;

    /**
     * Every use casts this to TaskScheduler, which both constructors require, so passing another
     * implementation is not possible here.
     */
    public final Scheduler scheduler;
    public final MainThreadProvider mainThread;
    public final Clock clock;

    // ===== 状态 =====
    public final Object lock = new Object();
    /**
     * Bumped by each fresh start() and by stop(); async callbacks capture the value they started
     * with and are ignored once it no longer matches.
     */
    public final AtomicLong startToken = new AtomicLong(0L);
    /**
     * True between a successful claim in start() and finishStartup or applyStrategyResponse; while
     * set, repeated start() calls report start_in_progress.
     */
    public final AtomicBoolean starting = new AtomicBoolean(false);
    /**
     * Set only after a sync reply has been applied, or by finishStartup with the success flag;
     * gates the periodic sync loop.
     */
    public final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Workflow callbacks registered before a status result exists; drained by onStatus,
     * finishStartup or stop(), each time under lock.
     */
    public final java.util.ArrayList<VeltaViaCallback<V2WorkflowResult>> pendingCallbacks = new java.util.ArrayList<VeltaViaCallback<V2WorkflowResult>>();
    /**
     * Status result of the current start; once set, registerWorkflowCallback answers at once
     * instead of queueing.
     */
    public FSResult<V2WorkflowResult> cachedWorkflowResult;
    /**
     * Period used to reschedule the interval timer; replaced only by a successful sync or by
     * applyStrategyResponse.
     */
    public long syncIntervalMs = DEFAULT_SYNC_INTERVAL_MS;
    /**
     * Absolute due time of the next interval sync on the injected clock, written by
     * scheduleInterval and reset to 0 by cancelTimers; only logged here.
     */
    public long nextSyncAtMs;

    // ===== 定时器 =====
    public Runnable intervalRunnable;
    /**
     * Pending timeout for the sync in flight; compared by identity in onWatchdogFired so a
     * replaced watchdog does nothing.
     */
    public Runnable watchdogRunnable;
    /**
     * Keeps triggerSync from dispatching a second sync while one is still waiting for its reply or
     * watchdog.
     */
    public boolean syncInFlight;
    /**
     * Attempt counter; a reply or watchdog carrying an older value is dropped, and cancelTimers
     * and the watchdog bump it to invalidate the current attempt.
     */
    public long syncGeneration;

    /**
     * Uses wall-clock milliseconds as the time source; the three-argument form lets a test clock
     * be injected.
     */
    public V2Lifecycle(TaskScheduler scheduler, MainThreadProvider.HandlerBased mainThread) {
        this(scheduler, mainThread, System::currentTimeMillis);
    }

    public V2Lifecycle(TaskScheduler scheduler, MainThreadProvider.HandlerBased mainThread, Clock clock) {
        this.scheduler = scheduler;
        this.mainThread = mainThread;
        this.clock = clock;
    }

    /**
     * 启动入口（幂等）。
     * 已启动或启动中时直接回调当前状态。
     */
    public void start(VeltaViaCallback<StartupResult> callback) {
        // The check and the claim happen in one synchronized block, so two racing callers cannot
        // both start; the winner clears the old workflow result and timers before the fingerprint
        // request.
        final boolean alreadyStarted;
        final boolean alreadyStarting;
        final long token;
        String id = null;
        synchronized (lock) {
            alreadyStarted = started.get();
            alreadyStarting = starting.get();
            if (alreadyStarted || alreadyStarting) {
                token = -1L;
            } else {
                starting.set(true);
                token = startToken.incrementAndGet();
                cachedWorkflowResult = null;
                cancelTimers();
            }
        }
        // Both early answers report whatever fingerprint is stored now, which may be null while
        // the first start is still running.
        if (alreadyStarted || alreadyStarting) {
            id = ((TaskScheduler) scheduler).identityStore.getFingerprint();
        }

        if (alreadyStarted) {
            callback.onResult(FSResult.success(new StartupResult(
                    true, false, false, false, id, "already_started")));
            return;
        }
        if (alreadyStarting) {
            callback.onResult(FSResult.success(new StartupResult(
                    false, true, false, false, id, "start_in_progress")));
            return;
        }

        // 获取设备指纹
        ((TaskScheduler) scheduler).fetchFingerprint(result -> onFingerprint(token, callback, result));
    }

    /**
     * 仅在 start() 进行中时登记等待 workflow 结果；已有结果时立即回调。
     */
    public boolean registerWorkflowCallback(VeltaViaCallback<V2WorkflowResult> callback) {
        // Returns false both before any start and after startup has finished, so callers learn
        // that no workflow result will arrive through this path.
        FSResult<V2WorkflowResult> cached;
        synchronized (lock) {
            if (!starting.get() || started.get()) {
                return false;
            }
            cached = cachedWorkflowResult;
            if (cached == null) {
                // Queued callbacks are answered later by onStatus, finishStartup or stop(),
                // whichever runs first for this token.
                pendingCallbacks.add(callback);
                return true;
            }
        }
        // Called outside the lock so a callback that re-enters this class cannot deadlock.
        callback.onResult(cached);
        return true;
    }

    /**
     * 停止生命周期。取消定时任务，清理 scheduler 状态，并以 FS_V2_STARTUP_STOPPED 回调等待方。
     */
    public void stop() {
        // Bumping the token first makes every in-flight startup callback and timer fail its
        // isCurrent check, even though the scheduler requests themselves are not awaited.
        List<VeltaViaCallback<V2WorkflowResult>> pending;
        synchronized (lock) {
            startToken.incrementAndGet();
            starting.set(false);
            started.set(false);
            cancelTimers();
            ((TaskScheduler) scheduler).clearPending();
            ((TaskScheduler) scheduler).clearState();
            cachedWorkflowResult = null;
            if (pendingCallbacks.isEmpty()) {
                pending = Collections.emptyList();
            } else {
                // The list is copied and cleared under lock, and the callbacks run after the lock
                // is released.
                pending = new java.util.ArrayList<VeltaViaCallback<V2WorkflowResult>>(pendingCallbacks);
                pendingCallbacks.clear();
            }
        }
        // Every waiting workflow callback gets the same system error result.
        FSResult<V2WorkflowResult> stopped = FSResult.systemError(
                FSError.system("FS_V2_STARTUP_STOPPED", "sdk startup stopped", null));
        for (VeltaViaCallback<V2WorkflowResult> pendingCallback : pending) {
            pendingCallback.onResult(stopped);
        }
        FSLogger.i(TAG, "event=v2_lifecycle_stop phase=cleanup result=success");
    }

    // ========== 内部阶段 ==========

    private void onFingerprint(long token, VeltaViaCallback<StartupResult> callback,
                               FSResult<String> fpResult) {
        // A stale token means stop() or a newer start() has taken over; nothing is reported to
        // this caller.
        if (!isCurrent(token)) {
            return;
        }
        String fp = fpResult.isSuccess() ? fpResult.getData() : null;
        // A failed fetch, a null id and a whitespace-only id are all treated as no fingerprint.
        boolean fpFailed = fp == null || fp.trim().isEmpty();
        if (!fpFailed) {
            register(token, fp, false, callback);
            return;
        }
        // 指纹获取失败则先采集特征
        ((TaskScheduler) scheduler).collectAll(result -> onCollectAllResult(token, callback, result));
    }

    /**
     * A failed collection is not fatal: its flag travels on as the collect-degraded marker, and a
     * null data list becomes an empty list for registration.
     */
    private void onCollectAllResult(long token, VeltaViaCallback<StartupResult> callback,
                                    FSResult<List<FeatureRecord>> collectResult) {
        if (!isCurrent(token)) {
            return;
        }
        boolean degraded = !collectResult.isSuccess();
        List<FeatureRecord> features = collectResult.getData() != null
                ? collectResult.getData() : Collections.<FeatureRecord>emptyList();
        if (degraded) {
            FSLogger.w(TAG, "event=v2_lifecycle_start phase=collect_all result=degrade", null);
        }
        // The store is read again after collection; a non-blank id here still goes to the status
        // path rather than to registration.
        String id = ((TaskScheduler) scheduler).identityStore.getFingerprint();
        boolean fpFailed = id == null || id.trim().isEmpty();
        if (!fpFailed) {
            register(token, id, degraded, callback);
            return;
        }
        registerCollected(token, degraded, features, callback);
    }

    /**
     * 已有指纹时查询 workflow 状态。
     */
    public void register(long token, String fingerprintId, boolean collectDegraded,
                         VeltaViaCallback<StartupResult> callback) {
        ((TaskScheduler) scheduler).fetchStatus(result -> onStatus(token, callback, fingerprintId, collectDegraded, result));
    }

    /**
     * Routes the startup on the status reply: an unverified workflow or a REJECT action ends
     * startup unsuccessfully, anything else continues to the first sync with registerExecuted
     * false.
     */
    private void onStatus(long token, VeltaViaCallback<StartupResult> callback, String fingerprintId,
                          boolean collectDegraded, FSResult<V2WorkflowResult> statusResult) {
        if (!isCurrent(token)) {
            return;
        }
        List<VeltaViaCallback<V2WorkflowResult>> pending = Collections.emptyList();
        synchronized (lock) {
            // Rechecked inside the lock because stop() may run between the first check and here;
            // the cache and the queue must not be touched for a stale token.
            if (isCurrent(token)) {
                cachedWorkflowResult = statusResult;
                if (!pendingCallbacks.isEmpty()) {
                    pending = new java.util.ArrayList<VeltaViaCallback<V2WorkflowResult>>(pendingCallbacks);
                    pendingCallbacks.clear();
                }
            }
        }
        for (VeltaViaCallback<V2WorkflowResult> pendingCallback : pending) {
            // Waiting workflow callbacks receive the raw status result, failures included, before
            // the routing below.
            pendingCallback.onResult(statusResult);
        }
        V2WorkflowResult data = statusResult.getData();
        FSError error;
        // Unverified means the data is marked degraded and the error code is one FSErrorCodes
        // treats as a crypto verification failure; the data is still saved, carrying that error.
        boolean unverified = data != null && data.isDegraded() && (error = statusResult.getError()) != null
                && FSErrorCodes.isCryptoVerificationError(error.getCode());
        if (unverified) {
            FSLogger.w(TAG, "event=v2_lifecycle_start phase=status result=fail reason=workflow_unverified",
                    statusResult.getError() != null ? statusResult.getError().getThrowable() : null);
            ((TaskScheduler) scheduler).saveStatus(null, FSResult.successWithError(data, statusResult.getError()));
            // cancelIfCurrent stops timers and clears scheduler state, and returns false if the
            // token went stale meanwhile.
            if (!cancelIfCurrent(token)) {
                return;
            }
            finishStartup(token, callback, false, false, false, false, fingerprintId, "startup_status_unverified");
            return;
        }
        if (data != null) {
            ((TaskScheduler) scheduler).saveStatus(null, FSResult.success(data));
        }
        if (data != null && data.getAction() == V2Action.REJECT) {
            if (!cancelIfCurrent(token)) {
                return;
            }
            finishStartup(token, callback, false, false, false, false, fingerprintId, "startup_rejected");
            return;
        }
        // Any failed reply, missing data or degraded data marks the status as degraded. Example:
        // collectDegraded true and statusDegraded false give a degraded tag with reason
        // started_collect_all_degraded.
        boolean statusDegraded = !statusResult.isSuccess() || data == null || data.isDegraded();
        if (statusDegraded) {
            FSLogger.w(TAG, "event=v2_lifecycle_start phase=status result=degrade", null);
        }
        requestSync(token, fingerprintId, false, collectDegraded || statusDegraded,
                statusDegraded ? "started_status_degraded" : "started_collect_all_degraded", callback);
    }

    /**
     * 当前 token 有效时取消定时任务并清理 scheduler 状态。
     */
    public boolean cancelIfCurrent(long token) {
        // Returns false without side effects for a stale token; callers then return silently.
        synchronized (lock) {
            if (!isCurrent(token)) {
                return false;
            }
            cancelTimers();
            ((TaskScheduler) scheduler).clearState();
            return true;
        }
    }

    /**
     * 用 collectAll() 采集的特征注册。
     */
    public void registerCollected(long token, boolean fingerprintDegraded,
                                  List<FeatureRecord> features,
                                  VeltaViaCallback<StartupResult> callback) {
        ((TaskScheduler) scheduler).registerWith(features, result -> onRegistered(token, callback, fingerprintDegraded, result));
    }

    /**
     * Handles the registration reply: a failed call or missing body ends startup with success
     * false and degraded true; otherwise it moves to initial strategies or straight to sync.
     */
    private void onRegistered(long token, VeltaViaCallback<StartupResult> callback,
                              boolean fingerprintDegraded, FSResult<RegisterResponse> registerResult) {
        if (!isCurrent(token)) {
            return;
        }
        RegisterResponse response = registerResult.getData();
        if (!registerResult.isSuccess() || response == null) {
            finishStartup(token, callback, false, true, false, false, null, "register_failed");
            return;
        }
        String fingerprintId = response.fingerprintId;
        FSError registerError = registerResult.getError();
        // A successful reply carrying the FS_V2_RESPONSE_DATA_MISSING error still continues but is
        // tagged as degraded.
        boolean registerDegraded = registerError != null && "FS_V2_RESPONSE_DATA_MISSING".equals(registerError.getCode());
        if (response.initialStrategies != null && !response.initialStrategies.isEmpty()) {
            ((TaskScheduler) scheduler).initialStrategies(result -> onInitialStrategy(
                    token, fingerprintId, fingerprintDegraded, registerDegraded, callback, result));
            return;
        }
        // This reason only reaches the caller when the degraded tag is true, because
        // onSyncResponse reports started otherwise.
        String reason = registerDegraded ? "started_initial_strategy_degraded" : "started_collect_all_degraded";
        requestSync(token, fingerprintId, true, fingerprintDegraded || registerDegraded, reason, callback);
    }

    /**
     * A failed or empty initial-strategy fetch only marks the start as degraded; the sync still
     * runs.
     */
    private void onInitialStrategy(long token, String fingerprintId, boolean fingerprintDegraded,
                                   boolean registerDegraded,
                                   VeltaViaCallback<StartupResult> callback,
                                   FSResult<?> result) {
        if (!isCurrent(token)) return;
        // A null result object counts as degraded just like a failed one.
        boolean initialDegraded = result == null || !result.isSuccess() || result.getData() == null;
        if (initialDegraded) {
            FSLogger.w(TAG, "event=v2_lifecycle_start phase=initial_strategy result=degrade continueWithSync=true", null);
        }
        requestSync(token, fingerprintId, true,
                fingerprintDegraded || registerDegraded || initialDegraded,
                registerDegraded ? "started_initial_strategy_degraded"
                        : (initialDegraded ? "started_initial_strategy_degraded"
                        : "started_collect_all_degraded"),
                callback);
    }

    /**
     * First sync of a startup; the flags gathered so far are carried into onSyncResponse
     * unchanged.
     */
    public void requestSync(long token, String fingerprintId, boolean registerExecuted,
                            boolean degradedTag, String degradedReason,
                            VeltaViaCallback<StartupResult> callback) {
        ((TaskScheduler) scheduler).sync(result -> onSyncResponse(token, callback, registerExecuted, fingerprintId,
                degradedTag, degradedReason, result));
    }

    /**
     * Finishes startup after the first sync: a failed sync still counts as a successful but
     * degraded start with syncExecuted false and reason sync_degraded; a good one reports started,
     * or the carried reason when degraded.
     */
    private void onSyncResponse(long token, VeltaViaCallback<StartupResult> callback,
                                boolean registerExecuted, String fingerprintId,
                                boolean degradedTag, String degradedReason,
                                FSResult<SyncResponse> syncResult) {
        if (!isCurrent(token)) {
            return;
        }
        boolean ok = syncResult.isSuccess() && syncResult.getData() != null;
        if (!ok) {
            // With a null response the interval falls back to the stored snapshot or the default,
            // and strategies are reset.
            if (!applyStrategyResponse(token, null, true)) {
                return;
            }
            // Registration paths may yield a blank id, so the stored fingerprint is used instead.
            String finalFingerprintId = fingerprintId == null || fingerprintId.trim().isEmpty()
                    ? ((TaskScheduler) scheduler).identityStore.getFingerprint()
                    : fingerprintId;
            finishStartup(token, callback, true, true, registerExecuted, false, finalFingerprintId,
                    "sync_degraded");
            return;
        }
        if (!applyStrategyResponse(token, syncResult.getData(), false)) {
            return;
        }
        String finalFingerprintId = fingerprintId == null || fingerprintId.trim().isEmpty()
                ? ((TaskScheduler) scheduler).identityStore.getFingerprint()
                : fingerprintId;
        finishStartup(token, callback, true, degradedTag, registerExecuted, true, finalFingerprintId,
                degradedTag ? degradedReason : "started");
    }

    /**
     * Marks startup as started under lock before finishStartup runs, so the interval loop is live
     * by the time the caller hears back. Returns false for a stale token, and then nothing is
     * scheduled.
     */
    public boolean applyStrategyResponse(long token, SyncResponse response, boolean degraded) {
        synchronized (lock) {
            if (!isCurrent(token)) {
                return false;
            }
            started.set(true);
            starting.set(false);
            if (degraded) {
                // 同步降级时重置策略
                ((TaskScheduler) scheduler).resetStrategies();
            }
            syncIntervalMs = intervalMs(response);
            scheduleInterval(token, syncIntervalMs);
        }
        FSLogger.i(TAG, "event=v2_lifecycle_start phase=schedule result=success token=" + token);
        return true;
    }

    /**
     * Completes a startup exactly once per token: the first caller flips the flags, and any later
     * call with a stale token returns early. The startup callback always receives a success
     * wrapper, and failure is expressed by the StartupResult fields.
     */
    public void finishStartup(long token, VeltaViaCallback<StartupResult> callback,
                              boolean success, boolean degraded,
                              boolean registerExecuted, boolean syncExecuted,
                              String fingerprintId, String reason) {
        List<VeltaViaCallback<V2WorkflowResult>> pending = Collections.emptyList();
        synchronized (lock) {
            if (!isCurrent(token)) {
                return;
            }
            // started mirrors the success flag, so a rejected or failed start leaves the instance
            // ready for a new start().
            started.set(success);
            starting.set(false);
            // When a status result was cached, onStatus already drained the queue and later
            // registrations were answered directly, so only the no-status paths such as
            // registration need draining here.
            if (cachedWorkflowResult == null) {
                // 尚无 workflow 结果时，把等待中的回调交给 scheduler 回放
                if (pendingCallbacks.isEmpty()) {
                    pending = Collections.emptyList();
                } else {
                    pending = new java.util.ArrayList<VeltaViaCallback<V2WorkflowResult>>(pendingCallbacks);
                    pendingCallbacks.clear();
                }
            }
        }
        // Runs outside the lock, like the startup callback below.
        deliverWorkflowResults(pending);
        String finalFingerprintId = fingerprintId == null || fingerprintId.trim().isEmpty()
                ? ((TaskScheduler) scheduler).identityStore.getFingerprint()
                : fingerprintId;
        callback.onResult(FSResult.success(new StartupResult(
                success, degraded, registerExecuted, syncExecuted, finalFingerprintId, reason)));
        FSLogger.i(TAG, "event=v2_lifecycle_start phase=finish result=" + (success ? "success" : "fail")
                + " degraded=" + degraded + " registerExecuted=" + registerExecuted
                + " syncExecuted=" + syncExecuted);
    }

    // ========== 定时同步 ==========

    public void scheduleInterval(long token, long intervalMs) {
        // Intervals below one second are raised to 1000 ms. Example: a 0 ms request posts after
        // 1000 ms and sets nextSyncAtMs to now plus 1000.
        long safeInterval = Math.max(1000L, intervalMs);
        nextSyncAtMs = clock.now() + safeInterval;
        // Only one interval timer is kept; the previous post is removed before the new one
        // replaces it.
        if (intervalRunnable != null) {
            ((MainThreadProvider.HandlerBased) mainThread).handler.removeCallbacks(intervalRunnable);
        }
        // The one-slot array lets the lambda refer to itself, so onIntervalFired can check by
        // identity that it is still the current timer.
        final Runnable[] holder = new Runnable[1];
        Runnable runnable = () -> onIntervalFired(token, holder);
        holder[0] = runnable;
        intervalRunnable = runnable;
        ((MainThreadProvider.HandlerBased) mainThread).handler.postDelayed(runnable, safeInterval);
    }

    /**
     * A runnable that was replaced or cancelled finds a different intervalRunnable and does
     * nothing.
     */
    private void onIntervalFired(long token, Runnable[] holder) {
        Runnable firedRunnable = holder[0];
        synchronized (lock) {
            if (intervalRunnable != firedRunnable) {
                return;
            }
            intervalRunnable = null;
            if (!isCurrent(token) || !started.get()) {
                return;
            }
            // The next interval is posted before the sync starts, so the loop keeps going even if
            // the sync never completes; onSyncComplete replaces that post with one counted from
            // completion.
            scheduleInterval(token, syncIntervalMs);
        }
        triggerSync(token, "interval");
    }

    /**
     * Does nothing if the token is stale, startup is not finished or a sync is already in flight.
     * Otherwise it claims a new generation and arms the watchdog before dispatching.
     */
    public void triggerSync(long token, String reason) {
        clock.now();
        final long attemptGeneration;
        synchronized (lock) {
            if (!isCurrent(token) || !started.get() || syncInFlight) {
                return;
            }
            syncInFlight = true;
            attemptGeneration = ++syncGeneration;
            scheduleWatchdog(token, attemptGeneration);
        }
        FSLogger.i(TAG, "event=v2_strategy_sync_loop phase=dispatch reason=" + reason
                + " attemptGeneration=" + attemptGeneration + " nextSyncAtMs=" + nextSyncAtMs);
        try {
            ((TaskScheduler) scheduler).sync(result -> onSyncResultSafely(token, attemptGeneration, result));
        } catch (RuntimeException e) {
            FSLogger.w(TAG, "event=v2_strategy_sync_loop result=fail reason=dispatch_exception"
                    + " attemptGeneration=" + attemptGeneration, e);
            // A dispatch that throws is completed as a failure so syncInFlight is cleared and the
            // interval is rescheduled instead of the loop stalling.
            onSyncComplete(token, attemptGeneration, null);
        }
    }

    /**
     * If processing the reply throws, completion is attempted again with a null result, which
     * takes the failure branch.
     */
    private void onSyncResultSafely(long token, long attemptGeneration,
                                    FSResult<SyncResponse> result) {
        try {
            onSyncComplete(token, attemptGeneration, result);
        } catch (RuntimeException e) {
            FSLogger.w(TAG, "event=v2_strategy_sync_loop result=fail reason=callback_exception"
                    + " attemptGeneration=" + attemptGeneration, e);
            onSyncComplete(token, attemptGeneration, null);
        }
    }

    /**
     * Ignores replies for a stale token, a finished loop or an older generation, such as a reply
     * arriving after its watchdog fired.
     */
    public void onSyncComplete(long token, long attemptGeneration,
                               FSResult<SyncResponse> result) {
        clock.now();
        synchronized (lock) {
            if (!isCurrent(token) || !started.get() || !syncInFlight
                    || attemptGeneration != syncGeneration) {
                return;
            }
            try {
                if (watchdogRunnable != null) {
                    ((MainThreadProvider.HandlerBased) mainThread).handler.removeCallbacks(watchdogRunnable);
                    watchdogRunnable = null;
                }
                boolean ok = result != null && result.isSuccess() && result.getData() != null;
                // A failed sync keeps the previous interval instead of falling back to the
                // default.
                if (ok) {
                    syncIntervalMs = intervalMs(result.getData());
                }
            } finally {
                // The finally block clears the in-flight flag and reschedules even if the watchdog
                // removal or the interval parsing throws.
                syncInFlight = false;
                scheduleInterval(token, syncIntervalMs);
            }
        }
    }

    /**
     * Called under lock from triggerSync; any earlier watchdog is removed so at most one is
     * pending.
     */
    public void scheduleWatchdog(long token, long attemptGeneration) {
        if (watchdogRunnable != null) {
            ((MainThreadProvider.HandlerBased) mainThread).handler.removeCallbacks(watchdogRunnable);
            watchdogRunnable = null;
        }
        final Runnable[] holder = new Runnable[1];
        Runnable runnable = () -> onWatchdogFired(token, attemptGeneration, holder);
        holder[0] = runnable;
        watchdogRunnable = runnable;
        ((MainThreadProvider.HandlerBased) mainThread).handler.postDelayed(runnable, watchdogTimeoutMs());
    }

    /**
     * Abandons a sync that took longer than watchdogTimeoutMs and retries at once.
     */
    private void onWatchdogFired(long token, long attemptGeneration, Runnable[] holder) {
        Runnable firedRunnable = holder[0];
        RuntimeException cancelError = null;
        synchronized (lock) {
            // A replaced watchdog fails this identity check and does nothing.
            if (watchdogRunnable != firedRunnable) {
                return;
            }
            if (!isCurrent(token) || !started.get()
                    || !syncInFlight || attemptGeneration != syncGeneration) {
                return;
            }
            watchdogRunnable = null;
            syncInFlight = false;
            // Bumping the generation makes the late reply of the abandoned attempt fail the
            // generation check in onSyncComplete.
            syncGeneration++;
            try {
                // 旧的同步回调会因 generation 不符而被丢弃
                ((TaskScheduler) scheduler).clearPending();
            } catch (RuntimeException e) {
                // A failure while clearing pending requests is only logged after the lock is
                // released, so the retry below still runs.
                cancelError = e;
            }
        }
        FSLogger.w(TAG, "event=v2_strategy_sync_loop result=retry reason=watchdog_timeout"
                + " attemptGeneration=" + attemptGeneration, null);
        if (cancelError != null) {
            FSLogger.w(TAG, "event=v2_strategy_sync_loop result=fail reason=watchdog_cancel_exception"
                    + " attemptGeneration=" + attemptGeneration, cancelError);
        }
        // syncInFlight is already false, so this retry dispatches a new attempt with a new
        // watchdog.
        triggerSync(token, "watchdog_timeout");
    }

    /**
     * 从同步响应或已有配置中提取 sync 间隔(毫秒)，均无有效值时使用默认 5 分钟。
     */
    public long intervalMs(SyncResponse response) {
        // The sync response wins over the stored snapshot. Example: strategySyncIntervalSec of 60
        // gives 60000 ms, while a null, zero or negative value falls through to the snapshot and
        // then to 300000 ms.
        if (response != null && response.globalConfig != null
                && response.globalConfig.strategySyncIntervalSec != null
                && response.globalConfig.strategySyncIntervalSec > 0) {
            return response.globalConfig.strategySyncIntervalSec * 1000L;
        }
        V2IdentitySnapshot snapshot = ((TaskScheduler) scheduler).identityStore.getSnapshot();
        if (snapshot == null || snapshot.globalConfig == null
                || snapshot.globalConfig.strategySyncIntervalSec == null
                || snapshot.globalConfig.strategySyncIntervalSec <= 0) {
            return DEFAULT_SYNC_INTERVAL_MS;
        }
        return snapshot.globalConfig.strategySyncIntervalSec * 1000L;
    }

    // ========== 工具 ==========

    public void cancelTimers() {
        // Callers hold the lock. Removing both posts and bumping the generation ensures neither a
        // queued timer nor a reply already on its way can act after a start, stop or cancel.
        if (intervalRunnable != null) {
            ((MainThreadProvider.HandlerBased) mainThread).handler.removeCallbacks(intervalRunnable);
            intervalRunnable = null;
        }
        if (watchdogRunnable != null) {
            ((MainThreadProvider.HandlerBased) mainThread).handler.removeCallbacks(watchdogRunnable);
            watchdogRunnable = null;
        }
        syncInFlight = false;
        syncGeneration++;
        nextSyncAtMs = 0L;
    }

    /**
     * Compares a captured token with the latest one; only the most recent start or stop counts as
     * current.
     */
    public boolean isCurrent(long token) {
        return token == startToken.get();
    }

    /**
     * A single callback is passed to deliver directly; several are wrapped in one callback that
     * forwards the same result to each in list order.
     */
    public void deliverWorkflowResults(List<VeltaViaCallback<V2WorkflowResult>> callbacks) {
        if (callbacks.isEmpty()) {
            return;
        }
        if (callbacks.size() == 1) {
            ((TaskScheduler) scheduler).deliver(callbacks.get(0));
            return;
        }
        ((TaskScheduler) scheduler).deliver(result -> {
            for (VeltaViaCallback<V2WorkflowResult> callback : callbacks) {
                callback.onResult(result);
            }
        });
    }

    /**
     * Watchdog delay is the request timeout plus 5000 ms, never below 10000 ms. Example: a
     * configured 3000 ms gives 8000, raised to 10000; 20000 gives 25000; a non-positive setting
     * uses 10000 and gives 15000.
     */
    private long watchdogTimeoutMs() {
        long requestTimeout = ((TaskScheduler) scheduler).config.getTimeoutMs() > 0
                ? ((TaskScheduler) scheduler).config.getTimeoutMs()
                : 10000L;
        long baseTimeout = Math.max(1000L, requestTimeout);
        // The sum is capped at Long.MAX_VALUE so a huge configured timeout cannot overflow into a
        // negative delay.
        long timeout = baseTimeout > Long.MAX_VALUE - 5000L
                ? Long.MAX_VALUE
                : baseTimeout + 5000L;
        return Math.max(10000L, timeout);
    }

    /**
     * Time source for nextSyncAtMs; the two-argument constructor supplies
     * System.currentTimeMillis.
     */
    public interface Clock {
        long now();
    }

}
