/*
 * Checks that the sharing choices made in the wizard reach the posted report. Cached group and
 * agenda rows and a second user are set up before login, and the share screen is driven by clicks.
 * The server's record after one sync pass is then read for the "sharing", "groups", "hunts" and
 * "users" fields.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.syncadapter.SyncHost;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import static org.junit.Assert.assertEquals;

/** Whom a report is shared with: friends or all members, a group and an agenda of the user, people found by name. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest extends ReportScreens {

    @SuppressWarnings("unchecked")
    @Test
    public void aReportIsSharedWithFriendsAGroupAnAgendaAndAPersonFound() throws Exception {
        // Group 6 cannot take additions (c_allow_add 0), unlike group 5.
        cacheRow("groups", "c_id", 5, "c_name", "Famille Martin", "c_admin", 0, "c_allow_add", 1, "c_allow_show", 1);
        cacheRow("groups", "c_id", 6, "c_name", "Lecture seule", "c_admin", 0, "c_allow_add", 0, "c_allow_show", 1);
        // The agenda's end date lies far in the future, so it still counts as current.
        cacheRow("hunts", "c_id", 7, "c_name", "Toussaint", "c_admin", 1, "c_allow_add", 0, "c_end_date", 4102444800L);
        addJeanne();
        Object paul = addUser("paul@exemple.fr", "secret2", "Paul");
        MainActivity main = logIn();
        PublierFragment publier = describeWaste(main, startReportFromTheMap(main), R.id.bag, "Canettes", 0);
        click(toValidation(main, publier), R.id.btn_share);
        final ChoixPartageFragment share = waitForTop(main, ChoixPartageFragment.class);
        final ListView targets = (ListView) view(share, R.id.listGroup);
        // The list fills asynchronously, so the test waits until all four rows are present before
        // clicking any of them.
        waitFor(() -> targets.getCount() == 4);

        // Choosing the friends option is what turns into share "1" in the posted report.
        click(share, R.id.amis_layout);
        // By the ids posted below, row 1 stands for group 5 and row 3 for agenda 7.
        row(targets, 1).findViewById(R.id.text_layout).performClick();
        row(targets, 3).findViewById(R.id.text_layout).performClick();
        click(share, R.id.other_people_layout);
        final PlaceAutoCompleteTextView search = (PlaceAutoCompleteTextView) view(share, R.id.search_editext);
        search.setText("paul");
        click(share, R.id.imgsearch);
        // The search result list is filled after a lookup, so the wait is for exactly one match,
        // Paul.
        waitFor(() -> search.getAdapter() != null && search.getAdapter().getCount() == 1);
        AdapterView.OnItemClickListener pick = search.getOnItemClickListener();
        // Null views are passed because only the position is used here; position 0 picks the
        // single result.
        pick.onItemClick(null, null, 0, 0);
        click(share, R.id.next);
        waitForTop(main, DashboardFragment.class);

        SyncHost.sync(main);

        Map<String, Object> report = server.records("v2/publications").get(0);
        assertEquals("1", ((Map<String, Object>) report.get("sharing")).get("share"));
        assertEquals("5", report.get("groups"));
        assertEquals("7", report.get("hunts"));
        // People found by name are posted by their server id, held in paul.
        assertEquals(String.valueOf(paul), report.get("users"));
    }
}
