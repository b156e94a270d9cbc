/*
 * Logs notification analytics events to Firebase Analytics, always adding a user id parameter. In
 * the main app process events are logged at once. In any other process they are appended, with the
 * user id read at that moment, to a file queue that the main process later drains and replays
 * through sendDeferred. Whether this is the main process is worked out once and memoized, and the
 * queue and analytics instance are built lazily.
 */
package mirolor.hitwicket.strategy.services.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import mirolor.hitwicket.strategy.services.alarmscheduler.NotificationPreferencesManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Iterator;

import org.json.JSONObject;

public class NotificationAnalyticsTracker {

    private static final String TAG = "NotificationAnalyticsTracker";

    public static final String PN_ACTION_RECEIVED = "notification_received";
    public static final String PN_ACTION_DISPLAYED = "notification_displayed";
    public static final String PN_ACTION_TAPPED = "notification_tapped";
    public static final String PN_PARAM_SOURCE = "push_notification";
    public static final String TAG_SDK_DRAWN = "sdk_drawn";
    public static final String PN_ACTION_SENT = "pn_sent";

    // Memoized FirebaseAnalytics singleton.
    // Volatile-without-lock is safe: worst case in a race we fetch the same instance twice.
    private static volatile FirebaseAnalytics firebaseAnalytics;

    // Events from outside the main process accumulate in this file queue, which the main
    // process drains. Built lazily.
    private static volatile PnTrackerQueue queue;

    // Computed once per process and memoized; the answer cannot change while the process lives.
    private static volatile Boolean isMainProcess;

