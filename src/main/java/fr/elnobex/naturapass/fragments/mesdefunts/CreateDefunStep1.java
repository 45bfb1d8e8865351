/*
 * Collects the first step of a person's profile (civility, names, birth and death dates, birth
 * city and photo), then either sends an update for an existing profile or checks a new one with
 * the server before opening CreateDefunStep2. Every change to a name, a date or the civility calls
 * checkMandatoryField, which sets `next` and the validate button's selected state; the validate
 * click does nothing while `next` is false. Typing in the city field starts PlacesTask, whose JSON
 * result is handed to ParserTask, which fills the field's suggestion adapter. Photos come from the
 * camera (request 1889) or the gallery (request 2889), and onActivityResult stores the chosen path
 * in sdcardfile for the profile. iniProfil keeps a copy of the incoming profile so that
 * onBackPress can put it back.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.CheckDefunTask;
import fr.elnobex.naturapass.common.task.CreateUpdateDefunTask;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Uses mActivity, the roboto typefaces, imageLoader, hideKeyboard and checkPermission inherited
 * from DefunBaseFragment, so it only works inside the activity type that base class expects.
 */
public class CreateDefunStep1 extends DefunBaseFragment implements View.OnClickListener {

    private View rootView;
    private ImageView image_profile;

    //TextView
    private TextView reg_top_txt, civil_tv, tv_name, tv_prename, tv_autres_prenoms, tv_maiden_name, tv_date_of_birth, tv_date_of_death,
            tv_city, tv_notice, reg_image_txt, civil_value, date_of_birth_tv, date_of_death_tv;
    //EditText
    private EditText etFirstName,  etLastName,  reg_autres_prenoms_etxt, maiden_name_etxt;
    private Button valider_btn;
    private PlaceAutoCompleteTextView address_etxt;

    /**
     * Row position of the chosen civility in sexStrArray, and the value sent as civility; -1 means
     * nothing chosen, which checkMandatoryField treats as a missing field. The value is mirrored
     * in the "civil_value" preference.
     */
    private int index = -1;
    /**
     * Labels shown in the civility dialog; the tapped row's position becomes index.
     */
    private String sexStrArray[];
    /**
     * The dates are held as day/month/year text; key is one entry of R.array.search_map_keys,
     * picked at random in onViewCreated and appended unchanged to every places query.
     */
    private String dateOfBirthDay, dateOfDeath, key;
    private Uri mImageCaptureUri;
    private File imageFile;
    /**
     * Path of the photo chosen on this screen, copied into the profile's photo on validate; empty
     * when no photo was picked, and it can become null after a gallery pick.
     */
    private String sdcardfile = "";
    private PlacesTask placesTask;
    private ParserTask parserTask;
    private RelativeLayout rl_back;
    /**
     * profil is the profile that is edited and sent; iniProfil is a snapshot taken in
     * onViewCreated, which onBackPress copies back into profil to drop unsaved edits.
     */
    private DefuntProfil profil, iniProfil;
    /**
     * Attached only to newly built profiles, just before the server check.
     */
    private String avisDecesId = "";
    private Bitmap myBitMap = null;
    /**
     * With FROM_UPDATE_PROFIL and a non-null profil, validate takes the update path; any other
     * value builds a new profile.
     */
    private int from = NPConstants.FROM_CREATE_PROFIL;
    private DisplayImageOptions avatarOptions;
    /**
     * Kept in a field because Picasso holds a Target only weakly, so a local one could be
     * collected before the gallery image finishes loading.
     */
    private Target target;
    /**
     * True only when checkMandatoryField found civility, both names and both dates filled.
     */
    private boolean next = false;

