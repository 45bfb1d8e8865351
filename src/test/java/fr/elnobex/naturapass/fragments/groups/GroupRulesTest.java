/*
 * Checks the rules the group screens follow. Joining depends on the group's type. An expired
 * session either logs in again with saved credentials or sends the user to the welcome screen.
 * Maintenance leads to its own screen. A deceased's groups open according to their open state.
 * allGroups and list reach and read the all-groups list, and the marie and paul fields are set by
 * each test that uses them.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.WelcomeActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.fragments.mesdefunts.MesDefuntsFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules the group screens rest on: joining by the group's type, the closed groups, the session and maintenance. */
@RunWith(RobolectricTestRunner.class)
public class GroupRulesTest extends GroupsHarness {

    /**
     * JUnit builds a new instance for every test, so these ids never carry over from one test to
     * the next.
     */
    private Object marie, paul;

    private TousLesGroupFragment allGroups() throws Exception {
        openMain();
        click(screen(DashboardFragment.class), R.id.group_layout);
        click(screen(MesGroupFragment.class), R.id.group_bar_all);
        return screen(TousLesGroupFragment.class);
    }

    /**
     * The pull-to-refresh wrapper holds the ListView that the tests read.
     */
    private static ListView list(TousLesGroupFragment all) {
        return ((PullToRefreshListView) all.getView().findViewById(R.id.tousListView)).getRefreshableView();
    }

    @Test
    public void aSemiPrivateOrPrivateGroupIsAskedForAnInvitationJoinsAtOnce() throws Exception {
        marie = logIn("marie@exemple.fr", "Marie");
        paul = addUser("paul@exemple.fr", "secret1", "Paul");
        Object voisins = group("Voisins", 1, paul);
        Object souvenirs = group("Souvenirs de Jean", 0, paul);
        Object cousins = group("Cousins", 0, paul);
        // Marie's access 0 in Cousins is an invitation, so its row offers to accept.
        member(cousins, marie, 0);

        ListView list = list(allGroups());
        // Rows follow the order the groups were seeded, which the indexes 0 to 2 below rely on.
        waitFor(() -> items(list) == 3);
        assertEquals(app.getString(R.string.accepter), rowText(list, 2, R.id.rejoin_tv));

        row(list, 0).findViewById(R.id.join_group_layout).performClick();
        assertEquals(app.getString(R.string.join_group_confirm_msg), alert());
        // Joining a type 1 group creates a request at access 1, and the row then reads as
        // requested.
        assertEquals(1, accessOf(voisins, marie));
        assertEquals(app.getString(R.string.requested_group), rowText(list, 0, R.id.rejoin_tv));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        row(list, 1).findViewById(R.id.join_group_layout).performClick();
        // A type 0 group without an invitation also gives a request at access 1. Here the update
        // is awaited before the message is read.
        waitFor(() -> accessOf(souvenirs, marie) == 1);
        assertEquals(app.getString(R.string.join_group_confirm_msg), alert());

        row(list, 2).findViewById(R.id.join_group_layout).performClick();
        waitFor(() -> accessOf(cousins, marie) == 2);
        // After the invitation is accepted, the list is rebuilt. The wait checks that row 2 exists
        // again before its label is compared.
        waitFor(() -> items(list) == 3 && row(list, 2) != null && app.getString(R.string.joined).equals(rowText(list, 2, R.id.rejoin_tv)));
    }

    @Test
    public void anExpiredSessionLogsInAgainWhenSavedAndOtherwiseLogsOut() throws Exception {
        marie = logIn("marie@exemple.fr", "Marie");
        paul = addUser("paul@exemple.fr", "secret1", "Paul");
        member(group("Famille Martin", 2, paul), marie, 2);
        PreferenceManager.saveLogin(true, app);
        PreferenceManager.setLoginUserName("marie@exemple.fr", app);
        // The saved password is the SHA-1 of the harness's key followed by the clear password.
        // This is what lets the app log in again by itself.
        PreferenceManager.setLoginPassword(sha1(passwordKey() + "secret1"), app);
        openMain();
        // The session is spoiled only after the main screen is open, so it is the group list's
        // request that meets it.
        PreferenceManager.setSessionID("expired", app);
        click(screen(DashboardFragment.class), R.id.group_layout);
        MesGroupFragment mine = screen(MesGroupFragment.class);
        ListView myList = ((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView();
        // The list fills only if the automatic new login succeeded.
        waitFor(() -> items(myList) == 1);
        assertEquals("Famille Martin", rowText(myList, 0, R.id.username_tv));

        // With the saved login turned off, the next expired session has no way to recover.
        PreferenceManager.saveLogin(false, app);
        PreferenceManager.setSessionID("expired", app);
        click(mine, R.id.group_bar_invite);
        assertEquals(WelcomeActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
        // Logging out also clears the session id.
        assertNull(PreferenceManager.getSessionID(app));
    }

    @Test
    public void underMaintenanceTheGroupsGiveWayToTheMaintenanceScreen() throws Exception {
        logIn("marie@exemple.fr", "Marie");
        openMain();
        // Maintenance is switched on after the main screen opened, so it is the groups request
        // that runs into it.
        server.setMaintenance(true);
        click(screen(DashboardFragment.class), R.id.group_layout);
        Intent started = waitForStarted(main);
        assertEquals(MaintenanceActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aTrialGroupOpensAtOnceAClosedOneWhoseServerRefusesOpensNoPaymentPage() throws Exception {
        marie = logIn("marie@exemple.fr", "Marie");
        Object jean = server.put("v2/users/defunts", map("firstname", "Jean", "lastname", "Martin", "owner_id", marie));
        group("En essai", 1, marie, "defunt_id", String.valueOf(jean), "is_open", 0);
        // The two groups differ only by is_open, 0 for the trial and 2 for the closed one, and
        // both belong to the same deceased.
        Object ferme = group("Fermé", 1, marie, "defunt_id", String.valueOf(jean), "is_open", 2);
        MesDefuntsFragment page = deceasedsPage();
        waitFor(() -> pageGroupCount(page) == 2);
        RecyclerView groups = pageGroups(page);

        // The closed group's payment is asked for a group the server no longer has
        request("marie@exemple.fr", "DELETE", "groups/" + ferme, null);
        groups.getChildAt(1).findViewById(R.id.join_group_layout).performClick();
        dialogView(R.id.tv_yes).performClick();
        waitFor(() -> app.getString(R.string.payment_failed).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure no payment page is pushed, and the deceased's page stays on top.
        assertEquals(MesDefuntsFragment.class, top().getClass());

        // The trial group, row 0, opens its wall directly with no payment step.
        groups.getChildAt(0).findViewById(R.id.join_group_layout).performClick();
        screen(GroupMurFragment.class);
    }
}
