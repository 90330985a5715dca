package com.brarario.devicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SilentDiagnosisTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String[] run(Context context, String target, int port) throws Exception {
        CompletableFuture<String[]> result = new CompletableFuture<>();
        SilentDiagnosis.start(context, target, port, (p, t, c) -> result.complete(new String[] {p, t, c}));
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void reportsOpenPortAndAnswersSecondStartAtOnce() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<String[]> first = new CompletableFuture<>();
            SilentDiagnosis.start(context, "http://127.0.0.1/x", server.getLocalPort(),
                    (p, t, c) -> first.complete(new String[] {p, t, c}));
            String[] busy = new String[1];
            SilentDiagnosis.start(context, "127.0.0.1", server.getLocalPort(), (p, t, c) -> busy[0] = p);
            assertEquals("[警告]诊断正在进行中，请稍后再试", busy[0]);

            String[] r = first.get(20, TimeUnit.SECONDS);
            assertTrue(r[0], r[0].contains("64 bytes from 127.0.0.1: icmp_seq=5"));
            assertTrue(r[1], r[1].contains("[成功] 已到达目标 127.0.0.1"));
            assertTrue(r[2], r[2].contains("[成功] 端口 127.0.0.1:" + server.getLocalPort() + " 开放"));
        }
    }

    @Test
    public void reportsClosedPort() throws Exception {
        int port;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = server.getLocalPort();
        }
        String[] r = run(context, "127.0.0.1:" + port, port);
        assertTrue(r[2], r[2].contains("端口 127.0.0.1:" + port + " 连接失败: ConnectException"));
    }

    @Test
    public void nullContextAnswersAtOnce() {
        String[] r = new String[1];
        SilentDiagnosis.start(null, "127.0.0.1", 80, (p, t, c) -> r[0] = p);
        assertEquals("[错误]Context 为空", r[0]);
    }

    @Test
    public void unresolvableHostReportsResolutionFailure() throws Exception {
        String[] r = run(context, "https://diagnosis.invalid/path", 443);
        for (String report : r) {
            assertTrue(report, report.startsWith("[错误]域名解析失败:"));
        }
    }
}
