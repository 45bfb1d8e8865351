/*
 * Drives the password-reset screen the way a user reaches it, from the log-in screen's link, and
 * checks both server outcomes. A known address is posted to users/password/reset and the screen
 * goes back to log-in. An unknown address shows the server's own error text.
 */
package fr.elnobex.naturapass.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.ServerHarness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest extends ServerHarness {

    /**
     * The reset screen is built from the intent the log-in screen started, so the test also covers
     * that the link opens it. The click on send can return before the request ends, so callers
     * must wait for the outcome.
     */
    private ForgetPasswordActivity ask(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_password_tv).performClick();
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) forget.findViewById(R.id.forget_email_etxt)).setText(email);
        forget.findViewById(R.id.forget_send_btn).performClick();
        return forget;
    }

    @Test
    public void knownEmailAsksTheResetAndGoesBackToLogIn() throws Exception {
        addUser("jeanne@exemple.fr", "secret1", "Jeanne");
        ForgetPasswordActivity forget = ask("jeanne@exemple.fr");
        assertEquals(LoginActivity.class.getName(), waitForStarted(forget).getComponent().getClassName());
        assertEquals("jeanne@exemple.fr", server.records("users/password/reset").get(0).get("email"));
    }

    @Test
    public void unknownEmailShowsTheServerMessage() throws Exception {
        ForgetPasswordActivity forget = ask("personne@exemple.fr");
        final TextView error = (TextView) forget.findViewById(R.id.error_alert_text);
        // The error view becomes visible once the reply is handled, so its visibility is the
        // signal that the answer has arrived.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Aucun compte ne correspond à cette adresse e-mail.", error.getText().toString());
    }
}
