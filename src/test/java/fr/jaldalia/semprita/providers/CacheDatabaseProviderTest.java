/*
 * Tests the cache provider's SQL entry points against a real SQLite database whose rows are tagged
 * with a user id. Statements arrive as JSON arrays of SQL strings. Each test checks that an array
 * is applied as a whole or not at all, that upgrades record their version, and that every "last"
 * value or id list counts only the current user's rows. setUp sets user 42 and a fresh provider,
 * and tearDown closes and drops the shared helper, so no test sees another's database.
 */
package fr.jaldalia.semprita.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CacheDatabaseHelper;
import fr.elnobex.naturapass.database.PublicationDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseProviderTest {

    private Context context;
    private CacheDatabaseProvider provider;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clearing the static helper keeps a helper from an earlier test from being reused.
        CacheDatabaseHelper.instance = null;
        // The provider's queries filter on this user id.
        PreferenceManager.setUserId("42", context);
        provider = new CacheDatabaseProvider();
    }

    @After
    public void tearDown() {
        CacheDatabaseHelper.getInstance(context).getHelper().close();
        CacheDatabaseHelper.instance = null;
    }

    /**
     * For example, carte(3, 42, 300) inserts map row 3 for user 42, updated at 300.
     */
    private static String carte(int id, int userId, long updated) {
        return "INSERT INTO tb_carte (c_id, c_user_id, c_lat, c_lon, c_updated) VALUES ("
                + id + ", " + userId + ", 48.8, 2.3, " + updated + ")";
    }

    private static JSONArray sql(String... statements) {
        return new JSONArray(java.util.Arrays.asList(statements));
    }

    @Test
    public void upgradeAppliesTheStatementsAndRecordsTheVersion() {
        // Before any upgrade has succeeded, no version is recorded.
        assertNull(provider.getLastVersion());

        assertTrue(provider.upgradeDB(sql("ALTER TABLE tb_carte ADD COLUMN c_text TEXT"), "20170102000000"));
        assertTrue(provider.upgradeDB(sql("ALTER TABLE tb_carte ADD COLUMN c_search TEXT"), "20170103000000"));

        // The version stored is that of the latest successful upgrade.
        assertEquals("20170103000000", provider.getLastVersion());
        // The columns added by both upgrades can be written, so both ALTERs took effect.
        assertTrue(provider.runSqlCommands(sql("INSERT INTO tb_carte (c_id, c_user_id, c_text, c_search) VALUES (1, 42, 'a', 'b')")));
    }

    @Test
    public void failedUpgradeKeepsNothingAndIsNotRecorded() {
        // The second statement names a missing table, so the upgrade as a whole fails.
        assertFalse(provider.upgradeDB(sql("ALTER TABLE tb_carte ADD COLUMN c_text TEXT",
                "ALTER TABLE tb_missing ADD COLUMN c_x TEXT"), "20170102000000"));

        assertNull(provider.getLastVersion());
        // The first ALTER was rolled back, so the same upgrade can be applied again.
        assertTrue(provider.upgradeDB(sql("ALTER TABLE tb_carte ADD COLUMN c_text TEXT"), "20170102000000"));
    }

    @Test
    public void failingStatementRollsBackTheWholeArray() {
        // The insert of row 1 is undone together with the failing statement.
        assertFalse(provider.runSqlCommands(sql(carte(1, 42, 100), "INSERT INTO tb_nowhere VALUES (1)")));

        // With no rows for the user, the last id is 0 and the id list is null rather than empty.
        assertEquals(0, provider.getLastPostId());
        assertNull(provider.getAllPublicationId());
    }

    @Test
    public void lastValuesAndIdsAreThoseOfTheCurrentUser() {
        // An empty table gives 0 as the last update time.
        assertEquals(0, provider.getLastUpdatedTimePublication());

        assertTrue(provider.updateAllPublicationsOnMap(sql(carte(3, 42, 300), carte(5, 42, 200), carte(9, 7, 900)), false));

        // Row 9 belongs to user 7, so the last id is 5 among user 42's rows 3 and 5.
        assertEquals(5, provider.getLastPostId());
        // The last update time is the largest c_updated (300 on row 3), not the value from the row
        // with the highest id.
        assertEquals(300, provider.getLastUpdatedTimePublication());
        assertEquals("3,5", provider.getAllPublicationId());
    }

    @Test
    public void clearingReplacesOnlyTheCurrentUserRows() {
        provider.updateAllPublicationsOnMap(sql(carte(3, 42, 300), carte(9, 7, 900)), false);

        // Clearing removes user 42's rows 3 and 5 before row 4 goes in; user 7's row 9 survives,
        // as the switch of user below shows.
        assertTrue(provider.updateAllPublicationsOnMap(sql(carte(4, 42, 400)), true));

        assertEquals("4", provider.getAllPublicationId());
        PreferenceManager.setUserId("7", context);
        assertEquals("9", provider.getAllPublicationId());
    }

    @Test
    public void groupsFromZeroReplaceTheCachedOnes() {
        // With clearing on, the second call replaces group 1, leaving only group 2 and its time of
        // 20.
        provider.updateAllGroup(sql("INSERT INTO tb_group (c_id, c_user_id, c_updated) VALUES (1, 42, 10)"), true);

        provider.updateAllGroup(sql("INSERT INTO tb_group (c_id, c_user_id, c_updated) VALUES (2, 42, 20)"), true);

        assertEquals("2", provider.getAllGroupId());
        assertEquals(20, provider.getLastUpdatedTimeGroup());
    }

    @Test
    public void serverRowsAreReadBackByTheDbClasses() {
        // The upgrade adds the columns the read in PublicationDB needs.
        provider.upgradeDB(sql("ALTER TABLE tb_carte ADD COLUMN c_owner_name TEXT",
                "ALTER TABLE tb_carte ADD COLUMN c_text TEXT",
                "ALTER TABLE tb_carte ADD COLUMN c_shareusers TEXT",
                "ALTER TABLE tb_carte ADD COLUMN c_created INTEGER"), "20170102000000");
        provider.updateAllPublicationsOnMap(sql("INSERT INTO tb_carte (c_id, c_user_id, c_owner_id, c_legend, c_lat, c_lon, c_updated, c_text)"
                + " VALUES (12, 42, 3, 'Tombe', 48.8, 2.3, 500, 'Bonjour')"), false);

        // The row written through the provider is read back by the app's database class.
        CarteLocal carte = PublicationDB.getInstance().getCarteLocal(12);

        assertNotNull(carte);
        assertEquals("Tombe", carte.legend);
        assertEquals(500, carte.updateTime);
    }

    @Test
    public void theContentResolverReachesTheSameTables() {
        // The last path segment names the table.
        Uri uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_color");
        ContentValues values = new ContentValues();
        values.put("c_id", 4);
        values.put("c_name", "Rouge");
        values.put("c_color", "ff0000");

        Uri inserted = context.getContentResolver().insert(uri, values);

        // The URI returned by the insert ends with the new row's id, here the c_id given.
        assertEquals("4", inserted.getLastPathSegment());
        assertEquals("4", provider.getAllColorId());
        // The provider's query method reads from the same table the resolver wrote to.
        Cursor cursor = provider.query(uri, new String[]{"c_name"}, "c_id=?", new String[]{"4"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Rouge", cursor.getString(0));
        cursor.close();
    }
}
