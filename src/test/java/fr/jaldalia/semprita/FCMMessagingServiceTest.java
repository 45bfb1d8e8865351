/*
 * Feeds a push message to the app and checks what follows from it. The push shows a system
 * notification whose tap intent opens MainActivity, is stored in NotificationDB, raises the
 * dashboard counters and appears in the notification list. invitation posts the message and idles
 * the main looper so the resulting work runs before the assertions. With nobody logged in, nothing
 * is shown or stored.
 */
package fr.jaldalia.semprita;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.database.NotificationDB;
import fr.elnobex.naturapass.fragments.HomeScreens;
import fr.elnobex.naturapass.fragments.mur.NotificationFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A received push: a system notification that opens it, and what MainActivity hears of it. */
@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest extends HomeScreens {

    private static ShadowNotificationManager notifications() {
        // Gives access to the notifications the app posted during the test.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void invitation() {
        // Key/value pairs of the push data: object_id and notification_id play different roles
        // below.
        push("type", "group.join.invited", "object_id", "40", "notification_id", "31", "message", "Anne vous invite",
                "content", "Famille Martin", "groupName", "Famille Martin", "firstName", "Anne", "lastName", "Durand");
        // Runs the work the push posted to the main thread, so the notification, the database row
        // and the badges exist before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushIsNotifiedStoredAndCountedOnTheDashboard() throws Exception {
        MainActivity main = logIn();
        invitation();

        // The system notification is keyed by object_id (40), not by notification_id.
        Notification shown = notifications().getNotification(40);
        assertEquals("Anne vous invite", shadowOf(shown).getContentTitle().toString());
        assertEquals("Famille Martin", shadowOf(shown).getContentText().toString());
        Intent tap = intentOf(shown);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("group.join.invited", tap.getStringExtra("type"));
        assertEquals("40", tap.getStringExtra("postId"));
        // The sender name is built from firstName and lastName joined by a space.
        assertEquals("Anne Durand", tap.getStringExtra("senderName"));

        // The stored copy is keyed by notification_id (31) and starts unread (0).
        Notifications stored = NotificationDB.getInstance().get(31);
        assertEquals("group.join.invited", stored.getType());
        assertEquals(0, stored.getReaded());
        // Both the overall badge and the group badge count this one unread invitation.
        assertEquals("1", ((TextView) main.findViewById(R.id.hotlist_hot)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.group_notify_tv)).getText().toString());

        main.findViewById(R.id.notification_layout).performClick();
        final ListView list = (ListView) waitForTop(main, NotificationFragment.class).getView().findViewById(R.id.lv_notifications);
        // The list loads asynchronously, so the test waits for its single row before reading it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        assertEquals("group.join.invited", ((Notifications) list.getAdapter().getItem(0)).getType());
    }

    @Test
    public void nothingIsShownOrKeptWhenLoggedOut() throws Exception {
        // The activity is started without logging in.
        Robolectric.buildActivity(MainActivity.class).setup();
        invitation();
        assertTrue(notifications().getAllNotifications().isEmpty());
        // No session means the push is dropped: nothing is posted and nothing is stored.
        assertNull(NotificationDB.getInstance().get(31));
    }
}
