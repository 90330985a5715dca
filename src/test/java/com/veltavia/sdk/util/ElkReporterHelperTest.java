/*
 * Tests ElkReporterHelper's remote log records without sending any. Messages are parsed into
 * allowed key=value fields, and identifier fields become encrypted tokens. In these tests WARN and
 * ERROR records go to a bounded urgent queue and INFO records to a bounded normal queue, and
 * sending is refused while no native signer is present. The counters and the active reporter are
 * static, so setUp zeroes each counter and installs a ReporterState with no workers, and detach
 * stops reporting through FSLogger.
 */
package com.veltavia.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.veltavia.sdk.logging.FSLogger;
import com.veltavia.sdk.util.ElkReporterHelper.QueuedLogRecord;
import com.veltavia.sdk.util.ElkReporterHelper.ReporterState;

import fingerprint.logging.DumpEncryptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElkReporterHelperTest {

    private ReporterState state;

    @Before
    public void resetStatics() {
        for (AtomicLong counter : new AtomicLong[] {ElkReporterHelper.acceptedCount, ElkReporterHelper.droppedCount,
                ElkReporterHelper.throttledCount, ElkReporterHelper.failedCount, ElkReporterHelper.lastDropLogMillis}) {
            counter.set(0);
        }
        // A reporter without workers, so queued records stay where enqueue put them.
        state = new ReporterState(new ElkReporterHelper.ReporterIdentity("s", "", "", "", "1.0", "c", ""));
        ElkReporterHelper.activeReporter = state;
    }

    @After
    public void detach() {
        FSLogger.stopRemoteReportingAsync();
    }

    private static void assertToken(String token) {
        // A token is enc:v2: followed by base64 without commas or whitespace; the 7 skips that
        // prefix, and the decoded bytes must be a valid DumpEncryptor envelope.
        assertTrue(token, token.matches("enc:v2:[^,\\s]+"));
        assertTrue(DumpEncryptor.isValidEnvelope(Base64.decode(token.substring(7), Base64.NO_WRAP)));
    }

    @Test
    public void parseFieldsKeepsFirstAllowedKeysTrimmedAndSkipsQuotedText() {
        // 600 copies of v, made by replacing the NUL chars of a new char array.
        String longValue = new String(new char[600]).replace('\0', 'v');
        Map<String, String> fields = ElkReporterHelper.parseFields(
                "event=start  note=\"x result=fake\" result=ok event=again reason=" + longValue
                        + " userId=" + longValue + " secret=s3");
        // Keys keep message order and only their first occurrence; the quoted note value is
        // skipped whole, so its inner result=fake is not read, and neither note nor secret is
        // kept.
        assertEquals(Arrays.asList("event", "result", "reason", "userId"), new ArrayList<>(fields.keySet()));
        assertEquals("start", fields.get("event"));
        assertEquals("ok", fields.get("result"));
        // reason is cut to 512 characters while userId keeps all 600.
        assertEquals(512, fields.get("reason").length());
        assertEquals(600, fields.get("userId").length());
    }

    @Test
    public void identifierFieldsAreQueuedAsEncryptedTokens() {
        Map<String, String> ids = new LinkedHashMap<>();
        ids.put("userId", "alice-7731");
        // Spaces and a trailing comma are dropped, leaving two ids, each encrypted on its own.
        ids.put("recordIds", "r1, r2,");
        ids.put("event", "kept-out");
        ElkReporterHelper.enqueue("INFO", "VeltaVia/Probe", "event=probe", ids);

        QueuedLogRecord record = state.normalQueue.poll();
        assertFalse(record.urgent);
        // event is not an identifier field, so only userId and recordIds end up in the record's
        // fields.
        assertEquals(2, record.fields.size());
        assertToken(record.fields.get("userId"));
        String[] recordIds = record.fields.get("recordIds").split(",");
        assertEquals(2, recordIds.length);
        assertToken(recordIds[0]);
        assertToken(recordIds[1]);
        assertTrue(ElkReporterHelper.isProtectedFieldValue("recordIds", record.fields.get("recordIds")));
    }

    @Test
    public void fullUrgentQueueEvictsOldestWhileFullNormalQueueDrops() {
        // 101 WARN records go into an urgent queue that holds 100: the oldest, n=0, is evicted so
        // n=1 is at the head; all 101 count as accepted and the eviction counts as one drop.
        for (int i = 0; i <= 100; i++) {
            ElkReporterHelper.enqueue("WARN", "t", "n=" + i, Collections.<String, String>emptyMap());
        }
        assertEquals(100, state.urgentQueue.size());
        assertEquals("n=1", state.urgentQueue.peek().message);
        assertEquals(101, ElkReporterHelper.acceptedCount.get());
        assertEquals(1, ElkReporterHelper.droppedCount.get());

        // 201 INFO records go into a normal queue of 200: the newest is refused, so n=0 stays at
        // the head and drops reach 2.
        for (int i = 0; i <= 200; i++) {
            ElkReporterHelper.enqueue("INFO", "t", "n=" + i, Collections.<String, String>emptyMap());
        }
        assertEquals(200, state.normalQueue.size());
        assertEquals("n=0", state.normalQueue.peek().message);
        assertEquals(2, ElkReporterHelper.droppedCount.get());
    }

    @Test
    public void normalRecordsAreThrottledAndSendIsRefusedWithoutNativeSigner() throws Exception {
        ElkReporterHelper.enqueue("INFO", "t", "event=a userId=u1", Collections.<String, String>emptyMap());
        ElkReporterHelper.enqueue("ERROR", "t", "event=b", Collections.<String, String>emptyMap());
        QueuedLogRecord normal = state.normalQueue.poll();
        QueuedLogRecord urgent = state.urgentQueue.poll();
        // The normal record, then the urgent one twice, each fail for lack of the native signer,
        // and none of these three attempts is throttled.
        for (QueuedLogRecord record : new QueuedLogRecord[] {normal, urgent, urgent}) {
            try {
                ElkReporterHelper.sendRecord(record, state);
                fail("sent without the native signer");
            } catch (IllegalStateException expected) {
                assertEquals("ELK native signer unavailable", expected.getMessage());
            }
        }
        // A second send of the same normal record is throttled instead of attempted, so it returns
        // without throwing and the throttled count becomes 1.
        ElkReporterHelper.sendRecord(normal, state);
        assertEquals(1, ElkReporterHelper.throttledCount.get());
    }
}
