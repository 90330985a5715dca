/*
 * Turns strategy specs from register and sync responses into a local strategy document and commits
 * it into the identity snapshot kept by IdentityStateStore. applyRegisterResponse stores at most
 * the first initial strategy, marked with source REGISTER_INITIAL and given a one-shot schedule.
 * tryConsumeInitialStrategy later empties that initial strategy once it has been used.
 * applyStrategySyncResponse replaces the document with the first synced strategy unless its code
 * and version match the current one, and bumps strategyEpoch when the strategy changes. Each
 * snapshot change runs inside commitSnapshot while holding IdentityStateStore.storeLock, and each
 * successful commit also sets the static FeatureCollector.DEFAULT_TIMEOUT_SEC from the global
 * config, falling back to 300.
 */
package com.veltavia.sdk.v2.store;

import com.veltavia.sdk.collect.strategy.model.FsCollectionStrategy;
import com.veltavia.sdk.collect.strategy.model.FsCollectionStrategyDocument;
import com.veltavia.sdk.collect.strategy.model.FsFeatureCollectionSpec;
import com.veltavia.sdk.collect.strategy.model.FsReportingConfig;
import com.veltavia.sdk.collect.strategy.model.FsSchedule;
import com.google.gson.Gson;

import sdk.fingerprint.model.GlobalConfig;
import sdk.fingerprint.model.RegisterResponse;
import sdk.fingerprint.model.Strategy;
import sdk.fingerprint.model.SyncResponse;

