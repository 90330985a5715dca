/*
 * Wraps a batch call as a Runnable. It captures the scheduler, tag, tasks, start time, period and
 * timeout at construction, and each run passes them unchanged to TaskScheduler.runBatch, so the
 * batch can be handed to anything that runs a Runnable.
 */
package app.network;

public final class RunBatchRunnable implements Runnable {
    public final TaskScheduler scheduler;
    public final String tag;
    public final Runnable[] tasks;
    public final long startMillis;
    public final long periodMillis;
    public final long timeoutMillis;

    /**
     * Arguments are stored without checks or copies; the tasks array is shared with the caller, so
     * later changes to it are seen by run.
     */
    public RunBatchRunnable(TaskScheduler scheduler, String tag, Runnable[] tasks, long startMillis, long periodMillis, long timeoutMillis) {
        this.scheduler = scheduler;
        this.tag = tag;
        this.tasks = tasks;
        this.startMillis = startMillis;
        this.periodMillis = periodMillis;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final void run() {
        TaskScheduler.runBatch(scheduler, this.tag, this.tasks, this.startMillis, this.periodMillis, this.timeoutMillis);
    }
}
