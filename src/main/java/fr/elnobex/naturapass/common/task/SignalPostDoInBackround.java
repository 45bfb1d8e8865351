/*
 * Reports a defunt entry to the server with a message and tells the listener whether it was
 * accepted. onPreExecute shows a progress dialog. getWebserviceDetails posts the report to
 * v2/users/reports/fakedefunts. A 401 leads to a re-login with stored credentials and a retry, a
 * 503 opens the maintenance screen, and other codes show a toast. onPostExecute reads the
 * "success" boolean from a 200 body.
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
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

public class SignalPostDoInBackround extends AsyncTask<Void, Void, Void> {
    private SignalListener listener;
    private MainActivity activity;
    private WebResponse response;
    private WebResponse response1;
    private ProgressDialog mProgressDialog;
    private String defuntId = "";
    private String content = "";

    public interface SignalListener {
        void finish(boolean enabled);
    }

    public SignalPostDoInBackround(MainActivity activity, String defuntId, String content, SignalListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.defuntId = defuntId;
        this.content = content;
    }

    @Override
    protected void onPreExecute() {
        // If the post throws before assigning, onPostExecute checks this fresh object's code.
        response = new WebResponse();
        showProgressDialog(true);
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
        showProgressDialog(false);
        // A 200 with a "success" key passes that boolean on. A 200 without the key calls no
        // listener at all. An unparsable body, or a non-boolean value, gives false, as does any
        // non-200 code.
        if (response.code == 200) {
            try {
                JSONObject jsonObject = new JSONObject(response.content);

                if (jsonObject.has("success")) {
                    boolean status = jsonObject.getBoolean("success");
                    listener.finish(status);
                }
            } catch (Exception e) {
                listener.finish(false);
            }
        } else {
            listener.finish(false);
        }
    }

    public void getWebserviceDetails() {
        try {
            // JSONObject builds and escapes the nested body; for example, id "7" and message "hi"
            // give a report object holding defuntId "7" and message "hi".
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonReport = new JSONObject();
            jsonReport.put("defuntId", defuntId);
            jsonReport.put("message", content);

            jsonObject.put("report", jsonReport);

            response = BaseWebService.getInstance().post("v2/users/reports/fakedefunts", jsonObject.toString());

            switch (response.code) {
                case 401:
                    // Without a saved login, the session is cleared and deConnect runs on the UI
                    // thread; no retry follows.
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
                    // The re-login query uses the Facebook id or the stored email and password,
                    // plus the device token and name, and is sent without a session.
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

                    // A 200 with a body saves the profile and rebuilds and reposts the same
                    // report; a 200 with an empty body leaves response at 401, so the listener
                    // gets false. Codes 403, 404 and 401 disconnect, 503 opens maintenance, and
                    // any other code toasts the login body.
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
                            Intent maintenanceIntent = new Intent(activity, MaintenanceActivity.class);
                            maintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(maintenanceIntent);
                            break;
                        default:
                            showToast(response1.content);
                            break;
                    }

                    break;
                // Success is handled in onPostExecute.
                case 200:


                    break;
                case 503:
                    // Replaces the whole back stack with MaintenanceActivity.
                    activity.finish();
                    Intent intent = new Intent(activity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    break;
                default:
                    showToast(response.content);
                    break;
            }

        } catch (Exception e) {
            // Errors are only printed; onPostExecute then reads whatever response holds.
            e.printStackTrace();
        }
    }

    /**
     * Called from the background thread, so the toast is posted to the UI thread.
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
     * The dialog is created once and reused, and the custom layout is set after show. Failures are
     * logged instead of thrown.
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
