/*
 * Shows a paged, searchable list of all groups and lets a signed-in user join a group, accept an
 * invitation, view a group's members and send friend requests to them. onCreateView wires the
 * search bar, floating action menu and pull-to-refresh list, then calls loadData, which starts
 * GetTousGroupesAsyncTask. That task first replays a cached JSON page for an unfiltered fresh
 * load, then fetches 20 groups from the server and merges them into tousGroupesList, which
 * TousGroupesAdapter renders. The other three tasks start from row clicks. They update shared
 * state (a group's subscriber access, membersList, a member's friend flag) and then ask the
 * adapter to redraw. All four tasks handle an expired session the same way: they log in again with
 * saved credentials and rerun their request, or they disconnect.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.Mode;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity, fonts, image loader, login flag and header-bar helpers are inherited
 * fields and methods. This class implements OnClickListener so the six floating action buttons
 * share the single onClick below.
 */
public class TousLesGroupFragment extends BaseFragment implements OnClickListener {

    /**
     * Name of the cache file that holds raw server JSON for a first page of groups. It is read
     * through loadCommonJsonFile and written through writeCommonJsonfile, and this class writes it
     * only from an unfiltered fresh load.
     */
    private final String ALL_GROUPE_CACHE_FILE = "all_groupe_cache_file.json";

    private final String TAG = getClass().getName();
    private ListView tousGroupes_listView;
    private TextView cancel_tv;
    private ImageView close_icon;
    private EditText tous_search_editext;
    private PullToRefreshListView pull_to_refresh_publication_lv;
    /**
     * Rows the adapter shows. It grows by one page on each pull-up and is emptied and refilled on
     * a fresh load or a search.
     */
    private ArrayList<MesGroupItem> tousGroupesList = new ArrayList<>();
    /**
     * Holds only the groups parsed from the latest response, whether from the cache or the server,
     * not the whole list. showDetails copies it into tousGroupesList. parseData swaps in a new
     * list, and onPreExecute clears the old one before each load.
     */
    private ArrayList<MesGroupItem> allTousGroupesList = new ArrayList<>();
    /**
     * Members of the group whose row is expanded. GetMembersDoInBackground clears it before each
     * fetch and fills it, and getView reads it only for the row at selectedPosition.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();
    /**
     * Index of the row whose member panel is shown, or -1 when none is. getView compares it with
     * the row position, so the panel follows the index rather than a particular group.
     */
    private int selectedPosition = -1;
    private InputMethodManager imm;
    private TousGroupesAdapter tousGroupeAdapter;
    private DisplayImageOptions options;
    private DisplayImageOptions avatarOptions;
    /**
     * Snapshot of the signed-in user's id, taken once in onCreateView. It is compared with each
     * member's id so the add-friend button is not offered on the user's own entry.
     */
    private String currentUserId = "";

    private FloatingActionMenu fabMenuMain;
    private FloatingActionButton fabActionAmis;
    private FloatingActionButton fabActionAgenda;
    private FloatingActionButton fabActionGroup;
    private FloatingActionButton fabActionDiscussion;
    private FloatingActionButton fabActionSignalement;
    private FloatingActionButton fabActionFavoritePlace;
    /**
     * URL-encoded search text, or null for the unfiltered list. loadData sets it, and the list
     * task reads it on its worker thread to decide on the filter parameter and on whether the
     * cache is used.
     */
    private String query;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false, so the fragment manager attaches the
        // returned view itself.
        rootView = inflater.inflate(R.layout.tous_les_group_layout, container, false);

        cancel_tv = (TextView) rootView.findViewById(R.id.cancel_tv);
        TextView title_tv = (TextView) rootView.findViewById(R.id.title_tv);
        currentUserId = PreferenceManager.getUserId(getActivity());
        close_icon = (ImageView) rootView.findViewById(R.id.close_icon);
        tous_search_editext = (EditText) rootView.findViewById(R.id.search_editext);

