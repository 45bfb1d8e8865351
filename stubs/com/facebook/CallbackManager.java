/*
 * Stand-in of the Facebook SDK (com.facebook) for this build: the SDK needs the Facebook app or
 * its servers, which can't be had. A plain sign-in service: log-in answers "cancelled" unless the
 * run gives an identity in the system property "facebook.identity" (a JSON object such as
 * {"id":"...","email":"...","first_name":"...","last_name":"..."}).
 * Routes activity results to the SDK. This stand-in launches no activity and answers its callers
 * directly, so no result is ever its own.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns whether the result belonged to the SDK. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
