/*
 * Robolectric tests that log in, seed publications on the fake server, then drive the wall and its
 * detail screens by clicks and check both the views and the server's stored records. Helpers such
 * as logIn, publish, openWall, waitFor, popup and confirm are inherited from WallScreens. Each
 * test waits for rows or for the expected fragment on top before touching it, because the screens
 * fill in after the clicks. Two routes lead to a detail: the comment button of a row opens
 * PublicationDetail, while clicking the row itself opens PostDetaiFragment.
 */
package fr.elnobex.naturapass.fragments.publication;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.mur.EditListFragment;
import fr.elnobex.naturapass.fragments.mur.LikesAmisFragment;
import fr.elnobex.naturapass.fragments.mur.MurFragment;
import fr.elnobex.naturapass.fragments.mur.WallScreens;
import fr.jaldalia.widget.ExpandableHeightListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A publication's detail from the wall: like, comment, who liked, report, delete, edit. */
@RunWith(RobolectricTestRunner.class)
public class PublicationDetailTest extends WallScreens {

    /**
     * Scans the server's v2/publications records for the one whose id equals the given one and
     * returns null when none matches, for instance after a deletion, so a caller that chains a get
     * on the result would fail there.
     */
    private Map<String, Object> record(Object id) {
        for (Map<String, Object> publication : server.records("v2/publications")) {
            if (publication.get("id").equals(id)) {
                return publication;
            }
        }
        return null;
    }

    /** The wall with count publications, and the detail of the first one (its comment button). */
    private PublicationDetail detailOfFirst(MainActivity main, int count) throws Exception {
        // Waiting for count rows first makes sure row 0 exists before its comment button is
        // clicked.
        ListView list = wallList(openWall(main));
        waitForRows(list, count);
        shownRow(list, 0).findViewById(R.id.publication_comment_layout).performClick();
        return waitForTop(main, PublicationDetail.class);
    }

    @Test
    public void aPublicationIsLikedThenNoMoreAndCommented() throws Exception {
        MainActivity main = logIn();
        Object id = publish(person("Paul", "Durand"), "Belle journée", "3");
        PublicationDetail detail = detailOfFirst(main, 1);
        View view = detail.getView();

        // The like button toggles: the first click adds the user to the likers and the second
        // removes them. Each server check runs only after the counter on screen has changed.
        view.findViewById(R.id.like_layout).performClick();
        waitFor(() -> "1".equals(text(view, R.id.total_likes_tv)));
        assertEquals(1, ((List<?>) record(id).get("likers")).size());
        view.findViewById(R.id.like_layout).performClick();
        waitFor(() -> "0".equals(text(view, R.id.total_likes_tv)));
        assertTrue(((List<?>) record(id).get("likers")).isEmpty());

        ((EditText) view.findViewById(R.id.comment_ediitext)).setText("Très belle photo");
        view.findViewById(R.id.envoyer_tv).performClick();
        ExpandableHeightListView comments = (ExpandableHeightListView) view.findViewById(R.id.commentListView);
        waitForRows(comments, 1);
        assertEquals("Très belle photo", text(row(comments, 0), R.id.desc_tv));
        assertEquals("1", text(view, R.id.total_comments_tv));
        // The server keeps comment content in emoji-encoded form, so the expected value goes
        // through the same encoder.
        assertEquals(EmojiTextUtils.encodeEmoji("Très belle photo"), server.records("v2/publications/" + id + "/comments").get(0).get("content"));

        // My comment: its menu deletes it
        shownRow(comments, 0).findViewById(R.id.rl_setting_button).performClick();
        // The row's settings menu offers deletion for the user's own comment; confirm answers the
        // dialog and returns its message, which is checked against the delete-comment string.
        popup().findViewById(R.id.rl_supprimer).performClick();
        assertEquals(main.getString(R.string.delete_comment), confirm());
        waitFor(() -> server.records("v2/publications/" + id + "/comments").isEmpty());
        waitFor(() -> "0".equals(text(view, R.id.total_comments_tv)));
    }

    @Test
    public void theLikesOpenTheListOfWhoLikedAndTheirWall() throws Exception {
        MainActivity main = logIn();
        Object paul = person("Paul", "Durand");
        // My publication is published before the other one, and the wall lists it second, at row
        // 1.
        Object id = publish(me, "Ma publication", "3");
        List<Object> likers = new ArrayList<Object>();
        likers.add(paul);
        // Setting the likers straight on the server record gives the publication one liker without
        // any like request from the app.
        record(id).put("likers", likers);
        publish(paul, "Publication de Paul", "3");
        ListView wall = wallList(openWall(main));
        waitForRows(wall, 2);
        assertEquals("1", text(row(wall, 1), R.id.total_likes_tv));

        // Clicking a row's likes counter opens the list of likers, and clicking a liker opens that
        // person's wall, which holds just their one publication.
        shownRow(wall, 1).findViewById(R.id.total_likes_tv).performClick();
        LikesAmisFragment likes = waitForTop(main, LikesAmisFragment.class);
        ExpandableHeightListView people = (ExpandableHeightListView) likes.getView().findViewById(R.id.lst_amis);
        waitForRows(people, 1);
        assertEquals("Paul Durand", text(row(people, 0), R.id.title));

        people.performItemClick(shownRow(people, 0), 0, 0);
        FriendMurFragment hisWall = waitForTop(main, FriendMurFragment.class);
        assertEquals("Paul Durand", text(hisWall.getView(), R.id.username_tv));
        ListView his = wallList(hisWall);
        waitForRows(his, 1);
        assertEquals("Publication de Paul", text(row(his, 0), R.id.desc_tv));
    }

