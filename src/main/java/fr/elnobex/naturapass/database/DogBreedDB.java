/*
 * Caches dog breeds as id and name pairs in the tb_dog_breed table through a
 * CacheDatabaseProvider, converting BreedDog objects to and from rows. A single lazily created
 * instance holds the URI and the provider. add returns the parsed new id and update returns the
 * affected-row count, with -1 signalling failure. Reads return null or an empty list when nothing
 * matches or an error occurs.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.BreedDog;
import fr.jaldalia.semprita.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class DogBreedDB {

    private static DogBreedDB db;

    private Uri uri;
    private CacheDatabaseProvider provider;

    private DogBreedDB() {
        uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_dog_breed");
        provider = new CacheDatabaseProvider();
    }

    /**
     * Builds the instance once and returns it on every later call.
     */
    public static DogBreedDB getInstance() {
        if (db == null) {
            db = new DogBreedDB();
        }

        return db;
    }


    public int add(BreedDog breedDog) {
        ContentValues cv = new ContentValues();
        cv.put("c_id", breedDog.id);
        cv.put("c_name", breedDog.name);

        // The new id comes from the last path segment of the insert URI. A URI ending in /7 gives
        // 7, and a non-numeric segment gives -1.
        Uri uri =  provider.insert(this.uri, cv);
        String path = uri.getLastPathSegment();

        int intBreedDogId;

        try {
            intBreedDogId = Integer.parseInt(path);
        } catch (Exception e) {
            intBreedDogId = -1;
        }

        return intBreedDogId;
    }

    public int update(BreedDog breedDog) {
        ContentValues cv = new ContentValues();
        cv.put("c_id", breedDog.id);
        cv.put("c_name", breedDog.name);

        int result;
        try {
            // The row is matched on c_id, and since c_id is also among the values it is rewritten
            // with the same id. Returns the affected-row count, or -1 on an exception.
            result = provider.update(uri, cv, "c_id=?", new String[]{breedDog.id + ""});
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    public BreedDog get(int breedDogId) {
        BreedDog breedDog = null;

        try {
            Cursor cursor = provider.query(uri,
                    new String[]{"c_id", "c_name"},
                    "c_id=?",
                    new String[]{breedDogId + ""}, null);
            // Reads only the first match, by column index in projection order. Returns null when
            // nothing matches or on any exception.
            if (cursor.moveToNext()) {
                breedDog = new BreedDog();
                breedDog.id = cursor.getInt(0);
                breedDog.name = cursor.getString(1);
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return breedDog;
    }

    public ArrayList<BreedDog> get() {

        ArrayList<BreedDog> arrBreedDog = new ArrayList<>();

        try {
            Cursor cursor = provider.query(uri,
                    new String[]{"c_id", "c_name"},
                    null,
                    null, null);
            // Collects every breed row in cursor order. An empty table or a failed query gives an
            // empty list.
            if (cursor.moveToFirst()) {
                do {
                    BreedDog breedDog = new BreedDog();
                    breedDog.id = cursor.getInt(0);
                    breedDog.name = cursor.getString(1);
                    arrBreedDog.add(breedDog);

                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return arrBreedDog;
    }

    public int getTotalRowsinTable() {
        int totalNumber;
        Cursor cursor = provider.query(uri, new String[]{ "count(*)" } , null, null, null);
        // The count(*) query returns one row with the total, or 0 when the cursor is empty.
        // Exceptions are not caught here.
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
        // With no selection every breed row is deleted, and the count of removed rows is returned.
        return provider.delete(uri, null, null);
    }

}
