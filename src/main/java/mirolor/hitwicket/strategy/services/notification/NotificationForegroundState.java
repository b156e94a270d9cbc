package mirolor.hitwicket.strategy.services.notification;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import mirolor.hitwicket.strategy.services.analytics.NotificationAnalyticsTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Publishes whether the app is in the foreground through a marker file in the
 * app's {@code filesDir}, so push handling can tell a foreground app apart.
 */
public final class NotificationForegroundState {

    private static final String MARKER_FILE_NAME = "pn_foreground_state";

    /** Heartbeat cadence: how often the marker's mtime is refreshed while in the foreground. */
    private static final long HEARTBEAT_MS = 30_000L;

    /** Staleness window applied to the marker timestamp. 3× heartbeat
     * tolerates a missed tick without trusting a marker that is no longer
     * being refreshed.
     *
     * <p>On {@code ON_STOP} the heartbeat future is cancelled and a final
     * {@code clearMarker} is queued on the single-threaded
     * {@code writeExecutor}. This staleness window backstops the case where
     * the process dies without {@code ON_STOP} being delivered.
     */
    private static final long STALE_WINDOW_MS = 3L * HEARTBEAT_MS;

    private static final String TAG = "HitwicketUnityActivity: " + NotificationForegroundState.class.getSimpleName();

    // Single-thread write executor. Every marker write (initial clear,
    // heartbeat touches and the clear on ON_STOP) is serialised through this
    // thread, which keeps their ordering deterministic.
    private static ScheduledExecutorService writeExecutor;
    /**
     * Only read and written from lifecycle callbacks, which run on the main thread.
     */
    private static ScheduledFuture<?> heartbeatFuture;
    private static volatile boolean registered;

    private NotificationForegroundState() {
    }

