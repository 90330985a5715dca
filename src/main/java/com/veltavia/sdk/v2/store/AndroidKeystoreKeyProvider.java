/*
 * Supplies snapshot keys held in the Android Keystore: a 2048-bit RSA wrapping key pair, created
 * on demand when it is absent or fails validation, and an AES-256 GCM secret key on API 23 and
 * above. Each interface method is synchronized on the instance and runs its work through runTimed,
 * which logs a warning when a call is slow or fails. Loading a key first validates any entry under
 * its fixed alias, deletes the entry if it does not pass, and then generates a new one. The
 * private key is only read, never created, so getPrivateKey fails until the public key has been
 * requested. reset removes both aliases.
 */
package com.veltavia.sdk.v2.store;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.veltavia.sdk.logging.FSLogger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * Android Keystore-backed key provider for V2 snapshot encryption.
 *
 * <p>Provides a 2048-bit RSA wrapping key pair and, on API 23+, an AES 256 GCM Keystore key.
 */
public final class AndroidKeystoreKeyProvider implements V2EnvelopeSnapshotCryptor.SnapshotKeyProvider {

    private static final String TAG = "FireShield/V2Keystore";
    /**
     * Provider name passed both to KeyStore.getInstance and to the key generators, so keys are
     * created and read in the same store.
     */
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * Lookups, deletions and generation all go through these fixed aliases, so renaming one leaves
     * the keys stored under the old name unreachable.
     */
    private static final String AES_ALIAS = "com.veltavia.sdk.v2.identity.snapshot.aes.v1";
    private static final String RSA_WRAP_ALIAS = "com.veltavia.sdk.v2.identity.snapshot.rsa-wrap.v1";

    /**
     * Read only when building the RSA KeyPairGeneratorSpec, which requires a Context.
     */
    public final Context appContext;

