/*
 * Runs a one-shot network check against a host taken from a URL or a bare host string. It resolves
 * the name, then on a background thread runs a ping series, a TTL-stepped ping sequence that
 * imitates traceroute, and a TCP connect probe, each writing text into its own buffer. All three
 * texts reach the callback together from that worker thread. A static flag rejects a second run
 * until deliverResult clears it. Ping and traceroute start the system ping binary and parse its
 * text output with regexes.
 */
package com.brarario.devicesdk;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SilentDiagnosis {
    /**
     * Set in start before the worker is created and cleared only in deliverResult, so every exit
     * path of the worker must go through deliverResult or later calls keep being rejected.
     */
    private static volatile boolean isRunning = false;

    public interface DiagnosisCallback {
        // ping, traceroute, telnet
        void onResult(String ping, String traceroute, String telnet);
    }

    /**
     * Returns at once. The two early rejections (null context, run already in progress) call the
     * callback on the caller's thread, with the message in the ping slot and empty strings for the
     * other two.
     */
    public static void start(Context context, String targetUrl, int port, DiagnosisCallback callback) {
        if (context == null) {
            if (callback != null) {
                callback.onResult("[错误]Context 为空", "", "");
            }
            return;
        }
        if (isRunning) {
            if (callback != null) {
                callback.onResult("[警告]诊断正在进行中，请稍后再试", "", "");
            }
            return;
        }
        isRunning = true;
        context.getApplicationContext();
        new Thread(() -> {
            StringBuilder ping = new StringBuilder();
            StringBuilder traceroute = new StringBuilder();
            StringBuilder telnet = new StringBuilder();
            String host = extractHost(targetUrl);
            // A null or empty host puts the same error in all three buffers and still exits
            // through deliverResult, so the running flag is cleared.
            if (host == null || host.isEmpty()) {
                ping.append("[错误]无法解析主机:").append(targetUrl);
                traceroute.append("[错误]无法解析主机:").append(targetUrl);
                telnet.append("[错误]无法解析主机:").append(targetUrl);
                deliverResult(callback, ping.toString(), traceroute.toString(), telnet.toString());
                return;
            }

            // DNS 解析（IP 地址）
            String ip;
            Set<String> allIps = new HashSet<>();
            try {
                // The first address is the single IP used by ping and telnet. getAllByName
                // collects every address so traceroute can recognise the destination whichever of
                // them answers.
                InetAddress address = InetAddress.getByName(host);
                ip = address.getHostAddress();
                // 收集所有 IP
                try {
                    InetAddress[] addresses = InetAddress.getAllByName(host);
                    for (InetAddress addr : addresses) {
                        allIps.add(addr.getHostAddress());
                    }
                } catch (Exception e) {
                    String errorMsg = "[错误]解析目标失败:" + e.getMessage();
                    ping.append(errorMsg);
                    traceroute.append(errorMsg);
                    telnet.append(errorMsg);
                    deliverResult(callback, ping.toString(), traceroute.toString(), telnet.toString());
                    return;
                }
            } catch (UnknownHostException e) {
                String errorMsg = "[错误]域名解析失败:" + e.getMessage();
                ping.append(errorMsg);
                traceroute.append(errorMsg);
                telnet.append(errorMsg);
                deliverResult(callback, ping.toString(), traceroute.toString(), telnet.toString());
                return;
            }

            // The three probes run one after another on this thread, so the total time is their
            // sum.
            ping(host, ip, 3000, ping);
            traceroute(host, allIps, ip, 30, 3000, traceroute);
            telnet(host, ip, port, 3000, telnet);

            deliverResult(callback, ping.toString(), traceroute.toString(), telnet.toString());
        }).start();
    }

    /**
     * The flag is cleared before the callback runs, so onResult may start a new diagnosis itself.
     */
    private static void deliverResult(DiagnosisCallback callback, String ping, String traceroute, String telnet) {
        isRunning = false;
        if (callback != null) {
            callback.onResult(ping, traceroute, telnet);
        }
    }

    /**
     * Returns null for null or blank input.
     */
    private static String extractHost(String targetUrl) {
        if (targetUrl == null || targetUrl.trim().isEmpty()) {
            return null;
        }
        String url = targetUrl.trim();

        if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                URI uri = new URI(url);
                // A null host from URI is returned as is, with no fallback; only a parse exception
                // falls through to the string stripping below.
                return uri.getHost();
            } catch (Exception e) {
            }
        }

        // Example: "example.com:8080/a/b" loses ":8080", then everything from the first slash,
        // giving "example.com".
        url = url.replaceAll("^https?://", "");
        url = url.replaceAll(":\\d+", "");
        url = url.replaceAll("/.*$", "");

        return url;
    }

    /**
     * Starts five separate single-packet ping processes instead of one five-packet run, so each
     * attempt gets its own watchdog.
     */
    private static void ping(String host, String ip, int timeoutMs, StringBuilder output) {
        if (ip == null || ip.isEmpty()) {
            output.append("[错误] 无效 IP: ").append(ip).append("\n");
            return;
        }

        output.append("PING ").append(host).append(" (").append(ip).append(") 56(84) bytes of data.\n");

        // Ceiling division to whole seconds: 3000 gives (3000+999)/1000 = 3, 1500 gives 2, and 0
        // is raised to the minimum of 1.
        int timeoutSeconds = Math.max(1, (timeoutMs + 999) / 1000);

        // 尝试发送 5 个包
        for (int i = 1; i <= 5; i++) {
            boolean success = false;
            try {
                ProcessBuilder pb = new ProcessBuilder("ping", "-c", "1", "-W", String.valueOf(timeoutSeconds), ip);
                final Process process = Runtime.getRuntime().exec(pb.command().toArray(new String[0]));

                // Watchdog: after timeoutMs + 1000 (4000 ms here) it destroys the process, which
                // ends a readLine that is blocked on it. As a daemon thread it does not keep the
                // process alive.
                Thread timeoutThread = new Thread(() -> {
                    try {
                        Thread.sleep(timeoutMs + 1000);
                        process.destroy();
                    } catch (InterruptedException e) {

                    }
                });
                timeoutThread.setDaemon(true);
                timeoutThread.start();

                BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.contains("bytes from")) {
                        // Each process numbers its packet 1, so the sequence number is rewritten
                        // to the loop index to show 1 to 5.
                        String modifiedLine = line.replaceAll("icmp_seq=\\d+", "icmp_seq=" + i);
                        output.append(modifiedLine).append("\n");
                        success = true;
                        break;
                    }
                }
                br.close();
                process.destroy();

            } catch (Exception e) {
                // On an exception success stays false, so a timeout line for the same attempt
                // follows this error.
                output.append("[错误] 执行 ping 命令失败 (icmp_seq=").append(i).append("): ").append(e.getMessage()).append("\n");
            }

            if (!success) {
                output.append("Request timeout for icmp_seq ").append(i).append("\n");
            }

            // 200 ms pause between attempts, none after the fifth.
            if (i < 5) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {

                }
            }
        }
    }

    /**
     * Pings the host name with TTL 1, 2, 3 and so on. A router that drops the packet reports "time
     * to live exceeded" with its own address, and that address becomes the hop. The loop stops
     * early only when a "bytes from" reply comes from one of targetIps.
     */
    private static void traceroute(String host, Set<String> targetIps, String targetIp, int maxHops, int timeoutMs, StringBuilder output) {
        try {
            if (host == null || host.isEmpty()) {
                output.append("[错误] 无法解析主机: ").append(host).append("\n");
                return;
            }

            output.append("模拟 traceroute 到 ").append(host).append("，最大 ").append(maxHops).append(" 跳\n");
            // Matches dotted IPv4 only, so hops that report only an IPv6 address are shown as "*".
            Pattern ipPattern = Pattern.compile("\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\\b");
            boolean reachedDestination = false;

            for (int ttl = 1; ttl <= maxHops; ttl++) {
                StringBuilder hopInfo = new StringBuilder();
                // Pads the hop number to two columns, e.g. " 7  ".
                hopInfo.append(String.format("%2d  ", ttl));
                String reachedIp = null;
                Process process = null;

                try {

                    String[] command = {"ping", "-c", "1", "-t", String.valueOf(ttl), "-W", "2", host};

                    process = Runtime.getRuntime().exec(command);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lowercasing lets the "exceeded" checks match however ping capitalises
                        // them.
                        line = line.toLowerCase().trim();

                        if (line.contains("bytes from")) {
                            Matcher matcher = ipPattern.matcher(line);
                            if (matcher.find()) {
                                String ip = matcher.group();
                                // extractTime returns -1 rather than null when no time is present,
                                // so the time > 0 test is what picks the "*" form.
                                Float time = extractTime(line);
                                if (time != null && time > 0) {
                                    hopInfo.append(String.format("%s %.1fms", ip, time));
                                } else {
                                    hopInfo.append(String.format("%s *", ip));
                                }
                                reachedIp = ip;
                                // Reassigned on each reply, so a reply from an address outside
                                // targetIps is printed but tracing continues.
                                reachedDestination = targetIps.contains(ip);
                            }
                            break;
                        } else if (line.contains("time to live exceeded") || line.contains("ttl exceeded")) {
                            Matcher matcher = ipPattern.matcher(line);
                            if (matcher.find()) {
                                String ip = matcher.group();
                                // TTL-exceeded lines carry no round-trip time, so the hop's
                                // address is pinged separately to get one.
                                Float time = pingOnce(ip);
                                if (time != null && time > 0) {
                                    hopInfo.append(String.format("%s %.1fms", ip, time));
                                } else {
                                    hopInfo.append(String.format("%s *", ip));
                                }
                                reachedIp = ip;
                            }
                            break;
                        }
                    }
                    reader.close();

                    if (reachedIp == null) {
                        // No reply line at all, e.g. when the hop stays silent within the 2 s -W
                        // limit, gives an entry such as " 7  *".
                        hopInfo.append("*");
                    }

                    output.append(hopInfo.toString()).append("\n");

                    if (reachedDestination) {
                        output.append("[成功] 已到达目标 ").append(host).append(" (IP: ").append(reachedIp).append(")\n");
                        break;
                    }

                } catch (Exception e) {
                    output.append("[错误] 执行 ping 命令失败 (TTL=").append(ttl).append("): ").append(e.getMessage()).append("\n");
                } finally {
                    if (process != null) {
                        try {
                            // Reaps the process before the next hop. There is no timeout here, so
                            // it relies on ping's own -W 2.
                            process.waitFor();
                        } catch (InterruptedException e) {
                            process.destroy();
                        }
                    }
                }

                try {
                    // 500 ms between hops, also after a failed hop.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // 忽略
                }
            }

        } catch (Exception e) {
            output.append("[错误] traceroute 失败: ").append(e.getMessage()).append("\n");
        }
    }

    /**
     * Returns the first positive time in the output, otherwise -1. On API 26 and above it first
     * waits up to 2000 ms and returns -1 if the process is still running; older versions read the
     * output directly and rely on -W 1.
     */
    private static Float pingOnce(String ip) {
        try {
            ProcessBuilder pb = new ProcessBuilder("ping", "-c", "1", "-W", "1", ip);
            final Process process = Runtime.getRuntime().exec(pb.command().toArray(new String[0]));

            int timeoutMs = 2000;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean completed = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
                if (!completed) {
                    process.destroy();
                    return -1.0f;
                }
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                Float time = extractTime(line);
                // extractTime never returns null, so unboxing here cannot fail.
                if (time > 0) {
                    reader.close();
                    return time;
                }
            }
            reader.close();
        } catch (Exception e) {

        }
        return -1.0f;
    }

    private static Float extractTime(String line) {
        if (line == null) return -1.0f;
        String lowerLine = line.toLowerCase();

        Pattern pattern = Pattern.compile("time=(\\d+(?:\\.\\d+)?)\\s*ms");
        Matcher matcher = pattern.matcher(lowerLine);
        if (matcher.find()) {
            try {
                return Float.parseFloat(matcher.group(1));
            } catch (NumberFormatException e) {
                return -1.0f;
            }
        }
        return -1.0f;
    }

    /**
     * Plain TCP connect to the resolved IP within timeoutMs; no data is sent. Failures report the
     * host name and the exception's simple class name, e.g. ConnectException or
     * SocketTimeoutException. A port outside 0 to 65535 makes InetSocketAddress throw, which lands
     * in the same error line.
     */
    private static void telnet(String host, String ip, int port, int timeoutMs, StringBuilder output) {
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), timeoutMs);
            if (socket.isConnected()) {
                output.append(String.format("  [成功] 端口 %s:%d 开放\n", ip, port));
            } else {
                output.append(String.format("  [失败] 端口 %s:%d 未开放\n", ip, port));
            }
        } catch (Exception e) {
            output.append(String.format("  [错误] 端口 %s:%d 连接失败: %s\n", host, port, e.getClass().getSimpleName()));
        } finally {
            if (socket != null) {
                try {
                    // Runs whether or not connect succeeded, so the socket is released on every
                    // path.
                    socket.close();
                } catch (Exception e) {
                    // 忽略
                }
            }
        }
    }
}
