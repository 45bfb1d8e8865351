/*
 * Builds the screen for composing a report publication. The user types text, attaches one photo or
 * one video from the camera or the gallery, or picks a document, and GPS coordinates are taken
 * from the publication, from map arguments or from the media's EXIF tags. selectedMediaPath is the
 * state shared across steps: it is set before a capture or pick intent is launched, survives
 * recreation through the saved state, and is read again in onActivityResult to decode, rotate,
 * size-check and preview the file. For a new post, tapping next writes the photo path and
 * coordinates into the draft held by NaturapassApplication and pushes ResumeSignalFragment. For an
 * existing publication, tapping next sends an update task and then pops the back stack to the
 * EditListFragment entry, clearing the application-wide draft state.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.RegisterActivity;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Every clickable control bound in onCreateView sends its clicks to the single onClick switch
 * below, so a new button needs both a listener registration and a case there.
 */
public class PublierFragment extends BaseFragment implements View.OnClickListener {

    /**
     * getClass() is evaluated at run time, so a subclass would log under its own name rather than
     * this one.
     */
    private final String TAG = PublierFragment.this.getClass().getName();
    /**
     * The three codes serve both as origin values in from and as add_param values; ADD_PHOTO and
     * ADD_VIDEO also equal the media type strings "100" and "101" that displayData compares
     * against.
     */
    public static final int ADD_PHOTO = 100;
    public static final int ADD_VIDEO = 101;
    public static final int ADD_GEO = 102;
    /**
     * Origin code, compared in onCreateView with these constants and with several NPConstants
     * values to decide which stored id lists are cleared.
     */
    private int from  = ADD_PHOTO;
    /**
     * Auto-action code: when above zero and no publication is being edited, onCreateView launches
     * the photo or video capture at once.
     */
    private int add_param = 0;
    /**
     * Becomes true only when a photo or video preview finishes loading, and while true the insert
     * buttons do nothing; only closing the photo clears it again.
     */
    private boolean isHasMedia = false;

    private TextView txtPublier;
    private RelativeLayout btnSuivant;
    private RelativeLayout btnBack;
    private RelativeLayout btnCancel;
    private LinearLayout btnInsertPhoto;
    private LinearLayout btnInsertVideo;
    private LinearLayout btnInsertDocument;
    private ImageView icPhoto, icVideo, icDocument;
    private TextView tvPhoto, tvVideo,tvInsert,tvDocument;
    private TextView txt_btn_suivant;
    private RelativeLayout rlInsertButtonPhoto,rlInsertButtonVideo,rlInsertButtonDocument;

    private RelativeLayout rlPhotoSelected;
    private RelativeLayout rlPhoto;
    // video
    private RelativeLayout rlVideoSelected;
    private RelativeLayout rlVideo;
    private RelativeLayout rlDocument;

    private ImageButton btnClosePhoto;
    private ImageButton btnCloseVideo;
    private ImageView ivSelectedPhoto, ivSelectedVideo;

    private RelativeLayout rl_delete;

    private LinearLayout all_button;
    private RelativeLayout rl_document_value;
    private RelativeLayout rl_photo_value;

    private TextView tvCancel,tvNext;
    private RelativeLayout cancel, next;
    private WeaponAlbum document;
    private TextView document_name;

    private EditText etContent;

    /**
     * At most one of photoUrl and videoUrl is set after a preview loads, because each display
     * callback clears the other.
     */
    private String photoUrl;
    private String videoUrl;
    /**
     * Kept as strings so they can be passed straight to Publications; filled from the edited
     * publication or the map arguments, then overwritten by ShowExif whenever a file carries
     * complete GPS tags.
     */
    private String metaDataLongitude;
    private String metaDataLatitude;

    private Publications publication;

    /**
     * Kept in a field because Picasso holds targets only weakly; a target in a local variable
     * could be garbage-collected before the bitmap arrives.
     */
    private Target target;

    private File imageFile;
    /**
     * Set before a capture intent starts so onActivityResult knows where the camera wrote, and
     * saved in onSaveInstanceState because the fragment may be recreated while the camera app is
     * in front.
     */
    private String selectedMediaPath;
    private Uri mImageCaptureUri;

    private ExpandableHeightListView lsPhotos;
    private PhotoAdapter adapter;
    /**
     * Same list instance the adapter was built with; rows are removed through removePhotos.
     */
    private ArrayList<WeaponAlbum> listPhotos;
    /**
     * Prepended to an absolute path to form the file URI that the image loader is given for local
     * previews.
     */
    private final String file_path = "file:///";

    /**
     * Factory used when a publication object is passed in; publication may be null for a new post,
     * and add selects an automatic capture (ADD_PHOTO or ADD_VIDEO) or none with 0.
     */
    public static PublierFragment getInstance(Publications post,int from,int add) {

        PublierFragment frag = new PublierFragment();
        Bundle data = new Bundle();
        data.putParcelable("post", post);
        data.putInt("from",from);
        data.putInt("add_param",add);
        frag.setArguments(data);
        return frag;

    }
    /**
     * Factory used from a map: no "post" or "add_param" keys are stored, so onCreate sees a null
     * publication and add_param 0, and takes the coordinates from these two doubles.
     */
    public static PublierFragment getInstance(double latitude,double longitude,int from) {

        PublierFragment frag = new PublierFragment();
        Bundle data = new Bundle();
        data.putDouble("MAP_LAT", latitude);
        data.putDouble("MAP_LNG",longitude);
        data.putInt("from",from);
        frag.setArguments(data);
        return frag;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pan mode moves the window to keep the focused field visible instead of resizing the
        // layout when the keyboard opens.
        mActivity.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Saved state wins over the arguments so that a path chosen just before recreation is not
        // lost; note that only selectedMediaPath is restored here, not imageFile.
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from",ADD_PHOTO);
            add_param = savedInstanceState.getInt("add_param",0);
            selectedMediaPath = savedInstanceState.getString("selected_media_path");
        } else {
            publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            from = getArguments() != null ? getArguments().getInt("from",ADD_PHOTO) : ADD_PHOTO;
            add_param = getArguments() != null ? getArguments().getInt("add_param",0) : 0;
        }

