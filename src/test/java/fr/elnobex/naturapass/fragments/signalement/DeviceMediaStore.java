package fr.elnobex.naturapass.fragments.signalement;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The device's media store, for tests (the system's part): the files it indexes, with the columns
 * the app reads, queried as MediaStore.Files answers (selection, sort order and its "limit"
 * parameter "offset,count").
 */
public class DeviceMediaStore extends ContentProvider {

    private SQLiteDatabase files;

    @Override
    public boolean onCreate() {
        // An in-memory database (no path), so each test's store starts with no files.
        files = SQLiteDatabase.create(null);
        files.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, date_added INTEGER,"
                + " media_type INTEGER, mime_type TEXT, title TEXT, _size INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The "limit" parameter goes straight to SQLite's LIMIT, so "20,10" skips 20 rows and
        // returns the next 10.
        return files.query("files", projection, selection, selectionArgs, null, null, sortOrder, uri.getQueryParameter("limit"));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row's id is appended to the URI; a failed insert gives -1.
        return ContentUris.withAppendedId(uri, files.insert("files", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
