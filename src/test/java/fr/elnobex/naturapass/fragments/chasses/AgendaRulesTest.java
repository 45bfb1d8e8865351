/*
 * Robolectric tests of the rules that agendas follow: the allow flags that hide the wall and lock
 * the chat, the way joining depends on access, leaving an agenda, logging in again when the
 * session has expired, and the maintenance screen. Some tests change the server's state while a
 * screen is open, such as the chat flag or the maintenance switch, and then check how the app
 * responds to the server's answer.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.DashboardFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The rules the agendas' jobs rest on: their limits, their access, leaving one, an expired session, maintenance. */
@RunWith(RobolectricTestRunner.class)
public class AgendaRulesTest extends ChassesHarness {

    @Test
    public void membersSeeTheWallAndWriteInTheChatOnlyAsTheAgendaAllows() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        // allow_show 0 and allow_add 0 override the agenda() defaults of 1, so a plain member
        // neither sees the wall's publications nor gets the add button.
        Object samedi = agenda("Battue du samedi", 2, paul, "allow_show", 0, "allow_add", 0);
        subscriber(samedi, marie, 2);

        MesChasseFragment mine = openAgendas();
        row(pullList(mine, R.id.listView), 0).findViewById(R.id.enter_chasse_layout).performClick();
        ChasseMurFragment wall = screen(ChasseMurFragment.class);
        TextView noData = (TextView) wall.getView().findViewById(R.id.no_data_tv);
        // The admin-only message appears only after loading, so the test waits for it before
        // checking its text.
        waitFor(() -> noData.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.chasse_mur_admin_only), noData.getText().toString());
        assertEquals(View.GONE, wall.getView().findViewById(R.id.btn_add_new_publication).getVisibility());
        // Marie is a plain member (access 2), so the admin's members tab stays hidden.
        assertEquals(View.GONE, wall.getView().findViewById(R.id.chasse_tab_member).getVisibility());

        click(wall, R.id.chasse_tab_chat);
        ChasseDiscussionFragment chat = screen(ChasseDiscussionFragment.class);
        EditText field = (EditText) chat.getView().findViewById(R.id.comment_ediitext);
        // Its admin keeps the chat to the admins while Marie is in it
        request("paul@exemple.fr", "PUT", "v2/hunts/" + samedi + "/allowaddshowchat", "{\"allow_add_chat\":0}");
        field.setText("Bonjour");
        click(chat, R.id.btn_messenger_send);
        // The refusal shows a toast, disables the field, and leaves no message on the server.
        waitFor(() -> app.getString(R.string.chasse_discussion_limit_chat).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(field.isEnabled());
        assertEquals(0, server.records("lounges/messages").size());
    }

    @Test
    public void aSemiPrivateAgendaWaitsForItsAdminAPrivateOneIsNotListedAndAMemberMayLeaveOne() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        Object samedi = agenda("Battue du samedi", 2, paul);
        subscriber(samedi, marie, 2);
        // Access 1 makes this agenda semi-private; the next one, at access 0, is private and must
        // not be listed.
        Object bois = agenda("Battue des bois", 1, paul);
        agenda("Battue privée", 0, paul);

        MesChasseFragment mine = openAgendas();
        click(mine, R.id.chasse_bar_all);
        TousLesChasseFragment all = screen(TousLesChasseFragment.class);
        ListView allList = pullList(all, R.id.tousListView);
        // Two rows are expected: the public agenda Marie is in and the semi-private one.
        waitFor(() -> items(allList) == 2);
        assertEquals("Battue des bois", rowText(allList, 1, R.id.chassename_tv));
        row(allList, 1).findViewById(R.id.join_lounge_layout).performClick();
        // Joining a semi-private agenda shows an alert. Marie is left asking (access 1) and her
        // row reads as waiting for the admin.
        assertEquals(app.getString(R.string.join_alert_semi_prive), ok());
        assertEquals(1, loungeAccessOf(bois, marie));
        assertEquals(app.getString(R.string.tous_access_1_text), rowText(allList, 1, R.id.rejoin_tv));

        click(all, R.id.chasse_bar_mine);
        ListView myList = pullList(screen(MesChasseFragment.class), R.id.listView);
        // Leaving needs the OK on the confirmation. After that her subscription is gone (-1) and
        // the empty message shows.
        row(myList, 0).findViewById(R.id.leave_chasse_layout).performClick();
        ok();
        waitFor(() -> items(myList) == 0);
        assertEquals(-1, loungeAccessOf(samedi, marie));
        assertEquals(app.getString(R.string.empty_mes_chasses), ((TextView) mine.getView().findViewById(R.id.no_data)).getText().toString());
    }

    @Test
    public void anExpiredSessionLogsInAgainAndMaintenanceOpensItsScreen() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        agenda("Battue du samedi", 2, marie);
        // Saved credentials come with a session id the server does not know. The password is saved
        // as the SHA-1 of passwordKey() followed by the password.
        PreferenceManager.saveLogin(true, app);
        PreferenceManager.setLoginUserName("marie@exemple.fr", app);
        PreferenceManager.setLoginPassword(sha1(passwordKey() + "secret1"), app);
        PreferenceManager.setSessionID("expiree", app);

        MesChasseFragment mine = openAgendas();
        assertEquals("Battue du samedi", rowText(pullList(mine, R.id.listView), 0, R.id.chassename_tv));
        // The list still loads, and the stored session id has been replaced, so the app logged in
        // again with the saved credentials.
        assertFalse("expiree".equals(PreferenceManager.getSessionID(app)));

        main.onBackPressed();
        // With maintenance switched on, tapping the agendas tile must start MaintenanceActivity
        // instead of the list.
        server.setMaintenance(true);
        click(screen(DashboardFragment.class), R.id.agenda_layout);
        assertEquals(MaintenanceActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
    }
}
