/*
 * Stand-in of the Facebook SDK (com.facebook) for this build: the SDK needs the Facebook app or
 * its servers, which can't be had. A plain sign-in service: log-in answers "cancelled" unless the
 * run gives an identity in the system property "facebook.identity" (a JSON object such as
 * {"id":"...","email":"...","first_name":"...","last_name":"..."}).
 * The error that callbacks receive.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}
