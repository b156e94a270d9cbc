/*
 * Builds and posts one Android notification from a title, a message, click data and a JSON config
 * of display options. showNotification reads each option from the config with a default, recreates
 * the notification channel, and makes a PendingIntent that reopens the Unity activity with the
 * type and data as extras. It then styles the notification, possibly with an image or large icon
 * fetched over HTTP on a shared thread pool with a time limit. Badge numbers and fallback
 * notification IDs come from the preferences manager. A display event goes to the analytics
 * tracker only when notifications are permitted.
 */
package mirolor.hitwicket.strategy.services.notification;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import mirolor.hitwicket.strategy.HitwicketUnityPlayerActivity;
import mirolor.hitwicket.strategy.services.alarmscheduler.NotificationPreferencesManager;
import mirolor.hitwicket.strategy.services.analytics.NotificationAnalyticsTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class NotificationDisplayService {
    /**
     * A cached pool gives each fetch that finds no idle thread a new one, so a fetch abandoned
     * after a timeout does not hold up later fetches.
     */
    private static final ExecutorService MEDIA_FETCH_EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Upper bound on how long getBitmapFromUrl waits for the result. The connect and read timeouts
     * inside the task are each 2000 ms as well.
     */
    private static final long BITMAP_FETCH_TIMEOUT_MS = 2000;
    public static final String NOTIFICATION_TYPE_LOCAL = "local_pn";
    public static final String NOTIFICATION_TYPE_SERVER = "server_pn";
    /**
     * Intent extra key for the notification type. NOTIFICATION_DATA below is the key for the JSON
     * data string.
     */
    private static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_MESSAGE = "description";
    public static final String NOTIFICATION_REWARD = "notification_id";
    public static final String NOTIFICATION_DATA = "NOTIFICATION_DATA";
    /**
     * Fallback channel ID, used when the config has no channelId or only whitespace.
     */
    private static final String CHANNEL_ID = "local_pn_channel_id";
    public static final String CHANNEL_NAME = "General Notification";
    private static final String NOTIFICATION_SOUND_FILENAME = "App Generated";
    public static final String LOCAL_NOTIFICATION_REWARD_TYPE = "ln_reward_type";
    public static final String NOTIFICATION_INTENT_DATA = "intent_data";

    /**
     * The channel argument is the channel's display name; the channel ID comes from the config.
     * Nothing is posted when show_notification is false, or when both title and message are null
     * or blank, e.g. title " " with message null.
     */
    public static void showNotification(Context context, String channel, String title, String message, JSONObject data, JSONObject androidConfig, String notificationType) {
        // A null or empty config becomes an empty object, so every opt call below falls back to
        // its default.
        if (androidConfig == null || androidConfig.length() == 0) { androidConfig = new JSONObject(); }
        if (!androidConfig.optBoolean("show_notification", true)) return;
        boolean isTitleEmpty = title == null || title.trim().isEmpty();
        boolean isMessageEmpty = message == null || message.trim().isEmpty();
        if (isTitleEmpty && isMessageEmpty) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = getChannelId(androidConfig);
        String group = androidConfig.optString("group", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the channel is deleted and created again on every call. That way
            // importance, lights, vibration, colour and badge setting come from this call's
            // config; creating an existing channel again would keep its earlier importance.
            notificationManager.deleteNotificationChannel(channelId);
        }
        int badgeCount = androidConfig.optInt("badge_count", 0);
        // A positive badge_count turns badges on by itself. badge_count 3 gives true even with
        // show_badge false, while badge_count 0 needs show_badge true.
        boolean showBadge = badgeCount > 0 || androidConfig.optBoolean("show_badge", false);
        createNotificationChannelIfNeeded(notificationManager, channel, androidConfig, channelId, null, showBadge);
        PendingIntent pendingIntent = createNotificationIntent(context, data, notificationType);
        int notificationCount = 0;
        // Stays 0 when badges are off, so setNumber(0) is used and ShortcutBadger is not called.
        if (showBadge) { notificationCount = NotificationPreferencesManager.getNotificationCount(context, badgeCount); }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(getIconResource(context, androidConfig.optString("smallIcon")))
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(getNotificationPriority(androidConfig.optString("priority")))
                .setAutoCancel(androidConfig.optBoolean("autoCancel", true))
                .setNumber(notificationCount)
                .setContentIntent(pendingIntent);
        // Sets the launcher icon count through ShortcutBadger to the same number shown on the
        // notification.
        if (showBadge) { ShortcutBadger.applyCount(context, notificationCount); }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channelRef = notificationManager.getNotificationChannel(channelId);
            if (channelRef != null) { channelRef.setShowBadge(true); }
        }

        // BigTextStyle lets a long message expand. It is replaced below by BigPictureStyle when an
        // image loads.
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        if (!group.trim().isEmpty()) { notificationBuilder.setGroup(group); }
        String colorStr = androidConfig.optString("color", "");
        // The same colour string sets the accent here and the light colour in
        // createNotificationChannelIfNeeded. parseColor expects forms such as #RRGGBB or
        // #AARRGGBB.
        if (!colorStr.trim().isEmpty()) { notificationBuilder.setColor(Color.parseColor(colorStr)); }
        notificationBuilder.setOngoing(androidConfig.optBoolean("set_ongoing", false));
        notificationBuilder.setSilent(androidConfig.optBoolean("set_silent", false));

        // Blocks the calling thread for up to 2000 ms. A missing imageUrl gives an empty string,
        // which returns null at once.
        Bitmap bitmap = getBitmapFromUrl(androidConfig.optString("imageUrl"));
        if (bitmap != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(message));
        } else if (androidConfig.optBoolean("show_large_icon", false)) {
            Bitmap largeIcon = getBitmapFromUrl(androidConfig.optString("large_icon"));
            if (largeIcon == null) { largeIcon = getAppIconBitmap(context); }
            if (largeIcon != null) { notificationBuilder.setLargeIcon(largeIcon); }
        }

        // A non-negative android_notification_id makes this notification replace any earlier one
        // with the same ID. -1 (the default) or any other negative value takes the next ID from
        // the preferences manager.
        int notificationId = androidConfig.optInt("android_notification_id", -1);
        if (notificationId < 0) {
            notificationId = NotificationPreferencesManager.getNextNotificationId(context);
        }

        // notify runs whether or not notifications are permitted; the permission check only gates
        // the analytics event.
        notificationManager.notify(notificationId, notificationBuilder.build());
        if(isNotificationPermissionGranted(context)) {
            NotificationAnalyticsTracker.sendTracker(context, data, "notification_displayed", "push_notification");
        }
    }

    /**
     * optString returns the fallback only when the key is absent, so a present but blank value is
     * caught by the trim check, e.g. " " becomes local_pn_channel_id.
     */
    private static String getChannelId(JSONObject androidConfig) {
        String channelId = androidConfig.optString("channelId", CHANNEL_ID);
        return channelId.trim().isEmpty() ? CHANNEL_ID : channelId;
    }

    /**
     * Does nothing below API 26. The channel name shown to the user is the channel argument. A
     * custom sound is set only when soundUri is non-null; otherwise no sound is set here.
     */
    private static void createNotificationChannelIfNeeded(
            NotificationManager manager,
            String channel,
            JSONObject config,
            String channelId,
            Uri soundUri,
            boolean showBadge
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The importance follows the configured priority: PRIORITY_MIN..MAX (-2..2) map to
            // IMPORTANCE_MIN..MAX (1..5), so the default priority keeps the default sound.
            NotificationChannel channelObj = new NotificationChannel(
                    channelId,
                    channel,
                    NotificationManager.IMPORTANCE_DEFAULT + getNotificationPriority(config.optString("priority"))
            );
            // Lights and vibration are on when the config leaves them out.
            channelObj.enableLights(config.optBoolean("lights", true));
            channelObj.enableVibration(config.optBoolean("vibration", true));

            String colorStr = config.optString("color", "");
            if (!colorStr.trim().isEmpty()) {
                channelObj.setLightColor(Color.parseColor(colorStr));
            }

            if (soundUri != null) {
                channelObj.setSound(soundUri,
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                .build());
            }
            channelObj.setShowBadge(showBadge);
            manager.createNotificationChannel(channelObj);
        }
    }

    /**
     * A tap reopens HitwicketUnityPlayerActivity. With NEW_TASK plus CLEAR_TOP, activities above
     * an existing instance are cleared instead of a new instance being stacked on top.
     */
    private static PendingIntent createNotificationIntent(Context context, JSONObject data, String notificationType) {
        Intent intent = new Intent(context, HitwicketUnityPlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(NOTIFICATION_TYPE, notificationType);
        // data must be non-null. Its JSON text travels as a string extra under NOTIFICATION_DATA
        // and also feeds the request code below.
        String dataJson = data.toString();
        intent.putExtra(NOTIFICATION_DATA, dataJson);
        // API 31 and later require a mutability flag. FLAG_IMMUTABLE means the receiver cannot
        // fill in or change the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code follows the extras, so notifications with different data keep their own
        // PendingIntents; FLAG_UPDATE_CURRENT only rewrites one that carries the same extras.
        return PendingIntent.getActivity(context, (notificationType + dataJson).hashCode(), intent, flags);
    }

    /**
     * getIdentifier returns 0 for an unknown or empty name, e.g. a config without smallIcon. The
     * app's icon from ApplicationInfo is then used instead.
     */
    private static int getIconResource(Context context, String iconName) {
        int iconResource = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (iconResource != 0) { return iconResource; }
        return context.getApplicationInfo().icon;
    }

    /**
     * Unknown strings map to PRIORITY_DEFAULT, and so does the empty string that optString returns
     * for a missing key. Matching is case-sensitive, so "High" also maps to the default.
     */
    private static int getNotificationPriority(String priority) {
        switch (priority) {
            case "min":
                return NotificationCompat.PRIORITY_MIN;
            case "low":
                return NotificationCompat.PRIORITY_LOW;
            case "high":
                return NotificationCompat.PRIORITY_HIGH;
            case "max":
                return NotificationCompat.PRIORITY_MAX;
            case "default":
            default:
                return NotificationCompat.PRIORITY_DEFAULT;
        }
    }

    /**
     * Returns null for a blank URL, a failed or slow fetch, or data BitmapFactory cannot decode.
     */
    public static Bitmap getBitmapFromUrl(String urlString) {
        if (urlString == null || urlString.trim().isEmpty())
            return null;
        AtomicReference<HttpURLConnection> connectionRef = new AtomicReference<>();
        // The download runs on the pool so the wait below can be bounded. The connection is
        // published through connectionRef so the waiting thread can close it.
        Future<Bitmap> future = MEDIA_FETCH_EXECUTOR.submit(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connectionRef.set(connection);
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.connect();
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } finally {
                // Disconnecting in finally releases the connection after decoding or after any
                // failure.
                if (connection != null)
                    connection.disconnect();
            }
        });

        try {
            // A null from decodeStream for undecodable data passes straight through.
            return future.get(BITMAP_FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // On timeout the connection is closed from this thread and the task is interrupted,
            // because a read blocked on a socket does not react to interruption alone.
            // connectionRef can still be null if the task had not opened the connection yet.
            HttpURLConnection connection = connectionRef.get();
            if (connection != null)
                connection.disconnect();
            future.cancel(true);
            return null;
        } catch (Exception e) {
            // An ExecutionException (bad URL, HTTP error or IO failure) and an interruption also
            // give null.
            return null;
        }
    }

    /**
     * Returns null, meaning no custom sound, when sound is missing, blank or the literal default.
     * A file already saved under the same name is reused without looking at the URL, so a
     * different sound needs a different sound_file_name.
     */
    private static Uri getSoundUri(Context context, JSONObject androidConfig) {
        String soundUrl = androidConfig.optString("sound", "");
        String filename = androidConfig.optString("sound_file_name", NOTIFICATION_SOUND_FILENAME);
        if (soundUrl.trim().isEmpty() || soundUrl.equals("default")) {
            return null;
        }
        File soundFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS), filename);
        if (!soundFile.exists()) {
            soundFile = downloadAndSaveSound(context, soundUrl, filename);
        }
        return (soundFile != null && soundFile.exists()) ? Uri.fromFile(soundFile) : null;
    }

    /**
     * Streams the response in 4 KB chunks into the notifications folder of the app's external
     * files directory. Any exception, including an HTTP error status raised by getInputStream,
     * gives null.
     */
    private static File downloadAndSaveSound(Context context, String soundUrl, String filename) {
        File soundFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS), filename);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(soundUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            connection.connect();

            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(soundFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            return soundFile.exists() ? soundFile : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Draws the app icon into a new ARGB_8888 bitmap at the drawable's intrinsic size. Any failure
     * returns null, such as a drawable without an intrinsic size, which makes createBitmap throw.
     */
    public static Bitmap getAppIconBitmap(Context context) {
        try
        {
            PackageManager pm = context.getPackageManager();
            Drawable appIconDrawable = pm.getApplicationIcon(context.getApplicationInfo());
            Bitmap bitmap = Bitmap.createBitmap(appIconDrawable.getIntrinsicWidth(), appIconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            appIconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            appIconDrawable.draw(canvas);
            return bitmap;
        }
        catch (Exception e) {}
        return null;
    }

    /**
     * From API 33 the runtime POST_NOTIFICATIONS permission decides. Earlier versions have no such
     * permission, so the app's notification setting is used instead.
     */
    private static boolean isNotificationPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
