/*
 * Defines the app's local SQLite cache and opens it. A single, lazily created CacheDatabaseHelper
 * wraps a SQLiteOpenHelper subclass. That subclass builds sixteen tables when the file is new and
 * migrates older files in onUpgrade. Callers get the shared object from getInstance and then call
 * getHelper; its getWritableDatabase call is where the file is actually opened, created or
 * upgraded. The nested static classes hold only table and column name strings, which onCreate and
 * onUpgrade join into SQL. They are public so code outside this class can name the same tables and
 * columns.
 */
package fr.elnobex.naturapass.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fr.elnobex.naturapass.common.Logger;

public class CacheDatabaseHelper {

    /**
     * Holds the one shared helper. It is null until the first getInstance call, which sets it;
     * every later call returns it.
     */
    public static CacheDatabaseHelper instance;
    /**
     * Built once in the private constructor. Every database handed out by getHelper comes from
     * this object.
     */
    protected OpenHelper openHelper;
    /**
     * File name SQLiteOpenHelper uses inside the app's database directory. Changing it makes the
     * next open start a separate file through onCreate, with none of the cached rows.
     */
    private static final String DATABASE_NAME = "cache_semprita.db";
    /**
     * SQLiteOpenHelper stores this number in the file. Raising it makes the next open call
     * onUpgrade with the stored number as oldVersion and this value as newVersion. A file stamped
     * higher than this goes to onDowngrade, whose default throws. A new step needs a bump here, a
     * matching oldVersion < N && newVersion >= N block, and the column added in onCreate for fresh
     * installs.
     */
    private static final int DATABASE_VERSION = 14;

    /**
     * Creates the helper on the first call and returns that same object afterwards, so the context
     * passed on later calls is ignored. Locking on the class keeps two threads from each building
     * a helper during that first call. No database is opened here; that waits for getHelper.
     */
    public static synchronized CacheDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CacheDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance. It only builds the
     * SQLiteOpenHelper, which records name and version without touching the file.
     */
    private CacheDatabaseHelper(Context context) {
        openHelper = new OpenHelper(context);
    }

    /**
     * The first call opens the file and, within the same call, runs onCreate for a new file or
     * onUpgrade when the stored version is below DATABASE_VERSION. It can therefore block, and it
     * throws SQLiteException if the file cannot be opened for writing. Later calls return the
     * already open database. Locking on this object serialises callers during that first open.
     */
    public synchronized SQLiteDatabase getHelper() {
        return openHelper.getWritableDatabase();
    }

    /**
     * Supplies the schema to SQLiteOpenHelper. The library compares the version stored in the file
     * with DATABASE_VERSION and calls onCreate or onUpgrade. It wraps that call in a transaction,
     * so a statement that throws leaves the tables and the stored version as they were.
     */
    static class OpenHelper extends SQLiteOpenHelper {

        /**
         * Names every table onCreate builds except tb_db_version, fifteen in all, in the same
         * order onCreate creates them.
         */
        private String[] lsTableName = {CarteTable.TABLE_NAME, DistributorTable.TABLE_NAME, ColorTable.TABLE_NAME, ShapeTable.TABLE_NAME,
                GroupTable.TABLE_NAME, HuntTable.TABLE_NAME, AgendaTable.TABLE_NAME, FavoriteTable.TABLE_NAME, FavoriteAddressTable.TABLE_NAME, DogBreedTable.TABLE_NAME, DogTypeTable.TABLE_NAME, WeaponBrandTable.TABLE_NAME, WeaponCalibreTable.TABLE_NAME, DefuntTable.TABLE_NAME, GraveTable.TABLE_NAME};

        /**
         * Passing null for the cursor factory gives the default cursors.
         */
        public OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the file has no stored version yet, so a fresh install gets the complete
         * current schema here and skips onUpgrade entirely. Every statement uses IF NOT EXISTS.
         * That lets the version 8 and 9 upgrade steps drop a few tables and call this method
         * again: only the dropped tables are rebuilt, and the others keep their rows.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // A single TEXT column with no key, so nothing stops duplicate rows in this table.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DBVersionTable.TABLE_NAME + "(" + DBVersionTable.VERSION_COL + " TEXT " + ")");

            // A row is identified by the pair c_id and c_user_id. The same c_id can therefore be
            // cached once per user, and inserting an existing pair conflicts. c_object_type and
            // c_status get no default here. When the version 3 or 4 upgrade adds them instead,
            // they default to 0 and 4.
            String table_carte = "CREATE TABLE IF NOT EXISTS " + CarteTable.TABLE_NAME + "(" + CarteTable.C_ID_COL + " INTEGER,"
                    + CarteTable.C_USER_ID_COL + " INTEGER," + CarteTable.C_OWNER_ID_COL + " INTEGER," + CarteTable.C_TYPE_COL + " TEXT," + CarteTable.C_LAT_COL + " REAL,"
                    + CarteTable.C_LON_COL + " REAL," + CarteTable.C_LEGEND_COL + " TEXT," + CarteTable.C_MARKER_PICTO_COL + " TEXT,"
                    + CarteTable.C_SHARING_COL + " INTEGER," + CarteTable.C_GROUPS_COL + " TEXT," + CarteTable.C_HUNTS_COL + " TEXT," + CarteTable.C_FRIEND_COL + " INTEGER,"
                    + CarteTable.C_MEMBER_COL + " INTEGER," + CarteTable.C_CATEGORY_ID_COL + " INTEGER," + CarteTable.C_UPDATED_COL + " INTEGER,"
                    + CarteTable.C_OBJECT_TYPE + " INTEGER," + CarteTable.C_STATUS_COL + " INTEGER," + " PRIMARY KEY(" + CarteTable.C_ID_COL + "," + CarteTable.C_USER_ID_COL + "))";

