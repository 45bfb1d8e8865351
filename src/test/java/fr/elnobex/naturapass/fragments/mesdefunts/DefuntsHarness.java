package fr.elnobex.naturapass.fragments.mesdefunts;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.ServerHarness;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The deceased profiles' tests: a user logged in as LoginActivity leaves it ("se souvenir de moi"),
 * the main screen, the screen on top of it, and the profiles and places given to the stand-in.
 */
public abstract class DefuntsHarness extends ServerHarness {
    protected static final String EMAIL = "anne@exemple.fr";
    protected static final String PASSWORD = "secret1";
    /**
     * Dates are {year, month 1-12, day}; `pickDate` turns the month into the picker's 0-based one.
     */
    protected static final int[] BIRTH = {1932, 4, 12};
    protected static final int[] DEATH = {2018, 11, 3};

    protected final Application app = RuntimeEnvironment.getApplication();
    protected Object userId;
    protected MainActivity main;


    /** Logs in through the stand-in and stores the session and the saved log-in as LoginActivity does. */
    protected void logIn() throws Exception {
        userId = addUser(EMAIL, PASSWORD, "Anne");
        // The stored password is the same hash that is sent.
        String password = sha1(passwordKey() + PASSWORD);
        WebResponse login = BaseWebService.getInstance().getWithoutSession("users/login?email=" + EMAIL
                + "&password=" + password + "&device=android&identifier=null&authorized=1&name=Robolectric");
        // These three values are what "se souvenir de moi" keeps.
        PreferenceManager.saveLogin(true, app);
        PreferenceManager.setLoginUserName(EMAIL, app);
        PreferenceManager.setLoginPassword(password, app);
        DataParseUtils.saveUserProfileData(login.content, app);
    }

