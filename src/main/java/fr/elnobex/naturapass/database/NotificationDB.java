/*
 * Stores notification records in a content-provider table and maps them to and from Notifications
 * beans. One lazily created instance owns a single DatabaseContentProvider, and every method uses
 * the same uri field except paging, which adds a limit to a local copy. On write, the bean's
 * formatted updated string becomes a long through DateUtils; on read, positive longs go back to
 * text with the same pattern, which lets getByOffset order rows by c_updated numerically. add is
 * an upsert keyed on c_id, where checkExistedRow picks insert or update. Query failures are
 * printed and swallowed, leaving null or whatever list was built so far.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.jaldalia.semprita.providers.DatabaseContentProvider;

import java.util.ArrayList;

public class NotificationDB {

    /**
     * Base table address shared by every method except getByOffset, which builds its own copy with
     * a limit.
     */
    private Uri uri = Uri.parse("content://fr.jaldalia.semprita.database/tb_notification");
    /**
     * Created once in the constructor; every insert, query, update and delete in this class goes
     * through it.
     */
    private DatabaseContentProvider provider;

    private static NotificationDB db = null;

    private NotificationDB() {
        provider = new DatabaseContentProvider();
    }

    /**
     * Returns the one shared instance, creating it on the first call; later calls reuse it and
     * therefore its provider.
     */
    public static NotificationDB getInstance() {
        if (db == null) {
            db = new NotificationDB();
        }
        return db;
    }

    /**
     * The result differs by path: on insert it is the numeric last segment of the returned row
     * uri, so a uri ending in /57 gives 57; when a row with this c_id already exists it is the
     * number of rows update changed, or -1 if update threw.
     */
    public int add(Notifications notification) {
        int iNotiID = -1;
        ContentValues initialValues = new ContentValues();

        initialValues.put("c_id", notification.getId());
        initialValues.put("c_content", notification.getContent());
        initialValues.put("c_link", notification.getLink());
        initialValues.put("c_read", notification.getReaded());
        // The updated string must match this pattern, the same one the read methods use to turn
        // the stored long back into text.
        initialValues.put("c_updated", DateUtils.dateTimeStringToLong("yyyy-MM-dd\'T\'HH:mm:ssZZZZ", notification.getUpdated()));
        initialValues.put("c_type", notification.getType());
        initialValues.put("c_send_id", notification.getSenderId());
        initialValues.put("c_send_fname", notification.getSenderFirstName());
        initialValues.put("c_send_lname", notification.getSendLastName());
        initialValues.put("c_send_usertag", notification.getSenderUserTag());
        initialValues.put("c_send_photo", notification.getSenderProfilePicture());
        initialValues.put("c_postid", notification.getPostId());
        // A count of zero means no row has this c_id yet; any higher count, duplicates included,
        // sends the bean to update, which rewrites every row with that id.
        if (checkExistedRow(notification.getId()) == 0) {
            iNotiID = -1;

            Uri notiiUri = provider.insert(uri, initialValues);
            String sUri = notiiUri.getLastPathSegment();

            try {
                iNotiID = Integer.parseInt(sUri);
            } catch (Exception e) {
                // not a numeric row id, keep -1
            }
        } else {
            iNotiID = update(notification);
        }
        return iNotiID;

    }

    /**
     * Sets only c_read to 1 for rows with this c_id and leaves the other columns alone; returns
     * the changed-row count, 0 when no row matches, or -1 if the update threw.
     */
    public int updateReadNotification(int notiID) {
        ContentValues values = new ContentValues();
        values.put("c_read", 1);
        int success;
        try {
            success = provider.update(uri, values, "c_id=?", new String[]{notiID + ""});
        } catch (Exception e) {
            success = -1;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Rewrites every column except c_id for rows whose c_id equals the bean's id; the id is used
     * only as the selection argument, so it cannot change here. Returns the changed-row count, 0
     * if none, or -1 on an exception.
     */
    public int update(Notifications notification) {
        int success = 0;
        ContentValues values = new ContentValues();

        values.put("c_content", notification.getContent());
        values.put("c_link", notification.getLink());
        values.put("c_read", notification.getReaded());
        values.put("c_updated", DateUtils.dateTimeStringToLong("yyyy-MM-dd\'T\'HH:mm:ssZZZZ", notification.getUpdated()));
        values.put("c_type", notification.getType());
        values.put("c_send_id", notification.getSenderId());
        values.put("c_send_fname", notification.getSenderFirstName());
        values.put("c_send_lname", notification.getSendLastName());
        values.put("c_send_usertag", notification.getSenderUserTag());
        values.put("c_send_photo", notification.getSenderProfilePicture());
        values.put("c_postid", notification.getPostId());
        try {
            success = provider.update(uri, values, "c_id=?", new String[]{notification.getId() + ""});
        } catch (Exception e) {
            success = -1;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Reads the first row with this c_id and returns null when no row matches or the query throws.
     * Cursor indexes follow the projection order, so adding or moving a column means shifting
     * every getX index below.
     */
    public Notifications get(int notificationID) {
        Notifications notification = null;
        Cursor mCursor = null;

        try {
            mCursor = provider.query(uri, new String[]{
                            "c_id",
                            "c_content",
                            "c_link",
                            "c_read",
                            "c_updated",
                            "c_type",
                            "c_send_id",
                            "c_send_fname",
                            "c_send_lname",
                            "c_send_usertag",
                            "c_send_photo",
                            "c_postid"
                    }, "c_id=?", new String[]{notificationID + ""},
                    null);

            // A fresh cursor sits before the first row, so moveToNext lands on the first match;
            // any further rows with the same id are ignored.
            if (mCursor.moveToNext()) {
                notification = new Notifications();
                notification.setId(mCursor.getInt(0));
                notification.setContent(mCursor.getString(1));
                notification.setLink(mCursor.getString(2));
                notification.setReaded(mCursor.getInt(3));
                long updated = mCursor.getLong(4);
                // A stored value of 0 or less leaves updated unset on the bean instead of
                // formatting it as a date.
                if (updated > 0) {
                    notification.setUpdated(DateUtils.longToStringDateTime("yyyy-MM-dd\'T\'HH:mm:ssZZZZ", updated));
                }
                notification.setType(mCursor.getString(5));
                notification.setSenderId(mCursor.getString(6));
                notification.setSenderFirstName(mCursor.getString(7));
                notification.setSendLastName(mCursor.getString(8));
                notification.setSenderUserTag(mCursor.getString(9));
                notification.setSenderProfilePicture(mCursor.getString(10));
                notification.setPostId(mCursor.getString(11));

            }
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notification;
    }



    /**
     * Returns one page of up to 20 notifications, newest c_updated first. For offset 40 the limit
     * value is "40, 20", SQLite's skip-then-count form, which asks for rows 41 to 60, so callers
     * step offset by 20 per page.
     */
    public ArrayList<Notifications> getByOffset(int offset) {
        ArrayList<Notifications> list = new ArrayList<Notifications>();
        Notifications notification = null;
        Cursor mCursor = null;
        // The page's limit goes on a local uri: the other queries keep the bare table address.
        Uri uri = Uri.parse("content://fr.jaldalia.semprita.database/tb_notification");
        uri = uri.buildUpon().appendQueryParameter("limit", offset + ", 20").build();

        try {
            mCursor = provider.query(uri, new String[]{
                            "c_id",
                            "c_content",
                            "c_link",
                            "c_read",
                            "c_updated",
                            "c_type",
                            "c_send_id",
                            "c_send_fname",
                            "c_send_lname",
                            "c_send_usertag",
                            "c_send_photo",
                            "c_postid"
                    }, null, null,
                    "c_updated DESC");

            // moveToFirst returns false on an empty result, so an empty page gives an empty list
            // rather than null.
            if (mCursor.moveToFirst()) {
                do {
                    notification = new Notifications();
                    notification.setId(mCursor.getInt(0));
                    notification.setContent(mCursor.getString(1));
                    notification.setLink(mCursor.getString(2));
                    notification.setReaded(mCursor.getInt(3));
                    long updated = mCursor.getLong(4);
                    if (updated > 0) {
                        notification.setUpdated(DateUtils.longToStringDateTime("yyyy-MM-dd\'T\'HH:mm:ssZZZZ", updated));
                    }
                    notification.setType(mCursor.getString(5));
                    notification.setSenderId(mCursor.getString(6));
                    notification.setSenderFirstName(mCursor.getString(7));
                    notification.setSendLastName(mCursor.getString(8));
                    notification.setSenderUserTag(mCursor.getString(9));
                    notification.setSenderProfilePicture(mCursor.getString(10));
                    notification.setPostId(mCursor.getString(11));
                    list.add(notification);
                } while (mCursor.moveToNext());
            }

            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
        } catch (Exception e) {
            // An exception part-way through the loop still returns the notifications added before
            // it.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns every notification whose c_read is 0, in whatever order the provider yields, since
     * no sort order is passed. Rows marked through updateReadNotification drop out of this list.
     */
    public ArrayList<Notifications> getNotReadedNotification() {
        ArrayList<Notifications> list = new ArrayList<Notifications>();
        Notifications notification = null;
        Cursor mCursor = null;

        try {
            mCursor = provider.query(uri, new String[]{
                            "c_id",
                            "c_content",
                            "c_link",
                            "c_read",
                            "c_updated",
                            "c_type",
                            "c_send_id",
                            "c_send_fname",
                            "c_send_lname",
                            "c_send_usertag",
                            "c_send_photo",
                            "c_postid"
                    }, "c_read=?", new String[]{String.valueOf(0)},
                    null);

            if (mCursor.moveToFirst()) {
                do {
                    notification = new Notifications();
                    notification.setId(mCursor.getInt(0));
                    notification.setContent(mCursor.getString(1));
                    notification.setLink(mCursor.getString(2));
                    notification.setReaded(mCursor.getInt(3));
                    long updated = mCursor.getLong(4);
                    if (updated > 0) {
                        notification.setUpdated(DateUtils.longToStringDateTime("yyyy-MM-dd\'T\'HH:mm:ssZZZZ", updated));
                    }
                    notification.setType(mCursor.getString(5));
                    notification.setSenderId(mCursor.getString(6));
                    notification.setSenderFirstName(mCursor.getString(7));
                    notification.setSendLastName(mCursor.getString(8));
                    notification.setSenderUserTag(mCursor.getString(9));
                    notification.setSenderProfilePicture(mCursor.getString(10));
                    notification.setPostId(mCursor.getString(11));
                    list.add(notification);
                } while (mCursor.moveToNext());
            }

            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Counts all rows with a count(*) projection. The aggregate yields one row, and the getCount
     * check returns 0 if the provider returns none.
     */
    public int getTotalRowsinTable() {
        int Count;
        Cursor c = provider.query(uri, new String[]{"count(*)"}, null, null,
                null);
        if (c.getCount() == 0) {
            Count = 0;
            c.close();
            return Count;
        } else {
            c.moveToFirst();
            Count = c.getInt(0);
            c.close();
        }
        return Count;
    }

    /**
     * Counts rows whose c_id equals the given id, whatever the parameter's name; add treats 0 as
     * absent and any other value as present.
     */
    public int checkExistedRow(int userID) {
        int Count;
        Cursor c = provider
                .query(uri, new String[]{"count(*)"},
                        "c_id=?",
                        new String[]{String.valueOf(userID)}, null);
        if (c.getCount() == 0) {
            Count = 0;
            c.close();
            return Count;
        } else {
            c.moveToFirst();
            Count = c.getInt(0);
            c.close();
        }
        return Count;
    }

    /**
     * Deletes with a null selection, so no row is filtered out, and returns the provider's count
     * of deleted rows.
     */
    public int delete() {
        return provider.delete(uri, null, null);
    }
}