            db.execSQL(table_carte);

            // Unlike the per-user tables, distributors are keyed on c_id alone. INTEGER PRIMARY
            // KEY makes that id the rowid, so one row exists per id whoever stored it. c_sharing
            // has no default here but is 2 when added by an upgrade.
            String table_distributor = "CREATE TABLE IF NOT EXISTS " + DistributorTable.TABLE_NAME + "(" + DistributorTable.C_ID_COL + " INTEGER PRIMARY KEY,"
                    + DistributorTable.C_NAME_COL + " TEXT," + DistributorTable.C_ADDRESS_COL + " TEXT," + DistributorTable.C_TEL_COL + " TEXT," + DistributorTable.C_EMAIL_COL
                    + " TEXT," + DistributorTable.C_LAT_COL + " REAL," + DistributorTable.C_LON_COL + " REAL," + DistributorTable.C_BRANDS_COL + " TEXT,"
                    + DistributorTable.C_LOGO_COL + " TEXT," + DistributorTable.C_CP_COL + " TEXT," + DistributorTable.C_CITY_COL + " TEXT," + DistributorTable.C_SHARING + " INTEGER,"
                    + DistributorTable.C_TIME_SCHEDULE + " TEXT," + DistributorTable.C_UPDATED_COL + " INTEGER" + ")";

            db.execSQL(table_distributor);

            // Colors are also keyed on the id alone: one row per id, with the name and color value
            // stored as TEXT.
            String table_color = "CREATE TABLE IF NOT EXISTS " + ColorTable.TABLE_NAME + "(" + ColorTable.C_ID_COL + " INTEGER PRIMARY KEY," + ColorTable.C_NAME_COL + " TEXT,"
                    + ColorTable.C_COLOR_COL + " TEXT" + ")";

            db.execSQL(table_color);

            // Besides the TEXT c_data column, a shape stores its south-west and north-east corners
            // and its centre as separate REAL columns. Queries can compare those numbers directly.
            // Keyed on the id and user pair like tb_carte.
            String table_shape = "CREATE TABLE IF NOT EXISTS " + ShapeTable.TABLE_NAME + "(" + ShapeTable.C_ID_COL + " INTEGER," + ShapeTable.C_USER_ID_COL + " INTEGER,"
                    + ShapeTable.C_OWNER_ID_COL + " INTEGER," + ShapeTable.C_TYPE_COL + " TEXT," + ShapeTable.C_TITLE_COL + " TEXT," + ShapeTable.C_DESCRIPTION_COL
                    + " TEXT," + ShapeTable.C_SHARING_COL + " INTEGER," + ShapeTable.C_GROUPS_COL + " TEXT," + ShapeTable.C_HUNTS_COL
                    + " TEXT," + ShapeTable.C_FRIEND_COL + " INTEGER," + ShapeTable.C_MEMBER_COL + " INTEGER," + ShapeTable.C_DATA_COL + " TEXT,"
                    + ShapeTable.C_SW_LAT + " REAL," + ShapeTable.C_SW_LNG + " REAL," + ShapeTable.C_NE_LAT + " REAL," + ShapeTable.C_NE_LNG + " REAL,"
                    + ShapeTable.C_LAT_CENTER + " REAL," + ShapeTable.C_LNG_CENTER + " REAL," + ShapeTable.C_UPDATED_COL + " INTEGER," + " PRIMARY KEY(" + ShapeTable.C_ID_COL + ","
                    + ShapeTable.C_USER_ID_COL + "))";

            db.execSQL(table_shape);

            // c_open is the only column with a default, 0. c_owner_id and c_subscription, which
            // the version 14 upgrade adds, are included here so fresh installs have them. The key
            // is again the id and user pair.
            String table_group = "CREATE TABLE IF NOT EXISTS " + GroupTable.TABLE_NAME + "(" + GroupTable.C_ID_COL + " INTEGER," + GroupTable.C_USER_ID_COL + " INTEGER,"
                    + GroupTable.C_NAME_COL + " TEXT," + GroupTable.C_DESCRIPTION_COL + " TEXT," + GroupTable.C_ACCESS_COL + " INTEGER," + GroupTable.C_ADMIN_COL
                    + " INTEGER," + GroupTable.C_NB_MEMBER_COL + " INTEGER," + GroupTable.C_ALLOWADD_COL + " INTEGER," + GroupTable.C_ALLOWSHOW_COL
                    + " INTEGER," + GroupTable.C_ALLOWADD_CHAT_COL + " INTEGER," + GroupTable.C_ALLOWSHOW_CHAT_COL + " INTEGER," + GroupTable.C_UPDATED_COL
                    + " INTEGER," + GroupTable.C_DEFUNT_ID + " TEXT," + GroupTable.C_PHOTO + " TEXT,"
                    + GroupTable.C_SUBCRIBER_ACCESS + " INTEGER," + GroupTable.C_OWNER_NAME + " TEXT," + GroupTable.C_OWNER_PHOTO + " TEXT," + GroupTable.C_OWNER_ID + " INTEGER," + GroupTable.C_SUBSCRIPTION + " INTEGER," + GroupTable.C_OPEN + " INTEGER DEFAULT 0," + " PRIMARY KEY(" + GroupTable.C_ID_COL + "," + GroupTable.C_USER_ID_COL + "))";

            db.execSQL(table_group);

