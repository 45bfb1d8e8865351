package fr.elnobex.naturapass.fragments;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.ServerHarness;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The friends' and discussions' screens as a logged-in user reaches them: accounts and their
 * friendships on the server stand-in, the log-in as LoginActivity stores it ("remember me"), the
 * main screen, and the screens that open on top of each other in it.
 */
public abstract class FriendsHarness extends ServerHarness {

    /**
     * Every account made by account() shares this plain password.
     */
    protected static final String PASSWORD = "secret1";

    /** An account first@exemple.fr; its id. */
    protected Object account(String firstName, String lastName) throws Exception {
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("email", firstName.toLowerCase() + "@exemple.fr");
        // The password is stored hashed as the SHA-1 of passwordKey() + PASSWORD, the value the
        // login request sends.
        user.put("password", sha1(passwordKey() + PASSWORD));
        user.put("firstname", firstName);
        user.put("lastname", lastName);
        return server.addUser(user);
    }

    /** A friendship between the two users: "asked" (by the first) or "accepted". */
    protected void friendship(Object asker, Object asked, String state) {
        Map<String, Object> friendship = new LinkedHashMap<String, Object>();
        friendship.put("user_id", asker);
        friendship.put("friend_id", asked);
        friendship.put("state", state);
        server.put("friendships", friendship);
    }

    /** A request of another user (logged in on his own device): its JSON answer. */
    protected JSONObject request(String firstName, String method, String path, String json) throws Exception {
        // This goes straight to the server over HTTP rather than through BaseWebService, so the
        // app's stored session is left as it is.
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        HttpURLConnection login = (HttpURLConnection) new URL(base + "users/login?email=" + firstName.toLowerCase()
                + "@exemple.fr&password=" + sha1(passwordKey() + PASSWORD)).openConnection();
        // The other user's session id is the "sid" of his login reply, sent back as the PHPSESSID
        // cookie.
        String sid = new JSONObject(read(login)).getJSONObject("user").getString("sid");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Cookie", "PHPSESSID=" + sid);
        // A null json sends no body and sets no content type.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
        }
        return new JSONObject(read(connection));
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // Codes of 400 and above are read from the error stream, since HttpURLConnection's
        // getInputStream throws for them.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reading stops once read no longer returns a positive count, which is -1 at the end of
        // the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // The bytes are decoded as UTF-8, the charset of the request bodies.
        return bytes.toString("UTF-8");
    }

    /** The tag of a user, by which the chat knows him. */
    protected String usertag(Object userId) {
        // This returns null when no user has that id. equals also compares the id's type, so the
        // id must be the same boxed type the server stores.
        for (Map<String, Object> user : server.users()) {
            if (user.get("id").equals(userId)) {
                return (String) user.get("usertag");
            }
        }
        return null;
    }

    /** Logs in as LoginActivity does with "remember me", then opens the main screen on its dashboard. */
    protected MainActivity logIn(String firstName) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String email = firstName.toLowerCase() + "@exemple.fr";
        String password = sha1(passwordKey() + PASSWORD);
        WebResponse response = BaseWebService.getInstance().getWithoutSession(app.getString(R.string.login_url)
                + "email=" + email + "&password=" + password + "&device=android&identifier=null&authorized=1&name=test");
        assertEquals(200, response.code);
        // The credentials are kept as "remember me" keeps them, alongside the profile stored
        // below.
        PreferenceManager.saveLogin(true, app);
        PreferenceManager.setLoginUserName(email, app);
        PreferenceManager.setEmail(email, app);
        PreferenceManager.setLoginPassword(password, app);
        DataParseUtils.saveUserProfileData(response.content, app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForScreen(main, DashboardFragment.class);
        return main;
    }

    /** Waits for a screen of that class to be on top, its background work done, and returns it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T waitForScreen(final MainActivity main, final Class<T> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // The screen must be resumed with no progress dialog showing, so its first request
                // has finished before the test touches it.
                return type.isInstance(top) && top.isResumed() && !loading();
            }
        });
        // After the wait above, the fragment on top is of type T, so the cast holds.
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Whether a progress dialog shows (a screen's request runs). */
    protected static boolean loading() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Clicks a view of the screen on top. */
    protected static void click(MainActivity main, int id) {
        View view = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(id);
        view.performClick();
    }

    /** The friends' screens: dashboard, discussions, then the friends tab. */
    protected static void openFriends(MainActivity main) throws Exception {
        click(main, R.id.discussion_layout);
        waitForScreen(main, fr.elnobex.naturapass.fragments.discussion.DiscussionFragment.class);
        click(main, R.id.discussion_bar_amis);
        waitForScreen(main, fr.elnobex.naturapass.fragments.amis.AmisInvitePrepareEmailFragment.class);
    }

    /** The list's row holding the text (its views laid out first). */
    protected static View row(ListView list, String text) {
        // populateItems creates the rows first; without it there is no row to search.
        shadowOf(list).populateItems();
        return shadowOf(list).findItemContainingText(text);
    }

    /** Waits for a toast with this text. */
    protected static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }
}
