/*
 * The example host app, not a test: it does a host app's part against the SDK under Robolectric
 * (the Android host here) and prints each outcome. It asserts nothing and is left out of
 * `mvn -B test`; the README gives the command that runs it against the backend stand-in.
 *
 * Settings (system properties): example.baseUrl (http://127.0.0.1:18080), example.appId
 * (demo-app), example.appSecret (demo-secret), example.waitSec (75, how long the SDK runs before
 * stop so that a strategy report and a log upload can happen).
 */
package com.veltavia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;
import com.veltavia.sdk.api.VeltaViaCallback;
import com.veltavia.sdk.api.VeltaViaSdk;
import com.veltavia.sdk.config.VeltaViaConfig;
import com.veltavia.sdk.model.FSResult;
import com.veltavia.sdk.v2.model.V2Action;
import com.veltavia.sdk.v2.model.V2ProfileReportRequest;
import com.veltavia.sdk.v2.model.V2ProfileReportResponse;
import com.veltavia.sdk.v2.model.V2RejectAckRequest;
import com.veltavia.sdk.v2.model.V2RejectAckResponse;
import com.veltavia.sdk.v2.model.V2RejectAckStatus;
import com.veltavia.sdk.v2.model.V2WorkflowResult;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.keystore.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    @Test
    public void run() throws Exception {
        // The OS's part: the device's AndroidKeyStore provider.
        AndroidKeyStoreStub.install();
        VeltaViaConfig config = VeltaViaConfig.v2Builder(
                        System.getProperty("example.appId", "demo-app"),
                        System.getProperty("example.appSecret", "demo-secret"), "1.0")
                .setBaseUrl(System.getProperty("example.baseUrl", "http://127.0.0.1:18080"))
                .setContext(RuntimeEnvironment.getApplication())
                .setDebugEnabled(true, VeltaViaConfig.LogLevel.INFO)
                .setNetworkDumpEnabled(true)
                .build();
        System.out.println("example: SDK " + VeltaViaSdk.getVersion());

        V2WorkflowResult init = await(cb -> VeltaViaSdk.initialize(config, cb), "initialize");
        V2WorkflowResult status = await(VeltaViaSdk::checkStatus, "checkStatus");

        V2ProfileReportRequest profile = new V2ProfileReportRequest();
        profile.accountId = "account-1";
        profile.roleId = "role-1";
        profile.appName = "Example";
        profile.packageName = RuntimeEnvironment.getApplication().getPackageName();
        ExampleHostApp.<V2ProfileReportResponse>await(cb -> VeltaViaSdk.reportProfile(profile, cb), "reportProfile");

        V2WorkflowResult decision = status != null ? status : init;
        if (decision != null && decision.getAction() == V2Action.REJECT) {
            ExampleHostApp.<V2RejectAckResponse>await(
                    cb -> VeltaViaSdk.rejectAck(new V2RejectAckRequest(V2RejectAckStatus.EXECUTED), cb), "rejectAck");
        }

        // The app comes to the foreground and leaves it again.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        System.out.println("example: activity started (foreground return)");
        activity.stop();

        // Let the strategy collection report and a requested log upload run.
        long waitMs = Long.getLong("example.waitSec", 75L) * 1000L;
        System.out.println("example: running for " + waitMs / 1000 + " s");
        idleFor(waitMs);

        File files = RuntimeEnvironment.getApplication().getFilesDir();
        VeltaViaSdk.stop();
        System.out.println("example: stopped");
        list(files);
    }

    private interface Call<T> {
        void run(VeltaViaCallback<T> callback);
    }

    /** Runs one call and idles the main looper until its callback answers; prints the outcome. */
    private static <T> T await(Call<T> call, String name) throws InterruptedException {
        AtomicReference<FSResult<T>> answer = new AtomicReference<>();
        call.run(answer::set);
        long deadline = System.currentTimeMillis() + 60_000L;
        while (answer.get() == null && System.currentTimeMillis() < deadline) {
            idleFor(20);
        }
        FSResult<T> result = answer.get();
        if (result == null) {
            System.out.println("example: " + name + " -> no answer");
            return null;
        }
        System.out.println("example: " + name + " -> " + result.getStatus()
                + (result.getData() != null ? " " + describe(result.getData()) : "")
                + (result.getError() != null ? " error=" + result.getError().getCode() + " "
                        + result.getError().getMessage() : ""));
        return result.getData();
    }

    private static String describe(Object data) {
        if (data instanceof V2WorkflowResult) {
            V2WorkflowResult r = (V2WorkflowResult) data;
            return "action=" + r.getAction() + " trustLevel=" + r.getTrustLevel() + " fingerprintId="
                    + r.getFingerprintId() + " source=" + r.getSource()
                    + (r.getRejectionId() != null ? " rejectionId=" + r.getRejectionId()
                            + " rejectionCode=" + r.getRejectionCode() + " message=" + r.getMessage() : "");
        }
        return new Gson().toJson(data);
    }

    /** Runs the main looper for ms of real time, its clock kept in step so delayed work comes due. */
    private static void idleFor(long ms) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + ms;
        while (last < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** The SDK's files: encrypted logs and network dumps. */
    private static void list(File dir) {
        File[] entries = dir.listFiles();
        long bytes = 0;
        int files = 0;
        for (File entry : entries != null ? entries : new File[0]) {
            if (entry.isDirectory()) {
                list(entry);
            } else {
                files++;
                bytes += entry.length();
            }
        }
        if (files > 0) {
            System.out.println("example: " + dir.getName() + "/ holds " + files + " files, " + bytes + " bytes");
        }
    }
}
