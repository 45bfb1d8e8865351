/*
 * Edits who may publish and who may see the publications and the discussions of an existing group,
 * using four two-choice spinners. onCreate takes groupObject and its ID from the arguments.
 * display() turns the group's four allow flags into spinner positions, and onItemSelected records
 * each later choice in the matching field. The next button sends all four values in one PUT from
 * UpdateGroupDoInBackround. On HTTP 200 that task stores them back into groupObject, GroupDB and
 * the group cache, then leaves the screen. A 401 is handled in place by logging in again with the
 * saved credentials and retrying, or by disconnecting.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.MySpinnerAdapter;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Limitation des possibilités au niveau visibilité pour les publications et les discussions d'un groupe
 * */
public class LimitationFragment extends CreateGroupBaseFragment implements AdapterView.OnItemSelectedListener {

    /**
     * One spinner per setting: publications or discussions, publishing or seeing.
     */
    private Spinner spPubCanPublish, spPubCanSee, spDisCanPublish, spDisCanSee;

    private TextView tv_limit_publication_can_publish, tv_limit_publication_can_see, tv_limit_dis_can_publish, tv_limit_dis_can_see;

    private RelativeLayout btn_suivant;

    // 0 -> every member, 1 -> the admins only
    private int pubCanPublishValue = 0, pubCanSeeValue = 0, disCanPublishValue = 0, disCanSeeValue = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            groupObject = getArguments().getParcelable("groupObject");
            if (groupObject != null) {
                // The ID comes from the group itself; without a groupObject, groupID keeps
                // whatever value it already had.
                groupID = groupObject.getGroupID();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_limitation_layout, container, false);

