/*
 * Shows a hunt lounge's chat inside the live map screens. It first loads messages from a
 * per-lounge JSON cache file, then from the server in pages of 20, and receives other users'
 * messages live over a Socket.IO connection. New messages are posted straight to the server, or,
 * when offline, queued for the sync adapter and shown locally. discussionList backs the adapter,
 * and every shown write to it runs on the UI thread; the background tasks parse into
 * tempDiscussionList and merge on the UI thread. The lifecycle sets the order: onCreateView binds
 * the views and adapter, onViewCreated reads the arguments, lounge id, tag and cache name before
 * loading, then opens the socket, and onDestroyView closes it.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseSettings;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for showing Discussion
 * 
 */
public class HMapDiscussionFragment extends HMapBaseFragment

{

    /**
     * Used by postMessage to hide the soft keyboard once a message has been sent or queued.
     */
    private InputMethodManager imm;

    /* Variable Declaration */
    private PullToRefreshListView mPullToRefreshDiscussionListView;

    /**
     * The ListView wrapped by the pull-to-refresh widget; selection and scrolling are applied to
     * it directly.
     */
    private ListView discussionListView;

    private DiscussionListAdapter discussionListAdapter;

    private ImageButton btn_messenger_send;

    private EditText comment_editext;

    private TextView no_data_tv;

    /**
     * Text captured when send is tapped; read later by the offline branch of postMessage and by
     * SendMessageDoInBackround on its background thread, after the input box has already been
     * cleared.
     */
    private String postCommentText = "";

    /**
     * Name of the screen that opened this fragment, taken from the arguments; isFromDiscussion
     * compares it to decide whether the tab handlers pop this fragment first.
     */
    private String from = "";

    /**
     * Per-fetch buffer: cleared in onPreExecute, replaced by parseData on the background thread,
     * and merged into discussionList by runPostExecute on the UI thread.
     */
    private ArrayList<Discussion> tempDiscussionList = new ArrayList<Discussion>();

    /**
     * Backing list of the adapter, kept in ascending creation order after each fetch by
     * CategoryComparator; live and sent messages are appended at the end.
     */
    private ArrayList<Discussion> discussionList = new ArrayList<Discussion>();

    /**
     * Passed on to the wall, map, settings and member screens, and picks the admin or non-admin
     * member screen in showMembers.
     */
    private boolean isAdmin = false;

    private View rootView;

    /**
     * Image loader options for the round avatars drawn in other users' rows.
     */
    private DisplayImageOptions options;

    /**
     * Formats the "last updated" label of the pull-to-refresh header.
     */
    private SimpleDateFormat sdf;

    /**
     * Set by the refresh listener before each refresh task starts. When true, a refresh that is
     * not the first load requests the next older page and appends it instead of replacing the
     * list.
     */
    private boolean isPulldown = false;

    /**
     * One cache file per lounge, named from loungeID in onViewCreated; stays empty until the
     * lounge object is known.
     */
    private String mCacheFileName = "";

    /**
     * Read from preferences in onViewCreated; the socket listener uses it to drop echoes of the
     * user's own messages.
     */
    private String currentUserID = "";

    /**
     * Room name joined on the socket. Taken from the lounge object, or fetched by
     * GetLoungeTagInBackround when it is still empty at connect time.
     */
    private String loungeTag = null;

    /**
     * Created in the instance initializer, which runs before the constructor body; the URL comes
     * from BaseWebService.
     */
    private Socket mSocket;

    private boolean isFromPush = false;

