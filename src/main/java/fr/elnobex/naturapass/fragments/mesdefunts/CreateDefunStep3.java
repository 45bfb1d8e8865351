/*
 * Shows the third step of creating or editing a deceased person's profile. The user positions a
 * Google map, and its camera centre becomes the grave's latitude and longitude. onCreate restores
 * the profil and keeps a snapshot in iniProfil, which cancel and back copy back into it.
 * onViewCreated waits for the map, wires the place search and the next button. Camera moves keep
 * initialLat/initialLon current, and the next button writes them into profil and sends it through
 * CreateUpdateDefunTask. The server reply then updates DefuntDB and GraveDB. Typing in the search
 * box chains PlacesTask into ParserTask to fill suggestions, while doSearchLocation geocodes the
 * text and moves the camera. setupMapType keeps three tile overlays in step with saved
 * preferences.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Cemetery;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.Sepulture;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.CreateUpdateDefunTask;
import fr.elnobex.naturapass.common.task.GetGeoFromAddressTask;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.database.GraveDB;
import fr.elnobex.naturapass.fragments.WorkaroundMapFragment;
import fr.elnobex.naturapass.fragments.carte.CacheTileProviderFactory;
import fr.elnobex.naturapass.fragments.carte.MapTypeDialog;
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
import java.util.Random;

import org.json.JSONObject;

/**
 * Members used here but not declared here, such as mActivity, roboto_condensed, checkPermission,
 * showToastNoNetwork, handleHeaderBotton and setupViews, come from DefunBaseFragment.
 */
public class CreateDefunStep3 extends DefunBaseFragment {

    /**
     * Factory method to start new Instance of the class
     */
    public static CreateDefunStep3 getInstance(DefuntProfil profile, int from) {
        // Profile and origin go into the arguments Bundle rather than fields, so onCreate can
        // still read them after the framework recreates the fragment.
        CreateDefunStep3 f = new CreateDefunStep3();
        Bundle args = new Bundle();
        args.putParcelable("profil", profile);
        args.putInt("from", from);
        f.setArguments(args);
        return f;
    }

    private ImageView imgsearch;
    private ImageView ivMyLocation, btn_zoom_in, btn_zoom_out;
    private RelativeLayout btnSuivant;
    private View rootView;
    private GoogleMap map;
    private PlaceAutoCompleteTextView search_editext;
    private InputMethodManager imm;
    /**
     * Point that the next button saves. setupMyLocation, the camera-change listener and the
     * my-location button listener all write it, and the last writer before the tap wins.
     */
    private double initialLat, initialLon;
    private double altitude;
    private WorkaroundMapFragment fragment1;
    /**
     * One entry of the search_map_keys array, picked at random in onViewCreated and appended to
     * every autocomplete query.
     */
    String key;
    private PlacesTask placesTask;
    private ParserTask parserTask;
    private DefuntProfil profil;
    /**
     * NPConstants.FROM_UPDATE_PROFIL selects the update flow and the update header; any other
     * value creates a new profile.
     */
    private int from = NPConstants.FROM_CREATE_PROFIL;
    protected final String TAG = "ViewMapFragment";
    /**
     * Lets the camera listener skip its first callback, so the coordinates placed by
     * setupMyLocation are not replaced straight away.
     */
    private boolean initial = true;
    /**
     * Mirrors the camera zoom through onCameraChange. The zoom buttons step from it and
     * re-centring reuses it; 17 applies until the first camera callback.
     */
    private float zoomLevel = 17f;
    /**
     * Each flag is meant to be true only while its overlay is on the map: tiling for mTileOverlay
     * ("geo"), parceling for mTileOverlayPC ("pc"), tilingParc for mTileOverlayParc ("parc").
     * setupMapType calls remove() on an overlay only when its flag is set.
     */
    private boolean tiling = false;
    private boolean parceling = false;
    private boolean tilingParc = false;
    private TileOverlay mTileOverlay;
    private TileOverlay mTileOverlayPC;
    private TileOverlay mTileOverlayParc;
    /**
     * Snapshot of profil taken in onCreate. onCancelClick and onBackPress copy it back, undoing
     * coordinates written by the next button or data copied in from the server.
     */
    private DefuntProfil iniProfil;
    /**
     * Cemetery coordinates kept as text. When both are non-empty, setupMyLocation centres on them
     * instead of the device position; the my-location button empties them.
     */
    private String metaDataLatitude;
    private String metaDataLongitude;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is preferred over arguments, so values restored after recreation win over
        // the ones given to getInstance.
        if (savedInstanceState != null) {
            profil = savedInstanceState.getParcelable("profil");
            from = savedInstanceState.getInt("from");
        } else {
            // Without arguments, profil stays null and from falls back to FROM_CREATE_PROFIL.
            profil = getArguments() != null ? (DefuntProfil) getArguments().getParcelable("profil") : null;
            from = getArguments() != null ? getArguments().getInt("from") : NPConstants.FROM_CREATE_PROFIL;
        }

