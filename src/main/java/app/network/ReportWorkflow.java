/*
 * Collects the output of each collection strategy into a pending batch, then sends that batch to
 * "/sdk/v2/collection/report" when its cycle ends. handleCollected adds collections under
 * batchLock. flushCycle removes the batch from the map only when its generation and batchId still
 * match, then hands the send to TaskDispatcher's report lane. send posts the request and, when the
 * acknowledgement carries a non-blank encryptedAction, decrypts it with privateKeyPem. It then
 * records the decision in the identity store and passes it to the listener. Each schedule
 * generation comes from the WorkflowTask, so a batch from a replaced schedule is never sent.
 */
package app.network;

import com.veltavia.sdk.api.VeltaViaCallback;
import com.veltavia.sdk.collect.strategy.model.FsCollectionStrategy;
import com.veltavia.sdk.config.VeltaViaConfig;
import com.veltavia.sdk.logging.FSLogger;
import com.veltavia.sdk.model.FSResult;
import com.veltavia.sdk.v2.model.V2ProfileReportRequest;
import com.veltavia.sdk.v2.model.V2WorkflowResult;
import com.veltavia.sdk.v2.store.IdentityStateStore;
import com.veltavia.sdk.v2.store.V2IdentitySnapshot;

import app.upload.V2NetClient;
import collect.schedule.StrategyScheduler;
import decision.DecisionDecrypter;
import executor.TaskDispatcher;
import sdk.fingerprint.model.FeatureBatch;
import sdk.fingerprint.model.FeatureRecord;
import sdk.fingerprint.model.FeatureUploadRequest;
import sdk.fingerprint.model.RecordAckResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 策略采集的上报工作流：按策略暂存每轮采集结果，轮末把批次作为 FeatureUploadRequest 上报，
 * 并处理 RecordAckResponse 中的加密决策。
 */
public final class ReportWorkflow {

    private static final String TAG = "FireShield/V2Workflow";

    public final VeltaViaConfig config;
    public final V2NetClient netClient;
    public final IdentityStateStore identityStore;
    public final Supplier<V2ProfileReportRequest> profile;
    public final VeltaViaCallback<V2WorkflowResult> listener;
    public final DecisionDecrypter decrypter = new DecisionDecrypter();
    /**
     * Held only while pendingBatches and nextBatchId are read or changed; the network send in send
     * runs outside it.
     */
    public final Object batchLock = new Object();
    /** Keyed by the raw strategyCode, or "INITIAL" when it is null; guarded by batchLock. */
    public final Map<String, PendingBatch> pendingBatches = new HashMap<>();
    /** Guarded by batchLock. */
    public long nextBatchId;

    /**
     * profile is a supplier read at each send, so the account id always reflects the latest
     * profile; profile and listener may be null, and send checks both.
     */
    public ReportWorkflow(VeltaViaConfig config, V2NetClient netClient, IdentityStateStore identityStore,
                          Supplier<V2ProfileReportRequest> profile, VeltaViaCallback<V2WorkflowResult> listener) {
        this.config = config;
        this.netClient = netClient;
        this.identityStore = identityStore;
        this.profile = profile;
        this.listener = listener;
    }

    /** The collections of one strategy waiting for the end of their cycle. */
    public static final class PendingBatch {
        /**
         * The schedule generation that created this batch; handleCollected and flushCycle compare
         * it with the caller's generation to drop batches of a replaced schedule.
         */
        public final long generation;
        /**
         * Taken from ++nextBatchId, so the first batch gets 1 and ids never repeat within one
         * workflow; a flush only sends the batch whose id it was given.
         */
        public final long batchId;
        public final FsCollectionStrategy strategy;
        /**
         * One FeatureBatch per collection in arrival order; changed only under batchLock while the
         * batch is in the map, and read by send after flushCycle has removed it.
         */
        public final List<FeatureBatch> snapshots = new ArrayList<>();

        public PendingBatch(long generation, long batchId, FsCollectionStrategy strategy) {
            this.generation = generation;
            this.batchId = batchId;
            this.strategy = strategy;
        }
    }

    /** The schedule owner StrategyScheduler hands each run: a workflow and its generation. */
    public static final class WorkflowTask implements StrategyScheduler.ScheduleToken {
        public final ReportWorkflow workflow;
        /**
         * Set from TaskScheduler.workflowGeneration, which grows by one each time the strategies
         * are replaced.
         */
        public final long generation;

        public WorkflowTask(ReportWorkflow workflow, long generation) {
            this.workflow = workflow;
            this.generation = generation;
        }
    }

    /**
     * Adds one collection to its strategy's pending batch. An empty collection is skipped; a batch
     * of another generation is replaced by a fresh one.
     */
    public static void handleCollected(ReportWorkflow workflow, long generation, String trustLevel,
                                       FsCollectionStrategy strategy, String collectedJson, long collectStartedAtMs) {
        // Every strategy with a null code shares the single "INITIAL" batch.
        final String key = strategy.strategyCode != null ? strategy.strategyCode : "INITIAL";
        // Mapping runs outside the lock; a collection that maps to no features adds nothing and
        // creates no batch.
        final ArrayList<FeatureRecord> features = FeatureEventMapper.mapFeatures(collectStartedAtMs, collectedJson);
        if (features.isEmpty()) {
            FSLogger.i(TAG, "event=v2_report_collect result=skip reason=empty_features strategyCode=" + key);
            return;
        }
        final int snapshotCount;
        synchronized (workflow.batchLock) {
            PendingBatch batch = workflow.pendingBatches.get(key);
            // Example: the batch was made in generation 3 and a collection arrives with generation
            // 4, so the old batch and its snapshots are dropped and a fresh one gets the next id.
            if (batch == null || batch.generation != generation) {
                batch = new PendingBatch(generation, ++workflow.nextBatchId, strategy);
                workflow.pendingBatches.put(key, batch);
            }
            batch.snapshots.add(new FeatureBatch(collectStartedAtMs, features));
            // The count is read inside the lock so the log matches this add.
            snapshotCount = batch.snapshots.size();
        }
        FSLogger.i(TAG, "event=v2_report_collect result=success strategyCode=" + key
                + " trustLevel=" + StrategyScheduler.orDash(trustLevel)
                + " featureCount=" + features.size()
                + " snapshotCount=" + snapshotCount);
    }

