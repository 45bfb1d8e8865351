/*
 * Lets the user search the app's users by name, tick some of them and add them all to the group in
 * one request. onCreateView reads the group id and the current subscribers from the arguments, and
 * readMembers fills memberIds from them before any search can run. SearchUsersInBackround drops
 * those members from its results and merges the rest into userList. userList is the one list
 * shared by the adapter, the search merge and the send task. The ticks live on its FriendsList
 * items, updateSendButton mirrors them in the selected state of layout_send, and
 * InviteByNameDoInBackround reads the ticked ids from it when it starts.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Invites members of the app, found by name (users/search?q=), into the group. The group's
 * subscribers (membersJSONString from InviteToGroupFragment) are left out of the results; the
 * ticked members join through groups/{id}/joins/multiples.
 */
public class CreateGroupInviteMemberFragment extends CreateGroupBaseFragment {

    /**
     * Send button; its selected state is also the "at least one user ticked" flag that its own
     * click listener checks before posting.
     */
    private RelativeLayout layout_send;
    private EditText search_editext;
    private TextView no_data_tv;
    /**
     * Rows shown by UserListAdapter, in display order. The list is refilled after each search, and
     * the users ticked earlier stay at the front.
     */
    private ArrayList<FriendsList> userList = new ArrayList<>();
    /**
     * User ids of the group's current subscribers, filled once from the arguments. A search result
     * whose id is in this set is dropped, so current members are never offered again.
     */
    private HashSet<String> memberIds = new HashSet<>();
    private UserListAdapter listAdapter;
    private DisplayImageOptions avatarOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_group_invite_member_layout, container, false);
        layout_send = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        ListView friendsListView = (ListView) view.findViewById(R.id.friends_listview);
        search_editext = (EditText) view.findViewById(R.id.search_editext);
        no_data_tv = (TextView) view.findViewById(R.id.no_data_tv);

        // One avatar placeholder is used for loading, empty URI and failure.
        // RoundedBitmapDisplayer(90) rounds the image with a 90-pixel corner radius, and RGB_565
        // stores 2 bytes per pixel instead of the 4 of ARGB_8888.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        listAdapter = new UserListAdapter();
        friendsListView.setAdapter(listAdapter);

        // Without arguments, groupID keeps the value the base class gave it and memberIds stays
        // empty, so no search result is filtered out.
        if (getArguments() != null) {
            // A missing objectID gives 0, which makes the flag passed to handleHeaderBotton below
            // false.
            groupID = getArguments().getInt("objectID", 0);
            readMembers(getArguments().getString("membersJSONString"));
        }

        layout_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While nothing is ticked a click does nothing; updateSendButton keeps this
                // selected state in step with the ticks.
                if (layout_send.isSelected()) {
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new InviteByNameDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToastNoNetwork();
                    }
                }
            }
        });

        ImageView btnSearch = (ImageView) view.findViewById(R.id.btn_search);
        // The keyboard's search action and the btn_search image both go through searchUsers, so
        // the same length check and connectivity check apply to both.
        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchUsers();
                    // Returning true consumes the search action; any other action is left to the
                    // default handling.
                    return true;
                }
                return false;
            }
        });
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchUsers();
            }
        });

        handleHeaderBotton(view, groupID > 0);
        setupViews(view, true);
        return view;
    }

    /**
     * Expects a JSON object with a "subscribers" array, parses each entry as a group member and
     * keeps only its user id. A missing key or bad JSON is logged, and memberIds keeps any ids
     * added before the failure.
     */
    private void readMembers(String membersJSONString) {
        try {
            if (!TextUtils.isEmpty(membersJSONString)) {
                JSONArray subscribers = new JSONObject(membersJSONString).getJSONArray("subscribers");
                for (int i = 0; i < subscribers.length(); i++) {
                    memberIds.add(DataParseUtils.parseTousLesGroupMember(subscribers.getJSONObject(i)).getUserId());
                }
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /**
     * The trimmed query must have at least 4 characters: "abc" only shows the minimum-length
     * toast, while "abcd" searches. The keyboard is hidden before the connectivity check, so it
     * also closes when the device is offline.
     */
    private void searchUsers() {
        if (search_editext.getText().toString().trim().length() < 4) {
            showToast(R.string.search_input_min_letter);
            return;
        }
        hideKeyboard();
        if (ConnectivityUtils.isConnected(mActivity)) {
            new SearchUsersInBackround(search_editext.getText().toString().trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
    }

    /**
     * Stops at the first ticked user. It runs after every toggle, so the send button follows the
     * current ticks.
     */
    private void updateSendButton() {
        boolean anySelected = false;
        for (FriendsList user : userList) {
            if (user.isSelected()) {
                anySelected = true;
                break;
            }
        }
        layout_send.setSelected(anySelected);
    }

    /**
     * Binds userList to the rows. getItem returns the position rather than the user, so code that
     * needs the user must read userList directly.
     */
    public class UserListAdapter extends BaseAdapter {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return userList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The bold typeface is set only when a row is inflated, because recycled rows already
            // have it.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_invite_friend_item, parent, false);
                ((TextView) convertView.findViewById(R.id.username_tv)).setTypeface(roboto_bold);
            }
            final FriendsList user = userList.get(position);
            ((TextView) convertView.findViewById(R.id.username_tv)).setText(user.getFullname());
            ImageView userImage = (ImageView) convertView.findViewById(R.id.user_profile_image);
            // Picture paths are appended to the base image URL. An empty path sets the placeholder
            // directly, which also replaces an avatar left in a recycled row.
            if (!TextUtils.isEmpty(user.getProfilepicture())) {
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + user.getProfilepicture(), userImage, avatarOptions);
            } else {
                userImage.setImageResource(R.drawable.avatar_circle);
            }
            ImageView check_box = (ImageView) convertView.findViewById(R.id.check_box);
            check_box.setSelected(user.isSelected());
            // A new listener is made on each bind and captures this row's user, so a tap on the
            // check box or anywhere on the row flips the same flag. notifyDataSetChanged then
            // redraws the check mark.
            View.OnClickListener toggle = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    user.setSelected(!user.isSelected());
                    notifyDataSetChanged();
                    updateSendButton();
                }
            };
            check_box.setOnClickListener(toggle);
            convertView.setOnClickListener(toggle);
            return convertView;
        }
    }

    /**
     * Searches the app's members by name. Members already ticked stay in the list, so that several
     * searches can make up one invitation.
     */
    private class SearchUsersInBackround extends AsyncTask<Void, Void, Void> {
        private String keyword;
        /**
         * Filled on the worker thread and read only in onPostExecute, which runs after
         * doInBackground has returned.
         */
        private ArrayList<FriendsList> result = new ArrayList<>();

        public SearchUsersInBackround(String keyword) {
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The keyword is URL-encoded as UTF-8, so spaces and accented letters reach the q
                // parameter intact.
                String url = getString(R.string.users_url) + "/" + getString(R.string.search_user_url) + "q="
                        + URLEncoder.encode(keyword, "utf-8");
                WebResponse response = BaseWebService.getInstance().get(url);
                // Only a 200 with a body is parsed. Any other answer leaves result empty, which
                // makes the no-data text visible.
                if (response.code == 200 && !TextUtils.isEmpty(response.content)) {
                    JSONArray users = new JSONObject(response.content).getJSONArray("users");
                    for (int i = 0; i < users.length(); i++) {
                        FriendsList user = DataParseUtils.parseFriendsList(users.getJSONObject(i));
                        // Null parses and current group members are skipped. The search result's
                        // id is compared with the subscribers' user ids.
                        if (user != null && !memberIds.contains(user.getId())) {
                            result.add(user);
                        }
                    }
                } else if (response.code == 1000) {
                    showToast(response.content);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // If the fragment was detached while the request ran, none of its views are touched.
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            // Builds the new list: first the users ticked in earlier searches, then this search's
            // users that are not already among them. Example: A is ticked and B is not, and the
            // new search returns A and C; the list becomes [A, C]. B is dropped, and A keeps its
            // tick because the earlier object is the one kept.
            ArrayList<FriendsList> kept = new ArrayList<>();
            HashSet<String> keptIds = new HashSet<>();
            for (FriendsList user : userList) {
                if (user.isSelected()) {
                    kept.add(user);
                    keptIds.add(user.getId());
                }
            }
            for (FriendsList user : result) {
                if (!keptIds.contains(user.getId())) {
                    kept.add(user);
                }
            }
            userList.clear();
            userList.addAll(kept);
            listAdapter.notifyDataSetChanged();
            // The empty label depends on this search alone, so it can show while users ticked in
            // earlier searches are still listed.
            no_data_tv.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Posts the ticked user ids to the group in one request. On a 200 answer it shows the success
     * toast and goes back.
     */
    private class InviteByNameDoInBackround extends AsyncTask<Void, Void, Void> {

        WebResponse response, loginResponse;
        private JSONArray userIds = new JSONArray();

        @Override
        protected void onPreExecute() {
            // A fresh WebResponse gives onPostExecute a response to read even if
            // getWebserviceDetails returns early or throws before assigning one.
            response = new WebResponse();
            // The ids are collected on the UI thread before the background work starts, so ticks
            // changed afterwards do not alter this request.
            for (FriendsList user : userList) {
                if (user.isSelected()) {
                    userIds.put(user.getId());
                }
            }
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            if (response.code == 200) {
                showToast(R.string.invitation_bravo);
                onBackPress();
            }
        }

        public void getWebserviceDetails() {
            // Nothing is posted when the fragment is detached or when no user is ticked.
            if (!isAdded() || userIds.length() == 0) {
                return;
            }
            try {
                // Body shape: {"group":{"subscribers":[ids]}}, posted to the groups URL, then the
                // group id, the join URL and "/multiples".
                JSONObject group = new JSONObject();
                group.put("subscribers", userIds);
                JSONObject mObj = new JSONObject();
                mObj.put("group", group);
                String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.join_url) + "/multiples";
                response = BaseWebService.getInstance().post(url, mObj.toString());
                switch (response.code) {
                    case 200:
                        break;
                    // If the user did not choose to save the login, the session is cleared and the
                    // user is disconnected. Otherwise the app logs in again without a session,
                    // using the stored Facebook id or the stored email and password. After a
                    // successful login it saves the profile data and re-runs this method, so the
                    // join is posted again.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.deConnect();
                        } else {
                            String getUrl;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                getUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            } else {
                                getUrl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity)
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            }
                            loginResponse = BaseWebService.getInstance().getWithoutSession(getUrl);
                            // A 503 from the login finishes this activity and opens the
                            // maintenance screen in a new task that clears the old one.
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
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Any other code shows the server's content as the toast text.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }
}
