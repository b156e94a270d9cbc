package mirolor.hitwicket.strategy.services.analytics;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.concurrent.Executors;

/**
 * The main-process entry point for the deferred-analytics queue. The drainer and its send
 * executor are built lazily, once, in the main process only; other processes enqueue and never
 * drain.
 */
public final class PnTrackerFlusher {

    private static final String TAG = "PnTrackerFlusher";

    private static volatile PnTrackerDrainer drainer;

    private PnTrackerFlusher() {
    }

    /** Kicks the drainer without blocking the caller. Cheap no-op outside the main process. */
    public static void flushAsync(@NonNull Context context) {
        PnTrackerDrainer d = drainer(context);
        if (d != null) {
            d.flush();
        }
    }

    /**
     * Runs {@code task} after the current flush completes, queued behind the drain. Falls back
     * to running inline where the drainer does not exist.
     */
    public static void runAfterFlush(@NonNull Context context, @NonNull Runnable task) {
        PnTrackerDrainer d = drainer(context);
        if (d != null) {
            d.runAfterFlush(task);
        } else {
            // Outside the main process, or after a failed init, the task runs at once on the
            // caller's thread with no flush.
            task.run();
        }
    }

    private static PnTrackerDrainer drainer(@NonNull Context context) {
        try {
            // Non-main processes get null, so they enqueue but never drain.
            if (!NotificationAnalyticsTracker.isMainProcess(context)) {
                return null;
            }
            PnTrackerDrainer d = drainer;
            if (d == null) {
                synchronized (PnTrackerFlusher.class) {
                    if (drainer == null) {
                        // The lambdas capture the application context, not the caller's.
                        Context app = context.getApplicationContext();
                        drainer = new PnTrackerDrainer(
                                Executors.newSingleThreadExecutor(),
                                () -> NotificationAnalyticsTracker.queue(app),
                                ev -> NotificationAnalyticsTracker.sendDeferred(app, ev),
                                (msg, t) -> Log.w(TAG, msg, t),
                                PnTrackerDrainer.SEND_BUDGET);
                    }
                    d = drainer;
                }
            }
            return d;
        } catch (Throwable t) {
            // Any init failure returns null. drainer stays null, so a later call tries again.
            Log.w(TAG, "drainer init failed", t);
            return null;
        }
    }
}
