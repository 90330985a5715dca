/*
 * Writes encrypted diagnostic dumps of network requests and responses into a folder under the
 * app's internal files directory. writeDump formats the details as key=value lines and encrypts
 * them with DumpEncryptor. While holding the shared lock, it has nextDumpFile prune old dumps and
 * pick a unique name, then has writeFileAtomically store the bytes. Failures are logged with a
 * reason rather than thrown.
 */
package fingerprint.logging;

import android.content.Context;

import com.veltavia.sdk.logging.FSLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public final class NetDumpWriter {
  private static final String DUMP_DIR = "veltavia-dumps";
  private static final int MAX_DUMP_FILES = 50;
  /**
   * The process-wide sequence in each file name keeps two dumps stamped in the same millisecond
   * distinct; the first dump gets 1.
   */
  public static final AtomicLong dumpCounter = new AtomicLong(0);
  public static final Object lock = new Object();
  public static final TimestampFormatter timestampFormat = new TimestampFormatter();

  /**
   * Gives each thread its own SimpleDateFormat, since that class must not be shared across
   * threads, with Locale.US so names do not vary with the device locale.
   */
  public static final class TimestampFormatter extends ThreadLocal<SimpleDateFormat> {
    @Override
    public final SimpleDateFormat initialValue() {
      return new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.US);
    }
  }

  public static void writeDump(
      Context context,
      boolean enabled,
      String event,
      String method,
      String apiPath,
      String url,
      String requestJson,
      Integer httpStatus,
      String responseJson) {
    if (!enabled) {
      return;
    }
    if (context == null) {
      FSLogger.w("VeltaVia/NetDump", "event=" + event + " result=fail reason=context_unavailable", null);
      return;
    }
    File filesDir = context.getFilesDir();
    File dir = filesDir != null ? new File(filesDir, DUMP_DIR) : null;
    if (dir == null) {
      FSLogger.w("VeltaVia/NetDump", "event=" + event + " result=fail reason=internal_files_unavailable", null);
      return;
    }
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        FSLogger.w(
            "VeltaVia/NetDump",
            "event=" + event + " result=fail reason=mkdir_failed dir=" + dir.getAbsolutePath(),
            null);
        return;
      }
    }
    StringBuilder builder = new StringBuilder();
    builder.append("timestamp=").append(System.currentTimeMillis()).append('\n');
    builder.append("event=").append(event).append('\n');
    builder.append("method=").append(method).append('\n');
    builder.append("apiPath=").append(apiPath).append('\n');
    builder.append("url=").append(url).append('\n');
    // The status and response lines are left out when null, while requestJson is always written,
    // as the text null when absent.
    if (httpStatus != null) {
      builder.append("httpStatus=").append(httpStatus.intValue()).append('\n');
    }
    builder.append("requestJson=").append(requestJson).append('\n');
    if (responseJson != null) {
      builder.append("responseJson=").append(responseJson).append('\n');
    }
    byte[] plainBytes = builder.toString().getBytes(StandardCharsets.UTF_8);

    byte[] encrypted = null;
    try {
      encrypted = DumpEncryptor.encrypt(plainBytes);
      File target;
      // Holding the lock across naming, pruning and writing stops concurrent dumps from pruning
      // the directory at the same time.
      synchronized (lock) {
        target = nextDumpFile(dir, apiPath);
        writeFileAtomically(dir, target, encrypted);
      }
      FSLogger.i(
          "VeltaVia/NetDump",
          "event="
              + event
              + " result=success phase="
              + phaseOf(method, httpStatus)
              + " fileName="
              + target.getName()
              + " encryptedBytes="
              + encrypted.length);
    } catch (GeneralSecurityException exception) {
      FSLogger.w("VeltaVia/NetDump", "event=" + event + " result=fail reason=encryption_failed", exception);
    } catch (IOException exception) {
      FSLogger.w("VeltaVia/NetDump", "event=" + event + " result=fail reason=write_failed", exception);
    } finally {
      // Wipe plaintext and ciphertext buffers once they are no longer needed.
      Arrays.fill(plainBytes, (byte) 0);
      if (encrypted != null) {
        Arrays.fill(encrypted, (byte) 0);
      }
    }
  }

  /**
   * Writes to a temporary file in the same directory, syncs it to storage, then renames it onto
   * the target, so the target never holds partial bytes. On any failure the temporary file is
   * removed and the exception rethrown.
   */
  public static void writeFileAtomically(File dir, File target, byte[] encrypted) throws IOException {
    File temporary = File.createTempFile(".netdump-", ".tmp", dir);
    try {
      try (FileOutputStream output = new FileOutputStream(temporary, false)) {
        output.write(encrypted);
        output.getFD().sync();
      }
      // The existing target is deleted first because File.renameTo is not guaranteed to replace an
      // existing file.
      if (target.exists() && !target.delete()) {
        throw new IOException("unable to replace oldest encrypted dump");
      }
      if (!temporary.renameTo(target)) {
        throw new IOException("unable to finalize encrypted dump");
      }
    } catch (Throwable exception) {
      if (temporary.exists() && !temporary.delete()) {
        FSLogger.w("VeltaVia/NetDump", "result=fail reason=temporary_dump_cleanup_failed", null);
      }
      throw exception;
    }
  }

  public static File nextDumpFile(File dir, String apiPath) throws IOException {
    File[] files = dir.listFiles(new DumpFileFilter());
    // listFiles returns null when the directory cannot be listed, which is treated as having no
    // existing dumps.
    if (files == null) {
      files = new File[0];
    } else {
      Arrays.sort(files, new FileModifiedComparator());
    }
    // Prune the oldest dumps so that at most MAX_DUMP_FILES remain after this one is written.
    for (int index = 0; index < files.length - MAX_DUMP_FILES + 1; index++) {
      if (!files[index].delete()) {
        throw new IOException("unable to prune oldest encrypted dump");
      }
    }
    String timestamp = timestampFormat.get().format(new Date());
    long sequence = dumpCounter.incrementAndGet();
    String normalized = apiPath.trim().replaceAll("/+$", "");
    String slug;
    if (normalized.endsWith("/collection/report")) {
      slug = "collection-report";
    } else if (normalized.endsWith("/profile/report")) {
      slug = "profile-report";
    } else {
      // For example, "/v1/device/sync-state/" gives "sync-state", "/a.b" gives "a_b", and "/"
      // strips to empty and becomes "unknown".
      int slash = normalized.lastIndexOf('/');
      if (slash >= 0) {
        normalized = normalized.substring(slash + 1);
      }
      slug = normalized.replaceAll("[^A-Za-z0-9_-]", "_");
      if (slug.isEmpty()) {
        slug = "unknown";
      }
    }
    return new File(dir, "netdump-" + slug + "-" + timestamp + "-" + sequence + ".fsdump");
  }

  /**
   * A DECRYPT method wins regardless of status; otherwise a missing status marks a request-phase
   * dump.
   */
  public static String phaseOf(String method, Integer httpStatus) {
    if ("DECRYPT".equals(method)) {
      return "decrypt";
    }
    return httpStatus == null ? "request" : "response";
  }
}
