/*
 * Covers the group lists reached from the dashboard: my groups, all groups with a join, the
 * invitations screen, and the search. Each test seeds users, groups and memberships on the
 * harness's fake server, opens the main screen and moves between lists through the tab bar ids.
 * Memberships are then read back with accessOf. Some tests leave and reopen a list, to check that
 * saved rows and the server's rows are not shown twice and that the saved copy is used without
 * network.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** My groups, all groups and joining one, the invitations accepted or refused. */
@RunWith(RobolectricTestRunner.class)
public class GroupListsTest extends GroupsHarness {

    @Test
    public void myGroupsThenAllGroupsWhereOneIsJoined() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        // With group type 2, the join below is expected to take effect at once. In GroupRulesTest,
        // types 0 and 1 lead to a request instead.
        Object famille = group("Famille Martin", 2, paul);
        member(famille, marie, 2);
        Object cousins = group("Cousins", 2, paul);

        openMain();
        click(screen(DashboardFragment.class), R.id.group_layout);
        MesGroupFragment mine = screen(MesGroupFragment.class);
        ListView myList = ((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView();
        assertEquals("Famille Martin", rowText(myList, 0, R.id.username_tv));

        click(mine, R.id.group_bar_all);
        TousLesGroupFragment all = screen(TousLesGroupFragment.class);
        ListView allList = ((PullToRefreshListView) all.getView().findViewById(R.id.tousListView)).getRefreshableView();
        // Row 1 is Cousins because row 0 holds Famille Martin: all groups lists both.
        assertEquals("Cousins", rowText(allList, 1, R.id.loungename_tv));
        row(allList, 1).findViewById(R.id.join_group_layout).performClick();

        // For this type the confirmation message carries the group's name.
        assertEquals(app.getString(R.string.join_public_group_confirm_msg, "Cousins"), alert());
        assertEquals(2, accessOf(cousins, marie));
        // The row's label switches to joined without the list being reopened.
        assertEquals(app.getString(R.string.joined), rowText(allList, 1, R.id.rejoin_tv));
    }

    @Test
    public void myGroupsAndAllGroupsOpenedAgainStillShowTheServersGroups() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        member(group("Famille Martin", 2, addUser("paul@exemple.fr", "secret1", "Paul")), marie, 2);

        openMain();
        click(screen(DashboardFragment.class), R.id.group_layout);
        screen(MesGroupFragment.class);
        // The first visit is let to finish its load before leaving, so a saved list exists for the
        // second one.
        waitForBackgroundWork();
        main.onBackPressed();
        click(screen(DashboardFragment.class), R.id.group_layout);
        MesGroupFragment mine = screen(MesGroupFragment.class);
        waitForBackgroundWork();
        ListView myList = ((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView();
        // One row only: the saved and the fetched copies of the group must not both be shown.
        assertEquals(1, items(myList));
        assertEquals("Famille Martin", rowText(myList, 0, R.id.username_tv));

        click(mine, R.id.group_bar_all);
        waitForBackgroundWork();
        click(screen(TousLesGroupFragment.class), R.id.group_bar_mine);
        // Going back to my groups and then to all groups again reopens the all-groups list after
        // it was saved.
        click(screen(MesGroupFragment.class), R.id.group_bar_all);
        TousLesGroupFragment all = screen(TousLesGroupFragment.class);
        waitForBackgroundWorkBeforeTheMainThread();
        assertEquals(1, items(((PullToRefreshListView) all.getView().findViewById(R.id.tousListView)).getRefreshableView()));
    }

    @Test
    public void invitationsAcceptedOrRefusedAndRequestsValidated() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        Object luc = addUser("luc@exemple.fr", "secret1", "Luc");
        Object souvenirs = group("Souvenirs de Jean", 0, paul);
        // Marie is at access 0 in the two groups owned by Paul, which are her invitations. Luc is
        // at access 1 in Marie's own group, which is his request.
        member(souvenirs, marie, 0);
        Object voisins = group("Voisins", 1, paul);
        member(voisins, marie, 0);
        Object famille = group("Famille Martin", 1, marie);
        member(famille, luc, 1);

        openMain();
        click(screen(DashboardFragment.class), R.id.group_layout);
        click(screen(MesGroupFragment.class), R.id.group_bar_invite);
        GroupAcceptInviteFragment invitations = screen(GroupAcceptInviteFragment.class);
        ListView list = (ListView) invitations.getView().findViewById(R.id.listView);
        // Luc's request under its heading, then the two invitations under theirs
        waitFor(() -> list.getAdapter().getCount() == 5);

        // Row 1 is Luc's request, just after its heading. Validating it sets his access to 2 and
        // removes both the request and its heading, which leaves 3 rows.
        row(list, 1).findViewById(R.id.rl_valider).performClick();
        waitFor(() -> accessOf(famille, luc) == 2);
        waitFor(() -> list.getAdapter().getCount() == 3);

        // The remaining rows are the invitations heading, Souvenirs de Jean, then Voisins. Row 2
        // is therefore the Voisins invitation.
        row(list, 2).findViewById(R.id.rl_refuser).performClick();
        // After the refusal, accessOf is expected to report -1.
        waitFor(() -> accessOf(voisins, marie) == -1);
        waitFor(() -> list.getAdapter().getCount() == 2);

        // Accepting the last invitation, Souvenirs de Jean, opens that group's wall straight away.
        row(list, 1).findViewById(R.id.rl_valider).performClick();
        GroupMurFragment wall = screen(GroupMurFragment.class);
        assertEquals(2, accessOf(souvenirs, marie));
        // The int argument is widened to long so that its boxed value compares equal to the id
        // returned by group.
        assertEquals(souvenirs, (long) wall.getArguments().getInt("groupID"));
    }

    @Test
    public void aSearchLeavesMyGroupsAsSavedForTheNextOpening() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        member(group("Famille Martin", 2, paul), marie, 2);
        member(group("Cousins", 2, paul), marie, 2);

        openMain();
        click(screen(DashboardFragment.class), R.id.group_layout);
        MesGroupFragment mine = screen(MesGroupFragment.class);
        waitForBackgroundWork();
        EditText search = (EditText) mine.getView().findViewById(R.id.search_editext);
        search.performClick();
        // Robolectric is told which view the window reports as focused, so the app sees the search
        // field with the focus.
        shadowOf(main).setCurrentFocus(main.getWindow().getCurrentFocus());
        search.setText("Cousins");
        // The search runs through the keyboard's search action, as a user would start it.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForBackgroundWork();
        ListView myList = ((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView();
        assertEquals(1, items(myList));
        assertEquals("Cousins", rowText(myList, 0, R.id.username_tv));

        // opened again without network: the list is the one saved from the server
        main.onBackPressed();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(screen(DashboardFragment.class), R.id.group_layout);
        mine = screen(MesGroupFragment.class);
        waitForBackgroundWork();
        // Two rows: the search narrowed the shown list but left the saved copy of both groups
        // intact.
        assertEquals(2, items(((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView()));
    }
}
