/*
 * Tests what happens when the user taps a push notification. Each push goes through the messaging
 * service, its notification is read back from the notification manager by id, and its tap intent
 * is opened as MainActivity. The screen left on top and its arguments are then checked against the
 * push's type and ids. The group invitation case seeds a group where the user is only invited,
 * then answers yes in the dialog MainActivity shows and checks the wall that opens and the
 * subscriber's new access.
 */
package fr.elnobex.naturapass.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.discussion.DiscussionFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.fragments.mur.NotificationFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tapped push notification opens MainActivity, whose dashboard opens the push's screen. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest extends HomeScreens {

    /** Pushes the message, then taps the system notification it posted under that id. */
    private MainActivity tap(int notificationId, String... pairs) throws Exception {
        // The id looked up is not always the push's notification_id. In the pushes below, group
        // and lounge chat messages are found under their object_id (4, 6, 40), and the others
        // under notification_id (21, 24, 25). If the id is wrong, no notification is found and the
        // test fails there.
        push(pairs);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return open(intentOf(shadowOf(manager).getNotification(notificationId)));
    }

    @Test
    public void eachKindOfPushOpensItsScreen() throws Exception {
        // A session is needed before a tap can land on MainActivity's screens; the activity that
        // logIn returns is not used.
        logIn();
        Fragment screen = top(tap(21, "type", "group.publication.new", "object_id", "3", "publication_id", "12",
                "notification_id", "21", "message", "Anne a publié dans Famille Martin"));
        assertTrue(screen instanceof PostDetaiFragment);
        // The post id comes from publication_id ("12"), not from object_id ("3"), which names the
        // group.
        assertEquals("12", ((Publications) screen.getArguments().getParcelable("post")).getPostId());

        screen = top(tap(4, "type", "group.chat.new_message", "object_id", "4", "notification_id", "22",
                "message", "Nouveau message dans Famille Martin"));
        assertTrue(screen instanceof GroupChatFragment);
        // The string object_id "4" arrives on the screen as the int argument groupID.
        assertEquals(4, screen.getArguments().getInt("groupID"));

        screen = top(tap(6, "type", "lounge.chat.new_message", "object_id", "6", "notification_id", "23",
                "message", "Nouveau message dans l'agenda"));
        assertTrue(screen instanceof ChasseDiscussionFragment);
        assertEquals(6, screen.getArguments().getInt("chasseID"));

        screen = top(tap(24, "type", "chat.new_message", "object_id", "8", "notification_id", "24",
                "message", "Anne vous a écrit"));
        assertTrue(screen instanceof DiscussionFragment);
        assertEquals(8, screen.getArguments().getInt("discussionID"));

        screen = top(tap(25, "type", "user.friendship.confirmed", "object_id", "9", "notification_id", "25",
                "message", "Anne a accepté votre invitation"));
        // A confirmed friendship has no screen of its own and opens the notifications list.
        assertTrue(screen instanceof NotificationFragment);
    }

    /** Accepted, the invitation makes the user a member, and the group's lists open on its wall. */
    @Test
    public void invitationToAGroupAsksThenJoinsIt() throws Exception {
        // The group has id 40, access 0 and Anne as owner. Jeanne is one of its subscribers with
        // access 0, that is invited and not yet a member.
        Object jeanne = addJeanne();
        Map<String, Object> group = new LinkedHashMap<String, Object>();
        group.put("id", 40L);
        group.put("name", "Famille Martin");
        group.put("access", 0);
        group.put("owner", addUser("anne@exemple.fr", "secret2", "Anne"));
        server.put("groups", group);
        Map<String, Object> invited = new LinkedHashMap<String, Object>();
        invited.put("user", Collections.singletonMap("id", jeanne));
        invited.put("access", 0);
        server.put("groups/40/subscribers", invited);
        logIn();
        // The invitation dialog's title and text are built from the push's firstName, lastName and
        // groupName, not from the server.
        MainActivity main = tap(40, "type", "group.join.invited", "object_id", "40", "notification_id", "26",
                "message", "Anne vous invite", "groupName", "Famille Martin", "firstName", "Anne", "lastName", "Durand");
        assertEquals(main.getString(R.string.invite_group_title),
                ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(main.getString(R.string.invite_group_content, "Anne Durand", "Famille Martin"),
                ((TextView) main.findViewById(R.id.content)).getText().toString());
        // Answering yes makes Jeanne a member: her subscription's access goes from 0 to 2, and the
        // group's wall for id 40 comes on top.
        main.findViewById(R.id.tv_yes).performClick();
        GroupMurFragment wall = waitForTop(main, GroupMurFragment.class);
        assertEquals(40, wall.getArguments().getInt("groupID"));
        assertEquals(2, server.records("groups/40/subscribers").get(0).get("access"));
    }
}
