/*
 * Second step of the chasse creation flow, where the user picks an access level by tapping one of
 * three layouts. Values from the previous step arrive in the fragment arguments and are held in
 * fields. For a new chasse they go unchanged, plus the chosen access, to step 3. When a lounge
 * object was passed in, the tap instead starts a background PUT of that lounge with the new
 * access. The reply updates the lounge object, preference flags and the local cache before the
 * step is popped, and a 401 triggers a re-login with stored credentials and a resend.
 */
package fr.elnobex.naturapass.fragments.chasses;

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
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses mActivity, loungeObject, loungeID, isUpdateChasse and the dialog, toast and navigation
 * helpers from its superclass chain, since none are declared here.
 */
public class CreateChasseFragmentStep2 extends CreateChasseBaseFragment {

    private final String TAG = CreateChasseFragmentStep2.class.getName();
    private TextView etape_one_tv;

    /**
     * Passed on to step 3 unchanged. onCreateView falls back to FROM_GROUP when the argument is
     * absent.
     */
    private int from = NPConstants.FROM_GROUP;

    /**
     * Written by submitGroup before the PUT or step 3 reads it. It stays 2 until the user taps a
     * layout.
     */
    private int access = 2;
    private String name = "";
    private String description = "";
    private String photo = "";

    private String meetDate = "";
    private String endDate = "";

    /**
     * These defaults of 1 only survive when there are no arguments. With a Bundle that lacks these
     * keys, getInt returns 0 and overwrites them.
     */
    private int allow_add_pub = 1;
    private int allow_show_pub = 1;

