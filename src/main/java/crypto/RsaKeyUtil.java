/*
 * Reads an RSA private key from PKCS#8 PEM text and decrypts Base64 RSA ciphertext into a UTF-8
 * string. decryptRsa takes the key that parsePrivateKey returns.
 */
package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/** Reads a PKCS#8 PEM RSA private key and opens RSA/ECB/PKCS1Padding ciphertext with it. */
public final class RsaKeyUtil {
    private RsaKeyUtil() {
    }

    public static PrivateKey parsePrivateKey(String pem) throws GeneralSecurityException {
        // The regex removes any dashed armor line whatever its label, and then all whitespace,
        // newlines included, so only the Base64 body is decoded.
        String body = pem.replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(body, Base64.NO_WRAP)));
    }

    public static String decryptRsa(PrivateKey privateKey, String base64) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // The ciphertext is opened in a single doFinal; a padding or key mismatch surfaces as a
        // GeneralSecurityException to the caller.
        return new String(cipher.doFinal(Base64.decode(base64, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
