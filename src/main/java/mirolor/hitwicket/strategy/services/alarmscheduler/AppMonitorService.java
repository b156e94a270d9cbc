/*
 * Runs as a started service whose lifetime marks the app as in use. A static flag tells the
 * scheduler it is alive. When the task is removed or the service is destroyed, it saves the
 * last-used time and schedules the next notification once.
 */
package mirolor.hitwicket.strategy.services.alarmscheduler;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AppMonitorService extends Service {

    /**
     * Process-wide and volatile, because AlarmSchedulerService reads it from other threads.
     */
    public static volatile boolean isRunning = false;
    private volatile boolean closeScheduled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        closeScheduled = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        scheduleOnClose("service_removed");
        stopSelf();
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        scheduleOnClose("service_destroyed");
        super.onDestroy();
    }

    /**
     * closeScheduled stops onTaskRemoved and the onDestroy that follows stopSelf from scheduling
     * twice.
     */
    private void scheduleOnClose(String origin) {
        if (closeScheduled) return;
        closeScheduled = true;
        NotificationPreferencesManager.saveLastUsedTime(this);
        AlarmSchedulerService.scheduleNextLocalNotification(this);
    }
}
