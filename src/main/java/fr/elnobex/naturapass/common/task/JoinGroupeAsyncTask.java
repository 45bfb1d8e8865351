/*
 * Joins a group off the UI thread and hands the server's answer to a listener. onPreExecute shows
 * a non-cancelable progress dialog and seeds the response with code 400. doInBackground runs
 * getWebserviceDetails, which sends a POST or a PUT depending on the group's subscriber access.
 * onPostExecute hides the dialog and passes on the response body for a 200, or an empty string
 * otherwise. A 401 triggers a fresh login with stored credentials followed by a repeat of the same
 * request; other codes lead to logout, the maintenance screen or a toast.
 */
package fr.elnobex.naturapass.common.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.net.HttpURLConnection;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

public class JoinGroupeAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Set by the constructor; none of the methods shown read it.
     */
    boolean isPublic = false;
    private JoinListener listener;
    private MainActivity activity;
    private WebResponse response;
    private WebResponse response1;
    private ProgressDialog mProgressDialog;
    private Intent intent;
    private MesGroupItem groupes;

    public interface JoinListener {
        void finish(String message);
    }

    public JoinGroupeAsyncTask(boolean isPublic, MesGroupItem groupes, MainActivity activity, JoinListener listener) {
        this.isPublic = isPublic;
        this.groupes = groupes;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        showProgressDialog(true);
        // Seeding code 400 covers two cases: an access state other than the two handled ones, or a
        // request that throws before assigning. Either way onPostExecute sends "" to the listener.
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
        showProgressDialog(false);
        // After a successful re-login, response holds the result of the repeated request, so a
        // retried join can still end here with 200.
        if (response.code == 200) {
            listener.finish(response.content);
        } else {
            listener.finish("");
        }
    }


    public void getWebserviceDetails() {
        try {

            // The access state picks the endpoint. NOT_CONNECTED posts to <groupes_url>/<user
            // id>/<join_url>/<group id>; INVITED_TO_JOIN puts to <groupes_url>/<group
            // id>/<users_url>/<user id>/<join_url1>. Each segment comes from a string resource or
            // from preferences.
            if (groupes.getSubscriberAccess() == MesGroupItem.NOT_CONNECTED) {

                String dynamic_url = activity.getString(R.string.groupes_url) + "/" +
                        PreferenceManager.getUserId(activity) + "/" + activity.getString(R.string.join_url) + "/" +
                        groupes.getGroupID();
                response = BaseWebService.getInstance().post(dynamic_url, null);

            } else if (groupes.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {
                String dynamic_url = activity.getString(R.string.groupes_url) + "/" +
                        groupes.getGroupID() + "/" + activity.getString(R.string.users_url) + "/" +
                        PreferenceManager.getUserId(activity) + "/" + activity.getString(R.string.join_url1);
                response = BaseWebService.getInstance().put(dynamic_url, null);

            }

            // If neither branch above ran, response still holds the 400 seeded in onPreExecute, so
            // the default case shows its content as a toast.
            switch (response.code) {
                case 401:
                    // Without a saved login, the session id is cleared and deConnect runs on the
                    // UI thread; no re-login is attempted.
                    if (!PreferenceManager.isSaveLogin(activity)) {
                        PreferenceManager.setSessionID(null, activity);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.deConnect();
                            }
                        });
                        return;
                    }
                    String authUrl = "";
                    // The re-login query uses either the Facebook user id or the stored email and
                    // password, plus the device token and name, and is sent without a session.
                    if (PreferenceManager.isFBLogin(activity)) {
                        authUrl = activity.getString(R.string.getUserFacebookLoginAction_url)
                                + "facebookid=" + PreferenceManager.getFBUserId(activity) + "&device=" + activity.getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(activity) + "&authorized=1"
                                + "&name=" + PreferenceManager.getDeviceName(activity);
                        response1 = BaseWebService.getInstance().getWithoutSession(authUrl);
                    } else {
                        authUrl = activity.getString(R.string.login_url)
                                + "email=" + PreferenceManager.getLoginUserName(activity) + "&password=" + PreferenceManager.getLoginPassword(activity) + "&device=" + activity.getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(activity) + "&authorized=1"
                                + "&name=" + PreferenceManager.getDeviceName(activity);
                        response1 = BaseWebService.getInstance().getWithoutSession(authUrl);
                    }

                    // A 200 with a non-empty body saves the profile and calls getWebserviceDetails
                    // again, which rebuilds the URL and repeats the join. A 200 with an empty body
                    // stops here, so response stays 401 and the listener receives "". Codes 403,
                    // 404 and 401 clear the session and disconnect, 503 opens maintenance, and any
                    // other code toasts the login body.
                    switch (response1.code) {
                        case 200:
                            if (!TextUtils.isEmpty(response1.content)) {
                                DataParseUtils.saveUserProfileData(response1.content, activity);
                                getWebserviceDetails();
                            }
                            break;
                        case HttpURLConnection.HTTP_FORBIDDEN:
                        case HttpURLConnection.HTTP_NOT_FOUND:
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            PreferenceManager.setSessionID(null, activity);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.deConnect();
                                }
                            });
                            return;
                        case HttpURLConnection.HTTP_UNAVAILABLE:
                            activity.finish();
                            Intent intent = new Intent(activity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                            break;
                        default:
                            showToast(response1.content);
                            break;
                    }

                    break;
                // Nothing to do on success; onPostExecute forwards response.content.
                case 200:


                    break;
                case 503:
                    // Finishing the activity and starting MaintenanceActivity with CLEAR_TASK and
                    // NEW_TASK replaces the whole back stack with the maintenance screen.
                    activity.finish();
                    intent = new Intent(activity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    break;
                default:
                    showToast(response.content);
                    break;
            }

        } catch (Exception e) {
            // Any exception is only printed, and response keeps whatever value it last held, which
            // onPostExecute then reads.
            e.printStackTrace();
        }
    }

    /**
     * Toasts must be shown on the UI thread, while getWebserviceDetails runs on the background
     * thread.
     */
    public void showToast(final String str) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The dialog is created once and reused. setContentView is called after show so the custom
     * layout replaces the dialog's default content. Any exception is logged instead of thrown.
     */
    public void showProgressDialog(boolean enabled) {
        try {
            if (enabled) {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(activity, R.style.DialogTransparent);
                    mProgressDialog.setCancelable(false);
                }

                mProgressDialog.show();
                mProgressDialog.setContentView(R.layout.progress_bar_layout);
            } else {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }

    }

}
