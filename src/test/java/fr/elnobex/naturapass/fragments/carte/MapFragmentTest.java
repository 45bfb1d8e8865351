/*
 * Drives the map screen end to end on a fixed GPS fix. Grave and deceased rows are queued on the
 * server, the map is opened and its refresh pulls them into the local store, and the tests check
 * the markers, dialogs and intents that follow. Each test runs sign-in, giveGrave, openMap and
 * refresh in that order, because giveGrave reads the signed-in user's id and markers only appear
 * after a refresh. The last test covers the two failure toasts of the refresh.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.fragments.PostAllerDialog;
import fr.jaldalia.widget.ScaleBarView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map: the radius circle and scale around the user, the cache refresh filling the local store,
 * the graves and my deceased from it, one grave and the way there.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest extends CarteHarness {

    @Test
    public void refreshFillsTheStoreAndTheMapShowsTheGravesAroundTheUser() throws Exception {
        locateAt(45.76, 4.83);
        logInToMain();
        // giveGrave links the deceased to the signed-in user's id, so it must follow logInToMain.
        giveGrave();
        openMap();

        // openMap already waited for this circle. Both the circle and the camera start on the GPS
        // fix given to locateAt.
        Circle circle = map.getCircles().get(0);
        assertEquals(new LatLng(45.76, 4.83), circle.getCenter());
        assertEquals(new LatLng(45.76, 4.83), map.getCameraPosition().target);
        LinearLayout scale = (LinearLayout) screen.getView().findViewById(R.id.ll_scale_bar);
        assertTrue(scale.getChildAt(0) instanceof ScaleBarView);
        // Snippets join a kind and the grave's c_id, here 12. The queued rows reach the map only
        // through refresh, so no marker exists yet.
        assertNull("nothing stored yet", marker("grave|12"));

        refresh();
        // After refresh the marker stands at the grave's c_lat/c_long, 45.7601/4.8301.
        assertEquals(new LatLng(45.7601, 4.8301), waitForMarker("grave|12").getPosition());
    }

    @Test
    public void aGraveListsItsDeceasedAndLeadsThere() throws Exception {
        locateAt(45.76, 4.83);
        logInToMain();
        giveGrave();
        openMap();
        refresh();
        Marker grave = waitForMarker("grave|12");

        // Calls the map's click listener directly, as a tap on the marker would.
        map.getOnMarkerClickListener().onMarkerClick(grave);
        Dialog list = shownDialog(ListDefuntsDialog.class);
        final ListView rows = (ListView) list.findViewById(R.id.lv_markers);
        // The dialog's adapter may still be null when it first shows, so both the adapter and its
        // single row are waited for.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter() != null && rows.getAdapter().getCount() == 1;
            }
        });
        View row = rows.getAdapter().getView(0, null, rows);
        // The row name joins c_first_name and c_last_name with a space.
        assertEquals("Marie Durand", ((TextView) row.findViewById(R.id.name)).getText().toString());

        row.findViewById(R.id.layout_button_aller).performClick();
        Dialog aller = shownDialog(PostAllerDialog.class);
        assertEquals("Cimetière de Loyasse, Lyon", ((TextView) aller.findViewById(R.id.address_tv)).getText().toString());
        aller.findViewById(R.id.btn_view_by_gps_app).performClick();
        // The GPS button starts a view intent whose daddr carries the rows' 45.7601,4.8301. The
        // dialog is dismissed after the intent is started.
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("http://maps.google.com/maps?daddr=45.7601,4.8301", route.getDataString());
        assertFalse(aller.isShowing());
    }

    @Test
    public void myDeceasedAreListedAndChoosingOneCentresTheMap() throws Exception {
        // The fix is placed away from the grave, so a camera on 45.7601/4.8301 later can only come
        // from the chosen deceased.
        locateAt(45.70, 4.80);
        logInToMain();
        giveGrave();
        openMap();
        refresh();
        // The deceased counts as the user's own through c_linked_user_id. The test waits until
        // DefuntDB lists it before opening the dialog.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !DefuntDB.getInstance().getMyDefunts().isEmpty();
            }
        });

        tap(R.id.action_mes_defunt);
        Dialog mine = shownDialog(ListMesDefuntsDialog.class);
        ListView rows = (ListView) mine.findViewById(R.id.lv_markers);
        assertEquals(1, rows.getAdapter().getCount());
        // Selecting the row alone does not move the map; btn_valider applies the choice.
        shadowOf(rows).performItemClick(0);
        mine.findViewById(R.id.btn_valider).performClick();
        assertEquals(new LatLng(45.7601, 4.8301), map.getCameraPosition().target);
    }

    @Test
    public void refreshWithoutNetworkOrWithTheServerDownSaysSo() throws Exception {
        locateAt(45.76, 4.83);
        logInToMain();
        openMap();
        server.setMaintenance(true);
        // A server in maintenance answers the refresh, and its toast text is polled for.
        refresh();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Le service est en maintenance, veuillez réessayer plus tard.".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // With no active network the no_internet toast is already the latest by the time refresh
        // returns, so no wait is needed.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        refresh();
        assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }
}
