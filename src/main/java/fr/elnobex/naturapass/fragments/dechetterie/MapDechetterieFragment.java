/*
 * Shows distributor records from the local DistributorDB as custom markers on a Google map. It
 * also draws a white circle with radius labels around the user, a scale bar, place search with
 * autocomplete, map-type and tile-overlay switching, and a compass-driven camera. Camera changes,
 * long drags and searches post a 2-second debounced runnable; it reads the visible bounds in
 * loadMapData and starts GetDistributorDoInBackground, which queries the database off the main
 * thread and hands each id back to the UI thread to draw or restyle its marker. These paths share
 * two id-keyed caches and the touch, loading and force-load flags. Nothing map-related runs before
 * onMapReady stores the map and initMapView wires its listeners.
 */
package fr.elnobex.naturapass.fragments.dechetterie;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;
import com.kyleduo.switchbutton.SwitchButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Distributor;
import fr.elnobex.naturapass.bean.DistributorBrand;
import fr.elnobex.naturapass.bean.WasteCollection;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.common.task.GetGeoFromAddressTask;
import fr.elnobex.naturapass.database.DistributorDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.carte.CacheTileProviderFactory;
import fr.elnobex.naturapass.fragments.carte.CarteAdressFavoriteFragment;
import fr.elnobex.naturapass.fragments.carte.MapStatutDialog;
import fr.elnobex.naturapass.fragments.carte.MapTypeDialog;
import fr.elnobex.naturapass.fragments.carte.MeteoDialog;
import fr.elnobex.naturapass.fragments.carte.VentDialog;
import fr.elnobex.naturapass.fragments.carte.livecamera.ARView;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;
import fr.jaldalia.widget.ScaleBarView;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for the map screen. It is also the map-ready callback, the click listener for most of
 * its buttons, and the rotation-vector sensor listener that turns the camera with the device
 * heading.
 */
