package collect.schedule;

/** A strategy's schedule as StrategyMapper resolves it and StrategyScheduler runs it. */
public final class ScheduleSpec {
  /** 1 one-shot start-up / delayed, 2 periodic, 3 trust level, 4 default (ScheduleTypeNames). */
  public int type;
  /** Interval between cycles; 0 runs a single cycle. For type 2 it is also the first delay. */
  public long periodMs;
  /** First delay of every type but 2; always 0 for type 3. */
  public long delayMs;
  /** Collections per session, at least 1. */
  public int maxRuns;
  /** A type 1 strategy runs only when triggerOnStart is not false. */
  public boolean triggerOnStart;
  /** A type 3 strategy that requires a challenge is refused. */
  public boolean requireChallenge;
  /** The trust level a type 3 strategy waits for; null for any. */
  public String trustLevel;
  /** The first run starts at once, so features of every collectionTiming are collected. */
  public boolean active;
}
