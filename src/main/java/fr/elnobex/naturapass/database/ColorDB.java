/*
 * Caches color entries (id, name and color string) in the tb_color table through a
 * CacheDatabaseProvider, converting ColorItem objects to and from rows. One lazily created
 * instance holds the table URI and the provider. Every method works on that one table. Reads catch
 * their errors and fall back to null or an empty list, while add and update report failure as -1.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.ColorItem;
import fr.jaldalia.semprita.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class ColorDB {

    private static ColorDB db;

    private Uri uri;
    private CacheDatabaseProvider provider;

    private ColorDB() {
        uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_color");
        provider = new CacheDatabaseProvider();
    }

    /**
     * Builds the instance on the first call and returns that same object afterwards, so every
     * caller shares one URI and one provider.
     */
    public static ColorDB getInstance() {
        if (db == null) {
            db = new ColorDB();
        }

        return db;
    }


    public int add(ColorItem colorItem) {
        ContentValues cv = new ContentValues();
        cv.put("c_id", colorItem.id);
        cv.put("c_name", colorItem.name);
        cv.put("c_color", colorItem.color);

        // The id is taken from the last path segment of the URI that insert returns. A URI ending
        // in /42 gives 42, and a segment that is not a number gives -1.
        Uri uri =  provider.insert(this.uri, cv);
        String path = uri.getLastPathSegment();

        int intColorId;

        try {
            intColorId = Integer.parseInt(path);
        } catch (Exception e) {
            intColorId = -1;
        }

        return intColorId;
    }

    public int update(ColorItem colorItem) {
        ContentValues cv = new ContentValues();
        cv.put("c_id", colorItem.id);
        cv.put("c_name", colorItem.name);
        cv.put("c_color", colorItem.color);

        int result;
        try {
            // The row is matched on c_id, with the id turned into a string for the selection
            // argument. The result is the provider's affected-row count, or -1 if the call throws.
            result = provider.update(uri, cv, "c_id=?", new String[]{colorItem.id + ""});
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    public ColorItem get(int colorId) {
        ColorItem colorItem = null;

        try {
            Cursor cursor = provider.query(uri,
                    new String[]{"c_id", "c_name", "c_color"},
                    "c_id=?",
                    new String[]{colorId + ""}, null);
            // Only the first matching row is read, and columns are taken by index in projection
            // order, so the projection and the indexes must change together. With no match or on
            // any exception the method returns null.
            if (cursor.moveToNext()) {
                colorItem = new ColorItem();
                colorItem.id = cursor.getInt(0);
                colorItem.name = cursor.getString(1);
                colorItem.color = cursor.getString(2);
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return colorItem;
    }

    public ArrayList<ColorItem> get() {

        ArrayList<ColorItem> arrColorItem = new ArrayList<>();

        try {
            Cursor cursor = provider.query(uri,
                    new String[]{"c_id", "c_name", "c_color"},
                    null,
                    null, null);
            // Walks every row of the unfiltered query in cursor order. An empty table or a failed
            // query yields an empty list.
            if (cursor.moveToFirst()) {
                do {
                    ColorItem colorItem = new ColorItem();
                    colorItem.id = cursor.getInt(0);
                    colorItem.name = cursor.getString(1);
                    colorItem.color = cursor.getString(2);
                    arrColorItem.add(colorItem);

                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return arrColorItem;
    }

    public int getTotalRowsinTable() {
        int totalNumber;
        Cursor cursor = provider.query(uri, new String[]{ "count(*)" } , null, null, null);
        // The count(*) projection returns one row holding the total, and the zero-row branch
        // covers a cursor with no rows. Exceptions from this query are not caught here.
        if (cursor.getCount() == 0) {
            totalNumber = 0;
            cursor.close();
        } else {
            cursor.moveToFirst();
            totalNumber = cursor.getInt(0);
            cursor.close();
        }
        return totalNumber;
    }


    public int delete() {
        // A null selection removes every row, and the provider's deleted-row count is returned.
        return provider.delete(uri, null, null);
    }

}
