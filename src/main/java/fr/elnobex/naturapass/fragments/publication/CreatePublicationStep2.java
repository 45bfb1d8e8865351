/*
 * Lets the user place a publication on a map, either for a new draft held by the application
 * object or for an existing publication being edited, then continues to the next step or saves.
 * The chosen point lives in initialLat and initialLon: location setup, the my-location handler and
 * a favourite address read back in onResume set it directly, and every camera move after the first
 * also copies the map center into it. Typing in the search box starts PlacesTask, which downloads
 * autocomplete suggestions and hands them to ParserTask, which fills the dropdown. A search action
 * geocodes the typed text and moves the camera. The continue button reverse-geocodes the chosen
 * point, then either updates the edited publication in the background or stores the draft and
 * opens step 3, while setupMapType keeps the map style, the tile overlays and their preferences in
 * step.
 */
package fr.elnobex.naturapass.fragments.publication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetAddressFromGeoTask;
import fr.elnobex.naturapass.common.task.GetGeoFromAddressTask;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.WorkaroundMapFragment;
import fr.elnobex.naturapass.fragments.carte.CacheTileProviderFactory;
import fr.elnobex.naturapass.fragments.carte.CarteAdressFavoriteFragment;
import fr.elnobex.naturapass.fragments.carte.MapTypeDialog;
import fr.elnobex.naturapass.fragments.groups.CreateGroupBaseFragment;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * Handles clicks on the continue button and the cancel view itself; every other control gets its
 * own anonymous listener in onCreateView or initMap.
 */
public class CreatePublicationStep2 extends CreateGroupBaseFragment implements View.OnClickListener{

    /**
     * Child map fragment looked up once from the inflated layout; the GoogleMap comes from it
     * asynchronously.
     */
    private WorkaroundMapFragment fragment1;
    /**
     * Stays null until the getMapAsync callback fires, which is why the click, resume and zoom
     * handlers check it before use.
     */
    private GoogleMap map;
    private RelativeLayout btnSuivant;
    private TextView txt_btn_suivant;
    /**
     * True until the first camera-change event, which is skipped so that it does not overwrite the
     * point that setupMyLocation has just chosen.
     */
    private boolean initial = true;
    /**
     * Origin code passed on to step 3; it comes from the arguments or the saved state and defaults
     * to FROM_MUR.
     */
    private int from = NPConstants.FROM_MUR;
    /**
     * Latitude written into the publication on continue; it is overwritten by location setup, the
     * my-location handler, onResume and every camera move after the first.
     */
    private double initialLat;
    private double initialLon;
    /**
     * Starts at 17 and is refreshed from each camera change; zoomControl and the camera moves in
     * onResume, the my-location handler and setupMyLocation reuse it.
     */
    private float zoomLevel = 17;

    private ImageView ivMapType;
    private ImageView ivMyLocation;

    private ImageView btn_zoom_in;
    private ImageView btn_zoom_out;

    /**
     * Set only from a device Location (setupMyLocation's fallback or the my-location handler);
     * otherwise it stays 0.0 and is saved as the text "0.0".
     */
    private double altitude;

    /**
     * Each overlay pairs with a flag below: mTileOverlay with tiling ("geo" tiles),
     * mTileOverlayParc with tilingParc ("parc") and mTileOverlayPC with parceling ("pc"). The code
     * removes an overlay only while its flag is true, so a flag must be true exactly when its
     * overlay is on the map.
     */
    private TileOverlay mTileOverlay;
    private TileOverlay mTileOverlayParc;
    private TileOverlay mTileOverlayPC;

    /**
     * Flags saying which custom tile overlays are currently on the map; see the overlay fields
     * above for the pairing.
     */
    private boolean tiling = false;
    private boolean parceling = false;
    private boolean tilingParc = false;

    /**
     * Non-null means edit mode, where continue saves straight away; in create mode mPublications
     * holds the draft taken from the application object.
     */
    private Publications mEditPublication;
    private Publications mPublications;

    private ImageView layout_address_favorite;

    private PlaceAutoCompleteTextView search_editext;
    private ImageView imgsearch;

    /**
     * A new pair is created for every text change; these fields only point at the most recent
     * ones.
     */
    private PlacesTask placesTask;
    private ParserTask parserTask;
    private InputMethodManager imm;

    /**
     * One entry chosen at random from a string array resource each time the view is built, and
     * appended unchanged to the autocomplete query.
     */
    String key;

