/*
 * Intercepts each push intent before the Firebase SDK processes it, removes the SDK's own display
 * marker while the app is in the foreground so the message is routed to onMessageReceived instead
 * of the tray, then sends "received" and possibly "displayed" analytics trackers at most once per
 * recently seen message id. onMessageReceived builds a title, body, channel, display config and
 * intent payload from the data map, falling back to the notification block. It hands them to
 * NotificationDisplayService unless the app is in the foreground. The stripping in handleIntent
 * has to happen before super.handleIntent. A 16-entry id map, shared by every instance of the
 * service and locked on itself, backs the duplicate check.
 */
package mirolor.hitwicket.strategy.services.notificationhandlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import mirolor.hitwicket.strategy.services.analytics.NotificationAnalyticsTracker;
import mirolor.hitwicket.strategy.services.notification.NotificationDisplayService;
import mirolor.hitwicket.strategy.services.notification.NotificationForegroundState;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomFirebaseMessageService extends FirebaseMessagingService {

    private static final String TAG = "HitwicketUnityActivity: CustomFirebaseMessageService";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String KEY_MESSAGE_TYPE = "message_type";
    private static final String KEY_MESSAGE_ID = "google.message_id";
    /**
     * Current and legacy keys whose presence means the SDK would draw the notification itself
     * rather than call onMessageReceived.
     */
    private static final String KEY_ENABLE_NOTIFICATION = "gcm.n.e";
    private static final String KEY_ENABLE_NOTIFICATION_OLD = "gcm.notification.e";
    private static final String KEY_MESSAGE_ID_OLD = "message_id";
    private static final String MESSAGE_TYPE_GCM = "gcm";
    private static final int RECENT_MESSAGE_ID_LIMIT = 16;
    /**
     * Insertion-ordered (third argument false), so lookups do not refresh an id; once a 17th id is
     * added, the oldest of the 16 is evicted and a later repeat of that id is treated as new.
     */
    private static final Map<String, Boolean> RECENT_MESSAGE_IDS =
        new LinkedHashMap<String, Boolean>(RECENT_MESSAGE_ID_LIMIT, 0.75f, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                return size() > RECENT_MESSAGE_ID_LIMIT;
            }
        };

    @Override
    public void handleIntent(Intent intent) {
        // Declared and defaulted outside the try so that, if the pre-check throws partway, the
        // tracker step still receives whatever was captured up to that point.
        Bundle extras = null;
        boolean hasFcmDisplayMarker = false;
        boolean strippedDisplayMarker = false;
        try {
            // A failure in this pre-check must not prevent the message from being handled.
            extras = intent != null ? intent.getExtras() : null;
            hasFcmDisplayMarker = extras != null
                && (extras.containsKey(KEY_ENABLE_NOTIFICATION) || extras.containsKey(KEY_ENABLE_NOTIFICATION_OLD));
            // The marker is removed only when it is present and the app is in the foreground; in
            // the background the SDK keeps drawing the notification in the tray.
            if (hasFcmDisplayMarker && NotificationForegroundState.isAppInForeground(getApplicationContext())) {
                strippedDisplayMarker = true;
                Log.d(TAG, "handleIntent: app is foreground — stripping SDK display marker so the message is routed to onMessageReceived instead of the tray");
                intent.removeExtra(KEY_ENABLE_NOTIFICATION);
                intent.removeExtra(KEY_ENABLE_NOTIFICATION_OLD);
            }
        } catch (Throwable inspectionError) {
            Log.w(TAG, "handleIntent: foreground pre-check failed", inspectionError);
        }

        // Runs even when the pre-check failed, so message delivery never depends on the foreground
        // check succeeding.
        super.handleIntent(intent);
        // Trackers go out after the SDK has handled the intent, and they get the flags captured
        // before any stripping.
        queueDeliveryTrackers(intent, extras, hasFcmDisplayMarker, strippedDisplayMarker);
    }

    /**
     * Sends the received tracker once per message id and, when the SDK draws the notification
     * itself, the displayed tracker as well. Failures are logged and ignored.
     */
    private void queueDeliveryTrackers(Intent intent, Bundle extras, boolean hasFcmDisplayMarker, boolean strippedDisplayMarker) {
        try {
            // Only message-receive intents are tracked; any other action sent to this service is
            // ignored.
            if (extras == null || !ACTION_RECEIVE.equals(intent.getAction())) {
                return;
            }
            String messageType = extras.getString(KEY_MESSAGE_TYPE);
            // A missing message type is treated as an ordinary message; only an explicit non-"gcm"
            // type is skipped.
            if (messageType != null && !MESSAGE_TYPE_GCM.equals(messageType)) {
                return;
            }
            // Fall back to the legacy message id key when the current one is missing.
            String messageId = extras.getString(KEY_MESSAGE_ID);
            if (messageId == null || messageId.isEmpty()) {
                messageId = extras.getString(KEY_MESSAGE_ID_OLD);
            }
            // isDuplicate records the id as a side effect, so it stays last: an id is recorded
            // only after it has passed every earlier filter and is non-empty.
            if (messageId == null || messageId.isEmpty() || isDuplicate(messageId)) {
                return;
            }

            String trackerId = extras.getString("tracker_id");
            if (trackerId == null || trackerId.isEmpty()) {
                trackerId = "missing_tracker";
            }
            Context appContext = getApplicationContext();
            // Tagged "sdk_drawn" whenever the marker arrived, even if it was then stripped, so
            // foreground messages still report their original kind.
            String notificationType = hasFcmDisplayMarker ? "sdk_drawn" : null;
            NotificationAnalyticsTracker.sendFirebaseTracker(
                appContext, trackerId, "notification_received", "push_notification", notificationType
            );
            // The displayed tracker is sent only when the SDK itself will draw the notification
            // (marker kept) and notifications are enabled for the app. Stripped foreground
            // messages get only the received tracker.
            if (hasFcmDisplayMarker && !strippedDisplayMarker && NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
                NotificationAnalyticsTracker.sendFirebaseTracker(
                    appContext, trackerId, "notification_displayed", "push_notification", notificationType
                );
            }
        } catch (Throwable trackerError) {
            Log.w(TAG, "handleIntent: delivery tracker failed", trackerError);
        }
    }

    /**
     * Check and insert happen under one lock, so if two deliveries with the same id race, exactly
     * one gets false. Returns true for an id already among the last 16 recorded.
     */
    private static boolean isDuplicate(String messageId) {
        synchronized (RECENT_MESSAGE_IDS) {
            if (RECENT_MESSAGE_IDS.containsKey(messageId)) {
                return true;
            }
            RECENT_MESSAGE_IDS.put(messageId, Boolean.TRUE);
            return false;
        }
    }

        @Override
        public void onCreate() {
            super.onCreate();
            // FirebaseApp is initialized only in the main process, and any initialization
            // exception is swallowed so the service still starts.
            if (!NotificationAnalyticsTracker.isMainProcess(getApplicationContext())) {
                return;
            }

            try {
                FirebaseApp.initializeApp(getApplicationContext());
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onNewToken(String newToken) {
            super.onNewToken(newToken);
        }

        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            super.onMessageReceived(remoteMessage);

            // Defaults used when the data map and notification block supply nothing; the channel
            // falls back to "General Notification".
            String title = "";
            String body = "";
            String channel = "General Notification";
            JSONObject intentData = new JSONObject();
            JSONObject config = new JSONObject();

            try {
                Map<String,String> data = remoteMessage.getData();
                if(containKeyWithValue(data, "title")) {
                    title = data.get("title");
                }
                if(containKeyWithValue(data, "channel_name")) {
                    channel = data.get("channel_name");
                }
                // The body is taken from the first of description, text, message and body that is
                // non-blank. For example, description "  " passes containKeyWithValue (non-empty),
                // is rejected by the trim check, and text "Hi" then becomes the body.
                if(body == null || body.trim().isEmpty()) {
                    if (containKeyWithValue(data, "description")) {
                        body = data.get("description");
                    }
                    if(body == null || body.trim().isEmpty()) {
                        if (containKeyWithValue(data, "text")) {
                            body = data.get("text");
                        } else {
                            body = "";
                        }
                        if (body == null || body.trim().isEmpty()) {
                            if (containKeyWithValue(data, "message")) {
                                body = data.get("message");
                            } else {
                                body = "";
                            }
                            if (body == null || body.trim().isEmpty()) {
                                if (containKeyWithValue(data, "body")) {
                                    body = data.get("body");
                                } else {
                                    body = "";
                                }
                            }
                        }
                    }
                }
                // A title still blank after the data map falls back to the notification block's
                // title, which may be null if that block has none.
                if(title != null && title.trim().isEmpty()) {
                    RemoteMessage.Notification notification = remoteMessage.getNotification();
                    if (notification != null) {
                        title = notification.getTitle();
                    }
                }
                if(body != null && body.trim().isEmpty()) {
                    RemoteMessage.Notification notification = remoteMessage.getNotification();
                    if (notification != null) {
                        body = notification.getBody();
                    }
                }
                // A non-numeric notification_id throws NumberFormatException; the outer catch then
                // skips every later field, but the notification is still shown with what was
                // collected.
                if(containKeyWithValue(data, "notification_id")) {
                    config.put("android_notification_id", Integer.parseInt(data.get("notification_id")));
                }
                if(containKeyWithValue(data, "show_notification")) {
                    config.put("show_notification", Boolean.parseBoolean(data.get("show_notification")));
                }
                if(containKeyWithValue(data, "smallIcon")) {
                    config.put("smallIcon", data.get("smallIcon"));
                }
                // snake_case variants are read after the camelCase ones and overwrite them, so
                // "small_icon" wins when both keys are sent; the same holds for image_url and
                // auto_cancel.
                if(containKeyWithValue(data, "small_icon")) {
                    config.put("smallIcon", data.get("small_icon"));
                }
                if(containKeyWithValue(data, "show_large_icon")) {
                    config.put("show_large_icon", Boolean.parseBoolean(data.get("show_large_icon")));
                }
                if(containKeyWithValue(data, "large_icon")) {
                    config.put("large_icon", data.get("large_icon"));
                }
                if(containKeyWithValue(data, "imageUrl")) {
                    config.put("imageUrl", data.get("imageUrl"));
                }
                if(containKeyWithValue(data, "image_url")) {
                    config.put("imageUrl", data.get("image_url"));
                }
                if(containKeyWithValue(data, "sound")) {
                    config.put("sound", data.get("sound"));
                }
                if(containKeyWithValue(data, "lights")) {
                    config.put("lights", Boolean.parseBoolean(data.get("lights")));
                }
                if(containKeyWithValue(data, "vibration")) {
                    config.put("vibration", Boolean.parseBoolean(data.get("vibration")));
                }
                if(containKeyWithValue(data, "show_badge")) {
                    config.put("show_badge", Boolean.parseBoolean(data.get("show_badge")));
                }
                if(containKeyWithValue(data, "badge_count")) {
                    config.put("badge_count", Integer.parseInt(data.get("badge_count")));
                }
                if(containKeyWithValue(data, "set_ongoing")) {
                    config.put("set_ongoing", Boolean.parseBoolean(data.get("set_ongoing")));
                }
                if(containKeyWithValue(data, "set_silent")) {
                    config.put("set_silent", Boolean.parseBoolean(data.get("set_silent")));
                }
                if(containKeyWithValue(data, "priority")) {
                    config.put("priority", data.get("priority"));
                }
                if(containKeyWithValue(data, "color")) {
                    config.put("color", data.get("color"));
                }
                if(containKeyWithValue(data, "channelId")) {
                    config.put("channelId", data.get("channelId"));
                }
                if(containKeyWithValue(data, "autoCancel")) {
                    config.put("autoCancel", Boolean.parseBoolean(data.get("autoCancel")));
                }
                if(containKeyWithValue(data, "auto_cancel")) {
                    config.put("autoCancel", Boolean.parseBoolean(data.get("auto_cancel")));
                }
                if(containKeyWithValue(data, "group")) {
                    config.put("group", data.get("group"));
                }
                // An intent_key/intent_value pair takes precedence over an intent_data JSON
                // string. Malformed intent_data throws JSONException, which ends parsing through
                // the outer catch.
                if(containKeyWithValue(data, "intent_key") && containKeyWithValue(data, "intent_value")) {
                    intentData.put(data.get("intent_key"), data.get("intent_value"));
                } else {
                    if(containKeyWithValue(data, "intent_data")) {
                        intentData = new JSONObject(data.get("intent_data"));
                    }
                }

                // These fields are added on top of whichever intent payload was chosen above,
                // overwriting same-named keys in it.
                if(containKeyWithValue(data, "notification_id")) {
                    intentData.put("notification_id", Integer.parseInt(data.get("notification_id")));
                }
                if(containKeyWithValue(data, "type")) {
                    intentData.put("type", data.get("type"));
                }
                if(containKeyWithValue(data, "prefab_path")) {
                    intentData.put("prefab_path", data.get("prefab_path"));
                }
                if(containKeyWithValue(data, "encoded_bundle_data")) {
                    intentData.put("encoded_bundle_data", data.get("encoded_bundle_data"));
                }
                if(containKeyWithValue(data, "asset_bundle_name")) {
                    intentData.put("asset_bundle_name", data.get("asset_bundle_name"));
                }
                if(containKeyWithValue(data, "browser_link")) {
                    intentData.put("browser_link", data.get("browser_link"));
                }
                // Stored under a key derived from the id, e.g. tracker_id "abc" becomes key
                // "fb_tracker_abc" with value "abc".
                if(containKeyWithValue(data, "tracker_id")) {
                    intentData.put("fb_tracker_" + data.get("tracker_id"), data.get("tracker_id"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // No tray notification is shown while the app is in the foreground.
            if (NotificationForegroundState.isAppInForeground(getApplicationContext())) {
                Log.d(TAG, "onMessageReceived: suppressed tray notification — app is foreground");
                return;
            }

            // "server_pn" labels this notification as a server push for the display service.
            NotificationDisplayService.showNotification(this, channel, title, body, intentData, config, "server_pn");
        }

        private boolean isNotNullOrEmpty(String val) {
            return !(val == null || val.isEmpty());
        }

        /**
         * True only when the map is non-null, the key is present and its value is non-null and
         * non-empty; a whitespace-only value counts as present.
         */
        private boolean containKeyWithValue(Map<String,String> data, String key) {
            return !(data == null || !data.containsKey(key) || !(isNotNullOrEmpty(data.get(key))));
        }
}
