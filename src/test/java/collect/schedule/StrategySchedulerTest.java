package collect.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltavia.sdk.collect.strategy.model.FsCollectionStrategy;
import com.veltavia.sdk.collect.strategy.model.FsCollectionStrategyDocument;
import com.veltavia.sdk.config.VeltaViaConfig;
import com.veltavia.sdk.model.FSResult;
import com.veltavia.sdk.v2.model.V2Action;
import com.veltavia.sdk.v2.model.V2WorkflowResult;
import com.veltavia.sdk.v2.store.AndroidKeystoreKeyProvider;
import com.veltavia.sdk.v2.store.CollectionStrategyStore;
import com.veltavia.sdk.v2.store.IdentityStateStore;

import app.network.ReportWorkflow;
import app.upload.V2NetClient;
import executor.TaskDispatcher;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import okhttp3.Call;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.fingerprint.model.Strategy;
import sdk.fingerprint.model.StrategySyncRequest;
import sdk.fingerprint.model.SyncResponse;
import stubs.keystore.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class StrategySchedulerTest {

    private static final Gson GSON = new Gson();
    private static final String ACK = "{\"code\":\"1\",\"data\":{\"accepted\":true,\"recordIds\":[1]}}";

    private MockWebServer server;
    private KeyPair keys;
    private V2NetClient netClient;
    private IdentityStateStore store;
    private final StrategyScheduler scheduler = new StrategyScheduler();
    private final CountDownLatch decided = new CountDownLatch(1);
    private ReportWorkflow.WorkflowTask task;
    private VeltaViaConfig config;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        config = VeltaViaConfig.v2Builder("app-1", "s3cret", "1.0")
                .setBaseUrl("http://127.0.0.1:" + server.getPort())
                .setContext(RuntimeEnvironment.getApplication())
                .setChannel("store")
                .setRsaPrivateKeyPem("-----BEGIN PRIVATE KEY-----\n"
                        + Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT)
                        + "-----END PRIVATE KEY-----\n")
                .build();
        AndroidKeyStoreStub.install();
        new AndroidKeystoreKeyProvider(RuntimeEnvironment.getApplication()).reset();
        store = new IdentityStateStore(RuntimeEnvironment.getApplication());
        store.commitSnapshot("test", s -> s.fingerprintId = "fp-1", true);
        netClient = new V2NetClient(config);
        ReportWorkflow workflow = new ReportWorkflow(config, netClient, store, () -> null,
                (FSResult<V2WorkflowResult> result) -> decided.countDown());
        task = new ReportWorkflow.WorkflowTask(workflow, 1L);
    }

    @After
    public void tearDown() throws Exception {
        scheduler.cancelAll();
        server.shutdown();
    }

    private static FsCollectionStrategyDocument doc(String strategiesJson) {
        return GSON.fromJson("{\"strategies\":" + strategiesJson + "}", FsCollectionStrategyDocument.class);
    }

    private static String periodic(String code, int intervalSeconds) {
        return "{\"strategyCode\":\"" + code + "\",\"strategyVersion\":\"3\",\"scheduleType\":\"PERIODIC\","
                + "\"featureSet\":[{\"featureCode\":\"build_brand\"}],"
                + "\"schedule\":{\"intervalSeconds\":" + intervalSeconds + ",\"maxCollectionsPerSession\":2}}";
    }

    private String encryptedReject() throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        String json = "{\"action\":\"REJECT\",\"trustLevel\":\"SUSPICIOUS\",\"rejectionId\":\"rj-7\","
                + "\"fingerprintId\":\"fp-1\",\"ts\":" + System.currentTimeMillis() + "}";
        return Base64.encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Test
    public void initialStrategyCollectsOnceAndItsAckDecisionIsRecorded() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"1\",\"data\":{\"accepted\":true,\"recordIds\":[1],"
                + "\"encryptedAction\":\"" + encryptedReject() + "\"}}"));
        Strategy initial = GSON.fromJson("{\"strategyCode\":\"INIT\",\"strategyVersion\":4,"
                + "\"featureCodes\":[\"build_brand\"]}", Strategy.class);

        assertTrue(scheduler.replaceTasks(config, "NORMAL",
                CollectionStrategyStore.toDocument(Arrays.asList(initial)), "NORMAL", task));

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/sdk/v2/collection/report", request.getPath());
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        assertEquals("fp-1", body.get("fingerprintId").getAsString());
        assertEquals("store", body.get("channel").getAsString());
        assertEquals("INIT", body.get("strategyCode").getAsString());
        assertEquals(4, body.get("strategyVersion").getAsInt());
        JsonObject feature = body.getAsJsonArray("batches").get(0).getAsJsonObject()
                .getAsJsonArray("features").get(0).getAsJsonObject();
        assertEquals("build_brand", feature.get("featureCode").getAsString());
        assertTrue(decided.await(10, TimeUnit.SECONDS));
        assertEquals("REJECT", store.getSnapshot().lastAction);
        assertEquals("rj-7", store.getSnapshot().lastRejectionId);
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void periodicStrategyReportsEachCycleUpToItsMaxRuns() throws Exception {
        server.enqueue(new MockResponse().setBody(ACK));
        server.enqueue(new MockResponse().setBody(ACK));

        scheduler.replaceTasks(config, "NORMAL", doc("[" + periodic("P1", 1) + "]"), "NORMAL", task);

        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        assertNull(server.takeRequest(1200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void cancelAllStopsTheLoopAndCancelsOnlyTaggedReportCalls() throws Exception {
        server.enqueue(new MockResponse().setBody(ACK).setHeadersDelay(2, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("{\"code\":\"1\",\"data\":{\"strategies\":[]}}")
                .setHeadersDelay(500, TimeUnit.MILLISECONDS));
        scheduler.replaceTasks(config, "NORMAL", doc("[" + periodic("P1", 1) + "]"), "NORMAL", task);
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        CompletableFuture<FSResult<SyncResponse>> sync = CompletableFuture.supplyAsync(() ->
                netClient.syncStrategy(new StrategySyncRequest("fp-1", "app-1", new LinkedHashMap<String, Integer>())));
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));

        List<Call> inFlight = netClient.httpClient.dispatcher().runningCalls();

        scheduler.cancelAll();

        assertEquals(2, inFlight.size());
        for (Call call : inFlight) {
            assertEquals(call.request().url().encodedPath().endsWith("/collection/report"), call.isCanceled());
        }
        assertTrue(sync.get(5, TimeUnit.SECONDS).isSuccess());
        assertNull(server.takeRequest(1500, TimeUnit.MILLISECONDS));
    }

    private static ScheduleSpec spec(String strategyJson) {
        return StrategyMapper.scheduleSpecOf(GSON.fromJson(strategyJson, FsCollectionStrategy.class));
    }

    private static boolean allowed(String strategyJson, String currentTrustLevel) {
        FsCollectionStrategy strategy = GSON.fromJson(strategyJson, FsCollectionStrategy.class);
        return StrategyScheduler.isTriggerAllowed(strategy, StrategyMapper.scheduleSpecOf(strategy), currentTrustLevel);
    }

    @Test
    public void scheduleTypesResolveTheirFirstDelayAndGates() {
        Strategy synced = GSON.fromJson("{\"strategyCode\":\"S\",\"featureCodes\":[\"build_brand\"],"
                + "\"schedule\":{\"intervalSeconds\":5}}", Strategy.class);
        ScheduleSpec derived = StrategyMapper.scheduleSpecOf(CollectionStrategyStore.toStrategy(synced));
        assertEquals(4, derived.type);
        assertEquals(5000L, derived.periodMs);
        assertEquals(0L, derived.delayMs);
        assertTrue(derived.active);
        assertTrue(derived.maxRuns > 1);

        ScheduleSpec periodic = spec("{\"scheduleType\":\"periodic\",\"scheduleConfig\":{\"intervalSeconds\":2},"
                + "\"schedule\":{\"intervalSeconds\":9,\"maxCollectionsPerSession\":0}}");
        assertEquals(2, periodic.type);
        assertEquals(2000L, periodic.periodMs);
        assertEquals(1, periodic.maxRuns);
        assertFalse(periodic.active);
        FsCollectionStrategy mixed = GSON.fromJson("{\"featureSet\":[{\"featureCode\":\"build_brand\","
                + "\"collectionTiming\":\"ON_STARTUP\"},{\"featureCode\":\"debug_flag_check\","
                + "\"collectionTiming\":\"PERIODIC\"}]}", FsCollectionStrategy.class);
        assertEquals("debug_flag_check", StrategyScheduler.resolveKeys(periodic, mixed).get(0).featureCode);
        assertEquals(1, StrategyScheduler.resolveKeys(periodic, mixed).size());
        assertFalse(allowed("{\"scheduleType\":\"PERIODIC\"}", null));

        ScheduleSpec delayed = spec("{\"scheduleType\":\"DELAYED\",\"schedule\":{\"delayMs\":700,\"initialDelayMs\":5}}");
        assertEquals(1, delayed.type);
        assertEquals(700L, delayed.delayMs);
        assertFalse(allowed("{\"scheduleType\":\"ON_STARTUP\",\"schedule\":{\"triggerOnStart\":false}}", null));

        String trust = "{\"scheduleType\":\"TRUST_LEVEL\",\"scheduleConfig\":{\"delayMs\":900,\"onTrustLevel\":\"HIGH\"}}";
        assertEquals(0L, spec(trust).delayMs);
        assertTrue(allowed(trust, " high "));
        assertFalse(allowed(trust, "LOW"));
        assertFalse(allowed(trust, null));
        assertFalse(allowed("{\"scheduleType\":\"TRUST_LEVEL\",\"scheduleConfig\":{\"requireChallenge\":true}}", "HIGH"));
    }

    @Test
    public void duplicateCodesAndStrategiesBeyondThreeAreNotScheduled() {
        String slow = ",\"scheduleType\":\"DELAYED\",\"schedule\":{\"delayMs\":60000},"
                + "\"featureSet\":[{\"featureCode\":\"build_brand\"}]}";
        scheduler.replaceTasks(config, "NORMAL", doc("[{\"strategyCode\":\"A\"" + slow + ",{\"strategyCode\":\" A \"" + slow
                + ",{\"strategyCode\":\"B\"" + slow + ",{\"strategyCode\":\"C\"" + slow
                + ",{\"strategyCode\":\"D\"" + slow + "]"), "NORMAL", task);

        assertTrue(TaskDispatcher.INSTANCE.isStrategyPending("A"));
        assertTrue(TaskDispatcher.INSTANCE.isStrategyPending("B"));
        assertTrue(TaskDispatcher.INSTANCE.isStrategyPending("C"));
        assertFalse(TaskDispatcher.INSTANCE.isStrategyPending("D"));
    }

    @Test
    public void collectionOutsideItsWindowEndsWithoutAReport() throws Exception {
        scheduler.replaceTasks(config, "NORMAL", doc("[{\"strategyCode\":\"W\",\"featureSet\":[{\"featureCode\":"
                + "\"build_brand\"}],\"schedule\":{\"collectionWindowStartSec\":60}}]"), "NORMAL", task);

        long deadline = System.currentTimeMillis() + 5000;
        while (TaskDispatcher.INSTANCE.isStrategyPending("W") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(TaskDispatcher.INSTANCE.isStrategyPending("W"));
        assertEquals(0, server.getRequestCount());
    }
}
