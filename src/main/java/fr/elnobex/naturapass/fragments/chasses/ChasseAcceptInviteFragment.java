/*
 * Shows the signed-in user's pending lounge invitations as a paged, pull-to-refresh list and lets
 * them accept, refuse or cancel each one. onCreateView builds the screen and starts
 * GetPenddingChasseDoInBackground. That task fetches 20 entries at a time, parses them into
 * MesLounges objects, then replaces or extends loungesList on the UI thread, and LoungesAdapter
 * draws rows from that list. Row buttons start AccpetPenddingChasseDoInBackground, which sends a
 * PUT (accept) or DELETE (refuse/cancel), updates HuntDB, drops the row and, on accept, opens
 * MesParticipateFragment. A floating action menu and the header tabs inherited from BaseFragment
 * lead to other screens.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.Mode;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu.OnMenuToggleListener;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also handles clicks for the six floating action buttons; the header-tab hooks of BaseFragment
 * are overridden further down.
 */
public class ChasseAcceptInviteFragment extends BaseFragment implements OnClickListener {

    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;

    /**
     * Rows the adapter shows. A first load or pull-down replaces its contents and a pull-up
     * appends to them. Its size is the offset for the next page and the count shown in the request
     * badge.
     */
    private ArrayList<MesLounges> loungesList;
    private LoungesAdapter adapter;
    private LinearLayout llContent;
    private RelativeLayout rlNodata;
    private DisplayImageOptions options;
    /**
     * Set by the refresh listener before a task starts, then read in getWebserviceDetails
     * (background thread) and showDetails. True means ask for offset 0 and replace the list; false
     * means ask for the next page and append.
     */
    private boolean isPullFromTop = false;
    private FloatingActionButton fabActionDiscussion, fabActionPublication, fabActionAmis, fabActionAgenda,
            fabActionGroup, fabActionFavoritePlace;
    private FloatingActionMenu fabMenuMain;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.accept_invite_chasse_fragment,
                container, false);
        TextView amisCount = (TextView) view.findViewById(R.id.amis_count);
        fabActionAmis = (FloatingActionButton) view.findViewById(R.id.action_amis);
        fabActionAgenda = (FloatingActionButton) view.findViewById(R.id.action_agenda);
        fabActionGroup = (FloatingActionButton) view.findViewById(R.id.action_groupe);
        fabActionDiscussion = (FloatingActionButton) view.findViewById(R.id.action_discussion);
        fabActionPublication = (FloatingActionButton) view.findViewById(R.id.action_publication);
        fabActionFavoritePlace = (FloatingActionButton) view.findViewById(R.id.action_favorite_1);

        fabActionAmis.setOnClickListener(this);
        fabActionAgenda.setOnClickListener(this);
        fabActionGroup.setOnClickListener(this);
        fabActionDiscussion.setOnClickListener(this);
        fabActionPublication.setOnClickListener(this);
        fabActionFavoritePlace.setOnClickListener(this);
        // Only admin users see the agenda button, so only they can reach CreateChasseFragmentStep1
        // from this menu.
        fabActionAgenda.setVisibility(PreferenceManager.getIsAdminUser(mActivity) ? View.VISIBLE : View.GONE);
        fabMenuMain = (FloatingActionMenu) view.findViewById(R.id.menu_float);
        fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.db_other));
        fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.db_other));
        // Dims the screen behind the menu while it is open and makes the background transparent
        // again when it closes.
        fabMenuMain.setOnMenuToggleListener(new OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean isOpen) {
                fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity,
                        isOpen ? R.color.alpha_black_bg : android.R.color.transparent));
            }
        });

        fabMenuMain.setClosedOnTouchOutside(true);
        fabMenuMain.setAnimated(true);
        mPullToRefreshListView = (PullToRefreshListView) view
                .findViewById(R.id.listView);
        mListView = mPullToRefreshListView.getRefreshableView();
        llContent = (LinearLayout) view.findViewById(R.id.ll_content);
        rlNodata = (RelativeLayout) view.findViewById(R.id.rl_no_data);

        // Both the list panel and the empty panel stay hidden until the first load result decides
        // which one to show.
        llContent.setVisibility(View.GONE);
        rlNodata.setVisibility(View.GONE);
        // BOTH turns on pull-down, which reloads the first page, and pull-up, which loads the next
        // page.
        mPullToRefreshListView.setMode(Mode.BOTH);

        // Rows show avatars in rounded form with a placeholder for loading, empty URI and failure.
        // Images are cached in memory and on disk, and RGB_565 uses 2 bytes per pixel instead of
        // the 4 used by ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder)
                .cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // The list must exist before the adapter is attached, because getCount reads it straight
        // away.
        loungesList = new ArrayList<>();
        adapter = new LoungesAdapter(mActivity);
        mListView.setAdapter(adapter);

        mPullToRefreshListView
                .setOnRefreshListener(new OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        isPullFromTop = true;
                        refreshData(refreshView);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        isPullFromTop = false;
                        refreshData(refreshView);

                    }

                    public void refreshData(
                            final PullToRefreshBase<ListView> refreshView) {

                        // The current time becomes the "last updated" label of the pull indicator.
                        String label = DateUtils.sdf_output_short_time
                                .format(new Date());
                        refreshView.getLoadingLayoutProxy()
                                .setLastUpdatedLabel(label);
                        if (InternetConnection.isConnected(mActivity)) {
                            // Passes false so no progress dialog appears; the pull spinner stands
                            // in for it, and isPullFromTop picks the offset.
                            new GetPenddingChasseDoInBackground(false)
                                    .execute();
                        } else {
                            showToastNoNetwork();
                            // Offline, no task will call onRefreshComplete, so the spinner has to
                            // be stopped here or it keeps spinning.
                            mPullToRefreshListView.onRefreshComplete();
                        }
                    }
                });
        // The first load shows the progress dialog and always asks for offset 0. Offline, the
        // empty panel is shown at once.
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetPenddingChasseDoInBackground(true).execute();
        } else {
            showToastNoNetwork();
            llContent.setVisibility(View.GONE);
            rlNodata.setVisibility(View.VISIBLE);
        }

        setupViews(view, true);
        overrideBoldFonts(fabMenuMain);
        handleChasseHeaderBar(view);
        amisCount.setTypeface(helevita_bold);

        // Marks the invitation tab as current: only its underline is visible and only its label
        // uses the action bar colour.
        v_a_mon_selected.setVisibility(View.GONE);
        v_a_search_selected.setVisibility(View.GONE);
        v_a_invite_selected.setVisibility(View.VISIBLE);

        tv_my_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_search_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_history_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_invite_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(102);
        setToolbarDrawableTitle(R.drawable.group_bg_title, R.string.salon);
        // The badge starts from the count saved under "CHASSE_NOTIFY_COUNT", or 0 if none is
        // saved. Loads and accept/refuse results overwrite it later.
        int requestCount = PreferenceUtils.getInt("CHASSE_NOTIFY_COUNT", 0, mActivity);
        showChasseRequestCount(requestCount, false);
    }

    @Override
    public void onClick(View v) {
        FragmentTransaction ft;
        // Agenda is handled here. Every other button passes the menu to a BaseFragment helper,
        // which receives it so the menu can be handled there.
        switch (v.getId()) {
            case R.id.action_agenda:
                ft = mActivity.getSupportFragmentManager().beginTransaction();
                // add, not replace, keeps this fragment underneath, so Back returns to the
                // invitation list.
                ft.add(R.id.content_frame, new CreateChasseFragmentStep1(),
                        "CreateChasseFragmentStep1");
                ft.addToBackStack(null);
                ft.commit();
                fabMenuMain.close(true);
                break;
            case R.id.action_amis:
                addAmis(fabMenuMain);
                break;
            case R.id.action_discussion:
                addDiscussion(fabMenuMain);
                break;
            case R.id.action_favorite_1:
                addFavoritePlace(fabMenuMain);
                break;
            case R.id.action_groupe:
                addGroup(fabMenuMain);
                break;
            case R.id.action_publication:
                addPublication(fabMenuMain);
                break;

            default:
                break;
        }
    }

    @Override
    protected void showAllChasse() {
        // Pops this fragment first so the new screen takes its place on the back stack instead of
        // stacking above it.
        onBackPress();
        FragmentTransaction ft = mActivity
                .getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new TousLesChasseFragment(),
                "TousLesChasseFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showChasseCommonSettings() {
        onBackPress();
        FragmentTransaction ft = mActivity
                .getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new ChasseCommonSettings(),
                "ChasseCommonSettings");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMyChasse() {
        // For the My tab, going back is all that happens; no new fragment is added.
        onBackPress();
    }

    @Override
    protected void showHistoryChasse() {
        onBackPress();
        FragmentTransaction ft = mActivity
                .getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, new MesChasseHistoryFragment(),
                "MesChasseHistoryFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Builds one accept_invite_item row per entry of the outer loungesList, reusing row views
     * through a ViewHolder stored in the tag.
     */
    public class LoungesAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public LoungesAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return loungesList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the MesLounges object; code that needs the lounge must
            // index loungesList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            ViewHolder holder = null;

            // Only new rows are inflated and set up with fonts. Recycled rows get their holder
            // back from the tag, which is why each field below is set in every branch rather than
            // only when data is present.
            if (rowView == null) {
                // view is inflated
                rowView = inflater.inflate(R.layout.accept_invite_item, null);
                holder = new ViewHolder();
                // initialize all view properties
                holder.admin_title_tv = (TextView) rowView
                        .findViewById(R.id.admin_title_tv);
                holder.chassename_tv = (TextView) rowView
                        .findViewById(R.id.chassename_tv);
                holder.desc_tv = (TextView) rowView.findViewById(R.id.desc_tv);
                holder.meet_date_tv = (TextView) rowView.findViewById(R.id.meet_date_tv);
                holder.fin_date_tv = (TextView) rowView.findViewById(R.id.fin_date_tv);
                holder.map_tv = (TextView) rowView.findViewById(R.id.map_tv);
                holder.map_layout = (LinearLayout) rowView.findViewById(R.id.map_layout);
                holder.share_tv = (TextView) rowView.findViewById(R.id.share_tv);
                holder.meet_date_title_tv = (TextView) rowView
                        .findViewById(R.id.meet_date_title_tv);
                holder.fin_date_title_tv = (TextView) rowView.findViewById(R.id.fin_date_title_tv);
                holder.location_title_tv = (TextView) rowView.findViewById(R.id.location_title_tv);
                holder.profile_image = (ImageView) rowView
                        .findViewById(R.id.profile_image);
                holder.layout_access = (LinearLayout) rowView
                        .findViewById(R.id.layout_access);
                holder.rl_valider = (RelativeLayout) rowView
                        .findViewById(R.id.rl_valider);
                holder.rl_refuser = (RelativeLayout) rowView
                        .findViewById(R.id.rl_refuser);
                holder.tv_refuser = (TextView) rowView
                        .findViewById(R.id.tv_refuser);
                holder.tv_valider = (TextView) rowView
                        .findViewById(R.id.tv_valider);

                overrideFonts(rowView, roboto_regular);

                holder.chassename_tv.setTypeface(roboto_bold);
                holder.share_tv.setTypeface(roboto_light);
                holder.tv_refuser.setTypeface(roboto_condensed);
                holder.tv_valider.setTypeface(roboto_condensed);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            final MesLounges lounges = loungesList.get(position);
            String photo = lounges.getPhoto();

            // The literal text "null" counts as empty, just like a null or zero-length name, and
            // yields a blank title.
            if (!TextUtils.isEmpty(lounges.getLoungeName())
                    && !lounges.getLoungeName().equals("null")) {
                holder.chassename_tv.setText(lounges.getLoungeName());
            } else {
                holder.chassename_tv.setText("");
            }

            if (!TextUtils.isEmpty(lounges.getDescription())) {
                holder.desc_tv.setText(lounges.getDescription());
            } else {
                holder.desc_tv.setText("");
            }

            // Access 0, 1 and 2 map to the private, semi-private and public labels.
            switch (lounges.getAccess()) {
                case 0:
                    holder.share_tv.setText(getString(R.string.mes_private));
                    break;
                case 1:
                    holder.share_tv.setText(getString(R.string.mes_semi_private));
                    break;
                case 2:
                    holder.share_tv.setText(getString(R.string.mes_public));
                    break;
            }

            // A null URI makes the loader show the empty-URI placeholder, which also clears any
            // avatar left in a recycled row.
            if (!TextUtils.isEmpty(photo) && !photo.equals("null")) {
                imageLoader.displayImage(photo, holder.profile_image, options);
            } else {
                imageLoader.displayImage(null, holder.profile_image, options);
            }

            // The address is preferred. Otherwise both coordinates are shown, e.g. lat 45.1 and
            // lon 3.2 give "Lat. 45.1 Lng. 3.2". With neither, the map row is hidden.
            if (!TextUtils.isEmpty(lounges.getMeetingAddress())
                    && !lounges.getMeetingAddress().equals("null")) {
                holder.map_layout.setVisibility(View.VISIBLE);
                holder.map_tv.setText(lounges.getMeetingAddress());
            } else if (!TextUtils.isEmpty(lounges.getMeetingLon())
                    && !TextUtils.isEmpty(lounges.getMeetingLat())) {
                holder.map_layout.setVisibility(View.VISIBLE);
                holder.map_tv.setText("Lat. " + lounges.getMeetingLat()
                        + " Lng. " + lounges.getMeetingLon());
            } else {
                holder.map_layout.setVisibility(View.GONE);
            }
            // The tap always opens the map at the stored coordinates, even when the row text shows
            // an address.
            holder.map_tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(),
                            lounges.getLoungeName());
                }
            });
            // Cleared first, so a row with no meeting date, or one whose parsing fails, shows
            // blanks instead of an earlier row's dates.
            holder.meet_date_tv.setText("");
            holder.fin_date_tv.setText("");
            try {
                String mdate = lounges.getMeetingDate();
                String fdate = lounges.getEndDate();
                if (mdate != null && mdate.length() != 0 && !mdate.equals("null")) {
                    Date date = DateUtils.sdf_input.parse(mdate);
                    String meetingDate = DateUtils.sdf_output.format(date);
                    Date date1 = DateUtils.sdf_input.parse(fdate);
                    String finDate = DateUtils.sdf_output.format(date1);
                    // If the output format yields four space-separated tokens, the time token's
                    // ":" is replaced by R.string.h and R.string.to goes before it. For example,
                    // tokens "A B C 14:30" become "A B C <to> 14<h>30". With any other token count
                    // the formatted date is used unchanged.
                    String[] meetingDateValue = meetingDate.split(" ");
                    String[] finDateValue = finDate.split(" ");
                    String dateValue = "";
                    if (meetingDateValue.length == 4) {
                        String time = meetingDateValue[3].replace(":", getString(R.string.h));
                        dateValue = meetingDateValue[0] + " " + meetingDateValue[1] + " " + meetingDateValue[2] + " " + getString(R.string.to) + " " + time;
                    } else {
                        dateValue = meetingDate;
                    }
                    String findValue = "";
                    if (finDateValue.length == 4) {
                        String endValue = finDateValue[3].replace(":", getString(R.string.h));
                        findValue = finDateValue[0] + " " + finDateValue[1] + " " + finDateValue[2] + " " + getString(R.string.to) + " " + endValue;
                    } else {
                        findValue = finDate;
                    }

                    // Both texts are set only after both dates have been formatted, so an
                    // exception for either date leaves both blank; it is logged below.
                    holder.meet_date_tv.setText(dateValue);
                    holder.fin_date_tv.setText(findValue);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception",
                        e);
            }
            // For an invitation the user asked for themselves, the accept button is hidden
            // (INVISIBLE keeps its space) and the refuse button reads as cancel. Both cases then
            // send the same DELETE, because isCancel is true.
            if (lounges.getSubscriberAccess() == MesGroupItem.ASKED_TO_JOIN) {
                holder.rl_valider.setVisibility(View.INVISIBLE);
                holder.tv_refuser.setText(mActivity.getString(R.string.annuler_caps));
            } else {
                holder.rl_valider.setVisibility(View.VISIBLE);
                holder.tv_refuser.setText(mActivity.getString(R.string.amis_refuser));
            }
            // Listeners are set on every bind so that they capture this position's lounge and not
            // one from a row used earlier. Taps while offline do nothing.
            holder.rl_valider.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new AccpetPenddingChasseDoInBackground(lounges, false)
                                .execute();
                    }
                }
            });

            holder.rl_refuser.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new AccpetPenddingChasseDoInBackground(lounges, true)
                                .execute();
                    }
                }
            });

            return rowView;
        }

        class ViewHolder {
            TextView chassename_tv, desc_tv, map_tv, meet_date_tv,
                    fin_date_tv, share_tv, admin_title_tv, tv_refuser,
                    tv_valider, meet_date_title_tv, fin_date_title_tv,
                    location_title_tv;
            LinearLayout map_layout, layout_access;
            ImageView profile_image;
            RelativeLayout rl_valider, rl_refuser;
        }
    }

    /**
     * Wraps the meeting coordinates, with the lounge name as the address, in a Publications object
     * and opens ViewMapFragment over the content frame with slide animations. Back returns here.
     */
    private void openOnMap(String meetLat, String meetLong, String chasseName) {
        FragmentTransaction ft = mActivity
                .getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        Publications publications = new Publications();
        publications.setLati(meetLat);
        publications.setLongi(meetLong);
        publications.setAddress(chasseName);
        final ViewMapFragment dialogFragment = ViewMapFragment
                .createInstance(publications, NPConstants.FROM_CHASSE);
        ft.addToBackStack(null);
        ft.add(R.id.content_frame, dialogFragment, "ViewMapFragment").commit();
    }

    /**
     * One-shot request for a single invitation: isCancel false sends the accept PUT, true sends
     * the refuse/cancel DELETE. The outcome is applied on the UI thread in onPostExecute.
     */
    private class AccpetPenddingChasseDoInBackground extends
            AsyncTask<Void, Void, Void> {

        // "v1/lounges/{loungeId}/users/{UserId}/joinnew"
        private MesLounges lounge;
        private boolean isCancel;
        private WebResponse response;
        private Intent intent;

        public AccpetPenddingChasseDoInBackground(MesLounges groups,
                boolean isCancel) {
            this.lounge = groups;
            this.isCancel = isCancel;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();
            // Starts at 400, so if the request throws before response is assigned, onPostExecute
            // treats it as a failure and changes nothing.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the request ran; touching its views or
            // mActivity then would fail, so everything is skipped.
            if (isAdded()) {
                showProgressDialog(false);
                if (response.code == 200) {
                    // The lounge given to this task is the same object the row read from
                    // loungesList, so the entry removed is that row.
                    loungesList.remove(lounge);
                    adapter.notifyDataSetChanged();

                    // The badge follows the remaining invitations. When the last one goes, the
                    // empty panel replaces the list.
                    showChasseRequestCount(loungesList.size(), true);
                    if (loungesList.size() == 0) {
                        rlNodata.setVisibility(View.VISIBLE);
                        llContent.setVisibility(View.GONE);
                    }

                    // Only an accept opens MesParticipateFragment for the joined lounge, after the
                    // preference flags are reset. A refusal stays on this list.
                    if (!isCancel) {
                        PreferenceManager.setUpdatedGroupChasseID(-1,
                                mActivity);
                        PreferenceManager.setLoungeCreated(true, mActivity);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("chasseObject", lounge);
                        bundle.putString("from",
                                "ChasseAcceptInviteFragment");
                        PreferenceManager.setSubscriberParticipationUpdated(
                                false, mActivity);
                        FragmentTransaction ft = mActivity
                                .getSupportFragmentManager()
                                .beginTransaction();
                        ft.addToBackStack(null);
                        MesParticipateFragment secondFragment = new MesParticipateFragment();
                        secondFragment.setArguments(bundle);
                        ft.add(R.id.content_frame, secondFragment).commit();
                    }
                }

            }
        }

        /**
         * Runs on the background thread. The refuse/cancel URL puts the user id first and the
         * lounge id after "joinnews", the reverse of the accept URL.
         */
        public void getWebserviceDetails() {
            try {
                if (!isCancel) {
                    String loungeURL = "v1/lounges/"
                            + lounge.getLoungeId()
                            + "/users/"
                            + PreferenceManager.getUserId(mActivity)
                            + "/joinnew";
                    response = BaseWebService.getInstance().put(loungeURL, null);
                } else {
                    String loungeURL = "v1/lounges/"
                            + PreferenceManager.getUserId(mActivity)
                            + "/joinnews/" + lounge.getLoungeId();
                    response = BaseWebService.getInstance().delete(loungeURL);
                }
                switch (response.code) {
                    case 200:
                        if (!isCancel) {
                            // The lounge is stored in HuntDB before its subscriber access is set
                            // to 2, and addAgenda then receives the updated value. A refusal only
                            // removes its agenda entry.
                            HuntDB.getInstance().add(lounge);
                            lounge.setSubscriberAccess(2);
                            HuntDB.getInstance().addAgenda(lounge);
                        } else {
                            HuntDB.getInstance()
                                    .deleteAgenda(lounge.getLoungeId());
                        }
                        break;
                    // 503 closes the current activity and starts MaintenanceActivity in a new,
                    // cleared task.
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity,
                                MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any other status shows the server's response text as a toast, and the
                        // list is left unchanged.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads one page of at most 20 pending lounges. The list the adapter reads is changed only in
     * showDetails on the UI thread, never from doInBackground.
     */
    private class GetPenddingChasseDoInBackground extends
            AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private WebResponse response1;
        /**
         * Holds only this page's parsed lounges until showDetails merges them into loungesList.
         */
        private ArrayList<MesLounges> tempList;
        private JSONObject jsonObj;
        private boolean isFirstLoad = false;
        private Intent intent;

        public GetPenddingChasseDoInBackground(boolean isFirstLoad) {
            this.isFirstLoad = isFirstLoad;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the first load shows the blocking dialog; refreshes rely on the pull spinner.
            if (isFirstLoad) {
                showProgressDialog(true);
            }
            tempList = new ArrayList<>();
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
                // Stops the pull spinner whatever the result; it does nothing visible when no pull
                // was in progress.
                mPullToRefreshListView.onRefreshComplete();
                showProgressDialog(false);
                showDetails();
            }
        }

        public void getWebserviceDetails() {
            try {
                String parameters = "v1/lounges/pending?";
                // Example: on first load or pull-down the request is
                // "v1/lounges/pending?limit=20&offset=0". A pull-up with 20 rows already shown
                // sends offset=20.
                if (isFirstLoad || isPullFromTop) {
                    parameters += "limit=" + 20 + "&offset=0";
                } else {
                    parameters += "limit=" + 20 + "&offset=" + loungesList.size();
                }
                response = BaseWebService.getInstance().get(parameters);
                switch (response.code) {
                    case 200:
                        parseData();
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity,
                                MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    // On 401 without a saved login, the session is cleared and the user is
                    // disconnected on the UI thread. With a saved login, the user logs in again by
                    // Facebook id or by email, depending on how they first logged in.
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String loginURL = "";
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                loginURL = (getString(R.string.getUserFacebookLoginAction_url))
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance()
                                        .getWithoutSession(loginURL);
                            } else {
                                loginURL = (getString(R.string.login_url))
                                        + "email="
                                        + PreferenceManager.getLoginUserName(mActivity)
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1"
                                        + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance()
                                        .getWithoutSession(loginURL);
                            }
                            switch (response1.code) {
                                case 503:
                                    mActivity.finish();
                                    intent = new Intent(mActivity,
                                            MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                                case 200:
                                    if (!TextUtils.isEmpty(response1.content)) {
                                        DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                        // After a successful re-login the profile is saved and the
                                        // same request is repeated. isFirstLoad and isPullFromTop
                                        // are unchanged, so it asks for the same offset.
                                        getWebserviceDetails();
                                    }
                                    break;
                                // If the re-login is refused, the session is cleared and the user
                                // is disconnected on the UI thread.
                                case 401:
                                case 403:
                                case 404:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                            }
                        }
                        break;
                    // Code 1000 shows the response text as a toast. Other codes not listed leave
                    // tempList empty.
                    case 1000:
                        showToast(response.content);
                        break;

                }
            } catch (Exception e) {
                // Any failure, including a JSON error, is only logged. Lounges parsed before the
                // failure stay in tempList and are still shown.
                Logger.e(getClass().getName(), "",
                        e);
            }
        }

        /**
         * Expects a "lounges" array at the top level; a missing key throws and is caught by the
         * caller. Entries that parseLounges turns into null are skipped.
         */
        private void parseData() throws JSONException {
            jsonObj = new JSONObject(response.content);

            JSONArray array = jsonObj.getJSONArray("lounges");
            for (int i = 0; i < array.length(); i++) {

                JSONObject item = array.getJSONObject(i);
                MesLounges group = DataParseUtils.parseLounges(item);
                if (group != null) {
                    tempList.add(group);
                }
            }
        }

        /**
         * With a non-empty page, the list is replaced (first load or pull-down) or extended
         * (pull-up) and the badge is set to the new size. With an empty page, a first load or
         * pull-down shows the empty panel and a badge of 0, while a pull-up leaves the list and
         * badge as they were.
         */
        public void showDetails() {
            if (tempList != null && tempList.size() > 0) {

                if (isFirstLoad || isPullFromTop) {
                    loungesList.clear();
                }

                loungesList.addAll(tempList);
                adapter.notifyDataSetChanged();
                llContent.setVisibility(View.VISIBLE);
                rlNodata.setVisibility(View.GONE);
                showChasseRequestCount(loungesList.size(), true);
            } else {
                if (isFirstLoad || isPullFromTop) {
                    llContent.setVisibility(View.GONE);
                    rlNodata.setVisibility(View.VISIBLE);
                    showChasseRequestCount(0, true);
                }
            }
        }
    }
}
