/*
 * Drives the edit menu of a profile owned by the logged-in user through MainActivity's real
 * screens under Robolectric, then checks both the server's records and the local DefuntDB. Each
 * test goes through edit(), which seeds "Jeanne Martin" with any extra fields, opens the main
 * screen, waits for the profile's pager page, picks the popup's edit entry and taps the wanted
 * entry. From there the tests change the names and photo, move the grave on step 3's map, save
 * with a replaced session ID, and save while the server is in maintenance, which must open
 * MaintenanceActivity.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.DefuntDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The edit menu of one of my profiles: its information and photo, and its grave. */
@RunWith(RobolectricTestRunner.class)
public class EditDefuntTest extends DefuntsHarness {

    /**
     * Set by edit() to the seeded profile; its "id" entry finds the server record and the DefuntDB
     * row.
     */
    private Map<String, Object> jeanne;

    /** Opens my profile's edit menu, then its entry. */
    private void edit(int entry, Object... more) throws Exception {
        // Order matters: logIn() gives userId as the profile's owner, and the profile is put on
        // the server before open(), so the main screen's start-up loading already finds it. The
        // extra fields in more pass on as key, value pairs, e.g. "graveId", graveId.
        logIn();
        jeanne = profile("Jeanne", "Martin", userId, more);
        open();
        waitForTop(MesDefuntsFragment.class);
        // waitForTop alone is not enough: page() returns null until a pager child shows "Jeanne
        // Martin".
        waitFor(() -> page("Jeanne Martin") != null);
        settings(page("Jeanne Martin"), R.id.rl_editer);
        waitForTop(EditMesDefuntFragment.class);
        click(view(entry));
    }

    @Test
    public void informationAndPhotoAreChanged() throws Exception {
        // Granted before edit() so they are already in place when the photo is chosen below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit(R.id.info_layout);
        waitForTop(CreateDefunStep1.class);
        EditText firstName = view(R.id.reg_prenom_etxt);
        assertEquals("Jeanne", firstName.getText().toString());
        firstName.setText("Jeanne-Marie");

        click(view(R.id.image_profile));
        // The photo tap opens a DialogPlus dialog that sits in the window's content, not in the
        // fragment's view, so its gallery button is found through dialogView.
        click(dialogView(R.id.btn_slide_gallery));
        // The gallery button must start an ACTION_PICK intent; Robolectric records it in the
        // activity's started queue instead of launching anything.
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A real 40 by 40 JPEG is written to the cache directory, so the URI handed back below
        // points at a decodable file.
        File photo = new File(app.getCacheDir(), "jeanne.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Feeds the file URI back to main as the picker's RESULT_OK answer to that same intent.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // Saving goes back to the edit menu; the test waits for it before reading the records.
        click(view(R.id.valider_btn));
        waitForTop(EditMesDefuntFragment.class);
        Map<String, Object> saved = record("v2/users/defunts", jeanne.get("id"));
        assertEquals("Jeanne-Marie", saved.get("firstname"));
        // A media path beginning with "/uploads/" shows the photo went up with the save;
        // String.valueOf turns a missing path into "null", which fails here rather than throwing.
        assertTrue(String.valueOf(((Map<?, ?>) saved.get("media")).get("path")).startsWith("/uploads/"));
        // The local store must be updated too, not only the server.
        assertEquals("Jeanne-Marie", DefuntDB.getInstance().getMyDefunt(String.valueOf(jeanne.get("id"))).getFirstName());
    }

    @Test
    public void theGraveIsMoved() throws Exception {
        // The profile gets this cemetery's id and names so step 2 opens already filled, plus a
        // grave record at (45.0, 4.0) whose id it carries.
        Object cusset = cemetery("Villeurbanne", "Cimetière de Cusset");
        Map<String, Object> grave = new java.util.LinkedHashMap<String, Object>();
        grave.put("latofgrave", 45.0);
        grave.put("longofgrave", 4.0);
        Object graveId = server.put("graves", grave);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        edit(R.id.geo_layout, "cemetery", cusset, "cityofcemetery", "Villeurbanne", "nameofcemetery", "Cimetière de Cusset",
                "graveId", graveId, "latofgrave", 45.0, "longofgrave", 4.0);

        waitForTop(CreateDefunStep2.class);
        // The geo entry goes straight to step 2, which must show the stored commune and cemetery
        // without any picking.
        assertEquals("Villeurbanne", ((TextView) view(R.id.commune_etxt)).getText().toString());
        assertEquals("Cimetière de Cusset", ((TextView) view(R.id.cemetery_etxt)).getText().toString());
        click(view(R.id.btn_suivant));
        waitForTop(CreateDefunStep3.class);
        // The assertions below expect the saved grave at exactly this camera target, (45.7717,
        // 4.9009), zoom 17.
        step3Map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.7717, 4.9009), 17f));
        waitFor(() -> true);
        click(view(R.id.btn_suivant));

        waitForTop(EditMesDefuntFragment.class);
        // The profile and the grave record under the same graveId must both carry the new
        // position, so the grave is updated in place.
        assertEquals(45.7717, record("v2/users/defunts", jeanne.get("id")).get("latofgrave"));
        assertEquals(4.9009, record("graves", graveId).get("longofgrave"));
        assertEquals(45.7717, DefuntDB.getInstance().getMyDefunt(String.valueOf(jeanne.get("id"))).getLat(), 0);
    }

    /**
     * Only the save request carries the replaced session ID, since "expiree" is set after the
     * screen is open. The test expects the record changed and a different session ID afterwards,
     * which relies on the saved log-in that logIn() stored.
     */
    @Test
    public void anExpiredSessionLogsInAgainWithTheSavedLogIn() throws Exception {
        edit(R.id.info_layout);
        waitForTop(CreateDefunStep1.class);
        ((EditText) view(R.id.reg_name_etxt)).setText("Durand");
        PreferenceManager.setSessionID("expiree", app);
        click(view(R.id.valider_btn));

        waitForTop(EditMesDefuntFragment.class);
        assertEquals("Durand", record("v2/users/defunts", jeanne.get("id")).get("lastname"));
        assertNotEquals("expiree", PreferenceManager.getSessionID(app));
    }

    @Test
    public void maintenanceOpensTheMaintenanceScreen() throws Exception {
        edit(R.id.info_layout);
        waitForTop(CreateDefunStep1.class);
        // Maintenance is switched on only after the screen is open, so just the save meets it.
        server.setMaintenance(true);
        click(view(R.id.valider_btn));

        // waitForStarted gives the next started intent; main must also be finishing, so the
        // maintenance screen is not stacked over it.
        assertEquals(MaintenanceActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
