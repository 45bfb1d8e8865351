/*
 * Shows an agenda's details to a member who does not run it, with the list of people taking part
 * and a count for each participation answer. onCreateView finds the views and builds the adapter
 * and avatar options, then parseArguments and parseObject from BaseFragment fill loungeObject.
 * Once that object exists, the callback sets up the header bar and the info tab, fills the text
 * through displayInfo and starts GetMembersDoInBackround, which loads from the server when
 * connected and from a cache file otherwise. onPostExecute copies the task's result into
 * membersList, which MembersListAdapter reads, and onResume repeats the display and the load when
 * a preference flag says the user's participation changed.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Information tab inside an agenda for the members who do not run it ("chasseID" or
 * "chasseObject"): what, when and where, who organises it, and who takes part (members and
 * participants without an account, with their participation), read-only. The user changes their
 * own participation from here. It lies over the agenda's wall.
 */
public class ChasseNonAdminInfoFragment extends BaseFragment {

    private final String TAG = getClass().getName();
    private View rootView;
    private TextView chassename_tv, desc_tv, meet_date_tv, fin_date_tv, map_tv, owner_name, my_participation_tv;
    private TextView participate_tv, perhap_participate_tv, non_participate_tv;
    private ImageView owner_avatar;
    /**
     * Shared with MembersListAdapter and changed only in onPostExecute on the main thread; the
     * background task fills its own list, so the adapter never sees a half-built one.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();
    private MembersListAdapter membersAdapter;
    private DisplayImageOptions avatarOptions;
    /**
     * Stays empty until the arguments callback sets it from loungeID, which happens before the
     * first member load starts, so each agenda gets its own cache file.
     */
    private String mCacheFileName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chasse_non_admin_info_layout, container, false);
        chassename_tv = (TextView) rootView.findViewById(R.id.chassename_tv);
        desc_tv = (TextView) rootView.findViewById(R.id.desc_tv);
        meet_date_tv = (TextView) rootView.findViewById(R.id.meet_date_tv);
        fin_date_tv = (TextView) rootView.findViewById(R.id.fin_date_tv);
        map_tv = (TextView) rootView.findViewById(R.id.map_tv);
        owner_name = (TextView) rootView.findViewById(R.id.owner_name);
        owner_avatar = (ImageView) rootView.findViewById(R.id.owner_avatar);
        my_participation_tv = (TextView) rootView.findViewById(R.id.my_participation_tv);
        participate_tv = (TextView) rootView.findViewById(R.id.participation_tv);
        perhap_participate_tv = (TextView) rootView.findViewById(R.id.perhap_participation_tv);
        non_participate_tv = (TextView) rootView.findViewById(R.id.non_participation_tv);
        ExpandableHeightListView member_listview = (ExpandableHeightListView) rootView.findViewById(R.id.member_listview);
        RelativeLayout my_participation_layout = (RelativeLayout) rootView.findViewById(R.id.my_participation_layout);

        // Avatars show a round placeholder while loading, for an empty URI and on failure, and are
        // cached in memory and on disk; RGB_565 stores 2 bytes per pixel instead of 4.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        membersAdapter = new MembersListAdapter();
        member_listview.setAdapter(membersAdapter);
        member_listview.setExpanded(true);

        // The participation screen is added over this one, and onResume reloads when the
        // subscriber-participation preference flag has been set.
        my_participation_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing can be passed until the arguments callback has filled loungeObject.
                if (loungeObject == null)
                    return;
                Bundle args = new Bundle();
                args.putParcelable("chasseObject", loungeObject);
                args.putString("from", "ChasseNonAdminInfoFragment");
                MesParticipateFragment fragment = new MesParticipateFragment();
                fragment.setArguments(args);
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.add(R.id.content_frame, fragment, "MesParticipateFragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        setupViews(rootView, true);
        chassename_tv.setTypeface(helevita_bold);
        // This first call uses whatever loungeID BaseFragment already holds; the call inside the
        // callback repeats it once the object gives the real id.
        handleInsideChasseHeaderBar(rootView, false, loungeID);
        selectInfoTab();

        if (getArguments() != null) {
            // The callback gets either a string, which parseObject turns into loungeObject, or
            // null, in which case loungeObject must already have been set.
            parseArguments(0, new GetObjectListener() {
                @Override
                public void onCompleted(String response) {
                    if (response != null)
                        parseObject(0, response);
                    // Without an object there is nothing to display and no id to load members for.
                    if (loungeObject == null)
                        return;
                    loungeID = loungeObject.getLoungeId();
                    mCacheFileName = getString(R.string.chasse_member_cache_file, loungeID);
                    handleInsideChasseHeaderBar(rootView, false, loungeID);
                    selectInfoTab();
                    displayInfo();
                    // Being offline only adds a toast; the task still runs and falls back to the
                    // cached member list.
                    if (!InternetConnection.isConnected(mActivity))
                        showToastNoNetwork();
                    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                    // of waiting behind them on the default serial executor.
                    new GetMembersDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.salon);
        // The flag check keeps a normal resume from loading a second time; the task's onPreExecute
        // clears the flag again.
        if (loungeObject != null && PreferenceManager.isSubscriberParticipationUpdated(mActivity)) {
            displayInfo();
            new GetMembersDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Only the info tab gets a visible marker and the highlight colour; the other five tabs are
     * greyed. These header views come from BaseFragment.
     */
    private void selectInfoTab() {
        v_agenda_mur_selected.setVisibility(View.INVISIBLE);
        v_agenda_carte_selected.setVisibility(View.INVISIBLE);
        v_agenda_discussion_selected.setVisibility(View.INVISIBLE);
        v_agenda_invite_selected.setVisibility(View.INVISIBLE);
        v_agenda_info_selected.setVisibility(View.VISIBLE);
        v_agenda_param_selected.setVisibility(View.INVISIBLE);
        tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
    }

    private void displayInfo() {
        chassename_tv.setText(loungeObject.getLoungeName());
        // TextUtils.isEmpty is also true for null, so a missing description shows as an empty
        // text.
        desc_tv.setText(TextUtils.isEmpty(loungeObject.getDescription()) ? "" : loungeObject.getDescription());
        meet_date_tv.setText(formatDate(loungeObject.getMeetingDate()));
        fin_date_tv.setText(formatDate(loungeObject.getEndDate()));
        // The address wins unless it is empty or the literal text "null"; otherwise both
        // coordinates give text such as "Lat. 45.1 Long. 5.7". With neither, map_tv keeps its
        // earlier text.
        if (!TextUtils.isEmpty(loungeObject.getMeetingAddress()) && !loungeObject.getMeetingAddress().equals("null"))
            map_tv.setText(loungeObject.getMeetingAddress());
        else if (!TextUtils.isEmpty(loungeObject.getMeetingLat()) && !TextUtils.isEmpty(loungeObject.getMeetingLon()))
            map_tv.setText("Lat. " + loungeObject.getMeetingLat() + " Long. " + loungeObject.getMeetingLon());
        owner_name.setText(loungeObject.getOwnerFirstName() + " " + loungeObject.getOwnerLastName());
        // The photo is a path appended to the base image URL; with no photo the avatar view is
        // left as it was.
        if (!TextUtils.isEmpty(loungeObject.getOwnerUserPhoto()))
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + loungeObject.getOwnerUserPhoto(), owner_avatar, avatarOptions);
        my_participation_tv.setText(getParticipationText(loungeObject.getSubscriberparticipation()));
    }

    /**
     * Returns "" for null, empty or "null", the date rewritten from sdf_input to sdf_output when
     * it parses, and the raw string when parsing throws.
     */
    private String formatDate(String date) {
        try {
            if (!TextUtils.isEmpty(date) && !date.equals("null")) {
                Date parsed = DateUtils.sdf_input.parse(date);
                return DateUtils.sdf_output.format(parsed);
            }
        } catch (Exception e) {
            return date;
        }
        return "";
    }

    /** 1 participates, 2 maybe, 0 does not; anything else is not answered yet. */
    private String getParticipationText(int participation) {
        switch (participation) {
            case 0:
                return getString(R.string.ne_participe_pas);
            case 1:
                return getString(R.string.participe);
            case 2:
                return getString(R.string.ne_sais_pas);
            default:
                return getString(R.string.participation_unknown);
        }
    }

    // ---------- Tabs inside the agenda

    private Bundle getChasseArguments() {
        // Arguments shared by every tab opened from here; isAdmin is false because only non-admins
        // reach this screen.
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", false);
        return bundle;
    }

    /**
     * onBackPress runs before the new tab is added; each tab is a fresh instance on an unnamed
     * back stack entry.
     */
    private void openTab(Fragment fragment, String tag) {
        onBackPress();
        fragment.setArguments(getChasseArguments());
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fragment, tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMurTab() {
        onBackPress();
        // The wall is added only when no fragment tagged ChasseMurFragment is found, so an
        // existing wall is not stacked a second time; its back stack entry carries the tag as
        // name.
        if (mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment") == null) {
            ChasseMurFragment fragment = new ChasseMurFragment();
            fragment.setArguments(getChasseArguments());
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content_frame, fragment, "ChasseMurFragment");
            ft.addToBackStack("ChasseMurFragment");
            ft.commit();
        }
    }

    @Override
    protected void showCarteTab() {
        // An open map fragment has its map instance cleared before a new map fragment is opened.
        ChasseMapFragment mapFragment = (ChasseMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
        if (mapFragment != null)
            mapFragment.clearMapInstance();
        openTab(new ChasseMapFragment(), "ChasseMapFragment");
    }

    @Override
    protected void showDiscussion() {
        openTab(new ChasseDiscussionFragment(), "ChasseDiscussionFragment");
    }

    @Override
    protected void showInsideChasseSetting() {
        openTab(new ChasseSettings(), "ChasseSettings");
    }

    /**
     * Reads membersList directly, so changes show only after notifyDataSetChanged; the row
     * position serves as the item id.
     */
    public class MembersListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MembersListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return membersList.size();
        }

        @Override
        public Object getItem(int position) {
            return membersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Fonts are applied only when a row is inflated; recycled rows keep them.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chasse_members_list_item2, parent, false);
                overrideFonts(convertView, roboto_condensed);
            }
            TousLesMembers member = membersList.get(position);
            TextView usercomment_tv = (TextView) convertView.findViewById(R.id.usercomment_tv);
            ((TextView) convertView.findViewById(R.id.username_tv)).setText(member.getUserFullName());
            // The comment is shown only when it is non-empty and not "null" in any case; otherwise
            // it is hidden, so a recycled row never keeps the previous member's comment.
            if (!TextUtils.isEmpty(member.getPublicComment()) && !member.getPublicComment().equalsIgnoreCase("null")) {
                usercomment_tv.setText(member.getPublicComment());
                usercomment_tv.setVisibility(View.VISIBLE);
            } else {
                usercomment_tv.setVisibility(View.GONE);
            }
            // The photo path is appended to the base image URL; a failed or empty load shows the
            // round placeholder from avatarOptions.
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + member.getUserPhoto(),
                    (ImageView) convertView.findViewById(R.id.user_profile_image), avatarOptions);
            // The selection check box from the shared row layout is hidden because this list is
            // read-only.
            convertView.findViewById(R.id.check_box).setVisibility(View.GONE);
            // Participation 1, 2 and 0 each show one badge; any other value shows none of the
            // three.
            convertView.findViewById(R.id.participate_layout).setVisibility(member.getParticipation() == 1 ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.perhap_participate_layout).setVisibility(member.getParticipation() == 2 ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.non_participate_layout).setVisibility(member.getParticipation() == 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    /** The subscribers and the participants without an account, cached like the admins' list. */
    private class GetMembersDoInBackround extends AsyncTask<Void, Void, Void> {
        /**
         * Starts with code 400 in onPreExecute, so any path that never gets a good answer makes
         * onPostExecute leave the list unchanged.
         */
        private WebResponse response;
        /**
         * The list and the three counts are built on the background thread and reach the views
         * only in onPostExecute.
         */
        private ArrayList<TousLesMembers> tmpMembersList = new ArrayList<>();
        private int participateNum, perhapParticipateNum, nonParticipateNum;

        @Override
        protected void onPreExecute() {
            // Clearing the flag here means onResume will not load again until something sets it.
            PreferenceManager.setSubscriberParticipationUpdated(false, mActivity);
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
                // Connectivity is checked once; it decides both where the data comes from and
                // whether the cache is rewritten.
                boolean isLoadFromServer = InternetConnection.isConnected(mActivity);
                if (isLoadFromServer) {
                    response = BaseWebService.getInstance().get("v2/hunts/" + loungeID + "/" + getString(R.string.subscribers_url));
                } else {
                    // With an empty or missing cache the code stays 400 and nothing is shown.
                    response.content = loadCommonJsonFile(mCacheFileName);
                    if (!TextUtils.isEmpty(response.content))
                        response.code = 200;
                }
                switch (response.code) {
                    case 200:
                        // The reply must hold a "subscribers" and a "non_members" array; a missing
                        // one throws and is caught at the end of the method.
                        JSONObject object = new JSONObject(response.content);
                        JSONArray subscribers = object.getJSONArray("subscribers");
                        for (int i = 0; i < subscribers.length(); i++) {
                            TousLesMembers member = DataParseUtils.parseTousLesMemberV2(subscribers.getJSONObject(i));
                            // The pending requests (1) and the invitations (0) are not members yet
                            if (member != null && member.getAccess() >= 2)
                                add(member);
                        }
                        JSONArray nonMembers = object.getJSONArray("non_members");
                        for (int i = 0; i < nonMembers.length(); i++) {
                            TousLesMembers member = DataParseUtils.parseNonMember(nonMembers.getJSONObject(i));
                            if (member != null)
                                add(member);
                        }
                        // Only server answers are cached, and only after both arrays have been
                        // read.
                        if (isLoadFromServer)
                            writeCommonJsonfile(mCacheFileName, response.content);
                        break;
                    // After a successful re-login the whole request runs again on the same thread,
                    // and response is replaced by the retry's answer.
                    case 401:
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    // The content of this reply is shown as a toast.
                    case 1000:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * Counts by participation as members are added. For example, four members with
         * participation 1, 1, 2 and 5 give four rows and counts 2, 1 and 0.
         */
        private void add(TousLesMembers member) {
            tmpMembersList.add(member);
            if (member.getParticipation() == 1)
                participateNum++;
            else if (member.getParticipation() == 2)
                perhapParticipateNum++;
            else if (member.getParticipation() == 0)
                nonParticipateNum++;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the task ran; then no view is touched, not
            // even the progress dialog.
            if (!isAdded())
                return;
            showProgressDialog(false);
            // The dialog is hidden before the code check, so a failed load does not leave it
            // showing, and the previous list and counts stay.
            if (response.code != 200)
                return;
            // The whole list is replaced, not merged, so members who left the agenda disappear.
            membersList.clear();
            membersList.addAll(tmpMembersList);
            membersAdapter.notifyDataSetChanged();
            participate_tv.setText(String.valueOf(participateNum));
            perhap_participate_tv.setText(String.valueOf(perhapParticipateNum));
            non_participate_tv.setText(String.valueOf(nonParticipateNum));
        }
    }
}
