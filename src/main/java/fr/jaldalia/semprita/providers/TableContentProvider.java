package fr.jaldalia.semprita.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import fr.elnobex.naturapass.NaturapassApplication;

/**
 * Provider over one SQLite file whose URIs name a table directly, as in
 * content://authority/tb_name. The DB classes build their provider with "new" instead of going
 * through a ContentResolver, so such an instance is never attached and reaches its database
 * through the application context.
 */
abstract class TableContentProvider extends ContentProvider {

    /**
     * The writable database the provider works on.
     */
    protected abstract SQLiteDatabase getDatabase();

    protected Context getAppContext() {
        Context context = getContext();
        // getContext is null until a provider is attached, which never happens to one built with
        // new.
        return context != null ? context : NaturapassApplication.getContext();
    }

    /**
     * The database is opened on first use, not here, so creating the provider costs nothing.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + uri.getAuthority() + "." + getTable(uri);
    }

    /**
     * A "limit" query parameter ("offset, count") gives one page of the rows, as NotificationDB and
     * ObservationDB ask for them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null limit returns every row. For example, "20,10" skips 20 rows and returns the next
        // 10.
        return getDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder,
                uri.getQueryParameter("limit"));
    }

    /**
     * Returns the table URI with the new row id appended, or with -1 when the insert failed.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = getDatabase().insert(getTable(uri), null, values);
        // insert returns -1 on failure, and the URI is still built with it.
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getDatabase().update(getTable(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getDatabase().delete(getTable(uri), selection, selectionArgs);
    }

    private static String getTable(Uri uri) {
        // Only the first path segment names the table, and later segments are ignored. A URI with
        // no path throws IndexOutOfBoundsException.
        return uri.getPathSegments().get(0);
    }
}
