/*
 * Lists one group's photo or video albums from the local AlbumDB, with two tabs switching between
 * the kinds and a third opening MusicFragment. On creation it reads the group from the arguments
 * and shows the photo tab from the database at once. If online, it then starts
 * GetAlbumsDoInBackground, which stores the server's albums in AlbumDB and redraws the current
 * tab. The floating button opens a dialog whose name PostAlbumDoInBackground posts with the type
 * for the current tab, followed by the same redraw. albumItems is shared by showTab, the adapter
 * and the item click, and tabPosition selects both the list and the album type.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.AlbumItem;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.database.AlbumDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.groups.gallery.AlbumDetailFragment;
import fr.elnobex.naturapass.fragments.groups.gallery.MusicFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The gallery tab inside a group: its photo albums and video albums (AlbumDB, refreshed from
 * v2/groups/{id}/albums), and its music, which MusicFragment lists. An album opens in
 * AlbumDetailFragment; the button creates an album of the shown kind.
 */
public class GalleryFragment extends BaseFragment {

    /** The types of the albums created here: photos, videos (the music ones are MusicFragment's). */
    private static final int[] CREATED_TYPES = {205, 211};

    /**
     * Forwarded to every screen opened from here. It is first read from the "isAdmin" argument,
     * then recomputed from groupObject's subscriber access when groupObject is set.
     */
    private boolean isAdmin = false;
    private InputMethodManager imm;
    private View rootView;
    private TextView tab_photo, tab_video, no_data_tv;
    /**
     * The one list the adapter reads. showTab clears and refills it in place, so the adapter's
     * reference stays valid.
     */
    private ArrayList<AlbumItem> albumItems = new ArrayList<>();
    private AlbumAdapter adapter;
    /**
     * 0 for photos, 1 for videos. It indexes CREATED_TYPES, so it must stay 0 or 1; showTab, its
     * only setter, is only ever called with those values.
     */
    private int tabPosition = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates here; all wiring happens in onViewCreated once the view exists.
        rootView = inflater.inflate(R.layout.gallery_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so the keyboard can be hidden when the create dialog is confirmed.
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        tab_photo = (TextView) view.findViewById(R.id.tab_photo);
        tab_video = (TextView) view.findViewById(R.id.tab_video);
        TextView tab_music = (TextView) view.findViewById(R.id.tab_music);
        no_data_tv = (TextView) view.findViewById(R.id.no_data_tv);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        FloatingActionButton btnCreateAlbum = (FloatingActionButton) view.findViewById(R.id.action_create_album);

        adapter = new AlbumAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes albumItems directly, which matches the rows because the
                // adapter reads the same list. The current tab goes along so the detail screen
                // knows photos from videos.
                Bundle bundle = getGroupArguments();
                bundle.putSerializable("album", albumItems.get(position));
                bundle.putInt("type", tabPosition);
                openScreen(new AlbumDetailFragment(), "AlbumDetailFragment", bundle);
            }
        });
        tab_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(0);
            }
        });
        tab_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(1);
            }
        });
        tab_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Music is not a tab of this list; it opens its own screen with the same group
                // arguments.
                openScreen(new MusicFragment(), "MusicFragment", getGroupArguments());
            }
        });
        btnCreateAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateAlbumDialog();
            }
        });

        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            // A non-null object from the callback goes to parseObject; afterwards a non-null
            // groupObject sets groupID and overrides isAdmin. showTab(0) and the album request
            // below read groupID, so they see this value only if the callback has already run.
            parseArguments(1, new GetObjectListener() {
                @Override
                public void onCompleted(String object) {
                    if (object != null) {
                        parseObject(1, object);
                    }
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        isAdmin = groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;
                    }
                }

                @Override
                public void onFailed(String error) {
                }
            });
        }

        handleInsideGroupHeaderBar(rootView);
        // Marks entry 3 of the inside-group bar as this screen's.
        setActiveInsideGroupBar(3);
        setupViews(rootView, true);
        // Cached albums are drawn first, so the list is filled even offline; the network task
        // redraws later.
        showTab(0);

        // Offline, only the cached albums are shown and no request is made.
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetAlbumsDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
    }

    /** 0 photos, 1 videos, read from AlbumDB. */
    private void showTab(int position) {
        // The position doubles as AlbumDB's type filter, e.g. showTab(1) lists the group's video
        // albums. The empty-state text shows when nothing matches.
        tabPosition = position;
        tab_photo.setSelected(position == 0);
        tab_video.setSelected(position == 1);
        albumItems.clear();
        albumItems.addAll(AlbumDB.getInstance().getAlbumByGroup(groupID, position));
        adapter.notifyDataSetChanged();
        no_data_tv.setVisibility(albumItems.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shared arguments for every screen opened from here, with "from" naming this fragment.
     */
    private Bundle getGroupArguments() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GalleryFragment");
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putParcelable("groupObject", groupObject);
        return bundle;
    }

    /**
     * The fragment is added over content_frame and put on the back stack under its tag. Back then
     * returns here, and findFragmentByTag can locate it.
     */
    private void openScreen(Fragment fragment, String tag, Bundle arguments) {
        fragment.setArguments(arguments);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    public class AlbumAdapter extends BaseAdapter {

        /**
         * Taken when the adapter is built in onViewCreated, once mActivity is available.
         */
        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return albumItems.size();
        }

        @Override
        public Object getItem(int i) {
            return albumItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the ID, since the rows have no stable ID here.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows reuse the music_item layout. The font is set only on first inflation,
                // because recycled rows keep it.
                convertView = inflater.inflate(R.layout.music_item, parent, false);
                ((TextView) convertView.findViewById(R.id.title_tv)).setTypeface(roboto_condensed);
            }
            AlbumItem albumItem = albumItems.get(position);
            ((TextView) convertView.findViewById(R.id.title_tv)).setText(Html.fromHtml(StringEscapeUtils.unescapeJava(albumItem.name)));
            return convertView;
        }
    }

    public void showCreateAlbumDialog() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The dialog is 90% of the screen width, e.g. 972 px on a 1080 px wide display.
        int width = (int) (metrics.widthPixels * 0.90f);
        final DialogPlus dialog = DialogPlus.newDialog(mActivity)
                .setContentHolder(new com.orhanobut.dialogplus.ViewHolder(R.layout.create_album_dialog))
                .setContentBackgroundResource(R.drawable.white_layout_bg)
                .setContentWidth(width)
                .setGravity(Gravity.CENTER)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialogPlus, View v) {
                        switch (v.getId()) {
                            case R.id.tv_yes:
                                EditText etName = (EditText) dialogPlus.getHolderView().findViewById(R.id.et_name);
                                String name = etName.getText().toString().trim();
                                // An empty or all-space name keeps the dialog open with a toast. A
                                // valid name dismisses it whether or not the post could start.
                                if (!TextUtils.isEmpty(name)) {
                                    imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
                                    if (ConnectivityUtils.isConnected(mActivity)) {
                                        // The type follows the tab shown at confirmation: index 0
                                        // gives 205, index 1 gives 211.
                                        new PostAlbumDoInBackground(name, CREATED_TYPES[tabPosition]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        showToastNoNetwork();
                                    }
                                    dialogPlus.dismiss();
                                } else {
                                    showToast(mActivity.getString(R.string.not_empty_album));
                                }
                                break;
                            case R.id.tv_no:
                                dialogPlus.dismiss();
                                break;
                        }
                    }
                })
                .create();
        View holderView = dialog.getHolderView();
        overrideFonts(holderView, roboto_condensed);

        TextView tvTitle = (TextView) holderView.findViewById(R.id.tv_title);
        EditText etName = (EditText) holderView.findViewById(R.id.et_name);
        // Names are capped at 40 characters as they are typed.
        etName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        // The title depends on the tab shown when the dialog opens.
        tvTitle.setText(tabPosition == 0 ? R.string.title_create_photo_album : R.string.title_create_video_album);
        etName.setHint(R.string.hint_create_album);
        tvTitle.setTypeface(roboto_bold);

        dialog.show();
    }

    /** The group's albums from the server into AlbumDB, then the shown tab again. */
    private class GetAlbumsDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // On a 200, each album is added to AlbumDB one by one. A 503 switches to
                // maintenance, and any other code toasts the body or a generic error.
                response = BaseWebService.getInstance().get("v2/groups/" + groupID + "/albums");
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        JSONArray albums = new JSONObject(response.content).getJSONArray("albums");
                        for (int i = 0; i < albums.length(); i++) {
                            AlbumItem albumItem = DataParseUtils.parseAlbumItem(albums.getJSONObject(i));
                            // Entries that parse to null or carry id -1 are skipped.
                            if (albumItem != null && albumItem.id != -1) {
                                AlbumDB.getInstance().add(albumItem);
                            }
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        showMaintenance();
                        break;
                    default:
                        showToast(TextUtils.isEmpty(response.content) ? mActivity.getString(R.string.common_request_error) : response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Once the fragment is detached nothing is touched. Otherwise the dialog closes and
            // the tab is reloaded from AlbumDB, picking up what was just stored.
            if (isAdded()) {
                showProgressDialog(false);
                // Uses tabPosition at completion, so if the user switched tabs while loading, the
                // tab now shown is redrawn.
                showTab(tabPosition);
            }
        }
    }

    /**
     * Creates an album on the server and, on success, stores it locally and shows it.
     */
    private class PostAlbumDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private String name;
        private int type;

        public PostAlbumDoInBackground(String name, int type) {
            this.name = name;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject object = new JSONObject();
                // Emoji in the name are encoded before sending. The returned album is stored only
                // if it parses with an id other than -1.
                object.put("name", EmojiTextUtils.encodeEmoji(name));
                object.put("group", groupID);
                // The type was fixed when the dialog was confirmed, so a tab switch during the
                // post does not change it; the redraw still uses the tab shown then.
                object.put("type", type);
                response = BaseWebService.getInstance().post("v2/groups/albums", object.toString());
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        JSONObject result = new JSONObject(response.content);
                        AlbumItem albumItem = DataParseUtils.parseAlbumItem(result.getJSONObject("album"));
                        if (albumItem != null && albumItem.id != -1) {
                            AlbumDB.getInstance().add(albumItem);
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        showMaintenance();
                        break;
                    default:
                        showToast(TextUtils.isEmpty(response.content) ? mActivity.getString(R.string.common_request_error) : response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isAdded()) {
                showProgressDialog(false);
                showTab(tabPosition);
            }
        }
    }

    // ---------- Tabs inside the group: this screen lies over the wall, the others take its place

    @Override
    protected void showMurTab() {
        // Every inside-group tab method first leaves this screen with onBackPress, then opens its
        // target with the group arguments.
        onBackPress();
        // The wall is opened only when no fragment holds its tag, so an existing wall is reused
        // rather than stacked twice.
        if (mActivity.getSupportFragmentManager().findFragmentByTag("GroupMurFragment") == null) {
            openScreen(new GroupMurFragment(), "GroupMurFragment", getGroupArguments());
        }
    }

    @Override
    protected void showCarteTab() {
        onBackPress();
        GroupMapFragment mapFragment = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
        // An existing map fragment has its map instance cleared first, because a new
        // GroupMapFragment is added every time.
        if (mapFragment != null) {
            mapFragment.clearMapInstance();
        }
        openScreen(new GroupMapFragment(), "GroupMapFragment", getGroupArguments());
    }

    @Override
    protected void showAgendaTab() {
        // A new agenda screen is added on each call, with no check for an existing one.
        onBackPress();
        openScreen(new GroupAgendaFragment(), "GroupAgendaFragment", getGroupArguments());
    }

    @Override
    protected void showInsideGroupSetting() {
        onBackPress();
        // The settings tab opens member management with the same group arguments, including
        // isAdmin.
        openScreen(new GroupMembersManagement(), "GroupMembersManagement", getGroupArguments());
    }
}
