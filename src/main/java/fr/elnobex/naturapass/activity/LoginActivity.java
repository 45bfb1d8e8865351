/*
 * Signs a user in either with e-mail and password or through Facebook, then opens MainActivity.
 * The e-mail path checks the fields, hashes the password and sends one GET through BaseWebService,
 * then acts on the response code. The Facebook path first requires storage permissions, then uses
 * LoginManager, whose result reaches the registered callback through onActivityResult. A Graph
 * "me" request fills the fbuser_* fields, and FBLoginDoInBackgrd then runs one or more rounds.
 * Those rounds pass state to each other through fbImage, filePath and the fbuser_* fields: log in
 * by Facebook id, save the profile picture for an unknown user, sign up or link by e-mail, then
 * log in again.
 */
package fr.elnobex.naturapass.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.ServerUtilities;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	/**
	 * Chooses the branch of FBLoginDoInBackgrd.postData: true logs in by Facebook id, false signs
	 * up using the saved picture. It is set true before the first round, false once the picture is
	 * saved, and true again after a successful signup or e-mail link.
	 */
	boolean fbImage = false;
	private TextView forget_password_tv, tv_email, tv_password, error_alert_text;
	private Button login_connection_btn, login_fb_btn;
	private EditText login_email_etxt, login_pass_etxt;
	private Context mContext;
	private Activity activity;
	private ImageView check_box;
	/**
	 * Written by the background postData; after hashing, password holds the hex digest, and that
	 * digest is what gets stored when the box is ticked.
	 */
	private String email, password;

	/**
	 * The fbuser_* fields are filled by the Graph callback; a field missing from the response
	 * keeps its earlier value, which is null on a fresh activity.
	 */
	private String fbuser_id;
	private String fbuser_firstname;
	private String fbuser_lastname;
	private String fbuser_mail;

	private CallbackManager callbackManager;
	/**
	 * Read permissions asked of Facebook; without an e-mail the signup branch returns
	 * SIGNUP_FAILED_NO_EMAIL.
	 */
	public static final String[] PERMISSIONS = { "public_profile", "email" };

	/**
	 * Request code passed with the storage permission request; onRequestPermissionsResult handles
	 * every result the same way whatever the code.
	 */
	final int LOGIN_WITH_FB = 100;
	private ImageLoader imageLoader;
	/**
	 * Absolute path of the profile picture saved by the login branch; the signup branch sends it
	 * as the photo entry.
	 */
	private String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);

		// Must exist before registerCallback; onActivityResult forwards to it, which is the only
		// way the three callbacks below get called.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Success goes on to the Graph request; cancel and error both end in the generic
				// error toast.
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
		});

		imageLoader = ImageLoader.getInstance();
		mContext = this;
		activity = this;
		login_fb_btn = (Button) findViewById(R.id.login_fb_btn);
		forget_password_tv = (TextView) findViewById(R.id.forget_password_tv);
		tv_email = (TextView) findViewById(R.id.tv_email);
		tv_password = (TextView) findViewById(R.id.tv_password);

		error_alert_text = (TextView) findViewById(R.id.error_alert_text);

		login_email_etxt = (EditText) findViewById(R.id.login_username_etxt);
		login_pass_etxt = (EditText) findViewById(R.id.login_password_etxt);
		login_connection_btn = (Button) findViewById(R.id.login_connection_btn);
		check_box = (ImageView) findViewById(R.id.check_box);

		tv_email.setTypeface(roboto_medium);
		tv_password.setTypeface(roboto_medium);
		login_email_etxt.setTypeface(roboto_medium);
		login_pass_etxt.setTypeface(roboto_medium);
		forget_password_tv.setTypeface(roboto_regular);
		login_connection_btn.setTypeface(roboto_condensed);
		login_fb_btn.setTypeface(roboto_condensed);

		String login_userName = PreferenceManager.getLoginUserName(mContext);
		// A stored literal "null" is treated the same as no saved name, so the field stays empty.
		if (login_userName != null && !login_userName.equalsIgnoreCase("null")) {
			login_email_etxt.setText(login_userName);
		}

		forget_password_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ForgetPasswordActivity.class);
				startActivity(intent);
				finish();
			}
		});

		check_box.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The ImageView tag holds the tick state as the string "true" or "false"; a null
				// tag would throw here.
				if (check_box.getTag().equals("false")) {
					check_box.setTag("true");
					check_box.setImageResource(R.drawable.check_active);
				} else {
					check_box.setTag("false");
					check_box.setImageResource(R.drawable.check);
				}
			}
		});
		login_connection_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checks trimmed text, so a field holding only spaces counts as empty and shows
				// the alert.
				if (login_email_etxt.getText().toString().trim().length() == 0
						|| login_pass_etxt.getText().toString().trim().length() == 0) {
					CommonMethods.showAlert(activity, getString(R.string.enter_all_fields));
				} else {

					if (login_email_etxt.getText().toString().trim().length() != 0
							&& !CommonMethods.validateEmail(login_email_etxt.getText().toString().trim())) {
						CommonMethods.showAlert(activity, getString(R.string.enter_valid_email));
					} else {

						try {

							// getCurrentFocus can return null; the catch logs that failure, so
							// login still goes ahead with the keyboard left open.
							InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
						} catch (Exception e) {
							Logger.e(getClass().getName(), "", e);
						}

						// Marks the session as not a Facebook login before the request starts.
						PreferenceManager.FBLogin(false, mContext);

						if (InternetConnection.isConnected(activity)) {
							// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks
							// instead of waiting in the serial default queue.
							new LoginDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							CommonMethods.showAlert(activity, getString(R.string.no_internet));
						}

					}

				}
			}
		});
		login_fb_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FBLogin();
			}
		});

	}

	/**
	 * E-mail login task: onPreExecute shows progress, doInBackground calls postData, which
	 * replaces response, and onPostExecute maps the response code to a screen or message.
	 */
	class LoginDoInBackgrd extends AsyncTask<Void, Void, Void> {

		WebResponse response;

		public LoginDoInBackgrd() {
			super();
		}

		@Override
		protected void onPreExecute() {

			// A fresh object gives onPostExecute something to read even if postData fails before
			// the request returns.
			response = new WebResponse();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				postData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			showProgressDialog(false);

			// Mapping: 200 with content opens MainActivity, while 200 with empty content does
			// nothing. 401 shows an alert, 404 shows the server text inline, 500 and 1000 show it
			// as a toast, 503 opens the maintenance screen, and any other code shows the generic
			// inline error.
			switch (response.code) {
			case 200:

				if (!TextUtils.isEmpty(response.content)) {
					error_alert_text.setVisibility(View.GONE);
					Intent i = new Intent(activity, MainActivity.class);
					startActivity(i);
					finish();
				}

				break;
			case 401:
				CommonMethods.showAlert(activity, getString(R.string.error_401));

				break;
			case 404:
				error_alert_text.setText(response.content);
				error_alert_text.setVisibility(View.VISIBLE);
				break;

			case 500:

				showToast(response.content);
				break;

			case 1000:
				showToast(response.content);
				break;

			case 503:

				finish();
				Intent i = new Intent(mContext,MaintenanceActivity.class);
				// NEW_TASK with CLEAR_TASK removes the existing back stack, so the maintenance
				// screen is left alone in a new task.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				break;

			default:
				error_alert_text.setText(R.string.login_error_info);
				error_alert_text.setVisibility(View.VISIBLE);

			}

		}

		/**
		 * Builds the login query from the fields, sends it, and on a 200 with content stores
		 * credentials and profile data. Exceptions are logged, leaving response as it was.
		 */
		public void postData() {

			try {
				String device = PreferenceManager.getDeviceName(mContext);

				email = login_email_etxt.getText().toString().trim();
				password = login_pass_etxt.getText().toString().trim();
				// The password_key resource is prefixed before hashing; with key K and input
				// "abc", the value sent is the SHA-1 hex of "Kabc".
				password = getString(R.string.password_key) + password;

				password = encryptPassword(password);

				String deviceToken = PreferenceManager.getDeviceToken(mContext);

				// An empty token or one shorter than 10 characters is treated as unregistered: the
				// text "null" is sent as identifier and IS_REGISTERED_DEVICE records false.
				if (TextUtils.isEmpty(deviceToken) || deviceToken.length() < 10) {

					deviceToken = "null";
					PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE", false, mContext);

				} else {

					PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE", true, mContext);
				}

				// The query is the login_url resource followed by the parameters; authorized is
				// fixed at 1 and name is the stored device name.
				String postData = getString(R.string.login_url) + "email=" + email + "&password=" + password + "&device="
						+ getString(R.string.android) + "&identifier=" + deviceToken + "&authorized=1" + "&name=" + device;

				response = BaseWebService.getInstance().getWithoutSession(postData);

				try {
					if (response.code == 200 && !TextUtils.isEmpty(response.content)) {

						// Both branches store the e-mail, but only a ticked box saves the login
						// flag as true and keeps the hashed password; an unticked box clears the
						// stored password.
						if (isSaveChecked()) {
							PreferenceManager.saveLogin(true, mContext);
							PreferenceManager.setLoginUserName(email, mContext);
							PreferenceManager.setEmail(email, activity);
							PreferenceManager.setLoginPassword(password, mContext);
						} else {
							PreferenceManager.saveLogin(false, mContext);
							PreferenceManager.setLoginUserName(email, mContext);
							PreferenceManager.setEmail(email, activity);
							PreferenceManager.setLoginPassword("", mContext);
						}

						// register is called with the session ID read from preferences after the
						// profile data has been saved.
						DataParseUtils.saveUserProfileData(response.content, mContext);

						ServerUtilities.register(mContext, PreferenceManager.getSessionID(mContext));
					}

				} catch (Exception e) {
					Logger.d(getClass().getName(), "", e);
				}

			} catch (Exception e) {
				Logger.d(getClass().getName(), "", e);
			}

		}
	}

	/**
	 * Returns the SHA-1 digest of the UTF-8 bytes as 40 lowercase hex characters, or an empty
	 * string if the algorithm or charset is unavailable.
	 */
	public static String encryptPassword(String password) {
		String sha1 = "";
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update(password.getBytes("UTF-8"));
			sha1 = byteToHex(crypt.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sha1;
	}

	/**
	 * Each byte becomes two lowercase hex digits with a leading zero, and negative bytes print
	 * unsigned; bytes {0x0a, (byte) 0xff} give "0aff".
	 */
	private static String byteToHex(final byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			formatter.format("%02x", b);
		}
		String result = formatter.toString();
		formatter.close();
		return result;
	}

	/**
	 * Any exception from the permission check or the start of the login is only printed.
	 */
	public void FBLogin() {

		try {
			handleLoginFacebookClick();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when the Facebook SDK holds a current access token.
	 */
	public boolean isLoggedIn() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	/**
	 * An existing token skips the login dialog and goes straight to the Graph request.
	 */
	public void loginToFacebook() {

		if (isLoggedIn()) {
			getProfileInformation();
		} else {
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(PERMISSIONS));
		}
	}

	/**
	 * Forwarding here is what delivers the Facebook login result to the callback registered in
	 * onCreate.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks Graph for id, names and e-mail only. A null object shows the error toast; otherwise
	 * each present field is copied and the first FBLoginDoInBackgrd round is started on the UI
	 * thread, as AsyncTask requires.
	 */
	public void getProfileInformation() {
		GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						if (object == null) {
							showToastGetDataError();
							return;
						}
						try {

							if (object.has("id"))
								fbuser_id = object.getString("id");

							if (object.has("first_name"))
								fbuser_firstname = object.getString("first_name");

							if (object.has("last_name"))
								fbuser_lastname = object.getString("last_name");

							if (object.has("email"))
								fbuser_mail = object.getString("email");

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// True so that the first round tries to log in by Facebook id.
									fbImage = true;
									new FBLoginDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

								}
							});

						} catch (JSONException e) {
							showToastGetDataError();
						}

					}
				});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,first_name,last_name,email");
		request.setParameters(parameters);
		request.executeAsync();

	}

	/**
	 * Any tag other than "false" counts as ticked.
	 */
	public boolean isSaveChecked() {
		return (!check_box.getTag().equals("false"));

	}

	/**
	 * Wrapped in runOnUiThread so callers on any thread can show the toast.
	 */
	public void showToastGetDataError() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mContext, mContext.getString(R.string.common_request_error), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * Both storage permissions must already be held; otherwise they are requested, and the flow
	 * continues in onRequestPermissionsResult.
	 */
	private void handleLoginFacebookClick() {
		if (checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				&& checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			loginToFacebook();
			PreferenceManager.FBLogin(true, mContext);
		} else {

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
					LOGIN_WITH_FB);

		}

	}

	/**
	 * Collects one shared message for denied storage permissions, deduplicated, so denying both
	 * read and write yields a single entry with no ", ". Any denial shows the alert and stops; no
	 * denial, including empty result arrays, starts the Facebook login.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		List<String> permissionsMessage = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {

			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

				if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)
						|| permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (!permissionsMessage.contains(getString(R.string.access_storage)))
						permissionsMessage.add(getString(R.string.access_storage));
				}

			}

		}
		if (permissionsMessage.size() > 0) {
			String message = "";
			for (int i = 0; i < permissionsMessage.size(); i++) {
				message += permissionsMessage.get(i);
				if (i < (permissionsMessage.size() - 1))
					message += ", ";
			}

			CommonMethods.showAlertMessage(LoginActivity.this, "", getString(R.string.access_denied_notify, getString(R.string.app_name), message),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});

		} else {
			loginToFacebook();
			PreferenceManager.FBLogin(true, mContext);
		}

	}

	/**
	 * True only when the context holds the given permission.
	 */
	public static boolean checkPermission(Context mContext, String permission) {

		return (ActivityCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED && ActivityCompat
				.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED);

	}

	/**
	 * Facebook task in which each instance makes one round of requests. onPostExecute starts a new
	 * instance for NEED_SIGNUP and SIGNUP_DONE, so one login can take three rounds: unknown id,
	 * then signup, then login by id.
	 */
	class FBLoginDoInBackgrd extends AsyncTask<Void, Void, Integer> {

		private WebResponse response;

		public FBLoginDoInBackgrd() {
			super();
		}

		private final int LOGIN_DONE = 0;
		private final int NEED_SIGNUP = 1;
		private final int SIGNUP_DONE = 2;
		private final int SIGNUP_FAILED = 3;
		private final int LOGIN_FAILED = 4;
		private final int SIGNUP_FAILED_NO_EMAIL = 5;

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			showProgressDialog(true);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Any exception escaping postData is reported as LOGIN_FAILED.
				return postData();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return LOGIN_FAILED;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			showProgressDialog(false);

			switch (result) {
			case LOGIN_DONE:
				Intent i = new Intent(activity, MainActivity.class);
				startActivity(i);
				finish();
				break;
			case NEED_SIGNUP:
			case SIGNUP_DONE:
				// A new instance is needed because an AsyncTask runs only once; the fbImage value
				// set in the last round picks the next branch.
				new FBLoginDoInBackgrd().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				break;

			case SIGNUP_FAILED_NO_EMAIL:
				// Logging out of Facebook means the next attempt starts a new login; dismissing
				// the alert opens RegisterActivity.
				LoginManager.getInstance().logOut();
				CommonMethods.showAlertMessage(activity, R.string.app_name, R.string.signup_fb_no_email, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent i = new Intent(activity, RegisterActivity.class);
						startActivity(i);
						finish();
					}
				});
				break;
			case SIGNUP_FAILED:
			case LOGIN_FAILED:
				// Only a signup failure logs out of Facebook. Server text is shown if present,
				// otherwise the generic toast.
				if (result == SIGNUP_FAILED) {
					LoginManager.getInstance().logOut();
				}
				if (response != null && !TextUtils.isEmpty(response.content)) {
					showToast(response.content);
				} else {
					showToastGetDataError();
				}

				break;
			}
		}

		public int postData() {

			try {
				String device = PreferenceManager.getDeviceName(mContext);
				String deviceToken;
				String postData;
				String postUrl;

				if (fbImage) {

					deviceToken = PreferenceManager.getDeviceToken(mContext);

					if (TextUtils.isEmpty(deviceToken) || deviceToken.length() < 10) {

						deviceToken = "null";
						PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE", false, mContext);

					} else {

						PreferenceUtils.saveBoolean("IS_REGISTERED_DEVICE", true, mContext);
					}

					postData = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + fbuser_id + "&device="
							+ getString(R.string.android) + "&identifier=" + deviceToken + "&authorized=1&name=" + device;
					response = BaseWebService.getInstance().getWithoutSession(postData);
					try {
						// A 200 with content saves the profile, registers and returns LOGIN_DONE.
						// A 200 without content, 401 or 1000 fall through to LOGIN_FAILED, and 503
						// opens maintenance and then also returns LOGIN_FAILED. Every other code
						// is treated as an unknown user.
						switch (response.code) {
						case 200:

							if (!TextUtils.isEmpty(response.content)) {
								DataParseUtils.saveUserProfileData(response.content, mContext);
								ServerUtilities.register(mContext, PreferenceManager.getSessionID(mContext));
								return LOGIN_DONE;
							}
							break;

						case 401:

							break;

						case 1000:

							break;

						case 503:

							finish();
							Intent i = new Intent(mContext,MaintenanceActivity.class);
							 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(i);
							break;
						default:
							// Unknown user: save the Facebook profile picture before signing up
							String imgUrl = "http://graph.facebook.com/" + fbuser_id + "/picture?type=large";
							Log.i("IMGURL", imgUrl);

							// Blocks until the image loads, which this background thread allows; a
							// null bitmap breaks out to LOGIN_FAILED without trying signup.
							Bitmap b = imageLoader.loadImageSync(imgUrl);
							try {
								if (b != null) {
									File mediaStorageDir;
									// Uses a folder named after the app on mounted external
									// storage, otherwise the app cache directory.
									if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

										mediaStorageDir = new File(Environment.getExternalStorageDirectory(), getResources().getString(
												R.string.app_name));
									} else {
										mediaStorageDir = getCacheDir();
									}
									if (!mediaStorageDir.exists()) {
										mediaStorageDir.mkdirs();
									}
									File image = new File(mediaStorageDir, RegisterActivity.getFileName());
									filePath = image.getAbsolutePath();
									ByteArrayOutputStream bao = new ByteArrayOutputStream();
									// Compressed to JPEG at quality 100 in memory, then written to
									// the file in one write.
									b.compress(Bitmap.CompressFormat.JPEG, 100, bao);
									byte[] byteArray = bao.toByteArray();

									FileOutputStream fos = new FileOutputStream(image);

									fos.write(byteArray);
									fos.close();
									// False so the next round takes the signup branch.
									fbImage = false;

									return NEED_SIGNUP;
								}
							} catch (Exception e) {

								e.printStackTrace();
							}

							break;

						}

					} catch (Exception e) {

						e.printStackTrace();

					}

					return LOGIN_FAILED;

				} else {
					// Signup form: the LinkedHashMap keeps insertion order, courtesy is fixed at
					// "0", names are added only when non-empty, and a missing e-mail returns
					// before any request.
					postUrl = getString(R.string.postFacebookUserAction_url) + "/" + getString(R.string.users_url);
					HashMap params = new LinkedHashMap<Object, Object>();

					params.put("user[courtesy]", "0");
					if (!TextUtils.isEmpty(fbuser_lastname))
						params.put("user[lastname]", fbuser_lastname);
					if (!TextUtils.isEmpty(fbuser_firstname))
						params.put("user[firstname]", fbuser_firstname);

					// EMAIL
					if (!TextUtils.isEmpty(fbuser_mail)) {
						params.put("user[email]", fbuser_mail);
					} else {
						return SIGNUP_FAILED_NO_EMAIL;
					}
					// FACEBOOK_ID
					if (!TextUtils.isEmpty(fbuser_id)) {
						params.put("user[facebook_id]", fbuser_id);
					}
					// The photo value joins a time-based name, "--" and the picture path saved in
					// the earlier round.
					params.put("user[photo][file]", CommonMethods.getFileNameBaseOnTime() + "--" + filePath);

					postData = postUrl;
					response = BaseWebService.getInstance().postFileWithoutSession(postData, params);

					// A 200 whose JSON has a non-empty user_id returns SIGNUP_DONE; 503 opens
					// maintenance and returns SIGNUP_FAILED. Any other outcome goes on to the
					// e-mail link request.
					switch (response.code) {
					case 200:

						if (!TextUtils.isEmpty(response.content)) {
							JSONObject json = new JSONObject(response.content);

							// getString throws JSONException when user_id is absent; the outer
							// catch then yields SIGNUP_FAILED.
							if (!TextUtils.isEmpty(json.getString("user_id"))) {
								fbImage = true;
								return SIGNUP_DONE;
							}
						}
						break;

					case 503:
						finish();
						Intent i = new Intent(mContext,MaintenanceActivity.class);
						 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						return SIGNUP_FAILED;
					default:
						break;

					}

					// Signup did not succeed: attach the Facebook id to the account with this e-mail
					JSONObject user = new JSONObject();
					// Sends {"user":{"fid":id,"email":mail}} by PUT to facebook/email; a 200 whose
					// JSON has success true returns SIGNUP_DONE, so the next round logs in by id.
					user.put("fid", fbuser_id);
					user.put("email", fbuser_mail);
					JSONObject json = new JSONObject();
					json.put("user", user);
					response = BaseWebService.getInstance().putWithoutSession("facebook/email", json.toString());
					switch (response.code) {
					case 200:

						if (!TextUtils.isEmpty(response.content)) {
							JSONObject jsonObject = new JSONObject(response.content);
							if (jsonObject.getBoolean("success")) {

								fbImage = true;
								return SIGNUP_DONE;
							}
						}

						break;

					case 503:

						// Opens maintenance as in the other 503 cases, then falls to
						// SIGNUP_FAILED.
						finish();
						Intent i1 = new Intent(mContext,MaintenanceActivity.class);
						 i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i1);
						break;
					default:

						break;

					}

					return SIGNUP_FAILED;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return SIGNUP_FAILED;

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(LoginActivity.this, WelcomeActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
		finish();

	}

}
