/*
 * Shows a list of deceased-person profiles, either parsed from a JSON string handed to the
 * fragment or fetched from the server for one cemetery and filtered by the text in the search box.
 * The factory methods store the mode, title, cemetery id and JSON in the arguments, and onCreate
 * reads them back from there or from saved state. onViewCreated wires the list and both search
 * triggers, then starts a first GetDefuntsTask. Each task fills its own temporary list on a
 * background thread, and onPostExecute swaps that list into defuntProfils, which backs
 * DefuntResultAdapter. Each row opens a PostAllerDialog, the profile fragment or the map fragment
 * for its entry.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.BaseMapPoint;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.PostAllerDialog;
import fr.elnobex.naturapass.fragments.carte.MapFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchDefuntResultFragment extends SearchDefuntBaseFragment {

    /**
     * Search mode; together with cementeryId it decides in doInBackground whether results come
     * from the server or from jsonDefunts.
     */
    private int from = NPConstants.FROM_SEARCH_DEFUNT_BYZONE;
    private ListView mListView;

    private EditText city_editText;
    /**
     * Backing list for DefuntResultAdapter. It is cleared and refilled only in onPostExecute, on
     * the UI thread, so the adapter never sees a half-built list.
     */
    ArrayList<DefuntProfil> defuntProfils = new ArrayList<>();
    private TextView not_found_txt;

    private View rootView;
    private DefuntResultAdapter defuntResultAdapter;
    private DisplayImageOptions markerEmpty;
    /**
     * Raw JSON with a "defunts" array, given by the second factory method; parsed again on every
     * search in the non-server mode.
     */
    String jsonDefunts = "";
    private RelativeLayout rl_top;
    String titleText = "";

    /**
     * Cemetery whose graves are searched on the server; null when the fragment was built with the
     * JSON factory.
     */
    String cementeryId = "";

    /**
     * Leaves "jsonDefunts" unset, so onCreate reads it as null. With a non-empty id and the
     * by-zone mode, the server path is used.
     */
    public static SearchDefuntResultFragment getInstance(int from, String title, String cementeryId) {
        SearchDefuntResultFragment defuntResultFragment = new SearchDefuntResultFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("from", from);
        bundle.putString("cementeryId", cementeryId);
        defuntResultFragment.setArguments(bundle);
        return defuntResultFragment;
    }

    /**
     * Leaves "title" and "cementeryId" unset, so both read as null. The title bar is then hidden
     * and doInBackground takes the JSON path.
     */
    public static SearchDefuntResultFragment getInstance(String jsonDefunts, int from) {
        SearchDefuntResultFragment defuntResultFragment = new SearchDefuntResultFragment();
        Bundle bundle = new Bundle();
        bundle.putString("jsonDefunts", jsonDefunts);
        bundle.putInt("from", from);
        defuntResultFragment.setArguments(bundle);
        return defuntResultFragment;
    }

    //------------------------------------------------------------//
    //--------------------METHODES LIFE CYCLE---------------------//
    //------------------------------------------------------------//

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments so a recreated fragment keeps the values written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from");
            jsonDefunts = savedInstanceState.getString("jsonDefunts");
            titleText = savedInstanceState.getString("title");
            cementeryId = savedInstanceState.getString("cementeryId");
        } else {
            // Keys missing from the arguments come back as 0 or null, not as these defaults.
            // TextUtils.isEmpty later treats null the same as "".
            from = getArguments() != null ? getArguments().getInt("from") : NPConstants.FROM_SEARCH_DEFUNT_BYZONE;
            jsonDefunts = getArguments() != null ? getArguments().getString("jsonDefunts") : "";
            titleText = getArguments() != null ? getArguments().getString("title") : "";
            cementeryId = getArguments() != null ? getArguments().getString("cementeryId") : "";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Mirrors the four keys read in onCreate; the search box text is not part of this bundle.
        savedInstanceState.putInt("from", from);
        savedInstanceState.putString("cementeryId", cementeryId);
        savedInstanceState.putString("jsonDefunts", jsonDefunts);
        savedInstanceState.putString("title", titleText);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.search_defunt_result_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (ListView) rootView.findViewById(R.id.lv_defunts);

        // The corner radius is half of dimen_70, so an image drawn at that size appears round. The
        // placeholder image is shown while loading, for an empty URI and on failure, so rows never
        // show a blank avatar.
        markerEmpty = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity
                .getResources().getDimension(R.dimen.dimen_70) / 2)).showImageOnLoading(R.drawable.defun_ic_no_group_image)
                .showImageForEmptyUri(R.drawable.defun_ic_no_group_image).showImageOnFail(R.drawable.defun_ic_no_group_image)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // The adapter reads defuntProfils directly, so it must be attached before the first task
        // finishes and calls notifyDataSetChanged.
        defuntResultAdapter = new DefuntResultAdapter();
        mListView.setAdapter(defuntResultAdapter);
        ImageView searchImage = (ImageView) rootView.findViewById(R.id.ic_search);

        rl_top = (RelativeLayout) rootView.findViewById(R.id.rl_top);
        city_editText = (EditText) rootView.findViewById(R.id.defunt_editText);
        city_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a query. Returning true consumes it;
                // other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (ConnectivityUtils.isConnected(SearchDefuntResultFragment.this.mActivity))
                        new GetDefuntsTask().execute();
                    else {
                        showToastNoNetwork();
                    }
                    return true;
                }
                return false;
            }
        });

        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConnectivityUtils.isConnected(SearchDefuntResultFragment.this.mActivity))
                    new GetDefuntsTask().execute();
                else {
                    showToastNoNetwork();
                }
            }
        });
        // Initial load runs without checking connectivity. In the JSON mode no network is needed;
        // in the server mode the box is still empty, so q is sent as an empty string.
        new GetDefuntsTask().execute();


        TextView title = (TextView) rootView.findViewById(R.id.title);
        // A null or empty title hides the whole top bar instead of showing an empty heading.
        if (!TextUtils.isEmpty(titleText)) {
            title.setText(titleText);
            rl_top.setVisibility(View.VISIBLE);
        } else rl_top.setVisibility(View.GONE);

        not_found_txt = (TextView) rootView.findViewById(R.id.not_found_txt);

        handleHeaderBotton(rootView);
        setupViews(rootView, roboto_condensed);

    }

    //------------------------------------------------------------//
    //-----------------CLASSE INTERNES NÉCESSAIRES----------------//
    //------------------------------------------------------------//

    private class DefuntResultAdapter extends BaseAdapter {

        /**
         * The list has one row per entry in defuntProfils, and the row's position doubles as its
         * id.
         */
        @Override
        public int getCount() {
            return defuntProfils.size();
        }

        @Override
        public Object getItem(int i) {
            return defuntProfils.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater layoutInflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused. The listeners
            // bound below therefore always capture this position's profile.
            View row = layoutInflater.inflate(R.layout.search_defunt_result_item, viewGroup, false);

            TextView name = (TextView) row.findViewById(R.id.name);
            TextView txt_cemetery_name = (TextView) row.findViewById(R.id.txt_cemetery_name);
            TextView address = (TextView) row.findViewById(R.id.address);

            LinearLayout layout_button_aller = (LinearLayout) row.findViewById(R.id.layout_button_aller);
            RelativeLayout btn_access_info = (RelativeLayout) row.findViewById(R.id.btn_access_info);
            RelativeLayout btn_view_map = (RelativeLayout) row.findViewById(R.id.btn_view_map);
            ImageView defunt_avatar = (ImageView) row.findViewById(R.id.defunt_avatar);
            final DefuntProfil defuntProfil = defuntProfils.get(i);

            // A null name part is printed as "null", because string concatenation turns null into
            // that text.
            name.setText(defuntProfil.getFirstName() + " " + defuntProfil.getLastName());
            address.setText(defuntProfil.getCemeteryAddress());
            txt_cemetery_name.setText(defuntProfil.getCemetery());
            try {
                // Without a photo path no load is started, and the view keeps whatever image the
                // inflated layout gives it. A non-empty path is appended to the base image URL.
                if (!TextUtils.isEmpty(defuntProfil.getPhoto()))
                    imageLoader.displayImage(BaseWebService.getBaseImageUrl() + defuntProfil.getPhoto(), defunt_avatar, markerEmpty);
            } catch (Exception e) {
                e.printStackTrace();
            }

            layout_button_aller.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Publications publications = new Publications();
                    publications.setOwnerFirstName(defuntProfil.getFirstName());
                    publications.setOwnerLastName(defuntProfil.getLastName());
                    publications.setLati("" + defuntProfil.getLat());
                    publications.setLongi("" + defuntProfil.getLon());
                    publications.setAddress(defuntProfil.getCemeteryAddress());
                    publications.setType(BaseMapPoint.TYPE_DEFUNT);
                    // Birth and death dates are joined into the created field, e.g. "1920" and
                    // "2001" give "1920 > 2001".
                    publications.setCreated(defuntProfil.getDob() + " > " + defuntProfil.getDod());
                    publications.setId(defuntProfil.getGraveId());

                    // Coordinates were built by concatenation with "", so they hold text here even
                    // when the profile's values print as "null".
                    if (publications.getLati() != null && publications.getLongi() != null) {
                        PostAllerDialog postAllerdialog = new PostAllerDialog(mActivity,
                                publications, NPConstants.FROM_SEARCH_DEFUNT_BYZONE);

                        postAllerdialog.show();
                    } else
                        Toast.makeText(mActivity, "Cette publication n'est pas géolocalisée", Toast.LENGTH_SHORT)
                                .show();

                }
            });

            btn_access_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment is added over this one, not in its place, and pushed on the
                    // back stack, so Back returns to the intact result list.
                    FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    MesDefuntsFragment fragment = MesDefuntsFragment.getInstance(defuntProfil);
                    fragmentTransaction.addToBackStack("MesDefuntsFragment");
                    fragmentTransaction.add(R.id.content_frame, fragment, "MesDefuntsFragment").commit();
                }
            });

            btn_view_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                    // The map is centred on the grave's coordinates and receives the grave id.
                    MapFragment fragment = MapFragment.createInstance(defuntProfil.getLat(), defuntProfil.getLon(), defuntProfil.getGraveId());
                    fragmentTransaction.addToBackStack("MapFragment");
                    fragmentTransaction.add(R.id.content_frame, fragment, "MapFragment").commit();
                }
            });


            return row;
        }
    }

    /**
     * Runs one search. It shows a progress dialog, loads profiles into tmp off the UI thread, then
     * publishes them to the list.
     */
    private class GetDefuntsTask extends AsyncTask<Void, Void, Void> {

        WebResponse webResponse;

        /**
         * Per-task buffer, so overlapping searches never write into the list the adapter is
         * reading.
         */
        ArrayList<DefuntProfil> tmp = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is hidden again in onPostExecute, but only while the fragment is
            // still added.
            showProgressDialog(true, true);
            webResponse = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cemetery searches query the server; otherwise the results come from the JSON passed in
            if (TextUtils.isEmpty(cementeryId) || from != NPConstants.FROM_SEARCH_DEFUNT_BYZONE) {
                // Nothing reads this code after the JSON path. getDefuntFromJson returns early
                // when jsonDefunts is null or empty, leaving tmp empty.
                webResponse.code = 200;
                getDefuntFromJson();
            } else
                getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task can outlive the fragment. Once detached, the view fields may belong to a
            // destroyed view, so nothing is touched.
            if (isAdded()) {
                showProgressDialog(false);
                // Results replace the old list rather than appending. An empty or failed search
                // therefore clears the rows and shows the not-found text.
                defuntProfils.clear();
                if (tmp.size() > 0) {
                    defuntProfils.addAll(tmp);
                }
                defuntResultAdapter.notifyDataSetChanged();
                if (defuntProfils.size() == 0) {
                    not_found_txt.setVisibility(View.VISIBLE);
                } else {
                    not_found_txt.setVisibility(View.GONE);
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // Only the query text is URL-encoded, e.g. "Jean Dupont" is sent as "Jean+Dupont".
                // The cemetery id is inserted as it is.
                String params = "v2/user/search/defunts/cemetery?id=" + cementeryId + "&q=" + URLEncoder.encode(city_editText.getText().toString().trim(), "UTF-8");

                // Runs on the background thread; the response code picks the branch below.
                webResponse = BaseWebService.getInstance().get(params);

                switch (webResponse.code) {
                    case 200:
                        JSONObject jSONObject = new JSONObject(webResponse.content);
                        // A 200 response without a "defunts" key yields an empty result instead of
                        // an error.
                        if (jSONObject.has("defunts")) {
                            JSONArray jSONArray = jSONObject.getJSONArray("defunts");
                            for (int i = 0; i < jSONArray.length(); i++) {
                                JSONObject jSONObject1 = jSONArray.getJSONObject(i);
                                DefuntProfil message = DataParseUtils.parseDefuntProfile(jSONObject1);
                                // Entries the parser rejects with null are skipped; the rest keep
                                // their server order.
                                if (message != null) {
                                    tmp.add(message);
                                }
                            }
                        }
                        break;
                    case 401:
                        // Session expired: log in again with the saved credentials, then retry
                        if (PreferenceManager.isSaveLogin(mActivity)) {
                            // A Facebook login is replayed with the stored Facebook id, otherwise
                            // email and password are used. Both requests go out without a session
                            // because the current one was refused.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                params = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                webResponse = BaseWebService.getInstance().getWithoutSession(params);
                            } else {
                                params = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                webResponse = BaseWebService.getInstance().getWithoutSession(params);
                            }
                            // The login response's code decides the outcome, since webResponse now
                            // holds the login reply and not the search reply.
                            if (webResponse.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (webResponse.code == 200) {
                                if (!TextUtils.isEmpty(webResponse.content)) {
                                    DataParseUtils.saveUserProfileData(webResponse.content, mActivity);
                                    // After saving the new profile data, the whole search runs
                                    // again on this thread, and its results go into the same tmp.
                                    // The first attempt added nothing, so the rows are not
                                    // duplicated.
                                    getWebserviceDetails();
                                }
                            } else if (webResponse.code == 401 || webResponse.code == HttpURLConnection.HTTP_FORBIDDEN ||
                                    webResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
                                // A refused login clears the stored session. deConnect is posted
                                // to the UI thread because this code runs in doInBackground.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });

                            } else
                                showToast(webResponse.content);
                        } else {
                            // Without saved credentials there is no way to log in again, so the
                            // user is disconnected at once.
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                        break;
                    // Maintenance: the current activity is closed and MaintenanceActivity is
                    // started with a cleared task, so Back cannot return to this screen.
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Any other code shows the response body as a toast and leaves tmp empty.
                    default:
                        showToast(webResponse.content);
                        break;
                }
            } catch (Exception e) {
                // A network or JSON failure stops parsing midway. The profiles already added to
                // tmp are still shown, so the list may be partial.
                e.printStackTrace();
            }
        }

        public void getDefuntFromJson() {
            try {
                // Typed search text plays no part here. Every search in this mode re-parses the
                // same jsonDefunts and shows the same rows.
                if (TextUtils.isEmpty(jsonDefunts)) return;
                JSONObject jSONObject = new JSONObject(jsonDefunts);
                // Same array format and null-skipping as the server response, so both sources
                // yield the same profile list.
                if (jSONObject.has("defunts")) {
                    JSONArray jSONArray = jSONObject.getJSONArray("defunts");
                    for (int i = 0; i < jSONArray.length(); i++) {
                        JSONObject jSONObject1 = jSONArray.getJSONObject(i);
                        DefuntProfil message = DataParseUtils.parseDefuntProfile(jSONObject1);
                        if (message != null) {
                            tmp.add(message);
                        }
                    }
                }
            } catch (Exception e) {
                // Malformed JSON keeps only the entries parsed before the error; onPostExecute
                // then shows those or the not-found text.
                e.printStackTrace();
            }
        }

    }

}
