/*
 * Process-wide dispatcher with separate lanes: a single I/O thread, a replaceable single sync
 * thread, a bounded report pool, a bounded keyed strategy pool and posting to the main thread. The
 * sync and strategy executors can be swapped at runtime, so the methods here read and replace them
 * under syncLock and strategyLock. Sync and strategy tasks are wrapped in LaneRunnable and report
 * tasks in ReportRunnable, which log and swallow any Throwable so a failing task does not end its
 * worker thread. Strategy tasks pass through KeyedTaskExecutor, where a newer task for the same
 * key cancels the older one.
 */
package executor;

import android.os.Handler;
import android.os.Looper;

import com.veltavia.sdk.logging.FSLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class TaskDispatcher {

    public static final TaskDispatcher INSTANCE = new TaskDispatcher();

    private static final String TAG = "VeltaVia/Dispatcher";
    private static final long STRATEGY_KEEP_ALIVE_SECONDS = 60L;

    public final ExecutorService ioExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("VeltaVia-Io"));

    public final Object syncLock = new Object();
    /**
     * Not final because resetSyncExecutor swaps in a fresh executor.
     */
    public ExecutorService syncExecutor = newSyncExecutor();

    /**
     * One thread plus a queue of 20 accepts 21 pending tasks at once. The next one is rejected by
     * AbortPolicy, and runReport turns that into false.
     */
    public final ThreadPoolExecutor reportExecutor = newReportPool();

    public final Object strategyLock = new Object();
    public ThreadPoolExecutor strategyExecutor = newStrategyPool();
    /**
     * Bound to the current strategyExecutor. resetStrategyExecutor replaces both together, so they
     * always refer to the same pool.
     */
    public KeyedTaskExecutor strategyTasks = new KeyedTaskExecutor(strategyExecutor);

    /**
     * Null when constructing the Handler throws, and postToMain then runs every task inline.
     */
    public final Handler mainHandler = createMainHandler();

    public TaskDispatcher() {
    }

    public final void runSync(Runnable task) {
        submitSync(new LaneRunnable("sync", task));
    }

    public final void resetSyncExecutor() {
        ExecutorService previous;
        synchronized (syncLock) {
            previous = syncExecutor;
            syncExecutor = newSyncExecutor();
        }
        // Shutdown happens outside the lock because new submissions already go to the fresh
        // executor. Tasks still queued on the old one are dropped, and the running task is
        // interrupted.
        previous.shutdownNow();
    }

    /**
     * Returns false instead of throwing when the pool is saturated or shut down.
     */
    public final boolean runReport(Object owner, long sentAt, Runnable task) {
        try {
            reportExecutor.execute(new ReportRunnable(owner, sentAt, task));
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public final boolean runStrategy(String strategyKey, Runnable task) {
        boolean accepted;
        synchronized (strategyLock) {
            // Submitting under strategyLock keeps a concurrent reset from pairing the new task
            // with a pool that is being shut down.
            accepted = strategyTasks.submit(strategyKey, new LaneRunnable("strategy", task));
        }
        if (!accepted) {
            // Reached only when submit returned false, and submit throws on blank keys, so the key
            // is non-blank here. It is cut to 48 characters before it is logged.
            String redactedKey = strategyKey.trim();
            if (redactedKey.length() > 48) {
                redactedKey = redactedKey.substring(0, 48);
            }
            FSLogger.w(
                    TAG,
                    "event=strategy_task_start result=skip reason=executor_saturated strategyKey=" + redactedKey,
                    null
            );
        }
        return accepted;
    }

    public final boolean isStrategyPending(String strategyKey) {
        synchronized (strategyLock) {
            return strategyTasks.hasTask(strategyKey);
        }
    }

    public final void resetStrategyExecutor() {
        int activeCount;
        int queuedCount;
        synchronized (strategyLock) {
            ThreadPoolExecutor previous = strategyExecutor;
            // The counts are read before cancellation and shutdown so that the log line reports
            // the old pool's load.
            activeCount = previous.getActiveCount();
            queuedCount = previous.getQueue().size();
            strategyTasks.cancelAll();
            previous.shutdownNow();
            strategyExecutor = newStrategyPool();
            strategyTasks = new KeyedTaskExecutor(strategyExecutor);
        }
        FSLogger.i(
                TAG,
                "event=strategy_executor_reset result=success previousActiveCount=" + activeCount
                        + " previousQueuedCount=" + queuedCount
        );
    }

    private void submitSync(Runnable task) {
        synchronized (syncLock) {
            syncExecutor.execute(task);
        }
    }

    public final void postToMain(Runnable task) {
        // Runs inline on the main thread, or when no handler exists, instead of posting and
        // deferring the task.
        if (mainHandler == null || isMainThread()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    private static boolean isMainThread() {
        try {
            // A RuntimeException from the Looper calls is treated as not being on the main thread.
            return Looper.getMainLooper() == Looper.myLooper();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static ExecutorService newSyncExecutor() {
        return Executors.newSingleThreadExecutor(new NamedThreadFactory("VeltaVia-Sync"));
    }

    public static ThreadPoolExecutor newReportPool() {
        return new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(20),
                new NamedThreadFactory("VeltaVia-Report"),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    public static ThreadPoolExecutor newStrategyPool() {
        // Three threads and a queue of 3 accept at most 6 tasks at once, so a 7th is rejected.
        // allowCoreThreadTimeOut lets idle threads exit after 60 seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                3,
                3,
                STRATEGY_KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(3),
                new NamedThreadFactory("VeltaVia-Strategy"),
                new ThreadPoolExecutor.AbortPolicy()
        );
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static Handler createMainHandler() {
        try {
            return new Handler(Looper.getMainLooper());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static final class NamedThreadFactory implements ThreadFactory {
        public final String namePrefix;
        public final AtomicInteger threadCount = new AtomicInteger(0);

        public NamedThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public final Thread newThread(Runnable runnable) {
            // The counter is per factory, so threads are numbered prefix-1, prefix-2 and so on
            // within each lane.
            return new Thread(runnable, namePrefix + "-" + threadCount.incrementAndGet());
        }
    }

    public static final class ReportRunnable implements Runnable {
        public final Object owner;
        public final long sentAt;
        public final Runnable task;

        public ReportRunnable(Object owner, long sentAt, Runnable task) {
            this.owner = owner;
            this.sentAt = sentAt;
            this.task = task;
        }

        @Override
        public final void run() {
            try {
                // Any Throwable, including Errors, is caught so the single report thread keeps
                // serving its queue.
                task.run();
            } catch (Throwable throwable) {
                try {
                    FSLogger.e(TAG, "event=task_uncaught lane=report result=swallowed", throwable);
                } catch (Throwable ignored) {
                    // A failing logger must not break the worker thread.
                }
            }
        }
    }

    public static final class LaneRunnable implements Runnable {
        public final String lane;
        public final Runnable task;

        public LaneRunnable(String lane, Runnable task) {
            this.lane = lane;
            this.task = task;
        }

        @Override
        public final void run() {
            try {
                // The lane name goes into the log line so that failures can be traced to the sync
                // or strategy lane.
                task.run();
            } catch (Throwable throwable) {
                try {
                    FSLogger.e(TAG, "event=task_uncaught lane=" + lane + " result=swallowed", throwable);
                } catch (Throwable ignored) {
                    // A failing logger must not break the worker thread.
                }
            }
        }
    }
}
