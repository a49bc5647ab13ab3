// Stand-in for com.google.firebase:firebase-messaging's RemoteMessage (not served here): an FCM message's data, its
// sender ("from") and its notification part (the gcm.notification.title / gcm.notification.body keys).
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /**
     * Firebase leaves out reserved google. and gcm. keys, but this stub returns every key,
     * including google.to and the notification keys.
     */
    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return data.get("from");
    }

    public Notification getNotification() {
        if (!data.containsKey("gcm.notification.title") && !data.containsKey("gcm.notification.body")) return null;
        return new Notification(data.get("gcm.notification.title"), data.get("gcm.notification.body"));
    }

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

    public static class Builder {
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
            data.put("google.to", to);
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new HashMap<>(data));
        }
    }
}
