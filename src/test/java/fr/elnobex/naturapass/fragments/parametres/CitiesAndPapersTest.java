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

import static org.junit.Assert.assertEquals;

/** The cities of my profile, found by search and added, and my identity papers, added then edited from the menu. */
@RunWith(RobolectricTestRunner.class)
public class CitiesAndPapersTest extends SettingsScreens {

    @Test
    public void aPaperIsAddedThenEdited() throws Exception {
        openSettings();
        tapRow(R.id.lst_profile, 3);
        shown(ParamAddPaperFragment.class);
        ((EditText) view(R.id.et_name_pager)).setText("Permis de chasser");
        ((EditText) view(R.id.et_des)).setText("Validé 2024");
        tap(R.id.btn_suivant);

        shown(MyProfileListFragment.class);
        ListView papers = view(R.id.lst_papers);
        waitForRows(papers, 1);
        assertEquals("Permis de chasser", ((TextView) shownRow(papers, 0).findViewById(R.id.title)).getText().toString());
        tapRow(R.id.lst_papers, 0);
        shown(ParamAddPaperFragment.class);
        EditText text = view(R.id.et_des);
        assertEquals("Validé 2024", text.getText().toString());
        text.setText("Validé 2025");
        tap(R.id.btn_suivant);

        shown(MyProfileListFragment.class);
        Map<String, Object> saved = server.records("v2/users/profiles/papers").get(0);
        assertEquals("Permis de chasser", saved.get("name"));
        assertEquals("Validé 2025", saved.get("text"));
    }
}
