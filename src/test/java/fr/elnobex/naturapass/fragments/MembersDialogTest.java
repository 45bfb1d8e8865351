/*
 * Tests the members dialog opened from an agenda's row on the user's agendas screen. Each test
 * seeds the fake server with accounts, friendships and one agenda whose subscribers carry an
 * access level, logs in, opens the agendas list from the dashboard and taps the row's members
 * count. The tests check which subscribers are listed and that tapping a member's add area posts a
 * friendship request and shows the confirmation alert. They also check that an error toast appears
 * when the request fails and when the members cannot be loaded.
 */
package fr.elnobex.naturapass.fragments;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.chasses.MesChasseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The members of an agenda, from its row in the user's agendas: who they are, and a friend request. */
@RunWith(RobolectricTestRunner.class)
public class MembersDialogTest extends FriendsHarness {

    /** An agenda from in 10 days to the next day, its members with their access (0 invited, 1 asking, 2 member, 3 admin). */
    private void agenda(Object... membersAndAccess) {
        // Both dates are taken from the current time, so the agenda always lies ahead. The offsets
        // are days times 24*3600*1000L: for example 10 days is 864000000 ms, and the long factor
        // makes the product a long.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.FRENCH);
        Map<String, Object> lounge = new LinkedHashMap<String, Object>();
        lounge.put("name", "Battue de Sancerre");
        lounge.put("access", 2);
        // The first value passed is taken as the owner, so callers list the owner first, in each
        // test with access 3.
        lounge.put("owner", membersAndAccess[0]);
        lounge.put("loungetag", "battue-de-sancerre");
        lounge.put("meetingDate", format.format(new Date(System.currentTimeMillis() + 10 * 24 * 3600 * 1000L)));
        lounge.put("endDate", format.format(new Date(System.currentTimeMillis() + 11 * 24 * 3600 * 1000L)));
        // The id the server gives the new lounge builds the path of its subscribers collection.
        Object id = server.put("lounges", lounge);
        // The values are read in pairs of user and access: (anne, 3, paul, 2) gives two
        // subscribers. An odd count runs past the array's end on i + 1 and throws.
        for (int i = 0; i < membersAndAccess.length; i += 2) {
            Map<String, Object> member = new LinkedHashMap<String, Object>();
            // Only the user's id is nested under "user"; the rest of the account is left to the
            // server.
            member.put("user", java.util.Collections.singletonMap("id", membersAndAccess[i]));
            member.put("access", membersAndAccess[i + 1]);
            server.put("lounges/" + id + "/subscribers", member);
        }
    }

    /** The user's agendas from the dashboard: the agenda's row. */
    private static android.view.View agendaRow(MainActivity main) throws Exception {
        // Goes from the dashboard to the agendas screen, then finds the row by the agenda's name
        // in the ListView held inside the pull-to-refresh list.
        click(main, R.id.agenda_layout);
        MesChasseFragment agendas = waitForScreen(main, MesChasseFragment.class);
        return row(((PullToRefreshListView) agendas.getView().findViewById(R.id.listView)).getRefreshableView(), "Battue de Sancerre");
    }

    /** The members of the agenda, from its row. */
    private static MembersDialog openMembers(android.view.View agendaRow) throws Exception {
        // The tap starts loading the members, so the dialog is looked for only after loading()
        // turns false.
        agendaRow.findViewById(R.id.members_tv).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !loading();
            }
        });
        // The shown dialogs are scanned rather than the latest one, because an alert may come
        // after the members dialog. The third test gets the dialog back even after it has closed,
        // so a closed dialog is still found here.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MembersDialog) {
                return (MembersDialog) dialog;
            }
        }
        return null;
    }

    /**
     * A RecyclerView under Robolectric has no view holders until it is measured and laid out. The
     * 1000 by 2000 layout gives room for the rows the tests read, so the lookup by position can
     * find them.
     */
    private static RecyclerView.ViewHolder member(MembersDialog dialog, int position) {
        RecyclerView members = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        members.measure(0, 0);
        members.layout(0, 0, 1000, 2000);
        return members.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void theMembersShowAndOneIsAskedForHisFriendship() throws Exception {
        // Anne (admin), Paul and Marc (members) make the three listed. Luc (asking, 1) and Zoe
        // (invited, 0) are left out. Marc is the only listed member who is not yet Anne's friend.
        Object anne = account("Anne", "Durand");
        Object paul = account("Paul", "Martin");
        Object marc = account("Marc", "Petit");
        friendship(anne, paul, "accepted");
        agenda(anne, 3, paul, 2, marc, 2, account("Luc", "Bernard"), 1, account("Zoe", "Blanc"), 0);
        MainActivity main = logIn("Anne");
        MembersDialog dialog = openMembers(agendaRow(main));

        // Those invited or asking are not members yet.
        RecyclerView members = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        // The list counts 3 here: Anne, Paul and Marc, with Marc at position 2.
        assertEquals(3, members.getAdapter().getItemCount());
        assertEquals("Marc Petit", ((TextView) member(dialog, 2).itemView.findViewById(R.id.username_tv)).getText().toString());
        member(dialog, 2).itemView.findViewById(R.id.ajouter_layout).performClick();

        // The latest alert may be a progress dialog, which is also an AlertDialog, so the wait
        // goes on until a plain alert is showing.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog alert = ShadowAlertDialog.getLatestAlertDialog();
                return alert != null && !(alert instanceof android.app.ProgressDialog) && alert.isShowing();
            }
        });
        assertEquals(main.getString(R.string.add_friend_alert),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Index 0 is the Anne–Paul friendship seeded above, so the request just made is index 1,
        // from Anne to Marc and still asked.
        Map<String, Object> asked = server.records("friendships").get(1);
        assertEquals(anne, asked.get("user_id"));
        assertEquals(marc, asked.get("friend_id"));
        assertEquals("asked", asked.get("state"));
    }

    @Test
    public void aFailedRequestSaysSo() throws Exception {
        Object anne = account("Anne", "Durand");
        Object paul = account("Paul", "Martin");
        friendship(anne, paul, "accepted");
        agenda(anne, 3, paul, 2);
        MainActivity main = logIn("Anne");
        MembersDialog dialog = openMembers(agendaRow(main));

        // Position 1 is Paul, who is already Anne's accepted friend; the request made from his row
        // is expected to end in the common error toast.
        member(dialog, 1).itemView.findViewById(R.id.ajouter_layout).performClick();
        waitForToast(main.getString(R.string.common_request_error));
    }

    @Test
    public void whenTheMembersCannotBeHadTheDialogClosesWithAnError() throws Exception {
        Object anne = account("Anne", "Durand");
        agenda(anne, 3, account("Paul", "Martin"), 2);
        MainActivity main = logIn("Anne");
        // The row is fetched before maintenance is turned on, so only the members request meets
        // the server's maintenance answer.
        android.view.View agenda = agendaRow(main);
        server.setMaintenance(true);
        MembersDialog dialog = openMembers(agenda);

        waitForToast(main.getString(R.string.common_request_error));
        // On failure the dialog closes itself and the agendas screen stays on top, with no other
        // screen opened.
        assertFalse(dialog.isShowing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MesChasseFragment);
    }
}
