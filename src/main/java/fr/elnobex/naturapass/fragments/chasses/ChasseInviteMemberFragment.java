/*
 * Lets the user search members with a query of at least three letters, tick some of the results,
 * and post the chosen ids to the agenda's multiple-join endpoint. onCreateView wires the search
 * action and the continue button; the search task replaces usersList, which the adapter renders
 * and whose selected flags the row clicks toggle. updateContinue derives the continue button's
 * selected state from those flags, and the button starts the invite task only while selected. Both
 * tasks run on the thread pool, show a progress dialog and do their UI work in onPostExecute only
 * while the fragment is still added.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Context;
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
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Invites Naturapass members who are not friends to an agenda ("chasseID"): the user searches
 * them by name, picks some, and the agenda invites them all at once.
 */
public class ChasseInviteMemberFragment extends CreateChasseBaseFragment {

    private final String TAG = getClass().getName();
    private EditText search_editext;
    private TextView no_data_tv;
    private RelativeLayout list_layout, layout_continue;
    /**
     * The single list behind the adapter, the selection check and the invite request; each search
     * replaces its contents wholesale.
     */
    private ArrayList<FriendsList> usersList = new ArrayList<>();
    private UsersAdapter usersAdapter;
    /**
     * Built once in onCreateView and shared by every row the adapter binds.
     */
    private DisplayImageOptions avatarOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_invite_friends_layout, container, false);
        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
        list_layout = (RelativeLayout) rootView.findViewById(R.id.list_layout);
        layout_continue = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        search_editext = (EditText) rootView.findViewById(R.id.search_editext);
        ListView usersListView = (ListView) rootView.findViewById(R.id.friends_listview);
        // The shared friends layout's select-all box and count are hidden, since this screen has
        // neither.
        rootView.findViewById(R.id.check_box_all).setVisibility(View.GONE);
        rootView.findViewById(R.id.number_friends_tv).setVisibility(View.GONE);
        etape_title_tv.setText(R.string.invite_member_title);
        search_editext.setHint(R.string.invite_member_search_hint);
        no_data_tv.setText(R.string.invite_member_no_result);
        no_data_tv.setVisibility(View.GONE);

        // Loading, empty and failed avatars all show the round placeholder; images are rounded
        // with radius 90, cached in memory and on disk, and decoded as RGB_565.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        usersAdapter = new UsersAdapter();
        usersListView.setAdapter(usersAdapter);

        // With arguments but no "chasseID" key, loungeID becomes 0, and loungeID > 0 is what
        // handleHeaderBotton receives below; the invite URL is also built from this id.
        if (getArguments() != null)
            loungeID = getArguments().getInt("chasseID", 0);

        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; returning false leaves other
                // actions to their default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH)
                    return false;
                String query = search_editext.getText().toString().trim();
                // Example: "  ab " trims to "ab", two letters, so only a toast is shown and no
                // request is made; "abc" passes.
                if (query.length() < 3) {
                    Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                    return false;
                }
                hideKeyboard();
                if (InternetConnection.isConnected(mActivity))
                    new SearchUsersDoInBackground(query).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    CommonMethods.showToastNoNetwork(mActivity);
                // Consuming the event keeps the search action from being handled again by the
                // default editor behaviour.
                return true;
            }
        });

        // Starts unselected so a tap does nothing until a row is ticked; updateContinue is the
        // only place that changes it afterwards.
        layout_continue.setSelected(false);
        layout_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state doubles as the enabled flag, because the button is never
                // disabled in the usual way.
                if (!layout_continue.isSelected())
                    return;
                if (InternetConnection.isConnected(mActivity))
                    new InviteMembersDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    CommonMethods.showToastNoNetwork(mActivity);
            }
        });

        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);
        handleHeaderBotton(rootView, loungeID > 0);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.salon);
    }

    @Override
    protected void onCancelClick() {
        onBackPress();
    }

    /**
     * Selected as soon as any user in usersList is ticked; an empty list, for example after a
     * search with no result, leaves it unselected.
     */
    private void updateContinue() {
        boolean isSelected = false;
        for (FriendsList user : usersList) {
            if (user.isSelected()) {
                isSelected = true;
                break;
            }
        }
        layout_continue.setSelected(isSelected);
    }

    /**
     * Reads usersList directly, so each change to that list must be followed by
     * notifyDataSetChanged; the position doubles as the item id.
     */
    public class UsersAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public UsersAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return usersList.size();
        }

        @Override
        public Object getItem(int position) {
            return usersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The typeface is only set on inflation because a recycled row keeps it.
            if (view == null) {
                view = inflater.inflate(R.layout.chasse_members_list_item, parent, false);
                ((TextView) view.findViewById(R.id.username_tv)).setTypeface(roboto_bold);
            }
            final FriendsList user = usersList.get(position);
            final ImageView check_box = (ImageView) view.findViewById(R.id.check_box);
            ((TextView) view.findViewById(R.id.username_tv)).setText(user.getFullname());
            // A recycled row may carry another user's tick, so the box is reset from this user's
            // flag on every bind.
            check_box.setSelected(user.isSelected());
            // The loader is skipped when the picture path is empty or the literal text "null";
            // otherwise the path is appended to the service's base image URL.
            if (!TextUtils.isEmpty(user.getProfilepicture()) && !user.getProfilepicture().equals("null"))
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + user.getProfilepicture(),
                        (ImageView) view.findViewById(R.id.user_profile_image), avatarOptions);
            // A fresh listener per bind captures this row's user and check box, so a tap flips the
            // model flag, redraws only that box and recomputes the continue button without
            // refreshing the list.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    user.setSelected(!user.isSelected());
                    check_box.setSelected(user.isSelected());
                    updateContinue();
                }
            });
            return view;
        }
    }

    /** The members whose name matches, the user apart. */
    private class SearchUsersDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private String query;
        /**
         * Filled on the background thread and copied into usersList only on the UI thread, so the
         * adapter never sees the list change while it draws.
         */
        private ArrayList<FriendsList> tmpList = new ArrayList<>();

        SearchUsersDoInBackground(String query) {
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Preset to a non-success code so the result is defined if the request throws before a
            // response arrives.
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                // The query is URL-encoded as UTF-8, so "jean marc" is sent as "jean+marc", and
                // "q=" follows the search path resource directly.
                String url = getString(R.string.users_url) + "/" + getString(R.string.search_user_url) + "q=" + URLEncoder.encode(query, "utf-8");
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        JSONArray users = new JSONObject(response.content).getJSONArray("users");
                        String currentUserId = PreferenceManager.getUserId(mActivity);
                        for (int i = 0; i < users.length(); i++) {
                            FriendsList user = DataParseUtils.parseFriendsList(users.getJSONObject(i));
                            // Entries that fail to parse are dropped, and so is the signed-in
                            // user, matched by id.
                            if (user != null && !currentUserId.equals(user.getId()))
                                tmpList.add(user);
                        }
                        break;
                    // After a successful re-login the whole request repeats recursively; tmpList
                    // is only filled in the 200 branch, so the retry cannot add entries twice.
                    case 401:
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    // For code 1000 the response content is shown as a toast.
                    case 1000:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                // If parsing throws midway, tmpList keeps the users parsed before the failure.
                Logger.e(TAG, "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // A detached fragment is left untouched, progress dialog included.
            if (!isAdded())
                return;
            showProgressDialog(false);
            // A new search discards the previous results and their ticks, so the invite only
            // covers users ticked in the latest results.
            usersList.clear();
            usersList.addAll(tmpList);
            usersAdapter.notifyDataSetChanged();
            // Either the list or the no-result text is shown, never both.
            list_layout.setVisibility(usersList.size() > 0 ? View.VISIBLE : View.GONE);
            no_data_tv.setVisibility(usersList.size() > 0 ? View.GONE : View.VISIBLE);
            // Recomputed because the replaced list has no ticks.
            updateContinue();
        }
    }

    /** Invites the chosen members, as the friends screen does. */
    private class InviteMembersDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        /**
         * Number of ids put in the request, used to word the success message.
         */
        private int sentNum = 0;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                JSONArray inviteds = new JSONArray();
                for (FriendsList user : usersList) {
                    if (user.isSelected())
                        inviteds.put(user.getId());
                }
                // Example: ticking three users sends a subscribers array of three ids and sets
                // sentNum to 3.
                sentNum = inviteds.length();
                JSONObject params = new JSONObject();
                // Request body shape: {"lounge":{"subscribers":[id, ...]}}.
                params.put("lounge", new JSONObject().put("subscribers", inviteds));
                // Posts to the lounges path, then the agenda id, then the join path, then
                // "multiples".
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.join_url) + "/multiples";
                response = BaseWebService.getInstance().post(url, params.toString());
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    // Unlike the search, any other response code shows its content as a toast.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded())
                return;
            showProgressDialog(false);
            // Only a 200 response produces the message and sets the "member_chasse_refresh"
            // preference to true.
            if (response.code == 200) {
                // Exactly one invite uses the singular text; any other count fills the plural
                // text, e.g. 4 gives the sent_invite string formatted with 4.
                String message = sentNum == 1 ? getString(R.string.sent_invite_1_person) : getString(R.string.sent_invite, sentNum);
                CommonMethods.showAlertMessage(mActivity, getString(R.string.app_name), message, true);
                PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
            }
        }
    }
}