    /** Sends the strategy's batch on the report lane if it is still the current one. */
    public final void flushCycle(String strategyKey, long generation, long batchId, String reason, long nowMs) {
        final PendingBatch batch;
        synchronized (batchLock) {
            batch = pendingBatches.get(strategyKey);
            // Example: a flush for batchId 5 arrives after the batch was replaced by batchId 6, so
            // it is skipped and batch 6 waits for its own flush.
            if (batch == null || batch.generation != generation || batch.batchId != batchId) {
                FSLogger.i(TAG, "event=v2_report_flush result=skip reason=stale_batch strategyCode=" + strategyKey);
                return;
            }
            // Removing under the lock means a repeated flush for the same id finds nothing, and
            // later collections start a new batch.
            pendingBatches.remove(strategyKey);
        }
        final boolean accepted = TaskDispatcher.INSTANCE.runReport(this, nowMs, new Runnable() {
            @Override public void run() {
                send(strategyKey, batch, reason);
            }
        });
        // The batch was already removed from the map, so a refused send drops it for good.
        if (!accepted) {
            FSLogger.w(TAG, "event=v2_report_flush result=fail reason=report_queue_full strategyCode=" + strategyKey
                    + " batchId=" + batchId, null);
        }
    }

    private void send(String strategyKey, PendingBatch batch, String reason) {
        final String fingerprintId = identityStore.getFingerprint();
        final V2ProfileReportRequest lastProfile = profile != null ? profile.get() : null;
        // Blank or non-numeric versions are sent as 1.
        int version = 1;
        // A null strategyVersion throws inside the try and also yields 1; for example " 7 " gives
        // 7 and "v2" gives 1.
        try {
            version = Integer.parseInt(batch.strategy.strategyVersion.trim());
        } catch (Exception ignored) {
        }
        final FeatureUploadRequest request = new FeatureUploadRequest(fingerprintId, config.getAppId(),
                lastProfile != null ? lastProfile.accountId : null, config.getChannel(), strategyKey, version,
                batch.snapshots, DeviceInfoCollector.collect(config));
        final V2NetClient.RequestTag tag;
        // The tag records the client's generation as read under netClient.lock.
        synchronized (netClient.lock) {
            tag = new V2NetClient.RequestTag(netClient.generation);
        }
        tag.strategyRequest = true;
        // This blocking post runs on the report lane; the version string matches TaskScheduler's
        // SDK_VERSION.
        final FSResult<RecordAckResponse> result = netClient.post("/sdk/v2/collection/report", request,
                fingerprintId, config.getAppId(), "1.1.5", RecordAckResponse.class, "v2_collection_report", tag);
        FSLogger.i(TAG, "event=v2_report_flush phase=" + reason + " result=" + (result.isSuccess() ? "success" : "fail")
                + " strategyCode=" + strategyKey
                + " batchId=" + batch.batchId
                + " snapshotCount=" + batch.snapshots.size()
                + " errorCode=" + (result.getError() != null ? result.getError().getCode() : "-"));
        final RecordAckResponse ack = result.getData();
        // A failed post, or one whose acknowledgement has a null, empty or blank action, ends here
        // after the flush log.
        if (!result.isSuccess() || ack == null || ack.encryptedAction == null || ack.encryptedAction.trim().isEmpty()) {
            return;
        }
        // Reports carry no rejection code of their own, so null is passed and the result is marked
        // with source REPORT.
        final FSResult decided = decrypter.decide(ack.encryptedAction, privateKeyPem(), fingerprintId, null,
                ack.message, ack.descriptionUrl, V2WorkflowResult.Source.REPORT);
        if (!decided.isSuccess()) {
            FSLogger.w(TAG, "event=v2_report_decision result=fail strategyCode=" + strategyKey
                    + " errorCode=" + decided.getError().getCode(), null);
            return;
        }
        final V2WorkflowResult decision = (V2WorkflowResult) decided.getData();
        // recordResult's outcome is only logged; the listener is called even when the decision was
        // not stored.
        final boolean recorded = identityStore.recordResult(decision);
        FSLogger.i(TAG, "event=v2_report_decision result=success strategyCode=" + strategyKey
                + " action=" + decision.getAction() + " recorded=" + recorded);
        if (listener != null) {
            // A throwing listener is caught so that it cannot break the report lane.
            try {
                listener.onResult(FSResult.success(decision));
            } catch (Exception e) {
                FSLogger.w(TAG, "event=v2_report_decision phase=callback result=fail", e);
            }
        }
    }

    /** The config's key wins; the key of the stored globalConfig is the fallback. */
    public final String privateKeyPem() {
        String privateKeyPem = config.getRsaPrivateKeyPem();
        // A blank config key counts as missing; with no stored snapshot or globalConfig the result
        // is null.
        if (privateKeyPem == null || privateKeyPem.trim().isEmpty()) {
            final V2IdentitySnapshot snapshot = identityStore.getSnapshot();
            privateKeyPem = snapshot != null && snapshot.globalConfig != null ? snapshot.globalConfig.rsaPrivateKeyPem : null;
        }
        return privateKeyPem;
    }
}
