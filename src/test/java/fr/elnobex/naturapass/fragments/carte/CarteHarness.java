package fr.elnobex.naturapass.fragments.carte;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.ServerHarness;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the map screens' tests: a signed-in main screen, the user's position, the map
 * opened from the dashboard, the cache rows of the stand-in and the map's refresh.
 */
public abstract class CarteHarness extends ServerHarness {

    /**
     * logInToMain sets main, and openMap sets screen and map. giveGrave, refresh, tap and marker
     * need them set first.
     */
    protected MainActivity main;
    protected MapFragment screen;
    protected GoogleMap map;


    /** Signs up an account on the stand-in, logs in through LoginActivity and opens the main screen. */
    protected MainActivity logInToMain() throws Exception {
        // The account is created here, so each test signs in as a fresh user with these
        // credentials.
        addUser("jeanne@exemple.fr", "secret1", "Jeanne");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_etxt)).setText("jeanne@exemple.fr");
        ((EditText) login.findViewById(R.id.login_password_etxt)).setText("secret1");
        login.findViewById(R.id.login_connection_btn).performClick();
        // The activity that LoginActivity started is opened as the main screen.
        main = open(waitForStarted(login));
        return main;
    }

    /** Grants the location permissions and gives the GPS a fix at the point. */
    protected static void locateAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        // The provider is enabled and given the fix, so both an enabled-provider check and a
        // last-location read find it.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The stand-in's cache rows: a grave and the deceased laid there, linked to the signed-in user. */
    protected void giveGrave() {
        // Reads the signed-in user's id from main, so it must run after logInToMain.
        Map<String, Object> grave = new LinkedHashMap<String, Object>();
        grave.put("c_id", "12");
        grave.put("c_cemetery_id", "3");
        // The grave's coordinates are numbers, while the deceased's are strings.
        grave.put("c_lat", 45.7601);
        grave.put("c_long", 4.8301);
        grave.put("c_updated", 1000);
        server.put("v2/user/sqliteex/graves", grave);
        Map<String, Object> defunt = new LinkedHashMap<String, Object>();
        defunt.put("c_id", "40");
        defunt.put("c_first_name", "Marie");
        defunt.put("c_last_name", "Durand");
        defunt.put("c_dob", "1930-01-01T00:00:00+0100");
        defunt.put("c_dod", "2010-05-04T00:00:00+0200");
        defunt.put("c_lat", "45.7601");
        defunt.put("c_long", "4.8301");
        defunt.put("c_address_cemetery", "Cimetière de Loyasse, Lyon");
        // The number 12 links to the grave's c_id, which is the string "12".
        defunt.put("c_grave_id", 12);
        // The linked users form a bracketed list, so a user id of 7 gives "[7]".
        defunt.put("c_linked_user_id", "[" + PreferenceManager.getUserId(main) + "]");
        defunt.put("c_updated", 1000);
        server.put("v2/user/sqliteex/defunts", defunt);
    }

    /** Opens the map from the dashboard and waits for it to centre on the user (its radius circle). */
    protected void openMap() throws Exception {
        main.findViewById(R.id.map_layout).performClick();
        screen = shown(main, "MapFragment");
        map = mapOf(screen);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The radius circle appears only once the map is centred on the user's fix.
                return !map.getCircles().isEmpty();
            }
        });
    }

    /** The map's refresh button, confirmed. */
    protected void refresh() {
        screen.getView().findViewById(R.id.btn_refresh).performClick();
        // The confirmation must be the newest alert when the button is clicked.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view of the map screen. */
    protected void tap(int id) {
        screen.getView().findViewById(id).performClick();
        // Runs the work the click posted on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Marker waitForMarker(final String snippet) throws Exception {
        // A one-slot array carries the marker out of the anonymous Callable, whose captured locals
        // must be final.
        final Marker[] found = new Marker[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = marker(snippet);
                return found[0] != null;
            }
        });
        return found[0];
    }

    protected Marker marker(String snippet) {
        for (Marker marker : map.getMarkers()) {
            // The snippet is compared exactly, as in "grave|12"; the first match wins.
            if (snippet.equals(marker.getSnippet())) {
                return marker;
            }
        }
        return null;
    }

    /** The GoogleMap of the fragment's embedded map, once it is ready. */
    protected static GoogleMap mapOf(Fragment screen) throws Exception {
        // The ready map comes through a callback, so it is caught in a one-slot array and waited
        // for.
        final GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapFragment))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        ready[0] = googleMap;
                    }
                });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ready[0] != null;
            }
        });
        return ready[0];
    }

    /** The fragment the main screen shows under the tag, once it is there. */
    protected static <T extends Fragment> T shown(final MainActivity main, final String tag) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
                // The fragment must be resumed, not just added, before it is used.
                return fragment != null && fragment.isResumed();
            }
        });
        @SuppressWarnings("unchecked")
        T fragment = (T) main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    /** The last dialog of the type that was shown. */
    @SuppressWarnings("unchecked")
    protected static <T extends Dialog> T shownDialog(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog back, so the last shown dialog of the type wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i))) {
                return (T) dialogs.get(i);
            }
        }
        // Fails the test when no dialog of that type was shown.
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }
}
