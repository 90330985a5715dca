/*
 * Builds signed headers for version 2 requests. It hashes the JSON body, signs a newline-joined
 * canonical string with the configured app secret through HmacSigner, and returns the headers
 * inside an FSResult. The config supplies the secret, the diagnostic details used when the secret
 * is missing, and the optional language header.
 */
package app.upload;

import crypto.HmacSigner;
import com.veltavia.sdk.config.VeltaViaConfig;
import com.veltavia.sdk.logging.FSLogger;
import com.veltavia.sdk.model.FSError;
import com.veltavia.sdk.model.FSResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class V2RequestSigner {

    public final VeltaViaConfig config;

    public V2RequestSigner(final VeltaViaConfig config) {
        this.config = config;
    }

    /**
     * jsonBody must be non-null. A missing or blank app secret does not throw: it is logged as a
     * warning and returned as a system error result, so callers must check the result before
     * reading headers.
     */
    public FSResult buildV2Headers(
        final String path,
        final String appId,
        final String sdkVersion,
        final String fingerprintId,
        final String jsonBody
    ) {
        final byte[] bodyBytes = jsonBody.getBytes(StandardCharsets.UTF_8);
        final String appSecret = config.getAppSecret();
        if (appSecret == null || appSecret.trim().isEmpty()) {
            FSLogger.w(
                "FireShield/V2Sign",
                "event="
                    + "v2_sign"
                    + " result=fail reason=app_secret_missing credentialSource="
                    + config.getV2CredentialSource()
                    + " detail="
                    + config.getV2ConfigDiagnosticReason(),
                null
            );
            return FSResult.systemError(
                FSError.system(
                    "FS_V2_APP_SECRET_MISSING",
                    "appSecret not configured for v2 sdk, detail="
                        + config.getV2ConfigDiagnosticReason(),
                    null
                )
            );
        }

        // The timestamp is epoch milliseconds as decimal text. The nonce is a random UUID with its
        // hyphens removed, which leaves 32 hex characters. Both values are signed and also sent as
        // headers.
        final String timestamp = String.valueOf(System.currentTimeMillis());
        final String nonce = UUID.randomUUID().toString().replace("-", "");
        final String bodySha256;
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(bodyBytes);
            final StringBuilder hexBuilder = new StringBuilder(digest.length * 2);
            for (final byte b : digest) {
                // Masking with 0xff maps negative bytes to 0–255, so each byte prints as exactly
                // two lowercase hex digits and the hash is 64 characters long.
                hexBuilder.append(String.format("%02x", b & 0xff));
            }
            bodySha256 = hexBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 failed", e);
        }
        // Canonical request string that gets signed with the app secret
        final String canonical = "POST\n"
            + path
            + "\n"
            + appId
            + "\n"
            + timestamp
            + "\n"
            + nonce
            + "\n"
            + bodySha256;
        // Changing the field order or the separators in the canonical string changes the signature
        // for an otherwise identical request.
        final String signature = HmacSigner.hmacSha256Hex(appSecret, canonical);

        // LinkedHashMap keeps headers in insertion order. The fingerprint and language headers are
        // added only when they are non-blank.
        final Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Shield-AppId", appId);
        headers.put("X-Shield-Timestamp", timestamp);
        headers.put("X-Shield-Nonce", nonce);
        headers.put("X-Shield-Signature", signature);
        headers.put("X-Shield-SdkVersion", sdkVersion);
        if (fingerprintId != null && !fingerprintId.trim().isEmpty()) {
            headers.put("X-Shield-FingerprintId", fingerprintId);
        }
        final String sdkLanguage = config.getSdkLanguage();
        if (sdkLanguage != null && !sdkLanguage.trim().isEmpty()) {
            headers.put("X-Shield-Language", sdkLanguage);
        }
        return FSResult.success(headers);
    }
}
