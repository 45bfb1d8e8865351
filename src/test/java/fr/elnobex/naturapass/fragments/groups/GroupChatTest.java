/*
 * Tests a group's chat under Robolectric. openChat sets up a group whose owner is another user,
 * with the logged-in user as member and one welcome message, then walks from the dashboard to the
 * group's wall and opens the chat through the toolbar action. paulsPhone joins the group's room
 * with a socket.io client and collects group messages in received, so the first test can check
 * both directions. The second turns the shadow network off, checks the message is queued in the
 * content provider, then turns it on and runs the sync. openChat sets the famille and paul fields
 * that paulsPhone and both tests read, so it must run first.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.syncadapter.SyncHost;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import io.socket.client.IO;
import io.socket.client.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group's chat: live over the chat socket, and queued while offline until the sync sends it. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends GroupsHarness {

    /**
     * Ids set by openChat; null before it.
     */
    private Object famille, paul;
    private Socket phone;
    /** What Paul's phone, in the group's chat room, received. */
    private final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

    @After
    public void closePhone() {
        if (phone != null) {
            phone.close();
        }
    }

    /** Marie, member of Paul's group, opens its chat from its wall (the toolbar's chat action). */
    private GroupChatFragment openChat() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        paul = addUser("paul@exemple.fr", "secret1", "Paul");
        famille = group("Famille Martin", 1, paul);
        member(famille, marie, 2);
        // The welcome message gives the chat its one row, which openChat waits for before
        // returning.
        request("paul@exemple.fr", "POST", "v2/albums/" + famille + "/message", "{\"content\":\"Bienvenue\",\"create_time\":\"01/05/2024 10:00\"}");

        openMain();
        click(screen(DashboardFragment.class), R.id.group_layout);
        MesGroupFragment mine = screen(MesGroupFragment.class);
        // Row 0 is entered because only one group is set up.
        row(((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView(), 0)
                .findViewById(R.id.enter_group_layout).performClick();
        GroupChatFragment chat = chatFromWall();
        waitFor(() -> items(messages(chat)) == 1);
        return chat;
    }

    /** The chat opened from the group's wall on top (the toolbar's chat action). */
    private GroupChatFragment chatFromWall() throws Exception {
        screen(GroupMurFragment.class);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // Both presence and visibility are checked, since the menu is filled after the wall shows.
        waitFor(() -> toolbar.getMenu().findItem(R.id.menu_chat_group) != null && toolbar.getMenu().findItem(R.id.menu_chat_group).isVisible());
        toolbar.getMenu().findItem(R.id.menu_chat_group).getActionView().performClick();
        return screen(GroupChatFragment.class);
    }

    private static ListView messages(GroupChatFragment chat) {
        return ((PullToRefreshListView) chat.getView().findViewById(R.id.discussionListView)).getRefreshableView();
    }

    private void send(GroupChatFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.comment_ediitext)).setText(text);
        click(chat, R.id.btn_messenger_send);
    }

    /** Paul's phone, in the chat room of the group. */
    private void paulsPhone() throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        phone = IO.socket("http://127.0.0.1:" + server.getChatPort(), options);
        // The usertag is looked up by the id in paul; get() throws if no user matches.
        String usertag = String.valueOf(server.users().stream().filter(u -> u.get("id").equals(paul)).findFirst().get().get("usertag"));
        phone.on(Socket.EVENT_CONNECT, args -> {
            phone.emit("npevent-group:join", "famille-martin");
            // announced after joining: once the server knows him, he is in the room
            phone.emit("npevent-user:connected", new JSONObject(java.util.Collections.singletonMap("usertag", usertag)));
        });
        phone.on("npevent-group:message", args -> received.add((JSONObject) args[0]));
        phone.connect();
        waitFor(() -> server.isOnChat(usertag));
    }

    @Test
    public void messagesGoLiveBothWays() throws Exception {
        GroupChatFragment chat = openChat();
        assertEquals("Bienvenue", rowText(messages(chat), 0, R.id.desc_tv));
        // socket.io keeps its connections by address for the whole process: one left by an earlier
        // test on the same port may still be waiting out its reconnection delay
        for (long end = System.currentTimeMillis() + 60000; !server.groups().isOnChat(famille); ) {
            // Fails with this message once 60 seconds pass without the app's socket in the group's
            // chat.
            assertTrue("the app's socket never joined the group's chat", System.currentTimeMillis() < end);
            // Each pass runs a wait whose condition is already true, then sleeps 100 ms before
            // checking again, about 600 passes at most.
            waitFor(() -> true);
            Thread.sleep(100);
        }
        paulsPhone();

        send(chat, "Bonjour à tous");
        waitFor(() -> items(messages(chat)) == 2);
        // The sent message appears in my_desc_tv, the field for one's own rows, while other rows
        // use desc_tv.
        assertEquals("Bonjour à tous", rowText(messages(chat), 1, R.id.my_desc_tv));
        waitFor(() -> !received.isEmpty());
        // The app sends the text with its non-ASCII characters escaped (EmojiTextUtils), as its readers unescape it
        assertEquals("Bonjour à tous", StringEscapeUtils.unescapeJava(received.get(0).getString("content")));
        assertEquals("Marie Martin", received.get(0).getJSONObject("owner").getString("fullname"));

        request("paul@exemple.fr", "POST", "v2/albums/" + famille + "/message", "{\"content\":\"Merci Marie\",\"create_time\":\"01/05/2024 10:05\"}");
        waitFor(() -> items(messages(chat)) == 3);
        // Third row, index 2.
        assertEquals("Merci Marie", rowText(messages(chat), 2, R.id.desc_tv));

        // Opened again, the chat shows its saved messages, then the server's: each once
        main.onBackPressed();
        GroupChatFragment again = chatFromWall();
        waitForBackgroundWorkBeforeTheMainThread();
        // Three rows, not six: saved and server messages are merged.
        assertEquals(3, items(messages(again)));
    }

    @Test
    public void offlineTheMessageWaitsInTheQueueUntilTheSyncSendsIt() throws Exception {
        GroupChatFragment chat = openChat();
        // The network goes off before sending, so the message must be queued instead.
        network(false);
        send(chat, "Message hors ligne");
        assertEquals(app.getString(R.string.send_message_without_network), ShadowToast.getTextOfLatestToast());
        // Two rows: the welcome message and the offline one, shown at once.
        assertEquals(2, items(messages(chat)));
        assertEquals(1, queued());
        // The server still holds only the welcome message.
        assertEquals(1, messagesKept());

        // The network comes back before the sync, so the sync finds a connection.
        network(true);
        SyncHost.sync(app);
        assertEquals(0, queued());
        assertEquals(2, messagesKept());
        // Index 1 is the synced message, after the welcome one.
        assertEquals("Message hors ligne", server.records("groups/messages").get(1).get("content"));
    }

    private int messagesKept() {
        return server.records("groups/messages").size();
    }

    private int queued() {
        ContentResolver resolver = app.getContentResolver();
        // Only _id is read; the count covers every entry in the queue, whatever its type.
        Cursor c = resolver.query(PublishcationEntry.Entry.CONTENT_URI, new String[]{"_id"}, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private static void network(boolean on) {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE));
        if (on) {
            // A connected wifi NetworkInfo is set both as the active info and as network 1, so
            // either way of checking sees it.
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            connectivity.setActiveNetworkInfo(wifi);
            connectivity.addNetwork(ShadowNetwork.newInstance(1), wifi);
        } else {
            // Off clears the network list and nulls the active info.
            connectivity.clearAllNetworks();
            connectivity.setActiveNetworkInfo(null);
        }
    }
}
