/*
 * Stand-in of Firebase Cloud Messaging (com.google.firebase.messaging) for this build: the push
 * server can't be had. A received message: its id, type, data pairs and optional notification.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String messageId;
    private final String messageType;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String messageId, String messageType, Map<String, String> data, Notification notification) {
        this.messageId = messageId;
        this.messageType = messageType;
        this.data = data;
        this.notification = notification;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public Map<String, String> getData() {
        // Returns the map passed in, even null, unlike Firebase, whose getData gives an empty map.
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /** The notification part of a message: title and body. */
    public static class Notification {

        private final String title;
        private final String body;

        public Notification(String title, String body) {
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
