package com.veltavia.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.veltavia.sdk.config.VeltaViaConfig;
import com.veltavia.sdk.logging.FSLogger;
import com.veltavia.sdk.model.FSResult;
import com.veltavia.sdk.v2.model.V2Action;
import com.veltavia.sdk.v2.model.V2ProfileReportRequest;
import com.veltavia.sdk.v2.model.V2ProfileReportResponse;
import com.veltavia.sdk.v2.model.V2RejectAckRequest;
import com.veltavia.sdk.v2.model.V2RejectAckResponse;
import com.veltavia.sdk.v2.model.V2RejectAckStatus;
import com.veltavia.sdk.v2.model.V2WorkflowResult;
import com.veltavia.sdk.v2.store.AndroidKeystoreKeyProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendStub;
import stubs.keystore.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class VeltaViaSdkTest {

    private final List<String> logs = new CopyOnWriteArrayList<>();
    private BackendStub backend;
    private Path rules;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStub.install();
        rules = Files.createTempFile("rules", ".json");
        writeRules("");
        Path strategy = Files.createTempFile("strategy", ".json");
        Files.write(strategy, ("{\"strategySyncIntervalSec\": 120, \"maxStrategyCollectTimeoutSec\": 30,"
                + " \"logUploadFor\": [], \"strategies\": []}").getBytes(StandardCharsets.UTF_8));
        backend = new BackendStub(0, "app", "secret", rules, strategy).start();
        FSLogger.setLogListener((level, tag, message) -> logs.add(message));
    }

    @After
    public void tearDown() {
        VeltaViaSdk.stop();
        FSLogger.setLogListener(null);
        backend.stop();
    }

    private void writeRules(String rule) throws Exception {
        Files.write(rules, ("{\"rules\": [" + rule + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private VeltaViaConfig config() {
        return VeltaViaConfig.v2Builder("app", "secret", "1.0").setBaseUrl(backend.baseUrl())
                .setContext(RuntimeEnvironment.getApplication())
                .setDebugEnabled(true, VeltaViaConfig.LogLevel.INFO).build();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private String awaitLog(String text) throws InterruptedException {
        await(() -> logs.stream().anyMatch(m -> m.contains(text)));
        return logs.stream().filter(m -> m.contains(text)).findFirst().get();
    }

    @Test
    public void freshInstallRegistersSyncsAndThenQueriesStatus() throws Exception {
        VeltaViaSdk.initialize(config(), r -> { });
        String autostart = awaitLog("event=v2_lifecycle_autostart");
        assertTrue(autostart, autostart.contains("result=success started=true degraded=false"
                + " registerExecuted=true syncExecuted=true"));
        assertNotNull(VeltaViaSdk.v2Client.identityStore.getFingerprint());
        assertNotNull(VeltaViaSdk.v2Lifecycle.intervalRunnable);
        assertEquals(120_000L, VeltaViaSdk.v2Lifecycle.syncIntervalMs);

        logs.clear();
        AtomicReference<FSResult<V2WorkflowResult>> init = new AtomicReference<>();
        VeltaViaSdk.initialize(config(), init::set);
        await(() -> init.get() != null);
        assertEquals(V2Action.ALLOW, init.get().getData().getAction());
        assertTrue(awaitLog("event=v2_lifecycle_autostart").contains("registerExecuted=false syncExecuted=true"));
    }
}
