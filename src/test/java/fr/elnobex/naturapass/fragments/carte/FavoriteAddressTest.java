/*
 * Checks that the favourite addresses the server holds reach the local address store at sign-in.
 * They then show in the map's favourites list in the order given, and picking one returns to the
 * map centred on that address.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.database.AddressDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourite addresses: stored from the server at sign-in, listed from the map, chosen to centre it. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteAddressTest extends CarteHarness {

    /**
     * Queues one favourite address row on the server's cache endpoint. It has to run before
     * logInToMain, because the rows are stored during sign-in.
     */
    private void giveAddress(int id, String title, double lat, double lng) {
        Map<String, Object> address = new LinkedHashMap<String, Object>();
        address.put("c_id", id);
        address.put("c_title", title);
        address.put("c_favorite", 1);
        address.put("c_lat", lat);
        address.put("c_lon", lng);
        server.put("v2/user/sqliteex/addresss", address);
    }

    @Test
    public void storedAddressesAreListedAndChoosingOneCentresTheMap() throws Exception {
        giveAddress(1, "Maison", 45.7500, 4.8500);
        giveAddress(2, "Cimetière de Loyasse", 45.7680, 4.8150);
        locateAt(45.76, 4.83);
        logInToMain();
        // Polls until both rows sit in AddressDB, so the list opened below cannot start with
        // fewer.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AddressDB.getInstance().get().size() == 2;
            }
        });
        openMap();

        tap(R.id.action_favorite_1);
        CarteAdressFavoriteFragment favorites = shown(main, "CarteAdressFavoriteFragment");
        final ListView rows = (ListView) favorites.getView().findViewById(R.id.lst_address_favoris);
        // The count is polled, not read once, until both stored addresses are in the list's
        // adapter.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter().getCount() == 2;
            }
        });
        // Builds row 1 straight from the adapter. It must be the second address given, which shows
        // that the list keeps the server's order.
        View second = rows.getAdapter().getView(1, null, rows);
        assertEquals("Cimetière de Loyasse", ((TextView) second.findViewById(R.id.title)).getText().toString());

        shadowOf(rows).performItemClick(1);
        // Choosing a row closes the list. The wait covers both the favourites fragment leaving the
        // manager and the map fragment resuming, before the camera is read.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isResumed() && main.getSupportFragmentManager().findFragmentByTag("CarteAdressFavoriteFragment") == null;
            }
        });
        // The camera sits on the chosen address, 45.7680/4.8150, not on the GPS fix 45.76/4.83.
        // The favourite latitude held on the main activity is empty again afterwards.
        assertEquals(new LatLng(45.7680, 4.8150), map.getCameraPosition().target);
        assertTrue(main.getmFavoriteLat().isEmpty());
    }
}