            // The key's second column takes its name from GroupTable.C_USER_ID_COL. Its value,
            // "c_user_id", equals HuntTable.C_USER_ID_COL, so the key is the c_id and c_user_id
            // pair.
            String table_hunt = "CREATE TABLE IF NOT EXISTS " + HuntTable.TABLE_NAME + "(" + HuntTable.C_ID_COL + " INTEGER," + HuntTable.C_USER_ID_COL + " INTEGER,"
                    + HuntTable.C_NAME_COL + " TEXT," + HuntTable.C_DESCRIPTION_COL + " TEXT," + HuntTable.C_ACCESS_COL + " INTEGER," + HuntTable.C_ADMIN_COL
                    + " INTEGER," + HuntTable.C_NB_PARTICIPANT_COL + " INTEGER," + HuntTable.C_START_DATE + " INTEGER," + HuntTable.C_END_DATE + " INTEGER,"
                    + HuntTable.C_MEETING_ADDRESS + " TEXT," + HuntTable.C_MEETING_LAT + " REAL," + HuntTable.C_MEETING_LON + " REAL," + HuntTable.C_UPDATED_COL + " INTEGER,"
                    + HuntTable.C_TYPE_COL + " INTEGER," + HuntTable.C_ALLOWADD_COL + " INTEGER," + HuntTable.C_ALLOWSHOW_COL + " INTEGER,"
                    + HuntTable.C_ALLOWADD_CHAT_COL + " INTEGER," + HuntTable.C_ALLOWSHOW_CHAT_COL + " INTEGER," + HuntTable.C_GROUP_ID_COL + " INTEGER," + " PRIMARY KEY(" + HuntTable.C_ID_COL + "," + GroupTable.C_USER_ID_COL + "))";

            db.execSQL(table_hunt);

            // Same columns as the agenda built by the version 2 upgrade, plus c_type and
            // c_group_id at the end, which the version 7 step adds to older files.
            String table_agenda = "CREATE TABLE IF NOT EXISTS " + AgendaTable.TABLE_NAME + "(" + AgendaTable.C_ID_COL + " INTEGER," + AgendaTable.C_USER_ID_COL + " INTEGER,"
                    + AgendaTable.C_NAME_COL + " TEXT," + AgendaTable.C_DESCRIPTION_COL + " TEXT," + AgendaTable.C_ACCESS_COL + " INTEGER," + AgendaTable.C_ADMIN_COL
                    + " INTEGER," + AgendaTable.C_NB_PARTICIPANT_COL + " INTEGER," + AgendaTable.C_START_DATE + " INTEGER," + AgendaTable.C_END_DATE + " INTEGER,"
                    + AgendaTable.C_MEETING_ADDRESS + " TEXT," + AgendaTable.C_MEETING_LAT + " REAL," + AgendaTable.C_MEETING_LON + " REAL,"
                    + AgendaTable.C_SUBSCRIBERS_COL + " TEXT," + AgendaTable.C_PHOTO_COL + " TEXT," + AgendaTable.C_ALLOWADD_COL + " INTEGER,"
                    + AgendaTable.C_ALLOWSHOW_COL + " INTEGER," + AgendaTable.C_ALLOWADD_CHAT_COL + " INTEGER," + AgendaTable.C_ALLOWSHOW_CHAT_COL + " INTEGER," + AgendaTable.C_UPDATED_COL
                    + " INTEGER," + AgendaTable.C_TYPE_COL + " INTEGER," + AgendaTable.C_GROUP_ID_COL + " INTEGER," + " PRIMARY KEY(" + AgendaTable.C_ID_COL + "," + AgendaTable.C_USER_ID_COL + "))";

            db.execSQL(table_agenda);

            // create favorite table
            String table_favorite = "CREATE TABLE IF NOT EXISTS " + FavoriteTable.TABLE_NAME + "(" + FavoriteTable.C_ID_COL + " INTEGER," + FavoriteTable.C_USER_ID_COL + " INTEGER,"
                    + FavoriteTable.C_NAME_COL + " TEXT," + FavoriteTable.C_LEGEND + " TEXT," + FavoriteTable.C_COLOR + " INTEGER," + FavoriteTable.C_CATEGORY
                    + " INTEGER," + FavoriteTable.C_SHARING_COL + " INTEGER," + FavoriteTable.C_GROUPS_COL + " TEXT," + FavoriteTable.C_HUNTS_COL + " TEXT,"
                    + FavoriteTable.C_TREE + " TEXT," + FavoriteTable.C_CARD + " INTEGER," + FavoriteTable.C_ANIMAL + " INTEGER," + FavoriteTable.C_SPECIFIC + " INTEGER,"
                    + FavoriteTable.C_ATTCHMENTS + " TEXT," + FavoriteTable.C_DEFAULT + " INTEGER," + FavoriteTable.C_UPDATED_COL + " INTEGER," + " PRIMARY KEY(" + FavoriteTable.C_ID_COL
                    + "," + FavoriteTable.C_USER_ID_COL + "))";

            // No column is created for FavoriteTable.C_SHAREUSERS. Any read or write of that name
            // against tb_favorite fails with a no-such-column error.
            db.execSQL(table_favorite);

            // Latitude and longitude are REAL. The longitude column comes from C_LNG, whose value
            // is "c_lon".
            String table_favoriteplaces = "CREATE TABLE IF NOT EXISTS " + FavoriteAddressTable.TABLE_NAME + "(" + FavoriteAddressTable.C_ID_COL
                    + " INTEGER," + FavoriteAddressTable.C_USER_ID_COL + " INTEGER," + FavoriteAddressTable.C_TITLE_COL + " TEXT," + FavoriteAddressTable.C_FAVORITE
                    + " TEXT," + FavoriteAddressTable.C_LAT + " REAL," + FavoriteAddressTable.C_LNG + " REAL," + " PRIMARY KEY(" + FavoriteAddressTable.C_ID_COL + ","
                    + FavoriteAddressTable.C_USER_ID_COL + "))";

            db.execSQL(table_favoriteplaces);

