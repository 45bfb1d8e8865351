/*
 * Shows the user's notifications in a paged list fed by GetNotificationsTask. When online, the
 * task pulls one page of PAGE_SIZE rows from the server into NotificationDB, then reads that same
 * offset back from NotificationDB, so the list always reflects the local store. Scrolling to the
 * last row asks for the next offset, while a swipe or the first display asks for offset 0 and
 * replaces the list. The shared fields isLoading and isLastPage let the scroll and swipe listeners
 * skip a fetch while one runs and stop paging after a short page. Tapping a row runs
 * openNotification, which marks it read, refreshes the dashboard badge and hands the row to the
 * dashboard.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.NotificationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * The user's notifications, newest first, 20 a page. The list always shows NotificationDB; each
 * page is first refreshed from the server when a connection is there. Tapping a notification marks
 * it read and opens its object through the dashboard's push routing.
 */
public class NotificationFragment extends BaseFragment {

    /**
     * Rows per page: sent as the request limit and compared with the size of each page read back,
     * e.g. a page of 13 rows is under 20, so isLastPage becomes true and scrolling stops asking.
     */
    private static final int PAGE_SIZE = 20;

    private ListView lv_notifications;
    private SwipeRefreshLayout swipe_container;
    private TextView not_found_txt;
    private NotificationAdapter adapter;
    /**
     * Rows the adapter shows, in load order; an offset-0 load clears it and each later page is
     * appended, so its size is the offset of the next page.
     */
    private ArrayList<Notifications> values = new ArrayList<>();
    private DisplayImageOptions avatarOptions;
    /**
     * True from a task's onPreExecute to its onPostExecute; the scroll and swipe listeners start
     * no task while it is set.
     */
    private boolean isLoading = false;
    /**
     * Set when the page just read back held fewer than PAGE_SIZE rows; the next offset-0 load
     * recomputes it.
     */
    private boolean isLastPage = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notification_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lv_notifications = (ListView) view.findViewById(R.id.lv_notifications);
        swipe_container = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        not_found_txt = (TextView) view.findViewById(R.id.not_found_txt);