public class MapDechetterieFragment extends BaseFragment
        implements OnMapReadyCallback, View.OnClickListener, SensorEventListener {

    /**
     * Log tag, and also the key of the Flurry timed event ended in onDestroyView; it holds the
     * fully qualified class name.
     */
    private String TAG = MapDechetterieFragment.class.getName();

    public static final long DELAY_UPDATE = 2000;

    /**
     * Null until onMapReady stores it; clearMapInstance can replace it through another getMapAsync
     * callback.
     */
    private GoogleMap map;

    private InputMethodManager imm;

    /**
     * Center of the map.
     */
    private double latitude;
    /**
     * Together with latitude, the last camera target. It is written back to the Last_Lat and
     * Last_Lng preferences so setupMyLocation can reopen the map on the same spot.
     */
    private double longitude;
    /**
     * One entry picked at random from the search_map_keys string array in onCreateView, appended
     * verbatim to the end of every autocomplete query string.
     */
    String key;
    /**
     * Tile overlays for the three custom layers, built by CacheTileProviderFactory with the kinds
     * geo, parc and pc; the flags tiling, tilingParc and parceling record which of them is
     * currently on the map.
     */
    private TileOverlay mTileOverlay;
    private TileOverlay mTileOverlayParc;
    private TileOverlay mTileOverlayPC;

    /**
     * Distributors already loaded, keyed by their id as a string. Entries persist across loads, so
     * a later pass skips the brand JSON parsing for them and re-renders them only when the zoom
     * bucket changes.
     */
    private HashMap<String, Distributor> distributorList = new HashMap<>();

    /**
     * Set in onDestroyView and cleared in onViewCreated. The location listener and the background
     * load check it so they stop working on the map once the view is gone.
     */
    private boolean isDestroyed = false;

    /**
     * Markers on the map, keyed by the same id strings as distributorList, so a re-render restyles
     * the existing marker instead of adding a duplicate.
     */
    private HashMap<String, Marker> distributorMarkerList = new HashMap<>();

    private View filter_status;

    private FloatingActionButton fabMenuButton, fabButtonSearch, fabButtonPrinter, fabButtonType, fabButtonFavorite,
            fabButtonMeteo, fabButtonVent, fabButtonCamera;
    private RelativeLayout bg_alpha;
    private FloatingActionMenu fabMenu;

    private ImageView btn_menu, btn_refresh;
    private ImageView ivFilterFriend, ivFilterAmis, ivMonStatut, carte_ic_type_contenu;
    private FloatingActionButton ivMyLocation;
    private ProgressBar progressBar;
    private TextView tvNoFilterSelected, tvMinZoom;

    /**
     * userLat and userLon hold the last known user position; they center the radius circle and the
     * compass camera. changedLat and changedLon receive each new fix before it is copied over.
     */
    private double userLat, userLon, changedLat, changedLon;

    private SensorManager mSensorManager;
    /**
     * Magnetic declination in degrees at the last fix. It is added to the sensor azimuth so the
     * compass bearing is measured from true north.
     */
    private float mDeclination;

    private ImageView btn_zoom_in, btn_zoom_out;
    private LinearLayout ll_scale_bar;

    /**
     * Draggable markers labelled with the radius text and placed on the circle edge. They are
     * removed whenever the circle is redrawn or the view zooms out past the radius limit.
     */
    private Marker mRadiusBottom;
    private Marker mRadiusTop;
    /**
     * Updated by TouchableWrapper from raw touch events. The debounce runnable refuses to load
     * while a finger is down or a drag is in progress.
     */
    private boolean mMapIsTouched = false;
    private boolean mMapIsMoving = false;
    /**
     * Blocks the debounce runnable while set. onPostExecute and onCancelled clear it, and the
     * connectivity receiver sets it.
     */
    private boolean isLoading = false;
    /**
     * Starts true so the first camera change always counts as a change. It is set again after
     * jumping to a favourite or to the user's position, and cleared once the debounce runnable
     * passes its checks.
     */
    private boolean isForceLoadData = true;

    private SwitchButton filter_enabled;

    //=======================CONSTANT=============================
    private static final long UPDATE_INTERVAL = 5000;  /* 5 secs */
    public static final long FASTEST_INTERVAL = 1000; /* 1 sec */

    /**
     * Visible-region corners as decimal strings. loadMapData and the connectivity receiver write
     * them, and getDistributors parses them back to doubles on the worker thread.
     */
    private String ne_Lat;
    private String ne_Lng;
    private String sw_Lat;
    private String sw_Lng;
    /**
     * Prefix and suffix of every distributor marker snippet, in the form
     * distributor|id|distributor; the marker click handler uses it to tell these markers from
     * others.
     */
    private final String DISTRIBUTOR_MARKER = "distributor";

    private PlaceAutoCompleteTextView search_editext;
    private ParserTask parserTask;
    private PlacesTask placesTask;

    private ScaleBarView scaleBarView;
    private Handler mHandler = null;
    /**
     * Last zoom seen by onCameraChange, starting at 18. It is used for camera moves and to pick
     * the marker size bucket. zoomLevelCompass is the zoom the sensor-driven camera applies, and
     * the zoom buttons nudge it directly.
     */
    private float zoomLevel = 18;
    private float zoomLevelCompass = 18;
    /**
     * isPenddingFilter gates the reload work in the connectivity receiver. isTriggerMyPosition is
     * set after a drag leaves a follow mode, and the next camera change with an unchanged zoom
     * clears it.
     */
    private boolean isPenddingFilter = false, isTriggerMyPosition = false;
    /**
     * 0 means free browsing. setupMyLocationButton sets 1 after centering on the user; a drag of
     * 30 pixels or more in mode 1 or 2 resets it to 0, and leaving mode 2 also stops the compass.
     */
    private int viewMode = 0;
    /**
     * 4x4 rotation matrix reused for each rotation-vector event; getRotationMatrixFromVector
     * accepts a 16-element array.
     */
    private float[] mRotationMatrix = new float[16];
    /**
     * Gate for drawCircleOnMap; while it is false, neither the circle, its labels nor the scale
     * bar are drawn.
     */
    private boolean drawCircle = true;
    /**
     * isOnVRMode records whether the last my-location request asked for the augmented-reality
     * view; showVRMode resets it.
     */
    private boolean tiling = false, parceling = false, tilingParc = false, isOnVRMode = false;
    private Location currentLocation;
    private int from = NPConstants.FROM_DASHBOARD;
    private ImageView searchIv;
    private TouchableWrapper mTouchView;

    private DisplayImageOptions optionEmpty;

    /**
     * Read only by addTestMarkers.
     */
    private List<WasteCollection> datas;

    // Touch tracking used to detect whether the map was dragged
    private float startX;
    private float startY;
    /**
     * Absolute pixel distances between the down and up positions of the last gesture. They are
     * compared against 30 to leave follow mode and against 90 and 100 to decide whether a drag
     * triggers a reload.
     */
    private float deltaX = 0.0F;
    private float deltaY = 0.0F;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes any map fragment still held by the child fragment manager from an earlier view
        // before the layout inflates a new one with the same id. commitNowAllowingStateLoss
        // applies the removal synchronously, even after state has been saved.
        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.mapFragment);
        if (fragment != null) {
            getChildFragmentManager()
                     .beginTransaction()
                     .remove(fragment)
                     .commitNowAllowingStateLoss();
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.map_dechetterie_fragment, container, false);
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);

        // Resets the category-filter preference to off each time the view is created.
        PreferenceUtils.saveBoolean("filter_category_enabled", false, mActivity);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        filter_enabled = (SwitchButton) view.findViewById(R.id.filter_enabled);
        filter_status = view.findViewById(R.id.filter_status);
        bg_alpha = (RelativeLayout) view.findViewById(R.id.bg_alpha);
        fabMenuButton = (FloatingActionButton) view.findViewById(R.id.menu_button);
        fabButtonSearch = (FloatingActionButton) view.findViewById(R.id.action_search);
        fabButtonPrinter = (FloatingActionButton) view.findViewById(R.id.action_print);
        fabButtonType = (FloatingActionButton) view.findViewById(R.id.action_map_type);
        fabButtonFavorite = (FloatingActionButton) view.findViewById(R.id.action_favorite);
        fabButtonMeteo = (FloatingActionButton) view.findViewById(R.id.action_meteo);
        fabButtonVent = (FloatingActionButton) view.findViewById(R.id.action_vent);
        fabButtonCamera = (FloatingActionButton) view.findViewById(R.id.action_camera);

        fabMenu = (FloatingActionMenu) view.findViewById(R.id.menu_float);
        fabMenu.setVisibility(View.INVISIBLE);
        bg_alpha.setVisibility(View.GONE);

        if (getArguments() != null) {
            from = getArguments().getInt("from", NPConstants.FROM_DASHBOARD);
        }

        filter_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }
        });

        search_editext = (PlaceAutoCompleteTextView) view.findViewById(R.id.et_search_city);

        // A fresh Random picks a uniformly chosen index on each view creation, so successive views
        // may send different entries; with three entries each has a one-in-three chance.
        String[] keys = mActivity.getResources().getStringArray(R.array.search_map_keys);
        Random rand = new Random();
        key = keys[rand.nextInt(keys.length)];

        if (roboto_condensed == null) {
            roboto_condensed = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Condensed.ttf");
        }

        search_editext.setTypeface(roboto_condensed);

        // Suggestions start from the first character typed.
        search_editext.setThreshold(1);
        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search action geocodes the trimmed text. Other actions return false
                // so the input method handles them.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearchLocation(search_editext.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        search_editext.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // fetch autocomplete suggestions for the typed text
                placesTask = new PlacesTask();
                // A new PlacesTask starts on the thread pool for every keystroke. Several requests
                // can therefore be in flight, and whichever ParserTask finishes last sets the
                // adapter.
                placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // Picking a suggestion searches the text now in the field, which the auto-complete view
        // has replaced with the chosen description.
        search_editext.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                doSearchLocation(search_editext.getText().toString().trim());
            }
        });

        searchIv = (ImageView) view.findViewById(R.id.search_iv);
        searchIv.setOnClickListener(this);

        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setAnimated(true);

        btn_menu = (ImageView) view.findViewById(R.id.btn_menu);
        btn_refresh = (ImageView) view.findViewById(R.id.btn_refresh);

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        ivMyLocation = (FloatingActionButton) view.findViewById(R.id.carte_ic_ressentrer);
        ivFilterFriend = (ImageView) view.findViewById(R.id.carte_ic_filtre_les_participants);
        ivFilterAmis = (ImageView) view.findViewById(R.id.carte_ic_filtre_partage);
        ivMonStatut = (ImageView) view.findViewById(R.id.carte_ic_mon_statut);
        carte_ic_type_contenu = (ImageView) view.findViewById(R.id.carte_ic_type_contenu);
        ll_scale_bar = (LinearLayout) view.findViewById(R.id.ll_scale_bar);

        btn_zoom_in = (ImageView) view.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = (ImageView) view.findViewById(R.id.btn_zoom_out);

        tvNoFilterSelected = (TextView) view.findViewById(R.id.no_filter_selected);
        tvMinZoom = (TextView) view.findViewById(R.id.min_zoom);
        tvMinZoom.setVisibility(View.GONE);
        tvNoFilterSelected.setVisibility(View.GONE);

        filter_status.setOnClickListener(this);

        fabButtonSearch.setOnClickListener(this);
        fabButtonType.setOnClickListener(this);
        fabButtonFavorite.setOnClickListener(this);
        fabButtonMeteo.setOnClickListener(this);
        fabButtonVent.setOnClickListener(this);
        fabMenuButton.setOnClickListener(this);

        fabMenu.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.green_map));
        fabMenu.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.green_map));

        // Closing the menu, by a button or a touch outside, swaps back to the single menu button
        // and hides the dimmed background. onClick for menu_button handles opening.
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (!opened) {
                    fabMenu.setVisibility(View.INVISIBLE);
                    fabMenuButton.setVisibility(View.VISIBLE);
                    bg_alpha.setVisibility(View.GONE);
                }
            }
        });

        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setAnimated(true);

        ivMonStatut.setOnClickListener(this);
        ivMyLocation.setOnClickListener(this);
        ivFilterFriend.setOnClickListener(this);
        ivFilterAmis.setOnClickListener(this);
        carte_ic_type_contenu.setOnClickListener(this);

        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData();
            }
        });

        // Wraps the inflated layout so every touch passes through dispatchTouchEvent before it
        // reaches the map. The wrapper, not the layout, is returned as the fragment's view.
        mTouchView = new TouchableWrapper(mActivity);
        mTouchView.addView(view);

        // Image options with memory and disk caching and RGB_565 bitmaps, kept in optionEmpty.
        optionEmpty = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        setupViews(view, false);

        mActivity.getSupportActionBar().hide();
        return mTouchView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs after onViewCreated has requested the map. All map listeners, the first camera move
        // and the overlays are set up in initMapView from here.
        map = googleMap;
        initMapView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset so the callbacks work again when the view is recreated after onDestroyView.
        isDestroyed = false;

        btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.returnToDashboard();
            }
        });

        final DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager()
                 .getDefaultDisplay()
                 .getMetrics(metrics);

        // The map fragment comes from the freshly inflated layout; getMapAsync later calls
        // onMapReady on the main thread.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(this);

        mActivity.getSupportActionBar().hide();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is hidden here, in onCreateView and in onViewCreated, so it stays hidden
        // when the screen comes back from another one.
        mActivity.getSupportActionBar().hide();
        Logger.i(getClass().getName(), "call onResume");

        // When the activity holds a favourite latitude and longitude, the camera jumps there at
        // zoomLevel and a load is forced. The stored pair is cleared in every case, so it is
        // applied at most once.
        if (!TextUtils.isEmpty(mActivity.getmFavoriteLat()) && !TextUtils.isEmpty(mActivity.getmFavoriteLng())) {
            if (map != null) {
                try {
                    // A value that does not parse as a double throws; the error is printed and the
                    // camera stays where it is.
                    latitude = Double.valueOf(mActivity.getmFavoriteLat());
                    longitude = Double.valueOf(mActivity.getmFavoriteLng());
                    LatLng latLng = new LatLng(latitude, longitude);
                    isForceLoadData = true;
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mActivity.setFavoriteAddress("", "");
        }
    }

    /**
     * Configures the map: base type, UI settings, listeners, the initial camera and the overlays.
     * A SecurityException from enabling my-location leads to a permission request with code 1008.
     * Any other exception is printed, and the remaining steps are skipped.
     */
    private void initMapView() {
        try {
            // MAP_TYPE stores the dialog position. When it is absent it is initialised to 2, which
            // setupMapType treats as satellite.
            int map_type = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
            if (map_type == -1) {
                PreferenceUtils.saveInt("MAP_TYPE", 2, mActivity);
                map_type = 2;
            }
            // GOOGLE_MAP_TYPE is the GoogleMap constant written by setupMapType; it defaults to
            // satellite.
            int googleMapType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);

            // The pc overlay starts off on every init, and the static switch in MapTypeDialog is
            // reset to match, so the check below adds nothing here.
            parceling = false;
            MapTypeDialog.switchParcOn = parceling;

            map.setMapType(googleMapType);

            if (parceling) {
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(
                        new CacheTileProviderFactory("pc", mActivity)));
            }

            // 70 pixels of top padding keep the map's own controls, such as the compass, below the
            // top edge.
            map.setPadding(0, 70, 0, 0);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.setMyLocationEnabled(true);

            // Each fix updates the declination used by the compass, moves userLat and userLon, and
            // redraws the circle when the view is close enough. The distance from the previous fix
            // is computed only for the log line.
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    if (isDestroyed) {
                        return;
                    }

                    Logger.d(TAG, "onLocationChanged ");

                    if (location != null) {
                        changedLat = location.getLatitude();
                        changedLon = location.getLongitude();

                        // GeomagneticField takes float latitude, longitude and altitude plus the
                        // time in milliseconds; getDeclination returns degrees, positive to the
                        // east of true north.
                        GeomagneticField geomagneticField = new GeomagneticField(Double.valueOf(location.getLatitude())
                                                                                       .floatValue(), Double.valueOf(
                                location.getLongitude())
                                                                                                            .floatValue(), Double.valueOf(
                                location.getAltitude()).floatValue(), System.currentTimeMillis());
                        mDeclination = geomagneticField.getDeclination();

                        LatLng old = new LatLng(userLat, userLon);
                        LatLng next = new LatLng(changedLat, changedLon);
                        double dis = SphericalUtil.computeDistanceBetween(old, next);

                        Logger.d(TAG, "onLocationChanged " + userLat + ", " + userLon + ", " + changedLat + ", " + changedLon + ", " + dis);
                        userLat = changedLat;
                        userLon = changedLon;

                        // The circle is drawn only below a radius of 200000 meters, the unit
                        // CircleOptions takes. For example, 150000 redraws, while 250000 leaves
                        // the previous circle as it was.
                        long mRadius = Utils.getRadius(map);
                        if (mRadius < 200000) {
                            drawCircleOnMap(mRadius);
                        }
                    }
                }
            });

            btn_zoom_in.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    zoomControl(true);
                }
            });

            btn_zoom_out.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    zoomControl(false);
                }
            });

            setupMyLocation();

            // Only zoom changes or a forced load get through, so a pan at the same zoom is ignored
            // here and reloads come from TouchableWrapper instead. Example: 14.0 to 14.0 with
            // isForceLoadData false only clears isTriggerMyPosition. 14.0 to 15.2 updates
            // zoomLevel, then either schedules a load and redraws the circle (radius below
            // 200000), or shows the min-zoom text and removes the circle, labels and scale bar.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(final CameraPosition cameraPosition) {

                    Logger.d(TAG,
                             "onCameraChange >> current zoomLevel = " + zoomLevel + " isForceLoadData =" + isForceLoadData);

                    if (zoomLevel == cameraPosition.zoom && !isForceLoadData) {
                        if (isTriggerMyPosition) {
                            Logger.d(TAG, "onCameraChange >> no zoom change");
                            isTriggerMyPosition = false;
                        }
                    } else {
                        zoomLevel = cameraPosition.zoom;
                        zoomLevelCompass = zoomLevel;
                        long mRadius = Utils.getRadius(map);
                        System.out.println("Radius: " + mRadius + " ,Zoom:" + cameraPosition.zoom);

                        // Debounce: the pending runnable is removed and a new one is posted 2000
                        // ms out, so a burst of camera changes yields one load after the last
                        // change.
                        if (mRadius < 200000) {
                            if (mHandler != null) {
                                mHandler.removeCallbacks(mUpDateMediaTimerTask);
                            }
                            mHandler = new Handler();
                            mHandler.postDelayed(mUpDateMediaTimerTask, 2000);

                            tvMinZoom.setVisibility(View.GONE);
                            if (scaleBarView != null) {
                                scaleBarView.setVisibility(View.VISIBLE);
                            }

                            drawCircleOnMap(mRadius);
                        } else {
                            tvMinZoom.setVisibility(View.VISIBLE);

                            if (mRadiusTop != null) {
                                mRadiusTop.remove();
                                mRadiusTop = null;
                            }
                            if (mRadiusBottom != null) {
                                mRadiusBottom.remove();
                                mRadiusBottom = null;
                            }

                            if (scaleBarView != null) {
                                scaleBarView.setVisibility(View.GONE);
                            }

                            if (mCircle != null) {
                                mCircle.remove();
                                mCircle = null;
                            }
                        }
                    }
                }
            });
            // Listeners are attached before setupMapType, so the stored map type, including the
            // geo or parc tile layers for positions 5 and 6, is applied last.
            initMapClickListener();
            setupMapType(map_type);
        } catch (SecurityException se) {
            showPermissionDialog(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the start camera. Saved Last_Lat and Last_Lng come first; otherwise the user's current
     * position is used and saved; otherwise a fixed fallback coordinate. userLat and userLon are
     * filled from the map's fix or Utils.getCurrentLocation whenever one exists, whichever center
     * wins.
     */
    @Override
    public void setupMyLocation() throws SecurityException {
        super.setupMyLocation();
        map.setMyLocationEnabled(true);

        // check the user's current location
        Location myLocation = map.getMyLocation();
        if (myLocation == null) {
            myLocation = Utils.getCurrentLocation(mActivity);
        }
        if (myLocation != null) {
            userLat = myLocation.getLatitude();
            userLon = myLocation.getLongitude();
        }
        // check is there is a lat / lng saved in the shared preferences
        // otherwise show the location of the user or a default position
        if (PreferenceUtils.getString("Last_Lat", null, mActivity) != null
                && (PreferenceUtils.getString("Last_Lng", null, mActivity) != null)) {
            latitude = Double.valueOf(PreferenceUtils.getString("Last_Lat", null, mActivity));
            longitude = Double.valueOf(PreferenceUtils.getString("Last_Lng", null, mActivity));
        } else {
            // check the position of the user and show it at the first time
            if (myLocation != null) {
                latitude = userLat;
                longitude = userLon;
                PreferenceUtils.saveString("Last_Lat", "" + latitude, mActivity);
                PreferenceUtils.saveString("Last_Lng", "" + longitude, mActivity);
            } else {
                latitude = 48.8588589;
                longitude = 2.3470599;
            }
        }
        Logger.i(TAG, "Latitude = " + latitude);
        Logger.i(TAG, "Longitude = " + longitude);
        // move the camera to the chosen position
        LatLng latLng = new LatLng(latitude, longitude);
        // Animates to the chosen center at zoomLevel, which is 18 on the first run, and aligns the
        // compass zoom with it.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
        zoomLevelCompass = zoomLevel;
    }

    /**
     * Reads the visible bounds and center from the current projection, saves the center as the
     * next start position, and restarts the background distributor query. An earlier query is
     * cancelled without interrupting it, so its onCancelled runs instead of onPostExecute.
     */
    public void loadMapData() {
        CameraPosition cameraPosition = map.getCameraPosition();
        LatLng centerMap = cameraPosition.target;

        VisibleRegion vr = map.getProjection().getVisibleRegion();
        LatLngBounds bounds = vr.latLngBounds;
        LatLng nE = bounds.northeast;
        LatLng sW = bounds.southwest;

        Double Sw_lat = sW.latitude;
        Double Sw_lng = sW.longitude;
        Double Ne_lat = nE.latitude;
        Double Ne_lng = nE.longitude;

        // The bounds are kept as strings in fields because the AsyncTask reads them on its worker
        // thread when it runs.
        sw_Lat = Double.toString(Sw_lat);
        sw_Lng = Double.toString(Sw_lng);
        ne_Lat = Double.toString(Ne_lat);
        ne_Lng = Double.toString(Ne_lng);
        latitude = centerMap.latitude;
        longitude = centerMap.longitude;

        Logger.d("Values", Double.toString(Sw_lat)
                + "---" + Double.toString(Sw_lng)
                + "---" + Double.toString(Ne_lat)
                + "---" + Double.toString(Ne_lng));

        // Skipped once the fragment is detached, since the preferences and the task need the
        // activity.
        if (getActivity() != null && isAdded()) {
            PreferenceUtils.saveString("Last_Lat", "" + latitude, mActivity);
            PreferenceUtils.saveString("Last_Lng", "" + longitude, mActivity);

            if (getMediaLocalTask != null) {
                getMediaLocalTask.cancel(false);
            }
            getMediaLocalTask = new GetDistributorDoInBackground(false);
            getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Frame around the whole layout that watches raw touches without consuming them. It records
     * touch and drag state for the debounce runnable. After each gesture it decides whether to
     * leave follow mode or to schedule a reload.
     */
    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mMapIsTouched = true;
                    startX = event.getX();
                    startY = event.getY();

                    break;

                // On release, the absolute x and y travel is measured. Example: down at (100, 200)
                // and up at (160, 215) give deltaX 60 and deltaY 15.
                case MotionEvent.ACTION_UP:
                    mMapIsTouched = false;
                    deltaX = Math.abs(event.getX() - startX);
                    deltaY = Math.abs(event.getY() - startY);

                    // In follow mode 1 or 2, a drag of 30 pixels or more on either axis exits to
                    // mode 0. In mode 2 the compass sensor also stops, and the camera is flattened
                    // to bearing 0 and tilt 0 at its current target. With the 60/15 example in
                    // mode 1 this branch is taken, and no reload is scheduled here.
                    if ((viewMode == 1 || viewMode == 2) && mMapIsMoving && (deltaX >= 30 || deltaY >= 30)) {
                        Logger.d(TAG, "MotionEvent.ACTION_UP " + " deltaX = " + deltaX + "  deltaY = " + deltaY + " viewMode = " + viewMode);
                        mMapIsMoving = false;
                        isTriggerMyPosition = true;
                        Logger.i(TAG, "updateCamera");
                        if (viewMode == 2) {
                            unregisterSensor();
                            updateCamera(map.getCameraPosition().target.latitude,
                                         map.getCameraPosition().target.longitude,
                                         0, 0);
                        }
                        viewMode = 0;
                    } else {
                        // Otherwise a reload is scheduled only for a larger drag: more than 90
                        // pixels horizontally or 100 vertically. Example: deltaX 60 and deltaY 15
                        // give no reload; deltaX 95 gives one if the radius is below 200000.
                        boolean mMapIsMoved = (deltaX > 90 || deltaY > 100);
                        Logger.d(TAG, "MotionEvent.ACTION_UP " + " deltaX = " + deltaX + "  deltaY = " + deltaY + " mMapIsMoved = " + mMapIsMoved);
                        if (mMapIsMoved) {
                            long mRadius = Utils.getRadius(map);
                            if (mRadius < 200000) {
                                if (mHandler != null) {
                                    mHandler.removeCallbacks(mUpDateMediaTimerTask);
                                }
                                mHandler = new Handler();
                                mHandler.postDelayed(mUpDateMediaTimerTask, 2000);
                            }
                        }
                    }

                    // Cleared after every release so the next runnable may load.
                    mMapIsMoving = false;

                    break;

                case MotionEvent.ACTION_MOVE:
                    mMapIsMoving = true;
                    break;
            }
            // Always forwards the event, so the map still receives every gesture.
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Debounced loader posted 2000 ms after camera changes, drags and searches. It loads only when
     * no finger is down, no drag is active, the fragment is attached and isLoading is clear;
     * otherwise it does nothing until the next post.
     */
    private Runnable mUpDateMediaTimerTask = new Runnable() {
        @Override
        public void run() {
            Logger.i("mUpDateMediaTimerTask ", "isForceLoadData = " + isForceLoadData + " mMapIsMoving= " + mMapIsMoving + " isLoading = " + isLoading
                    + " mMapIsTouched =" + mMapIsTouched);

            if (!mMapIsMoving && !mMapIsTouched && isAdded() && !isLoading) {
                // Clearing the force flag makes onCameraChange ignore later camera changes at an
                // unchanged zoom again.
                if (isForceLoadData) {
                    isForceLoadData = false;
                }
                loadMapData();
            }
        }
    };

    /**
     * Requests both coarse and fine location when fine is not granted. The request code is 1008
     * when setting is true, as from initMapView, and 1007 otherwise, as from showMyLocation.
     */
    @SuppressLint("NewApi")
    private void showPermissionDialog(boolean setting) {
        if (!checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(mActivity,
                                              new String[]{
                                                      Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
                                              }, setting ? 1008 : 1007);
        }
    }

    /**
     * Routes the clicks registered in onCreateView. Menu actions close the floating menu after
     * acting. The weather and wind dialogs take the current camera target and do nothing before
     * the map exists.
     */
    @Override
    public void onClick(View view) {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction;

        switch (view.getId()) {
            case R.id.search_iv:
                doSearchLocation(search_editext.getText().toString().trim());
                break;
            case R.id.menu_button:
                // Opening swaps the single menu button for the expanded menu and shows the dimmed
                // background, the reverse of what the toggle listener does on close.
                if (!fabMenu.isOpened()) {
                    fabMenu.setVisibility(View.VISIBLE);
                    fabMenuButton.setVisibility(View.INVISIBLE);
                    fabMenu.open(true);
                    bg_alpha.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_map_type:
            case R.id.action_map_type:
                showMapType();
                fabMenu.close(true);
                break;
            case R.id.action_favorite:
                // Adds the favourite-address screen over content_frame in selection mode, marked
                // as coming from the map, and puts it on the back stack so Back returns here.
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isSelectAddress", true);
                bundle.putInt("from", NPConstants.FROM_MAP);
                CarteAdressFavoriteFragment carteAdressFragment = new CarteAdressFavoriteFragment();
                carteAdressFragment.setArguments(bundle);
                fragmentTransaction.add(R.id.content_frame, carteAdressFragment,
                                        "CarteAdressFavoriteFragment");
                fragmentTransaction.addToBackStack("CarteAdressFavoriteFragment");
                fragmentTransaction.commit();
                fabMenu.close(true);
                break;
            case R.id.action_meteo:
                if (map == null) {
                    break;
                }
                final CameraPosition cameraPositionMeteo = map.getCameraPosition();
                final LatLng centerMapMeteo = cameraPositionMeteo.target;

                MeteoDialog meteo = new MeteoDialog(mActivity, centerMapMeteo.latitude, centerMapMeteo.longitude, NPConstants.FROM_MAP);
                meteo.show();
                fabMenu.close(true);
                break;
            case R.id.action_vent:
                if (map == null) {
                    break;
                }

                final CameraPosition cameraPositionVent = map.getCameraPosition();
                final LatLng centerMapVent = cameraPositionVent.target;

                VentDialog vent = new VentDialog(mActivity, centerMapVent.latitude, centerMapVent.longitude, NPConstants.FROM_MAP);
                vent.show();
                fabMenu.close(true);
                break;
            case R.id.carte_ic_mon_statut:
                new MapStatutDialog(mActivity, new MapStatutDialog.MapStatutListener() {
                    @Override
                    public void onSelected(int position) {

                    }
                }).show();
                break;
            // The recenter button always asks for the plain map view, not the AR view.
            case R.id.carte_ic_ressentrer:
                showMyLocation(false);
                break;
            default:
                break;
        }
    }

    /**
     * Marks the view as gone and drops a pending debounced load so the runnable cannot reach
     * removed views. It also ends the Flurry event timed under TAG.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isDestroyed = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpDateMediaTimerTask);
        }
        FlurryAgent.endTimedEvent(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Removes the map fragment through the activity's fragment manager; errors are only
            // printed.
            SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.mapFragment);
            if (fragment != null) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the child map fragment, then requests its map again and stores the result as the
     * current map when the callback arrives.
     */
    public void clearMapInstance() {
        try {
            SupportMapFragment map = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.mapFragment);
            if (map != null) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(map)
                        .commit();

                map.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        MapDechetterieFragment.this.map = googleMap;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===============================================================================================

    public void initMapClickListener() {
        // Opens the detail dialog for distributor markers. A snippet is split on the pipe, so
        // distributor|42|distributor gives id 42, which is looked up in distributorList and copied
        // into a WasteCollection. Radius labels have no snippet, and snippets with fewer than two
        // parts are ignored. Returning false keeps the map's default marker behaviour in every
        // case.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                if (marker.getSnippet() != null) {
                    String[] markerSnippet = marker.getSnippet()
                            .split("\\|");

                    if (markerSnippet == null || markerSnippet.length < 2) {
                        return false;
                    }
                    if (markerSnippet[0].equalsIgnoreCase(DISTRIBUTOR_MARKER)) {
                        Logger.i(TAG, DISTRIBUTOR_MARKER);
                        Distributor mediaChooseOne = distributorList.get(markerSnippet[1]);
                        if (mediaChooseOne != null) {
                            System.out.println(mediaChooseOne.getTime_schedule());
                            WasteCollection wasteCollection = new WasteCollection(mediaChooseOne.getName(),
                                                                                  Double.valueOf(mediaChooseOne.getLatitude()),
                                                                                  Double.valueOf(mediaChooseOne.getLongitude()),
                                                                                  mediaChooseOne.getAddress(),
                                                                                  mediaChooseOne.getTelephone(),
                                                                                  mediaChooseOne.getTimeScheduleTable(),
                                                                                  mediaChooseOne.getSharing());
                            DechetterieDetailDialog dialog = new DechetterieDetailDialog(mActivity, wasteCollection);
                            dialog.show();
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Current distributor query, kept so loadMapData can cancel it before starting the next one.
     */
    GetDistributorDoInBackground getMediaLocalTask = null;

    /**
     * Loads distributors inside the visible bounds. doInBackground queries the database and
     * publishes each id that needs drawing. onProgressUpdate runs on the main thread and creates
     * or restyles that marker. onPostExecute or onCancelled hides the progress bar and clears
     * isLoading. isPrint selects the print marker layout; loadMapData passes false.
     */
    private class GetDistributorDoInBackground extends AsyncTask<Void, String, Void> {

        /**
         * Starts as an empty response; onPostExecute turns a null one into code 400 before reading
         * the code.
         */
        WebResponse responseDistributors = new WebResponse();
        private boolean isPrint = false;

        public GetDistributorDoInBackground(boolean isPrint) {
            this.isPrint = isPrint;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Skips the query once the view is destroyed. Any exception is printed, and the task still
         * completes normally.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (!isDestroyed) {
                    getDistributors();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            isLoading = false;
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Runs on the main thread for each id published by getDistributors. The icon is the
         * marker_dechetterie drawable, scaled by resizeBitmap to the distributor's zoom bucket. An
         * existing marker gets the new icon and anchor; otherwise a new marker is added with the
         * distributor snippet and recorded in distributorMarkerList.
         */
        @Override
        protected void onProgressUpdate(String... mediaIds) {
            super.onProgressUpdate(mediaIds);
            try {
                String mediaId = mediaIds[0];
                if (mediaId != null) {
                    Distributor mediaChooseOne = distributorList.get(mediaId);
                    // The layout chosen by isPrint is inflated only to compute the anchor; it is
                    // not drawn into the icon.
                    int resMarker = isPrint ? R.layout.custom_marker_layout_print : R.layout.custom_marker_layout1;

                    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View marker = inflater.inflate(resMarker, null);
                    if (marker != null) {
                        LatLng latLng = new LatLng(Double.parseDouble(mediaChooseOne.getLatitude()),
                                                   Double.parseDouble(mediaChooseOne.getLongitude()));
                        ImageView pin = (ImageView) marker.findViewById(R.id.image);
                        Bitmap drawableBitmap = BitmapFactory.decodeResource(getResources(),
                                                                             R.drawable.marker_dechetterie);
                        Bitmap scaledBitmap = resizeBitmap(getActivity(), drawableBitmap,
                                                           (int) mediaChooseOne.zoomLevel);

                        if (scaledBitmap != null) {
                            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(scaledBitmap);
                            // The horizontal anchor is half the pin width divided by the layout
                            // width, or 0.2 when the layout has no measured width; for example, a
                            // 20-pixel pin in a 100-pixel layout gives 0.1. The vertical anchor
                            // 1.0 puts the icon's bottom edge on the position.
                            float r = 0.2f;
                            if (marker.getMeasuredWidth() > 0) {
                                r = ((pin.getMeasuredWidth() / 2f) / marker.getMeasuredWidth());
                            }
                            Marker distributorMarker = distributorMarkerList.get(mediaChooseOne.getId() + "");
                            if (distributorMarker != null) {

                                distributorMarker.setAnchor(r, 1.0f);
                                distributorMarker.setIcon(icon);

                            } else {
                                MarkerOptions markerOptions = new MarkerOptions().position(latLng)
                                        .snippet(DISTRIBUTOR_MARKER + "|" + mediaChooseOne.getId() + "|" + DISTRIBUTOR_MARKER)
                                        .icon(icon);
                                markerOptions.anchor(r, 1.0f); // Anchors the marker at its bottom edge
                                Marker del_marker = map.addMarker(markerOptions);
                                distributorMarkerList.put(mediaChooseOne.getId() + "", del_marker);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Ignored once the fragment is detached. The response code is read, but either way the
         * progress bar is hidden and isLoading is cleared, so the debounce runnable may load
         * again.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            if (responseDistributors == null) {
                responseDistributors = new WebResponse();
                responseDistributors.code = 400;
            }
            int code = responseDistributors.code;
            progressBar.setVisibility(View.GONE);
            isLoading = false;
        }

        /**
         * Runs on the worker thread. It queries DistributorDB with the stored bounds and computes
         * the zoom bucket once per pass. A new id has its brand JSON parsed, gets the bucket, and
         * is cached and published; a cached id is republished only when its bucket changed.
         * Example: after zooming from 15 to 17, each cached id inside the new bounds moves from
         * bucket 14 to 18 and is redrawn larger.
         */
        private void getDistributors() {
            try {
                if (!isAdded()) {
                    return;
                }
                // Argument order is south-west latitude, north-east latitude, south-west
                // longitude, north-east longitude. A null or empty result ends the pass with
                // nothing published.
                ArrayList<Distributor> list = DistributorDB.getInstance()
                        .get(Double.parseDouble(sw_Lat), Double.parseDouble(ne_Lat), Double.parseDouble(sw_Lng),
                             Double.parseDouble(ne_Lng));
                float zoom = getZoomLevel(false);

                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        Distributor mediaDB = list.get(i);

                        if (!distributorList.containsKey("" + mediaDB.getId())) {
                            Distributor mediaChooseOne = mediaDB;

                            // The brand JSON is an array of objects with name and partner and an
                            // optional logo. A missing name or partner throws; the outer catch
                            // logs it, and the rest of the pass is skipped.
                            if (!TextUtils.isEmpty(mediaDB.getBandJson())) {
                                JSONArray jsonArray = new JSONArray(mediaDB.getBandJson());
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject jsonObj = jsonArray.getJSONObject(j);
                                        DistributorBrand distributorBrand = new DistributorBrand();
                                        distributorBrand.setBrandName(jsonObj.getString("name"));
                                        distributorBrand.setPartner(jsonObj.getInt("partner"));
                                        if (jsonObj.has("logo")) {
                                            distributorBrand.setLogo(jsonObj.getString("logo"));
                                        }
                                        mediaChooseOne.getBrands().add(distributorBrand);
                                    }
                                }
                            }
                            mediaChooseOne.zoomLevel = zoom;
                            distributorList.put("" + mediaChooseOne.getId(), mediaChooseOne);
                            publishProgress("" + mediaChooseOne.getId());
                            // Each published marker is followed by a 60 ms pause, so 50 new
                            // distributors take at least 3 seconds to appear.
                            Thread.sleep(60);
                        } else {
                            Distributor distributorSaved = distributorList.get("" + mediaDB.getId());
                            if (distributorSaved.zoomLevel != zoom) {
                                distributorSaved.zoomLevel = zoom;
                                publishProgress("" + mediaDB.getId());
                                Thread.sleep(60);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Recenters on the user. With both the network and GPS providers disabled it offers the system
     * location settings. With either permission missing it requests them with code 1007. Otherwise
     * setupMyLocationButton moves the camera or opens the AR view.
     */
    public void showMyLocation(boolean isVR) {
        if (map == null) {
            return;
        }

        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !manager.isProviderEnabled(
                LocationManager.GPS_PROVIDER)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.settings_diabled))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            final Intent myIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            startActivity(myIntent);
                        }
                    });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            if (map != null) {
                if (!checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) || !checkPermission(
                        mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showPermissionDialog(false);
                } else {
                    try {
                        setupMyLocationButton(isVR);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Uses the map's own fix, or Utils.getCurrentLocation as a fallback; with neither it shows a
     * toast and turns AR mode off. With a fix it either launches the AR view, or centers on the
     * user at zoomLevel, forces the next camera change to load and enters follow mode 1.
     */
    @Override
    public void setupMyLocationButton(boolean isVR) throws SecurityException {
        super.setupMyLocationButton(isVR);
        map.setMyLocationEnabled(true);
        // check the user's current location
        Location myLocation = map.getMyLocation();
        if (myLocation == null) {
            myLocation = Utils.getCurrentLocation(mActivity);
        }
        if (myLocation != null) {
            isOnVRMode = isVR;
            currentLocation = myLocation;

            if (isOnVRMode) {
                showVRMode();
            } else {
                userLat = myLocation.getLatitude();
                userLon = myLocation.getLongitude();
                latitude = userLat;
                longitude = userLon;
                // move the camera to the user's position
                LatLng latLng1 = new LatLng(latitude, longitude);
                // moveCamera is immediate, so the camera change it causes sees the force flag and
                // schedules a load even at an unchanged zoom, as long as the radius is below
                // 200000.
                isForceLoadData = true;
                Logger.d(TAG, "showMyLocation >> isForceLoadData = " + isForceLoadData);
                viewMode = 1;
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng1, zoomLevel));
            }
        } else {
            isOnVRMode = false;
            showToast(mActivity.getString(R.string.cannot_get_location));
        }
    }

    private Circle mCircle;

    /**
     * Redraws the circle of the given radius around userLat and userLon, its two radius labels and
     * the scale bar; a radius of 0 is replaced by the current map radius. The old circle and
     * labels are removed first, so at most one of each is on the map.
     */
    private void drawCircleOnMap(long mRadius) {
        if (!drawCircle) {
            return;
        }

        if (mRadius == 0) {
            mRadius = Utils.getRadius(map);
        }

        Log.d(TAG, "drawCircleOnMap");
        if (mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }

        mCircle = map.addCircle(
                new CircleOptions().center(new LatLng(userLat, userLon))
                        .radius(mRadius)
                        .strokeWidth(3f)
                        .strokeColor(Color.WHITE)
                        .fillColor(Color.TRANSPARENT)
                        .zIndex(1));

        // Label text: above 1000, the radius is divided by 1000 in integer arithmetic and floored,
        // so 2500 gives " 2.0 km". At 1000 and below it stays in meters, so 800 gives " 800.0 m".
        String radiusText = (mRadius > 1000) ? (" " + Math.floor(mRadius / 1000) + " km") : (" " + Math.floor(
                mRadius) + " m");
        Bitmap poi = Utils.makeBitmap(radiusText, mActivity);
        if (mRadiusTop != null) {
            mRadiusTop.remove();
            mRadiusTop = null;
        }
        if (mRadiusBottom != null) {
            mRadiusBottom.remove();
            mRadiusBottom = null;
        }
        // The labels sit at distance mRadius from the user point along 180 and 0, the bottom and
        // top of the circle, and both use the same bitmap.
        LatLng bottomPoint = Utils.destinationPoint(180, mRadius, userLat, userLon);
        mRadiusBottom = map.addMarker(new MarkerOptions().position(bottomPoint)
                .draggable(true)
                .icon((BitmapDescriptorFactory.fromBitmap(poi))));

        LatLng topPoint = Utils.destinationPoint(0, mRadius, userLat, userLon);
        mRadiusTop = map.addMarker(new MarkerOptions().position(topPoint)
                .draggable(true)
                .icon((BitmapDescriptorFactory.fromBitmap(poi))));

        // The scale bar is created once inside ll_scale_bar and only refreshed on later calls.
        if (this.scaleBarView == null) {
            this.scaleBarView = new ScaleBarView(mActivity, mRadius, map);
            ll_scale_bar.addView(scaleBarView);
        } else {
            this.scaleBarView.refresh(mRadius, map);
        }
    }

    /**
     * Moves the camera instantly to the given target with the given bearing and tilt at zoomLevel;
     * used to flatten the view when leaving compass mode.
     */
    private void updateCamera(double lat, double lng, double bearing, float tilt) {
        Logger.i(TAG, "updateCamera");
        CameraPosition pos = CameraPosition.builder()
                .target(new LatLng(lat, lng))
                .bearing((float) bearing)
                .tilt(tilt)
                .zoom(zoomLevel)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    // Sensors event

    private void updateCamera(double bearing, float tilt, float zoom) {
        // Compass variant: it always targets the user position and takes the zoom explicitly, so
        // the sensor handler passes zoomLevelCompass.
        Logger.i(TAG, "updateCamera");
        CameraPosition pos = CameraPosition.builder()
                .target(new LatLng(userLat, userLon))
                .bearing((float) bearing)
                .tilt(tilt)
                .zoom(zoom)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    /**
     * Registers for rotation-vector events at UI rate; onPause and a drag out of mode 2 unregister
     * them.
     */
    private void registerSensor() {
        if (mSensorManager != null) {
            mSensorManager.registerListener(this,
                                            mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                                            SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void unregisterSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterSensor();
    }

    /**
     * The azimuth from the rotation vector, in radians, is converted to degrees and corrected by
     * the declination. Example: an azimuth of 0.5 rad is about 28.6 degrees; with a declination of
     * 1.2 the bearing becomes 29.8, applied with a 30-degree tilt.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            float[] orientation = new float[3];
            SensorManager.getOrientation(mRotationMatrix, orientation);
            updateCamera(Math.toDegrees(orientation[0]) + mDeclination, 30, zoomLevelCompass);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Steps the zoom by one from zoomLevel within 2 to 21: zoom in only while below 21, zoom out
     * only while above 2. zoomLevel itself updates when onCameraChange sees the new zoom; the
     * compass zoom is adjusted at once.
     */
    private void zoomControl(boolean isZoomIn) {
        if (map == null) {
            return;
        }

        if (isZoomIn) {
            if (zoomLevel < 21) {
                zoomLevelCompass += 1;
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel + 1));
            }
        } else {
            if (zoomLevel > 2) {
                zoomLevelCompass += -1;
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel - 1));
            }
        }
    }

    /**
     * Geocodes the text on the thread pool when connected; otherwise it shows the no-network
     * toast. A null result shows a not-found toast and clears the field. Otherwise each active
     * tile layer is rebuilt with a new provider of the same kind, the camera animates to the place
     * at zoomLevel, and a debounced load is scheduled.
     */
    @SuppressLint("NewApi")
    private void doSearchLocation(String mLocation) {
        if (ConnectivityUtils.isConnected(mActivity)) {
            GetGeoFromAddressTask getGeoFromAddressTask = new GetGeoFromAddressTask(mLocation, mActivity, new GetGeoFromAddressTask.GetListener() {
                @Override
                public void finish(LatLng latLng) {

                    if (latLng == null) {
                        Toast.makeText(getContext(), R.string.location_not_found, Toast.LENGTH_SHORT).show();
                        search_editext.setText("");
                        return;
                    }

                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(
                                new CacheTileProviderFactory("geo", mActivity)));
                        mTileOverlay.setZIndex(-1);
                    }

                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(
                                new CacheTileProviderFactory("parc", mActivity)));
                        mTileOverlayParc.setZIndex(-1);
                    }

                    if (parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(
                                new CacheTileProviderFactory("pc",  mActivity)));
                    }
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));

                    long mRadius = Utils.getRadius(map);
                    if (mRadius < 200000) {
                        if (mHandler != null) {
                            mHandler.removeCallbacks(mUpDateMediaTimerTask);
                        }
                        mHandler = new Handler();
                        mHandler.postDelayed(mUpDateMediaTimerTask, 2000);
                    }
                }
            });
            getGeoFromAddressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
    }

    /**
     * Opens the map type dialog with the pc overlay state and the saved MAP_TYPE position; the
     * chosen position goes to setupMapType.
     */
    private void showMapType() {

        MapTypeDialog mapTypeDialog = new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
            @Override
            public void onSelected(int position) {
                setupMapType(position);
            }
        }, NPConstants.FROM_MAP, parceling,  PreferenceUtils.getInt("MAP_TYPE", -1, mActivity));
        mapTypeDialog.show();
    }

    /**
     * Applies a map type position and saves it under MAP_TYPE. 0 only toggles the pc overlay
     * according to MapTypeDialog.switchParcOn and restores the previous MAP_TYPE. 1 to 4 remove
     * the geo and parc layers, sync the pc overlay, and set and save normal, satellite, hybrid or
     * terrain. 5 shows the geo tiles over an empty base, and 6 shows only the parc tiles. Other
     * positions change no layers.
     */
    private void setupMapType(int position) {
        int type =  PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
        PreferenceUtils.saveInt("MAP_TYPE", position, mActivity);

        switch (position) {
            case 0:
                if (!MapTypeDialog.switchParcOn) {
                    if (parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    }
                } else {
                    if (MapTypeDialog.switchParcOn) {
                        // While the parc tiles are on, this case does not add the pc overlay.
                        if (!parceling && !tilingParc) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(
                                    new CacheTileProviderFactory("pc",  mActivity)));
                            parceling = true;
                        }
                    }
                }
                // Position 0 is an overlay toggle, not a base type, so the previous base position
                // is written back.
                PreferenceUtils.saveInt("MAP_TYPE", type, mActivity);
                break;
            case 1://normal
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }

                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }

                    if (!MapTypeDialog.switchParcOn) {
                        if (parceling) {
                            mTileOverlayPC.remove();
                            mTileOverlayPC.clearTileCache();
                            parceling = false;
                        }
                    } else {
                        if (MapTypeDialog.switchParcOn) {
                            if (!parceling) {
                                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(
                                        new CacheTileProviderFactory("pc",  mActivity)));
                                parceling = true;
                            }
                        }
                    }

                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;
            case 2:
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }

                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }

                    if (!MapTypeDialog.switchParcOn) {
                        if (parceling) {
                            mTileOverlayPC.remove();
                            mTileOverlayPC.clearTileCache();
                            parceling = false;
                        }
                    } else {
                        if (MapTypeDialog.switchParcOn) {
                            if (!parceling) {
                                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(
                                        new CacheTileProviderFactory("pc",  mActivity)));
                                parceling = true;
                            }
                        }
                    }

                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                break;
            case 3:
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }

                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }

                    if (!MapTypeDialog.switchParcOn) {
                        if (parceling) {
                            mTileOverlayPC.remove();
                            mTileOverlayPC.clearTileCache();
                            parceling = false;
                        }
                    } else {
                        if (MapTypeDialog.switchParcOn) {
                            if (!parceling) {
                                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(
                                        new CacheTileProviderFactory("pc",  mActivity)));
                                parceling = true;
                            }
                        }
                    }

                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                break;
            case 4:
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }

                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }

                    if (!MapTypeDialog.switchParcOn) {
                        if (parceling) {
                            mTileOverlayPC.remove();
                            mTileOverlayPC.clearTileCache();
                            parceling = false;
                        }
                    } else {
                        if (MapTypeDialog.switchParcOn) {
                            if (!parceling) {
                                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(
                                        new CacheTileProviderFactory("pc", mActivity)));
                                parceling = true;
                            }
                        }
                    }

                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_TERRAIN, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
                break;
            // The geo tiles replace the base map at z-index -1. A pc overlay, when switched on, is
            // raised to z-index 1 so it draws above them.
            case 5:
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }

                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }

                    // check the parceling overlay
                    if (!MapTypeDialog.switchParcOn) {
                        if (parceling) {
                            mTileOverlayPC.remove();
                            mTileOverlayPC.clearTileCache();
                            parceling = false;
                        }
                    } else {
                        if (MapTypeDialog.switchParcOn) {
                            if (!parceling) {
                                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(
                                        new CacheTileProviderFactory("pc",  mActivity)));
                                parceling = true;
                            }
                            mTileOverlayPC.setZIndex(1);
                        }
                    }
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(
                            new CacheTileProviderFactory("geo",  mActivity)));
                    mTileOverlay.setZIndex(-1);
                    tiling = true;
                }
                break;

            // Parc tiles exclude every other layer, including the pc overlay whatever the switch
            // says.
            case 6:
                if (map != null) {
                    // remove the current overlays
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    if (parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    }
                    if (tilingParc) {
                        mTileOverlayParc.remove();
                        mTileOverlayParc.clearTileCache();
                        tilingParc = false;
                    }

                    // and add the selected one
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(
                            new CacheTileProviderFactory("parc", mActivity)));
                    mTileOverlayParc.setZIndex(-1);
                    tilingParc = true;
                }
                break;
            default:
                break;
        }
        // Persists whether the pc overlay ended up on the map.
        PreferenceUtils.saveBoolean("MAP_PARACELING", parceling, mActivity);
    }

    /**
     * Launches ARView with the current location and two points at distance 1500 from it, along 225
     * and 45, stored as southwest and northeast; errors are printed.
     */
    private void showVRMode() {
        isOnVRMode = false;
        try {
            LatLng mN = Utils.destinationPoint(225, 1500, currentLocation.getLatitude(), currentLocation.getLongitude());
            LatLng mE = Utils.destinationPoint(45, 1500, currentLocation.getLatitude(), currentLocation.getLongitude());
            Intent intent = new Intent(mActivity, ARView.class);
            final Bundle bundle = new Bundle();

            bundle.putParcelable("southwest", mN);
            bundle.putParcelable("northeast", mE);
            bundle.putParcelable("currentLocation", currentLocation);
            intent.putExtras(bundle);

            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one marker per entry of datas, with the id as snippet. That snippet has no pipe, so the
     * click handler ignores these markers.
     */
    private void addTestMarkers() {
        for (WasteCollection mediaChooseOne : datas) {
            LatLng latLng = new LatLng(mediaChooseOne.getLat(), mediaChooseOne.getLng());

            MarkerOptions markerOptions = new MarkerOptions().position(latLng)
                                                             .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_dechetterie))
                                                             .snippet(Integer.toString(mediaChooseOne.getId()));
            map.addMarker(markerOptions);
        }
    }

    /**
     * Maps zoomLevel to a marker size bucket. With isIncrease false: 17 or more gives 18, 13 up to
     * 17 gives 14, anything lower gives 0; for example, 15.3 gives 14. With isIncrease true the
     * buckets are finer: 20, 18, 16, 14 and 12 at the thresholds 20, 17, 15, 13 and 11, and 0
     * below 11.
     */
    private float getZoomLevel(boolean isIncrease) {

        if (isIncrease) {

            if (zoomLevel >= 20) {
                return 20;
            }

            if (zoomLevel >= 17) {
                return 18;
            }

            if (zoomLevel >= 15) {
                return 16;
            }

            if (zoomLevel >= 13) {

                return 14;
            }

            if (zoomLevel >= 11) {
                return 12;
            }
            return 0;
        } else {
            if (zoomLevel >= 17) {
                return 18;
            }

            if (zoomLevel >= 13) {

                return 14;
            }
            return 0;
        }
    }

    /**
     * Renders a view into an ARGB_8888 bitmap after measuring it and laying it out to the screen
     * size. On OutOfMemoryError it calls freeMemory(true) and returns null.
     */
    public Bitmap createDrawableFromView(Context context, View view, ViewGroup.LayoutParams params) {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager()
                                .getDefaultDisplay()
                                .getMetrics(displayMetrics);

            view.setLayoutParams(params);
            view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
            view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
            view.buildDrawingCache();
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                                                Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            freeMemory(true);
        }

        return null;
    }

    /**
     * Scales the marker bitmap to a height chosen by zoom bucket and keeps its aspect ratio.
     * Buckets 12, 14, 16 and 18 map to the 16, 20, 24 and 28 dp dimensions, 20 maps to
     * marker_width_heigh, and anything else, including 0, maps to the 12 dp one. Example: a 60x80
     * bitmap gives a ratio of 0.75, so a 40-pixel height yields 30x40.
     */
    public Bitmap resizeBitmap(Context context, Bitmap mMarker, float zoomLevel) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager()
                            .getDefaultDisplay()
                            .getMetrics(displayMetrics);

        final Resources resources = mActivity.getResources();
        int iW = 0;
        float ratio = (float) mMarker.getScaledWidth(displayMetrics) / (float) mMarker.getScaledHeight(
                displayMetrics);
        int zoom = (int) zoomLevel;
        switch (zoom) {
            case 12:
                iW = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh_16dp);
                break;
            case 14:
                iW = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh_20dp);
                break;
            case 16:
                iW = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh_24dp);
                break;
            case 18:
                iW = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh_28dp);
                break;
            case 20:
                iW = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh);
                break;
            default:
                iW = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh_12dp);
                break;
        }

        return Bitmap.createScaledBitmap(mMarker, Math.round(iW * ratio), iW, false);
    }

    /**
     * When connected, refreshes the cached distributor data through GetCacheDataInBackground and
     * reloads the visible area when it completes; a failure shows its message. Without a
     * connection it only shows a toast.
     */
    private void refreshData() {
        if (ConnectivityUtils.isConnected(mActivity)) {
            progressBar.setVisibility(View.VISIBLE);
            new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.DISTRIBUTOR,
                    new GetCacheDataInBackground.GetDataListener() {
                @Override
                public void onCompleted(int added, int updated, int deleted) {
                    loadMapData();
                }

                @Override
                public void onFailed(String message) {
                    showToast(message);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToast(R.string.no_internet);
        }
    }

    /**
     * Fetches Places autocomplete suggestions for one query string and passes the raw JSON to a
     * new ParserTask.
     */
    @SuppressLint("NewApi")
    private class PlacesTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... place) {
            // For storing data from web service
            String data = "";
            //Place type to be searched
            String types = "geocode";

            // The input is URL-encoded as UTF-8. If encoding fails, the input parameter is left
            // out entirely.
            try {
                place[0] = "input=" + URLEncoder.encode(place[0], "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                place[0] = "";
            }

            // Sensor enabled
            String sensor = "sensor=false&";

            // Building the parameters to the web service
            String parameters = place[0] + "&types=" + types + "&" + sensor + "" + key;

            // Output format
            String output = "json";

            // Building the url to the web service
            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/" + output + "?" + parameters;

            // The query is input, then types=geocode, then sensor=false, then the key entry
            // appended verbatim. Any failure leaves an empty string, which ParserTask cannot
            // parse, so the adapter stays unchanged.
            try {
                // Fetching the data from web service in background
                data = downloadUrl(url);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            parserTask = new ParserTask();
            // Invokes the thread for parsing the JSON data
            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    // Downloads the content of the given url as a string
    private String downloadUrl(String strUrl) throws IOException {
        // Reads the whole response body line by line into one string; readLine strips line breaks,
        // so the lines are joined without them. Errors while connecting or reading are logged and
        // give an empty string; errors while closing propagate as IOException.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(strUrl);
            // Creating an http connection to communcate with url
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting to url
            urlConnection.connect();
             // Reading data from url
            iStream = urlConnection.getInputStream();
            // Converting Input Stream into String
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                    sb.append(line);
            }
            data = sb.toString();
            br.close();

        } catch (final Exception e) {
            Log.d("Exception", e.toString());
        } finally {
            if (null != iStream) {
                iStream.close();
            }
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    // Parses the Google Places autocomplete response
    @SuppressLint("NewApi")
    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

        /**
         * Turns the JSON into a list of maps through PlaceJSONParser; any parse failure yields
         * null.
         */
        JSONObject jObject;
        // Invoked by execute() method of this object
        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {
            List<HashMap<String, String>> places = null;
            PlaceJSONParser placeJsonParser = new PlaceJSONParser();
            try {
                jObject = new JSONObject(jsonData[0]);
                // Getting the parsed data as a List construct
                places = placeJsonParser.parse(jObject);
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        /**
         * Binds each map's description to the text1 view of a one-line list item and installs the
         * result as the autocomplete adapter. A null result leaves the previous suggestions in
         * place.
         */
        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            String[] from = new String[] {
                    "description"
            };
            int[] to = new int[] {
                    android.R.id.text1
            };
            // Creating a SimpleAdapter for the AutoCompleteTextView
            if (result != null) {
                SimpleAdapter adapter = new SimpleAdapter(MapDechetterieFragment.this.getContext(), result,
                                                          android.R.layout.simple_list_item_1, from, to);
                // Setting the adapter
                search_editext.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts only to connectivity broadcasts. When the view is close enough, a connection is
     * available, a filter reload is pending and nothing is loading, it sets isLoading, stores the
     * visible bounds and saves the center as the next start position.
     */
    private BroadcastReceiver networkStateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(action)) {
                return;
            }
            long mRadius = Utils.getRadius(map);
            if (mRadius < 200000) {
                boolean isNetworkAvailable = InternetConnection.isConnected(context);
                if (isNetworkAvailable && isPenddingFilter) {
                    isPenddingFilter = false;
                    if (!isLoading) {
                        isLoading = true;
                        CameraPosition cameraPosition = map.getCameraPosition();
                        LatLng centerMap = cameraPosition.target;

                        VisibleRegion vr = map.getProjection().getVisibleRegion();
                        LatLngBounds bounds = vr.latLngBounds;
                        LatLng nE = bounds.northeast;
                        LatLng sW = bounds.southwest;

                        Double Sw_lat = sW.latitude;
                        Double Sw_lng = sW.longitude;
                        Double Ne_lat = nE.latitude;
                        Double Ne_lng = nE.longitude;

                        sw_Lat = Double.toString(Sw_lat);
                        sw_Lng = Double.toString(Sw_lng);
                        ne_Lat = Double.toString(Ne_lat);
                        ne_Lng = Double.toString(Ne_lng);
                        latitude = centerMap.latitude;
                        longitude = centerMap.longitude;

                        PreferenceUtils.saveString("Last_Lat", "" + latitude, getActivity());
                        PreferenceUtils.saveString("Last_Lng", "" + longitude, getActivity());
                    }
                }
            }
        }
    };

    /**
     * Holder that pairs a distributor with its marker view and two dimension values.
     */
    private class BrandViewContent {
        float disHeighDimen;
        float disWidthDimen;
        Distributor distributor;
        View marker;
    }

}
