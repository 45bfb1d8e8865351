/*
 * Lets the user pick which observation categories a group shares into a hunt, as one step of
 * creating or editing that hunt. When the view is built, GetTree chooses a category tree and
 * writes it under "new_tree". GetObservationLocalDoInBackground then parses that tree and passes
 * the result to displayData, which fills the list that YourObservationAdapter shows. Tapping rows
 * sets Observation.isSelected and enables the next button, while rows with children open
 * CreateChasseChoiceGroupStep3. PostDataInBackground reads the same shared list to post the group
 * id and the chosen category ids, then opens the success screen or returns to the edit screen.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles both the next button and the "tous" button through the single onClick switch below.
 */
public class CreateChasseChoiceGroupStep2 extends CreateChasseBaseFragment implements OnClickListener {

    private LinearLayout llContent;
    private TextView tvTitle;
    private RelativeLayout btn_suivant;
    private LinearLayout btnTous;
    /**
     * Changed only through setEnabledNextButton; while it is false, clicks on btn_suivant do
     * nothing.
     */
    private boolean isEnableSuivant = false;
    private ExpandableHeightListView lstYourObservation;
    private YourObservationAdapter observationAdapter;
    /**
     * The adapter holds this same instance, so displayData refills it in place rather than
     * replacing it, and PostDataInBackground reads the isSelected flags from it.
     */
    private ArrayList<Observation> observations;
    /**
     * When it equals "EditChasseMainFragment" (case ignored), the button shows valider and a
     * successful post returns to that fragment instead of opening CreateChasseSuccess.
     */
    private String from;

    /**
     * @return a new instance of {@link CreateChasseChoiceGroupStep2}
     */
    public static CreateChasseChoiceGroupStep2 getInstance(int loungeID, int groupID, String from) {
        // Uses the same keys that onCreate and onSaveInstanceState read and write, so the ids and
        // caller tag survive the fragment being recreated.
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeID);
        args.putInt("groupID", groupID);
        args.putString("from", from);
        CreateChasseChoiceGroupStep2 fragment = new CreateChasseChoiceGroupStep2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments. With neither, both ids fall back to -1
        // and from falls back to null.
        if (savedInstanceState != null) {
            loungeID = savedInstanceState.getInt("chasseID");
            groupID = savedInstanceState.getInt("groupID");
            from = savedInstanceState.getString("from");
        } else {
            loungeID = getArguments() != null ? getArguments().getInt("chasseID") : -1;
            groupID = getArguments() != null ? getArguments().getInt("groupID") : -1;
            from = getArguments() != null ? getArguments().getString("from") : null;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the argument keys, so onCreate can restore them from either bundle in the
        // same way.
        outState.putInt("chasseID", loungeID);
        outState.putInt("groupID", groupID);
        outState.putString("from", from);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_chasse_import_group_step2, container, false);
        llContent = (LinearLayout) view.findViewById(R.id.content);
        tvTitle = (TextView) view.findViewById(R.id.etape_title_tv);
        btn_suivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        btnTous = (LinearLayout) view.findViewById(R.id.btn_tous);
        lstYourObservation = (ExpandableHeightListView) view.findViewById(R.id.lst_your_observation);
        TextView continueTV = (TextView) view.findViewById(R.id.continue_tv);

        // Stays hidden until displayData gets a non-empty list.
        llContent.setVisibility(View.GONE);
        btn_suivant.setOnClickListener(this);
        btnTous.setOnClickListener(this);

        // The list and adapter must exist before GetTree starts, because its chain of tasks ends
        // in displayData, which writes into them.
        observations = new ArrayList<>();
        observationAdapter = new YourObservationAdapter(mActivity, observations);
        lstYourObservation.setAdapter(observationAdapter);

        if (from != null && from.equalsIgnoreCase("EditChasseMainFragment")) {
            continueTV.setText(R.string.valider);
        }
        setupViews(view, true);
        // With the -1 fallback id, the header is set up with false.
        handleHeaderBotton(view, loungeID > 0);
        tvTitle.setTypeface(helevita_bold);
        continueTV.setTypeface(helevita_bold);

