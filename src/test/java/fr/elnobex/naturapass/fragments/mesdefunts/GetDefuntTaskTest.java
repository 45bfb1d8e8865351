/*
 * Runs GetDefuntTask alone after logIn(), without opening MainActivity, and checks what it writes
 * into DefuntDB. load() turns the task's callback into a boolean the test can wait for. One test
 * seeds a fully filled profile owned by the user beside one owned by 999 and checks each stored
 * field and that the second is absent; the other puts the server in maintenance and expects false
 * with an empty store.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.common.task.GetDefuntTask;
import fr.elnobex.naturapass.database.DefuntDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** GetDefuntTask, as MainActivity starts it with a session: the user's profiles into the local store. */
@RunWith(RobolectricTestRunner.class)
public class GetDefuntTaskTest extends DefuntsHarness {

    /** Runs the task; returns what it reported. */
    private boolean load() throws Exception {
        // A one-slot array lets the lambda set the result; null means the callback has not run, so
        // waitFor polls until it has, and the unboxing on return is safe then.
        final Boolean[] result = new Boolean[1];
        new GetDefuntTask(isSuccess -> result[0] = isSuccess).execute();
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void theUsersProfilesAreStoredWithTheirFields() throws Exception {
        logIn();
        // Each optional field gets its own value, so a field copied into the wrong column fails
        // its own assertion; media is given as a map holding the path.
        Map<String, Object> jeanne = profile("Jeanne", "Martin", userId, "othername", "Louise", "maidenname", "Durand",
                "cityofbirth", "Lyon", "nameofcemetery", "Cimetière de Cusset", "addressofcemetery", "Rue de Cusset",
                "latofgrave", 45.7717, "longofgrave", 4.9009, "is_verify", 1,
                "media", Collections.singletonMap("path", "/uploads/1/jeanne.jpg"));
        Map<String, Object> paul = profile("Paul", "Durand", 999);

        assertTrue(load());
        DefuntDB store = DefuntDB.getInstance();
        // Exactly one stored: paul, owned by 999 and linked only to 999, must be left out.
        assertEquals(1, store.getMyDefunts().size());
        DefuntProfil stored = store.getMyDefunt(String.valueOf(jeanne.get("id")));
        assertEquals("Jeanne", stored.getFirstName());
        assertEquals("Louise", stored.getOtherName());
        assertEquals("Durand", stored.getMaidenName());
        assertEquals("Lyon", stored.getBirthCity());
        // The dates come from profile()'s fixed defaults, not from the extra fields.
        assertEquals("12/04/1932", stored.getDob());
        assertEquals("03/11/2018", stored.getDod());
        assertEquals("Cimetière de Cusset", stored.getCemetery());
        assertEquals("Rue de Cusset", stored.getCemeteryAddress());
        assertEquals(45.7717, stored.getLat(), 0);
        assertEquals(4.9009, stored.getLon(), 0);
        assertEquals("/uploads/1/jeanne.jpg", stored.getPhoto());
        assertEquals(1, stored.getVerify());
        // Both sides go through String.valueOf, so the id compares by text whatever type each side
        // holds.
        assertEquals(String.valueOf(userId), String.valueOf(stored.getOwnerId()));
        assertNull(store.get(String.valueOf(paul.get("id"))));
    }

    @Test
    public void aFailedLoadIsReportedAndStoresNothing() throws Exception {
        logIn();
        profile("Jeanne", "Martin", userId);
        // Set after seeding, so the profile exists but the task's request gets the maintenance
        // answer.
        server.setMaintenance(true);
        assertFalse(load());
        assertEquals(0, DefuntDB.getInstance().getMyDefunts().size());
    }
}
