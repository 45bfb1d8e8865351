/*
 * Opens the change-password screen from row 1 of the profile list and submits the current password
 * and the new one twice. Each test checks the account's stored password on the test server: a
 * change stores sha1 of passwordKey() followed by the new password, and refused attempts leave it
 * as before. The last test saves a login and an expired session id before sending and expects the
 * change to succeed.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceManager;

import static org.junit.Assert.assertEquals;

/** Changing my password (v2/users/changepasswords): the current one checked by the server, the new one twice. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends SettingsScreens {

    private void openPassword() throws Exception {
        openSettings();
        tapRow(R.id.lst_profile, 1);
        shown(ParamUpdateMyPasswordFragment.class);
        // valider_btn is tapped once here, before send() fills the fields; send() taps it again to
        // submit.
        tap(R.id.valider_btn);
    }

    private void send(String current, String first, String second) {
        ((EditText) view(R.id.old_password_ediText)).setText(current);
        ((EditText) view(R.id.new_password_ediText)).setText(first);
        ((EditText) view(R.id.confirm_password_ediText)).setText(second);
        tap(R.id.valider_btn);
    }

    private String stored() {
        // String.valueOf gives "null" for a missing password instead of throwing.
        return String.valueOf(server.users().get(0).get("password"));
    }

    @Test
    public void thePasswordIsChanged() throws Exception {
        openPassword();
        send("secret1", "nouveau1", "nouveau1");
        assertEquals(main.getString(R.string.info_update_success), confirm());
        shown(MyProfileListFragment.class);
        // The stored value is the hash of passwordKey() with the new password appended, not the
        // plain text.
        assertEquals(sha1(passwordKey() + "nouveau1"), stored());
    }

    @Test
    public void aWrongCurrentPasswordOrTwoDifferentNewOnesAreRefused() throws Exception {
        openPassword();
        String before = stored();

        // Three refusals in turn: a confirmation that differs, a new password of five letters
        // against the 6-character minimum, and a wrong current password.
        send("secret1", "nouveau1", "nouveau2");
        waitForToast(main.getString(R.string.wrong_password_alert));
        send("secret1", "court", "court");
        waitForToast("Le mot de passe doit contenir 6 caractères minimum");
        send("mauvais", "nouveau1", "nouveau1");
        waitForToast("Le mot de passe actuel est incorrect.");

        shown(ParamUpdateMyPasswordFragment.class);
        // Equality with the value read before shows that none of the three attempts changed the
        // stored password.
        assertEquals(before, stored());
    }

    @Test
    public void afterAnExpiredSessionTheSavedLogInIsUsedAndThePasswordIsChanged() throws Exception {
        openPassword();
        // The saved login holds the hash of the current password, and the session id is set to
        // "expired" before the change is sent.
        PreferenceManager.saveLogin(true, main);
        PreferenceManager.setLoginUserName("jeanne@exemple.fr", main);
        PreferenceManager.setLoginPassword(sha1(passwordKey() + "secret1"), main);
        PreferenceManager.setSessionID("expired", main);

        send("secret1", "nouveau1", "nouveau1");
        assertEquals(main.getString(R.string.info_update_success), confirm());
        assertEquals(sha1(passwordKey() + "nouveau1"), stored());
    }
}
