/*
 * Wraps a single pending-task call as a Runnable. It captures the scheduler, tag, delay, task,
 * name and timeout at construction, and each run passes them unchanged to
 * TaskScheduler.runPending, so the work can be handed to anything that runs a Runnable.
 */
package app.network;

public final class RunPendingRunnable implements Runnable {
    public final TaskScheduler scheduler;
    public final String tag;
    public final long delayMillis;
    public final TaskScheduler.PendingTask task;
    public final String name;
    public final long timeoutMillis;

    /**
     * Arguments are stored as given, with no null or range checks, so run passes the same values
     * every time it is called.
     */
    public RunPendingRunnable(TaskScheduler scheduler, String tag, long delayMillis, TaskScheduler.PendingTask task, String name, long timeoutMillis) {
        this.scheduler = scheduler;
        this.tag = tag;
        this.delayMillis = delayMillis;
        this.task = task;
        this.name = name;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final void run() {
        TaskScheduler.runPending(this.scheduler, this.tag, this.delayMillis, this.task, this.name, this.timeoutMillis);
    }
}
