/*
 * Collects the first step of a hunt form: name, description, a start and end date-time, and an
 * optional photo. New entries are handed on in a Bundle to CreateChasseFragmentStep1_1. When a
 * "chasseObject" argument is present, the form is pre-filled and a background task uploads the
 * photo, PUTs the entry to the lounges endpoint, refreshes local caches and then leaves the
 * screen. Each date picker chains into a time picker that writes "dd-MM-yyyy HH:mm" text.
 * TextWatchers on the name and both dates set the continue button's selected state, which onClick
 * uses as its gate. The start/end parts, the photo path and the photo flag are shared between the
 * pickers, the result handler and the network task.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shared fields mActivity, loungeObject, loungeID, isUpdateChasse, imageLoader and
 * roboto_condensed come from the base fragment; this class reads and assigns them directly.
 */
public class CreateChasseFragmentStep1 extends CreateChasseBaseFragment implements OnClickListener {

    /*********** Edittext ***********/
    private EditText chasse_name_tv;
    private EditText chasse_desc_tv;

    /*********** TextView ***********/
    private TextView meet_date_tv;
    private TextView fin_date_tv;
    private TextView publier_tv;
    private TextView etape_one_tv;

    private LinearLayout date_debut_layout;
    private LinearLayout date_fin_layout;
    private LinearLayout imageLayout;

    private RoundedImageView groupImage;
    private RelativeLayout rl_photo_selected;
    private RelativeLayout layout_publier;
    private LinearLayout rl_photo;

    private View bg_transparent;

    /*********** Variables ***********/
    private final String TAG = CreateChasseFragmentStep1.class.getName();
    /**
     * Absolute path of the captured or picked photo. It starts empty, is set to null when the user
     * removes the photo, is forwarded as "photo" to step 2, and is uploaded on edit only while the
     * photo flag is also true.
     */
    private String sdcardfile = "";

    /**
     * Camera output file; its path is mirrored in sdcardfile so the result handler can rebuild it
     * when this field is null.
     */
    private File imageFile;
    private File myFile = null;

    /**
     * URI passed to the camera as EXTRA_OUTPUT; the camera writes the image there and returns no
     * path of its own.
     */
    private Uri mImageCaptureUri;
    private Bitmap myBitMap = null;

    /**
     * Start date parts in picker units: month is zero-based, as with Calendar.MONTH, and the hour
     * is 0 to 23.
     */
    private int mSYear;
    private int mSMonth;
    private int mSDay;
    private int mSHour;
    private int mSMinute;
    /**
     * End date parts. mEYear <= 0 means no end has been seeded yet, so the end picker falls back
     * to the calendar.
     */
    private int mEYear;
    private int mEMonth;
    private int mEDay;
    private int mEHour;
    private int mEMinute;
    /**
     * Guard for onDateSet: the time dialog opens only while this is even. It is reset to 0 each
     * time a picker opens and incremented after the first call, so a repeated onDateSet for the
     * same dialog opens no second time picker.
     */
    private int noofTime;
    /**
     * Epoch millis of the stored start and end, filled by updateChasseInfo and used to seed the
     * pickers in edit mode.
     */
    private long mDateTime;
    private long mEndDateTime;

    /**
     * Request codes that onActivityResult matches to tell a camera result from a gallery result.
     */
    private static final int CAMERA_PHOTO_REQUEST = 1889;
    private static final int GALLERY_PHOTO_REQUEST = 1890;

    /**
     * Set once a camera or gallery result arrives. Removing the photo leaves it set but nulls
     * sdcardfile, and TextUtils.isEmpty(null) is true, so no upload happens.
     */
    boolean photo = false;
    private boolean slidingVisible = false;

