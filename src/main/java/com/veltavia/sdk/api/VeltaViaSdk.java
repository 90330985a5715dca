/*
 * Static entry point holding a single SDK session. initialize() validates the config, stops any
 * previous lifecycle and log-upload manager, then builds, links and starts a new LogUploadManager,
 * TaskScheduler and V2Lifecycle. It also registers an activity listener, but only if none is
 * registered yet. checkStatus, reportProfile and rejectAck forward to the scheduler while
 * initialized; otherwise they answer the callback at once with FS_SDK_NOT_INITIALIZED. stop()
 * tears the session down and unregisters the listener.
 */
package com.veltavia.sdk.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.veltavia.sdk.config.VeltaViaConfig;
import com.veltavia.sdk.logging.FSLogger;
import com.veltavia.sdk.logging.LogUploadManager;
import com.veltavia.sdk.model.FSError;
import com.veltavia.sdk.model.FSResult;
import com.veltavia.sdk.v2.model.V2ProfileReportRequest;
import com.veltavia.sdk.v2.model.V2ProfileReportResponse;
import com.veltavia.sdk.v2.model.V2RejectAckRequest;
import com.veltavia.sdk.v2.model.V2RejectAckResponse;
import com.veltavia.sdk.v2.model.V2WorkflowResult;

import executor.TaskDispatcher;

import app.network.MainThreadProvider;
import app.network.TaskScheduler;
import app.network.V2Lifecycle;

import sdk.fingerprint.model.StartupResult;

import java.util.ArrayList;

public final class VeltaViaSdk {

    // messages logged before the logger is configured; at most 16 are kept
    public static final ArrayList pendingLogs = new ArrayList();
    /**
     * Counts messages evicted from pendingLogs since the last flush; flushPendingLogs reports it
     * and resets it to zero.
     */
    public static int droppedLogCount = 0;
    /**
     * These three are replaced by each successful initialize and set to null by stop.
     */
    public static volatile TaskScheduler v2Client;
    public static volatile V2Lifecycle v2Lifecycle;
    public static volatile LogUploadManager v2Session;
    /**
     * Set only by a successful initialize and cleared only by stop; a failed initialize leaves it
     * unchanged.
     */
    public static volatile boolean initialized = false;
    public static volatile VeltaViaCallback<V2WorkflowResult> initCallback;
    /**
     * Set together with lifecycleCallbacks when the listener is registered, and cleared with it in
     * stop.
     */
    public static Application application;
    public static Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    // set once the pending messages are flushed; from then on messages are logged directly
    public static boolean buffering = false;

