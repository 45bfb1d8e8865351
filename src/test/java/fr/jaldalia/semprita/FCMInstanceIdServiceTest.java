/*
 * Checks that a refreshed push token is sent to the server's "users/android/devices" record once a
 * session exists. logInJeanne performs a real login against the fake server and stores the
 * returned profile, which is where the session comes from. The tests call onTokenRefresh before
 * and after login, or after an earlier registration, and compare the recorded identifier with the
 * token the app stored.
 */
package fr.jaldalia.semprita;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import fr.elnobex.naturapass.ServerHarness;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.ServerUtilities;
import fr.elnobex.naturapass.services.BaseWebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The push token the messaging host hands to the app is registered with the server once logged in. */
@RunWith(RobolectricTestRunner.class)
public class FCMInstanceIdServiceTest extends ServerHarness {

    /** Jeanne logs in: the session the app keeps is hers. */
    private void logInJeanne() throws Exception {
        addUser("jeanne@exemple.fr", "secret1", "Jeanne");
        // The password is sent as the SHA-1 of the server's password key followed by the plain
        // password.
        WebResponse login = BaseWebService.getInstance().getWithoutSession("users/login?email=jeanne@exemple.fr&password="
                + sha1(passwordKey() + "secret1") + "&device=android&identifier=null&authorized=1&name=Test");
        // Saving the login response is what gives the app a session for the later calls.
        DataParseUtils.saveUserProfileData(login.content, RuntimeEnvironment.getApplication());
    }

    @Test
    public void refreshedTokenIsRegisteredWhenLoggedIn() throws Exception {
        FCMInstanceIdService service = Robolectric.buildService(FCMInstanceIdService.class).create().get();
        service.onTokenRefresh();
        // With no session, a token refresh sends nothing.
        assertTrue("no session: nothing sent", server.records("users/android/devices").isEmpty());

        logInJeanne();
        service.onTokenRefresh();
        List<Map<String, Object>> devices = server.records("users/android/devices");
        assertEquals(1, devices.size());
        // The identifier registered is the token the service just stored.
        assertEquals(PreferenceManager.getDeviceToken(service), devices.get(0).get("identifier"));
    }

    @Test
    public void tokenRefreshedAfterTheDeviceWasRegisteredIsSentToo() throws Exception {
        logInJeanne();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The device was registered with the token it had before, as the main screen does.
        PreferenceManager.setDeviceToken("jeton-precedent-0123456789", app);
        ServerUtilities.register(app, PreferenceManager.getSessionID(app));
        // Registering sets the already-registered flag, which is the state the second refresh has
        // to get past.
        assertTrue(PreferenceUtils.getBoolean(PreferenceUtils.IS_REGISTERED_DEVICE, false, app));

        FCMInstanceIdService service = Robolectric.buildService(FCMInstanceIdService.class).create().get();
        service.onTokenRefresh();
        String refreshed = PreferenceManager.getDeviceToken(service);
        // The refresh replaces the stored token.
        assertNotEquals("jeton-precedent-0123456789", refreshed);
        List<Map<String, Object>> devices = server.records("users/android/devices");
        // The newest device record carries the refreshed token, so a device already marked as
        // registered is still updated.
        assertEquals(refreshed, devices.get(devices.size() - 1).get("identifier"));
    }
}
