/*
 * Shows a group's music albums as a list read from the local album store, opens an album's detail
 * screen on tap, and creates new albums through a dialog that posts to a web service.
 * onViewCreated wires the list and the create button, then reads the arguments through
 * parseArguments to fill groupObject, groupID and the DefuntProfil. Only after that does it load
 * the albums and attach MusicAdapter. The adapter and PostAlbumDoInBackground share albumItems: a
 * successful post adds the returned album to both the album store and that list, then refreshes
 * the adapter. Each tab handler inherited from BaseFragment first returns to the gallery screen
 * and then pushes the chosen group screen onto content_frame.
 */
package fr.elnobex.naturapass.fragments.groups.gallery;

import android.content.Context;
import android.content.Intent;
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
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.AlbumItem;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.database.AlbumDB;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.groups.GroupAgendaFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMapFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMembersManagement;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

public class MusicFragment extends BaseFragment {

    /**
     * Read from the "isAdmin" argument and passed unchanged to every screen this fragment opens;
     * it stays false when no arguments are given.
     */
    private boolean isAdmin = false;
    private InputMethodManager imm;

    private ListView listView;
    private FloatingActionButton btnCreateAlbum;

    private View rootView;
    /**
     * Stays null unless groupObject carries a non-empty defunt id; while it is null, rows show
     * album names with nothing appended.
     */
    private DefuntProfil profil;
    private DefuntDB defuntDB;

    private AlbumDB db;
    /**
     * Read by the adapter and the click listener and appended to by PostAlbumDoInBackground, so it
     * must be assigned before the adapter is attached, because getCount calls size on it.
     */
    private ArrayList<AlbumItem> albumItems;
    private MusicAdapter adapter;

    private String from = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.music_fragment, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        listView = (ListView) view.findViewById(R.id.listView);
        btnCreateAlbum = (FloatingActionButton) view.findViewById(R.id.action_create_album);
        btnCreateAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateAlbumDialog();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes albumItems directly, in the same order the adapter renders
                // it; getItem returns null, so the listener cannot read the row's object through
                // the adapter.
                AlbumItem albumItem = albumItems.get(position);

                Bundle bundle = new Bundle();
                bundle.putInt("groupID", groupID);
                bundle.putString("from", "GroupChatFragment");
                bundle.putBoolean("isAdmin", isAdmin);
                bundle.putParcelable("groupObject", groupObject);
                bundle.putSerializable("album", albumItem);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                Fragment detailFrag = new MusicDetailFragment();
                detailFrag.setArguments(bundle);

