/*
 * Tests the screens for inviting friends by e-mail. A test content provider stands in for the
 * phone's contacts and the contacts permission is granted. The user then picks a contact, types
 * another address, checks the choice, writes a message and sends it. The test checks the single
 * invite request sent to the server, the success toast, and that the invitation screen comes back
 * emptied.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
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
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.FriendsHarness;
import fr.jaldalia.widget.ContactsCompletionView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The invitation of friends by e-mail: addresses of the phone's contacts and typed ones. */
@RunWith(RobolectricTestRunner.class)
public class AmisInvitationTest extends FriendsHarness {

    /** The phone's contacts with an e-mail address, as the contacts provider gives them. */
    public static class Contacts extends ContentProvider {
        /**
         * It is registered under the contacts authority before the screen opens, so the screen's
         * contacts query lands here.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor takes the caller's own columns, and each row gives five values. A
            // projection of any other width would make addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Each query returns these two rows whatever the uri, selection or sort order, so the
            // list always shows two contacts.
            cursor.addRow(new Object[]{1, "Jean Dupont", null, "jean@exemple.fr", 1});
            cursor.addRow(new Object[]{2, "Zoé Blanc", null, "zoe@exemple.fr", 2});
            return cursor;
        }

        /**
         * Only query is needed; type lookups and writes return null or 0 and change nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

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

    @Test
    public void aContactAndATypedAddressAreInvitedWithTheMessage() throws Exception {
        // The provider and the contacts permission must be in place before the friends screen
        // opens, or the contacts list would load without them.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        account("Anne", "Durand");
        MainActivity main = logIn("Anne");
        openFriends(main);
        final AmisInvitePrepareEmailFragment screen = (AmisInvitePrepareEmailFragment)
                main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        final ListView contacts = (ListView) screen.getView().findViewById(R.id.contacts_listview);
        // The next button is not selected while no receiver is chosen.
        assertEquals(2, contacts.getAdapter().getCount());
        assertFalse(screen.getView().findViewById(R.id.btn_suivant).isSelected());

        row(contacts, "jean@exemple.fr").performClick();
        ContactsCompletionView receivers = (ContactsCompletionView) screen.getView().findViewById(R.id.receiver_ediitext);
        // The typed address ends with a comma so the completion view turns it into an entry.
        receivers.append("marie@exemple.fr");
        receivers.append(",");
        // The next button turning selected marks the point where the screen has receivers to send
        // to.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getView().findViewById(R.id.btn_suivant).isSelected();
            }
        });
        // Only the typed address is an entry of the completion view; the tapped contact is held
        // elsewhere, yet both reach the invite.
        assertEquals(1, receivers.getObjects().size());

        // The chosen ones are shown for a check, then the message is written.
        click(main, R.id.btn_suivant);
        assertEquals(2, contacts.getAdapter().getCount());
        click(main, R.id.btn_suivant);
        AmisInviteByEmailFragment message = waitForScreen(main, AmisInviteByEmailFragment.class);
        ((EditText) message.getView().findViewById(R.id.message_edt)).setText("Rejoignez-nous !");
        click(main, R.id.btn_envoyer);

        waitForToast(main.getString(R.string.invitation_bravo));
        // A single request carries every address, joined by ";" with the picked contact first and
        // the typed one after it.
        List<Map<String, Object>> invites = server.records("v2/users/invites");
        assertEquals(1, invites.size());
        assertEquals("jean@exemple.fr;marie@exemple.fr", invites.get(0).get("emails"));
        assertEquals("Rejoignez-nous !", invites.get(0).get("message"));
        // Back on the invitation screen, everything is to choose again.
        waitForScreen(main, AmisInvitePrepareEmailFragment.class);
        // After sending, the typed entries are cleared and the contacts list is shown again with
        // its two rows.
        assertTrue(receivers.getObjects().isEmpty());
        assertEquals(2, contacts.getAdapter().getCount());
    }
}
