/*
 * Stand-in of the Facebook SDK (com.facebook) for this build: the SDK needs the Facebook app or
 * its servers, which can't be had. A plain sign-in service: log-in answers "cancelled" unless the
 * run gives an identity in the system property "facebook.identity" (a JSON object such as
 * {"id":"...","email":"...","first_name":"...","last_name":"..."}).
 * Log-in: with that identity it makes the current access token (a new random token for the
 * identity's id, granting the permissions asked for) and answers onSuccess; without it, it answers
 * onCancel; with one that is not a JSON object holding an "id", onError. Answers arrive on the main
 * thread.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

public class LoginManager {

    /** The system property holding the identity that log-in returns. */
    public static final String IDENTITY_PROPERTY = "facebook.identity";

    private static final LoginManager INSTANCE = new LoginManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callback manager is ignored, so answers do not pass through onActivityResult as they
        // do in the SDK.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        String identity = System.getProperty(IDENTITY_PROPERTY);
        if (TextUtils.isEmpty(identity)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (target != null) {
                        target.onCancel();
                    }
                }
            });
            return;
        }
        try {
            String userId = new JSONObject(identity).getString("id");
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId, new HashSet<>(permissions));
            AccessToken.setCurrentAccessToken(token);
            final LoginResult result = new LoginResult(token);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (target != null) {
                        target.onSuccess(result);
                    }
                }
            });
        } catch (final JSONException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (target != null) {
                        target.onError(new FacebookException("Bad identity", e));
                    }
                }
            });
        }
    }

    public void logOut() {
        // Only the token is cleared; the SDK also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
