/*
 * Runs the V2 client's workflows: start-up steps, status check, strategy sync, profile report and
 * reject acknowledgement. Each public step wraps its body in a PendingTask through submit. submit
 * posts it as a RunPendingRunnable on TaskDispatcher's io executor, or on the sync lane for
 * strategy sync. runPending turns a thrown exception into FS_V2_WORKFLOW_EXECUTION_FAILED, and
 * answer then delivers the result. Strategy changes go through replaceStrategies, which records
 * scheduledEpoch and gives StrategyScheduler a fresh workflow generation so ReportWorkflow drops
 * batches of the old schedule. A profile report first queues an IP lookup batch whose results the
 * report reads.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import com.veltavia.sdk.api.VeltaViaCallback;
import com.veltavia.sdk.collect.strategy.model.FsCollectionStrategyDocument;
import com.veltavia.sdk.config.VeltaViaConfig;
import com.veltavia.sdk.logging.FSLogger;
import com.veltavia.sdk.logging.LogUploadManager;
import com.veltavia.sdk.model.FSError;
import com.veltavia.sdk.model.FSErrorCodes;
import com.veltavia.sdk.model.FSResult;
import com.veltavia.sdk.v2.model.V2ProfileReportPayload;
import com.veltavia.sdk.v2.model.V2ProfileReportRequest;
import com.veltavia.sdk.v2.model.V2ProfileReportResponse;
import com.veltavia.sdk.v2.model.V2RejectAckRequest;
import com.veltavia.sdk.v2.model.V2RejectAckResponse;
import com.veltavia.sdk.v2.model.V2WorkflowResult;
import com.veltavia.sdk.v2.store.CollectionStrategyStore;
import com.veltavia.sdk.v2.store.IdentityStateStore;
import com.veltavia.sdk.v2.store.V2IdentitySnapshot;

import app.upload.V2NetClient;
import collect.schedule.StrategyScheduler;
import decision.DecisionDecrypter;
import device.probe.FeatureCollector;
import executor.TaskDispatcher;

import sdk.fingerprint.model.ActionDirective;
import sdk.fingerprint.model.FeatureRecord;
import sdk.fingerprint.model.InitialUploadRequest;
import sdk.fingerprint.model.RegisterRequest;
import sdk.fingerprint.model.RegisterResponse;
import sdk.fingerprint.model.RejectionActionResult;
import sdk.fingerprint.model.StrategySyncRequest;
import sdk.fingerprint.model.SyncResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The V2 client: joins the network client, the identity and strategy stores, the strategy
 * scheduler and its report workflow. Work runs on TaskDispatcher's lanes and every answer reaches
 * its caller on the main thread.
 */
public final class TaskScheduler implements Scheduler {

    private static final String TAG = "FireShield/V2Client";
    private static final String SDK_VERSION = "1.1.5";
    /**
     * Each lookup fetch gets 3000 ms and at most 4096 bytes. The whole lookup batch has an 8000 ms
     * budget, which runBatch checks only before each task starts, so a task that has already
     * started can run past it.
     */
    private static final int IP_LOOKUP_TIMEOUT_MS = 3000;
    private static final int IP_LOOKUP_MAX_BYTES = 4096;
    private static final long IP_LOOKUP_BUDGET_MS = 8000L;

    public final VeltaViaConfig config;
    public final VeltaViaCallback<V2WorkflowResult> callback;
    public final IdentityStateStore identityStore;
    public final CollectionStrategyStore strategyStore;
    public final V2NetClient netClient;
    public final StrategyScheduler strategyScheduler = new StrategyScheduler();
    public final ReportWorkflow reportWorkflow;
    public final DecisionDecrypter decrypter = new DecisionDecrypter();
    public final RejectAckFactory rejectAckFactory = new RejectAckFactory();
    /**
     * ipLookupTasks casts its ipSource to IpResolver.
     */
    public LookupComponents lookup;
    /**
     * Filled by the lookup tasks and read by the profile report task queued after them.
     */
    public final IpLookupResult ipLookup = new IpLookupResult();
    /**
     * Incremented by replaceStrategies; it starts at 0, so the first schedule gets generation 1.
     */
    public final AtomicLong workflowGeneration = new AtomicLong(0L);
    /** strategyEpoch of the document last handed to the scheduler; -1 before the first. */
    public volatile long scheduledEpoch = -1L;
    /**
     * Set only by the one-argument reportProfile; ReportWorkflow reads it through its supplier to
     * fill the account id.
     */
    public volatile V2ProfileReportRequest latestProfile;
    /**
     * When null, sync skips applying the log upload settings.
     */
    public volatile LogUploadManager session;

