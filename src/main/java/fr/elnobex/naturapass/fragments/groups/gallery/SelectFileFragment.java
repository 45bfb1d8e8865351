/*
 * Lists files from the device MediaStore in a grid, newest first and 30 at a time, so the user can
 * tick entries and add them to a selection list held in the fragment arguments. getInstance packs
 * the starting selection and a type code, onCreate restores them and collects their ids into
 * selectedIds, and onCreateView builds the grid and starts the first GetFiles load. Each GetFiles
 * run appends one page to albums and pre-ticks rows whose id is in selectedIds. Taps flip the flag
 * on the shared WeaponAlbum objects, and the validate button reads those flags back from albums.
 */
package fr.elnobex.naturapass.fragments.groups.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshGridView;

import java.util.ArrayList;

public class SelectFileFragment extends BaseFragment {

    private PullToRefreshGridView gvAlbum;
    private WeaponAdapter adapter;
    /**
     * Starting selection, read from saved state or arguments; validation appends newly ticked
     * items to this same list.
     */
    private ArrayList<WeaponAlbum> selected;
    /**
     * Every row loaded so far, across all pages; its size is the offset of the next page query.
     */
    private ArrayList<WeaponAlbum> albums;
    /**
     * Ids of the starting selection, fixed in onCreate; used to pre-tick loaded rows and to skip
     * items that are already in the selection on validation.
     */
    private ArrayList<String> selectedIds;
    private RelativeLayout rlValider;
    /**
     * 0 picks images, 1 videos and 2 audio; any other value filters by file size only.
     */
    private int type;


    private TextView tvTitle;
    private DisplayImageOptions imageOptions;

    /**
     * Uses the keys "documents" and "type", the same ones onCreate and onSaveInstanceState read.
     */
    public static SelectFileFragment getInstance(ArrayList<WeaponAlbum> selects, int type) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("documents", selects);
        bundle.putInt("type", type);
        SelectFileFragment fragment = new SelectFileFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so a recreated fragment keeps the list it had,
        // including items added before.
        if (savedInstanceState != null) {
            selected = savedInstanceState.getParcelableArrayList("documents");
            type = savedInstanceState.getInt("type", 0);
        } else {
            selected = getArguments() != null ? getArguments().<WeaponAlbum>getParcelableArrayList("documents") : null;
            type = getArguments() != null ? getArguments().getInt("type") : 0;
        }

