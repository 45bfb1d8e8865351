/*
 * Feeds saveUserProfileData a log-in reply and checks what ends up in PreferenceManager and in the
 * DefuntDB singleton: the session, id, first name, email and city, and each deceased in the
 * defunts array, stored by its id. A second case shows that an empty city and hometown leave the
 * stored city unchanged.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.database.DefuntDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class DataParseUtilsTest {

    @Test
    public void logInReplyBecomesTheStoredProfile() {
        Context context = RuntimeEnvironment.getApplication();
        DataParseUtils.saveUserProfileData("{\"user\":{\"id\":\"42\",\"sid\":\"abc123\","
                + "\"firstname\":\"Jeanne\",\"lastname\":\"Martin\",\"email\":\"jeanne@exemple.fr\","
                + "\"city\":\"Lyon\",\"hometown\":\"Nantes\",\"defunts\":[{\"id\":\"7\","
                + "\"firstname\":\"Paul\",\"lastname\":\"Martin\",\"dateofdeath\":\"2001-02-03\"}]}}",
                context);

        assertEquals("abc123", PreferenceManager.getSessionID(context));
        assertEquals("42", PreferenceManager.getUserId(context));
        assertEquals("Jeanne", PreferenceManager.getFirstName(context));
        assertEquals("jeanne@exemple.fr", PreferenceManager.getEmail(context));
        // hometown is read after city, so it is the one kept
        assertEquals("Nantes", PreferenceManager.getCity(context));
        // The deceased with id 7 must be readable from DefuntDB after parsing, with its first
        // name.
        DefuntProfil profil = DefuntDB.getInstance().get("7");
        assertNotNull(profil);
        assertEquals("Paul", profil.getFirstName());
    }

    @Test
    public void emptyCityKeepsTheStoredOne() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.setCity("Lyon", context);
        // Both fields are empty, so neither overwrites the city set just before.
        DataParseUtils.saveUserProfileData("{\"user\":{\"id\":\"1\",\"city\":\"\",\"hometown\":\"\"}}", context);
        assertEquals("Lyon", PreferenceManager.getCity(context));
    }
}
