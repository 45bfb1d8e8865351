/*
 * Robolectric tests of the agenda lists reached from the agendas tile: current agendas, past ones,
 * all agendas with joining, and invitations that are accepted with a participation or refused.
 * Each test seeds agendas whose dates, access and subscriptions place them in a given list. It
 * then checks the rows and the access the server records after each tap.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.elnobex.naturapass.R;

import static org.junit.Assert.assertEquals;

/** My agendas, the past ones, all agendas and joining one, the invitations accepted or refused. */
@RunWith(RobolectricTestRunner.class)
public class AgendaListsTest extends ChassesHarness {

    @Test
    public void myAgendasThePastOnesThenAllAgendasWhereOneIsJoined() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        // The meeting date is kept so the row can be compared with it after shown() converts it
        // from Paris time to the phone's time.
        String meeting = date(3);
        Object samedi = agenda("Battue du samedi", 2, paul, "meetingDate", meeting);
        subscriber(samedi, marie, 2, "participation", 1);
        // A meeting 30 days back that ended 29 days back puts this agenda in the history and keeps
        // it out of the current list.
        Object passee = agenda("Battue de l'hiver", 2, paul, "meetingDate", date(-30), "endDate", date(-29));
        subscriber(passee, marie, 2);
        // Marie is not subscribed to this agenda, so all agendas offers to join it.
        Object bois = agenda("Battue des bois", 2, paul);

        MesChasseFragment mine = openAgendas();
        ListView myList = pullList(mine, R.id.listView);
        assertEquals("Battue du samedi", rowText(myList, 0, R.id.chassename_tv));
        // A count of 1 shows that the past agenda is left out of the current list.
        assertEquals(1, items(myList));
        assertEquals(shown(meeting), rowText(myList, 0, R.id.meet_date_tv));

        click(mine, R.id.chasse_bar_history);
        MesChasseHistoryFragment history = screen(MesChasseHistoryFragment.class);
        ListView pastList = pullList(history, R.id.listView);
        assertEquals("Battue de l'hiver", rowText(pastList, 0, R.id.chassename_tv));
        assertEquals(1, items(pastList));

        click(history, R.id.chasse_bar_all);
        TousLesChasseFragment all = screen(TousLesChasseFragment.class);
        ListView allList = pullList(all, R.id.tousListView);
        // The three public agendas are listed, with the one to join at index 2. Row 0, an agenda
        // Marie is in, already reads joined.
        assertEquals("Battue des bois", rowText(allList, 2, R.id.chassename_tv));
        assertEquals(app.getString(R.string.joined), rowText(allList, 0, R.id.rejoin_tv));
        row(allList, 2).findViewById(R.id.join_lounge_layout).performClick();

        assertEquals(app.getString(R.string.joined_alert_text, "Battue des bois"), alert());
        // Joining a public agenda makes Marie a member at once (access 2), and her row switches to
        // joined.
        assertEquals(2, loungeAccessOf(bois, marie));
        assertEquals(app.getString(R.string.joined), rowText(allList, 2, R.id.rejoin_tv));

        // Opened again, all agendas shows its saved list, then the server's: each agenda once
        click(all, R.id.chasse_bar_mine);
        click(screen(MesChasseFragment.class), R.id.chasse_bar_all);
        TousLesChasseFragment allAgain = screen(TousLesChasseFragment.class);
        // The saved list and then the server's both load, and each of the three agendas must
        // appear once.
        waitForBackgroundWorkBeforeTheMainThread();
        assertEquals(3, items(pullList(allAgain, R.id.tousListView)));
    }

    @Test
    public void invitationsAreAcceptedWithTheParticipationOrRefused() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        // Both agendas are private (access 0), with Marie subscribed at access 0, which makes each
        // an invitation.
        Object samedi = agenda("Battue du samedi", 0, paul);
        subscriber(samedi, marie, 0);
        Object dimanche = agenda("Battue du dimanche", 0, paul);
        subscriber(dimanche, marie, 0);

        click(openAgendas(), R.id.chasse_bar_invite);
        ChasseAcceptInviteFragment invitations = screen(ChasseAcceptInviteFragment.class);
        ListView list = pullList(invitations, R.id.listView);
        assertEquals("Battue du dimanche", rowText(list, 1, R.id.chassename_tv));
        // Refusing removes her subscription, so the row leaves the list and loungeAccessOf gives
        // -1.
        row(list, 1).findViewById(R.id.rl_refuser).performClick();
        waitFor(() -> items(list) == 1);
        assertEquals(-1, loungeAccessOf(dimanche, marie));

        // Accepting makes her a member (access 2) and opens the participation choice.
        row(list, 0).findViewById(R.id.rl_valider).performClick();
        MesParticipateFragment participation = screen(MesParticipateFragment.class);
        assertEquals(2, loungeAccessOf(samedi, marie));
        click(participation, R.id.perhap_participate);
        ((android.widget.EditText) participation.getView().findViewById(R.id.comment_edt)).setText("Sans doute en retard");
        click(participation, R.id.btn_suivant);
        // The server's record is read only after the participation screen has closed, once the
        // choice has been sent.
        waitFor(() -> !participation.isAdded());
        // The perhaps choice is stored as participation 2, and the comment is kept as
        // publicComment.
        assertEquals(2, number(subscriberOf(samedi, marie).get("participation")));
        assertEquals("Sans doute en retard", subscriberOf(samedi, marie).get("publicComment"));
    }
}
