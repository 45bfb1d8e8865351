/*
 * Drives the creation of a group from a deceased's page, screen by screen, against the harness's
 * fake server. Each click on a next button brings up the following step's fragment. Once the type
 * is chosen, the group record is read back and its fields are checked. The invitation step then
 * adds a member found by name. Finally the deceased's page, shown again, must list the new group
 * by its name.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.mesdefunts.MesDefuntsFragment;

import static org.junit.Assert.assertEquals;

/** A group made for a deceased, from his page: name, options, type, invitations, success. */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest extends GroupsHarness {

    /**
     * Sets the text of the edit field with this id in the fragment's view. The fragment's view
     * must already exist, or getView returns null and the cast line fails.
     */
    private void type(Fragment screen, int id, String text) {
        ((EditText) screen.getView().findViewById(id)).setText(text);
    }

    @Test
    public void aGroupIsCreatedWithItsOptionsAndInvitations() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object anne = addUser("anne@exemple.fr", "secret1", "Anne");
        // The deceased is owned by the logged-in user, so her page offers the group action. His id
        // is compared later with the group's defunt_id.
        Object jean = server.put("v2/users/defunts", map("firstname", "Jean", "lastname", "Martin", "owner_id", marie));

        openMain();
        MesDefuntsFragment page = screen(MesDefuntsFragment.class);
        // The action button only exists once the page has loaded, so the click has to wait for it.
        waitFor(() -> page.getView().findViewById(R.id.action_group) != null);
        click(page, R.id.action_group);

        CreateGroupFragmentStep1 step1 = screen(CreateGroupFragmentStep1.class);
        type(step1, R.id.lounge_name_tv, "Souvenirs de Jean");
        type(step1, R.id.lounge_desc_tv, "Pour partager nos souvenirs");
        click(step1, R.id.btn_suivant);

        // The wall: members publish and see the publications
        CreateGroupOptionPostFragment wall = screen(CreateGroupOptionPostFragment.class);
        click(wall, R.id.public_layout);
        click(wall, R.id.public_consulter_layout);
        click(wall, R.id.btn_suivant);
        // The chat: admins write, members read
        CreateGroupOptionShowFragment chat = screen(CreateGroupOptionShowFragment.class);
        click(chat, R.id.publier_admin_layout);
        click(chat, R.id.public_consulter_layout);
        click(chat, R.id.btn_suivant);
        // Picking the type is the last option step. The group is expected on the server by the
        // time the invite screen is looked up below.
        click(screen(CreateGroupOptionTypeFragment.class), R.id.semi_private_layout);

        InviteToGroupFragment invite = screen(InviteToGroupFragment.class);
        Map<String, Object> group = server.records("groups").get(0);
        assertEquals("Souvenirs de Jean", group.get("name"));
        assertEquals(1L, group.get("access"));
        assertEquals(String.valueOf(jean), String.valueOf(group.get("defunt_id")));
        // The four flags are joined into one string so a single assertion reports them all. Wall
        // add and show are 1, from the two wall clicks. Chat add is 0, because only admins write.
        // Chat show is 1.
        assertEquals("[1, 1, 0, 1]", "[" + group.get("allow_add") + ", " + group.get("allow_show") + ", "
                + group.get("allow_add_chat") + ", " + group.get("allow_show_chat") + "]");
        // The creator is expected at access 3, while the invited member below is expected at 0.
        assertEquals(3, accessOf(group.get("id"), marie));

        click(invite, R.id.invite_member_layout);
        CreateGroupInviteMemberFragment members = screen(CreateGroupInviteMemberFragment.class);
        type(members, R.id.search_editext, "Anne");
        click(members, R.id.btn_search);
        ListView found = (ListView) members.getView().findViewById(R.id.friends_listview);
        waitFor(() -> found.getAdapter().getCount() == 1);
        row(found, 0).performClick();
        click(members, R.id.btn_suivant);
        // The invitation reaches the server asynchronously, so the test polls until Anne shows
        // with access 0.
        waitFor(() -> accessOf(group.get("id"), anne) == 0);

        click(screen(InviteToGroupFragment.class), R.id.btn_suivant);
        click(screen(CreateGroupSuccess.class), R.id.layout_continue);
        MesDefuntsFragment back = screen(MesDefuntsFragment.class);
        // The page's group list fills only after it reloads, so the count is awaited before the
        // first row's name is read.
        waitFor(() -> pageGroupCount(back) == 1);
        assertEquals("Souvenirs de Jean", ((TextView) pageGroups(back).getChildAt(0).findViewById(R.id.loungename_tv)).getText().toString());
    }
}
