/*
 * Runs three Robolectric scenarios against the server of GroupsHarness: a member leaves a group
 * from the groups list, the owner deletes a group tied to a deceased from the deceased's page, and
 * a member leaves such a group and later finds it offered to join again. Each test seeds users,
 * groups and memberships, then drives the screens by clicks and confirm dialogs. Because the work
 * runs in the background, each test then waits on both the server records and the lists shown.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.fragments.mesdefunts.MesDefuntsFragment;
import fr.elnobex.naturapass.fragments.parametres.MyProfileListFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Leaving a group from my groups or from the deceased's page; deleting one from the deceased's page. */
@RunWith(RobolectricTestRunner.class)
public class GroupLeaveTest extends GroupsHarness {

    @Test
    public void aMemberLeavesAGroupFromHisGroups() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        Object famille = group("Famille Martin", 2, paul);
        member(famille, marie, 2);
        group("Cousins", 2, paul);

        openMain();
        click(screen(DashboardFragment.class), R.id.group_layout);
        MesGroupFragment mine = screen(MesGroupFragment.class);
        ListView list = ((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView();
        // Only one row is expected although two groups exist on the server, since marie was added
        // only to Famille Martin.
        waitFor(() -> items(list) == 1);
        row(list, 0).findViewById(R.id.leave_group_layout).performClick();
        // Leaving goes through a confirm dialog, and its positive button sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits on the server side first: marie's access to the group must read -1 before the list
        // is checked.
        waitFor(() -> accessOf(famille, marie) == -1);
        waitFor(() -> items(list) == 0);
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.no_data).getVisibility());
        // Both group records remain, so leaving drops the membership and not the group itself.
        assertEquals(2, server.records("groups").size());
    }

    @Test
    public void theOwnerDeletesHisGroupFromTheDeceasedsPage() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object jean = server.put("v2/users/defunts", map("firstname", "Jean", "lastname", "Martin", "owner_id", marie));
        // The group is linked to jean through defunt_id, passed as a string, so that it appears on
        // the deceased's page.
        Object famille = group("Famille Martin", 1, marie, "defunt_id", String.valueOf(jean));

        MesDefuntsFragment page = deceasedsPage();
        waitFor(() -> pageGroupCount(page) == 1);
        pageGroups(page).getChildAt(0).findViewById(R.id.delete).performClick();
        // Here the confirm is a custom dialog view, answered through its tv_yes view rather than a
        // dialog button.
        dialogView(R.id.tv_yes).performClick();

        waitFor(() -> server.records("groups").isEmpty());
        waitFor(() -> pageGroupCount(page) == 0);
        // Deleting also clears the app's local copy, so GroupDB holds nothing under the group's
        // numeric id.
        assertNull(GroupDB.getInstance().get(((Number) famille).intValue()));
    }

    @Test
    public void aMemberLeavesAGroupFromTheDeceasedsPageAndFindsItThereAgainToJoin() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        Object jean = server.put("v2/users/defunts", map("firstname", "Jean", "lastname", "Martin", "owner_id", marie));
        Object famille = group("Famille Martin", 2, paul, "defunt_id", String.valueOf(jean));
        member(famille, marie, 2);

        MesDefuntsFragment page = deceasedsPage();
        waitFor(() -> pageGroupCount(page) == 1);
        // A member uses the same delete control here, and the wait on marie's access shows that
        // for her it leads to leaving.
        pageGroups(page).getChildAt(0).findViewById(R.id.delete).performClick();
        dialogView(R.id.tv_yes).performClick();
        waitFor(() -> accessOf(famille, marie) == -1);
        // Lets the background updates of the local store finish before the page is rebuilt.
        waitForBackgroundWork();

        // From the menu, the settings, then "my deceased" again: the page reads the groups the app keeps.
        NavigationView menu = (NavigationView) main.findViewById(R.id.navigation_view);
        // Going to settings and then back to the deceased's page gives a fresh MesDefuntsFragment
        // instead of the one already shown.
        menu.getMenu().performIdentifierAction(R.id.parameter_layout, 0);
        screen(MyProfileListFragment.class);
        menu.getMenu().performIdentifierAction(R.id.menu_my_deceased, 0);
        MesDefuntsFragment again = screen(MesDefuntsFragment.class);
        waitForBackgroundWork();
        // The group marie left is still listed, now with the join label in its rejoin_tv.
        assertEquals(1, pageGroupCount(again));
        assertEquals(app.getString(R.string.join_group),
                ((TextView) pageGroups(again).getChildAt(0).findViewById(R.id.rejoin_tv)).getText().toString());
    }
}
