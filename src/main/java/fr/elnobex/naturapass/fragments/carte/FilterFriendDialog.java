/*
 * Runs a map filter dialog where the user turns friend filtering on or off, picks one of three
 * share rows (moi, amis, natura) and ticks groups and hunts read from the local GroupDB and HuntDB
 * tables. onCreate restores the switch, share choice and saved id lists from preferences, then
 * starts a background load that turns the table rows into a list of section headers and selectable
 * rows. When online, a cache refresh follows, and on completion the current ticks are carried over
 * before a second load. Row taps change `GroupHunt.isSelected` in `listData`. Validation persists
 * the switch, then `saveData` writes or clears the shared preference keys and the listener is told
 * whether to apply the filter.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.Item;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterFriendDialog extends BaseDialog implements View.OnClickListener {
    private final String TAG = this.getClass().getName();
    private TextView valider_bottom_tv;
    private TextView annuler_bottom_tv;
    private TextView title_dialog;

    private ExpandableHeightListView listview;
    private RelativeLayout annuler_layout;
    private RelativeLayout valider_layout;
    private RelativeLayout rlClose;
    private RelativeLayout llRoot;
    private Context mcontext;
    private GroupListAdapater adapter;
    /**
     * Rows bound by the adapter: `SectionItem` headers (item type 0) mixed with `GroupHunt` rows
     * (item type 1), in load order: groups section first, then hunts. A load only replaces the
     * contents when it produced at least one item.
     */
    private ArrayList<Item> listData = new ArrayList<>();
    private GroupDB groupDB;
    private HuntDB huntDB;
    /**
     * Ids that a load marks as selected when it builds rows. They are null until a non-empty saved
     * list is split in onCreate, and they are rebuilt from the on-screen ticks by keepSelections.
     */
    private String[] groupFilter;
    private String[] huntFilter;
    /**
     * Holds "0", "1" or "3" when exactly one of the moi, amis or natura rows is chosen, and ""
     * when none is. Any other stored value is shown with all three rows unchecked.
     */
    private String shareFilter;
    /**
     * Mirrors whichever switch is visible. It reaches preferences only when the user validates.
     */
    private boolean isFilter = false;
    private SwitchButton mFilter;
    private SwitchButton mLiveFilter;
    private MapFilterFriendListener listener = null;
    private LinearLayout llContent;
    private ImageView cbMoi;
    private ImageView cbAmis;
    private ImageView cbMembres;
    private RelativeLayout moiView;
    private RelativeLayout amisView;
    private RelativeLayout membresView;
    /**
     * Tells which table a `GroupHunt` came from, and so whether `saveData` puts its id in the
     * group list or the hunt list.
     */
    private final int TYPE_GROUP = 0;
    private final int TYPE_CHASSES = 1;
    // 109 = live map filter, otherwise regular map filter
    private int from = NPConstants.FROM_MAP;

    /**
     * `_from` is compared with `NPConstants.FROM_MAP_LIVE` throughout. It selects the preference
     * key for the on/off state, the header colour, the visible switch and the checked drawables.
     */
    public FilterFriendDialog(Context context, MapFilterFriendListener _listener, int _from) {
        super(context);
        mcontext = context;
        this.listener = _listener;
        from = _from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter_friends_dialog);
        /*Database*/
        groupDB = GroupDB.getInstance();
        huntDB = HuntDB.getInstance();

        llRoot = (RelativeLayout) findViewById(R.id.root);
        valider_layout = (RelativeLayout) findViewById(R.id.valider_layout);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        listview = (ExpandableHeightListView) findViewById(R.id.lst_group);
        valider_bottom_tv = (TextView) findViewById(R.id.valider_bottom_tv);
        annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);
        title_dialog = (TextView) findViewById(R.id.title_dialog);
        rlClose = (RelativeLayout) findViewById(R.id.close);
        mFilter = (SwitchButton) findViewById(R.id.filter_switch);
        mLiveFilter = (SwitchButton) findViewById(R.id.live_filter_switch);
        cbMoi = (ImageView) findViewById(R.id.filter_cb_moi);
        cbAmis = (ImageView) findViewById(R.id.filter_cb_amis);
        cbMembres = (ImageView) findViewById(R.id.filter_cb_natura);
        moiView = (RelativeLayout) findViewById(R.id.moi_layout);
        amisView = (RelativeLayout) findViewById(R.id.amis_layout);
        membresView = (RelativeLayout) findViewById(R.id.natura_layout);
        llContent = (LinearLayout) findViewById(R.id.content);
        final RelativeLayout rlLayout = (RelativeLayout) findViewById(R.id.top);

        // Live and regular maps keep separate on/off keys. The group, hunt and displayshare keys
        // are shared by both, so validating in one dialog changes the other's selections too.
        if (from == NPConstants.FROM_MAP_LIVE) {
            isFilter = PreferenceUtils.getBoolean("live_filter_value", false, mContext);
            rlLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
            mLiveFilter.setVisibility(View.VISIBLE);
            mFilter.setVisibility(View.GONE);
        } else {
            isFilter = PreferenceUtils.getBoolean("filter_value", false, mContext);
            rlLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
            mLiveFilter.setVisibility(View.GONE);
            mFilter.setVisibility(View.VISIBLE);
        }

        listview.setExpanded(true);

        /*OnClick*/
        rlClose.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);
        valider_layout.setOnClickListener(this);
        moiView.setOnClickListener(this);
        amisView.setOnClickListener(this);
        membresView.setOnClickListener(this);

        // Both switches get the saved value even though only one is visible. Their listeners are
        // attached later, so these calls do not trigger the callbacks below.
        mFilter.setChecked(isFilter);
        mLiveFilter.setChecked(isFilter);
        llContent.setVisibility(isFilter ? View.VISIBLE : View.GONE);

        // The saved ids are split here, before the background load below reads them.
        String groupListSelected = PreferenceUtils.getString("group_filter_value", null, mContext);
        // A missing or empty preference leaves the array null, and isExistedGroup then answers
        // false for every id. For example, "12,40" splits into {"12","40"}.
        if (!TextUtils.isEmpty(groupListSelected)) {
            groupFilter = groupListSelected.split(",");
        }

        String huntListSelected = PreferenceUtils.getString("hunt_filter_value", null, mContext);
        if (!TextUtils.isEmpty(huntListSelected)) {
            huntFilter = huntListSelected.split(",");
        }

        // The first load reads whatever is already stored locally, so the list can fill without a
        // network connection.
        new GetGroupesDoInBackroundOffline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The refresh runs only when connected. Offline, the list shown is the one built by the
        // first load.
        if (ConnectivityUtils.isConnected(mContext)) {
            new GetCacheDataInBackground(mContext, GetCacheDataInBackground.CacheDataType.GROUP_HUNT, new GetCacheDataInBackground.GetDataListener() {
                @Override
                public void onCompleted(int status, int code, int itemsCount) {
                    // A second offline load runs after the cache refresh, so the list reflects the
                    // updated tables and keeps the selections currently shown.
                    keepSelections();
                    new GetGroupesDoInBackroundOffline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onFailed(String message) {
                    // Only the progress indicator is hidden. The rows from the first load stay as
                    // they are.
                    showProgressDialog(false);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The two switch listeners are identical because only one switch is visible at a time.
        // Either one updates `isFilter` and shows or hides the selection area.
        mFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isFilter = b;
                llContent.setVisibility(isFilter ? View.VISIBLE : View.GONE);
            }
        });

        mLiveFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isFilter = b;
                llContent.setVisibility(isFilter ? View.VISIBLE : View.GONE);
            }
        });

        // Assigned before any load can finish. onPostExecute is posted to the main thread, which
        // is still running onCreate, so runPostExecute always finds the adapter set.
        adapter = new GroupListAdapater();
        listview.setAdapter(adapter);

        // Read with an empty default. The three branches below draw the saved choice. For example,
        // "1" greys out moi, checks amis with the live or regular drawable, and leaves natura
        // plain.
        shareFilter = PreferenceUtils.getString("displayshare", "", mContext);
        if (!TextUtils.isEmpty(shareFilter)) {
            if (shareFilter.equals("0")) {
                if (from == NPConstants.FROM_MAP_LIVE) {
                    cbMoi.setImageResource(R.drawable.live_ic_checkbox_check);
                } else {
                    cbMoi.setImageResource(R.drawable.ic_amis_checkbox_check);
                }
                cbAmis.setImageResource(R.drawable.check);
                cbMembres.setImageResource(R.drawable.check);
            } else if (shareFilter.equals("1")) {
                cbMoi.setImageResource(R.drawable.check_inactive);
                if (from == NPConstants.FROM_MAP_LIVE) {
                    cbAmis.setImageResource(R.drawable.live_ic_checkbox_check);
                } else {
                    cbAmis.setImageResource(R.drawable.ic_amis_checkbox_check);
                }
                cbMembres.setImageResource(R.drawable.check);
            } else if (shareFilter.equals("3")) {
                cbMoi.setImageResource(R.drawable.check_inactive);
                cbAmis.setImageResource(R.drawable.check_inactive);
                if (from == NPConstants.FROM_MAP_LIVE) {
                    cbMembres.setImageResource(R.drawable.live_ic_checkbox_check);
                } else {
                    cbMembres.setImageResource(R.drawable.ic_amis_checkbox_check);
                }
            } else {
                cbMoi.setImageResource(R.drawable.check);
                cbAmis.setImageResource(R.drawable.check);
                cbMembres.setImageResource(R.drawable.check);
            }
        } else {
            cbMoi.setImageResource(R.drawable.check);
            cbAmis.setImageResource(R.drawable.check);
            cbMembres.setImageResource(R.drawable.check);
        }

        // The three bold setTypeface calls come after overrideFonts, so these labels end up bold
        // whatever that call assigned.
        overrideFonts(llRoot);

        annuler_bottom_tv.setTypeface(helevita_bold);
        valider_bottom_tv.setTypeface(helevita_bold);
        title_dialog.setTypeface(helevita_bold);
        setSizeforDialog(95, 80);
    }

    @Override
    public void onClick(View v) {
        // The share rows behave like a radio group that can also be cleared. Tapping the chosen
        // row resets `shareFilter` to "" and draws all three rows plain; tapping another row
        // selects it instead. For example, with "0" chosen, tapping amis sets "1".
        switch (v.getId()) {
            case R.id.amis_layout:
                if (shareFilter.equals("1")) {
                    shareFilter = "";
                    cbMoi.setImageResource(R.drawable.check);
                    cbAmis.setImageResource(R.drawable.check);
                    cbMembres.setImageResource(R.drawable.check);
                } else {
                    shareFilter = "1";
                    cbMoi.setImageResource(R.drawable.check_inactive);
                    if (from == NPConstants.FROM_MAP_LIVE) {
                        cbAmis.setImageResource(R.drawable.live_ic_checkbox_check);
                    } else {
                        cbAmis.setImageResource(R.drawable.ic_amis_checkbox_check);
                    }
                    cbMembres.setImageResource(R.drawable.check);
                }
                break;
            case R.id.moi_layout:
                if (shareFilter.equals("0")) {
                    shareFilter = "";
                    cbMoi.setImageResource(R.drawable.check);
                    cbAmis.setImageResource(R.drawable.check);
                    cbMembres.setImageResource(R.drawable.check);
                } else {
                    shareFilter = "0";
                    if (from == NPConstants.FROM_MAP_LIVE) {
                        cbMoi.setImageResource(R.drawable.live_ic_checkbox_check);
                    } else {
                        cbMoi.setImageResource(R.drawable.ic_amis_checkbox_check);
                    }
                    cbAmis.setImageResource(R.drawable.check);
                    cbMembres.setImageResource(R.drawable.check);
                }
                break;
            case R.id.natura_layout:
                if (shareFilter.equals("3")) {
                    shareFilter = "";
                    cbMoi.setImageResource(R.drawable.check);
                    cbAmis.setImageResource(R.drawable.check);
                    cbMembres.setImageResource(R.drawable.check);
                } else {
                    shareFilter = "3";
                    cbMoi.setImageResource(R.drawable.check_inactive);
                    cbAmis.setImageResource(R.drawable.check_inactive);

                    if (from == NPConstants.FROM_MAP_LIVE) {
                        cbMembres.setImageResource(R.drawable.live_ic_checkbox_check);
                    } else {
                        cbMembres.setImageResource(R.drawable.ic_amis_checkbox_check);
                    }
                }
                break;
            // Cancel and close write nothing. Ticks and share choices made in this session are
            // dropped, and the listener receives false.
            case R.id.annuler_layout:
                listener.isFilterData(false);
                dismiss();
                break;
            case R.id.close:
                listener.isFilterData(false);
                dismiss();
                break;
            // The on/off flag must be saved before saveData, because saveData reads it back from
            // preferences to decide whether to store or erase the selections.
            case R.id.valider_layout:
                if (from == NPConstants.FROM_MAP_LIVE) {
                    PreferenceUtils.saveBoolean("live_filter_value", isFilter, mContext);
                } else {
                    PreferenceUtils.saveBoolean("filter_value", isFilter, mContext);
                }
                saveData();
                listener.isFilterData(true);
                dismiss();
                break;
        }
    }

    /**
     * Persists the dialog's choices according to the saved on/off flag. When the flag is on, it
     * writes `shareFilter` and comma-joined ids of the ticked rows, and removes a key whose list
     * would be empty. When it is off, it removes all three keys, so the next opening starts with
     * nothing chosen.
     */
    public void saveData() {
        boolean enable = false;
        if (from == NPConstants.FROM_MAP_LIVE) {
            enable = PreferenceUtils.getBoolean("live_filter_value", false, mContext);
        } else {
            enable = PreferenceUtils.getBoolean("filter_value", false, mContext);
        }
        if (enable) {
            PreferenceUtils.saveString("displayshare", shareFilter, mContext);
            boolean mIsSelectedGroup = false;
            boolean mIsSelectedHunt = false;
            StringBuilder mListGroup = new StringBuilder();
            StringBuilder mListHunt = new StringBuilder();
            for (Item data : listData) {
                // The item-type check comes before each cast, so header rows are never cast to
                // `GroupHunt`.
                if (data.getItemType() == 1 && ((FilterFriendDialog.GroupHunt) data).isSelected && ((GroupHunt) data).type == TYPE_GROUP) {
                    mListGroup.append(((GroupHunt) data).id);
                    mListGroup.append(",");
                    mIsSelectedGroup = true;
                } else if (data.getItemType() == 1 && ((FilterFriendDialog.GroupHunt) data).isSelected && ((GroupHunt) data).type == TYPE_CHASSES) {
                    mListHunt.append(((GroupHunt) data).id);
                    mListHunt.append(",");
                    mIsSelectedHunt = true;
                }
            }

            // The builder is used only if at least one id was appended, so it always ends in a
            // comma that is trimmed here. For example, ids 5 and 9 build "5,9," which becomes
            // "5,9".
            if (mIsSelectedGroup) {
                String confirmed = mListGroup.toString();
                confirmed = confirmed.substring(0, confirmed.length() - 1);
                Logger.d(TAG, "List Group:" + confirmed);
                PreferenceUtils.saveString("group_filter_value", confirmed, mContext);
            } else {
                // Removing the key, rather than saving "", leaves `groupFilter` null on the next
                // opening.
                PreferenceUtils.remove("group_filter_value", mContext);
            }
            if (mIsSelectedHunt) {
                String confirmed = mListHunt.toString();
                confirmed = confirmed.substring(0, confirmed.length() - 1);
                Logger.d(TAG, "List Hunt:" + confirmed);
                PreferenceUtils.saveString("hunt_filter_value", confirmed, mContext);
            } else {
                PreferenceUtils.remove("hunt_filter_value", mContext);
            }
        } else {
            PreferenceUtils.remove("hunt_filter_value", mContext);
            PreferenceUtils.remove("group_filter_value", mContext);
            PreferenceUtils.remove("displayshare", mContext);
        }
    }

    /**
     * Compares whole strings exactly: "12" matches only an entry "12", not "120" or " 12". With no
     * saved list, the result is false.
     */
    private boolean isExistedGroup(String id) {
        if (groupFilter != null) {
            List<String> stringList = Arrays.asList(groupFilter);
            return stringList.contains(id);
        }
        return false;
    }

    private boolean isExistedHunt(String id) {
        if (huntFilter != null) {
            List<String> stringList = Arrays.asList(huntFilter);
            return stringList.contains(id);
        }
        return false;
    }

    /**
     * Copies the ids of the rows currently ticked into the filter arrays, so the reload after a
     * cache refresh keeps the user's unsaved ticks instead of reverting to preferences. If no rows
     * are loaded yet, for instance because the first load has not finished, the arrays from
     * preferences are kept unchanged.
     */
    private void keepSelections() {
        if (listData.isEmpty()) {
            return;
        }
        ArrayList<String> groups = new ArrayList<>();
        ArrayList<String> hunts = new ArrayList<>();
        for (Item data : listData) {
            if (data.getItemType() == 1 && ((GroupHunt) data).isSelected) {
                if (((GroupHunt) data).type == TYPE_GROUP) {
                    groups.add(((GroupHunt) data).id);
                } else {
                    hunts.add(((GroupHunt) data).id);
                }
            }
        }
        groupFilter = groups.toArray(new String[0]);
        huntFilter = hunts.toArray(new String[0]);
    }

    /**
     * A selectable list row. `isSelected` is set by the load from the filter arrays, flipped by
     * row taps, and read by saveData and keepSelections.
     */
    public class GroupHunt implements Item {
        public String id;
        public String name;
        public String image;
        public boolean isSelected;
        public int type;

        @Override
        public int getItemType() {
            return 1;
        }
    }

    /**
     * A non-clickable header that separates the groups section from the hunts section.
     */
    class SectionItem implements Item {
        public String title;

        public SectionItem(String title) {
            this.title = title;
        }

        @Override
        public int getItemType() {
            return 0;
        }
    }

    public class GroupListAdapater extends BaseAdapter {
        private LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return listData.size();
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

            View mView = convertView;

            // Headers and rows use different layouts. A recycled view is reused only when its tag
            // holder matches the item's kind; otherwise a fresh view is inflated.
            final Item item = listData.get(position);
            if (item != null) {
                if (item.getItemType() == 0) {

                    HeaderViewHolder headerHolder = null;
                    if (mView == null || mView.getTag() instanceof ItemViewHolder) {
                        mView = inflater.inflate(R.layout.discussion_list_header, null);
                        headerHolder = new HeaderViewHolder();
                        headerHolder.tvTitle = (TextView) mView.findViewById(R.id.text);
                        mView.setTag(headerHolder);
                    } else {
                        headerHolder = (HeaderViewHolder) mView.getTag();
                    }
                    SectionItem sectionItem = (SectionItem) item;

                    // Header views are made non-interactive so taps on section titles do nothing.
                    mView.setOnClickListener(null);
                    mView.setOnLongClickListener(null);
                    mView.setLongClickable(false);
                    headerHolder.tvTitle.setText(sectionItem.title);
                    headerHolder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.partager_gray));
                } else if (item.getItemType() == 1) {

                    ItemViewHolder itemViewHolder = null;
                    if (mView == null || mView.getTag() instanceof HeaderViewHolder) {
                        mView = inflater.inflate(R.layout.carte_filter_group_list_item, parent, false);
                        itemViewHolder = new ItemViewHolder();
                        itemViewHolder.tvTitle = (TextView) mView.findViewById(R.id.text_tv);
                        itemViewHolder.ivLogo = (ImageView) mView.findViewById(R.id.logo_image);
                        itemViewHolder.cbState = (ImageView) mView.findViewById(R.id.chkState);
                        itemViewHolder.chkStateLive = (ImageView) mView.findViewById(R.id.chkStateLive);
                        // Only one of the two tick indicators is shown. The choice is made once,
                        // at inflation, because `from` does not change during the dialog's life.
                        if (from == NPConstants.FROM_MAP_LIVE) {
                            itemViewHolder.cbState.setVisibility(View.GONE);
                            itemViewHolder.chkStateLive.setVisibility(View.VISIBLE);
                        } else {
                            itemViewHolder.cbState.setVisibility(View.VISIBLE);
                            itemViewHolder.chkStateLive.setVisibility(View.GONE);
                        }
                        itemViewHolder.mRelativeLayoutMain = (RelativeLayout) mView.findViewById(R.id.text_layout);
                        mView.setTag(itemViewHolder);
                    } else {
                        itemViewHolder = (ItemViewHolder) mView.getTag();
                    }
                    final GroupHunt gh = (GroupHunt) item;
                    final ItemViewHolder ivh = itemViewHolder;
                    // Every row gets the same logo drawable.
                    itemViewHolder.ivLogo.setImageResource(R.drawable.soucia_icon);
                    itemViewHolder.tvTitle.setTypeface(helevita_regular);
                    itemViewHolder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.partager_gray));
                    // Names are rendered with Html.fromHtml so markup and entities in them display
                    // as text. Empty names and the literal "null" are not set.
                    if (!TextUtils.isEmpty(gh.name) && !gh.name.equals("null")) {
                        itemViewHolder.tvTitle.setText(Html.fromHtml(gh.name));
                    }
                    itemViewHolder.cbState.setSelected(gh.isSelected);
                    itemViewHolder.chkStateLive.setSelected(gh.isSelected);
                    // A new listener is attached on every bind, so a recycled view always toggles
                    // the item it currently shows. Both indicators and the model flag are flipped
                    // together.
                    itemViewHolder.mRelativeLayoutMain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (gh.isSelected) {
                                ivh.cbState.setSelected(false);
                                ivh.chkStateLive.setSelected(false);
                                gh.isSelected = false;
                            } else {
                                ivh.cbState.setSelected(true);
                                ivh.chkStateLive.setSelected(true);
                                gh.isSelected = true;
                            }
                        }
                    });
                }
            }
            return mView;
        }

        public class HeaderViewHolder {
            TextView tvTitle;
        }

        class ItemViewHolder {
            RelativeLayout mRelativeLayoutMain;
            TextView tvTitle;
            ImageView ivLogo;
            ImageView cbState;
            ImageView chkStateLive;
        }
    }

    /**
     * Builds the row list from the local group and hunt tables off the main thread and publishes
     * it on the main thread. It runs once at startup and again after a successful cache refresh.
     */
    private class GetGroupesDoInBackroundOffline extends AsyncTask<Void, Void, Void> {
        private ArrayList<Item> tmp;

        @Override
        protected void onPreExecute() {
            // A fresh buffer for each run, so the startup load and the post-refresh load never
            // fill the same list.
            tmp = new ArrayList<>();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Rows are read only if at least one table has entries. Exceptions are logged and
                // swallowed, which can leave `tmp` partly filled.
                if (groupDB.getTotalRowsinTable() != 0 || huntDB.getTotalRowsinTable() != 0) {
                    getWebserviceDetails();
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            runPostExecute();
        }

        /**
         * Adds a section header only for a table that returned rows. A group is listed if the user
         * has admin access or its allowshow flag is 1; a hunt is listed if getIsAdmin() is 1 or
         * its allowshow flag is 1. Ticks come from the filter arrays.
         */
        public void getWebserviceDetails() {
            tmp.clear();

            ArrayList<MesGroupItem> mesGroups = groupDB.get();
            if (mesGroups != null && mesGroups.size() > 0) {
                tmp.add(new SectionItem(mContext.getString(R.string.partager_mes_groups)));

                for (MesGroupItem mesGroup : mesGroups) {
                    boolean isAuthor = mesGroup.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;
                    if (isAuthor || mesGroup.getAllowshow() == 1) {
                        GroupHunt g = new GroupHunt();
                        g.type = TYPE_GROUP;
                        g.id = String.valueOf(mesGroup.getGroupID());
                        g.name = mesGroup.getGroupName();
                        if (isExistedGroup(String.valueOf(g.id))) {
                            g.isSelected = true;
                        } else {
                            g.isSelected = false;
                        }
                        tmp.add(g);
                    }
                }
            }

            ArrayList<MesLounges> mesLounges = huntDB.get();
            if (mesLounges != null && mesLounges.size() > 0) {
                tmp.add(new SectionItem(mContext.getString(R.string.partager_mes_chasses)));

                for (MesLounges mesLounge : mesLounges) {
                    boolean isAuthor = mesLounge.getIsAdmin() == 1;
                    if (isAuthor || mesLounge.getAllowshow() == 1) {
                        GroupHunt h = new GroupHunt();
                        h.type = TYPE_CHASSES;
                        h.id = String.valueOf(mesLounge.getLoungeId());
                        h.name = mesLounge.getLoungeName();
                        if (isExistedHunt(String.valueOf(h.id))) {
                            h.isSelected = true;
                        } else {
                            h.isSelected = false;
                        }
                        tmp.add(h);
                    }
                }
            }
        }

        public void runPostExecute() {
            // An empty result leaves the current rows in place, so a failed or empty reload does
            // not wipe the list. The progress indicator is hidden in every case.
            if (tmp != null && tmp.size() > 0) {
                listData.clear();
                listData.addAll(tmp);
                adapter.notifyDataSetChanged();
            }
            showProgressDialog(false);
        }
    }

    /**
     * `mContext` must be a MainActivity or the cast throws. Posting through runOnUiThread lets
     * this be called from background threads.
     */
    public void showToast(final String message) {
        if (TextUtils.isEmpty(message))
            return;
        ((MainActivity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The file helpers use `mcontext`, the context passed to the constructor.
     */
    protected String loadJsonFile(String fileJson) {
        return Utils.loadJsonFile(mcontext, fileJson);
    }

    protected void writeJsonfile(String filename, String data) {
        Utils.writeJsonfile(mcontext, filename, data);
    }

    /**
     * Receives true after validation has saved the choices, and false when the dialog is cancelled
     * or closed.
     */
    public interface MapFilterFriendListener {
        void isFilterData(boolean isFilter);
    }
}
