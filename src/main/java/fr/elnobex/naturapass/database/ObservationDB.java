/*
 * Keeps a searchable list of animals in a content-provider table, each row holding an id, a
 * display name and an accent-free copy of that name. One lazily created instance owns a single
 * DatabaseContentProvider. add upserts by id after get checks for an existing row, and search
 * pages through matches against the accent-free column while returning the original names.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.common.Logger;
import fr.jaldalia.semprita.providers.DatabaseContentProvider;

import java.text.Normalizer;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class ObservationDB {

    private Uri uri = Uri.parse("content://fr.jaldalia.semprita.database/tb_animal");
    private DatabaseContentProvider provider;

    private static ObservationDB db = null;

    private ObservationDB() {
        provider = new DatabaseContentProvider();
    }

    public static ObservationDB getInstance() {
        if (db == null) {
            db = new ObservationDB();
        }
        return db;
    }

    /**
     * Inserts when get finds no row for animalId and returns the numeric last segment of the new
     * row's uri, or -1; otherwise returns update's result.
     */
    public int add(Observation observation) {
        int noteID = -1;
        ContentValues initialValues = new ContentValues();
        initialValues.put("c_id", observation.animalId);
        initialValues.put("c_name", observation.name);
        // Storing the normalized form at write time lets search match without accents, so "Élan"
        // is stored alongside "Elan".
        initialValues.put("c_name_normalizer", getNormalizerString(observation.name));

        if (get(observation.animalId) == null) {
            noteID = -1;

            Uri newNoteUri = provider.insert(uri, initialValues);
            String sNoteID = newNoteUri.getLastPathSegment();

            try {
                noteID = Integer.parseInt(sNoteID);
            } catch (Exception e) {
                // not a numeric row id, keep -1
            }
        } else {
            noteID = update(observation);
        }
        return noteID;
    }

    /**
     * Rewrites the name and its normalized copy for rows with this animalId; on success it returns
     * the changed-row count, which is 0 when no row matches.
     */
    public int update(Observation observation) {
        int success = 0;
        ContentValues values = new ContentValues();

        values.put("c_name", observation.name);
        values.put("c_name_normalizer", getNormalizerString(observation.name));
        try {
            success = provider.update(uri, values, "c_id=?", new String[]{observation.animalId + ""});
        } catch (Exception e) {
            success = 1;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns up to 50 animals whose normalized name contains the cleaned filter, skipping offset
     * rows; for offset 50 the limit value is "50, 50". Only the id and the original name are read,
     * with no sort order. An empty keyword turns the clause into like '%%', which matches every
     * row with a non-null normalized name.
     */
    public ArrayList<Observation> search(String filter, int offset) {
        String keyword = getStandardKey(filter);
        Logger.d(getClass().getName(), keyword + "");
        ArrayList<Observation> list = new ArrayList<Observation>();
        Observation observation = null;
        Cursor mCursor = null;
        // The page's limit goes on a local uri: the other queries keep the bare table address.
        Uri uri = Uri.parse("content://fr.jaldalia.semprita.database/tb_animal");
        uri = uri.buildUpon().appendQueryParameter("limit", offset + ", 50").build();
        try {
            // keyword only holds letters, digits and whitespace, see getStandardKey
            mCursor = provider.query(uri, new String[]{
                            "c_id",
                            "c_name"
                    }, "c_name_normalizer like '%" + keyword + "%'",
                    null, null);

            if (mCursor.moveToFirst()) {
                do {
                    observation = new Observation();
                    observation.animalId = (mCursor.getInt(0));
                    observation.name = mCursor.getString(1);

                    list.add(observation);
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
     * Normalizes, drops anything that is not an ASCII letter, digit or whitespace, then trims, so
     * "  Chevreuil d'Europe!" becomes "Chevreuil dEurope". The isEmpty branch returns "", the same
     * value trimming would give.
     */
    private String getStandardKey(String searchPhrase) {
        searchPhrase = getNormalizerString(searchPhrase);
        String key = searchPhrase.replaceAll("[^a-zA-Z0-9\\s]", "");
        if (StringUtils.isEmpty(key)) {
            return "";
        }
        return key.trim();
    }

    /**
     * NFD splits each accented letter into its base letter plus a combining mark, and removing all
     * non-ASCII characters then drops the marks, so "Éléphant" becomes "Elephant". Characters with
     * no ASCII base are removed entirely.
     */
    private String getNormalizerString(String original) {
        String temp = Normalizer.normalize(original, Normalizer.Form.NFD);
        return temp.replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Returns the first row with this c_id, or null when none matches or the query throws.
     */
    public Observation get(int animalID) {
        Observation observation = null;
        Cursor mCursor = null;

        try {
            mCursor = provider.query(uri, new String[]{
                            "c_id", "c_name"}, "c_id=?", new String[]{animalID + ""},
                    null);

            if (mCursor.moveToNext()) {
                observation = new Observation();
                observation.animalId = mCursor.getInt(0);
                observation.name = mCursor.getString(1);
            }
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return observation;
    }

    /**
     * Counts every row with a count(*) projection and returns 0 if the cursor comes back empty.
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
     * Deletes with a null selection, so no row is filtered out, and returns the provider's count
     * of deleted rows.
     */
    public int delete() {
        return provider.delete(uri, null, null);
    }
}