    private int allow_add_discussion = 1;
    private int allow_show_discussion = 1;

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_chasse_step2_layout, container, false);
        // Without arguments every field keeps its declared default. Bundle.getString returns null
        // for a missing key, so name, description, photo and the dates can become null here rather
        // than empty.
        if (getArguments() != null) {
            name = getArguments().getString("name");
            description = getArguments().getString("description");
            photo = getArguments().getString("photo");

            meetDate = getArguments().getString("meetingDate");
            endDate = getArguments().getString("endDate");

            // A missing key gives 0 here. The second read further down then replaces it with
            // FROM_GROUP, and that read is the one that counts.
            from = getArguments().getInt("from");

            allow_add_pub = getArguments().getInt("allow_add_pub");
            allow_show_pub = getArguments().getInt("allow_show_pub");

            allow_add_discussion = getArguments().getInt("allow_add_discussion");
            allow_show_discussion = getArguments().getInt("allow_show_discussion");

            // A non-null chasseObject means an existing lounge is being edited. It switches
            // submitGroup to the PUT path and supplies loungeID, which the PUT needs to be above
            // 0.
            loungeObject = getArguments().getParcelable("chasseObject");
            from = getArguments().getInt("from", NPConstants.FROM_GROUP);

            if (loungeObject != null) {
                loungeID = loungeObject.getLoungeId();
            }
        }
        etape_one_tv = view.findViewById(R.id.etape_title_tv);
        TextView public_tv = view.findViewById(R.id.public_tv);
        TextView semi_private_tv = view.findViewById(R.id.semi_private_tv);
        TextView private_tv = view.findViewById(R.id.private_tv);
        RelativeLayout publicLayout = view.findViewById(R.id.public_layout);
        RelativeLayout semiPrivateLayout = view.findViewById(R.id.semi_private_layout);
        RelativeLayout privateLayout = view.findViewById(R.id.private_layout);

        setupViews(view, true);

        private_tv.setTypeface(helevita_bold);
        public_tv.setTypeface(helevita_bold);
        semi_private_tv.setTypeface(helevita_bold);

        // access level: 2 = public, 1 = semi-private, 0 = private
        publicLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitGroup(2);
            }
        });

        semiPrivateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitGroup(1);
            }
        });
        privateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitGroup(0);
            }
        });

        // The second argument tells the header whether a positive lounge id was received.
        handleHeaderBotton(view, loungeID > 0);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including when the user comes back from step 3, so the toolbar is
        // restored each time.
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
    }

    /**
     * The stored access is read later by showStep3 or by the background PUT, so it must be set
     * before either starts. Example: tapping the private layout stores 0 and, with no lounge
     * object, opens step 3 with access 0.
     */
    private void submitGroup(int access) {
        this.access = access;
        if (loungeObject != null) {
            new PutLoungeDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showStep3();
        }
    }

    /**
     * Forwards every value this fragment read from its arguments, under the same keys, plus the
     * chosen access.
     */
    private void showStep3() {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("description", description);
        bundle.putString("photo", photo);
        bundle.putInt("access", access);

        bundle.putString("meetingDate", meetDate);
        bundle.putString("endDate", endDate);

        bundle.putInt("allow_add_pub", allow_add_pub);
        bundle.putInt("allow_show_pub", allow_show_pub);

        bundle.putInt("allow_add_discussion", allow_add_discussion);
        bundle.putInt("allow_show_discussion", allow_show_discussion);

        // An explicit null, so the bundle carries no lounge object forward.
        bundle.putParcelable("chasseObject", null);
        bundle.putInt("from", from);

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        CreateChasseFragmentStep3 createChasseFragment = new CreateChasseFragmentStep3();
        createChasseFragment.setArguments(bundle);
        // Using add rather than replace keeps this fragment underneath. The back stack entry lets
        // Back remove step 3 and show this step again.
        fragmentTransaction.add(R.id.content_frame, createChasseFragment, "CreateChasseFragmentStep3");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Runs on the thread pool. The request and any re-login happen in doInBackground, while UI
     * effects stay in onPostExecute.
     */
    private class PutLoungeDoInBackround extends AsyncTask<Void, String, Void> {

        /**
         * response holds the PUT reply that runPostExecute reads. response1 holds only the
         * re-login reply.
         */
        public WebResponse response;
        public WebResponse response1;
        public JSONObject jsonObj, secondJsonObj;

        public PutLoungeDoInBackround() {

        }

        @Override
        protected void onPreExecute() {
            // A fresh WebResponse is set before the background work, so runPostExecute has an
            // object to read even when loungeID is not above 0 and no PUT is sent.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the UI work if the fragment was detached while the request ran, so results are
            // not applied to a detached fragment.
            if (CreateChasseFragmentStep2.this.isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);

            // Shows the first published message as a toast on the UI thread.
            if (progress != null && progress.length > 0) {
                showToast(progress[0]);
            }
        }

        @SuppressWarnings("deprecation")
        public void getWebserviceDetails() {
            try {
                // A PUT is sent only for a lounge with a positive id. Otherwise the status checks
                // below read the placeholder response from onPreExecute.
                if (loungeID > 0) {
                    isUpdateChasse = true;
                    String putUrl = getString(R.string.lounges_url) + "/" + loungeID;

                    JSONObject jsonObject = new JSONObject();
                    JSONObject loungeDetails = new JSONObject();
                    JSONObject meetingAddress = new JSONObject();

                    // Name, description, dates, address and permissions come from the lounge
                    // object, not from the fields read in onCreateView. Only access comes from the
                    // user's tap.
                    loungeDetails.put("name", loungeObject.getLoungeName());
                    loungeDetails.put("description", loungeObject.getDescription());
                    loungeDetails.put("geolocation", "1");

                    loungeDetails.put("access", access);

                    // Each date is parsed with the input pattern, reformatted with the output
                    // pattern, then passed through convertLocalToFranceTime. A parse failure
                    // throws to the catch at the end, so no request is sent.
                    Date meetDateOutput = DateUtils.sdf_input.parse(loungeObject.getMeetingDate());
                    String meetDateFormated = DateUtils.convertLocalToFranceTime(DateUtils.sdf_output.format(meetDateOutput));

                    Date endDateOutput = DateUtils.sdf_input.parse(loungeObject.getEndDate());
                    String endDateFormated = DateUtils.convertLocalToFranceTime(DateUtils.sdf_output.format(endDateOutput));

                    loungeDetails.put("meetingDate", meetDateFormated);
                    loungeDetails.put("endDate", endDateFormated);

                    meetingAddress.put("address", loungeObject.getMeetingAddress());
                    meetingAddress.put("latitude", loungeObject.getMeetingLat());
                    meetingAddress.put("longitude", loungeObject.getMeetingLon());

                    loungeDetails.put("meetingAddress", meetingAddress);
                    // Permission values are sent as strings by appending an empty string.
                    loungeDetails.put("allow_add", loungeObject.getAllowAdd() + "");
                    loungeDetails.put("allow_show", loungeObject.getAllowshow() + "");

                    loungeDetails.put("allow_add_chat", loungeObject.getAllowAddChat() + "");
                    loungeDetails.put("allow_show_chat", loungeObject.getAllowshowChat() + "");

                    jsonObject.put("lounge", loungeDetails);

                    response = BaseWebService.getInstance().put(putUrl, jsonObject.toString());

                }

                // When isUpdateChasse is false, the else branch reads lounge_id and parses the
                // whole reply as a new lounge.
                if (response.code == 200) {
                    jsonObj = new JSONObject(response.content);
                    if (isUpdateChasse) {

                        if (jsonObj.has("lounge")) {
                            JSONObject loungeJson = jsonObj.getJSONObject("lounge");
                            MesLounges temp = DataParseUtils.parseLounges(loungeJson);
                            // The parsed server data is copied into the existing lounge object
                            // rather than replacing the reference. The updated flag is set only
                            // when the reply contains a lounge.
                            loungeObject.copy(temp);

                            PreferenceManager.setLoungeUpdated(true, mActivity);
                        }
                    } else {
                        PreferenceManager.setLoungeCreated(true, mActivity);
                        if (jsonObj.has("lounge_id")) {
                            loungeID = jsonObj.getInt("lounge_id");
                        }

                        loungeObject = DataParseUtils.parseLounges(jsonObj);
                    }

                    final CommonCacheDB cacheDB = CommonCacheDB.getInstance();

                    // The sqlite and sqlite_agenda arrays, when present and non-empty, are each
                    // passed to updateAllHunt. An empty or absent array leaves the cache
                    // untouched.
                    if (jsonObj.has("sqlite")) {
                        JSONArray jsonArray = jsonObj.getJSONArray("sqlite");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            cacheDB.updateAllHunt(jsonArray);
                        }
                    }
                    if (jsonObj.has("sqlite_agenda") && jsonObj.has("sqlite_agenda")) {
                        JSONArray jsonArrayAgenda = jsonObj.getJSONArray("sqlite_agenda");
                        if (jsonArrayAgenda != null && jsonArrayAgenda.length() > 0) {
                            cacheDB.updateAllHunt(jsonArrayAgenda);
                        }
                    }
                } else if (response.code == 503) {
                    // On 503 the current activity is closed and the maintenance screen opens in a
                    // cleared task, so Back cannot return here.
                    mActivity.finish();
                    Intent intent = new Intent(mActivity,
                            MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if (response.code == 401) {
                    // session expired: log in again with the saved credentials, then retry
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        // Without a saved login the session id is cleared. deConnect is posted to
                        // the UI thread because this code runs on a background thread.
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    } else {
                        // A Facebook login re-authenticates with the stored Facebook id. Otherwise
                        // the stored email and password are sent in the query string.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String fbsubUrl = getString(R.string.getUserFacebookLoginAction_url)
                                    + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity)
                                    + "&device="
                                    + getString(R.string.android)
                                    + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance()
                                    .getWithoutSession(fbsubUrl);
                        } else {
                            String loginUrl = getString(R.string.login_url) + "email="
                                    + PreferenceManager.getLoginUserName(mActivity)
                                    + "&password="
                                    + PreferenceManager.getLoginPassword(mActivity)
                                    + "&device=" + getString(R.string.android)
                                    + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        }

                        // The re-login reply is checked on its own, while response still holds the
                        // 401.
                        if (response1.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity,
                                    MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (response1.code == 200) {
                            if (!TextUtils.isEmpty(response1.content)) {
                                DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                // After the profile data is saved, the whole method runs again and
                                // resends the PUT. response is then replaced by the retry's reply,
                                // which is what runPostExecute sees.
                                getWebserviceDetails();
                            }
                        } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                            // Rejected credentials end the session the same way as when no login
                            // is saved. Any other code leaves response at 401 and does nothing
                            // more.
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                    }

                }

            } catch (Exception ex) {
                // Any JSON, date or network failure ends the work here. response stays as it was
                // when the exception was thrown.
                ex.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread. A 200 pops this step and a 400 shows the server's body as a
         * toast. Any other status, including a 401 left after re-login, gives no further feedback
         * here.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    onBackPress();
                } else if (response.code == 400) {
                    showToast(response.content);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
