/*
 * Robolectric tests of an agenda's settings: the settings bar's list of the agendas the user is
 * in, the notification choices by e-mail and on the phone, and an admin making a member admin.
 * Choices are made in single-choice dialogs through choose(). The test then checks both the screen
 * and the subscriber record the server keeps.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fr.elnobex.naturapass.R;

import static org.junit.Assert.assertEquals;
/** An agenda's settings: the user's notifications by e-mail and on the phone, and its admins. */
@RunWith(RobolectricTestRunner.class)
public class AgendaSettingsTest extends ChassesHarness {

    /** Picks the choice at index in the single-choice list the last tap opened. */
    private void choose(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }

    @Test
    public void theSettingsTabListsTheAgendasTheUserIsIn() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        // Marie is a member of the first agenda and only invited (access 0) to the second, and she
        // owns the third.
        subscriber(agenda("Battue du samedi", 2, paul), marie, 2);
        subscriber(agenda("Messe du souvenir", 2, paul), marie, 0);
        agenda("Repas de famille", 1, marie);

        MesChasseFragment mine = openAgendas();
        // The agendas load in the background, so the test waits for them before opening the
        // settings bar.
        waitForBackgroundWork();
        click(mine, R.id.chasse_bar_setting);
        ListView agendas = (ListView) screen(ChasseCommonSettings.class).getView().findViewById(R.id.listView);
        // Two agendas are listed, since the invitation is left out, and the one Marie owns comes
        // second.
        assertEquals(2, agendas.getAdapter().getCount());
        assertEquals("Repas de famille", rowText(agendas, 1, R.id.name_tv));
    }

    @Test
    public void theUserChoosesHisNotificationsThenItsAdminMakesAMemberAdmin() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object jean = addUser("jean@exemple.fr", "secret1", "Jean");
        // The server offers two e-mail choices, values 1 and 2, each with a label. mailable holds
        // the chosen value.
        server.put("lounges/settings/email", map("val", 1, "label", "À chaque nouvelle activité"));
        server.put("lounges/settings/email", map("val", 2, "label", "Une fois par jour"));
        Object samedi = agenda("Battue du samedi", 2, marie);
        // Marie starts with mailable 1 and wanted 1. The screen must show the label of value 1 and
        // entry 1 of group_mobile_value.
        subscriberOf(samedi, marie).put("mailable", 1);
        subscriberOf(samedi, marie).put("wanted", 1);
        subscriber(samedi, jean, 2);

        MesChasseFragment mine = openAgendas();
        row(pullList(mine, R.id.listView), 0).findViewById(R.id.enter_chasse_layout).performClick();
        click(screen(ChasseMurFragment.class), R.id.chasse_tab_setting);
        ChasseSettings settings = screen(ChasseSettings.class);

        click(settings, R.id.notification_layout);
        AgendaNotificationFragment notifications = screen(AgendaNotificationFragment.class);
        TextView email = (TextView) notifications.getView().findViewById(R.id.email_value);
        TextView mobile = (TextView) notifications.getView().findViewById(R.id.mobile_value);
        waitFor(() -> email.getText().toString().equals("À chaque nouvelle activité"));
        assertEquals(app.getResources().getStringArray(R.array.group_mobile_value)[1], mobile.getText().toString());
        click(notifications, R.id.select_email_value);
        // Index 1 picks the second e-mail choice, so mailable becomes 2 and its label shows.
        choose(1);
        waitFor(() -> email.getText().toString().equals("Une fois par jour"));
        assertEquals(2, number(subscriberOf(samedi, marie).get("mailable")));
        click(notifications, R.id.select_mobile_value);
        // Index 0 sets wanted to 0 and shows entry 0 of group_mobile_value.
        choose(0);
        waitFor(() -> mobile.getText().toString().equals(app.getResources().getStringArray(R.array.group_mobile_value)[0]));
        assertEquals(0, number(subscriberOf(samedi, marie).get("wanted")));

        main.onBackPressed();
        click(screen(ChasseSettings.class), R.id.admin_layout);
        ChasseAdminBannirManagement admins = screen(ChasseAdminBannirManagement.class);
        ListView people = (ListView) admins.getView().findViewById(R.id.listView);
        assertEquals("Jean Martin", rowText(people, 0, R.id.username_tv));
        // Tapping Jean's row makes him admin: his access goes from 2 to 3, and then his row's
        // check box is selected.
        people.performItemClick(row(people, 0), 0, 0);
        waitFor(() -> loungeAccessOf(samedi, jean) == 3);
        waitFor(() -> row(people, 0).findViewById(R.id.check_box).isSelected());
    }
}
