/*
 * Drives the app's home dashboard: a grid of tiles that open feature screens, a login-dependent
 * header, badge counters, and routing for push notifications. Push parameters arrive through
 * getInstance arguments or saved state, are restored in onCreate, and navigateView runs once the
 * view exists in onViewCreated. Every tile click goes through onClick, which stacks a new fragment
 * on content_frame with a back-stack entry, so Back returns to the dashboard. Login state is read
 * from the stored session ID into the inherited isLogin flag, which all gated tiles and helper
 * methods depend on. Logout runs DeleteDeviceTokenDoInBackgrd, which unregisters the device token
 * on the server and then disconnects.
 */
package fr.elnobex.naturapass.fragments;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.carte.MapFragment;
import fr.elnobex.naturapass.fragments.dechetterie.MapDechetterieFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.chasses.MesChasseFragment;
import fr.elnobex.naturapass.fragments.chasses.TousLesChasseFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapFragment;
import fr.elnobex.naturapass.fragments.discussion.DiscussionFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.fragments.groups.MesGroupFragment;
import fr.elnobex.naturapass.fragments.groups.TousLesGroupFragment;
import fr.elnobex.naturapass.fragments.mesdefunts.AvisDecesListFragment;
import fr.elnobex.naturapass.fragments.mesdefunts.CreateDefunStep1;
import fr.elnobex.naturapass.fragments.mesdefunts.MesDefuntsFragment;
import fr.elnobex.naturapass.fragments.mesdefunts.SearchDefuntOptionsFragment;
import fr.elnobex.naturapass.fragments.mur.MurFragment;
import fr.elnobex.naturapass.fragments.mur.NotificationFragment;
import fr.elnobex.naturapass.fragments.parametres.MyProfileListFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

/**
 * Serves as the click, slider-click and pager listener for its own tiles; the three pager
 * callbacks are intentionally empty. It relies on mActivity and isLogin from BaseFragment, so
 * those must be set before any handler runs.
 */
public class DashboardFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, View.OnClickListener {
    private final String TAG = DashboardFragment.class.getName();

    /**
     * Badge counters beside tiles; they are null until initView runs, which is why every update*
     * method checks for null first.
     */
    private TextView amis_count, chasse_notify_tv, group_notify_tv, discussion_notify_tv;

    /**
     * Holds the most recent wall fragment created by getMurView; it is replaced on each call and
     * never reused.
     */
    private MurFragment murFrag;
    private RelativeLayout map_layout;
    private RelativeLayout discussion_layout, profile_layout, parameter_layout, disconnect_layout, help_layout, notification_layout, help_layout1, rl_search;

    private RelativeLayout notice_layout;
    private RelativeLayout plaque_comm_layout;
    private View disable_profil, disable_plaque_comm, disable_parametres;
    private ImageView profile_small;
    private TextView tv_sigup_disconnect;

    /**
     * Two header variants, exactly one visible at a time, switched in updateLogin.
     */
    private RelativeLayout top_no_login, top_login;

    private RelativeLayout btn_favorite;
    /**
     * Badge on the notification button, driven by updateNotificationsBadge.
     */
    private TextView hotlist_hot;

    /**
     * Push-notification context, filled in onCreate and written back in onSaveInstanceState so a
     * recreated fragment still routes the same notification.
     */
    private Notifications notification;
    private String pushType = null;
    private String objectIdStr = null;
    private String liveId = null;
    /**
     * Placeholder post built in navigateView that carries only the post ID to the detail screen.
     */
    private Publications notificationPost = null;

