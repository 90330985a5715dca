/*
 * Collects device information into one JSON report on the calling thread, handling each rule
 * string in order until the deadline held by a per-run RequestCache runs out. The outcome goes to
 * the listener as a code and a text: "200" with the report JSON on success, or "-1" with a message
 * when the context is null or collection throws. Known keys are handled inline by
 * DeviceInfoCollector, PropertyReader, CpuUsage or the native bridge. Any other key goes to
 * DeviceSignals.collectWithDeadline together with its sampling config and the shared cache. Keys
 * taking 1000 ms or more are tallied for the completion log.
 */
package device.probe;

import android.content.Context;

import com.veltavia.sdk.collect.strategy.model.FsSamplingConfig;
import com.veltavia.sdk.logging.FSLogger;
import com.veltavia.sdk.nativebridge.FsNativeBridge;
import device.probe.DeviceInfoCollector.CollectCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按规则键串行采集设备信息的任务
 * <p>
 * 逐个处理规则键并在采集期限内把结果写入上报 JSON，
 * 通过 {@link CollectCallback} 回调返回结果或异常信息。
 * </p>
 */
public final class CollectTask implements Runnable
{
    public final DeviceInfoCollector collector;
    public final String[] rules;
    public final Context context;
    /**
     * Stored as Marker and cast at each onResult call inside a try that catches RuntimeException,
     * so a failed cast is logged like a listener exception.
     */
    public final DeviceInfoCollector.Marker callback;
    /**
     * Passed into the RequestCache; the loop compares it through DeviceSignals.timeRemaining only
     * before starting a key, so a key already running is not cut short by that check.
     */
    public final long deadlineRealtimeMs;
    /**
     * Looked up for every non-empty rule, so a null map throws NullPointerException; the listener
     * then receives "-1" with "NullPointerException", because that exception carries no message.
     */
    public final Map<String, FsSamplingConfig> configs;

    /**
     * The listener is stored as DeviceInfoCollector.Marker and cast back to
     * CollectCallback at every call, so the argument must also satisfy that cast.
     */
    public CollectTask(DeviceInfoCollector collector, String[] rules, Context context, CollectCallback callback,
                long deadlineRealtimeMs, Map<String, FsSamplingConfig> configs)
    {
        this.collector = collector;
        this.rules = rules;
        this.context = context;
        this.callback = callback;
        this.deadlineRealtimeMs = deadlineRealtimeMs;
        this.configs = configs;
    }

