/*
 * Collects an agenda's meeting point on a Google map and then sends the agenda to the server from
 * an AsyncTask. The point comes from a geocoded search or a long press. onMapReady,
 * setMeetingPoint and the task share one marker and the point held by the application. The
 * continue button acts only after setMeetingPoint has selected it. PostLoungeDoInBackground builds
 * a JSON body under "lounge", sends it with PUT for an existing agenda or POST for a new one, and
 * stores the answer. It then returns to the edit screen or opens the invitations.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetAddressFromGeoTask;
import fr.elnobex.naturapass.common.task.GetGeoFromAddressTask;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Last step of an agenda's creation, its meeting point: an address searched or a long press on
 * the map. The agenda is then created with what the earlier steps gathered (its photo sent
 * after), in the group whose agenda started the creation, and its invitations follow. Opened for
 * an existing agenda ("chasseObject"), it only moves the meeting point.
 */
public class CreateChasseFragmentStep4 extends CreateChasseBaseFragment implements OnMapReadyCallback {

    private final String TAG = getClass().getName();
    private EditText address_edt;
    private TextView latlng_tv;
    private RelativeLayout btn_suivant;
    /**
     * Null until onMapReady runs; setMeetingPoint needs it, which is why the search callback
     * checks it before marking a point.
     */
    private GoogleMap map;
    /**
     * The one meeting marker of this screen; setMeetingPoint removes the previous marker before
     * adding a new one, so at most one shows.
     */
    private Marker meetingMarker;

