/*
 * Lets the user choose, for a hunt lounge, who may post and see publications and discussions, then
 * either passes those choices on to the next creation step or saves them to the server for an
 * existing lounge. The four spinners share one adapter, and onItemSelected stores each spinner's
 * position in a matching field, where position 0 means allowed and position 1 means not allowed.
 * Whether loungeObject is present picks the path: when it is null the Next button pushes
 * CreateChasseFragmentStep2 with the flags in a bundle, and otherwise it starts
 * UpdateLoungeDoInBackround. That task sends a PUT, updates the local caches, logs in again and
 * retries once the session has expired, and goes back on an HTTP 200.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.MySpinnerAdapter;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Limitation des possibilités au niveau visibilité pour les publications et les discussions d'un salon
 * */
public class LimitationAgendaFragment extends CreateChasseBaseFragment implements AdapterView.OnItemSelectedListener {

    /**
     * One adapter over the limit_arrays strings, shared by all four spinners, so every spinner
     * offers the same choices at the same positions.
     */
    private MySpinnerAdapter adapter;

    private Spinner spPubCanPublish, spPubCanSee, spDisCanPublish, spDisCanSee;

    private TextView tv_limit_publication_can_publish, tv_limit_publication_can_see, tv_limit_dis_can_publish, tv_limit_dis_can_see, continue_tv;

    private RelativeLayout btn_suivant;

    private String meetDate = "", endDate = "", name = "", description = "", photo = "";

    /**
     * Spinner positions, not server flags: 0 means allowed and 1 means not allowed. Each place
     * that builds a request turns 1 into 0 and any other value into 1.
     */
    private int pubCanPublishValue = 0, pubCanSeeValue = 0, disCanPublishValue = 0, disCanSeeValue = 0;

