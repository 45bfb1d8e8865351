/*
 * Checks the waste-site feature end to end under Robolectric. A site record is put on the test
 * server, the dashboard opens the sites map, and a refresh loads it as a marker. From that marker
 * the tests open the detail dialog and its route intent, the main map, and a single-site map
 * screen. The fields sites and sitesMap are set by openSitesAndRefresh and read by siteMarker and
 * the tests, so that helper must run first. Markers are matched by a snippet joining a kind, the
 * site id and the kind again with "|".
 */
package fr.elnobex.naturapass.fragments.dechetterie;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.carte.CarteHarness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The waste sites' map from the dashboard: the stored sites as markers, a site's details, the way there. */
@RunWith(RobolectricTestRunner.class)
public class WasteSitesTest extends CarteHarness {

    /**
     * Null until openSitesAndRefresh sets it.
     */
    private MapDechetterieFragment sites;
    private GoogleMap sitesMap;

    private void giveSite() {
        Map<String, Object> site = new LinkedHashMap<String, Object>();
        site.put("c_id", 7);
        site.put("c_name", "Déchetterie de Gerland");
        site.put("c_address", "Rue du Repos, 69007 Lyon");
        site.put("c_tel", "0478000000");
        site.put("c_lat", 45.7602);
        site.put("c_lon", 4.8302);
        site.put("c_cp", "69007");
        site.put("c_city", "Lyon");
        site.put("c_sharing", 2);
        // Two days in this JSON order; the detail test expects two schedule rows with the second
        // day at index 1.
        site.put("c_time_schedule", "{\"Lundi\":\"9h - 12h\",\"Samedi\":\"9h - 18h\"}");
        site.put("c_updated", 1000);
        // The coordinates 45.7602, 4.8302 given above are what every test compares marker
        // positions against.
        server.put("v2/user/sqliteex/distributors", site);
    }

    private Marker siteMarker() throws Exception {
        // A one-element array lets the anonymous Callable hand the marker back, since locals it
        // reads must be final.
        final Marker[] found = new Marker[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Marker marker : sitesMap.getMarkers()) {
                    // The snippet carries the id 7 set in giveSite; if several markers match, the
                    // last one in the list wins.
                    if ("distributor|7|distributor".equals(marker.getSnippet())) {
                        found[0] = marker;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private void openSitesAndRefresh() throws Exception {
        main.findViewById(R.id.dechetterie_layout).performClick();
        sites = shown(main, "MapDechetterieFragment");
        sitesMap = mapOf(sites);
        // The refresh is held back until the camera centers exactly on 45.76, 4.83, the position
        // each test passes to locateAt; LatLng.equals compares the doubles exactly.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new LatLng(45.76, 4.83).equals(sitesMap.getCameraPosition().target);
            }
        });
        sites.getView().findViewById(R.id.btn_refresh).performClick();
    }

    @Test
    public void theStoredSitesAreMarkedAndASiteShowsItsDetails() throws Exception {
        locateAt(45.76, 4.83);
        logInToMain();
        giveSite();
        openSitesAndRefresh();
        Marker site = siteMarker();
        assertEquals(new LatLng(45.7602, 4.8302), site.getPosition());

        // The map's click listener is called directly with the marker to open its dialog.
        sitesMap.getOnMarkerClickListener().onMarkerClick(site);
        Dialog details = shownDialog(DechetterieDetailDialog.class);
        assertEquals("Déchetterie de Gerland", ((TextView) details.findViewById(R.id.title_dialog)).getText().toString());
        assertEquals("Rue du Repos, 69007 Lyon", ((TextView) details.findViewById(R.id.address_tv)).getText().toString());
        ViewGroup schedule = (ViewGroup) details.findViewById(R.id.schedule_layout);
        // One child per day in c_time_schedule.
        assertEquals(2, schedule.getChildCount());
        assertEquals("Samedi", ((TextView) schedule.getChildAt(1).findViewById(R.id.day_tv)).getText().toString());
        assertEquals("9h - 18h", ((TextView) schedule.getChildAt(1).findViewById(R.id.hours_tv)).getText().toString());

        details.findViewById(R.id.btn_view_by_gps_app).performClick();
        Intent route = shadowOf(main).getNextStartedActivity();
        // The route intent's data carries the site's latitude and longitude as the destination, in
        // the same decimal form as stored.
        assertEquals("http://maps.google.com/maps?daddr=45.7602,4.8302", route.getDataString());
    }

    @Test
    public void theStoredSitesAreMarkedOnTheMainMap() throws Exception {
        locateAt(45.76, 4.83);
        logInToMain();
        giveSite();
        openSitesAndRefresh();
        siteMarker();
        // Backing out of the sites screen first means the marker found next comes from the main
        // map's own refresh.
        main.onBackPressed();
        openMap();
        refresh();
        assertEquals(new LatLng(45.7602, 4.8302), waitForMarker("distributor|7|distributor").getPosition());
    }

    @Test
    public void aSiteIsShownAloneOnTheMapScreen() throws Exception {
        locateAt(45.76, 4.83);
        logInToMain();
        giveSite();
        openSitesAndRefresh();
        sitesMap.getOnMarkerClickListener().onMarkerClick(siteMarker());

        shownDialog(DechetterieDetailDialog.class).findViewById(R.id.btn_view_by_natura).performClick();
        ViewMapFragment one = shown(main, "ViewMapFragment");
        final GoogleMap[] oneMap = new GoogleMap[1];
        ((SupportMapFragment) one.getChildFragmentManager().findFragmentById(R.id.viewMapFragment)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                oneMap[0] = googleMap;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // oneMap[0] is checked for null because the map callback may not have run yet.
                return oneMap[0] != null && !oneMap[0].getMarkers().isEmpty();
            }
        });
        Marker marker = oneMap[0].getMarkers().get(0);
        assertEquals(new LatLng(45.7602, 4.8302), marker.getPosition());
        assertEquals("Déchetterie de Gerland", marker.getTitle());
        assertEquals(new LatLng(45.7602, 4.8302), oneMap[0].getCameraPosition().target);
        // Zoom must be exactly 16, with zero tolerance.
        assertEquals(16f, oneMap[0].getCameraPosition().zoom, 0f);
    }
}
