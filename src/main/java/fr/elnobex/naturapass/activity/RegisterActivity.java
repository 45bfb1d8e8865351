/*
 * Runs the sign-up screen. It collects courtesy, names, email, password, birth year, phone and
 * city, attaches an optional photo from the camera or gallery, posts the form, then logs in with
 * the same credentials and opens the main screen. A Facebook path reads the user's profile through
 * the Graph API and tries a server login by Facebook id. When the server does not know the user,
 * it saves the profile picture, signs up and retries the login, with each step run as a new
 * background task. Typing in the city field fires a places-autocomplete request whose JSON reply
 * is parsed into suggestions. Shared fields such as sdcardfile, index, fbImage and the fbuser
 * values carry state between the dialogs, the activity-result handler and the tasks.
 */
package fr.elnobex.naturapass.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.ServerUtilities;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on BaseActivity, whose typefaces (roboto_condensed, roboto_regular, roboto_medium),
 * showProgressDialog and showToast are used throughout. Storage permissions must be granted before
 * any photo or Facebook step starts.
 */
public class RegisterActivity extends BaseActivity {

    /**
     * These request codes serve both startActivityForResult and the runtime permission requests.
     * onRequestPermissionsResult can therefore rerun the camera or gallery action that was waiting
     * on a grant.
     */
    private static final int CAMERA_PHOTO_REQUEST = 1889;
    private static final int GALLERY_PHOTO_REQUEST = 1890;
    /**
     * Last file picked from the gallery, resolved from the returned URI.
     */
    private File myFile = null;
    /**
     * Working bitmap for the chosen photo. It is decoded to about 600 pixels, then reduced to
     * 250x250 before display and saving.
     */
    private Bitmap myBitMap = null;
    /**
     * Filled in by the tasks' postData methods from the form. password ends up holding the
     * prefixed and encrypted value, not what was typed. filePath is set by the Facebook task to
     * the saved profile-picture path and is sent in the Facebook sign-up.
     */
    private String birthDay, filePath, city, first_name, last_name, email, password, phone;
    /**
     * Picks the branch in FBLoginDoInBackgrd.postData: true tries a Facebook-id login, false runs
     * the sign-up. It is set true before the first run, false once the picture is saved, and true
     * again after a successful sign-up.
     */
    boolean fbImage = false;
    private Spinner spinner_year;
    private ImageLoader imageLoader;
    private TextView tvTitle, reg_top_txt, reg_image_txt, tv_name, tv_prename, tv_email,
            tv_password, civil_value, tv_birthday, civil_tv, tv_city;
    private Button register_button, login_fb_btn, reg_cancel_btn;
    private ImageView myImage;
    private EditText lastname_editext, firstname_edittext, email_editext,
            phone_editext, password_editext;
    private PlaceAutoCompleteTextView reg_city_etxt;
    private Activity activity;
    private Uri mImageCaptureUri;
    private File imageFile;
    /**
     * Path of the photo to upload. It first holds the camera output path, then is replaced by a
     * timestamped cache file with the 250x250 version. RegisterDoInBackgrd deletes that file after
     * a 200 reply.
     */
    private String sdcardfile;
    /**
     * Position picked in the courtesy dialog. -1 means nothing was picked, which validateInput
     * rejects. Otherwise the value is sent as user[courtesy], so the order of sex_dropdown_profile
     * sets the codes the server receives.
     */
    private int index = -1;
    /**
     * Read permissions asked for when the Facebook login UI is started.
     */
    public static final String[] PERMISSIONS = {"public_profile", "email"};
    private ParserTask parserTask;
    private PlacesTask placesTask;
    /**
     * One entry of search_map_keys, chosen at random in onCreate. PlacesTask appends it verbatim
     * after a trailing '&', so each entry is used as its own query parameter.
     */
    String key;
    private GoogleApiClient client;
    /**
     * Receives the Facebook login activity's result. onActivityResult forwards every result here
     * so the callback registered in onCreate fires.
     */
    private CallbackManager callbackManager;
    /**
     * Copied from the Graph "me" reply. Each stays null when its field is absent, and a missing
     * email later stops the Facebook sign-up.
     */
    private String fbuser_id, fbuser_firstname, fbuser_lastname, fbuser_mail;
    /**
     * Request code for the storage permissions asked before Facebook login.
     * onRequestPermissionsResult only reruns the camera and gallery codes, so after a grant under
     * this code the Facebook button has to be tapped again.
     */
    final int LOGIN_WITH_FB = 100;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);

        // A new key is drawn on every creation of the screen, so repeated visits spread
        // autocomplete calls over all configured entries.
        String[] resources = getResources().getStringArray(R.array.search_map_keys);
        key = resources[new Random().nextInt(resources.length)];

        // The callback has to be registered before any login starts. Success goes on to the Graph
        // profile request, while cancel and error both end in the generic request-error toast.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        getProfileInformation();

                    }

                    @Override
                    public void onCancel() {
                        showToastGetDataError();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        showToastGetDataError();
                    }
                }
        );

        imageLoader = ImageLoader.getInstance();
        activity = RegisterActivity.this;
        civil_value = (TextView) findViewById(R.id.civil_value);
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);
        civil_tv = (TextView) findViewById(R.id.civil_tv);
        reg_image_txt = (TextView) findViewById(R.id.reg_image_txt);
        reg_top_txt = (TextView) findViewById(R.id.reg_top_txt);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_prename = (TextView) findViewById(R.id.tv_prename);
        tv_email = (TextView) findViewById(R.id.tv_email);
        TextView tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_password = (TextView) findViewById(R.id.tv_password);
        tvTitle = (TextView) findViewById(R.id.title);
        myImage = (ImageView) findViewById(R.id.reg_image_imgview);

        lastname_editext = (EditText) findViewById(R.id.reg_name_etxt);
        firstname_edittext = (EditText) findViewById(R.id.reg_prenom_etxt);
        email_editext = (EditText) findViewById(R.id.reg_email_etxt);
        phone_editext = (EditText) findViewById(R.id.reg_phone_etxt);
        password_editext = (EditText) findViewById(R.id.reg_password_etxt);
        reg_city_etxt = (PlaceAutoCompleteTextView) findViewById(R.id.address_etxt);
        register_button = (Button) findViewById(R.id.reg_suivant_btn);
        login_fb_btn = (Button) findViewById(R.id.login_fb_btn);
        spinner_year = (Spinner) findViewById(R.id.spinner_year);
        reg_cancel_btn = (Button) findViewById(R.id.reg_cancel_btn);

        tvTitle.setTypeface(roboto_condensed);
        reg_top_txt.setTypeface(roboto_regular);
        reg_image_txt.setTypeface(roboto_medium);
        civil_tv.setTypeface(roboto_medium);
        tv_birthday.setTypeface(roboto_medium);
        tv_name.setTypeface(roboto_medium);
        tv_prename.setTypeface(roboto_medium);
        tv_email.setTypeface(roboto_medium);
        tv_phone.setTypeface(roboto_medium);
        tv_password.setTypeface(roboto_medium);
        firstname_edittext.setTypeface(roboto_medium);
        civil_value.setTypeface(roboto_medium);
        lastname_editext.setTypeface(roboto_medium);
        email_editext.setTypeface(roboto_medium);
        phone_editext.setTypeface(roboto_medium);
        password_editext.setTypeface(roboto_medium);
        reg_city_etxt.setTypeface(roboto_medium);
        tv_city.setTypeface(roboto_medium);
        reg_cancel_btn.setTypeface(roboto_condensed);
        register_button.setTypeface(roboto_condensed);
        login_fb_btn.setTypeface(roboto_condensed);

        // The list runs from the current year down to 1900. With a current year Y it holds Y-1899
        // entries, newest first, so the spinner starts on the current year.
        ArrayList<String> data = new ArrayList<String>();

        int from = 1900;
        Calendar cal = Calendar.getInstance();
        int to = cal.get(Calendar.YEAR);

        for (int i = to; i >= from; i--) {
            data.add(Integer.toString(i));
        }

        MySpinnerAdapter adapter = new MySpinnerAdapter(activity, R.layout.spinner_text, data);
        // The open list shows single-choice rows, while the closed spinner uses spinner_text
        // through MySpinnerAdapter.
        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spinner_year.setAdapter(adapter);

        civil_value.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showSexDialog();
            }
        });

        login_fb_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FBLogin();
            }
        });

        reg_cancel_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        // Suggestions may show after one character, but a request only starts once the trimmed
        // text reaches three characters.
        reg_city_etxt.setThreshold(1);
        reg_city_etxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each qualifying keystroke starts another PlacesTask without cancelling earlier
                // ones. Whichever ParserTask finishes last sets the suggestion adapter.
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

        myImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pickImageDialog();
            }

        });

        register_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                validateInput();
            }
        });

        // App Indexing client. It is connected in onStart before the view action is reported, and
        // disconnected in onStop after the action ends.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Entry point for the photo chooser, opened by tapping the avatar.
     */
    public void pickImageDialog() {
        showDialog();
    }

    /**
     * Posts to the main thread so it can be called from Facebook and Graph callbacks as well as
     * from task results. The toast uses the common_request_error text.
     */
    public void showToastGetDataError() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(activity, activity.getString(R.string.common_request_error),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the courtesy choices in a centred, cancelable DialogPlus. The list rows come from
     * DialogListAdapter and the items from sex_dropdown_profile.
     */
    public void showSexDialog() {
        final DialogPlus dialog = DialogPlus.newDialog(RegisterActivity.this)
                .setContentHolder(new ViewHolder(R.layout.custom_dialog)).setCancelable(true)
                .setGravity(Gravity.CENTER).create();
        dialog.show();
        View view = dialog.getHolderView();
        ListView listview = (ListView) view.findViewById(R.id.listview);
        String[] items = getResources().getStringArray(R.array.sex_dropdown_profile);
        DialogListAdapter adapter = new DialogListAdapter(
                new ArrayList<String>(Arrays.asList(items)));
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long itemId) {
                // The list position, not the text, is what gets stored and sent. For example,
                // picking the second row gives index 1.
                index = position;
                dialog.dismiss();
                // The cast holds because DialogListAdapter.getView returns the row's TextView
                // itself.
                String selectedText = ((TextView) view).getText().toString();
                civil_value.setText(selectedText);
            }
        });
    }

    /**
     * Asks Graph for the current token's id, first_name, last_name and email. On a reply it copies
     * each field present, then starts FBLoginDoInBackgrd with fbImage true, so the first pass is
     * always a login attempt.
     */
    public void getProfileInformation() {

        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        // A null object means the request gave no user data, so nothing is stored
                        // and no task is started.
                        if (object == null) {
                            showToastGetDataError();
                            return;
                        }
                        try {
                            if (object.has("id")) {
                                fbuser_id = object.getString("id");
                            }

                            if (object.has("first_name")) {
                                fbuser_firstname = object.getString("first_name");
                            }
                            if (object.has("last_name")) {
                                fbuser_lastname = object.getString("last_name");
                            }
                            if (object.has("email")) {
                                fbuser_mail = object.getString("email");
                            }

                            // The task is started on the main thread whatever thread delivered the
                            // Graph callback.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    fbImage = true;
                                    new FBLoginDoInBackgrd().executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        } catch (JSONException e) {
                            showToastGetDataError();
                        }
                    }
                });
        // Without an explicit fields list, Graph returns only a default subset, so names and email
        // are requested by name.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Any exception raised while starting the Facebook flow is printed and otherwise ignored.
     */
    public void FBLogin() {
        try {
            handleLoginFacebookClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both storage permissions are required up front because the Facebook path may write the
     * profile picture under external storage. The FBLogin preference is set true only once the
     * login actually starts.
     */
    private void handleLoginFacebookClick() {
        if (checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            loginToFacebook();
            PreferenceManager.FBLogin(true, activity);
        } else {
            ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    LOGIN_WITH_FB);
        }
    }

    /**
     * Any cached Facebook token counts as logged in, whatever its expiry.
     */
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    /**
     * With a token present, it skips the login UI and goes straight to the Graph request.
     * Otherwise the login UI opens, and its result returns through onActivityResult,
     * callbackManager and onSuccess.
     */
    public void loginToFacebook() {
        if (isLoggedIn()) {
            getProfileInformation();
        } else {
            LoginManager.getInstance()
                    .logInWithReadPermissions(activity, Arrays.asList(PERMISSIONS));
        }
    }

    /**
     * Handles three kinds of results in one place: Facebook login, camera capture and gallery
     * pick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The forward comes first and runs for every request code, so Facebook results are
        // delivered even though the branches below only match the photo codes.
        callbackManager.onActivityResult(requestCode, resultCode, intent);

        // resultCode 0 is RESULT_CANCELED, so any other result, including RESULT_OK, is treated as
        // a captured photo.
        if (requestCode == CAMERA_PHOTO_REQUEST && resultCode != 0) {
            try {
                // imageFile can be null while sdcardfile still holds the capture path. The file is
                // rebuilt from the path so the delete below has a target.
                if (imageFile == null && sdcardfile != null) {
                    imageFile = new File(sdcardfile);
                }

                // Reads the EXIF orientation of the captured file to build a rotation. Flip values
                // and the -1 default leave the matrix as identity.
                Matrix matrix = new Matrix();
                ExifInterface exif = new ExifInterface(sdcardfile);
                int xporientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                if (xporientation == ExifInterface.ORIENTATION_NORMAL) {
                    Log.d("ORIENTATION-->", "Normal");
                } else if (xporientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    Log.d("ORIENTATION-->", "Rotate 90");
                    matrix.postRotate(90);
                } else if (xporientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    Log.d("ORIENTATION-->", "Rotate 180");
                    matrix.postRotate(180);
                } else if (xporientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    Log.d("ORIENTATION-->", "Rotate 270");
                    matrix.postRotate(270);
                }

                // The photo is decoded at a reduced size around 600x600 and then rotated. For
                // example, a ROTATE_90 image decoded at 600x450 comes out 450x600.
                myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600, 600);
                myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, myBitMap.getWidth(),
                        myBitMap.getHeight(), matrix, false);
                // The rotated image is written back over the camera file as a quality-100 JPEG,
                // replacing the unrotated original.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                imageFile.delete();
                imageFile = new File(sdcardfile);
                FileOutputStream fos = new FileOutputStream(imageFile);
                fos.write(byteArray);
                fos.close();
                if (myBitMap != null) {
                    // The 250x250 copy is what gets displayed and uploaded. sdcardfile now points
                    // to a new timestamped file in the cache directory, and the camera file stays
                    // where it was written.
                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
                    sdcardfile = getCacheDir() + File.separator + getFileName();

                    RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(
                            getResources(), myBitMap);
                    rounded.setCircular(true);
                    myImage.setImageDrawable(rounded);

                    FileOutputStream fileOutPutStream = null;
                    try {
                        fileOutPutStream = new FileOutputStream(sdcardfile);
                        myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutPutStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The gallery URI is turned into a file path by CommonMethods.getPath. Nothing happens
        // unless that path names an existing regular file.
        if (requestCode == GALLERY_PHOTO_REQUEST && resultCode != 0) {
            try {
                String filename = CommonMethods.getPath(intent.getData(), this);
                Log.d("uri", "" + filename);
                myFile = new File(filename);
                if (myFile != null && myFile.isFile()) {
                    // Same 600 then 250 sizing as the camera path, but no EXIF rotation is applied
                    // here.
                    myBitMap = CommonMethods.decodeSampledBitmapFromFile(myFile.getPath(), 600, 600);
                    myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);

                    if (myBitMap != null) {
                        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(
                                getResources(), myBitMap);
                        rounded.setCircular(true);
                        myImage.setImageDrawable(rounded);

                        FileOutputStream out = null;
                        // As in the camera branch, the upload path switches to a fresh cache file
                        // holding the 250x250 JPEG.
                        sdcardfile = getCacheDir() + File.separator + getFileName();

                        try {
                            out = new FileOutputStream(sdcardfile);
                            myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a name from the current time to the second. "yyyyMMddHHmmss" gives 14 digits, plus
     * ".jpg", 18 characters in total. Two calls within the same second return the same name.
     */
    public static String getFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date data = new Date();
        return dateFormat.format(data) + ".jpg";
    }

    /**
     * Describes this screen as a completed VIEW action for App Indexing. The same action is
     * reported at start and at end.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder().setName("Register Page").setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]")).build();
        return new Action.Builder(Action.TYPE_VIEW).setObject(object).setActionStatus(Action.STATUS_TYPE_COMPLETED).build();
    }

    /**
     * The client must be connected before the action is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    /**
     * The action is ended while the client is still connected, then the client is disconnected.
     */
    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    /**
     * Plain dialog listing the alert_photo items. Positions 0, 1 and 2 mean camera, gallery and
     * cancel, so that array's order has to match; any other position does nothing.
     */
    public void showDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow();
        // The no-title feature has to be requested before setContentView, as the platform
        // requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(true);
        ListView listview = (ListView) dialog.findViewById(R.id.listview);
        String[] items = getResources().getStringArray(R.array.alert_photo);
        DialogListAdapter adapter = new DialogListAdapter(
                new ArrayList<String>(Arrays.asList(items)));
        listview.setAdapter(adapter);
        dialog.show();

        listview.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (position == 0) {
                    addPhoto();
                    dialog.cancel();
                } else if (position == 1) {
                    addPhotoFromGallery();
                    dialog.cancel();
                } else if (position == 2) {
                    dialog.cancel();
                }
            }
        });
    }

    /**
     * Opens the image picker once storage access is granted. Otherwise it asks under
     * GALLERY_PHOTO_REQUEST, and a full grant reopens the picker.
     */
    private void addPhotoFromGallery() {
        if (checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent in = new Intent(Intent.ACTION_PICK);
            in.setType("image/*");
            startActivityForResult(in, GALLERY_PHOTO_REQUEST);
        } else {
            ActivityCompat.requestPermissions(RegisterActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, GALLERY_PHOTO_REQUEST);
        }
    }

    /**
     * Creates the output file, exposes it through a URI from CommonMethods.getUriFromFile and
     * starts the camera to write into it. imageFile and sdcardfile are set before the camera opens
     * so onActivityResult can find the capture.
     */
    private void addPhoto() {
        if (checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) && checkPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                imageFile = CommonMethods.getOutputMediaFile();
                sdcardfile = imageFile.getAbsolutePath();
                mImageCaptureUri = CommonMethods.getUriFromFile(activity, imageFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(intent, CAMERA_PHOTO_REQUEST);
            } catch (SecurityException e) {
                showPermissionDialog(CAMERA_PHOTO_REQUEST);
            }
        } else {
            ActivityCompat.requestPermissions(RegisterActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PHOTO_REQUEST);
        }
    }

    /**
     * Asks for the camera permission only when it is missing; otherwise nothing is shown.
     */
    private void showPermissionDialog(int requestCode) {
        if (!checkPermission(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(RegisterActivity.this,
                    new String[]{Manifest.permission.CAMERA}, requestCode);
        }
    }

    /**
     * Returns true only when the permission is currently granted, false for any other status.
     */
    public static boolean checkPermission(Context context, String accessPermission) {
        boolean isElligible = false;
        int permissionStatus = ActivityCompat.checkSelfPermission(context, accessPermission);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            isElligible = ActivityCompat.checkSelfPermission(context,
                    accessPermission) == PackageManager.PERMISSION_GRANTED;
        }
        return isElligible;
    }

    /**
     * Turns each denied permission into a feature label, once per group. For example, denying both
     * storage permissions and the camera gives two labels joined as "camera, storage" in the alert
     * text. Permissions outside the four groups add no label. If no label is collected, the camera
     * or gallery action for the request code is retried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> denidedPermissions = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA) && !denidedPermissions.contains(
                        getString(R.string.access_camera))) {
                    denidedPermissions.add(getString(R.string.access_camera));
                } else if ((permissions[i].equalsIgnoreCase(
                        Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[i].equalsIgnoreCase(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) && !denidedPermissions.contains(
                        getString(R.string.access_storage))) {
                    denidedPermissions.add(getString(R.string.access_storage));
                } else if ((permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)
                        || permissions[i].equalsIgnoreCase(
                        Manifest.permission.ACCESS_COARSE_LOCATION)) && !denidedPermissions.contains(
                        getString(R.string.access_location))) {
                    denidedPermissions.add(getString(R.string.access_location));
                } else if ((permissions[i].equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS)
                        || permissions[i].equalsIgnoreCase(
                        Manifest.permission.READ_CONTACTS)) && !denidedPermissions.contains(
                        getString(R.string.access_contact))) {
                    denidedPermissions.add(getString(R.string.access_contact));
                }
            }
        }
        if (denidedPermissions.size() > 0) {
            String devicefeature = "";
            for (int i = 0; i < denidedPermissions.size(); i++) {
                devicefeature += denidedPermissions.get(i);
                if (i < denidedPermissions.size() - 1) {
                    devicefeature += ", ";
                }
            }
            CommonMethods.showAlertMessage(this, "",
                    getString(R.string.access_denied_notify, getString(R.string.app_name),
                            devicefeature), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            switch (requestCode) {
                case CAMERA_PHOTO_REQUEST:
                    addPhoto();
                    break;
                case GALLERY_PHOTO_REQUEST:
                    addPhotoFromGallery();
                    break;
            }
        }
    }

    /**
     * Checks run in order and only the first failure is shown: required fields (courtesy, first
     * name, last name, email, password), email format, password length, then connectivity. Phone,
     * city and photo are optional.
     */
    public void validateInput() {
        if (index == -1 || firstname_edittext.getText().toString().length() == 0 || lastname_editext.getText()
                .toString().length() == 0 || email_editext.getText().toString().length() == 0
                || password_editext.getText().toString().length() == 0) {
            CommonMethods.showAlert(RegisterActivity.this, getString(R.string.enter_all_fields));
        } else if (email_editext.getText().toString().trim().length() != 0 && !CommonMethods
                .validateEmail(email_editext.getText().toString().trim())) {
            CommonMethods.showAlert(RegisterActivity.this, getString(R.string.enter_valid_email));
        } else if (password_editext.getText().toString().length() < 6) {
            CommonMethods.showAlert(activity, "Le mot de passe doit contenir 6 caractères minimum");
        } else if (!InternetConnection.isConnected(activity)) {
            CommonMethods.showAlert(RegisterActivity.this, getString(R.string.no_internet));
        } else {
            new RegisterDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Posts the registration form off the main thread. The response starts empty in onPreExecute,
     * so a failure inside postData reaches onPostExecute with the empty WebResponse's code and
     * content.
     */
    class RegisterDoInBackgrd extends AsyncTask<Void, Void, Void> {

        WebResponse response;
        JSONObject jsonObj;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                postData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showProgressDialog(false);
            // 503 replaces this screen with the maintenance screen on a cleared task. Codes other
            // than 503 and 200 show the body as a toast.
            if (response.code == 503) {
                RegisterActivity.this.finish();
                Intent intent = new Intent(activity, MaintenanceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                RegisterActivity.this.startActivity(intent);
            } else if (response.code == 200) {
                try {
                    jsonObj = new JSONObject(response.content);
                    // A JSON null comes back from getString as the text "null", which is why that
                    // text is rejected along with empty.
                    String userId = jsonObj.getString("user_id");

                    if (userId.length() != 0 && userId != null && !userId.equals("null")) {
                        // The login reuses the form's email and password, so a successful
                        // registration leads straight into the main screen.
                        new LoginDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    // The uploaded cache photo is deleted after any 200 reply, whether or not a
                    // user id came back.
                    if (!TextUtils.isEmpty(sdcardfile)) {
                        FileUtils.deleteQuietly(new File(sdcardfile));
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            } else
                showToast(response.content);
        }

        /**
         * Reads the form, prefixes the password with password_key and encrypts it with
         * LoginActivity.encryptPassword, the same transform the login step applies. LinkedHashMap
         * keeps the fields in insertion order for postFile.
         */
        public void postData() {
            try {
                first_name = firstname_edittext.getText().toString().trim();
                last_name = lastname_editext.getText().toString().trim();
                email = email_editext.getText().toString().trim();
                phone = phone_editext.getText().toString().trim();
                password = password_editext.getText().toString().trim();
                password = getString(R.string.password_key) + password;
                password = LoginActivity.encryptPassword(password);

                // The year list is never empty, so a year is always selected and user[birthday] is
                // always sent.
                birthDay = spinner_year.getSelectedItem().toString();

                String signUrl = getString(R.string.users_url);
                HashMap<String, String> components = new LinkedHashMap<String, String>();
                components.put("user[email]", email);
                components.put("user[password]", password);
                components.put("user[firstname]", first_name);
                components.put("user[lastname]", last_name);
                components.put("user[courtesy]", Integer.toString(index));
                if (!TextUtils.isEmpty(sdcardfile)) {
                    // The photo value joins a fresh timestamp name and the local cache path with
                    // "--". This name comes from a separate getFileName call, so it can differ
                    // from the cache file's own name.
                    components.put("user[photo][file]", getFileName() + "--" + sdcardfile);
                }
                if (!TextUtils.isEmpty(birthDay)) {
                    components.put("user[birthday]", birthDay);
                }
                if (!TextUtils.isEmpty(phone)) {
                    components.put("user[phone]", phone);
                }
                response = BaseWebService.getInstance().postFile(signUrl, components);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs in with the form's credentials after a successful registration. The saved session and
     * profile then let runPostExecute open the main screen.
     */
    class LoginDoInBackgrd extends AsyncTask<Void, Void, Void> {

        WebResponse response;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                postData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The result is handled before the progress dialog is hidden.
            runPostExecute();
            showProgressDialog(false);
        }

        public void postData() {
            try {

                // Same trim, prefix and encrypt steps as the registration, so the login sends the
                // same password value the account was created with.
                email = email_editext.getText().toString().trim();
                password = password_editext.getText().toString().trim();
                password = getString(R.string.password_key) + password;
                password = LoginActivity.encryptPassword(password);
                // Both login-type flags are cleared, marking this as an email login.
                PreferenceManager.FBLogin(false, activity);
                PreferenceManager.saveLogin(false, activity);
                String clientId = PreferenceManager.getDeviceToken(activity);
                // A device token shorter than 10 characters, or empty, is replaced by the literal
                // "null", and the device is recorded as unregistered.
                if (!TextUtils.isEmpty(clientId) && clientId.length() >= 10) {
                    PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE", true, activity);
                } else {
                    clientId = "null";
                    PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE", false, activity);
                }

                // Credentials, device type, token and device name are all sent in the query string
                // of a GET.
                String loginUrl =
                        getString(R.string.login_url) + "email=" + email + "&password=" + password + "&device="
                                + getString(R.string.android) + "&identifier=" + clientId + "&authorized=1&name=" + PreferenceManager
                                .getDeviceName(activity);

                response = BaseWebService.getInstance().getWithoutSession(loginUrl);
                // Credentials and profile are stored only for a 200 with a non-empty body.
                // ServerUtilities.register receives the session id as read from preferences right
                // after the profile is saved.
                if (response.code == 200 && !TextUtils.isEmpty(response.content)) {
                    PreferenceManager.setLoginUserName(email, activity);
                    PreferenceManager.setEmail(email, activity);
                    PreferenceManager.setLoginPassword(password, activity);
                    DataParseUtils.saveUserProfileData(response.content, activity);
                    ServerUtilities.register(activity, PreferenceManager.getSessionID(activity));
                }
            } catch (Exception e) {
                Logger.e(this.getClass().getName(), "", e);
            }
        }

        /**
         * A 200 with an empty body does nothing. 401 shows the error_401 alert. 503 opens the
         * maintenance screen on a cleared task. Any other code shows the body in an alert.
         */
        public void runPostExecute() {
            switch (response.code) {
                case 200: {
                    if (!TextUtils.isEmpty(response.content)) {
                        Intent intent = new Intent(activity, MainActivity.class);
                        startActivity(intent);
                        RegisterActivity.this.finish();
                    }
                }
                break;

                case 401: {
                    CommonMethods.showAlert(activity, getString(R.string.error_401));
                }
                break;

                case 503: {
                    RegisterActivity.this.finish();
                    Intent intent = new Intent(activity, MaintenanceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                break;

                default: {
                    CommonMethods.showAlert(activity, response.content);
                }
            }
        }
    }

    /**
     * Read-only list adapter used by both the courtesy and photo dialogs. The row position doubles
     * as the item id.
     */
    private class DialogListAdapter extends BaseAdapter {

        private final ArrayList<String> data;

        public DialogListAdapter(ArrayList<String> mData) {
            this.data = mData;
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

        /**
         * A new row is inflated for every call, ignoring the recycled view. It returns the
         * spinnerText TextView, which showSexDialog relies on when it casts the clicked view.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();

            View rowView = inflater.inflate(R.layout.alert_list_row, parent, false);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.spinnerText);
            txtTitle.setTypeface(roboto_regular);
            txtTitle.setText(data.get(position));
            return txtTitle;
        }
    }

    /**
     * Year spinner adapter whose resource layouts must have a TextView at their root, since both
     * overrides cast the view. The closed spinner uses the medium typeface and the open list the
     * condensed one.
     */
    private class MySpinnerAdapter extends ArrayAdapter<String> {

        private MySpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTypeface(roboto_medium);

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            view.setTypeface(roboto_condensed);

            return view;
        }
    }

    /**
     * Fetches the URL with a plain GET and joins the body's lines without separators. Any failure
     * is printed and an empty string is returned, because data is assigned only after the full
     * read.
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
     * Fetches autocomplete suggestions from the Google Places autocomplete JSON endpoint for the
     * typed text.
     */
    private class PlacesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... place) {
            String data = "";

            String input = "";

            try {
                // Only place[0] is used, URL-encoded as UTF-8. If encoding fails, input stays
                // empty and the request goes out without it.
                input = "input=" + URLEncoder.encode(place[0], "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            // Limits results to cities in France with French text. Typing "Par" gives
            // input=Par&types=(cities)&components=country:fr&language=fr&sensor=false& followed by
            // the chosen key.
            String types = "&types=(cities)";

            String components = "&components=country:fr";

            String language = "&language=fr";

            String sensor = "&sensor=false&";

            String parameters =
                    input + types + components + language + sensor + RegisterActivity.this.key;

            String output = "json";

            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/" + output + "?"
                    + parameters;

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

            // Parsing runs in a second task so the JSON work stays off the main thread. An empty
            // reply makes the parser fail and yields no adapter change.
            parserTask = new ParserTask();

            parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
        }
    }

    /**
     * Turns the autocomplete JSON into rows for the city field.
     */
    private class ParserTask
            extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

        JSONObject jObject;

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {

            List<HashMap<String, String>> places = null;

            PlaceJSONParser placeJsonParser = new PlaceJSONParser();

            try {
                jObject = new JSONObject(jsonData[0]);

                // PlaceJSONParser returns one map per suggestion. Any exception leaves places
                // null.
                places = placeJsonParser.parse(jObject);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            // Each map's "description" value is shown as the single text line of a row.
            String[] from = new String[]{"description"};
            int[] to = new int[]{android.R.id.text1};

            if (result != null) {
                SimpleAdapter adapter = new SimpleAdapter(RegisterActivity.this, result,
                        android.R.layout.simple_list_item_1, from, to);
                // Each reply replaces the adapter, so the suggestions shown are those of the last
                // task to finish.
                reg_city_etxt.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Also called by the cancel button. The screen goes back to the welcome screen with the
     * back-slide animation and then finishes.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        Intent i = new Intent(RegisterActivity.this, WelcomeActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
        finish();
    }

    /**
     * Each run returns a code, and onPostExecute starts a fresh task for the next step. A sequence
     * runs login (fbImage true), unknown user, picture saved (NEED_SIGNUP, fbImage false), sign-up
     * (SIGNUP_DONE, fbImage true), login again, LOGIN_DONE. A new instance is needed each time
     * because an AsyncTask runs only once.
     */
    class FBLoginDoInBackgrd extends AsyncTask<Void, Void, Integer> {

        private final int LOGIN_DONE = 0;
        private final int NEED_SIGNUP = 1;
        private final int SIGNUP_DONE = 2;
        private final int SIGNUP_FAILED = 3;
        private final int LOGIN_FAILED = 4;
        private final int SIGNUP_FAILED_NO_EMAIL = 5;

        private WebResponse response;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            try {
                // An exception thrown out of postData is reported as LOGIN_FAILED.
                return postData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return LOGIN_FAILED;
        }

        @Override
        protected void onPostExecute(Integer result) {
            showProgressDialog(false);
            // LOGIN_DONE opens the main screen and closes this one.
            if (result == LOGIN_DONE) {
                Intent intent = new Intent(activity, MainActivity.class);
                startActivity(intent);
                RegisterActivity.this.finish();
            } else if (result == NEED_SIGNUP || result == SIGNUP_DONE) {
                new FBLoginDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (result == SIGNUP_FAILED_NO_EMAIL) {
                // Logging out of Facebook makes the next attempt ask again. Confirming the alert
                // restarts this screen from scratch.
                LoginManager.getInstance().logOut();
                CommonMethods.showAlertMessage(activity, R.string.app_name,
                        R.string.signup_fb_no_email, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent =
                                        new Intent(activity, RegisterActivity.class);
                                startActivity(intent);
                                RegisterActivity.this.finish();
                            }
                        });
            } else if (result == SIGNUP_FAILED || result == LOGIN_FAILED) {
                // Only a failed sign-up logs out of Facebook, while a failed login keeps the
                // token. Either way the server's text is shown if there is any, else the generic
                // error.
                if (result == SIGNUP_FAILED) {
                    LoginManager.getInstance().logOut();
                }
                if (response != null && !TextUtils.isEmpty(response.content)) {
                    showToast(response.content);
                } else {
                    showToastGetDataError();
                }
            }
        }

        /**
         * fbImage decides between a login attempt and a sign-up.
         */
        public int postData() {
            try {
                String deviceName = PreferenceManager.getDeviceName(activity);

                if (fbImage == true) {

                    String clientId = PreferenceManager.getDeviceToken(activity);
                    // Same device-token rule as the email login: under 10 characters or empty
                    // sends "null".
                    if (!TextUtils.isEmpty(clientId) && clientId.length() >= 10) {
                        PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE", true, activity);
                    } else {
                        clientId = "null";
                        PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE", false, activity);
                    }

                    // Logs in by Facebook id alone, with the device details in the query string.
                    String loginUrl =
                            getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + fbuser_id + "&device="
                                    + getString(R.string.android) + "&identifier=" + clientId + "&authorized=1&name=" + deviceName;
                    response = BaseWebService.getInstance().getWithoutSession(loginUrl);

                    try {
                        // Only a 200 with a body yields LOGIN_DONE, after the profile is saved and
                        // ServerUtilities.register is called. An empty 200, 401, 503 and 1000
                        // break out to LOGIN_FAILED, with 503 also closing this screen and opening
                        // the maintenance screen.
                        switch (response.code) {
                            case 200: {
                                if (!TextUtils.isEmpty(response.content)) {
                                    DataParseUtils.saveUserProfileData(response.content, activity);
                                    ServerUtilities.register(activity,
                                            PreferenceManager.getSessionID(activity));
                                    return LOGIN_DONE;
                                }
                            }
                            break;
                            case 401: {
                            }
                            break;
                            case 503: {
                                RegisterActivity.this.finish();
                                Intent intent = new Intent(activity, MaintenanceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                RegisterActivity.this.startActivity(intent);
                            }
                            break;
                            case 1000: {

                            }
                            break;

                            default: {
                                // Unknown Facebook user: save the profile picture before signing up
                                String imageUrl =
                                        "http://graph.facebook.com/" + fbuser_id + "/picture?type=large";
                                Log.i("IMGURL", imageUrl);
                                // The picture is loaded synchronously, which works because this
                                // runs in doInBackground. A null bitmap or a failed save falls
                                // through to LOGIN_FAILED.
                                Bitmap bitmapImage = imageLoader.loadImageSync(imageUrl);

                                if (bitmapImage != null) {
                                    try {

                                        File mediaStorageDir;
                                        // The folder is named after the app on mounted external
                                        // storage, otherwise the cache directory is used. mkdirs
                                        // creates it when missing.
                                        String state = Environment.getExternalStorageState();
                                        if (state.equals(Environment.MEDIA_MOUNTED)) {
                                            mediaStorageDir = new File(Environment.getExternalStorageDirectory(),
                                                    getResources().getString(R.string.app_name));
                                        } else {
                                            mediaStorageDir = getCacheDir();
                                        }
                                        if (!mediaStorageDir.exists()) {
                                            mediaStorageDir.mkdirs();
                                        }

                                        File file = new File(mediaStorageDir, getFileName());

                                        // filePath is what the sign-up pass sends as the photo.
                                        filePath = file.getAbsolutePath();

                                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                                        bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                        byte[] byteArray = out.toByteArray();
                                        FileOutputStream fos = new FileOutputStream(file);
                                        fos.write(byteArray);

                                        fos.close();
                                        // Flipping the flag sends the next task, started on
                                        // NEED_SIGNUP, into the sign-up branch.
                                        fbImage = false;
                                        return NEED_SIGNUP;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return LOGIN_FAILED;
                } else {
                    // signup start

                    String signUrl = getString(R.string.postFacebookUserAction_url) + "/" +
                            getString(R.string.users_url);
                    HashMap<String, String> components = new LinkedHashMap<String, String>();
                    // Courtesy is fixed at "0". Names and Facebook id are sent only when Graph
                    // returned them.
                    components.put("user[courtesy]", "0");

                    if (!TextUtils.isEmpty(fbuser_lastname)) {
                        components.put("user[lastname]", fbuser_lastname);
                    }
                    if (!TextUtils.isEmpty(fbuser_firstname)) {
                        components.put("user[firstname]", fbuser_firstname);
                    }
                    if (!TextUtils.isEmpty(fbuser_mail)) {
                        components.put("user[email]", fbuser_mail);
                    } else {
                        // A missing email stops the sign-up before any request is made.
                        return SIGNUP_FAILED_NO_EMAIL;
                    }
                    if (!TextUtils.isEmpty(fbuser_id)) {
                        components.put("user[facebook_id]", fbuser_id);
                    }
                    // The photo value joins a time-based name from CommonMethods and the saved
                    // picture path with "--".
                    components.put("user[photo][file]",
                            CommonMethods.getFileNameBaseOnTime() + "--" + filePath);
                    response =
                            BaseWebService.getInstance().postFileWithoutSession(signUrl, components);

                    // A 200 carrying a non-empty user_id switches back to the login branch for the
                    // next pass. 503 opens the maintenance screen and reports SIGNUP_FAILED. Any
                    // other outcome, 401 included, falls through to the email update below.
                    switch (response.code) {
                        case 200: {
                            if (!TextUtils.isEmpty(response.content)) {
                                JSONObject json = new JSONObject(response.content);
                                String userId = json.getString("user_id");
                                if (!TextUtils.isEmpty(userId)) {
                                    fbImage = true;
                                    return SIGNUP_DONE;
                                }
                            }
                        }
                        break;

                        case 401: {
                        }
                        break;

                        case 503: {
                            RegisterActivity.this.finish();
                            Intent intent = new Intent(activity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            RegisterActivity.this.startActivity(intent);
                            return SIGNUP_FAILED;
                        }
                    }


                    // Sends {"user":{"fid":…,"email":…}} to facebook/email. A success flag of true
                    // also counts as SIGNUP_DONE, so the next pass retries the login by Facebook
                    // id.
                    JSONObject user = new JSONObject();
                    JSONObject item = new JSONObject();
                    item.put("fid", fbuser_id);
                    item.put("email", fbuser_mail);
                    user.put("user", item);

                    response = BaseWebService.getInstance().putWithoutSession("facebook/email",
                            user.toString());

                    switch (response.code) {
                        case 200: {
                            if (!TextUtils.isEmpty(response.content)) {
                                JSONObject json = new JSONObject(response.content);
                                boolean success = json.getBoolean("success");
                                if (success) {
                                    fbImage = true;
                                    return SIGNUP_DONE;
                                }
                            }
                        }
                        break;

                        case 401: {
                        }
                        break;

                        case 503: {
                            RegisterActivity.this.finish();
                            Intent intent = new Intent(activity, MaintenanceActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            RegisterActivity.this.startActivity(intent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any remaining outcome, including an exception, reports SIGNUP_FAILED, which logs out
            // of Facebook in onPostExecute.
            return SIGNUP_FAILED;
        }
    }

}
