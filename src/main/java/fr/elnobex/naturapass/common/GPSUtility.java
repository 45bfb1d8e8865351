/*
 * Checks whether location providers are on and fetches a starting location while registering a
 * listener for further updates, preferring GPS over the network provider. Updates are requested at
 * most once a minute and after a move of at least 10 meters.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

public class GPSUtility {

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;//10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 60000;//1 minute

    /**
     * determine whether gps or location is on.
     */
    public static boolean isGPSOn(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );

        // getting GPS status
        boolean isGPSEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );

        // getting network status
        boolean isNetworkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );

        // Either provider counts, so network-only location also reports true.
        if ( isGPSEnabled || isNetworkEnabled )
        {
            return true;
        }
        return false;
    }

    /**
     * requests location updates from the enabled providers and returns the last known location.
     */
    public static Location getLocationUpdate(final LocationManager locationManager, final LocationListener locationListener) throws SecurityException {
        // A null manager or both providers disabled give null; a SecurityException from missing
        // location permission goes on to the caller, while other errors are logged and also give
        // null.
        try {

            if (locationManager == null) {
                return null;
            }
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if ((isGPSEnabled == false) && (isNetworkEnabled == false)) {

            } else {

                Location location = null;
                if (isGPSEnabled) {
                    Log.d("GPS Enabled", "GPS Enabled");
                    // The listener is optional: without it, only the last known fix is read.
                    if (locationListener != null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                                locationListener);
                    }
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                // The network provider is used only when GPS is off or had no last known fix, so
                // with GPS on the listener may end up registered on both providers.
                if (isNetworkEnabled && location == null) {
                    Log.d("Network", "Network");
                    if (locationListener != null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                                locationListener);
                    }
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                // May still be null when neither provider has a cached fix; updates then arrive
                // only through the listener.
                return location;

            }
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
