/*
 * Reads and deletes map shapes in the cached tb_shape table through a CacheDatabaseProvider, and
 * scopes each query and the single-row delete to the provider's current user id. Queries return
 * either shapes whose stored center lies inside a viewport, optionally narrowed to one hunt or
 * group, or shapes whose stored bounding range overlaps the viewport and that pass sharing filters
 * built from flags and comma-separated id lists. Each row becomes a Shape or a subclass, gets its
 * raw bound JSON, and is passed to DataParseUtils.parseShapeBoundData before it is added to the
 * returned list. If a query throws, the stack trace is printed and the list built up to that point
 * is returned.
 */
package fr.elnobex.naturapass.database;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.CircleShape;
import fr.elnobex.naturapass.bean.PolygonShape;
import fr.elnobex.naturapass.bean.PolylineShape;
import fr.elnobex.naturapass.bean.RectangleShape;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.jaldalia.semprita.providers.CacheDatabaseProvider;

import java.util.ArrayList;

public class ShapeDB {


    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares one
     * provider.
     */
    private static ShapeDB shapeDB = null;
    /**
     * Content URI used by query and delete; getAllShapeOnMapFilter does not use it and names
     * tb_shape directly in raw SQL.
     */
    private Uri uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_shape");
    private CacheDatabaseProvider provider;


    private ShapeDB() {
        provider = new CacheDatabaseProvider();
    }

    public static ShapeDB getInstance() {
        if (shapeDB == null) {
            shapeDB = new ShapeDB();
        }
        return shapeDB;
    }


