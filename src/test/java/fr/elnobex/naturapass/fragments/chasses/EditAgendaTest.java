/*
 * Edits an existing agenda from its row's settings menu while the default time zone is
 * America/Martinique, checking the server's record after each part of the editor saves. Each
 * editing screen is expected to save as soon as it is left and then come back to the main editor.
 * The original meeting and end dates are read before editing, so the tests can show that changing
 * the name, access or place leaves them unchanged even when the phone's zone is not Paris. The
 * setup and teardown methods swap both the default zone and the zone of DateUtils.sdf_output, and
 * they have to run as a pair.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TimeZone;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** An agenda edited by its admin on a phone outside Paris time: its information, its limits, its access, its place, a group's member invited, a group's publications imported. */
@RunWith(RobolectricTestRunner.class)
public class EditAgendaTest extends ChassesHarness {

    /**
     * The zone in force before each test, restored afterwards so that other tests do not run in
     * Martinique time.
     */
    private TimeZone phone;

    @Test
    public void itsAdminEditsItsNameLimitsAndAccessThenInvitesAGroupsMember() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object samedi = agenda("Battue du samedi", 2, marie);
        Object jean = addUser("jean@exemple.fr", "secret1", "Jean");
        Object famille = group("Famille Martin", 0, marie);
        member(famille, jean, 2);
        // The dates are read before any edit, so a shift introduced by formatting in the phone's
        // zone would show up as a mismatch.
        Object meeting = agendaRecord(samedi).get("meetingDate");
        Object end = agendaRecord(samedi).get("endDate");

        MesChasseFragment mine = openAgendas();
        ListView list = pullList(mine, R.id.listView);
        row(list, 0).findViewById(R.id.rl_setting_button).performClick();
        // The settings button opens a popup window, and its edit entry is what opens the editor.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rl_editer).performClick();
        EditChasseMainFragment edit = screen(EditChasseMainFragment.class);

        click(edit, R.id.info_layout);
        CreateChasseFragmentStep1 info = screen(CreateChasseFragmentStep1.class);
        ((EditText) info.getView().findViewById(R.id.lounge_name_tv)).setText("Battue de la Toussaint");
        // Leaving the information step is expected to save the new name at once and return to the
        // editor.
        click(info, R.id.btn_suivant);
        screen(EditChasseMainFragment.class);
        assertEquals("Battue de la Toussaint", agendaRecord(samedi).get("name"));

        click(edit, R.id.limit_pub_layout);
        CreateChasseFragmentStep1_1 limits = screen(CreateChasseFragmentStep1_1.class);
        click(limits, R.id.publier_admin_layout);
        click(limits, R.id.btn_suivant);
        screen(EditChasseMainFragment.class);
        // Limiting publishing to admins sets allow_add to 0 and leaves allow_show at 1.
        assertEquals(0, number(agendaRecord(samedi).get("allow_add")));
        assertEquals(1, number(agendaRecord(samedi).get("allow_show")));

        click(edit, R.id.access_layout);
        click(screen(CreateChasseFragmentStep2.class), R.id.private_layout);
        screen(EditChasseMainFragment.class);
        assertEquals(0, number(agendaRecord(samedi).get("access")));
        // Changing the access sends the whole agenda again, so the name and both dates are checked
        // to have come through unchanged.
        assertEquals("Battue de la Toussaint", agendaRecord(samedi).get("name"));
        assertEquals(meeting, agendaRecord(samedi).get("meetingDate"));
        assertEquals(end, agendaRecord(samedi).get("endDate"));