    @Test
    public void anotherOnesPublicationIsReportedNotDeleted() throws Exception {
        MainActivity main = logIn();
        Object id = publish(person("Paul", "Durand"), "Publication douteuse", "3");
        ListView list = wallList(openWall(main));
        waitForRows(list, 1);
        // Clicking the whole row, not its comment button, opens PostDetaiFragment.
        shownRow(list, 0).performClick();
        PostDetaiFragment detail = waitForTop(main, PostDetaiFragment.class);
        waitFor(() -> "Publication douteuse".equals(text(detail.getView(), R.id.desc_tv)));

        detail.getView().findViewById(R.id.rl_setting_button).performClick();
        View menu = popup();
        // For someone else's publication the menu hides deletion and offers the report action
        // instead.
        assertEquals(View.GONE, menu.findViewById(R.id.rl_supprimer).getVisibility());
        menu.findViewById(R.id.rl_sigaler).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.signaler_content)).setText("Propos injurieux");
        report.findViewById(R.id.valider_layout).performClick();
        // The report goes to the publications/{id}/signal records, not under v2, with the typed
        // text nested as explanation inside a publication object.
        waitFor(() -> !server.records("publications/" + id + "/signal").isEmpty());
        assertEquals("Propos injurieux",
                ((Map<?, ?>) server.records("publications/" + id + "/signal").get(0).get("publication")).get("explanation"));
        // Once the publication is reported, the detail hides its settings button.
        waitFor(() -> detail.getView().findViewById(R.id.rl_setting_button).getVisibility() == View.GONE);
    }

    @Test
    public void myPublicationIsDeletedFromItsDetailAndLeavesTheWall() throws Exception {
        MainActivity main = logIn();
        publish(me, "A supprimer", "3");
        Object kept = publish(me, "A garder", "3");
        ListView list = wallList(openWall(main));
        waitForRows(list, 2);
        // Row 1 holds the earlier publication, the one to delete; for the user's own publication
        // the menu hides the report action.
        shownRow(list, 1).performClick();
        PostDetaiFragment detail = waitForTop(main, PostDetaiFragment.class);
        waitFor(() -> "A supprimer".equals(text(detail.getView(), R.id.desc_tv)));

        detail.getView().findViewById(R.id.rl_setting_button).performClick();
        View menu = popup();
        assertEquals(View.GONE, menu.findViewById(R.id.rl_sigaler).getVisibility());
        menu.findViewById(R.id.rl_supprimer).performClick();
        assertEquals(main.getString(R.string.delete_publication), confirm());
        // After confirming, the app goes back to the wall and the same list instance drops to one
        // row, the kept publication, matching the single record left on the server.
        waitForTop(main, MurFragment.class);
        waitForRows(list, 1);
        assertEquals("A garder", text(row(list, 0), R.id.desc_tv));
        assertEquals(1, server.records("v2/publications").size());
        assertEquals(kept, server.records("v2/publications").get(0).get("id"));
    }

    @Test
    public void myPublicationIsEditedFromTheWall() throws Exception {
        MainActivity main = logIn();
        Object id = publish(me, "Premier jet", "3");
        ListView list = wallList(openWall(main));
        waitForRows(list, 1);

        // Editing starts from the row's own settings menu on the wall; the first item of the edit
        // list opens the message step prefilled with the current content.
        shownRow(list, 0).findViewById(R.id.rl_setting_button).performClick();
        popup().findViewById(R.id.rl_editer).performClick();
        EditListFragment edit = waitForTop(main, EditListFragment.class);
        ExpandableHeightListView items = (ExpandableHeightListView) edit.getView().findViewById(R.id.lst_setting);
        items.performItemClick(shownRow(items, 0), 0, 0);
        CreatePublicationStep1 message = waitForTop(main, CreatePublicationStep1.class);
        EditText content = (EditText) message.getView().findViewById(R.id.et_content);
        assertEquals("Premier jet", content.getText().toString());
        content.setText("Version revue");
        message.getView().findViewById(R.id.btn_suivant).performClick();

        // The new content reaches the server record first; the back control then appears in the
        // window's decor view, and clicking it returns to the wall, whose row 0 shows the revised
        // text.
        waitFor(() -> "Version revue".equals(record(id).get("content")));
        waitFor(() -> main.getWindow().getDecorView().findViewById(R.id.tv_retour) != null);
        main.getWindow().getDecorView().findViewById(R.id.tv_retour).performClick();
        waitForTop(main, MurFragment.class);
        assertEquals("Version revue", text(row(list, 0), R.id.desc_tv));
    }
}
