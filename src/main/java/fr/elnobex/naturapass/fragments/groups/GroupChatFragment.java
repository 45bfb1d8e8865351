/*
 * Shows one group's chat in a pull-to-refresh list, lets the user post, delete and receive
 * messages, and keeps a per-group JSON cache file alongside the server endpoints under
 * "v2/albums/<groupID>". Once the fragment's arguments are parsed, the posting lock is set and
 * loadData starts GetDiscussionDoInBackround, which shows the cached messages first and then
 * fetches 20 messages from the server. Posting goes through SendMessageDoInBackround when online;
 * offline, a PendingPublication is queued in the content provider and a sync is triggered. Socket
 * events append other users' messages and lock or unlock posting. The background tasks and socket
 * listeners all read and write the shared discussionList, which the adapter renders.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Discussion;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.SyncUtils;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner tasks and listeners have no state of their own beyond one request: they read and write
 * the fields below, plus groupID and groupObject, which are assigned in the onViewCreated argument
 * callback.
 */
public class GroupChatFragment extends BaseFragment {

    /**
     * Room name emitted by attemptLogin; when it is still empty at initSocketIO time,
     * GetLoungeTagInBackround fetches it from the group endpoint and joins afterwards.
     */
    private String groupTag = null;
    private EditText comment_editext;
    /**
     * Snapshot of the input text taken at click time; postMessage and the background thread of
     * SendMessageDoInBackround read this copy rather than the EditText.
     */
    private String postCommentText = "";
    private ImageButton envoyer_tv;
    /**
     * Starts as an empty string so isFromDiscussion returns false until the "from" argument is
     * read.
     */
    private String from = "";
    private PullToRefreshListView mPullToRefreshDiscussionListView;
    private DiscussionListAdapter discussionListAdapter;
    private ListView discussionListView;
    /**
     * Holds the page most recently produced by parseData; runPostExecute merges it into
     * discussionList on the UI thread.
     */
    private ArrayList<Discussion> tempDiscussionList = new ArrayList<>();
    /**
     * Backing list of the adapter, sorted by created time after every load. It is changed on the
     * UI thread; the background thread reads only its size, to compute the paging offset.
     */
    private ArrayList<Discussion> discussionList = new ArrayList<>();
    /**
     * Read from the arguments; when true, change-allow socket events are ignored and the admin
     * never gets locked out by them.
     */
    private boolean isAdmin = false;
    /**
     * Built from groupID in the argument callback; stays empty until then, so every cache read and
     * write depends on that callback having run.
     */
    private String mCacheFileName = "";
    /**
     * Set by the refresh listener before a task starts. True (pull down) requests the page at
     * offset = current list size and keeps existing rows; false (pull up) reloads offset 0 and
     * replaces the list.
     */
    private boolean isPulldown = false;

    private String currentUserID = "";

    private RelativeLayout rlTitle;
    private TextView group_name;

    private Socket mSocket;
    /**
     * True only when this fragment created the socket itself; destroySocketIO then disconnects it,
     * while a socket borrowed from the activity stays connected.
     */
    private boolean isNeedToReleaseSocket = false;

    private DisplayImageOptions options;

    /**
     * Id of the first row after the first load that was not a pull-down; recorded once and
     * compared in onDetach.
     */
    private String lastDiscussionID = "";

    /**
     * When true, the send click does nothing. It is set by the group flags, by a 403 on send, or
     * by a change-allow event, and cleared only by a change-allow event.
     */
    private boolean isLocked = false;

    /**
     * Formats the pull-to-refresh "last updated" label on a 12-hour clock with an AM/PM marker,
     * e.g. "03-05-2016 02:15 PM".
     */
    SimpleDateFormat sdf;

    public GroupChatFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the input bar stays visible
        // above it.
        mActivity.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private View rootView;

    private InputMethodManager imm;