    /** Logs in (if not yet) and opens the main screen, once its start-up work is done. */
    protected MainActivity open() throws Exception {
        // `userId` is null only before `logIn`, so a test that logged in earlier is not logged in
        // twice.
        if (userId == null) {
            logIn();
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForBackgroundWork();
        return main;
    }

    /** A profile kept by the stand-in, owned by ownerId and linked to it, with more fields as key, value. */
    protected Map<String, Object> profile(String firstName, String lastName, Object ownerId, Object... more) {
        Map<String, Object> defunt = new LinkedHashMap<String, Object>();
        defunt.put("civility", 1);
        defunt.put("firstname", firstName);
        defunt.put("lastname", lastName);
        defunt.put("dateofbirth", "12/04/1932");
        defunt.put("dateofdeath", "03/11/2018");
        defunt.put("owner_id", ownerId);
        // `Arrays.asList` has a fixed size; the ArrayList copy lets users be added.
        defunt.put("linked_users", new ArrayList<Object>(Arrays.asList(ownerId)));
        // Extra pairs go in after the defaults and replace them on the same key.
        for (int i = 0; i < more.length; i += 2) {
            defunt.put((String) more[i], more[i + 1]);
        }
        // The returned map carries the id the server gave it.
        defunt.put("id", server.put("v2/users/defunts", defunt));
        return defunt;
    }

    /** The record the stand-in keeps under path with this id. */
    protected Map<String, Object> record(String path, Object id) {
        for (Map<String, Object> record : server.records(path)) {
            // Ids are compared as strings; null when none matches.
            if (String.valueOf(record.get("id")).equals(String.valueOf(id))) {
                return record;
            }
        }
        return null;
    }

    /** The page of the profiles' pager on top that shows this name, or null. */
    protected View page(String fullName) {
        ViewPager pager = view(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only the pages the pager has already created are searched.
            TextView name = (TextView) pager.getChildAt(i).findViewById(R.id.full_name);
            if (name.getText().toString().equals(fullName)) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the settings gear of the page and then the popup's entry. */
    protected void settings(View page, int entry) throws Exception {
        click(page.findViewById(R.id.defun_setting));
        // The gear opens a PopupWindow; the entry is looked up in the latest one.
        click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry));
    }

    /** The screen shown on top of the main screen, once it is one of type. */
    protected <T extends Fragment> T waitForTop(final Class<T> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment top = top();
                return type.isInstance(top) && top.getView() != null;
            }
        });
        return type.cast(top());
    }

    protected Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A view of the screen on top (screens are added over each other, so the ids repeat). */
    @SuppressWarnings("unchecked")
    protected <V extends View> V view(int id) {
        // Screens are added over each other, so an id has to be looked up in the top screen's view
        // only.
        return (V) top().getView().findViewById(id);
    }

    /** A view of a DialogPlus dialog, which lives in the window's content. */
    @SuppressWarnings("unchecked")
    protected <V extends View> V dialogView(int id) {
        return (V) main.getWindow().getDecorView().findViewById(id);
    }

    protected void click(View view) throws Exception {
        view.performClick();
        waitFor(() -> true);
    }

    /** A commune with one cemetery, where searches and graves can be placed; returns the cemetery's id. */
    protected Object cemetery(String commune, String cemetery) {
        Map<String, Object> place = new LinkedHashMap<String, Object>();
        place.put("name", commune);
        // The cemetery points to the commune through the commune's id.
        Object communeId = server.put("communes", place);
        place = new LinkedHashMap<String, Object>();
        place.put("name", cemetery);
        place.put("commune", communeId);
        return server.put("cimetieres", place);
    }

    /** Types into a field that suggests places, then picks the suggestion shown as choice. */
    protected void pick(final AutoCompleteTextView field, String typed, String choice) throws Exception {
        // The field is focused first, as it is when a user types.
        field.requestFocus();
        // With null the field's text is left as it is; the cemetery field gets its suggestions
        // from the picked commune.
        if (typed != null) {
            field.setText(typed);
        }
        waitForBackgroundWork();
        waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0);
        field.showDropDown();
        ListView list = shadowOf(app).getLatestListPopupWindow().getListView();
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            // Suggestions are maps matched on "description". Without a match nothing is picked,
            // and every matching row is clicked.
            if (choice.equals(((Map<?, ?>) field.getAdapter().getItem(i)).get("description"))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        waitForBackgroundWork();
    }

    /** From the dashboard's search tile: the commune, the cemetery, then "Rechercher"; returns the results' list. */
    protected ListView search(String commune, String cemetery) throws Exception {
        open();
        click(main.findViewById(R.id.rl_search));
        waitForTop(SearchDefuntOptionsFragment.class);
        // The first four letters are typed: "Villeurbanne" gives "Vill". A commune shorter than
        // four letters throws.
        pick(this.<AutoCompleteTextView>view(R.id.commune_etxt), commune.substring(0, 4), commune);
        pick(this.<AutoCompleteTextView>view(R.id.cemetery_etxt), null, cemetery);
        click(view(R.id.btn_suivant));
        waitForTop(SearchDefuntResultFragment.class);
        waitForBackgroundWork();
        return view(R.id.lv_defunts);
    }

    /**
     * A new profile through its three steps, from step 1 on top: the person (born 12/04/1932, died
     * 03/11/2018), the cemetery picked among the suggestions, then the grave placed on the map.
     */
    protected void createThroughSteps(String firstName, String lastName, String commune, String cemetery, LatLng grave)
            throws Exception {
        // Location is granted so step 3's map can start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        fillStep1(firstName, lastName, BIRTH, DEATH);
        click(view(R.id.valider_btn));
        waitForTop(CreateDefunStep2.class);
        pick(this.<AutoCompleteTextView>view(R.id.commune_etxt), commune.substring(0, 4), commune);
        pick(this.<AutoCompleteTextView>view(R.id.cemetery_etxt), null, cemetery);
        click(view(R.id.btn_suivant));
        waitForTop(CreateDefunStep3.class);
        // The grave is placed by moving the camera onto it, at zoom 17; the test then expects the
        // target's coordinates to be sent.
        step3Map().moveCamera(CameraUpdateFactory.newLatLngZoom(grave, 17f));
        waitFor(() -> true);
        click(view(R.id.btn_suivant));
        waitForTop(InviteToDefuntFragment.class);
    }

    /** Step 1 of the profile: civility (its first choice), names and the two dates from their pickers. */
    protected void fillStep1(String firstName, String lastName, int[] birth, int[] death) throws Exception {
        click(view(R.id.civil_value));
        ListView civilities = dialogView(R.id.listview);
        // The first civility of the dialog's list is picked.
        civilities.performItemClick(civilities.getAdapter().getView(0, null, civilities), 0, 0);
        ((EditText) view(R.id.reg_prenom_etxt)).setText(firstName);
        ((EditText) view(R.id.reg_name_etxt)).setText(lastName);
        if (birth != null) {
            pickDate(R.id.date_of_birth_tv, birth);
        }
        if (death != null) {
            pickDate(R.id.date_of_death_tv, death);
        }
    }

    /** Opens the date picker of the field and sets {year, month (1-12), day}. */
    protected void pickDate(int field, int[] date) throws Exception {
        click(view(field));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months run from 0, so {1932, 4, 12} becomes `updateDate(1932, 3, 12)`.
        picker.updateDate(date[0], date[1] - 1, date[2]);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Step 3's map, once ready. */
    protected GoogleMap step3Map() throws Exception {
        // A one-item array lets the callback set the map from inside a lambda.
        final GoogleMap[] map = new GoogleMap[1];
        // The map is a child fragment of step 3, not of the activity.
        SupportMapFragment fragment = (SupportMapFragment) top().getChildFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        waitFor(() -> map[0] != null);
        return map[0];
    }
}
