/*
 * Loads the current user's contacts from the server, lets the user tick some or all of them, and
 * posts the ticked ids as invitations to the chasse whose id arrives in the fragment arguments. A
 * background task fills friendsList. Once that task finishes, the UI thread copies it into
 * searchFriendsList, which the adapter, the header check box, the search filter and the invite
 * task all read. Selection lives on each FriendsList object, so ticks survive filtering and are
 * what the invite task collects. On a 401, both tasks either disconnect or log in again and retry.
 * On a 503, they open the maintenance screen.
 */
package fr.elnobex.naturapass.fragments.chasses;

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
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state is kept in fields so the anonymous listeners and the inner tasks, which run after
 * onCreateView returns, can reach the same views and lists.
 */
public class ChasseInviteAmisFragment extends CreateChasseBaseFragment {
    private TextView etape_title_tv;
    private TextView no_data_tv;
    private TextView suivant_tv;
    private TextView number_friends_tv;
    private EditText search_editext;
    /**
     * Full list as parsed from the server. It is cleared and refilled only when the fetch returns
     * 200, then sorted by name on the background thread.
     */
    private ArrayList<FriendsList> friendsList = new ArrayList<>();
    /**
     * Copy of friendsList made on the UI thread after the fetch. It holds the same FriendsList
     * objects, so a tick made through the adapter is the same state the invite task later reads.
     */
    private ArrayList<FriendsList> searchFriendsList = new ArrayList<>();
    private FriendsListAdapter listAdapter;
    private ListView friendsListView;
    private RelativeLayout list_layout;
    private RelativeLayout layout_continue;
    private ImageView check_box_all;
    private TextView invite_tv;
    private String from = "";
    /**
     * Header box state. The header click reads it to choose between selecting and clearing every
     * entry, and updateCheckAll rewrites it after each row tap.
     */
    private boolean isCheckAll = false;