    /**
     * Replaced in onCreate whenever arguments exist; Bundle.getInt gives 0 when the "from" key is
     * missing.
     */
    private int from = NPConstants.FROM_CHASSE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getString returns null for a missing key, so the empty-string defaults hold only
        // when there are no arguments at all.
        if (getArguments() != null) {
            name = getArguments().getString("name");
            description = getArguments().getString("description");
            photo = getArguments().getString("photo");
            meetDate = getArguments().getString("meetingDate");
            endDate = getArguments().getString("endDate");
            from = getArguments().getInt("from");
            // loungeObject and loungeID are inherited; a non-null lounge switches the screen from
            // creating to editing an existing lounge.
            loungeObject = (MesLounges) getArguments().getParcelable("chasseObject");
            if (loungeObject != null) {
                loungeID = loungeObject.getLoungeId();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.limitation_layout, container, false);

        // Get views
        spPubCanPublish = (Spinner) view.findViewById(R.id.sp_can_pub_publish);
        spPubCanSee = (Spinner) view.findViewById(R.id.sp_can_pub_see);
        spDisCanPublish = (Spinner) view.findViewById(R.id.sp_can_dis_publish);
        spDisCanSee = (Spinner) view.findViewById(R.id.sp_can_dis_see);
        tv_limit_publication_can_publish = (TextView) view.findViewById(R.id.tv_limit_publication_can_publish);
        tv_limit_publication_can_see = (TextView) view.findViewById(R.id.tv_limit_publication_can_see);
        tv_limit_dis_can_publish = (TextView) view.findViewById(R.id.tv_limit_dis_can_publish);
        tv_limit_dis_can_see = (TextView) view.findViewById(R.id.tv_limit_dis_can_see);
        btn_suivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        continue_tv = (TextView) view.findViewById(R.id.continue_tv);

        // Called before the adapter is set.
        setupViews(view, true);

        // All four spinners start at position 0, which means allowed; display() may later move
        // them to the stored values of an existing lounge.
        adapter = new MySpinnerAdapter(getContext(), R.layout.spinner_item, Arrays.asList(getResources().getStringArray(R.array.limit_arrays)));
        spPubCanPublish.setAdapter(adapter);
        spPubCanPublish.setSelection(0);
        spPubCanSee.setAdapter(adapter);
        spPubCanPublish.setSelection(0);
        spDisCanPublish.setAdapter(adapter);
        spPubCanPublish.setSelection(0);
        spDisCanSee.setAdapter(adapter);
        spPubCanPublish.setSelection(0);

        // Set on item selected list
        spPubCanPublish.setOnItemSelectedListener(this);
        spPubCanSee.setOnItemSelectedListener(this);
        spDisCanPublish.setOnItemSelectedListener(this);
        spDisCanSee.setOnItemSelectedListener(this);

        btn_suivant.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString("name", name);
                bundle.putString("description", description);
                bundle.putString("photo", photo);
                bundle.putString("meetingDate", meetDate);
                bundle.putString("endDate", endDate);
                // The next step always receives a null lounge, because this branch runs only while
                // a new lounge is being created.
                bundle.putParcelable("chasseObject", null);
                bundle.putInt("from", from);

                // 1-> false , 0 -> true
                bundle.putInt("allow_add_pub", pubCanPublishValue == 1 ? 0 : 1);
                bundle.putInt("allow_show_pub", pubCanSeeValue == 1 ? 0 : 1);
                bundle.putInt("allow_add_discussion", disCanPublishValue == 1 ? 0 : 1);
                bundle.putInt("allow_show_discussion", disCanSeeValue == 1 ? 0 : 1);

                // Creation flow: the fragment is added over content_frame and put on the back
                // stack, so the back key returns here with the choices kept.
                if (loungeObject == null) {
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    CreateChasseFragmentStep2 fragment = new CreateChasseFragmentStep2();
                    fragment.setArguments(bundle);
                    ft.add(R.id.content_frame, fragment, "CreateChasseFragmentStep2");
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    // Editing flow: the server is called only when a connection exists; otherwise
                    // only a toast is shown.
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new UpdateLoungeDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToast(R.string.no_internet);
                    }
                }
            }
        });

        display();

        // Update screen when update lounge
        handleHeaderBotton(view, loungeID > 0);

        tv_limit_publication_can_publish.setTypeface(roboto_medium);
        tv_limit_publication_can_see.setTypeface(roboto_medium);
        tv_limit_dis_can_publish.setTypeface(roboto_medium);
        tv_limit_dis_can_see.setTypeface(roboto_medium);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(102);
        setToolbarDrawableTitle(R.drawable.group_bg_title, R.string.salon);
    }

    /**
     * Copies the flags of an existing lounge into the fields and the spinners and relabels the
     * button; it does nothing when creating. A stored flag of 1 selects position 0, and any other
     * value selects position 1.
     */
    public void display() {
        if (loungeObject != null) {
            continue_tv.setText(mActivity.getString(R.string.valider_caps));
            // 0-> allow, 1->disallow
            pubCanPublishValue = loungeObject.getAllowAdd() == 1 ? 0 : 1;
            spPubCanPublish.setSelection(pubCanPublishValue);
            pubCanSeeValue = loungeObject.getAllowshow() == 1 ? 0 : 1;
            spPubCanSee.setSelection(pubCanSeeValue);
            disCanPublishValue = loungeObject.getAllowAddChat() == 1 ? 0 : 1;
            spDisCanPublish.setSelection(disCanPublishValue);
            disCanSeeValue = loungeObject.getAllowshowChat() == 1 ? 0 : 1;
            spDisCanSee.setSelection(disCanSeeValue);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.sp_can_dis_publish:
                disCanPublishValue = position;
                break;

            case R.id.sp_can_dis_see:
                disCanSeeValue = position;
                break;

            case R.id.sp_can_pub_publish:
                pubCanPublishValue = position;
                break;

            case R.id.sp_can_pub_see:
                pubCanSeeValue = position;
                break;

            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Sends the four flags to the server off the UI thread, then goes back or shows the server's
     * message.
     */
    private class UpdateLoungeDoInBackround extends AsyncTask<Void, String, Void> {
        /**
         * response holds the result that runPostExecute reads; loginResponse is set only when a
         * new login is attempted.
         */
        WebResponse response, loginResponse;
        JSONObject jsonObj;

        public UpdateLoungeDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            // A fresh WebResponse is created here, so runPostExecute has an object to read even
            // when the request throws before response is reassigned.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Exceptions are caught and printed, so the task always reaches onPostExecute.
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            if (progress != null && progress.length > 0) {
                showToast(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all UI work, including the progress dialog, once the fragment is no longer
            // attached.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        /**
         * The same position-to-flag rule as the creation bundle: a spinner at position 1 sends 0,
         * and one at position 0 sends 1.
         */
        public void getWebserviceDetails() {
            try {
                String url = "v2/hunts/" + loungeID + "/allowaddshowchat";
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("allow_add", pubCanPublishValue == 1 ? 0 : 1);
                jsonObject.put("allow_show", pubCanSeeValue == 1 ? 0 : 1);
                jsonObject.put("allow_add_chat", disCanPublishValue == 1 ? 0 : 1);
                jsonObject.put("allow_show_chat", disCanSeeValue == 1 ? 0 : 1);
                response = BaseWebService.getInstance().put(url, jsonObject.toString());

                // Local state changes only on HTTP 200 and only when the body reports success as
                // true.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    jsonObj = new JSONObject(response.content);
                    if (jsonObj.has("success") && jsonObj.getBoolean("success")) {
                        PreferenceManager.setUpdateLoungeInfo(true, mActivity);
                        // Copies the sent flags into the shared lounge object, so screens that
                        // hold the same object see the new values.
                        loungeObject.setAllowAddChat(disCanPublishValue == 1 ? 0 : 1);
                        loungeObject.setAllowshowChat(disCanSeeValue == 1 ? 0 : 1);
                        loungeObject.setAllowAdd(pubCanPublishValue == 1 ? 0 : 1);
                        loungeObject.setAllowshow(pubCanSeeValue == 1 ? 0 : 1);

                        // When the server returns a non-empty sqlite array, the agenda cache is
                        // rebuilt from it; when the key is absent, the single hunt row is updated
                        // instead. When the key is present but the array is empty, neither cache
                        // is touched.
                        if (jsonObj.has("sqlite")) {
                            JSONArray json = jsonObj.getJSONArray("sqlite");
                            if (json != null && json.length() > 0) {
                                CommonCacheDB.getInstance().updateAllAgenda(json);
                            }
                        } else {
                            HuntDB.getInstance().update(loungeObject);
                        }
                    }
                } else if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    if (!PreferenceManager.isSaveLogin(mActivity)) {
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.deConnect();
                            }
                        });
                    } else {
                        // Logs in again through the Facebook endpoint or the email endpoint,
                        // depending on how the user first signed in.
                        if (PreferenceManager.isFBLogin(mActivity)) {
                            String url_FB_Login = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(url_FB_Login);
                        } else {
                            String url_Login = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                    + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            loginResponse = BaseWebService.getInstance().getWithoutSession(url_Login);
                        }
                        // 503 from the login call: the current activity is closed and
                        // MaintenanceActivity is started in a new, cleared task.
                        if (loginResponse.code == 503) {
                            mActivity.finish();
                            Intent i = new Intent(mActivity, MaintenanceActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        } else if (loginResponse.code == HttpURLConnection.HTTP_OK) {
                            // A successful login saves the profile and then calls this method
                            // again, and that call reassigns response. runPostExecute therefore
                            // sees the result of the retried PUT, not the original 401.
                            if (!TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            }
                        } else if (loginResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED || loginResponse.code == HttpURLConnection.HTTP_FORBIDDEN
                                || loginResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            showToast(loginResponse.content);
                        }
                    }

                } else if (response.code == 503) {
                    mActivity.finish();
                    Intent i = new Intent(mActivity, MaintenanceActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Decides only on the HTTP code: a 200 goes back even when the body's success is false,
         * and any other code shows the response content as a toast.
         */
        public void runPostExecute() {
            try {
                if (response.code == HttpURLConnection.HTTP_OK) {
                    onBackPress();
                } else {
                    showToast(response.content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
