package fr.elnobex.naturapass.fragments;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.ServerHarness;
import fr.elnobex.naturapass.activity.LoginActivity;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.jaldalia.semprita.FCMMessagingService;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the home screen's tests: log-in through the log-in screen up to MainActivity, the screen on
 * top of it, and pushes handed to the messaging service as the push host would.
 */
public abstract class HomeScreens extends ServerHarness {


    /** Jeanne's account; returns her id. */
    protected Object addJeanne() throws Exception {
        return addUser("jeanne@exemple.fr", "secret1", "Jeanne");
    }

    /** Logs in as Jeanne (added if not yet) through LoginActivity and opens the MainActivity it starts. */
    protected MainActivity logIn() throws Exception {
        // Jeanne is added only when the server has no users at all. A test that adds others first
        // must add her itself.
        if (server.users().isEmpty()) {
            addJeanne();
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_etxt)).setText("jeanne@exemple.fr");
        ((EditText) login.findViewById(R.id.login_password_etxt)).setText("secret1");
        login.findViewById(R.id.login_connection_btn).performClick();
        // The log-in screen starts MainActivity on success; open builds that started intent into
        // the activity.
        return open(waitForStarted(login));
    }

    protected static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until the screen on top of MainActivity is of this type. */
    protected static <T extends Fragment> T waitForTop(final MainActivity main, final Class<T> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(top(main));
            }
        });
        return type.cast(top(main));
    }

    /** A data message as the push server sends it: pairs key, value, ... */
    protected static void push(String... pairs) {
        Map<String, String> data = new LinkedHashMap<String, String>();
        // The arguments are read two at a time as key then value, so an odd count throws on the
        // last key.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        // The message id derives from the data's hash, so two pushes with equal data get the same
        // id.
        service.onMessageReceived(new RemoteMessage("m" + data.hashCode(), null, data, null));
    }

    /** What tapping the system notification opens. */
    protected static Intent intentOf(Notification notification) {
        // The pending intent's saved intent is what the notification would start when tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
