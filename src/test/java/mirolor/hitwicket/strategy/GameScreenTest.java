/*
 * Drives the game screen with launcher intents that carry notification or shortcut extras, then
 * reads the outcome from the analytics and Unity message logs through the shared helpers.
 * AppStart.launch copies each extras intent and its flags onto the real launcher intent. It then
 * opens the activity the alias targets, and controller.newIntent delivers later taps to the
 * running screen. Event lines are matched by text fragments, and a trailing comma after a name
 * keeps "name=promo" from matching a longer name that starts the same way.
 */
package mirolor.hitwicket.strategy;

import static mirolor.hitwicket.strategy.TestSupport.awaitEvent;
import static mirolor.hitwicket.strategy.TestSupport.events;
import static mirolor.hitwicket.strategy.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;


/** Jobs 2 and 3 (taps on notifications) and the game screen's side of job 4 (shortcut launches). */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    /**
     * Builds a bare intent with a single string extra; the launch helper uses it only as a carrier
     * of extras and flags.
     */
    private static Intent extras(String key, String value) {
        return new Intent().putExtra(key, value);
    }

    @Test
    public void tapOnAppDrawnNotificationSendsItsTracker() throws Exception {
        AppStart.launch(extras("NOTIFICATION_DATA", "{\"fb_tracker_daily\":\"promo\"}"));

        // The tracker's value in the notification JSON, not its key, becomes the event name: the
        // key fb_tracker_daily with value promo yields "name=promo". With no user id stored, the
        // test expects the literal user_id_null.
        String event = awaitEvent("name=promo,");
        assertTrue(event, event.contains("action=notification_tapped"));
        assertTrue(event, event.contains("params=push_notification"));
        assertTrue(event, event.contains("user_id=user_id_null"));
    }

    @Test
    public void newIntentTapsWithoutTrackerBadJsonOrEmptyValue() throws Exception {
        ActivityController<Activity> controller = AppStart.launch(null);

        // Three malformed taps on a running screen, each with its own expected event: JSON without
        // any fb_tracker key reports missing_tracker, text that is not JSON reports an error named
        // parsing_tap_notification, and a tracker with an empty value falls back to the name
        // "notification".
        controller.newIntent(extras("NOTIFICATION_DATA", "{\"other\":\"x\"}"));
        awaitEvent("name=missing_tracker,", "action=notification_tapped");

        controller.newIntent(extras("NOTIFICATION_DATA", "{not json"));
        awaitEvent("name=parsing_tap_notification,", "action=error");

        controller.newIntent(extras("NOTIFICATION_DATA", "{\"fb_tracker_x\":\"\"}"));
        awaitEvent("name=notification,", "action=notification_tapped");
    }

    @Test
    public void relaunchFromHistoryOrRestoredStateSendsNothing() throws Exception {
        // The first old tap comes from a relaunch out of Recent Apps, marked by the history flag;
        // the second comes from an activity set up with a saved-state bundle, as after a restore.
        // Neither may produce an event.
        Intent fromHistory = extras("NOTIFICATION_DATA", "{\"fb_tracker_a\":\"old_tap\"}")
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        AppStart.launch(fromHistory);
        Robolectric.buildActivity(HitwicketUnityPlayerActivity.class,
                extras("NOTIFICATION_DATA", "{\"fb_tracker_a\":\"old_tap\"}")).setup(new Bundle());
        // A later tap goes out behind anything the two launches might have queued.
        AppStart.launch(extras("NOTIFICATION_DATA", "{\"fb_tracker_a\":\"new_tap\"}"));

        // Waiting for new_tap first gives both earlier launches time to send anything they would,
        // so the scan that follows can prove old_tap never appeared.
        awaitEvent("name=new_tap,");
        for (String line : events()) {
            assertTrue(line, !line.contains("old_tap"));
        }
    }

    @Test
    public void tapOnSdkDrawnPushSendsTrackerIdTaggedSdkDrawn() throws Exception {
        // A push shown by the SDK is recognised by google.message_id; its tracker_id becomes the
        // event name, and the event is tagged sdk_drawn.
        ActivityController<Activity> controller = AppStart.launch(
                extras("google.message_id", "m1").putExtra("tracker_id", "t9"));
        String event = awaitEvent("name=t9,", "action=notification_tapped");
        assertTrue(event, event.contains("params=push_notification"));
        assertTrue(event, event.contains("tag=sdk_drawn"));

        // The same push path without tracker_id still reports a tap, named missing_tracker.
        controller.newIntent(extras("google.message_id", "m2"));
        awaitEvent("name=missing_tracker,", "tag=sdk_drawn");
    }

    @Test
    public void shortcutWithoutWebsiteSendsIdAloneAndAnEmptyIdNothing() throws Exception {
        ActivityController<Activity> controller = AppStart.launch(null);
        controller.newIntent(extras("shortcut_action", "shop"));
        // The empty id must send nothing, so exactly one Unity message is expected, and with no
        // website it carries the id alone, without a separator.
        controller.newIntent(extras("shortcut_action", ""));

        assertEquals(Collections.singletonList("UnitySendMessage QuickActionManager.OnShortcutTriggered: shop"),
                unityMessages());
    }

    @Test
    public void touchesReachTheNormalDispatch() throws Exception {
        Activity activity = AppStart.launch(null).get();
        View game = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        boolean[] seen = new boolean[1];
        // The assignment inside the lambda evaluates to true, so the listener consumes the event;
        // that is what makes dispatchTouchEvent return true when the touch reaches the game view.
        game.setOnTouchListener((v, e) -> seen[0] = true);
        int[] at = new int[2];
        game.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                at[0] + game.getWidth() / 2f, at[1] + game.getHeight() / 2f, 0);

        assertTrue(activity.dispatchTouchEvent(down));
        assertTrue(seen[0]);
    }
}
