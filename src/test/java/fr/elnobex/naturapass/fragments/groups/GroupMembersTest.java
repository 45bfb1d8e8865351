/*
 * Tests how a group's admin manages its members. The first test accepts one pending request,
 * refuses the other and invites a user found by name, through screens shared with the deceased
 * pages. The second invites from the friends list, which must leave out a friend who is already a
 * member. Every step is checked against the harness's server through accessOf.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.fragments.mesdefunts.InviteToDefuntByNameFragment;
import fr.elnobex.naturapass.fragments.mesdefunts.InviteToDefuntFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The members of a group, as its admin manages them: requests accepted or refused, people invited. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest extends GroupsHarness {

    @Test
    public void theAdminAcceptsARequestRefusesAnotherAndInvitesSomeone() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object luc = addUser("luc@exemple.fr", "secret1", "Luc");
        Object jean = addUser("jean@exemple.fr", "secret1", "Jean");
        Object anne = addUser("anne@exemple.fr", "secret1", "Anne");
        Object famille = group("Famille Martin", 1, marie);
        member(famille, luc, 1);
        // Luc and Jean are at access 1 in Marie's group, so they appear as her two requests.
        member(famille, jean, 1);

        openMain();
        click(screen(DashboardFragment.class), R.id.group_layout);
        MesGroupFragment mine = screen(MesGroupFragment.class);
        row(((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView(), 0)
                .findViewById(R.id.enter_group_layout).performClick();
        // The settings tab opens member management for the group's admin.
        click(screen(GroupMurFragment.class), R.id.group_tab_setting);
        GroupMembersManagement members = screen(GroupMembersManagement.class);
        ListView requests = (ListView) members.getView().findViewById(R.id.request_listview);
        waitFor(() -> requests.getAdapter().getCount() == 2);

        // Row 0 is Luc's request, the first one seeded.
        row(requests, 0).findViewById(R.id.valider_layout).performClick();
        waitFor(() -> accessOf(famille, luc) == 2);
        ListView memberList = (ListView) members.getView().findViewById(R.id.member_listview);
        // Accepting moves Luc from the requests to the members, leaving one row in each list.
        waitFor(() -> memberList.getAdapter().getCount() == 1 && requests.getAdapter().getCount() == 1);
        assertEquals("Luc Martin", rowText(memberList, 0, R.id.username_tv));

        // Jean's request is now row 0.
        row(requests, 0).findViewById(R.id.refuser_layout).performClick();
        waitFor(() -> accessOf(famille, jean) == -1);

        click(members, R.id.btn_invite_members);
        // The invitation flow goes through the deceased's invite screens.
        click(screen(InviteToDefuntFragment.class), R.id.invite_name_layout);
        InviteToDefuntByNameFragment byName = screen(InviteToDefuntByNameFragment.class);
        ((EditText) byName.getView().findViewById(R.id.search_editext)).setText("Anne");
        click(byName, R.id.btn_search);
        ListView found = (ListView) byName.getView().findViewById(R.id.friends_listview);
        waitFor(() -> found.getAdapter().getCount() == 1);
        row(found, 0).performClick();
        click(byName, R.id.layout_continue);
        waitFor(() -> accessOf(famille, anne) == 0);
    }

    @Test
    public void theAdminInvitesHisFriendsWhoAreNotInTheGroupYet() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object anne = addUser("anne@exemple.fr", "secret1", "Anne");
        Object luc = addUser("luc@exemple.fr", "secret1", "Luc");
        server.put("friendships", map("user_id", marie, "friend_id", anne, "state", "accepted"));
        // Friendships are stored in both directions, and both Anne and Luc count as Marie's
        // friends.
        server.put("friendships", map("user_id", luc, "friend_id", marie, "state", "accepted"));
        Object famille = group("Famille Martin", 1, marie);
        member(famille, luc, 2);

        openMain();
        click(screen(DashboardFragment.class), R.id.group_layout);
        MesGroupFragment mine = screen(MesGroupFragment.class);
        // The row's settings button opens a popup, and its edit entry leads to the group's
        // settings list.
        row(((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView(), 0)
                .findViewById(R.id.rl_setting_button).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rl_editer).performClick();
        ListView settings = (ListView) screen(EditGroupListFragment.class).getView().findViewById(R.id.lst_setting);
        // Item 3 of the settings list leads to the invite screen, as the next screen lookup
        // expects.
        settings.performItemClick(row(settings, 3), 3, 3);
        InviteToGroupFragment invite = screen(InviteToGroupFragment.class);
        waitForBackgroundWork();
        click(invite, R.id.amis_layout);

        CreateGroupInviteAmisFragment friends = screen(CreateGroupInviteAmisFragment.class);
        ListView list = (ListView) friends.getView().findViewById(R.id.friends_listview);
        // Only Anne is offered: Luc is left out because he is already a member.
        assertEquals(1, items(list));
        assertEquals("Anne Martin", rowText(list, 0, R.id.username_tv));
        row(list, 0).performClick();
        click(friends, R.id.btn_suivant);
        assertEquals(app.getString(R.string.group_sent_invite_1_person), alert());
        // The invited friend is expected at access 0, as with invitations by name.
        assertEquals(0, accessOf(famille, anne));
    }
}
