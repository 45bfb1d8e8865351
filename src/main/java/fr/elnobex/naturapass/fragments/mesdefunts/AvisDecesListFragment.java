/*
 * Shows death notices (AvisDeces) in a ListView. The user can search them, read one in a dialog,
 * and either link a notice to a deceased profile or open the profile already linked. When the view
 * is created, a GetDeadReportTask runs once: it parses the JSON handed in through the arguments if
 * there is any, and otherwise queries the server with the search box text. jsonDefunts is emptied
 * after that first parse, so later searches from the keyboard or the search icon always go to the
 * server. onResume reads the LINK_AVIS_ID and LINK_DEFUNT_ID preferences to mark a notice as
 * linked.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.AvisDeces;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AvisDecesListFragment extends BaseFragment{

    private ListView mListView;
    private DefuntResultAdapter defuntResultAdapter;
    /**
     * Backing list that the adapter reads directly. It is refilled in onPostExecute and changed in
     * onResume, both on the UI thread, and each change is followed by notifyDataSetChanged.
     */
    ArrayList<AvisDeces> defuntProfils = new ArrayList<>();
    private DisplayImageOptions markerEmpty;
    private int from = NPConstants.FROM_AVIS_BYZONE;
    private View rootView;
    private EditText city_editText;
    /**
     * JSON text of an object with a top-level "list" array of notices. It is non-empty only until
     * the first task parses it; after that it stays empty.
     */
    String jsonDefunts =  "";
    String titleText = "";
    String cementeryId = "";

    /**
     * Builds the fragment with a title and a cemetery id but no JSON, so jsonDefunts reads back as
     * null and the first load queries the server with an empty search.
     */
    public static AvisDecesListFragment getInstance(int from, String title, String cementeryId) {
        AvisDecesListFragment fragment = new AvisDecesListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("from", from);
        bundle.putString("cementeryId", cementeryId);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Builds the fragment with a preloaded notice list, which is parsed for the first display
     * instead of calling the server.
     */
    public static AvisDecesListFragment getInstance(String jsonDefunts, int from) {
        AvisDecesListFragment fragment = new AvisDecesListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("jsonDefunts", jsonDefunts);
        bundle.putInt("from", from);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments. A recreated fragment therefore keeps the
        // JSON already emptied by the first parse, and its first load searches the server instead
        // of reparsing the original list.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from");
            jsonDefunts = savedInstanceState.getString("jsonDefunts");
            titleText = savedInstanceState.getString("title");
            cementeryId = savedInstanceState.getString("cementeryId");
        } else {
            // Without arguments the defaults apply. With arguments, a missing string key yields
            // null and a missing from yields 0.
            from = getArguments() != null ? getArguments().getInt("from") : NPConstants.FROM_AVIS_BYZONE;
            jsonDefunts = getArguments() != null ? getArguments().getString("jsonDefunts") : "";
            titleText = getArguments()!=null?getArguments().getString("title"):"";
            cementeryId = getArguments()!=null?getArguments().getString("cementeryId"):"";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("from", from);
        outState.putString("cementeryId",cementeryId);
        outState.putString("jsonDefunts", jsonDefunts);
        outState.putString("title", titleText);
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.avis_deces_result_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) rootView.findViewById(R.id.lv_defunts);

        // The corner radius is half of dimen_70, which turns a square image of that size into a
        // circle. The same placeholder is used while loading, for an empty URI and on failure.
        markerEmpty = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.dimen_70) / 2))
                .showImageOnLoading(R.drawable.defun_ic_no_group_image) // resource or drawable
                .showImageForEmptyUri(R.drawable.defun_ic_no_group_image)// resource or drawable
                .showImageOnFail(R.drawable.defun_ic_no_group_image)// resource or drawable
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        defuntResultAdapter = new DefuntResultAdapter();
        mListView.setAdapter(defuntResultAdapter);
        ImageView searchButton = (ImageView)rootView.findViewById(R.id.ic_search);
        city_editText = (EditText)rootView.findViewById(R.id.defunt_editText);
        city_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a load. true is returned only when a
                // task actually started; offline, a toast is shown and the event is not consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (ConnectivityUtils.isConnected(mActivity)){
                        new GetDeadReportTask().execute();
                        return true;
                    }
                    showToastNoNetwork();
                }
                return false;
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConnectivityUtils.isConnected(mActivity)){
                    new GetDeadReportTask().execute();
                }else {
                    showToastNoNetwork();
                }
            }
        });
        // The first load uses the thread pool, so it does not queue behind other AsyncTasks.
        // Searches started by the user call execute() and use the default serial executor.
        if (InternetConnection.isConnected(mActivity)){
            new GetDeadReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else {
            showToastNoNetwork();
        }
        
        setupViews(rootView, roboto_condensed);
    }


    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.avis_deces_title);


        // Link report to defunt flow
        String avisId = PreferenceUtils.getString("LINK_AVIS_ID", null, mActivity);
        String defuntId = PreferenceUtils.getString("LINK_DEFUNT_ID", null, mActivity);

        // Both keys must be set. The first notice whose id matches, ignoring case, gets the defunt
        // id and its row is redrawn. Both keys are then removed even when nothing matched, so an
        // old pair is not applied on a later resume.
        if (avisId != null && defuntId != null) {
            for (AvisDeces avisDeces : defuntProfils) {
                if (avisDeces.getId().equalsIgnoreCase(avisId)) {
                    avisDeces.setLinkedDefuntId(defuntId);
                    defuntResultAdapter.notifyDataSetChanged();
                    break;
                }
            }

            PreferenceUtils.remove("LINK_AVIS_ID", mActivity);
            PreferenceUtils.remove("LINK_DEFUNT_ID", mActivity);
        }
    }

    /**
     * Loads one batch of notices off the UI thread. Each run has its own results list and
     * webResponse, so concurrent runs do not mix items; whichever run finishes last decides what
     * is shown.
     */
    private class GetDeadReportTask extends AsyncTask<Void, Void, Void> {
        WebResponse webResponse;
        ArrayList<AvisDeces> results = new ArrayList<AvisDeces>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown before the background work starts and is hidden in
            // onPostExecute while the fragment is still attached.
            showProgressDialog(true, true);
            this.webResponse = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The notices handed in (the dashboard's bundled list) are the first list shown; the
            // searches after it ask the server.
            if (!TextUtils.isEmpty(jsonDefunts)) {
                getAvisFromJson();
            } else {
                getWebserviceDetails();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void params) {
            // If the fragment is no longer attached, the results are dropped without touching the
            // list.
            if (isAdded()) {
                showProgressDialog(false);
                // The list is cleared even when results is empty, so a search with no hits or a
                // failed request leaves an empty list on screen.
                defuntProfils.clear();
                if (results.size()>0){
                    defuntProfils.addAll(results);
                }
                defuntResultAdapter.notifyDataSetChanged();
            }
        }


        public void getAvisFromJson() {
            try {
                // A malformed document or a missing "list" key throws and is caught, leaving
                // results with whatever items were parsed before the error. Items for which
                // parseAvisDeces returns null are skipped.
                JSONArray jsonArray = new JSONObject(jsonDefunts).getJSONArray("list");
                for (int i = 0; i < jsonArray.length(); i++) {
                    AvisDeces avisDeces = DataParseUtils.parseAvisDeces(jsonArray.getJSONObject(i));
                    if (avisDeces != null) {
                        results.add(avisDeces);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This runs whether or not parsing succeeded, so every later run, searches included,
            // goes through getWebserviceDetails.
            jsonDefunts = "";
        }

        public void getWebserviceDetails() {
            try {
                // A search replaces the list shown, so it asks for the first results.
                String url = "v2/avisdedeces/all?search="+URLEncoder.encode(city_editText.getText().toString().trim(), "UTF-8")+"&limit=10&offset=0";
                webResponse = BaseWebService.getInstance().get(url);

                switch (webResponse.code) {
                    case 200:
                        JSONObject jobj = new JSONObject(webResponse.content);
                        // A 200 response without a "list" key leaves results empty, and the list
                        // shown is then cleared.
                        if (jobj.has("list")){
                            JSONArray jsonArray = jobj.getJSONArray("list");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                AvisDeces avisDeces = DataParseUtils.parseAvisDeces(jsonArray.getJSONObject(i));
                                if (avisDeces != null) {
                                    results.add(avisDeces);
                                }
                            }
                        }
                        break;
                    // Maintenance mode: this activity is finished and MaintenanceActivity starts
                    // in a cleared task, so back does not return here.
                    case 503:
                        mActivity.finish();
                        Intent restartApp = new Intent(mActivity, MaintenanceActivity.class);
                        restartApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(restartApp);
                        break;
                    // Session rejected. Without a saved login, the session id is dropped and the
                    // user is disconnected. With one, the app logs in again, by Facebook id or by
                    // stored email and password, and then retries the search.
                    case 401:
                        // Check isSaveLogin is true
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            // deConnect is posted to the UI thread because this code runs inside
                            // doInBackground.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });

                        } else {
                            WebResponse loginResponse;
                            // If facebook login
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String loginUrl = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {
                                // If normal login
                                String loginUrl = getString(R.string.login_url)
                                        + "email="
                                        + PreferenceManager.getLoginUserName(mActivity)
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);

                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }

                            // Manage service code
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent restartApp1 = new Intent(mActivity,
                                        MaintenanceActivity.class);
                                restartApp1
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(restartApp1);
                            } else if (loginResponse.code == 200) {
                                // Re-call webservice to get result
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // The profile data is saved first so the retry uses the new
                                    // session. Items from the retry are added to this task's
                                    // results list, and a further 401 goes through this login step
                                    // again.
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401
                                    || loginResponse.code == 403
                                    || loginResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Show msg error
                                showToast(loginResponse.content);
                            }
                        }
                        break;
                    // For any other status, the response body is passed to showToast as the
                    // message. results stays empty, so the list is cleared.
                    default:
                        // Show msg error
                        showToast(webResponse.content);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows defuntProfils as rows. Each row carries a details button and a link-or-profile button.
     */
    private class DefuntResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return defuntProfils.size();
        }

        @Override
        public Object getItem(int position) {
            return defuntProfils.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position, because notices have no numeric key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call instead of reusing convertView, so the final
            // avisDeces that the listeners capture always belongs to this row.
            View view = inflater.inflate(R.layout.avis_deces_item_result, parent, false);

            // init view
            TextView tvName = (TextView) view.findViewById(R.id.name);
            TextView txtDepartment = (TextView) view.findViewById(R.id.txt_department);
            TextView txtCommune = (TextView) view.findViewById(R.id.txt_commune);
            TextView txtDobDod = (TextView) view.findViewById(R.id.txt_dob_dod);
            TextView txtLabelLink = (TextView) view.findViewById(R.id.btn_link_label);
            RelativeLayout btnAccessInfo = (RelativeLayout) view.findViewById(R.id.btn_access_info);
            RelativeLayout btnLinkDefunt = (RelativeLayout) view.findViewById(R.id.btn_link_defunt);

            // set data
            final AvisDeces avisDeces = defuntProfils.get(position);

            tvName.setText(avisDeces.getFirstName() + " " + avisDeces.getLastName());
            txtCommune.setText(avisDeces.getDeathCity());
            txtDepartment.setText(avisDeces.getDepartment());

            try {
                // The birth date is converted from the dob input pattern to the birthday output
                // pattern. If parsing fails, for example on null or another format, the raw string
                // is shown.
                Date date = DateUtils.sdf_dob_input.parse(avisDeces.getDob());
                txtDobDod.setText(DateUtils.sdf_output_birthday.format(date));
            } catch (Exception ex) {
                ex.printStackTrace();
                txtDobDod.setText(avisDeces.getDob());
            }

            // An empty linked id means the notice is not linked yet: the label offers linking. The
            // click handler below uses the same test, so the label and the action always agree.
            if (TextUtils.isEmpty(avisDeces.getLinkedDefuntId())) {
                txtLabelLink.setText(R.string.link_avis_to_defunt);
            } else {
                txtLabelLink.setText(R.string.profile_defunt);
            }

            btnAccessInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showReportDetailDialog(avisDeces);
                }
            });

            btnLinkDefunt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(avisDeces.getLinkedDefuntId())) {
                        // Open the screen to link this report to a defunt
                        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // The link screen receives this notice's id. It is added on top rather
                        // than replacing this fragment, so this fragment and its loaded list stay
                        // in place underneath.
                        Fragment fragment = LinkToDefuntFragment.getInstance(NPConstants.FROM_LINK_DEFUNT, avisDeces.getId());
                        fragmentTransaction.addToBackStack(LinkToDefuntFragment.class.getSimpleName());
                        fragmentTransaction.add(R.id.content_frame, fragment, LinkToDefuntFragment.class.getSimpleName()).commit();
                    } else {
                        openDefuntProfil(avisDeces.getLinkedDefuntId());
                    }
                }
            });

            return view;
        }
    }

    /**
     * Opens a centred dialog with the full notice, sized to 90% of the screen width; on a 1080 px
     * wide display the content is 972 px wide.
     */
    private void showReportDetailDialog(AvisDeces avisDeces) {
        if (avisDeces == null) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;


        DialogPlus dialog = DialogPlus.newDialog(mActivity)
                .setContentHolder(new ViewHolder(R.layout.dialog_avis_deces))
                .setContentBackgroundResource(R.drawable.white_layout_bg)
                .setContentWidth((int) (0.9f * width))
                .setGravity(Gravity.CENTER)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        // Only the tv_no view closes the dialog; clicks on other views are
                        // ignored.
                        switch (view.getId()) {
                            case R.id.tv_no: {
                                dialog.dismiss();
                                break;
                            }
                        }
                    }
                })
                .create();


        View rootView = dialog.getHolderView();

        //override font
        overrideFonts(rootView);

        // init view
        TextView txtReportBy = (TextView) rootView.findViewById(R.id.report_by);
        TextView txtReportDate = (TextView) rootView.findViewById(R.id.report_date);
        TextView txtTitle = (TextView) rootView.findViewById(R.id.tv_title);
        TextView txtContent = (TextView) rootView.findViewById(R.id.content);

        // set data
        txtTitle.setText(getString(R.string.report_title, avisDeces.getFirstName() + " " + avisDeces.getLastName()));
        txtReportBy.setText(getString(R.string.report_by, avisDeces.getReporter()));
        // Literal newlines become <br/> before Java escapes are unescaped, and the result is
        // rendered as HTML. Escaped \n sequences therefore become plain newline characters, which
        // HTML rendering shows as spaces, while the original line breaks render as breaks.
        txtContent.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(avisDeces.getDeadNotice().replaceAll("\n", "<br/>"))));

        try {
            // The report date uses sdf_input, a different input pattern from the birth date in the
            // rows. If parsing fails, the raw value is shown after " le ".
            Date date = DateUtils.sdf_input.parse(avisDeces.getReportDate());
            txtReportDate.setText(DateUtils.sdf_output_birthday.format(date));
        } catch (Exception e) {
            e.printStackTrace();
            txtReportDate.setText(" le " + avisDeces.getReportDate());
        }

        dialog.show();
    }

    /**
     * Opens MesDefuntsFragment with the profile read from the local DefuntDB, sliding it in on top
     * of this fragment and on the back stack.
     */
    private void openDefuntProfil(String defuntId) {
        DefuntDB defuntDB = DefuntDB.getInstance();
        DefuntProfil defuntProfil = defuntDB.get(defuntId);

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        Fragment fragment = MesDefuntsFragment.getInstance(defuntProfil);
        fragmentTransaction.addToBackStack(MesDefuntsFragment.class.getSimpleName());
        fragmentTransaction.add(R.id.content_frame, fragment, MesDefuntsFragment.class.getSimpleName()).commit();
    }
}
