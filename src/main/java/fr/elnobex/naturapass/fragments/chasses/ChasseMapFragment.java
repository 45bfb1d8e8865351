/*
 * Shows one agenda on a map: a meeting-point marker plus one marker per publication that has
 * coordinates. The agenda object comes through parseArguments, whose callback may run later, and
 * the map comes through getMapAsync; each path checks that the other is present, so loadMapData
 * starts from whichever completes last. Publications come from the server when connected and from
 * the wall's cache file otherwise, and showMarkers rebuilds the markers, markerList and
 * mediaMapList from postList. The tab methods pop this fragment and push the chosen tab with the
 * same agenda arguments.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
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

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.carte.BaseMapFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map tab inside an agenda ("chasseID" or "chasseObject", "isAdmin"): its meeting point and its
 * geolocated publications; a marker opens the publication, a long press adds one at the centre.
 * It lies over the agenda's wall; the other tabs take its place.
 */
public class ChasseMapFragment extends BaseMapFragment implements OnMapReadyCallback {

    private final String TAG = getClass().getName();
    private View rootView;
    /**
     * Read from the arguments first, then replaced by the agenda's own access level once the
     * agenda object is known.
     */
    private boolean isAdmin = false;
    /**
     * Set when the view goes away so a load that finishes later does not touch the progress bar or
     * the map.
     */
    private boolean isDestroyed = false;
    private ArrayList<Publications> postList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chasse_map_layout, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        setupViews(rootView, true);
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            // The callback may run after this method returns; the header and tab highlight are
            // then set again with the agenda's real id and admin flag.
            parseArguments(0, new GetObjectListener() {
                @Override
                public void onCompleted(String response) {
                    // A non-null response is parsed with parseObject before loungeObject is
                    // checked.
                    if (response != null)
                        parseObject(0, response);
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        // Admin means the subscriber access equals ADMIN_ACCESS, overriding the
                        // "isAdmin" argument.
                        isAdmin = loungeObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;
                        handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
                        selectCarteTab();
                        // Loads now only if the map is already ready; otherwise onMapReady starts
                        // the load.
                        if (map != null)
                            loadMapData(true);
                    }
                }

                @Override
                public void onFailed(String error) {
                    showToast(error);
                }
            });
        }
        // Sets the header right away with whatever id and admin flag are known at this point.
        handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
        selectCarteTab();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.mapFragment);
        ((SupportMapFragment) mapFragment).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Markers are keyed by their snippet, the post id; the meeting marker's
                // AGENDA_MARKER snippet has no publication, so false leaves that click to the
                // map's default handling.
                Publications post = mediaMapList.get(marker.getSnippet());
                if (post == null)
                    return false;
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.add(R.id.content_frame, PostDetaiFragment.getInstance(post, null, loungeObject, NPConstants.FROM_CHASSE_MAP, false), "DetailFragment");
                ft.addToBackStack(null);
                ft.commit();
                return true;
            }
        });
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                // Adding is allowed for admins, or for anyone when the agenda's allowAdd is 1;
                // without an agenda object nothing happens.
                if (loungeObject == null || (!isAdmin && loungeObject.getAllowAdd() != 1))
                    return;
                // The agenda id is stored before the add flow starts, and the camera target is
                // used as the position.
                PreferenceUtils.saveString("publication_hunt_ids", String.valueOf(loungeID), mActivity);
                addNewPublicationOnMap(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, NPConstants.FROM_CHASSE_MAP);
            }
        });
        if (loungeObject != null)
            loadMapData(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.salon);
        // Reloads only when a publication was flagged as added; the load itself clears that flag,
        // so returning again does not reload.
        if (PreferenceManager.isPostMessageAdded(mActivity) && map != null && loungeObject != null)
            loadMapData(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isDestroyed = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Failures while removing the embedded map fragment are only logged.
        try {
            Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.mapFragment);
            if (mapFragment != null)
                getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
    }

    /** Removes the embedded map fragment, keeping the map it hands back, before a new map tab opens. */
    public void clearMapInstance() {
        try {
            Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.mapFragment);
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
            Logger.e(TAG, "", e);
        }
    }

    @Override
    protected void loadMapData(boolean isResetMapData) {
        // Skips the call while a load is running, so loads never overlap.
        if (isLoading)
            return;
        // Connectivity is checked once, at the start: connected means the server, otherwise the
        // cache file.
        new GetPublicationsDoInBackground(ConnectivityUtils.isConnected(mActivity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void selectCarteTab() {
        // Only the map tab's indicator is shown and only its label is coloured; every other tab is
        // greyed.
        v_agenda_mur_selected.setVisibility(View.INVISIBLE);
        v_agenda_carte_selected.setVisibility(View.VISIBLE);
        v_agenda_discussion_selected.setVisibility(View.INVISIBLE);
        v_agenda_invite_selected.setVisibility(View.INVISIBLE);
        v_agenda_info_selected.setVisibility(View.INVISIBLE);
        v_agenda_param_selected.setVisibility(View.INVISIBLE);
        tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
        tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
    }

    /** The meeting point first, then one marker per geolocated publication, keyed by its id. */
    private void showMarkers() {
        // Clears the map and both lookup maps first so repeated loads never stack duplicate
        // markers.
        map.clear();
        markerList.clear();
        mediaMapList.clear();
        // The meeting marker needs both coordinates; a value that does not parse as a number is
        // logged and the marker skipped.
        if (!TextUtils.isEmpty(loungeObject.getMeetingLat()) && !TextUtils.isEmpty(loungeObject.getMeetingLon())) {
            try {
                LatLng meeting = new LatLng(Double.parseDouble(loungeObject.getMeetingLat()), Double.parseDouble(loungeObject.getMeetingLon()));
                map.addMarker(new MarkerOptions().position(meeting).title(loungeObject.getLoungeName()).snippet(AGENDA_MARKER)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.chasse_marker_meeting)));
                // The camera centres on the meeting point at zoom 14, so without one the view
                // stays where it was.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(meeting, 14));
            } catch (NumberFormatException e) {
                Logger.e(TAG, "", e);
            }
        }
        for (Publications post : postList) {
            // Publications without coordinates get no marker.
            if (TextUtils.isEmpty(post.getLati()) || TextUtils.isEmpty(post.getLongi()))
                continue;
            try {
                LatLng position = new LatLng(Double.parseDouble(post.getLati()), Double.parseDouble(post.getLongi()));
                Marker marker = map.addMarker(new MarkerOptions().position(position).snippet(post.getPostId())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.chasse_marker_publication)));
                // Both maps use the post id as key, e.g. post "42" maps to its marker and its
                // publication; a repeated id overwrites the earlier entry.
                markerList.put(post.getPostId(), marker);
                mediaMapList.put(post.getPostId(), post);
            } catch (NumberFormatException e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    // ---------- Tabs inside the agenda

    private Bundle getChasseArguments() {
        // Every tab receives the same agenda id, object and admin flag, with "GroupMur" as origin.
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);
        return bundle;
    }

    @Override
    protected void showMurTab() {
        // This fragment lies over the wall, so popping it reveals the wall; a new wall is added
        // only when none is found under its tag.
        onBackPress();
        if (mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment") == null) {
            ChasseMurFragment fragment = new ChasseMurFragment();
            fragment.setArguments(getChasseArguments());
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content_frame, fragment, "ChasseMurFragment");
            ft.addToBackStack("ChasseMurFragment");
            ft.commit();
        }
    }

    @Override
    protected void showDiscussion() {
        openTab(new ChasseDiscussionFragment(), "ChasseDiscussionFragment");
    }

    @Override
    protected void showMembers() {
        // Admins get the members management screen, others the non-admin info screen.
        if (isAdmin)
            openTab(new ChasseMembersManagement(), "ChasseMembersManagement");
        else
            openTab(new ChasseNonAdminInfoFragment(), "ChasseNonAdminInfoFragment");
    }

    @Override
    protected void showInsideChasseSetting() {
        openTab(new ChasseSettings(), "ChasseSettings");
    }

    private void openTab(Fragment fragment, String tag) {
        // Pops this fragment first so the tab replaces the map rather than stacking over it.
        onBackPress();
        fragment.setArguments(getChasseArguments());
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fragment, tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    /** The agenda's publications, from the wall's cache file offline. */
    private class GetPublicationsDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private boolean isLoadFromServer;
        private ArrayList<Publications> tmpList = new ArrayList<>();

        GetPublicationsDoInBackground(boolean isLoadFromServer) {
            this.isLoadFromServer = isLoadFromServer;
        }

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the background step so loadMapData refuses a second load
            // meanwhile.
            isLoading = true;
            progressBar.setVisibility(View.VISIBLE);
            // Clears the added-publication flag that onResume checks.
            PreferenceManager.setPostMessageAdded(false, mActivity);
            response = new WebResponse();
            // Preset so an offline load with an empty or missing cache falls through the switch
            // and leaves the list empty.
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
                    // Fetches at most the first 100 publications, from offset 0.
                    response = BaseWebService.getInstance().get("v2/hunts/" + loungeID + "/publications?limit=100&offset=0");
                } else {
                    // The cache file name is the wall's cache resource formatted with the agenda
                    // id; any non-empty content is treated as a 200 response.
                    response.content = loadCommonJsonFile(getString(R.string.chasse_mur_cache_file, loungeID));
                    if (!TextUtils.isEmpty(response.content))
                        response.code = 200;
                }
                switch (response.code) {
                    case 200:
                        JSONArray publications = new JSONObject(response.content).getJSONArray("publications");
                        for (int i = 0; i < publications.length(); i++) {
                            Publications pub = DataParseUtils.parsePublication(publications.getJSONObject(i));
                            if (pub != null)
                                tmpList.add(pub);
                        }
                        break;
                    case 401:
                        // After a successful re-login the whole load repeats recursively, server
                        // or cache alike.
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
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
            // Reset before the isAdded check so later loads are not blocked even when this result
            // is dropped.
            isLoading = false;
            if (!isAdded() || isDestroyed)
                return;
            progressBar.setVisibility(View.GONE);
            postList.clear();
            postList.addAll(tmpList);
            // Runs even with an empty list, which clears the old markers and leaves only the
            // meeting point.
            showMarkers();
        }
    }
}
