/*
 * Lets a signed-in user change their password from a settings screen. The form starts locked. The
 * first press of the button unlocks it and reveals the extra fields. A later press validates the
 * three fields and, if they pass, starts a background task. That task transforms each password,
 * posts them as JSON to the password-change endpoint, and handles maintenance (503), an expired
 * session (401, with one silent re-login and retry) and other error codes; on 200 the UI thread
 * shows a success dialog that clears the fields and goes back. The remaining overrides open
 * sibling settings screens from the shared menu provided by ParamBaseFragment.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

public class ParamUpdateMyPasswordFragment extends ParamBaseFragment {

    private final String TAG = ParamUpdateMyPasswordFragment.class.getName();
    private TextView top_title_txt, new_text, old_text, confirm_text;
    private EditText confirm_password_ediText, new_password_ediText, old_password_ediText;
    private Button valider_update_pass;
    /**
     * Trimmed copies of the three fields, captured on the UI thread when the button is clicked and
     * later read by the background task, which never reads the EditTexts itself.
     */
    private String conform_password, old_password, new_password;
    /**
     * Holds the extra password fields; displayLock hides it while locked and shows it when
     * unlocked.
     */
    private LinearLayout password_layout;

    /**
     * Set to true by the background task once it builds a password payload; nothing in this class
     * sets it back to false.
     */
    boolean isPasswordChanged = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view;
        view = inflater.inflate(R.layout.edit_password_layout, container, false);

        setupMenuBar(view, 5);

        top_title_txt = (TextView) view.findViewById(R.id.edit_title_tv);

        new_text = (TextView) view.findViewById(R.id.new_text);

        old_text = (TextView) view.findViewById(R.id.old_text);

        confirm_text = (TextView) view.findViewById(R.id.confirm_text);

        old_password_ediText = (EditText) view.findViewById(R.id.old_password_ediText);

        new_password_ediText = (EditText) view.findViewById(R.id.new_password_ediText);

        confirm_password_ediText = (EditText) view.findViewById(R.id.confirm_password_ediText);

        valider_update_pass = (Button) view.findViewById(R.id.valider_btn);

        password_layout = (LinearLayout) view.findViewById(R.id.more_pass);

        // Keeps this fragment instance across configuration changes, so fields such as isLock and
        // the captured passwords survive a rotation.
        setRetainInstance(true);

        valider_update_pass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Two-stage button: while locked, a press only unlocks and relabels the form.
                // Validation and the request happen only on a later press.
                if (isLock) {
                    isLock = false;
                    displayLock();
                } else {

                    old_password = old_password_ediText.getText().toString()
                            .trim();

                    new_password = new_password_ediText.getText().toString()
                            .trim();

                    conform_password = confirm_password_ediText.getText()
                            .toString().trim();

                    // Checks run in order and stop at the first failure, so only one toast
                    // appears. Example: old "abc", new "12345", confirm "12345" fails the length
                    // check before the match check is reached.
                    if (TextUtils.isEmpty(old_password)) {
                        showToast(getString(R.string.observation_require,
                                getString(R.string.old_password_text)));

                    } else if (TextUtils.isEmpty(new_password)) {
                        showToast(getString(R.string.observation_require,
                                getString(R.string.new_password_text)));

                    } else if (new_password.length() < 6) {
                        // Length is counted after trimming. For example, "  abc12 " becomes
                        // "abc12", whose length of 5 is rejected.
                        showToast("Le mot de passe doit contenir 6 caractères minimum");
                    } else if (TextUtils.isEmpty(conform_password)) {
                        showToast(getString(R.string.observation_require,
                                getString(R.string.conform_password_text)));

                    } else if (!new_password.equals(conform_password)) {
                        showToast(getString(R.string.wrong_password_alert));

                    } else {
                        // Reached only when all three fields are non-empty, the new password has
                        // at least 6 characters, and it equals the confirmation.
                        updateProfile();

                    }
                }

            }
        });

        setupViews(view, true);

        // Forces the locked state each time the view is created, even if a retained instance was
        // left unlocked, then syncs the widgets to it.
        isLock = true;

        displayLock();

        new_text.setTypeface(roboto_medium);
        old_text.setTypeface(roboto_medium);
        confirm_text.setTypeface(roboto_medium);
        old_password_ediText.setTypeface(roboto_medium);
        new_password_ediText.setTypeface(roboto_medium);
        confirm_password_ediText.setTypeface(roboto_medium);
        return view;
    }

    /**
     * True means the extra fields are hidden and the button carries the "modifier" label; the
     * click handler flips it to false on the first press.
     */
    private boolean isLock = true;

    /**
     * Only renders the current isLock value, so callers must set isLock before calling it. While
     * locked, the old-password field shows a masked hint in place of real input.
     */
    public void displayLock() {
        if (isLock) {
            valider_update_pass.setText(mActivity
                    .getString(R.string.modifier));
            password_layout.setVisibility(View.GONE);
            old_password_ediText.setHint("*******");
        } else {
            password_layout.setVisibility(View.VISIBLE);
            valider_update_pass.setText(mActivity
                    .getString(R.string.valider));
            old_password_ediText.setHint("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the action bar and its white title are
        // restored after other screens have changed them.
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.parametres_1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs postData on a
     * worker thread. The response field starts as an empty WebResponse, so runPostExecute can read
     * its code even if postData threw before the request finished.
     */
    class UpdateProfileDoInBackgrd extends AsyncTask<Void, Void, Void> {
        WebResponse loginResponse;

        WebResponse response;

        /**
         * Limits the re-login-and-retry path to one attempt per task. Without it, a server that
         * kept answering 401 after each successful login would make postData call itself without
         * end.
         */
        boolean hasRetried = false;

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // postData already catches its own exceptions. This catch only covers anything
                // that escapes them.
                postData();
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showProgressDialog(false);
            runPostExecute();

        }

        public void postData() {
            try {
                JSONObject mainObject = new JSONObject();
                JSONObject userObject = new JSONObject();
                JSONObject newObject = new JSONObject();


                // On the path from the click handler all three strings are non-empty, so the
                // payload is always built. If all were empty, the body would be the bare object
                // "{}".
                if (new_password.length() != 0
                        || old_password.length() != 0
                        || conform_password.length() != 0) {
                    isPasswordChanged = true;
                    String oldPassword = old_password;
                    String newPassword = new_password;
                    String confirmPassword = conform_password;
                    // Each non-empty value is prefixed with the password_key resource string and
                    // passed through LoginActivity.encryptPassword. Empty values are sent as empty
                    // strings. The new and confirmation values get the same transform, so they
                    // stay equal when the plain texts match.
                    if (oldPassword.length() != 0) {
                        oldPassword = getString(R.string.password_key)
                                + oldPassword;
                        oldPassword = LoginActivity
                                .encryptPassword(oldPassword);
                    }
                    if (newPassword.length() != 0) {
                        newPassword = getString(R.string.password_key)
                                + newPassword;
                        newPassword = LoginActivity
                                .encryptPassword(newPassword);
                    }
                    if (confirmPassword.length() != 0) {
                        confirmPassword = getString(R.string.password_key)
                                + confirmPassword;

                        confirmPassword = LoginActivity
                                .encryptPassword(confirmPassword);
                    }

                    // Resulting body:
                    // {"user":{"new":{"first":…,"second":…},"current_password":…}}.
                    newObject.put("first", newPassword);
                    newObject.put("second", confirmPassword);


                    userObject.put("new", newObject);
                    userObject.put("current_password", oldPassword);
                    mainObject.put("user", userObject);

                }
                // A blocking call on the worker thread. It replaces the placeholder response, and
                // on a retry it replaces the earlier 401 response, so runPostExecute sees the
                // final code.
                response = BaseWebService
                        .getInstance()
                        .post("v2/users/changepasswords",
                                mainObject.toString());
                switch (response.code) {
                    // Maintenance: finishes the host activity and starts MaintenanceActivity in a
                    // new, cleared task.
                    case 503:
                        mActivity.finish();
                        Intent i = new Intent(mActivity,
                                MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    // Nothing to do here; the success dialog is shown from runPostExecute on the
                    // UI thread.
                    case 200:

                        break;
                    case 401:
                        // Without a saved login there are no stored credentials to retry with. The
                        // session is cleared and deConnect runs on the UI thread, and the early
                        // return skips the re-login.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                            return;
                        }
                        // Silent re-authentication uses the stored Facebook id for Facebook
                        // accounts, or else the stored email and password. Both send device
                        // details as query parameters and use no session.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String url = getString(R.string.getUserFacebookLoginAction_url)
                                    + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity)
                                    + "&device="
                                    + getString(R.string.android)
                                    + "&identifier="
                                    + PreferenceManager
                                    .getDeviceToken(mActivity)
                                    + "&authorized=1&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService
                                    .getInstance()
                                    .getWithoutSession(url);
                        } else {
                            String url = getString(R.string.login_url)
                                    + "email="
                                    + PreferenceManager
                                    .getLoginUserName(mActivity)
                                    + "&password="
                                    + PreferenceManager
                                    .getLoginPassword(mActivity)
                                    + "&device="
                                    + getString(R.string.android)
                                    + "&identifier="
                                    + PreferenceManager
                                    .getDeviceToken(mActivity)
                                    + "&authorized=1&name="
                                    + PreferenceManager.getDeviceName(mActivity);

                            loginResponse = BaseWebService
                                    .getInstance()
                                    .getWithoutSession(
                                            url);
                        }

                        switch (loginResponse.code) {
                            case 503:

                                mActivity.finish();
                                Intent intent = new Intent(mActivity,
                                        MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                break;
                            case 200:
                                // After a successful re-login, the login response is stored
                                // through DataParseUtils and postData runs again with the
                                // unchanged field values. The return skips the outer break because
                                // the nested call has already handled its own response. If that
                                // retry also gets a 401 and re-logs in, hasRetried stops a further
                                // retry, response stays 401, and no dialog appears.
                                if (!hasRetried) {
                                    hasRetried = true;
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    postData();
                                    return;
                                }
                                break;

                            // Any other re-login result clears the session and disconnects the
                            // user on the UI thread.
                            default:
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });

                                break;
                        }

                        break;

                    default:
                        // Any other status shows the raw response body as the toast text.
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * Only a 200 produces UI here. Every other code was already handled inside postData, so
         * nothing happens for it at this point.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(
                            mActivity);
                    dialog.setTitle(mActivity.getResources().getString(
                            R.string.app_name));
                    dialog.setMessage(getResources().getString(R.string.info_update_success));
                    // Since the dialog can be cancelled, dismissing it without tapping OK leaves
                    // the fields filled and keeps the user on this screen.
                    dialog.setCancelable(true);
                    dialog.setPositiveButton(mActivity.getResources()
                                    .getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The fields are cleared only when OK is tapped, just before
                                    // onBackPress leaves the screen.
                                    old_password_ediText.setText("");
                                    new_password_ediText.setText("");
                                    confirm_password_ediText.setText("");
                                    dialog.dismiss();

                                    onBackPress();

                                }
                            });
                    dialog.create().show();
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Checks connectivity first. Each call builds a new task because an AsyncTask instance can run
     * only once. THREAD_POOL_EXECUTOR lets it run in parallel instead of waiting in the default
     * serial queue.
     */
    public void updateProfile() {
        if (InternetConnection.isConnected(mActivity)) {
            new UpdateProfileDoInBackgrd()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
    }

    /**
     * All four menu overrides follow one pattern: call super, unwind the back stack to
     * "MyProfileListFragment", then add the target screen on content_frame with a back-stack
     * entry. Using add rather than replace keeps the profile list underneath.
     */
    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        mActivity.returnFragmentByName(
                "MyProfileListFragment");
        GeneralEmailFragment fragEmail = new GeneralEmailFragment();
        FragmentTransaction logTransaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        logTransaction.add(R.id.content_frame, fragEmail,
                "GeneralEmailFragment");
        logTransaction.addToBackStack("GeneralEmailFragment");
        logTransaction.commit();
    }

    /**
     * Opens the smartphone settings screen, tagged and back-stacked under its class name.
     */
    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        mActivity.returnFragmentByName(
                "MyProfileListFragment");
        GeneralSmartPhoneFragment fragGeneral = new GeneralSmartPhoneFragment();
        FragmentTransaction fragTransaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        fragTransaction.add(R.id.content_frame, fragGeneral,
                "GeneralSmartPhoneFragment");
        fragTransaction.addToBackStack("GeneralSmartPhoneFragment");
        fragTransaction.commit();

    }

    /**
     * The address menu entry opens ParamFavoriteFragment, tagged under that class name.
     */
    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        mActivity.returnFragmentByName(
                "MyProfileListFragment");
        ParamFavoriteFragment fragFav = new ParamFavoriteFragment();
        FragmentTransaction fragTransaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        fragTransaction.add(R.id.content_frame, fragFav,
                "ParamFavoriteFragment");
        fragTransaction.addToBackStack("ParamFavoriteFragment");
        fragTransaction.commit();

    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName(
                "MyProfileListFragment");
        ParamPublicationFragment fragFav = new ParamPublicationFragment();
        FragmentTransaction fragTransaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        fragTransaction.add(R.id.content_frame, fragFav,
                "ParamPublicationFragment");
        // Unlike its siblings, this entry is pushed with a null back-stack name, so it cannot be
        // popped by name.
        fragTransaction.addToBackStack(null);
        fragTransaction.commit();

    }

    /**
     * Hides the soft keyboard as the view is torn down, so it does not stay open over the next
     * screen.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideKeyboard();
    }

}
