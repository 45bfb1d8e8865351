/*
 * Caches graves as Sepulture records (cemetery id, coordinates, owner and timestamps) in tb_grave
 * through one CacheDatabaseProvider. add upserts: it checks the string id with get, inserts a new
 * row when absent, and otherwise calls update, which matches on id plus the current user. The list
 * reads are limited to getCurrentUserId, and getGraveOnMap narrows them further to a
 * latitude/longitude box. All readers share a seven-column projection and copy it by position into
 * the Sepulture setters, so the projection order and the cursor indexes must change together.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Sepulture;
import fr.elnobex.naturapass.common.Logger;
import fr.jaldalia.semprita.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class GraveDB {

    private static GraveDB db = null;

    private Uri uri;
    private CacheDatabaseProvider provider;

    private GraveDB() {
        this.uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_grave");
        this.provider = new CacheDatabaseProvider();
    }

    /**
     * The first call builds the instance; later calls return the same object, so all callers share
     * one uri and provider.
     */
    public static GraveDB getInstance() {
        if (db == null) {
            db = new GraveDB();
        }
        return db;
    }

    public int add(Sepulture sepulture) {
        int c_return = -1;
        ContentValues cv = new ContentValues();
        cv.put("c_id", sepulture.getId());
        cv.put("c_cemetery_id", sepulture.getCemeteryId());
        cv.put("c_lat", sepulture.getLat());
        cv.put("c_long", sepulture.getLon());
        // The owner is taken from the provider rather than from the bean, so every grave saved
        // here belongs to the current user.
        cv.put("c_user_id", provider.getCurrentUserId());
        cv.put("c_updated", sepulture.getUpdatedTime());
        cv.put("c_created", sepulture.getCreatedTime());
        // c_empty is set to 0 only on insert; update does not write it and no reader selects it.
        cv.put("c_empty", 0);
        // get matches on c_id alone, so an id present for any user sends this call to update, and
        // the result is then update's return value instead of a parsed row id.
        if (get(sepulture.getId()) == null) {
            // The last path segment of the returned URI is parsed as the row id; a non-numeric
            // segment yields -1.
            String id = provider.insert(uri, cv).getLastPathSegment();
            try {
                c_return = Integer.parseInt(id);
            } catch (Exception e) {
                c_return = -1;
            }
        } else {
            c_return = update(sepulture);
        }

        return (c_return);
    }

    public int update(Sepulture sepulture) {
        int i = -1;
        ContentValues cv = new ContentValues();
        // Every column except c_id and c_empty is rewritten, with the timestamps taken from the
        // bean as given.
        cv.put("c_cemetery_id", sepulture.getCemeteryId());
        cv.put("c_lat", sepulture.getLat());
        cv.put("c_long", sepulture.getLon());
        cv.put("c_user_id", provider.getCurrentUserId());
        cv.put("c_updated", sepulture.getUpdatedTime());
        cv.put("c_created", sepulture.getCreatedTime());
        try {
            // The row must match both the grave id and the current user; -1 is returned if the
            // provider throws.
            i = provider.update(uri, cv, "c_id=? AND c_user_id=?", new String[]{sepulture.getId() + "", provider.getCurrentUserId() + ""});
        } catch (Exception e) {
            i = -1;
            e.printStackTrace();
        }
        return i;
    }

    public Sepulture get(String id) {
        Cursor cursor = null;
        Sepulture serverResult = null;
        try {
            // The id is a String here; a null id becomes the text "null" through the
            // concatenation, and the selection then matches that text.
            cursor = provider.query(uri, new String[]{"c_id", "c_cemetery_id", "c_lat", "c_long", "c_user_id", "c_updated", "c_created"}, "c_id=?", new String[]{id + ""}, null);

            // Only the first matching row is mapped; with none, or on an exception, the method
            // returns null.
            if (cursor.moveToNext()) {
                Sepulture sepulture = new Sepulture();
                sepulture.setId(cursor.getString(0));
                sepulture.setCemeteryId(cursor.getString(1));
                sepulture.setLat(cursor.getDouble(2));
                sepulture.setLon(cursor.getDouble(3));
                sepulture.setUserId(cursor.getInt(4));
                sepulture.setUpdatedTime(cursor.getLong(5));
                sepulture.setCreatedTime(cursor.getLong(6));
                serverResult = sepulture;
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (serverResult);
    }

    public ArrayList<Sepulture> get() {
        Cursor cursor = null;
        ArrayList<Sepulture> serverResult = new ArrayList<Sepulture>();
        try {
            // Lists only the current user's graves; an empty result gives an empty list and an
            // exception gives the rows read so far.
            cursor = provider.query(uri, new String[]{"c_id", "c_cemetery_id", "c_lat", "c_long", "c_user_id", "c_updated", "c_created"},
                    "c_user_id=?", new String[]{provider.getCurrentUserId() + ""}, null);
            if (cursor.moveToFirst()) {
                do {
                    Sepulture sepulture = new Sepulture();
                    sepulture.setId(cursor.getString(0));
                    sepulture.setCemeteryId(cursor.getString(1));
                    sepulture.setLat(cursor.getDouble(2));
                    sepulture.setLon(cursor.getDouble(3));
                    sepulture.setUserId(cursor.getInt(4));
                    sepulture.setUpdatedTime(cursor.getLong(5));
                    sepulture.setCreatedTime(cursor.getLong(6));
                    serverResult.add(sepulture);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ((serverResult));
    }

    public ArrayList<Sepulture> getGraveOnMap(double latMin, double latMax, double longMin, double longMax) {
        ArrayList<Sepulture> entitiesForMap = new ArrayList<Sepulture>();
        // The bounds are written into the SQL text with Java's double formatting, and BETWEEN
        // includes both ends: latMin 45.1 and latMax 45.3 give "(c_lat BETWEEN 45.1 AND 45.3)",
        // matching 45.1 and 45.3 themselves. If longMin is greater than longMax, BETWEEN matches
        // no row.
        String where = "(c_lat BETWEEN " + latMin + " AND " + latMax + ") AND (c_long BETWEEN " + longMin + " AND " + longMax + ") ";
        where += " AND (c_user_id = " + provider.getCurrentUserId() + ")";
        // Logs the full selection text built above.
        Logger.i(PublicationDB.class.getCanonicalName(), where);
        Cursor cursor = null;
        try {
            // Selection arguments are null because all values, the user id included, are already
            // in the where text.
            cursor = provider.query(uri, new String[]{"c_id", "c_cemetery_id", "c_lat", "c_long", "c_user_id", "c_updated", "c_created"},
                    where, null, null);
            if (cursor.moveToFirst()) {
                do {
                    Sepulture sepulture = new Sepulture();
                    sepulture.setId(cursor.getString(0));
                    sepulture.setCemeteryId(cursor.getString(1));
                    sepulture.setLat(cursor.getDouble(2));
                    sepulture.setLon(cursor.getDouble(3));
                    sepulture.setUserId(cursor.getInt(4));
                    sepulture.setUpdatedTime(cursor.getLong(5));
                    sepulture.setCreatedTime(cursor.getLong(6));
                    entitiesForMap.add(sepulture);
                    // Logs the id of each grave as it is added to the result.
                    Logger.i(DefuntDB.class.getCanonicalName(), "Sepulture Id = " + sepulture.getId());
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ((entitiesForMap));
    }

}
