/*
 * Shows the signed-in user's pending group requests in one list and lets the user accept or refuse
 * each one. On create, a background task fetches "v2/group/invitation" and splits the JSON into
 * two sections: "validations", which are other users asking to join a group, and "access", which
 * are group invitations for this user. Each section gets a header row only when its array is
 * non-empty. The fragment-level groupList, sectionCount, validationCount and penddingCount are
 * shared by the adapter and all three AsyncTasks. After each successful accept or refuse, the row
 * is removed, the header too if its section is now empty, and the badge is recomputed as rows
 * minus headers.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.GroupValidation;
import fr.elnobex.naturapass.bean.Item;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu.OnMenuToggleListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for the six floating action buttons. The list adapter and
 * the AsyncTasks are inner classes, so they read and change this fragment's fields directly.
 */
public class GroupAcceptInviteFragment extends BaseFragment implements OnClickListener {

    /**
     * Shortcuts in the floating menu; onClick routes each one to a BaseFragment helper by view id.
     */
    private FloatingActionButton fabActionDiscussion, fabActionSignalement, fabActionGroup, fabActionAgenda, fabActionFavoritePlace, fabActionAmis;
    private FloatingActionMenu fabMenuMain;
    private RelativeLayout rlNodata;
    private LinearLayout llContent;
    /**
     * Adapter over groupList. It must be created after groupList, because getCount reads that list
     * on every layout pass.
     */
    private GroupeAdapter adapter;
    private ListView mListView;
    /**
     * Mixed rows in display order: SectionItem headers (item type 0) followed by GroupValidation
     * or MesGroupItem entries.
     */
    private ArrayList<Item> groupList;
    private DisplayImageOptions options;

