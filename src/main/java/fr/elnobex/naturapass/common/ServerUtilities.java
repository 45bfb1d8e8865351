package fr.elnobex.naturapass.common;

import android.content.Context;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

/**
 * Registers the device's push token with the server for the session just opened, as
 * FCMInstanceIdService does when the token is refreshed. Runs the request on the calling thread.
 */
public final class ServerUtilities {

    public static void register(Context context, String sessionId) {
        String token = PreferenceManager.getDeviceToken(context);
        // Without a session or a push token there is nothing to register: no request is sent and
        // the registered flag keeps its value.
        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(token)) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("identifier", token);
            object.put("device", "android");
            object.put("name", PreferenceManager.getDeviceName(context));
            WebResponse response = BaseWebService.getInstance().put("user/identifier", object.toString());
            // Any answer but 200 marks the device as not registered.
            PreferenceUtils.saveBoolean(PreferenceUtils.IS_REGISTERED_DEVICE, response.code == 200, context);
        } catch (Exception e) {
            // On failure the flag keeps its previous value.
            Logger.e("ServerUtilities.register", "", e);
        }
    }
}
