/*
 * Drives LogUploadManager against a local MockWebServer that plays the log upload API. A params
 * call returns a batch id and a signed PUT target, the file is PUT there, a success call confirms
 * the object, and a batch-complete call closes the batch. setUp logs one real line through
 * FSLogger so today's daily file exists, then starts the manager. Each test hands the manager a
 * task and waits until the batch has left it. firstReply injects one abnormal reply for a path,
 * showing how the manager reacts to server error codes.
 */
package com.veltavia.sdk.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veltavia.sdk.config.VeltaViaConfig;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.fingerprint.model.SdkLogUploadConfig;

@RunWith(RobolectricTestRunner.class)
public class LogUploadManagerTest {
    private static final String PARAMS = "/sdk/v2/sdk-log/upload/params";
    private static final String SUCCESS = "/sdk/v2/sdk-log/upload/success";
    private static final String COMPLETE = "/sdk/v2/sdk-log/upload/batch-complete";
    private static final String PUT = "/oss/log-object";
    private static final String SCENE = "SDK_LOG_UPLOAD";

    private MockWebServer server;
    /** A body given here for a path answers that path once, ahead of the normal reply. */
    private final Map<String, String> firstReply = new ConcurrentHashMap<>();
    private LogUploadManager manager;
    private String today;
    private File logFile;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            // A one-shot body is removed when used, so the next request to the same path gets the
            // normal reply.
            @Override public MockResponse dispatch(RecordedRequest request) {
                String once = firstReply.remove(request.getPath());
                if (once != null) return new MockResponse().setBody(once);
                switch (request.getPath()) {
                    case PARAMS:
                        // uploadUrl points back at this server's PUT path so the upload can be
                        // recorded; storageScene matches SCENE, as the task's scene does.
                        return new MockResponse().setBody("{\"code\":\"1\",\"data\":{\"batchId\":\"b1\","
                                + "\"uploadUrl\":\"http://127.0.0.1:" + server.getPort() + PUT + "\","
                                + "\"method\":\"PUT\",\"expireAt\":\"2099-01-01T00:00:00Z\","
                                + "\"signedHeaders\":{\"Content-Type\":\"application/octet-stream\"},"
                                + "\"recordId\":\"r1\",\"objectKey\":\"logs/r1\",\"storageScene\":\"" + SCENE + "\"}}");
                    case PUT:
                        return new MockResponse();
                    case SUCCESS:
                        return new MockResponse().setBody("{\"code\":\"1\",\"data\":{\"recordId\":\"r1\","
                                + "\"status\":\"UPLOADED\",\"accepted\":true}}");
                    case COMPLETE:
                        return new MockResponse().setBody("{\"code\":\"1\",\"data\":{\"batchId\":\"b1\",\"accepted\":true}}");
                    // Any other path gets a 404.
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Port 0 makes the system pick a free port; the base URL is then built from it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        VeltaViaConfig config = VeltaViaConfig.v2Builder("app-1", "s3cret", "1.0")
                .setBaseUrl("http://127.0.0.1:" + server.getPort())
                .setContext(RuntimeEnvironment.getApplication())
                .build();
        FSLogger.applyConfig(config);
        // Stops remote reporting so that, in these tests, the recorded requests come from the
        // upload manager.
        FSLogger.stopRemoteReportingAsync();
        FSLogger.i("Test", "event=test_line result=success");
        // Waits for the writer's queue so today's file holds the line before the test reads it.
        LogFileWriter.executor.submit(LogFileWriter.NO_OP).get(5, TimeUnit.SECONDS);
        today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        logFile = new File(LogFileWriter.cachedLogDir, "veltavia-sdk-" + today + ".fslog");
        manager = new LogUploadManager(config);
        manager.start();
    }

    @After
    public void tearDown() throws Exception {
        manager.stop();
        FSLogger.stopFileLogging();
        server.shutdown();
    }

    /**
     * Builds an enabled task; dates are yyyy-MM-dd strings, and scene must equal SCENE for the
     * manager to accept it.
     */
    private static SdkLogUploadConfig task(String batchId, String start, String end, String scene) {
        SdkLogUploadConfig task = new SdkLogUploadConfig();
        task.enabled = true;
        task.batchId = batchId;
        task.collectStartDate = start;
        task.collectEndDate = end;
        task.storageScene = scene;
        return task;
    }

    /** Waits until the accepted batch has left the manager, then returns the requests in order. */
    private List<RecordedRequest> runUntilFinished() throws Exception {
        // Polls every 20 ms, reading the manager's fields under its lock, until no batch is
        // pending and no dispatch is running; the assertion fails after 20 seconds.
        long deadline = System.currentTimeMillis() + 20_000L;
        while (true) {
            synchronized (manager) {
                if (manager.pendingBatch == null && !manager.dispatching) break;
            }
            assertTrue("batch still pending", System.currentTimeMillis() < deadline);
            Thread.sleep(20L);
        }
        List<RecordedRequest> requests = new ArrayList<>();
        // The request count is read once, so takeRequest is called only for requests already
        // received and never waits for one that will not come.
        for (int i = server.getRequestCount(); i > 0; i--) requests.add(server.takeRequest());
        return requests;
    }

    private static List<String> paths(List<RecordedRequest> requests) {
        List<String> paths = new ArrayList<>();
        for (RecordedRequest request : requests) paths.add(request.getPath());
        return paths;
    }

    /**
     * Batch id the manager's store recorded as completed, or null.
     */
    private String completedBatch() {
        return manager.batchStore.preferences.getString(manager.batchStore.completedBatchKey, null);
    }

    @Test
    public void batchUploadsTheDailyFileThenCompletesAndIsMarkedCompleted() throws Exception {
        byte[] before = Files.readAllBytes(logFile.toPath());

        manager.applyTaskConfig(task("b1", today, today, SCENE), "fp-1");
        List<RecordedRequest> requests = runUntilFinished();

        assertEquals(Arrays.asList(PARAMS, PUT, SUCCESS, COMPLETE), paths(requests));
        assertTrue(requests.get(0).getBody().readUtf8().contains(
                "\"fileName\":\"veltavia-sdk-" + today + ".fslog\""));
        assertEquals("PUT", requests.get(1).getMethod());
        byte[] put = requests.get(1).getBody().readByteArray();
        // The PUT body starts with the bytes that existed before the task and may be longer, since
        // logging can append to the file meanwhile; it must still equal the file's current prefix.
        assertTrue(put.length >= before.length);
        assertArrayEquals(before, Arrays.copyOf(put, before.length));
        assertArrayEquals(Arrays.copyOf(Files.readAllBytes(logFile.toPath()), put.length), put);
        assertTrue(requests.get(2).getBody().readUtf8().contains("\"objectKey\":\"logs/r1\""));
        // The fingerprint id given with the task is sent as this header on the batch-complete
        // call.
        assertEquals("fp-1", requests.get(3).getHeader("X-Shield-FingerprintId"));
        assertEquals("b1", completedBatch());

        // The same batch again is skipped as completed.
        manager.applyTaskConfig(task("b1", today, today, SCENE), "fp-1");
        // A batch id already marked completed is not queued again.
        assertNull(manager.pendingBatch);
    }

    @Test
    public void invalidTaskConfigIsDropped() throws Exception {
        char[] longId = new char[65];
        Arrays.fill(longId, 'x');
        // Each task is invalid in one way: a date that does not exist (February 30), an end date
        // before the start, a scene other than SCENE, and a 65-character batch id.
        for (SdkLogUploadConfig bad : new SdkLogUploadConfig[] {
                task("b1", "2024-02-30", today, SCENE),
                task("b1", today, "2000-01-01", SCENE),
                task("b1", today, today, "OTHER_SCENE"),
                task(new String(longId), today, today, SCENE)}) {
            manager.applyTaskConfig(bad, "fp-1");
            assertNull(manager.pendingBatch);
        }
        // Waits briefly to confirm that nothing is sent in the background either.
        Thread.sleep(200L);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void objectNotFoundOnSuccessUploadsTheFileAgain() throws Exception {
        // Code 2106 on the first success call makes the manager PUT the same bytes again and
        // confirm again before completing.
        firstReply.put(SUCCESS, "{\"code\":\"2106\",\"message\":\"object not found\"}");

        manager.applyTaskConfig(task("b1", today, today, SCENE), "fp-1");
        List<RecordedRequest> requests = runUntilFinished();

        assertEquals(Arrays.asList(PARAMS, PUT, SUCCESS, PUT, SUCCESS, COMPLETE), paths(requests));
        assertArrayEquals(requests.get(1).getBody().readByteArray(), requests.get(3).getBody().readByteArray());
        assertEquals("b1", completedBatch());
    }

    @Test
    public void terminalCodeEndsTheBatch() throws Exception {
        // Code 2105 ends the batch: no second PUT, no complete call, nothing scheduled, and the
        // batch is not marked completed.
        firstReply.put(SUCCESS, "{\"code\":\"2105\",\"message\":\"closed\"}");

        manager.applyTaskConfig(task("b1", today, today, SCENE), "fp-1");
        List<RecordedRequest> requests = runUntilFinished();

        assertEquals(Arrays.asList(PARAMS, PUT, SUCCESS), paths(requests));
        assertNull(manager.scheduledTask);
        assertNull(completedBatch());
    }
}