    public TaskScheduler(VeltaViaConfig config, VeltaViaCallback<V2WorkflowResult> callback) {
        this.config = config;
        this.callback = callback;
        this.identityStore = new IdentityStateStore(config.getContext());
        this.strategyStore = new CollectionStrategyStore(identityStore);
        this.netClient = new V2NetClient(config);
        this.lookup = LookupComponents.create(config);
        // Decisions from report acknowledgements reach this client's callback through answer,
        // which does nothing when that callback is null.
        this.reportWorkflow = new ReportWorkflow(config, netClient, identityStore,
                () -> latestProfile, result -> answer(this.callback, result));
    }

    /** One unit of client work and the caller it answers. */
    public abstract static class PendingTask<T> {
        /**
         * May be null; answer then drops the result.
         */
        public final VeltaViaCallback<T> callback;

        protected PendingTask(VeltaViaCallback<T> callback) {
            this.callback = callback;
        }

        public abstract FSResult<T> run();
    }

    // ==================== Start-up steps ====================

    public void fetchFingerprint(VeltaViaCallback<String> cb) {
        submit("fetch_fingerprint", false, cb, () -> {
            String fp = identityStore.getFingerprint();
            // A null, empty or blank stored fingerprint is reported as a missing identity.
            return VeltaViaConfig.hasText(fp) ? FSResult.success(fp)
                    : failure(FSErrorCodes.FS_V2_STORED_IDENTITY_MISSING, "no stored fingerprint");
        });
    }

    public void collectAll(VeltaViaCallback<List<FeatureRecord>> cb) {
        submit("collect_all", false, cb, () -> {
            Context context = config.getContext();
            if (context == null) {
                return failure(FSErrorCodes.FS_V2_CONTEXT_MISSING, "context missing");
            }
            // All features share the current time as their collection start; an empty mapping
            // counts as a failed collection.
            List<FeatureRecord> records = FeatureEventMapper.mapFeatures(System.currentTimeMillis(),
                    FeatureCollector.collectAllFeatures(context));
            return records.isEmpty() ? failure(FSErrorCodes.FS_V2_COLLECTION_FAILED, "nothing collected")
                    : FSResult.success(records);
        });
    }

    public void registerWith(List<FeatureRecord> features, VeltaViaCallback<RegisterResponse> cb) {
        submit("register", false, cb, () -> {
            // Registration is sent with no fingerprint and a copy of the features list.
            FSResult<RegisterResponse> result = netClient.post("/sdk/v2/device/register",
                    new InitialUploadRequest(config.getAppId(), DeviceInfoCollector.collect(config),
                            new ArrayList<>(features)),
                    null, config.getAppId(), SDK_VERSION, RegisterResponse.class, "v2_register", null);
            if (result.isSuccess() && result.getData() != null
                    && !strategyStore.applyRegisterResponse(result.getData())) {
                // When the store rejects the response, the caller still gets the data, with an
                // error attached.
                return FSResult.successWithError(result.getData(), FSError.system(
                        FSErrorCodes.FS_V2_RESPONSE_DATA_MISSING, "register response not stored", null));
            }
            return result;
        });
    }

    public void initialStrategies(VeltaViaCallback<FsCollectionStrategyDocument> cb) {
        submit("initial_strategy", false, cb, () -> {
            V2IdentitySnapshot snapshot = identityStore.getSnapshot();
            // A stored document with no strategies counts as missing; otherwise the stored
            // strategies start running before the document is returned.
            if (snapshot == null || snapshot.strategyDocument == null
                    || snapshot.strategyDocument.strategiesOrEmpty().isEmpty()) {
                return failure(FSErrorCodes.FS_V2_LOCAL_STORAGE_ERROR, "no stored initial strategy");
            }
            replaceStrategies(snapshot);
            return FSResult.success(snapshot.strategyDocument);
        });
    }

    public void fetchStatus(VeltaViaCallback<V2WorkflowResult> cb) {
        submit("fetch_status", false, cb, this::queryStatus);
    }

