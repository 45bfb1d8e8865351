/*
 * Checks a report on the wall as seen by Jeanne. An administrator changes its status through
 * ChangeStatusDialog, while a member can only view it. The status also shows when the report is
 * opened from a notification, and the comments dialog loads older comments on demand. jeanne() and
 * report() seed the server with the account and with Paul's report and comments, and openReport()
 * goes from the home screen to the report's detail. Assertions read both the detail screen and the
 * server's publication record, where status 4 shows as Non-traités and 1 as Traités.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.mur.ChangeStatusDialog;
import fr.elnobex.naturapass.fragments.mur.MurFragment;
import fr.elnobex.naturapass.fragments.mur.NotificationFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A report seen on the wall: its processing status, which administrators change, and its comments. */
@RunWith(RobolectricTestRunner.class)
public class ReportStatusTest extends ReportScreens {

    /** Jeanne's account, administrator or not. */
    private Object jeanne(boolean admin) throws Exception {
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("email", "jeanne@exemple.fr");
        // The password is stored as the SHA-1 hash of passwordKey() followed by secret1.
        user.put("password", sha1(passwordKey() + "secret1"));
        user.put("firstname", "Jeanne");
        user.put("lastname", "Martin");
        // isAdmin decides whether the status dialog offers its validate button, as the admin and
        // member tests show.
        user.put("isAdmin", admin);
        return server.addUser(user);
    }

    /** A report of Paul, not processed yet, shared with all members, with comments. */
    private Object report(int comments) {
        Object paul = addPaul();
        Map<String, Object> owner = new LinkedHashMap<String, Object>();
        owner.put("id", paul);
        owner.put("firstname", "Paul");
        owner.put("lastname", "Martin");
        Map<String, Object> report = new LinkedHashMap<String, Object>();
        report.put("content", "Dépôt près de l'entrée");
        report.put("type", 3);
        // Status 4 is the starting value, which the detail shows as Non-traités.
        report.put("status", 4);
        report.put("sharing", Collections.singletonMap("share", "3"));
        report.put("owner", owner);
        Object id = server.put("v2/publications", report);
        // Comments are numbered from 1, so report(7) adds Commentaire 1 to Commentaire 7 and
        // report(0) adds none.
        for (int i = 1; i <= comments; i++) {
            Map<String, Object> comment = new LinkedHashMap<String, Object>();
            comment.put("content", "Commentaire " + i);
            comment.put("owner", owner);
            server.put("v2/publications/" + id + "/comments", comment);
        }
        return id;
    }

    private Object addPaul() {
        Map<String, Object> paul = new LinkedHashMap<String, Object>();
        paul.put("email", "paul@exemple.fr");
        paul.put("firstname", "Paul");
        paul.put("lastname", "Martin");
        // Paul is given no password because he only owns the report and its comments.
        return server.addUser(paul);
    }

    /** The wall from the home screen, then the report's detail. */
    private static PostDetaiFragment openReport(MainActivity main) throws Exception {
        main.findViewById(R.id.mur_layout).performClick();
        MurFragment wall = waitForTop(main, MurFragment.class);
        final ListView list = ((PullToRefreshListView) view(wall, R.id.listView)).getRefreshableView();
        // The wall's list starts with header rows, so this waits for a row past them and clicks
        // the first real one.
        waitFor(() -> list.getCount() > list.getHeaderViewsCount());
        row(list, list.getHeaderViewsCount()).performClick();
        final PostDetaiFragment detail = waitForTop(main, PostDetaiFragment.class);
        // The detail counts as ready once its status row is visible.
        waitFor(() -> view(detail, R.id.layout_status).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static String status(PostDetaiFragment detail) {
        return ((TextView) view(detail, R.id.status_tv)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void anAdministratorChangesTheStatusOfAReport() throws Exception {
        jeanne(true);
        Object id = report(0);
        MainActivity main = logIn();
        PostDetaiFragment detail = openReport(main);
        assertEquals("Non-traités", status(detail));

        click(detail, R.id.layout_status);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ChangeStatusDialog);
        // Picks the processed option and then validates, and the dialog closes once the change is
        // done.
        dialog.findViewById(R.id.traite_layout).performClick();
        dialog.findViewById(R.id.valider_layout).performClick();
        waitFor(() -> !dialog.isShowing());

        assertEquals("Traités", status(detail));
        // The server record now holds status 1; String.valueOf makes the check work whatever
        // number type the record holds.
        assertEquals("1", String.valueOf(server.records("v2/publications").get(0).get("status")));
    }

    @Test
    public void aReportOpenedFromItsNotificationShowsItsStatus() throws Exception {
        jeanne(true);
        Object id = report(0);
        // The record is set to status 1 directly, so the detail must show Traités without any
        // dialog.
        server.records("v2/publications").get(0).put("status", 1);
        Map<String, Object> notification = new LinkedHashMap<String, Object>();
        notification.put("type", "publication.commented");
        // object_id holds the report's id as a string, and tapping the notification opens that
        // report.
        notification.put("object_id", String.valueOf(id));
        notification.put("content", "Paul a commenté votre signalement");
        notification.put("updated", "2026-12-01T10:00:00+0100");
        notification.put("sender", Collections.singletonMap("firstname", "Paul"));
        server.put("v2/user/notifications", notification);
        MainActivity main = logIn();

        main.findViewById(R.id.notification_layout).performClick();
        final ListView list = (ListView) view(waitForTop(main, NotificationFragment.class), R.id.lv_notifications);
        waitFor(() -> list.getAdapter().getCount() == 1);
        tap(list, 0);
        PostDetaiFragment detail = waitForTop(main, PostDetaiFragment.class);
        // Waits for the report to finish loading before its status is read.
        waitForBackgroundWork();
        assertEquals(View.VISIBLE, view(detail, R.id.layout_status).getVisibility());
        assertEquals("Traités", status(detail));
    }

    @Test
    public void aMemberOnlySeesTheStatus() throws Exception {
        jeanne(false);
        report(0);
        MainActivity main = logIn();
        click(openReport(main), R.id.layout_status);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without admin rights the validate button is hidden, so picking an option and then
        // closing leaves the server status at 4.
        assertEquals(View.GONE, dialog.findViewById(R.id.valider_layout).getVisibility());
        dialog.findViewById(R.id.traite_layout).performClick();
        dialog.findViewById(R.id.fermer_layout).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("4", String.valueOf(server.records("v2/publications").get(0).get("status")));
    }

    @Test
    public void theCommentsOfAReportAreShownAndTheOlderOnesLoaded() throws Exception {
        jeanne(false);
        report(7);
        MainActivity main = logIn();
        click(openReport(main), R.id.bottom_text_layout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        final ListView comments = (ListView) dialog.findViewById(R.id.comment_lv);
        // Of the 7 comments, the dialog first shows 5 below one header row.
        assertEquals(1, comments.getHeaderViewsCount());
        assertEquals(5, comments.getCount() - 1);

        // Clicking the header loads the older comments and removes the header, leaving all 7 rows.
        row(comments, 0).performClick();
        waitFor(() -> comments.getHeaderViewsCount() == 0);
        assertEquals(7, comments.getCount());
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < comments.getCount(); i++) {
            // Each row is built through the adapter with no recycled view, so every position is
            // read and not only the children laid out.
            shown.add(((TextView) comments.getAdapter().getView(i, null, comments).findViewById(R.id.desc_tv)).getText().toString());
        }
        // Commentaire 1, the first one added, appears only after the older comments have been
        // loaded.
        assertTrue(shown.contains("Commentaire 1"));
    }
}
