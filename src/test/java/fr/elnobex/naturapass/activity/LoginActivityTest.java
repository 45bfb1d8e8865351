/*
 * Logs in through the real form against the server run by ServerHarness. It covers a good
 * password, a wrong one, form checks made before any request, maintenance mode and the Facebook
 * path. A success is seen through the next started intent and through the session and first name
 * left in PreferenceManager. A refusal is seen through the message of the latest alert dialog. The
 * Facebook identity is set by the tests in the system property facebook.identity, and an unknown
 * identity leads to a new account with its picture.
 */
package fr.elnobex.naturapass.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.ServerHarness;
import fr.elnobex.naturapass.common.PreferenceManager;
import server.OutsideServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerHarness {

    /**
     * Builds a new LoginActivity on each call, fills both fields and clicks connect. The request
     * may still be running when this returns.
     */
    private LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_etxt)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_etxt)).setText(password);
        login.findViewById(R.id.login_connection_btn).performClick();
        return login;
    }

    /**
     * Progress dialogs are AlertDialogs too, so they are skipped. Without that check, the spinner
     * shown during the request would be taken for the answer.
     */
    private static String waitForAlert() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
            }
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void goodPasswordReachesMainWithTheSession() throws Exception {
        addUser("jeanne@exemple.fr", "secret1", "Jeanne");
        LoginActivity login = logIn("jeanne@exemple.fr", "secret1");
        Intent main = waitForStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotNull(PreferenceManager.getSessionID(login));
        assertEquals("Jeanne", PreferenceManager.getFirstName(login));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        addUser("jeanne@exemple.fr", "secret1", "Jeanne");
        LoginActivity login = logIn("jeanne@exemple.fr", "autre12");
        assertEquals(login.getString(R.string.error_401), waitForAlert());
        // A refused log-in must leave no started screen and no stored session.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(PreferenceManager.getSessionID(login));
    }

    @Test
    public void formIsCheckedBeforeAnyCall() throws Exception {
        // An empty password gets the all-fields message, and an address without @ gets the
        // valid-email message. A new activity is built for the second case, and the server holds
        // no account afterwards.
        LoginActivity login = logIn("jeanne@exemple.fr", "");
        assertEquals(login.getString(R.string.enter_all_fields), waitForAlert());
        login = logIn("jeanne.exemple.fr", "secret1");
        assertEquals(login.getString(R.string.enter_valid_email), waitForAlert());
        assertTrue(server.users().isEmpty());
    }

    @Test
    public void maintenanceOpensTheMaintenanceScreen() throws Exception {
        // With maintenance on, the log-in leads to MaintenanceActivity instead of main.
        server.setMaintenance(true);
        Intent next = waitForStarted(logIn("jeanne@exemple.fr", "secret1"));
        assertEquals(MaintenanceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void facebookLogInWithAKnownIdentity() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        java.util.Map<String, Object> user = new java.util.LinkedHashMap<String, Object>();
        user.put("email", "paul@exemple.fr");
        user.put("firstname", "Paul");
        user.put("facebook_id", "9001");
        // The stored account carries facebook_id 9001, the id of the identity set later, so the
        // second attempt finds it.
        server.addUser(user);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_fb_btn).performClick();
        // With no identity set there is nothing to wait for. The test sleeps briefly, drains the
        // main looper, and then checks that nothing was started and the screen stays open.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull("no identity: stays on the log-in screen", shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        // The identity's id matches the stored facebook_id, so the log-in reaches main and stores
        // the account's first name.
        System.setProperty("facebook.identity",
                "{\"id\":\"9001\",\"email\":\"paul@exemple.fr\",\"first_name\":\"Paul\"}");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_fb_btn).performClick();
        assertEquals(MainActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
        assertEquals("Paul", PreferenceManager.getFirstName(login));
    }

    @Test
    public void facebookLogInOfAnUnknownIdentityGoesOnToSignUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Serves the Graph picture path of id 9002 on port 80 with the launcher icon's bytes, so
        // fetching the new user's photo succeeds. It is stopped in finally, so the port is freed
        // even if an assertion fails.
        OutsideServer facebook = OutsideServer.start(80);
        try {
            facebook.put("graph.facebook.com", "/9002/picture", "image/png",
                    Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
            System.setProperty("facebook.identity", "{\"id\":\"9002\",\"email\":\"lea@exemple.fr\","
                    + "\"first_name\":\"Léa\",\"last_name\":\"Petit\"}");
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.findViewById(R.id.login_fb_btn).performClick();
            assertEquals(MainActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
        } finally {
            facebook.stop();
        }
        // No account existed before, so the first user on the server is the one made from the
        // identity, with its email, facebook_id and a photo.
        java.util.Map<String, Object> account = server.users().get(0);
        assertEquals("lea@exemple.fr", account.get("email"));
        assertEquals("9002", account.get("facebook_id"));
        assertNotNull(account.get("photo"));
    }
}