    @SuppressWarnings("unchecked")
    private FSResult<V2WorkflowResult> queryStatus() {
        String fp = identityStore.getFingerprint();
        if (!VeltaViaConfig.hasText(fp)) {
            return failure(FSErrorCodes.FS_V2_STORED_IDENTITY_MISSING, "no stored fingerprint");
        }
        FSResult<ActionDirective> status = netClient.post("/sdk/v2/device/status",
                new RegisterRequest(fp, config.getAppId()), fp, config.getAppId(), SDK_VERSION,
                ActionDirective.class, "v2_device_status", null);
        if (!status.isSuccess() || status.getData() == null) {
            // A failed status call is passed on with its status and error and no data.
            return new FSResult<>(status.getStatus(), null, status.getError());
        }
        ActionDirective directive = status.getData();
        FSResult<V2WorkflowResult> decided = decrypter.decide(directive.encryptedAction, reportWorkflow.privateKeyPem(), fp,
                directive.rejectionCode, directive.message, directive.descriptionUrl,
                V2WorkflowResult.Source.STATUS);
        // When decryption fails the caller still gets success, with a degraded result for the
        // fingerprint and the decryption error attached.
        return decided.isSuccess() ? decided
                : FSResult.successWithError(V2WorkflowResult.degrade(fp, null), decided.getError());
    }

    public void saveStatus(VeltaViaCallback<V2WorkflowResult> target, FSResult<V2WorkflowResult> result) {
        // A null target falls back to the client callback; a result without data is passed on
        // without being stored.
        submit("save_status", false, target != null ? target : callback, () -> {
            if (result.getData() != null && !identityStore.recordResult(result.getData())) {
                return failure(FSErrorCodes.FS_V2_LOCAL_STORAGE_ERROR, "workflow result not stored");
            }
            return result;
        });
    }

    public void deliver(VeltaViaCallback<V2WorkflowResult> cb) {
        // Same chain as checkStatus.
        checkStatus(cb);
    }

    public void checkStatus(VeltaViaCallback<V2WorkflowResult> cb) {
        // Two separate tasks: fetchStatus answers on the main thread, and that answer submits
        // saveStatus, so cb receives the result only after it has been stored.
        fetchStatus(result -> saveStatus(cb, result));
    }

    // ==================== Strategy sync ====================

    public void sync(VeltaViaCallback<SyncResponse> cb) {
        submit("strategy_sync", true, cb, () -> {
            String fp = identityStore.getFingerprint();
            V2IdentitySnapshot before = identityStore.getSnapshot();
            // The request gets its own copy of the stored versions, which is empty when nothing is
            // stored.
            LinkedHashMap<String, Integer> versions = new LinkedHashMap<>();
            if (before != null && before.strategyVersions != null) {
                versions.putAll(before.strategyVersions);
            }
            FSResult<SyncResponse> result = netClient.syncStrategy(
                    new StrategySyncRequest(fp, config.getAppId(), versions));
            SyncResponse data = result.getData();
            if (!result.isSuccess() || data == null) {
                return result;
            }
            strategyStore.applyStrategySyncResponse(data);
            V2IdentitySnapshot after = identityStore.getSnapshot();
            // Running loops are replaced only when the epoch changed. Example: scheduledEpoch 4
            // and a stored epoch still 4 keeps them; epoch 5 replaces them under a new generation.
            if (after != null && after.strategyDocument != null && after.strategyEpoch != scheduledEpoch) {
                replaceStrategies(after);
            }
            // The volatile field is read once, so the null check and the call use the same
            // manager.
            LogUploadManager logSession = session;
            if (logSession != null) {
                logSession.applyTaskConfig(data.sdkLogUpload, fp);
            }
            return result;
        });
    }

    /** Re-runs the stored strategies, or stops collection when none is stored. */
    public void resetStrategies() {
        V2IdentitySnapshot snapshot = identityStore.getSnapshot();
        // With no stored document, every loop is cancelled instead.
        if (snapshot == null || snapshot.strategyDocument == null) {
            strategyScheduler.cancelAll();
            return;
        }
        replaceStrategies(snapshot);
    }

    /** Drops every request in flight and the queued sync work. */
    public void clearPending() {
        netClient.cancelPending();
        TaskDispatcher.INSTANCE.resetSyncExecutor();
    }

    /** Stops every strategy loop and the reports they started. */
    public void clearState() {
        strategyScheduler.cancelAll();
    }

