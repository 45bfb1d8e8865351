/*
 * onCreateView builds the list and the send button; onViewCreated then resolves the agenda through
 * parseArguments and decides access. A member whose agenda hides its chat gets only a notice.
 * Everyone else gets the write lock applied, a GetDiscussionDoInBackround(true) that first
 * publishes the cached page and then the server page, and a socket listener. Lists are parsed into
 * tempDiscussionList off the UI thread and merged into discussionList, the adapter's list, on the
 * UI thread and sorted. Messages from sends and from the socket are appended to discussionList and
 * prepended to the per-agenda cache file. The socket opened in onViewCreated is released in
 * onDestroyView.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import fr.elnobex.naturapass.bean.Discussion;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapDiscussionFragment;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat tab inside an agenda ("chasseID" or "chasseObject", "isAdmin", "from"): its messages, 20 at
 * a time and cached, the new ones of the others through socket.io, and the user's own, queued for
 * the sync adapter when offline. A member reads it when the agenda shows its chat and writes when
 * it allows it; its admins always can. From the discussions list it opens on its own, otherwise
 * it lies over the agenda's wall.
 */
public class ChasseDiscussionFragment extends BaseFragment {

    private final String TAG = getClass().getName();
    private View rootView;
    private InputMethodManager imm;
    private PullToRefreshListView mPullToRefreshDiscussionListView;
    private ListView discussionListView;
    private DiscussionListAdapter discussionListAdapter;
    private ImageButton btn_messenger_send;
    private EditText comment_editext;
    private TextView no_data_tv;
    private DisplayImageOptions options;
    /**
     * parseData reassigns it on the background thread; showDetails reads it on the UI thread. It
     * is cleared at the start of each load.
     */
    private ArrayList<Discussion> tempDiscussionList = new ArrayList<>();
    private ArrayList<Discussion> discussionList = new ArrayList<>();
    /**
     * Captured when send is tapped, then read by the offline branch or by
     * SendMessageDoInBackround's background step.
     */
    private String postCommentText = "";
    private String from = "";
    /**
     * Room joined on the socket; when it is empty, no join is sent.
     */
    private String loungeTag;
    /**
     * Set only after the agenda resolves, from the agenda id, so each agenda has its own cache.
     */
    private String mCacheFileName = "";
    private String currentUserID = "";
    private boolean isAdmin = false;
    /**
     * Set by the pull direction before a refresh task starts; it selects both the request offset
     * and the merge mode in showDetails.
     */
    private boolean isPulldown = false;
    private boolean isLocked = false;