    /**
     * 执行采集：逐个规则键采集并生成上报 JSON
     * <p>
     * 在最后阶段触发 CollectCallback.onResult() 返回结果给调用方，
     * 回调自身抛出的异常只记录日志。
     * </p>
     */
    @Override
    public final void run()
    {
        // Wall-clock start used for the total costMs in the complete and fail logs.
        final long collectStartMs = System.currentTimeMillis();
        // Null rules count as zero keys; the loop is then skipped and the listener still receives
        // "200" with "{}".
        final int keysCount = (rules != null) ? rules.length : 0;
        FSLogger.i("Collect/SDWatcher", "event=rules_collect_begin result=start keysCount=" + keysCount +
                " executionMode=serial thread=" + Thread.currentThread().getName());
        // A null context stops the run before any collection or cache is created.
        if (context == null) {
            FSLogger.w("Collect/SDWatcher",
                    "event=rules_collect result=fail reason=context_null keysCount=" + keysCount, null);
            try
            {
                ((CollectCallback) callback).onResult("-1", "context is null");
            }
            catch (RuntimeException e)
            {
                FSLogger.e("Collect/SDWatcher", "event=rules_collect_callback result=fail reason=listener_exception", e);
            }
            return;
        }
        final JSONObject report = new JSONObject();
        // One cache per run, shared by all keys that fall through to DeviceSignals, and the source
        // of the deadline checked in the loop.
        final DeviceSignals.RequestCache cache = new DeviceSignals.RequestCache(deadlineRealtimeMs);
        // Holds entries of the form rule:costMs joined by commas, for example
        // "app_list:1200,ip_address:3050".
        final StringBuilder slowKeys = new StringBuilder();
        try
        {
            // The threshold is inclusive: a key that takes exactly 1000 ms counts as slow.
            final int SLOW_KEY_THRESHOLD_MS = 1000;
            // Only the first 8 slow keys are listed, but slowKeyCount keeps rising; with 10 slow
            // keys the log lists 8, shows slowKeyCount=10 and slowKeysTruncated=true.
            final int MAX_SLOW_KEYS = 8;
            int slowKeyCount = 0;
            if (rules != null)
            {
                for (String rule : rules)
                {
                    // Null or empty rules are skipped before the deadline check and are neither
                    // timed nor logged.
                    if (rule == null || rule.isEmpty())
                    {
                        continue;
                    }
                    // When time runs out, the remaining rules are dropped and the loop breaks. The
                    // keys collected so far are still delivered with "200", even though this line
                    // logs the result as partial.
                    if (DeviceSignals.timeRemaining(cache.deadlineMs) <= 0)
                    {
                        FSLogger.w("Collect/SDWatcher",
                                "event=rules_collect result=partial reason=collection_deadline_exhausted keysCount=" +
                                        keysCount, null);
                        break;
                    }
                    final long keyStartMs = System.currentTimeMillis();
                    // Only the first resolved name is used; an empty list leaves key null, and the
                    // raw rule string then serves as the key.
                    final List<String> canon = FeatureKeys.resolveKeys(rule);
                    String key = canon.isEmpty() ? null : canon.get(0);
                    if (key == null)
                    {
                        key = rule;
                    }
                    final FsSamplingConfig cfg = configs.get(key);
                    // The config is found by canonical key first, falling back to the raw rule; it
                    // is read only in the final else branch and may still be null there.
                    final FsSamplingConfig cfgForRule = (cfg != null) ? cfg : configs.get(rule);
                    if ("os_properties".equals(key))
                    {
                        // Both os_properties and shell_properties come from systemProperties(),
                        // but os_properties is written even when empty, while shell_properties is
                        // written only when non-empty.
                        report.put("os_properties", PropertyReader.systemProperties());
                    }
                    else if ("os_build".equals(key))
                    {
                        report.put("os_build", collector.collectBuildInfo());
                    }
                    else if ("os_cpu".equals(key))
                    {
                        report.put("os_cpu", collector.readCpuInfo());
                    }
                    else if ("sensor_event".equals(key))
                    {
                        // Writes its own entries into report rather than returning a value;
                        // ReportWorkflow later fills their "values".
                        collector.collectSensors(context, report);
                    }
                    else if ("sim_info".equals(key))
                    {
                        report.put("sim_info", collector.collectSimInfo(context));
                    }
                    else if ("bluetooth".equals(key))
                    {
                        report.put("bluetooth", collector.collectBluetoothInfo());
                    }
                    else if ("root_info".equals(key))
                    {
                        JSONArray rootArray;
                        String rootJson = null;
                        // The native call runs only when the library is loaded, and any Throwable
                        // it raises, including linkage errors, is swallowed so that rootJson stays
                        // null.
                        if (FsNativeBridge.libraryLoaded)
                        {
                            try
                            {
                                rootJson = FsNativeBridge.nativeBuildRootInfoJson();
                            }
                            catch (Throwable ignored)
                            {

                            }
                        }
                        // root_info is therefore always written as an array: empty when native
                        // data is unavailable or unparsable.
                        if (rootJson == null)
                        {
                            rootArray = new JSONArray();
                        }
                        else
                        {
                            try
                            {
                                rootArray = new JSONArray(rootJson);
                            }
                            catch (Exception e)
                            {
                                rootArray = new JSONArray();
                                FSLogger.w("Collect/SDWatcher", "event=root_info result=parse_native_fail", e);
                            }
                        }
                        report.put("root_info", rootArray);
                    }
                    else if ("os_feature".equals(key))
                    {
                        report.put("os_feature", collector.collectInstalledPackages(context));
                    }
                    else if ("os_file_check".equals(key))
                    {
                        report.put("os_file_check", collector.probeEmulatorPaths());
                    }
                    else if ("os_charging_event".equals(key))
                    {
                        report.put("os_charging_event", collector.collectBatteryInfo(context));
                    }
                    else if ("ip_address".equals(key))
                    {
                        report.put("ip_address", collector.fetchPublicIp());
                    }
                    else if ("app_list".equals(key))
                    {
                        report.put("app_list", collector.collectAppList(context));
                    }
                    else if ("touch_event".equals(key))
                    {

                    }
                    else if ("os_memory".equals(key))
                    {
                        report.put("os_memory", collector.collectMemoryInfo());
                    }
                    else if ("ethernet_card".equals(key))
                    {
                        report.put("ethernet_card", collector.checkWlan0Interface());
                    }
                    else if ("top_cpu_usage_processes".equals(key))
                    {
                        report.put("top_cpu_usage_processes", CpuUsage.cpuUsage());
                    }
                    else if ("java_properties".equals(key))
                    {
                        JSONObject javaProps = PropertyReader.buildProperties();
                        // An empty result leaves java_properties out of the report entirely.
                        if (javaProps.length() > 0)
                        {
                            report.put("java_properties", javaProps);
                        }
                    }
                    else if ("shell_properties".equals(key))
                    {
                        JSONObject shellProps = PropertyReader.systemProperties();
                        if (shellProps.length() > 0)
                        {
                            report.put("shell_properties", shellProps);
                        }
                    }
                    else
                    {
                        // Every key not matched above is delegated here with the possibly null
                        // config and the shared deadline cache.
                        DeviceSignals.collectWithDeadline(context, key, report, cfgForRule, cache);
                    }
                    // Per-key cost is wall-clock time; the log and the slow list use the raw rule,
                    // not the canonical key.
                    final long costMs = System.currentTimeMillis() - keyStartMs;
                    FSLogger.d("Collect/SDWatcher",
                            "event=rules_collect_key key=" + rule + " costMs=" + costMs);
                    if (costMs >= SLOW_KEY_THRESHOLD_MS)
                    {
                        slowKeyCount += 1;
                        if (slowKeyCount <= MAX_SLOW_KEYS)
                        {
                            if (slowKeys.length() > 0)
                            {
                                slowKeys.append(',');
                            }
                            slowKeys.append(rule).append(':').append(costMs);
                        }
                    }
                }
            }
            // Serialized once, so the logged jsonLen matches the exact string delivered to the
            // listener.
            final String reportJson = report.toString();
            final long costMs = System.currentTimeMillis() - collectStartMs;
            FSLogger.i("Collect/SDWatcher", "event=rules_collect_complete costMs=" + costMs +
                    " result=success keysCount=" + keysCount + " jsonLen=" + reportJson.length() +
                    " executionMode=serial slowKeyThresholdMs=" + SLOW_KEY_THRESHOLD_MS +
                    " slowKeyCount=" + slowKeyCount +
                    " slowKeys=" + (slowKeys.length() > 0 ? slowKeys.toString() : "-") +
                    " slowKeysTruncated=" + (slowKeyCount > MAX_SLOW_KEYS));
            // A RuntimeException from the listener is only logged, never turned into a "-1"
            // result.
            try
            {
                ((CollectCallback) callback).onResult("200", reportJson);
            }
            catch (RuntimeException e)
            {
                FSLogger.e("Collect/SDWatcher", "event=rules_collect_callback result=fail reason=listener_exception", e);
            }
        }
        catch (JSONException e)
        {
            // Any JSONException from a put aborts the whole run and discards the partial report;
            // the listener gets "-1" with the message, or "JSONException" when there is none.
            FSLogger.e("Collect/SDWatcher",
                    "event=rules_collect_complete costMs=" + (System.currentTimeMillis() - collectStartMs) +
                            " result=fail reason=json_error", e);
            final String msg = e.getMessage() != null ? e.getMessage() : "JSONException";
            try
            {
                ((CollectCallback) callback).onResult("-1", msg);
            }
            catch (RuntimeException callbackError)
            {
                FSLogger.e("Collect/SDWatcher", "event=rules_collect_callback result=fail reason=listener_exception",
                        callbackError);
            }
        }
        catch (RuntimeException | Error e)
        {
            // This catch also takes Errors such as OutOfMemoryError; a throwable without a message
            // is reported by its simple class name.
            FSLogger.e("Collect/SDWatcher",
                    "event=rules_collect_complete costMs=" + (System.currentTimeMillis() - collectStartMs) +
                            " result=fail reason=runtime_error", e);
            final String throwableMessage = e.getMessage();
            final String msg = throwableMessage != null ? throwableMessage : e.getClass().getSimpleName();
            try
            {
                ((CollectCallback) callback).onResult("-1", msg);
            }
            catch (RuntimeException callbackError)
            {
                FSLogger.e("Collect/SDWatcher", "event=rules_collect_callback result=fail reason=listener_exception",
                        callbackError);
            }
        }
    }
}
