/*
 * Turns a list of feature specs into one blocking collection call that returns a JSON string, or
 * "{}" on any failure. Each spec's featureCode is resolved through FeatureKeys into collection
 * keys, and sampling configs are kept only for keys listed in SamplingDefaults.PRESETS. Configs
 * are then unified per capability group by applyGroupSampling. estimateTimeoutSec then sizes a
 * wait, which is capped by DEFAULT_TIMEOUT_SEC and the caller's cycle budget. A CollectTask runs
 * on the shared DeviceInfoCollector worker pool while the caller waits on a latch. Results that
 * arrive after the wait has expired are logged and dropped.
 */
package device.probe;

import android.content.Context;
import android.os.SystemClock;

import com.veltavia.sdk.collect.KeysConfig;
import com.veltavia.sdk.collect.strategy.model.FsFeatureCollectionSpec;
import com.veltavia.sdk.collect.strategy.model.FsSamplingConfig;
import com.veltavia.sdk.logging.FSLogger;
import executor.TaskDispatcher;
import collect.schedule.SamplingDefaults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * FeatureCollector exposes synchronous feature collection entry points.
 */
public final class FeatureCollector {
  private static final String TAG = "VeltaVia/Collect";

  /**
   * Read once per call; a value of zero or less falls back to 300, and anything below 15 is raised
   * to 15 before it caps the estimate.
   */
  public static volatile int DEFAULT_TIMEOUT_SEC = 300;

  /**
   * Capability groups used by applyGroupSampling; estimateTimeoutSec tests the same key lists as
   * string literals, so a change here has to be mirrored there.
   */
  public static final String[][] sampleGroups = new String[][]{
      new String[]{
          "touch_pressure_distribution",
          "touch_radius_distribution",
          "touch_trajectory_entropy",
          "touch_timing_jitter"
      },
      new String[]{
          "cell_signal_rsrp",
          "cell_signal_rsrq",
          "cell_signal_sinr",
          "cell_signal_correlation",
          "cell_signal_entropy"
      },
      new String[]{
          "cell_id_sequence",
          "cell_handover_pattern"
      }
  };

