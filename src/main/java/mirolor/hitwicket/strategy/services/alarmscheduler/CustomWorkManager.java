/*
 * A WorkManager job used when exact alarms are not allowed. In the background it sends the same
 * explicit broadcast an alarm would, so AndroidAlarmReceiver decides what to show. In the
 * foreground it restarts the cycle through scheduleLocalNotification with the saved user ids,
 * which also refreshes the last-used time.
 */
package mirolor.hitwicket.strategy.services.alarmscheduler;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class CustomWorkManager extends Worker {

    public CustomWorkManager(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean foreground = AlarmSchedulerService.isAppInForeground(getApplicationContext());
        if (!foreground) {
            Intent intent = new Intent(getApplicationContext(), AndroidAlarmReceiver.class);
            getApplicationContext().sendBroadcast(intent);
        } else {
            String userTypeIdString = NotificationPreferencesManager.getSavedDataFromPreferences(
                    getApplicationContext(), NotificationPreferencesManager.USER_TYPE_ID, ""
            );
            String userId = NotificationPreferencesManager.getSavedDataFromPreferences(
                    getApplicationContext(), NotificationPreferencesManager.USER_ID, ""
            );
            AlarmSchedulerService.scheduleLocalNotification(getApplicationContext(), userTypeIdString, userId);
        }
        // Success is returned in both branches, so WorkManager does not retry this work.
        return Result.success();
    }
}
