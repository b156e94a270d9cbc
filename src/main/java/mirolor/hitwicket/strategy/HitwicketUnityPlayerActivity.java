/*
 * Hosts the Unity player and, for each launch or new intent, records notification-tap analytics
 * and passes app-shortcut actions on to QuickActionPlugin. Both onCreate and onNewIntent send the
 * current intent through handleNotification and then handleShortcut. A tap arrives either as a
 * NOTIFICATION_DATA JSON extra or as an FCM message id with an optional tracker id. Each tap event
 * is handed to PnTrackerFlusher.runAfterFlush right after flushAsync is started, and onResume
 * starts a flush as well. Every touch is reported to DetectTouchUtils before normal dispatch.
 */
package mirolor.hitwicket.strategy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import mirolor.hitwicket.strategy.services.analytics.NotificationAnalyticsTracker;
import mirolor.hitwicket.strategy.services.analytics.PnTrackerFlusher;
import mirolor.hitwicket.strategy.services.notification.NotificationForegroundState;
import mirolor.hitwicket.strategy.services.quickactions.QuickActionPlugin;

import java.util.Iterator;

import org.json.JSONObject;

public class HitwicketUnityPlayerActivity extends MessagingUnityPlayerActivity {
    /**
     * Extra keys written by FCM. When NOTIFICATION_DATA is absent, a non-empty message id marks a
     * tap on a notification the SDK drew itself.
     */
    private static final String EXTRA_FCM_MESSAGE_ID = "google.message_id";
    private static final String EXTRA_FCM_TRACKER_ID = "tracker_id";
    private static final String TAG = "HitwicketUnityActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() called");
        super.onCreate(savedInstanceState);

        // Register foreground state tracking
        NotificationForegroundState.register(getApplicationContext());

        if (getIntent() != null) {
            Log.d(TAG, "onCreate: Intent received -> " + getIntent().toString());
        } else {
            Log.d(TAG, "onCreate: No intent received");
        }

        setIntent(getIntent());
        Log.d(TAG, "onCreate: Intent set successfully");

        // Skip notification handling on restored state or when relaunched from recents
        // (FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY), so an old tap is not tracked again.
        if (savedInstanceState == null
                && (getIntent() == null
                        || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)) {
            Log.d(TAG, "onCreate: Checking for notification data...");
            handleNotification(getIntent());

        }

        Log.d(TAG, "onCreate: Checking for quick action data...");
        // Shortcut handling has no restored-state or history-flag check, so it runs on every
        // create with a non-null intent.
        handleShortcut(getIntent());

        Log.d(TAG, "onCreate() completed");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Flushes on every resume, not only after a notification tap.
        PnTrackerFlusher.flushAsync(getApplicationContext());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent() called with intent: " + intent);
        super.onNewIntent(intent);

        // Returning before setIntent leaves getIntent() on the previous intent.
        if (intent == null) {
            Log.d(TAG, "onNewIntent: Received null intent");
            return;
        }

        setIntent(intent);
        Log.d(TAG, "onNewIntent: setIntent() completed");


        Log.d(TAG, "onNewIntent: Checking for notification data...");
        // Unlike onCreate, there is no restored-state or history check here, so every new intent
        // carrying notification data is tracked.
        handleNotification(intent);


        Log.d(TAG, "onNewIntent: Checking for quick action data...");
        handleShortcut(intent);
        setIntent(intent);
        Log.d(TAG, "onNewIntent() completed");
    }


    private void handleNotification(Intent intent) {
        Log.d(TAG, "handleNotification() called");

        if (intent == null) {
            Log.d(TAG, "handleNotification: intent is null");
            return;
        }

        // An intent without NOTIFICATION_DATA is tracked only if it has a non-empty FCM message
        // id. Otherwise it is just logged, and neither case falls through to the JSON path.
        if (!intent.hasExtra("NOTIFICATION_DATA")) {
            String messageId = intent.getStringExtra(EXTRA_FCM_MESSAGE_ID);
            if (messageId != null && !messageId.isEmpty()) {
                // The tracker id may be null or empty; trackSdkDrawnTap substitutes a default.
                trackSdkDrawnTap(intent.getStringExtra(EXTRA_FCM_TRACKER_ID));
            } else {

                Log.d(TAG, "handleNotification: No NOTIFICATION_DATA extra found");

            }

            return;
        }

        String notificationData = intent.getStringExtra("NOTIFICATION_DATA");

        Log.d(TAG, "handleNotification: Raw data -> " + notificationData);

        // The extra can be present but null or empty; such intents send no event at all.
        if (notificationData == null || notificationData.isEmpty()) {
            Log.d(TAG, "handleNotification: Empty notification data");
            return;
        }

        Log.d(TAG, "handleNotification: Sending notification tracker");

        Context context = getApplicationContext();
        PnTrackerFlusher.flushAsync(context);
        // The lambda captures the application context and the data string, and the JSON is parsed
        // only when the flusher runs it.
        PnTrackerFlusher.runAfterFlush(context, () -> {
            sendNotificationTracker(context, notificationData);
        });
    }

    private void trackSdkDrawnTap(String tracker) {
        // For example, a null or "" tracker id is sent as "missing_tracker", while "promo_7" is
        // sent unchanged.
        String safeTracker = (tracker == null || tracker.isEmpty()) ? "missing_tracker" : tracker;

        Context context = getApplicationContext();
        PnTrackerFlusher.flushAsync(context);
        // The five-argument overload adds "sdk_drawn", which sets these taps apart from the
        // four-argument calls made for NOTIFICATION_DATA taps.
        PnTrackerFlusher.runAfterFlush(context, () ->
                NotificationAnalyticsTracker.sendFirebaseTracker(
                        context,
                        safeTracker,
                        "notification_tapped",
                        "push_notification",
                        "sdk_drawn"
                ));
    }

    private static void sendNotificationTracker(Context context, String notificationData) {
        Log.d(TAG, "sendNotificationTracker() called with data: " + notificationData);

        boolean trackerSent = false;

        try {
            JSONObject root = new JSONObject(notificationData);
            // Keys are walked in JSONObject order, and the first key starting with "fb_tracker_"
            // wins because of the break below. Later matches are ignored.
            Iterator<String> keys = root.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                Log.d(TAG, "sendNotificationTracker: Checking key -> " + key);

                if (key.startsWith("fb_tracker_")) {
                    // A missing or empty value becomes "", which is sent as "notification". For
                    // example, {"fb_tracker_x":""} sends "notification", while
                    // {"fb_tracker_x":"t1"} sends "t1".
                    String trackerValue = root.optString(key, "");
                    Log.d(TAG, "sendNotificationTracker: Tracker found -> key: "
                            + key + ", value: " + trackerValue);

                    NotificationAnalyticsTracker.sendFirebaseTracker(
                            context,
                            trackerValue.isEmpty() ? "notification" : trackerValue,
                            "notification_tapped",
                            "push_notification"
                    );

                    trackerSent = true;
                    break;
                }
            }

            // Reached when no key matched, including for an empty object "{}", so every parsed
            // payload still sends exactly one tap event.
            if (!trackerSent) {
                Log.d(TAG, "sendNotificationTracker: No fb_tracker_ key found, sending default tracker");

                NotificationAnalyticsTracker.sendFirebaseTracker(
                        context,
                        "missing_tracker",
                        "notification_tapped",
                        "push_notification"
                );
            }

            Log.d(TAG, "sendNotificationTracker() completed successfully");

        } catch (Exception e) {
            Log.e(TAG, "sendNotificationTracker: Exception while parsing data -> " + e.getMessage(), e);

            // Any exception, such as non-JSON text, sends this two-argument error event in place
            // of a tap event.
            NotificationAnalyticsTracker.sendFirebaseTracker(
                    context,
                    "parsing_tap_notification",
                    "error"
            );
        }
    }

    private void handleShortcut(Intent intent) {
        Log.d(TAG, "handleShortcut() called");

        if (intent == null) {
            Log.d(TAG, "handleShortcut: intent is null");
            return;
        }

        // Only a non-null, non-empty "shortcut_action" value triggers forwarding, and the whole
        // intent is passed on, not just the id.
        if (!intent.hasExtra("shortcut_action")) {
            Log.d(TAG, "handleShortcut: No shortcut extra found");
            return;
        }

        String shortcutId = intent.getStringExtra("shortcut_action");

        Log.d(TAG, "handleShortcut: Shortcut ID -> " + shortcutId);

        if (shortcutId == null || shortcutId.isEmpty()) {
            Log.d(TAG, "handleShortcut: Shortcut ID is empty");
            return;
        }

        Log.d(TAG, "handleShortcut: Forwarding shortcut to Unity via QuickActionPlugin");

        QuickActionPlugin.handleShortcutIntent(this, intent);

        Log.d(TAG, "handleShortcut() completed");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is reported under the Firebase messaging package name. The return value is
        // always the one from super.dispatchTouchEvent.
        DetectTouchUtils.activityOnTouch(this, "com.google.firebase.messaging", ev);
        return super.dispatchTouchEvent(ev);
    }
}