    {
        try {

            // A malformed chat URL is rethrown as a RuntimeException, so the fragment cannot be
            // constructed at all in that case.
            mSocket = IO.socket(BaseWebService.getBaseChatUrl());

        }
        catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public HMapDiscussionFragment()
    {

        // Both listeners are built in the constructor so they exist before initSocketIO registers
        // them; destroySocketIO must pass the same instances to off() to unregister them.
        onConnectError = new Emitter.Listener() {
            @Override
            public void call(final Object... args)
            {
                // Logs the first event argument when the socket supplies one; this single listener
                // also receives timeouts and disconnects.
                if (args != null && args.length > 0) {
                    Log.e("ChasseDiscussion", "onConnectError " + args[0].toString());
                }
                else
                    Log.e("ChasseDiscussion", "onConnectError");
            }
        };

        // Socket.IO delivers events on its own thread, so the body is posted to the UI thread
        // before the list and adapter are touched.
        onNewMessage = new Emitter.Listener() {
            @Override
            public void call(final Object... args)
            {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        // The first event argument is expected to be the message JSON object; it
                        // is also what gets written to the cache below.
                        final JSONObject jsonObject = (JSONObject) args[0];
                        Logger.i("onNewMessage ", jsonObject.toString());

                        final Discussion discussion = DataParseUtils.parseLoungeMessage(jsonObject);

                        // Messages owned by the current user are skipped because the send path
                        // already appended them; ids are compared case-insensitively, and a null
                        // parse result is ignored.
                        if (discussion != null && !currentUserID.equalsIgnoreCase(discussion.getOwnerId())) {
                            discussionList.add(discussion);
                            discussionListAdapter.notifyDataSetChanged();
                            scrollMyListViewToBottom();
                            // The cache is re-read and rewritten in full on each live message.
                            // Order inside the file does not matter for display, because the fetch
                            // task sorts by creation date after reading it.
                            String oldData = loadCommonJsonFile(mCacheFileName);
                            try {
                                // The new message goes first, followed by the cached ones
                                JSONObject responseJSONObject = new JSONObject();
                                JSONArray innerJSONArray = new JSONArray();
                                innerJSONArray.put(jsonObject);

                                // With no cache file yet, or an empty one, the rewritten file
                                // holds only this one message.
                                if (!TextUtils.isEmpty(oldData)) {
                                    JSONObject objOldData = new JSONObject(oldData);
                                    if (objOldData.has("messages")) {
                                        JSONArray innerHoldingJSONArray = objOldData.getJSONArray("messages");
                                        for (int i = 0; i < innerHoldingJSONArray.length(); i++) {
                                            innerJSONArray.put(innerHoldingJSONArray.getJSONObject(i));
                                        }
                                    }
                                }
                                responseJSONObject.put("messages", innerJSONArray);
                                // Any JSON or file error is swallowed below, so the cache update
                                // is lost while the message stays visible in the list.
                                writeCommonJsonfile(mCacheFileName, responseJSONObject.toString());

                            }
                            catch (Exception e) {
                            }
                        }
                    }
                });

            }
        };
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.live_discussion_layout, container, false);

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        // 12-hour clock with an AM/PM marker, used only for the refresh header label.
        sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");

        // Avatars use the same circle drawable for loading, empty and failed states, a rounded
        // displayer, disk and memory caching, and RGB_565, which stores two bytes per pixel
        // instead of four.
        options = new DisplayImageOptions.Builder()

        .showImageOnLoading(R.drawable.avatar_circle)
        .showImageForEmptyUri(R.drawable.avatar_circle)
        .showImageOnFail(R.drawable.avatar_circle)
        .displayer(new RoundedBitmapDisplayer(90))
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)

        .cacheOnDisk(true).cacheInMemory(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Must run before the listeners below are attached, because it assigns the list, button
        // and input views they use.
        initialiseDiscussionView();

        // The widget is in Mode.BOTH, so either gesture reaches this listener; each one sets
        // isPulldown before starting the shared refresh.
        mPullToRefreshDiscussionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Pull down asks for older messages: with 40 rows shown, the task requests
                // limit=20&offset=40 and appends the result.
                isPulldown = true;
                refreshView(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {

                // Pull up reloads the newest page at offset 0 and replaces the whole list.
                isPulldown = false;
                refreshView(refreshView);
            }

            public void refreshView(PullToRefreshBase<ListView> refreshView)
            {
                String label = sdf.format(new Date());

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Offline, the refresh is completed at once so the spinner stops, and no task is
                // started.
                if (InternetConnection.isConnected(mActivity)) {

                    // false means no progress dialog, no cache read and no cache write; only the
                    // server page is merged.
                    new GetDiscussionDoInBackround(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    refreshView.onRefreshComplete();
                    showToastNoNetwork();
                }

            }
        });

        // Whitespace-only text is not empty, so it is still sent.
        btn_messenger_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                postCommentText = comment_editext.getText().toString();
                if (!TextUtils.isEmpty(postCommentText)) {

                    postMessage();
                }
            }
        });

        comment_editext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // postMessage hides the cursor after sending, so tapping or touching the box shows
                // it again.
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();
            }
        });

        comment_editext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                comment_editext.setCursorVisible(true);
                comment_editext.requestFocus();
                // Returning false leaves the touch to the EditText's normal handling.
                return false;
            }
        });

        setupMenuBarHMap(rootView, 30);

        setupViews(rootView, true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Arguments are read here, after onCreateView, so the views already exist when the header
        // and list are filled.
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            from = getArguments().getString("from");
            // Callback of the base class argument parser. The lounge fields, cache name and first
            // load are all set inside onCompleted, so loadData never runs before mCacheFileName
            // exists.
            parseArguments(0, new BaseFragment.GetObjectListener() {

                @Override
                public void onCompleted(String params)
                {
                    // With null params, parseObject is skipped and whatever loungeObject the base
                    // already holds is used.
                    if (params != null) {
                        parseObject(0, params);
                    }
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        loungeTag = loungeObject.getLoungeTag();
                        // The cache name is formatted with the lounge id, giving each lounge its
                        // own chat cache file.
                        mCacheFileName = getString(R.string.chasse_chat_cache_file, loungeID);
                        setupHeaderView(rootView, loungeObject);
                    }
                    loadData();

                }

                @Override
                public void onFailed(String params)
                {
                }
            });
        }
        // The socket is started even without arguments. If loungeTag is still empty at this point,
        // initSocketIO fetches it from the server before joining.
        currentUserID = PreferenceManager.getUserId(mActivity);
        initSocketIO();
    }

    /**
     * Clears the input and hides the keyboard first; postCommentText already holds the text.
     * Online, the server post happens in SendMessageDoInBackround. Offline, the message is stored
     * as a pending publication and drawn at once.
     */
    public void postMessage()
    {
        comment_editext.getText().clear();
        comment_editext.setCursorVisible(false);
        imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
        if (InternetConnection.isConnected(mActivity)) {

            new SendMessageDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            // Offline: queue the message for the sync adapter and show it locally
            showToast(R.string.send_message_without_network);
            // The pending record carries the text, a chat message type, the local creation time
            // and the lounge id as a string; savePendingMessage persists it and triggers a sync.
            PendingPublication pendingPublication = new PendingPublication();
            pendingPublication.setContent(postCommentText);
            pendingPublication.setType("CHAT_MESSAGE_TYPE");
            pendingPublication.setCreatedTime(DateUtils.getCurrentLocalDateTime());
            pendingPublication.setPublicationChasse(loungeID + "");
            savePendingMessage(pendingPublication);
            // The local copy uses the current user's id so the adapter draws it on the user's own
            // side; it has no name or picture.
            Discussion discussion = new Discussion();
            discussion.setContent(postCommentText);
            discussion.setOwnerId(PreferenceManager.getUserId(mActivity));
            discussion.setCreated(pendingPublication.getCreatedTime());
            discussionList.add(discussion);
            discussionListAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();
            // Hides the empty-state text, which may have been shown when the lounge had no
            // messages.
            no_data_tv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Tears down the socket together with the views, so a late message cannot touch a
        // destroyed list.
        destroySocketIO();
    }

    /**
     * Binds the widgets and attaches a fresh adapter over discussionList; Mode.BOTH enables both
     * pull directions handled in onCreateView.
     */
    public void initialiseDiscussionView()
    {
        mPullToRefreshDiscussionListView = (PullToRefreshListView) rootView.findViewById(R.id.discussionListView);
        btn_messenger_send = (ImageButton) rootView.findViewById(R.id.btn_messenger_send);

        comment_editext = (EditText) rootView.findViewById(R.id.comment_ediitext);

        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);

        discussionListView = mPullToRefreshDiscussionListView.getRefreshableView();
        mPullToRefreshDiscussionListView.setShowIndicator(false);
        mPullToRefreshDiscussionListView.setMode(PullToRefreshBase.Mode.BOTH);
        discussionListAdapter = new DiscussionListAdapter();

        discussionListView.setAdapter(discussionListAdapter);
    }

    /**
     * Both branches start the same first-load task. Offline, its constructor turns off the server
     * request, so only the cached messages are shown, followed by a no-network toast.
     */
    private void loadData()
    {
        if (InternetConnection.isConnected(mActivity)) {
            new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            new GetDiscussionDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            showToastNoNetwork();
        }
    }

    /**
     * Registers the listeners, connects, then joins the lounge room. Connect errors, timeouts and
     * disconnects all go to the logging listener. When the tag is unknown, the join is deferred to
     * GetLoungeTagInBackround.onPostExecute.
     */
    private void initSocketIO()
    {
        // The socket is built in the instance initializer, so this guard only matters if that
        // assignment did not happen.
        if (mSocket == null) return;

        mSocket.on("connect_error", onConnectError);
        mSocket.on("connect_timeout", onConnectError);
        mSocket.on("disconnect", onConnectError);
        mSocket.on("npevent-lounge:message", onNewMessage);

        mSocket.connect();
        Logger.i("initSocketIO  ", "loungeTag = " + loungeTag);
        if (!TextUtils.isEmpty(loungeTag)) {
            attemptLogin();
        }
        else {
            new GetLoungeTagInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Disconnects first, then removes the same listener instances that initSocketIO added.
     */
    private void destroySocketIO()
    {

        if (mSocket == null) return;

        mSocket.disconnect();
        mSocket.off("connect_error", onConnectError);
        mSocket.off("connect_timeout", onConnectError);
        mSocket.off("disconnect", onConnectError);
        mSocket.off("npevent-lounge:message", onNewMessage);
    }

    /**
     * Announces the user by usertag with npevent-user:connected, then joins the lounge room by
     * tag; after that, npevent-lounge:message events for this lounge reach onNewMessage.
     */
    private void attemptLogin()
    {
        try {
            JSONObject json = new JSONObject();
            json.put("usertag", PreferenceManager.getUsertag(mActivity));
            mSocket.emit("npevent-user:connected", json);
            mSocket.emit("npevent-lounge:join", loungeTag);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigned in the constructor rather than here, so they are ready before any socket
     * registration.
     */
    private Emitter.Listener onConnectError;
    private Emitter.Listener onNewMessage;

    /**
     * Orders messages by creation time, oldest first, parsing both dates with an ISO-style pattern
     * that includes a zone. If either date fails to parse, -1 is returned, which places the first
     * argument before the second.
     */
    public static class CategoryComparator implements Comparator<Discussion>
    {
        @Override
        public int compare(Discussion discussion1, Discussion discussion2)
        {
            try {
                String date1 = discussion1.getCreated();
                String date2 = discussion2.getCreated();
                // A new formatter is built for every comparison, so no formatter state is shared
                // between calls.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
                return sdf.parse(date1).compareTo(sdf.parse(date2));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return -1;
        }
    }

    // ########################## ADAPTER ########################## //
    public class DiscussionListAdapter extends BaseAdapter
    {

        private LayoutInflater inflater = null;

        public DiscussionListAdapter()
        {
            // The inflater comes from the fragment's activity, so the adapter must be created
            // after mActivity is set, which initialiseDiscussionView does.
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return discussionList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Standard holder pattern. A new row is inflated and its views looked up once; recycled
         * rows get their holder back from the view tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            ViewHolder holder;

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

                // The typeface comes from the base fragment and is applied once per inflated row,
                // not per bind.
                holder.user_name_tv.setTypeface(helevita_regular);
                holder.desc_tv.setTypeface(helevita_regular);
                holder.time_tv.setTypeface(helevita_regular);

                holder.my_user_name_tv.setTypeface(helevita_regular);
                holder.my_desc_tv.setTypeface(helevita_regular);
                holder.my_time_tv.setTypeface(helevita_regular);

                convertView.setTag(holder);

            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            Discussion discussion = discussionList.get(position);

            // Avatar URL is the image base URL followed by the owner's picture path; it is only
            // used for other users' rows.
            String image_url = BaseWebService.getBaseImageUrl() + discussion.getOwnerProfilePicture();

            // The current user id is read from preferences for every row and compared
            // case-insensitively with the owner id.
            if (discussion.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {

                holder.my_layout.setVisibility(View.VISIBLE);
                holder.friend_layout.setVisibility(View.GONE);

                // The user's own bubble gets only text and time; no name or avatar is set on it.
                holder.my_desc_tv.setText(discussion.getContent());

                try {

                    String createdDate = discussion.getCreated();

                    // An empty date or the literal text "null" is treated as missing, and the time
                    // view keeps whatever it already shows.
                    if (!TextUtils.isEmpty(createdDate) && !createdDate.equals("null")) {

                        // Reformats the server date from DateUtils' input pattern to its display
                        // pattern; a parse failure is only printed.
                        Date cDate = DateUtils.sdf_input.parse(createdDate);
                        String newcDate = DateUtils.sdf_output.format(cDate);
                        holder.my_time_tv.setText(newcDate);
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
            else {

                holder.my_layout.setVisibility(View.GONE);
                holder.friend_layout.setVisibility(View.VISIBLE);

                holder.desc_tv.setText(discussion.getContent());

                // The avatar loads asynchronously into the recycled ImageView, using the round
                // options built in onCreateView.
                imageLoader.displayImage(image_url, holder.prof_image, options);

                // The name is set only when present and not the text "null".
                if (!TextUtils.isEmpty(discussion.getOwnerFullName()) && !discussion.getOwnerFullName().equals("null"))
                    holder.user_name_tv.setText(discussion.getOwnerFullName());

                try {

                    String createdDate = discussion.getCreated();

                    if (!TextUtils.isEmpty(createdDate) && !createdDate.equals("null")) {

                        Date cDate = DateUtils.sdf_input.parse(createdDate);
                        String newcDate = DateUtils.sdf_output.format(cDate);
                        holder.time_tv.setText(newcDate);
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return convertView;

        }

        // //////////////// Declaration of widgets //////////////////
        class ViewHolder
        {
            /**
             * Plain view references cached per row so that binding avoids repeated findViewById
             * calls.
             */
            TextView user_name_tv;

            TextView desc_tv;

            ImageView prof_image;

            TextView time_tv;

            TextView my_user_name_tv;

            TextView my_desc_tv;

            ImageView my_prof_image;

            TextView my_time_tv;

            RelativeLayout rl_my_layout;

            RelativeLayout friend_layout, my_layout;
        }
        // //////////////// Declaration of widgets //////////////////
    }

    // ########################## ADAPTER ########################## //

    // ########################## ASYNCTHREAD ########################## //

    private class GetDiscussionDoInBackround extends AsyncTask<Void, Void, Void>
    {

        /**
         * response starts as a placeholder with code 400 from onPreExecute and is replaced by the
         * cache content or the server reply; loginResponse holds the re-login result after a 401.
         */
        private WebResponse response, loginResponse;

        private JSONObject jsonObj;

        private Intent intent;

        private boolean isFirstLoad = true;

        private boolean isLoadFromServer = true;

        /**
         * The connection is checked here, on the UI thread, when the task is built;
         * isLoadFromServer stays false for the whole run if the device was offline then.
         */
        public GetDiscussionDoInBackround(boolean firstLoad)
        {
            isFirstLoad = firstLoad;

            if (!InternetConnection.isConnected(mActivity))
                isLoadFromServer = false;
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Cleared before each run so that a run which parses nothing does not re-merge the
            // previous results.
            tempDiscussionList.clear();

            // Only the first load shows the blocking dialog; pull refreshes rely on the widget's
            // own indicator.
            if (isFirstLoad)
                showProgressDialog(true);

            response = new WebResponse();

            response.code = 400;

        }

        @Override
        protected Void doInBackground(Void... arg0)
        {

            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // The fragment may have been detached while the request ran; views and resources are
            // touched only while it is still added.
            if (isAdded()) {
                runPostExecute();

                showProgressDialog(false);
            }
            super.onPostExecute(aVoid);
        }

        /**
         * Runs on the UI thread after the cache phase publishes. It shows cached messages before
         * the network reply, and hides the dialog only if the cache produced rows; otherwise the
         * dialog stays until onPostExecute.
         */
        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);
            if (isAdded()) {

                runPostExecute();
                if (discussionList.size() > 0)
                    showProgressDialog(false);
            }

        }

        /**
         * Runs on the background thread in two phases. On a first load, the cache is parsed and
         * published. Then, if online, one page is fetched and parsed into tempDiscussionList. A
         * 401 may re-login and call this method again from the start.
         */
        public void getWebserviceDetails()
        {
            // On first load, show the cached messages before asking the server
            try {
                if (isFirstLoad) {
                    // An empty cache name or a missing file yields empty content, and the cache
                    // phase is skipped.
                    String oldData = loadCommonJsonFile(mCacheFileName);

                    response.content = oldData;
                    if (!TextUtils.isEmpty(response.content)) {
                        response.code = 200;
                        parseData();
                        // publishProgress makes onProgressUpdate merge the cached list on the UI
                        // thread before the network request starts.
                        publishProgress();
                    }
                }
            }
            catch (Exception e) {

            }
            try {
                if (!isLoadFromServer)
                    return;
                // Page size is 20. The offset is the row count only when pulling down after the
                // first load, for example 20 rows shown gives offset=20; every other case asks for
                // the newest page at offset 0.
                String url_get = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.messages_url_get) + "/offset?";
                if (!isFirstLoad && isPulldown)
                    url_get += "limit=20&offset=" + discussionList.size();
                else
                    url_get += "limit=20&offset=0";

                /* Invoke the Webservice */
                response = BaseWebService.getInstance().get(url_get);

                switch (response.code) {
                    case 200:// Service invoked successfully

                        if (!TextUtils.isEmpty(response.content)) {
                            parseData();
                            // Only the newest page fetched on a first load replaces the cache
                            // file; older pages from pull down are never cached.
                            if (isLoadFromServer && isFirstLoad)
                                writeCommonJsonfile(mCacheFileName, response.content);
                        }
                        break;

                    // Maintenance: the activity is finished and the maintenance screen opens in a
                    // cleared task.
                    case 503:

                        mActivity.finish();

                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(intent);
                        break;

                    // Expired session. Without saved login, the session id is cleared and
                    // deConnect runs on the UI thread. With saved login, the app logs in again
                    // with the Facebook id or the stored email and password, without a session.
                    case 401:

                        if (!PreferenceManager.isSaveLogin(mActivity)) {

                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    mActivity.deConnect();
                                }
                            });

                        }
                        else {

                            String url;
                            if (PreferenceManager.isFBLogin(mActivity))
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            else
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(url);

                            switch (loginResponse.code) {

                                // After the new profile is saved, the whole method runs again. On
                                // a first load, that re-reads and re-publishes the cache before
                                // retrying the request.
                                case 200:
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        getWebserviceDetails();
                                    }
                                    break;

                                case 503:

                                    mActivity.finish();

                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;

                                // A failed re-login is treated like a logout: the session is
                                // cleared and deConnect runs on the UI thread.
                                case 401:
                                case 403:
                                case 404:

                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;

                                default:

                                    // Any other re-login status shows the login response text.
                                    showToast(loginResponse.content);
                                    break;

                            }

                        }
                        break;

                    default: {

                        int code = response.code;

                        // Apart from the codes above, 1000 is the only status whose content is
                        // shown; other codes leave tempDiscussionList empty, so nothing is merged.
                        if (code == 1000)

                            showToast(response.content);

                        break;
                    }
                }

            }
            catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);
            }
        }

        /**
         * Replaces tempDiscussionList with a new list instead of clearing it. A missing messages
         * array throws JSONException to the caller, and entries that parse to null are dropped.
         */
        private void parseData() throws JSONException
        {
            tempDiscussionList = new ArrayList<Discussion>();
            jsonObj = new JSONObject(response.content);

            JSONArray mesageArray = jsonObj.getJSONArray("messages");

            for (int i = 0; i < mesageArray.length(); i++) {
                JSONObject messageObj = mesageArray.getJSONObject(i);
                Discussion discussion = DataParseUtils.parseLoungeMessage(messageObj);
                if (discussion != null)
                    tempDiscussionList.add(discussion);
            }
        }

        /**
         * Merges one run's results on the UI thread. A first load or pull up clears, refills,
         * sorts and scrolls to the bottom. A later pull down appends older rows, sorts and jumps
         * to the top. With 20 rows, a pull down adding 20 older ones gives 40 rows and selects row
         * 0.
         */
        public void runPostExecute()
        {

            if (tempDiscussionList != null && tempDiscussionList.size() > 0) {
                if (!isPulldown || isFirstLoad) {
                    if (discussionList != null)
                        discussionList.clear();

                }

                discussionList.addAll(tempDiscussionList);
                // Sorting oldest first puts the newest at the bottom; it also orders cache files
                // whose live and sent messages were prepended ahead of older ones.
                Collections.sort(discussionList, new CategoryComparator());
                discussionListAdapter.notifyDataSetChanged();
                if (!isFirstLoad && isPulldown) {

                    discussionListView.setSelectionAfterHeaderView();
                    discussionListView.setSelection(0);
                }
                else
                    scrollMyListViewToBottom();
                no_data_tv.setVisibility(View.GONE);
            }
            else if (isFirstLoad || !isPulldown) {
                if (discussionList.size() == 0) {

                    no_data_tv.setVisibility(View.VISIBLE);

                }

            }

            // The refresh indicator is completed in every case, including empty results.
            mPullToRefreshDiscussionListView.onRefreshComplete();
        }

    }

    private class SendMessageDoInBackround extends AsyncTask<Void, Void, Void>
    {

        /**
         * response starts at 400 from onPreExecute; discussion stays null unless the server
         * returns a message object.
         */
        private WebResponse response, loginResponse;

        private JSONObject jsonObj;

        private Intent intent;

        private Discussion discussion;

        public SendMessageDoInBackround()
        {
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute()
        {
            // The send is blocking: the dialog stays up until onPostExecute.
            showProgressDialog(true);
            response = new WebResponse();

            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {

            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            if (isAdded()) {
                runPostExecute();

                showProgressDialog(false);
            }

        }

        public void getWebserviceDetails()
        {
            try {
                // Posts to the lounge's message URL with a JSON body holding only the content,
                // read from postCommentText on this background thread.
                String url_get = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.messages_url_post);

                JSONObject postObject = new JSONObject();
                postObject.put("content", postCommentText);

                /* Invoke the Webservice */
                response = BaseWebService.getInstance().post(url_get, postObject.toString());

                switch (response.code) {
                    case 200:// Service invoked successfully

                        // The server echoes the stored message under "message"; without it,
                        // discussion stays null and nothing is appended.
                        jsonObj = new JSONObject(response.content);

                        if (jsonObj.has("message")) {
                            discussion = DataParseUtils.parseLoungeMessage(jsonObj.getJSONObject("message"));
                        }

                        break;

                    // Maintenance: the activity is finished and the maintenance screen opens in a
                    // cleared task.
                    case 503:
                        mActivity.finish();

                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(intent);
                        break;

                    // Same re-login flow as the fetch task; on success the post is sent again by
                    // calling this method recursively.
                    case 401:

                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run()
                                {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        else {
                            String url;

                            if (PreferenceManager.isFBLogin(mActivity))
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            else
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(url);

                            if (loginResponse.code == 503) {
                                mActivity.finish();

                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(intent);
                            }
                            else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
                                }
                            }
                            else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run()
                                    {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                            else {
                                showToast(loginResponse.content);
                            }
                        }
                        break;

                    // No toast here; runPostExecute reports a 403 with its own message and updates
                    // the lounge.
                    case 403:
                        break;

                    default:

                        // Every other status shows the raw response text.
                        showToast(response.content);
                        break;
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread. A confirmed message is appended at the bottom; the socket
         * listener skips the same message because it is the user's own. Its JSON is then prepended
         * to the lounge cache file, the same way live messages are.
         */
        public void runPostExecute()
        {

            if (discussion != null && !TextUtils.isEmpty(discussion.getContent())) {
                discussionList.add(discussion);
                discussionListAdapter.notifyDataSetChanged();
                scrollMyListViewToBottom();
                no_data_tv.setVisibility(View.GONE);
                String oldData = loadCommonJsonFile(mCacheFileName);

                try {
                    // The reply is parsed again here so the exact server JSON can be stored in the
                    // cache; any failure leaves the cache unchanged.
                    JSONObject jsonObj = new JSONObject(response.content);

                    if (jsonObj.has("message")) {

                        JSONObject jsonObject = jsonObj.getJSONObject("message");

                        JSONObject responseJSONObject = new JSONObject();
                        JSONArray innerJSONArray = new JSONArray();
                        innerJSONArray.put(jsonObject);

                        if (!TextUtils.isEmpty(oldData)) {
                            JSONObject objOldData = new JSONObject(oldData);
                            if (objOldData.has("messages")) {
                                JSONArray innerHoldingJSONArray = objOldData.getJSONArray("messages");
                                for (int i = 0; i < innerHoldingJSONArray.length(); i++) {
                                    innerJSONArray.put(innerHoldingJSONArray.getJSONObject(i));
                                }
                            }
                        }
                        responseJSONObject.put("messages", innerJSONArray);
                        writeCommonJsonfile(mCacheFileName, responseJSONObject.toString());

                    }
                }
                catch (Exception e) {
                }
            }
            else if (response.code == 403) {
                // On 403, the user is told of the chat limit, the lounge's allow-add flag is set
                // to 0, and the lounge is saved in HuntDB.
                showToast(R.string.chasse_discussion_limit_chat);
                loungeObject.setAllowAdd(0);
                HuntDB.getInstance().update(loungeObject);

            }

        }

    }

    /**
     * Fetches the lounge details only to read its tag when none was known at connect time;
     * onPostExecute then joins the socket room.
     */
    private class GetLoungeTagInBackround extends AsyncTask<Void, Void, Void>
    {

        private WebResponse response;

        private JSONObject jsonObj;

        public GetLoungeTagInBackround()
        {
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {

            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Joins only if the fragment is still added and a tag was found; otherwise the socket
            // stays connected without joining any room.
            if (isAdded() && !TextUtils.isEmpty(loungeTag)) {
                attemptLogin();
            }
            super.onPostExecute(aVoid);
        }

        public void getWebserviceDetails()
        {
            try {

                String url = getString(R.string.lounges_url) + "/" + loungeID;

                /* Invoke the Webservice */
                response = BaseWebService.getInstance().get(url);

                switch (response.code) {
                    case 200:// Service invoked successfully

                        jsonObj = new JSONObject(response.content);

                        // Expects a "lounge" object in the reply; a missing key throws and is only
                        // logged.
                        MesLounges lounge = DataParseUtils.parseLounges(jsonObj.getJSONObject("lounge"));

                        if (lounge != null) {

                            // Written on the background thread; onPostExecute reads it on the UI
                            // thread after doInBackground has finished, which AsyncTask makes
                            // visible.
                            loungeTag = lounge.getLoungeTag();
                        }
                        break;

                    // Same re-login flow as the other tasks; on success the lounge request is made
                    // again.
                    case 401:

                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run()
                                {
                                    mActivity.deConnect();
                                }
                            });

                        }
                        else {

                            String urlLogin;
                            if (PreferenceManager.isFBLogin(mActivity))
                                urlLogin = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            else
                                urlLogin = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                            WebResponse loginResponse = BaseWebService.getInstance().getWithoutSession(urlLogin);

                            if (loginResponse.code == 503) {
                                mActivity.finish();

                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(intent);
                            }
                            else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
                                }
                            }
                            else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run()
                                    {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                            else {
                                showToast(loginResponse.content);
                            }
                        }

                        break;

                    // Other statuses are ignored, so loungeTag stays empty and no room is joined.
                    default:
                        break;
                }
            }
            catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);
            }

        }
    }

    // ########################## ASYNCTHREAD ########################## //

    private void scrollMyListViewToBottom()
    {
        // Posted so the selection applies after the adapter change has been laid out; with 30 rows
        // it selects index 29.
        discussionListView.post(new Runnable() {

            @Override
            public void run()
            {
                discussionListView.setSelection(discussionListAdapter.getCount() - 1);
            }
        });
    }

    /**
     * True when the fragment was opened from either discussion screen; the tab handlers then keep
     * this fragment on the stack instead of popping it first.
     */
    private boolean isFromDiscussion()
    {

        return from.equals("DiscussionFragment") || from.equals("DiscussionDetailFragment");

    }

    /**
     * If opened from a discussion screen, or if no wall fragment is on the stack, a new wall
     * fragment is added with the lounge id and admin flag under its tag. Otherwise this fragment
     * is popped to reveal the existing wall.
     */
    @Override
    protected void showMurTab()
    {
        ChasseMurFragment murFragment = ((ChasseMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment"));

        if (isFromDiscussion() || murFragment == null) {

            Bundle arg = new Bundle();
            arg.putInt("chasseID", loungeObject.getLoungeId());
            arg.putBoolean("isAdmin", isAdmin);

            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

            ChasseMurFragment chasseMurFragment = new ChasseMurFragment();
            chasseMurFragment.setArguments(arg);

            ft.add(R.id.content_frame, chasseMurFragment, "ChasseMurFragment");
            ft.addToBackStack("ChasseMurFragment");
            ft.commit();
        }
        else
            onBackPress();

    }

    /**
     * Pops this fragment unless it came from a discussion screen, clears the map of any existing
     * map fragment, then adds a new one with the lounge, admin flag and hunt count.
     */
    @Override
    protected void showCarteTab()
    {
        if (!isFromDiscussion())
            onBackPress();

        Bundle arg = new Bundle();
        arg.putString("from", "GroupMur");
        arg.putParcelable("chasseObject", loungeObject);

        arg.putBoolean("isAdmin", isAdmin);
        arg.putInt("TotalMyChasse", TotalMyChasse);

        ChasseMapFragment chasseMapFragment2 = (ChasseMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");

        if (chasseMapFragment2 != null)
            chasseMapFragment2.clearMapInstance();

        FragmentTransaction ft3 = mActivity.getSupportFragmentManager().beginTransaction();

        ChasseMapFragment chasseMapFragment3 = new ChasseMapFragment();
        chasseMapFragment3.setArguments(arg);

        ft3.add(R.id.content_frame, chasseMapFragment3, "ChasseMapFragment");
        ft3.addToBackStack(null);
        ft3.commit();
    }

    /**
     * Same pop rule as the map tab, then adds the settings screen for this lounge on top.
     */
    @Override
    protected void showInsideChasseSetting()
    {

        if (!isFromDiscussion())
            onBackPress();
        Bundle arg = new Bundle();
        arg.putString("from", "GroupMur");
        arg.putParcelable("chasseObject", loungeObject);
        arg.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft3 = mActivity.getSupportFragmentManager().beginTransaction();

        ChasseSettings chasseSetting = new ChasseSettings();
        chasseSetting.setArguments(arg);
        ft3.add(R.id.content_frame, chasseSetting, "ChasseSettings");
        ft3.addToBackStack(null);
        ft3.commit();

    }

    /**
     * Same pop rule; admins get the member management screen, others the read-only info screen,
     * both with the same arguments.
     */
    @Override
    protected void showMembers()
    {
        if (!isFromDiscussion())
            onBackPress();

        Bundle extras = new Bundle();
        extras.putString("from", "GroupMur");
        extras.putParcelable("chasseObject", loungeObject);
        extras.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft5 = mActivity.getSupportFragmentManager().beginTransaction();

        if (isAdmin) {
            ChasseMembersManagement chasseMembers = new ChasseMembersManagement();
            chasseMembers.setArguments(extras);

            ft5.add(R.id.content_frame, chasseMembers, "ChasseMembersManagement");
            ft5.addToBackStack(null);
            ft5.commit();
        }
        else {
            ChasseNonAdminInfoFragment nonadmin = new ChasseNonAdminInfoFragment();
            nonadmin.setArguments(extras);

            ft5.add(R.id.content_frame, nonadmin, "ChasseNonAdminInfoFragment");
            ft5.addToBackStack(null);
            ft5.commit();
        }
    }

    /**
     * Inserts the message into the pending publications provider under the user's email as account
     * name, then asks the sync adapter for that account to refresh. Failures are only printed, and
     * postMessage has already decided to show the message locally.
     */
    public void savePendingMessage(PendingPublication publication)
    {

        try {
            Logger.d(" savePendingMessage ", "save Pending message start");
            ContentResolver resolver = mActivity.getContentResolver();

            ContentValues values = new ContentValues();
            values.put("entry_id", publication.getId());
            values.put("content", publication.getContent());
            values.put("chasses", publication.getPublicationChasse());
            values.put("mediaType", publication.getType());
            values.put("accountName", PreferenceManager.getEmail(mActivity));
            values.put("createdTime", publication.getCreatedTime());
            resolver.insert(PublishcationEntry.Entry.CONTENT_URI, values);

            SyncUtils.TriggerRefresh(PreferenceManager.getEmail(mActivity));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the base handling, then pops this fragment.
     */
    @Override
    protected void callLiveMapFragment()
    {
        super.callLiveMapFragment();

        onBackPress();
    }

    /**
     * Runs the base handling, pops this fragment, then adds the live wall fragment with the lounge
     * id and lounge object on the back stack.
     */
    @Override
    protected void callLiveMurFragment()
    {
        super.callLiveMurFragment();

        onBackPress();

        Bundle arg = new Bundle();
        arg.putInt("chasseID", loungeObject.getLoungeId());

        arg.putParcelable("chasseObject", loungeObject);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        LiveMurFragment LiveChasseMurFragment = new LiveMurFragment();
        LiveChasseMurFragment.setArguments(arg);

        ft.add(R.id.content_frame, LiveChasseMurFragment, "LiveMurFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

}
