/*
 * Turns a reject-acknowledgement request, together with a fingerprint id and a rejection id, into
 * a RejectionActionResult stamped with the clock's current time. Both ids are trimmed and must not
 * be blank, and the status must be set. A blank failure reason becomes null.
 */
package app.network;

import com.veltavia.sdk.v2.model.V2RejectAckRequest;

import sdk.fingerprint.model.RejectionActionResult;

public final class RejectAckFactory {

    public interface Clock {
        long now();
    }

    public final Clock clock;

    /**
     * The default clock reads the system time in milliseconds.
     */
    public RejectAckFactory() {
        this(System::currentTimeMillis);
    }

    public RejectAckFactory(Clock clock) {
        this.clock = clock;
    }

    /**
     * A null id throws NullPointerException from trim; a blank id or a null status throws
     * IllegalArgumentException. The status is stored as its enum constant name. A failure reason
     * of "  " becomes null, and " timeout " becomes "timeout".
     */
    public final RejectionActionResult create(V2RejectAckRequest body, String fingerprintId, String rejectId) {
        String fp = fingerprintId.trim();
        if (fp.isEmpty()) {
            throw new IllegalArgumentException("fingerprintId is blank");
        }
        String rj = rejectId.trim();
        if (rj.isEmpty()) {
            throw new IllegalArgumentException("rejectionId is blank");
        }
        String status = body.status == null ? null : body.status.name();
        if (status == null) {
            throw new IllegalArgumentException("status is blank");
        }
        long actionTimeMs = this.clock.now();
        String failureReason = body.failureReason == null ? null : body.failureReason.trim();
        if (failureReason != null && failureReason.isEmpty()) failureReason = null;
        return new RejectionActionResult(fp, rj, actionTimeMs, status, failureReason);
    }
}
