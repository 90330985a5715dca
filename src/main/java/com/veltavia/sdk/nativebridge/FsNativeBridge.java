/*
 * Loads the veltavia_fs native library once, when the class is initialized, and records the
 * outcome in libraryLoaded. It then exposes static native methods that pass ints, strings and path
 * arrays to that library and return numbers, arrays or JSON text.
 */
package com.veltavia.sdk.nativebridge;

/** JNI bridge for the libfireshield_fs shared library. */
public final class FsNativeBridge {
    public static final boolean libraryLoaded;

    static {
        boolean loaded;
        // Any Throwable, such as UnsatisfiedLinkError when the library is absent, is caught, so
        // class initialization still succeeds and the flag is false.
        try {
            System.loadLibrary("veltavia_fs");
            loaded = true;
        } catch (Throwable throwable) {
            loaded = false;
        }
        libraryLoaded = loaded;
    }

    /**
     * Invoking any of these native methods while libraryLoaded is false throws
     * UnsatisfiedLinkError, so callers check the flag first.
     */
    public static native long[] nativeTimingSamples(int samples, int warmupRounds);

    public static native long nativeGetAuxVal(long key);

    public static native int nativeGetPid();

    public static native String nativeProbePathsJson(String[] paths);

    public static native int nativeOpenReadable(String path);

    public static native boolean nativePathAccessible(String path);

    public static native String nativeBuildCpuHwcapJson();

    public static native String nativeBuildKnownFileSnippetJson(int fileId, int maxFileBytes, boolean enableDecode);

    public static native String nativeKnownFilePathForId(int fileId);

    public static native String nativeReadKnownFileUtf8(int fileId, int maxChars);

    public static native String nativeBuildPauthTimingJson(int samples, int warmupRounds);

    public static native String nativeBuildRootInfoJson();

    public static native String nativeBuildSystemPropertiesJson();

    public static native String nativeBuildThermalCurveStaticJson(int windowSeconds, int sampleEveryMs, int reportEveryMs);

    public static native String nativeBuildDetectionTokensJson(int sensitiveDataLevel);
}
