/*
 * Caches dog types (id and name) in the tb_dog_type table through one CacheDatabaseProvider
 * addressed by a content URI. Callers get the lazily created singleton from getInstance, then add,
 * update, read one or all rows, count rows, or clear the table. Rows carry no user id, so every
 * read, count and delete covers the whole table.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.TypeDog;
import fr.jaldalia.semprita.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class DogTypeDB {

    private static DogTypeDB db = null;

    private Uri uri;
    private CacheDatabaseProvider provider;

    private DogTypeDB() {
        this.uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_dog_type");
        this.provider = new CacheDatabaseProvider();
    }

    /**
     * The first call creates the instance and every later call returns that same object, so all
     * callers share one uri and provider.
     */
    public static DogTypeDB getInstance() {
        if (db == null) {
            db = new DogTypeDB();
        }
        return db;
    }

    public int add(TypeDog type) {
        int c_return = -1;
        ContentValues cv = new ContentValues();
        cv.put("c_id", type.id);
        cv.put("c_name", type.name);

        // The provider's insert returns a URI whose last path segment is parsed as the new row id;
        // if the segment is "7" the method returns 7, and a segment that is not an integer makes
        // it return -1.
        String id = provider.insert(uri, cv).getLastPathSegment();
        try {
            c_return = Integer.parseInt(id);
        } catch (Exception e) {
            c_return = -1;
        }
        return c_return;
    }

    public int update(TypeDog type) {
        int i = -1;
        ContentValues cv = new ContentValues();
        cv.put("c_id", type.id);
        cv.put("c_name", type.name);

        try {
            // Matches on c_id only and returns the provider's update result, or -1 if the call
            // throws; this method never inserts a missing type.
            i = provider.update(uri, cv, "c_id=?", new String[]{type.id + ""});
        } catch (Exception e) {
            i = -1;
            e.printStackTrace();
        }

        return i;
    }

    public TypeDog get(int idType) {
        Cursor cursor = null;
        TypeDog c_return = null;
        try {
            cursor = provider.query(uri, new String[]{"c_id", "c_name"}, "c_id=?", new String[]{idType + ""}, null);
            // Only the first matching row is read; with no match, or on an exception, the method
            // returns null.
            if (cursor.moveToNext()) {
                TypeDog c_fromDb = new TypeDog();
                c_fromDb.id = cursor.getInt(0);
                c_fromDb.name = cursor.getString(1);
                c_return = c_fromDb;
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c_return;
    }

    public ArrayList<TypeDog> get() {
        Cursor cursor = null;
        ArrayList<TypeDog> c_return = new ArrayList<>();
        try {
            cursor = provider.query(uri, new String[]{"c_id", "c_name"}, null, null, null);
            // moveToFirst is false on an empty result, so the list comes back empty rather than
            // null; an exception returns the rows collected so far.
            if (cursor.moveToFirst()) {
                do {
                    TypeDog c_fromDb = new TypeDog();
                    c_fromDb.id = cursor.getInt(0);
                    c_fromDb.name = cursor.getString(1);
                    c_return.add(c_fromDb);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c_return;
    }

    public int getTotalRowsinTable() {
        long l_count = 0;
        // The count(*) projection yields a single row whose first column holds the row count; the
        // getCount check covers a cursor with no rows.
        Cursor c_cursor = provider.query(uri, new String[]{"count(*)"}, null, null, null);
        if (c_cursor.getCount() == 0) {
            c_cursor.close();
            return 0;
        }
        c_cursor.moveToFirst();
        l_count = c_cursor.getInt(0);
        c_cursor.close();
        return (int) l_count;
    }

    public int delete() {
        // No selection is given, so every row is removed; the provider's delete result is
        // returned.
        return provider.delete(uri, null, null);
    }

}