        // Coordinate precedence: the edited publication's own values, otherwise the map arguments;
        // EXIF data read later can still replace either.
        if(publication != null) {
            metaDataLatitude    = publication.getLati();
            metaDataLongitude   = publication.getLongi();
        } else {
            if(getArguments() != null) {

                // -100000 is the default for a missing key; latitudes lie within -90..90 and
                // longitudes within -180..180, so no real coordinate equals it. A value of 45.5
                // becomes the string "45.5".
                double meta_latitude    = getArguments().getDouble("MAP_LAT",-100000);
                if(meta_latitude != -100000) {
                    metaDataLatitude = meta_latitude + "";
                }

                double meta_longitude   = getArguments().getDouble("MAP_LNG",-100000);
                if(meta_longitude != -100000) {
                    metaDataLongitude = meta_longitude + "";
                }
            }
        }

        // Starts as an empty album whose id is empty, which onResume reads as "no document
        // chosen"; this same object is handed to SelectDocumentFragment and is the one whose id
        // onResume checks.
        document = new WeaponAlbum();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The publication, origin codes and media path are written under the same keys onCreate
        // reads back.
        outState.putParcelable("post", publication);
        outState.putInt("from",from);
        outState.putInt("add_param",add_param);
        outState.putString("selected_media_path", selectedMediaPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        mActivity.getSupportActionBar().show();
        setToolbarBackgroundTitle(R.drawable.mur_toobar_bg, R.string.make_signalment);

        // The preference acts as a one-shot signal: it is removed before use, so later resumes do
        // not redisplay the document row unless it is set again.
        if(PreferenceUtils.getBoolean("param_album_change",false,mActivity)) {
            PreferenceUtils.remove("param_album_change",mActivity);
            if (document != null && !TextUtils.isEmpty(document.id)) {
                showDocumentValue();
            }

        }

    }

    /**
     * Replaces the insert buttons with a row naming the chosen document; the shown extension comes
     * from the MIME type, not from the title. Precondition: document.mineType must be non-null, as
     * equalsIgnoreCase is called on it.
     */
    public void showDocumentValue(){
        all_button.setVisibility(View.GONE);
        rl_document_value.setVisibility(View.GONE);
        rl_document_value.setVisibility(View.VISIBLE);
        String title = document.title;
        // Long titles keep their ends: a 60-character title becomes its first 25 characters, five
        // dots and its last 25, 55 characters in all; titles shorter than 50 are shown whole.
        if(!TextUtils.isEmpty(title) && title.length() >= 50) {
            title = title.substring(0, 25) + "....." + title.substring(title.length()-25,title.length());
        }
        // Four Word and Excel MIME types map to their extensions; every other type, including an
        // empty string, is labelled ".pdf".
        if (document.mineType.equalsIgnoreCase("application/msword")) {
            document_name.setText(title+".doc");
        } else if (document.mineType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
            document_name.setText(title+".docx");
        } else if (document.mineType.equalsIgnoreCase("application/vnd.ms-excel")) {
            document_name.setText(title+".xls");
        } else if (document.mineType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
            document_name.setText(title+".xlsx");
        }  else {
            document_name.setText(title+".pdf");
        }

        // Deleting swaps in a fresh empty album, so the next onResume check sees no id, and
        // restores the insert buttons.
        rl_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                document = new WeaponAlbum();
                all_button.setVisibility(View.VISIBLE);
                rl_document_value.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field below is looked up in this layout; the methods called later in this
        // class use these fields, so none of them may run before onCreateView.
        View rootView = inflater.inflate(R.layout.publier_un_message, container, false);

        txtPublier      = (TextView) rootView.findViewById(R.id.txt_publier);

        btnSuivant      = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        btnInsertPhoto  = (LinearLayout) rootView.findViewById(R.id.insert_photo);
        btnInsertVideo  = (LinearLayout) rootView.findViewById(R.id.insert_video);
        btnInsertDocument  = (LinearLayout) rootView.findViewById(R.id.insert_document);

        icPhoto         = (ImageView) rootView.findViewById(R.id.ic_photo);
        icVideo         = (ImageView) rootView.findViewById(R.id.ic_video);
        icDocument  = (ImageView) rootView.findViewById(R.id.ic_document);

        tvDocument = (TextView) rootView.findViewById(R.id.tv_document);
        tvPhoto = (TextView) rootView.findViewById(R.id.tv_photo);
        tvVideo = (TextView) rootView.findViewById(R.id.tv_video);

        rlPhotoSelected = (RelativeLayout) rootView.findViewById(R.id.rl_photo_selected);
        rlPhoto         = (RelativeLayout) rootView.findViewById(R.id.rl_photo);
        rlVideoSelected = (RelativeLayout) rootView.findViewById(R.id.rl_video_selected);
        rlVideo         = (RelativeLayout) rootView.findViewById(R.id.rl_video);
        rlDocument  = (RelativeLayout) rootView.findViewById(R.id.rl_document);

        btnClosePhoto       = (ImageButton) rootView.findViewById(R.id.btn_close_photo);
        btnCloseVideo       = (ImageButton) rootView.findViewById(R.id.btn_close_video);
        ivSelectedPhoto     = (ImageView) rootView.findViewById(R.id.photo_selected);
        ivSelectedVideo     = (ImageView) rootView.findViewById(R.id.video_selected);
        etContent           = (EditText) rootView.findViewById(R.id.et_content);
        btnBack             = (RelativeLayout)rootView.findViewById(R.id.btn_back);
        btnCancel           = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
        txt_btn_suivant     = (TextView)rootView.findViewById(R.id.txt_btn_suivant);
        rlInsertButtonPhoto = (RelativeLayout) rootView.findViewById(R.id.btn_insert_photo);
        rlInsertButtonVideo = (RelativeLayout) rootView.findViewById(R.id.btn_insert_video);
        rlInsertButtonDocument = (RelativeLayout) rootView.findViewById(R.id.btn_insert_document);

        all_button     =  (LinearLayout) rootView.findViewById(R.id.all_button);
        rl_document_value    =  (RelativeLayout) rootView.findViewById(R.id.rl_document_value);
        rl_photo_value    =  (RelativeLayout) rootView.findViewById(R.id.rl_photo_value);
        document_name = (TextView) rootView.findViewById(R.id.document_name);
        rl_delete = (RelativeLayout) rootView.findViewById(R.id.rl_delete);

        lsPhotos = (ExpandableHeightListView) rootView.findViewById(R.id.lst_photo);
        cancel = (RelativeLayout) rootView.findViewById(R.id.cancel);
        next = (RelativeLayout) rootView.findViewById(R.id.next);
        tvNext = (TextView) rootView.findViewById(R.id.tv_next);
        tvCancel = (TextView) rootView.findViewById(R.id.tv_cancel);
        tvInsert = (TextView) rootView.findViewById(R.id.tv_add_photo);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.title);