    public static synchronized void initialize(VeltaViaConfig config, VeltaViaCallback<V2WorkflowResult> callback) {
        if (!config.isV2Valid()) {
            // The logger config is applied and buffered messages flushed only when no session is
            // running; a running session keeps its logger config and components.
            boolean firstFailedInitialize = !initialized;
            if (firstFailedInitialize) {
                FSLogger.applyConfig(config);
                flushPendingLogs();
            }
            FSLogger.w("Sdk", "event=initialize result=fail reason=invalid_config veltaviaSdkVersion=" + getVersion() +
                    " veltaviaSdkReleaseDate=2026-09-18" +
                    " hasV2Valid=" + config.isV2Valid() +
                    " v2CredentialSource=" + config.getV2CredentialSource() +
                    " v2Detail=" + config.getV2ConfigDiagnosticReason(), null);
            if (callback != null) {
                FSError error = FSError.system("FS_V2_CONFIG_INVALID", "v2 config invalid: " +
                        config.getV2ConfigDiagnosticReason(), null);
                // Failure is delivered on the main thread, and an exception thrown by the callback
                // is logged instead of propagated.
                TaskDispatcher.INSTANCE.postToMain(() -> {
                    try {
                        callback.onResult(FSResult.systemError(error));
                    } catch (Exception e) {
                        FSLogger.w("Sdk", "event=initialize result=fail reason=callback_exception", e);
                    }
                });
            }
            if (firstFailedInitialize) {
                // Remote reporting is stopped only when there is no running session that still
                // needs it.
                FSLogger.stopRemoteReportingAsync();
            }
            return;
        }

        // Stopped before being replaced, so a re-initialize does not leave the old lifecycle and
        // upload manager running.
        if (v2Lifecycle != null) {
            v2Lifecycle.stop();
        }

        if (v2Session != null) {
            v2Session.stop();
        }

        // Config is applied before the flush, so buffered messages are written under the new
        // logger settings.
        FSLogger.applyConfig(config);
        flushPendingLogs();
        initCallback = callback;
        v2Session = new LogUploadManager(config);
        v2Client = new TaskScheduler(config, callback);
        // The session is attached to the client before V2Lifecycle is built around that client.
        v2Client.session = v2Session;
        v2Lifecycle = v2Client != null ? new V2Lifecycle(v2Client, new MainThreadProvider.HandlerBased()) : null;
        initialized = true;
        FSLogger.i("Sdk", "event=initialize result=success veltaviaSdkVersion=" + getVersion() +
                " veltaviaSdkReleaseDate=2026-09-18" +
                " hasV2=" + (v2Client != null) +
            " v2CredentialSource=" + config.getV2CredentialSource() +
            " v2Detail=" + config.getV2ConfigDiagnosticReason());

        // The upload manager starts before the lifecycle, whose autostart outcome goes to
        // logAutostartResult.
        if (v2Session != null) {
            v2Session.start();
        }

        if (v2Lifecycle != null) {
            v2Lifecycle.start(VeltaViaSdk::logAutostartResult);
        }

        Context context = config.getContext();
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (appContext instanceof Application) {
            Application app = (Application) appContext;
            // Registered once per process; later initialize calls reuse the listener, which reads
            // the static v2Lifecycle each time and so follows the current session.
            if (lifecycleCallbacks == null) {
                lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                    // Counts started activities; only the step from 0 to 1 runs the foreground
                    // sync check.
                    private int startedActivities = 0;

                    public void onActivityCreated(Activity activity, Bundle bundle) {
                    }

                    public void onActivityStarted(Activity activity) {
                        if (++this.startedActivities == 1) {
                            V2Lifecycle lifecycle = v2Lifecycle;
                            if (lifecycle != null) {
                                long generation;
                                boolean overdue = true;
                                synchronized (lifecycle.lock) {
                                    // If the lifecycle is not started, onForeground is not called
                                    // either.
                                    if (!lifecycle.started.get()) {
                                        return;
                                    }
                                    generation = lifecycle.startToken.get();
                                    long now = lifecycle.clock.now();
                                    boolean syncInProgress = lifecycle.syncInFlight;
                                    // With now=10000 and nextSyncAtMs=9000 and no sync in flight,
                                    // the sync is overdue and triggered. With now=5000, the else
                                    // branch schedules one 4000 ms ahead unless an interval is
                                    // already pending.
                                    if (!syncInProgress && now >= lifecycle.nextSyncAtMs) {
                                        FSLogger.i("FireShield/V2Lifecycle",
                                                "event=v2_strategy_sync_loop phase=foreground_resume reason=overdue now="
                                                + now + " nextSyncAtMs=" + lifecycle.nextSyncAtMs);
                                    } else {
                                        // not due yet: make sure a sync is scheduled for the remaining time
                                        if (!syncInProgress && lifecycle.intervalRunnable == null) {
                                            lifecycle.scheduleInterval(generation, Math.max(0L, lifecycle.nextSyncAtMs - now));
                                        }
                                        overdue = false;
                                    }
                                }
                                // triggerSync is called after the lock is released.
                                if (overdue) {
                                    lifecycle.triggerSync(generation, "foreground_overdue");
                                }
                                ((TaskScheduler) lifecycle.scheduler).onForeground();
                            }
                        }
                    }

                    public void onActivityResumed(Activity activity) {
                    }

                    public void onActivityPaused(Activity activity) {
                    }

                    public void onActivityStopped(Activity activity) {
                        // Clamped at zero, so a stop with no counted start, such as an activity
                        // started before registration, cannot make the count negative.
                        this.startedActivities = Math.max(0, this.startedActivities - 1);
                    }

                    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                    }

                    public void onActivityDestroyed(Activity activity) {
                    }
                };
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                application = app;
            }
        }
    }

    public static synchronized void checkStatus(VeltaViaCallback<V2WorkflowResult> callback) {
        if (initialized && v2Client != null) {
            // The lifecycle is asked to answer first, and the client is queried only when
            // registerWorkflowCallback declines.
            if (v2Lifecycle == null || !v2Lifecycle.registerWorkflowCallback(callback)) {
                v2Client.checkStatus(callback);
            }
        } else {
            logPublicApiCall("check_status");
            // Unlike initialize's failure path, this callback runs synchronously on the caller's
            // thread while the class lock is held.
            callback.onResult(FSResult.systemError(FSError.system("FS_SDK_NOT_INITIALIZED", "sdk not initialized", null)));
        }
    }

    public static synchronized void reportProfile(V2ProfileReportRequest request, VeltaViaCallback<V2ProfileReportResponse> callback) {
        if (initialized && v2Client != null) {
            v2Client.reportProfile(request);
            v2Client.reportProfile(request, callback);
        } else {
            logPublicApiCall("report_profile");
            callback.onResult(FSResult.systemError(FSError.system("FS_SDK_NOT_INITIALIZED", "sdk not initialized", null)));
        }
    }

    public static synchronized void rejectAck(V2RejectAckRequest request, VeltaViaCallback<V2RejectAckResponse> callback) {
        if (initialized && v2Client != null) {
            v2Client.rejectAck(request, callback);
        } else {
            logPublicApiCall("reject_ack");
            callback.onResult(FSResult.systemError(FSError.system("FS_SDK_NOT_INITIALIZED", "sdk not initialized", null)));
        }
    }

    public static String getVersion() {
        // Reported in both the success and failure log lines of initialize.
        return "1.1.5";
    }

    public static synchronized void stop() {
        // Even with no session, this resets buffering, so later not-initialized calls are buffered
        // again, and it stops remote and file logging.
        if (!initialized) {
            buffering = false;
            FSLogger.stopRemoteReportingAsync();
            FSLogger.stopFileLogging();
            return;
        }
        if (v2Lifecycle != null) {
            v2Lifecycle.stop();
        }
        if (v2Session != null) {
            v2Session.stop();
        }
        // Components are stopped before their references are cleared.
        initialized = false;
        v2Client = null;
        v2Lifecycle = null;
        v2Session = null;
        if (application != null && lifecycleCallbacks != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
            application = null;
        }
        // Logged before remote and file logging are stopped.
        FSLogger.i("Sdk", "event=stop result=success terminal=true");
        buffering = false;
        FSLogger.stopRemoteReportingAsync();
        FSLogger.stopFileLogging();
    }

    public static void flushPendingLogs() {
        // Set first, so logPublicApiCall logs directly from now on instead of appending to
        // pendingLogs.
        buffering = true;
        // With 20 calls before configuration, the 4 oldest are evicted, and this warning reports
        // droppedCount=4 bufferedCount=16 before the 16 lines are written.
        if (droppedLogCount > 0) {
            FSLogger.w("Sdk", "event=public_api_call result=partial reason=pre_init_log_buffer_overflow droppedCount=" + droppedLogCount + " bufferedCount=" + pendingLogs.size(), null);
        }
        for (Object line : pendingLogs) {
            FSLogger.w("Sdk", (String) line, null);
        }
        pendingLogs.clear();
        droppedLogCount = 0;
    }

    public static void logAutostartResult(FSResult<StartupResult> result) {
        // A success carrying null data falls to the failure branch, where a null error prints as
        // unknown and dashes.
        if (result.isSuccess() && result.getData() != null) {
            StartupResult data = result.getData();
            FSLogger.i("Sdk", "event=v2_lifecycle_autostart result=success started=" + data.isStarted() + " degraded=" + data.isDegraded() + " registerExecuted=" + data.isRegisterExecuted() + " syncExecuted=" + data.isSyncExecuted() + " message=" + data.getMessage());
        } else {
            FSError error = result.getError();
            FSLogger.w("Sdk", "event=v2_lifecycle_autostart result=fail errorType=" + (error != null ? error.getErrorType().name() : "unknown") + " errorCode=" + (error != null && error.getCode() != null ? error.getCode() : "-") + " traceId=" + (error != null && error.getTraceId() != null ? error.getTraceId() : "-"), error != null ? error.getThrowable() : null);
        }
    }

    public static void logPublicApiCall(String api) {
        // The timestamp is taken at call time, so a buffered line shows when the call happened,
        // not when it was flushed.
        String message = "event=public_api_call api=" + api + " result=fail reason=sdk_not_initialized requestDispatched=false occurredAtMs=" + System.currentTimeMillis();
        if (buffering) {
            FSLogger.w("Sdk", message, null);
        } else {
            // Bounded FIFO: at 16 entries the oldest is removed and counted before the new message
            // is added.
            if (pendingLogs.size() >= 16) {
                pendingLogs.remove(0);
                ++droppedLogCount;
            }
            pendingLogs.add(message);
        }
    }
}
