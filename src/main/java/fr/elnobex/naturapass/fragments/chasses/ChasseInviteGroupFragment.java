/*
 * Lists the user's groups in pages of 20 and invites them to the agenda whose id arrives as
 * "chasseID", either a whole group or a single member. On the first load the agenda's subscribers
 * are read into loungeMembersList before the groups are fetched. Tapping a group's members area
 * fetches that group's subscribers into membersList and marks those already in the agenda. The
 * adapter then expands only the row at selectedPosition with those members. Invite results update
 * the flags on the shared lists and redraw the adapter, so each background task writes state that
 * getView reads back.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Invites the user's groups to an agenda ("chasseID", "membersJSONString" the agenda's subscribers
 * when the caller has them): a whole group at once, or one member of a group after another. The
 * agenda's subscribers show as already invited.
 */
public class ChasseInviteGroupFragment extends CreateChasseBaseFragment {

    /**
     * Tag passed to Logger when any of the three background tasks catches an exception.
     */
    private final String TAG = getClass().getName();
    /**
     * Sentinel index telling InviteDoInBackground to invite the whole group. Member indices into
     * membersList start at 0, so -1 cannot clash with a real member.
     */
    private final int SELECT_ALL = -1;
    private PullToRefreshListView pull_to_refresh_groupes_lv;
    private ListView groupes_listView;
    private GroupsAdapter groupsAdapter;
    /**
     * Rows of the adapter. A first load replaces the contents and a pull at the end appends the
     * next page. Its size is the offset of the next request.
     */
    private ArrayList<MesGroupItem> groupList = new ArrayList<>();
    /**
     * Members of one group only, the one at selectedPosition. Each members fetch replaces the
     * whole list. The click listeners built in getView keep indices into this list.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();
    /**
     * The agenda's current subscribers, filled only during the first groups load.
     * checkIfAlreadyMember compares every fetched group member against it.
     */
    private ArrayList<TousLesMembers> loungeMembersList = new ArrayList<>();
    private DisplayImageOptions options, avatarOptions;
    /**
     * Raw JSON object with a "subscribers" array. It is fetched from the server only when the
     * caller passed nothing.
     */
    private String membersJSONString = "";
    private String currentUserId = "";
    /**
     * Adapter position of the expanded group row, or -1 when none is open. Because getView
     * receives adapter positions, the header view does not shift it.
     */
    private int selectedPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chasse_invite_group_layout, container, false);
        RelativeLayout layout_continue = (RelativeLayout) rootView.findViewById(R.id.layout_continue);
        pull_to_refresh_groupes_lv = (PullToRefreshListView) rootView.findViewById(R.id.tousListView);
        groupes_listView = pull_to_refresh_groupes_lv.getRefreshableView();
        View headerView = inflater.inflate(R.layout.chasse_invite_group_header, groupes_listView, false);
        ((TextView) headerView.findViewById(R.id.etape_title_tv)).setTypeface(helevita_bold);
        // The header is added before the adapter is set, which older Android versions require. The
        // false flag keeps the header from being selectable.
        groupes_listView.addHeaderView(headerView, null, false);

        if (getArguments() != null) {
            // 0 means no agenda. In that case the subscribers are never fetched, and invitations
            // are refused with an alert.
            loungeID = getArguments().getInt("chasseID", 0);
            membersJSONString = getArguments().getString("membersJSONString");
        }
        currentUserId = PreferenceManager.getUserId(mActivity);

        // Group photos and member avatars use the same rounded, cached display and differ only in
        // their placeholder image.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder).showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder).displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        groupsAdapter = new GroupsAdapter(mActivity);
        groupes_listView.setAdapter(groupsAdapter);

        // A pull at the bottom of the list loads the next page through a non-first-load task,
        // which appends to groupList.
        pull_to_refresh_groupes_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pull_to_refresh_groupes_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (InternetConnection.isConnected(mActivity)) {
                    new GetGroupsAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Ends the pull animation even though nothing was loaded. Without this call
                    // the refresh indicator would stay visible.
                    pull_to_refresh_groupes_lv.onRefreshComplete();
                    showAlert(R.string.network_error, false);
                }
            }
        });

        // The first load shows the progress dialog and reads the agenda subscribers before the
        // groups.
        if (InternetConnection.isConnected(mActivity))
            new GetGroupsAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            showAlert(R.string.network_error, true);

        // Continue is always shown as selected and only leaves the screen, because every
        // invitation has already been sent when its button was tapped.
        layout_continue.setSelected(true);
        layout_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        setupViews(rootView, true);
        handleHeaderBotton(rootView, loungeID > 0);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.salon);
    }

    @Override
    protected void onCancelClick() {
        onBackPress();
    }

    /** A member of a group already in the agenda is shown as invited. */
    private void checkIfAlreadyMember(TousLesMembers member) {
        // Compares user ids ignoring case and stops at the first match. With no match the flag is
        // left untouched, so the caller resets it to false beforehand.
        for (TousLesMembers loungeMember : loungeMembersList) {
            if (loungeMember.getUserId().equalsIgnoreCase(member.getUserId())) {
                member.setFriend(true);
                return;
            }
        }
    }

    /**
     * One row per entry of groupList. getItem returns the position itself rather than the group.
     */
    public class GroupsAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public GroupsAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored. This keeps member
            // views added to an expanded row from showing up in another row that reuses it.
            View v = inflater.inflate(R.layout.chasse_invite_group_listitem, parent, false);
            TextView nameTv = (TextView) v.findViewById(R.id.name_tv);
            TextView descTv = (TextView) v.findViewById(R.id.desc_tv);
            TextView numberMemberTv = (TextView) v.findViewById(R.id.number_member_tv);
            TextView shareTv = (TextView) v.findViewById(R.id.share_tv);
            TextView rejoinTv = (TextView) v.findViewById(R.id.rejoin_tv);
            ImageView profileImage = (ImageView) v.findViewById(R.id.profile_image);
            RelativeLayout sendInviteLayout = (RelativeLayout) v.findViewById(R.id.send_invite_layout);
            RelativeLayout membersLayout = (RelativeLayout) v.findViewById(R.id.members_layout);
            final RelativeLayout dynamicLayout = (RelativeLayout) v.findViewById(R.id.dynamic_layout);
            LinearLayout membersDynamicView = (LinearLayout) v.findViewById(R.id.members_dynamicview);

            final MesGroupItem groupItem = groupList.get(position);
            setupViews(v, true);
            nameTv.setTypeface(roboto_bold);
            shareTv.setTypeface(roboto_light);

            nameTv.setText(groupItem.getGroupName());
            descTv.setText(TextUtils.isEmpty(groupItem.getDesc()) ? "" : groupItem.getDesc());
            // Access 0, 1 and 2 map to private, semi-private and public. Any other value leaves
            // the share text as it is in the layout.
            if (groupItem.getAccess() == 0)
                shareTv.setText(R.string.mes_private);
            else if (groupItem.getAccess() == 1)
                shareTv.setText(R.string.mes_semi_private);
            else if (groupItem.getAccess() == 2)
                shareTv.setText(R.string.mes_public);
            // Example: 1 gives "1" plus the singular word and 3 gives the plural. 0 also takes the
            // singular, since only counts above 1 are plural.
            numberMemberTv.setText(groupItem.getNbSubscribers() + " " + getString(groupItem.getNbSubscribers() > 1 ? R.string.members_plur : R.string.member_single));
            // The literal text "null" counts as no photo, so the layout's own image is kept.
            if (!TextUtils.isEmpty(groupItem.getPhoto()) && !groupItem.getPhoto().equals("null"))
                imageLoader.displayImage(groupItem.getPhoto(), profileImage, options);

            // The selected flag on a group means its whole-group invitation has already succeeded.
            // The button shows as sent and stops being highlighted.
            rejoinTv.setText(groupItem.isSelected() ? R.string.invitation_sent : R.string.invite_group);
            sendInviteLayout.setSelected(!groupItem.isSelected());

            // Only the expanded row draws membersList. Because that list holds a single group's
            // members, drawing it under any other row would show the wrong people.
            if (position == selectedPosition) {
                dynamicLayout.setVisibility(View.VISIBLE);
                for (int j = 0; j < membersList.size(); j++) {
                    // A copy of the loop index fixed for this listener. It indexes into
                    // membersList when the member's invite is tapped.
                    final int pos = j;
                    TousLesMembers member = membersList.get(j);
                    View memberView = inflater.inflate(R.layout.chasse_invite_member_listitem, membersDynamicView, false);
                    TextView usernameTv = (TextView) memberView.findViewById(R.id.username_tv);
                    RelativeLayout sendLayout = (RelativeLayout) memberView.findViewById(R.id.send_layout);
                    RelativeLayout demandLayout = (RelativeLayout) memberView.findViewById(R.id.demand_layout);
                    overrideFonts(memberView);
                    usernameTv.setTypeface(roboto_bold);
                    usernameTv.setText(member.getUserFullName());
                    imageLoader.displayImage(BaseWebService.getBaseImageUrl() + member.getUserPhoto(),
                            (ImageView) memberView.findViewById(R.id.user_profile_image), avatarOptions);
                    // A member can be invited unless they are the signed-in user or are already in
                    // the agenda. Otherwise the demand layout is shown in place of the send
                    // button.
                    boolean canInvite = !member.getUserId().equalsIgnoreCase(currentUserId) && !member.isFriend();
                    sendLayout.setVisibility(canInvite ? View.VISIBLE : View.GONE);
                    demandLayout.setVisibility(canInvite ? View.GONE : View.VISIBLE);
                    sendLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (InternetConnection.isConnected(mActivity))
                                new InviteDoInBackground(pos, groupItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                showAlert(R.string.network_error, false);
                        }
                    });
                    membersDynamicView.addView(memberView);
                }
            } else {
                dynamicLayout.setVisibility(View.GONE);
            }

            membersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an open row closes it and clears selectedPosition. Tapping a closed
                    // row records its position at once, but the row only expands after the members
                    // task finishes and the adapter redraws.
                    if (dynamicLayout.isShown()) {
                        selectedPosition = -1;
                        dynamicLayout.setVisibility(View.GONE);
                    } else if (InternetConnection.isConnected(mActivity)) {
                        selectedPosition = position;
                        new GetMembersDoInBackground(groupItem.getGroupID()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showAlert(R.string.network_error, false);
                    }
                }
            });

            sendInviteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A group whose invitation has already been sent ignores further taps.
                    if (groupItem.isSelected())
                        return;
                    // Without an agenda id there is nothing to invite into, so an error alert is
                    // shown instead of a request.
                    if (loungeID == 0) {
                        showAlert(R.string.invite_friend_error_text, false);
                    } else if (InternetConnection.isConnected(mActivity)) {
                        new InviteDoInBackground(SELECT_ALL, groupItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToast(R.string.no_internet);
                    }
                }
            });
            return v;
        }
    }

    /** The user's groups, 20 at a time; the agenda's subscribers are read first when not given. */
    private class GetGroupsAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set to 400 before the call, so anything that fails before a reply is read as a failure.
         */
        private WebResponse response;
        private boolean isFirstLoad;
        private ArrayList<MesGroupItem> tmpList = new ArrayList<>();

        GetGroupsAsyncTask(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            if (isFirstLoad)
                showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only the first load reads the agenda subscribers. Later page loads reuse
            // loungeMembersList as it is.
            if (isFirstLoad)
                getLoungeMembers();
            getWebserviceDetails();
            return null;
        }

        private void getLoungeMembers() {
            try {
                // The subscribers are requested only when the caller passed none and an agenda
                // exists. Only a 200 reply is kept, and any other reply leaves the string empty so
                // the method returns.
                if (TextUtils.isEmpty(membersJSONString) && loungeID > 0) {
                    WebResponse membersResponse = BaseWebService.getInstance().get(getString(R.string.lounges_url) + "/" + loungeID + "/"
                            + getString(R.string.subscribers_url) + "/friend?all=1");
                    if (membersResponse.code == 200)
                        membersJSONString = membersResponse.content;
                }
                if (TextUtils.isEmpty(membersJSONString))
                    return;
                // Any JSON error is caught below and logged. loungeMembersList keeps the members
                // parsed so far and the group load still runs.
                JSONArray subscribers = new JSONObject(membersJSONString).getJSONArray("subscribers");
                for (int i = 0; i < subscribers.length(); i++) {
                    TousLesMembers member = DataParseUtils.parseTousLesMember(subscribers.getJSONObject(i));
                    if (member != null)
                        loungeMembersList.add(member);
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        public void getWebserviceDetails() {
            try {
                // The offset is 0 on a first load, and otherwise the number of groups already
                // shown. Example: with 20 groups listed, a pull asks for limit=20&offset=20.
                String url = getString(R.string.groupes_url) + "/" + getString(R.string.owning_url) + "limit=20&offset=" + (isFirstLoad ? 0 : groupList.size());
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        JSONArray groups = new JSONObject(response.content).getJSONArray("groups");
                        for (int i = 0; i < groups.length(); i++) {
                            // Entries the parser rejects are skipped, so a page can add fewer than
                            // 20 rows.
                            MesGroupItem groupItem = DataParseUtils.parseGroupItem(groups.getJSONObject(i));
                            if (groupItem != null)
                                tmpList.add(groupItem);
                        }
                        break;
                    case 401:
                        // On 401 the whole request is repeated after a successful reLogin. Groups
                        // are added to tmpList only from a 200 reply.
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    // The reply's content is shown directly as the toast text.
                    case 1000:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment is no longer attached, the results are dropped and the views are
            // left alone.
            if (!isAdded())
                return;
            showProgressDialog(false);
            // A first load replaces the list, while a pull appends the new page after the rows
            // already shown.
            if (isFirstLoad)
                groupList.clear();
            groupList.addAll(tmpList);
            groupsAdapter.notifyDataSetChanged();
            // Also ends the pull animation started by a refresh.
            pull_to_refresh_groupes_lv.onRefreshComplete();
        }
    }

    /** The members of one group, for inviting them one by one. */
    private class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private int groupeID;
        private ArrayList<TousLesMembers> tmpList = new ArrayList<>();

        GetMembersDoInBackground(int groupeID) {
            this.groupeID = groupeID;
        }

        @Override
        protected void onPreExecute() {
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
                // Requests all of the group's subscribers in one call, without paging.
                response = BaseWebService.getInstance().get(getString(R.string.groupes_url) + "/" + groupeID + "/" + getString(R.string.subscribers_url));
                switch (response.code) {
                    case 200:
                        JSONArray subscribers = new JSONObject(response.content).getJSONArray("subscribers");
                        for (int i = 0; i < subscribers.length(); i++) {
                            TousLesMembers member = DataParseUtils.parseTousLesGroupMember(subscribers.getJSONObject(i));
                            if (member != null) {
                                // Here "friend" means already in the agenda
                                member.setFriend(false);
                                // Must follow the reset above. The agenda subscriber list decides
                                // who shows as invited.
                                checkIfAlreadyMember(member);
                                tmpList.add(member);
                            }
                        }
                        break;
                    case 401:
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    case 1000:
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
            // The list is replaced on the UI thread. The redraw that follows expands the row at
            // selectedPosition with these members.
            membersList.clear();
            membersList.addAll(tmpList);
            groupsAdapter.notifyDataSetChanged();
        }
    }

    /** Invites a whole group (SELECT_ALL) or one member of the group shown. */
    private class InviteDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private int selectedIndex;
        private MesGroupItem item;

        InviteDoInBackground(int selectedIndex, MesGroupItem item) {
            this.selectedIndex = selectedIndex;
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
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
                String url;
                // SELECT_ALL posts a group invitation to the agenda. Any other index posts a join
                // of that member of membersList to the agenda, reading the list when the task
                // runs.
                if (selectedIndex == SELECT_ALL)
                    url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.invites_url) + "/" + item.getGroupID() + "/"
                            + getString(R.string.groupes_url);
                else
                    url = getString(R.string.lounges_url) + "/" + membersList.get(selectedIndex).getUserId() + "/" + getString(R.string.join_url) + "/" + loungeID;
                // A POST with no body. Everything the request needs is in the URL.
                response = BaseWebService.getInstance().post(url, null);
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    // Unlike the two fetch tasks, any other code here shows the reply's content as
                    // a toast.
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
            // Only a 200 reply changes any flags, so a failed invitation leaves the buttons as
            // they were.
            if (response.code != 200)
                return;
            if (selectedIndex == SELECT_ALL) {
                item.setSelected(true);
                // If the invited group is the one currently expanded, all its listed members are
                // marked as invited, which hides their send buttons on redraw.
                if (groupList.indexOf(item) == selectedPosition) {
                    for (TousLesMembers member : membersList)
                        member.setFriend(true);
                }
                showAlert(R.string.send_invite_group_success, false);
            } else {
                // Marks just this member, so their row switches to the demand layout on redraw.
                membersList.get(selectedIndex).setFriend(true);
            }
            // Saves "member_chasse_refresh" as true after each successful invitation, whether for
            // a group or a member.
            PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
            groupsAdapter.notifyDataSetChanged();
        }
    }
}
