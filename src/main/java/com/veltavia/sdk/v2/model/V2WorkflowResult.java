/*
 * Immutable carrier for the outcome of a V2 collection and report run. success builds a normal
 * result from the given action, trust level, ids, rejection details, decrypted text and server
 * time, always with degraded set to false. degrade builds a result that holds only the fingerprint
 * and trace ids, with source DEGRADE and degraded set to true. Readers check isDegraded or
 * getSource before relying on getAction or getTrustLevel, which are null in a degraded result.
 */
package com.veltavia.sdk.v2.model;

/** V2 执行采集与上报流程后构造的内部结果。 */
public final class V2WorkflowResult {
    /**
     * degrade always uses DEGRADE here, while success stores whichever value the caller passes.
     */
    public enum Source {
        REPORT,
        STATUS,
        DEGRADE
    }

    private final V2Action action;
    private final V2TrustLevel trustLevel;
    private final String fingerprintId;
    private final String traceId;
    private final String rejectionCode;
    private final String rejectionId;
    private final String decryptedPlainText;
    private final String message;
    private final String descriptionUrl;
    /**
     * Server time in milliseconds; degrade stores 0L here.
     */
    private final long serverTimestampMs;
    private final Source source;
    private final boolean degraded;

    /**
     * Passes every argument through unchanged and fixes degraded to false. Nulls are stored as
     * given, and nothing is checked.
     */
    public static V2WorkflowResult success(
            V2Action action,
            V2TrustLevel trustLevel,
            String fingerprintId,
            String traceId,
            String rejectionCode,
            String rejectionId,
            String decryptedPlainText,
            String message,
            String descriptionUrl,
            long serverTimestampMs,
            Source source) {
        return new V2WorkflowResult(
                action,
                trustLevel,
                fingerprintId,
                traceId,
                rejectionCode,
                rejectionId,
                decryptedPlainText,
                message,
                descriptionUrl,
                serverTimestampMs,
                source,
                false);
    }

    /**
     * Only fingerprintId and traceId are kept. Action, trust level, rejection fields, decrypted
     * text, message and URL are null, and the timestamp is 0.
     */
    public static V2WorkflowResult degrade(String fingerprintId, String traceId) {
        return new V2WorkflowResult(
                null,
                null,
                fingerprintId,
                traceId,
                null,
                null,
                null,
                null,
                null,
                0L,
                Source.DEGRADE,
                true);
    }

    /**
     * Being public, the constructor lets callers set degraded independently of source, unlike the
     * two factories, which pair them.
     */
    public V2WorkflowResult(
            V2Action action,
            V2TrustLevel trustLevel,
            String fingerprintId,
            String traceId,
            String rejectionCode,
            String rejectionId,
            String decryptedPlainText,
            String message,
            String descriptionUrl,
            long serverTimestampMs,
            Source source,
            boolean degraded) {
        this.action = action;
        this.trustLevel = trustLevel;
        this.fingerprintId = fingerprintId;
        this.traceId = traceId;
        this.rejectionCode = rejectionCode;
        this.rejectionId = rejectionId;
        this.decryptedPlainText = decryptedPlainText;
        this.message = message;
        this.descriptionUrl = descriptionUrl;
        this.serverTimestampMs = serverTimestampMs;
        this.source = source;
        this.degraded = degraded;
    }

    public V2Action getAction() {
        return action;
    }

    public V2TrustLevel getTrustLevel() {
        return trustLevel;
    }

    public String getFingerprintId() {
        return fingerprintId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRejectionCode() {
        return rejectionCode;
    }

    public String getRejectionId() {
        return rejectionId;
    }

    public String getDecryptedPlainText() {
        return decryptedPlainText;
    }

    public String getMessage() {
        return message;
    }

    public String getDescriptionUrl() {
        return descriptionUrl;
    }

    public long getServerTimestampMs() {
        return serverTimestampMs;
    }

    public Source getSource() {
        return source;
    }

    public boolean isDegraded() {
        return degraded;
    }
}
