/*
 * Lets the user choose, for a hunt being created or edited, whether members or only admins may
 * publish and whether members or only admins may view, with exactly one choice required per group.
 * onCreateView reads the earlier step's values from the arguments and display() pre-fills the
 * choices when an existing lounge object was passed. The four click handlers keep the two flag
 * pairs mutually exclusive and re-evaluate isNextScreen to enable the next button. On confirm, a
 * new hunt continues to CreateChasseFragmentStep1_2 with the choices as 0/1 ints. An existing one
 * is sent by a background PUT whose result updates the lounge object and local cache, with
 * maintenance, logout and re-login handling.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each group keeps a members flag and an admin flag. At most one of the pair is true, and the form
 * is valid only when each group has one true.
 */
public class CreateChasseFragmentStep1_1 extends CreateChasseBaseFragment implements View.OnClickListener {
    private TextView txt_btn_suivant, public_tv, publier_admin_layout_tv,
            public_consulter_tv, publier_consulter_admin_layout_tv, etape_title_tv, qui_peut_title_tv,
            qui_peut_consulter_title_tv;
    private ImageView pubier_membres_check, pubier_admin_check, consulter_membres_check, consulter_admin_check;
    private RelativeLayout btn_suivant, public_layout, publier_admin_layout, public_consulter_layout,
            publier_consulter_admin_layout;
    /**
     * Values from the previous step, held only so showStep1_2 can forward them unchanged.
     */
    private String name = "", description = "", photo = "", meetDate = "", endDate = "";
    private int from = NPConstants.FROM_GROUP;
    private boolean isMembersCanAdd = false, isAdminCanAdd = false, isMembersCanShow = false, isAdminCanShow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_chasse_limit_pub, container, false);
        // A parcelable lounge object marks edit mode; without it the screen drives hunt creation
        // and loungeID keeps the base class value.
        if (getArguments() != null) {
            this.name = getArguments().getString("name");
            this.description = getArguments().getString("description");
            this.photo = getArguments().getString("photo");
            this.meetDate = getArguments().getString("meetingDate");
            this.endDate = getArguments().getString("endDate");
            this.loungeObject = (MesLounges) getArguments().getParcelable("chasseObject");
            this.from = getArguments().getInt("from", NPConstants.FROM_GROUP);
            if (null != this.loungeObject) {
                this.loungeID = this.loungeObject.getLoungeId();
            }
        }
        txt_btn_suivant = (TextView) view.findViewById(R.id.txt_btn_suivant);
        pubier_membres_check = (ImageView) view.findViewById(R.id.pubier_membres_check);
        pubier_admin_check = (ImageView) view.findViewById(R.id.pubier_admin_check);
        consulter_membres_check = (ImageView) view.findViewById(R.id.consulter_membres_check);
        consulter_admin_check = (ImageView) view.findViewById(R.id.consulter_admin_check);
        this.etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
        this.qui_peut_title_tv = (TextView) view.findViewById(R.id.qui_peut_title_tv);
        this.qui_peut_consulter_title_tv = (TextView) view.findViewById(R.id.qui_peut_consulter_title_tv);
        public_tv = (TextView) view.findViewById(R.id.public_tv);
        publier_admin_layout_tv = (TextView) view.findViewById(R.id.publier_admin_layout_tv);
        public_consulter_tv = (TextView) view.findViewById(R.id.public_consulter_tv);
        publier_consulter_admin_layout_tv = (TextView) view.findViewById(R.id.publier_consulter_admin_layout_tv);
        btn_suivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        public_layout = (RelativeLayout) view.findViewById(R.id.public_layout);
        publier_admin_layout = (RelativeLayout) view.findViewById(R.id.publier_admin_layout);
        public_consulter_layout = (RelativeLayout) view.findViewById(R.id.public_consulter_layout);
        publier_consulter_admin_layout = (RelativeLayout) view.findViewById(R.id.publier_consulter_admin_layout);
        setupViews(view, true);
        qui_peut_title_tv.setTypeface(roboto_bold);
        qui_peut_consulter_title_tv.setTypeface(roboto_bold);
        // The header is built for editing only when an existing lounge ID was found above.
        handleHeaderBotton(view, this.loungeID > 0);
        display();
        btn_suivant.setOnClickListener(this);
        public_layout.setOnClickListener(this);
        publier_admin_layout.setOnClickListener(this);
        public_consulter_layout.setOnClickListener(this);
        publier_consulter_admin_layout.setOnClickListener(this);
        // Sets the next button's enabled look from the current flags; in create mode all flags
        // start false, so it starts unselected.
        btn_suivant.setSelected(isNextScreen());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-shows the action bar on every resume, since the host activity may have hidden it on
        // another screen.
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
    }

    /**
     * Applies only in edit mode. A stored allowAdd or allowshow of 1 selects the members row and
     * any other value selects the admin row, so both groups always end up with one choice and the
     * button becomes enabled.
     */
    public void display() {
        if (null != this.loungeObject) {
            // In edit mode the button confirms the change instead of moving to the next step,
            // matching the PUT branch in onClick.
            this.txt_btn_suivant.setText(mActivity.getString(R.string.valider_caps));
            if (this.loungeObject.getAllowAdd() == 1) {
                this.isMembersCanAdd = true;
                this.isAdminCanAdd = false;
                pubier_membres_check.setVisibility(View.VISIBLE);
                pubier_admin_check.setVisibility(View.INVISIBLE);
            } else {
                this.isMembersCanAdd = false;
                this.isAdminCanAdd = true;
                pubier_membres_check.setVisibility(View.INVISIBLE);
                pubier_admin_check.setVisibility(View.VISIBLE);
            }
            if (this.loungeObject.getAllowshow() == 1) {
                this.isMembersCanShow = true;
                this.isAdminCanShow = false;
                consulter_membres_check.setVisibility(View.VISIBLE);
                consulter_admin_check.setVisibility(View.INVISIBLE);
            } else {
                this.isMembersCanShow = false;
                this.isAdminCanShow = true;
                consulter_membres_check.setVisibility(View.INVISIBLE);
                consulter_admin_check.setVisibility(View.VISIBLE);
            }
            btn_suivant.setSelected(isNextScreen());
        }
    }

    @Override
    public void onClick(View v) {
        // Every toggle re-runs isNextScreen, so the button look always follows the flags after a
        // click.
        switch (v.getId()) {
            case R.id.btn_suivant:
                // A tap on the button is ignored until both groups have a choice.
                if (isNextScreen()) {
                    if (null == this.loungeObject) {
                        showStep1_2();
                    } else {
                        new PutLoungeDoInBackround().execute();
                    }
                }
                break;
            case R.id.public_layout:
                // Tapping the checked members row clears it and leaves the group empty, which
                // disables the button. Tapping it while unchecked also clears the admin choice so
                // the pair stays exclusive.
                if (isMembersCanAdd) {
                    this.isMembersCanAdd = false;
                    pubier_membres_check.setVisibility(View.INVISIBLE);
                } else {
                    this.isMembersCanAdd = true;
                    this.isAdminCanAdd = false;
                    pubier_membres_check.setVisibility(View.VISIBLE);
                    pubier_admin_check.setVisibility(View.INVISIBLE);
                }
                btn_suivant.setSelected(isNextScreen());
                break;
            case R.id.public_consulter_layout:
                // Same toggle rule as the publish group, applied to the view flags.
                if (isMembersCanShow) {
                    this.isMembersCanShow = false;
                    consulter_membres_check.setVisibility(View.INVISIBLE);
                } else {
                    this.isMembersCanShow = true;
                    this.isAdminCanShow = false;
                    consulter_membres_check.setVisibility(View.VISIBLE);
                    consulter_admin_check.setVisibility(View.INVISIBLE);
                }
                btn_suivant.setSelected(isNextScreen());
                break;
            case R.id.publier_admin_layout:
                // Mirror of the members publish row: checking admin clears members, and unchecking
                // leaves nothing chosen.
                if (isAdminCanAdd) {
                    this.isAdminCanAdd = false;
                    pubier_admin_check.setVisibility(View.INVISIBLE);
                } else {
                    this.isAdminCanAdd = true;
                    this.isMembersCanAdd = false;
                    pubier_admin_check.setVisibility(View.VISIBLE);
                    pubier_membres_check.setVisibility(View.INVISIBLE);
                }
                btn_suivant.setSelected(isNextScreen());
                break;
            case R.id.publier_consulter_admin_layout:
                // Mirror of the members view row for the admin view choice.
                if (isAdminCanShow) {
                    this.isAdminCanShow = false;
                    consulter_admin_check.setVisibility(View.INVISIBLE);
                } else {
                    this.isMembersCanShow = false;
                    this.isAdminCanShow = true;
                    consulter_admin_check.setVisibility(View.VISIBLE);
                    consulter_membres_check.setVisibility(View.INVISIBLE);
                }
                btn_suivant.setSelected(isNextScreen());
                break;
        }
    }

    /**
     * Forwards the first step's values plus this step's choices to the next fragment. The chasse
     * object is stored as null so the next step also runs in create mode.
     */
    private void showStep1_2() {
        Bundle bundle = new Bundle();
        bundle.putString("name", this.name);
        bundle.putString("description", this.description);
        bundle.putString("photo", this.photo);
        bundle.putString("meetingDate", this.meetDate);
        bundle.putString("endDate", this.endDate);
        bundle.putParcelable("chasseObject", null);
        bundle.putInt("from", this.from);
        // Encoded from the admin flag: 1 means members may act and 0 means admin only.
        // isNextScreen guarantees one choice, so admin false implies members true. For example,
        // choosing the admin publish row gives allow_add_pub 0.
        bundle.putInt("allow_add_pub", !isAdminCanAdd ? 1 : 0);
        bundle.putInt("allow_show_pub", !isAdminCanShow ? 1 : 0);
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        CreateChasseFragmentStep1_2 fragment = new CreateChasseFragmentStep1_2();
        fragment.setArguments(bundle);
        // Adds the next step on top of this one and puts it on the back stack, so Back returns
        // here with the choices kept.
        fragmentTransaction.add(R.id.content_frame, fragment, "CreateChasseFragmentStep1_2");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * True only when both groups have a selection; for example, publish set to members and view
     * set to nothing gives false.
     */
    private boolean isNextScreen() {
        if ((isAdminCanAdd || isMembersCanAdd) && (isAdminCanShow || isMembersCanShow)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the changed permissions of an existing hunt and applies the server reply. Network work
     * runs in doInBackground and UI follow-up runs in onPostExecute.
     */
    private class PutLoungeDoInBackround extends AsyncTask<Void, String, Void> {
        WebResponse response, loginResponse;
        JSONObject jsonObj;

        public PutLoungeDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            // Creates an empty response first, so the code checks below never meet a null response
            // even when the PUT branch is skipped.
            this.response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any failure is logged and swallowed; onPostExecute still runs and acts on whatever
            // response was recorded.
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all UI work if the fragment was detached while the request ran, including
            // hiding the progress dialog.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Shows the first progress value as a toast on the UI thread.
            if (values != null && values.length > 0) {
                showToast(values[0]);
            }
        }

        public void getWebserviceDetails() {
            try {
                // The update flag is set before the request, and the PUT is only issued for a
                // positive lounge ID.
                if (loungeID > 0) {
                    isUpdateChasse = true;
                    String url = "v2/hunts/" + loungeID + "/allowaddshow";
                    JSONObject jsonBody = new JSONObject();
                    // Uses the same admin-flag encoding as showStep1_2: 1 lets members act, 0
                    // restricts to admins.
                    jsonBody.put("allow_add", !isAdminCanAdd ? 1 : 0);
                    jsonBody.put("allow_show", !isAdminCanShow ? 1 : 0);
                    response = BaseWebService.getInstance().put(url, jsonBody.toString());
                }
                if (this.response.code == 200) {
                    this.jsonObj = new JSONObject(this.response.content);
                    // The returned hunt is parsed and copied into the shared lounge object in
                    // place, so screens holding that instance see the new permissions. The
                    // preference flag marks the lounge as changed.
                    if (this.jsonObj.has("hunt")) {
                        MesLounges loungesObj = DataParseUtils.parseLounges(this.jsonObj.getJSONObject("hunt"));
                        loungeObject.copy(loungesObj);
                        PreferenceManager.setLoungeUpdated(true, mActivity);
                    }
                    CommonCacheDB mCommonCacheDB = CommonCacheDB.getInstance();
                    // Non-empty sqlite and sqlite_agenda arrays are both passed to the hunt cache
                    // update; empty or absent arrays leave the cache untouched.
                    if (this.jsonObj.has("sqlite")) {
                        JSONArray jArraySqlite = this.jsonObj.getJSONArray("sqlite");
                        if (jArraySqlite != null && jArraySqlite.length() > 0) {
                            mCommonCacheDB.updateAllHunt(jArraySqlite);
                        }
                    }
                    if (this.jsonObj.has("sqlite_agenda") && this.jsonObj.has("sqlite_agenda")) {
                        JSONArray jArraySqliteAgenda = this.jsonObj.getJSONArray("sqlite_agenda");
                        if (jArraySqliteAgenda != null && jArraySqliteAgenda.length() > 0) {
                            mCommonCacheDB.updateAllHunt(jArraySqliteAgenda);
                        }
                    }
                } else if (this.response.code == 503) {
                    // Server maintenance: this activity is closed and the maintenance screen
                    // starts as the only task.
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if (this.response.code == 401) {
                    // Unauthorized with no saved login: the session ID is cleared and the
                    // disconnect runs on the UI thread, because this method runs on a background
                    // thread.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    } else {
                        // Session expired: log in again with the saved credentials
                        String loginUrl;
                        // Chooses the login call that matches how the user signed in: Facebook ID
                        // or stored email and password, both sent with the device token and name.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized="
                                    + 1 + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        } else {
                            loginUrl = getString(R.string.login_url) + "email="
                                    + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                    + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=" + 1
                                    + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        }
                        // The re-login reply is handled like the main request: 503 goes to
                        // maintenance, and 401, 403 or 404 log the user out. Any other code leaves
                        // the original 401 response in place.
                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (loginResponse.code == 200) {
                            // After a successful re-login the profile is saved and the whole
                            // method runs again, repeating the PUT with the refreshed session and
                            // overwriting response.
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }
                        } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread. Success closes this screen through onBackPress, and a 400 shows
         * the server's body text as a toast. Other codes, including the 401 and 503 paths already
         * handled, do nothing here.
         */
        public void runPostExecute() {
            try {
                if (this.response.code == 200) {
                    onBackPress();
                } else if (this.response.code == 400) {
                    showToast(this.response.content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
