/*
 * Shows one group's publications in a pull-to-refresh list and opens the group's other screens
 * over it. Once the group is known, the argument callback in onCreateView sets the admin flag, the
 * cache file name, the add button and the chat item. It then starts GetPostDoInBackground, which
 * fills the shared tmpPostList and merges it into postList, the list PublicationAdapter draws.
 * Pulls start more loads, and isPulldown tells the task whether to replace the list or append to
 * it. onResume applies changes that other screens leave in preferences, and LikeDoInBackground
 * flips one publication's like in place.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group's wall, first tab inside a group ("groupID" or "groupObject", "isAdmin"): its
 * publications, 20 at a time, kept in a cache file for the next opening. The other tabs open over
 * it. Members post when the group lets them, and see the publications when it shows them; the
 * menu opens the group's chat when they may see it, and its settings. Opened from a join request pushed to an admin
 * ("PushType" group.join.valid-asked), it goes on to the group's members.
 */
public class GroupMurFragment extends BaseFragment {

    private final String TAG = getClass().getName();
    private View rootView;
    private PullToRefreshListView pull_to_refresh_publication_lv;
    private ListView publicationListView;
    private PublicationAdapter publicationAdapter;
    private TextView no_data_tv;
    private FloatingActionButton btn_add_new_publication;
    /**
     * Backs the adapter, newest first; every change here must be followed by notifyDataSetChanged
     * on the main thread.
     */
    private ArrayList<Publications> postList = new ArrayList<>();
    /**
     * The page parsed by the latest load task, from the cache file or the server; showDetails
     * merges it into postList.
     */
    private ArrayList<Publications> tmpPostList = new ArrayList<>();
    private DisplayImageOptions options, avatarOptions;
    private boolean isAdmin = false;
    /**
     * Set by the pull listener before each refresh task starts, and read by that task to pick the
     * offset and to decide whether to replace or append.
     */
    private boolean isPulldown = false;
    /**
     * Stays empty until the group is known, and the first load only runs after it is set.
     */
    private String mCacheFileName = "";
    private MenuItem menu_chat_group;
    /**
     * Read from the arguments and cleared once it has been acted on.
     */
    private String pushType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the settings and chat items never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.group_mur_layout, container, false);
        pull_to_refresh_publication_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
        btn_add_new_publication = (FloatingActionButton) rootView.findViewById(R.id.btn_add_new_publication);
        publicationListView = pull_to_refresh_publication_lv.getRefreshableView();
        publicationAdapter = new PublicationAdapter(mActivity);
        publicationListView.setAdapter(publicationAdapter);
        pull_to_refresh_publication_lv.setShowIndicator(false);
        // BOTH enables pull-down, which reloads from the start, and pull-up, which fetches the
        // next page.
        pull_to_refresh_publication_lv.setMode(PullToRefreshBase.Mode.BOTH);

        // Publication pictures use transparent placeholders for loading, an empty URI and failure.
        // RGB_565 takes two bytes per pixel and has no alpha channel.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparn).showImageForEmptyUri(R.drawable.transparn)
                .showImageOnFail(R.drawable.transparn).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // Avatars are drawn rounded with a corner radius of half the avatar's size, so they come
        // out as circles, and the circle drawable stands in while loading or on failure.
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        pull_to_refresh_publication_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPulldown = true;
                refreshData(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPulldown = false;
                refreshData(refreshView);
            }

            // Refreshes always go to the server and never count as a first load, so the cache file
            // is neither read nor rewritten here. Offline, the spinner is stopped at once, or it
            // would keep turning.
            private void refreshData(PullToRefreshBase<ListView> refreshView) {
                if (InternetConnection.isConnected(mActivity)) {
                    new GetPostDoInBackground(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                    refreshView.onRefreshComplete();
                }
            }
        });

        btn_add_new_publication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewPublication(NPConstants.FROM_GROUP);
                // Stores the group's id as a string after the publication screen has been
                // requested.
                PreferenceUtils.saveString("publication_group_ids", String.valueOf(groupID), mActivity);
            }
        });
        // Stays hidden until the group's rights are known, which happens in the argument callback
        // below.
        btn_add_new_publication.setVisibility(View.GONE);

        setupViews(rootView, true);
        handleInsideGroupHeaderBar(rootView);
        // Runs once before the group is known and again in the callback once groupObject is set.
        setActiveInsideGroupBar(1);

        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            pushType = getArguments().getString("PushType");
            // Everything that needs the group waits for this callback. A non-null response is
            // parsed into groupObject first, and a null response leaves whatever groupObject
            // already holds.
            parseArguments(1, new GetObjectListener() {
                @Override
                public void onCompleted(String response) {
                    if (response != null)
                        parseObject(1, response);
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        isAdmin = groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;
                        // The cache file name holds the group id, so each group has its own cache.
                        mCacheFileName = getString(R.string.group_mur_cache_file, groupID);
                        handleInsideGroupHeaderBar(rootView);
                        setActiveInsideGroupBar(1);
                        updateChatMenu();
                        // Admins can always post; other members can post only when allowAdd is 1.
                        btn_add_new_publication.setVisibility(isAdmin || groupObject.getAllowAdd() == 1 ? View.VISIBLE : View.GONE);
                        if (!isAdmin && groupObject.getAllowshow() == 0) {
                            // Only the admins see this group's publications
                            no_data_tv.setText(R.string.group_mur_admin_only);
                            no_data_tv.setVisibility(View.VISIBLE);
                            pull_to_refresh_publication_lv.setVisibility(View.GONE);
                            // Returning here skips the load, so members who may not see
                            // publications trigger neither a cache read nor a server call.
                            return;
                        }
                        // On a first load the cache is shown even when offline; the server is only
                        // asked when there is a connection.
                        new GetPostDoInBackground(ConnectivityUtils.isConnected(mActivity), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // A request to join the group, pushed to its admins: its members' screen lists it
                        if (isAdmin && "group.join.valid-asked".equalsIgnoreCase(pushType)) {
                            // The push type is cleared before jumping, so the members screen opens
                            // once per handling of this push.
                            pushType = null;
                            showInsideGroupSetting();
                        }
                    }
                }

                @Override
                public void onFailed(String error) {
                    showToast(error);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is shown again each time the wall comes back into view.
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);

        // Only the first flag that is set is handled on a given resume, because the branches are
        // chained with else-if.
        if (PreferenceManager.isPostMessageAdded(mActivity)) {
            PreferenceManager.setPostMessageAdded(false, mActivity);
            updatePublicationLocally();
        } else if (PreferenceManager.isCommentUpdated(mActivity) || PreferenceManager.isPostMessageEdited(mActivity)) {
            PreferenceManager.setCommentUpdated(false, mActivity);
            PreferenceManager.setPostMessageEdited(false, mActivity);
            publicationAdapter.notifyDataSetChanged();
        } else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
            // A publication deleted on another screen is removed here by its id, without
            // reloading.
            String publicationId = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
            for (Publications post : postList) {
                if (post.getPostId().equals(publicationId)) {
                    postList.remove(post);
                    publicationAdapter.notifyDataSetChanged();
                    // The break ends the for-each loop right after remove, because going on with
                    // its iterator would throw ConcurrentModificationException.
                    break;
                }
            }
            // Clearing the id stops the removal from running again on the next resume.
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItem = menu.findItem(R.id.menu_setting);
        if (menuItem != null)
            menuItem.setVisible(true);
        // The generic chat item is hidden; the group's own chat item below takes its place.
        menuItem = menu.findItem(R.id.menu_chat);
        if (menuItem != null)
            menuItem.setVisible(false);

        menu_chat_group = menu.findItem(R.id.menu_chat_group);
        // updateChatMenu is also called from the group callback, because either the menu or the
        // group may be ready first, and each call only works once both exist.
        updateChatMenu();
        if (menu_chat_group != null) {
            // An item with an action view gets its clicks on that view rather than through
            // onOptionsItemSelected, so the listener is attached there.
            View actionView = MenuItemCompat.getActionView(menu_chat_group);
            if (actionView != null) {
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openTab(new GroupChatFragment(), "GroupChatFragment", "GroupChatFragment");
                    }
                });
            }
        }
    }

    /** The toolbar's settings action: the group's settings. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until groupObject is loaded, the settings item falls through to the default handling and
        // opens nothing.
        if (item.getItemId() == R.id.menu_setting && groupObject != null) {
            openTab(new GroupSettings(), "GroupSettings", null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The chat shows to the admins, and to the members when the group lets them see it. */
    private void updateChatMenu() {
        if (menu_chat_group != null) {
            // Hidden while the group is unknown. Once it is known, admins always see the chat, and
            // members see it only when allowshowChat is 1.
            menu_chat_group.setVisible(groupObject != null && (isAdmin || groupObject.getAllowshowChat() == 1));
        }
    }

    /** A publication just made for this group goes on top without reloading. */
    private void updatePublicationLocally() {
        // The screen that made the publication leaves its JSON here, wrapped as an object with a
        // "publication" key.
        String publication = PreferenceUtils.getString("added_publications", null, mActivity);
        if (publication == null)
            return;
        try {
            Publications publications = DataParseUtils.parsePublication(new JSONObject(publication).getJSONObject("publication"));
            if (publications != null) {
                // Inserting at index 0 puts the new post at the top, and setSelection(0) scrolls
                // there so it is in view.
                postList.add(0, publications);
                publicationAdapter.notifyDataSetChanged();
                publicationListView.setSelection(0);
                // Swaps the empty-state text for the list, in case the wall was empty before this
                // post.
                no_data_tv.setVisibility(View.GONE);
                pull_to_refresh_publication_lv.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
        // Cleared whether or not parsing worked, so a bad entry is not retried on every resume.
        PreferenceUtils.saveString("added_publications", null, mActivity);
    }

    private void showPostDetail(Publications post, boolean isShowComment) {
        PostDetaiFragment fragment = PostDetaiFragment.getInstance(post, groupObject, null, NPConstants.FROM_GROUP, isShowComment);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // Added over the wall rather than replacing it, so going back returns to the list as it
        // was.
        ft.add(R.id.content_frame, fragment, "DetailFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    // ---------- Tabs inside the group, opened over the wall

    private void openTab(Fragment fragment, String tag, String backStackName) {
        // Every tab gets the same arguments: the group's id and object, the admin flag, and
        // "GroupMur" as its origin.
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        fragment.setArguments(bundle);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // add puts the tab on top of the wall, and addToBackStack lets the back key remove it.
        // Some callers pass null as the back stack name.
        ft.add(R.id.content_frame, fragment, tag);
        ft.addToBackStack(backStackName);
        ft.commit();
    }

    @Override
    protected void showCarteTab() {
        // An existing map fragment has its map instance cleared before a new map fragment is
        // added.
        GroupMapFragment mapFragment = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
        if (mapFragment != null)
            mapFragment.clearMapInstance();
        openTab(new GroupMapFragment(), "GroupMapFragment", null);
    }

    @Override
    protected void showGroupChat() {
        // This tab opens GalleryFragment.
        openTab(new GalleryFragment(), "GalleryFragment", "GalleryFragment");
    }

    @Override
    protected void showAgendaTab() {
        openTab(new GroupAgendaFragment(), "GroupAgendaFragment", "GroupAgendaFragment");
    }

    @Override
    protected void showInsideGroupSetting() {
        // Also reached from the join-request push in onCreateView, for admins only.
        openTab(new GroupMembersManagement(), "GroupMembersManagement", null);
    }

    public class PublicationAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public PublicationAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return postList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the publication; rows read postList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Rows are recycled. Finding the views and setting the fixed styling happen once per
            // new row, and a reused row takes its ViewHolder back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.publication_listitem, parent, false);
                holder = new ViewHolder();
                holder.user_name_tv = (TextView) convertView.findViewById(R.id.username_tv);
                holder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                holder.date_tv = (TextView) convertView.findViewById(R.id.date_tv);
                holder.address_tv = (TextView) convertView.findViewById(R.id.address_tv);
                holder.total_likes_tv = (TextView) convertView.findViewById(R.id.total_likes_tv);
                holder.total_comments_tv = (TextView) convertView.findViewById(R.id.total_comments_tv);
                holder.like_bottom_tv = (TextView) convertView.findViewById(R.id.like_bottom_tv);
                holder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
                holder.like_image = (ImageView) convertView.findViewById(R.id.like_image);
                holder.post_image = (ImageView) convertView.findViewById(R.id.post_image);
                holder.play_btn = (ImageView) convertView.findViewById(R.id.play_btn);
                holder.post_layout = (RelativeLayout) convertView.findViewById(R.id.post_layout);
                holder.geo_layout = (LinearLayout) convertView.findViewById(R.id.layout_geolocation_address);
                holder.like_layout = (RelativeLayout) convertView.findViewById(R.id.like_layout);
                holder.comment_layout = (RelativeLayout) convertView.findViewById(R.id.publication_comment_layout);
                // The settings button and the "obs" block of the shared row layout are hidden on
                // this wall.
                convertView.findViewById(R.id.rl_setting_button).setVisibility(View.GONE);
                convertView.findViewById(R.id.ll_obs).setVisibility(View.GONE);
                setupViews(convertView, true);
                holder.user_name_tv.setTypeface(helevita_bold);
                holder.like_bottom_tv.setTypeface(helevita_bold);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Publications post = postList.get(position);
            // A missing first or last name counts as empty, and trim removes the space left
            // between them. For example, a null first name with the last name "Dupont" gives
            // "Dupont".
            String name = (post.getOwnerFirstName() == null ? "" : post.getOwnerFirstName()) + " "
                    + (post.getOwnerLastName() == null ? "" : post.getOwnerLastName());
            holder.user_name_tv.setText(name.trim());
            // Line breaks become <br/> before the content is read as HTML, which would otherwise
            // fold them into spaces.
            holder.desc_tv.setText(post.getContent() == null ? "" : Html.fromHtml(post.getContent().replaceAll("\n", "<br/>")));
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture(), holder.profile_image, avatarOptions);

            try {
                // A missing date can come through as the text "null", which is skipped like an
                // empty one. A parse error is only logged, and the row keeps whatever date text it
                // already had.
                if (!TextUtils.isEmpty(post.getCreated()) && !post.getCreated().equals("null")) {
                    Date date = DateUtils.sdf_input.parse(post.getCreated());
                    holder.date_tv.setText(DateUtils.sdf_output.format(date));
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

            if (!TextUtils.isEmpty(post.getAddress()) && !post.getAddress().equals("null")) {
                holder.geo_layout.setVisibility(View.VISIBLE);
                holder.address_tv.setText(post.getAddress());
            } else {
                holder.geo_layout.setVisibility(View.GONE);
            }

            // Media type 100 is a photo; the others are videos, shown by their ".jpeg" preview
            if (!TextUtils.isEmpty(post.getMediaPath())) {
                String path = post.getMediaPath();
                boolean isPhoto = "100".equals(post.getMediaType());
                if (!isPhoto) {
                    int pos = path.lastIndexOf('.');
                    // A video's picture is its path with the extension changed to ".jpeg", for
                    // example "v/clip.mp4" becomes "v/clip.jpeg". A path without a dot just gets
                    // ".jpeg" appended.
                    path = (pos >= 0 ? path.substring(0, pos) : path) + ".jpeg";
                }
                holder.post_layout.setVisibility(View.VISIBLE);
                // The play button is shown only over video previews.
                holder.play_btn.setVisibility(isPhoto ? View.GONE : View.VISIBLE);
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + path, holder.post_image, options);
            } else {
                holder.post_layout.setVisibility(View.GONE);
            }

            holder.total_likes_tv.setText(post.getLikesCount() + " " + getString(R.string.like));
            int totalComments = post.getTotalcomments();
            // "s" is added only for more than one comment, so 0 and 1 stay singular.
            holder.total_comments_tv.setText(totalComments + " " + getString(R.string.comment_ln) + (totalComments > 1 ? "s" : ""));
            // Every recycled row has both its icon and its color set again, so no state carries
            // over from the last post it showed.
            if (post.isUserLike()) {
                holder.like_image.setImageResource(R.drawable.group_ic_like);
                holder.like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
            } else {
                holder.like_image.setImageResource(R.drawable.mur_ic_post_unlike);
                holder.like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_gray_black));
            }

            // Listeners are set again on every bind so that they always capture this row's post,
            // not the post the recycled view last showed.
            holder.like_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (InternetConnection.isConnected(mActivity))
                        new LikeDoInBackground(post).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        showToastNoNetwork();
                }
            });
            holder.comment_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPostDetail(post, true);
                }
            });
            // One listener serves both the text and the picture; both open the detail without
            // jumping to the comments.
            View.OnClickListener detailListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPostDetail(post, false);
                }
            };
            holder.desc_tv.setOnClickListener(detailListener);
            holder.post_layout.setOnClickListener(detailListener);
            return convertView;
        }

        class ViewHolder {
            TextView user_name_tv, desc_tv, date_tv, address_tv, total_likes_tv, total_comments_tv, like_bottom_tv;
            ImageView profile_image, like_image, post_image, play_btn;
            RelativeLayout post_layout, like_layout, comment_layout;
            LinearLayout geo_layout;
        }
    }

    /** Likes a publication, or takes the like back. */
    private class LikeDoInBackground extends AsyncTask<Void, Void, Void> {
        private Publications post;
        private WebResponse response;

        public LikeDoInBackground(Publications post) {
            this.post = post;
        }

        @Override
        protected void onPreExecute() {
            // Starts as a failure, so if the request throws before a response is assigned,
            // onPostExecute sees a code other than 200 and changes nothing.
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
                // The like state decides the request: a post not yet liked gets a POST to the v2
                // likes URL, and a liked one gets a DELETE.
                if (!post.isUserLike()) {
                    String url = "v2/" + getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.v2_likes_url);
                    response = BaseWebService.getInstance().post(url, null);
                } else {
                    String url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.delete_like_url);
                    response = BaseWebService.getInstance().delete(url);
                }
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        // After a successful re-login the same request is sent again, and its
                        // response replaces the 401.
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    default:
                        // Any other code shows the server's text as a toast; the post is left
                        // unchanged.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // A fragment that is no longer attached must not touch its views or its dialog.
            if (!isAdded())
                return;
            showProgressDialog(false);
            if (response.code != 200)
                return;
            try {
                JSONObject jsonObj = new JSONObject(response.content);
                // The count comes from the server when the reply has "likes"; the like flag is
                // flipped either way.
                if (jsonObj.has("likes"))
                    post.setLikesCount(jsonObj.getInt("likes"));
                post.setIsUserlike(!post.isUserLike());
                publicationAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /** Loads the publications, first from the cache file on the first load, then from the server. */
    private class GetPostDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private boolean isLoadFromServer, isFirstLoad;

        public GetPostDoInBackground(boolean isLoadFromServer, boolean isFirstLoad) {
            this.isLoadFromServer = isLoadFromServer;
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            // The shared page is emptied first, so a load that returns nothing cannot merge a page
            // left by an earlier task.
            tmpPostList.clear();
            if (isFirstLoad) {
                showProgressDialog(true);
                no_data_tv.setVisibility(View.GONE);
            }
            // Defaults to failure, so a load that throws or is offline adds nothing from the
            // server.
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (!isAdded())
                return;
            showDetails();
            // The cache has produced posts, so the spinner is stopped now; otherwise it keeps
            // running until the server answers.
            if (postList.size() > 0)
                showProgressDialog(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded())
                return;
            // Called again after any cached page. If the server returned nothing, tmpPostList
            // still holds the cached page, and a first load clears postList before adding that
            // page back, so nothing is doubled.
            showDetails();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            try {
                if (isFirstLoad) {
                    String json = loadCommonJsonFile(mCacheFileName);
                    if (!TextUtils.isEmpty(json)) {
                        parsePublications(json);
                        // publishProgress runs onProgressUpdate on the main thread, so cached
                        // posts appear before the server call ends.
                        publishProgress();
                    }
                }
                // With no connection, only the cache is used.
                if (!isLoadFromServer)
                    return;

                // The offset is the current list size only on pull-up. For example, with 40 posts
                // shown, pull-up asks for offset 40 and the next 20 are appended. Pull-down and
                // the first load ask for offset 0 and replace the list.
                String url = "v2/groups/" + groupID + "/publications?limit=20&offset=" + (!isPulldown && !isFirstLoad ? postList.size() : 0);
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
                            parsePublications(response.content);
                            // Only the first page is saved, and it overwrites the earlier cache
                            // for this group.
                            if (isFirstLoad)
                                writeCommonJsonfile(mCacheFileName, response.content);
                        }
                        break;
                    case 401:
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    // Codes not listed here, such as 400, are ignored silently.
                    case 1000:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        private void parsePublications(String json) throws JSONException {
            // Publications that parse to null are skipped. A reply without a "publications" array
            // throws, and the error is logged by the caller.
            tmpPostList = new ArrayList<>();
            JSONArray publications = new JSONObject(json).getJSONArray("publications");
            for (int i = 0; i < publications.length(); i++) {
                Publications pub = DataParseUtils.parsePublication(publications.getJSONObject(i));
                if (pub != null)
                    tmpPostList.add(pub);
            }
        }

        private void showDetails() {
            if (tmpPostList.size() > 0) {
                // Pull-down and the first load replace the list; pull-up appends to it. An empty
                // page leaves the list as it is.
                if (isPulldown || isFirstLoad)
                    postList.clear();
                no_data_tv.setVisibility(View.GONE);
                pull_to_refresh_publication_lv.setVisibility(View.VISIBLE);
                postList.addAll(tmpPostList);
                publicationAdapter.notifyDataSetChanged();
                if (isFirstLoad)
                    publicationListView.setSelectionAfterHeaderView();
            } else if (isFirstLoad && postList.size() == 0) {
                no_data_tv.setText(R.string.group_mur_no_publication);
                no_data_tv.setVisibility(View.VISIBLE);
            }
            // Stops the pull spinner on every path, including empty results.
            pull_to_refresh_publication_lv.onRefreshComplete();
        }
    }
}
