/*
 * Exercises a group's gallery through the app's screens and the harness's fake server. A shared
 * setup seeds a group with one photo album, one music album and one title, enters the group and
 * opens its gallery tab. One test creates an album through a dialog. It then plays the camera's
 * part by writing a JPEG where the capture intent asked and returning OK, follows the upload and
 * its progress dialog, and deletes the photo. The other test lists the music album and adds a
 * title through the same kind of dialog.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.fragments.groups.gallery.AlbumDetailFragment;
import fr.elnobex.naturapass.fragments.groups.gallery.MusicDetailFragment;
import fr.elnobex.naturapass.fragments.groups.gallery.MusicFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshGridView;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group's gallery: its albums, a new one, a photo taken and uploaded then deleted; its music. */
@RunWith(RobolectricTestRunner.class)
public class GroupGalleryTest extends GroupsHarness {

    /**
     * Id of the seeded group, set by openGallery.
     */
    private Object famille;

    /** Marie, member of Paul's group with an album of photos and one of music, opens its gallery tab. */
    private GalleryFragment openGallery() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        famille = group("Famille Martin", 1, paul);
        member(famille, marie, 2);
        server.put("groups/albums", map("name", "Photos de famille", "group", famille, "type", 205, "owner", map("id", paul)));
        // The two albums differ only by their type. The gallery tab is expected to list only the
        // first, and the music tab only this one.
        Object chansons = server.put("groups/albums", map("name", "Chansons", "group", famille, "type", 215, "owner", map("id", paul)));
        // The media table therefore starts with one record, and the photo test counts its upload
        // relative to it.
        server.put("groups/albums/media", map("album", chansons, "name", "La Mer", "singer", "Charles Trenet",
                "owner", map("id", paul, "photo", "")));

        openMain();
        click(screen(DashboardFragment.class), R.id.group_layout);
        MesGroupFragment mine = screen(MesGroupFragment.class);
        // Marie belongs to this group only, so the first row of her groups is the one entered.
        row(((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView(), 0)
                .findViewById(R.id.enter_group_layout).performClick();
        // The group_tab_chat tab is what leads to the gallery here, as the next screen lookup
        // expects.
        click(screen(GroupMurFragment.class), R.id.group_tab_chat);
        GalleryFragment gallery = screen(GalleryFragment.class);
        ListView albums = (ListView) gallery.getView().findViewById(R.id.listView);
        // One row means the music album is kept off the photo list.
        waitFor(() -> albums.getAdapter().getCount() == 1);
        assertEquals("Photos de famille", rowText(albums, 0, R.id.title_tv));
        return gallery;
    }

    /** Types the text in the dialog's field, as the user does (the field has the focus). */
    private void type(int id, String text) {
        EditText field = (EditText) dialogView(id);
        // Focus is requested first so the text is set as if typed into the focused field.
        field.requestFocus();
        // Robolectric reports the activity's focused view only as it is told
        shadowOf(main).setCurrentFocus(field);
        field.setText(text);
    }

    @Test
    public void anAlbumIsCreatedAndAPhotoUploadedWithItsProgressThenDeleted() throws Exception {
        GalleryFragment gallery = openGallery();
        ListView albums = (ListView) gallery.getView().findViewById(R.id.listView);
        click(gallery, R.id.action_create_album);
        type(R.id.et_name, "Cérémonie");
        dialogView(R.id.tv_yes).performClick();
        // Three albums on the server: the two seeded plus the new one. The new album also makes
        // the photo list two rows long.
        waitFor(() -> albums.getAdapter().getCount() == 2);
        assertEquals(3, server.records("groups/albums").size());

        // Row 1 is the new album, listed after the seeded one.
        albums.performItemClick(row(albums, 1), 1, 0);
        AlbumDetailFragment album = screen(AlbumDetailFragment.class);
        // The permissions are granted before the camera button is pressed, so the app can start
        // the capture directly.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        click(album, R.id.action_create_album);
        dialogView(R.id.btn_slide_camera).performClick();

        // The camera writes the photo where the app asked, and answers OK
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file goes under ROOT_PATH/images, named after the last segment of the output URI the
        // app passed. This lets the app find the photo where it said it would be.
        OutputStream out = new FileOutputStream(new File(new File(Utils.ROOT_PATH, "images"), photo.getLastPathSegment()));
        // A 40 by 30 bitmap saved as a JPEG at quality 90 gives the app a real image to upload.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result carries no data intent, so the app has to rely on the output URI it supplied.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

        GridView grid = ((PullToRefreshGridView) album.getView().findViewById(R.id.gridview)).getRefreshableView();
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // One is subtracted for the seeded music title, so this checks exactly one uploaded photo.
        assertEquals(1, server.records("groups/albums/media").size() - 1);
        // The upload's progress dialog is told apart from other dialogs by its maximum of 100. The
        // get call fails the test if no such dialog was shown.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog
                && ((ProgressDialog) d).getMax() == 100).findFirst().get();
        // A progress above zero shows the dialog was updated during the upload. It must also be
        // closed once the upload ends.
        assertTrue(((ProgressDialog) progress).getProgress() > 0);
        assertTrue(!progress.isShowing());

        // The grid is measured and laid out by hand, because without a layout pass it has no child
        // views to click.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 2000);
        grid.getChildAt(0).findViewById(R.id.rl_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back to one record, the seeded title, which means the photo was deleted.
        waitFor(() -> server.records("groups/albums/media").size() == 1);
    }

    @Test
    public void theMusicIsListedAndATitleAdded() throws Exception {
        GalleryFragment gallery = openGallery();
        click(gallery, R.id.tab_music);
        MusicFragment music = screen(MusicFragment.class);
        ListView musicAlbums = (ListView) music.getView().findViewById(R.id.listView);
        waitFor(() -> musicAlbums.getAdapter().getCount() == 1);
        // Only the album seeded with the music type is listed here.
        assertEquals("Chansons", rowText(musicAlbums, 0, R.id.title_tv));

        musicAlbums.performItemClick(row(musicAlbums, 0), 0, 0);
        MusicDetailFragment titles = screen(MusicDetailFragment.class);
        ListView list = ((PullToRefreshListView) titles.getView().findViewById(R.id.listView)).getRefreshableView();
        // the list has its adapter once the titles' first load ends
        waitFor(() -> list.getAdapter() != null && items(list) == 1);
        // The row shows the singer and the title joined by " - ".
        assertEquals("Charles Trenet - La Mer", rowText(list, 0, R.id.title_tv));

        click(titles, R.id.action_create_album);
        type(R.id.et_singer, "Édith Piaf");
        type(R.id.et_name, "La Vie en rose");
        dialogView(R.id.tv_yes).performClick();
        waitFor(() -> items(list) == 2);
        // Two media records: the seeded title and the one just added.
        assertEquals(2, server.records("groups/albums/media").size());
    }
}
