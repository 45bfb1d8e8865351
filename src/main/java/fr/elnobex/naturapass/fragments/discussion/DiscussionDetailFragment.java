/*
 * Shows one of three conversation lists (personal, group or hunt, picked by the "type" argument)
 * in a pull-to-refresh list, and opens the matching chat screen when a row is tapped. On creation,
 * GetConversationsInLocal fills the list from a per-type JSON cache file, then starts
 * GetConversationsDoInBackround, which fetches the first page from the web service and rewrites
 * that cache. Pull-down reloads page one and pull-up appends the next page. Both tasks fill the
 * shared items list that EntryAdapter draws, and both read isFromTop to decide whether to replace
 * or append. onResume merges a conversation handed over through preferences into the top of the
 * list.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Conversation;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.PutReadMessageDoInBackground;
import fr.elnobex.naturapass.database.ChatDB;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionDetailFragment extends BaseDiscussionFragment {

    private PullToRefreshListView lsDiscussion;
    private DisplayImageOptions options;
    /**
     * Chooses endpoint, title, cache file and tap action: 1 is groups, 2 is hunts, and any other
     * value (0 by default) is the personal conversation list.
     */
    private int type = 0;
    private EntryAdapter adapter;
    /**
     * This list is replaced in onCreateView and handed to the adapter there; after that, every
     * task and onResume changes this same object so that notifyDataSetChanged shows the change.
     */
    private ArrayList<Conversation> items = new ArrayList<Conversation>();
    /**
     * Set by the refresh listener or the local task before a network fetch, and read by that fetch
     * in the background and again in its post-execute step: true loads offset 0 and replaces the
     * list, false appends the next page.
     */
    private boolean isFromTop;
    private TextView tvTitle;
    private View line;

    /**
     * Stores the list type in the arguments bundle so that it survives re-creation of the
     * fragment; onCreate reads it back.
     */
    public static DiscussionDetailFragment getInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        DiscussionDetailFragment fragment = new DiscussionDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 0, the personal list, when the fragment was built without arguments.
        type = getArguments() != null ? getArguments().getInt("type") : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.discussion_chat_fragment, container, false);
        tvTitle = (TextView) rootView.findViewById(R.id.text);
        line = rootView.findViewById(R.id.line1);
        final FloatingActionButton btnAdd = (FloatingActionButton) rootView.findViewById
                (R.id.btn_add_new_chat);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                AmisChatFragment fragment = new AmisChatFragment();

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.content_frame, fragment, "AmisChatFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // Only the personal list lets the user start a new conversation, so the add button is
        // hidden for groups and hunts.
        btnAdd.setVisibility(type == 0 ? View.VISIBLE : View.GONE);

        // The rounding radius is half the avatar size, so square avatars are drawn as circles; for
        // example, an 80 px dimension gives a 40 px radius. The same placeholder is shown while
        // loading, for an empty URI and on failure.
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity
                .getResources()
                .getDimension(R.dimen.choix_image_width_height) / 2)).showImageOnLoading
                (R.drawable.avatar_circle) //
                .showImageForEmptyUri(R.drawable.avatar_circle) //
                .showImageOnFail(R.drawable.avatar_circle) //
                .cacheInMemory(true) //
                .imageScaleType(ImageScaleType.EXACTLY) //
                .cacheOnDisk(true).considerExifParams(true) //
                .bitmapConfig(Bitmap.Config.RGB_565) //
                .build();
        lsDiscussion = (PullToRefreshListView) rootView.findViewById(R.id.discussion);
        // Stays hidden until one of the load tasks has at least one conversation to show.
        lsDiscussion.setVisibility(View.GONE);

        // BOTH enables pull-down, which reloads the first page, and pull-up, which requests the
        // page after the rows already loaded.
        lsDiscussion.setMode(PullToRefreshBase.Mode.BOTH);
        lsDiscussion.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                isFromTop = true;
                refreshData(refreshView);

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                isFromTop = false;
                refreshData(refreshView);

            }

            // Stamps the current short time as the last-updated label, then fetches only if a
            // connection exists; offline, it ends the refresh at once so the spinner does not
            // hang.
            private void refreshData(PullToRefreshBase<ListView> refreshView) {

                String label = DateUtils.sdf_output_short_time.format(new Date());
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                if (InternetConnection.isConnected(mActivity)) {
                    new GetConversationsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    lsDiscussion.onRefreshComplete();
                    showToastNoNetwork();
                }

            }
        });
        lsDiscussion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions reported by the list are one ahead of the items index, so position 1
                // maps to items.get(0).
                final Conversation con = items.get(position - 1);
                if (con != null) {
                    FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
                    final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

                    Bundle bundle;
                    switch (type) {
                        case 0:
                            // Unread personal conversations are marked read on the server in
                            // parallel with opening the chat; only on success does the
                            // notification count update and the row become read. Offline, nothing
                            // is marked.
                            if (!con.isRead && ConnectivityUtils.isConnected(mActivity)) {
                                new PutReadMessageDoInBackground(con, mActivity, new PutReadMessageDoInBackground.PutReadMessageListener() {
                                    @Override
                                    public void finish(int notifyNum, boolean isSuccess) {
                                        if (isSuccess) {
                                            mActivity.updateNotificationsConversion(notifyNum);
                                            con.isRead = true;
                                        }
                                    }
                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            // The chat is added on top of the current fragment and put on the back
                            // stack, so Back returns to this list with its state kept.
                            mFragmentTransaction.add(R.id.content_frame,
                                    ChatFragment.getInstance(null, con),
                                    "ChatFragment");
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commit();

                            break;

                        // Group rows open the group chat with the group id and object. isAdmin is
                        // true only when the stored user id string equals the group owner id
                        // written as a string.
                        case 1:
                            bundle = new Bundle();
                            bundle.putInt("groupID", con.groupItem.getGroupID());
                            bundle.putString("from", "DiscussionDetailFragment");
                            bundle.putParcelable("groupObject", con.groupItem);

                            if (PreferenceManager.getUserId(mActivity).equals(String.valueOf(con.groupItem.getOwnerId()))) {
                                bundle.putBoolean("isAdmin", true);
                            } else {
                                bundle.putBoolean("isAdmin", false);
                            }

                            GroupChatFragment groupChatFragment = new GroupChatFragment();
                            groupChatFragment.setArguments(bundle);

                            mFragmentTransaction.add(R.id.content_frame, groupChatFragment, "GroupChatFragment");
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commit();
                            setToolbarColorTitle(R.color.group_actionbar, R.string.group);

                            break;
                        // Hunt rows mirror the group case but pass the lounge id, the lounge
                        // object and the inherited TotalMyChasse count, and set the hunt toolbar
                        // colours.
                        case 2:
                            bundle = new Bundle();
                            bundle.putInt("chasseID", con.mesLounges.getLoungeId());
                            bundle.putString("from", "DiscussionDetailFragment");
                            bundle.putParcelable("chasseObject", con.mesLounges);

                            if (PreferenceManager.getUserId(mActivity).equals(String.valueOf(con.mesLounges.getOwnerId()))) {
                                bundle.putBoolean("isAdmin", true);
                            } else {
                                bundle.putBoolean("isAdmin", false);
                            }
                            bundle.putInt("TotalMyChasse", TotalMyChasse);

                            ChasseDiscussionFragment chasseDiscussionFragment = new ChasseDiscussionFragment();
                            chasseDiscussionFragment.setArguments(bundle);

                            mFragmentTransaction.add(R.id.content_frame, chasseDiscussionFragment, "ChasseDiscussionFragment");
                            mFragmentTransaction.addToBackStack(null);
                            mFragmentTransaction.commit();
                            setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);

                            break;
                    }
                }
            }
        });
        // The adapter must be built on this same list instance, because the tasks later clear and
        // refill items instead of assigning a new list.
        items = new ArrayList<>();
        adapter = new EntryAdapter(mActivity, items);
        lsDiscussion.setAdapter(adapter);

        setupMenuBar(rootView, 1);
        // Title follows the same type mapping as the endpoint: 1 groups, 2 hunts, anything else
        // personal discussions.
        switch (type) {
            case 1:
                tvTitle.setText(mActivity.getString(R.string.chat_title_discussions_groups));
                break;
            case 2:
                tvTitle.setText(mActivity.getString(R.string.chat_title_discussions_chasses));
                break;
            default:
                tvTitle.setText(mActivity.getString(R.string.chat_title_discussions));
                break;
        }

        setupViews(rootView, true);

        tvTitle.setTypeface(helevita_bold);

        tvTitle.setVisibility(View.VISIBLE);
        line.setVisibility(View.VISIBLE);

        // Starts the load chain: cached data first, then a network refresh that this task launches
        // if a connection exists.
        new GetConversationsInLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }


    /**
     * Draws each conversation row with title, last message, formatted time and a round avatar,
     * reusing row views through ItemViewHolder tags.
     */
    public class EntryAdapter extends ArrayAdapter<Conversation> {

        private ArrayList<Conversation> items;
        private LayoutInflater inflater;


        public EntryAdapter(Context context, ArrayList<Conversation> items) {
            super(context, 0, items);
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            View v = convertView;
            final Conversation conversation = items.get(position);
            // A null entry yields the recycled view unchanged, or null when there is none to
            // reuse.
            if (conversation != null) {

                if (convertView == null) {
                    v = inflater.inflate(R.layout.discussion_list_item, parent, false);
                    holder = new ItemViewHolder();
                    holder.title = (TextView) v.findViewById(R.id.title);
                    holder.subtitle = (TextView) v.findViewById(R.id.sub_content);
                    holder.time = (TextView) v.findViewById(R.id.time);
                    holder.avatar = (ImageView) v.findViewById(R.id.icon);
                    v.setTag(holder);
                } else {
                    v = convertView;
                    holder = (ItemViewHolder) convertView.getTag();
                }

                // Unread conversations get the highlighted background and read ones get white;
                // both branches are needed because recycled rows keep their previous background.
                if (!conversation.isRead) {
                    v.setBackgroundResource(R.drawable.discussion_bg_selected);

                } else {
                    v.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                }

                holder.title.setTypeface(helevita_regular);
                holder.subtitle.setTypeface(helevita_regular);
                holder.time.setTypeface(helevita_regular);

                // The last message is stored with Java-style escapes, which are turned back into
                // text before display.
                holder.subtitle.setText(StringEscapeUtils.unescapeJava(conversation.lastMessage));

				/*set time
                 * 
				 */
                String sDate = conversation.updatedTime;

                // Empty times and the literal string "null" hide the time field, as does a time
                // that sdf_input cannot parse.
                if (!TextUtils.isEmpty(sDate) && !sDate.equals("null")) {
                    Date date;
                    try {
                        date = DateUtils.sdf_input.parse(sDate);
                        String strDate = DateUtils.sdf_output.format(date);
                        holder.time.setText(strDate);

                    } catch (ParseException e) {
                        Logger.e(getClass().getName(), "", e);
                        holder.time.setVisibility(View.GONE);
                    }
                } else {
                    holder.time.setVisibility(View.GONE);
                }


				/*set name and avatar
                 * 
				 */
                String avatar = conversation.lastUserImage;

                // A named conversation shows its name; otherwise the title is built from its
                // participants.
                if (!TextUtils.isEmpty(conversation.name)) {

                    holder.title.setText(conversation.name);

                } else {
                    String names = conversation.getAllParticipants();

                    // When the current user sent the last message, or there is a single
                    // participant, the title lists all participants and the avatar comes from
                    // getUserProfile(-1); otherwise the last sender's image is kept.
                    if (PreferenceManager.getUserId(mActivity).equals(String.valueOf(conversation.lastOwnerId)) || conversation.participants.size() == 1) {
                        avatar = conversation.getUserProfile(-1);
                    } else {
                        // The count excludes the last sender: 4 participants give num 3 and the
                        // "some members" text with the sender's first name and "3", while 2
                        // participants give num 1 and the single-member text.
                        int num = conversation.participants.size() - 1;
                        if (num > 1) {
                            names = mActivity.getString(R.string.chat_some_members, conversation.lastOwnerFirstName, num + "");
                        } else {
                            names = mActivity.getString(R.string.chat_one_member, conversation.lastOwnerFirstName);
                        }
                    }

                    holder.title.setText(names);
                }

                // The avatar path is relative, so the service's image base URL is prepended; the
                // options above supply the circle and the placeholders.
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + avatar, holder.avatar, options);
            }
            return v;
        }

        class ItemViewHolder {

            TextView title;
            ImageView avatar;
            TextView subtitle;
            TextView time;

        }

    }

    /**
     * Fetches one page of conversations for the current type on a worker thread, parses it into
     * tmp, and on the UI thread merges tmp into items and registers each conversation in ChatDB.
     */
    private class GetConversationsDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private Intent intent;
        private ArrayList<Conversation> tmp;
        private WebResponse sessionResponse;
        /**
         * Limits re-login after a 401 to a single retry of the request for this task.
         */
        private boolean isRetried;

        @Override
        protected void onPreExecute() {

            tmp = new ArrayList<>();
            response = new WebResponse();
            // Starts as 400, a code for which the response switch does nothing, until the real
            // response replaces it.
            response.code = 400;

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Skips every UI update when the fragment was detached while the request ran.
            if (!isAdded()) {
                return;
            }

            runPostExecute();
            showProgressDialog(false);
        }

        /**
         * Builds the endpoint from type and isFromTop, then acts on the status code: 200 parses
         * the page, 401 tries a silent re-login, 503 goes to the maintenance screen, and 1000
         * shows the response text as a toast.
         */
        public void getWebserviceDetails() {
            try {
                String urlServiceWeb = "v2/user/";
                switch (type) {
                    case 1:
                        urlServiceWeb += "groupconversations";
                        break;
                    case 2:
                        urlServiceWeb += "huntconversations";
                        break;
                    default:
                        urlServiceWeb += "conversations";
                        break;
                }

                if (isFromTop) {
                    urlServiceWeb += "?limit=10&offset=0";
                } else {
                    // The offset is the count already shown, so with 25 rows loaded a pull-up asks
                    // for limit=10&offset=25.
                    urlServiceWeb += "?limit=10&offset=" + items.size();
                }

                response = BaseWebService.getInstance().get(urlServiceWeb);

                switch (response.code) {
                    case 400:
                        break;
                    case 1000:
                        showToast(response.content);
                        break;
                    case 200:
                        if (TextUtils.isEmpty(response.content)) {
                            break;
                        }
                        // Only a first-page result is cached, so the cache file for each type
                        // always holds a top-of-list snapshot for the next start.
                        if (isFromTop) { // get from top
                            // Write data to local
                            writeJsonfile(type + "conversation_list_cache_file.json", response.content);
                        }

                        // Parses only non-empty 200 responses; a JSON error here is caught below
                        // and leaves tmp partly filled.
                        parseData();
                        break;
                    case 401:
                        // Without saved credentials the session is cleared and the activity
                        // disconnects; deConnect runs on the UI thread because this code runs on a
                        // worker thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });


                        } else {
                            // Logs in again with the saved Facebook id or with the saved email and
                            // password, using a request that sends no session.
                            String urlLogin;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                // get Login url
                                urlLogin = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);


                                sessionResponse = BaseWebService.getInstance().getWithoutSession(urlLogin);

                            } else {
                                // get Login url
                                urlLogin = getString(R.string.login_url)
                                        + "email="
                                        + PreferenceManager.getLoginUserName(mActivity)
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);


                                sessionResponse = BaseWebService.getInstance().getWithoutSession(urlLogin);

                            }

                            // Maintenance replaces the whole task stack, so the user cannot go
                            // back into the app.
                            if (sessionResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } else if (sessionResponse.code == 200) {
                                // A successful login saves the new profile data and repeats this
                                // method once; isRetried stops another 401 from starting a further
                                // loop.
                                if (!TextUtils.isEmpty(sessionResponse.content) && !isRetried) {
                                    isRetried = true;
                                    DataParseUtils.saveUserProfileData(
                                            sessionResponse.content, mActivity);
                                    getWebserviceDetails();
                                }

                            } else if (sessionResponse.code == 401 || sessionResponse.code == 403 || sessionResponse.code == 404) {
                                // A rejected re-login (401, 403 or 404) drops the session and
                                // disconnects just as an unsaved login does.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /**
         * Reads whichever of "messages", "messagesGroup" or "messagesHunt" is present, checked in
         * that order, parses each entry and sorts tmp newest first.
         */
        private void parseData() throws JSONException {
            JSONObject jObject = new JSONObject(response.content);
            if (jObject.has("messages")) {
                JSONArray jArr = jObject.getJSONArray("messages");
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject obj = jArr.getJSONObject(i);
                    tmp.add(DataParseUtils.parserDiscussion(obj));
                }

                // Sort list
                Collections.sort(tmp, new ConversationComparator());

            } else if (jObject.has("messagesGroup")) {
                JSONArray jArr = jObject.getJSONArray("messagesGroup");
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject obj = jArr.getJSONObject(i);
                    tmp.add(DataParseUtils.parserDiscussion(obj));
                }

                // Sort list
                Collections.sort(tmp, new ConversationComparator());

            } else if (jObject.has("messagesHunt")) {
                JSONArray jArr = jObject.getJSONArray("messagesHunt");
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject obj = jArr.getJSONObject(i);
                    tmp.add(DataParseUtils.parserDiscussion(obj));
                }

                // Sort list
                Collections.sort(tmp, new ConversationComparator());

            }
        }


        /**
         * Run after execute AsyncTask
         */
        public void runPostExecute() {
            try {
                // Ends the pull-to-refresh animation whatever the outcome.
                lsDiscussion.onRefreshComplete();

                // A non-empty page either replaces the list (top refresh) or is appended to it
                // (next page).
                if (tmp != null && tmp.size() > 0) {
                    if (isFromTop) {
                        items.clear();
                    }

                    items.addAll(tmp);
                    adapter.notifyDataSetChanged();
                    lsDiscussion.setVisibility(View.VISIBLE);

                    // Records every fetched conversation in ChatDB with the current user id.
                    ChatDB tmpChatDB = ChatDB.getInstance();
                    for (Conversation conv : tmp) {
                        ArrayList<FriendsList> par = conv.participants;
                        // One-participant conversations store that participant's numeric id; if
                        // the id is not an integer, the exception is swallowed and that
                        // conversation is not recorded.
                        if (par != null && par.size() == 1) {
                            try {
                                tmpChatDB.add(conv.id, Integer.parseInt(conv.participants.get(0).getId()), PreferenceManager.getIntegerUserId(mActivity), "");
                            } catch (Exception e) {
                            }
                        } else {
                            // Conversations with zero or several participants store -1 as the peer
                            // id.
                            tmpChatDB.add(conv.id, -1, PreferenceManager.getIntegerUserId(mActivity), "");
                        }
                    }

                } else {
                    // An empty first page hides the list, while an empty next page keeps the rows
                    // already shown.
                    if (isFromTop) {
                        lsDiscussion.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Loads the cached first page for the current type, shows it at once if it has rows, then
     * starts the network refresh.
     */
    private class GetConversationsInLocal extends AsyncTask<Void, Void, Void> {

        private ArrayList<Conversation> tmp;

        @Override
        protected void onPreExecute() {
            tmp = new ArrayList<>();
            // The progress dialog stays up until cached rows are shown or the network task
            // finishes.
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The cache name is the type followed by a fixed suffix, so type 1 reads
                // "1conversation_list_cache_file.json".
                String content = loadJsonFile(type + "conversation_list_cache_file.json");
                // A missing or empty cache leaves tmp empty, so the list stays hidden until the
                // network answers.
                if (!TextUtils.isEmpty(content)) {
                    parseData(content);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (!isAdded()) {
                return;
            }

            runPostExecute();
        }

        private void parseData(String content) throws JSONException {
            JSONObject jObject = new JSONObject(content);
            if (jObject.has("messages")) {
                JSONArray jArr = jObject.getJSONArray("messages");
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject obj = jArr.getJSONObject(i);
                    tmp.add(DataParseUtils.parserDiscussion(obj));
                }

                // Sort list
                Collections.sort(tmp, new ConversationComparator());

            } else if (jObject.has("messagesGroup")) {
                JSONArray jArr = jObject.getJSONArray("messagesGroup");
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject obj = jArr.getJSONObject(i);
                    tmp.add(DataParseUtils.parserDiscussion(obj));
                }

                // Sort list
                Collections.sort(tmp, new ConversationComparator());

            } else if (jObject.has("messagesHunt")) {
                JSONArray jArr = jObject.getJSONArray("messagesHunt");
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject obj = jArr.getJSONObject(i);
                    tmp.add(DataParseUtils.parserDiscussion(obj));
                }

                // Sort list
                Collections.sort(tmp, new ConversationComparator());

            }
        }


        /**
         * Run after execute AsyncTask
         */
        public void runPostExecute() {
            try {
                //Update data form local
                if (tmp != null && tmp.size() > 0) {
                    // Cached data always replaces the list, since it stands for the first page.
                    items.clear();
                    items.addAll(tmp);
                    adapter.notifyDataSetChanged();
                    lsDiscussion.setVisibility(View.VISIBLE);
                    showProgressDialog(false);
                }
                // isFromTop is forced to true so that the follow-up fetch loads page one, replaces
                // the cached rows and rewrites the cache.
                if (ConnectivityUtils.isConnected(mActivity)) {
                    isFromTop = true;
                    new GetConversationsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                    showProgressDialog(false);
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Merges a conversation left in the "conversion_new" preference, on the personal list only;
     * otherwise a "conversion_refresh" flag only redraws the rows. Each key is removed once it is
     * consumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        String jsonMessage = PreferenceUtils.getString("conversion_new", null,
                mActivity);
        if (!TextUtils.isEmpty(jsonMessage) && type == 0) {
            PreferenceUtils.remove("conversion_new", mActivity);
            try {
                JSONObject jsonObj = new JSONObject(jsonMessage);
                Conversation conversation = DataParseUtils.parserDiscussion(jsonObj);
                // The handed-over conversation is shown as read, so it gets the white background.
                conversation.isRead = true;
                boolean isExist = false;
                boolean isUpdate = false;
                int n = items.size();
                // Matches on conversation id; a different lastMessageId moves the new version to
                // the top, while the same one leaves the list untouched.
                for (int i = 0; i < n; i++) {
                    Conversation tmp = items.get(i);
                    if (conversation.id == tmp.id) {
                        isExist = true;
                        if (conversation.lastMessageId != tmp.lastMessageId) {
                            // remove old conversation
                            items.remove(i);
                            // add new conversation
                            items.add(0, conversation);
                            isUpdate = true;
                        }
                        break;
                    }
                }
                // An unknown conversation is inserted at the top.
                if (!isExist) {
                    items.add(0, conversation);
                    isUpdate = true;
                }
                if (isUpdate) {
                    adapter.notifyDataSetChanged();

                    // After a change, the list scrolls back to the first row so that the moved or
                    // new conversation is visible.
                    ListView tmpListView = lsDiscussion.getRefreshableView();
                    tmpListView.setSelection(0);
                    tmpListView.setSelectionAfterHeaderView();
                }

            } catch (Exception e) {
                Logger.d(getClass().getName(), "", e);
            }

        } else {

            if (PreferenceUtils.getBoolean("conversion_refresh", false, mActivity)) {
                PreferenceUtils.remove("conversion_refresh", mActivity);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Sorts conversations by updatedTime, newest first, parsing both times with an ISO-like
     * pattern that carries a zone offset.
     */
    public static class ConversationComparator implements Comparator<Conversation> {
        public int compare(Conversation obj1, Conversation obj2) {
            try {
                String strTime1 = obj1.updatedTime;
                String strTime2 = obj2.updatedTime;
                // A new SimpleDateFormat is created for each comparison, so no formatter state is
                // shared between calls.
                SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");

                Date d1 = mFormat.parse(strTime1);
                Date d2 = mFormat.parse(strTime2);

                // The operands are reversed, so a later time sorts before an earlier one.
                return d2.compareTo(d1);

            } catch (Exception e) {
                e.printStackTrace();
                // If either time is null or cannot be parsed, the result is -1 and obj1 is placed
                // first.
                return -1;
            }
        }
    }
}
