/*
 * Keeps one identity snapshot in a private SharedPreferences file, stored encrypted under one key,
 * and moves an older plaintext JSON copy into that encrypted form when it is read. Readers go
 * through getSnapshot or getFingerprint. Writers go through recordResult or commitSnapshot: the
 * current snapshot is loaded, a mutator changes it, and it is serialized with Gson, encrypted and
 * committed, with the previous ciphertext restored if the commit fails. Any read, decrypt, parse
 * or migration failure during loading goes to failClosed, which wipes both keys and resets the
 * cryptor's key provider, so the next load finds nothing. getSnapshot and recordResult hold the
 * static storeLock, so those sequences are serialized across every instance in the process.
 */
package com.veltavia.sdk.v2.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltavia.sdk.logging.FSLogger;
import com.veltavia.sdk.v2.model.V2Action;
import com.veltavia.sdk.v2.model.V2WorkflowResult;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * V2 身份状态本地存储。
 *
 * <p>快照加密后保存在 SharedPreferences 中，读取时把旧版明文 JSON 迁移为加密快照；
 * 读取、解密或解析失败时清空存储并重置密钥。</p>
 */
public final class IdentityStateStore {

    private static final String LOG_TAG = "FireShield/V2Store";

    /** 快照读写共用的锁。 */
    public static final Object storeLock = new Object();

    /**
     * Used both to serialize snapshots on save and to bind JSON to V2IdentitySnapshot on load.
     */
    public final Gson gson = new Gson();
    /**
     * May be null when the store was built from a null context; every method checks this before
     * touching storage.
     */
    public final PreferencesSource preferenceStore;
    /**
     * May be null like preferenceStore; loadSnapshot and saveSnapshot treat a null here as an
     * unavailable store.
     */
    public final StoreMarker cryptor;

    /**
     * Both helpers return null for a null context or application context, which leaves the store
     * unavailable rather than throwing.
     */
    public IdentityStateStore(Context context) {
        this(openPreferences(context), createCryptor(context));
    }

    public IdentityStateStore(PreferencesSource.SharedPreferencesStore preferenceStore, V2EnvelopeSnapshotCryptor cryptor) {
        this.preferenceStore = preferenceStore;
        this.cryptor = cryptor;
    }

    /** 获取当前 fingerprintId。 */
    public final String getFingerprint() {
        // A null snapshot covers both "nothing stored" and "load failed", so callers cannot tell
        // the two apart from this result.
        V2IdentitySnapshot snapshot = getSnapshot();
        return snapshot == null ? null : snapshot.fingerprintId;
    }

    /**
     * 保存 V2 工作流结果。
     *
     * @param result V2 工作流结果
     * @return true=持久化成功；false=快照缺失或持久化失败
     */
    public final boolean recordResult(V2WorkflowResult result) {
        // The source enum name tags log lines so a failed update can be traced to the workflow
        // that produced it.
        String operation = "workflow_result_" + result.getSource().name();
        // Holding the lock across load, mutate and save stops another locked reader or writer from
        // interleaving between reading the old snapshot and committing the new one.
        synchronized (storeLock) {
            return commitSnapshot(operation,
                    snapshot -> applyResult(result, snapshot),
                    false);
        }
    }

    /**
     * Runs load, mutate, save and rollback in that order and takes no lock itself; recordResult
     * calls it under storeLock. It returns false without writing when no snapshot exists and
     * createIfMissing is false.
     */
    public final boolean commitSnapshot(String operation, SnapshotMutator mutator, boolean createIfMissing) {
        V2IdentitySnapshot snapshot = loadSnapshot();
        if (snapshot == null) {
            if (!createIfMissing) {
                FSLogger.w(LOG_TAG,
                        "event=v2_store_update result=fail reason=missing_snapshot operation="
                                + sanitizeLogValue(operation), null);
                return false;
            }
            // A fresh snapshot starts from field defaults and gets its values only from the
            // mutator.
            snapshot = new V2IdentitySnapshot();
        }
        // The stored ciphertext is captured before any change so a failed commit can put the exact
        // previous bytes back.
        RollbackState rollbackState = backupPreviousSnapshot(operation);
        // The mutator changes the snapshot object in place; a rollback later restores stored
        // values only and does not undo this object.
        mutator.update(snapshot);
        boolean saved = saveSnapshot(operation, snapshot);
        // hadPrevious is true whenever the backup read succeeded, even if there was no stored
        // snapshot, so a failed save of a newly created snapshot still removes whatever was partly
        // written.
        if (!saved && rollbackState.hadPrevious) {
            restorePreviousSnapshot(rollbackState, operation);
        }
        return saved;
    }

