/*
 * Immutable ACK body; the single-argument constructor delegates with a null failureReason, so only
 * status is set.
 */
package com.veltavia.sdk.v2.model;

/** 提交给 reject ACK 端点的请求载荷。 */
public final class V2RejectAckRequest {
    public final V2RejectAckStatus status;

    public final String failureReason;

    public V2RejectAckRequest(V2RejectAckStatus status) {
        this(status, null);
    }

    public V2RejectAckRequest(V2RejectAckStatus status, String failureReason) {
        this.status = status;
        this.failureReason = failureReason;
    }
}
