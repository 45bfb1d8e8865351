/*
 * Checks the map's place search against local servers that know three places. Typing offers
 * suggestions whose descriptions match the text, and clicking one in the drop-down fills the field
 * and moves the camera there. An unknown place shows a not found toast and leaves the camera on
 * the fix, and a point is turned back into an address by GetAddressFromGeoTask.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.os.AsyncTask;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.task.GetAddressFromGeoTask;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;
import server.MapWebApis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Place search on the map: suggestions as the user types, the chosen place centring the map. */
@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest extends CarteHarness {

    private MapWebApis apis;

    @Before
    public void startApis() throws Exception {
        // Three places are registered before each test, two of them matching "Lyon", so the
        // suggestion count can be checked exactly.
        apis = MapWebApis.start(new File("src/test/resources/outside-servers.p12"), "outside");
        apis.addPlace("Lyon, France", 45.7578, 4.8320);
        apis.addPlace("Lyon 5e Arrondissement, Lyon, France", 45.7590, 4.8260);
        apis.addPlace("Paris, France", 48.8566, 2.3522);
    }

    @After
    public void stopApis() {
        apis.stop();
    }

    private PlaceAutoCompleteTextView searchField() {
        return (PlaceAutoCompleteTextView) screen.getView().findViewById(R.id.et_search_city);
    }

    /** The list of the field's drop-down, as the user sees it. */
    private static ListView suggestionList(AutoCompleteTextView field) throws Exception {
        // The drop-down list lives in AutoCompleteTextView's private mPopup field, read through
        // reflection so a row can be clicked as the user would.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        return ((ListPopupWindow) popup.get(field)).getListView();
    }

    private void waitForCamera(final LatLng target) throws Exception {
        // Polls because the camera moves only after the chosen place has been looked up.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return target.equals(map.getCameraPosition().target);
            }
        });
    }

    @Test
    public void typingListsSuggestionsAndChoosingOneCentresTheMapThere() throws Exception {
        // The fix is away from Lyon, so a camera on Lyon proves the search moved it.
        locateAt(48.85, 2.35);
        logInToMain();
        openMap();
        final PlaceAutoCompleteTextView search = searchField();

        search.setText("Lyon");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Suggestions arrive in the background. The adapter is polled until the two Lyon
                // places are there, and Paris is left out.
                return search.getAdapter() != null && search.getAdapter().getCount() == 2;
            }
        });
        ListAdapter suggestions = search.getAdapter();
        // Each suggestion is a HashMap whose "description" holds the place name.
        assertEquals("Lyon, France", ((HashMap<?, ?>) suggestions.getItem(0)).get("description"));
        assertEquals("Lyon 5e Arrondissement, Lyon, France", ((HashMap<?, ?>) suggestions.getItem(1)).get("description"));

        // The drop-down has to be shown before its list can take a click.
        search.showDropDown();
        shadowOf(suggestionList(search)).performItemClick(0);
        assertEquals("Lyon, France", search.getText().toString());
        waitForCamera(new LatLng(45.7578, 4.8320));
    }

    @Test
    public void aPlaceNobodyKnowsIsNotFound() throws Exception {
        locateAt(48.85, 2.35);
        logInToMain();
        openMap();

        searchField().setText("Nulle part");
        // Fires the keyboard's search action on text that matches no place. The camera then stays
        // on the GPS fix.
        searchField().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getString(R.string.location_not_found).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(new LatLng(48.85, 2.35), map.getCameraPosition().target);
    }

    @Test
    public void aPointIsResolvedToItsAddress() throws Exception {
        // No fix is needed here, only a signed-in activity for the task's context.
        logInToMain();
        // One-slot array so the anonymous listener can hand back the address.
        final String[] address = new String[1];
        // The task runs on the thread pool, and its result is polled for.
        new GetAddressFromGeoTask(main, 45.7591, 4.8259, new GetAddressFromGeoTask.GetListener() {
            @Override
            public void finish(String mAddress) {
                address[0] = mAddress;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return address[0] != null;
            }
        });
        // The point is 0.0001 degrees from the Lyon 5e place on each axis, and that place's
        // description is the address returned.
        assertEquals("Lyon 5e Arrondissement, Lyon, France", address[0]);
    }
}
