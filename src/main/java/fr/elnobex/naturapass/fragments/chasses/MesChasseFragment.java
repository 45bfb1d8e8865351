/*
 * Shows the agendas the user belongs to, or the past ones when isHistory is set, in a
 * pull-to-refresh list with a floating menu of create actions and the agenda-list tabs in the
 * header. Loading goes through GetLoungesDoInBackground: a first load reads a per-mode JSON cache
 * file and shows it, then fetches offset 0 from the server and rewrites the cache; pulling from
 * the end fetches the next 20 after the rows already shown. Rows lead to the wall, participation,
 * members and pending requests, plus edit or delete for an admin and leave for the others;
 * DeleteChasseDoInBackground removes the agenda from the local database, the list and the cache.
 * onResume reacts to flags other screens leave in preferences, and a push-targeted agenda opens
 * once the first load finds it.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.MembersDialog;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The agendas the user belongs to (first tab of the agenda lists). MesChasseHistoryFragment shows
 * the past ones with the same screen. A push opens it with "chasseID" or "chasseTag" and
 * "PushType": once the list is loaded, the pushed agenda's wall (accepted join) or its members
 * (join asked) opens.
 */
public class MesChasseFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Tag for Logger; getClass() gives the subclass name when the history screen runs this code.
     */
    private final String TAG = getClass().getName();
    private View rootView;
    private TextView no_data, mes_chasse_tv;
    private PullToRefreshListView pull_to_refresh_lounges_lv;
    private ListView lounges_listView;
    private LoungesAdapter loungesAdapter;
    /**
     * Rows shown by LoungesAdapter; its size is the offset for the next page and is copied to
     * TotalMyChasse after each change.
     */
    private ArrayList<MesLounges> loungeList = new ArrayList<>();
    private ArrayList<MesLounges> tempLoungeList = new ArrayList<>();
    private DisplayImageOptions options;
    /**
     * Target of a push: an id above 0 or a non-empty tag matches an agenda during parsing; all
     * three values are cleared once it has been opened, so later loads do not open it again.
     */
    private int pushChasseID = 0;
    private String pushChasseTag, pushType;
    /**
     * Held as a field because the toggle listener and the create actions close or recolor it.
     */
    private FloatingActionMenu fabMenuMain;

    /** The past agendas instead of the current ones. */
    protected boolean isHistory = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mes_chasse_layout, container, false);
        mes_chasse_tv = (TextView) rootView.findViewById(R.id.mes_chasse_tv);
        no_data = (TextView) rootView.findViewById(R.id.no_data);
        no_data.setVisibility(View.GONE);
        pull_to_refresh_lounges_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
        // Pulling only from the end: the refresh listener loads the next page rather than
        // reloading from the top.
        pull_to_refresh_lounges_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        lounges_listView = pull_to_refresh_lounges_lv.getRefreshableView();

        FloatingActionButton fabActionAmis = (FloatingActionButton) rootView.findViewById(R.id.action_amis);
        FloatingActionButton fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.action_agenda);
        FloatingActionButton fabActionGroup = (FloatingActionButton) rootView.findViewById(R.id.action_groupe);
        FloatingActionButton fabActionDiscussion = (FloatingActionButton) rootView.findViewById(R.id.action_discussion);
        FloatingActionButton fabActionPublication = (FloatingActionButton) rootView.findViewById(R.id.action_publication);
        FloatingActionButton fabActionFavoritePlace = (FloatingActionButton) rootView.findViewById(R.id.action_favorite_1);
        fabActionAmis.setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);
        fabActionDiscussion.setOnClickListener(this);
        fabActionPublication.setOnClickListener(this);
        fabActionFavoritePlace.setOnClickListener(this);
        // Only admin users see the create-agenda action.
        fabActionAgenda.setVisibility(PreferenceManager.getIsAdminUser(mActivity) ? View.VISIBLE : View.GONE);

        fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.db_other));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.db_other));
        fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // An open menu dims the screen behind it; with an empty list the no-data text is
                // hidden while the menu is open and shown again when it closes.
                fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity, opened ? R.color.alpha_black_bg : android.R.color.transparent));
                if (loungeList.size() == 0)
                    no_data.setVisibility(opened ? View.GONE : View.VISIBLE);
            }
        });
        fabMenuMain.setClosedOnTouchOutside(true);
        fabMenuMain.setAnimated(true);

        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder).showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder).displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        loungesAdapter = new LoungesAdapter(mActivity);
        lounges_listView.setAdapter(loungesAdapter);

        // Push arguments; missing ones stay 0 or null and then match no agenda.
        if (getArguments() != null) {
            pushChasseID = getArguments().getInt("chasseID");
            pushChasseTag = getArguments().getString("chasseTag");
            pushType = getArguments().getString("PushType");
        }

        pull_to_refresh_lounges_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (InternetConnection.isConnected(mActivity)) {
                    // Next page: isFirstLoad false keeps the current rows and uses their count as
                    // the offset.
                    new GetLoungesDoInBackground(false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Without a network the spinner is stopped right away, since no task will end
                    // it.
                    pull_to_refresh_lounges_lv.onRefreshComplete();
                    CommonMethods.showToastNoNetwork(mActivity);
                }
            }
        });

        setupViews(rootView, true);
        overrideBoldFonts(fabMenuMain);
        mes_chasse_tv.setTypeface(helevita_bold);
        // The same layout serves both modes; only the title, the tab highlighting and the row
        // actions differ.
        mes_chasse_tv.setText(isHistory ? R.string.mes_chasse_history_title : R.string.mes_chasse_title);

        handleChasseHeaderBar(rootView);
        v_a_mon_selected.setVisibility(isHistory ? View.GONE : View.VISIBLE);
        v_a_search_selected.setVisibility(View.GONE);
        v_a_invite_selected.setVisibility(View.GONE);
        tv_my_chasse.setTextColor(ContextCompat.getColor(mActivity, isHistory ? R.color.grey : R.color.chasse_actionbar));
        tv_search_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_history_chasse.setTextColor(ContextCompat.getColor(mActivity, isHistory ? R.color.chasse_actionbar : R.color.grey));
        tv_invite_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));

        loadData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(102);
        setToolbarDrawableTitle(R.drawable.group_bg_title, R.string.salon);
        // The header's request badge comes from the count kept in preferences, 0 when absent.
        showChasseRequestCount(PreferenceUtils.getInt("CHASSE_NOTIFY_COUNT", 0, mActivity), false);

        // The creation, join, participation and edit screens leave these flags for the list
        if (PreferenceManager.isParticipated(mActivity) || PreferenceManager.isLoungeCreated(mActivity) || PreferenceManager.isHuntUpdatedTime(mActivity)) {
            // Flags are cleared before reloading, so the next resume does not reload again.
            PreferenceManager.setParticipated(false, mActivity);
            PreferenceManager.setLoungeCreated(false, mActivity);
            PreferenceManager.setHuntUpdatedTime(false, mActivity);
            // These changes can add or remove agendas, so the whole list is fetched again.
            loadData();
        } else if (PreferenceManager.isSubscriberParticipationUpdated(mActivity) || PreferenceManager.isLoungeUpdated(mActivity)
                || PreferenceManager.isUpdateLoungeInfo(mActivity)) {
            // For these flags the list is only redrawn from the objects it already holds, not
            // fetched again.
            PreferenceManager.setSubscriberParticipationUpdated(false, mActivity);
            PreferenceManager.setLoungeUpdated(false, mActivity);
            PreferenceManager.setUpdateLoungeInfo(false, mActivity);
            loungesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_amis:
                addAmis(fabMenuMain);
                break;
            case R.id.action_agenda:
                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.content_frame, new CreateChasseFragmentStep1(), "CreateChasseFragmentStep1");
                transaction.addToBackStack(null);
                transaction.commit();
                // The menu is closed here after the creation screen is added.
                fabMenuMain.close(true);
                break;
            case R.id.action_groupe:
                addGroup(fabMenuMain);
                break;
            case R.id.action_discussion:
                addDiscussion(fabMenuMain);
                break;
            case R.id.action_publication:
                addPublication(fabMenuMain);
                break;
            case R.id.action_favorite_1:
                addFavoritePlace(fabMenuMain);
                break;
        }
    }

    /**
     * Separate cache files keep the current and the past agendas from overwriting each other.
     */
    private String getCacheFileName() {
        return isHistory ? "mes_chasse_history_cache_file.json" : "mes_chasse_cache_file.json";
    }

    /**
     * Offline, the task still runs with isLoadFromServer false so the cached list is shown; only
     * the server part is skipped.
     */
    private void loadData() {
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetLoungesDoInBackground(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetLoungesDoInBackground(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            CommonMethods.showToastNoNetwork(mActivity);
        }
    }

    // ---------- Tabs of the agenda lists

    @Override
    protected void showMyChasse() {
        // From the history, the my-agendas tab is reached by going back, since the history was
        // opened over it.
        if (isHistory)
            onBackPress();
    }

    @Override
    protected void showAllChasse() {
        openListTab(new TousLesChasseFragment(), "TousLesChasseFragment");
    }

    @Override
    protected void showHistoryChasse() {
        // Does nothing when already in the history.
        if (!isHistory)
            openListTab(new MesChasseHistoryFragment(), "MesChasseHistoryFragment");
    }

    @Override
    protected void showChasseIntiveScreen() {
        openListTab(new ChasseAcceptInviteFragment(), "ChasseAcceptInviteFragment");
    }

    @Override
    protected void showChasseCommonSettings() {
        openListTab(new ChasseCommonSettings(), "ChasseCommonSettings");
    }

    /** The other tabs open over my agendas: the history gives its place first, as they do. */
    private void openListTab(Fragment fragment, String tag) {
        if (isHistory)
            onBackPress();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment, tag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // ---------- Actions on one agenda

    private void editChasse(MesLounges lounge) {
        Bundle args = new Bundle();
        args.putInt("chasseID", lounge.getLoungeId());
        args.putParcelable("chasseObject", lounge);
        // Admin when the subscriber access equals MesGroupItem.ADMIN_ACCESS; the editor gets this
        // flag with the agenda.
        args.putBoolean("isAdmin", lounge.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        EditChasseMainFragment fragment = new EditChasseMainFragment();
        fragment.setArguments(args);
        transaction.add(R.id.content_frame, fragment, "EditChasseMainFragment");
        // The back-stack entry carries the same name as the tag, the name the import step passes
        // to returnFragmentByName.
        transaction.addToBackStack("EditChasseMainFragment");
        transaction.commit();
    }

    /** The agenda's members, where its admin validates the pending requests. */
    private void showValidatePendingRequest(MesLounges lounge) {
        Bundle args = new Bundle();
        args.putInt("chasseID", lounge.getLoungeId());
        args.putString("from", "MesChasse");
        args.putBoolean("isAdmin", lounge.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
        args.putParcelable("chasseObject", lounge);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseMembersManagement fragment = new ChasseMembersManagement();
        fragment.setArguments(args);
        transaction.add(R.id.content_frame, fragment, "ChasseMembersManagement");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showParticipation(MesLounges lounge) {
        Bundle args = new Bundle();
        args.putParcelable("chasseObject", lounge);
        args.putString("from", "MesChasseFragment");
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        MesParticipateFragment fragment = new MesParticipateFragment();
        fragment.setArguments(args);
        transaction.add(R.id.content_frame, fragment, "MesParticipateFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Asks for confirmation first; only a confirmed dialog starts the request, with isCloseChasse
     * false (leave).
     */
    private void leaveChasse(final MesLounges lounge) {
        CommonMethods.showConfirmMessage(mActivity, getString(R.string.leave_chasse), getString(R.string.leave_chasse_content, lounge.getLoungeName()),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new DeleteChasseDoInBackground(lounge, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
    }

    /**
     * Same confirmation, with isCloseChasse true so the agenda itself is deleted.
     */
    private void closeChasse(final MesLounges lounge) {
        CommonMethods.showConfirmMessage(mActivity, getString(R.string.delete_chasse_title), getString(R.string.delete_chasse_content, lounge.getLoungeName()),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new DeleteChasseDoInBackground(lounge, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
    }

    private void openOnMap(String lati, String longi, String address) {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        // A bare Publications carrying only the coordinates and a label is what the map view is
        // opened with.
        Publications publication = new Publications();
        publication.setLati(lati);
        publication.setLongi(longi);
        publication.setAddress(address);
        transaction.addToBackStack(null);
        transaction.add(R.id.content_frame, ViewMapFragment.createInstance(publication, NPConstants.FROM_CHASSE), "ViewMapFragment").commit();
    }

    /** Date of the server ("yyyy-MM-dd'T'HH:mm:ssZ") in the list's format; empty when unreadable. */
    private String formatDate(String date) {
        try {
            // The text "null" is treated like an empty date; a parse error is logged and also
            // gives the empty string.
            if (!TextUtils.isEmpty(date) && !date.equals("null")) {
                Date parsed = DateUtils.sdf_input.parse(date);
                return DateUtils.sdf_output.format(parsed);
            }
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
        return "";
    }

    public class LoungesAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public LoungesAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return loungeList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the agenda; getView reads loungeList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Popup with edit and delete for an admin's agenda; the report and blacklist entries of
         * the shared layout are hidden.
         */
        private void displayPopupWindow(final View parent, final ImageView anchorView, final MesLounges lounge) {
            final PopupWindow popupWindow = new PopupWindow(mActivity);
            View popUpView = inflater.inflate(R.layout.mur_popup_window, null);
            popUpView.setBackgroundResource(R.drawable.agenda_round_popup_bg);
            popUpView.findViewById(R.id.rl_sigaler).setVisibility(View.GONE);
            popUpView.findViewById(R.id.rl_blacklist).setVisibility(View.GONE);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before acting, which also restores the button's look through the
                    // dismiss listener.
                    popupWindow.dismiss();
                    if (v.getId() == R.id.rl_editer) {
                        editChasse(lounge);
                    } else if (v.getId() == R.id.rl_supprimer) {
                        closeChasse(lounge);
                    }
                }
            };
            popUpView.findViewById(R.id.rl_editer).setOnClickListener(listener);
            popUpView.findViewById(R.id.rl_supprimer).setOnClickListener(listener);

            setupViews(popUpView, true);
            popupWindow.setContentView(popUpView);
            int popupWith = (int) mActivity.getResources().getDimension(R.dimen.group_popup_with);
            popupWindow.setWidth(popupWith);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    parent.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                    anchorView.setImageResource(R.drawable.group_ic_setting);
                }
            });
            // 4 dp converted to pixels for the current screen density.
            int margin = (int) Utils.convertDpToPixel(4.0f, mActivity);
            // The x offset is counted from the anchor's left edge: with popup width w, container
            // width p and margin m, the popup's right edge lands at p - m; e.g. w 300, p 60, m 8
            // gives xoff -248. y is m/2 below the anchor.
            popupWindow.showAsDropDown(anchorView, -popupWith + parent.getWidth() - margin, margin / 2);
            // Active icon and background while the popup is open; onDismiss puts both back.
            anchorView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
            parent.setBackgroundResource(R.drawable.agenda_round_icon_bg);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Views are looked up and fonts set only on inflation; the holder stored in the tag
            // serves recycled rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mes_chasse_listitem, null);
                holder = new ViewHolder();
                holder.chassename_tv = (TextView) convertView.findViewById(R.id.chassename_tv);
                holder.share_tv = (TextView) convertView.findViewById(R.id.share_tv);
                holder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);
                holder.admin_title_tv = (TextView) convertView.findViewById(R.id.admin_title_tv);
                holder.meet_date_tv = (TextView) convertView.findViewById(R.id.meet_date_tv);
                holder.fin_date_tv = (TextView) convertView.findViewById(R.id.fin_date_tv);
                holder.map_tv = (TextView) convertView.findViewById(R.id.map_tv);
                holder.members_tv = (TextView) convertView.findViewById(R.id.members_tv);
                holder.waiting_tv = (TextView) convertView.findViewById(R.id.waiting_tv);
                holder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
                holder.img_participate = (ImageView) convertView.findViewById(R.id.img_participate);
                holder.setting_button = (ImageView) convertView.findViewById(R.id.setting_button);
                holder.map_layout = (LinearLayout) convertView.findViewById(R.id.map_layout);
                holder.waiting_layout = (LinearLayout) convertView.findViewById(R.id.waiting_layout);
                holder.rl_setting_button = (LinearLayout) convertView.findViewById(R.id.rl_setting_button);
                holder.enter_chasse_layout = (RelativeLayout) convertView.findViewById(R.id.enter_chasse_layout);
                holder.participate_layout = (RelativeLayout) convertView.findViewById(R.id.participate_layout);
                holder.leave_chasse_layout = (RelativeLayout) convertView.findViewById(R.id.leave_chasse_layout);
                overrideFonts(convertView, roboto_regular);
                holder.chassename_tv.setTypeface(roboto_bold);
                holder.share_tv.setTypeface(roboto_light);
                holder.desc_tv.setTypeface(helevita_regular);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final MesLounges lounge = loungeList.get(position);
            // Admin rights decide the settings button, the leave button and the pending-requests
            // line below.
            final boolean isAdmin = lounge.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;

            // The text "null" is treated like an empty name.
            if (!TextUtils.isEmpty(lounge.getLoungeName()) && !lounge.getLoungeName().equals("null"))
                holder.chassename_tv.setText(lounge.getLoungeName());
            else
                holder.chassename_tv.setText("");
            holder.desc_tv.setText(TextUtils.isEmpty(lounge.getDescription()) ? "" : lounge.getDescription());

            // Access values 0, 1 and 2 pick the mes_private, mes_semi_private and mes_public
            // texts.
            if (lounge.getAccess() == 0)
                holder.share_tv.setText(getString(R.string.mes_private));
            else if (lounge.getAccess() == 1)
                holder.share_tv.setText(getString(R.string.mes_semi_private));
            else if (lounge.getAccess() == 2)
                holder.share_tv.setText(getString(R.string.mes_public));

            // The owner's first and last names are inserted in bold HTML after the admin_by text.
            holder.admin_title_tv.setText(Html.fromHtml(getString(R.string.admin_by) + " <b>" + lounge.getOwnerFirstName() + " " + lounge.getOwnerLastName() + "</b>"));

            if (!TextUtils.isEmpty(lounge.getPhoto()) && !lounge.getPhoto().equals("null"))
                imageLoader.displayImage(lounge.getPhoto(), holder.profile_image, options);
            else
                holder.profile_image.setImageResource(R.drawable.empty_circle_placeholder);

            holder.meet_date_tv.setText(formatDate(lounge.getMeetingDate()));
            holder.fin_date_tv.setText(formatDate(lounge.getEndDate()));

            // The address comes first; without one, the raw coordinates are shown when both exist;
            // otherwise the map line is hidden.
            if (!TextUtils.isEmpty(lounge.getMeetingAddress()) && !lounge.getMeetingAddress().equals("null")) {
                holder.map_layout.setVisibility(View.VISIBLE);
                holder.map_tv.setText(lounge.getMeetingAddress());
            } else if (!TextUtils.isEmpty(lounge.getMeetingLat()) && !TextUtils.isEmpty(lounge.getMeetingLon())) {
                holder.map_layout.setVisibility(View.VISIBLE);
                holder.map_tv.setText("Lat. " + lounge.getMeetingLat() + " Long. " + lounge.getMeetingLon());
            } else {
                holder.map_layout.setVisibility(View.GONE);
            }
            holder.map_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The map gets the coordinates, with the agenda's name as the label, whatever
                    // text the line shows.
                    openOnMap(lounge.getMeetingLat(), lounge.getMeetingLon(), lounge.getLoungeName());
                }
            });

            // Example: 3 participants gives "3 " plus the participant_plur text, 1 gives
            // participant_single, 0 hides the line.
            if (lounge.getNbParticipants() > 1) {
                holder.members_tv.setVisibility(View.VISIBLE);
                holder.members_tv.setText(lounge.getNbParticipants() + " " + getString(R.string.participant_plur));
            } else if (lounge.getNbParticipants() == 1) {
                holder.members_tv.setVisibility(View.VISIBLE);
                holder.members_tv.setText(lounge.getNbParticipants() + " " + getString(R.string.participant_single));
            } else {
                holder.members_tv.setVisibility(View.GONE);
            }
            holder.members_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new MembersDialog(lounge.getLoungeId(), mActivity, new MembersDialog.MemberFilterListener() {
                        @Override
                        public void isFilterData(boolean isData, String filteredText) {
                        }
                    }, NPConstants.FROM_CHASSE).show();
                }
            });

            // 1 participates, 2 maybe, 0 does not
            switch (lounge.getSubscriberparticipation()) {
                case 1:
                    holder.img_participate.setImageResource(R.drawable.ic_participate);
                    break;
                case 2:
                    holder.img_participate.setImageResource(R.drawable.ic_pre_participate);
                    break;
                default:
                    holder.img_participate.setImageResource(R.drawable.ic_non_participate);
                    break;
            }

            // Pending requests show only for an admin of an access-1 agenda with at least one
            // waiting; e.g. 2 pending uses the plural text, 1 the single one.
            if (isAdmin && lounge.getAccess() == 1 && lounge.getNbPending() > 0) {
                holder.waiting_layout.setVisibility(View.VISIBLE);
                holder.waiting_tv.setText(lounge.getNbPending() + " " + getString(lounge.getNbPending() > 1 ? R.string.person_en_attente : R.string.person_en_attente_single));
            } else {
                holder.waiting_layout.setVisibility(View.GONE);
            }

            // The past agendas can only be read
            holder.rl_setting_button.setVisibility(isAdmin && !isHistory ? View.VISIBLE : View.GONE);
            holder.leave_chasse_layout.setVisibility(!isAdmin && !isHistory ? View.VISIBLE : View.GONE);
            holder.participate_layout.setVisibility(isHistory ? View.GONE : View.VISIBLE);
            // The settings icon is reset on each bind, since a recycled row may carry the active
            // icon.
            holder.setting_button.setImageResource(R.drawable.group_ic_setting);

            // Both the row area and the name open the agenda through enterMurChasse.
            holder.enter_chasse_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterMurChasse(lounge, lounge.getLoungeId());
                }
            });
            holder.chassename_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterMurChasse(lounge, lounge.getLoungeId());
                }
            });
            holder.participate_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showParticipation(lounge);
                }
            });
            holder.waiting_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showValidatePendingRequest(lounge);
                }
            });
            holder.rl_setting_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The container and its icon are passed so the popup can highlight them and
                    // restore them on dismiss.
                    displayPopupWindow(holder.rl_setting_button, holder.setting_button, lounge);
                }
            });
            holder.leave_chasse_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leaveChasse(lounge);
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView chassename_tv, share_tv, desc_tv, admin_title_tv, meet_date_tv, fin_date_tv, map_tv, members_tv, waiting_tv;
            ImageView profile_image, img_participate, setting_button;
            LinearLayout map_layout, waiting_layout, rl_setting_button;
            RelativeLayout enter_chasse_layout, participate_layout, leave_chasse_layout;
        }
    }

    /** Leaves an agenda, or deletes it for its admin. */
    private class DeleteChasseDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private MesLounges lounge;
        private boolean isCloseChasse;

        public DeleteChasseDoInBackground(MesLounges lounge, boolean isCloseChasse) {
            this.lounge = lounge;
            this.isCloseChasse = isCloseChasse;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Preset failure code, so an exception before the request leaves onPostExecute on the
            // failure path.
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                String url;
                // Delete targets the agenda itself; leave targets the user's join entry for it,
                // with the user id from preferences.
                if (isCloseChasse)
                    url = getString(R.string.lounges_url) + "/" + lounge.getLoungeId();
                else
                    url = getString(R.string.lounges_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url) + "/" + lounge.getLoungeId();
                response = BaseWebService.getInstance().delete(url);
                switch (response.code) {
                    case 200:
                        // On success both local records of the agenda are removed from HuntDB.
                        HuntDB.getInstance().delete(lounge.getLoungeId());
                        HuntDB.getInstance().deleteAgenda(lounge.getLoungeId());
                        break;
                    case 401:
                        // After a successful re-login the same request is sent again by recursion,
                        // and its response replaces this one.
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    default:
                        // Any other code shows the response content as a message.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded())
                return;
            showProgressDialog(false);
            if (response.code == 200) {
                // remove(Object) finds the same MesLounges instance the row and the dialog were
                // built from.
                loungeList.remove(lounge);
                loungesAdapter.notifyDataSetChanged();
                // TotalMyChasse is kept equal to the list size after every change to it.
                TotalMyChasse = loungeList.size();
                if (loungeList.size() == 0) {
                    no_data.setVisibility(View.VISIBLE);
                    no_data.setText(getString(R.string.empty_mes_chasses));
                }
                // Done after the list update, so a later offline load from the cache matches what
                // is on screen.
                removeFromCache(lounge.getLoungeId());
            }
        }

        /** The cached list must not show the agenda again when offline. */
        private void removeFromCache(int loungeId) {
            try {
                String jsonString = loadJsonFile(getCacheFileName());
                // No cache yet: nothing to remove.
                if (TextUtils.isEmpty(jsonString))
                    return;
                JSONObject cacheObj = new JSONObject(jsonString);
                JSONArray lounges = cacheObj.getJSONArray("lounges");
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < lounges.length(); i++) {
                    JSONObject item = lounges.getJSONObject(i);
                    // Ids are compared as strings, e.g. id 42 matches "42".
                    if (!item.getString("id").equals(String.valueOf(loungeId)))
                        newArray.put(item);
                }
                cacheObj.put("lounges", newArray);
                // The rest of the cache object is kept; only its lounges array is replaced.
                writeJsonfile(getCacheFileName(), cacheObj.toString());
            } catch (JSONException e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /** Loads the agendas, first from the cache file, then from the server, 20 at a time. */
    private class GetLoungesDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private boolean isFirstLoad;
        private boolean isLoadFromServer;
        private MesLounges pushLounge;
        /**
         * parseData replaces this task's own list with each parsed page; showDetails appends it to
         * loungeList.
         */
        private ArrayList<MesLounges> tempLoungeList = new ArrayList<>();

        public GetLoungesDoInBackground(boolean isFirstLoad, boolean isLoadFromServer) {
            this.isFirstLoad = isFirstLoad;
            this.isLoadFromServer = isLoadFromServer;
        }

        @Override
        protected void onPreExecute() {
            // Only a first load blocks with a progress dialog; a page load relies on the
            // pull-to-refresh spinner.
            if (isFirstLoad) {
                no_data.setVisibility(View.GONE);
                showProgressDialog(true, true);
            }
            tempLoungeList.clear();
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (!isAdded())
                return;
            // Runs after the cached page is parsed: the cached rows show at once and the dialog
            // closes if there are any, while the server request continues in the background.
            showDetails();
            if (loungeList.size() > 0)
                showProgressDialog(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded())
                return;
            showProgressDialog(false);
            // Shows the server result; when the request failed or was skipped, tempLoungeList
            // still holds the cached rows, so a first load shows them again after clearing.
            showDetails();
        }

        public void getWebserviceDetails() {
            try {
                // The cache is read only on a first load; its content goes through
                // response.content so parseData reads it like a server reply.
                if (isFirstLoad) {
                    response.content = loadJsonFile(getCacheFileName());
                    if (!TextUtils.isEmpty(response.content)) {
                        try {
                            parseData();
                            // publishProgress shows the cached rows on the UI thread before the
                            // network call.
                            publishProgress();
                        } catch (JSONException e) {
                            Logger.e(TAG, "", e);
                        }
                    }
                }

                // Offline the task ends here, with the cached rows only.
                if (!isLoadFromServer)
                    return;

                // Example: with 40 rows shown, a pull asks for limit=20&offset=40; a first load
                // asks from offset 0.
                String url = isHistory ? "v2/hunts/history?" : getString(R.string.lounges_url) + "/" + getString(R.string.owning_url);
                url += "limit=20&offset=" + (isFirstLoad ? 0 : loungeList.size());

                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
                            parseData();
                            // Only the first page is cached, so the cache holds what a fresh open
                            // shows first.
                            if (isFirstLoad)
                                writeJsonfile(getCacheFileName(), response.content);
                        }
                        break;
                    case 401:
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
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
         * Entries that DataParseUtils returns as null are skipped. While parsing, the agenda
         * matching the push id (above 0) or the push tag is remembered for openPushedLounge.
         */
        private void parseData() throws JSONException {
            ArrayList<MesLounges> list = new ArrayList<>();
            JSONArray lounges = new JSONObject(response.content).getJSONArray("lounges");
            for (int i = 0; i < lounges.length(); i++) {
                MesLounges lounge = DataParseUtils.parseLounges(lounges.getJSONObject(i));
                if (lounge != null) {
                    list.add(lounge);
                    if ((pushChasseID > 0 && lounge.getLoungeId() == pushChasseID)
                            || (!TextUtils.isEmpty(pushChasseTag) && pushChasseTag.equals(lounge.getLoungeTag())))
                        pushLounge = lounge;
                }
            }
            tempLoungeList = list;
        }

        private void showDetails() {
            // A first load replaces the rows; a page load appends to them.
            if (isFirstLoad)
                loungeList.clear();

            if (tempLoungeList.size() > 0) {
                no_data.setVisibility(View.GONE);
                loungeList.addAll(tempLoungeList);
                loungesAdapter.notifyDataSetChanged();
                // On a first load only, the list scrolls back to the top and the pushed agenda, if
                // any, opens.
                if (isFirstLoad) {
                    lounges_listView.setSelectionAfterHeaderView();
                    openPushedLounge();
                }
            } else if (isFirstLoad) {
                loungesAdapter.notifyDataSetChanged();
                no_data.setVisibility(View.VISIBLE);
                // Empty first load: the empty-list text after a 200 while online, the no-network
                // text while offline, and the timeout text for a failed request while online.
                if (response.code == 200 || !ConnectivityUtils.isConnected(mActivity))
                    no_data.setText(getString(ConnectivityUtils.isConnected(mActivity) ? R.string.empty_mes_chasses : R.string.no_data_when_no_network));
                else
                    no_data.setText(getString(R.string.no_data_when_network_timeout));
            }
            TotalMyChasse = loungeList.size();
            // Stops the pull spinner after every load, first loads included.
            pull_to_refresh_lounges_lv.onRefreshComplete();
        }

        private void openPushedLounge() {
            // Needs both a matched agenda and a push type; an unknown type opens nothing but still
            // clears the push below.
            if (pushLounge == null || TextUtils.isEmpty(pushType))
                return;
            if (pushType.equalsIgnoreCase("lounge.join.accepted")) {
                enterMurChasse(pushLounge, pushLounge.getLoungeId());
            } else if (pushType.equalsIgnoreCase("lounge.join.valid-asked") || pushType.equalsIgnoreCase("lounge.join.asked")) {
                showValidatePendingRequest(pushLounge);
            }
            // Cleared so later loads do not open the agenda again; this also stops the second
            // showDetails of the same load, after the server reply, from opening it twice, since
            // pushType is then null.
            pushChasseID = 0;
            pushChasseTag = null;
            pushType = null;
        }
    }
}
