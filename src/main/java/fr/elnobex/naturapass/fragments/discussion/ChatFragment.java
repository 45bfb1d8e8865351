/*
 * Runs one conversation screen. onCreate settles the Conversation, either from the arguments or
 * built from the participants JSON. onViewCreated starts the first load and attaches the socket
 * listener, which onDestroyView removes. Loaded, sent and live messages all feed discussionList,
 * the single list the adapter draws, kept oldest first, while ChatDB holds the newest page per
 * conversation. Throughout, an id above zero means the conversation exists on the server. Until
 * then there is nothing to load or cache, and a message is sent with its participants instead.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import fr.elnobex.naturapass.bean.ChatItem;
import fr.elnobex.naturapass.bean.Conversation;
import fr.elnobex.naturapass.bean.Discussion;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.PutReadMessageDoInBackground;
import fr.elnobex.naturapass.database.ChatDB;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;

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
 * A conversation between the user and friends, as the group chat (GroupChatFragment) is for a
 * group: its messages (v1/conversations/{id}/messages, kept in ChatDB for offline use), the
 * messages sent (v1/messages, queued for the sync adapter when offline) and those received live
 * over socket.io ("npevent-chat:message"), which are marked read (v1/read/message).
 * <p>
 * Opened on a conversation of the list, or on participants only (a JSON array of {id, text,
 * usertag}, as a friend's wall or the choice of friends give it): the conversation then exists
 * once its first message is sent.
 */
public class ChatFragment extends BaseDiscussionFragment {

    private static final String PARTICIPANTS = "participants";
    private static final String CONVERSATION = "conversation";

    /**
     * Shared by every task and listener here. Its id changes once, from not above zero to the
     * server's id, after the first message of a new conversation.
     */
    private Conversation conversation;
    /**
     * Compared without case to each message's owner id, to tell the user's messages from the
     * others'.
     */
    private String currentUserID = "";
    /**
     * Read by buildMessageJson at send time, on the UI thread when offline and in the send task's
     * background thread when online; it holds the text captured at the last tap.
     */
    private String postCommentText = "";

    private View rootView;
    private EditText comment_editext;
    private ImageButton envoyer_tv;
    private TextView no_data_tv;
    private PullToRefreshListView mPullToRefreshDiscussionListView;
    private ListView discussionListView;
    private MessageListAdapter messageListAdapter;
    private ArrayList<Discussion> discussionList = new ArrayList<>();
    /**
     * Set by the pull listener before it starts a load and read by that load to choose its offset,
     * how to merge and where to scroll. A first load ignores it.
     */
    private boolean isPulldown = false;
    private DisplayImageOptions options;

    private Socket mSocket;
    /**
     * True only when this fragment opened its own socket, which it must then disconnect. The
     * activity's socket is left connected.
     */
    private boolean isNeedToReleaseSocket = false;

