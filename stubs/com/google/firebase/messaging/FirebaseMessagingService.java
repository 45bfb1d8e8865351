/*
 * Stand-in of Firebase Cloud Messaging (com.google.firebase.messaging) for this build: the push
 * server can't be had. A service whose subclass handles each message handed to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each message received. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
