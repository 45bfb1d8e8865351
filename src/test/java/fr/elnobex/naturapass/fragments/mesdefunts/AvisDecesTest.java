/*
 * Tests the death-notice screens opened from the dashboard's notice tile. Notices are put on the
 * local server, the list is searched by name, a notice's text opens in a dialog, and a notice is
 * linked either to one of the user's existing profiles or to one created from it. Every read of
 * the list goes through notices(), which waits for the list screen and its background work first.
 * The server's notice record is read back to check which profile a notice is linked to.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;

import static org.junit.Assert.assertEquals;

/** The death notices, from the dashboard's tile: the list, a notice's text, its link to a profile. */
@RunWith(RobolectricTestRunner.class)
public class AvisDecesTest extends DefuntsHarness {

    /** A death notice kept by the stand-in; returns its id. */
    private Object notice(String firstName, String lastName, String commune) {
        // Every notice shares the same department, dates and creation date, while its text and
        // creator are built from the names; the first test compares Dupont's full text.
        Map<String, Object> avis = new LinkedHashMap<String, Object>();
        avis.put("firstname", firstName);
        avis.put("lastname", lastName);
        avis.put("commune", commune);
        avis.put("department", "Rhône");
        avis.put("yearofbirth", "1940-02-01");
        avis.put("date", "2019-01-15");
        avis.put("textofdeathnotice", "La famille " + lastName + " vous fait part du décès de " + firstName + ".");
        avis.put("createdby", "Claire " + lastName);
        avis.put("createddate", "2019-01-16T10:00:00+0100");
        // The returned id is what avisDefunt later looks up.
        return server.put("v2/avisdedeces", avis);
    }

    private ListView notices() throws Exception {
        // Waiting for background work after the screen shows lets the list's load finish before
        // the view is returned.
        waitForTop(AvisDecesListFragment.class);
        waitForBackgroundWork();
        return view(R.id.lv_defunts);
    }

    private ListView searchNotices(String text) throws Exception {
        ((EditText) view(R.id.defunt_editText)).setText(text);
        // Setting the text alone does not search; the search icon's click starts it, and notices()
        // then waits for the result.
        click(view(R.id.ic_search));
        return notices();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter rather than reading a laid-out child, so it works
        // whatever part of the list is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theBundledNoticesShowFirstThenTheServerIsSearched() throws Exception {
        // Both server notices are in Bron. Before any search the list shows two other names,
        // Jeanne Martin and Louis Bernard, and not these two.
        notice("Marcel", "Dupont", "Bron");
        notice("Lucie", "Petit", "Bron");
        open();
        click(main.findViewById(R.id.notice_layout));
        ListView list = notices();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Jeanne Martin", text(row(list, 0), R.id.name));
        assertEquals("Louis Bernard", text(row(list, 1), R.id.name));

        // Searching Dupont keeps only Marcel Dupont, whose unlinked notice shows the
        // link-to-profile label.
        list = searchNotices("Dupont");
        assertEquals(1, list.getAdapter().getCount());
        View dupont = row(list, 0);
        assertEquals("Marcel Dupont", text(dupont, R.id.name));
        assertEquals("Bron", text(dupont, R.id.txt_commune));
        assertEquals(app.getString(R.string.link_avis_to_defunt), text(dupont, R.id.btn_link_label));

        // The info button shows the notice's full text in a dialog over the activity.
        click(dupont.findViewById(R.id.btn_access_info));
        assertEquals("La famille Dupont vous fait part du décès de Marcel.",
                ((TextView) dialogView(R.id.content)).getText().toString());
    }

    @Test
    public void aNoticeIsLinkedToOneOfMyProfilesWhichItThenOpens() throws Exception {
        logIn();
        // Jeanne's profile is owned by the logged-in user and her notice has the same name, so
        // searching Martin finds it in row 0.
        Map<String, Object> jeanne = profile("Jeanne", "Martin", userId);
        Object avis = notice("Jeanne", "Martin", "Villeurbanne");
        // The user taps the notices' tile at once, before the server has answered with her
        // profiles (which then no longer replace the dashboard, already covered).
        synchronized (server) {
            // The activity is built here rather than by open() so the tile can be tapped while
            // this test holds the server object's monitor. The block ends once the list screen is
            // on top.
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            click(main.findViewById(R.id.notice_layout));
            waitForTop(AvisDecesListFragment.class);
        }
        waitForBackgroundWork();
        ListView list = searchNotices("Martin");
        // The link button of the unlinked notice opens LinkToDefuntFragment, which lists the
        // user's profiles; Jeanne's is the only one.
        click(row(list, 0).findViewById(R.id.btn_link_defunt));

        waitForTop(LinkToDefuntFragment.class);
        waitForBackgroundWork();
        ListView mine = view(R.id.lv_defunts);
        assertEquals(1, mine.getAdapter().getCount());
        click(row(mine, 0).findViewById(R.id.btn_link_defunt));
        // Linking waits for a yes in the dialog. The notice record then gains a defunt entry,
        // which is awaited because the request runs in the background.
        click(dialogView(R.id.tv_yes));

        list = notices();
        waitFor(() -> !TextUtils.isEmpty(avisDefunt(avis)));
        assertEquals(String.valueOf(jeanne.get("id")), avisDefunt(avis));
        View linked = row(list, 0);
        // Once the notice is linked, the same button reads the profile label and opens the user's
        // deceased page at Jeanne's entry.
        assertEquals(app.getString(R.string.profile_defunt), text(linked, R.id.btn_link_label));
        click(linked.findViewById(R.id.btn_link_defunt));
        waitForTop(MesDefuntsFragment.class);
        waitFor(() -> page("Jeanne Martin") != null);
    }

    @Test
    public void aProfileCreatedFromANoticeIsLinkedToIt() throws Exception {
        // The Cusset cemetery in Villeurbanne must exist for the creation steps. No profile exists
        // yet, so the link screen shows its not-found text.
        cemetery("Villeurbanne", "Cimetière de Cusset");
        Object avis = notice("Marcel", "Dupont", "Villeurbanne");
        open();
        click(main.findViewById(R.id.notice_layout));
        notices();
        ListView list = searchNotices("Dupont");
        click(row(list, 0).findViewById(R.id.btn_link_defunt));
        waitForTop(LinkToDefuntFragment.class);
        waitForBackgroundWork();
        assertEquals(View.VISIBLE, view(R.id.not_found_txt).getVisibility());

        // Creating from the link screen goes through the three creation steps. The new profile,
        // the only one on the server, must end up linked to the notice.
        click(view(R.id.rl_create_defunt));
        waitForTop(CreateDefunStep1.class);
        createThroughSteps("Marcel", "Dupont", "Villeurbanne", "Cimetière de Cusset", new LatLng(45.7717, 4.9009));
        Object marcel = server.records("v2/users/defunts").get(0).get("id");
        assertEquals(String.valueOf(marcel), avisDefunt(avis));
    }

    /** The id of the profile the notice is linked to, as the stand-in keeps it. */
    private String avisDefunt(Object avis) {
        // Returns null when the record has no defunt map, otherwise the nested id as text.
        Object defunt = record("v2/avisdedeces", avis).get("defunt");
        return defunt == null ? null : String.valueOf(((Map<?, ?>) defunt).get("id"));
    }
}
