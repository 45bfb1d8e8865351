/*
 * Stand-in of Google App Indexing (com.google.android.gms.appindexing) for this build: the served
 * artifacts need Play services, which these machines lack, and the indexing service can't be had.
 * The API to build a client with, and an AppIndexApi that sends its actions nowhere.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public void start(GoogleApiClient client, Action action) {
        }

        @Override
        public void end(GoogleApiClient client, Action action) {
        }
    };

    private AppIndex() {
    }
}
