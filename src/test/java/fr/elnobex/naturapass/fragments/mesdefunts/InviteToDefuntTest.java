/*
 * Tests the invitation screens of one of the user's profiles and the push that brings an
 * invitation to another's profile. openInvite() logs in, seeds "Jeanne Martin" and walks main
 * screen, settings popup, edit menu and invite entry. Three tests send by e-mail, by member name
 * and by SMS link, checking the server's "v2/users/invites" records or the started SMS intent.
 * Three more start MainActivity with a push intent of type "userdefunt.join.invited" and answer
 * yes in its dialog; PhoneContacts supplies the single contact the SMS test reads.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.amis.AmisInviteBaseContact;
import fr.elnobex.naturapass.services.BaseWebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invitations to a profile's page: sent by e-mail, by name or as a link; accepted from a push. */
@RunWith(RobolectricTestRunner.class)
public class InviteToDefuntTest extends DefuntsHarness {

    /** The phone's contacts with a number, as the contacts provider gives them. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Reports the provider as loaded; nothing needs preparing because query builds its row on
         * each call.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor follows the caller's projection and always holds one row, Paul Durand at
            // 0612345678, whatever the uri, selection or sort order; a value whose column is not
            // in the projection is dropped by MatrixCursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.newRow().add(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Paul Durand")
                    .add(ContactsContract.CommonDataKinds.Phone.NUMBER, "0612345678");
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Set by openInvite() to the seeded profile, whose id the invitations must name.
     */
    private Map<String, Object> jeanne;

    /** My profile's invitation screen, from its edit menu. */
    private void openInvite() throws Exception {
        logIn();
        jeanne = profile("Jeanne", "Martin", userId);
        open();
        waitForTop(MesDefuntsFragment.class);
        waitFor(() -> page("Jeanne Martin") != null);
        settings(page("Jeanne Martin"), R.id.rl_editer);
        waitForTop(EditMesDefuntFragment.class);
        click(view(R.id.invite_layout));
        waitForTop(InviteToDefuntFragment.class);
    }