            // Table dogbreed
            String table_dogbreed = "CREATE TABLE IF NOT EXISTS " + DogBreedTable.TABLE_NAME + "(" + DogBreedTable.C_ID_COL + " INTEGER PRIMARY KEY," + DogBreedTable.C_NAME_COL + " TEXT"
                    + ")";

            // The dog breed, dog type, weapon brand and weapon calibre tables share one shape: an
            // INTEGER PRIMARY KEY id and a TEXT name. Each id is unique across its table, not per
            // user.
            db.execSQL(table_dogbreed);

            // Table DogType
            String table_dogtype = "CREATE TABLE IF NOT EXISTS " + DogTypeTable.TABLE_NAME + "(" + DogTypeTable.C_ID_COL + " INTEGER PRIMARY KEY," + DogTypeTable.C_NAME_COL + " TEXT"
                    + ")";

            db.execSQL(table_dogtype);

            // Table WeaponBrand
            String table_weaponbrand = "CREATE TABLE IF NOT EXISTS " + WeaponBrandTable.TABLE_NAME + "(" + WeaponBrandTable.C_ID_COL + " INTEGER PRIMARY KEY," + WeaponBrandTable.C_NAME_COL
                    + " TEXT" + ")";

            db.execSQL(table_weaponbrand);

            // Table WeaponCalibre
            String table_weaponcalibre = "CREATE TABLE IF NOT EXISTS " + WeaponCalibreTable.TABLE_NAME + "(" + WeaponCalibreTable.C_ID_COL + " INTEGER PRIMARY KEY,"
                    + WeaponCalibreTable.C_NAME_COL + " TEXT" + ")";

            db.execSQL(table_weaponcalibre);

            // Table DefuntTable
            String table_defunt = "CREATE TABLE IF NOT EXISTS " + DefuntTable.TABLE_NAME + "(" + DefuntTable.C_ID_COL + " TEXT,"
                    + DefuntTable.C_CIVILITY + " INTEGER," + DefuntTable.C_FIRSTNAME + " TEXT," + DefuntTable.C_LASTNAME + " TEXT,"
                    + DefuntTable.C_OTHERNAME + " TEXT," + DefuntTable.C_MAIDENNAME + " TEXT," + DefuntTable.C_DATEOFBIRTH + " TEXT,"
                    + DefuntTable.C_DATEOFDEATH + " TEXT," + DefuntTable.C_CITYOFBIRTH + " TEXT," + DefuntTable.C_CITYOFDEATH + " TEXT,"
                    + DefuntTable.C_CITYOFCEMETERY + " TEXT," + DefuntTable.C_NAMEOFCEMETERY + " TEXT," + DefuntTable.C_ADDRESSOFCEMETERY + " TEXT,"
                    + DefuntTable.C_LAT + " TEXT," + DefuntTable.C_LON + " TEXT," + DefuntTable.C_PHOTO + " TEXT," + DefuntTable.C_GRAVE_ID + " INTEGER,"
                    + DefuntTable.C_REPORTED + " INTEGER," + DefuntTable.C_LINKED_USER_ID + " TEXT," + DefuntTable.C_LINK_URL + " TEXT,"
                    + DefuntTable.C_USER_ID + " INTEGER," + DefuntTable.C_VERIFY + " INTEGER DEFAULT 0," + DefuntTable.C_DELETED + " INTEGER DEFAULT 0,"
                    + DefuntTable.C_OWNER_ID + " INTEGER DEFAULT 0," + DefuntTable.C_UPDATED + " INTEGER," + DefuntTable.C_CREATED + " INTEGER, " + " PRIMARY KEY("
                    + DefuntTable.C_ID_COL + "," + DefuntTable.C_USER_ID + "))";

            // Here c_id is TEXT and c_lat and c_long are TEXT too, unlike the REAL coordinates
            // elsewhere. The key is the text id paired with c_user_id. The three DEFAULT 0 columns
            // match what upgrade steps 11 and 12 add to older files.
            db.execSQL(table_defunt);

            //Table GraveTable
            String table_grave = "CREATE TABLE IF NOT EXISTS " + GraveTable.TABLE_NAME + "(" + GraveTable.C_ID_COL + " TEXT,"
                    + GraveTable.C_CEMETERY_ID + " TEXT," + GraveTable.C_LAT + " REAL," + GraveTable.C_LON + " REAL,"
                    + GraveTable.C_EMPTY + " INTEGER DEFAULT 0," + GraveTable.C_USER_ID + " INTEGER,"
                    + GraveTable.C_UPDATED + " INTEGER," + GraveTable.C_CREATED + " INTEGER, " + " PRIMARY KEY(" + GraveTable.C_ID_COL + ","
                    + GraveTable.C_USER_ID + "))";

            // Grave ids are TEXT while coordinates are REAL. c_empty defaults to 0 exactly as step
            // 13 adds it, so fresh and upgraded files agree on that column.
            db.execSQL(table_grave);

        }

