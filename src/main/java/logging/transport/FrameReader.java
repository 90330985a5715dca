/*
 * Reads one length-prefixed frame. A big-endian int from 1 to 131072, no larger than the bytes
 * left, is followed by that many bytes, which must pass DumpEncryptor.isValidEnvelope. A rejected
 * envelope is zeroed before the IOException.
 */
package logging.transport;

import fingerprint.logging.DumpEncryptor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public final class FrameReader {

    public static byte[] readFrame(RandomAccessFile input) throws IOException {
        int length = input.readInt();
        if (length <= 0 || length > 128 * 1024 || input.length() - input.getFilePointer() < length) {
            throw new IOException("invalid encrypted SDK log frame");
        }
        byte[] envelope = new byte[length];
        input.readFully(envelope);
        if (!DumpEncryptor.isValidEnvelope(envelope)) {
            Arrays.fill(envelope, (byte) 0);
            throw new IOException("invalid encrypted SDK log envelope");
        }
        return envelope;
    }
}