    private Socket mSocket;
    /**
     * True only when this fragment created the socket itself, so destroySocketIO disconnects only
     * that one and leaves the activity's socket connected.
     */
    private boolean isNeedToReleaseSocket = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resize mode lets the send bar rise above the keyboard instead of being covered.
        mActivity.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chasse_discussion_layout, container, false);
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mPullToRefreshDiscussionListView = (PullToRefreshListView) rootView.findViewById(R.id.discussionListView);
        btn_messenger_send = (ImageButton) rootView.findViewById(R.id.btn_messenger_send);
        comment_editext = (EditText) rootView.findViewById(R.id.comment_ediitext);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);

        discussionListView = mPullToRefreshDiscussionListView.getRefreshableView();
        mPullToRefreshDiscussionListView.setShowIndicator(false);
        mPullToRefreshDiscussionListView.setMode(PullToRefreshBase.Mode.BOTH);
        discussionListAdapter = new DiscussionListAdapter();
        discussionListView.setAdapter(discussionListAdapter);

        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true).cacheInMemory(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        mPullToRefreshDiscussionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down fetches the next older page and keeps the list. For example, with 20
                // shown it requests offset=20 and ends with 40 rows.
                isPulldown = true;
                refreshView(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-up requests offset 0 again and replaces the list with the latest page.
                isPulldown = false;
                refreshView(refreshView);
            }

            private void refreshView(PullToRefreshBase<ListView> refreshView) {
                if (InternetConnection.isConnected(mActivity)) {
                    new GetDiscussionDoInBackround(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Offline no task runs, so the pull indicator has to be ended here.
                    refreshView.onRefreshComplete();
                    showToastNoNetwork();
                }
            }
        });

        btn_messenger_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postCommentText = comment_editext.getText().toString();
                // Empty text or a locked chat does nothing, and the typed text stays in the field.
                if (!TextUtils.isEmpty(postCommentText) && !isLocked)
                    postMessage();
            }
        });

        setupViews(rootView, true);
        // At this point isAdmin and loungeID still hold their defaults, since onViewCreated runs
        // afterwards; the header is drawn again once the agenda resolves.
        handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
        selectDiscussionTab();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Used to put the user's own messages on their side and to drop the user's own socket
        // messages.
        currentUserID = PreferenceManager.getUserId(mActivity);
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            from = getArguments().getString("from");
            parseArguments(0, new GetObjectListener() {
                @Override
                public void onCompleted(String response) {
                    if (response != null)
                        parseObject(0, response);
                    if (loungeObject == null)
                        return;
                    loungeID = loungeObject.getLoungeId();
                    loungeTag = loungeObject.getLoungeTag();
                    // The user counts as admin when the caller says so or when the agenda's own
                    // subscriber access is admin.
                    isAdmin = isAdmin || loungeObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;
                    mCacheFileName = getString(R.string.chasse_chat_cache_file, loungeID);
                    handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
                    selectDiscussionTab();
                    // For a member when the agenda hides its chat, the method returns before any
                    // load or socket setup, so nothing is fetched or cached.
                    if (!isAdmin && loungeObject.getAllowshowChat() == 0) {
                        // Only the admins read this agenda's chat
                        no_data_tv.setText(R.string.chasse_chat_admin_only);
                        no_data_tv.setVisibility(View.VISIBLE);
                        mPullToRefreshDiscussionListView.setVisibility(View.GONE);
                        rootView.findViewById(R.id.send_layout).setVisibility(View.GONE);
                        return;
                    }
                    // updateLock reads loungeObject, so it runs only after the null check.
                    updateLock();
                    if (!InternetConnection.isConnected(mActivity))
                        showToastNoNetwork();
                    // The task runs even offline: isLoadFromServer is then false and only the
                    // cached page is shown.
                    new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    initSocketIO();
                }

                @Override
                public void onFailed(String error) {
                    showToast(error);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        // The title depends on whether the chat was opened alone or from inside an agenda.
        mActivity.setToolbarColorTitle(android.R.color.white, isFromDiscussion() ? R.string.discussion : R.string.salon);
    }

    @Override
    public void onDestroyView() {
        // Pairs with initSocketIO in onViewCreated, so each created view releases its own socket
        // use.
        super.onDestroyView();
        destroySocketIO();
    }

    private boolean isFromDiscussion() {
        return "DiscussionFragment".equals(from) || "DiscussionDetailFragment".equals(from) || "Notification".equals(from);
    }

    /** Members write only when the agenda allows it. */
    private void updateLock() {
        // For example, a member in an agenda with allowAddChat 0 is locked with the limit hint; an
        // admin is never locked.
        isLocked = !isAdmin && loungeObject.getAllowAddChat() == 0;
        comment_editext.setEnabled(!isLocked);
        comment_editext.setHint(isLocked ? R.string.chasses_chat_hint_limit_chat : R.string.chasses_chat_hint);
    }

    private void selectDiscussionTab() {
        v_agenda_mur_selected.setVisibility(View.INVISIBLE);
        v_agenda_carte_selected.setVisibility(View.INVISIBLE);
        v_agenda_discussion_selected.setVisibility(View.VISIBLE);
        v_agenda_invite_selected.setVisibility(View.INVISIBLE);
        v_agenda_info_selected.setVisibility(View.INVISIBLE);
        v_agenda_param_selected.setVisibility(View.INVISIBLE);
        tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
    }

    private void postMessage() {
        // The field is cleared before sending; the text is already held in postCommentText.
        comment_editext.getText().clear();
        View focus = mActivity.getCurrentFocus();
        if (focus != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        if (InternetConnection.isConnected(mActivity)) {
            new SendMessageDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Offline: queued for the sync adapter and shown at once
            showToast(R.string.send_message_without_network);
            // A random UUID identifies the queued item; the agenda id is stored as a string along
            // with the local creation time.
            PendingPublication pendingPublication = new PendingPublication();
            pendingPublication.setId(UUID.randomUUID().toString());
            pendingPublication.setContent(postCommentText);
            pendingPublication.setType("CHAT_MESSAGE_TYPE");
            pendingPublication.setCreatedTime(DateUtils.getCurrentLocalDateTime());
            pendingPublication.setPublicationChasse(String.valueOf(loungeID));
            savePendingPost(pendingPublication);

            // The local copy has only content, owner and time, so it shows on the user's own side
            // without a name or photo, and it is not written to the cache.
            Discussion discussion = new Discussion();
            discussion.setContent(postCommentText);
            discussion.setOwnerId(currentUserID);
            discussion.setCreated(pendingPublication.getCreatedTime());
            addMessage(discussion);
        }
    }

    private void addMessage(Discussion discussion) {
        // Appended without sorting, since a new message belongs at the end.
        discussionList.add(discussion);
        discussionListAdapter.notifyDataSetChanged();
        scrollMyListViewToBottom();
        no_data_tv.setVisibility(View.GONE);
    }

    /** The cache holds the latest messages first, as the server sends them. */
    private void addToCache(JSONObject message) {
        try {
            // The new message goes first and the cached ones are copied after it. For example, a
            // cache of [m5, m4] plus m6 becomes [m6, m5, m4], and the whole file is rewritten.
            JSONArray messages = new JSONArray();
            messages.put(message);
            String oldData = loadCommonJsonFile(mCacheFileName);
            if (!TextUtils.isEmpty(oldData)) {
                JSONArray oldMessages = new JSONObject(oldData).getJSONArray("messages");
                for (int i = 0; i < oldMessages.length(); i++)
                    messages.put(oldMessages.getJSONObject(i));
            }
            writeCommonJsonfile(mCacheFileName, new JSONObject().put("messages", messages).toString());
        } catch (JSONException e) {
            Logger.e(TAG, "", e);
        }
    }

    private void scrollMyListViewToBottom() {
        // Posted so the selection runs after the list has taken the new count; with no rows the
        // index is -1.
        discussionListView.post(new Runnable() {
            @Override
            public void run() {
                discussionListView.setSelection(discussionListAdapter.getCount() - 1);
            }
        });
    }

    // ---------- Socket IO

    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Events arriving after detachment, or without a JSON object payload, are ignored.
            if (getActivity() == null || !(args[0] instanceof JSONObject))
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = (JSONObject) args[0];
                    Discussion discussion = DataParseUtils.parseLoungeMessage(jsonObject);
                    // The user's own messages are skipped because the send reply or the offline
                    // path has already added them; isAdded is checked again since the fragment may
                    // detach before the runnable runs.
                    if (isAdded() && discussion != null && !currentUserID.equalsIgnoreCase(discussion.getOwnerId())) {
                        addMessage(discussion);
                        addToCache(jsonObject);
                    }
                }
            });
        }
    };

    /** Reuses the activity's socket, or opens one of its own from the chat URL. */
    private void initSocketIO() {
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                // A malformed URL leaves mSocket null, and the check below then skips the listener
                // and the join.
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
                mSocket.connect();
            } catch (URISyntaxException e) {
                Logger.e(TAG, "", e);
            }
        }
        if (mSocket == null)
            return;
        // The listener is attached even when no room can be joined.
        mSocket.on("npevent-lounge:message", onNewMessage);
        if (!TextUtils.isEmpty(loungeTag)) {
            attemptLogin();
        }
    }

    private void attemptLogin() {
        try {
            JSONObject json = new JSONObject();
            json.put("usertag", PreferenceManager.getUsertag(mActivity));
            // The user identifies with its usertag first, then joins the agenda's room.
            mSocket.emit("npevent-user:connected", json);
            mSocket.emit("npevent-lounge:join", loungeTag);
        } catch (JSONException e) {
            Logger.e(TAG, "", e);
        }
    }

    private void destroySocketIO() {
        if (mSocket == null)
            return;
        // Only a socket this fragment opened is disconnected. The listener is removed in both
        // cases, so a shared socket stops calling into this fragment.
        if (isNeedToReleaseSocket)
            mSocket.disconnect();
        mSocket.off("npevent-lounge:message", onNewMessage);
    }

    // ---------- Tabs inside the agenda

    private Bundle getChasseArguments() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        // Sibling tabs are opened with "GroupMur" as their opener.
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);
        return bundle;
    }

    /** Away from the wall, the chat gives its place to the other tab unless it was opened alone. */
    private void openTab(Fragment fragment, String tag, String backStackName) {
        if (!isFromDiscussion())
            onBackPress();
        fragment.setArguments(getChasseArguments());
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fragment, tag);
        // Every caller in this file passes null as the back stack name.
        ft.addToBackStack(backStackName);
        ft.commit();
    }

    @Override
    protected void showMurTab() {
        // A new wall is added when the chat was opened alone or no wall exists; otherwise
        // onBackPress returns to the wall below.
        if (isFromDiscussion() || mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment") == null) {
            ChasseMurFragment fragment = new ChasseMurFragment();
            fragment.setArguments(getChasseArguments());
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content_frame, fragment, "ChasseMurFragment");
            ft.addToBackStack("ChasseMurFragment");
            ft.commit();
        } else {
            onBackPress();
        }
    }

    @Override
    protected void showCarteTab() {
        // Any existing map fragment has its map cleared before a new map tab is added.
        ChasseMapFragment mapFragment = (ChasseMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
        if (mapFragment != null)
            mapFragment.clearMapInstance();
        openTab(new ChasseMapFragment(), "ChasseMapFragment", null);
    }

    @Override
    protected void showMembers() {
        // Admins get members management; members get the read-only info screen.
        if (isAdmin)
            openTab(new ChasseMembersManagement(), "ChasseMembersManagement", null);
        else
            openTab(new ChasseNonAdminInfoFragment(), "ChasseNonAdminInfoFragment", null);
    }

    @Override
    protected void showInsideChasseSetting() {
        openTab(new ChasseSettings(), "ChasseSettings", null);
    }

    /**
     * Rows read discussionList directly; getItem returns the position itself, not the message.
     */
    public class DiscussionListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public DiscussionListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return discussionList.size();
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
            ViewHolder holder;
            // The holder caches the view lookups, and fonts are applied only when a row is first
            // inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chasse_discussion_listitem, parent, false);
                holder = new ViewHolder();
                holder.user_name_tv = (TextView) convertView.findViewById(R.id.name_tv);
                holder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
                holder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
                holder.my_desc_tv = (TextView) convertView.findViewById(R.id.my_desc_tv);
                holder.my_time_tv = (TextView) convertView.findViewById(R.id.my_time_tv);
                holder.friend_layout = (RelativeLayout) convertView.findViewById(R.id.friend_layout);
                holder.my_layout = (RelativeLayout) convertView.findViewById(R.id.my_layout);
                overrideFonts(convertView, helevita_regular);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Discussion discussion = discussionList.get(position);
            String created = "";
            try {
                // An empty or "null" date shows no time. An unparsable one is shown raw; for
                // example, "abc" fails to parse and "abc" is displayed.
                if (!TextUtils.isEmpty(discussion.getCreated()) && !discussion.getCreated().equals("null")) {
                    Date date = DateUtils.sdf_input.parse(discussion.getCreated());
                    created = DateUtils.sdf_output.format(date);
                }
            } catch (Exception e) {
                created = discussion.getCreated();
            }

            // Ownership is compared case-insensitively; other users' messages also show the
            // sender's name and avatar.
            if (currentUserID.equalsIgnoreCase(discussion.getOwnerId())) {
                holder.my_layout.setVisibility(View.VISIBLE);
                holder.friend_layout.setVisibility(View.GONE);
                holder.my_desc_tv.setText(discussion.getContent());
                holder.my_time_tv.setText(created);
            } else {
                holder.my_layout.setVisibility(View.GONE);
                holder.friend_layout.setVisibility(View.VISIBLE);
                holder.desc_tv.setText(discussion.getContent());
                holder.time_tv.setText(created);
                holder.user_name_tv.setText(TextUtils.isEmpty(discussion.getOwnerFullName()) ? "" : discussion.getOwnerFullName());
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + discussion.getOwnerProfilePicture(), holder.prof_image, options);
            }
            return convertView;
        }

        class ViewHolder {
            TextView user_name_tv, desc_tv, time_tv, my_desc_tv, my_time_tv;
            ImageView prof_image;
            RelativeLayout friend_layout, my_layout;
        }
    }

    /** Loads the messages, first from the cache file, then from the server. */
    private class GetDiscussionDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private boolean isFirstLoad;
        /**
         * Network state is sampled when the task is created, not when it runs.
         */
        private boolean isLoadFromServer;

        public GetDiscussionDoInBackround(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
            this.isLoadFromServer = InternetConnection.isConnected(mActivity);
        }

        @Override
        protected void onPreExecute() {
            tempDiscussionList.clear();
            // The spinner is used only on the first load; refreshes use the pull indicator.
            if (isFirstLoad)
                showProgressDialog(true);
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
            // Shows the cached page before the server replies, and closes the spinner only if
            // there is something to show.
            if (!isAdded())
                return;
            showDetails();
            if (discussionList.size() > 0)
                showProgressDialog(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded())
                return;
            showDetails();
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            try {
                // The cache is read only on the first load, never on a pull.
                if (isFirstLoad) {
                    String oldData = loadCommonJsonFile(mCacheFileName);
                    if (!TextUtils.isEmpty(oldData)) {
                        parseData(oldData);
                        publishProgress();
                    }
                }
                if (!isLoadFromServer)
                    return;

                // The offset is the list size only for a pull-down; the first load and pull-ups
                // ask for the latest 20 from offset 0.
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.messages_url_get) + "/offset?limit=20&offset="
                        + (!isFirstLoad && isPulldown ? discussionList.size() : 0);
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
                            parseData(response.content);
                            // Only the first-load page overwrites the cache; older pages are never
                            // written to it.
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
                    // Codes not listed here end silently and the list keeps what it had.
                    case 1000:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        private void parseData(String content) throws JSONException {
            // A fresh list on each parse means the server page replaces the cached one rather than
            // adding to it, and the clear in showDetails on the first load avoids duplicates.
            tempDiscussionList = new ArrayList<>();
            JSONArray messages = new JSONObject(content).getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                Discussion discussion = DataParseUtils.parseLoungeMessage(messages.getJSONObject(i));
                if (discussion != null)
                    tempDiscussionList.add(discussion);
            }
        }

        private void showDetails() {
            if (tempDiscussionList.size() > 0) {
                // The list is cleared except when an older page is being added. For example, a
                // first load shows the cache and then swaps it for the server page.
                if (!isPulldown || isFirstLoad)
                    discussionList.clear();
                discussionList.addAll(tempDiscussionList);
                // The list is re-sorted on every merge with HMapDiscussionFragment's comparator,
                // since pages and the cache arrive in the server's order.
                Collections.sort(discussionList, new HMapDiscussionFragment.CategoryComparator());
                discussionListAdapter.notifyDataSetChanged();
                if (!isFirstLoad && isPulldown)
                    discussionListView.setSelection(0);
                else
                    scrollMyListViewToBottom();
                no_data_tv.setVisibility(View.GONE);
            } else if (discussionList.size() == 0) {
                no_data_tv.setText(R.string.chasse_chat_no_message);
                no_data_tv.setVisibility(View.VISIBLE);
            }
            // The pull indicator is ended on every path, including when nothing was found.
            mPullToRefreshDiscussionListView.onRefreshComplete();
        }
    }

    private class SendMessageDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private JSONObject message;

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
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.messages_url_post);
                JSONObject postObject = new JSONObject();
                postObject.put("content", postCommentText);
                response = BaseWebService.getInstance().post(url, postObject.toString());
                switch (response.code) {
                    case 200:
                        JSONObject jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("message"))
                            message = jsonObj.getJSONObject("message");
                        break;
                    case 401:
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    // A 403 is handled in onPostExecute, where it locks the chat, so no toast is
                    // shown here.
                    case 403:
                        break;
                    case 503:
                        showMaintenance();
                        break;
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
            // Success adds and caches the server's copy of the message. If the reply has no
            // "message", nothing is shown, although the field was already cleared.
            if (message != null) {
                Discussion discussion = DataParseUtils.parseLoungeMessage(message);
                if (discussion != null) {
                    addMessage(discussion);
                    addToCache(message);
                }
            } else if (response.code == 403) {
                // The agenda no longer lets its members write
                showToast(R.string.chasse_discussion_limit_chat);
                // The lock is saved to HuntDB so the agenda keeps it when read from the database,
                // then applied to the input field.
                loungeObject.setAllowAddChat(0);
                HuntDB.getInstance().update(loungeObject);
                updateLock();
            }
        }
    }
}
