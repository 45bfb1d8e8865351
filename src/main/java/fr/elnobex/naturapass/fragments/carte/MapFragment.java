/*
 * Shows a map screen that draws publications, reports, agenda items and distributors from the
 * local databases, limited to what the visible region holds. It also draws a radius circle around
 * the user's position. onCreateView builds the views, onViewCreated asks for the map, and
 * onMapReady stores it and runs initMapView. Most later code assumes the map is set. Camera
 * changes and finger drags schedule mUpDateMediaTimerTask, which calls loadMapData. loadMapData
 * records the bounds and starts GetMediaLocal, which then chains the grave and distributor loads.
 * The tasks share the marker and data maps, the bound strings and the isLoading flag with the UI
 * callbacks. The screen also offers place autocomplete, map-type and tile-overlay switching, a
 * rotation-vector compass mode and a launcher for the AR view.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.print.PrintHelper;
import android.text.Editable;
import android.text.Html;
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
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.BaseMapPoint;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.Distributor;
import fr.elnobex.naturapass.bean.DistributorBrand;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.common.task.GetGeoFromAddressTask;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.database.DistributorDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.carte.livecamera.ARView;
import fr.elnobex.naturapass.fragments.mesdefunts.SearchDefuntOptionsFragment;
import fr.elnobex.naturapass.services.BaseWebService;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields such as map, zoomLevel, viewMode, mediaMapList, markerList and the bound strings are
 * inherited from BaseMapFragment. This class receives map-ready, view-click and sensor callbacks
 * itself. Every button registered with setOnClickListener(this) is routed through the switch in
 * onClick by view id.
 */
public class MapFragment extends BaseMapFragment implements OnMapReadyCallback, View.OnClickListener, SensorEventListener {
    private TextView tvNoFilterSelected, tvMinZoom;

    private FloatingActionButton fabButtonPrinter, fabButtonType, fabButtonFavorite, fabButtonMeteo, fabButtonVent, fabButtonCamera, fabMenuButton,
            fabButtonSearch;
    private FloatingActionMenu fabMenu, fabMenuMain;
    private FloatingActionButton fabActionAgenda, fabActionAmis, fabActionGroup, fabActionDiscussion, fabActionPublication, fabActionFavoritePlace;
    private RelativeLayout bg_alpha;
    private ImageView ivMyLocation, ivFilterFriend, ivMonStatut, carte_ic_type_contenu, ivFilterAmis, btn_zoom_in, btn_zoom_out, btn_menu, btn_refresh;
    private PlaceAutoCompleteTextView search_editext;
    /**
     * These hold only the most recent autocomplete tasks. Each keystroke overwrites them with new
     * tasks and leaves the earlier ones to finish on their own.
     */
    private ParserTask parserTask;
    private PlacesTask placesTask;
    /**
     * Set by setupMyLocationButton whenever a location is found. showVRMode reads it to build the
     * AR bounding box, so it is null until that method has succeeded once.
     */
    private Location currentLocation;
    /**
     * Magnetic declination in degrees, recomputed on every location change. onSensorChanged adds
     * it to the magnetic azimuth so that the camera bearing refers to true north.
     */
    private float mDeclination;
    private InputMethodManager imm;
    private ImageView center_img;
    /**
     * Pixel centre of center_img, taken once in onCreateView. It is passed to every
     * ListDefuntsDialog opened from a marker click.
     */
    private int centerX, centerY;
    private ImageView searchIv;
    /**
     * Last recorded map centre. It is filled from the fragment arguments, a favourite address,
     * preferences, a chosen deceased profile or loadMapData. multipleMarker also uses it to scale
     * longitude degrees.
     */
    private double latitude;
    private double longitude;
    /**
     * Distributors loaded for the current view, keyed by id as a string. getDistributors fills it
     * and the info window adapter reads it. A resetting load clears it, so every distributor is
     * rebuilt afterwards.
     */
    private HashMap<String, Distributor> distributorList = new HashMap<String, Distributor>();
    /**
     * Distributor markers under the same keys as distributorList. This lets onProgressUpdate
     * change the icon of an existing marker instead of adding a second one.
     */
    private HashMap<String, Marker> distributorMarkerList = new HashMap<String, Marker>();
    private HuntDB huntDB;
    /**
     * Set in onDestroyView. The location listener and the distributor task check it, so callbacks
     * that arrive after the view is gone do nothing.
     */
    private boolean isDestroyed = false;
    /**
     * One entry chosen at random from the search_map_keys string array in onCreateView. PlacesTask
     * appends it unchanged to the autocomplete query parameters.
     */
    String key = null;
    /**
     * mRadiusTop and mRadiusBottom are the distance labels at the north and south edges of the
     * circle. showingDistributor is the last marker whose info contents were built.
     */
    private Marker mRadiusTop, mRadiusBottom, showingDistributor;
    private String TAG = MapFragment.class.getName();
    /**
     * Replaced each time a reload is scheduled. The pending callback is removed from the old
     * handler first, so at most one delayed reload is waiting at a time.
     */
    private Handler mHandler = null;
    private SensorManager mSensorManager;
    /**
     * First and last field of a distributor marker snippet, "distributor|id|distributor". The info
     * window adapter uses it to tell distributor markers from the others.
     */
    private final String DISTRIBUTOR_MARKER = "distributor";
    private CustomInfoWindowAdapter infoWindowAdapter;
    /**
     * Gates the logo-loading task in getInfoContents. The adapter sets it back to false after
     * starting a task, so each time it becomes true only one logo task is started.
     */
    private boolean isFirstShowDistributor = false;
    /**
     * Report status chosen in SignalementFilterDialogFragment. It is passed to every report query
     * and starts at 0.
     */
    private int mStatus;
    private boolean isPenddingFilter = false;
    /**
     * Set when a drag ends the follow or compass mode. The next camera change with an unchanged
     * zoom clears it, and only logging reads it.
     */
    private boolean isTriggerMyPosition = false;
    /**
     * A 4x4 rotation matrix reused for every sensor event to avoid allocating one per event.
     * getRotationMatrixFromVector accepts arrays of 9 or 16 floats.
     */
    private float[] mRotationMatrix = new float[16];
    /**
     * The current publication load. Every new load cancels the previous one first, so their
     * progress callbacks do not mix markers from two loads.
     */
    private GetMediaLocal getMediaLocalTask = null;
    private BaseMapFragment.GetDefuntAndGraveLocal getDefuntGraveTask = null;
    /**
     * Returned as the fragment's root view so that its dispatchTouchEvent sees every touch before
     * the map does.
     */
    private TouchableWrapper mTouchView;
    /**
     * Two image option sets with the same settings. markerEmpty is used for asynchronous marker
     * pictos and optionEmpty for synchronous distributor logos.
     */
    private DisplayImageOptions markerEmpty, optionEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // If a map fragment with this id is still registered from an earlier view, it is removed
        // before the layout that declares it is inflated again.
        android.support.v4.app.Fragment supportFragment = getChildFragmentManager().findFragmentById(R.id.mapFragment);
        if (supportFragment != null) {
            mActivity.getSupportFragmentManager().beginTransaction().remove(supportFragment).commit();
        }

        View view = inflater.inflate(R.layout.map_fragment, container, false);
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        // The category filter is switched off each time the view is created. GetMediaLocal then
        // ignores filter_category_value until the flag is enabled again.
        PreferenceUtils.saveBoolean("filter_category_enabled", false, mActivity);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        bg_alpha = (RelativeLayout) view.findViewById(R.id.bg_alpha);
        fabMenuButton = (FloatingActionButton) view.findViewById(R.id.menu_button);
        fabButtonSearch = (FloatingActionButton) view.findViewById(R.id.action_search);
        fabButtonPrinter = (FloatingActionButton) view.findViewById(R.id.action_print);
        fabButtonType = (FloatingActionButton) view.findViewById(R.id.action_map_type);
        fabButtonFavorite = (FloatingActionButton) view.findViewById(R.id.action_mes_defunt);
        fabButtonMeteo = (FloatingActionButton) view.findViewById(R.id.action_meteo);
        fabButtonVent = (FloatingActionButton) view.findViewById(R.id.action_vent);
        fabButtonCamera = (FloatingActionButton) view.findViewById(R.id.action_camera);
        fabMenu = (FloatingActionMenu) view.findViewById(R.id.menu_float);

