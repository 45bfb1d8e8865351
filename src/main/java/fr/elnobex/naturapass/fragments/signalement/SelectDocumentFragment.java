/*
 * Lets the user pick one PDF, Word or Excel file of at most 100 MiB from the device's shared
 * storage and copies that pick into selected. onCreate restores the current choice from saved
 * state or from the arguments. onCreateView builds the list and starts GetFiles, which queries
 * MediaStore newest first in pages of 30 and appends each page to albums before refilling
 * WeaponAdapter. Pulling the end of the list starts another GetFiles for the next page. Tapping a
 * row copies that document's fields into selected, sets a preference flag and goes back.
 */
package fr.elnobex.naturapass.fragments.signalement;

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
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.parametres.ParamBaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class SelectDocumentFragment extends ParamBaseFragment {

    private RelativeLayout rl_back;
    private TextView tvTitle;
    private PullToRefreshListView gvAlbum;
    private WeaponAdapter adapter;

    /**
     * Every document loaded so far, in query order; its size is the offset GetFiles uses for the
     * next page.
     */
    private ArrayList<WeaponAlbum> albums;

    /**
     * Id of the document chosen on entry, or empty when there is none; GetFiles marks each row
     * whose id occurs in it.
     */
    private String selectedIds;

    /**
     * Current choice, restored from saved state or from the document argument, and overwritten in
     * place when a row is tapped.
     */
    private WeaponAlbum selected;

    private DisplayImageOptions imageOptions;

    /**
     * The current choice goes under the document key, which onCreate reads when there is no saved
     * state.
     */
    public static SelectDocumentFragment getInstance(WeaponAlbum selectedDoc) {
        Bundle args = new Bundle();
        args.putParcelable("document", selectedDoc);
        SelectDocumentFragment fragment = new SelectDocumentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so a pick made before the fragment was recreated
        // survives it.
        if (savedInstanceState != null) {
            selected = savedInstanceState.getParcelable("document");
        } else {
            selected = (getArguments() != null) ? (WeaponAlbum) getArguments().getParcelable("document") : null;
        }
        selectedIds = "";
        if (selected != null && !TextUtils.isEmpty(selected.id)) {
            selectedIds = selected.id;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity's action bar is hidden each time this fragment resumes.
        mActivity.getSupportActionBar().hide();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("document", selected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.select_document_fragment, container, false);

        rl_back = (RelativeLayout) view.findViewById(R.id.rl_back);
        tvTitle = (TextView) view.findViewById(R.id.edit_title_tv);
        gvAlbum = (PullToRefreshListView) view.findViewById(R.id.gv_album);
        // Only pulling from the bottom is enabled, and each pull fetches the next page without the
        // progress dialog.
        gvAlbum.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        gvAlbum.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                new GetFiles(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pdf_bg)
                .showImageForEmptyUri(R.drawable.pdf_bg).showImageOnFail(R.drawable.pdf_bg).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        albums = new ArrayList<WeaponAlbum>();
        // The adapter starts out sharing the albums list; later updates reach it through refill.
        adapter = new WeaponAdapter(mActivity, albums);
        gvAlbum.setAdapter(adapter);

        rl_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        gvAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View root, int position, long id) {
                try {
                    // the pull-to-refresh list counts its header as position 0
                    int i = position - 1;
                    WeaponAlbum object = albums.get(i);
                    // Fields are copied into the existing selected object rather than replacing
                    // it, and a null selection gets a fresh object first.
                    if (selected == null) {
                        selected = new WeaponAlbum();
                    }
                    selected.id = object.id;
                    selected.title = object.title;
                    selected.data = object.data;
                    selected.mediaType = object.mediaType;
                    selected.mineType = object.mineType;
                    selected.dateAdd = object.dateAdd;
                    // A true flag is recorded under param_album_change before returning to the
                    // previous screen.
                    PreferenceUtils.saveBoolean("param_album_change", true, mActivity);
                    onBackPress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        setupViews(view, true);
        // The first load shows the progress dialog, and because albums is still empty the query
        // starts at offset 0.
        new GetFiles(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        tvTitle.setTypeface(helevita_bold);
        return view;
    }

    /**
     * Loads one page of documents off the main thread and appends it on the main thread;
     * showLoading decides whether a progress dialog covers the load.
     */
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
            ArrayList<WeaponAlbum> tmp = new ArrayList<WeaponAlbum>();
            ContentResolver contentResolver = mActivity.getContentResolver();
            Uri externalUri = MediaStore.Files.getContentUri("external");
            Uri.Builder uriBuilder = externalUri.buildUpon();
            // next page of 30, starting after the documents already loaded
            uriBuilder.appendQueryParameter("limit", "" + albums.size() + ",30");
            externalUri = uriBuilder.build();
            // Arguments for the five ? placeholders in where, in the same order; each is the MIME
            // type that MimeTypeMap gives for the extension.
            String[] whereVal = {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx")};

            String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.TITLE};
            // The size cap is 100 << 20 = 104,857,600 bytes, so files over 100 MiB are left out.
            String where = MediaStore.Files.FileColumns.MIME_TYPE + " IN (?,?,?,?,?) AND "
                    + MediaStore.Files.FileColumns.SIZE + "<=" + (100 << 20);
            // Sorting by DATE_ADDED DESC puts the newest files on the first page.
            Cursor imagecursor = contentResolver.query(externalUri, projection, where, whereVal, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
            if (imagecursor != null) {
                if (imagecursor.moveToFirst()) {
                    do {
                        WeaponAlbum object = new WeaponAlbum();
                        // Column indexes follow the projection order: 0 _ID, 1 DATA, 2 DATE_ADDED,
                        // 3 MEDIA_TYPE, 4 MIME_TYPE, 5 TITLE.
                        object.id = imagecursor.getString(0);
                        object.data = imagecursor.getString(1);
                        object.dateAdd = imagecursor.getString(2);
                        object.mediaType = imagecursor.getString(3);
                        object.mineType = imagecursor.getString(4);
                        object.title = imagecursor.getString(5);

                        if (selectedIds.contains(object.id)) {
                            object.selected = true;
                        } else {
                            object.selected = false;
                        }

                        tmp.add(object);
                    } while (imagecursor.moveToNext());
                }
                // A null cursor or a query with no rows yields an empty list, which onPostExecute
                // treats as nothing more to add.
                imagecursor.close();
            }
            return tmp;
        }

        @Override
        protected void onPostExecute(ArrayList<WeaponAlbum> result) {
            super.onPostExecute(result);
            // An empty page leaves albums and the adapter untouched, but the dialog is still
            // hidden and the pull indicator still stopped below, so the list does not stay in its
            // refreshing state.
            if (result != null && result.size() > 0) {
                albums.addAll(result);
                adapter.refill(albums);
            }
            showProgressDialog(false);
            gvAlbum.onRefreshComplete();
        }
    }

    /**
     * Shows each document as a type icon and a name made from its title plus an extension chosen
     * by MIME type; it inflates its own rows, which is why the layout id given to the superclass
     * is -1.
     */
    public class WeaponAdapter extends ArrayAdapter<WeaponAlbum> {

        private Context context;
        private ArrayList<WeaponAlbum> values;

        public WeaponAdapter(Context context, ArrayList<WeaponAlbum> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return this.values.size();
        }

        /**
         * Replaces values with a copy of items, so after the first refill, later changes to albums
         * show only after the next refill.
         */
        public void refill(ArrayList<WeaponAlbum> items) {
            this.values = new ArrayList<>(items);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled, and the ViewHolder kept in the tag spares repeated
            // findViewById calls.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.select_document_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.document_icon);
                holder.name = (TextView) convertView.findViewById(R.id.document_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WeaponAlbum object = values.get(position);
            if (object == null) {
                return convertView;
            }

            String title = object.title;
            // Long titles keep their first and last 25 characters around five dots, so a
            // 60-character title becomes 25 + 5 + 25 = 55 characters.
            if (!TextUtils.isEmpty(title) && title.length() >= 50) {
                title = title.substring(0, 25) + "....." + title.substring(title.length() - 25, title.length());
            }

            // Four Office MIME types are matched case-insensitively; any other type, PDF included,
            // gets the PDF icon and the .pdf suffix.
            if (object.mineType.equalsIgnoreCase("application/msword")) {
                holder.icon.setImageResource(R.drawable.pub_ic_doc);
                holder.name.setText(title + ".doc");
            } else  if (object.mineType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                holder.icon.setImageResource(R.drawable.pub_ic_doc);
                holder.name.setText(title + ".docx");
            }else  if (object.mineType.equalsIgnoreCase("application/vnd.ms-excel")) {
                holder.icon.setImageResource(R.drawable.pub_ic_xls);
                holder.name.setText(title + ".xls");
            }else  if (object.mineType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                holder.icon.setImageResource(R.drawable.pub_ic_xls);
                holder.name.setText(title + ".xlsx");
            } else {
                holder.icon.setImageResource(R.drawable.pub_ic_pdf);
                holder.name.setText(title + ".pdf");
            }

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
        }

        @Override
        public WeaponAlbum getItem(int position) {
            // An out-of-range position returns null instead of throwing.
            if (position < 0 || position >= values.size()) {
                return null;
            }
            return values.get(position);
        }

    }
}
