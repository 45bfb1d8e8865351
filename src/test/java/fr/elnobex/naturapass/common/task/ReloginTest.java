/*
 * Runs AddBlacklistInBackround as a request that meets an expired session. With stored credentials
 * the task logs in again, gets a new session and retries, so its listener reports success and one
 * lock is recorded. Without credentials the listener reports failure, the session is cleared and
 * the welcome screen opens.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import fr.elnobex.naturapass.ServerHarness;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.WelcomeActivity;
import fr.elnobex.naturapass.common.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** A task meeting an expired session (401): silent re-login with the stored credentials, or log-out. */
@RunWith(RobolectricTestRunner.class)
public class ReloginTest extends ServerHarness {

    /**
     * Adds a second user to block, runs the task and waits until its listener answers. The
     * one-slot array lets the anonymous listener write the result, and null means it has not
     * answered yet.
     */
    private Boolean[] block(MainActivity main) throws Exception {
        final Boolean[] done = new Boolean[1];
        String other = String.valueOf(addUser("paul@exemple.fr", "secret2", "Paul"));
        new AddBlacklistInBackround(other, main, new AddBlacklistInBackround.AddBlacklistListener() {
            @Override
            public void finish(boolean ok) {
                done[0] = ok;
            }
        }).execute();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0] != null;
            }
        });
        return done;
    }

    @Test
    public void storedCredentialsLogInAgainThenTheCallIsRetried() throws Exception {
        addUser("jeanne@exemple.fr", "secret1", "Jeanne");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Context context = main;
        PreferenceManager.setSessionID("expired", context);
        PreferenceManager.saveLogin(true, context);
        PreferenceManager.setLoginUserName("jeanne@exemple.fr", context);
        // The stored password is the SHA-1 of the password key followed by the clear password,
        // which is the form sent to users/login, so the re-login can send it unchanged.
        PreferenceManager.setLoginPassword(sha1(passwordKey() + "secret1"), context);

        assertEquals(Boolean.TRUE, block(main)[0]);
        assertNotEquals("expired", PreferenceManager.getSessionID(context));
        // A single lock on the server shows that the retried call went through once.
        assertEquals(1, server.records("v2/users/locks").size());
    }

    @Test
    public void withoutStoredCredentialsTheUserIsLoggedOut() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.setSessionID("expired", main);
        assertEquals(Boolean.FALSE, block(main)[0]);
        // The expired session is removed, and the app returns to the welcome screen.
        assertNull(PreferenceManager.getSessionID(main));
        assertEquals(WelcomeActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
    }
}
