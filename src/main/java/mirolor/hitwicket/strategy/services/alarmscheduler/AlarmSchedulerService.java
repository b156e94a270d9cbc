/*
 * Schedules the single pending alarm that fires AndroidAlarmReceiver for local notifications.
 * scheduleLocalNotification records the user ids and the last-used time, starts AppMonitorService
 * if needed, and then requests the next regular alarm. scheduleNextLocalNotification and
 * scheduleDormantLocalNotification load the config through NotificationConfigProvider and derive a
 * delay in seconds from it. Both cancel the existing alarm before notificationScheduler sets a new
 * one, and both build the same PendingIntent, so only one alarm slot exists. When exact alarms are
 * not permitted, the main process hands the delay to WorkManager, and its CustomWorkManager ends
 * in the same receiver.
 */
package mirolor.hitwicket.strategy.services.alarmscheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import mirolor.hitwicket.strategy.services.analytics.NotificationAnalyticsTracker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AlarmSchedulerService {

    /**
     * One background thread, so the preference writes and scheduling of overlapping calls run in
     * submission order and off the caller's thread.
     */
    private static final ExecutorService SCHEDULER_EXECUTOR = Executors.newSingleThreadExecutor();

    public static void scheduleLocalNotification(final Context context, final String userTypeId, final String userId) {
        // The queued task captures only the application context, not the caller's context, which
        // may be an Activity.
        final Context appContext = context.getApplicationContext();

        SCHEDULER_EXECUTOR.execute(() -> {
            try {
                NotificationPreferencesManager.saveInPreferences(appContext, NotificationPreferencesManager.USER_TYPE_ID, userTypeId);
                NotificationPreferencesManager.saveInPreferences(appContext, NotificationPreferencesManager.USER_ID, userId);

                // The start is skipped when this process already has a running monitor service;
                // the service's onCreate sets the flag.
                if (!AppMonitorService.isRunning) {
                    appContext.startService(new Intent(appContext, AppMonitorService.class));
                }

                // The last-used time is saved before scheduling, so the receiver measures elapsed
                // time from this call.
                NotificationPreferencesManager.saveLastUsedTime(appContext);
                scheduleNextLocalNotification(appContext);
            } catch (Exception e) {
                NotificationAnalyticsTracker.sendFirebaseTracker(
                        appContext, "pn_schedule_failed",
                        "exception_occurred" + e.getLocalizedMessage()
                );
            }
        });
    }

    public static void scheduleNextLocalNotification(Context context) {
        try {
            // The callback runs later on the provider's executor, so this catch covers only the
            // synchronous part of the request. A null config returns early and leaves any existing
            // alarm in place.
            NotificationConfigProvider.getNotificationConfigJSON(context, notificationObject -> {
                if (notificationObject == null) return;
                final int initialDelay = NotificationConfigProvider.getSchedulerTime(notificationObject);
                cancelAlarm(context);
                notificationScheduler(context, initialDelay);
            });
        } catch (Exception e) {
            e.printStackTrace();
            NotificationAnalyticsTracker.sendFirebaseTracker(
                    context, "pn_fetch_config", "fetch_exception_raised"
            );
        }
    }

    public static void scheduleDormantLocalNotification(Context context) {
        try {
            NotificationConfigProvider.getNotificationConfigJSON(context, notificationObject -> {
                if (notificationObject == null) return;
                // Spreads max_life scheduler intervals across dormant_intervals steps, using
                // integer division. With the defaults, 30 * 86400 / 15 = 172800 seconds, which is
                // two days between dormant notifications.
                int delay = (NotificationConfigProvider.getMaxTime(notificationObject)
                        * NotificationConfigProvider.getSchedulerTime(notificationObject))
                        / NotificationConfigProvider.getDormantInterval(notificationObject);
                cancelAlarm(context);
                notificationScheduler(context, delay);
            });
        } catch (Exception e) {
            e.printStackTrace();
            NotificationAnalyticsTracker.sendFirebaseTracker(
                    context, "pn_fetch_config", "fetch_exception_raised"
            );
        }
    }

    /**
     * Request code 0 and the same explicit receiver intent give every call the same PendingIntent
     * identity, which FLAG_UPDATE_CURRENT reuses, so a new alarm replaces the previous one instead
     * of adding a second.
     */
    static void notificationScheduler(Context context, int timeInSeconds) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, new Intent(context, AndroidAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        final long currentTime = System.currentTimeMillis();
        // The 1000L literal makes the multiplication long; in int arithmetic, delays above 2147483
        // seconds (about 24.8 days) would overflow.
        final long delayInMillis = timeInSeconds * 1000L;
        final long triggerTime = currentTime + delayInMillis;

        // From Android 12, exact alarms need the exact-alarm permission. A non-main process
        // without it gets an inexact alarm, which the system may defer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            } else if (NotificationAnalyticsTracker.isMainProcess(context)) {
                // Without exact-alarm permission, the main process falls back to WorkManager
                scheduleWorkManager(context, delayInMillis);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            }
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }

    /**
     * Builds a PendingIntent equal to the one in notificationScheduler, which is how AlarmManager
     * matches the alarm to cancel. Cancelling the PendingIntent as well makes the next
     * getBroadcast call create a fresh one.
     */
    static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, new Intent(context, AndroidAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * With a unique name and KEEP, this request is dropped while earlier work under the same name
     * is still pending, so the earlier delay stands. Enqueue failures are only printed.
     */
    private static void scheduleWorkManager(Context context, long delayMillis) {
        try {
            OneTimeWorkRequest alarmWorkRequest = new OneTimeWorkRequest.Builder(CustomWorkManager.class)
                    .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS).build();
            WorkManager.getInstance(context).enqueueUniqueWork(
                    "local_pn_alarm",
                    ExistingWorkPolicy.KEEP,
                    alarmWorkRequest
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the process as foreground once its lifecycle is at least STARTED. When the state is
     * lower or cannot be read, the answer falls back to whether AppMonitorService is running in
     * this process.
     */
    static boolean isAppInForeground(Context context) {
        try {
            Lifecycle.State currentState = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
            if (currentState.isAtLeast(Lifecycle.State.STARTED)) return true;
        } catch (Exception ignored) {
        }
        return AppMonitorService.isRunning;
    }
}
