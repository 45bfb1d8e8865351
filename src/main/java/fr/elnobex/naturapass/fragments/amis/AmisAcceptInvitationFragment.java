/*
 * Loads the friendship invitations waiting for the user into a list and lets the user accept or
 * refuse each one. onCreateView builds the list and, when online, starts a background fetch whose
 * parsed results replace the shared requests list on the main thread. Each row's buttons call
 * answer, which starts a second background task sending PUT or DELETE for that member. Both tasks
 * preset a failure code, make one blocking web call and switch on its status, then apply the
 * outcome in onPostExecute through updateRequestCount. The requests list feeds the adapter and is
 * changed only in onPostExecute, on the main thread.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.FriendRequest;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The requests tab: the members asking for the user's friendship (v2/user/friendship/invitation),
 * each accepted (PUT v2/users/{id}/friendship) or refused (DELETE, as a friendship is removed).
 * Their count is kept for the bar's badge (FRIEND_REQUEST_COUNT).
 */
public class AmisAcceptInvitationFragment extends AmisBaseFragment {

    private ListView mListView;
    private RelativeLayout rlNodata;
    /**
     * Backing list for the adapter; it is replaced wholesale after a successful fetch and shrinks
     * by one after each successful answer.
     */
    private ArrayList<FriendRequest> requests = new ArrayList<>();
    private RequestAdapter adapter;
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.amis_accept_invitation_layout, container, false);
        setupMenuBar(rootView, AMIS_REQUEST);

        mListView = (ListView) rootView.findViewById(R.id.listView);
        rlNodata = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);

        // The corner radius is half the avatar dimension, so a square image becomes a circle; an
        // 80-pixel image gets radius 40. RGB_565 stores 2 bytes per pixel instead of 4, halving
        // the memory used by cached avatars.
        options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        adapter = new RequestAdapter(mActivity);
        mListView.setAdapter(adapter);
        // The empty-state panel stays hidden while the first fetch runs; the fetch's onPostExecute
        // decides whether to show it.
        rlNodata.setVisibility(View.GONE);
        setupViews(rootView, true);

        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetRequestsDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
            // Offline, nothing is fetched, so the empty state is shown at once.
            rlNodata.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(104);
        setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);
        // Redraws the badge from the stored count whenever the tab comes back into view.
        showRequestCount();
    }

    @Override
    protected void callAmisFragment() {
        replaceAmisScreen(new AmisTagFragment(), "AmisTagFragment");
    }

    @Override
    protected void callSearchAmisFragment() {
        replaceAmisScreen(new AmisSearchFragment(), "AmisSearchFragment");
    }

    /**
     * Stores the current count under FRIEND_REQUEST_COUNT before showRequestCount runs, then
     * toggles the empty state. Answering one of 3 requests stores 2 and keeps the panel hidden;
     * answering the last stores 0 and shows it.
     */
    private void updateRequestCount() {
        PreferenceUtils.saveInt(PreferenceUtils.FRIEND_REQUEST_COUNT, requests.size(), mActivity);
        showRequestCount();
        rlNodata.setVisibility(requests.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /** Rows of layout amis_request_listitem: the member, then accept and refuse. */
    private class RequestAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Cached row views, kept in the row's tag so recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            ImageView profile_image;
            TextView username_tv;
            RelativeLayout rl_valider, rl_refuser;
        }

        RequestAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return requests.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.amis_request_listitem, parent, false);
                holder = new ViewHolder();
                holder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
                holder.username_tv = (TextView) convertView.findViewById(R.id.username_tv);
                holder.rl_valider = (RelativeLayout) convertView.findViewById(R.id.rl_valider);
                holder.rl_refuser = (RelativeLayout) convertView.findViewById(R.id.rl_refuser);
                holder.username_tv.setTypeface(roboto_bold);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The row's data is looked up again on every bind because convertView may be a
            // recycled row that showed another request.
            final FriendRequest request = requests.get(position);
            holder.username_tv.setText(request.getUserFullName());
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + request.getUserProfilePicture(), holder.profile_image, options);
            // Listeners are reattached on every bind so a recycled row's buttons answer the
            // request it now shows, not the one it held before.
            holder.rl_valider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(request, true);
                }
            });
            holder.rl_refuser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(request, false);
                }
            });
            return convertView;
        }
    }

    /**
     * Checks connectivity on the main thread before starting a task, so no request is sent while
     * offline.
     */
    private void answer(FriendRequest request, boolean accept) {
        if (ConnectivityUtils.isConnected(mActivity)) {
            new AnswerRequestDoInBackground(request, accept).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
    }

    private class GetRequestsDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        /**
         * Results are parsed into this private list on the worker thread and copied into requests
         * only in onPostExecute, so the adapter never sees a half-filled list.
         */
        private ArrayList<FriendRequest> tmpRequests = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            // Preset so that if the web call throws before assigning response, onPostExecute sees
            // a non-200 code and keeps the current list.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                // Cleared because the 401 branch re-enters this method; without it a retry would
                // append a second copy of any parsed rows.
                tmpRequests.clear();
                response = BaseWebService.getInstance().get("v2/user/friendship/invitation");
                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
                            // The body is expected to be an object holding a "users" array, each
                            // element parsed into one FriendRequest.
                            JSONArray jsa = new JSONObject(response.content).getJSONArray("users");
                            for (int i = 0; i < jsa.length(); i++) {
                                FriendRequest request = DataParseUtils.parseFriendRequest(jsa.getJSONObject(i));
                                // Entries the parser returns as null are skipped, so the list can
                                // end up shorter than the array.
                                if (request != null) {
                                    tmpRequests.add(request);
                                }
                            }
                        }
                        break;
                    case 401:
                        // When reLogin returns true the whole call repeats and its response
                        // overwrites this one; otherwise the 401 code reaches onPostExecute and
                        // the list is left untouched.
                        if (reLogin()) {
                            getWebserviceDetails();
                        }
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    case 1000:
                        showToast(response.content);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Returns before touching the dialog or views when the fragment is no longer attached.
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            // Only a 200 response replaces the list; for example, a 200 with an empty body clears
            // it and shows the empty state.
            if (response.code == 200) {
                requests.clear();
                requests.addAll(tmpRequests);
                adapter.notifyDataSetChanged();
                updateRequestCount();
            } else {
                // On failure the previous rows stay, and the empty state appears only if there
                // were none.
                rlNodata.setVisibility(requests.size() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    private class AnswerRequestDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private FriendRequest request;
        private boolean accept;

        AnswerRequestDoInBackground(FriendRequest request, boolean accept) {
            this.request = request;
            this.accept = accept;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                // For a user id of 42 this gives "v2/users/42/friendship", sent as PUT to accept
                // and DELETE to refuse.
                String url = "v2/users/" + request.getUserId() + "/friendship";
                response = accept ? BaseWebService.getInstance().put(url, null) : BaseWebService.getInstance().delete(url);
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (reLogin()) {
                            getWebserviceDetails();
                        }
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    default:
                        // Any code other than 200, 401 or 503 shows the response content as a
                        // toast; an exception skips this switch and shows nothing.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            // The row disappears only after the server confirms; on any other code the request
            // stays so it can be answered again.
            if (response.code == 200) {
                // Removes the answered request, the same object that was bound to the clicked row,
                // then refreshes the rows and the stored count.
                requests.remove(request);
                adapter.notifyDataSetChanged();
                updateRequestCount();
                if (accept) {
                    // The friends' list shows the new friend when it opens again.
                    PreferenceUtils.saveBoolean("update_amis_value", true, mActivity);
                }
            }
        }
    }
}