    /**
     * Arguments come as south-west latitude, north-east latitude, then the two longitudes. BETWEEN
     * needs the low bound first, so a viewport whose south-west longitude is greater than its
     * north-east one matches no rows.
     */
    public ArrayList<Shape> getAllShapeOnMap(double swLatitude, double neLatitude, double swLongitude, double neLongitude) {
        ArrayList<Shape> shapes = new ArrayList<>();
        // The bounds compare the stored center latitude and center longitude, and the doubles are
        // concatenated straight into the SQL text.
        String selection = "(" + "c_lat_center" + " BETWEEN " + swLatitude + " AND " + neLatitude + ") AND" +
                " (" + "c_lng_center" + " BETWEEN " + swLongitude + " AND " + neLongitude + ")" +
                " " + " AND " + "c_user_id" + " = " + provider.getCurrentUserId();
        Logger.i(ShapeDB.class.getCanonicalName(), selection);
        Cursor cur;
        try {
            // The fourteen projected columns fix the indexes read below, so adding or reordering a
            // column means shifting every getX index; a null sort order leaves row order to the
            // provider.
            cur = provider.query(uri, new String[]{"c_id", "c_owner_id", "c_type", "c_title", "c_description", "c_hunts", "c_groups", "c_friend", "c_member", "c_sharing", "c_data", "c_lat_center", "c_lng_center", "c_updated"}, selection, null, null);
            if (cur.moveToFirst()) {
                do {
                    // Builds a plain Shape and keeps the type only as a string. The hunts, groups,
                    // friend and member columns (indexes 5 to 8) are fetched but not copied here.
                    Shape shape = new Shape();

                    shape.setId(cur.getInt(0));
                    shape.setOwnerId(cur.getInt(1));

                    String type = cur.getString(2);
                    shape.setType(type);

                    shape.setTitle(cur.getString(3));
                    shape.setDescription(cur.getString(4));

                    shape.setSharing(cur.getInt(9));

                    shape.setBoundJson(cur.getString(10));

                    shape.setLatCenter(cur.getDouble(11));
                    shape.setLngCenter(cur.getDouble(12));
                    shape.setUpdated(cur.getString(13));

                    // Parses the bound JSON set just above, so setBoundJson must come before this
                    // call.
                    DataParseUtils.parseShapeBoundData(shape);

                    shapes.add(shape);
                } while (cur.moveToNext());
            }
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shapes;
    }

    /**
     * The argument order differs from the other overloads: south-west latitude, south-west
     * longitude, north-east latitude, north-east longitude. The method builds a complete SELECT
     * statement and runs it through customQuery instead of the content URI.
     */
    public ArrayList<Shape> getAllShapeOnMapFilter(double swLatitude, double swLongitude, double neLatitude, double neLongitude,
                                                   boolean discover, boolean addFriend, String huntIds, String groupIds, String authorIds) {
        ArrayList<Shape> shapes = new ArrayList<>();

        StringBuilder selectTotallyInside = new StringBuilder();
        // The column order matches the projection of the other queries, so the same cursor indexes
        // apply below; DISTINCT collapses rows that are identical in every column.
        selectTotallyInside.append("SELECT DISTINCT ").append("c_id").append(",").append("c_owner_id").append(",").append("c_type").append(",").append("c_title").append(",")
                .append("c_description").append(",").append("c_hunts").append(",").append("c_groups").append(",").append("c_friend").append(",").append("c_member").append(",")
                .append("c_sharing").append(",").append("c_data").append(",").append("c_lat_center").append(",").append("c_lng_center").append(",").append("c_updated");

        selectTotallyInside.append(" FROM ").append("tb_shape");
        // Overlap test per axis: either a viewport edge lies inside the shape's stored range, or a
        // shape edge lies inside the viewport. The shape range is written c_sw_* to c_ne_*.
        selectTotallyInside.append(" WHERE (( (" + swLatitude + " BETWEEN  c_sw_lat AND c_ne_lat) OR  (" + neLatitude + " BETWEEN  c_sw_lat AND c_ne_lat)" +
                " OR  (c_ne_lat BETWEEN " + swLatitude + " AND " + neLatitude + ")" +
                " OR  (c_sw_lat BETWEEN " + swLatitude + " AND " + neLatitude + ")) AND ( " +
                "(" + swLongitude + " BETWEEN c_sw_lng AND c_ne_lng)" +
                " OR  (" + neLongitude + " BETWEEN c_sw_lng AND c_ne_lng)" +
                " OR  (c_ne_lng BETWEEN " + swLongitude + " AND " + neLongitude + ")" +
                " OR  (c_sw_lng BETWEEN " + swLongitude + " AND " + neLongitude + ")))");

        // Filters by user before any sharing clause, so the sharing filters below only narrow this
        // user's cached rows.
        selectTotallyInside.append(" AND ").append("c_user_id").append(" = ").append(provider.getCurrentUserId());

        // With no flag and no authors, only group and hunt membership narrows the result. For
        // example, groupIds "4,9" appends " AND ( 0  OR c_groups LIKE '%[4]%' OR c_groups LIKE
        // '%[9]%' ) ". If both id lists are empty, no clause is added and every overlapping shape
        // of the user is returned.
        if (!discover && !addFriend && TextUtils.isEmpty(authorIds)) {
            StringBuilder shareWithGroupHunt = new StringBuilder();

            if (!TextUtils.isEmpty(groupIds)) {
                String[] groupIdArray = groupIds.split(",");
                if (groupIdArray.length > 0) {
                    for (int i = 0; i < groupIdArray.length; i++) {
                        // Each id is matched as a bracketed token inside the stored text, so "[4]"
                        // does not match "[14]". Single quotes are doubled so that the id stays
                        // inside the SQL string literal.
                        shareWithGroupHunt.append(" OR ").append("c_groups").append(" LIKE '%[").append(groupIdArray[i].replace("'", "''")).append("]%'");
                    }
                }
            }

            if (!TextUtils.isEmpty(huntIds)) {
                String[] huntIdArray = huntIds.split(",");
                if (huntIdArray.length > 0) {
                    for (int i = 0; i < huntIdArray.length; i++) {
                        shareWithGroupHunt.append(" OR ").append("c_hunts").append(" LIKE '%[").append(huntIdArray[i].replace("'", "''")).append("]%'");
                    }
                }
            }

            if (shareWithGroupHunt.length() > 0) {
                // The leading 0 starts the OR chain as false, so a row passes only when at least
                // one LIKE matches.
                selectTotallyInside.append(" AND ( 0 ").append(shareWithGroupHunt).append(" ) ");
            }

        } else {
            // Each of these seven branches opens a parenthesis that is closed after the id loops.
            // Together they cover every combination of the three conditions except the one handled
            // above, so the parenthesis is always opened. Group and hunt matches are then ORed
            // inside it and widen the result. For example, discover with groupIds "4" gives " AND
            // ( c_owner_id = <user> OR c_groups LIKE '%[4]%' ) ".
            if (discover && !addFriend && TextUtils.isEmpty(authorIds)) {
                selectTotallyInside.append(" AND ( ").append("c_owner_id").append(" = ").append(provider.getCurrentUserId());
            } else if (!discover && addFriend && TextUtils.isEmpty(authorIds)) {
                // Friend-shared shapes count here only when someone other than the current user
                // owns them.
                selectTotallyInside.append(" AND ( (").append("c_friend").append(" = 1 ").append("AND ").append("c_owner_id").append(" != ").append(provider.getCurrentUserId()).append(")");
            } else if (!discover && !addFriend && !TextUtils.isEmpty(authorIds)) {
                // Author ids pass through toIdList, so only numeric entries reach the IN list.
                selectTotallyInside.append(" AND ( ").append("c_owner_id").append(" IN (").append(toIdList(authorIds)).append(")");
            } else if (discover && addFriend && TextUtils.isEmpty(authorIds)) {
                selectTotallyInside.append(" AND ( ").append("c_friend").append(" = 1");
            } else if (discover && !addFriend && !TextUtils.isEmpty(authorIds)) {
                // Discover adds the current user's own id in front of the requested authors.
                selectTotallyInside.append(" AND ( ").append("c_owner_id").append(" IN (").append(provider.getCurrentUserId()).append(", ").append(toIdList(authorIds)).append(")");
            } else if (!discover && addFriend && !TextUtils.isEmpty(authorIds)) {
                selectTotallyInside.append(" AND ( (").append("c_friend").append(" = 1 ").append("AND ").append("c_owner_id").append(" != ").append(provider.getCurrentUserId()).append(")")
                        .append(" OR ").append("c_owner_id").append(" IN (").append(toIdList(authorIds)).append(")");
            } else if (discover && addFriend && !TextUtils.isEmpty(authorIds)) {
                selectTotallyInside.append(" AND ( ").append("c_friend").append(" = 1").append(" OR ").append("c_owner_id").append(" IN (").append(toIdList(authorIds)).append(")");
            }

            if (!TextUtils.isEmpty(groupIds)) {
                String[] groupIdArray = groupIds.split(",");
                if (groupIdArray.length > 0) {
                    for (int i = 0; i < groupIdArray.length; i++) {
                        selectTotallyInside.append(" OR ").append("c_groups").append(" LIKE '%[").append(groupIdArray[i].replace("'", "''")).append("]%'");
                    }
                }
            }

            if (!TextUtils.isEmpty(huntIds)) {
                String[] huntIdArray = huntIds.split(",");
                if (huntIdArray.length > 0) {
                    for (int i = 0; i < huntIdArray.length; i++) {
                        selectTotallyInside.append(" OR ").append("c_hunts").append(" LIKE '%[").append(huntIdArray[i].replace("'", "''")).append("]%'");
                    }
                }
            }
            // Closes the parenthesis opened by the flag branch, after the group and hunt ORs, so
            // those ORs stay grouped with it and do not escape the viewport and user conditions.
            selectTotallyInside.append(" ) ");
        }
        Cursor cur;
        Logger.i(ShapeDB.class.getCanonicalName(), selectTotallyInside.toString());
        try {
            // The SQL text runs as built, with no bound arguments; a failure here is caught below
            // and yields an empty list.
            cur = provider.customQuery(selectTotallyInside.toString());

            if (cur.moveToFirst()) {
                do {
                    Shape shape;
                    String type = cur.getString(2);

                    // The type string, compared without regard to case, picks the subclass; any
                    // value other than circle, rectangle or polygon becomes a PolylineShape.
                    if (type.equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
                        shape = new CircleShape();
                    } else if (type.equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
                        shape = new RectangleShape();
                    } else if (type.equalsIgnoreCase(Shape.TYPE_POLYGON)) {
                        shape = new PolygonShape();
                    } else {
                        shape = new PolylineShape();
                    }


                    shape.setId(cur.getInt(0));
                    shape.setOwnerId(cur.getInt(1));

                    shape.setTitle(cur.getString(3));
                    shape.setDescription(cur.getString(4));


                    String huntIdsData = cur.getString(5);
                    String groupIdsData = cur.getString(6);

                    // Unlike the other queries, this one also keeps the raw hunt and group strings
                    // and the friend and member flags on the shape.
                    shape.setHuntIds(huntIdsData);
                    shape.setGroupIds(groupIdsData);

                    shape.setShareFriend(cur.getInt(7));
                    shape.setShareMember(cur.getInt(8));
                    shape.setSharing(cur.getInt(9));
                    shape.setBoundJson(cur.getString(10));
                    shape.setLatCenter(cur.getDouble(11));
                    shape.setLngCenter(cur.getDouble(12));
                    shape.setUpdated(cur.getString(13));

                    DataParseUtils.parseShapeBoundData(shape);

                    shapes.add(shape);
                } while (cur.moveToNext());
            }
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shapes;
    }

    /**
     * Removes the row only when it belongs to the current user and returns the provider's result;
     * both values are bound as strings.
     */
    public int delete(int shapeId) {
        return provider.delete(uri, "c_id" + "=? AND " + "c_user_id" + " =? ", new String[]{"" + shapeId, "" +provider.getCurrentUserId()});
    }

    /**
     * A null selection removes every row of the table, whatever user it belongs to.
     */
    public int delete() {
        return provider.delete(uri, null, null);
    }

    /**
     * Uses the same center-in-viewport test as the first overload, then narrows the result to one
     * hunt or group. An empty extraId returns an empty list without any query. Any extraType other
     * than the two handled leaves selectionArgs null, so only the viewport and user filter apply.
     */
    public ArrayList<Shape> getAllShapeOnMap(double swLatitude, double neLatitude, double swLongitude, double neLongitude, String extraId, int extraType) {
        ArrayList<Shape> shapes = new ArrayList<>();
        StringBuilder selectTotallyInside = new StringBuilder();
        String[] selectionArgs = null;

        selectTotallyInside.append("(" + "c_lat_center" + " BETWEEN " + swLatitude + " AND " + neLatitude + ") AND" +
                " (" + "c_lng_center" + " BETWEEN " + swLongitude + " AND " + neLongitude + ") ");
        selectTotallyInside.append(" AND " + "c_user_id" + " = " + provider.getCurrentUserId());
        if (!TextUtils.isEmpty(extraId)) {
            // 107 filters by hunt, 106 by group
            if (extraType == 107) {
                selectTotallyInside.append(" AND " + "c_hunts" + " LIKE ?");
                // The brackets and wildcards are put into the bound argument, so extraId needs no
                // quoting; for example, "12" becomes "%[12]%".
                selectionArgs = new String[]{"%[" + extraId + "]%"};
            } else if (extraType == 106) {
                selectTotallyInside.append(" AND " + "c_groups" + " LIKE ?");
                selectionArgs = new String[]{"%[" + extraId + "]%"};
            }
            Logger.i(ShapeDB.class.getCanonicalName(), selectTotallyInside.toString());
            Cursor cur;
            try {
                cur = provider.query(uri, new String[]{"c_id", "c_owner_id", "c_type", "c_title", "c_description", "c_hunts", "c_groups", "c_friend", "c_member", "c_sharing", "c_data", "c_lat_center", "c_lng_center", "c_updated"}, selectTotallyInside.toString(), selectionArgs, null);
                if (cur.moveToFirst()) {
                    do {
                        Shape shape = new Shape();

                        shape.setId(cur.getInt(0));
                        shape.setOwnerId(cur.getInt(1));

                        String type = cur.getString(2);
                        shape.setType(type);

                        shape.setTitle(cur.getString(3));
                        shape.setDescription(cur.getString(4));

                        shape.setSharing(cur.getInt(9));
                        shape.setBoundJson(cur.getString(10));
                        shape.setLatCenter(cur.getDouble(11));
                        shape.setLngCenter(cur.getDouble(12));
                        shape.setUpdated(cur.getString(13));

                        DataParseUtils.parseShapeBoundData(shape);

                        shapes.add(shape);
                    } while (cur.moveToNext());
                }
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return shapes;
        } else {
            return shapes;
        }
    }

    /**
     * Rebuilds a comma-separated list from the entries that parse as long, after trimming. For
     * example, " 12, abc,7" becomes "12,7", and input with no numeric entry gives "".
     */
    private static String toIdList(String ids) {
        StringBuilder list = new StringBuilder();
        for (String id : ids.split(",")) {
            try {
                long value = Long.parseLong(id.trim());
                if (list.length() > 0) {
                    list.append(",");
                }
                list.append(value);
            } catch (NumberFormatException e) {
                // entries that are not numeric ids are skipped
            }
        }
        return list.toString();
    }
}
