/*
 * Shows the first step of creating or editing a group: a name, a description and an optional round
 * photo from the camera or the gallery. With a "defunt_id" argument and no "groupObject",
 * continuing passes the trimmed fields and the photo path to CreateGroupOptionPostFragment; with a
 * "groupObject", the fields are filled from it and continuing runs UpdateLoungeDoInBackround,
 * which uploads any new photo, PUTs the text and goes back on success. With neither argument the
 * fragment backs out at once. The photo path in sdcardfile is shared by the pickers, the result
 * handler, the remove button and both continue paths. A layout listener on the activity's content
 * view hides the continue button while the keyboard is up and is removed in onDestroyView.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.Manifest.permission;
import android.app.Activity;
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
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGroupFragmentStep1 extends CreateGroupBaseFragment implements OnClickListener {
	private final String TAG = CreateGroupFragmentStep1.class.getName();
	private TextView etape_one_tv;
	private TextView reg_image_txt;
	private TextView title;
	private TextView description;

	private TextView continue_tv;

	/**
	 * Path of the chosen photo: set by addPhoto before the camera starts and by the gallery
	 * result, set to null by the remove button, and read by showStep2 and the upload, which both
	 * treat null and empty as no photo.
	 */
	private String sdcardfile = "";
	private File myFile = null;

	private Bitmap myBitMap = null;
	/**
	 * Request codes that onActivityResult uses to tell camera results from gallery results.
	 */
	private final static int CAMERA_PHOTO_REQUEST = 1889;
	private final static int GALLERY_PHOTO_REQUEST = 1890;

	private EditText groupe_name_tv;
	private EditText groupe_desc_tv;
	private RelativeLayout layout_publier;
	private LinearLayout imageLayout;
	private LinearLayout rl_photo;
	private RelativeLayout rl_photo_selected;
	private ImageView groupImage;
	private ImageView btn_close_photo;

	boolean photo=false;
	private DisplayImageOptions groupOption;
	private File imageFile;
	private RelativeLayout btn_cancel;
	private LinearLayout help_info_layout;
	private Uri mImageCaptureUri;
	/**
	 * Whether the keyboard was judged open on the last layout pass, so the continue button is
	 * hidden once per opening.
	 */
	boolean isOpened=false;
	private boolean slidingVisible = false;

	private String defuntId = "";
	private ViewTreeObserver.OnGlobalLayoutListener rootLayoutListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the window shrink when the keyboard appears; the root-view listener relies on that
		// change of visible frame to detect the keyboard.
		mActivity.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mFragmentView = inflater.inflate(R.layout.create_group_step1_layout, container, false);
		// Registered before the argument check, so it exists even when the fragment backs out;
		// onDestroyView removes it in either case.
		setListenerToRootView();
		((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(101);
		reg_image_txt = ((TextView) mFragmentView.findViewById(R.id.reg_image_txt));
		groupe_name_tv = ((EditText) mFragmentView.findViewById(R.id.lounge_name_tv));
		groupe_desc_tv = ((EditText) mFragmentView.findViewById(R.id.lounge_desc_tv));
		continue_tv = ((TextView) mFragmentView.findViewById(R.id.continue_tv));
		TextView help_tv = (TextView) mFragmentView.findViewById(R.id.help_tv);
		etape_one_tv = ((TextView) mFragmentView.findViewById(R.id.etape_one_tv));
		title = ((TextView) mFragmentView.findViewById(R.id.title));
		description = ((TextView) mFragmentView.findViewById(R.id.description));
		layout_publier = (RelativeLayout) mFragmentView.findViewById(R.id.btn_suivant);
		imageLayout=(LinearLayout)  mFragmentView.findViewById(R.id.insert_photo);
		rl_photo = (LinearLayout)  mFragmentView.findViewById(R.id.rl_photo);
		rl_photo_selected = (RelativeLayout)  mFragmentView.findViewById(R.id.rl_photo_selected);
		groupImage = (ImageView) mFragmentView.findViewById(R.id.reg_image_imgview);
		btn_close_photo = (ImageView) mFragmentView.findViewById(R.id.btn_close_photo);
		help_info_layout = (LinearLayout)  mFragmentView.findViewById(R.id.help_info_layout);
		btn_close_photo.setVisibility(View.GONE);
		btn_cancel = (RelativeLayout)  mFragmentView.findViewById(R.id.btn_cancel);
		// Round display for the remote photo in edit mode, with a corner radius of half the
		// geo_button_with dimension, so a square image of that size shows as a circle.
		groupOption = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.geo_button_with)/2))
				.showImageOnLoading(R.drawable.defun_ic_no_profile_image)
				.showImageForEmptyUri(R.drawable.defun_ic_no_profile_image).showImageOnFail(R.drawable.defun_ic_no_profile_image)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		if (getArguments() != null) {
			groupObject = getArguments().getParcelable("groupObject");
			defuntId = getArguments().getString("defunt_id", "");
			// A group object means edit mode: its ID is kept for the update URLs, the button reads
			// VALIDER in upper case, and cancel is hidden.
			if(groupObject != null){
				groupID = groupObject.getGroupID();
				continue_tv.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
				btn_cancel.setVisibility(View.GONE);
			}
		}

		// With neither a defunct ID nor a group there is nothing to create or edit, so the
		// fragment leaves and none of the listeners below are wired.
		if(TextUtils.isEmpty(defuntId) && groupObject == null) {
			onBackPress();
		} else {
		
			rl_photo.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pickImageDialog();
				}
			});
			groupe_name_tv.addTextChangedListener(new TextWatcher() {
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
	
				@Override
				public void afterTextChanged(Editable s) {
					// The selected state only reflects that both fields are non-empty; onClick
					// checks again on its own.
					if (groupe_name_tv.getText().toString().length() > 0 && groupe_desc_tv.getText().toString().length() > 0) {
						layout_publier.setSelected(true);
					} else {
						layout_publier.setSelected(false);
					}
				}
			});
	
			groupe_desc_tv.addTextChangedListener(new TextWatcher() {
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
	
				@Override
				public void afterTextChanged(Editable s) {
					if (groupe_name_tv.getText().toString().length() > 0 && groupe_desc_tv.getText().toString().length() > 0) {
						layout_publier.setSelected(true);
					} else {
						layout_publier.setSelected(false);
					}
				}
			});
			help_info_layout.setOnClickListener(this);
			layout_publier.setOnClickListener(this);
			imageLayout.setOnClickListener(this);
			btn_close_photo.setOnClickListener(this);
			btn_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Goes back only while slidingVisible is false.
					if(!slidingVisible){
						onBackPress();
					}
				}
			});


			// Fills the fields, which also fires the watchers above, so the continue button shows
			// as selected at once.
			if (groupObject != null) {
				isUpdateGroup = true;
				updateGroupInfo();
			}
	
			setupViews(mFragmentView, true);
			// Font
			help_tv.setTypeface(helevita_bold);
			etape_one_tv.setTypeface(helevita_bold);
			title.setTypeface(roboto_medium);
			description.setTypeface(roboto_medium);
			reg_image_txt.setTypeface(roboto_medium);

		}

		return mFragmentView;

	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.getSupportActionBar().show();
		// The title depends on the mode: the create title with no group, the group title in edit
		// mode.
		mActivity.setToolbarColorTitle(android.R.color.white, groupObject == null ? R.string.defunt_create_group : R.string.group1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_suivant:
			// Connectivity is checked first, then the raw untrimmed lengths of both fields;
			// trimming happens only in showStep2.
			if (InternetConnection.isConnected(mActivity)) {
				if ((groupe_name_tv.getText().toString().length() != 0) && (groupe_desc_tv.getText().toString().length() != 0)) {
					showStep2();
				} else {
					CommonMethods.showAlert(mActivity, getString(R.string.enter_all_fields));
				}
			} else {
				CommonMethods.showAlertNoNetwork(mActivity, false);
			}
			break;

		case R.id.help_info_layout:
			CommonMethods.showAlertMessage(mActivity, R.string.info_group_plus, R.string.group_help_content, false);
			break;
		case R.id.btn_close_photo:
			// Clearing sdcardfile as well as the bitmap means showStep2 sends no photo and the
			// update task skips its upload.
			btn_close_photo.setVisibility(View.GONE);
			groupImage.setImageResource(R.drawable.profile_noimg_new);
			myBitMap = null;
			sdcardfile = null;
			break;
		default:
			break;
		}
	}
	@Override
	public void addFromGallery(String typeImage, int reqNo) {
		super.addFromGallery(typeImage, reqNo);
		// The picker starts only if both storage permissions are already granted; otherwise they
		// are requested and the user must tap again after granting.
		if (checkPermission(mActivity, permission.READ_EXTERNAL_STORAGE) && checkPermission(mActivity, permission.WRITE_EXTERNAL_STORAGE)) {
			Intent intent = new Intent("android.intent.action.PICK");
			intent.setType("image/*");
			startActivityForResult(intent, GALLERY_PHOTO_REQUEST);
		} else {
			ActivityCompat.requestPermissions(mActivity, new String[]{permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE}, 1006);
		}
	}
	@Override
	public void addPhoto() {
		super.addPhoto();
		if (checkPermission(mActivity, permission.READ_EXTERNAL_STORAGE) && checkPermission(mActivity, permission.WRITE_EXTERNAL_STORAGE)){
			try {
				 // The output file is made and its path stored before the camera starts, because
				 // onActivityResult reads the image back from sdcardfile.
				 imageFile = CommonMethods.getOutputMediaFile();
				sdcardfile = imageFile.getAbsolutePath();
				mImageCaptureUri = CommonMethods.getUriFromFile(mActivity,imageFile);
				try {
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					// Giving EXTRA_OUTPUT makes the camera write the full image to that URI
					// instead of returning a thumbnail in the result intent.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
					startActivityForResult(intent, CAMERA_PHOTO_REQUEST);
				} catch (Exception e) {
					e.printStackTrace();
					// A failed launch is handled by asking for the camera permission.
					ActivityCompat.requestPermissions(mActivity, new String[]{permission.CAMERA}, 1002);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			ActivityCompat.requestPermissions(mActivity, new String[]{permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE}, 1002);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAMERA_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
			try {
				photo=true;
				// imageFile can be null here while sdcardfile still holds the path, so the File is
				// rebuilt from it.
				if ((imageFile == null) && (sdcardfile != null)) {
					imageFile = new File(sdcardfile);
				}
				ExifInterface exif;
				Matrix matrix = new Matrix();
				exif = new ExifInterface(sdcardfile);
				// Reads the EXIF orientation so the saved image can be turned upright; an unknown
				// or missing tag leaves the matrix as identity.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				switch (orientation) {
					case ExifInterface.ORIENTATION_NORMAL:
						Logger.d("ORIENTATION-->", "Normal");
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.postRotate(90);
						Logger.d("ORIENTATION-->", "Rotate 90");
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.postRotate(180);
						Logger.d("ORIENTATION-->", "Rotate 180");
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.postRotate(270);
						Logger.d("ORIENTATION-->", "Rotate 270");
						break;
				}

				myBitMap = CommonMethods.decodeSampledBitmapFromFile(sdcardfile, 600, 600);
				// Applies the rotation; with ROTATE_90 a bitmap stored landscape comes out
				// portrait, its width and height swapped.
				myBitMap = Bitmap.createBitmap(myBitMap, 0, 0, myBitMap.getWidth(), myBitMap.getHeight(), matrix, false);

				ByteArrayOutputStream fOut = new ByteArrayOutputStream();

				myBitMap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				// 100 : niveau de compression de 0 (pire qualite) à 100 (meilleure qualite)
				imageFile.delete();
				imageFile = new File(sdcardfile);
				byte[] myByteArray = fOut.toByteArray();
				FileOutputStream fs;
				fs = new FileOutputStream(imageFile);
				fs.write(myByteArray);
				fs.close();
				if (myBitMap != null) {
					// The preview is shrunk to 250 by 250 and shown circular; the remove button
					// appears only once an image is displayed.
					myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
					if (myBitMap != null) {
						RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), myBitMap);
						roundedDrawable.setCircular(true);
						groupImage.setImageDrawable(roundedDrawable);
						btn_close_photo.setVisibility(View.VISIBLE);

					}
				}

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		} else if (requestCode == GALLERY_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
			try {
				photo=true;
				Uri uri = data.getData();
				String path = CommonMethods.getPath(uri, mActivity);
				// sdcardfile takes the resolved path before the isFile check, so a path that is
				// not a regular file is still passed on though no preview is shown.
				sdcardfile = path;
				Logger.d("uri", "" + sdcardfile);
				myFile = new File(path);
				if ((myFile != null) && (myFile.isFile())) {
					myBitMap = CommonMethods.decodeSampledBitmapFromFile(myFile.getPath(), 600, 600);
					myBitMap = CommonMethods.getResizedBitmap(myBitMap, 250, 250);
					if (myBitMap != null) {
						RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), myBitMap);
						roundedDrawable.setCircular(true);
						groupImage.setImageDrawable(roundedDrawable);
						btn_close_photo.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

	}
	private void showStep2() {
		Bundle args = new Bundle();
		// Both fields go on trimmed, with the photo path (possibly null or empty) and the defunct
		// ID for the next step.
		args.putString("name", groupe_name_tv.getText().toString().trim());
		args.putString("description", groupe_desc_tv.getText().toString().trim());
		args.putString("photo", sdcardfile);
		args.putString("from", "CreateGroupFragmentStep1");
		args.putString("defunt_id", defuntId);


		// Create mode moves on to CreateGroupOptionPostFragment, added over this one on the back
		// stack so back returns here; edit mode saves straight to the server.
		if(groupObject == null){
			FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
			CreateGroupOptionPostFragment fragment = new CreateGroupOptionPostFragment();
			fragment.setArguments(args);
			fragmentTransaction.add(R.id.content_frame, fragment, "CreateGroupOptionPostFragment");
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}else{
			UpdateLoungeDoInBackround  updateLoungeDoInBackround = new UpdateLoungeDoInBackround();
			// Runs on the thread pool so this task does not queue behind other AsyncTasks on the
			// serial executor.
			updateLoungeDoInBackround.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		}
	}
	private void updateGroupInfo() {
		groupe_name_tv.setText(groupObject.getGroupName());
		groupe_desc_tv.setText(groupObject.getDesc());

		// The stored photo is a relative path, joined to the base image URL; with none, the
		// layout's own image stays.
		if (!TextUtils.isEmpty(groupObject.getPhoto()))
			imageLoader.displayImage(BaseWebService.getBaseImageUrl() + groupObject.getPhoto(), groupImage, groupOption);
	}

	/**
	 * Saves an edited group: doInBackground does all network calls, onProgressUpdate shows error
	 * toasts on the UI thread, and onPostExecute goes back if the last response was 200.
	 */
	private class UpdateLoungeDoInBackround extends AsyncTask<Void, String, Void> {

		/**
		 * Holds the photo upload response first, then the PUT response, so the success check in
		 * runPostExecute sees only the PUT.
		 */
		WebResponse response = null;
		/**
		 * Response of the re-login request made after a 401.
		 */
		WebResponse response1 = null;
		JSONObject jsonObj;

		public UpdateLoungeDoInBackround() {
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				getWebserviceDetails();

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(final String... values) {
			super.onProgressUpdate(values);
			if (values != null && values.length > 0) {
				showToast(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Skips UI work if the fragment was detached while the requests ran.
			if (CreateGroupFragmentStep1.this.isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			try {
				// Uploads the photo only when one is set; a failed upload only shows a toast and
				// the text update still goes ahead.
				if (!TextUtils.isEmpty(sdcardfile)) {
					String webservicename = getString(R.string.groupes_url) + "/" + groupID + "/photos";
					HashMap<String, String> imageFile = new LinkedHashMap<String, String>();
					String key = "group[photo]";
					// The value joins a time-based file name and the local path with "--".
					imageFile.put(key, CommonMethods.getFileNameBaseOnTime() + "--" + sdcardfile);
					response = BaseWebService.getInstance().postFile(webservicename, imageFile);
					// when photo is not sucessfully transfered, show a toast
					if (response.code != 200) {
						publishProgress(getString(R.string.photo_upload_failed));
					}
				}

				String webserviceName = getString(R.string.groupes_url) + "/" + groupID;

				JSONObject jsonObject = new JSONObject();
				JSONObject innerJsonObject = new JSONObject();
				innerJsonObject.put("name", groupe_name_tv.getText().toString().trim());
				innerJsonObject.put("description", groupe_desc_tv.getText().toString().trim());
				innerJsonObject.put("access", groupObject.getAccess());
				jsonObject.put("group", innerJsonObject);
				// The body wraps name, description and the group's existing access level in a
				// "group" object.
				response = BaseWebService.getInstance().put(webserviceName, jsonObject.toString());

				if (response.code == 200) {
					// On success the defunct ID and a flag are saved to preferences, and the local
					// group object is updated in place with the trimmed text and the photo path
					// the server returned.
					PreferenceUtils.saveString("jumptodefunt", defuntId, mActivity);
					PreferenceUtils.saveBoolean("new_defunt", true, mActivity);
					jsonObj = new JSONObject(response.content);
					if (jsonObj.has("group")) {
						PreferenceManager.setUpdateGroupInfo(true, mActivity);
						MesGroupItem mygroupsBeans = DataParseUtils.parseGroupItem(jsonObj.getJSONObject("group"));

						groupObject.setGroupName(groupe_name_tv.getText().toString().trim());
						groupObject.setDesc(groupe_desc_tv.getText().toString().trim());
						groupObject.setPhoto(mygroupsBeans.getPhoto());

					}
					// A non-empty "sqlite" array in the reply is written to the local group cache.
					if (jsonObj.has("sqlite")) {
						JSONArray allevents = jsonObj.getJSONArray("sqlite");
						if (allevents != null && allevents.length() > 0) {
							CommonCacheDB.getInstance().updateAllGroup(allevents, false);
						}
					}
				} else if (response.code == 401) {
					// A 401 with no saved login clears the session and disconnects; deConnect is
					// posted to the UI thread because this runs in the background.
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});

					} else {
						String baseDataServiceUrl = "";
						// With a saved login the session is renewed, through Facebook or through
						// the stored e-mail and password, without a session.
						if (PreferenceManager.isFBLogin(mActivity)) {
							baseDataServiceUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
									+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(baseDataServiceUrl);
						} else {
							baseDataServiceUrl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
									+ PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(baseDataServiceUrl);
						}
						// During maintenance the activity is finished and MaintenanceActivity
						// starts as a new task that clears the old one.
						if (response1.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else if (response1.code == 200) {

							if (!TextUtils.isEmpty(response1.content)) {
								DataParseUtils.saveUserProfileData(response1.content, mActivity);
								// After a successful re-login the whole update, including the
								// photo upload, runs again with the new session.
								getWebserviceDetails();
							}
						} else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						}
					}

				} else if (response.code == 503) {
					mActivity.finish();
					Intent intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		public void runPostExecute() {
			try {
				// Goes back only when the final PUT returned 200; on any other outcome the user
				// stays on this screen.
				if (response.code == 200) {
					onBackPress();
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}
	}

	public void pickImageDialog() {
		// Bottom dialog with camera, gallery and cancel buttons; one listener handles all three by
		// view ID, and each choice dismisses the dialog.
		final DialogPlus dialog = DialogPlus.newDialog(mActivity).setContentHolder(new ViewHolder(R.layout.dialog_add_photo)).setCancelable(true)
				.setGravity(Gravity.BOTTOM).create();
		dialog.show();

		View popupDialogView = dialog.getHolderView();

		Button btnDialogCamera = (Button) popupDialogView.findViewById(R.id.btn_slide_camera);
		Button btnDialogGallery = (Button) popupDialogView.findViewById(R.id.btn_slide_gallery);
		Button btnDialogCancel = (Button) popupDialogView.findViewById(R.id.btn_slide_cancel);
		btnDialogCamera.setTypeface(roboto_condensed);
		btnDialogGallery.setTypeface(roboto_condensed);
		btnDialogCancel.setTypeface(roboto_condensed);
		btnDialogCamera.setText(mActivity.getString(R.string.pick_post_camera));
		btnDialogGallery.setText(mActivity.getString(R.string.pick_post_gallery));

		OnClickListener buttonListener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
			case R.id.btn_slide_camera:
				addPhoto();
				dialog.dismiss();
				break;
			case R.id.btn_slide_gallery:
				// The gallery picker reports under GALLERY_PHOTO_REQUEST, matching the branch in
				// onActivityResult.
				addFromGallery("image/*", GALLERY_PHOTO_REQUEST);
				dialog.dismiss();
				break;
			case R.id.btn_slide_cancel:
				dialog.dismiss();
				break;
			default:
				break;
				}
			}
		};

		// Add onClick Listener
		btnDialogCancel.setOnClickListener(buttonListener);
		btnDialogCamera.setOnClickListener(buttonListener);
		btnDialogGallery.setOnClickListener(buttonListener);
	}

	public void setListenerToRootView() {
		// Listens on the activity's content view rather than the fragment's view, so keyboard
		// changes are seen whatever this fragment's layout does.
		final View activityRootView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		rootLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				activityRootView.getWindowVisibleDisplayFrame(r);
				// Root height minus the bottom of the visible frame is the space covered from
				// below; on a 1920-pixel root with r.bottom at 1000 the difference is 920, above
				// 288 (15%), so the keyboard counts as open.
				int heightDiff = activityRootView.getRootView().getHeight() - r.bottom;
				// if more than 15% of the screen, its probably a keyboard
				if (heightDiff > activityRootView.getRootView().getHeight() * 0.15) {

					if(!isOpened){
						// Hides the continue button only on the change from closed to open, so
						// repeated layout passes with the keyboard up do nothing more.
						layout_publier.setVisibility(View.GONE);
					}

					isOpened = true;

				} else {
					isOpened = false;
					// With the keyboard down, say r.bottom at 1920 and a difference of 0, the
					// button is shown again.
					layout_publier.setVisibility(View.VISIBLE);

				}
			}
		};
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(rootLayoutListener);
	}

	@Override
	public void onDestroyView() {
		if (rootLayoutListener != null) {
			// The listener sits on the activity's view, which outlives this fragment's view, so it
			// must be removed here or it keeps running and keeps this fragment reachable.
			mActivity.getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(rootLayoutListener);
			rootLayoutListener = null;
		}
		super.onDestroyView();
	}
}