    // metaData
    private String metaDataLatitude, metaDataLongitude;

    /**
     * Puts the publication (null for a new draft) and the origin into the arguments, which
     * onCreate reads back.
     */
    public static CreatePublicationStep2 createInstance(Publications mEditPublication, int from) {
        Bundle args = new Bundle();
        args.putInt("from", from);
        args.putParcelable("post", mEditPublication);
        CreatePublicationStep2 instance = new CreatePublicationStep2();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a recreated fragment gets back the publication
        // object written in onSaveInstanceState; both paths fall back to FROM_MUR for the origin.
        if (savedInstanceState != null) {
            mEditPublication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
        } else {
            // Without arguments both values fall back, giving create mode with origin FROM_MUR.
            mEditPublication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the same keys as the arguments so onCreate can read either source the same way.
        outState.putParcelable("post", mEditPublication);
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds the views, loads the starting point into the metadata fields, requests the map,
        // wires search and favourites, then lets the base class set up the header.
        View view = inflater.inflate(R.layout.create_pub_carte, container, false);

        // init header
        btnBack = view.findViewById(R.id.btn_back);
        btnSuivant = view.findViewById(R.id.btn_suivant);

        search_editext = view.findViewById(R.id.search_editext);
        imgsearch = view.findViewById(R.id.imgsearch);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        txt_btn_suivant = view.findViewById(R.id.continue_tv);
        ivMapType = view.findViewById(R.id.hybrid_map_button);
        ivMyLocation = view.findViewById(R.id.carte_ic_ressentrer);
        btn_zoom_in = view.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = view.findViewById(R.id.btn_zoom_out);
        layout_address_favorite = view.findViewById(R.id.layout_address_favorite);

        TextView title = view.findViewById(R.id.title);

        // set events on header
        btnSuivant.setOnClickListener(this);

        // Clearing the metadata makes setupMyLocation skip the publication's stored point; for
        // example an edited publication at "45.0"/"5.0" recentres on the device location or,
        // failing that, on the fixed fallback.
        ivMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map == null) {
                    return;
                }
                metaDataLatitude = "";
                metaDataLongitude = "";

                try {
                    setupMyLocation();
                } catch (SecurityException e) {
                    showPermissionDialog();
                }
            }
        });

        // The key is picked once per onCreateView, so all autocomplete requests from this view use
        // the same entry.
        String[] keys = getResources().getStringArray(R.array.search_map_keys);

        key = keys[new Random().nextInt(keys.length)];

        // Edit mode starts from the publication's own coordinates and relabels the button with the
        // validate text in upper case; create mode starts from the application's draft, and if
        // there is none the metadata stays null and the device location is used.
        if (mEditPublication != null) {
            metaDataLatitude = mEditPublication.getLati();
            metaDataLongitude = mEditPublication.getLongi();

            txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
        } else {
            mPublications = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();

            if (mPublications != null) {
                metaDataLatitude = mPublications.getLati();
                metaDataLongitude = mPublications.getLongi();
            }
        }

        // The lookup runs only while fragment1 is unset; the touch listener does nothing.
        if(fragment1==null){
            fragment1 = (WorkaroundMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
            fragment1.setListener(new WorkaroundMapFragment.OnTouchListener() {
                @Override
                public void onTouch() {

                }
            });
        }

        // readyToGo always returns true here, so the map is requested every time; initMap runs
        // only once the map arrives, and map stays null until then.
        if (readyToGo() && fragment1 != null) {
            if (fragment1 != null) {
                fragment1.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;
                        initMap();
                    }
                });
            }
        }


        // Suggestions open after a single typed character.
        search_editext.setThreshold(1);

        // The keyboard search action hides the keyboard and geocodes the text; returning true
        // consumes the action, and any other action is left to the default handling.
        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);

                    doSearchLocation();

                    return true;
                }
                return false;
            }
        });

        // The search icon does the same as the keyboard search action.
        imgsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                doSearchLocation();
            }
        });

        // Adding textchange listener
        search_editext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A fresh task is needed each time because an AsyncTask instance can execute only
                // once.
                placesTask = new PlacesTask();
                placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{s.toString()});
            }
        });

        // Picking a suggestion geocodes whatever text the field holds at that moment rather than
        // using the row data.
        search_editext.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);

                doSearchLocation();
            }

        });

        // Opens the favourite-address list in selection mode over the content frame on the back
        // stack; the chosen coordinates come back through the activity and are applied in
        // onResume.
        layout_address_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);

                Bundle bundle = new Bundle();
                bundle.putBoolean("isSelectAddress", true);
                bundle.putInt("from", NPConstants.FROM_MUR);

                CarteAdressFavoriteFragment fragment1 = new CarteAdressFavoriteFragment();
                fragment1.setArguments(bundle);

                fragmentTransaction.add(R.id.content_frame, fragment1, "CarteAdressFavoriteFragment");
                fragmentTransaction.addToBackStack("CarteAdressFavoriteFragment");
                fragmentTransaction.commit();
            }
        });

        // Base-class helpers check connectivity and set up the shared header before the back
        // button's click listener is removed.
        checkWifiEnableorNot();

        setupViews(view, true);
        handleHeaderBotton(view, true, false);
        btn_back.setOnClickListener(null);

        // helevita_bold is a typeface field from the base class.
        title.setTypeface(helevita_bold);

        return view;
    }

    /**
     * Applies a favourite address picked on the other screen, then clears it through
     * setFavoriteAddress so it is not applied again. The clearing happens even when the map is not
     * ready yet, which drops the pick.
     */
    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().hide();

        if (!TextUtils.isEmpty(mActivity.getmFavoriteLat()) && !TextUtils.isEmpty(mActivity.getmFavoriteLng())) {
            if (map != null) {
                // Double.valueOf throws on text that is not a number; the catch only logs it, and
                // the camera stays where it was.
                try {
                    // Set directly as well as by the camera move, because continue may be pressed
                    // before the animation reports its new center.
                    initialLat = Double.valueOf(mActivity.getmFavoriteLat());
                    initialLon = Double.valueOf(mActivity.getmFavoriteLng());

                    LatLng target = new LatLng(initialLat, initialLon);

                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoomLevel));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mActivity.setFavoriteAddress("", "");
        }
    }

    /**
     * Geocodes the trimmed text in the background and, on a hit, moves to it at zoom 16; without a
     * connection it shows a toast and sends no request.
     */
    private void doSearchLocation() {
        String address = search_editext.getText()
                .toString()
                .trim();

        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetGeoFromAddressTask(address, mActivity, new GetGeoFromAddressTask.GetListener() {

                @Override
                public void finish(LatLng latLng) {
                    // A null result means the address was not found, and the camera stays put.
                    if (latLng == null) {
                        Toast.makeText(mActivity, R.string.location_not_found, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // clear() removes every overlay, including tile overlays, so each overlay
                        // whose flag is set is added again; otherwise the flags would say true
                        // while nothing is drawn, and later removals would act on detached
                        // overlays.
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

                        // The camera move triggers a camera change, which copies the new center
                        // into initialLat and initialLon.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
    }

    /**
     * Continue reverse-geocodes the chosen point; cancel goes back through the base class.
     */
    @Override
    public void onClick(final View v) {

        switch (v.getId()) {

            case R.id.btn_suivant:
                // The address arrives later in the callback. In edit mode every field is set there
                // before saving; in create mode the coordinates are set below straight away and
                // only the address is filled in afterwards.
                GetAddressFromGeoTask task = new GetAddressFromGeoTask(mActivity, initialLat, initialLon, new GetAddressFromGeoTask.GetListener() {

                    @Override
                    public void finish(final String result) {
                        Logger.d(getClass().getName(), "Address: " + result);

                        // Edit mode copies the point, altitude and address into the edited
                        // publication and pushes the update to the server.
                        if (mEditPublication != null) {

                            mEditPublication.setAddress(result);
                            mEditPublication.setLati("" + initialLat);
                            mEditPublication.setLongi("" + initialLon);
                            mEditPublication.setAltitude("" + altitude);
                            mEditPublication.setGeoLoc("true");

                            UpdatePublicationDoInBackground update = new UpdatePublicationDoInBackground(mActivity,
                                    mEditPublication,
                                    new UpdatePublicationDoInBackground.UpdateListener() {

                                        @Override
                                        public void finish(boolean result, Publications pub) {
                                            // Nothing happens on failure; on success an alert is
                                            // shown and its callback unwinds the screens.
                                            if (result) {
                                                showAlertEditPublication(new AlertListener() {

                                                    @Override
                                                    public void finish(boolean result) {
                                                        // Pops from the top of the back stack down to the
                                                        // EditListFragment entry, inclusive; for example
                                                        // with 5 entries and position 2 it pops entries 4, 3
                                                        // and 2, which is three pops.
                                                        int position = getIndex("EditListFragment");

                                                        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();

                                                        for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= position; i--) {
                                                            fragmentManager.popBackStack();
                                                        }

                                                        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                                                        ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
                                                        ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
                                                    }
                                                });
                                            }
                                        }
                                    },
                                    UpdatePublicationDoInBackground.TYPE_CARTE);

                            update.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } else {
                            // Create mode writes the address into the same draft object that step
                            // 3 already received and stores it again.
                            mPublications.setAddress(result);

                            ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(mPublications);
                        }
                    }
                });

                // Runs on the default serial executor, unlike the other tasks here, which use the
                // thread pool.
                task.execute();

                // Create mode does not wait for the address: it saves the coordinates now and
                // opens step 3 straight away.
                if (mEditPublication == null) {
                    mPublications.setLati("" + initialLat);
                    mPublications.setLongi("" + initialLon);
                    mPublications.setAltitude("" + altitude);
                    mPublications.setGeoLoc("true");

                    ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(mPublications);

                    FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                            .beginTransaction();
                    transaction.addToBackStack(null);
                    // Step 3 is added on top rather than replacing this screen, so going back
                    // returns here with the map intact.
                    transaction.add(R.id.content_frame, CreatePublicationStep3.getInstance(null, null, from), "CreatePublicationStep3")
                            .commit();
                }

                break;

            // The cancel view's listener is not set in this file.
            case R.id.cancel:
                this.onBackPress();
                break;
        }
    }

    /**
     * Reads the saved map choices, adds the parcel overlay if enabled, applies the map type, turns
     * on the map controls, centres the map and starts tracking the camera. A SecurityException
     * from location setup leads to the permission request; any other exception is only printed.
     */
    private void initMap() {

        try {
            // A missing MAP_TYPE becomes 2, which setupMapType turns into the satellite base map,
            // and the default is saved at once.
            int mapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
            if (mapType == -1) {
                mapType = 2;
                PreferenceUtils.saveInt("MAP_TYPE", 2, mActivity);
            }

            int mapGoogleType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);

            //recupre info parceling
            parceling = PreferenceUtils.getBoolean("MAP_PARACELING", true, mActivity);

            MapTypeDialog.switchParcOn = parceling;

            map.setMapType(mapGoogleType);

            // Added before setupMapType so that, with parceling and switchParcOn both true,
            // setupMapType sees the overlay already present and adds no second copy.
            if (parceling)
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));

            // Calling setupMapType with the stored type saves it again and brings the overlays in
            // line with it.
            setupMapType(mapType);

            map.getUiSettings()
                    .setZoomControlsEnabled(false);
            map.getUiSettings()
                    .setCompassEnabled(true);
            map.getUiSettings()
                    .setMyLocationButtonEnabled(false);
            map.getUiSettings()
                    .setZoomGesturesEnabled(true);
            map.getUiSettings()
                    .setAllGesturesEnabled(true);

            // Zoom buttons are wired here because they need the map.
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

            // Runs after the map is set up; its SecurityException is caught below.
            setupMyLocation();

            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition position) {
                    try {
                        Logger.d(getClass().getName(), "onCameraChange");

                        // Zoom is tracked on every event, including the first, so zoomControl
                        // always steps from the current level.
                        zoomLevel = position.zoom;

                        // The first event is skipped; every later event makes the map center the
                        // point that will be saved.
                        if (!initial) {
                            LatLng latlng = position.target;

                            initialLat = latlng.latitude;
                            initialLon = latlng.longitude;
                        } else {
                            initial = false;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Returning true consumes the click, so the map's own recentring does not run; the
            // camera moves only through the code below.
            map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

                @Override
                public boolean onMyLocationButtonClick() {
                    LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
                    if (manager != null) {
                        // Only the network provider is checked; when it is off, the dialog offers
                        // to open the system location settings instead of reading a position.
                        if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle(getString(R.string.app_name));
                            builder.setMessage(getString(R.string.settings_diabled))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivity(intent);
                                        }
                                    });
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            if (map != null) {
                                // Both permissions are needed before reading the map's location;
                                // if either is missing, permissions are requested instead.
                                if (checkPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) && checkPermission(mActivity,
                                        android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    try {
                                        // getMyLocation may be null before a first fix, in which
                                        // case nothing moves.
                                        if (map.getMyLocation() != null) {
                                            initialLat = map.getMyLocation()
                                                    .getLatitude();
                                            initialLon = map.getMyLocation()
                                                    .getLongitude();

                                            LatLng latLng = new LatLng(initialLat, initialLon);

                                            altitude = map.getMyLocation()
                                                    .getAltitude();

                                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                                        }
                                    } catch (Exception e) {
                                        Logger.d(getClass().getName(), "", e);
                                    }
                                } else {
                                    showPermissionDialog();
                                }
                            }
                        }
                    }
                    return true;
                }
            });

        } catch (SecurityException e) {
            showPermissionDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns on the my-location layer and chooses the starting point: first the stored metadata,
     * then the device location (which also sets altitude), and otherwise a fixed fallback point.
     * The camera then animates there at the current zoom.
     */
    @Override
    public void setupMyLocation() throws SecurityException {

        super.setupMyLocation();

        // Without location permission the my-location layer stays off and permission is requested;
        // the camera is still placed below.
        try {
            map.setMyLocationEnabled(true);
        } catch (SecurityException ex) {
            showPermissionDialog();
        }
        LatLng latLng = null;

        // Both strings must be non-empty; for example a latitude of "45.5" with an empty longitude
        // falls through to the device location. parseDouble throws on non-numeric text, and that
        // exception is not caught here.
        if (!TextUtils.isEmpty(metaDataLatitude) && !TextUtils.isEmpty(metaDataLongitude)) {
            double latitude = Double.parseDouble(metaDataLatitude);
            double longitude = Double.parseDouble(metaDataLongitude);

            latLng = new LatLng(latitude, longitude);
        } else {
            Location location = Utils.getCurrentLocation(mActivity);
            if (location != null) {
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
                altitude = location.getAltitude();
            }
        }

        if (latLng != null) {
            initialLat = latLng.latitude;
            initialLon = latLng.longitude;

        } else {
            // Fixed fallback coordinates used when neither metadata nor a device location is
            // available.
            initialLat = 48.85885890;
            initialLon = 2.34705990;
            latLng = new LatLng(initialLat, initialLon);
        }

        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
    }

    /**
     * Requests both location permissions, but only when fine location is missing; the answer
     * arrives at the activity's permission callback with request code 1008.
     */
    private void showPermissionDialog() {
        if (!checkPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION}, 1008);
        }
    }

    /**
     * Removes any fragment tagged "fragment_map" from the activity's fragment manager when this
     * view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mActivity.getSupportFragmentManager().findFragmentByTag("fragment_map") != null) {
            getFragmentManager()
                    .beginTransaction()
                    .remove(mActivity.getSupportFragmentManager().findFragmentByTag("fragment_map"))
                    .commit();
        }
    }

    /**
     * Steps the zoom by one level within the range 2 to 21; for example 17 becomes 18, while at 21
     * a zoom-in does nothing. It does nothing before the map is ready.
     */
    private void zoomControl(boolean value) {

        if (map == null) {
            return;
        }

        if (value) {
            if (zoomLevel < 21) {
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel + 1));
            }
        } else {
            if (zoomLevel > 2) {
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel - 1));
            }
        }
    }

    /**
     * Applies a map type code: 0 only toggles the parcel overlay; 1 to 4 pick the normal,
     * satellite, hybrid or terrain base map; 5 draws "geo" tiles on an empty base; 6 draws "parc"
     * tiles on an empty base. The code is saved to MAP_TYPE first, and the parcel flag is saved at
     * the end.
     */
    private void setupMapType(int type) {
        int oldMapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
        PreferenceUtils.saveInt("MAP_TYPE", type, mActivity);
        int googleMapNormal;
        switch (type) {
            case 0:
                // Syncs the parcel overlay with the dialog switch: it is removed when the switch
                // is off but the overlay is shown, and added when the switch is on, no overlay is
                // shown and no "parc" tiles are on the map.
                if (!MapTypeDialog.switchParcOn && parceling) {
                    mTileOverlayPC.remove();
                    mTileOverlayPC.clearTileCache();
                    parceling = false;
                } else if (MapTypeDialog.switchParcOn && !parceling && !tilingParc) {
                    mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                    parceling = true;
                }

                // Restores the previous MAP_TYPE, so code 0 is never kept as the stored type.
                PreferenceUtils.saveInt("MAP_TYPE", oldMapType, mActivity);
                break;
            case 1:
                // Drops both full tile layers, syncs the parcel overlay with the switch, then
                // saves and shows the normal base map.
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

                    if (!MapTypeDialog.switchParcOn && parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }

                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;
            case 2:
                // Same as code 1, but with the satellite base map.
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

                    if (!MapTypeDialog.switchParcOn && parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }

                    googleMapNormal = GoogleMap.MAP_TYPE_SATELLITE;
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", googleMapNormal, mActivity);
                    map.setMapType(googleMapNormal);
                }
                break;
            case 3:
                // Same as code 1, but with the hybrid base map.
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

                    if (!MapTypeDialog.switchParcOn && parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }


                    googleMapNormal = GoogleMap.MAP_TYPE_HYBRID;
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", googleMapNormal, mActivity);
                    map.setMapType(googleMapNormal);
                }
                break;
            case 4:
                // Same as code 1, but with the terrain base map.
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

                    if (!MapTypeDialog.switchParcOn && parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    } else if (MapTypeDialog.switchParcOn && !parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }

                    googleMapNormal = GoogleMap.MAP_TYPE_TERRAIN;
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", googleMapNormal, mActivity);
                    map.setMapType(googleMapNormal);
                }
                break;
            case 5:
                // Unlike codes 1 to 4, GOOGLE_MAP_TYPE is not saved here; the base map is emptied
                // and "geo" tiles are drawn at z-index -1.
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

                    if (!MapTypeDialog.switchParcOn && parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    } else if (MapTypeDialog.switchParcOn) {
                        if (!parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;
                        }
                        // z-index 1 keeps the parcel overlay above the "geo" tiles drawn at -1.
                        mTileOverlayPC.setZIndex(1);
                    }

                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    mTileOverlay.setZIndex(-1);
                    tiling = true;
                }
                break;
            case 6:
                //MODE PARCELLAIRE
                if (map != null) {

                    // Removes all three overlays, including the parcel one regardless of the
                    // switch, so parceling ends as false and false is saved below.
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

                    // The "parc" tiles replace the base map at z-index -1; GOOGLE_MAP_TYPE is not
                    // saved for this code.
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                    mTileOverlayParc.setZIndex(-1);
                    tilingParc = true;
                }
                break;
        }

        //savee info parceling
        PreferenceUtils.saveBoolean("MAP_PARACELING", parceling, mActivity);
    }

    /**
     * Hook that gates the map request in onCreateView; it always returns true here.
     */
    protected boolean readyToGo() {
        return true;
    }

    //place

    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(strUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            iStream = urlConnection.getInputStream();

            // The reader uses the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        } catch (Exception e) {
            Log.d("Exception", e.toString());
        } finally {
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
     * Fetches place autocomplete suggestions for the typed text in the background and passes the
     * raw JSON text to a new ParserTask.
     */
    private class PlacesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... place) {
            String data = "";

            String input = "";

            try {
                // The text is URL-encoded; for example "a b" becomes "a+b", giving
                // "input=a+b&types=geocode&sensor=false&" followed by the key.
                input = "input=" + URLEncoder.encode(place[0], "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            String types = "types=geocode";

            String sensor = "sensor=false";

            // key is appended as-is after the last "&", so it must already be in name=value form.
            String parameters = input + "&" + types + "&" + sensor + "&" + key;

            String output = "json";

            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/" + output + "?" + parameters;

            try {
                // Fetching the data from web service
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

            // Runs on the UI thread and always chains parsing, even when the download returned an
            // empty string.
            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{result});
        }
    }

    /**
     * Parses autocomplete JSON into rows of string maps and, back on the UI thread, installs them
     * as the search field's dropdown.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {

            List<HashMap<String, String>> places = null;

            PlaceJSONParser placeJsonParser = new PlaceJSONParser();


            try {
                // Empty or malformed text throws here; the exception is logged and places stays
                // null.
                jObject = new JSONObject(jsonData[0]);

                places = placeJsonParser.parse(jObject);

            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {

            // Shows each row's "description" value in the single text view of the built-in list
            // item.
            String[] from = new String[]{"description"};
            int[] to = new int[]{android.R.id.text1};

            // A null result or a detached fragment leaves the previous suggestions in place.
            if (result != null && getActivity() != null) {
                // Creating a SimpleAdapter for the AutoCompleteTextView
                SimpleAdapter adapter = new SimpleAdapter(getActivity(), result, android.R.layout.simple_list_item_1, from, to);

                // A new adapter replaces the previous one on every result, so the dropdown shows
                // only the latest list.
                search_editext.setAdapter(adapter);

                adapter.notifyDataSetChanged();
            }
        }
    }
}