    /**
     * Inflates the chat layout, hides the tab bar and title (onResume reveals the title for
     * discussion entry points), prepares avatar options and wires the refresh, send and focus
     * listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.group_chat_layout, container, false);
        rootView.findViewById(R.id.tab_bar).setVisibility(View.GONE);

        group_name = ((TextView) rootView.findViewById(R.id.group_name));

        rlTitle = (RelativeLayout) rootView.findViewById(R.id.rl_title);
        rlTitle.setVisibility(View.GONE);
        imm = (InputMethodManager) mActivity.getSystemService(Service.INPUT_METHOD_SERVICE);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
        // Round avatar with the same placeholder while loading, for an empty URI and on failure;
        // cached in memory and on disk. RGB_565 uses two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle)
                .displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true)
                .cacheInMemory(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // Must run before the listeners below are attached, because it assigns
        // mPullToRefreshDiscussionListView, envoyer_tv and comment_editext.
        initialiseDiscussionView();


        // Mode BOTH sends both gestures here; they differ only in the isPulldown value the task
        // reads to pick the offset and the merge behaviour.
        mPullToRefreshDiscussionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPulldown = true;
                refreshView(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPulldown = false;
                refreshView(refreshView);
            }

            // Stamps the label, then either starts a non-first load (no progress dialog, no cache
            // read) or, when offline, ends the refresh at once so the spinner does not keep
            // spinning.
            public void refreshView(PullToRefreshBase<ListView> refreshView) {
                String label = sdf.format(new Date());
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                if (InternetConnection.isConnected(mActivity)) {
                    new GetDiscussionDoInBackround(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    refreshView.onRefreshComplete();
                    showToastNoNetwork();
                }
            }
        });
        envoyer_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                postCommentText = comment_editext.getText().toString();
                // An empty field or a locked chat sends nothing, and the typed text stays in the
                // field.
                if (!TextUtils.isEmpty(postCommentText) && !isLocked) {
                    postMessage();
                }
            }
        });

        // A click and a touch-down both restore the cursor and focus, so the field responds even
        // while the cursor is hidden.
        comment_editext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();
            }
        });
        comment_editext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    comment_editext.setCursorVisible(true);
                    comment_editext.requestFocus();
                }
                // Returning false lets the EditText still handle the touch itself, placing the
                // cursor and opening the keyboard.
                return false;
            }
        });
        setupViews(rootView, true);
        return rootView;
    }

    /**
     * Chooses the toolbar title from the entry point. rlTitle becomes visible only for the two
     * discussion screens and otherwise stays gone, as set in onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        int title;
        // Uses the "from" value read in onViewCreated, which runs before onResume.
        if (isFromDiscussion()) {
            title = R.string.discussion;
            rlTitle.setVisibility(View.VISIBLE);
        } else {
            title = R.string.group1;
        }

        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, title);
    }

    /**
     * Reads the arguments, resolves the group through parseArguments and starts the first load
     * only inside its completion callback; the socket is set up right after the call, whether or
     * not the callback has delivered groupTag yet.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            from = getArguments().getString("from");
            parseArguments(1, new GetObjectListener() {
                @Override
                public void onCompleted(String json) {
                    // A null json skips the parse; the steps below then use whatever groupObject
                    // already holds.
                    if (json != null) {
                        parseObject(1, json);
                    }

                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        groupTag = groupObject.getGroupTag();
                        // The cache name depends on groupID, so it must be set before loadData,
                        // which reads the cache in its first phase.
                        mCacheFileName = getString(R.string.group_chat_cache_file, groupID);

                        group_name.setText(groupObject.getGroupName());
                        if (groupObject != null) {
                            // Because getIsAdmin() == 0 is also required, this reduces to
                            // allowShowChat == 1 and allowAddChat == 0. Example: admin 0, show 1,
                            // add 0 locks the chat; any admin value of 1 never locks it.
                            if (
                                    (groupObject.getIsAdmin() == 1 || groupObject.getAllowshowChat() == 1)
                                            &&
                                            groupObject.getAllowAddChat() == 0 && groupObject.getIsAdmin() == 0) {
                                isLocked = true;
                                comment_editext.setHint(R.string.chasses_chat_hint_limit_chat);
                                comment_editext.setEnabled(!isLocked);
                                envoyer_tv.setImageResource(R.drawable.chasse_send_post_disabled);
                            }
                        }
                    }
                    // Called whether or not groupObject was found, so a first load always follows
                    // a completed argument parse.
                    loadData();
                }

                // On failure nothing is loaded and the list stays empty.
                @Override
                public void onFailed(String error) {

                }
            });
        }
        handleInsideGroupHeaderBar(rootView);
        setActiveInsideGroupBar(3);

        // Read before the socket starts so onNewMessage can skip the current user's own messages,
        // which the send path already adds.
        currentUserID = PreferenceManager.getUserId(mActivity);
        // Socket IO
        initSocketIO();
    }


    /**
     * Online, the message is sent in the background. Offline, the field is cleared, a
     * PendingPublication with a random UUID is queued for sync, the message is shown locally right
     * away and added to the front of the cached array.
     */
    public void postMessage() {
        if (InternetConnection.isConnected(mActivity)) {
            new SendMessageDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToast(R.string.send_message_without_network);
            comment_editext.setText("");

            PendingPublication pendingPublication = new PendingPublication();
            String generateId = UUID.randomUUID().toString();
            pendingPublication.setId(generateId);
            // The queued copy is emoji-encoded like the online request body, while the row shown
            // locally keeps the raw typed text.
            pendingPublication.setContent(EmojiTextUtils.encodeEmoji(postCommentText));
            pendingPublication.setType("GROUP_CHAT_MESSAGE_TYPE");
            pendingPublication.setCreatedTime(DateUtils.getCurrentFrDateTime());
            // Concatenation turns the int groupID into the string the publication expects.
            pendingPublication.setPublicationGroup("" + groupID);

            savePendingMessage(pendingPublication);

            Discussion discussion = new Discussion();
            discussion.setContent(postCommentText);
            discussion.setOwnerId(PreferenceManager.getUserId(mActivity));
            discussion.setCreated(pendingPublication.getCreatedTime());
            discussion.setOwnerId(PreferenceManager.getUserId(mActivity));
            discussion.setOwnerFullName(PreferenceManager.getFirstName(getActivity()) + " " + PreferenceManager.getLastName(getActivity()));
            discussion.setOwnerUserTag(PreferenceManager.getUsertag(getActivity()));
            discussion.setOwnerProfilePicture(PreferenceManager.getProfilePhoto(mActivity));
            // Appended at the end, where runPostExecute's ascending sort puts the newest rows.
            discussionList.add(discussion);
            discussionListAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();

            // Rebuilds the cache as the new entry followed by all old entries, e.g. [A, B] becomes
            // [N, A, B]. Order inside the file does not matter, because every load re-sorts by
            // created time.
            String json = loadCommonJsonFile(mCacheFileName);
            try {
                JSONObject mainJsonObj = new JSONObject();
                JSONObject messageObject = new JSONObject();
                messageObject.put("content", discussion.getContent());
                messageObject.put("created", discussion.getCreated());
                // Offline entries carry the generated UUID under "guid", since there is no server
                // id yet.
                messageObject.put("guid", generateId);

                JSONObject ownerObject = new JSONObject();
                ownerObject.put("id", discussion.getOwnerId());
                ownerObject.put("usertag", discussion.getOwnerUserTag());
                ownerObject.put("fullname", discussion.getOwnerFullName());
                ownerObject.put("profilepicture", discussion.getOwnerProfilePicture());
                messageObject.put("owner", ownerObject);
                mainJsonObj.put("message", messageObject);

                if (mainJsonObj.has("message")) {
                    JSONObject message = mainJsonObj.getJSONObject("message");
                    JSONObject newMainJsonObject = new JSONObject();
                    JSONArray messages = new JSONArray();
                    messages.put(message);

                    if (!TextUtils.isEmpty(json)) {
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.has("messages")) {
                            JSONArray array = jsonObject.getJSONArray("messages");
                            for (int i = 0; i < array.length(); i++) {
                                messages.put(array.getJSONObject(i));
                            }
                        }
                    }
                    newMainJsonObject.put("messages", messages);
                    writeCommonJsonfile(mCacheFileName, newMainJsonObject.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Removes the socket listeners with the view, so later events stop reaching the released
     * widgets.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroySocketIO();
    }

    /**
     * Finds the list, send button and input, and attaches the adapter. The adapter reads
     * discussionList directly, so changes to that list appear after notifyDataSetChanged.
     */
    public void initialiseDiscussionView() {
        mPullToRefreshDiscussionListView = (PullToRefreshListView) rootView.findViewById(R.id.discussionListView);
        envoyer_tv = (ImageButton) rootView.findViewById(R.id.btn_messenger_send);
        comment_editext = (EditText) rootView.findViewById(R.id.comment_ediitext);

        discussionListView = mPullToRefreshDiscussionListView.getRefreshableView();
        mPullToRefreshDiscussionListView.setShowIndicator(false);
        mPullToRefreshDiscussionListView.setMode(PullToRefreshBase.Mode.BOTH);
        discussionListAdapter = new DiscussionListAdapter();
        discussionListView.setAdapter(discussionListAdapter);
    }

    /**
     * Both branches start the same first-load task. Offline, its constructor turns off the server
     * phase, so only the cache is shown, plus a toast.
     */
    private void loadData() {
        if (InternetConnection.isConnected(mActivity)) {
            new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            showToastNoNetwork();
        }
    }

    /**
     * Looks up the group by id to obtain its tag when initSocketIO had none, then joins the socket
     * room with it.
     */
    private class GetLoungeTagInBackround extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private JSONObject jsonObj;

        public GetLoungeTagInBackround() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Joins only while the fragment is still attached and the lookup produced a tag;
            // otherwise the room is never joined for this view.
            if (isAdded()) {
                if (!TextUtils.isEmpty(groupTag))
                    attemptLogin();
            }

            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {
            try {
                String groupURL = getString(R.string.groupes_url) + "/" + groupID;
                response = BaseWebService.getInstance().get(groupURL);
                // Only a 200 is handled; any other code or an exception leaves groupTag unchanged.
                switch (response.code) {
                    case 200:
                        jsonObj = new JSONObject(response.content);
                        JSONObject jsonGroup = jsonObj.getJSONObject("group");
                        MesGroupItem item = DataParseUtils.parseGroupItem(jsonGroup);
                        if (item != null) {
                            groupTag = item.getGroupTag();
                        }
                        break;
                }
            } catch (Exception ex) {
                Logger.e(getClass().getName(), "", ex);
            }
        }
    }

    /**
     * Loads messages in two phases. On a first load, the cache is parsed and published as progress
     * so it appears before the network call. Then, when online at construction time, a page of 20
     * is fetched, and on a first load that response replaces the cache.
     */
    private class GetDiscussionDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private WebResponse response1;
        private Intent intent;
        private boolean isFirstLoad = true;
        /**
         * Connectivity is checked once in the constructor, not again when the background work
         * runs.
         */
        private boolean isLoadFromServer = true;

        public GetDiscussionDoInBackround(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
            if (!InternetConnection.isConnected(mActivity)) {
                this.isLoadFromServer = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared so a run that parses nothing leaves no stale page for runPostExecute to
            // merge.
            tempDiscussionList.clear();
            if (isFirstLoad) {
                showProgressDialog(true);
            }
            response = new WebResponse();
            // Starts at 400 so nothing counts as success before a real response is assigned.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Merges the server page. If the server phase parsed nothing, tempDiscussionList still
            // holds the cached page; on a first load the list is cleared first, so merging it
            // again gives the same result.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
            super.onPostExecute(result);
        }

        /**
         * Shows the cached page on the UI thread; the progress dialog is hidden early only if the
         * cache produced rows, otherwise it waits for onPostExecute.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (isAdded()) {
                runPostExecute();
                if (discussionList.size() > 0) {
                    showProgressDialog(false);
                }
            }

        }

        /**
         * The cache phase has its own catch so a damaged or missing cache never stops the server
         * fetch.
         */
        public void getWebserviceDetails() {
            try {
                if (isFirstLoad) {
                    response.content = loadCommonJsonFile(mCacheFileName);
                    if (!TextUtils.isEmpty(response.content)) {
                        response.code = 200;
                        parseData();
                        publishProgress();
                    }
                }
            } catch (Exception e) {

            }

            try {
                if (!isLoadFromServer) {
                    return;
                }
                // With groupID 12 this becomes "v2/albums/12/<messages_url_get>/offset?" before
                // the limit and offset are appended.
                String dicURL = "v2" + "/albums/" + groupID + "/" + getString(R.string.messages_url_get) + "/offset?";
                String urlParams;
                // Example: with 40 rows shown, a pull-down requests limit=20&offset=40, the next
                // 20 after those shown; first loads and pull-ups always request offset=0.
                if (isFirstLoad || !isPulldown) {
                    urlParams = dicURL + "limit=20&offset=0";
                } else {
                    int value = discussionList.size();
                    urlParams = dicURL + "limit=20&offset=" + value;
                }
                response = BaseWebService.getInstance().get(urlParams);
                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
                            parseData();
                            // Only first loads write the cache, so it holds the offset-0 page as
                            // returned, replacing entries added locally since the last write.
                            if (isLoadFromServer && isFirstLoad) {
                                writeCommonJsonfile(mCacheFileName, response.content);
                            }
                        }
                        break;

                    // Unauthorized. Without a saved login, the session is cleared and the user is
                    // disconnected on the UI thread. With one, the task logs in again using the
                    // stored Facebook id or email and password.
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
                            // GET LOGIN WEB SERVICE
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String baseLoginUrl = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(baseLoginUrl);
                            } else {
                                String baseLoginUrl = getString(R.string.login_url)
                                        + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(baseLoginUrl);
                            }
                            switch (response1.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(response1.content)) {
                                        DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                        // After a successful re-login the profile is saved and the
                                        // whole fetch is repeated; that call assigns response
                                        // again, so the retry's result is the one used.
                                        getWebserviceDetails();
                                    }
                                    break;

                                case 401:
                                case 403:
                                case 404:
                                    // Rejected re-login: the session is dropped and the user is
                                    // disconnected on the UI thread.
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;

                                case 503:
                                    // Maintenance: closes this activity and starts
                                    // MaintenanceActivity in a new task that replaces the current
                                    // one.
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;

                                default:
                                    showToast(response1.content);
                                    break;
                            }
                        }
                        break;

                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    case 1000:
                        // For this code, the response content is shown to the user as a toast.
                        showToast(response.content);
                        break;
                }
            } catch (Exception ex) {
                Logger.e(getClass().getName(), "", ex);
            }
        }

        /**
         * Builds a fresh list from the "messages" array, dropping entries the parser returns null
         * for. A missing "messages" key throws JSONException, which the callers catch.
         */
        private void parseData() throws JSONException {
            tempDiscussionList = new ArrayList<>();
            String responseText2 = response.content;
            JSONObject jsonObject = new JSONObject(responseText2);
            JSONArray jsonArray = jsonObject.getJSONArray("messages");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject messageJsonObj = jsonArray.getJSONObject(i);
                Discussion discussionItem = DataParseUtils.parseLoungeMessage(messageJsonObj);
                if (discussionItem != null) {
                    tempDiscussionList.add(discussionItem);
                }
            }
        }

        /**
         * Merges tempDiscussionList. A first load or pull-up replaces the list; a pull-down
         * appends. The list is then sorted ascending by created time. Example: rows t21–t40 plus a
         * pulled page t1–t20 become t1–t40, shown from the top.
         */
        public void runPostExecute() {
            if (tempDiscussionList != null && tempDiscussionList.size() > 0) {
                if ((!isPulldown) || isFirstLoad) {
                    if (discussionList != null)
                        discussionList.clear();
                }
                discussionList.addAll(tempDiscussionList);
                Collections.sort(discussionList, new CategoryComparator());
                discussionListAdapter.notifyDataSetChanged();

                if (isPulldown && !isFirstLoad) {
                    discussionListView.setSelectionAfterHeaderView();
                    discussionListView.setSelection(0);
                } else {
                    scrollMyListViewToBottom();
                    // Recorded once, after the sort, so it is the id of the earliest row in the
                    // first displayed page; onDetach compares against it.
                    if (TextUtils.isEmpty(lastDiscussionID))
                        lastDiscussionID = discussionList.get(0).getMessageId();
                }

            }

            // Always called, even when nothing was merged, so the pull indicator stops.
            mPullToRefreshDiscussionListView.onRefreshComplete();
        }
    }

    /**
     * Posts postCommentText to the group's message endpoint, re-logging in and retrying on 401,
     * and on success appends the returned message to the list and the cache.
     */
    private class SendMessageDoInBackround extends AsyncTask<Void, Void, Void> {
        private Discussion discussion;
        private JSONObject jsonObj;
        private WebResponse response;
        private WebResponse response1;
        private Intent intent;

        public SendMessageDoInBackround() {

        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            // If the request throws before response is assigned, runPostExecute sees 400, matches
            // no case, and the typed text stays in the field.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                String dicURL = "v2" + "/albums/" + groupID + "/" + getString(R.string.messages_url_post);
                JSONObject json = new JSONObject();
                // The body holds the emoji-encoded text and the creation time from
                // DateUtils.getCurrentFrDateTime.
                json.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
                json.put("create_time", DateUtils.getCurrentFrDateTime());
                response = BaseWebService.getInstance().post(dicURL, json.toString());
                switch (response.code) {
                    case 200:
                        JSONObject result = new JSONObject(response.content);
                        // The message is taken only from a "message" object; without one,
                        // discussion stays null and runPostExecute only clears the field.
                        if (result.has("message")) {
                            JSONObject chasserObject = result.getJSONObject("message");
                            discussion = DataParseUtils.parseLoungeMessage(chasserObject);
                        }
                        break;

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
                            // GET LOGIN WEB SERVICE
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String baseLoginUrl = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(baseLoginUrl);
                            } else {
                                String baseLoginUrl = getString(R.string.login_url)
                                        + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(baseLoginUrl);
                            }

                            switch (response1.code) {
                                case 503:
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                case 200:
                                    if (!TextUtils.isEmpty(response1.content)) {
                                        DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                        // Retries the whole post after re-login; the retry
                                        // overwrites response and discussion, so runPostExecute
                                        // reacts to the second attempt.
                                        getWebserviceDetails();
                                    }
                                    break;

                                case 401:
                                case 403:
                                case 404:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    showToast(response1.content);
                                    break;
                            }
                        }
                        break;

                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any unlisted code, such as 403, shows the server text here; the 403 lock
                        // itself is applied later, in runPostExecute.
                        showToast(response.content);
                        break;
                }
            } catch (Exception ex) {
                Logger.e(getClass().getName(), "", ex);
            }
        }

        /**
         * On 200, clears the input, appends the parsed message and adds the server's raw message
         * object to the front of the cache. On 403, locks posting and stores allowAddChat = 0 in
         * GroupDB for this group.
         */
        public void runPostExecute() {
            switch (response.code) {
                case 200:
                    comment_editext.setText("");
                    // A message with empty content is neither shown nor cached, although the field
                    // is still cleared.
                    if (discussion != null && !TextUtils.isEmpty(discussion.getContent())) {

                        discussionList.add(discussion);
                        discussionListAdapter.notifyDataSetChanged();
                        scrollMyListViewToBottom();
                        String json = loadCommonJsonFile(mCacheFileName);
                        try {
                            JSONObject mainJsonObj = new JSONObject(response.content);

                            if (mainJsonObj.has("message")) {
                                JSONObject message = mainJsonObj.getJSONObject("message");
                                JSONObject newMainJsonObject = new JSONObject();
                                JSONArray messages = new JSONArray();
                                messages.put(message);

                                if (!TextUtils.isEmpty(json)) {
                                    JSONObject jsonObject = new JSONObject(json);
                                    if (jsonObject.has("messages")) {
                                        JSONArray array = jsonObject.getJSONArray("messages");
                                        for (int i = 0; i < array.length(); i++) {
                                            messages.put(array.getJSONObject(i));
                                        }
                                    }
                                }
                                newMainJsonObject.put("messages", messages);
                                writeCommonJsonfile(mCacheFileName, newMainJsonObject.toString());
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    break;

                case 403:
                    showToast(R.string.chasse_discussion_limit_chat);
                    isLocked = true;
                    comment_editext.setText("");
                    comment_editext.setHint(mActivity.getResources().getString(R.string.chasses_chat_hint_limit_chat));
                    comment_editext.setEnabled(!isLocked);
                    envoyer_tv.setImageResource(R.drawable.chasse_send_post_disabled);

                    // The stored group record is updated only if GroupDB already holds this group.
                    MesGroupItem groupItem = GroupDB.getInstance().get(groupID);
                    if (groupItem != null) {
                        groupItem.setAllowAddChat(0);
                        GroupDB.getInstance().update(groupItem);
                    }

                    break;
            }
        }
    }

    private Emitter.Listener onConnectError = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
        }
    };


    /**
     * Reuses the activity's socket when it has one; otherwise it creates and connects its own and
     * marks it for release. It then registers both group events and joins the room, fetching the
     * tag first when it is unknown.
     */
    public void initSocketIO() {
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
                mSocket.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (mSocket == null) return;
        mSocket.on("npevent-group:message", onNewMessage);
        mSocket.on("npevent-group:change-allow", onGroupChangedEvent);

        Logger.i("initSocketIO  ", "groupTag = " + groupTag);

        if (!TextUtils.isEmpty(groupTag)) {
            attemptLogin();
        } else {
            new GetLoungeTagInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Disconnects only a socket this fragment created, but always removes this fragment's
     * listeners, so a shared socket stops calling into it.
     */
    public void destroySocketIO() {
        if (mSocket == null) return;
        if (isNeedToReleaseSocket) {
            mSocket.disconnect();
        }
        mSocket.off("npevent-group:message", onNewMessage);
        mSocket.off("npevent-group:change-allow", onGroupChangedEvent);
    }

    /**
     * Runs on the socket's thread and moves to the UI thread, because it changes discussionList
     * and the adapter. The payload is expected as a JSONObject in args[0].
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = (JSONObject) args[0];
                    Logger.i("onNewMessage ", jsonObject.toString());

                    Discussion discussion = DataParseUtils.parseLoungeMessage(jsonObject);
                    // Messages owned by the current user are skipped, since the send path has
                    // already shown and cached them; a case-insensitive id match counts as the
                    // same owner.
                    if (discussion != null && !currentUserID.equalsIgnoreCase(discussion.getOwnerId())) {
                        discussionList.add(discussion);
                        discussionListAdapter.notifyDataSetChanged();
                        scrollMyListViewToBottom();

                        // Same cache rebuild as on send: the raw event object goes first and the
                        // existing entries follow.
                        String json = loadCommonJsonFile(mCacheFileName);
                        try {
                            JSONObject mainJsonObj = new JSONObject();

                            JSONArray messages = new JSONArray();
                            messages.put(jsonObject);

                            if (!TextUtils.isEmpty(json)) {
                                JSONObject jsonObject1 = new JSONObject(json);
                                if (jsonObject1.has("messages")) {
                                    JSONArray array = jsonObject1.getJSONArray("messages");
                                    for (int i = 0; i < array.length(); i++) {
                                        messages.put(array.getJSONObject(i));
                                    }
                                }
                            }
                            mainJsonObj.put("messages", messages);
                            writeCommonJsonfile(mCacheFileName, mainJsonObj.toString());
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }

    };

    /**
     * Applies a group's changed permissions. The event reaches every chat screen, so only a
     * matching group id and a non-admin user are handled; a missing key throws JSONException,
     * which is caught and printed.
     */
    private Emitter.Listener onGroupChangedEvent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                Object object = args[0];
                System.out.println("npevent-group:change-allow " + args[0].toString());
                if (object instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) object;
                    int groupID = jsonObject.getInt("id");
                    final int allow_add_chat = jsonObject.getInt("allow_add_chat");
                    final int allow_show_chat = jsonObject.getInt("allow_show_chat");
                    int allow_add = jsonObject.getInt("allow_add");
                    int allow_show = jsonObject.getInt("allow_show");
                    // this event will come to all chat screen, we need filter by this group id
                    if (groupID == GroupChatFragment.this.groupID && !isAdmin) {
                        // The flags are written to groupObject on the socket thread; only the
                        // widget changes are moved to the UI thread.
                        GroupChatFragment.this.groupObject.setAllowAdd(allow_add);
                        GroupChatFragment.this.groupObject.setAllowAddChat(allow_add_chat);
                        GroupChatFragment.this.groupObject.setAllowshow(allow_show);
                        GroupChatFragment.this.groupObject.setAllowshowChat(allow_show_chat);
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Example: {"id":12,"allow_add_chat":0,"allow_show_chat":1,...}
                                // for group 12 locks posting but keeps the screen; with
                                // allow_show_chat 0 the fragment also leaves.
                                if (allow_add_chat == 0) {
                                    isLocked = true;
                                    comment_editext.setHint(R.string.chasses_chat_hint_limit_chat);
                                    comment_editext.setEnabled(!isLocked);
                                    envoyer_tv.setImageResource(R.drawable.chasse_send_post_disabled);
                                } else {
                                    isLocked = false;
                                    comment_editext.setHint(R.string.chat_edit_text_hint);
                                    comment_editext.setEnabled(!isLocked);
                                    envoyer_tv.setImageResource(R.drawable.group_ic_send_post);
                                }
                                if (allow_show_chat == 0) {
                                    onBackPress();
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Requires a non-null mSocket. Both callers reach this point only after initSocketIO has
     * passed its null check: directly, or through the tag lookup it starts.
     */
    private void attemptLogin() {
        mSocket.emit("npevent-group:join", groupTag);
    }

    /**
     * Outside the discussion entry points, an existing wall fragment is reached by going back.
     * Otherwise a new GroupMurFragment is added with the group, admin flag and "GroupChatFragment"
     * as its origin.
     */
    @Override
    protected void showMurTab() {
        super.showMurTab();

        final GroupMurFragment murFragment = (GroupMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMurFragment");
        if (!isFromDiscussion() && murFragment != null) {
            onBackPress();
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("groupID", groupID);
            bundle.putString("from", "GroupChatFragment");
            bundle.putBoolean("isAdmin", isAdmin);
            bundle.putParcelable("groupObject", groupObject);

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            GroupMurFragment groupMurFragment = new GroupMurFragment();
            groupMurFragment.setArguments(bundle);
            transaction.add(R.id.content_frame, groupMurFragment, "GroupMurFragment");
            transaction.addToBackStack("GroupMurFragment");
            transaction.commit();
        }
    }

    /**
     * Outside the discussion entry points, this fragment is popped first. A previous map
     * fragment's map is cleared before a fresh GroupMapFragment is added on top.
     */
    @Override
    protected void showCarteTab() {
        if (!isFromDiscussion()) {
            onBackPress();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        GroupMapFragment groupMapFragment = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");

        if (groupMapFragment != null) {
            groupMapFragment.clearMapInstance();
        }

        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();

        GroupMapFragment groupsMapFragment = new GroupMapFragment();
        groupsMapFragment.setArguments(bundle);
        transaction.add(R.id.content_frame, groupsMapFragment, "GroupMapFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Same pattern as the map tab: pop when not from a discussion, then add GroupSettings with the
     * group, admin flag and TotalMyGroup.
     */
    @Override
    protected void showInsideGroupSetting() {
        if (!isFromDiscussion()) {
            onBackPress();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalGroup", TotalMyGroup);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        GroupSettings groupSettings = new GroupSettings();
        groupSettings.setArguments(bundle);
        transaction.add(R.id.content_frame, groupSettings, "GroupSettings");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Same pattern again for the agenda, added under a named back-stack entry.
     */
    @Override
    protected void showAgendaTab() {
        if (!isFromDiscussion()) {
            onBackPress();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        GroupAgendaFragment groupAgendaFragment = new GroupAgendaFragment();
        groupAgendaFragment.setArguments(bundle);
        transaction.add(R.id.content_frame, groupAgendaFragment, "GroupAgendaFragment");
        transaction.addToBackStack("GroupAgendaFragment");
        transaction.commit();

    }

    /**
     * Renders discussionList. Each row holds both a "mine" layout and a "friend" layout, and one
     * of them is shown by comparing the owner id with the stored user id.
     */
    public class DiscussionListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public DiscussionListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return discussionList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the Discussion; rows are looked up in discussionList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final Discussion discussion;

            // Inflates and caches the child views only for a new row; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chasse_discussion_listitem, parent, false);

                holder = new ViewHolder();
                holder.user_name_tv = (TextView) convertView.findViewById(R.id.name_tv);
                holder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                holder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
                holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);

                holder.my_user_name_tv = (TextView) convertView.findViewById(R.id.my_name_tv);
                holder.my_desc_tv = (TextView) convertView.findViewById(R.id.my_desc_tv);
                holder.my_prof_image = (ImageView) convertView.findViewById(R.id.my_profile_image);
                holder.my_time_tv = (TextView) convertView.findViewById(R.id.my_time_tv);

                holder.friend_layout = (RelativeLayout) convertView.findViewById(R.id.friend_layout);
                holder.my_layout = (RelativeLayout) convertView.findViewById(R.id.my_layout);
                holder.rl_delete = (RelativeLayout) convertView.findViewById(R.id.delete);

                holder.user_name_tv.setTypeface(helevita_regular);
                holder.desc_tv.setTypeface(roboto_regular);
                holder.time_tv.setTypeface(helevita_regular);

                holder.my_user_name_tv.setTypeface(helevita_regular);
                holder.my_desc_tv.setTypeface(roboto_regular);
                holder.my_time_tv.setTypeface(helevita_regular);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            discussion = discussionList.get(position);
            String url = BaseWebService.getBaseImageUrl() + discussion.getOwnerProfilePicture();

            if (discussion.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                holder.my_layout.setVisibility(View.VISIBLE);
                holder.friend_layout.setVisibility(View.GONE);
                // unescapeJava turns escape sequences in the stored text into characters, e.g. a
                // literal backslash-n into a newline, before display.
                holder.my_desc_tv.setText(StringEscapeUtils.unescapeJava(discussion.getContent()));

                try {
                    String time = discussion.getCreated();
                    // Both an empty value and the literal text "null" skip formatting and leave
                    // the time view as it was.
                    if (!TextUtils.isEmpty(time) && !time.equals("null")) {
                        Date createdDate = DateUtils.sdf_input.parse(time);
                        String formattedTime = DateUtils.sdf_output.format(createdDate);
                        holder.my_time_tv.setText(formattedTime);
                    }
                } catch (Exception ex) {
                    // An unparsable time hides the time view instead of showing raw text.
                    holder.my_time_tv.setVisibility(View.GONE);
                }

                // Rebound on each bind so the listener captures this row's final discussion, not
                // one from an earlier use of the recycled view.
                holder.rl_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonMethods.showConfirmMessage(mActivity, 0, mActivity.getString(R.string.dis_delete_message), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete request runs only after confirmation and only when
                                // online; otherwise a no-network toast is shown.
                                if (ConnectivityUtils.isConnected(mActivity)) {
                                    new DeleteMyChatMessageInBackground(discussion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    showToastNoNetwork();
                                }
                            }
                        });
                    }
                });
            } else {
                holder.my_layout.setVisibility(View.GONE);
                holder.friend_layout.setVisibility(View.VISIBLE);
                // Other users' text is shown as received, without the unescaping applied to the
                // user's own rows.
                holder.desc_tv.setText(discussion.getContent());

                imageLoader.displayImage(url, holder.prof_image, options);
                // The name is set only when present and not the text "null".
                if (!TextUtils.isEmpty(discussion.getOwnerFullName()) && !discussion.getOwnerFullName().equals("null")) {
                    holder.user_name_tv.setText(discussion.getOwnerFullName());
                }
                try {
                    String time = discussion.getCreated();
                    if (!TextUtils.isEmpty(time) && !time.equals("null")) {
                        Date createdDate = DateUtils.sdf_input.parse(time);
                        String formattedTime = DateUtils.sdf_output.format(createdDate);
                        holder.time_tv.setText(formattedTime);
                    }
                } catch (Exception ex) {
                    holder.time_tv.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * One holder per row keeps both layouts' views, so switching between own and other rows
         * needs no further lookups.
         */
        class ViewHolder {
            ImageView prof_image, my_prof_image;
            TextView user_name_tv, desc_tv, time_tv, my_user_name_tv, my_desc_tv, my_time_tv;
            RelativeLayout friend_layout, my_layout, rl_delete;
        }
    }

    /**
     * Orders messages by created time, ascending, by parsing both strings with an RFC 822 zone
     * pattern on each comparison.
     */
    public static class CategoryComparator implements Comparator<Discussion> {

        @Override
        public int compare(Discussion item1, Discussion item2) {

            try {
                String SDATE = item1.getCreated();
                String EDATE = item2.getCreated();

                // Example: "2016-05-03T10:15:00+0200" against "2016-05-03T09:00:00+0200" compares
                // positive, so the earlier message sorts first.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
                Date firstDate = sdf.parse(SDATE);
                Date secondDate = sdf.parse(EDATE);

                return firstDate.compareTo(secondDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any parse failure, including a null or differently formatted time, returns -1 and
            // places item1 before item2.
            return -1;
        }
    }

    /**
     * Posted to the list's queue so it runs after the rows added by notifyDataSetChanged are laid
     * out; getCount() - 1 is the last index.
     */
    private void scrollMyListViewToBottom() {
        discussionListView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                discussionListView.setSelection(discussionListAdapter.getCount() - 1);
            }
        });
    }

    /**
     * True only for the two discussion entry points, which change the title and the tab
     * navigation.
     */
    private boolean isFromDiscussion() {
        return from.equals("DiscussionFragment") || from.equals("DiscussionDetailFragment");
    }

    /**
     * Inserts the queued message into the publication content provider, tagged with the group and
     * the user's email as account name, then triggers a sync for that account. Failures only print
     * a trace, while the message stays shown locally.
     */
    public void savePendingMessage(PendingPublication publication) {
        try {
            Logger.d(" savePendingMessage ", "save Pending message start");
            ContentResolver cR = mActivity.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("entry_id", publication.getId());
            cv.put("content", publication.getContent());
            cv.put("chasses", publication.getPublicationChasse());
            cv.put("publicationGroup", publication.getPublicationGroup());
            cv.put("mediaType", publication.getType());
            cv.put("accountName", PreferenceManager.getEmail(mActivity));
            cv.put("createdTime", publication.getCreatedTime());

            cR.insert(PublishcationEntry.Entry.CONTENT_URI, cv);
            SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one of the user's own messages on the server; on 200 it removes the row from the
     * list and the entry with the same "id" from the cache.
     */
    private class DeleteMyChatMessageInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private Discussion mDiscussion;

        public DeleteMyChatMessageInBackground(Discussion discussion) {
            this.mDiscussion = discussion;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception ex) {
                Logger.e(getClass().getName(), "Exception", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                // The list and the cache change only on 200; every other code has already been
                // reported in getWebserviceDetails.
                if (response.code == 200) {
                    // Removes the exact Discussion object the row was bound to.
                    discussionList.remove(mDiscussion);
                    discussionListAdapter.notifyDataSetChanged();

                    try {
                        String json = loadCommonJsonFile(mCacheFileName);
                        if (!TextUtils.isEmpty(json)) {
                            JSONObject jsonObject = new JSONObject(json);
                            JSONArray array = jsonObject.getJSONArray("messages");
                            JSONArray destArray = new JSONArray();
                            // Keeps every cached entry whose "id" differs case-insensitively from
                            // the deleted message, e.g. ids [5, 7, 9] minus 7 give [5, 9].
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    String messageID = object.getString("id");
                                    if (!messageID.equalsIgnoreCase(mDiscussion.getMessageId())) {
                                        destArray.put(object);
                                    }
                                }
                                jsonObject.put("messages", destArray);
                                writeCommonJsonfile(mCacheFileName, jsonObject.toString());
                            }
                        }
                    } catch (Exception ex) {
                        Logger.e(getClass().getName(), "Exception", ex);
                    }

                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // The path uses the message id, not the group id, followed by "/message".
                String dicURL = "v2" + "/albums/" + mDiscussion.getMessageId() + "/message";
                response = BaseWebService.getInstance().delete(dicURL);

                switch (response.code) {
                    case 200:
                        break;

                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    default:
                        if (TextUtils.isEmpty(response.content)) {
                            showToast(mActivity
                                    .getString(R.string.common_request_error));
                        } else {
                            showToast(response.content);
                        }
                        break;
                }

            } catch (Exception ex) {
                Logger.e(getClass().getName(), "Exception", ex);
            }
        }
    }

    /**
     * Saves "conversion_updated" = true when the first row still has the id recorded at first
     * load, or when the list is empty but an id was recorded. If a pull-down put another row
     * first, nothing is written.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (discussionList.size() > 0) {
            if (discussionList.get(0).getMessageId().equalsIgnoreCase(lastDiscussionID)) {
                PreferenceUtils.saveBoolean("conversion_updated", true, mActivity);
            }
        } else if (!TextUtils.isEmpty(lastDiscussionID)) {
            PreferenceUtils.saveBoolean("conversion_updated", true, mActivity);
        }

    }
}
