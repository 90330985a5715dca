/*
 * Encrypts a string into a JSON envelope and decrypts such envelopes back, binding every cipher
 * operation to the AAD given at construction. encrypt picks one of two schemes from
 * keyProvider.isSupported(): the provider's AES key used directly with AES-GCM, or a fresh random
 * AES-256 data key that encrypts the data and is itself RSA-encrypted with the provider's public
 * key. decrypt bounds the input size and UTF-8 validity, parses the JSON strictly field by field,
 * and checks the field set against the scheme. It then decodes Base64 with per-field limits and
 * runs the matching decryption. Byte buffers for plaintext, keys and intermediate data are zeroed
 * in finally blocks on both paths.
 */
package com.veltavia.sdk.v2.store;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class V2EnvelopeSnapshotCryptor implements StoreMarker {
    /**
     * Longest Base64 text accepted for the wrapped key: 256 bytes make 85 full 3-byte groups plus
     * one leftover byte, so 86 groups of four characters, 344 with padding.
     */
    public static final int maxWrappedKeyChars;
    /**
     * Longest Base64 text accepted for the IV: 12 bytes are exactly four 3-byte groups, giving 16
     * characters with no padding.
     */
    public static final int maxIvChars;
    public static final byte[] identitySnapshotLabel = "sampleguard:v2:identity-snapshot:v1".getBytes(StandardCharsets.UTF_8);
    /**
     * Only checked for null inside encodeBase64 and decodeBase64; a null value makes those calls
     * fail with GeneralSecurityException, since the NullPointerException is caught and wrapped
     * there.
     */
    public final V2EnvelopeCryptor envelopeCryptor;
    public final AndroidKeystoreKeyProvider keyProvider;
    /**
     * Fed to updateAAD on every encryption and decryption, so an envelope only decrypts with the
     * same AAD bytes it was made with; any mismatch fails the GCM tag check.
     */
    public final byte[] aad;
    /**
     * Default Gson, used only to write envelopes. It omits null fields, so a direct-AES envelope
     * has no wrappedKey key at all, which decrypt requires. Reading is done by hand with
     * JsonReader.
     */
    public final Gson gson = new Gson();
    /**
     * Source of the random data key and IV on the RSA-wrapped path.
     */
    public final SecureRandom secureRandom = new SecureRandom();

    /**
     * Rejects a null or empty AAD and stores a copy, so later changes to the caller's array cannot
     * change what is authenticated.
     */
    public V2EnvelopeSnapshotCryptor(AndroidKeystoreKeyProvider keyProvider, V2EnvelopeCryptor envelopeCryptor, byte[] aad) {
        if (aad == null || aad.length == 0) {
            throw new IllegalArgumentException("aad is required");
        } else {
            this.keyProvider = keyProvider;
            this.envelopeCryptor = envelopeCryptor;
            this.aad = Arrays.copyOf(aad, aad.length);
        }
    }

    /**
     * Returns the envelope JSON or throws GeneralSecurityException; a null plaintext is refused
     * before any key is fetched. Which scheme is written depends only on keyProvider.isSupported()
     * at the moment of the call.
     */
    public String encrypt(String plaintext) throws GeneralSecurityException {
        if (plaintext == null) {
            throw new GeneralSecurityException("plaintext is required");
        } else if (this.keyProvider.isSupported()) {
            byte[] plaintextBytes = plaintext.getBytes(StandardCharsets.UTF_8);
            byte[] iv = null;
            byte[] ciphertext = null;

            try {
                SecretKey key = this.keyProvider.getAesKey();
                if (key == null) {
                    throw new GeneralSecurityException("direct AES key is required");
                } else {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // No IV is passed, so the provider picks one, and it is read back for the
                    // envelope.
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    // decrypt accepts only a 12-byte IV, so any other length chosen by the
                    // provider is refused here instead of producing an envelope that could never
                    // be read back.
                    iv = cipher.getIV();
                    if (iv != null && iv.length == 12) {
                        // The AAD has to be supplied before doFinal; GCM authenticates it ahead of
                        // the data.
                        cipher.updateAAD(this.aad);
                        ciphertext = cipher.doFinal(plaintextBytes);
                        // decrypt assumes a 128-bit tag and rejects ciphertext under 16 bytes,
                        // which is exactly what an empty plaintext produces: 0 data bytes plus the
                        // 16-byte tag.
                        if (ciphertext != null && ciphertext.length >= 16) {
                            // wrappedKey is null here, so Gson leaves that field out of the JSON
                            // entirely.
                            Envelope directEnvelope = new Envelope("KEYSTORE_AES_GCM", this.encodeBase64(iv, "iv"), this.encodeBase64(ciphertext, "ciphertext"), null);

                            try {
                                return this.gson.toJson(directEnvelope);
                            } catch (Exception e) {
                                throw new GeneralSecurityException("unable to encode snapshot envelope", e);
                            }
                        } else {
                            throw new GeneralSecurityException("snapshot envelope has invalid ciphertext length");
                        }
                    } else {
                        throw new GeneralSecurityException("snapshot envelope has invalid IV length");
                    }
                }
            } finally {
                // Runs on success and on every exception; the returned JSON already holds Base64
                // strings, so zeroing these arrays afterwards does not change it.
                wipe(plaintextBytes);
                wipe(iv);
                wipe(ciphertext);
            }
        } else {
            // Fallback scheme: a fresh 32-byte AES-256 data key and a 12-byte IV are drawn from
            // secureRandom on every call, so each envelope gets its own key and IV.
            byte[] plaintextBytes = plaintext.getBytes(StandardCharsets.UTF_8);
            byte[] plaintextKey = new byte[32];
            byte[] iv = new byte[12];
            byte[] ciphertext = null;
            byte[] wrappedKey = null;

            try {
                this.secureRandom.nextBytes(plaintextKey);
                this.secureRandom.nextBytes(iv);
                SecretKeySpec keySpec = new SecretKeySpec(plaintextKey, "AES");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Explicit 128-bit tag with the random IV; the IV travels in the envelope as
                // Base64.
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, new GCMParameterSpec(128, iv));
                cipher.updateAAD(this.aad);
                ciphertext = cipher.doFinal(plaintextBytes);
                if (ciphertext != null && ciphertext.length >= 16) {
                        PublicKey publicKey = this.keyProvider.getRsaWrapPublicKey();
                        if (publicKey == null) {
                            throw new GeneralSecurityException("wrapping public key is required");
                        } else {
                            // PKCS#1 v1.5 RSA encryption of the 32-byte data key; decrypt reverses
                            // it with the same transformation and the provider's private key.
                            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                            rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                            wrappedKey = rsaCipher.doFinal(plaintextKey);
                            // RSA output is as long as the modulus, so 256 bytes means a 2048-bit
                            // key; any other key size is refused here, matching decrypt's fixed
                            // 256-byte check and maxWrappedKeyChars.
                            if (wrappedKey != null && wrappedKey.length == 256) {
                                Envelope envelope = new Envelope("RSA_WRAPPED_AES_GCM", this.encodeBase64(iv, "iv"), this.encodeBase64(ciphertext, "ciphertext"), this.encodeBase64(wrappedKey, "wrappedKey"));

                                try {
                                    return this.gson.toJson(envelope);
                                } catch (Exception e) {
                                    throw new GeneralSecurityException("unable to encode snapshot envelope", e);
                                }
                            } else {
                                throw new GeneralSecurityException("snapshot envelope has invalid wrappedKey length");
                            }
                        }
                    } else {
                        throw new GeneralSecurityException("snapshot envelope has invalid ciphertext length");
                    }
            } finally {
                // Zeroes the data key array and all buffers on every exit, including a failed RSA
                // step.
                wipe(plaintextBytes);
                wipe(plaintextKey);
                wipe(iv);
                wipe(ciphertext);
                wipe(wrappedKey);
            }
        }
    }

    /**
     * Parses and decrypts an envelope written by encrypt with the same AAD, returning the UTF-8
     * plaintext. Parse, validation and cipher failures all surface as GeneralSecurityException or
     * a subtype.
     */
    public String decrypt(String encryptedSnapshot) throws GeneralSecurityException {
        if (encryptedSnapshot.isEmpty()) {
            throw new GeneralSecurityException("encrypted snapshot is required");
        } else if (encryptedSnapshot.length() > 1048576) {
            throw new GeneralSecurityException("snapshot envelope is too large");
        } else {
            // Count the UTF-8 size without encoding, rejecting unpaired surrogates.
            int utf8Length = 0;

            for (int i = 0; i < encryptedSnapshot.length(); ++i) {
                char ch = encryptedSnapshot.charAt(i);
                int charBytes;
                // Example: 'A' counts 1 byte, 'é' (U+00E9) 2, '€' (U+20AC) 3, and a surrogate pair
                // such as an emoji 4, consuming both chars.
                if (ch <= 127) {
                    charBytes = 1;
                } else if (ch <= 2047) {
                    charBytes = 2;
                } else if (ch >= '\ud800' && ch <= '\udbff') {
                    // Moves to the low surrogate; a high surrogate at the very end of the string
                    // has no partner and is rejected.
                    ++i;
                    if (i >= encryptedSnapshot.length()) {
                        throw new GeneralSecurityException("snapshot envelope has invalid UTF-8");
                    }

                    charBytes = 4;
                    char low = encryptedSnapshot.charAt(i);
                    if (low < '\udc00' || low > '\udfff') {
                        throw new GeneralSecurityException("snapshot envelope has invalid UTF-8");
                    }
                } else if (ch >= '\udc00' && ch <= '\udfff') {
                    // A low surrogate reached here had no high surrogate before it.
                    throw new GeneralSecurityException("snapshot envelope has invalid UTF-8");
                } else {
                    charBytes = 3;
                }

                // Written as a subtraction so the comparison cannot overflow int; the running
                // total may reach exactly 1048576 bytes but not exceed it.
                if (utf8Length > 1048576 - charBytes) {
                    throw new GeneralSecurityException("snapshot envelope is too large");
                }

                utf8Length += charBytes;
            }

            Envelope envelope = null;
            byte[] ciphertextBytes = null;
            byte[] ivBytes = null;
            byte[] wrappedKeyBytes = null;
            byte[] plaintextBytes = null;
            byte[] dataKey = null;
            // These flags both reject repeated fields and let validateEnvelope confirm that the
            // required fields were seen.
            boolean hasVersion = false;
            boolean hasScheme = false;
            boolean hasIv = false;
            boolean hasCiphertext = false;
            boolean hasWrappedKey = false;

            JsonReader reader = new JsonReader(new StringReader(encryptedSnapshot));

            try {
                // Strict mode refuses lenient JSON such as unquoted names, single-quoted strings
                // or comments.
                reader.setLenient(false);
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    throw new GeneralSecurityException("snapshot envelope must be a JSON object");
                }

                envelope = new Envelope();
                reader.beginObject();

                while(reader.hasNext()) {
                    String fieldName = reader.nextName();
                    if ("version".equals(fieldName)) {
                        if (hasVersion) {
                            throw new GeneralSecurityException("snapshot envelope has duplicate version");
                        }

                        readEnvelopeVersion(reader);
                        // readEnvelopeVersion only returns normally for the value 1, so the stored
                        // version is simply set to that constant.
                        Envelope.resetVersion(envelope);
                        hasVersion = true;
                    } else if ("scheme".equals(fieldName)) {
                        if (hasScheme) {
                            throw new GeneralSecurityException("snapshot envelope has duplicate scheme");
                        }

                        Envelope.setScheme(envelope, readNonBlankString(reader, "scheme"));
                        hasScheme = true;
                    } else if ("iv".equals(fieldName)) {
                        if (hasIv) {
                            throw new GeneralSecurityException("snapshot envelope has duplicate iv");
                        }

                        Envelope.setIv(envelope, readNonBlankString(reader, "iv"));
                        hasIv = true;
                    } else if ("ciphertext".equals(fieldName)) {
                        if (hasCiphertext) {
                            throw new GeneralSecurityException("snapshot envelope has duplicate ciphertext");
                        }

                        Envelope.setCiphertext(envelope, readNonBlankString(reader, "ciphertext"));
                        hasCiphertext = true;
                    } else {
                        // Any name outside the five known ones fails, so an accepted envelope
                        // never carries extra fields.
                        if (!"wrappedKey".equals(fieldName)) {
                            throw new GeneralSecurityException("snapshot envelope has unknown field");
                        }

                        if (hasWrappedKey) {
                            throw new GeneralSecurityException("snapshot envelope has duplicate wrappedKey");
                        }

                        Envelope.setWrappedKey(envelope, readNonBlankString(reader, "wrappedKey"));
                        hasWrappedKey = true;
                    }
                }

                reader.endObject();
                // Data after the closing brace either appears as a token here or makes the strict
                // reader throw; both cases end in rejection.
                if (reader.peek() != JsonToken.END_DOCUMENT) {
                    throw new GeneralSecurityException("snapshot envelope has trailing content");
                }

                validateEnvelope(envelope, hasVersion, hasScheme, hasIv, hasCiphertext, hasWrappedKey);
                // Recorded on the envelope so the scheme branches below can test wrappedKey
                // presence without the parse flags.
                Envelope.setWrappedKeyPresent(envelope, hasWrappedKey);
            } catch (GeneralSecurityException e) {
                throw e;
            } catch (IOException | IllegalStateException e) {
                throw new GeneralSecurityException("invalid snapshot envelope", e);
            }

            if ("KEYSTORE_AES_GCM".equals(Envelope.getScheme(envelope))) {
                if (Envelope.isWrappedKeyPresent(envelope)) {
                    throw new GeneralSecurityException("direct AES envelope must not contain wrappedKey");
                }

                try {
                    // The IV text is capped at 16 chars and 12 bytes before the exact-length
                    // check, which demands the 12-byte nonce encrypt writes.
                    ivBytes = this.decodeBase64(Envelope.getIv(envelope), "iv", maxIvChars, 12);
                    if (ivBytes.length != 12) {
                        throw new GeneralSecurityException("snapshot envelope has invalid IV length");
                    }

                    // The byte cap passed is the text's own length, which decoded Base64 never
                    // exceeds, so the 1048576-char limit is the bound that actually applies.
                    ciphertextBytes = this.decodeBase64(Envelope.getCiphertext(envelope), "ciphertext", 1048576, Envelope.getCiphertext(envelope).length());
                    if (ciphertextBytes.length < 16) {
                        throw new GeneralSecurityException("snapshot envelope has invalid ciphertext length");
                    }

                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    SecretKey key = this.keyProvider.getAesKey();
                    if (key == null) {
                        throw new GeneralSecurityException("direct AES key is required");
                    }

                    // A wrong key, wrong AAD or altered bytes fail the tag check in doFinal with
                    // AEADBadTagException.
                    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, ivBytes));
                    cipher.updateAAD(this.aad);
                    plaintextBytes = cipher.doFinal(ciphertextBytes);
                    // This String constructor replaces malformed UTF-8 sequences rather than
                    // rejecting them.
                    return new String(plaintextBytes, StandardCharsets.UTF_8);
                } finally {
                    // Zeroes the decoded buffers on every exit, including a failed tag check.
                    wipe(ivBytes);
                    wipe(ciphertextBytes);
                    wipe(plaintextBytes);
                }
            } else if ("RSA_WRAPPED_AES_GCM".equals(Envelope.getScheme(envelope))) {
                if (!Envelope.isWrappedKeyPresent(envelope)) {
                    throw new GeneralSecurityException("RSA-wrapped envelope is missing wrappedKey");
                } else {
                    try {
                        ivBytes = this.decodeBase64(Envelope.getIv(envelope), "iv", maxIvChars, 12);
                        if (ivBytes.length != 12) {
                            throw new GeneralSecurityException("snapshot envelope has invalid IV length");
                        }

                        ciphertextBytes = this.decodeBase64(Envelope.getCiphertext(envelope), "ciphertext", 1048576, Envelope.getCiphertext(envelope).length());
                        if (ciphertextBytes.length < 16) {
                            throw new GeneralSecurityException("snapshot envelope has invalid ciphertext length");
                        }

                        // The 344-char text limit and 256-byte cap apply during decoding, before
                        // the exact 256-byte check.
                        wrappedKeyBytes = this.decodeBase64(Envelope.getWrappedKey(envelope), "wrappedKey", maxWrappedKeyChars, 256);
                        if (wrappedKeyBytes.length != 256) {
                            throw new GeneralSecurityException("snapshot envelope has invalid wrappedKey length");
                        }

                        PrivateKey privateKey = this.keyProvider.getPrivateKey();
                        if (privateKey == null) {
                            throw new GeneralSecurityException("wrapping private key is required");
                        }

                        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        rsaCipher.init(Cipher.DECRYPT_MODE, privateKey);
                        // RSA decryption or padding failures throw a GeneralSecurityException
                        // subtype from doFinal, which propagates to the caller.
                        dataKey = rsaCipher.doFinal(wrappedKeyBytes);
                        // The data key must be exactly 32 bytes, the AES-256 size encrypt
                        // generates.
                        if (dataKey != null && dataKey.length == 32) {
                            SecretKeySpec keySpec = new SecretKeySpec(dataKey, "AES");
                            Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");
                            aesCipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, ivBytes));
                            aesCipher.updateAAD(this.aad);
                            plaintextBytes = aesCipher.doFinal(ciphertextBytes);
                            return new String(plaintextBytes, StandardCharsets.UTF_8);
                        } else {
                            throw new GeneralSecurityException("snapshot envelope has invalid legacy data key");
                        }
                    } finally {
                        wipe(ivBytes);
                        wipe(ciphertextBytes);
                        wipe(wrappedKeyBytes);
                        wipe(dataKey);
                        wipe(plaintextBytes);
                    }
                }
            } else {
                throw new GeneralSecurityException("unsupported snapshot scheme");
            }
        }
    }

    /**
     * The token must be a JSON number, and nextString returns its literal text, so only the exact
     * text 1 passes: 1.0, 1e0 or a quoted "1" are all refused.
     */
    public static void readEnvelopeVersion(JsonReader reader) throws IOException, GeneralSecurityException {
        if (reader.peek() != JsonToken.NUMBER) {
            throw new GeneralSecurityException("snapshot envelope has invalid version");
        } else {
            String raw = reader.nextString();
            if (!Integer.toString(1).equals(raw)) {
                throw new GeneralSecurityException("unsupported snapshot version");
            }
        }
    }

    /**
     * Accepts only a JSON string token, so null, numbers or objects fail the peek. An empty string
     * counts as missing, and values over 1048576 chars are refused.
     */
    public static String readNonBlankString(JsonReader reader, String field) throws IOException, GeneralSecurityException {
        if (reader.peek() != JsonToken.STRING) {
            throw new GeneralSecurityException("snapshot envelope has invalid " + field);
        } else {
            String value = reader.nextString();
            if (value != null && !value.isEmpty()) {
                if (value.length() > 1048576) {
                    throw new GeneralSecurityException("snapshot envelope has oversized " + field);
                } else {
                    return value;
                }
            } else {
                throw new GeneralSecurityException("snapshot envelope missing " + field);
            }
        }
    }

    /**
     * Runs after parsing: version, scheme, iv and ciphertext are all required, the scheme must be
     * one of the two known names, and wrappedKey must appear exactly when the scheme is
     * RSA_WRAPPED_AES_GCM.
     */
    public static void validateEnvelope(Envelope envelope, boolean hasVersion, boolean hasScheme, boolean hasIv, boolean hasCiphertext, boolean hasWrappedKey) throws GeneralSecurityException {
        if (hasVersion && hasScheme && hasIv && hasCiphertext) {
            if (!"KEYSTORE_AES_GCM".equals(Envelope.getScheme(envelope)) && !"RSA_WRAPPED_AES_GCM".equals(Envelope.getScheme(envelope))) {
                throw new GeneralSecurityException("unsupported snapshot scheme");
            } else if ("KEYSTORE_AES_GCM".equals(Envelope.getScheme(envelope)) && hasWrappedKey) {
                throw new GeneralSecurityException("direct AES envelope must not contain wrappedKey");
            } else if ("RSA_WRAPPED_AES_GCM".equals(Envelope.getScheme(envelope)) && !hasWrappedKey) {
                throw new GeneralSecurityException("RSA-wrapped envelope is missing wrappedKey");
            }
        } else {
            throw new GeneralSecurityException("snapshot envelope is incomplete");
        }
    }

    /**
     * An empty result, which only an empty input array produces, is refused. Any other unexpected
     * exception, such as a null envelopeCryptor, becomes GeneralSecurityException.
     */
    public String encodeBase64(byte[] bytes, String field) throws GeneralSecurityException {
        try {
            Objects.requireNonNull(this.envelopeCryptor);
            // NO_WRAP adds no line breaks. The character limits assume this unbroken form.
            String value = Base64.encodeToString(bytes, Base64.NO_WRAP);
            if (value != null && !value.isEmpty()) {
                return value;
            } else {
                throw new GeneralSecurityException("snapshot envelope has empty " + field);
            }
        } catch (GeneralSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new GeneralSecurityException("snapshot envelope has invalid " + field, e);
        }
    }

    /**
     * Checks run cheapest first: empty text, then the char limits, then decoding, then the decoded
     * size against maxBytes. Example: a 20-char IV string fails before decoding because maxIvChars
     * is 16. Base64.decode throws IllegalArgumentException on bad characters, which becomes an
     * invalid-field error.
     */
    public byte[] decodeBase64(String value, String field, int maxChars, int maxBytes) throws GeneralSecurityException {
        if (value != null && !value.isEmpty()) {
            if (value.length() > 1048576 || value.length() > maxChars) {
                throw new GeneralSecurityException("snapshot envelope has oversized " + field);
            } else {
                try {
                    Objects.requireNonNull(this.envelopeCryptor);
                    byte[] decoded = Base64.decode(value, Base64.NO_WRAP);
                    if (decoded != null && decoded.length != 0) {
                        if (decoded.length > maxBytes) {
                            throw new GeneralSecurityException("snapshot envelope has oversized " + field);
                        } else {
                            return decoded;
                        }
                    } else {
                        throw new GeneralSecurityException("snapshot envelope has empty " + field);
                    }
                } catch (GeneralSecurityException e) {
                    throw e;
                } catch (Exception e) {
                    throw new GeneralSecurityException("snapshot envelope has invalid " + field, e);
                }
            }
        } else {
            throw new GeneralSecurityException("snapshot envelope has empty " + field);
        }
    }

    /**
     * Accepts null, so finally blocks can pass buffers that were never assigned.
     */
    public static void wipe(byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte)0);
        }

    }

    static {
        maxWrappedKeyChars = 344;
        maxIvChars = 16;
    }

    /** Keys the two envelope schemes draw on. */
    public interface SnapshotKeyProvider {
        boolean isSupported();

        PublicKey getRsaWrapPublicKey() throws GeneralSecurityException;

        PrivateKey getPrivateKey() throws GeneralSecurityException;

        SecretKey getAesKey() throws GeneralSecurityException;

        void reset() throws GeneralSecurityException;
    }

    public interface V2EnvelopeCryptor {}

    public interface EnvelopeCryptorMarker extends V2EnvelopeCryptor {}

    /**
     * JSON shape of an envelope, written by Gson from the five annotated fields; the four-argument
     * constructor always sets version 1. decrypt fills an instance through the static setters
     * instead of Gson.
     */
    public static final class Envelope {
        @SerializedName("version")
        private int version;
        @SerializedName("scheme")
        private String scheme;
        @SerializedName("iv")
        private String iv;
        @SerializedName("ciphertext")
        private String ciphertext;
        @SerializedName("wrappedKey")
        private String wrappedKey;
        /**
         * transient, so Gson neither writes nor reads it; decrypt sets it after validation, and it
         * stays false on envelopes built for encryption.
         */
        private transient boolean wrappedKeyPresent;

        public Envelope(String scheme, String iv, String ciphertext, String wrappedKey) {
            this.version = 1;
            this.scheme = scheme;
            this.iv = iv;
            this.ciphertext = ciphertext;
            this.wrappedKey = wrappedKey;
        }

        /**
         * Used by decrypt; fields start unset and are filled in as they are parsed.
         */
        public Envelope() {
        }

        public static void resetVersion(Envelope envelope) {
            envelope.version = 1;
        }

        public static void setScheme(Envelope envelope, String scheme) {
            envelope.scheme = scheme;
        }

        public static String getScheme(Envelope envelope) {
            return envelope.scheme;
        }

        public static void setIv(Envelope envelope, String iv) {
            envelope.iv = iv;
        }

        public static String getIv(Envelope envelope) {
            return envelope.iv;
        }

        public static void setCiphertext(Envelope envelope, String ciphertext) {
            envelope.ciphertext = ciphertext;
        }

        public static String getCiphertext(Envelope envelope) {
            return envelope.ciphertext;
        }

        public static void setWrappedKey(Envelope envelope, String wrappedKey) {
            envelope.wrappedKey = wrappedKey;
        }

        public static String getWrappedKey(Envelope envelope) {
            return envelope.wrappedKey;
        }

        public static void setWrappedKeyPresent(Envelope envelope, boolean present) {
            envelope.wrappedKeyPresent = present;
        }

        public static boolean isWrappedKeyPresent(Envelope envelope) {
            return envelope.wrappedKeyPresent;
        }
    }
}
