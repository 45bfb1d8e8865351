/*
 * Drives the conversations list that opens from the dashboard's discussion button, with accounts
 * and messages set up through requests to the test server. The write helper posts a first message
 * as one user and returns the new conversation's id. The list and rows helpers read the list
 * inside the pull-to-refresh view and leave out its header. The tests check unread highlighting,
 * the notification count and badge, the section title that opens a screen with every conversation,
 * marking a conversation read when it is opened, and a newer reply still showing after the
 * activity pauses and resumes.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.fragments.FriendsHarness;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversation list from the dashboard: unread marks and badge, all of one kind, read marks. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionTest extends FriendsHarness {

    /** A first message from one user to another; the id of their conversation. */
    private Object write(String from, Object to, String content) throws Exception {
        // The guid comes from the content's hash, so two messages with different text get
        // different guids; the conversation id is taken from the message in the response.
        return request(from, "POST", "v1/messages", "{\"participants\":[" + to + "],\"content\":\"" + content
                + "\",\"guid\":\"" + content.hashCode() + "\"}").getJSONObject("message").getJSONObject("conversation").get("id");
    }

    private static ListView list(View screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.discussion)).getRefreshableView();
    }

    private static int rows(ListView list) {
        // The pull-to-refresh list adds header views to the adapter count, so they are subtracted
        // here to count only the real rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    private DiscussionFragment openDiscussions(MainActivity main) throws Exception {
        click(main, R.id.discussion_layout);
        return waitForScreen(main, DiscussionFragment.class);
    }

    @Test
    public void theListMarksTheUnreadConversationsAndTheDashboardCountsThem() throws Exception {
        Object anne = account("Anne", "Durand");
        account("Paul", "Martin");
        Object marc = account("Marc", "Petit");
        write("Paul", anne, "Bonjour Anne");
        write("Anne", marc, "Salut Marc");
        MainActivity main = logIn("Anne");
        ListView list = list(openDiscussions(main).getView());

        // The three rows are the section title and the two conversations.
        assertEquals(3, rows(list));
        assertNotNull(row(list, main.getString(R.string.chat_title_discussions)));
        View unread = row(list, "Paul Martin");
        assertEquals("Bonjour Anne", ((TextView) unread.findViewById(R.id.sub_content)).getText().toString());
        // The conversation Anne has not read is drawn with the selected background, while her own
        // conversation with Marc gets a plain colour.
        assertEquals(R.drawable.discussion_bg_selected, shadowOf(unread.getBackground()).getCreatedFromResId());
        assertTrue(row(list, "Marc Petit").getBackground() instanceof ColorDrawable);
        // The last written to comes first.
        assertTrue(shadowOf(list).findIndexOfItemContainingText("Marc Petit") < shadowOf(list).findIndexOfItemContainingText("Paul Martin"));
        // Only Paul's message is unread, so both the stored count and the dashboard badge show 1.
        assertEquals(1, PreferenceUtils.getInt(PreferenceUtils.DISCUSSION_NOTIFY_COUNT, 0, main));
        TextView badge = (TextView) main.getSupportFragmentManager().findFragmentByTag("DashboardFragment").getView()
                .findViewById(R.id.discussion_notify_tv);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void openingAnUnreadConversationMarksItRead() throws Exception {
        final Object anne = account("Anne", "Durand");
        account("Paul", "Martin");
        Object conversation = write("Paul", anne, "Bonjour Anne");
        // The stored conversation record is kept so that its reads map can be checked while the
        // wait polls it.
        final Map<String, Object> kept = server.records("v1/conversations").get(0);
        final Object message = server.records("v1/conversations/" + conversation + "/messages").get(0).get("id");
        final MainActivity main = logIn("Anne");
        ListView list = list(openDiscussions(main).getView());

        shadowOf(list).clickFirstItemContainingText("Paul Martin");
        ChatFragment chat = waitForScreen(main, ChatFragment.class);
        ListView messages = ((PullToRefreshListView) chat.getView().findViewById(R.id.discussionListView)).getRefreshableView();
        assertEquals(1, rows(messages));
        assertNotNull(row(messages, "Bonjour Anne"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once Anne's id maps to the message's id in the conversation's
                // reads, which is what opening the chat is expected to record.
                return message.equals(((Map<?, ?>) kept.get("reads")).get(String.valueOf(anne)));
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferenceUtils.getInt(PreferenceUtils.DISCUSSION_NOTIFY_COUNT, 0, main) == 0;
            }
        });

        main.onBackPressed();
        waitForScreen(main, DiscussionFragment.class);
        // After going back, the same list shows Paul's conversation with the plain background,
        // because it is now read.
        assertTrue(row(list, "Paul Martin").getBackground() instanceof ColorDrawable);
    }

    @Test
    public void theSectionTitleShowsAllTheConversationsOfItsKind() throws Exception {
        Object anne = account("Anne", "Durand");
        String[] names = {"Paul", "Marc", "Luc", "Jean", "Lea", "Zoe"};
        for (String name : names) {
            account(name, "Martin");
            write(name, anne, "Bonjour de " + name);
        }
        MainActivity main = logIn("Anne");
        ListView list = list(openDiscussions(main).getView());
        // Six conversations give the title row plus only five conversation rows, so the sixth can
        // only be reached through the title.
        assertEquals(1 + 5, rows(list));

        shadowOf(list).clickFirstItemContainingText(main.getString(R.string.chat_title_discussions));
        DiscussionDetailFragment detail = waitForScreen(main, DiscussionDetailFragment.class);
        ListView all = list(detail.getView());
        // The detail screen, opened from the title, lists all six.
        assertEquals(6, rows(all));
        for (String name : names) {
            assertNotNull(row(all, name + " Martin"));
        }
    }

    @Test
    public void aReplyAfterMyMessageStaysInTheListWhenTheAppComesBack() throws Exception {
        Object anne = account("Anne", "Durand");
        account("Paul", "Martin");
        final Object conversation = write("Paul", anne, "Bonjour Anne");
        MainActivity main = logIn("Anne");
        String title = main.getString(R.string.chat_title_discussions);
        shadowOf(list(openDiscussions(main).getView())).clickFirstItemContainingText(title);
        shadowOf(list(waitForScreen(main, DiscussionDetailFragment.class).getView())).clickFirstItemContainingText("Paul Martin");
        ChatFragment chat = waitForScreen(main, ChatFragment.class);
        ((EditText) chat.getView().findViewById(R.id.comment_ediitext)).setText("Bonjour Paul");
        click(main, R.id.btn_messenger_send);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Sending is done once the conversation holds Paul's message and Anne's reply.
                return server.records("v1/conversations/" + conversation + "/messages").size() == 2;
            }
        });
        // The sending dialog, which holds back, closes first
        waitForScreen(main, ChatFragment.class);
        main.onBackPressed();
        waitForScreen(main, DiscussionDetailFragment.class);
        main.onBackPressed();

        // Paul replies while Anne is back on the list, so the detail screen has to load the newer
        // message when it is opened again.
        request("Paul", "POST", "v1/messages", "{\"conversation\":" + conversation + ",\"content\":\"Tu viens ce soir ?\",\"guid\":\"g2\"}");
        shadowOf(list(waitForScreen(main, DiscussionFragment.class).getView())).clickFirstItemContainingText(title);
        ListView all = list(waitForScreen(main, DiscussionDetailFragment.class).getView());
        assertEquals("Tu viens ce soir ?", ((TextView) row(all, "Paul Martin").findViewById(R.id.sub_content)).getText().toString());

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The pause and resume stand in for the app leaving the screen and coming back; the same
        // row must still show Paul's reply and not Anne's earlier message.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitForScreen(main, DiscussionDetailFragment.class);
        assertEquals("Tu viens ce soir ?", ((TextView) row(all, "Paul Martin").findViewById(R.id.sub_content)).getText().toString());
    }
}