        // Starts the two-stage load. It runs each time onCreateView runs, so the tree is fetched
        // again whenever the view is rebuilt.
        new GetTree().execute();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_suivant:
                // Ignored until at least one row is selected.
                if (!isEnableSuivant) {
                    break;
                }
                // Connectivity is checked on the UI thread before posting; when offline, only a
                // toast is shown.
                if (ConnectivityUtils.isConnected(mActivity)) {
                    new PostDataInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToast(R.string.no_internet);
                }
                break;
            case R.id.btn_tous:
                if (ConnectivityUtils.isConnected(mActivity)) {
                    // Posts with true, which leaves out the categories array. This button is not
                    // gated by isEnableSuivant.
                    new PostDataInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToast(R.string.no_internet);
                }
                break;
        }
    }

    /**
     * Display data
     */
    public void displayData(ArrayList<Observation> results) {
        // Null or empty input hides the content block. Otherwise the shared list is cleared and
        // refilled, and the adapter is notified so the rows redraw.
        if (results != null && results.size() > 0) {
            llContent.setVisibility(View.VISIBLE);
            observations.clear();
            observations.addAll(results);
            observationAdapter.notifyDataSetChanged();
        } else {
            llContent.setVisibility(View.GONE);
        }
    }

    /**
     * Enabled Next Button
     */
    public void setEnabledNextButton(boolean isEnable) {
        // setSelected gives the button its selected look, and isEnableSuivant gates its clicks in
        // onClick.
        isEnableSuivant = isEnable;
        btn_suivant.setSelected(isEnableSuivant);
    }

    /**
     * Second load stage: parses the array that GetTree wrote under "new_tree" and passes
     * Utils.getCheckedObservation's result to displayData. It also hides the progress dialog that
     * GetTree showed.
     */
    private class GetObservationLocalDoInBackground extends AsyncTask<Void, Void, ArrayList<Observation>> {

        private ArrayList<Observation> tmp;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<Observation> doInBackground(Void... params) {
            String jsonStr = loadCommonJsonFile("new_tree");
            Logger.d(this.getClass().getName(), " " + jsonStr);
            // When the stored text is empty, tmp stays null and null is passed on to
            // Utils.getCheckedObservation.
            if (!TextUtils.isEmpty(jsonStr))
                tmp = DataParseUtils.getAllObservation(jsonStr);
            return Utils.getCheckedObservation(tmp);
        }

        @Override
        protected void onPostExecute(ArrayList<Observation> result) {
            // Returns early if the fragment was detached during loading; the UI, including the
            // progress dialog, is then left untouched.
            if (!isAdded())
                return;
            showProgressDialog(false);
            // A null or empty result leaves the content hidden.
            if (result != null && result.size() > 0) {
                displayData(result);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * First load stage: writes one category array under "new_tree". It tries sources in this
     * order: the geolocated endpoint, then a fetch for the named model that is also merged into
     * the cached "tree" object, then the cached "default" array.
     */
    class GetTree extends AsyncTask<Void, Void, Void> {
        private WebResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // model keeps the name from the first response so the second fetch can use it. It
            // stays empty when offline, when that request fails, or when the response has no
            // "model" key.
            String url = "", model = "";
            // Cleared only after a non-empty array has been written to "new_tree"; while it stays
            // true, the fallbacks below run.
            boolean isBackupTree = true;
            if (ConnectivityUtils.isConnected(mActivity)) {
                try {
                    MesLounges hunt = HuntDB.getInstance().get(loungeID);
                    // If the hunt is not found, url stays empty and the request is made with an
                    // empty path.
                    if (hunt != null) {
                        url = "v2/categories/geolocated?lat=" + hunt.getMeetingLat() + "&lng=" + hunt.getMeetingLon();
                    }
                    response = BaseWebService.getInstance(15).get(url);
                    if (response.code == 200 && !TextUtils.isEmpty(response.content)) {
                        JSONObject mainObj = new JSONObject(response.content);
                        // "model" takes priority over an inline "tree" when a response has both
                        // keys. Example: the response {"model":"X"} with a cached tree {"X":[a,b]}
                        // writes [a,b] to "new_tree" and makes no further requests.
                        if (mainObj.has("model")) {
                            model = mainObj.getString("model");
                            String listCategory = loadCommonJsonFile("tree");
                            JSONObject arrayCategoryobj = new JSONObject(listCategory);
                            if (arrayCategoryobj.has(model)) {
                                JSONArray modelArray = arrayCategoryobj.getJSONArray(model);
                                if (modelArray != null && modelArray.length() > 0) {
                                    writeCommonJsonfile("new_tree", modelArray.toString());
                                    isBackupTree = false;
                                }
                            }
                        } else if (mainObj.has("tree")) {
                            JSONArray mArray = mainObj.getJSONArray("tree");
                            if (mArray != null && mArray.length() > 0) {
                                writeCommonJsonfile("new_tree", mArray.toString());
                                isBackupTree = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e(this.getClass().getName(), "", e);
                }
            }
            if (isBackupTree) {
                // Runs only when the first response named a model whose cached array was missing
                // or empty. Connectivity is checked again first.
                if (!TextUtils.isEmpty(model) && ConnectivityUtils.isConnected(mActivity)) {
                    url = "v2/categories/tocachesystem/withoutanimals?receivername=" + model;
                    try {
                        response = BaseWebService.getInstance(15).get(url);
                        if (response.code == 200) {
                            JSONObject mainObj = new JSONObject(response.content);
                            // "tree" must be a JSON object keyed by the model name; if it is an
                            // array, it is ignored and the default is used.
                            if (mainObj.has("tree") && mainObj.get("tree") instanceof JSONObject) {
                                JSONObject object = mainObj.getJSONObject("tree");
                                if (object.has(model)) {
                                    JSONArray modelArray = object.getJSONArray(model);
                                    if (modelArray != null && modelArray.length() > 0) {
                                        writeCommonJsonfile("new_tree", modelArray.toString());
                                        // Also merges the fetched array into the cached "tree"
                                        // object under the model name. The next geolocated
                                        // response that names this model is then served from the
                                        // cache without this second request.
                                        String listCategory = loadCommonJsonFile("tree");
                                        JSONObject arrayCategoryobj = new JSONObject(listCategory);
                                        arrayCategoryobj.put(model, modelArray);
                                        writeCommonJsonfile("tree", arrayCategoryobj.toString());
                                        isBackupTree = false;
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Last resort: the cached "default" array. If that key is absent, "new_tree" keeps
                // whatever an earlier load wrote there.
                if (isBackupTree) {
                    String listCategory = loadCommonJsonFile("tree");
                    try {
                        JSONObject arrayCategoryobj = new JSONObject(listCategory);
                        if (arrayCategoryobj.has("default")) {
                            writeCommonJsonfile("new_tree", arrayCategoryobj.getJSONArray("default").toString());
                        }
                    } catch (Exception e) {
                        Logger.e(this.getClass().getName(), "", e);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs even when every source failed, so the list then shows whatever "new_tree"
            // already held.
            new GetObservationLocalDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Posts the group's category choice for this hunt on a pool thread. isEnableTous chooses
     * between sending no category list and sending the selected ones.
     */
    private class PostDataInBackground extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObj;
        private WebResponse response, response2;
        private Intent intent;
        private boolean isEnableTous;

        public PostDataInBackground(boolean isEnableTous) {
            this.isEnableTous = isEnableTous;

        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Starts at 400, so onPostExecute navigates only if getWebserviceDetails stored a 200
            // response; an exception before the post keeps this default.
            response.code = HttpStatus.SC_BAD_REQUEST;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            // Only success moves on from here; the other codes are handled inside
            // getWebserviceDetails.
            if (response.code == HttpStatus.SC_OK) {
                if (from != null && from.equalsIgnoreCase("EditChasseMainFragment")) {
                    mActivity.returnFragmentByName("EditChasseMainFragment");
                } else {
                    CreateChasseSuccess fragment = new CreateChasseSuccess();
                    FragmentManager ft = mActivity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = ft.beginTransaction();
                    // Added on top with a back-stack entry, so this fragment stays underneath.
                    fragmentTransaction.add(R.id.content_frame, fragment, "CreateChasseSuccess");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
            super.onPostExecute(result);
        }

        public void getWebserviceDetails() {
            try {
                // Example: loungeID 12, groupID 5 and selected ids 3 and 7 post
                // {"groups":[5],"categories":[3,7]} to v2/hunts/12/publications/bygroups. With
                // isEnableTous, the body is just {"groups":[5]}.
                String model = "v2/hunts/" + loungeID + "/publications/bygroups";
                JSONObject jsonObj = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(groupID);
                jsonObj.put("groups", jsonArray);

                if (!isEnableTous) {
                    JSONArray ja = new JSONArray();
                    // Only the top-level rows of the shared list are read here; each one whose
                    // isSelected flag is set adds its id.
                    for (Observation o : observations) {
                        if (o.isSelected) {
                            ja.put(o.id);
                        }
                    }
                    jsonObj.put("categories", ja);
                }
                response = BaseWebService.getInstance().post(model, jsonObj.toString());

                switch (response.code) {
                    case HttpStatus.SC_OK:
                        JSONObject obj = new JSONObject(response.content);
                        // When the response carries a "sqlite" array, that array is handed to
                        // CommonCacheDB.updateAllPublicationsOnMap.
                        if (obj != null && obj.has("sqlite")) {
                            CommonCacheDB.getInstance().updateAllPublicationsOnMap(obj.getJSONArray("sqlite"), false);
                        }
                        break;
                    case HttpStatus.SC_UNAUTHORIZED:
                        // 401 without a saved login clears the session and disconnects. deConnect
                        // is posted to the UI thread because this code runs in doInBackground.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });

                        } else {
                            // A saved login signs in again without a session, using either the
                            // stored Facebook id or the stored email and password, together with
                            // the device details.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                model = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(model);
                            } else {

                                model = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

                                response2 = BaseWebService.getInstance().getWithoutSession(model);
                            }
                            // A 503 from the login request opens MaintenanceActivity in a fresh
                            // task that clears the old one.
                            if (response2.code == HttpStatus.SC_SERVICE_UNAVAILABLE) {

                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response2.code == HttpStatus.SC_OK) {
                                // After a successful login, the profile data is saved and the post
                                // is made again. The retry overwrites response, so onPostExecute
                                // sees its outcome. An empty body skips the retry and leaves the
                                // 401.
                                if (!TextUtils.isEmpty(response2.content)) {
                                    DataParseUtils.saveUserProfileData(response2.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response2.code == HttpStatus.SC_UNAUTHORIZED || response2.code == HttpStatus.SC_FORBIDDEN
                                    || response2.code == HttpStatus.SC_NOT_FOUND) {
                                // Rejected credentials (401, 403 or 404) clear the session and
                                // disconnect on the UI thread.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            }

                        }

                        break;

                    case HttpStatus.SC_SERVICE_UNAVAILABLE:
                        // A 503 from the post itself finishes the activity and opens
                        // MaintenanceActivity in a new task that clears the old one.
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    case 1000:
                        // For code 1000, response.content is used as the toast text.
                        showToast(response.content);
                        break;

                }

            } catch (Exception e) {
                // Any exception is logged, including a JSON error in the body; response keeps
                // whatever value it already held.
                Logger.e(this.getClass().getName(), "", e);
            }
        }
    }

    /**
     * Shows the shared observations list. Each row either toggles its Observation's isSelected
     * flag or, when the category has children, opens the next step for it.
     */
    public class YourObservationAdapter extends ArrayAdapter<Observation> {
        private ArrayList<Observation> values;
        private Context context;

        public YourObservationAdapter(Context context, ArrayList<Observation> values) {
            // Passes -1 as the resource id because getView inflates each row itself.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        class ViewHolder {
            ImageView ivCheckBox;
            TextView tvTitle;
            ImageView arrow;
            RelativeLayout rlCheckBox;
            RelativeLayout rlContent;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;

            final ViewHolder viewHolder;

            // New rows store their child views in a ViewHolder tag; recycled rows read them back
            // instead of calling findViewById again.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.chasse_choice_group_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivCheckBox = (ImageView) v.findViewById(R.id.checkbox);
                viewHolder.tvTitle = (TextView) v.findViewById(R.id.title);
                viewHolder.arrow = (ImageView) v.findViewById(R.id.arrow);
                viewHolder.rlCheckBox = (RelativeLayout) v.findViewById(R.id.rl_checkbox);
                viewHolder.rlContent = (RelativeLayout) v.findViewById(R.id.rl_content);

                v.setTag(viewHolder);
            } else {
                v = convertView;
                viewHolder = (ViewHolder) v.getTag();
            }

            // The listeners below are created again on every bind, so they capture the Observation
            // now at this position; a recycled row never toggles the item it showed before.
            final Observation obs = values.get(position);

            viewHolder.ivCheckBox.setSelected(obs.isSelected);
            viewHolder.tvTitle.setText(obs.name);
            // INVISIBLE rather than GONE keeps the arrow's space, so rows with and without
            // children lay out alike.
            viewHolder.arrow.setVisibility((obs.childs != null && obs.childs.size() > 0) ? View.VISIBLE : View.INVISIBLE);

            viewHolder.rlCheckBox.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Deselecting checks every row, since other rows may still be selected.
                    // Selecting enables the next button straight away.
                    if (obs.isSelected) {
                        viewHolder.ivCheckBox.setSelected(false);
                        obs.isSelected = false;
                        checkSeleted();
                    } else {
                        viewHolder.ivCheckBox.setSelected(true);
                        obs.isSelected = true;
                        setEnabledNextButton(true);
                    }
                }
            });

            viewHolder.rlContent.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A row with children opens CreateChasseChoiceGroupStep3 for this observation,
                    // passing on the hunt, group and caller. A childless row toggles the same way
                    // as its checkbox.
                    if (obs.childs != null && obs.childs.size() > 0) {
                        FragmentManager ft = mActivity.getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = ft.beginTransaction();
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.add(R.id.content_frame, CreateChasseChoiceGroupStep3.getInstance(obs, loungeID, groupID, from), "CreateChasseChoiceGroupStep3")
                                .commit();
                    } else {
                        if (obs.isSelected) {
                            viewHolder.ivCheckBox.setSelected(false);
                            obs.isSelected = false;
                            checkSeleted();
                        } else {
                            viewHolder.ivCheckBox.setSelected(true);
                            obs.isSelected = true;
                            setEnabledNextButton(true);
                        }
                    }

                }
            });

            return v;
        }

        /**
         * Check selected
         */
        public void checkSeleted() {
            // Stops at the first selected row. Example: with three rows where only the second is
            // selected, deselecting it gives false and the next button turns off.
            boolean isEnable = false;
            for (Observation o : values) {
                if (o.isSelected) {
                    isEnable = true;
                    break;
                }
            }
            setEnabledNextButton(isEnable);
        }

    }

}