        /**
         * Branches for 6 to 10 match an exact version number, not a range. For those, only the
         * branch equal to newVersion runs, and earlier targets' steps are not replayed when an
         * install jumps several versions. Steps 11 and up run for every version crossed between
         * oldVersion and newVersion.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Logs both versions so the branches taken can be checked. Example: a file stamped 10
            // opened by this build logs oldVersion=10 newVersion=14.
            Logger.d("", "onUpgrade oldVersion= " + oldVersion + " newVersion=" + newVersion);

            // Builds tb_agenda as it stood at version 2, without c_type and c_group_id. IF NOT
            // EXISTS leaves an agenda table that is already there unchanged.
            if (oldVersion == 1 && newVersion == 2) {
                String table_agenda = "CREATE TABLE IF NOT EXISTS " + AgendaTable.TABLE_NAME + "(" + AgendaTable.C_ID_COL + " INTEGER," + AgendaTable.C_USER_ID_COL
                        + " INTEGER," + AgendaTable.C_NAME_COL + " TEXT," + AgendaTable.C_DESCRIPTION_COL + " TEXT," + AgendaTable.C_ACCESS_COL + " INTEGER,"
                        + AgendaTable.C_ADMIN_COL + " INTEGER," + AgendaTable.C_NB_PARTICIPANT_COL + " INTEGER," + AgendaTable.C_START_DATE + " INTEGER,"
                        + AgendaTable.C_END_DATE + " INTEGER," + AgendaTable.C_MEETING_ADDRESS + " TEXT," + AgendaTable.C_MEETING_LAT + " REAL,"
                        + AgendaTable.C_MEETING_LON + " REAL," + AgendaTable.C_SUBSCRIBERS_COL + " TEXT," + AgendaTable.C_PHOTO_COL + " TEXT,"
                        + AgendaTable.C_ALLOWADD_COL + " INTEGER," + AgendaTable.C_ALLOWSHOW_COL + " INTEGER,"
                        + AgendaTable.C_ALLOWADD_CHAT_COL + " INTEGER," + AgendaTable.C_ALLOWSHOW_CHAT_COL + " INTEGER," + AgendaTable.C_UPDATED_COL
                        + " INTEGER," + " PRIMARY KEY(" + AgendaTable.C_ID_COL + "," + AgendaTable.C_USER_ID_COL + "))";

                db.execSQL(table_agenda);
            }
            // ADD COLUMN with a DEFAULT fills every existing row with that value. Cartes already
            // cached get c_object_type 0 and c_status 4 rather than NULL.
            if (oldVersion == 2 && newVersion == 3) {
                db.execSQL("ALTER TABLE " + CarteTable.TABLE_NAME + " ADD COLUMN " + CarteTable.C_OBJECT_TYPE + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + CarteTable.TABLE_NAME + " ADD COLUMN " + CarteTable.C_STATUS_COL + " INTEGER DEFAULT 4");
            }

            // Existing distributors get c_sharing 2. c_time_schedule has no default, so it is NULL
            // for them.
            if (oldVersion == 3 && newVersion == 4) {
                db.execSQL("ALTER TABLE " + DistributorTable.TABLE_NAME + " ADD COLUMN " + DistributorTable.C_SHARING + " INTEGER DEFAULT 2");
                db.execSQL("ALTER TABLE " + DistributorTable.TABLE_NAME + " ADD COLUMN " + DistributorTable.C_TIME_SCHEDULE + " TEXT ");
            }

            // The exact-pair tests do not chain. Going from 2 to 4 matches neither the 2-to-3 nor
            // the 3-to-4 branch, so this branch applies all four columns in one pass.
            if (oldVersion == 2 && newVersion == 4) {
                db.execSQL("ALTER TABLE " + CarteTable.TABLE_NAME + " ADD COLUMN " + CarteTable.C_OBJECT_TYPE + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + CarteTable.TABLE_NAME + " ADD COLUMN " + CarteTable.C_STATUS_COL + " INTEGER DEFAULT 4");

                db.execSQL("ALTER TABLE " + DistributorTable.TABLE_NAME + " ADD COLUMN " + DistributorTable.C_SHARING + " INTEGER DEFAULT 2");
                db.execSQL("ALTER TABLE " + DistributorTable.TABLE_NAME + " ADD COLUMN " + DistributorTable.C_TIME_SCHEDULE + " TEXT ");
            }

            // ADD COLUMN fails with an error if the column already exists. Every ALTER here relies
            // on the file not yet having that step's columns.
            if (newVersion == 6) {
                // Neither column has a default, so groups already cached read NULL for owner name
                // and photo until they are rewritten.
                db.execSQL("ALTER TABLE " + GroupTable.TABLE_NAME + " ADD COLUMN " + GroupTable.C_OWNER_NAME + " TEXT ");
                db.execSQL("ALTER TABLE " + GroupTable.TABLE_NAME + " ADD COLUMN " + GroupTable.C_OWNER_PHOTO + " TEXT ");
            }

            // Existing hunts and agenda entries get c_type 1. c_group_id has no default and stays
            // NULL for them.
            if (newVersion == 7) {
                db.execSQL("ALTER TABLE " + HuntTable.TABLE_NAME + " ADD COLUMN " + HuntTable.C_TYPE_COL + " INTEGER DEFAULT 1");
                db.execSQL("ALTER TABLE " + HuntTable.TABLE_NAME + " ADD COLUMN " + HuntTable.C_GROUP_ID_COL + " INTEGER ");
                db.execSQL("ALTER TABLE " + AgendaTable.TABLE_NAME + " ADD COLUMN " + AgendaTable.C_TYPE_COL + " INTEGER DEFAULT 1");
                db.execSQL("ALTER TABLE " + AgendaTable.TABLE_NAME + " ADD COLUMN " + AgendaTable.C_GROUP_ID_COL + " INTEGER ");
            }

            // Dropping and then calling onCreate rebuilds these three tables with every current
            // column, and discards their cached rows. The other tables survive because of IF NOT
            // EXISTS. DROP TABLE has no IF EXISTS here, so all three tables must exist; otherwise
            // execSQL throws and the surrounding transaction rolls the upgrade back.
            if (newVersion == 8) {
                db.execSQL("DROP TABLE " + DefuntTable.TABLE_NAME);
                db.execSQL("DROP TABLE " + GraveTable.TABLE_NAME);
                db.execSQL("DROP TABLE " + GroupTable.TABLE_NAME);
                onCreate(db);
            }

            // Same rebuild pattern for hunts and groups only: both are emptied and recreated at
            // the current schema.
            if (newVersion == 9) {
                db.execSQL("DROP TABLE " + HuntTable.TABLE_NAME);
                db.execSQL("DROP TABLE " + GroupTable.TABLE_NAME);
                onCreate(db);
            }

            // Existing groups get c_open 0, the same default onCreate declares.
            if (newVersion == 10) {
                db.execSQL("ALTER TABLE " + GroupTable.TABLE_NAME + " ADD COLUMN " + GroupTable.C_OPEN + " INTEGER DEFAULT 0");
            }

            // From here on each step tests a range, so every step between the two versions runs,
            // in ascending order. Example: from 10 to 14, the blocks for 11, 12, 13 and 14 all
            // match. From 12 to 14, only 13 and 14 match, because 11 and 12 fail oldVersion < N.
            if (oldVersion < 11 && newVersion >= 11) {
                db.execSQL("ALTER TABLE " + DefuntTable.TABLE_NAME + " ADD COLUMN " + DefuntTable.C_VERIFY + " INTEGER DEFAULT 0");
            }

            // C_OWNER_ID here resolves to "c_defunt_owner_id", not "c_owner_id". Both new columns
            // read 0 on existing rows.
            if (oldVersion < 12 && newVersion >= 12) {
                db.execSQL("ALTER TABLE " + DefuntTable.TABLE_NAME + " ADD COLUMN " + DefuntTable.C_DELETED + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + DefuntTable.TABLE_NAME + " ADD COLUMN " + DefuntTable.C_OWNER_ID + " INTEGER DEFAULT 0");
            }

            // All cached graves are removed before c_empty is added, so tb_grave is empty after
            // this step. Later inserts set c_empty themselves or get 0.
            if (oldVersion < 13 && newVersion >= 13) {
                db.execSQL("DELETE FROM " + GraveTable.TABLE_NAME);
                db.execSQL("ALTER TABLE " + GraveTable.TABLE_NAME + " ADD COLUMN " + GraveTable.C_EMPTY + " INTEGER DEFAULT 0");
            }

            // No default, so groups already cached read NULL for both columns, just as rows
            // inserted without them do in a freshly created table.
            if (oldVersion < 14 && newVersion >= 14) {
                db.execSQL("ALTER TABLE " + GroupTable.TABLE_NAME + " ADD COLUMN " + GroupTable.C_OWNER_ID + " INTEGER ");
                db.execSQL("ALTER TABLE " + GroupTable.TABLE_NAME + " ADD COLUMN " + GroupTable.C_SUBSCRIPTION + " INTEGER ");
            }
        }
    }

    /**
     * Created by onCreate with one TEXT column and left out of lsTableName.
     */
    public static class DBVersionTable {

