/*
 * Lets the user view and edit their profile, and sends the changes to the server. onCreateView
 * binds the views, loads the stored values through displayData and starts with the fields locked.
 * The first press of the main button unlocks the fields, and the second press checks the names and
 * starts UpdateProfileDoInBackgrd. That task uploads any chosen photo, PUTs the user JSON, logs in
 * again and retries on 401, and on success writes the values back to PreferenceManager. The photo
 * comes from the camera or the gallery through onActivityResult, and its path is shared with the
 * upload through sdcardfile. The city field chains PlacesTask and ParserTask on every text change
 * to fill its autocomplete list.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.activity.RegisterActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PlaceJSONParser;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class ParamProfileFragment extends ParamBaseFragment {
	private TextView edit_birth_title_tv;
	private TextView phone_number_tv, email_profil_tv, last_name_tv, first_name_tv, city_tv, date_de_naissance_tv, civil_tv, civil_value, tv_birthday;
	private EditText first_name_ediText, last_name_ediText, email_ediText, phone_number_ediText;
	private PlaceAutoCompleteTextView city_ediText;
	private RelativeLayout whole_layout;
	private Button layout_publier;

	private RoundedImageView roundedimage;
	private TextView textmodifimage,top_title_txt;
	private DisplayImageOptions avatarOptions;
	private LinearLayout date_de_naissance_layout;
	/**
	 * sdcardfile holds the path of the captured, picked or downloaded image, and a non-empty value
	 * makes postData upload it first. birthDay is shared by the date picker, the year spinner, the
	 * JSON body and the saved preferences.
	 */
	private String sdcardfile, birthDay, phoneNum, first_name, last_name, email,
			profileImgUrl, hometown;
	/**
	 * index is the courtesy position that postData sends as a string. It is set from the stored
	 * courtesy or from the dialog position. VAR_DATABASE is set to 1 when the image picker opens
	 * and to 0 when the date picker opens.
	 */
	private int index, VAR_DATABASE = 0;
	private final String TAG = ParamProfileFragment.class.getName();
	private String courtesy;
	private File imageFile;
	private String[] sexStrArray;
	/**
	 * Kept in a field so the Picasso target object stays reachable while a gallery image loads
	 * into it.
	 */
	private Target target;
	/**
	 * Content URI given to the camera as EXTRA_OUTPUT, built from the file that addPhoto creates.
	 */
	private Uri mImageCaptureUri;
	private Bitmap myBitMap = null;

	private Spinner spinner_year;
	private ArrayList<String> years;
	private View view_lock;
	/**
	 * Only called when non-null, with the trimmed city text, after the keyboard's search action.
	 */
	private SearchAddressListener listener;
	// done for google places API
	private PlacesTask placesTask;
	/**
	 * Each text change replaces placesTask with a new PlacesTask, and each finished PlacesTask
	 * replaces parserTask. The fields therefore hold only the most recent tasks.
	 */
	private ParserTask parserTask;
	/**
	 * Chosen at random from R.array.search_map_keys each time the view is created, and appended
	 * verbatim as the last query parameter of every autocomplete URL.
	 */
	private String key;

	boolean isPasswordChanged = false;
	/**
	 * True means the fields are read-only and the button shows the modifier label; false means
	 * they are editable and the button submits.
	 */
	private boolean isLock = true;

	/**
	 * Enables or disables the profile fields according to the lock state.
	 */
	public void setLockView() {
		
		// Only civil_value and the three name and phone EditTexts change their enabled state. The
		// year spinner only changes clickability, and the email and city fields are never touched
		// here.
		if(isLock) {
			civil_value.setEnabled(false);
			last_name_ediText.setEnabled(false);
			first_name_ediText.setEnabled(false);
			phone_number_ediText.setEnabled(false);
			
			
			civil_value.setClickable(false);
			last_name_ediText.setClickable(false);
			first_name_ediText.setClickable(false);
			spinner_year.setClickable(false);
			phone_number_ediText.setClickable(false);
		} else {
			civil_value.setEnabled(true);
			last_name_ediText.setEnabled(true);
			first_name_ediText.setEnabled(true);
			phone_number_ediText.setEnabled(true);
			
			
			civil_value.setClickable(true);
			last_name_ediText.setClickable(true);
			first_name_ediText.setClickable(true);
			spinner_year.setClickable(true);
			phone_number_ediText.setClickable(true);
		}
	}
	
	/**
	 * Binds every view, wires the listeners, builds the year list and adapter, and then locks the
	 * fields and loads data. This last step must come after the spinner has its adapter, because
	 * displayData selects a year from it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.edit_profile_layout, container,
				false);
		
		setupMenuBar(view,5);
		top_title_txt=(TextView)view.findViewById(R.id.edit_title_tv);
		civil_value = (TextView) view.findViewById(R.id.civil_value);
		civil_tv = (TextView) view.findViewById(R.id.civil_tv);
		tv_birthday = (TextView) view.findViewById(R.id.tv_birthday);
		last_name_tv = (TextView) view.findViewById(R.id.last_name_tv);
		first_name_tv = (TextView) view.findViewById(R.id.first_name_tv);
		email_profil_tv = (TextView) view.findViewById(R.id.email_profil_tv);
		phone_number_tv = (TextView) view.findViewById(R.id.phone_number_tv);
		city_tv = (TextView) view.findViewById(R.id.city_tv);
		first_name_ediText = (EditText) view
				.findViewById(R.id.first_name_ediText);
		last_name_ediText = (EditText) view.findViewById(R.id.last_name_ediText);
		email_ediText = (EditText) view.findViewById(R.id.email_ediText);
		phone_number_ediText = (EditText) view.findViewById(R.id.phone_number_ediText);
		city_ediText = (PlaceAutoCompleteTextView) view.findViewById(R.id.city_ediText);
		whole_layout = (RelativeLayout) view.findViewById(R.id.whole_layout);
		layout_publier = (Button) view.findViewById(R.id.valider_btn);

		date_de_naissance_tv = (TextView) view.findViewById(R.id.date_de_naissance_tv);
		edit_birth_title_tv = (TextView) view.findViewById(R.id.edit_birth_title_tv);
		
		roundedimage = (RoundedImageView) view.findViewById(R.id.roundedimage);
		textmodifimage = (TextView) view.findViewById(R.id.textmodifimage);
		date_de_naissance_layout = (LinearLayout) view.findViewById(R.id.date_de_naissance_layout);
		spinner_year = (Spinner) view.findViewById(R.id.spinner_year);
		
		view_lock = view.findViewById(R.id.view_lock);
		
		// The fragment instance survives configuration changes, so fields such as sdcardfile,
		// birthDay and index keep their values while the view is rebuilt.
		setRetainInstance(true);
		
		String[] mapKeys = getResources().getStringArray(R.array.search_map_keys);
		// Random.nextInt(length) yields an index in the range 0 to length-1, so the array must
		// hold at least one entry or this throws.
		key=mapKeys[new Random().nextInt(mapKeys.length)];
		
		// With a threshold of 1, suggestions may appear as soon as one character is typed.
		city_ediText.setThreshold(1);

		city_ediText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returning true consumes the search action. Any other action returns false so the
				// default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (listener != null)
						listener.onSearchAddress(city_ediText.getText().toString().trim());
					return true;
				}
				return false;
			}
		});

		city_ediText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on the thread pool, so several lookups can be in flight at once and finish
				// in any order; the last ParserTask to finish sets the adapter. The setText call
				// in displayData also fires this, so loading a stored city starts a lookup.
				placesTask = new PlacesTask();
				placesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						s.toString());

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The same placeholder drawable covers the loading, empty-URI and failure cases. Images
		// are cached in memory and on disk, EXIF orientation is applied, and RGB_565 uses two
		// bytes per pixel.
		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.profile_noimg_new)
				.showImageForEmptyUri(R.drawable.profile_noimg_new)
				.showImageOnFail(R.drawable.profile_noimg_new).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		sexStrArray = getResources().getStringArray(R.array.sex_dropdown);

		roundedimage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImageDialog();
				VAR_DATABASE = 1;
			}
		});
		

		textmodifimage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImageDialog();
				VAR_DATABASE = 1;
			}
		});

		// Receives gallery images that Picasso loads from a URI. It writes the bitmap as a JPEG
		// into a folder named after the app on external storage, points sdcardfile at that file so
		// the upload sends it, and shows a 300-pixel crop.
		target = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap,
					Picasso.LoadedFrom loadedFrom) {
				try {
					File myDir = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath(),
							getString(R.string.app_name));
					// mkdir creates only the last path segment, which is enough because the
					// external storage root already exists.
					if (!myDir.isDirectory())
						myDir.mkdir();
					String fileName = RegisterActivity.getFileName();
					imageFile = new File(myDir, fileName);
					sdcardfile = imageFile.getAbsolutePath();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
					byte[] byteArray = bytes.toByteArray();
					FileOutputStream fo = new FileOutputStream(imageFile);
					fo.write(byteArray);
					fo.close();
					// Decodes the saved file rather than the given bitmap, so the preview shows
					// exactly what will be uploaded.
					myBitMap = BitmapFactory.decodeFile(sdcardfile);
					myBitMap = CommonMethods.getResizedandCropBitmap(myBitMap, 300);
					if (myBitMap != null)
						roundedimage.setImageBitmap(myBitMap);
				} catch (Exception ex) {
					Logger.e(TAG, "", ex);
				}
			}

			@Override
			public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}
		};

		// Opens the picker on the stored date parsed as dd/MM/yyyy, or on today when birthDay is
		// empty.
		date_de_naissance_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VAR_DATABASE = 0;
				int mYear = 0;
				int mMonth = 0;
				int mDay = 0;
				if (TextUtils.isEmpty(birthDay)) {
					final Calendar c = Calendar.getInstance();
					mYear = c.get(Calendar.YEAR);
					mMonth = c.get(Calendar.MONTH);
					mDay = c.get(Calendar.DAY_OF_MONTH);
				} else {
					long date = DateUtils.dateTimeStringToLong(
							"dd/MM/yyyy", birthDay);

					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(date);

					mDay = calendar.get(Calendar.DAY_OF_MONTH);
					mMonth = calendar.get(Calendar.MONTH);
					mYear = calendar.get(Calendar.YEAR);
				}

				// Launch Date Picker Dialog
				DatePickerDialog dpd = new DatePickerDialog(mActivity,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view,
									int year, int monthOfYear, int dayOfMonth) {
								// Display Selected date in textbox
								birthDay = dayOfMonth + "/"
										+ (monthOfYear + 1) + "/" + year;
								date_de_naissance_tv.setText(birthDay);

							}
						}, mYear, mMonth, mDay);
				dpd.show();
			}
		});

		civil_value.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showSexDialog();
			}
		});
		
		// Acts as a two-step toggle: the first press unlocks the fields, and the next press
		// validates and submits. isLock is not set back to true here; after success the OK dialog
		// leaves the screen.
		layout_publier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isLock) {
					isLock = false;
					lockFields();
					
				} else {
					
					first_name = first_name_ediText.getText().toString();
					last_name = last_name_ediText.getText().toString();
					// birthDay is replaced by the selected year string, such as "1985", and that
					// value is what postData sends and runPostExecute stores.
					birthDay = spinner_year.getSelectedItem().toString();

					// The check uses the untrimmed text, so a name made only of spaces passes here
					// but is sent as an empty string after the trim in postData.
					if (TextUtils.isEmpty(first_name)	|| TextUtils.isEmpty(last_name)) {
						showToast(mActivity.getString(R.string.enter_all_fields));

					} else {
						updateProfile();
					}
				}

			}
		});
		
		
		setupViews(view,true);
		
		last_name_ediText.setTypeface(roboto_medium);
		first_name_ediText.setTypeface(roboto_medium);
		email_ediText.setTypeface(roboto_medium);
		last_name_tv.setTypeface(roboto_medium);
		first_name_tv.setTypeface(roboto_medium);
		email_profil_tv.setTypeface(roboto_medium);
		phone_number_ediText.setTypeface(roboto_medium);
		city_ediText.setTypeface(roboto_medium);

		phone_number_tv.setTypeface(roboto_medium);
		city_tv.setTypeface(roboto_medium);
		civil_tv.setTypeface(roboto_medium);
		tv_birthday.setTypeface(roboto_medium);
		
		edit_birth_title_tv.setTypeface(roboto_medium);
		date_de_naissance_tv.setTypeface(roboto_medium);
		civil_value.setTypeface(roboto_medium);

		// Index 0 is the current year and the last entry is 1900, so the list holds (thisYear -
		// 1899) strings in descending order.
		years = new ArrayList<String>();
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = thisYear; i >= 1900; i--) {
			years.add(Integer.toString(i));
		}
		
		MySpinnerAdapter ad = new MySpinnerAdapter(mActivity, R.layout.spinner_text, years);
		ad.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spinner_year.setAdapter(ad);

		// Both lockFields and displayData need the views bound and the adapter set. displayData
		// also needs the years list filled, so it must run last.
		isLock = true;
		lockFields();
		displayData();
		
		return view;
	}

	/**
	 * Runs postData off the UI thread behind a progress dialog, and then runPostExecute on the UI
	 * thread. Only the final value of response decides whether success is shown.
	 */
	class UpdateProfileDoInBackgrd extends AsyncTask<Void, Void, Void> {
		WebResponse response;
		/**
		 * response1 holds the result of the automatic re-login that follows a 401.
		 */
		WebResponse response1;

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			response = new WebResponse();
			// The 400 preset stands until postData creates its own WebResponse at the start of its
			// try block.
			response.code = 400;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				postData();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showProgressDialog(false);
			runPostExecute();
		}

		/**
		 * Sends the image at sdcardfile as "user[photo]". On 200 it sets the profile_refresh
		 * preference. On 401 it either signs out or logs in again with the saved credentials and
		 * retries through postData. On 503 it opens MaintenanceActivity, and any other code shows
		 * the server content.
		 */
		private void postPhotoData() {
			try {
				String uploadFileUrl = getString(R.string.edit_profile_picture_url);
				Map<String, String> mapHeader = new LinkedHashMap<String, String>();
				// The value joins the file name from RegisterActivity.getFileName(), the separator
				// "--" and the absolute path, and BaseWebService.postFile receives it in that
				// form.
				mapHeader.put("user[photo]", RegisterActivity.getFileName()
						+ "--" + sdcardfile);
				response = BaseWebService.getInstance().postFile(uploadFileUrl,
						mapHeader);
				switch (response.code) {
				case HttpURLConnection.HTTP_OK:
					PreferenceUtils.saveBoolean("profile_refresh",	true, mActivity);
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					// When the login is not saved there is no way to log in again, so the session
					// id is cleared and deConnect runs on the UI thread.
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						if (PreferenceManager.isFBLogin(mActivity)) {
							String url = getString(R.string.getUserFacebookLoginAction_url)
									+ "facebookid="
									+ PreferenceManager.getFBUserId(mActivity)
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1"
									+ "&name="
									+ PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(url);
						} else {
							String url = getString(R.string.login_url)
									+ "email="
									+ PreferenceManager.getLoginUserName(mActivity)
									+ "&password="
									+ PreferenceManager.getLoginPassword(mActivity)
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1"
									+ "&name="
									+ PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(url);
						}
						// After re-login, 503 means maintenance, 200 replays postData (which
						// uploads the photo again because sdcardfile is still set), and anything
						// else clears the session.
						if (response1.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
									| Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else if (response1.code == HttpURLConnection.HTTP_OK) {
							postData();
						} else {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
						}
					}
					break;
				case HttpURLConnection.HTTP_UNAVAILABLE:
					// The activity is finished and MaintenanceActivity starts as the root of a new
					// task; CLEAR_TASK together with NEW_TASK removes the existing back stack.
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				default:
					showToast(response.content);
				}
			} catch (Exception ex) {
				Logger.e(TAG, "", ex);
			}
		}

		/**
		 * Builds {"user":{firstname, lastname, birthday, courtesy, email, phone}} and PUTs it to
		 * the relative path "users". Because response is replaced at the start, the photo upload's
		 * result never reaches runPostExecute; only the profile request's code does.
		 */
		public void postData() {
			if (!TextUtils.isEmpty(sdcardfile))
				postPhotoData();
			try {
				response = new WebResponse();
				JSONObject userObj = null;
				userObj = new JSONObject();
				JSONObject user = new JSONObject();
				user.put("firstname", first_name_ediText.getText().toString().trim());
				user.put("lastname", last_name_ediText.getText().toString().trim());
				// birthday is left out of the JSON entirely when empty, rather than being sent
				// blank.
				if (!TextUtils.isEmpty(birthDay))
					user.put("birthday", birthDay);
				// The courtesy index is sent as a string, such as "0" or "1", matching what
				// displayData reads back from preferences.
				user.put("courtesy", Integer.toString(index));
				// email comes from preferences as loaded by displayData, not from the email field.
				user.put("email", email);
				user.put("phone", phone_number_ediText.getText().toString().trim());
				isPasswordChanged = false;

				userObj.put("user", user);
				String url = "users";
				response = BaseWebService.getInstance().put(url, userObj.toString());
				switch (response.code) {
				case HttpURLConnection.HTTP_OK:
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					// The re-login path needs a live activity for preferences, strings and UI
					// calls, so it stops when the activity is gone or finishing.
					if (mActivity == null || mActivity.isFinishing())
						return;
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						if (PreferenceManager.isFBLogin(mActivity)) {
							String getUserFUrl = getString(R.string.getUserFacebookLoginAction_url)
									+ "facebookid="
									+ PreferenceManager.getFBUserId(mActivity)
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1"
									+ "&name="
									+ PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(getUserFUrl);
						} else {
							String loginUrl = getString(R.string.login_url)
									+ "email="
									+ PreferenceManager.getLoginUserName(mActivity)
									+ "&password="
									+ PreferenceManager.getLoginPassword(mActivity)
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1"
									+ "&name="
									+ PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(loginUrl);
						}
						if (response1.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
									| Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else if (response1.code == HttpURLConnection.HTTP_OK) {
							// A successful re-login replays this whole method, including the photo
							// upload and the PUT. The result of the replay becomes response.
							postData();
						} else {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
						}
					}
					break;
				case HttpURLConnection.HTTP_UNAVAILABLE:
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				default:
					showToast(response.content);
				}
			} catch (Exception ex) {
				Logger.e(TAG, "", ex);
			}
		}

		/**
		 * Runs on the UI thread and acts only on a 200 from the profile PUT. It stores the
		 * submitted values and shows a confirmation whose OK button also saves the city and
		 * navigates back.
		 */
		public void runPostExecute() {
			try {
				if (response.code == HttpURLConnection.HTTP_OK) {
					// first_name and last_name are the untrimmed values read when the button was
					// pressed, while the JSON carried trimmed copies.
					PreferenceManager.setFirstName(first_name, mActivity);
					PreferenceManager.setLastName(last_name, mActivity);
					PreferenceManager.setCourtesy(String.valueOf(index), mActivity);
					PreferenceManager.setBirthday(birthDay, mActivity);
					PreferenceManager.setPhone(
							phone_number_ediText.getText().toString().trim(),
							mActivity);
					
					
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(mActivity.getResources().getString(R.string.app_name));
					builder.setMessage(getResources().getString(R.string.info_update_success));
					// Because the dialog is cancelable, dismissing it without OK skips saving the
					// city and skips onBackPress.
					builder.setCancelable(true);
					builder.setPositiveButton(mActivity.getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									PreferenceManager.setBirthday(birthDay, mActivity);
									PreferenceManager.setPhone(
											phone_number_ediText.getText().toString().trim(),
											mActivity);
									PreferenceManager.setCity(
											city_ediText.getText().toString().trim(),
											mActivity);
									dialog.dismiss();
									onBackPress();
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}

			} catch (Exception ex) {
				Logger.e(TAG, "", ex);
			}
		}
	}

	/**
	 * Updating the Profile Details
	 */
	public void updateProfile() {
		// The task starts only when a connection is reported; otherwise a no-network toast is
		// shown and nothing is sent.
		if (InternetConnection.isConnected(mActivity)) {
			UpdateProfileDoInBackgrd model = new UpdateProfileDoInBackgrd();
			model.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else
			showToastNoNetwork();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume shows the action bar again and sets a white title with the parametres_1
		// string.
		mActivity.getSupportActionBar().show();
		mActivity.setToolbarColorTitle(android.R.color.white,
				R.string.parametres_1);
	}
	
	public void lockFields() {
		
		// The button label follows isLock, and setLockView then applies the same state to the
		// fields.
		if (isLock) {
			layout_publier.setText(mActivity.getString(R.string.modifier));	
		} else {
			layout_publier.setText(mActivity.getString(R.string.valider));
		}
		
		setLockView();
	}

	/**
	 * Downloads the content of the given URL as a string.
	 * 
	 * @param strUrl
	 * @return String
	 * @throws IOException
	 */

	private String downloadUrl(String strUrl) throws IOException {
		// Joins the response body line by line with the line breaks dropped. Any exception,
		// including the one getInputStream throws on an error status, is only logged, and the
		// method then returns "" because data is assigned only after a full read.
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();
			iStream = urlConnection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					iStream));
			StringBuffer sb = new StringBuffer();
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			data = sb.toString();
			br.close();
		} catch (Exception e) {
			Log.d("Exception", e.toString());
		} finally {
			if (iStream != null)
				iStream.close();
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return data;
	}

	/**
	 * Set the values to EditText fields.
	 */
	public void displayData() {
		// Copies the stored profile values into the fields and member variables. For the photo,
		// names, email, birthday and courtesy, the literal string "null" counts as absent; city
		// and phone only skip empty values.
		email = PreferenceManager.getEmail(mActivity);

		first_name = PreferenceManager.getFirstName(mActivity);
		last_name = PreferenceManager.getLastName(mActivity);
		phoneNum = PreferenceManager.getPhone(mActivity);
		birthDay = PreferenceManager.getBirthday(mActivity);
		profileImgUrl = PreferenceManager.getProfilePhoto(mActivity);
		hometown = PreferenceManager.getCity(mActivity);
		courtesy = PreferenceManager.getCourtesy(mActivity);

		if (!TextUtils.isEmpty(profileImgUrl)
				&& !profileImgUrl.equals("null"))
			imageLoader.displayImage(BaseWebService.getBaseImageUrl()
					+ profileImgUrl, roundedimage, avatarOptions);

		if (!TextUtils.isEmpty(first_name) && !first_name.equals("null"))
			first_name_ediText.setText(first_name);

		if (!TextUtils.isEmpty(last_name) && !last_name.equals("null"))
			last_name_ediText.setText(last_name);

		if (!TextUtils.isEmpty(email) && !email.equals("null"))
			email_ediText.setText(email);

		// The stored birthday is matched exactly against the year strings. "1985" selects that
		// year's index, while a value such as "5/3/1980" matches no entry and the spinner stays on
		// the current year.
		if (!TextUtils.isEmpty(birthDay) && !birthDay.equals("null")) {
			for (int i = 0; i < years.size(); i++) {
				if (years.get(i).equals(birthDay)) {
					spinner_year.setSelection(i);
					break;
				}
			}

		}
		if (!TextUtils.isEmpty(hometown))
			city_ediText.setText(hometown);

		if (!TextUtils.isEmpty(phoneNum))
			phone_number_ediText.setText(phoneNum);

		// Only "0" and "1" are recognised. Any other value leaves index at its current value and
		// the label unchanged.
		if (!TextUtils.isEmpty(courtesy) && !courtesy.equals("null"))
			if (courtesy.equals("0")) {
				civil_value.setText(getString(R.string.sex1));
				index = 0;
			} else if (courtesy.equals("1")) {
				civil_value.setText(getString(R.string.sex2));
				index = 1;
			}
		// The layout is made visible only after the fields have been filled.
		whole_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the courtesy choices in a DialogPlus list. The clicked position becomes index, so the
	 * order of R.array.sex_dropdown_profile must match the codes 0 and 1 that displayData maps
	 * back.
	 */
	public void showSexDialog() {
		final DialogPlus dialog = DialogPlus.newDialog(mActivity)
		        .setContentHolder(new ViewHolder(R.layout.custom_dialog))
		        .setCancelable(true)
		        .setGravity(Gravity.CENTER)
		        .create();
		
		dialog.show();
		
		View mView = dialog.getHolderView();
		 ListView lsvAutoText = (ListView) mView.findViewById(R.id.listview);
		 
		 String[] sexstr = getResources().getStringArray(R.array.sex_dropdown_profile);
		 ArrayList<String> sexArr = new ArrayList<String>();
		 sexArr.addAll(Arrays.asList(sexstr));
		 
		 DialogListAdapter newsListAdapter = new DialogListAdapter(sexArr);
		 lsvAutoText.setAdapter(newsListAdapter);
			
			
			lsvAutoText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					index = position;
					dialog.dismiss();
					// The cast works because DialogListAdapter.getView returns the TextView itself
					// as the row.
					civil_value.setText(((TextView) view).getText().toString());

				}
			});

	}

	/**
	 * Add photo from gallery intent.
	 */
	@Override
	public void addFromGallery(String imageType, int requestcode) {
		// The picker opens only when both storage permissions are granted; otherwise they are
		// requested with request code 1006.
		super.addFromGallery(imageType, requestcode);
		if (checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
				&& checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType(imageType);
			startActivityForResult(intent, requestcode);
		} else {
			ActivityCompat.requestPermissions(mActivity,
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE },
					1006);
		}
	}

	/**
	 * Lets the user choose between camera and gallery.
	 */
	public void pickImageDialog() {
		// Both the avatar and its text label call this.
		showDialog();
	}

	/**
	 * Positions 0, 1 and 2 of R.array.alert_post_photo_dropdown mean camera, gallery and cancel,
	 * so that array's order drives the branches below.
	 */
	public void showDialog() {
		final Dialog dialog = new Dialog(mActivity);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setCancelable(true);
		ListView lsvAutoText = (ListView) dialog.findViewById(R.id.listview);
		String[] choice = getResources().getStringArray(
				R.array.alert_post_photo_dropdown);
		ArrayList<String> choiceArr = new ArrayList<String>();
		choiceArr.addAll(Arrays.asList(choice));
		DialogListAdapter newsListAdapter = new DialogListAdapter(choiceArr);
		lsvAutoText.setAdapter(newsListAdapter);

		dialog.show();
		lsvAutoText
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (position == 0) {
							addPhoto();
							dialog.cancel();
						} else if (position == 1) {
							addFromGallery("image/*", 2889);
							dialog.cancel();
						} else if (position == 2) {
							dialog.cancel();
						}
					}
				});
	} 

	/**
	 * Add photo from camera intent.
	 */
	@Override
	public void addPhoto() {
		// The output file and its path are created before the camera starts, because the camera
		// result carries no path and onActivityResult reads sdcardfile instead. Code 1889 marks
		// the camera result.
		super.addPhoto();
		if (checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
				&& checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			imageFile = CommonMethods.getOutputMediaFile();
			sdcardfile = imageFile.getAbsolutePath();
			mImageCaptureUri = CommonMethods.getUriFromFile(mActivity,
					imageFile);
			try {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
				startActivityForResult(intent, 1889);
			} catch (SecurityException e) {
				// A SecurityException from starting the camera leads to a request for the CAMERA
				// permission, and only when that permission is missing.
				showPermissionDialog(1002);
			}
		} else {
			ActivityCompat.requestPermissions(mActivity,
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE },
					1002);
		}
	}

	private void showPermissionDialog(int requestCode) {
		if (!checkPermission(mActivity,
				Manifest.permission.CAMERA)) {
			ActivityCompat.requestPermissions(mActivity,
					new String[] { Manifest.permission.CAMERA }, requestCode);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED is 0, so any other result code counts as a capture. Orientation 6, 3 and
		// 8 rotate by 90, 180 and 270 degrees; 1, and the default of -1 when the tag is missing,
		// leave the image as it is.
		if (requestCode == 1889 && resultCode != 0) {
			try {
				if (imageFile == null && sdcardfile != null) {
					imageFile = new File(sdcardfile);
				}

				Matrix matrix = new Matrix();
				ExifInterface exif = new ExifInterface(sdcardfile);
				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, -1);
				if (orientation == 1) {
					Logger.d("ORIENTATION-->", "Normal");
				} else if (orientation == 6) {
					Logger.d("ORIENTATION-->", "Rotate 90");
					matrix.postRotate(90);
				} else if (orientation == 3) {
					Logger.d("ORIENTATION-->", "Rotate 180");
					matrix.postRotate(180);
				} else if (orientation == 8) {
					Logger.d("ORIENTATION-->", "Rotate 270");
					matrix.postRotate(270);
				}

				// The image is decoded subsampled with 600 by 600 requested, rotated, and written
				// back over the same path at quality 100, so the uploaded file is upright; a
				// 300-pixel crop is then shown.
				myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile,
						600, 600);
				myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, 
						myBitMap.getWidth(),
						myBitMap.getHeight(), matrix, false);

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				imageFile.delete();
				imageFile = new File(sdcardfile);
				byte[] byteArray = bytes.toByteArray();
				FileOutputStream fo = new FileOutputStream(imageFile);
				fo.write(byteArray);
				fo.close();
				myBitMap = CommonMethods.getResizedandCropBitmap(myBitMap, 300);
				if (myBitMap != null)
					roundedimage.setImageBitmap(myBitMap);
			} catch (Exception ex) {
				Logger.e(TAG, "", ex);
			}
		}
		// For a gallery pick, an http or https path goes through Picasso into target, which saves
		// a local copy and repoints sdcardfile. A local path is decoded and shown directly and
		// stays as the upload path. A null path makes Picasso load the URI itself.
		if (requestCode == 2889 && resultCode != 0) {
			try {

				// This local variable hides the mImageCaptureUri field, so the camera URI field is
				// left unchanged.
				Uri mImageCaptureUri = data.getData();
				sdcardfile = CommonMethods.getPath(mImageCaptureUri, mActivity);
				if (sdcardfile != null
						&& (sdcardfile.startsWith("http:/") || sdcardfile
								.startsWith("https:/"))) {
					Picasso.get()
							.load(mImageCaptureUri)
							.placeholder(
									getResources().getDrawable(
											R.drawable.tick_dummy))
							.error(getResources().getDrawable(
									R.drawable.tick_dummy)).noFade()
							.into(target);
				} else if (sdcardfile != null && !sdcardfile.startsWith("http:/") &&! sdcardfile.startsWith("https:/")) {
					myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600, 600);
					myBitMap = CommonMethods.getResizedandCropBitmap(myBitMap, 300);
					if (myBitMap != null)
						roundedimage.setImageBitmap(myBitMap);
				} else if (sdcardfile == null) {
					Picasso.get()
							.load(mImageCaptureUri)
							.placeholder(
									getResources().getDrawable(
											R.drawable.tick_dummy))
							.error(getResources().getDrawable(R.drawable.tick_dummy))
							.noFade().into(target);
				}
			} catch (Exception ex) {
				Logger.e(TAG, "", ex);
			}
		}
	}

	/**
	 * Each of the four navigation overrides first returns to MyProfileListFragment, then adds its
	 * screen over content_frame and pushes it on the back stack. The publication screen alone
	 * pushes it with a null name.
	 */
	@Override
	protected void callParamEmail() {
		super.callParamEmail();
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralEmailFragment fragment = new GeneralEmailFragment();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content_frame, fragment, "GeneralEmailFragment");
		transaction.addToBackStack("GeneralEmailFragment");
		transaction.commit();
	}

	@Override
	protected void callParamSmartphone() {
		super.callParamSmartphone();
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralSmartPhoneFragment fragment = new GeneralSmartPhoneFragment();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content_frame, fragment, "GeneralSmartPhoneFragment");
		transaction.addToBackStack("GeneralSmartPhoneFragment");
		transaction.commit();
	}

	@Override
	protected void callParamAddress() {
		super.callParamAddress();
		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamFavoriteFragment fragment = new ParamFavoriteFragment();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content_frame, fragment, "ParamFavoriteFragment");
		transaction.addToBackStack("ParamFavoriteFragment");
		transaction.commit();
	}

	@Override
	protected void callParamPublication() {
		super.callParamPublication();
		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamPublicationFragment fragment = new ParamPublicationFragment();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content_frame, fragment, "ParamPublicationFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private class ParserTask extends
			AsyncTask<String, Integer, List<HashMap<String, String>>> {
		JSONObject jObject;

		/**
		 * Parses the Places JSON with PlaceJSONParser into one map per suggestion. Any exception,
		 * such as the one from an empty string after a failed download, leaves the result null.
		 */
		@Override
		protected List<HashMap<String, String>> doInBackground(
				String... jsonData) {

			List<HashMap<String, String>> places = null;
			PlaceJSONParser placeJsonParser = new PlaceJSONParser();

			try {
				jObject = new JSONObject(jsonData[0]);
				places = placeJsonParser.parse(jObject);
			} catch (Exception e) {
				Log.d("Exception", e.toString());
			}
			return places;
		}

		@Override
		protected void onPostExecute(List<HashMap<String, String>> result) {
			String[] from = new String[] { "description" };
			int[] to = new int[] { android.R.id.text1 };

			// A null result leaves the current suggestions in place. Otherwise each map's
			// "description" value fills the text1 view of a simple list row.
			if (result != null) {
				SimpleAdapter adapter = new SimpleAdapter(
						ParamProfileFragment.this.getContext(), result,
						android.R.layout.simple_list_item_1, from, to);
				city_ediText.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private class MySpinnerAdapter extends ArrayAdapter<String> {
		private MySpinnerAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		/**
		 * The closed spinner shows roboto_medium and the drop-down rows show roboto_condensed.
		 * Both casts require each row layout's root view to be a TextView.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TextView v = (TextView) super.getView(position, convertView, parent);

			v.setTypeface(roboto_medium);
			return v;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			TextView v = (TextView) super.getDropDownView(position, convertView,
					parent);

			v.setTypeface(roboto_condensed);

			return v;
		}
	}

	public interface SearchAddressListener {
		public void onSearchAddress(String location);
	}

	/**
	 * The keyboard is hidden when the view is torn down, so it does not stay on the next screen.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		hideKeyboard();
	}

	// Google Places autocomplete request
	private class PlacesTask extends AsyncTask<String, Void, String> {

		/**
		 * Builds the autocomplete query from the typed text. Typing "Le Mans" gives
		 * "input=Le+Mans&types=geocode&sensor=false&" followed by key, because URLEncoder turns
		 * spaces into '+'.
		 */
		@Override
		protected String doInBackground(String... place) {

			// For storing data from web service
			String data = "";

			String input = "";
			try {
				input = "input=" + URLEncoder.encode(place[0], "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// place type to be searched
			String types = "types=geocode";

			// Sensor enabled
			String sensor = "sensor=false";

			// Building the parameters to the web service
			String parameters = input + "&" + types + "&" + sensor + "&"
					+ key;

			// Building the url to the web service
			String url = "https://maps.googleapis.com/maps/api/place/autocomplete/"
					+ "json" + "?" + parameters;

			try {
				// Fetching the data from web service
				data = downloadUrl(url);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			// The parser is started even when the result is "", and ParserTask then returns null,
			// which leaves the adapter unchanged.
			super.onPostExecute(result);

			// Creating ParserTask
			parserTask = new ParserTask();

			// Starting Parsing the JSON string returned by Web Service
			parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
		}
	}

	/**
	 * Backs both list dialogs with a plain list of strings, where each row's position equals its
	 * index in that list.
	 */
	private class DialogListAdapter extends BaseAdapter{
		private final ArrayList<String> data;

		public DialogListAdapter(final ArrayList<String> listdata) {
			this.data = listdata;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		/**
		 * A new row is inflated on every call and convertView is ignored. The method returns the
		 * spinnerText view rather than the inflated root, which the click handlers rely on when
		 * they cast the view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			convertView = inflater.inflate(
					R.layout.alert_list_row, parent,
					false);
			TextView lbltitle = (TextView) convertView
					.findViewById(R.id.spinnerText);
			lbltitle.setTypeface(roboto_regular);

			String bean = data.get(position);
			lbltitle.setText(bean);
			return lbltitle;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

}
