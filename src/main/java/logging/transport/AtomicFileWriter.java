/*
 * Replaces a file's contents in steps. MAGIC_HEADER and the given bytes are written to a
 * .prune-next sibling and synced to disk. The old file is then moved to .prune-backup and the new
 * one renamed into place. If that last rename fails, the backup is renamed back, and every failure
 * ends in an IOException.
 */
package logging.transport;

import com.veltavia.sdk.logging.LogFileWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class AtomicFileWriter {

    public static void writeAtomically(File target, byte[] plainText) throws IOException {
        File next = new File(target.getParentFile(), target.getName() + ".prune-next");
        File backup = new File(target.getParentFile(), target.getName() + ".prune-backup");
        deleteIfExists(next);
        deleteIfExists(backup);
        boolean persisted = false;
        try (FileOutputStream output = new FileOutputStream(next, false)) {
            output.write(LogFileWriter.MAGIC_HEADER);
            output.write(plainText);
            output.getFD().sync();
            persisted = true;
        } finally {
            if (!persisted) {
                deleteIfExists(next);
            }
        }
        // The target must already exist, since a missing one fails this rename and aborts before
        // anything is replaced.
        if (!target.renameTo(backup)) {
            deleteIfExists(next);
            throw new IOException("unable to stage encrypted SDK log cleanup");
        }
        if (next.renameTo(target)) {
            deleteIfExists(backup);
            return;
        }
        // When restoring also fails, both siblings are left on disk and no file sits at the target
        // path.
        boolean restored = backup.renameTo(target);
        if (restored) {
            deleteIfExists(next);
        }
        throw new IOException(restored ? "unable to install encrypted SDK log cleanup"
                : "unable to install or restore encrypted SDK log cleanup");
    }

    public static void deleteIfExists(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("unable to remove SDK log cleanup artifact");
        }
    }
}
