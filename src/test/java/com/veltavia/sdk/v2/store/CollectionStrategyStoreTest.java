/*
 * Tests how CollectionStrategyStore applies register and strategy-sync responses to an
 * IdentityStateStore snapshot. Before each test the keystore stub is installed and its key reset.
 * register() builds a response with one initial strategy and a global config. The tests check what
 * the snapshot then holds, how a sync replaces strategies and merges config, and which inputs are
 * refused without changing stored state. The collect timeout from the config is also copied into
 * the static FeatureCollector.DEFAULT_TIMEOUT_SEC.
 */
package com.veltavia.sdk.v2.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veltavia.sdk.collect.strategy.model.FsCollectionStrategy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import device.probe.FeatureCollector;
import sdk.fingerprint.model.GlobalConfig;
import sdk.fingerprint.model.RegisterResponse;
import sdk.fingerprint.model.Strategy;
import sdk.fingerprint.model.SyncResponse;
import stubs.keystore.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class CollectionStrategyStoreTest {

    private IdentityStateStore identity;
    private CollectionStrategyStore store;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStub.install();
        Context context = RuntimeEnvironment.getApplication();
        new AndroidKeystoreKeyProvider(context).reset();
        identity = new IdentityStateStore(context);
        store = new CollectionStrategyStore(identity);
    }

    private static Strategy strategy(String code, Integer version) {
        Strategy s = new Strategy();
        s.strategyCode = code;
        s.strategyVersion = version;
        return s;
    }

    private void register() {
        RegisterResponse response = new RegisterResponse();
        response.fingerprintId = "fp";
        response.trustLevel = "TRUSTED";
        response.globalConfig = new GlobalConfig();
        response.globalConfig.rsaPrivateKeyPem = "pem";
        response.globalConfig.maxStrategyCollectTimeoutSec = 45;
        // The code has surrounding spaces, which the store trims to S1.
        response.initialStrategies = Collections.singletonList(strategy(" S1 ", 3));
        assertTrue(store.applyRegisterResponse(response));
    }

    @Test
    public void registerResponseStoresIdentityConfigAndInitialStrategy() {
        register();

        V2IdentitySnapshot snapshot = identity.getSnapshot();
        assertEquals("fp", snapshot.fingerprintId);
        assertEquals("TRUSTED", snapshot.trustLevel);
        assertEquals("pem", snapshot.globalConfig.rsaPrivateKeyPem);
        assertEquals("REGISTER_INITIAL", snapshot.strategySource);
        // The stored strategy keeps its version as a string and gets a schedule allowing one
        // collection per session.
        FsCollectionStrategy initial = snapshot.strategyDocument.strategies.get(0);
        assertEquals("S1", initial.strategyCode);
        assertEquals("3", initial.strategyVersion);
        assertEquals(Integer.valueOf(1), initial.schedule.maxCollectionsPerSession);
        // maxStrategyCollectTimeoutSec becomes FeatureCollector's static default timeout.
        assertEquals(45, FeatureCollector.DEFAULT_TIMEOUT_SEC);
    }

    @Test
    public void strategySyncMergesVersionsAndKeepsStoredPrivateKey() {
        register();
        SyncResponse sync = new SyncResponse();
        sync.strategies = Collections.singletonList(strategy("S2", 4));
        sync.globalConfig = new GlobalConfig();
        sync.globalConfig.strategySyncIntervalSec = 120;

        // The sync carries no private key and no collect timeout, so the stored pem and the
        // 45-second default remain while the sync interval is merged in.
        assertTrue(store.applyStrategySyncResponse(sync));

        V2IdentitySnapshot snapshot = identity.getSnapshot();
        // Only S2 at version 4 remains, strategySource is cleared, and the epoch becomes 1.
        assertEquals(Collections.singletonMap("S2", 4), snapshot.strategyVersions);
        assertNull(snapshot.strategySource);
        assertEquals(1L, snapshot.strategyEpoch);
        assertEquals("pem", snapshot.globalConfig.rsaPrivateKeyPem);
        assertEquals(Integer.valueOf(120), snapshot.globalConfig.strategySyncIntervalSec);
        assertEquals(45, FeatureCollector.DEFAULT_TIMEOUT_SEC);
        // A single strategy is described as ONE:code=...|version=....
        assertEquals("ONE:code=S2|version=4", store.describeStrategy());
    }

    @Test
    public void invalidStrategiesAreRefused() {
        RegisterResponse blankCode = new RegisterResponse();
        blankCode.fingerprintId = "fp";
        blankCode.initialStrategies = Collections.singletonList(strategy(" ", 1));
        // A code that is blank after trimming refuses the whole response, and no snapshot is
        // written.
        assertFalse(store.applyRegisterResponse(blankCode));
        assertNull(identity.getSnapshot());

        register();
        SyncResponse sync = new SyncResponse();
        // A sync with no strategies, with two, or with a null version is refused, and the snapshot
        // still shows REGISTER_INITIAL.
        assertFalse(store.applyStrategySyncResponse(sync));
        sync.strategies = Arrays.asList(strategy("A", 1), strategy("B", 1));
        assertFalse(store.applyStrategySyncResponse(sync));
        sync.strategies = Collections.singletonList(strategy("A", null));
        assertFalse(store.applyStrategySyncResponse(sync));
        assertEquals("REGISTER_INITIAL", identity.getSnapshot().strategySource);
    }
}
