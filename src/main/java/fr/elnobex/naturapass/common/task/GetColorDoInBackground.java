/*
 * Keeps the ColorDB publication color table filled. When the device is online it fetches
 * v2/publicationcolor. A non-empty "colors" array stores the time, caches the JSON in
 * color_value.json and rewrites the table. Otherwise loadFromResource falls back to the cached
 * file and then to the bundled raw color_json. No listener is told the result, and onPostExecute
 * does nothing more.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.ColorItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.ColorDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetColorDoInBackground extends AsyncTask<Void, Void, Void> {
    private WebResponse response;
    private Context context;

    public GetColorDoInBackground(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        response = new WebResponse();
        response.code = 400;
    }

    @Override
    protected Void doInBackground(Void... params) {
        getWebserviceDetails();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    public void loadFromResource() {
        String color = Utils.loadCommonJsonFile(context, "color_value.json");
        if (TextUtils.isEmpty(color))
            color = Utils.loadJsonFromResource(context, R.raw.color_json);
        if (!TextUtils.isEmpty(color)) {
            // Resetting the update time to 0 makes the next run treat the data as stale and fetch
            // again.
            PreferenceUtils.saveLong("color_update_time", 0L, context);
            putColorToDb(color, false);
        }
    }

    public void getWebserviceDetails() {
        try {
            long mUpdateTime = PreferenceUtils.getLong("color_update_time", 0L, context);
            Calendar cal = Calendar.getInstance();
            // Whole days since the last update: 3 days gives 259200000 ms, then /1000/86400 = 3.
            // The long division already truncates.
            int timediff = (int) Math.floor((cal.getTimeInMillis() - mUpdateTime) / 1000 / 86400);
            int tableCount = ColorDB.getInstance().getTotalRowsinTable();
            // Returns early only when the stored time is later than now and the table has rows. A
            // difference of zero or more days goes on to fetch.
            if (timediff < 0 && tableCount != 0)
                return;
            if (ConnectivityUtils.isConnected(context)) {
                response = BaseWebService.getInstance().get("v2/publicationcolor");
                boolean isOk = false;
                if (response.code == 200) {
                    if (!TextUtils.isEmpty(response.content)) {
                        try {
                            JSONObject object = new JSONObject(response.content);
                            if (object.has("colors") && object.getJSONArray("colors").length() > 0) {
                                // The time and file cache are saved before the rows are written,
                                // so a later parse failure still leaves them updated.
                                PreferenceUtils.saveLong("color_update_time", cal.getTimeInMillis(), context);
                                Utils.writeCommonJsonfile(context, "color_value.json", response.content);
                                isOk = true;
                                // force=true rewrites the table even when the row count already
                                // matches the server's list.
                                putColorToDb(response.content, true);
                            }
                        } catch (Exception e) {
                            Logger.e(GetColorDoInBackground.this.getClass().getName(), "", e);
                        }
                    }
                }
                // A non-200 code, an empty body, a missing or empty "colors" array, or a parse
                // error all fall back to local data.
                if (!isOk)
                    loadFromResource();
            } else {
                loadFromResource();
            }
        } catch (Exception e) {
            Logger.e(GetColorDoInBackground.this.getClass().getName(), "", e);
        }
    }

    /**
     * Rewrites the table when its row count differs from the JSON array length or force is set.
     * Example: 12 rows in DB, 12 in the JSON and force false leaves the table as it is.
     */
    public void putColorToDb(String mResponse, boolean force) {
        try {
            JSONObject masterObject = new JSONObject(mResponse);
            if (masterObject.has("colors")) {
                JSONArray mArray = masterObject.getJSONArray("colors");
                int TotalRowsinTable = ColorDB.getInstance().getTotalRowsinTable();
                int length = mArray.length();
                Logger.d(this.getClass().getName(), "Total Color in DB: " + TotalRowsinTable + ", Total Color in Json: " + length);
                if (TotalRowsinTable != length || force) {
                    // All existing rows are removed first, so the table ends up matching the JSON
                    // list.
                    if (TotalRowsinTable != 0)
                        ColorDB.getInstance().delete();
                    for (int i = 0; i < length; i++) {
                        ColorItem mItem = new ColorItem();
                        JSONObject mJsonObject = mArray.getJSONObject(i);
                        // Missing keys leave the ColorItem field at its default value.
                        if (mJsonObject.has("id")) {
                            mItem.id = mJsonObject.getInt("id");
                        }
                        if (mJsonObject.has("name")) {
                            mItem.name = mJsonObject.getString("name");
                        }
                        if (mJsonObject.has("color")) {
                            mItem.color = mJsonObject.getString("color");
                        }
                        ColorDB.getInstance().add(mItem);
                    }
                }
            }
        } catch (Exception e) {
            Logger.d(this.getClass().getName(), "", e);
            // Only server data, with force set, falls back to local files. Local data calls this
            // with force false, so a bad local file does not loop back into loadFromResource.
            if (force)
                loadFromResource();
        }
    }
}
