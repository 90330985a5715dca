package com.veltavia.sdk.v2.model;

/** V2 workflow trust level returned by the VeltaVia service. */
public enum V2TrustLevel {
    /**
     * This is null in a degraded V2WorkflowResult, so handle null before switching on it.
     */
    TRUSTED,
    OBSERVING,
    SUSPICIOUS,
    CONFIRMED_RISK,
    REJECTED
}