        // Without a cemetery object, both metaData strings stay null, which setupMyLocation treats
        // like empty.
        if(profil!=null) {
            if(profil.getCemeteryObject() != null) {
                metaDataLatitude = String.valueOf(profil.getCemeteryObject().lat);
                metaDataLongitude = String.valueOf(profil.getCemeteryObject().lon);
            }
            // Created only once, then refilled by copy, so the snapshot always reflects profil as
            // it was when onCreate ran.
            if(iniProfil==null) {
                iniProfil = new DefuntProfil();
            }
            iniProfil.copy(profil);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current profil is saved, including coordinates already written by the next button,
        // not the iniProfil snapshot.
        outState.putParcelable("profil", profil);
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_defun_step3, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map lives in a child fragment declared in the layout, so it is found through the
        // child manager. The touch listener it needs is set with an empty body.
        if (fragment1 == null) {
            fragment1 = (WorkaroundMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            fragment1.setListener(new WorkaroundMapFragment.OnTouchListener() {
                @Override
                public void onTouch() {
                }
            });
        }
        if (fragment1 != null) {
            if(fragment1!=null) {
                // The map arrives asynchronously, so map stays null until onMapReady; the location
                // and zoom handlers check for null before using it.
                fragment1.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;
                        // All map setup, including the zoom button listeners, waits for this
                        // callback.
                        initMap();
                    }
                });
            }
        }


        String[] keys = getResources().getStringArray(R.array.search_map_keys);
        // nextInt(keys.length) yields an index from 0 to length-1; with three keys that is 0, 1 or
        // 2. An empty array would make nextInt throw.
        this.key = keys[new Random().nextInt(keys.length)];
        imgsearch = (ImageView) rootView.findViewById(R.id.ic_search);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        search_editext = (PlaceAutoCompleteTextView) rootView.findViewById(R.id.search_editext);
        ivMyLocation = (ImageView) rootView.findViewById(R.id.carte_ic_ressentrer);
        btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        btn_zoom_in = (ImageView) rootView.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = (ImageView) rootView.findViewById(R.id.btn_zoom_out);

        // A threshold of 1 lets suggestions appear after a single typed character.
        search_editext.setThreshold(1);
        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; other actions return false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                    doSearchLocation();
                    return true;
                }
                return false;
            }
        });

        imgsearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                doSearchLocation();
            }
        });
        search_editext.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including the text set when a suggestion is picked, starts a
                // separate PlacesTask on the thread pool. The field keeps only the latest; earlier
                // tasks keep running.
                placesTask = new PlacesTask();
                placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString());
            }
        });
        search_editext.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Picking a suggestion puts its text in the box, so doSearchLocation geocodes the
                // chosen description.
                imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                doSearchLocation();
            }
        });
        // The button is shown as selected from the start; nothing here checks that a position was
        // chosen before it is tapped.
        btnSuivant.setSelected(true);
        btnSuivant.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved position is the camera centre as last reported, not a separate marker,
                // so the user aims by panning the map.
                profil.setLat(initialLat);
                profil.setLon(initialLon);

                // 119: editing an existing profile, anything else creates a new one
                if (from != NPConstants.FROM_UPDATE_PROFIL) {
                    // Create flow. Without a connection only a toast is shown and nothing is sent
                    // or stored.
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new CreateUpdateDefunTask(mActivity, profil, new CreateUpdateDefunTask.CreateListener() {
                            @Override
                            public void finish(String result) {
                                try {
                                    // A "message" key with non-empty text is read as the server
                                    // reporting that the deceased already exists. That decides
                                    // below whether the profile is stored and the invite screen
                                    // opened.
                                    JSONObject object = new JSONObject(result);
                                    boolean defunExisted = false;
                                    if (object.has("message")) {
                                        String message = object.getString("message");
                                        if (!TextUtils.isEmpty(message)) {
                                            defunExisted = true;
                                        }
                                    }
                                    // The grave is stored only when "grave" is a JSON object. Its
                                    // coordinates arrive as strings and go through
                                    // Double.parseDouble; a bad number throws into the inner
                                    // catch, which skips the grave but still processes "defunt".
                                    if (object.has("grave")) {
                                        try {
                                            Object returnedGrave = object.get("grave");
                                            if (returnedGrave instanceof JSONObject) {
                                                JSONObject graveObject = (JSONObject) returnedGrave;
                                                Sepulture grave = new Sepulture();
                                                if (graveObject.has("id")) {
                                                    grave.setId(graveObject.getString("id"));
                                                }
                                                if (graveObject.has("latofgrave")) {
                                                    grave.setLat(Double.parseDouble(graveObject.getString("latofgrave")));
                                                }
                                                if (graveObject.has("longofgrave")) {
                                                    grave.setLon(Double.parseDouble(graveObject.getString("longofgrave")));
                                                }

                                                if (graveObject.has("cimeteryId")) {
                                                    grave.setCemeteryId(graveObject.getString("cimeteryId"));
                                                }
                                                // Only the create flow stamps the grave with the
                                                // current user id before adding it locally.
                                                grave.setUserId(PreferenceManager.getIntegerUserId(mActivity));
                                                GraveDB.getInstance().add(grave);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    if (object.has("defunt")) {
                                        DefuntProfil newProfile = DataParseUtils.parseDefuntProfile(object.getJSONObject("defunt"));
                                        if (newProfile != null) {
                                            // A genuinely new profile is added to DefuntDB, and
                                            // InviteToDefuntFragment is pushed onto content_frame
                                            // with a back-stack entry. Two preference values then
                                            // record the new id and a new-profile flag for other
                                            // screens.
                                            if (!defunExisted) {
                                                DefuntDB.getInstance().add(newProfile);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("defuntID", newProfile.getId());
                                                bundle.putInt("from", NPConstants.FROM_CREATE_PROFIL);
                                                Fragment frag = new InviteToDefuntFragment();
                                                frag.setArguments(bundle);
                                                FragmentManager fm = mActivity.getSupportFragmentManager();
                                                FragmentTransaction ft = fm.beginTransaction();
                                                ft.add(R.id.content_frame, frag, "InviteToDefuntFragment");
                                                ft.addToBackStack(null);
                                                ft.commit();
                                                PreferenceUtils.saveString("jumptodefunt", newProfile.getId(), mActivity);
                                                PreferenceUtils.saveBoolean("new_defunt", true, mActivity);
                                            } else {
                                                // For an existing profile, nothing is added locally;
                                                // the returned profile is handed to
                                                // showExistedDialog.
                                                showExistedDialog(newProfile);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    // Malformed JSON or a missing field ends here: the error is
                                    // only printed and the user gets no message.
                                    ex.printStackTrace();
                                }
                            }
                        }, CreateUpdateDefunTask.TYPE_CREATE).execute();
                    } else {
                        showToastNoNetwork();
                    }

                } else {
                    // Update flow, sent with TYPE_UPDATE_CEMENTERY. As in create, being offline
                    // only shows a toast.
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new CreateUpdateDefunTask(mActivity, profil, new CreateUpdateDefunTask.CreateListener() {
                            @Override
                            public void finish(String result) {
                                // An empty reply is ignored, leaving local data and the screen
                                // unchanged.
                                if (!TextUtils.isEmpty(result)) {
                                    try {
                                        JSONObject object = new JSONObject(result);
                                        DefuntProfil newProfile = null;
                                        if (object.has("defunt")) {
                                            // The returned profile replaces the stored one and is
                                            // copied into profil. The screen then returns to
                                            // EditMesDefuntFragment, and update_defunt is set for
                                            // the next screen.
                                            newProfile = DataParseUtils.parseDefuntProfile(object.getJSONObject("defunt"));
                                            DefuntDB.getInstance().update(newProfile);
                                            profil.copy(newProfile);
                                            mActivity.returnFragmentByName("EditMesDefuntFragment");
                                            PreferenceUtils.saveBoolean("update_defunt", true, mActivity);
                                        }
                                        // Same grave parsing as the create flow, but the row is
                                        // updated rather than added and no user id is set.
                                        if (object.has("grave")) {
                                            try {
                                                Object returnedGrave = object.get("grave");
                                                if (returnedGrave instanceof JSONObject) {
                                                    JSONObject graveObject = (JSONObject) returnedGrave;
                                                    Sepulture grave = new Sepulture();
                                                    if (graveObject.has("id")) {
                                                        grave.setId(graveObject.getString("id"));
                                                    }
                                                    if (graveObject.has("latofgrave")) {
                                                        grave.setLat(Double.parseDouble(graveObject.getString("latofgrave")));
                                                    }
                                                    if (graveObject.has("longofgrave")) {
                                                        grave.setLon(Double.parseDouble(graveObject.getString("longofgrave")));
                                                    }

                                                    if (graveObject.has("cimeteryId")) {
                                                        grave.setCemeteryId(graveObject.getString("cimeteryId"));
                                                    }
                                                    GraveDB.getInstance().update(grave);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        } else {
                                            // When the reply has a profile but no grave, the local
                                            // grave row is rebuilt from profil's cemetery id,
                                            // grave id and the coordinates just set. For example,
                                            // a centre of 45.1, 5.7 is stored as the grave's
                                            // lat/lon.
                                            if (newProfile != null) {
                                                Sepulture grave = new Sepulture();
                                                Cemetery cemetery = profil.getCemeteryObject();
                                                if (cemetery != null) {
                                                    grave.setCemeteryId(cemetery.id);
                                                }
                                                grave.setId(profil.getGraveId());
                                                grave.setLat(profil.getLat());
                                                grave.setLon(profil.getLon());
                                                GraveDB.getInstance().update(grave);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }, CreateUpdateDefunTask.TYPE_UPDATE_CEMENTERY).execute();
                    } else {
                        showToastNoNetwork();
                    }
                }
            }
        });
        ivMyLocation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map == null) {
                    return;
                }
                // Clearing the cemetery coordinates makes setupMyLocation use the device position,
                // and later re-centres do too.
                metaDataLatitude = "";
                metaDataLongitude = "";
                setupMyLocation();
            }
        });

        // Passes true only in update mode, so the shared header shows its edit form.
        handleHeaderBotton(rootView, from == NPConstants.FROM_UPDATE_PROFIL);
        setupViews(rootView, roboto_condensed);
    }


    private void initMap() {
        try {
            // On first use MAP_TYPE is missing (-1), so 2 is stored and applied, giving the
            // satellite branch of setupMapType.
            int mapTypeSaved = PreferenceUtils.getInt("MAP_TYPE", -1,
                mActivity);
            if (mapTypeSaved == -1) {
                PreferenceUtils.saveInt("MAP_TYPE", 2, mActivity);
                mapTypeSaved = 2;
            }
            // The saved Google map type is applied before setupMapType, which then sets it again
            // for types 1–4 or replaces it with MAP_TYPE_NONE for 5 and 6.
            int mapTypeGoogleSaved = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE,
                mActivity);
            // Parcel display defaults to on. The static MapTypeDialog.switchParcOn is set to
            // match, because setupMapType decides from that shared value.
            parceling = PreferenceUtils.getBoolean("MAP_PARACELING", true, mActivity);
            MapTypeDialog.switchParcOn = parceling;
            map.setMapType(mapTypeGoogleSaved);
            // Adding the "pc" overlay here sets up the flag before setupMapType runs. Because
            // parceling is already true, the branches that add the overlay only when !parceling do
            // not add a second copy.
            if (parceling) {
                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
            }
            setupMapType(mapTypeSaved);
            // The built-in zoom and my-location buttons are turned off; the layout's own buttons
            // take their place.
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);

            // Zoom listeners are attached only after the map exists, so tapping before onMapReady
            // does nothing.
            btn_zoom_in.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomControl(true);
                }
            });

            btn_zoom_out.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomControl(false);
                }
            });

            // Places the camera and stores the starting coordinates before the camera listener is
            // registered.
            setupMyLocation();
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                    try {
                        Logger.d(getClass().getName(), "onCameraChange");
                        // zoomLevel is updated on every callback, including the skipped first one,
                        // so the zoom buttons step from the real current zoom.
                        zoomLevel = position.zoom;

                        // The first callback is ignored for position. Every later one copies the
                        // camera target, so panning, searching and re-centring all change the
                        // point that will be saved.
                        if (!initial) {
                            LatLng centre = position.target;
                            initialLat = centre.latitude;
                            initialLon = centre.longitude;
                        } else {
                            initial = false;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager != null) {
                        // Only the network provider is checked. When it is off, a dialog offers to
                        // open the system location settings.
                        boolean providerEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        if (!providerEnabled) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle(getString(R.string.app_name));
                            builder.setMessage(getString(R.string.settings_diabled)).setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivity(intent);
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
                                // Both coarse and fine permission are required before reading the
                                // map's own location; otherwise permission is requested.
                                boolean permitedLocation = checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                                        && checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
                                if (!permitedLocation) {
                                    showPermissionDialog();
                                } else {
                                    try {
                                        // getMyLocation can be null before the first fix, in which
                                        // case the camera is left where it is.
                                        if (map.getMyLocation() != null) {
                                            initialLat = map.getMyLocation().getLatitude();
                                            initialLon = map.getMyLocation().getLongitude();
                                            LatLng latLong = new LatLng(initialLat, initialLon);
                                            altitude = map.getMyLocation().getAltitude();
                                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLong, zoomLevel));
                                        }
                                    } catch (Exception e) {
                                        Logger.d(getClass().getName(), "", e);
                                    }
                                }
                            }
                        }
                    }
                    // Returning true marks the click as handled, so the map's default re-centring
                    // does not also run.
                    return true;
                }
            });
        } catch (SecurityException ex) {
            showPermissionDialog();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setupMyLocation() throws SecurityException {
        // The base class's location setup runs before this override enables the layer and moves
        // the camera.
        super.setupMyLocation();
        // Without location permission the my-location layer stays off and permission is requested;
        // the camera is still placed below.
        try {
            map.setMyLocationEnabled(true);
        } catch (SecurityException ex) {
            showPermissionDialog();
        }

        LatLng latLong = null;
        // Priority is cemetery coordinates, then the device's current location, then a fixed
        // default point. The camera therefore always gets a target.
        if(!TextUtils.isEmpty(metaDataLatitude) && !TextUtils.isEmpty(metaDataLongitude)) {
            latLong = new LatLng(Double.parseDouble(metaDataLatitude), Double.parseDouble(metaDataLongitude));
        } else {
            Location location = Utils.getCurrentLocation(mActivity);
            if (location != null) {
                latLong = new LatLng(location.getLatitude(), location.getLongitude());
                // Altitude is taken only from a real fix, not from cemetery coordinates or the
                // default point.
                altitude = location.getAltitude();
            }
        }

        if (latLong != null) {
            initialLat = latLong.latitude;
            initialLon = latLong.longitude;
        } else {
            initialLat = 48.8588589;
            initialLon = 2.3470599;
            latLong = new LatLng(initialLat, initialLon);
        }

        // Reuses the current zoomLevel, 17 on first display, so re-centring keeps the user's zoom.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLong, zoomLevel));
    }

    private void showPermissionDialog() {
        // Only fine location is checked, but both coarse and fine are requested. Android delivers
        // the answer to the permission result callback with request code 1008.
        boolean permission = checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (!permission) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest
                    .permission.ACCESS_FINE_LOCATION}, 1008);
        }
    }

    private void setupMapType(int type) {
        // The previous MAP_TYPE is read before overwriting, because case 0 puts it back.
        int prevMapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
        PreferenceUtils.saveInt("MAP_TYPE", type, mActivity);

        // 0 toggles only the "pc" overlay; 1 to 4 select the Google types normal, satellite,
        // hybrid and terrain; 5 draws "geo" tiles and 6 draws "parc" tiles, both over an empty
        // base map.
        switch (type) {

            // parcel overlay toggle only, the stored map type is kept
            case 0:
                // Case 0 changes nothing but the "pc" overlay. Unlike the other cases, it does not
                // add it while the "parc" layer is showing.
                if (!MapTypeDialog.switchParcOn) {
                    if (parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    }
                } else {
                    if (MapTypeDialog.switchParcOn && !parceling && !tilingParc) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(new CacheTileProviderFactory(
                                "pc", mActivity)));
                        parceling = true;
                    }
                }
                // Restores the earlier MAP_TYPE so 0 is never kept as the stored type. For
                // example, 3 stays stored after a parcel toggle.
                PreferenceUtils.saveInt("MAP_TYPE", prevMapType, mActivity);
                break;

            case 1:
                if (map != null) {
                    // Switching to a Google base type first removes the "geo" and "parc" layers
                    // and clears their tile caches, so they do not hide the base map.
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
                    // The "pc" overlay follows switchParcOn: it is removed when the switch is off,
                    // and added only if not already present.
                    if (!MapTypeDialog.switchParcOn) {
                        if (parceling) {
                            mTileOverlayPC.remove();
                            mTileOverlayPC.clearTileCache();
                            parceling = false;
                        }
                    } else {
                        if (MapTypeDialog.switchParcOn && !parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                .tileProvider(new CacheTileProviderFactory(
                                    "pc", mActivity)));
                            parceling = true;
                        }
                    }
                    // The chosen Google type is saved as GOOGLE_MAP_TYPE, so the next initMap
                    // starts with it.
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL,
                        mActivity);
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
                        if (MapTypeDialog.switchParcOn && !parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                .tileProvider(new CacheTileProviderFactory(
                                    "pc", mActivity)));
                            parceling = true;
                        }
                    }
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE,
                        mActivity);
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
                        if (MapTypeDialog.switchParcOn && !parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                .tileProvider(new CacheTileProviderFactory(
                                    "pc", mActivity)));
                            parceling = true;
                        }
                    }
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID,
                        mActivity);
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
                        if (MapTypeDialog.switchParcOn && !parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                .tileProvider(new CacheTileProviderFactory(
                                    "pc", mActivity)));
                            parceling = true;
                        }
                    }
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_TERRAIN,
                        mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
                break;

            // "geo" tiles drawn over an empty base map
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
                    if (!MapTypeDialog.switchParcOn) {
                        if (parceling) {
                            mTileOverlayPC.remove();
                            mTileOverlayPC.clearTileCache();
                            parceling = false;
                        }
                    } else {
                        // When parcels are on, the "pc" overlay gets z-index 1, above the "geo"
                        // layer added below at -1, so parcels draw over it.
                        if (MapTypeDialog.switchParcOn) {
                            if (!parceling) {
                                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                    .tileProvider(new CacheTileProviderFactory(
                                        "pc", mActivity)));
                                parceling = true;
                            }
                            mTileOverlayPC.setZIndex(1f);
                        }
                    }
                    // With an empty base map, the "geo" tiles at z-index -1 are the only
                    // background.
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(new CacheTileProviderFactory(
                            "geo", mActivity)));
                    mTileOverlay.setZIndex(-1f);
                    tiling = true;
                }
                break;

            // "parc" tiles drawn over an empty base map
            case 6:
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    // Case 6 removes the "pc" overlay whatever the switch says, leaving only the
                    // "parc" tiles. parceling is therefore saved as false below.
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
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);

                    mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(new CacheTileProviderFactory(
                            "parc", mActivity)));
                    mTileOverlayParc.setZIndex(-1f);
                    tilingParc = true;
                }
                break;
        }
        // The final parceling state is saved for every type, so initMap restores it next time;
        // after case 6 the "pc" overlay starts off.
        PreferenceUtils.saveBoolean("MAP_PARACELING", parceling, mActivity);

    }

    private void zoomControl(boolean isZoomPlus) {
        // Does nothing until the map is ready.
        if (map == null)
            return;
        if (isZoomPlus) {
            // Zoom is kept between 2 and 21 in steps of one. From 17, plus animates to 18; at 21
            // plus and at 2 minus do nothing. A fractional level such as 20.5 can still step to
            // 21.5.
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
     * Do search location and move the map camera to it
     */
    private void doSearchLocation() {
        // Text is trimmed but not checked for emptiness; an empty query goes to
        // GetGeoFromAddressTask as is.
        String location = search_editext.getText().toString().trim();

        if (ConnectivityUtils.isConnected(mActivity)) {
            GetGeoFromAddressTask task = new GetGeoFromAddressTask(location, mActivity, new GetGeoFromAddressTask.GetListener() {
                @Override
                public void finish(LatLng pos) {
                    // A null position means geocoding failed, and only a toast is shown.
                    if (pos == null) {
                        Toast.makeText(mActivity, R.string.location_not_found, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // clear() removes every overlay, so each layer whose flag is still set is
                    // re-added with new objects; otherwise the fields would point at removed
                    // overlays.
                    map.clear();
                    if (tiling) {
                        mTileOverlay = map.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(new CacheTileProviderFactory(
                                "geo", mActivity)));
                        mTileOverlay.setZIndex(-1f);
                    }

                    if (tilingParc) {
                        mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(new CacheTileProviderFactory(
                                "parc", mActivity)));
                        mTileOverlayParc.setZIndex(-1f);
                    }
                    if (parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(new CacheTileProviderFactory(
                                "pc", mActivity)));
                    }
                    // A fixed zoom of 16 is used. The camera change it causes moves
                    // initialLat/initialLon to the found place.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 16));
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
    }

    private String downloadUrl(String strUrl) throws IOException {
        // Stays empty unless the whole body is read, so any failure returns "", not partial text.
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
            // Lines are joined without separators, which JSON parsing tolerates.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        } catch (Exception e) {
            // Errors are only logged, so callers cannot tell a failed request from an empty reply.
            Log.d("Exception", e.toString());
        } finally {
            // Cleanup runs on success and on failure. close() can itself throw, which is why the
            // method declares IOException.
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
     * A class, to download Places from the Places autocomplete webservice
     */
    private class PlacesTask extends AsyncTask<String, Void, String> {

        /**
         * Builds the autocomplete query: the typed text URL-encoded as UTF-8 (for example "Saint
         * Malo" becomes Saint+Malo), restricted to cities in France, French language, then "&" and
         * the chosen key entry.
         */
        @Override
        protected String doInBackground(String... place) {
            // For storing data from web service

            String data = "";

            String input = "";

            try {
                // If encoding fails, input stays empty and the request is sent without an input
                // parameter.
                input = "input=" + URLEncoder.encode(place[0], "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            // place type to be searched
            String types = "&types=(cities)";
            String components = "&components=country:fr";
            String language = "&language=fr";

            // Sensor disabled
            String sensor = "&sensor=false";

            // Building the parameters to the web service
            String parameters = input + types + components + language + sensor + "&" + key;

            // Output format
            String output = "json";

            // Building the url to the web service
            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/" + output + "?" + parameters;

            try {
                // Fetching the data from we service
                data = downloadUrl(url);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            // Any error produces "", passed on to the parser unchanged.
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Parsing is chained from here, so it starts only after the download finished.
            parserTask = new ParserTask();

            // Invokes the thread for parsing the JSON data
            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }


    /**
     * A class to parse the autocomplete places in non-ui thread
     */
    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

        /**
         * Root of the last reply, kept on the task instance only.
         */
        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {

            List<HashMap<String, String>> places = null;

            PlaceJSONParser placeJsonParser = new PlaceJSONParser();

            try {
                // An empty or malformed reply makes the JSONObject constructor throw; the catch
                // leaves places null.
                jObject = new JSONObject(jsonData[0]);

                // Getting the parsed data as a List construct
                places = placeJsonParser.parse(jObject);

            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {

            // This local from shadows the fragment's from field. It only names the "description"
            // key that the adapter copies into text1 of each row.
            String[] from = new String[]{"description"};
            int[] to = new int[]{android.R.id.text1};

            // Creating a SimpleAdapter for the AutoCompleteTextView
            if (result != null && getActivity() != null) {
                SimpleAdapter adapter = new SimpleAdapter(getActivity(), result, android.R.layout.simple_list_item_1, from, to);

                // Setting the adapter
                search_editext.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The map child fragment is removed with commitAllowingStateLoss, since by onDestroy the
        // state may already have been saved and a plain commit would throw.
        super.onDestroy();
        // The map fragment is looked up in and removed through the child manager.
        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);

        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onCancelClick() {
        // After the base cancel handling, profil is reset from the snapshot, so coordinates or
        // server data written during this step are undone.
        super.onCancelClick();
        if(iniProfil!=null) {
            // A null profil is replaced by a new object before copying, so the snapshot is still
            // applied.
            if(profil == null) {
                profil = new DefuntProfil();
            }
            profil.copy(iniProfil);
        }
    }

    @Override
    public void onBackPress() {
        // Back navigation reverts profil from the same snapshot that cancel uses.
        super.onBackPress();
        if(iniProfil!=null) {
            if(profil == null) {
                profil = new DefuntProfil();
            }
            profil.copy(iniProfil);
        }
    }
}
