/*
 * Seeds rows in the user's cache tables on the test server, then deletes each favourite through
 * its confirmation dialog. It checks that the list empties and that the server table, and for
 * addresses the local AddressDB, are empty. A second test picks a default sharing and checks the
 * preference, the server's record and the check mark after the screen is reopened. cacheRow runs
 * before openSettings so that the rows are on the server when the screens sync their cache.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.AddressDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The favourites tab (my favourite addresses and publications, removed) and the sharing tab (who my publications go to). */
@RunWith(RobolectricTestRunner.class)
public class FavouritesAndSharingTest extends SettingsScreens {

    /** A row of one of the user's cache tables, as the cache sync hands them (c_id its id). */
    private void cacheRow(String section, String column, String value) {
        // The row starts with a single column; its id is added once the server has given one.
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put(column, value);
        // server.put returns the new record's id, which is then written into c_id of the stored
        // record so the synced row carries its own id.
        Object id = server.put("v2/user/sqliteex/" + section, row);
        // get(0) takes the first record of the section, so each section is seeded only once per
        // test.
        server.records("v2/user/sqliteex/" + section).get(0).put("c_id", id);
    }

    @Test
    public void aFavouriteAddressAndAFavouritePublicationAreRemoved() throws Exception {
        cacheRow("addresss", "c_title", "Cimetière de Loyasse");
        cacheRow("favorites", "c_name", "Fleurs du dimanche");
        openSettings();
        tap(R.id.param_menu_address);
        shown(ParamFavoriteFragment.class);
        tap(R.id.rl_address_favorite);
        shown(ParamAdressFragment.class);
        ListView addresses = view(R.id.lst_address_favoris);
        // The screen syncs its cache when it opens; the row is removed once that is done.
        waitForBackgroundWork();
        waitForRows(addresses, 1);
        assertEquals("Cimetière de Loyasse", ((TextView) shownRow(addresses, 0).findViewById(R.id.title)).getText().toString());
        shownRow(addresses, 0).findViewById(R.id.rl_delete).performClick();
        // confirm() presses yes and returns the dialog's message, which tells which of the two
        // deletions is being confirmed.
        assertEquals(main.getString(R.string.delete_address_favoris_confirm), confirm());
        waitForRows(addresses, 0);
        assertTrue(server.records("v2/user/sqliteex/addresss").isEmpty());
        // The address must leave both the server's cache table and the local AddressDB.
        assertTrue(AddressDB.getInstance().get().isEmpty());

        main.onBackPressed();
        shown(ParamFavoriteFragment.class);
        tap(R.id.rl_publication_favorite);
        shown(ParamFavoritePubFragment.class);
        ListView publications = view(R.id.lst_pub_favoris);
        waitForBackgroundWork();
        waitForRows(publications, 1);
        assertEquals("Fleurs du dimanche", ((TextView) shownRow(publications, 0).findViewById(R.id.title)).getText().toString());
        shownRow(publications, 0).findViewById(R.id.rl_delete).performClick();
        assertEquals(main.getString(R.string.delete_publication_favoris_confirm), confirm());
        // Unlike the address list, the publication list is awaited as hidden (GONE) once empty,
        // not as zero rows.
        waitFor(() -> publications.getVisibility() == View.GONE);
        assertTrue(server.records("v2/user/sqliteex/favorites").isEmpty());
    }

    @Test
    public void theDefaultSharingIsSentAndKept() throws Exception {
        openSettings();
        tap(R.id.param_menu_publication);
        shown(ParamPublicationFragment.class);
        // Row 1 of lst_share is the choice whose value is 1, checked both in the preference and on
        // the server.
        tapRow(R.id.lst_share, 1);
        waitFor(() -> PreferenceManager.getDefaultSharing(main) == 1);
        // 1L because the recorded value is a Long; an Integer 1 would not be equal.
        assertEquals(1L, server.records("users/parameters/sharing").get(0).get("share"));

        // Going back and reopening builds the sharing screen again, so the check below reads the
        // kept setting.
        main.onBackPressed();
        shown(MyProfileListFragment.class);
        tap(R.id.param_menu_publication);
        shown(ParamPublicationFragment.class);
        ListView shares = view(R.id.lst_share);
        waitForRows(shares, 3);
        // The chosen row's check image must be made from check_active.
        assertEquals(R.drawable.check_active, shadowImage(shownRow(shares, 1)));
    }

    /**
     * Robolectric's shadow of the row's check drawable tells which resource id it was created
     * from.
     */
    private static int shadowImage(View row) {
        return org.robolectric.Shadows.shadowOf(((android.widget.ImageView) row.findViewById(R.id.check)).getDrawable()).getCreatedFromResId();
    }
}
