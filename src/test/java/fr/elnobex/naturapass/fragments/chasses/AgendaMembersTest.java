/*
 * Exercises the admin side of an agenda's members through ChassesHarness. Users, an agenda and its
 * subscribers are put on the server, the screens are opened from the agenda list, and the server
 * records are checked after each action. The tests cover accepting a request, removing a member,
 * and changing a participant without an account. They also cover the participation filter once the
 * last member is gone, and the info counts after a refused request.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import fr.elnobex.naturapass.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** An agenda's members for its admin: a request accepted, a member taken out, a participant without an account changed. */
@RunWith(RobolectricTestRunner.class)
public class AgendaMembersTest extends ChassesHarness {

    /** Taps the row of the list as the user does. */
    private void tap(ListView list, int position) throws Exception {
        // Item click with the row's own view, its position and the position again as id, like a
        // tap on the list.
        list.performItemClick(row(list, position), position, position);
    }

    /**
     * Set by samediWithARequest and read by the tests that call it.
     */
    private Object luc, jean, samedi;

    /** Marie, logged in, runs "Battue du samedi": Luc asks to join it, Jean is a member taking part. */
    private void samediWithARequest() throws Exception {
        // The logged-in user owns the agenda; the second user subscribes with access 1, a request,
        // and the third with access 2 and participation 1.
        Object marie = logIn("marie@exemple.fr", "Marie");
        luc = addUser("luc@exemple.fr", "secret1", "Luc");
        jean = addUser("jean@exemple.fr", "secret1", "Jean");
        samedi = agenda("Battue du samedi", 1, marie);
        subscriber(samedi, luc, 1);
        subscriber(samedi, jean, 2, "participation", 1);
    }

    @Test
    public void itsAdminAcceptsARequestTakesOutAMemberAndChangesAParticipantWithoutAccount() throws Exception {
        samediWithARequest();
        // A participant without an account, participation 2, stored under the agenda's notmembers.
        Object henri = server.put("lounges/" + samedi + "/notmembers", map("fullname", "Henri Dupont", "participation", 2));

        MesChasseFragment mine = openAgendas();
        ListView agendas = pullList(mine, R.id.listView);
        // One request gives the single-person form of the waiting text.
        assertEquals("1 " + app.getString(R.string.person_en_attente_single), rowText(agendas, 0, R.id.waiting_tv));
        row(agendas, 0).findViewById(R.id.waiting_layout).performClick();
        ChasseMembersManagement members = screen(ChasseMembersManagement.class);
        ListView requests = (ListView) members.getView().findViewById(R.id.request_listview);
        assertEquals("Luc Martin", rowText(requests, 0, R.id.username_tv));
        row(requests, 0).findViewById(R.id.valider_layout).performClick();
        // Accepting must raise that subscriber's access on the server to 2; the member list then
        // reaches two rows.
        waitFor(() -> loungeAccessOf(samedi, luc) == 2);
        ListView memberList = (ListView) members.getView().findViewById(R.id.member_listview);
        waitFor(() -> items(memberList) == 2);

        assertEquals("Jean Martin", rowText(memberList, 1, R.id.username_tv));
        tap(memberList, 1);
        ModificationParticipateStep1 jeansPlace = screen(ModificationParticipateStep1.class);
        assertEquals("Jean Martin", ((android.widget.TextView) jeansPlace.getView().findViewById(R.id.owner_name)).getText().toString());
        click(jeansPlace, R.id.delete_non_member);
        // The removal asks for confirmation; its positive button is what deletes the subscription.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen(ChasseMembersManagement.class);
        assertNull(subscriberOf(samedi, jean));
        waitFor(() -> items(memberList) == 1);

        ListView others = (ListView) members.getView().findViewById(R.id.non_member_listview);
        assertEquals("Henri Dupont", rowText(others, 0, R.id.username_tv));
        tap(others, 0);
        click(screen(ModificationParticipateStep1.class), R.id.participate_layout);
        ModificationParticipateStep2 confirm = screen(ModificationParticipateStep2.class);
        ((EditText) confirm.getView().findViewById(R.id.comment_edt)).setText("Vient finalement");
        click(confirm, R.id.btn_suivant);
        screen(ChasseMembersManagement.class);
        // The change must update the same notmembers record, same id, with participation 1 and the
        // comment, which the row then shows.
        Map<String, Object> kept = server.records("lounges/" + samedi + "/notmembers").get(0);
        assertEquals(henri, kept.get("id"));
        assertEquals(1, number(kept.get("participation")));
        assertEquals("Vient finalement", kept.get("publicComment"));
        waitFor(() -> "Vient finalement".equals(rowText(others, 0, R.id.usercomment_tv)));
    }

    @Test
    public void theOnlyMemberTakenOutIsNotShownAgainByAParticipationFilter() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object jean = addUser("jean@exemple.fr", "secret1", "Jean");
        Object samedi = agenda("Battue du samedi", 1, marie);
        subscriber(samedi, jean, 2, "participation", 1);

        MesChasseFragment mine = openAgendas();
        row(pullList(mine, R.id.listView), 0).findViewById(R.id.enter_chasse_layout).performClick();
        click(screen(ChasseMurFragment.class), R.id.chasse_tab_member);
        ChasseMembersManagement members = screen(ChasseMembersManagement.class);
        ListView memberList = (ListView) members.getView().findViewById(R.id.member_listview);
        assertEquals("Jean Martin", rowText(memberList, 0, R.id.username_tv));
        tap(memberList, 0);
        click(screen(ModificationParticipateStep1.class), R.id.delete_non_member);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen(ChasseMembersManagement.class);
        assertNull(subscriberOf(samedi, jean));
        View memberSection = members.getView().findViewById(R.id.member_layout);
        // With its only member gone the member section is hidden.
        waitFor(() -> memberSection.getVisibility() == View.GONE);

        // Applying the participation filter afterwards must bring back neither the section nor the
        // removed member.
        click(members, R.id.ll_participe);
        assertEquals(View.GONE, memberSection.getVisibility());
        assertEquals(0, items(memberList));
    }

    @Test
    public void aRefusedRequestLeavesTheAgendasMemberCountAsItWas() throws Exception {
        samediWithARequest();

        MesChasseFragment mine = openAgendas();
        row(pullList(mine, R.id.listView), 0).findViewById(R.id.waiting_layout).performClick();
        ChasseMembersManagement members = screen(ChasseMembersManagement.class);
        ListView requests = (ListView) members.getView().findViewById(R.id.request_listview);
        assertEquals("Luc Martin", rowText(requests, 0, R.id.username_tv));
        row(requests, 0).findViewById(R.id.refuser_layout).performClick();
        // Refusing deletes the subscription and empties the request list.
        waitFor(() -> subscriberOf(samedi, luc) == null && items(requests) == 0);

        click(members, R.id.chasse_tab_setting);
        click(screen(ChasseSettings.class), R.id.info_layout);
        ChassseInfoFragment info = screen(ChassseInfoFragment.class);
        // The counts string must read as formatted with 2 and 1 after the refusal.
        assertEquals(app.getString(R.string.chasse_info_counts, 2, 1),
                ((android.widget.TextView) info.getView().findViewById(R.id.members_tv)).getText().toString());
    }
}
