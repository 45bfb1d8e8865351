/*
 * Drives a new publication from the wall. Step 1 takes the text, the sharing and a photo or video
 * returned by a faked gallery pick; steps 2 to 4 set the place, legend and colour; CreateComplete
 * ends the flow. SyncHost.sync then sends the queued publication to the test server. The tests
 * check the wall row, the fields of the sent record, that the media downloaded back from the
 * server matches the picked bytes, and that tapping the row starts the photo viewer or the video
 * player with that URL. A publication with only spaces and no media is stopped at step 1 by an
 * alert.
 */
package fr.elnobex.naturapass.fragments.publication;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.VideoView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.fragments.mur.MurFragment;
import fr.elnobex.naturapass.fragments.mur.WallScreens;
import fr.elnobex.naturapass.syncadapter.SyncHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new publication from the wall's button: its text, a photo or a video from the gallery, its
 * sharing and its place, queued then sent by the sync adapter, and shown on the wall; its media
 * opened in the viewers; an empty one refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatePublicationTest extends WallScreens {

    @Before
    public void grantStorageAndLocation() {
        // Storage lets the app read the picked file, and location serves the map step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static CreatePublicationStep1 newPublication(MainActivity main, MurFragment wall) throws Exception {
        wall.getView().findViewById(R.id.btn_add_new_publication).performClick();
        return waitForTop(main, CreatePublicationStep1.class);
    }

    /** The photo (or video) button, then "gallery" in its dialog, and the gallery answers with file. */
    private static void pickFromGallery(MainActivity main, View step1, int button, File file) throws Exception {
        step1.findViewById(button).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        ListView entries = (ListView) choice.findViewById(R.id.listview);
        // The row view, position 1 and id 1 pick the dialog's gallery entry; shownRow idles the
        // main looper first so the row is laid out.
        entries.performItemClick(shownRow(entries, 1), 1, 1);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult answers the pick as the gallery would, with the file's Uri.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static File file(String name, byte[] data) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Writes the bytes into the app's cache directory, replacing any file of that name.
        Files.write(file.toPath(), data);
        return file;
    }

    /** Publishes from step 1, goes on from the last screen, and runs the upload the app asked for. */
    private static void publishAndSend(MainActivity main, View step1) throws Exception {
        step1.findViewById(R.id.btn_suivant).performClick();
        CreateComplete complete = waitForTop(main, CreateComplete.class);
        complete.getView().findViewById(R.id.layout_continue).performClick();
        waitForTop(main, MurFragment.class);
        // The publication is only queued until here, so the wall and the server are checked after
        // this call.
        SyncHost.sync(main);
    }

    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the response until read returns -1, so the whole body is compared.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPhotoSharedWithFriendsAndPlacedShowsOnTheWall() throws Exception {
        MainActivity main = logIn();
        MurFragment wall = openWall(main);
        ListView list = wallList(wall);
        View step1 = newPublication(main, wall).getView();

        ((EditText) step1.findViewById(R.id.et_content)).setText("Fleurs déposées ce matin");
        ((Spinner) step1.findViewById(R.id.spinner_share)).setSelection(1);
        // Real image bytes, kept so the file downloaded from the server can be compared byte for
        // byte.
        byte[] photo = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        pickFromGallery(main, step1, R.id.insert_photo, file("tombe.jpg", photo));
        assertEquals(View.VISIBLE, step1.findViewById(R.id.rl_photo_selected).getVisibility());

        // The place: the map is moved onto it, then the legend and the colour steps
        step1.findViewById(R.id.rl_localiser).performClick();
        CreatePublicationStep2 map = waitForTop(main, CreatePublicationStep2.class);
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(
                googleMap -> googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.7640, 4.8357), 17)));
        idle();
        map.getView().findViewById(R.id.btn_suivant).performClick();
        CreatePublicationStep3 legend = waitForTop(main, CreatePublicationStep3.class);
        ((EditText) legend.getView().findViewById(R.id.edit_legende)).setText("Allée 4");
        legend.getView().findViewById(R.id.btn_suivant).performClick();
        waitForTop(main, CreatePublicationStep4.class).getView().findViewById(R.id.btn_suivant).performClick();
        // Step 4 leads back to step 1, whose view, step1, still holds the text and the photo.
        waitForTop(main, CreatePublicationStep1.class);

        publishAndSend(main, step1);
        // The wall lists the publication only after the sync above.
        waitFor(() -> rows(list) != null && rows(list).getCount() == 1);
        assertEquals("Fleurs déposées ce matin", text(row(list, 0), R.id.desc_tv));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.post_layout).getVisibility());

        Map<String, Object> sent = server.records("v2/publications").get(0);
        // The content is sent emoji-encoded, so it is compared with the encoded text.
        assertEquals(EmojiTextUtils.encodeEmoji("Fleurs déposées ce matin"), sent.get("content"));
        // Spinner selection 1 is sent as the string "1".
        assertEquals("1", ((Map<String, Object>) sent.get("sharing")).get("share"));
        assertEquals("Allée 4", sent.get("legend"));
        // The map centre 45.7640 is expected as the string "45.764".
        assertEquals("45.764", ((Map<String, Object>) sent.get("geolocation")).get("latitude"));
        String path = (String) ((Map<String, Object>) sent.get("media")).get("path");
        // The media path the server returned, joined to its local port, must give back exactly the
        // picked bytes.
        assertArrayEquals(photo, download("http://127.0.0.1:" + server.getPort() + path));

        // The photo opens in the viewer
        shownRow(list, 0).findViewById(R.id.post_layout).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the same full URL in the postImgUrl extra.
        assertEquals("http://127.0.0.1:" + server.getPort() + path, viewer.getStringExtra("postImgUrl"));
        ViewPhotoActivity photoViewer = open(viewer);
        // The viewer shows the author's full name from the account.
        assertEquals("Jeanne Martin", text(photoViewer.getWindow().getDecorView(), R.id.username_tv));
    }

    @Test
    public void aVideoIsSentAndPlaysFromTheWall() throws Exception {
        MainActivity main = logIn();
        MurFragment wall = openWall(main);
        ListView list = wallList(wall);
        View step1 = newPublication(main, wall).getView();
        // The "video" is plain UTF-8 text; only the upload and download round trip is checked, not
        // the format.
        byte[] video = "une vidéo".getBytes("UTF-8");
        pickFromGallery(main, step1, R.id.insert_video, file("obseques.mp4", video));
        assertEquals(View.VISIBLE, step1.findViewById(R.id.rl_video_selected).getVisibility());

        publishAndSend(main, step1);
        waitFor(() -> rows(list) != null && rows(list).getCount() == 1);
        shownRow(list, 0).findViewById(R.id.post_layout).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        // The player's url extra must download the same bytes that were picked.
        assertArrayEquals(video, download(player.getStringExtra("url")));
        VideoActivity videoActivity = open(player);
        VideoView videoView = (VideoView) videoActivity.findViewById(R.id.myvideoview);
        // The VideoView is given that same url as its path.
        assertEquals(player.getStringExtra("url"), shadowOf(videoView).getVideoPath());
    }

    @Test
    public void aPublicationWithoutTextNorMediaIsRefused() throws Exception {
        MainActivity main = logIn();
        MurFragment wall = openWall(main);
        View step1 = newPublication(main, wall).getView();
        ((EditText) step1.findViewById(R.id.et_content)).setText("   ");
        step1.findViewById(R.id.btn_suivant).performClick();
        assertEquals(main.getString(R.string.publication_empty), alert());
        // The flow stays at step 1: CreateComplete is neither on top nor added under its tag.
        assertFalse(top(main) instanceof CreateComplete);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("CreateComplete"));
        // Nothing is queued, so the server records no publication.
        assertTrue(server.records("v2/publications").isEmpty());
    }
}
