/*
 * Lets the user pick the point on a map that a report will be attached to, and then either update
 * a publication being edited or start a new draft. When the map is ready, initMap configures it
 * and setupMyLocation chooses the first centre. After that, every camera change writes the map
 * centre into initialLat and initialLon, which the next button reverse-geocodes into an address.
 * The search box runs two chained background tasks: PlacesTask fetches autocomplete JSON, and
 * ParserTask turns it into list rows for the dropdown. Submitting a search geocodes the typed text
 * and moves the camera there. Map-type choices are stored in preferences, and setupMapType adds or
 * removes the cached tile overlays to match.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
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
import fr.elnobex.naturapass.bean.BaseMapPoint;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetAddressFromGeoTask;
import fr.elnobex.naturapass.common.task.GetGeoFromAddressTask;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.WorkaroundMapFragment;
import fr.elnobex.naturapass.fragments.carte.CacheTileProviderFactory;
import fr.elnobex.naturapass.fragments.carte.CarteAdressFavoriteFragment;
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
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * Only the cancel and next buttons send their clicks to this class's onClick; every other control
 * gets its own anonymous listener.
 */
public class CarteFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout btnBack;
    private RelativeLayout btnCancel;
    private RelativeLayout btnSuivant;
    private PlaceAutoCompleteTextView search_editext;
    private InputMethodManager imm;
    private ImageView imgsearch;
    private TextView txt_btn_suivant;
    private ImageView ivMapType;
    private ImageView ivMyLocation;
    private ImageView btn_zoom_in;
    private ImageView btn_zoom_out;
    private ImageView layout_address_favorite;

    private GoogleMap map;
    private RelativeLayout cancel;
    private RelativeLayout next;
    private TextView tvNext;
    private TextView tvCancel;
    /**
     * Starts true. The first camera-change callback only records the zoom and clears the flag, so
     * it leaves initialLat and initialLon as they were. Each later callback copies the camera
     * target into them.
     */
    private boolean initial = true;
    /**
     * Records where the user came from. It is restored from arguments or saved state and passed on
     * to MapTypeDialog.
     */
    private int from = NPConstants.FROM_MUR;
    /**
     * The current camera zoom, starting at 17. onCameraChange refreshes it, and the zoom buttons
     * and every re-centring animation read it.
     */
    private float zoomLevel = 17;

    // Parsing process
    private ParserTask parserTask;

    /**
     * One entry from the search_map_keys resource array. It is appended unencoded to the end of
     * each Places autocomplete query string.
     */
    String key;

    /**
     * The child map fragment declared in the layout. onCreateView looks it up only while this
     * field is null.
     */
    private WorkaroundMapFragment fragment1;

    /**
     * The application-wide draft publication. It is read only when no publication is being edited,
     * to seed the starting coordinates.
     */
    private Publications mPublications;
    /**
     * Overlay built from the "geo" tile provider, added only by map type 5. The tiling flag tracks
     * it.
     */
    private TileOverlay mTileOverlay;
    /**
     * Overlay built from the "pc" tile provider. It is shown while MapTypeDialog.switchParcOn is
     * set, and the parceling flag tracks it.
     */
    private TileOverlay mTileOverlayPC;
    /**
     * Overlay built from the "parc" tile provider, added only by map type 6. The tilingParc flag
     * tracks it.
     */
    private TileOverlay mTileOverlayParc;

    private PlacesTask placesTask;

    /**
     * Each flag becomes true when its overlay is added and false when that overlay is removed.
     * setupMapType checks the flag before calling remove or adding the overlay again.
     */
    private boolean tiling = false;
    private boolean parceling = false;
    private boolean tilingParc = false;
    /**
     * The point that will be saved. setupMyLocation, camera changes, the my-location actions and a
     * returning favourite address all write it; the next button reads it.
     */
    private double initialLat;
    private double initialLon;
    /**
     * Coordinates as text, taken from the edited publication or the draft. When both are
     * non-empty, setupMyLocation centres on them instead of on the device position.
     */
    private String metaDataLatitude;
    private String metaDataLongitude;
    /**
     * Taken only from a device location fix. If no fix was read, it keeps its default of 0.0,
     * which is then written into the edited publication as "0.0".
     */
    private double altitude;
    /**
     * When non-null, the fragment is in edit mode: the next button updates this publication
     * instead of creating a new one.
     */
    private Publications mEditPublication;

    /**
     * Stores both values under the "from" and "post" keys, which onCreate reads back.
     */
    public static CarteFragment createInstance(Publications mEditPublication , int from){
        Bundle args = new Bundle();
        args.putInt("from",from);
        args.putParcelable("post", mEditPublication);
        CarteFragment mCarteFragment = new CarteFragment();
        mCarteFragment.setArguments(args);
        return mCarteFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so a recreated fragment keeps the values
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            mEditPublication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
        } else {
            // With no arguments at all, the fragment is not editing and the origin falls back to
            // FROM_MUR.
            mEditPublication = getArguments() != null
                    ? (Publications) getArguments().getParcelable("post")
                    : null;
            from = getArguments() != null
                    ? getArguments().getInt("from",NPConstants.FROM_MUR)
                    : NPConstants.FROM_MUR;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as the arguments, so both branches of onCreate read the values the
        // same way.
        outState.putParcelable("post", mEditPublication);
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.pub_carte, container, false);

        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
        btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        search_editext = (PlaceAutoCompleteTextView) rootView.findViewById(R.id.search_editext);
        imgsearch = (ImageView) rootView.findViewById(R.id.imgsearch);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        txt_btn_suivant = (TextView) rootView.findViewById(R.id.txt_btn_suivant);
        ivMapType = (ImageView) rootView.findViewById(R.id.hybrid_map_button);
        ivMyLocation = (ImageView) rootView.findViewById(R.id.carte_ic_ressentrer);
        btn_zoom_in = (ImageView) rootView.findViewById(R.id.btn_zoom_in);
        btn_zoom_out = (ImageView) rootView.findViewById(R.id.btn_zoom_out);
        layout_address_favorite = (ImageView) rootView.findViewById(R.id.layout_address_favorite);

        cancel = (RelativeLayout) rootView.findViewById(R.id.cancel);
        next = (RelativeLayout) rootView.findViewById(R.id.next);
        tvNext = (TextView) rootView.findViewById(R.id.tv_next);
        tvCancel = (TextView) rootView.findViewById(R.id.tv_cancel);
        // The typeface field is shared through BaseFragment. It is loaded from assets only once
        // and then reused.
        if (roboto_condensed == null) {
            roboto_condensed = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Condensed.ttf");
        }
        tvNext.setTypeface(roboto_condensed);
        tvCancel.setTypeface(roboto_condensed);

        // Pick one of the configured search keys at random
        String[] amazingMapsArray = getResources().getStringArray(R.array.search_map_keys);
        Random generator = new Random();
        // nextInt(length) returns a value from 0 to length - 1. With an empty array it throws
        // IllegalArgumentException.
        int rand = generator.nextInt(amazingMapsArray.length);

        key = amazingMapsArray[rand];

        cancel.setOnClickListener(this);
        next.setOnClickListener(this);

        // In edit mode the starting point comes from the publication and the next label shows the
        // upper-cased valider text. Otherwise the draft supplies the point. A null draft leaves
        // both strings null, so setupMyLocation falls back to the device location.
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

        if (fragment1 == null) {
            // The touch listener has an empty body, so touches on the map fragment trigger nothing
            // here.
            fragment1 = ((WorkaroundMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
            fragment1.setListener(new WorkaroundMapFragment.OnTouchListener() {
                @Override
                public void onTouch() {
                }
            });
        }
        // readyToGo returns true in this class, so the map is requested whenever fragment1 was
        // found. The map field stays null until onMapReady runs, and that is the only place
        // initMap is called.
        if ((readyToGo()) && fragment1 != null) {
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

        // A threshold of 1 lets the dropdown open after a single typed character.
        search_editext.setThreshold(1);
        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed. Any other action returns false,
                // so the default handling still happens.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                    doSearchLocation();
                    return true;
                }
                return false;
            }
        });
        imgsearch.setOnClickListener(new View.OnClickListener() {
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
                // Every edit starts a fresh PlacesTask on the thread pool, so several requests can
                // be in flight at once. Whichever ParserTask finishes last sets the adapter.
                placesTask = new PlacesTask();
                placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString());
            }
        });
        // Choosing a suggestion geocodes whatever text the box holds after the selection.
        search_editext.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
                doSearchLocation();
            }
        });
        // Opens the favourite-address list on top of this screen. The chosen address comes back
        // through the activity's favourite fields, which onResume reads.
        layout_address_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager mgr = mActivity.getSupportFragmentManager();
                FragmentTransaction trans = mgr.beginTransaction();
                trans.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                Bundle args = new Bundle();
                args.putBoolean("isSelectAddress", true);
                args.putInt("from", NPConstants.FROM_MUR);
                CarteAdressFavoriteFragment add_fragment = new CarteAdressFavoriteFragment();
                add_fragment.setArguments(args);

                trans.add(R.id.content_frame, add_fragment, "CarteAdressFavoriteFragment");
                trans.addToBackStack("CarteAdressFavoriteFragment");
                trans.commit();
            }
        });

        checkWifiEnableorNot();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        setToolbarBackgroundTitle(R.drawable.mur_toobar_bg, R.string.make_signalment);
        // The favourite coordinates are set by the address picker. If the map exists, the camera
        // moves there and the point becomes the chosen one. The fields are then reset to empty
        // strings so the same move does not repeat on the next resume, even when the map was still
        // null.
        if ((!TextUtils.isEmpty(mActivity.getmFavoriteLat())) && (!TextUtils.isEmpty(mActivity.getmFavoriteLng()))) {
            if (map != null) {
                // Move the camera to the favorite address
                try {
                    // Text that is not a number makes Double.valueOf throw. The catch below logs
                    // it, and the camera and the chosen point stay unchanged.
                    initialLat = Double.valueOf(mActivity.getmFavoriteLat());
                    initialLon = Double.valueOf(mActivity.getmFavoriteLng());
                    LatLng latLng = new LatLng(initialLat, initialLon);
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mActivity.setFavoriteAddress("", "");
        }
    }

    private void doSearchLocation() {
        // An empty box still sends an empty address to the geocoding task.
        String addr = search_editext.getText().toString().trim();
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetGeoFromAddressTask(addr, mActivity, new GetGeoFromAddressTask.GetListener() {
                @Override
                public void finish(LatLng location) {
                    // A null location means the geocoder found nothing, so only a toast is shown
                    // and the camera stays where it is.
                    if (location == null) {
                        // not found:
                        Toast.makeText(mActivity, R.string.location_not_found, Toast.LENGTH_SHORT).show();
                    } else {
                        // if location retrieved:

                        // suppression des signes
                        map.clear();
                        // The search always zooms to a fixed 16, not to zoomLevel. The resulting
                        // camera change then updates zoomLevel and the chosen point.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16f));
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                onBackPress();
                break;
            // Shows a progress dialog and reverse-geocodes the current initialLat and initialLon.
            // This task runs with execute(), unlike the other tasks here, which use the thread
            // pool.
            case R.id.next:
                showProgressDialog(true, true);

                // get address
                new GetAddressFromGeoTask(mActivity, initialLat, initialLon, new GetAddressFromGeoTask.GetListener() {
                    @Override
                    public void finish(String address) {
                        showProgressDialog(false);
                        Logger.d(getClass().getName(), "Address: " + address);
                        // Coordinates become strings by concatenation, so 48.5 gives "48.5". The
                        // update task then sends the edited publication with geoLoc set to "true".
                        if (mEditPublication != null) {
                            mEditPublication.setAddress(address);
                            mEditPublication.setLati(initialLat + "");
                            mEditPublication.setLongi(initialLon + "");
                            mEditPublication.setAltitude(altitude + "");
                            mEditPublication.setGeoLoc("true");
                            new UpdatePublicationDoInBackground(mActivity, mEditPublication, new UpdatePublicationDoInBackground.UpdateListener() {
                                @Override
                                public void finish(boolean result, Publications mPublications) {
                                    // Only a successful update shows the alert. On failure, the
                                    // progress dialog is hidden and the screen stays as it is.
                                    if (result) {
                                        showAlertEditPublication(new AlertListener() {
                                            @Override
                                            public void finish(boolean affirm) {
                                                // Pops one entry per iteration, from the top down to
                                                // the EditListFragment index inclusive. For example,
                                                // with 5 entries and an index of 2, entries 4, 3 and
                                                // 2 are popped, three calls in all.
                                                int indexEditListFragment = getIndex("EditListFragment");

                                                FragmentManager manager = mActivity
                                                        .getSupportFragmentManager();
                                                for (int i = manager.getBackStackEntryCount() - 1; i >= indexEditListFragment; i--) {
                                                    manager.popBackStack();
                                                }
                                                ((NaturapassApplication) mActivity.getApplicationContext())
                                                        .setShowAlertExist(-1);
                                                ((NaturapassApplication) mActivity.getApplicationContext())
                                                        .setmEditPublications(null);
                                                ((NaturapassApplication) mActivity.getApplicationContext())
                                                        .setPublications(null);
                                            }
                                        });
                                    }
                                }
                            }, UpdatePublicationDoInBackground.TYPE_CARTE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // Copies the chosen point into the string fields so that
                            // createPublicationEntry stores it on the new draft.
                            metaDataLatitude = Double.toString(initialLat);
                            metaDataLongitude = Double.toString(initialLon);
                            createPublicationEntry(address);

                            // Adds the next step on top of this fragment and records it on the
                            // back stack, so going back returns to this map.
                            FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.add(R.id.content_frame, SignalStep3Fragment.getInstance(null, NPConstants.FROM_MUR), "SignalStep3Fragment").commit();
                        }
                    }
                }).execute();
                break;
        }
    }

    private void initMap() {
        try {
            // The first run stores map type 2. The stored Google base type defaults to satellite
            // and is applied before setupMapType rebuilds the overlays for the stored map type.
            int currentType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
            if (currentType == -1) {
                currentType = 2;
                PreferenceUtils.saveInt("MAP_TYPE", currentType, mActivity);
            }
            int googleMapType = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
            map.setMapType(googleMapType);
            setupMapType(currentType);
            // Hides the built-in zoom and my-location buttons. The btn_zoom_in and btn_zoom_out
            // images handle zoom instead.
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);

            // setting onClickListener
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

            // Without location permission setupMyLocation leaves the my-location layer off and opens
            // the permission request; the listeners after this call are still installed.
            setupMyLocation();
            // Keeps zoomLevel and the chosen point in step with the camera. After the first
            // callback, the map centre is what the next button will save.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    try {
                        Logger.d(getClass().getName(),"onCameraChange");
                        zoomLevel = cameraPosition.zoom;
                        if (!initial) {
                            LatLng latLng = cameraPosition.target;
                            initialLat = latLng.latitude;
                            initialLon = latLng.longitude;
                        } else {
                            initial = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager != null) {
                        // Only the network provider is checked. If it is off, a dialog offers to
                        // open the system location settings instead of moving the camera.
                        boolean gspEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        if (!gspEnabled) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle(getString(R.string.app_name));
                            builder.setMessage(getString(R.string.settings_diabled)).setCancelable(false).setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivity(myIntent);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        else{
                            if (map != null) {
                                // If either location permission is missing, the permission request
                                // is made and the camera is not moved.
                                if (!checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                                        || !checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    showPermissionDialog();
                                } else {
                                    try {
                                        // getMyLocation is null until the my-location layer has a
                                        // fix. In that case nothing moves and the chosen point
                                        // keeps its value.
                                        if (map != null  && map.getMyLocation() != null) {
                                            initialLat = map.getMyLocation().getLatitude();
                                            initialLon = map.getMyLocation().getLongitude();
                                            LatLng latLng = new LatLng(initialLat, initialLon);
                                            altitude = map.getMyLocation().getAltitude();
                                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                                        }
                                    }
                                    catch (Exception e){
                                        Logger.d(getClass().getName(), "", e);
                                    }

                                }
                            }
                        }
                    }
                    // Returning true marks the click as handled, so the map does not run its own
                    // centring as well.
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
     * Always true in this class.
     */
    protected boolean readyToGo() {
        return true;
    }

    /**
     * The centre is picked in this order: the stored text coordinates, then the device's current
     * location, then a fixed fallback coordinate. The map is animated to that point at zoomLevel.
     * Text that is not a number makes parseDouble throw; this method is called inside initMap's
     * try, so the listeners after the call are then not installed.
     */
    @Override
    public void setupMyLocation() throws SecurityException {
        super.setupMyLocation();
        try {
            // A SecurityException here only requests permission. The centring below still runs,
            // with the location layer left off.
            map.setMyLocationEnabled(true);
        } catch (SecurityException ex) {
            showPermissionDialog();
        }
        LatLng latLng = null;
        if (!TextUtils.isEmpty(metaDataLatitude) && !TextUtils.isEmpty(metaDataLongitude)) {
            latLng = new LatLng(Double.parseDouble(metaDataLatitude), Double.parseDouble(metaDataLongitude));
        } else {
            Location currentLoc = Utils.getCurrentLocation(mActivity);
            if (currentLoc != null) {
                latLng = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
                // Altitude is recorded only when the device position is used, not when stored
                // coordinates are used.
                altitude = currentLoc.getAltitude();
            }
        }
        if (latLng != null) {
            initialLat = latLng.latitude;
            initialLon = latLng.longitude;
        } else {
            // Fixed fallback coordinate, used when there are no stored coordinates and no device
            // location.
            initialLat = 48.8588589;
            initialLon = 2.3470599;
            latLng = new LatLng(initialLat, initialLon);
        }
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));

    }

    /**
     * The request is made only when fine location is missing, and it always asks for both
     * permissions. The number 1008 is the request code that comes back with the permission result.
     */
    private void showPermissionDialog() {
        if (!checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1008);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // If a fragment tagged "fragment_map" is still attached to the activity's manager, it is
        // removed when this view is destroyed.
        if (mActivity.getSupportFragmentManager().findFragmentByTag("fragment_map") != null) {
            getFragmentManager().beginTransaction().remove(mActivity.getSupportFragmentManager().findFragmentByTag("fragment_map")).commit();
        }
    }

    /**
     * Reads the whole response body as one string. Any exception while connecting or reading is
     * logged, and the method then returns the empty string unless reading had already finished.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting to url
            urlConnection.connect();
            // Reading data from url
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();
            String line;
            // readLine strips the line breaks, so the lines are joined with no separator. JSON
            // still parses this way because line breaks are only whitespace in it.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();

        } catch (Exception e) {
            Log.d("Exception", e.toString());
        } finally {
            iStream.close();
            urlConnection.disconnect();
        }
        return data;
    }

    // Fetches all places from GooglePlaces AutoComplete Web Service
    private class PlacesTask extends AsyncTask<String, Void, String> {

        /**
         * Builds the autocomplete query from the URL-encoded input, types=geocode, sensor=false
         * and the raw key. For example, "Le Mans" becomes input=Le+Mans.
         */
        @Override
        protected String doInBackground(String... place) {
            // For storing data from web service
            String data = "";

            String input = "";

            try {
                // UTF-8 is always supported by the Java platform, so this catch is not expected to
                // run. If it did, the query would have no input parameter.
                input = "input=" + URLEncoder.encode(place[0], "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            // place type to be searched
            String types = "types=geocode";

            // Sensor enabled
            String sensor = "sensor=false";

            // Building the parameters to the web service
            String parameters = input + "&" + types + "&" + sensor + '&' + key;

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
            return data;
        }

        /**
         * Runs on the UI thread and passes the raw response, which may be empty, to a new
         * ParserTask.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Creating ParserTask
            parserTask = new ParserTask();

            // Starting Parsing the JSON string returned by Web Service
            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    /**
     * A class to parse the Google Places in JSON format
     */
    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

        /**
         * Holds the last parsed response. Only doInBackground reads or writes it.
         */
        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {

            List<HashMap<String, String>> places = null;

            PlaceJSONParser placeJsonParser = new PlaceJSONParser();

            try {
                jObject = new JSONObject(jsonData[0]);

                /** Getting the parsed data as a List construct */
                places = placeJsonParser.parse(jObject);

            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {

            // This local array hides the field of the same name. It maps each row's "description"
            // value to the single text view of the built-in list item.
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

    /**
     * Zooms one step from the last recorded zoomLevel, inside the range 2 to 21. For example, 17
     * zooms in to 18, 21 cannot zoom in, and 20.5 zooms in to 21.5.
     */
    private void zoomControl(boolean zoomIn) {
        if (map == null)
            return;
        if (zoomIn) {
            if (zoomLevel < 21)
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel + 1));
        } else {
            if (zoomLevel > 2)
                map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel - 1));
        }

    }

    /**
     * Checks the same conditions as the my-location listener in initMap. When the network provider
     * is on, permission is granted and a fix exists, it moves the camera to the device and records
     * the point and altitude.
     */
    private void showMyLocation() {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            boolean gspEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gspEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.settings_diabled)).setCancelable(false).setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(myIntent);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else{
                if (map != null) {
                    if (!checkPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                            || !checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showPermissionDialog();
                    } else {
                        try {
                            if (map.getMyLocation() != null) {
                                initialLat = map.getMyLocation().getLatitude();
                                initialLon = map.getMyLocation().getLongitude();
                                LatLng latLng = new LatLng(initialLat, initialLon);
                                altitude = map.getMyLocation().getAltitude();
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

    }

    /**
     * The dialog receives the origin, whether the "pc" overlay is showing, and the stored map type
     * (-1 if none). Whatever the user selects goes to setupMapType.
     */
    private void showMapType() {
        new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
            @Override
            public void onSelected(int type) {
                setupMapType(type);
            }
        }, from, parceling, PreferenceUtils.getInt("MAP_TYPE", -1, mActivity)).show();
    }

    /**
     * Types 1 to 4 remove the "geo" and "parc" overlays, match the "pc" overlay to
     * MapTypeDialog.switchParcOn, and set and store the Google base map type. Type 5 hides the
     * base map and shows the "geo" tiles. Type 6 hides the base map and shows only the "parc"
     * tiles. Any other value is only saved.
     */
    private void setupMapType(int type) {
        // The previous value is read before it is overwritten so that case 0 can restore it. For
        // example, with 3 stored, calling with 0 saves 0 and then writes 3 back.
        int currentType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
        PreferenceUtils.saveInt("MAP_TYPE", type, mActivity);
        switch (type) {
            case 0:
                // Type 0 only toggles the "pc" overlay and leaves the base map and the other
                // overlays untouched.
                if (!MapTypeDialog.switchParcOn) {
                    if (parceling) {
                        mTileOverlayPC.remove();
                        mTileOverlayPC.clearTileCache();
                        parceling = false;
                    }
                } else {
                    // While the "parc" tiles of type 6 are showing, type 0 does not add the "pc"
                    // overlay.
                    if (MapTypeDialog.switchParcOn && !parceling && !tilingParc) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                        parceling = true;
                    }
                }
                PreferenceUtils.saveInt("MAP_TYPE", currentType, mActivity);
                break;
            case 1:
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
                                    .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;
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
                        if (MapTypeDialog.switchParcOn && !parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                    .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;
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
                        if (MapTypeDialog.switchParcOn && !parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                    .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;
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
                        if (MapTypeDialog.switchParcOn && !parceling) {
                            mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                    .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                            parceling = true;
                        }
                    }
                    PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_TERRAIN, mActivity);
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
                break;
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
                        if (MapTypeDialog.switchParcOn) {
                            if (!parceling) {
                                mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions()
                                        .tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                                parceling = true;
                            }
                            // A z-index of 1 draws the "pc" tiles above the "geo" tiles, which are
                            // at -1.
                            mTileOverlayPC.setZIndex(1);
                        }
                    }
                    // MAP_TYPE_NONE hides the Google base tiles so that only the overlays are
                    // visible. Types 5 and 6 do not update GOOGLE_MAP_TYPE, so initMap first
                    // applies the last stored base type and then switches to none.
                    map.setMapType(GoogleMap.MAP_TYPE_NONE);
                    mTileOverlay = map.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                    mTileOverlay.setZIndex(-1);
                    tiling = true;
                }
                break;
            case 6:
                if (map != null) {
                    if (tiling) {
                        mTileOverlay.remove();
                        mTileOverlay.clearTileCache();
                        tiling = false;
                    }
                    // Type 6 removes the "pc" overlay whatever the state of switchParcOn and does
                    // not add it back.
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
                            .tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                    mTileOverlayParc.setZIndex(-1);
                    tilingParc = true;
                }
                break;
        }
        // Stores whether the "pc" overlay is showing after every switch, including switches to
        // unknown types.
        PreferenceUtils.saveBoolean("MAP_PARACELING", parceling, mActivity);
    }

    /**
     * Builds a new draft that is geolocated, has the current date and the signed-in owner from
     * preferences, and is of type signalement. Each coordinate is copied only when its text is
     * non-empty. The draft replaces the application's current draft before it is returned.
     */
    private Publications createPublicationEntry(String address) {
        Publications mPublications = new Publications();
        mPublications.setGeoLoc("true");
        if (!TextUtils.isEmpty(metaDataLatitude)) {
            mPublications.setLati(metaDataLatitude);
        }
        if (!TextUtils.isEmpty(metaDataLongitude)) {
            mPublications.setLongi(metaDataLongitude);
        }
        mPublications.setCreated(DateUtils.getCurrentFrDateTime());
        mPublications.setOwnerId(PreferenceManager.getUserId(mActivity));
        mPublications.setOwnerFirstName(PreferenceManager.getFirstName(mActivity));
        mPublications.setOwnerLastName(PreferenceManager.getLastName(mActivity));
        mPublications.setOwnerProfilePicture(PreferenceManager.getProfilePhoto(mActivity));
        mPublications.setAddress(address);
        mPublications.setType(BaseMapPoint.TYPE_SIGNALEMENT);
        ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(mPublications);
        return mPublications;
    }
}
