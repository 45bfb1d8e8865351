/*
 * Stores distributor records in the tb_distributor table through a CacheDatabaseProvider and reads
 * them back either by id or inside a latitude and longitude box. A record holds a name, an
 * address, contact details, a logo and coordinates. One lazily created instance holds the table
 * URI and the provider. Writes map Distributor getters to named columns, reads map cursor columns
 * back to setters by position, and read errors are caught so the result falls back to null or an
 * empty list.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Distributor;
import fr.jaldalia.semprita.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class DistributorDB {

    private static DistributorDB db;

    private Uri uri;
    private CacheDatabaseProvider provider;

    private DistributorDB() {
        uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_distributor");
        provider = new CacheDatabaseProvider();
    }

    /**
     * Creates the instance on the first call and then keeps returning it, so all callers share one
     * URI and one provider.
     */
    public static DistributorDB getInstance() {
        if (db == null) {
            db = new DistributorDB();
        }

        return db;
    }


    /**
     * Only eight columns are written. The brands, postal code, city, sharing, schedule and
     * update-time columns that the read methods request are not filled here.
     */
    public int add(Distributor distributor) {
        ContentValues cv = new ContentValues();
        cv.put("c_id", distributor.getId());
        cv.put("c_name", distributor.getName());
        cv.put("c_address", distributor.getAddress());
        cv.put("c_email", distributor.getEmail());
        cv.put("c_logo", distributor.getThubmnail());
        cv.put("c_tel", distributor.getTelephone());
        cv.put("c_lat", distributor.getLatitude());
        cv.put("c_lon", distributor.getLongitude());

        // The id is parsed from the last path segment of the returned URI. A URI ending in /15
        // yields 15, and a non-numeric segment yields -1.
        Uri uri =  provider.insert(this.uri, cv);
        String path = uri.getLastPathSegment();

        int intDistributorId;

        try {
            intDistributorId = Integer.parseInt(path);
        } catch (Exception e) {
            intDistributorId = -1;
        }

        return intDistributorId;
    }

    public int update(Distributor distributor) {
        // c_id is left out of the values because the row is chosen by the selection on getId(), so
        // the key itself is never rewritten. Returns the affected-row count, or -1 if the provider
        // call throws.
        ContentValues cv = new ContentValues();
        cv.put("c_name", distributor.getName());
        cv.put("c_address", distributor.getAddress());
        cv.put("c_email", distributor.getEmail());
        cv.put("c_logo", distributor.getThubmnail());
        cv.put("c_tel", distributor.getTelephone());
        cv.put("c_lat", distributor.getLatitude());
        cv.put("c_lon", distributor.getLongitude());

        int result;
        try {
            result = provider.update(uri, cv, "c_id=?", new String[]{distributor.getId() + ""});
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    public Distributor get(int distributorId) {
        Distributor distributor = null;

        try {
            Cursor cursor = provider.query(uri,
                    new String[]{"c_id", "c_name", "c_address", "c_email", "c_logo", "c_tel", "c_lat", "c_lon", "c_brands", "c_cp", "c_city", "c_sharing", "c_time_schedule", "c_updated"},
                    "c_id=?",
                    new String[]{distributorId + ""}, null);
            // Setter indexes 0 to 12 follow the projection order, so inserting a column into the
            // projection shifts every later index. Coordinates are read as strings. Returns null
            // when no row matches or on any exception.
            if (cursor.moveToNext()) {
                distributor = new Distributor();
                distributor.setId(cursor.getInt(0));
                distributor.setName(cursor.getString(1));
                distributor.setAddress(cursor.getString(2));
                distributor.setEmail(cursor.getString(3));
                distributor.setThubmnail(cursor.getString(4));
                distributor.setTelephone(cursor.getString(5));
                distributor.setLatitude(cursor.getString(6));
                distributor.setLongitude(cursor.getString(7));
                distributor.setBandJson(cursor.getString(8));
                distributor.setCp(cursor.getString(9));
                distributor.setCity(cursor.getString(10));
                distributor.setSharing(cursor.getInt(11));
                distributor.setTime_schedule(cursor.getString(12));
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

       return distributor;
    }

    public ArrayList<Distributor> get(double latTop, double latBottom, double lonLeft, double lonRight) {

        ArrayList<Distributor> arrDistributor = new ArrayList<>();

        // The filter text is built directly from the four doubles, with no selection arguments.
        // For latTop 43.5, latBottom 44.0, lonLeft 1.2 and lonRight 1.8 it reads "(c_lat BETWEEN
        // 43.5 AND 44.0) AND (c_lon BETWEEN 1.2 AND 1.8) ".
        StringBuilder querySelection = new StringBuilder();
        querySelection.append("(");
        querySelection.append("c_lat");
        // SQL BETWEEN x AND y matches a value only when x ≤ value ≤ y. So latTop must be the
        // smaller latitude, and likewise lonLeft the smaller longitude, or no row matches.
        querySelection.append(" BETWEEN ");
        querySelection.append(latTop);
        querySelection.append(" AND ");
        querySelection.append(latBottom);
        querySelection.append(")");

        querySelection.append(" AND ");

        querySelection.append("(");
        querySelection.append("c_lon");
        querySelection.append(" BETWEEN ");
        querySelection.append(lonLeft);
        querySelection.append(" AND ");
        querySelection.append(lonRight);
        querySelection.append(") ");

        try {
            Cursor cursor = provider.query(uri,
                    new String[]{"c_id", "c_name", "c_address", "c_email", "c_logo", "c_tel", "c_lat", "c_lon", "c_brands", "c_cp", "c_city", "c_sharing", "c_time_schedule", "c_updated"},
                    querySelection.toString(),
                    null, null);
            // Each row becomes a new Distributor, filled by position exactly as in get(int). An
            // empty result or a failed query returns an empty list.
            if (cursor.moveToFirst()) {
                do {
                    Distributor distributor = new Distributor();
                    distributor.setId(cursor.getInt(0));
                    distributor.setName(cursor.getString(1));
                    distributor.setAddress(cursor.getString(2));
                    distributor.setEmail(cursor.getString(3));
                    distributor.setThubmnail(cursor.getString(4));
                    distributor.setTelephone(cursor.getString(5));
                    distributor.setLatitude(cursor.getString(6));
                    distributor.setLongitude(cursor.getString(7));
                    distributor.setBandJson(cursor.getString(8));
                    distributor.setCp(cursor.getString(9));
                    distributor.setCity(cursor.getString(10));
                    distributor.setSharing(cursor.getInt(11));
                    distributor.setTime_schedule(cursor.getString(12));
                    arrDistributor.add(distributor);

                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return arrDistributor;
    }

    public int getTotalRowsinTable() {
        int totalNumber;
        Cursor cursor = provider.query(uri, new String[]{ "count(*)" } , null, null, null);
        // count(*) gives a single row holding the total, and the zero-row branch covers an empty
        // cursor. Query exceptions are not caught here.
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
        // A null selection deletes every distributor, and the deleted-row count is returned.
        return provider.delete(uri, null, null);
    }

}
