/*
 * Caches weapon brands as id and name rows in tb_weapon_brand through a CacheDatabaseProvider,
 * using one lazily created shared instance. It supports insert, update by id, lookup by id, full
 * listing, row count and delete-all, and its rows are not scoped to a user.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Brand;
import fr.jaldalia.semprita.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class WeaponBrandDB {
	private Uri uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_weapon_brand");
    private static WeaponBrandDB db = null;
    private CacheDatabaseProvider provider ;

    private WeaponBrandDB() {
        provider = new CacheDatabaseProvider();
    }

    public static WeaponBrandDB getInstance() {
        if (db == null) {
            db = new WeaponBrandDB();
        }
        return db;
    }

    /**
     * Returns the id parsed from the last path segment of the URI that insert returns, or -1 when
     * that segment is not a number.
     */
    public int add(Brand brand) {
 		int BrandId = -1;
		ContentValues values = new ContentValues();
		values.put("c_id", brand.id);
        values.put("c_name", brand.name);
		Uri resUri = provider.insert(uri, values);
		String lastPathSegment = resUri.getLastPathSegment();
		try {
			BrandId = Integer.parseInt(lastPathSegment);
		} catch (Exception e) {
		}
		
		return BrandId;
	}

    /**
     * Returns whatever provider.update returns for rows matching brand.id, or -1 if the call
     * throws; c_id is written back with the same value.
     */
    public int update(Brand brand) {
        int brandId = -1;
        ContentValues values = new ContentValues();
        values.put("c_id", brand.id);
        values.put("c_name", brand.name);
        try {
            brandId = provider.update(uri, values, "c_id" + "=?", new String[]{"" + brand.id});
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return brandId;
    }

    /**
     * Returns null when no row has this id; moveToNext on a fresh cursor lands on the first row.
     */
    public Brand get(int brandId) {

        Brand brand = null;
        try {
            Cursor cur = provider.query(uri, new String[]{"c_id", "c_name"}, "c_id" + "=?", new String[]{"" + brandId}, null);
            if (cur.moveToNext()) {
                brand = new Brand();
                brand.id = cur.getInt(0);
                brand.name = cur.getString(1);
            }
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return brand;
    }

    public ArrayList<Brand> get() {

        ArrayList<Brand> data = new ArrayList<>();
        try {
            Cursor cur;
            cur = provider.query(uri, new String[]{"c_id", "c_name"}, null, null, null);
            if (cur.moveToFirst()) {
                do {
                	Brand brand = new Brand();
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
	    // The count(*) projection yields a single row holding the total; the getCount check
	    // returns 0 if no row comes back.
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
