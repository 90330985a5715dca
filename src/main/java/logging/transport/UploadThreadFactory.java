/*
 * Creates daemon threads that share one fixed name, so they never keep the JVM from exiting.
 */
package logging.transport;

import java.util.concurrent.ThreadFactory;

public final class UploadThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "veltavia-log-upload");
        thread.setDaemon(true);
        return thread;
    }
}
