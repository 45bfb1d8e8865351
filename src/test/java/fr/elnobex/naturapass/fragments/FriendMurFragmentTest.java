/*
 * Opens the home screen's help tile and checks that it shows the wall of the account with id
 * 11712. The header shows that account's name, and the list shows only its publications, with the
 * later post first. The other person's post stays out of the list.
 */
package fr.elnobex.naturapass.fragments;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.mur.WallScreens;

import static org.junit.Assert.assertEquals;

/** A person's wall: the help wall that the home screen opens (a person's wall from who liked: PublicationDetailTest). */
@RunWith(RobolectricTestRunner.class)
public class FriendMurFragmentTest extends WallScreens {

    @Test
    public void theHelpTileOpensTheWallOfTheHelpAccount() throws Exception {
        Map<String, Object> help = new LinkedHashMap<String, Object>();
        // The help account is added with the fixed id 11712, the wall the tile opens. The
        // publications below are attached to it by that id.
        help.put("id", 11712L);
        help.put("email", "aide@exemplia.example");
        help.put("firstname", "Aide");
        help.put("lastname", "Exemplia");
        server.addUser(help);
        publish(11712L, "Créer le profil d'un défunt", "3");
        publish(11712L, "Partager une photo", "3");
        // This post belongs to another person, so the help wall must leave it out and hold exactly
        // two rows.
        publish(person("Paul", "Durand"), "Autre chose", "3");
        MainActivity main = logIn();

        main.findViewById(R.id.help_layout).performClick();
        FriendMurFragment wall = waitForTop(main, FriendMurFragment.class);
        assertEquals("Aide Exemplia", text(wall.getView(), R.id.username_tv));
        ListView list = wallList(wall);
        // Waits for both rows before reading them. Row 0 is the later of the two posts, and row 1
        // carries the account's name.
        waitForRows(list, 2);
        assertEquals("Partager une photo", text(row(list, 0), R.id.desc_tv));
        assertEquals("Aide Exemplia", text(row(list, 1), R.id.username_tv));
    }
}
