/*
 * Exercises the wall screen through its UI. The wall loads publications twenty at a time, newest
 * first, reloads on a pull down and appends on a pull up. It narrows the list by sharing through
 * the filter screen and reacts to an expired session and to maintenance. Every test logs in first
 * through the inherited helper, which also sets the account used as an owner of publications. Rows
 * are read from the wrapper's inner ListView, while pulls are sent to the wrapper, which handles
 * the touch gestures.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.view.View;
import android.widget.ListView;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.WelcomeActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.jaldalia.widget.ExpandableHeightListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** The wall: its pages of publications, pull-to-refresh, its filter, and a session gone or a server away. */
@RunWith(RobolectricTestRunner.class)
public class MurFragmentTest extends WallScreens {

    /**
     * The pull-to-refresh wrapper around the wall's list; pulls must go to it, not to the inner
     * list that wallList returns.
     */
    private static PullToRefreshListView pullList(MurFragment wall) {
        return (PullToRefreshListView) wall.getView().findViewById(R.id.listView);
    }

    @Test
    public void theWallShowsPagesOfPublicationsAndPullsThemAgain() throws Exception {
        MainActivity main = logIn();
        Object paul = person("Paul", "Durand");
        for (int i = 1; i <= 25; i++) {
            publish(paul, "Message " + i, "1");
        }
        MurFragment wall = openWall(main);
        ListView list = wallList(wall);
        // Twenty-five publications give a first page of twenty, with the last one published on
        // top.
        waitForRows(list, 20);
        assertEquals("Message 25", text(row(list, 0), R.id.desc_tv));
        assertEquals("Paul Durand", text(row(list, 0), R.id.username_tv));

        publish(paul, "Nouveau message", "1");
        // A pull down reloads from the top: the newer publication comes first and the page stays
        // at twenty rows rather than growing to twenty-one.
        pull(pullList(wall), true);
        waitFor(() -> "Nouveau message".equals(text(row(list, 0), R.id.desc_tv)));
        assertEquals(20, rows(list).getCount());

        // Moving the selection to the end lets the pull up start from the last row, which loads
        // the next page: 26 publications now exist, so 20 plus the remaining 6 gives 26 rows, the
        // oldest last.
        list.setSelection(20);
        pull(pullList(wall), false);
        waitForRows(list, 26);
        assertEquals("Message 1", text(row(list, 25), R.id.desc_tv));
    }

    /** Ticks the filter's rows (share codes 0, 1, 3 in this order), on or off, and validates. */
    private static MurFragment filter(MainActivity main, MurFragment wall, boolean on, int... rows) throws Exception {
        wall.getView().findViewById(R.id.mur_menu_filter).performClick();
        FilterFragment filter = waitForTop(main, FilterFragment.class);
        View view = filter.getView();
        ((SwitchButton) view.findViewById(R.id.filter_switch)).setChecked(on);
        ExpandableHeightListView shares = (ExpandableHeightListView) view.findViewById(R.id.lst_filter);
        for (int row : rows) {
            // The row index doubles as position and id, as the list's click listener receives
            // them.
            shares.performItemClick(shownRow(shares, row), row, row);
        }
        view.findViewById(R.id.rl_valider).performClick();
        // Returns the fragment on top after validating; the caller checks it is the same wall
        // instance, so the filter does not replace the wall.
        return waitForTop(main, MurFragment.class);
    }

    @Test
    public void theFilterKeepsThePublicationsOfTheTickedSharings() throws Exception {
        MainActivity main = logIn();
        Object paul = person("Paul", "Durand");
        publish(me, "Pour moi seule", "0");
        publish(paul, "Pour ses amis", "1");
        publish(paul, "Pour les membres", "3");
        publish(paul, "Pour lui seul", "0");
        MurFragment wall = openWall(main);
        ListView list = wallList(wall);
        // Only three of the four publications reach the list before any filter is set.
        waitForRows(list, 3);

        assertEquals(wall, filter(main, wall, true, 1, 2));
        // Ticking rows 1 and 2 keeps share codes 1 and 3, newest first.
        waitForRows(list, 2);
        assertEquals("Pour les membres", text(row(list, 0), R.id.desc_tv));
        assertEquals("Pour ses amis", text(row(list, 1), R.id.desc_tv));

        // On with nothing ticked would show nothing: it is kept off
        filter(main, wall, true, 1, 2);
        // Clicking rows 1 and 2 again unticks them, so all three publications return, the oldest
        // last.
        waitForRows(list, 3);
        assertEquals("Pour moi seule", text(row(list, 2), R.id.desc_tv));
    }

    @Test
    public void anExpiredSessionLogsInAgainWithTheSavedLogInOrEnds() throws Exception {
        MainActivity main = logIn();
        publish(me, "Bonjour", "3");
        // A saved log-in with its stored password lets the wall's request recover from the stale
        // session: the list loads and a new session id replaces the stale one.
        PreferenceManager.saveLogin(true, main);
        PreferenceManager.setLoginPassword(sha1(passwordKey() + "secret1"), main);
        PreferenceManager.setSessionID("perimee", main);
        ListView list = wallList(openWall(main));
        waitForRows(list, 1);
        assertNotEquals("perimee", PreferenceManager.getSessionID(main));

        PreferenceManager.saveLogin(false, main);
        PreferenceManager.setSessionID("perimee", main);
        // Leaving the wall and opening it again sends a new request with the stale session, this
        // time without a saved log-in.
        main.onBackPressed();
        openWall(main);
        // Without a saved log-in the session ends: the welcome screen starts and the stored
        // session id is cleared.
        assertEquals(WelcomeActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
        assertNull(PreferenceManager.getSessionID(main));
    }

    @Test
    public void maintenanceOpensTheMaintenanceScreen() throws Exception {
        MainActivity main = logIn();
        // In maintenance mode, opening the wall starts the maintenance screen instead.
        server.setMaintenance(true);
        openWall(main);
        assertEquals(MaintenanceActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
    }
}
