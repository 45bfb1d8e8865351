/*
 * Drives the home screen inside MainActivity, both logged in and logged out, using logIn, top and
 * waitForTop from HomeScreens. It checks the header and tiles, the badge counts read from
 * PreferenceUtils, sync setup for the account and device registration for pushes. It also checks
 * the sign-up offer, the switch to the deceased list when the server holds some, and the plaque
 * tile's browser intent. Log-out must unregister the device and clear the session, unless the
 * server is in maintenance.
 */
package fr.elnobex.naturapass.fragments;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.RegisterActivity;
import fr.elnobex.naturapass.activity.WelcomeActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.mesdefunts.MesDefuntsFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.accounts.GenericAccountService;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: its header, tiles and badges, its sign-up offer, the deceased it gives way to, log-out. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest extends HomeScreens {

    /**
     * Reads a TextView of the main activity as a string for comparison.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void loggedInShowsTheTilesAndTheBadges() throws Exception {
        // The counts are stored before log-in, so the dashboard reads them when it is built: 2 for
        // groups and 3 for discussions. chasse_notify_tv has no count stored and stays invisible.
        PreferenceUtils.saveInt(PreferenceUtils.GROUP_NOTIFY_COUNT, 2, RuntimeEnvironment.getApplication());
        PreferenceUtils.saveInt(PreferenceUtils.DISCUSSION_NOTIFY_COUNT, 3, RuntimeEnvironment.getApplication());
        MainActivity main = logIn();
        assertTrue(top(main) instanceof DashboardFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.no_login).getVisibility());
        assertEquals(main.getString(R.string.deconnexion), text(main, R.id.tv_sigup_disconnect));
        assertEquals(View.GONE, main.findViewById(R.id.disable_profil).getVisibility());
        assertEquals("2", text(main, R.id.group_notify_tv));
        assertEquals("3", text(main, R.id.discussion_notify_tv));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.chasse_notify_tv).getVisibility());
        // Logging in must also make the account syncable for the publications authority, where 1
        // means syncable.
        Account account = GenericAccountService.GetAccount("jeanne@exemple.fr");
        assertEquals(1, ContentResolver.getIsSyncable(account, PublishcationEntry.CONTENT_AUTHORITY));
    }

    /** A session kept from an earlier run (Splash opens MainActivity): this device is registered for pushes. */
    @Test
    public void keptSessionRegistersTheDeviceForPushes() throws Exception {
        addJeanne();
        // Logs in by calling the web service directly and storing its reply, as a kept session
        // would be. Main therefore starts already logged in without passing through LoginActivity.
        WebResponse login = BaseWebService.getInstance().getWithoutSession("users/login?email=jeanne@exemple.fr&password="
                + sha1(passwordKey() + "secret1") + "&device=android&identifier=null&authorized=1&name=Test");
        DataParseUtils.saveUserProfileData(login.content, RuntimeEnvironment.getApplication());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // IS_REGISTERED_DEVICE turning true marks the end of registration. After that, the
        // server's record must carry the device token stored locally.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferenceUtils.getBoolean(PreferenceUtils.IS_REGISTERED_DEVICE, false, main);
            }
        });
        assertEquals(PreferenceManager.getDeviceToken(main), server.records("users/android/devices").get(0).get("identifier"));
    }

    @Test
    public void withoutAccountTheTilesOfferSignUp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_login).getVisibility());
        assertEquals(main.getString(R.string.txt_sinscrire), text(main, R.id.tv_sigup_disconnect));
        assertEquals(View.VISIBLE, main.findViewById(R.id.disable_profil).getVisibility());

        // Without an account, the disconnect tile opens a choice. tv_no leads to sign-up and
        // finishes main.
        main.findViewById(R.id.disconnect_layout).performClick();
        main.findViewById(R.id.tv_no).performClick();
        assertEquals(RegisterActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void storedDeceasedAreShownInsteadOfTheDashboard() throws Exception {
        // The deceased belongs to the logged-in user, and its presence makes the home screen give
        // way to MesDefuntsFragment.
        Map<String, Object> defunt = new LinkedHashMap<String, Object>();
        defunt.put("firstname", "Louis");
        defunt.put("lastname", "Martin");
        defunt.put("owner_id", addJeanne());
        server.put("v2/users/defunts", defunt);
        MainActivity main = logIn();
        waitForTop(main, MesDefuntsFragment.class);
    }

    @Test
    public void plaqueTileOpensItsAddressInTheBrowser() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The plaque tile starts an ACTION_VIEW intent carrying the fixed address of the order
        // page.
        main.findViewById(R.id.plaque_comm_layout).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.exemplia.example/commander-une-plaque", browser.getDataString());
    }

    /** Logged in, with this device known to the server for its pushes. */
    private MainActivity loggedInWithTheDevice() throws Exception {
        // Waits until the device registration reaches the server, so log-out has a record to
        // delete and the empty check afterwards means something.
        MainActivity main = logIn();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.records("users/android/devices").isEmpty();
            }
        });
        return main;
    }

    /**
     * Opens the log-out confirmation, checks its message and accepts it with the positive button.
     */
    private void confirmLogOut(MainActivity main) {
        main.findViewById(R.id.disconnect_layout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.logout_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logOutForgetsTheDeviceAndTheSession() throws Exception {
        MainActivity main = loggedInWithTheDevice();
        confirmLogOut(main);
        assertEquals(WelcomeActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
        // The device record is gone, and both the session and remember-me are cleared.
        assertTrue(server.records("users/android/devices").isEmpty());
        assertNull(PreferenceManager.getSessionID(main));
        assertFalse(PreferenceManager.isSaveLogin(main));
    }

    @Test
    public void logOutDuringMaintenanceKeepsTheSession() throws Exception {
        MainActivity main = loggedInWithTheDevice();
        // Maintenance is turned on after log-in, so only the log-out request meets it. Main goes
        // to MaintenanceActivity, and the session stays stored.
        server.setMaintenance(true);
        confirmLogOut(main);
        assertEquals(MaintenanceActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
        assertNotNull(PreferenceManager.getSessionID(main));
    }
}
