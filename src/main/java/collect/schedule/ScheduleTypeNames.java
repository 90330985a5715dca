package collect.schedule;

/**
 * Log names of the schedule types that StrategyMapper resolves: 1 a one-shot start-up or delayed
 * run, 2 periodic, 3 waiting for a trust level, 4 the default for a missing or unsupported type.
 */
public final class ScheduleTypeNames {

  public static String typeName(int type) {
    switch (type) {
      case 1: return "ONE_SHOT";
      case 2: return "PERIODIC";
      case 3: return "TRUST_LEVEL";
      case 4: return "DEFAULT";
      default: return "UNKNOWN";
    }
  }
}
