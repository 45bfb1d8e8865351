package fr.elnobex.naturapass.fragments.chasses;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.fragments.groups.GroupsHarness;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The agendas' tests: a user logged in on MainActivity, agendas (and groups) and their people
 * given to the stand-in, and the screens the user goes through from the dashboard's tile.
 */
public abstract class ChassesHarness extends GroupsHarness {

    /**
     * 86,400,000 ms; the L makes the product a long before days are multiplied in.
     */
    protected static final long DAY = 24 * 3600 * 1000L;

    /** A date as the app sends it to the server: Paris time, "dd-MM-yyyy HH:mm", days from now. */
    protected static String date(double days) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.FRENCH);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        // Fractional days work: date(-0.5) is twelve hours ago; the cast drops any part of a
        // millisecond.
        return format.format(new Date(System.currentTimeMillis() + (long) (days * DAY)));
    }

    /** How the app shows a date it was given as date() gives it: in the phone's time, "dd-MM-yyyy HH:mm". */
    protected static String shown(String sentDate) throws Exception {
        SimpleDateFormat paris = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.FRENCH);
        paris.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        // Read as Paris time, written in the default zone: 14:00 in Paris shows as 13:00 on a
        // phone one hour behind.
        return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.FRENCH).format(paris.parse(sentDate));
    }

    /**
     * An agenda of the owner (its admin) from in 10 days to the next day: access 0 private, 1
     * semi-private, 2 public; everything allowed; fields given override these.
     */
    protected Object agenda(String name, int access, Object owner, Object... fields) {
        // loungetag turns every run of characters other than a-z and 0-9 into one hyphen: "Battue
        // de l'hiver" gives "battue-de-l-hiver".
        Map<String, Object> lounge = map("name", name, "description", "L'agenda " + name, "access", access,
                "owner", owner, "loungetag", name.toLowerCase(Locale.FRENCH).replaceAll("[^a-z0-9]+", "-"),
                "meetingDate", date(10), "endDate", date(11),
                "meetingAddress", map("address", "Place de l'église, Sancerre", "latitude", "47.33", "longitude", "2.84"),
                "allow_add", 1, "allow_show", 1, "allow_add_chat", 1, "allow_show_chat", 1);
        // Applied after the defaults, so a field given replaces its default.
        lounge.putAll(map(fields));
        Object id = server.put("lounges", lounge);
        // The owner is always added as admin, so each agenda has a subscriber before the test adds
        // others.
        subscriber(id, owner, 3);
        return id;
    }

    /** The user in the agenda with that access (0 invited, 1 asking, 2 member, 3 admin), and other fields. */
    protected void subscriber(Object loungeId, Object userId, int access, Object... fields) {
        // The user must exist already, or account stays null and building the member throws.
        Map<String, Object> account = null;
        for (Map<String, Object> user : server.users()) {
            if (String.valueOf(user.get("id")).equals(String.valueOf(userId))) {
                account = user;
            }
        }
        Map<String, Object> member = map("user", map("id", userId, "firstname", account.get("firstname"),
                "lastname", account.get("lastname"), "fullname", account.get("firstname") + " " + account.get("lastname"),
                "usertag", account.get("usertag")), "access", access);
        member.putAll(map(fields));
        server.put("lounges/" + loungeId + "/subscribers", member);
    }

    /** What the stand-in keeps of the user in the agenda, null when he is not in it. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> subscriberOf(Object loungeId, Object userId) {
        for (Map<String, Object> member : server.records("lounges/" + loungeId + "/subscribers")) {
            // Same text comparison of ids as in subscriber().
            if (String.valueOf(((Map<String, Object>) member.get("user")).get("id")).equals(String.valueOf(userId))) {
                return member;
            }
        }
        return null;
    }

    protected int loungeAccessOf(Object loungeId, Object userId) {
        Map<String, Object> member = subscriberOf(loungeId, userId);
        // -1 stands for no subscription: refused, left or removed.
        return member == null ? -1 : ((Number) member.get("access")).intValue();
    }

    /** A number the stand-in keeps, as the app sent it (a number or its text). */
    protected static int number(Object value) {
        // The app may send a number as text: "2" gives 2, as does 2.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
    }

    /** The agenda as the stand-in keeps it. */
    protected Map<String, Object> agendaRecord(Object loungeId) {
        for (Map<String, Object> lounge : server.records("lounges")) {
            if (String.valueOf(lounge.get("id")).equals(String.valueOf(loungeId))) {
                return lounge;
            }
        }
        return null;
    }

    /** A new account allowed to create agendas (the log-in's isAdmin), logged in as LoginActivity stores the session; its id. */
    protected Object logInOrganizer(String email, String firstName) throws Exception {
        Object id = addUser(email, "secret1", firstName);
        for (Map<String, Object> user : server.users()) {
            if (user.get("id").equals(id)) {
                user.put("isAdmin", true);
            }
        }
        // The password goes as the SHA-1 of passwordKey() followed by the password, as in the
        // stored login.
        WebResponse login = BaseWebService.getInstance().getWithoutSession("users/login?email=" + email + "&password="
                + sha1(passwordKey() + "secret1") + "&device=android&identifier=&authorized=1&name=Test");
        // Stores the profile and session the following requests run with.
        DataParseUtils.saveUserProfileData(login.content, app);
        return id;
    }

    /** Taps OK on the alert shown last, once it shows; its message. */
    protected String ok() throws Exception {
        String message = alert();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the tap posted on the main thread before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** MainActivity's dashboard, then its agendas' tile: the user's agendas. */
    protected MesChasseFragment openAgendas() throws Exception {
        openMain();
        click(screen(DashboardFragment.class), R.id.agenda_layout);
        return screen(MesChasseFragment.class);
    }

    /** The phone's network on (wifi) or off. */
    protected void network(boolean on) {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (on) {
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    NetworkInfo.State.CONNECTED);
            // The active network and a registered network are both set, so either way of checking
            // finds wifi.
            connectivity.setActiveNetworkInfo(wifi);
            connectivity.addNetwork(ShadowNetwork.newInstance(1), wifi);
        } else {
            // Both cleared, so no check can still find a network.
            connectivity.clearAllNetworks();
            connectivity.setActiveNetworkInfo(null);
        }
    }

    /** The list inside a pull-to-refresh view of the screen. */
    protected static ListView pullList(Fragment screen, int id) {
        // The list rows are in the refreshable view inside, not in the pull-to-refresh view
        // itself.
        return ((PullToRefreshListView) screen.getView().findViewById(id)).getRefreshableView();
    }
}
