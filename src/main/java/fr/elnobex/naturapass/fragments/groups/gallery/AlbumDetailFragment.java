/*
 * Shows the photos or videos of one group album in a pull-to-refresh grid, and lets the user
 * upload new media to it and delete media from it. The fragment arguments pick the album, the
 * admin flag and the media type (1 means video, any other value photo). GetPhotosDoInBackground
 * first shows the album JSON cached on disk, then fetches pages of ten items from the server into
 * albumItems, the list the grid adapter shows. A camera capture returns through onActivityResult,
 * and gallery picks fill listDocuments and are sent from onResume; PostAlbumDoInBackground uploads
 * them one at a time and puts the returned items at the top. DeleteMedia removes an item on the
 * server, then from the grid and from the cached JSON, while the group tab bar swaps this screen
 * for other group fragments.
 */
package fr.elnobex.naturapass.fragments.groups.gallery;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.orhanobut.dialogplus.DialogPlus;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.VideoActivity;
import fr.elnobex.naturapass.activity.ViewPhotoActivity;
import fr.elnobex.naturapass.bean.AlbumDetailItem;
import fr.elnobex.naturapass.bean.AlbumItem;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.groups.GroupAgendaFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMapFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMembersManagement;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshGridView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * mActivity, groupID, groupObject, TotalMyGroup, imageLoader, roboto_condensed and the
 * loadJsonFile/writeJsonfile helpers are not declared here; they come from BaseFragment or its
 * ancestors.
 */
public class AlbumDetailFragment extends BaseFragment {

    private View rootView;

    private InputMethodManager imm;

    private PullToRefreshGridView gridView;

    /**
     * When true, every grid cell shows the delete button, not only the user's own items; the flag
     * is also passed on to the other group fragments.
     */
    private boolean isAdmin = false;

    /**
     * Media chosen in SelectFileFragment and waiting to be uploaded; this instance is handed to
     * that fragment and read back in onResume. It is cleared before a camera capture and when an
     * upload chain reaches its end.
     */
    private ArrayList<WeaponAlbum> listDocuments;

    private String from = "";

    private AlbumAdapter adapter;

    /**
     * Album taken from the arguments; its id builds every endpoint URL and the cache file name
     * "ablum_" + id.
     */
    private AlbumItem albumItem;

    private FloatingActionButton btnCreateAlbum;

    /**
     * Content URI handed to the camera app as EXTRA_OUTPUT, so the full-size photo is written to
     * imageFile.
     */
    private Uri mImageCaptureUri;

    private DisplayImageOptions options;

    /**
     * Media kind from the arguments: 1 selects video endpoints, form field names, dialog texts and
     * thumbnails, any other value the photo ones.
     */
    private int type;

    /**
     * Items shown by the grid; the adapter keeps a reference to this same list, and every task
     * callback changes it on the UI thread.
     */
    private ArrayList<AlbumDetailItem> albumItems;

    /**
     * Path of the last video capture; reset after a successful upload. It is only used when
     * sdcardfile is empty, because an upload without a WeaponAlbum checks the photo path first.
     */
    private String selectedMediaPath = "";

