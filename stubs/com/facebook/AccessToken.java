/*
 * Stand-in of the Facebook SDK (com.facebook) for this build: the SDK needs the Facebook app or
 * its servers, which can't be had. A plain sign-in service: log-in answers "cancelled" unless the
 * run gives an identity in the system property "facebook.identity" (a JSON object such as
 * {"id":"...","email":"...","first_name":"...","last_name":"..."}).
 * The token of the signed-in user, kept in memory while the process lives.
 */
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, Set<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // Only the field changes; the SDK also persists the token and broadcasts the change to
        // AccessTokenTracker listeners.
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
