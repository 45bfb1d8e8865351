/*
 * Shows and edits one user's email and mobile notification choices for a single agenda inside the
 * chasse tab bar. onCreateView builds the email choices from a stored JSON list, or from a
 * resource array when there is none, and then starts GetSettingDoInBackround. That task first
 * replays the cached settings, then asks the server and writes the answer back to local files.
 * Tapping a row opens a single-choice dialog, and one of two PUT tasks sends the pick; only on
 * success are the index fields, the shown label and the cached JSON changed. All three tasks read
 * and write emailValue, mobileValue, arrayEmailValue and listEmailValue on the fragment, and each
 * answers a 401 by logging in again with saved details and repeating the request, or by
 * disconnecting.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.EmailItem;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaNotificationFragment extends BaseFragment implements View.OnClickListener {

	private TextView tv_notification_email_detail, email_value, mobile_value;
	private RelativeLayout select_email_value, select_mobile_value;

	/**
	 * Starts from the "isAdmin" argument, but is replaced by the parsed lounge object's subscriber
	 * access when that object exists. It is passed to the header bar and to every tab fragment
	 * opened from here.
	 */
	private boolean isAdmin = false;
	/**
	 * Positions in arrayEmailValue and arrayMobileValue. They set the checked item in each dialog
	 * and pick the label to show. mobileValue is taken directly from the server's "wanted"
	 * integer, so that integer doubles as an index into the mobile labels.
	 */
	private int emailValue = 0, mobileValue = 0;
	/**
	 * arrayEmailValue and listEmailValue are parallel: at each index the array holds the label
	 * shown in the dialog and the list holds the item whose val is sent to the server.
	 */
	private CharSequence[] arrayEmailValue, arrayMobileValue;
	private ArrayList<EmailItem> listEmailValue;

	private TextView tv_notification_mobile_detail, tv_notification_email, tv_notification_mobile, tv_phone_value_title, tv_email_value_title;

	/**
	 * Sent as the user path segment of the mobile PUT URL, giving
	 * "v1/users/lounge.publication.new/notifications/...".
	 */
	private final String AGENDA_MOBILE_NOTIFICATION_ID = "lounge.publication.new";
	private final String AGENDA_EMAIL_NOTIFICATION_ID = "";
	/**
	 * File keys for loadJsonFile and writeJsonfile: the first holds only the server's email option
	 * array, the second holds the whole settings response.
	 */
	public final String AGENDA_EMAIL_VALUE = "agenda_email_value";
	public final String AGENDA_SETTING_CACHE = "agenda_setting_cache";

	public AgendaNotificationFragment() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.group_notification_fragment, container, false);

		tv_phone_value_title = (TextView)view.findViewById(R.id.tv_phone_value_title);
		tv_email_value_title = (TextView)view.findViewById(R.id.tv_email_value_title);

		select_email_value = (RelativeLayout)view.findViewById(R.id.select_email_value);
		select_mobile_value = (RelativeLayout)view.findViewById(R.id.select_mobile_value);

		email_value = (TextView)view.findViewById(R.id.email_value);
		mobile_value = (TextView)view.findViewById(R.id.mobile_value);

		tv_notification_email_detail = (TextView)view.findViewById(R.id.tv_notification_email_detail);
		tv_notification_mobile_detail = (TextView)view.findViewById(R.id.tv_notification_mobile_detail);

		tv_notification_email = (TextView)view.findViewById(R.id.tv_notification_email);
		tv_notification_mobile = (TextView)view.findViewById(R.id.tv_notification_mobile);

		// Both headers of the shared layout are hidden, because this screen is framed by the
		// chasse header bar set up further down.
		view.findViewById(R.id.agenda_header).setVisibility(View.GONE);
		view.findViewById(R.id.group_header).setVisibility(View.GONE);
		// -------- Setup View (Header, FooterBar)
		setupViews(view, true);

		if (getArguments() != null) {
			isAdmin = getArguments().getBoolean("isAdmin");
			// When onCompleted gets a result, it parses it into loungeObject. If an object then
			// exists, loungeID and isAdmin are taken from it, so the argument flag is overridden.
			parseArguments(0, new GetObjectListener() {

				@Override
				public void onFailed(String result) {
				}

				@Override
				public void onCompleted(String result) {
					if (result != null) {
						parseObject(0, result);
					}
					if (loungeObject != null) {
						loungeID = loungeObject.getLoungeId();
						isAdmin = loungeObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;
					}
				}
			});
		}

		// Rebuilds the email choices from the stored server list. For example,
		// [{"val":1,"label":"A"},{"val":2,"label":"B","active":true}] gives arrayEmailValue
		// {"A","B"} and emailValue 1, and the row shows "B". Entries without "active" count as
		// inactive.
		String strGroupEmailValue = loadJsonFile(AGENDA_EMAIL_VALUE);
		boolean checkCache = true;
		if (!TextUtils.isEmpty(strGroupEmailValue)) {
			try {
				JSONArray jarrayEmailValue = new JSONArray(strGroupEmailValue);
				listEmailValue = new ArrayList<EmailItem>();
				arrayEmailValue = new CharSequence[jarrayEmailValue.length()];
				for (int i = 0; i < jarrayEmailValue.length(); i++) {
					JSONObject jsonObj = jarrayEmailValue.getJSONObject(i);
					if (jsonObj != null) {
						EmailItem emailItem = new EmailItem();
						emailItem.val = jsonObj.getInt("val");
						emailItem.label = jsonObj.getString("label");
						arrayEmailValue[i] = emailItem.label;
						if (jsonObj.has("active")) {
							emailItem.active = jsonObj.getBoolean("active");
							if (emailItem.active) {
								email_value.setText(emailItem.label);
								emailValue = i;
							}

						}
						listEmailValue.add(emailItem);
					}
				}
				// A stored list means labels can be shown at once, so the background fetch runs
				// without a loading dialog.
				checkCache = false;
			} catch (Exception e) {
				// Any parse failure, such as an entry without "val" or "label", drops the partly
				// built data for the resource defaults, and the fetch then shows a loading dialog.
				initEmailValue();
				checkCache = true;
				e.printStackTrace();
			}
		} else {
			initEmailValue();
			checkCache = true;
		}

		// Takes the id from the parsed lounge object when there is one, otherwise from loungeID.
		if (loungeObject != null) {
			handleInsideChasseHeaderBar(view, isAdmin, loungeObject.getLoungeId());
		} else {
			handleInsideChasseHeaderBar(view, isAdmin, loungeID);
		}

		// Marks the settings tab as the selected one and greys out the others.
		v_agenda_carte_selected.setVisibility(View.GONE);
		v_agenda_discussion_selected.setVisibility(View.GONE);
		v_agenda_invite_selected.setVisibility(View.GONE);
		v_agenda_mur_selected.setVisibility(View.GONE);
		v_agenda_param_selected.setVisibility(View.VISIBLE);
		v_agenda_info_selected.setVisibility(View.GONE);

		tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
		tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
		tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
		tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
		tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
		tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));

		// Mobile labels always come from resources; there is no stored server copy of them.
		arrayMobileValue = mActivity.getResources().getStringArray(R.array.group_mobile_value);

		String string_agenda = mActivity.getResources().getString(R.string.txt_noti_agenda);

		tv_notification_email_detail.setText(mActivity.getResources().getString(R.string.group_setting_email_detail, string_agenda));
		tv_notification_mobile_detail.setText(mActivity.getResources().getString(R.string.group_setting_mobile_detail, string_agenda));

		select_mobile_value.setOnClickListener(this);
		select_email_value.setOnClickListener(this);

		tv_notification_email.setTypeface(roboto_bold);
		tv_notification_mobile.setTypeface(roboto_bold);
		tv_notification_email_detail.setTypeface(roboto_regular);
		tv_notification_mobile_detail.setTypeface(roboto_regular);
		email_value.setTypeface(roboto_medium);
		mobile_value.setTypeface(roboto_medium);
		tv_phone_value_title.setTypeface(roboto_medium);
		tv_email_value_title.setTypeface(roboto_medium);
		// checkCache is the fetch's showLoading flag, so the progress dialog appears only when no
		// stored email list was parsed.
		new GetSettingDoInBackround(checkCache).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
		return view;
	}

	public void onResume() {
		super.onResume();
		mActivity.getSupportActionBar().show();
		mActivity.setToolbarColorTitle(android.R.color.white, R.string.salon);
	}

	/**
	 * Default email choices from resources: the first is active, and each item's val is its index
	 * plus one. With three labels, the vals are 1, 2 and 3. emailValue is left as it is.
	 */
	public void initEmailValue() {
		arrayEmailValue = mActivity.getResources().getStringArray(R.array.group_email_value);
		listEmailValue = new ArrayList<EmailItem>();
		for (int i = 0; i < arrayEmailValue.length; i++) {
			EmailItem emailItem = new EmailItem();
			emailItem.label = arrayEmailValue[i].toString();
			emailItem.active = i == 0;
			emailItem.val = i == arrayEmailValue.length ? 0 : (i + 1);
			listEmailValue.add(emailItem);
		}
	}

	/**
	 * The dialog preselects the current index. The tapped index goes to a PUT task, and emailValue
	 * or mobileValue changes only in that task's onPostExecute on success. A failed request
	 * therefore leaves the old choice shown and checked.
	 */
	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		switch (v.getId()) {
			case R.id.select_email_value: {
				builder.setTitle(mActivity.getString(R.string.group_setting_value_title)).setSingleChoiceItems(arrayEmailValue, emailValue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int param) {
						new PutSettingEmailDoInBackround(param).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
						dialog.dismiss();
					}
				});
				AlertDialog alertDiaRectangleog = builder.create();
				alertDiaRectangleog.show();
				break;
			}
			case R.id.select_mobile_value: {
				builder.setTitle(mActivity.getString(R.string.group_setting_value_title)).setSingleChoiceItems(arrayMobileValue, mobileValue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int param) {
						new PutSettingDoInBackround(AGENDA_MOBILE_NOTIFICATION_ID, param).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
						dialog.dismiss();
					}
				});
				AlertDialog alertDiaRectangleog = builder.create();
				alertDiaRectangleog.show();
				break;
			}

			default:
				break;
		}

	}

	// ====================== Handle click inside chasse
	@Override
	protected void showMurTab() {
		// If a wall fragment is already registered under its tag, this steps back one level
		// instead of adding a second copy. Otherwise it adds a new one on the back stack with the
		// lounge id and admin flag.
		ChasseMurFragment fragment = (ChasseMurFragment)mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment");
		if (fragment == null) {
			Bundle bundle = new Bundle();
			bundle.putInt("chasseID", loungeID);
			bundle.putBoolean("isAdmin", isAdmin);
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			fragment = new ChasseMurFragment();
			fragment.setArguments(bundle);
			ft.add(R.id.content_frame, fragment, "ChasseMurFragment");
			ft.addToBackStack("ChasseMurFragment");
			ft.commit();
		} else {
			returnToParent();
		}
	}

	/**
	 * Steps back one level first. Any existing map fragment has its map instance cleared before a
	 * fresh one is added, so two map fragments never hold the map at once.
	 */
	@Override
	protected void showCarteTab() {
		returnToParent();
		Bundle bundle = new Bundle();
		bundle.putInt("chasseID", loungeID);
		bundle.putString("from", "GroupInfoFragment");
		bundle.putBoolean("isAdmin", isAdmin);
		bundle.putParcelable("chasseObject", loungeObject);
		ChasseMapFragment fragment = (ChasseMapFragment)this.getActivity().getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
		if (fragment != null) {
			fragment.clearMapInstance();
		}
		FragmentTransaction ft = this.getActivity().getSupportFragmentManager().beginTransaction();
		fragment = new ChasseMapFragment();
		fragment.setArguments(bundle);
		ft.add(R.id.content_frame, fragment, "ChasseMapFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Admins get the member management screen and others get the read-only info screen; both
	 * receive the same bundle.
	 */
	@Override
	protected void showMembers() {
		returnToParent();
		Bundle bundle = new Bundle();
		bundle.putInt("chasseID", loungeID);
		bundle.putString("from", "GroupSettings");
		bundle.putParcelable("chasseObject", loungeObject);
		bundle.putBoolean("isAdmin", isAdmin);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		if (isAdmin) {
			ChasseMembersManagement fragment = new ChasseMembersManagement();
			fragment.setArguments(bundle);
			ft.add(R.id.content_frame, fragment, "ChasseMembersManagement");
			ft.addToBackStack(null);
			ft.commit();
		} else {
			ChasseNonAdminInfoFragment fragment = new ChasseNonAdminInfoFragment();
			fragment.setArguments(bundle);
			ft.add(R.id.content_frame, fragment, "ChasseNonAdminInfoFragment");
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * Steps back one level, then opens the discussion with the lounge id, object and admin flag.
	 */
	@Override
	protected void showDiscussion() {
		returnToParent();
		Bundle bundle = new Bundle();
		bundle.putInt("chasseID", loungeID);
		bundle.putString("from", "GroupMur");
		bundle.putParcelable("chasseObject", loungeObject);
		bundle.putBoolean("isAdmin", isAdmin);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ChasseDiscussionFragment fragment = new ChasseDiscussionFragment();
		fragment.setArguments(bundle);
		ft.add(R.id.content_frame, fragment, "ChasseDiscussionFragment");
		ft.addToBackStack(null);
		ft.commit();

	}

	/**
	 * Asks the activity to go back to one level below the current back stack size. With 3 entries,
	 * it requests level 2.
	 */
	public void returnToParent() {
		int mCurrentLevel = mActivity.getSupportFragmentManager().getBackStackEntryCount();
		mActivity.returnToLevel(mCurrentLevel - 1);
	}

	/**
	 * Loads the user's settings for this lounge: cached JSON first, shown via publishProgress,
	 * then the server, whose answer replaces the cache.
	 */
	private class GetSettingDoInBackround extends AsyncTask<Void, Void, Void> {
		WebResponse response;
		WebResponse loginResponse;
		/**
		 * True only when no stored email list existed at view creation; it decides whether a
		 * progress dialog is shown.
		 */
		boolean showLoading;
		JSONObject jsonObj;

		public GetSettingDoInBackround(boolean showLoading) {
			this.showLoading = showLoading;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (showLoading)
				showProgressDialog(true, true);
			response = new WebResponse();
		}

		/**
		 * Skipped once the fragment is detached, since the views may be gone. The try also absorbs
		 * an index outside the label arrays, for example a "wanted" of 5 with three mobile labels.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isAdded())
				return;
			try {
				showProgressDialog(false);
				email_value.setText(arrayEmailValue[emailValue]);
				mobile_value.setText(arrayMobileValue[mobileValue]);
			} catch (Exception e) {
				e.printStackTrace();
			}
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

		/**
		 * Runs on the UI thread after publishProgress, so cached values appear before the network
		 * answer arrives.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			email_value.setText(arrayEmailValue[emailValue]);
			mobile_value.setText(arrayMobileValue[mobileValue]);
		}

		/**
		 * Runs on the worker thread. It may call itself once more after a successful re-login,
		 * which re-reads the cache and republishes before repeating the request.
		 */
		public void getWebserviceDetails() {
			try {
				String cache = loadJsonFile(AGENDA_SETTING_CACHE);
				if (!TextUtils.isEmpty(cache)) {
					jsonObj = new JSONObject(cache);
					parseSetting();
					publishProgress();
				}
				if (ConnectivityUtils.isConnected(mActivity)) {
					response = BaseWebService.getInstance(10).get("v2/lounges/" + loungeID + "/parameters/user");
					switch (response.code) {
						case 200: {
							jsonObj = new JSONObject(response.content);
							// The email option array is stored on its own so the next onCreateView
							// can build labels without waiting for the network.
							if (jsonObj.has("email")) {
								JSONArray jsonEmail = jsonObj.getJSONArray("email");
								if (jsonEmail != null && jsonEmail.length() > 0) {
									writeJsonfile(AGENDA_EMAIL_VALUE, jsonEmail.toString());
								}
							}
							// The full response is cached only when parseSetting found a mobile
							// entry or an active email item.
							boolean checkSuccess = parseSetting();
							if (checkSuccess) {
								writeJsonfile(AGENDA_SETTING_CACHE, jsonObj.toString());
							}
							break;
						}
						case 503: { // Maintenance
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							break;
						}
						// Stops when the activity is gone. Without a saved login, the session is
						// cleared and the user disconnected on the UI thread; with one, the code
						// logs in through the Facebook or email endpoint and then retries.
						case 401: {
							if (mActivity == null || mActivity.isFinishing())
								return;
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
									String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

									loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
								} else {
									String loginUrl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
									loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
								}
								if (loginResponse.code == 503) {// Maintenance
									mActivity.finish();
									Intent intent = new Intent(mActivity, MaintenanceActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								} else if (loginResponse.code == 200) {
									if (!TextUtils.isEmpty(loginResponse.content)) {
										DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
										// Retries the whole fetch with the new session. An empty
										// login body ends here without a retry.
										getWebserviceDetails();
									}
								} else {
									PreferenceManager.setSessionID(null, mActivity);
									mActivity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											mActivity.deConnect();
										}
									});
								}
							}
							break;
						}
						default: {
							showToast(response.content);
							break;
						}
					}

				} else {
					// Offline with no cache, the defaults are the first email choice and the
					// second mobile choice.
					if (TextUtils.isEmpty(cache)) {
						emailValue = 0;
						mobileValue = 1;
					}
				}

			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
				e.printStackTrace();
			}
		}

		/**
		 * Copies the server settings into the shared fields. Only the first "mobile" entry is
		 * read. listEmailValue is cleared and rebuilt, while the labels overwrite arrayEmailValue
		 * slot by slot, keeping its length. Returns true if a mobile value was read or any email
		 * item was active.
		 */
		private boolean parseSetting() throws JSONException {
			boolean check = false;
			if (jsonObj.has("mobile")) {
				JSONArray jsonmobile = jsonObj.getJSONArray("mobile");
				if (jsonmobile != null && jsonmobile.length() > 0) {
					JSONObject jsonmobileobj = jsonmobile.getJSONObject(0);
					if (jsonmobileobj != null) {
						mobileValue = jsonmobileobj.getInt("wanted");
						check = true;
					}
				}
			}
			if (jsonObj.has("email")) {
				JSONArray jsonEmail = jsonObj.getJSONArray("email");
				listEmailValue.clear();
				if (jsonEmail != null && jsonObj.length() > 0) {
					for (int i = 0; i < jsonEmail.length(); i++) {
						JSONObject jsonEmailItem = jsonEmail.getJSONObject(i);
						if (jsonEmailItem != null) {
							EmailItem emailItem = new EmailItem();
							emailItem.val = jsonEmailItem.getInt("val");
							emailItem.label = jsonEmailItem.getString("label");
							arrayEmailValue[i] = emailItem.label;
							if (jsonEmailItem.has("active")) {
								emailItem.active = jsonEmailItem.getBoolean("active");
								if (emailItem.active) {
									emailValue = i;
									check = true;
								}
							}
							listEmailValue.add(emailItem);
						}
					}
				}
			}
			return check;
		}

	}

	/**
	 * Sends one email choice. The item is fixed when the task is built, from the dialog index into
	 * listEmailValue.
	 */
	private class PutSettingEmailDoInBackround extends AsyncTask<Void, Void, Boolean> {
		JSONObject jsonObj;
		WebResponse response, loginResponse;
		private int selected = 0;
		private EmailItem itemSelected;

		public PutSettingEmailDoInBackround(int param) {
			selected = param;
			itemSelected = listEmailValue.get(param);
		}

		/**
		 * Starts from code 400 so the response has a code before the request runs.
		 */
		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
				return false;
			}
		}

		/**
		 * On success, the new index and label are applied. In the cached settings, each email
		 * entry is set active only if its val matches the chosen one: picking val 2 from entries
		 * 1, 2, 3 gives false, true, false. The whole object is rewritten after each entry.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isAdded())
				return;
			showProgressDialog(false);
			if (result) {
				emailValue = selected;
				email_value.setText(itemSelected.label);
				String cache = loadJsonFile(AGENDA_SETTING_CACHE);
				if (!TextUtils.isEmpty(cache)) {
					try {
						JSONObject settingObj = new JSONObject(cache);
						if (settingObj.has("email")) {
							JSONArray jsonTemps = settingObj.getJSONArray("email");
							if (jsonTemps != null && jsonTemps.length() > 0) {
								for (int i = 0; i < jsonTemps.length(); i++) {
									JSONObject jsonObj = jsonTemps.getJSONObject(i);
									if (jsonObj != null) {
										jsonObj.put("active", jsonObj.getInt("val") == itemSelected.val);
										writeJsonfile(AGENDA_SETTING_CACHE, settingObj.toString());
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * The fragment must still be attached, because getString needs it to build the URL. The
		 * item's val goes into the path, the PUT has no body, and the outcome is the "success"
		 * field of a 200 reply, or false when that field is absent.
		 */
		public boolean getWebserviceDetails() {

			if (!isAdded())
				return false;

			try {
				String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.subscribers_url) + "/" + itemSelected.val + "/mailable";
				response = BaseWebService.getInstance().put(url, null);
				switch (response.code) {
					case 200: { // Success

						jsonObj = new JSONObject(response.content);
						boolean success = false;
						if (jsonObj.has("success")) {
							success = jsonObj.getBoolean("success");
						}
						return success;
					}
					case 503: { // Maintenance
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					}
					// Without a saved login, the session is cleared and the user disconnected.
					// Otherwise a re-login is tried; its 401, 403 or 404 disconnects, and other
					// codes only show the reply as a toast.
					case 401: {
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
								String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							} else {
								String loginUrl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							}
							if (loginResponse.code == 503) {// Maintenance
								mActivity.finish();
								Intent intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (loginResponse.code == 200) {
								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									// After re-login, the same PUT is repeated and its result
									// returned.
									return getWebserviceDetails();
								}
							} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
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
					}
					default: {
						showToast(response.content);
						break;
					}
				}

			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return false;
		}

	}

	/**
	 * Sends a mobile choice. id becomes the user path segment and mSetting is the dialog index
	 * sent as the wanted value.
	 */
	private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {
		JSONObject jsonObj;
		WebResponse response, loginResponse;
		String id;
		int mSetting;

		public PutSettingDoInBackround(String id, int mSetting) {
			this.id = id;
			this.mSetting = mSetting;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Always shows the loading dialog, unlike the settings fetch.
			showProgressDialog(true, true);
			response = new WebResponse();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return false;
		}

		/**
		 * On success, the index and label are applied and the first cached "mobile" entry's
		 * "wanted" is set to the same index. parseSetting reads that field back on the next load,
		 * so the choice survives without the network.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isAdded())
				return;
			showProgressDialog(false);
			if (result) {
				mobileValue = mSetting;
				mobile_value.setText(arrayMobileValue[mSetting]);
				String cache = loadJsonFile(AGENDA_SETTING_CACHE);
				if (!TextUtils.isEmpty(cache)) {
					try {
						JSONObject settingObj = new JSONObject(cache);
						if (settingObj.has("mobile")) {
							JSONArray jsonTemps = settingObj.getJSONArray("mobile");
							if (jsonTemps != null && jsonTemps.length() > 0) {
								JSONObject jsonObj = jsonTemps.getJSONObject(0);
								if (jsonObj != null) {
									jsonObj.put("wanted", mobileValue);
									writeJsonfile(AGENDA_SETTING_CACHE, settingObj.toString());
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * For example, picking the second item with lounge 42 puts to
		 * "v1/users/lounge.publication.new/notifications/1/wanteds/42/object". The result of a
		 * retry after re-login becomes the return value.
		 */
		public boolean getWebserviceDetails() {

			boolean success = false;
			try {
				String url = "v1/users/" + id + "/notifications/" + mSetting + "/wanteds/" + loungeID + "/object";
				response = BaseWebService.getInstance().put(url, null);
				switch (response.code) {
					case 200: { // Success
						jsonObj = new JSONObject(response.content);
						if (jsonObj.has("success")) {
							success = jsonObj.getBoolean("success");
						}
						return success;
					}
					case 503: { // Maintenance
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					}
					case 401: {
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
								String loginUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							} else {
								String loginUrl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							}
							if (loginResponse.code == 503) {// Maintenance
								mActivity.finish();
								Intent intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (loginResponse.code == 200) {
								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									// An empty login body leaves success false and skips the
									// retry.
									success = getWebserviceDetails();
								}
							} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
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
					}
					default:
						showToast(response.content);
						break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return success;
		}
	}

}
