/*
 * Defines the schema of a local SQLite database and hands out a single helper whose getHelper
 * returns a writable connection. Nested constant classes name the tables and columns for animals,
 * notifications, chat conversations and albums. OpenHelper uses these names to create the tables
 * and to bring older databases up to version 14. SQLiteOpenHelper calls onCreate for a new file
 * and onUpgrade when the stored version is lower. onUpgrade relies on onCreate being repeatable so
 * that it can add whichever tables are missing.
 */
package fr.elnobex.naturapass.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fr.elnobex.naturapass.common.Logger;

public class DatabaseHelper {

    private static final String DATABASE_NAME = "semprita.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing file, with the
     * stored number as oldVersion. Each raise therefore needs a matching step in onUpgrade.
     */
    private static final int DATABASE_VERSION = 14;
    /**
     * Null until getInstance first runs, then it holds the shared helper.
     */
    public static DatabaseHelper instance;
    /*
    * Instance of the database openHelper
    */
    protected OpenHelper openHelper;

    /**
     * Create the database helper
     *
     * @param context
     *            The current context
     */
    private DatabaseHelper(Context context) {
        // Constructing the OpenHelper does not open the file. Opening, creating or upgrading
        // happens on the first getHelper call.
        openHelper = new OpenHelper(context);
    }

    /*
    * AnimalTable table constant
    */
    public static class AnimalTable {
        public static final String TABLE_ANIMAL = "tb_animal";
        public static final String A_ID_COL = "c_id";
        public static final String A_NAME_COL = "c_name";
        public static final String A_NAME_NORMALIZER_COL = "c_name_normalizer";
    }

    /*
    * NotificationTable constants
    */
    public static class NotificationTable {
        public static final String TABLE_NAME = "tb_notification";
        public static final String C_ID_COL = "c_id";
        public static final String C_CONTENT_COL = "c_content";
        public static final String C_LINK_COL = "c_link";
        public static final String C_READ_COL = "c_read";
        public static final String C_UPDATED_COL = "c_updated";
        public static final String C_TYPE_COL = "c_type";
        public static final String C_SEND_ID_COL = "c_send_id";
        public static final String C_SEND_FNAME_COL = "c_send_fname";
        public static final String C_SEND_LNAME_COL = "c_send_lname";
        public static final String C_SEND_USERTAG_COL = "c_send_usertag";
        public static final String C_SEND_PHOTO_COL = "c_send_photo";
        public static final String C_POSTID_COL = "c_postid";
    }

    /*
    * ChatTable table constant
    */
    public static final class ChatTable {
        public static final String TABLE_NAME = "tb_chat";
        public static final String CONVERSATION_ID_COL = "c_conver_id";
        public static final String MEMBER_ID_COL = "c_member_id";
        public static final String CURRENT_ID_COL = "c_current_id";
        public static final String MESSAGERS_COL = "c_js_messengers";

    }

    /*
        * AlbumTable constants
        */
    public static class AlbumTable {
        public static final String TABLE_NAME = "tb_album";
        public static final String C_ID_COL = "c_id";
        public static final String C_GROUP_COL = "c_group_id";
        public static final String C_TITLE_COL = "c_title";
        public static final String C_TYPE_COL = "c_link";
        public static final String C_OWNER_COL = "c_owner_id";
        public static final String C_CREATE_COL = "c_create_date";
        public static final String C_UPDATE_COL = "c_update_date";

    }

