package fr.jaldalia.semprita.providers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CacheDatabaseHelper;
import fr.elnobex.naturapass.database.CacheDatabaseHelper.CarteTable;
import fr.elnobex.naturapass.database.CacheDatabaseHelper.ColorTable;
import fr.elnobex.naturapass.database.CacheDatabaseHelper.DBVersionTable;
import fr.elnobex.naturapass.database.CacheDatabaseHelper.DistributorTable;
import fr.elnobex.naturapass.database.CacheDatabaseHelper.FavoriteAddressTable;
import fr.elnobex.naturapass.database.CacheDatabaseHelper.FavoriteTable;
import fr.elnobex.naturapass.database.CacheDatabaseHelper.GroupTable;
import fr.elnobex.naturapass.database.CacheDatabaseHelper.HuntTable;
import fr.elnobex.naturapass.database.CacheDatabaseHelper.ShapeTable;

import org.json.JSONArray;

/**
 * Provider of the cache file (cache_semprita.db), authority fr.jaldalia.semprita.cache.database:
 * content://fr.jaldalia.semprita.cache.database/tb_carte and so on.
 * <p/>
 * The server keeps this cache up to date itself: it answers the cache requests with arrays of
 * SQL statements, one statement a string (schema changes under "versions", rows under "sqlite"),
 * which the update and upgrade methods run as they are. The last-update times and id lists sent
 * back to it are read from the current user's rows, as the cached tables hold one copy of a
 * record per signed-in user (column c_user_id).
 */
public class CacheDatabaseProvider extends TableContentProvider {

    private static final String TAG = "CacheDatabaseProvider";

    @Override
    protected SQLiteDatabase getDatabase() {
        return CacheDatabaseHelper.getInstance(getAppContext()).getHelper();
    }

    /**
     * The id of the signed-in user, 0 when nobody is signed in.
     */
    public int getCurrentUserId() {
        // The id is read on every call, so the filters follow a change of user at once.
        return PreferenceManager.getIntegerUserId(getAppContext());
    }

    /**
     * Runs a whole SELECT statement, for queries the table URIs cannot express.
     */
    public Cursor customQuery(String sql) {
        // No arguments are bound, so every value must already be written into sql.
        return getDatabase().rawQuery(sql, null);
    }

    /**
     * Runs the server's statements, each element of the array being one SQL statement. They run
     * in one transaction: if one fails, none is kept and false is returned.
     */
    public boolean runSqlCommands(JSONArray jsonArray) {
        return execute(null, jsonArray, null);
    }

    /**
     * Applies the schema changes of one server version and records that version as reached, in
     * one transaction, so a failed upgrade is not recorded and is sent again.
     */
    public boolean upgradeDB(JSONArray jsonArray, String apiVersion) {
        return execute(null, jsonArray, apiVersion);
    }

    /**
     * The highest version applied by upgradeDB, null before the first one.
     */
    public String getLastVersion() {
        return queryString("SELECT MAX(" + DBVersionTable.VERSION_COL + ") FROM " + DBVersionTable.TABLE_NAME);
    }

    //    ==== PUBLICATIONS ====
    public boolean updateAllPublicationsOnMap(JSONArray jsonArray, boolean isClearAllData) {
        // The clear runs in the same transaction as the statements, so a failed update keeps the
        // old rows instead of leaving an empty map.
        return execute(isClearAllData ? deleteUserRows(CarteTable.TABLE_NAME) : null, jsonArray, null);
    }

    public void deleteAllPublicationOnMap() {
        // Runs outside any transaction and removes only the current user's rows.
        getDatabase().execSQL(deleteUserRows(CarteTable.TABLE_NAME));
    }

    public int getLastPostId() {
        // Gives 0 when the user has no publication cached, because the NULL maximum reads as 0.
        return (int) queryLong("SELECT MAX(" + CarteTable.C_ID_COL + ") FROM " + CarteTable.TABLE_NAME + userFilter());
    }

    public long getLastUpdatedTimePublication() {
        return getLastUpdatedTime(CarteTable.TABLE_NAME);
    }

    public String getAllPublicationId() {
        return getAllId(CarteTable.TABLE_NAME);
    }

    //    ==== SHAPES ====
    public boolean updateAllShapeOnMap(JSONArray jsonArray, boolean isClearAllData) {
        return execute(isClearAllData ? deleteUserRows(ShapeTable.TABLE_NAME) : null, jsonArray, null);
    }

    public long getLastUpdatedTimeShape() {
        return getLastUpdatedTime(ShapeTable.TABLE_NAME);
    }

    public String getAllShapeId() {
        return getAllId(ShapeTable.TABLE_NAME);
    }

    //    ==== DISTRIBUTORS (shared by all users) ====
    public boolean updateAllDistributors(JSONArray jsonArray, boolean clearAllData) {
        // Distributors have no per-user copy, so the clear drops every row.
        return execute(clearAllData ? "DELETE FROM " + DistributorTable.TABLE_NAME : null, jsonArray, null);
    }

    public long getLastUpdatedTimeDistributor() {
        // No user filter is applied, because the rows are shared by all users.
        return queryLong("SELECT MAX(" + DistributorTable.C_UPDATED_COL + ") FROM " + DistributorTable.TABLE_NAME);
    }

