/*
 * Shows another user's profile wall: a header with their name, photo, friend counts and add,
 * remove or message controls, and a list of their publications that reloads on pull-down and pages
 * on pull-up. onCreate reads the profile from the arguments. onCreateView binds the views, fills
 * the header through displayInfo and starts the first GetPostDoInBackground. That task fetches 20
 * publications into temppostList off the main thread, and its showDetails merges them into
 * postList, which PublicationAdapater renders. The six network tasks share one 401 path: log in
 * again from saved credentials and retry, or disconnect.
 */
package fr.elnobex.naturapass.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.bean.ShareUser;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.AddressLoader;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.AddBlacklistInBackround;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseSettings;
import fr.elnobex.naturapass.fragments.discussion.ChatFragment;
import fr.elnobex.naturapass.fragments.groups.GroupAgendaFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMapFragment;
import fr.elnobex.naturapass.fragments.groups.GroupSettings;
import fr.elnobex.naturapass.fragments.mur.EditListFragment;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.fragments.mur.LikesAmisFragment;
import fr.elnobex.naturapass.fragments.mur.MurAmisFragment;
import fr.elnobex.naturapass.fragments.mur.SettingFragment;
import fr.elnobex.naturapass.fragments.publication.PublicationDetail;
import fr.elnobex.naturapass.fragments.signalement.SignalezDialog;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile wall fragment for one user, identified by the userId argument. It also implements
 * BaseFragment's navigation hooks, which open group or hunt screens from the groupObject and
 * loungeObject passed in by getInstance.
 */
public class FriendMurFragment extends BaseFragment {

    /**
     * Rows that the adapter shows. It is changed only in UI-thread callbacks (onPostExecute,
     * onResume, the like and delete handlers), so the adapter never sees it change while drawing.
     */
    private ArrayList<Publications> postList = new ArrayList<>();
    /**
     * Page buffer filled on the background thread by parseJsonPostContents. It is cleared in
     * onPreExecute and merged into postList by showDetails, so one request's rows never mix with
     * the previous page's.
     */
    private ArrayList<Publications> temppostList = new ArrayList<>();

    private PublicationAdapater publicationAdapter;
    private TextView mutual_friend_tv, total_friend_tv, username_tv;
    private ImageView profile_image;
    private LinearLayout request_layout, message_layout;
    private TextView request_tv, message_tv, supprimer_tv, no_data;

    /**
     * startPostDetailScreen opens the detail screen only while this is false.
     */
    private boolean isSearch = false;
    private final String TAG = FriendMurFragment.class.getName();
    private RelativeLayout rl_add_friend, rl_delete_friend;
    private RelativeLayout rl_back;
    private PullToRefreshListView pull_to_refresh_publication_lv;
    private ListView publicationListView;
    private View tab_bar;
    private RelativeLayout rl_total_friends;
    private RelativeLayout control_layout;
    private RelativeLayout members_layout;
    /**
     * Resolves an address from coordinates for rows whose publication has none stored. It is
     * created in onCreateView and needs mActivity.
     */
    private AddressLoader addressloader = null;
    /**
     * Square image options for the profile header and post media: placeholder avatar on load,
     * empty URI or failure, with memory and disk caching.
     */
    private DisplayImageOptions options;
    /**
     * Same as options, but drawn through a RoundedBitmapDisplayer for the round avatars in list
     * rows.
     */
    private DisplayImageOptions avatarOptions;

    /**
     * Profile values are first read from the arguments in onCreate and are later read by
     * displayInfo, showDetails and the click handlers.
     */
    private String friendId = null;
    private String friendName = null;
    /**
     * Friendship state as text. Only "0" makes updateAddDeleteButton show the add button. Any
     * other value, null included, shows the remove button.
     */
    private String friendState = null;
    private String friendPhoto = null;
    /**
     * Gates the total-friends row in displayInfo and the click on total_friend_tv. Nothing shown
     * in this fragment's setup sets it to true.
     */
    private boolean friendShow = false;
    private String userTag = null;
    private int mutualFriends = 0;
    private int totalFriends = 0;
    /**
     * When true, each GetPostDoInBackground.showDetails rewrites the counters and the add/remove
     * button from the current fields. It comes from the isNeedUpdate argument and defaults to
     * false.
     */
    private boolean isNeedUpdate = true;

    /**
     * Set by the refresh listener before it starts a task. GetPostDoInBackground reads it to pick
     * offset 0 (pull-down) or postList.size() (pull-up), and showDetails reads it to decide
     * whether to replace or append.
     */
    private boolean isPulldown = false;
    /**
     * Screen this wall was opened from, one of the NPConstants FROM_ values. It is forwarded to
     * child fragments, picks the map branch in showCarteTab and drives the toolbar reset in
     * onDetach.
     */
    private int from = NPConstants.FROM_MUR;

    private static final String FROM_FRAGMENT = "from_fragment";
    private static final String GROUP_ITEM = "groupInfo";

