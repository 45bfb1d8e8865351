/*
 * Exercises the map's tools menu against local servers for the outside map services, which each
 * test starts and stops. Each test signs in on a fixed fix and opens the map. It then opens a tool
 * through tap, which idles the main looper after each click, and reads the dialog shown, the map's
 * tile overlays or the stored preferences. Native graphics mode makes bitmap encoding and decoding
 * produce real pixels, which the tile checks depend on.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.carte.livecamera.ARView;
import server.MapWebApis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map's tools: map type and IGN layers, filters, participants, the camera view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapToolsTest extends CarteHarness {

    private static final String IGN_MAP = "GEOGRAPHICALGRIDSYSTEMS.MAPS.SCAN-EXPRESS.STANDARD";
    private static final String IGN_PARCELS = "CADASTRALPARCELS.PARCELS";

    /**
     * Started before each test and stopped after it, so the tiles a test registers do not carry
     * over.
     */
    private MapWebApis apis;

    @Before
    public void startApis() throws Exception {
        // The server key store is read from the test resources folder, relative to the working
        // directory.
        apis = MapWebApis.start(new File("src/test/resources/outside-servers.p12"), "outside");
    }

    @After
    public void stopApis() {
        apis.stop();
    }

    private static byte[] image(int color, Bitmap.CompressFormat format) {
        // Fills an 8 by 8 bitmap with one colour and compresses it at quality 100. The bytes serve
        // as a tile body.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    private MapTypeDialog mapTypeDialog() {
        // The map type action is reached through the menu button, so the menu must be opened
        // first.
        tap(R.id.menu_button);
        tap(R.id.action_map_type);
        return shownDialog(MapTypeDialog.class);
    }

    @Test
    public void ignMapAndCadastreAreTileLayersOfTheIgnServer() throws Exception {
        byte[] ignTile = image(Color.BLUE, Bitmap.CompressFormat.JPEG);
        // The IGN map tile is JPEG and the parcel tile PNG, each registered under the provider's
        // IGN key and its layer name.
        apis.addTile(CacheTileProviderFactory.IGN_KEY, IGN_MAP, "image/jpeg", ignTile);
        apis.addTile(CacheTileProviderFactory.IGN_KEY, IGN_PARCELS, "image/png", image(Color.WHITE, Bitmap.CompressFormat.PNG));
        locateAt(45.76, 4.83);
        logInToMain();
        openMap();
        // A fresh map starts with no tile overlays.
        assertTrue(map.getTileOverlays().isEmpty());

        mapTypeDialog().findViewById(R.id.rl_ign).performClick();
        // Choosing IGN hides the base map and adds a single tile layer. Tile x 531, y 367 at zoom
        // 10 comes back byte for byte as served.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        assertEquals(1, map.getTileOverlays().size());
        TileOverlay ign = map.getTileOverlays().get(0);
        assertArrayEquals(ignTile, ign.getTileProvider().getTile(531, 367, 10).data);

        Dialog types = mapTypeDialog();
        ((SwitchButton) types.findViewById(R.id.switch_parc)).performClick();
        types.findViewById(R.id.validate_layout).performClick();
        assertEquals(2, map.getTileOverlays().size());
        Tile parcels = map.getTileOverlays().get(1).getTileProvider().getTile(531, 367, 10);
        // The cadastre is recoloured to overlay the map: its light background becomes transparent.
        assertEquals(0, Color.alpha(BitmapFactory.decodeByteArray(parcels.data, 0, parcels.data.length).getPixel(0, 0)));

        // Going back to the plain plan drops to one overlay. The cadastre switch stays stored as
        // on, and MAP_TYPE holds 1, the value of GoogleMap.MAP_TYPE_NORMAL.
        mapTypeDialog().findViewById(R.id.rl_plan).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(1, map.getTileOverlays().size());
        assertTrue(PreferenceUtils.getBoolean("MAP_PARACELING", false, main));
        assertEquals(1, PreferenceUtils.getInt("MAP_TYPE", -1, main));
    }

    @Test
    public void filtersKeepTheChosenStatusesAndPeriodForTheNextOpening() throws Exception {
        locateAt(45.76, 4.83);
        logInToMain();
        openMap();

        tap(R.id.filter_status);
        Dialog filters = shownDialog(SignalementFilterDialogFragment.class);
        // Both clicks toggle a status. Checking the when switch opens a second dialog, where the
        // last 30 days choice is stored as filter_time_value 7 once the filters are validated.
        filters.findViewById(R.id.traite_checkbox).performClick();
        filters.findViewById(R.id.non_traite_checkbox).performClick();
        ((SwitchButton) filters.findViewById(R.id.filter_switch_quand)).setChecked(true);
        shownDialog(FilterQuandDialogFragment.class).findViewById(R.id.last_month_30_layout).performClick();
        filters.findViewById(R.id.btn_valider).performClick();
        // The main looper is idled so the validation's preference writes land before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, PreferenceUtils.getInt("filter_time_value", -1, main));
        assertTrue(PreferenceUtils.getBoolean("filter_quand", false, main));

        tap(R.id.filter_status);
        // On reopening, the time filter shows, the two toggled statuses carry the selected
        // drawable, and ecdt keeps the plain check.
        Dialog again = shownDialog(SignalementFilterDialogFragment.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.time_filter).getVisibility());
        assertEquals(R.drawable.map_checkbox_selected_purple, resourceOf((ImageView) again.findViewById(R.id.traite_checkbox)));
        assertEquals(R.drawable.check, resourceOf((ImageView) again.findViewById(R.id.ecdt_checkbox)));
        assertEquals(R.drawable.map_checkbox_selected_purple, resourceOf((ImageView) again.findViewById(R.id.non_traite_checkbox)));
    }

    private static int resourceOf(ImageView view) {
        // Reads the resource id the view's drawable was created from, through Robolectric's
        // shadow.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void participantsAreListedAndTappingOneSelectsIt() throws Exception {
        locateAt(45.76, 4.83);
        logInToMain();
        openMap();

        tap(R.id.carte_ic_filtre_les_participants);
        Dialog participants = shownDialog(FilterParticipantsDialog.class);
        ListView rows = (ListView) participants.findViewById(R.id.lst_amis);
        // The participants dialog lists three rows. A fresh view for row 1 is built from the
        // adapter and clicked, which selects its checkbox.
        assertEquals(3, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Paul Girard", ((TextView) row.findViewById(R.id.text_tv)).getText().toString());
        row.findViewById(R.id.text_layout).performClick();
        assertTrue(row.findViewById(R.id.chkState).isSelected());
    }

    @Test
    public void cameraButtonOpensTheCameraViewWithTheStoredGravesAround() throws Exception {
        locateAt(45.76, 4.83);
        logInToMain();
        giveGrave();
        openMap();
        refresh();
        // The marker proves the grave is in the local store before the camera view reads it.
        waitForMarker("grave|12");

        tap(R.id.action_camera);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(ARView.class.getName(), camera.getComponent().getClassName());
        // The started intent is opened as an activity, and its point list is polled until an
        // adapter is set.
        Activity view = open(camera);
        final ListView points = (ListView) view.findViewById(R.id.ar_points);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return points.getAdapter() != null;
            }
        });
        assertEquals(1, points.getAdapter().getCount());
        // From the fix 45.76/4.83 to the grave 45.7601/4.8301: 0.0001 degrees north is about 11.1
        // m, and 0.0001 degrees east times cos 45.76 is about 7.8 m. That gives about 13.6 m,
        // shown as 14 m, and north and east both positive give Nord-Est.
        assertEquals("Marie Durand : 14 m, Nord-Est", points.getAdapter().getItem(0));
    }
}
