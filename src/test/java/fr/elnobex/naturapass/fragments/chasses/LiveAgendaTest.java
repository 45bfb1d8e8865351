/*
 * Runs a hunt's live screens end to end under Robolectric. A push is fed to the messaging service,
 * the notification it posts is tapped, and the activity opened from its saved intent is driven
 * from the live map to the wall, then the chat, then back. tapPush builds the push and stores the
 * opened activity in the inherited main field, which every later click and focus call uses. A
 * shared publication and a first chat message are put on the test server before the push, so the
 * wall and the chat each open on a known first row.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.HMapFragment;
import fr.elnobex.naturapass.fragments.chasses.livecarte.LiveMurFragment;
import fr.jaldalia.semprita.FCMMessagingService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The live agenda, opened from its push: its map, its wall and its chat, from the live bar. */
@RunWith(RobolectricTestRunner.class)
public class LiveAgendaTest extends ChassesHarness {

    /** The push as the push server sends it (pairs key, value...), then its notification (by its id) tapped. */
    private void tapPush(int notificationId, String... pairs) throws Exception {
        Map<String, String> data = new LinkedHashMap<String, String>();
        // Arguments are read two at a time as key then value, so an odd count would make pairs[i +
        // 1] run past the end; a key given twice keeps its last value, e.g. ("type", "a", "type",
        // "b") yields type=b.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        // The message id is "m" followed by the notification id, e.g. 12 gives "m12".
        service.onMessageReceived(new RemoteMessage("m" + notificationId, null, data, null));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the id passed in, so callers must pass the id the
        // service posts it under; its content intent's saved intent is opened as the new main
        // activity.
        main = open(shadowOf(shadowOf(manager).getNotification(notificationId).contentIntent).getSavedIntent());
    }

    @Test
    public void itsPushOpensTheLiveMapThenItsWallAndItsChatFromTheLiveBar() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        Object samedi = agenda("Battue du samedi", 2, paul, "meetingDate", date(-0.1), "endDate", date(0.3));
        subscriber(samedi, marie, 2, "participation", 1);
        // A shared publication linked to the agenda through "hunts" is the one row the wall is
        // expected to list.
        server.put("v2/publications", map("content", "Sanglier au poste 4", "owner", map("id", paul), "sharing", map("share", "1"),
                "hunts", "[" + samedi + "]", "geolocation", map("latitude", "47.34", "longitude", "2.85", "address", "Poste 4")));
        request("paul@exemple.fr", "POST", "lounges/" + samedi + "/message", "{\"content\":\"On commence\"}");

        tapPush(number(samedi), "type", "lounge.chat.new_message", "object_id", String.valueOf(samedi), "live", String.valueOf(samedi),
                "notification_id", "31", "message", "La battue commence");
        HMapFragment live = screen(HMapFragment.class);
        TextView title = (TextView) live.getView().findViewById(R.id.hmap_header_title);
        // The header title is checked through a wait rather than read at once, since the screen
        // fills it after opening.
        waitFor(() -> title.getText().toString().equals("Battue du samedi"));
        AtomicReference<GoogleMap> map = new AtomicReference<GoogleMap>();
        ((SupportMapFragment) live.getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(map::set);
        // Idling the main looper lets the getMapAsync callback run, so map holds the map before
        // its markers are counted.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> map.get().getMarkers().size() == 2);

        click(live, R.id.hmap_menu_mur);
        LiveMurFragment wall = screen(LiveMurFragment.class);
        assertEquals("Sanglier au poste 4", rowText(pullList(wall, R.id.listView), 0, R.id.desc_tv));

        click(wall, R.id.hmap_menu_discussion);
        HMapDiscussionFragment chat = screen(HMapDiscussionFragment.class);
        ListView messages = pullList(chat, R.id.discussionListView);
        assertEquals("On commence", rowText(messages, 0, R.id.desc_tv));
        EditText field = (EditText) chat.getView().findViewById(R.id.comment_ediitext);
        // Tapped to write in it, the field has the focus (the screen hides the keyboard from it on sending)
        shadowOf(main).setCurrentFocus(field);
        field.setText("Je suis au poste 2");
        click(chat, R.id.btn_messenger_send);
        // Sending adds one row: the first message plus the one just sent.
        waitFor(() -> items(messages) == 2);
        assertEquals("Je suis au poste 2", server.records("lounges/messages").get(1).get("content"));
        // The second server-side message is posted only after the app is on the agenda's chat, so
        // it must arrive live rather than on a reload.
        waitFor(() -> server.lounges().isOnChat(samedi));
        request("paul@exemple.fr", "POST", "lounges/" + samedi + "/message", "{\"content\":\"Bien reçu\"}");
        waitFor(() -> items(messages) == 3);
        assertEquals("Bien reçu", rowText(messages, 2, R.id.desc_tv));

        click(chat, R.id.hmap_menu_map);
        // Going back to the map yields the same fragment instance, not a new one.
        assertEquals(live, screen(HMapFragment.class));

        // Opened again, the wall and the chat show their saved lists, then the server's: each row once
        click(live, R.id.hmap_menu_mur);
        LiveMurFragment wallAgain = screen(LiveMurFragment.class);
        waitForBackgroundWorkBeforeTheMainThread();
        // One row, not two: the saved row and the server's copy of it must be merged.
        assertEquals(1, items(pullList(wallAgain, R.id.listView)));
        click(wallAgain, R.id.hmap_menu_discussion);
        HMapDiscussionFragment chatAgain = screen(HMapDiscussionFragment.class);
        waitForBackgroundWorkBeforeTheMainThread();
        // Three rows: the first message, the sent one and the live one, each once.
        assertEquals(3, items(pullList(chatAgain, R.id.discussionListView)));
    }
}
