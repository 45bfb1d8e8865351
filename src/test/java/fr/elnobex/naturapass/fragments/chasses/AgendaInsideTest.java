/*
 * Robolectric tests that walk the agenda screens reached from the dashboard's agendas tile. They
 * cover the wall, map, chat and information tabs for a plain member, a chat message sent offline
 * and sent later by a sync, and the members, settings and editing screens for an admin. Each test
 * seeds the harness's server with users, one agenda and its subscribers, moves through the screens
 * by clicks, then checks both what the views show and what the server recorded.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.syncadapter.SyncHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Inside an agenda: its wall, its map, its chat and its information, for a member and for its admin. */
@RunWith(RobolectricTestRunner.class)
public class AgendaInsideTest extends ChassesHarness {

    /** The map a map tab shows. */
    private static GoogleMap mapOf(ChasseMapFragment screen) {
        // getMapAsync hands the map over in a callback, so the reference holds it until the main
        // looper is idled and the callback has run; without the idle, get() would return null.
        AtomicReference<GoogleMap> map = new AtomicReference<GoogleMap>();
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(map::set);
        shadowOf(Looper.getMainLooper()).idle();
        return map.get();
    }

    /** A publication of the owner, geolocated, shared with the agendas given ("[id]" as the upload sends them). */
    private Object publication(Object owner, String content, String hunts) {
        // The geolocation gives the publication a place on the map. The hunts value is sent as
        // text, so "[]" makes a publication shared with no agenda.
        return server.put("v2/publications", map("content", content, "owner", map("id", owner), "sharing", map("share", "1"),
                "hunts", hunts, "geolocation", map("latitude", "47.34", "longitude", "2.85", "address", "Bois de Charnes")));
    }

    @Test
    public void aMemberSeesItsWallMapAndChatThenItsInformationWhereHeChangesHisParticipation() throws Exception {
        // Participation values give one person in each state: Marie 1 (participating), Jean 2
        // (perhaps) and the non-member Henri 0 (not participating). The info tab later counts
        // these as 1, 1 and 1.
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        Object jean = addUser("jean@exemple.fr", "secret1", "Jean");
        // Paul owns this public agenda (access 2), so agenda() subscribes him with access 3, and
        // Marie at access 2 is a plain member.
        Object samedi = agenda("Battue du samedi", 2, paul);
        subscriber(samedi, marie, 2, "participation", 1);
        subscriber(samedi, jean, 2, "participation", 2);
        server.put("lounges/" + samedi + "/notmembers", map("fullname", "Henri Dupont", "participation", 0));
        publication(paul, "Le rond-point est dégagé", "[" + samedi + "]");
        // This publication is shared with no agenda, so the wall must count one publication, not
        // two.
        publication(paul, "Hors de l'agenda", "[]");
        // Paul posts through the server, so the chat opens with one message that is not Marie's;
        // it shows in desc_tv rather than my_desc_tv.
        request("paul@exemple.fr", "POST", "lounges/" + samedi + "/message", "{\"content\":\"Rendez-vous à 8h\"}");

        MesChasseFragment mine = openAgendas();
        // Row 0 is the only agenda Marie belongs to; its enter layout opens the wall.
        row(pullList(mine, R.id.listView), 0).findViewById(R.id.enter_chasse_layout).performClick();
        ChasseMurFragment wall = screen(ChasseMurFragment.class);
        ListView posts = pullList(wall, R.id.listView);
        assertEquals("Le rond-point est dégagé", rowText(posts, 0, R.id.desc_tv));
        assertEquals(1, items(posts));

        // Opened again from the agendas, the wall shows its saved list, then the server's: each publication once
        main.onBackPressed();
        row(pullList(screen(MesChasseFragment.class), R.id.listView), 0).findViewById(R.id.enter_chasse_layout).performClick();
        ChasseMurFragment wallAgain = screen(ChasseMurFragment.class);
        // The saved list shows first and the server's arrives from background work. Letting both
        // finish means a duplicate would raise the count above 1.
        waitForBackgroundWorkBeforeTheMainThread();
        assertEquals(1, items(pullList(wallAgain, R.id.listView)));

        click(wallAgain, R.id.chasse_tab_map);
        ChasseMapFragment mapTab = screen(ChasseMapFragment.class);
        GoogleMap map = mapOf(mapTab);
        // The markers appear only once the map and the data have loaded, so the test waits for the
        // count instead of asserting it at once.
        waitFor(() -> map.getMarkers().size() == 2);

        click(mapTab, R.id.chasse_tab_chat);
        ChasseDiscussionFragment chat = screen(ChasseDiscussionFragment.class);
        ListView messages = pullList(chat, R.id.discussionListView);
        assertEquals("Rendez-vous à 8h", rowText(messages, 0, R.id.desc_tv));
        ((EditText) chat.getView().findViewById(R.id.comment_ediitext)).setText("J'arrive");
        click(chat, R.id.btn_messenger_send);
        // Marie's own message is appended as row 1 and shown in my_desc_tv. The server keeps it at
        // index 1, after Paul's message.
        waitFor(() -> items(messages) == 2);
        assertEquals("J'arrive", rowText(messages, 1, R.id.my_desc_tv));
        assertEquals("J'arrive", server.records("lounges/messages").get(1).get("content"));
        // Paul posts only after the server reports Marie on this agenda's chat, so his message
        // arrives while her chat is open; it becomes row 2.
        waitFor(() -> server.lounges().isOnChat(samedi));
        request("paul@exemple.fr", "POST", "lounges/" + samedi + "/message", "{\"content\":\"Parfait\"}");
        waitFor(() -> items(messages) == 3);
        assertEquals("Parfait", rowText(messages, 2, R.id.desc_tv));

        click(chat, R.id.chasse_tab_info);
        ChasseNonAdminInfoFragment info = screen(ChasseNonAdminInfoFragment.class);
        TextView participating = (TextView) info.getView().findViewById(R.id.participation_tv);
        // The counts fill in after loading. Marie, Jean and Henri give 1 participating, 1 perhaps
        // and 1 not.
        waitFor(() -> participating.getText().toString().equals("1"));
        assertEquals("1", ((TextView) info.getView().findViewById(R.id.perhap_participation_tv)).getText().toString());
        assertEquals("1", ((TextView) info.getView().findViewById(R.id.non_participation_tv)).getText().toString());
        // Marie chooses not to participate; btn_suivant confirms and returns to the info screen.
        click(info, R.id.my_participation_layout);
        MesParticipateFragment mySay = screen(MesParticipateFragment.class);
        click(mySay, R.id.non_participate_layout);
        click(mySay, R.id.btn_suivant);
        screen(ChasseNonAdminInfoFragment.class);
        // number() reads the value whether it was sent as a number or as text. Marie's change
        // moves the counts from 1 to 0 participating and from 1 to 2 not participating.
        assertEquals(0, number(subscriberOf(samedi, marie).get("participation")));
        waitFor(() -> participating.getText().toString().equals("0"));
        assertEquals("2", ((TextView) info.getView().findViewById(R.id.non_participation_tv)).getText().toString());

        click(info, R.id.chasse_tab_chat);
        ChasseDiscussionFragment chatAgain = screen(ChasseDiscussionFragment.class);
        // Reopened, the chat must hold the three messages once each, not a saved copy added to the
        // server's.
        waitForBackgroundWorkBeforeTheMainThread();
        assertEquals(3, items(pullList(chatAgain, R.id.discussionListView)));
    }

