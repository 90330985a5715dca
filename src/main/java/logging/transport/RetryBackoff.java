/*
 * Delay doubles from 5 s per attempt, capped at 60 s: attempt 3 gives 20 s.
 */
package logging.transport;

public final class RetryBackoff {

    public static long backoffMillis(int attempt) {
        return Math.min(60000L, 5000L << Math.min(4, Math.max(0, attempt - 1)));
    }
}
