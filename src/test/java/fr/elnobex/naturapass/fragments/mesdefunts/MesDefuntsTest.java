/*
 * Checks the MesDefuntsFragment pager shown on top after start-up when the user has profiles: one
 * page per profile linked to the user, group lists on pull-to-refresh, deletion by the owner, a
 * shared grave kept on the map after one deceased is deleted, popup entries that depend on
 * ownership, reporting of someone else's profile reached through search, and the drawer menu with
 * back navigation. Each test seeds the server before open(), finds pages with page() and acts
 * through the settings popup and DialogPlus yes buttons. openMenu() slides the drawer in frame by
 * frame; groupsOf() counts a page's groups.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.fragments.parametres.MyProfileListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My deceased: the pager the dashboard gives way to, one page per stored profile with its groups. */
@RunWith(RobolectricTestRunner.class)
public class MesDefuntsTest extends DefuntsHarness {

    /**
     * Three profiles, two of them owned by and linked to the user; the group is tied to Jeanne
     * through defunt_id, owned by the user, with access 2.
     */
    @Test
    public void storedProfilesShowWithTheirGroupsOnRefresh() throws Exception {
        logIn();
        Map<String, Object> jeanne = profile("Jeanne", "Martin", userId);
        profile("Louis", "Bernard", userId);
        profile("Paul", "Durand", 999);
        Map<String, Object> group = new LinkedHashMap<String, Object>();
        group.put("name", "Famille Martin");
        group.put("access", 2);
        group.put("owner", userId);
        group.put("defunt_id", jeanne.get("id"));
        server.put("groups", group);

        open();
        waitForTop(MesDefuntsFragment.class);
        waitFor(() -> page("Jeanne Martin") != null && page("Louis Bernard") != null);
        // Two pages: Paul's profile, owned by 999, is not shown.
        assertEquals(2, ((android.support.v4.view.ViewPager) view(R.id.viewpager)).getAdapter().getCount());

        // Pulled down, the page asks for its profile's groups and shows them.
        refresh((SwipeRefreshLayout) page("Jeanne Martin").findViewById(R.id.swipe_container));
        waitForBackgroundWork();
        // groupsOf gives -1 while the page is missing, so this waits for exactly Jeanne's one
        // group; Louis's page must stay at 0.
        waitFor(() -> groupsOf("Jeanne Martin") == 1);
        assertEquals(0, groupsOf("Louis Bernard"));
    }

    @Test
    public void myOwnProfileIsDeletedAndTheDashboardComesBack() throws Exception {
        logIn();
        Map<String, Object> jeanne = profile("Jeanne", "Martin", userId);
        open();
        waitForTop(MesDefuntsFragment.class);
        waitFor(() -> page("Jeanne Martin") != null);

        settings(page("Jeanne Martin"), R.id.rl_delete);
        // The popup's delete asks first; tv_yes confirms in the DialogPlus dialog.
        click(dialogView(R.id.tv_yes));
        // With the only profile gone, the dashboard takes the pager's place, the server drops the
        // record and the local store is empty.
        waitForTop(DashboardFragment.class);
        assertNull(record("v2/users/defunts", jeanne.get("id")));
        assertEquals(0, DefuntDB.getInstance().getMyDefunts().size());
    }