        // The list is switched to its expanded mode before the adapter is attached.
        lsPhotos.setExpanded(true);
        all_button.setVisibility(View.VISIBLE);
        rl_document_value.setVisibility(View.GONE);

        // The adapter starts with this same list; removePhotos later edits it and refills the
        // adapter from it.
        listPhotos = new ArrayList<>();
        adapter = new PhotoAdapter(mActivity, listPhotos);
        lsPhotos.setAdapter(adapter);


        // Person ids are cleared every time the view is built, whatever the origin.
        PreferenceUtils.saveString("publication_person_ids","",mActivity);
        // Clears the stored person ids, then the hunt and/or group id lists depending on the
        // origin code.
        if(from == ADD_VIDEO || from == NPConstants.FROM_GROUP_MAP || from == ADD_GEO || from == NPConstants.FROM_CHASSE_MAP || from == NPConstants.FROM_MAP_LIVE ){
            // For example, from == ADD_GEO clears only the group ids and keeps the hunt ids, while
            // the default ADD_PHOTO origin falls to the else branch and clears both lists.
            if(from == ADD_VIDEO || from == NPConstants.FROM_GROUP_MAP){
                PreferenceUtils.saveString("publication_hunt_ids", "", mActivity);
            }else if(from == ADD_GEO || from == NPConstants.FROM_CHASSE_MAP || from == NPConstants.FROM_MAP_LIVE){
                PreferenceUtils.saveString("publication_group_ids", "", mActivity);
            }
        }else{
            PreferenceUtils.saveString("publication_group_ids","",mActivity);
            PreferenceUtils.saveString("publication_hunt_ids","",mActivity);
        }
        // setupViews is run before the typefaces and listeners below are applied to the views it
        // receives.
        setupViews(rootView, true);

        // The condensed font is loaded from assets only once, when the shared field is still null,
        // and reused after that.
        if (roboto_condensed == null) {
            roboto_condensed = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Condensed.ttf");
        }
        tvNext.setTypeface(roboto_condensed);
        tvCancel.setTypeface(roboto_condensed);
        tvInsert.setTypeface(roboto_condensed);
        txtPublier.setTypeface(helevita_bold);
        tvTitle.setTypeface(helevita_bold);
        btnSuivant.setSelected(true);

        btnSuivant.setOnClickListener(this);
        btnInsertPhoto.setOnClickListener(this);
        btnInsertVideo.setOnClickListener(this);
        btnInsertDocument.setOnClickListener(this);
        btnCloseVideo.setOnClickListener(this);
        btnClosePhoto.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        next.setOnClickListener(this);
        cancel.setOnClickListener(this);

        rlVideoSelected.setVisibility(View.GONE);
        rlPhotoSelected.setVisibility(View.GONE);
        rlPhoto.setVisibility(View.VISIBLE);
        rlVideo.setVisibility(View.VISIBLE);

        Logger.i(TAG,"from = "+from);

        // Used for gallery picks that resolve to a remote or unknown path: the loaded bitmap is
        // saved as a JPEG in an app-named folder on external storage, and that local copy becomes
        // selectedMediaPath and the preview source.
        target = new Target(){
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Any failure while writing is only printed, so no preview appears and isHasMedia
                // stays false.
                try{
                    File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),getString(R.string.app_name));
                    if (!mediaStorageDir.isDirectory())
                    {
                        mediaStorageDir.mkdir();
                    }
                    String imageFileName = RegisterActivity.getFileName();

                    imageFile = new File(mediaStorageDir, imageFileName);
                    // Updating the path before displayPhoto(true) makes the preview and photoUrl
                    // point at the saved copy, not the remote source.
                    selectedMediaPath = imageFile.getAbsolutePath();

