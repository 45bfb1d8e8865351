/*
 * Builds the invite screen for an existing group: the friend and subscriber lists passed in the
 * arguments are parsed, and the friends not yet subscribed are shown with a name-prefix search.
 * Each friend's selected flag lives on the shared friendsList objects. The row clicks, the "all"
 * box and updateCheckAll read and write these flags. The continue button's selected state follows
 * them. Pressing it runs InviteFriendDoInBackground, which collects the ticked ids on the UI
 * thread and posts them. On a 401 it logs in again from the saved credentials and retries.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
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
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Invites the user's friends into the group. The friends and the group's subscribers come from
 * InviteToGroupFragment ("membersJSONString": "myfriends" and "subscribers"); friends already in
 * the group are left out. The ticked ones join through groups/{id}/joins/multiples.
 */
public class CreateGroupInviteAmisFragment extends CreateGroupBaseFragment {
    private TextView no_data_tv;
    private TextView number_friends_tv;
    private EditText search_editext;
    /**
     * Full, unfiltered list of invitable friends; it is the filter's source and holds the selected
     * flags, so ticks survive any search.
     */
    private ArrayList<FriendsList> friendsList = new ArrayList<>();
    private FriendsListAdapter listAdapter;
    private RelativeLayout list_layout;
    private RelativeLayout layout_continue;
    private ImageView check_box_all;
    private String from = "";
    /**
     * JSON text with a "myfriends" array and an optional "subscribers" array; when empty, the list
     * stays empty and no_data_tv is shown.
     */
    private String membersJSONString = "";
    /**
     * Mirrors the state shown by the "all" box; flipped by its click and recomputed by
     * updateCheckAll after each row toggle.
     */
    private boolean isCheckAll = false;

