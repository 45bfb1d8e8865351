/*
 * Drives the map screen through CarteHarness. Reports are put on the server, the map is opened and
 * refreshed, and markers are found by their snippet "signalement|<id>". Filters are worked through
 * their dialogs by clicking switches, checkboxes and rows. Each test waits until a marker appears
 * or goes. Other tests make a report from the map and upload it by a sync, take one from the
 * start-up sync, and follow a report's groups to a group's screen.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.signalement.ReportScreens;
import fr.elnobex.naturapass.fragments.signalement.SignalStep3Fragment;
import fr.elnobex.naturapass.syncadapter.SyncHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Reports of the local store on the map: their markers, the status and category filters, their groups. */
@RunWith(RobolectricTestRunner.class)
public class MapReportsTest extends CarteHarness {

    /** A report row of the stand-in's cache sync, near the user. */
    private void giveReport(int id, int status, int category, String groups) {
        // One row of the publications cache sync. Its coordinates 45.7602, 4.8302 sit a few tens
        // of metres from the 45.76, 4.83 where the tests locate the user. Status, category and
        // groups vary by call, and created and updated are both 1000.
        Map<String, Object> report = new LinkedHashMap<String, Object>();
        report.put("c_id", id);
        report.put("c_owner_id", 1);
        report.put("c_lat", 45.7602);
        report.put("c_lon", 4.8302);
        report.put("c_legend", "Signalement " + id);
        report.put("c_sharing", 3);
        // A null groups value means the report names no group; "[3,4]" names groups 3 and 4.
        report.put("c_groups", groups);
        report.put("c_category_id", category);
        report.put("c_owner_name", "Paul");
        report.put("c_text", "Sacs déposés");
        report.put("c_object_type", 3);
        report.put("c_status", status);
        report.put("c_updated", 1000);
        report.put("c_created", 1000);
        server.put("v2/user/sqliteex/publications", report);
    }

