package fr.elnobex.naturapass.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.facebook.login.LoginManager;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.ServerUtilities;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.common.task.GetColorDoInBackground;
import fr.elnobex.naturapass.common.task.GetDefuntTask;
import fr.elnobex.naturapass.database.NotificationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.fragments.carte.MapFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.SyncUtils;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application's main screen: a toolbar over R.id.content_frame, where every fragment is added,
 * and the menu of the dashboard's screens that the toolbar's ic_menu icon opens.
 * Fragments reach it through BaseFragment.mActivity for the toolbar, the back stack, the shared
 * chat socket and log-out. It is opened after log-in, from Splash with a session, from a push
 * notification, or without session from the welcome screen ("se connecter plus tard").
 *
 * Its home is the dashboard, built from the push that opened it. With a session it starts the sync
 * account, the download of the user's deceased and of the caches, and the push registration. While
 * it lives it hears the pushes (badges of the dashboard), the new notifications and the uploads of
 * the sync adapter (a system notification each).
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /** Selected entry of the tab bar (0 my deceased, 1 search, 2 map, 4 create, 5 notices, 6 settings), -1 for none. */
    public int currentTab = -1;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private int toolbarTextColor = Color.WHITE;
    private String mFavoriteLat, mFavoriteLng;
    private Socket mSocket;

    // The push that opened this screen (extras put by Splash and FCMMessagingService)
    private String pushType, postId, pushMessage, liveId, pushContent, userInfo, groupName, agendaName,
            defuntName, senderName;
    private int notificationID;

    /** The back stack's size, to tell when it pops. */
    private int backStackCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(menuListener);
        readPushExtras(getIntent());
        // Taken before the listener is added, so the first change is compared with the real size,
        // which is restored on recreation.
        backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // On recreation the fragment manager restores the dashboard and the back stack itself.
        // Showing home again would add a second entry, and the session tasks would run twice.
        if (savedInstanceState == null) {
            showHome();
            if (PreferenceManager.getSessionID(this) != null) {
                startSessionTasks();
            }
            // The delete action can also be the launching intent, when no instance was running.
            if (NPConstants.PUBLISHING_ACTION_DELETE.equals(getIntent().getAction())) {
                deleteQueuedPublication(getIntent());
            }
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(pushReceiver, new IntentFilter(NPConstants.PUSH_INTENT_FILTER));
        broadcastManager.registerReceiver(notificationReceiver, new IntentFilter(NPConstants.NOTIFICATION_ACTION));
        broadcastManager.registerReceiver(publishingReceiver, new IntentFilter(NPConstants.PUBLISHING_INTENT_FILTER));
    }

    /** The toolbar's actions (R.menu.main_menu), hidden until a screen shows its own in onCreateOptionsMenu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A tapped system notification: a push opens its screen through the dashboard; the delete
     * action of a failed upload takes the publication out of the queue.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() on the latest push.
        setIntent(intent);
        if (NPConstants.PUBLISHING_ACTION_DELETE.equals(intent.getAction())) {
            deleteQueuedPublication(intent);
        } else if (intent.hasExtra("type")) {
            readPushExtras(intent);
            DashboardFragment dashboard = getDashboard();
            if (dashboard != null) {
                // The dashboard routes the push directly. Without one (it gave way to the
                // deceased), home is rebuilt with this push.
                dashboard.navigateView(pushType, postId, liveId, pushNotification());
            } else {
                showHome();
            }
        }
    }

    /**
     * An entry of the menu: back to the home level, then "my deceased" stays there and the others
     * run the dashboard's tile of the same id. A dashboard that gave way to the deceased is put back
     * for the tile, and gives way to them again.
     */
    private final NavigationView.OnNavigationItemSelectedListener menuListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            drawerLayout.closeDrawers();
            returnToDashboard();
            // The pops are asynchronous. They must finish before the dashboard is looked up.
            getSupportFragmentManager().executePendingTransactions();
            if (item.getItemId() != R.id.menu_my_deceased) {
                DashboardFragment dashboard = getDashboard();
                if (dashboard == null) {
                    dashboard = DashboardFragment.getInstance(null, null, null, null);
                    // commitNow, so the dashboard's view exists for the click below.
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, dashboard, "DashboardFragment").commitNow();
                }
                // Each menu item's id must equal the id of a tile in the dashboard's layout.
                dashboard.getView().findViewById(item.getItemId()).performClick();
            }
            // Returns false so the item is not marked selected here; the marks are set when the
            // menu opens.
            return false;
        }
    };

    /** The delete action of a failed upload: the queued publication (its local id) is dropped. */
    private void deleteQueuedPublication(Intent intent) {
        int localId = intent.getIntExtra(NPConstants.PUBLISHING_LOCAL_ID, -1);
        getContentResolver().delete(PublishcationEntry.Entry.CONTENT_URI.buildUpon()
                .appendPath(Integer.toString(localId)).build(), null, null);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NPConstants.PUBLISHING_NOTIFICAIION_ID);
    }

    /**
     * The home screen: the dashboard, which routes the push that opened the app, if any. Its level
     * is entry 0 of the back stack, so the screens opened from it start at level 1. The dashboard
     * itself stays off the stack: it gives way to the user's deceased without an entry, and the
     * deceased's pager looks it up by tag to add a new one.
     */
    private void showHome() {
        DashboardFragment dashboard = DashboardFragment.getInstance(pushType, postId, liveId, pushNotification());
        // The replace is not on the back stack. The second, empty transaction adds the entry
        // "DashboardFragment", so the stack holds one entry at home.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, dashboard, "DashboardFragment").commit();
        getSupportFragmentManager().beginTransaction().addToBackStack("DashboardFragment").commit();
        // The dashboard shows without the toolbar.
        getSupportActionBar().hide();
    }

    private DashboardFragment getDashboard() {
        return (DashboardFragment) getSupportFragmentManager().findFragmentByTag("DashboardFragment");
    }

    /** The push as an entry of the notification list, for the dashboard's routing; null without push. */
    private Notifications pushNotification() {
        // With no push type there is nothing for the dashboard to route.
        if (TextUtils.isEmpty(pushType)) {
            return null;
        }
        Notifications notification = new Notifications();
        notification.setId(notificationID);
        notification.setType(pushType);
        notification.setPostId(postId);
        notification.setContent(pushMessage);
        notification.setGroupName(groupName);
        notification.setAgendaName(agendaName);
        notification.setDefuntName(defuntName);
        setSender(notification, senderName);
        return notification;
    }

    /** The pushes give the sender as "first name last name"; the notification keeps both parts. */
    private static void setSender(Notifications notification, String senderName) {
        // Split at the first space. "Jean Marie Dupont" gives "Jean" and "Marie Dupont"; a name
        // without a space is all first name; null gives two empty strings.
        String name = senderName == null ? "" : senderName;
        int space = name.indexOf(' ');
        notification.setSenderFirstName(space < 0 ? name : name.substring(0, space));
        notification.setSendLastName(space < 0 ? "" : name.substring(space + 1));
    }

    /**
     * What a session starts: the sync account that sends the queued publications, the user's
     * deceased (the dashboard gives way to them once some are stored), the caches of the map, the
     * publication colours, and the registration of this device for pushes if not done yet.
     */
    private void startSessionTasks() {
        SyncUtils.CreateSyncAccount(this);
        new GetDefuntTask(new GetDefuntTask.GetListener() {
            @Override
            public void finish(boolean isSucess) {
                // Only a dashboard that is currently shown and resumed is refreshed. Its onResume
                // runs again so it can give way to the deceased now stored.
                Fragment home = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (isSucess && home instanceof DashboardFragment && home.isResumed()) {
                    home.onResume();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new GetCacheDataInBackground(this, GetCacheDataInBackground.CacheDataType.ALL, null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new GetColorDoInBackground(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Registers once until the flag is cleared.
        if (!PreferenceUtils.getBoolean(PreferenceUtils.IS_REGISTERED_DEVICE, false, this)) {
            // The application context keeps the activity out of the background runnable. The
            // network call stays off the UI thread.
            final Context context = getApplicationContext();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    ServerUtilities.register(context, PreferenceManager.getSessionID(context));
                }
            });
        }
    }

    /**
     * The screens are added on top of each other, so the one under a popped screen was never
     * paused: it gets its onResume again, which refreshes it (toolbar, lists, choices made above).
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            // Only a pop shrinks the count. For example, 3 entries going to 2 refreshes the screen
            // below; a push from 2 to 3 does nothing.
            if (count < backStackCount) {
                resumeTopFragment();
                refreshDashboard();
            }
            // Stored on every change, pushes included, so the next comparison is against the
            // current size.
            backStackCount = count;
        }
    };

    private void resumeTopFragment() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // onResume is called by hand only on a fragment already resumed, so the lifecycle is not
        // run out of order.
        if (top != null && top.isResumed()) {
            top.onResume();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Also refreshes on return from another activity, when counts may have changed.
        refreshDashboard();
    }

    /** The dashboard's header and badges, from the session and the counts the screens keep. */
    private void refreshDashboard() {
        DashboardFragment dashboard = getDashboard();
        if (dashboard == null) {
            return;
        }
        dashboard.updateLogin();
        // The badge shows the unread notifications in the database, not a stored count.
        dashboard.updateNotificationsBadge(NotificationDB.getInstance().getNotReadedNotification().size());
        dashboard.updateDiscussionNotify(PreferenceUtils.getInt(PreferenceUtils.DISCUSSION_NOTIFY_COUNT, 0, this));
        dashboard.updateAmisNotify(PreferenceUtils.getInt(PreferenceUtils.FRIEND_REQUEST_COUNT, 0, this));
        dashboard.updateGroupNotify(PreferenceUtils.getInt(PreferenceUtils.GROUP_NOTIFY_COUNT, 0, this));
        dashboard.updateChasseNotify(PreferenceUtils.getInt(PreferenceUtils.CHASSE_NOTIFY_COUNT, 0, this));
    }

    /** Back goes to the screen on top, which leaves itself (BaseFragment.onBackPress). */
    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (top instanceof BaseFragment) {
            ((BaseFragment) top).onBackPress();
        } else {
            // A fragment that is not a BaseFragment, or an empty frame, gets the default
            // behaviour: pop the stack or finish.
            super.onBackPressed();
        }
    }

    /**
     * Pushes heard while the app runs (FCMMessagingService): a new message, friend request or
     * invitation to a group or an agenda adds one to its count and to the dashboard's badge.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            DashboardFragment dashboard = getDashboard();
            if ("chat.new_message".equalsIgnoreCase(type)) {
                // Chat messages go through updateNotificationsConversion, which stores the count
                // and shows it. Push types not listed here are ignored.
                updateNotificationsConversion(PreferenceUtils.getInt(PreferenceUtils.DISCUSSION_NOTIFY_COUNT, 0, MainActivity.this) + 1);
            } else if ("user.friendship.asked".equals(type)) {
                int count = addToCount(PreferenceUtils.FRIEND_REQUEST_COUNT);
                if (dashboard != null) {
                    dashboard.updateAmisNotify(count);
                }
            } else if ("group.join.invited".equals(type)) {
                int count = addToCount(PreferenceUtils.GROUP_NOTIFY_COUNT);
                if (dashboard != null) {
                    dashboard.updateGroupNotify(count);
                }
            } else if ("lounge.join.invited".equals(type)) {
                int count = addToCount(PreferenceUtils.CHASSE_NOTIFY_COUNT);
                if (dashboard != null) {
                    dashboard.updateChasseNotify(count);
                }
            }
        }
    };

    private int addToCount(String key) {
        // A key never saved starts from 0, so the first push stores 1.
        int count = PreferenceUtils.getInt(key, 0, this) + 1;
        PreferenceUtils.saveInt(key, count, this);
        return count;
    }

    /**
     * A notification with a new id: it joins the stored list, unread, and the dashboard's badge
     * counts the unread ones. For a publication the push names it by "publication_id".
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Notifications notification = new Notifications();
            // The extra must hold an integer as text, since parseInt throws otherwise.
            notification.setId(Integer.parseInt(intent.getStringExtra("notification_id")));
            notification.setReaded(0);
            notification.setType(intent.getStringExtra("type"));
            notification.setContent(intent.getStringExtra("message"));
            // "publication_id" wins when present; otherwise "object_id" is used.
            notification.setPostId(intent.hasExtra("publication_id") ? intent.getStringExtra("publication_id")
                    : intent.getStringExtra("object_id"));
            // The time of receipt on this device.
            notification.setUpdated(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", System.currentTimeMillis()));
            setSender(notification, intent.getStringExtra("senderName"));
            NotificationDB.getInstance().add(notification);
            DashboardFragment dashboard = getDashboard();
            if (dashboard != null) {
                dashboard.updateNotificationsBadge(NotificationDB.getInstance().getNotReadedNotification().size());
            }
        }
    };

    /**
     * The sync adapter's uploads of publications, one system notification for them all: sending,
     * sent (a tap opens the publication, and the screen shown refreshes to show it), failed (it is
     * retried; its action takes it out of the queue), or the session expired.
     */
    private final BroadcastReceiver publishingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(NPConstants.PUBLISHING_STATUS);
            // Every status is posted under the same id, so each one replaces the previous
            // notification.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.this);
            builder.setSmallIcon(CommonMethods.getNotificationIcon());
            builder.setContentTitle(getString(R.string.app_name));
            builder.setAutoCancel(true);
            if (NPConstants.PUBLISHING_STATUS_UPLOADING.equals(status)) {
                builder.setContentText(getString(R.string.uploading));
                // Max 0 with indeterminate true shows a moving bar without a percentage.
                builder.setProgress(0, 0, true);
            } else if (NPConstants.PUBLISHING_STATUS_COMPLETED.equals(status)
                    || NPConstants.PUBLISHING_STATUS_PARTIAL_COMPLETED.equals(status)) {
                // Only a partial upload uses the text sent with the broadcast.
                builder.setContentText(NPConstants.PUBLISHING_STATUS_COMPLETED.equals(status)
                        ? getString(R.string.publishing_completed)
                        : intent.getStringExtra(NPConstants.PUBLISHING_CONTENT));
                String id = intent.getStringExtra(NPConstants.PUBLISHED_ID);
                // Without a published id the notification has no tap action.
                if (id != null) {
                    Intent open = new Intent(MainActivity.this, MainActivity.class);
                    // SINGLE_TOP sends the tap to onNewIntent of the MainActivity on top, instead
                    // of starting a second one.
                    open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The "type" extra makes onNewIntent take the push path, through the
                    // dashboard.
                    open.putExtra("type", NPConstants.PUBLISHING_ACTION_OPEN);
                    open.putExtra("postId", id);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // replaces its extras with the latest. The delete intent differs by its
                    // action, so the two never overwrite each other.
                    builder.setContentIntent(PendingIntent.getActivity(MainActivity.this, 0, open,
                            PendingIntent.FLAG_UPDATE_CURRENT));
                }
                // The screen shown reloads so the sent publication appears. The map also adds it
                // locally.
                resumeTopFragment();
                Fragment top = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (top instanceof MapFragment) {
                    ((MapFragment) top).updatePublicationLocally();
                }
            } else if (NPConstants.PUBLISHING_STATUS_FAILED.equals(status)) {
                builder.setContentText(getString(R.string.publishing_failed));
                Intent delete = new Intent(MainActivity.this, MainActivity.class);
                delete.setAction(NPConstants.PUBLISHING_ACTION_DELETE);
                delete.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The local id is passed on so the action deletes the same row. The default is -1.
                delete.putExtra(NPConstants.PUBLISHING_LOCAL_ID, intent.getIntExtra(NPConstants.PUBLISHING_LOCAL_ID, -1));
                // Icon 0 gives the action no icon.
                builder.addAction(0, getString(R.string.publishing_delete), PendingIntent.getActivity(MainActivity.this,
                        0, delete, PendingIntent.FLAG_UPDATE_CURRENT));
            } else if (NPConstants.PUBLISHING_STATUS_SESSION_EXPIRED.equals(status)) {
                builder.setContentText(getString(R.string.publishing_session_expired));
            }
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(NPConstants.PUBLISHING_NOTIFICAIION_ID, builder.build());
        }
    };

    private void readPushExtras(Intent intent) {
        // Without extras, the fields keep the values of the previous push.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        pushType = extras.getString("type");
        postId = extras.getString("postId");
        pushMessage = extras.getString("message");
        liveId = extras.getString("liveId");
        notificationID = extras.getInt("notificationID", 0);
        pushContent = extras.getString("content");
        userInfo = extras.getString("userInfo");
        groupName = extras.getString("groupName");
        agendaName = extras.getString("agendaName");
        defuntName = extras.getString("defuntName");
        senderName = extras.getString("senderName");
    }

    @Override
    protected void onDestroy() {
        // Mirrors the three registrations of onCreate. The socket is also closed here.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(pushReceiver);
        broadcastManager.unregisterReceiver(notificationReceiver);
        broadcastManager.unregisterReceiver(publishingReceiver);
        releaseSocketIO();
        super.onDestroy();
    }

    /**
     * Local log-out: forgets the session and the saved log-in, then opens the welcome screen.
     * Callers run it from background threads too, so the work is posted to the UI thread.
     */
    public void deConnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PreferenceManager.setSessionID(null, MainActivity.this);
                PreferenceManager.saveLogin(false, MainActivity.this);
                PreferenceManager.FBLogin(false, MainActivity.this);
                PreferenceManager.setLoginPassword("", MainActivity.this);
                PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE", false, MainActivity.this);
                // The Facebook session is closed too, so the next log-in does not reuse it.
                LoginManager.getInstance().logOut();
                releaseSocketIO();

                Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                // CLEAR_TASK leaves no screen of the session under the welcome screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    /** Pops the back stack down to the entry added with this name, which stays shown. */
    public void returnFragmentByName(String name) {
        // Asynchronous. If no entry has this name, nothing is popped.
        getSupportFragmentManager().popBackStack(name, 0);
    }

    /** Pops the back stack until it holds {@code level} entries. */
    public void returnToLevel(int level) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A level that is negative, or not below the entry count, pops nothing. With [home, A, B],
        // level 1 pops A and B and leaves home.
        if (level >= 0 && level < fragmentManager.getBackStackEntryCount()) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(level).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void returnToDashboard() {
        // Level 1 leaves only the home entry.
        returnToLevel(1);
    }

    /** Pops every entry of the back stack. */
    public void clearAllBackStackFragment() {
        // A null name with INCLUSIVE pops every entry, the home entry included.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Toolbar background colour and title; the title and icon turn dark on a light colour. */
    public void setToolbarColorTitle(int colorRes, int titleRes) {
        int color = ContextCompat.getColor(this, colorRes);
        toolbar.setBackgroundColor(color);
        // Dark text when the colour's luminance is above 0.5. White (1.0) gives black; pure red
        // (about 0.21) gives white.
        toolbarTextColor = ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
        toolbar.setTitleTextColor(toolbarTextColor);
        // The icon follows the new text colour.
        tintNavigationIcon();
        getSupportActionBar().setTitle(titleRes);
    }

    /**
     * Navigation icon: R.drawable.ic_group_back with {@code back} (goes back), or R.drawable.ic_menu,
     * which opens the menu with the entry of the current tab marked.
     */
    public void showBackButton(boolean back, int iconRes) {
        // A newly set icon comes untinted, so it is tinted again below.
        toolbar.setNavigationIcon(iconRes);
        tintNavigationIcon();
        if (back) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Menu menu = navigationView.getMenu();
                    for (int i = 0; i < menu.size(); i++) {
                        // Each item's order in the menu must equal its tab number. currentTab -1
                        // leaves none checked.
                        menu.getItem(i).setChecked(menu.getItem(i).getOrder() == currentTab);
                    }
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }
    }

    private void tintNavigationIcon() {
        Drawable icon = toolbar.getNavigationIcon();
        if (icon != null) {
            // mutate() keeps the tint off other users of the same drawable.
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, toolbarTextColor);
            toolbar.setNavigationIcon(icon);
        }
    }

    public String getmFavoriteLat() {
        return mFavoriteLat;
    }

    public String getmFavoriteLng() {
        return mFavoriteLng;
    }

    /** The favourite address chosen for the maps to centre on; ("", "") once used. */
    public void setFavoriteAddress(String lat, String lng) {
        mFavoriteLat = lat;
        mFavoriteLng = lng;
    }

    public void updateSelectedTab(int tab) {
        currentTab = tab;
    }

    public void setSoftInputMode(int mode) {
        getWindow().setSoftInputMode(mode);
    }

    /**
     * The chat socket shared by the screens, connected and announced as this user
     * ("npevent-user:connected"). Null without a session or with a malformed chat URL: callers
     * then open their own.
     */
    public Socket getSocketIO() {
        // Built once per session and reused. If the URL is malformed it stays null, and the next
        // call tries again.
        if (mSocket == null && PreferenceManager.getSessionID(this) != null) {
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                // The listener is set before connect() so the first connect event is not missed.
                // It runs on every connect event, announcing the user each time.
                mSocket.on(Socket.EVENT_CONNECT, onSocketConnected);
                mSocket.connect();
            } catch (URISyntaxException e) {
                Logger.e(TAG, "", e);
            }
        }
        return mSocket;
    }

    private final Emitter.Listener onSocketConnected = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject json = new JSONObject();
                json.put("usertag", PreferenceManager.getUsertag(MainActivity.this));
                mSocket.emit("npevent-user:connected", json);
            } catch (JSONException e) {
                Logger.e(TAG, "", e);
            }
        }
    };

    private void releaseSocketIO() {
        if (mSocket != null) {
            // The listener is removed before disconnecting. Clearing the field lets getSocketIO
            // build a new socket for the next session.
            mSocket.off(Socket.EVENT_CONNECT, onSocketConnected);
            mSocket.disconnect();
            mSocket = null;
        }
    }

    /** Stores the number of unread conversations, the discussion badge's count, and shows it there. */
    public void updateNotificationsConversion(int count) {
        PreferenceUtils.saveInt("DISCUSSION_NOTIFY_COUNT", count, this);
        DashboardFragment dashboard = getDashboard();
        if (dashboard != null) {
            dashboard.updateDiscussionNotify(count);
        }
    }

    /** Safe to call from any thread. */
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // runOnUiThread runs at once when already on the UI thread.
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void invalidOptionMenuBaseTargetSDK() {
        // Makes onCreateOptionsMenu run again.
        invalidateOptionsMenu();
    }
}
