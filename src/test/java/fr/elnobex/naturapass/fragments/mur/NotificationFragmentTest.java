/*
 * Checks the notification screen opened from the dashboard bell. Notifications stored on the
 * server are listed newest first by their update time, and the badge shows the unread count.
 * Tapping one opens the publication it points to and marks it read. The tests also cover a stale
 * session recovered through the saved log-in, maintenance, and paging by twenty as the list is
 * scrolled to its end. Each test stores its notifications before logging in, so the first load
 * already sees them.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.HomeScreens;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The notification list: what the server and the pushes left, newest first; a tap opens its object. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest extends HomeScreens {

    /**
     * Stores one notification in the shape the list reads: read is 0 or 1, object_id names the
     * publication a tap opens, and updated sets the order; the id is stored as a long and every
     * notification has the same sender.
     */
    private void notification(int id, int read, String type, String objectId, String content, String updated) {
        Map<String, Object> notification = new LinkedHashMap<String, Object>();
        notification.put("id", (long) id);
        notification.put("read", read);
        notification.put("type", type);
        notification.put("object_id", objectId);
        notification.put("content", content);
        notification.put("updated", updated);
        notification.put("sender", Collections.singletonMap("firstname", "Anne"));
        server.put("v2/user/notifications", notification);
    }

    /** Opens the list from the dashboard's bell and waits for it to hold that many rows. */
    private ListView openList(MainActivity main, final int rows) throws Exception {
        main.findViewById(R.id.notification_layout).performClick();
        // Waits for the notification screen to be on top, then polls until the adapter count
        // equals rows exactly; a list that never reaches that count fails the wait.
        final ListView list = (ListView) waitForTop(main, NotificationFragment.class).getView().findViewById(R.id.lv_notifications);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == rows;
            }
        });
        return list;
    }

    private static String content(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.content_tv)).getText().toString();
    }

    @Test
    public void listedNewestFirstAndATapOpensItsObject() throws Exception {
        notification(5, 1, "group.chat.new_message", "4", "Nouveau message dans Famille Martin", "2026-11-30T09:00:00+0100");
        // Stored second but updated later, so it lists first; it is the only unread one, which
        // sets the badge to 1.
        notification(7, 0, "publication.commented", "12", "Anne a commenté votre publication", "2026-12-01T10:00:00+0100");
        MainActivity main = logIn();
        ListView list = openList(main, 2);
        assertEquals("Anne a commenté votre publication", content(list, 0));
        assertEquals("1", ((TextView) main.findViewById(R.id.hotlist_hot)).getText().toString());

        // Tapping the first row opens the publication named by its object_id.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        PostDetaiFragment post = waitForTop(main, PostDetaiFragment.class);
        assertEquals("12", ((Publications) post.getArguments().getParcelable("post")).getPostId());
        // The badge hides once the only unread notification is opened.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.hotlist_hot).getVisibility());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Index 1 is the second notification stored, the unread one; the wait passes once
                // the app has told the server it is read.
                return ((Number) server.records("v2/user/notifications").get(1).get("read")).intValue() == 1;
            }
        });
    }

    /** An expired session logs in again with the saved log-in and the list loads; maintenance closes the app. */
    @Test
    public void expiredSessionLogsInAgainThenMaintenanceClosesTheApp() throws Exception {
        notification(7, 0, "publication.commented", "12", "Anne a commenté votre publication", "2026-12-01T10:00:00+0100");
        MainActivity main = logIn();
        PreferenceManager.saveLogin(true, main);
        PreferenceManager.setLoginPassword(sha1(passwordKey() + "secret1"), main);
        // A saved log-in and password with an invalid session id: loading the list must log in
        // again and store a new session id.
        PreferenceManager.setSessionID("expired", main);
        openList(main, 1);
        assertNotEquals("expired", PreferenceManager.getSessionID(main));

        // Back off the list, then maintenance is switched on before the bell is tapped again, so
        // the next request meets maintenance and the maintenance screen starts.
        main.onBackPressed();
        server.setMaintenance(true);
        main.findViewById(R.id.notification_layout).performClick();
        assertEquals(MaintenanceActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
    }

    /** 20 a page; the unread badge still counts the whole store once a further page is read. */
    @Test
    public void scrollingToTheEndAddsTheNextPage() throws Exception {
        for (int i = 1; i <= 25; i++) {
            // Notifications 23 to 25 are unread, three in all; each one's update minute equals its
            // number, so higher numbers are newer and 25 lists first.
            notification(i, i > 22 ? 0 : 1, "publication.liked", "12", "Notification " + i,
                    String.format("2026-12-01T10:%02d:00+0100", i));
        }
        MainActivity main = logIn();
        final ListView list = openList(main, 20);
        assertEquals("Notification 25", content(list, 0));
        // Selecting the twentieth row reaches the end of the first page, which asks for the next
        // one; the wait ends when the count moves off 20.
        list.setSelection(19);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() != 20;
            }
        });
        // The second page adds the remaining five, with the oldest, number 1, last.
        assertEquals(25, list.getAdapter().getCount());
        assertEquals("Notification 1", content(list, 24));
        TextView badge = (TextView) main.findViewById(R.id.hotlist_hot);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
    }
}