    /**
     * Polls until no marker carries the snippet, so a filter's effect is awaited rather than
     * checked at once.
     */
    private void waitForNoMarker(final String snippet) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return marker(snippet) == null;
            }
        });
    }

    /** The user at Lyon, with a report of the store (77) there, on the map: its marker. */
    private Marker reportOnTheMap() throws Exception {
        // Status 4, category 5, no groups; refresh runs after opening so the map reloads with the
        // new row.
        locateAt(45.76, 4.83);
        logInToMain();
        giveReport(77, 4, 5, null);
        openMap();
        refresh();
        return waitForMarker("signalement|77");
    }

    /** The "when" filter switched on with its last 30 days: the older report is hidden. */
    private void filterTheLast30Days() throws Exception {
        tap(R.id.filter_status);
        Dialog filters = shownDialog(SignalementFilterDialogFragment.class);
        ((SwitchButton) filters.findViewById(R.id.filter_switch_quand)).setChecked(true);
        // Switching "quand" on opens the period dialog, where the 30-day row is chosen before the
        // filters are validated.
        shownDialog(FilterQuandDialogFragment.class).findViewById(R.id.last_month_30_layout).performClick();
        filters.findViewById(R.id.btn_valider).performClick();
        // The report with timestamps 1000 is expected to disappear under this period.
        waitForNoMarker("signalement|77");
    }

    @Test
    public void aReportOfTheStoreShowsAsAMarkerAndTheStatusFilterRemovesIt() throws Exception {
        // The marker stands at the report's own coordinates, not at the user's.
        assertEquals(new LatLng(45.7602, 4.8302), reportOnTheMap().getPosition());

        tap(R.id.filter_status);
        Dialog filters = shownDialog(SignalementFilterDialogFragment.class);
        // One click toggles the checkbox; after validating, the status-4 report is expected to go.
        filters.findViewById(R.id.traite_checkbox).performClick();
        filters.findViewById(R.id.btn_valider).performClick();
        waitForNoMarker("signalement|77");
    }

    @Test
    public void switchingTheTimeFilterOffOrRemovingItsPeriodShowsTheOlderReportsAgain() throws Exception {
        reportOnTheMap();
        filterTheLast30Days();

        tap(R.id.filter_status);
        Dialog filters = shownDialog(SignalementFilterDialogFragment.class);
        ((SwitchButton) filters.findViewById(R.id.filter_switch_quand)).setChecked(false);
        filters.findViewById(R.id.btn_valider).performClick();
        assertFalse(PreferenceUtils.getBoolean("filter_quand", false, main));
        waitForMarker("signalement|77");

        // Second way out, after filtering again: removing the 30-day period, with the same
        // expected preference and marker.
        filterTheLast30Days();
        tap(R.id.filter_status);
        filters = shownDialog(SignalementFilterDialogFragment.class);
        filters.findViewById(R.id.last_month_30_remove).performClick();
        filters.findViewById(R.id.btn_valider).performClick();
        assertFalse(PreferenceUtils.getBoolean("filter_quand", false, main));
        waitForMarker("signalement|77");
    }

    @Test
    public void aReportMadeFromTheMapShowsOnItOnceUploaded() throws Exception {
        locateAt(45.76, 4.83);
        logInToMain();
        openMap();
        // The camera centre when the map opens, where the report made below is expected to be
        // placed.
        LatLng centre = map.getCameraPosition().target;
        tap(R.id.action_publication);
        SignalStep3Fragment step = shown(main, "SignalStep3Fragment");
        ReportScreens.toValidation(main, ReportScreens.describeWaste(main, step, R.id.bag, "Sacs", 0))
                .getView().findViewById(R.id.btn_do_another).performClick();
        // Waits until the content frame holds the harness's screen again before syncing.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) == screen);

        SyncHost.sync(main);
        // The id is that of the first record uploaded to v2/publications, which names the marker.
        Object id = server.records("v2/publications").get(0).get("id");
        assertEquals(centre, waitForMarker("signalement|" + id).getPosition());
    }

    @Test
    public void aReportAnotherUserSharedShowsOnTheMapFromTheStartUpSync() throws Exception {
        Map<String, Object> report = new LinkedHashMap<String, Object>();
        // Built in the publication API's shape, with nested geolocation using string coordinates,
        // an owner id and sharing "3", rather than as a cache row.
        report.put("type", 3);
        report.put("status", 4);
        report.put("content", "Sacs déposés");
        report.put("sharing", Collections.singletonMap("share", "3"));
        Map<String, Object> place = new LinkedHashMap<String, Object>();
        place.put("latitude", "45.7602");
        place.put("longitude", "4.8302");
        report.put("geolocation", place);
        report.put("owner", Collections.singletonMap("id", addUser("paul@exemple.fr", "secret2", "Paul")));
        Object id = server.put("v2/publications", report);
        locateAt(45.76, 4.83);
        logInToMain();
        waitForBackgroundWork();
        openMap();
        // The main looper is idled for 3 seconds so delayed map work runs before the marker is
        // awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(new LatLng(45.7602, 4.8302), waitForMarker("signalement|" + id).getPosition());
    }

    /** The row of the category tree showing the name. */
    private static View treeRow(View view, String name) {
        // Depth-first over the view tree, in child order: the first node_value TextView whose text
        // equals the name gives its parent as the row. Null if none matches.
        if (view instanceof TextView && view.getId() == R.id.node_value && name.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = treeRow(((ViewGroup) view).getChildAt(i), name);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * The user at Lyon, with this category tree and reports of the store in two of its categories
     * (77 and 78) on the map; then the "what" filter, opened and switched on.
     */
    private Dialog categoryFilterOver(String tree, int category77, int category78) throws Exception {
        locateAt(45.76, 4.83);
        logInToMain();
        // The tree is written under "default" in the "tree" file before the map opens.
        Utils.writeCommonJsonfile(main, "tree", "{\"default\":" + tree + "}");
        giveReport(77, 4, category77, null);
        giveReport(78, 4, category78, null);
        openMap();
        refresh();
        // Both markers must show before filtering, so a later absence comes from the filter.
        waitForMarker("signalement|77");
        waitForMarker("signalement|78");

        tap(R.id.carte_ic_type_contenu);
        Dialog categories = shownDialog(FilterByCategoryDialog.class);
        ((SwitchButton) categories.findViewById(R.id.filter_switch)).setChecked(true);
        return categories;
    }

    @Test
    public void choosingACategoryKeepsOnlyItsReports() throws Exception {
        Dialog categories = categoryFilterOver("[{\"id\":5,\"name\":\"Dépôt sauvage\",\"children\":[]},"
                + "{\"id\":9,\"name\":\"Dégradation\",\"children\":[]}]", 5, 9);
        // Reports 77 and 78 are in categories 5 and 9; selecting the category of id 9 must hide 77
        // and keep 78.
        treeRow(categories.findViewById(R.id.content_tree), "Dégradation").findViewById(R.id.node_selector).performClick();
        categories.findViewById(R.id.valider_layout).performClick();
        waitForNoMarker("signalement|77");
        waitForMarker("signalement|78");
    }

    @Test
    public void aLeafTakenOutOfAChosenBranchStaysOutWhenTheFilterIsOpenedAgain() throws Exception {
        // Report 77 is in leaf 3 and report 78 in leaf 4, both under branch 2 inside branch 1.
        Dialog categories = categoryFilterOver("[{\"id\":1,\"name\":\"Déchets\",\"children\":["
                + "{\"id\":2,\"name\":\"Ménagers\",\"children\":[{\"id\":3,\"name\":\"Sacs\",\"children\":[]},"
                + "{\"id\":4,\"name\":\"Cartons\",\"children\":[]}]}]}]", 3, 4);
        View tree = categories.findViewById(R.id.content_tree);
        ((View) treeRow(tree, "Déchets").getParent()).performClick();
        ((View) treeRow(tree, "Ménagers").getParent()).performClick();
        // The top branch is selected, then leaf 3 is clicked out of it, so only 77 should go.
        treeRow(tree, "Déchets").findViewById(R.id.node_selector).performClick();
        treeRow(tree, "Sacs").findViewById(R.id.node_selector).performClick();
        categories.findViewById(R.id.valider_layout).performClick();
        waitForNoMarker("signalement|77");

        tap(R.id.carte_ic_type_contenu);
        // Reopening and validating with no change must keep 78 shown and 77 hidden.
        shownDialog(FilterByCategoryDialog.class).findViewById(R.id.valider_layout).performClick();
        waitForBackgroundWork();
        waitForMarker("signalement|78");
        assertNull(marker("signalement|77"));
    }

    private void giveGroup(int id, String name) {
        Map<String, Object> group = new LinkedHashMap<String, Object>();
        group.put("c_id", id);
        group.put("c_owner_id", 1);
        group.put("c_name", name);
        group.put("c_access", 2);
        group.put("c_nb_member", 3);
        group.put("c_subcriber_access", 2);
        group.put("c_updated", 1);
        // One group row of the groups cache sync, so GroupDB can know the group by id.
        server.put("v2/user/sqliteex/groups", group);
    }

    @Test
    public void aReportSharedWithGroupsShowsTheirPanelAndARowOpensTheGroup() throws Exception {
        giveGroup(3, "Famille Durand");
        giveGroup(4, "Amis de Marie");
        locateAt(45.76, 4.83);
        logInToMain();
        giveReport(77, 4, 5, "[3,4]");
        openMap();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Group 4 must be in GroupDB before refresh, so the report's panel can show both
                // groups.
                return GroupDB.getInstance().get(4) != null;
            }
        });
        refresh();

        map.getOnMarkerClickListener().onMarkerClick(waitForMarker("signalement|77"));
        ListView items = (ListView) shownDialog(ListMarkerDialog.class).findViewById(R.id.lv_markers);
        shadowOf(items).performItemClick(0);
        final PostDetaiFragment detail = shown(main, "PostDetaiFragment");
        final LinearLayout groups = (LinearLayout) detail.getView().findViewById(R.id.group_value);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One panel whose more_items holds two entries, one per group listed in "[3,4]".
                return groups.getChildCount() == 1 && ((ViewGroup) groups.getChildAt(0).findViewById(R.id.more_items)).getChildCount() == 2;
            }
        });
        detail.getView().findViewById(R.id.group_button).performClick();
        assertEquals(View.VISIBLE, groups.getVisibility());
        // The second entry is expected to show group 4's name.
        View second = ((ViewGroup) groups.getChildAt(0).findViewById(R.id.more_items)).getChildAt(1);
        assertEquals("Amis de Marie", ((TextView) second.findViewById(R.id.group_tv)).getText().toString());

        second.performClick();
        Fragment info = shown(main, "ShowAgendaInfoFragment");
        // Clicking the entry opens that group's info screen, titled with the same name.
        assertEquals("Amis de Marie", ((TextView) info.getView().findViewById(R.id.username_tv)).getText().toString());
    }
}
