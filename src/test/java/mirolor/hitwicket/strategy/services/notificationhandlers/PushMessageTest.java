/*
 * Feeds FCM-style intents straight to the messaging service's handleIntent and checks what is
 * posted, what is tracked and what a tap opens. A local HTTP server serves the launcher PNG as the
 * image a message can name, and an empty pn_foreground_state file in the files folder marks the
 * app as in the foreground. Plain data messages are drawn by the app, while messages carrying the
 * gcm.n.e marker are checked with the sdk_drawn tag; in the foreground neither posts a
 * notification.
 */
package mirolor.hitwicket.strategy.services.notificationhandlers;

import static mirolor.hitwicket.strategy.TestSupport.await;
import static mirolor.hitwicket.strategy.TestSupport.awaitEvent;
import static mirolor.hitwicket.strategy.TestSupport.containsAll;
import static mirolor.hitwicket.strategy.TestSupport.events;
import static mirolor.hitwicket.strategy.TestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import mirolor.hitwicket.strategy.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Job 10: push messages, as Play services delivers them to the service. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;
    private CustomFirebaseMessageService service;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Grants the notification permission first, since every background test expects a
        // notification to be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = app.getSystemService(NotificationManager.class);
        // Builds the service through Robolectric's lifecycle so that onCreate has run.
        service = Robolectric.buildService(CustomFirebaseMessageService.class).create().get();
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher_event.png"));
        // Port 0 takes a free port; tests read the chosen one back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/picture.png", exchange -> {
            // The declared length matches the bytes written.
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static Intent message(String... keyValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Reads keys and values in pairs, so an odd number of arguments would index past the end.
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        return intent;
    }

    private void foreground() throws Exception {
        // Creates the file empty; its presence alone marks the foreground.
        new FileOutputStream(new File(app.getFilesDir(), "pn_foreground_state")).close();
    }

    private long count(String... fragments) {
        // Counts logged events whose text holds every fragment.
        return events().stream().filter(line -> containsAll(line, fragments)).count();
    }

    @Test
    public void dataMessageInTheBackgroundIsPostedAndTrackedOnce() throws Exception {
        Intent message = message("google.message_id", "m1", "title", "Final over", "body", "Six needed",
                "channel_name", "Match", "tracker_id", "t9", "badge_count", "3", "color", "#FF8800",
                "notification_id", "42",
                "image_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png");

        service.handleIntent(message);
        // The same extras, message id m1 included, delivered a second time.
        service.handleIntent(message(message.getExtras()));

        // Posted under the numeric notification_id, 42.
        Notification posted = shadowOf(notifications).getNotification(42);
        assertNotNull(posted);
        // The second delivery added no notification.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Final over", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Six needed", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Match", notifications.getNotificationChannel(posted.getChannelId()).getName());
        // #FF8800 becomes an ARGB int with full alpha.
        assertEquals(0xFFFF8800, posted.color);
        assertEquals(3, posted.number);
        // The picture was fetched from the local server.
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE));
        awaitEvent("name=t9,", "action=notification_displayed");
        // The duplicate delivery is tracked as received only once.
        assertEquals(1, count("name=t9,", "action=notification_received"));
    }

    @Test
    public void aTapOnTheOlderOfTwoPushesOpensItsOwnData() throws Exception {
        service.handleIntent(message("google.message_id", "m6", "title", "First", "tracker_id", "t6"));
        // Neither push gives a notification_id, yet both stay posted, so the older one is found by
        // title.
        service.handleIntent(message("google.message_id", "m7", "title", "Second", "tracker_id", "t7"));

        Notification older = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "First".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        // Fires the older notification's content intent, and AppStart.open starts the activity
        // that it launched.
        older.contentIntent.send();
        AppStart.open(shadowOf(app).getNextStartedActivity());
        // The tap is tracked for t6, so the older push kept its own data.
        awaitEvent("name=t6,", "action=notification_tapped");
    }

    private static Intent message(Bundle extras) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras);
    }

    @Test
    public void bodyOrderAndBadIdStillShow() {
        // Several body keys at once; the description value wins, and the non-numeric
        // notification_id "abc" still posts.
        service.handleIntent(message("google.message_id", "m2", "title", "T", "description", "from description",
                "text", "from text", "message", "from message", "body", "from body", "notification_id", "abc"));

        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("from description", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void dataMessageInTheForegroundPostsNothing() throws Exception {
        foreground();
        service.handleIntent(message("google.message_id", "m3", "title", "Final over", "body", "Six needed",
                "tracker_id", "t3"));

        // In the foreground nothing is posted, but receipt is still tracked.
        assertEquals(0, shadowOf(notifications).size());
        awaitEvent("name=t3,", "action=notification_received");
    }

    @Test
    public void displayMarkerMessageIsDrawnByTheSdkInTheBackground() throws Exception {
        // gcm.n.e set to 1 marks a display message whose title and body come in the gcm.n keys.
        service.handleIntent(message("google.message_id", "m4", "gcm.n.e", "1", "gcm.n.title", "Toss won",
                "gcm.n.body", "Bat first?", "tracker_id", "t4"));

        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Toss won", posted.extras.getString(Notification.EXTRA_TITLE));
        // Both receipt and display carry the sdk_drawn tag.
        awaitEvent("name=t4,", "action=notification_received", "tag=sdk_drawn");
        awaitEvent("name=t4,", "action=notification_displayed", "tag=sdk_drawn");

        // A tap: Android starts the activity that the content intent names, with the intent it holds.
        posted.contentIntent.send();
        AppStart.open(shadowOf(app).getNextStartedActivity());
        // The tap on a marker message is also tagged sdk_drawn.
        awaitEvent("name=t4,", "action=notification_tapped", "tag=sdk_drawn");
    }

    @Test
    public void displayMarkerMessageInTheForegroundGoesToTheAppAndShowsNothing() throws Exception {
        foreground();
        service.handleIntent(message("google.message_id", "m5", "gcm.n.e", "1", "gcm.n.title", "Toss won",
                "gcm.n.body", "Bat first?", "tracker_id", "t5"));

        // In the foreground no notification is shown for a marker message.
        assertEquals(0, shadowOf(notifications).size());
        awaitEvent("name=t5,", "action=notification_received", "tag=sdk_drawn");
        // No display is tracked, only receipt.
        assertEquals(0, count("name=t5,", "action=notification_displayed"));
        // The service logs that it suppressed the notification.
        assertTrue(logs("HitwicketUnityActivity: CustomFirebaseMessageService").stream()
                .anyMatch(line -> line.startsWith("onMessageReceived: suppressed")));
    }
}
