/*
 * Drives the deceased-profile search from end to end. Profiles are placed in cemeteries, and a
 * search scoped to one cemetery lists them. A name narrows that list, and a row's two buttons lead
 * either to a directions dialog or to the profile page. It also checks that the search cannot
 * start from typed cemetery text alone.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.PostAllerDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search of a cemetery's profiles, from the dashboard's tile. */
@RunWith(RobolectricTestRunner.class)
public class SearchDefuntTest extends DefuntsHarness {

    @Test
    public void aCemeterysProfilesAreFoundByNameAndLeadToTheProfileOrTheWayThere() throws Exception {
        Object cusset = cemetery("Villeurbanne", "Cimetière de Cusset");
        Object loyasse = cemetery("Lyon", "Cimetière de Loyasse");
        profile("Jeanne", "Martin", 999, "cemetery", cusset, "nameofcemetery", "Cimetière de Cusset",
                "addressofcemetery", "Rue de Cusset", "latofgrave", 45.7717, "longofgrave", 4.9009);
        profile("Paul", "Martin", 999, "cemetery", cusset);
        profile("Jeanne", "Bernard", 999, "cemetery", loyasse);

        // Only the two profiles placed in the chosen cemetery are listed; the third profile
        // belongs to the other cemetery.
        ListView results = search("Villeurbanne", "Cimetière de Cusset");
        assertEquals(2, results.getAdapter().getCount());
        ((EditText) view(R.id.defunt_editText)).setText("Jeanne");
        click(view(R.id.ic_search));
        waitForBackgroundWork();
        // Narrowing by first name leaves one row; the other profile with that first name is
        // excluded by its cemetery, not by its name.
        assertEquals(1, results.getAdapter().getCount());
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("Jeanne Martin", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Cimetière de Cusset", ((TextView) row.findViewById(R.id.txt_cemetery_name)).getText().toString());

        // The way there: the grave's place, for a GPS application.
        click(row.findViewById(R.id.layout_button_aller));
        Dialog aller = ShadowDialog.getLatestDialog();
        assertTrue(aller instanceof PostAllerDialog);
        assertEquals("Jeanne Martin", ((TextView) aller.findViewById(R.id.username_tv)).getText().toString());
        assertEquals("Rue de Cusset", ((TextView) aller.findViewById(R.id.address_tv)).getText().toString());
        click(aller.findViewById(R.id.btn_view_by_gps_app));
        Intent gps = shadowOf(main).getNextStartedActivity();
        // The map request's destination is the latitude and longitude given to the first profile's
        // grave, joined by a comma, so it must match the grave fields set above.
        assertEquals("http://maps.google.com/maps?daddr=45.7717,4.9009", gps.getDataString());

        // Her profile.
        click(row.findViewById(R.id.btn_access_info));
        // The profile opens in the deceased-profile screen, and its page appears once loaded.
        waitForTop(MesDefuntsFragment.class);
        waitFor(() -> page("Jeanne Martin") != null);
    }

    @Test
    public void theSearchNeedsACemeteryPickedAmongTheSuggestions() throws Exception {
        cemetery("Villeurbanne", "Cimetière de Cusset");
        open();
        click(main.findViewById(R.id.rl_search));
        waitForTop(SearchDefuntOptionsFragment.class);
        ((EditText) view(R.id.cemetery_etxt)).setText("Cimetière de Cusset");
        click(view(R.id.btn_suivant));
        assertEquals(app.getString(R.string.search_defunt_select_cemetery), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof SearchDefuntOptionsFragment);
    }
}
