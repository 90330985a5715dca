package com.veltavia.sdk.v2.model;

/**
 * ACK 状态。
 *
 * <p>- EXECUTED：拒绝动作已执行。
 * <p>- EXECUTED_DEGRADED：拒绝动作以降级方式执行。
 * <p>- FAILED：拒绝动作执行失败。
 */
public enum V2RejectAckStatus {
    /**
     * Each ACK carries exactly one of these values. Any detail goes in
     * V2RejectAckRequest.failureReason.
     */
    EXECUTED, EXECUTED_DEGRADED, FAILED
}
