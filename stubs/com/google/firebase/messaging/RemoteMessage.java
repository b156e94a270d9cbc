// Stand-in for Firebase Cloud Messaging's message: the data are the app's own keys of the
// delivered extras; the notification part comes from the SDK's gcm.n.* keys.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !isReserved(key)) {
                data.put(key, (String) value);
            }
        }
        String title = pick(extras, "gcm.n.title", "gcm.notification.title");
        String body = pick(extras, "gcm.n.body", "gcm.notification.body");
        notification = title != null || body != null ? new Notification(title, body) : null;
    }

    private static boolean isReserved(String key) {
        return key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                || key.equals("message_type") || key.equals("collapse_key");
    }

    private static String pick(Bundle extras, String key, String oldKey) {
        String value = extras.getString(key);
        return value != null ? value : extras.getString(oldKey);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * Only the title and body are kept in this stub, while the SDK's RemoteMessage.Notification
     * also exposes other fields, such as the icon, sound and click action.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
