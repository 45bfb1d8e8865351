/*
 * Stand-in of Firebase Instance ID (com.google.firebase.iid) for this build: this class is served
 * in no version, and the push server can't be had. A service whose subclass is told when the token
 * changes; nothing here changes it, so onTokenRefresh runs only when called.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when the instance id token has changed. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
