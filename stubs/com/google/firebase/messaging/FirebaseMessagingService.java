// Stand-in for Firebase Cloud Messaging's service (Google's servers and Play services are out of
// reach here). A started service's RECEIVE intent goes to handleIntent on a background thread.
// A message that carries the display marker is drawn as a plain notification, as the SDK does,
// whose tap opens the app's launch intent with the message's extras less the display keys;
// any other message reaches onMessageReceived.
package com.google.firebase.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class FirebaseMessagingService extends Service {
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String FALLBACK_CHANNEL = "fcm_fallback_notification_channel";
    private static final AtomicInteger REQUEST_CODES = new AtomicInteger();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executor.execute(() -> {
            handleIntent(intent);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        if ("1".equals(extras.getString("gcm.n.e")) || "1".equals(extras.getString("gcm.notification.e"))) {
            drawNotification(new RemoteMessage(extras), extras);
        } else {
            onMessageReceived(new RemoteMessage(extras));
        }
    }

    private void drawNotification(RemoteMessage message, Bundle extras) {
        RemoteMessage.Notification content = message.getNotification();
        if (content == null) {
            return;
        }
        Bundle kept = new Bundle(extras);
        for (String key : extras.keySet()) {
            if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) {
                kept.remove(key);
            }
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName()).putExtras(kept);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                FALLBACK_CHANNEL, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(this, FALLBACK_CHANNEL)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(content.getTitle())
                .setContentText(content.getBody())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(
                        this, REQUEST_CODES.incrementAndGet(), open, PendingIntent.FLAG_IMMUTABLE))
                .build();
        manager.notify("FCM-Notification:" + System.currentTimeMillis(), 0, notification);
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
