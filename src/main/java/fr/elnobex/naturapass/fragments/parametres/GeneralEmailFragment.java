/*
 * Shows the e-mail settings tab with three live rows and keeps the cached settings fresh.
 * onCreateView hides the friends and discussion rows, sends clicks on the other three to onClick,
 * which adds ParamEmailFragment with a source constant, and, when a network is present, starts
 * GetSettingDoInBackground. That task GETs the settings by group, stores a non-empty body in the
 * cache, and on a 401 logs in again and retries. The callParam overrides switch to the sibling
 * tabs by leaving this screen through onBackPress and then adding the other tab's fragment.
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

/**
 * The e-mails tab: one row for each kind of e-mail (publications, groups, agenda), each opening
 * ParamEmailFragment on its settings. The settings are fetched from the server into the
 * SETTING_PARAM cache that ParamEmailFragment reads; GeneralSmartPhoneFragment is the same screen
 * for the smartphone notifications.
 */
public class GeneralEmailFragment extends ParamBaseFragment implements View.OnClickListener {

    /**
     * Only the publication, agenda and group rows get click listeners; the other two are looked up
     * only to be hidden.
     */
    private RelativeLayout noti_publication_layout, noti_amis_layout, noti_agenda_layout, noti_groupe_layout, noti_discussion_layout;
    private TextView tvTitle;
    /**
     * These three labels only get the roboto_medium typeface here.
     */
    private TextView my_info, my_password, group;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.param_general_email, container, false);
        setupMenuBar(view, 2);

        noti_publication_layout = (RelativeLayout) view.findViewById(R.id.noti_publication_layout);
        noti_amis_layout = (RelativeLayout) view.findViewById(R.id.noti_amis_layout);
        noti_agenda_layout = (RelativeLayout) view.findViewById(R.id.noti_agenda_layout);
        noti_groupe_layout = (RelativeLayout) view.findViewById(R.id.noti_groupe_layout);
        noti_discussion_layout = (RelativeLayout) view.findViewById(R.id.noti_discussion_layout);

        tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);

        my_info = (TextView) view.findViewById(R.id.my_info);
        my_password = (TextView) view.findViewById(R.id.my_password);
        group = (TextView) view.findViewById(R.id.group);

        tvTitle.setText(mActivity.getString(R.string.setting_email_title));
        // ParamEmailFragment knows the e-mails of publications, groups and agenda only
        noti_amis_layout.setVisibility(View.GONE);
        noti_discussion_layout.setVisibility(View.GONE);
        noti_publication_layout.setOnClickListener(this);
        noti_agenda_layout.setOnClickListener(this);
        noti_groupe_layout.setOnClickListener(this);

        setupViews(view, true);
        my_info.setTypeface(roboto_medium);
        my_password.setTypeface(roboto_medium);
        group.setTypeface(roboto_medium);

        // Offline, no request is made and whatever cache exists stays as it is.
        if (ConnectivityUtils.isConnected(mActivity)) {
            String jsonData = loadJsonFile("SETTING_PARAM");
            // With a cached copy the refresh runs without a progress dialog; only a first load,
            // with nothing cached, shows one.
            boolean showProgress = TextUtils.isEmpty(jsonData);
            // execute() runs the task on AsyncTask's default serial executor, so it waits behind
            // any other task queued there.
            new GetSettingDoInBackground(showProgress).execute();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.parametres_1);
    }

    @Override
    public void onClick(View aView) {
        // A click from any other view leaves fragment null, and nothing is added.
        ParamEmailFragment fragment = null;
        switch (aView.getId()) {
            case R.id.noti_publication_layout:
                fragment = ParamEmailFragment.getInstance(NPConstants.FROM_MUR);
                break;
            case R.id.noti_groupe_layout:
                fragment = ParamEmailFragment.getInstance(NPConstants.FROM_GROUP);
                break;
            case R.id.noti_agenda_layout:
                fragment = ParamEmailFragment.getInstance(NPConstants.FROM_CHASSE);
                break;
        }

        if (fragment != null) {
            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            // add keeps this screen under the new one; back returns to it through the
            // "ParamEmailFragment" back stack entry.
            transaction.add(R.id.content_frame, fragment, "ParamEmailFragment");
            transaction.addToBackStack("ParamEmailFragment");
            transaction.commit();
        }
    }

    @Override
    protected void callParamProfile() {
        super.callParamProfile();
        onBackPress();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        onBackPress();
        // The publication tab goes on the back stack with no name, unlike the smartphone and
        // favourite tabs, which use their class names.
        ParamPublicationFragment publicationFragment = new ParamPublicationFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, publicationFragment, "ParamPublicationFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        onBackPress();
        GeneralSmartPhoneFragment smartPhoneFragment = new GeneralSmartPhoneFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, smartPhoneFragment, "GeneralSmartPhoneFragment");
        transaction.addToBackStack("GeneralSmartPhoneFragment");
        transaction.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        onBackPress();
        ParamFavoriteFragment favoriteFragment = new ParamFavoriteFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, favoriteFragment, "ParamFavoriteFragment");
        transaction.addToBackStack("ParamFavoriteFragment");
        transaction.commit();
    }

    /** Fetches the notification settings of every group of the user into the SETTING_PARAM cache. */
    private class GetSettingDoInBackground extends AsyncTask<Void, Void, Void> {

        /**
         * response holds the settings GET, sessionResponse the re-login request made after a 401.
         */
        WebResponse response;
        WebResponse sessionResponse;
        /**
         * Chosen by onCreateView: true only when nothing was cached.
         */
        boolean showLoading;

        public GetSettingDoInBackground(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showLoading)
                showProgressDialog(true, true);
            response = new WebResponse();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Any exception from closing the dialog is only printed, so onPostExecute never
            // throws.
            try {
                showProgressDialog(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        /**
         * Runs on the background thread; a 200 with a body replaces the cache wholesale, while an
         * empty body leaves it as it was.
         */
        public boolean getWebserviceDetails() {
            String url = "v2/user/profile/emailnotif/parametersbygroup";
            try {
                response = BaseWebService.getInstance(5).get(url);
                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content))
                            writeJsonfile("SETTING_PARAM", response.content);
                        break;
                    case 401:
                        // With no activity, or one that is finishing, the method stops before any
                        // logout or re-login.
                        if (mActivity == null || mActivity.isFinishing())
                            return false;

                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            // deConnect is posted to the UI thread because this code runs in
                            // doInBackground.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String urlConnect;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                urlConnect = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity);
                            } else {
                                urlConnect = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity);
                            }
                            // The device fields are appended after either login URL, so a Facebook
                            // login becomes the Facebook base and facebookid, then &device,
                            // &identifier, &authorized=1 and &name.
                            urlConnect += "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            sessionResponse = BaseWebService.getInstance().getWithoutSession(urlConnect);

                            if (sessionResponse.code == 503) {
                                showMaintenance();
                            } else if (sessionResponse.code == 200) {
                                // A 200 with an empty body ends here with no retry.
                                if (!TextUtils.isEmpty(sessionResponse.content)) {
                                    DataParseUtils.saveUserProfileData(sessionResponse.content, mActivity);
                                    // After the profile is saved, the same GET runs again through
                                    // this method and its result is returned.
                                    return getWebserviceDetails();
                                }
                            } else {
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
                        // A 503 on the settings GET, like one on the login, closes the activity
                        // for the maintenance screen.
                        showMaintenance();
                        break;
                    default:
                        // Other GET codes show the response body as a toast; the cache is left
                        // unchanged.
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return false;
        }

        /**
         * Finishes the current activity and starts MaintenanceActivity with NEW_TASK and
         * CLEAR_TASK, clearing the task's other activities.
         */
        private void showMaintenance() {
            mActivity.finish();
            Intent maintenanceIntent = new Intent(mActivity, MaintenanceActivity.class);
            maintenanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(maintenanceIntent);
        }
    }
}
