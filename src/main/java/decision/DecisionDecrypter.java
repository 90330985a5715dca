/*
 * Decrypts a Base64 RSA-encrypted action with a PEM private key, maps the plaintext JSON onto a
 * RejectionEvent and turns it into either a successful workflow result or a coded system error.
 * decide checks the inputs, parses the key, decrypts, and then checks the fingerprint, the
 * timestamp and the action and trust-level names in that order, returning at the first failure.
 * Failures come back as result values instead of being thrown, each with its own error code.
 */
package decision;

import com.veltavia.sdk.logging.FSLogger;
import com.veltavia.sdk.model.FSError;
import com.veltavia.sdk.model.FSResult;
import com.veltavia.sdk.v2.model.V2Action;
import com.veltavia.sdk.v2.model.V2TrustLevel;
import com.veltavia.sdk.v2.model.V2WorkflowResult;
import com.google.gson.Gson;

import crypto.RsaKeyUtil;

import java.security.PrivateKey;
import java.util.Locale;

import sdk.fingerprint.model.RejectionEvent;

/**
 * 用统一决策 RSA 私钥解密 encryptedAction，并把结果转为 SDK 内部可处理的工作流结果。
 */
public final class DecisionDecrypter {

    private static final String TAG = "FireShield/V2Decrypt";
    /**
     * Five minutes, 5 * 60 * 1000 = 300000 ms, allowed on either side of the device clock.
     */
    private static final long TIMESTAMP_TOLERANCE_MS = 5 * 60 * 1000L;

    public final Gson gson = new Gson();

    /**
     * rejectionCode, message, descriptionUrl and source are never checked here and are only copied
     * into the successful result.
     */
    public final FSResult decide(
            String encryptedActionBase64,
            String rsaPrivateKeyPem,
            String expectedFingerprintId,
            String rejectionCode,
            String message,
            String descriptionUrl,
            V2WorkflowResult.Source source
    ) {
        // The input is trimmed first, so a whitespace-only string counts as empty and fails
        // without a log line.
        if (encryptedActionBase64 == null || encryptedActionBase64.trim().isEmpty()) {
            return FSResult.systemError(FSError.system(
                    "FS_V2_ENCRYPTED_ACTION_EMPTY",
                    "encryptedAction empty",
                    null
            ));
        }
        if (rsaPrivateKeyPem == null || rsaPrivateKeyPem.trim().isEmpty()) {
            FSLogger.w(TAG, "event=v2_decrypt result=fail reason=missing_private_key", null);
            return FSResult.systemError(FSError.system(
                    "FS_V2_RSA_PRIVATE_KEY_MISSING",
                    "rsaPrivateKeyPem missing",
                    null
            ));
        }

        PrivateKey privateKey;
        try {
            // The key is parsed before decryption so that a malformed key gets its own error code
            // and is not reported as a decryption failure.
            privateKey = RsaKeyUtil.parsePrivateKey(rsaPrivateKeyPem);
        } catch (Exception e) {
            FSLogger.w(TAG, "event=v2_decrypt result=fail reason=invalid_private_key", e);
            return FSResult.systemError(FSError.system(
                    "FS_V2_RSA_PRIVATE_KEY_INVALID",
                    "rsaPrivateKeyPem invalid",
                    e
            ));
        }

        try {
            String plaintextJson = RsaKeyUtil.decryptRsa(privateKey, encryptedActionBase64);
            RejectionEvent payload = gson.fromJson(plaintextJson, RejectionEvent.class);
            // Gson yields null for empty or whitespace-only JSON text, which would otherwise cause
            // a NullPointerException on the field reads below.
            if (payload == null) {
                return FSResult.systemError(FSError.system(
                        "FS_V2_ENCRYPTED_ACTION_PAYLOAD_INVALID",
                        "encryptedAction payload empty",
                        null
                ));
            }

            String fingerprintId = payload.fingerprintId;
            // With no expected id, any non-blank fingerprint passes. Otherwise the match is exact
            // and case-sensitive with no trimming, so an expected " abc" rejects "abc".
            boolean fingerprintMatched = expectedFingerprintId == null || expectedFingerprintId.trim().isEmpty()
                    ? fingerprintId != null && !fingerprintId.trim().isEmpty()
                    : expectedFingerprintId.equals(fingerprintId);
            if (!fingerprintMatched) {
                return FSResult.systemError(FSError.system(
                        "FS_V2_ENCRYPTED_ACTION_FINGERPRINT_MISMATCH",
                        "fingerprintId mismatch in encryptedAction",
                        null
                ));
            }
            // ts must be positive and within the tolerance in both directions. For example, with
            // now at 1000000 ms, a ts of 600000 gives a difference of 400000 > 300000 and is
            // rejected.
            if (payload.ts <= 0 || Math.abs(System.currentTimeMillis() - payload.ts) > TIMESTAMP_TOLERANCE_MS) {
                return FSResult.systemError(FSError.system(
                        "FS_V2_ENCRYPTED_ACTION_TIMESTAMP_INVALID",
                        "encryptedAction timestamp out of range",
                        null
                ));
            }

            // Unknown enum names are treated as missing values.
            V2Action action;
            if (payload.action == null || payload.action.trim().isEmpty()) {
                action = null;
            } else {
                try {
                    // Trimming and upper-casing with Locale.US let padded or lower-case names
                    // match the constants, and keep the result the same under locales such as
                    // Turkish, where 'i' would upper-case differently.
                    action = V2Action.valueOf(payload.action.trim().toUpperCase(Locale.US));
                } catch (Exception ignored) {
                    action = null;
                }
            }
            V2TrustLevel trustLevel;
            if (payload.trustLevel == null || payload.trustLevel.trim().isEmpty()) {
                trustLevel = null;
            } else {
                try {
                    trustLevel = V2TrustLevel.valueOf(payload.trustLevel.trim().toUpperCase(Locale.US));
                } catch (Exception ignored) {
                    trustLevel = null;
                }
            }

            // Both fields must resolve. A single unknown or blank name rejects the whole decision.
            if (action == null || trustLevel == null) {
                return FSResult.systemError(FSError.system(
                        "FS_V2_ENCRYPTED_ACTION_DECISION_INVALID",
                        "encryptedAction contains invalid action or trustLevel",
                        null
                ));
            }

            // The decrypted JSON, the message and the description URL are all handed on as
            // received.
            return FSResult.success(
                    V2WorkflowResult.success(
                            action,
                            trustLevel,
                            payload.fingerprintId,
                            null,
                            rejectionCode,
                            payload.rejectionId,
                            plaintextJson,
                            message,
                            descriptionUrl,
                            payload.ts,
                            source
                    )
            );
        } catch (Exception e) {
            // This catch covers decryption errors, malformed JSON and any other runtime failure
            // after the key was parsed, all under one error code.
            FSLogger.w(TAG, "event=v2_decrypt result=fail reason=exception", e);
            return FSResult.systemError(FSError.system(
                    "FS_V2_ENCRYPTED_ACTION_DECRYPT_FAILED",
                    "decrypt encryptedAction failed",
                    e
            ));
        }
    }
}
