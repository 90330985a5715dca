/*
 * Persists SDK log lines as encrypted, length-prefixed frames in per-day files inside a log
 * directory, and reads those files back. writeBatch packs lines into plaintext payloads of at most
 * 64 KiB, and encryptAndAppend encrypts each payload and appends it as a frame while holding the
 * class lock. Before each append and each read, pruneLogDirectory repairs interrupted rewrites and
 * deletes files outside a five-day window. Once per directory path it also validates every daily
 * file, truncating damaged tails and quarantining bad headers. appendFrame caps each daily file at
 * 2 MiB by dropping its oldest frames.
 */
package com.veltavia.sdk.logging;

import android.content.Context;

import fingerprint.logging.DumpEncryptor;
import logging.transport.AtomicFileWriter;
import logging.transport.FileLoggerThreadFactory;
import logging.transport.FrameReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Writes SDK log records as encrypted frames into daily files named
 * "veltavia-sdk-yyyy-MM-dd.fslog". Each file is MAGIC_HEADER followed by frames, and each frame
 * is a 4-byte big-endian length and then the envelope.
 */
public final class LogFileWriter {
    /**
     * Six-byte marker every daily file starts with. The pruner and appendFrame quarantine or
     * reject files whose first six bytes differ.
     */
    public static final byte[] MAGIC_HEADER =
        new byte[] { 'F', 'S', 'L', 'O', 'G', '1' };
    /**
     * Upper bound for one encrypted envelope; half of it, 65536 bytes, bounds the plaintext
     * payload of one frame.
     */
    private static final int MAX_FRAME_BYTES = 128 * 1024;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Line timestamps
     * use the JVM default time zone, which this format never overrides.
     */
    public static final ThreadLocal<SimpleDateFormat> timestampFormat =
        new ThreadLocal<SimpleDateFormat>() {
            @Override protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            }
        };
    /**
     * Formats the date part of daily file names. Callers reset its time zone to the current
     * default before each use, so a changed default takes effect.
     */
    public static final ThreadLocal<SimpleDateFormat> dateFormat =
        new ThreadLocal<SimpleDateFormat>() {
            @Override protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            }
        };

    /**
     * Cleared together with lastPrunedPath by reset.
     */
    public static volatile File cachedLogDir;
    /**
     * Absolute path of the last directory that finished a full prune. While it matches,
     * pruneLogDirectory skips legacy deletion and frame validation.
     */
    public static String lastPrunedPath;

    /**
     * Resolves filesDir/veltavia-logs/scopeKey without creating anything. Returns null when the
     * context or its files dir is null.
     */
    public static File getLogDir(Context context, String scopeKey) {
        if (context == null) return null;
        File filesDir = context.getFilesDir();
        File logDir = filesDir != null ? new File(filesDir, "veltavia-logs") : null;
        return logDir != null ? new File(logDir, scopeKey) : null;
    }

    /**
     * Uses one worker and a 1024-task queue. With AbortPolicy, a submission to a full queue throws
     * RejectedExecutionException instead of blocking. The core timeout lets the worker exit after
     * 30 idle seconds.
     */
    public static final ThreadPoolExecutor executor;
    /**
     * Number of batches lost since it was last written out; flushDroppedCount turns it into one
     * WARN line.
     */
    public static final AtomicLong droppedBatchCount = new AtomicLong(0);

    public static final Runnable NO_OP = new Runnable() {
        @Override public void run() {
            // Intentionally empty.
        }
    };

    static {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(1024),
            new FileLoggerThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy()
        );
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
    }

    /**
     * Swaps the counter to zero first, so increments made during the write are kept for the next
     * flush. If the line cannot be written, the taken count is added back. For example, a counter
     * of 3 with a failed write returns to 3 plus any new drops.
     */
    public static void flushDroppedCount(final File logDir, final long logTimeMillis) {
        long count = droppedBatchCount.getAndSet(0);
        if (count == 0) {
            return;
        }
        boolean persisted = false;
        String msg = "event=file_log_queue result=partial reason=queue_full "
            + "droppedBatchCount=" + count;

        // Uses the same layout as writeBatch lines, with a fixed WARN level and tag.
        byte[] line = (timestampFormat.get().format(new Date(logTimeMillis)) + " "
            + FSLogger.LogLevel.WARN.name() + "/VeltaVia/FileLog " + msg + "\n")
            .getBytes(StandardCharsets.UTF_8);
        try {
            encryptAndAppend(logTimeMillis, logDir, line);
            persisted = true;
        } catch (IOException | GeneralSecurityException ignored) {
        } finally {
            wipe(line);
        }
        if (!persisted) {
            droppedBatchCount.addAndGet(count);
        }
    }

    /**
     * Packs formatted lines into a 64 KiB buffer and writes it as one encrypted frame whenever the
     * next line would overflow it. Null messages and lines larger than the buffer are skipped.
     * Every line carries the same logTimeMillis timestamp. Plaintext copies are zeroed in finally
     * blocks.
     */
    public static void writeBatch(File logDir, long logTimeMillis,
                                  FSLogger.LogLevel level, String tag, List messages) {
        byte[] batch = new byte[MAX_FRAME_BYTES / 2];
        int count = 0;
        try {
            Iterator it = messages.iterator();
            while (it.hasNext()) {
                String msg = (String) it.next();
                if (msg == null) continue;
                byte[] line = (timestampFormat.get().format(new Date(logTimeMillis)) + " "
                    + level.name() + "/" + tag + " " + msg + "\n")
                    .getBytes(StandardCharsets.UTF_8);
                try {
                    if (line.length == 0 || line.length > batch.length) continue;
                    // Flushes before appending when the line would not fit. With 65000 bytes
                    // buffered, a 600-byte line would exceed 65536, so the 65000 bytes go out
                    // first and the line starts a new buffer.
                    if (count > 0 && count + line.length > batch.length) {
                        boolean flushed = false;
                        byte[] payload = Arrays.copyOf(batch, count);
                        try {
                            encryptAndAppend(logTimeMillis, logDir, payload);
                            flushed = true;
                        } catch (IOException | GeneralSecurityException ignored) {
                            // A failed mid-batch write ends the whole call, so later messages are
                            // not written; the outer finally wipes the buffered bytes.
                            return;
                        } finally {
                            Arrays.fill(payload, (byte) 0);
                            if (flushed) {
                                Arrays.fill(batch, 0, count, (byte) 0);
                                count = 0;
                            }
                        }
                    }
                        System.arraycopy(line, 0, batch, count, line.length);
                        count += line.length;
                } finally {
                    wipe(line);
                }
            }
            // Writes whatever remains; a failure here is ignored.
            if (count != 0) {
                byte[] payload = Arrays.copyOf(batch, count);
                try {
                    encryptAndAppend(logTimeMillis, logDir, payload);
                } catch (IOException | GeneralSecurityException ignored) {
                } finally {
                    Arrays.fill(payload, (byte) 0);
                }
            }
        } finally {
            wipe(batch);
        }
    }

    /**
     * Rejects empty payloads and payloads over 65536 bytes, then prunes the directory and
     * encrypts. It checks that the envelope is valid and at most MAX_FRAME_BYTES before appending.
     * The class lock is the same monitor readLogs and reset use, so these never overlap.
     */
    public static void encryptAndAppend(long logTimeMillis, File logDir, byte[] bytes)
        throws IOException, GeneralSecurityException {
        synchronized (LogFileWriter.class) {
            if (bytes.length == 0 || bytes.length > MAX_FRAME_BYTES / 2) {
                throw new IOException("invalid SDK log record size");
            }
            pruneLogDirectory(logDir, logTimeMillis);
            byte[] envelope = null;
            try {
                envelope = DumpEncryptor.encrypt(bytes);
                if (!DumpEncryptor.isValidEnvelope(envelope) || envelope.length > MAX_FRAME_BYTES) {
                    throw new GeneralSecurityException("invalid encrypted SDK log record");
                }
                appendFrame(logTimeMillis, logDir, envelope);
            } finally {
                // wipe accepts the null left when encryption throws, so the envelope is zeroed on
                // every path.
                wipe(envelope);
            }
        }
    }

    /**
     * After this, the next prune again runs the full legacy cleanup and frame validation.
     */
    public static void reset() {
        synchronized (LogFileWriter.class) {
            cachedLogDir = null;
            lastPrunedPath = null;
        }
    }

    /**
     * Returns the raw, still-encrypted bytes of each daily file whose date lies in the inclusive
     * range, in name order. Dates compare as yyyy-MM-dd strings, where lexical order equals
     * calendar order. Pruning first removes invalid tails before reading. Empty files are left
     * out.
     */
    public static synchronized List<LogFileContent> readLogs(File logDir, String oldestAllowedDate,
                                                             String newestAllowedDate,
                                                             long currentTimeMillis)
        throws IOException {
        if (logDir == null) return Collections.emptyList();
        pruneLogDirectory(logDir, currentTimeMillis);
        List<File> files = listDailyLogs(logDir);
        List<LogFileContent> result = new ArrayList<LogFileContent>();
        for (File file : files) {
            String name = file.getName();
            // 13 is the length of "veltavia-sdk-" and 6 the length of ".fslog", so the slice is
            // the date part of the name.
            String date = name.startsWith("veltavia-sdk-") && name.endsWith(".fslog")
                && name.substring(13, name.length() - 6).matches("\\d{4}-\\d{2}-\\d{2}")
                ? name.substring(13, name.length() - 6) : null;
            if (date == null || date.compareTo(oldestAllowedDate) < 0
                || date.compareTo(newestAllowedDate) > 0) {
                continue;
            }
            try (FileInputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                boolean cleared = false;
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                    // The chunk buffer is wiped here on success, or in finally if reading throws.
                    wipe(buffer);
                    cleared = true;
                    byte[] content = bytes.toByteArray();
                    if (content.length != 0) {
                        result.add(new LogFileContent(name, content));
                    }
                } finally {
                    if (!cleared) {
                        wipe(buffer);
                    }
                }
            }
        }
        return result;
    }


    /**
     * Pairs a file name with its full contents; the array is stored as given.
     */
    public static final class LogFileContent {
        public final String name;
        public final byte[] bytes;

        public LogFileContent(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    /**
     * Thrown when a daily file's header is wrong, so pruneLogDirectory can quarantine that file.
     */
    public static final class CorruptLogException extends IOException {}

    /**
     * Creates the directory if needed; every call then deletes out-of-window logs and repairs
     * interrupted rewrites. The validation pass runs once per absolute path. It deletes the old
     * plaintext files, then keeps each daily file's header plus its longest leading run of valid
     * frames. Stale logs are removed again afterwards.
     */
    public static void pruneLogDirectory(File logDir, long currentTimeMillis) throws IOException {
        if (!logDir.exists() && !logDir.mkdirs()) throw new IOException("unable to create SDK log directory");
        if (!logDir.isDirectory()) throw new IOException("SDK log path is not a directory");
        removeStaleLogs(logDir, currentTimeMillis);
        // Finish or roll back a cleanup that was interrupted midway.
        for (File file : listPruneCandidates(logDir)) {
            File next = new File(file.getParentFile(), file.getName() + ".prune-next");
            File backup = new File(file.getParentFile(), file.getName() + ".prune-backup");
            // If the live file exists, any .prune-next or .prune-backup beside it is leftover and
            // gets deleted.
            if (file.exists()) {
                AtomicFileWriter.deleteIfExists(next);
                AtomicFileWriter.deleteIfExists(backup);
                continue;
            }
            // Without a live file, .prune-next is preferred and .prune-backup is the fallback. If
            // neither can be renamed, the prune fails.
            if (next.exists()) {
                if (next.renameTo(file)) { AtomicFileWriter.deleteIfExists(backup); continue; }
                if (backup.exists() && backup.renameTo(file)) { AtomicFileWriter.deleteIfExists(next); continue; }
                throw new IOException("unable to recover encrypted SDK log cleanup");
            }
            if (backup.exists() && !backup.renameTo(file)) throw new IOException("unable to restore encrypted SDK log cleanup");
        }
        List<File> dailyLogs = listDailyLogs(logDir);
        String absolutePath = logDir.getAbsolutePath();
        if (absolutePath.equals(lastPrunedPath)) return;
        for (int i = 1; i <= 4; i++) deleteLegacyLog(new File(logDir, "veltavia-sdk." + i + ".log"));
        deleteLegacyLog(new File(logDir, "veltavia-sdk.log"));
        for (File file : dailyLogs) {
            try {
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    // A file shorter than the header holds no frames, so it is reset to just the
                    // header.
                    if (raf.length() < MAGIC_HEADER.length) { raf.setLength(0); raf.write(MAGIC_HEADER); continue; }
                    raf.seek(0);
                    byte[] header = new byte[MAGIC_HEADER.length];
                    raf.readFully(header);
                    // Throwing inside the try-with-resources closes the file before the catch
                    // renames it.
                    if (!Arrays.equals(header, MAGIC_HEADER)) throw new CorruptLogException();
                    long valid = MAGIC_HEADER.length;
                    // Scans while at least a 4-byte length remains, with valid marking the end of
                    // the last good frame. A nonpositive or oversized length, a frame running past
                    // the end, or an envelope that fails validation stops the scan.
                    while (raf.getFilePointer() < raf.length() && raf.length() - raf.getFilePointer() >= 4) {
                        int length = raf.readInt();
                        if (length <= 0 || length > MAX_FRAME_BYTES
                            || raf.length() - raf.getFilePointer() < length) break;
                        byte[] envelope = new byte[length];
                        raf.readFully(envelope);
                        boolean decrypted = DumpEncryptor.isValidEnvelope(envelope);
                        wipe(envelope);
                        if (!decrypted) break;
                        valid = raf.getFilePointer();
                    }
                    // For example, a header plus two good 104-byte frames ends valid at 214, so a
                    // 220-byte file with a partial third frame is cut to 214.
                    if (valid < raf.length()) raf.setLength(valid);
                }
            } catch (CorruptLogException ignored) {
                // Any earlier quarantined copy is replaced, so each day has at most one .corrupt
                // file.
                File corrupt = new File(file.getParentFile(), file.getName() + ".corrupt");
                if (corrupt.exists() && !corrupt.delete()) throw new IOException("unable to replace quarantined SDK log");
                if (!file.renameTo(corrupt)) throw new IOException("unable to quarantine corrupted SDK log");
            }
        }
        removeStaleLogs(logDir, currentTimeMillis);
        // Recorded only after the whole pass succeeds, so a throw leaves the next call to retry
        // it.
        lastPrunedPath = absolutePath;
    }

    /**
     * Appends one frame to the file named for the date of logTimeMillis in the default time zone.
     * A missing or shorter-than-header file is overwritten with a fresh header; an existing file
     * must start with the header.
     */
    public static void appendFrame(long logTimeMillis, File logDir, byte[] envelope)
        throws IOException {
        SimpleDateFormat format = dateFormat.get();
        format.setTimeZone(TimeZone.getDefault());
        File current = new File(logDir, "veltavia-sdk-" + format.format(new Date(logTimeMillis)) + ".fslog");
        if (current.isFile() && current.length() >= MAGIC_HEADER.length) {
            try (FileInputStream in = new FileInputStream(current)) {
                byte[] header = new byte[MAGIC_HEADER.length];
                if (in.read(header) != MAGIC_HEADER.length || !Arrays.equals(header, MAGIC_HEADER)) {
                    throw new IOException("unsupported encrypted SDK log format");
                }
            }
        } else {
            try (FileOutputStream out = new FileOutputStream(current, false)) {
                out.write(MAGIC_HEADER);
            }
        }
        long nextLength = 4L + envelope.length;
        // Daily files are capped at 2097152 bytes. A 1000-byte envelope needs 1004 bytes, so at
        // most 2096148 may stay. A 2096500-byte file must then drop whole leading frames until the
        // cut point reaches offset 358 or beyond.
        if (current.length() + nextLength > 2097152L) {
            long keep = 2097152L - nextLength;
            // An envelope too large to fit beside just the header is refused.
            if (keep < MAGIC_HEADER.length) throw new IOException("incoming encrypted SDK log frame exceeds daily limit");
            if (current.length() > keep) {
                // Skip the oldest frames until the rest fits next to the incoming frame.
                long discardEnd = MAGIC_HEADER.length;
                try (RandomAccessFile source = new RandomAccessFile(current, "r")) {
                    byte[] header = new byte[MAGIC_HEADER.length];
                    if (source.read(header) != MAGIC_HEADER.length || !Arrays.equals(header, MAGIC_HEADER)) {
                        throw new IOException("unsupported encrypted SDK log format");
                    }
                    // Each pass skips one frame and zeroes its bytes at once; the file position
                    // after the read becomes the new cut point.
                    while (source.length() + MAGIC_HEADER.length - discardEnd > keep
                        && discardEnd < source.length()) {
                        source.seek(discardEnd);
                        Arrays.fill(FrameReader.readFrame(source), (byte) 0);
                        discardEnd = source.getFilePointer();
                    }
                }
                byte[] tail;
                // Reopens the file to copy everything after the cut point, which AtomicFileWriter
                // then writes over the daily file.
                try (RandomAccessFile source = new RandomAccessFile(current, "r")) {
                    byte[] header = new byte[MAGIC_HEADER.length];
                    if (source.read(header) != MAGIC_HEADER.length || !Arrays.equals(header, MAGIC_HEADER)) {
                        throw new IOException("unsupported encrypted SDK log format");
                    }
                    long tailLength = source.length() - discardEnd;
                    if (tailLength < 0L || tailLength > Integer.MAX_VALUE) {
                        throw new IOException("invalid encrypted SDK log cleanup offset");
                    }
                    tail = new byte[(int) tailLength];
                    source.seek(discardEnd);
                    source.readFully(tail);
                }
                try {
                    AtomicFileWriter.writeAtomically(current, tail);
                } finally {
                    Arrays.fill(tail, (byte) 0);
                }
            }
        }
        // Writes the length as four big-endian bytes, then the envelope; 300 bytes is written as
        // 00 00 01 2C.
        try (FileOutputStream out = new FileOutputStream(current, true)) {
            out.write((envelope.length >>> 24) & 0xff);
            out.write((envelope.length >>> 16) & 0xff);
            out.write((envelope.length >>> 8) & 0xff);
            out.write(envelope.length & 0xff);
            out.write(envelope);
        }
    }

    /**
     * Collects the daily names behind every entry, stripping one .corrupt, .prune-next or
     * .prune-backup suffix. A day therefore appears once even when only its side files remain. The
     * returned files need not exist and are sorted by name.
     */
    public static ArrayList<File> listPruneCandidates(File logDir) {
        java.util.Set<String> names = new java.util.HashSet<String>();
        File[] entries = logDir.listFiles();
        if (entries == null) return new ArrayList<File>();
        for (File file : entries) {
            String name = file.getName();
            for (String suffix : new String[] { ".corrupt", ".prune-next", ".prune-backup" }) {
                if (name.endsWith(suffix)) { name = name.substring(0, name.length() - suffix.length()); break; }
            }
            // The prefix and suffix checks make the name long enough for the date slice.
            if (name != null && (!name.startsWith("veltavia-sdk-") || !name.endsWith(".fslog")
                || !name.substring(13, name.length() - 6).matches("\\d{4}-\\d{2}-\\d{2}"))) name = null;
            if (name != null) names.add(name);
        }
        ArrayList<File> result = new ArrayList<File>(names.size());
        for (String name : names) result.add(new File(logDir, name));
        Collections.sort(result, new Comparator<File>() { @Override public int compare(File left, File right) {
            return left.getName().compareTo(right.getName()); }});
        return result;
    }

    /**
     * Lists existing regular files with a valid daily name, sorted by name, which is date order.
     */
    public static ArrayList<File> listDailyLogs(File logDir) {
        ArrayList<File> result = new ArrayList<File>(5);
        File[] files = logDir.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (f.isFile() && name.startsWith("veltavia-sdk-") && name.endsWith(".fslog")
                    && name.substring(13, name.length() - 6).matches("\\d{4}-\\d{2}-\\d{2}")) {
                    result.add(f);
                }
            }
        }
        Collections.sort(result, new Comparator<File>() {
            @Override public int compare(File left, File right) {
                return left.getName().compareTo(right.getName());
            }
        });
        return result;
    }

    /**
     * Keeps only the files named for the day of currentTimeMillis and the four days before it, in
     * the default time zone. Any other dated log and its side files are deleted, and a failed
     * delete throws.
     */
    public static void removeStaleLogs(File logDir, long currentTimeMillis) throws IOException {
        final HashSet<String> allowed = new HashSet<String>();
        for (int i = 0; i < 5; i++) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(currentTimeMillis);
            c.add(Calendar.DAY_OF_YEAR, -i);
            long timestamp = c.getTimeInMillis();
            SimpleDateFormat format = dateFormat.get();
            format.setTimeZone(TimeZone.getDefault());
            allowed.add("veltavia-sdk-" + format.format(new Date(timestamp)) + ".fslog");
        }
        for (File f : listPruneCandidates(logDir)) {
            if (!allowed.contains(f.getName())) {
            deleteLegacyLog(f);
            deleteLegacyLog(new File(f.getPath() + ".corrupt"));
            deleteLegacyLog(new File(f.getPath() + ".prune-next"));
            deleteLegacyLog(new File(f.getPath() + ".prune-backup"));
            }
        }
    }

    /**
     * Ignores null, so callers can wipe arrays that were never assigned.
     */
    public static void wipe(byte[] bytes) {
        if (bytes != null) Arrays.fill(bytes, (byte) 0);
    }

    /**
     * Deletes the file if it exists and throws if deletion fails; it is also used for stale daily
     * logs and their side files.
     */
    public static void deleteLegacyLog(File file) throws IOException {
        if (file.exists() && !file.delete()) throw new IOException("unable to remove legacy plaintext SDK log");
    }
}