    /**
     * Number of header rows in groupList, subtracted from its size to get the number of real
     * requests.
     */
    private int sectionCount = 0;
    /**
     * Running counts of validation and invitation rows. The AsyncTasks decrement them after each
     * successful action, to know when a section has become empty and its header must go.
     */
    private int validationCount = 0;
    private int penddingCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.accept_invite_group_fragment, container, false);
        mListView = (ListView) rootView.findViewById(R.id.listView);
        llContent = (LinearLayout) rootView.findViewById(R.id.ll_content);
        rlNodata = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);

        /*------------FAB---------------*/
        fabActionAmis = (FloatingActionButton) rootView
                .findViewById(R.id.action_amis);
        fabActionAgenda = (FloatingActionButton) rootView
                .findViewById(R.id.action_agenda);
        fabActionGroup = (FloatingActionButton) rootView
                .findViewById(R.id.action_groupe);
        fabActionDiscussion = (FloatingActionButton) rootView
                .findViewById(R.id.action_discussion);
        fabActionSignalement = (FloatingActionButton) rootView
                .findViewById(R.id.action_publication);
        fabActionFavoritePlace = (FloatingActionButton) rootView
                .findViewById(R.id.action_favorite_1);
        fabActionAmis.setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);
        fabActionDiscussion.setOnClickListener(this);
        fabActionSignalement.setOnClickListener(this);
        fabActionFavoritePlace.setOnClickListener(this);
        // The agenda shortcut is offered only to users that PreferenceManager reports as admins.
        fabActionAgenda.setVisibility(PreferenceManager
                .getIsAdminUser(mActivity) ? View.VISIBLE : View.GONE);
        fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.db_other));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.db_other));
        // When the menu opens, its container gets a translucent dark background; when it closes,
        // the background goes back to transparent.
        fabMenuMain.setOnMenuToggleListener(new OnMenuToggleListener() {

            @Override
            public void onMenuToggle(boolean opened) {
                fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity, (opened) ? R.color.alpha_black_bg : android.R.color.transparent));
            }
        });
        fabMenuMain.setClosedOnTouchOutside(true);
        fabMenuMain.setAnimated(true);

        llContent.setVisibility(View.GONE);
        rlNodata.setVisibility(View.GONE);

        // Avatar options: the same placeholder for loading, empty URL and failure, with memory and
        // disk caching. The corner radius is half the configured image size, so a square image of
        // that size is drawn as a circle. RGB_565 uses 2 bytes per pixel instead of 4.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(
                        R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(
                        R.drawable.empty_circle_placeholder)
                .showImageOnFail(
                        R.drawable.empty_circle_placeholder)
                .cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2))
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // The list and adapter are set up before the task is started, so the task's onPostExecute
        // always has a non-null list and adapter to fill.
        groupList = new ArrayList<Item>();
        adapter = new GroupeAdapter(mActivity);
        mListView.setAdapter(adapter);

        setupViews(rootView, true);

        handleGroupHeaderBar(rootView);

        overrideBoldFonts(fabMenuMain);

        // Without a connection nothing is fetched: the user gets a toast and the no-data panel is
        // shown at once.
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetPenddingGroupsDoInBackground().execute();
        } else {
            showToastNoNetwork();
            llContent.setVisibility(View.GONE);
            rlNodata.setVisibility(View.VISIBLE);
        }
        setActiveGroupBar(3);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showGroupRequestCount(
                PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0, mActivity), false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_agenda:
                addAgenda(fabMenuMain);
                break;

            case R.id.action_amis:
                addAmis(fabMenuMain);
                break;

            case R.id.action_discussion:
                addDiscussion(fabMenuMain);
                break;

            case R.id.action_favorite_1:
                addFavoritePlace(fabMenuMain);
                break;

            case R.id.action_groupe:
                createGroup();
                fabMenuMain.close(true);
                break;

            case R.id.action_publication:
                addSignalement(fabMenuMain);
                break;

            default:
                break;
        }
    }

    /**
     * Opens the first group-creation step on top of this fragment. It passes groupList.size() as
     * "TotalGroup", and that size counts the section header rows as well as the requests.
     */
    private void createGroup() {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putInt("TotalGroup", groupList.size());

        CreateGroupFragmentStep1 createGroup = new CreateGroupFragmentStep1();
        createGroup.setArguments(bundle);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The transaction uses add rather than replace, so this fragment stays underneath.
        // addToBackStack(null) lets Back return here.
        ft.add(R.id.content_frame, createGroup, "CreateGroupFragmentStep1");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMyGroup() {
        onBackPress();
    }

    @Override
    protected void showGroupCommonSettings() {
        onBackPress();
        GroupCommonSettings commonSettings = new GroupCommonSettings();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, commonSettings, "ChasseCommonSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showAllGroup() {
        onBackPress();
        TousLesGroupFragment tousLesGroup = new TousLesGroupFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, tousLesGroup, "TousLesGroupFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Header row. The adapter recognises it by getItemType() == 0 and casts on that value, so no
     * other Item may return 0.
     */
    class SectionItem implements Item {

        public String title;

        public SectionItem(String group) {
            this.title = group;
        }

        @Override
        public int getItemType() {
            return 0;
        }
    }

    /**
     * Binds groupList rows to two layouts, a section header and a request row, and attaches the
     * accept and refuse click handlers that start the network tasks.
     */
    public class GroupeAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        public GroupeAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return groupList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the request-row views. Its presence as a view tag tells getView which layout a
         * recycled view holds.
         */
        class ViewHolder {

            TextView user_name_tv;
            TextView tv_group_title;
            TextView desc_tv;
            TextView share_tv;
            ImageView profile_image;
            TextView members_tv;
            TextView tv_refuser;
            TextView tv_valider;
            RelativeLayout rl_refuser;
            RelativeLayout rl_valider;

        }

        class HeaderViewHolder {

            TextView tvTitle;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder = null;
            HeaderViewHolder holder2 = null;

            final Item i = groupList.get(position);
            if (i != null) {

                if (i.getItemType() == 0) {
                    SectionItem si = (SectionItem) i;
                    // A null view or one tagged with a ViewHolder cannot show a header, so a
                    // header view is inflated and tagged with a HeaderViewHolder.
                    if (v == null || (v.getTag() instanceof ViewHolder)) {
                        v = inflater.inflate(R.layout.discussion_list_header2, null);
                        holder2 = new HeaderViewHolder();
                        holder2.tvTitle = (TextView) v.findViewById(R.id.text);
                        v.setTag(holder2);
                    } else {
                        holder2 = (HeaderViewHolder) v.getTag();
                    }
                    // Clears click and long-click handling so tapping a header does nothing, even
                    // when the view was previously used elsewhere.
                    v.setOnClickListener(null);
                    v.setOnLongClickListener(null);
                    v.setLongClickable(false);

                    holder2.tvTitle.setTypeface(helevita_bold);
                    holder2.tvTitle.setText(si.title);
                } else {
                    // The mirror test: a null view or one tagged as a header gets a new
                    // request-row layout. Its fonts are set once here at inflation, not on every
                    // bind.
                    if (v == null || (v.getTag() instanceof HeaderViewHolder)) {

                        v = inflater.inflate(R.layout.invite_group_listitem, null);
                        holder = new ViewHolder();
                        holder.user_name_tv = (TextView) v
                                .findViewById(R.id.username_tv);
                        holder.tv_group_title = (TextView) v
                                .findViewById(R.id.tv_group_title);
                        holder.desc_tv = (TextView) v.findViewById(R.id.desc_tv);
                        holder.share_tv = (TextView) v.findViewById(R.id.share_tv);
                        holder.profile_image = (ImageView) v
                                .findViewById(R.id.profile_image);
                        holder.members_tv = (TextView) v
                                .findViewById(R.id.members_tv);
                        holder.rl_valider = (RelativeLayout) v
                                .findViewById(R.id.rl_valider);
                        holder.rl_refuser = (RelativeLayout) v
                                .findViewById(R.id.rl_refuser);
                        holder.tv_refuser = (TextView) v
                                .findViewById(R.id.tv_refuser);
                        holder.tv_valider = (TextView) v
                                .findViewById(R.id.tv_valider);

                        holder.user_name_tv.setTypeface(roboto_bold);
                        holder.share_tv.setTypeface(roboto_light);
                        holder.desc_tv.setTypeface(roboto_regular);
                        holder.members_tv.setTypeface(roboto_light);
                        holder.tv_group_title.setTypeface(roboto_bold);
                        holder.tv_refuser.setTypeface(roboto_condensed);
                        holder.tv_valider.setTypeface(roboto_condensed);

                        v.setTag(holder);
                    } else {
                        holder = (ViewHolder) v.getTag();
                    }

                    // An invitation to a group. The group name goes in the top text line, and the
                    // accept and refuse buttons map to join and leave calls.
                    if (i instanceof MesGroupItem) {

                        final MesGroupItem groupItem = (MesGroupItem) i;

                        // The separate group-title line is hidden because the group name already
                        // fills user_name_tv for invitations.
                        holder.tv_group_title.setVisibility(View.GONE);

                        String title = groupItem.getGroupName();
                        String desc = groupItem.getDesc();

                        // The literal string "null" is treated like an empty name and shown as
                        // blank text.
                        if (!TextUtils.isEmpty(title) && !title.equals("null")) {
                            holder.user_name_tv.setText(title);
                        } else {
                            holder.user_name_tv.setText("");
                        }
                        if (desc != null) {
                            holder.desc_tv.setText(desc);
                            holder.desc_tv.setVisibility(View.VISIBLE);
                        }
                        // Access codes 0, 1 and 2 map to private, semi-private and public labels.
                        // Any other value leaves share_tv as it was.
                        if (groupItem.getAccess() == 0) {
                            holder.share_tv.setText(getString(R.string.mes_private));
                        } else if (groupItem.getAccess() == 1) {
                            holder.share_tv.setText(getString(R.string.mes_semi_private));
                        } else if (groupItem.getAccess() == 2) {
                            holder.share_tv.setText(getString(R.string.mes_public));
                        }
                        // Member count with singular or plural label: 5 gives "5 " plus the plural
                        // string, 1 gives "1 " plus the singular string, and 0 or less hides the
                        // line.
                        if (groupItem.getNbSubscribers() > 1) {
                            holder.members_tv.setVisibility(View.VISIBLE);
                            holder.members_tv.setText(groupItem.getNbSubscribers() + " " + getString(R.string.members_plur));
                        } else if (groupItem.getNbSubscribers() == 1) {
                            holder.members_tv.setVisibility(View.VISIBLE);
                            holder.members_tv.setText(groupItem.getNbSubscribers() + " " + getString(R.string.member_single));
                        } else {
                            holder.members_tv.setVisibility(View.GONE);
                        }
                        // Invitation photos are relative paths, so the base image URL is put in
                        // front. The validation branch below passes its photo as is.
                        imageLoader
                                .displayImage(BaseWebService.getBaseImageUrl()
                                                + groupItem.getPhoto(),
                                        holder.profile_image, options);

                        // When the user has asked to join this group, the accept button is made
                        // INVISIBLE, which keeps its layout space, and the refuse button is
                        // labelled as a cancel. Otherwise both are shown with accept and refuse
                        // labels.
                        if (groupItem.getSubscriberAccess() == MesGroupItem.ASKED_TO_JOIN) {
                            holder.rl_valider.setVisibility(View.INVISIBLE);
                            holder.tv_refuser.setText(mActivity.getString(R.string.annuler_caps));
                        } else {
                            holder.rl_valider.setVisibility(View.VISIBLE);
                            holder.tv_refuser.setText(mActivity.getString(R.string.amis_refuser));
                        }

                        // Handlers are replaced on every bind, so they capture this row's item and
                        // position. isDelete false means join the group; isDelete true means
                        // delete the join.
                        holder.rl_valider.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (ConnectivityUtils.isConnected(mActivity)) {
                                    new AccpetPenddingGroupsDoInBackground(groupItem, false, position).execute();
                                } else {
                                    showToastNoNetwork();
                                }
                            }
                        });
                        // Refuse, or cancel for an asked-to-join item, runs the same task with
                        // isDelete true, which sends the DELETE request.
                        holder.rl_refuser.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (ConnectivityUtils.isConnected(mActivity)) {
                                    new AccpetPenddingGroupsDoInBackground(groupItem, true, position).execute();
                                } else {
                                    showToastNoNetwork();
                                }

                            }
                        });
                    } else if (i instanceof GroupValidation) {

                        holder.desc_tv.setVisibility(View.GONE);
                        holder.tv_group_title.setVisibility(View.VISIBLE);

                        final GroupValidation group = (GroupValidation) i;

                        // The requester's name is hidden when it is empty or the string "null".
                        // This branch does not set it back to visible.
                        if (!TextUtils.isEmpty(group.userFullname) && !group.userFullname.equals("null")) {
                            holder.user_name_tv.setText(group.userFullname);
                        } else {
                            holder.user_name_tv.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(group.groupName) && !group.groupName.equals("null")) {
                            holder.tv_group_title.setText(group.groupName);
                        } else {
                            holder.tv_group_title.setVisibility(View.GONE);
                        }

                        if (group.groupAccess == 0) {
                            holder.share_tv.setText(getString(R.string.mes_private));
                        } else if (group.groupAccess == 1) {
                            holder.share_tv.setText(getString(R.string.mes_semi_private));
                        } else if (group.groupAccess == 2) {
                            holder.share_tv.setText(getString(R.string.mes_public));
                        }
                        if (group.groupNbSubscribers > 1) {
                            holder.members_tv.setVisibility(View.VISIBLE);
                            holder.members_tv.setText(group.groupNbSubscribers + " " + getString(R.string.members_plur));
                        } else if (group.groupNbSubscribers == 1) {
                            holder.members_tv.setVisibility(View.VISIBLE);
                            holder.members_tv.setText(group.groupNbSubscribers + " " + getString(R.string.member_single));
                        } else {
                            holder.members_tv.setVisibility(View.GONE);
                        }
                        // Validation photos are handed to the image loader without the base URL in
                        // front.
                        imageLoader
                                .displayImage(group.groupPhoto,
                                        holder.profile_image, options);

                        // Both buttons are forced visible because this view may have been recycled
                        // from an asked-to-join invitation row whose accept button was INVISIBLE.
                        holder.rl_valider.setVisibility(View.VISIBLE);
                        holder.rl_refuser.setVisibility(View.VISIBLE);

                        // accept true sends a PUT that adds the requesting user to the group; the
                        // refuse handler passes false, which sends a DELETE.
                        holder.rl_valider.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (ConnectivityUtils.isConnected(mActivity)) {
                                    new ValidateRefuserDoInBackground(group, true, position).execute();

                                } else {
                                    showToastNoNetwork();
                                }
                            }
                        });
                        holder.rl_refuser.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (ConnectivityUtils.isConnected(mActivity)) {
                                    new ValidateRefuserDoInBackground(group, false, position).execute();

                                } else {
                                    showToastNoNetwork();
                                }
                            }
                        });
                    }

                }
            }
            return v;
        }
    }

    /**
     * Loads the pending requests. The request and parsing run on the worker thread into
     * tempGroupsList, and onPostExecute copies that list into groupList on the UI thread.
     */
    private class GetPenddingGroupsDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response, fallbackResponse;
        private Intent intent;
        private ArrayList<Item> tempGroupsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            tempGroupsList = new ArrayList<>();
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... args) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            if (isAdded()){
                showProgressDialog(false);
                showDetails();
            }
        }

        /**
         * Sends the GET and branches on the HTTP code: 200 parses, 401 tries to re-authenticate,
         * 503 opens the maintenance screen, 1000 shows the server text. Any exception is logged
         * and leaves tempGroupsList as it is.
         */
        public void getWebserviceDetails() {
            try {
                response = BaseWebService.getInstance().get("v2/group/invitation");

                switch (response.code) {
                    case 200:
                        parseData();
                        break;
                    case 401:
                        // Without saved credentials there is nothing to log in with, so the
                        // session id is cleared and deConnect runs on the UI thread, since this
                        // code is on the worker thread.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // Session expired: log in again with the saved credentials, then retry
                            String getAccessKeyURL = "";
                            // Builds the login query string from the stored credentials: the
                            // isFBLogin branch sends the stored FB user id, the other branch sends
                            // email and password. Both also send the device token and device name
                            // with authorized=1.
                            if (PreferenceManager.isFBLogin(mActivity)) {

                                getAccessKeyURL = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager
                                        .getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager
                                        .getDeviceToken(mActivity)
                                        + "&authorized="
                                        + 1
                                        + "&name="
                                        + PreferenceManager
                                        .getDeviceName(mActivity);

                                // getWithoutSession is used because the stored session is the one
                                // the server just rejected.
                                fallbackResponse = BaseWebService.getInstance().getWithoutSession(getAccessKeyURL);

                            } else {
                                getAccessKeyURL = getString(R.string.login_url)
                                        + "email="
                                        + PreferenceManager
                                        .getLoginUserName(mActivity)
                                        + "&password="
                                        + PreferenceManager
                                        .getLoginPassword(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager
                                        .getDeviceToken(mActivity)
                                        + "&authorized="
                                        + 1
                                        + "&name="
                                        + PreferenceManager
                                        .getDeviceName(mActivity);

                                fallbackResponse = BaseWebService.getInstance().getWithoutSession(getAccessKeyURL);
                            }

                            // Outcome of the re-login: 200 with a body saves the new profile and
                            // retries; 503 opens maintenance; 401, 403 or 404 log the user out;
                            // anything else shows the server's text.
                            switch (fallbackResponse.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(fallbackResponse.content)) {
                                        DataParseUtils
                                                .saveUserProfileData(
                                                        fallbackResponse.content, mActivity);
                                        // Retries the whole call. The retry overwrites response,
                                        // so parseData works on the fresh reply, and a second 401
                                        // goes through this re-login branch again.
                                        getWebserviceDetails();
                                    }
                                    break;
                                case 503:
                                    // Closes the current activity and starts the maintenance
                                    // screen with CLEAR_TASK and NEW_TASK, which empties the task
                                    // so Back cannot return to the app's screens.
                                    mActivity.finish();
                                    intent = new Intent(mActivity,
                                            MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    break;
                                case 401:
                                case 403:
                                case 404:
                                    // The saved credentials were rejected, so the session is
                                    // dropped and the logout UI runs on the main thread.
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    showToast(fallbackResponse.content);
                                    break;
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity,
                                MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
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

        /**
         * Appends the validations section and then the access section, each with a header only if
         * its array is non-empty. Entries the parser returns null for are skipped, but the header
         * stays. For example, 2 validations and 0 access give [header, V, V] with sectionCount 1.
         * Any exception stops parsing and keeps the rows added so far.
         */
        private void parseData() {
            try {
                // Only sectionCount is reset here. validationCount and penddingCount are only
                // incremented in this method.
                sectionCount = 0;

                JSONObject groupObj = new JSONObject(response.content);
                // Validations are always placed before access invitations. The post-action cleanup
                // relies on this order: it removes index 0 for the first section's header and the
                // last index for the second's.
                if (groupObj.has("validations")) {
                    JSONArray validationJarr = groupObj
                            .getJSONArray("validations");
                    int validationsLength = validationJarr.length();
                    if (validationsLength > 0) {
                        tempGroupsList.add(new SectionItem(getString(R.string.group_validation_label)));
                        sectionCount++;
                        for (int i = 0; i < validationsLength; i++) {
                            GroupValidation group = DataParseUtils
                                    .parseGroupValidation(validationJarr
                                            .getJSONObject(i));
                            if (group != null) {
                                validationCount++;
                                tempGroupsList.add(group);
                            }

                        }
                    }
                }
                if (groupObj.has("access")) {
                    JSONArray accessJarr = groupObj.getJSONArray("access");
                    int accessLength = accessJarr.length();
                    if (accessLength > 0) {
                        tempGroupsList.add(new SectionItem(getString(R.string.tab_invitations)));
                        sectionCount++;
                        for (int i = 0; i < accessLength; i++) {
                            MesGroupItem temp = DataParseUtils
                                    .parseGroupItem(accessJarr.getJSONObject(i));
                            if (temp != null) {
                                penddingCount++;
                                tempGroupsList.add(temp);

                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
        }

        /**
         * On the UI thread, replaces groupList with the parsed rows and shows either the list or
         * the no-data panel. The badge gets rows minus headers: [VH, V, V, IH, P] has size 5 and
         * sectionCount 2, giving 3.
         */
        public void showDetails() {
            if (tempGroupsList != null && tempGroupsList.size() > 0) {
                // groupList is only changed here, on the main thread, because the adapter reads it
                // during layout; the worker thread only filled tempGroupsList.
                groupList.clear();
                groupList.addAll(tempGroupsList);
                adapter.notifyDataSetChanged();
                llContent.setVisibility(View.VISIBLE);
                rlNodata.setVisibility(View.GONE);
                showGroupRequestCount(groupList.size() - sectionCount, true);
            } else {
                llContent.setVisibility(View.GONE);
                rlNodata.setVisibility(View.VISIBLE);
                showGroupRequestCount(0, true);
            }
        }
    }

    /**
     * Accepts or refuses one invitation. isDelete false sends a PUT join request; isDelete true
     * sends a DELETE. On success the row is removed from the list.
     */
    private class AccpetPenddingGroupsDoInBackground extends
            AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private Intent intent;
        private MesGroupItem groupItem;
        private boolean isDelete;
        private int position;

        public AccpetPenddingGroupsDoInBackground(MesGroupItem groupItem,
                                                  boolean isDelete, int position) {
            this.groupItem = groupItem;
            this.isDelete = isDelete;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);

            // The response is preset to 400 so that an exception before the request returns never
            // counts as success in onPostExecute.
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... args) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            if (isAdded()){
                showProgressDialog(false);
                if (response.code == 200) {
                    groupList.remove(position);
                    penddingCount--;
                    if (penddingCount <= 0 && groupList.size() > 0) {
                        groupList.remove(groupList.size() - 1);
                        sectionCount--;
                    }
                    adapter.notifyDataSetChanged();
                    showGroupRequestCount(groupList.size() - sectionCount, true);
                    // If both sections are now gone, the no-data panel replaces the list.
                    if (groupList.size() == 0) {
                        rlNodata.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.GONE);
                    }
                    // After a join, other group screens are flagged to refresh, and the user is
                    // taken into the group they just joined.
                    if (!isDelete) {
                        PreferenceManager.setUpdateGroupes(true, mActivity);
                        enterGroup(groupItem, groupItem.getGroupID());
                    }
                }
            }
        }

        /**
         * The join URL is groups/{groupID}/users/{current user id}/ followed by the join segment.
         * The refuse URL is the literal "v1/groups/{user id}/joins/{groupID}".
         */
        public void getWebserviceDetails() {
            try {
                if (!isDelete) {
                    String param = getString(R.string.groupes_url)
                            + "/"
                            + groupItem.getGroupID()
                            + "/"
                            + getString(R.string.users_url)
                            + "/"
                            + PreferenceManager
                            .getUserId(mActivity)
                            + "/"
                            + getString(R.string.join_url_1);

                    response = BaseWebService.getInstance().put(param, null);
                } else {
                    String param = "v1/groups/"
                            + PreferenceManager
                            .getUserId(mActivity)
                            + "/joins/"
                            + groupItem.getGroupID();

                    response = BaseWebService.getInstance().delete(param);
                }
                switch (response.code) {
                    // On a successful join, the group is also stored in the local GroupDB; a
                    // refusal stores nothing.
                    case 200:
                        if (!isDelete) {
                            GroupDB.getInstance().add(groupItem);
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity,
                                MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    // Every other code, 401 included, only shows the server's text. This task does
                    // not run the re-login used by the other two.
                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Accepts or refuses another user's request to join one of the user's groups, then removes
     * that row and, if it was the last validation, the validations header.
     */
    public class ValidateRefuserDoInBackground extends AsyncTask<Void, Integer, Void> {

        private WebResponse response, fallbackResponse;
        private GroupValidation group;
        private boolean accept;
        private int position;


        public ValidateRefuserDoInBackground(GroupValidation group,
                                             boolean accept, int position) {
            this.group = group;
            this.accept = accept;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            // The preset code of 400 means a thrown request is treated as failure, and the list
            // stays untouched.
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // getWebserviceDetails already catches and logs its own exceptions; this outer catch
            // is a second safety net on the worker thread.
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            if (isAdded()){
                showProgressDialog(false);
                if (response.code == 200) {
                    PreferenceUtils.saveBoolean(
                            NPConstants.REFRESH_GROUP_DATA, true, mActivity);
                    groupList.remove(position);
                    validationCount--;
                    if (validationCount <= 0 && groupList.size() > 0) {
                        groupList.remove(0);
                        sectionCount--;
                    }
                    adapter.notifyDataSetChanged();
                    showGroupRequestCount(groupList.size() - sectionCount, true);

                    if (groupList.size() == 0) {
                        rlNodata.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.GONE);
                    }
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // Accepting sends a PUT to groups/{groupId}/users/{requesting userId}/ plus the
                // join segment, so it is the requester who is added. Refusing sends a DELETE to
                // groups/{userId}/ plus the joins segment and /{groupId}.
                if (accept) {
                    String getAccessKeyURL = getString(R.string.groupes_url)
                            + "/"
                            + group.groupId
                            + "/"
                            + getString(R.string.users_url)
                            + "/"
                            + group.userId
                            + "/"
                            + getString(R.string.join_url_1);

                    response = BaseWebService.getInstance().put(getAccessKeyURL, null);
                } else {
                    String getAccessKeyURL = getString(R.string.groupes_url)
                            + "/" + group.userId + "/"
                            + getString(R.string.joins_url_1) + "/"
                            + group.groupId;

                    response = BaseWebService.getInstance().delete(getAccessKeyURL);
                }

                // A 200 needs no work here; the list update happens in onPostExecute on the UI
                // thread.
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        // With no saved login, the session is cleared and the user is logged out
                        // through the UI thread.
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();

                                }
                            });
                        } else {
                            // Session expired: log in again with the saved credentials, then retry
                            String getAccessKeyURL = "";
                            // Re-login follows the same credential choice as the loading task: the
                            // isFBLogin branch uses the FB id, the other uses the stored email and
                            // password.
                            if (PreferenceManager.isFBLogin(mActivity)) {

                                getAccessKeyURL = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager
                                        .getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager
                                        .getDeviceToken(mActivity)
                                        + "&authorized="
                                        + 1
                                        + "&name="
                                        + PreferenceManager
                                        .getDeviceName(mActivity);

                                fallbackResponse = BaseWebService.getInstance().getWithoutSession(getAccessKeyURL);

                            } else {

                                getAccessKeyURL = getString(R.string.login_url)
                                        + "email="
                                        + PreferenceManager
                                        .getLoginUserName(mActivity)
                                        + "&password="
                                        + PreferenceManager
                                        .getLoginPassword(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager
                                        .getDeviceToken(mActivity)
                                        + "&authorized="
                                        + 1
                                        + "&name="
                                        + PreferenceManager
                                        .getDeviceName(mActivity);

                                fallbackResponse = BaseWebService.getInstance().getWithoutSession(getAccessKeyURL);

                            }
                            // Same handling of the re-login result as in the loading task.
                            switch (fallbackResponse.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(fallbackResponse.content)) {
                                        DataParseUtils
                                                .saveUserProfileData(
                                                        fallbackResponse.content, mActivity);
                                        // Resends the accept or refuse call with the new session.
                                        // Its response replaces the 401, so onPostExecute acts on
                                        // the retry's code.
                                        getWebserviceDetails();
                                    }
                                    break;
                                case 503:
                                    mActivity.finish();
                                    Intent intent = new Intent(mActivity,
                                            MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    break;
                                case 401:
                                case 403:
                                case 404:
                                    PreferenceManager.setSessionID(null, mActivity);

                                    mActivity
                                            .runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    mActivity
                                                            .deConnect();
                                                }
                                            });
                                    break;
                                default:
                                    showToast(fallbackResponse.content);
                                    break;
                            }

                        }
                        break;
                    case 503:
                        // Maintenance mode: the activity is finished and the maintenance screen
                        // starts as a new task root, with the old task cleared.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity,
                                MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    // Other failure codes show the server's response text; the row stays in the
                    // list because onPostExecute acts only on 200.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }
}
