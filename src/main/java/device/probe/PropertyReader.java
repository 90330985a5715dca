/*
 * Gathers device identity and system properties as JSON objects. buildProperties copies a fixed
 * set of Build fields under ro.product.* keys. systemProperties asks the native bridge for a JSON
 * string first and returns it when it parses into a non-empty object. A missing library, a thrown
 * error, empty text, bad JSON or an empty object all lead to running getprop, whose stdout is
 * parsed line by line with LINE_PATTERN. drainErrorStream is the helper that empties the getprop
 * process's stderr.
 */
package device.probe;

import android.os.Build;
import android.text.TextUtils;

import com.veltavia.sdk.logging.FSLogger;
import com.veltavia.sdk.nativebridge.FsNativeBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备/系统属性采集。
 *
 * JNI 就绪时走 {@code FsNativeBridge.nativeBuildSystemPropertiesJson}；
 * 否则 / 失败时回退到 {@code getprop} 解析。
 *
 * <div>1. JNI ok && 非空 → 直接返回 props 对象</div>
 * <div>2. 否则 spawn {@code getprop} 进程，逐行读取</div>
 * <div>3. 正则 {@code \[(.*?)\]: \[(.*?)\]} 提取键值；数值型自动 Int/Long</div>
 */
public final class PropertyReader {

    private static final String TAG = "Collect/Properties";
    /**
     * Captures the bracketed key and value of a getprop line; the lazy groups stop at the first
     * closing bracket.
     */
    public static final Pattern LINE_PATTERN = Pattern.compile("\\[(.*?)\\]: \\[(.*?)\\]");

    /** 从 {@link Build} 取得的基础设备信息。 */
    public static JSONObject buildProperties() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("ro.product.manufacturer", Build.MANUFACTURER);
            properties.put("ro.product.model", Build.MODEL);
            properties.put("ro.product.brand", Build.BRAND);
            properties.put("ro.product.device", Build.DEVICE);
            properties.put("ro.product.name", Build.PRODUCT);
            properties.put("ro.product.board", Build.BOARD);
        } catch (JSONException e) {
            FSLogger.w(TAG, "event=java_properties result=partial_fail", e);
        }
        return properties;
    }

    /** 采集系统属性（JNI 优先，{@code getprop} 回退）。 */
    public static JSONObject systemProperties() {
        long nativeStartMs = System.currentTimeMillis();

        String json = null;
        // Any Throwable from the native call, including a linkage error, is swallowed so the
        // getprop path still runs.
        if (FsNativeBridge.libraryLoaded) {
            try {
                json = FsNativeBridge.nativeBuildSystemPropertiesJson();
            } catch (Throwable ignored) {
                // 失败时继续走 Java 回退。
            }
        }
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject parsed = new JSONObject(json);
                FSLogger.d(TAG, "event=system_property_get result=success entryCount=" + parsed.length()
                        + " rawLen=" + json.length()
                        + " costMs=" + (System.currentTimeMillis() - nativeStartMs));
                // An empty object counts as no result and falls through to getprop rather than
                // being returned.
                if (parsed.length() > 0) {
                    return parsed;
                }
            } catch (JSONException e) {
                FSLogger.w(TAG, "event=system_property_get result=fail reason=json_parse rawLen="
                        + json.length() + " costMs=" + (System.currentTimeMillis() - nativeStartMs), e);
            }
        } else {
            // Logged whenever the string is null or empty, even when the library is loaded.
            FSLogger.d(TAG, "event=system_property_get result=empty reason=native_unavailable");
        }

        long getpropStartMs = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder();
        Process process = null;
        String result = "";
        try {
            process = Runtime.getRuntime().exec("getprop");
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append('\n');
                }
            }
            // Stderr is read only after stdout reaches end of stream, then waitFor blocks with no
            // time limit until getprop exits.
            drainErrorStream(process);
            int exitCode = process.waitFor();
            FSLogger.d(TAG, "event=getprop_exec costMs=" + (System.currentTimeMillis() - getpropStartMs)
                    + " exitCode=" + exitCode + " outChars=" + builder.length());
            result = builder.toString();
        } catch (IOException e) {
            FSLogger.w(TAG, "event=getprop_exec result=fail costMs=" + (System.currentTimeMillis() - getpropStartMs)
                    + " reason=io", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            FSLogger.w(TAG, "event=getprop_exec result=fail costMs=" + (System.currentTimeMillis() - getpropStartMs)
                    + " reason=interrupted", e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        // result stays empty when exec, reading or waiting threw, which gives an empty object.
        if (result.isEmpty()) {
            FSLogger.d(TAG, "event=getprop_parse result=empty reason=no_output");
            return new JSONObject();
        }

        JSONObject props = new JSONObject();
        // A key seen twice keeps the value from its last line, since put replaces the earlier one.
        for (String line : result.split("\n")) {
            if (line == null || line.trim().isEmpty()) continue;
            Matcher matcher = LINE_PATTERN.matcher(line.trim());
            if (!matcher.find()) continue;
            String key = matcher.group(1);
            String value = matcher.group(2);
            if (key == null) continue;
            if (value == null) value = "";
            try {
                // Digit-only values become numbers: [ro.build.version.sdk]: [33] stores Integer
                // 33, and 3000000000 overflows int so it is stored as a Long. A value too long
                // even for long makes Long.parseLong throw from inside the catch, and the outer
                // NumberFormatException handler turns it back into a string. Leading zeros are
                // lost, so 007 becomes 7, and an empty value stays a string.
                if (value.matches("\\d+")) {
                    try {
                        props.put(key, Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        props.put(key, Long.parseLong(value));
                    }
                } else {
                    props.put(key, value);
                }
            } catch (JSONException e) {
                FSLogger.w(TAG, "event=getprop_parse result=skip_entry reason=json keyLen=" + key.length(), e);
            } catch (NumberFormatException ignored) {
                try {
                    props.put(key, value);
                } catch (JSONException jsonException) {
                    FSLogger.w(TAG, "event=getprop_parse result=skip_entry reason=json_fallback", jsonException);
                }
            }
        }
        FSLogger.d(TAG, "event=getprop_parse result=success entryCount=" + props.length()
                + " rawLen=" + result.length());
        return props;
    }

    /**
     * Reads and discards stderr lines until end of stream, then closes it; an IOException just
     * ends the drain.
     */
    public static void drainErrorStream(Process process) {
        try (BufferedReader err = new BufferedReader(new InputStreamReader(
                process.getErrorStream(), StandardCharsets.UTF_8))) {
            while (err.readLine() != null) {
                // drain
            }
        } catch (IOException ignored) {
            // ignore
        }
    }
}