    @Test
    public void anAddressTypedIsInvitedByEmail() throws Exception {
        openInvite();
        // The e-mail entry opens its own screen; after continuing, the invite screen must come
        // back before the records are read.
        click(view(R.id.invite_email_layout));
        waitForTop(InviteToDefuntByEmailFragment.class);
        ((EditText) view(R.id.search_editext)).setText("paul@exemple.fr");
        click(view(R.id.layout_continue));
        waitForTop(InviteToDefuntFragment.class);

        List<Map<String, Object>> invites = server.records("v2/users/invites");
        // One record only, with "emails" holding the typed address and "defunts" the profile id as
        // text, e.g. id 7 gives "7".
        assertEquals(1, invites.size());
        assertEquals("paul@exemple.fr", invites.get(0).get("emails"));
        assertEquals(String.valueOf(jeanne.get("id")), invites.get(0).get("defunts"));
        // Success is also shown to the user as the invitation_bravo toast.
        assertEquals(app.getString(R.string.invitation_bravo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMemberFoundByNameIsInvited() throws Exception {
        // Paul is added before openInvite() so the name search can find him; openInvite() then
        // logs in as Anne.
        Object paul = addUser("paul@exemple.fr", "secret2", "Paul");
        openInvite();
        click(view(R.id.invite_name_layout));
        waitForTop(InviteToDefuntByNameFragment.class);
        ((EditText) view(R.id.search_editext)).setText("Paul");
        click(view(R.id.btn_search));
        waitForBackgroundWork();
        ListView members = view(R.id.friends_listview);
        // Exactly one member must match "Paul".
        assertEquals(1, members.getAdapter().getCount());
        // The row is built fresh by the adapter and tapped directly, not through the ListView's
        // item click.
        click(members.getAdapter().getView(0, null, members));
        click(view(R.id.layout_continue));
        waitForTop(InviteToDefuntFragment.class);

        Map<String, Object> invite = server.records("v2/users/invites").get(0);
        // "users" holds Paul's id as text, and "defunts" the same profile id as with e-mail.
        assertEquals(String.valueOf(paul), invite.get("users"));
        assertEquals(String.valueOf(jeanne.get("id")), invite.get("defunts"));
    }

    @Test
    public void theLinkToThePageIsSentBySms() throws Exception {
        // Contacts queries under ContactsContract.AUTHORITY are answered by PhoneContacts;
        // READ_CONTACTS is granted so the contact screen may read them.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        openInvite();
        click(view(R.id.invite_tel_layout));
        waitForTop(AmisInviteBaseContact.class);
        waitForBackgroundWork();
        ListView contacts = view(R.id.contacts_listview);
        click(contacts.getAdapter().getView(0, null, contacts));
        click(view(R.id.btn_envoyer));

        Intent sms = shadowOf(main).getNextStartedActivity();
        // The SMS goes to the contact's number as an smsto: URI.
        assertEquals("smsto:0612345678", sms.getDataString());
        // The expected link is the image base URL plus "/home-profile?defunt=" and the profile id,
        // e.g. id 7 gives ".../home-profile?defunt=7".
        String link = BaseWebService.getBaseImageUrl() + "/home-profile?defunt=" + jeanne.get("id");
        // The body is also the assertion's message, so a failure prints what was sent.
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(link));
        assertTrue(sms.getStringExtra("sms_body").contains("Jeanne Martin"));
    }

    /** MainActivity opened by the push of an invitation to the profile. */
    private void openFromPush(Object defuntId) throws Exception {
        // Logs in only if no test did so already to seed a profile of its own.
        if (userId == null) {
            logIn();
        }
        // The push's extras name the profile by id as text in postId, with the names the dialog
        // can show.
        Intent push = new Intent(app, MainActivity.class)
                .putExtra("type", "userdefunt.join.invited")
                .putExtra("postId", String.valueOf(defuntId))
                .putExtra("defuntName", "Jeanne Martin")
                .putExtra("senderName", "Claire Martin");
        // Built with the intent so MainActivity receives the push at start-up; setup() brings it
        // to resumed.
        main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        waitForBackgroundWork();
    }

    /** Claire's profile of Jeanne Martin, to which the stand-in keeps an invitation of the user. */
    private Map<String, Object> invitedToClairesProfile() {
        // Owned by 999; the invite record names the user's EMAIL and this profile's id as text, as
        // the e-mail invitation test shows the server storing them.
        Map<String, Object> claires = profile("Jeanne", "Martin", 999);
        Map<String, Object> invite = new LinkedHashMap<String, Object>();
        invite.put("emails", EMAIL);
        invite.put("defunts", String.valueOf(claires.get("id")));
        server.put("v2/users/invites", invite);
        return claires;
    }

    @Test
    public void anInvitationAcceptedAddsTheProfileToMine() throws Exception {
        Map<String, Object> claires = invitedToClairesProfile();
        openFromPush(claires.get("id"));

        // Accepting must add userId to the profile's linked_users on the server and show its page
        // in the pager.
        click(dialogView(R.id.tv_yes));
        waitForTop(MesDefuntsFragment.class);
        waitFor(() -> page("Jeanne Martin") != null);
        assertTrue(((List<?>) record("v2/users/defunts", claires.get("id")).get("linked_users")).contains(userId));
    }

    @Test
    public void anInvitationAcceptedOverMyProfilesShowsAtOnce() throws Exception {
        // The user already owns Louis Martin, so the pager is showing when the dialog is answered;
        // the accepted profile must join that pager at once.
        Map<String, Object> claires = invitedToClairesProfile();
        logIn();
        profile("Louis", "Martin", userId);
        openFromPush(claires.get("id"));
        waitForTop(MesDefuntsFragment.class);

        click(dialogView(R.id.tv_yes));
        waitFor(() -> page("Jeanne Martin") != null);
    }

    @Test
    public void anInvitationTheServerDoesNotKnowShowsItsMessage() throws Exception {
        // This profile exists but no invite names the user, so accepting must end in a refusal.
        Map<String, Object> claires = profile("Jeanne", "Martin", 999);
        openFromPush(claires.get("id"));

        click(dialogView(R.id.tv_yes));
        waitForBackgroundWork();
        // The refusal's text is expected as the latest toast.
        assertEquals("Aucune invitation à ce profil.", ShadowToast.getTextOfLatestToast());
    }
}
