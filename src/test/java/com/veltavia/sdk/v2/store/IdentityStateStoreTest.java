/*
 * Tests IdentityStateStore persistence in the veltavia_sdk_v2_identity preferences. A committed
 * snapshot is saved under snapshot_encrypted_v1 as a KEYSTORE_AES_GCM JSON envelope, and a
 * separate store instance decrypts it. A legacy plaintext snapshot_json entry is converted on
 * first read, and an envelope that cannot be decrypted is deleted. The keystore stub is installed
 * and the key reset before each test.
 */
package com.veltavia.sdk.v2.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltavia.sdk.v2.model.V2Action;
import com.veltavia.sdk.v2.model.V2TrustLevel;
import com.veltavia.sdk.v2.model.V2WorkflowResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.fingerprint.model.GlobalConfig;
import stubs.keystore.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class IdentityStateStoreTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStub.install();
        context = RuntimeEnvironment.getApplication();
        new AndroidKeystoreKeyProvider(context).reset();
        prefs = context.getSharedPreferences("veltavia_sdk_v2_identity", Context.MODE_PRIVATE);
    }

    @Test
    public void committedSnapshotIsStoredAsEnvelopeAndReadBackByAFreshStore() {
        IdentityStateStore store = new IdentityStateStore(context);
        // The editor fills the fields of the snapshot; true means the snapshot was stored.
        assertTrue(store.commitSnapshot("test", s -> {
            s.fingerprintId = "device-fp-1";
            s.globalConfig = new GlobalConfig();
            s.globalConfig.rsaPrivateKeyPem = "pem";
        }, true));
        // The result's action, trust level and rejection id go into the snapshot; the rejection id
        // is trimmed, so " rj-1 " becomes rj-1.
        assertTrue(store.recordResult(V2WorkflowResult.success(V2Action.REJECT, V2TrustLevel.SUSPICIOUS,
                "device-fp-1", "trace", null, " rj-1 ", null, null, null, 1L, V2WorkflowResult.Source.STATUS)));

        String stored = prefs.getString("snapshot_encrypted_v1", null);
        assertTrue(stored.startsWith("{\"version\":1,\"scheme\":\"KEYSTORE_AES_GCM\""));
        // The envelope begins with version and scheme, and the plaintext fingerprint does not
        // appear in it.
        assertFalse(stored.contains("device-fp-1"));

        // Reads back through a second instance built from the same context.
        IdentityStateStore fresh = new IdentityStateStore(context);
        V2IdentitySnapshot snapshot = fresh.getSnapshot();
        assertEquals("device-fp-1", fresh.getFingerprint());
        assertEquals("SUSPICIOUS", snapshot.trustLevel);
        assertEquals("REJECT", snapshot.lastAction);
        assertEquals("rj-1", snapshot.lastRejectionId);
        assertEquals("pem", snapshot.globalConfig.rsaPrivateKeyPem);
    }

    @Test
    public void legacyPlaintextSnapshotIsMigratedToAnEnvelope() {
        prefs.edit().putString("snapshot_json",
                "{\"fhsdkQQ\":\"legacy-fp\",\"fhsdkWW\":\"OBSERVING\",\"lastReportStrategyId\":\"S1\"}").commit();

        V2IdentitySnapshot snapshot = new IdentityStateStore(context).getSnapshot();

        assertEquals("legacy-fp", snapshot.fingerprintId);
        assertEquals("OBSERVING", snapshot.trustLevel);
        assertEquals("S1", snapshot.lastReportStrategyCode);
        // After conversion the plaintext entry is removed, the new envelope holds no plaintext
        // fingerprint, and another new store still reads it.
        assertFalse(prefs.contains("snapshot_json"));
        assertFalse(prefs.getString("snapshot_encrypted_v1", "").contains("legacy-fp"));
        assertEquals("legacy-fp", new IdentityStateStore(context).getFingerprint());
    }

    @Test
    public void unreadableEnvelopeIsWipedAndReadsAsNull() {
        IdentityStateStore store = new IdentityStateStore(context);
        store.commitSnapshot("test", s -> s.fingerprintId = "fp", true);
        // Replaces the stored envelope with a well-formed one whose ciphertext does not decrypt
        // under the current key.
        prefs.edit().putString("snapshot_encrypted_v1", "{\"version\":1,\"scheme\":\"KEYSTORE_AES_GCM\","
                + "\"iv\":\"AAAAAAAAAAAAAAAA\",\"ciphertext\":\"AAAAAAAAAAAAAAAAAAAAAA==\"}").commit();

        // A failed decrypt yields null and removes the entry, so recordResult has no snapshot to
        // update and returns false.
        assertNull(store.getSnapshot());
        assertFalse(prefs.contains("snapshot_encrypted_v1"));
        assertFalse(store.recordResult(V2WorkflowResult.degrade("fp", "trace")));
    }
}
