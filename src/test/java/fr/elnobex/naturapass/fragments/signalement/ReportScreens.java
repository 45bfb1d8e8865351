package fr.elnobex.naturapass.fragments.signalement;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.HomeScreens;
import fr.elnobex.naturapass.fragments.carte.MapFragment;
import fr.elnobex.naturapass.fragments.groups.MesGroupFragment;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the report tests: the wizard's screens as a user goes through them from the home screen,
 * the network, and the uploads the wizard leaves to the sync adapter.
 */
public abstract class ReportScreens extends HomeScreens {

    /**
     * The screen's view must exist; before it is created getView() is null and this throws.
     */
    protected static View view(Fragment screen, int id) {
        return screen.getView().findViewById(id);
    }

    /**
     * Idling the main looper runs what the click posted, such as fragment transactions, before the
     * next step.
     */
    protected static void click(Fragment screen, int id) {
        view(screen, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text with no focus change; fields read when they lose focus need fill instead.
     */
    protected static void type(Fragment screen, int id, String text) {
        ((EditText) view(screen, id)).setText(text);
    }

    /** The item of the list as shown on screen (the list lays its rows out first). */
    protected static View row(ListView list, int position) {
        // Idle first so pending adapter changes are in the list before it is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        // Width exactly 1080 and height up to 100000, so every row is laid out as a child; unlaid
        // rows make getChildAt return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // Children are indexed from the first visible row, not from the adapter's start.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the item of the list, as the list hands a tap to its listener. */
    protected static void tap(ListView list, int position) {
        // The position serves as both position and id.
        list.performItemClick(row(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dashboard, the map tile, then the map's "publication" action: the wizard at the map's centre. */
    protected static SignalStep3Fragment startReportFromTheMap(MainActivity main) throws Exception {
        main.findViewById(R.id.map_layout).performClick();
        MapFragment map = waitForTop(main, MapFragment.class);
        click(map, R.id.action_publication);
        return waitForTop(main, SignalStep3Fragment.class);
    }

    /** Dashboard, the groups tile, then the "publication" action of its menu: the wizard's first question. */
    protected static UseFavoriteQuestionFragment startReportFromTheGroups(MainActivity main) throws Exception {
        main.findViewById(R.id.group_layout).performClick();
        MesGroupFragment groups = waitForTop(main, MesGroupFragment.class);
        click(groups, R.id.action_publication);
        return waitForTop(main, UseFavoriteQuestionFragment.class);
    }

    /** A colour of the server's colour table (v2/publicationcolor and the cache sync give it to the app). */
    protected void colour(int id, String name, String hex) {
        Map<String, Object> colour = new LinkedHashMap<String, Object>();
        colour.put("id", id);
        colour.put("name", name);
        colour.put("color", hex);
        // Each call adds one colour; the grid places them in the order they were added, as the
        // tests' grid places assume.
        server.put("v2/publicationcolor", colour);
    }

    /** Taps the colour at its place in the grid (none for -1), then next. */
    protected static void pickColour(final ColorSelectFragment colours, int position) throws Exception {
        // -1 picks nothing and only presses next.
        if (position >= 0) {
            // The grid fills after the colours load, so wait until the wanted place exists.
            waitFor(() -> ((GridView) view(colours, R.id.gridView1)).getCount() > position);
            GridView grid = (GridView) view(colours, R.id.gridView1);
            // Clicks a view made by the adapter, not a laid-out child, so this relies on getView
            // setting the item's click handler.
            grid.getAdapter().getView(position, null, grid).performClick();
        }
        click(colours, R.id.btn_suivant);
    }

    /**
     * From the groups up to the first level of categories: no favourite, the legend, the colour
     * (its place in the grid, or -1), no map, details wanted.
     */
    protected static ChoixSpecFragment1 toCategories(MainActivity main, String legend, int colour) throws Exception {
        // No favourite.
        click(startReportFromTheGroups(main), R.id.btn_non);
        LegendeFragment legende = waitForTop(main, LegendeFragment.class);
        type(legende, R.id.edit_legende, legend);
        click(legende, R.id.btn_suivant);
        pickColour(waitForTop(main, ColorSelectFragment.class), colour);
        // No map, then details wanted: the wizard goes on to the categories.
        click(waitForTop(main, GeolocalisationFragment.class), R.id.btn_non);
        click(waitForTop(main, SpecificationsFragment.class), R.id.btn_oui);
        final ChoixSpecFragment1 level1 = waitForTop(main, ChoixSpecFragment1.class);
        // The first level fills after the categories load; callers tap its items at once.
        waitFor(() -> ((ListView) view(level1, R.id.lst_your_observation)).getCount() > 0);
        return level1;
    }

    /** The fields of the card, once the screen has added them all. */
    protected static LinearLayout cardFields(ChoixSpecCardsFragment screen, final int count) throws Exception {
        final LinearLayout fields = (LinearLayout) view(screen, R.id.lst_choix_spec_niv5);
        // Waits for the exact count, since the screen adds the fields one after another.
        waitFor(() -> fields.getChildCount() == count);
        return fields;
    }

    /** Types in a text field and leaves it, which is when the screens take its value. */
    protected static void fill(EditText field, String text) {
        // Focus first and clear it after, so focus-change listeners see the typed text.
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    /** The waste types ticked (by their place in the list), the volume and the comment, then next. */
    public static PublierFragment describeWaste(MainActivity main, SignalStep3Fragment step, int volumeId, String comment,
                                                int... types) throws Exception {
        click(step, R.id.rl_type_waste);
        ListView list = (ListView) view(step, R.id.lst_type);
        for (int type : types) {
            // Each type is ticked through its row's root view, not the list's item click.
            row(list, type).findViewById(R.id.root).performClick();
        }
        // volumeId is the button of the volume, such as R.id.bag or R.id.car.
        click(step, volumeId);
        type(step, R.id.et_comment, comment);
        click(step, R.id.next);
        return waitForTop(main, PublierFragment.class);
    }

    /** A photo picked in the gallery: the insert button, "gallery" in the dialog, the picture. */
    protected static File pickPhoto(MainActivity main, PublierFragment publier) throws Exception {
        // Storage permissions are granted before the insert button, which leads to the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(publier, R.id.insert_photo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Item 1 of the dialog is the gallery.
        tap((ListView) dialog.findViewById(R.id.listview), 1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // A real 8 by 8 JPEG in the cache directory, so the picture can be decoded.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "depot.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The pick's result is delivered with the file's URI, then the main looper runs what it
        // posted.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        return photo;
    }

    /** From the photo screen without a photo: the summary, then the validation screen. */
    public static ValidationFragment toValidation(MainActivity main, PublierFragment publier) throws Exception {
        // No photo taken, so next goes straight to the summary.
        click(publier, R.id.next);
        click(waitForTop(main, ResumeSignalFragment.class), R.id.next);
        return waitForTop(main, ValidationFragment.class);
    }

    /** A report made on the map and validated: waste types, car volume, comment, no photo. */
    protected static void queueReport(MainActivity main, String comment) throws Exception {
        PublierFragment publier = describeWaste(main, startReportFromTheMap(main), R.id.car, comment, 0);
        click(toValidation(main, publier), R.id.btn_suivant);
    }

    /** The uploads waiting for the sync adapter: type and retry count, oldest first. */
    protected static List<String> pending() {
        List<String> rows = new ArrayList<String>();
        // Sorted by _id: the oldest upload first.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PublishcationEntry.Entry.CONTENT_URI,
                new String[]{"mediaType", "retryCount"}, null, null, "_id");
        while (c.moveToNext()) {
            // Each row reads as the type and the retry count joined by a space.
            rows.add(c.getString(0) + " " + c.getInt(1));
        }
        c.close();
        return rows;
    }

    /** Turns the device's network on or off, as the connectivity service reports it. */
    protected static void network(boolean on) {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        if (on) {
            // A connected Wi-Fi network, available.
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            connectivity.setActiveNetworkInfo(wifi);
            // Sets both the active info and the network list; off clears both, so either check
            // sees the same state.
            connectivity.addNetwork(ShadowNetwork.newInstance(1), wifi);
        } else {
            connectivity.clearAllNetworks();
            connectivity.setActiveNetworkInfo(null);
        }
    }

    /** A row of the user's cache on the server, given as column, value pairs. */
    protected void cacheRow(String section, Object... columns) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        // Columns come in pairs: an odd count throws, and a key that isn't a String fails the
        // cast.
        for (int i = 0; i < columns.length; i += 2) {
            row.put((String) columns[i], columns[i + 1]);
        }
        // The section names the cache table under v2/user/sqliteex/.
        server.put("v2/user/sqliteex/" + section, row);
    }
}
