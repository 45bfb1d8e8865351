/*
 * Keeps a per-user local cache of map items (CarteLocal rows in the tb_carte table) and reads them
 * back for map display. add and update copy a CarteLocal's fields into ContentValues, and the read
 * methods turn rows back into CarteLocal objects. Every read method asks for the same 21 columns
 * in the same order and maps cursor indexes 0–17 and 20 into the constructor, and 18–19 into
 * setters. Simple reads build a selection string and call provider.query on uri; the two filter
 * methods build a full SELECT DISTINCT and run it through provider.customQuery. Many statements
 * add c_user_id = provider.getCurrentUserId(), so what is visible depends on who is logged in when
 * each call runs.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.common.Logger;
import fr.jaldalia.semprita.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class PublicationDB {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static PublicationDB carteDB;
    /**
     * Table URI passed to every provider insert, query, update and delete call here; the two
     * filter methods name tb_carte directly in raw SQL instead.
     */
    private Uri uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_carte");
    /**
     * Provider object called directly in-process; besides running statements, it supplies
     * getCurrentUserId, which scopes inserts, updates, single deletes and most reads.
     */
    private CacheDatabaseProvider provider = new CacheDatabaseProvider();
    /**
     * Compared against c_user_id in getAllSignalementsOnMap when isMine is false, in place of the
     * current user's id.
     */
    public static final int DEFAULT_USER_ID = 9999999;

    /**
     * Private, so callers obtain the object only through getInstance.
     */
    private PublicationDB() {
    }

    /**
     * Turns a comma-separated string into the body of a SQL IN list. It splits on commas, trims
     * each item, leaves whole integers bare, quotes anything else with sqlEscapeString, and joins
     * the results with ", ". Example: "12, -3,ab" becomes 12, -3, 'ab'. An empty input yields one
     * empty item, which becomes ''. A null input throws, so callers check TextUtils.isEmpty first.
     */
    private static String toSqlList(String values) {
        StringBuilder list = new StringBuilder();
        for (String value : values.split(",")) {
            String item = value.trim();
            if (list.length() > 0) {
                list.append(", ");
            }
            // The regex accepts only an optional minus sign followed by digits, so "1.5" or "+4"
            // are quoted as text rather than left as numbers.
            list.append(item.matches("-?\\d+") ? item : DatabaseUtils.sqlEscapeString(item));
        }
        return list.toString();
    }

    /**
     * Builds a quoted LIKE pattern that matches any value containing the item wrapped in square
     * brackets. For example, "7" becomes '%[7]%', which matches "[3][7]". SQLite's LIKE treats
     * brackets literally, but % and _ inside the value still act as wildcards. Callers pass split
     * items untrimmed, so " 7" taken from "3, 7" produces '%[ 7]%'.
     */
    private static String toBracketedLike(String value) {
        return DatabaseUtils.sqlEscapeString("%[" + value + "]%");
    }

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static PublicationDB getInstance() {
        if (carteDB == null) {
            carteDB = new PublicationDB();
        }
        return carteDB;
    }

    /**
     * Inserts one row built from the given CarteLocal and returns the new id, parsed from the last
     * path segment of the Uri the provider returns. It returns -1 when that segment is not an
     * integer. It writes c_owner_name and c_text, which update leaves untouched.
     */
    public int add(CarteLocal carte) {
        Logger.i(PublicationDB.class.getCanonicalName(), "Add pub to local");
        ContentValues values = new ContentValues();
        values.put("c_id", carte.postId);
        // The row is tagged with whoever is logged in at insert time, not with any user id carried
        // by carte. Reads and deletes that filter on the current user will only find it under that
        // same user.
        values.put("c_user_id", provider.getCurrentUserId());
        values.put("c_owner_id", carte.ownerId);
        values.put("c_type", carte.type);
        values.put("c_lat", carte.lat);
        values.put("c_lon", carte.lon);
        values.put("c_legend", carte.legend);
        values.put("c_marker_picto", carte.picto);
        values.put("c_sharing", carte.sharing);
        values.put("c_groups", carte.groups);
        values.put("c_hunts", carte.hunts);
        values.put("c_shareusers", carte.sharedUsers);
        values.put("c_friend", carte.isSharingFriend);
        values.put("c_member", carte.isSharingMember);
        values.put("c_category_id", carte.category_id);
        values.put("c_updated", carte.updateTime);
        values.put("c_owner_name", carte.ownerName);
        values.put("c_text", carte.text);
        values.put("c_created", carte.createdTime);
        values.put("c_status", carte.status);
        values.put("c_object_type", carte.objectType);
        String objectid = provider.insert(uri, values).getLastPathSegment();
        // -1 stays the result if parseInt throws, for example on a non-numeric or null segment.
        // Integer.parseInt(null) throws NumberFormatException, which the empty catch swallows.
        int id = -1;
        try {
            id = Integer.parseInt(objectid);
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * Looks up one row by c_id for the current user and returns it as a CarteLocal, or null when
     * no row matches or any exception occurs. The selection uses ? placeholders, so both ids are
     * bound as arguments rather than spliced into the SQL.
     */
    public CarteLocal getCarteLocal(int carteId) {
        CarteLocal carteLocal = null;
        try {
            Cursor cursor = provider.query(uri,
                    new String[]{
                            "c_id",
                            "c_user_id",
                            "c_owner_id",
                            "c_type",
                            "c_lat",
                            "c_lon",
                            "c_legend",
                            "c_marker_picto",
                            "c_sharing",
                            "c_groups",
                            "c_hunts",
                            "c_friend",
                            "c_member",
                            "c_category_id",
                            "c_updated",
                            "c_owner_name",
                            "c_text",
                            "c_shareusers",
                            "c_object_type",
                            "c_status",
                            "c_created"
                    }, "c_id=? AND c_user_id =? ", new String[]{"" + carteId, "" + provider.getCurrentUserId()},
                    null);


            // On a new cursor, moveToNext moves to the first row. Only that row is used, even if
            // several rows share the same c_id and user.
            if (cursor.moveToNext()) {
                // Constructor arguments follow the projection order for indexes 0–17 and then jump
                // to 20 (c_created). Indexes 18 and 19 go through setters below, so reordering the
                // projection means changing every index here.
                carteLocal = new CarteLocal(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getString(3),

                        cursor.getDouble(4),
                        cursor.getDouble(5),
                        cursor.getString(6),
                        cursor.getString(7),

                        cursor.getInt(8),
                        cursor.getString(9),
                        cursor.getString(10),
                        cursor.getInt(11),

                        cursor.getInt(12),
                        cursor.getInt(13),
                        cursor.getLong(14),
                        cursor.getString(15),

                        cursor.getString(16),
                        cursor.getString(17),
                        cursor.getLong(20)
                );
                // Object type and status are not constructor arguments; they are filled in from
                // columns 18 and 19 once the object exists.
                carteLocal.setObjectType(cursor.getInt(18));
                carteLocal.setStatus(cursor.getInt(19));

            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            // Any exception, including a null cursor from the provider, is printed, and the method
            // then returns the null it started with.
            e.printStackTrace();
        }
        return carteLocal;
    }

    /**
     * Bounding-box read with two modes. When isMine is true, only the current user's rows are
     * returned, of any object type. Otherwise, rows of every user are returned, limited to
     * c_object_type 3. An optional text filter on c_search applies in both modes. The result is an
     * empty list when nothing matches.
     */
    public ArrayList<CarteLocal> getAllPublicationsOnMap(double latMin, double latMax, double lngMin, double lngMax, String queryText, boolean isMine) {
        String query;
        CarteLocal carteLocal;
        ArrayList<CarteLocal> listCarteLocal = new ArrayList<CarteLocal>();

        // BETWEEN is inclusive and needs min ≤ max; with latMin 46 and latMax 45, no row matches.
        // Doubles are appended with Java's Double.toString, so 0.0001 appears as 1.0E-4, which
        // SQLite still reads as a number.
        query = "(c_lat BETWEEN " + latMin + " AND " + latMax + ") AND (c_lon BETWEEN " + lngMin + " AND " + lngMax + ") ";
        if (isMine) {
            query += " AND (c_user_id = " + provider.getCurrentUserId() + ")";
        }
        if (!TextUtils.isEmpty(queryText)) {
            // Single quotes are doubled so that l'ours becomes '%l''ours%' inside the literal. %
            // and _ typed by the user still work as LIKE wildcards.
            query += " AND (c_search LIKE '%" + queryText.replace("'", "''") + "%')";
        }

        // This applies only to the non-mine case; the isMine branch above replaces it with the
        // user restriction.
        if (!isMine) {
            query += " AND (c_object_type =3)";
        }

        Logger.i(PublicationDB.class.getCanonicalName(), query);
        try {
            Cursor cursor = provider.query(uri,
                    new String[]{
                            "c_id",
                            "c_user_id",
                            "c_owner_id",
                            "c_type",
                            "c_lat",
                            "c_lon",
                            "c_legend",
                            "c_marker_picto",
                            "c_sharing",
                            "c_groups",
                            "c_hunts",
                            "c_friend",
                            "c_member",
                            "c_category_id",
                            "c_updated",
                            "c_owner_name",
                            "c_text",
                            "c_shareusers",
                            "c_object_type",
                            "c_status",
                            "c_created"
                    }, query
                    , null, null);
            // moveToFirst returns false on an empty result, so the loop body never runs and the
            // list stays empty.
            if (cursor.moveToFirst()) {
                do {
                    carteLocal = new CarteLocal(
                            cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getInt(2),
                            cursor.getString(3),

                            cursor.getDouble(4),
                            cursor.getDouble(5),
                            cursor.getString(6),
                            cursor.getString(7),

                            cursor.getInt(8),
                            cursor.getString(9),
                            cursor.getString(10),
                            cursor.getInt(11),

                            cursor.getInt(12),
                            cursor.getInt(13),
                            cursor.getLong(14),
                            cursor.getString(15),

                            cursor.getString(16),
                            cursor.getString(17),
                            cursor.getLong(20)
                    );

                    carteLocal.setObjectType(cursor.getInt(18));
                    carteLocal.setStatus(cursor.getInt(19));
                    listCarteLocal.add(carteLocal);

                    Logger.i(PublicationDB.class.getCanonicalName(), "carteLocal Id = " + carteLocal.postId + " lengend = " + carteLocal.legend);
                } while (cursor.moveToNext());
            }
            // The cursor is closed once every row has been copied into the list.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            // After an exception, the rows already added are still returned, so a failure mid-read
            // can yield a partial list.
            e.printStackTrace();
        }
        return listCarteLocal;
    }

    /**
     * Bounding-box read restricted to c_object_type 3. When isMine is true, it keeps the current
     * user's rows and can narrow them by a status bit mask. When isMine is false, it keeps rows
     * whose c_user_id is DEFAULT_USER_ID and whose c_sharing is 3. In that case status is ignored.
     */
    public ArrayList<CarteLocal> getAllSignalementsOnMap(double latMin, double latMax, double lngMin, double lngMax, int status, boolean isMine) {
        String query;
        CarteLocal carteLocal;
        ArrayList<CarteLocal> listCarteLocal = new ArrayList<CarteLocal>();

        query = "(c_lat BETWEEN " + latMin + " AND " + latMax + ") AND (c_lon BETWEEN " + lngMin + " AND " + lngMax + ") ";
        query += " AND (c_object_type =3)";

        if (isMine) {
            query += " AND (c_user_id = " + provider.getCurrentUserId() + ")";
            // A status of 0 or below adds no status clause, so all statuses pass.
            if (status > 0) {
                // status is a bit mask: one OR clause per set bit
                StringBuilder builder = new StringBuilder();
                // Seeding the group with 0 keeps it valid SQL however many OR terms follow.
                // Example: status 5 (bits 1 and 4) gives AND ( 0 OR c_status = 1 OR c_status = 4
                // ). A status with only bits above 16 set, such as 32, leaves AND ( 0 ), which no
                // row matches.
                builder.append(" AND ( 0 ");
                if ((status & 1) == 1) {
                    builder.append(" OR ");
                    builder.append("c_status");
                    builder.append(" = ");
                    builder.append(1);
                }
                if ((status & 2) == 2) {
                    builder.append(" OR ");
                    builder.append("c_status");
                    builder.append(" = ");
                    builder.append(2);
                }
                if ((status & 4) == 4) {
                    builder.append(" OR ");
                    builder.append("c_status");
                    builder.append(" = ");
                    builder.append(4);
                }
                if ((status & 8) == 8) {
                    builder.append(" OR ");
                    builder.append("c_status");
                    builder.append(" = ");
                    builder.append(8);
                }
                if ((status & 16) == 16) {
                    builder.append(" OR ");
                    builder.append("c_status");
                    builder.append(" = ");
                    builder.append(16);
                }
                builder.append(" ) ");
                query += builder.toString();
            }
        } else {
            // Without isMine, the current user's own rows are excluded and only rows stored under
            // DEFAULT_USER_ID are read.
            query += " AND (c_user_id = " + DEFAULT_USER_ID + ")";
        }
        if (!isMine) {
            // Added only in the non-mine case, so shared-state filtering never narrows the user's
            // own rows.
            query += " AND (c_sharing = 3 )";
        }
        Logger.i(PublicationDB.class.getCanonicalName(), query);
        // The WHERE clause is passed as selection with null arguments, so every value in it was
        // concatenated into the string above.
        try {
            Cursor cursor = provider.query(uri,
                    new String[]{
                            "c_id",
                            "c_user_id",
                            "c_owner_id",
                            "c_type",
                            "c_lat",
                            "c_lon",
                            "c_legend",
                            "c_marker_picto",
                            "c_sharing",
                            "c_groups",
                            "c_hunts",
                            "c_friend",
                            "c_member",
                            "c_category_id",
                            "c_updated",
                            "c_owner_name",
                            "c_text",
                            "c_shareusers",
                            "c_object_type",
                            "c_status",
                            "c_created"
                    }, query
                    , null, null);
            // Rows are mapped exactly as in getCarteLocal, one CarteLocal per cursor row, in
            // cursor order.
            if (cursor.moveToFirst()) {
                do {
                    carteLocal = new CarteLocal(
                            cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getInt(2),
                            cursor.getString(3),

                            cursor.getDouble(4),
                            cursor.getDouble(5),
                            cursor.getString(6),
                            cursor.getString(7),

                            cursor.getInt(8),
                            cursor.getString(9),
                            cursor.getString(10),
                            cursor.getInt(11),

                            cursor.getInt(12),
                            cursor.getInt(13),
                            cursor.getLong(14),
                            cursor.getString(15),

                            cursor.getString(16),
                            cursor.getString(17),
                            cursor.getLong(20)
                    );

                    carteLocal.setObjectType(cursor.getInt(18));
                    carteLocal.setStatus(cursor.getInt(19));
                    listCarteLocal.add(carteLocal);

                    Logger.i(PublicationDB.class.getCanonicalName(), "carteLocal Id = " + carteLocal.postId + " lengend = " + carteLocal.legend);
                } while (cursor.moveToNext());
            }
            // The cursor is closed only after the loop completes.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listCarteLocal;
    }

    /**
     * Get publications for map when the filter is applied
     */
    public ArrayList<CarteLocal> getAllPublicationsOnMapFilter(double latMin, double latMax, double lngMin, double lngMax, boolean isBroadcast, String myFriendsId, String group, String hunt, String queryText, long startDate, long endDate, int objectType) {
        // Builds a full SELECT DISTINCT over tb_carte for the current user within the bounding
        // box, then adds optional clauses in a fixed order: owner, group or hunt membership, text,
        // and date range. The resulting string goes to provider.customQuery, and any failure
        // yields the rows collected so far.
        CarteLocal carteLocal;
        ArrayList<CarteLocal> listCarteLocal = new ArrayList<CarteLocal>();

        StringBuilder sql = new StringBuilder();
        // DISTINCT drops rows that are identical across all 21 selected columns. The column list
        // repeats the projection order of the other reads so that the shared cursor indexes below
        // still line up.
        sql.append("SELECT DISTINCT ");
        sql.append("c_id");
        sql.append(",");
        sql.append("c_user_id");
        sql.append(",");
        sql.append("c_owner_id");
        sql.append(",");
        sql.append("c_type");
        sql.append(",");
        sql.append("c_lat");
        sql.append(",");
        sql.append("c_lon");
        sql.append(",");
        sql.append("c_legend");
        sql.append(",");
        sql.append("c_marker_picto");
        sql.append(",");
        sql.append("c_sharing");
        sql.append(",");
        sql.append("c_groups");
        sql.append(",");
        sql.append("c_hunts");
        sql.append(",");
        sql.append("c_friend");
        sql.append(",");
        sql.append("c_member");
        sql.append(",");
        sql.append("c_category_id");
        sql.append(",");
        sql.append("c_updated");
        sql.append(",");
        sql.append("c_owner_name");
        sql.append(",");
        sql.append("c_text");
        sql.append(",");
        sql.append("c_shareusers");
        sql.append(",");
        sql.append("c_object_type");
        sql.append(",");
        sql.append("c_status");
        sql.append(",");
        sql.append("c_created");

        sql.append(" FROM ");
        sql.append("tb_carte");

        sql.append(" WHERE ");

        // latitude longitude filter
        sql.append("(c_lat BETWEEN " + latMin + " AND " + latMax + ") AND (c_lon BETWEEN " + lngMin + " AND " + lngMax + ") ");
        sql.append(" AND ");
        // Unlike the owner clause, this user scope is unconditional: only rows cached under the
        // logged-in user are searched.
        sql.append("c_user_id = " + provider.getCurrentUserId());

        // isBroadcast filter
        if (isBroadcast || !TextUtils.isEmpty(myFriendsId)) {
            // Three cases, each opening a parenthesis. Broadcast alone gives c_owner_id = me.
            // Friends alone gives c_owner_id IN (friends). Both give IN (me, friends). Example: me
            // 5, friends "8,9", isBroadcast true produces ( c_owner_id IN (5, 8, 9) ).
            if (isBroadcast && TextUtils.isEmpty(myFriendsId)) {
                sql.append(" AND ");
                sql.append("( c_owner_id = " + provider.getCurrentUserId());
            } else if (!isBroadcast && !TextUtils.isEmpty(myFriendsId)) {
                sql.append(" AND ");
                sql.append("( c_owner_id IN (" + toSqlList(myFriendsId) + ")");
            } else if (isBroadcast && !TextUtils.isEmpty(myFriendsId)) {
                sql.append(" AND ");
                sql.append("( c_owner_id IN (" + provider.getCurrentUserId() + ", " + toSqlList(myFriendsId) + ")");
            }

            // Closes the parenthesis opened by whichever branch ran. The enclosing condition
            // guarantees that one of the three branches did run.
            sql.append(" ) ");

        }

        // group or hunt filter
        StringBuilder builder = new StringBuilder();
        // Each comma-separated group id becomes its own LIKE term on c_groups; the terms are ORed
        // together with the hunt terms below.
        if (!TextUtils.isEmpty(group)) {
            String[] strGroup = group.split(",");
            if (strGroup.length > 0) {
                for (int i = 0; i < strGroup.length; i++) {
                    builder.append(" OR ");
                    builder.append("c_groups");
                    builder.append(" LIKE ");
                    builder.append(toBracketedLike(strGroup[i]));
                }
            }
        }
        // Hunt ids are handled like group ids but matched against c_hunts.
        if (!TextUtils.isEmpty(hunt)) {
            String[] strHunt = hunt.split(",");
            if (strHunt.length > 0) {
                for (int i = 0; i < strHunt.length; i++) {
                    builder.append(" OR ");
                    builder.append("c_hunts");
                    builder.append(" LIKE ");
                    builder.append(toBracketedLike(strHunt[i]));
                }
            }
        }
        // The clause is added only if at least one term was built, with 0 as the seed so the
        // leading OR stays valid. Example: group "4", hunt "7" gives AND ( 0 OR c_groups LIKE
        // '%[4]%' OR c_hunts LIKE '%[7]%' ), so a row in either the group or the hunt matches.
        if (builder.length() > 0) {
            sql.append(" AND ( 0 ");
            sql.append(builder);
            sql.append(" ) ");
        }


        // Same c_search text filter as getAllPublicationsOnMap, with single quotes doubled.
        if (!TextUtils.isEmpty(queryText)) {
            sql.append(" AND (");
            sql.append("c_search");
            sql.append(" LIKE '%" + queryText.replace("'", "''") + "%')");
        }

        // A startDate of 0 or below disables date filtering. An endDate not after startDate turns
        // the range open-ended. Example: start 100, end 50 gives c_created >= 100. Start 100, end
        // 200 gives both bounds, inclusive.
        if (startDate > 0) {
            if (endDate <= startDate) {
                sql.append(" AND (c_created >= " + startDate + ")");
            } else {
                sql.append(" AND (c_created >= " + startDate + " AND c_created <= " + endDate + ")");
            }
        }

        // Prints the finished statement to standard output rather than through Logger.
        System.out.println(sql.toString());
        try {
            // customQuery receives the finished statement with no bind arguments.
            Cursor cursor = provider.customQuery(sql.toString());
            if (cursor.moveToFirst()) {
                do {
                    carteLocal = new CarteLocal(
                            cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getInt(2),
                            cursor.getString(3),

                            cursor.getDouble(4),
                            cursor.getDouble(5),
                            cursor.getString(6),
                            cursor.getString(7),

                            cursor.getInt(8),
                            cursor.getString(9),
                            cursor.getString(10),
                            cursor.getInt(11),

                            cursor.getInt(12),
                            cursor.getInt(13),
                            cursor.getLong(14),
                            cursor.getString(15),

                            cursor.getString(16),
                            cursor.getString(17),
                            cursor.getLong(20)
                    );

                    // Same constructor and setter mapping as in the other reads; the column list
                    // above must keep its order for these indexes.
                    carteLocal.setObjectType(cursor.getInt(18));
                    carteLocal.setStatus(cursor.getInt(19));
                    listCarteLocal.add(carteLocal);

                    Logger.i(PublicationDB.class.getCanonicalName(), "carteLocal Id = " + carteLocal.postId + " lengend = " + carteLocal.legend);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listCarteLocal;
    }

    /**
     * Works like getAllPublicationsOnMapFilter but fixes c_object_type to 3, adds a status bit
     * mask, and has no text filter. When an owner filter applies, group and hunt terms go inside
     * the same parenthesis as the owner test. A row then matches by owner OR by membership.
     * Example: isMine, me 5, group "4" gives ( c_owner_id = 5 OR c_groups LIKE '%[4]%' ).
     */
    public ArrayList<CarteLocal> getAllSignalementsOnMapFilter(double latMin, double latMax, double lngMin, double lngMax, boolean isMine, String myFriendsId, String group, String hunt, long startDate, long endDate, int status) {
        CarteLocal carteLocal;
        ArrayList<CarteLocal> listCarteLocal = new ArrayList<CarteLocal>();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT DISTINCT ");
        sql.append("c_id");
        sql.append(",");
        sql.append("c_user_id");
        sql.append(",");
        sql.append("c_owner_id");
        sql.append(",");
        sql.append("c_type");
        sql.append(",");
        sql.append("c_lat");
        sql.append(",");
        sql.append("c_lon");
        sql.append(",");
        sql.append("c_legend");
        sql.append(",");
        sql.append("c_marker_picto");
        sql.append(",");
        sql.append("c_sharing");
        sql.append(",");
        sql.append("c_groups");
        sql.append(",");
        sql.append("c_hunts");
        sql.append(",");
        sql.append("c_friend");
        sql.append(",");
        sql.append("c_member");
        sql.append(",");
        sql.append("c_category_id");
        sql.append(",");
        sql.append("c_updated");
        sql.append(",");
        sql.append("c_owner_name");
        sql.append(",");
        sql.append("c_text");
        sql.append(",");
        sql.append("c_shareusers");
        sql.append(",");
        sql.append("c_object_type");
        sql.append(",");
        sql.append("c_status");
        sql.append(",");
        sql.append("c_created");

        sql.append(" FROM ");
        sql.append("tb_carte");

        sql.append(" WHERE ");

        // latitude longitude filter
        sql.append("(c_lat BETWEEN " + latMin + " AND " + latMax + ") AND (c_lon BETWEEN " + lngMin + " AND " + lngMax + ") ");
        sql.append(" AND ");
        sql.append("c_user_id = " + provider.getCurrentUserId());
        sql.append(" AND ");
        sql.append(" (c_object_type =3) ");

        // isMine filter
        if (isMine || !TextUtils.isEmpty(myFriendsId)) {
            // The owner cases mirror the broadcast cases in the publication filter, with isMine in
            // place of isBroadcast.
            if (isMine && TextUtils.isEmpty(myFriendsId)) {
                sql.append(" AND ");
                sql.append("( c_owner_id = " + provider.getCurrentUserId());
            } else if (!isMine && !TextUtils.isEmpty(myFriendsId)) {
                sql.append(" AND ");
                sql.append("( c_owner_id IN (" + toSqlList(myFriendsId) + ")");
            } else if (isMine && !TextUtils.isEmpty(myFriendsId)) {
                sql.append(" AND ");
                sql.append("( c_owner_id IN (" + provider.getCurrentUserId() + ", " + toSqlList(myFriendsId) + ")");
            }
            // group filter
            if (!TextUtils.isEmpty(group)) {
                // These OR terms join the open owner parenthesis, so they widen the owner match
                // instead of narrowing it.
                String[] strGroup = group.split(",");
                if (strGroup.length > 0) {
                    for (int i = 0; i < strGroup.length; i++) {
                        sql.append(" OR ");
                        sql.append("c_groups");
                        sql.append(" LIKE ");
                        sql.append(toBracketedLike(strGroup[i]));
                    }
                }
            }
            // hunt filter
            if (!TextUtils.isEmpty(hunt)) {
                // Hunt terms are appended to the same open parenthesis, after the group terms.
                String[] strHunt = hunt.split(",");
                if (strHunt.length > 0) {
                    for (int i = 0; i < strHunt.length; i++) {
                        sql.append(" OR ");
                        sql.append("c_hunts");
                        sql.append(" LIKE ");
                        sql.append(toBracketedLike(strHunt[i]));
                    }
                }
            }

            // Closes the parenthesis opened by the owner branch that ran.
            sql.append(" ) ");
        } else {
            // group or hunt filter
            StringBuilder builder = new StringBuilder();
            // With no owner filter, group and hunt terms are collected separately and added as a
            // standalone OR group, as in getAllPublicationsOnMapFilter.
            if (!TextUtils.isEmpty(group)) {
                String[] strGroup = group.split(",");
                if (strGroup.length > 0) {
                    for (int i = 0; i < strGroup.length; i++) {
                        builder.append(" OR ");
                        builder.append("c_groups");
                        builder.append(" LIKE ");
                        builder.append(toBracketedLike(strGroup[i]));
                    }
                }
            }
            if (!TextUtils.isEmpty(hunt)) {
                String[] strHunt = hunt.split(",");
                if (strHunt.length > 0) {
                    for (int i = 0; i < strHunt.length; i++) {
                        builder.append(" OR ");
                        builder.append("c_hunts");
                        builder.append(" LIKE ");
                        builder.append(toBracketedLike(strHunt[i]));
                    }
                }
            }
            // This clause is skipped entirely when neither group nor hunt yields a term.
            if (builder.length() > 0) {
                sql.append(" AND ( 0 ");
                sql.append(builder);
                sql.append(" ) ");
            }
        }

        // Same date rule: a startDate of 0 or below disables filtering, and an endDate not after
        // startDate is ignored.
        if (startDate > 0) {
            if (endDate <= startDate) {
                sql.append(" AND (c_created >= " + startDate + ")");
            } else {
                sql.append(" AND (c_created >= " + startDate + " AND c_created <= " + endDate + ")");
            }
        }

        // Here the mask applies whatever isMine is, unlike getAllSignalementsOnMap. Example:
        // status 3 gives AND ( 0 OR c_status = 1 OR c_status = 2 ).
        if (status > 0) {
            // status is a bit mask: one OR clause per set bit
            StringBuilder builder = new StringBuilder();
            builder.append(" AND ( 0 ");
            if ((status & 1) == 1) {
                builder.append(" OR ");
                builder.append("c_status");
                builder.append(" = ");
                builder.append(1);
            }
            if ((status & 2) == 2) {
                builder.append(" OR ");
                builder.append("c_status");
                builder.append(" = ");
                builder.append(2);
            }
            if ((status & 4) == 4) {
                builder.append(" OR ");
                builder.append("c_status");
                builder.append(" = ");
                builder.append(4);
            }
            if ((status & 8) == 8) {
                builder.append(" OR ");
                builder.append("c_status");
                builder.append(" = ");
                builder.append(8);
            }
            if ((status & 16) == 16) {
                builder.append(" OR ");
                builder.append("c_status");
                builder.append(" = ");
                builder.append(16);
            }
            builder.append(" ) ");
            // The builder already holds its leading AND and closing parenthesis, so it is appended
            // as is.
            sql.append(builder);
        }

        System.out.println(sql.toString());
        try {
            // Runs the raw statement through customQuery, as in getAllPublicationsOnMapFilter.
            Cursor cursor = provider.customQuery(sql.toString());
            if (cursor.moveToFirst()) {
                do {
                    carteLocal = new CarteLocal(
                            cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getInt(2),
                            cursor.getString(3),

                            cursor.getDouble(4),
                            cursor.getDouble(5),
                            cursor.getString(6),
                            cursor.getString(7),

                            cursor.getInt(8),
                            cursor.getString(9),
                            cursor.getString(10),
                            cursor.getInt(11),

                            cursor.getInt(12),
                            cursor.getInt(13),
                            cursor.getLong(14),
                            cursor.getString(15),

                            cursor.getString(16),
                            cursor.getString(17),
                            cursor.getLong(20)
                    );

                    // Object type and status come from columns 18 and 19, as in every other read
                    // here.
                    carteLocal.setObjectType(cursor.getInt(18));
                    carteLocal.setStatus(cursor.getInt(19));
                    listCarteLocal.add(carteLocal);

                    Logger.i(PublicationDB.class.getCanonicalName(), "carteLocal Id = " + carteLocal.postId + " lengend = " + carteLocal.legend);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listCarteLocal;
    }

    public int delete(int idCarte) {
        // Deletes the row with this c_id only for the current user, using bound arguments. It
        // returns whatever count the provider reports.
        return provider.delete(uri, "c_id=? AND c_user_id =? ", new String[]{"" + idCarte, "" + provider.getCurrentUserId()});
    }

    public int delete() {
        // Passes neither a selection nor arguments, so no row condition is given — not even the
        // c_user_id scope that the single-row delete uses.
        return provider.delete(uri, null, null);
    }

    /**
     * Rewrites the stored columns of the row matching carte.postId and the current user, and
     * returns the provider's row count. That count is 0 when no row matches and -1 if the provider
     * throws. c_id, c_user_id, c_owner_name and c_text are not written, so those keep the values
     * set by add.
     */
    public int update(CarteLocal carte) {
        Logger.i(PublicationDB.class.getCanonicalName(), "Update pub to local");
        ContentValues values = new ContentValues();
        values.put("c_owner_id", carte.ownerId);
        values.put("c_type", carte.type);
        values.put("c_lat", carte.lat);
        values.put("c_lon", carte.lon);
        values.put("c_legend", carte.legend);
        values.put("c_marker_picto", carte.picto);
        values.put("c_sharing", carte.sharing);
        values.put("c_groups", carte.groups);
        values.put("c_hunts", carte.hunts);
        values.put("c_shareusers", carte.sharedUsers);
        values.put("c_friend", carte.isSharingFriend);
        values.put("c_member", carte.isSharingMember);
        values.put("c_category_id", carte.category_id);
        values.put("c_updated", carte.updateTime);
        values.put("c_created", carte.createdTime);
        values.put("c_status", carte.status);
        values.put("c_object_type", carte.objectType);
        int count = -1;
        try {
            // carte.postId selects the row here, so it must match a c_id stored under the current
            // user.
            count = provider.update(uri, values,
                    "c_id=? AND c_user_id=? ",
                    new String[]{"" + carte.postId, "" + provider.getCurrentUserId()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Bounding-box read for the current user, scoped to one hunt or group id. It returns an empty
     * list immediately when checkId is empty, so categoryId and queryText have no effect without
     * it. A type other than 107 or 106 adds no membership clause, leaving just the box and the
     * optional filters.
     */
    public ArrayList<CarteLocal> getAllPublicationsOnMap(double latMin, double latMax, double lngMin, double lngMax, String checkId, int type, String categoryId, String queryText) {
        String query;
        CarteLocal carteLocal;
        ArrayList<CarteLocal> listCarteLocal = new ArrayList<CarteLocal>();

        StringBuilder builder = new StringBuilder();
        builder.append("(c_lat BETWEEN " + latMin + " AND " + latMax + ") AND (c_lon BETWEEN " + lngMin + " AND " + lngMax + ") ");

        builder.append(" AND c_user_id = " + provider.getCurrentUserId());
        if (!TextUtils.isEmpty(checkId)) {
            // 107: hunt, 106: group
            if (type == 107) {
                builder.append(" AND ");
                builder.append("c_hunts");
                builder.append(" LIKE ");
                builder.append(toBracketedLike(checkId));
            } else if (type == 106) {
                builder.append(" AND ");
                builder.append("c_groups");
                builder.append(" LIKE ");
                builder.append(toBracketedLike(checkId));
            }

            // Category ids go through toSqlList, so "2,5" becomes c_category_id IN ( 2, 5 ), and a
            // non-numeric id is quoted.
            if (!TextUtils.isEmpty(categoryId)) {
                builder.append(" AND ");
                builder.append("c_category_id");
                builder.append(" IN ( " + toSqlList(categoryId) + " )");
            }

            // The text filter is the same doubled-quote c_search LIKE used in the other map reads.
            if (!TextUtils.isEmpty(queryText)) {
                builder.append(" AND (");
                builder.append("c_search");
                builder.append(" LIKE '%" + queryText.replace("'", "''") + "%')");
            }
        } else {
            // Returns before any query runs, giving the caller an empty list.
            return listCarteLocal;
        }
        query = builder.toString();
        Logger.i(PublicationDB.class.getCanonicalName(), query);
        try {
            // The finished WHERE clause is passed as selection with null arguments, so every value
            // in it was concatenated above.
            Cursor cursor = provider.query(uri,
                    new String[]{
                            "c_id",
                            "c_user_id",
                            "c_owner_id",
                            "c_type",
                            "c_lat",
                            "c_lon",
                            "c_legend",
                            "c_marker_picto",
                            "c_sharing",
                            "c_groups",
                            "c_hunts",
                            "c_friend",
                            "c_member",
                            "c_category_id",
                            "c_updated",
                            "c_owner_name",
                            "c_text",
                            "c_shareusers",
                            "c_object_type",
                            "c_status",
                            "c_created"
                    }, query
                    , null, null);
            if (cursor.moveToFirst()) {
                do {
                    carteLocal = new CarteLocal(
                            cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getInt(2),
                            cursor.getString(3),

                            cursor.getDouble(4),
                            cursor.getDouble(5),
                            cursor.getString(6),
                            cursor.getString(7),

                            cursor.getInt(8),
                            cursor.getString(9),
                            cursor.getString(10),
                            cursor.getInt(11),

                            cursor.getInt(12),
                            cursor.getInt(13),
                            cursor.getLong(14),
                            cursor.getString(15),

                            cursor.getString(16),
                            cursor.getString(17),
                            cursor.getLong(20)
                    );

                    carteLocal.setObjectType(cursor.getInt(18));
                    carteLocal.setStatus(cursor.getInt(19));
                    listCarteLocal.add(carteLocal);

                    Logger.i(PublicationDB.class.getCanonicalName(), "carteLocal Id = " + carteLocal.postId + " lengend = " + carteLocal.legend);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            // As in the other reads, an exception leaves whatever rows were already added in the
            // returned list.
            e.printStackTrace();
        }
        return listCarteLocal;
    }
}
