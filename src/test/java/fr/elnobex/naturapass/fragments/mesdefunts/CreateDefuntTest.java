/*
 * Tests creating a deceased person's profile from the dashboard's profile tile: the first step's
 * validation, the grave placed in a cemetery, the record the server receives, and the redirect to
 * an existing profile of the same person. Each test opens step 1 through openStep1, then fills it
 * with the harness's step helpers, and reads the server's profile records for its checks.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import fr.elnobex.naturapass.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new profile, from the dashboard's tile through its three steps. */
@RunWith(RobolectricTestRunner.class)
public class CreateDefuntTest extends DefuntsHarness {

    private void openStep1() throws Exception {
        open();
        // The profile tile opens step 1 directly.
        click(main.findViewById(R.id.profile_layout));
        waitForTop(CreateDefunStep1.class);
    }

    @Test
    public void threeStepsSendTheProfileWithItsGraveAndItShows() throws Exception {
        Object cusset = cemetery("Villeurbanne", "Cimetière de Cusset");
        openStep1();
        createThroughSteps("Jeanne", "Martin", "Villeurbanne", "Cimetière de Cusset", new LatLng(45.7717, 4.9009));

        List<Map<String, Object>> defunts = server.records("v2/users/defunts");
        assertEquals(1, defunts.size());
        Map<String, Object> jeanne = defunts.get(0);
        assertEquals("Jeanne", jeanne.get("firstname"));
        assertEquals("Martin", jeanne.get("lastname"));
        // Dates are stored as day/month/year text, and the grave's coordinates as text with the
        // four decimals given to the LatLng.
        assertEquals("12/04/1932", jeanne.get("dateofbirth"));
        assertEquals("03/11/2018", jeanne.get("dateofdeath"));
        // The cemetery is stored as its id in text form, next to its name.
        assertEquals(String.valueOf(cusset), jeanne.get("cemetery"));
        assertEquals("Cimetière de Cusset", jeanne.get("nameofcemetery"));
        assertEquals("45.7717", jeanne.get("latofgrave"));
        assertEquals("4.9009", jeanne.get("longofgrave"));
        assertEquals(userId, jeanne.get("owner_id"));

        // Done inviting: the user's deceased take the dashboard's place, the new one among them.
        click(view(R.id.btn_suivant));
        waitForTop(MesDefuntsFragment.class);
        waitFor(() -> page("Jeanne Martin") != null);
    }

    @Test
    public void aMissingNameOrDateIsRefused() throws Exception {
        openStep1();
        fillStep1("Jeanne", "Martin", BIRTH, null);
        // With no death date, the validate button stays unselected, and a click does not leave
        // step 1 even after background work.
        assertFalse(view(R.id.valider_btn).isSelected());
        click(view(R.id.valider_btn));
        waitForBackgroundWork();
        assertTrue(top() instanceof CreateDefunStep1);

        ((EditText) view(R.id.reg_name_etxt)).setText(" ");
        pickDate(R.id.date_of_death_tv, DEATH);
        assertFalse(view(R.id.valider_btn).isSelected());

        ((EditText) view(R.id.reg_name_etxt)).setText("Martin");
        assertTrue(view(R.id.valider_btn).isSelected());
    }

    @Test
    public void aProfileOfTheSamePersonIsShownInstead() throws Exception {
        logIn();
        profile("Jeanne", "Martin", 999);
        openStep1();
        fillStep1("jeanne", "MARTIN", BIRTH, DEATH);
        click(view(R.id.valider_btn));

        // Instead of creating a profile, the app shows a dialog saying it exists. Accepting opens
        // the deceased page at Jeanne's entry, and the server still holds only that one profile.
        waitFor(() -> dialogView(R.id.content) != null);
        assertEquals(app.getString(R.string.defunt_existed), ((TextView) dialogView(R.id.content)).getText().toString());
        click(dialogView(R.id.tv_yes));
        waitForTop(MesDefuntsFragment.class);
        waitFor(() -> page("Jeanne Martin") != null);
        assertTrue(server.records("v2/users/defunts").size() == 1);
    }
}
