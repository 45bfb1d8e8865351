/*
 * Reads the group's fields, gathered by earlier creation steps, from the fragment arguments, then
 * waits for a tap on one of three layouts. Each tap stores an access value and starts
 * SaveGroupDoInBackround on the thread pool. The task wraps the body in a "group" key. It POSTs a
 * new group, or PUTs to the group's URL when groupObject is set, and on a 200 updates GroupDB,
 * preference flags and the group cache. Back on the UI thread, a creation then opens
 * InviteToGroupFragment and an edit goes back. groupID is shared: onCreateView sets it for an
 * edit, the task sets it after a creation, and showInvitations reads it.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The access type of a group: public (2), semi-private (1) or private (0). In the creation the
 * choice creates the group with everything the previous steps gave (its photo sent after), then
 * goes on to its invitations; for an existing group (groupObject) the new type is saved.
 */
public class CreateGroupOptionTypeFragment extends CreateGroupBaseFragment {

    /**
     * These are defaults for a fragment without arguments. When arguments exist, name, description
     * and photo take whatever Bundle.getString returns, which is null for an absent key; only
     * defunt_id gets an empty fallback.
     */
    private String name = "", description = "", photo = "", defuntId = "";
    /**
     * These permission flags are sent only when creating. Each is 1 both here and when its
     * argument key is missing.
     */
    private int allow_add_pub = 1, allow_show_pub = 1, allow_add_discussion = 1, allow_show_discussion = 1;
    /**
     * Set by submitGroup just before the task starts, so the background thread reads the level
     * that was tapped.
     */
    private int access = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_group_type_layout, container, false);
        if (getArguments() != null) {
            name = getArguments().getString("name");
            description = getArguments().getString("description");
            photo = getArguments().getString("photo");
            defuntId = getArguments().getString("defunt_id", "");
            allow_add_pub = getArguments().getInt("allow_add_pub", 1);
            allow_show_pub = getArguments().getInt("allow_show_pub", 1);
            allow_add_discussion = getArguments().getInt("allow_add_discussion", 1);
            allow_show_discussion = getArguments().getInt("allow_show_discussion", 1);
            // A non-null groupObject puts the screen in edit mode. The task chooses PUT over POST
            // from it, and groupID is copied from it.
            groupObject = getArguments().getParcelable("groupObject");
            if (groupObject != null) {
                groupID = groupObject.getGroupID();
            }
        }
        TextView public_tv = (TextView) view.findViewById(R.id.public_tv);
        TextView semi_private_tv = (TextView) view.findViewById(R.id.semi_private_tv);
        TextView private_tv = (TextView) view.findViewById(R.id.private_tv);
        RelativeLayout publicLayout = (RelativeLayout) view.findViewById(R.id.public_layout);
        RelativeLayout semiPrivateLayout = (RelativeLayout) view.findViewById(R.id.semi_private_layout);
        RelativeLayout privateLayout = (RelativeLayout) view.findViewById(R.id.private_layout);

        setupViews(view, true);
        private_tv.setTypeface(helevita_bold);
        public_tv.setTypeface(helevita_bold);
        semi_private_tv.setTypeface(helevita_bold);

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

        // Tells the header whether a positive groupID is already known. In this class, groupID is
        // set here from groupObject or later by the save task.
        handleHeaderBotton(view, groupID > 0);
        return view;
    }

    /**
     * Stores the chosen level in the field the task reads, then runs the save off the UI thread;
     * the task's onPreExecute shows the progress dialog.
     */
    private void submitGroup(int access) {
        this.access = access;
        new SaveGroupDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reached only from onPostExecute after a successful creation. By then the task has replaced
     * groupID with the server's ID, so the invitation screen gets the new group. It is added over
     * content_frame with a back-stack entry, so back returns here.
     */
    private void showInvitations() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "CreateGroupOptionTypeFragment");
        InviteToGroupFragment fragment = new InviteToGroupFragment();
        fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.content_frame, fragment, "InviteToGroupFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /** POST of a new group, or PUT of the type of groupObject. */
    private class SaveGroupDoInBackround extends AsyncTask<Void, String, Void> {
        /**
         * onPreExecute sets response to an empty WebResponse, so onPostExecute can read it even if
         * getWebserviceDetails throws before assigning it.
         */
        WebResponse response, loginResponse;
        JSONObject jsonObj;
        /**
         * Fixed when the task object is built on the UI thread at the tap, so it decides create
         * versus update for the whole run.
         */
        boolean isCreate = groupObject == null;
        /**
         * Limits the retry after a fresh login, so getWebserviceDetails calls itself at most once.
         */
        boolean relogged = false;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Values come from publishProgress in the background step; here that is only the
            // photo-upload failure message, shown as a toast on the UI thread.
            if (values != null && values.length > 0) {
                showToast(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been removed while the request ran, so nothing touches the
            // dialog or the fragment manager.
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            if (response.code == 200) {
                if (isCreate) {
                    showInvitations();
                } else {
                    onBackPress();
                }
            } else if (!TextUtils.isEmpty(response.content)) {
                showToast(response.content);
            }
        }

        /**
         * Runs on the background thread. The 401 branch calls it once more after a fresh login: it
         * rebuilds the same body and overwrites response, so onPostExecute reports the second
         * attempt.
         */
        public void getWebserviceDetails() {
            try {
                JSONObject group = new JSONObject();
                // A creation sends every collected field. An edit resends the stored name and
                // description with only the new access.
                if (isCreate) {
                    group.put("name", name);
                    group.put("description", description);
                    group.put("access", access);
                    group.put("allow_add", allow_add_pub);
                    group.put("allow_show", allow_show_pub);
                    group.put("allow_add_chat", allow_add_discussion);
                    group.put("allow_show_chat", allow_show_discussion);
                    group.put("defunt_id", defuntId);
                } else {
                    group.put("name", groupObject.getGroupName());
                    group.put("description", groupObject.getDesc());
                    group.put("access", access);
                }
                JSONObject jsonObject = new JSONObject();
                // The server receives the fields nested under "group", e.g.
                // {"group":{"name":...,"access":2,...}}.
                jsonObject.put("group", group);
                if (isCreate) {
                    response = BaseWebService.getInstance().post(getString(R.string.groupes_url), jsonObject.toString());
                } else {
                    // The edit URL appends the ID, e.g. groupes_url + "/42" for groupID 42.
                    response = BaseWebService.getInstance().put(getString(R.string.groupes_url) + "/" + groupID, jsonObject.toString());
                }

                if (response.code == 200) {
                    // jsonObj is assigned only here, so the "sqlite" check below runs only on a
                    // parsed 200 reply.
                    jsonObj = new JSONObject(response.content);
                    if (isCreate) {
                        MesGroupItem newGroup = DataParseUtils.parseGroupItem(jsonObj.getJSONObject("group"));
                        // groupID now holds the server's ID, which the photo URL below and
                        // showInvitations both need.
                        groupID = newGroup.getGroupID();
                        GroupDB.getInstance().add(newGroup);
                        if (!TextUtils.isEmpty(photo)) {
                            HashMap<String, String> imageFile = new LinkedHashMap<String, String>();
                            // The value joins a time-based file name and the local photo path with
                            // "--". It is uploaded to groupes_url/{id}/photos only after the group
                            // exists. A failed upload only toasts; the creation still counts as
                            // successful.
                            imageFile.put("group[photo]", CommonMethods.getFileNameBaseOnTime() + "--" + photo);
                            WebResponse photoResponse = BaseWebService.getInstance().postFile(
                                    getString(R.string.groupes_url) + "/" + groupID + "/photos", imageFile);
                            if (photoResponse.code != 200) {
                                publishProgress(getString(R.string.photo_upload_failed));
                            }
                        }
                        // Marks the group list for refresh, stores defuntId under "jumptodefunt"
                        // and sets "new_defunt" so other screens can react.
                        PreferenceManager.setUpdateGroupes(true, mActivity);
                        PreferenceUtils.saveString("jumptodefunt", defuntId, mActivity);
                        PreferenceUtils.saveBoolean("new_defunt", true, mActivity);
                    } else {
                        // The local copy is changed only after the server accepted the PUT, then
                        // saved to GroupDB.
                        groupObject.setAccess(access);
                        GroupDB.getInstance().update(groupObject);
                        PreferenceManager.setUpdateGroupInfo(true, mActivity);
                    }
                    // An optional "sqlite" array in the reply refreshes the cached groups; an
                    // absent or empty array leaves the cache unchanged.
                    if (jsonObj.has("sqlite")) {
                        JSONArray sqlite = jsonObj.getJSONArray("sqlite");
                        if (sqlite.length() > 0) {
                            CommonCacheDB.getInstance().updateAllGroup(sqlite, false);
                        }
                    }
                } else if (response.code == 503) {
                    // A 503 closes the current activity and starts MaintenanceActivity as a fresh
                    // task through NEW_TASK plus CLEAR_TASK.
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if (response.code == 401) {
                    // On a 401 without saved credentials, the session ID is cleared and the user
                    // is disconnected. With saved credentials, a login is attempted.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.deConnect();
                    } else {
                        String loginUrl;
                        // Facebook and email logins build different query strings. Both add the
                        // device type, device token, authorized=1 and device name.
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
                        // Sent without the current session, which is the one the server rejected.
                        loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (loginResponse.code == 200) {
                            // A 200 with an empty body saves no profile and makes no retry, so
                            // onPostExecute still sees the original 401 response.
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                if (!relogged) {
                                    relogged = true;
                                    getWebserviceDetails();
                                }
                            }
                        } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.deConnect();
                        }
                    }
                }
            } catch (Exception e) {
                // Any JSON or network exception is only logged. response keeps whatever it last
                // held, and onPostExecute acts on that.
                Logger.e(getClass().getName(), "", e);
            }
        }
    }
}