        // Empty ids are skipped, so items with ids "5", "" and "9" give ["5", "9"].
        selectedIds = new ArrayList<>();
        if (selected != null && selected.size() > 0) {
            for (WeaponAlbum item : selected) {
                if (!TextUtils.isEmpty(item.id))
                    selectedIds.add(item.id);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("documents", selected);
        outState.putInt("type", type);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
        mActivity.showBackButton(true, R.drawable.ic_group_back);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.weapon_album_layout, container, false);

        view.findViewById(R.id.header).setVisibility(View.GONE);
        rlValider = (RelativeLayout) view.findViewById(R.id.btn_suivant);
        tvTitle = (TextView) view.findViewById(R.id.edit_title_tv);

        gvAlbum = (PullToRefreshGridView) view.findViewById(R.id.gv_album);
        // Pulling at the bottom of the grid loads the next page, without the progress dialog.
        gvAlbum.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        gvAlbum.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                new GetFiles(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        rlValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isModifier becomes true only if at least one ticked item was not already
                // selected. Unticking an item that was in the starting selection does not remove
                // it.
                boolean isModifier = false;
                ArrayList<WeaponAlbum> selectedTmp = new ArrayList<>();

                for (WeaponAlbum item : albums) {
                    if (item.selected) {
                        selectedTmp.add(item);
                    }
                }

                for (WeaponAlbum item : selectedTmp) {
                    if (!selectedIds.contains(item.id)) {
                        selected.add(item);
                        isModifier = true;
                    }
                }
                PreferenceUtils.saveBoolean("param_album_change", isModifier, mActivity);
                onBackPress();
            }
        });

        // The pdf_bg placeholder covers loading, empty URI and failure. RGB_565 uses two bytes per
        // pixel to cut memory for thumbnails.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pdf_bg).showImageForEmptyUri(R.drawable.pdf_bg).showImageOnFail(R.drawable.pdf_bg).
                cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).
                considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Created before the first GetFiles runs, so the first query starts at offset 0.
        albums = new ArrayList<>();
        adapter = new WeaponAdapter(mActivity, albums);
        gvAlbum.setAdapter(adapter);

        setupViews(view, true);

        // The first page shows the progress dialog; later pages from pull-to-refresh do not.
        new GetFiles(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mActivity.showBackButton(false, R.drawable.ic_menu);
    }

    /**
     * Reads from its own values list rather than ArrayAdapter's storage, which is why getCount and
     * getItem are overridden.
     */
    public class WeaponAdapter extends ArrayAdapter<WeaponAlbum> {
        private Context context;
        private ArrayList<WeaponAlbum> values;

        public WeaponAdapter(Context context, ArrayList<WeaponAlbum> listWeapon) {
            super(context, -1, listWeapon);
            this.context = context;
            this.values = listWeapon;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        /**
         * Copies the list, so rows added to albums appear only after the next refill. The
         * WeaponAlbum objects are still shared with albums.
         */
        public void refill(ArrayList<WeaponAlbum> list) {
            values = new ArrayList<>(list);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            // A new cell is inflated only when there is no recycled view; its child views are
            // cached in a ViewHolder tag.
            if (convertView == null) {
                int layout = R.layout.album_gridview_item;
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(layout, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) convertView.findViewById(R.id.grid_item_image);
                viewHolder.icon_video = (ImageView) convertView.findViewById(R.id.icon_video);
                viewHolder.icon_pdf = (ImageView) convertView.findViewById(R.id.icon_pdf);
                viewHolder.selectedView = convertView.findViewById(R.id.item_selected);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            final WeaponAlbum weapon = values.get(position);
            if (weapon == null)
                return convertView;
            // A recycled cell may still show the icons of its previous item, so both are hidden
            // before the type check.
            viewHolder.icon_video.setVisibility(View.GONE);
            viewHolder.icon_pdf.setVisibility(View.GONE);

            // "1" and "3" are the MediaStore image and video media types; the thumbnail URI is
            // built from the row id. Any other type, such as audio, shows the static file drawable
            // with the pdf badge.
            if (weapon.mediaType.equalsIgnoreCase("1")) {
                imageLoader.displayImage("content://media/external/images/media/" + weapon.id, viewHolder.image, imageOptions);
            } else if (weapon.mediaType.equalsIgnoreCase("3")) {
                imageLoader.displayImage("content://media/external/video/media/" + weapon.id, viewHolder.image, imageOptions);
                viewHolder.icon_video.setVisibility(View.VISIBLE);
            } else {
                imageLoader.displayImage("drawable://" + R.drawable.ic_file_pdf, viewHolder.image);
                viewHolder.icon_pdf.setVisibility(View.VISIBLE);
            }

            viewHolder.selectedView.setVisibility(weapon.selected ? View.VISIBLE : View.GONE);

            // Flips the flag on the WeaponAlbum itself, which is the same object held in albums,
            // so the validate button sees the change.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (weapon.selected) {
                        weapon.selected = false;
                        viewHolder.selectedView.setVisibility(View.GONE);
                    } else {
                        weapon.selected = true;
                        viewHolder.selectedView.setVisibility(View.VISIBLE);
                    }
                }
            });


            return convertView;
        }


        /**
         * Returns null for positions outside values instead of throwing.
         */
        @Override
        public WeaponAlbum getItem(int position) {
            if (position >= 0 && position < values.size())
                return values.get(position);
            else
                return null;
        }

        class ViewHolder {
            ImageView image, icon_video, icon_pdf;
            View selectedView;
        }
    }

    class GetFiles extends AsyncTask<Void, Void, ArrayList<WeaponAlbum>> {

        boolean showLoading = false;

        public GetFiles(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(showLoading);
        }

        @Override
        protected ArrayList<WeaponAlbum> doInBackground(Void... params) {
            // With 60 rows already loaded, the limit parameter is "60,30", which asks for rows 61
            // to 90 of the newest-first list.
            ArrayList<WeaponAlbum> listAlbums = new ArrayList<>();
            ContentResolver cr = mActivity.getContentResolver();

            // Next page of 30 entries, after the ones already loaded
            Uri uri = MediaStore.Files.getContentUri("external").buildUpon().appendQueryParameter("limit", albums.size() + ",30")
                    .build();

            // 104857600 is 100 × 1024 × 1024, so files above 100 MiB are left out.
            String selectionParam = MediaStore.Files.FileColumns.SIZE + "<=" + 104857600;
            switch (type) {
                case 0:
                    selectionParam += " AND " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

                    break;
                case 1:
                    selectionParam += " AND " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                    break;
                case 2:
                    selectionParam += " AND " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
                    break;
            }

            // The loop below reads columns by index, so this order must match: 0 id, 1 data, 2
            // date added, 3 media type, 4 mime type, 5 title.
            String[] projection = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.TITLE};
            // Newest first, so page offsets stay stable only while no files are added between
            // loads.
            Cursor cur = cr.query(uri, projection, selectionParam, null, "date_added DESC");

            if (cur != null && cur.moveToFirst()) {

                do {
                    WeaponAlbum weapon = new WeaponAlbum();
                    weapon.id = cur.getString(0);
                    weapon.data = cur.getString(1);
                    weapon.dateAdd = cur.getString(2);
                    weapon.mediaType = cur.getString(3);
                    weapon.mineType = cur.getString(4);
                    weapon.title = cur.getString(5);

                    // Rows that were already in the starting selection appear ticked.
                    if (selectedIds.contains(weapon.id))
                        weapon.selected = true;
                    else
                        weapon.selected = false;

                    listAlbums.add(weapon);
                } while (cur.moveToNext());
            }
            // Closes the cursor even when the query returned no rows.
            if (cur != null)
                cur.close();

            return listAlbums;
        }

        @Override
        protected void onPostExecute(ArrayList<WeaponAlbum> weaponAlbums) {
            super.onPostExecute(weaponAlbums);

            // An empty page leaves the grid unchanged.
            if (weaponAlbums != null && weaponAlbums.size() > 0) {
                albums.addAll(weaponAlbums);
                adapter.refill(albums);
            }

            // Runs after both a full and an empty page, so the dialog and the pull indicator
            // always stop.
            showProgressDialog(false);
            gvAlbum.onRefreshComplete();
        }
    }
}
