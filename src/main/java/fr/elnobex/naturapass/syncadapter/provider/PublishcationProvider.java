/*
 * Exposes one SQLite table through a content provider so queued items can be inserted, read,
 * updated and deleted by URI. A UriMatcher maps each URI either to the whole table or to a single
 * row. The where helper turns that route into a selection, so query, update and delete filter the
 * same way and throw IllegalArgumentException for an unknown URI. The nested open helper owns the
 * database file and creates the table on first use, and each operation fetches the database from
 * it when it runs.
 */
package fr.elnobex.naturapass.syncadapter.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry.Entry;

/**
 * Holds the publications and messages queued while offline, until the sync adapter uploads them.
 * URIs: Entry.CONTENT_URI for the whole queue, Entry.CONTENT_URI/&lt;_id&gt; for one entry.
 */
public class PublishcationProvider extends ContentProvider {

    /**
     * The route codes only need to differ from each other and from UriMatcher.NO_MATCH (-1).
     */
    private static final int ROUTE_ENTRIES = 1;
    private static final int ROUTE_ENTRIES_ID = 2;

    /**
     * Unregistered URIs match as NO_MATCH, which falls into the default branches below and throws.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(PublishcationEntry.CONTENT_AUTHORITY, "entries", ROUTE_ENTRIES);
        // The '#' wildcard matches only a numeric segment, so entries/abc is rejected, and parseId
        // later reads that number.
        sUriMatcher.addURI(PublishcationEntry.CONTENT_AUTHORITY, "entries/#", ROUTE_ENTRIES_ID);
    }

    private PublishcationDatabase mDatabaseHelper;

    @Override
    public boolean onCreate() {
        // Building the helper does not open the file. The database opens on the first
        // getReadableDatabase or getWritableDatabase call.
        mDatabaseHelper = new PublishcationDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case ROUTE_ENTRIES:
                return Entry.CONTENT_TYPE;
            case ROUTE_ENTRIES_ID:
                return Entry.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        // The selectionArgs pass through unchanged. For an entry URI the id is written into the
        // selection text itself, so the args fill only the caller's own placeholders.
        return db.query(Entry.TABLE_NAME, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    /**
     * Returns the URI of the new entry. A new entry starts with no failed upload.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // An entry URI is rejected here. Insert does not go through where, so it needs its own
        // route check.
        if (sUriMatcher.match(uri) != ROUTE_ENTRIES) {
            throw new IllegalArgumentException("Insert not supported on uri: " + uri);
        }
        // insertOrThrow throws SQLException instead of returning -1, so the URI is always built
        // from a real row id: row 42 gives CONTENT_URI/42.
        long id = mDatabaseHelper.getWritableDatabase().insertOrThrow(Entry.TABLE_NAME, null, values);
        return ContentUris.withAppendedId(Entry.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed. An entry URI changes at most one row, because _ID is
        // the primary key.
        return mDatabaseHelper.getWritableDatabase().update(Entry.TABLE_NAME, values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // On the whole-queue URI with a null selection, SQLiteDatabase.delete removes every row.
        return mDatabaseHelper.getWritableDatabase().delete(Entry.TABLE_NAME, where(uri, selection), selectionArgs);
    }

    /**
     * Closes the queue's database. The system never calls it; tests do, as ContentProvider
     * advises.
     */
    @Override
    public void shutdown() {
        mDatabaseHelper.close();
    }

    /**
     * The selection for the URI: the given one for the whole queue, restricted to the entry's _id
     * for an entry URI.
     */
    private static String where(Uri uri, String selection) {
        switch (sUriMatcher.match(uri)) {
            case ROUTE_ENTRIES:
                return selection;
            case ROUTE_ENTRIES_ID:
                // For entries/7 with a selection x, the result is Entry._ID=7 AND (x). The
                // parentheses keep an OR inside x from escaping the id filter.
                String byId = Entry._ID + "=" + ContentUris.parseId(uri);
                return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    /**
     * The queue's own SQLite file. Every value is stored as the text that is sent, except the
     * retry count.
     */
    static class PublishcationDatabase extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "publishcation.db";
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers when it
         * opens an existing file.
         */
        private static final int DATABASE_VERSION = 1;

        /**
         * The retry count column defaults to 0, so inserts that leave it out start with no
         * failures.
         */
        private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + Entry.TABLE_NAME + " ("
                + Entry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Entry.COLUMN_NAME_ENTRY_ID + " TEXT,"
                + Entry.COLUMN_NAME_CONTENT + " TEXT,"
                + Entry.COLUMN_NAME_URLSTRING + " TEXT,"
                + Entry.COLUMN_NAME_PUBLICATIONGROUP + " TEXT,"
                + Entry.COLUMN_NAME_TYPE + " TEXT,"
                + Entry.COLUMN_NAME_SHARE + " TEXT,"
                + Entry.COLUMN_NAME_WITHOUTS + " TEXT,"
                + Entry.COLUMN_NAME_CHASSES + " TEXT,"
                + Entry.COLUMN_NAME_OBSERVATION + " TEXT,"
                + Entry.COLUMN_NAME_LAT + " TEXT,"
                + Entry.COLUMN_NAME_LNG + " TEXT,"
                + Entry.COLUMN_NAME_ALTITUE + " TEXT,"
                + Entry.COLUMN_NAME_LEGEND + " TEXT,"
                + Entry.COLUMN_NAME_COLOR + " TEXT,"
                + Entry.COLUMN_NAME_RETRY_COUNT + " INTEGER DEFAULT 0,"
                + Entry.COLUMN_NAME_FILENAME + " TEXT,"
                + Entry.COLUMN_NAME_TAGS + " TEXT,"
                + Entry.COLUMN_NAME_ADDRESS + " TEXT,"
                + Entry.COLUMN_NAME_CREATEDTIME + " TEXT,"
                + Entry.COLUMN_NAME_ACCOUNT + " TEXT)";

        PublishcationDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet, so later changes to this
            // statement do not reach an installed file.
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        /**
         * No later version exists yet.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
