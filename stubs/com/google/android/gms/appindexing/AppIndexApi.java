/*
 * Stand-in of Google App Indexing (com.google.android.gms.appindexing) for this build: the served
 * artifacts need Play services, which these machines lack. Marks the start and end of an action
 * the user performs in the app.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public interface AppIndexApi {

    /**
     * The SDK returns PendingResult<Status>.
     */
    void start(GoogleApiClient client, Action action);

    void end(GoogleApiClient client, Action action);
}
