/*
 * Keeps a per-user local cache of group records in a table reached through a content provider,
 * converting between MesGroupItem objects and column values. Each read, update and single delete
 * is limited to rows whose c_user_id equals the provider's current user id, so the same group id
 * can sit once per user. Writes go through add, which checks for an existing row with get(int) and
 * then either inserts or delegates to update. All query methods share one fixed column order, and
 * the cursor index each setter reads depends on that order.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.jaldalia.semprita.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class GroupDB {
	/**
	 * Single shared instance, created lazily on the first getInstance call and kept for the life
	 * of the process.
	 */
	private static GroupDB _instance = null;
	/**
	 * Table address passed to every provider call; all methods here work on this one table.
	 */
	private Uri baseUri;
	/**
	 * The provider is constructed directly and called in-process rather than through a
	 * ContentResolver.
	 */
	private CacheDatabaseProvider provider;

	private GroupDB() {
		baseUri = Uri
				.parse("content://fr.jaldalia.semprita.cache.database/tb_group");
		provider = new CacheDatabaseProvider();
	}

	/**
	 * Returns the same GroupDB on every call after the first, so every caller shares one baseUri
	 * and provider.
	 */
	public static GroupDB getInstance() {
		if (_instance == null) {
			_instance = new GroupDB();
		}
		return _instance;
	}

	/**
	 * Returns a row id from the provider when a new row is inserted, but the count of updated rows
	 * when the group already exists, so callers cannot read both results the same way.
	 */
	public int add(MesGroupItem value) {
		int result = 0;
		ContentValues cv = new ContentValues();
		cv.put("c_id", value.getGroupID());
		cv.put("c_user_id", provider.getCurrentUserId());
		cv.put("c_name", value.getGroupName());
		cv.put("c_description", value.getDesc());
		cv.put("c_access", value.getAccess());
		// c_admin is a 0/1 flag derived from the subscriber access, kept next to the raw value in
		// c_subcriber_access so queries can filter on c_admin=1.
		cv.put("c_admin", (value.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) ? 1
				: 0);
		cv.put("c_allow_show", value.getAllowshow());
		cv.put("c_allow_add", value.getAllowAdd());
		cv.put("c_allow_chat_show",
				value.getAllowshowChat());
		cv.put("c_allow_chat_add",
				value.getAllowAddChat());
		cv.put("c_nb_member",
				value.getNbSubscribers());
		cv.put("c_defunt_id", value.getDefuntId());
		cv.put("c_photo", value.getPhoto());

		cv.put("c_subcriber_access",
				value.getSubscriberAccess());

		// First and last name are joined with one space into a single column; a null part becomes
		// the text "null" through string concatenation.
		cv.put("c_owner_name", value.getOwnerFirstName()
				+ " " + value.getOwnerLastName());
		cv.put("c_owner_photo",
				value.getOwnerUserPhoto());
		cv.put("c_owner_id", value.getOwnerId());
		// c_updated is written as 0 on every add and update, so the update time read back by the
		// get methods is 0 for rows written here.
		cv.put("c_updated", 0);
		cv.put("c_open", value.getIsOpen());
		cv.put("c_subscription", value.getSubscription());

		// An existence check against the current user's rows decides between insert and update,
		// which keeps one row per group id and user.
		MesGroupItem mesGroup = get(value.getGroupID());
		if (mesGroup == null) {
			Uri uri = provider.insert(baseUri, cv);
			// The inserted row id is taken from the last path segment of the returned URI; a
			// segment that is not an integer makes the result -1.
			String lastpath = uri.getLastPathSegment();
			try {
				result = Integer.parseInt(lastpath);
			} catch (Exception e) {
				result = -1;

			}
		} else {
			result = update(value);
		}

		return result;
	}

	/**
	 * Rewrites every cached column except c_id for the matching group and user; returns the
	 * affected row count, 0 when no row matches, or -1 if the provider throws.
	 */
	public int update(MesGroupItem item) {
		int result = -1;
		ContentValues cv = new ContentValues();
		cv.put("c_user_id", provider.getCurrentUserId());
		cv.put("c_name", item.getGroupName());
		cv.put("c_description", item.getDesc());
		cv.put("c_access", item.getAccess());
		cv.put("c_admin",
				(item.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) ? 1 : 0);
		cv.put("c_allow_show", item.getAllowshow());
		cv.put("c_allow_add", item.getAllowAdd());

		cv.put("c_allow_chat_show",
				item.getAllowshowChat());
		cv.put("c_allow_chat_add", item.getAllowAddChat());
		cv.put("c_nb_member",
				item.getNbSubscribers());
		cv.put("c_defunt_id", item.getDefuntId());
		cv.put("c_photo", item.getPhoto());
		cv.put("c_subcriber_access",
				item.getSubscriberAccess());

		cv.put("c_owner_name", item.getOwnerFirstName()
				+ " " + item.getOwnerLastName());
		cv.put("c_owner_photo", item.getOwnerUserPhoto());
		cv.put("c_owner_id", item.getOwnerId());
		cv.put("c_updated", 0);
		cv.put("c_open", item.getIsOpen());
		cv.put("c_subscription", item.getSubscription());

		try {
			result = provider.update(baseUri, cv,
					"c_id=? AND c_user_id=?",
					new String[] { "" + item.getGroupID(),
							"" + provider.getCurrentUserId() });

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Negative isOpen leaves c_open unchanged, while subscription is always written. Example:
	 * isOpen=-1, subscription=-1 writes only c_subscription=-1; isOpen=0, subscription=2 writes
	 * c_open=0, c_subscription=2 and c_subcriber_access=3.
	 */
	public int updatePaymentStatus(int groupID, int isOpen, int subscription) {
		int result = -1;
		ContentValues cv = new ContentValues();
		if (isOpen >= 0)
      cv.put("c_open", isOpen);
		cv.put("c_subscription", subscription);
		// Subscriber access is forced to 3 when the group is open (isOpen==1) or any non-negative
		// subscription is given, otherwise that column keeps its stored value.
		if (isOpen == 1 || subscription >= 0) {
      cv.put("c_subcriber_access", 3);
    }

		try {
			result = provider.update(baseUri, cv,
					"c_id=? AND c_user_id=?",
					new String[] { "" + groupID, "" + provider.getCurrentUserId() });

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Touches only c_subcriber_access, leaving c_admin as it was, so the two columns can disagree
	 * until the next add or update.
	 */
	public int updateAccessGroup(MesGroupItem item) {
		int result = -1;
		ContentValues cv = new ContentValues();
		cv.put("c_subcriber_access",
				item.getSubscriberAccess());

		try {
			result = provider.update(baseUri, cv,
					"c_id=? AND c_user_id=?",
					new String[] { "" + item.getGroupID(),
							"" + provider.getCurrentUserId() });

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns null both when no row matches and when the query throws; the exception is only
	 * printed.
	 */
	public MesGroupItem get(int id) {
		MesGroupItem result = null;
		try {
			Cursor cursor = provider.query(baseUri, new String[] {
					"c_id",
					"c_owner_id",
					"c_name",
					"c_description",
					"c_access",
					"c_admin",
					"c_allow_add",
					"c_allow_show",
					"c_nb_member",
					"c_updated",
					"c_allow_chat_add",
					"c_allow_chat_show",

					"c_defunt_id",
					"c_photo",

					"c_subcriber_access",
					"c_owner_name",
					"c_owner_photo",

					"c_open",
					"c_subscription" },
					"c_id=? AND c_user_id=?",
					new String[] { "" + id, "" + provider.getCurrentUserId() }, null);

			// Only the first matching row is read; group id and user id together are expected to
			// match at most one row.
			if (cursor.moveToNext()) {
				MesGroupItem gi = new MesGroupItem();

				gi.setGroupID(cursor.getInt(0));
				gi.setOwnerId(cursor.getInt(1));
				gi.setGroupName(cursor.getString(2));
				gi.setDesc(cursor.getString(3));
				gi.setAccess(cursor.getInt(4));
				gi.setIsAdmin(cursor.getInt(5));
				gi.setAllowAdd(cursor.getInt(6));
				gi.setAllowshow(cursor.getInt(7));
				gi.setNbSubscribers(cursor.getInt(8));
				gi.setUpdateTime(cursor.getLong(9));
				gi.setAllowAddChat(cursor.getInt(10));
				gi.setAllowshowChat(cursor.getInt(11));

				gi.setDefuntId(cursor.getString(12));
				gi.setPhoto(cursor.getString(13));
				gi.setSubscriberAccess(cursor.getInt(14));
				// c_owner_name holds the joined first and last name, and it is placed whole into
				// the first-name field.
				gi.setOwnerFirstName(cursor.getString(15));
				gi.setOwnerUserPhoto(cursor.getString(16));
				gi.setIsOpen(cursor.getInt(17));
				gi.setSubscription(cursor.getInt(18));

				result = gi;
			}

			// The cursor is closed only on the normal path; an exception thrown while reading rows
			// skips this close.
			if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns every cached group of the current user; the list is empty, never null, when there
	 * are no rows or the query fails.
	 */
	public ArrayList<MesGroupItem> get() {
		ArrayList<MesGroupItem> result = new ArrayList<MesGroupItem>();
		try {
			Cursor cursor = provider.query(baseUri, new String[] {
					"c_id",
					"c_owner_id",
					"c_name",
					"c_description",
					"c_access",
					"c_admin",
					"c_allow_add",
					"c_allow_show",
					"c_nb_member",
					"c_updated",
					"c_allow_chat_add",
					"c_allow_chat_show",

					"c_defunt_id",
					"c_photo",
					"c_subcriber_access",

					"c_owner_name",
					"c_owner_photo",

					"c_open",
					"c_subscription" },
					"c_user_id=?",
					new String[] { "" + provider.getCurrentUserId() }, null);

			// moveToFirst followed by do-while reads the first row before advancing, and skips the
			// loop entirely on an empty cursor.
			if (cursor.moveToFirst()) {
				do {
					MesGroupItem gi = new MesGroupItem();
					gi.setGroupID(cursor.getInt(0));
					gi.setOwnerId(cursor.getInt(1));
					gi.setGroupName(cursor.getString(2));
					gi.setDesc(cursor.getString(3));
					gi.setAccess(cursor.getInt(4));
					gi.setIsAdmin(cursor.getInt(5));
					gi.setAllowAdd(cursor.getInt(6));
					gi.setAllowshow(cursor.getInt(7));
					gi.setNbSubscribers(cursor.getInt(8));
					gi.setUpdateTime(cursor.getLong(9));
					gi.setAllowAddChat(cursor.getInt(10));
					gi.setAllowshowChat(cursor.getInt(11));
					gi.setDefuntId(cursor.getString(12));
					gi.setPhoto(cursor.getString(13));
					gi.setSubscriberAccess(cursor.getInt(14));

					gi.setOwnerFirstName(cursor.getString(15));
					gi.setOwnerUserPhoto(cursor.getString(16));
					gi.setIsOpen(cursor.getInt(17));
					gi.setSubscription(cursor.getInt(18));

					result.add(gi);
				} while (cursor.moveToNext());
			}

			if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Lists the current user's groups that share the given c_defunt_id value; the user id is
	 * placed into the selection text while the defunt id is bound as an argument.
	 */
	public ArrayList<MesGroupItem> getByDefuntId(String id) {
		ArrayList<MesGroupItem> result = new ArrayList<MesGroupItem>();

		try {
			String selection = "c_user_id="
					+ provider.getCurrentUserId() + " AND c_defunt_id=?";

			Cursor cursor = provider.query(baseUri, new String[] {
					"c_id",
					"c_owner_id",
					"c_name",
					"c_description",
					"c_access",
					"c_admin",
					"c_allow_add",
					"c_allow_show",
					"c_nb_member",
					"c_updated",
					"c_allow_chat_add",
					"c_allow_chat_show",

					"c_defunt_id",
					"c_photo",
					"c_subcriber_access",

					"c_owner_name",
					"c_owner_photo",

					"c_open",
					"c_subscription" }, selection,
					new String[] { "" + id }, null);

			if (cursor.moveToFirst()) {
				do {
					MesGroupItem gi = new MesGroupItem();
					gi.setGroupID(cursor.getInt(0));
					gi.setOwnerId(cursor.getInt(1));
					gi.setGroupName(cursor.getString(2));
					gi.setDesc(cursor.getString(3));
					gi.setAccess(cursor.getInt(4));
					gi.setIsAdmin(cursor.getInt(5));
					gi.setAllowAdd(cursor.getInt(6));
					gi.setAllowshow(cursor.getInt(7));
					gi.setNbSubscribers(cursor.getInt(8));
					gi.setUpdateTime(cursor.getLong(9));
					gi.setAllowAddChat(cursor.getInt(10));
					gi.setAllowshowChat(cursor.getInt(11));

					gi.setDefuntId(cursor.getString(12));
					gi.setPhoto(cursor.getString(13));
					gi.setSubscriberAccess(cursor.getInt(14));

					gi.setOwnerFirstName(cursor.getString(15));
					gi.setOwnerUserPhoto(cursor.getString(16));
					gi.setIsOpen(cursor.getInt(17));
					gi.setSubscription(cursor.getInt(18));

					result.add(gi);
				} while (cursor.moveToNext());
			}

			if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Substring match on the group name: "abc" becomes the pattern "%abc%". Any % or _ inside name
	 * also acts as a LIKE wildcard, and a null name searches for the text "null".
	 */
	public ArrayList<MesGroupItem> get(String name) {
		ArrayList<MesGroupItem> result = new ArrayList<MesGroupItem>();

		try {

			String grpName = "%" + name + "%";

			Cursor cursor = provider.query(baseUri, new String[] {
					"c_id",
					"c_owner_id",
					"c_name",
					"c_description",
					"c_access",
					"c_admin",
					"c_allow_add",
					"c_allow_show",
					"c_nb_member",
					"c_updated",
					"c_allow_chat_add",
					"c_allow_chat_show",

					"c_defunt_id",
					"c_photo",
					"c_subcriber_access",

					"c_owner_name",
					"c_owner_photo",

					"c_open",
					"c_subscription" },
					"c_user_id=? AND c_name LIKE ?",
					new String[] { "" + provider.getCurrentUserId(), grpName },
					null);

			if (cursor.moveToFirst()) {
				do {
					MesGroupItem gi = new MesGroupItem();
					gi.setGroupID(cursor.getInt(0));
					gi.setOwnerId(cursor.getInt(1));
					gi.setGroupName(cursor.getString(2));
					gi.setDesc(cursor.getString(3));
					gi.setAccess(cursor.getInt(4));
					gi.setIsAdmin(cursor.getInt(5));
					gi.setAllowAdd(cursor.getInt(6));
					gi.setAllowshow(cursor.getInt(7));
					gi.setNbSubscribers(cursor.getInt(8));
					gi.setUpdateTime(cursor.getLong(9));
					gi.setAllowAddChat(cursor.getInt(10));
					gi.setAllowshowChat(cursor.getInt(11));

					gi.setDefuntId(cursor.getString(12));
					gi.setPhoto(cursor.getString(13));
					gi.setSubscriberAccess(cursor.getInt(14));

					gi.setOwnerFirstName(cursor.getString(15));
					gi.setOwnerUserPhoto(cursor.getString(16));
					gi.setIsOpen(cursor.getInt(17));
					gi.setSubscription(cursor.getInt(18));

					result.add(gi);
				} while (cursor.moveToNext());
			}

			if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * forPost true keeps groups where the user is admin or may add content; false keeps those
	 * where the user is admin or may view it. Admin rows pass either filter.
	 */
	public ArrayList<MesGroupItem> get(boolean forPost) {
		ArrayList<MesGroupItem> result = new ArrayList<MesGroupItem>();
		String where = "";
		if (forPost) {
      where = "AND (c_admin=1 OR c_allow_add=1)";
    } else
    {
      where = "AND (c_admin=1 OR c_allow_show=1)";
    }

		try {
			Cursor cursor = provider.query(baseUri, new String[] {
					"c_id",
					"c_owner_id",
					"c_name",
					"c_description",
					"c_access",
					"c_admin",
					"c_allow_add",
					"c_allow_show",
					"c_nb_member",
					"c_updated",
					"c_allow_chat_add",
					"c_allow_chat_show",

					"c_defunt_id",
					"c_photo",
					"c_subcriber_access",

					"c_owner_name",
					"c_owner_photo",

					"c_open",
					"c_subscription" },
					"c_user_id=? " + where,
					new String[] { "" + provider.getCurrentUserId() }, null);

			if (cursor.moveToFirst()) {
				do {
					MesGroupItem gi = new MesGroupItem();
					gi.setGroupID(cursor.getInt(0));
					gi.setOwnerId(cursor.getInt(1));
					gi.setGroupName(cursor.getString(2));
					gi.setDesc(cursor.getString(3));
					gi.setAccess(cursor.getInt(4));
					gi.setIsAdmin(cursor.getInt(5));
					gi.setAllowAdd(cursor.getInt(6));
					gi.setAllowshow(cursor.getInt(7));
					gi.setNbSubscribers(cursor.getInt(8));
					gi.setUpdateTime(cursor.getLong(9));
					gi.setAllowAddChat(cursor.getInt(10));
					gi.setAllowshowChat(cursor.getInt(11));

					gi.setDefuntId(cursor.getString(12));
					gi.setPhoto(cursor.getString(13));
					gi.setSubscriberAccess(cursor.getInt(14));

					gi.setOwnerFirstName(cursor.getString(15));
					gi.setOwnerUserPhoto(cursor.getString(16));
					gi.setIsOpen(cursor.getInt(17));
					gi.setSubscription(cursor.getInt(18));

					result.add(gi);
				} while (cursor.moveToNext());
			}

			if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Counts the current user's cached groups; unlike the other reads, it has no try/catch, so
	 * provider failures reach the caller.
	 */
	public int getTotalRowsinTable() {

		Cursor cursor = provider.query(baseUri,
				new String[] { "count(*)" },
				"c_user_id=?",
				new String[] { "" + provider.getCurrentUserId() }, null);

		// A count(*) query normally yields one row, but an empty cursor is still treated as 0
		// before reading column 0.
		if (cursor.getCount() == 0) {
			cursor.close();
			return 0;
		}

		cursor.moveToFirst();

		int iNumResults = cursor.getInt(0);

		cursor.close();

		return iNumResults;
	}

	/**
	 * No selection is passed, so rows of every user are removed, not only the current user's;
	 * returns the provider's deleted-row count.
	 */
	public int deleteAll() {
		return provider.delete(baseUri, null, null);
	}

	/**
	 * Removes one group for the current user only; returns 0 if that user has no row with this id.
	 */
	public int delete(int id) {
		return provider.delete(baseUri, "c_id=? AND c_user_id=?",
				new String[] { "" + id, "" + provider.getCurrentUserId() });
	}
}
