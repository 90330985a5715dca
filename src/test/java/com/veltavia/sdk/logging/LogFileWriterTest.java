/*
 * Tests LogFileWriter's daily files directly in a temporary folder, without Android. The helpers
 * build expected bytes: file() writes the magic header followed by length-prefixed frames, and
 * envelope() encrypts a filled plaintext with DumpEncryptor. The tests cover the per-file size
 * cap, five-day retention with removal of sidecar files, and the one-time directory scan that
 * truncates or quarantines damaged files.
 */
package com.veltavia.sdk.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fingerprint.logging.DumpEncryptor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogFileWriterTest {

    /**
     * Milliseconds per day, used to name files a given number of days back.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final long now = System.currentTimeMillis();
    private File dir;

    /**
     * Resets the static writer state, including the once-per-directory scan, around each test.
     */
    @Before @After
    public void resetStatics() throws Exception {
        LogFileWriter.reset();
        LogFileWriter.droppedBatchCount.set(0);
        dir = tmp.getRoot();
    }

    /**
     * Expected path veltavia-sdk-yyyy-MM-dd.fslog, with the date formatted in the default time
     * zone.
     */
    private File daily(long millis) {
        return new File(dir, "veltavia-sdk-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis)) + ".fslog");
    }

    private static byte[] file(byte[]... envelopes) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(LogFileWriter.MAGIC_HEADER);
        for (byte[] e : envelopes) {
            out.writeInt(e.length);
            out.write(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] envelope(int size, int fill) throws Exception {
        byte[] plain = new byte[size];
        Arrays.fill(plain, (byte) fill);
        return DumpEncryptor.encrypt(plain);
    }

    @Test
    public void dailyFileIsCappedAtTwoMebibytesByDroppingOldestFrames() throws Exception {
        // 32 frames of 65536 plaintext bytes come to 2097152 before any envelope overhead or
        // length prefix, so the last append pushes past the cap, and only the first frame is
        // dropped, leaving frames 1 to 31.
        byte[][] frames = new byte[32][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = envelope(65536, i);
            LogFileWriter.appendFrame(now, dir, frames[i]);
        }
        byte[] kept = Files.readAllBytes(daily(now).toPath());
        assertTrue(kept.length <= 2097152);
        assertArrayEquals(file(Arrays.copyOfRange(frames, 1, 32)), kept);
    }

    @Test
    public void readLogsKeepsFiveDaysAndDropsOlderFilesWithSidecars() throws Exception {
        byte[] content = file(envelope(10, 1));
        File today = daily(now), fourDaysAgo = daily(now - 4 * DAY), fiveDaysAgo = daily(now - 5 * DAY);
        // fourDaysAgo stands only as the copy that an interrupted rewrite left behind.
        File fourDaysAgoNext = new File(fourDaysAgo.getPath() + ".prune-next");
        for (File f : new File[] {today, fourDaysAgoNext, fiveDaysAgo}) Files.write(f.toPath(), content);
        File oldSidecar = new File(fiveDaysAgo.getPath() + ".corrupt");
        Files.write(oldSidecar.toPath(), content);

        // The wide date range selects every file, and age is measured from now: the five-day file
        // and its .corrupt sidecar are deleted, the .prune-next copy becomes the four-day file,
        // and results come oldest first.
        List<LogFileWriter.LogFileContent> logs = LogFileWriter.readLogs(dir, "0000-00-00", "9999-99-99", now);

        assertEquals(2, logs.size());
        assertEquals(fourDaysAgo.getName(), logs.get(0).name);
        assertEquals(today.getName(), logs.get(1).name);
        assertArrayEquals(content, logs.get(1).bytes);
        assertFalse(fiveDaysAgo.exists());
        assertFalse(oldSidecar.exists());
        assertFalse(fourDaysAgoNext.exists());
        // Characters 13 to 23 are the yyyy-MM-dd after the 13-character veltavia-sdk- prefix, so
        // starting at today returns only today's file.
        assertEquals(1, LogFileWriter.readLogs(dir, today.getName().substring(13, 23), "9999-99-99", now).size());
    }

    @Test
    public void firstScanTruncatesAtFirstBadFrameAndQuarantinesBadHeader() throws Exception {
        byte[] a = envelope(100, 1), b = envelope(100, 2), forged = envelope(100, 3), c = envelope(100, 4);
        // Flipping the last byte makes the forged envelope fail validation; the valid frame c
        // after it is dropped as well.
        forged[forged.length - 1] ^= 1;
        Files.write(daily(now).toPath(), file(a, b, forged, c));
        File badHeader = daily(now - DAY);
        // These bytes do not start with the magic header, so the whole file is renamed with
        // .corrupt instead of being truncated.
        Files.write(badHeader.toPath(), new byte[] {'X', 'X', 'X', 'X', 'X', 'X', 0, 0, 0, 1});

        LogFileWriter.pruneLogDirectory(dir, now);

        assertArrayEquals(file(a, b), Files.readAllBytes(daily(now).toPath()));
        assertFalse(badHeader.exists());
        assertTrue(new File(badHeader.getPath() + ".corrupt").exists());

        // The scan runs once per directory until reset.
        Files.write(daily(now).toPath(), file(a, forged));
        // No rescan happens here, so the forged frame survives until reset() allows the scan to
        // run again.
        LogFileWriter.pruneLogDirectory(dir, now);
        assertArrayEquals(file(a, forged), Files.readAllBytes(daily(now).toPath()));
        LogFileWriter.reset();
        LogFileWriter.pruneLogDirectory(dir, now);
        assertArrayEquals(file(a), Files.readAllBytes(daily(now).toPath()));
    }
}