                    ByteArrayOutputStream bos=new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] bitmapdata=bos.toByteArray();

                    FileOutputStream fos=new FileOutputStream(imageFile);
                    fos.write(bitmapdata);
                    fos.close();


                    // ShowExif runs on the newly written file and only changes the coordinates
                    // when all four GPS tags are found there.
                    ExifInterface sourceFileExifInterface = new ExifInterface(selectedMediaPath);
                    ShowExif(sourceFileExifInterface);

                    displayPhoto(true);
                }catch(Exception e){

                    e.printStackTrace();
                }

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {}

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };

        // In edit mode the form is filled from the publication and the next button reads "valider"
        // in upper case for the device locale; otherwise the origin is recorded in the application
        // and an automatic capture may start.
        if(publication != null) {
            displayData();
            txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
        }else{
            ((NaturapassApplication)mActivity.getApplicationContext()).setShowAlertExist(from);
            // Zero means no automatic action, and any code other than ADD_PHOTO or ADD_VIDEO falls
            // through the switch without effect.
            if(add_param>0){
                switch (add_param){
                    case ADD_PHOTO:
                        addPhoto();
                        break;
                    case ADD_VIDEO:
                        addVideo();
                        break;
                }
            }
        }

        return rootView;
    }

    @Override
    public void addPhoto() {
        super.addPhoto();
        if(this.checkPermission(mActivity,Manifest.permission.READ_EXTERNAL_STORAGE) && this.checkPermission(mActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            imageFile = CommonMethods.getOutputMediaFile();
            selectedMediaPath = imageFile.getAbsolutePath();

            mImageCaptureUri = CommonMethods.getUriFromFile(mActivity,imageFile);

            // The geolocation notice is shown once: its OK button stores 1, so later calls skip
            // the dialog and open the camera directly.
            if(PreferenceUtils.getInt("show_geotag_enable_offer", 0, mActivity) == 0) {
                AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
                ad.setTitle(this.getResources().getString(R.string.active_geolocalize_title));
                ad.setMessage(this.getResources().getString(R.string.active_geolocalize_text));
                // Not cancelable, so the only way on is OK, which records the flag and launches
                // the camera.
                ad.setCancelable(false);
                ad.setPositiveButton(this.getResources().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        PreferenceUtils.saveInt("show_geotag_enable_offer", 1, mActivity);
                        try {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

                            startActivityForResult(intent, 1889);
                        } catch (SecurityException e) {
                            // A SecurityException from starting the camera leads to a camera
                            // permission request with code 1003; the capture itself is not retried
                            // here.
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, 1003);
                        }
                    }
                });

                AlertDialog alertDialog = ad.create();
                alertDialog.show();
            } else {
                try {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

                    startActivityForResult(intent, 1889);
                } catch (SecurityException e) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, 1003);
                }
            }
        }else{
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        }
    }

    @Override
    public void addVideo() {
        super.addVideo();
        if(this.checkPermission(mActivity,Manifest.permission.READ_EXTERNAL_STORAGE) && this.checkPermission(mActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            imageFile = CommonMethods.getVideoOutputMediaFile();
            selectedMediaPath = imageFile.getAbsolutePath();

            try {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,  CommonMethods.getUriFromFile(mActivity,imageFile));

                startActivityForResult(intent, 2000);
            } catch (SecurityException e) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, 1003);
            }
        }else{
            // Missing storage permissions are requested here with code 1003 and no recording
            // starts in this call.
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
        }

    }

    /**
     * Fills the form from the edited publication; stored media paths are previewed with isLocal
     * false, so they are resolved against the web service's base image URL.
     */
    private void displayData() {
        etContent.setText(publication.getContent());
        selectedMediaPath = publication.getMediaPath();
        if(!TextUtils.isEmpty(publication.getMediaType())) {

            // "101" previews a video and "100" a photo; any other or empty type shows both media
            // buttons in their disabled look.
            if(publication.getMediaType().equals("101")) {
                displayVideo(false);
            } else if(publication.getMediaType().equals("100")) {
                displayPhoto(false);
            } else {
                enablePhotoButton(false);
                enableVideoButton(false);
            }

        } else {
            enablePhotoButton(false);
            enableVideoButton(false);
        }

    }

    @Override
    public void onClick(View v) {

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (v.getId()) {
            // Removing the photo only works for a new post; in edit mode the attached photo stays.
            // Clearing photoUrl and selectedMediaPath keeps the draft from picking up the removed
            // file, and resetting isHasMedia lets the insert buttons work again.
            case R.id.btn_close_photo:
                if(publication==null){
                    rlPhotoSelected.setVisibility(View.GONE);
                    rlPhoto.setVisibility(View.VISIBLE);
                    ivSelectedPhoto.setBackgroundResource(0);
                    ivSelectedPhoto.setImageDrawable(null);
                    ivSelectedPhoto.destroyDrawingCache();
                    photoUrl = null;
                    selectedMediaPath = null;
                    isHasMedia = false;
                }

                break;
            case R.id.insert_photo:
                // Insertion is blocked both while media is attached and whenever an existing
                // publication is being edited.
                if(!isHasMedia) {
                    if(publication==null) {
                        showDialogToSelectMedia(true);
                    }
                }
                break;
            case R.id.insert_video:
                if (!isHasMedia) {
                    if(publication==null) {
                        showDialogToSelectMedia(false);
                    }
                }

                break;
            case R.id.insert_document:
                // add is used instead of replace, so this fragment stays in the container with its
                // typed text and selected media while the document picker is on top.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.add(R.id.content_frame, SelectDocumentFragment.getInstance(document), "SelectDocumentFragment").commit();
                break;
            case R.id.next: {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is closed before leaving so it does not stay open over the next
                // screen.
                if(imm.isAcceptingText()){ // verify if the soft keyboard is open
                    imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
                }

                FragmentTransaction ft = mActivity.getSupportFragmentManager()
                        .beginTransaction();
                ft.addToBackStack(null);
                if(publication == null) {
                    // Writes the current photo into the shared draft publication before the next
                    // screen reads it; a new draft is built when the application holds none.
                    updatePublicationEntry();
                    // The summary screen is added on top of this one, so back returns here with
                    // the current input kept.
                    ft.add(R.id.content_frame, ResumeSignalFragment.newInstance(), "ResumeSignalFragment").commit();
                    // The group and hunt cache is prefetched in the background only when a
                    // connection exists; offline, the summary screen is shown without it.
                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.GROUP_HUNT, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {

                        // In edit mode only a photo path sets the media type; without photoUrl the
                        // type is cleared before the update is sent.
                        if(!TextUtils.isEmpty(photoUrl)) {
                            publication.setMediaType("100");
                            publication.setMediaPath(photoUrl);
                        } else {
                            publication.setMediaType(null);
                        }

                        // The update is sent as TYPE_CONTENT; on success a confirmation alert
                        // appears and its callback unwinds the navigation, while on failure
                        // nothing happens here.
                        UpdatePublicationDoInBackground task = new UpdatePublicationDoInBackground(mActivity, publication, new UpdatePublicationDoInBackground.UpdateListener() {
                            @Override
                            public void finish(boolean isSuccess, Publications post) {
                                if (isSuccess) {

                                    showAlertEditPublication(new AlertListener() {
                                        @Override
                                        public void finish(boolean isSuccess) {
                                            // Pops every entry from the EditListFragment index up
                                            // to the top: with getIndex returning 2 and a count of
                                            // 5, i takes 4, 3 and 2, giving three pops and leaving
                                            // two entries.
                                            int mpos = getIndex("EditListFragment");
                                            int mCount = mActivity.getSupportFragmentManager().getBackStackEntryCount();

                                            FragmentManager fm = mActivity.getSupportFragmentManager();

                                            for (int i = mCount - 1; i >= mpos; i--) {
                                                fm.popBackStack();
                                            }
                                            ((NaturapassApplication)mActivity.getApplicationContext()).setShowAlertExist(-1);
                                            ((NaturapassApplication)mActivity.getApplicationContext()).setmEditPublications(null);
                                            ((NaturapassApplication)mActivity.getApplicationContext()).setPublications(null);
                                        }
                                    });

                                }
                            }
                        }, UpdatePublicationDoInBackground.TYPE_CONTENT);

                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;}
            // Cancel goes through onBackPress so the application-wide draft state is cleared just
            // as with the back key.
            case R.id.cancel:
                onBackPress();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPress() {
        super.onBackPress();
        ((NaturapassApplication)mActivity.getApplicationContext()).setShowAlertExist(-1);
        ((NaturapassApplication)mActivity.getApplicationContext()).setmEditPublications(null);
        ((NaturapassApplication)mActivity.getApplicationContext()).setPublications(null);
    }

    /**
     * Offers camera, gallery or close in a titleless dialog; item positions 0, 1 and 2 are matched
     * to those actions, so the string arrays must keep that order. The isAdded check returns early
     * because getResources needs the fragment attached to its activity.
     */
    public void showDialogToSelectMedia(final boolean isPhoto) {
        if (!this.isAdded())
            return;
        final Dialog dialog = new Dialog(mActivity);
        Window window = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);
        ListView listView = (ListView) dialog.findViewById(R.id.listview);
        if (isPhoto) {
            String[] data = getResources().getStringArray(R.array.alert_post_photo_dropdown);
            listView.setAdapter(new DialogListAdapter(new ArrayList<>(Arrays.asList(data))));
        } else {
            String[] data = getResources().getStringArray(R.array.alert_post_video_dropdown);
            listView.setAdapter(new DialogListAdapter(new ArrayList<>(Arrays.asList(data))));
        }
        dialog.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (isPhoto) {
                    if (position == 0) {
                        dialog.cancel();
                        addPhoto();
                    } else if (position == 1) {
                        // Gallery photos use request code 2889 and gallery videos 3000, which
                        // onActivityResult tells apart.
                        addFromGallery("image/*", 2889);
                        dialog.cancel();

                    } else if (position == 2) {
                        dialog.cancel();
                    }
                } else {
                    if (position == 0) {
                        addVideo();
                        dialog.cancel();
                    } else if (position == 1) {
                        addFromGallery("video/*", 3000);
                        dialog.cancel();
                    } else if (position == 2) {
                        dialog.cancel();
                    }
                }
            }
        });
    }

    @Override
    public void addFromGallery(String type,int requestCode) {
        super.addFromGallery(type,requestCode);
        if(this.checkPermission(mActivity,Manifest.permission.READ_EXTERNAL_STORAGE) && this.checkPermission(mActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(type);
            startActivityForResult(intent, requestCode);
        }else{
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode == 2889 ? 1006 : 1002);
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        /**
         * Photo captured with the camera
         */
        if (requestCode == 1889 && resultCode != Activity.RESULT_CANCELED) {
            try {
                // After recreation only the path is restored, so the File is rebuilt from it
                // before it is deleted and rewritten below.
                if(imageFile == null && selectedMediaPath != null) {
                    imageFile = new File(selectedMediaPath);
                }

                // The capture is decoded through CommonMethods, turned upright using the EXIF
                // orientation, then written back to the same path.
                Bitmap mutablebitmap = CommonMethods.decodeSampledBitmapFromFile(selectedMediaPath, 600, 600);
                Matrix matrix = new Matrix();

                ExifInterface sourceFileExifInterface = new ExifInterface(selectedMediaPath);
                ShowExif(sourceFileExifInterface);
                // -1 is returned when the tag is missing; that value, and mirrored orientations,
                // match no branch and leave the matrix unrotated.
                int orientation = sourceFileExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);


                if(orientation == ExifInterface.ORIENTATION_NORMAL) {
                    Logger.d("ORIENTATION-->", "Normal");
                } else if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    Logger.d("ORIENTATION-->", "Rotate 90");
                    matrix.postRotate(90);
                } else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Logger.d("ORIENTATION-->", "Rotate 180");
                    matrix.postRotate(180);
                } else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Logger.d("ORIENTATION-->", "Rotate 270");
                    matrix.postRotate(270);
                }

                // createBitmap applies the matrix; for a 90 or 270 degree rotation width and
                // height swap, so an 800x600 bitmap comes out 600x800.
                mutablebitmap = Bitmap.createBitmap(mutablebitmap, 0, 0, mutablebitmap.getWidth(), mutablebitmap.getHeight(), matrix, false);


                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                mutablebitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                // Writing a Bitmap as JPEG stores no EXIF tags, which is why the GPS tags are read
                // from the source interface before the file is replaced and then copied onto the
                // new file.
                imageFile.delete();
                imageFile = new File(selectedMediaPath);

                byte[] bitmapdata = bos.toByteArray();

                FileOutputStream fos=new FileOutputStream(imageFile);
                Logger.d(TAG, "CAMERA_PHOTO_REQUEST >> " + selectedMediaPath);
                fos.write(bitmapdata);
                fos.close();

                ExifInterface newExifInterface = new ExifInterface(selectedMediaPath);
                // Tags are copied only when all four are present, since a coordinate without its
                // N/S or E/W reference cannot be signed.
                if (sourceFileExifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null
                        && sourceFileExifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null
                        && sourceFileExifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null
                        && sourceFileExifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null) {

                    newExifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, sourceFileExifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
                    newExifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, sourceFileExifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
                    newExifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, sourceFileExifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
                    newExifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, sourceFileExifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                    newExifInterface.saveAttributes();
                }
                // Reading the rewritten file again refreshes the stored coordinates from the
                // copied tags.
                ShowExif(newExifInterface);


                // The preview appears only when the size check passes; otherwise the file stays on
                // disk but photoUrl and isHasMedia are unchanged.
                boolean isAllowSize = CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath);
                if(isAllowSize)	displayPhoto(true);

            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
        /**
         * Photo chosen from the gallery
         */
        if (requestCode == 2889 && resultCode != Activity.RESULT_CANCELED) {
            try {
                // The picked URI is turned into a file path; a local path is read directly, while
                // an http or https path, or no path at all, is downloaded through Picasso into
                // target, which saves a local copy first.
                Uri uri = data.getData();

                selectedMediaPath = CommonMethods.getPath(uri, mActivity);

                Logger.d(TAG, "GALLERY_PHOTO_REQUEST >> "+selectedMediaPath);

                // Only local files can be read for EXIF data
                if (selectedMediaPath != null && !selectedMediaPath.startsWith("http:/") && !selectedMediaPath.startsWith("https:/")) {
                    ShowExif(new ExifInterface(selectedMediaPath));
                }

                Logger.d("uri", "" + selectedMediaPath);
                // Remote paths have no readable local file, so the image is fetched from the URI
                // and handled by target's onBitmapLoaded.
                if(selectedMediaPath!=null && (selectedMediaPath.startsWith("http:/") || selectedMediaPath.startsWith("https:/"))) {
                    Picasso.get()
                            .load(uri)
                            .placeholder(ContextCompat.getDrawable(mActivity, R.drawable.tick_dummy))
                            .error(ContextCompat.getDrawable(mActivity, R.drawable.tick_dummy))
                            .noFade()
                            .into(target);
                } else if (selectedMediaPath!=null && !selectedMediaPath.startsWith("http:/")  && !selectedMediaPath.startsWith("https:/")) {
                    boolean isAllowSize = CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath);
                    if(isAllowSize) displayPhoto(true);
                } else if(selectedMediaPath==null) {
                    Picasso.get()
                            .load(uri)
                            .placeholder(ContextCompat.getDrawable(mActivity, R.drawable.tick_dummy))
                            .error(ContextCompat.getDrawable(mActivity, R.drawable.tick_dummy))
                            .noFade()
                            .into(target);
                }
            } catch (Exception e) {

                Logger.e(TAG, "Exception", e);
            }
        }
        /**
         * Video captured with the camera
         */
        if (requestCode == 2000 && resultCode != Activity.RESULT_CANCELED) {
            // The path was set in addVideo before recording started; a null path here leads to the
            // failure toast.
            try {
                Logger.i("selectedMediaPath",""+selectedMediaPath);
                if(selectedMediaPath!=null) {
                    boolean isAllowSize = CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath);
                    if(isAllowSize) displayVideo(true);
                } else {
                    Toast.makeText(mActivity, R.string.failed_to_capture_video, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Logger.e(TAG, "Exception", e);
            }
        }
        if ( requestCode == 3000 && resultCode != Activity.RESULT_CANCELED ) {
            try {

                // Gallery videos follow the same route as gallery photos with a local path: path
                // lookup, coordinate reading, size check, then the video preview.
                Uri uri = data.getData();

                selectedMediaPath = CommonMethods.getPath(uri, mActivity);

                ShowExif(new ExifInterface(selectedMediaPath));

                Logger.d("uri",""+selectedMediaPath);

                boolean isAllowSize = CommonMethods.checkMediaSizeBeforeUpload(mActivity, selectedMediaPath);
                if(isAllowSize) displayVideo(true);


            } catch (Exception e) {
                Logger.e(TAG,"Exception", e);
            }
        }
    }

    /**
     * Only when latitude, longitude and both reference tags are all present are they converted; a
     * reference other than "N" or "E" negates the value, so "33/1,30/1,0/1" with reference "S"
     * gives "-33.5". Existing coordinates are replaced only by non-empty results, so a file
     * without GPS tags keeps the previous ones.
     */
    private void ShowExif(ExifInterface exif) {

        String latitudeStr	= getTagString(ExifInterface.TAG_GPS_LATITUDE, exif);
        String longitudeStr	= getTagString(ExifInterface.TAG_GPS_LONGITUDE, exif);
        String latitudeRef	= getTagString(ExifInterface.TAG_GPS_LATITUDE_REF, exif);
        String longitudeRef	= getTagString(ExifInterface.TAG_GPS_LONGITUDE_REF, exif);

        Logger.d(TAG,"ShowExif >>  latitude = "+latitudeStr+" longitude = "+longitudeStr);
        String latitude	= null;
        String longitude = null;
        if(latitudeStr != null
                && latitudeRef != null
                && longitudeStr != null
                && longitudeRef != null) {
            if(latitudeRef.equals("N")){
                latitude = Float.toString((convertToDegree(latitudeStr)));
            } else {
                latitude = Float.toString(0 - ((convertToDegree(latitudeStr)) ));
            }

            if(longitudeRef.equals("E")){
                longitude = Float.toString(convertToDegree(longitudeStr));
            } else {
                longitude = Float.toString(0 - ((convertToDegree(longitudeStr)) ));
            }
        }


        if(!TextUtils.isEmpty(latitude)) {
            metaDataLatitude = latitude;
        }

        if(!TextUtils.isEmpty(longitude)) {
            metaDataLongitude   = longitude;
        }
    }

    /**
     * Converts the EXIF degrees, minutes, seconds form, three comma-separated rationals, to
     * decimal degrees: "48/1,51/1,2400/100" gives 48 + 51/60 + 24/3600 = 48.856667. Input lacking
     * three parts or a slash in each throws, and the callers' try blocks catch it; a zero
     * denominator yields an infinite or NaN double instead of an exception.
     */
    private Float convertToDegree(String stringDMS){
        Float result = null;
        String[] DMS = stringDMS.split(",", 3);

        String[] stringD = DMS[0].split("/", 2);
        Double D0 = new Double(stringD[0]);
        Double D1 = new Double(stringD[1]);
        Double FloatD = D0/D1;

        String[] stringM = DMS[1].split("/", 2);
        Double M0 = new Double(stringM[0]);
        Double M1 = new Double(stringM[1]);
        Double FloatM = M0/M1;

        String[] stringS = DMS[2].split("/", 2);
        Double S0 = new Double(stringS[0]);
        Double S1 = new Double(stringS[1]);
        Double FloatS = S0/S1;

        result = new Float(FloatD + (FloatM/60) + (FloatS/3600));

        return result;
    }


    /**
     * ExifInterface returns null for a tag that is absent, which ShowExif relies on to skip
     * incomplete GPS data.
     */
    private String getTagString(String tag, ExifInterface exif) {
        return exif.getAttribute(tag);
    }


    /**
     * photoUrl is set at once, but the layout switch, the isHasMedia flag and the disabling of the
     * video button happen only when the loader reports completion. A local path "/sdcard/a.jpg" is
     * loaded as file_path plus that path; a stored path is appended to the web service's base
     * image URL.
     */
    private void displayPhoto(boolean isLocal) {
        photoUrl = selectedMediaPath;
        String source = isLocal ? file_path + photoUrl : BaseWebService.getBaseImageUrl() + photoUrl;
        imageLoader.displayImage(source, ivSelectedPhoto, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);

                rlPhoto.setVisibility(View.GONE);
                rlPhotoSelected.setVisibility(View.VISIBLE);
                videoUrl = null;
                isHasMedia = true;
                enableVideoButton(false);

            }
        });

    }
    /**
     * Display new video file
     * @param isLocal
     */
    private void displayVideo(boolean isLocal) {
        // Mirrors displayPhoto for the video preview, clearing photoUrl and disabling the photo
        // button once loading completes.
        videoUrl = selectedMediaPath;
        String source = isLocal ? file_path + videoUrl : BaseWebService.getBaseImageUrl() + videoUrl;

        imageLoader.displayImage(source, ivSelectedVideo, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                rlVideo.setVisibility(View.GONE);
                rlVideoSelected.setVisibility(View.VISIBLE);

                isHasMedia = true;
                photoUrl = null;
                enablePhotoButton(false);
            }
        });


    }

    /**
     * Builds a new draft from the current state and stores it in the application: a non-empty
     * photoUrl gives media type "100" with that path, anything else a null type, and each
     * coordinate is set only when non-empty.
     */
    private Publications createPublicationEntry() {
        Publications entry = new Publications();
        if(!TextUtils.isEmpty(photoUrl)) {
            entry.setMediaType("100");
            entry.setMediaPath(photoUrl);
        } else {
            entry.setMediaType(null);
        }

        if(!TextUtils.isEmpty(metaDataLatitude)) {
            entry.setLati(metaDataLatitude);
        }
        if(!TextUtils.isEmpty(metaDataLongitude)) {
            entry.setLongi(metaDataLongitude);
        }

        ((NaturapassApplication)mActivity.getApplicationContext()).setPublications(entry);

        return entry;
    }

    /**
     * Changes the draft held by the application in place, or builds a new one when none is held.
     */
    private void updatePublicationEntry(){
        // An existing draft only has its media fields changed; coordinates already stored in it
        // are kept as they were.
        Publications entry = ((NaturapassApplication)mActivity.getApplicationContext()).getPublications();
        if(entry == null) {
            createPublicationEntry();
            return;
        }
        if(!TextUtils.isEmpty(photoUrl)) {
            entry.setMediaType("100");
            entry.setMediaPath(photoUrl);
        } else {
            entry.setMediaType(null);
        }

        ((NaturapassApplication)mActivity.getApplicationContext()).setPublications(entry);
    }

    /**
     * Disabling marks the icon as selected, so the drawable's selected state is the disabled look;
     * unlike the video and document variants, no colours change here.
     */
    private void enablePhotoButton(boolean isEnable) {
        icPhoto.setSelected(!isEnable);
    }

    /**
     * Besides the icon state, the button background and label switch between the green and gray
     * colours.
     */
    private void enableVideoButton(boolean isEnable) {
        icVideo.setSelected(!isEnable);
        rlInsertButtonVideo.setBackgroundColor(ContextCompat.getColor(mActivity, isEnable ? R.color.mur_green: R.color.mur_gray));
        tvVideo.setTextColor(isEnable ? mActivity.getResources().getColor(R.color.mur_green): mActivity.getResources().getColor(R.color.mur_gray));
    }

    private void enableDocumentButton(boolean isEnable) {
        icDocument.setSelected(!isEnable);
        rlInsertButtonDocument.setBackgroundColor(ContextCompat.getColor(mActivity, isEnable ? R.color.mur_green : R.color.mur_gray));
        tvDocument.setTextColor(isEnable ? mActivity.getResources().getColor(R.color.mur_green) : mActivity.getResources().getColor(R.color.mur_gray));
    }

    /**
     * Simple string adapter for the media choice dialog; a row is inflated for each call with no
     * view reuse.
     */
    private class DialogListAdapter extends BaseAdapter{

        private final ArrayList<String> data;

        public DialogListAdapter(ArrayList<String> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = mActivity.getLayoutInflater().inflate(R.layout.alert_list_row, parent, false);
            TextView tv = (TextView)v.findViewById(R.id.spinnerText);
            tv.setTypeface(helevita_regular);
            tv.setText(data.get(position));
            return tv;
        }
    }

    /**
     * When the touch falls outside the text field according to Utils.outSite, the keyboard is
     * hidden and the field loses focus, so tapping elsewhere dismisses typing.
     */
    public void dispatchTouchEvent(MotionEvent ev) {
        if (Utils.outSite(ev, etContent)) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (etContent != null) {
                imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
                etContent.clearFocus();
            }
        }
    }

    /**
     * Removes from the shared list, then refill gives the adapter a fresh copy so its count and
     * rows match.
     */
    public void removePhotos(int pos){
        listPhotos.remove(pos);
        adapter.refill(listPhotos);
    }

    /**
     * -1 is passed as the row resource because getView inflates photo_item itself; values is kept
     * separately so refill can swap it.
     */
    public class PhotoAdapter extends ArrayAdapter<WeaponAlbum> {

        private Context                    context;
        private ArrayList<WeaponAlbum>    values;

        public PhotoAdapter(Context context, ArrayList<WeaponAlbum> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        /**
         * Copies the argument, so changes made to the caller's list later are not seen until the
         * next refill.
         */
        public void refill(ArrayList<WeaponAlbum> time){
            values = new ArrayList<>(time);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            View rowView = null;
            // New rows are inflated with a holder stored in the tag; recycled rows reuse that
            // holder to avoid repeated lookups.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.photo_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) rowView.findViewById(R.id.title);
                viewHolder.rlDetele = (RelativeLayout) rowView.findViewById(R.id.rl_delete);
                rowView.setTag(viewHolder);
            } else {
                rowView = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }

            WeaponAlbum s = values.get(position);
            // A null item returns the row untouched, so a recycled row keeps whatever text it
            // showed before.
            if (s == null)
                return rowView;
            // Numbers are one-based and padded to two digits below ten: position 0 shows "01. ",
            // position 9 shows "10. ".
            String value = (position + 1) + ". ";

            if (position < 9) {
                value = "0" + value;
            }

            viewHolder.title.setText(value + s.title);

            // The listener is set again on every bind so it captures the position of the current
            // item rather than of the row's earlier use.
            viewHolder.rlDetele.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    removePhotos(position);

                    // refill has already replaced values by then, so this size reflects the
                    // removal; an empty list brings back the insert buttons and hides the photo
                    // row.
                    if(values.size() == 0){
                        all_button.setVisibility(View.VISIBLE);
                        rl_photo_value.setVisibility(View.GONE);
                    }

                }
            });

            return rowView;
        }

        /**
         * Holds the two child views of a photo row so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView title;
            RelativeLayout rlDetele;
        }
    }
}