    public void onForeground() {
        // The restart runs on the io executor and happens only when some running strategy is no
        // longer alive.
        if (!strategyScheduler.allRunningStrategiesAlive()) {
            FSLogger.i(TAG, "event=v2_foreground result=restart reason=strategy_not_alive");
            TaskDispatcher.INSTANCE.ioExecutor.execute(this::resetStrategies);
        }
    }

    private void replaceStrategies(V2IdentitySnapshot snapshot) {
        // The epoch is recorded before the tasks are replaced, so sync compares against the
        // document now being scheduled.
        scheduledEpoch = snapshot.strategyEpoch;
        // Each replacement takes a new generation, so batches still pending from earlier loops
        // become stale in ReportWorkflow.
        strategyScheduler.replaceTasks(config, snapshot.trustLevel, snapshot.strategyDocument, snapshot.trustLevel,
                new ReportWorkflow.WorkflowTask(reportWorkflow, workflowGeneration.incrementAndGet()));
    }

    // ==================== Profile and reject ack ====================

    public void reportProfile(V2ProfileReportRequest request) {
        latestProfile = request;
    }

    public void reportProfile(V2ProfileReportRequest request, VeltaViaCallback<V2ProfileReportResponse> cb) {
        // The lookup runs first on the same single-thread lane, so the report reads its result.
        TaskDispatcher.INSTANCE.ioExecutor.execute(new RunBatchRunnable(this, TAG, ipLookupTasks(),
                System.currentTimeMillis(), 0L, IP_LOOKUP_BUDGET_MS));
        // The lookup fields are read when the report runs; they stay null when every service
        // failed or the budget cut the batch short.
        submit("profile_report", false, cb, () -> {
            String fp = identityStore.getFingerprint();
            return netClient.reportProfile(new V2ProfileReportPayload(request, fp, Build.BRAND, Build.MODEL,
                    Build.VERSION.RELEASE, networkType(), ipLookup.ipAddress, ipLookup.location), fp);
        });
    }

    public void rejectAck(V2RejectAckRequest request, VeltaViaCallback<V2RejectAckResponse> cb) {
        submit("reject_ack", false, cb, () -> {
            String fp = identityStore.getFingerprint();
            if (!VeltaViaConfig.hasText(fp)) {
                return failure(FSErrorCodes.FS_V2_STORED_IDENTITY_MISSING, "no stored fingerprint");
            }
            V2IdentitySnapshot snapshot = identityStore.getSnapshot();
            // An acknowledgement needs both a stored fingerprint and a stored lastRejectionId.
            String rejectionId = snapshot != null ? snapshot.lastRejectionId : null;
            if (!VeltaViaConfig.hasText(rejectionId)) {
                return failure(FSErrorCodes.FS_V2_REJECTION_ID_MISSING, "no stored rejection");
            }
            RejectionActionResult ack;
            try {
                ack = rejectAckFactory.create(request, fp, rejectionId);
            } catch (IllegalArgumentException | NullPointerException e) {
                return failure(FSErrorCodes.FS_V2_REJECT_ACK_INVALID, "reject ack invalid: " + e.getMessage());
            }
            return netClient.acknowledgeReject(ack, fp);
        });
    }

    /** Public IP from the first lookup service that answers, then its region; failures leave them null. */
    private Runnable[] ipLookupTasks() {
        IpResolver resolver = (IpResolver) lookup.ipSource;
        List<Runnable> tasks = new ArrayList<>();
        // The first task clears the previous report's results so an old address or region is not
        // reused.
        tasks.add(() -> ipLookup.ipAddress = ipLookup.location = null);
        for (String url : IpResolver.ipServiceUrls) {
            tasks.add(() -> {
                // After one service has given an address, the remaining services' tasks do
                // nothing.
                if (ipLookup.ipAddress == null) ipLookup.ipAddress = IpResolver.parseIp(fetch(resolver, url));
            });
        }
        tasks.add(() -> {
            // The region is looked up only when an address is known, and its URLs are tried until
            // one gives a location.
            if (ipLookup.ipAddress == null) return;
            for (String url : IpResolver.buildUrls(ipLookup.ipAddress)) {
                if (ipLookup.location == null) ipLookup.location = IpResolver.parseLocation(fetch(resolver, url));
            }
        });
        return tasks.toArray(new Runnable[0]);
    }

