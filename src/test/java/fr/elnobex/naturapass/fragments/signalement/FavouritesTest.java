/*
 * Tests the favourites of the report wizard against the fake server. The first test loads the
 * category tree, the cards and two colours, walks a report through to saving it as a favourite,
 * then starts a new report from that favourite. It changes the favourite's legend, colour and one
 * card value, and checks what the sync uploads. The second test starts from a favourite already in
 * the user's server cache and checks that changing its sharing brings the edit screen back with
 * its other values kept.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.groups.MesGroupFragment;
import fr.elnobex.naturapass.syncadapter.SyncHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Favourites: saved from a report, chosen to start the next one, edited on the way. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest extends ReportScreens {

    /**
     * Reads a TextView of the screen as a plain string.
     */
    private static String text(Fragment screen, int id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aFavouriteSavedFromAReportStartsTheNextOneWithItsChanges() throws Exception {
        // The server's categories get the resource's tree.default array and its cards get the
        // cards array, spliced as JSON text into one object for server.load.
        JSONObject categories = new JSONObject(Utils.loadJsonFromResource(RuntimeEnvironment.getApplication(), R.raw.category_pro));
        server.load("{\"v2/categories\": " + categories.getJSONObject("tree").getJSONArray("default")
                + ", \"v2/categories/cards\": " + categories.getJSONArray("cards") + "}");
        // Colours are added in grid order, so position 0 stands for id 3 and position 1 for id 4,
        // as the later checks of the favourite and of the upload show.
        colour(3, "Rouge", "E53935");
        colour(4, "Bleu", "1E88E5");
        MainActivity main = logIn();

        // Legend Tombe with the first colour, then the second category of level 1 and the first of
        // level 2.
        ChoixSpecFragment1 level1 = toCategories(main, "Tombe", 0);
        tap((ListView) view(level1, R.id.lst_your_observation), 1);
        tap((ListView) view(waitForTop(main, ChoixSpecFragment2.class), R.id.lst_choix_spec_niv2), 0);
        ChoixSpecCardsFragment card = waitForTop(main, ChoixSpecCardsFragment.class);
        // Waits for the card to hold exactly two fields and fills in the value of the second; fill
        // leaves the field, which is when the value is kept.
        fill((EditText) cardFields(card, 2).getChildAt(1).findViewById(R.id.et_value1), "Vase renversé");
        click(card, R.id.btn_suivant);
        // The sharing screen is answered no, and from validation the report is added to the
        // favourites and given a name.
        click(waitForTop(main, PartageFragment.class), R.id.btn_non);
        click(waitForTop(main, ValidationFragment.class), R.id.add_to_favoris);
        click(waitForTop(main, AjoutFavorisFragment.class), R.id.btn_enregister);
        AddFavoriteNameFragment name = waitForTop(main, AddFavoriteNameFragment.class);
        type(name, R.id.edit_address, "Tombe abîmée");
        click(name, R.id.btn_suivant);

        // Saving the name returns to the groups screen, where the next report starts. By then the
        // favourite is on the server with its name, category path and colour id 3.
        waitForTop(main, MesGroupFragment.class);
        UseFavoriteQuestionFragment question = startReportFromTheGroups(main);
        Map<String, Object> saved = server.records("v2/user/sqliteex/favorites").get(0);
        assertEquals("Tombe abîmée", saved.get("c_name"));
        assertEquals("Dégradation/Sépulture", saved.get("c_tree"));
        assertEquals(3L, saved.get("c_color"));

        // Using a favourite opens the list of favourites, whose only entry opens an edit screen
        // prefilled from it.
        click(question, R.id.btn_oui);
        final SelectFavoriteFragment favourites = waitForTop(main, SelectFavoriteFragment.class);
        waitFor(() -> ((ListView) view(favourites, R.id.lst_address_favoris)).getCount() == 1);
        tap((ListView) view(favourites, R.id.lst_address_favoris), 0);
        EditFavorisFragment favourite = waitForTop(main, EditFavorisFragment.class);
        assertEquals("Tombe", text(favourite, R.id.txt_legende_value));
        assertEquals("Dégradation/Sépulture", text(favourite, R.id.txt_precisions_value));

        click(favourite, R.id.rl_legende);
        LegendeFragment legend = waitForTop(main, LegendeFragment.class);
        type(legend, R.id.edit_legende, "Tombe fleurie");
        click(legend, R.id.btn_suivant);
        // Back from the legend, the colour is changed to position 1, which is id 4.
        click(waitForTop(main, EditFavorisFragment.class), R.id.rl_color);
        pickColour(waitForTop(main, ColorSelectFragment.class), 1);
        favourite = waitForTop(main, EditFavorisFragment.class);
        assertEquals("Tombe fleurie", text(favourite, R.id.txt_legende_value));
        // The details list is looked up once and read again after the card edit; its row 1 then
        // shows the new value.
        ListView details = (ListView) view(favourite, R.id.lst_fiche_value);
        tap(details, 1);
        EditCardFragment detail = waitForTop(main, EditCardFragment.class);
        fill((EditText) view(detail, R.id.et_value1), "Vase redressé");
        click(detail, R.id.btn_suivant);
        favourite = waitForTop(main, EditFavorisFragment.class);
        assertTrue(((TextView) row(details, 1).findViewById(R.id.txt_card)).getText().toString().contains("Vase redressé"));
        click(favourite, R.id.btn_enregister);
        click(waitForTop(main, ValidationFragment.class), R.id.btn_suivant);

        // The upload happens in this sync run and carries the new legend, colour 4 and the edited
        // card value.
        SyncHost.sync(main);

        Map<String, Object> report = server.records("v2/publications").get(0);
        assertEquals("Tombe fleurie", report.get("legend"));
        assertEquals("4", report.get("publicationcolor"));
        Map<String, Object> observation = (Map<String, Object>) report.get("observation");
        assertEquals(841L, observation.get("category"));
        assertTrue(observation.get("attachments").toString().contains("Vase redressé"));
    }

    @Test
    public void theSharingOfAChosenFavouriteIsChangedAndTheFavouriteComesBack() throws Exception {
        // A cached favourite with sharing 0 is shown as Moi uniquement. Choosing friends shows Mes
        // amis, while the legend stays as cached.
        cacheRow("favorites", "c_id", 1, "c_name", "Fleurs du dimanche", "c_legend", "Fleurs", "c_sharing", 0);
        MainActivity main = logIn();

        click(startReportFromTheGroups(main), R.id.btn_oui);
        final SelectFavoriteFragment favourites = waitForTop(main, SelectFavoriteFragment.class);
        waitFor(() -> ((ListView) view(favourites, R.id.lst_address_favoris)).getCount() == 1);
        tap((ListView) view(favourites, R.id.lst_address_favoris), 0);
        EditFavorisFragment favourite = waitForTop(main, EditFavorisFragment.class);
        assertEquals("Moi uniquement", text(favourite, R.id.txt_partage_value));

        click(favourite, R.id.rl_partage);
        ChoixPartageFragment sharing = waitForTop(main, ChoixPartageFragment.class);
        click(sharing, R.id.amis_layout);
        click(sharing, R.id.btn_suivant);
        favourite = waitForTop(main, EditFavorisFragment.class);
        assertEquals("Mes amis", text(favourite, R.id.txt_partage_value));
        assertEquals("Fleurs", text(favourite, R.id.txt_legende_value));
    }
}