    public final V2IdentitySnapshot getSnapshot() {
        synchronized (storeLock) {
            return loadSnapshot();
        }
    }

    public final V2IdentitySnapshot loadSnapshot() {
        // Returns null without clearing anything, because there is no storage or key to reset.
        if (preferenceStore == null || cryptor == null) {
            FSLogger.w(LOG_TAG, "event=v2_store_load result=fail reason=store_unavailable", null);
            return null;
        }
        String encryptedJson;
        try {
            encryptedJson = sharedPreferences().getString("snapshot_encrypted_v1", null);
        } catch (Exception e) {
            failClosed("encrypted_read_failed", e);
            return null;
        }
        // The encrypted copy wins whenever it exists; the legacy key is only parsed when no
        // encrypted snapshot is present.
        if (encryptedJson != null) {
            V2IdentitySnapshot snapshot;
            try {
                // A decrypt or parse failure wipes storage and resets the key, so a corrupt
                // snapshot is dropped rather than retried on every load.
                snapshot = parseSnapshot(decryptSnapshot(encryptedJson));
            } catch (Exception e) {
                failClosed("decrypt_or_parse_error", e);
                return null;
            }
            String legacyJson;
            try {
                legacyJson = sharedPreferences().getString("snapshot_json", null);
            } catch (Exception e) {
                failClosed("legacy_read_failed", e);
                return null;
            }
            try {
                // A leftover plaintext copy is deleted once the encrypted one has loaded, and
                // failing to delete it counts as a load failure that clears everything.
                if (legacyJson != null && !sharedPreferences().edit().remove("snapshot_json").commit()) {
                    failClosed("legacy_cleanup_failed", null);
                    return null;
                }
            } catch (Exception e) {
                failClosed("legacy_cleanup_failed", e);
                return null;
            }
            logLoadSuccess(snapshot);
            return snapshot;
        }

        String snapshotJson;
        try {
            snapshotJson = sharedPreferences().getString("snapshot_json", null);
        } catch (Exception e) {
            failClosed("legacy_read_failed", e);
            return null;
        }
        // An absent or blank legacy value is treated as "no snapshot" and returns null without
        // calling failClosed.
        if (snapshotJson == null || snapshotJson.trim().isEmpty()) {
            return null;
        }
        V2IdentitySnapshot snapshot;
        try {
            // The plaintext is checked strictly before migration, so text that is not a JSON
            // object with a known field is wiped rather than encrypted.
            snapshot = parseLegacySnapshot(snapshotJson);
        } catch (Exception e) {
            failClosed("legacy_parse_error", e);
            return null;
        }
        String encryptedMigration;
        try {
            // The original legacy text is encrypted as is, not a re-serialized copy, so fields
            // unknown to the model survive migration.
            encryptedMigration = ((V2EnvelopeSnapshotCryptor) cryptor).encrypt(snapshotJson);
        } catch (Exception e) {
            failClosed("legacy_encrypt_error", e);
            return null;
        }
        try {
            // Writing the ciphertext and removing the plaintext in a single commit stops both
            // copies from being kept, or both lost, by a partial write.
            if (!sharedPreferences().edit()
                    .putString("snapshot_encrypted_v1", encryptedMigration)
                    .remove("snapshot_json")
                    .commit()) {
                failClosed("legacy_persist_error", null);
                return null;
            }
        } catch (Exception e) {
            failClosed("legacy_persist_error", e);
            return null;
        }
        logLoadSuccess(snapshot);
        return snapshot;
    }

    private SharedPreferences sharedPreferences() {
        return ((PreferencesSource.SharedPreferencesStore) preferenceStore).prefs;
    }

    private static void logLoadSuccess(V2IdentitySnapshot snapshot) {
        FSLogger.d(LOG_TAG, "event=v2_store_load result=success fingerprintId=" + snapshot.fingerprintId
                + " hasGlobalConfig=" + (snapshot.globalConfig != null));
    }

