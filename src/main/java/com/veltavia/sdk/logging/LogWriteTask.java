/*
 * Runnable that writes any pending dropped-batch warning and then one batch of messages, counting
 * the batch as dropped if anything throws.
 */
package com.veltavia.sdk.logging;

import java.io.File;
import java.util.List;

public final class LogWriteTask implements Runnable {
    public final File logDir;
    public final long timeMillis;
    public final FSLogger.LogLevel level;
    public final String tag;
    public final List messages;

    public LogWriteTask(File logDir, long timeMillis, FSLogger.LogLevel level, String tag, List messages) {
        this.logDir = logDir;
        this.timeMillis = timeMillis;
        this.level = level;
        this.tag = tag;
        this.messages = messages;
    }

    /**
     * Catching Throwable keeps the worker thread alive; a later task's flush reports the drop.
     */
    @Override public final void run() {
        try {
            LogFileWriter.flushDroppedCount(logDir, timeMillis);
            LogFileWriter.writeBatch(logDir, timeMillis, level, tag, messages);
        } catch (Throwable ignored) {
            LogFileWriter.droppedBatchCount.incrementAndGet();
        }
    }
}
