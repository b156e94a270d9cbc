/*
 * Handles each local-notification alarm. It checks that the app is in the background, loads the
 * config, and counts how many scheduler intervals have passed since the app was last used. It then
 * either reschedules for the remaining time, or shows a notification and schedules the following
 * alarm. The broadcast is kept alive with goAsync, and the OneShotFinisher must be finished on
 * every exit path, including paths reached later from the config callback and from the display
 * executor. Long-idle users move to a dormant cycle whose position getContentKeyForDormantUser
 * keeps in preferences.
 */
package mirolor.hitwicket.strategy.services.alarmscheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mirolor.hitwicket.strategy.services.analytics.NotificationAnalyticsTracker;
import mirolor.hitwicket.strategy.services.notification.NotificationDisplayService;
import mirolor.hitwicket.strategy.services.notification.NotificationForegroundState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AndroidAlarmReceiver extends BroadcastReceiver {

    /**
     * One thread, so notifications from overlapping broadcasts are posted one at a time, off the
     * config executor's thread.
     */
    private static final ExecutorService NOTIFICATION_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Several paths can end the broadcast, so the compare-and-set lets finish() run
     * pendingResult.finish() at most once. A null result and any exception from finish are
     * ignored.
     */
    private static final class OneShotFinisher {
        private final BroadcastReceiver.PendingResult pendingResult;
        private final AtomicBoolean finished = new AtomicBoolean(false);

        OneShotFinisher(BroadcastReceiver.PendingResult pendingResult) {
            this.pendingResult = pendingResult;
        }

        void finish() {
            if (pendingResult != null && finished.compareAndSet(false, true)) {
                try {
                    pendingResult.finish();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync lets the work go on after onReceive returns, until the finisher is called.
        final OneShotFinisher finisher = new OneShotFinisher(goAsync());
        try {
            // Nothing is shown while the app is in the foreground, and no new alarm is set here.
            if (NotificationForegroundState.isAppInForeground(context)) {
                finisher.finish();
                return;
            }

            NotificationConfigProvider.getNotificationConfigJSON(context, notificationConfigJson -> {
                if (notificationConfigJson == null) {
                    finisher.finish();
                    return;
                }
                try {
                    final int schedulerInterval = NotificationConfigProvider.getSchedulerTime(notificationConfigJson);
                    final long lastUsedTime = NotificationPreferencesManager.getLastUsedTime(context);
                    // A missing last-used time reads as 0, so the elapsed time becomes the whole
                    // epoch time and, with the defaults, the dormant branch below is taken.
                    final long differenceInSeconds = TimeUnit.MILLISECONDS.toSeconds((System.currentTimeMillis() - lastUsedTime));
                    final long maxLife = NotificationConfigProvider.getMaxTime(notificationConfigJson);
                    final boolean isRepeatedMode = notificationConfigJson.optBoolean("repeat_mode");

                    // The alarm fired before a full interval passed, so it is reset for the
                    // remainder. Example: with an interval of 86400 and the last use 36000 seconds
                    // ago, the new alarm fires in 50400 seconds. The int cast holds here because
                    // the difference is smaller than an int interval.
                    if (differenceInSeconds < schedulerInterval) {
                        AlarmSchedulerService.cancelAlarm(context);
                        AlarmSchedulerService.notificationScheduler(context, schedulerInterval - (int) differenceInSeconds);
                        finisher.finish();
                        return;
                    }

                    // The number of whole intervals elapsed selects the content. Example: 3.5 days
                    // idle with an interval of 86400 gives key 3.
                    long notificationContentKey = differenceInSeconds / schedulerInterval;

                    // Past max_life intervals the user counts as dormant. Content then comes from
                    // the rotating dormant key under general_notification, and the alarm is set
                    // with the dormant delay. A key of 0 or less shows nothing and sets no further
                    // alarm.
                    if (maxLife < notificationContentKey) {
                        final int dormantInterval = NotificationConfigProvider.getDormantInterval(notificationConfigJson);
                        notificationContentKey = getContentKeyForDormantUser(context, dormantInterval, isRepeatedMode);
                        if (notificationContentKey > 0) {
                            AlarmSchedulerService.scheduleDormantLocalNotification(context);
                        } else {
                            finisher.finish();
                            return;
                        }
                        generateNotification(context, notificationConfigJson,
                                "general_notification",
                                notificationContentKey, finisher);
                        return;
                    }

                    // The next regular alarm is requested before the notification is built, so it
                    // is requested whatever generateNotification does.
                    AlarmSchedulerService.scheduleNextLocalNotification(context);
                    generateNotification(context, notificationConfigJson,
                            "scheduled_notification",
                            notificationContentKey, finisher);
                } catch (Exception e) {
                    e.printStackTrace();
                    finisher.finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            finisher.finish();
        }
    }

    private void generateNotification(final Context context, final JSONObject notificationObject,
                                      final String notificationType, final long key, final OneShotFinisher finisher) {
        try {
            // The user type defaults to "1" when none was saved, which selects that branch of
            // notification_content.
            final String savedUserType = NotificationPreferencesManager.getSavedDataFromPreferences(
                    context, NotificationPreferencesManager.USER_TYPE_ID, "1"
            );
            JSONObject baseNotificationConfig = notificationObject != null
                    ? notificationObject.optJSONObject("notification_config")
                    : null;

            final JSONObject notificationContentObject = NotificationConfigProvider
                    .getNotificationContent(notificationObject, notificationType, savedUserType, key);

            if (notificationContentObject == null) {
                finisher.finish();
                return;
            }

            // A non-empty content-level config replaces a non-empty base config
            JSONObject finalNotificationConfig = baseNotificationConfig;
            // When the base config is missing or empty, it is passed on unchanged, even if the
            // content carries its own config.
            if (baseNotificationConfig != null && baseNotificationConfig.length() != 0) {
                final JSONObject contentConfig = notificationContentObject.optJSONObject("notification_config");
                if (contentConfig != null && contentConfig.length() != 0) {
                    finalNotificationConfig = contentConfig;
                }
            }

            final JSONObject notificationConfig = finalNotificationConfig;
            final String title = notificationContentObject.optString("title");
            final String description = notificationContentObject.optString("description");
            final String rewardType = notificationContentObject.optString("notification_id");
            // optJSONObject returns the object held inside the config, so the reward type put
            // below is written into that content's own intent_data when it has one.
            JSONObject intentDataJson = notificationContentObject.optJSONObject("intent_data");
            if (intentDataJson == null) intentDataJson = new JSONObject();
            final JSONObject finalIntentDataJson = intentDataJson;

            if (!rewardType.isEmpty()) {
                finalIntentDataJson.put("ln_reward_type", rewardType);
            }

            // Content without a title or description is reported together with the whole content
            // object, and nothing is shown.
            if (title == null || title.isEmpty() || description == null || description.isEmpty()) {
                NotificationAnalyticsTracker.sendFirebaseTracker(
                        context, "ln_empty_pn",
                        "notificationContent " + notificationContentObject
                );
                finisher.finish();
                return;
            }

            // pn_sent is tracked before the notification is posted on the executor.
            NotificationAnalyticsTracker.sendTracker(
                    context, finalIntentDataJson, "pn_sent",
                    "push_notification"
            );

            // The finally block finishes the broadcast even if showNotification throws.
            NOTIFICATION_EXECUTOR.execute(() -> {
                try {
                    NotificationDisplayService.showNotification(
                            context, "General Notification",
                            title, description, finalIntentDataJson, notificationConfig,
                            "local_pn"
                    );
                } finally {
                    finisher.finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            NotificationAnalyticsTracker.sendFirebaseTracker(
                    context, "pn_generation", "exception_raised"
            );
            finisher.finish();
        }
    }

    /**
     * Advances a stored 1-based position through the dormant content. Example with dormantInterval
     * 15: saved "4" gives 5, while saved "15" gives 16, which becomes 1 in repeat mode or -1
     * otherwise. In non-repeat mode, a stored -1 makes the next call return 0, which the caller
     * also treats as no notification. An unparsable value restarts at 1, and any other failure
     * returns 1 without saving.
     */
    private long getContentKeyForDormantUser(Context context, final int dormantInterval, final boolean isRepeatedMode) {
        try {
            String savedKey = NotificationPreferencesManager.getSavedDataFromPreferences(
                    context, NotificationPreferencesManager.DORMANT_CONTENT_KEY, "0"
            );
            int value = 1;
            try {
                value = Integer.parseInt(savedKey) + 1;
            } catch (NumberFormatException ignored) {
            }
            if (value > dormantInterval) {
                value = isRepeatedMode ? 1 : -1;
            }
            NotificationPreferencesManager.saveInPreferences(
                    context, NotificationPreferencesManager.DORMANT_CONTENT_KEY, String.valueOf(value)
            );
            return value;
        } catch (Exception e) {
            return 1;
        }
    }
}