    /**
     * Either argument may be null; a non-null conversation takes precedence over participants.
     */
    public static ChatFragment getInstance(String participants, Conversation conversation) {
        Bundle args = new Bundle();
        args.putString(PARTICIPANTS, participants);
        args.putSerializable(CONVERSATION, conversation);
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resizing the window for the keyboard keeps the input and the latest messages above it.
        mActivity.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        conversation = (Conversation) getArguments().getSerializable(CONVERSATION);
        // Opened on participants only. The id checks below treat this conversation as not yet
        // created.
        if (conversation == null) {
            conversation = new Conversation();
            String participants = getArguments().getString(PARTICIPANTS);
            try {
                JSONArray array = new JSONArray(participants);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    FriendsList friend = new FriendsList();
                    // The id is required: a participant without one throws and stops the loop,
                    // keeping those added before it. Name and usertag fall back to empty strings.
                    friend.setId(object.getString("id"));
                    friend.setFullname(object.optString("text"));
                    friend.setUserTag(object.optString("usertag"));
                    conversation.participants.add(friend);
                }
            } catch (JSONException e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
        currentUserID = PreferenceManager.getUserId(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chat_fragment_layout, container, false);
        TextView title_tv = (TextView) rootView.findViewById(R.id.title_tv);
        comment_editext = (EditText) rootView.findViewById(R.id.comment_ediitext);
        envoyer_tv = (ImageButton) rootView.findViewById(R.id.btn_messenger_send);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
        mPullToRefreshDiscussionListView = (PullToRefreshListView) rootView.findViewById(R.id.discussionListView);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle)
                .displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true)
                .cacheInMemory(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // A conversation without a name is titled by its participants.
        title_tv.setText(!TextUtils.isEmpty(conversation.name) ? conversation.name : conversation.getAllParticipants());

        discussionListView = mPullToRefreshDiscussionListView.getRefreshableView();
        mPullToRefreshDiscussionListView.setShowIndicator(false);
        // Both directions are enabled: pulling down fetches older messages, and pulling up reloads
        // the newest page.
        mPullToRefreshDiscussionListView.setMode(PullToRefreshBase.Mode.BOTH);
        messageListAdapter = new MessageListAdapter();
        discussionListView.setAdapter(messageListAdapter);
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

            private void refreshView(PullToRefreshBase<ListView> refreshView) {
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.sdf_output_short_time.format(new Date()));
                // A conversation not yet created has nothing to fetch, so the spinner just stops.
                // An existing conversation that is offline also gets the no-network toast.
                if (conversation.id > 0 && InternetConnection.isConnected(mActivity)) {
                    new GetMessagesDoInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    refreshView.onRefreshComplete();
                    if (conversation.id > 0) {
                        showToastNoNetwork();
                    }
                }
            }
        });

        envoyer_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postCommentText = comment_editext.getText().toString();
                // Blank text is not sent; otherwise the text goes as typed, spaces included.
                if (!TextUtils.isEmpty(postCommentText.trim())) {
                    postMessage();
                }
            }
        });

        setupViews(rootView, true);
        title_tv.setTypeface(helevita_bold);
        no_data_tv.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new conversation has no messages yet, so only the empty text shows.
        if (conversation.id > 0) {
            new GetMessagesDoInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            no_data_tv.setVisibility(View.VISIBLE);
        }
        // Listening starts even for a new conversation; onNewMessage drops its messages until the
        // id is known.
        initSocketIO();
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.discussion);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with initSocketIO in onViewCreated, so the message listener goes away with the
        // view it draws into.
        destroySocketIO();
    }

    /** The member the conversation is with, for ChatDB: -1 when it has several. */
    private int getMemberId() {
        // For example, a conversation with only user 42 gives 42. Two participants, or an id that
        // is not a number, give -1.
        if (conversation.participants.size() == 1) {
            try {
                return Integer.parseInt(conversation.participants.get(0).getId());
            } catch (NumberFormatException e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
        return -1;
    }

    /**
     * The request body of a message, the same online and queued for the sync adapter: the
     * conversation, or for a new one its participants.
     */
    private String buildMessageJson(String guid, String createdTime) throws JSONException {
        JSONObject json = new JSONObject();
        // Emoji are encoded for the server; the locally shown copy keeps the raw text.
        json.put("content", EmojiTextUtils.encodeEmoji(postCommentText));
        json.put("create_time", createdTime);
        json.put("guid", guid);
        // An existing conversation is named by its id. A new one is described by the numeric ids
        // of its participants, so the server receives the members to create it from.
        if (conversation.id > 0) {
            json.put("conversation", conversation.id);
        } else {
            JSONArray participants = new JSONArray();
            for (FriendsList friend : conversation.participants) {
                participants.put(Integer.parseInt(friend.getId()));
            }
            json.put("participants", participants);
        }
        return json.toString();
    }

    public void postMessage() {
        hideKeyboard();
        if (InternetConnection.isConnected(mActivity)) {
            // Online, the editor keeps its text until the server accepts the message.
            new SendMessageDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        // Offline: the message waits for the sync adapter, and shows at once
        showToast(R.string.send_message_without_network);
        comment_editext.setText("");
        try {
            PendingPublication pendingPublication = new PendingPublication();
            // This random id is also sent in the body as the guid.
            pendingPublication.setId(UUID.randomUUID().toString());
            pendingPublication.setType("DISCUSSION_MESSAGE_TYPE");
            pendingPublication.setCreatedTime(DateUtils.getCurrentFrDateTime());
            pendingPublication.setContent(buildMessageJson(pendingPublication.getId(), pendingPublication.getCreatedTime()));
            savePendingPost(pendingPublication);

            Discussion discussion = new Discussion();
            discussion.setContent(postCommentText);
            discussion.setCreated(pendingPublication.getCreatedTime());
            discussion.setOwnerId(currentUserID);
            discussion.setOwnerFullName(PreferenceManager.getFirstName(mActivity) + " " + PreferenceManager.getLastName(mActivity));
            discussion.setOwnerUserTag(PreferenceManager.getUsertag(mActivity));
            discussion.setOwnerProfilePicture(PreferenceManager.getProfilePhoto(mActivity));
            // Shown without a message id and not written to ChatDB, which only receives messages
            // the server has returned.
            showNewMessage(discussion);
        } catch (JSONException e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    private void showNewMessage(Discussion discussion) {
        // Appended without sorting, which keeps the order as long as new messages are the latest.
        discussionList.add(discussion);
        messageListAdapter.notifyDataSetChanged();
        no_data_tv.setVisibility(View.GONE);
        scrollMyListViewToBottom();
    }

    /** Adds a message the server gave to the conversation's cached messages ({"messages": [...]}). */
    private void addToCache(JSONObject message) {
        // A new conversation has no cache entry to add to.
        if (conversation.id <= 0) {
            return;
        }
        try {
            // The new message goes first, followed by the cached ones. For example, a cache of 2
            // messages becomes 3, with this one at index 0. The whole entry is rewritten.
            JSONArray messages = new JSONArray();
            messages.put(message);
            ChatItem chat = ChatDB.getInstance().getByMemberId(conversation.id, PreferenceManager.getIntegerUserId(mActivity));
            if (chat != null && !TextUtils.isEmpty(chat.jsonMessages)) {
                JSONArray cached = new JSONObject(chat.jsonMessages).getJSONArray("messages");
                for (int i = 0; i < cached.length(); i++) {
                    messages.put(cached.getJSONObject(i));
                }
            }
            JSONObject json = new JSONObject();
            json.put("messages", messages);
            ChatDB.getInstance().add(conversation.id, getMemberId(), PreferenceManager.getIntegerUserId(mActivity), json.toString());
        } catch (JSONException e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    private void scrollMyListViewToBottom() {
        // Posted so that the selection runs after the list has taken in the new count; the last
        // row is at count - 1.
        discussionListView.post(new Runnable() {
            @Override
            public void run() {
                discussionListView.setSelection(messageListAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Loads the messages: on the first load from ChatDB first, then from the server. A pull down
     * adds older messages, a pull up reloads the latest.
     */
    private class GetMessagesDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private boolean isFirstLoad;
        private ArrayList<Discussion> cachedMessages = new ArrayList<>();
        private ArrayList<Discussion> messages = new ArrayList<>();

        GetMessagesDoInBackground(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            // Only the first load shows the dialog; pulls have their own spinner.
            if (isFirstLoad) {
                showProgressDialog(true);
            }
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isFirstLoad) {
                // Cached messages are shown through publishProgress before the network answers, so
                // the screen fills even when offline.
                ChatItem chat = ChatDB.getInstance().getByMemberId(conversation.id, PreferenceManager.getIntegerUserId(mActivity));
                if (chat != null && !TextUtils.isEmpty(chat.jsonMessages)) {
                    parseData(chat.jsonMessages, cachedMessages);
                    publishProgress();
                }
            }
            if (InternetConnection.isConnected(mActivity)) {
                getWebserviceDetails();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (isAdded()) {
                showMessages(cachedMessages);
                if (discussionList.size() > 0) {
                    // The dialog closes early only if the cache gave something to show.
                    showProgressDialog(false);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                // When the request fails, the cached or earlier messages stay as they are.
                if (response.code == 200) {
                    showMessages(messages);
                }
                mPullToRefreshDiscussionListView.onRefreshComplete();
                no_data_tv.setVisibility(discussionList.size() > 0 ? View.GONE : View.VISIBLE);
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // A pull-down asks for the page after the messages shown; for example, with 20
                // shown the request uses offset=20. First loads and pull-ups use 0, the newest
                // page.
                int offset = (isFirstLoad || !isPulldown) ? 0 : discussionList.size();
                response = BaseWebService.getInstance().get("v1/conversations/" + conversation.id + "/messages?limit=20&offset=" + offset);
                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
                            messages.clear();
                            parseData(response.content, messages);
                            if (offset == 0) {
                                // Only the newest page is cached, replacing the entry, so ChatDB
                                // holds what a first load would show.
                                ChatDB.getInstance().add(conversation.id, getMemberId(), PreferenceManager.getIntegerUserId(mActivity), response.content);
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
                        showToast(response.content);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /** The messages of an answer or of the cache ({"messages": [...]}). */
        private void parseData(String content, ArrayList<Discussion> list) {
            try {
                JSONArray array = new JSONObject(content).getJSONArray("messages");
                for (int i = 0; i < array.length(); i++) {
                    // Entries the parser rejects are skipped, and a JSON error keeps those parsed
                    // before it.
                    Discussion discussion = DataParseUtils.parseLoungeMessage(array.getJSONObject(i));
                    if (discussion != null) {
                        list.add(discussion);
                    }
                }
            } catch (JSONException e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        private void showMessages(ArrayList<Discussion> list) {
            // A pull-down after the first load merges older messages into those shown. Every other
            // load replaces the list, so on a first load the server page replaces the cached one.
            if (!isPulldown || isFirstLoad) {
                discussionList.clear();
            }
            discussionList.addAll(list);
            // Sorting by creation time puts merged older pages before the messages already shown.
            Collections.sort(discussionList, new MessageComparator());
            messageListAdapter.notifyDataSetChanged();
            // After older messages arrive the view goes to the top, where they are; otherwise it
            // goes to the newest message at the bottom.
            if (isPulldown && !isFirstLoad) {
                discussionListView.setSelection(0);
            } else {
                scrollMyListViewToBottom();
            }
        }
    }

    /**
     * Sends the current text. Only a 200 that carries a message object counts as sent.
     */
    private class SendMessageDoInBackground extends AsyncTask<Void, Void, Void> {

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
                // Each send gets a fresh guid and the current time.
                String body = buildMessageJson(UUID.randomUUID().toString(), DateUtils.getCurrentFrDateTime());
                response = BaseWebService.getInstance().post("v1/messages", body);
                switch (response.code) {
                    case 200:
                        JSONObject result = new JSONObject(response.content);
                        if (result.has("message")) {
                            message = result.getJSONObject("message");
                        }
                        break;
                    case 401:
                        // After a successful re-login the message is built and sent again.
                        if (reLogin()) {
                            getWebserviceDetails();
                        }
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    default:
                        // Any other code shows the response body as a toast.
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
            // On failure the text stays in the editor for another try.
            if (response.code != 200 || message == null) {
                return;
            }
            comment_editext.setText("");
            Discussion discussion = DataParseUtils.parseLoungeMessage(message);
            if (discussion == null) {
                return;
            }
            showNewMessage(discussion);
            // A new conversation gets its id from its first message; its earlier messages, if the
            // server already had a conversation with these participants, show then.
            Conversation sent = DataParseUtils.parserDiscussion(message);
            // A new conversation skips addToCache; the first load that follows writes the server's
            // newest page to ChatDB.
            if (conversation.id <= 0 && sent.id > 0) {
                conversation.id = sent.id;
                new GetMessagesDoInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                addToCache(message);
            }

            // The conversation lists put it on top when they show again.
            conversation.lastMessage = discussion.getContent();
            conversation.createdTime = discussion.getCreated();
            conversation.updatedTime = discussion.getCreated();
            conversation.lastOwnerId = PreferenceManager.getIntegerUserId(mActivity);
            conversation.lastOwnerFirstName = PreferenceManager.getFirstName(mActivity);
            conversation.lastOwnerLastName = PreferenceManager.getLastName(mActivity);
            conversation.lastOwnerFullName = discussion.getOwnerFullName();
            conversation.lastOwnerUserTag = PreferenceManager.getUsertag(mActivity);
            conversation.lastUserImage = discussion.getOwnerProfilePicture();
            try {
                // A message id that is not a number keeps the previous lastMessageId.
                conversation.lastMessageId = Integer.parseInt(discussion.getMessageId());
            } catch (NumberFormatException e) {
                Logger.e(getClass().getName(), "", e);
            }
            PreferenceUtils.saveString("conversion_new", DataParseUtils.buildConversionJson(conversation), mActivity);
            PreferenceUtils.saveBoolean("conversion_updated", true, mActivity);
        }
    }

    public void initSocketIO() {
        // The activity's socket is reused when it has one. Otherwise this fragment opens its own
        // socket and announces the user once it connects.
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
            } catch (URISyntaxException e) {
                Logger.e(getClass().getName(), "", e);
            }
            // An invalid chat URL leaves no socket and no listener.
            if (mSocket == null) {
                return;
            }
            mSocket.on(Socket.EVENT_CONNECT, onConnected);
            mSocket.connect();
        }
        // Registered on whichever socket is in use; destroySocketIO removes it.
        mSocket.on("npevent-chat:message", onNewMessage);
    }

    public void destroySocketIO() {
        if (mSocket == null) {
            return;
        }
        mSocket.off("npevent-chat:message", onNewMessage);
        // Only a socket opened here is disconnected; the activity's socket stays connected.
        if (isNeedToReleaseSocket) {
            mSocket.off(Socket.EVENT_CONNECT, onConnected);
            mSocket.disconnect();
        }
    }

    /** On its own socket, the user makes himself known so that the server sends him his messages. */
    private Emitter.Listener onConnected = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject json = new JSONObject();
                json.put("usertag", PreferenceManager.getUsertag(mActivity));
                mSocket.emit("npevent-user:connected", json);
            } catch (JSONException e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    };

    /**
     * A message of any of the user's conversations: shown and marked read when it is one of this
     * conversation from someone else.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // socket.io calls its listeners off the UI thread, so the views are updated through
            // runOnUiThread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded() || !(args[0] instanceof JSONObject)) {
                        return;
                    }
                    JSONObject message = (JSONObject) args[0];
                    Conversation received = DataParseUtils.parserDiscussion(message);
                    Discussion discussion = DataParseUtils.parseLoungeMessage(message);
                    // The message is dropped when the conversation is not yet created, belongs to
                    // another conversation, cannot be parsed, or is the user's own, which the send
                    // path already shows.
                    if (conversation.id <= 0 || received.id != conversation.id || discussion == null
                            || currentUserID.equalsIgnoreCase(discussion.getOwnerId())) {
                        return;
                    }
                    showNewMessage(discussion);
                    addToCache(message);
                    PreferenceUtils.saveBoolean("conversion_updated", true, mActivity);
                    // Marks the conversation read on the server; the listener then updates the
                    // activity's unread count and the local read flag.
                    new PutReadMessageDoInBackground(conversation, mActivity, new PutReadMessageDoInBackground.PutReadMessageListener() {
                        @Override
                        public void finish(int readCount, boolean isRefresh) {
                            mActivity.updateNotificationsConversion(readCount);
                            conversation.isRead = true;
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    };

    /** Rows of layout chat_message_listitem: the user's messages on one side, the others' on the other. */
    private class MessageListAdapter extends BaseAdapter {

        class ViewHolder {
            ImageView prof_image;
            TextView user_name_tv, desc_tv, time_tv, my_desc_tv, my_time_tv;
            RelativeLayout friend_layout, my_layout;
        }

        @Override
        public int getCount() {
            return discussionList.size();
        }

        @Override
        public Object getItem(int position) {
            return discussionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.chat_message_listitem, parent, false);
                holder = new ViewHolder();
                holder.user_name_tv = (TextView) convertView.findViewById(R.id.name_tv);
                holder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                holder.prof_image = (ImageView) convertView.findViewById(R.id.profile_image);
                holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
                holder.my_desc_tv = (TextView) convertView.findViewById(R.id.my_desc_tv);
                holder.my_time_tv = (TextView) convertView.findViewById(R.id.my_time_tv);
                holder.friend_layout = (RelativeLayout) convertView.findViewById(R.id.friend_layout);
                holder.my_layout = (RelativeLayout) convertView.findViewById(R.id.my_layout);
                holder.user_name_tv.setTypeface(helevita_regular);
                holder.desc_tv.setTypeface(roboto_regular);
                holder.time_tv.setTypeface(helevita_regular);
                holder.my_desc_tv.setTypeface(roboto_regular);
                holder.my_time_tv.setTypeface(helevita_regular);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Discussion discussion = discussionList.get(position);
            // Java-style escape sequences in the content, such as a backslash followed by n,
            // become the characters they stand for.
            String content = StringEscapeUtils.unescapeJava(discussion.getContent());
            boolean isMine = currentUserID.equalsIgnoreCase(discussion.getOwnerId());
            // Each row holds both sides and shows one of them; the user's own messages have no
            // name or avatar.
            holder.my_layout.setVisibility(isMine ? View.VISIBLE : View.GONE);
            holder.friend_layout.setVisibility(isMine ? View.GONE : View.VISIBLE);
            TextView timeView = isMine ? holder.my_time_tv : holder.time_tv;
            if (isMine) {
                holder.my_desc_tv.setText(content);
            } else {
                holder.desc_tv.setText(content);
                holder.user_name_tv.setText(discussion.getOwnerFullName());
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + discussion.getOwnerProfilePicture(), holder.prof_image, options);
            }
            try {
                // A creation time that does not parse hides the time line instead of showing the
                // raw text.
                timeView.setText(DateUtils.sdf_output.format(DateUtils.sdf_input.parse(discussion.getCreated())));
                timeView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                timeView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /** Oldest message first. */
    private static class MessageComparator implements Comparator<Discussion> {
        @Override
        public int compare(Discussion item1, Discussion item2) {
            try {
                // A parse failure on either message counts as equal; Collections.sort is stable,
                // so such messages keep their order.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
                return sdf.parse(item1.getCreated()).compareTo(sdf.parse(item2.getCreated()));
            } catch (Exception e) {
                return 0;
            }
        }
    }
}
