/*
 * Reads one named device signal at a time and writes it into a JSON report. collectWithDeadline
 * dispatches through read to a reader for that key: Build fields, /proc files, file probes,
 * sensors, battery state, sampled battery curves or debug flags. A non-null result is stored under
 * the key, and a null result is logged as a skip. RequestCache carries one absolute
 * elapsedRealtime deadline for the whole run. The curve sampler and the getprop command each cap
 * their waiting with the time that deadline leaves.
 */
package device.probe;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;

import collect.schedule.SamplingDefaults;
import com.veltavia.sdk.collect.strategy.model.FsSamplingConfig;
import com.veltavia.sdk.logging.FSLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 非内置规则键的采集：按键名读取 Java / Android API 可得的值，采样键受剩余时间约束。
 */
public final class DeviceSignals {

    private static final String TAG = "Collect/DeviceSignals";

    /** One per collect run; deadlineMs is the absolute SystemClock.elapsedRealtime() deadline. */
    public static final class RequestCache {
        public final long deadlineMs;

        public RequestCache(long deadlineMs) {
            this.deadlineMs = deadlineMs;
        }
    }

    /** Milliseconds left until the elapsedRealtime deadline, negative once it has passed. */
    public static long timeRemaining(long deadline) {
        // With a deadline of 10000 and elapsedRealtime at 9400 this returns 600; at 10200 it
        // returns -200.
        return deadline - SystemClock.elapsedRealtime();
    }

    /**
     * Puts the key's value into the report. A key that cannot be read on this device is left out,
     * and an exception never leaves this method.
     */
    public static void collectWithDeadline(Context context, String key, JSONObject report,
            FsSamplingConfig cfg, RequestCache cache) {
        // Any Exception, checked or unchecked, from a reader or from report.put is logged here as
        // a failure and is not rethrown.
        try {
            Object value = read(context, key, cfg, cache);
            if (value != null) {
                report.put(key, value);
            } else {
                FSLogger.d(TAG, "event=signal_collect key=" + key + " result=skip reason=unavailable");
            }
        } catch (Exception e) {
            FSLogger.w(TAG, "event=signal_collect key=" + key + " result=fail", e);
        }
    }

    private static Object read(Context context, String key, FsSamplingConfig cfg, RequestCache cache)
            throws JSONException {
        // A null key makes the String switch throw NullPointerException, which the caller logs as
        // a failure.
        switch (key) {
            case "build_brand":
                return Build.BRAND;
            case "build_fingerprint":
                return Build.FINGERPRINT;
            case "proc_version":
                // readFile returns null on IOException, so an unreadable file leaves its key out
                // of the report.
                return readFile("/proc/version");
            case "proc_cmdline":
                return readFile("/proc/cmdline");
            case "proc_cgroup_info":
                return readFile("/proc/self/cgroup");
            case "file_probe_qemu_pipe":
                // exists() gives a Boolean, so these keys are written whether or not the file is
                // present.
                return new File("/dev/qemu_pipe").exists();
            case "file_probe_dockerenv":
                return new File("/.dockerenv").exists();
            case "sensor_list":
            case "sensor_vendor_strings":
                // Both keys share one reader; the flag picks full entries for sensor_list and
                // distinct vendor strings for the other key.
                return sensors(context, "sensor_list".equals(key));
            case "battery_status_basic":
                return batteryStatus(context);
            case "battery_temp_curve":
                // The type number chooses between the temperature reading and the current reading
                // inside sampleCurve.
                return sampleCurve(context, key, 1, cfg, cache);
            case "battery_current_curve":
                return sampleCurve(context, key, 2, cfg, cache);
            case "debug_flag_check":
                return debugFlags(context, cache);
            default:
                // No Java detector exists for the other known keys.
                return null;
        }
    }