    /**
     * Unlike loading, a failed save never calls failClosed, so the stored identity is left as it
     * was; the log records identityClearSkipped=true.
     */
    private boolean saveSnapshot(String operation, V2IdentitySnapshot snapshot) {
        if (preferenceStore == null || cryptor == null) {
            FSLogger.w(LOG_TAG,
                    "event=v2_store_save result=fail reason=store_unavailable operation="
                            + sanitizeLogValue(operation), null);
            return false;
        }
        Thread currentThread = Thread.currentThread();
        // The interrupt flag is captured before the commit so that, on failure, a flag cleared
        // during the attempt can be set again.
        boolean interruptedBeforeCommit = currentThread.isInterrupted();
        try {
            String json = gson.toJson(snapshot);
            String encrypted = ((V2EnvelopeSnapshotCryptor) cryptor).encrypt(json);
            boolean saved = sharedPreferences().edit()
                    .putString("snapshot_encrypted_v1", encrypted)
                    .remove("snapshot_json")
                    .commit();
            if (saved) {
                return true;
            }

            // Re-sets an interrupt that was pending before the commit but is no longer visible, so
            // callers further up still see it.
            if (interruptedBeforeCommit && !currentThread.isInterrupted()) {
                currentThread.interrupt();
            }
            logSaveFailure("persist_returned_false", operation, currentThread, interruptedBeforeCommit, null);
            return false;
        } catch (Exception e) {
            if (interruptedBeforeCommit && !currentThread.isInterrupted()) {
                currentThread.interrupt();
            }
            logSaveFailure("exception", operation, currentThread, interruptedBeforeCommit, e);
            return false;
        }
    }

    /**
     * Logs the operation and thread name after sanitizing them, plus the interrupt flag before and
     * after the commit, so a failed save can be matched to its caller.
     */
    private static void logSaveFailure(String reason, String operation, Thread thread,
                                       boolean interruptedBeforeCommit, Exception error) {
        String safeOperation = sanitizeLogValue(operation);
        String threadName = thread.getName();
        String safeThreadName;
        // A blank or null thread name is logged as "-"; otherwise the same character filter and
        // 64-character limit as sanitizeLogValue apply.
        if (threadName == null || threadName.trim().isEmpty()) {
            safeThreadName = "-";
        } else {
            safeThreadName = threadName.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
            if (safeThreadName.length() > 64) {
                safeThreadName = safeThreadName.substring(0, 64);
            }
        }
        FSLogger.w(LOG_TAG, "event=v2_store_save result=fail reason=" + reason
                + " operation=" + safeOperation
                + " threadName=" + safeThreadName
                + " threadInterruptedBeforeCommit=" + interruptedBeforeCommit
                + " threadInterruptedAfterCommit=" + thread.isInterrupted()
                + " identityClearSkipped=true", error);
    }

    /**
     * hadPrevious marks whether the original value was read successfully, not whether a snapshot
     * existed; only a read failure disables rollback.
     */
    private RollbackState backupPreviousSnapshot(String operation) {
        if (preferenceStore == null) {
            return new RollbackState(false, null);
        }
        try {
            return new RollbackState(
                    true,
                    sharedPreferences().getString("snapshot_encrypted_v1", null)
            );
        } catch (Exception e) {
            FSLogger.w(LOG_TAG,
                    "event=v2_store_update_rollback result=skip reason=read_original_failed operation="
                            + sanitizeLogValue(operation), e);
            // With hadPrevious false, commitSnapshot skips restoring after a failed save, so an
            // unknown original is never written over.
            return new RollbackState(false, null);
        }
    }

    private void restorePreviousSnapshot(RollbackState state, String operation) {
        if (preferenceStore == null) {
            return;
        }
        try {
            boolean restored;
            // Puts the earlier ciphertext back and also drops any plaintext key, matching the
            // layout saveSnapshot writes.
            if (state.previousEncrypted != null) {
                restored = sharedPreferences().edit()
                        .putString("snapshot_encrypted_v1", state.previousEncrypted)
                        .remove("snapshot_json")
                        .commit();
            } else {
                // No earlier snapshot existed, so both keys are removed to get back to the empty
                // state.
                restored = sharedPreferences().edit()
                        .remove("snapshot_encrypted_v1")
                        .remove("snapshot_json")
                        .commit();
            }
            // A commit that returns false is logged as memory_restored_disk_unconfirmed rather
            // than as a failure, since the stored result is unknown.
            FSLogger.w(LOG_TAG, "event=v2_store_update_rollback result="
                    + (restored ? "success" : "memory_restored_disk_unconfirmed")
                    + " restoredState="
                    + (state.previousEncrypted != null ? "previous_snapshot" : "missing_snapshot")
                    + " operation=" + sanitizeLogValue(operation), null);
        } catch (Exception e) {
            FSLogger.w(LOG_TAG,
                    "event=v2_store_update_rollback result=fail reason=restore_original_failed operation="
                            + sanitizeLogValue(operation), e);
        }
    }

