/*
 * Drives the report wizard end to end under Robolectric and then sends the result through the sync
 * adapter. Each test logs in with helpers from ReportScreens, walks the fragments by clicking and
 * waiting for the next one on top, and checks the local queue with pending(). It then runs
 * SyncHost.sync and reads the JSON the fake server recorded under "v2/publications". A queue entry
 * shows its media type followed by a count that, across these tests, rises by one for each sync
 * that fails to send it: 0, then 1, then 2.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.Manifest;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.syncadapter.SyncHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The report wizard, the queue it leaves and the sync adapter that sends it. */
@RunWith(RobolectricTestRunner.class)
public class ReportWizardTest extends ReportScreens {

    /**
     * Reads the text of the child at that position; a child that is not a TextView throws
     * ClassCastException.
     */
    private static String line(LinearLayout lines, int index) {
        return ((TextView) lines.getChildAt(index)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> posted(int index) {
        // Records come back in the order the server received them, so index 0 is the first report
        // posted.
        List<Map<String, Object>> publications = server.records("v2/publications");
        return publications.get(index);
    }

    @SuppressWarnings("unchecked")
    private static Object at(Map<String, Object> record, String... keys) {
        // Walks a path into the parsed JSON: a key applied to a List is parsed as an index, any
        // other value is treated as a Map. For example, ("observation", "attachments", "0",
        // "value") reads observation.attachments[0].value; a non-numeric key on a List throws
        // NumberFormatException.
        Object value = record;
        for (String key : keys) {
            value = value instanceof List ? ((List<Object>) value).get(Integer.parseInt(key)) : ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    @Test
    public void aReportMadeOnTheMapIsQueuedThenPostedWithItsFields() throws Exception {
        MainActivity main = logIn();
        PublierFragment publier = describeWaste(main, startReportFromTheMap(main), R.id.car, "Derrière le cimetière", 1, 2);
        pickPhoto(main, publier);
        click(publier, R.id.next);
        ResumeSignalFragment resume = waitForTop(main, ResumeSignalFragment.class);
        LinearLayout summary = (LinearLayout) view(resume, R.id.ll_obs_content);
        assertEquals("Volume estimé : 2", line(summary, 0));
        assertEquals("Types présents : Encombrants, Gravats", line(summary, 1));
        assertEquals("Commentaire : Derrière le cimetière", line(summary, 2));
        click(resume, R.id.next);
        click(waitForTop(main, ValidationFragment.class), R.id.btn_suivant);
        waitForTop(main, DashboardFragment.class);
        // After validation the report waits in the queue as a photo entry with no failed attempts
        // yet.
        assertEquals(Collections.singletonList("SIGNALEMENT_PHOTO_TYPE 0"), pending());

        SyncHost.sync(main);

        // One successful pass empties the queue, so the queued entry and the post below are the
        // same report.
        assertTrue(pending().isEmpty());
        Map<String, Object> report = posted(0);
        assertEquals("832", at(report, "observation", "category"));
        // The attachments keep the wizard's order: volume first, then each waste type as its own
        // entry, then the comment.
        assertEquals("2", at(report, "observation", "attachments", "0", "value"));
        assertEquals("Encombrants", at(report, "observation", "attachments", "1", "value"));
        assertEquals("Gravats", at(report, "observation", "attachments", "2", "value"));
        assertEquals("Derrière le cimetière", at(report, "observation", "attachments", "3", "value"));
        assertEquals("100", at(report, "media", "type"));
        assertEquals("Jeanne", at(report, "owner", "firstname"));
    }

    @Test
    public void theServersColoursAreOfferedAndKeptForUseOffline() throws Exception {
        colour(3, "Rouge", "E53935");
        colour(4, "Bleu", "1E88E5");
        MainActivity main = logIn();
        // Lets the colour fetch started by the login finish before the wizard reads the colours.
        waitForBackgroundWork();
        click(startReportFromTheGroups(main), R.id.btn_non);
        click(waitForTop(main, LegendeFragment.class), R.id.btn_suivant);
        assertEquals(2, ((GridView) view(waitForTop(main, ColorSelectFragment.class), R.id.gridView1)).getCount());
        // The colours are also written to a local JSON file, which is what lets them be offered
        // offline.
        assertTrue(Utils.loadCommonJsonFile(main, "color_value.json").contains("Bleu"));
    }

    @Test
    public void theWizardsOwnMapPlacesTheReport() throws Exception {
        // Both location permissions are granted up front so the wizard's map step can run without
        // a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = logIn();
        click(startReportFromTheGroups(main), R.id.btn_non);
        click(waitForTop(main, LegendeFragment.class), R.id.btn_suivant);
        click(waitForTop(main, ColorSelectFragment.class), R.id.btn_suivant);
        click(waitForTop(main, GeolocalisationFragment.class), R.id.btn_oui);
        CarteFragment carte = waitForTop(main, CarteFragment.class);
        // The callback runs later, so a one-slot array carries the map out of the anonymous class
        // to the waiting code.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) carte.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        waitFor(() -> map[0] != null);
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.76, 4.83), 15));
        waitFor(() -> true);
        click(carte, R.id.next);
        PublierFragment publier = describeWaste(main, waitForTop(main, SignalStep3Fragment.class), R.id.bag, "Sacs", 4);
        click(toValidation(main, publier), R.id.btn_suivant);
        // No photo was picked on this path, so the report is queued as a text entry.
        assertEquals(Collections.singletonList("SIGNALEMENT_TEXT_TYPE 0"), pending());

        SyncHost.sync(main);

        Map<String, Object> report = posted(0);
        // The position posted is the one the camera was moved to, so the map's centre is what
        // places the report.
        assertEquals("45.76", String.valueOf(at(report, "geolocation", "latitude")));
        assertEquals("4.83", String.valueOf(at(report, "geolocation", "longitude")));
        assertEquals("1", String.valueOf(at(report, "observation", "attachments", "0", "value")));
        assertEquals("Pneus", at(report, "observation", "attachments", "1", "value"));
    }

    @Test
    public void withoutNetworkTheReportWaitsForTheNextSync() throws Exception {
        MainActivity main = logIn();
        network(false);
        PublierFragment publier = describeWaste(main, startReportFromTheMap(main), R.id.truck, "Gravats sur le parking", 2);
        ValidationFragment validation = toValidation(main, publier);
        view(validation, R.id.btn_suivant).performClick();
        // Without network the wizard shows a message instead of sending, but the report is still
        // queued, as the first sync below shows.
        assertEquals(main.getString(R.string.publish_without_network),
                ((TextView) view(validation, R.id.message_tv)).getText().toString());
        String online = System.getProperty("naturapass.base_url");
        // Binding port 0 gets a free port, and closing the socket right away leaves that port with
        // no listener. Any connection to it is refused, so the sync fails at the network level.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("naturapass.base_url", "http://127.0.0.1:" + closed.getLocalPort() + "/");

        SyncHost.sync(main);
        // The refused connection counts as one failed attempt, and the server records nothing.
        assertEquals(Collections.singletonList("SIGNALEMENT_TEXT_TYPE 1"), pending());
        assertTrue(server.records("v2/publications").isEmpty());

        network(true);
        // The saved URL is restored only after the failing pass, so the next pass reaches the fake
        // server again.
        System.setProperty("naturapass.base_url", online);
        SyncHost.sync(main);
        assertTrue(pending().isEmpty());
        assertEquals("Gravats sur le parking", at(posted(0), "observation", "attachments", "2", "value"));
    }

    @Test
    public void aFailedPostIsRetriedAndAnExpiredSessionStopsThePass() throws Exception {
        MainActivity main = logIn();
        queueReport(main, "Premier");
        queueReport(main, "Second");

        // While the server is in maintenance, each of the two passes fails for both entries,
        // taking each count from 0 to 2.
        server.setMaintenance(true);
        SyncHost.sync(main);
        SyncHost.sync(main);
        assertEquals(Arrays.asList("SIGNALEMENT_TEXT_TYPE 2", "SIGNALEMENT_TEXT_TYPE 2"), pending());
        server.setMaintenance(false);

        String session = PreferenceManager.getSessionID(main);
        PreferenceManager.setSessionID("expiree", main);
        // With a session the server rejects, the pass stops and neither count rises, so an expired
        // session does not count as a failed attempt.
        SyncHost.sync(main);
        assertEquals(Arrays.asList("SIGNALEMENT_TEXT_TYPE 2", "SIGNALEMENT_TEXT_TYPE 2"), pending());

        PreferenceManager.setSessionID(session, main);
        SyncHost.sync(main);
        assertTrue(pending().isEmpty());
        // Once the real session is back, both entries are sent in the order they were queued.
        assertEquals("Premier", at(posted(0), "observation", "attachments", "2", "value"));
        assertEquals("Second", at(posted(1), "observation", "attachments", "2", "value"));
    }
}