    /**
     * Stores the values in the arguments bundle under "profil", "from" and "AvisDecesId", the same
     * keys onCreate and onSaveInstanceState use, so they survive the fragment being recreated.
     */
    public static CreateDefunStep1 getInstance(DefuntProfil profil, int from, String avisDeces) {
        CreateDefunStep1 frag = new CreateDefunStep1();
        Bundle args = new Bundle();
        args.putParcelable("profil", profil);
        args.putInt("from", from);
        args.putString("AvisDecesId", avisDeces);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments because it holds profil as it stood when
        // saved, including any edits applied to it on validate.
        if (savedInstanceState != null) {
            profil = savedInstanceState.getParcelable("profil");
            from = savedInstanceState.getInt("from");
            avisDecesId = savedInstanceState.getString("AvisDecesId");
        } else {
            profil = getArguments() != null ? ((DefuntProfil) getArguments().getParcelable("profil")) : null;
            from = getArguments() != null ? getArguments().getInt("from") : NPConstants.FROM_CREATE_PROFIL;
            // Without arguments, avisDecesId becomes null instead of the field's empty default.
            avisDecesId = getArguments() != null ? getArguments().getString("AvisDecesId") : null;
        }
        // index is still -1 when a new instance reaches this point, so this clears any civility
        // stored by an earlier form; checkMandatoryField reads the preference back whenever index
        // is -1.
        PreferenceUtils.saveInt("civil_value",index,mActivity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("profil", profil);
        outState.putInt("from", from);
        outState.putString("AvisDecesId", avisDecesId);
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_defun_step1, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String[] key_array = getResources().getStringArray(R.array.search_map_keys);
        // A new key is drawn each time the view is created, and the same key is used for every
        // query until then.
        key = key_array[new Random().nextInt(key_array.length)];

        rl_back = (RelativeLayout) rootView.findViewById(R.id.rl_back);

        reg_top_txt = (TextView) rootView.findViewById(R.id.reg_top_txt);
        civil_tv = (TextView) rootView.findViewById(R.id.civil_tv);
        tv_name = (TextView) rootView.findViewById(R.id.tv_name);
        tv_prename = (TextView) rootView.findViewById(R.id.tv_prename);
        tv_autres_prenoms = (TextView) rootView.findViewById(R.id.tv_autres_prenoms);
        tv_maiden_name = (TextView) rootView.findViewById(R.id.tv_maiden_name);
        tv_date_of_birth = (TextView) rootView.findViewById(R.id.tv_date_of_birth);
        tv_date_of_death = (TextView) rootView.findViewById(R.id.tv_date_of_death);
        tv_city = (TextView) rootView.findViewById(R.id.tv_city);
        tv_notice = (TextView) rootView.findViewById(R.id.tv_notice);
        reg_image_txt = (TextView) rootView.findViewById(R.id.reg_image_txt);
        civil_value = (TextView) rootView.findViewById(R.id.civil_value);
        date_of_birth_tv = (TextView) rootView.findViewById(R.id.date_of_birth_tv);
        date_of_death_tv = (TextView) rootView.findViewById(R.id.date_of_death_tv);

        etLastName = (EditText) rootView.findViewById(R.id.reg_name_etxt);
        etFirstName = (EditText) rootView.findViewById(R.id.reg_prenom_etxt);
        reg_autres_prenoms_etxt = (EditText) rootView.findViewById(R.id.reg_autres_prenoms_etxt);
        maiden_name_etxt = (EditText) rootView.findViewById(R.id.maiden_name_etxt);
        address_etxt = (PlaceAutoCompleteTextView) rootView.findViewById(R.id.address_etxt);

        valider_btn = (Button) rootView.findViewById(R.id.valider_btn);
        image_profile = (ImageView) rootView.findViewById(R.id.image_profile);

        address_etxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only hides the keyboard; returning false lets the field still run its default
                // handling of the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                }
                return false;
            }
        });

        // Only the two mandatory name fields are watched; the other-names, maiden-name and city
        // fields do not affect `next`.
        etLastName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkMandatoryField();
            }
        });
        etFirstName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkMandatoryField();
            }
        });

        // A threshold of 1 lets the dropdown open from the first character once an adapter is set,
        // although requests are only sent from three characters onward.
        address_etxt.setThreshold(1);


        address_etxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change that leaves three or more non-blank characters starts its own
                // PlacesTask on the thread pool, so several requests may run at the same time, and
                // the adapter ends up holding whichever result is parsed last.
                if (s.toString().trim().length() >= 3) {
                    placesTask = new PlacesTask();
                    placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString());

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        date_of_birth_tv.setOnClickListener(this);
        date_of_death_tv.setOnClickListener(this);
        civil_value.setOnClickListener(this);
        image_profile.setOnClickListener(this);
        valider_btn.setOnClickListener(this);
        rl_back.setOnClickListener(this);

        setupViews(rootView, roboto_condensed);
        reg_top_txt.setTypeface(roboto_regular);
        civil_tv.setTypeface(roboto_regular);
        tv_name.setTypeface(roboto_regular);
        tv_prename.setTypeface(roboto_regular);
        tv_autres_prenoms.setTypeface(roboto_regular);
        tv_maiden_name.setTypeface(roboto_regular);
        tv_date_of_birth.setTypeface(roboto_regular);
        tv_date_of_death.setTypeface(roboto_regular);
        tv_city.setTypeface(roboto_regular);
        tv_notice.setTypeface(roboto_regular);
        reg_image_txt.setTypeface(roboto_regular);
        civil_value.setTypeface(roboto_medium);
        date_of_birth_tv.setTypeface(roboto_medium);
        date_of_death_tv.setTypeface(roboto_medium);

        etLastName.setTypeface(roboto_medium);
        etFirstName.setTypeface(roboto_medium);
        reg_autres_prenoms_etxt.setTypeface(roboto_medium);
        maiden_name_etxt.setTypeface(roboto_medium);
        address_etxt.setTypeface(roboto_medium);

        // The rounded displayer's radius is half of R.dimen.publier_button_with, so a square
        // avatar of that size shows as a circle; for example, 120 px gives a radius of 60. RGB_565
        // uses 2 bytes per pixel instead of 4 for ARGB_8888, and the same placeholder covers
        // loading, an empty URI and failure.
        avatarOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(((int) mActivity.getResources().getDimension(R.dimen.publier_button_with)/2)))
                .showImageOnLoading(R.drawable.defun_ic_no_profile_image).showImageForEmptyUri(R.drawable.defun_ic_no_profile_image)
                .showImageOnFail(R.drawable.defun_ic_no_profile_image).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        sexStrArray = getResources().getStringArray(R.array.sex_dropdown_profile);

        // The form is only prefilled when a profile was passed in or restored; otherwise it starts
        // empty.
        if (profil != null) {
            if (iniProfil == null)
                iniProfil = new DefuntProfil();
            // The snapshot is refreshed each time the view is created, so it matches profil as it
            // stands at that moment.
            iniProfil.copy(profil);

            display();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.defun_creat_title);
        // Runs again on every resume because display() sets the civility label and both dates with
        // setText on views that have no listener calling checkMandatoryField.
        checkMandatoryField();
    }

    /**
     * Recomputes `next` from the views rather than from the cached fields, and must run after any
     * change to a mandatory input. For example, civility 0, last name "  ", first name "Anne" and
     * both dates set gives next false, because the last name is empty after trimming.
     */
    public void checkMandatoryField() {
        next = false;

        // When no civility has been chosen on this instance, it falls back to the value saved
        // under "civil_value", which onCreate resets and showSexDialog updates.
        if(index == -1){
            index = PreferenceUtils.getInt("civil_value",-1,mActivity);
        }
        // The date fields are reloaded from the displayed text, so after a picker or display()
        // they hold exactly what the user sees; an empty view counts as missing.
        dateOfBirthDay = date_of_birth_tv.getText().toString().trim();
        dateOfDeath = date_of_death_tv.getText().toString().trim();
        if (index == -1 || TextUtils.isEmpty(etLastName.getText().toString().trim()) ||
                TextUtils.isEmpty(etFirstName.getText().toString().trim())
                | TextUtils.isEmpty(dateOfBirthDay) || TextUtils.isEmpty(dateOfDeath)) {
        } else {
            next = true;
        }
        // The selected state only changes how the button looks; onClick checks `next` again before
        // doing anything.
        valider_btn.setSelected(next);

    }

    /**
     * Fills the form from profil. Civility 0 shows sex1 and 1 shows sex2; any other value leaves
     * index and the label unchanged, so civility still counts as missing. Setting the name fields
     * fires their watchers.
     */
    public void display() {
        switch (profil.getCivility()) {
            case 0:
                index = 0;
                civil_value.setText(getString(R.string.sex1));
                break;
            case 1:
                index = 1;
                civil_value.setText(getString(R.string.sex2));
                break;
            default:
                break;
        }
        // Html.fromHtml turns stored entities back into characters, for example "O&#39;Brien"
        // becomes "O'Brien", and the result goes into the field as styled text.
        etLastName.setText(Html.fromHtml(profil.getLastName()));
        etFirstName.setText(Html.fromHtml(profil.getFirstName()));
        reg_autres_prenoms_etxt.setText(Html.fromHtml(profil.getOtherName()));
        maiden_name_etxt.setText(Html.fromHtml(profil.getMaidenName()));
        address_etxt.setText(Html.fromHtml(profil.getBirthCity()));

        // Both dates are written to the cached field and to the view; checkMandatoryField later
        // reloads the field from the view.
        dateOfBirthDay = profil.getDob();
        date_of_birth_tv.setText(dateOfBirthDay);

        dateOfDeath = profil.getDod();
        date_of_death_tv.setText(dateOfDeath);

        // The stored photo is a path relative to BaseWebService.getBaseImageUrl(); an empty value
        // or the literal text "null" loads nothing, so the layout's own image stays in place.
        String imageUrl = profil.getPhoto();
        if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals("null")) {
            StringBuilder builder = new StringBuilder();
            builder.append(BaseWebService.getBaseImageUrl()).append(imageUrl);
            imageLoader.displayImage(builder.toString(), image_profile, avatarOptions);
        }
    }

    /**
     * Opens a bottom sheet with camera, gallery and cancel buttons; each button dismisses the
     * sheet after starting its action.
     */
    public void pickImageDialog() {
        hideKeyboard();
        final DialogPlus dialog = DialogPlus.newDialog(mActivity)
                .setContentHolder(new ViewHolder(R.layout.dialog_add_photo))
                .setCancelable(true).setGravity(Gravity.BOTTOM).create();
        dialog.show();
        Button btn_slide_cancel, btn_slide_camera, btn_slide_galery;
        View holderView = dialog.getHolderView();
        btn_slide_camera = (Button) holderView.findViewById(R.id.btn_slide_camera);
        btn_slide_galery = (Button) holderView.findViewById(R.id.btn_slide_gallery);
        btn_slide_cancel = (Button) holderView.findViewById(R.id.btn_slide_cancel);

        btn_slide_camera.setTypeface(roboto_condensed);
        btn_slide_galery.setTypeface(roboto_condensed);
        btn_slide_cancel.setTypeface(roboto_condensed);

        btn_slide_camera.setText(mActivity.getString(R.string.pick_post_camera));
        btn_slide_galery.setText(mActivity.getString(R.string.pick_post_gallery));

        View.OnClickListener oncl = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_slide_camera:
                        addPhoto();
                        dialog.dismiss();
                        break;
                    case R.id.btn_slide_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.btn_slide_gallery:
                        // 2889 must match the gallery branch in onActivityResult, otherwise the
                        // picked image is ignored.
                        addFromGallery("image/*", 2889);
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };

        btn_slide_cancel.setOnClickListener(oncl);
        btn_slide_camera.setOnClickListener(oncl);
        btn_slide_galery.setOnClickListener(oncl);
    }

    /**
     * The camera writes its image to EXTRA_OUTPUT and returns no data, so the target path is saved
     * in sdcardfile before launch, and the 1889 branch of onActivityResult reads it from there.
     * Without both storage permissions this method only requests them under code 1002 and does not
     * start the camera.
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
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1002);
        }
    }

    /**
     * Uses the same storage permission check as addPhoto; the caller's request code is used for
     * the pick, while a missing permission is requested under 1006.
     */
    @Override
    public void addFromGallery(String type, int requestCode) {
        super.addFromGallery(type, requestCode);

        if (checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(type);
            startActivityForResult(intent, requestCode);
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1006);
        }
    }

    /**
     * Only requests CAMERA, and only when it is not granted; nothing happens when it already is.
     */
    private void showPermissionDialog(int resquestId) {
        if (!checkPermission(mActivity, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, resquestId);
        }
    }

    /**
     * On a tap, the row position becomes index, the label is copied from the tapped view, and the
     * choice is saved under "civil_value" so that checkMandatoryField can recover it.
     */
    public void showSexDialog() {
        hideKeyboard();
        final DialogPlus dialog = DialogPlus.newDialog(mActivity).setContentHolder(new ViewHolder(R.layout.custom_dialog))
                .setCancelable(true).setGravity(Gravity.CENTER).create();
        dialog.show();
        ListView dialoglist = (ListView) dialog.getHolderView().findViewById(R.id.listview);
        dialoglist.setAdapter(new DialogListAdapter(new ArrayList<String>(Arrays.asList(sexStrArray))));
        dialoglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                index = position;
                dialog.dismiss();
                // The cast holds because DialogListAdapter.getView returns the row's TextView
                // itself.
                civil_value.setText(((TextView) itemView).getText().toString());
                PreferenceUtils.saveInt("civil_value",index,mActivity);
                checkMandatoryField();

            }
        });
    }

    /**
     * Inflates a new row on every getView call and ignores convertView, which is workable for the
     * short civility list.
     */
    private class DialogListAdapter extends BaseAdapter {
        private final ArrayList<String> data;

        public DialogListAdapter(ArrayList<String> data) {
            super();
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
            View row = mActivity.getLayoutInflater().inflate(R.layout.alert_list_row, parent, false);
            TextView spiText = (TextView) row.findViewById(R.id.spinnerText);

            spiText.setTypeface(roboto_regular);

            String strItem = data.get(position);
            spiText.setText(strItem);
            // The TextView is returned in place of the inflated row, and showSexDialog's item
            // click depends on this when it casts itemView to TextView.
            return spiText;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.civil_value:
                showSexDialog();
                break;
            case R.id.date_of_birth_tv: {
                int year;
                int month;
                int day;

                // The picker opens on today's date when no birth date is set, otherwise on the
                // stored date.
                if (TextUtils.isEmpty(dateOfBirthDay)) {
                    final Calendar c = Calendar.getInstance();
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                } else {
                    // Parses the stored text as dd/MM/yyyy; "05/03/1950" gives day 5, month 2
                    // (Calendar months start at 0) and year 1950.
                    long time = DateUtils.dateTimeStringToLong("dd/MM/yyyy", dateOfBirthDay);
                    Calendar mcurrentDate = Calendar.getInstance();
                    mcurrentDate.setTimeInMillis(time);

                    day = mcurrentDate.get(Calendar.DAY_OF_MONTH);
                    month = mcurrentDate.get(Calendar.MONTH);
                    year = mcurrentDate.get(Calendar.YEAR);
                }

                DatePickerDialog dialog = new DatePickerDialog(mActivity,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker datePicker, int selectedyear, int selectedmonth, int selectedday) {

                                // The picker's month is 0-based, so 5 March 1950 arrives as month
                                // 2 and is stored as "5/3/1950". The view shows that text after
                                // DateUtils.formatDateTime with the dd/MM/yyyy pattern on both
                                // sides, and checkMandatoryField then reloads the field from the
                                // view.
                                dateOfBirthDay = selectedday + "/" + (selectedmonth + 1) + "/" + selectedyear;
                                date_of_birth_tv.setText(DateUtils.formatDateTime(dateOfBirthDay, "dd/MM/yyyy", "dd/MM/yyyy"));

                                checkMandatoryField();

                            }
                        }, year, month, day);
                dialog.show();
            }
            break;
            case R.id.date_of_death_tv: {
                int year;
                int month;
                int day;

                // Same steps as the birth-date picker, applied to dateOfDeath and its view.
                if (TextUtils.isEmpty(dateOfDeath)) {
                    final Calendar c = Calendar.getInstance();
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                } else {
                    long time = DateUtils.dateTimeStringToLong("dd/MM/yyyy", dateOfDeath);
                    Calendar mcurrentDate = Calendar.getInstance();
                    mcurrentDate.setTimeInMillis(time);

                    day = mcurrentDate.get(Calendar.DAY_OF_MONTH);
                    month = mcurrentDate.get(Calendar.MONTH);
                    year = mcurrentDate.get(Calendar.YEAR);
                }

                DatePickerDialog dialog = new DatePickerDialog(mActivity,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker datePicker, int selectedyear, int selectedmonth, int selectedday) {

                                dateOfDeath = selectedday + "/" + (selectedmonth + 1) + "/" + selectedyear;
                                date_of_death_tv.setText(DateUtils.formatDateTime(dateOfDeath, "dd/MM/yyyy", "dd/MM/yyyy"));

                                checkMandatoryField();
                            }
                        }, year, month, day);
                dialog.show();
            }
            break;
            case R.id.image_profile:
                pickImageDialog();
                break;
            case R.id.valider_btn: {
                // Taps are ignored until every mandatory field is filled.
                if(!next) return;

                // Update path; in every other case a new profile is built below, replacing any
                // profil passed in.
                if (profil != null && from == NPConstants.FROM_UPDATE_PROFIL) {
                    if (profil != null && from == NPConstants.FROM_UPDATE_PROFIL) {

                        int civility = profil.getCivility();
                        String firstName = profil.getFirstName();
                        String lastName = profil.getLastName();
                        String dob = profil.getDob();
                        String dod = profil.getDod();
                        // Mode starts at TYPE_UPDATE_INFO and becomes
                        // TYPE_UPDATE_INFO_WITHOUT_MANDATORY only when civility, both names and both
                        // dates match the stored profile; the mode is passed to
                        // CreateUpdateDefunTask with the request.
                        int mode = CreateUpdateDefunTask.TYPE_UPDATE_INFO;

                        // Names and dates are compared ignoring case and without trimming, so
                        // trailing spaces alone count as a change and keep mode at TYPE_UPDATE_INFO.
                        if ((civility == index) && (firstName.equalsIgnoreCase(etFirstName.getText().toString()))
                                && (lastName.equalsIgnoreCase(etLastName.getText().toString())) && (dob.equalsIgnoreCase(dateOfBirthDay))
                                && (dod.equalsIgnoreCase(dateOfDeath))) {
                            mode = CreateUpdateDefunTask.TYPE_UPDATE_INFO_WITHOUT_MANDATORY;
                        }


                        // Unlike the create path, these values are stored without trimming. The
                        // photo becomes sdcardfile, which is the local path of an image picked
                        // here or the empty string when none was picked.
                        profil.setCivility(index);
                        profil.setFirstName(etFirstName.getText().toString());
                        profil.setLastName(etLastName.getText().toString());
                        profil.setOtherName(reg_autres_prenoms_etxt.getText().toString());
                        profil.setMaidenName(maiden_name_etxt.getText().toString());
                        profil.setDob(dateOfBirthDay);
                        profil.setDod(dateOfDeath);
                        profil.setBirthCity(address_etxt.getText().toString());
                        profil.setPhoto(sdcardfile);
                        // Without a network connection only a toast is shown, but profil already
                        // holds the edited values, and onBackPress is what restores the snapshot.
                        if (ConnectivityUtils.isConnected(mActivity)) {
                            new CreateUpdateDefunTask(mActivity, profil, new CreateUpdateDefunTask.CreateListener() {
                                @Override
                                public void finish(String result) {
                                    // On a non-empty reply that contains "defunt", the server's
                                    // profile is saved with DefuntDB, copied into profil, and the
                                    // flow returns to EditMesDefuntFragment with the
                                    // "update_defunt" flag set. Any other reply does nothing, and
                                    // JSON errors are only printed.
                                    if (!TextUtils.isEmpty(result)) {
                                        try {
                                            JSONObject resultJson = new JSONObject(result);
                                            if (resultJson.has("defunt")) {
                                                JSONObject defuntJson = resultJson.getJSONObject("defunt");
                                                DefuntProfil profile = DataParseUtils.parseDefuntProfile(defuntJson);
                                                DefuntDB.getInstance().update(profile);

                                                profil.copy(profile);
                                                mActivity.returnFragmentByName("EditMesDefuntFragment");
                                                PreferenceUtils.saveBoolean("update_defunt", true, mActivity);

                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }, mode).execute();
                        } else {
                            showToastNoNetwork();
                        }
                    }
                } else {
                    // Create path: a fresh profile with trimmed text and the avisDecesId passed in
                    // is checked on the server before step 2.
                    profil = new DefuntProfil();
                    profil.setCivility(index);
                    profil.setFirstName(etFirstName.getText().toString().trim());
                    profil.setLastName(etLastName.getText().toString().trim());
                    profil.setOtherName(reg_autres_prenoms_etxt.getText().toString().trim());
                    profil.setMaidenName(maiden_name_etxt.getText().toString().trim());
                    profil.setDob(dateOfBirthDay);
                    profil.setDod(dateOfDeath);
                    profil.setBirthCity(address_etxt.getText().toString().trim());
                    profil.setPhoto(sdcardfile);

                    profil.setAvisDecesId(avisDecesId);

                    if (ConnectivityUtils.isConnected(mActivity)) {
                        new CheckDefunTask(mActivity, profil, new CheckDefunTask.CheckListener() {
                            @Override
                            public void finish(String result) {
                                // A non-empty reply with a parsed "defunt" object either opens
                                // step 2 (no non-empty "message") or shows showExistedDialog with
                                // the server's profile. An empty reply opens step 2 directly, and
                                // a reply without "defunt", an unparsable profile or a JSON error
                                // leaves the screen unchanged.
                                if (!TextUtils.isEmpty(result)) {
                                    try{
                                        JSONObject resultJson = new JSONObject(result);
                                        boolean haveMessage = false;
                                        if (resultJson.has("message")) {
                                            String message = resultJson.getString("message");
                                            if (!TextUtils.isEmpty(message)) {
                                                haveMessage = true;
                                            }
                                        }
                                        if (resultJson.has("defunt")) {
                                            JSONObject defuntJson = resultJson.getJSONObject("defunt");
                                            DefuntProfil profile = DataParseUtils.parseDefuntProfile(defuntJson);
                                            if (profile != null) {
                                                if (!haveMessage) {
                                                    // Step 2 receives the locally built profil, not the
                                                    // server's parsed profile, and is added on top of
                                                    // this form with a back-stack entry so that back
                                                    // returns to the filled form.
                                                    FragmentTransaction fragTransaction = mActivity.getSupportFragmentManager()
                                                            .beginTransaction();
                                                    CreateDefunStep2 frag = CreateDefunStep2.getInstance(profil, from);
                                                    fragTransaction.addToBackStack(CreateDefunStep2.class.getSimpleName());
                                                    fragTransaction.add(R.id.content_frame, frag, CreateDefunStep2.class.getSimpleName())
                                                            .commit();
                                                } else {
                                                    showExistedDialog(profile);
                                                }
                                            }
                                        }
                                    }catch (Exception ex){}
                                } else {
                                    // An empty check reply is treated as "no match found" and
                                    // continues to step 2 in the same way.
                                    FragmentTransaction fragTransaction = mActivity.getSupportFragmentManager()
                                            .beginTransaction();
                                    CreateDefunStep2 frag = CreateDefunStep2.getInstance(profil, from);
                                    fragTransaction.addToBackStack(CreateDefunStep2.class.getSimpleName());
                                    fragTransaction.add(R.id.content_frame, frag, CreateDefunStep2.class.getSimpleName())
                                            .commit();
                                }

                            }
                        }).execute();
                    } else {
                        showToastNoNetwork();
                    }
                }
            }
            break;
            case R.id.rl_back:
                // Runs onBackPress below, which also restores profil from iniProfil.
                onBackPress();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the whole response body line by line and joins the lines with no separator; for
     * example, "{", " \"a\":1" and "}" become "{ \"a\":1}". Any failure while connecting or
     * reading is printed and gives "", and only a failure when closing the stream is thrown.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (iStream != null) {
                iStream.close();
            }
        }
        return data;
    }

    /**
     * A class, to download Google Places
     */
    private class PlacesTask extends AsyncTask<String, Void, String> {

        /**
         * Builds a Places autocomplete query for the typed text and returns the raw JSON body, or
         * "" on failure.
         */
        @Override
        protected String doInBackground(String... place) {
            String data = "";
            String input = "";
	        // UTF-8 is supported on every Java platform, so the encoding succeeds; "Saint Étienne"
	        // becomes "input=Saint+%C3%89tienne".
	        try {
		        input = "input=" + URLEncoder.encode(place[0], "utf-8");
	        } catch (UnsupportedEncodingException e) {
		        e.printStackTrace();
	        }

            String types = "(cities)";
            String components = "country:fr";
            String sensor = "sensor=false";
            String language = "language=fr";
            // Limits suggestions to cities in France in French; types and components are sent
            // without URL encoding, and key is appended as the last segment exactly as stored.
            String kColon = input + "&" + "types=" + types + "&components=" + components + "&" + language
                    + "&" + sensor + "&" + key;
            String output = "json";
            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/" + output + "?" + kColon;
            try {
                data = downloadUrl(url);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the UI thread and passes the raw body, which may be "", to a new ParserTask
            // on the thread pool.
            parserTask = new ParserTask();

            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    /**
     * A class to parse the Google Places in JSON format
     */
    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

        /**
         * Holds the last parsed root object; it is only read inside doInBackground.
         */
        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {

            List<HashMap<String, String>> places = null;

            PlaceJSONParser placeJsonParser = new PlaceJSONParser();

            // An empty body or invalid JSON throws here, places stays null, and onPostExecute then
            // leaves the current suggestions in place.
            try {
                jObject = new JSONObject(jsonData[0]);
                places = placeJsonParser.parse(jObject);

            } catch (Exception e) {
                e.printStackTrace();

            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {

            // This local `from` shadows the fragment's `from` field; it maps each result's
            // "description" entry to the row's text1 view.
            String[] from = new String[]{"description"};
            int[] to = new int[]{android.R.id.text1};

            if (result != null) {
                SimpleAdapter adapter = new SimpleAdapter(mActivity, result, android.R.layout.simple_list_item_1, from, to);

                // Each parsed result replaces the previous adapter, so the dropdown always
                // reflects the last completed request.
                address_etxt.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // 0 is Activity.RESULT_CANCELED, so any other result code is processed.
        if (requestCode == 1889 && resultCode != 0) {
            try {
                // Rebuilds imageFile from sdcardfile when the field is null.
                if (imageFile == null) {
                    if (sdcardfile != null) {
                        imageFile = new File(sdcardfile);
                    }
                }

                Matrix matrix = new Matrix();
                ExifInterface exif = new ExifInterface(sdcardfile);

                // -1 is returned when the tag is absent; it falls to the default case and leaves
                // the matrix without rotation.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        Logger.d("ORIENTATION-->", "Normal");
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        Logger.d("ORIENTATION-->", "Rotate 90");
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        Logger.d("ORIENTATION-->", "Rotate 180");
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        Logger.d("ORIENTATION-->", "Rotate 270");
                        matrix.postRotate(270);
                        break;
                    default:
                        break;
                }

                // The camera file is decoded within 600×600 bounds, rotated upright (a 90° tag
                // turns an 800×600 bitmap into 600×800), and written back over the same path as a
                // quality-100 JPEG; the rewritten file carries no orientation tag, so later
                // readers need no rotation.
                myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600, 600);
                myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, myBitMap.getWidth(), myBitMap.getHeight(), matrix, false);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                imageFile.delete();
                imageFile = new File(sdcardfile);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                FileOutputStream fos = new FileOutputStream(imageFile);
                fos.write(byteArray);
                fos.close();

                // Only the on-screen preview is cropped to 300 and drawn as a circle; the file on
                // disk keeps the full rotated image.
                myBitMap = CommonMethods.getResizedandCropBitmap(myBitMap, 300);
                if (myBitMap != null) {
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), myBitMap);
                    roundedBitmapDrawable.setCircular(true);
                    image_profile.setImageDrawable(roundedBitmapDrawable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (requestCode == 2889 && resultCode != 0) {
            try {
                // The Target callbacks below are used only in the http(s) and null-path branches.
                Uri selectedImage = intent.getData();

                target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        myBitMap = CommonMethods.getResizedandCropBitmap(bitmap, 300);
                        if (myBitMap != null) {
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), myBitMap);
                            roundedBitmapDrawable.setCircular(true);
                            image_profile.setImageDrawable(roundedBitmapDrawable);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        image_profile.setImageDrawable(errorDrawable);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        image_profile.setImageDrawable(placeHolderDrawable);
                    }
                };

                // sdcardfile is replaced by whatever path CommonMethods.getPath resolves; that
                // value, including a URL or null, is what validate later writes into the profile's
                // photo.
                sdcardfile =CommonMethods.getPath(selectedImage, mActivity);

                // A web path or an unresolved Uri is loaded asynchronously through Picasso into
                // target, with tick_dummy as the placeholder and error image; a local path is
                // decoded and shown immediately.
                if (sdcardfile != null && (sdcardfile.startsWith("http:/") || sdcardfile.startsWith("https:/"))) {
                    Picasso.get().load(selectedImage)
                            .placeholder(getResources().getDrawable(R.drawable.tick_dummy))
                            .error(getResources().getDrawable(R.drawable.tick_dummy))
                            .noFade()
                            .into(target);
                } else if (sdcardfile != null && !sdcardfile.startsWith("http:/") && !sdcardfile.startsWith("https:/")) {
                    myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600, 600);
                    myBitMap = CommonMethods.getResizedandCropBitmap(myBitMap, 300);
                    if (myBitMap != null) {
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), myBitMap);
                        roundedBitmapDrawable.setCircular(true);
                        image_profile.setImageDrawable(roundedBitmapDrawable);
                    }
                } else if (sdcardfile == null) {
                    Picasso.get().load(selectedImage)
                            .placeholder(getResources().getDrawable(R.drawable.tick_dummy))
                            .error(getResources().getDrawable(R.drawable.tick_dummy))
                            .noFade()
                            .into(target);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPress() {
        // Undoes edits that validate applied to profil by copying the snapshot back into it, and
        // creates profil first if it is null.
        super.onBackPress();

        if (iniProfil != null) {
            if (profil == null)
                profil = new DefuntProfil();
            profil.copy(iniProfil);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard when the view goes away so it does not stay open over the next
        // screen.
        hideKeyboard();
    }
}
