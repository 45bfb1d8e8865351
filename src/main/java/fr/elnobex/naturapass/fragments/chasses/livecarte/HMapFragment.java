/*
 * Puts a Google map from a child SupportMapFragment on screen and draws the hunt's meeting point
 * plus one marker for each publication with coordinates. Publications are loaded in a background
 * task, from the server when connected and from the wall's cache file otherwise, but only once
 * both the map and the hunt object are available: after the hunt is parsed, in onMapReady, or on
 * onResume, whichever finds both ready. Each marker keeps its publication id in its snippet, and
 * markerPublications maps that id back to the publication so a tap can open its detail screen. The
 * floating button and a long press start a new publication, and the live bar adds the wall or
 * discussion fragment on top.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The live map of a hunt in progress, opened from its push ("live"): the meeting point, the
 * user's position and the hunt's geolocated publications, refreshed each time the map comes
 * back. Its wall and its discussion open over it from the live bar; a publication is added where
 * the user stands, or at the map's centre on a long press.
 */
public class HMapFragment extends HMapBaseFragment implements OnMapReadyCallback {

    private final String TAG = getClass().getName();
    private View rootView;
    private GoogleMap map;
    private ProgressBar progressBar;
    /**
     * Rebuilt on every showMarkers call; holds only publications that got a marker.
     */
    private HashMap<String, Publications> markerPublications = new HashMap<>();
    /**
     * Set after the first centring on the meeting point so later refreshes keep the user's pan and
     * zoom.
     */
    private boolean isCameraPlaced = false;