        public static final String TABLE_NAME = "tb_db_version";
        public static final String VERSION_COL = "version";
    }

    /**
     * Names for tb_carte, keyed on C_ID_COL plus C_USER_ID_COL.
     */
    public static class CarteTable {

        public static final String TABLE_NAME = "tb_carte";

        public static final String C_ID_COL = "c_id";
        public static final String C_USER_ID_COL = "c_user_id";
        public static final String C_OWNER_ID_COL = "c_owner_id";
        public static final String C_TYPE_COL = "c_type";
        public static final String C_LAT_COL = "c_lat";
        public static final String C_LON_COL = "c_lon";
        public static final String C_LEGEND_COL = "c_legend";
        public static final String C_MARKER_PICTO_COL = "c_marker_picto";
        public static final String C_SHARING_COL = "c_sharing";
        public static final String C_GROUPS_COL = "c_groups";
        public static final String C_HUNTS_COL = "c_hunts";
        public static final String C_FRIEND_COL = "c_friend";
        public static final String C_MEMBER_COL = "c_member";
        public static final String C_CATEGORY_ID_COL = "c_category_id";
        public static final String C_UPDATED_COL = "c_updated";
        /**
         * C_CREATED_COL through C_SEARCH_COL get no column in tb_carte, either from onCreate or
         * from any upgrade step.
         */
        public static final String C_CREATED_COL = "c_created";
        public static final String C_OWNER_NAME_COL = "c_owner_name";
        public static final String C_SHARED_USERS_COL = "c_shareusers";
        public static final String C_TEXT_COL = "c_text";
        public static final String C_SEARCH_COL = "c_search";
        public static final String C_OBJECT_TYPE = "c_object_type";
        public static final String C_STATUS_COL = "c_status";
    }

    /**
     * Names for tb_shape. The corner and centre names hold the bounding box and midpoint written
     * by callers.
     */
    public static class ShapeTable {

        public static final String TABLE_NAME = "tb_shape";

        public static final String C_ID_COL = "c_id";
        public static final String C_USER_ID_COL = "c_user_id";
        public static final String C_OWNER_ID_COL = "c_owner_id";
        public static final String C_TYPE_COL = "c_type";
        public static final String C_TITLE_COL = "c_title";
        public static final String C_DESCRIPTION_COL = "c_description";
        public static final String C_SHARING_COL = "c_sharing";
        public static final String C_GROUPS_COL = "c_groups";
        public static final String C_HUNTS_COL = "c_hunts";
        public static final String C_FRIEND_COL = "c_friend";
        public static final String C_MEMBER_COL = "c_member";
        public static final String C_DATA_COL = "c_data";
        public static final String C_UPDATED_COL = "c_updated";
        public static final String C_SW_LAT = "c_sw_lat";
        public static final String C_SW_LNG = "c_sw_lng";
        public static final String C_NE_LAT = "c_ne_lat";
        public static final String C_NE_LNG = "c_ne_lng";
        public static final String C_LAT_CENTER = "c_lat_center";
        public static final String C_LNG_CENTER = "c_lng_center";
    }

