/*
 * Builds the smartphone notification settings screen. It hides the friends and discussion rows and
 * opens a ParamPhoneFragment for whichever visible row is tapped. When the device is online, a
 * background task fetches the notification parameters and caches the body under the
 * "SETTING_PARAM" key; the progress dialog appears only while that cache is still empty. On a 401
 * the task logs in again with stored credentials and retries, or disconnects the user, and a 503
 * switches the app to MaintenanceActivity.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

public class GeneralSmartPhoneFragment extends ParamBaseFragment implements View.OnClickListener {

    /**
     * Row containers for the notification categories; all five get this fragment as click
     * listener, but two are hidden below, so only the publication, agenda and group rows can
     * actually be tapped.
     */
    private RelativeLayout noti_publication_layout, noti_amis_layout, noti_agenda_layout, noti_groupe_layout, noti_discussion_layout;
    private TextView tvTitle;
    private TextView my_info, my_password, group;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.param_general_email, container, false);
        setupMenuBar(view, 3);

        noti_publication_layout = (RelativeLayout) view.findViewById(R.id.noti_publication_layout);
        noti_amis_layout = (RelativeLayout) view.findViewById(R.id.noti_amis_layout);
        noti_agenda_layout = (RelativeLayout) view.findViewById(R.id.noti_agenda_layout);
        noti_groupe_layout = (RelativeLayout) view.findViewById(R.id.noti_groupe_layout);
        noti_discussion_layout = (RelativeLayout) view.findViewById(R.id.noti_discussion_layout);

        tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);

        my_info = (TextView) view.findViewById(R.id.my_info);
        my_password = (TextView) view.findViewById(R.id.my_password);
        group = (TextView) view.findViewById(R.id.group);

        // The header text is set in code rather than taken from the inflated layout.
        tvTitle.setText(mActivity.getString(R.string.setting_startphone_title));
        // ParamPhoneFragment knows the notifications of publications, groups and agenda only
        noti_amis_layout.setVisibility(View.GONE);
        // GONE removes these rows from layout and touch handling, so the listeners set on them
        // just below never fire while they stay hidden.
        noti_discussion_layout.setVisibility(View.GONE);
        noti_discussion_layout.setOnClickListener(this);
        noti_publication_layout.setOnClickListener(this);
        noti_amis_layout.setOnClickListener(this);
        noti_agenda_layout.setOnClickListener(this);
        noti_groupe_layout.setOnClickListener(this);

        setupViews(view, true);
        my_info.setTypeface(roboto_medium);
        my_password.setTypeface(roboto_medium);
        group.setTypeface(roboto_medium);

        // Offline, no request is made and no dialog is shown.
        if (ConnectivityUtils.isConnected(mActivity)) {
            String jsonData = loadJsonFile("SETTING_PARAM");
            // On a first visit the cache is empty, so showProgress is true and a dialog covers the
            // fetch; once a body has been cached, later visits refresh silently.
            boolean showProgress = TextUtils.isEmpty(jsonData) ? true : false;
            GettSettingDoInBackround settingAsync = new GettSettingDoInBackround(showProgress);
            settingAsync.execute();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the action bar is shown again and the toolbar gets the white
        // colour and settings title even if a screen above changed them.
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.parametres_1);
    }

    @Override
    public void onClick(View aView) {

        // The transaction is begun before the target is known; if the id matches no case, fragment
        // stays null and the transaction is never committed.
        FragmentTransaction fTransSettingsProfile = mActivity.getSupportFragmentManager().beginTransaction();
        ParamPhoneFragment fragment = null;

        switch (aView.getId()) {
            // Each row passes its own NPConstants value to ParamPhoneFragment.getInstance.
            case R.id.noti_discussion_layout:
                fragment = ParamPhoneFragment.getInstance(NPConstants.FROM_CHAT);
                break;
            case R.id.noti_publication_layout:
                fragment = ParamPhoneFragment.getInstance(NPConstants.FROM_MUR);
                break;
            case R.id.noti_groupe_layout:
                fragment = ParamPhoneFragment.getInstance(NPConstants.FROM_GROUP);
                break;
            case R.id.noti_agenda_layout:
                fragment = ParamPhoneFragment.getInstance(NPConstants.FROM_CHASSE);
                break;
            case R.id.noti_amis_layout:
                fragment = ParamPhoneFragment.getInstance(NPConstants.FROM_AMIS);
                break;
        }

        if (fragment != null) {
            // add() stacks the new fragment over this one in content_frame, and the back-stack
            // entry lets Back remove it and reveal this screen again.
            fTransSettingsProfile.add(R.id.content_frame, fragment, "ParamPhoneFragment");
            fTransSettingsProfile.addToBackStack("ParamPhoneFragment");
            fTransSettingsProfile.commit();
        }
    }

    @Override
    protected void callParamProfile() {
        super.callParamProfile();
        // Unlike the other menu callbacks, nothing is pushed after popping this screen.
        onBackPress();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        // The pop runs before the new fragment is added, so the publication screen is not stacked
        // on top of this one.
        onBackPress();
        ParamPublicationFragment publicationFragment = new ParamPublicationFragment();
        FragmentTransaction fTransSettingsProfile = mActivity.getSupportFragmentManager().beginTransaction();
        fTransSettingsProfile.add(R.id.content_frame, publicationFragment, "ParamPublicationFragment");
        // The back-stack name is null here, so this entry cannot be popped by name, unlike the
        // entries the other callbacks add.
        fTransSettingsProfile.addToBackStack(null);
        fTransSettingsProfile.commit();
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        onBackPress();
        GeneralEmailFragment generalEmailFragment = new GeneralEmailFragment();
        FragmentTransaction fTransSettingsProfile = mActivity.getSupportFragmentManager().beginTransaction();
        fTransSettingsProfile.add(R.id.content_frame, generalEmailFragment, "GeneralEmailFragment");
        fTransSettingsProfile.addToBackStack("GeneralEmailFragment");
        fTransSettingsProfile.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        onBackPress();
        ParamFavoriteFragment generalEmailFragment = new ParamFavoriteFragment();
        FragmentTransaction fTransSettingsProfile = mActivity.getSupportFragmentManager().beginTransaction();
        fTransSettingsProfile.add(R.id.content_frame, generalEmailFragment, "ParamFavoriteFragment");
        fTransSettingsProfile.addToBackStack("ParamFavoriteFragment");
        fTransSettingsProfile.commit();
    }

    /**
     * Its fields are shared across onPreExecute on the UI thread, doInBackground on a worker
     * thread, and onPostExecute back on the UI thread.
     */
    private class GettSettingDoInBackround extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        /**
         * Set only on the 401 path, holding the answer to the silent re-login request.
         */
        WebResponse sessionResponse;
        JSONObject jsonObj;
        boolean showLoading;

        public GettSettingDoInBackround(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showLoading)
                showProgressDialog(true, true);
            // Gives response a non-null value before the background request replaces it.
            response = new WebResponse();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Dismissal is attempted even when no dialog was shown; any exception from it is
                // printed rather than thrown.
                showProgressDialog(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The boolean result is discarded; only the side effects (cache write, re-login,
                // navigation, toast) matter.
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        /**
         * Runs on the worker thread and branches on the HTTP code: 200 caches the body, 401
         * re-authenticates and retries, 503 opens maintenance, and anything else shows a toast.
         * Every path returns false, including the one through the recursive retry.
         */
        public boolean getWebserviceDetails() {
            String url = "v2/user/profile/emailnotif/parametersbygroup";
            try {
                response = BaseWebService.getInstance(5).get(url);
                switch (response.code) {
                    case 200:
                        // An empty 200 body leaves any earlier cached copy untouched.
                        if (!TextUtils.isEmpty(response.content))
                            writeJsonfile("SETTING_PARAM", response.content);
                        break;
                    case 401:
                        // Every branch below uses mActivity, so the task stops if the activity is
                        // gone or closing.
                        if (mActivity == null || mActivity.isFinishing())
                            return false;

                        // Without a saved login the session is cleared, and deConnect is posted to
                        // the UI thread because this code runs on the worker thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            //authenticate
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                // The Facebook login query is built from the stored Facebook id,
                                // device token and device name, with authorized fixed at 1.
                                String urlConnect = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&"
                                        + "device=" + getString(R.string.android)
                                        + "&" + "identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&"
                                        + "authorized="
                                        + "1" + "&"
                                        + "name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                // getWithoutSession is used because the current session has just
                                // been rejected.
                                sessionResponse = BaseWebService.getInstance().getWithoutSession(urlConnect);

                            } else {
                                // The email login query carries the stored user name and password
                                // along with the same device fields as the Facebook variant.
                                String urlConnect = getString(R.string.login_url)
                                        + "email="
                                        + PreferenceManager.getLoginUserName(mActivity) + "&"
                                        + "password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&"
                                        + "device=" + getString(R.string.android)
                                        + "&" + "identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&"
                                        + "authorized="
                                        + "1" + "&"
                                        + "name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                sessionResponse = BaseWebService.getInstance().getWithoutSession(urlConnect);

                            }

                            // A 503 from the login call leads to the same maintenance switch as a
                            // 503 from the settings call.
                            if (sessionResponse.code == 503) {
                                mActivity.finish();
                                Intent maintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                                maintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(maintenanceIntent);
                            } else if (sessionResponse.code == 200) {
                                // A 200 with an empty body falls through to the break, with
                                // nothing saved and no retry.
                                if (!TextUtils.isEmpty(sessionResponse.content)) {
                                    DataParseUtils.saveUserProfileData(sessionResponse.content, mActivity);
                                    // After the profile data from the login response is saved, the
                                    // same settings request is retried by recursion; a further 401
                                    // runs this cycle again.
                                    return getWebserviceDetails();
                                }
                            } else {
                                // Any other login result clears the session and disconnects the
                                // user on the UI thread.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                        }
                        break;
                    case 503:
                        // The current activity is finished first; FLAG_ACTIVITY_CLEAR_TASK takes
                        // effect only together with FLAG_ACTIVITY_NEW_TASK, so both flags are set
                        // to start maintenance as the only task.
                        mActivity.finish();
                        Intent maintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
                        maintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(maintenanceIntent);
                        break;
                    default:
                        // Codes not handled above show the raw response body as a toast.
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                // Network or parsing failures are logged, and the method then returns false like
                // every other path.
                Logger.e(getClass().getName(), "Exception", e);
            }
            return false;
        }
    }
}