    /**
     * Clearing storage and resetting the key are tried separately, so a failure in one does not
     * skip the other, and this method throws nothing it catches.
     */
    public final void failClosed(String reason, Exception error) {
        boolean cleared = false;
        Exception clearError = null;
        try {
            if (preferenceStore != null) {
                cleared = sharedPreferences().edit()
                        .remove("snapshot_encrypted_v1")
                        .remove("snapshot_json")
                        .commit();
            }
        } catch (Exception e) {
            clearError = e;
        }
        boolean cryptorReset = false;
        Exception resetError = null;
        try {
            // Resetting the key provider makes any ciphertext still on disk unreadable with the
            // new key.
            if (cryptor != null) {
                ((V2EnvelopeSnapshotCryptor) cryptor).keyProvider.reset();
                cryptorReset = true;
            }
        } catch (Exception e) {
            resetError = e;
        }
        // Only exception class names are logged, never messages, so decrypted or stored contents
        // do not reach the log.
        FSLogger.w(LOG_TAG, "event=v2_store_fail_closed reason=" + reason
                + " storageCleared=" + cleared
                + " cryptorReset=" + cryptorReset
                + " errorClass=" + (error == null ? "none" : error.getClass().getSimpleName())
                + " clearErrorClass=" + (clearError == null ? "none" : clearError.getClass().getSimpleName())
                + " resetErrorClass=" + (resetError == null ? "none" : resetError.getClass().getSimpleName()),
                null);
    }

