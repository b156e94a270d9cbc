/*
 * Names the preference keys used by local notifications and wraps NotificationSharedStore for
 * them. The keys cover the user ids, the last-used timestamp, the cached config, the dormant
 * content position, the badge count and a rolling notification id. The scheduler and the monitor
 * service write the timestamp, and the alarm receiver reads it to measure idle time.
 */
package mirolor.hitwicket.strategy.services.alarmscheduler;

import android.app.NotificationManager;
import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationPreferencesManager {

    public static final String PREFS_NAME = "LocalPNRemoteConfig";
    public static final String USER_TYPE_ID = "user_type_id";
    public static final String USER_ID = "user_id";
    public static final String LAST_SAVED_STATE = "LAST_SAVED_STATE";
    static final String LOCAL_CONFIG_KEY = "local_notification_json";
    static final String DORMANT_CONTENT_KEY = "dormant_user_content_key";

    static final String KEY_BADGE_COUNT = "badge_count";
    static final String KEY_NOTIFICATION_ID = "pn_notification_id";

    /**
     * Stored in epoch milliseconds; the receiver converts the difference to seconds.
     */
    public static void saveLastUsedTime(Context context) {
        NotificationSharedStore.putLong(context, LAST_SAVED_STATE, System.currentTimeMillis());
    }

    public static void saveInPreferences(Context context, String key, String value) {
        NotificationSharedStore.putString(context, key, value);
    }

    static long getLastUsedTime(Context context) {
        return NotificationSharedStore.getLong(context, LAST_SAVED_STATE, 0L);
    }

    public static String getSavedDataFromPreferences(Context context, String key, String defaultValue) {
        return NotificationSharedStore.getString(context, key, defaultValue);
    }

    /**
     * A positive count is stored as given. Zero or a negative value increments the stored count,
     * which starts from 0, and the lambda yields the new count.
     */
    public static int getNotificationCount(Context context, int notificationCount) {
        return NotificationSharedStore.editForInt(context, 0, jsonObject -> {
            int newCount;
            if (notificationCount > 0) {
                newCount = notificationCount;
            } else {
                newCount = jsonObject.optInt(KEY_BADGE_COUNT, 0) + 1;
            }
            jsonObject.put(KEY_BADGE_COUNT, newCount);
            return newCount;
        });
    }

    /**
     * Ids run from 1 to 9999: a missing stored id yields 1, and 9999 wraps back to 1.
     */
    public static int getNextNotificationId(Context context) {
        return NotificationSharedStore.editForInt(context, 1, jsonObject -> {
            int current = jsonObject.optInt(KEY_NOTIFICATION_ID, 0);
            int next = current + 1;
            if (next > 9999) {
                next = 1;
            }
            jsonObject.put(KEY_NOTIFICATION_ID, next);
            return next;
        });
    }

    /**
     * Zeroes the stored badge count, cancels all of this app's notifications and removes the
     * launcher badge; any failure is ignored.
     */
    public static void resetNotificationCount(Context context) {
        try {
            NotificationSharedStore.putInt(context, KEY_BADGE_COUNT, 0);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
            ShortcutBadger.removeCount(context);
        } catch (Exception ignored) {
        }
    }
}
