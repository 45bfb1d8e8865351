/*
 * Stores and reads records of deceased people (the "defunt" rows) and of graves through a content
 * provider, always scoped to the current user id that the provider reports. Writes flow through
 * add, which inserts or defers to update depending on whether get finds an existing row for the
 * same id. Every reader projects the same twenty columns in a fixed order and maps them by index
 * into a DefuntProfil. Each reader then calls getGraveById to replace the stored coordinates with
 * the grave's coordinates when that grave exists. markDeleted ties the two tables together: it
 * soft-deletes a defunt and flags its grave as empty once no live defunt remains, which removes
 * the grave from getGraveOnMap.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.Sepulture;
import fr.elnobex.naturapass.common.Logger;
import fr.jaldalia.semprita.providers.CacheDatabaseProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared accessor for the defunt and grave tables; all state lives in the provider it
 * wraps, so instances hold nothing but the two table URIs and that provider.
 */
public class DefuntDB {

    /**
     * Holds the one instance handed out by getInstance; it stays null until the first call.
     */
    private static DefuntDB db = null;
    /**
     * Table of defunt rows; every method except getGraveOnMap and getGraveById reads or writes it.
     */
    private Uri uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_defunt");
    /**
     * Table of grave rows, read for coordinates and map display and written only by markDeleted to
     * set c_empty.
     */
    private Uri graveUri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_grave");
    /**
     * Answers getCurrentUserId, whose value is spliced into almost every selection, so all reads
     * and writes follow whichever user it reports at call time.
     */
    private CacheDatabaseProvider provider;

