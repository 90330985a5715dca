/*
 * Maps feature ids to default sampling settings and merges them with what a caller requests. A
 * static block fills an insertion-ordered map once through register and exposes it read-only as
 * PRESETS. withDefaults takes sample count, interval and timeout from the request when each is
 * positive, and from the feature's preset otherwise. computeTimeoutMs turns the merged config into
 * a wait time, preferring an explicit timeout over one derived from count and interval.
 */
package collect.schedule;

import com.veltavia.sdk.collect.strategy.model.FsSamplingConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SamplingDefaults {
  /**
   * Lookups for an unregistered feature id return null, which withDefaults treats as having no
   * preset.
   */
  public static final Map<String, SamplingPreset> PRESETS;

  static {
    LinkedHashMap<String, SamplingPreset> map = new LinkedHashMap<String, SamplingPreset>();
    register(
        map,
        new SamplingPreset(100, null, 5000),
        "sensor_accel_raw_100f",
        "sensor_gyro_raw_100f");
    register(map, new SamplingPreset(10, 200, 5000), "battery_voltage_curve");
    register(map, new SamplingPreset(128, null, 5000), "sensor_gyro_fft_spectrum");
    register(map, new SamplingPreset(64, null, 3000), "sensor_fusion_stag");
    register(
        map,
        new SamplingPreset(5, 200, 2000),
        "battery_temp_curve",
        "battery_current_curve");
    register(map, new SamplingPreset(null, null, 1000), "battery_voltage_sag", "battery_thermal_coupling");
    register(map, new SamplingPreset(5, 100, 1000), "thermal_curve_static");
    register(
        map,
        new SamplingPreset(20, null, 2000),
        "touch_pressure_distribution",
        "touch_radius_distribution",
        "touch_trajectory_entropy",
        "touch_timing_jitter");
    register(
        map,
        new SamplingPreset(6, 180, null),
        "cell_signal_rsrp",
        "cell_signal_rsrq",
        "cell_signal_sinr",
        "cell_signal_correlation",
        "cell_signal_entropy");
    register(map, new SamplingPreset(6, 500, null), "cell_id_sequence", "cell_handover_pattern");
    register(map, new SamplingPreset(2, null, 1500), "server_ip_asn");
    register(map, new SamplingPreset(48, null, 2000), "challenge_vibration_response");
    PRESETS = Collections.unmodifiableMap(map);
  }

  public static FsSamplingConfig withDefaults(
      String featureId, FsSamplingConfig requestedSampling) {
    SamplingPreset preset = PRESETS.get(featureId);
    FsSamplingConfig effective = new FsSamplingConfig();
    // Unknown features get a freshly constructed config, so the requested values are dropped
    // rather than passed through.
    if (preset == null) {
      return effective;
    }

    // Requested values win only when they are positive; otherwise the preset applies.
    Integer sampleCount = requestedSampling != null ? requestedSampling.sampleCount : null;
    // For example, a request with sampleCount 0 for server_ip_asn falls back to the preset's 2,
    // while a request of 10 keeps 10.
    effective.sampleCount =
        sampleCount != null && sampleCount > 0 ? sampleCount : preset.sampleCount;

    Integer intervalMs = requestedSampling != null ? requestedSampling.intervalMs : null;
    effective.intervalMs =
        intervalMs != null && intervalMs > 0 ? intervalMs : preset.intervalMs;

    Integer timeoutMs = requestedSampling != null ? requestedSampling.timeoutMs : null;
    effective.timeoutMs =
        timeoutMs != null && timeoutMs > 0 ? timeoutMs : preset.timeoutMs;
    return effective;
  }

  /**
   * Returns 0 when count or interval is missing or non-positive. For cell_signal_rsrp defaults (6
   * samples, 180 ms, no timeout) this gives 5 × 180 + 500 = 1400 ms.
   */
  public static long computeTimeoutMs(FsSamplingConfig sampling) {
    if (sampling.timeoutMs != null && sampling.timeoutMs > 0) {
      return sampling.timeoutMs.longValue();
    }
    if (sampling.sampleCount == null
        || sampling.sampleCount <= 0
        || sampling.intervalMs == null
        || sampling.intervalMs <= 0) {
      return 0L;
    }
    // A single sample spans no intervals, so a count of 1 yields just the 500 ms margin.
    long intervals = Math.max(0L, sampling.sampleCount.intValue() - 1L);
    long interval = sampling.intervalMs.longValue();
    // Saturate instead of overflowing when adding the 500 ms margin.
    if (intervals > (Long.MAX_VALUE - 500L) / interval) {
      return Long.MAX_VALUE;
    }
    return intervals * interval + 500L;
  }

  /**
   * Every id listed in one call shares the same preset instance, and registering an id again
   * replaces its earlier preset.
   */
  public static void register(
      LinkedHashMap<String, SamplingPreset> map,
      SamplingPreset preset,
      String... featureIds) {
    for (String featureId : featureIds) {
      map.put(featureId, preset);
    }
  }

  /**
   * A null field means the preset supplies no default for that value.
   */
  public static final class SamplingPreset {
    public final Integer sampleCount;
    public final Integer intervalMs;
    public final Integer timeoutMs;

    public SamplingPreset(Integer sampleCount, Integer intervalMs, Integer timeoutMs) {
      this.sampleCount = sampleCount;
      this.intervalMs = intervalMs;
      this.timeoutMs = timeoutMs;
    }
  }
}
