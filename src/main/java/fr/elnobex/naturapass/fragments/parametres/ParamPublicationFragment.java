/*
 * Shows the three default-sharing choices as a checked list and sends a newly tapped choice to the
 * server on a background task. The field sharing holds the current share code: it starts from the
 * preferences, is compared with the tapped row, and tells the adapter which row to check. It
 * changes in onPostExecute, and only when the answer code is 200; the code is then also saved and
 * the list redrawn. A 401 answer leads to a login with the stored credentials and a repeat of the
 * PUT, and a 503 answer opens the maintenance screen. The callParam overrides call onBackPress to
 * leave this tab, and three of them then add the chosen settings screen.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The sharing tab: who my new publications are shared with by default, only me, my friends, or
 * all the members (share codes 0, 1 and 3). The choice is sent to the server
 * (NPConstants.DEFAULT_SHARING_URL) and kept with PreferenceManager.setDefaultSharing, where the
 * publication screens read it.
 */
public class ParamPublicationFragment extends ParamBaseFragment {

    /** Share codes of the rows, in the order of the array publication_share_display. */
    private static final int[] SHARE_VALUES = {0, 1, 3};

    private TextView tvTitle;
    private ExpandableHeightListView lstShare;
    private ShareAdapter adapter;
    /**
     * Current default share code, one of SHARE_VALUES; read by the click listener and by
     * ShareAdapter.getView to place the check mark.
     */
    private int sharing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.param_publication_layout, container, false);
        setupMenuBar(view, 1);

        tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        lstShare = (ExpandableHeightListView) view.findViewById(R.id.lst_share);
        lstShare.setExpanded(true);

        // Read before the adapter is set, so the first drawing already checks the stored choice.
        sharing = PreferenceManager.getDefaultSharing(mActivity);
        adapter = new ShareAdapter(mActivity, Arrays.asList(mActivity.getResources().getStringArray(R.array.publication_share_display)));
        lstShare.setAdapter(adapter);
        lstShare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row that is already checked sends nothing.
                if (SHARE_VALUES[position] == sharing) {
                    return;
                }
                // Without a network only a toast is shown, and the check stays on the old row.
                if (ConnectivityUtils.isConnected(mActivity)) {
                    // The thread pool executor lets this PUT run without waiting behind other
                    // AsyncTasks on the default serial executor.
                    new PutSharingDoInBackground(SHARE_VALUES[position]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                }
            }
        });

        setupViews(view, true);
        tvTitle.setTypeface(helevita_bold);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.parametres_1);
    }

    @Override
    protected void callParamProfile() {
        super.callParamProfile();
        onBackPress();
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        // onBackPress runs before the add, so the email settings are added after this tab is left.
        onBackPress();
        GeneralEmailFragment fragment = new GeneralEmailFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment, "GeneralEmailFragment");
        transaction.addToBackStack("GeneralEmailFragment");
        transaction.commit();
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        onBackPress();
        GeneralSmartPhoneFragment fragment = new GeneralSmartPhoneFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment, "GeneralSmartPhoneFragment");
        transaction.addToBackStack("GeneralSmartPhoneFragment");
        transaction.commit();
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        onBackPress();
        ParamFavoriteFragment fragment = new ParamFavoriteFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment, "ParamFavoriteFragment");
        transaction.addToBackStack("ParamFavoriteFragment");
        transaction.commit();
    }

    /**
     * Row positions index SHARE_VALUES, so the display array has to list the same three choices in
     * the same order. The -1 layout id is never inflated, because getView builds every row itself.
     */
    public class ShareAdapter extends ArrayAdapter<String> {
        private Context context;

        public ShareAdapter(Context context, List<String> values) {
            super(context, -1, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses the views found once and kept in its tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.param_share_row, parent, false);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                holder.ivCheck = (ImageView) convertView.findViewById(R.id.check);
                holder.tvTitle.setTypeface(roboto_condensed);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvTitle.setText(getItem(position));
            // Example: with sharing 1, only the second row (share code 1) gets check_active.
            holder.ivCheck.setImageResource(SHARE_VALUES[position] == sharing ? R.drawable.check_active : R.drawable.check);
            return convertView;
        }

        class ViewHolder {
            TextView tvTitle;
            ImageView ivCheck;
        }
    }

    /**
     * Sends one share code. response is replaced by the server's answer on the background thread
     * and read on the UI thread in onPostExecute.
     */
    private class PutSharingDoInBackground extends AsyncTask<Void, Void, Void> {
        private int share;
        private WebResponse response, response1;

        public PutSharingDoInBackground(int share) {
            this.share = share;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            // A non-null response is set here, so onPostExecute has an object to read even when
            // the request throws before replacing it.
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the request ran; then neither the dialog
            // nor the list is touched.
            if (isAdded()) {
                showProgressDialog(false);
                // For any other code, the handling happened in the background and the check stays
                // on the old row.
                if (response.code == 200) {
                    sharing = share;
                    PreferenceManager.setDefaultSharing(share, mActivity);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on the background thread. The body is the JSON object {"share": code}, for example
         * {"share":3} for all members.
         */
        public void getWebserviceDetails() {
            try {
                JSONObject params = new JSONObject();
                params.put("share", share);
                response = BaseWebService.getInstance().put(NPConstants.DEFAULT_SHARING_URL, params.toString());
                switch (response.code) {
                    case 200:
                        break;
                    // Without a saved login the user is logged out. With one, a login is made
                    // without a session, by Facebook id or by email and password. If it succeeds,
                    // the profile data is saved and this method runs again, so response then holds
                    // the answer to the repeated PUT.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            logOut();
                        } else {
                            String url;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity);
                            }
                            // Both login forms carry the same device name and token, and
                            // authorized=1.
                            url += "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                    + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url);
                            if (response1.code == 503) {
                                openMaintenance();
                            } else if (response1.code == 200) {
                                // An empty body leaves response at 401, so onPostExecute changes
                                // nothing.
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
                                logOut();
                            } else {
                                showToast(response1.content);
                            }
                        }
                        break;
                    case 503:
                        openMaintenance();
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        private void logOut() {
            // The session id is cleared on this thread; deConnect is posted to the UI thread
            // because this runs from doInBackground.
            PreferenceManager.setSessionID(null, mActivity);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.deConnect();
                }
            });
        }

        private void openMaintenance() {
            mActivity.finish();
            Intent intent = new Intent(mActivity, MaintenanceActivity.class);
            // The maintenance screen starts in a new task that clears the old one, and the current
            // activity is finished first.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
