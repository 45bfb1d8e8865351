/*
 * Shows the publications posted to one hunt as a scrolling wall, kept in a list below the hunt
 * header. Data first comes from a per-hunt JSON cache file through GetPostLocal, then from the
 * server through GetPostDoInBackground, which reads the "v2/hunts/{id}/publications" endpoint 20
 * items at a time. Both tasks parse into the shared buffer tmpPostList on a worker thread, then
 * copy it into postList, the adapter's backing list, on the UI thread. Pull-down reloads the first
 * page and pull-up appends the next one, and the isPulldown flag tells the fetch task which of the
 * two is running. Like, report, delete and blacklist actions run as their own background tasks and
 * then change postList in place. onResume reads preference flags left by other screens to patch
 * the list without a full reload.
 */
package fr.elnobex.naturapass.fragments.chasses.livecarte;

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
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.bean.ShareUser;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.AddressLoader;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.AddBlacklistInBackround;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.PostDetaiFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.mur.EditListFragment;
import fr.elnobex.naturapass.fragments.mur.LikesAmisFragment;
import fr.elnobex.naturapass.fragments.signalement.SignalezDialog;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many members used below are not declared in this class, so they come from HMapBaseFragment or
 * its parents: mActivity, loungeObject, loungeID, imageLoader, helevita_bold, showProgressDialog,
 * loadCommonJsonFile, writeCommonJsonfile and the isAdd…ToList filters.
 */
public class LiveMurFragment extends HMapBaseFragment {

    private final String TAG = LiveMurFragment.class.getName();
    private ListView publicationListView;
    private PublicationAdapater publicationAdapter;
    RelativeLayout whole_layout;
    private DisplayImageOptions options;
    private DisplayImageOptions avatarOptions;
    boolean isSearch = false;
    private TextView no_data_tv;
    /**
     * sdf formats the "last updated" label on the pull-to-refresh header, sdf_input parses the
     * server's ISO timestamp with its zone offset, and sdf_output gives the short day-month-year
     * form shown in each row. All three use Locale.US, so digits and AM/PM markers do not change
     * with the device language.
     */
    private SimpleDateFormat sdf, sdf_input, sdf_output;
    private AddressLoader addressloader = null;
    /**
     * Backing list read directly by PublicationAdapater.getCount and getView. It is changed only
     * on the UI thread, and each change must be followed by notifyDataSetChanged or the ListView
     * can throw because its cached count no longer matches.
     */
    private ArrayList<Publications> postList = new ArrayList<>();
    /**
     * Parse buffer filled by parseJsonPostContents on a worker thread. Each parse assigns a
     * brand-new list rather than clearing this one, so a copy already taken by the UI thread is
     * not emptied under it.
     */
    private ArrayList<Publications> tmpPostList = new ArrayList<>();
    private PullToRefreshListView pull_to_refresh_publication_lv;
    private boolean isAdmin = false;
    /**
     * Set by the refresh listener just before it starts a fetch. GetPostDoInBackground reads it to
     * pick offset 0 versus postList.size(), and showDetails reads it to decide whether to clear
     * postList before adding.
     */
    private boolean isPulldown = false;
    /**
     * Filled only once loungeObject is known, from the chasse_mur_cache_file string and the lounge
     * ID, so each hunt has its own cache file that is read, written and trimmed by the tasks
     * below.
     */
    private String mCacheFileName = "";