    public AlbumDetailFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.album_detail_grid_layout, container, false);
        return rootView;
    }

    /**
     * Wires the grid and the add button, reads the arguments, then starts the first load;
     * albumItems has to exist before that load starts, because its callbacks write to it.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        gridView = (PullToRefreshGridView) view.findViewById(R.id.gridview);
        btnCreateAlbum = (FloatingActionButton) view.findViewById(R.id.action_create_album);
        btnCreateAlbum.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                showChoosePhotoDialog();
            }
        });

        // Created before any click can open the picker, because the picker receives this very
        // list.
        listDocuments = new ArrayList<WeaponAlbum>();
        // BOTH enables both gestures: pulling down reloads from offset 0 and pulling up appends
        // the next page.
        gridView.setMode(PullToRefreshBase.Mode.BOTH);
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                loadData(false);
            }

            // A pull runs without the blocking progress dialog (second argument false), since the
            // pull indicator already shows activity; isFirstLoad true makes onPostExecute replace
            // the list instead of appending.
            public void loadData(boolean isFirstLoad) {
                if (ConnectivityUtils.isConnected(mActivity)) {
                    new GetPhotosDoInBackground(isFirstLoad, false).execute();
                } else {
                    showToastNoNetwork();
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final AlbumDetailItem item = albumItems.get(position);
                // Taps on the delete button reach this listener through performItemClick in
                // AlbumAdapter with the button as the view, so the view id tells a delete request
                // apart from a tap on the cell.
                if (view.getId() != R.id.rl_delete) {
                    // Only type 0 opens the photo viewer; every other value, 1 included, opens
                    // VideoActivity with the full media URL.
                    if (type == 0) {
                        Intent intent = new Intent(mActivity, ViewPhotoActivity.class);
                        intent.putExtra("postImgUrl", BaseWebService.getBaseImageUrl() + item.url);
                        intent.putExtra("profileImgUrl", "");
                        intent.putExtra("fullName", item.name);
                        startActivity(intent);
                    } else {
                        String url = BaseWebService.getBaseImageUrl() + item.url;
                        Logger.i("VIDEO_URL", url);
                        Intent intent = new Intent(mActivity, VideoActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                } else {
                    CommonMethods.showConfirmMessage(mActivity, 0, mActivity.getString(R.string.delete_media), R.string.annuler_caps, R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (ConnectivityUtils.isConnected(mActivity)) {
                                // Runs on the thread pool so the delete is not queued behind a
                                // grid load on AsyncTask's default serial executor.
                                new DeleteMedia(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                showToastNoNetwork();
                            }
                        }
                    });

                }
            }
        });

        // The album, admin flag and type must be read here, before the load at the end of this
        // method, because that load builds its URL from albumItem.id.
        if (getArguments() != null) {
            albumItem = (AlbumItem) getArguments().getSerializable("album");
            isAdmin = getArguments().getBoolean("isAdmin");
            from = getArguments().getString("from");
            type = getArguments().getInt("type");

            // The callback copies the group id from groupObject, so the tab handlers below can
            // pass groupID on to the next fragment.
            this.parseArguments(1, new GetObjectListener() {
                @Override
                public void onCompleted(String responseMsgStr) {
                    if (responseMsgStr != null) {
                        parseObject(1, responseMsgStr);
                    }
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                    }

                }

                @Override
                public void onFailed(String error) {
                }
            });

        }

        // The same placeholder is used while loading, for an empty URI and on failure; RGB_565
        // uses 2 bytes per pixel instead of 4 for ARGB_8888, halving thumbnail memory.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        handleInsideGroupHeaderBar(rootView);

        setActiveInsideGroupBar(3);

        setupViews(rootView, true);

        // Created before the first task starts, because onProgressUpdate and onPostExecute add to
        // it.
        albumItems = new ArrayList<AlbumDetailItem>();

        // The initial load shows the progress dialog and counts as a first load, so the cached
        // album is displayed before the server answers.
        new GetPhotosDoInBackground(true, true).execute();
    }

    /**
     * Asks the activity to go back to "GalleryFragment" and then runs the base back handling; the
     * tab handlers call this before adding their own fragment.
     */
    public void pressBack() {
        mActivity.returnFragmentByName("GalleryFragment");
        onBackPress();
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
        mActivity.showBackButton(true ,R.drawable.ic_group_back);
        // The flag is removed before anything else, so an upload chain starts at most once per
        // flag, even without network.
        if (PreferenceUtils.getBoolean("param_album_change", false, mActivity)) {
            PreferenceUtils.remove("param_album_change", mActivity);
            if (ConnectivityUtils.isConnected(mActivity)) {
                // The chain starts with element 0; each finished upload starts the next index from
                // onPostExecute. If the first document has no data path, nothing is uploaded and
                // the picked items stay in the list.
                if (listDocuments != null && listDocuments.size() > 0) {
                    WeaponAlbum weaponAlbum = listDocuments.get(0);
                    if (!TextUtils.isEmpty(weaponAlbum.data)) {
                        new PostAlbumDoInBackground(weaponAlbum, 0).execute();
                    }
                }
            } else {
                showToastNoNetwork();
            }
        }
    }

    /**
     * An existing "GroupMurFragment" is reached by going back instead of stacking a second one;
     * otherwise a new one is added under that tag and back-stack name.
     */
    @Override
    protected void showMurTab() {
        super.showMurTab();
        GroupMurFragment murFragment = (GroupMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMurFragment");
        if (murFragment == null) {
            Bundle arguments = new Bundle();
            arguments.putInt("groupID", groupID);
            arguments.putString("from", "GroupChatFragment");
            arguments.putBoolean("isAdmin", isAdmin);
            arguments.putParcelable("groupObject", groupObject);

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            murFragment = new GroupMurFragment();
            murFragment.setArguments(arguments);
            transaction.add(R.id.content_frame, murFragment, "GroupMurFragment");

            transaction.addToBackStack("GroupMurFragment");
            transaction.commit();
        } else {
            pressBack();
        }
    }

    /**
     * Any existing map fragment gets clearMapInstance before a new GroupMapFragment is added; a
     * fresh map fragment is added every time.
     */
    @Override
    protected void showCarteTab() {
        pressBack();
        Bundle arguments = new Bundle();
        arguments.putInt("groupID", groupID);
        arguments.putString("from", "GroupSettings");
        arguments.putParcelable("groupObject", groupObject);
        arguments.putBoolean("isAdmin", isAdmin);

        GroupMapFragment mapFragment = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
        if (mapFragment != null) {
            mapFragment.clearMapInstance();
        }
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        mapFragment = new GroupMapFragment();
        mapFragment.setArguments(arguments);
        transaction.add(R.id.content_frame, mapFragment, "GroupMapFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Leaves the album, then adds the members management screen with the group, the admin flag and
     * TotalMyGroup.
     */
    @Override
    protected void showInsideGroupSetting() {
        pressBack();

        Bundle arguments = new Bundle();
        arguments.putInt("groupID", groupID);
        arguments.putString("from", "GroupAgendaFragment");
        arguments.putParcelable("groupObject", groupObject);

        arguments.putBoolean("isAdmin", isAdmin);
        arguments.putInt("TotalGroup", TotalMyGroup);

        GroupMembersManagement membersManagement = new GroupMembersManagement();
        membersManagement.setArguments(arguments);

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.content_frame, membersManagement, "GroupMembersManagement");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Leaves the album, then adds the group agenda under the back-stack name
     * "GroupAgendaFragment".
     */
    @Override
    protected void showAgendaTab() {
        pressBack();
        Bundle arguments = new Bundle();
        arguments.putInt("groupID", groupID);
        arguments.putString("from", "GroupMur");
        arguments.putParcelable("groupObject", groupObject);
        arguments.putBoolean("isAdmin", isAdmin);
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        GroupAgendaFragment agendaFragment = new GroupAgendaFragment();
        agendaFragment.setArguments(arguments);
        transaction.add(R.id.content_frame, agendaFragment, "GroupAgendaFragment");
        transaction.addToBackStack("GroupAgendaFragment");
        transaction.commit();
    }

    /**
     * Bottom sheet with camera, gallery and cancel buttons; the title and button texts switch to
     * the video strings only when type is 1.
     */
    public void showChoosePhotoDialog() {

        final DialogPlus dialog = DialogPlus.newDialog(mActivity).setContentHolder(new com.orhanobut.dialogplus.ViewHolder(R.layout.dialog_add_media_file)).setCancelable(true).setGravity(Gravity.BOTTOM)
            .create();
        dialog.show();
        View holderView = dialog.getHolderView();
        Button btnPhoTaken = (Button) holderView.findViewById(R.id.btn_slide_camera);
        Button btnChooseExisting = (Button) holderView.findViewById(R.id.btn_slide_gallery);
        Button btnCancel = (Button) holderView.findViewById(R.id.btn_slide_cancel);
        TextView tvTitle = (TextView) holderView.findViewById(R.id.tv_title);
        btnPhoTaken.setTypeface(roboto_condensed);
        btnChooseExisting.setTypeface(roboto_condensed);
        btnCancel.setTypeface(roboto_condensed);
        tvTitle.setTypeface(roboto_condensed);
        if (type == 1) {
            tvTitle.setText(mActivity.getString(R.string.add_video_title));
            btnPhoTaken.setText(mActivity.getString(R.string.add_video_phone));
            btnChooseExisting.setText(mActivity.getString(R.string.add_video_gallery));
        } else {
            tvTitle.setText(mActivity.getString(R.string.pub_un_photo_normal));
            btnPhoTaken.setText(mActivity.getString(R.string.pick_post_camera));
            btnChooseExisting.setText(mActivity.getString(R.string.pick_post_gallery));
        }

        OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.btn_slide_camera:
                        // Clears earlier gallery picks: the capture upload starts at position -1
                        // and then walks listDocuments, so leftover picks would otherwise be
                        // uploaded after the captured file.
                        listDocuments.clear();
                        if (type == 1) {
                            addVideo();
                        } else {
                            addPhoto();
                        }
                        dialog.dismiss();
                        break;
                    // Choose from Gallery
                    case R.id.btn_slide_gallery: {
                        // Both capture paths are cleared, so no earlier capture is left for an
                        // upload started without a WeaponAlbum.
                        selectedMediaPath = "";
                        sdcardfile = "";
                        // The shared list instance is passed in, so whatever the picker adds is
                        // visible here when onResume finds "param_album_change" set.
                        SelectFileFragment selectFileFragment = SelectFileFragment.getInstance(listDocuments, type);
                        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.content_frame, selectFileFragment, "WeaponAlbumFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        dialog.dismiss();
                        break;
                    }
                    case R.id.btn_slide_cancel:
                        dialog.dismiss();
                        break;
                }
            }
        };
        btnCancel.setOnClickListener(listener);
        btnPhoTaken.setOnClickListener(listener);
        btnChooseExisting.setOnClickListener(listener);
    }

    /**
     * Both storage permissions are required; if either is missing they are requested under code
     * 1003 and no capture starts. The output path is kept in selectedMediaPath and the result
     * returns with request code 2000.
     */
    @Override
    public void addVideo() {
        super.addVideo();

        if (checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            imageFile = CommonMethods.getVideoOutputMediaFile();
            selectedMediaPath = imageFile.getAbsolutePath();
            try {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, CommonMethods.getUriFromFile(mActivity, imageFile));
                startActivityForResult(intent, 2000);

            } catch (SecurityException e) {
                // A SecurityException when starting the camera is answered with a request for the
                // CAMERA permission under the same code 1003.
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, 1003);
            }
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
        }
    }

    /**
     * Same flow as addVideo for photos: permission code 1002, result code 1889, and the output
     * path kept in sdcardfile for onActivityResult and the upload.
     */
    @Override
    public void addPhoto() {
        super.addPhoto();
        if (checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            imageFile = CommonMethods.getOutputMediaFile();
            sdcardfile = imageFile.getAbsolutePath();
            mImageCaptureUri = CommonMethods.getUriFromFile(mActivity, imageFile);

            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(intent, 1889);
            } catch (SecurityException e) {
                showPermissionDialog(1002);
            }
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        }
    }

    /**
     * Requests CAMERA only when it is not granted yet, reusing the caller's request code.
     */
    private void showPermissionDialog(final int requestCode) {
        if (!checkPermission(mActivity, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, requestCode);
        }
    }

    /**
     * File the camera writes into; after a photo capture it is replaced by a File for the same
     * path once the resized JPEG has been written back.
     */
    private File imageFile;

    private Bitmap myBitMap = null;

    /**
     * Path of the last photo capture; while non-empty, an upload started without a WeaponAlbum
     * sends this file as a photo.
     */
    private String sdcardfile = "";

    /**
     * Result code 0 is Activity.RESULT_CANCELED, so a cancelled capture is ignored. A photo is
     * decoded smaller, turned upright, written back and uploaded; a video is uploaded as captured.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1889 && resultCode != 0) {
            try {
                // When imageFile is null but a path is stored, the File is rebuilt from sdcardfile
                // so the delete and rewrite below have a target.
                if (imageFile == null && sdcardfile != null) {
                    imageFile = new File(sdcardfile);
                }
                Matrix matrix = new Matrix();
                ExifInterface exif;
                exif = new ExifInterface(sdcardfile);
                // A missing tag gives -1; no branch matches then, and the matrix stays the
                // identity, so the image is not rotated.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    Logger.d("ORIENTATION-->", "Normal");
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    Logger.d("ORIENTATION-->", "Rotate 90");
                    matrix.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Logger.d("ORIENTATION-->", "Rotate 180");
                    matrix.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Logger.d("ORIENTATION-->", "Rotate 270");
                    matrix.postRotate(270);
                }
                // Decoded with the 600 by 600 bounds passed to CommonMethods, then redrawn through
                // the matrix; a 90 or 270 degree turn swaps the sides, so an 800 by 600 bitmap
                // becomes 600 by 800.
                myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600, 600);
                myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, myBitMap.getWidth(), myBitMap.getHeight(), matrix, false);

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Encoded as JPEG at quality 100 and written over the captured file at the same
                // path, so the upload sends the smaller, upright image.
                myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                imageFile.delete();
                imageFile = new File(sdcardfile);

                byte[] array = bytes.toByteArray();
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                fileOutputStream.write(array);
                fileOutputStream.close();

                if (ConnectivityUtils.isConnected(mActivity)) {
                    // A null WeaponAlbum makes the task upload sdcardfile; position -1 becomes 0
                    // in onPostExecute, so any entries in listDocuments would follow, and the
                    // camera path emptied it beforehand.
                    new PostAlbumDoInBackground(null, -1).execute();
                } else {
                    showToastNoNetwork();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == 2000 && resultCode != 0) {
            try {
                Logger.i("selectedMediaPath", "" + selectedMediaPath);
                if (selectedMediaPath != null) {
                    // The upload starts only when checkMediaSizeBeforeUpload returns true; when it
                    // returns false nothing is sent from here.
                    boolean isVideoTooLarge = CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath);
                    if (isVideoTooLarge) {
                        if (ConnectivityUtils.isConnected(mActivity)) {
                            new PostAlbumDoInBackground(null, -1).execute();
                        } else {
                            showToastNoNetwork();
                        }
                    }
                } else {
                    Toast.makeText(mActivity, R.string.failed_to_capture_video, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads a single media file, adds the items returned by the server to the grid, and then
     * starts the upload of the next listDocuments entry, so picked files go up strictly one after
     * another.
     */
    private class PostAlbumDoInBackground extends AsyncTask<Void, Void, Void> {

        WebResponse response;

        private ArrayList<AlbumDetailItem> tmp;

        /**
         * The file to send; null means the last camera capture, taken from sdcardfile or
         * selectedMediaPath.
         */
        private WeaponAlbum weaponAlbum;

        /**
         * Index of weaponAlbum in listDocuments, or -1 for a camera capture; onPostExecute adds
         * one to get the next index.
         */
        private int position = -1;

        public PostAlbumDoInBackground(WeaponAlbum weaponAlbum, int position) {
            this.weaponAlbum = weaponAlbum;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new horizontal dialog is created for every upload in the chain and dismissed in
            // onPostExecute before the next one starts.
            showProgressDialogPercent(true);
            response = new WebResponse();
            tmp = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task can finish after the fragment has been removed; the UI and the chain are
            // only touched while it is still added.
            if (AlbumDetailFragment.this.isAdded()) {
                showProgressDialogPercent(false);
                // With three picks: onResume uploads index 0, then 1 and 2 follow; after index 2,
                // position becomes 3, which equals the size, so the list is cleared. The next
                // upload starts before this result is added to the grid.
                position++;
                // Upload the remaining selected documents one after another
                if (position < listDocuments.size()) {
                    new PostAlbumDoInBackground(listDocuments.get(position), position).execute();
                } else {
                    listDocuments.clear();
                }

                // Only a successful upload clears the capture paths, so after a failure the same
                // capture can still be sent by a later upload without a WeaponAlbum.
                if (response != null && response.code == 200) {
                    try {
                        sdcardfile = "";
                        selectedMediaPath = "";
                        gridView.setVisibility(View.VISIBLE);
                        if (tmp != null && tmp.size() > 0) {
                            if (albumItems.size() == 0) {
                                albumItems.addAll(tmp);
                            } else {
                                // tmp holds the server list reversed (built with add(0));
                                // inserting each element at index 0 reverses it again, so a reply
                                // [a, b] puts a, b at the top, ahead of the older items.
                                for (int i = 0; i < tmp.size(); i++) {
                                    albumItems.add(0, tmp.get(i));
                                }
                            }
                            if (adapter == null) {
                                adapter = new AlbumAdapter(mActivity, albumItems);
                                gridView.setAdapter(adapter);
                            } else {
                                adapter.refill(albumItems);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Blocking network call, run from doInBackground. The endpoint depends on type; for a
         * chained WeaponAlbum the form field follows type, while a capture is sent as a photo when
         * sdcardfile is set and as a video otherwise.
         */
        public void getWebserviceDetails() {
            try {
                String url = "v2/albums/" + albumItem.id + "/photos";
                if (type == 1) {
                    url = "v2/albums/" + albumItem.id + "/videos";
                }
                if (weaponAlbum != null) {
                    if (type == 1) {
                        response = upload(url, "album[video][file][]", weaponAlbum);
                    } else {
                        response = upload(url, "album[photo][file][]", weaponAlbum);
                    }
                } else {
                    if (!TextUtils.isEmpty(sdcardfile)) {
                        WeaponAlbum weapon = new WeaponAlbum();
                        weapon.title = CommonMethods.getFileNameBaseOnTime();
                        weapon.data = sdcardfile;
                        response = upload(url, "album[photo][file][]", weapon);
                    } else if (!TextUtils.isEmpty(selectedMediaPath)) {
                        WeaponAlbum weapon = new WeaponAlbum();
                        weapon.title = CommonMethods.getFileNameBaseOnTime();
                        weapon.data = selectedMediaPath;
                        response = upload(url, "album[video][file][]", weapon);
                    }
                }

                // Every item in the reply's "list" array is added at index 0, so tmp ends up in
                // reverse server order; onPostExecute reverses it once more.
                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
                            JSONObject object = new JSONObject(response.content);
                            if (object.has("list")) {
                                JSONArray array = object.getJSONArray("list");
                                for (int i = 0; i < array.length(); i++) {
                                    AlbumDetailItem zone = DataParseUtils.parseDataAlbumItem(array.getJSONObject(i));
                                    if (zone != null) {
                                        tmp.add(0, zone);
                                    }
                                }
                            }
                        }
                        break;
                    // 503 ends this activity and opens MaintenanceActivity as the only task, since
                    // the two flags clear the back stack.
                    case 503:

                        mActivity.finish();
                        Intent intent3 = new Intent(mActivity, MaintenanceActivity.class);
                        intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent3);

                        break;

                    // For other codes the server message is shown; when there is none, for example
                    // after the local 404 set by upload, the generic request error is shown.
                    default:
                        if (!TextUtils.isEmpty(response.content)) {
                            showToast(response.content);
                        } else {
                            showToast(mActivity.getString(R.string.common_request_error));
                        }
                        break;
                }
            } catch (Exception exception) {
                Logger.e(getClass().getName(), "Exception", exception);
            }

        }
    }

    /**
     * Percentage dialog used only by uploads; the upload progress listener writes its progress.
     */
    private ProgressDialog mProgressDialog;

    /**
     * True always builds and shows a new non-cancelable dialog; false dismisses the current one if
     * it is showing. Any exception is logged instead of thrown, and nothing happens when mActivity
     * is null.
     */
    public void showProgressDialogPercent(boolean isShown) {
        if (mActivity == null) {
            return;
        }
        try {
            if (isShown) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setTitle(R.string.uploading);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            } else {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /**
     * Content type given to the file part of every upload, whatever kind of file is sent.
     */
    public static final MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");

    /**
     * Cookie name under which the stored session id is sent with uploads.
     */
    private final String COOKIE_KEY = "PHPSESSID";

    /**
     * Builds a multipart form POST with one file part (field name fileName, file name
     * weaponAlbum.title, content read from the path weaponAlbum.data), sends the session cookie
     * and blocks until the reply arrives. Connect, write and read timeouts are each 60 minutes, to
     * allow large video uploads.
     */
    private WebResponse upload(String url, String fileName, WeaponAlbum weaponAlbum) {

        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.MINUTES).writeTimeout(60, TimeUnit.MINUTES).readTimeout(60, TimeUnit.MINUTES).build();

        Request.Builder builder = new Request.Builder();
        builder.header("Cookie", COOKIE_KEY + "=" + PreferenceManager.getSessionID(NaturapassApplication.getContext()));
        String BASE_URL = BaseWebService.getBaseUrl() + url;
        builder.url(BASE_URL);

        MultipartBody.Builder builder1 = new MultipartBody.Builder();
        builder1.setType(MultipartBody.FORM);
        builder1.addFormDataPart(fileName, weaponAlbum.title, RequestBody.create(MEDIA_TYPE_MARKDOWN, new File(weaponAlbum.data)));

        // ProgressHelper wraps the body so the listener is told as bytes are written; the dialog
        // it updates must already exist, which onPreExecute ensures.
        RequestBody body = ProgressHelper.withProgress(builder1.build(), new ProgressUIListener() {

            @Override
            public void onUIProgressStart(long totalBytes) {
                super.onUIProgressStart(totalBytes);
                Log.e("TAG", "onUIProgressStart:" + totalBytes);

            }

            @Override
            public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                Log.e("TAG", "=============start===============");
                Log.e("TAG", "numBytes:" + numBytes);
                Log.e("TAG", "totalBytes:" + totalBytes);
                Log.e("TAG", "percent:" + percent);
                Log.e("TAG", "speed:" + speed);
                Log.e("TAG", "============= end ===============");
                mProgressDialog.setProgress((int) (percent * 99));

            }

            @Override
            public void onUIProgressFinish() {
                super.onUIProgressFinish();
                Log.e("TAG", "onUIProgressFinish:");
            }

        });
        builder.post(body);
        WebResponse response = new WebResponse();
        // Preset to 404 with no content, so if building or running the call throws (no network,
        // unreadable file), callers still get a non-200 response.
        response.code = 404;
        try {
            Request request = builder.build();
            Response response1 = client.newCall(request).execute();
            int statusCode = response1.code();
            // 200, 201, 202 and 204 are all reported as 200, so callers test one value; 206 is
            // kept as is, 500 gets a local message instead of the body, and any unlisted status
            // becomes 400 with the parsed server message.
            switch (statusCode) {
                case 200:
                case 201:
                case 202:
                    response.code = 200;
                    response.content = response1.body().string();
                    break;

                case 401:
                    response.code = 401;
                    response.content = BaseWebService.getResponseMessage(response1.body().string());

                    break;

                case 403:
                    response.code = 403;
                    response.content = BaseWebService.getResponseMessage(response1.body().string());
                    break;

                case 404:
                    response.code = 404;
                    response.content = BaseWebService.getResponseMessage(response1.body().string());
                    break;

                case 204:
                    response.code = 200;
                    response.content = response1.body().string();
                    break;

                case 500:
                    response.code = 500;
                    response.content = NaturapassApplication.getContext().getString(R.string.internal_server_error);
                    break;

                case 503:
                    response.code = 503;
                    response.content = BaseWebService.getResponseMessage(response1.body().string());
                    break;

                case 206:
                    response.code = 206;
                    response.content = response1.body().string();
                    break;

                default:
                    response.code = 400;
                    response.content = BaseWebService.getResponseMessage(response1.body().string());
                    break;
            }

            Logger.i("BaseWebService", "Response Code:" + statusCode + ", Response body:" + response.content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Loads one page of the album: on a first load the cached JSON is shown first, then a page of
     * ten comes from the server; a 401 triggers a silent re-login and a retry.
     */
    private class GetPhotosDoInBackground extends AsyncTask<Void, Void, Void> {

        /**
         * Set to false in onPreExecute when there is no connection; only the cache is read then.
         */
        private boolean isLoadFromServer = true;
        private boolean isFirstLoad;
        private Intent intent;
        private WebResponse response;
        /**
         * Reply of the re-login request made after a 401.
         */
        private WebResponse response1;
        private ArrayList<AlbumDetailItem> tmp;
        /**
         * Copy of the cached items, published to the grid before the network request.
         */
        private ArrayList<AlbumDetailItem> cachedItems;
        private boolean isShowLoading = false;

        public GetPhotosDoInBackground(boolean isFirstLoad, boolean isShowLoading) {
            this.isFirstLoad = isFirstLoad;
            this.isShowLoading = isShowLoading;
        }

        @Override
        protected void onPreExecute() {
            if (isShowLoading) {
                showProgressDialog(true, true);
            }

            if (!InternetConnection.isConnected(mActivity)) {
                isLoadFromServer = false;
            }
            tmp = new ArrayList<>();
            response = new WebResponse();
            // Starts at 400 so the response never reads as a success before the server has
            // answered.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A first load clears albumItems, which removes the cached items added by
            // onProgressUpdate before the fresh page goes in. Offline, tmp still holds the cached
            // items, so they are added back. An empty first page hides the grid; an empty later
            // page leaves it as it is.
            if (AlbumDetailFragment.this.isAdded()) {
                showProgressDialog(false);
                if (isFirstLoad) {
                    albumItems.clear();
                }
                if (tmp != null && tmp.size() > 0) {
                    albumItems.addAll(tmp);
                    if (adapter == null) {
                        adapter = new AlbumAdapter(mActivity, albumItems);
                        gridView.setAdapter(adapter);
                    } else {
                        adapter.refill(albumItems);
                    }
                    gridView.setVisibility(View.VISIBLE);
                } else {
                    if (isFirstLoad) {
                        gridView.setVisibility(View.GONE);
                    }
                }
                // Called in every case, so the pull indicator always stops.
                gridView.finishRefresh();
            }
        }

        /**
         * Runs on the UI thread after publishProgress, so the cached album appears while the
         * network request is still running.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (cachedItems != null && cachedItems.size() > 0) {
                albumItems.addAll(cachedItems);
                if (adapter == null) {
                    adapter = new AlbumAdapter(mActivity, albumItems);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.refill(albumItems);
                }
            }
        }

        /**
         * Runs on the background thread. The cache is only shown on a first load, and an offline
         * run stops right after it.
         */
        public void getWebserviceDetails() {
            try {
                // Show the cached album first, then refresh it from the server
                response.content = loadJsonFile("ablum_" + albumItem.id);
                if (!TextUtils.isEmpty(response.content) && isFirstLoad) {
                    parseData(response.content);
                    // Copied because tmp is cleared on this thread right after, while the UI
                    // thread may still be reading the published items.
                    cachedItems = new ArrayList<>(tmp);
                    publishProgress();
                }

                if (!isLoadFromServer) {
                    return;
                }
                tmp.clear();
                // The offset is the number of items already shown: with 20 items in the grid, a
                // pull up requests limit=10 and offset=20.
                String url = "v2/albums" + "/" + albumItem.id;
                if (isFirstLoad) {
                    url = url + "?limit=10&&offset=0";
                } else {
                    url = url + "?limit=10&&offset=" + albumItems.size();
                }

                response = BaseWebService.getInstance().get(url);

                switch (response.code) {
                    case 200:
                        if (!TextUtils.isEmpty(response.content)) {
                            if (isFirstLoad) {
                                // Only the first page is cached, so the cache holds at most the
                                // first ten items.
                                writeJsonfile("ablum_" + albumItem.id, response.content);
                            }
                            parseData(response.content);
                        }

                        break;
                    // Without a saved login the session is dropped and the user logged out on the
                    // UI thread. Otherwise the stored Facebook or email login is replayed; a 200
                    // saves the profile and reruns this method with the new session, and on a
                    // first load the rerun publishes the cached items again, which onPostExecute
                    // clears.
                    case 401:
                        // Session expired: log in again and retry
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
                                String postURI = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                    + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(postURI);
                            } else {
                                String postURI = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&"
                                    + "password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                response1 = BaseWebService.getInstance().getWithoutSession(postURI);
                            }

                            if (response1.code == 503) {
                                mActivity.finish();
                                Intent intent3 = new Intent(mActivity, MaintenanceActivity.class);
                                intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent3);
                            } else if (response1.code == 200) {
                                if (!TextUtils.isEmpty(response1.content)) {
                                    DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (response1.code == 401 || response1.code == 403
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
                    case 1000:
                        showToast(response.content);
                        break;
                    case 503:

                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        /**
         * Appends every non-null item of the "list" array to tmp in server order; a JSON error
         * stops the parse and keeps the items read so far.
         */
        public void parseData(String content) {
            try {
                JSONObject object = new JSONObject(content);
                if (object.has("list")) {
                    JSONArray array = object.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        AlbumDetailItem zone = DataParseUtils.parseDataAlbumItem(array.getJSONObject(i));
                        if (zone != null) {
                            tmp.add(zone);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Deletes one media item on the server, then removes it from the grid and from the cached
     * album JSON.
     */
    class DeleteMedia extends AsyncTask<Void, Void, Void> {

        private WebResponse response;

        private AlbumDetailItem item;

        public DeleteMedia(AlbumDetailItem item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        /**
         * Sends a DELETE to the item's media endpoint; a 401 goes through the same silent re-login
         * and retry as the grid load.
         */
        public void getWebserviceDetails() {
            try {
                String url = "v2/albums" + "/" + item.id + "/media";
                response = BaseWebService.getInstance().delete(url);

                switch (response.code) {
                    case 200:
                        break;

                    case 401:
                        // Session expired: log in again and retry
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            WebResponse loginResponse;
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                String postURI = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                    + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                    + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(postURI);
                            } else {
                                String postURI = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&"
                                    + "password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
                                    + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(postURI);
                            }

                            if (loginResponse.code == 503) {
                                mActivity.finish();
                                Intent intent3 = new Intent(mActivity, MaintenanceActivity.class);
                                intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent3);
                            } else if (loginResponse.code == 200) {
                                if (!TextUtils.isEmpty(loginResponse.content)) {
                                    DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                    getWebserviceDetails();
                                }
                            } else if (loginResponse.code == 401 || loginResponse.code == 403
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
                        Intent intent3 = new Intent(mActivity, MaintenanceActivity.class);
                        intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent3);

                        break;

                    default:
                        showToast(response.content);
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (AlbumDetailFragment.this.isAdded()) {
                showProgressDialog(false);
                // Nothing changes locally unless the server returned 200, so the grid and the
                // cache stay in step with the server.
                if (response.code == 200) {
                    albumItems.remove(item);
                    adapter.refill(albumItems);
                    // Remove the deleted media from the cached album as well
                    String content  = loadJsonFile("ablum_" + albumItem.id);
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            JSONObject container = new JSONObject();
                            if (jsonObject.has("list")) {
                                JSONArray array = jsonObject.getJSONArray("list");
                                JSONArray array1 = new JSONArray();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    if (object.has("id")) {
                                        int idItem = object.getInt("id");
                                        if (!(item.id == idItem)) {
                                            array1.put(object);
                                        }
                                    }
                                }
                                container.put("list", array1);
                                writeJsonfile("ablum_"+ albumItem.id, container.toString());
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }

    }

    /**
     * Grid adapter backed by the albumItems list; callers change the list and then call refill,
     * which reassigns it and notifies the grid.
     */
    public class AlbumAdapter extends ArrayAdapter<AlbumDetailItem> {
        private ArrayList<AlbumDetailItem> values;

        private LayoutInflater inflater;

        private Context mContext;

        public AlbumAdapter(Context context, ArrayList<AlbumDetailItem> values) {
            super(context, R.layout.album_detail_grid_item, values);
            this.mContext = context;
            this.values = values;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void refill(ArrayList<AlbumDetailItem> values) {
            this.values = values;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, and performItemClick passes 0L too, so click handling relies
            // on the position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            ViewHolder viewholder;
            // A recycled view is reused except at position 0, which always gets a freshly inflated
            // cell.
            if (convertView == null || position == 0) {
                convertView = inflater.inflate(R.layout.album_detail_grid_item, null);
                viewholder = new ViewHolder();

                viewholder.photo = (ImageView) convertView.findViewById(R.id.image);
                viewholder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewholder.rl_delete = (ImageButton) convertView.findViewById(R.id.rl_delete);

                // Every cell gets the same fixed height from the dimension resource, whatever the
                // image's aspect ratio.
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (mActivity.getResources().getDimension(R.dimen.publier_video_photo_height)));
                convertView.setLayoutParams(lp);

                convertView.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) convertView.getTag();
            }

            final AlbumDetailItem item = values.get(position);

            // Videos show their thumb image with the play icon visible; photos load a smaller
            // image by replacing every "original" in the URL with "thumb", so ".../original/x.jpg"
            // becomes ".../thumb/x.jpg".
            if (type == 1) {
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + item.thumb, viewholder.photo, options);
                viewholder.icon.setVisibility(View.VISIBLE);
            } else {
                String url = item.url;
                if (url.contains("original")) {
                    url = url.replace("original", "thumb");
                }
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + url, viewholder.photo, options);
                viewholder.icon.setVisibility(View.GONE);
            }

            // The button shows for the item's owner or for an admin. Otherwise the listener is
            // removed as well, because a recycled cell may still carry the listener from an
            // earlier position.
            if (item.owner == PreferenceManager.getIntegerUserId(mContext) || isAdmin) {
                viewholder.rl_delete.setVisibility(View.VISIBLE);
                viewholder.rl_delete.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((GridView) parent).performItemClick(v, position, 0L);
                    }
                });
            } else {
                viewholder.rl_delete.setVisibility(View.GONE);
                viewholder.rl_delete.setOnClickListener(null);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView photo;

            ImageView icon;

            ImageButton rl_delete;

        }
    }

    /**
     * Sets the toolbar's menu icon back, undoing the back arrow set in onResume.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mActivity.showBackButton(false, R.drawable.ic_menu);
    }
}
