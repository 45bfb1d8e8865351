/*
 * Drives the group screens of MainActivity through Robolectric against the local server that
 * GroupsHarness fills. Each test puts users, groups and memberships on the server, opens the
 * screens by clicks and menu items, and waits on the server's records or the views until the
 * expected state appears. The owner test walks the settings in order (information, admins, bans,
 * transfer), coming back to GroupSettings between steps so each step starts from that screen. The
 * other tests check what a plain member sees, the common settings tab that lists the user's
 * groups, and a group's notification preferences.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A group's settings: its information, its admins and banned members, its owner; the notification preferences. */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingsTest extends GroupsHarness {

    /**
     * Starts MainActivity with the session that logIn saved, so logIn must come first. It then
     * taps the dashboard's group tile and waits until MesGroupFragment is on top with its view.
     */
    private MesGroupFragment myGroups() throws Exception {
        openMain();
        click(screen(DashboardFragment.class), R.id.group_layout);
        return screen(MesGroupFragment.class);
    }

    /**
     * Presses the positive button of the latest framework AlertDialog, which is the confirmation
     * shown after picking a member to ban or a new owner.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks a choice of the list dialog shown last (a support AlertDialog). */
    private static void choose(int position) throws Exception {
        // The cast fails if the latest dialog is not a support AlertDialog, so this only works
        // right after a click that opens one.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The row view is built from the adapter rather than laid out, and position is passed as
        // both position and id, so the dialog's listener gets the index a tap would give;
        // choose(2) picks the third choice.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void theOwnerEditsTheInformationNamesAnAdminBansAMemberAndHandsTheGroupOver() throws Exception {
        // Marie is the logged-in owner, and group() also adds her as a subscriber with access 3;
        // Paul and Luc join with access 2.
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        Object luc = addUser("luc@exemple.fr", "secret1", "Luc");
        Object famille = group("Famille Martin", 1, marie);
        member(famille, paul, 2);
        member(famille, luc, 2);
        // Kept as a live reference to the server's only group record, so the later waits see its
        // name and owner change.
        Map<String, Object> group = server.records("groups").get(0);

        MesGroupFragment mine = myGroups();
        // Row 0 of the refreshable inner list is the only group. Its enter area opens the group's
        // wall, where the settings menu item opens GroupSettings.
        row(((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView(), 0)
                .findViewById(R.id.enter_group_layout).performClick();
        screen(GroupMurFragment.class);
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        GroupSettings settings = screen(GroupSettings.class);

        // For the owner, the information row opens the editable creation step 1, prefilled with
        // the current name. Next sends the new name, which is awaited on the server record.
        click(settings, R.id.info_layout);
        CreateGroupFragmentStep1 info = screen(CreateGroupFragmentStep1.class);
        assertEquals("Famille Martin", ((EditText) info.getView().findViewById(R.id.lounge_name_tv)).getText().toString());
        ((EditText) info.getView().findViewById(R.id.lounge_name_tv)).setText("Famille Martin-Durand");
        click(info, R.id.btn_suivant);
        waitFor(() -> "Famille Martin-Durand".equals(group.get("name")));

        click(screen(GroupSettings.class), R.id.admin_layout);
        GroupAdminBannirManagement admins = screen(GroupAdminBannirManagement.class);
        ListView adminList = (ListView) admins.getView().findViewById(R.id.listView);
        // The list is awaited until both rows have loaded. Tapping row 0 must raise Paul's access
        // from 2 to 3, with no confirmation dialog.
        waitFor(() -> adminList.getAdapter().getCount() == 2);
        adminList.performItemClick(row(adminList, 0), 0, 0);
        waitFor(() -> accessOf(famille, paul) == 3);
        admins.onBackPress();

        click(screen(GroupSettings.class), R.id.bannir_layout);
        GroupAdminBannirManagement bans = screen(GroupAdminBannirManagement.class);
        ListView banList = (ListView) bans.getView().findViewById(R.id.listView);
        // With Paul now an admin, one row is left to ban, and it reads Luc Martin; the tap asks
        // for confirmation before the ban is sent.
        waitFor(() -> banList.getAdapter().getCount() == 1);
        assertEquals("Luc Martin", rowText(banList, 0, R.id.username_tv));
        banList.performItemClick(row(banList, 0), 0, 0);
        confirm();
        // A banned user is removed from the subscribers, so accessOf falls through to -1, and the
        // group's banned list on the server then holds one entry.
        waitFor(() -> accessOf(famille, luc) == -1);
        assertEquals(1, server.records("groups/" + famille + "/banned").size());
        bans.onBackPress();

        click(screen(GroupSettings.class), R.id.transfer_layout);
        GroupTransferOwnerFragment transfer = screen(GroupTransferOwnerFragment.class);
        ListView owners = (ListView) transfer.getView().findViewById(R.id.listView);
        // One candidate is offered for ownership. After the confirmation, the owner field is
        // compared with Paul's id as text, so a number and a string with the same digits still
        // match.
        waitFor(() -> owners.getAdapter().getCount() == 1);
        owners.performItemClick(row(owners, 0), 0, 0);
        confirm();
        waitFor(() -> String.valueOf(paul).equals(String.valueOf(group.get("owner"))));
        assertEquals(app.getString(R.string.group_transfer_success), alert());
    }

    @Test
    public void aMemberOnlyReadsTheInformation() throws Exception {
        // Here Paul owns the group and Marie is a plain member with access 2, so the settings
        // screen must hide every management row.
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        Object famille = group("Famille Martin", 1, paul);
        member(famille, marie, 2);

        MesGroupFragment mine = myGroups();
        row(((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView(), 0)
                .findViewById(R.id.enter_group_layout).performClick();
        screen(GroupMurFragment.class);
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        GroupSettings settings = screen(GroupSettings.class);
        // Six rows, renewal, admins, bans, transfer, access type and subscription cancel among
        // them, must each be GONE for a member.
        for (int id : new int[]{R.id.renew_layout, R.id.admin_layout, R.id.bannir_layout, R.id.transfer_layout,
                R.id.type_access_layout, R.id.cancel_sub_layout}) {
            assertEquals(android.view.View.GONE, settings.getView().findViewById(id).getVisibility());
        }
        // For a member, the same information row opens the read-only GroupInfoFragment instead of
        // the editing step. The owner line is the group_owner string formatted with Paul's full
        // name.
        click(settings, R.id.info_layout);
        GroupInfoFragment info = screen(GroupInfoFragment.class);
        assertEquals("Famille Martin", ((TextView) info.getView().findViewById(R.id.name_tv)).getText().toString());
        assertEquals(app.getString(R.string.group_owner, "Paul Martin"), ((TextView) info.getView().findViewById(R.id.owner_tv)).getText().toString());
    }

    @Test
    public void theSettingsTabListsTheGroupsTheUserIsIn() throws Exception {
        // Marie is a member (access 2) of three of Paul's groups and only invited (access 0) to a
        // fourth.
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        for (String name : new String[]{"Famille Martin", "Amis de Paul", "Cousins"}) {
            member(group(name, 1, paul), marie, 2);
        }
        member(group("Voisins", 1, paul), marie, 0);

        MesGroupFragment mine = myGroups();
        // The background work started with the groups screen is let finish before the settings tab
        // is opened.
        waitForBackgroundWork();
        click(mine, R.id.group_bar_setting);
        ListView groups = (ListView) screen(GroupCommonSettings.class).getView().findViewById(R.id.listView);
        // Three rows means the group Marie is only invited to is left out. Row 2 holding Cousins,
        // the third group created, shows the creation order is kept.
        assertEquals(3, groups.getAdapter().getCount());
        assertEquals("Cousins", rowText(groups, 2, R.id.name_tv));
    }

    @Test
    public void theNotificationPreferencesOfAGroupAreChosen() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        Object famille = group("Famille Martin", 1, paul);
        member(famille, marie, 2);
        // One email choice per label of the app's group_email_value array is put on the server,
        // with values counting from 1: the label at index i gets val i+1.
        String[] labels = app.getResources().getStringArray(R.array.group_email_value);
        for (int i = 0; i < labels.length; i++) {
            server.put("groups/settings/email", map("val", i + 1, "label", labels[i]));
        }

        click(myGroups(), R.id.group_bar_setting);
        GroupCommonSettings common = screen(GroupCommonSettings.class);
        ListView groups = (ListView) common.getView().findViewById(R.id.listView);
        // Marie has one group, so the common settings list has one row; tapping it opens that
        // group's notification screen.
        waitFor(() -> groups.getAdapter().getCount() == 1);
        groups.performItemClick(row(groups, 0), 0, 0);
        GroupNotificationFragment notifications = screen(GroupNotificationFragment.class);

        click(notifications, R.id.select_email_value);
        // Choice 2 of the email dialog must show the third label, which by the numbering above
        // carries val 3.
        choose(2);
        waitFor(() -> labels[2].equals(((TextView) notifications.getView().findViewById(R.id.email_value)).getText().toString()));
        click(notifications, R.id.select_mobile_value);
        // The first mobile choice must store wanted 0. The wait polls Marie's own GET of the user
        // parameters, made by request through a fresh login, until the server answer and the
        // mobile text agree.
        choose(0);
        String path = "v2/groups/" + famille + "/parameters/user";
        waitFor(() -> request("marie@exemple.fr", "GET", path, null).toString().contains("{\"wanted\":0}")
                && app.getResources().getStringArray(R.array.group_mobile_value)[0]
                .equals(((TextView) notifications.getView().findViewById(R.id.mobile_value)).getText().toString()));

        // The final read checks that the choice with val 3 and the third label is the active one.
        // It matches raw JSON text, so it depends on the key order of the server's answer.
        String settings = request("marie@exemple.fr", "GET", path, null).toString();
        assertEquals(true, settings.contains("\"val\":3,\"label\":\"" + labels[2] + "\",\"active\":true"));
    }
}