    /**
     * Origin code passed through to step 2 under "from"; it defaults to FROM_GROUP when the
     * argument is missing.
     */
    private int from = NPConstants.FROM_GROUP;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resize mode shrinks the window for the soft keyboard instead of panning, so the form's
        // fields can be scrolled above it.
        this.mActivity.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_chasse_step1_layout, container, false);
        // The listener reads layout_publier only when a layout pass runs, which happens after this
        // method has assigned it below.
        setListenerToRootView();
        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(102);
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentLocation(null);

        bg_transparent = rootView.findViewById(R.id.bg_transparent);
        bg_transparent.setVisibility(View.GONE);
        chasse_name_tv = (EditText) rootView.findViewById(R.id.lounge_name_tv);
        chasse_desc_tv = (EditText) rootView.findViewById(R.id.lounge_desc_tv);

        meet_date_tv = (TextView) rootView.findViewById(R.id.meet_date_tv);
        fin_date_tv = (TextView) rootView.findViewById(R.id.fin_date_tv);

        publier_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        TextView help_tv = (TextView) rootView.findViewById(R.id.help_tv);
        etape_one_tv = (TextView) rootView.findViewById(R.id.etape_one_tv);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        imageLayout = (LinearLayout) rootView.findViewById(R.id.insert_photo);
        rl_photo = (LinearLayout) rootView.findViewById(R.id.rl_photo);
        date_debut_layout = (LinearLayout) rootView.findViewById(R.id.date_debut_layout);
        date_fin_layout = (LinearLayout) rootView.findViewById(R.id.date_fin_layout);

        rl_photo_selected = (RelativeLayout) rootView.findViewById(R.id.rl_photo_selected);
        groupImage = (RoundedImageView) rootView.findViewById(R.id.group_image);
        ImageView closePhotoBtn = (ImageView) rootView.findViewById(R.id.btn_close_photo);

        layout_publier.setOnClickListener(this);

        // The continue button is selected only when the name and both date fields are non-blank
        // after trimming.
        chasse_name_tv.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (chasse_name_tv.getText().toString().trim().length() > 0 && meet_date_tv.getText().toString().trim().length() > 0 && fin_date_tv.getText().toString().trim().length() > 0) {
                    layout_publier.setSelected(true);
                } else {
                    layout_publier.setSelected(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        // Whenever the start text becomes non-empty, it is copied into the end field. This also
        // fires the end watcher, and the end starts equal to the start, which the order check in
        // onClick rejects until a later end is picked.
        meet_date_tv.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                String start = meet_date_tv.getText().toString().trim();
                if (!TextUtils.isEmpty(start)) {
                    // This runs twice per pick: once for the date-only text and once for the full
                    // date-time text from callTimeDialog.
                    fin_date_tv.setText(start);

                    if (chasse_name_tv.getText().toString().trim().length() > 0 && fin_date_tv.getText().toString().trim().length() > 0) {
                        layout_publier.setSelected(true);
                    } else {
                        layout_publier.setSelected(false);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        fin_date_tv.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (chasse_name_tv.getText().toString().trim().length() > 0 && meet_date_tv.getText().toString().trim().length() > 0 && fin_date_tv.getText().toString().trim().length() > 0) {
                    layout_publier.setSelected(true);
                } else {
                    layout_publier.setSelected(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });


        // The start picker opens on today, or on the stored start when editing. isUpdateChasse is
        // read at click time, after onCreateView has set it.
        date_debut_layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                if (isUpdateChasse) {
                    Date date = new Date();
                    date.setTime(mDateTime);
                    c.setTime(date);
                    Logger.e(TAG, "mDateTime = " + date.getTime());
                }
                mSYear = c.get(Calendar.YEAR);
                mSMonth = c.get(Calendar.MONTH);
                mSDay = c.get(Calendar.DAY_OF_MONTH);
                mSHour = c.get(Calendar.HOUR_OF_DAY);
                mSMinute = c.get(Calendar.MINUTE);
                noofTime = 0;

                // Launch Date Picker Dialog
                DatePickerDialog dpd = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // Choosing a start day also copies it into the end parts, so the end
                        // picker then opens on the same day.
                        if (noofTime % 2 == 0) {
                            mSYear = mEYear = year;
                            mSMonth = mEMonth = monthOfYear;
                            mSDay = mEDay = dayOfMonth;
                            callTimeDialog(year, monthOfYear, dayOfMonth, true);
                            noofTime++;
                        }
                    }
                }, mSYear, mSMonth, mSDay);
                // Earlier days cannot be chosen; the minimum is set one second before the current
                // instant so today stays selectable.
                dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                dpd.show();
            }
        });

        // The end picker opens on the end parts if they are set (for example, copied from a chosen
        // start); otherwise it uses the stored end when editing, or now.
        date_fin_layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                noofTime = 0;
                final Calendar c = Calendar.getInstance();
                if (isUpdateChasse) {
                    Date date = new Date();
                    date.setTime(mEndDateTime);
                    c.setTime(date);
                    Logger.e(TAG, "mEndDateTime = " + date.getTime());
                }
                // Here the hour and minute are seeded from the calendar, together with the date
                // parts. When the start was chosen first, they come from the start's time via
                // onTimeSet instead.
                if (mEYear <= 0) {
                    mEYear = c.get(Calendar.YEAR);
                    mEMonth = c.get(Calendar.MONTH);
                    mEDay = c.get(Calendar.DAY_OF_MONTH);
                    mEHour = c.get(Calendar.HOUR_OF_DAY);
                    mEMinute = c.get(Calendar.MINUTE);
                }

                // Launch Date Picker Dialog
                DatePickerDialog dpd = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        if (noofTime % 2 == 0) {
                            callTimeDialog(year, monthOfYear, dayOfMonth, false);
                            noofTime++;
                        }
                    }
                }, mEYear, mEMonth, mEDay);

                try {
                    // Days before the start day are blocked. If the start parts cannot be
                    // converted, the exception is swallowed and the picker opens with no minimum.
                    dpd.getDatePicker().setMinDate(DateUtils.getLocalTimeMillis(mSDay, mSMonth, mSYear, mSHour, mSMinute, false) - 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dpd.show();
            }
        });

        // Edit mode is chosen only when a "chasseObject" argument is present. loungeID is reset to
        // 0 so the header and the network task treat a missing object as a new entry.
        isUpdateChasse = false;
        if (getArguments() != null) {
            loungeObject = getArguments().getParcelable("chasseObject");
            from = getArguments().getInt("from", NPConstants.FROM_GROUP);
            loungeID = 0;

            if (loungeObject != null) {
                isUpdateChasse = true;
                // An existing entry already has all required fields, so the button starts selected
                // and is relabelled for validation.
                layout_publier.setSelected(true);
                publier_tv.setText(R.string.valider);
                loungeID = loungeObject.getLoungeId();
                updateChasseInfo();

            }
        }

        imageLayout.setOnClickListener(this);
        // Shows the empty photo slot again and drops the bitmap and path; the photo flag is left
        // as it was.
        closePhotoBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                rl_photo.setVisibility(View.VISIBLE);
                rl_photo_selected.setVisibility(View.GONE);
                myBitMap = null;
                sdcardfile = null;
            }
        });

        // The header is built for edit mode when an existing lounge id was loaded.
        handleHeaderBotton(rootView, loungeID > 0);

        setupViews(rootView, roboto_condensed);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.insert_photo:
                pickImageDialog();
                break;
            case R.id.btn_suivant:
                // An unselected button means a required field is blank, so the tap is ignored
                // without an alert.
                if (!layout_publier.isSelected()) {
                    break;
                }
                if (chasse_name_tv.getText().toString().trim().length() == 0 || meet_date_tv.getText().toString().trim().length() == 0 || fin_date_tv.getText().toString().trim().length() == 0) {
                    CommonMethods.showAlert(mActivity, getString(R.string.enter_all_fields));
                } else {
                    Logger.i("", meet_date_tv.getText().toString() + " " + ("endDate = " + fin_date_tv.getText().toString().trim()));
                    // Both texts are parsed with the picker's "dd-MM-yyyy HH:mm" pattern. The end
                    // must be strictly later, so equal start and end times are refused.
                    long mDate1 = DateUtils.dateTimeStringToLong("dd-MM-yyyy HH:mm", meet_date_tv.getText().toString().trim());
                    long mEndDate1 = DateUtils.dateTimeStringToLong("dd-MM-yyyy HH:mm", fin_date_tv.getText().toString().trim());
                    if (mEndDate1 <= mDate1) {
                        CommonMethods.showAlert(mActivity, getString(R.string.startdate_must_before_endate));
                        break;
                    }
                    // An edit saves at once over the network; a new entry moves on to the next
                    // form step instead.
                    if (isUpdateChasse) {
                        new PutLoungeDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showStep2();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Bottom-anchored, cancelable sheet with camera, gallery and cancel buttons; every choice
     * dismisses it.
     */
    public void pickImageDialog() {
        final DialogPlus dialog = DialogPlus.newDialog(mActivity).setContentHolder(new ViewHolder(R.layout.dialog_add_photo)).setCancelable(true).setGravity(Gravity.BOTTOM).create();
        dialog.show();

        View holderView = dialog.getHolderView();

        Button btn_slide_camera = (Button) holderView.findViewById(R.id.btn_slide_camera);
        Button btn_slide_gallery = (Button) holderView.findViewById(R.id.btn_slide_gallery);
        Button btn_slide_cancel = (Button) holderView.findViewById(R.id.btn_slide_cancel);
        btn_slide_camera.setTypeface(roboto_condensed);
        btn_slide_gallery.setTypeface(roboto_condensed);
        btn_slide_cancel.setTypeface(roboto_condensed);
        btn_slide_camera.setText(mActivity.getString(R.string.pick_post_camera));
        btn_slide_gallery.setText(mActivity.getString(R.string.pick_post_gallery));
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int id = view.getId();
                switch (id) {
                    case R.id.btn_slide_camera:
                        addPhoto();
                        dialog.dismiss();
                        break;
                    case R.id.btn_slide_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.btn_slide_gallery:
                        addFromGallery("image/*", GALLERY_PHOTO_REQUEST);
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
        btn_slide_cancel.setOnClickListener(listener);
        btn_slide_camera.setOnClickListener(listener);
        btn_slide_gallery.setOnClickListener(listener);
    }

    @Override
    public void addFromGallery(String type, int requestCode) {
        super.addFromGallery(type, requestCode);

        if (checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType(type);
            startActivityForResult(photoPickerIntent, requestCode);
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1006);
        }
    }

    @Override
    public void addPhoto() {
        super.addPhoto();

        if (checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            imageFile = CommonMethods.getOutputMediaFile();
            sdcardfile = imageFile.getAbsolutePath();
            mImageCaptureUri = CommonMethods.getUriFromFile(mActivity, imageFile);

            try {
                Intent intentPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intentPicture.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(intentPicture, CAMERA_PHOTO_REQUEST);
            } catch (SecurityException e) {
                ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.CAMERA}, 1002);
            }

        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The camera image is decoded near 600 by 600 and rotated upright from its EXIF
        // orientation. It is then re-encoded as JPEG at quality 100 over the same path, so the
        // file later uploaded is already upright. A 250 by 250 copy goes into the preview.
        if ((requestCode == CAMERA_PHOTO_REQUEST) && (resultCode == Activity.RESULT_OK)) {

            try {
                photo = true;

                // If the file field is null but the path survived, the file is rebuilt from the
                // path before it is deleted below.
                if (imageFile == null && sdcardfile != null) {
                    imageFile = new File(sdcardfile);
                }

                Matrix matrix = new Matrix();

                ExifInterface exif = new ExifInterface(sdcardfile);
                // A missing tag reads as -1. Like ORIENTATION_NORMAL and the flip values, it
                // leaves the matrix as identity, so no rotation is applied.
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

                myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600, 600);
                // Applies the rotation. For example, ROTATE_90 on a 600x450 decode yields a
                // 450x600 bitmap; false turns off filtering.
                myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, myBitMap.getWidth(), myBitMap.getHeight(), matrix, false);

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                // The original capture is deleted and the rotated JPEG is written under the same
                // path, so sdcardfile stays valid for step 2 and the upload.
                imageFile.delete();
                imageFile = new File(sdcardfile);
                byte[] bitmapdata = bytes.toByteArray();

                FileOutputStream fos = new FileOutputStream(imageFile);
                fos.write(bitmapdata);
                fos.close();

                // The preview swap happens only after the file has been rewritten. Any exception
                // above is logged and leaves the empty photo slot showing.
                if (myBitMap != null) {
                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
                    groupImage.setImageBitmap(myBitMap);
                    rl_photo_selected.setVisibility(View.VISIBLE);
                    rl_photo.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

        } else if ((requestCode == GALLERY_PHOTO_REQUEST) && (resultCode == Activity.RESULT_OK)) {

            // The gallery URI is resolved to a file path, which becomes sdcardfile unchanged: no
            // rotation or rewrite is applied here. A null intent or path throws into the catch
            // block and leaves the preview unchanged.
            try {
                photo = true;
                Uri selectedImageUri = data.getData();

                String selectedImagePath = CommonMethods.getPath(selectedImageUri, mActivity);
                sdcardfile = selectedImagePath;
                Logger.d("uri", "" + selectedImagePath);
                myFile = new File(selectedImagePath);
                // Only an existing regular file is decoded and shown; otherwise the path is kept
                // but no preview appears.
                if (myFile != null && myFile.isFile()) {
                    myBitMap = CommonMethods.decodeSampledBitmapFromFile(myFile.getPath(), 600, 600);
                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
                    if (myBitMap != null) {
                        groupImage.setImageBitmap(myBitMap);
                        rl_photo_selected.setVisibility(View.VISIBLE);
                        rl_photo.setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }

        }
    }


    /**
     * Passes the raw field values to the next step, with both dates converted from local to France
     * time by DateUtils. "chasseObject" is put as null to mark a creation.
     */
    private void showStep2() {
        Bundle bundle = new Bundle();
        bundle.putString("name", chasse_name_tv.getText().toString().trim());
        bundle.putString("description", chasse_desc_tv.getText().toString().trim());
        bundle.putString("photo", sdcardfile);
        String mDate = meet_date_tv.getText().toString().trim();
        String endDate = fin_date_tv.getText().toString().trim();
        String mDate1 = DateUtils.convertLocalToFranceTime(mDate);
        String endDate1 = DateUtils.convertLocalToFranceTime(endDate);
        bundle.putString("meetingDate", mDate1);
        bundle.putString("endDate", endDate1);
        bundle.putParcelable("chasseObject", null);
        bundle.putInt("from", from);

        // The next step is added over content_frame rather than replacing this fragment, and it
        // goes on the back stack, so Back returns here with the fields intact.
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        CreateChasseFragmentStep1_1 frag = new CreateChasseFragmentStep1_1();
        frag.setArguments(bundle);
        transaction.add(R.id.content_frame, frag, "CreateChasseFragmentStep1_1");
        transaction.addToBackStack(null);
        transaction.commit();

    }

    /**
     * Writes the unpadded date at once, for example day 5 with month index 2 giving "5-3-"
     * followed by the year. It then opens a 24-hour time picker seeded with the stored start or
     * end time. onTimeSet overwrites the field with the full padded date-time.
     */
    public void callTimeDialog(final int year, final int monthOfYear, final int dayOfMonth, final boolean isDebut) {

        int mHour = 0;
        int mMinute = 0;

        if (isDebut) {
            meet_date_tv.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
            mHour = mSHour;
            mMinute = mSMinute;
        } else {
            fin_date_tv.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
            mHour = mEHour;
            mMinute = mEMinute;
        }

        TimePickerDialog tpd = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                // A start time is also copied into the end parts, so the end picker then proposes
                // the same hour and minute.
                if (isDebut) {
                    mSHour = mEHour = hourOfDay;
                    mSMinute = mEMinute = minute;
                } else {
                    mEHour = hourOfDay;
                    mEMinute = minute;
                }

                // Each part is zero-padded to two digits: month index 2 becomes "3" then "03",
                // hour 9 becomes "09", and minute 45 stays "45". This matches the "dd-MM-yyyy
                // HH:mm" pattern that onClick parses.
                String tempMonth = (monthOfYear + 1) + "";
                String tempDay = dayOfMonth + "";
                String tempHour = hourOfDay + "";
                String tempMinute = minute + "";
                if (tempMonth.length() < 2) {
                    tempMonth = "0" + (monthOfYear + 1);
                }
                if (tempDay.length() < 2) {
                    tempDay = "0" + dayOfMonth;
                }
                if (tempHour.length() < 2) {
                    tempHour = "0" + hourOfDay;
                }
                if (tempMinute.length() < 2) {
                    tempMinute = "0" + minute;
                }

                if (isDebut) {
                    meet_date_tv.setText(tempDay + "-" + tempMonth + "-" + year + " " + tempHour + ":" + tempMinute);
                } else {

                    fin_date_tv.setText(tempDay + "-" + tempMonth + "-" + year + " " + tempHour + ":" + tempMinute);
                }

            }
        }, mHour, mMinute,
                // boolean is24HourView
                true);
        tpd.show();
    }

    /**
     * Pre-fills the form from loungeObject. The stored dates are parsed with sdf_input, kept as
     * millis for the pickers, and shown in sdf_output form. A missing, empty or "null" meeting
     * date leaves both date fields blank, and any parse error is logged without stopping the photo
     * load.
     */
    private void updateChasseInfo() {
        chasse_name_tv.setText(loungeObject.getLoungeName());
        chasse_desc_tv.setText(loungeObject.getDescription());
        try {
            String mDate = loungeObject.getMeetingDate();
            String endDate = loungeObject.getEndDate();
            if (mDate == null || mDate.length() == 0 || mDate.equals("null")) {
            } else {
                Date date = DateUtils.sdf_input.parse(mDate);
                mDateTime = date.getTime();
                String mDate1 = DateUtils.sdf_output.format(date);
                date = DateUtils.sdf_input.parse(endDate);
                mEndDateTime = date.getTime();
                endDate = DateUtils.sdf_output.format(date);
                String[] list = mDate1.split(" ");
                String[] list2 = endDate.split(" ");
                // When the formatted text splits into exactly four space-separated tokens, the
                // last token (the time) is joined with R.string.to and its ':' replaced by
                // R.string.h. Any other token count is shown as formatted.
                if (list.length == 4) {
                    mDate1 = list[0] + " " + list[1] + " " + list[2] + " " + getString(R.string.to) + " " + list[3].replace(":", getString(R.string.h));
                }
                if (list2.length == 4) {
                    endDate = list2[0] + " " + list2[1] + " " + list2[2] + " " + getString(R.string.to) + " " + list2[3].replace(":", getString(R.string.h));
                }
                Logger.e(TAG, "mDateTime = " + mDateTime + " mEndDateTime = " + mEndDateTime);

                meet_date_tv.setText(mDate1);
                fin_date_tv.setText(endDate);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception", e);
        }
        // The stored photo is loaded asynchronously with a placeholder. The photo slot is switched
        // to the preview only once loading completes, so a failed load keeps the empty
        // insert-photo layout.
        if (loungeObject.getPhoto() != null && loungeObject.getPhoto().length() > 0) {
            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo).showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true).considerExifParams(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
            imageLoader.displayImage(loungeObject.getPhoto(), groupImage, options, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    rl_photo_selected.setVisibility(View.VISIBLE);
                    rl_photo.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
    }

    /**
     * Clears the app-wide flag set in onCreateView before the base class handles leaving the
     * screen.
     */
    @Override
    public void onBackPress() {
        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
        super.onBackPress();
    }


    /**
     * Saves an edited entry off the UI thread. The progress dialog is shown before the work and
     * hidden after it. Messages passed to publishProgress reach onProgressUpdate on the UI thread
     * as toasts.
     */
    private class PutLoungeDoInBackround extends AsyncTask<Void, String, Void> {
        WebResponse response;
        JSONObject jsonObj, jsonObj1;
        WebResponse response1;

        public PutLoungeDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                getWebserviceDetails();
            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Results are applied only while the fragment is still attached, so a screen closed
            // during the request is not touched.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length > 0) showToast(values[0]);
        }

        /**
         * Works only when loungeID > 0. A new photo, if present, is posted first, to lounges_url +
         * "/" + id + "/photos" with "lounge[photo]" set to a time-based prefix, "--" and the local
         * path. A failed upload shows a toast, but the PUT still runs and its response replaces
         * the upload's.
         */
        public void getWebserviceDetails() {
            try {
                if (loungeID > 0) {
                    isUpdateChasse = true;
                    if (!TextUtils.isEmpty(sdcardfile) && photo) {
                        String url = getString(R.string.lounges_url) + "/" + loungeID + "/photos";
                        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                        String fileName = CommonMethods.getFileNameBaseOnTime() + "--" + sdcardfile;
                        params.put("lounge[photo]", fileName);
                        response = BaseWebService.getInstance().postFile(url, params);
                        if (response.code != HttpURLConnection.HTTP_OK) {
                            response.content = getString(R.string.photo_upload_failed);
                            publishProgress(response.content);
                        }
                    }

                    // The PUT body is {"lounge": {...}}. It holds the edited name, description and
                    // dates, with the dates converted to France time. Access, meeting address and
                    // the four allow flags are resent unchanged from loungeObject.
                    String url = getString(R.string.lounges_url) + "/" + loungeID;
                    JSONObject main = new JSONObject();
                    JSONObject jsonObjLounge = new JSONObject();
                    JSONObject address = new JSONObject();

                    jsonObjLounge.put("name", chasse_name_tv.getText().toString().trim());
                    jsonObjLounge.put("description", chasse_desc_tv.getText().toString().trim());

                    jsonObjLounge.put("geolocation", "1");


                    jsonObjLounge.put("access", loungeObject.getAccess() + "");

                    jsonObjLounge.put("meetingDate", DateUtils.convertLocalToFranceTime(meet_date_tv.getText().toString().trim()));
                    jsonObjLounge.put("endDate", DateUtils.convertLocalToFranceTime(fin_date_tv.getText().toString().trim()));

                    address.put("address", loungeObject.getMeetingAddress());
                    address.put("latitude", loungeObject.getMeetingLat());
                    address.put("longitude", loungeObject.getMeetingLon());

                    jsonObjLounge.put("meetingAddress", address);

                    jsonObjLounge.put("allow_add", loungeObject.getAllowAdd() + "");
                    jsonObjLounge.put("allow_show", loungeObject.getAllowshow() + "");
                    jsonObjLounge.put("allow_add_chat", loungeObject.getAllowAddChat() + "");
                    jsonObjLounge.put("allow_show_chat", loungeObject.getAllowshowChat() + "");

                    main.put("lounge", jsonObjLounge);
                    response = BaseWebService.getInstance().put(url, main.toString());

                }
                // On success, the returned lounge is copied into loungeObject. An end that is
                // already past sets the hunt-updated preference and removes the entry from the
                // cached hunts JSON; a future end sets the lounge-updated preference instead.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    jsonObj = new JSONObject(response.content);
                    CommonCacheDB mCommonCacheDB = CommonCacheDB.getInstance();
                    if (isUpdateChasse && jsonObj.has("lounge")) {
                        MesLounges parsedLounges = DataParseUtils.parseLounges(jsonObj.getJSONObject("lounge"));
                        loungeObject.copy(parsedLounges);
                        long endDateTime = DateUtils.dateTimeStringToLong("dd-MM-yyyy HH:mm", fin_date_tv.getText().toString().trim());
                        long currentTime = System.currentTimeMillis();
                        if (endDateTime < currentTime) {
                            PreferenceManager.setHuntUpdatedTime(true, mActivity);
                            try {
                                String jsonString = loadJsonFile("mes_chasse_cache_file.json");
                                if (!TextUtils.isEmpty(jsonString)) {
                                    JSONObject cacheObj = new JSONObject(jsonString);
                                    if (cacheObj.has("lounges")) {
                                        JSONArray jsonArray = cacheObj.getJSONArray("lounges");
                                        int size = jsonArray.length();
                                        if (size > 0) {
                                            JSONArray newArray = new JSONArray();
                                            for (int j = 0; j < size; j++) {
                                                JSONObject jO = jsonArray.getJSONObject(j);
                                                // Entries are matched on their "id" string against
                                                // the parsed lounge id, ignoring case. Every other
                                                // entry is kept in order, and a failure while
                                                // rewriting the cache is ignored.
                                                if (!jO.getString("id").equalsIgnoreCase(String.valueOf(parsedLounges.getLoungeId()))) {
                                                    newArray.put(jO);
                                                }
                                            }
                                            cacheObj.put("lounges", newArray);
                                            writeJsonfile("mes_chasse_cache_file.json", cacheObj.toString());
                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                        } else {
                            PreferenceManager.setLoungeUpdated(true, mActivity);
                        }
                    }

                    // insert data for hunt
                    if (jsonObj.has("sqlite") && jsonObj.has("sqlite")) {
                        JSONArray jArr = jsonObj.getJSONArray("sqlite");
                        if (jArr != null && jArr.length() > 0) {
                            mCommonCacheDB.updateAllHunt(jArr);
                        }
                    }
                    // insert data on agenda
                    if (jsonObj.has("sqlite_agenda") && jsonObj.has("sqlite_agenda")) {
                        JSONArray jArr = jsonObj.getJSONArray("sqlite_agenda");
                        if (jArr != null && jArr.length() > 0) {
                            mCommonCacheDB.updateAllHunt(jArr);
                        }
                    }

                } else if (response.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                    mActivity.finish();
                    Intent mainIntent = new Intent(mActivity, MaintenanceActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                } else if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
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
                            String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&" + "name=" + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url1);
                        } else {
                            String url1 = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&" + "name=" + PreferenceManager.getDeviceName(mActivity);
                            response1 = BaseWebService.getInstance().getWithoutSession(url1);
                        }
                        if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
                            mActivity.finish();
                            Intent mainIntent = new Intent(mActivity, MaintenanceActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mainIntent);
                        } else if (response1.code == HttpURLConnection.HTTP_OK) {
                            if (!TextUtils.isEmpty(response1.content)) {
                                DataParseUtils.saveUserProfileData(response1.content, mActivity);
                                getWebserviceDetails();
                            }
                        } else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN || response1.code == HttpURLConnection.HTTP_NOT_FOUND) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Success closes the screen through onBackPress; a 400 shows the server's content as a
         * toast; any other code shows nothing here.
         */
        public void runPostExecute() {
            try {
                if (response.code == HttpURLConnection.HTTP_OK) {
                    onBackPress();
                } else if (response.code == HttpURLConnection.HTTP_BAD_REQUEST) {
                    showToast(response.content);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Remembers whether the keyboard was already open, so the button is hidden only on the
     * closed-to-open change.
     */
    boolean isOpened = false;
    private ViewTreeObserver.OnGlobalLayoutListener rootLayoutListener;

    /**
     * Treats the keyboard as open when more than 15% of the root view height lies below the
     * visible frame. With a root of 2000 px, a visible bottom of 1200 hides 800 px, which is over
     * 300, so the button is hidden; a bottom of 1900 hides only 100 px, so the button is shown.
     */
    public void setListenerToRootView() {
        final View activityRootView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        rootLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = activityRootView.getRootView().getHeight(); // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height. // keyboard is opened
                    if (!isOpened) {
                        layout_publier.setVisibility(View.GONE);
                    }
                    isOpened = true;
                } else {
                    isOpened = false;
                    layout_publier.setVisibility(View.VISIBLE);
                }
            }
        };
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(rootLayoutListener);
    }

    /**
     * The listener sits on the activity's content view, which outlives this fragment's view. It is
     * removed here so layouts after this point no longer reach this fragment's views.
     */
    @Override
    public void onDestroyView() {
        if (rootLayoutListener != null) {
            mActivity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(rootLayoutListener);
            rootLayoutListener = null;
        }
        super.onDestroyView();
    }
}