    private static String readFile(String path) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(path), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            // Each line is appended with a newline, and trim drops the last one. An empty file
            // gives "", which is not null and is still written.
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line).append('\n');
            }
            return sb.toString().trim();
        } catch (IOException e) {
            return null;
        }
    }

    private static JSONArray sensors(Context context, boolean list) throws JSONException {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing SensorManager skips the key, while a device with no sensors writes an empty
        // array.
        if (sm == null) {
            return null;
        }
        JSONArray out = new JSONArray();
        LinkedHashSet<String> vendors = new LinkedHashSet<>();
        for (Sensor sensor : sm.getSensorList(Sensor.TYPE_ALL)) {
            if (list) {
                out.put(new JSONObject().put("name", sensor.getName()).put("type", sensor.getType())
                        .put("vendor", sensor.getVendor()));
            } else if (sensor.getVendor() != null && vendors.add(sensor.getVendor())) {
                out.put(sensor.getVendor());
            }
        }
        return out;
    }

    private static Intent batteryIntent(Context context) {
        // Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
        // without registering anything.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private static JSONObject batteryStatus(Context context) throws JSONException {
        Intent battery = batteryIntent(context);
        if (battery == null) {
            return null;
        }
        // Each absent extra becomes -1 rather than being omitted.
        return new JSONObject()
                .put("level", battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1))
                .put("scale", battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1))
                .put("status", battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1))
                .put("health", battery.getIntExtra(BatteryManager.EXTRA_HEALTH, -1))
                .put("plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
    }

    /**
     * Samples the metric TypeNames names for type (1 temperature in tenths of a degree, 2 current in
     * microamperes) sampleCount times, intervalMs apart, within the key's timeout and the time left.
     */
    private static JSONObject sampleCurve(Context context, String key, int type, FsSamplingConfig cfg,
            RequestCache cache) throws JSONException {
        FsSamplingConfig sampling = SamplingDefaults.withDefaults(key, cfg);
        // The window is the smaller of the key's timeout and the run's remaining time: with a 5000
        // ms timeout and 3000 ms left, until is now plus 3000. If the deadline has passed, until
        // is already behind the clock, but the first sample is still taken because the check only
        // runs for i > 0.
        long until = SystemClock.elapsedRealtime()
                + Math.min(SamplingDefaults.computeTimeoutMs(sampling), timeRemaining(cache.deadlineMs));
        // A null count takes one sample, and a null interval samples back to back without
        // sleeping.
        int count = sampling.sampleCount != null ? sampling.sampleCount : 1;
        int interval = sampling.intervalMs != null ? sampling.intervalMs : 0;
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        JSONArray samples = new JSONArray();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                // A sleep that would overrun the window ends the loop. With a 3000 ms window and a
                // 1000 ms interval, this usually leaves three samples.
                if (SystemClock.elapsedRealtime() + interval > until) {
                    break;
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller, and the samples gathered so
                    // far are kept.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Integer.MIN_VALUE also marks a missing battery intent or a missing BatteryManager,
            // so such samples are dropped.
            int value = Integer.MIN_VALUE;
            if (type == 1) {
                // Temperature re-reads the sticky intent for every sample, while current queries
                // BatteryManager directly.
                Intent battery = batteryIntent(context);
                if (battery != null) {
                    value = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
                }
            } else if (bm != null) {
                value = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            }
            // Integer.MIN_VALUE is what the platform reports for an unsupported reading.
            if (value != Integer.MIN_VALUE) {
                samples.put(value);
            }
        }
        // When every reading was unsupported, the whole key is skipped instead of writing an empty
        // curve.
        if (samples.length() == 0) {
            return null;
        }
        // intervalMs is the configured spacing, not the measured one.
        return new JSONObject().put("metric", TypeNames.typeName(type)).put("intervalMs", interval)
                .put("samples", samples);
    }

    private static JSONObject debugFlags(Context context, RequestCache cache) throws JSONException {
        JSONObject out = new JSONObject();
        ApplicationInfo info = context.getApplicationInfo();
        if (info != null) {
            // Only the FLAG_DEBUGGABLE bit is tested. A null ApplicationInfo leaves this field
            // out.
            out.put("appDebuggable", (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        out.put("debuggerConnected", Debug.isDebuggerConnected());
        // The command waits at most 2000 ms and never beyond the run's deadline. Once the deadline
        // has passed, the limit is zero or negative and runCommand returns null without starting a
        // process.
        String roDebuggable = runCommand(Math.min(2000L, timeRemaining(cache.deadlineMs)), "getprop", "ro.debuggable");
        // An unset property gives empty output, and empty output leaves the field out.
        if (roDebuggable != null && !roDebuggable.isEmpty()) {
            out.put("roDebuggable", roDebuggable);
        }
        return out;
    }

    /** Runs a command under a ProcessSample guard; null on failure or timeout. */
    private static String runCommand(long timeoutMs, String... command) {
        // With no time left, no process is started.
        if (timeoutMs <= 0) {
            return null;
        }
        // Both flags are shared with the guard thread, which is also given the timeout, the
        // process and its output stream.
        AtomicBoolean done = new AtomicBoolean(false);
        AtomicBoolean timedOut = new AtomicBoolean(false);
        Process process = null;
        Thread guard = null;
        try {
            process = Runtime.getRuntime().exec(command);
            InputStream is = process.getInputStream();
            guard = new Thread(new ProcessSample(timeoutMs, done, timedOut, process, is), "fs-cmd-guard");
            // As a daemon, a guard that is still waiting does not keep the runtime alive.
            guard.setDaemon(true);
            guard.start();
            StringBuilder sb = new StringBuilder();
            // Reading blocks until the command's output stream ends.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    sb.append(line).append('\n');
                }
            }
            // If timedOut was set by the time reading ends, the partial output is dropped and null
            // is returned.
            return timedOut.get() ? null : sb.toString().trim();
        } catch (IOException e) {
            // A failure to start the command or to read its output gives null.
            return null;
        } finally {
            // On every exit path, done is set, the guard is interrupted and the process is
            // destroyed, even after a normal finish.
            done.set(true);
            if (guard != null) {
                guard.interrupt();
            }
            if (process != null) {
                process.destroy();
            }
        }
    }
}
