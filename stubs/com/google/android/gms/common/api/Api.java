/*
 * Stand-in of Google Play services (com.google.android.gms.common.api) for this build: the
 * served artifacts need Play services on the device, which these machines lack. An API that a
 * GoogleApiClient can be built with; it only carries its name.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
