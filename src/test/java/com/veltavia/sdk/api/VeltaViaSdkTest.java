package com.veltavia.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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
import com.veltavia.sdk.v2.model.V2TrustLevel;
import com.veltavia.sdk.v2.model.V2WorkflowResult;
import com.veltavia.sdk.v2.store.AndroidKeystoreKeyProvider;
import com.veltavia.sdk.v2.store.IdentityStateStore;

import app.network.IpResolver;
import app.network.LookupComponents;
import executor.TaskDispatcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendStub;
import stubs.keystore.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class VeltaViaSdkTest {

    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private Path rules;
    private Path strategy;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStub.install();
        app.getSharedPreferences("veltavia_sdk_v2_identity", Context.MODE_PRIVATE).edit().clear().commit();
        new AndroidKeystoreKeyProvider(app).reset();
        rules = Files.createTempFile("rules", ".json");
        writeRules("");
        strategy = Files.createTempFile("strategy", ".json");
        writeStrategyFile(120, "");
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

    private void writeStrategyFile(int syncIntervalSec, String strategies) throws Exception {
        Files.write(strategy, ("{\"strategySyncIntervalSec\": " + syncIntervalSec + ", \"maxStrategyCollectTimeoutSec\": 30,"
                + " \"logUploadFor\": [], \"strategies\": [" + strategies + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private void rejectRobolectricDevices() throws Exception {
        writeRules("{\"featureCode\": \"deviceModel\", \"contains\": \"robolectric\","
                + " \"action\": \"REJECT\", \"trustLevel\": \"CONFIRMED_RISK\"}");
    }

    private VeltaViaConfig config() {
        return VeltaViaConfig.v2Builder("app", "secret", "1.0").setBaseUrl(backend.baseUrl())
                .setContext(app)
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

    private static <T> FSResult<T> awaitResult(AtomicReference<FSResult<T>> ref) throws InterruptedException {
        await(() -> ref.get() != null);
        return ref.get();
    }

    private String startFresh() throws InterruptedException {
        VeltaViaSdk.initialize(config(), r -> { });
        return awaitLog("event=v2_lifecycle_autostart");
    }

    @Test
    public void freshInstallRegistersSyncsAndThenQueriesStatus() throws Exception {
        writeStrategyFile(120, "{\"strategyCode\": \"baseline\", \"strategyVersion\": 1,"
                + " \"featureCodes\": [\"build_brand\"], \"schedule\": {\"intervalSeconds\": 600}}");
        VeltaViaSdk.initialize(config(), r -> { });
        String autostart = awaitLog("event=v2_lifecycle_autostart");
        assertTrue(autostart, autostart.contains("result=success started=true degraded=false"
                + " registerExecuted=true syncExecuted=true"));
        assertNotNull(VeltaViaSdk.v2Client.identityStore.getFingerprint());
        assertNotNull(VeltaViaSdk.v2Lifecycle.intervalRunnable);
        assertEquals(120_000L, VeltaViaSdk.v2Lifecycle.syncIntervalMs);
        assertTrue(VeltaViaSdk.v2Client.strategyScheduler.runningKeys.contains("baseline"));

        logs.clear();
        AtomicReference<FSResult<V2WorkflowResult>> init = new AtomicReference<>();
        VeltaViaSdk.initialize(config(), init::set);
        assertEquals(V2Action.ALLOW, awaitResult(init).getData().getAction());
        assertTrue(awaitLog("event=v2_lifecycle_autostart").contains("registerExecuted=false syncExecuted=true"));
        // The stored strategy runs again although the sync brought no change.
        assertTrue(VeltaViaSdk.v2Client.strategyScheduler.runningKeys.contains("baseline"));
    }

    @Test
    public void callsBeforeInitializeAndAnInvalidConfigAreRefused() throws Exception {
        AtomicReference<FSResult<V2WorkflowResult>> status = new AtomicReference<>();
        VeltaViaSdk.checkStatus(status::set);
        assertEquals("FS_SDK_NOT_INITIALIZED", status.get().getError().getCode());

        AtomicReference<FSResult<V2WorkflowResult>> init = new AtomicReference<>();
        AtomicReference<Boolean> onMain = new AtomicReference<>();
        VeltaViaConfig invalid = VeltaViaConfig.v2Builder("app", " ", "1.0").setBaseUrl(backend.baseUrl())
                .setContext(app).build();
        Thread caller = new Thread(() -> VeltaViaSdk.initialize(invalid, r -> {
            onMain.set(Looper.myLooper() == Looper.getMainLooper());
            init.set(r);
        }));
        caller.start();
        caller.join();
        assertEquals("FS_V2_CONFIG_INVALID", awaitResult(init).getError().getCode());
        assertTrue(onMain.get());
        assertNull(VeltaViaSdk.v2Lifecycle);
    }

    @Test
    public void checkStatusDecryptsTheDecisionAndRejectAckAcknowledgesTheStoredRejection() throws Exception {
        rejectRobolectricDevices();
        startFresh();
        AtomicReference<FSResult<V2RejectAckResponse>> early = new AtomicReference<>();
        VeltaViaSdk.rejectAck(new V2RejectAckRequest(V2RejectAckStatus.EXECUTED), early::set);
        assertEquals("FS_V2_REJECTION_ID_MISSING", awaitResult(early).getError().getCode());

        AtomicReference<FSResult<V2WorkflowResult>> status = new AtomicReference<>();
        VeltaViaSdk.checkStatus(status::set);
        V2WorkflowResult decision = awaitResult(status).getData();
        assertEquals(V2Action.REJECT, decision.getAction());
        assertEquals(V2TrustLevel.CONFIRMED_RISK, decision.getTrustLevel());
        assertEquals(V2WorkflowResult.Source.STATUS, decision.getSource());
        assertEquals("RULE_deviceModel", decision.getRejectionCode());
        assertEquals(VeltaViaSdk.v2Client.identityStore.getFingerprint(), decision.getFingerprintId());
        assertTrue(decision.getRejectionId().startsWith("rj_"));

        // The stand-in acknowledges only a rejectionId it issued to this fingerprint.
        AtomicReference<FSResult<V2RejectAckResponse>> ack = new AtomicReference<>();
        VeltaViaSdk.rejectAck(new V2RejectAckRequest(V2RejectAckStatus.EXECUTED), ack::set);
        assertTrue(awaitResult(ack).getData().ack);
        assertEquals("REJECT", ack.get().getData().nextAction);
    }

    @Test
    public void reportProfileSendsTheProfileWithDeviceAndLookedUpAddress() throws Exception {
        startFresh();
        IpResolver resolver = new IpResolver((url, timeoutMs, maxBytes) -> url.contains("2001:db8::7")
                ? "{\"country_name\": \"Netherlands\", \"region\": \"North Holland\", \"city\": \"Amsterdam\"}"
                : "2001:db8::7\n");
        VeltaViaSdk.v2Client.lookup = new LookupComponents(null, resolver, resolver);
        V2ProfileReportRequest request = new V2ProfileReportRequest();
        request.accountId = "acct-42";
        AtomicReference<FSResult<V2ProfileReportResponse>> sent = new AtomicReference<>();
        VeltaViaSdk.reportProfile(request, sent::set);

        assertTrue(awaitResult(sent).getData().accepted);
        assertTrue(sent.get().getData().recordId.startsWith("pr_"));
        String dispatch = awaitLog("event=v2_profile_report");
        assertTrue(dispatch, dispatch.contains("accountId=acct-42") && dispatch.contains("deviceModel=robolectric")
                && dispatch.contains("ipAddressLen=11") && dispatch.contains("regionLen=35"));
        assertEquals("Netherlands-North Holland-Amsterdam", VeltaViaSdk.v2Client.ipLookup.location);
    }

    @Test
    public void stopAnswersWaitingCallersAndNothingRunsAfterIt() throws Exception {
        VeltaViaSdk.initialize(config(), r -> { });
        AtomicReference<FSResult<V2WorkflowResult>> waiting = new AtomicReference<>();
        VeltaViaSdk.checkStatus(waiting::set);
        assertNull(waiting.get());

        VeltaViaSdk.stop();
        assertEquals("FS_V2_STARTUP_STOPPED", waiting.get().getError().getCode());
        // Long enough for fingerprint -> collect -> register had the run gone on.
        for (int hop = 0; hop < 3; hop++) {
            TaskDispatcher.INSTANCE.ioExecutor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.HOURS);
        }
        assertNull(new IdentityStateStore(app).getFingerprint());
        assertTrue(logs.stream().noneMatch(m -> m.contains("event=v2_register") || m.contains("v2_lifecycle_autostart")));
    }

    // ---------- lifecycle rules ----------

    @Test
    public void aFailingFirstSyncStillStartsDegraded() throws Exception {
        // A fingerprint the backend does not know: the status query and the first sync both fail.
        new IdentityStateStore(app).commitSnapshot("test", s -> s.fingerprintId = "fp_unknown", true);
        String autostart = startFresh();
        assertTrue(autostart, autostart.contains("started=true degraded=true registerExecuted=false"
                + " syncExecuted=false message=sync_degraded"));
        assertNotNull(VeltaViaSdk.v2Lifecycle.intervalRunnable);
    }

    @Test
    public void aRejectStatusEndsStartup() throws Exception {
        rejectRobolectricDevices();
        startFresh();
        logs.clear();
        AtomicReference<FSResult<V2WorkflowResult>> init = new AtomicReference<>();
        VeltaViaSdk.initialize(config(), init::set);
        String autostart = awaitLog("event=v2_lifecycle_autostart");
        assertTrue(autostart, autostart.contains("started=false") && autostart.contains("message=startup_rejected"));
        assertEquals(V2Action.REJECT, awaitResult(init).getData().getAction());
        assertNull(VeltaViaSdk.v2Lifecycle.intervalRunnable);
        assertTrue(logs.stream().noneMatch(m -> m.contains("event=v2_strategy_sync ")));
    }

    @Test
    public void theWatchdogRetriesAHungLoopSyncAndTheIntervalFollowsGlobalConfig() throws Exception {
        startFresh();
        writeStrategyFile(60, "");
        // Something stuck on the sync lane holds back the next sync.
        CountDownLatch never = new CountDownLatch(1);
        TaskDispatcher.INSTANCE.runSync(() -> {
            try {
                never.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(120, TimeUnit.SECONDS);
        awaitLog("phase=dispatch reason=interval");
        assertEquals(120_000L, VeltaViaSdk.v2Lifecycle.syncIntervalMs);

        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        awaitLog("result=retry reason=watchdog_timeout");
        await(() -> VeltaViaSdk.v2Lifecycle.syncIntervalMs == 60_000L);
        assertNotNull(VeltaViaSdk.v2Lifecycle.intervalRunnable);
    }

    @Test
    public void returningToTheForegroundRunsAnOverdueSync() throws Exception {
        writeStrategyFile(1, "");
        startFresh();
        Thread.sleep(1100);
        Robolectric.buildActivity(Activity.class).setup();
        awaitLog("phase=foreground_resume reason=overdue");
        awaitLog("phase=dispatch reason=foreground_overdue");
        await(() -> !VeltaViaSdk.v2Lifecycle.syncInFlight);
    }
}