                // Adding instead of replacing keeps this fragment in place under the detail
                // screen, and the back stack entry lets a back press pop the detail screen off
                // again.
                transaction.add(R.id.content_frame, detailFrag, "MusicDetailFragment");
                transaction.addToBackStack("MusicDetailFragment");
                transaction.commit();
            }
        });

        db = AlbumDB.getInstance();
        defuntDB = DefuntDB.getInstance();

        // Without arguments, isAdmin keeps false and groupID keeps whatever value BaseFragment
        // already holds.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            from = getArguments().getString("from");

            // When the callback receives a code, parseObject fills groupObject; groupID is then
            // copied from groupObject, and profil is looked up only when the defunt id is
            // non-empty.
            parseArguments(1, new GetObjectListener() {
                @Override
                public void onCompleted(String code) {
                    if (code != null) {
                        parseObject(1, code);
                    }

                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        if (!TextUtils.isEmpty(groupObject.getDefuntId())) {
                            profil = defuntDB.getMyDefunt(groupObject.getDefuntId());
                        }
                    }
                }

                @Override
                public void onFailed(String str) {

                }
            });
        }

        handleInsideGroupHeaderBar(rootView);
        setActiveInsideGroupBar(3);
        setupViews(rootView, true);

        db = AlbumDB.getInstance();
        // Runs after the argument handling, so the albums are loaded with whatever groupID holds
        // once that callback has run.
        albumItems = db.getAlbumByGroup(groupID, 2);

        adapter = new MusicAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, for example after the detail screen is popped, so the action
        // bar and title are restored each time this fragment returns to the front.
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
    }

    public class MusicAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public MusicAdapter() {
            inflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The count is read live from albumItems, so an album added by the post task shows up
            // once notifyDataSetChanged is called.
            return albumItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // The row layout is inflated and its title is looked up only for a new view; recycled
            // views get their holder back from the tag, which avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.music_item, null);

                holder = new ViewHolder();

                holder.title = (TextView) convertView.findViewById(R.id.title_tv);
                holder.title.setTypeface(roboto_condensed);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AlbumItem albumItem = albumItems.get(position);
            String albumName = albumItem.name;
            // these album types get the profile's name appended
            if((albumItem.type == 212 || albumItem.type == 213) && profil != null){
                // Example: a type 212 album named "Album", with a profile whose first name is "A"
                // and last name is "B", becomes "Album A B". Each name part goes through
                // Html.fromHtml before it is concatenated, and any other type keeps the plain
                // name.
                albumName += " " + Html.fromHtml(profil.getFirstName()) + " " + Html.fromHtml(profil.getLastName());
            }

            // Java escape sequences stored in the name, such as a backslash-u code, are turned
            // into characters first; the result is then parsed as HTML, so entities and tags in it
            // are rendered.
            holder.title.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(albumName)));

            // Every row gets a fixed height from the popup_with dimension. It is set on each bind,
            // so recycled views keep the same height.
            convertView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
                    (int) mActivity.getResources().getDimension(R.dimen.popup_with)));

            return convertView;
        }

        class ViewHolder {
            TextView title;
        }

    }

    public void showCreateAlbumDialog() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The dialog takes 90% of the screen width; for example, 1080 pixels gives (int)(1080 *
        // 0.90) = 972.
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
                                // Trimming makes a whitespace-only name count as empty, which
                                // shows the not_empty_album toast and leaves the dialog open.
                                String name = etName.getText().toString().trim();
                                if (!TextUtils.isEmpty(name)) {
                                    imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);

                                    // When offline, no request is made and only a toast is shown;
                                    // in both branches the dialog is dismissed right after.
                                    if(ConnectivityUtils.isConnected(mActivity)){
                                        new PostAlbumDoInBackground(name).execute();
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
        // Fonts are applied to the whole dialog first, so the later setTypeface call on the title
        // overrides it with the bold face.
        overrideFonts(holderView, roboto_condensed);

        String title  = mActivity.getString(R.string.title_create_music_album),
                hint = mActivity.getString(R.string.hint_create_music_album);

        TextView tvTitle = (TextView) holderView.findViewById(R.id.tv_title);
        EditText etName = (EditText) holderView.findViewById(R.id.et_name);
        // Input is capped at 40 characters; longer typed or pasted text is cut off at the limit.
        etName.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(40)
        });
        tvTitle.setText(title);
        etName.setHint(hint);
        tvTitle.setTypeface(roboto_bold);

        dialog.show();
    }

    private class PostAlbumDoInBackground extends AsyncTask<Void, Void, Void>{

        /**
         * A fresh WebResponse is assigned in onPreExecute, so onPostExecute still reads a non-null
         * object if the request throws before post returns.
         */
        WebResponse response;
        String name;

        public PostAlbumDoInBackground(String name){
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Any exception is only logged, and response keeps what it held before.
                // onPostExecute still runs and hides the progress dialog.
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // UI work is done only while the fragment is attached; if it was detached during the
            // request, nothing is updated and the result is dropped.
            if (isAdded()) {
                showProgressDialog(false);
                // Only an HTTP 200 response is parsed here; every other code was already handled
                // in getWebserviceDetails on the background thread.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(response.content);
                        if(object.has("album")) {
                            AlbumItem albumItem = DataParseUtils.parseAlbumItem(object.getJSONObject("album"));
                            // A null parse result or an album with id -1 is dropped. Otherwise the
                            // album goes into the album store and into albumItems, so the list
                            // stays in step with what onViewCreated would load next time.
                            if(albumItem != null && albumItem.id != -1){
                                AlbumDB.getInstance().add(albumItem);

                                albumItems.add(albumItem);

                                if(adapter != null){
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Builds the JSON body, posts it, and reacts to the status code; the response it stores is
         * then read by onPostExecute.
         */
        public void getWebserviceDetails() {
            try {
                JSONObject object = new JSONObject();
                // The name is encoded by EmojiTextUtils before it is sent, and the group id and
                // the type 215 go in the same body.
                object.put("name", EmojiTextUtils.encodeEmoji(name));
                object.put("group", groupID);
                object.put("type", 215);
                response = BaseWebService.getInstance().post("v2/groups/albums", object.toString());
                switch (response.code) {
                    case HttpURLConnection.HTTP_OK:
                        // success
                        break;
                    // A 503 response finishes the current activity and starts MaintenanceActivity
                    // in a new task that clears the old one.
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // For any other code, the response body is shown as the toast text when it
                        // is non-empty; otherwise a generic request-error string is shown.
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
        }
    }

    /**
     * Asks the activity to return to the fragment named "GalleryFragment", then runs onBackPress;
     * each tab handler below except showMurTab calls this first.
     */
    public void pressBack() {
        mActivity.returnFragmentByName("GalleryFragment");
        onBackPress();
    }

    /**
     * A new GroupMurFragment is pushed only when none is found by its tag; when one already
     * exists, pressBack is called instead.
     */
    @Override
    protected void showMurTab() {
        super.showMurTab();

        GroupMurFragment groupMurFragment = (GroupMurFragment) mActivity
                .getSupportFragmentManager().findFragmentByTag("GroupMurFragment");
        if (groupMurFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("groupID", groupID);
            bundle.putString("from", "GroupChatFragment");
            bundle.putBoolean("isAdmin", isAdmin);
            bundle.putParcelable("groupObject", groupObject);

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            Fragment groupMurFrag = new GroupMurFragment();
            groupMurFrag.setArguments(bundle);

            transaction.add(R.id.content_frame, groupMurFrag, "GroupMurFragment");
            transaction.addToBackStack("GroupMurFragment");
            transaction.commit();
        } else {
            pressBack();
        }
    }

    /**
     * Goes back first, then clears the map instance of any GroupMapFragment still found by tag
     * before adding a new one. It is added to the back stack with no name.
     */
    @Override
    protected void showCarteTab() {
        pressBack();

        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);

        GroupMapFragment temp = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
        if (temp != null) {
            temp.clearMapInstance();
        }

        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        GroupMapFragment practiceMapFragment = new GroupMapFragment();
        practiceMapFragment.setArguments(bundle);
        transaction.add(R.id.content_frame, practiceMapFragment, "GroupMapFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Goes back, then opens GroupMembersManagement with the group arguments plus TotalMyGroup
     * under the "TotalGroup" key.
     */
    @Override
    protected void showInsideGroupSetting() {
        pressBack();

        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupAgendaFragment");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("TotalGroup", TotalMyGroup);
        Fragment GroupManagement = new GroupMembersManagement();
        GroupManagement.setArguments(bundle);

        final FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, GroupManagement, "GroupMembersManagement");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Goes back, then pushes GroupAgendaFragment under its own tag and back stack name, carrying
     * the group id, group object and admin flag.
     */
    @Override
    protected void showAgendaTab() {
        pressBack();

        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment agendaFrag = new GroupAgendaFragment();
        agendaFrag.setArguments(bundle);
        transaction.add(R.id.content_frame, agendaFrag, "GroupAgendaFragment");
        transaction.addToBackStack("GroupAgendaFragment");
        transaction.commit();
    }
}
