/*
 * Fills the sign-up form and checks that the account reaches the server with the chosen civility,
 * and that the app logs in and opens main. A form missing its names is refused locally, and no
 * account is made.
 */
package fr.elnobex.naturapass.activity;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.ServerHarness;
import fr.elnobex.naturapass.common.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends ServerHarness {

    private static void type(RegisterActivity register, int id, String text) {
        ((EditText) register.findViewById(id)).setText(text);
    }

    @Test
    public void filledFormMakesTheAccountAndLogsIn() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Clicking civil_value opens a list found in the window's decor view. Item 1 is then
        // chosen by position, and the server records it as courtesy 1.
        register.findViewById(R.id.civil_value).performClick();
        ListView civilities = (ListView) register.getWindow().getDecorView().findViewById(R.id.listview);
        // performItemClick needs a row view, so one is built from the adapter for position 1, with
        // id 1.
        civilities.performItemClick(civilities.getAdapter().getView(1, null, civilities), 1, 1);
        type(register, R.id.reg_name_etxt, "Martin");
        type(register, R.id.reg_prenom_etxt, "Jeanne");
        type(register, R.id.reg_email_etxt, "jeanne@exemple.fr");
        type(register, R.id.reg_password_etxt, "secret1");
        register.findViewById(R.id.reg_suivant_btn).performClick();

        assertEquals(MainActivity.class.getName(), waitForStarted(register).getComponent().getClassName());
        Map<String, Object> account = server.users().get(0);
        assertEquals("jeanne@exemple.fr", account.get("email"));
        assertEquals("Jeanne", account.get("firstname"));
        // courtesy is compared as text, so the check holds whatever type the server stores it as.
        assertEquals("1", String.valueOf(account.get("courtesy")));
        assertNotNull(PreferenceManager.getSessionID(register));
    }

    @Test
    public void emptyRequiredFieldIsRefusedBeforeAnyCall() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.reg_email_etxt, "jeanne@exemple.fr");
        type(register, R.id.reg_password_etxt, "secret1");
        register.findViewById(R.id.reg_suivant_btn).performClick();
        // This is read right after the click with no wait, so the refusal must happen
        // synchronously. The empty user list confirms that no account was sent.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(register.getString(R.string.enter_all_fields), shadowOf(alert).getMessage().toString());
        assertTrue(server.users().isEmpty());
    }
}
