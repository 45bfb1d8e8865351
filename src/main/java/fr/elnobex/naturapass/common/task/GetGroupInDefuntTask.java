/*
 * Runs the groups request on a background thread and tells the listener on the UI thread whether
 * it ended well. getWebserviceDetails sends the request and acts on the status. On 503 it switches
 * to the maintenance screen. On 401 it logs in again with the saved Facebook or email credentials
 * and calls itself. Any other code shows the server's text as a toast. The response field is
 * shared by the request and onPostExecute, so its last value decides what the listener is told.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the groups of one deceased profile (groups?defunt_id=) and stores them in GroupDB, where
 * the profile pages read them back with getByDefuntId.
 */
public class GetGroupInDefuntTask extends AsyncTask<Void, Void, Void> {
    private MainActivity activity;
    private WebResponse response;
    private WebResponse loginResponse;
    private String defuntID;
    private GetListener listener;
    /**
     * Counts the logins redone after a 401; getWebserviceDetails returns at once when it reaches
     * 2. If the server keeps answering 401, the count goes 0, relogin, 1, resend, relogin, 2, and
     * the third call stops, so the request goes out at most twice.
     */
    private int retryCount = 0;

    public GetGroupInDefuntTask(String defuntID, MainActivity activity, GetListener listener) {
        super();
        this.defuntID = defuntID;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Preset to 400 so the listener gets false when the request throws before response is
        // assigned.
        response = new WebResponse();
        response.code = 400;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            getWebserviceDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Only a final 200 counts as success, so a relogin that is followed by another 401 reports
        // false.
        listener.finish(response.code == 200);
    }

    public void getWebserviceDetails() {
        if (retryCount >= 2)
            return;
        try {
            response = BaseWebService.getInstance().get("groups?defunt_id=" + defuntID);
            switch (response.code) {
                case 200:
                    // A 200 with an empty body still reports success but adds nothing to GroupDB.
                    if (!TextUtils.isEmpty(response.content)) {
                        GroupDB groupDB = GroupDB.getInstance();
                        JSONArray groups = new JSONObject(response.content).getJSONArray("groups");
                        for (int i = 0; i < groups.length(); i++) {
                            MesGroupItem item = DataParseUtils.parseGroupItem(groups.getJSONObject(i));
                            // Entries the parser returns as null are skipped rather than stored.
                            if (item != null)
                                groupDB.add(item);
                        }
                    }
                    break;
                case 503:
                    // The current activity is closed and the maintenance screen is started as a
                    // new task that clears the back stack.
                    activity.finish();
                    Intent intent = new Intent(activity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    break;
                case 401: // Authentication Error
                    // Without saved credentials, the session id is cleared and the user is logged
                    // out; nothing is retried and the listener gets false.
                    if (!PreferenceManager.isSaveLogin(activity)) {
                        PreferenceManager.setSessionID(null, activity);
                        activity.deConnect();
                    } else {
                        if (PreferenceManager.isFBLogin(activity)) {
                            String loginURL = activity.getString(R.string.getUserFacebookLoginAction_url)
                                    + "facebookid=" + PreferenceManager.getFBUserId(activity)
                                    + "&device=" + activity.getString(R.string.android)
                                    + "&identifier=" + PreferenceManager.getDeviceToken(activity)
                                    + "&authorized=1"
                                    + "&name=" + PreferenceManager.getDeviceName(activity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginURL);
                        } else {
                            String loginURL = activity.getString(R.string.login_url)
                                    + "email=" + PreferenceManager.getLoginUserName(activity)
                                    + "&password=" + PreferenceManager.getLoginPassword(activity)
                                    + "&device=" + activity.getString(R.string.android)
                                    + "&identifier=" + PreferenceManager.getDeviceToken(activity)
                                    + "&authorized=1"
                                    + "&name=" + PreferenceManager.getDeviceName(activity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginURL);
                        }

                        // The login's own status decides what happens next: 503 goes to
                        // maintenance, 200 saves the returned profile data and resends,
                        // 401/403/404 logs out, and any other code shows the login body.
                        if (loginResponse.code == 503) {
                            activity.finish();
                            Intent maintenance = new Intent(activity, MaintenanceActivity.class);
                            maintenance.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(maintenance);
                        } else if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, activity);
                                // Raised before recursing so that the nested call sees the new
                                // count. An empty login body skips the retry and leaves response
                                // at the 401.
                                retryCount++;
                                getWebserviceDetails();
                            }
                        } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, activity);
                            activity.deConnect();
                        } else {
                            showToast(loginResponse.content);
                        }
                    }
                    break;
                default:
                    // Any status not handled above shows the response body to the user as a toast.
                    showToast(response.content);
                    break;
            }
        } catch (Exception e) {
            Logger.e(this.getClass().getName(), "", e);
        }
    }

    public void showToast(final String message) {
        // getWebserviceDetails runs off the UI thread, so the toast is posted to the activity's UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called once per run from onPostExecute; isOK is true only when the last groups request
     * answered 200.
     */
    public interface GetListener {
        void finish(boolean isOK);
    }
}
