package fr.elnobex.naturapass.fragments.groups;

import android.app.AlertDialog;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
import fr.elnobex.naturapass.fragments.mesdefunts.MesDefuntsFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The groups' tests: a user logged in on MainActivity, groups and their people given to the
 * stand-in, and the screens the user goes through.
 */
public abstract class GroupsHarness extends ServerHarness {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected MainActivity main;


    /** A new account, logged in as LoginActivity stores the session; its id. */
    protected Object logIn(String email, String firstName) throws Exception {
        // Every account gets the password "secret1"; `request` logs in with it too.
        Object id = addUser(email, "secret1", firstName);
        // The password is sent as the SHA-1 of `passwordKey()` followed by the password, the same
        // way `request` sends it.
        WebResponse login = BaseWebService.getInstance().getWithoutSession("users/login?email=" + email + "&password="
                + sha1(passwordKey() + "secret1") + "&device=android&identifier=&authorized=1&name=Test");
        // The session must be stored before `openMain`, since MainActivity starts from it.
        DataParseUtils.saveUserProfileData(login.content, app);
        return id;
    }

    /** MainActivity as it starts with the session, its home once its first tasks are done. */
    protected MainActivity openMain() throws Exception {
        // `setup()` takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top() != null;
            }
        });
        return main;
    }

    /** A group of the owner (its admin): name, access 0 private, 1 semi-private, 2 public; everything allowed. */
    protected Object group(String name, int access, Object owner, Object... fields) {
        // The tag comes from the name: "Famille Martin" gives "famille-martin".
        Map<String, Object> group = map("name", name, "description", "Le groupe " + name, "access", access,
                "owner", owner, "grouptag", name.toLowerCase().replace(' ', '-'),
                "allow_add", 1, "allow_show", 1, "allow_add_chat", 1, "allow_show_chat", 1);
        // Extra fields go in after the defaults, so a field with the same key replaces the
        // default.
        group.putAll(map(fields));
        Object id = server.put("groups", group);
        // The owner is always added as admin (3).
        member(id, owner, 3);
        return id;
    }

    /** The user in the group with that access: 0 invited, 1 asking, 2 member, 3 admin. */
    protected void member(Object groupId, Object userId, int access) {
        // `user` stays null when no account has this id. The loop does not stop at a match, so the
        // last matching account wins.
        Map<String, Object> user = null;
        for (Map<String, Object> account : server.users()) {
            // Ids are compared as strings, so an Integer, a Long and a String with the same digits
            // all match.
            if (String.valueOf(account.get("id")).equals(String.valueOf(userId))) {
                user = map("id", userId, "firstname", account.get("firstname"), "lastname", account.get("lastname"),
                        "fullname", account.get("firstname") + " " + account.get("lastname"), "usertag", account.get("usertag"));
            }
        }
        server.put("groups/" + groupId + "/subscribers", map("user", user, "access", access));
    }

    /** The access the stand-in keeps for the user in the group, -1 when he is not in it. */
    @SuppressWarnings("unchecked")
    protected int accessOf(Object groupId, Object userId) {
        for (Map<String, Object> member : server.records("groups/" + groupId + "/subscribers")) {
            // Ids are compared as strings, as in `member`.
            if (String.valueOf(((Map<String, Object>) member.get("user")).get("id")).equals(String.valueOf(userId))) {
                return ((Number) member.get("access")).intValue();
            }
        }
        return -1;
    }

    /** A request of another user (his own session), as his phone would send it; the JSON answer. */
    protected JSONObject request(String email, String method, String path, String json) throws Exception {
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        // Each call logs in afresh, only to get that user's sid.
        HttpURLConnection login = (HttpURLConnection) new URL(base + "users/login?email=" + email + "&password="
                + sha1(passwordKey() + "secret1")).openConnection();
        String sid = new JSONObject(read(login)).getJSONObject("user").getString("sid");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        // The server recognises the session by the PHPSESSID cookie.
        connection.setRequestProperty("Cookie", "PHPSESSID=" + sid);
        if (json != null) {
            // `setDoOutput` has to come before `getOutputStream`, otherwise HttpURLConnection
            // throws ProtocolException.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
        }
        // Error answers are read too, so a 4xx JSON body parses like a success. A non-JSON body
        // throws JSONException.
        return new JSONObject(read(connection));
    }

    protected static String read(HttpURLConnection connection) throws Exception {
        // At status 400 and above `getInputStream` throws, so the error stream carries the body.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop reads until `read` returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // Arguments come as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a key that is not a String throws ClassCastException. A repeated key keeps its last
        // value; insertion order is kept.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The screen on top of MainActivity. */
    protected Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits for a screen of the type to be on top. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T screen(final Class<T> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A fragment can be on top before `onCreateView` has run, so the wait also needs
                // its view.
                return type.isInstance(top()) && top().getView() != null;
            }
        });
        return (T) top();
    }

    protected void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The row at position of a list, laid out as the user sees it. */
    protected View row(final ListView list, final int position) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list creates its child views only when measured and laid out, here on a 1080
                // by 4000 screen.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 4000);
                // The child index is the position minus the first visible position plus the
                // headers. Position 2 with one header and nothing scrolled gives child 3.
                return list.getChildCount() > position - list.getFirstVisiblePosition() + list.getHeaderViewsCount();
            }
        });
        return list.getChildAt(position - list.getFirstVisiblePosition() + list.getHeaderViewsCount());
    }

    /** The rows of a list, without its header and footer views. */
    protected static int items(ListView list) {
        // The adapter counts header and footer views as well.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * The deceased's page once MainActivity's start-up work is done (the deceased and the cache
     * stored), pulled down as a user does: it then shows the groups as the app stores them,
     * whichever start-up task ended first.
     */
    protected MesDefuntsFragment deceasedsPage() throws Exception {
        openMain();
        // The first wait lets both start-up tasks end. The pull to refresh then redraws the groups
        // from what is stored, and the second wait lets it end.
        waitForBackgroundWork();
        MesDefuntsFragment page = screen(MesDefuntsFragment.class);
        refresh((SwipeRefreshLayout) page.getView().findViewById(R.id.swipe_container));
        waitForBackgroundWork();
        return page;
    }

    /** The groups shown on the deceased's page (its first page), laid out; null before the page shows. */
    protected static RecyclerView pageGroups(MesDefuntsFragment page) {
        // The page's view is null before `onCreateView`.
        RecyclerView groups = page.getView() == null ? null : (RecyclerView) page.getView().findViewById(R.id.recycler_view);
        if (groups != null) {
            groups.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            groups.layout(0, 0, 1080, 2000);
        }
        return groups;
    }

    /** The number of groups the deceased's page shows, -1 before it shows. */
    protected static int pageGroupCount(MesDefuntsFragment page) {
        RecyclerView groups = pageGroups(page);
        // Only laid-out rows count, so only those that fit in the 2000 px height.
        return groups == null ? -1 : groups.getChildCount();
    }

    /** The texts of a list's rows, by the id of their name view. */
    protected String rowText(ListView list, int position, int textId) throws Exception {
        return ((TextView) row(list, position).findViewById(textId)).getText().toString();
    }

    /** The message of the alert shown last, once it shows. */
    protected String alert() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // A ProgressDialog is also an AlertDialog, so without this a loading dialog would
                // end the wait.
                return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
            }
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** A view of the dialogs (DialogPlus) shown over the activity. */
    protected View dialogView(int id) {
        // DialogPlus adds its views to the decor view, not to the fragment's view.
        return ((ViewGroup) main.getWindow().getDecorView()).findViewById(id);
    }
}