    /**
     * Keeps log values to a fixed character set and length; for example " a b/c " becomes "a_b_c",
     * and null or blank becomes "unspecified".
     */
    public static String sanitizeLogValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "unspecified";
        }
        String sanitized = value.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
        return sanitized.length() > 64 ? sanitized.substring(0, 64) : sanitized;
    }

    /**
     * Shared by the encrypted path and by legacy migration, so the sampling-key warning can fire
     * for either.
     */
    public final V2IdentitySnapshot parseSnapshot(String json) {
        V2IdentitySnapshot snapshot = gson.fromJson(json, V2IdentitySnapshot.class);
        // Gson yields null for input such as an empty string or the literal null; throwing here
        // sends it down the same failClosed path as malformed JSON.
        if (snapshot == null) {
            throw new JsonParseException("snapshot is null");
        }
        warnLegacySamplingConfigIgnored(json);
        return snapshot;
    }

    /**
     * Checks that the text is exactly one JSON object containing at least one known snapshot key,
     * then binds it through parseSnapshot.
     */
    public final V2IdentitySnapshot parseLegacySnapshot(String json) {
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            // 保持旧版 JSON 语法异常仍为可恢复损坏，并仅使用已知 DTO 字段做迁移门禁。
            reader.setLenient(false);
            // A top-level array or primitive, for example [] or "x", is rejected before any field
            // is read.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                throw new JsonParseException("legacy snapshot is invalid");
            }

            reader.beginObject();
            boolean hasKnownField = false;
            // Values are skipped unread; only the key names decide whether the object looks like a
            // snapshot.
            while (reader.hasNext()) {
                String fieldName = reader.nextName();
                if (isKnownSnapshotField(fieldName)) {
                    hasKnownField = true;
                }
                reader.skipValue();
            }
            reader.endObject();
            // {"other":1} fails because it has no known key, and content after the closing brace
            // fails because the document has not ended.
            if (!hasKnownField || reader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonParseException("legacy snapshot is invalid");
            }
        } catch (IOException | IllegalStateException e) {
            // Reader syntax and state errors become JsonParseException, which loadSnapshot handles
            // as legacy_parse_error.
            throw new JsonParseException("legacy snapshot is invalid", e);
        }
        return parseSnapshot(json);
    }

    /**
     * Linear scan over KNOWN_SNAPSHOT_KEYS; the match is exact and case-sensitive.
     */
    private boolean isKnownSnapshotField(String fieldName) {
        for (String knownField : KNOWN_SNAPSHOT_KEYS) {
            if (knownField.equals(fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure from the cryptor comes out as one GeneralSecurityException, which loadSnapshot
     * logs as decrypt_or_parse_error.
     */
    private String decryptSnapshot(String encryptedJson) throws GeneralSecurityException {
        try {
            return ((V2EnvelopeSnapshotCryptor) cryptor).decrypt(encryptedJson);
        } catch (Exception e) {
            throw new GeneralSecurityException("unable to decrypt snapshot");
        }
    }

    private void warnLegacySamplingConfigIgnored(String json) {
        // The pattern only tests for the key names; the compareAndSet limits this warning to one
        // per process even when several snapshots match.
        if (LEGACY_SAMPLING_PATTERN.matcher(json).find()
                && LEGACY_WARNING_LOGGED.compareAndSet(false, true)) {
            FSLogger.w(LOG_TAG,
                    "event=v2_store_load result=partial reason=legacy_sampling_config_ignored "
                            + "fallback=sdk_defaults", null);
        }
    }

    /**
     * Fills the snapshot from a workflow result and leaves fields it does not cover, such as
     * global config and strategy data, unchanged.
     */
    public static void applyResult(V2WorkflowResult result, V2IdentitySnapshot snapshot) {
        long now = System.currentTimeMillis();
        snapshot.fingerprintId = result.getFingerprintId();
        snapshot.lastTraceId = result.getTraceId();
        // A null action clears the stored action instead of keeping the earlier one.
        snapshot.lastAction = result.getAction() == null ? null : result.getAction().name();
        snapshot.lastActionSource = result.getSource().name();
        // Unlike action, a null trust level keeps the value already stored.
        snapshot.trustLevel = result.getTrustLevel() == null
                ? snapshot.trustLevel
                : result.getTrustLevel().name();
        // A rejection id is stored only for REJECT results; any other action clears it, so a stale
        // id never outlives its rejection.
        if (result.getAction() == V2Action.REJECT) {
            String rejectionId = result.getRejectionId();
            // The id is trimmed and a blank id stored as null; for example "  r1 " becomes "r1".
            snapshot.lastRejectionId = rejectionId == null
                    ? null
                    : rejectionId.trim().isEmpty() ? null : rejectionId.trim();
        } else {
            snapshot.lastRejectionId = null;
        }
        // Wall-clock time, so it can move backwards if the device clock is changed.
        snapshot.updatedAtMs = now;
    }

    /**
     * Uses the application context so the store does not hold on to an Activity or other
     * short-lived context.
     */
    public static PreferencesSource.SharedPreferencesStore openPreferences(Context context) {
        if (context == null) {
            return null;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            return null;
        }
        SharedPreferences preferences = appContext.getSharedPreferences(
                "veltavia_sdk_v2_identity",
                Context.MODE_PRIVATE
        );
        // MODE_PRIVATE limits the file to this app; a null return from either check leaves the
        // store unavailable.
        return new PreferencesSource.SharedPreferencesStore(preferences);
    }

    public static V2EnvelopeSnapshotCryptor createCryptor(Context context) {
        if (context == null) {
            return null;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            return null;
        }
        // The key provider, envelope cryptor and identity label together decide which key and
        // label protect the snapshot; failClosed later resets this same key provider.
        return new V2EnvelopeSnapshotCryptor(
                new AndroidKeystoreKeyProvider(appContext),
                new EnvelopeCryptorImpl(),
                V2EnvelopeSnapshotCryptor.identitySnapshotLabel
        );
    }

    /**
     * Callback given the loaded or new snapshot to change in place; its changes are persisted only
     * if the following save commits.
     */
    @FunctionalInterface
    public interface SnapshotMutator {
        void update(V2IdentitySnapshot snapshot);
    }

    /**
     * Snapshot of storage taken before a mutation, used only to undo a failed save.
     */
    public static final class RollbackState {
        public final boolean hadPrevious;
        /**
         * Null means no encrypted snapshot was stored, so a restore removes the keys instead of
         * writing a value.
         */
        public final String previousEncrypted;

        public RollbackState(boolean hadPrevious, String previousEncrypted) {
            this.hadPrevious = hadPrevious;
            this.previousEncrypted = previousEncrypted;
        }
    }

    /**
     * Static, so the legacy sampling warning is shared by every store instance and logged at most
     * once until the class is reloaded.
     */
    public static final AtomicBoolean LEGACY_WARNING_LOGGED = new AtomicBoolean(false);
    /**
     * Matches a quoted key followed by optional whitespace and a colon, so a string value such as
     * "samplingRateHz" does not match.
     */
    public static final Pattern LEGACY_SAMPLING_PATTERN =
            Pattern.compile("\"(?:samplingRateHz|samplingDurationMs)\"\\s*:");
    /**
     * Used only to gate legacy migration: a plaintext object needs at least one of these keys to
     * be migrated instead of wiped.
     */
    public static final String[] KNOWN_SNAPSHOT_KEYS = new String[]{
            "fingerprintId", "trustLevel", "globalConfig", "strategyVersions", "strategyDocument",
            "strategySource", "strategyEpoch", "lastTraceId", "lastAction", "lastActionSource",
            "lastRejectionId", "lastReportStrategyId", "lastReportAtMs", "lastStatusQueryAtMs",
            "updatedAtMs", "fhsdkQQ", "fhsdkWW",
            "fhsdkEE", "fhsdkRR",
            "fhsdkTT", "fhsdkYY",
            "fhsdkUU", "fhsdkAA"
    };
}
