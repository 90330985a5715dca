/*
 * Derives a short, stable key from the config's base URL and app id. Both are trimmed, nulls count
 * as empty, trailing slashes are dropped from the URL, and the two are joined by a newline. The
 * result is hashed with SHA-256 and cut to the first 16 hex chars after a scope- prefix.
 */
package logging.transport;

import com.veltavia.sdk.config.VeltaViaConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ScopeKeys {

    public static String scopeKey(VeltaViaConfig config) {
        String raw = (config.getBaseUrl() == null
                ? ""
                : config.getBaseUrl().trim().replaceAll("/+$", ""))
                + "\n"
                + (config.getAppId() == null ? "" : config.getAppId().trim());
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                hex.append(String.format("%02x", value & 0xff));
            }
            return "scope-" + hex.substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 failed", e);
        }
    }
}
