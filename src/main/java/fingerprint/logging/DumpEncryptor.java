/*
 * Seals log frames and network dumps into a versioned AES-GCM envelope, and checks whether a given
 * byte array is such an envelope. encrypt draws a fresh random IV on each call and prefixes it,
 * with the version byte, to the ciphertext and tag. isValidEnvelope first rejects arrays by length
 * and version, then decrypts and authenticates the rest. It accepts the envelope only if the
 * recovered plaintext length falls within the frame limit.
 */
package fingerprint.logging;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Envelope for log frames and network dumps: one version byte, a fresh 12-byte IV, then the
 * AES-GCM ciphertext with its 128-bit tag. The log reader on the server holds the same key.
 */
public final class DumpEncryptor {
    private static final byte VERSION = 1;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final int MAX_FRAME_PLAINTEXT = 64 * 1024;
    /**
     * This bound is checked before any decryption, so oversized input costs no cipher work.
     */
    private static final int MAX_FRAME_ENVELOPE = 128 * 1024;
    private static final byte[] KEY = new byte[] { 106, -116, -75, 119, 125, 70, -23, 65, 80, -84, -23, 50, -123, 27, -83, -52, -16, -47, -80, 5, 69, 75, 13, -104, -117, 107, -44, 89, 58, 86, -33, 108 };
    private static final SecureRandom RANDOM = new SecureRandom();

    private DumpEncryptor() {
    }

    public static byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_BYTES];
        // A fresh IV per call matters because reusing a GCM IV with the same key breaks its
        // confidentiality and integrity.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plain);
        // A 100-byte plaintext gives 116 sealed bytes with the 16-byte tag, so the envelope is 1 +
        // 12 + 116 = 129 bytes.
        byte[] envelope = new byte[1 + IV_BYTES + sealed.length];
        envelope[0] = VERSION;
        System.arraycopy(iv, 0, envelope, 1, IV_BYTES);
        System.arraycopy(sealed, 0, envelope, 1 + IV_BYTES, sealed.length);
        // The intermediate buffer is zeroed only after its bytes were copied into the envelope.
        Arrays.fill(sealed, (byte) 0);
        return envelope;
    }

    /** True when a log frame is an envelope made here holding 1 to 65536 plaintext bytes. */
    public static boolean isValidEnvelope(byte[] envelope) {
        // The shortest accepted array is 1 + 12 + 16 + 1 = 30 bytes, one plaintext byte, so a
        // 29-byte array fails here without decrypting.
        if (envelope == null || envelope.length > MAX_FRAME_ENVELOPE
                || envelope.length < 1 + IV_BYTES + TAG_BITS / 8 + 1 || envelope[0] != VERSION) {
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                    new GCMParameterSpec(TAG_BITS, envelope, 1, IV_BYTES));
            // doFinal verifies the tag. A changed byte or a different key throws
            // AEADBadTagException, a GeneralSecurityException, which yields false.
            byte[] plain = cipher.doFinal(envelope, 1 + IV_BYTES, envelope.length - 1 - IV_BYTES);
            boolean valid = plain.length > 0 && plain.length <= MAX_FRAME_PLAINTEXT;
            // The recovered plaintext is zeroed once its length has been checked.
            Arrays.fill(plain, (byte) 0);
            return valid;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
