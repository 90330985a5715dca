/*
 * Runs V2NetClient against a local MockWebServer. The first test checks the HTTP method, path and
 * identity headers of a strategy sync, and recomputes the signature independently from the secret.
 * The second checks that a non-success body code becomes a business failure and that a non-2xx
 * status becomes a system error. The last checks that a missing base URL or secret sends nothing.
 * It also checks that a request carrying a tag made before cancelPending is refused, and that a
 * later call still goes out.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.veltavia.sdk.config.VeltaViaConfig;
import com.veltavia.sdk.model.FSResult;

import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.fingerprint.model.StrategySyncRequest;
import sdk.fingerprint.model.SyncResponse;

@RunWith(RobolectricTestRunner.class)
public class V2NetClientTest {
    private static final String PATH = "/sdk/v2/strategy/sync";
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Port 0 makes the server pick a free port on the loopback address, and config() reads it
        // back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private VeltaViaConfig.Builder config() {
        return VeltaViaConfig.v2Builder("app-1", "s3cret", "1.0")
                .setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
    }

    private static StrategySyncRequest sync() {
        // An empty map keeps the request body minimal.
        return new StrategySyncRequest("fp-1", "app-1", new LinkedHashMap<String, Integer>());
    }

    private static String hex(byte[] bytes) {
        // The width is twice the byte count, so leading zero bytes are kept; a 32-byte digest
        // always gives 64 characters.
        return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
    }

    @Test
    public void signedPostReturnsDataAndItsSignatureRecomputesFromTheSecret() throws Exception {
        // In this test, code "1" with a data object counts as success.
        server.enqueue(new MockResponse().setBody("{\"code\":\"1\",\"traceId\":\"t-1\",\"data\":{\"strategies\":[]}}"));

        FSResult<SyncResponse> result = new V2NetClient(config().build()).syncStrategy(sync());

        assertTrue(result.isSuccess());
        assertNotNull(result.getData().strategies);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals(PATH, request.getPath());
        assertEquals("app-1", request.getHeader("X-Shield-AppId"));
        assertEquals("fp-1", request.getHeader("X-Shield-FingerprintId"));
        // The canonical string joins the method, path, app id, timestamp header, nonce header and
        // the SHA-256 hex of the exact body bytes sent, each on its own line.
        String canonical = "POST\n" + PATH + "\napp-1\n" + request.getHeader("X-Shield-Timestamp")
                + "\n" + request.getHeader("X-Shield-Nonce")
                + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(request.getBody().readByteArray()));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("s3cret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The expected signature is recomputed with the secret given to the builder, so any change
        // to the canonical order or the encoding fails here.
        assertEquals(hex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8))),
                request.getHeader("X-Shield-Signature"));
    }

    @Test
    public void businessCodeIsBusinessFailureAndNon2xxIsHttpError() {
        // HTTP 200 with code "4001" must keep the server's code and traceId in the error.
        server.enqueue(new MockResponse().setBody("{\"code\":\"4001\",\"message\":\"no\",\"traceId\":\"tr-9\"}"));
        // A 500 status outranks a success-looking body and becomes FS_V2_HTTP_ERROR.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"code\":\"1\",\"data\":{}}"));
        V2NetClient client = new V2NetClient(config().build());

        FSResult<SyncResponse> business = client.syncStrategy(sync());
        assertEquals(FSResult.Status.BUSINESS_FAILURE, business.getStatus());
        assertEquals("4001", business.getError().getCode());
        assertEquals("tr-9", business.getError().getTraceId());

        FSResult<SyncResponse> http = client.syncStrategy(sync());
        assertEquals(FSResult.Status.SYSTEM_ERROR, http.getStatus());
        assertEquals("FS_V2_HTTP_ERROR", http.getError().getCode());
    }

    @Test
    public void nothingIsSentWithoutBaseUrlOrSecretNorForATagMadeBeforeCancelPending() {
        // Both configuration errors are reported without any request reaching the server.
        assertEquals("FS_V2_BASE_URL_MISSING",
                new V2NetClient(config().setBaseUrl(null).build()).syncStrategy(sync()).getError().getCode());
        assertEquals("FS_V2_CONFIG_INVALID",
                new V2NetClient(config().setAppSecret(null).build()).syncStrategy(sync()).getError().getCode());

        V2NetClient client = new V2NetClient(config().build());
        V2NetClient.RequestTag stale;
        // The tag takes the client's generation while holding the same lock the client exposes.
        synchronized (client.lock) {
            stale = new V2NetClient.RequestTag(client.generation);
        }
        client.cancelPending();
        FSResult<SyncResponse> refused = client.post(PATH, sync(), "fp-1", "app-1", "1.1.5",
                SyncResponse.class, "v2_strategy_sync", stale);
        // The stale tag is refused with a network error, and the request count stays at zero.
        assertEquals("FS_V2_NETWORK_ERROR", refused.getError().getCode());
        assertEquals(0, server.getRequestCount());

        // A call tagged after the cancel goes out.
        server.enqueue(new MockResponse().setBody("{\"code\":\"200\",\"data\":{}}"));
        assertTrue(client.syncStrategy(sync()).isSuccess());
        // The count rises to one, so only the freshly tagged call reached the server.
        assertEquals(1, server.getRequestCount());
    }
}
