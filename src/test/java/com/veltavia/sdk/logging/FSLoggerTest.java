/*
 * Exercises SDK logging inside a Robolectric app context. Lines logged through FSLogger are
 * written by LogFileWriter's background executor into a per-scope daily file of encrypted frames.
 * With debug on, formatted lines also go to a listener. NetDumpWriter writes encrypted network
 * dumps only when its switch is true. FSLogger and LogFileWriter keep static state, so each test
 * begins and ends by stopping remote reporting, resetting the writer, draining its queue and
 * restoring the level, debug flag and listener.
 */
package com.veltavia.sdk.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veltavia.sdk.config.VeltaViaConfig;
import com.veltavia.sdk.util.ElkReporterHelper;

import fingerprint.logging.DumpEncryptor;
import fingerprint.logging.NetDumpWriter;
import logging.transport.ScopeKeys;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FSLoggerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    /**
     * Runs both before and after each test so static logger state and queued writes from one test
     * do not carry into the next.
     */
    @Before @After
    public void resetStatics() throws Exception {
        FSLogger.stopRemoteReportingAsync();
        LogFileWriter.reset();
        drain();
        LogFileWriter.droppedBatchCount.set(0);
        FSLogger.debugEnabled = false;
        FSLogger.minLevel = FSLogger.LogLevel.INFO;
        FSLogger.setLogListener((level, tag, message) -> heard.add(level + " " + tag + " " + message));
    }

    /**
     * Submits a no-op to the writer's executor and waits up to ten seconds for it to run; the
     * tests rely on this to mean earlier queued writes have finished.
     */
    private static void drain() throws Exception {
        LogFileWriter.executor.submit(LogFileWriter.NO_OP).get(10, TimeUnit.SECONDS);
    }

    private VeltaViaConfig config(boolean debug) {
        return VeltaViaConfig.v2Builder("app-1", "secret", "1.0").setBaseUrl("http://127.0.0.1:1")
                .setContext(context).setDebugEnabled(debug).build();
    }

    @Test
    public void loggedLineLandsInTodaysFileAsEncryptedFramesOnly() throws Exception {
        VeltaViaConfig config = config(false);
        FSLogger.applyConfig(config);
        FSLogger.i("Probe", "event=probe userId=alice-7731");
        drain();

        // Logs go under filesDir/veltavia-logs/ followed by the scope key derived from the config.
        File logDir = new File(context.getFilesDir(), "veltavia-logs/" + ScopeKeys.scopeKey(config));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        List<LogFileWriter.LogFileContent> logs =
                LogFileWriter.readLogs(logDir, today, today, System.currentTimeMillis());
        assertEquals(1, logs.size());
        assertEquals("veltavia-sdk-" + today + ".fslog", logs.get(0).name);
        // The file is the magic header followed by frames, each prefixed by its four-byte length
        // (ByteBuffer reads big-endian by default), and every frame must be a valid DumpEncryptor
        // envelope.
        ByteBuffer in = ByteBuffer.wrap(logs.get(0).bytes);
        byte[] header = new byte[LogFileWriter.MAGIC_HEADER.length];
        in.get(header);
        assertArrayEquals(LogFileWriter.MAGIC_HEADER, header);
        assertTrue(in.hasRemaining());
        while (in.hasRemaining()) {
            byte[] frame = new byte[in.getInt()];
            in.get(frame);
            assertTrue(DumpEncryptor.isValidEnvelope(frame));
        }
        // ISO-8859-1 maps each byte to exactly one char, so this search would find the plaintext
        // user id anywhere in the raw file.
        assertFalse(new String(logs.get(0).bytes, StandardCharsets.ISO_8859_1).contains("alice-7731"));
        assertTrue("debug off keeps lines from the listener", heard.isEmpty());
    }

    @Test
    public void debugOnDeliversLinesAtOrAboveTheLevelToTheListener() {
        FSLogger.applyConfig(config(true));
        // With minimum level INFO the DEBUG line is filtered out; the WARN line reaches the
        // listener with a VeltaVia/ tag prefix, its newline turned into a space, and the throwable
        // reduced to exception= and its simple class name.
        FSLogger.d("Probe", "below the level");
        FSLogger.w("Probe", "line\none", new IllegalStateException());
        assertEquals(Arrays.asList("WARN VeltaVia/Probe line one exception=IllegalStateException"), heard);
    }

    @Test
    public void networkDumpIsWrittenEncryptedOnlyWhenEnabled() throws Exception {
        File dumps = new File(context.getFilesDir(), "veltavia-dumps");
        // The second argument is the enable switch; with false not even the dumps directory is
        // created.
        NetDumpWriter.writeDump(context, false, "probe", "POST", "/v1/collection/report/", "http://127.0.0.1/x",
                "{\"token\":\"tk-5521\"}", 200, "{}");
        assertFalse(dumps.exists());

        NetDumpWriter.writeDump(context, true, "probe", "POST", "/v1/collection/report/", "http://127.0.0.1/x",
                "{\"token\":\"tk-5521\"}", 200, "{}");
        File[] files = dumps.listFiles();
        assertEquals(1, files.length);
        // The name is built from the request path, so /v1/collection/report/ becomes
        // collection-report, followed by more parts, a numeric suffix and .fsdump.
        assertTrue(files[0].getName(), files[0].getName().matches("netdump-collection-report-.*-\\d+\\.fsdump"));
        byte[] bytes = Files.readAllBytes(files[0].toPath());
        assertTrue(DumpEncryptor.isValidEnvelope(bytes));
        // The token from the request body must not appear in plain form in the dump.
        assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("tk-5521"));
    }
}
