/*
 * Builds a DeviceInfo snapshot from static Build fields, the default locale and time zone, and,
 * when the config supplies a Context, the screen size and total RAM read through that Context. A
 * value that cannot be read is left null, so the rest of the collection still goes ahead.
 */
package app.network;

import android.os.Build;

import com.veltavia.sdk.config.VeltaViaConfig;

import sdk.fingerprint.model.DeviceInfo;

public final class DeviceInfoCollector {

    public static DeviceInfo collect(VeltaViaConfig config) {
        DeviceInfo di = new DeviceInfo();
        android.content.Context ctx = config.getContext();
        di.deviceBrand = Build.BRAND;
        di.deviceModel = Build.MODEL;
        di.manufacturer = Build.MANUFACTURER;
        di.osVersion = Build.VERSION.RELEASE;
        di.osType = "Android";
        // Only the first ABI in the list is kept; a null or empty list gives null.
        di.cpuAbi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null;
        if (ctx != null && ctx.getResources() != null) {
            android.content.res.Resources res = ctx.getResources();
            android.util.DisplayMetrics dm = res.getDisplayMetrics();
            // Width comes first, then height, both in pixels, for example 1080x2400; missing
            // metrics give null.
            di.screenResolution = dm != null ? dm.widthPixels + "x" + dm.heightPixels : null;
        } else {
            di.screenResolution = null;
        }
        di.systemLocale = java.util.Locale.getDefault().toLanguageTag();
        di.timezone = java.util.TimeZone.getDefault().getID();
        Long ramMb = null;
        if (ctx != null) {
            // A RuntimeException while querying the activity service is swallowed, which leaves
            // ramTotalMb null.
            try {
                android.app.ActivityManager am = (android.app.ActivityManager) ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE);
                if (am != null) {
                    android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    // Integer division turns bytes into whole mebibytes, so 8,000,000,000 bytes
                    // becomes 7629.
                    ramMb = mi.totalMem / (1024L * 1024L);
                }
            } catch (RuntimeException ignored) {
            }
        }
        di.ramTotalMb = ramMb;
        di.buildFingerprint = Build.FINGERPRINT;
        return di;
    }
}
