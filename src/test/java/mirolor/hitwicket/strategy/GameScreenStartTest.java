/*
 * Checks a cold start from the launcher. A tracker written to the on-disk queue before launch must
 * be sent once the game screen opens, as a deferred event with a timestamp and the queued user id.
 * The screen must also create a foreground marker file while it is shown. That file must be
 * removed after the activity is paused and stopped.
 */
package mirolor.hitwicket.strategy;

import static mirolor.hitwicket.strategy.TestSupport.await;
import static mirolor.hitwicket.strategy.TestSupport.awaitEvent;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import mirolor.hitwicket.strategy.services.analytics.PnTrackerQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

/** Job 1: the game screen opens from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenStartTest {

    @Test
    public void opensFromLauncherPublishesForegroundAndFlushesQueuedTrackers() throws Exception {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        // The queue is filled through its own append with a no-op callback, so the only way the
        // event can reach the analytics log is the flush done by the launch.
        new PnTrackerQueue(filesDir, (m, t) -> { }).append("queued_tap", "notification_tapped", null, null, "u7");

        ActivityController<Activity> controller = AppStart.launch(null);

        assertTrue(TestSupport.logs("HitwicketUnityActivity").contains("onCreate() completed"));
        File marker = new File(filesDir, "pn_foreground_state");
        await("the foreground marker", marker::exists);
        String event = awaitEvent("name=queued_tap", "delivery=deferred", "user_id=u7");
        assertTrue(event, event.contains("pn_ts="));

        controller.pause().stop();
        // Advances the main looper's clock by a second so that posts delayed up to that long run
        // before the marker is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("the marker to go", () -> !marker.exists());
    }
}
