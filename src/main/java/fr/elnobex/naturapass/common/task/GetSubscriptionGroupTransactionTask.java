/*
 * Runs the subscription request on a background thread, between a non-cancellable progress dialog
 * shown in onPreExecute and dismissed in onPostExecute. getWebserviceDetails sends the request and
 * acts on the status. On 200 it fills the url and ref fields, on 401 it logs in again with the
 * saved Facebook or email credentials and resends once, on 503 it hands over to the maintenance
 * screen, and on other codes it shows the body as a toast. url and ref start empty and response
 * starts at 400, so a run with no 200 gives the listener empty strings and false.
 */
package fr.elnobex.naturapass.common.task;

import android.app.ProgressDialog;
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
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

/**
 * The paid subscription of a group, handled by the server's payment provider. Without cancel it
 * asks for a payment transaction (POST v2/groups/{id}/subscription): the answer gives the payment
 * page to open ("url") and the transaction reference ("ref"). With cancel it ends the running
 * subscription (DELETE on the same path): the answer gives the reference of the cancelled one.
 * The listener gets the page, the reference and whether the call succeeded.
 */
public class GetSubscriptionGroupTransactionTask extends AsyncTask<Void, Void, Void> {

    private MainActivity activity;
    private MesGroupItem groupItem;
    private boolean isCancel;
    private GetSubscriptionListener listener;
    private WebResponse response;
    /**
     * Holds the relogin answer apart from response, so that the success flag still reflects the
     * subscription request.
     */
    private WebResponse response1;
    private ProgressDialog mProgressDialog;
    private String url = "";
    private String ref = "";
    /**
     * Set on the first successful relogin. Once it is true, a further 401 still sends the login
     * but no longer resends the request, which limits the resends to one.
     */
    private boolean relogged;

    public interface GetSubscriptionListener {
        void finish(String url, String ref, boolean isSuccess);
    }

    public GetSubscriptionGroupTransactionTask(MainActivity activity, MesGroupItem groupItem, boolean isCancel,
                                               GetSubscriptionListener listener) {
        this.activity = activity;
        this.groupItem = groupItem;
        this.isCancel = isCancel;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        response = new WebResponse();
        response.code = 400;
        showProgressDialog(true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        getWebserviceDetails();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        showProgressDialog(false);
        // Either string may be empty even on success when the 200 body lacks its key; for example,
        // an answer carrying only ref leaves url empty.
        listener.finish(url, ref, response.code == 200);
    }

    public void getWebserviceDetails() {
        try {
            // Both actions use the same path; only the HTTP method differs.
            String subscriptionUrl = "v2/groups/" + groupItem.getGroupID() + "/subscription";
            if (isCancel) {
                response = BaseWebService.getInstance().delete(subscriptionUrl);
            } else {
                // The POST is given a null body, so the group id in the path is the only input.
                response = BaseWebService.getInstance().post(subscriptionUrl, null);
            }

            switch (response.code) {
                case 200:
                    // A 200 whose body is not a JSON object throws here; the catch only logs it
                    // while response stays 200, so the listener is told success with empty url and
                    // ref.
                    JSONObject jsonObject = new JSONObject(response.content);
                    if (jsonObject.has("url")) {
                        url = jsonObject.getString("url");
                    }
                    if (jsonObject.has("ref")) {
                        ref = jsonObject.getString("ref");
                    }
                    break;
                case 401:
                    // Without saved credentials, the session id is cleared and the user is logged
                    // out; response keeps the 401, so the listener gets false.
                    if (!PreferenceManager.isSaveLogin(activity)) {
                        PreferenceManager.setSessionID(null, activity);
                        activity.deConnect();
                        return;
                    }
                    String loginURL;
                    if (PreferenceManager.isFBLogin(activity)) {
                        loginURL = activity.getString(R.string.getUserFacebookLoginAction_url)
                                + "facebookid=" + PreferenceManager.getFBUserId(activity)
                                + "&device=" + activity.getString(R.string.android)
                                + "&identifier=" + PreferenceManager.getDeviceToken(activity)
                                + "&authorized=1"
                                + "&name=" + PreferenceManager.getDeviceName(activity);
                    } else {
                        loginURL = activity.getString(R.string.login_url)
                                + "email=" + PreferenceManager.getLoginUserName(activity)
                                + "&password=" + PreferenceManager.getLoginPassword(activity)
                                + "&device=" + activity.getString(R.string.android)
                                + "&identifier=" + PreferenceManager.getDeviceToken(activity)
                                + "&authorized=1"
                                + "&name=" + PreferenceManager.getDeviceName(activity);
                    }
                    // Relogin answer: 503 goes to maintenance, 200 saves the profile data and
                    // resends once, 401/403/404 logs out, and any other code shows its body.
                    response1 = BaseWebService.getInstance().getWithoutSession(loginURL);
                    if (response1.code == 503) {
                        showMaintenance();
                    } else if (response1.code == 200) {
                        if (!TextUtils.isEmpty(response1.content) && !relogged) {
                            relogged = true;
                            DataParseUtils.saveUserProfileData(response1.content, activity);
                            // The nested call overwrites response, so the listener sees the status
                            // of the resent request rather than the first 401.
                            getWebserviceDetails();
                        }
                    } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                        PreferenceManager.setSessionID(null, activity);
                        activity.deConnect();
                    } else {
                        showToast(response1.content);
                    }
                    break;
                case 503:
                    showMaintenance();
                    break;
                default:
                    showToast(response.content);
                    break;
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /**
     * Closes the current activity and starts the maintenance screen as a new task that clears the
     * back stack.
     */
    private void showMaintenance() {
        activity.finish();
        Intent intent = new Intent(activity, MaintenanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Called from the background thread, so the toast is posted to the activity's UI thread.
     */
    private void showToast(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The dialog is built once and reused, and the custom layout is set after show. Any failure is
     * only logged, so onPostExecute still reaches the listener.
     */
    private void showProgressDialog(boolean show) {
        try {
            if (show) {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(activity, R.style.DialogTransparent);
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.show();
                mProgressDialog.setContentView(R.layout.progress_bar_layout);
            } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }
}
