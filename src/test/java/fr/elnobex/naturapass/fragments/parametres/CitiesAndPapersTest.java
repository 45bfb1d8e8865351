/*
 * Drives the city and paper screens of the profile settings through the helpers of
 * SettingsScreens, checking both what the lists show and what the test server recorded. The city
 * test seeds three cities on the server and opens the add-city screen. It searches too short a
 * query, then a valid one, adds the one match and checks that the link record points at that
 * city's id. The paper test creates a paper, reopens it from the profile list, edits its text and
 * checks the stored record.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The cities of my profile, found by search and added, and my identity papers, added then edited from the menu. */
@RunWith(RobolectricTestRunner.class)
public class CitiesAndPapersTest extends SettingsScreens {

    @Test
    public void aCityFoundBySearchIsAdded() throws Exception {
        // Two of the three seeded names start with "Saint"; the third put, Saint-Chamond, is index
        // 2 in the records and is the city added later.
        for (String name : new String[]{"Saint-Étienne", "Lyon", "Saint-Chamond"}) {
            server.put("v2/user/profile/city", Collections.<String, Object>singletonMap("name", name));
        }
        openSettings();
        tapRow(R.id.lst_profile, 2);
        shown(ProfileAddCityFragment.class);
        // The pull-to-refresh view wraps the real ListView, and the rows are counted on that inner
        // list.
        ListView cities = ((PullToRefreshListView) view(R.id.listView)).getRefreshableView();
        // All three seeded cities must be listed before searching, or the narrowing checked below
        // would prove nothing.
        waitForRows(cities, 3);

        EditText search = view(R.id.search_editext);
        search.performClick();
        // Robolectric's activity reports only the focus set on its shadow: hand it the window's, as a device would.
        shadowOf(main).setCurrentFocus(main.getWindow().getCurrentFocus());
        search.setText("Sai");
        // The three-letter query only brings up the minimum-letters toast that the next line
        // awaits.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForToast(main.getString(R.string.search_input_min_letter));
        search.setText("Saint");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "Saint" matches Saint-Étienne and Saint-Chamond, so the list drops from 3 rows to 2,
        // with Saint-Chamond at position 1.
        waitForRows(cities, 2);
        assertEquals("Saint-Chamond", ((TextView) shownRow(cities, 1).findViewById(R.id.title)).getText().toString());

        shownRow(cities, 1).findViewById(R.id.rl_add).performClick();
        waitFor(() -> !server.records("v2/users/profiles/huntlocations/cities").isEmpty());
        // The link's city_id must equal the id the server gave the third seeded city (index 2),
        // not the row's position in the filtered list.
        assertEquals(server.records("v2/user/profile/city").get(2).get("id"),
                server.records("v2/users/profiles/huntlocations/cities").get(0).get("city_id"));
        // Once the link exists, the row's add button turns GONE; this is polled because it follows
        // the server call awaited above.
        waitFor(() -> shownRow(cities, 1).findViewById(R.id.rl_add).getVisibility() == View.GONE);
    }

    @Test
    public void aPaperIsAddedThenEdited() throws Exception {
        openSettings();
        tapRow(R.id.lst_profile, 3);
        shown(ParamAddPaperFragment.class);
        ((EditText) view(R.id.et_name_pager)).setText("Permis de chasser");
        ((EditText) view(R.id.et_des)).setText("Validé 2024");
        // btn_suivant saves the paper, and the profile list then shows it in lst_papers.
        tap(R.id.btn_suivant);

        shown(MyProfileListFragment.class);
        ListView papers = view(R.id.lst_papers);
        waitForRows(papers, 1);
        assertEquals("Permis de chasser", ((TextView) shownRow(papers, 0).findViewById(R.id.title)).getText().toString());
        // Tapping the saved paper reopens the same form, prefilled with the text saved before.
        tapRow(R.id.lst_papers, 0);
        shown(ParamAddPaperFragment.class);
        EditText text = view(R.id.et_des);
        assertEquals("Validé 2024", text.getText().toString());
        text.setText("Validé 2025");
        tap(R.id.btn_suivant);

        shown(MyProfileListFragment.class);
        // get(0) is the paper created first; finding the new text there shows that the edit
        // changed that record.
        Map<String, Object> saved = server.records("v2/users/profiles/papers").get(0);
        assertEquals("Permis de chasser", saved.get("name"));
        assertEquals("Validé 2025", saved.get("text"));
    }
}
