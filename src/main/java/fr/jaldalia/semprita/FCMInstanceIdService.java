/*
 * When the push token is refreshed, the new token is saved to preferences and the registered flag
 * is cleared, then the token is sent to the server with a PUT to user/identifier. The flag is set
 * only after a 200 status, so a failed, skipped or thrown send leaves it false and the next call
 * to registerDeviceToken tries again. Nothing is sent while no session ID is stored.
 */
package fr.jaldalia.semprita;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

/**
 * Stores the refreshed push token and registers it with the server once per token.
 */
public class FCMInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";
    private static final String FRIENDLY_ENGAGE_TOPIC = "friendly_engage";

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Context context;
        context = getBaseContext();
        PreferenceManager.setDeviceToken(refreshedToken, context);
        // Clearing the flag first makes registerDeviceToken send the new token even when an
        // earlier token was already registered.
        PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE", false, context);
        System.out.println("2131624528:"+refreshedToken);
        // Send the token to the app server.
        registerDeviceToken(context);
    }

    private void registerDeviceToken(Context ctx) {
        // Without a session ID the request is skipped and the flag stays false, so the token is
        // still unsent afterwards.
        if (fr.elnobex.naturapass.common.PreferenceManager.getSessionID(getApplicationContext()) == null) {
            return;
        }
        // Once a status 200 has been stored for the current token, it is not sent again.
        boolean isRegisterdDeviceId = PreferenceUtils.getBoolean("IS_REGISTERED_DEVICE", false, ctx);
        String token = fr.elnobex.naturapass.common.PreferenceManager.getDeviceToken(ctx);
        // Falls back to asking Firebase directly when no token is stored in preferences.
        if (TextUtils.isEmpty(token)) {
            token = FirebaseInstanceId.getInstance().getToken();
        }
        if (!isRegisterdDeviceId) {
            if (!TextUtils.isEmpty(token)) {
                try {
                    JSONObject object = new JSONObject();

                    object.put("identifier", token);
                    object.put("device", "android");
                    object.put("name", PreferenceManager.getDeviceName(ctx));
                    BaseWebService.Response response = BaseWebService.getInstance().put("user/identifier", object.toString());
                    int status = response.code;
                    // Any other status leaves the flag false; exceptions are only printed.
                    if (status == 200) {

                        PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE", true, ctx);
                    }

                } catch (Exception ex) {

                    ex.printStackTrace();

                }

            }

        }

    }

}
