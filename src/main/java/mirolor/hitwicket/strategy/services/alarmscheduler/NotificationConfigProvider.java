/*
 * Supplies the validated local-notification config to the scheduling code through a callback. In
 * the main process it fetches Firebase Remote Config, falls back to the cached copy when the fetch
 * fails, and caches each config that passes validation; other processes read only that cache. A
 * config is handed on only when it parses, its version field matches REMOTE_CONFIG_VERSION and
 * show_notification is true. Every other outcome delivers null, which callers treat as no
 * notification. The static getters read timing fields with defaults, and getNotificationContent
 * walks the nested content tree for one notification.
 */
package mirolor.hitwicket.strategy.services.alarmscheduler;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import mirolor.hitwicket.strategy.services.analytics.NotificationAnalyticsTracker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationConfigProvider {

    /**
     * Seconds between regular notifications: one day.
     */
    static final int DEFAULT_SCHEDULER_TIME = 24 * 60 * 60;
    /**
     * The dormant and max-life values are counts, not seconds. The receiver compares max_life with
     * the number of elapsed scheduler intervals, and dormant_intervals bounds the dormant content
     * key.
     */
    static final int DEFAULT_DORMANT_TIME = 15;
    static final int DEFAULT_MAX_LIFE = 30;

    private static final String LOCAL_PN_REMOTE_CONFIG = "local_pn_config";
    private static final String REMOTE_CONFIG_VERSION = "1.0.0";
    /**
     * Both the fetch listener and the cached path run their callbacks on this single thread.
     */
    private static final ExecutorService CONFIG_EXECUTOR = Executors.newSingleThreadExecutor();

    public interface NotificationCallback {
        void onJSONReceived(JSONObject response);
    }

    public static void getNotificationConfigJSON(Context context, final NotificationCallback callback) {
        // Processes other than the main one skip the network fetch and use only what is stored
        // under LOCAL_CONFIG_KEY, which this class writes only in the main-process path.
        if (!NotificationAnalyticsTracker.isMainProcess(context)) {
            CONFIG_EXECUTOR.execute(() -> deliverCachedConfig(context, callback));
            return;
        }

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // 11 hours 45 minutes, or 42300 seconds. Within that window fetchAndActivate reuses the
        // last fetched values instead of calling the server.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(11) + TimeUnit.MINUTES.toSeconds(45))
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(CONFIG_EXECUTOR, task -> {
            // Set before each callback, so an exception thrown by the callback itself does not
            // call it again with null.
            boolean delivered = false;
            try {
                // A failed fetch reads the cached copy. A successful fetch always uses the remote
                // value, even if that value then fails validation.
                String rawConfigJson = task.isSuccessful()
                        ? firebaseRemoteConfig.getString(LOCAL_PN_REMOTE_CONFIG)
                        : null;

                if (rawConfigJson == null) {
                    rawConfigJson = NotificationSharedStore.getString(
                            context, NotificationPreferencesManager.LOCAL_CONFIG_KEY, null
                    );
                }

                // Unparsable JSON leaves jsonObject null, which ends in a null callback below.
                JSONObject jsonObject = null;
                if (rawConfigJson != null) {
                    try {
                        jsonObject = new JSONObject(rawConfigJson);
                    } catch (Exception ignored) {
                    }
                }

                // A validation failure delivers null without touching the cache, so an earlier
                // valid copy stays available for fallback and for other processes.
                if (jsonObject == null || !jsonObject.optString("version").equalsIgnoreCase(REMOTE_CONFIG_VERSION) || !jsonObject.optBoolean("show_notification")) {
                    delivered = true;
                    callback.onJSONReceived(null);
                    return;
                }

                NotificationSharedStore.putString(context, NotificationPreferencesManager.LOCAL_CONFIG_KEY, jsonObject.toString());
                delivered = true;
                callback.onJSONReceived(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
                NotificationAnalyticsTracker.sendFirebaseTracker(
                        context, "pn_config", "exception_raised"
                );
                // A failure before delivery still answers the callback once, with null.
                if (!delivered) {
                    notifyNoConfig(callback);
                }
            }
        });
    }

    /**
     * Any exception thrown by the callback is swallowed.
     */
    private static void notifyNoConfig(final NotificationCallback callback) {
        try {
            callback.onJSONReceived(null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the same version and show_notification checks as the fetch path but never rewrites
     * the cache. Any read or parse failure yields null.
     */
    private static void deliverCachedConfig(Context context, final NotificationCallback callback) {
        JSONObject jsonObject = null;
        try {
            String rawConfig = NotificationSharedStore.getString(
                    context, NotificationPreferencesManager.LOCAL_CONFIG_KEY, null
            );
            if (rawConfig != null) {
                try {
                    final JSONObject sharedObj = new JSONObject(rawConfig);
                    if (sharedObj.optString("version").equalsIgnoreCase(REMOTE_CONFIG_VERSION)
                            && sharedObj.optBoolean("show_notification")) {
                        jsonObject = sharedObj;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            try {
                callback.onJSONReceived(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            notifyNoConfig(callback);
        }
    }

    /**
     * A missing key or a null object gives the default. A present value that is not an int raises
     * JSONException, which is rethrown unchecked to reach the callers' catch blocks; the two
     * getters below follow the same rule.
     */
    static int getSchedulerTime(JSONObject notificationObject) {
        try {
            return notificationObject != null && notificationObject.has("scheduler_interval") ?
                    notificationObject.getInt("scheduler_interval") : DEFAULT_SCHEDULER_TIME;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static int getDormantInterval(JSONObject notificationObject) {
        try {
            return notificationObject != null && notificationObject.has("dormant_intervals") ?
                    notificationObject.getInt("dormant_intervals") : DEFAULT_DORMANT_TIME;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static int getMaxTime(JSONObject notificationObject) {
        try {
            return (notificationObject != null && notificationObject.has("max_life")) ?
                    notificationObject.getInt("max_life") : DEFAULT_MAX_LIFE;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up notification_content[userType][notificationType][contentKey], with the key as a
     * decimal string. For user type "1", scheduled_notification and key 3, that is
     * notification_content["1"]["scheduled_notification"]["3"]. A missing or non-object level,
     * show_notification being off, or any exception returns null.
     */
    static JSONObject getNotificationContent(JSONObject notificationObject, String notificationType,
                                             String userType, long contentKey) {
        try {
            if (notificationObject == null || !notificationObject.has("show_notification") || !notificationObject.getBoolean("show_notification")) {
                return null;
            }

            JSONObject notificationContentJSON = notificationObject.optJSONObject("notification_content");
            if (notificationContentJSON == null || !notificationContentJSON.has(userType)) {
                return null;
            }
            JSONObject contentJSONObject = notificationContentJSON.optJSONObject(userType);
            if (contentJSONObject == null || !contentJSONObject.has(notificationType)) {
                return null;
            }

            JSONObject contentByKey = contentJSONObject.optJSONObject(notificationType);
            if (contentByKey == null || !contentByKey.has(String.valueOf(contentKey))) {
                return null;
            }
            return contentByKey.optJSONObject(String.valueOf(contentKey));
        } catch (Exception ignored) {
            return null;
        }
    }
}