    /**
     * Names for tb_color, a table keyed on C_ID_COL alone.
     */
    public static class ColorTable {

        public static final String TABLE_NAME = "tb_color";

        public static final String C_ID_COL = "c_id";
        public static final String C_NAME_COL = "c_name";
        public static final String C_COLOR_COL = "c_color";
    }

    /**
     * Names for tb_distributor, keyed on C_ID_COL alone.
     */
    public static class DistributorTable {

        public static final String TABLE_NAME = "tb_distributor";

        public static final String C_ID_COL = "c_id";
        public static final String C_NAME_COL = "c_name";
        public static final String C_ADDRESS_COL = "c_address";
        public static final String C_CP_COL = "c_cp";
        public static final String C_CITY_COL = "c_city";
        public static final String C_TEL_COL = "c_tel";
        public static final String C_EMAIL_COL = "c_email";
        public static final String C_LAT_COL = "c_lat";
        public static final String C_LON_COL = "c_lon";
        public static final String C_BRANDS_COL = "c_brands";
        public static final String C_LOGO_COL = "c_logo";
        /**
         * C_SHARING and C_TIME_SCHEDULE lack the _COL suffix but are real columns, added to older
         * files by the version 3 and 4 steps.
         */
        public static final String C_SHARING = "c_sharing";
        public static final String C_TIME_SCHEDULE = "c_time_schedule";
        public static final String C_UPDATED_COL = "c_updated";
    }

    /**
     * Names for tb_group. Several of these columns arrive in older files through the version 6, 10
     * and 14 steps instead of onCreate.
     */
    public static class GroupTable {

        public static final String TABLE_NAME = "tb_group";

        public static final String C_ID_COL = "c_id";
        public static final String C_USER_ID_COL = "c_user_id";
        public static final String C_NAME_COL = "c_name";
        public static final String C_DESCRIPTION_COL = "c_description";
        public static final String C_ACCESS_COL = "c_access";
        public static final String C_ADMIN_COL = "c_admin";
        public static final String C_NB_MEMBER_COL = "c_nb_member";
        public static final String C_ALLOWADD_COL = "c_allow_add";
        public static final String C_ALLOWSHOW_COL = "c_allow_show";
        public static final String C_ALLOWADD_CHAT_COL = "c_allow_chat_add";
        public static final String C_ALLOWSHOW_CHAT_COL = "c_allow_chat_show";
        public static final String C_UPDATED_COL = "c_updated";
        public static final String C_DEFUNT_ID = "c_defunt_id";
        public static final String C_PHOTO = "c_photo";
        /**
         * The stored column name keeps this exact spelling, "c_subcriber_access", so SQL must use
         * the constant rather than a retyped name.
         */
        public static final String C_SUBCRIBER_ACCESS = "c_subcriber_access";
        public static final String C_OWNER_NAME = "c_owner_name";
        public static final String C_OWNER_PHOTO = "c_owner_photo";
        public static final String C_OWNER_ID = "c_owner_id";
        public static final String C_SUBSCRIPTION = "c_subscription";
        public static final String C_OPEN = "c_open";
    }

    /**
     * Names for tb_hunt. Most strings are identical to AgendaTable's, so one column name works in
     * queries on either table.
     */
    public static class HuntTable {

        public static final String TABLE_NAME = "tb_hunt";

        public static final String C_ID_COL = "c_id";
        public static final String C_USER_ID_COL = "c_user_id";
        public static final String C_NAME_COL = "c_name";
        public static final String C_DESCRIPTION_COL = "c_description";
        public static final String C_ACCESS_COL = "c_access";
        public static final String C_ADMIN_COL = "c_admin";
        public static final String C_NB_PARTICIPANT_COL = "c_nb_participant";
        public static final String C_START_DATE = "c_start_date";
        public static final String C_END_DATE = "c_end_date";
        public static final String C_MEETING_LAT = "c_meeting_lat";
        public static final String C_MEETING_LON = "c_meeting_lon";
        public static final String C_MEETING_ADDRESS = "c_meeting_address";
        public static final String C_UPDATED_COL = "c_updated";
        public static final String C_ALLOWADD_COL = "c_allow_add";
        public static final String C_ALLOWSHOW_COL = "c_allow_show";
        public static final String C_ALLOWADD_CHAT_COL = "c_allow_chat_add";
        public static final String C_ALLOWSHOW_CHAT_COL = "c_allow_chat_show";
        public static final String C_TYPE_COL = "c_type";
        public static final String C_GROUP_ID_COL = "c_group_id";
    }

    /**
     * Names for tb_agenda, the hunt columns plus subscribers and photo.
     */
    public static class AgendaTable {

        public static final String TABLE_NAME = "tb_agenda";

        public static final String C_ID_COL = "c_id";
        public static final String C_USER_ID_COL = "c_user_id";
        public static final String C_NAME_COL = "c_name";
        public static final String C_DESCRIPTION_COL = "c_description";
        public static final String C_ACCESS_COL = "c_access";
        public static final String C_ADMIN_COL = "c_admin";
        public static final String C_NB_PARTICIPANT_COL = "c_nb_participant";
        public static final String C_START_DATE = "c_start_date";
        public static final String C_END_DATE = "c_end_date";
        public static final String C_MEETING_LAT = "c_meeting_lat";
        public static final String C_MEETING_LON = "c_meeting_lon";
        public static final String C_MEETING_ADDRESS = "c_meeting_address";
        public static final String C_SUBSCRIBERS_COL = "c_subscribers";
        public static final String C_PHOTO_COL = "c_photo";
        public static final String C_UPDATED_COL = "c_updated";
        public static final String C_ALLOWADD_COL = "c_allow_add";
        public static final String C_ALLOWSHOW_COL = "c_allow_show";
        public static final String C_ALLOWADD_CHAT_COL = "c_allow_chat_add";
        public static final String C_ALLOWSHOW_CHAT_COL = "c_allow_chat_show";
        public static final String C_TYPE_COL = "c_type";
        public static final String C_GROUP_ID_COL = "c_group_id";
    }

