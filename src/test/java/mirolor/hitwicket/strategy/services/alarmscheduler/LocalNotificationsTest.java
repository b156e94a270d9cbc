/*
 * Tests local notification scheduling and the alarm path with a fixed remote config. The config is
 * served from a temp file named by a system property, and the setUp method resets it before every
 * test. Each test seeds the shared store with a user type and a last-use time, then triggers the
 * app the way Android would: a scheduler call, a broadcast to the alarm receiver, a WorkManager
 * run or a service lifecycle call. It then awaits the notification, the analytics event or the
 * next exact alarm. Alarm times are checked against the wall clock with a one-minute tolerance.
 */
package mirolor.hitwicket.strategy.services.alarmscheduler;

import static mirolor.hitwicket.strategy.TestSupport.await;
import static mirolor.hitwicket.strategy.TestSupport.awaitEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import mirolor.hitwicket.strategy.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Jobs 7 (scheduling), 8 (the alarm), 9 (app closed) and 11 (badge), from the game's and Android's calls. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

    /**
     * Version 1.0.0, shown, a 86,400 s interval, 30-day life split into 15 dormant intervals,
     * repeating. Content for user type "2" has scheduled key "1" (titled, with tracker d1),
     * scheduled key "2" with an empty title, and one general entry. Tests derive variants by plain
     * string replacement, so these exact substrings must stay unique.
     */
    static final String CONFIG = "{\"version\":\"1.0.0\",\"show_notification\":true,\"scheduler_interval\":86400,"
            + "\"max_life\":30,\"dormant_intervals\":15,\"repeat_mode\":true,\"notification_config\":{\"channelId\":\"daily\"},"
            + "\"notification_content\":{\"2\":{\"scheduled_notification\":{\"1\":{\"title\":\"Match day\","
            + "\"description\":\"Your team is waiting\",\"notification_id\":\"coins_50\",\"intent_data\":{\"fb_tracker_d1\":\"d1\"}},"
            + "\"2\":{\"title\":\"\",\"description\":\"No title\"}},"
            + "\"general_notification\":{\"1\":{\"title\":\"We miss you\",\"description\":\"Come back\"}}}}}";
    /**
     * One day in milliseconds, matching the 86,400 s interval.
     */
    static final long DAY_MS = 86_400_000L;

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // This is static state; it is set to true again before every test because one test sets it
        // to false.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        remoteConfig(CONFIG);
    }

    /**
     * The config is stored as a JSON string under local_pn_config, not as a nested object.
     * Changing the system property between calls changes what the next fetch sees; clearing it
     * leaves no file to read.
     */
    static void remoteConfig(String localPnConfig) throws Exception {
        File template = File.createTempFile("remote-config", ".json");
        template.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(template)) {
            out.write(new JSONObject().put("local_pn_config", localPnConfig).toString().getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("firebase.remoteconfig.file", template.getPath());
    }

    /**
     * Returns the earliest pending alarm once any exists, failing after the await timeout.
     */
    private ShadowAlarmManager.ScheduledAlarm awaitAlarm() {
        await("an alarm", () -> alarms.peekNextScheduledAlarm() != null);
        return alarms.peekNextScheduledAlarm();
    }

    /**
     * The expected time is taken when this runs, after the alarm was set, so a 60,000 ms window
     * absorbs the gap. The alarm's pending intent must target AndroidAlarmReceiver.
     */
    private void assertAlarmIn(long delayMs, ShadowAlarmManager.ScheduledAlarm alarm) {
        long expected = System.currentTimeMillis() + delayMs;
        assertTrue("alarm at " + alarm.getTriggerAtMs() + ", expected about " + expected,
                Math.abs(alarm.getTriggerAtMs() - expected) < 60_000);
        assertEquals(AndroidAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Backdates the last use by msAgo, delivers the receiver's broadcast and runs the main looper
     * once. The returned list holds only what was posted by then; tests that expect a notification
     * still await it.
     */
    private List<Notification> fireAlarmWithLastUse(long msAgo) {
        NotificationSharedStore.putLong(app, NotificationPreferencesManager.LAST_SAVED_STATE, System.currentTimeMillis() - msAgo);
        app.sendBroadcast(new Intent(app, AndroidAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void scheduleSavesIdsStartsMonitorAndSetsExactAlarm() throws Exception {
        long before = System.currentTimeMillis();
        AlarmSchedulerService.scheduleLocalNotification(app, "2", "u42");

        assertAlarmIn(DAY_MS, awaitAlarm());
        assertEquals("2", NotificationPreferencesManager.getSavedDataFromPreferences(app, "user_type_id", null));
        assertEquals("u42", NotificationPreferencesManager.getSavedDataFromPreferences(app, "user_id", null));
        assertTrue(NotificationPreferencesManager.getLastUsedTime(app) >= before);
        assertEquals(AppMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(NotificationSharedStore.getString(app, NotificationPreferencesManager.LOCAL_CONFIG_KEY, null));
    }

    @Test
    public void configRules_otherVersionOrHiddenSetsNoAlarm_failedFetchUsesCache() throws Exception {
        // A config of another version and one with show_notification false are each fetched and
        // refused, so neither reaches the cache.
        remoteConfig(CONFIG.replace("1.0.0", "2.0.0"));
        AlarmSchedulerService.scheduleNextLocalNotification(app);
        remoteConfig(CONFIG.replace("\"show_notification\":true", "\"show_notification\":false"));
        AlarmSchedulerService.scheduleNextLocalNotification(app);
        // Both were refused, so nothing was cached: a failed fetch now finds no config either.
        System.clearProperty("firebase.remoteconfig.file");
        AlarmSchedulerService.scheduleNextLocalNotification(app);
        // Nothing becomes true to await here, so the test sleeps to let background scheduling
        // finish before asserting no alarm was set.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());

        // With a cached config whose interval is 600 s, a fetch that finds no file must fall back
        // to the cache: the alarm lands 600,000 ms out.
        NotificationSharedStore.putString(app, NotificationPreferencesManager.LOCAL_CONFIG_KEY,
                CONFIG.replace("86400", "600"));
        AlarmSchedulerService.scheduleNextLocalNotification(app);
        assertAlarmIn(600_000L, awaitAlarm());
    }

    @Test
    public void withoutExactAlarmsWorkManagerRunsTheAlarmPath() throws Exception {
        // WorkManager must be in test mode before the app enqueues work; without exact alarms the
        // app is expected to enqueue unique work named local_pn_alarm instead.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        NotificationSharedStore.putString(app, "user_type_id", "2");

        AlarmSchedulerService.scheduleNextLocalNotification(app);
        WorkManager workManager = WorkManager.getInstance(app);
        await("the fallback work", () -> {
            try {
                return !workManager.getWorkInfosForUniqueWork("local_pn_alarm").get().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        WorkInfo work = workManager.getWorkInfosForUniqueWork("local_pn_alarm").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());

        // Last use a day and a minute ago, so the work has a notification due when it runs.
        NotificationSharedStore.putLong(app, NotificationPreferencesManager.LAST_SAVED_STATE,
                System.currentTimeMillis() - DAY_MS - 60_000);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // Marks the initial delay as met, so the test driver runs the enqueued work now and the
        // alarm path posts.
        driver.setInitialDelayMet(work.getId());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        await("the notification", () -> shadowOf(notifications).size() == 1);
    }

    @Test
    public void alarmPostsScheduledNotificationAndSetsTheNextAlarm() throws Exception {
        NotificationSharedStore.putString(app, "user_type_id", "2");

        // One interval and a minute since last use selects scheduled key "1": the titled entry,
        // its channel from notification_config and its tracker d1 in the pn_sent event.
        fireAlarmWithLastUse(DAY_MS + 60_000);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        await("the notification", () -> shadowOf(notifications).size() == 1);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Match day", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your team is waiting", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("daily", posted.getChannelId());
        String sent = awaitEvent("name=d1,", "action=pn_sent");
        assertTrue(sent, sent.contains("params=push_notification"));
        assertAlarmIn(DAY_MS, awaitAlarm());
    }

    @Test
    public void alarmFiredEarlyOnlyRearmsForTheTimeLeft() throws Exception {
        NotificationSharedStore.putString(app, "user_type_id", "2");

        // Last use 36,000,000 ms (10 h) ago against a 86,400,000 ms interval: nothing is posted,
        // and the next alarm is set for the 50,400,000 ms (14 h) left.
        List<Notification> posted = fireAlarmWithLastUse(36_000_000L);

        assertAlarmIn(50_400_000L, awaitAlarm());
        assertTrue(posted.isEmpty());
    }

    @Test
    public void dormantUserGetsGeneralContentAndCounterAdvances() throws Exception {
        NotificationSharedStore.putString(app, "user_type_id", "2");

        // Forty days exceeds the 30-day max_life, so the user counts as dormant and gets the
        // general entry; the dormant counter goes from unset to "1".
        fireAlarmWithLastUse(40 * DAY_MS);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        await("the notification", () -> shadowOf(notifications).size() == 1);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("We miss you", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1", NotificationSharedStore.getString(app, NotificationPreferencesManager.DORMANT_CONTENT_KEY, null));
        // max_life 30 * 86400 s / 15 dormant intervals = two days.
        assertAlarmIn(2 * DAY_MS, awaitAlarm());
    }

    @Test
    public void dormantCounterWrapsInRepeatModeAndStopsOtherwise() throws Exception {
        NotificationSharedStore.putString(app, "user_type_id", "2");
        // Starting the counter at 15, equal to dormant_intervals, puts it at the end of its range;
        // with repeat_mode on, the next firing wraps it to "1" and still posts.
        NotificationSharedStore.putString(app, NotificationPreferencesManager.DORMANT_CONTENT_KEY, "15");
        fireAlarmWithLastUse(40 * DAY_MS);
        await("the counter to wrap", () -> "1".equals(
                NotificationSharedStore.getString(app, NotificationPreferencesManager.DORMANT_CONTENT_KEY, null)));
        await("the first dormant notification", () -> shadowOf(app.getSystemService(NotificationManager.class)).size() == 1);

        // The same start with repeat_mode off must set the counter to "-1" and post nothing and
        // set no alarm.
        remoteConfig(CONFIG.replace("\"repeat_mode\":true", "\"repeat_mode\":false"));
        NotificationSharedStore.putString(app, NotificationPreferencesManager.DORMANT_CONTENT_KEY, "15");
        // Earlier alarms and notifications are cleared first, so the null and zero checks below
        // see only the second firing.
        alarms.getScheduledAlarms().forEach(a -> app.getSystemService(AlarmManager.class).cancel(a.operation));
        app.getSystemService(NotificationManager.class).cancelAll();
        fireAlarmWithLastUse(40 * DAY_MS);
        await("the counter to stop", () -> "-1".equals(
                NotificationSharedStore.getString(app, NotificationPreferencesManager.DORMANT_CONTENT_KEY, null)));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void contentWithoutTitleIsReportedNotShown() throws Exception {
        NotificationSharedStore.putString(app, "user_type_id", "2");

        // Two intervals and a minute since last use select scheduled key "2", whose title is
        // empty; the test expects an ln_empty_pn event and no posted notification.
        fireAlarmWithLastUse(2 * DAY_MS + 60_000);

        awaitEvent("name=ln_empty_pn,");
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void alarmInTheForegroundDoesNothing() throws Exception {
        NotificationSharedStore.putString(app, "user_type_id", "2");
        // An empty marker file is enough: the test expects its presence alone to make the alarm
        // path stay silent.
        new FileOutputStream(new File(app.getFilesDir(), "pn_foreground_state")).close();

        List<Notification> posted = fireAlarmWithLastUse(DAY_MS + 60_000);
        // As with other negative checks, a short sleep lets background work finish before
        // asserting that nothing happened.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(posted.isEmpty());
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(TestSupport.events().isEmpty());
    }

    @Test
    public void monitorServiceSavesLastUseAndSchedulesWhenTheTaskGoes() throws Exception {
        ServiceController<AppMonitorService> controller = Robolectric.buildService(AppMonitorService.class).create();
        assertTrue(AppMonitorService.isRunning);

        // Removing the task must save the last-use time as now and schedule the next alarm one
        // interval ahead.
        controller.get().onTaskRemoved(null);
        long saved = NotificationPreferencesManager.getLastUsedTime(app);
        assertTrue(System.currentTimeMillis() - saved < 5_000);
        assertAlarmIn(DAY_MS, awaitAlarm());

        // Destroying the service clears the running flag but must not touch the saved time.
        controller.destroy();
        assertTrue(!AppMonitorService.isRunning);
        assertEquals(saved, NotificationPreferencesManager.getLastUsedTime(app));
    }
}