    private static String fetch(IpResolver resolver, String url) {
        try {
            return resolver.fetcher.fetch(url, IP_LOOKUP_TIMEOUT_MS, IP_LOOKUP_MAX_BYTES);
        } catch (IOException e) {
            // A failed fetch is logged at debug level and yields null for the parser.
            FSLogger.d(TAG, "event=ip_lookup result=fail reason=" + e.getClass().getSimpleName());
            return null;
        }
    }

    private String networkType() {
        try {
            // A null context throws a RuntimeException here and, like a missing service or no
            // active network, yields null.
            ConnectivityManager cm = (ConnectivityManager) config.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            return info != null ? info.getTypeName() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ==================== Workers ====================

    private <T> void submit(String name, boolean syncLane, VeltaViaCallback<T> cb, java.util.function.Supplier<FSResult<T>> body) {
        // Adapts the supplier to PendingTask so runPending can run it and answer cb.
        PendingTask<T> task = new PendingTask<T>(cb) {
            @Override public FSResult<T> run() {
                return body.get();
            }
        };
        // No delay; the configured timeout is used only for the slow-task log in runPending.
        Runnable runnable = new RunPendingRunnable(this, TAG, 0L, task, name, config.getTimeoutMs());
        if (syncLane) {
            TaskDispatcher.INSTANCE.runSync(runnable);
        } else {
            TaskDispatcher.INSTANCE.ioExecutor.execute(runnable);
        }
    }

    /**
     * Runs the tasks in order, periodMillis apart, until timeoutMillis has passed since startMillis.
     * A task that throws is logged and the batch goes on.
     */
    public static void runBatch(TaskScheduler scheduler, String tag, Runnable[] tasks, long startMillis,
                                long periodMillis, long timeoutMillis) {
        for (int i = 0; i < tasks.length; i++) {
            // Example: start at 0 with a timeout of 8000; if 8000 ms have passed before task i,
            // the remaining tasks are logged as truncated and skipped.
            if (System.currentTimeMillis() - startMillis >= timeoutMillis) {
                FSLogger.w(tag, "event=v2_batch result=truncated reason=timeout remaining=" + (tasks.length - i), null);
                return;
            }
            try {
                tasks[i].run();
            } catch (RuntimeException e) {
                FSLogger.w(tag, "event=v2_batch result=fail index=" + i, e);
            }
            // No sleep after the last task; with periodMillis 0 the tasks run back to back.
            if (periodMillis > 0 && i < tasks.length - 1) {
                try {
                    Thread.sleep(periodMillis);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the rest of the batch is abandoned.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Waits delayMillis, runs the task and answers its caller. A task that throws still answers,
     * with FS_V2_WORKFLOW_EXECUTION_FAILED; one that outlasts timeoutMillis is logged.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void runPending(TaskScheduler scheduler, String tag, long delayMillis, PendingTask task,
                                  String name, long timeoutMillis) {
        // The measured cost includes the delay sleep.
        long startedAt = SystemClock.elapsedRealtime();
        FSResult result;
        try {
            if (delayMillis > 0) {
                Thread.sleep(delayMillis);
            }
            result = task.run();
        } catch (InterruptedException | RuntimeException e) {
            // The interrupt flag is restored, and the caller still gets an answer.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            FSLogger.w(tag, "event=v2_" + name + " result=fail reason=worker_exception", e);
            result = failure(FSErrorCodes.FS_V2_WORKFLOW_EXECUTION_FAILED, name + " failed");
        }
        long costMs = SystemClock.elapsedRealtime() - startedAt;
        // A slow task is only logged and its result is still delivered; a timeout of 0 or less
        // turns the check off.
        if (timeoutMillis > 0 && costMs > timeoutMillis) {
            FSLogger.w(tag, "event=v2_" + name + " result=slow costMs=" + costMs + " timeoutMs=" + timeoutMillis, null);
        }
        answer(task.callback, result);
    }

    private static <T> void answer(VeltaViaCallback<T> cb, FSResult<T> result) {
        if (cb == null) {
            return;
        }
        // Exceptions thrown by the callback are caught on the main thread and logged.
        TaskDispatcher.INSTANCE.postToMain(() -> {
            try {
                cb.onResult(result);
            } catch (Exception e) {
                FSLogger.w(TAG, "event=v2_callback result=fail reason=callback_exception", e);
            }
        });
    }

    private static <T> FSResult<T> failure(String code, String message) {
        // Wraps code and message as a system error with no cause.
        return FSResult.systemError(FSError.system(code, message, null));
    }
}
