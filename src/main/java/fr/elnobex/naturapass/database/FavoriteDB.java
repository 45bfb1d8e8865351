/*
 * Stores publication favorites in tb_favorite through one CacheDatabaseProvider, whose
 * getCurrentUserId scopes the writes, the list reads and the single delete. add is an upsert: it
 * looks the id up with get and either inserts a full row or hands off to update, which rewrites
 * the columns of the row with that id owned by the current user. Every reader maps the same
 * 17-column projection onto PublicationFavorite by position, so the projection order and the
 * cursor indexes must change together. getTotalRowsinTable and the no-argument delete take no user
 * filter and act on the whole table.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.jaldalia.semprita.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class FavoriteDB {

    private static FavoriteDB db = null;

    private Uri uri;
    private CacheDatabaseProvider provider;

    private FavoriteDB() {
        this.uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_favorite");
        this.provider = new CacheDatabaseProvider();
    }

    public static FavoriteDB getInstance() {
        if (db == null) {
            db = new FavoriteDB();
        }
        return db;
    }

    public int add(PublicationFavorite tree) {
        int c_return = -1;
        ContentValues cv = new ContentValues();
        cv.put("c_id", tree.id);
        // The owner column comes from the provider, not from the bean, so whatever the favorite's
        // userId field holds, it is saved under the current user.
        cv.put("c_user_id", provider.getCurrentUserId());
        cv.put("c_name", tree.name);
        cv.put("c_legend", tree.legend);
        cv.put("c_color", tree.color);
        cv.put("c_tree", tree.category_tree);
        cv.put("c_card", tree.card_id);
        cv.put("c_animal", tree.animal);
        cv.put("c_specific", tree.specific);
        cv.put("c_sharing", tree.share);
        cv.put("c_category", tree.category_id);
        cv.put("c_attchments", tree.attachments);
        cv.put("c_groups", tree.groups);
        cv.put("c_hunts", tree.hunts);
        cv.put("c_default", tree.defaultTree);
        cv.put("c_shareusers", tree.shareUsers);
        // c_updated is written as 0 on both add and update, and the readers load it into
        // updateTime, so a favorite read back from this table reports 0 there.
        cv.put("c_updated", 0);

        // get filters on c_id only, so an id already stored for any user takes the update path,
        // and the result is then update's return value instead of a new row id.
        if (get(tree.id) == null) {
            // The last path segment of the returned URI is parsed as the row id; a segment such as
            // "12" gives 12, anything non-numeric gives -1.
            String id = provider.insert(uri, cv).getLastPathSegment();
            try {
                c_return = Integer.parseInt(id);
            } catch (Exception e) {
                c_return = -1;
            }
        } else {
            c_return = update(tree);
        }

        return c_return;
    }

    public int update(PublicationFavorite tree) {
        int i = -1;
        // c_id is not put, so the matched row keeps its key; every other column is overwritten
        // with the bean's values, and a null String field stores null.
        ContentValues cv = new ContentValues();
        // Like add, update writes the provider's current user id into c_user_id, so the row stays
        // with the current user.
        cv.put("c_user_id", provider.getCurrentUserId());
        cv.put("c_name", tree.name);
        cv.put("c_legend", tree.legend);
        cv.put("c_color", tree.color);
        cv.put("c_tree", tree.category_tree);
        cv.put("c_card", tree.card_id);
        cv.put("c_animal", tree.animal);
        cv.put("c_specific", tree.specific);
        cv.put("c_sharing", tree.share);
        cv.put("c_category", tree.category_id);
        cv.put("c_attchments", tree.attachments);
        cv.put("c_groups", tree.groups);
        cv.put("c_hunts", tree.hunts);
        cv.put("c_default", tree.defaultTree);
        cv.put("c_shareusers", tree.shareUsers);
        cv.put("c_updated", 0);

        try {
            // A row changes only when both its id and owner match; the provider's update result is
            // returned, or -1 if the call throws.
            i = provider.update(uri, cv, "c_id=? AND c_user_id=?", new String[]{tree.id + "", provider.getCurrentUserId() + ""});
        } catch (Exception e) {
            i = -1;
            e.printStackTrace();
        }

        return i;
    }

    public PublicationFavorite get(int idFavorite) {
        Cursor cursor = null;
        PublicationFavorite c_return = null;
        try {
            // This single lookup filters only on c_id, not on the user, so it can return a
            // favorite stored for another user; the first match is returned, and null when none
            // matches or the query throws.
            cursor = provider.query(uri, new String[]{"c_id", "c_user_id", "c_name", "c_legend", "c_color", "c_tree", "c_card",
                    "c_animal", "c_specific", "c_sharing", "c_category", "c_attchments", "c_updated",
                    "c_groups", "c_hunts", "c_default", "c_shareusers"}, "c_id=?", new String[]{idFavorite + ""}, null);
            if (cursor.moveToNext()) {
                PublicationFavorite c_fromDb = new PublicationFavorite();
                // Indexes follow the projection order: 12 is c_updated, read as a long, and 13 to
                // 16 are groups, hunts, default flag and shared users.
                c_fromDb.id = cursor.getInt(0);
                c_fromDb.userId = cursor.getInt(1);
                c_fromDb.name = cursor.getString(2);
                c_fromDb.legend = cursor.getString(3);
                c_fromDb.color = cursor.getInt(4);
                c_fromDb.category_tree = cursor.getString(5);
                c_fromDb.card_id = cursor.getInt(6);

                c_fromDb.animal = cursor.getInt(7);
                c_fromDb.specific = cursor.getInt(8);
                c_fromDb.share = cursor.getInt(9);
                c_fromDb.category_id = cursor.getInt(10);
                c_fromDb.attachments = cursor.getString(11);
                c_fromDb.updateTime = cursor.getLong(12);
                c_fromDb.groups = cursor.getString(13);
                c_fromDb.hunts = cursor.getString(14);
                c_fromDb.defaultTree = cursor.getInt(15);
                c_fromDb.shareUsers = cursor.getString(16);
                c_return = c_fromDb;
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return c_return;
    }

    public ArrayList<PublicationFavorite> get() {
        Cursor cursor = null;
        ArrayList<PublicationFavorite> c_return = new ArrayList<>();
        try {
            // Only the current user's rows are listed; an empty result gives an empty list and an
            // exception gives the rows read so far, never null.
            cursor = provider.query(uri, new String[]{"c_id", "c_user_id", "c_name", "c_legend", "c_color", "c_tree", "c_card",
                    "c_animal", "c_specific", "c_sharing", "c_category", "c_attchments", "c_updated",
                    "c_groups", "c_hunts", "c_default", "c_shareusers"}, "c_user_id=?", new String[]{provider.getCurrentUserId() + ""}, null);
            if (cursor.moveToFirst()) {
                do {
                    PublicationFavorite c_fromDb = new PublicationFavorite();
                    c_fromDb.id = cursor.getInt(0);
                    c_fromDb.userId = cursor.getInt(1);
                    c_fromDb.name = cursor.getString(2);
                    c_fromDb.legend = cursor.getString(3);
                    c_fromDb.color = cursor.getInt(4);
                    c_fromDb.category_tree = cursor.getString(5);
                    c_fromDb.card_id = cursor.getInt(6);
                    c_fromDb.animal = cursor.getInt(7);
                    c_fromDb.specific = cursor.getInt(8);
                    c_fromDb.share = cursor.getInt(9);
                    c_fromDb.category_id = cursor.getInt(10);
                    c_fromDb.attachments = cursor.getString(11);
                    c_fromDb.updateTime = cursor.getLong(12);
                    c_fromDb.groups = cursor.getString(13);
                    c_fromDb.hunts = cursor.getString(14);
                    c_fromDb.defaultTree = cursor.getInt(15);
                    c_fromDb.shareUsers = cursor.getString(16);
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

    public ArrayList<PublicationFavorite> getDefault() {
        Cursor cursor = null;
        ArrayList<PublicationFavorite> c_return = new ArrayList<>();
        try {
            // Same projection and mapping as the full list, narrowed to the current user's rows
            // whose c_default column equals 1.
            cursor = provider.query(uri, new String[]{"c_id", "c_user_id", "c_name", "c_legend", "c_color", "c_tree", "c_card",
                            "c_animal", "c_specific", "c_sharing", "c_category", "c_attchments", "c_updated",
                            "c_groups", "c_hunts", "c_default", "c_shareusers"},
                    "c_user_id=? AND c_default = 1", new String[]{provider.getCurrentUserId() + ""}, null);
            if (cursor.moveToFirst()) {
                do {
                    PublicationFavorite c_fromDb = new PublicationFavorite();
                    c_fromDb.id = cursor.getInt(0);
                    c_fromDb.userId = cursor.getInt(1);
                    c_fromDb.name = cursor.getString(2);
                    c_fromDb.legend = cursor.getString(3);
                    c_fromDb.color = cursor.getInt(4);
                    c_fromDb.category_tree = cursor.getString(5);
                    c_fromDb.card_id = cursor.getInt(6);
                    c_fromDb.animal = cursor.getInt(7);
                    c_fromDb.specific = cursor.getInt(8);
                    c_fromDb.share = cursor.getInt(9);
                    c_fromDb.category_id = cursor.getInt(10);
                    c_fromDb.attachments = cursor.getString(11);
                    c_fromDb.updateTime = cursor.getLong(12);
                    c_fromDb.groups = cursor.getString(13);
                    c_fromDb.hunts = cursor.getString(14);
                    c_fromDb.defaultTree = cursor.getInt(15);
                    c_fromDb.shareUsers = cursor.getString(16);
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
        // Counts rows of every user, since no selection is passed; an empty cursor returns 0.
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
        // Removes every favorite of every user, as no selection or user filter is passed.
        return provider.delete(uri, null, null);
    }

    public int delete(int idFavorite) {
        // Removes one favorite only when it belongs to the current user; the provider's delete
        // result is returned.
        return provider.delete(uri, "c_id=? AND c_user_id=?", new String[]{idFavorite + "", provider.getCurrentUserId() + ""});
    }
}