    public void deleteAllDistributors() {
        getDatabase().delete(DistributorTable.TABLE_NAME, null, null);
    }

    //    ==== GROUPS ====
    public long getLastUpdatedTimeGroup() {
        return getLastUpdatedTime(GroupTable.TABLE_NAME);
    }

    public String getAllGroupId() {
        return getAllId(GroupTable.TABLE_NAME);
    }

    /**
     * When the statements hold every group of the user (update from time 0), the cached groups are
     * dropped first, so the groups the user left disappear.
     */
    public boolean updateAllGroup(JSONArray jsonArray, boolean isUpdatedFrom0) {
        return execute(isUpdatedFrom0 ? deleteUserRows(GroupTable.TABLE_NAME) : null, jsonArray, null);
    }

    //    ==== HUNTS - AGENDAS ====
    public long getLastUpdatedTimeHunt() {
        return getLastUpdatedTime(HuntTable.TABLE_NAME);
    }

    public String getAllHuntId() {
        return getAllId(HuntTable.TABLE_NAME);
    }

    public boolean updateAllHunt(JSONArray jsonArray) {
        return runSqlCommands(jsonArray);
    }

    public boolean updateAllAgenda(JSONArray jsonArray) {
        return runSqlCommands(jsonArray);
    }

    //    ==== FAVORITE ADDRESSES - FAVORITES ====
    public String getAllAddressId() {
        return getAllId(FavoriteAddressTable.TABLE_NAME);
    }

    public boolean updateAllAddress(JSONArray jsonArray) {
        return runSqlCommands(jsonArray);
    }

    public long getLastUpdatedTimeFavorite() {
        return getLastUpdatedTime(FavoriteTable.TABLE_NAME);
    }

    public String getAllFavoriteId() {
        return getAllId(FavoriteTable.TABLE_NAME);
    }

    public boolean updateAllFavorite(JSONArray jsonArray) {
        return runSqlCommands(jsonArray);
    }

    //    ==== COLORS (shared by all users) ====
    public String getAllColorId() {
        // No user filter is applied, because colors are shared by all users.
        return queryString("SELECT group_concat(" + ColorTable.C_ID_COL + ") FROM " + ColorTable.TABLE_NAME);
    }

    public boolean updateAllColor(JSONArray jsonArray) {
        return runSqlCommands(jsonArray);
    }

    /**
     * Dog breeds and types, weapon brands and calibres: the statements name their own table.
     */
    public boolean updateAllProfileData(JSONArray jsonArray) {
        return runSqlCommands(jsonArray);
    }

    //    ==== DEFUNT - GRAVE ====
    public long getLastUpdatedTimeDefuntGrave(String tableName) {
        // tableName is put into the SQL as is. It must be a table with c_updated and c_user_id
        // columns.
        return getLastUpdatedTime(tableName);
    }

    /**
     * Runs in one transaction the local statement clearSql (when not null), then the server's
     * statements, then records version in the version table (when not null). Nothing is kept if
     * one of them fails.
     */
    private boolean execute(String clearSql, JSONArray jsonArray, String version) {
        SQLiteDatabase db = getDatabase();
        // The transaction begins before the clear, so the clear, the statements and the version
        // commit or fail together.
        db.beginTransaction();
        try {
            if (clearSql != null) {
                db.execSQL(clearSql);
            }
            // An empty array still runs the clear and the version insert. For example, a clear
            // with no statements empties the user's rows.
            for (int i = 0; i < jsonArray.length(); i++) {
                db.execSQL(jsonArray.getString(i));
            }
            if (version != null) {
                // The version is bound as an argument rather than concatenated.
                db.execSQL("INSERT INTO " + DBVersionTable.TABLE_NAME + " (" + DBVersionTable.VERSION_COL + ") VALUES (?)",
                        new Object[]{version});
            }
            // Without this call, endTransaction rolls everything back.
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "SQL from the server not applied", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    private String userFilter() {
        // For example, user 42 gives " WHERE c_user_id = 42". With nobody signed in, only the rows
        // with c_user_id 0 match.
        return " WHERE c_user_id = " + getCurrentUserId();
    }

    private String deleteUserRows(String table) {
        return "DELETE FROM " + table + userFilter();
    }

    /**
     * The most recent c_updated of the current user's rows, 0 when there is none.
     */
    private long getLastUpdatedTime(String table) {
        return queryLong("SELECT MAX(c_updated) FROM " + table + userFilter());
    }

    /**
     * The ids of the current user's rows separated by commas, null when there is none.
     */
    private String getAllId(String table) {
        // For example, rows with c_id 3, 5 and 9 give "3,5,9", in no set order.
        return queryString("SELECT group_concat(c_id) FROM " + table + userFilter());
    }

    /**
     * Reads the single value of an aggregate query (MAX, group_concat), which always gives one
     * row.
     */
    private long queryLong(String sql) {
        Cursor cursor = getDatabase().rawQuery(sql, null);
        try {
            // An aggregate with no GROUP BY returns one row even on an empty table, so moveToFirst
            // finds it.
            cursor.moveToFirst();
            // A NULL result reads as 0.
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    private String queryString(String sql) {
        Cursor cursor = getDatabase().rawQuery(sql, null);
        try {
            cursor.moveToFirst();
            // A NULL result reads as null.
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
}
