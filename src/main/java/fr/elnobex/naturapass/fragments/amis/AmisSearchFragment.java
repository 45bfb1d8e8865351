/*
 * Builds the search tab of the friends bar, sends the typed name to the server in
 * SearchUsersDoInBackground and fills users with the parsed members, which UsersAdapter shows.
 * Tapping a row pushes the member's wall; the add button runs AddFriendDoInBackground and, once
 * the server accepts and OK is tapped on the dialog, marks the member as a friend so the button
 * hides. The users list is shared: the adapter wraps it, the item listener reads it by position,
 * and only a successful search replaces its contents. The other tabs replace this screen through
 * replaceAmisScreen.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The search tab: the app's members found by name (users/search?q=), each opening the member's
 * wall; the members who are not friends yet get a button asking for their friendship.
 */
public class AmisSearchFragment extends AmisBaseFragment {

    private EditText search_editext;
    private ListView lstUsers;
    private TextView tvNoData;
    /**
     * The adapter wraps this same list, so searches clear and refill it in place rather than
     * assigning a new one.
     */
    private ArrayList<FriendsList> users = new ArrayList<>();
    private UsersAdapter adapter;
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.amis_search_layout, container, false);
        // Selects the third tab of the bar and leaves it without a click listener.
        setupMenuBar(rootView, AMIS_SEARCH);

        search_editext = (EditText) rootView.findViewById(R.id.search_editext);
        lstUsers = (ListView) rootView.findViewById(R.id.lst_amis);
        tvNoData = (TextView) rootView.findViewById(R.id.no_data_tv);
        ImageView btnSearch = (ImageView) rootView.findViewById(R.id.btn_search);

        // Round avatars with a radius of half the image size, the placeholder avatar while
        // loading, for an empty URL and on failure, cached in memory and on disk.
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        adapter = new UsersAdapter(mActivity, users);
        lstUsers.setAdapter(adapter);
        lstUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes users directly, the same list the adapter shows.
                showFriendMur(users.get(position));
            }
        });

        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; other actions return false
                // and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchUsers();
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

        tvNoData.setVisibility(View.GONE);
        setupViews(rootView, true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(104);
        setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);
        // The request count on the bar is read again from preferences on each resume.
        showRequestCount();
    }

    private void searchUsers() {
        String keyword = search_editext.getText().toString().trim();
        // Fewer than two characters after trimming gives a toast and no request; " a " trims to
        // "a" and is refused.
        if (keyword.length() < 2) {
            Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboard();
        if (ConnectivityUtils.isConnected(mActivity)) {
            // The keyword is fixed when the task starts, so later edits do not change a running
            // search.
            new SearchUsersDoInBackground(keyword).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
    }

    private void showFriendMur(FriendsList user) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", user.getId());
        bundle.putString("userName", user.getFullname());
        bundle.putString("userPhoto", user.getProfilepicture());
        bundle.putInt("mutualFriend", user.getMutualFriends());
        // The friendship state is passed as the string "1" or "0".
        bundle.putString("state", user.isfriendship() ? "1" : "0");
        bundle.putBoolean("isNeedUpdate", true);
        bundle.putString("userTag", user.getUserTag());
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        // The wall is added above this screen with a back stack entry, so back returns to the same
        // results.
        transaction.add(R.id.content_frame, FriendMurFragment.getInstance(bundle, null, null, NPConstants.FROM_MUR), "FriendMurFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void callAmisFragment() {
        // The search screen pops itself and the friends list takes its place on the invitation
        // screen.
        replaceAmisScreen(new AmisTagFragment(), "AmisTagFragment");
    }

    @Override
    protected void callAmisAcceptFragment() {
        replaceAmisScreen(new AmisAcceptInvitationFragment(), "AmisAcceptInvitationFragment");
    }

    /** Rows of layout mur_amis_row; the add button shows for the members who are not friends, the user aside. */
    private class UsersAdapter extends ArrayAdapter<FriendsList> {

        class ViewHolder {
            TextView tvTitle;
            ImageView ivIcon;
            RelativeLayout rlAmis;
            ImageView ivAdd;
        }

        UsersAdapter(Context context, ArrayList<FriendsList> values) {
            // No layout resource is given because getView inflates rows itself.
            super(context, -1, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mur_amis_row, parent, false);
                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                holder.rlAmis = (RelativeLayout) convertView.findViewById(R.id.rl_amis);
                holder.ivAdd = (ImageView) convertView.findViewById(R.id.add_icon);
                holder.tvTitle.setTypeface(helevita_regular);
                // The add icon is set once at inflation since it is the same for every row.
                holder.ivAdd.setImageResource(R.drawable.mur_ic_amis_add_friend);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final FriendsList user = getItem(position);
            holder.tvTitle.setText(user.getFullname());
            // The member's picture path is appended to the base image URL.
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + user.getProfilepicture(), holder.ivIcon, options);
            boolean isMe = user.getId().equals(PreferenceManager.getUserId(mActivity));
            // The add button is hidden for friends and for the user's own entry, found by
            // comparing the member id with the stored user id.
            holder.rlAmis.setVisibility(user.isfriendship() || isMe ? View.GONE : View.VISIBLE);
            // Set again on each bind so a recycled row asks for the member it shows now.
            holder.ivAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new AddFriendDoInBackground(user).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToastNoNetwork();
                    }
                }
            });
            return convertView;
        }
    }

    private class SearchUsersDoInBackground extends AsyncTask<Void, Void, Void> {

        private String keyword;
        private WebResponse response;
        /**
         * Results are gathered off the UI thread and copied into users only in onPostExecute, so
         * the adapter's list changes on the UI thread.
         */
        private ArrayList<FriendsList> result = new ArrayList<>();

        SearchUsersDoInBackground(String keyword) {
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            // Starting from code 400 means a request that throws before response is assigned
            // leaves the current results untouched.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                // The URL is users_url, "/", search_user_url, then "q=" and the encoded keyword;
                // URLEncoder turns "jean dupont" into "jean+dupont".
                String url = getString(R.string.users_url) + "/" + getString(R.string.search_user_url) + "q="
                        + URLEncoder.encode(keyword, "utf-8");
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        // An empty body or a missing "users" key gives an empty result, which
                        // still replaces the list and shows the empty text.
                        if (!TextUtils.isEmpty(response.content)) {
                            JSONObject jObject = new JSONObject(response.content);
                            if (jObject.has("users")) {
                                JSONArray jsa = jObject.getJSONArray("users");
                                for (int i = 0; i < jsa.length(); i++) {
                                    FriendsList user = DataParseUtils.parseFriendsList(jsa.getJSONObject(i));
                                    // Entries the parser returns as null are skipped.
                                    if (user != null) {
                                        result.add(user);
                                    }
                                }
                            }
                        }
                        break;
                    case 401:
                        if (reLogin()) {
                            getWebserviceDetails();
                        }
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    // Code 1000 shows the server's text; any other unhandled code is ignored.
                    case 1000:
                        showToast(response.content);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            // Any code other than 200 keeps the previous results on screen.
            if (response.code != 200) {
                return;
            }
            users.clear();
            users.addAll(result);
            adapter.notifyDataSetChanged();
            tvNoData.setVisibility(users.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /** Asks for the friendship of a member (users/{id}/friendship/ask), as on the walls' friend lists. */
    private class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private FriendsList friend;

        AddFriendDoInBackground(FriendsList friend) {
            this.friend = friend;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                // The URL is users_url, the member's id, friendship_url and ask_url, joined with
                // "/".
                String url = getString(R.string.users_url) + "/" + friend.getId() + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);
                JSONObject json = new JSONObject();
                // The body carries only "type" set to "1".
                json.put("type", "1");
                response = BaseWebService.getInstance().post(url, json.toString());
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (reLogin()) {
                            getWebserviceDetails();
                        }
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            // The row changes only when OK is tapped on the dialog, not when the reply arrives.
            if (response.code == 200) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.add_friend_alert)
                        .setPositiveButton(getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With the flag set, the next getView hides the add button for
                                // this member.
                                friend.setIsfriendship(true);
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .show();
            }
        }
    }
}
