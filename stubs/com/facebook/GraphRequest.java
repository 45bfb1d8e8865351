/*
 * Stand-in of the Facebook SDK (com.facebook) for this build: the SDK needs the Facebook app or
 * its servers, which can't be had. A plain sign-in service: log-in answers "cancelled" unless the
 * run gives an identity in the system property "facebook.identity" (a JSON object such as
 * {"id":"...","email":"...","first_name":"...","last_name":"..."}).
 * The "me" request: answers with the fields asked for (parameter "fields", comma separated) taken
 * from that identity, for the token of the same user id.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers the callback on the main thread. */
    public void executeAsync() {
        // Returns nothing and works out the answer on the calling thread, unlike the SDK, which
        // returns a GraphRequestAsyncTask and requests in the background.
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    private GraphResponse execute() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookException("No access token"));
        }
        String identity = System.getProperty(LoginManager.IDENTITY_PROPERTY);
        if (TextUtils.isEmpty(identity)) {
            return new GraphResponse(null, new FacebookException("No identity"));
        }
        try {
            JSONObject user = new JSONObject(identity);
            if (!accessToken.getUserId().equals(user.optString("id"))) {
                return new GraphResponse(null, new FacebookException("Token of another user"));
            }
            String fields = parameters.getString("fields");
            if (TextUtils.isEmpty(fields)) {
                return new GraphResponse(user, null);
            }
            JSONObject object = new JSONObject();
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (user.has(name)) {
                    object.put(name, user.get(name));
                }
            }
            return new GraphResponse(object, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException("Bad identity", e));
        }
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