    /**
     * Factory for a dashboard opened from a push; any argument may be null. Routing happens only
     * if the notification object is non-null, because onViewCreated checks just that field.
     */
    public static DashboardFragment getInstance(String pushType, String objectIdStr, String liveId, Notifications notifications) {
        DashboardFragment dashboardFragment = new DashboardFragment();
        Bundle args = new Bundle();
        args.putString("pushType", pushType);
        args.putString("objectIdStr", objectIdStr);
        args.putString("liveId", liveId);
        args.putSerializable("notification", notifications);
        dashboardFragment.setArguments(args);
        return dashboardFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode keeps the dashboard layout from being resized when the soft keyboard appears.
        mActivity.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Saved state wins over arguments so that a recreated fragment keeps the last saved
        // values; arguments are only the first-launch source.
        if (savedInstanceState != null) {
            this.pushType = savedInstanceState.getString("pushType");
            this.objectIdStr = savedInstanceState.getString("objectIdStr");
            this.liveId = savedInstanceState.getString("liveId");
            this.notification = (Notifications) savedInstanceState.getSerializable("notification");
        } else {
            // Each field falls back to null when the fragment was created without arguments, for
            // example by a plain constructor call.
            this.pushType = (getArguments() != null) ? getArguments().getString("pushType") : null;
            this.objectIdStr = (getArguments() != null) ? getArguments().getString("objectIdStr") : null;
            this.liveId = (getArguments() != null) ? getArguments().getString("liveId") : null;
            this.notification = (getArguments() != null) ? (Notifications) getArguments().getSerializable("notification") : null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in onCreate, or the push context is lost on rotation or
        // process death.
        outState.putString("pushType", pushType);
        outState.putString("objectIdStr", objectIdStr);
        outState.putString("liveId", liveId);
        outState.putSerializable("notification", notification);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dashboard_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are bound first; initView and setupViews also run before updateLogin, because
        // updateLogin touches views and needs them already found.
        super.onViewCreated(view, savedInstanceState);
        top_login = (RelativeLayout) view.findViewById(R.id.login);
        top_no_login = (RelativeLayout) view.findViewById(R.id.no_login);
        discussion_layout = (RelativeLayout) view.findViewById(R.id.discussion_layout);
        profile_small = (ImageView) view.findViewById(R.id.profile_small);
        tv_sigup_disconnect = (TextView) view.findViewById(R.id.tv_sigup_disconnect);
        hotlist_hot = (TextView) view.findViewById(R.id.hotlist_hot);
        btn_favorite = (RelativeLayout) view.findViewById(R.id.btn_favorite);
        help_layout = (RelativeLayout) view.findViewById(R.id.help_layout);
        help_layout1 = (RelativeLayout) view.findViewById(R.id.help_layout_1);
        rl_search = (RelativeLayout) view.findViewById(R.id.rl_search);
        notification_layout = (RelativeLayout) view.findViewById(R.id.notification_layout);
        disable_profil = view.findViewById(R.id.disable_profil);
        disable_plaque_comm = view.findViewById(R.id.disable_plaque_comm);
        disable_parametres = view.findViewById(R.id.disable_parametres);

        notification_layout.setOnClickListener(this);
        btn_favorite.setOnClickListener(this);
        help_layout.setOnClickListener(this);
        help_layout1.setOnClickListener(this);
        rl_search.setOnClickListener(this);
        discussion_layout.setOnClickListener(this);

        // setupViews comes from the base class and receives the root view with a true flag.
        initView(view);
        setupViews(view, true);
        updateLogin();

        // If this fragment created via push notification, we should navigate
        // view base type
        if (notification != null)
            navigateView(pushType, objectIdStr, liveId, notification);
    }

    @Override
    public void onResume() {
        // Each time the dashboard resumes for a logged-in user who has at least one stored defunt
        // row, the dashboard is replaced in content_frame by MesDefuntsFragment with tab 0
        // selected, so such users never stay on it.
        super.onResume();
        // isLogin is the value left by the last updateLogin call, so this check sees the state
        // from view creation, not a fresh session read.
        if (DefuntDB.getInstance().getTotalRowsMyDefunts() != 0 && isLogin) {
            mActivity.updateSelectedTab(0);
            mActivity.showBackButton(false, R.drawable.ic_menu);
            MesDefuntsFragment mesDefuntsFragment = new MesDefuntsFragment();
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, mesDefuntsFragment, "mesDefuntsFragment");
            fragmentTransaction.commit();
        }
    }

