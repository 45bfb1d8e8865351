/*
 * Walks through the observation part of a report: the category lists in ChoixSpecFragment1 and 2,
 * the card of details, then sharing and validation. SyncHost.sync then sends the report, and the
 * test reads what the server received. category() builds category trees for the tests that replace
 * the server's categories, and one test rewrites the local cards file to control a card's fields.
 * Other tests check the required-field toast, going back while a card is still loading, and a
 * category without a card skipping the card step.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.syncadapter.SyncHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The observation of a report: its category, from level to level, and the card of its details. */
@RunWith(RobolectricTestRunner.class)
public class ObservationCardsTest extends ReportScreens {

    /**
     * Builds one node of a category tree holding its id, its name and a list of children. When
     * card is not null, the node also gets a card map holding only the card's id. The children
     * list is empty when none are given, so every node has that key.
     */
    @SafeVarargs
    private static Map<String, Object> category(int id, String name, Integer card, Map<String, Object>... children) {
        Map<String, Object> node = new LinkedHashMap<String, Object>();
        node.put("id", id);
        node.put("name", name);
        if (card != null) {
            node.put("card", Collections.singletonMap("id", card));
        }
        List<Object> list = new ArrayList<Object>();
        Collections.addAll(list, children);
        node.put("children", list);
        return node;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aCategoryOfTheSecondLevelWithItsCardIsPostedWithTheReport() throws Exception {
        // Colour 3 is set up first, and the report is expected to carry it as publicationcolor
        // "3".
        colour(3, "Rouge", "E53935");
        MainActivity main = logIn();
        ChoixSpecFragment1 level1 = toCategories(main, "Tombe", 0);
        tap((ListView) view(level1, R.id.lst_your_observation), 1);
        ChoixSpecFragment2 level2 = waitForTop(main, ChoixSpecFragment2.class);
        tap((ListView) view(level2, R.id.lst_choix_spec_niv2), 0);
        ChoixSpecCardsFragment card = waitForTop(main, ChoixSpecCardsFragment.class);
        // The card is awaited with its 2 fields, and the text goes into the value field of the
        // second one.
        fill((EditText) cardFields(card, 2).getChildAt(1).findViewById(R.id.et_value1), "Vase renversé");
        click(card, R.id.btn_suivant);
        click(waitForTop(main, PartageFragment.class), R.id.btn_non);
        click(waitForTop(main, ValidationFragment.class), R.id.btn_suivant);

        // Sync sends the validated report, after which the server holds it as its first
        // publication.
        SyncHost.sync(main);

        Map<String, Object> report = server.records("v2/publications").get(0);
        Map<String, Object> observation = (Map<String, Object>) report.get("observation");
        // The category sent is the second-level one picked, 841, and the typed detail travels in
        // attachments.
        assertEquals(841L, observation.get("category"));
        assertTrue(observation.get("attachments").toString().contains("Vase renversé"));
        assertEquals("Tombe", report.get("legend"));
        assertEquals("3", report.get("publicationcolor"));
    }

    @Test
    public void aRequiredDetailOfTheCardMustBeGiven() throws Exception {
        MainActivity main = logIn();
        tap((ListView) view(toCategories(main, "", -1), R.id.lst_your_observation), 0);
        ChoixSpecCardsFragment card = waitForTop(main, ChoixSpecCardsFragment.class);
        // Waits for the card's 3 fields and leaves them empty, so Next must stop on the required
        // field Volume estimé with a toast and keep the card on top.
        cardFields(card, 3);
        click(card, R.id.btn_suivant);
        assertEquals(main.getString(R.string.observation_require, "Volume estimé"), ShadowToast.getTextOfLatestToast());
        assertTrue(top(main) instanceof ChoixSpecCardsFragment);
    }

    @Test
    public void goingBackBeforeTheCardHasShownAllItsFieldsLeavesItQuietly() throws Exception {
        MainActivity main = logIn();
        ListView level1 = (ListView) view(toCategories(main, "", -1), R.id.lst_your_observation);
        // A raw item click followed by executePendingTransactions puts the card on top at once, so
        // back is pressed before its fields have loaded. The test passes if level 1 returns and
        // the background work ends without error.
        level1.performItemClick(row(level1, 0), 0, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        click(top(main), R.id.btn_back);
        waitForTop(main, ChoixSpecFragment1.class);
        waitForBackgroundWork();
    }

    @Test
    public void eachTagsFieldOfACardOffersItsOwnTags() throws Exception {
        // The server's geolocated categories are replaced by a single Faune node using card 7,
        // listed under the key tree.
        server.setListKey("v2/categories/geolocated", "tree");
        server.put("v2/categories/geolocated", category(960, "Faune", 7));
        MainActivity main = logIn();
        ChoixSpecFragment1 level1 = toCategories(main, "", -1);
        // The file is written after the categories screen opens, so card 7 is read as defined here
        // on tap: two type 32 fields, each with its own single content.
        Utils.writeCommonJsonfile(main, "cards", "[{\"id\": 7, \"name\": \"Faune\", \"labels\": ["
                + "{\"id\": 701, \"type\": 32, \"required\": 0, \"name\": \"Espèces\", \"contents\": [{\"id\": 1, \"name\": \"Renard\"}]},"
                + "{\"id\": 702, \"type\": 32, \"required\": 0, \"name\": \"Traces\", \"contents\": [{\"id\": 2, \"name\": \"Empreintes\"}]}]}]");
        tap((ListView) view(level1, R.id.lst_your_observation), 0);
        LinearLayout fields = cardFields(waitForTop(main, ChoixSpecCardsFragment.class), 2);
        Adapter traces = ((AutoCompleteTextView) fields.getChildAt(1).findViewById(R.id.completionvalue_32)).getAdapter();
        // The second field's list holds only Empreintes, and not the Renard of the first field.
        assertEquals(1, traces.getCount());
        assertEquals("Empreintes", ((Type32Value) traces.getItem(0)).getName());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aCategoryWithoutCardGoesStraightToSharing() throws Exception {
        server.setListKey("v2/categories/geolocated", "tree");
        // Dégradation has no card; of its children, Sépulture has card 2 and Clôture has none.
        server.put("v2/categories/geolocated", category(900, "Dégradation", null,
                category(901, "Sépulture", 2), category(902, "Clôture", null)));
        MainActivity main = logIn();
        tap((ListView) view(toCategories(main, "", -1), R.id.lst_your_observation), 0);
        tap((ListView) view(waitForTop(main, ChoixSpecFragment2.class), R.id.lst_choix_spec_niv2), 1);
        // Tapping Clôture, which has no card, skips the card screen and lands directly on sharing.
        click(waitForTop(main, PartageFragment.class), R.id.btn_non);
        click(waitForTop(main, ValidationFragment.class), R.id.btn_suivant);

        SyncHost.sync(main);

        Map<String, Object> observation = (Map<String, Object>) server.records("v2/publications").get(0).get("observation");
        // The leaf picked, 902, is the category sent.
        assertEquals(902L, observation.get("category"));
    }
}
