package decision;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.veltavia.sdk.model.FSResult;
import com.veltavia.sdk.v2.model.V2Action;
import com.veltavia.sdk.v2.model.V2TrustLevel;
import com.veltavia.sdk.v2.model.V2WorkflowResult;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class DecisionDecrypterTest {

    private static KeyPair pair;
    private static String pem;
    private final DecisionDecrypter decrypter = new DecisionDecrypter();

    @BeforeClass
    public static void generateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        pair = generator.generateKeyPair();
        pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT)
                + "-----END PRIVATE KEY-----\n";
    }

    private static String encrypt(String action, String fingerprintId, long ts) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        String json = "{\"action\":\"" + action + "\",\"trustLevel\":\"suspicious\",\"rejectionId\":\"rj-1\","
                + "\"fingerprintId\":\"" + fingerprintId + "\",\"ts\":" + ts + "}";
        return Base64.encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    private FSResult<?> decide(String encrypted, String key) {
        return decrypter.decide(encrypted, key, "fp", "code", "msg", "url", V2WorkflowResult.Source.STATUS);
    }

    @Test
    public void payloadSealedWithTheMatchingKeyGivesTheDecision() throws Exception {
        FSResult<?> result = decide(encrypt("reject", "fp", System.currentTimeMillis()), pem);

        V2WorkflowResult decision = (V2WorkflowResult) result.getData();
        assertEquals(V2Action.REJECT, decision.getAction());
        assertEquals(V2TrustLevel.SUSPICIOUS, decision.getTrustLevel());
        assertEquals("rj-1", decision.getRejectionId());
        assertEquals("fp", decision.getFingerprintId());
    }

    @Test
    public void eachFailureGivesItsCode() throws Exception {
        long now = System.currentTimeMillis();
        String valid = encrypt("allow", "fp", now);
        assertEquals("FS_V2_ENCRYPTED_ACTION_EMPTY", decide(" ", pem).getError().getCode());
        assertEquals("FS_V2_RSA_PRIVATE_KEY_MISSING", decide(valid, null).getError().getCode());
        assertEquals("FS_V2_RSA_PRIVATE_KEY_INVALID",
                decide(valid, "-----BEGIN PRIVATE KEY-----\nAAAA\n-----END PRIVATE KEY-----").getError().getCode());
        assertEquals("FS_V2_ENCRYPTED_ACTION_FINGERPRINT_MISMATCH",
                decide(encrypt("allow", "other", now), pem).getError().getCode());
        assertEquals("FS_V2_ENCRYPTED_ACTION_TIMESTAMP_INVALID",
                decide(encrypt("allow", "fp", now - 301_000L), pem).getError().getCode());
        assertEquals("FS_V2_ENCRYPTED_ACTION_DECISION_INVALID",
                decide(encrypt("block", "fp", now), pem).getError().getCode());
        assertEquals("FS_V2_ENCRYPTED_ACTION_DECRYPT_FAILED", decide("AAAA", pem).getError().getCode());
    }
}
