/*
 * Builds the wall as a pull-to-refresh list of publications paged from the server. Each row shows
 * the author, date, text, media, place and share scope, with like, likers, comment, detail and
 * options actions. GetPostDoInBackground fetches a page into tmpPostList, and showDetails merges
 * it into postList, which PublicationAdapater reads directly; isPulldown and isFirstLoad decide
 * whether the page replaces the list or is appended. Other screens report back through preference
 * flags that onResume checks. The request tasks share retryAfter for any non-200 answer.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.AddressLoader;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.AddBlacklistInBackround;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.publication.CreatePublicationStep1;
import fr.elnobex.naturapass.fragments.publication.PublicationDetail;
import fr.elnobex.naturapass.fragments.signalement.SignalezDialog;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The wall: the publications the user can see, 20 a page (pull down reloads the first page, pull
 * up loads the next one), as FilterFragment filters them. Its bar opens the filter and the wall
 * settings; its button starts a new publication.
 */
public class MurFragment extends BaseFragment {

    private final String TAG = MurFragment.class.getName();
    /**
     * Origin code given to every screen opened from here, so those screens style and route
     * themselves as the wall.
     */
    private static final int FROM = NPConstants.FROM_MUR;
    /**
     * Sent as limit. The offset of a pull-up is the number of posts already shown; for example,
     * after two full pages the next request asks for offset 40.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * The publications shown, read directly by the adapter. It is changed only in main-thread code
     * (showDetails, onResume, addPublicationLocally and the task callbacks), and each change is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<Publications> postList = new ArrayList<>();
    /**
     * The page in flight: cleared in onPreExecute, filled by doInBackground and copied into
     * postList by showDetails on success.
     */
    private ArrayList<Publications> tmpPostList = new ArrayList<>();