  /**
   * Blocks the calling thread for up to timeoutSec. It returns "{}" for null or empty specs, a
   * null context, no resolvable keys, a listener code other than "200", a timeout or an interrupt.
   */
  public static String collectFeatures(Context context, List<FsFeatureCollectionSpec> specs, int cycleBudgetSec) {
    if (specs == null || specs.isEmpty()) {
      return "{}";
    }
    if (context == null) {
      FSLogger.w(TAG, "event=collect result=fail reason=context_null");
      return "{}";
    }

    int requestedKeyCount = specs.size();
    LinkedHashSet<String> normalizedKeySet = new LinkedHashSet<>();
    LinkedHashMap<String, FsSamplingConfig> samplingByKey = new LinkedHashMap<>();
    Set<String> ignoredSamplingKeys = new LinkedHashSet<>();

    // Keys keep first-seen order and are deduplicated; if two specs resolve to the same key, the
    // later spec's sampling config replaces the earlier one.
    for (FsFeatureCollectionSpec spec : specs) {
      if (spec == null || spec.featureCode == null || spec.featureCode.trim().isEmpty()) {
        continue;
      }

      List<String> resolved = FeatureKeys.resolveKeys(spec.featureCode);
      if (resolved.isEmpty()) {
        FSLogger.w(TAG, "event=collect result=skip reason=unknown_featureCode raw=" + spec.featureCode, null);
        continue;
      }
      normalizedKeySet.addAll(resolved);

      if (spec.samplingConfig == null) {
        continue;
      }

      // A config attached to a group code such as "cell_signal_rsrp/rsrq/sinr" is recorded for
      // every resolved key that has a preset.
      for (String normalizedKey : resolved) {
        boolean eligibleForSampling = normalizedKey != null
            && SamplingDefaults.PRESETS.containsKey(normalizedKey);
        if (eligibleForSampling) {
          // Grouped feature codes share the same sampling config across their resolved keys.
          samplingByKey.put(normalizedKey, spec.samplingConfig);
        } else {
          // Keys with no entry in SamplingDefaults.PRESETS drop the config; they are only counted
          // for the log.
          ignoredSamplingKeys.add(normalizedKey);
        }
      }
    }

    ArrayList<String> keys = new ArrayList<>(normalizedKeySet);
    String[] keysArray = keys.toArray(new String[0]);
    // Reached when every spec was null, blank or unresolvable.
    if (keysArray.length == 0) {
      return "{}";
    }

    LinkedHashMap<String, FsSamplingConfig> effectiveSampling = applyGroupSampling(keys, samplingByKey);
    int configuredTimeout = DEFAULT_TIMEOUT_SEC;
    // Example: DEFAULT_TIMEOUT_SEC 300 and an estimate of 42 give min(300, 42) = 42; a
    // cycleBudgetSec of 30 then lowers timeoutSec to 30.
    int configuredOrDefault = configuredTimeout > 0 ? configuredTimeout : 300;
    int configuredCeiling = Math.max(15, configuredOrDefault);
    int estimatedTimeout = estimateTimeoutSec(keys, effectiveSampling);
    int hardMax = Math.max(15, estimatedTimeout);
    // estimateTimeoutSec already includes a 15s base buffer; the resolved timeout is the
    // smaller of the configured ceiling and that estimate.
    int resolvedTimeoutSec = Math.min(configuredCeiling, hardMax);
    int timeoutSec = resolvedTimeoutSec;
    // A budget of zero or less means no budget, so the resolved timeout stands.
    if (cycleBudgetSec > 0) {
      timeoutSec = Math.min(timeoutSec, cycleBudgetSec);
    }
    
    int estimatedTimeoutSec = estimateTimeoutSec(keys, effectiveSampling);
    long wallStartedAt = System.currentTimeMillis();
    FSLogger.i(TAG, "event=collect phase=wait_start result=ready"
        + " requestedKeyCount=" + requestedKeyCount
        + " normalizedKeyCount=" + keys.size()
        + " configuredSamplingCount=" + effectiveSampling.size()
        + " ignoredSamplingConfigCount=" + ignoredSamplingKeys.size()
        + " estimatedTimeoutSec=" + estimatedTimeoutSec
        + " resolvedTimeoutSec=" + resolvedTimeoutSec
        + " budgetSec=" + cycleBudgetSec
        + " timeoutSec=" + timeoutSec
        + " timeoutCapped=" + (estimatedTimeoutSec > timeoutSec)
        + " cycleBudgetApplied=" + (cycleBudgetSec > 0 && cycleBudgetSec < resolvedTimeoutSec)
        + " executionMode=serial");

    // The worker writes code and payload before countDown, and a successful await sees those
    // writes because of the latch's happens-before guarantee.
    final String[] result = new String[2];
    final CountDownLatch latch = new CountDownLatch(1);
    final AtomicBoolean timedOut = new AtomicBoolean(false);
    // Lets only one of the two sides log the discarded late result: the callback thread or the
    // timed-out caller.
    final AtomicBoolean lateCallbackDiscarded = new AtomicBoolean(false);
    final int capturedTimeoutSec = timeoutSec;

    // 内部预算比外部阻塞等待短 1 秒，让 collect task 有机会在调用方超时前先返回结果。
    final long collectTimeoutMs = Math.max(1L, TimeUnit.SECONDS.toMillis(timeoutSec) - 1000L);
    final long nowRealtime = SystemClock.elapsedRealtime();
    // Example: timeoutSec 30 gives 29000 ms and timeoutSec 1 gives max(1, 0) = 1 ms; the
    // comparison stops now + timeout from overflowing and pins the deadline to Long.MAX_VALUE
    // instead.
    final long collectDeadlineRealtimeMs = (collectTimeoutMs >= Long.MAX_VALUE - nowRealtime)
        ? Long.MAX_VALUE
        : nowRealtime + collectTimeoutMs;

    DeviceInfoCollector collector;
    // Lazily creates the process-wide collector under its class lock, so concurrent callers share
    // one instance and one worker pool.
    synchronized (DeviceInfoCollector.class) {
      if (DeviceInfoCollector.sInstance == null) {
        DeviceInfoCollector.sInstance = new DeviceInfoCollector();
      }
      collector = DeviceInfoCollector.sInstance;
    }

    // May run on the worker thread after the caller has already returned; a null payload is stored
    // as "{}" so later length checks cannot fail.
    DeviceInfoCollector.CollectCallback callback = new DeviceInfoCollector.CollectCallback() {
      @Override
      public void onResult(String code, String dataJson) {
        result[0] = code;
        result[1] = dataJson != null ? dataJson : "{}";
        latch.countDown();
        // Logs only when the caller has already given up, and the flag keeps the caller's own
        // check at the timeout branch from logging again.
        if (timedOut.get() && lateCallbackDiscarded.compareAndSet(false, true)) {
          FSLogger.w(TAG, "event=collect phase=late_callback result=discarded"
              + " reason=caller_already_timed_out costMs=" + (System.currentTimeMillis() - wallStartedAt)
              + " timeoutSec=" + capturedTimeoutSec
              + " listenerCode=" + code
              + " collectedBytes=" + result[1].length(), null);
        }
      }
    };

    // The task receives its own map instance, while the FsSamplingConfig values inside it are the
    // same objects.
    LinkedHashMap<String, FsSamplingConfig> samplingCopy = new LinkedHashMap<>(effectiveSampling);
    Executor executor = collector.workerPool;
    CollectTask task = new CollectTask(collector, keysArray, context, callback, collectDeadlineRealtimeMs,
        samplingCopy);
    // The task gets the absolute deadline, not a duration, so time spent waiting in the pool queue
    // counts against its budget.
    executor.execute(new TaskDispatcher.LaneRunnable("collect", task));

    try {
      boolean completed = latch.await(timeoutSec, TimeUnit.SECONDS);
      if (completed) {
        // Any listener code other than "200", including null, yields "{}" even if a payload
        // arrived.
        String payload = "200".equals(result[0]) ? result[1] : "{}";
        FSLogger.i(TAG, "event=collect result=success costMs=" + (System.currentTimeMillis() - wallStartedAt)
            + " timeoutSec=" + timeoutSec
            + " listenerCode=" + (result[0] != null ? result[0] : "-")
            + " collectedBytes=" + (payload != null ? payload.length() : 0));
        return payload;
      }

      // From here on, a callback that completes sees timedOut and logs the discard itself.
      timedOut.set(true);
      FSLogger.w(TAG, "event=collect result=fail reason=timeout costMs=" + (System.currentTimeMillis() - wallStartedAt)
        + " timeoutSec=" + timeoutSec
        + " estimatedTimeoutSec=" + estimatedTimeoutSec
        + " timeoutCapped=" + (estimatedTimeoutSec > timeoutSec)
        + " normalizedKeyCount=" + keys.size()
        + " returnPayload=empty_json"
        + " backgroundCollectionContinues=true", null);

      // Covers a callback that counted down between the await expiring and timedOut being set;
      // that callback saw false and did not log.
      if (latch.getCount() == 0L && lateCallbackDiscarded.compareAndSet(false, true)) {
        String payload = result[1] != null ? result[1] : "{}";
        FSLogger.w(TAG, "event=collect phase=late_callback result=discarded"
            + " reason=caller_already_timed_out costMs=" + (System.currentTimeMillis() - wallStartedAt)
            + " timeoutSec=" + timeoutSec
            + " listenerCode=" + (result[0] != null ? result[0] : "-")
            + " collectedBytes=" + payload.length(), null);
      }
    } catch (InterruptedException e) {
      FSLogger.w(TAG, "event=collect result=fail reason=interrupted costMs=" + (System.currentTimeMillis() - wallStartedAt)
          + " timeoutSec=" + timeoutSec, e);
      // Restores the interrupt flag that await cleared, so callers up the stack can still see it.
      Thread.currentThread().interrupt();
    }

    return "{}";
  }

