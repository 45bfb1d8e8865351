/*
 * Reports whether any network the system lists is in the CONNECTED state, whether or not it is the
 * active one. The scan stops at the first match, and returns false when the list is null or empty.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether any network of the device is connected.
 */
public class InternetConnection {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networks = manager.getAllNetworkInfo();
        if (networks != null) {
            for (NetworkInfo network : networks) {
                if (network.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }
}
