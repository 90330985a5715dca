/*
 * Holds the SharedPreferences keys for one endpoint's batch-upload progress and marks a batch
 * complete. completeBatch succeeds only for the batch currently stored as active. In a single
 * commit it then records that batch as completed, clears the pending-completion flag and drops
 * every upload checkpoint key belonging to it.
 */
package com.veltavia.sdk.logging;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tracks log-report batch progress in the "veltavia_sdk_log_report" preferences. Every key is
 * suffixed with the endpoint so different endpoints never share state.
 */
public final class BatchReportState {
    private static final String ACTIVE_BATCH_KEY = "active_batch_id";
    private static final String COMPLETED_BATCH_KEY = "completed_batch_id";
    private static final String BATCH_COMPLETION_PENDING_KEY = "batch_completion_pending";
    private static final String COMPLETED_FILE_PREFIX = "completed_file_";
    private static final String PUT_CHECKPOINT_PREFIX = "put_checkpoint_";

    public final SharedPreferences preferences;
    public final String activeBatchKey;
    public final String completedBatchKey;
    public final String pendingCompletionKey;
    public final String completedFilePrefix;
    public final String checkpointPrefix;

    public BatchReportState(Context context, String endpoint) {
        this(context.getSharedPreferences("veltavia_sdk_log_report", Context.MODE_PRIVATE), endpoint);
    }

    /**
     * Builds every key once from the endpoint. The completed-file and checkpoint prefixes end in
     * an underscore so further parts can follow them.
     */
    public BatchReportState(SharedPreferences preferences, String endpoint) {
        this.preferences = preferences;
        this.activeBatchKey = ACTIVE_BATCH_KEY + "_" + endpoint;
        this.completedBatchKey = COMPLETED_BATCH_KEY + "_" + endpoint;
        this.pendingCompletionKey = BATCH_COMPLETION_PENDING_KEY + "_" + endpoint;
        this.completedFilePrefix = COMPLETED_FILE_PREFIX + endpoint + "_";
        this.checkpointPrefix = PUT_CHECKPOINT_PREFIX + endpoint + "_";
    }

    /**
     * Returns false without writing when batchId is not the stored active id, including when no
     * active id is stored; a null batchId throws. Otherwise it returns whether the synchronous
     * commit succeeded. The active id itself is left in place.
     */
    public final boolean completeBatch(String batchId) {
        if (!batchId.equals(preferences.getString(activeBatchKey, null))) return false;
        android.content.SharedPreferences.Editor editor = preferences.edit()
            .putString(completedBatchKey, batchId)
            .remove(pendingCompletionKey);
        // Length-prefixing the id keeps batches apart. For id "a" the prefix ends in "1:a:", which
        // does not match the "3:a:b:" keys of id "a:b", while a bare "a:" would.
        String prefix = checkpointPrefix + batchId.length() + ":" + batchId + ":";
        // Removals are only staged on the editor and take effect together with the completed id at
        // commit.
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(prefix)) editor.remove(key);
        }
        return editor.commit();
    }

    public static final class BatchKeys {
        public final String recordId;
        public final String objectKey;
        public final String uploadedAt;

        public BatchKeys(String recordId, String objectKey, String uploadedAt) {
            this.recordId = recordId;
            this.objectKey = objectKey;
            this.uploadedAt = uploadedAt;
        }
    }
}
