/*
 * Edits the profile screen against the test server and a MapWebApis place-search server started
 * for each test. The first valider tap enables the fields; the photo comes back from a faked
 * gallery result, and the city is chosen from the place suggestions. The second tap saves, after
 * which the account on the server and the preferences are checked. The other test empties the last
 * name and checks it never reaches the account.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceManager;
import server.MapWebApis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile: the fields and the photo saved to the account, the city chosen by place search. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends SettingsScreens {

    private MapWebApis apis;

    @Before
    public void startApis() throws Exception {
        // The place server starts from the PKCS#12 file in the test resources; two places are
        // registered so that a search for "Lyon" matches only one of them.
        apis = MapWebApis.start(new File("src/test/resources/outside-servers.p12"), "outside");
        apis.addPlace("Lyon, France", 45.7578, 4.8320);
        apis.addPlace("Paris, France", 48.8566, 2.3522);
    }

    @After
    public void stopApis() {
        // Stopped after each test, since each test starts its own.
        apis.stop();
    }

    @Test
    public void fieldsPhotoAndCityAreSaved() throws Exception {
        // Storage permissions let the screen read the picked photo from the cache directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openSettings();
        tapRow(R.id.lst_profile, 0);
        shown(ParamProfileFragment.class);
        EditText firstName = view(R.id.first_name_ediText);
        assertEquals("Jeanne", firstName.getText().toString());
        // The field opens disabled; the valider tap below enables editing, and the later tap
        // saves.
        assertTrue(!firstName.isEnabled());

        tap(R.id.valider_btn);
        firstName.setText("Jeanne-Marie");
        ((EditText) view(R.id.phone_number_ediText)).setText("0601020304");

        tap(R.id.roundedimage);
        // Entry 1 of the photo dialog is the gallery, which starts the ACTION_PICK activity
        // checked next.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(1);
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File photo = new File(main.getCacheDir(), "moi.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A 40×40 JPEG is written so that the returned Uri points at a real image file.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        final AutoCompleteTextView city = view(R.id.city_ediText);
        city.setText("Lyon");
        // Of "Lyon, France" and "Paris, France", only the first matches, so exactly one suggestion
        // is awaited.
        waitFor(() -> city.getAdapter() != null && city.getAdapter().getCount() == 1);
        city.showDropDown();
        // mPopup is the private dropdown of AutoCompleteTextView; reflection reaches its ListView
        // to click the suggestion.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        shadowOf(((ListPopupWindow) popup.get(city)).getListView()).performItemClick(0);
        assertEquals("Lyon, France", city.getText().toString());

        tap(R.id.valider_btn);
        assertEquals(main.getString(R.string.info_update_success), confirm());
        shown(MyProfileListFragment.class);
        Map<String, Object> account = server.users().get(0);
        assertEquals("Jeanne-Marie", account.get("firstname"));
        assertEquals("0601020304", account.get("phone"));
        // The photo field holds a path under /uploads/, so the picked image was uploaded with the
        // save.
        assertTrue(String.valueOf(account.get("photo")).startsWith("/uploads/"));
        // The saved values are also written to the local preferences.
        assertEquals("Jeanne-Marie", PreferenceManager.getFirstName(main));
        assertEquals("Lyon, France", PreferenceManager.getCity(main));
    }

    @Test
    public void aNameLeftEmptyIsNotSent() throws Exception {
        openSettings();
        tapRow(R.id.lst_profile, 0);
        shown(ParamProfileFragment.class);
        tap(R.id.valider_btn);
        ((EditText) view(R.id.last_name_ediText)).setText("");
        tap(R.id.valider_btn);
        waitForToast(main.getString(R.string.enter_all_fields));
        // The account keeps its original last name, so nothing was sent.
        assertEquals("Martin", server.users().get(0).get("lastname"));
    }
}
