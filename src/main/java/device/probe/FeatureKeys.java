/*
 * Maps free-form feature codes to the collection keys that FeatureCollector uses. A code is tried
 * first as an exact key, then in snake_case, then with a "G<digits>_" prefix removed, and finally
 * against fixed multi-key groups. The known-key set is built lazily, once, under the class lock
 * and shared through a volatile field. Group names are stored in the same normalized form that
 * lookups produce.
 */
package device.probe;

import com.veltavia.sdk.collect.KeysConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * featureCode 与采集键的解析工具
 *
 * featureCode 支持三种输入
 *    a) 明确已知的底层采集键，来自 FeatureKeys.KNOWN
 *    b) 直接写底层采集键但大小写不一致或使用连字符空格等，规整为 snake_case 后再判定
 *    c) 带 G+数字+下划线 前缀的特征码，去除前缀并规整后再查已知键与分组映射
 */
public final class FeatureKeys {

  /** 已知的底层采集键集合，延迟加载 */
  public static volatile Set<String> KNOWN = null;

  /**
   * 解析 featureCode 返回底层键列表
   * 规则
   * - 命中已知键返回单元素列表
   * - 先按 snake_case 规范化查已知键，再去除前缀规范化后查已知键与分组映射
   * - 命中分组映射返回多个键
   * - 未命中返回空列表
   */
  public static List<String> resolveKeys(String featureCode) {
    if (featureCode == null) {
      return Collections.emptyList();
    }
    String raw = featureCode.trim();
    if (raw.isEmpty()) {
      return Collections.emptyList();
    }

    // 命中已知键直接返回
    Set<String> known = KNOWN;
    // Does the same lazy load as getKnownKeys; later steps call that method and get the same set.
    if (known == null) {
      synchronized (FeatureKeys.class) {
        if (KNOWN == null) {
          KNOWN = loadKnownKeys();
        }
        known = KNOWN;
      }
    }
    if (known.contains(raw)) {
      return Collections.singletonList(raw);
    }

    // 规整为 snake_case 后再识别，用于直接写底层键但格式不一致的场景
    String snake = toSnakeCase(raw);
    // Example: "cellSignalRsrp" or "Cell-Signal RSRP" both become "cell_signal_rsrp" and match
    // here.
    if (getKnownKeys().contains(snake)) {
      return Collections.singletonList(snake);
    }

    // 去除 G+数字+下划线 前缀并规整后，先查已知键，再查分组映射
    String normalized = normalizeFeatureCode(raw);
    // Example: "G15_CellSignalRsrp" loses "G15_" and becomes "cell_signal_rsrp"; only this step
    // removes the prefix.
    if (getKnownKeys().contains(normalized)) {
      return Collections.singletonList(normalized);
    }
    // Group names keep their '/' separators, so "G3_cell_signal_rsrp/rsrq/sinr" resolves to three
    // keys.
    String[] groupKeys = KEY_GROUPS.get(normalized);
    if (groupKeys != null && groupKeys.length > 0) {
      List<String> list = new ArrayList<String>(groupKeys.length);
      Collections.addAll(list, groupKeys);
      // Callers receive a read-only copy, which keeps the shared arrays in KEY_GROUPS from being
      // changed through the result.
      return Collections.unmodifiableList(list);
    }

    // 未识别
    return Collections.emptyList();
  }

  /** 加载已知键集合 */
  public static Set<String> loadKnownKeys() {
    // Fixed primitive keys plus every rule key from KeysConfig; any overlap collapses in the set.
    Set<String> s = new HashSet<>();
    // 基元键
    s.add("sensor_event");
    s.add("sensor_accel_raw_100f");
    s.add("sensor_gyro_raw_100f");
    s.add("battery_voltage_curve");
    s.add("proc_version");
    s.add("proc_cmdline");
    s.add("file_probe_qemu_pipe");
    s.add("file_probe_dockerenv");
    s.add("proc_cgroup_info");
    s.add("native_lib_probe");
    s.add("challenge_vibration_response");
    s.add("key_attestation_result");
    s.add("play_integrity_verdict");
    s.add("instruction_timing_pauth");
    s.add("targeted_huawei_cph_signatures");
    s.add("targeted_ali_wuying_signatures");
    s.add("targeted_tencent_cloud_signatures");
    s.add("cpu_hwcap_flags");
    s.add("gl_renderer_string");
    s.add("dev_node_probe");
    s.add("battery_status_basic");
    s.add("thermal_curve_static");
    s.add("sensor_gyro_fft_spectrum");
    s.add("sensor_fusion_stag");
    s.add("sensor_list");
    s.add("sensor_vendor_strings");

    s.add("build_brand");
    s.add("build_fingerprint");

    s.add("mount_point_analysis");
    s.add("instruction_timing_atomic");
    s.add("network_ttl_hop");
    s.add("wifi_bssid_rssi");
    s.add("server_ip_asn");

    s.add("hook_framework_xposed");
    s.add("hook_framework_frida");
    s.add("inline_hook_detection");
    s.add("root_access_probe");
    s.add("debug_flag_check");
    s.add("loaded_so_audit");
    s.add("touch_pressure_distribution");
    s.add("touch_radius_distribution");
    s.add("touch_trajectory_entropy");
    s.add("touch_timing_jitter");
    s.add("cell_signal_rsrp");
    s.add("cell_signal_rsrq");
    s.add("cell_signal_sinr");
    s.add("cell_signal_correlation");
    s.add("cell_signal_entropy");
    s.add("cell_id_sequence");
    s.add("cell_neighbor_list");
    s.add("cell_mcc_mnc_consistency");
    s.add("cell_handover_pattern");
    s.add("battery_temp_curve");
    s.add("battery_current_curve");
    s.add("battery_voltage_sag");
    s.add("battery_thermal_coupling");
    s.add("battery_level_linearity");

    // 来自 KeysConfig 的规则键
    for (String k : KeysConfig.ALL_RULE_KEYS) {
      s.add(k);
    }

    return Collections.unmodifiableSet(s);
  }