    private PullToRefreshListView pull_to_refresh_publication_lv;
    private ListView publicationListView;
    private PublicationAdapater publicationAdapter;
    private TextView no_data;
    private AddressLoader addressloader;
    private DisplayImageOptions options, avatarOptions;
    /**
     * Set by the pull listener before a load. True makes the new page replace the list from offset
     * 0, and false appends it at the current size. loadData does not touch it and relies on
     * isFirstLoad to reset the list.
     */
    private boolean isPulldown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mur_fragment, container, false);
        setupMenuBar(view, 1);

        pull_to_refresh_publication_lv = (PullToRefreshListView) view.findViewById(R.id.listView);
        no_data = (TextView) view.findViewById(R.id.no_data);
        no_data.setVisibility(View.GONE);

        addressloader = new AddressLoader(mActivity);
        publicationAdapter = new PublicationAdapater(mActivity);
        pull_to_refresh_publication_lv.setShowIndicator(false);
        // BOTH enables a pull down at the top and a pull up at the bottom, and the two are
        // reported through the separate callbacks of OnRefreshListener2 below.
        pull_to_refresh_publication_lv.setMode(PullToRefreshBase.Mode.BOTH);
        publicationListView = pull_to_refresh_publication_lv.getRefreshableView();
        publicationListView.setAdapter(publicationAdapter);

        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.media_placeholder).showImageForEmptyUri(R.drawable.media_placeholder)
                .showImageOnFail(R.drawable.media_placeholder).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        pull_to_refresh_publication_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPulldown = true;
                refreshData(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPulldown = false;
                refreshData(refreshView);
            }

            private void refreshData(PullToRefreshBase<ListView> refreshView) {
                // The indicator's label shows the time of this pull in the short time format.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.sdf_output_short_time.format(new Date()));
                if (InternetConnection.isConnected(mActivity)) {
                    // false means no progress dialog; the list's own refresh indicator shows
                    // progress, and showDetails stops it with onRefreshComplete.
                    new GetPostDoInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // No task will run, so the indicator has to be stopped here or it would keep
                    // spinning.
                    refreshView.onRefreshComplete();
                    showToastNoNetwork();
                }
            }
        });

        FloatingActionButton fabAddNew = (FloatingActionButton) view.findViewById(R.id.btn_add_new_publication);
        fabAddNew.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests get the sign-in dialog instead of the creation screen; the like and
                // settings buttons apply the same check.
                if (!isLogin) {
                    showSiginDialog();
                    return;
                }
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.addToBackStack("CreatePublicationStep1");
                ft.add(R.id.content_frame, CreatePublicationStep1.getInstance(null, FROM, 0), "CreatePublicationStep1").commit();
            }
        });

        setupViews(view, true);
        // Loads the first page with the progress dialog each time the view is built.
        loadData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        setToolbarBackgroundTitle(R.drawable.mur_toobar_bg, R.string.mur);

        // The branches are exclusive, so one resume handles only the first flag that is set; any
        // other flag stays set for a later resume. A reload of page one covers both filter and
        // blacklist changes.
        if (PreferenceUtils.getBoolean(PreferenceUtils.FILTER_DATA_CHANGE, false, mActivity)
                || PreferenceUtils.getBoolean(PreferenceUtils.BLACKLIST_UPDATE, false, mActivity)) {
            // Another filter, or a blocked user whose publications must go: the first page again
            PreferenceUtils.remove(PreferenceUtils.FILTER_DATA_CHANGE, mActivity);
            // Both flags are removed before reloading so the next resume does not reload again.
            PreferenceUtils.remove(PreferenceUtils.BLACKLIST_UPDATE, mActivity);
            loadData();
        } else if (PreferenceManager.isPostMessageAdded(mActivity)) {
            // The flag is cleared before the post is read, and addPublicationLocally clears the
            // stored JSON itself.
            PreferenceManager.setPostMessageAdded(false, mActivity);
            addPublicationLocally();
        } else if (PreferenceManager.isCommentUpdated(mActivity)) {
            // Only a redraw: postList is not fetched again, so the rows show whatever their
            // Publications objects hold now.
            PreferenceManager.setCommentUpdated(false, mActivity);
            publicationAdapter.notifyDataSetChanged();
        } else if (PreferenceManager.isPostMessageEdited(mActivity)) {
            // As with comments, only a redraw of the current objects.
            PreferenceManager.setPostMessageEdited(false, mActivity);
            publicationAdapter.notifyDataSetChanged();
        } else if (!TextUtils.isEmpty(PreferenceUtils.getString(PreferenceUtils.DELETED_PUBLICATION_ID, null, mActivity))) {
            // The loop breaks right after remove, so the for-each iterator is never advanced over
            // the changed list, which would throw ConcurrentModificationException. The stored id
            // is cleared whether or not a match was found.
            String id = PreferenceUtils.getString(PreferenceUtils.DELETED_PUBLICATION_ID, null, mActivity);
            for (Publications post : postList) {
                if (post.getPostId().equals(id)) {
                    postList.remove(post);
                    publicationAdapter.notifyDataSetChanged();
                    break;
                }
            }
            PreferenceUtils.saveString(PreferenceUtils.DELETED_PUBLICATION_ID, null, mActivity);
        }
    }

    @Override
    public void callFilterFragment() {
        super.callFilterFragment();
        // The filter goes on top with its own back-stack entry; FilterFragment leaves it again on
        // confirm.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new FilterFragment(), "FilterFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void callSettingFragment() {
        super.callSettingFragment();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new SettingFragment(), "SettingFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Starts a first-page load with the progress dialog. Without network it shows an alert and
     * leaves the list as it is.
     */
    private void loadData() {
        if (InternetConnection.isConnected(mActivity)) {
            new GetPostDoInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showAlertNoNetwork(mActivity, false);
        }
    }

    /** A publication the upload has just created (kept in "added_publications") goes on top. */
    private void addPublicationLocally() {
        // null means no upload is waiting to be shown.
        String publication = PreferenceUtils.getString(PreferenceUtils.ADDED_PUBLICATIONS, null, mActivity);
        if (publication == null) {
            return;
        }
        try {
            // The stored JSON wraps the post under "publication".
            Publications post = DataParseUtils.parsePublication(new JSONObject(publication).getJSONObject("publication"));
            if (post != null) {
                postList.add(0, post);
                publicationAdapter.notifyDataSetChanged();
                // Scrolls to the top so the new post is in view.
                publicationListView.setSelection(0);
                no_data.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
        // The value is cleared even when parsing fails, so a bad value is not tried again on every
        // resume.
        PreferenceUtils.saveString(PreferenceUtils.ADDED_PUBLICATIONS, null, mActivity);
    }

    private void startPostDetailScreen(Publications post) {
        // The whole row opens PostDetaiFragment with false; the comment button opens
        // PublicationDetail with true instead.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.add(R.id.content_frame, PostDetaiFragment.getInstance(post, null, null, FROM, false), "DetailFragment").commit();
    }

    /**
     * The answer of a request that is not 200: 401 logs in again with the saved log-in and tells
     * to retry the request (or logs out without one), 503 opens the maintenance screen, anything
     * else shows the server's message.
     */
    private boolean retryAfter(WebResponse response) {
        // Runs on the calling task's worker thread. A true result tells the caller to repeat its
        // whole request, which calls back into here again if that answer is not 200 either.
        switch (response.code) {
            case 401:
                // Without a saved log-in there is no way to get a new session, so the user is
                // logged out and nothing is repeated.
                if (!PreferenceManager.isSaveLogin(mActivity)) {
                    PreferenceManager.setSessionID(null, mActivity);
                    mActivity.deConnect();
                    return false;
                }
                String url;
                // Facebook accounts log in by Facebook id, and the others by stored email and
                // password; both send the device token and name.
                if (PreferenceManager.isFBLogin(mActivity)) {
                    url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                            + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                            + PreferenceManager.getDeviceName(mActivity);
                } else {
                    url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                            + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                            + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                }
                // The old session was refused, so this log-in goes out without one.
                WebResponse loginResponse = BaseWebService.getInstance().getWithoutSession(url);
                switch (loginResponse.code) {
                    case 200:
                        // A 200 answer with an empty body counts as failure because there is no
                        // profile to save.
                        if (!TextUtils.isEmpty(loginResponse.content)) {
                            DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                            return true;
                        }
                        return false;
                    case 503:
                        openMaintenance();
                        return false;
                    // A refused log-in logs the user out instead of retrying.
                    case 401:
                    case 403:
                    case 404:
                        PreferenceManager.setSessionID(null, mActivity);
                        mActivity.deConnect();
                        return false;
                    default:
                        showToast(loginResponse.content);
                        return false;
                }
            // A 503 on the original request also means maintenance.
            case 503:
                openMaintenance();
                return false;
            default:
                showToast(response.content);
                return false;
        }
    }

    private void openMaintenance() {
        mActivity.finish();
        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Fetches one page of publications. isFirstLoad is true from loadData, which shows the
     * progress dialog and resets the list, and false from a pull, which shows only the pull
     * indicator.
     */
    private class GetPostDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private boolean isFirstLoad;
        /**
         * Stays false unless a 200 answer was fully parsed, so on any failure showDetails keeps
         * postList as it was.
         */
        private boolean loaded;

        public GetPostDoInBackground(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Emptied on the main thread before the worker starts filling it.
            tmpPostList.clear();
            if (isFirstLoad) {
                showProgressDialog(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nothing is drawn if the fragment was detached during the request.
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }
        }

        public void getWebserviceDetails() {
            try {
                // For example, the first load or a pull-down gives limit=20&offset=0, and a
                // pull-up with 40 posts shown gives offset=40.
                String url = "v2/" + getString(R.string.getpublications_url) + "?limit=" + PAGE_SIZE + "&offset="
                        + (isPulldown || isFirstLoad ? 0 : postList.size());
                // The filter applies only when saved as on, using the comma-joined codes as
                // FilterFragment wrote them, for example &sharing=0,3.
                if (PreferenceUtils.getBoolean(PreferenceUtils.TMP_FILTER_MUR_ENABLED, false, mActivity)) {
                    url += "&sharing=" + PreferenceUtils.getString(PreferenceUtils.TMP_FILTER_MUR_VALUE, "", mActivity);
                }
                response = BaseWebService.getInstance().get(url);
                if (response.code == 200) {
                    // The body is an object whose "publications" array holds one post per entry.
                    // Entries that parse to null are skipped, so a page may add fewer than 20.
                    JSONArray array = new JSONObject(response.content).getJSONArray("publications");
                    for (int i = 0; i < array.length(); i++) {
                        Publications post = DataParseUtils.parsePublication(array.getJSONObject(i));
                        if (post != null) {
                            tmpPostList.add(post);
                        }
                    }
                    loaded = true;
                } else if (retryAfter(response)) {
                    // After a successful log-in the whole request is made again from scratch, into
                    // the same tmpPostList.
                    getWebserviceDetails();
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        private void showDetails() {
            // The list is replaced only after a successful load, so a failed refresh keeps the old
            // posts. For example, a pull-down that returns 20 posts while 35 are shown leaves 20,
            // whereas a pull-up adds the 20 after the 35.
            if (loaded && (isPulldown || isFirstLoad)) {
                postList.clear();
            }
            if (loaded) {
                postList.addAll(tmpPostList);
            }
            publicationAdapter.notifyDataSetChanged();
            if (isFirstLoad) {
                // Scrolls to the first post just below the pull-to-refresh header.
                publicationListView.setSelectionAfterHeaderView();
            }
            // The empty message follows the final list, including after a failed load when the
            // list was already empty.
            no_data.setVisibility(postList.isEmpty() ? View.VISIBLE : View.GONE);
            // Ends the pull indicator for both directions; it is also called after a first load.
            pull_to_refresh_publication_lv.onRefreshComplete();
        }
    }

    /** Likes the publication, or takes the like back; the server answers the new count of likes. */
    private class LikeDoInBackround extends AsyncTask<Void, Void, Void> {
        private Publications post;
        private WebResponse response;

        public LikeDoInBackround(Publications post) {
            this.post = post;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                try {
                    if (response.code == 200) {
                        JSONObject json = new JSONObject(response.content);
                        if (json.has("likes")) {
                            // The count comes from the server, while the liked state is flipped
                            // locally. This works because the request direction was chosen from
                            // isUserLike.
                            post.setLikesCount(json.getInt("likes"));
                            post.setIsUserlike(!post.isUserLike());
                            publicationAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Exception", e);
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // A post not yet liked gets a POST to the v2 likes path; an already liked one gets
                // a DELETE on the like path.
                if (!post.isUserLike()) {
                    response = BaseWebService.getInstance().post("v2/" + getString(R.string.getpublications_url) + "/" + post.getPostId() + "/"
                            + getString(R.string.v2_likes_url), null);
                } else {
                    response = BaseWebService.getInstance().delete(getString(R.string.getpublications_url) + "/" + post.getPostId() + "/"
                            + getString(R.string.delete_like_url));
                }
                // Only non-200 answers go through retryAfter; a true result repeats the same like
                // or unlike.
                if (response.code != 200 && retryAfter(response)) {
                    getWebserviceDetails();
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
    }

    /**
     * Deletes a publication on the server. On 200 it also removes the post from postList and from
     * the local PublicationDB, then updates the empty message.
     */
    private class DeletePublication extends AsyncTask<Void, Void, Void> {
        private Publications post;
        private WebResponse response;

        public DeletePublication(Publications post) {
            this.post = post;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    postList.remove(post);
                    publicationAdapter.notifyDataSetChanged();
                    // The local copy is keyed by the post id parsed to an int.
                    PublicationDB.getInstance().delete(Integer.parseInt(post.getPostId()));
                    no_data.setVisibility(postList.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        }

        public void getWebserviceDetails() {
            // retryAfter can log in again and repeat this delete, or it can log out, open
            // maintenance or show a toast.
            response = BaseWebService.getInstance().delete(getString(R.string.getpublications_url) + "/" + post.getPostId());
            if (response.code != 200 && retryAfter(response)) {
                getWebserviceDetails();
            }
        }
    }

    /** Reports the publication to the moderators with the reason chosen in SignalezDialog. */
    private class SignalPostDoInBackround extends AsyncTask<Void, Void, Void> {
        private Publications post;
        private String content;
        private WebResponse response;

        public SignalPostDoInBackround(Publications post, String content) {
            this.post = post;
            this.content = content;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    // Marked in memory only, on the same object the list holds.
                    post.setReported(true);
                    showToast(R.string.signal_publication_done);
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                // The body sent has the form {"publication":{"explanation":"<reason>"}}.
                JSONObject publication = new JSONObject();
                publication.put("explanation", content);
                JSONObject params = new JSONObject();
                params.put("publication", publication);
                response = BaseWebService.getInstance().post(getString(R.string.getpublications_url) + "/" + post.getPostId() + "/"
                        + getString(R.string.signal_url), params.toString());
                if (response.code != 200 && retryAfter(response)) {
                    getWebserviceDetails();
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
    }

    /**
     * Adapter over the fragment's postList. Row views are recycled through ViewHolder, so every
     * getView call has to set again each part that varies, including visibility and listeners.
     */
    public class PublicationAdapater extends BaseAdapter {
        private LayoutInflater inflater;

        public PublicationAdapater(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return postList.size();
        }

        @Override
        public Object getItem(int position) {
            return postList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; posts have no stable numeric id here.
            return position;
        }

        /** Edit and delete for my publications; report and block the author for the others. */
        private void displayPopupWindow(final View anchorView, final ImageView arrowView, final Publications post) {
            final PopupWindow popupWindow = new PopupWindow(mActivity);
            View view = inflater.inflate(R.layout.mur_popup_window, null);
            // Highlights the settings button while the popup is open; onDismiss below restores its
            // icon and transparent background.
            arrowView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
            anchorView.setBackgroundResource(R.drawable.map_round_icon_bg);
            view.setBackgroundResource(R.drawable.map_round_popup_bg);
            RelativeLayout rl_editer = (RelativeLayout) view.findViewById(R.id.rl_editer);
            RelativeLayout rl_supprimer = (RelativeLayout) view.findViewById(R.id.rl_supprimer);
            RelativeLayout rl_sigaler = (RelativeLayout) view.findViewById(R.id.rl_sigaler);
            RelativeLayout rl_blacklist = (RelativeLayout) view.findViewById(R.id.rl_blacklist);

            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes before any action, so dialogs and new screens open over the
                    // list rather than over it.
                    popupWindow.dismiss();
                    switch (v.getId()) {
                        case R.id.rl_editer:
                            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                            ft.addToBackStack("EditListFragment");
                            // The editing screen goes on top with a named back-stack entry,
                            // carrying the wall origin.
                            ft.add(R.id.content_frame, EditListFragment.getInstance(post, null, null, FROM), "EditListFragment").commit();
                            break;
                        case R.id.rl_supprimer:
                            new AlertDialog.Builder(mActivity).setTitle(R.string.app_name).setMessage(R.string.delete_publication).setCancelable(false)
                                    .setNegativeButton(R.string.no, null)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new DeletePublication(post).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    }).show();
                            break;
                        case R.id.rl_sigaler:
                            new SignalezDialog(mActivity, new SignalezDialog.SignalezListener() {
                                @Override
                                public void postData(String message) {
                                    new SignalPostDoInBackround(post, message).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }, FROM).show();
                            break;
                        case R.id.rl_blacklist:
                            // Builds the name for the confirm message: first and last name with
                            // missing parts dropped, trimmed and upper-cased in the device locale;
                            // a post with only a first name gives that name alone in capitals.
                            String name = ((post.getOwnerFirstName() != null ? post.getOwnerFirstName() : "")
                                    + (post.getOwnerLastName() != null ? " " + post.getOwnerLastName() : "")).trim().toUpperCase(Locale.getDefault());
                            CommonMethods.showConfirmMessageYesNo(mActivity, getString(R.string.add_backlist_title), getString(R.string.add_blacklist_msg, name),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new AddBlacklistInBackround(post.getOwnerId(), mActivity, new AddBlacklistInBackround.AddBlacklistListener() {
                                                @Override
                                                public void finish(boolean success) {
                                                    // On success the wall reloads from page one so the
                                                    // blocked author's posts leave the list; isAdded
                                                    // covers a fragment detached while the request ran.
                                                    if (success && isAdded()) {
                                                        loadData();
                                                    }
                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    });
                            break;
                    }
                }
            };

            // Owner ids are compared ignoring case: my posts keep edit and delete, and other
            // people's posts keep report and block.
            if (post.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                rl_sigaler.setVisibility(View.GONE);
                rl_blacklist.setVisibility(View.GONE);
            } else {
                rl_editer.setVisibility(View.GONE);
                rl_supprimer.setVisibility(View.GONE);
            }
            rl_editer.setOnClickListener(listener);
            rl_supprimer.setOnClickListener(listener);
            rl_sigaler.setOnClickListener(listener);
            rl_blacklist.setOnClickListener(listener);

            setupViews(view, true);
            popupWindow.setContentView(view);
            // The window's own background is made transparent so only the rounded background of
            // the content shows.
            popupWindow.getBackground().setAlpha(0);
            int width = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
            popupWindow.setWidth(width);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    anchorView.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                    arrowView.setImageResource(R.drawable.mur_ic_action_setting_post);
                }
            });
            // The margin is 2.6 dp converted to pixels; the y offset drops the popup by half of
            // it.
            int margin = (int) Utils.convertDpToPixel(2.6f, mActivity);
            // The x offset moves the popup left by its width, less the settings layout's width,
            // plus the margin. For example, a width of 300 px, a layout of 60 px and a margin of 6
            // px give -254.
            popupWindow.showAsDropDown(arrowView, -width + anchorView.getMeasuredWidth() - margin, margin / 2);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.publication_listiem1, parent, false);
                holder = new ViewHolder();
                holder.like_layout = (RelativeLayout) view.findViewById(R.id.like_layout);
                holder.publication_comment_layout = (RelativeLayout) view.findViewById(R.id.publication_comment_layout);
                holder.post_layout = (RelativeLayout) view.findViewById(R.id.post_layout);
                holder.user_name_tv = (TextView) view.findViewById(R.id.username_tv);
                holder.desc_tv = (TextView) view.findViewById(R.id.desc_tv);
                holder.date_tv = (TextView) view.findViewById(R.id.date_tv);
                holder.address_tv = (TextView) view.findViewById(R.id.address_tv);
                holder.latLon_tv = (TextView) view.findViewById(R.id.tv_geo);
                holder.geo_layout = (LinearLayout) view.findViewById(R.id.layout_geolocation_address);
                holder.geo_layout_lat_lon = (LinearLayout) view.findViewById(R.id.layout_geolocation);
                holder.total_likes_tv = (TextView) view.findViewById(R.id.total_likes_tv);
                holder.total_comments_tv = (TextView) view.findViewById(R.id.total_comments_tv);
                holder.like_image = (ImageView) view.findViewById(R.id.like_image);
                holder.profile_image = (ImageView) view.findViewById(R.id.profile_image);
                holder.post_image = (ImageView) view.findViewById(R.id.post_image);
                holder.play_btn = (ImageView) view.findViewById(R.id.play_btn);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
                holder.rl_setting_button = (LinearLayout) view.findViewById(R.id.rl_setting_button);
                holder.setting_button = (ImageView) view.findViewById(R.id.setting_button);
                holder.llMainContent = (LinearLayout) view.findViewById(R.id.second);
                holder.tv_share = (TextView) view.findViewById(R.id.tv_share);
                holder.iconShare = (ImageView) view.findViewById(R.id.icon_share);
                holder.txtShareTitle = (TextView) view.findViewById(R.id.share_title);

                overrideFonts(view, roboto_regular);
                holder.user_name_tv.setTypeface(roboto_bold);
                holder.date_tv.setTypeface(roboto_light);
                holder.address_tv.setTypeface(roboto_light);
                holder.latLon_tv.setTypeface(roboto_light);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Final so the click listeners below capture this row's own post.
            final Publications post = postList.get(position);

            // A missing first name leaves a leading space before the last name, which trim
            // removes.
            String name = (post.getOwnerFirstName() != null ? post.getOwnerFirstName() : "")
                    + (post.getOwnerLastName() != null ? " " + post.getOwnerLastName() : "");
            holder.user_name_tv.setText(name.trim());
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture(), holder.profile_image, avatarOptions);

            try {
                String date = post.getCreated();
                // An empty date or the literal text "null" shows nothing, and a parse failure
                // blanks the date too.
                holder.date_tv.setText(TextUtils.isEmpty(date) || date.equals("null") ? ""
                        : DateUtils.formatFrenchFullDate(DateUtils.sdf_input.parse(date)));
            } catch (Exception e) {
                holder.date_tv.setText("");
            }

            if (post.getContent() != null) {
                // Newlines become <br/> because HTML parsing would otherwise fold them into
                // spaces. unescapeJava then turns escape sequences stored in the text back into
                // characters before the HTML is read.
                String body = post.getContent().replaceAll("\n", "<br/>");
                holder.desc_tv.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(body)));
                // LinkMovementMethod makes links in the text tappable.
                holder.desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                holder.desc_tv.setText("");
            }

            holder.total_likes_tv.setText(String.valueOf(post.getLikesCount()));
            holder.total_comments_tv.setText(String.valueOf(post.getTotalcomments()));
            holder.like_image.setImageResource(post.isUserLike() ? R.drawable.mur_ic_post_like : R.drawable.mur_ic_post_unlike);
            // Resets the icon, because a recycled row may still show the active icon of an open
            // popup.
            holder.setting_button.setImageResource(R.drawable.mur_ic_action_setting_post);

            // New listeners are set on every bind, so a recycled view never acts on the post it
            // showed before.
            holder.like_layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isLogin) {
                        showSiginDialog();
                    } else if (InternetConnection.isConnected(mActivity)) {
                        new LikeDoInBackround(post).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToastNoNetwork();
                    }
                }
            });
            holder.total_likes_tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The likers screen opens only when the count is above zero.
                    if (post.getLikesCount() > 0) {
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack(null);
                        ft.add(R.id.content_frame, LikesAmisFragment.getInstance(post.getPostId(), null, null, FROM), "LikesAmisFragment").commit();
                    }
                }
            });
            holder.publication_comment_layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    // Opens PublicationDetail with true, the counterpart of the row's detail
                    // screen opened with false.
                    ft.add(R.id.content_frame, PublicationDetail.getInstance(post, null, null, FROM, true), "DetailFragment").commit();
                }
            });
            holder.rl_setting_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isLogin) {
                        showSiginDialog();
                    } else {
                        displayPopupWindow(holder.rl_setting_button, holder.setting_button, post);
                    }
                }
            });

            displayMedia(holder, post);
            displayLocation(holder, post);

            // Who the publication is shared with: the array publication_share_display holds the
            // texts of the share codes 0, 1 and 3
            String[] shareArray = mActivity.getResources().getStringArray(R.array.publication_share_display);
            // Code "0" with no groups, hunts or users counts as not shared at all.
            if ("0".equals(post.getShare()) && post.getGroupes().isEmpty() && post.getHunts().isEmpty() && post.getUsers().isEmpty()) {
                holder.iconShare.setImageResource(R.drawable.ic_non_patageee);
                holder.txtShareTitle.setText(R.string.non_partagee);
                holder.txtShareTitle.setVisibility(View.VISIBLE);
                holder.tv_share.setVisibility(View.GONE);
            } else {
                holder.iconShare.setImageResource(R.drawable.ic_share_mur);
                holder.txtShareTitle.setVisibility(View.GONE);
                holder.tv_share.setVisibility(View.VISIBLE);
                // "1" maps to entry 1 and "3" to entry 2; anything else, "0" included, maps to
                // entry 0.
                holder.tv_share.setText("1".equals(post.getShare()) ? shareArray[1] : "3".equals(post.getShare()) ? shareArray[2] : shareArray[0]);
            }

            OnClickListener detailListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPostDetailScreen(post);
                }
            };
            // The row, the text, the content block and the comment count all open the detail
            // screen.
            view.setOnClickListener(detailListener);
            holder.desc_tv.setOnClickListener(detailListener);
            holder.llMainContent.setOnClickListener(detailListener);
            holder.total_comments_tv.setOnClickListener(detailListener);
            return view;
        }

        /** The photo, or the still of the video with its play button; a tap opens the viewer. */
        private void displayMedia(final ViewHolder holder, final Publications post) {
            // Posts without media hide the whole media block, which a recycled row might still
            // show.
            if (TextUtils.isEmpty(post.getMediaPath())) {
                holder.post_layout.setVisibility(View.GONE);
                return;
            }
            final boolean isPhoto = Publications.PHOTO_TYPE.equals(post.getMediaType());
            String url = post.getMediaPath();
            if (!isPhoto) {
                int dotIndex = url.lastIndexOf('.');
                // A video shows a still at the same path with its extension swapped for .jpeg, so
                // clip.mov becomes clip.jpeg; a path with no dot just gets .jpeg appended.
                url = (dotIndex >= 0 ? url.substring(0, dotIndex) : url) + ".jpeg";
            }
            holder.post_layout.setVisibility(View.VISIBLE);
            // The play button stays hidden until the still has loaded, so a failed still shows no
            // play button.
            holder.play_btn.setVisibility(View.GONE);
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + url, holder.post_image, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.play_btn.setVisibility(isPhoto ? View.GONE : View.VISIBLE);
                }
            });
            holder.post_layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPhoto) {
                        Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                        intent.putExtra("postImgUrl", BaseWebService.getBaseImageUrl() + post.getMediaPath());
                        intent.putExtra("profileImgUrl", BaseWebService.getBaseImageUrl() + post.getOwnerProfilePicture());
                        intent.putExtra("fullName", holder.user_name_tv.getText().toString());
                        intent.putExtra("createdDate", post.getCreated());
                        startActivity(intent);
                    } else {
                        // Each "resize" in the path becomes "mp4" and the extension becomes .mp4,
                        // so resize/clip.jpeg becomes mp4/clip.mp4.
                        String videoPath = post.getMediaPath().replace("resize", "mp4");
                        int dotIndex = videoPath.lastIndexOf('.');
                        videoPath = (dotIndex >= 0 ? videoPath.substring(0, dotIndex) : videoPath) + ".mp4";
                        Intent intent = new Intent(mActivity, VideoActivity.class);
                        intent.putExtra("url", BaseWebService.getBaseImageUrl() + videoPath);
                        startActivity(intent);
                    }
                }
            });
        }

        /** The coordinates and the address of a geolocated publication; a tap shows it on a map. */
        private void displayLocation(final ViewHolder holder, final Publications post) {
            // Both location blocks start hidden on every bind because row views are recycled.
            holder.geo_layout.setVisibility(View.GONE);
            holder.geo_layout_lat_lon.setVisibility(View.GONE);
            // A location is shown only when getGeoLoc is "true", in any letter case, and both
            // coordinates are present.
            if (!"true".equalsIgnoreCase(post.getGeoLoc()) || TextUtils.isEmpty(post.getLati()) || TextUtils.isEmpty(post.getLongi())) {
                return;
            }
            OnClickListener mapListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.add(R.id.content_frame, ViewMapFragment.createInstance(post, FROM), "ViewMapFragment").commit();
                }
            };
            // Coordinates are cut to their first 8 characters, so 48.8566140 shows as 48.85661.
            String lat = post.getLati().length() > 8 ? post.getLati().substring(0, 8) : post.getLati();
            String lon = post.getLongi().length() > 8 ? post.getLongi().substring(0, 8) : post.getLongi();
            holder.latLon_tv.setText("Lat. " + lat + "  Lng. " + lon);
            holder.geo_layout_lat_lon.setVisibility(View.VISIBLE);
            holder.geo_layout_lat_lon.setOnClickListener(mapListener);
            holder.geo_layout.setOnClickListener(mapListener);
            if (!TextUtils.isEmpty(post.getAddress())) {
                holder.address_tv.setText(post.getAddress());
                holder.geo_layout.setVisibility(View.VISIBLE);
            } else {
                // With no stored address, AddressLoader resolves one from the coordinates into
                // address_tv, and the address block appears only when that succeeds.
                addressloader.DisplayAddress(post.getLati(), post.getLongi(), holder.address_tv, new AddressLoader.AddressLoadingListener() {
                    @Override
                    public void onLoadFailed() {
                        holder.geo_layout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadCompleted() {
                        holder.geo_layout.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        /**
         * Row views are looked up once per inflated row and kept in the view's tag for reuse.
         */
        class ViewHolder {
            RelativeLayout like_layout, publication_comment_layout, post_layout;
            TextView user_name_tv, desc_tv, date_tv, address_tv, latLon_tv, total_likes_tv, total_comments_tv, tv_share, txtShareTitle;
            ImageView like_image, profile_image, post_image, play_btn, setting_button, iconShare;
            ProgressBar progressBar;
            LinearLayout rl_setting_button, llMainContent, geo_layout, geo_layout_lat_lon;
        }
    }
}
