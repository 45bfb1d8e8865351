/*
 * Shows a paged list of cities from the profile city endpoint, lets the user filter it by a search
 * term, and sends a request to add a tapped city to the user's hunt locations. The fragment owns
 * the values list and passes it to the adapter, so loading tasks append to it and the adapter
 * reads it; its size is also the offset of the next page. The initial load, a search, or emptying
 * the field starts from an empty list and runs GetCityInBackground, while pulling from the end
 * fetches the next page. A 503 from either request finishes the activity and opens
 * MaintenanceActivity.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.ProfileCity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileAddCityFragment extends ParamBaseFragment {
    public final static String TAG = "ProfileAddCityFragment";
    /**
     * The same instance is handed to the adapter, so rows appended here show up after
     * notifyDataSetChanged. Its size is sent as the offset of the next page request.
     */
    private ArrayList<ProfileCity> values;
    private PullToRefreshListView pull_to_refresh_lounges_lv;
    private ListView lstSetting;
    private ProfileCityAdapter adapter;
    private String from = "";
    private TextView cancel_tv;
    private ImageView close_icon ;
    private InputMethodManager imm;
    private EditText search_editext;
    /**
     * URL-encoded search term. Null and "" both mean no filter, because the request checks it with
     * TextUtils.isEmpty.
     */
    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.param_add_hunt_city_layout, container, false);
        if (getArguments() != null) {
            from = getArguments().getString("from");
        }
        setupMenuBar(rootView, 5);
        pull_to_refresh_lounges_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        lstSetting = pull_to_refresh_lounges_lv.getRefreshableView();
        // Only the gesture at the bottom of the list triggers onRefresh, and it loads the next
        // page instead of reloading from the top.
        pull_to_refresh_lounges_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        cancel_tv = (TextView) rootView.findViewById(R.id.cancel_tv);
        close_icon = (ImageView) rootView.findViewById(R.id.close_icon);
        search_editext  = (EditText) rootView.findViewById(R.id.search_editext);
        setupViews(rootView, true);
        values = new ArrayList<>();
        adapter = new ProfileCityAdapter(mActivity, values);
        lstSetting.setAdapter(adapter);
        pull_to_refresh_lounges_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (InternetConnection.isConnected(mActivity)) {
                    // With isFirstLoad false, an empty page leaves the list visible, so the rows
                    // already shown stay on screen.
                    new GetCityInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    pull_to_refresh_lounges_lv.onRefreshComplete();
                    CommonMethods.showToastNoNetwork(mActivity);
                }
            }
        });

        // First load. If this page comes back empty, isFirstLoad true makes onPostExecute hide the
        // list.
        new GetCityInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        close_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the field fires onTextChanged with no text, which resets the filter and
                // reloads the unfiltered list.
                search_editext.getText().clear();
                query="";
            }
        });


        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Greys out the cancel label. Tapping the search field sets it back to the darker
                // colour.
                cancel_tv.setTextColor(Color.parseColor("#c0c0c0"));
                search_editext.setCursorVisible(false);
                search_editext.getText().clear();
                // The search field's window token is used, so this works even when no view holds
                // focus.
                imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
            }
        });

        search_editext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search_editext.setCursorVisible(true);
                search_editext.requestFocus();
                cancel_tv.setTextColor(Color.parseColor("#646464"));
            }
        });

        search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Needs at least 4 characters after trimming; for example " ab " trims to
                    // "ab", length 2, so a toast is shown and false leaves the action unconsumed.
                    if (search_editext.getText().toString().trim().length() < 4) {
                        Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                    query = null;
                    try {
                        // Encodes the untrimmed text, so "le mans" becomes "le+mans" because
                        // URLEncoder turns spaces into plus signs.
                        query = URLEncoder.encode(search_editext.getText().toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // If encoding fails, query stays null and the reload below fetches the
                        // unfiltered list.
                        query = null;
                    }
                    // The list is cleared before the task starts so the request goes out with
                    // offset 0. Without this, the filtered results would be requested at the old
                    // offset and appended after the old rows.
                    values.clear();
                    adapter.notifyDataSetChanged();
                    new GetCityInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return true;
                }
                return false;
            }
        });
        search_editext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The check uses the text length, not the number of characters inserted by this
                // edit. Only an edit that leaves the field empty takes the else branch, clears the
                // filter and reloads the unfiltered list.
                if (s.length() > 0) {
                    close_icon.setVisibility(View.VISIBLE);
                } else {
                    // The close icon is shown only while the field holds text.
                    close_icon.setVisibility(View.GONE);
                    query = null;
                    values.clear();
                    adapter.notifyDataSetChanged();
                    new GetCityInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads one page of up to 10 cities in the background and appends it to values on the main
     * thread. isFirstLoad decides whether an empty page hides the list.
     */
    private class GetCityInBackground extends AsyncTask<Void, Void, ArrayList<ProfileCity>> {

        WebResponse response;
        boolean isFirstLoad = false;

        GetCityInBackground(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            // The dialog is shown only when the list is empty, that is on the first load or a new
            // search; paging relies on the pull-to-refresh indicator.
            if (values == null || values.size() == 0)
                showProgressDialog(true);
        }

        @Override
        protected ArrayList<ProfileCity> doInBackground(Void... params) {
            ArrayList<ProfileCity> list = new ArrayList<>();
            try {
                // The offset is the number of rows already loaded; for example, after two full
                // pages it is 20, so the third page asks for rows 20 to 29.
                String url = "v2/user/profile/city?limit=10&offset=" + values.size();

                if (!TextUtils.isEmpty(query)) {
                    url += "&filter=" + query;
                }
                response = BaseWebService.getInstance().get(url);
                // Only a 200 response fills the list. Every other code returns an empty list,
                // which onPostExecute treats as an empty page.
                switch (response.code) {
                    case 200: {
                        JSONObject jsonResponse = new JSONObject(response.content);
                        if (jsonResponse.has("cities")) {
                            JSONArray rows = jsonResponse.getJSONArray("cities");
                            // A missing "cities" key or an empty array gives an empty result.
                            if (rows != null && rows.length() > 0) {
                                for (int r = 0; r < rows.length(); r++) {
                                    JSONObject row = rows.getJSONObject(r);
                                    ProfileCity obs = new ProfileCity();
                                    obs.id = row.getInt("id");
                                    obs.name = row.getString("name");
                                    // "added" is optional. A value of 1 later hides the row's add
                                    // button.
                                    if (row.has("added")) {
                                        obs.added = row.getInt("added");
                                    }
                                    list.add(obs);
                                }
                            }
                        }
                        break;
                    }
                    case 503: {
                        // The current activity is finished and MaintenanceActivity is started with
                        // NEW_TASK and CLEAR_TASK, so it becomes the only activity in a new task.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    }
                    default: {
                        // Prefers the server's message body and falls back to the generic request
                        // error string.
                        if (!TextUtils.isEmpty(response.content))
                            showToast(response.content);
                        else
                            showToast(mActivity.getString(R.string.common_request_error));
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a JSON error partway through the array, returns the rows
                // parsed before it.
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<ProfileCity> result) {
            super.onPostExecute(result);
            // Once the fragment is detached, its views and activity can no longer be updated, so
            // the result is dropped.
            if (!isAdded())
                return;
            showProgressDialog(false);
            // Called in every case, so the pull indicator never stays spinning after a load.
            pull_to_refresh_lounges_lv.onRefreshComplete();
            if (result != null && result.size() > 0) {
                values.addAll(result);
                adapter.notifyDataSetChanged();
                lstSetting.setVisibility(View.VISIBLE);
            } else {
                // An empty page hides the list only for a first load or a search. An empty next
                // page leaves the existing rows visible.
                if (isFirstLoad)
                    lstSetting.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Shows each city's name and an add button, which is hidden for cities already added.
     */
    public class ProfileCityAdapter extends ArrayAdapter<ProfileCity> {
        private Context context;
        /**
         * This is the fragment's list until refill replaces it with a copy; after that, rows the
         * fragment appends no longer reach this adapter.
         */
        private ArrayList<ProfileCity> values;

        public ProfileCityAdapter(Context context, ArrayList<ProfileCity> values) {
            // Resource -1 is passed because getView inflates its own row layout.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            // Counts this.values, not the list the superclass holds, so the count follows refill.
            return values.size();
        }

        public void refill(ArrayList<ProfileCity> newList) {
            values = new ArrayList<>(newList);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Recycled rows reuse the holder stored in the tag and skip inflation and
            // findViewById.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.param_add_city_row, parent, false);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                holder.rlAdd = (RelativeLayout) convertView.findViewById(R.id.rl_add);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ProfileCity obs = values.get(position);
            // A null entry returns the row unchanged, so it keeps whatever a recycled view showed
            // before.
            if (obs == null)
                return convertView;

            holder.tvTitle.setText(obs.name);

            // A new listener is set every time because rows are recycled; otherwise a reused row
            // would still send the request for the city it showed earlier.
            if (obs.added == 1) {
                holder.rlAdd.setVisibility(View.GONE);
            } else {
                holder.rlAdd.setVisibility(View.VISIBLE);
                holder.rlAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AddCityDoInBackground(obs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }

            return convertView;
        }

        @Override
        public ProfileCity getItem(int position) {
            // Returns null for an out-of-range position instead of throwing.
            if (position >= 0 && position < values.size())
                return values.get(position);
            return null;
        }

        class ViewHolder {
            TextView tvTitle;
            RelativeLayout rlAdd;
        }
    }

    /**
     * AsyncTask to add a city
     */
    private class AddCityDoInBackground extends AsyncTask<Void, Void, Void> {
        /**
         * Set in the background by getWebserviceDetails and read by onPostExecute on the main
         * thread.
         */
        WebResponse response;
        /**
         * The same object held in values, so changing it in onPostExecute changes the row shown.
         */
        ProfileCity city;

        public AddCityDoInBackground(ProfileCity city) {
            this.city = city;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the list load, the dialog is shown on every add request.
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                switch (response.code) {
                    case 200: {
                        // Marking the city added and notifying the adapter hides its add button
                        // without reloading the page.
                        city.added = 1;
                        adapter.notifyDataSetChanged();
                        if (values.size() == 0)
                            lstSetting.setVisibility(View.GONE);
                        // Saves "hunt_city_change" as true in preferences, marking that a city was
                        // added.
                        PreferenceUtils.saveBoolean("hunt_city_change", true, mActivity);
                        break;
                    }
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // The id placed in the path is the city's id taken from the list row.
                String addCityUrl = "v2/users/"
                        + city.id
                        + "/profiles/huntlocations/cities";
                // POST with a null body; all the request data is in the path.
                response = BaseWebService.getInstance().post(addCityUrl, null);
                switch (response.code) {
                    case 200: {
                        break;
                    }
                    case 503: {
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    }
                    // No break is needed because this is the last case in the switch.
                    default: {
                        if (!TextUtils.isEmpty(response.content))
                            showToast(response.content);
                        else
                            showToast(mActivity.getString(R.string.common_request_error));
                    }
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }
    }

    @Override
    public void callMurFragment() {
        super.callMurFragment();
        // Unwinds to level 2 through the activity.
        mActivity.returnToLevel(2);
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        mActivity.returnToLevel(2);
        // After unwinding to level 2, FilterFragment is added over content_frame and kept on the
        // back stack, so Back returns to the screen below.
        FilterFragment fragment = new FilterFragment();
        FragmentTransaction ft2 = mActivity.getSupportFragmentManager().beginTransaction();
        ft2.add(R.id.content_frame, fragment, "FilterFragment");
        ft2.addToBackStack(null);
        ft2.commit();
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        // Unwinds to MyProfileListFragment first, so the new screen opens on top of the profile
        // list and not on top of this one.
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralEmailFragment fragment = new GeneralEmailFragment();
        FragmentTransaction ft2 = mActivity.getSupportFragmentManager().beginTransaction();
        ft2.add(R.id.content_frame, fragment, "GeneralEmailFragment");
        // A named back stack entry lets the screen be found by its name later.
        ft2.addToBackStack("GeneralEmailFragment");
        ft2.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        // Unwinds to the profile list, then adds the smartphone settings screen over it under a
        // named back stack entry.
        mActivity.returnFragmentByName("MyProfileListFragment");
        GeneralSmartPhoneFragment fragment = new GeneralSmartPhoneFragment();
        FragmentTransaction ft2 = mActivity.getSupportFragmentManager().beginTransaction();
        ft2.add(R.id.content_frame, fragment, "GeneralSmartPhoneFragment");
        ft2.addToBackStack("GeneralSmartPhoneFragment");
        ft2.commit();
    }


    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        // Same pattern as the email and smartphone screens: unwind to the profile list, then add
        // the favourites screen.
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamFavoriteFragment fragment = new ParamFavoriteFragment();
        FragmentTransaction ft2 = mActivity.getSupportFragmentManager().beginTransaction();
        ft2.add(R.id.content_frame, fragment, "ParamFavoriteFragment");
        ft2.addToBackStack("ParamFavoriteFragment");
        ft2.commit();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        mActivity.returnFragmentByName("MyProfileListFragment");
        ParamPublicationFragment fragment = new ParamPublicationFragment();
        FragmentTransaction ft2 = mActivity.getSupportFragmentManager().beginTransaction();
        ft2.add(R.id.content_frame, fragment, "ParamPublicationFragment");
        // This entry has no name, unlike the other settings screens, so it cannot be looked up by
        // name later.
        ft2.addToBackStack(null);
        ft2.commit();
    }

}
