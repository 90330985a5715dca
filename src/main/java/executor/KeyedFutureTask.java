/*
 * Wraps a keyed task so that, once it finishes, fails or is cancelled, it unregisters itself from
 * its owner, but only while it is still the current task for its key.
 */
package executor;

import java.util.concurrent.FutureTask;

public final class KeyedFutureTask extends FutureTask<Void> {

    public final KeyedTaskExecutor owner;
    public final String key;

    public KeyedFutureTask(KeyedTaskExecutor owner, Runnable task, String key) {
        super(task, null);
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final void done() {
        owner.removeIfCurrent(key, this);
    }
}