import device.probe.FeatureCollector;
import device.probe.FeatureKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class CollectionStrategyStore {

    /**
     * Shared Gson instance; here it serializes a multi-strategy document for describeStrategy.
     */
    public static final Gson gson = new Gson();
    public final IdentityStateStore store;

    public CollectionStrategyStore(IdentityStateStore store) {
        this.store = store;
    }

    /**
     * Builds a short label for the current strategy. NONE covers a missing snapshot, a missing
     * document, an empty document, or an initial strategy not yet replaced. A single non-null
     * strategy gives ONE with a dash for each blank field. Anything else is the whole document as
     * JSON under LEGACY_MULTIPLE. Example: code " A1 " with a null version gives
     * ONE:code=A1|version=-.
     */
    public final String describeStrategy() {
        V2IdentitySnapshot snapshot = store.getSnapshot();
        if (snapshot == null || "REGISTER_INITIAL".equals(snapshot.strategySource)
                || snapshot.strategyDocument == null) {
            return "NONE";
        }
        List<FsCollectionStrategy> strategies = snapshot.strategyDocument.strategiesOrEmpty();
        if (strategies.isEmpty()) return "NONE";
        if (strategies.size() == 1 && strategies.get(0) != null) {
            FsCollectionStrategy strategy = strategies.get(0);
            String code = trimToNull(strategy.strategyCode);
            String version = trimToNull(strategy.strategyVersion);
            return "ONE:code=" + (code == null ? "-" : code)
                    + "|version=" + (version == null ? "-" : version);
        }
        return "LEGACY_MULTIPLE:" + gson.toJson(snapshot.strategyDocument);
    }

    /**
     * Returns false when there is no snapshot, and true without committing once the source is no
     * longer REGISTER_INITIAL. Otherwise it returns the commit result. The source check here
     * happens outside the lock, so resetInitialStrategy checks it again inside the commit. A blank
     * expected id trims to null and matches any fingerprint.
     */
    public final boolean tryConsumeInitialStrategy(String expectedFingerprintId) {
        String fingerprintId = trimToNull(expectedFingerprintId);
        V2IdentitySnapshot currentSnapshot = store.getSnapshot();
        if (currentSnapshot == null) {
            return false;
        }
        if (!"REGISTER_INITIAL".equals(currentSnapshot.strategySource)) {
            return true;
        }
        synchronized (IdentityStateStore.storeLock) {
            return store.commitSnapshot("initial_strategy_consumed", snapshot -> {
                resetInitialStrategy(fingerprintId, snapshot);
            }, false);
        }
    }

    /**
     * Null input yields an empty v2 document, which is how the other methods build an empty one.
     * Entries that toStrategy rejects (null spec or blank code) are dropped silently.
     */
    public static FsCollectionStrategyDocument toDocument(List<Strategy> sourceStrategies) {
        FsCollectionStrategyDocument document = new FsCollectionStrategyDocument();
        document.schemaVersion = "v2";
        document.strategies = new ArrayList<>();
        if (sourceStrategies == null) {
            return document;
        }
        for (Strategy spec : sourceStrategies) {
            FsCollectionStrategy strategy = toStrategy(spec);
            if (strategy != null) {
                document.strategies.add(strategy);
            }
        }
        return document;
    }

    /**
     * The response must be non-null. Only the first initial strategy is checked and kept, so later
     * ones are ignored; an unconvertible first entry rejects the whole response before anything is
     * committed.
     */
    public final boolean applyRegisterResponse(RegisterResponse response) {
        boolean valid = response.initialStrategies == null || response.initialStrategies.isEmpty()
                || toStrategy(response.initialStrategies.get(0)) != null;
        if (!valid) {
            return false;
        }
        FsCollectionStrategyDocument strategyDocument;
        if (response.initialStrategies != null && !response.initialStrategies.isEmpty()) {
            strategyDocument = toDocument(Collections.singletonList(response.initialStrategies.get(0)));
        } else {
            strategyDocument = toDocument(null);
        }
        List<FsCollectionStrategy> list = strategyDocument.strategiesOrEmpty();
        // Overrides whatever schedule toStrategy built, so the initial strategy always runs once
        // with no delay, even when its spec carried an interval.
        if (!list.isEmpty() && list.get(0) != null) {
            FsCollectionStrategy strategy = list.get(0);
            FsSchedule schedule = new FsSchedule();
            schedule.initialDelayMs = 0L;
            schedule.maxCollectionsPerSession = 1;
            strategy.schedule = schedule;
        }
        // Taken once before locking, so the commit callback writes a fixed timestamp.
        long updatedAtMs = System.currentTimeMillis();
        boolean updated;
        synchronized (IdentityStateStore.storeLock) {
            updated = store.commitSnapshot("register_response", snapshot -> updateSnapshot(response, null, updatedAtMs, strategyDocument, snapshot), true);
        }
        // The timeout changes only after a successful commit. A missing config, a missing value or
        // a value of 0 or less resets it to 300 seconds. The field is static, so the change
        // reaches every collector.
        if (updated) {
            Integer timeoutSec = response.globalConfig != null ? response.globalConfig.maxStrategyCollectTimeoutSec : null;
            if (timeoutSec != null && timeoutSec > 0) {
                FeatureCollector.DEFAULT_TIMEOUT_SEC = timeoutSec;
            } else {
                FeatureCollector.DEFAULT_TIMEOUT_SEC = 300;
            }
        }
        return updated;
    }

    /**
     * Copies identity, trust level and global config from a register response into the snapshot.
     * The config is replaced whole here, while sync merges it field by field. The strategy
     * document changes only when the response carried an initialStrategies list (even an empty
     * one) or the identity changed. The source becomes REGISTER_INITIAL only if the document holds
     * a strategy, so an empty list leaves it null.
     */
    public static void updateSnapshot(
            RegisterResponse response,
            String lastTraceId,
            long nowMs,
            FsCollectionStrategyDocument document,
            V2IdentitySnapshot snapshot
    ) {
            String previousFingerprintId = trimToNull(snapshot.fingerprintId);
            String responseFingerprintId = trimToNull(response.fingerprintId);
            // A null or blank response fingerprint never counts as a change. Example: stored "abc"
            // and response " abc " trim to the same value, so the per-identity report and action
            // state survives.
            boolean identityChanged = responseFingerprintId != null && !responseFingerprintId.equals(previousFingerprintId);
            if (identityChanged) {
                snapshot.lastAction = null;
                snapshot.lastActionSource = null;
                snapshot.lastRejectionId = null;
                snapshot.lastReportStrategyCode = null;
                snapshot.lastReportAtMs = 0L;
                snapshot.lastStatusQueryAtMs = 0L;
                snapshot.strategyEpoch = 0L;
            }

        // Stored untrimmed and unconditionally, so a null response fingerprint overwrites the
        // stored one even though identityChanged stayed false.
        snapshot.fingerprintId = response.fingerprintId;
        snapshot.trustLevel = response.trustLevel;
        snapshot.globalConfig = response.globalConfig;
        snapshot.lastTraceId = lastTraceId;
        snapshot.updatedAtMs = nowMs;
        if (response.initialStrategies != null || identityChanged) {
            snapshot.strategyDocument = document;
            // Reset to an empty map rather than derived from the document, unlike the sync path
            // which uses toVersionMap.
            snapshot.strategyVersions = new LinkedHashMap<>();
            snapshot.strategySource = document.strategiesOrEmpty().isEmpty() ? null : "REGISTER_INITIAL";
        }
    }

    /**
     * A null list is rejected; an empty list is accepted and clears the strategy. The one-element
     * array carries the merged timeout out of the commit callback so it can be applied after the
     * lock is released.
     */
    public final boolean applyStrategySyncResponse(SyncResponse response) {
        if (!hasValidStrategies(response.strategies)) {
            return false;
        }
        Integer[] timeoutSec = new Integer[1];
        boolean updated;
        synchronized (IdentityStateStore.storeLock) {
            updated = store.commitSnapshot("strategy_sync_response", snapshot -> {
                mergeStrategySync(response, timeoutSec, snapshot);
            }, false);
        }

        if (updated) {
            if (timeoutSec[0] != null && timeoutSec[0] > 0) {
                FeatureCollector.DEFAULT_TIMEOUT_SEC = timeoutSec[0];
            } else {
                FeatureCollector.DEFAULT_TIMEOUT_SEC = 300;
            }
        }
        return updated;
    }

    /**
     * An initial strategy from register is treated as an empty previous document. It is therefore
     * never preserved, and any non-empty sync counts as a change.
     */
    public static void mergeStrategySync(SyncResponse response, Integer[] timeoutSec, V2IdentitySnapshot snapshot) {
            boolean wasRegisterInitial = "REGISTER_INITIAL".equals(snapshot.strategySource);
            FsCollectionStrategyDocument previousDocument =
                    wasRegisterInitial || snapshot.strategyDocument == null
                            ? toDocument(null)
                            : snapshot.strategyDocument;

            FsCollectionStrategyDocument newDocument;
            if (response.strategies != null && !response.strategies.isEmpty()) {
                FsCollectionStrategy candidate = toStrategy(response.strategies.get(0));
                List<FsCollectionStrategy> previousStrategies = previousDocument.strategiesOrEmpty();
                boolean canPreserveCompleteCurrentStrategy = false;
                // Keeps the existing document object, with its feature set and schedule, when the
                // trimmed code and version match. A repeated sync of the same strategy therefore
                // does not rebuild it.
                if (!wasRegisterInitial && previousStrategies.size() == 1) {
                    FsCollectionStrategy current = previousStrategies.get(0);
                    canPreserveCompleteCurrentStrategy = current != null
                            && candidate != null
                            && Objects.equals(trimToNull(current.strategyCode), trimToNull(candidate.strategyCode))
                            && Objects.equals(trimToNull(current.strategyVersion), trimToNull(candidate.strategyVersion));
                }
                if (canPreserveCompleteCurrentStrategy) {
                    newDocument = previousDocument;
                } else {
                    newDocument = response.strategies.isEmpty()
                            ? toDocument(null)
                            : toDocument(Collections.singletonList(response.strategies.get(0)));
                }
            } else {
                newDocument = toDocument(null);
            }

            // Compares old and new by trimmed code and version only. Example: A/3 against A/4 is a
            // change; two empty documents are the same; empty against one strategy is a change.
            List<FsCollectionStrategy> leftList = previousDocument.strategiesOrEmpty();
            List<FsCollectionStrategy> rightList = newDocument.strategiesOrEmpty();
            boolean sameDocument;
            if (leftList.isEmpty() && rightList.isEmpty()) {
                sameDocument = true;
            } else if (leftList.size() == 1 && rightList.size() == 1) {
                FsCollectionStrategy left = leftList.get(0);
                FsCollectionStrategy right = rightList.get(0);
                sameDocument = left != null
                        && right != null
                        && Objects.equals(trimToNull(left.strategyCode), trimToNull(right.strategyCode))
                        && Objects.equals(trimToNull(left.strategyVersion), trimToNull(right.strategyVersion));
            } else {
                sameDocument = false;
            }

            boolean strategyChanged = !sameDocument;
            // Leaving the initial state also clears the report anchor when nothing else changed.
            // Example: an initial strategy followed by an empty sync compares as empty against
            // empty, so the epoch stays but the anchor resets.
            boolean resetReportAnchor = wasRegisterInitial || strategyChanged;
            snapshot.strategyDocument = newDocument;
            snapshot.strategyVersions = toVersionMap(newDocument);
            // Cleared after every sync, so describeStrategy reports the new document and
            // tryConsumeInitialStrategy no longer commits anything.
            snapshot.strategySource = null;
            if (strategyChanged) {
                // Example: epoch 0 becomes 1, and epoch 5 becomes 6.
                long current = snapshot.strategyEpoch;
                // Restarts at 1 when the epoch is unset or would overflow.
                snapshot.strategyEpoch = current <= 0 || current == Long.MAX_VALUE ? 1L : current + 1L;
            }
            if (resetReportAnchor) {
                snapshot.lastReportStrategyCode = null;
                snapshot.lastReportAtMs = 0L;
            }
            // Each field takes the response value when it is non-null and the previous one
            // otherwise. reportIntervalSeconds always comes from the old config, so a sync never
            // changes it. With no previous config, omitted fields end up null.
            if (response.globalConfig != null) {
                GlobalConfig oldConfig = snapshot.globalConfig;
                GlobalConfig merged = new GlobalConfig();
                merged.rsaPrivateKeyPem = response.globalConfig.rsaPrivateKeyPem != null
                        ? response.globalConfig.rsaPrivateKeyPem
                        : oldConfig != null ? oldConfig.rsaPrivateKeyPem : null;
                merged.reportIntervalSeconds = oldConfig != null ? oldConfig.reportIntervalSeconds : null;
                merged.strategySyncIntervalSec = response.globalConfig.strategySyncIntervalSec != null
                        ? response.globalConfig.strategySyncIntervalSec
                        : oldConfig != null ? oldConfig.strategySyncIntervalSec : null;
                merged.maxStrategyCollectTimeoutSec = response.globalConfig.maxStrategyCollectTimeoutSec != null
                        ? response.globalConfig.maxStrategyCollectTimeoutSec
                        : oldConfig != null ? oldConfig.maxStrategyCollectTimeoutSec : null;
                snapshot.globalConfig = merged;
            }
            snapshot.updatedAtMs = System.currentTimeMillis();

            // Read from the merged config, so an earlier timeout stays in force when the sync
            // response omits it.
            timeoutSec[0] = snapshot.globalConfig != null ? snapshot.globalConfig.maxStrategyCollectTimeoutSec : null;
    }

    /**
     * Acts only on a still-unconsumed initial strategy. When an id is given, it must equal the
     * stored fingerprint after trimming, so a consume aimed at an earlier identity leaves a newer
     * registration untouched.
     */
    public static void resetInitialStrategy(String fingerprintId, V2IdentitySnapshot snapshot) {
            if (!"REGISTER_INITIAL".equals(snapshot.strategySource)) {
                return;
            }
            if (fingerprintId != null && !fingerprintId.equals(trimToNull(snapshot.fingerprintId))) {
                return;
            }
            FsCollectionStrategyDocument emptyDocument = toDocument(null);
            snapshot.strategyDocument = emptyDocument;
            snapshot.strategyVersions = toVersionMap(emptyDocument);
            snapshot.strategySource = null;
            snapshot.lastReportStrategyCode = null;
            snapshot.lastReportAtMs = 0L;
            snapshot.updatedAtMs = System.currentTimeMillis();
    }

    /**
     * Accepts exactly zero or one entry. A single entry needs a non-null version and a code that
     * toStrategy accepts; two or more entries are always rejected.
     */
    public static boolean hasValidStrategies(List<Strategy> strategies) {
        if (strategies == null) {
            return false;
        }
        if (strategies.isEmpty()) {
            return true;
        }
        return strategies.size() == 1
                && strategies.get(0) != null
                && strategies.get(0).strategyVersion != null
                && toStrategy(strategies.get(0)) != null;
    }

    /**
     * Returns null for a null spec or a blank code. Otherwise it builds a strategy whose version
     * is the spec's version as text, or "1" when the spec has none.
     */
    public static FsCollectionStrategy toStrategy(Strategy spec) {
        if (spec == null) {
            return null;
        }
        String strategyCode = trimToNull(spec.strategyCode);
        if (strategyCode == null) {
            return null;
        }
        FsCollectionStrategy strategy = new FsCollectionStrategy();
        strategy.strategyCode = strategyCode;
        strategy.strategyVersion = spec.strategyVersion != null ? String.valueOf(spec.strategyVersion) : "1";
        strategy.enabled = spec.enabled;
        strategy.priority = spec.priority;

        List<FsFeatureCollectionSpec> featureSet;
        // An explicit non-empty featureSet wins. Otherwise each feature code is expanded through
        // FeatureKeys.resolveKeys into required ON_STARTUP specs, deduplicated in first-seen
        // order. Example: codes X and Y that both resolve to key k yield one spec for k.
        if (spec.featureSet != null && !spec.featureSet.isEmpty()) {
            featureSet = spec.featureSet;
        } else if (spec.featureCodes != null && !spec.featureCodes.isEmpty()) {
            Set<String> allKeys = new LinkedHashSet<>();
            for (String code : spec.featureCodes) {
                allKeys.addAll(FeatureKeys.resolveKeys(code));
            }
            List<FsFeatureCollectionSpec> resolved = new ArrayList<>();
            for (String key : allKeys) {
                FsFeatureCollectionSpec featureSpec = new FsFeatureCollectionSpec();
                featureSpec.featureCode = key;
                featureSpec.required = Boolean.TRUE;
                featureSpec.collectionTiming = "ON_STARTUP";
                resolved.add(featureSpec);
            }
            featureSet = resolved;
        } else {
            featureSet = spec.featureSet;
        }

        // Reached only when featureSet is null and featureCodes is null or empty, so the result is
        // an empty list. This keeps featureSet non-null for callers.
        if (featureSet == null) {
            List<FsFeatureCollectionSpec> normalized = new ArrayList<>();
            if (spec.featureCodes != null) {
                Set<String> allKeys = new LinkedHashSet<>();
                for (String code : spec.featureCodes) {
                    if (code != null && !code.trim().isEmpty()) {
                        allKeys.addAll(FeatureKeys.resolveKeys(code));
                    }
                }
                for (String key : allKeys) {
                    FsFeatureCollectionSpec featureSpec = new FsFeatureCollectionSpec();
                    featureSpec.featureCode = key;
                    featureSpec.required = Boolean.TRUE;
                    featureSpec.collectionTiming = "ON_STARTUP";
                    normalized.add(featureSpec);
                }
            }
            featureSet = normalized;
        }
        strategy.featureSet = featureSet;

        FsSchedule localSchedule;
        // Only a positive interval is carried over, and the copy holds nothing else from the
        // remote schedule. A missing or non-positive interval falls back to a single immediate
        // collection.
        if (spec.schedule != null && spec.schedule.intervalSeconds != null
                && spec.schedule.intervalSeconds > 0) {
            localSchedule = new FsSchedule();
            localSchedule.intervalSeconds = spec.schedule.intervalSeconds;
        } else {
            localSchedule = new FsSchedule();
            localSchedule.initialDelayMs = 0L;
            localSchedule.maxCollectionsPerSession = 1;
        }
        strategy.schedule = localSchedule;

        // reportConfig is copied as-is. reportingConfig prefers the remote reportingConfig, then
        // reportConfig, and finally a default that reports immediately and on background.
        FsReportingConfig report = spec.reportConfig;
        strategy.reportConfig = report;
        FsReportingConfig repConfig;
        FsReportingConfig remoteReportingConfig = spec.reportingConfig;
        if (remoteReportingConfig != null) {
            repConfig = remoteReportingConfig;
        } else if (report != null) {
            repConfig = report;
        } else {
            repConfig = new FsReportingConfig();
            repConfig.reportImmediately = Boolean.TRUE;
            repConfig.reportOnBackground = Boolean.TRUE;
        }
        strategy.reportingConfig = repConfig;
        return strategy;
    }

    /**
     * Maps each non-blank code, kept untrimmed as the key, to its version as an int. A blank or
     * unparseable version becomes 1. Example: "2" gives 2, while "v2" gives 1. A later duplicate
     * code overwrites an earlier one while keeping its first position.
     */
    public static LinkedHashMap<String, Integer> toVersionMap(FsCollectionStrategyDocument document) {
        LinkedHashMap<String, Integer> versions = new LinkedHashMap<>();
        for (FsCollectionStrategy strategy : document.strategiesOrEmpty()) {
            if (strategy == null || strategy.strategyCode == null || strategy.strategyCode.trim().isEmpty()) {
                continue;
            }
            int version = 1;
            if (strategy.strategyVersion != null && !strategy.strategyVersion.trim().isEmpty()) {
                try {
                    version = Integer.parseInt(strategy.strategyVersion.trim());
                } catch (Exception ignored) {
                }
            }
            versions.put(strategy.strategyCode, version);
        }
        return versions;
    }

    /**
     * Returns null for null or all-whitespace input, and the trimmed text otherwise.
     */
    public static String trimToNull(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