    /**
     * Recomputes isLogin and swaps the header and disabled overlays to match; it is public so
     * callers can refresh after a login or logout. It returns early when the fragment is detached,
     * since getString needs an attached context.
     */
    public void updateLogin() {
        if (!isAdded()) {
            return;
        }
        // Logged in means a stored session ID exists; an empty string still counts as logged in,
        // because only null is tested.
        isLogin = (PreferenceManager.getSessionID(mActivity) != null);
        if (isLogin) {
            top_login.setVisibility(View.VISIBLE);
            top_no_login.setVisibility(View.GONE);
            tv_sigup_disconnect.setText(getString(R.string.deconnexion));
            profile_small.setImageResource(R.drawable.db_disconnect);
            // The disable_* views are overlays on their tiles; hiding them makes the profile and
            // settings tiles look active.
            disable_profil.setVisibility(View.GONE);
            disable_parametres.setVisibility(View.GONE);
            disable_plaque_comm.setVisibility(View.GONE);
        } else {
            tv_sigup_disconnect.setText(getString(R.string.txt_sinscrire));
            profile_small.setImageResource(R.drawable.ic_db_profile_small);
            disable_profil.setVisibility(View.VISIBLE);
            disable_parametres.setVisibility(View.VISIBLE);
            // The plaque overlay is hidden in both states, so the plaque-order tile always looks
            // enabled.
            disable_plaque_comm.setVisibility(View.GONE);

            top_login.setVisibility(View.GONE);
            top_no_login.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Binds the remaining tiles and badges and makes this fragment their click listener; a null
     * view leaves all these fields null, and the badge updaters then do nothing.
     */
    private void initView(View view) {
        if (view == null) {
            return;
        }
        map_layout = (RelativeLayout) view.findViewById(R.id.map_layout);
        notice_layout = (RelativeLayout) view.findViewById(R.id.notice_layout);
        parameter_layout = (RelativeLayout) view.findViewById(R.id.parameter_layout);
        plaque_comm_layout = (RelativeLayout) view.findViewById(R.id.plaque_comm_layout);
        profile_layout = (RelativeLayout) view.findViewById(R.id.profile_layout);
        disconnect_layout = (RelativeLayout) view.findViewById(R.id.disconnect_layout);
        amis_count = (TextView) view.findViewById(R.id.amis_count);
        discussion_notify_tv = (TextView) view.findViewById(R.id.discussion_notify_tv);
        group_notify_tv = (TextView) view.findViewById(R.id.group_notify_tv);
        chasse_notify_tv = (TextView) view.findViewById(R.id.chasse_notify_tv);
        map_layout.setOnClickListener(this);
        notice_layout.setOnClickListener(this);
        parameter_layout.setOnClickListener(this);
        plaque_comm_layout.setOnClickListener(this);
        disconnect_layout.setOnClickListener(this);
        profile_layout.setOnClickListener(this);
        // These four tiles are not kept in fields, because only their clicks matter.
        view.findViewById(R.id.dechetterie_layout).setOnClickListener(this);
        view.findViewById(R.id.mur_layout).setOnClickListener(this);
        view.findViewById(R.id.group_layout).setOnClickListener(this);
        view.findViewById(R.id.agenda_layout).setOnClickListener(this);
    }

    /**
     * Forces the host activity to rebuild its options menu, using the framework call on API 11 and
     * above and the support-library call below that.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void invalidOptionMenuBaseTargetSDK() {
        Logger.i(TAG, "call invalidOptionMenuBaseTargetSDK");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.invalidateOptionsMenu();
        } else {
            mActivity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Central tile dispatcher. A transaction with slide animations is prepared up front, but only
     * the branches that use it commit it; the branches for group, agenda, wall, plaque and logout
     * open their own transaction or none at all. Most feature tiles call showSiginDialog instead
     * of navigating when isLogin is false.
     */
    @Override
    public void onClick(View v) {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        // The application object holds the current-screen code set by the map branch.
        NaturapassApplication application = ((NaturapassApplication) mActivity.getApplicationContext());

        switch (v.getId()) {

            case R.id.disconnect_layout:
                // Logout asks for confirmation first; the network call starts only when the user
                // confirms and a connection is available, and otherwise an offline alert is shown.
                if (isLogin) {
                    CommonMethods.showConfirmMessage(mActivity, R.string.deconnexion, R.string.logout_confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (InternetConnection.isConnected(mActivity)) {
                                DeleteDeviceTokenDoInBackgrd deleteDeviceToken = new DeleteDeviceTokenDoInBackgrd();
                                // Runs on the thread pool executor, so it does not wait behind
                                // other AsyncTasks on the default serial executor.
                                deleteDeviceToken.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else
                                CommonMethods.showAlert(mActivity, getString(R.string.no_internet));
                        }
                    });
                } else
                    showSiginDialog();
                break;

            case R.id.help_layout:
            case R.id.help_layout_1:
                if (isLogin) {
                    Bundle bundle = new Bundle();
                    // Opens a fixed help account's wall: the user ID, display name and drawable
                    // avatar URI are hard-coded, and the friend counts are zero.
                    bundle.putString("userId", "11712");
                    bundle.putString("userName", "Aide Exemplia");
                    bundle.putString("userPhoto", "drawable://" + R.drawable.dashboard_help_avatar);
                    bundle.putInt("mutualFriend", 0);
                    bundle.putInt("totalFriend", 0);
                    bundle.putString("state", "");
                    bundle.putBoolean("isNeedUpdate", true);
                    bundle.putString("userTag", "0");

                    FriendMurFragment friendMurFragment = FriendMurFragment.getInstance(bundle, null, null, NPConstants.FROM_MUR);

                    // add keeps the dashboard underneath, unlike onResume's replace, so popping
                    // the back stack reveals it again.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.add(R.id.content_frame, friendMurFragment, "FriendMurFragment").commit();
                    mActivity.getSupportActionBar().show();
                    setToolbarColorTitle(R.color.actionbar_background, R.string.mur);
                } else
                    showSiginDialog();
                break;

            case R.id.group_layout:
                getGrupesView();
                break;

            case R.id.agenda_layout:
                getSalonView();
                break;

            case R.id.mur_layout:
                if (isLogin)
                    getMurView();
                else
                    showSiginDialog();
                break;

            // ---Map and Notifications---
            case R.id.dechetterie_layout:
                // Both map tiles use add with a named back-stack entry, so a later popBackStack
                // with that name can return to this point.
                fragmentTransaction.addToBackStack("MapDechetterieFragment");
                fragmentTransaction.add(R.id.content_frame, new MapDechetterieFragment(), "MapDechetterieFragment").commit();
                break;

            case R.id.map_layout:
                fragmentTransaction.addToBackStack("MapFragment");
                fragmentTransaction.add(R.id.content_frame, new MapFragment(), "MapFragment").commit();
                // Records a screen code on the application and hides the action bar, because the
                // map screen is shown full-screen.
                application.setCurrentScreen(105);
                setToolbarColorTitle(R.color.mur_actionbar_background, R.string.carte);
                mActivity.getSupportActionBar().hide();
                mActivity.updateSelectedTab(2);
                break;

            case R.id.notification_layout:
                if (!isLogin) {
                    showSiginDialog();
                } else {
                    // Any existing NotificationFragment is removed in the same transaction before
                    // a new one is added, so at most one fragment carries that tag.
                    NotificationFragment frag = (NotificationFragment) mActivity.getSupportFragmentManager().findFragmentByTag("NotificationFragment");
                    if (frag != null)
                        fragmentTransaction.remove(frag);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.add(R.id.content_frame, new NotificationFragment(), "NotificationFragment").commit();
                }
                break;

            case R.id.notice_layout:
                // The list is fed from a JSON file bundled in raw resources, not from a network
                // call.
                AvisDecesListFragment listFragment = AvisDecesListFragment.getInstance(Utils.loadJsonFromResource(mActivity, R.raw.defunts_sample), NPConstants.FROM_AVIS_BYNAME);
                fragmentTransaction.add(R.id.content_frame, listFragment, "AvisDecesListFragment");
                fragmentTransaction.addToBackStack("AvisDecesListFragment");
                fragmentTransaction.commit();
                mActivity.updateSelectedTab(5);
                break;

            // ---Discussion and Parameter tabs---
            case R.id.discussion_layout:
                if (!isLogin) {
                    showSiginDialog();
                } else {
                    // This branch reuses the shared transaction, which already has these
                    // animations set.
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    fragmentTransaction.add(R.id.content_frame, new DiscussionFragment(), "DiscussionFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
                break;

            case R.id.parameter_layout:
                if (!isLogin) {
                    showSiginDialog();
                } else {
                    fragmentTransaction.addToBackStack("MyProfileListFragment");
                    fragmentTransaction.add(R.id.content_frame, new MyProfileListFragment(), "MyProfileListFragment").commit();
                    // Each feature tile that opens a screen also highlights a matching bottom tab
                    // index (1, 2, 4, 5 or 6), except where the branch leaves tabs untouched.
                    mActivity.updateSelectedTab(6);
                }
                break;

            // ---Plaque and Profile tabs---
            case R.id.plaque_comm_layout:
                // The plaque tile leaves the app and hands a fixed web address to whatever
                // activity handles ACTION_VIEW, without any login check.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.exemplia.example/commander-une-plaque"));
                startActivity(i);
                break;

            case R.id.profile_layout:
                // Profile tile opens the first step of the defunt creation flow, not a profile
                // screen.
                if (!isLogin) {
                    showSiginDialog();
                } else {
                    fragmentTransaction.addToBackStack("CreateDefunStep1");
                    fragmentTransaction.add(R.id.content_frame, new CreateDefunStep1(), "CreateDefunStep1").commit();
                    mActivity.updateSelectedTab(4);
                }
                break;

            // ---Search tab---
            case R.id.rl_search:
                // Search is available without login, like the map, notice and plaque tiles.
                fragmentTransaction.addToBackStack("SearchDefuntOptionsFragment");
                fragmentTransaction.add(R.id.content_frame, new SearchDefuntOptionsFragment(), "SearchDefuntOptionsFragment").commit();
                mActivity.updateSelectedTab(1);
                break;

            default:
                break;
        }
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        try {
            String extra = slider.getBundle().get("extra").toString();
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(extra));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the main wall with its own transaction and a drawable toolbar background; it has no
     * login check, so callers gate it.
     */
    public void getMurView() {
        murFrag = new MurFragment();

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(R.id.content_frame, murFrag, "MurFragment").commit();
        mActivity.getSupportActionBar().show();
        setToolbarBackgroundTitle(R.drawable.mur_toobar_bg, R.string.mur);
    }

    /**
     * Opens the agenda area. Logged-in users get MesChasseFragment, which is added only if none is
     * tagged yet, and the toolbar is styled only in that case; guests get the public
     * TousLesChasseFragment. All exceptions are caught and printed, so a failure leaves the screen
     * unchanged.
     */
    public void getSalonView() {
        try {
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if (isLogin) {
                // returnToLevel(1) runs before the tag lookup, so the lookup sees the stack after
                // that reset.
                mActivity.returnToLevel(1);

                MesChasseFragment mesChasseFragment = (MesChasseFragment) mActivity.getSupportFragmentManager().findFragmentByTag("MesChasseFragment");
                if (mesChasseFragment == null) {
                    mesChasseFragment = new MesChasseFragment();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    fragmentTransaction.addToBackStack("MesChasseFragment");
                    fragmentTransaction.add(R.id.content_frame, mesChasseFragment,
                            "MesChasseFragment").commit();
                    mActivity.getSupportActionBar().show();
                    setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
                }

            } else {
                TousLesChasseFragment tousLesChassesFragment = new TousLesChasseFragment();
                fragmentTransaction.add(R.id.content_frame, tousLesChassesFragment, "TousLesChasseFragment");
                fragmentTransaction.addToBackStack("TousLesChasseFragment");
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Push variant: it always creates a new MesChasseFragment carrying the integer chasse ID and
     * push type, even if one with the same tag already exists, so two can end up stacked.
     */
    public void getSalonView(int pushChasseID, String pushType) {
        try {
            mActivity.returnToLevel(1);
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            MesChasseFragment mesChasseFragment = new MesChasseFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("chasseID", pushChasseID);
            bundle.putString("PushType", pushType);
            mesChasseFragment.setArguments(bundle);

            fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            fragmentTransaction.addToBackStack("MesChasseFragment");
            fragmentTransaction.add(R.id.content_frame, mesChasseFragment,
                    "MesChasseFragment").commit();
            mActivity.getSupportActionBar().show();
            setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the integer overload, but the chasse is identified by a string tag under the key
     * "chasseTag".
     */
    public void getSalonView(String chasseTag, String pushType) {
        try {
            mActivity.returnToLevel(1);
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            MesChasseFragment mesChasseFragment = new MesChasseFragment();
            Bundle bundle = new Bundle();
            bundle.putString("chasseTag", chasseTag);
            bundle.putString("PushType", pushType);
            mesChasseFragment.setArguments(bundle);

            fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            fragmentTransaction.addToBackStack("MesChasseFragment");
            fragmentTransaction.add(R.id.content_frame, mesChasseFragment,
                    "MesChasseFragment").commit();
            mActivity.getSupportActionBar().show();
            setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the group area. A logged-in user with no tagged MesGroupFragment gets a new one after
     * returning to level 1; if one exists, the code only returns to level 2 and adds nothing.
     * Guests get TousLesGroupFragment. The toolbar is styled in every case.
     */
    public void getGrupesView() {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (isLogin) {
            MesGroupFragment mesGroupFragment = (MesGroupFragment) mActivity.getSupportFragmentManager().findFragmentByTag("MesGroupFragment");
            if (mesGroupFragment == null) {
                mActivity.returnToLevel(1);
                mesGroupFragment = new MesGroupFragment();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                fragmentTransaction.addToBackStack("MesGroupFragment");
                fragmentTransaction.add(R.id.content_frame, mesGroupFragment,
                        "MesGroupFragment").commit();
            } else {
                mActivity.returnToLevel(2);
            }
        } else {
            TousLesGroupFragment tousLesGroupsFragment = new TousLesGroupFragment();
            fragmentTransaction.add(R.id.content_frame, tousLesGroupsFragment, "TousLesGroupFragment");
            fragmentTransaction.addToBackStack("TousLesGroupFragment");
            fragmentTransaction.commit();
        }

        // Runs for every branch above, including the one that adds nothing, so the toolbar is
        // recolored even when no screen changes.
        mActivity.getSupportActionBar().show();
        setToolbarColorTitle(R.color.group_blue, R.string.group);
    }

    /**
     * Push variant for groups: it skips the existing-fragment check and passes the group ID and
     * push type in the arguments. The toolbar uses a different color resource from getGrupesView.
     */
    public void getGrupesView(int pushGroupID, String pushType) {
        mActivity.returnToLevel(1);

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        mActivity.getSupportActionBar().show();

        Bundle bundle = new Bundle();
        bundle.putInt("groupID", pushGroupID);
        bundle.putString("PushType", pushType);
        MesGroupFragment mesGroupFragment = new MesGroupFragment();
        mesGroupFragment.setArguments(bundle);

        fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        fragmentTransaction.addToBackStack(("MesGroupFragment"));
        fragmentTransaction.add(R.id.content_frame, mesGroupFragment, "MesGroupFragment").commit();
        setToolbarColorTitle(R.color.group_actionbar, R.string.group);
    }

    /**
     * Badge rule shared by all five updaters: a positive count is shown as text, while zero or a
     * negative count hides the badge but keeps its space (INVISIBLE, not GONE). Example:
     * updateAmisNotify(3) shows "3"; updateAmisNotify(0) hides it.
     */
    public void updateAmisNotify(int badgeValue) {
        if (amis_count == null)
            return;
        if (badgeValue > 0) {
            amis_count.setText(badgeValue + "");
            amis_count.setVisibility(View.VISIBLE);
        } else
            amis_count.setVisibility(View.INVISIBLE);
    }

    public void updateNotificationsBadge(int badgeValue) {
        if (hotlist_hot == null)
            return;
        if (badgeValue > 0) {
            hotlist_hot.setText(badgeValue + "");
            hotlist_hot.setVisibility(View.VISIBLE);
        } else
            hotlist_hot.setVisibility(View.INVISIBLE);
    }

    public void updateDiscussionNotify(int badgeValue) {
        if (discussion_notify_tv == null)
            return;
        if (badgeValue > 0) {
            discussion_notify_tv.setText(badgeValue + "");
            discussion_notify_tv.setVisibility(View.VISIBLE);
        } else
            discussion_notify_tv.setVisibility(View.INVISIBLE);

    }

    public void updateGroupNotify(int badgeValue) {
        if (group_notify_tv == null)
            return;
        if (badgeValue > 0) {
            group_notify_tv.setText(badgeValue + "");
            group_notify_tv.setVisibility(View.VISIBLE);
        } else
            group_notify_tv.setVisibility(View.INVISIBLE);
    }

    public void updateChasseNotify(int badgeValue) {
        if (chasse_notify_tv == null)
            return;
        if (badgeValue > 0) {
            chasse_notify_tv.setText(badgeValue + "");
            chasse_notify_tv.setVisibility(View.VISIBLE);
        } else
            chasse_notify_tv.setVisibility(View.INVISIBLE);
    }

    /**
     * Routes a push by its type string to a screen; each branch opens at most one fragment, or a
     * dialog. The object ID is parsed to an int for database lookups, while some branches keep the
     * raw string. Lookups in HuntDB or GroupDB that return null make most branches do nothing,
     * except the invitation branches, which show an accept dialog instead.
     */
    public void navigateView(String type, String objId, String liveId, Notifications notification) {

        // A non-numeric or null objId leaves objIdInt at 0; for example "abc" prints a
        // NumberFormatException stack trace and then looks up ID 0.
        int objIdInt = 0;
        try {
            objIdInt = Integer.valueOf(objId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.d(TAG, "objectIdStr=" + objId);


        // Matching ignores case except for "publication.liked", which uses equals and must match
        // exactly.
        if (type.equalsIgnoreCase("publication.commented")
                || type.equalsIgnoreCase("publication.same_commented")
                || type.equals("publication.liked")
                || type.equalsIgnoreCase("naturapass.publishing.action_open")
                || type.equalsIgnoreCase("publication.processed.success")
                || type.equalsIgnoreCase("publication.shared")
                || type.equalsIgnoreCase("publication.comment.liked")
                || type.equalsIgnoreCase("group.publication.new")
                || type.equalsIgnoreCase("lounge.publication.new")) {
            // The detail screen gets a post that holds only its ID; it has to load the rest
            // itself.
            notificationPost = new Publications();
            notificationPost.setPostId(objId);

            PostDetaiFragment postDetaiFragment = PostDetaiFragment.getInstance(notificationPost, null, null, NPConstants.FROM_MUR, false);

            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.add(R.id.content_frame, postDetaiFragment, "DetailFragment").commit();

            setToolbarBackgroundTitle(R.drawable.mur_toobar_bg, R.string.mur);
        } else if (type.equalsIgnoreCase("lounge.join.accepted")
                || type.equalsIgnoreCase("lounge.status.changed")) {
            // only an accepted join opens the lounge wall
            if (type.equalsIgnoreCase("lounge.join.accepted")) {
                // The lounge wall opens only when the lounge is already cached in HuntDB; a
                // missing row means the push does nothing.
                MesLounges mesLounge = HuntDB.getInstance().get(objIdInt);
                if (mesLounge != null) {
                    Bundle b = new Bundle();
                    b.putInt("chasseID", mesLounge.getLoungeId());
                    b.putString("from", "MesChasse");
                    // Admin rights are derived by comparing the stored access level to the group
                    // ADMIN_ACCESS constant, which is also used for lounges.
                    b.putBoolean("isAdmin", (mesLounge.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS));
                    b.putParcelable("chasseObject", mesLounge);

                    FragmentManager manager = mActivity.getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    ChasseMurFragment fragment = new ChasseMurFragment();
                    fragment.setArguments(b);
                    transaction.add(R.id.content_frame, fragment, "ChasseMurFragment");
                    transaction.addToBackStack("ChasseMurFragment");
                    transaction.commit();
                }
            }
        } else if (type.equalsIgnoreCase("open.lounge.url")) {
            // nothing to open for this type
        } else if (type.equalsIgnoreCase("lounge.join.valid-asked") || type.equalsIgnoreCase("lounge.join.asked")) {

            // For "lounge.join.asked" nothing happens; only the valid-asked variant opens the
            // wall, and it passes the push type along.
            if (type.equalsIgnoreCase("lounge.join.valid-asked")) {
                MesLounges mesLounge = HuntDB.getInstance().get(objIdInt);

                if (mesLounge != null) {
                    Bundle b = new Bundle();
                    b.putInt("chasseID", mesLounge.getLoungeId());
                    b.putString("from", "MesChasse");
                    b.putBoolean("isAdmin", (mesLounge.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS));
                    b.putString("PushType", type);
                    b.putParcelable("chasseObject", mesLounge);

                    FragmentManager manager = mActivity.getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    ChasseMurFragment fragment = new ChasseMurFragment();
                    fragment.setArguments(b);
                    transaction.add(R.id.content_frame, fragment, "ChasseMurFragment");
                    transaction.addToBackStack("ChasseMurFragment");
                    transaction.commit();
                }
            }
        } else if (type.equalsIgnoreCase("group.join.valid-asked") || type.equalsIgnoreCase("group.join.asked")) {
            // As with lounges, only the valid-asked variant opens anything, and it requires the
            // group to be cached in GroupDB.
            if (type.equalsIgnoreCase("group.join.valid-asked")) {
                MesGroupItem groupItem = GroupDB.getInstance().get(objIdInt);

                if (groupItem != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("groupID", groupItem.getGroupID());
                    bundle.putString("from", "MainActivity");
                    bundle.putString("PushType", type);
                    if (groupItem != null) {
                        bundle.putBoolean("isAdmin", groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
                        bundle.putParcelable("groupObject", groupItem);
                    }

                    FragmentManager manager = mActivity.getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    GroupMurFragment fragment = new GroupMurFragment();
                    fragment.setArguments(bundle);
                    transaction.addToBackStack("GroupMurFragment");
                    transaction.add(R.id.content_frame, fragment, "GroupMurFragment");
                    transaction.commit();
                }
            }
        } else if (type.equals("group.join.accepted")) {
            GroupDB groupDb = GroupDB.getInstance();
            MesGroupItem mesGroupItem = groupDb.get(objIdInt);

            if (mesGroupItem != null) {
                // When the stored access is not NORMAL_ACCESS, it is set to 2 and written back to
                // GroupDB before the bundle is built, so the isAdmin flag below reads the updated
                // value.
                if (mesGroupItem.getSubscriberAccess() != MesGroupItem.NORMAL_ACCESS) {
                    mesGroupItem.setSubscriberAccess(2);
                    groupDb.updateAccessGroup(mesGroupItem);
                }

                Bundle bundle = new Bundle();
                bundle.putInt("groupID", mesGroupItem.getGroupID());
                bundle.putString("from", "MainActivity");
                bundle.putBoolean("isAdmin", (mesGroupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS));
                bundle.putParcelable("groupObject", mesGroupItem);

                FragmentManager manager = mActivity.getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                GroupMurFragment fragment = new GroupMurFragment();
                fragment.setArguments(bundle);
                transaction.addToBackStack("GroupMurFragment");
                transaction.add(R.id.content_frame, fragment, "GroupMurFragment");
                transaction.commit();
            }
        } else if (type.equals("group.join.invited") || type.equals("lounge.join.invited")) {

            // An invitation to a group that is not yet stored shows an accept dialog built from
            // the notification's sender and names; if the group is already known, its wall opens
            // directly. This path needs a non-null notification.
            if (type.equals("group.join.invited")) {
                MesGroupItem mesGroupItem = GroupDB.getInstance().get(objIdInt);
                if (mesGroupItem == null) {
                    mActivity.returnToLevel(1);
                    // The sender name is first and last name joined by one space; a null part
                    // becomes the text "null".
                    showGroupInvitationDialog(objIdInt, notification.getSenderFirstName() + " " + notification.getSendLastName(), notification.getGroupName(), notification.getDefuntName());
                } else {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putInt("groupID", mesGroupItem.getGroupID());
                        bundle.putString("from", "GroupAdapter");
                        if (mesGroupItem != null) {
                            bundle.putBoolean("isAdmin", (mesGroupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS));
                            bundle.putParcelable("groupObject", mesGroupItem);
                        }

                        FragmentManager manager = mActivity.getSupportFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        GroupMurFragment fragment = new GroupMurFragment();
                        fragment.setArguments(bundle);
                        transaction.addToBackStack("GroupMurFragment");
                        transaction.add(R.id.content_frame, fragment, "GroupMurFragment");
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Lounge invitations follow the same rule: a dialog if the lounge is unknown
                // locally, otherwise its wall, without any returnToLevel call first.
                MesLounges mesLounge = HuntDB.getInstance().get(objIdInt);
                if (mesLounge == null) {
                    showAgendaInvitationDialog(objIdInt, notification.getSenderFirstName() + " " + notification.getSendLastName(), notification.getAgendaName(), notification.getDefuntName());
                } else {
                    Bundle b = new Bundle();
                    b.putInt("chasseID", mesLounge.getLoungeId());
                    b.putString("from", "MesChasse");
                    b.putBoolean("isAdmin", (mesLounge.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS));
                    b.putParcelable("chasseObject", mesLounge);

                    FragmentManager manager = mActivity.getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    ChasseMurFragment fragment = new ChasseMurFragment();
                    fragment.setArguments(b);
                    transaction.add(R.id.content_frame, fragment, "ChasseMurFragment");
                    transaction.addToBackStack("ChasseMurFragment");
                    transaction.commit();
                }
            }
        } else if (type.equalsIgnoreCase("chat") || type.equalsIgnoreCase("lounge.chat.new_message")) {

            // An empty or null liveId opens the lounge chat for the parsed ID; otherwise the live
            // map opens for that live ID.
            if (TextUtils.isEmpty(liveId)) {
                Bundle b = new Bundle();
                try {
                    // putInt cannot throw here; the try only wraps the store of the already parsed
                    // value.
                    b.putInt("chasseID", objIdInt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                b.putString("from", "Notification");
                b.putBoolean("isAdmin", false);

                FragmentManager manager = mActivity.getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                ChasseDiscussionFragment fragment = new ChasseDiscussionFragment();
                fragment.setArguments(b);
                transaction.add(R.id.content_frame, fragment, "ChasseDiscussionFragment");
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                try {
                    FragmentManager manager = mActivity.getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    HMapFragment hMapFragment = (HMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("HPMapFragment");
                    if (hMapFragment == null) {
                        mActivity.returnToLevel(1);
                        transaction.addToBackStack("HMapFragment");
                        // A liveId that is not a number throws in Integer.valueOf; the outer catch
                        // prints it, and nothing is added.
                        transaction.add(R.id.content_frame, HMapFragment.getInstance(null, Integer.valueOf(liveId)),
                                "HMapFragment").commit();
                        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(109);
                        mActivity.getSupportActionBar().hide();
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        } else if (type.equalsIgnoreCase("group.chat.new_message")) {
            Bundle b = new Bundle();
            try {
                b.putInt("groupID", objIdInt);
            } catch (Exception e) {
                e.printStackTrace();
            }
            b.putString("from", "Notification");
            b.putBoolean("isAdmin", false);

            FragmentManager manager = mActivity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            GroupChatFragment fragment = new GroupChatFragment();
            fragment.setArguments(b);
            transaction.add(R.id.content_frame, fragment, "GroupChatFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (type.equalsIgnoreCase("chat.new_message")) {
            mActivity.returnToLevel(1);
            Bundle b = new Bundle();

            try {
                b.putInt("discussionID", objIdInt);
            } catch (Exception e) {
                e.printStackTrace();
            }
            FragmentManager manager = mActivity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            NaturapassApplication application = (NaturapassApplication) mActivity.getApplicationContext();
            application.setCurrentScreen(103);
            transaction.addToBackStack(null);
            DiscussionFragment fragment = new DiscussionFragment();
            fragment.setArguments(b);
            mActivity.getSupportActionBar().show();
            transaction.add(R.id.content_frame, fragment, "DiscussionFragment").commit();
            setToolbarBackgroundTitle(R.drawable.mur_toobar_bg, R.string.discussion);
        } else if (type.equalsIgnoreCase("userdefunt.join.invited")) {
            mActivity.returnToLevel(1);

            if (DefuntDB.getInstance().getMyDefunt(objId) == null) {
                showDefuntInvitationDialog(objId, notification.getDefuntName(), notification.getSenderFirstName() + " " + notification.getSendLastName());
            } else {
                // The target ID is saved under "jumptodefunt" first, and the key is removed only
                // when the visible fragment is MesDefuntsFragment and has been told to jump;
                // otherwise the key stays stored.
                PreferenceUtils.saveString("jumptodefunt", objId, mActivity);
                Fragment fragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (fragment instanceof MesDefuntsFragment) {
                    ((MesDefuntsFragment) fragment).gotoPage(objId);
                    PreferenceUtils.remove("jumptodefunt", mActivity);
                }
            }
        } else {
            // Any unrecognized type, including a null-free but unknown string, falls back to a
            // fresh notification list, replacing any existing one.
            FragmentManager manager = mActivity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            NotificationFragment frag = (NotificationFragment) mActivity.getSupportFragmentManager().findFragmentByTag("NotificationFragment");
            if (frag != null)
                transaction.remove(frag);
            transaction.addToBackStack(null);
            transaction.add(R.id.content_frame, new NotificationFragment(), "NotificationFragment").commit();
            setToolbarBackgroundTitle(R.drawable.mur_toobar_bg, R.string.mur);
        }
    }

    /**
     * Logout task: it shows a progress dialog, sends the DELETE request off the main thread, and
     * hides the dialog afterwards if the fragment is still attached.
     */
    class DeleteDeviceTokenDoInBackgrd extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObj;
        WebResponse response;

        public DeleteDeviceTokenDoInBackgrd() {
        }

        @Override
        protected void onPreExecute() {
            // A fresh WebResponse is set up before the request so the field is never null;
            // postData then replaces it with the server's answer.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                postData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the dialog call when the fragment was detached during the request, since the
            // dialog helper needs an attached fragment.
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
        }

        /**
         * Builds the device URL from string resources as users_url/android/devices/<stored device
         * token> and sends DELETE. The response code decides what follows, and any exception,
         * including one from a null response, is caught and printed.
         */
        public void postData() {
            try {
                StringBuilder sbUrl = new StringBuilder();
                sbUrl.append(getString(R.string.users_url)).append("/")
                        .append(getString(R.string.android)).append("/")
                        .append(getString(R.string.devices)).append("/")
                        .append(PreferenceManager.getDeviceToken(mActivity));

                response = BaseWebService.getInstance().delete(sbUrl.toString());
                // A 200, 401 or 403 answer clears the stored session before disconnecting; any
                // other code except 503 disconnects without clearing it.
                if (response.code == 200 || response.code == 401 || response.code == 403) {
                    PreferenceManager.setSessionID(null, mActivity);
                    mActivity.deConnect();
                } else if (response.code == 503) {
                    // show maintenance screen
                    mActivity.finish();
                    Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    // Failure
                    mActivity.deConnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