        // The secondary floating menu stays invisible until menu_button shows it. Its toggle
        // listener below hides it again when it closes.
        fabMenu.setVisibility(View.INVISIBLE);
        bg_alpha.setVisibility(View.GONE);
        // Tapping the dimmed overlay closes the secondary menu at once, without animation.
        bg_alpha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(false);
            }
        });

        search_editext = (PlaceAutoCompleteTextView) view.findViewById(R.id.et_search_city);
        String[] searchKeys = mActivity.getResources().getStringArray(R.array.search_map_keys);

        // The index is drawn in the range 0 to length minus 1. An empty array would make nextInt
        // throw here.
        Random random = new Random();
        key = searchKeys[random.nextInt(searchKeys.length)];

        if (roboto_condensed == null) {
            roboto_condensed = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Condensed.ttf");
        }

        search_editext.setTypeface(roboto_condensed);
        // With a threshold of 1, suggestions are requested and shown after the first typed
        // character.
        search_editext.setThreshold(1);

        // The keyboard's search action geocodes the trimmed text. Returning true consumes the
        // action so the keyboard does not handle it again.
        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearchLocation(search_editext.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        // Every text change starts its own PlacesTask on the thread pool, and the requests run in
        // parallel. Whichever ParserTask finishes last sets the dropdown adapter.
        search_editext.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                placesTask = new PlacesTask();
                placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Picking a suggestion has already put its text in the field, so the same geocoding search
        // runs on that text.
        search_editext.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                doSearchLocation(search_editext.getText().toString().trim());
            }
        });

        center_img = (ImageView) view.findViewById(R.id.center_img);
        // The integer centre is the view's left or top edge plus half its size, both read from
        // center_img at this point.
        centerX = (int) center_img.getX() + center_img.getWidth() / 2;
        centerY = (int) center_img.getY() + center_img.getHeight() / 2;
        searchIv = (ImageView) view.findViewById(R.id.search_iv);
        searchIv.setOnClickListener(this);

        fabActionAmis = (FloatingActionButton) view.findViewById(R.id.action_amis);
        fabActionAgenda = (FloatingActionButton) view.findViewById(R.id.action_agenda);
        fabActionGroup = (FloatingActionButton) view.findViewById(R.id.action_groupe);
        fabActionDiscussion = (FloatingActionButton) view.findViewById(R.id.action_discussion);
        fabActionPublication = (FloatingActionButton) view.findViewById(R.id.action_publication);
        fabActionFavoritePlace = (FloatingActionButton) view.findViewById(R.id.action_favorite_1);
        fabActionAmis.setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);
        fabActionDiscussion.setOnClickListener(this);
        fabActionPublication.setOnClickListener(this);
        fabActionFavoritePlace.setOnClickListener(this);

        // The agenda action is shown only to admin users and is removed from layout for everyone
        // else.
        fabActionAgenda.setVisibility(PreferenceManager.getIsAdminUser(mActivity) ? View.VISIBLE : View.GONE);

        fabMenuMain = (FloatingActionMenu) view.findViewById(R.id.menu_map);
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.map_actionbar));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.map_actionbar));
        // The overlay follows the main menu's open state. Opening the main menu closes the
        // secondary one, so only one of the two is ever open.
        fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                bg_alpha.setVisibility(opened ? View.VISIBLE : View.GONE);
                if (opened) {
                    fabMenu.close(false);
                }

            }
        });

        fabMenu.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.map_actionbar));
        fabMenu.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.map_actionbar));
        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setAnimated(true);

        btn_menu = (ImageView) view.findViewById(R.id.btn_menu);
        btn_refresh = (ImageView) view.findViewById(R.id.btn_refresh);
        currentUserId = PreferenceManager.getUserId(mActivity);

        db = PublicationDB.getInstance();
        huntDB = HuntDB.getInstance();

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        ivMyLocation = (ImageView) view.findViewById(R.id.carte_ic_ressentrer);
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

        fabButtonSearch.setOnClickListener(this);
        fabButtonPrinter.setOnClickListener(this);
        fabButtonType.setOnClickListener(this);
        fabButtonFavorite.setOnClickListener(this);
        fabButtonMeteo.setOnClickListener(this);
        fabButtonVent.setOnClickListener(this);
        fabButtonCamera.setOnClickListener(this);
        fabMenuButton.setOnClickListener(this);
        // When the secondary menu closes, the plain menu button comes back in its place and the
        // overlay is hidden. The keyboard is dismissed on both opening and closing.
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean open) {
                hideKeyboard();
                if (!open) {
                    fabMenu.setVisibility(View.INVISIBLE);
                    fabMenuButton.setVisibility(View.VISIBLE);
                    bg_alpha.setVisibility(View.GONE);
                }

            }
        });

        fabMenu.setClosedOnTouchOutside(true);
        fabMenu.setAnimated(true);

        ivMonStatut.setOnClickListener(this);
        view.findViewById(R.id.filter_status).setOnClickListener(this);
        ivMyLocation.setOnClickListener(this);
        ivFilterFriend.setOnClickListener(this);
        ivFilterAmis.setOnClickListener(this);
        carte_ic_type_contenu.setOnClickListener(this);

        // The first three taps show a confirmation dialog, and any later tap refreshes at once.
        // The count is saved whenever the dialog is shown, even if the user declines. For example,
        // stored counts 0, 1 and 2 each show the dialog, and the fourth tap reads 3 and refreshes
        // directly.
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int count = PreferenceUtils.getInt("refresh_count", 0, mActivity);
                if (count < 3) {
                    CommonMethods.showConfirmMessageYesNo(mActivity, mActivity.getString(R.string.refresh_map_dialog_title),
                            mActivity.getString(R.string.refresh_map_dialog_content), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int which) {
                                    refreshData();
                                }
                            });
                    count++;
                    PreferenceUtils.saveInt("refresh_count", count, mActivity);
                } else {
                    refreshData();
                }

            }
        });

        // The inflated layout is placed inside the touch wrapper, so drags on the map also pass
        // through TouchableWrapper.
        mTouchView = new TouchableWrapper(mActivity);
        mTouchView.addView(view);

        // Init ImageLoader
        optionEmpty = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // Both sets cache in memory and on disk, scale images down by an integer sample factor and
        // follow EXIF orientation. They decode as RGB_565, which uses 2 bytes per pixel instead of
        // the 4 of ARGB_8888.
        markerEmpty = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Runs only after every view field above is bound, because the base class setup may use
        // them.
        setupViews(view, false);

        // Log flurry
        FlurryAgent.logEvent(MapFragment.class.getName(), true);
        // The wrapper is returned instead of the inflated view, so it becomes the fragment's root
        // view.
        return mTouchView;
    }

    /**
     * The argument keys must match those read in onViewCreated. initMapView centres on these
     * coordinates only when both are greater than 0. For example, lat 45.7 and lng -1.2 fall back
     * to setupMyLocation because the longitude is negative.
     */
    public static MapFragment createInstance(double lat, double lng, String defuntId) {
        Bundle args = new Bundle();
        args.putDouble("lat", lat);
        args.putDouble("longitude", lng);
        args.putString("defuntId", defuntId);

        MapFragment mapFragment = new MapFragment();
        mapFragment.setArguments(args);
        return mapFragment;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map reference is assigned only here. initMapView must run right after, because it
        // registers every map listener and sets the first camera position.
        map = googleMap;
        initMapView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        DisplayMetrics displaymetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Missing arguments leave the coordinates at 0, which makes initMapView use
        // setupMyLocation instead.
        if (getArguments() != null) {
            latitude = getArguments().getDouble("lat", 0);
            longitude = getArguments().getDouble("longitude", 0);
            defuntId = getArguments().getString("defuntId", "");
        }

        // The cast assumes that the child fragment with this id is a SupportMapFragment.
        // getMapAsync later calls onMapReady on this fragment.
        android.support.v4.app.Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.mapFragment);
        ((SupportMapFragment) mapFragment).getMapAsync(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The map screen has no action bar while it is in front. It is hidden again on every
        // resume.
        mActivity.getSupportActionBar().hide();

        isFilterOn = PreferenceUtils.getBoolean("filter_value", false, mActivity);
        if (isFilterOn) {
            ivFilterAmis.setImageResource(R.drawable.carte_ic_type_contenu_on);
        } else {
            ivFilterAmis.setImageResource(R.drawable.carte_ic_type_contenu);
        }
        System.out.println("Map call onResume");

        // Focus to favorite address
        if (!TextUtils.isEmpty(mActivity.getmFavoriteLat()) && !TextUtils.isEmpty(mActivity.getmFavoriteLng())) {
            if (map != null) {
                try {
                    latitude = Double.valueOf(mActivity.getmFavoriteLat());
                    longitude = Double.valueOf(mActivity.getmFavoriteLng());
                    LatLng latLng = new LatLng(latitude, longitude);
                    // This makes onCameraChange reload even when the zoom has not changed. The
                    // timer task clears the flag.
                    isForceLoadData = true;
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mActivity.setFavoriteAddress("", "");
        }

        // View mode 2 is the compass mode, and only it needs rotation events. onPause unregisters
        // the listener.
        if (viewMode == 2) {
            registerSensor();
        }
    }

    private void initMapView() {
        try {

            // Load type map on cache
            int tempType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
            if (tempType == -1) {
                tempType = 2;
                PreferenceUtils.saveInt("MAP_TYPE", tempType, mActivity);
            }

            // Load type map on cache
            int mapType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", 2, mActivity);
            // The parcel overlay setting is mirrored into MapTypeDialog.switchParcOn, so the
            // dialog and setupMapType start from the same value.
            parceling = PreferenceUtils.getBoolean("MAP_PARACELING", false, mActivity);
            MapTypeDialog.switchParcOn = parceling;
            // GOOGLE_MAP_TYPE holds GoogleMap's own constant, whose default of 2 is
            // MAP_TYPE_SATELLITE. The two numberings differ: the app uses 3 for hybrid and 4 for
            // terrain, while GoogleMap uses the reverse.
            map.setMapType(mapType);
            if (parceling) {
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
            }

            // Shifts the map's controls and its centre point 70 pixels down from the top edge.
            map.setPadding(0, 70, 0, 0);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);

            // Throws SecurityException without location permission. The catch at the end of this
            // method then asks for the permission.
            map.setMyLocationEnabled(true);
            // On each location fix this updates the declination and the user position that centres
            // the circle, then redraws the circle. The computed distance is only logged.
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

                        // GeomagneticField takes latitude, longitude and altitude as floats and
                        // the time in milliseconds. Declination depends on both place and date.
                        GeomagneticField geomagneticField = new GeomagneticField(Double.valueOf(location.getLatitude()).floatValue(),
                                Double.valueOf(location.getLongitude()).floatValue(), Double.valueOf(location.getAltitude()).floatValue(), System
                                .currentTimeMillis());
                        mDeclination = geomagneticField.getDeclination();

                        LatLng olldLatLng = new LatLng(userLat, userLon);
                        LatLng newLatLng = new LatLng(changedLat, changedLon);
                        double distanceInMeter = SphericalUtil.computeDistanceBetween(olldLatLng, newLatLng);

                        Logger.d(TAG, "onLocationChanged " + userLat + ", " + userLon + ", " + changedLat + ", " + changedLon + ", " + distanceInMeter);
                        userLat = changedLat;
                        userLon = changedLon;

                        // The radius is in metres, as the km and m labels in drawCircleOnMap show.
                        // Legends show at 550 m or less. At 200000 m or more no circle is drawn.
                        long radius = Utils.getRadius(map);
                        isShowLegend = radius <= 550;

                        if (radius < 200000) {
                            drawCircleOnMap(radius);

                        }
                    }
                }
            });

            btn_zoom_in.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomControl(true);
                }
            });

            btn_zoom_out.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomControl(false);
                }
            });

            // Focus to defunt position
            if (latitude > 0 && longitude > 0) {
                Logger.i(TAG, "Latitude = " + latitude);
                Logger.i(TAG, "Longitude = " + longitude);
                LatLng latLng = new LatLng(latitude, longitude);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                zoomLevelCompass = zoomLevel;
            } else {
                // Chooses the start position from saved, device or fixed coordinates.
                setupMyLocation();
            }

            // Only a zoom change or a forced load does anything here. Plain pans are picked up by
            // TouchableWrapper instead.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    Logger.d(TAG, "onCameraChange >> current zoomLevel = " + zoomLevel + " isForceLoadData =" + isForceLoadData);

                    // Example: a pan at zoom 15 reports zoom 15 again and is not forced, so it
                    // ends in the else branch. Zooming to 16 updates both zoom fields and goes on.
                    if (zoomLevel != cameraPosition.zoom || isForceLoadData) {
                        zoomLevel = cameraPosition.zoom;
                        zoomLevelCompass = zoomLevel;
                        long radius = Utils.getRadius(map);
                        isShowLegend = radius <= 550;
                        System.out.println("Radius: " + radius + " ,Zoom:" + cameraPosition.zoom);

                        // Within range, a reload is scheduled 3 seconds later, replacing any
                        // pending one. Beyond range, the circle, labels and scale bar are removed
                        // and the minimum-zoom notice is shown, with no reload.
                        if (radius < 200000) {
                            if (mHandler != null) {
                                mHandler.removeCallbacks(mUpDateMediaTimerTask);
                            }
                            mHandler = new Handler();
                            mHandler.postDelayed(mUpDateMediaTimerTask, 3000);

                            tvMinZoom.setVisibility(View.GONE);

                            if (scaleBarView != null) {
                                scaleBarView.setVisibility(View.VISIBLE);
                            }

                            drawCircleOnMap(radius);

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


                    } else {
                        if (isTriggerMyPosition) {
                            Logger.d(TAG, "onCameraChange >> no zoom change");
                            isTriggerMyPosition = false;
                        }
                    }
                }
            });

            initMapClickListener();
            // Add mark on long click
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng point) {
                    // The new publication is placed at the current camera target.
                    addNewPublicationOnMap(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude,
                            NPConstants.FROM_MAP);
                }
            });
            // Applies the stored app map type, which also adds or removes the tile overlays and
            // saves MAP_TYPE again.
            setupMapType(tempType);
        } catch (SecurityException e1) {
            showPermissionDialog(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws SecurityException without location permission. initMapView catches it.
     */
    @Override
    public void setupMyLocation() throws SecurityException {
        super.setupMyLocation();
        map.setMyLocationEnabled(true);

        // The map's own fix is used first. If the map has none yet, Utils.getCurrentLocation is
        // asked. userLat and userLon, which centre the circle, come from whichever fix is found.
        Location myLocation = map.getMyLocation();
        if (myLocation == null) {
            myLocation = Utils.getCurrentLocation(mActivity);
        }

        if (myLocation != null) {
            userLat = myLocation.getLatitude();
            userLon = myLocation.getLongitude();
        }

        // Saved coordinates win over the device position. loadMapData saves the centre on every
        // load, so after the first load the map reopens where it was left. The device position is
        // used only when nothing is saved, and it is then saved itself.
        if (PreferenceUtils.getString("Last_Lat", null, mActivity) != null
                && PreferenceUtils.getString("Last_Lng", null, mActivity) != null) {
            latitude = Double.valueOf(PreferenceUtils.getString("Last_Lat", null, mActivity));
            longitude = Double.valueOf(PreferenceUtils.getString("Last_Lng", null, mActivity));

        } else if (myLocation != null) {
            latitude = userLat;
            longitude = userLon;
            PreferenceUtils.saveString("Last_Lat", latitude + "", mActivity);
            PreferenceUtils.saveString("Last_Lng", longitude + "", mActivity);
        } else {
            // When nothing is saved and no fix exists, a fixed coordinate pair written in the code
            // is used.
            latitude = 48.8588589;
            longitude = 2.3470599;

        }
        Logger.i(TAG, "Latitude = " + latitude);
        Logger.i(TAG, "Longitude = " + longitude);
        LatLng latLng = new LatLng(latitude, longitude);
        // zoomLevelCompass is kept equal to the zoom used here, so compass mode starts at the same
        // zoom.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
        zoomLevelCompass = zoomLevel;

    }

    /**
     * Only the fine-location permission is checked, but both location permissions are requested
     * together.
     */
    private void showPermissionDialog(boolean isCreate) {
        if (!checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Request code 1008 comes from map creation and 1007 from the my-location button. This
            // lets the permission result tell the two call sites apart.
            ActivityCompat.requestPermissions(mActivity,
                    new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, isCreate ? 1008 : 1007);
        }
    }

    /**
     * isShowDialogFragment stops a second filter dialog from opening over the first. The dismiss
     * listener resets it.
     */
    private void showFilterDialogFragment() {
        if (!isShowDialogFragment) {
            isShowDialogFragment = true;
            // When the user applies a filter, the status is kept and any running load is
            // cancelled. A resetting load then starts, so markers that no longer match disappear.
            SignalementFilterDialogFragment dialogFragment = new SignalementFilterDialogFragment(mActivity,
                    new SignalementFilterDialogFragment.MapFilterListener() {
                @Override
                public void isFilterData(boolean isFilter, int status) {
                    mStatus = status;
                    if (isFilter) {
                        tvNoFilterSelected.setVisibility(View.GONE);
                        if (getMediaLocalTask != null) {
                            getMediaLocalTask.cancel(true);
                        }
                        getMediaLocalTask = new GetMediaLocal(true, false);
                        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }, R.style.CustomDialog, NPConstants.FROM_MAP, mStatus);
            // The tmp_ preferences hold the dialog's working copy of every filter. They are
            // removed on every dismiss, so an abandoned edit never affects the next load.
            dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowDialogFragment = false;

                    // Reset temp filter data
                    PreferenceUtils.remove("tmp_filter_value", mActivity);
                    PreferenceUtils.remove("tmp_moi_displayshare", mActivity);
                    PreferenceUtils.remove("tmp_amis_displayshare", mActivity);
                    PreferenceUtils.remove("tmp_person_filter_value", mActivity);
                    PreferenceUtils.remove("tmp_group_filter_value", mActivity);
                    PreferenceUtils.remove("tmp_hunt_filter_value", mActivity);
                    PreferenceUtils.remove("tmp_filter_category_enabled", mActivity);
                    PreferenceUtils.remove("tmp_filter_category_value", mActivity);
                    PreferenceUtils.remove("tmp_filter_quand", mActivity);
                }
            });
            dialogFragment.show();
        }
    }

    @Override
    public void onClick(View v) {
        // A transaction is started for every click, but only the search case commits it.
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (v.getId()) {
            // In the normal view mode, showMyLocation(true) first gets a fix and then opens the AR
            // view. In the other modes, the AR view opens straight away using the location stored
            // earlier.
            case R.id.action_camera:
                fabMenu.hideMenu(false);
                if (viewMode == 0) {
                    showMyLocation(true);
                } else {
                    showVRMode();
                }
                break;

            // Printing starts a resetting load in print mode. That load swaps the markers for
            // print layouts and switches off circle drawing.
            case R.id.action_print:
                if (PrintHelper.systemSupportsPrint()) {
                    Log.d(TAG, "before snapshot");

                    if (getMediaLocalTask != null) {
                        getMediaLocalTask.cancel(true);
                    }
                    getMediaLocalTask = new GetMediaLocal(true, true);
                    getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    showToast(R.string.cannot_support_print);
                }
                fabMenu.close(true);
                break;

            case R.id.action_map_type:
                showMapType();
                fabMenu.close(true);
                break;

            case R.id.action_meteo:
                // Weather and wind both use the camera target. Without a map the case ends before
                // the menu is closed.
                if (map == null) {
                    break;
                }
                LatLng latLng = map.getCameraPosition().target;
                MeteoDialog dialog = new MeteoDialog(mActivity, latLng.latitude, latLng.longitude, NPConstants.FROM_MAP);
                dialog.show();
                fabMenu.close(true);
                break;

            case R.id.action_vent:
                if (map == null) {
                    break;
                }
                latLng = map.getCameraPosition().target;
                VentDialog ventDialog = new VentDialog(mActivity, latLng.latitude, latLng.longitude, NPConstants.FROM_MAP);
                ventDialog.show();
                fabMenu.close(true);
                break;

            // Choosing a deceased profile moves the camera there at the current zoom. The move is
            // forced, so the markers reload even without a zoom change.
            case R.id.action_mes_defunt:
                ArrayList<DefuntProfil> defuntProfils = DefuntDB.getInstance().getMyDefunts();
                ListMesDefuntsDialog listMesDefuntsDialog = new ListMesDefuntsDialog(mActivity, defuntProfils,
                        new ListMesDefuntsDialog.OnSelectedDefuntListener() {
                            @Override
                            public void onSelected(double lat, double lng) {
                                latitude = lat;
                                longitude = lng;
                                // Show location of Defunt on map
                                LatLng latLng = new LatLng(latitude, longitude);
                                isForceLoadData = true;
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                            }
                        });
                listMesDefuntsDialog.show();
                fabMenu.close(true);
                break;

            case R.id.action_favorite_1:
                addFavoritePlace(fabMenuMain);
                break;

            case R.id.action_agenda:
                addAgenda(fabMenuMain);
                break;

            case R.id.action_amis:
                addAmis(fabMenuMain);
                break;

            case R.id.action_groupe:
                addGroup(fabMenuMain);
                break;

            // A publication is added only while the secondary menu is closed. Without a map it is
            // added with no position.
            case R.id.action_publication:
                if (!fabMenu.isOpened()) {
                    if (map != null) {
                        addNewPublicationOnMap(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude,
                                NPConstants.FROM_MAP);
                    } else {
                        addNewPublication(NPConstants.FROM_MAP);
                    }
                }
                fabMenuMain.close(true);
                break;

            case R.id.action_discussion:
                addDiscussion(fabMenuMain);
                break;

            case R.id.action_search:
                SearchDefuntOptionsFragment searchDefuntOptionsFragment = new SearchDefuntOptionsFragment();
                // The search screen is added on top of content_frame and kept on the back stack,
                // so Back returns to the map. Tab 1 is then selected.
                fragmentTransaction.addToBackStack("SearchDefuntOptionsFragment");
                fragmentTransaction.add(R.id.content_frame, searchDefuntOptionsFragment, "SearchDefuntOptionsFragment").commit();
                mActivity.updateSelectedTab(1);
                fabMenu.close(true);
                break;

            case R.id.carte_ic_filtre_les_participants:
                new FilterParticipantsDialog(mActivity).show();
                break;

            case R.id.carte_ic_type_contenu:
                // The "what" filter: the chosen category ids are kept for the loads that follow.
                new FilterByCategoryDialog(mActivity, new FilterByCategoryDialog.MapFilterCategoryListener() {
                    @Override
                    public void isFilterData(boolean isFilter, String categoryIds) {
                        // A resetting load runs so that markers outside the chosen categories are
                        // removed, not just left in place.
                        if (isFilter) {
                            PreferenceUtils.saveString("filter_category_value", categoryIds, mActivity);
                            loadMapData(true);
                        }
                    }
                }, NPConstants.FROM_MAP).show();
                break;

            case R.id.menu_button:
                // The secondary menu replaces its own menu button while it is open. The overlay is
                // shown behind it so that a tap outside closes it.
                if (!fabMenu.isOpened()) {
                    fabMenu.setVisibility(View.VISIBLE);
                    fabMenuButton.setVisibility(View.INVISIBLE);
                    fabMenu.open(true);
                    bg_alpha.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.carte_ic_mon_statut:
                new MapStatutDialog(mActivity, new MapStatutDialog.MapStatutListener() {
                    @Override
                    public void onSelected(int status) {

                    }
                }).show();
                break;

            case R.id.carte_ic_ressentrer:
                showMyLocation(false);
                break;

            case R.id.filter_status:
                showFilterDialogFragment();
                break;

            default:
                break;
        }
    }

    /**
     * Builds one marker view for a publication, agenda item or report and hands it to
     * generateMarkerOnMap. It returns early when the fragment is detached or the post is null,
     * such as an id whose entry was cleared by a reset.
     */
    private void setUpMapMarker(final Publications mediaPost, boolean isPrint) {
        if (!isAdded() || mediaPost == null) {
            System.out.println("Mediapost null");
            return;
        }

        // getOwnerId must not be null. A null owner throws here, outside the try block.
        boolean isOwner = mediaPost.getOwnerId().equalsIgnoreCase(currentUserId);

        try {
            System.out.println("setUpMapMarker post Id " + mediaPost.getPostId() + " legend " + mediaPost.getLegend());

            // Print markers use their own layout and skip the zoom-based sizing below.
            int layoutId = isPrint ? R.layout.custom_marker_layout_print : R.layout.custom_marker_layout1;
            final View markerLayout = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
            final ImageView map_image = (ImageView) markerLayout.findViewById(R.id.image);
            TextView tvLegent = (TextView) markerLayout.findViewById(R.id.tv_legende);
            // isShowLegend is true when the view radius is 550 m or less. An empty legend is
            // hidden further down regardless.
            tvLegent.setVisibility(isShowLegend ? View.VISIBLE : View.GONE);
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The stored coordinates are strings. A value that cannot be parsed throws
            // NumberFormatException, which the catch below absorbs, so this post gets no marker.
            final LatLng latLng = new LatLng(Double.parseDouble(mediaPost.getLati()), Double.parseDouble(mediaPost.getLongi()));
            int width;

            if (!isPrint) {
                Resources resources = mActivity.getResources();
                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The cast truncates the stored zoom, so 18.7 selects case 18. Any value that
                // truncates to an unlisted number, such as 19 or 15, falls to the smallest size.
                switch ((int) mediaPost.getZoomlevel()) {
                    case 20:
                        width = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh);
                        tvLegent.setTextSize(11);
                        // The legend starts half an icon width in, and its left margin is three
                        // fifths of the width in integer pixels. For example, a width of 28 px
                        // gives a padding of 14 and a margin of 84 / 5 = 16.
                        tvLegent.setPadding(width / 2, 0, resources.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        rlParams.setMargins(width * 3 / 5, resources.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;

                    case 18:
                        width = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh_28dp);
                        tvLegent.setTextSize(10);
                        tvLegent.setPadding(width / 2, 0, resources.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        rlParams.setMargins(width * 3 / 5, resources.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;

                    case 16:
                        width = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh_24dp);
                        tvLegent.setTextSize(9);
                        tvLegent.setPadding(width / 2, 0, resources.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        rlParams.setMargins(width * 3 / 5, resources.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;

                    case 14:
                        width = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh_20dp);
                        tvLegent.setTextSize(8);
                        tvLegent.setPadding(width / 2, 0, resources.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        rlParams.setMargins(width * 3 / 5, resources.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;

                    case 12:
                        width = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh_16dp);
                        tvLegent.setTextSize(7);
                        tvLegent.setPadding(width / 2, 0, resources.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        rlParams.setMargins(width * 3 / 5, resources.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;

                    default:
                        width = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh_12dp);
                        tvLegent.setTextSize(6);
                        tvLegent.setPadding(width / 2, 0, resources.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        rlParams.setMargins(width * 3 / 5, resources.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;
                }

                RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(width, width);
                map_image.setLayoutParams(imgParams);
                tvLegent.setLayoutParams(rlParams);
            }

            // Legend text is set only when present. Otherwise the label is hidden even when the
            // zoom would allow it.
            if (!TextUtils.isEmpty(mediaPost.getLegend())) {
                tvLegent.setText(mediaPost.getLegend());
            } else {
                tvLegent.setVisibility(View.GONE);
            }

            if (mediaPost.getType() == BaseMapPoint.TYPE_PUBLICATION) {

                // Agenda markers use a fixed icon and are added at once.
                if (mediaPost.getMediaType().equals("AGENDA_TYPE")) {
                    map_image.setImageResource(R.drawable.ic_agenda_on_map);

                    generateMarkerOnMap(mediaPost, "agenda", markerLayout, latLng, params, map_image);

                } else if (mediaPost.getMediaType().equalsIgnoreCase("100")) {
                    // Photo markers are added only once their picto has loaded. With an empty
                    // picto, or a failed load, no photo marker is added.
                    map_image.setImageResource(isOwner ? R.drawable.ic_my_photo_on_map : R.drawable.ic_photo_on_map);

                    if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
                        imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // The picto may arrive after a reset has cleared mediaMapList. In
                                // that case this check skips the marker, so a stale marker does
                                // not reappear.
                                if (mediaMapList.containsKey(mediaPost.getPostId())) {
                                    map_image.setImageBitmap(loadedImage);
                                    generateMarkerOnMap(mediaPost, "photo", markerLayout, latLng, params, map_image);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    }

                } else if (mediaPost.getMediaType().equals(getString(R.string.video_type))) {
                    // Video markers are added at once with the default icon, then handed over
                    // again once the picto has loaded.
                    map_image.setImageResource(isOwner ? R.drawable.ic_my_video_on_map : R.drawable.ic_video_on_map);

                    generateMarkerOnMap(mediaPost, "video", markerLayout, latLng, params, map_image);

                    if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
                        imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (mediaMapList.containsKey(mediaPost.getPostId())) {
                                    map_image.setImageBitmap(loadedImage);
                                    generateMarkerOnMap(mediaPost, "video", markerLayout, latLng, params, map_image);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    }
                } else {
                    // Any other media type is treated as a text message and, like photos, is shown
                    // only once its picto loads.
                    map_image.setImageResource(isOwner ? R.drawable.ic_my_text_on_map : R.drawable.ic_text_on_map);

                    if (!TextUtils.isEmpty(mediaPost.getMarkerPicto())) {
                        imageLoader.loadImage(BaseWebService.getBaseImageUrl() + mediaPost.getMarkerPicto(), markerEmpty, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (mediaMapList.containsKey(mediaPost.getPostId())) {
                                    map_image.setImageBitmap(loadedImage);
                                    generateMarkerOnMap(mediaPost, "message", markerLayout, latLng, params, map_image);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    }
                }

            } else if (mediaPost.getType() == BaseMapPoint.TYPE_SIGNALEMENT) {

                // Report markers show one of two icons, depending on whether the report has been
                // processed.
                if (mediaPost.getStatusNumber() == Publications.TRAITE_STATUS) {
                    map_image.setImageResource(R.drawable.ic_traite_on_map);
                    generateMarkerOnMap(mediaPost, "signalement", markerLayout, latLng, params, map_image);

                } else {
                    map_image.setImageResource(R.drawable.ic_un_traite_on_map);
                    generateMarkerOnMap(mediaPost, "signalement", markerLayout, latLng, params, map_image);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            freeMemory(true);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Set first, so callbacks already queued see it and return.
        isDestroyed = true;

        if (refreshTask != null) {
            refreshTask.cancel(true);
        }

        // Cancelling the load and removing the delayed reload stop any further map work after the
        // view is gone.
        if (getMediaLocalTask != null) {
            getMediaLocalTask.cancel(true);
        }

        // Without this, a reload posted up to 3 seconds earlier could still run after the view is
        // gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpDateMediaTimerTask);
        }
        hideKeyboard();
        FlurryAgent.endTimedEvent(MapFragment.class.getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Removes the map child through the activity's fragment manager. The try block covers
            // a missing activity or a commit that cannot run.
            android.support.v4.app.Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.mapFragment);
            if (mapFragment != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearMapInstance() {
        try {
            android.support.v4.app.Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.mapFragment);
            // After the map fragment is removed, a fresh map is requested, and the result only
            // replaces the map reference.
            if (mapFragment != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
                ((SupportMapFragment) mapFragment).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Queries the place autocomplete service with the typed text, limited to geocode results. It
     * returns the raw JSON body, or an empty string if the request fails.
     */
    private class PlacesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... place) {
            // For storing data from web service
            String data = "";

            String input = "";
            String types = "types=geocode";

            try {
                // If encoding fails, input stays empty and the request is sent without the input
                // text.
                input = "input=" + URLEncoder.encode(place[0], "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            String sensor = "sensor=false";

            // The chosen key string is appended as it stands as the last query parameter.
            String API_KEY = key;
            String parameters = input + "&" + types + "&" + sensor + "&" + API_KEY;
            String output = "json";
            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/" + output + "?" + parameters;

            try {
                // downloadUrl itself returns an empty string on most errors. This catch covers the
                // IOException that can come from closing the stream.
                data = downloadUrl(url);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The result is always handed to ParserTask. An empty body fails JSON parsing there
            // and leaves the current suggestions unchanged.
            parserTask = new ParserTask();
            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    /**
     * A class to parse the Google Places in JSON format
     */
    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

        JSONObject jObject;

        /**
         * Returns the list parsed by PlaceJSONParser, or null if the text is not valid JSON.
         */
        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {

            List<HashMap<String, String>> places = null;

            PlaceJSONParser placeJsonParser = new PlaceJSONParser();

            try {
                jObject = new JSONObject(jsonData[0]);

                // Getting the parsed data as a List
                places = placeJsonParser.parse(jObject);
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            // Null means the dropdown keeps its previous adapter.
            return places;
        }

        /**
         * Each result map supplies its description entry, which is shown in the text1 view of a
         * one-line list row.
         */
        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {

            // Keys used in Hashmap
            String[] from = new String[] { "description" };

            // Ids of views in the list item layout
            int[] to = new int[] { android.R.id.text1 };

            // Creating a SimpleAdapter for the AutoCompleteTextView
            if (result != null) {
                SimpleAdapter adapter = new SimpleAdapter(getContext(), result, android.R.layout.simple_list_item_1, from, to);

                // Each successful parse replaces the whole adapter rather than adding to it.
                search_editext.setAdapter(adapter);
                adapter.notifyDataSetChanged();

            }
        }
    }

    /**
     * Watches every touch on the screen without consuming it, because every path ends in
     * super.dispatchTouchEvent. It sets the touched and moving flags that the delayed reload
     * checks, and decides when a drag should schedule a reload or leave follow or compass mode.
     */
    private class TouchableWrapper extends FrameLayout {
        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            switch (event.getAction()) {
                // The start point is kept, so the up event can measure the drag distance in
                // pixels.
                case MotionEvent.ACTION_DOWN:
                    mMapIsTouched = true;
                    startX = event.getX();
                    startY = event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    mMapIsMoving = true;
                    break;

                // mMapIsTouched is cleared here, so a reload already pending can run once the
                // finger is up.
                case MotionEvent.ACTION_UP:
                    mMapIsTouched = false;
                    deltaX = Math.abs(event.getX() - startX);
                    deltaY = Math.abs(event.getY() - startY);
                    boolean mMapIsMoved = false;
                    // In view mode 1 or 2, a drag of at least 30 px on either axis returns to mode
                    // 0 and resets the location icon. It returns before the reload scheduling
                    // below.
                    if (viewMode == 1 || viewMode == 2) {
                        if (mMapIsMoving && (deltaX >= 30 || deltaY >= 30)) {

                            Logger.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " viewMode = " + viewMode);
                            mMapIsMoving = false;
                            isTriggerMyPosition = true;

                            Logger.i(TAG, "updateCamera");
                            // Leaving compass mode stops the sensor and flattens the camera to
                            // bearing 0 and tilt 0 at the current target and zoom.
                            if (viewMode == 2) {
                                unregisterSensor();
                                updateCamera(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, 0, 0);
                            }
                            viewMode = 0;
                            ivMyLocation.setImageResource(R.drawable.carte_ic_ressentrer);
                            return super.dispatchTouchEvent(event);
                        }
                    }

                    // A release counts as a move beyond 90 px across or 100 px down. The spinner
                    // appears only beyond 110 or 150 px. For example, deltaX 100 and deltaY 20
                    // reload without the spinner, while deltaX 120 reloads with it.
                    if (deltaX > 90 || deltaY > 100) {
                        mMapIsMoved = true;
                    }

                    Logger.d(TAG, "MotionEvent.ACTION_UP  deltaX = " + deltaX + "  deltaY = " + deltaY + " mMapIsMoved = " + mMapIsMoved);
                    if (mMapIsMoved) {
                        if (deltaX > 110 || deltaY > 150) {
                            isNeedLoadingIndicator = true;
                        } else {
                            isNeedLoadingIndicator = false;
                        }

                        long radius = Utils.getRadius(map);
                        // A reload is scheduled only while the view radius is under 200000 m. Each
                        // qualifying drag pushes the pending reload back by 3 seconds.
                        if (radius < 200000) {
                            if (mHandler != null) {
                                mHandler.removeCallbacks(mUpDateMediaTimerTask);
                            }
                            mHandler = new Handler();
                            mHandler.postDelayed(mUpDateMediaTimerTask, 3000);
                        }
                    }

                    mMapIsMoving = false;
                    break;
                default:
                    break;
            }

            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Runs 3 seconds after the latest trigger. It does nothing while a finger is down, while the
     * map is still moving, when the fragment is detached or while a load runs, and a skipped run
     * is not scheduled again.
     */
    private Runnable mUpDateMediaTimerTask = new Runnable() {
        @Override
        public void run() {
            Logger.i("mUpDateMediaTimerTask ", "isForceLoadData = " + isForceLoadData + " mMapIsMoving= " + mMapIsMoving + " isLoading = " + isLoading
                    + " mMapIsTouched =" + mMapIsTouched);
            // isLoading is set by GetMediaLocal in onPreExecute and cleared when a load ends, so
            // two loads never overlap through this path.
            if (!mMapIsMoving && !mMapIsTouched && isAdded() && !isLoading) {
                if (isForceLoadData) {
                    isForceLoadData = false;
                }
                // A non-resetting load adds new markers and rebuilds only those whose zoom bucket
                // changed.
                loadMapData(false);
            }
        }
    };

    /**
     * Needs a map. The bounds and centre are read before the attach check, so they update even if
     * no load starts.
     */
    @Override
    protected void loadMapData(boolean isFirstLoad) {

        // The visible region's south-west and north-east corners bound every later query. The
        // stored strings are parsed back into doubles by the background tasks.
        LatLng centerLatLng = map.getCameraPosition().target;
        VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
        LatLngBounds bounds = visibleRegion.latLngBounds;
        LatLng ne_LatLng = bounds.northeast;
        LatLng sw_LatLng = bounds.southwest;

        double sw_Lat = sw_LatLng.latitude;
        double sw_Lng = sw_LatLng.longitude;
        double ne_Lat = ne_LatLng.latitude;
        double ne_Lng = ne_LatLng.longitude;
        // These strings are shared with GetMediaLocal and GetDistributorDoInBackground, which read
        // them on background threads.
        this.sw_Lat = Double.toString(sw_Lat);
        this.sw_Lng = Double.toString(sw_Lng);
        this.ne_Lat = Double.toString(ne_Lat);
        this.ne_Lng = Double.toString(ne_Lng);
        latitude = centerLatLng.latitude;
        longitude = centerLatLng.longitude;
        Logger.d("Values", Double.toString(sw_Lat) + "---" + Double.toString(sw_Lng) + "---" + Double.toString(ne_Lat) + "---" + Double.toString(ne_Lng)
                + " isFirstLoad = " + isFirstLoad);

        // A detached fragment has no activity for preferences or a new task, so nothing more is
        // done.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // The saved centre is what setupMyLocation prefers the next time the map opens.
        PreferenceUtils.saveString("Last_Lat", latitude + "", mActivity);
        PreferenceUtils.saveString("Last_Lng", longitude + "", mActivity);

        // Async task to load map data
        if (getMediaLocalTask != null) {
            // cancel(false) does not interrupt the running task, but its loops check isCancelled
            // and stop. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so it
            // never chains the grave and distributor loads.
            getMediaLocalTask.cancel(false);
        }
        getMediaLocalTask = new GetMediaLocal(isFirstLoad, false);
        getMediaLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Installs the distributor info window adapter and the marker click handler. Must run after
     * the map is set.
     */
    public void initMapClickListener() {

        infoWindowAdapter = new CustomInfoWindowAdapter();
        map.setInfoWindowAdapter(infoWindowAdapter);

        // Marker snippets are "type|id|...". The handler always returns false, so the map's
        // default behaviour, which centres on the marker and opens its info window, follows every
        // click.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(final Marker marker) {

                // The nearby search only covers graves, in a box around the tapped marker sized by
                // getRadiusBaseZoomLevel.
                List<BaseMapPoint> mPointLists = multipleMarker(Double.toString(marker.getPosition().latitude),
                        Double.toString(marker.getPosition().longitude));

                // With two or more graves close together, one list dialog shows them all.
                // Otherwise the marker's own snippet decides what opens.
                if (mPointLists.size() <= 1) {
                    if (marker.getSnippet() != null) {
                        String[] values = marker.getSnippet().split("\\|");
                        // A snippet with fewer than two fields opens nothing extra.
                        if (values == null || values.length < 2) {
                            return false;
                        }

                        // A deceased marker opens nothing here. A grave opens a one-item list. Any
                        // other type is looked up in mediaMapList.
                        if (!values[0].equalsIgnoreCase("defunt")) {
                            // Agenda entries are stored under "AGENDA_TYPE" plus the id, as
                            // getHunt does, so that key is rebuilt here. Other types use the bare
                            // id.
                            if (values[0].equalsIgnoreCase("grave")) {

                                BaseMapPoint graveObject = graveMapList.get(values[1]);
                                if (graveObject != null) {
                                    List<BaseMapPoint> graveData = new ArrayList<BaseMapPoint>();
                                    graveData.add(graveObject);
                                    ListDefuntsDialog dialog = new ListDefuntsDialog(mActivity, graveData, NPConstants.FROM_MAP,
                                            centerX, centerY);
                                    dialog.show();
                                }
                            } else {
                                // A publication or agenda marker lists its item, which opens its
                                // detail.
                                Publications post = mediaMapList.get(values[0].equalsIgnoreCase("agenda") ? "AGENDA_TYPE" + values[1] : values[1]);
                                if (post != null) {
                                    showListMarker(Collections.singletonList(post));
                                }
                            }
                        }
                    }
                } else {
                    ListDefuntsDialog dialog = new ListDefuntsDialog(mActivity, mPointLists, NPConstants.FROM_MAP, centerX,
                            centerY);
                    dialog.show();
                }
                // Returning false lets the map centre on the marker and open its info window.
                return false;
            }
        });
    }

    /**
     * Uses a publication that another screen left in the added_publications preference. It draws
     * the publication if it is geolocated, then writes it to the cache. The preference is cleared
     * afterwards even if parsing failed, so each one is handled only once.
     */
    public void updatePublicationLocally() {

        // Null means nothing is pending and the method does nothing.
        String jsonData = PreferenceUtils.getString("added_publications", null, getActivity());
        if (jsonData != null) {
            Publications publication = null;
            try {
                JSONObject json = new JSONObject(jsonData);
                publication = DataParseUtils.parsePublication(json.getJSONObject("publication"));

                // Geolocation is stored as the string "true". Any other value, such as "1", leaves
                // the publication off the map and out of the cache.
                if (publication != null && publication.getGeoLoc().equalsIgnoreCase("true")) {
                    if (map != null) {
                        publication.setZoomlevel(map.getCameraPosition().zoom);
                    }
                    mediaMapList.put(publication.getPostId(), publication);
                    setUpMapMarker(publication, false);

                    // A sqlite array in the payload updates the cached map publications as a
                    // batch. Otherwise only this publication is added.
                    if (json.has("sqlite")) {
                        CommonCacheDB.getInstance().updateAllPublicationsOnMap(json.getJSONArray("sqlite"), false);
                    } else {
                        addPublicationToDB(publication);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing is done outside the try block, so a failing payload is discarded too.
            PreferenceUtils.saveString("added_publications", null, getActivity());
        }
    }

    /**** Start GetMediaLocal ****/
    private class GetMediaLocal extends AsyncTask<Void, String, Void> {
        /**
         * Sent through publishProgress instead of a post id, it tells onProgressUpdate to clear
         * the map on the UI thread.
         */
        private final String RESET_MAP = "-1";
        /**
         * Set to false when the people, group and hunt filter selects nobody. onPostExecute then
         * shows the no-filter message.
         */
        private boolean isSelectedFilter = true;
        private boolean isResetMap = false, isPrint = false;

        /**
         * isResetMap clears existing markers and data before loading. isPrint draws print layouts
         * and keeps the tile overlays.
         */
        public GetMediaLocal(boolean isResetMap, boolean isPrint) {
            this.isResetMap = isResetMap;
            this.isPrint = isPrint;
        }

        /**
         * Runs on the UI thread before the background work. It sets isLoading, which holds off the
         * delayed reload.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isLoading = true;

            long radius = Utils.getRadius(map);
            isShowLegend = radius <= 550;

            /* Free memory */
            if (radius < 200000) {
                // Memory is freed only when the view is close enough for markers to be drawn.
                freeMemory(false);
            }

            // Printing switches off circle drawing so that the circle and its labels are left out
            // of the printed map.
            if (isPrint) {
                drawCircle = false;
            }

            if (isNeedLoadingIndicator) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Publications and reports in the visible bounds come first, then agenda items.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                if (isAdded()) {
                    getWebserviceDetails();
                    getHunt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Clears the loading state so a later reload can start. Because a cancelled task never
         * reaches onPostExecute, this is the only reset for it.
         */
        @Override
        protected void onCancelled() {
            isLoading = false;
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Runs on the UI thread once per id published in the background, in the order they were
         * published.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (isCancelled()) {
                return;
            }

            String id = values[0];
            // The reset sentinel clears markers and returns before any marker is drawn for this
            // id.
            if (id.equalsIgnoreCase(RESET_MAP)) {
                // map.clear removes every marker, circle and tile overlay. Active tile overlays
                // are therefore added again, geo and parc at z-index -1 below the markers.
                if (!isPrint) {
                    map.clear();

                    if (tiling) {
                        mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                        mTileOverlay.setZIndex(-1);
                    }

                    if (tilingParc) {
                        mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                        mTileOverlayParc.setZIndex(-1);
                    }

                    if (parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                    }


                } else if (isPrint) {
                    // Print mode keeps the overlays and removes only publication and distributor
                    // markers. getWebserviceDetails left markerList filled for this purpose.
                    Iterator<Map.Entry<String, Marker>> iterator = markerList.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Marker marker = iterator.next().getValue();
                        marker.remove();
                    }
                    markerList.clear();

                    iterator = distributorMarkerList.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Marker marker = iterator.next().getValue();
                        marker.remove();
                    }
                    distributorMarkerList.clear();
                }

                // The radius circle was removed with everything else, so it is drawn again unless
                // printing.
                long radius = Utils.getRadius(map);
                isShowLegend = radius <= 550;

                if (radius < 200000 && !isPrint) {
                    drawCircleOnMap(radius);
                }

                return;
            }

            // The id may be an agenda key with the "AGENDA_TYPE" prefix. Both kinds are stored in
            // mediaMapList.
            Publications mediaPost = mediaMapList.get(id);
            // Add Image overlays to current map
            setUpMapMarker(mediaPost, isPrint);

            try {
                // Pauses the UI thread for 60 ms after each marker.
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs only for a load that finished uncancelled while the fragment is attached. It ends
         * the loading state and starts the follow-up loads.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded() || isCancelled()) {
                return;
            }

            // These flags are cleared before the chained loads start, and the distributor task
            // clears isLoading again when it ends.
            isLoading = false;
            isFirstLoadButton = false;
            progressBar.setVisibility(View.GONE);
            tvNoFilterSelected.setVisibility(isSelectedFilter ? View.GONE : View.VISIBLE);

            if (!isCancelled()) {
                // The reset above has cleared the map and the grave lists; a second reset would
                // clear the publication markers just drawn.
                new GetDefuntAndGraveLocal(false, isPrint).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new GetDistributorDoInBackground(isPrint).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }

        /**
         * Runs on the background thread. It reads the filters from preferences, queries reports in
         * the bounds, and publishes the id of each new or resized publication.
         */
        public void getWebserviceDetails() {
            try {
                // The data maps are cleared before querying so every post counts as new. Print
                // mode keeps markerList and distributorMarkerList so that the UI thread can still
                // remove those markers.
                if (isResetMap) {
                    if (!isPrint) {
                        markerList.clear();
                        distributorMarkerList.clear();
                        graveMarkerList.clear();
                    }
                    mediaMapList.clear();
                    graveMapList.clear();
                    distributorList.clear();
                    // Progress messages are delivered in order on the UI thread, so the reset runs
                    // before any marker id published after it.
                    publishProgress(RESET_MAP);
                }

                ArrayList<CarteLocal> posts = null;

                // Filters are read again on every load, so a change made in a dialog applies to
                // the next load.
                isFilterOn = PreferenceUtils.getBoolean("filter_value", false, mActivity);
                isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mActivity);
                // Category ids of the "what" filter; with the filter on and none chosen, no report
                // is shown.
                List<String> categories = PreferenceUtils.getBoolean("filter_category_enabled", false, mActivity)
                        ? Arrays.asList(PreferenceUtils.getString("filter_category_value", "", mActivity).split(",")) : null;
                // Only logged-in users with the who or when filter on use the filtered query. All
                // other cases use the plain bounded query.
                if (isLogin) {
                    if (isFilterOn || isFilterQuand) {
                        String persons = null, groups = null, hunts = null;
                        boolean isDisplay = false;
                        // Group, hunt and person filters are read from preferences and normalised
                        // through getIds.
                        if (isFilterOn) {
                            groups = PreferenceUtils.getString("group_filter_value", null, mActivity);
                            groups = getIds(groups);

                            hunts = PreferenceUtils.getString("hunt_filter_value", null, mActivity);
                            hunts = getIds(hunts);

                            persons = PreferenceUtils.getString("person_filter_value", null, mActivity);
                            persons = getIds(persons);

                            isDisplay = PreferenceUtils.getBoolean("moi_displayshare", false, mActivity);

                            // When no group, hunt or person is chosen and the user's own posts are
                            // excluded, no report is queried. The return only leaves this method,
                            // so getHunt still loads agenda items.
                            if (TextUtils.isEmpty(groups) && !isDisplay && TextUtils.isEmpty(hunts) & TextUtils.isEmpty(persons)) {
                                isSelectedFilter = false;
                                return;
                            }
                        }

                        // A bound left at 0 means the chosen range sets nothing on that side.
                        // Cases 2 and 7 set only a start.
                        long dateStart = 0, dateEnd = 0;
                        if (isFilterQuand) {
                            // -1, meaning no saved choice, matches no case, so both bounds stay 0.
                            int timeType = PreferenceUtils.getInt("filter_time_value", -1, mActivity);
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));

                            switch (timeType) {
                                case 1: // SEMAINE DERNIERE
                                    // Covers the whole last week, from 00:00 seven days ago to
                                    // 23:59 today.
                                    cal.add(Calendar.DATE, -7);
                                    dateStart = DateUtils.getFranceTimeMillis(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal
                                            .get(Calendar.YEAR), 0, 0, true);
                                    cal.add(Calendar.DATE, 7);
                                    dateEnd = DateUtils.getFranceTimeMillis(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal
                                            .get(Calendar.YEAR), 23, 59, true);
                                    break;
                                // Starts at midnight on the first day of the current month, with
                                // no end.
                                case 2: // CE MOIS
                                    dateStart = DateUtils.getFranceTimeMillis(1, cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), 0, 0, true);
                                    break;
                                // Covers the whole previous month.
                                case 3: // MOIS DERNIER
                                    cal.add(Calendar.MONTH, -1);
                                    // Uses the month's real length. For example, a calendar moved
                                    // back from March gives February with 28 or 29 days.
                                    int lastDayOfMonth = cal.getActualMaximum(Calendar.DATE);

                                    dateStart = DateUtils.getFranceTimeMillis(1, cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), 0, 0, true);
                                    dateEnd = DateUtils.getFranceTimeMillis(lastDayOfMonth, cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), 23, 59,
                                            true);
                                    break;
                                // Cases 4 and 5 are fixed season ranges written into the code,
                                // each from the start of July to the end of June of the next year.
                                case 4: // CAMPAGNE 2016/2017
                                    dateStart = DateUtils.getFranceTimeMillis(1, Calendar.JULY, 2016, 0, 0, true);
                                    dateEnd = DateUtils.getFranceTimeMillis(30, Calendar.JUNE, 2017, 23, 59, true);
                                    break;
                                case 5: // CAMPAGNE 2015/2016
                                    dateStart = DateUtils.getFranceTimeMillis(1, Calendar.JULY, 2015, 0, 0, true);
                                    dateEnd = DateUtils.getFranceTimeMillis(30, Calendar.JUNE, 2016, 23, 59, true);
                                    break;
                                // The custom range is saved as "startMillis_endMillis". For
                                // example, "1000_2000" gives a start of 1000 and an end of 2000. A
                                // value without an underscore makes substring throw, and the outer
                                // catch ends the whole load.
                                case 6: // Personnalisée
                                    String customizeTime = PreferenceUtils.getString("filter_time_customize_value", "", mActivity);
                                    if (!TextUtils.isEmpty(customizeTime)) {
                                        int index = customizeTime.indexOf("_");
                                        dateStart = Long.parseLong(customizeTime.substring(0, index));
                                        dateEnd = Long.parseLong(customizeTime.substring(index + 1, customizeTime.length()));
                                    }
                                    break;

                                // Starts at midnight 30 days back, with no end.
                                case 7: // 30 DERNIERS JOURS
                                    cal.add(Calendar.DATE, -30);
                                    dateStart = DateUtils.getFranceTimeMillis(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal
                                            .get(Calendar.YEAR), 0, 0, true);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The bounds come from the strings that loadMapData stored on the UI
                        // thread.
                        posts = db.getAllSignalementsOnMapFilter(Double.parseDouble(sw_Lat), Double.parseDouble(ne_Lat), Double.parseDouble(sw_Lng),
                                Double.parseDouble(ne_Lng), isDisplay, persons, groups, hunts, dateStart, dateEnd, mStatus);

                    } else {
                        posts = db.getAllSignalementsOnMap(Double.parseDouble(sw_Lat), Double.parseDouble(ne_Lat), Double.parseDouble(sw_Lng),
                                Double.parseDouble(ne_Lng), mStatus, isLogin);
                    }
                } else {
                    posts = db.getAllSignalementsOnMap(Double.parseDouble(sw_Lat), Double.parseDouble(ne_Lat), Double.parseDouble(sw_Lng),
                            Double.parseDouble(ne_Lng), mStatus, isLogin);
                }

                // Every post in a batch gets the same zoom bucket, taken once before the loop.
                if (posts != null && posts.size() > 0) {
                    float zoomLevel = getZoomLevel(true);
                    Publications publication = null;
                    for (CarteLocal post : posts) {
                        if (isCancelled()) {
                            break;
                        }

                        // With the category filter on, a post whose category id is not in the list
                        // is skipped. For example, a chosen list "3,7" skips a post of category 5.
                        if (categories != null && !categories.contains(String.valueOf(post.category_id))) {
                            continue;
                        }

                        publication = DataParseUtils.parsePublicationOnMap(post);
                        if (publication != null) {
                            // A new post is stored and published. A known post is published again
                            // only when its zoom bucket has changed, so its marker is rebuilt at
                            // the new size. An unchanged post is skipped.
                            if (!mediaMapList.containsKey(publication.getPostId())) {
                                publication.setZoomlevel(zoomLevel);
                                mediaMapList.put(publication.getPostId(), publication); // Add Publication object to Map data

                                System.out.println("publishProgress post Id " + publication.getPostId());
                                publishProgress(publication.getPostId());

                                try {
                                    // The pause between posts spaces out the marker work that each
                                    // published id triggers on the UI thread.
                                    Thread.sleep(80);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // The existing entry is updated in place, and its zoom value
                                // decides the marker size in setUpMapMarker.
                                Publications mediaGeoLocation = mediaMapList.get(publication.getPostId());
                                if (mediaGeoLocation.getZoomlevel() != zoomLevel) {
                                    mediaGeoLocation.setZoomlevel(zoomLevel);

                                    System.out.println("publishProgress post Id " + mediaGeoLocation.getPostId());
                                    publishProgress(mediaGeoLocation.getPostId());
                                    try {
                                        Thread.sleep(60);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * Loads every agenda item from HuntDB, not limited to the visible bounds. It follows the
         * same new-or-resized rule as publications.
         */
        private void getHunt() {
            // A null or empty list adds no agenda markers.
            ArrayList<MesLounges> tempLounges = huntDB.getAllAgenda();
            if (tempLounges != null && tempLounges.size() > 0) {
                float zoomLevel = getZoomLevel(true);
                Publications publication = null;
                for (MesLounges hunt : tempLounges) {
                    if (isCancelled()) {
                        break;
                    }

                    publication = DataParseUtils.parseAgendaOnMap(hunt);
                    if (publication != null) {
                        // The prefix keeps agenda ids apart from publication ids in the shared
                        // map. The marker click handler rebuilds the same key.
                        String key = "AGENDA_TYPE" + publication.getPostId();
                        if (!mediaMapList.containsKey(key)) {
                            publication.setZoomlevel(zoomLevel);
                            mediaMapList.put(key, publication); // Add Publication object to Map data

                            System.out.println("publishProgress agenda Id " + publication.getPostId());
                            publishProgress(key);

                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Publications mediaGeoLocation = mediaMapList.get(key);
                            if (mediaGeoLocation.getZoomlevel() != zoomLevel) {
                                mediaGeoLocation.setZoomlevel(zoomLevel);

                                System.out.println("publishProgress agenda Id " + mediaGeoLocation.getPostId());
                                publishProgress(key);

                                try {
                                    Thread.sleep(60);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                }
            }

        }
    }

    /**
     * Get distributor location
     */
    private class GetDistributorDoInBackground extends AsyncTask<Void, BrandViewContent, Void> {
        /**
         * Loads distributors in the visible bounds from DistributorDB. It builds each marker view
         * on the background thread and passes it to the UI thread, which turns it into a marker
         * icon. responseDistributors is never filled from a request here.
         */
        WebResponse responseDistributors = new WebResponse();
        private boolean isPrint = false;

        public GetDistributorDoInBackground(boolean isPrint) {
            this.isPrint = isPrint;
        }

        /**
         * Does nothing once the fragment's view has been destroyed.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                if (isDestroyed) {
                    return null;
                }
                getDistributors();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Ends the loading state when this task is cancelled.
         */
        @Override
        protected void onCancelled() {
            isLoading = false;
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Runs on the UI thread. It renders the marker view to a bitmap, then updates an existing
         * distributor marker or adds a new one.
         */
        @Override
        protected void onProgressUpdate(BrandViewContent... values) {
            super.onProgressUpdate(values);
            BrandViewContent brandViewContent = values[0];
            if (brandViewContent == null) {
                return;
            }

            try {
                if (brandViewContent.marker == null) {
                    return;
                }

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LatLng latLng = new LatLng(Double.parseDouble(brandViewContent.distributor.getLatitude()),
                        Double.parseDouble(brandViewContent.distributor.getLongitude()));

                // createDrawableFromView measures the view, so getMeasuredWidth below is valid
                // after this call.
                Bitmap myBitmap = createDrawableFromView(getActivity(), brandViewContent.marker, params);
                if (myBitmap == null) {
                    return;
                }

                BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(myBitmap);

                // The horizontal anchor is half the icon width divided by the measured view width,
                // so the marker points at the icon's centre. For example, an icon 40 px wide in a
                // view 200 px wide gives 20 / 200 = 0.1.
                float x = 0.5f;
                if (brandViewContent.marker.getMeasuredWidth() > 0) {
                    x = brandViewContent.disWidthDimen / 2 / brandViewContent.marker.getMeasuredWidth();
                }
                // The vertical anchor is the fraction chosen with the layout: 1 for the largest,
                // 0.6 for the middle and 0.3 for the smallest.
                float y = brandViewContent.disHeighDimen;

                // An existing marker keeps its position and snippet and only gets the new icon and
                // anchor. This is how a zoom change resizes distributor markers.
                Marker marker = distributorMarkerList.get(brandViewContent.distributor.getId() + "");
                if (marker != null) {
                    // Update content if need
                    marker.setAnchor(x, y);
                    marker.setIcon(markerIcon);
                    return;
                }

                // The snippet starts with the distributor tag and id, which the info window
                // adapter reads back.
                MarkerOptions mapMarker = new MarkerOptions().position(latLng)
                        .snippet(DISTRIBUTOR_MARKER + "|" + brandViewContent.distributor.getId() + "|" + DISTRIBUTOR_MARKER).icon(markerIcon);
                mapMarker.anchor(x, y);

                Marker mapMarket = map.addMarker(mapMarker);
                distributorMarkerList.put(brandViewContent.distributor.getId() + "", mapMarket);

            } catch (Exception e) {

            }
        }

        /**
         * Finishing the distributor load is the last step of the chain started by GetMediaLocal,
         * so the spinner and the loading state are cleared here.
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

            int responseCode = responseDistributors.code;
            progressBar.setVisibility(View.GONE);
            isLoading = false;
        }

        /**
         * Runs on the background thread. A distributor is built once while it stays in
         * distributorList, and is rebuilt only when the zoom bucket changes.
         */
        private void getDistributors() {
            if (!isAdded()) {
                return;
            }

            try {
                // The bounds are the strings stored by loadMapData for the load that started this
                // chain.
                ArrayList<Distributor> tempDistributors = DistributorDB.getInstance().get(Double.parseDouble(sw_Lat), Double.parseDouble(ne_Lat),
                        Double.parseDouble(sw_Lng), Double.parseDouble(ne_Lng));
                // Distributors use getZoomLevel(false), which is separate from the publication
                // bucket, and setupDistributorOnMap switches on it.
                float zoomLevel = getZoomLevel(false);

                if (tempDistributors != null && tempDistributors.size() > 0) {
                    Distributor distributor = null;
                    for (int i = 0; i < tempDistributors.size(); i++) {
                        distributor = tempDistributors.get(i);
                        // Brand JSON is parsed only the first time a distributor is seen. A
                        // distributor already in the list keeps its parsed brands.
                        if (!distributorList.containsKey(distributor.getId() + "")) {
                            if (!TextUtils.isEmpty(distributor.getBandJson())) {
                                JSONArray bandJsonData = new JSONArray(distributor.getBandJson());
                                JSONObject bandObject = null;
                                DistributorBrand brand = null;

                                if (bandJsonData != null && bandJsonData.length() > 0) {
                                    for (int j = 0; j < bandJsonData.length(); j++) {
                                        bandObject = bandJsonData.getJSONObject(j);
                                        brand = new DistributorBrand();
                                        // name and partner are required. If either is missing,
                                        // getString or getInt throws JSONException, which the
                                        // outer catch absorbs, ending the loop for every remaining
                                        // distributor.
                                        brand.setBrandName(bandObject.getString("name"));
                                        brand.setPartner(bandObject.getInt("partner"));
                                        if (bandObject.has("logo")) {
                                            brand.setLogo(bandObject.getString("logo"));
                                        }

                                        distributor.getBrands().add(brand);
                                    }
                                }
                            }
                            distributor.zoomLevel = zoomLevel;
                            distributorList.put(distributor.getId() + "", distributor);
                            setupDistributorOnMap(distributor);
                        } else {
                            // A known distributor is rebuilt only when its zoom bucket differs
                            // from the current one.
                            Distributor distributorTemp = distributorList.get(distributor.getId() + "");
                            if (distributorTemp.zoomLevel != zoomLevel) {
                                distributorTemp.zoomLevel = zoomLevel;
                                setupDistributorOnMap(distributorTemp);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * Runs on the background thread. It inflates the layout, fills up to three partner slots
         * and publishes the view with its anchor values.
         */
        void setupDistributorOnMap(Distributor distributor) {
            if (isDestroyed || !isAdded()) {
                return;
            }

            if (isCancelled()) {
                return;
            }

            try {

                View markerLayout = null;
                float disWidthDimen = 0;
                float disHeighDimen = 1;
                // Print layouts keep width 0 and height fraction 1. onProgressUpdate then anchors
                // at the left edge (x = 0) and the bottom (y = 1).
                if (isPrint) {
                    markerLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.print_distributor_marker_layout, null);

                } else {

                    // The cast truncates the zoom. 18 uses the large layout, 14 the middle one,
                    // and anything else the small one.
                    switch ((int) distributor.zoomLevel) {
                        case 18:
                            markerLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                    R.layout.distributor_marker_layout, null);
                            disWidthDimen = getResources().getDimension(R.dimen.distributor_icon_width);
                            break;
                        case 14:
                            markerLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                    R.layout.distributor_marker_layout_2, null);
                            disWidthDimen = getResources().getDimension(R.dimen.distributor_icon_width2);
                            disHeighDimen = 0.6f;
                            break;

                        default:
                            markerLayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                    R.layout.distributor_marker_layout3, null);
                            disWidthDimen = getResources().getDimension(R.dimen.distributor_icon_width3);
                            disHeighDimen = 0.3f;
                            break;
                    }
                }

                TextView tvBrandName = null;

                // Only partner brands, those with partner equal to 1, fill the slots tagged
                // brandName0 to brandName2 and partnerLogo0 to partnerLogo2. The loop stops after
                // three.
                int partnerCount = 0;
                final int MAX_PARTNER_LOGO = 3;
                for (int i = 0; i < distributor.getBrands().size(); i++) {
                    if (isCancelled()) {
                        return;
                    }

                    DistributorBrand brand = distributor.getBrands().get(i);
                    // Non-partner brands take no slot.
                    if (brand.getPartner() != 1) {
                        continue;
                    }

                    if (partnerCount >= MAX_PARTNER_LOGO) {
                        break;
                    }

                    // A partner brand without a logo shows its name instead and still uses up a
                    // slot.
                    if (TextUtils.isEmpty(brand.getLogo())) {
                        tvBrandName = (TextView) markerLayout.findViewWithTag("brandName" + partnerCount);
                        if (tvBrandName != null) {
                            tvBrandName.setVisibility(View.VISIBLE);
                            tvBrandName.setText(Html.fromHtml(brand.getBrandName()));
                        }
                        partnerCount++;
                        continue;
                    }

                    final ImageView ivPartnerLogo = (ImageView) markerLayout.findViewWithTag("partnerLogo" + partnerCount);
                    if (ivPartnerLogo != null) {
                        String imgUrl = BaseWebService.getBaseImageUrl() + brand.getLogo();

                        // Loaded synchronously, which is possible because this runs on the
                        // background thread. A failed load shows the brand name instead.
                        Bitmap loadedImage = imageLoader.loadImageSync(imgUrl, optionEmpty);
                        if (loadedImage != null) {
                            ivPartnerLogo.setVisibility(View.VISIBLE);
                            ivPartnerLogo.setImageBitmap(loadedImage);

                        } else {
                            ivPartnerLogo.setVisibility(View.GONE);

                            tvBrandName = (TextView) markerLayout.findViewWithTag("brandName" + partnerCount);
                            if (tvBrandName != null) {
                                tvBrandName.setVisibility(View.VISIBLE);
                                tvBrandName.setText(Html.fromHtml(brand.getBrandName()));
                            }
                        }
                    }
                    // The slot advances for each partner brand handled, whether or not its logo
                    // view exists.
                    partnerCount++;
                }

                BrandViewContent brandViewContent = new BrandViewContent();
                brandViewContent.distributor = distributor;
                brandViewContent.marker = markerLayout;
                brandViewContent.disWidthDimen = disWidthDimen;
                brandViewContent.disHeighDimen = disHeighDimen;
                // Publishes the view for the UI thread, then pauses this thread for 60 ms before
                // the next distributor.
                publishProgress(brandViewContent);
                Thread.sleep(60);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Carries a built marker view and its anchor values from the background thread to
     * onProgressUpdate.
     */
    private class BrandViewContent {
        Distributor distributor;
        View marker;
        float disWidthDimen, disHeighDimen;
    }

    /**
     * Sensor updates stop whenever the screen is paused. onResume registers the listener again if
     * still in compass mode.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterSensor();
    }

    /**
     * Registers for rotation-vector events at UI rate. Events arrive in onSensorChanged.
     */
    private void registerSensor() {
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void unregisterSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * Compass camera: centred on the user's position with the given bearing, tilt and zoom.
     */
    private void updateCamera(double bearing, float tilt, float zoom) {
        Logger.i(TAG, "updateCamera");
        CameraPosition pos = CameraPosition.builder().target(new LatLng(userLat, userLon)).bearing((float) bearing).tilt(tilt).zoom(zoom).build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    /**
     * Keeps the current zoomLevel but sets the target, bearing and tilt. TouchableWrapper calls it
     * with bearing 0 and tilt 0 to flatten the view.
     */
    private void updateCamera(double lat, double lng, double bearing, float tilt) {
        Logger.i(TAG, "updateCamera");
        CameraPosition pos = CameraPosition.builder().target(new LatLng(lat, lng)).bearing((float) bearing).tilt(tilt).zoom(zoomLevel).build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    /**
     * The current radius circle. It is removed and redrawn on each call to drawCircleOnMap.
     */
    private Circle mCircle;

    /**
     * Redraws the circle around the user's position, with distance labels at its north and south
     * edges, and updates the scale bar. It does nothing while drawCircle is false.
     */
    private void drawCircleOnMap(long radius) {
        if (!drawCircle) {
            return;
        }

        // A radius of 0 means the caller did not pass one, so it is taken from the current view.
        if (radius == 0) {

            radius = Utils.getRadius(map);
        }

        Log.d(TAG, "drawCircleOnMap");
        if (mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }

        // A white outline with fill colour 0, which is fully transparent. zIndex 1 draws it above
        // the tile overlays, which sit at -1.
        mCircle = map.addCircle(new CircleOptions().center(new LatLng(userLat, userLon)).radius(radius).strokeWidth(3).strokeColor(Color.WHITE).fillColor(0)
                .zIndex(1f));

        Bitmap bmp = null;
        // Radius is a long, so radius / 1000 divides in integers before floor. For example, 2500
        // gives " 2.0 km" and 750 gives " 750.0 m". Exactly 1000 takes the metre branch and gives
        // " 1000.0 m".
        if (radius > 1000) {
            bmp = Utils.makeBitmap(" " + Math.floor(radius / 1000) + " km", mActivity);
        } else {
            bmp = Utils.makeBitmap(" " + Math.floor(radius) + " m", mActivity);
        }

        if (mRadiusTop != null) {
            mRadiusTop.remove();
            mRadiusTop = null;
        }

        if (mRadiusBottom != null) {
            mRadiusBottom.remove();
            mRadiusBottom = null;
        }

        // Both labels use the same bitmap and are placed radius metres due south (bearing 180) and
        // due north (bearing 0) of the user.
        mRadiusBottom = map.addMarker(new MarkerOptions().position(Utils.destinationPoint(180, radius, userLat, userLon)).draggable(true)
                .icon(BitmapDescriptorFactory.fromBitmap(bmp)));
        mRadiusTop = map.addMarker(new MarkerOptions().position(Utils.destinationPoint(0, radius, userLat, userLon)).draggable(true)
                .icon(BitmapDescriptorFactory.fromBitmap(bmp)));

        // The scale bar view is created once and added to its layout. Later calls only refresh its
        // width.
        if (scaleBarView == null) {
            scaleBarView = new ScaleBarView(mActivity, radius, map);
            ll_scale_bar.addView(scaleBarView);
        } else {
            // Update width of scale bar
            scaleBarView.refresh(radius, map);
        }
    }

    /**
     * Turns the device's rotation into a compass camera bearing. Other sensor types are ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
            return;
        }
        // The rotation vector is turned into a rotation matrix. getOrientation then puts the
        // azimuth in radians into orientation[0].
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
        float[] orientation = new float[3];
        SensorManager.getOrientation(mRotationMatrix, orientation);
        // Azimuth in degrees plus declination gives a bearing from true north, with a fixed
        // 30-degree tilt. For example, an azimuth of -90 with a declination of 1.5 gives a bearing
        // of -88.5.
        updateCamera(Math.toDegrees(orientation[0]) + mDeclination, 30, zoomLevelCompass);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Zooms in or out by one level within 2 to 21. zoomLevelCompass moves by the same step so that
     * compass mode keeps the new zoom.
     */
    private void zoomControl(boolean order) {
        if (map == null) {
            return;
        }
        hideKeyboard();
        if (order) {
            // The limit is checked against the stored zoomLevel. At 21, zoom-in is ignored, and at
            // 2, zoom-out is ignored.
            if (zoomLevel < 21) {
                zoomLevelCompass = zoomLevelCompass + 1;
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel + 1));
            }
        } else {
            if (zoomLevel > 2) {
                zoomLevelCompass = zoomLevelCompass - 1;
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel - 1));
            }
        }
    }

    private GetCacheDataInBackground refreshTask = null;

    /**
     * Without a connection, only a toast is shown and no cache refresh starts.
     */
    private void refreshData() {
        hideKeyboard();
        if (ConnectivityUtils.isConnected(mActivity)) {
            progressBar.setVisibility(View.VISIBLE);
            // request local data
            getCachePublications(mActivity, GetCacheDataInBackground.CacheDataType.MAP_DATA);
        } else {
            showToast(R.string.no_internet);
        }
    }

    /**
     * Runs a cache refresh of the given type. A status of 1000 or more from the map data step
     * starts a second run for publications. Any lower status ends the refresh and reloads the map.
     */
    public void getCachePublications(final Context context, GetCacheDataInBackground.CacheDataType cacheDataType) {
        GetCacheDataInBackground getPublication = new GetCacheDataInBackground(context, cacheDataType,
                new GetCacheDataInBackground.GetDataListener() {

            @Override
            public void onCompleted(int status, int total, int step) {
                // The publication run is started from inside this callback, so the two refreshes
                // never overlap.
                if (status >= 1000) {
                    getCachePublications(context, GetCacheDataInBackground.CacheDataType.PUBLICATION);

                } else {
                    if (isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        long radius = Utils.getRadius(map);
                        isShowLegend = radius <= 550;

                        // Within range, the reload resets and redraws every marker. Beyond it, a
                        // plain load runs.
                        if (radius < 200000) {
                            loadMapData(true);

                        } else {
                            loadMapData(false);
                        }
                    }
                }
            }

            @Override
            public void onFailed(String message) {
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    showToast(message);
                }
            }
        });
        getPublication.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Geocodes the text on the thread pool and moves the camera to the result. Without a
     * connection, a no-network toast is shown.
     */
    private void doSearchLocation(String geoAddress) {
        hideKeyboard();
        // validate search string
        if (ConnectivityUtils.isConnected(mActivity)) {
            // get geo location
            new GetGeoFromAddressTask(geoAddress, mActivity, new GetGeoFromAddressTask.GetListener() {
                @Override
                public void finish(LatLng latLng) {
                    // A null result means the address was not found. Only a toast is shown and the
                    // camera stays where it is.
                    if (latLng == null) {
                        Toast.makeText(getContext(), R.string.location_not_found, Toast.LENGTH_SHORT).show();
                    } else {
                        // Active tile overlays are added again here; the earlier ones are removed
                        // first.
                        if (tiling) {
                            mTileOverlay.remove();
                            mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                            mTileOverlay.setZIndex(-1);
                        }

                        if (tilingParc) {
                            mTileOverlayParc.remove();
                            mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                            mTileOverlayParc.setZIndex(-1);
                        }

                        if (parceling) {
                            mTileOverlayPC.remove();
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        }

                        // The camera goes to the result at the current zoom.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));

                        long radius = Utils.getRadius(map);
                        // Within range, a reload with the spinner is scheduled 3 seconds later,
                        // replacing any pending one.
                        if (radius < 200000) {
                            isNeedLoadingIndicator = true;

                            if (mHandler != null) {
                                mHandler.removeCallbacks(mUpDateMediaTimerTask);
                            }

                            mHandler = new Handler();
                            mHandler.postDelayed(mUpDateMediaTimerTask, 3000);
                        }
                    }

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            showToastNoNetwork();
        }
    }

    /**
     * Applies an app map type. 0 toggles the parcel overlay only, 1 to 4 are Google road,
     * satellite, hybrid and terrain, 5 adds geo tiles and 6 adds parc tiles. Each choice first
     * removes the overlays it does not use, and the parcel state is saved at the end.
     */
    private void setupMapType(int mapType) {
        int tempType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);

        // The new type is saved before the switch. Case 0 saves the previous type again, so
        // MAP_TYPE never stays at 0.
        PreferenceUtils.saveInt("MAP_TYPE", mapType, mActivity);
        switch (mapType) {
            // Type 0 leaves the base map alone. It adds or removes the parcel overlay to match the
            // dialog switch.
            case 0: // Parcing
                if (!MapTypeDialog.switchParcOn) {
                    if (parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    }

                } else if (MapTypeDialog.switchParcOn && !parceling && !tilingParc) {
                    mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                    parceling = true;
                }

                // Restores the type read before the switch, so reopening the dialog shows the base
                // type in use.
                PreferenceUtils.saveInt("MAP_TYPE", tempType, mActivity);
                break;

            // Cases 1 to 4 remove the geo and parc tiles, match the parcel overlay to the switch,
            // then set the Google map type and save it as GOOGLE_MAP_TYPE.
            case 1: // ROADMAP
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

                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }

                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;

            case 2: // SATELLITE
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

                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }

                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                break;

            case 3: // HYBRID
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

                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }

                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                break;

            case 4: // TERRAIN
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

                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }

                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_TERRAIN, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
                break;

            // Geo tiles replace the Google base map, which is set to none.
            case 5: // mTileOverlay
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

                    } else if (MapTypeDialog.switchParcOn) {
                        if (!parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;
                        }
                        // The parcel overlay is placed at z-index 1, above the geo tiles at -1.
                        mTileOverlayPC.setZIndex(1);
                    }

                    // With MAP_TYPE_NONE, only tile overlays are visible. GOOGLE_MAP_TYPE is not
                    // changed, so the next start uses the last Google type until setupMapType(5)
                    // runs.
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    mTileOverlay.setZIndex(-1);
                    tiling = true;
                }
                break;

            // Parc tiles always remove the parcel overlay, whatever the switch says, so the two
            // are never shown together.
            case 6: // mTileOverlayParc
                if (map != null) {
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

                    // Parc tiles are drawn alone on an empty base map at z-index -1.
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                    mTileOverlayParc.setZIndex(-1);
                    tilingParc = true;
                }
                break;

            default:
                break;
        }

        // Saved parcel state is read back by initMapView on the next start.
        PreferenceUtils.saveBoolean("MAP_PARACELING", parceling, mActivity);
    }

    /**
     * The dialog receives the current parcel state and the stored app type, and the choice goes to
     * setupMapType.
     */
    private void showMapType() {
        new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
            @Override
            public void onSelected(int mapType) {
                setupMapType(mapType);
            }
        }, NPConstants.FROM_MAP, parceling, PreferenceUtils.getInt("MAP_TYPE", -1, mActivity)).show();
    }

    /**
     * Set for the duration of one my-location request. showVRMode resets it.
     */
    private boolean isOnVRMode = false;

    /**
     * Checks that a location provider is enabled and that both permissions are granted, then
     * centres on the user or opens the AR view.
     */
    public void showMyLocation(boolean isVRMode) {
        if (map == null) {
            return;
        }
        hideKeyboard();
        LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (service != null) {
            // Either the network or the GPS provider is enough. With both off, a dialog offers the
            // system location settings.
            boolean enabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || service.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!enabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.settings_diabled)).setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(myIntent);
                            }
                        });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            } else {
                if (map != null) {
                    // Both location permissions must be granted. Otherwise request code 1007 marks
                    // a request made from this button.
                    if (checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                            && checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        try {
                            setupMyLocationButton(isVRMode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        showPermissionDialog(false);
                    }
                }
            }
        }
    }

    /**
     * Throws SecurityException without permission. showMyLocation catches it.
     */
    @Override
    public void setupMyLocationButton(boolean isVRMode) throws SecurityException {
        super.setupMyLocationButton(isVRMode);

        map.setMyLocationEnabled(true);
        // The map's own fix is used first, then Utils.getCurrentLocation. With neither, a toast is
        // shown and nothing moves.
        Location myLocation = map.getMyLocation();
        if (myLocation == null) {
            myLocation = Utils.getCurrentLocation(mActivity);
        }

        if (myLocation != null) {
            // The fix is kept in currentLocation, which the AR view needs for its bounding box.
            isOnVRMode = isVRMode;
            currentLocation = myLocation;
            if (isOnVRMode) {
                showVRMode();
            } else {
                userLat = myLocation.getLatitude();
                userLon = myLocation.getLongitude();

                latitude = userLat;
                longitude = userLon;
                LatLng latLng = new LatLng(latitude, longitude);
                // The forced flag makes the camera move reload the markers even at the same zoom.
                isForceLoadData = true;
                Logger.d(TAG, "showMyLocation >> isForceLoadData = " + isForceLoadData);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
            }
        } else {
            isOnVRMode = false;
            showToast(mActivity.getString(R.string.cannot_get_location));
        }
    }

    /**
     * Launches the AR view with a box around the last location. A null currentLocation throws
     * inside the try block, and nothing is launched.
     */
    private void showVRMode() {
        isOnVRMode = false;
        try {
            // The corners are 1500 m away at bearings 225 and 45. Along each axis that is 1500 /
            // √2, about 1061 m, so the box is about 2.1 km on each side.
            LatLng southWest = Utils.destinationPoint(225, 1500, currentLocation.getLatitude(), currentLocation.getLongitude());
            LatLng northEast = Utils.destinationPoint(45, 1500, currentLocation.getLatitude(), currentLocation.getLongitude());

            Intent intent = new Intent(mActivity, ARView.class);
            Bundle bundle = new Bundle();

            bundle.putParcelable("southwest", southWest);
            bundle.putParcelable("northeast", northEast);
            bundle.putParcelable("currentLocation", currentLocation);
            intent.putExtras(bundle);

            mActivity.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reacts only to connectivity broadcasts while the view radius is under 200000 m. When a
     * filter is pending and the connection is back, it records the bounds and centre as
     * loadMapData does, marks loading, and starts no task itself.
     */
    private BroadcastReceiver networkStateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other broadcast action is ignored.
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(action)) {
                return;
            }

            // check map
            long radius = Utils.getRadius(map);
            // Beyond this radius no markers are loaded, so nothing needs updating.
            if (radius >= 200000) {
                return;
            }

            boolean isConnected = InternetConnection.isConnected(context);
            if (isConnected) {
                // The pending flag is cleared first, so only the first connection after it was set
                // acts.
                if (isPenddingFilter) {
                    isPenddingFilter = false;

                    if (!isLoading) {
                        isLoading = true;

                        LatLng centerLatLng = map.getCameraPosition().target;
                        VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
                        LatLngBounds bounds = visibleRegion.latLngBounds;
                        LatLng ne_LatLng = bounds.northeast;
                        LatLng sw_LatLng = bounds.southwest;

                        double sw_Lat = sw_LatLng.latitude;
                        double sw_Lng = sw_LatLng.longitude;
                        double ne_Lat = ne_LatLng.latitude;
                        double ne_Lng = ne_LatLng.longitude;
                        MapFragment.this.sw_Lat = Double.toString(sw_Lat);
                        MapFragment.this.sw_Lng = Double.toString(sw_Lng);
                        MapFragment.this.ne_Lat = Double.toString(ne_Lat);
                        MapFragment.this.ne_Lng = Double.toString(ne_Lng);
                        latitude = centerLatLng.latitude;
                        longitude = centerLatLng.longitude;

                        PreferenceUtils.saveString("Last_Lat", latitude + "", getActivity());
                        PreferenceUtils.saveString("Last_Lng", longitude + "", getActivity());
                    }
                }
            }
        }
    };

    /**
     * Returns every grave in a box around the given point. The box half-size is
     * getRadiusBaseZoomLevel in kilometres, converted to degrees.
     */
    private List<BaseMapPoint> multipleMarker(String mLat, String mLon) {
        Log.d("multiple marker", "begin");
        List<BaseMapPoint> mPoint = new ArrayList<BaseMapPoint>();
        int i = 0;
        double mLatitude = latitude;
        // Kilometres per degree of longitude shrink with the cosine of the latitude. The latitude
        // used is the stored map centre, not the marker's own. For example, at 45 degrees it is
        // 111.32 × 0.707, about 78.7 km.
        double lonKm = 111.32 * Math.cos(mLatitude / 180 * Math.PI);
        double delta = getRadiusBaseZoomLevel();

        // With a delta of 0.1 km at 45 degrees, the box is about 0.0009 degrees of latitude and
        // 0.00127 degrees of longitude on each side of the point.
        double deltaLat = delta / 111.10;
        double deltaLon = delta / lonKm;
        double startLat = Double.valueOf(mLat) - deltaLat;
        double endLat = Double.valueOf(mLat) + deltaLat;
        double startLng = Double.valueOf(mLon) - deltaLon;
        double endLng = Double.valueOf(mLon) + deltaLon;

        // Only graves are searched, and the bounds are inclusive on all four sides.
        Set set = graveMapList.entrySet();
        Iterator iterator = set.iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, BaseMapPoint> entry = (Map.Entry<String, BaseMapPoint>) iterator.next();
            if (entry.getValue().getLat() <= endLat && entry.getValue().getLat() >= startLat) {
                if (entry.getValue().getLon() <= endLng && entry.getValue().getLon() >= startLng) {
                    mPoint.add(i, entry.getValue());
                    i++;
                }
            }
        }

        Log.d("multiple marker", "end");
        return mPoint;
    }

    /**
     * Opens the marker list dialog for the given publications.
     */
    private void showListMarker(List<Publications> allSignalement) {
        Log.d("show list marker", "begin");
        ListMarkerDialog markerDialog = new ListMarkerDialog(mActivity, allSignalement, NPConstants.FROM_MAP);
        markerDialog.show();
    }

    /**
     * Fetches the URL and returns the body as one string. Most errors are logged and give an empty
     * string, but an IOException while closing the stream still reaches the caller.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line;
            // readLine drops line breaks, so the lines are joined with nothing between them.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();

        } catch (Exception e) {
            Log.d("Exception", e.toString());
        } finally {
            // The stream and connection are closed on success and failure alike.
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    /**
     * Builds the info window contents for distributor markers. Other markers get null and keep the
     * map's default window.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private View markerView;
        GetDistributorBrandLogos loadTask = null;

        /**
         * One view is inflated once and filled again for each info window shown.
         */
        public CustomInfoWindowAdapter() {
            markerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.distributor_detail_marker_infowindow_layout, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Markers without a snippet use the default info window.
            if (marker.getSnippet() == null) {
                return null;
            }

            // Stored before the type check, so it can point at a marker that is not a distributor.
            showingDistributor = marker;
            String[] values = marker.getSnippet().split("\\|");
            if (values == null || values.length < 2) {
                return null;
            }

            // Only distributor snippets get the custom contents.
            if (!values[0].equalsIgnoreCase(DISTRIBUTOR_MARKER)) {
                return null;
            }

            Distributor distributor = distributorList.get(values[1]);
            TextView tvName = (TextView) markerView.findViewById(R.id.textName);
            TextView tvAddress1 = (TextView) markerView.findViewById(R.id.textAddress1);
            TextView tvAddress2 = (TextView) markerView.findViewById(R.id.textAddress2);
            TextView tvTel = (TextView) markerView.findViewById(R.id.textTel);
            TextView tvEmail = (TextView) markerView.findViewById(R.id.textEmail);
            TextView tvTelLabel = (TextView) markerView.findViewById(R.id.textTelLabel);
            TextView tvEmailLabel = (TextView) markerView.findViewById(R.id.textEmailLabel);

            tvName.setTypeface(helevita_bold);
            tvAddress1.setTypeface(helevita_regular);
            tvAddress2.setTypeface(helevita_regular);

            tvName.setText(Html.fromHtml(distributor.getName()));
            tvAddress1.setText(Html.fromHtml(distributor.getAddress()));
            tvAddress2.setText(Html.fromHtml(distributor.getCp() + " " + distributor.getCity()));

            if (!TextUtils.isEmpty(distributor.getTelephone())) {
                tvTelLabel.setVisibility(View.VISIBLE);
                tvTel.setText(distributor.getTelephone() + "");
            } else {
                tvTelLabel.setVisibility(View.GONE);
                tvTel.setText("");
            }

            if (!TextUtils.isEmpty(distributor.getEmail())) {
                tvEmailLabel.setVisibility(View.VISIBLE);
                tvEmail.setText(distributor.getEmail() + "");
            } else {
                tvEmail.setText("");
                tvEmailLabel.setVisibility(View.GONE);
            }

            // display brand logo
            if (showingDistributor != null && isFirstShowDistributor) {
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                loadTask = new GetDistributorBrandLogos(distributor, markerView);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                isFirstShowDistributor = false;
            }
            return markerView;
        }

        /**
         * Returning null keeps the default window frame and puts getInfoContents inside it.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    /**
     * Load distributor thumbnail and brand logos into the info window
     */
    private class GetDistributorBrandLogos extends AsyncTask<Void, Void, Void> {
        Distributor distributor;
        View distributorLayout;

        GetDistributorBrandLogos(Distributor distributor, View distributorLayout) {
            this.distributor = distributor;
            this.distributorLayout = distributorLayout;
        }

        /**
         * Sets the view's images and visibility from the background thread. Each publishProgress
         * then reopens the info window on the UI thread.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                loadBrandLogo();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
        }

        /**
         * The map draws an info window as an image when it opens. Hiding it and showing it again
         * makes the map redraw it with the changed view.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (!isAdded()) {
                return;
            }

            // Reopens the window only if the marker's window is still open, so a window the user
            // closed stays closed.
            if (showingDistributor != null && showingDistributor.isInfoWindowShown()) {
                showingDistributor.hideInfoWindow();
                showingDistributor.showInfoWindow();
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Hides every section, then shows the thumbnail, partner logos and ordinary brand logos
         * one by one as they load. It stops whenever the task is cancelled.
         */
        private void loadBrandLogo() {
            Logger.i(TAG, "displayBrandLogo");

            // Get UI of distributor viewer
            View viewTail = distributorLayout.findViewById(R.id.view1);
            LinearLayout layout1 = (LinearLayout) distributorLayout.findViewById(R.id.brandLayout1);
            LinearLayout layout2 = (LinearLayout) distributorLayout.findViewById(R.id.brandLayout2);
            LinearLayout layout3 = (LinearLayout) distributorLayout.findViewById(R.id.brandLayout3);
            RelativeLayout partnerTitleLayout = (RelativeLayout) distributorLayout.findViewById(R.id.partner_title_layout);
            LinearLayout partnerLayout = (LinearLayout) distributorLayout.findViewById(R.id.partner_layout);
            LinearLayout partnerLayout1 = (LinearLayout) distributorLayout.findViewById(R.id.partner_layout1);
            LinearLayout partnerLayout2 = (LinearLayout) distributorLayout.findViewById(R.id.partner_layout2);
            final ImageView ivThumbnail = (ImageView) distributorLayout.findViewById(R.id.imageThumbnail);

            // Every section is hidden first, so a view reused from another distributor shows
            // nothing of it.
            viewTail.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
            ivThumbnail.setVisibility(View.GONE);
            partnerTitleLayout.setVisibility(View.GONE);
            partnerLayout.setVisibility(View.GONE);
            partnerLayout1.setVisibility(View.GONE);
            partnerLayout2.setVisibility(View.GONE);
            // Shows the cleared window before any image has loaded.
            publishProgress();

            // show the distributor thumbnail
            if (distributor.getThubmnail() != null && distributor.getThubmnail().length() > 0) {
                String imgUrl = BaseWebService.getBaseImageUrl() + distributor.getThubmnail();

                Bitmap loadedImage = imageLoader.loadImageSync(imgUrl, optionEmpty);
                if (loadedImage != null) {
                    if (isCancelled()) {
                        return;
                    }

                    ivThumbnail.setVisibility(View.VISIBLE);
                    ivThumbnail.setImageBitmap(loadedImage);
                    publishProgress();
                }
            }

            // to show brand logos
            if (distributor.getBrands().size() > 0) {

                ImageView imgView;

                // The layout has at most 15 brand logo slots and 6 partner slots. Tags that do not
                // exist return null and are skipped.
                for (int j = 0; j < 15; j++) {
                    if (isCancelled()) {
                        return;
                    }
                    imgView = (ImageView) distributorLayout.findViewWithTag("brandLogo" + j);
                    if (imgView != null) {
                        imgView.setVisibility(View.GONE);
                    }
                }

                // Clears all partner slots, including any filled for another distributor.
                for (int j = 0; j < 6; j++) {
                    if (isCancelled()) {
                        return;
                    }
                    imgView = (ImageView) distributorLayout.findViewWithTag("partnerLogo" + j);
                    if (imgView != null) {
                        imgView.setVisibility(View.GONE);
                    }
                }

                publishProgress();

                String imgUrl;
                DistributorBrand brand = null;
                int normalLogoPos = 0, partnerLogoPos = 0;
                for (int i = 0; i < distributor.getBrands().size(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    brand = distributor.getBrands().get(i);
                    if (!TextUtils.isEmpty(brand.getLogo())) {
                        // A partner logo fills the next free partner slot and shows its name. The
                        // slot advances only when the image loads, so a failed logo takes no slot.
                        if (brand.getPartner() == 1) {
                            ImageView ivLogo = (ImageView) distributorLayout.findViewWithTag("partnerLogo" + partnerLogoPos);
                            TextView tvPartnerName = (TextView) distributorLayout.findViewWithTag("partnerName" + partnerLogoPos);

                            if (ivLogo != null && tvPartnerName != null) {
                                imgUrl = BaseWebService.getBaseImageUrl() + brand.getLogo();
                                Bitmap loadedImage = imageLoader.loadImageSync(imgUrl, optionEmpty);

                                if (isCancelled()) {
                                    return;
                                }

                                if (loadedImage != null) {
                                    ivLogo.setVisibility(View.VISIBLE);
                                    ivLogo.setImageBitmap(loadedImage);

                                    tvPartnerName.setText(brand.getBrandName());
                                    tvPartnerName.setVisibility(View.VISIBLE);
                                    // The partner sections are made visible the first time a
                                    // partner logo loads.
                                    if (partnerLayout1.getVisibility() == View.GONE) {
                                        partnerLayout.setVisibility(View.VISIBLE);
                                        partnerTitleLayout.setVisibility(View.VISIBLE);
                                        partnerLayout1.setVisibility(View.VISIBLE);
                                    }

                                    publishProgress();
                                    partnerLogoPos++;
                                }
                            } else {
                                Logger.e(TAG, "Out of display area for partner logos");
                            }
                        } else {
                            // Ordinary brand logos fill slots brandLogo0 to brandLogo14 in turn. A
                            // brand beyond the last slot is logged and skipped.
                            ImageView img = (ImageView) distributorLayout.findViewWithTag("brandLogo" + normalLogoPos);
                            if (img == null) {
                                Logger.e(TAG, "Out of display area for logos");
                                continue;
                            }

                            imgUrl = BaseWebService.getBaseImageUrl() + brand.getLogo();

                            Bitmap loadedImage = imageLoader.loadImageSync(imgUrl, optionEmpty);
                            if (isCancelled()) {
                                return;
                            }

                            if (loadedImage != null) {
                                img.setVisibility(View.VISIBLE);
                                img.setImageBitmap(loadedImage);

                                if (layout1.getVisibility() == View.GONE) {
                                    viewTail.setVisibility(View.VISIBLE);
                                    layout1.setVisibility(View.VISIBLE);
                                }

                                // Logos are grouped in rows of five. The second row appears from
                                // slot 5 and the third from slot 10. For example, 7 logos fill
                                // slots 0 to 6 and show two rows.
                                if (layout2.getVisibility() == View.GONE && normalLogoPos >= 5) {
                                    layout2.setVisibility(View.VISIBLE);
                                }

                                if (layout3.getVisibility() == View.GONE && normalLogoPos >= 10) {
                                    layout3.setVisibility(View.VISIBLE);
                                }

                                publishProgress();
                                normalLogoPos++;
                            }
                        }
                    }
                }
            }

        }
    }

}