    private DisplayImageOptions avatarOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.create_group_invite_friends_layout, container, false);

        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
        number_friends_tv = (TextView) rootView.findViewById(R.id.number_friends_tv);
        ListView friendsListView = (ListView) rootView.findViewById(R.id.friends_listview);
        list_layout = (RelativeLayout) rootView.findViewById(R.id.list_layout);
        layout_continue = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        check_box_all = (ImageView) rootView.findViewById(R.id.check_box_all);
        search_editext = (EditText) rootView.findViewById(R.id.search_editext);

        // The same circular placeholder covers loading, an empty URI and failure; avatars are
        // drawn with a corner radius of 90 and cached in memory and on disk.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
                .displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        listAdapter = new FriendsListAdapter();
        friendsListView.setAdapter(listAdapter);

        // A missing objectID gives 0, and groupID > 0 is what later picks the header mode passed
        // to handleHeaderBotton.
        if (getArguments() != null) {
            groupID = getArguments().getInt("objectID", 0);
            from = getArguments().getString("from");
            membersJSONString = getArguments().getString("membersJSONString");
        }
        // readFriends writes to number_friends_tv, list_layout, no_data_tv and listAdapter, so it
        // must run after the lookups and adapter creation above.
        readFriends();

        // The selected state serves as the enabled flag; starting false means nothing can be
        // posted before a friend is ticked.
        layout_continue.setSelected(false);
        layout_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layout_continue.isSelected()) {
                    if (InternetConnection.isConnected(mActivity)) {
                        new InviteFriendDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showToastNoNetwork(mActivity);
                    }
                }
            }
        });

        check_box_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the current state. After one row tick, updateCheckAll has set
                // isCheckAll to true, so pressing this box then clears every friend rather than
                // selecting all.
                isCheckAll = !isCheckAll;
                for (FriendsList f : friendsList) {
                    f.setSelected(isCheckAll);
                }
                // refill points the adapter back at the full list, so a search in progress shows
                // every friend again until the text next changes.
                listAdapter.refill();
                check_box_all.setSelected(isCheckAll);
                layout_continue.setSelected(isCheckAll);
            }
        });

        search_editext.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts a filter pass on a worker thread; the result is applied later
                // on the UI thread by publishResults.
                listAdapter.getFilter().filter(search_editext.getText().toString());
            }
        });

        setupViews(rootView, true);
        handleHeaderBotton(rootView, groupID > 0);

        return rootView;
    }

    /** The friends of membersJSONString who are not subscribers of the group yet. */
    private void readFriends() {
        try {
            if (!TextUtils.isEmpty(membersJSONString)) {
                JSONObject jsonObject = new JSONObject(membersJSONString);
                // Ids of current subscribers; the set gives a constant-time lookup for each
                // friend.
                HashSet<String> memberIds = new HashSet<>();
                if (jsonObject.has("subscribers")) {
                    JSONArray subscribers = jsonObject.getJSONArray("subscribers");
                    for (int i = 0; i < subscribers.length(); i++) {
                        memberIds.add(DataParseUtils.parseTousLesGroupMember(subscribers.getJSONObject(i)).getUserId());
                    }
                }
                // getJSONArray throws when "myfriends" is absent; the catch below then leaves the
                // list empty and the no-data text is shown.
                JSONArray friends = jsonObject.getJSONArray("myfriends");
                for (int i = 0; i < friends.length(); i++) {
                    FriendsList friend = DataParseUtils.parseFriendsList(friends.getJSONObject(i));
                    // Parser results that are null are skipped. For example, subscribers with user
                    // ids 3 and 7 and friends 3, 5 and 7 leave only friend 5.
                    if (friend != null && !memberIds.contains(friend.getId())) {
                        friendsList.add(friend);
                    }
                }
            }
        } catch (Exception e) {
            // A parse error stops reading; friends added before the failing entry stay in the
            // list.
            Logger.e(getClass().getName(), "", e);
        }
        if (friendsList.size() > 0) {
            // A count of 1 uses the singular string, and 2 or more uses the plural, e.g. "5 "
            // followed by the plural text.
            number_friends_tv.setText(friendsList.size() + " " + getString(friendsList.size() > 1 ? R.string.group_friends_plur : R.string.group_friends_single));
            list_layout.setVisibility(View.VISIBLE);
            listAdapter.refill();
        } else {
            no_data_tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Invites the ticked friends into the group.
     */
    public class InviteFriendDoInBackground extends AsyncTask<Void, Void, Void> {
        /**
         * Rebuilt in onPreExecute so onPostExecute can read its code even when no request was
         * sent.
         */
        WebResponse response;
        WebResponse sessionResponse;
        /**
         * Ids of ticked friends, filled on the UI thread before doInBackground runs.
         */
        JSONArray inviteds = new JSONArray();

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            // Reads the full list, so ticked friends hidden by the current search are invited too.
            for (FriendsList friend : friendsList) {
                if (friend.isSelected()) {
                    inviteds.put(friend.getId());
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the request ran; getString and the alert
            // need it attached.
            if (isAdded()) {
                showProgressDialog(false);
                // Only a 200 gives the success alert; the other codes were already handled in the
                // background method.
                if (response.code == 200) {
                    // Exactly one invite uses the singular string; otherwise the count is
                    // formatted in, e.g. 4 gives the plural message with 4.
                    String message = inviteds.length() == 1 ? getString(R.string.group_sent_invite_1_person)
                            : getString(R.string.group_sent_invite, inviteds.length());
                    CommonMethods.showAlertMessage(mActivity, getString(R.string.app_name), message, true);
                }
            }
        }

        public void getWebserviceDetails() {
            // With nothing ticked or the fragment detached, no request is made and response stays
            // as onPreExecute built it.
            if (!isAdded() || inviteds.length() == 0) {
                return;
            }
            try {
                // Body shape: {"group":{"subscribers":[id, id, ...]}}.
                JSONObject group = new JSONObject();
                group.put("subscribers", inviteds);
                JSONObject params = new JSONObject();
                params.put("group", group);

                // For groupID 12 this is groupes_url + "/12/" + join_url + "/multiples".
                String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.join_url) + "/multiples";
                response = BaseWebService.getInstance().post(url, params.toString());
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        // Without a saved login there is nothing to re-authenticate with, so the
                        // session is cleared and the user is disconnected.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.deConnect();
                        } else {
                            // Facebook users log in again with their Facebook id; the others use
                            // the stored email and password. Both requests send the device token
                            // and name.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                            }
                            // Sent without the session, since the current one was just rejected.
                            sessionResponse = BaseWebService.getInstance().getWithoutSession(url);

                            // A 503 means maintenance: the activity is finished and
                            // MaintenanceActivity is started in a cleared task.
                            if (sessionResponse.code == 503) {
                                mActivity.finish();
                                Intent i = new Intent(mActivity, MaintenanceActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else if (sessionResponse.code == 200) {
                                // The new profile data is saved and the whole invite is retried
                                // recursively; response is replaced by the retry's result, which
                                // onPostExecute then reports.
                                if (!TextUtils.isEmpty(sessionResponse.content)) {
                                    DataParseUtils.saveUserProfileData(sessionResponse.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (sessionResponse.code == 401 || sessionResponse.code == 403 || sessionResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.deConnect();
                            } else {
                                // Any other re-login code shows the server's content as a toast.
                                showToast(sessionResponse.content);
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    default:
                        // Codes not handled above show the server's content.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                // On an exception, response keeps whatever value it last held.
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Friends list adapter
     */
    public class FriendsListAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater inflater;
        /**
         * The list currently shown: either the shared friendsList or the latest filter result.
         */
        private List<FriendsList> friendsLists;

        public FriendsListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            friendsLists = friendsList;
        }

        public void refill() {
            friendsLists = friendsList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return friendsLists.size();
        }

        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup parent) {
            // A row is inflated only when none is recycled, so the bold typeface is set once per
            // inflated row.
            if (view == null) {
                view = inflater.inflate(R.layout.group_invite_friend_item, parent, false);
                ((TextView) view.findViewById(R.id.username_tv)).setTypeface(roboto_bold);
            }

            // Positions index the shown list, so rows still map to the right friend while a search
            // is active.
            final FriendsList friend = friendsLists.get(pos);
            ((TextView) view.findViewById(R.id.username_tv)).setText(friend.getFullname());
            ImageView check_box = (ImageView) view.findViewById(R.id.check_box);
            check_box.setSelected(friend.isSelected());

            // One listener serves both the box and the whole row. It flips the flag on the shared
            // friend object, redraws, then recomputes the "all" box and the button.
            View.OnClickListener toggle = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    friend.setSelected(!friend.isSelected());
                    notifyDataSetChanged();
                    updateCheckAll();
                }
            };
            check_box.setOnClickListener(toggle);
            view.setOnClickListener(toggle);

            // The avatar is loaded only when the picture path is non-empty and not the literal
            // text "null".
            if (!TextUtils.isEmpty(friend.getProfilepicture()) && !friend.getProfilepicture().equals("null")) {
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + friend.getProfilepicture(),
                        (ImageView) view.findViewById(R.id.user_profile_image), avatarOptions);
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is created on every call, so each keystroke gets its own.
            return new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // values is the ArrayList built in performFiltering, so the cast holds.
                    friendsLists = (List<FriendsList>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<FriendsList> tempList = new ArrayList<FriendsList>();
                    // Case-insensitive prefix match on the full name: "ma" matches "Marie Dupont"
                    // but not "Anne Martin", and an empty search matches everyone.
                    String search = constraint.toString().toLowerCase();
                    for (FriendsList user : friendsList) {
                        if (user.getFullname().toLowerCase().startsWith(search)) {
                            tempList.add(user);
                        }
                    }
                    results.count = tempList.size();
                    results.values = tempList;
                    return results;
                }
            };
        }
    }

    /** The "all" box is ticked while at least one friend is; the button follows it. */
    public void updateCheckAll() {
        // The scan stops at the first ticked friend; an empty list gives false.
        boolean anyChecked = false;
        for (FriendsList fl : friendsList) {
            if (fl.isSelected()) {
                anyChecked = true;
                break;
            }
        }
        // Keeps isCheckAll in step with the box, so the next click on the "all" box inverts the
        // state the user sees.
        isCheckAll = anyChecked;
        check_box_all.setSelected(anyChecked);
        layout_continue.setSelected(anyChecked);
    }
}