        fabActionAmis = (FloatingActionButton) rootView.findViewById(R.id.action_amis);
        fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.action_agenda);
        fabActionGroup = (FloatingActionButton) rootView.findViewById(R.id.action_groupe);
        fabActionDiscussion = (FloatingActionButton) rootView.findViewById(R.id.action_discussion);
        fabActionSignalement = (FloatingActionButton) rootView.findViewById(R.id.action_publication);
        fabActionFavoritePlace = (FloatingActionButton) rootView.findViewById(R.id.action_favorite_1);
        fabActionAmis.setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);
        fabActionDiscussion.setOnClickListener(this);
        fabActionSignalement.setOnClickListener(this);
        fabActionFavoritePlace.setOnClickListener(this);

        // The agenda action is shown only when the stored preference marks the user as an admin.
        // For everyone else it is removed from the layout with GONE.
        fabActionAgenda.setVisibility(PreferenceManager.getIsAdminUser(mActivity) ? View.VISIBLE : View.GONE);

        fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.db_other));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.db_other));
        // Darkens the screen behind the menu while it is open and restores a transparent
        // background when it closes. Together with setClosedOnTouchOutside, a tap on the dimmed
        // area closes it.
        fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {

            @Override
            public void onMenuToggle(boolean opened) {
                fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity, opened ? R.color.alpha_black_bg : android.R.color.transparent));
            }
        });
        fabMenuMain.setClosedOnTouchOutside(true);
        fabMenuMain.setAnimated(true);

        handleGroupHeaderBar(rootView);

        pull_to_refresh_publication_lv = (PullToRefreshListView) rootView.findViewById(R.id.tousListView);
        // With PULL_FROM_END the list refreshes only when it is dragged past its last row. The
        // refresh listener below uses that gesture to load the next page rather than to reload the
        // top.
        pull_to_refresh_publication_lv.setMode(Mode.PULL_FROM_END);
        // getRefreshableView returns the inner ListView, which is the one that actually holds the
        // adapter and the rows.
        tousGroupes_listView = pull_to_refresh_publication_lv.getRefreshableView();

        tousGroupeAdapter = new TousGroupesAdapter(mActivity);
        tousGroupes_listView.setAdapter(tousGroupeAdapter);

        pull_to_refresh_publication_lv.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // On pull-up, the next page is fetched with isFirstLoad false, so rows are
                // appended at the offset given by the current list size. The participated and
                // lounge-created flags are reset before the request.
                if (InternetConnection.isConnected(mActivity)) {
                    PreferenceManager.setParticipated(false, mActivity);
                    PreferenceManager.setLoungeCreated(false, mActivity);
                    new GetTousGroupesAsyncTask(false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Offline, onRefreshComplete must still be called, or the pull indicator keeps
                    // spinning because no task will stop it.
                    pull_to_refresh_publication_lv.onRefreshComplete();
                    CommonMethods.showToastNoNetwork(mActivity);
                }
            }
        });

        // Copies the optional TotalGroup argument into the inherited TotalMyGroup field. Without
        // arguments, that field keeps whatever value it already had.
        if (getArguments() != null) {
            TotalMyGroup = getArguments().getInt("TotalGroup");
        }

        // Options for group photos. The rounded displayer uses half the image dimension as its
        // radius, so each photo is drawn as a circle; for example, a 60 px image gets a 30 px
        // radius. Images are cached in memory and on disk and decoded as RGB_565, which takes 2
        // bytes per pixel instead of 4.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder).showImageOnFail(R.drawable.empty_circle_placeholder).displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2))
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // The same circular, cached settings for member avatars. Here the avatar drawable is used
        // while loading, for an empty URL and on failure.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2))
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // Kept so the cancel button and the search action can hide the soft keyboard.
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        close_icon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the field and calling loadData(null) drops the filter and reloads the
                // first unfiltered page. Because there is no query, the cached page is shown first
                // again.
                tous_search_editext.getText().clear();
                loadData(null);
            }
        });

        cancel_tv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Greys the cancel label, hides the cursor and keyboard, empties the field and
                // reloads the unfiltered list. It undoes what the search field's click handler
                // sets up.
                cancel_tv.setTextColor(Color.parseColor("#c0c0c0"));
                tous_search_editext.setCursorVisible(false);
                tous_search_editext.getText().clear();
                tousGroupes_listView.setVisibility(View.VISIBLE);
                imm.hideSoftInputFromWindow(tous_search_editext.getWindowToken(), 0);

                loadData(null);
            }
        });

        tous_search_editext.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the field shows the cursor, takes focus and darkens the cancel label to
                // mark the search as active.
                tous_search_editext.setCursorVisible(true);
                tous_search_editext.requestFocus();
                cancel_tv.setTextColor(Color.parseColor("#646464"));
            }
        });

        tous_search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Other actions return false so
                // the default IME handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // Text with fewer than four characters after trimming is rejected with a
                    // toast. For example, " ab " trims to "ab" (2 characters) and is refused,
                    // while "bois" (4) passes. Returning false here leaves the keyboard open for
                    // more typing.
                    if (tous_search_editext.getText().toString().trim().length() < 4) {
                        Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    // The keyboard is hidden through the currently focused view's window token
                    // before the new load starts.
                    imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                    // Perform search.
                    String encodedSearch = null;
                    try {
                        // The untrimmed text is URL-encoded so spaces and accented letters can
                        // travel in the filter parameter; for example, "le bois" becomes
                        // "le+bois". If encoding throws, encodedSearch stays null and loadData
                        // reloads the unfiltered list.
                        encodedSearch = URLEncoder.encode(tous_search_editext.getText().toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        Logger.e(TAG, "", e);
                    }
                    loadData(encodedSearch);
                    return true;
                }
                return false;
            }
        });

        tous_search_editext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // count is the number of characters just inserted. Typing therefore shows the
                // clear icon, while a deletion, where count is 0, hides it even if some text
                // remains.
                if (count > 0) {
                    close_icon.setVisibility(View.VISIBLE);
                } else {
                    close_icon.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Starts the first load before the rest of the view setup. The task runs asynchronously,
        // so the list fills in after onCreateView has returned.
        loadData(null);
        setupViews(rootView, true);
        overrideBoldFonts(fabMenuMain);

        setActiveGroupBar(2);
        title_tv.setTypeface(helevita_bold);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the pending group-request badge from the stored GROUP_NOTIFY_COUNT, defaulting
        // to 0, every time the fragment resumes.
        showGroupRequestCount(PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0, mActivity), false);
    }

    /**
     * Starts a fresh load (isFirstLoad true) for the given encoded search, or for the full list
     * when search is null. Online it queries the server. Offline it shows a toast and still runs
     * the task with isLoadFromServer false, so only the cached page can appear. An offline search
     * finds no usable cache, so showDetails empties the list. query must be set before the task
     * starts, because the worker thread reads it.
     */
    private void loadData(String search) {
        query = search;
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetTousGroupesAsyncTask(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            CommonMethods.showToastNoNetwork(mActivity);
            new GetTousGroupesAsyncTask(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onClick(View v) {
        // Routes the floating menu buttons. All of them except the group action pass the menu to
        // an inherited helper; the group action opens the create flow and closes the menu itself.
        switch (v.getId()) {
            case R.id.action_amis:
                addAmis(fabMenuMain);
                break;
            case R.id.action_agenda:
                addAgenda(fabMenuMain);
                break;
            case R.id.action_groupe:
                createGroup();
                fabMenuMain.close(true);
                break;
            case R.id.action_discussion:
                addDiscussion(fabMenuMain);
                break;
            case R.id.action_publication:
                addSignalement(fabMenuMain);
                break;
            case R.id.action_favorite_1:
                addFavoritePlace(fabMenuMain);
                break;

        }
    }

    /**
     * Adds the first group-creation step above this fragment in content_frame and puts it on the
     * back stack, so Back returns here. TotalGroup is passed as 0.
     */
    private void createGroup() {
        FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putInt("TotalGroup", 0);
        CreateGroupFragmentStep1 createGroupFragmentStep1 = new CreateGroupFragmentStep1();
        createGroupFragmentStep1.setArguments(bundle);
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        // add rather than replace keeps this fragment and its list alive underneath the new one.
        mFragmentTransaction.add(R.id.content_frame, createGroupFragmentStep1, "CreateGroupFragmentStep1");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commit();
    }

    /**
     * Converts dp to pixels using the screen density and rounds to the nearest pixel; for example,
     * 8 dp at density 2.75 gives 22 px.
     */
    private int dpToPx(final int dp) {
        return Math.round(dp * mActivity.getResources().getDisplayMetrics().density);
    }

    /**
     * Header-bar callback for the user's own groups. A logged-in user triggers onBackPress; a
     * guest is shown the sign-in dialog.
     */
    @Override
    protected void showMyGroup() {
        if (isLogin) {
            onBackPress();
        } else {
            showSiginDialog();
        }
    }

    @Override
    protected void showGroupCommonSettings() {
        // onBackPress runs first, and the settings fragment is then added under the tag
        // "ChasseCommonSettings". Any lookup by tag has to use that exact string.
        onBackPress();
        GroupCommonSettings frag = new GroupCommonSettings();
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content_frame, frag, "ChasseCommonSettings");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void showInviteScreen() {
        // Runs the inherited handling first. A logged-in user then goes back and gets the
        // invitation-acceptance screen on the back stack; a guest gets the sign-in dialog instead.
        super.showInviteScreen();
        if (isLogin) {
            onBackPress();

            GroupAcceptInviteFragment frag = new GroupAcceptInviteFragment();
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.content_frame, frag, "GroupAcceptInviteFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            showSiginDialog();
        }
    }

    /**
     * Loads one page of groups. isFirstLoad true means a fresh load that replaces the list and may
     * replay the cache first. false means a pull-up page appended at the current offset.
     * isLoadFromServer false stops after the cache step, which is how loadData behaves offline.
     */
    public class GetTousGroupesAsyncTask extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonObj, jsonobj;
        private WebResponse response, response1;
        private Intent intent;
        private boolean isFirstLoad;
        private boolean isLoadFromServer;

        public GetTousGroupesAsyncTask(boolean isFirstLoad, boolean isLoadFromServer) {
            this.isFirstLoad = isFirstLoad;
            this.isLoadFromServer = isLoadFromServer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only fresh loads show the blocking progress dialog; pull-up pages rely on the pull
            // indicator instead.
            if (isFirstLoad) {
                showProgressDialog(true, true);
            }
            // Clearing happens here, on the UI thread before the worker starts, so an earlier page
            // is not appended a second time if this run parses nothing.
            if (allTousGroupesList.size() != 0) {
                allTousGroupesList.clear();
            }
            // The code is preset to 400, so a run that never receives a response, such as the
            // offline path, does not carry a success code.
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
            // isAdded keeps the task from touching views or resources after the fragment has been
            // detached during the request. showProgressDialog(false) runs before showDetails.
            if (isAdded()) {
                showProgressDialog(false);
                showDetails();
            }
            super.onPostExecute(result);

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Rows replayed from the cache arrive here through publishProgress. The dialog is
            // hidden only if rows exist, so an unusable cache keeps the spinner up until the
            // server answers.
            if (isAdded()) {
                showDetails();

                if (tousGroupesList.size() > 0) {
                    showProgressDialog(false);
                }
            }

        }

        /**
         * Runs on the worker thread in three steps: an optional cache replay, the paged request,
         * then handling of the status code. It calls itself again after a successful re-login,
         * which repeats the cache step for a fresh unfiltered load. Exceptions are logged and end
         * the run with whatever rows were parsed so far; these include JSON errors and getString
         * on a detached fragment.
         */
        public void getWebserviceDetails() {
            try {
                // Show the cached list first while the server is queried
                if (isFirstLoad && TextUtils.isEmpty(query)) {
                    // The cache applies only to a fresh load without a search, because this class
                    // writes it only from an unfiltered first page.
                    response.content = loadCommonJsonFile(ALL_GROUPE_CACHE_FILE);
                    if (!TextUtils.isEmpty(response.content)) {
                        parseData();
                        // publishProgress makes onProgressUpdate draw the cached rows at once,
                        // while the network request below is still pending.
                        publishProgress();
                    }
                }
                // Offline runs end here, showing only the cached rows, if there are any.
                if (!isLoadFromServer) {
                    return;
                }

                String url = getString(R.string.groupes_url);
                if (isFirstLoad) {
                    // The page size is 20. A fresh load asks for offset 0; a pull-up uses the
                    // number of rows already shown, so 40 rows give "?limit=20&offset=40".
                    url += "?limit=" + 20 + "&offset=0";
                } else {

                    url += "?limit=" + 20 + "&offset=" + tousGroupesList.size();
                }
                if (!TextUtils.isEmpty(query)) {
                    // query is appended as is, because the editor action handler has already
                    // URL-encoded it.
                    url += "&filter=" + query;
                }
                // Logged-in users send their session with the request. Guests use the sessionless
                // call, so the list still loads for them.
                if (isLogin) {
                    response = BaseWebService.getInstance().get(url);
                } else {
                    response = BaseWebService.getInstance().getWithoutSession(url);
                }

                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
                            parseData();
                            if (isLoadFromServer && TextUtils.isEmpty(query)) {
                                // The response is cached only for a fresh, unfiltered load that
                                // yielded at least one group, so an empty or filtered answer never
                                // overwrites the cached page.
                                if (isFirstLoad && allTousGroupesList.size() > 0) {
                                    writeCommonJsonfile(ALL_GROUPE_CACHE_FILE, response.content);
                                }
                            }
                        }
                        break;
                    case 401:
                        // Session expired: log in again with the saved credentials and retry
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // Re-login uses the Facebook endpoint for Facebook accounts and the
                            // email endpoint otherwise. Both are sessionless calls and send the
                            // device token and device name with authorized=1.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            // Maintenance reported during re-login finishes this activity and
                            // starts MaintenanceActivity in a new, cleared task.
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                // On a 200 with a body, the returned profile is saved and the
                                // whole request runs again. An empty body ends the run without a
                                // retry.
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401
                                    || response1.code == 403 || response1.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });

                            } else {
                                // Any other login result is shown to the user as its response
                                // text.
                                showToast(response1.content);
                            }
                        }
                        break;

                    // 503 from the list request leaves the app the same way: this activity
                    // finishes and MaintenanceActivity starts in a cleared task.
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    // Code 1000 shows the response content as a toast. Other codes show nothing
                    // here and fall through to the normal showDetails handling.
                    case 1000:
                        showToast(response.content);
                        break;

                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * Reads the "groups" array of response.content into a new allTousGroupesList and skips
         * entries for which parseGroupItem returns null. A missing "groups" key throws
         * JSONException, which the caller logs, and the list then stays empty.
         */
        private void parseData() throws JSONException {
            allTousGroupesList = new ArrayList<>();
            jsonobj = new JSONObject(response.content);
            JSONArray jsonArray = jsonobj.getJSONArray("groups");
            for (int i = 0; i < jsonArray.length(); i++) {
                MesGroupItem tousGroup = DataParseUtils.parseGroupItem(jsonArray.getJSONObject(i));
                if (tousGroup != null) {
                    allTousGroupesList.add(tousGroup);
                }
            }
        }

        /**
         * Merges the parsed page into the shown list. If rows were parsed, a fresh load replaces
         * the list and scrolls back to the top, while a pull-up appends. If none were parsed, a
         * fresh search empties the list so that no matches shows an empty list, and an unfiltered
         * fresh load or an empty next page keeps what is shown. After a cache replay this runs a
         * second time; the clear at that point keeps rows from doubling.
         */
        public void showDetails() {

            if (allTousGroupesList != null && allTousGroupesList.size() > 0) {
                if (isFirstLoad) {
                    tousGroupesList.clear();
                }
                tousGroupesList.addAll(allTousGroupesList);
                tousGroupeAdapter.notifyDataSetChanged();
                if (isFirstLoad) {
                    // setSelectionAfterHeaderView moves the list to its first item so the new
                    // results are seen from the top.
                    tousGroupes_listView.setSelectionAfterHeaderView();
                }
            } else {
                if (isFirstLoad && !TextUtils.isEmpty(query)) {
                    tousGroupesList.clear();
                    tousGroupeAdapter.notifyDataSetChanged();
                }
            }
            // onRefreshComplete is called on every path to stop the pull indicator, including when
            // the page was empty.
            pull_to_refresh_publication_lv.onRefreshComplete();
            Logger.i(TAG, "showDetails in TousLesGroupFragment: " + allTousGroupesList.size());
        }
    }

    /**
     * Sends a join request, or accepts an invitation, for one group depending on its current
     * subscriber access, and then updates that item so the row's label changes. isPublic only
     * chooses which confirmation text is shown.
     */
    public class JoinGroupeAsyncTask extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonObj;
        private WebResponse response, response1;
        private Intent intent;
        private TextView join_tv;
        boolean isPublic = false;
        private MesGroupItem groupes;

        public JoinGroupeAsyncTask(boolean isPublic, MesGroupItem groupes) {
            this.isPublic = isPublic;
            this.groupes = groupes;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            // The code is preset to 400 so runPostExecute acts only when a request really returned
            // 200. A group in neither joinable state sends nothing and falls to the default
            // branch.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }

        }

        public void getWebserviceDetails() {
            try {

                String url;
                // For a group the user is not connected to, this is a POST with no body to the
                // groupes_url resource, the current user id, the join_url resource and the group
                // id, joined by slashes. For an invited user it is a PUT to the group id, the
                // users_url resource, the user id and the join_url1 resource.
                if (groupes.getSubscriberAccess() == MesGroupItem.NOT_CONNECTED) {
                    url = getString(R.string.groupes_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url)
                            + "/" + groupes.getGroupID();

                    response = BaseWebService.getInstance().post(url, null);
                } else if (groupes.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {
                    url = getString(R.string.groupes_url) + "/" + groupes.getGroupID() + "/" + getString(R.string.users_url)
                            + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url1);

                    response = BaseWebService.getInstance().put(url, null);
                }

                // A 200 needs no work on this thread; the result is applied on the UI thread in
                // runPostExecute. Unlike the list task, any unhandled code shows its body as a
                // toast through the default branch.
                switch (response.code) {
                    case 200:
                        break;

                    case 401:
                        // The same re-login flow as in the list task. After a successful re-login,
                        // the join request itself is sent again.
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
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401
                                    || response1.code == 403 || response1.code == 404) {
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
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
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
         * Acts only on a 200. For a group the user was not in, the new access level is read from
         * the response's "access" field if it is present, and a confirmation follows. When
         * isPublic is true, that confirmation names the group and the update-groups flag is set;
         * otherwise a generic message is shown. For an invitation, access is set to 2 without
         * reading the body. notifyDataSetChanged then redraws the row's join label.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    if (groupes.getSubscriberAccess() == MesGroupItem.NOT_CONNECTED) {
                        JSONObject jsonObject = new JSONObject(response.content);
                        if (jsonObject.has("access")) {
                            int access = jsonObject.getInt("access");
                            groupes.setSubscriberAccess(access);
                        }

                        if (isPublic) {
                            String formattedStr = getString(R.string.join_public_group_confirm_msg, groupes.getGroupName());
                            CommonMethods.showAlertMessage(mActivity, getString(R.string.join_group_confirm_title), formattedStr, false);
                            PreferenceManager.setUpdateGroupes(true, mActivity);
                        } else {
                            CommonMethods.showAlertMessage(mActivity, R.string.join_group_confirm_title, R.string.join_group_confirm_msg, false);
                        }
                    } else if (groupes.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {
                        groupes.setSubscriberAccess(2);
                    }

                    tousGroupeAdapter.notifyDataSetChanged();

                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * Fetches one group's subscribers from the subscribers_url path with friend?all=1 into
     * membersList, so getView can draw them inside the row at selectedPosition.
     */
    public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonObj, jsonobj;
        private WebResponse response, response1;
        private int groupeID;
        private Intent intent;

        public GetMembersDoInBackground(int groupeID) {
            this.groupeID = groupeID;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            // Clearing before the fetch, on the UI thread, keeps members of a previously opened
            // group out of the panel.
            membersList.clear();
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
            // A detached fragment skips the redraw and leaves the progress dialog alone.
            if (!isAdded()) {
                return;
            }

            showDetails();
            showProgressDialog(false);

        }

        public void getWebserviceDetails() {
            // isAdded is checked before getString, which needs an attached fragment; a detached
            // fragment skips the request completely.
            if (!isAdded()) {
                return;
            }
            try {
                String url = getString(R.string.groupes_url) + "/" + groupeID + "/" + getString(R.string.subscribers_url) + "/friend?all=1";
                // This request always uses the session call, because the row click that starts it
                // already requires a login.
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        // Members are added straight into the shared membersList on the worker
                        // thread, and entries for which parseTousLesGroupMember returns null are
                        // skipped.
                        jsonobj = new JSONObject(response.content);
                        JSONArray jsonArray = jsonobj.getJSONArray("subscribers");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            TousLesMembers members = DataParseUtils.parseTousLesGroupMember(jsonArray.getJSONObject(i));
                            if (members != null) {
                                membersList.add(members);
                            }

                        }

                        break;

                    case 401:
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
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // After a successful re-login, the members request runs again
                                    // and fills membersList.
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401
                                    || response1.code == 403 || response1.code == 404) {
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
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    case 1000:
                        showToast(response.content);
                        break;

                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * The adapter is redrawn only after a 200, so getView rebuilds the expanded row from
         * membersList. After a failure the panel is not refreshed.
         */
        public void showDetails() {

            try {
                if (response.code == 200) {
                    tousGroupeAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

    }

    /**
     * Sends a friend request to one member. After the user dismisses the confirmation, it marks
     * that member as a friend so the add button disappears.
     */
    public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonObj, jsonobj;
        private WebResponse response, response1;
        private String userID;
        private Intent intent;
        private TousLesMembers members;

        public AddFriendDoInBackground(String userID, TousLesMembers members) {
            this.userID = userID;
            this.members = members;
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

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showDetails();
                showProgressDialog(false);
            }

        }

        public void getWebserviceDetails() {
            try {
                // The URL joins the users_url resource, the target userID, the friendship_url
                // resource and the ask_url resource, and the POST body is {"type":"1"}.
                String url = getString(R.string.users_url) + "/" + userID + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);

                jsonObj = new JSONObject();
                jsonObj.put("type", "1");
                response = BaseWebService.getInstance().post(url, jsonObj.toString());
                switch (response.code) {
                    case 200:
                        break;

                    case 401:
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
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(url);
                            }
                            if (response1.code == 503) {
                                mActivity.finish();
                                intent = new Intent(mActivity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    // After a successful re-login, the same friend request is
                                    // posted again.
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401
                                    || response1.code == 403 || response1.code == 404) {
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
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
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
         * The friend flag is set in the alert's button callback, not on the 200 itself, so the add
         * button stays visible until the dialog is acknowledged.
         */
        public void showDetails() {
            if (!isAdded()) {
                return;
            }
            try {

                if (response.code == 200) {
                    CommonMethods.showAlertMessage(mActivity, R.string.app_name, R.string.add_friend_alert, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            members.setFriend(true);
                            tousGroupeAdapter.notifyDataSetChanged();

                        }
                    });
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

    }

    /**
     * Adapter over tousGroupesList. Each row shows a group's name, description, access label,
     * photo and join state. The row at selectedPosition additionally lists membersList with
     * add-friend buttons.
     */
    public class TousGroupesAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;

        public TousGroupesAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return tousGroupesList.size();
        }

        @Override
        public Object getItem(int i) {

            // getItem returns the position itself, not the MesGroupItem, so code that needs the
            // group reads tousGroupesList directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup group) {
            final ViewHolder viewHolder;
            // New rows are inflated once and get their fonts; recycled rows reuse the ViewHolder
            // stored in the tag. Every call then sets the per-item views again for the current
            // group.
            if (view == null) {
                view = inflater.inflate(R.layout.tous_group_listitem, null);
                viewHolder = new ViewHolder();

                viewHolder.loungename_tv = (TextView) view.findViewById(R.id.loungename_tv);
                viewHolder.desc_tv = (TextView) view.findViewById(R.id.desc_tv);
                viewHolder.share_tv = (TextView) view.findViewById(R.id.share_tv);
                viewHolder.membres_tv = (TextView) view.findViewById(R.id.membres_tv);
                viewHolder.membres_grey_tv = (TextView) view.findViewById(R.id.membres_grey_tv);
                viewHolder.rejoin_tv = (TextView) view.findViewById(R.id.rejoin_tv);
                viewHolder.join_icon = (ImageView) view.findViewById(R.id.join_icon);
                viewHolder.profile_image = (ImageView) view.findViewById(R.id.profile_image);
                viewHolder.progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar);
                viewHolder.join_group_layout = (RelativeLayout) view.findViewById(R.id.join_group_layout);
                viewHolder.members_layout = (RelativeLayout) view.findViewById(R.id.members_layout);
                viewHolder.grey_members_layout = (RelativeLayout) view.findViewById(R.id.grey_members_layout);
                viewHolder.dynamic_layout = (RelativeLayout) view.findViewById(R.id.dynamic_layout);
                viewHolder.members_dynamicview = (LinearLayout) view.findViewById(R.id.members_dynamicview);
                viewHolder.view12 = (RelativeLayout) view.findViewById(R.id.view6);

                viewHolder.loungename_tv.setTypeface(roboto_bold);
                viewHolder.share_tv.setTypeface(roboto_light);
                viewHolder.desc_tv.setTypeface(roboto_regular);
                viewHolder.rejoin_tv.setTypeface(roboto_condensed);

                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();

            }
            final MesGroupItem groupItem = tousGroupesList.get(position);
            String groupName = groupItem.getGroupName();
            String desc = groupItem.getDesc();
            String photo = groupItem.getPhoto();
            boolean isPublicAccess = false;
            // A null, empty or literal "null" name is shown as blank text.
            if (!TextUtils.isEmpty(groupName) && !groupName.equals("null")) {
                viewHolder.loungename_tv.setText(groupName);
            } else {
                viewHolder.loungename_tv.setText("");
            }

            if (desc != null) {
                viewHolder.desc_tv.setText(desc);
            } else {
                viewHolder.desc_tv.setText("");
            }

            // Access 0, 1 or 2 picks the private, semi-private or public label. isPublicAccess is
            // true for public groups, and for private or semi-private ones where the user is a
            // normal or admin subscriber or the owner; the owner is compared as text, ignoring
            // case. Any other access value leaves it false and does not set the label. Both member
            // layouts are hidden on every branch.
            if (groupItem.getAccess() == 0) {
                viewHolder.share_tv.setText(getString(R.string.mes_private));
                if (groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS || groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS
                        || PreferenceManager.getUserId(mActivity).equalsIgnoreCase("" + groupItem.getOwnerId())) {

                    viewHolder.grey_members_layout.setVisibility(View.GONE);
                    viewHolder.members_layout.setVisibility(View.GONE);
                    isPublicAccess = true;
                } else {
                    viewHolder.grey_members_layout.setVisibility(View.GONE);
                    viewHolder.members_layout.setVisibility(View.GONE);
                    isPublicAccess = false;
                }

            } else if (groupItem.getAccess() == 1) {
                viewHolder.share_tv.setText(getString(R.string.mes_semi_private));
                if (groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS || groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS
                        || PreferenceManager.getUserId(mActivity).equalsIgnoreCase("" + groupItem.getOwnerId())) {
                    viewHolder.grey_members_layout.setVisibility(View.GONE);
                    viewHolder.members_layout.setVisibility(View.GONE);
                    isPublicAccess = true;
                } else {

                    viewHolder.grey_members_layout.setVisibility(View.GONE);
                    viewHolder.members_layout.setVisibility(View.GONE);
                    isPublicAccess = false;
                }

            } else if (groupItem.getAccess() == 2) {
                viewHolder.share_tv.setText(getString(R.string.mes_public));
                viewHolder.grey_members_layout.setVisibility(View.GONE);
                viewHolder.members_layout.setVisibility(View.GONE);
                isPublicAccess = true;

            }

            // The join label follows the subscriber access: member or admin shows joined, asked
            // shows requested, invited shows accept, and anything else shows the join prompt.
            if (groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS || groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {
                viewHolder.rejoin_tv.setText(R.string.joined);
            } else if (groupItem.getSubscriberAccess() == MesGroupItem.ASKED_TO_JOIN) {
                viewHolder.rejoin_tv.setText(R.string.requested_group);
            } else if (groupItem.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {
                viewHolder.rejoin_tv.setText(R.string.accepter);
            } else {
                viewHolder.rejoin_tv.setText(R.string.join_group);
            }
            viewHolder.progressBar1.setVisibility(View.GONE);

            // The group photo is requested only when the URL is present and not the text "null".
            if (!TextUtils.isEmpty(photo) && !photo.equals("null")) {
                imageLoader.displayImage(photo, viewHolder.profile_image, options);
            }
            // The margin dimension, already in pixels, is passed through dpToPx and so scaled by
            // density again. For example, 10 px at density 2 gives 20 px of bottom padding.
            view.setPadding(0, 0, 0, dpToPx(getResources().getDimensionPixelSize(R.dimen.margin)));
            // Only the row at selectedPosition shows the member panel. Its contents are rebuilt on
            // every bind, with one inflated item per member.
            if (position == selectedPosition) {
                viewHolder.view12.setVisibility(View.VISIBLE);
                viewHolder.dynamic_layout.setVisibility(View.VISIBLE);
                // Removing the old children first stops member rows from piling up when the same
                // row is bound repeatedly.
                viewHolder.members_dynamicview.removeAllViews();

                for (int i = 0; i < membersList.size(); i++) {
                    // pos captures the loop index for the click listener, which looks up
                    // membersList again when the click happens.
                    final int pos = i;

                    // Inflating with the parent and attachToRoot false gives the item proper
                    // layout params without attaching it to the ListView.
                    View addView = inflater.inflate(R.layout.members_list_item, group, false);

                    ImageView profileImage = (ImageView) addView.findViewById(R.id.user_profile_image);
                    ProgressBar progressBar = (ProgressBar) addView.findViewById(R.id.progressBar);
                    TextView userName = (TextView) addView.findViewById(R.id.username_tv);
                    RelativeLayout ajouter_layout = (RelativeLayout) addView.findViewById(R.id.ajouter_layout);
                    ImageView add_icon = (ImageView) addView.findViewById(R.id.add_icon);

                    userName.setTypeface(helevita_bold);

                    userName.setText(membersList.get(i).getUserFullName());
                    // The avatar URL is the service's base image URL followed by the member's
                    // photo path.
                    String photo1 = BaseWebService.getBaseImageUrl() + membersList.get(i).getUserPhoto();

                    progressBar.setVisibility(View.GONE);
                    userName.setTextColor(mActivity.getResources().getColor(R.color.group_actionbar));
                    add_icon.setImageResource(R.drawable.group_ic_add_friend);
                    if (!TextUtils.isEmpty(photo1) && !photo1.equals("null")) {
                        imageLoader.displayImage(photo1, profileImage, avatarOptions);
                    }

                    ajouter_layout.setVisibility(View.GONE);
                    // The add-friend button starts hidden and appears only for members who are not
                    // the current user and are not friends yet.
                    if (!membersList.get(i).getUserId().equalsIgnoreCase(currentUserId) && !membersList.get(i).isFriend()) {
                        ajouter_layout.setVisibility(View.VISIBLE);
                    }
                    ajouter_layout.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Friendship is checked again at click time, because the flag may have
                            // changed since the row was drawn, for example after an acknowledged
                            // request.
                            if (membersList.get(pos).isFriend()) {
                                return;
                            }
                            if (InternetConnection.isConnected(getActivity())) {
                                new AddFriendDoInBackground(membersList.get(pos).getUserId(), membersList.get(pos)).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                showToastNoNetwork();
                            }
                        }
                    });

                    viewHolder.members_dynamicview.addView(addView);
                }

            } else {
                viewHolder.dynamic_layout.setVisibility(View.GONE);
                viewHolder.view12.setVisibility(View.GONE);
            }

            // Tapping the members area gives guests the sign-in dialog. If the panel is showing,
            // it is hidden. Otherwise this row becomes selectedPosition and its members are
            // fetched, and the redraw after the fetch opens the panel.
            viewHolder.members_layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!isLogin) {
                        showSiginDialog();
                        return;
                    }

                    if (viewHolder.dynamic_layout.isShown()) {
                        viewHolder.dynamic_layout.setVisibility(View.GONE);
                    } else {
                        selectedPosition = position;

                        if (InternetConnection.isConnected(getActivity())) {
                            new GetMembersDoInBackground(groupItem.getGroupID()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            showToastNoNetwork();
                        }
                    }
                }
            });
            // The value computed for this row is copied into a final local so the click listener
            // below can use it.
            final boolean pub = isPublicAccess;
            viewHolder.join_group_layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Guests get the sign-in dialog. Members and admins enter the group.
                    // Not-connected users send a join request and invited users accept the
                    // invitation, both only when online. Rows that have already asked to join do
                    // nothing.
                    if (!isLogin) {
                        showSiginDialog();
                        return;
                    }

                    if (groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS || groupItem.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS) {
                        enterGroup(groupItem, groupItem.getGroupID());
                    } else {
                        if (groupItem.getSubscriberAccess() == MesGroupItem.NOT_CONNECTED || groupItem.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {

                            if (InternetConnection.isConnected(mActivity)) {
                                new JoinGroupeAsyncTask(pub, groupItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                showToastNoNetwork();
                            }
                        }
                    }
                }
            });
            return view;
        }

        /**
         * charText is lowercased, but only its length is used. An empty string restores
         * tousGroupesList from allTousGroupesList, which holds only the latest parsed page; any
         * other text just redraws.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            if (charText.length() == 0) {
                tousGroupesList.clear();
                tousGroupesList.addAll(allTousGroupesList);
            }
            notifyDataSetChanged();
        }

        /**
         * Holds a row's child views, stored as the row's tag, so recycled rows skip the
         * findViewById lookups.
         */
        class ViewHolder {
            TextView loungename_tv;
            TextView desc_tv;
            TextView share_tv;
            TextView membres_tv;
            TextView membres_grey_tv;
            TextView rejoin_tv;
            ImageView join_icon;
            ImageView profile_image;
            ProgressBar progressBar1;
            RelativeLayout join_group_layout;
            RelativeLayout members_layout;
            RelativeLayout grey_members_layout;
            RelativeLayout dynamic_layout;
            LinearLayout members_dynamicview;
            RelativeLayout view12;

        }
    }

}