    /**
     * Names for tb_favorite, keyed on id and user.
     */
    public static class FavoriteTable {

        public static final String TABLE_NAME = "tb_favorite";

        public static final String C_ID_COL = "c_id";
        public static final String C_NAME_COL = "c_name";
        public static final String C_USER_ID_COL = "c_user_id";
        public static final String C_LEGEND = "c_legend";
        public static final String C_COLOR = "c_color";
        public static final String C_CATEGORY = "c_category";
        public static final String C_SHARING_COL = "c_sharing";
        /**
         * Has no matching column in tb_favorite.
         */
        public static final String C_SHAREUSERS = "c_shareusers";
        public static final String C_GROUPS_COL = "c_groups";
        public static final String C_HUNTS_COL = "c_hunts";
        public static final String C_TREE = "c_tree";
        public static final String C_CARD = "c_card";
        public static final String C_ANIMAL = "c_animal";
        public static final String C_SPECIFIC = "c_specific";
        public static final String C_ATTCHMENTS = "c_attchments";
        public static final String C_DEFAULT = "c_default";
        public static final String C_UPDATED_COL = "c_updated";

    }

    /**
     * Names for tb_favorite_address, keyed on id and user.
     */
    public static class FavoriteAddressTable {

        public static final String TABLE_NAME = "tb_favorite_address";

        public static final String C_ID_COL = "c_id";
        public static final String C_USER_ID_COL = "c_user_id";
        public static final String C_TITLE_COL = "c_title";
        public static final String C_FAVORITE = "c_favorite";
        public static final String C_LAT = "c_lat";
        /**
         * The constant is C_LNG but the column is "c_lon".
         */
        public static final String C_LNG = "c_lon";
    }

    /**
     * Lookup table names; these four classes each define only an id and a name.
     */
    public static class DogBreedTable {
        public static final String TABLE_NAME = "tb_dog_breed";

        public static final String C_ID_COL = "c_id";
        public static final String C_NAME_COL = "c_name";
    }

    public static class DogTypeTable {
        public static final String TABLE_NAME = "tb_dog_type";

        public static final String C_ID_COL = "c_id";
        public static final String C_NAME_COL = "c_name";
    }

    public static class WeaponBrandTable {
        public static final String TABLE_NAME = "tb_weapon_brand";

        public static final String C_ID_COL = "c_id";
        public static final String C_NAME_COL = "c_name";
    }

    public static class WeaponCalibreTable {
        public static final String TABLE_NAME = "tb_weapon_calibre";

        public static final String C_ID_COL = "c_id";
        public static final String C_NAME_COL = "c_name";
    }

    /**
     * Names for tb_defunt, whose text id is paired with C_USER_ID in the key.
     */
    public static class DefuntTable {
        public static final String TABLE_NAME = "tb_defunt";

        public static final String C_ID_COL = "c_id";
        public static final String C_CIVILITY = "c_civility";
        public static final String C_FIRSTNAME = "c_first_name";
        public static final String C_LASTNAME = "c_last_name";
        public static final String C_OTHERNAME = "c_other_name";
        public static final String C_MAIDENNAME = "c_maiden_name";
        public static final String C_DATEOFBIRTH = "c_dob";
        public static final String C_DATEOFDEATH = "c_dod";
        public static final String C_CITYOFBIRTH = "c_birth_city";
        public static final String C_CITYOFDEATH = "c_death_city";
        /**
         * This column name has no "c_" prefix, unlike its neighbours.
         */
        public static final String C_CITYOFCEMETERY = "cityofcemetery";
        public static final String C_NAMEOFCEMETERY = "c_cemetery";
        public static final String C_ADDRESSOFCEMETERY = "c_address_cemetery";
        public static final String C_LAT = "c_lat";
        /**
         * Longitude is stored as "c_long" here, while several other tables use "c_lon".
         */
        public static final String C_LON = "c_long";
        public static final String C_PHOTO = "c_photo";
        public static final String C_GRAVE_ID = "c_grave_id";
        public static final String C_REPORTED = "c_reported";
        public static final String C_LINKED_USER_ID = "c_linked_user_id";
        public static final String C_LINK_URL = "c_link_url";
        public static final String C_USER_ID = "c_user_id";
        public static final String C_VERIFY = "c_verify";
        public static final String C_DELETED = "c_deleted";
        /**
         * Column name is "c_defunt_owner_id", so it does not collide with other tables'
         * "c_owner_id" in joins.
         */
        public static final String C_OWNER_ID = "c_defunt_owner_id";
        public static final String C_UPDATED = "c_updated";
        public static final String C_CREATED = "c_created";
    }

    /**
     * Names for tb_grave, keyed on the text id and C_USER_ID. C_EMPTY was added to older files by
     * the version 13 step.
     */
    public static class GraveTable {
        public static final String TABLE_NAME = "tb_grave";

        public static final String C_ID_COL = "c_id";
        public static final String C_CEMETERY_ID = "c_cemetery_id";
        public static final String C_LAT = "c_lat";
        public static final String C_LON = "c_long";
        public static final String C_EMPTY = "c_empty";
        public static final String C_USER_ID = "c_user_id";
        public static final String C_UPDATED = "c_updated";
        public static final String C_CREATED = "c_created";
    }

}