    @Test
    public void deletingOneOfTwoDeceasedOfAGraveKeepsTheGraveOnTheMap() throws Exception {
        logIn();
        // One grave record; both profiles below point at its id and coordinates.
        Map<String, Object> grave = new LinkedHashMap<String, Object>();
        grave.put("latofgrave", 45.7717);
        grave.put("longofgrave", 4.9009);
        Object graveId = server.put("graves", grave);
        Map<String, Object> jeanne = profile("Jeanne", "Martin", userId, "graveId", graveId, "latofgrave", 45.7717, "longofgrave", 4.9009);
        profile("Louis", "Martin", userId, "graveId", graveId, "latofgrave", 45.7717, "longofgrave", 4.9009);
        open();
        waitForTop(MesDefuntsFragment.class);
        waitFor(() -> page("Jeanne Martin") != null);
        // The map's refresh stores the graves; the map then shows those the query finds in its box.
        new GetCacheDataInBackground(main, GetCacheDataInBackground.CacheDataType.MAP_DATA, null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitForBackgroundWork();
        // The box from 45 to 46 and 4 to 5 holds (45.7717, 4.9009); two profiles share the grave,
        // yet it must count once.
        waitFor(() -> DefuntDB.getInstance().getGraveOnMap(45, 46, 4, 5).size() == 1);

        settings(page("Jeanne Martin"), R.id.rl_delete);
        click(dialogView(R.id.tv_yes));
        // Waits for the server to drop Jeanne, then for the local store to keep only Louis.
        waitFor(() -> record("v2/users/defunts", jeanne.get("id")) == null);
        waitFor(() -> DefuntDB.getInstance().getMyDefunts().size() == 1);
        // Louis still lies there: the grave stays among the map's graves.
        assertEquals(1, DefuntDB.getInstance().getGraveOnMap(45, 46, 4, 5).size());
    }

    @Test
    public void onlyTheOwnerIsOfferedTheDeletion() throws Exception {
        logIn();
        // linked_users is replaced by [999, userId], so the user sees the profile without owning
        // it: edit stays visible, delete and report are GONE.
        profile("Jeanne", "Martin", 999, "linked_users", java.util.Arrays.asList(999, userId));
        open();
        waitForTop(MesDefuntsFragment.class);
        waitFor(() -> page("Jeanne Martin") != null);

        click(page("Jeanne Martin").findViewById(R.id.defun_setting));
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.rl_editer).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.rl_delete).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.rl_sigaler).getVisibility());
    }

    @Test
    public void someoneElsesProfileFoundBySearchIsReported() throws Exception {
        Object cusset = cemetery("Villeurbanne", "Cimetière de Cusset");
        // Owned by 999 and placed in the Cusset cemetery so the search by commune and cemetery
        // lists it first.
        Map<String, Object> jeanne = profile("Jeanne", "Martin", 999, "cemetery", cusset);
        ListView results = search("Villeurbanne", "Cimetière de Cusset");
        // The result row's info button opens the profile in the pager.
        click(results.getAdapter().getView(0, null, results).findViewById(R.id.btn_access_info));
        waitForTop(MesDefuntsFragment.class);
        waitFor(() -> page("Jeanne Martin") != null);

        click(page("Jeanne Martin").findViewById(R.id.defun_setting));
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, popup.findViewById(R.id.rl_editer).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.rl_delete).getVisibility());
        click(popup.findViewById(R.id.rl_sigaler));
        click(dialogView(R.id.tv_yes));
        // The report is stored under "v2/users/reports/fakedefunts" with defuntId holding the
        // profile id as text.
        waitFor(() -> server.records("v2/users/reports/fakedefunts").size() == 1);
        assertEquals(String.valueOf(jeanne.get("id")), server.records("v2/users/reports/fakedefunts").get(0).get("defuntId"));
        // Reported, the profile no longer offers its settings.
        waitFor(() -> page("Jeanne Martin") != null
                && page("Jeanne Martin").findViewById(R.id.defun_setting).getVisibility() == View.GONE);
    }

    @Test
    public void theMenuIconOpensTheDashboardsScreensAndBackReturnsToTheProfiles() throws Exception {
        logIn();
        profile("Germaine", "Marchand", userId);
        open();
        waitForTop(MesDefuntsFragment.class);

        // The drawer, once open, must switch to the settings screen and mark its item checked when
        // reopened.
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        openMenu(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView menu = (NavigationView) main.findViewById(R.id.navigation_view);
        menu.getMenu().performIdentifierAction(R.id.parameter_layout, 0);
        waitForTop(MyProfileListFragment.class);
        openMenu(drawer);
        assertTrue(menu.getMenu().findItem(R.id.parameter_layout).isChecked());

        // Back must leave the settings screen for the pager and its page.
        main.onBackPressed();
        waitForTop(MesDefuntsFragment.class);
        waitFor(() -> page("Germaine Marchand") != null);
    }

    /** Taps the toolbar's ic_menu icon and lets the menu slide in (its frames are drawn). */
    private void openMenu(DrawerLayout drawer) throws Exception {
        // Every ImageButton child of the toolbar is tapped; the navigation icon is found this way
        // rather than by an id.
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                click(toolbar.getChildAt(i));
            }
        }
        // 30 steps of 20 ms give 600 ms of main-looper time, and computeScroll is called each step
        // to advance the drawer's slide by hand.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /**
     * -1 when the pager has no page with this name, else the number of items in the page's group
     * list.
     */
    private int groupsOf(String fullName) {
        View page = page(fullName);
        return page == null ? -1 : ((RecyclerView) page.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }
}