    /**
     * Writes the group, hunt and origin into the caller's bundle and sets that same bundle as the
     * arguments. The caller must already have put userId, userName, userPhoto, mutualFriend,
     * totalFriend, state, userTag and isNeedUpdate, because onCreate reads them from it.
     */
    public static FriendMurFragment getInstance(Bundle myBundle, MesGroupItem groupItem, MesLounges chasserMembers, int from_fragment) {
        myBundle.putParcelable(GROUP_ITEM, groupItem);
        myBundle.putParcelable("chasseObject", chasserMembers);
        myBundle.putInt(FROM_FRAGMENT, from_fragment);
        FriendMurFragment frag = new FriendMurFragment();
        frag.setArguments(myBundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle myBundle = getArguments();
        // groupObject and loungeObject are not declared in this class, so they are inherited from
        // BaseFragment. Both stay null when no arguments were set.
        groupObject = (myBundle != null) ? getArguments().getParcelable(GROUP_ITEM) : null;
        loungeObject = (myBundle != null) ? getArguments().getParcelable("chasseObject") : null;
        from = (getArguments() != null) ? myBundle.getInt(FROM_FRAGMENT, NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        friendId = (myBundle != null) ? myBundle.getString("userId") : null;
        friendName = (myBundle != null) ? myBundle.getString("userName") : null;
        // Builds the absolute photo URL by prefixing the service's image base. With no bundle, or
        // no userPhoto key, Java string concatenation appends the text "null" to the base.
        friendPhoto = BaseWebService.getBaseImageUrl() + ((myBundle != null) ? myBundle.getString("userPhoto") : null);
        mutualFriends = (myBundle != null) ? myBundle.getInt("mutualFriend", 0) : 0;
        totalFriends = (myBundle != null) ? myBundle.getInt("totalFriend", 0) : 0;
        friendState = (myBundle != null) ? myBundle.getString("state") : null;
        userTag = (myBundle != null) ? myBundle.getString("userTag") : null;
        // Missing flag or missing bundle both give false, so the header is then not refreshed
        // after posts load.
        isNeedUpdate = (myBundle != null) ? myBundle.getBoolean("isNeedUpdate") : false;
    }

    /**
     * Inflates the profile layout, wires every click handler and image option, then fills the
     * header and starts the first load. The options fields must be built before displayInfo runs
     * because it uses options for the header photo.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.friend_group_mur_fragment, container, false);
        rl_back = (RelativeLayout) view.findViewById(R.id.rl_back);
        rl_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        pull_to_refresh_publication_lv = (PullToRefreshListView) view.findViewById(R.id.listView);
        username_tv = (TextView) view.findViewById(R.id.username_tv);
        total_friend_tv = (TextView) view.findViewById(R.id.total_friend_tv);
        mutual_friend_tv = (TextView) view.findViewById(R.id.mutual_friend_tv);
        request_tv = (TextView) view.findViewById(R.id.request_tv);

        profile_image = (ImageView) view.findViewById(R.id.profile_image);
        rl_add_friend = (RelativeLayout) view.findViewById(R.id.rl_ajouter);
        rl_delete_friend = (RelativeLayout) view.findViewById(R.id.rl_supprimer);

        request_layout = (LinearLayout) view.findViewById(R.id.request_layout);
        // The request row stays hidden until displayInfo or showDetails has decided which of the
        // add and remove buttons to show.
        request_layout.setVisibility(View.GONE);

        message_layout = (LinearLayout) view.findViewById(R.id.message_layout);
        message_tv = (TextView) view.findViewById(R.id.message_tv);
        supprimer_tv = (TextView) view.findViewById(R.id.supprimer_tv);
        rl_total_friends = (RelativeLayout) view.findViewById(R.id.rl_total_friends);
        control_layout = (RelativeLayout) view.findViewById(R.id.control_layout);
        members_layout = (RelativeLayout) view.findViewById(R.id.members_layout);
        no_data = (TextView) view.findViewById(R.id.no_data);

        // Both control rows start visible. displayInfo hides them again when the profile is the
        // signed-in user's own.
        control_layout.setVisibility(View.VISIBLE);
        members_layout.setVisibility(View.VISIBLE);
        no_data.setVisibility(View.GONE);

        publicationAdapter = new PublicationAdapater(mActivity);
        pull_to_refresh_publication_lv.setShowIndicator(false);
        // BOTH enables pull-down (reload from offset 0) and pull-up (next page). The listener
        // below tells the two apart through isPulldown.
        pull_to_refresh_publication_lv.setMode(PullToRefreshBase.Mode.BOTH);
        publicationListView = pull_to_refresh_publication_lv.getRefreshableView();
        addressloader = new AddressLoader(mActivity);
        // The adapter reads postList directly, so later changes need only notifyDataSetChanged.
        publicationListView.setAdapter(publicationAdapter);
        // Opens the header photo full screen with the same URL that displayInfo loads into
        // profile_image.
        profile_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                intent.putExtra("postImgUrl", friendPhoto);
                startActivity(intent);
            }
        });

        // Sends a friend request only when a connection is present. Otherwise it shows a toast and
        // sends nothing.
        rl_add_friend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InternetConnection.isConnected(mActivity)) {
                    new AddFriendDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                }
            }
        });
        // Removal needs confirmation first. The network check happens only after the user
        // confirms, so the dialog appears even when offline.
        rl_delete_friend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonMethods.showConfirmMessage(mActivity, getString(R.string.popup_supprimer), getString(R.string.delete_friend_msg, friendName),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (InternetConnection.isConnected(mActivity)) {
                                    new DeleteFriend().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    showToastNoNetwork();
                                }
                            }
                        });
            }
        });

        // Opens the list of all of this user's friends (boolean true, tag AllFriends), only when
        // the count is nonzero and friendShow allows it. The fragment is added over this one, so
        // this wall keeps its state on the back stack.
        total_friend_tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (totalFriends != 0 && friendShow) {
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, MurAmisFragment.getInstance(friendId, friendName, true, from), "AllFriends").commit();
                }
            }
        });

        // Opens the friends in common (boolean false, tag CommonFriends). A count of 0 returns
        // early, so an empty list is never opened.
        mutual_friend_tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mutualFriends == 0)
                    return;
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.addToBackStack(null);
                ft.add(R.id.content_frame, MurAmisFragment.getInstance(friendId, friendName, false, from), "CommonFriends").commit();
            }
        });

        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // The corner radius is half the avatar dimension, which turns a square bitmap into a
        // circle. For example, 80 px gives a radius of 40.
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // The header is filled from the argument values first, then the first page is requested
        // with isFirstLoad true, which shows the progress dialog and resets the list.
        displayInfo();
        loadData();

        pull_to_refresh_publication_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The flag must be set before refreshData starts the task, because the task's
                // background method reads it to choose the offset.
                isPulldown = true;
                refreshData(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPulldown = false;
                refreshData(refreshView);
            }

            // Stamps the pull header with the current time, then starts a quiet load (isFirstLoad
            // false, so no progress dialog). Offline it shows the no-network alert and does not
            // start a task, so the pull spinner is not stopped here.
            public void refreshData(PullToRefreshBase<ListView> refreshView) {
                // Update the LastUpdatedLabel
                String label = DateUtils.sdf_output_short_time.format(new Date());
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                if (InternetConnection.isConnected(mActivity)) {
                    // Runs on the thread pool rather than the serial default executor, so this
                    // load is not queued behind other AsyncTasks.
                    new GetPostDoInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    CommonMethods.showAlertNoNetwork(mActivity, true);
                }
            }
        });

        // Opens a one-to-one chat. The recipient list is a JSON array with one object of id, text
        // and usertag, passed to ChatFragment as a string, e.g.
        // [{"id":42,"text":"name","usertag":"tag"}].
        message_layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    JSONArray concernados = new JSONArray();
                    JSONObject obj = new JSONObject();
                    // Integer.parseInt throws NumberFormatException on a null or non-numeric
                    // friendId. The catch below logs it and no chat opens.
                    obj.put("id", Integer.parseInt(friendId));
                    obj.put("text", friendName);
                    obj.put("usertag", userTag);
                    concernados.put(obj);

                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, ChatFragment.getInstance(concernados.toString(), null), "ChatFragment").commit();

                    // Switches the toolbar to the discussion look only after the chat fragment is
                    // committed.
                    setToolbarBackgroundTitle(R.drawable.mur_toobar_bg, R.string.discussion);
                } catch (Exception e) {
                    Logger.d(getClass().getName(), "", e);
                }
            }
        });

        // BaseFragment view setup runs after all views are bound, then the bold typefaces are
        // applied to the header texts.
        setupViews(view, true);
        username_tv.setTypeface(helevita_bold);
        request_tv.setTypeface(helevita_bold);
        message_tv.setTypeface(helevita_bold);
        supprimer_tv.setTypeface(helevita_bold);

        // Starts a timed analytics event keyed by the class name, ended in onDestroyView.
        FlurryAgent.logEvent(FriendMurFragment.class.getName(), true);
        return view;
    }

    /**
     * Applies changes made on screens opened from this one, read from shared preferences. The
     * chain is else-if, so each resume handles only the first flag that is set. A second pending
     * flag waits for the next resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().hide();
        // Comment and edit flags are cleared before the redraw, so returning again does not redraw
        // for the same change.
        if (PreferenceManager.isCommentUpdated(mActivity)) {
            PreferenceManager.setCommentUpdated(false, mActivity);
            updateview();
        } else if (PreferenceManager.isPostMessageEdited(mActivity)) {
            PreferenceManager.setPostMessageEdited(false, mActivity);
            updateview();
        } else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
            String ID = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
            for (Publications pubData : postList) {
                if (pubData.getPostId().equals(ID)) {
                    postList.remove(pubData);
                    publicationAdapter.notifyDataSetChanged();
                    break;
                }
            }
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
        }
        // Recomputes the options menu through the activity helper after any list change.
        mActivity.invalidOptionMenuBaseTargetSDK();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the timed event opened in onCreateView.
        FlurryAgent.endTimedEvent(FriendMurFragment.class.getName());
    }

    /**
     * Fills the header from the current field values. The whole body is in a try, so a failure
     * such as a null user id logs the exception and leaves the rest of the header as it was.
     */
    private void displayInfo() {
        try {
            // On the signed-in user's own wall, the members row and the add/remove/message
            // controls are made INVISIBLE, so they keep their space in the layout.
            if (PreferenceManager.getUserId(mActivity).equals(friendId)) {
                members_layout.setVisibility(View.INVISIBLE);
                control_layout.setVisibility(View.INVISIBLE);
            }
            if (!TextUtils.isEmpty(friendName)) {
                username_tv.setText(friendName);
            }

            // The total-friends row is shown only when friendShow is true. Otherwise it is GONE
            // and takes no space.
            if (friendShow) {
                total_friend_tv.setText(totalFriends + " " + getString(R.string.amis));
                rl_total_friends.setVisibility(View.VISIBLE);
            } else {
                rl_total_friends.setVisibility(View.GONE);
            }

            // The text is count plus label, e.g. 3 gives "3 " followed by the friends-in-common
            // string.
            mutual_friend_tv.setText(mutualFriends + " " + getString(R.string.friends_in_common));
            request_layout.setVisibility(View.VISIBLE);
            // State "0" shows the add button, and any other state, null included, shows the remove
            // button.
            updateAddDeleteButton(friendState != null && friendState.equalsIgnoreCase("0"));
            imageLoader.displayImage(friendPhoto, profile_image, options);

            // The empty-wall message takes one format argument, given here as an empty string.
            // no_data stays hidden until showDetails finds a first load with no posts.
            no_data.setText(mActivity.getString(R.string.friend_mur_empty, ""));
        } catch (Exception e) {
            Logger.e(TAG, "Exception", e);
        }
    }

    /**
     * Sends a friend request to friendId. The request runs in doInBackground. onPostExecute
     * switches the header to the remove button and shows an alert, but only when the final
     * response is 200.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        WebResponse loginResponse;

        @Override
        protected void onPreExecute() {
            // A fresh WebResponse means showDetails reads a default code, not a stale one, if the
            // request throws before assigning response.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the UI update when the fragment has been detached while the request ran,
            // because getString and the views need an attached fragment.
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        /**
         * Posts {"type":"1"} to users_url/friendId/friendship_url/ask_url, e.g. for id 42,
         * users_url + "/42/" + friendship_url + "/" + ask_url. The result is kept in response for
         * showDetails.
         */
        public void getWebserviceDetails() {
            try {
                String request_url = getString(R.string.users_url) + "/" + friendId + "/" + getString(R.string.friendship_url) + "/"
                        + getString(R.string.ask_url);

                JSONObject JSONObjectParam = new JSONObject();
                JSONObjectParam.put("type", "1");
                response = BaseWebService.getInstance().post(request_url, JSONObjectParam.toString());
                // 200 needs no work here. 401 goes to re-login, 503 to the maintenance screen, and
                // every other code, 1000 included, falls through to a toast of the response
                // content.
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        // Without saved login, the session is cleared and deConnect is posted with
                        // runOnUiThread because this code runs on the background thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // With saved login, the request replays the Facebook login when that
                            // was the login type, otherwise the email and password login, both
                            // sent without the session.
                            String loginUrl;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {
                                loginUrl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }
                            switch (loginResponse.code) {
                                case 503:
                                    // Maintenance: the activity is finished, and
                                    // MaintenanceActivity starts with NEW_TASK and CLEAR_TASK so
                                    // the back stack is cleared.
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                case 200:
                                    // After a successful re-login, the profile data is saved and
                                    // the whole request is run again. The retry overwrites
                                    // response, so showDetails sees the result of the second
                                    // attempt. An empty login body skips the retry.
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;
                                case 401:
                                case 403:
                                case 404:
                                    // The login was refused, so the session is dropped and the
                                    // user is disconnected on the UI thread.
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                case 1000:
                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 1000:
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * Only a final 200 changes the UI: the remove button replaces the add button and a
         * confirmation alert is shown. Other codes were already reported during the request.
         */
        public void showDetails() {
            try {
                if (response.code == 200) {
                    updateAddDeleteButton(false);
                    CommonMethods.showAlert(mActivity, getString(R.string.add_friend_alert));
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

    }

    /**
     * Removes the friendship with friendId. It has the same flow as AddFriendDoInBackground:
     * progress dialog, request, 401 re-login, then a UI update on 200.
     */
    class DeleteFriend extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private WebResponse loginResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                // DELETE on v2/users/{id}/friendship, e.g. v2/users/42/friendship. The retry after
                // re-login calls this method again and rebuilds the same URL.
                String request_url = "v2/users/" + friendId + "/friendship";
                response = BaseWebService.getInstance().delete(request_url);
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String url;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            switch (loginResponse.code) {
                                case 503:
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                case 200:
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;
                                case 401:
                                case 403:
                                case 404:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                case 1000:
                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 1000:
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isAdded()) {
                showProgressDialog(false);
                // On success the add button comes back, and the update_amis_value preference is
                // raised so that a friends screen elsewhere can know its data changed.
                if (response.code == 200) {
                    updateAddDeleteButton(true);
                    PreferenceUtils.saveBoolean("update_amis_value", true, mActivity);
                }
            }
        }
    }

    /**
     * Loads one page of 20 of this user's publications. The background step fills temppostList,
     * and showDetails on the UI thread merges it into postList and refreshes the header counters
     * when isNeedUpdate is set.
     */
    private class GetPostDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private WebResponse loginResponse;
        private JSONObject jsonObj;
        private JSONObject jsonobj;
        /**
         * true for the load started by loadData, false for loads from pull-to-refresh. It selects
         * the progress dialog, offset 0, the scroll to top and the empty-wall message.
         */
        private boolean isFirstLoad = true;

        public GetPostDoInBackground(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        /**
         * Runs on the UI thread before the request. It hides the empty message and empties the
         * page buffer, so the new page never contains rows from the last one.
         */
        protected void onPreExecute() {
            response = new WebResponse();
            no_data.setVisibility(View.GONE);
            if (temppostList.size() != 0) {
                temppostList.clear();
            }
            if (isFirstLoad)
                showProgressDialog(true);
            super.onPreExecute();
        }

        protected Void doInBackground(Void... arg0) {
            getWebserviceDetails();
            return null;
        }

        /**
         * The progress dialog is closed after showDetails. Both are skipped when the fragment is
         * no longer added.
         */
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        /**
         * The offset is 0 for a first load or pull-down, otherwise the current row count. For
         * example, 40 rows and a pull-up give "v2/publications/42/user?limit=20&offset=40".
         */
        public void getWebserviceDetails() {
            try {
                String request_url = "v2/publications/" + friendId + "/user?";
                if (isPulldown || isFirstLoad) {
                    request_url += "limit=20&offset=0";
                } else {
                    request_url += "limit=20&offset=" + postList.size();
                }

                response = BaseWebService.getInstance().get(request_url);

                switch (response.code) {
                    case 200:
                        // Only a 200 body is parsed into temppostList. Every other branch leaves
                        // the buffer empty, which showDetails treats as "no new rows".
                        parseJsonPostContents(response.content);
                        break;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String loginUrl;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {
                                loginUrl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }
                            switch (loginResponse.code) {
                                case 503:
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                case 200:
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;
                                case 401:
                                case 403:
                                case 404:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                case 1000:
                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // 0 does nothing, and there is no default branch, so codes other than those
                    // listed end quietly with the buffer empty.
                    case 0:
                        break;
                    case 1000:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * Turns each entry of the "publications" array into a Publications and appends it to
         * temppostList. Entries that DataParseUtils returns as null are skipped. A JSONException,
         * such as a missing "publications" key, is logged and rethrown to getWebserviceDetails,
         * which logs it again.
         */
        private void parseJsonPostContents(String content) throws JSONException {
            try {
                jsonobj = new JSONObject(content);
                JSONArray pubArray = jsonobj.getJSONArray("publications");
                for (int i = 0; i < pubArray.length(); i++) {
                    Publications postData = DataParseUtils.parsePublication(pubArray.getJSONObject(i));
                    if (postData != null) {
                        temppostList.add(postData);
                    }
                }
            } catch (JSONException e) {
                Logger.e(TAG, "JSONException", e);
                throw e;
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            displayInfo();
        }

        public void getFriendRelationship() {
            if (!isNeedUpdate) {
                return;
            }
            try {
                String request_url = "v2/" + getString(R.string.users_url) + "/" + friendId;
                WebResponse userResponse = BaseWebService.getInstance().get(request_url);
                switch (userResponse.code) {
                    case 200:
                        JSONObject resultJO = new JSONObject(userResponse.content);
                        if (resultJO.has("user")) {
                            JSONObject userJO = resultJO.getJSONObject("user");
                            if (userJO.has("friends")) {
                                totalFriends = userJO.getInt("friends");
                            }
                            if (userJO.has("fullname")) {
                                friendName = userJO.getString("fullname");
                            }
                            if (userJO.has("photo")) {
                                friendPhoto = BaseWebService.getBaseImageUrl() + userJO.getString("photo");
                            }
                            if (userJO.has("parameters")) {
                                JSONObject parametersJO = userJO.getJSONObject("parameters");
                                if (parametersJO.has("friend")) {
                                    friendShow = parametersJO.getBoolean("friend");
                                }
                            }
                            if (userJO.has("relation")) {
                                JSONObject relationJO = userJO.getJSONObject("relation");
                                if (relationJO.has("mutualFriends")) {
                                    mutualFriends = relationJO.getInt("mutualFriends");
                                }
                                if (relationJO.has("friendship")) {
                                    // friendship is either an object carrying a state or a plain boolean
                                    Object o = relationJO.get("friendship");
                                    if (o instanceof JSONObject) {
                                        JSONObject friendShipJO = relationJO.getJSONObject("friendship");
                                        if (friendShipJO.has("state")) {
                                            friendState = friendShipJO.getString("state");
                                        }
                                    } else if (o instanceof Boolean) {
                                        friendState = relationJO.getBoolean("friendship") ? "1" : "0";
                                    }
                                }
                            }
                        }
                        publishProgress();
                        break;
                    case 401:
                        break;
                    case 503:
                        break;
                    case 0:
                        break;
                    case 1000:
                        showToast(userResponse.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * Merges the page. Rows replace the list on a first load or pull-down and are appended on
         * pull-up, e.g. 20 rows plus a 20-row pull-up page gives 40. An empty page on a first load
         * clears the list and shows the empty message. An empty pull-down or pull-up leaves
         * postList untouched.
         */
        public void showDetails() {
            if (temppostList != null && temppostList.size() > 0) {
                if (isPulldown || isFirstLoad) {
                    if (postList != null)
                        postList.clear();
                }
                postList.addAll(temppostList);
                publicationAdapter.notifyDataSetChanged();
                // Only the first load scrolls back to the top, so paging keeps the user's
                // position.
                if (isFirstLoad)
                    publicationListView.setSelectionAfterHeaderView();
            } else if (isFirstLoad) {
                if (postList != null)
                    postList.clear();
                publicationAdapter.notifyDataSetChanged();
                no_data.setVisibility(View.VISIBLE);
            }

            // When isNeedUpdate is true, the header is rewritten with the same rules as
            // displayInfo: counts with their labels, and the add button only for state "0".
            if (isNeedUpdate) {
                total_friend_tv.setText(totalFriends + " " + getString(R.string.amis));
                mutual_friend_tv.setText(mutualFriends + " " + getString(R.string.friends_in_common));
                request_layout.setVisibility(View.VISIBLE);
                updateAddDeleteButton(friendState != null && friendState.equalsIgnoreCase("0") ? true : false);
            }

            Logger.i(TAG, "Show detail: onRefreshcomplete");
            // Ends the refresh animation every time, including after a first load that no pull
            // started.
            pull_to_refresh_publication_lv.onRefreshComplete();
        }
    }

    /**
     * Adapter over postList. Each row shows the author, text, date, location, media, sharing
     * targets, observation data and like and comment controls. Each row gets fresh click listeners
     * on every bind, so they act on the publication at that position.
     */
    public class PublicationAdapater extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        public PublicationAdapater(Context appContext) {
            this.context = appContext;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The count is read from postList directly, so changes to it show after the next
            // notifyDataSetChanged.
            return postList.size();
        }

        /**
         * Returns the position itself, not the publication. Code that needs the row data uses
         * postList.get(position).
         */
        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Shows the action menu for one publication as a drop-down under the row's settings icon.
         * The owner gets edit and delete. Other users get report and blacklist.
         */
        public void displayPopupWindow(final View anchorView, final ImageView ArrowView, final Publications pubs) {
            final PopupWindow popupWindow = new PopupWindow(mActivity);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.mur_popup_window, null);
            // The icon and anchor are highlighted while the menu is open. The dismiss listener
            // below restores both, whichever action closes the menu.
            ArrowView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
            anchorView.setBackgroundResource(R.drawable.group_round_popup_bg);
            view.setBackgroundResource(R.drawable.group_round_popup_bg);
            RelativeLayout rl_editer = (RelativeLayout) view.findViewById(R.id.rl_editer);
            RelativeLayout rl_supprimer = (RelativeLayout) view.findViewById(R.id.rl_supprimer);
            RelativeLayout rl_sigaler = (RelativeLayout) view.findViewById(R.id.rl_sigaler);
            RelativeLayout rl_blacklist = (RelativeLayout) view.findViewById(R.id.rl_blacklist);

            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is dismissed before the action runs, so the dismiss listener resets
                    // the row before any new screen or dialog opens.
                    popupWindow.dismiss();
                    switch (v.getId()) {
                        // Opens the editor for this publication over the wall, with the wall's
                        // group, hunt and origin.
                        case R.id.rl_editer:
                            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                            EditListFragment editFragment = EditListFragment.getInstance(pubs, groupObject, loungeObject, from);
                            ft.addToBackStack("EditListFragment");
                            ft.add(R.id.content_frame, editFragment, "EditListFragment").commit();
                            break;
                        // Deletion needs a non-cancelable yes/no dialog. Yes starts
                        // DeletePublication with execute(), that is on AsyncTask's default
                        // executor rather than the thread pool used by the other tasks.
                        case R.id.rl_supprimer:
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle(getResources().getString(R.string.app_name));
                            builder.setMessage(getString(R.string.delete_publication));
                            builder.setCancelable(false);
                            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new DeletePublication(pubs).execute();
                                }
                            });
                            builder.create().show();
                            break;
                        // The report dialog collects an explanation and hands it to
                        // SignalPostDoInBackround through postData.
                        case R.id.rl_sigaler:
                            new SignalezDialog(mActivity, new SignalezDialog.SignalezListener() {
                                @Override
                                public void postData(String message) {
                                    new SignalPostDoInBackround(pubs, message).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }, from).show();
                            break;
                        // The confirmation shows the owner's name in upper case. First name A and
                        // last name B give "A B". Only a last name gives " B", which trim turns
                        // into "B". A missing part contributes nothing.
                        case R.id.rl_blacklist:
                            String message = getString(R.string.add_blacklist_msg, ((pubs.getOwnerFirstName() != null ? pubs.getOwnerFirstName() : "")
                                    + (pubs.getOwnerLastName() != null ? " " + pubs.getOwnerLastName() : "")).trim().toUpperCase(Locale.getDefault()));
                            CommonMethods.showConfirmMessageYesNo(mActivity, getString(R.string.add_backlist_title), message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new AddBlacklistInBackround(pubs.getOwnerId(), mActivity, new AddBlacklistInBackround.AddBlacklistListener() {
                                        @Override
                                        public void finish(boolean success) {
                                            // After a successful blacklist, blacklist_update is
                                            // raised for other screens and this wall is left
                                            // through onBackPress.
                                            if (success) {
                                                PreferenceUtils.saveBoolean("blacklist_update", true, mActivity);
                                                onBackPress();
                                            }
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                            break;
                    }
                }
            };

            // Ownership is compared case-insensitively with the signed-in user id. The owner hides
            // report and blacklist, everyone else hides edit and delete.
            if (pubs.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                rl_sigaler.setVisibility(View.GONE);
                rl_blacklist.setVisibility(View.GONE);
            } else {
                rl_editer.setVisibility(View.GONE);
                rl_supprimer.setVisibility(View.GONE);
                rl_blacklist.setVisibility(View.VISIBLE);
            }

            rl_editer.setOnClickListener(listener);
            rl_supprimer.setOnClickListener(listener);
            rl_sigaler.setOnClickListener(listener);
            rl_blacklist.setOnClickListener(listener);

            setupViews(view, true);
            // set the inflated view as what we want to display
            popupWindow.setContentView(view);
            // The popup's own background is made fully transparent, so only the inflated view's
            // rounded background shows.
            popupWindow.getBackground().setAlpha(0);

            int width = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
            popupWindow.setWidth(width);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Outside-touchable and focusable together let a tap outside the popup dismiss it.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    anchorView.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                    ArrowView.setImageResource(R.drawable.group_ic_setting);
                }
            });

            // The popup's right edge is aligned with the anchor's right edge, inset by a 2.6 dp
            // margin. For example, width 300, anchor 60 and margin 7 give offsetX -247 and offsetY
            // 3.
            int margin = (int) Utils.convertDpToPixel(2.6f, mActivity);
            int offsetX = -width + anchorView.getMeasuredWidth() - margin;
            int offsetY = margin / 2;
            popupWindow.showAsDropDown(ArrowView, offsetX, offsetY);
        }

        /**
         * Binds one row by the view-holder pattern. Lookups, fonts and backgrounds happen only
         * when a row is first inflated. Every bind then sets text, visibility and listeners for
         * the publication at this position.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            if (view == null) {
                // Inflating with a null parent means the layout's root layout parameters are not
                // applied by the inflater.
                view = inflater.inflate(R.layout.publication_listiem1, null);
                viewHolder = new ViewHolder();
                viewHolder.like_layout = (RelativeLayout) view.findViewById(R.id.like_layout);
                viewHolder.publication_comment_layout = (RelativeLayout) view.findViewById(R.id.publication_comment_layout);
                viewHolder.user_name_tv = (TextView) view.findViewById(R.id.username_tv);
                viewHolder.desc_tv = (TextView) view.findViewById(R.id.desc_tv);
                viewHolder.date_tv = (TextView) view.findViewById(R.id.date_tv);
                viewHolder.address_tv = (TextView) view.findViewById(R.id.address_tv);
                viewHolder.latLon_tv = (TextView) view.findViewById(R.id.tv_geo);
                viewHolder.geo_layout = (LinearLayout) view.findViewById(R.id.layout_geolocation_address);
                viewHolder.geo_layout_lat_lon = (LinearLayout) view.findViewById(R.id.layout_geolocation);

                viewHolder.total_likes_tv = (TextView) view.findViewById(R.id.total_likes_tv);
                viewHolder.total_comments_tv = (TextView) view.findViewById(R.id.total_comments_tv);
                viewHolder.like_bottom_tv = (TextView) view.findViewById(R.id.like_bottom_tv);
                viewHolder.comment_bottom_tv = (TextView) view.findViewById(R.id.comment_bottom_tv);
                viewHolder.profile_image = (ImageView) view.findViewById(R.id.profile_image);
                viewHolder.like_image = (ImageView) view.findViewById(R.id.like_image);
                viewHolder.post_image = (ImageView) view.findViewById(R.id.post_image);
                viewHolder.play_btn = (ImageView) view.findViewById(R.id.play_btn);
                viewHolder.progressBar2 = (ProgressBar) view.findViewById(R.id.progressBar1);
                viewHolder.post_layout = (RelativeLayout) view.findViewById(R.id.post_layout);

                viewHolder.rl_setting_button = (LinearLayout) view.findViewById(R.id.rl_setting_button);
                viewHolder.setting_button = (ImageView) view.findViewById(R.id.setting_button);
                viewHolder.llMainContent = (LinearLayout) view.findViewById(R.id.second);

                viewHolder.ll_obs = (LinearLayout) view.findViewById(R.id.ll_obs);
                viewHolder.tv_obs = (TextView) view.findViewById(R.id.tv_obs);
                viewHolder.tv_share = (TextView) view.findViewById(R.id.tv_share);
                viewHolder.tv_groups_value = (TextView) view.findViewById(R.id.tv_groups_value);
                viewHolder.tv_hunts_value = (TextView) view.findViewById(R.id.tv_hunts_value);
                viewHolder.rl_group = (RelativeLayout) view.findViewById(R.id.rl_group);
                viewHolder.rl_hunts = (RelativeLayout) view.findViewById(R.id.rl_hunts);
                viewHolder.tv_groups = (TextView) view.findViewById(R.id.tv_groups);
                viewHolder.tv_hunts = (TextView) view.findViewById(R.id.tv_hunts);

                viewHolder.ll_obs_attachments = (LinearLayout) view.findViewById(R.id.ll_obs_attachments);
                viewHolder.ll_obs_content = (LinearLayout) view.findViewById(R.id.ll_obs_content);

                viewHolder.rl_federation = (RelativeLayout) view.findViewById(R.id.rl_federation);
                viewHolder.tv_federation_value = (TextView) view.findViewById(R.id.tv_federation_value);
                viewHolder.tv_federation = (TextView) view.findViewById(R.id.tv_federation);

                viewHolder.iconShare = (ImageView) view.findViewById(R.id.icon_share);
                viewHolder.txtShareTitle = (TextView) view.findViewById(R.id.share_title);

                viewHolder.rl_person = (RelativeLayout) view.findViewById(R.id.rl_person);
                viewHolder.tv_person = (TextView) view.findViewById(R.id.tv_person);
                viewHolder.tv_person_value = (TextView) view.findViewById(R.id.tv_person_value);

                viewHolder.btn_aller = (LinearLayout) view.findViewById(R.id.layout_button_aller);
                viewHolder.txtAller = (TextView) view.findViewById(R.id.aller_tv);

                viewHolder.btn_aller.setBackgroundResource(R.drawable.round_group_button_mur);
                viewHolder.like_layout.setBackgroundResource(R.drawable.round_group_button_mur);
                viewHolder.publication_comment_layout.setBackgroundResource(R.drawable.round_group_button_mur);

                // All texts get the regular font first, then selected labels are overridden, so
                // the overrides must come after overrideFonts.
                overrideFonts(view, roboto_regular);
                viewHolder.user_name_tv.setTypeface(roboto_bold);
                viewHolder.tv_person.setTypeface(roboto_bold);
                viewHolder.tv_federation.setTypeface(roboto_bold);
                viewHolder.txtAller.setTypeface(roboto_bold);

                viewHolder.like_bottom_tv.setTypeface(roboto_condensed);
                viewHolder.comment_bottom_tv.setTypeface(roboto_condensed);
                viewHolder.date_tv.setTypeface(roboto_light);
                viewHolder.address_tv.setTypeface(roboto_light);
                viewHolder.latLon_tv.setTypeface(roboto_light);
                // The holder is stored in the tag and read back from recycled rows in the else
                // branch.
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final Publications post = postList.get(position);
            String name = "", ownerFirstName, ownerLastName, userAddress, profile_url;
            int totalcomments = 0;
            ownerFirstName = post.getOwnerFirstName();
            ownerLastName = post.getOwnerLastName();
            userAddress = post.getAddress();
            profile_url = BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture();
            // A recycled row may come from a row whose menu was open, so the normal settings icon
            // is set again on each bind.
            viewHolder.setting_button.setImageResource(R.drawable.group_ic_setting);
            totalcomments = post.getTotalcomments();
            viewHolder.total_likes_tv.setText(String.valueOf(post.getLikesCount()));
            // Tapping the like count opens the likers list only when the count is above 0. The
            // list is always opened with FROM_GROUP and the wall's group.
            viewHolder.total_likes_tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (post.getLikesCount() > 0) {
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, LikesAmisFragment.getInstance(post.getPostId(), groupObject, null, NPConstants.FROM_GROUP), "LikesAmisFragment").commit();
                    }
                }
            });

            viewHolder.total_comments_tv.setText(String.valueOf(totalcomments));
            // The name is first name, then a space and the last name. Only a last name gives "
            // last". Neither gives "", which the check below shows as an empty label.
            if (ownerFirstName != null) {
                name = ownerFirstName;
            }

            if (ownerLastName != null) {
                name += " " + ownerLastName;
            }
            if (name != null && name.length() > 0) {
                viewHolder.user_name_tv.setText(name);
            } else {
                viewHolder.user_name_tv.setText("");
            }

            // Newlines become <br/> before Java escapes are undone and HTML is rendered.
            // LinkMovementMethod makes links in the text tappable, and a tap elsewhere on the text
            // opens the detail screen.
            if (post.getContent() != null) {
                String body = post.getContent().replaceAll("\n", "<br/>");
                viewHolder.desc_tv.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(body)));
                viewHolder.desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.desc_tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPostDetailScreen(post);
                    }
                });
            }

            // The avatar URL always starts with the image base, so it is loaded whenever it is not
            // the literal "null".
            if (profile_url.length() != 0 && profile_url != null && !profile_url.equals("null")) {
                imageLoader.displayImage(profile_url, viewHolder.profile_image, avatarOptions);
            }

            // Each tap starts a like or unlike for this publication. The choice is made inside the
            // task from isUserLike.
            viewHolder.like_layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (InternetConnection.isConnected(mActivity)) {
                        new LikeDoInBackround(post).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToastNoNetwork();
                    }
                }
            });

            viewHolder.rl_setting_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayPopupWindow(viewHolder.rl_setting_button, viewHolder.setting_button, post);
                }
            });

            // Media type "100" loads the path as an image. Any other type loads a thumbnail whose
            // extension is swapped for .jpeg, e.g. "v/clip.mp4" gives "v/clip.jpeg". A path with
            // no dot gets ".jpeg" appended. With no media path the media area is GONE.
            if (post.getMediaPath() != null && post.getMediaPath().length() > 0) {
                String post_url;
                if (post.getMediaType().equals("100")) {
                    post_url = BaseWebService.getBaseImageUrl() + post.getMediaPath();
                    viewHolder.post_layout.setVisibility(View.VISIBLE);
                    // The row's spinner shows while the image loads and is hidden on success,
                    // failure or cancel.
                    imageLoader.displayImage(post_url, viewHolder.post_image, options, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {
                            viewHolder.progressBar2.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                            viewHolder.progressBar2.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                            viewHolder.progressBar2.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(String arg0, View arg1) {
                            viewHolder.progressBar2.setVisibility(View.GONE);
                        }
                    });
                    // Image posts never show the play icon. Video posts show it only once their
                    // thumbnail has loaded.
                    viewHolder.play_btn.setVisibility(View.GONE);
                } else {
                    post_url = post.getMediaPath();
                    String baseUrl;
                    int dotIndex = post_url.lastIndexOf('.');
                    if (dotIndex >= 0) {
                        baseUrl = post_url.substring(0, dotIndex);
                    } else {
                        baseUrl = post_url;
                    }
                    post_url = baseUrl + ".jpeg";
                    post_url = BaseWebService.getBaseImageUrl() + post_url;
                    viewHolder.post_layout.setVisibility(View.VISIBLE);

                    imageLoader.displayImage(post_url, viewHolder.post_image, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {
                            viewHolder.progressBar2.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                            viewHolder.progressBar2.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                            viewHolder.progressBar2.setVisibility(View.GONE);
                            viewHolder.play_btn.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String arg0, View arg1) {
                            viewHolder.progressBar2.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                viewHolder.post_layout.setVisibility(View.GONE);
            }

            // An empty date or the literal "null" clears the date. A ParseException jumps to the
            // catch below, which also skips the location setup for that row.
            try {
                String date = post.getCreated();
                if (date != null && date.length() != 0 && !date.equals("null")) {
                    date = DateUtils.formatFrenchFullDate(DateUtils.sdf_input.parse(date));
                    viewHolder.date_tv.setText(date);
                } else {
                    viewHolder.date_tv.setText("");
                }

                // Both location rows are hidden first, so a recycled row shows them only when this
                // publication has coordinates.
                viewHolder.geo_layout.setVisibility(View.GONE);
                viewHolder.geo_layout_lat_lon.setVisibility(View.GONE);
                // Location is shown only when geolocation is "true" and both coordinates are
                // non-empty strings.
                if (post.getGeoLoc().equals("true") && post.getLati() != null && post.getLati().length() > 0 && post.getLongi() != null
                        && post.getLongi().length() > 0) {

                    // One listener opens the map for this publication from both the coordinates
                    // row and the address row.
                    OnClickListener listener = new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                            ViewMapFragment fragment = ViewMapFragment.createInstance(post, NPConstants.FROM_GROUP);
                            ft.addToBackStack(null);
                            ft.add(R.id.content_frame, fragment, "ViewMapFragment").commit();
                        }
                    };

                    String latlontext = "";
                    // Each coordinate is cut to 8 characters and left out when it is "0.0". For
                    // example, "48.8566140" and "2.3522219" give "Lat. 48.85661  Lng. 2.352221".
                    if (!TextUtils.isEmpty(post.getLati()) && !post.getLati().equals("0.0")) {
                        String lat = post.getLati();
                        if (lat.length() > 8) {
                            lat = lat.substring(0, 8);
                        }

                        latlontext += "Lat. " + lat;
                    }
                    if (!TextUtils.isEmpty(post.getLongi()) && !post.getLongi().equals("0.0")) {
                        String lon = post.getLongi();
                        if (lon.length() > 8) {
                            lon = lon.substring(0, 8);
                        }

                        latlontext += "  Lng. " + lon;
                    }

                    if (!TextUtils.isEmpty(latlontext)) {
                        viewHolder.latLon_tv.setText(latlontext);
                        viewHolder.geo_layout_lat_lon.setVisibility(View.VISIBLE);
                        viewHolder.geo_layout_lat_lon.setOnClickListener(listener);
                    } else {
                        viewHolder.geo_layout_lat_lon.setVisibility(View.GONE);
                    }

                    // A stored address is shown at once. Otherwise AddressLoader resolves it from
                    // the coordinates into address_tv and shows the row only when loading
                    // completes.
                    if (userAddress != null && userAddress.length() > 0) {
                        viewHolder.address_tv.setText(userAddress);
                        viewHolder.geo_layout.setOnClickListener(listener);
                        viewHolder.geo_layout.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.geo_layout.setVisibility(View.GONE);
                        addressloader.DisplayAddress(post.getLati(), post.getLongi(), viewHolder.address_tv, new AddressLoader.AddressLoadingListener() {

                            @Override
                            public void onLoadFailed() {
                                viewHolder.geo_layout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadCompleted() {
                                viewHolder.geo_layout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

            // The observation count is the number of receivers of the first observation, 0 when
            // there is none.
            int nb_obs = 0;
            ArrayList<Observation> obs = post.getObservation();
            if (obs != null && obs.size() > 0) {
                nb_obs = post.getObservation().get(0).listReceiver.size();
            }
            ArrayList<MesGroupItem> groups = post.getGroupes();
            ArrayList<MesLounges> hunts = post.getHunts();
            ArrayList<ShareUser> person = post.getUsers();

            // Groups are filtered through the inherited isAddGroupToList and stored back on the
            // publication, then the old list object is cleared, so later reads use the filtered
            // list.
            ArrayList<MesGroupItem> tempGroups = new ArrayList<>();
            for (MesGroupItem groupItem : groups) {
                if (isAddGroupToList(groupItem)) {
                    tempGroups.add(groupItem);
                }
            }
            post.setGroupes(tempGroups);
            groups.clear();
            groups = post.getGroupes();

            // Hunts are filtered through the inherited isAddAgendaToList the same way.
            ArrayList<MesLounges> tempHunts = new ArrayList<>();
            for (MesLounges lounge : hunts) {
                if (isAddAgendaToList(lounge)) {
                    tempHunts.add(lounge);
                }
            }
            post.setHunts(tempHunts);
            hunts.clear();
            hunts = post.getHunts();

            // The publication counts as unshared only when share is "0" and there are no groups,
            // hunts, users or observation receivers. Then the "not shared" title replaces all
            // sharing rows.
            if (post.getShare().equals("0") && (groups == null || groups.size() == 0) && (hunts == null || hunts.size() == 0)
                    && (person == null || person.size() == 0) && nb_obs == 0) {
                viewHolder.iconShare.setImageResource(R.drawable.ic_non_patageee);
                viewHolder.txtShareTitle.setVisibility(View.VISIBLE);
                viewHolder.txtShareTitle.setText(mActivity.getString(R.string.non_partagee));
                viewHolder.txtShareTitle.setTypeface(helevita_bold);
                viewHolder.tv_share.setVisibility(View.GONE);
                viewHolder.rl_group.setVisibility(View.GONE);
                viewHolder.rl_hunts.setVisibility(View.GONE);
                viewHolder.rl_person.setVisibility(View.GONE);
                viewHolder.rl_federation.setVisibility(View.GONE);
            } else {
                viewHolder.iconShare.setImageResource(R.drawable.ic_share_mur);
                viewHolder.txtShareTitle.setVisibility(View.GONE);
                viewHolder.tv_share.setVisibility(View.VISIBLE);

                // Share "1" shows label index 1 and "3" shows index 2. "0" hides the label, and
                // other values set no text.
                String[] shareArray = mActivity.getResources().getStringArray(R.array.publication_share_display);
                if (post.getShare().equals("0")) {
                    viewHolder.tv_share.setVisibility(View.GONE);
                } else if (post.getShare().equals("1")) {
                    viewHolder.tv_share.setText(shareArray[1]);
                } else if (post.getShare().equals("3")) {
                    viewHolder.tv_share.setText(shareArray[2]);
                }
                // User names are joined with ", " and no trailing separator, e.g. A, B and C give
                // "A, B, C". The users row is shown only when the result is non-empty.
                String txtPerson = "";
                if (person != null) {
                    int size = person.size();
                    for (int i = 0; i < size; i++) {
                        if (i == size - 1) {
                            txtPerson += person.get(i).name;
                        } else {
                            txtPerson += person.get(i).name + ", ";
                        }
                    }
                }

                if (!TextUtils.isEmpty(txtPerson)) {
                    viewHolder.tv_person_value.setText(txtPerson);
                    viewHolder.rl_person.setVisibility(View.VISIBLE);
                    viewHolder.tv_person.setText(mActivity.getString(R.string.txt_person, "(s)"));
                } else {
                    viewHolder.rl_person.setVisibility(View.GONE);
                }

                // Group names are joined the same way. groups is the filtered list set above.
                String txtGroups = "";

                int size = groups.size();
                for (int i = 0; i < size; i++) {
                    if (i == size - 1) {
                        txtGroups += groups.get(i).getGroupName();
                    } else {
                        txtGroups += groups.get(i).getGroupName() + ", ";
                    }
                }

                if (!TextUtils.isEmpty(txtGroups)) {
                    viewHolder.tv_groups_value.setText(txtGroups);
                    viewHolder.rl_group.setVisibility(View.GONE);
                    viewHolder.tv_groups.setText(mActivity.getString(R.string.txt_groupe, ""));
                } else {
                    viewHolder.rl_group.setVisibility(View.GONE);
                }

                // Hunt names are joined the same way from the filtered hunts.
                String txtHunts = "";
                size = hunts.size();
                for (int i = 0; i < size; i++) {
                    if (i == size - 1) {
                        txtHunts += hunts.get(i).getLoungeName();
                    } else {
                        txtHunts += hunts.get(i).getLoungeName() + ", ";
                    }
                }

                if (!TextUtils.isEmpty(txtHunts)) {
                    viewHolder.tv_hunts_value.setText(txtHunts);
                    viewHolder.rl_hunts.setVisibility(View.GONE);
                    viewHolder.tv_hunts.setText(mActivity.getString(R.string.txt_chasse, ""));
                } else {
                    viewHolder.rl_hunts.setVisibility(View.GONE);
                }
            }

            // Only the first observation is shown. Its receiver names build txtObs for the row
            // below, and its trees are joined with " / ", e.g. A, B gives "A / B".
            String txtObs = "";
            if (post.getObservation() != null && post.getObservation().size() > 0) {
                viewHolder.ll_obs.setVisibility(View.VISIBLE);
                viewHolder.ll_obs_content.setVisibility(View.VISIBLE);
                Observation ob = post.getObservation().get(0);
                ArrayList<Receiver> receiver = ob.listReceiver;

                int size = receiver.size();
                for (int i = 0; i < size; i++) {
                    if (i == size - 1) {
                        txtObs += receiver.get(i).name;
                    } else {
                        txtObs += receiver.get(i).name + ", ";
                    }
                }

                String txtTree = "";
                size = ob.trees.size();
                for (int i = 0; i < size; i++) {
                    if (i == size - 1) {
                        txtTree += ob.trees.get(i);
                    } else {
                        txtTree += ob.trees.get(i) + " / ";
                    }
                }

                // The observation block shows only when the tree text is non-empty. The attachment
                // views are removed before being rebuilt, so recycled rows do not pile up old
                // ones.
                if (!TextUtils.isEmpty(txtTree)) {
                    viewHolder.tv_obs.setText(txtTree);
                    if (ob.attachments.size() > 0) {
                        viewHolder.ll_obs_content.removeAllViews();
                        viewHolder.ll_obs_attachments.setVisibility(View.VISIBLE);
                        // Each attachment entry becomes a bold TextView from the obs_group format,
                        // with the key and value as its two arguments.
                        for (Map.Entry<String, String> entry : ob.attachments.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            TextView tv = new TextView(mActivity);
                            tv.setText(Html.fromHtml(mActivity.getString(R.string.obs_group, key, value)));
                            tv.setTypeface(helevita_bold);
                            viewHolder.ll_obs_content.addView(tv);
                        }
                    } else
                        viewHolder.ll_obs_attachments.setVisibility(View.GONE);
                } else {
                    viewHolder.ll_obs.setVisibility(View.GONE);
                    viewHolder.ll_obs_content.setVisibility(View.GONE);
                }
            } else {
                viewHolder.ll_obs.setVisibility(View.GONE);
                viewHolder.ll_obs_content.setVisibility(View.GONE);
            }

            // The receiver names from the observation fill this row. It is hidden when there are
            // none.
            if (!TextUtils.isEmpty(txtObs)) {
                viewHolder.tv_federation_value.setText(txtObs);
                viewHolder.rl_federation.setVisibility(View.VISIBLE);
            } else {
                viewHolder.rl_federation.setVisibility(View.GONE);
            }
            // The row, the comment count and the main content all open the detail screen through
            // startPostDetailScreen.
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPostDetailScreen(post);
                }
            };
            view.setOnClickListener(listener);
            viewHolder.total_comments_tv.setOnClickListener(listener);
            viewHolder.llMainContent.setOnClickListener(listener);
            // The comment button opens PublicationDetail with the flag true and FROM_GROUP, not
            // the detail screen used by the rest of the row.
            viewHolder.publication_comment_layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PublicationDetail detailPublicationFragment = PublicationDetail.getInstance(post, groupObject, null, NPConstants.FROM_GROUP, true);
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, detailPublicationFragment, "DetailFragment").commit();
                }
            });

            // Image posts open the photo viewer with image, avatar, name and date. Video posts
            // open VideoActivity. The video URL replaces every "resize" in the path with "mp4" and
            // swaps the extension for .mp4, e.g. "a/resize/b.jpg" becomes "a/mp4/b.mp4".
            viewHolder.post_layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (post.getMediaType().equals("100")) {
                        String fName = post.getOwnerFirstName();
                        String lName = post.getOwnerLastName();
                        if (TextUtils.isEmpty(fName)) {
                            fName = "";
                        }
                        // The full name is "first last" when a last name exists, otherwise the
                        // first name, which is "" when missing.
                        String full_name = (!TextUtils.isEmpty(lName)) ? (fName + " " + lName) : fName;
                        Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                        intent.putExtra("postImgUrl", BaseWebService.getBaseImageUrl() + post.getMediaPath());
                        intent.putExtra("profileImgUrl", BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture());
                        intent.putExtra("fullName", full_name);
                        intent.putExtra("createdDate", post.getCreated());
                        startActivity(intent);
                    } else {
                        String media_video_path = post.getMediaPath().replace("resize", "mp4");
                        int dotIndex = media_video_path.lastIndexOf('.');
                        if (dotIndex >= 0) {
                            media_video_path = media_video_path.substring(0, dotIndex);
                        }
                        media_video_path += ".mp4";
                        String videoUrl = BaseWebService.getBaseImageUrl() + media_video_path;
                        Logger.i("VIDEO_URL", videoUrl);
                        Intent intent = new Intent(mActivity, VideoActivity.class);
                        intent.putExtra("url", videoUrl);
                        startActivity(intent);
                    }
                }
            });

            // The go-there button appears only for geolocated publications, compared
            // case-insensitively here.
            if (post.getGeoLoc().equalsIgnoreCase("true")) {
                viewHolder.btn_aller.setVisibility(View.VISIBLE);
                viewHolder.btn_aller.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAllerDialog(post, NPConstants.FROM_GROUP);
                    }
                });
            } else {
                viewHolder.btn_aller.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Holds the row's child views so recycled rows skip findViewById. It is filled once per
         * inflated row and stored as the view tag.
         */
        class ViewHolder {
            RelativeLayout like_layout, publication_comment_layout, post_layout;
            TextView user_name_tv, total_likes_tv, like_bottom_tv, comment_bottom_tv, total_comments_tv, date_tv, desc_tv, address_tv, latLon_tv;
            LinearLayout layout_status;
            ImageView profile_image, like_image, post_image, play_btn;
            LinearLayout llMainContent;
            ProgressBar progressBar2;
            LinearLayout rl_setting_button;
            ImageView setting_button;
            LinearLayout geo_layout, geo_layout_lat_lon;
            LinearLayout ll_obs_attachments, ll_obs_content;

            TextView tv_obs, tv_share, tv_groups, tv_groups_value, tv_hunts, tv_hunts_value;
            RelativeLayout rl_group, rl_hunts;
            LinearLayout ll_obs, btn_aller;

            RelativeLayout rl_federation;
            TextView tv_federation_value, tv_federation;

            TextView txtShareTitle;
            ImageView iconShare;

            RelativeLayout rl_person;
            TextView tv_person, tv_person_value, txtAller;
        }
    }

    /**
     * Opens the filter screen above this wall on the back stack, after the base behaviour.
     */
    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        FilterFragment fragment_filter = new FilterFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fragment_filter, "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the settings screen above this wall on the back stack, after the base behaviour.
     */
    @Override
    public void callSettingFragment() {
        super.callSettingFragment();
        SettingFragment fragment_setting = new SettingFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fragment_setting, "SettingFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Exactly one of the two buttons is visible at a time. true shows add, false shows remove.
     */
    public void updateAddDeleteButton(boolean flag) {
        if (flag) {
            rl_add_friend.setVisibility(View.VISIBLE);
            rl_delete_friend.setVisibility(View.GONE);
        } else {
            rl_add_friend.setVisibility(View.GONE);
            rl_delete_friend.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the post detail with the wall's group, hunt and origin, unless isSearch is set.
     */
    private void startPostDetailScreen(Publications post) {
        if (!isSearch) {
            PostDetaiFragment detailPostFragment = PostDetaiFragment.getInstance(post, groupObject, loungeObject, from, false);
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ft.add(R.id.content_frame, detailPostFragment, "DetailFragment").commit();
        }
    }

    /**
     * Starts the first load with the progress dialog. Offline it shows the no-network alert
     * instead and the list stays empty.
     */
    private void loadData() {
        if (InternetConnection.isConnected(mActivity)) {
            new GetPostDoInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showAlertNoNetwork(mActivity, true);
        }
    }

    /**
     * Redraws the rows from postList. The null check covers a call before onCreateView has created
     * the adapter.
     */
    public void updateview() {
        if (publicationAdapter != null) {
            publicationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Likes or unlikes one publication on the server, depending on isUserLike, then updates the
     * row from the count the server returns.
     */
    private class LikeDoInBackround extends AsyncTask<Void, Void, Void> {
        Publications post;
        JSONObject jsonobj;
        WebResponse response;
        WebResponse loginResponse;

        public LikeDoInBackround(Publications postobj) {
            this.post = postobj;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
            super.onPostExecute(result);
        }

        /**
         * A post not yet liked is sent as a POST to v2/publications/{id}/likes. A liked post is
         * sent as a DELETE to the unlike URL. The re-login retry reruns this method, so the same
         * choice is made again.
         */
        public void getWebserviceDetails() {
            try {
                if (!post.isUserLike()) {
                    String request_url = "v2/" + getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.v2_likes_url);
                    response = BaseWebService.getInstance().post(request_url, null);
                } else {
                    String request_url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.delete_like_url);
                    response = BaseWebService.getInstance().delete(request_url);
                }
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String url;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            switch (loginResponse.code) {
                                case 503:
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                case 200:
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;
                                case 401:
                                case 403:
                                case 404:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                case 1000:
                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 1000:
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * The count is changed only when it moved the expected way. For example, 5 likes and not
         * liked, with 6 returned, sets 6 and liked. A returned 5 changes nothing. The same object
         * is removed and reinserted at its index. If it is no longer listed, indexOf gives -1 and
         * add throws, which the catch logs.
         */
        public void runPostExecute() {
            if (!isAdded()) {
                return;
            }
            try {
                if (response.code == 200) {
                    jsonobj = new JSONObject(response.content);
                    if (!post.isUserLike()) {
                        if (jsonobj.has("likes")) {
                            int likesCount = jsonobj.getInt("likes");
                            if (post.getLikesCount() < likesCount) {
                                Publications newobj = post;
                                int index = postList.indexOf(post);
                                postList.remove(post);
                                newobj.setLikesCount(likesCount);
                                newobj.setIsUserlike(true);
                                postList.add(index, newobj);
                                publicationAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        if (jsonobj.has("likes")) {
                            int likesCount = jsonobj.getInt("likes");
                            if (post.getLikesCount() > likesCount) {
                                Publications newobj = post;
                                int index = postList.indexOf(post);
                                postList.remove(post);
                                newobj.setLikesCount(likesCount);
                                newobj.setIsUserlike(false);
                                postList.add(index, newobj);
                                publicationAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
    }

    /**
     * Deletes one publication on the server. On 200 it removes the publication from postList and
     * from the local PublicationDB.
     */
    class DeletePublication extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private Publications publications;
        private WebResponse loginResponse;

        public DeletePublication(Publications publications) {
            this.publications = publications;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                // DELETE on getpublications_url/{id}, with the same 401, 503 and toast handling as
                // the other tasks.
                String request_url = getString(R.string.getpublications_url) + "/" + publications.getPostId();
                response = BaseWebService.getInstance().delete(request_url);
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String url;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            switch (loginResponse.code) {
                                case 503:
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                case 200:
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;
                                case 401:
                                case 403:
                                case 404:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                case 1000:
                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 1000:
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isAdded()) {
                showProgressDialog(false);
                // The local database row is deleted by the numeric id, so a non-numeric post id
                // throws NumberFormatException here, after the row has already left the list.
                if (response.code == 200) {
                    postList.remove(publications);
                    publicationAdapter.notifyDataSetChanged();
                    PublicationDB.getInstance().delete(Integer.parseInt(publications.getPostId()));
                }
            }
        }
    }

    /**
     * Reports one publication with the user's explanation. On 200 it marks the publication as
     * reported and redraws the list.
     */
    private class SignalPostDoInBackround extends AsyncTask<Void, Void, Void> {
        Publications post;
        JSONObject jsonObj;
        WebResponse response;
        String content;
        WebResponse loginResponse;

        public SignalPostDoInBackround(Publications postobj, String content) {
            this.post = postobj;
            this.content = content;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {
            try {
                String request_url = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.signal_url);
                JSONObject JSONObjectParam = new JSONObject();
                JSONObject JSONObjectPost = new JSONObject();

                // The request body is {"publication":{"explanation":message}}.
                JSONObjectPost.put("explanation", content);
                JSONObjectParam.put("publication", JSONObjectPost);
                response = BaseWebService.getInstance().post(request_url, JSONObjectParam.toString());

                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String url;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            switch (loginResponse.code) {
                                case 503:
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                case 200:
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;
                                case 401:
                                case 403:
                                case 404:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                case 1000:
                                default:
                                    showToast(loginResponse.content);
                                    break;
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    case 1000:
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        /**
         * Only a 200 marks the publication reported. Failures were already reported by the request
         * branch.
         */
        public void runPostExecute() {
            if (response.code == 200) {
                post.setReported(true);
                publicationAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Opens the group agenda. When more than two entries are on the back stack, one is popped
     * first, so repeated switches do not keep stacking screens. Admin means the signed-in user id
     * equals the group owner id as text.
     */
    @Override
    protected void showAgendaTab() {
        Bundle myBundle = new Bundle();
        myBundle.putInt("groupID", groupObject.getGroupID());
        myBundle.putString("from", "GroupMur");
        myBundle.putParcelable(GROUP_ITEM, groupObject);
        myBundle.putBoolean("isAdmin", (PreferenceManager.getUserId(mActivity).equalsIgnoreCase(groupObject.getOwnerId() + "")) ? true : false);
        myBundle.putInt("TotalGroup", TotalMyGroup);

        FragmentManager fm = mActivity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 2) {
            fm.popBackStack();
        }

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupAgendaFragment groupAgendaFragment = new GroupAgendaFragment();
        groupAgendaFragment.setArguments(myBundle);
        ft.add(R.id.content_frame, groupAgendaFragment, "GroupAgendaFragment");
        ft.addToBackStack("GroupAgendaFragment");
        ft.commit();
    }

    /**
     * Opens the map for the hunt when the wall came from a hunt, otherwise for the group. Before
     * adding it, clearMapInstance is called on any fragment found by the tag GroupMapFragment.
     */
    @Override
    protected void showCarteTab() {
        if (from == NPConstants.FROM_CHASSE) {
            Bundle chasseBundle = new Bundle();
            chasseBundle.putInt("chasseID", loungeObject.getLoungeId());
            chasseBundle.putString("from", "GroupMur");
            chasseBundle.putParcelable("chasseObject", loungeObject);
            chasseBundle.putBoolean("isAdmin", (loungeObject != null) && (loungeObject.getIsAdmin() == 1));

            ChasseMapFragment groupMapFragment = (ChasseMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
            if (groupMapFragment != null) {
                groupMapFragment.clearMapInstance();
            }

            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            groupMapFragment = new ChasseMapFragment();
            groupMapFragment.setArguments(chasseBundle);
            ft.add(R.id.content_frame, groupMapFragment, "ChasseMapFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            Bundle myBundle = new Bundle();
            myBundle.putInt("groupID", groupObject.getGroupID());
            myBundle.putString("from", "GroupMur");
            myBundle.putParcelable(GROUP_ITEM, groupObject);
            myBundle.putBoolean("isAdmin", (groupObject != null) && (groupObject.getIsAdmin() == 1));
            myBundle.putInt("TotalGroup", TotalMyGroup);

            GroupMapFragment groupMapFragment = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
            if (groupMapFragment != null) {
                groupMapFragment.clearMapInstance();
            }

            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            groupMapFragment = new GroupMapFragment();
            groupMapFragment.setArguments(myBundle);
            ft.add(R.id.content_frame, groupMapFragment, "GroupMapFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Opens the group chat. It puts the inherited groupID and the group under the key
     * "groupObject", not under GROUP_ITEM like the other group screens.
     */
    @Override
    protected void showGroupChat() {
        super.showGroupChat();
        Bundle myBundle = new Bundle();
        myBundle.putInt("groupID", groupID);
        myBundle.putString("from", "GroupMur");
        myBundle.putParcelable("groupObject", groupObject);
        myBundle.putBoolean("isAdmin", (groupObject != null) && (groupObject.getIsAdmin() == 1));

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupChatFragment chatFragment = new GroupChatFragment();
        chatFragment.setArguments(myBundle);
        ft.add(R.id.content_frame, chatFragment, "GroupChatFragment").addToBackStack(null).commit();
    }

    /**
     * Opens the group settings with the group, its id and the inherited group total. isAdmin is
     * true only when the group exists and its admin flag is 1.
     */
    @Override
    protected void showInsideGroupSetting() {
        Bundle myBundle = new Bundle();
        myBundle.putInt("groupID", groupObject.getGroupID());
        myBundle.putString("from", "GroupMur");
        myBundle.putParcelable(GROUP_ITEM, groupObject);
        myBundle.putBoolean("isAdmin", (groupObject != null) && (groupObject.getIsAdmin() == 1));
        myBundle.putInt("TotalGroup", TotalMyGroup);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        GroupSettings settingFragment = new GroupSettings();
        settingFragment.setArguments(myBundle);
        ft.add(R.id.content_frame, settingFragment, "GroupSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the hunt discussion. When more than two entries are on the back stack, one is popped
     * first, as in showAgendaTab.
     */
    @Override
    protected void showDiscussion() {
        Bundle myBundle = new Bundle();
        myBundle.putInt("chasseID", loungeObject.getLoungeId());
        myBundle.putString("from", "GroupMur");
        myBundle.putParcelable("chasseObject", loungeObject);
        myBundle.putBoolean("isAdmin", (loungeObject != null) && (loungeObject.getIsAdmin() == 1));
        myBundle.putInt("TotalMyChasse", TotalMyChasse);

        FragmentManager fm = mActivity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 2) {
            fm.popBackStack();
        }

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment chatFragment = new ChasseDiscussionFragment();
        chatFragment.setArguments(myBundle);
        ft.add(R.id.content_frame, chatFragment, "ChasseDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opens the hunt settings with the hunt, its id, the admin flag and the inherited hunt total.
     */
    @Override
    protected void showInsideChasseSetting() {
        Bundle myBundle = new Bundle();
        myBundle.putInt("chasseID", loungeObject.getLoungeId());
        myBundle.putString("from", "GroupMur");
        myBundle.putParcelable("chasseObject", loungeObject);
        myBundle.putBoolean("isAdmin", (loungeObject != null) && (loungeObject.getIsAdmin() == 1));
        myBundle.putInt("TotalMyChasse", TotalMyChasse);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseSettings groupSettings = new ChasseSettings();
        groupSettings.setArguments(myBundle);
        ft.add(R.id.content_frame, groupSettings, "ChasseSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Admin here means the subscriber access equals MesGroupItem.ADMIN_ACCESS. Admins get the
     * member management screen, others the read-only info screen, each with the same bundle.
     */
    @Override
    protected void showMembers() {
        Bundle myBundle = new Bundle();
        myBundle.putInt("chasseID", loungeObject.getLoungeId());
        myBundle.putString("from", "GroupMur");
        myBundle.putParcelable("chasseObject", loungeObject);
        boolean isAdmin = loungeObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS ? true : false;
        myBundle.putBoolean("isAdmin", isAdmin);
        myBundle.putInt("TotalMyChasse", TotalMyChasse);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        if (isAdmin) {
            ChasseMembersManagement chasseMembersManagement = new ChasseMembersManagement();
            chasseMembersManagement.setArguments(myBundle);
            ft.add(R.id.content_frame, chasseMembersManagement, "ChasseMembersManagement");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            ChasseNonAdminInfoFragment chasseNonAdminInfoFragment = new ChasseNonAdminInfoFragment();
            chasseNonAdminInfoFragment.setArguments(myBundle);
            ft.add(R.id.content_frame, chasseNonAdminInfoFragment, "ChasseNonAdminInfoFragment");
            ft.addToBackStack(null);
            ft.commit();
        }

    }

    /**
     * When the wall was opened from the friends screen, the friends toolbar colour and title are
     * set back as this fragment detaches.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (from == NPConstants.FROM_AMIS) {
            setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);
        }
    }
}
