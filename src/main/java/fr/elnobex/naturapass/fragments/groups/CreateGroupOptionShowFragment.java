/*
 * Sets who may write in the group's discussion and who may read it, as two separate choices
 * between members and admins only. onCreateView reads either the creation data, including the wall
 * flags from the previous step, or an existing group. display() presets the ticks from that group,
 * and onClick keeps each pair of ticks exclusive. The button is enabled only when each pair has a
 * choice. For a new group, showOptionType forwards the wall flags and the discussion flags to the
 * next step; for an existing group, PutGroupDoInBackround saves the discussion flags and updates
 * the local copies.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Who may write in the group's discussion and who may read it: every member, or the admins only.
 * In the creation the choice goes on to CreateGroupOptionTypeFragment with the wall's choice; for
 * an existing group (groupObject) it is saved at once (v2/groups/{id}/allowaddshowchat).
 */
public class CreateGroupOptionShowFragment extends CreateGroupBaseFragment implements View.OnClickListener {
    private TextView txt_btn_suivant, qui_peut_title_tv, qui_peut_consulter_title_tv;
    private ImageView pubier_membres_check, pubier_admin_check, consulter_membres_check, consulter_admin_check;
    private RelativeLayout btn_suivant, public_layout, publier_admin_layout, public_consulter_layout,
            publier_consulter_admin_layout;
    /**
     * Creation data received from the previous step; showOptionType passes it on unchanged.
     */
    private String name = "", description = "", photo = "", defuntId = "";
    /**
     * Wall flags chosen on the previous step (1 = members, 0 = admins only). They default to 1
     * when absent, and this screen only forwards them.
     */
    private int allow_add_pub = 1, allow_show_pub = 1;
    /**
     * Add (write) and show (read) pairs for the discussion. After any click at most one flag in
     * each pair is true, and both false keeps the button disabled.
     */
    private boolean isMembersCanAdd = false, isAdminCanAdd = false, isMembersCanShow = false, isAdminCanShow = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_group_limit_layout, container, false);
        if (getArguments() != null) {
            name = getArguments().getString("name");
            description = getArguments().getString("description");
            photo = getArguments().getString("photo");
            defuntId = getArguments().getString("defunt_id", "");
            allow_add_pub = getArguments().getInt("allow_add_pub", 1);
            allow_show_pub = getArguments().getInt("allow_show_pub", 1);
            // A non-null groupObject puts the screen in edit mode: ticks preset from the group's
            // chat flags, a validate label on the button, and saving instead of moving on.
            groupObject = getArguments().getParcelable("groupObject");
            if (groupObject != null) {
                groupID = groupObject.getGroupID();
            }
        }
        txt_btn_suivant = (TextView) view.findViewById(R.id.txt_btn_suivant);
        pubier_membres_check = (ImageView) view.findViewById(R.id.pubier_membres_check);
        pubier_admin_check = (ImageView) view.findViewById(R.id.pubier_admin_check);
        consulter_membres_check = (ImageView) view.findViewById(R.id.consulter_membres_check);
        consulter_admin_check = (ImageView) view.findViewById(R.id.consulter_admin_check);
        qui_peut_title_tv = (TextView) view.findViewById(R.id.qui_peut_title_tv);
        qui_peut_consulter_title_tv = (TextView) view.findViewById(R.id.qui_peut_consulter_title_tv);
        btn_suivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        public_layout = (RelativeLayout) view.findViewById(R.id.public_layout);
        publier_admin_layout = (RelativeLayout) view.findViewById(R.id.publier_admin_layout);
        public_consulter_layout = (RelativeLayout) view.findViewById(R.id.public_consulter_layout);
        publier_consulter_admin_layout = (RelativeLayout) view.findViewById(R.id.publier_consulter_admin_layout);

        ((TextView) view.findViewById(R.id.etape_title_tv)).setText(R.string.group_limit_discussion_title);
        qui_peut_title_tv.setText(R.string.group_who_can_write_chat);
        qui_peut_consulter_title_tv.setText(R.string.group_who_can_see_chat);

        setupViews(view, true);
        qui_peut_title_tv.setTypeface(roboto_bold);
        qui_peut_consulter_title_tv.setTypeface(roboto_bold);
        handleHeaderBotton(view, groupID > 0);
        display();
        btn_suivant.setOnClickListener(this);
        public_layout.setOnClickListener(this);
        publier_admin_layout.setOnClickListener(this);
        public_consulter_layout.setOnClickListener(this);
        publier_consulter_admin_layout.setOnClickListener(this);
        btn_suivant.setSelected(isNextScreen());
        return view;
    }

    /**
     * For an existing group, a chat value of 1 ticks members and any other value ticks admins, so
     * both pairs start with a choice. For a new group, nothing is ticked at first.
     */
    public void display() {
        if (groupObject != null) {
            txt_btn_suivant.setText(mActivity.getString(R.string.valider_caps));
            isMembersCanAdd = groupObject.getAllowAddChat() == 1;
            isAdminCanAdd = !isMembersCanAdd;
            isMembersCanShow = groupObject.getAllowshowChat() == 1;
            isAdminCanShow = !isMembersCanShow;
        }
        pubier_membres_check.setVisibility(isMembersCanAdd ? View.VISIBLE : View.INVISIBLE);
        pubier_admin_check.setVisibility(isAdminCanAdd ? View.VISIBLE : View.INVISIBLE);
        consulter_membres_check.setVisibility(isMembersCanShow ? View.VISIBLE : View.INVISIBLE);
        consulter_admin_check.setVisibility(isAdminCanShow ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The button returns before the redraw below, because it changes no flag.
            case R.id.btn_suivant:
                if (isNextScreen()) {
                    if (groupObject == null) {
                        showOptionType();
                    } else {
                        new PutGroupDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                return;
            case R.id.public_layout:
                // A tap on a ticked row unticks it and leaves the pair empty; a tap on an unticked
                // row ticks it and clears the other row. Example: admins is ticked, a tap on
                // members gives members only, and a second tap on members gives neither.
                isMembersCanAdd = !isMembersCanAdd;
                if (isMembersCanAdd) {
                    isAdminCanAdd = false;
                }
                break;
            case R.id.publier_admin_layout:
                isAdminCanAdd = !isAdminCanAdd;
                if (isAdminCanAdd) {
                    isMembersCanAdd = false;
                }
                break;
            case R.id.public_consulter_layout:
                isMembersCanShow = !isMembersCanShow;
                if (isMembersCanShow) {
                    isAdminCanShow = false;
                }
                break;
            case R.id.publier_consulter_admin_layout:
                isAdminCanShow = !isAdminCanShow;
                if (isAdminCanShow) {
                    isMembersCanShow = false;
                }
                break;
        }
        // The check marks and the button state are refreshed from the flags after every row tap.
        pubier_membres_check.setVisibility(isMembersCanAdd ? View.VISIBLE : View.INVISIBLE);
        pubier_admin_check.setVisibility(isAdminCanAdd ? View.VISIBLE : View.INVISIBLE);
        consulter_membres_check.setVisibility(isMembersCanShow ? View.VISIBLE : View.INVISIBLE);
        consulter_admin_check.setVisibility(isAdminCanShow ? View.VISIBLE : View.INVISIBLE);
        btn_suivant.setSelected(isNextScreen());
    }

    /**
     * Forwards four 0/1 flags: the wall pair unchanged and the discussion pair from this screen, 1
     * when members is ticked and 0 when admins is ticked. The next step is added on top of this
     * fragment and put on the back stack, so back returns here.
     */
    private void showOptionType() {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("description", description);
        bundle.putString("photo", photo);
        bundle.putString("defunt_id", defuntId);
        bundle.putInt("allow_add_pub", allow_add_pub);
        bundle.putInt("allow_show_pub", allow_show_pub);
        bundle.putInt("allow_add_discussion", isAdminCanAdd ? 0 : 1);
        bundle.putInt("allow_show_discussion", isAdminCanShow ? 0 : 1);
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        CreateGroupOptionTypeFragment fragment = new CreateGroupOptionTypeFragment();
        fragment.setArguments(bundle);
        fragmentTransaction.add(R.id.content_frame, fragment, "CreateGroupOptionTypeFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * True once both pairs have a tick. It gates both moving on and saving, and it sets the
     * button's selected look.
     */
    private boolean isNextScreen() {
        return (isAdminCanAdd || isMembersCanAdd) && (isAdminCanShow || isMembersCanShow);
    }

    /**
     * Saves the discussion options of an existing group. On 200 it goes back; otherwise it shows
     * the server's content if there is any.
     */
    private class PutGroupDoInBackround extends AsyncTask<Void, String, Void> {
        WebResponse response, loginResponse;
        JSONObject jsonObj;

        @Override
        protected void onPreExecute() {
            // A fresh WebResponse gives onPostExecute a response to read even if the request
            // throws before assigning one.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    onBackPress();
                } else if (!TextUtils.isEmpty(response.content)) {
                    showToast(response.content);
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // Sends {"allow_add_chat":0|1,"allow_show_chat":0|1} with PUT, using the same 1 =
                // members, 0 = admins only mapping as the creation path.
                String url = "v2/groups/" + groupID + "/allowaddshowchat";
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("allow_add_chat", isAdminCanAdd ? 0 : 1);
                jsonBody.put("allow_show_chat", isAdminCanShow ? 0 : 1);
                response = BaseWebService.getInstance().put(url, jsonBody.toString());
                // On 200 the body is parsed as JSON. The group's chat flags are set to the values
                // sent and stored in GroupDB, the update-group preference is set to true, and a
                // non-empty "sqlite" array is passed to CommonCacheDB.
                if (response.code == 200) {
                    jsonObj = new JSONObject(response.content);
                    groupObject.setAllowAddChat(isAdminCanAdd ? 0 : 1);
                    groupObject.setAllowshowChat(isAdminCanShow ? 0 : 1);
                    GroupDB.getInstance().update(groupObject);
                    PreferenceManager.setUpdateGroupInfo(true, mActivity);
                    if (jsonObj.has("sqlite")) {
                        JSONArray sqlite = jsonObj.getJSONArray("sqlite");
                        if (sqlite.length() > 0) {
                            CommonCacheDB.getInstance().updateAllGroup(sqlite, false);
                        }
                    }
                } else if (response.code == 503) {
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if (response.code == 401) {
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.deConnect();
                    } else {
                        String loginUrl;
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                    + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                        } else {
                            loginUrl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity)
                                    + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                        }
                        loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        // A 503 from the login finishes this activity and opens the maintenance
                        // screen in a new task that clears the old one.
                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (loginResponse.code == 200) {
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }
                        } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.deConnect();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }
}
