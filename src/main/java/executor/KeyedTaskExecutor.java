package executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Holds at most one registered task per trimmed key. A newer submit for a key replaces the older
 * task and cancels it.
 */
public final class KeyedTaskExecutor {

    public final Object lock = new Object();
    public final HashMap<String, FutureTask<Void>> tasksByKey = new HashMap<>();
    public final Executor executor;

    public KeyedTaskExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public final boolean submit(String strategyKey, TaskDispatcher.LaneRunnable task) {
        String key = requireKey(strategyKey);
        // Runs the task with the key appended to the worker thread's name.
        Runnable named = () -> runWithThreadName(key, task);
        FutureTask<Void> futureTask = new KeyedFutureTask(this, named, key);
        FutureTask<Void> existing;
        synchronized (lock) {
            // Only the newest task stays registered. The replaced one is cancelled outside the
            // lock, with interruption, once the newer one is accepted.
            existing = tasksByKey.put(key, futureTask);
        }
        try {
            executor.execute(futureTask);
            if (existing != null) {
                existing.cancel(true);
            }
            return true;
        } catch (RejectedExecutionException e) {
            // Unregister only if no later submit has replaced this task in the meantime. The older
            // task goes on and takes its place again unless it has finished.
            removeIfCurrent(key, futureTask);
            if (existing != null) {
                synchronized (lock) {
                    if (!existing.isDone()) tasksByKey.putIfAbsent(key, existing);
                }
            }
            futureTask.cancel(true);
            return false;
        } catch (RuntimeException e) {
            removeIfCurrent(key, futureTask);
            futureTask.cancel(true);
            throw e;
        }
    }

    public final boolean hasTask(String strategyKey) {
        if (strategyKey == null || strategyKey.trim().isEmpty()) {
            return false;
        }
        synchronized (lock) {
            // Trimmed the same way as in requireKey, so " a " and "a" name the same task.
            return tasksByKey.containsKey(strategyKey.trim());
        }
    }

    public final void cancelAll() {
        ArrayList<FutureTask<Void>> tasks;
        synchronized (lock) {
            // Copied and cleared under the lock, then cancelled outside it. Each done() callback
            // then finds its key already gone.
            tasks = new ArrayList<>(tasksByKey.values());
            tasksByKey.clear();
        }
        for (FutureTask<Void> task : tasks) {
            task.cancel(true);
        }
    }

    public final void removeIfCurrent(String key, FutureTask<Void> task) {
        synchronized (lock) {
            if (tasksByKey.get(key) == task) {
                tasksByKey.remove(key);
            }
        }
    }

    private static String requireKey(String strategyKey) {
        if (strategyKey == null || strategyKey.trim().isEmpty()) {
            throw new IllegalArgumentException("task key must not be blank");
        }
        return strategyKey.trim();
    }

    public static void runWithThreadName(String taskKey, Runnable delegate) {
        Thread current = Thread.currentThread();
        String previousName = current.getName();
        // A worker named "VeltaVia-Strategy-1" running key "a/b" becomes
        // "VeltaVia-Strategy-1-a_b". The finally block restores the old name even if the task
        // throws.
        current.setName(previousName + "-" + threadNameSuffix(taskKey));
        try {
            delegate.run();
        } finally {
            current.setName(previousName);
        }
    }

    private static String threadNameSuffix(String taskKey) {
        // At most 40 characters are kept. Anything other than letters, digits, '-', '_' and '.'
        // becomes '_'.
        StringBuilder suffix = new StringBuilder(Math.min(40, taskKey.length()));
        for (int index = 0; index < taskKey.length() && suffix.length() < 40; index++) {
            char item = taskKey.charAt(index);
            if (Character.isLetterOrDigit(item) || item == '-' || item == '_' || item == '.') {
                suffix.append(item);
            } else {
                suffix.append('_');
            }
        }
        return suffix.length() == 0 ? "anonymous" : suffix.toString();
    }
}
