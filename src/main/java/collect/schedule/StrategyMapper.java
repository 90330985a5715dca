package collect.schedule;

import com.veltavia.sdk.collect.strategy.model.FsCollectionStrategy;
import com.veltavia.sdk.collect.strategy.model.FsSchedule;
import com.veltavia.sdk.collect.strategy.model.FsScheduleConfig;

import java.util.Locale;

/** Turns a strategy's raw schedule and report settings into what StrategyScheduler runs. */
public final class StrategyMapper {

  /** Batch settings of a strategy's reports. */
  public static final class ReportPolicy {
    /** Collections per cycle, at least 1. */
    public int batchSize;
  }

  public static ScheduleSpec scheduleSpecOf(FsCollectionStrategy strategy) {
    final FsSchedule schedule = strategy.schedule != null ? strategy.schedule : new FsSchedule();
    final FsScheduleConfig config = strategy.scheduleConfig != null ? strategy.scheduleConfig : new FsScheduleConfig();
    final ScheduleSpec spec = new ScheduleSpec();
    // A missing or unknown scheduleType gives the default type 4, which runs like a one-shot
    // (after delayMs) and repeats when an interval is set.
    final String raw = strategy.scheduleType != null ? strategy.scheduleType.trim().toUpperCase(Locale.ROOT) : "";
    switch (raw) {
      case "ONE_SHOT": case "ON_STARTUP": case "DELAYED": spec.type = 1; break;
      case "PERIODIC": spec.type = 2; break;
      case "TRUST_LEVEL": case "ON_TRUST_LEVEL": spec.type = 3; break;
      default: spec.type = 4;
    }
    // Same order of precedence as the firstDelaySource log; only positive values count.
    if (config.intervalSeconds != null && config.intervalSeconds > 0) {
      spec.periodMs = config.intervalSeconds * 1000L;
    } else if (schedule.intervalSeconds != null && schedule.intervalSeconds > 0) {
      spec.periodMs = schedule.intervalSeconds * 1000L;
    } else if (schedule.periodicIntervalMs != null && schedule.periodicIntervalMs > 0) {
      spec.periodMs = schedule.periodicIntervalMs;
    }
    if (spec.type != 3) {
      spec.delayMs = config.delayMs != null ? config.delayMs
          : schedule.delayMs != null ? schedule.delayMs
          : schedule.initialDelayMs != null ? schedule.initialDelayMs : 0L;
    }
    // No limit set leaves the runs to the interval: a strategy without one still runs once.
    spec.maxRuns = schedule.maxCollectionsPerSession != null
        ? Math.max(1, schedule.maxCollectionsPerSession) : Integer.MAX_VALUE;
    final Boolean triggerOnStart = config.triggerOnStart != null ? config.triggerOnStart : schedule.triggerOnStart;
    spec.triggerOnStart = !Boolean.FALSE.equals(triggerOnStart);
    spec.requireChallenge = Boolean.TRUE.equals(config.requireChallenge);
    spec.trustLevel = config.onTrustLevel != null && !config.onTrustLevel.trim().isEmpty() ? config.onTrustLevel : null;
    spec.active = (spec.type == 2 ? spec.periodMs : spec.delayMs) <= 0;
    return spec;
  }

  public static ReportPolicy reportPolicyOf(FsCollectionStrategy strategy) {
    Integer batchSize = strategy.reportingConfig != null ? strategy.reportingConfig.batchSize : null;
    if (batchSize == null && strategy.reportConfig != null) {
      batchSize = strategy.reportConfig.batchSize;
    }
    final ReportPolicy policy = new ReportPolicy();
    policy.batchSize = batchSize != null ? Math.max(1, batchSize) : 1;
    return policy;
  }
}
