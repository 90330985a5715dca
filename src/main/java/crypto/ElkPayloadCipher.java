package crypto;

import android.util.Base64;

import fingerprint.logging.DumpEncryptor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/** Encrypts one remote log field value as "enc:v2:" + Base64 (no wrap) of a DumpEncryptor envelope. */
public final class ElkPayloadCipher {
    private ElkPayloadCipher() {
    }

    public static String encrypt(String plain) throws GeneralSecurityException {
        return "enc:v2:" + Base64.encodeToString(
                DumpEncryptor.encrypt(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
