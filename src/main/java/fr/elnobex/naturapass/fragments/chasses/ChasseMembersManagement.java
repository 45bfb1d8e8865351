/*
 * Shows the members of one hunt in separate sections for admins, members, invitees, non-members
 * and pending requests, with participation counters and a tap-to-filter by participation.
 * onCreateView wires four MembersListAdapter instances and one AttenteListAdapter to the field
 * lists, then reads the fragment arguments through parseArguments and starts
 * GetMembersDoInBackround. That task loads the subscribers from the server, or from a cache file
 * when offline, and sorts them into temporary lists on a worker thread. onProgressUpdate and
 * runPostExecute then copy those lists into the shared field lists on the UI thread. Row actions
 * start ValidateRefuserDoInBackground or AddFriendDoInBackground; a successful validation reloads
 * the whole list. On a 401, each network task logs in again with the stored credentials and
 * retries itself.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * loungeObject, loungeID, mActivity, imageLoader, the tab header views and helpers such as
 * showToast and showProgressDialog are used here without being declared in this class, so they
 * come from BaseFragment.
 */
public class ChasseMembersManagement extends BaseFragment {
    private View rootView;
    /**
     * AttenteListAdapter reads this list directly rather than holding its own reference, so it
     * must be changed in place (clear/addAll/remove) and never reassigned, or the request section
     * would stop seeing updates.
     */
    private ArrayList<TousLesMembers> attenteMembersList = new ArrayList<>();
    /**
     * The adapters built in onCreateView keep references to these four lists, and onProgressUpdate
     * clears and refills them in place before calling refresh. Each list belongs to one adapter
     * and is only touched on the UI thread.
     */
    private ArrayList<TousLesMembers> adminMembersList = new ArrayList<>();
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();
    private ArrayList<TousLesMembers> nonMembersList = new ArrayList<>();
    private ArrayList<TousLesMembers> inviteList = new ArrayList<>();

    /**
     * Has no list of its own and renders attenteMembersList straight from the fragment field.
     */
    private AttenteListAdapter requestListAdapter;
    private MembersListAdapter adminListAdapter;
    private MembersListAdapter memberListAdapter;
    private MembersListAdapter inviteAdapter;
    private MembersListAdapter nonMemberListAdapter;

    private ExpandableHeightListView request_listview;
    private ExpandableHeightListView admin_listview;
    private ExpandableHeightListView member_listview;
    private ExpandableHeightListView invite_listview;
    private ExpandableHeightListView nonMember_listview;

    private FloatingActionButton btn_invite_members;

    private LinearLayout admin_layout;
    private LinearLayout member_layout;
    private LinearLayout invite_layout;
    private LinearLayout non_member_layout;
    private LinearLayout request_layout;

    private LinearLayout ll_participe;
    private LinearLayout ll_ne_sais_pas;
    private LinearLayout ll_ne_participe_pass;

    private TextView participate_tv;
    private TextView perhap_participate_tv;
    private TextView non_participate_tv;

    /**
     * Equals the -1 that the participation click listener keeps when the view id matches none of
     * its cases. MembersListAdapter.refresh(int) treats this value as "no filtering" and returns
     * at once.
     */
    private final int SELECT_ALL = -1;

    private DisplayImageOptions avatarOptions;
    private ImageView add_friend;
    private ImageView owner_avatar;
    private TextView owner_name;
    /**
     * Starts from the "isAdmin" argument and is overwritten from the lounge's subscriber access
     * once the lounge object is known. It gates row clicks, the invite button, the request section
     * and the chat menu item.
     */
    private boolean isAdmin = false;

    /**
     * Written by getAllMembers on the worker thread and read by onProgressUpdate on the UI thread.
     * They change only when a 200 response is fully parsed, so a failed load shows the previous
     * totals again.
     */
    private int participateNum = 0, perhapParticipateNum = 0, nonParticipateNum = 0;

    /**
     * Stays empty until the lounge object is known in the argument callback. Both the offline
     * cache read and the cache write in getAllMembers use this name, so it has to be set before
     * the task starts.
     */
    private String mCacheFileName = "";

    /**
     * Kept as a field so the socket listener can show or hide the chat item after the menu has
     * been created.
     */
    private MenuItem menu_chat_group;

