/*
 * Stores favorite addresses through a content provider and keeps them per user. It is reached
 * through a single lazily created instance. The owner column is always filled from the provider's
 * current user id. add works as an upsert: it looks the id up with get(int), then inserts or
 * delegates to update. Latitude and longitude arrive as strings, are stored as doubles, and come
 * back as strings rebuilt from those doubles.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.jaldalia.semprita.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class AddressDB {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static AddressDB db;
	private CacheDatabaseProvider provider;
	private Uri uri;

	private AddressDB() {
		uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_favorite_address");
		provider = new CacheDatabaseProvider();
	}

	public static AddressDB getInstance() {
		if (db == null)
			db = new AddressDB();
		return db;
	}


	public int add(AddressFavorite item) {

		ContentValues values = new ContentValues();
		// The row id comes from the caller's item, not from the provider.
		values.put("c_id", item.id);
		values.put("c_user_id", provider.getCurrentUserId());
		values.put("c_favorite", item.favorite ? 1 : 0);
		values.put("c_title", item.title);
		// parseDouble throws on a null or non-numeric coordinate, and add does not catch it, so
		// the exception reaches the caller.
		values.put("c_lat", Double.parseDouble(item.latitude));
		values.put("c_lon", Double.parseDouble(item.longitude));

		// The existence check matches c_id alone. Any existing row with that id sends the item to
		// update, whose filter also requires the current user.
		AddressFavorite itemSelect = get(item.id);

		if (itemSelect == null){
			Uri inserted = provider.insert(uri, values);
			// The insert result URI ends with the new row id. If it cannot be parsed, the method
			// returns -1.
			String lastPathSegment = inserted.getLastPathSegment();
			int id = -1;

			try {
				id = Integer.parseInt(lastPathSegment);
			} catch (Exception e) {
			}

			return id;

		}else
			return update(item);

	}


	public int update(AddressFavorite item) {

		ContentValues values = new ContentValues();
		values.put("c_user_id", provider.getCurrentUserId());
		values.put("c_favorite", item.favorite ? 1 : 0);
		values.put("c_title", item.title);
		values.put("c_lat", Double.parseDouble(item.latitude));
		values.put("c_lon", Double.parseDouble(item.longitude));

		try {
			// Matches both the id and the current user, and returns the number of rows changed; it
			// returns -1 if the provider throws.
			return provider.update(uri, values, "c_id=? AND c_user_id=?", new String[]{item.id + "", provider.getCurrentUserId() + ""});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;

	}

	/**
	 * Returns null when no row has this id or the query fails. The lookup does not filter by user.
	 */
	public AddressFavorite get(int id) {

		AddressFavorite item = null;

		try {
			Cursor cursor = provider.query(uri, new String[]{"c_id",
							"c_user_id",
							"c_favorite",
							"c_title",
							"c_lat",
							"c_lon"},
					"c_id=?",
					new String[]{String.valueOf(id)}, null);

			if (cursor.moveToNext()) {
				item = new AddressFavorite();
				item.id 		 = cursor.getInt(0);
				item.userId      = cursor.getInt(1);
				item.favorite   = cursor.getInt(2)==1? true:false;
				item.title      = cursor.getString(3);
				// Coordinates are rebuilt from doubles, so a stored 48.50 comes back as "48.5".
				item.latitude   = String.valueOf(cursor.getDouble(4));
				item.longitude  = String.valueOf(cursor.getDouble(5));
			}

			if (cursor != null && !cursor.isClosed())
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return item;
	}


	/**
	 * Returns only the current user's rows; the list is empty when none match or the query fails.
	 */
	public ArrayList<AddressFavorite> get() {

		ArrayList<AddressFavorite> list = new ArrayList<AddressFavorite>();

		try {
			Cursor cursor = provider.query(uri, new String[]{"c_id",
							"c_user_id",
							"c_favorite",
							"c_title",
							"c_lat",
							"c_lon"},
					"c_user_id=?", new String[]{String.valueOf(provider.getCurrentUserId())}, null);

			// Scroll throw the Cursor

			if (cursor.moveToFirst()) {
				do {
					AddressFavorite item = new AddressFavorite();
					item.id 		 = cursor.getInt(0);
					item.userId      = cursor.getInt(1);
					item.favorite    = cursor.getInt(2)==1;
					item.title       = cursor.getString(3);
					item.latitude    = String.valueOf(cursor.getDouble(4));
					item.longitude   = String.valueOf(cursor.getDouble(5));

					list.add(item);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}


	public int getTotalRowsinTable() {
		String counterQuery = "count(*)";

		// Uses count(*) as the only projected column, so the first cell of the single row holds
		// the total for all users.
		Cursor countCursor = provider.query(uri, new String[]{counterQuery}, null, null, null);

		if (countCursor.getCount() == 0) {
			countCursor.close();
			return 0;
		} else {
			countCursor.moveToFirst();
			int Count = countCursor.getInt(0);
			countCursor.close();
			return Count;
		}
	}

	public int delete() {
		// Null selection deletes every row in the table, for all users.
		return provider.delete(uri, null, null);
	}

	public int delete(int id) {
		// Deletes only when both the id and the current user match, and returns the number of rows
		// removed.
		return provider.delete(uri, "c_id=? AND c_user_id=?",  new String[]{id + "", provider.getCurrentUserId() + ""});
	}

}
