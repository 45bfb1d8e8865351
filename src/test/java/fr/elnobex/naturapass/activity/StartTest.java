/*
 * Starts the app as the launcher does. The manifest's launch intent must point to Splash, which
 * opens welcome without a session and main with one. With a session, Splash turns push extras into
 * main's own extras. Another case checks that Splash writes the server's interstitial to the
 * external cache and records the time in AD_CACHE_DATE. Each of the welcome screen's three buttons
 * is checked on a fresh activity.
 */
package fr.elnobex.naturapass.activity;

import android.content.Context;
import android.content.Intent;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.ServerHarness;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The launcher intent, the splash, and the welcome screen's three choices. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerHarness {

    /**
     * Reads the launch intent from the package manager, so the tests follow whatever the manifest
     * declares as launcher.
     */
    private static Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @Test
    public void withoutSessionSplashOpensWelcome() throws Exception {
        Intent launch = launcher();
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        assertEquals(WelcomeActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
    }

    @Test
    public void splashKeepsTheDaysInterstitial() throws Exception {
        Map<String, Object> ad = new LinkedHashMap<String, Object>();
        ad.put("url", "/uploads/pub.png");
        // Places an interstitial at users/interstice. Splash must write its JSON to
        // cachedAdJson.json and set AD_CACHE_DATE, which the test waits for before reading the
        // file.
        server.put("users/interstice", ad);
        Splash splash = Robolectric.buildActivity(Splash.class, launcher()).setup().get();
        waitFor(() -> PreferenceUtils.getLong("AD_CACHE_DATE", 0, splash) > 0);
        File cached = new File(splash.getExternalCacheDir(), "cachedAdJson.json");
        assertEquals("/uploads/pub.png", new JSONObject(FileUtils.readFileToString(cached, "UTF-8")).getString("url"));
    }

    @Test
    public void withSessionSplashOpensMainWithThePush() throws Exception {
        // A stored session makes Splash go to main instead of welcome.
        PreferenceManager.setSessionID("abc", RuntimeEnvironment.getApplication());
        // The push extras are renamed on the way. publication_id becomes postId, and
        // notification_id "5" becomes the int notificationID 5. firstName and lastName are joined
        // with a space into senderName.
        Intent launch = launcher()
                .putExtra("type", "group.publication.new")
                .putExtra("object_id", "3")
                .putExtra("publication_id", "12")
                .putExtra("notification_id", "5")
                .putExtra("groupName", "Famille")
                .putExtra("firstName", "Anne")
                .putExtra("lastName", "Durand");
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        Intent main = waitForStarted(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("group.publication.new", main.getStringExtra("type"));
        assertEquals("12", main.getStringExtra("postId"));
        assertEquals(5, main.getIntExtra("notificationID", 0));
        assertEquals("Famille", main.getStringExtra("groupName"));
        assertEquals("Anne Durand", main.getStringExtra("senderName"));
        // The resulting intent is also opened, so main must start with these extras.
        open(main);
    }

    @Test
    public void welcomeChoicesOpenLogInSignUpAndMain() {
        int[] choices = {R.id.sigin_button, R.id.sigup_button, R.id.signin_later_layout};
        Class<?>[] screens = {LoginActivity.class, RegisterActivity.class, MainActivity.class};
        // A new WelcomeActivity is built for each choice, so every check reads only the intent its
        // own click started.
        for (int i = 0; i < choices.length; i++) {
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            welcome.findViewById(choices[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
