/*
 * Drives the agenda-creation screens end to end through Robolectric, checking what a test server
 * stored after each step. The private create helper walks every step from the user's agendas to
 * the invitations screen, using pickDate for the two date fields and a JPEG written to the cache
 * dir as the gallery photo. The tests then either finish the flow, send each kind of invitation,
 * or stop on the first step's checks. Dates are compared through day and the harness's shown, so
 * expectations follow the day the tests run. Each waiting point idles the main looper so that
 * dialogs, activity results and map callbacks have run before the next lookup.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.jaldalia.widget.ContactsCompletionView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An agenda created step by step with its photo, then its invitations, then the success screen. */
@RunWith(RobolectricTestRunner.class)
public class CreateAgendaTest extends ChassesHarness {

    /** The date and time picked in the pickers a tap on the field opens, days from now at 9:30. */
    private void pickDate(CreateChasseFragmentStep1 step, int fieldId, int days) {
        // Calendar.add rolls over month and year ends, so five days after the 28th of a 30-day
        // month lands on the 3rd of the next month.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        click(step, fieldId);
        // The tap on the field is expected to open a date dialog; getLatestDialog returns the
        // newest one, so it must be read before any other dialog appears.
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date leads on to a time dialog; idling first lets it show, so the next
        // getLatestDialog call finds it and not the date dialog.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is always 9:30, which is why the tests compare against day(n) followed by "
        // 09:30".
        timePicker.updateTime(9, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The day, days from now, as the pickers show it. */
    private static String day(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        // The dd-MM-yyyy form has to match what shown() gives for the stored date, because the
        // tests compare the two strings directly.
        return new java.text.SimpleDateFormat("dd-MM-yyyy").format(day.getTime());
    }

    /**
     * From the user's agendas: the name and dates, a photo from the gallery, members who publish
     * and see the wall, the chat kept to the admins, semi-private, the meeting point pressed on
     * the map. Ends on the invitations.
     */
    private ChasseInvitationFragment create(String name) throws Exception {
        // Returns the invitations screen so that each test can go on from there; the creator must
        // already be logged in.
        MesChasseFragment mine = openAgendas();
        click(mine, R.id.action_agenda);
        CreateChasseFragmentStep1 step1 = screen(CreateChasseFragmentStep1.class);
        ((EditText) step1.getView().findViewById(R.id.lounge_name_tv)).setText(name);
        ((EditText) step1.getView().findViewById(R.id.lounge_desc_tv)).setText("Rendez-vous au relais");
        pickDate(step1, R.id.date_debut_layout, 5);
        pickDate(step1, R.id.date_fin_layout, 6);

        // Storage permissions are granted up front, so the photo button is not held back by a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(step1, R.id.insert_photo);
        ((ViewGroup) main.getWindow().getDecorView()).findViewById(R.id.btn_slide_gallery).performClick();
        // The gallery choice is expected to start an activity for a result; that intent is
        // captured here so a result can be sent back to it.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        File photo = new File(app.getCacheDir(), "relais.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A real 8x8 JPEG is written, so decoding the chosen file gives a bitmap that can be
        // uploaded; the test later checks that its stored path begins with /uploads/.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result is sent back with the file's URI as its data, as a gallery app would return
        // it; the idle lets the app process the result before Next is tapped.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        click(step1, R.id.btn_suivant);

        CreateChasseFragmentStep1_1 wallLimits = screen(CreateChasseFragmentStep1_1.class);
        // These two choices are expected to be stored as allow_add "1" and allow_show "1" in the
        // first test.
        click(wallLimits, R.id.public_layout);
        click(wallLimits, R.id.public_consulter_layout);
        click(wallLimits, R.id.btn_suivant);
        CreateChasseFragmentStep1_2 chatLimits = screen(CreateChasseFragmentStep1_2.class);
        // Keeping the chat to the admins is expected to be stored as allow_add_chat "0" and
        // allow_show_chat "0".
        click(chatLimits, R.id.publier_admin_layout);
        click(chatLimits, R.id.publier_consulter_admin_layout);
        click(chatLimits, R.id.btn_suivant);
        // Semi-private is expected to be stored as access "1".
        click(screen(CreateChasseFragmentStep2.class), R.id.semi_private_layout);
        click(screen(CreateChasseFragmentStep3.class), R.id.layout_continue);

        CreateChasseFragmentStep4 step4 = screen(CreateChasseFragmentStep4.class);
        SupportMapFragment map = (SupportMapFragment) step4.getChildFragmentManager().findFragmentById(R.id.mapFragment);
        // The long-click listener the step set on the map is called directly with a fixed point;
        // the first test checks for its latitude as "47.33".
        map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.getOnMapLongClickListener().onMapLongClick(new LatLng(47.33, 2.84));
            }
        });
        // getMapAsync hands over the map through the main looper, so idling is what makes the
        // long-click happen before Next is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        click(step4, R.id.btn_suivant);
        return screen(ChasseInvitationFragment.class);
    }

    @Test
    public void anAgendaIsCreatedWithItsPhotoThenEndsOnSuccess() throws Exception {
        // The organizer's id is kept so that their own access to the new agenda can be checked.
        Object marie = logInOrganizer("marie@exemple.fr", "Marie");
        ChasseInvitationFragment invitations = create("Battue de la Saint-Hubert");

        List<Map<String, Object>> lounges = server.records("lounges");
        // Exactly one agenda was sent, so nothing created along the way was sent twice.
        assertEquals(1, lounges.size());
        Map<String, Object> lounge = lounges.get(0);
        assertEquals("Battue de la Saint-Hubert", lounge.get("name"));
        assertEquals("Rendez-vous au relais", lounge.get("description"));
        assertEquals("1", lounge.get("access"));
        assertEquals(day(5) + " 09:30", shown(String.valueOf(lounge.get("meetingDate"))));
        assertEquals(day(6) + " 09:30", shown(String.valueOf(lounge.get("endDate"))));
        assertEquals("1", lounge.get("allow_add"));
        assertEquals("1", lounge.get("allow_show"));
        assertEquals("0", lounge.get("allow_add_chat"));
        assertEquals("0", lounge.get("allow_show_chat"));
        assertEquals("47.33", ((Map<?, ?>) lounge.get("meetingAddress")).get("latitude"));
        assertTrue(String.valueOf(lounge.get("photo")).startsWith("/uploads/"));
        // The creator is expected to get access level 3, while each invitee in the next test gets
        // 0.
        assertEquals(3, loungeAccessOf(lounge.get("id"), marie));

        click(invitations, R.id.btn_suivant);
        // Declining the group step leads to the success screen, and continuing from there goes
        // back to the agenda list.
        click(screen(CreateChasseSelectGroupAgendaStep1.class), R.id.btn_non);
        click(screen(CreateChasseSuccess.class), R.id.layout_continue);
        MesChasseFragment mine = screen(MesChasseFragment.class);
        // The list loads in the background, so the wait must finish before its first row is read.
        waitForBackgroundWork();
        assertEquals("Battue de la Saint-Hubert", rowText(pullList(mine, R.id.listView), 0, R.id.chassename_tv));
    }

    @Test
    public void itsInvitationsGoToFriendsAGroupMembersAndPeopleWithoutAnAccount() throws Exception {
        Object marie = logInOrganizer("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        // An accepted friendship is what puts Paul on the friends list as its only row.
        server.put("friendships", map("user_id", marie, "friend_id", paul, "state", "accepted"));
        Object jean = addUser("jean@exemple.fr", "secret1", "Jean");
        Object famille = group("Famille Martin", 0, marie);
        // Jean only joins through the group, so his access shows that the group invitation reached
        // its members.
        member(famille, jean, 2);
        Object luc = addUser("luc@exemple.fr", "secret1", "Luc");
        ChasseInvitationFragment invitations = create("Battue de la Saint-Hubert");
        Object lounge = server.records("lounges").get(0).get("id");

        click(invitations, R.id.zone_layout);
        ChasseInviteAmisFragment friends = screen(ChasseInviteAmisFragment.class);
        ListView friendList = (ListView) friends.getView().findViewById(R.id.friends_listview);
        assertEquals("Paul Martin", rowText(friendList, 0, R.id.username_tv));
        row(friendList, 0).performClick();
        // The session has expired: the saved log-in is used, and the friend is counted once
        PreferenceManager.saveLogin(true, app);
        PreferenceManager.setLoginUserName("marie@exemple.fr", app);
        // The password is saved hashed with the harness key, so the app can log in again with it
        // once the session is refused.
        PreferenceManager.setLoginPassword(sha1(passwordKey() + "secret1"), app);
        PreferenceManager.setSessionID("expiree", app);
        click(friends, R.id.btn_suivant);
        assertEquals(app.getString(R.string.sent_invite_1_person), ok());
        assertEquals(0, loungeAccessOf(lounge, paul));

        click(screen(ChasseInvitationFragment.class), R.id.mes_group_layout);
        ChasseInviteGroupFragment groups = screen(ChasseInviteGroupFragment.class);
        ListView groupList = pullList(groups, R.id.tousListView);
        assertEquals("Famille Martin", rowText(groupList, 0, R.id.name_tv));
        row(groupList, 0).findViewById(R.id.send_invite_layout).performClick();
        assertEquals(app.getString(R.string.send_invite_group_success), ok());
        assertEquals(0, loungeAccessOf(lounge, jean));
        click(groups, R.id.layout_continue);

        click(screen(ChasseInvitationFragment.class), R.id.invite_member_layout);
        ChasseInviteMemberFragment members = screen(ChasseInviteMemberFragment.class);
        EditText search = (EditText) members.getView().findViewById(R.id.search_editext);
        search.setText("Luc");
        // The search starts from the keyboard's search action, not from a button.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = (ListView) members.getView().findViewById(R.id.friends_listview);
        assertEquals("Luc Martin", rowText(found, 0, R.id.username_tv));
        row(found, 0).performClick();
        click(members, R.id.btn_suivant);
        assertEquals(app.getString(R.string.sent_invite_1_person), ok());
        assertEquals(0, loungeAccessOf(lounge, luc));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(screen(ChasseInvitationFragment.class), R.id.invite_non_member_layout);
        ChasseInviteNonNatiz byMail = screen(ChasseInviteNonNatiz.class);
        ContactsCompletionView receivers = (ContactsCompletionView) byMail.getView().findViewById(R.id.receiver_ediitext);
        // The screen is ready once the contacts have been given to the field, or once Continue is
        // already selected; the wait accepts either so that it does not hang.
        waitFor(() -> byMail.getView().findViewById(R.id.layout_continue).isSelected() || receivers.getAdapter() != null);
        receivers.append("claire@exemple.fr");
        // The comma ends the address so the field can take it as a recipient, and Continue is
        // expected to become selected only then.
        receivers.append(",");
        waitFor(() -> byMail.getView().findViewById(R.id.layout_continue).isSelected());
        ((EditText) byMail.getView().findViewById(R.id.message_edt)).setText("Venez avec nous !");
        click(byMail, R.id.layout_continue);
        assertEquals(app.getString(R.string.invitation_bravo), ok());
        // The mail invitation is read from the agenda's own invites record, and its "to" field
        // only has to contain the address.
        Map<String, Object> mail = server.records("lounges/" + lounge + "/invites/mail").get(0);
        assertTrue(String.valueOf(mail.get("to")).contains("claire@exemple.fr"));

        click(screen(ChasseInvitationFragment.class), R.id.invite_non_member_layout);
        click(screen(ChasseInviteNonNatiz.class), R.id.participant_fictif_layout);
        CreateParticipantFictifStep1 someone = screen(CreateParticipantFictifStep1.class);
        ((EditText) someone.getView().findViewById(R.id.prename_tv)).setText("Henri");
        ((android.widget.TextView) someone.getView().findViewById(R.id.name_tv)).setText("Dupont");
        ((EditText) someone.getView().findViewById(R.id.message_edt)).setText("Vient avec son chien");
        click(someone, R.id.layout_continue);
        // Choosing to take part is expected to be stored as participation 1, and the flow returns
        // to the non-member screen.
        click(screen(CreateParticipantFictifStep2.class), R.id.participate_layout);
        screen(ChasseInviteNonNatiz.class);
        Map<String, Object> henri = server.records("lounges/" + lounge + "/notmembers").get(0);
        assertEquals("Henri Dupont", henri.get("fullname"));
        assertEquals(1, number(henri.get("participation")));
        assertEquals("Vient avec son chien", henri.get("publicComment"));
    }

    @Test
    public void itsFirstStepNeedsANameAndAnEndAfterTheStart() throws Exception {
        // Only the first step is checked here, so the harness's server must not receive an agenda.
        logInOrganizer("marie@exemple.fr", "Marie");
        click(openAgendas(), R.id.action_agenda);
        CreateChasseFragmentStep1 step1 = screen(CreateChasseFragmentStep1.class);
        pickDate(step1, R.id.date_debut_layout, 5);
        // With a start date but no name, Next stays on the same step instance.
        click(step1, R.id.btn_suivant);
        assertEquals(step1, screen(CreateChasseFragmentStep1.class));

        // The end is set to the start when the start is picked: it must be moved after it
        ((EditText) step1.getView().findViewById(R.id.lounge_name_tv)).setText("Battue de la Saint-Hubert");
        click(step1, R.id.btn_suivant);
        // Once a name is set, the end date that was copied from the start fails the order check,
        // and an alert with this message is shown.
        assertEquals(app.getString(R.string.startdate_must_before_endate), ok());
        assertEquals(step1, screen(CreateChasseFragmentStep1.class));
        // Neither refusal sent anything to the server.
        assertEquals(0, server.records("lounges").size());
    }
}
