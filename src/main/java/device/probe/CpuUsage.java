/*
 * Captures a snapshot of the busiest processes by running top through a shell and returning its
 * text. cpuUsage tries a narrowed top invocation first and only runs a plain batch top when the
 * first gives empty text. runShell does the work for both: it returns trimmed stdout, or an empty
 * string when anything throws, so callers never see an exception. The two methods share no state.
 */
package device.probe;

import android.text.TextUtils;

import executor.TaskDispatcher;
import com.veltavia.sdk.logging.FSLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * CPU 占用快照采集。
 *
 * 通过 {@code top(1)} Shell 命令取占 CPU 最高的进程
 * ({@code runShell}：8s 超时 + 64KB 上限 + 异步 stderr 排水)。
 *
 * <div>1. 先跑主命令 → {@code runShell}：8s 看门狗 + 64KB 上限 + drain stderr 跑满管道</div>
 * <div>2. 若主命令为空，用备用命令再跑一次</div>
 * <div>3. 两条都空返回空串</div>
 */
public final class CpuUsage {

    private static final String TAG = "Collect/CpuUsage";

    /** 取占 CPU 最高的进程列表（主命令优先，备用命令回退）。 */
    public static String cpuUsage() {
        // Asks top for the USER, %CPU and CMDLINE columns in one quiet batch iteration with a
        // capped row count. An empty result, including runShell's own failure path, drops to the
        // fallback command.
        String primary = runShell("top -o USER,%CPU,CMDLINE -s 2 -m 10 -n 1 -b -q");
        if (!TextUtils.isEmpty(primary)) {
            FSLogger.d(TAG, "event=top_cpu_processes result=success variant=primary outLen=" + primary.length());
            return primary;
        }
        String fallback = runShell("top -n 1 -b");
        if (!TextUtils.isEmpty(fallback)) {
            FSLogger.d(TAG, "event=top_cpu_processes result=success variant=fallback outLen=" + fallback.length());
            return fallback;
        }
        FSLogger.d(TAG, "event=top_cpu_processes result=empty reason=no_output");
        return "";
    }

    /**
     * 执行 Shell 命令并采集输出（带超时 + 内存上限 + 异步 stderr 排水）。
     */
    public static String runShell(String command) {
        final long timeoutMillis = 8_000L;
        final int maxOutChars = 64 * 1024;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});

            // 异步排水 stderr，避免 stderr 满缓冲把 stdout 也卡死。
            final InputStream errStream = process.getErrorStream();
            if (errStream != null) {
                StderrSink sink = new StderrSink(errStream);
                TaskDispatcher lane = TaskDispatcher.INSTANCE;
                // "fs-drain-stderr"：排水 stderr 的后台守护线程。
                TaskDispatcher.LaneRunnable drain = new TaskDispatcher.LaneRunnable("collect", sink);
                Thread t = new Thread(drain, "fs-drain-stderr");
                t.setDaemon(true);
                t.start();
            }

            StringBuilder output = new StringBuilder();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                while ((line = reader.readLine()) != null) {
                    // Reading stops at the first line that would push the buffer past 64K chars,
                    // counting its newline. With 65,530 chars held, a 10-char line gives 65,541
                    // and ends the loop, and the rest of stdout is left unread.
                    if (output.length() + line.length() + 1 > maxOutChars) {
                        break;
                    }
                    output.append(line).append('\n');
                }
            }

            // The 8 s window starts only once stdout reading has ended. exitValue throws
            // IllegalThreadStateException while the process runs, so the loop polls every 50 ms
            // until it exits or time is up.
            long deadline = System.currentTimeMillis() + timeoutMillis;
            while (System.currentTimeMillis() < deadline) {
                try {
                    process.exitValue();
                    break;
                } catch (IllegalThreadStateException ignored) {
                    Thread.sleep(50);
                }
            }
            if (System.currentTimeMillis() >= deadline) {
                process.destroy();
            }
            return output.toString().trim();
        } catch (Throwable t) {
            // Restores the interrupt flag that Thread.sleep cleared, so callers further up can
            // still see the interruption.
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            FSLogger.w(TAG, "event=shell_exec result=fail reason=" + t.getClass().getSimpleName(), t);
            return "";
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
