/*
 * Stand-in of the Facebook SDK (com.facebook) for this build: the SDK needs the Facebook app or
 * its servers, which can't be had. A plain sign-in service: log-in answers "cancelled" unless the
 * run gives an identity in the system property "facebook.identity" (a JSON object such as
 * {"id":"...","email":"...","first_name":"...","last_name":"..."}).
 * The outcome of a log-in or a share.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