    /**
     * Uses the same two keys that getLiveArguments passes on to the wall and discussion screens.
     */
    public static HMapFragment getInstance(MesLounges chasseObject, int chasseID) {
        Bundle args = new Bundle();
        args.putInt("chasseID", chasseID);
        args.putParcelable("chasseObject", chasseObject);
        HMapFragment fragment = new HMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hmap_layout, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        FloatingActionButton fabAddNew = (FloatingActionButton) rootView.findViewById(R.id.btn_add_new_publication);
        fabAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // loungeObject is null until the arguments are parsed, so taps before that are
                // ignored.
                if (loungeObject == null)
                    return;
                // The hunt id is stored as text under publication_hunt_ids before the creation
                // flow starts.
                PreferenceUtils.saveString("publication_hunt_ids", String.valueOf(loungeID), mActivity);
                // With a known position the new publication is placed there; without one the
                // creation flow starts with no coordinates.
                Location location = Utils.getCurrentLocation(mActivity);
                if (location != null)
                    addNewPublicationOnMap(location.getLatitude(), location.getLongitude(), NPConstants.FROM_MAP_LIVE);
                else
                    addNewPublication(NPConstants.FROM_MAP_LIVE);
            }
        });

        setupViews(rootView, true);
        setupMenuBarHMap(rootView, HMAP_MAP);

        if (getArguments() != null) {
            parseArguments(0, new GetObjectListener() {
                @Override
                public void onCompleted(String response) {
                    // A null response skips parsing; loungeObject may still be set from the
                    // arguments and is checked next.
                    if (response != null)
                        parseObject(0, response);
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        setupHeaderView(rootView, loungeObject);
                        // Covers the case where the map was ready first, since onMapReady skipped
                        // the load while loungeObject was null.
                        if (map != null)
                            loadPublications();
                    }
                }

                @Override
                public void onFailed(String error) {
                    showToast(error);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map is a child fragment in this layout; getMapAsync calls onMapReady later, so map
        // stays null until then.
        Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.mapFragment);
        ((SupportMapFragment) mapFragment).getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().hide();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(109);
        // Reloads on every resume once both the map and the hunt are known, so new or deleted
        // publications show up.
        if (map != null && loungeObject != null)
            loadPublications();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        try {
            // Throws SecurityException without location permission; it is logged and the map works
            // without the position layer.
            map.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            Logger.e(TAG, "", e);
        }
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The meeting marker has no snippet, so the lookup gives null and returning false
                // keeps the map's default handling, which shows its title.
                Publications post = markerPublications.get(marker.getSnippet());
                if (post == null)
                    return false;
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.add(R.id.content_frame, PostDetaiFragment.getInstance(post, null, loungeObject, NPConstants.FROM_MAP_LIVE, false), "DetailFragment");
                ft.addToBackStack(null);
                ft.commit();
                return true;
            }
        });
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                if (loungeObject == null)
                    return;
                PreferenceUtils.saveString("publication_hunt_ids", String.valueOf(loungeID), mActivity);
                // The pressed point is not used; the publication is placed at the camera target.
                addNewPublicationOnMap(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, NPConstants.FROM_MAP_LIVE);
            }
        });
        if (loungeObject != null)
            loadPublications();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown failures are only logged so they cannot break destruction.
        try {
            Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.mapFragment);
            if (mapFragment != null)
                getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
    }

    private void loadPublications() {
        // Connectivity is checked once at launch; it decides between the server request and the
        // cache file for this load.
        new GetPublicationsDoInBackground(ConnectivityUtils.isConnected(mActivity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The meeting point, then one marker per geolocated publication, keyed by its id. */
    private void showMarkers(Iterable<Publications> publications) {
        // Every marker, including the meeting point, is removed and drawn again from this load's
        // data.
        map.clear();
        markerPublications.clear();
        // Both meeting coordinates must be non-empty and parse as numbers; otherwise there is no
        // meeting marker and the camera is not moved.
        if (!TextUtils.isEmpty(loungeObject.getMeetingLat()) && !TextUtils.isEmpty(loungeObject.getMeetingLon())) {
            try {
                LatLng meeting = new LatLng(Double.parseDouble(loungeObject.getMeetingLat()), Double.parseDouble(loungeObject.getMeetingLon()));
                map.addMarker(new MarkerOptions().position(meeting).title(loungeObject.getLoungeName())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.chasse_marker_meeting)));
                if (!isCameraPlaced) {
                    // Zoom 15 on the meeting point, done only on the first load that has a valid
                    // meeting point.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(meeting, 15));
                    isCameraPlaced = true;
                }
            } catch (NumberFormatException e) {
                Logger.e(TAG, "", e);
            }
        }
        for (Publications post : publications) {
            // Publications without both coordinates get no marker, and unparseable ones are logged
            // and skipped.
            if (TextUtils.isEmpty(post.getLati()) || TextUtils.isEmpty(post.getLongi()))
                continue;
            try {
                LatLng position = new LatLng(Double.parseDouble(post.getLati()), Double.parseDouble(post.getLongi()));
                map.addMarker(new MarkerOptions().position(position).snippet(post.getPostId())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.chasse_marker_publication)));
                markerPublications.put(post.getPostId(), post);
            } catch (NumberFormatException e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    // ---------- The live bar: the wall and the discussion open over the map

    private Bundle getLiveArguments() {
        // "from" tells the opened screen that it came from the live map.
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putParcelable("chasseObject", loungeObject);
        args.putString("from", "HMapFragment");
        return args;
    }

    @Override
    protected void callLiveMurFragment() {
        if (loungeObject == null)
            return;
        LiveMurFragment fragment = new LiveMurFragment();
        fragment.setArguments(getLiveArguments());
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fragment, "LiveMurFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void callLiveDiscussionFragment() {
        if (loungeObject == null)
            return;
        HMapDiscussionFragment fragment = new HMapDiscussionFragment();
        fragment.setArguments(getLiveArguments());
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fragment, "HMapDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /** The hunt's publications, from the cache file of its wall when offline. */
    private class GetPublicationsDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private boolean isLoadFromServer;
        /**
         * Keyed by post id, so a repeated id keeps the last parsed entry; HashMap order does not
         * follow the server's order.
         */
        private HashMap<String, Publications> publications = new HashMap<>();

        GetPublicationsDoInBackground(boolean isLoadFromServer) {
            this.isLoadFromServer = isLoadFromServer;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            response = new WebResponse();
            // Preset to 400 so that offline with an empty cache, or after an exception,
            // onPostExecute leaves the old markers in place.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                if (isLoadFromServer) {
                    // Only the first page of up to 100 publications is requested.
                    response = BaseWebService.getInstance().get("v2/hunts/" + loungeID + "/publications?limit=100&offset=0");
                } else {
                    // The cache file name is formatted with loungeID and is the one kept for the
                    // hunt's wall.
                    response.content = loadCommonJsonFile(getString(R.string.chasse_mur_cache_file, loungeID));
                    if (!TextUtils.isEmpty(response.content))
                        response.code = 200;
                }
                switch (response.code) {
                    case 200:
                        JSONArray array = new JSONObject(response.content).getJSONArray("publications");
                        for (int i = 0; i < array.length(); i++) {
                            Publications pub = DataParseUtils.parsePublication(array.getJSONObject(i));
                            if (pub != null)
                                publications.put(pub.getPostId(), pub);
                        }
                        break;
                    // After a successful re-login the load runs again, and publications gathers
                    // entries from the retry.
                    case 401:
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    // Code 1000 shows the content as a toast; any other unlisted code is ignored.
                    case 1000:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task may finish after the fragment is detached; no view is touched then.
            if (!isAdded())
                return;
            progressBar.setVisibility(View.GONE);
            // Only a 200 redraws the markers; any other code leaves the map as it was.
            if (response.code == 200)
                showMarkers(publications.values());
        }
    }
}
