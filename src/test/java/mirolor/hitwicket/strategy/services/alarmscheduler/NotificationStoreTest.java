/*
 * Tests the notification helpers against the app's files dir without opening any screen. It covers
 * the badge counter and notification ids, the one-time migration from the old shared preferences,
 * and recovery from a corrupt JSON store file. It also checks that a throwing edit leaves that
 * file byte for byte unchanged. The last test walks config lookups over the shared config string
 * from LocalNotificationsTest.
 */
package mirolor.hitwicket.strategy.services.alarmscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 11 (the badge count) and the rules of the shared store and the config lookups. */
@RunWith(RobolectricTestRunner.class)
public class NotificationStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void badgeCountIdsAndReset() {
        // With 0 the stored badge count is incremented and returned: 1, then 2.
        assertEquals(1, NotificationPreferencesManager.getNotificationCount(app, 0));
        assertEquals(2, NotificationPreferencesManager.getNotificationCount(app, 0));
        // A nonzero argument is returned as the new count instead of incrementing.
        assertEquals(7, NotificationPreferencesManager.getNotificationCount(app, 7));

        assertEquals(1, NotificationPreferencesManager.getNextNotificationId(app));
        // Storing 9999 as the last id still gives 1, so the id starts over rather than passing
        // that value.
        NotificationSharedStore.putInt(app, NotificationPreferencesManager.KEY_NOTIFICATION_ID, 9999);
        assertEquals(1, NotificationPreferencesManager.getNextNotificationId(app));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.notify(3, new Notification());
        // Resetting sets the stored badge to 0 and also removes posted notifications, including
        // the one with id 3.
        NotificationPreferencesManager.resetNotificationCount(app);
        assertEquals(0, NotificationSharedStore.getInt(app, NotificationPreferencesManager.KEY_BADGE_COUNT, -1));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void firstUseMigratesTheOldPreferences() {
        // Seeds the old preferences file before the store is first used; commit writes
        // synchronously, so the data is there when the store migrates.
        app.getSharedPreferences("LocalPNRemoteConfig", Context.MODE_PRIVATE).edit()
                .putString("user_type_id", "3").putLong("LAST_SAVED_STATE", 1234L).putInt("badge_count", 4)
                .putString("unrelated", "x").commit();

        assertEquals("3", NotificationSharedStore.getString(app, "user_type_id", null));
        assertEquals(1234L, NotificationSharedStore.getLong(app, "LAST_SAVED_STATE", 0L));
        // The migrated badge_count of 4 is incremented to 5, showing it was carried over.
        assertEquals(5, NotificationPreferencesManager.getNotificationCount(app, 0));
        // A key outside the known set is not copied.
        assertNull(NotificationSharedStore.getString(app, "unrelated", null));
    }

    @Test
    public void corruptFileResetsAndFailedMutationKeepsTheFile() throws Exception {
        File file = new File(app.getFilesDir(), "pn_shared_state.json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes text that is not valid JSON; reads must return the caller's default and the
            // next write must start a fresh object.
            out.write("{torn".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("d", NotificationSharedStore.getString(app, "user_id", "d"));
        NotificationSharedStore.putString(app, "user_id", "u1");
        assertEquals("u1", NotificationSharedStore.getString(app, "user_id", null));

        byte[] before = Files.readAllBytes(file.toPath());
        // The mutation changes the JSON and then throws; the file must keep its earlier bytes, so
        // the change is not written.
        NotificationSharedStore.edit(app, json -> {
            json.put("user_id", "u2");
            throw new IllegalStateException("mutation failed");
        });
        // editForInt returns the given fallback, -1, when its mutation throws.
        assertEquals(-1, NotificationSharedStore.editForInt(app, -1, json -> {
            throw new IllegalStateException("mutation failed");
        }));
        assertEquals(new String(before, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void contentLookupFollowsTypeThenKindThenKey() throws Exception {
        JSONObject config = new JSONObject(LocalNotificationsTest.CONFIG);

        // Lookup goes by user type, then kind of content, then numeric key: type "2", scheduled,
        // key 1 is the titled entry.
        assertEquals("Match day", NotificationConfigProvider
                .getNotificationContent(config, "scheduled_notification", "2", 1).getString("title"));
        assertNotNull(NotificationConfigProvider.getNotificationContent(config, "general_notification", "2", 1));
        // A missing key, a kind absent from the config, and a user type absent from it each give
        // null.
        assertNull(NotificationConfigProvider.getNotificationContent(config, "scheduled_notification", "2", 3));
        assertNull(NotificationConfigProvider.getNotificationContent(config, "dormant_notification", "2", 1));
        assertNull(NotificationConfigProvider.getNotificationContent(config, "scheduled_notification", "1", 1));
        // Once show_notification is false, even a present entry gives null.
        assertNull(NotificationConfigProvider.getNotificationContent(
                config.put("show_notification", false), "scheduled_notification", "2", 1));
        // A config without an interval falls back to the default scheduler time.
        assertEquals(NotificationConfigProvider.DEFAULT_SCHEDULER_TIME,
                NotificationConfigProvider.getSchedulerTime(new JSONObject()));
    }
}