    /**
     * Values of the earlier steps, filled from the arguments; they are sent only when a new agenda
     * is created, while an edit sends the fields of the agenda object itself.
     */
    private String name = "", description = "", photo = "", meetDate = "", endDate = "";
    /**
     * Defaults kept when the arguments lack these keys: access 2 and every permission flag 1, the
     * same numbers given as fallbacks to getInt below.
     */
    private int access = 2;
    private int allow_add_pub = 1, allow_show_pub = 1, allow_add_discussion = 1, allow_show_discussion = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_step4_layout, container, false);
        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        TextView continue_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        ImageView btn_search = (ImageView) rootView.findViewById(R.id.btn_search);
        address_edt = (EditText) rootView.findViewById(R.id.address_edt);
        latlng_tv = (TextView) rootView.findViewById(R.id.latlng_tv);
        btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        // With no arguments the field defaults stand and loungeObject is left as the base class
        // holds it.
        if (getArguments() != null) {
            name = getArguments().getString("name");
            description = getArguments().getString("description");
            photo = getArguments().getString("photo");
            access = getArguments().getInt("access", 2);
            meetDate = getArguments().getString("meetingDate");
            endDate = getArguments().getString("endDate");
            allow_add_pub = getArguments().getInt("allow_add_pub", 1);
            allow_show_pub = getArguments().getInt("allow_show_pub", 1);
            allow_add_discussion = getArguments().getInt("allow_add_discussion", 1);
            allow_show_discussion = getArguments().getInt("allow_show_discussion", 1);
            loungeObject = getArguments().getParcelable("chasseObject");
        }
        // An existing agenda: its id later builds the PUT URL, and its saved address fills the
        // field unless empty or the literal text "null".
        if (loungeObject != null) {
            loungeID = loungeObject.getLoungeId();
            continue_tv.setText(R.string.valider);
            if (!TextUtils.isEmpty(loungeObject.getMeetingAddress()) && !loungeObject.getMeetingAddress().equals("null"))
                address_edt.setText(loungeObject.getMeetingAddress());
        }

        // The search icon and the keyboard's search action below run the same geocoding.
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAddress();
            }
        });
        address_edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, so their default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchAddress();
                    return true;
                }
                return false;
            }
        });
        btn_suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only setMeetingPoint selects the button, so nothing is posted until a meeting
                // point exists.
                if (!btn_suivant.isSelected())
                    return;
                // Without a connection only a toast shows; the task runs on the thread pool
                // executor.
                if (ConnectivityUtils.isConnected(mActivity))
                    new PostLoungeDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    showToastNoNetwork();
            }
        });

        // True when loungeID is positive, which in this method is set only from an existing
        // agenda's object.
        handleHeaderBotton(rootView, loungeID > 0);
        setupViews(rootView, true);
        etape_title_tv.setTypeface(helevita_bold);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map is a child fragment of this layout; getMapAsync calls onMapReady later, and map
        // stays null until then.
        Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.mapFragment);
        ((SupportMapFragment) mapFragment).getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
    }

    /**
     * The point chosen earlier in this creation first, then the agenda's own point, then where the
     * user stands.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // A long press clears the typed text first, so the reverse-geocoded address of the new
        // point can fill the empty field.
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                address_edt.setText("");
                setMeetingPoint(point, true);
            }
        });
        // The point the application holds wins; the agenda's stored coordinates are parsed only
        // when the application holds none.
        LatLng point = getApplication().getCurrentLocation();
        if (point == null && loungeObject != null && !TextUtils.isEmpty(loungeObject.getMeetingLat()) && !TextUtils.isEmpty(loungeObject.getMeetingLon())) {
            try {
                // A coordinate that is not a number is logged and point stays null, so the device
                // location is tried instead.
                point = new LatLng(Double.parseDouble(loungeObject.getMeetingLat()), Double.parseDouble(loungeObject.getMeetingLon()));
            } catch (NumberFormatException e) {
                Logger.e(TAG, "", e);
            }
        }
        if (point != null) {
            // A restored point is not reverse-geocoded, so a typed or saved address is kept.
            setMeetingPoint(point, false);
        } else {
            // The device location only moves the camera to zoom 14: no marker is set and the
            // continue button stays unselected until the user picks a point.
            Location location = Utils.getCurrentLocation(mActivity);
            if (location != null)
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 14));
        }
    }

    private NaturapassApplication getApplication() {
        return (NaturapassApplication) mActivity.getApplicationContext();
    }

    /** Marks the meeting point, kept by the application while the creation goes on. */
    private void setMeetingPoint(LatLng point, boolean findAddress) {
        // Stored in the application first, so PostLoungeDoInBackground and a later onMapReady read
        // this same point.
        getApplication().setCurrentLocation(point);
        if (meetingMarker != null)
            meetingMarker.remove();
        // Needs map set; every caller runs after onMapReady assigned it (long press, onMapReady
        // itself, or the search callback that checks it).
        meetingMarker = map.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.chasse_marker_meeting)));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 14));
        // Raw doubles, e.g. point (45.76, 4.83) shows "Lat. 45.76 Long. 4.83".
        latlng_tv.setText("Lat. " + point.latitude + " Long. " + point.longitude);
        btn_suivant.setSelected(true);
        // Only a long press asks for an address; a searched point already has its text.
        if (findAddress && ConnectivityUtils.isConnected(mActivity)) {
            new GetAddressFromGeoTask(mActivity, point.latitude, point.longitude, new GetAddressFromGeoTask.GetListener() {
                @Override
                public void finish(String address) {
                    // Written only if the fragment is still attached and the field still empty, so
                    // text typed while the lookup ran is not overwritten.
                    if (isAdded() && !TextUtils.isEmpty(address) && TextUtils.isEmpty(address_edt.getText()))
                        address_edt.setText(address);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void searchAddress() {
        // Trimmed; a blank field returns at once without any message.
        String address = address_edt.getText().toString().trim();
        if (TextUtils.isEmpty(address))
            return;
        // The keyboard is hidden before the network check, so it closes even when the search
        // cannot run.
        hideKeyboard();
        if (!ConnectivityUtils.isConnected(mActivity)) {
            showToastNoNetwork();
            return;
        }
        new GetGeoFromAddressTask(address, mActivity, new GetGeoFromAddressTask.GetListener() {
            @Override
            public void finish(LatLng latLng) {
                // The answer may arrive after the fragment left or before the map is ready; it is
                // then dropped.
                if (!isAdded() || map == null)
                    return;
                // A found point is marked without reverse geocoding, keeping the text that was
                // searched.
                if (latLng == null)
                    showToast(R.string.location_not_found);
                else
                    setMeetingPoint(latLng, false);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showInvitation() {
        Bundle bundle = new Bundle();
        // After creation this is the id saveLounge took from the POST answer.
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "CreateChasseFragmentStep4");
        ChasseInvitationFragment fragment = new ChasseInvitationFragment();
        fragment.setArguments(bundle);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // Added over the content frame and put on the back stack, so back returns to this step.
        ft.add(R.id.content_frame, fragment, "ChasseInvitationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /** Creates the agenda, or for an existing one sends it back with its new meeting point. */
    private class PostLoungeDoInBackground extends AsyncTask<Void, String, Void> {
        private WebResponse response;
        private LatLng point;
        private String address;

        @Override
        protected void onPreExecute() {
            // Preset to 400 so that a request throwing before response is assigned leaves
            // onPostExecute on this screen.
            response = new WebResponse();
            response.code = 400;
            // Point and address are read here on the UI thread, before doInBackground uses them;
            // the point is the one setMeetingPoint stored.
            point = getApplication().getCurrentLocation();
            address = address_edt.getText().toString().trim();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Messages published from the background, such as a failed photo upload, show only
            // while the fragment is attached.
            if (isAdded())
                showToast(values[0]);
        }

        public void getWebserviceDetails() {
            try {
                // The body sent is {"lounge":{...}} with "geolocation" "1" and coordinates as
                // strings, e.g. latitude 45.76 becomes "45.76".
                JSONObject lounge = new JSONObject();
                JSONObject meetingAddress = new JSONObject();
                meetingAddress.put("address", address);
                meetingAddress.put("latitude", String.valueOf(point.latitude));
                meetingAddress.put("longitude", String.valueOf(point.longitude));
                lounge.put("geolocation", "1");
                lounge.put("meetingAddress", meetingAddress);

                // Editing: each field comes from the agenda object; its dates are parsed with
                // sdf_input, formatted with sdf_output and converted to France time, then all goes
                // by PUT to lounges_url/loungeID.
                if (loungeObject != null) {
                    lounge.put("name", loungeObject.getLoungeName());
                    lounge.put("description", loungeObject.getDescription());
                    lounge.put("access", loungeObject.getAccess() + "");
                    Date meeting = DateUtils.sdf_input.parse(loungeObject.getMeetingDate());
                    Date end = DateUtils.sdf_input.parse(loungeObject.getEndDate());
                    lounge.put("meetingDate", DateUtils.convertLocalToFranceTime(DateUtils.sdf_output.format(meeting)));
                    lounge.put("endDate", DateUtils.convertLocalToFranceTime(DateUtils.sdf_output.format(end)));
                    lounge.put("allow_add", loungeObject.getAllowAdd() + "");
                    lounge.put("allow_show", loungeObject.getAllowshow() + "");
                    lounge.put("allow_add_chat", loungeObject.getAllowAddChat() + "");
                    lounge.put("allow_show_chat", loungeObject.getAllowshowChat() + "");
                    response = BaseWebService.getInstance().put(getString(R.string.lounges_url) + "/" + loungeID, new JSONObject().put("lounge", lounge).toString());
                } else {
                    // Creating: the earlier steps' values are sent as they came, dates included,
                    // numbers as strings, e.g. access 2 becomes "2".
                    lounge.put("name", name);
                    lounge.put("description", description);
                    lounge.put("access", access + "");
                    lounge.put("meetingDate", meetDate);
                    lounge.put("endDate", endDate);
                    lounge.put("allow_add", allow_add_pub + "");
                    lounge.put("allow_show", allow_show_pub + "");
                    lounge.put("allow_add_chat", allow_add_discussion + "");
                    lounge.put("allow_show_chat", allow_show_discussion + "");
                    // Created from a group's agenda: the agenda goes in that group
                    int groupId = PreferenceUtils.getInt("group_id", 0, mActivity);
                    // A stored group_id of 0, or none, adds no "groups"; e.g. 7 sends
                    // "groups":[7].
                    if (groupId > 0)
                        lounge.put("groups", new JSONArray().put(groupId));
                    response = BaseWebService.getInstance().post(getString(R.string.lounges_url), new JSONObject().put("lounge", lounge).toString());
                }

                // Only 200 counts as success; any other code leaves onPostExecute on this screen.
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        saveLounge(new JSONObject(response.content));
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // After a successful re-login the whole request is built and sent again;
                        // each new 401 repeats this, and a failed re-login ends it.
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        showMaintenance();
                        break;
                    default:
                        // Any other code shows the server's content as the message.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                // Any exception, from JSON, date parsing or the network, is only logged; response
                // keeps whatever it last held.
                Logger.e(TAG, "", e);
            }
        }

        private void saveLounge(JSONObject jsonObj) throws Exception {
            // Editing: the answer's lounge is copied into the existing object and its local row
            // updated; the updated flag is set even when "lounge" is absent.
            if (loungeObject != null) {
                if (jsonObj.has("lounge")) {
                    loungeObject.copy(DataParseUtils.parseLounges(jsonObj.getJSONObject("lounge")));
                    HuntDB.getInstance().update(loungeObject);
                }
                PreferenceManager.setLoungeUpdated(true, mActivity);
            } else {
                // The new id is taken from "lounge_id", then replaced by the parsed lounge's own
                // id when "lounge" is present and parses; that lounge is also added locally.
                if (jsonObj.has("lounge_id"))
                    loungeID = jsonObj.getInt("lounge_id");
                if (jsonObj.has("lounge")) {
                    MesLounges created = DataParseUtils.parseLounges(jsonObj.getJSONObject("lounge"));
                    if (created != null) {
                        loungeID = created.getLoungeId();
                        HuntDB.getInstance().add(created);
                    }
                }
                PreferenceManager.setLoungeCreated(true, mActivity);

                // The photo is sent once the agenda exists, since its URL needs loungeID; its
                // value joins a time-based file name, "--" and the photo value.
                if (!TextUtils.isEmpty(photo)) {
                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    params.put("lounge[photo]", CommonMethods.getFileNameBaseOnTime() + "--" + photo);
                    WebResponse photoResponse = BaseWebService.getInstance().postFile(getString(R.string.lounges_url) + "/" + loungeID + "/photos", params);
                    // A failed upload only publishes a message: the agenda stays created and
                    // response, still 200, lets the invitations open.
                    if (photoResponse.code != HttpURLConnection.HTTP_OK)
                        publishProgress(getString(R.string.photo_upload_failed));
                }
            }
            CommonCacheDB cacheDB = CommonCacheDB.getInstance();
            // The "sqlite" and "sqlite_agenda" arrays, when present, both go to the same cache
            // update, in that order.
            if (jsonObj.has("sqlite"))
                cacheDB.updateAllHunt(jsonObj.getJSONArray("sqlite"));
            if (jsonObj.has("sqlite_agenda"))
                cacheDB.updateAllHunt(jsonObj.getJSONArray("sqlite_agenda"));
        }

        @Override
        protected void onPostExecute(Void result) {
            // A fragment no longer attached gets nothing, not even the progress dialog hidden.
            if (!isAdded())
                return;
            showProgressDialog(false);
            if (response.code != HttpURLConnection.HTTP_OK)
                return;
            // After an edit the stored point is cleared so it does not seed a later map, and the
            // edit screen shows again; after creation the invitations follow.
            if (loungeObject != null) {
                getApplication().setCurrentLocation(null);
                mActivity.returnFragmentByName("EditChasseMainFragment");
            } else {
                showInvitation();
            }
        }
    }
}
