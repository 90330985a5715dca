/*
 * Immutable outcome of SDK startup. It records whether startup ran, whether it ran degraded,
 * whether registration and strategy sync executed, plus a fingerprint id and message. Flags are
 * set only through the constructor and read through getters.
 */
package sdk.fingerprint.model;

public final class StartupResult {
    private final boolean started;
    private final boolean degraded;
    private final boolean registerExecuted;
    private final boolean syncExecuted;
    private final String fingerprintId;
    private final String message;

    public StartupResult(boolean started, boolean degraded, boolean registerExecuted, boolean syncExecuted, String fingerprintId, String message) {
        this.started = started;
        this.degraded = degraded;
        this.registerExecuted = registerExecuted;
        this.syncExecuted = syncExecuted;
        this.fingerprintId = fingerprintId;
        // A null message becomes an empty string, so getMessage never returns null.
        this.message = message == null ? "" : message;
    }

    public boolean isRegisterExecuted() {
        return registerExecuted;
    }

    public String getMessage() {
        return message;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isSyncExecuted() {
        return syncExecuted;
    }

    public boolean isDegraded() {
        return degraded;
    }
}
