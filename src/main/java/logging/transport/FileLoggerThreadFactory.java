/*
 * Creates daemon threads that share one fixed name, so they never keep the JVM from exiting.
 */
package logging.transport;

import java.util.concurrent.ThreadFactory;

public final class FileLoggerThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "veltavia-file-logger");
        thread.setDaemon(true);
        return thread;
    }
}
