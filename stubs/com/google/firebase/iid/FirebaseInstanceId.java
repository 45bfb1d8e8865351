/*
 * Stand-in of Firebase Instance ID (com.google.firebase.iid) for this build: FirebaseInstanceIdService
 * is served in no version, and the push server can't be had. The instance id hands out a token that
 * it makes itself (a random UUID) and keeps for the life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            // A random UUID made in this process, unlike Firebase, whose token comes from its
            // servers.
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
