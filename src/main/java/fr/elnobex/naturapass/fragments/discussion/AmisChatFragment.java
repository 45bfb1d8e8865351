/*
 * Lets the user pick friends for a new conversation. On creation it loads the user's friend list
 * in the background when connected; the result replaces the full list and then passes through the
 * search filter into the shown list, which is the one the adapter draws. A row tap flips that
 * friend's own selected flag, so choices survive any filtering. The next button turns selected
 * only while at least one friend, shown or not, is chosen. Tapping it then turns the chosen
 * friends into the participants array and opens the conversation.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new discussion: the user picks among his friends (v2/users/{id}/friends) those to write to,
 * and the conversation with them (ChatFragment) takes this screen's place.
 */
public class AmisChatFragment extends BaseDiscussionFragment {

    private EditText search_editext;
    private RelativeLayout btn_suivant;
    private TextView no_data_tv;
    /**
     * Every friend the request returned; the selected flag of each is the only record of the
     * user's choice.
     */
    private ArrayList<FriendsList> friends = new ArrayList<>();
    /**
     * The subset of friends the search keeps, in the same order. The adapter reads only this list,
     * so filterFriends must rebuild it whenever friends or the search text change.
     */
    private ArrayList<FriendsList> shownFriends = new ArrayList<>();
    private FriendsAdapter adapter;
    private DisplayImageOptions avatarOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.amis_chat_layout, container, false);
        search_editext = (EditText) rootView.findViewById(R.id.search_editext);
        ListView friendsListView = (ListView) rootView.findViewById(R.id.friends_listview);
        btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);

        // Round avatars that fall back to the default avatar while loading, when the picture path
        // is empty and when loading fails. They are cached in memory and on disk and decoded as
        // RGB_565, which takes two bytes per pixel instead of the four of ARGB_8888.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
                .displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        adapter = new FriendsAdapter();
        friendsListView.setAdapter(adapter);

        search_editext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit, clearing included, refilters from the full list, so deleting letters
                // brings friends back.
                filterFriends();
            }
        });

        // The selected state doubles as the enabled flag: it starts off and only updateNextButton
        // turns it on.
        btn_suivant.setSelected(false);
        btn_suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with no friend chosen is ignored, so startConversation always gets at
                // least one participant.
                if (btn_suivant.isSelected()) {
                    startConversation();
                }
            }
        });

        no_data_tv.setVisibility(View.GONE);
        setupViews(rootView, true);

        // Offline, no request runs and the list stays empty with its empty text hidden.
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetFriendsDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.discussion);
    }

    /** The friends whose name holds the searched text. */
    private void filterFriends() {
        // Both sides are lower-cased with a fixed locale, so the match ignores case and may fall
        // anywhere in the name. For example, typing " Ma" gives the mask "ma", which keeps both
        // "Marc" and "Thomas".
        String mask = search_editext.getText().toString().trim().toLowerCase(Locale.US);
        shownFriends.clear();
        for (FriendsList friend : friends) {
            // An empty or blank search keeps every friend.
            if (TextUtils.isEmpty(mask) || friend.getFullname().toLowerCase(Locale.US).contains(mask)) {
                shownFriends.add(friend);
            }
        }
        adapter.notifyDataSetChanged();
        // The empty text shows both when no friend matches and when the list came back empty.
        no_data_tv.setVisibility(shownFriends.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Scans the full list rather than the shown one, so friends chosen and then hidden by the
     * search still keep the button on.
     */
    private void updateNextButton() {
        boolean any = false;
        for (FriendsList friend : friends) {
            any |= friend.isSelected();
        }
        btn_suivant.setSelected(any);
    }

    /** The chosen friends as ChatFragment takes them: [{id, text, usertag}]. */
    private void startConversation() {
        // Built from the full list, so chosen friends hidden by the current search are included.
        // Ids go in as numbers, and name and usertag as strings.
        try {
            JSONArray participants = new JSONArray();
            for (FriendsList friend : friends) {
                if (friend.isSelected()) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", Integer.parseInt(friend.getId()));
                    obj.put("text", friend.getFullname());
                    obj.put("usertag", friend.getUserTag());
                    participants.put(obj);
                }
            }
            hideKeyboard();
            onBackPress();
            // The conversation goes on the back stack, so the back key closes it.
            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_frame, ChatFragment.getInstance(participants.toString(), null), "ChatFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (JSONException e) {
            // A JSON error while building the array stops here, before the keyboard or screen
            // change, so the picker stays open.
            Logger.e(getClass().getName(), "", e);
        }
    }

    /** Rows of layout contacts_list_item: the friend and his choice. */
    private class FriendsAdapter extends BaseAdapter {

        /**
         * Views of one row, found once when the row is inflated and kept in its tag for reuse.
         */
        class ViewHolder {
            TextView name_tv;
            ImageView photo, checkBox;
        }

        @Override
        public int getCount() {
            return shownFriends.size();
        }

        @Override
        public Object getItem(int position) {
            return shownFriends.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions in the filtered list, so they change when the search does.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.contacts_list_item, parent, false);
                holder = new ViewHolder();
                holder.name_tv = (TextView) convertView.findViewById(R.id.name);
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox);
                // The shared row layout has an email line that friend rows do not use.
                convertView.findViewById(R.id.email).setVisibility(View.GONE);
                holder.name_tv.setTypeface(helevita_regular);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final FriendsList friend = shownFriends.get(position);
            holder.name_tv.setText(friend.getFullname());
            // The stored picture path is joined to the image server base.
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + friend.getProfilepicture(), holder.photo, avatarOptions);
            holder.checkBox.setSelected(friend.isSelected());
            // The listener is set again at each bind because recycled rows move to other friends;
            // it captures the friend at this position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag lives on the shared FriendsList object. Redrawing and then
                    // rechecking the button keeps each row's checkmark and the next button in
                    // step.
                    friend.setSelected(!friend.isSelected());
                    notifyDataSetChanged();
                    updateNextButton();
                }
            });
            return convertView;
        }
    }

    /**
     * Fetches the friend list off the main thread. Results gather in result and reach friends only
     * on the main thread, in onPostExecute.
     */
    private class GetFriendsDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private ArrayList<FriendsList> result = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            // Preset so that a request that throws leaves a non-success code.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                response = BaseWebService.getInstance().get("v2/users/" + PreferenceManager.getUserId(mActivity) + "/friends");
                switch (response.code) {
                    case 200:
                        // A 200 with an empty body leaves result empty. Entries the parser
                        // rejects, returned as null, are skipped.
                        if (!TextUtils.isEmpty(response.content)) {
                            JSONArray jsa = new JSONObject(response.content).getJSONArray("friends");
                            for (int i = 0; i < jsa.length(); i++) {
                                FriendsList friend = DataParseUtils.parseFriendsList(jsa.getJSONObject(i));
                                if (friend != null) {
                                    result.add(friend);
                                }
                            }
                        }
                        break;
                    case 401:
                        // After a successful re-login the same request runs again with the new
                        // session.
                        if (reLogin()) {
                            getWebserviceDetails();
                        }
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    case 1000:
                        // For this code the body holds a message for the user.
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
            // The fragment may have left the screen during the request; its views are then not
            // touched.
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            // Replaced even when the request failed; in that case the list empties and the empty
            // text shows.
            friends.clear();
            friends.addAll(result);
            filterFriends();
        }
    }
}
