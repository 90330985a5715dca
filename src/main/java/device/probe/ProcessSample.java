/*
 * Watchdog run on its own thread beside a command's reader. It sleeps for timeoutMs, then checks
 * the done flag that the starter must set when the command finishes. If done is still false, it
 * sets timedOut, destroys the process and closes its stream, so that a pending read can end.
 */
package device.probe;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

// 超时保护线程：等待超时后若命令仍未完成，则标记超时并销毁子进程。
public final class ProcessSample implements Runnable
{
    public final long timeoutMs;
    public final AtomicBoolean done;
    public final AtomicBoolean timedOut;
    public final Process p;
    public final InputStream is;

    public ProcessSample(long timeoutMs, AtomicBoolean done, AtomicBoolean timedOut, Process p, InputStream is)
    {
        this.timeoutMs = timeoutMs;
        this.done = done;
        this.timedOut = timedOut;
        this.p = p;
        this.is = is;
    }

    @Override
    public final void run()
    {
        try
        {
            Thread.sleep(timeoutMs);
            if (!done.get())
            {
                timedOut.set(true);
                p.destroy();
                try
                {
                    is.close();
                }
                catch (IOException ignored)
                {
                }
                // destroyForcibly is called only on API 26 and above, as a second attempt after
                // destroy.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    try
                    {
                        p.destroyForcibly();
                    }
                    catch (RuntimeException ignored)
                    {
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt ends the watchdog without touching the process and restores the
            // interrupt flag for the thread.
            Thread.currentThread().interrupt();
        }
    }
}