    public AndroidKeystoreKeyProvider(Context context) {
        // Keeps the application context rather than the one passed in; a null application context
        // is rejected with IllegalArgumentException.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            throw new IllegalArgumentException("application context is required");
        }
        this.appContext = applicationContext;
    }

    @Override
    public boolean isSupported() {
        // True from API 23 (M) onwards, the same threshold below which getOrCreateAesKey throws.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Override
    public synchronized PublicKey getRsaWrapPublicKey() throws GeneralSecurityException {
        return runTimed("load_or_create_key", "rsa_wrapped", this::getOrCreateRsaPublicKey);
    }

    @Override
    public synchronized PrivateKey getPrivateKey() throws GeneralSecurityException {
        // Only reads the existing pair, so this throws if getRsaWrapPublicKey has never created
        // it.
        return runTimed("load_private_key", "rsa_wrapped", AndroidKeystoreKeyProvider::getRsaWrapPrivateKey);
    }

    @Override
    public synchronized SecretKey getAesKey() throws GeneralSecurityException {
        return runTimed("load_or_create_key", "direct_aes", AndroidKeystoreKeyProvider::getOrCreateAesKey);
    }

    @Override
    public synchronized void reset() throws GeneralSecurityException {
        // deleteAllKeys returns a null Object only so that it fits the SecurityCallable shape.
        runTimed("reset", "all", AndroidKeystoreKeyProvider::deleteAllKeys);
    }

    private PublicKey getOrCreateRsaPublicKey() throws GeneralSecurityException {
        KeyStore keyStore = loadKeyStore();
        Certificate certificate = keyStore.getCertificate(RSA_WRAP_ALIAS);
        // An existing entry is reused only if its certificate holds a 2048-bit RSA public key and
        // its private key reads back as RSA.
        if (isValidWrapKey(keyStore, certificate)) {
            return certificate.getPublicKey();
        }

        // Removes a stale or mismatched entry before generating, so the new pair is written
        // cleanly under the alias.
        if (keyStore.containsAlias(RSA_WRAP_ALIAS)) {
            keyStore.deleteEntry(RSA_WRAP_ALIAS);
        }
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The self-signed certificate is valid from now until 30 years from now.
        end.add(Calendar.YEAR, 30);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(appContext)
                .setAlias(RSA_WRAP_ALIAS)
                .setSubject(new X500Principal("CN=VeltaVia V2 Identity Snapshot"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .setKeySize(2048)
                .build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEYSTORE);
        generator.initialize(spec);
        // The returned pair is discarded because the Keystore stores it under the alias, and it is
        // read back from there.
        generator.generateKeyPair();

        // Reloads the store so the freshly generated entry is visible, then validates it exactly
        // as an existing entry is validated.
        keyStore = loadKeyStore();
        Certificate created = keyStore.getCertificate(RSA_WRAP_ALIAS);
        if (!isValidWrapKey(keyStore, created)) {
            // Deletes a pair that fails validation so the next call regenerates it instead of
            // reusing a bad entry.
            if (keyStore.containsAlias(RSA_WRAP_ALIAS)) {
                keyStore.deleteEntry(RSA_WRAP_ALIAS);
            }
            throw new GeneralSecurityException("RSA wrapping key pair is invalid after generation");
        }
        return created.getPublicKey();
    }

    public static PrivateKey getRsaWrapPrivateKey() throws GeneralSecurityException {
        KeyStore keyStore = loadKeyStore();
        Certificate certificate = keyStore.getCertificate(RSA_WRAP_ALIAS);
        // Android Keystore entries take no password, hence null.
        Key key = keyStore.getKey(RSA_WRAP_ALIAS, null);
        // Applies the same checks as isValidWrapKey, but throws instead of regenerating, since a
        // new private key could not decrypt data wrapped earlier.
        boolean valid = key instanceof PrivateKey
                && "RSA".equalsIgnoreCase(key.getAlgorithm())
                && certificate != null
                && certificate.getPublicKey() instanceof RSAPublicKey
                && ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength() == 2048;
        if (!valid) {
            throw new GeneralSecurityException("RSA wrapping private key is missing or invalid");
        }
        return (PrivateKey) key;
    }

    public static SecretKey getOrCreateAesKey() throws GeneralSecurityException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new GeneralSecurityException("Android Keystore AES is unavailable below API 23");
        }
        KeyStore keyStore = loadKeyStore();
        Key existing = keyStore.getKey(AES_ALIAS, null);
        // Reuses an existing AES secret key; any other entry under the alias is deleted before a
        // new key is generated.
        if (existing instanceof SecretKey && "AES".equalsIgnoreCase(existing.getAlgorithm())) {
            return (SecretKey) existing;
        }
        if (keyStore.containsAlias(AES_ALIAS)) {
            keyStore.deleteEntry(AES_ALIAS);
        }
        return AesKeyFactory.generateAesKey();
    }

    public static KeyStore loadKeyStore() throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            // Loading with null initialises the Android Keystore without an input stream; an
            // IOException is wrapped so callers handle only GeneralSecurityException.
            keyStore.load(null);
            return keyStore;
        } catch (IOException e) {
            throw new GeneralSecurityException("Unable to load Android Keystore", e);
        }
    }

    /**
     * Returns false rather than throwing, so that getOrCreateRsaPublicKey falls through to
     * regeneration; a failed key read is logged as a partial result.
     */
    public static boolean isValidWrapKey(KeyStore keyStore, Certificate certificate) {
        boolean certificateOk = certificate != null
                && certificate.getPublicKey() instanceof RSAPublicKey
                && ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength() == 2048;
        if (!certificateOk) return false;
        try {
            Key key = keyStore.getKey(RSA_WRAP_ALIAS, null);
            return key instanceof PrivateKey && "RSA".equalsIgnoreCase(key.getAlgorithm());
        } catch (GeneralSecurityException exc) {
            FSLogger.w(TAG, "event=v2_keystore result=partial phase=validate_existing_key "
                    + "keyMode=rsa_wrapped reason=key_read_failed "
                    + "errorClass=" + exc.getClass().getSimpleName()
                    + " rootCauseClass=" + rootCauseClassName(exc), null);
            return false;
        }
    }

    /** Deletes both aliases, attempting each, and rethrows the first failure. */
    public static Object deleteAllKeys() throws GeneralSecurityException {
        // Each alias is deleted in its own try with its own store load, so a failure on the AES
        // alias does not stop the RSA deletion.
        GeneralSecurityException first = null;
        try {
            KeyStore keyStore = loadKeyStore();
            if (keyStore.containsAlias(AES_ALIAS)) {
                keyStore.deleteEntry(AES_ALIAS);
            }
        } catch (GeneralSecurityException exc) {
            first = exc;
        }
        try {
            KeyStore keyStore = loadKeyStore();
            if (keyStore.containsAlias(RSA_WRAP_ALIAS)) {
                keyStore.deleteEntry(RSA_WRAP_ALIAS);
            }
        } catch (GeneralSecurityException exc) {
            if (first == null) {
                first = exc;
            }
        }
        // Only the first failure is rethrown; a second one is dropped.
        if (first != null) {
            throw first;
        }
        return null;
    }

    public static final class AesKeyFactory {
        public static SecretKey generateAesKey() throws InvalidAlgorithmParameterException,
                NoSuchAlgorithmException, NoSuchProviderException {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    ANDROID_KEYSTORE
            );
            // Key usable for encrypt and decrypt only, 256 bits, GCM without padding; randomized
            // encryption makes the Keystore refuse a caller-supplied IV when encrypting.
            generator.init(new KeyGenParameterSpec.Builder(
                    AES_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            return generator.generateKey();
        }
    }

    /**
     * Lets lambdas and method references throw the checked GeneralSecurityException, which
     * Callable would widen to Exception.
     */
    public interface SecurityCallable<T> {
        T run() throws GeneralSecurityException;
    }

    public static <T> T runTimed(String phase, String keyMode, SecurityCallable<T> callable)
            throws GeneralSecurityException {
        // Example: a call taking 250 ms logs result=slow with costMs=250, one taking 150 ms logs
        // nothing, and any failure logs result=fail with its cost.
        long start = System.nanoTime();
        try {
            T value = callable.run();
            long costMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            if (costMs >= 200L) {
                FSLogger.w(TAG, "event=v2_keystore result=slow phase=" + phase
                        + " keyMode=" + keyMode
                        + " costMs=" + costMs, null);
            }
            return value;
        } catch (GeneralSecurityException | RuntimeException exc) {
            long costMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            FSLogger.w(TAG, "event=v2_keystore result=fail phase=" + phase
                    + " keyMode=" + keyMode
                    + " costMs=" + costMs
                    + " errorClass=" + exc.getClass().getSimpleName()
                    + " rootCauseClass=" + rootCauseClassName(exc), null);
            if (exc instanceof GeneralSecurityException) {
                throw (GeneralSecurityException) exc;
            }
            throw (RuntimeException) exc;
        }
    }

    /** Follows the cause chain at most 16 steps and returns the last class's simple name. */
    private static String rootCauseClassName(Throwable throwable) {
        Throwable cursor = throwable;
        for (int depth = 0; depth < 16; depth++) {
            Throwable cause = cursor.getCause();
            // Stops at a throwable that is its own cause; the 16-step limit ends longer cycles.
            // Example: A caused by B caused by C yields "C".
            if (cause == null || cause == cursor) {
                return cursor.getClass().getSimpleName();
            }
            cursor = cause;
        }
        return cursor.getClass().getSimpleName();
    }
}