  /**
   * If multiple keys in the same capability group are present, apply the config with the
   * smallest positive timeoutMs to every key of that group.
   */
  public static LinkedHashMap<String, FsSamplingConfig> applyGroupSampling(
      ArrayList<String> keys,
      LinkedHashMap<String, FsSamplingConfig> base) {
    // Starts from a copy of base, so keys outside any group, and grouped keys whose group has no
    // positive timeout, keep their own configs.
    LinkedHashMap<String, FsSamplingConfig> out = new LinkedHashMap<>(base);
    HashSet<String> keySet = new HashSet<>(keys);

    // Example: the touch keys are present with timeouts 5000, 3000 and none; the 3000 config is
    // then assigned to all three, including the one that had no config.
    for (String[] group : sampleGroups) {
      FsSamplingConfig chosen = null;
      int minTimeout = Integer.MAX_VALUE;
      for (String key : group) {
        if (!keySet.contains(key)) {
          continue;
        }
        FsSamplingConfig config = base.get(key);
        // A strict comparison means that on equal timeouts the key listed first in the group wins.
        if (config != null && config.timeoutMs != null && config.timeoutMs > 0
            && config.timeoutMs < minTimeout) {
          minTimeout = config.timeoutMs;
          chosen = config;
        }
      }
      if (chosen != null) {
        for (String key : group) {
          if (keySet.contains(key)) {
            out.put(key, chosen);
          }
        }
      }
    }
    return out;
  }