    /**
     * Returns true when the calling process is the main app process (not the :pn notification process).
     * Uses the API 28+ Application#getProcessName when available, otherwise reads /proc/self/cmdline.
     * The result is memoized so repeated calls are cheap.
     */
    public static boolean isMainProcess(@NonNull Context context) {
        Boolean cached = isMainProcess;
        if (cached != null) return cached;

        String processName = null;
        // API 28 and later give the name directly; older releases read it from procfs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            // /proc/self/cmdline holds the process name followed by a NUL, so the loop stops at
            // that 0 char, or at -1 at end of file.
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
                StringBuilder sb = new StringBuilder();
                int c;
                while ((c = reader.read()) > 0) sb.append((char) c);
                processName = sb.toString().trim();
            } catch (Exception ignored) {
                // processName stays null, which counts as the main process.
            }
        }
        // A secondary process is named the package plus a colon suffix, so only an exact
        // package-name match or an unknown name counts as main.
        boolean main = processName == null || processName.equals(context.getPackageName());
        isMainProcess = main;
        return main;
    }

    /**
     * Uses the value of the first non-empty key starting with fb_tracker_, in key iteration order,
     * as the event name and tag as the action. For example,
     * {"fb_tracker_a":"","fb_tracker_b":"open"} logs event open. With a null object or no such key
     * the event is missing_tracker; an exception logs pn_send_tracker_exception with its message
     * as the action.
     */
    public static void sendTracker(Context context, JSONObject trackerObject, String tag) {
        try {
            if (trackerObject != null) {
                Iterator<String> keys = trackerObject.keys();
                while (keys.hasNext()) {
                    String currentKey = keys.next();
                    if (currentKey.startsWith("fb_tracker_")) {
                        String trackerValue = trackerObject.optString(currentKey);
                        if (!trackerValue.isEmpty()) {
                            sendFirebaseTracker(context, trackerValue, tag);
                            return;
                        }
                    }
                }
            }
            sendFirebaseTracker(context, "missing_tracker", tag);
        } catch (Exception e) {
            sendFirebaseTracker(context, "pn_send_tracker_exception", e.getLocalizedMessage());
        }
    }

    /**
     * Same selection as the overload above, but action is passed on as the params value, not as
     * the action.
     */
    public static void sendTracker(Context context, JSONObject trackerObject, String tag, String action) {
        try {
            if (trackerObject != null) {
                Iterator<String> keys = trackerObject.keys();
                while (keys.hasNext()) {
                    String currentKey = keys.next();
                    if (currentKey.startsWith("fb_tracker_")) {
                        String trackerValue = trackerObject.optString(currentKey);
                        if (!trackerValue.isEmpty()) {
                            sendFirebaseTracker(context, trackerValue, tag, action);
                            return;
                        }
                    }
                }
            }
            sendFirebaseTracker(context, "missing_tracker", tag, action);
        } catch (Exception e) {
            sendFirebaseTracker(context, "pn_send_tracker_exception", e.getLocalizedMessage());
        }
    }

    public static void sendFirebaseTracker(Context context, String tracker, String actionName) {
        sendFirebaseTracker(context, tracker, actionName, null, null);
    }

    public static void sendFirebaseTracker(Context context, String tracker, String actionName, String params) {
        sendFirebaseTracker(context, tracker, actionName, params, null);
    }

    public static void sendFirebaseTracker(Context context, String tracker, String actionName, String params, String otherTag) {
        // Outside the main process nothing is logged directly; the uid is captured now so the
        // replayed event carries the user at enqueue time, not at drain time.
        if (!isMainProcess(context)) {
            // Outside the main process, defer to the queue the main process drains.
            try {
                String uid = NotificationPreferencesManager.getSavedDataFromPreferences(
                        context, "user_id", null);
                queue(context).append(tracker, actionName, params, otherTag, uid);
            } catch (Exception e) {
                Log.w(TAG, "sendFirebaseTracker: queue append failed", e);
            }
            return;
        }

        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", actionName);
            if (params != null) bundle.putString("params", params);
            if (otherTag != null) bundle.putString("tag", otherTag);
            // A null uid makes logBundle read the saved user id at send time.
            logBundle(context, tracker, bundle, null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // Drainer sends route here so deferred and dropped events log with the same bundle shape as
    // synchronous ones (action/params/tag/user_id); deferred events also carry their timestamp.
    static void sendDeferred(Context context, PnTrackerEvent ev) {
        Bundle bundle = new Bundle();
        bundle.putString("action", ev.action);
        // A DROPPED event reports its count as dropped_count instead of params and timestamp.
        if (ev.kind == PnTrackerEvent.Kind.DROPPED) {
            bundle.putLong("dropped_count", ev.count);
        } else {
            if (ev.extras != null) bundle.putString("params", ev.extras);
            bundle.putLong("pn_ts", ev.tsMs);
            // The drainer sends a compacted event once per part, so each call logs one event with
            // this same bundle.
            bundle.putString("delivery", ev.kind == PnTrackerEvent.Kind.COMPACTED ? "compacted" : "deferred");
        }
        if (ev.tag != null) bundle.putString("tag", ev.tag);
        logBundle(context, ev.event, bundle, ev.uid);
    }

    /**
     * Double-checked lazy init on the volatile field; the application context is used, so the
     * queue directory does not depend on which context called first.
     */
    static PnTrackerQueue queue(Context context) {
        PnTrackerQueue q = queue;
        if (q == null) {
            synchronized (NotificationAnalyticsTracker.class) {
                if (queue == null) {
                    queue = new PnTrackerQueue(
                            context.getApplicationContext().getFilesDir(),
                            (msg, t) -> Log.w(TAG, msg, t));
                }
                return queue;
            }
        }
        return q;
    }

    private static void logBundle(Context context, String event, Bundle bundle, String explicitUid) {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        // An explicit uid wins unless it is empty; otherwise the saved preference is read, and a
        // missing or empty value is logged as user_id_null so the parameter is never absent.
        String uid = explicitUid != null && !explicitUid.isEmpty()
                ? explicitUid
                : NotificationPreferencesManager.getSavedDataFromPreferences(
                        context, "user_id", null);
        bundle.putString("user_id", (uid != null && !uid.isEmpty()) ? uid : "user_id_null");
        firebaseAnalytics.logEvent(event, bundle);
    }
}