    /**
     * Builds the list, image options and refresh handling first. Only after the lounge arguments
     * are parsed does it start loading, because the cache file name depends on the lounge ID.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.live_mur_fragment, container, false);

        pull_to_refresh_publication_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        addressloader = new AddressLoader(mActivity);
        whole_layout = (RelativeLayout) rootView.findViewById(R.id.whole_layout);
        publicationAdapter = new PublicationAdapater(mActivity);

        // The ZZZZ pattern accepts a numeric offset such as +0200 at the end of the server
        // timestamp. If a timestamp does not match, parse throws, and getView catches that, so the
        // row is drawn without a date.
        sdf_input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);
        sdf_output = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
        // The pull-to-refresh widget wraps a plain ListView. The adapter and selection calls go to
        // that inner view, while refresh state and visibility go to the wrapper.
        publicationListView = pull_to_refresh_publication_lv.getRefreshableView();
        sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);


        publicationListView.setAdapter(publicationAdapter);

        // Clears any leftover "publication added" flag, so onResume only inserts publications
        // created after this screen was built.
        PreferenceManager.setPostMessageAdded(false, mActivity);
        pull_to_refresh_publication_lv.setShowIndicator(false);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);
        // Post images use a transparent placeholder for loading, empty and failed states. RGB_565
        // stores 2 bytes per pixel instead of 4, halving bitmap memory for large photos in a long
        // list.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.transparn)
                .showImageForEmptyUri(R.drawable.transparn).showImageOnFail(R.drawable.transparn)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // The corner radius is half of choix_image_width_height. An avatar drawn at that square
        // size therefore becomes a full circle. For example, a 100 px side gets a 50 px radius.
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height)/2))
                .showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();


        // BOTH turns on pull-down and pull-up. Each direction calls its own callback below, and
        // both share refreshData.
        pull_to_refresh_publication_lv.setMode(PullToRefreshBase.Mode.BOTH);
        pull_to_refresh_publication_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            //For pulldown refresh
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The flag must be set before refreshData starts the task, because the task reads
                // it on its worker thread to choose the offset.
                isPulldown = true;
                refreshData(refreshView);
            }

            //For pullup load more
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isPulldown = false;
                refreshData(refreshView);
            }

            // Online, it fetches from the server with isFirstLoad false, so the cache is skipped,
            // no spinner is shown and the page is not written back to the cache. Offline with rows
            // already present, it only stops the refresh animation.
            public void refreshData(PullToRefreshBase<ListView> refreshView) {
                // The label shows the time this refresh began, formatted with sdf as
                // day-month-year and a 12-hour clock.
                String label = sdf.format(new Date());
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Do work to refresh the list here.

                if (InternetConnection.isConnected(mActivity)) {
                    Logger.i(TAG, "Refresh top data [group tab]");
                    new GetPostDoInBackground(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                    // With an empty list, the task runs with both flags false. It reads neither
                    // cache nor server, and its showDetails finds tmpPostList empty, so its only
                    // visible effect is onRefreshComplete ending the pull animation.
                    if (postList.size() == 0)
                        new GetPostDoInBackground(false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        refreshView.onRefreshComplete();
                }
            }
        });


        // Resets the map-deletion flag, so the first onResume after creation does not trigger an
        // extra cache reload.
        PreferenceUtils.saveBoolean("delete_publication_on_map", false, mActivity);

        //update localized language
        setupViews(rootView, true);

        //Parse chasse object from argument
        if (getArguments() != null) {
            // This first value comes from the arguments and is replaced at once if a lounge object
            // can be parsed from them.
            isAdmin = getArguments().getBoolean("isAdmin");
            // parseArguments hands back the argument payload as a string. parseObject turns it
            // into loungeObject, and everything that needs the lounge ID happens inside this
            // callback.
            parseArguments(0, new BaseFragment.GetObjectListener() {
                @Override
                public void onCompleted(String response) {
                    //parse lounge object if have
                    if (response != null) {
                        parseObject(0, response);
                    }
                    // Without a lounge object, mCacheFileName and loungeID stay at their earlier
                    // values, yet GetPostLocal still runs after this block.
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();
                        mCacheFileName = getString(R.string.chasse_mur_cache_file, loungeID);
                        // Admin status follows the subscriber access stored in the lounge,
                        // compared with MesGroupItem.ADMIN_ACCESS.
                        isAdmin = loungeObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;
                        //setup header view
                        setupHeaderView(rootView, loungeObject);
                    }

                    //Load publications from local
                    new GetPostLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                // No loading is started when argument parsing fails, so the list stays empty and
                // no "no data" text is shown.
                @Override
                public void onFailed(String error) {

                }
            });
        }


        // The floating button opens the new-publication flow with the FROM_CHASSE origin. It also
        // stores the current lounge ID as a string under "publication_hunt_ids".
        FloatingActionButton fabAddNnew = (FloatingActionButton) rootView.findViewById(R.id.btn_add_new_publication);
        fabAddNnew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewPublication(NPConstants.FROM_CHASSE);
                PreferenceUtils.saveString("publication_hunt_ids", String.valueOf(loungeID), mActivity);
            }
        });

        //customize media menu
        setupMenuBarHMap(rootView, 10);

        return rootView;
    }

    /**
     * Five flags are checked in a fixed order, and at most one of them is handled per resume. A
     * later flag stays set and is handled on a following resume. The blacklist flag is checked
     * separately, so it can trigger a reload on the same resume as any of the others.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "call onResume");

        // A publication posted from another screen is passed through the "added_publications"
        // preference and inserted locally, with no server call.
        if (PreferenceManager.isPostMessageAdded(mActivity)) {
            PreferenceManager.setPostMessageAdded(false, mActivity);
            updatePublicationLocally();
        } else if (PreferenceManager.isCommentUpdated(mActivity)) {
            PreferenceManager.setCommentUpdated(false, mActivity);
            updateDataAfterCommentUpdated();
        } else if (PreferenceManager.isPostMessageEdited(mActivity)) {
            PreferenceManager.setPostMessageEdited(false, mActivity);


            updateDataAfterCommentUpdated();

        } else if (!TextUtils.isEmpty(PreferenceUtils.getString("deleted_publication_id", null, mActivity))) {
            // Removes only the first row whose ID matches. The break is required, because removing
            // from postList during the for-each loop would make the next iteration throw
            // ConcurrentModificationException.
            String publication_id = PreferenceUtils.getString("deleted_publication_id", null, mActivity);
            for (Publications post : postList) {
                if (post.getPostId().equals(publication_id)) {
                    postList.remove(post);
                    publicationAdapter.notifyDataSetChanged();
                    break;
                }
            }
            // The stored ID is cleared whether or not a match was found, so it is not searched for
            // again on the next resume.
            PreferenceUtils.saveString("deleted_publication_id", null, mActivity);
        } else if (PreferenceUtils.getBoolean("delete_publication_on_map", false, mActivity)) {
            PreferenceUtils.saveBoolean("delete_publication_on_map", false, mActivity);
            // A deletion made from the map view is reflected by reloading from the cache file,
            // followed by a server refresh when online.
            new GetPostLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // After a blacklist change the list is rebuilt from the first page. Offline, the flag is
        // still removed and nothing is reloaded.
        if (PreferenceUtils.getBoolean("blacklist_update", false, mActivity)) {
            PreferenceUtils.remove("blacklist_update", mActivity);

            if (InternetConnection.isConnected(mActivity))
                new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        }

    }

    /**
     * Expects an object with a "publications" array. Entries for which DataParseUtils returns null
     * are skipped. A JSONException, for example when the key is missing, is logged and rethrown to
     * the caller. Any other exception is logged and swallowed, leaving tmpPostList with the
     * entries parsed so far.
     */
    private void parseJsonPostContents(String jsonString) throws JSONException {
        tmpPostList = new ArrayList<>();
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            final JSONArray jsonArray = jsonObj
                    .getJSONArray("publications");

            for (int i = 0; i < jsonArray.length(); i++) {
                Publications pub = DataParseUtils.parsePublication(jsonArray.getJSONObject(i));
                if (pub != null) {
                    tmpPostList.add(pub);
                }
            }
        } catch (final JSONException e) {
            Logger.e(TAG, "", e);
            throw e;
        } catch (final Exception e) {
            Logger.e(TAG, "", e);
        }

    }

    /**
     * Opens the detail screen only while isSearch is false. It uses add rather than replace plus
     * the back stack, so this fragment keeps its views and scroll position under the detail and
     * comes back unchanged on back.
     */
    private void startPostDetailScreen(Publications temp) {
        if (!isSearch) {

            PostDetaiFragment fragmentDetail = PostDetaiFragment.getInstance(temp, null, loungeObject, NPConstants.FROM_MUR_LIVE, false);

            FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.add(R.id.content_frame, fragmentDetail, "DetailFragment");
            fragmentTransaction.commit();

        }

    }

    /**
     * Only redraws rows from the Publications objects already in postList. Nothing is reloaded
     * from the cache or the server.
     */
    public void updateDataAfterCommentUpdated() {
        if (publicationAdapter != null)
            publicationAdapter.notifyDataSetChanged();
    }

    /**
     * The preference holds a JSON object whose "publication" member is parsed into one
     * Publications. On success it goes to the top of the list, is selected and is stored in
     * PublicationDB.
     */
    public void updatePublicationLocally() {
        String publication = PreferenceUtils.getString("added_publications", null, mActivity);
        if (publication != null) {
            try {
                tmpPostList.clear();
                Publications publications = DataParseUtils.parsePublication(new JSONObject(publication).getJSONObject("publication"));

                if (publications != null) {
                    // Index 0 puts the new publication above the older ones. The selection calls
                    // then scroll back to the first row after the header, so the user sees it.
                    postList.add(0, publications);
                    publicationAdapter.notifyDataSetChanged();
                    publicationListView.setSelectionAfterHeaderView();
                    publicationListView.setSelection(0);

                    no_data_tv.setVisibility(View.GONE);
                    pull_to_refresh_publication_lv.setVisibility(View.VISIBLE);
                    //add publications into cache database
                    addPublicationToDB(publications);
                }


            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            // Cleared even when parsing throws, so a payload that cannot be parsed is not retried
            // on every resume.
            PreferenceUtils.saveString("added_publications", null, mActivity);
        }
    }


    /**
     * Pops this wall with onBackPress, then adds the discussion fragment for the same lounge on
     * the back stack. loungeObject must be non-null here, because its ID and the object itself are
     * put in the arguments.
     */
    @Override
    protected void callLiveDiscussionFragment() {
        onBackPress();
        Bundle args = new Bundle();
        args.putInt("chasseID", loungeObject.getLoungeId());
        args.putParcelable("chasseObject", loungeObject);

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        HMapDiscussionFragment fragment = new HMapDiscussionFragment();
        fragment.setArguments(args);
        fragmentTransaction.add(R.id.content_frame, fragment, "HMapDiscussionFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * The parent class opens the live map first, then this wall is popped from the stack.
     */
    @Override
    protected void callLiveMapFragment() {
        super.callLiveMapFragment();
        onBackPress();
    }

    /**
     * Deletes one publication on the server. When the response is 200, onPostExecute removes it
     * from postList, PublicationDB and the cache file, in that order.
     */
    class DeletePublication extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private Publications publications;

        public DeletePublication(Publications publications) {
            this.publications = publications;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // A fresh response object means onPostExecute always has a non-null response to read,
            // even if the request throws before assigning one.
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        /**
         * Sends the DELETE request and handles the status. On a 401 with saved credentials it logs
         * in again and calls itself once more, so response ends up holding the result of the
         * retried request.
         */
        public void getWebserviceDetails() {
            try {
                String BASE_URL = getString(R.string.getpublications_url) + "/" + publications.getPostId();

                response = BaseWebService.getInstance().delete(BASE_URL);

                switch (response.code) {
                    case 200:


                        break;
                    // On a 401 without saved credentials, the session is cleared and deConnect
                    // runs on the UI thread. With saved credentials, a new login is attempted
                    // instead.
                    case 401:

                        // if session time out do login again
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // The login query string is built from stored preferences: the
                            // isFBLogin branch sends the stored user ID, the other branch sends
                            // the stored email and password. Both send the device token and name.
                            WebResponse loginResponse;
                            if (PreferenceManager.isFBLogin(mActivity)) {

                                String LOGIN_URL_FB = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(LOGIN_URL_FB);
                            } else {
                                String LOGIN_URL = getString(R.string.login_url) + "email="
                                        + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(LOGIN_URL);
                            }
                            // A 503 from login closes this activity and opens MaintenanceActivity.
                            // NEW_TASK together with CLEAR_TASK removes every other activity from
                            // the task.
                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(
                                            loginResponse.content, mActivity);
                                    // Retries the delete with the refreshed session. If login
                                    // returns 200 with an empty body, no retry happens and
                                    // response keeps the 401.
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
                                showToast(loginResponse.content);
                            }

                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The task can finish after the fragment is detached. Touching views or calling
            // getString then would fail, so it returns early.
            if (!isAdded()) return;
            showProgressDialog(false);

            // postList.remove(Object) matches by equals, which for Publications is identity unless
            // that class overrides it. The delete call needs a post ID that parses as an int.
            if (response.code == 200) {
                postList.remove(publications);
                publicationAdapter.notifyDataSetChanged();
                PublicationDB.getInstance().delete(Integer.parseInt(publications.getPostId()));

                //Show NoData Textview and hide PullToRefresh
                if (postList.size() == 0) {
                    // With the last post gone, the cache is written as empty and the "no data"
                    // text replaces the list. Otherwise only this post's entry is removed from the
                    // cached JSON.
                    no_data_tv.setVisibility(View.VISIBLE);
                    pull_to_refresh_publication_lv.setVisibility(View.GONE);
                    writeCommonJsonfile(mCacheFileName, "");
                } else {
                    removePubFromCommonJsonCacheFile(mCacheFileName, publications.getPostId());
                }

            }
        }
    }

    /**
     * Renders postList rows. It has no list of its own, so every change to postList shows up here
     * after notifyDataSetChanged.
     */
    public class PublicationAdapater extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        /**
         * The inflater comes from the given context, and displayPopupWindow later uses that
         * context as well.
         */
        public PublicationAdapater(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return postList.size();

        }

        /**
         * Returns the position itself, not the publication. Code in this adapter reads
         * postList.get(position) directly instead.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        /**
         * Reuses recycled row views through a ViewHolder. Every field that can differ between
         * publications has to be set, or hidden, on each call, or a recycled row would show the
         * previous post's values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder vHolder;
            // Lookups, colours and fonts that are the same for every row run only when a view is
            // first inflated. Later binds reuse them from the tag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.publication_listitem,
                        null);

                vHolder = new ViewHolder();

                vHolder.like_layout = (RelativeLayout) convertView
                        .findViewById(R.id.like_layout);
                vHolder.publication_comment_layout = (RelativeLayout) convertView
                        .findViewById(R.id.publication_comment_layout);
                vHolder.user_name_tv = (TextView) convertView
                        .findViewById(R.id.username_tv);
                vHolder.desc_tv = (TextView) convertView
                        .findViewById(R.id.desc_tv);
                vHolder.date_tv = (TextView) convertView
                        .findViewById(R.id.date_tv);
                vHolder.address_tv = (TextView) convertView
                        .findViewById(R.id.address_tv);
                vHolder.latLon_tv = (TextView) convertView
                        .findViewById(R.id.tv_geo);
                vHolder.geo_layout = (LinearLayout) convertView
                        .findViewById(R.id.layout_geolocation_address);
                vHolder.geo_layout_lat_lon = (LinearLayout) convertView
                        .findViewById(R.id.layout_geolocation);

                vHolder.total_likes_tv = (TextView) convertView
                        .findViewById(R.id.total_likes_tv);
                vHolder.total_comments_tv = (TextView) convertView
                        .findViewById(R.id.total_comments_tv);
                vHolder.like_bottom_tv = (TextView) convertView
                        .findViewById(R.id.like_bottom_tv);
                vHolder.comment_bottom_tv = (TextView) convertView
                        .findViewById(R.id.comment_bottom_tv);
                vHolder.profile_image = (ImageView) convertView
                        .findViewById(R.id.profile_image);
                vHolder.like_image = (ImageView) convertView
                        .findViewById(R.id.like_image);
                vHolder.post_image = (ImageView) convertView
                        .findViewById(R.id.post_image);
                vHolder.play_btn = (ImageView) convertView.findViewById(R.id.play_btn);
                vHolder.progressBar2 = (ProgressBar) convertView.findViewById(R.id.progressBar1);
                vHolder.post_layout = (RelativeLayout) convertView
                        .findViewById(R.id.post_layout);
                vHolder.rl_setting_button = (LinearLayout) convertView.findViewById(R.id.rl_setting_button);

                vHolder.setting_button = (ImageView) convertView.findViewById(R.id.setting_button);
                vHolder.llMainContent = (LinearLayout) convertView.findViewById(R.id.second);
                vHolder.ll_obs = (LinearLayout) convertView.findViewById(R.id.ll_obs);
                vHolder.tv_obs = (TextView) convertView.findViewById(R.id.tv_obs);
                vHolder.tv_share = (TextView) convertView.findViewById(R.id.tv_share);
                vHolder.tv_groups_value = (TextView) convertView.findViewById(R.id.tv_groups_value);
                vHolder.tv_hunts_value = (TextView) convertView.findViewById(R.id.tv_hunts_value);
                vHolder.rl_group = (RelativeLayout) convertView.findViewById(R.id.rl_group);
                vHolder.rl_hunts = (RelativeLayout) convertView.findViewById(R.id.rl_hunts);
                vHolder.tv_groups = (TextView) convertView.findViewById(R.id.tv_groups);
                vHolder.tv_hunts = (TextView) convertView.findViewById(R.id.tv_hunts);
                vHolder.ll_obs_attachments = (LinearLayout) convertView.findViewById(R.id.ll_obs_attachments);
                vHolder.ll_obs_content = (LinearLayout) convertView.findViewById(R.id.ll_obs_content);
                vHolder.rl_federation = (RelativeLayout) convertView.findViewById(R.id.rl_federation);
                vHolder.tv_federation_value = (TextView) convertView.findViewById(R.id.tv_federation_value);
                vHolder.tv_federation = (TextView) convertView.findViewById(R.id.tv_federation);
                vHolder.iconShare = (ImageView) convertView.findViewById(R.id.icon_share);
                vHolder.txtShareTitle = (TextView) convertView.findViewById(R.id.share_title);
                vHolder.rl_person = (RelativeLayout) convertView.findViewById(R.id.rl_person);
                vHolder.tv_person = (TextView) convertView.findViewById(R.id.tv_person);
                vHolder.tv_person_value = (TextView) convertView.findViewById(R.id.tv_person_value);

                vHolder.user_name_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                vHolder.address_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                vHolder.latLon_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                vHolder.tv_obs.setTextColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
                overrideFonts(convertView);

                vHolder.tv_person.setTypeface(helevita_bold);
                vHolder.tv_hunts.setTypeface(helevita_bold);
                vHolder.tv_groups.setTypeface(helevita_bold);
                vHolder.tv_federation.setTypeface(helevita_bold);


                convertView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }

            // Held in a final local so each click listener created below works on this row's
            // publication, even after the view is recycled for another row.
            final Publications temp = postList.get(position);
            String DisplayName = "";

            String fName =temp.getOwnerFirstName();
            String lName =temp.getOwnerLastName();
            temp.getAddress();
            String profileImageUrl = BaseWebService.getBaseImageUrl()
                    + temp.getOwnerProfilePicture();

            vHolder.user_name_tv.setTypeface(helevita_bold);
            vHolder.like_bottom_tv.setTypeface(helevita_bold);
            vHolder.comment_bottom_tv.setTypeface(helevita_bold);
            // Resets the settings icon on every bind, because displayPopupWindow swaps it to an
            // active icon while its menu is open.
            vHolder.setting_button.setImageResource(R.drawable.live_ic_setting);

            int total_coments = temp.getTotalcomments();

            String comment_ln = getString(R.string.comment_ln);

            // A plain 's' is appended to the comment label when there is more than one comment. A
            // count of 0 or 1 keeps the singular string, and 2 becomes the plural.
            if (total_coments >1) {
                comment_ln = comment_ln + 's';

            }

            // Tapping the likes count opens the list of people who liked the post, but only when
            // the count is above zero.
            vHolder.total_likes_tv.setText(temp.getLikesCount() + " " + getString(R.string.like));
            vHolder.total_likes_tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    if (temp.getLikesCount()>0) {

                        FragmentTransaction fragment = mActivity.getSupportFragmentManager().beginTransaction();
                        LikesAmisFragment fragmentComment = LikesAmisFragment
                                .getInstance(temp.getPostId(), null, loungeObject, NPConstants.FROM_CHASSE);
                        fragment.addToBackStack(null);
                        fragment.add(R.id.content_frame, fragmentComment, "LikesAmisFragment");
                        fragment.commit();
                    }

                }
            });
            vHolder.total_comments_tv.setText(String.valueOf(total_coments) + " " + comment_ln);
            // The name is built piece by piece. First "Ana" with last "Roy" gives "Ana Roy". A
            // last name alone gives " Roy" with a leading space. Both null gives "".
            if (fName != null) {
                DisplayName = fName;
            }

            if (lName != null) {
                DisplayName = DisplayName + " " + lName;
            }

            if (DisplayName != null && DisplayName.length()>0) {
                vHolder.user_name_tv.setText(DisplayName);
            } else {
                vHolder.user_name_tv.setText("");
            }


            // Newlines are turned into <br/> because Html.fromHtml treats raw newlines as spaces.
            // LinkMovementMethod makes links in the text clickable, and the separate click
            // listener still opens the detail screen.
            if (temp.getContent() != null) {

                String content = temp.getContent().replaceAll("\n", "<br/>");
                vHolder.desc_tv.setText(Html.fromHtml(content));
                vHolder.desc_tv.setMovementMethod(LinkMovementMethod.getInstance());
                vHolder.desc_tv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        startPostDetailScreen(temp);
                    }
                });

            }


            if (temp.getGeoLoc() != null && !temp.getGeoLoc().equals("false")) {
                temp.getGeoLoc();
            }

            // Loads the owner's avatar with the rounded options. The avatar_circle drawable stands
            // in while loading and on failure.
            if (profileImageUrl.length() != 0 && profileImageUrl != null
                    && !profileImageUrl.equals("null"))
                imageLoader.displayImage(profileImageUrl,
                        vHolder.profile_image, avatarOptions);

            // Each tap starts a LikeDoInBackround for this row's publication. Whether it likes or
            // unlikes is decided inside the task from post.isUserLike().
            vHolder.like_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (InternetConnection.isConnected(mActivity)) {
                        new LikeDoInBackround(temp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showToastNoNetwork();
                    }
                }
            });

            vHolder.rl_setting_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    displayPopupWindow(vHolder.rl_setting_button, vHolder.setting_button, temp);
                }
            });

            // Liked posts get the live like icon and the action-bar colour. Any other post gets
            // the gray unlike icon, so a recycled row never keeps the previous state.
            if (temp.isUserLike()) {
                vHolder.like_image.setImageResource(R.drawable.live_ic_like);
                vHolder.like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity,
                        R.color.map_live_actionbar));

            } else {
                vHolder.like_image.setImageResource(R.drawable.mur_ic_post_unlike);
                vHolder.like_bottom_tv.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_gray_black));

            }


            // Media type "100" is shown as a still image. Any other type with a media path is
            // treated as a video and shows a thumbnail plus a play button. Without a path, the
            // whole media block is hidden.
            if (temp.getMediaPath() != null && temp.getMediaPath().length() > 0) {

                if (temp.getMediaType().equals("100")) {

                    String imgUrl = BaseWebService.getBaseImageUrl()
                            + temp.getMediaPath();
                    vHolder.post_layout.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(imgUrl, vHolder.post_image,
                            options, new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    vHolder.progressBar2.setVisibility(View.VISIBLE);

                                }

                                @Override
                                public void onLoadingFailed(
                                        String imageUri, View view,
                                        FailReason failReason) {

                                    vHolder.progressBar2.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingComplete(
                                        String imageUri, View view,
                                        Bitmap loadedImage) {

                                    vHolder.progressBar2.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                    vHolder.progressBar2.setVisibility(View.GONE);
                                }
                            });
                    // The play button is hidden for images. For videos it appears only after the
                    // thumbnail has loaded.
                    vHolder.play_btn.setVisibility(View.GONE);

                } else {
                    String video_url = temp.getMediaPath();
                    int pos = video_url.lastIndexOf('.');
                    // The thumbnail URL swaps the extension after the last dot for .jpeg. For
                    // example, "media/clip.mp4" becomes "media/clip.jpeg", and a path with no dot
                    // just gets ".jpeg" appended.
                    final String url = (pos >= 0 ? video_url.substring(0, pos) : video_url) + ".jpeg";
                    String imgUrl = BaseWebService.getBaseImageUrl() + url;
                    vHolder.post_layout.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(imgUrl, vHolder.post_image,
                            options, new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    vHolder.progressBar2.setVisibility(View.VISIBLE);

                                }

                                @Override
                                public void onLoadingFailed(
                                        String imageUri, View view,
                                        FailReason failReason) {

                                    vHolder.progressBar2.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingComplete(
                                        String imageUri, View view,
                                        Bitmap loadedImage) {

                                    vHolder.progressBar2.setVisibility(View.GONE);
                                    // Showing the play button only on successful load keeps it off
                                    // a row whose thumbnail failed or was cancelled.
                                    vHolder.play_btn.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                    vHolder.progressBar2.setVisibility(View.GONE);
                                }
                            });
                }

            } else {
                vHolder.post_layout.setVisibility(View.GONE);
            }


            // Date and location share one try block. A parse failure or a null geolocation flag is
            // logged, the rest of this block is skipped, and binding continues with the sharing
            // section.
            try {
                String dateStr = temp.getCreated();
                if (dateStr == null || dateStr.length() == 0 || dateStr.equals("null")) {

                } else {
                    Date date = sdf_input.parse(dateStr);
                    dateStr = sdf_output.format(date);
                    vHolder.date_tv.setText(dateStr);
                }

                // Both location rows are hidden first and shown again only when this post has
                // usable data, so recycled rows do not keep another post's location.
                vHolder.geo_layout.setVisibility(View.GONE);
                vHolder.geo_layout_lat_lon.setVisibility(View.GONE);

                // Coordinates are shown only when the geolocation flag is the string "true" and
                // both latitude and longitude are non-empty.
                if (temp.getGeoLoc().equals("true")) {

                    if (temp.getLati() != null && temp.getLati().length() > 0 && temp.getLongi() != null && temp.getLongi().length() > 0) {
                        // Both the coordinate row and the address row open ViewMapFragment for
                        // this publication on top of the wall.
                        View.OnClickListener geoClickListener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                                ViewMapFragment fragment = ViewMapFragment.createInstance(temp, NPConstants.FROM_MUR_LIVE);
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.add(R.id.content_frame, fragment, "ViewMapFragment");
                                fragmentTransaction.commit();
                            }
                        };

                        // Each part is skipped when it equals "0.0". Altitude is cut to 6
                        // characters and latitude and longitude to 8. For example, altitude
                        // "123.4567" and latitude "45.1234567" give "Alt. 123.45m Lat. 45.12345".
                        String str = "";
                        if (!TextUtils.isEmpty(temp.getAltitude())) {
                            if (!temp.getAltitude().equals("0.0"))
                                str += "Alt. " + (temp.getAltitude().length()>6? temp.getAltitude().substring(0,6):temp.getAltitude()) + "m ";
                        }

                        if (!TextUtils.isEmpty(temp.getLati())) {
                            if (!temp.getLati().equals("0.0"))
                                str += "Lat. " + (temp.getLati().length()>8? temp.getLati().substring(0,8):temp.getLati());
                        }


                        if (!TextUtils.isEmpty(temp.getLongi())) {
                            if (!temp.getLati().equals("0.0"))
                                str += "  Lng. " + (temp.getLongi().length()>8? temp.getLongi().substring(0,8):temp.getLongi());
                        }


                        if (!TextUtils.isEmpty(str)) {
                            vHolder.latLon_tv.setText(str);
                            vHolder.geo_layout_lat_lon.setVisibility(View.VISIBLE);
                            vHolder.geo_layout_lat_lon.setOnClickListener(geoClickListener);
                        } else {
                            vHolder.geo_layout_lat_lon.setVisibility(View.GONE);
                        }

                        // A stored address is shown directly. Otherwise the row stays hidden while
                        // AddressLoader looks up the coordinates, fills address_tv and shows or
                        // hides the row through its listener.
                        String strAddress = temp.getAddress();
                        if (strAddress != null && strAddress.length() > 0) {
                            vHolder.address_tv.setText(strAddress);
                            vHolder.geo_layout.setOnClickListener(geoClickListener);
                            vHolder.geo_layout.setVisibility(View.VISIBLE);
                        } else {
                            vHolder.geo_layout.setVisibility(View.GONE);
                            addressloader.DisplayAddress(temp.getLati(), temp.getLongi(),
                                    vHolder.address_tv, new AddressLoader.AddressLoadingListener() {

                                        @Override
                                        public void onLoadFailed() {
                                            vHolder.geo_layout.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onLoadCompleted() {
                                            vHolder.geo_layout.setVisibility(View.VISIBLE);
                                        }
                                    });
                        }
                    }
                }


            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

            // Share part
            int shareRec = 0;
            // Counts the receivers of the first observation only. Any count above zero keeps the
            // post from showing as unshared.
            if (temp.getObservation() != null && temp.getObservation().size() > 0)
                shareRec = temp.getObservation().get(0).listReceiver.size();

            // Groupe
            ArrayList<MesGroupItem> groupList = temp.getGroupes();
            // Groups and hunts are filtered with the inherited isAddGroupToList and
            // isAddAgendaToList checks. The filtered lists are stored back into the publication,
            // so the filter persists in the data, and a later bind filters the already-filtered
            // lists again.
            ArrayList<MesLounges> huntList = temp.getHunts();
            ArrayList<ShareUser> shareUserList = temp.getUsers();
            ArrayList<MesGroupItem> finalGroupList = new ArrayList<>();
            for (MesGroupItem mesGroupItem : groupList) {
                if (isAddGroupToList(mesGroupItem))//For livecarte
                    finalGroupList.add(mesGroupItem);
            }
            temp.setGroupes(finalGroupList);
            // Clears the original list object, which the publication no longer references after
            // setGroupes. The local then points at the filtered list.
            groupList.clear();
            groupList = temp.getGroupes();


            ArrayList<MesLounges> finalHuntList = new ArrayList<>();
            for (MesLounges mesHuntsItem : huntList) {
                if (isAddAgendaToList(mesHuntsItem))//For livecarte
                    finalHuntList.add(mesHuntsItem);
            }
            temp.setHunts(finalHuntList);
            huntList.clear();
            huntList = temp.getHunts();

            // A post counts as unshared only when its share value is "0" and it has no groups,
            // hunts, users or observation receivers. It then shows the non-shared icon and title
            // and hides every recipient row.
            if (temp.getShare().equals("0")
                    && (groupList == null || groupList.size() == 0)
                    && (huntList == null || huntList.size() == 0)
                    && (shareUserList == null || shareUserList.size() == 0)
                    && (shareRec == 0)) {

                vHolder.iconShare.setImageResource(R.drawable.ic_non_patageee);
                vHolder.txtShareTitle.setVisibility(View.VISIBLE);
                vHolder.txtShareTitle.setText(mActivity.getString(R.string.non_partagee));
                vHolder.txtShareTitle.setTypeface(helevita_bold);
                vHolder.tv_share.setVisibility(View.GONE);

                vHolder.rl_group.setVisibility(View.GONE);
                vHolder.rl_hunts.setVisibility(View.GONE);
                vHolder.rl_person.setVisibility(View.GONE);
                vHolder.rl_federation.setVisibility(View.GONE);


            } else {


                vHolder.iconShare.setImageResource(R.drawable.ic_share_mur);
                vHolder.txtShareTitle.setVisibility(View.GONE);
                vHolder.tv_share.setVisibility(View.VISIBLE);
                String[] array = mActivity.getResources().getStringArray(
                        R.array.publication_share_display);

                // The share value chooses an entry from publication_share_display: "1" shows index
                // 1 and "3" shows index 2. "0" hides the label, and any other value leaves
                // whatever text the recycled view had.
                if (temp.getShare().equals("0")) {
                    vHolder.tv_share.setVisibility(View.GONE);
                } else if (temp.getShare().equals("1")) {
                    vHolder.tv_share.setText(array[1]);
                } else if (temp.getShare().equals("3")) {
                    vHolder.tv_share.setText(array[2]);
                }


                // Names are joined with ", " and the last one gets no separator. For example,
                // ["Ana", "Luc", "Eva"] gives "Ana, Luc, Eva". An empty list leaves the string
                // empty, which hides the row.
                String userNameString = "";
                if (shareUserList != null) {
                    int j = shareUserList.size();
                    for (int i = 0; i < j; i++) {
                        if (i == j - 1) {
                            userNameString = userNameString + shareUserList.get(i).name;
                        } else {
                            userNameString = userNameString + shareUserList.get(i).name + ", ";
                        }
                    }
                }

                if (!TextUtils.isEmpty(userNameString)) {
                    vHolder.tv_person_value.setText(userNameString);
                    vHolder.rl_person.setVisibility(View.VISIBLE);
                    // The label string takes "(s)" as its argument, so one label covers singular
                    // and plural.
                    vHolder.tv_person.setText(mActivity.getString(R.string.txt_person, "(s)"));
                } else {
                    vHolder.rl_person.setVisibility(View.GONE);
                }


                ArrayList<MesGroupItem> listTmp = temp.getGroupes();
                // Uses the same join as the user names, over the filtered group list stored back
                // into the publication above.
                int s = listTmp.size();
                String str = "";
                for (int i = 0; i < s; i++) {
                    if (i == s - 1) {
                        str += listTmp.get(i).getGroupName();
                    } else {
                        str += listTmp.get(i).getGroupName() + ", ";
                    }
                }
                if (!TextUtils.isEmpty(str)) {
                    vHolder.tv_groups_value.setText(str);
                    vHolder.rl_group.setVisibility(View.VISIBLE);
                    vHolder.tv_groups.setText(mActivity.getString(R.string.txt_groupe, "(s)"));
                } else {
                    vHolder.rl_group.setVisibility(View.GONE);
                }

                ArrayList<MesLounges> listTmpHunts = temp.getHunts();
                // Joins the names of the filtered hunts the same way. The row is shown only when
                // at least one name results.
                int a = listTmpHunts.size();
                String strHunts = "";
                for (int i = 0; i < a; i++) {
                    if (i == a - 1) {
                        strHunts += listTmpHunts.get(i).getLoungeName();
                    } else {
                        strHunts += listTmpHunts.get(i).getLoungeName() + ", ";
                    }
                }
                if (!TextUtils.isEmpty(strHunts)) {
                    vHolder.tv_hunts_value.setText(strHunts);
                    vHolder.rl_hunts.setVisibility(View.VISIBLE);
                    vHolder.tv_hunts.setText(mActivity.getString(R.string.txt_chasse, "(s)"));
                } else {
                    vHolder.rl_hunts.setVisibility(View.GONE);
                }
            }
            // The receiver names are built inside the observation block but used after it, so the
            // receivers row follows them whether or not the post was treated as shared.
            String strFede = "";
            if (temp.getObservation() != null && temp.getObservation().size() > 0) {
                vHolder.ll_obs.setVisibility(View.VISIBLE);
                vHolder.ll_obs_content.setVisibility(View.VISIBLE);

                // Only the first observation of a publication is ever displayed.
                Observation observation = temp.getObservation().get(0);
                ArrayList<Receiver> listReceiverTmp = observation.listReceiver;
                int s = listReceiverTmp.size();
                for (int i = 0; i < s; i++) {
                    if (i == s - 1) {
                        strFede += listReceiverTmp.get(i).name;
                    } else {
                        strFede += listReceiverTmp.get(i).name + ", ";
                    }
                }


                // Tree entries are joined with " / ". For example, ["Oak", "Pine"] gives "Oak /
                // Pine". If there are none, the whole observation block is hidden, attachments
                // included.
                String strTreesUpdated = "";
                int numberOfTreesType = observation.trees.size();
                for (int i = 0; i < numberOfTreesType; i++) {
                    if (i == numberOfTreesType - 1) {
                        strTreesUpdated += observation.trees.get(i);
                    } else {
                        strTreesUpdated += observation.trees.get(i) + " / ";
                    }
                }

                if (!TextUtils.isEmpty(strTreesUpdated)) {
                    vHolder.tv_obs.setText(strTreesUpdated);
                    // Each attachment entry becomes a new TextView built from obs_live_hunt with
                    // its key and value. Removing the old child views first keeps a recycled row
                    // from adding one more set of lines on every bind.
                    if (observation.attachments.size() > 0) {
                        vHolder.ll_obs_content.removeAllViews();
                        vHolder.ll_obs_attachments.setVisibility(View.VISIBLE);
                        for (Map.Entry<String, String> entry : observation.attachments.entrySet()) {
                            String key = entry.getKey();
                            String val = entry.getValue();

                            String displayAttac = mActivity.getString(R.string.obs_live_hunt,
                                    key, val);
                            TextView txtViewTemp = new TextView(mActivity);
                            txtViewTemp.setText(Html.fromHtml(displayAttac));
                            vHolder.ll_obs_content.addView(txtViewTemp);
                        }

                    } else {
                        vHolder.ll_obs_attachments.setVisibility(View.GONE);
                    }
                } else {
                    vHolder.ll_obs.setVisibility(View.GONE);
                    vHolder.ll_obs_content.setVisibility(View.GONE);
                }
            } else {
                vHolder.ll_obs.setVisibility(View.GONE);
                vHolder.ll_obs_content.setVisibility(View.GONE);
            }

            // The receivers row is shown whenever names were collected, so it comes after the
            // share branch that may have hidden it.
            if (!TextUtils.isEmpty(strFede)) {
                vHolder.tv_federation_value.setText(strFede);
                vHolder.rl_federation.setVisibility(View.VISIBLE);
            } else {
                vHolder.rl_federation.setVisibility(View.GONE);
            }


            // One listener serves the row, the comment count and the main content. All of them go
            // through startPostDetailScreen and its isSearch check.
            View.OnClickListener detailListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPostDetailScreen(temp);
                }
            };

            convertView.setOnClickListener(detailListener);
            vHolder.total_comments_tv.setOnClickListener(detailListener);
            vHolder.llMainContent.setOnClickListener(detailListener);

            // go to post comment page
            vHolder.publication_comment_layout
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The comment area opens the detail screen with the last argument true
                            // and skips the isSearch check that startPostDetailScreen applies.
                            PostDetaiFragment fragmentDetail = PostDetaiFragment.getInstance(temp, null, loungeObject, NPConstants.FROM_MUR_LIVE, true);
                            FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager()
                                    .beginTransaction();
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.add(R.id.content_frame, fragmentDetail, "DetailFragment");
                            fragmentTransaction.commit();
                        }
                    });

            // Tapping an image opens ViewPhotoActivity with full URLs, the owner's name and the
            // creation string. Tapping a video derives the .mp4 URL from the media path and opens
            // VideoActivity.
            vHolder.post_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (temp.getMediaType().equals("100")) {

                        String firstName = temp.getOwnerFirstName();
                        String lastName = temp.getOwnerLastName();

                        // The name follows the same rule as the row header. A missing first name
                        // becomes "", and the last name is appended after a space only when
                        // present.
                        if (TextUtils.isEmpty(firstName)) {
                            firstName = "";
                        }

                        if (!TextUtils.isEmpty(lastName)) {
                            firstName = firstName + " " + lastName;
                        }
                        Intent imageViewIntent = new Intent(mActivity, ViewPhotoActivity.class);
                        imageViewIntent.putExtra("postImgUrl", BaseWebService.getBaseImageUrl() + temp.getMediaPath());
                        imageViewIntent.putExtra("profileImgUrl", BaseWebService.getBaseImageUrl() + temp.getOwnerProfilePicture());
                        imageViewIntent.putExtra("fullName", firstName);
                        imageViewIntent.putExtra("createdDate", temp.getCreated());
                        startActivity(imageViewIntent);

                    } else {

                        String videourl = temp.getMediaPath();

                        // Every "resize" segment becomes "mp4" and the extension becomes .mp4. For
                        // example, "v/resize/clip.jpeg" becomes "v/mp4/clip.mp4". A path with no
                        // dot gets ".mp4" appended.
                        videourl = videourl.replace("resize", "mp4");
                        int pos = videourl.lastIndexOf('.');
                        videourl = (pos >= 0 ? videourl.substring(0, pos) : videourl) + ".mp4";
                        String video = BaseWebService.getBaseImageUrl() + videourl;
                        Logger.i("VIDEO_URL", video);

                        Intent videoIntent = new Intent(mActivity, VideoActivity.class);
                        videoIntent.putExtra("url", video);
                        startActivity(videoIntent);
                    }
                }
            });

            // Replaces the detail listener set on convertView just above. A view holds one click
            // listener, so this one is what runs, and it does the same thing.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startPostDetailScreen(temp);
                }
            });
            return convertView;
        }

        /**
         * Builds the per-post menu each time it is opened. The owner of the post sees edit and
         * delete, and everyone else sees report and blacklist. While the menu is open, parent and
         * anchor show an active look, and dismissing restores them.
         */
        public void displayPopupWindow(final View parent, final ImageView anchor, final Publications pubs) {
            final PopupWindow popup = new PopupWindow(mActivity);
            LayoutInflater inflaterMenu = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflaterMenu.inflate(R.layout.mur_popup_window, null);
            layout.setBackgroundResource(R.drawable.live_bg_popup);
            RelativeLayout editer = (RelativeLayout) layout.findViewById(R.id.rl_editer);
            RelativeLayout supprimer = (RelativeLayout) layout.findViewById(R.id.rl_supprimer);
            RelativeLayout sigaler = (RelativeLayout) layout.findViewById(R.id.rl_sigaler);
            RelativeLayout add_blacklist = (RelativeLayout) layout.findViewById(R.id.rl_blacklist);


            //event click item in popupwindow
            View.OnClickListener clickItem = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The menu closes before any action runs, so its dismiss listener resets the
                    // icon before a dialog or new fragment appears.
                    popup.dismiss();
                    switch (v.getId()) {
                        // Edit opens EditListFragment on the back stack under its own name. That
                        // name allows popping back to this point by name.
                        case R.id.rl_editer:

                            FragmentTransaction fragment = mActivity.getSupportFragmentManager().beginTransaction();
                            EditListFragment fragmentComment = EditListFragment.getInstance(pubs, null, loungeObject, NPConstants.FROM_CHASSE);
                            fragment.addToBackStack("EditListFragment");
                            fragment.add(R.id.content_frame, fragmentComment, "EditListFragment");
                            fragment.commit();

                            break;
                        // Delete asks for confirmation in a dialog that cannot be cancelled by
                        // tapping outside. Only "yes" starts DeletePublication.
                        case R.id.rl_supprimer:
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

                            // set title
                            alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));

                            // set dialog message
                            alertDialogBuilder
                                    .setMessage(getString(R.string.delete_publication))
                                    .setCancelable(false)
                                    .setNegativeButton(getResources().getString(R.string.no),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            })
                                    .setPositiveButton(getResources().getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // execute() runs the task on AsyncTask's default
                                                    // serial executor, while the other tasks here use
                                                    // THREAD_POOL_EXECUTOR.
                                                    new DeletePublication(pubs).execute();
                                                }
                                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();

                            break;
                        case R.id.rl_sigaler:

                            // The report dialog collects the explanation text and passes it to
                            // SignalPostDoInBackround with this publication.
                            new SignalezDialog(mActivity, new SignalezDialog.SignalezListener() {

                                @Override
                                public void postData(String contents) {
                                    new SignalPostDoInBackround(pubs, contents).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }, NPConstants.FROM_CHASSE).show();

                            break;
                        case R.id.rl_blacklist:
                            // The confirmation message names the owner in upper case using the
                            // default locale. A missing first or last name is replaced by "", so
                            // only a space may remain.
                            String message = getString(
                                    R.string.add_blacklist_msg,
                                    (pubs.getOwnerFirstName() == null ? "" : pubs.getOwnerFirstName()).toUpperCase(Locale.getDefault())
                                            + " " + (pubs.getOwnerLastName() == null ? "" : pubs.getOwnerLastName()).toUpperCase(Locale.getDefault()));
                            CommonMethods.showConfirmMessageYesNo(mActivity,
                                    getString(R.string.add_backlist_title), message, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new AddBlacklistInBackround(pubs.getOwnerId(), mActivity, new AddBlacklistInBackround.AddBlacklistListener() {

                                                @Override
                                                public void finish(boolean isAdded) {
                                                    if (isAdded) {
                                                        if (ConnectivityUtils.isConnected(mActivity)) {
                                                            // After a successful blacklist, the first page is
                                                            // reloaded from cache and server when online. The
                                                            // list is rebuilt, and there is no local removal.
                                                            new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                        }
                                                    }
                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    });
                            break;
                    }
                }
            };

            // The owner check compares IDs without regard to case against the user ID in
            // preferences. It hides two of the four items so each user sees only the actions that
            // apply.
            if (!pubs.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity))) {
                editer.setVisibility(View.GONE);
                supprimer.setVisibility(View.GONE);
            } else {
                sigaler.setVisibility(View.GONE);
                add_blacklist.setVisibility(View.GONE);
            }
            editer.setOnClickListener(clickItem);
            supprimer.setOnClickListener(clickItem);
            sigaler.setOnClickListener(clickItem);
            add_blacklist.setOnClickListener(clickItem);


            // Runs the same localisation setup on the menu as on the fragment's own views.
            setupViews(layout, true);

            popup.setContentView(layout);
            // The popup's default background is made fully transparent, so only live_bg_popup, set
            // on the layout, is visible.
            popup.getBackground().setAlpha(0);

            // The x offset of -width + margin moves the popup left so its right edge sits margin
            // past the anchor's left edge. For example, width 200 and margin 30 place it from 170
            // px left of the anchor to 30 px right of its left edge.
            int width = (int) mActivity.getResources().getDimension(R.dimen.popup_with);
            int margin = (int) mActivity.getResources().getDimension(R.dimen.popup_margin);

            popup.setWidth(width);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            // Focusable plus outside-touchable makes a tap outside, or the back key, dismiss the
            // menu, which then runs the restore listener below.
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);

            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    parent.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
                    anchor.setImageResource(R.drawable.live_ic_setting);
                }
            });

            // The menu is shown first and the active look applied afterwards. Both are undone
            // together in onDismiss.
            popup.showAsDropDown(anchor, -width + margin, 0);


            anchor.setImageResource(R.drawable.mur_ic_action_setting_post_active);
            parent.setBackgroundResource(R.drawable.live_bg_setting);


        }

        /**
         * Caches every view found at inflation, so rebinding a recycled row does not repeat
         * findViewById for about forty views.
         */
        class ViewHolder {

            RelativeLayout post_layout;
            RelativeLayout like_layout;
            RelativeLayout publication_comment_layout;
            TextView user_name_tv;
            TextView desc_tv;
            TextView date_tv;
            LinearLayout geo_layout;
            LinearLayout geo_layout_lat_lon;
            TextView address_tv;
            TextView latLon_tv;
            TextView total_likes_tv;
            TextView total_comments_tv;
            TextView comment_bottom_tv;
            TextView like_bottom_tv;
            ImageView profile_image;
            ImageView like_image;
            ImageView post_image;
            ImageView play_btn;
            ProgressBar progressBar2;
            LinearLayout rl_setting_button;
            ImageView setting_button;
            LinearLayout llMainContent;
            LinearLayout ll_obs;
            TextView tv_obs;
            TextView tv_share;
            TextView tv_groups_value;
            TextView tv_hunts_value;
            RelativeLayout rl_group;
            RelativeLayout rl_hunts;
            TextView tv_groups;
            TextView tv_hunts;
            LinearLayout ll_obs_attachments;
            LinearLayout ll_obs_content;
            RelativeLayout rl_federation;
            TextView tv_federation_value;
            TextView tv_federation;
            ImageView iconShare;
            TextView txtShareTitle;
            RelativeLayout rl_person;
            TextView tv_person;
            TextView tv_person_value;
        }
    }

    /**
     * Reports a publication. The task POSTs {"publication": {"signal": 1, "explanation": content}}
     * to the publication's signal URL and, on 200, marks the local object as reported.
     */
    private class SignalPostDoInBackround extends AsyncTask<Void, Void, Void> {
        private Publications post;
        private WebResponse response1;
        private WebResponse response;
        private JSONObject jsonObj;
        private String content;


        public SignalPostDoInBackround(Publications publications, String content) {
            this.post = publications;
            this.content = content;
        }

        @Override
        protected void onPreExecute() {

            response = new WebResponse();
            // Starting at 400 means a request that throws before assigning response leaves
            // onPostExecute with a non-200 code, so the post is not marked reported.
            response.code = 400;
            showProgressDialog(true);

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                getWebserviceDetails();

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Returns early when detached, and in that case the progress dialog is not hidden by
            // this task.
            if (!isAdded()) return;
            runPostExecute();
            showProgressDialog(false);
            super.onPostExecute(result);

        }

        public void getWebserviceDetails() {
            try {

                // The URL is the publications path, then the post ID, then the signal segment from
                // resources.
                String BASE_URL = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.signal_url);

                JSONObject jsonObject_main = new JSONObject();
                JSONObject jsonObject_group = new JSONObject();

                jsonObject_group.put("signal", 1);
                jsonObject_group.put("explanation", content);
                jsonObject_main.put("publication", jsonObject_group);

                // On a 401 the response is replaced by the retried request's result after
                // re-login, so runPostExecute sees the final outcome.
                response = BaseWebService.getInstance().post(BASE_URL, jsonObject_main.toString());
                switch (response.code) {
                    case 200:


                        break;
                    // Same session recovery as the other tasks: clear the session and deConnect
                    // when no login is saved, otherwise log in again and retry.
                    case 401:

                        // if session time out do login again
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {

                            if (PreferenceManager.isFBLogin(mActivity)) {

                                String LOGIN_URL_FB = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(LOGIN_URL_FB);
                            } else {
                                String LOGIN_URL = getString(R.string.login_url) + "email="
                                        + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(LOGIN_URL);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(

                                            response1.content, mActivity);
                                    // Recursive retry after a successful login. A second 401 on
                                    // the retry starts another login attempt.
                                    getWebserviceDetails();
                                }

                            } else if (response1.code == 401
                                    || response1.code == 403
                                    || response1.code == 404) {

                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });

                            } else {
                                showToast(response1.content);
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

        }

        /**
         * Only a 200 changes local state. The publication is flagged as reported and the list
         * redrawn.
         */
        public void runPostExecute() {

            if (response.code == 200) {

                post.setReported(true);
                publicationAdapter.notifyDataSetChanged();
            }

        }


    }

    /**
     * Toggles the like on one publication. The request type depends on the like state before the
     * call, and runPostExecute applies the server's new count only if it moved the expected way.
     */
    private class LikeDoInBackround extends AsyncTask<Void, Void, Void> {
        private Publications post;
        private Intent intent;
        private WebResponse response1;
        private WebResponse response;
        private JSONObject jsonObj;

        public LikeDoInBackround(Publications post) {
            this.post = post;
        }

        @Override
        protected void onPreExecute() {

            response = new WebResponse();
            // The 400 default keeps runPostExecute from parsing anything if the request never
            // returns.
            response.code = 400;
            showProgressDialog(true);

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                getWebserviceDetails();

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (!isAdded()) return;
            runPostExecute();
            showProgressDialog(false);

        }

        public void getWebserviceDetails() {
            try {
                String BASE_URL = "";
                // An unliked post gets a POST to the v2 likes URL with no body. A liked post gets
                // a DELETE to the unversioned delete-like URL.
                if (!post.isUserLike()) {
                    BASE_URL = "v2/" + getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.v2_likes_url);
                    response = BaseWebService.getInstance().post(BASE_URL, null);

                } else {
                    BASE_URL = getString(R.string.getpublications_url) + "/" + post.getPostId() + "/" + getString(R.string.delete_like_url);
                    response = BaseWebService.getInstance().delete(BASE_URL);
                }
                switch (response.code) {

                    case 200:


                        break;
                    case 401:

                        // if session time out do login again
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            if (PreferenceManager.isFBLogin(mActivity)) {

                                String LOGIN_URL_FB = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(LOGIN_URL_FB);
                            } else {
                                String LOGIN_URL = getString(R.string.login_url) + "email="
                                        + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(LOGIN_URL);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(

                                            response1.content, mActivity);
                                    getWebserviceDetails();
                                }

                            } else if (response1.code == 401
                                    || response1.code == 403
                                    || response1.code == 404) {

                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });

                            } else {
                                showToast(response1.content);
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        // The intent field is used here, while the login-503 branch above declares
                        // its own local intent.
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }


        }

        /**
         * Expects a JSON body with an integer "likes". When liking, the change is applied only if
         * the server count is higher than the local one, and when unliking only if it is lower.
         * For example, local 4 and server 5 after a like sets 5 and liked, while a server answer
         * of 4 leaves the row as it was.
         */
        public void runPostExecute() {

            // This check repeats the one in onPostExecute, so views and fields are not touched
            // after detach.
            if (!isAdded()) return;

            try {
                if (response.code == 200) {


                    jsonObj = new JSONObject(response.content);
                    if (!post.isUserLike()) {
                        if (jsonObj.has("likes")) {
                            int likeCount = jsonObj.getInt("likes");
                            if (post.getLikesCount() < likeCount) {

                                Publications pub = post;
                                // Removing the post and re-adding it at its old index leaves the
                                // same object in the same slot. What changes is its count and like
                                // flag before the redraw.
                                int position = postList.indexOf(post);
                                postList.remove(post);
                                pub.setLikesCount(likeCount);
                                pub.setIsUserlike(true);
                                postList.add(position, pub);

                                publicationAdapter.notifyDataSetChanged();

                            }
                        }
                    } else {

                        if (jsonObj.has("likes")) {
                            int likeCount = jsonObj.getInt("likes");
                            if (post.getLikesCount() > likeCount) {

                                Publications pub = post;
                                int position = postList.indexOf(post);
                                postList.remove(post);
                                pub.setLikesCount(likeCount);
                                pub.setIsUserlike(false);
                                postList.add(position, pub);

                                publicationAdapter.notifyDataSetChanged();
                            }

                        }
                    }


                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }


        }


    }

    /**
     * Loads publications in one of three modes. First load reads the cache, shows it early,
     * fetches offset 0 and rewrites the cache. A refresh skips the cache and pages by isPulldown.
     * With isLoadFromServer false, nothing past the cache step runs.
     */
    private class GetPostDoInBackground extends AsyncTask<Void, Void, Void> {


        private WebResponse response;
        private Intent intent;
        private WebResponse response1;
        /**
         * The initial values are always overwritten by the constructor.
         */
        private boolean isLoadFromServer = true, isFirstLoad = true;


        public GetPostDoInBackground(boolean isLoadFromServer, boolean isFirstLoad) {
            this.isLoadFromServer = isLoadFromServer;
            this.isFirstLoad = isFirstLoad;
        }

        /**
         * Runs on the UI thread before the worker starts, so the buffer is emptied before any
         * parse fills it.
         */
        @Override
        protected void onPreExecute() {
            if (tmpPostList.size() != 0)
                tmpPostList.clear();

            // Only a first load shows the blocking progress dialog and hides the "no data" text.
            // Pull refreshes rely on the widget's own indicator.
            if (isFirstLoad) {
                showProgressDialog(true);
                no_data_tv.setVisibility(View.GONE);
            }


            response = new WebResponse();
            response.code = 400;

        }

        @Override
        protected Void doInBackground(Void... params) {

            getWebserviceDetails();


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (!isAdded()) return;

            showDetails();
            showProgressDialog(false);
            super.onPostExecute(result);

        }

        /**
         * Called after the cached page is parsed, so cached rows appear before the server answers.
         * The dialog is hidden early only if that produced rows.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (isAdded()) {
                showDetails();
                if (postList.size() > 0) {
                    //Update UI at first time
                    showProgressDialog(false);
                }
            }
        }


        public void getWebserviceDetails() {
            try {
                //load cache
                if (isFirstLoad) {
                    // The cache step sets the code to 200 only when the file has content, and
                    // publishProgress pushes those rows to the screen.
                    response = new WebResponse();
                    response.content = loadCommonJsonFile(mCacheFileName);
                    if (!TextUtils.isEmpty(response.content)) {
                        parseJsonPostContents(response.content);
                        response.code = 200;
                        publishProgress();
                    }
                }

                // Cache-only runs stop here. showDetails then works with whatever the cache step
                // left in tmpPostList.
                if (!isLoadFromServer) return;
                //Call server
                //Param(limit = 20 and offset = Current Post Size)
                String BASE_URL = "v2/hunts/" + loungeID + "/publications?";
                // Pull-up asks for the next page after the rows already shown. With 40 rows, the
                // query is "limit=20&offset=40". Pull-down and first load always ask for offset 0.
                if (!isPulldown && !isFirstLoad) {
                    BASE_URL += "limit=20&offset=" + postList.size();
                } else {
                    BASE_URL += "limit=20&offset=0";
                }

                response = BaseWebService.getInstance().get(BASE_URL);

                // A failed request leaves tmpPostList as the cache step left it, so showDetails
                // renders the cached page again.
                switch (response.code) {
                    case 200:

                        if (!TextUtils.isEmpty(response.content)) {
                            parseJsonPostContents(response.content);
                            if (isFirstLoad) {
                                Logger.i(TAG, "Save data from query");
                                // Only first-load responses are written to the cache, so the file
                                // holds the newest page and never pages added by pull-up.
                                writeCommonJsonfile(mCacheFileName, response.content);
                            }
                        }


                        break;
                    // Unlike the other tasks, this 401 branch logs in again straight away, without
                    // checking whether a login is saved.
                    case 401:

                        // if session time out do login again
                        if (PreferenceManager.isFBLogin(mActivity)) {

                            String LOGIN_URL_FB = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                    + PreferenceManager.getFBUserId(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(LOGIN_URL_FB);
                        } else {
                            String LOGIN_URL = getString(R.string.login_url) + "email="
                                    + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                    + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                    + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(LOGIN_URL);
                        }

                        if (response1.code == 503) {
                            mActivity.finish();
                            intent = new Intent(mActivity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (response1.code == 200) {
                            if (!TextUtils.isEmpty(response1.content)) {
                                DataParseUtils.saveUserProfileData(

                                        response1.content, mActivity);
                                // Retries the whole method with the new session. Because
                                // isFirstLoad is still set, the cache is read and published again
                                // before the server call.
                                getWebserviceDetails();
                            }

                        } else if (response1.code == 401
                                || response1.code == 403
                                || response1.code == 404) {

                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });

                        } else {
                            showToast(response1.content);
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // Code 1000 shows the response content as a toast. Any other unlisted code is
                    // ignored without a message.
                    case 1000:
                        showToast(response.content);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }


        }


        /**
         * Runs on the UI thread from both onProgressUpdate and onPostExecute. On a first load it
         * may run twice, and the second call replaces the cached rows with the server's page. A
         * pull-up adds the new rows after the existing ones without clearing.
         */
        public void showDetails() {
            if (tmpPostList != null && tmpPostList.size() > 0) {
                // Clearing only on pull-down or first load is what makes those modes replace the
                // list while pull-up appends.
                if (isPulldown || isFirstLoad) {
                    if (postList != null) {
                        postList.clear();
                    }
                }
                no_data_tv.setVisibility(View.GONE);
                pull_to_refresh_publication_lv.setVisibility(View.VISIBLE);
                postList.addAll(tmpPostList);
                publicationAdapter.notifyDataSetChanged();

                if (isFirstLoad) {
                    publicationListView.setSelectionAfterHeaderView();
                }

            } else {
                // An empty result shows the "no data" text only on a first load. An empty pull-up
                // page leaves the current list on screen.
                if (isFirstLoad) {
                    no_data_tv.setVisibility(View.VISIBLE);
                    pull_to_refresh_publication_lv.setVisibility(View.GONE);
                }
            }


            Logger.i(TAG, "Show detail: onRefreshcomplete");
            // Always called, including the early progress pass, so the pull animation stops even
            // when nothing new arrived.
            pull_to_refresh_publication_lv.onRefreshComplete();

        }

    }

    /**
     * Shows the cached page as soon as the screen opens. When online it then starts a first-load
     * server fetch. The progress dialog shown here is hidden by that fetch, or here directly when
     * offline.
     */
    private class GetPostLocal extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // Empties the shared buffer before the worker parses the cache into a new list.
            if (tmpPostList.size() != 0)
                tmpPostList.clear();

        }

        /**
         * The cache file name must already be set. An empty or missing file leaves tmpPostList
         * empty, and parse errors are logged here.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                String json = loadCommonJsonFile(mCacheFileName);
                if (!TextUtils.isEmpty(json)) {
                    parseJsonPostContents(json);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            // Replaces postList only when the cache produced rows, so an empty cache keeps what is
            // already on screen.
            if (tmpPostList != null && tmpPostList.size() > 0) {
                postList.clear();
                postList.addAll(tmpPostList);
                publicationAdapter.notifyDataSetChanged();
                publicationListView.setSelectionAfterHeaderView();
            }

            // Online, the follow-up fetch reads the cache a second time before calling the server.
            // That second read shows the same rows again, and then the server page replaces them.
            if (ConnectivityUtils.isConnected(mActivity)) {
                //Update data from server
                new GetPostDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                showToastNoNetwork();
                showProgressDialog(false);
                // Offline with nothing cached, the "no data" text replaces the list.
                if (postList.size() == 0) {
                    no_data_tv.setVisibility(View.VISIBLE);
                    pull_to_refresh_publication_lv.setVisibility(View.GONE);
                }
            }
        }

    }
}