  /**
   * Sums per-key sampling budgets in whole seconds on top of a 15 s base; a result of 15 means no
   * key needed sampling time.
   */
  public static int estimateTimeoutSec(
      ArrayList<String> keys,
      LinkedHashMap<String, FsSamplingConfig> samplingMap) {
    // Starts with a 15s base buffer.
    long totalSec = 15L;
    HashSet<String> coveredGroups = new HashSet<>();
    // Re-applies the group merge, so callers may pass either raw or already-merged maps.
    LinkedHashMap<String, FsSamplingConfig> effective = applyGroupSampling(keys, samplingMap);

    for (String key : keys) {
      boolean eligibleForSampling = key != null
          && SamplingDefaults.PRESETS.containsKey(key);
      if (!eligibleForSampling) {
        continue;
      }

      FsSamplingConfig config = effective.get(key);
      // Keys with no explicit config are still counted, through SamplingDefaults.withDefaults.
      FsSamplingConfig resolved = SamplingDefaults.withDefaults(key, config);

      String groupKey = null;
      if ("touch_pressure_distribution".equals(key)
          || "touch_radius_distribution".equals(key)
          || "touch_trajectory_entropy".equals(key)
          || "touch_timing_jitter".equals(key)) {
        // The group key includes all three parameters, so members of one group with different
        // effective settings are each counted separately.
        groupKey = "touch:" + resolved.sampleCount + ":" + resolved.intervalMs + ":" + resolved.timeoutMs;
      } else if ("cell_signal_rsrp".equals(key)
          || "cell_signal_rsrq".equals(key)
          || "cell_signal_sinr".equals(key)
          || "cell_signal_correlation".equals(key)
          || "cell_signal_entropy".equals(key)) {
        groupKey = "cell_signal:" + resolved.sampleCount + ":" + resolved.intervalMs + ":" + resolved.timeoutMs;
      } else if ("cell_id_sequence".equals(key)
          || "cell_handover_pattern".equals(key)) {
        groupKey = "cell_topology_sequence:" + resolved.sampleCount + ":" + resolved.intervalMs + ":" + resolved.timeoutMs;
      }

      // Keys of one group sharing the same sampling parameters are counted once.
      if (groupKey != null && !coveredGroups.add(groupKey)) {
        continue;
      }
      // Round the per-key budget up to whole seconds.
      long keyBudgetMs = SamplingDefaults.computeTimeoutMs(resolved);
      if (keyBudgetMs > 0L) {
        // Ceiling division: 2500 ms becomes 3 s and 3000 ms stays 3 s.
        long roundedUp = (keyBudgetMs / 1000L) + ((keyBudgetMs % 1000L) == 0L ? 0L : 1L);
        // Clamp to the int range.
        long capped = Math.min(Integer.MAX_VALUE, roundedUp);
        totalSec += capped;
      }
    }

    // The total is a long so that many large budgets cannot overflow; it is clamped back into [15,
    // Integer.MAX_VALUE].
    long bounded = Math.min(Integer.MAX_VALUE, Math.max(15L, totalSec));
    return (int) bounded;
  }
  
  /**
   * Builds one spec per rule key with no sampling config, so every sampled key uses its
   * SamplingDefaults values.
   */
  public static String collectAllFeatures(Context context) {
    ArrayList<String> allKeys = new ArrayList<>();
    for (String key : KeysConfig.ALL_RULE_KEYS) {
      allKeys.add(key);
    }
    if (allKeys.isEmpty()) {
      return "{}";
    }

    ArrayList<FsFeatureCollectionSpec> specs = new ArrayList<>(allKeys.size());
    for (String key : allKeys) {
      FsFeatureCollectionSpec spec = new FsFeatureCollectionSpec();
      spec.featureCode = key;
      specs.add(spec);
    }
    // A budget of 0 leaves only the configured ceiling and the estimate to limit the wait.
    return collectFeatures(context, specs, 0);
  }
}