        click(edit, R.id.invite_layout);
        ChasseInviteGroupFragment groups = screen(ChasseInviteGroupFragment.class);
        ListView groupList = pullList(groups, R.id.tousListView);
        row(groupList, 0).findViewById(R.id.members_layout).performClick();
        // The group's members load after the tap, so the wait ends only when the list has two
        // children; Jean is expected to be the second.
        waitFor(() -> row(groupList, 0).findViewById(R.id.members_dynamicview) != null
                && ((android.view.ViewGroup) row(groupList, 0).findViewById(R.id.members_dynamicview)).getChildCount() == 2);
        android.view.ViewGroup people = (android.view.ViewGroup) row(groupList, 0).findViewById(R.id.members_dynamicview);
        assertEquals("Jean Martin", ((android.widget.TextView) people.getChildAt(1).findViewById(R.id.username_tv)).getText().toString());
        people.getChildAt(1).findViewById(R.id.send_layout).performClick();
        // The invitation is sent in the background, so the wait polls until Jean's access record
        // appears with level 0.
        waitFor(() -> loungeAccessOf(samedi, jean) == 0);

        click(groups, R.id.layout_continue);
        click(screen(EditChasseMainFragment.class), R.id.btn_suivant);
        screen(MesChasseFragment.class);
        assertEquals("Battue de la Toussaint", rowText(list, 0, R.id.chassename_tv));
        // The list row is checked after returning, to show that the rename and the private access
        // both reach the list.
        assertEquals(app.getString(R.string.mes_private), rowText(list, 0, R.id.share_tv));
    }

    @Test
    public void importingAGroupsPublicationsComesBackToTheEditor() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object samedi = agenda("Battue du samedi", 2, marie);
        Object famille = group("Famille Martin", 0, marie);

        MesChasseFragment mine = openAgendas();
        waitForBackgroundWork();
        ListView list = pullList(mine, R.id.listView);
        row(list, 0).findViewById(R.id.rl_setting_button).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rl_editer).performClick();
        click(screen(EditChasseMainFragment.class), R.id.import_layout);
        ListView groups = (ListView) screen(CreateChasseChoiceGroupStep1.class).getView().findViewById(R.id.listView);
        // performItemClick goes through the list's item listener, the way a tap on the first group
        // would.
        groups.performItemClick(row(groups, 0), 0, 0);
        click(screen(CreateChasseChoiceGroupStep2.class), R.id.btn_tous);
        waitForBackgroundWork();

        // The server is expected to receive the group ids as a list that holds only this group.
        assertEquals("[" + famille + "]", String.valueOf(server.records("v2/hunts/" + samedi + "/publications/bygroups").get(0).get("groups")));
        // After the import, the editor is back on top and not the group choice.
        assertEquals(EditChasseMainFragment.class, top().getClass());
    }

    @Test
    public void changingItsMeetingPlaceKeepsItsDates() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object samedi = agenda("Battue du samedi", 2, marie);
        Object meeting = agendaRecord(samedi).get("meetingDate");

        ListView list = pullList(openAgendas(), R.id.listView);
        row(list, 0).findViewById(R.id.rl_setting_button).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rl_editer).performClick();
        click(screen(EditChasseMainFragment.class), R.id.geo_layout);
        click(screen(CreateChasseFragmentStep3.class), R.id.layout_continue);
        CreateChasseFragmentStep4 place = screen(CreateChasseFragmentStep4.class);
        ((EditText) place.getView().findViewById(R.id.address_edt)).setText("Relais de chasse, Sancerre");
        click(place, R.id.btn_suivant);
        screen(EditChasseMainFragment.class);

        // Only the typed address is set; the map point is left alone, and the meeting date has to
        // survive the save.
        assertEquals("Relais de chasse, Sancerre", ((Map<?, ?>) agendaRecord(samedi).get("meetingAddress")).get("address"));
        assertEquals(meeting, agendaRecord(samedi).get("meetingDate"));
    }

    /** The phone is set to Martinique time since the app started (its date formats take the zone then). */
    @Before
    public void phoneOutsideParisTime() {
        phone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Martinique"));
        // The formatter is given the new zone as well, because changing the default does not reach
        // a formatter that already exists.
        DateUtils.sdf_output.setTimeZone(TimeZone.getDefault());
    }

    @After
    public void phoneBackToItsZone() {
        TimeZone.setDefault(phone);
        // Both the default zone and the formatter zone are restored, because Before changed both.
        DateUtils.sdf_output.setTimeZone(phone);
    }
}
