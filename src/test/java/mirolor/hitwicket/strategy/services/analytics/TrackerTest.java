/*
 * Checks that tracker calls log Analytics events at once in the main process, and that in the
 * ":pn" process they are only written to the queue file. A later flush in the main process then
 * logs them with delivery=deferred and the user id captured when they were queued. The test
 * switches the process name through Robolectric and clears the tracker's cached static so the new
 * name is read, and it reads logged events through TestSupport.events().
 */
package mirolor.hitwicket.strategy.services.analytics;

import static mirolor.hitwicket.strategy.TestSupport.await;
import static mirolor.hitwicket.strategy.TestSupport.awaitEvent;
import static mirolor.hitwicket.strategy.TestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import mirolor.hitwicket.strategy.services.alarmscheduler.NotificationPreferencesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Job 12: trackers go straight to Analytics in the main process, through the queue from :pn. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the next calls as the named process would (the answer is kept per process). */
    private void inProcess(String name) {
        ShadowApplication.setProcessName(name);
        // Clearing the cached answer makes the tracker work out the process again from the name
        // set above.
        ReflectionHelpers.setStaticField(NotificationAnalyticsTracker.class, "isMainProcess", null);
    }

    @Test
    public void mainProcessSendsEventsWithActionParamsTagAndUser() throws Exception {
        inProcess(app.getPackageName());
        // The empty fb_tracker_a value is passed over, and bonus, the value of fb_tracker_b,
        // becomes the event name.
        NotificationAnalyticsTracker.sendTracker(app,
                new JSONObject("{\"fb_tracker_a\":\"\",\"fb_tracker_b\":\"bonus\"}"), "pn_sent", "push_notification");
        // With no fb_tracker key, the event is logged as missing_tracker.
        NotificationAnalyticsTracker.sendTracker(app, new JSONObject("{\"other\":\"x\"}"), "pn_sent");
        // Saved after the first two calls, so only the third event carries u9 and the first two
        // show user_id_null.
        NotificationPreferencesManager.saveInPreferences(app, NotificationPreferencesManager.USER_ID, "u9");
        NotificationAnalyticsTracker.sendFirebaseTracker(app, "t1", "notification_received", "push_notification", "sdk_drawn");

        assertEquals(List.of(
                "Logging event: name=bonus, params={action=pn_sent, params=push_notification, user_id=user_id_null}",
                "Logging event: name=missing_tracker, params={action=pn_sent, user_id=user_id_null}",
                "Logging event: name=t1, params={action=notification_received, params=push_notification, tag=sdk_drawn, user_id=u9}"),
                events());
    }

    @Test
    public void pnProcessQueuesAndTheMainProcessSendsThemDeferred() throws Exception {
        inProcess(app.getPackageName() + ":pn");
        NotificationPreferencesManager.saveInPreferences(app, NotificationPreferencesManager.USER_ID, "u5");
        NotificationAnalyticsTracker.sendFirebaseTracker(app, "t2", "notification_received", "push_notification", "sdk_drawn");
        // The event name comes from the fb_tracker_x value, x1.
        NotificationAnalyticsTracker.sendTracker(app, new JSONObject("{\"fb_tracker_x\":\"x1\"}"), "pn_sent");

        // Nothing reaches Analytics from the :pn process.
        assertTrue(events().isEmpty());
        List<String> lines = Files.readAllLines(new File(app.getFilesDir(), PnTrackerQueue.QUEUE_FILE).toPath());
        assertEquals(2, lines.size());
        // One queued line per call; the first holds the tracker fields tab-separated and ends with
        // u5, the user at queue time.
        assertTrue(lines.get(0), lines.get(0).startsWith("E\t") && lines.get(0).endsWith("\tt2\tnotification_received\tpush_notification\tsdk_drawn\tu5"));

        inProcess(app.getPackageName());
        // A different user in the main process; the deferred events must still show u5.
        NotificationPreferencesManager.saveInPreferences(app, NotificationPreferencesManager.USER_ID, "u6");
        boolean[] after = new boolean[1];
        PnTrackerFlusher.flushAsync(app);
        // The callback runs after the flush and records whether both queued events have been
        // logged by then.
        PnTrackerFlusher.runAfterFlush(app, () -> after[0] = events().size() == 2);
        await("the flush", () -> after[0]);
        String first = events().get(0);
        // Params appear in key order, with delivery=deferred and the original queue time as pn_ts.
        assertTrue(first, first.startsWith("Logging event: name=t2, params={action=notification_received, delivery=deferred, params=push_notification, pn_ts="));
        assertTrue(first, first.endsWith("tag=sdk_drawn, user_id=u5}"));
        awaitEvent("name=x1,", "action=pn_sent", "delivery=deferred", "user_id=u5");
    }
}