        // Avatars are drawn round with a corner radius of half the image dimension, and the circle
        // placeholder shows while loading, for an empty URL and on failure.
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        adapter = new NotificationAdapter();
        lv_notifications.setAdapter(adapter);
        lv_notifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The position indexes values directly, because the adapter counts and reads that
                // same list.
                openNotification(values.get(position));
            }
        });
        lv_notifications.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is asked for when the last row comes into view.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && !isLoading && !isLastPage) {
                    // The offset is the number of rows already shown, e.g. 40 after two full
                    // pages, so the server and the store are asked for rows 40 to 59.
                    new GetNotificationsTask(values.size()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        swipe_container.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While a load runs, a swipe starts no second one and the spinner it turned on is
                // dismissed at once.
                if (!isLoading) {
                    new GetNotificationsTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    swipe_container.setRefreshing(false);
                }
            }
        });

        setupViews(view, true);
        // The first page loads from offset 0 as soon as the view exists, which also shows the
        // swipe spinner.
        new GetNotificationsTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        setToolbarBackgroundTitle(R.drawable.mur_toobar_bg, R.string.notification_title);
    }

    /**
     * An unread notification is marked read here and on the server before its object is opened.
     */
    private void openNotification(Notifications notification) {
        // Only unread rows (readed 0) are written; an already read notification goes straight to
        // navigation with no store write or request.
        if (notification.getReaded() == 0) {
            notification.setReaded(1);
            // The store is updated before the badge is recomputed, because updateBadge counts
            // unread rows in NotificationDB, not in values.
            NotificationDB.getInstance().updateReadNotification(notification.getId());
            adapter.notifyDataSetChanged();
            updateBadge();
            if (ConnectivityUtils.isConnected(mActivity)) {
                // Offline, the read state is kept only in the local store, and this code queues no
                // request for later.
                new ReadNotificationTask(notification.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // Without a fragment tagged DashboardFragment, or with an empty type, the tap only marks
        // the row read.
        DashboardFragment dashboard = (DashboardFragment) mActivity.getSupportFragmentManager().findFragmentByTag("DashboardFragment");
        if (dashboard != null && !TextUtils.isEmpty(notification.getType())) {
            dashboard.navigateView(notification.getType(), notification.getPostId(), null, notification);
        }
    }

    /**
     * Sends the unread count from NotificationDB to the dashboard badge, and does nothing when no
     * fragment carries the DashboardFragment tag.
     */
    private void updateBadge() {
        DashboardFragment dashboard = (DashboardFragment) mActivity.getSupportFragmentManager().findFragmentByTag("DashboardFragment");
        if (dashboard != null) {
            dashboard.updateNotificationsBadge(NotificationDB.getInstance().getNotReadedNotification().size());
        }
    }

    /**
     * Binds values to rows and reuses each row view through the ViewHolder kept in its tag.
     */
    private class NotificationAdapter extends BaseAdapter {

        class ViewHolder {
            ImageView profile_image;
            TextView content_tv, date_tv;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids change as rows are added.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.notification_list_item, parent, false);
                holder = new ViewHolder();
                holder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
                holder.content_tv = (TextView) convertView.findViewById(R.id.content_tv);
                holder.date_tv = (TextView) convertView.findViewById(R.id.date_tv);
                holder.content_tv.setTypeface(roboto_condensed);
                holder.date_tv.setTypeface(roboto_light);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Notifications notification = values.get(position);
            // Content is rendered as HTML; null content shows an empty string instead of being
            // passed to Html.fromHtml.
            holder.content_tv.setText(notification.getContent() == null ? "" : Html.fromHtml(notification.getContent()));

            // The updated string is parsed with a pattern that ends in a timezone offset; a result
            // that is not above 0 leaves the date blank.
            long updated = DateUtils.dateTimeStringToLong("yyyy-MM-dd'T'HH:mm:ssZZZZ", notification.getUpdated());
            holder.date_tv.setText(updated > 0 ? DateUtils.prettyDate(new Date(updated), mActivity) : "");

            String photo = notification.getSenderProfilePicture();
            // The picture is a path appended to the base image URL. An empty path sets the
            // placeholder directly, which also replaces an avatar that a recycled row still holds.
            if (!TextUtils.isEmpty(photo)) {
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + photo, holder.profile_image, avatarOptions);
            } else {
                holder.profile_image.setImageResource(R.drawable.avatar_circle);
            }

            // Unread rows keep a tinted background until they are opened.
            convertView.setBackgroundColor(ContextCompat.getColor(mActivity,
                    notification.getReaded() == 0 ? R.color.notification_unread : R.color.white));
            return convertView;
        }
    }

    /**
     * Fetches one page of notifications into NotificationDB, then reads that page back from the
     * store. Offline, only the store is read.
     */
    private class GetNotificationsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Start index of this page; 0 means a full reload that replaces values and shows the swipe
         * spinner.
         */
        private int offset;
        /**
         * response holds the notification request's reply; loginResponse holds the re-login reply
         * after a 401.
         */
        private WebResponse response, loginResponse;
        /**
         * Rows read back from NotificationDB on the background thread, then appended on the main
         * thread.
         */
        private ArrayList<Notifications> page;

        public GetNotificationsTask(int offset) {
            this.offset = offset;
        }

        @Override
        protected void onPreExecute() {
            // Set on the main thread before the background step begins, so scroll events arriving
            // meanwhile see a load as running.
            isLoading = true;
            response = new WebResponse();
            if (offset == 0) {
                swipe_container.setRefreshing(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (ConnectivityUtils.isConnected(mActivity)) {
                getWebserviceDetails();
            }
            // The page is read from the store after any server rows are saved, so online and
            // offline loads show the same source.
            page = NotificationDB.getInstance().getByOffset(offset);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared before the isAdded check, so a task that outlives its view still releases
            // the guard.
            isLoading = false;
            if (!isAdded()) {
                return;
            }
            swipe_container.setRefreshing(false);
            if (offset == 0) {
                values.clear();
            }
            values.addAll(page);
            // A page shorter than PAGE_SIZE ends paging, e.g. 20 rows keep it open and 7 close it.
            isLastPage = page.size() < PAGE_SIZE;
            adapter.notifyDataSetChanged();
            not_found_txt.setVisibility(values.size() == 0 ? View.VISIBLE : View.GONE);
            // Newly saved rows may be unread, so the badge is recounted after every load.
            updateBadge();
        }

        public void getWebserviceDetails() {
            if (!isAdded()) {
                return;
            }
            try {
                // limit and offset match the store read that follows, e.g. limit=20&offset=40 for
                // the third page.
                String url = "v2/user/notifications?limit=" + PAGE_SIZE + "&offset=" + offset;
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        // Each parsed notification goes to db.add; an empty body saves nothing,
                        // and the store read that follows shows what is already held.
                        if (!TextUtils.isEmpty(response.content)) {
                            NotificationDB db = NotificationDB.getInstance();
                            for (Notifications notification : DataParseUtils.parserNotification(new JSONObject(response.content))) {
                                db.add(notification);
                            }
                        }
                        break;
                    // Expired session: without a saved login, the session id is cleared and the
                    // user signed out; with one, the app logs in again through Facebook or email,
                    // matching how the user signed in.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.deConnect();
                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            } else {
                                String loginUrl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity)
                                        + "&password=" + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device=" + getString(R.string.android)
                                        + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
                            }
                            // Re-login outcomes: 503 opens the maintenance screen, 200 with a body
                            // saves the profile and retries, 401, 403 or 404 sign the user out,
                            // and any other code shows the server's text.
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    // The retry runs on this same background thread with the same
                                    // offset, so the page read afterwards includes the rows it
                                    // saves.
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.deConnect();
                            } else {
                                showToast(loginResponse.content);
                            }
                        }
                        break;
                    // Closes this activity and starts the maintenance screen as a new task, with
                    // the old task cleared by the two flags.
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Code 1000 shows the response content as a toast; codes not listed save
                    // nothing, and the store is still read afterwards.
                    case 1000:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                // Any failure, including a body that is not valid JSON, is only logged, and
                // doInBackground still reads the page from the store.
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /**
     * Tells the server that one notification has been read.
     */
    private class ReadNotificationTask extends AsyncTask<Void, Void, Void> {
        private int notificationId;

        public ReadNotificationTask(int notificationId) {
            this.notificationId = notificationId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A PUT with no body on the notification's read path; failures are only logged and
                // the local read state stays as set.
                BaseWebService.getInstance().put("v2/user/notifications/" + notificationId + "/read", null);
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }
    }
}