  /** 线程安全地获取 KNOWN，若未初始化则加载 */
  public static Set<String> getKnownKeys() {
    // Double-checked locking: the volatile read skips the lock once the set exists, and the check
    // inside the lock stops a second load.
    Set<String> known = KNOWN;
    if (known == null) {
      synchronized (FeatureKeys.class) {
        if (KNOWN == null) {
          KNOWN = loadKnownKeys();
        }
        known = KNOWN;
      }
    }
    return known;
  }

  /** 规整为 snake_case 小写，仅用于对用户直接输入的底层键进行容错 */
  public static String toSnakeCase(String raw) {
    // Example: "sensorAccelRaw100f" becomes "sensor_accel_raw_100f", since an underscore is
    // inserted before an uppercase letter or a digit that follows a lowercase letter.
    StringBuilder sb = new StringBuilder(raw.length() + 8);
    char prev = 0;
    for (int i = 0; i < raw.length(); i++) {
      char c = raw.charAt(i);
      // Runs of separators collapse into one underscore, and leading separators are dropped
      // because nothing has been appended yet.
      if (c == '_' || c == '-' || c == ' ') {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '_') {
          sb.append('_');
        }
      } else if (Character.isUpperCase(c)) {
        // 大写字母转为小写前面若不是下划线且前一字符为小写则加入下划线
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '_' && Character.isLowerCase(prev)) {
          // prev is the original character, so "RSRP" stays "rsrp" instead of being split into
          // single letters.
          sb.append('_');
        }
        sb.append(Character.toLowerCase(c));
      } else if (Character.isDigit(c)) {
        // 数字紧跟在小写之后也加入下划线
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '_' && Character.isLowerCase(prev)) {
          sb.append('_');
        }
        sb.append(c);
      } else {
        // Other characters such as '/' or '.' are kept and only lowercased.
        sb.append(Character.toLowerCase(c));
      }
      prev = c;
    }
    // 去除末尾下划线
    int end = sb.length();
    // Separators collapse into one underscore, so at most one trailing underscore can exist.
    if (end > 0 && sb.charAt(end - 1) == '_') {
      sb.deleteCharAt(end - 1);
    }
    return sb.toString();
  }

  /**
   * 去除空格及 G+数字+下划线 形式的前缀（如 G1_、G15_）
   * 其它情况统一小写并用下划线分隔
   */
  public static String normalizeFeatureCode(String code) {
    // Removes all spaces rather than turning them into underscores, so "build brand" becomes
    // "buildbrand" here.
    String trimmed = code.trim().replace(" ", "");
    // 去除 G+数字+下划线 形式的前缀
    if (trimmed.length() >= 3 && Character.toLowerCase(trimmed.charAt(0)) == 'g') {
      int i = 1;
      while (i < trimmed.length() && Character.isDigit(trimmed.charAt(i))) {
        i++;
      }
      // Needs at least one digit and a following underscore: "G1_x" is stripped to "x", while
      // "G_x" and "G12x" are kept whole; "g1_" becomes an empty string.
      if (i > 1 && i < trimmed.length() && trimmed.charAt(i) == '_') {
        trimmed = trimmed.substring(i + 1);
      }
    }
    return toSnakeCase(trimmed);
  }

  /**
   * Built during class initialization; the names pass through normalizeFeatureCode so they match
   * what resolveKeys computes.
   */
  public static final Map<String, String[]> KEY_GROUPS;
  static {
    Map<String, String[]> m = new HashMap<>();
    // Names without a G prefix, uppercase letters or spaces come through normalization unchanged,
    // so the literal text is the lookup key.
    m.put(normalizeFeatureCode("build_brand/build_fingerprint"),
        new String[]{"build_brand", "build_fingerprint"});
    m.put(normalizeFeatureCode("sensor_gyro_raw_100f/sensor_gyro_fft_spectrum"),
        new String[]{"sensor_gyro_raw_100f", "sensor_gyro_fft_spectrum"});
    m.put(normalizeFeatureCode("sensor_list/sensor_vendor_strings"),
        new String[]{"sensor_list", "sensor_vendor_strings"});
    m.put(normalizeFeatureCode("file_probe_qemu_pipe/file_probe_dockerenv"),
        new String[]{"file_probe_qemu_pipe", "file_probe_dockerenv"});
    m.put(normalizeFeatureCode("proc_cgroup_info/proc_version"),
        new String[]{"proc_cgroup_info", "proc_version"});
    m.put(normalizeFeatureCode("hook_framework_frida/hook_framework_xposed"),
        new String[]{"hook_framework_frida", "hook_framework_xposed"});
    m.put(normalizeFeatureCode("battery_voltage_curve/battery_temp_curve"),
        new String[]{"battery_voltage_curve", "battery_temp_curve"});
    m.put(normalizeFeatureCode("cell_signal_rsrp/rsrq/sinr"),
        new String[]{"cell_signal_rsrp", "cell_signal_rsrq", "cell_signal_sinr"});
    KEY_GROUPS = Collections.unmodifiableMap(m);
  }
}
