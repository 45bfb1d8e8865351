package fr.elnobex.naturapass.fragments.mur;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.ServerHarness;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the wall's tests: log-in up to the home screen, people and publications given to the
 * server stand-in, the screen on top, the rows of a list and a pull on a pull-to-refresh list.
 */
public abstract class WallScreens extends ServerHarness {

    /** The account the tests log in with. */
    protected Object me;


    /** Logs in as Jeanne Martin through LoginActivity and opens the MainActivity it starts. */
    protected MainActivity logIn() throws Exception {
        // me is set again at each log-in.
        me = addUser("jeanne@exemple.fr", "secret1", "Jeanne");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_etxt)).setText("jeanne@exemple.fr");
        ((EditText) login.findViewById(R.id.login_password_etxt)).setText("secret1");
        login.findViewById(R.id.login_connection_btn).performClick();
        // The intent LoginActivity started is opened as a MainActivity.
        return open(waitForStarted(login));
    }

    /** Another account; its id. */
    protected Object person(String firstName, String lastName) {
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("email", firstName.toLowerCase() + "@exemple.fr");
        user.put("firstname", firstName);
        user.put("lastname", lastName);
        return server.addUser(user);
    }

    /** A publication of owner, as the server keeps one: its text and its share code. */
    protected Object publish(Object owner, String content, String share) {
        Map<String, Object> sharing = new LinkedHashMap<String, Object>();
        sharing.put("share", share);
        Map<String, Object> ownerMap = new LinkedHashMap<String, Object>();
        ownerMap.put("id", owner);
        for (Map<String, Object> user : server.users()) {
            // The owner is compared with equals, so it must be the id as addUser returned it.
            if (user.get("id").equals(owner)) {
                // as the server keeps an owner: a name the user has not given is left out
                for (String key : new String[]{"firstname", "lastname"}) {
                    if (user.get(key) != null) {
                        ownerMap.put(key, user.get(key));
                    }
                }
            }
        }
        Map<String, Object> publication = new LinkedHashMap<String, Object>();
        publication.put("content", content);
        publication.put("sharing", sharing);
        publication.put("owner", ownerMap);
        // This returns the id of the stored publication.
        return server.put("v2/publications", publication);
    }

    protected static Fragment top(MainActivity main) {
        // This may be null while no screen is in content_frame.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The wall, from the home screen's tile. */
    protected static MurFragment openWall(MainActivity main) throws Exception {
        main.findViewById(R.id.mur_layout).performClick();
        return waitForTop(main, MurFragment.class);
    }

    protected static ListView wallList(Fragment wall) {
        // This is the inner list, whereas a pull has to go to the PullToRefreshListView around it.
        return ((PullToRefreshListView) wall.getView().findViewById(R.id.listView)).getRefreshableView();
    }

    /** Waits until the screen on top of MainActivity is of this type. */
    protected static <T extends Fragment> T waitForTop(MainActivity main, Class<T> type) throws Exception {
        try {
            waitFor(() -> type.isInstance(top(main)));
        } catch (AssertionError e) {
            // The error names both the expected screen and the one on top.
            throw new AssertionError("waiting for " + type.getSimpleName() + ", on top: " + top(main), e);
        }
        return type.cast(top(main));
    }

    /** The list's rows, without its header rows. */
    protected static Adapter rows(AdapterView<?> list) {
        Adapter adapter = list.getAdapter();
        // Counts and positions here leave out header and footer rows, which a header-wrapped
        // adapter would include.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** Waits until the list shows count rows. */
    protected static void waitForRows(AdapterView<?> list, int count) throws Exception {
        // The adapter may not be set yet.
        waitFor(() -> rows(list) != null && rows(list).getCount() == count);
    }

    /** The row at position as the list draws it. */
    protected static View row(AdapterView<?> list, int position) {
        // A null recycled view gives a fresh row that can be read but is not on screen, so taps on
        // it do nothing.
        return rows(list).getView(position, null, (ViewGroup) list);
    }

    /** Lets the main thread run what it was handed. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at position as the list shows it on the screen (laid out, clickable). */
    protected static View shownRow(AdapterView<?> list, int position) {
        // Posted tasks run first so the list is laid out.
        idle();
        int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
        // For example, position 1 with one header and the first visible at 0 is child 2. This is
        // null when the row is scrolled out of view.
        return list.getChildAt(position + headers - list.getFirstVisiblePosition());
    }

    /** The menu that the last tap opened (PopupWindow). */
    protected static View popup() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Waits for an alert or a question (not a progress dialog): the one shown last when it shows,
     * whatever another task shows after it.
     */
    private static AlertDialog shownAlert() throws Exception {
        // An array lets the lambda hand the dialog out.
        AlertDialog[] shown = new AlertDialog[1];
        waitFor(() -> {
            shown[0] = ShadowAlertDialog.getLatestAlertDialog();
            // A ProgressDialog is an AlertDialog and is skipped, and a dismissed earlier dialog
            // fails isShowing.
            return shown[0] != null && !(shown[0] instanceof ProgressDialog) && shown[0].isShowing();
        });
        return shown[0];
    }

    /** Waits for an alert or a question; its message. */
    protected static String alert() throws Exception {
        return shadowOf(shownAlert()).getMessage().toString();
    }

    /** Waits for a question and answers it with its positive button; its message. */
    protected static String confirm() throws Exception {
        AlertDialog question = shownAlert();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shadowOf(question).getMessage().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * A finger pulling the list down from its first row (down) or up from its last one, far
     * enough to start a refresh.
     */
    protected static void pull(PullToRefreshBase<?> view, boolean down) {
        // Without a layout pass, width and height would be 0 and every touch would land at 0,0.
        idle();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        float sign = down ? 1 : -1;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Two moves, 50 px then 600 px in the pull's direction and 10 ms apart, and the release
        // comes at 600 px.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x, y + sign * 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x, y + sign * 600, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, x, y + sign * 600, 0));
    }
}