    private DisplayImageOptions avatarOptions;
    private final int SELECT_ALL = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.create_chasse_invite_friends_layout, container, false);

        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
        suivant_tv = (TextView) rootView.findViewById(R.id.continue_tv);

        number_friends_tv = (TextView) rootView.findViewById(R.id.number_friends_tv);
        friendsListView = (ListView) rootView.findViewById(R.id.friends_listview);
        list_layout = (RelativeLayout) rootView.findViewById(R.id.list_layout);
        layout_continue = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        check_box_all = (ImageView) rootView.findViewById(R.id.check_box_all);


        search_editext = (EditText) rootView.findViewById(R.id.search_editext);

        // Avatar options shared by every row. The circle placeholder covers loading, empty and
        // failed URLs, and RoundedBitmapDisplayer(90) rounds corners with a 90 pixel radius.
        // RGB_565 uses two bytes per pixel instead of four, and results are cached in memory and
        // on disk.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
                .displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // The adapter is attached before any data exists. It points at searchFriendsList, which
        // stays empty until the fetch completes, so the list starts with zero rows.
        listAdapter = new FriendsListAdapter();
        friendsListView.setAdapter(listAdapter);

        // Without arguments, from stays empty and loungeID keeps whatever value it already had.
        // With arguments but no chasseID key, loungeID becomes 0 and handleHeaderBotton below
        // receives false.
        if (getArguments() != null) {
            from = getArguments().getString("from");
            loungeID = getArguments().getInt("chasseID", 0);

        }

        // The fetch runs on the thread pool executor rather than the default serial one. When
        // offline, only the alert is shown and the list stays empty.
        if (InternetConnection.isConnected(mActivity)) {
            new GetFriendsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showAlertNoNetwork(getActivity(), true);
        }

        // The selected flag of the continue layout doubles as an enabled flag: clicks do nothing
        // until a row tap or the header box sets it.
        layout_continue.setSelected(false);
        layout_continue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (layout_continue.isSelected()) {
                    if (InternetConnection.isConnected(getActivity())) {
                        // The whole searchFriendsList is passed, not the filtered rows, so
                        // selected friends hidden by the current search text are invited too.
                        new InviteFriendDoInBackground(searchFriendsList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showToastNoNetwork(mActivity);
                    }
                }
            }
        });

        check_box_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles every entry in searchFriendsList at once, including ones hidden by the
                // search. refill then points the adapter back at the full list, so any active
                // filter disappears from the display while the search text stays in the field.
                if (isCheckAll) {
                    isCheckAll = false;
                    for (FriendsList f : searchFriendsList) {
                        f.setSelected(false);
                    }
                    listAdapter.refill();
                    check_box_all.setSelected(false);
                    layout_continue.setSelected(false);
                } else {
                    isCheckAll = true;
                    for (FriendsList f : searchFriendsList) {
                        f.setSelected(true);
                    }
                    listAdapter.refill();
                    check_box_all.setSelected(true);
                    layout_continue.setSelected(true);
                }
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
                // Every edit reruns the filter with the whole current text. An empty field matches
                // everyone, because every name starts with the empty string.
                listAdapter.getFilter().filter(search_editext.getText().toString());

            }
        });

        // handleHeaderBotton gets true only when a positive chasse id was passed in the arguments.
        setupViews(rootView, true);
        handleHeaderBotton(rootView, loungeID > 0);

        return rootView;

    }

    /**
     * Invite the chosen friends to the chasse
     */
    public class InviteFriendDoInBackground extends AsyncTask<Void, Integer, Void> {
        /**
         * Sentinel code outside the HTTP range. If it is still there in onPostExecute, no request
         * was answered, for instance because nothing was selected, and showDetails goes back.
         */
        private final int DO_NOTHING = -100;
        WebResponse response;
        WebResponse sessionResponse;
        JSONObject jsonobj;
        JSONObject jsonObj;
        ArrayList<FriendsList> members;
        /**
         * Number of ids put in the request, used for the confirmation text. It is reset at each
         * attempt, so a retry after re-login does not double it.
         */
        int sentNum = 0;

        public InviteFriendDoInBackground(ArrayList<FriendsList> members) {
            this.members = members;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            // Starting from DO_NOTHING lets showDetails tell an early return, which never replaces
            // response, from a real server answer.
            response.code = DO_NOTHING;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // isAdded guards against the fragment having been detached while the request ran,
            // since showDetails and the dialog use resources and the host activity.
            if (isAdded()) {
                showDetails();

                showProgressDialog(false);
            }

        }

        /**
         * Builds {lounge: {subscribers: [ids]}} from the selected members and posts it to a URL
         * made from the lounges and join string resources, the chasse id and /multiples. For
         * example, selected ids 12 and 40 give subscribers [12,40] and sentNum 2.
         */
        public void getWebserviceDetails() {
            // Checked here as well as in onPostExecute because this method calls itself again
            // after a re-login, and getString needs an attached fragment.
            if (!isAdded()) {
                return;
            }
            try {

                JSONObject params = new JSONObject();
                JSONObject lounge = new JSONObject();
                JSONArray inviteds = new JSONArray();

                sentNum = 0;
                for (int i = 0; i < members.size(); i++) {
                    if (members.get(i).isSelected()) {
                        sentNum++;
                        inviteds.put(members.get(i).getId());
                    }
                }

                // Nothing selected: return without a request, leaving response.code at DO_NOTHING.
                if (inviteds.length() <= 0) {
                    return;
                }

                lounge.put("subscribers", inviteds);
                params.put("lounge", lounge);

                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.join_url) + "/multiples";
                response = BaseWebService.getInstance().post(url, params.toString());
                switch (response.code) {
                    case 200:
                        break;

                    // 401 means the session was refused. Without a saved login, the session id is
                    // cleared and deConnect runs on the UI thread. With one, the code logs in
                    // again by the same method the user used, either the Facebook id or the stored
                    // email and password.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {

                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });

                        } else {

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                sessionResponse = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                sessionResponse = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            // Outcome of the re-login. 503 opens maintenance, and 401, 403 or 404
                            // disconnect. 200 with a body saves the new profile data and calls
                            // this method again, so a second 401 would take this same branch.
                            // Anything else shows the server text. A 200 with an empty body ends
                            // here, leaving response at 401.
                            if (sessionResponse.code == 503) {
                                mActivity.finish();
                                Intent i = new Intent(mActivity, MaintenanceActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else if (sessionResponse.code == 200) {
                                if (!TextUtils.isEmpty(sessionResponse.content)) {

                                    DataParseUtils.saveUserProfileData(sessionResponse.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (sessionResponse.code == 401 || sessionResponse.code == 403 || sessionResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(sessionResponse.content);
                            }
                        }
                        break;

                    // 503 closes the host activity and opens MaintenanceActivity in a fresh task.
                    // The two flags together clear the back stack, so back does not return here.
                    case 503:
                        mActivity.finish();
                        Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    // Any other code shows the server content as a toast. response keeps that
                    // code, so showDetails neither confirms nor goes back.
                    default:
                        showToast(response.content);
                        break;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * On 200, the message carries the count: sentNum 3 formats sent_invite with 3, while
         * sentNum 1 uses the singular string. It also sets the member_chasse_refresh preference.
         * On DO_NOTHING, it leaves the screen via onBackPressed.
         */
        public void showDetails() {
            try {
                if (response.code == 200) {

                    String message = getString(R.string.sent_invite, sentNum);
                    if (sentNum == 1) {
                        message = getString(R.string.sent_invite_1_person);
                    }
                    CommonMethods.showAlertMessage(mActivity, getString(R.string.app_name), message, true);
                    PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
                } else if (response.code == DO_NOTHING) {
                    mActivity.onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Each published value is an index into friendsList; that friend is marked selected and
         * the list redrawn. An out of range index is caught and printed.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            try {

                int pos = values[0];
                friendsList.get(pos).setSelected(true);
                listAdapter.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get friends of the current user
     */
    private class GetFriendsDoInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * response1 holds the re-login answer, keeping response as the answer to the friend
         * request.
         */
        WebResponse response;
        WebResponse response1;
        JSONObject jsonObj;

        public GetFriendsDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();

                showProgressDialog(false);
            }

        }

        /**
         * Requests up to 1000 users in a single page and parses the users array. Entries for which
         * parseFriendsList returns null are skipped.
         */
        public void getWebserviceDetails() {
            try {

                String url = "users/searcharea?limit=1000&offset=0";
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        jsonObj = new JSONObject(response.content);
                        JSONArray jsonFriendsArray = new JSONArray(jsonObj.getString("users"));
                        // Cleared only on 200, so a failed request keeps whatever the list already
                        // held.
                        friendsList.clear();
                        for (int i = 0; i < jsonFriendsArray.length(); i++) {
                            FriendsList freindsList = DataParseUtils.parseFriendsList(jsonFriendsArray.getJSONObject(i));
                            if (freindsList != null) {
                                friendsList.add(freindsList);
                            }
                        }
                        break;
                    // Same 401 handling as the invite task: disconnect without a saved login,
                    // otherwise log in again and, on a 200 with a body, rerun this method.
                    case 401:

                        if (!PreferenceManager.isSaveLogin(mActivity)) {

                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });

                        } else {

                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent i = new Intent(mActivity, MaintenanceActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {

                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(response1.content);

                            }
                        }
                        break;
                    // 503 opens the maintenance screen in a new task and clears the back stack.
                    case 503:
                        getActivity().finish();
                        Intent i = new Intent(getActivity(), MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    // Code 1000 shows its content as a toast. Codes not listed here fall through
                    // silently and leave the list unchanged.
                    case 1000:
                        showToast(response.content);
                        break;
                }

                // Runs after any response code. The sort key is first name then last name,
                // upper-cased with Locale.US and joined without a space. Ann Lee gives ANNLEE and
                // Anna Bell gives ANNABELL, so Anna Bell sorts first, because after ANN the next
                // letters are A and L.
                if (friendsList.size() > 0) {

                    Comparator<FriendsList> comparator = new Comparator<FriendsList>() {
                        @Override
                        public int compare(FriendsList s1, FriendsList s2) {
                            String string1 = s1.getFirstName().toUpperCase(Locale.US) + s1.getLastName().toUpperCase(Locale.US);
                            String string2 = s2.getFirstName().toUpperCase(Locale.US) + s2.getLastName().toUpperCase(Locale.US);
                            return string1.compareTo(string2);
                        }
                    };
                    Collections.sort(friendsList, comparator);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Runs on the UI thread after the fetch. It copies friendsList into searchFriendsList and
         * shows the count, singular text for 1 and plural above 1, so 5 gives "5 " plus
         * abonne_plu. It then reveals the list and refreshes the adapter. An empty result only
         * shows the no-data text.
         */
        public void runPostExecute() {
            try {
                if (friendsList.size() > 0) {
                    // Cleared before addAll so a repeated run does not append duplicates.
                    searchFriendsList.clear();
                    searchFriendsList.addAll(friendsList);
                    int listSize = friendsList.size();
                    if (listSize > 1) {
                        number_friends_tv.setText("" + listSize + " " + getString(R.string.abonne_plu));
                    } else {
                        number_friends_tv.setText("" + listSize + " " + getString(R.string.abonne_single));
                    }
                    list_layout.setVisibility(View.VISIBLE);
                    listAdapter.refill();

                } else {
                    no_data_tv.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Friends list adapter
     */
    public class FriendsListAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater inflater;
        /**
         * Rows currently shown: searchFriendsList itself after construction or refill, or a new
         * filtered list after publishResults.
         */
        private List<FriendsList> friendsLists;

        public FriendsListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            friendsLists = searchFriendsList;
        }

        public void refill() {
            friendsLists = searchFriendsList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return friendsLists.size();
        }

        /**
         * Returns the position rather than the FriendsList. getView reads entries from
         * friendsLists directly instead.
         */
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
            ViewHolder holder;

            // Holder reuse: a recycled row keeps its holder in the tag, so the findViewById calls
            // and the bold typeface run only when a row is first inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.chasse_members_list_item, parent, false);
                holder = new ViewHolder();
                holder.userImage = (ImageView) view.findViewById(R.id.user_profile_image);
                holder.username_tv = (TextView) view.findViewById(R.id.username_tv);
                holder.check_box = (ImageView) view.findViewById(R.id.check_box);

                holder.username_tv.setTypeface(roboto_bold);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final FriendsList friend = friendsLists.get(pos);

            holder.username_tv.setText(friend.getFirstName() + " " + friend.getLastName());

            // Check state is read from the FriendsList object on every bind, so a recycled view
            // never keeps a tick from its previous row.
            holder.check_box.setSelected(friend.isSelected());

            // Both the check box and the whole row toggle the same friend. Every tap enables the
            // continue button even if it leaves nothing selected; in that case the invite task
            // finds no ids and the screen goes back.
            holder.check_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    friend.setSelected(!friend.isSelected());
                    layout_continue.setSelected(true);
                    listAdapter.notifyDataSetChanged();
                    // Recomputes the header box from all entries after this toggle.
                    updateCheckAll();
                }
            });

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    friend.setSelected(!friend.isSelected());
                    layout_continue.setSelected(true);
                    listAdapter.notifyDataSetChanged();
                    updateCheckAll();

                }
            });

            // The URL is built before the check, but a load is started only when the picture path
            // is non-empty and not the string null.
            String imgeUrl = BaseWebService.getBaseImageUrl() + friend.getProfilepicture();

            if (!TextUtils.isEmpty(friend.getProfilepicture()) && !friend.getProfilepicture().equals("null")) {
                imageLoader.displayImage(imgeUrl, holder.userImage, avatarOptions);
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is made on each call. performFiltering runs on a worker thread and
            // publishResults on the UI thread.
            return new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the shown list with the filtered copy. searchFriendsList itself is
                    // not changed, so refill restores every row.
                    friendsLists = (List<FriendsList>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<FriendsList> tempList = new ArrayList<FriendsList>();
                    // Case-insensitive prefix match on the full name against searchFriendsList,
                    // using the default locale. Typing jo keeps John Smith but not Marc Jones,
                    // since only the start of the full name is tested.
                    constraint = constraint.toString().toLowerCase();

                    for (int i = 0; i < searchFriendsList.size(); i++) {
                        FriendsList user = searchFriendsList.get(i);
                        if (user.getFullname().toLowerCase().startsWith(constraint.toString())) {
                            tempList.add(user);
                        }
                    }
                    results.count = tempList.size();
                    results.values = tempList;
                    return results;
                }
            };
        }

        class ViewHolder {
            TextView username_tv;
            ImageView userImage;
            ImageView check_box;
        }

    }

    /**
     * Sets the header box and isCheckAll to true as soon as at least one entry in
     * searchFriendsList is selected, and to false only when none is. With 1 of 10 ticked, the
     * header box shows checked, and a following header click clears all 10.
     */
    public void updateCheckAll() {
        boolean allItemChecked = false;
        for (FriendsList fl : searchFriendsList) {
            if (fl.isSelected()) {
                allItemChecked = true;
                break;
            }
        }
        if (allItemChecked) {
            isCheckAll = true;
            check_box_all.setSelected(true);
        } else {
            isCheckAll = false;
            check_box_all.setSelected(false);
        }
    }
}
