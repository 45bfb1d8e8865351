/*
 * Caches weapon calibres as id and name rows in tb_weapon_calibre through a CacheDatabaseProvider
 * behind one lazily created shared instance. Callers add, update by id, read one calibre or all of
 * them, count the rows, and clear the table; no user id is stored or filtered.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Calibre;
import fr.jaldalia.semprita.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class WeaponCalibreDB {
	private Uri uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_weapon_calibre");
    private static WeaponCalibreDB db = null;
    private CacheDatabaseProvider provider;

    private WeaponCalibreDB() {
        provider = new CacheDatabaseProvider();
    }

    public static WeaponCalibreDB getInstance() {
        if (db == null) {
            db = new WeaponCalibreDB();
        }
        return db;
    }


    /**
     * Returns the id parsed from the last path segment of the URI returned by insert, or -1 when
     * that segment does not parse as an integer.
     */
    public int add(Calibre calibre) {
 		int CalibreId = -1;
		ContentValues values = new ContentValues();
		values.put("c_id", calibre.id);
        values.put("c_name", calibre.name);
		Uri resUri = provider.insert(uri, values);
		String lastPathSegment = resUri.getLastPathSegment();
		try {
			CalibreId = Integer.parseInt(lastPathSegment);
		} catch (Exception e) {
		}
		
		return CalibreId;
	}

    /**
     * Matches on calibre.id and returns what provider.update reports, or -1 if the call throws.
     */
    public int update(Calibre calibre) {
        int calibreId = -1;
        ContentValues values = new ContentValues();
        values.put("c_id", calibre.id);
        values.put("c_name", calibre.name);
        try {
            calibreId = provider.update(uri, values, "c_id" + "=?", new String[]{"" + calibre.id});
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return calibreId;
    }

    /**
     * Returns null when no row has this id; a fresh cursor is positioned before its first row, so
     * moveToNext reads that row.
     */
    public Calibre get(int calibreId) {

        Calibre calibre = null;
        try {
            Cursor cur = provider.query(uri, new String[]{"c_id", "c_name"}, "c_id" + "=?", new String[]{"" + calibreId}, null);
            if (cur.moveToNext()) {
            	calibre = new Calibre();
                calibre.id = cur.getInt(0);
                calibre.name = cur.getString(1);
            }
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return calibre;
    }

    public ArrayList<Calibre> get() {

        ArrayList<Calibre> data = new ArrayList<>();
        try {
            Cursor cur;
            cur = provider.query(uri, new String[]{"c_id", "c_name"}, null, null, null);
            if (cur.moveToFirst()) {
                do {
                	Calibre brand = new Calibre();
                    brand.id = cur.getInt(0);
                    brand.name = cur.getString(1);

                    data.add(brand);
                } while (cur.moveToNext());
            }
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return data;
    }

 
    /**
	 * Get Rows From Table
	 */
	public int getTotalRowsinTable() { 
	    int totalRows = 0;
	    // Asks for count(*), so the answer arrives as the single column of one row; an empty
	    // cursor yields 0.
	    Cursor cur = provider.query(uri,new String[] {"count(*)"}, null, null, null);
	     
	    if (cur.getCount() == 0) {
	        cur.close();
	        return totalRows;
	    } 
	    cur.moveToFirst();
	    totalRows = cur.getInt(0);
	    cur.close();

	    return totalRows;
	}
	
	 /**
	 * Delete all rows
	 */
	public int delete() {
      return provider.delete(uri, null, null);
  }
	
}
