/*
 * Keeps a local copy of a user's hunt lounges in two content-provider tables, tb_hunt and
 * tb_agenda, and maps each row to and from a MesLounges bean. Every hunt write or delete first
 * applies the same change to the agenda table, so both tables carry the same lounge ids. Each
 * query, update and delete, except deleteAll, is limited to rows whose c_user_id equals the
 * provider's current user, so the same lounge id can exist once per user. Dates are stored as
 * whole epoch seconds and turned back into strings on reading. Callers reach the single instance
 * through getInstance.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.common.DateUtils;
import fr.jaldalia.semprita.providers.CacheDatabaseProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class HuntDB {

    /**
     * The one shared instance, created on the first getInstance call and reused after that.
     */
    private static HuntDB db;
    /**
     * Content URI of the hunt table. The agenda methods build their own tb_agenda URI in a local
     * variable of the same name, which hides this field inside them.
     */
    private Uri uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_hunt");
    /**
     * Every insert, query, update and delete goes through this provider. It also supplies the
     * current user id that scopes the rows.
     */
    private CacheDatabaseProvider provider;

    private HuntDB() {
        provider = new CacheDatabaseProvider();
    }

    /**
     * Builds the instance only when none exists yet, so every caller after the first gets the same
     * object and the same provider.
     */
    public static HuntDB getInstance() {
        if (db == null) {
            db = new HuntDB();
        }
        return db;
    }

    /**
     * Upsert into the hunt table, keyed by lounge id and current user. Returns the new row id
     * taken from the inserted URI, the number of rows updated when the row already existed, or -1
     * if anything throws.
     */
    public int add(MesLounges lounge) {
        // Mirrors the lounge into tb_agenda before the hunt row is written. Its result is not
        // checked, so an agenda failure does not stop the hunt write.
        addAgenda(lounge);
        ContentValues values = new ContentValues();
        values.put("c_id", lounge.getLoungeId());
        values.put("c_user_id", provider.getCurrentUserId());
        values.put("c_name", lounge.getLoungeName());
        values.put("c_description", lounge.getDescription());
        values.put("c_admin", lounge.getIsAdmin());
        values.put("c_access", lounge.getAccess());
        values.put("c_nb_participant", lounge.getNbParticipants());
        // Parses the meeting string as milliseconds and divides by 1000, so the column holds whole
        // seconds. For example, 1500000 ms is stored as 1500. The get methods multiply by 1000
        // again when reading.
        values.put("c_start_date", DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", lounge.getMeetingDate()) / 1000);
        values.put("c_end_date", DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", lounge.getEndDate()) / 1000);
        values.put("c_meeting_address", lounge.getMeetingAddress());
        values.put("c_meeting_lat", lounge.getMeetingLatDouble());
        values.put("c_meeting_lon", lounge.getMeetingLonDouble());
        // Every write in this class resets c_updated to 0, whatever value the bean carries.
        values.put("c_updated", 0);
        values.put("c_allow_add", lounge.getAllowAdd());
        values.put("c_allow_show", lounge.getAllowshow());
        values.put("c_allow_chat_add", lounge.getAllowAddChat());
        values.put("c_allow_chat_show", lounge.getAllowshowChat());

        try {
            // Looks up an existing row first, so a repeated add never inserts a second row for the
            // same id and user. get returns null both when there is no row and when its query
            // fails.
            MesLounges loungeToUpdate = get(lounge.getLoungeId());
            if (loungeToUpdate == null) {
                // The provider returns a URI whose last path segment is parsed as the new row's
                // id. A missing or non-numeric segment throws and ends in the -1 branch.
                Uri inserted = provider.insert(uri, values);
                return Integer.parseInt(inserted.getLastPathSegment());
            }

            // The row already exists, so the same lounge goes through update, which also refreshes
            // the agenda copy a second time.
            return update(lounge);
        } catch (Exception e) {
            // An exception here is swallowed without a stack trace, unlike the other methods, and
            // the caller sees only -1.
            return -1;
        }

    }

    /**
     * Rewrites every hunt column except c_id for the row matching the lounge id and current user.
     * Returns the provider's count of changed rows: 0 when no such row exists, -1 on an exception.
     */
    public int update(MesLounges lounge) {
        // Refreshes the agenda copy first. Its return value is ignored, so a failed agenda update
        // still lets the hunt update run.
        updateAgenda(lounge);
        ContentValues values = new ContentValues();
        values.put("c_user_id", provider.getCurrentUserId());
        values.put("c_name", lounge.getLoungeName());
        values.put("c_description", lounge.getDescription());
        values.put("c_admin", lounge.getIsAdmin());
        values.put("c_access", lounge.getAccess());
        values.put("c_nb_participant", lounge.getNbParticipants());
        values.put("c_start_date", DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", lounge.getMeetingDate()) / 1000);
        values.put("c_end_date", DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", lounge.getEndDate()) / 1000);
        values.put("c_meeting_address", lounge.getMeetingAddress());
        values.put("c_meeting_lat", lounge.getMeetingLatDouble());
        values.put("c_meeting_lon", lounge.getMeetingLonDouble());
        values.put("c_updated", 0);
        values.put("c_allow_add", lounge.getAllowAdd());
        values.put("c_allow_show", lounge.getAllowshow());
        values.put("c_allow_chat_add", lounge.getAllowAddChat());
        values.put("c_allow_chat_show", lounge.getAllowshowChat());
        try {
            // The ids are bound as selection arguments, turned into strings by concatenating with
            // "", rather than written into the SQL text.
            return provider.update(
                    uri,
                    values,
                    "c_id=? AND c_user_id=?",
                    new String[]{lounge.getLoungeId() + "", provider.getCurrentUserId() + ""}
            );
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Reads the hunt row for this id and the current user. Returns null when there is no match or
     * the query throws.
     */
    public MesLounges get(int id) {
        MesLounges lounge = null;
        try {
            Cursor cursor = provider.query(uri, new String[]{
                            "c_id",
                            "c_user_id",
                            "c_name",
                            "c_description",
                            "c_admin",
                            "c_access",
                            "c_nb_participant",
                            "c_start_date",
                            "c_end_date",
                            "c_meeting_address",
                            "c_meeting_lat",
                            "c_meeting_lon",
                            "c_updated",
                            "c_allow_add",
                            "c_allow_show",
                            "c_allow_chat_add",
                            "c_allow_chat_show"
                    },
                    "c_id=? AND c_user_id =?",
                    new String[]{id + "", provider.getCurrentUserId() + ""}, null);

            // Only the first matching row is read. The column indexes below follow the order of
            // the projection array above, so adding or reordering a column means changing both
            // places.
            if (cursor.moveToNext()) {
                lounge = new MesLounges();
                lounge.setLoungeId(cursor.getInt(0));
                // The user id column is read as an int and stored on the bean as a string owner
                // id.
                lounge.setOwnerId(String.valueOf(cursor.getInt(1)));
                lounge.setLoungeName(cursor.getString(2));
                lounge.setDescription(cursor.getString(3));
                lounge.setIsAdmin(cursor.getInt(4));
                lounge.setAccess(cursor.getInt(5));
                lounge.setParticipation(cursor.getInt(6));
                // Stored seconds are multiplied by 1000 before formatting. A value of 0 or less,
                // which is also what getLong gives for a null column, leaves the meeting date
                // unset on the bean instead of formatting the epoch.
                long lTime = cursor.getLong(7);
                if (lTime > 0)
                    lounge.setMeetingDate(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", lTime * 1000));
                lTime = cursor.getLong(8);
                if (lTime > 0)
                    lounge.setEndDate(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", lTime * 1000));
                lounge.setMeetingAddress(cursor.getString(9));
                lounge.setMeetingLat(cursor.getDouble(10));
                lounge.setMeetingLon(cursor.getDouble(11));
                // c_updated is read back into the update time. Since every write stores 0 there,
                // rows written by this class give 0.
                lounge.setUpdateTime(cursor.getLong(12));
                lounge.setAllowAdd(cursor.getInt(13));
                lounge.setAllowshow(cursor.getInt(14));
                lounge.setAllowAddChat(cursor.getInt(15));
                lounge.setAllowshowChat(cursor.getInt(16));
            }
            // The cursor is closed only on this normal path. If an exception is thrown earlier,
            // the catch only prints the stack trace.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null here means either no row or a failed query, and callers such as add cannot tell the
        // two apart.
        return lounge;

    }

    /**
     * Lists the current user's hunt lounges whose stored end time is still in the future. Returns
     * an empty list when none match or the query fails.
     */
    public ArrayList<MesLounges> get() {
        ArrayList<MesLounges> loungesList = new ArrayList<MesLounges>();
        // getTimeInMillis gives epoch milliseconds whatever zone the Calendar is given, so the
        // zone does not change this value. Dividing by 1000 matches the seconds stored in
        // c_end_date.
        long currentTime = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris")).getTimeInMillis() / 1000;


        try {
            Cursor cursor = provider.query(uri, new String[]{
                            "c_id",
                            "c_user_id",
                            "c_name",
                            "c_description",
                            "c_admin",
                            "c_access",
                            "c_nb_participant",
                            "c_start_date",
                            "c_end_date",
                            "c_meeting_address",
                            "c_meeting_lat",
                            "c_meeting_lon",
                            "c_updated",
                            "c_allow_add",
                            "c_allow_show",
                            "c_allow_chat_add",
                            "c_allow_chat_show"
                    },
                    "c_end_date > ? AND c_user_id = ?",
                    new String[]{String.valueOf(currentTime), String
                            .valueOf(provider.getCurrentUserId())}, null);

            // moveToFirst returns false on an empty cursor, so the do-while body, which reads a
            // row before advancing, runs only when at least one row exists.
            if (cursor.moveToFirst()) {
                do {
                    MesLounges lounge = new MesLounges();
                    lounge.setLoungeId(cursor.getInt(0));
                    lounge.setOwnerId(String.valueOf(cursor.getInt(1)));
                    lounge.setLoungeName(cursor.getString(2));
                    lounge.setDescription(cursor.getString(3));
                    lounge.setIsAdmin(cursor.getInt(4));
                    lounge.setAccess(cursor.getInt(5));
                    lounge.setParticipation(cursor.getInt(6));
                    long lTime = cursor.getLong(7);
                    if (lTime > 0)
                        lounge.setMeetingDate(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", lTime * 1000));
                    lTime = cursor.getLong(8);
                    if (lTime > 0)
                        lounge.setEndDate(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", lTime * 1000));
                    lounge.setMeetingAddress(cursor.getString(9));
                    lounge.setMeetingLat(cursor.getDouble(10));
                    lounge.setMeetingLon(cursor.getDouble(11));
                    lounge.setUpdateTime(cursor.getLong(12));
                    lounge.setAllowAdd(cursor.getInt(13));
                    lounge.setAllowshow(cursor.getInt(14));
                    lounge.setAllowAddChat(cursor.getInt(15));
                    lounge.setAllowshowChat(cursor.getInt(16));
                    loungesList.add(lounge);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loungesList;

    }

    /**
     * Same as get(), but also keeps only rows whose name contains the given text, as matched by
     * SQL LIKE.
     */
    public ArrayList<MesLounges> get(String name) {
        ArrayList<MesLounges> loungesList = new ArrayList<MesLounges>();
        long currentTime = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris")).getTimeInMillis() / 1000;

        // Wraps the text in % wildcards so it can match anywhere in the name. For example "lac"
        // becomes "%lac%" and matches "Grand lac". A % or _ inside the name also acts as a LIKE
        // wildcard.
        String patterr = "%" + name + "%";
        try {
            Cursor cursor = provider.query(uri, new String[]{
                            "c_id",
                            "c_user_id",
                            "c_name",
                            "c_description",
                            "c_admin",
                            "c_access",
                            "c_nb_participant",
                            "c_start_date",
                            "c_end_date",
                            "c_meeting_address",
                            "c_meeting_lat",
                            "c_meeting_lon",
                            "c_updated",
                            "c_allow_add",
                            "c_allow_show",
                            "c_allow_chat_add",
                            "c_allow_chat_show"
                    },
                    "c_end_date > ? AND c_user_id = ? AND c_name LIKE ?",
                    new String[]{String.valueOf(currentTime), String.valueOf(provider.getCurrentUserId()), patterr}, null);

            if (cursor.moveToFirst()) {

                do {
                    MesLounges lounge = new MesLounges();
                    lounge.setLoungeId(cursor.getInt(0));
                    lounge.setOwnerId(String.valueOf(cursor.getInt(1)));
                    lounge.setLoungeName(cursor.getString(2));
                    lounge.setDescription(cursor.getString(3));
                    lounge.setIsAdmin(cursor.getInt(4));
                    lounge.setAccess(cursor.getInt(5));
                    lounge.setParticipation(cursor.getInt(6));
                    long lTime = cursor.getLong(7);
                    if (lTime > 0)
                        lounge.setMeetingDate(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", lTime * 1000));
                    lTime = cursor.getLong(8);
                    if (lTime > 0)
                        lounge.setEndDate(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", lTime * 1000));
                    lounge.setMeetingAddress(cursor.getString(9));
                    lounge.setMeetingLat(cursor.getDouble(10));
                    lounge.setMeetingLon(cursor.getDouble(11));
                    lounge.setUpdateTime(cursor.getLong(12));
                    lounge.setAllowAdd(cursor.getInt(13));
                    lounge.setAllowshow(cursor.getInt(14));
                    lounge.setAllowAddChat(cursor.getInt(15));
                    lounge.setAllowshowChat(cursor.getInt(16));
                    loungesList.add(lounge);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loungesList;

    }

    /**
     * Counts the current user's rows in the hunt table. Unlike the other readers, this has no
     * try/catch, so a provider exception reaches the caller.
     */
    public int getTotalRowsinTable() {
        Cursor cursor = provider.query(uri, new String[]{
                        "count(*)"
                },
                "c_user_id=?",
                new String[]{provider.getCurrentUserId() + ""},
                null
        );
        // A count(*) query normally returns one row. This guard still returns 0 without reading if
        // the cursor comes back empty.
        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        }
        cursor.moveToFirst();
        int number = cursor.getInt(0);
        cursor.close();
        return number;
    }

    /**
     * A null selection with null arguments deletes every hunt row, for all users, and leaves
     * tb_agenda untouched. Returns the number of rows removed.
     */
    public int deleteAll() {
        return provider.delete(uri, null, null);
    }

    /**
     * Removes the lounge from both tables for the current user. Only the hunt table's deleted-row
     * count is returned.
     */
    public int delete(int id) {
        // The agenda row is deleted first, and its count is discarded.
        deleteAgenda(id);
        return provider.delete(uri, "c_id=? AND c_user_id=?",
                new String[]{id + "", provider.getCurrentUserId() + ""});

    }


    /**
     * Agenda counterpart of get(): returns the current user's agenda lounges whose end time is
     * still ahead. It also reads subscriber access and photo, which the hunt table does not hold.
     */
    public ArrayList<MesLounges> getAllAgenda() {
        ArrayList<MesLounges> loungesList = new ArrayList<MesLounges>();
        // Local URI aimed at tb_agenda. It hides the hunt URI field for the rest of this method.
        Uri uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_agenda");
        long currentTime = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris")).getTimeInMillis() / 1000;


        try {
            Cursor cursor = provider.query(uri, new String[]{
                            "c_id",
                            "c_user_id",
                            "c_name",
                            "c_description",
                            "c_admin",
                            "c_access",
                            "c_nb_participant",
                            "c_start_date",
                            "c_end_date",
                            "c_meeting_address",
                            "c_meeting_lat",
                            "c_meeting_lon",
                            "c_updated",
                            "c_allow_add",
                            "c_allow_show",
                            "c_allow_chat_add",
                            "c_allow_chat_show",
                            "c_subscribers",
                            "c_photo"
                    },
                    "c_end_date > ? AND c_user_id = ?",
                    new String[]{String.valueOf(currentTime), String
                            .valueOf(provider.getCurrentUserId())}, null);


            if (cursor.moveToFirst()) {
                do {
                    MesLounges lounge = new MesLounges();
                    lounge.setLoungeId(cursor.getInt(0));
                    lounge.setOwnerId(String.valueOf(cursor.getInt(1)));
                    lounge.setLoungeName(cursor.getString(2));
                    lounge.setDescription(cursor.getString(3));
                    lounge.setIsAdmin(cursor.getInt(4));
                    lounge.setAccess(cursor.getInt(5));
                    lounge.setParticipation(cursor.getInt(6));
                    long lTime = cursor.getLong(7);
                    if (lTime > 0)
                        lounge.setMeetingDate(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", lTime * 1000));
                    lTime = cursor.getLong(8);
                    if (lTime > 0)
                        lounge.setEndDate(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", lTime * 1000));
                    lounge.setMeetingAddress(cursor.getString(9));
                    lounge.setMeetingLat(cursor.getDouble(10));
                    lounge.setMeetingLon(cursor.getDouble(11));
                    lounge.setUpdateTime(cursor.getLong(12));

                    lounge.setAllowAdd(cursor.getInt(13));
                    lounge.setAllowshow(cursor.getInt(14));

                    lounge.setAllowAddChat(cursor.getInt(15));
                    lounge.setAllowshowChat(cursor.getInt(16));

                    // Indexes 17 and 18 are the two agenda-only columns at the end of the
                    // projection, so the shared indexes 0 to 16 keep the same meaning as in the
                    // hunt readers.
                    lounge.setSubscriberAccess(cursor.getInt(17));

                    lounge.setPhoto(cursor.getString(18));


                    loungesList.add(lounge);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return loungesList;

    }


    /**
     * Reads a single agenda row for this id and the current user, including subscriber access and
     * photo. Returns null when none matches or the query throws. addAgenda uses it to choose
     * between insert and update.
     */
    public MesLounges getAgenda(int id) {
        Uri uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_agenda");
        MesLounges lounges = null;
        try {
            Cursor cursor = provider.query(uri, new String[]{
                            "c_id",
                            "c_user_id",
                            "c_name",
                            "c_description",
                            "c_admin",
                            "c_access",
                            "c_nb_participant",
                            "c_start_date",
                            "c_end_date",
                            "c_meeting_address",
                            "c_meeting_lat",
                            "c_meeting_lon",
                            "c_updated",
                            "c_allow_add",
                            "c_allow_show",
                            "c_allow_chat_add",
                            "c_allow_chat_show",
                            "c_subscribers",
                            "c_photo"
                    },
                    "c_id=? AND c_user_id =?",
                    new String[]{id + "", provider.getCurrentUserId() + ""}, null);

            if (cursor.moveToNext()) {
                lounges = new MesLounges();
                lounges.setLoungeId(cursor.getInt(0));
                lounges.setOwnerId(String.valueOf(cursor.getInt(1)));
                lounges.setLoungeName(cursor.getString(2));
                lounges.setDescription(cursor.getString(3));
                lounges.setIsAdmin(cursor.getInt(4));
                lounges.setAccess(cursor.getInt(5));
                lounges.setParticipation(cursor.getInt(6));
                long lTime = cursor.getLong(7);
                if (lTime > 0)
                    lounges.setMeetingDate(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", lTime * 1000));
                lTime = cursor.getLong(8);
                if (lTime > 0)
                    lounges.setEndDate(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", lTime * 1000));
                lounges.setMeetingAddress(cursor.getString(9));
                lounges.setMeetingLat(cursor.getDouble(10));
                lounges.setMeetingLon(cursor.getDouble(11));
                lounges.setUpdateTime(cursor.getLong(12));

                lounges.setAllowAdd(cursor.getInt(13));
                lounges.setAllowshow(cursor.getInt(14));

                lounges.setAllowAddChat(cursor.getInt(15));
                lounges.setAllowshowChat(cursor.getInt(16));

                lounges.setSubscriberAccess(cursor.getInt(17));

                lounges.setPhoto(cursor.getString(18));

            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lounges;
    }

    /**
     * Upsert into tb_agenda with the same columns as add plus subscriber access and photo. Returns
     * the new row id, the update count, or -1 on an exception.
     */
    public int addAgenda(MesLounges lounge) {
        Uri uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_agenda");

        ContentValues values = new ContentValues();
        values.put("c_id", lounge.getLoungeId());
        values.put("c_user_id", provider.getCurrentUserId());
        values.put("c_name", lounge.getLoungeName());
        values.put("c_description", lounge.getDescription());
        values.put("c_admin", lounge.getIsAdmin());
        values.put("c_access", lounge.getAccess());
        values.put("c_nb_participant", lounge.getNbParticipants());
        values.put("c_start_date", DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", lounge.getMeetingDate()) / 1000);
        values.put("c_end_date", DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", lounge.getEndDate()) / 1000);
        values.put("c_meeting_address", lounge.getMeetingAddress());
        values.put("c_meeting_lat", lounge.getMeetingLatDouble());
        values.put("c_meeting_lon", lounge.getMeetingLonDouble());
        values.put("c_updated", 0);
        values.put("c_allow_add", lounge.getAllowAdd());
        values.put("c_allow_show", lounge.getAllowshow());
        values.put("c_allow_chat_add", lounge.getAllowAddChat());
        values.put("c_allow_chat_show", lounge.getAllowshowChat());
        // These two values are written only to the agenda table. Hunt rows carry no subscriber or
        // photo column.
        values.put("c_subscribers", lounge.getSubscriberAccess());
        values.put("c_photo", lounge.getPhoto());
        try {
            // Checks for an existing agenda row, so add can call this for a lounge already
            // mirrored without creating a duplicate. Because a failed lookup also returns null, a
            // query error leads to an insert attempt.
            MesLounges loungeToUpdate = getAgenda(lounge.getLoungeId());
            if (loungeToUpdate == null) {
                Uri inserted = provider.insert(uri, values);
                return Integer.parseInt(inserted.getLastPathSegment());
            }

            return updateAgenda(lounge);
        } catch (Exception e) {
            return -1;
        }

    }

    /**
     * Rewrites every agenda column except c_id for the matching id and current user. Returns the
     * changed-row count, 0 when the row is absent, and -1 on an exception. It does not touch the
     * hunt table, while update calls it.
     */
    public int updateAgenda(MesLounges lounge) {
        ContentValues values = new ContentValues();
        Uri uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_agenda");
        values.put("c_user_id", provider.getCurrentUserId());
        values.put("c_name", lounge.getLoungeName());
        values.put("c_description", lounge.getDescription());
        values.put("c_admin", lounge.getIsAdmin());
        values.put("c_access", lounge.getAccess());
        values.put("c_nb_participant", lounge.getNbParticipants());
        values.put("c_start_date", DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", lounge.getMeetingDate()) / 1000);
        values.put("c_end_date", DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", lounge.getEndDate()) / 1000);
        values.put("c_meeting_address", lounge.getMeetingAddress());
        values.put("c_meeting_lat", lounge.getMeetingLatDouble());
        values.put("c_meeting_lon", lounge.getMeetingLonDouble());
        values.put("c_updated", 0);
        values.put("c_allow_add", lounge.getAllowAdd());
        values.put("c_allow_show", lounge.getAllowshow());
        values.put("c_allow_chat_add", lounge.getAllowAddChat());
        values.put("c_allow_chat_show", lounge.getAllowshowChat());
        values.put("c_subscribers", lounge.getSubscriberAccess());
        values.put("c_photo", lounge.getPhoto());

        try {
            return provider.update(
                    uri,
                    values,
                    "c_id=? AND c_user_id=?",
                    new String[]{lounge.getLoungeId() + "", provider.getCurrentUserId() + ""}
            );
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Deletes the agenda row for this id and current user and returns the number removed. delete
     * calls it before removing the hunt row, but it can also be called alone, leaving the hunt row
     * in place.
     */
    public int deleteAgenda(int id) {
        Uri uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_agenda");
        return provider.delete(uri, "c_id=? AND c_user_id=?",
                new String[]{id + "", provider.getCurrentUserId() + ""});

    }

}
