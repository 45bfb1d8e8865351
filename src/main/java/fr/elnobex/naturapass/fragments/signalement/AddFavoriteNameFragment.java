/*
 * Lets the user give a name to a favorite and posts it to the server. The caller passes two
 * values: a JSON string (content) that may hold a prepared "favorite" object, and an origin code
 * (from). Both are saved and restored across recreation. A text watcher marks the next button as
 * selected once the field has text. A click builds the request body and starts an AsyncTask that
 * posts it to v2/publications/favorites. On a 200 reply, the returned "sqlite" array goes to the
 * local cache and the screen returns to a place chosen by the origin code. A 503 reply replaces
 * the activity with the maintenance screen.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFavoriteNameFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout btnBack;
    private TextView tvLine1;
    private EditText etAddress;
    private RelativeLayout btnSuivant;
    private String content;
    /**
     * FROM_MUR is the default and also the fallback when neither the saved state nor the arguments
     * hold a "from" key. That fallback sends the user back to level 2 after a successful post.
     */
    private int from = NPConstants.FROM_MUR;

    /**
     * Stores the arguments under the keys "content" and "from". onCreate and onSaveInstanceState
     * use the same keys.
     */
    public static AddFavoriteNameFragment getInstance(String content, int type) {
        Bundle bundleToPass = new Bundle();
        bundleToPass.putString("content", content);
        bundleToPass.putInt("from", type);
        AddFavoriteNameFragment fragment = new AddFavoriteNameFragment();
        fragment.setArguments(bundleToPass);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved state is used in place of the arguments, so the values that were
        // saved last win.
        if (savedInstanceState != null) {
            //Restore the fragment's state here
            content = savedInstanceState.getString("content");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);


        } else {
            //Restore the fragment state
            content = getArguments() != null ? getArguments().getString("content") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;


        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        //Save the fragment's state here
        outState.putString("content", content);
        outState.putInt("from", from);


        super.onSaveInstanceState(outState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ajout_favoris_add_name, container, false);
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);
        etAddress = (EditText) view.findViewById(R.id.edit_address);
        btnSuivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        btnBack.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);
        // The selected state works as an enable flag. onClick ignores taps while it is false, and
        // the watcher below switches it on and off.
        btnSuivant.setSelected(false);
        etAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The untrimmed text is checked here. For example, "  " selects the button, but
                // onClick trims it to "" and shows the not-empty toast instead of posting.
                if (!TextUtils.isEmpty(etAddress.getText().toString())) {
                    btnSuivant.setSelected(true);
                } else {
                    btnSuivant.setSelected(false);
                }
            }
        });
        setupViews(view, true);

        tvLine1.setTypeface(helevita_bold);
        return view;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_back:
                onBackPress();
                break;

            case R.id.btn_suivant:
                // Stops a tap on the next button before any text has been typed.
                if (!btnSuivant.isSelected()) return;
                String name = etAddress.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    JSONObject jsonPost = new JSONObject();
                    // When content is given, the name is put into its "favorite" object. For
                    // example, {"favorite":{"a":1}} with name Home is posted as
                    // {"favorite":{"a":1,"name":"Home"}}. If content does not parse, or has no
                    // "favorite" key, jsonPost stays {} and that empty object is posted.
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            JSONObject newFavoriteJson = new JSONObject(content);
                            if (newFavoriteJson.has("favorite")) {
                                JSONObject favorite = newFavoriteJson.getJSONObject("favorite");
                                favorite.put("name", name);
                                jsonPost.put("favorite", favorite);
                            }
                        } catch (JSONException e) {
                            Logger.d(getClass().getName(), "", e);
                        }

                    } else {
                        // With no content, the body holds only the name:
                        // {"favorite":{"name":"Home"}}.
                        try {
                            JSONObject newFavoriteJson = new JSONObject();
                            newFavoriteJson.put("name", name);
                            jsonPost.put("favorite", newFavoriteJson);
                        } catch (JSONException e) {
                            Logger.d(getClass().getName(), "", e);
                        }
                    }

                    // THREAD_POOL_EXECUTOR lets this post run alongside other AsyncTasks instead
                    // of queuing behind them on the serial default.
                    new PostFavoriteDoInBackground(jsonPost.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToast(mActivity.getString(R.string.carte_address_not_empty));
                    showProgressDialog(false);
                }


                break;

        }

    }

    /**
     * Runs the post on a background thread. It keeps the body and the reply in fields so that
     * onPostExecute on the UI thread can read the result of getWebserviceDetails.
     */
    private class PostFavoriteDoInBackground extends AsyncTask<Void, Void, Void> {
        String jsonPost;
        WebResponse response;

        public PostFavoriteDoInBackground(String jsonPost) {
            this.jsonPost = jsonPost;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // A fresh WebResponse is made before the background work starts. If the post throws
            // before response is assigned, onPostExecute still has an object whose code it can
            // check.
            response = new WebResponse();
        }

        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            // If the fragment was detached while the request ran, nothing is done: the progress
            // dialog is not touched and there is no navigation.
            if (!isAdded()) return;
            showProgressDialog(false);
            if (response.code == 200) {

                // Store in local database
                try {
                    // The reply body is read as JSON. A non-empty "sqlite" array is passed to
                    // CommonCacheDB.updateAllFavorite. A parse failure is only printed, and the
                    // navigation below still runs.
                    JSONObject sqlite = new JSONObject(response.content);
                    if (sqlite.has("sqlite")) {
                        JSONArray dashboard = sqlite.getJSONArray("sqlite");
                        CommonCacheDB dbHelper = CommonCacheDB.getInstance();
                        if (dashboard != null && dashboard.length() > 0) {
                            dbHelper.updateAllFavorite(dashboard);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Chooses the return point by origin. The live map goes back to the fragment named
                // "HMapFragment". The dashboard goes to the dashboard. FROM_MUR and FROM_MAP pop
                // to level 2. The group and chasse maps pop to level 4. Any other code pops to
                // level 3.
                switch (from) {
                    case NPConstants.FROM_MAP_LIVE:
                        mActivity.returnFragmentByName("HMapFragment");
                        break;
                    case NPConstants.FROM_DASHBOARD:
                        mActivity.returnToDashboard();
                        break;
                    case NPConstants.FROM_MUR:
                    case NPConstants.FROM_MAP:
                        mActivity.returnToLevel(2);
                        break;
                    case NPConstants.FROM_GROUP_MAP:
                    case NPConstants.FROM_CHASSE_MAP:
                        mActivity.returnToLevel(4);
                        break;
                    default:
                        mActivity.returnToLevel(3);
                        break;
                }


            }
        }

        /**
         * Called from doInBackground, so this runs off the UI thread. It overwrites response with
         * the server reply. On 503 it finishes the activity and starts MaintenanceActivity in a
         * cleared new task. Any code other than 200 or 503 shows the reply text as a toast, or the
         * generic request error when the text is empty.
         */
        public void getWebserviceDetails() {
            try {
                response = BaseWebService.getInstance().post("v2/publications/favorites", jsonPost);
                switch (response.code) {
                    case 200:
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity,
                                MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }

        }
    }

    /**
     * When Utils.outSite reports that the touch lies outside the edit field, this hides the soft
     * keyboard for the field's window and clears its focus.
     */
    public void dispatchTouchEvent(MotionEvent ev) {

        if (Utils.outSite(ev, etAddress)) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (etAddress != null) {
                imm.hideSoftInputFromWindow(etAddress.getWindowToken(), 0);
                etAddress.clearFocus();
            }
        }
    }
}
