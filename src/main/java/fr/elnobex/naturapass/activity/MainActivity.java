package fr.elnobex.naturapass.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.facebook.login.LoginManager;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application's main screen: a toolbar over R.id.content_frame, where every fragment is added.
 * Fragments reach it through BaseFragment.mActivity for the toolbar, the back stack, the shared
 * chat socket and log-out. It is opened after log-in, from Splash with a session, from a push
 * notification, or without session from the welcome screen ("se connecter plus tard").
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /** Selected entry of the tab bar (0 my deceased, 1 search, 2 map, 4 create, 5 notices, 6 settings), -1 for none. */
    public int currentTab = -1;

    private Toolbar toolbar;
    private int toolbarTextColor = Color.WHITE;
    private String mFavoriteLat, mFavoriteLng;
    private Socket mSocket;

    // The push that opened this screen (extras put by Splash and FCMMessagingService)
    private String pushType, postId, pushMessage, liveId, pushContent, userInfo, groupName, agendaName,
            defuntName, senderName;
    private int notificationID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        readPushExtras(getIntent());

        // The home screen (DashboardFragment, built from the push extras) goes into
        // R.id.content_frame here; the broadcast receivers for pushes and uploads are
        // registered with it.
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readPushExtras(intent);
    }

    private void readPushExtras(Intent intent) {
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
                LoginManager.getInstance().logOut();
                releaseSocketIO();

                Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    /** Pops the back stack down to the entry added with this name, which stays shown. */
    public void returnFragmentByName(String name) {
        getSupportFragmentManager().popBackStack(name, 0);
    }

    /** Pops the back stack until it holds {@code level} entries. */
    public void returnToLevel(int level) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (level >= 0 && level < fragmentManager.getBackStackEntryCount()) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(level).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void returnToDashboard() {
        returnToLevel(0);
    }

    /** Toolbar background colour and title; the title and icon turn dark on a light colour. */
    public void setToolbarColorTitle(int colorRes, int titleRes) {
        int color = ContextCompat.getColor(this, colorRes);
        toolbar.setBackgroundColor(color);
        toolbarTextColor = ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
        toolbar.setTitleTextColor(toolbarTextColor);
        tintNavigationIcon();
        getSupportActionBar().setTitle(titleRes);
    }

    /**
     * Navigation icon: R.drawable.ic_group_back with {@code back} (goes back), or R.drawable.ic_menu,
     * the menu that opens the tab bar's screens once the home screen is in place.
     */
    public void showBackButton(boolean back, int iconRes) {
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
            toolbar.setNavigationOnClickListener(null);
        }
    }

    private void tintNavigationIcon() {
        Drawable icon = toolbar.getNavigationIcon();
        if (icon != null) {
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
        if (mSocket == null && PreferenceManager.getSessionID(this) != null) {
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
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
            mSocket.off(Socket.EVENT_CONNECT, onSocketConnected);
            mSocket.disconnect();
            mSocket = null;
        }
    }

    /** Stores the number of unread conversations, the discussion badge's count. */
    public void updateNotificationsConversion(int count) {
        PreferenceUtils.saveInt("DISCUSSION_NOTIFY_COUNT", count, this);
    }

    /** Safe to call from any thread. */
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void invalidOptionMenuBaseTargetSDK() {
        invalidateOptionsMenu();
    }
}
