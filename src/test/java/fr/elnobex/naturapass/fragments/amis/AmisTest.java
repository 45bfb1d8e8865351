/*
 * Tests the friends screens reached from the dashboard. Each test seeds the fake server with
 * accounts and directed friendships, logs in and switches tabs with the friends bar. It then waits
 * for list rows or alerts and checks the rows shown, the friendship records on the server and the
 * saved request count. Three tests cover what happens when a request meets an expired session,
 * with and without a saved log-in, or the server's maintenance.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.WelcomeActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.FriendsHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The friends' screens: the friends, the search and the friend requests, from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class AmisTest extends FriendsHarness {

    /**
     * Waits for the list's adapter to be set and to hold exactly count rows, then returns the
     * list. A count never reached makes waitFor give up, and the test fails.
     */
    private static ListView waitForRows(final View screen, int listId, final int count) throws Exception {
        final ListView list = (ListView) screen.findViewById(listId);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        return list;
    }

    private AmisTagFragment openFriendsList(MainActivity main) throws Exception {
        openFriends(main);
        click(main, R.id.amis_bar_list);
        return waitForScreen(main, AmisTagFragment.class);
    }

    /**
     * Friendships are directed, so only a record from a to b counts. It gives null when no such
     * record exists, for example after a refused request.
     */
    private String state(Object a, Object b) {
        for (Map<String, Object> friendship : server.records("friendships")) {
            if (friendship.get("user_id").equals(a) && friendship.get("friend_id").equals(b)) {
                return (String) friendship.get("state");
            }
        }
        return null;
    }

    /**
     * A progress dialog is also an AlertDialog, so the wait goes on until a plain alert is
     * showing.
     */
    private static AlertDialog waitForAlert() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && !(dialog instanceof android.app.ProgressDialog) && dialog.isShowing();
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void friendsTabListsTheFriendsOnly() throws Exception {
        // Paul's friendship was made by Anne and Marc's was made towards her; both are listed.
        // Luc's is only asked, so the list has 2 rows.
        Object anne = account("Anne", "Durand");
        friendship(anne, account("Paul", "Martin"), "accepted");
        friendship(account("Marc", "Petit"), anne, "accepted");
        friendship(anne, account("Luc", "Bernard"), "asked");
        MainActivity main = logIn("Anne");
        AmisTagFragment screen = openFriendsList(main);

        ListView list = waitForRows(screen.getView(), R.id.lst_amis, 2);
        assertNotNull(row(list, "Paul Martin"));
        assertNotNull(row(list, "Marc Petit"));
        assertNull(row(list, "Luc Bernard"));
        // The count label uses the plural string for 2.
        assertEquals(main.getResources().getQuantityString(R.plurals.amis_count, 2, 2),
                ((TextView) screen.getView().findViewById(R.id.amis_count_tv)).getText().toString());
    }

    @Test
    public void searchFindsMembersAndAsksTheFriendshipOfOne() throws Exception {
        // "durand" matches Anne, Paul and Marc but not Luc, so 3 rows are expected.
        Object anne = account("Anne", "Durand");
        Object paul = account("Paul", "Durand");
        friendship(anne, account("Marc", "Durand"), "accepted");
        account("Luc", "Bernard");
        MainActivity main = logIn("Anne");
        openFriends(main);
        click(main, R.id.amis_bar_search);
        AmisSearchFragment screen = waitForScreen(main, AmisSearchFragment.class);

        ((EditText) screen.getView().findViewById(R.id.search_editext)).setText("durand");
        click(main, R.id.btn_search);
        ListView list = waitForRows(screen.getView(), R.id.lst_amis, 3);
        // Only Paul can be asked: Marc is a friend, Anne is the user.
        assertEquals(View.GONE, row(list, "Marc Durand").findViewById(R.id.rl_amis).getVisibility());
        assertEquals(View.GONE, row(list, "Anne Durand").findViewById(R.id.rl_amis).getVisibility());
        row(list, "Paul Durand").findViewById(R.id.add_icon).performClick();

        // The request is already on the server once the alert shows; OK only closes it.
        AlertDialog alert = waitForAlert();
        assertEquals("asked", state(anne, paul));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row is hidden by work posted to the main looper, so the looper is run before the row
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row(list, "Paul Durand").findViewById(R.id.rl_amis).getVisibility());
    }

    @Test
    public void aSecondRequestIsRefusedWithTheServersMessageAndAShortSearchAsksNothing() throws Exception {
        account("Anne", "Durand");
        account("Paul", "Durand");
        MainActivity main = logIn("Anne");
        openFriends(main);
        click(main, R.id.amis_bar_search);
        AmisSearchFragment screen = waitForScreen(main, AmisSearchFragment.class);
        EditText search = (EditText) screen.getView().findViewById(R.id.search_editext);

        // A one-letter search asks the server nothing: it shows a toast and leaves the list with 0
        // rows.
        search.setText("d");
        click(main, R.id.btn_search);
        waitForToast(main.getString(R.string.search_input_min_letter));
        assertEquals(0, ((ListView) screen.getView().findViewById(R.id.lst_amis)).getAdapter().getCount());

        search.setText("paul");
        click(main, R.id.btn_search);
        ListView list = waitForRows(screen.getView(), R.id.lst_amis, 1);
        View add = row(list, "Paul Durand").findViewById(R.id.add_icon);
        add.performClick();
        // The alert is dismissed rather than confirmed, so the row keeps its add icon.
        waitForAlert().dismiss();
        // The row still offers the request until the alert's OK; asked again, the server refuses.
        add.performClick();
        // The toast shows the server's text as given, and no second friendship record is made.
        waitForToast("Votre demande d'amitié est déjà envoyée.");
        assertEquals(1, server.records("friendships").size());
    }

    @Test
    public void requestsAreAcceptedOrRefusedAndTheNewFriendIsListed() throws Exception {
        Object anne = account("Anne", "Durand");
        Object paul = account("Paul", "Martin");
        Object marc = account("Marc", "Petit");
        // Both requests go from the friend towards Anne, which is the direction her requests list
        // shows.
        friendship(paul, anne, "asked");
        friendship(marc, anne, "asked");
        MainActivity main = logIn("Anne");
        openFriends(main);
        click(main, R.id.amis_bar_request);
        AmisAcceptInvitationFragment screen = waitForScreen(main, AmisAcceptInvitationFragment.class);
        ListView list = waitForRows(screen.getView(), R.id.listView, 2);
        TextView badge = (TextView) screen.getView().findViewById(R.id.amis_bar_request_count);
        assertEquals("2", badge.getText().toString());

        // Each answer removes its row: 2, then 1, then 0.
        row(list, "Paul Martin").findViewById(R.id.rl_valider).performClick();
        waitForRows(screen.getView(), R.id.listView, 1);
        row(list, "Marc Petit").findViewById(R.id.rl_refuser).performClick();
        waitForRows(screen.getView(), R.id.listView, 0);

        // Accepting turns Paul's record to accepted. Refusing deletes Marc's record. The empty
        // list shows its no-data view, hides the badge and stores a request count of 0.
        assertEquals("accepted", state(paul, anne));
        assertNull(state(marc, anne));
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.rl_no_data).getVisibility());
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(0, PreferenceUtils.getInt(PreferenceUtils.FRIEND_REQUEST_COUNT, 0, main));

        click(main, R.id.amis_bar_list);
        AmisTagFragment friends = waitForScreen(main, AmisTagFragment.class);
        assertNotNull(row(waitForRows(friends.getView(), R.id.lst_amis, 1), "Paul Martin"));
    }

    @Test
    public void anExpiredSessionIsRenewedWithTheSavedLogIn() throws Exception {
        Object anne = account("Anne", "Durand");
        friendship(anne, account("Paul", "Martin"), "accepted");
        MainActivity main = logIn("Anne");
        // The session id is replaced with an unknown one, so the next server call meets an expired
        // session.
        PreferenceManager.setSessionID("expiree", main);
        AmisTagFragment screen = openFriendsList(main);

        // The list still loads, and the session id has been replaced, renewed from the saved
        // log-in.
        assertNotNull(row(waitForRows(screen.getView(), R.id.lst_amis, 1), "Paul Martin"));
        assertNotEquals("expiree", PreferenceManager.getSessionID(main));
    }

    @Test
    public void anExpiredSessionWithoutSavedLogInLogsOut() throws Exception {
        account("Anne", "Durand");
        MainActivity main = logIn("Anne");
        // With the saved log-in turned off, the expired session cannot be renewed.
        PreferenceManager.saveLogin(false, main);
        PreferenceManager.setSessionID("expiree", main);
        openFriendsList(main);

        // The user is sent to the welcome screen and the stored session id is cleared.
        assertEquals(WelcomeActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
        assertNull(PreferenceManager.getSessionID(main));
    }

    @Test
    public void maintenanceShowsTheMaintenanceScreen() throws Exception {
        account("Anne", "Durand");
        MainActivity main = logIn("Anne");
        server.setMaintenance(true);
        openFriendsList(main);

        // Maintenance starts the maintenance screen and finishes MainActivity.
        assertEquals(MaintenanceActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