        spPubCanPublish = (Spinner) view.findViewById(R.id.sp_can_pub_publish);
        spPubCanSee = (Spinner) view.findViewById(R.id.sp_can_pub_see);
        spDisCanPublish = (Spinner) view.findViewById(R.id.sp_can_dis_publish);
        spDisCanSee = (Spinner) view.findViewById(R.id.sp_can_dis_see);
        tv_limit_publication_can_publish = (TextView) view.findViewById(R.id.tv_limit_publication_can_publish);
        tv_limit_publication_can_see = (TextView) view.findViewById(R.id.tv_limit_publication_can_see);
        tv_limit_dis_can_publish = (TextView) view.findViewById(R.id.tv_limit_dis_can_publish);
        tv_limit_dis_can_see = (TextView) view.findViewById(R.id.tv_limit_dis_can_see);
        btn_suivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);

        setupViews(view, true);

        // One adapter can serve all four spinners because they show the same fixed choices, while
        // each spinner keeps its own selection.
        MySpinnerAdapter adapter = new MySpinnerAdapter(getContext(), R.layout.spinner_text,
                Arrays.asList(getResources().getStringArray(R.array.group_limit_arrays)));
        spPubCanPublish.setAdapter(adapter);
        spPubCanSee.setAdapter(adapter);
        spDisCanPublish.setAdapter(adapter);
        spDisCanSee.setAdapter(adapter);

        // Called before the listeners are attached, so the four fields already hold the group's
        // settings even if no selection callback fires before the user taps next.
        display();

        spPubCanPublish.setOnItemSelectedListener(this);
        spPubCanSee.setOnItemSelectedListener(this);
        spDisCanPublish.setOnItemSelectedListener(this);
        spDisCanSee.setOnItemSelectedListener(this);

        btn_suivant.setSelected(true);
        btn_suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConnectivityUtils.isConnected(mActivity)) {
                    // The four values are read inside the task, so they reflect the selections at
                    // the moment it runs.
                    new UpdateGroupDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToast(R.string.no_internet);
                }
            }
        });

        handleHeaderBotton(view, true);

        tv_limit_publication_can_publish.setTypeface(roboto_medium);
        tv_limit_publication_can_see.setTypeface(roboto_medium);
        tv_limit_dis_can_publish.setTypeface(roboto_medium);
        tv_limit_dis_can_see.setTypeface(roboto_medium);

        return view;
    }

    /**
     * Maps each allow flag to a position: getAllowAdd() == 1 selects position 0, and 0 or any
     * other value selects 1. Without a groupObject nothing is set, so every spinner and field
     * stays at 0.
     */
    public void display() {
        if (groupObject != null) {
            pubCanPublishValue = groupObject.getAllowAdd() == 1 ? 0 : 1;
            spPubCanPublish.setSelection(pubCanPublishValue);
            pubCanSeeValue = groupObject.getAllowshow() == 1 ? 0 : 1;
            spPubCanSee.setSelection(pubCanSeeValue);
            disCanPublishValue = groupObject.getAllowAddChat() == 1 ? 0 : 1;
            spDisCanPublish.setSelection(disCanPublishValue);
            disCanSeeValue = groupObject.getAllowshowChat() == 1 ? 0 : 1;
            spDisCanSee.setSelection(disCanSeeValue);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinners are told apart by view id; the position is stored as is, so the choice array
        // must keep exactly two entries for the 0/1 inversion in the upload to hold.
        switch (parent.getId()) {
            case R.id.sp_can_dis_publish:
                disCanPublishValue = position;
                break;
            case R.id.sp_can_dis_see:
                disCanSeeValue = position;
                break;
            case R.id.sp_can_pub_publish:
                pubCanPublishValue = position;
                break;
            case R.id.sp_can_pub_see:
                pubCanSeeValue = position;
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private class UpdateGroupDoInBackround extends AsyncTask<Void, String, Void> {
        /**
         * loginResponse is only filled when the update returned 401 and a saved login is retried.
         */
        WebResponse response, loginResponse;
        JSONObject jsonObj;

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
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                // On 200 the screen is closed; otherwise the server's text, if any, is shown.
                // After a retry, response holds the last attempt's reply.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    onBackPress();
                } else if (!TextUtils.isEmpty(response.content)) {
                    showToast(response.content);
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = "v2/groups/" + groupID + "/allowaddshowchat";
                JSONObject jsonObject = new JSONObject();
                // All four flags are sent together, each the inverse of its spinner position:
                // position 0 sends 1 and position 1 sends 0.
                jsonObject.put("allow_add", pubCanPublishValue == 1 ? 0 : 1);
                jsonObject.put("allow_show", pubCanSeeValue == 1 ? 0 : 1);
                jsonObject.put("allow_add_chat", disCanPublishValue == 1 ? 0 : 1);
                jsonObject.put("allow_show_chat", disCanSeeValue == 1 ? 0 : 1);
                response = BaseWebService.getInstance().put(url, jsonObject.toString());

                if (response.code == HttpURLConnection.HTTP_OK) {
                    jsonObj = new JSONObject(response.content);
                    PreferenceManager.setUpdateGroupInfo(true, mActivity);
                    // The same inverted values that were sent are written into groupObject and
                    // GroupDB, so the local group matches the server without another fetch.
                    groupObject.setAllowAdd(pubCanPublishValue == 1 ? 0 : 1);
                    groupObject.setAllowshow(pubCanSeeValue == 1 ? 0 : 1);
                    groupObject.setAllowAddChat(disCanPublishValue == 1 ? 0 : 1);
                    groupObject.setAllowshowChat(disCanSeeValue == 1 ? 0 : 1);
                    GroupDB.getInstance().update(groupObject);
                    // When the reply carries a non-empty sqlite array, it is handed to
                    // CommonCacheDB.updateAllGroup with false; a missing or empty array leaves
                    // that cache untouched.
                    if (jsonObj.has("sqlite")) {
                        JSONArray sqlite = jsonObj.getJSONArray("sqlite");
                        if (sqlite.length() > 0) {
                            CommonCacheDB.getInstance().updateAllGroup(sqlite, false);
                        }
                    }
                } else if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // With no saved login there is nothing to log in again with, so the session is
                    // cleared and the user disconnected.
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.deConnect();
                    } else {
                        String loginUrl;
                        // The login URL is built from stored values: the Facebook id for a
                        // Facebook login, otherwise the saved email and password, both times with
                        // device token, device name and authorized=1.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                        } else {
                            loginUrl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                    + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                        }
                        loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                        // A 503 on re-login ends this activity and opens MaintenanceActivity in a
                        // new task with the old one cleared, so back does not return here.
                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            Intent i = new Intent(mActivity, MaintenanceActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                            // A successful login saves the returned profile and calls this method
                            // again; an empty reply stops here, and the original 401 reaches
                            // onPostExecute.
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }
                        } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN
                                || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.deConnect();
                        }
                    }
                } else if (response.code == 503) {
                    mActivity.finish();
                    Intent i = new Intent(mActivity, MaintenanceActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }
            } catch (Exception e) {
                // Exceptions are only printed; response keeps whatever was assigned before the
                // throw.
                e.printStackTrace();
            }
        }
    }
}