    @Test
    public void offlineAChatMessageWaitsInTheQueueUntilTheSyncSendsIt() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        Object samedi = agenda("Battue du samedi", 2, paul);
        subscriber(samedi, marie, 2);
        MesChasseFragment mine = openAgendas();
        row(pullList(mine, R.id.listView), 0).findViewById(R.id.enter_chasse_layout).performClick();
        click(screen(ChasseMurFragment.class), R.id.chasse_tab_chat);
        ChasseDiscussionFragment chat = screen(ChasseDiscussionFragment.class);
        ListView messages = pullList(chat, R.id.discussionListView);

        // network(false) clears every network and the active one, so the send fails and the
        // message is kept on the phone.
        network(false);
        ((EditText) chat.getView().findViewById(R.id.comment_ediitext)).setText("Pas de réseau au rendez-vous");
        click(chat, R.id.btn_messenger_send);
        assertEquals(app.getString(R.string.send_message_without_network), ShadowToast.getTextOfLatestToast());
        // The message still shows as Marie's own row, although nothing has reached the server.
        assertEquals("Pas de réseau au rendez-vous", rowText(messages, 0, R.id.my_desc_tv));
        assertEquals(0, server.records("lounges/messages").size());

        network(true);
        // Once the network is back, the sync sends the queued message.
        SyncHost.sync(app);
        assertEquals(1, server.records("lounges/messages").size());
        assertEquals("Pas de réseau au rendez-vous", server.records("lounges/messages").get(0).get("content"));
        // A second sync leaves the count at 1, so the queued message is sent only once.
        SyncHost.sync(app);
        assertEquals(1, server.records("lounges/messages").size());
    }

    @Test
    public void itsAdminHasItsMembersTabAndItsInformationLeadsToItsEditing() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object jean = addUser("jean@exemple.fr", "secret1", "Jean");
        // Marie owns this agenda, so agenda() makes her its admin (access 3).
        Object samedi = agenda("Battue du samedi", 2, marie);
        subscriber(samedi, jean, 2, "participation", 1);

        MesChasseFragment mine = openAgendas();
        row(pullList(mine, R.id.listView), 0).findViewById(R.id.enter_chasse_layout).performClick();
        ChasseMurFragment wall = screen(ChasseMurFragment.class);
        // An admin's wall hides the info tab and shows a members tab in its place.
        assertEquals(View.GONE, wall.getView().findViewById(R.id.chasse_tab_info).getVisibility());
        click(wall, R.id.chasse_tab_member);
        ChasseMembersManagement members = screen(ChasseMembersManagement.class);
        ListView memberList = (ListView) members.getView().findViewById(R.id.member_listview);
        // Jean is the only subscriber listed, and participation_tv reads 1 from his participation
        // 1.
        assertEquals("Jean Martin", rowText(memberList, 0, R.id.username_tv));
        assertEquals("1", ((TextView) members.getView().findViewById(R.id.participation_tv)).getText().toString());

        click(members, R.id.chasse_tab_setting);
        ChasseSettings settings = screen(ChasseSettings.class);
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.admin_layout).getVisibility());
        click(settings, R.id.info_layout);
        ChassseInfoFragment info = screen(ChassseInfoFragment.class);
        assertEquals("Battue du samedi", ((TextView) info.getView().findViewById(R.id.chassename_tv)).getText().toString());
        // The expected text formats chasse_info_counts with 2 and 1: two subscribers, Marie and
        // Jean, and one participation, Jean's.
        assertEquals(app.getString(R.string.chasse_info_counts, 2, 1), ((TextView) info.getView().findViewById(R.id.members_tv)).getText().toString());
        click(info, R.id.btn_edit);
        screen(EditChasseMainFragment.class);
    }
}