    public ChasseMembersManagement() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Invalidating before setHasOptionsMenu makes the activity rebuild its menu, so
        // onCreateOptionsMenu runs for this fragment and can hide or show its items.
        getActivity().supportInvalidateOptionsMenu();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.chasse_member_settings_layout, container, false);

        TextView title = (TextView) rootView.findViewById(R.id.etape_title_tv);

        request_listview = (ExpandableHeightListView) rootView.findViewById(R.id.request_listview);
        admin_listview = (ExpandableHeightListView) rootView.findViewById(R.id.admin_listview);
        member_listview = (ExpandableHeightListView) rootView.findViewById(R.id.member_listview);
        invite_listview = (ExpandableHeightListView) rootView.findViewById(R.id.invite_listview);
        nonMember_listview = (ExpandableHeightListView) rootView.findViewById(R.id.non_member_listview);

        admin_layout = (LinearLayout) rootView.findViewById(R.id.admin_layout);
        member_layout = (LinearLayout) rootView.findViewById(R.id.member_layout);
        invite_layout = (LinearLayout) rootView.findViewById(R.id.invite_layout);
        non_member_layout = (LinearLayout) rootView.findViewById(R.id.non_member_layout);
        request_layout = (LinearLayout) rootView.findViewById(R.id.request_layout);

        owner_avatar = (ImageView) rootView.findViewById(R.id.owner_avatar);
        owner_name = (TextView) rootView.findViewById(R.id.owner_name);
        add_friend = (ImageView) rootView.findViewById(R.id.add_friend);

        participate_tv = (TextView) rootView.findViewById(R.id.participation_tv);
        perhap_participate_tv = (TextView) rootView.findViewById(R.id.perhap_participation_tv);
        non_participate_tv = (TextView) rootView.findViewById(R.id.non_participation_tv);

        btn_invite_members = (FloatingActionButton) rootView.findViewById(R.id.btn_invite_members);

        ll_participe = (LinearLayout) rootView.findViewById(R.id.ll_participe);
        ll_ne_sais_pas = (LinearLayout) rootView.findViewById(R.id.ll_ne_sais_pas);
        ll_ne_participe_pass = (LinearLayout) rootView.findViewById(R.id.ll_ne_participe_pass);
        // One listener is shared by the three participation boxes and tells them apart by view id.
        // Each tap re-filters every member section from its full source list, so filters do not
        // stack.
        View.OnClickListener participationListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Participation filter: 1 = participates, 0 = does not, 2 = maybe, -1 = all
                int participation = -1;
                // Example: tapping ll_ne_sais_pas gives 2, so each MembersListAdapter keeps only
                // the rows whose participation is 2. A section left with no rows is then hidden
                // below.
                switch (v.getId()) {
                    case R.id.ll_participe:
                        participation = 1;
                        break;
                    case R.id.ll_ne_participe_pass:
                        participation = 0;
                        break;
                    case R.id.ll_ne_sais_pas:
                        participation = 2;
                        break;
                    default:
                        break;
                }

                // Only the four MembersListAdapter sections are filtered; the pending-request list
                // is left unchanged.
                adminListAdapter.refresh(participation);
                memberListAdapter.refresh(participation);
                nonMemberListAdapter.refresh(participation);
                inviteAdapter.refresh(participation);

                // Hides the whole section, heading and list together, when the filter leaves it
                // with no rows. The getCount values read here are the filtered counts.
                admin_layout.setVisibility(adminListAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                member_layout.setVisibility(memberListAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                non_member_layout.setVisibility(nonMemberListAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                invite_layout.setVisibility(inviteAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
            }
        };

        ll_participe.setOnClickListener(participationListener);
        ll_ne_sais_pas.setOnClickListener(participationListener);
        ll_ne_participe_pass.setOnClickListener(participationListener);

        // Uses the same circular placeholder while loading, for an empty URI and on failure, and
        // caches in memory and on disk. RGB_565 stores 2 bytes per pixel instead of 4 for
        // ARGB_8888, which halves the memory each cached avatar takes.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Every section starts hidden. onProgressUpdate and runPostExecute show a section only
        // once its list has entries.
        this.admin_layout.setVisibility(View.GONE);
        // The adapter is built over the still-empty field list, so its filtered copy starts empty
        // and is filled by later refresh calls.
        this.adminListAdapter = new MembersListAdapter(adminMembersList);
        this.admin_listview.setAdapter(adminListAdapter);
        this.admin_listview.setExpanded(true);
        this.member_layout.setVisibility(View.GONE);

        this.memberListAdapter = new MembersListAdapter(membersList);
        this.member_listview.setAdapter(memberListAdapter);
        this.member_listview.setExpanded(true);
        this.invite_layout.setVisibility(View.GONE);

        this.inviteAdapter = new MembersListAdapter(inviteList);
        this.invite_listview.setAdapter(inviteAdapter);
        this.invite_listview.setExpanded(true);
        this.non_member_layout.setVisibility(View.GONE);

        this.nonMemberListAdapter = new MembersListAdapter(nonMembersList);
        this.nonMember_listview.setAdapter(nonMemberListAdapter);
        this.nonMember_listview.setExpanded(true);
        this.request_layout.setVisibility(View.GONE);

        // Built with no arguments because it reads attenteMembersList from the fragment on every
        // getCount and getView call.
        this.requestListAdapter = new AttenteListAdapter();
        this.request_listview.setAdapter(requestListAdapter);
        this.request_listview.setExpanded(true);


        // The four item listeners differ only in which adapter they read. getItem returns from the
        // adapter's filtered copy, so the position matches the row on screen even while a
        // participation filter is active.
        AdapterView.OnItemClickListener adminItemListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (isAdmin) {
                    TousLesMembers members = (TousLesMembers) adminListAdapter.getItem(position);
                    showModificationParticipant(members);
                } else {
                    showToast(getString(R.string.action_not_allow));
                }
            }
        };

        AdapterView.OnItemClickListener memberItemListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (isAdmin) {
                    TousLesMembers members = (TousLesMembers) memberListAdapter.getItem(position);
                    showModificationParticipant(members);
                } else {
                    showToast(getString(R.string.action_not_allow));
                }
            }
        };

        AdapterView.OnItemClickListener inviteItemListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (isAdmin) {
                    TousLesMembers members = (TousLesMembers) inviteAdapter.getItem(position);
                    showModificationParticipant(members);
                } else {
                    showToast(getString(R.string.action_not_allow));
                }
            }
        };

        // Non-member rows open the editing screen through the non-member variant, which passes a
        // fixed access of -1 and no admin flag.
        AdapterView.OnItemClickListener nonMemberItemListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (isAdmin) {
                    TousLesMembers members = (TousLesMembers) nonMemberListAdapter.getItem(position);
                    showModificationParticipantNonMember(members);
                } else {
                    showToast(getString(R.string.action_not_allow));
                }
            }
        };

        member_listview.setOnItemClickListener(memberItemListener);
        invite_listview.setOnItemClickListener(inviteItemListener);
        admin_listview.setOnItemClickListener(adminItemListener);
        nonMember_listview.setOnItemClickListener(nonMemberItemListener);

        // The lounge data, the cache file name and the first member load are all set up inside
        // this branch. Without arguments no fetch starts and every section stays hidden.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");

            // Index 0 is passed both to parseArguments and to parseObject. When the callback's
            // content is non-null it is parsed first, and only then is loungeObject read to fill
            // the header and derive loungeID and isAdmin.
            parseArguments(0, new GetObjectListener() {
                @Override
                public void onCompleted(String content) {
                    if (content != null)
                        parseObject(0, content);

                    if (loungeObject != null) {
                        // The owner avatar is loaded only when a photo path exists; otherwise the
                        // ImageView keeps whatever it was inflated with.
                        if (!TextUtils.isEmpty(loungeObject.getOwnerUserPhoto()))
                            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + loungeObject.getOwnerUserPhoto(), owner_avatar, avatarOptions);
                        owner_name.setText(loungeObject.getOwnerFirstName() + " " + loungeObject.getOwnerLastName());

                        if (loungeObject.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                            add_friend.setVisibility(View.GONE);
                        } else {
                            add_friend.setVisibility(View.VISIBLE);
                        }
                        // Runs after the owner comparison above, so add_friend ends up hidden
                        // whichever branch was taken.
                        add_friend.setVisibility(View.GONE);

                        loungeID = loungeObject.getLoungeId();
                        // Replaces the argument value, so the "isAdmin" argument only counts when
                        // loungeObject is null. Example: an argument of true with an access level
                        // other than ADMIN_ACCESS gives false here.
                        isAdmin = loungeObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;
                        // The file name is formatted with loungeID, so each hunt keeps its own
                        // cached member list.
                        mCacheFileName = getString(R.string.chasse_member_cache_file, loungeID);
                    }

                    // Being offline only shows a toast. The task below still runs and, because
                    // isLoadFromServer stays false, reads the cached file instead.
                    if (!InternetConnection.isConnected(mActivity)) {
                        CommonMethods.showToastNoNetwork(mActivity);
                    }

                    // Clears the reload flag before the first load, so an onResume that follows
                    // straight after does not fetch a second time.
                    PreferenceUtils.saveBoolean("member_chasse_refresh", false,
                            mActivity);
                    new GetMembersDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // Set after the lounge access has been read, so the invite button reflects the
                    // lounge's access level rather than the argument.
                    btn_invite_members.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
                }

                // Failure is ignored: the sections stay hidden and no load is started.
                @Override
                public void onFailed(String message) {

                }
            });
        }

        btn_invite_members.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInviteMembers();
            }
        });

        // The header bar gets loungeObject's id when the object is already set and falls back to
        // the loungeID field otherwise.
        setupViews(rootView, true);
        if (loungeObject != null) {
            handleInsideChasseHeaderBar(rootView, isAdmin, loungeObject.getLoungeId());
        } else {
            handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
        }
        // Marks the members tab as the selected one: only its underline is visible and its label
        // uses the action-bar colour while the other tabs are grey.
        v_agenda_carte_selected.setVisibility(View.INVISIBLE);
        v_agenda_discussion_selected.setVisibility(View.INVISIBLE);
        v_agenda_invite_selected.setVisibility(View.VISIBLE);
        v_agenda_mur_selected.setVisibility(View.INVISIBLE);
        v_agenda_param_selected.setVisibility(View.INVISIBLE);
        v_agenda_info_selected.setVisibility(View.INVISIBLE);

        tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
        tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.salon);

        // The flag is reset before the reload, so one setting of "member_chasse_refresh" triggers
        // exactly one reload. As in onCreateView, going offline only adds a toast and the task
        // falls back to the cache.
        if (PreferenceUtils.getBoolean("member_chasse_refresh", false,
                mActivity)) {
            PreferenceUtils.saveBoolean("member_chasse_refresh", false,
                    mActivity);

            if (!InternetConnection.isConnected(mActivity)) {
                CommonMethods.showToastNoNetwork(mActivity);
            }
            new GetMembersDoInBackround()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void showMurTab() {
        // If no wall fragment with this tag is in the manager, a new one is added with the hunt id
        // and admin flag. Otherwise onBackPress is used so the user returns to the existing one
        // instead of stacking a duplicate.
        ChasseMurFragment chasseMurFragment = (ChasseMurFragment) mActivity
                .getSupportFragmentManager().findFragmentByTag("ChasseMurFragment");
        if (chasseMurFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("chasseID", loungeID);
            bundle.putBoolean("isAdmin", isAdmin);

            FragmentTransaction fragmentTransaction = mActivity
                    .getSupportFragmentManager().beginTransaction();
            ChasseMurFragment fragment = new ChasseMurFragment();
            fragment.setArguments(bundle);

            fragmentTransaction.add(R.id.content_frame,
                    fragment, "ChasseMurFragment");
            fragmentTransaction.addToBackStack("ChasseMurFragment");
            fragmentTransaction.commit();
        } else {
            onBackPress();
        }
    }

    @Override
    protected void showCarteTab() {
        // Leaves this screen first, then adds a new map fragment on top of the content frame with
        // the hunt id, the lounge object and the admin flag.
        onBackPress();

        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupInfoFragment");
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putParcelable("chasseObject", loungeObject);

        ChasseMapFragment chasseMapFragment = (ChasseMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
        // An existing map fragment is told to clear its map instance before a new
        // ChasseMapFragment is added under the same tag.
        if (chasseMapFragment != null) {
            chasseMapFragment.clearMapInstance();
        }
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        ChasseMapFragment mapFragment = new ChasseMapFragment();
        mapFragment.setArguments(bundle);

        fragmentTransaction.add(R.id.content_frame, mapFragment, "ChasseMapFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void showInsideChasseSetting() {
        // Same pattern as the map tab: this screen is popped first and the settings fragment is
        // added with the lounge object and the admin flag.
        onBackPress();

        Bundle bundle = new Bundle();
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction fragmentTransaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        ChasseSettings settings = new ChasseSettings();
        settings.setArguments(bundle);
        fragmentTransaction.add(R.id.content_frame, settings, "ChasseSettings");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void showDiscussion() {
        // Also reached from the chat action view in onCreateOptionsMenu. The hunt id is passed
        // both on its own and inside the lounge object.
        onBackPress();

        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction fragmentTransaction = mActivity
                .getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment chasseDiscussionFragment = new ChasseDiscussionFragment();
        chasseDiscussionFragment.setArguments(bundle);
        fragmentTransaction.add(R.id.content_frame,
                chasseDiscussionFragment, "ChasseDiscussionFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * The invite screen is opened on top of this one without popping it, so going back returns
     * here. The members JSON is passed as an empty string.
     */
    private void showInviteMembers() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putInt("from", NPConstants.FROM_CHASSE);
        bundle.putString("membersJSONString", "");
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseInviteGroupFragment fragment = new ChasseInviteGroupFragment();
        fragment.setArguments(bundle);
        fragmentTransaction.add(R.id.content_frame, fragment, "CreateChasseInviteGroupFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Passes everything the editing screen needs about one subscriber. MemberAdmin is true only
     * for access 3, the admin value in the access comment inside getAllMembers.
     */
    private void showModificationParticipant(TousLesMembers members) {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("MemberID", members.getUserId());
        bundle.putString("MemberName", members.getUserFullName());
        bundle.putString("MemberPhoto", members.getUserPhoto());
        bundle.putBoolean("MemberAdmin", members.getAccess() == 3);
        bundle.putInt("MemberAccess", members.getAccess());
        bundle.putInt("MemberParticipate", members.getParticipation());
        bundle.putString("Comment", members.getPublicComment());
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putString("UserTag", members.getUserTag());


        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        ModificationParticipateStep1 fragment = new ModificationParticipateStep1();

        fragment.setArguments(bundle);
        fragmentTransaction.add(R.id.content_frame, fragment, "ModificationParticipateStep1");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Non-members have no access level, so access is fixed at -1 and MemberAdmin at false. Unlike
     * the member variant, no photo, user tag or isAdmin flag is passed.
     */
    private void showModificationParticipantNonMember(TousLesMembers members) {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("MemberID", members.getUserId());
        bundle.putString("MemberName", members.getUserFullName());
        bundle.putBoolean("MemberAdmin", false);
        bundle.putInt("MemberAccess", -1);
        bundle.putInt("MemberParticipate", members.getParticipation());
        bundle.putString("Comment", members.getPublicComment());
        bundle.putParcelable("chasseObject", loungeObject);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        ModificationParticipateStep1 fragment = new ModificationParticipateStep1();
        fragment.setArguments(bundle);
        fragmentTransaction.add(R.id.content_frame, fragment, "ModificationParticipateStep1");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * True only when this fragment had to create its own socket because the activity supplied
     * none. destroySocketIO disconnects only in that case, so a socket owned by the activity stays
     * connected.
     */
    private boolean isNeedToReleaseSocket = false;
    private Socket mSocket;
    /**
     * Called on the socket's thread with the hunt's new permission flags. It applies them only
     * when the event is for this hunt and the user is not an admin, updating loungeObject before
     * moving to the UI thread to redraw the header bar and the chat menu item. A missing key makes
     * getInt throw, which the catch below swallows, so a partial event changes nothing.
     */
    private Emitter.Listener onHuntChangedEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                Object obj = args[0];
                Log.i("npevent-lounge:change ", obj.toString());
                if (obj instanceof JSONObject) {

                    JSONObject jsonobj = (JSONObject) obj;
                    final int id = jsonobj.getInt("id");
                    final int allowAdd = jsonobj.getInt("allow_add");
                    final int allow_show_chat = jsonobj.getInt("allow_show_chat");
                    final int allowshow = jsonobj.getInt("allow_show");
                    final int allowAddChat = jsonobj.getInt("allow_add_chat");

                    if (id == loungeID && !isAdmin) {
                        loungeObject.setAllowAdd(allowAdd);
                        loungeObject.setAllowAddChat(allowAddChat);
                        loungeObject.setAllowshow(allowshow);
                        loungeObject.setAllowshowChat(allow_show_chat);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);

                                if (menu_chat_group != null) {
                                    // The chat item is visible when allow_show_chat is 1 or the
                                    // user is an admin. It is left alone when the menu has not
                                    // been created yet.
                                    if (allow_show_chat == 1 || isAdmin) {
                                        menu_chat_group.setVisible(true);
                                    } else {
                                        menu_chat_group.setVisible(false);
                                    }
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
     * Reuses the activity's socket when there is one. Otherwise it creates one from the chat base
     * URL and records that it owns it. If creation fails on a bad URI, mSocket stays null and no
     * listener is registered.
     */
    private void initSocketIO() {
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        if (mSocket == null)
            return;

        // Binds onHuntChangedEvent to the lounge permission event; destroySocketIO removes this
        // same listener instance.
        mSocket.on("npevent-lounge:change-allow", onHuntChangedEvent);
    }

    private void destroySocketIO() {
        if (mSocket == null)
            return;

        if (isNeedToReleaseSocket) {
            mSocket.disconnect();
        }
        // Removes only this fragment's listener, so other listeners on a shared socket stay
        // registered.
        mSocket.off("npevent-lounge:change-allow", onHuntChangedEvent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The generic setting and chat items are hidden on this screen. The hunt chat item is
        // shown only when the lounge allows the chat to be shown or the user is an admin, and it
        // stays hidden while loungeObject is null.
        MenuItem menu_setting = menu.findItem(R.id.menu_setting);
        if (menu_setting != null) {
            menu_setting.setVisible(false);
        }

        MenuItem menulike = menu.findItem(R.id.menu_chat);
        if (menulike != null)
            menulike.setVisible(false);

        menu_chat_group = menu.findItem(R.id.menu_chat_group);
        if (menu_chat_group != null) {
            if (loungeObject != null)
                if (loungeObject.getAllowshowChat() == 1 || isAdmin) {
                    menu_chat_group.setVisible(true);
                } else {
                    menu_chat_group.setVisible(false);
                }
            else
                menu_chat_group.setVisible(false);
        }

        // The chat item uses a custom action view, so a click on that LinearLayout is routed to
        // showDiscussion directly.
        LinearLayout linearLayout = (LinearLayout) MenuItemCompat.getActionView(menu_chat_group);
        if (linearLayout != null) {
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDiscussion();
                }
            });
        }

    }

    /**
     * Fills temporary lists on the worker thread and hands them over in onProgressUpdate, so the
     * lists the adapters display are only changed on the UI thread. A new instance is created for
     * each load.
     */
    private class GetMembersDoInBackround extends AsyncTask<Void, Void, Void> {
        private Intent intent;
        private JSONObject jsonObj;
        private WebResponse response;
        private WebResponse authResponse;
        private boolean isLoadFromServer = false;
        private ArrayList<TousLesMembers> tmpAttenteMembersList = new ArrayList<>();
        private ArrayList<TousLesMembers> tmpAdminMembersList = new ArrayList<>();
        private ArrayList<TousLesMembers> tmpMembersList = new ArrayList<>();
        private ArrayList<TousLesMembers> tmpInviteList = new ArrayList<>();
        private ArrayList<TousLesMembers> tmpNonMembersList = new ArrayList<>();
        private int tmpparticipateNum = 0, tmpperhapParticipateNum = 0, tmpnonParticipateNum = 0;

        public GetMembersDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Defaults to 400, so if the request never sets a code, runPostExecute treats the load
            // as failed.
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
            // The source is chosen once on the UI thread before the worker starts: the server when
            // connected, otherwise the cache file.
            if (InternetConnection.isConnected(mActivity)) {
                isLoadFromServer = true;
            }

            // The lists are freshly created with the instance, so clearing them only matters if
            // this instance were run again.
            tmpAttenteMembersList.clear();
            tmpAdminMembersList.clear();
            tmpMembersList.clear();
            tmpNonMembersList.clear();
            tmpInviteList.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            getAllMembers();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the UI work when the fragment is no longer attached, which also leaves the
            // progress dialog as it is.
            if (!isAdded()) return;

            runPostExecute();
            showProgressDialog(false);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Each section is rebuilt the same way: the field list is cleared, refilled from the
            // temporary list when that list has entries, and the adapter is refreshed, which also
            // drops any participation filter. When a load fails the temporary lists are empty, so
            // all four sections are hidden.
            if (tmpAdminMembersList.size() == 0) {
                adminMembersList.clear();
                admin_layout.setVisibility(View.GONE);
                adminListAdapter.refresh(adminMembersList);
            } else {
                adminMembersList.clear();
                adminMembersList.addAll(tmpAdminMembersList);
                admin_layout.setVisibility(View.VISIBLE);
                adminListAdapter.refresh(adminMembersList);
            }

            if (tmpMembersList.size() == 0) {
                membersList.clear();
                member_layout.setVisibility(View.GONE);
                memberListAdapter.refresh(membersList);
            } else {
                membersList.clear();
                membersList.addAll(tmpMembersList);
                member_layout.setVisibility(View.VISIBLE);
                memberListAdapter.refresh(membersList);
            }

            if (tmpInviteList.size() == 0) {
                inviteList.clear();
                invite_layout.setVisibility(View.GONE);
                inviteAdapter.refresh(inviteList);
            } else {
                inviteList.clear();
                inviteList.addAll(tmpInviteList);
                invite_layout.setVisibility(View.VISIBLE);
                inviteAdapter.refresh(inviteList);
            }

            if (tmpNonMembersList.size() == 0) {
                nonMembersList.clear();
                non_member_layout.setVisibility(View.GONE);
                nonMemberListAdapter.refresh(nonMembersList);
            } else {
                nonMembersList.clear();
                nonMembersList.addAll(tmpNonMembersList);
                non_member_layout.setVisibility(View.VISIBLE);
                nonMemberListAdapter.refresh(nonMembersList);
            }

            // The counters come from the fields, which only change on a fully parsed 200 response.
            // The participant total is also written back to loungeObject.
            participate_tv.setText("" + participateNum);
            perhap_participate_tv.setText("" + perhapParticipateNum);
            non_participate_tv.setText("" + nonParticipateNum);
            loungeObject.setNbParticipants(participateNum);
        }

        public void getAllMembers() {
            try {
                // Both sources use the same JSON shape, so the parsing below serves the server
                // response and the cached copy alike.
                String url = "v2/hunts/" + loungeID + "/" + getString(R.string.subscribers_url);
                if (isLoadFromServer) {
                    response = BaseWebService.getInstance().get(url);
                } else {
                    // A non-empty cache is treated as a 200 so it is parsed like a server
                    // response. An empty or missing cache keeps the default 400.
                    response.content = loadCommonJsonFile(mCacheFileName);
                    if (!TextUtils.isEmpty(response.content)) response.code = 200;
                }

                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
                            boolean isHadData = false;
                            JSONObject object = new JSONObject(response.content);
                            // A missing "subscribers" array throws and jumps to the catch, leaving
                            // every temporary list empty.
                            JSONArray jsonArrayMember = object.getJSONArray("subscribers");
                            for (int i = 0; i < jsonArrayMember.length(); i++) {
                                JSONObject json = jsonArrayMember.getJSONObject(i);
                                TousLesMembers members = DataParseUtils.parseTousLesMemberV2(json);
                                if (members != null) {
                                    // Access: 3 = admin, 2 = member, 1 = pending request, 0 = invited
                                    switch (members.getAccess()) {
                                        case 2:
                                            tmpMembersList.add(members);
                                            isHadData = true;
                                            break;
                                        case 3:
                                            tmpAdminMembersList.add(members);
                                            isHadData = true;
                                            break;
                                        case 1:
                                            tmpAttenteMembersList.add(members);
                                            isHadData = true;
                                            break;
                                        case 0:
                                            tmpInviteList.add(members);
                                            isHadData = true;
                                            break;
                                    }
                                    // Participation is counted for every parsed subscriber
                                    // whatever its access, including access values the switch
                                    // ignores; values other than 0, 1 and 2 are not counted.
                                    // Example: an admin at 1, a member at 2, an invitee at 1 and a
                                    // non-member at 0 give 2 participating, 1 maybe and 1 not
                                    // participating.
                                    if (members.getParticipation() == 1)
                                        tmpparticipateNum++;
                                    else if (members.getParticipation() == 2)
                                        tmpperhapParticipateNum++;
                                    else if (members.getParticipation() == 0)
                                        tmpnonParticipateNum++;
                                }
                            }

                            // If "non_members" is missing, getJSONArray throws after the
                            // subscribers were already sorted. Those subscribers are still
                            // published, but the counters keep their old values and no cache is
                            // written.
                            JSONArray nonMembersJSON = object.getJSONArray("non_members");
                            for (int i = 0; i < nonMembersJSON.length(); i++) {
                                JSONObject json = nonMembersJSON.getJSONObject(i);
                                TousLesMembers members = DataParseUtils.parseNonMember(json);
                                if (members != null) {
                                    // Every parsed non-member goes into one list, whatever its
                                    // participation.
                                    tmpNonMembersList.add(members);
                                    if (members.getParticipation() == 1)
                                        tmpparticipateNum++;
                                    else if (members.getParticipation() == 2)
                                        tmpperhapParticipateNum++;
                                    else if (members.getParticipation() == 0)
                                        tmpnonParticipateNum++;
                                    isHadData = true;
                                }
                            }

                            // Copied to the fields only after both arrays have been parsed, so the
                            // UI never shows a half-counted total.
                            participateNum = tmpparticipateNum;
                            perhapParticipateNum = tmpperhapParticipateNum;
                            nonParticipateNum = tmpnonParticipateNum;

                            // Only server data with at least one parsed entry is cached, so an
                            // empty reply does not overwrite an earlier cache. Cached data is
                            // never written back.
                            if (isLoadFromServer && isHadData) {
                                writeCommonJsonfile(mCacheFileName, response.content);
                            }
                        }
                        break;
                    // When login is not saved, the session is cleared and the activity disconnects
                    // on the UI thread. Otherwise the app logs in again with the stored Facebook
                    // id or email and password, and on a 200 saves the profile and calls
                    // getAllMembers again.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                authResponse = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&" + "password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                authResponse = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            // A 503 from the login call is handled like a 503 from the main call:
                            // the activity closes and the maintenance screen starts as a new task.
                            if (authResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (authResponse.code == 200) {
                                if (!TextUtils.isEmpty(authResponse.content)) {
                                    DataParseUtils.saveUserProfileData(authResponse.content, mActivity);
                                    // The retry runs on the same task and overwrites the response
                                    // field, so runPostExecute sees the retry's code. The nested
                                    // call publishes progress, and the outer call publishes again
                                    // after the switch, with the same temporary lists.
                                    getAllMembers();
                                }
                            } else if (authResponse.code == 401 || authResponse.code == 403 || authResponse.code == 404) {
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
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // A code of 1000 carries a message in the response content, which is shown as
                    // it is.
                    case 1000:
                        showToast(response.content);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }

            // Reached even after an exception, so the UI always gets one update, with whatever the
            // temporary lists hold at that point.
            publishProgress();
        }

        /**
         * Loads the pending requests from the lounges request endpoint and appends them to
         * attenteMembersList itself, without clearing it or going through a temporary list. On a
         * 401 that is followed by a successful re-login it calls getAllMembers, not itself.
         */
        public void getAttenteMembers() {
            {
                try {

                    String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.ask_url);

                    response = BaseWebService.getInstance().get(url);
                    switch (response.code) {
                        case 200:
                            JSONObject object = new JSONObject(response.content);
                            JSONArray jsonArrayMember = object.getJSONArray("subscribers");
                            for (int i = 0; i < jsonArrayMember.length(); i++) {
                                JSONObject json = jsonArrayMember.getJSONObject(i);
                                TousLesMembers members = DataParseUtils.parseTousLesGroupMember(json);
                                if (members != null)
                                    attenteMembersList.add(members);

                            }
                            break;
                        case 401:
                            if (!PreferenceManager.isSaveLogin(getActivity())) {
                                PreferenceManager.setSessionID(null, getActivity());
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                if (PreferenceManager.isFBLogin(mActivity)) {
                                    url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                            + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                    authResponse = BaseWebService.getInstance().getWithoutSession(url);
                                } else {
                                    url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&" + "password=" + PreferenceManager.getLoginPassword(mActivity)
                                            + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                    authResponse = BaseWebService.getInstance().getWithoutSession(url);
                                }
                                if (authResponse.code == 503) {
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (authResponse.code == 200) {
                                    if (!TextUtils.isEmpty(authResponse.content)) {
                                        DataParseUtils.saveUserProfileData(authResponse.content, mActivity);
                                        getAllMembers();
                                    }
                                } else if (authResponse.code == 401 || authResponse.code == 403 || authResponse.code == 404) {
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
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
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
        }

        /**
         * Manages only the request section, plus hiding the admin and member sections when the
         * load fails. The invite and non-member sections are left to onProgressUpdate.
         */
        public void runPostExecute() {
            try {

                if (response.code == 200) {
                    // Requests are shown only to admins. For a non-admin with pending entries
                    // nothing changes, so the section keeps its current visibility, which is
                    // hidden from onCreateView.
                    if (tmpAttenteMembersList.size() == 0) {
                        request_layout.setVisibility(View.GONE);
                    } else {
                        if (isAdmin) {
                            attenteMembersList.clear();
                            attenteMembersList.addAll(tmpAttenteMembersList);
                            request_layout.setVisibility(View.VISIBLE);
                            requestListAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // Any non-200 outcome, including an empty cache while offline, hides the
                    // request, admin and member sections.
                    request_layout.setVisibility(View.GONE);
                    admin_layout.setVisibility(View.GONE);
                    member_layout.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Holds a reference to a source list and a separate filtered copy. getCount, getItem and
     * getView all read the copy, so the rows on screen are the filtered ones.
     */
    public class MembersListAdapter extends BaseAdapter {
        private ArrayList<TousLesMembers> mMembersList;
        private ArrayList<TousLesMembers> mTmpMembersList;
        private LayoutInflater inflater = null;

        /**
         * The copy is taken when the adapter is built, so an adapter built over an empty list
         * shows nothing until refresh is called.
         */
        public MembersListAdapter(ArrayList<TousLesMembers> membersList) {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mMembersList = membersList;

            mTmpMembersList = new ArrayList<>();
            mTmpMembersList.addAll(mMembersList);
        }

        /**
         * Replaces the source list and resets the copy to all of it, which removes any
         * participation filter that was active.
         */
        public void refresh(ArrayList<TousLesMembers> pMembersList) {
            mMembersList = pMembersList;

            mTmpMembersList = new ArrayList<>();
            mTmpMembersList.addAll(mMembersList);

            notifyDataSetChanged();
        }

        /**
         * Rebuilds the copy from the full source on each call, so filters replace each other
         * instead of stacking. SELECT_ALL returns before notifyDataSetChanged and leaves the
         * current copy as it is.
         */
        public void refresh(int participation) {
            if (participation == SELECT_ALL) {
                return;
            } else {
                mTmpMembersList.clear();
                mTmpMembersList.addAll(mMembersList);

                // Walks backwards so each removal does not shift the indices still to be checked.
                // Example: participations [1,0,1,2] with filter 1 remove index 3, keep 2, remove 1
                // and keep 0, leaving two rows.
                for (int i = mTmpMembersList.size() - 1; i >= 0; i--) {
                    if (mTmpMembersList.get(i).getParticipation() != participation)
                        mTmpMembersList.remove(i);
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTmpMembersList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTmpMembersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without a parent. The fonts are overridden only at inflation, so
                // recycled rows keep them.
                view = inflater.inflate(R.layout.chasse_members_list_item2, null);
                holder.user_name_tv = (TextView) view.findViewById(R.id.username_tv);
                holder.usercomment_tv = (TextView) view.findViewById(R.id.usercomment_tv);
                holder.prof_image = (ImageView) view.findViewById(R.id.user_profile_image);
                holder.checkBox = (ImageView) view.findViewById(R.id.check_box);
                holder.participate_layout = (LinearLayout) view.findViewById(R.id.participate_layout);
                holder.perhap_participate_layout = (LinearLayout) view.findViewById(R.id.perhap_participate_layout);
                holder.non_participate_layout = (LinearLayout) view.findViewById(R.id.non_participate_layout);
                overrideFonts(view, roboto_condensed);
                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            final TousLesMembers friend = mTmpMembersList.get(position);

            String user_name = friend.getUserFullName();
            String imageurl = BaseWebService.getBaseImageUrl() + friend.getUserPhoto();

            // A name that is null, empty or the text "null" is skipped, and a recycled row then
            // keeps the previous member's name.
            if (user_name != null && !user_name.equalsIgnoreCase("null") && user_name.length() > 0) {
                holder.user_name_tv.setText(user_name);
            }

            // Both branches set the text and visibility, so a recycled row never shows an old
            // comment. An empty comment or the text "null" hides the line.
            if (!TextUtils.isEmpty(friend.getPublicComment()) && !friend.getPublicComment().equalsIgnoreCase("null")) {
                holder.usercomment_tv.setText(friend.getPublicComment());
                holder.usercomment_tv.setVisibility(View.VISIBLE);
            } else {
                holder.usercomment_tv.setText("");
                holder.usercomment_tv.setVisibility(View.GONE);
            }

            imageLoader.displayImage(imageurl, holder.prof_image, avatarOptions);

            // The check box acts as the add-friend button. It is hidden for existing friends and
            // for the logged-in user's own row.
            if (friend.isFriend() || friend.getUserId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
            }

            // A new listener is set on each bind, so the task captures the member currently shown
            // in this row rather than the one the view was first built for.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (InternetConnection.isConnected(mActivity)) {
                        new AddFriendDoInBackground(friend).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showToastNoNetwork(mActivity);
                    }
                }
            });

            // Exactly one of the three participation indicators is shown for 0, 1 or 2. Any other
            // value leaves them as the recycled row had them.
            if (friend.getParticipation() == 1) {
                holder.non_participate_layout.setVisibility(View.GONE);
                holder.perhap_participate_layout.setVisibility(View.GONE);
                holder.participate_layout.setVisibility(View.VISIBLE);
            } else if (friend.getParticipation() == 2) {
                holder.non_participate_layout.setVisibility(View.GONE);
                holder.perhap_participate_layout.setVisibility(View.VISIBLE);
                holder.participate_layout.setVisibility(View.GONE);
            } else if (friend.getParticipation() == 0) {
                holder.non_participate_layout.setVisibility(View.VISIBLE);
                holder.perhap_participate_layout.setVisibility(View.GONE);
                holder.participate_layout.setVisibility(View.GONE);
            }

            return view;
        }

        class ViewHolder {
            TextView user_name_tv, usercomment_tv;
            ImageView checkBox, prof_image;
            LinearLayout participate_layout, perhap_participate_layout, non_participate_layout;
        }
    }

    /**
     * Binds attenteMembersList from the fragment directly. getItem returns the position rather
     * than a member object.
     */
    public class AttenteListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public AttenteListAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return attenteMembersList.size();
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
            View view = null;
            ViewHolder holder;
            if (convertView == null) {

                // Unlike the members adapter, the row is inflated against the parent without
                // attaching it, so the row's layout parameters are applied.
                view = inflater.inflate(R.layout.chasse_member_request_list_item, parent, false);
                holder = new ViewHolder();
                holder.user_name_tv = (TextView) view.findViewById(R.id.username_tv);
                holder.prof_image = (ImageView) view.findViewById(R.id.profile_image);
                holder.valider_tv = (TextView) view.findViewById(R.id.valider_tv);
                holder.refuser_tv = (TextView) view.findViewById(R.id.refuser_tv);
                holder.valider_layout = (LinearLayout) view.findViewById(R.id.valider_layout);
                holder.refuser_layout = (LinearLayout) view.findViewById(R.id.refuser_layout);
                holder.valider_tv.setTypeface(helevita_regular);
                holder.refuser_tv.setTypeface(helevita_regular);
                holder.user_name_tv.setTypeface(helevita_regular);
                view.setTag(holder);

            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            final TousLesMembers friend = attenteMembersList.get(position);
            String user_name = friend.getUserFullName();
            String imageurl = BaseWebService.getBaseImageUrl() + friend.getUserPhoto();
            // The typeface is set once at inflation in this adapter, unlike overrideFonts in
            // MembersListAdapter.
            holder.user_name_tv.setText(user_name);
            if (imageurl.length() != 0 && imageurl != null && !imageurl.equals("null")) {
                imageLoader.displayImage(imageurl, holder.prof_image, avatarOptions);
            }

            // Both buttons pass the shared field list and the position captured at bind time. The
            // task removes that index from the list when the server accepts the call.
            holder.refuser_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (InternetConnection.isConnected(getActivity())) {
                        new ValidateRefuserDoInBackground(attenteMembersList, position, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showAlertNoNetwork(getActivity(), false);
                    }
                }
            });

            holder.valider_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (InternetConnection.isConnected(getActivity())) {
                        new ValidateRefuserDoInBackground(attenteMembersList, position, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showAlertNoNetwork(getActivity(), false);
                    }
                }
            });

            return view;
        }

        class ViewHolder {
            TextView user_name_tv, valider_tv, refuser_tv;
            ImageView prof_image;
            LinearLayout valider_layout, refuser_layout;
        }
    }

    /**
     * An index of -1 means every entry that is not a friend is accepted in turn. Any other index
     * sends one accept (PUT) or refuse (DELETE) for that entry. Each successful call is published
     * as an index, and onProgressUpdate removes that entry on the UI thread.
     */
    public class ValidateRefuserDoInBackground extends AsyncTask<Void, Integer, Void> {
        private JSONObject jsonObj;
        private WebResponse response;
        private WebResponse authResponse;
        /**
         * Overwritten by the constructor, so the -1 here is only a field default.
         */
        private int selectedIndex = -1;
        private ArrayList<TousLesMembers> members;
        private boolean isValidate;

        /**
         * Keeps a reference to the caller's list, not a copy, so removals in onProgressUpdate
         * change attenteMembersList directly.
         */
        public ValidateRefuserDoInBackground(ArrayList<TousLesMembers> members, int index, boolean isValidate) {
            this.members = members;
            this.selectedIndex = index;
            this.isValidate = isValidate;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) return;

            showProgressDialog(false);
            showDetails();
        }

        public void getWebserviceDetails() {
            try {
                String url;
                // In the bulk branch, response holds only the last call's result, so the switch
                // below reacts to that call alone.
                if (selectedIndex == -1) {
                    for (int i = 0; i < members.size(); i++) {
                        if (!members.get(i).isFriend()) {
                            url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.users_url) + "/" + members.get(i).getUserId() + "/" + getString(R.string.join_url1);

                            response = BaseWebService.getInstance().put(url, null);

                            if (response.code == 200) {
                                publishProgress(i);
                            }
                        }
                    }
                } else {
                    if (isValidate) {
                        // The two requests use different paths: accept is a PUT on the lounge's
                        // user entry with the lounge id first, while refuse is a DELETE with the
                        // user id first and the lounge id last.
                        url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.users_url) + "/" + members.get(selectedIndex).getUserId() + "/" + getString(R.string.join_url1);
                        response = BaseWebService.getInstance().put(url, null);
                    } else {
                        url = getString(R.string.lounges_url) + "/" + members.get(selectedIndex).getUserId() + "/" + getString(R.string.join_url) + "/" + loungeID;
                        response = BaseWebService.getInstance().delete(url);
                    }

                    if (response.code == 200) {
                        publishProgress(selectedIndex);
                    }

                }

                // The switch reads the same response field that the requests wrote. With a 200
                // nothing more is done here, because the row was already removed through
                // publishProgress.
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                authResponse = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&" + "password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                authResponse = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            if (authResponse.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (authResponse.code == 200) {
                                if (!TextUtils.isEmpty(authResponse.content)) {
                                    DataParseUtils.saveUserProfileData(authResponse.content, mActivity);
                                    // After a successful re-login the same request is retried on
                                    // this task, and the retry's response replaces the field that
                                    // showDetails reads.
                                    getWebserviceDetails();
                                }
                            } else if (authResponse.code == 401 || authResponse.code == 403 || authResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Any other login outcome shows the login response content as a
                                // message.
                                showToast(authResponse.content);
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Any other code shows the response content as a message, including the
                    // default 400 when no request was made.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            try {

                // Removes the entry at the published index, lowers the lounge's pending count by
                // one and, for an accept, raises the subscriber count by one. The lounge-info flag
                // is set so the updated counts get picked up.
                members.remove(members.get(values[0]));
                requestListAdapter.notifyDataSetChanged();
                loungeObject.setNbPending(loungeObject.getNbPending() - 1);
                if (isValidate)
                    loungeObject.setNbSubscribers(loungeObject.getNbSubscribers() + 1);
                PreferenceManager.setUpdateLoungeInfo(true, mActivity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only an accepted request triggers a full reload, so the new member appears in the member
         * sections. A refusal only removes the request row.
         */
        public void showDetails() {
            try {
                if (response.code == 200) {
                    if (isValidate) {
                        new GetMembersDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a friend request for one listed member. On success the member is marked as a friend
     * only once the confirmation alert is acknowledged.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {
        private Intent intent;
        private WebResponse response;
        private WebResponse authResponse;
        private TousLesMembers members;

        public AddFriendDoInBackground(TousLesMembers members) {
            this.members = members;
        }

        @Override
        protected void onPreExecute() {
            // The default 400 means a request that throws before a response arrives is not
            // reported as a success in showDetails.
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
        protected void onPostExecute(Void result) {
            // Skipped entirely when the fragment is detached; showDetails checks isAdded again
            // before building the alert.
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // The body is a JSON object whose "type" field is the string "1", sent by POST to
                // the user's friendship request endpoint.
                String url = getString(R.string.users_url) + "/" + members.getUserId() + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "1");
                response = BaseWebService.getInstance().post(url, jsonObject.toString());
                switch (response.code) {
                    case 200:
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
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                authResponse = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&" + "password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                authResponse = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            if (authResponse.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (authResponse.code == 200) {
                                if (!TextUtils.isEmpty(authResponse.content)) {
                                    DataParseUtils.saveUserProfileData(authResponse.content, mActivity);
                                    // After a successful re-login the request is posted again on
                                    // this task, and the new result replaces the response that
                                    // showDetails reads.
                                    getWebserviceDetails();
                                }
                            } else if (authResponse.code == 401 || authResponse.code == 403 || authResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(authResponse.content);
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
                        // Any code other than 200, 401 and 503 shows the response content as a
                        // message.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void showDetails() {
            if (!isAdded())
                return;
            try {
                if (response.code == 200) {
                    CommonMethods.showAlertMessage(mActivity, R.string.app_name, R.string.add_friend_alert, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The flag is set on the shared member object, so the adapters'
                            // copies, which hold the same objects, see it too. Only
                            // memberListAdapter is notified; rows in the other sections update on
                            // their next bind, when their check box is hidden.
                            members.setFriend(true);
                            memberListAdapter.notifyDataSetChanged();
                        }
                    });

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