    /**
     * Private so that callers go through getInstance and share one provider.
     */
    private DefuntDB() {
        provider = new CacheDatabaseProvider();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DefuntDB getInstance() {
        if (db == null)
            db = new DefuntDB();
        return db;
    }

    /**
     * Returns the new row id when inserting, or update's affected-row count when a row with this
     * id already exists for the current user; -1 means the insert URI had no numeric last segment.
     */
    public int add(DefuntProfil profil) {

        ContentValues values = new ContentValues();
        values.put("c_id", profil.getId());
        values.put("c_civility", profil.getCivility());
        values.put("c_first_name", profil.getFirstName());
        values.put("c_last_name", profil.getLastName());
        values.put("c_other_name", profil.getOtherName());
        values.put("c_maiden_name", profil.getMaidenName());
        values.put("c_dod", profil.getDod());
        values.put("c_birth_city", profil.getBirthCity());
        values.put("cityofcemetery", profil.getDeathCity());
        values.put("c_dob", profil.getDob());
        values.put("c_cemetery", profil.getCemetery());
        values.put("c_address_cemetery", profil.getCemeteryAddress());
        values.put("c_lat", profil.getLat());
        values.put("c_long", profil.getLon());
        values.put("c_grave_id", profil.getGraveId());
        values.put("c_photo", profil.getPhoto());
        // Stamps the row with the current user, which is what every later query filters on; update
        // never rewrites this column.
        values.put("c_user_id", provider.getCurrentUserId());
        // The three numeric flags are written only when positive, so a value of 0 leaves the
        // column untouched: the table default on insert, the existing value on update. For
        // example, a profil with getDeleted() == 0 cannot clear a row already marked deleted.
        if (profil.getVerify() > 0) {
            values.put("c_verify", profil.getVerify());
        }
        if (profil.getDeleted() > 0) {
            values.put("c_deleted", profil.getDeleted());
        }
        if (profil.getOwnerId() > 0) {
            values.put("c_defunt_owner_id", profil.getOwnerId());
        }
        // An empty linked-user list is replaced by the current user wrapped in brackets, e.g. user
        // 42 gives "[42]", which is the form the LIKE '%[42]%' filters in getMyDefunt,
        // getMyDefunts and getTotalRowsMyDefunts look for.
        if (TextUtils.isEmpty(profil.getLinkedUserId()))
            values.put("c_linked_user_id", "[" + provider.getCurrentUserId() + "]");
        else
            values.put("c_linked_user_id", profil.getLinkedUserId());

        // The existence check goes through get, so it only sees rows owned by the current user;
        // the same id under another user leads to an insert, not an update.
        if (get(profil.getId()) == null) {
            Uri insertedRow = provider.insert(uri, values);
            // The provider reports the new row through the returned URI; its last segment is
            // expected to be the row id, e.g. ".../tb_defunt/17" gives 17.
            String lastPathSegment = insertedRow.getLastPathSegment();
            int inserted = -1;
            try {
                inserted = Integer.parseInt(lastPathSegment);
            } catch (Exception e) {
                // segment is not a row id: keep -1
            }
            return inserted;
        } else
            return update(profil);
    }

    /**
     * Rewrites every descriptive column of the current user's row whose c_id equals the profil id;
     * returns the number of rows changed, 0 if none matched, or -1 if the provider threw.
     */
    public int update(DefuntProfil profil) {

        // Neither c_id nor c_user_id is set here, so an update can never move a row to another id
        // or owner.
        ContentValues values = new ContentValues();
        values.put("c_civility", profil.getCivility());
        values.put("c_first_name", profil.getFirstName());
        values.put("c_last_name", profil.getLastName());
        values.put("c_other_name", profil.getOtherName());
        values.put("c_maiden_name", profil.getMaidenName());
        values.put("c_dod", profil.getDod());
        values.put("c_birth_city", profil.getBirthCity());
        values.put("cityofcemetery", profil.getDeathCity());
        values.put("c_dob", profil.getDob());
        values.put("c_cemetery", profil.getCemetery());
        values.put("c_address_cemetery", profil.getCemeteryAddress());
        values.put("c_lat", profil.getLat());
        values.put("c_long", profil.getLon());
        values.put("c_grave_id", profil.getGraveId());
        values.put("c_photo", profil.getPhoto());
        if (profil.getVerify() > 0) {
            values.put("c_verify", profil.getVerify());
        }
        if (profil.getDeleted() > 0) {
            values.put("c_deleted", profil.getDeleted());
        }
        if (profil.getOwnerId() > 0) {
            values.put("c_defunt_owner_id", profil.getOwnerId());
        }
        if (TextUtils.isEmpty(profil.getLinkedUserId()))
            values.put("c_linked_user_id", "[" + provider.getCurrentUserId() + "]");
        else
            values.put("c_linked_user_id", profil.getLinkedUserId());
        // Stays -1 when the provider call throws, letting callers tell a failure apart from a
        // match of zero rows.
        int count = -1;

        try {
            // The user id is concatenated into the text while the defunt id is bound through the ?
            // placeholder.
            String where = "c_user_id = " + provider.getCurrentUserId() + " AND c_id = ?";
            count = provider.update(uri, values, where, new String[]{"" + profil.getId()});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Returns the current user's defunt with this id whatever its c_deleted value, or null when no
     * row matches; exceptions are printed and swallowed.
     */
    public DefuntProfil get(String defuntId) {
        DefuntProfil profil = null;
        try {

            // Unlike the list readers, this filter does not exclude rows with c_deleted set, which
            // lets add detect soft-deleted rows and update them instead of inserting duplicates.
            String where = "c_user_id = " + provider.getCurrentUserId() + " AND c_id = ?";
            Cursor cursor = provider.query(uri, new String[]{
                    "c_id",
                    "c_civility",
                    "c_first_name",
                    "c_last_name",
                    "c_other_name",
                    "c_maiden_name",
                    "c_dob",
                    "c_dod",
                    "c_birth_city",
                    "cityofcemetery",
                    "c_cemetery",
                    "c_address_cemetery",
                    "c_lat",
                    "c_long",
                    "c_grave_id",
                    "c_photo",
                    "c_verify",
                    "c_deleted",
                    "c_defunt_owner_id",
                    "c_linked_user_id"
            }, where, new String[]{"" + defuntId}, null);
            // Only the first matching row is mapped; the cursor indexes below follow the
            // projection order, e.g. 14 is c_grave_id and 19 is c_linked_user_id.
            if (cursor.moveToNext()) {
                profil = new DefuntProfil();

                profil.setId(cursor.getString(0));
                profil.setCivility(cursor.getInt(1));
                profil.setFirstName(cursor.getString(2));
                profil.setLastName(cursor.getString(3));
                profil.setOtherName(cursor.getString(4));
                profil.setMaidenName(cursor.getString(5));
                profil.setDob(cursor.getString(6));
                profil.setDod(cursor.getString(7));
                profil.setBirthCity(cursor.getString(8));
                profil.setDeathCity(cursor.getString(9));
                profil.setCemetery(cursor.getString(10));
                profil.setCemeteryAddress(cursor.getString(11));
                // The grave id is read before the coordinates because the coordinate lookup below
                // depends on it.
                profil.setGraveId(cursor.getString(14));

                // A grave row owned by the current user takes precedence for position; the
                // defunt's own c_lat and c_long are used only when no such grave is found.
                Sepulture sepulture = getGraveById(profil.getGraveId());
                if (sepulture != null) {
                    profil.setLat(sepulture.getLat());
                    profil.setLon(sepulture.getLon());
                } else {
                    // Coordinates are read as strings so that an empty or null value can become 0
                    // instead of reaching Double.parseDouble.
                    String lat = cursor.getString(12);
                    if (TextUtils.isEmpty(lat))
                        profil.setLat(0);
                    else
                        profil.setLat(Double.parseDouble(lat));

                    String lon = cursor.getString(13);
                    if (TextUtils.isEmpty(lon))
                        profil.setLon(0);
                    else
                        profil.setLon(Double.parseDouble(lon));
                }

                profil.setPhoto(cursor.getString(15));
                profil.setVerify(cursor.getInt(16));
                profil.setDeleted(cursor.getInt(17));
                profil.setOwnerId(cursor.getInt(18));
                profil.setLinkedUserId(cursor.getString(19));
            }
            // The cursor is closed after mapping; an exception thrown earlier skips this step and
            // goes straight to the catch.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profil;
    }

    /**
     * Same lookup and mapping as get(String), restricted to rows whose c_linked_user_id contains
     * the current user in brackets; returns null when the id exists but is not linked to that
     * user.
     */
    public DefuntProfil getMyDefunt(String defuntId) {
        DefuntProfil profil = null;
        try {

            // The bracketed id is matched as a substring, so "[42]" is found anywhere inside the
            // stored list while "[4]" does not match "[42]".
            String where = "c_linked_user_id Like '%[" + provider.getCurrentUserId() + "]%' AND c_user_id = " + provider.getCurrentUserId() + " AND c_id = ?";

            Cursor cursor = provider.query(uri, new String[]{
                    "c_id",
                    "c_civility",
                    "c_first_name",
                    "c_last_name",
                    "c_other_name",
                    "c_maiden_name",
                    "c_dob",
                    "c_dod",
                    "c_birth_city",
                    "cityofcemetery",
                    "c_cemetery",
                    "c_address_cemetery",
                    "c_lat",
                    "c_long",
                    "c_grave_id",
                    "c_photo",
                    "c_verify",
                    "c_deleted",
                    "c_defunt_owner_id",
                    "c_linked_user_id"
            }, where, new String[]{"" + defuntId}, null);
            if (cursor.moveToNext()) {
                profil = new DefuntProfil();

                profil.setId(cursor.getString(0));
                profil.setCivility(cursor.getInt(1));
                profil.setFirstName(cursor.getString(2));
                profil.setLastName(cursor.getString(3));
                profil.setOtherName(cursor.getString(4));
                profil.setMaidenName(cursor.getString(5));
                profil.setDob(cursor.getString(6));
                profil.setDod(cursor.getString(7));
                profil.setBirthCity(cursor.getString(8));
                profil.setDeathCity(cursor.getString(9));
                profil.setCemetery(cursor.getString(10));
                profil.setCemeteryAddress(cursor.getString(11));
                profil.setGraveId(cursor.getString(14));

                Sepulture sepulture = getGraveById(profil.getGraveId());
                if (sepulture != null) {
                    profil.setLat(sepulture.getLat());
                    profil.setLon(sepulture.getLon());
                } else {
                    String lat = cursor.getString(12);
                    if (TextUtils.isEmpty(lat))
                        profil.setLat(0);
                    else
                        profil.setLat(Double.parseDouble(lat));

                    String lon = cursor.getString(13);
                    if (TextUtils.isEmpty(lon))
                        profil.setLon(0);
                    else
                        profil.setLon(Double.parseDouble(lon));
                }
                profil.setPhoto(cursor.getString(15));
                profil.setVerify(cursor.getInt(16));
                profil.setDeleted(cursor.getInt(17));
                profil.setOwnerId(cursor.getInt(18));
                profil.setLinkedUserId(cursor.getString(19));
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profil;
    }

    /**
     * Lists every defunt of the current user whose c_deleted is 0; returns an empty list when
     * there are none or when the query throws.
     */
    public ArrayList<DefuntProfil> get() {
        ArrayList<DefuntProfil> defunts = new ArrayList<DefuntProfil>();

        try {
            Cursor cursor = provider.query(uri, new String[]{
                    "c_id",
                    "c_civility",
                    "c_first_name",
                    "c_last_name",
                    "c_other_name",
                    "c_maiden_name",
                    "c_dob",
                    "c_dod",
                    "c_birth_city",
                    "cityofcemetery",
                    "c_cemetery",
                    "c_address_cemetery",
                    "c_lat",
                    "c_long",
                    "c_grave_id",
                    "c_photo",
                    "c_verify",
                    "c_deleted",
                    "c_defunt_owner_id",
                    "c_linked_user_id"
            }, "c_user_id = ? AND c_deleted=0", new String[]{provider.getCurrentUserId() + ""}, null);
            // moveToFirst guards the do-while so that an empty cursor adds nothing, and each pass
            // maps one row before moveToNext advances.
            if (cursor.moveToFirst()) {
                do {
                    DefuntProfil profil = new DefuntProfil();

                    profil.setId(cursor.getString(0));
                    profil.setCivility(cursor.getInt(1));
                    profil.setFirstName(cursor.getString(2));
                    profil.setLastName(cursor.getString(3));
                    profil.setOtherName(cursor.getString(4));
                    profil.setMaidenName(cursor.getString(5));
                    profil.setDob(cursor.getString(6));
                    profil.setDod(cursor.getString(7));
                    profil.setBirthCity(cursor.getString(8));
                    profil.setDeathCity(cursor.getString(9));
                    profil.setCemetery(cursor.getString(10));
                    profil.setCemeteryAddress(cursor.getString(11));
                    profil.setGraveId(cursor.getString(14));

                    Sepulture sepulture = getGraveById(profil.getGraveId());
                    if (sepulture != null) {
                        profil.setLat(sepulture.getLat());
                        profil.setLon(sepulture.getLon());
                    } else {
                        String lat = cursor.getString(12);
                        if (TextUtils.isEmpty(lat))
                            profil.setLat(0);
                        else
                            profil.setLat(Double.parseDouble(lat));

                        String lon = cursor.getString(13);
                        if (TextUtils.isEmpty(lon))
                            profil.setLon(0);
                        else
                            profil.setLon(Double.parseDouble(lon));
                    }

                    profil.setPhoto(cursor.getString(15));
                    profil.setVerify(cursor.getInt(16));
                    profil.setDeleted(cursor.getInt(17));
                    profil.setOwnerId(cursor.getInt(18));
                    profil.setLinkedUserId(cursor.getString(19));

                    defunts.add(profil);
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return defunts;
    }

    /**
     * Lists the current user's non-deleted defunts that are also linked to that user through
     * c_linked_user_id, mapped exactly as in get().
     */
    public ArrayList<DefuntProfil> getMyDefunts() {
        ArrayList<DefuntProfil> defunts = new ArrayList<DefuntProfil>();

        try {
            // Both user ids are concatenated into the text, so the query is passed with no
            // selection arguments.
            String where = "c_linked_user_id Like '%[" + provider.getCurrentUserId() + "]%' AND c_user_id = " + provider.getCurrentUserId() + " AND c_deleted = 0";

            Cursor cursor = provider.query(uri, new String[]{
                    "c_id",
                    "c_civility",
                    "c_first_name",
                    "c_last_name",
                    "c_other_name",
                    "c_maiden_name",
                    "c_dob",
                    "c_dod",
                    "c_birth_city",
                    "cityofcemetery",
                    "c_cemetery",
                    "c_address_cemetery",
                    "c_lat",
                    "c_long",
                    "c_grave_id",
                    "c_photo",
                    "c_verify",
                    "c_deleted",
                    "c_defunt_owner_id",
                    "c_linked_user_id"
            }, where, null, null);
            if (cursor.moveToFirst()) {
                do {
                    DefuntProfil profil = new DefuntProfil();

                    profil.setId(cursor.getString(0));
                    profil.setCivility(cursor.getInt(1));
                    profil.setFirstName(cursor.getString(2));
                    profil.setLastName(cursor.getString(3));
                    profil.setOtherName(cursor.getString(4));
                    profil.setMaidenName(cursor.getString(5));
                    profil.setDob(cursor.getString(6));
                    profil.setDod(cursor.getString(7));
                    profil.setBirthCity(cursor.getString(8));
                    profil.setDeathCity(cursor.getString(9));
                    profil.setCemetery(cursor.getString(10));
                    profil.setCemeteryAddress(cursor.getString(11));
                    profil.setGraveId(cursor.getString(14));

                    Sepulture sepulture = getGraveById(profil.getGraveId());
                    if (sepulture != null) {
                        profil.setLat(sepulture.getLat());
                        profil.setLon(sepulture.getLon());
                    } else {
                        String lat = cursor.getString(12);
                        if (TextUtils.isEmpty(lat))
                            profil.setLat(0);
                        else
                            profil.setLat(Double.parseDouble(lat));

                        String lon = cursor.getString(13);
                        if (TextUtils.isEmpty(lon))
                            profil.setLon(0);
                        else
                            profil.setLon(Double.parseDouble(lon));
                    }

                    profil.setPhoto(cursor.getString(15));
                    profil.setVerify(cursor.getInt(16));
                    profil.setDeleted(cursor.getInt(17));
                    profil.setOwnerId(cursor.getInt(18));
                    profil.setLinkedUserId(cursor.getString(19));

                    defunts.add(profil);
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return defunts;
    }

    /**
     * Lists the current user's non-deleted defunts lying in the given grave, with the id bound as
     * text, e.g. 12 becomes "12".
     */
    public ArrayList<DefuntProfil> getByGraveId(int graveId) {
        ArrayList<DefuntProfil> defunts = new ArrayList<DefuntProfil>();
        try {

            Cursor cursor = provider.query(uri, new String[]{
                    "c_id",
                    "c_civility",
                    "c_first_name",
                    "c_last_name",
                    "c_other_name",
                    "c_maiden_name",
                    "c_dob",
                    "c_dod",
                    "c_birth_city",
                    "cityofcemetery",
                    "c_cemetery",
                    "c_address_cemetery",
                    "c_lat",
                    "c_long",
                    "c_grave_id",
                    "c_photo",
                    "c_verify",
                    "c_deleted",
                    "c_defunt_owner_id",
                    "c_linked_user_id"
            }, "c_grave_id=? AND c_user_id = ? AND c_deleted = 0", new String[]{graveId + "", provider.getCurrentUserId() + ""}, null);
            if (cursor.moveToFirst()) {
                do {
                    DefuntProfil profil = new DefuntProfil();

                    profil.setId(cursor.getString(0));
                    profil.setCivility(cursor.getInt(1));
                    profil.setFirstName(cursor.getString(2));
                    profil.setLastName(cursor.getString(3));
                    profil.setOtherName(cursor.getString(4));
                    profil.setMaidenName(cursor.getString(5));
                    profil.setDob(cursor.getString(6));
                    profil.setDod(cursor.getString(7));
                    profil.setBirthCity(cursor.getString(8));
                    profil.setDeathCity(cursor.getString(9));
                    profil.setCemetery(cursor.getString(10));
                    profil.setCemeteryAddress(cursor.getString(11));
                    profil.setGraveId(cursor.getString(14));

                    // Coordinate errors are caught per row: a null or unparsable c_lat or c_long
                    // leaves the profil's coordinates as constructed and the row is still added,
                    // whereas the other readers turn an empty value into 0.
                    try {
                        Sepulture sepulture = getGraveById(profil.getGraveId());
                        if (sepulture != null) {
                            profil.setLat(sepulture.getLat());
                            profil.setLon(sepulture.getLon());
                        } else {
                            profil.setLat(Double.parseDouble(cursor.getString(12)));
                            profil.setLon(Double.parseDouble(cursor.getString(13)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    profil.setPhoto(cursor.getString(15));
                    profil.setVerify(cursor.getInt(16));
                    profil.setDeleted(cursor.getInt(17));
                    profil.setOwnerId(cursor.getInt(18));
                    profil.setLinkedUserId(cursor.getString(19));

                    defunts.add(profil);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return defunts;
    }

    /**
     * Accepts one grave id or a comma-separated list and returns the non-deleted defunts of the
     * current user in any of them; markDeleted uses it to test whether a grave still holds anyone.
     */
    public ArrayList<DefuntProfil> getByGraveId(String graveId) {
        ArrayList<DefuntProfil> defunts = new ArrayList<DefuntProfil>();
        // A null or empty input returns an empty list at once, without querying.
        if (TextUtils.isEmpty(graveId))
            return defunts;
        try {
            // Each piece is trimmed and stripped of one pair of surrounding single quotes, then
            // bound to its own placeholder. For example, "'12', 15" yields the clause c_grave_id
            // IN (?,?) with arguments "12" and "15".
            String[] graveIds = graveId.split(",");
            List<String> selectionArgs = new ArrayList<String>();
            StringBuilder placeholders = new StringBuilder();
            for (String part : graveIds) {
                String value = part.trim();
                // The length check keeps a lone "'" from being treated as both an opening and a
                // closing quote.
                if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'"))
                    value = value.substring(1, value.length() - 1);
                if (placeholders.length() > 0)
                    placeholders.append(",");
                placeholders.append("?");
                selectionArgs.add(value);
            }
            // The placeholder count always equals the argument count, because each loop pass
            // appends exactly one "?" and one value.
            String where = "c_grave_id IN (" + placeholders + ")" + " AND c_user_id = " + provider.getCurrentUserId() + " AND c_deleted = 0";
            // Prints only the clause with its placeholders; the bound grave ids do not appear in
            // this output.
            System.out.println("getByGraveId() >>> " + where);

            Cursor cursor = provider.query(uri, new String[]{
                    "c_id",
                    "c_civility",
                    "c_first_name",
                    "c_last_name",
                    "c_other_name",
                    "c_maiden_name",
                    "c_dob",
                    "c_dod",
                    "c_birth_city",
                    "cityofcemetery",
                    "c_cemetery",
                    "c_address_cemetery",
                    "c_lat",
                    "c_long",
                    "c_grave_id",
                    "c_photo",
                    "c_verify",
                    "c_deleted",
                    "c_defunt_owner_id",
                    "c_linked_user_id"
            }, where, selectionArgs.toArray(new String[selectionArgs.size()]), null);
            if (cursor.moveToFirst()) {
                do {
                    DefuntProfil profil = new DefuntProfil();

                    profil.setId(cursor.getString(0));
                    profil.setCivility(cursor.getInt(1));
                    profil.setFirstName(cursor.getString(2));
                    profil.setLastName(cursor.getString(3));
                    profil.setOtherName(cursor.getString(4));
                    profil.setMaidenName(cursor.getString(5));
                    profil.setDob(cursor.getString(6));
                    profil.setDod(cursor.getString(7));
                    profil.setBirthCity(cursor.getString(8));
                    profil.setDeathCity(cursor.getString(9));
                    profil.setCemetery(cursor.getString(10));
                    profil.setCemeteryAddress(cursor.getString(11));
                    profil.setGraveId(cursor.getString(14));

                    try {
                        Sepulture sepulture = getGraveById(profil.getGraveId());
                        if (sepulture != null) {
                            profil.setLat(sepulture.getLat());
                            profil.setLon(sepulture.getLon());
                        } else {
                            profil.setLat(Double.parseDouble(cursor.getString(12)));
                            profil.setLon(Double.parseDouble(cursor.getString(13)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    profil.setPhoto(cursor.getString(15));

                    profil.setVerify(cursor.getInt(16));
                    profil.setDeleted(cursor.getInt(17));
                    profil.setOwnerId(cursor.getInt(18));
                    profil.setLinkedUserId(cursor.getString(19));

                    defunts.add(profil);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return defunts;
    }

    /**
     * Counts every row of the defunt table for all users, including soft-deleted ones; returns 0
     * if the count query yields no row.
     */
    public int getTotalRowsinTable() {

        Cursor cursor = provider.query(uri, new String[]{
                "count(*)"
        }, null,
                null, null);
        // An aggregate normally returns one row, so this branch only covers a cursor that comes
        // back empty.
        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        }
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Counts the current user's linked defunts whose c_deleted is not 1.
     */
    public int getTotalRowsMyDefunts() {

        // This count uses c_deleted != 1, whereas the list readers require c_deleted = 0.
        String where = "c_linked_user_id Like '%[" + provider.getCurrentUserId() + "]%' AND c_deleted != 1 AND c_user_id = " + provider.getCurrentUserId();
        Cursor cursor = provider.query(uri, new String[]{
                "count(*)"
        }, where,
                null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        }
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Removes all defunt rows regardless of user and returns the provider's count of removed rows.
     */
    public int deleteAll() {
        return provider.delete(uri, null, null);
    }

    /**
     * Physically removes the current user's row with this id, unlike markDeleted which only flags
     * it; returns the number of rows removed.
     */
    public int delete(String id) {
        int count = provider.delete(
                uri,
                "c_id=? AND c_user_id=?",
                new String[]{
                        id + "",
                        provider.getCurrentUserId() + ""
                });
        return count;
    }

    /**
     * Soft-deletes one defunt of the current user and returns the affected-row count, or -1 if an
     * exception occurs before any count is assigned.
     */
    public int markDeleted(String defuntId, String graveId) {
        ContentValues values = new ContentValues();
        // Setting c_deleted to 1 hides the row from get(), getMyDefunts, both getByGraveId methods
        // and the linked count, but get(String) still returns it.
        values.put("c_deleted", 1);
        int count = -1;
        try {
            String where = "c_user_id = " + provider.getCurrentUserId() + " AND c_id = ?";
            // The defunt update runs first so that the grave lookup that follows no longer counts
            // this defunt.
            count = provider.update(uri, values, where, new String[]{"" + defuntId});

            // flag the grave as empty once its last defunt is gone
            List<DefuntProfil> defunts = getByGraveId(graveId);
            // The grave is flagged empty when the lookup finds no non-deleted defunt left on
            // it. In that case the returned count becomes the grave update's count, not the defunt
            // update's.
            if (defunts != null && defunts.isEmpty()) {

                // c_empty = 1 is the flag that getGraveOnMap filters out with c_empty = 0.
                ContentValues value = new ContentValues();
                value.put("c_empty", 1);
                count = provider.update(graveUri, value, "c_id=? AND c_user_id=?",
                        new String[]{
                                graveId + "",
                                provider.getCurrentUserId() + ""
                        });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns the current user's non-empty graves whose coordinates fall inside the box; BETWEEN
     * includes both bounds, so a grave exactly at minLat is kept.
     */
    public ArrayList<Sepulture> getGraveOnMap(double minLat, double maxLat, double minLong, double maxLong) {
        ArrayList<Sepulture> sepultures = new ArrayList<Sepulture>();
        // The bounds are concatenated using Java's double formatting, e.g. 48.5 becomes "48.5";
        // minLat must not exceed maxLat, or BETWEEN matches nothing.
        String where = "(c_lat BETWEEN " + minLat + " AND " + maxLat + ") AND (c_long BETWEEN " + minLong + " AND " + maxLong + ") ";

        where += " AND (c_user_id = " + provider.getCurrentUserId() + ")";
        where += " AND c_empty = 0";

        Logger.i(PublicationDB.class.getCanonicalName(), where);
        try {
            // Grave coordinates are read with getDouble, while defunt coordinates are stored and
            // parsed as text.
            Cursor cursor = provider.query(graveUri, new String[]{
                    "c_id",
                    "c_cemetery_id",
                    "c_lat",
                    "c_long",
                    "c_user_id",
                    "c_updated",
                    "c_created"
            }, where, null, null);
            if (cursor.moveToFirst()) {
                do {
                    Sepulture sepulture = new Sepulture();

                    sepulture.setId(cursor.getString(0));
                    sepulture.setCemeteryId(cursor.getString(1));
                    sepulture.setLat(cursor.getDouble(2));
                    sepulture.setLon(cursor.getDouble(3));
                    sepulture.setUserId(cursor.getInt(4));
                    sepulture.setUpdatedTime(cursor.getLong(5));
                    sepulture.setCreatedTime(cursor.getLong(6));
                    sepultures.add(sepulture);
                    Logger.i(DefuntDB.class.getCanonicalName(), "Sepulture Id = " + sepulture.getId());
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sepultures;
    }

    /**
     * Loads the current user's grave with this id, or returns null when none exists or the query
     * throws; every defunt reader calls it once per row to obtain coordinates.
     */
    private Sepulture getGraveById(String id) {
        try {
            // The grave id is bound through the placeholder and the user id is concatenated,
            // matching the pattern used for the defunt table.
            String where = "(c_id=? ) ";

            where += " AND (c_user_id = " + provider.getCurrentUserId() + ")";

            Cursor cursor = provider.query(graveUri, new String[]{
                    "c_id",
                    "c_cemetery_id",
                    "c_lat",
                    "c_long",
                    "c_user_id",
                    "c_updated",
                    "c_created"
            }, where, new String[]{"" + id}, null);
            // Only the first match is used; the cursor is closed on this path before returning
            // because the close at the end is reached only when nothing matched.
            if (cursor.moveToFirst()) {
                Sepulture sepulture = new Sepulture();

                sepulture.setId(cursor.getString(0));
                sepulture.setCemeteryId(cursor.getString(1));
                sepulture.setLat(cursor.getDouble(2));
                sepulture.setLon(cursor.getDouble(3));
                sepulture.setUserId(cursor.getInt(4));
                sepulture.setUpdatedTime(cursor.getLong(5));
                sepulture.setCreatedTime(cursor.getLong(6));
                Logger.i(DefuntDB.class.getCanonicalName(), "Sepulture Id = " + sepulture.getId());
                cursor.close();
                return sepulture;
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no grave matched or an exception was caught, which makes callers fall back
        // to the defunt's own coordinates.
        return null;
    }

}
