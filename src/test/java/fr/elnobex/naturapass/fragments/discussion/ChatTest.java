/*
 * Exercises one-to-one chat under Robolectric against a test server that also runs a socket.io
 * chat endpoint. The other participant's device is a real socket.io client opened by otherPhone;
 * payloads it receives on the chat-message event are collected in received, and closePhone shuts
 * it after each test. The tests cover starting a discussion from the friend picker, a live
 * incoming message that gets marked read, a message queued in the content provider while offline
 * and sent by a later sync, and a message sent after the stored session id is replaced.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.FriendsHarness;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.syncadapter.SyncHost;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** One-to-one chat: a new discussion with a friend, messages going live both ways over the chat socket. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends FriendsHarness {

    /**
     * Stays null in tests that never call otherPhone; closePhone checks for that.
     */
    private Socket phone;
    /** What the other side's phone received ("npevent-chat:message"). */
    private final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

    /** The other side's phone, announced on the chat as that user. */
    private void otherPhone(final String usertag) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew opens a fresh connection instead of reusing one kept by address for earlier
        // sockets.
        options.forceNew = true;
        phone = IO.socket("http://127.0.0.1:" + server.getChatPort(), options);
        final JSONObject announce = new JSONObject().put("usertag", usertag);
        // The announcement is sent on each connect event, so a reconnect announces the user again.
        phone.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                phone.emit("npevent-user:connected", announce);
            }
        });
        phone.on("npevent-chat:message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The first argument is cast to JSONObject; a payload of another type would throw
                // inside the listener.
                received.add((JSONObject) args[0]);
            }
        });
        phone.connect();
        // Returns only once the server lists the usertag, so messages sent after this can reach
        // the phone.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.isOnChat(usertag);
            }
        });
    }

    @After
    public void closePhone() {
        if (phone != null) {
            phone.close();
        }
    }

    private static ListView messages(ChatFragment chat) {
        return ((PullToRefreshListView) chat.getView().findViewById(R.id.discussionListView)).getRefreshableView();
    }

    private static void waitForMessages(final ListView list, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter's count includes header views, so they are subtracted; e.g. a count
                // of 2 with one header means 1 message.
                return list.getAdapter().getCount() - list.getHeaderViewsCount() == count;
            }
        });
    }

    @Test
    public void aNewDiscussionWithAFriendReachesHimLive() throws Exception {
        Object anne = account("Anne", "Durand");
        Object paul = account("Paul", "Martin");
        // An accepted friendship is what lets the friend appear in the picker.
        friendship(anne, paul, "accepted");
        // The other phone is connected before log-in so it is already on the chat when the first
        // message goes out.
        otherPhone(usertag(paul));
        MainActivity main = logIn("Anne");
        click(main, R.id.discussion_layout);
        waitForScreen(main, DiscussionFragment.class);
        click(main, R.id.btn_add_new_chat);
        AmisChatFragment choice = waitForScreen(main, AmisChatFragment.class);
        // The friend's row is picked by its displayed full name.
        row((ListView) choice.getView().findViewById(R.id.friends_listview), "Paul Martin").performClick();
        click(main, R.id.btn_suivant);

        ChatFragment chat = waitForScreen(main, ChatFragment.class);
        ((EditText) chat.getView().findViewById(R.id.comment_ediitext)).setText("Bonjour Paul");
        click(main, R.id.btn_messenger_send);
        waitForMessages(messages(chat), 1);
        assertNotNull(row(messages(chat), "Bonjour Paul"));
        // Exactly one conversation record: the first send created it.
        assertEquals(1, server.records("v1/conversations").size());

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !received.isEmpty();
            }
        });
        JSONObject message = received.get(0);
        assertEquals("Bonjour Paul", message.getString("content"));
        assertEquals("Anne Durand", message.getJSONObject("owner").getString("fullname"));
        // The conversation id in the live payload must match the server's record.
        assertEquals(server.records("v1/conversations").get(0).get("id"), message.getJSONObject("conversation").getLong("id"));
    }

    @Test
    public void aMessageOfTheOtherSideShowsLiveAndIsMarkedRead() throws Exception {
        final Object anne = account("Anne", "Durand");
        account("Paul", "Martin");
        // The conversation is created by the other user's first message; its id comes from
        // message.conversation.id in the response.
        final Object conversation = request("Paul", "POST", "v1/messages", "{\"participants\":[" + anne
                + "],\"content\":\"Bonjour Anne\",\"guid\":\"g1\"}").getJSONObject("message").getJSONObject("conversation").get("id");
        MainActivity main = logIn("Anne");
        click(main, R.id.discussion_layout);
        DiscussionFragment list = waitForScreen(main, DiscussionFragment.class);
        shadowOf(((PullToRefreshListView) list.getView().findViewById(R.id.discussion)).getRefreshableView())
                .clickFirstItemContainingText("Paul Martin");
        ChatFragment chat = waitForScreen(main, ChatFragment.class);
        waitForMessages(messages(chat), 1);
        // The live message below is posted only after the app's user is on the chat, so it can
        // only reach the list live.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.isOnChat(usertag(anne));
            }
        });

        request("Paul", "POST", "v1/messages", "{\"conversation\":" + conversation + ",\"content\":\"Tu es là ?\",\"guid\":\"g2\"}");
        waitForMessages(messages(chat), 2);
        View live = row(messages(chat), "Tu es là ?");
        // A visible friend_layout marks the row as one from the other side.
        assertEquals(View.VISIBLE, live.findViewById(R.id.friend_layout).getVisibility());
        final Map<String, Object> kept = server.records("v1/conversations").get(0);
        // Index 1 is the live message; index 0 is the first one.
        final Object last = server.records("v1/conversations/" + conversation + "/messages").get(1).get("id");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Read marks are keyed by the reader's id as a string; the mark must reach the
                // live message's id, which can come after the row shows.
                return last.equals(((Map<?, ?>) kept.get("reads")).get(String.valueOf(anne)));
            }
        });
    }

    @Test
    public void offlineTheMessageShowsAndWaitsForTheSyncAdapter() throws Exception {
        Object anne = account("Anne", "Durand");
        account("Paul", "Martin");
        Object conversation = request("Paul", "POST", "v1/messages", "{\"participants\":[" + anne
                + "],\"content\":\"Bonjour Anne\",\"guid\":\"g1\"}").getJSONObject("message").getJSONObject("conversation").get("id");
        MainActivity main = logIn("Anne");
        click(main, R.id.discussion_layout);
        DiscussionFragment list = waitForScreen(main, DiscussionFragment.class);
        shadowOf(((PullToRefreshListView) list.getView().findViewById(R.id.discussion)).getRefreshableView())
                .clickFirstItemContainingText("Paul Martin");
        ChatFragment chat = waitForScreen(main, ChatFragment.class);
        waitForMessages(messages(chat), 1);

        ShadowConnectivityManager network = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Clearing the networks and nulling the active info together leave no connection for the
        // app to find.
        network.clearAllNetworks();
        network.setActiveNetworkInfo(null);
        ((EditText) chat.getView().findViewById(R.id.comment_ediitext)).setText("A plus tard");
        click(main, R.id.btn_messenger_send);
        waitForToast(main.getString(R.string.send_message_without_network));
        // The unsent message still shows in the list.
        waitForMessages(messages(chat), 2);
        assertNotNull(row(messages(chat), "A plus tard"));

        Cursor queued = main.getContentResolver().query(PublishcationEntry.Entry.CONTENT_URI,
                new String[]{"mediaType", "content"}, null, null, null);
        assertEquals(1, queued.getCount());
        queued.moveToFirst();
        assertEquals(PublishcationEntry.DISCUSSION_MESSAGE_TYPE, queued.getString(0));
        JSONObject body = new JSONObject(queued.getString(1));
        queued.close();
        assertEquals(String.valueOf(conversation), body.getString("conversation"));
        // The server still holds only the first message, so its count minus one is 0.
        assertEquals(0, server.records("v1/conversations/" + conversation + "/messages").size() - 1);

        // Back online, the sync adapter sends it.
        SyncHost.sync(main);
        List<Map<String, Object>> kept = server.records("v1/conversations/" + conversation + "/messages");
        // Two records: the first message and the synced one.
        assertEquals(2, kept.size());
        assertEquals("A plus tard", kept.get(1).get("content"));
        assertEquals(anne, kept.get(1).get("owner_id"));
        queued = main.getContentResolver().query(PublishcationEntry.Entry.CONTENT_URI, null, null, null, null);
        // The sync empties the queue.
        assertEquals(0, queued.getCount());
        queued.close();
    }

    @Test
    public void aMessageSentOnAnExpiredSessionGoesAfterTheLogInIsRenewed() throws Exception {
        Object anne = account("Anne", "Durand");
        account("Paul", "Martin");
        Object conversation = request("Paul", "POST", "v1/messages", "{\"participants\":[" + anne
                + "],\"content\":\"Bonjour Anne\",\"guid\":\"g1\"}").getJSONObject("message").getJSONObject("conversation").get("id");
        MainActivity main = logIn("Anne");
        click(main, R.id.discussion_layout);
        DiscussionFragment list = waitForScreen(main, DiscussionFragment.class);
        shadowOf(((PullToRefreshListView) list.getView().findViewById(R.id.discussion)).getRefreshableView())
                .clickFirstItemContainingText("Paul Martin");
        ChatFragment chat = waitForScreen(main, ChatFragment.class);
        waitForMessages(messages(chat), 1);

        // The stored session id is replaced by a value the server never issued; the send must
        // still land and the stored id must change afterwards.
        PreferenceManager.setSessionID("expiree", main);
        ((EditText) chat.getView().findViewById(R.id.comment_ediitext)).setText("Me revoila");
        click(main, R.id.btn_messenger_send);
        waitForMessages(messages(chat), 2);
        assertEquals("Me revoila", server.records("v1/conversations/" + conversation + "/messages").get(1).get("content"));
        assertNotEquals("expiree", PreferenceManager.getSessionID(main));
    }
}
