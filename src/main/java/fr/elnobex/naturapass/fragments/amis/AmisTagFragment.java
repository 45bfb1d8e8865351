/*
 * Shows the current user's friends in a list backed by the shared friends field. The list and
 * adapter are set up when the view is created. loadFriends then runs GetFriendsDoInBackground,
 * which fetches into its own tmpFriends off the main thread. On a 200 response, onPostExecute
 * copies those rows into friends, refreshes the adapter and sets the count or empty label. The
 * "update_amis_value" preference flag is cleared at creation and read in onResume, which reloads
 * only when it is set. Tapping a row opens FriendMurFragment on top of this list.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "my friends" tab: the user's friends (v2/users/{id}/friends), each opening the friend's
 * wall. The list is reloaded when a friendship changed elsewhere ("update_amis_value").
 */
public class AmisTagFragment extends AmisBaseFragment {

    private ListView lstAmis;
    private TextView tvCount, tvNoData;
    /**
     * The adapter is built over this very list, so it is only changed in place with clear and
     * addAll; assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<FriendsList> friends = new ArrayList<>();
    private FriendsAdapter adapter;
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.amis_list_layout, container, false);
        setupMenuBar(rootView, AMIS_LIST);

        lstAmis = (ListView) rootView.findViewById(R.id.lst_amis);
        tvCount = (TextView) rootView.findViewById(R.id.amis_count_tv);
        tvNoData = (TextView) rootView.findViewById(R.id.no_data_tv);

        // The corner radius is half the avatar dimension, so a square picture is drawn as a circle
        // (80 px gives radius 40). The same avatar drawable stands in while loading, for an empty
        // URL and on failure.
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        adapter = new FriendsAdapter(mActivity, friends);
        lstAmis.setAdapter(adapter);
        lstAmis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes friends, the same list the adapter shows.
                showFriendMur(friends.get(position));
            }
        });

        tvCount.setVisibility(View.GONE);
        tvNoData.setVisibility(View.GONE);
        setupViews(rootView, true);
        tvCount.setTypeface(helevita_bold);

        // Cleared here because this creation loads anyway; otherwise the onResume that follows
        // would see the flag and fetch a second time.
        PreferenceUtils.remove("update_amis_value", mActivity);
        loadFriends();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(104);
        setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);
        showRequestCount();
        // The flag is removed before loading, so one change elsewhere causes one reload.
        if (PreferenceUtils.getBoolean("update_amis_value", false, mActivity)) {
            PreferenceUtils.remove("update_amis_value", mActivity);
            loadFriends();
        }
    }

    private void loadFriends() {
        if (ConnectivityUtils.isConnected(mActivity)) {
            // Run on the thread pool so it is not queued behind other AsyncTasks on the default
            // serial executor.
            new GetFriendsDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
    }

    private void showFriendMur(FriendsList friend) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", friend.getId());
        bundle.putString("userName", friend.getFullname());
        bundle.putString("userPhoto", friend.getProfilepicture());
        bundle.putInt("mutualFriend", friend.getMutualFriends());
        // The wall receives friendship as the string "1" or "0" rather than a boolean.
        bundle.putString("state", friend.isfriendship() ? "1" : "0");
        bundle.putBoolean("isNeedUpdate", true);
        bundle.putString("userTag", friend.getUserTag());
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        // The wall is added, not replaced, and put on the back stack, so Back removes it and shows
        // this list again unchanged.
        transaction.add(R.id.content_frame, FriendMurFragment.getInstance(bundle, null, null, NPConstants.FROM_MUR), "FriendMurFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void callSearchAmisFragment() {
        replaceAmisScreen(new AmisSearchFragment(), "AmisSearchFragment");
    }

    @Override
    protected void callAmisAcceptFragment() {
        replaceAmisScreen(new AmisAcceptInvitationFragment(), "AmisAcceptInvitationFragment");
    }

    /** Rows of layout mur_amis_row, without the add button: they are friends already. */
    private class FriendsAdapter extends ArrayAdapter<FriendsList> {

        class ViewHolder {
            TextView tvTitle;
            ImageView ivIcon;
            RelativeLayout rlAmis;
        }

        FriendsAdapter(Context context, ArrayList<FriendsList> values) {
            // The resource id is -1 because getView inflates mur_amis_row itself and never uses
            // ArrayAdapter's own view creation.
            super(context, -1, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The row is inflated and its views looked up only for a new row; recycled rows reuse
            // the ViewHolder stored in the tag, and the typeface is set once here.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mur_amis_row, parent, false);
                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                holder.rlAmis = (RelativeLayout) convertView.findViewById(R.id.rl_amis);
                holder.tvTitle.setTypeface(helevita_regular);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FriendsList friend = getItem(position);
            holder.tvTitle.setText(friend.getFullname());
            // The add-friend area is hidden on every row, recycled ones included.
            holder.rlAmis.setVisibility(View.GONE);
            // The picture field is a path appended to the base image URL.
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + friend.getProfilepicture(), holder.ivIcon, options);
            return convertView;
        }
    }

    private class GetFriendsDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private ArrayList<FriendsList> tmpFriends;

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            tmpFriends = new ArrayList<>();
            response = new WebResponse();
            // Preset to 400 so that if the request throws before response is reassigned,
            // runPostExecute sees a non-200 code and keeps the list as it was.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task can finish after the fragment is detached, when getResources in
            // runPostExecute would throw, so nothing is touched then.
            if (!isAdded()) {
                return;
            }
            runPostExecute();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            try {
                // Cleared at the start because the 401 branch calls this method again, and the
                // retry must not add to rows from the failed attempt.
                tmpFriends.clear();
                response = BaseWebService.getInstance().get("v2/users/" + PreferenceManager.getUserId(mActivity) + "/friends");
                switch (response.code) {
                    case 200:
                        // A 200 with an empty body leaves tmpFriends empty, which clears the list
                        // and shows the no-data label.
                        if (!TextUtils.isEmpty(response.content)) {
                            JSONArray jsa = new JSONObject(response.content).getJSONArray("friends");
                            for (int i = 0; i < jsa.length(); i++) {
                                FriendsList friend = DataParseUtils.parseFriendsList(jsa.getJSONObject(i));
                                // Entries the parser returns as null are skipped, so the count
                                // shown can be lower than the array length.
                                if (friend != null) {
                                    tmpFriends.add(friend);
                                }
                            }
                        }
                        break;
                    case 401:
                        // After a successful re-login the call repeats and response holds the
                        // retry's result. If re-login fails, the code stays 401 and the list is
                        // not changed.
                        if (reLogin()) {
                            getWebserviceDetails();
                        }
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    case 1000:
                        // For code 1000 the content is the message itself and is shown as a toast.
                        showToast(response.content);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // An exception after a 200, such as malformed JSON, leaves code 200. The rows
                // parsed before the failure then replace the list.
                Logger.e(getClass().getName(), "", e);
            }
        }

        public void runPostExecute() {
            if (response.code != 200) {
                return;
            }
            friends.clear();
            friends.addAll(tmpFriends);
            adapter.notifyDataSetChanged();
            int count = friends.size();
            // The count is both the plural quantity and the format argument, so 1 and 3 pick
            // different plural forms with the number filled in.
            tvCount.setText(getResources().getQuantityString(R.plurals.amis_count, count, count));
            // With zero friends the count line is hidden and the no-data label shown; with one or
            // more it is the other way round.
            tvCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            tvNoData.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
        }
    }
}
