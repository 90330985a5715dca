/*
 * Computes an HMAC-SHA256 over UTF-8 data with a UTF-8 key and returns it as lowercase hex, for
 * example 64 hex characters for the 32-byte digest.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HMAC-SHA256 of UTF-8 data with a UTF-8 key, as lowercase hex. */
public final class HmacSigner {
    private HmacSigner() {
    }

    public static String hmacSha256Hex(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0 to 255, so every byte gives
                // exactly two digits; byte -1 gives "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception so callers need no throws clause.
            throw new RuntimeException("HMAC-SHA256 failed", e);
        }
    }
}
