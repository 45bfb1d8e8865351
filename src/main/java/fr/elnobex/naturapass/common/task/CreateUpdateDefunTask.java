/*
 * Creates or updates a deceased person's profile on the server, with the request chosen by one of
 * four type constants. Creation posts every field, the cemetery and an optional photo as form
 * fields. The two info updates may upload a photo first and then PUT JSON. The cemetery update
 * PUTs only location data. Afterwards the shared status switch handles 503, 401 and other codes,
 * retrying at most once after a successful re-login. onPostExecute returns the reply body on 200
 * and an empty string otherwise.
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
import fr.elnobex.naturapass.bean.Cemetery;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class CreateUpdateDefunTask extends AsyncTask<Void, String, Void> {

    /**
     * Values for type. Create and the cemetery update each send one request. Both info updates can
     * send two: a photo upload, then the field update.
     */
    public static final int TYPE_CREATE = 0;
    public static final int TYPE_UPDATE_INFO = 1;
    public static final int TYPE_UPDATE_CEMENTERY = 2;
    public static final int TYPE_UPDATE_INFO_WITHOUT_MANDATORY = 3;

    private CreateListener listener;
    private WebResponse response;
    private WebResponse loginResponse;
    private MainActivity activity;
    private ProgressDialog mProgressDialog;
    private DefuntProfil profil;
    private Intent intent;
    private int type;
    /**
     * Set to true just before the single retry, so a second 401 after re-login ends with the 401
     * instead of logging in again.
     */
    private boolean reLoginDone;

    public CreateUpdateDefunTask(MainActivity activity, DefuntProfil profil, CreateListener listener, int type) {
        this.profil = profil;
        this.activity = activity;
        this.listener = listener;
        this.type = type;
    }

    @Override
    protected void onPreExecute() {
        response = new WebResponse();
        // Preset to 400 so an exception before any call returns, or a type value that matches no
        // case, is reported as failure.
        response.code = 400;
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
        if (response.code == 200)
            listener.finish(response.content);
        else
            listener.finish("");
    }

    /**
     * Runs on the UI thread and shows the first published string as a toast; the photo branches
     * use it to report a failed upload without stopping the update.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        if (values != null && values.length > 0) {
            showToast(values[0]);
        }
    }

    public void getWebserviceDetails() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject defuntParam = new JSONObject();

            // cemetery may be null; only the create and cemetery branches check it, and neither
            // adds cemetery fields when it is missing.
            Cemetery cemetery = profil.getCemeteryObject();
            String photoPath = profil.getPhoto();

            switch (type) {
                case TYPE_CREATE:
                    HashMap<String, String> textParams = new LinkedHashMap<>();

                    textParams.put("defunt[firstname]", profil.getFirstName());
                    textParams.put("defunt[lastname]", profil.getLastName());
                    textParams.put("defunt[othername]", profil.getOtherName());
                    textParams.put("defunt[civility]", "" + profil.getCivility());
                    textParams.put("defunt[maidenname]", profil.getMaidenName());
                    textParams.put("defunt[dateofdeath]", profil.getDod());
                    textParams.put("defunt[dateofbirth]", profil.getDob());
                    textParams.put("defunt[cityofbirth]", profil.getBirthCity());
                    // Coordinates become strings by concatenation, so a latitude of 48.5 is sent
                    // as "48.5".
                    textParams.put("defunt[latofgrave]", "" + profil.getLat());
                    textParams.put("defunt[longofgrave]", "" + profil.getLon());
                    textParams.put("defunt[cityofbirth]", profil.getBirthCity());

                    if (cemetery != null) {
                        textParams.put("defunt[cityofcemetery]", cemetery.city);
                        textParams.put("defunt[nameofcemetery]", cemetery.name);
                        textParams.put("defunt[addressofcemetery]", cemetery.address);
                        textParams.put("cemetery", "" + cemetery.id);
                    }

                    // avisdedeces is added only when the profile has a non-empty id for it;
                    // otherwise the key is left out entirely.
                    if (!TextUtils.isEmpty(profil.getAvisDecesId())) {
                        textParams.put("avisdedeces", profil.getAvisDecesId());
                    }

                    if (!TextUtils.isEmpty(photoPath)) {
                        // The photo value joins a name from CommonMethods.getFileNameBaseOnTime,
                        // two dashes and the local photo path.
                        textParams.put("defunt[media][file]", CommonMethods.getFileNameBaseOnTime() + "--" + photoPath);
                    }

                    String url = "v2/users/" + "defunts";
                    response = BaseWebService.getInstance().postFile(url, textParams);
                    break;

                case TYPE_UPDATE_INFO:
                    String path = null;
                    // The photo goes to its own endpoint first. Its reply is then overwritten by
                    // the PUT below, so the final status reflects only the field update.
                    if (!TextUtils.isEmpty(photoPath)) {
                        path = "v2/defunts/" + profil.getId() + "/photos";
                        HashMap<String, String> photoParams = new LinkedHashMap<>();
                        photoParams.put("defunt[photo]", CommonMethods.getFileNameBaseOnTime() + "--" + photoPath);

                        response = BaseWebService.getInstance().postFile(path, photoParams);

                        if (response.code != 200) {
                            publishProgress(activity.getString(R.string.photo_upload_failed));
                        }
                    }

                    // The JSON body nests the fields under "defunt". Civility is put with its own
                    // type here, unlike the string form used on create.
                    path = "v2/users/" + profil.getId() + "/defunt";
                    defuntParam.put("firstname", profil.getFirstName());
                    defuntParam.put("lastname", profil.getLastName());
                    defuntParam.put("othername", profil.getOtherName());
                    defuntParam.put("civility", profil.getCivility());
                    defuntParam.put("maidenname", profil.getMaidenName());
                    defuntParam.put("dateofdeath", profil.getDod());
                    defuntParam.put("dateofbirth", profil.getDob());
                    defuntParam.put("cityofbirth", profil.getBirthCity());

                    jsonObject.put("defunt", defuntParam);

                    response = BaseWebService.getInstance().put(path, jsonObject.toString());
                    break;
                case TYPE_UPDATE_CEMENTERY:
                    // The cemetery's city, name and address go inside defunt, while its id sits at
                    // the top level beside defunt. The grave coordinates are always sent.
                    if (cemetery != null) {
                        defuntParam.put("cityofcemetery", cemetery.city);
                        defuntParam.put("nameofcemetery", cemetery.name);
                        defuntParam.put("addressofcemetery", cemetery.address);
                        jsonObject.put("cemetery", cemetery.id);
                    }
                    defuntParam.put("latofgrave", profil.getLat());
                    defuntParam.put("longofgrave", profil.getLon());

                    jsonObject.put("defunt", defuntParam);

                    path = "v2/users/" + profil.getId() + "/defunt";
                    response = BaseWebService.getInstance().put(path, jsonObject.toString());
                    break;
                // Same photo step as TYPE_UPDATE_INFO, but the PUT carries only othername,
                // maidenname and cityofbirth, leaving the required fields untouched.
                case TYPE_UPDATE_INFO_WITHOUT_MANDATORY:
                    path = null;
                    if (!TextUtils.isEmpty(photoPath)) {
                        path = "v2/defunts/" + profil.getId() + "/photos";
                        HashMap<String, String> photoParams = new LinkedHashMap<>();
                        photoParams.put("defunt[photo]", CommonMethods.getFileNameBaseOnTime() + "--" + photoPath);

                        response = BaseWebService.getInstance().postFile(path, photoParams);

                        if (response.code != 200) {
                            publishProgress(activity.getString(R.string.photo_upload_failed));
                        }
                    }

                    path = "v2/users/" + profil.getId() + "/defunt";
                    defuntParam.put("othername", profil.getOtherName());
                    defuntParam.put("maidenname", profil.getMaidenName());
                    defuntParam.put("cityofbirth", profil.getBirthCity());

                    jsonObject.put("defunt", defuntParam);

                    response = BaseWebService.getInstance().put(path, jsonObject.toString());
                    break;
            }

            // Checks whichever response was stored last. If no case matched, the preset 400 falls
            // to the default branch and a toast is shown.
            switch (response.code) {
                case 200:

                    break;

                case 503:
                    // Maintenance: the activity is closed and the maintenance screen opens as the
                    // root of a new task.
                    activity.finish();
                    intent = new Intent(activity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    break;

                case 401:
                    // Without saved login the session id is cleared and deConnect is posted to the
                    // UI thread.
                    if (!PreferenceManager.isSaveLogin(activity)) {
                        PreferenceManager.setSessionID(null, activity);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.deConnect();
                            }
                        });
                    } else {
                        // session expired: log in again with the saved credentials, then retry
                        if (PreferenceManager.isFBLogin(activity)) {
                            StringBuilder url = new StringBuilder();
                            url.append(activity.getString(R.string.getUserFacebookLoginAction_url));
                            url.append("facebookid=").append(PreferenceManager.getFBUserId(activity));
                            url.append("&device=").append(activity.getString(R.string.android));
                            url.append("&identifier=").append(PreferenceManager.getDeviceToken(activity));
                            url.append("&authorized=1");
                            url.append("&name=").append(PreferenceManager.getDeviceName(activity));
                            // The login parameters are appended directly after the resource
                            // string, and the call uses getWithoutSession because the current
                            // session was refused.
                            loginResponse = BaseWebService.getInstance().getWithoutSession(url.toString());
                        } else {
                            StringBuilder url = new StringBuilder();
                            url.append(activity.getString(R.string.login_url));
                            url.append("email=").append(PreferenceManager.getLoginUserName(activity));
                            url.append("&password=").append(PreferenceManager.getLoginPassword(activity));
                            url.append("&device=").append(activity.getString(R.string.android));
                            url.append("&identifier=").append(PreferenceManager.getDeviceToken(activity));
                            url.append("&authorized=1");
                            url.append("&name=").append(PreferenceManager.getDeviceName(activity));
                            loginResponse = BaseWebService.getInstance().getWithoutSession(url.toString());
                        }

                        // Maintenance during re-login returns at once; response still holds the
                        // 401, so the listener receives an empty string.
                        if (loginResponse.code == 503) {
                            activity.finish();
                            Intent intent1 = new Intent(activity, MaintenanceActivity.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent1);
                            return;
                        } else if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, activity);
                                // The retry happens only once. If reLoginDone is already true,
                                // control falls through to break and the 401 stays in response.
                                if (!reLoginDone) {
                                    reLoginDone = true;
                                    getWebserviceDetails();
                                    return;
                                }
                            }
                        } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, activity);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.deConnect();
                                }
                            });
                        } else {
                            // Any other login code shows the login reply text; response still
                            // holds the 401.
                            showToast(loginResponse.content);
                        }

                    }
                    break;

                default:
                    // Other codes show the server reply text, and the listener then receives an
                    // empty string.
                    showToast(response.content);
                    break;
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /**
     * Posts the toast to the UI thread, so the status switch can call it from the worker thread.
     */
    public void showToast(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Creates the non-cancelable dialog only once; setContentView after show swaps in the progress
     * bar layout, and errors are only logged.
     */
    public void showProgressDialog(boolean show) {

        try {
            if (show) {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(activity, R.style.DialogTransparent);
                    mProgressDialog.setCancelable(false);
                }

                mProgressDialog.show();
                mProgressDialog.setContentView(R.layout.progress_bar_layout);
            } else {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
            }

        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /**
     * status is the server body on a 200, including after a successful retry, and an empty string
     * for every other outcome.
     */
    public interface CreateListener {
        void finish(String status);
    }
}