    /*
    * Get the shared instance of the database helper
    *
    * @return Instance of the {@link DatabaseHelper}
    */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // Only the context from the first call is used, and later calls return the existing helper
        // and ignore their argument. Synchronization keeps two threads from each building a
        // helper.
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }

        return instance;
    }

    /**
     * Get a database object you can all write
     *
     * @return A database
     */
    public synchronized SQLiteDatabase getHelper() {
        // SQLiteOpenHelper keeps the opened database, so repeated calls return the same
        // connection. The first call can trigger onCreate or onUpgrade, and it throws if the file
        // cannot be opened for writing.
        return openHelper.getWritableDatabase();
    }

    /**
     * A class that manage the database creation / update
     *
     */
    static class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Called when the database is created for the first time; also
         * reused by {@link #onUpgrade(SQLiteDatabase, int, int)}.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // Every statement uses IF NOT EXISTS, so running this method on a database that
            // already has some tables only adds the missing ones and leaves the columns of
            // existing tables as they are. The animal key is named through
            // NotificationTable.C_ID_COL, which holds the same value, c_id, as
            // AnimalTable.A_ID_COL.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + AnimalTable.TABLE_ANIMAL + "("
                    + NotificationTable.C_ID_COL + " INTEGER PRIMARY KEY,"
                    + AnimalTable.A_NAME_COL + " TEXT,"
                    + AnimalTable.A_NAME_NORMALIZER_COL + " TEXT"
                    + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + NotificationTable.TABLE_NAME + "("
                    + NotificationTable.C_ID_COL + " INTEGER PRIMARY KEY,"
                    + NotificationTable.C_CONTENT_COL + " TEXT,"
                    + NotificationTable.C_LINK_COL + " TEXT,"
                    + NotificationTable.C_READ_COL + " INTEGER,"
                    + NotificationTable.C_UPDATED_COL + " INTEGER,"
                    + NotificationTable.C_TYPE_COL + " TEXT,"
                    + NotificationTable.C_SEND_ID_COL + " TEXT,"
                    + NotificationTable.C_SEND_FNAME_COL + " TEXT,"
                    + NotificationTable.C_SEND_LNAME_COL + " TEXT,"
                    + NotificationTable.C_SEND_USERTAG_COL + " TEXT,"
                    + NotificationTable.C_SEND_PHOTO_COL + " TEXT,"
                    + NotificationTable.C_POSTID_COL + " TEXT"
                    + ")");


            // The conversation id is the primary key, so each conversation occupies a single row,
            // and its messengers column is plain TEXT.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + ChatTable.TABLE_NAME + "("
                    + ChatTable.CONVERSATION_ID_COL + " INTEGER PRIMARY KEY,"
                    + ChatTable.MEMBER_ID_COL + " INTEGER,"
                    + ChatTable.CURRENT_ID_COL + " INTEGER,"
                    + ChatTable.MESSAGERS_COL + " TEXT"
                    + ")");

            // Album creation and update dates are stored as TEXT rather than as numeric
            // timestamps.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + AlbumTable.TABLE_NAME + "("
                    + AlbumTable.C_ID_COL + " INTEGER PRIMARY KEY,"
                    + AlbumTable.C_GROUP_COL + " INTEGER,"
                    + AlbumTable.C_TITLE_COL + " TEXT,"
                    + AlbumTable.C_TYPE_COL + " INTEGER,"
                    + AlbumTable.C_OWNER_COL + " INTEGER,"
                    + AlbumTable.C_CREATE_COL + " TEXT,"
                    + AlbumTable.C_UPDATE_COL + " TEXT"
                    + ")");
        }

        /**
         * Called when the stored database version is older than
         * DATABASE_VERSION.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d("","onUpgrade oldVersion= " + oldVersion + " newVersion=" + newVersion);
            // A database below 10 first gets the animal column; below 12 the chat table is created
            // with its current-id column, at 12 the column is added; then any database below 14
            // gets the tables it is missing (album).
            if(oldVersion < 10){
                db.execSQL("ALTER TABLE " + AnimalTable.TABLE_ANIMAL + " ADD COLUMN " + AnimalTable.A_NAME_NORMALIZER_COL + " TEXT ");
                // Empties the animal table right after the column is added, so no remaining row
                // lacks a value in the new column.
                db.execSQL(SQL_DELETE_ANIMAL_TABLE);
            }
            // Worked cases: from 9, the animal column is added, animal rows are cleared, and then
            // onCreate runs twice, the second run changing nothing. From 12, c_current_id is
            // added, the chat rows are cleared, and onCreate adds the album table. From 13, only
            // the final onCreate runs.
            if(oldVersion < 12){
                onCreate(db);
            }else if(oldVersion < 13){
                db.execSQL("ALTER TABLE " + ChatTable.TABLE_NAME + " ADD COLUMN " + ChatTable.CURRENT_ID_COL + " INTEGER ");
                // Clears every chat row so that no conversation keeps a null c_current_id.
                db.execSQL(SQL_DELETE_CHAT_TABLE);
            }
            if(oldVersion < 14){
                onCreate(db);
            }


        }
        /**
         * DELETE without WHERE removes every row but keeps the table and its columns.
         */
        private static final String SQL_DELETE_CHAT_TABLE =
                "DELETE FROM " + ChatTable.TABLE_NAME;

        private static final String SQL_DELETE_ANIMAL_TABLE =
                "DELETE FROM " + AnimalTable.TABLE_ANIMAL;
    }//end OpenHelper class
}
