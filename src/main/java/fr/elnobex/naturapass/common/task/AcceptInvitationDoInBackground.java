/*
 * Accepts an invitation on the server for one of three kinds of object, picked by an int type, and
 * then caches what the server sends back. onPreExecute sets a blank response. doInBackground sends
 * one request chosen by the type. onPostExecute runs on the UI thread: for a 200 reply it parses
 * the body into the local defunt stores and preference flags, then calls the listener. A type that
 * matches none of the three constants sends nothing, and the blank response from onPreExecute is
 * what gets reported.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcceptInvitationDoInBackground extends AsyncTask<Void, Void, Void> {

    /**
     * Type codes compared against objectType in doInBackground to pick which endpoint is called
     * and with which HTTP verb.
     */
    public static int TYPE_GROUP = 1;
    public static int TYPE_AGENDA = 2;
    public static int TYPE_DEFUNT = 0;

    private AcceptInvitationListener listener;
    private Context mContext;
    private WebResponse response;
    private String objectId;
    private int objectType;

    public AcceptInvitationDoInBackground(String objectId, int objectType, Context context,
                                          AcceptInvitationListener listener) {
        this.listener = listener;
        this.mContext = context;
        this.objectId = objectId;
        this.objectType = objectType;
    }

    @Override
    protected void onPreExecute() {
        // Created on the UI thread before any work, so onPostExecute always has an object to read
        // even if the request throws or no type matches.
        response = new WebResponse();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String path = null;
            // The defunt branch posts the JSON body {"state":1}, and objectId sits in the user
            // slot of the path.
            if (objectType == TYPE_DEFUNT) {
                path = "v2/users/" + objectId + "/linktodefunts";

                JSONObject parameters = new JSONObject();
                parameters.put("state", 1);

                response = BaseWebService.getInstance().post(path, parameters.toString());

            } else if (objectType == TYPE_GROUP) {
                // Group and agenda branches PUT with no body to a join path that combines objectId
                // with the current user id taken from preferences.
                path = "groups/" + objectId + "/users/" + PreferenceManager.getUserId(mContext) + "/joinnew";

                response = BaseWebService.getInstance().put(path, null);

            } else if (objectType == TYPE_AGENDA) {
                path = "lounges/" + objectId + "/users/" + PreferenceManager.getUserId(mContext) + "/joinnew";

                response = BaseWebService.getInstance().put(path, null);
            }

        } catch (Exception e) {
            // The exception is swallowed, so response keeps its last assigned value: the blank one
            // if the failure came before the call returned.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Only code 200 counts as success; any other code hands response.content, which may be
        // empty, to onError.
        if (response.code == 200) {
            if (!TextUtils.isEmpty(response.content)) {
                try {
                    JSONObject responseObject = new JSONObject(response.content);
                    // The "defunt" key wins over "sqlite"; when both are present only the defunt
                    // object is handled.
                    if (responseObject.has("defunt")) {
                        JSONObject defuntObject = responseObject.getJSONObject("defunt");
                        DefuntProfil defuntProfil = DataParseUtils.parseDefuntProfile(defuntObject);
                        if (defuntProfil != null)
                            DefuntDB.getInstance().add(defuntProfil);

                        // Stores which id to open and a flag saying a new defunt exists, for other
                        // screens to read from preferences.
                        PreferenceUtils.saveString("jumptodefunt", objectId, mContext);
                        PreferenceUtils.saveBoolean("new_defunt", true, mContext);

                    } else if (responseObject.has("sqlite")) {
                        JSONArray sqlite = responseObject.getJSONArray("sqlite");
                        CommonCacheDB.getInstance().updateDefuntOnMap(sqlite);

                        PreferenceUtils.saveBoolean("new_defunt", true, mContext);

                        // With an sqlite payload the jump id is saved only for the defunt type;
                        // group and agenda accepts set just the new_defunt flag.
                        if (objectType == TYPE_DEFUNT) {
                            PreferenceUtils.saveString("jumptodefunt", objectId, mContext);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached after any 200, even when the body is empty or parsing threw, so finish does
            // not mean the cache was updated.
            listener.finish();

        } else {
            listener.onError(response.content);
        }
    }

    /**
     * Exactly one of these callbacks runs per execution, on the UI thread from onPostExecute.
     */
    public interface AcceptInvitationListener {
        void finish();

        void onError(String message);
    }
}
