/*
 * Tests RejectAckFactory with a clock fixed at 1234. create must trim both ids, turn a blank
 * failure reason into null, stamp executedAt from the clock and store the status name. Blank ids
 * or a null status must throw IllegalArgumentException.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.veltavia.sdk.v2.model.V2RejectAckRequest;
import com.veltavia.sdk.v2.model.V2RejectAckStatus;

import org.junit.Test;

import sdk.fingerprint.model.RejectionActionResult;

public class RejectAckFactoryTest {

    /**
     * The injected supplier makes executedAt deterministic, so it can be compared exactly.
     */
    private final RejectAckFactory factory = new RejectAckFactory(() -> 1234L);

    @Test
    public void createTrimsIdsDropsBlankReasonAndStampsClock() {
        RejectionActionResult r = factory.create(
                new V2RejectAckRequest(V2RejectAckStatus.FAILED, "  "), " fp ", " rj ");
        assertEquals("fp", r.fingerprintId);
        assertEquals("rj", r.rejectionId);
        assertEquals(1234L, r.executedAt);
        assertEquals("FAILED", r.status);
        assertNull(r.failureReason);
    }

    @Test
    public void createRefusesBlankIdsAndMissingStatus() {
        V2RejectAckRequest ok = new V2RejectAckRequest(V2RejectAckStatus.EXECUTED);
        // A whitespace-only id counts as blank once trimmed, just like the empty id below.
        assertThrows(IllegalArgumentException.class, () -> factory.create(ok, " ", "rj"));
        assertThrows(IllegalArgumentException.class, () -> factory.create(ok, "fp", ""));
        // The request is well-formed apart from its null status, which alone must be refused.
        assertThrows(IllegalArgumentException.class, () -> factory.create(new V2RejectAckRequest(null), "fp", "rj"));
    }
}
