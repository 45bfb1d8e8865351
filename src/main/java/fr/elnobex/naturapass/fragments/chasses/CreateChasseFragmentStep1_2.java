/*
 * A screen in the hunt create and edit flow where the user picks who may post in the discussion
 * and who may read it, members or admins only. onCreateView reads values carried from the previous
 * step and binds the views. When a hunt object was passed in, display preloads the two choices and
 * the button sends them to the server through PutLoungeDoInBackround. Otherwise showStep1_2 passes
 * them on to CreateChasseFragmentStep2. The four booleans are shared by onClick, isNextScreen and
 * both payloads, and the button is selected only while each pair has a choice.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class CreateChasseFragmentStep1_2 extends CreateChasseBaseFragment implements View.OnClickListener {

    /**
     * Tappable rows; each row toggles one of the four boolean choices in onClick.
     */
    private RelativeLayout btn_suivant,
            public_layout,
            publier_admin_layout,
            public_consulter_layout,
            publier_consulter_admin_layout;

    private TextView
            etape_title_tv,
            qui_peut_title_tv, qui_peut_consulter_title_tv,
            public_tv, publier_admin_layout_tv,public_consulter_tv,publier_consulter_admin_layout_tv;

    /**
     * Check marks whose visibility is kept in step with the matching boolean by display and
     * onClick.
     */
    private ImageView pubier_membres_check,
            pubier_admin_check,
            consulter_membres_check,
            consulter_admin_check;

    private TextView txt_btn_suivant;

    /**
     * The empty defaults are only kept when there are no arguments; Bundle.getString returns null
     * for a missing key, so these can become null.
     */
    private String
            name = "",
            description = "",
            photo = "",
            meetDate = "", endDate = "";

    /**
     * pub_allow_add and pub_allow_show are passed through to the next step unchanged.
     * Bundle.getInt without a default returns 0 for a missing key, so with arguments present but a
     * key absent, the value 1 becomes 0.
     */
    private int pub_allow_add = 1, pub_allow_show = 1, from = NPConstants.FROM_GROUP;

    /**
     * Two pairs of choices, one for posting and one for reading. onClick keeps at most one value
     * true in each pair, but both may be false. A new hunt starts with all four false, so the
     * button starts unselected.
     */
    private boolean
            isMembersCanAdd = false,
            isAdminCanAdd = false,

    isMembersCanShow = false,
            isAdminCanShow = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.create_chasse_limit_discussion, container, false);

        // Without arguments, loungeObject stays as inherited and only the field defaults apply.
        if (getArguments() != null) {
            this.name = getArguments().getString("name");
            this.description = getArguments().getString("description");
            this.photo = getArguments().getString("photo");
            this.meetDate = getArguments().getString("meetingDate");
            this.endDate = getArguments().getString("endDate");
            this.pub_allow_add = getArguments().getInt("allow_add_pub");
            this.pub_allow_show = getArguments().getInt("allow_show_pub");
            this.loungeObject = getArguments().getParcelable("chasseObject");
            this.from = getArguments().getInt("from", NPConstants.FROM_GROUP);

            // loungeID is only updated from the object; when no object is passed it keeps its
            // inherited value.
            if (loungeObject != null)
                this.loungeID = loungeObject.getLoungeId();

        }
        txt_btn_suivant = (TextView) view.findViewById(R.id.txt_btn_suivant);

        pubier_membres_check = (ImageView) view.findViewById(R.id.pubier_membres_check);
        pubier_admin_check = (ImageView) view.findViewById(R.id.pubier_admin_check);
        consulter_membres_check = (ImageView) view.findViewById(R.id.consulter_membres_check);
        consulter_admin_check = (ImageView) view.findViewById(R.id.consulter_admin_check);


        etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
        qui_peut_title_tv = (TextView) view.findViewById(R.id.qui_peut_title_tv);
        qui_peut_consulter_title_tv = (TextView) view.findViewById(R.id.qui_peut_consulter_title_tv);
        public_tv = (TextView) view.findViewById(R.id.public_tv);
        publier_admin_layout_tv = (TextView) view.findViewById(R.id.publier_admin_layout_tv);
        public_consulter_tv = (TextView) view.findViewById(R.id.public_consulter_tv);
        publier_consulter_admin_layout_tv = (TextView) view.findViewById(R.id.publier_consulter_admin_layout_tv);
        btn_suivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);

        public_layout = (RelativeLayout) view.findViewById(R.id.public_layout);
        publier_admin_layout = (RelativeLayout) view.findViewById(R.id.publier_admin_layout);

        public_consulter_layout = (RelativeLayout) view.findViewById(R.id.public_consulter_layout);
        publier_consulter_admin_layout = (RelativeLayout) view.findViewById(R.id.publier_consulter_admin_layout);


        // roboto_bold is applied after setupViews, so the two titles get their typeface only after
        // that call.
        setupViews(view, true);

        qui_peut_title_tv.setTypeface(roboto_bold);
        qui_peut_consulter_title_tv.setTypeface(roboto_bold);


        // A positive loungeID means an existing hunt is being edited, and the header is set up for
        // that mode.
        handleHeaderBotton(view, loungeID > 0 ? true : false);
        // Must run after all views are bound, because display changes check mark visibility
        // directly.
        display();

        btn_suivant.setOnClickListener(this);

        public_layout.setOnClickListener(this);
        publier_admin_layout.setOnClickListener(this);


        public_consulter_layout.setOnClickListener(this);
        publier_consulter_admin_layout.setOnClickListener(this);

        // Selection here only changes how the button looks; onClick checks isNextScreen again
        // before acting.
        btn_suivant.setSelected(isNextScreen());


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the action bar is shown again and the toolbar is set to white
        // with the group1 title.
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);

    }

    /**
     * Fills the choices from an existing hunt: a flag of 1 means members, and any other value
     * means admins only. For example, getAllowAddChat 0 and getAllowshowChat 1 give isAdminCanAdd
     * and isMembersCanShow. Each pair thus gets exactly one choice, so the button is selected.
     * Does nothing when creating a new hunt.
     */
    public void display() {

        if (loungeObject != null) {

            // When editing, the button shows a validate caption instead of the next-step caption.
            txt_btn_suivant.setText(mActivity.getString(R.string.valider_caps));

            if (loungeObject.getAllowAddChat() == 1) {
                isMembersCanAdd = true;
                isAdminCanAdd = false;
                pubier_membres_check.setVisibility(View.VISIBLE);
                pubier_admin_check.setVisibility(View.INVISIBLE);

            } else {
                isMembersCanAdd = false;
                isAdminCanAdd = true;
                pubier_membres_check.setVisibility(View.INVISIBLE);
                pubier_admin_check.setVisibility(View.VISIBLE);
            }
            if (loungeObject.getAllowshowChat() == 1) {
                isMembersCanShow = true;
                isAdminCanShow = false;
                consulter_membres_check.setVisibility(View.VISIBLE);
                consulter_admin_check.setVisibility(View.INVISIBLE);
            } else {
                isMembersCanShow = false;
                isAdminCanShow = true;

                consulter_membres_check.setVisibility(View.INVISIBLE);
                consulter_admin_check.setVisibility(View.VISIBLE);
            }
            btn_suivant.setSelected(isNextScreen());
        }
    }

    @Override
    public void onClick(View v) {
        // Each option row works the same way. Tapping a selected row clears it and leaves the pair
        // empty. Tapping an unselected row selects it and clears its counterpart. For example,
        // with members-can-post set, a tap on the admin row sets isAdminCanAdd and clears
        // isMembersCanAdd.
        switch (v.getId()) {

            case R.id.btn_suivant:
                // Taps are ignored until both pairs have a choice, whatever the button looks like.
                if (isNextScreen()) {
                    // A new hunt moves on to the next step, while an existing hunt is saved on the
                    // server.
                    if (loungeObject == null) showStep1_2();
                    else new PutLoungeDoInBackround().execute();
                }
                break;

            case R.id.public_consulter_layout:

                if (this.isMembersCanShow) {
                    isMembersCanShow = false;
                    consulter_membres_check.setVisibility(View.INVISIBLE);

                } else {
                    isMembersCanShow = true;
                    isAdminCanShow = false;
                    consulter_membres_check.setVisibility(View.VISIBLE);
                    consulter_admin_check.setVisibility(View.INVISIBLE);

                }


                // Every toggle refreshes the button state, since a pair may have just become
                // empty.
                btn_suivant.setSelected(isNextScreen());
                break;


            case R.id.public_layout:
                if (this.isMembersCanAdd) {
                    isMembersCanAdd = false;
                    pubier_membres_check.setVisibility(View.INVISIBLE);

                } else {
                    isMembersCanAdd = true;
                    isAdminCanAdd = false;
                    pubier_membres_check.setVisibility(View.VISIBLE);
                    pubier_admin_check.setVisibility(View.INVISIBLE);

                }
                btn_suivant.setSelected(isNextScreen());
                break;
            case R.id.publier_admin_layout:
                if (this.isAdminCanAdd) {
                    isAdminCanAdd = false;
                    pubier_admin_check.setVisibility(View.INVISIBLE);

                } else {
                    isAdminCanAdd = true;
                    isMembersCanAdd = false;
                    pubier_admin_check.setVisibility(View.VISIBLE);
                    pubier_membres_check.setVisibility(View.INVISIBLE);

                }
                btn_suivant.setSelected(isNextScreen());
                break;


            case R.id.publier_consulter_admin_layout:

                if (this.isAdminCanShow) {
                    isAdminCanShow = false;
                    consulter_admin_check.setVisibility(View.INVISIBLE);


                } else {
                    isMembersCanShow = false;
                    isAdminCanShow = true;

                    consulter_admin_check.setVisibility(View.VISIBLE);
                    consulter_membres_check.setVisibility(View.INVISIBLE);


                }


                btn_suivant.setSelected(isNextScreen());
                break;
        }
    }

    /**
     * Builds the arguments for the next step by carrying forward the previous step's values and
     * adding the two discussion choices.
     */
    private void showStep1_2() {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("description", description);
        bundle.putString("photo", photo);
        bundle.putString("meetingDate", meetDate);
        bundle.putString("endDate", endDate);
        // chasseObject is explicitly null here, as this path is only taken when no hunt object
        // exists.
        bundle.putParcelable("chasseObject", null);
        bundle.putInt("from", from);
        bundle.putInt("allow_add_pub", pub_allow_add);
        bundle.putInt("allow_show_pub", pub_allow_show);
        // Encoded as 0 for admins only and 1 otherwise. isNextScreen held before this call, so 1
        // here always means members were chosen.
        bundle.putInt("allow_add_discussion", isAdminCanAdd ? 0 : 1);
        bundle.putInt("allow_show_discussion", isAdminCanShow ? 0 : 1);

        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment f2 = new CreateChasseFragmentStep2();
        f2.setArguments(bundle);

        // add, not replace, keeps this fragment under the new one; popping the back stack returns
        // to it with its choices intact.
        fragmentTransaction.add(R.id.content_frame, f2, "CreateChasseFragmentStep2");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


    /**
     * True only when each pair has a choice; for example, members-can-post with neither read
     * option gives false.
     */
    private boolean isNextScreen() {
        return (isAdminCanAdd || isMembersCanAdd) && (isAdminCanShow || isMembersCanShow);
    }

    /**
     * Sends the two discussion choices for an existing hunt, then applies the result. Network work
     * runs in doInBackground and UI updates run in onPostExecute.
     */
    private class PutLoungeDoInBackround extends AsyncTask<Void, String, Void> {
        WebResponse response;
        WebResponse response1;
        JSONObject jsonObj;

        public PutLoungeDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            // An empty response object is created up front so that runPostExecute has something to
            // read even if no request is sent.
            response = new WebResponse();
            showProgressDialog(true);

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Exceptions are logged and swallowed, so onPostExecute still runs and hides the
            // progress dialog.
            try {

                getWebserviceDetails();

            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // UI work is skipped if the fragment is no longer attached to its activity.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);

            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Shows the first string passed as a toast.
            super.onProgressUpdate(values);
            if (values != null && values.length > 0)
                showToast(values[0]);
        }

        /**
         * Runs on the background thread. Its result is left in response, which runPostExecute
         * reads on the UI thread.
         */
        public void getWebserviceDetails() {
            try {

                if (loungeID > 0) {
                    // Sets the isUpdateChasse flag before the request.
                    isUpdateChasse = true;
                    String restApiUrl = "v2/hunts/" + loungeID + "/allowaddshowchat";

                    JSONObject json = new JSONObject();
                    // Same encoding as the next-step bundle: 0 for admins only, 1 for members.
                    json.put("allow_add_chat", isAdminCanAdd ? 0 : 1);
                    json.put("allow_show_chat", isAdminCanShow ? 0 : 1);

                    response = BaseWebService.getInstance().put(restApiUrl, json.toString());
                }


                // When loungeID is not positive, no request is made, and the code checks below
                // read the pre-created empty response.
                if (response.code == 200) {
                    jsonObj = new JSONObject(response.content);

                    if (jsonObj.has("hunt")) {

                        MesLounges loungeObjectTemp = DataParseUtils.parseLounges(jsonObj.getJSONObject("hunt"));
                        // The parsed hunt is copied into the existing object rather than replacing
                        // the reference, so other holders of that object see the new values. A
                        // preference flag records the change.
                        loungeObject.copy(loungeObjectTemp);
                        PreferenceManager.setLoungeUpdated(true, mActivity);
                    }
                    CommonCacheDB commonCacheDB = CommonCacheDB.getInstance();
                    // Both the sqlite and sqlite_agenda arrays are written to the local cache
                    // through updateAllHunt, and only when they are non-empty.
                    if (jsonObj.has("sqlite")) {
                        JSONArray eventList = jsonObj.getJSONArray("sqlite");
                        if (eventList != null
                                && eventList.length() > 0) {
                            commonCacheDB.updateAllHunt(eventList);
                        }
                    }

                    if (jsonObj.has("sqlite_agenda") && jsonObj.has("sqlite_agenda")) {
                        JSONArray eventList = jsonObj.getJSONArray("sqlite_agenda");
                        if (eventList != null
                                && eventList.length() > 0) {
                            commonCacheDB.updateAllHunt(eventList);
                        }
                    }

                } else if (response.code == 503) {
                    // A 503 closes this activity and opens the maintenance screen as a new task
                    // with FLAG_ACTIVITY_CLEAR_TOP.
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } else if (response.code == 401) {
                    // Session expired: log in again with the saved credentials, then retry the request
                    if (PreferenceManager.isSaveLogin(mActivity)) {

                        // The login request uses the saved Facebook id or the saved email and
                        // password, and is sent without a session.
                        String api;
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            api = getString(R.string.getUserFacebookLoginAction_url)
                                    + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                    + "&device=" + getString(R.string.android)
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(api);
                        } else {
                            api = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity)
                                    + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                    + "&device=" + getString(R.string.android)
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(api);
                        }

                        // The login result decides what happens next: maintenance on 503, retry on
                        // 200, or logout on 401, 403 or 404.
                        if (response1.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        } else if (response1.code == 200) {

                            if (!TextUtils.isEmpty(response1.content)) {
                                DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                // Calls itself to resend the PUT with the new session. The retry
                                // overwrites response, so runPostExecute sees the retried result.
                                getWebserviceDetails();
                            }

                        } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                            // The session is cleared here, and deConnect is posted to the UI
                            // thread because this code runs in the background.
                            PreferenceManager.setSessionID(null, mActivity);

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                    } else {
                        // Without saved credentials, a 401 logs the user out straight away.
                        PreferenceManager.setSessionID(null, mActivity);

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Any exception leaves response at its last assigned value.
                e.printStackTrace();
            }

        }

        /**
         * A 200 leaves the screen through onBackPress, and a 400 shows the server's response text.
         * Any other code causes no further UI action here.
         */
        public void runPostExecute() {

            try {
                if (response.code == 200) {
                    onBackPress();
                } else if (response.code == 400)
                    showToast(response.content);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