    /**
     * Registers the lifecycle observer. Idempotent. Safe to call from any
     * thread; the actual lifecycle subscription runs on the main looper.
     * Any failure during subscription is logged and foreground suppression
     * for this process is disabled.
     */
    public static void register(final Context context) {
        if (registered) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        // Other processes neither observe nor write the marker. isAppInForeground only reads, so
        // it needs no registration.
        if (!NotificationAnalyticsTracker.isMainProcess(appContext)) {
            Log.w(TAG, "register: ignored — not the main process");
            return;
        }
        Runnable registerOnMain = () -> {
            // Checked again here because several posted runnables can queue before the first one
            // sets the flag. The flag is only ever set on the main thread.
            if (registered) {
                return;
            }
            try {
                writeExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "pn-foreground-state");
                    // Daemon, so this thread never holds the VM open at exit.
                    thread.setDaemon(true);
                    return thread;
                });
                // Clear any marker left behind by a prior process that did not
                // get to observe ON_STOP (e.g. killed mid-foreground).
                writeExecutor.execute(() -> clearMarker(appContext));

                ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleEventObserver() {
                    @Override
                    public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
                        // Keeps an exception here from propagating into lifecycle dispatch.
                        try {
                            if (event == Lifecycle.Event.ON_START) {
                                Log.d(TAG, "ON_START — publishing foreground");
                                startHeartbeat(appContext);
                            } else if (event == Lifecycle.Event.ON_STOP) {
                                Log.d(TAG, "ON_STOP — clearing foreground");
                                stopHeartbeat();
                                // Queued on the single-threaded writeExecutor so the
                                // deletion is ordered after any heartbeat write
                                // already in flight.
                                writeExecutor.execute(() -> clearMarker(appContext));
                            }
                        } catch (Throwable e) {
                            Log.w(TAG, "lifecycle handling failed", e);
                        }
                    }
                });
                // Set last, so a failure anywhere above leaves it false and a later register call
                // tries again.
                registered = true;
            } catch (Throwable e) {
                Log.w(TAG, "register failed — foreground suppression disabled for this process", e);
            }
        };

        // On the main thread the subscription happens before register returns. Otherwise it is
        // posted and happens later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            registerOnMain.run();
        } else {
            new Handler(Looper.getMainLooper()).post(registerOnMain);
        }
    }

    /**
     * Reads the foreground marker. Returns {@code false} on any read failure,
     * when the marker is missing, stale or dated in the future, or when the
     * publishing process is no longer running.
     */
    public static boolean isAppInForeground(final Context context) {
        try {
            File markerFile = markerFile(context);
            if (!markerFile.exists()) {
                return false;
            }
            // File.lastModified returns 0 if the file vanished after the exists check. The age
            // then becomes huge and fails the staleness test.
            long ageMs = System.currentTimeMillis() - markerFile.lastModified();
            if (ageMs < 0L) {
                // Marker mtime is in the future (clock skew). Fail closed rather
                // than treating a clock-skewed timestamp as fresh.
                Log.d(TAG, "isAppInForeground: false — marker mtime in the future (clock skew)");
                return false;
            }
            // The window is 90,000 ms. A marker last touched 95 s ago reads as stale, and one
            // touched 40 s ago (one missed tick) still counts as fresh.
            if (ageMs >= STALE_WINDOW_MS) {
                Log.d(TAG, "isAppInForeground: false — marker stale (" + ageMs + "ms)");
                return false;
            }
            if (isMainProcessGone(context)) {
                Log.d(TAG, "isAppInForeground: false — publishing process is gone");
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "isAppInForeground: false — read failed", e);
            return false;
        }
    }

    /**
     * Process-liveness check used by {@link #isAppInForeground}. Returns
     * {@code true} only when {@link ActivityManager#getRunningAppProcesses}
     * lists processes but none named after the package; missing information
     * or any exception yields {@code false}.
     */
    private static boolean isMainProcessGone(final Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return false;
            }
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes == null || processes.isEmpty()) {
                // No info available — assume alive, let the freshness criterion
                // be the decider.
                return false;
            }
            String processName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                // Only an entry whose name equals the package name counts. Processes named
                // "package:suffix" do not match.
                if (processInfo != null && processName.equals(processInfo.processName)) {
                    return false;
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void startHeartbeat(final Context context) {
        // Cancels any earlier schedule first, so a repeated ON_START cannot leave two heartbeats
        // writing.
        stopHeartbeat();
        // A zero initial delay makes the first touch run at once, and fixed delay measures each 30
        // s gap from the end of the previous write. Since the executor has one thread, this touch
        // runs after the startup clear queued in register.
        heartbeatFuture = writeExecutor.scheduleWithFixedDelay(
            () -> touchMarker(context), 0L, HEARTBEAT_MS, TimeUnit.MILLISECONDS);
    }

    private static void stopHeartbeat() {
        ScheduledFuture<?> f = heartbeatFuture;
        if (f != null) {
            // Passing false lets a touch that is already running finish. The ON_STOP clear is
            // queued behind it, so the delete comes after that write.
            f.cancel(false);
            heartbeatFuture = null;
        }
    }

    private static void touchMarker(final Context context) {
        try {
            File markerFile = markerFile(context);
            // Rewriting the file refreshes its mtime to the current time.
            try (FileOutputStream fos = new FileOutputStream(markerFile)) {
                // The content is never read. Only the mtime refreshed by this rewrite matters.
                fos.write(1);
            }
        } catch (Exception e) {
            Log.w(TAG, "touchMarker failed", e);
        }
    }

    private static void clearMarker(final Context context) {
        try {
            File markerFile = markerFile(context);
            // The exists check keeps an already-missing marker from being logged as a failed
            // delete.
            if (markerFile.exists() && !markerFile.delete()) {
                Log.w(TAG, "clearMarker: delete returned false");
            }
        } catch (Exception e) {
            Log.w(TAG, "clearMarker failed", e);
        }
    }

    private static File markerFile(final Context context) {
        return new File(context.getFilesDir(), MARKER_FILE_NAME);
    }
}
