/*
 * Tests the settings reached from the wall's menu. Each test opens the six-row settings list, taps
 * one row and works with the screen it opens, then checks what reached the server and how the app
 * reflects it. Changing the default sharing presets a new publication's share, and the switches
 * send opt-outs. Deleting favourites removes cached rows. Blocking an author from a publication's
 * menu hides their posts until they are unblocked from the blocked-users row. Two back presses
 * return from a row's screen through the settings list to the wall.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.publication.CreatePublicationStep1;
import fr.jaldalia.widget.ExpandableHeightListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The wall's settings and their rows: default sharing, e-mails and notifications, addresses, favourites, blocked users. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest extends WallScreens {

    /** The wall's settings, then the screen of one of its rows. */
    private static <T extends android.support.v4.app.Fragment> T settingsRow(MainActivity main, MurFragment wall, int row,
                                                                           Class<T> screen) throws Exception {
        // Opens the settings from the wall's menu each time, so the caller must be back on the
        // wall first.
        wall.getView().findViewById(R.id.mur_menu_setting).performClick();
        SettingFragment settings = waitForTop(main, SettingFragment.class);
        ExpandableHeightListView rows = (ExpandableHeightListView) settings.getView().findViewById(R.id.lst_setting);
        // Asserts the list has six rows; the tests use 0 for default sharing, 1 for e-mails, 2 for
        // notifications, 3 for addresses, 4 for favourite publications and 5 for blocked users.
        assertEquals(6, rows(rows).getCount());
        rows.performItemClick(shownRow(rows, row), row, row);
        // Waits for the requested screen type; if another screen stays on top, the failure names
        // it.
        return waitForTop(main, screen);
    }

    /** A row of one of the user's cache tables, as the cache sync hands them (c_id its id). */
    private void cacheRow(String section, String column, String value) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put(column, value);
        // The server returns the new row's id, which is then written into the row's c_id.
        Object id = server.put("v2/user/sqliteex/" + section, row);
        // This sets c_id on the section's first record, which is this row only while the section
        // holds a single row.
        server.records("v2/user/sqliteex/" + section).get(0).put("c_id", id);
    }

    @Test
    public void theDefaultSharingIsSentAndANewPublicationStartsWithIt() throws Exception {
        MainActivity main = logIn();
        MurFragment wall = openWall(main);
        SettingPublicationFragment sharing = settingsRow(main, wall, 0, SettingPublicationFragment.class);
        ExpandableHeightListView shares = (ExpandableHeightListView) sharing.getView().findViewById(R.id.lst_share);
        // Row 1 of the sharing list is share code 1; the click saves it locally and sends it to
        // the server, where it is stored as a long.
        shares.performItemClick(shownRow(shares, 1), 1, 1);
        waitFor(() -> PreferenceManager.getDefaultSharing(main) == 1);
        assertEquals(1L, server.records("users/parameters/sharing").get(0).get("share"));

        // Two back presses leave the sharing screen and the settings list, returning to the wall.
        main.onBackPressed();
        main.onBackPressed();
        waitForTop(main, MurFragment.class).getView().findViewById(R.id.btn_add_new_publication).performClick();
        CreatePublicationStep1 step1 = waitForTop(main, CreatePublicationStep1.class);
        // The new publication's share spinner starts at the saved default's position.
        assertEquals(1, ((Spinner) step1.getView().findViewById(R.id.spinner_share)).getSelectedItemPosition());
    }

    @Test
    public void anEmailAndANotificationAreTurnedOff() throws Exception {
        MainActivity main = logIn();
        MurFragment wall = openWall(main);
        SettingEmailFragment emails = settingsRow(main, wall, 1, SettingEmailFragment.class);
        ExpandableHeightListView list = (ExpandableHeightListView) emails.getView().findViewById(R.id.lst_setting_notif);
        waitForRows(list, 3);
        // The second e-mail switch starts on; turning it off sends an opt-out that the server
        // records.
        SwitchButton likes = (SwitchButton) shownRow(list, 1).findViewById(R.id.switch_btn);
        assertTrue(likes.isChecked());
        likes.setChecked(false);
        waitFor(() -> !server.records("v1/users/2/emails/0/wanted").isEmpty());

        main.onBackPressed();
        main.onBackPressed();
        SettingPhoneFragment phones = settingsRow(main, waitForTop(main, MurFragment.class), 2, SettingPhoneFragment.class);
        list = (ExpandableHeightListView) phones.getView().findViewById(R.id.lst_setting_notif);
        waitForRows(list, 3);
        ((SwitchButton) shownRow(list, 2).findViewById(R.id.switch_btn)).setChecked(false);
        waitFor(() -> !server.records("v1/users/3/notifications/0/wanted").isEmpty());
    }

    @Test
    public void aFavouriteAddressAndAFavouritePublicationAreRemoved() throws Exception {
        cacheRow("addresss", "c_title", "Cimetière de Loyasse");
        cacheRow("favorites", "c_name", "Fleurs du dimanche");
        MainActivity main = logIn();
        MurFragment wall = openWall(main);

        SettingAdressFragment addresses = settingsRow(main, wall, 3, SettingAdressFragment.class);
        ExpandableHeightListView list = (ExpandableHeightListView) addresses.getView().findViewById(R.id.lst_address_favoris);
        waitForRows(list, 1);
        // The list is read again once the cache is synced: the row is removed after that.
        waitForBackgroundWork();
        assertEquals("Cimetière de Loyasse", text(row(list, 0), R.id.title));
        // The delete button asks a question first; confirm answers it with yes and returns its
        // message, which must be the address-removal prompt.
        shownRow(list, 0).findViewById(R.id.rl_delete).performClick();
        assertEquals(main.getString(R.string.delete_address_favoris_confirm), confirm());
        waitForRows(list, 0);
        // The removal reaches the server, leaving the address section empty.
        assertTrue(server.records("v2/user/sqliteex/addresss").isEmpty());

        main.onBackPressed();
        main.onBackPressed();
        SettingFavoritePubFragment favorites = settingsRow(main, waitForTop(main, MurFragment.class), 4, SettingFavoritePubFragment.class);
        ExpandableHeightListView pubs = (ExpandableHeightListView) favorites.getView().findViewById(R.id.lst_pub_favoris);
        waitForRows(pubs, 1);
        waitForBackgroundWork();
        assertEquals("Fleurs du dimanche", text(row(pubs, 0), R.id.title));
        shownRow(pubs, 0).findViewById(R.id.rl_delete).performClick();
        assertEquals(main.getString(R.string.delete_publication_favoris_confirm), confirm());
        // The favourite-publications list is hidden once its last row goes, rather than left
        // empty.
        waitFor(() -> pubs.getVisibility() == View.GONE);
        assertTrue(server.records("v2/user/sqliteex/favorites").isEmpty());
    }

    @Test
    public void aBlockedUserLeavesTheWallUntilUnblockedFromTheList() throws Exception {
        MainActivity main = logIn();
        publish(person("Paul", "Durand"), "Message de Paul", "3");
        publish(person("Marie", "Lefèvre"), "Message de Marie", "3");
        MurFragment wall = openWall(main);
        ListView list = wallList(wall);
        waitForRows(list, 2);

        // Row 1 is the older publication, by the first person added; on this publication by
        // another user the menu hides the edit entry.
        shownRow(list, 1).findViewById(R.id.rl_setting_button).performClick();
        View menu = popup();
        assertEquals(View.GONE, menu.findViewById(R.id.rl_editer).getVisibility());
        menu.findViewById(R.id.rl_blacklist).performClick();
        // The question names the author in capitals, first and last name; confirming blocks the
        // author and their publication leaves the wall.
        assertEquals(main.getString(R.string.add_blacklist_msg, "PAUL DURAND"), confirm());
        waitForRows(list, 1);
        assertEquals("Message de Marie", text(row(list, 0), R.id.desc_tv));

        // The settings open straight from the wall, which is still on top after the confirmation.
        SettingBlacklistFragment blocked = settingsRow(main, wall, 5, SettingBlacklistFragment.class);
        ExpandableHeightListView users = (ExpandableHeightListView) blocked.getView().findViewById(R.id.lst_blacklist);
        waitForRows(users, 1);
        assertEquals("Paul Durand", text(row(users, 0), R.id.title));
        shownRow(users, 0).findViewById(R.id.rl_delete).performClick();
        confirm();
        waitForRows(users, 0);
        // Unblocking removes the lock on the server.
        assertTrue(server.records("v2/users/locks").isEmpty());

        main.onBackPressed();
        main.onBackPressed();
        waitForTop(main, MurFragment.class);
        // Back on the wall, the unblocked author's publication is listed again.
        waitForRows(list, 2);
    }

    @Test
    public void anAuthorWithoutALastNameIsBlockedAfterTheQuestion() throws Exception {
        MainActivity main = logIn();
        // An author stored without a last name gets none on the publication's owner, so the
        // question shows only the first name in capitals.
        publish(person("Paul", null), "Message de Paul", "3");
        ListView list = wallList(openWall(main));
        waitForRows(list, 1);

        shownRow(list, 0).findViewById(R.id.rl_setting_button).performClick();
        popup().findViewById(R.id.rl_blacklist).performClick();
        assertEquals(main.getString(R.string.add_blacklist_msg, "PAUL"), confirm());
        waitForRows(list, 0);
        // One lock is recorded for the blocked author.
        assertEquals(1, server.records("v2/users/locks").size());
    }
}
