/*
 * Shows and edits the signed-in user's notification settings for one group: an email choice and a
 * mobile choice, each picked from a single-choice dialog. On creation it reads the group from the
 * arguments and loads the email options from a local JSON cache, or from a resource array when
 * that cache is missing or unparsable. It then starts a background task that applies the cached
 * settings file, fetches fresh settings from the server and refreshes both caches. A pick is sent
 * by PUT from a background task; only on success are the shared index fields emailValue or
 * mobileValue, the visible label and the settings cache updated. Every request treats 401 by
 * logging in again with saved credentials and calling itself again, and 503 by opening the
 * maintenance screen.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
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

public class GroupNotificationFragment extends BaseFragment implements View.OnClickListener {

	private RelativeLayout select_email_value, select_mobile_value;
	private TextView tv_notification_email, tv_notification_mobile;
	private TextView email_value, mobile_value;
	private TextView tv_notification_email_detail, tv_notification_mobile_detail;
	/**
	 * Labels shown in the email dialog; index i matches listEmailValue and the position recorded
	 * in emailValue.
	 */
	private CharSequence[] arrayEmailValue;
	/**
	 * Mobile labels, always taken from resources; mobileValue indexes this array and is also the
	 * number sent to the server.
	 */
	private CharSequence[] arrayMobileValue;
	/**
	 * Read from the arguments, then replaced by the group's own access level once the group object
	 * is parsed.
	 */
	private boolean isAdmin = false;
	/**
	 * Notification id placed in the path of the mobile PUT request.
	 */
	private final String GROUP_MOBILE_NOTIFICATION_ID = "group.publication.new";
	/**
	 * Positions of the current selections, not server values; the background tasks write them and
	 * the UI thread reads them.
	 */
	private int emailValue = 0, mobileValue = 0;
	/**
	 * Cache file holding the whole last settings response, with both the "mobile" and "email"
	 * arrays.
	 */
	public final String GROUP_SETTING_CACHE = "group_setting_cache";
	/**
	 * Cache file holding only the server's email options array, read back by onCreateView on the
	 * next visit.
	 */
	public final String GROUP_EMAIL_VALUE = "group_email_value";
	private ArrayList<EmailItem> listEmailValue;
	private TextView tv_phone_value_title, tv_email_value_title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.group_notification_fragment, container, false);
		select_email_value = (RelativeLayout) v.findViewById(R.id.select_email_value);

		select_mobile_value = (RelativeLayout) v.findViewById(R.id.select_mobile_value);

		email_value = (TextView) v.findViewById(R.id.email_value);
		mobile_value = (TextView) v.findViewById(R.id.mobile_value);

		tv_notification_email_detail = (TextView) v.findViewById(R.id.tv_notification_email_detail);
		tv_notification_mobile_detail = (TextView) v.findViewById(R.id.tv_notification_mobile_detail);

		tv_notification_email = (TextView) v.findViewById(R.id.tv_notification_email);
		tv_notification_mobile = (TextView) v.findViewById(R.id.tv_notification_mobile);

		tv_phone_value_title = (TextView) v.findViewById(R.id.tv_phone_value_title);
		
		tv_email_value_title = (TextView) v.findViewById(R.id.tv_email_value_title);
		

		View agendaHeader = v.findViewById(R.id.agenda_header);
		View groupAgendaHeader = v.findViewById(R.id.group_header);

		// Both headers from the inflated layout are hidden; the inside-group bar set up below is
		// used instead.
		groupAgendaHeader.setVisibility(View.GONE);
		agendaHeader.setVisibility(View.GONE);

		// With no arguments, groupID and isAdmin keep their earlier values.
		if (getArguments() != null) {
			isAdmin = getArguments().getBoolean("isAdmin");
			parseArguments(1, new GetObjectListener() {

				@Override
				public void onFailed(String archivePath) {

				}

				// On completion the group object is parsed from the given path; groupID and
				// isAdmin are taken from it, and a failure leaves both unchanged.
				@Override
				public void onCompleted(String archivePath) {
					if (archivePath != null) {
						parseObject(1, archivePath);
					}
					if (groupObject != null) {
						groupID = groupObject.getGroupID();
						// isAdmin is true only when the subscriber access equals ADMIN_ACCESS.
						isAdmin = (groupObject.getSubscriberAccess() != MesGroupItem.ADMIN_ACCESS ? false : true);
					}
				}
			});

		}
		
		// Email options saved from an earlier server response; when present they set both the
		// labels and the initial selection.
		String jsonString = loadJsonFile(GROUP_EMAIL_VALUE);
		
		// Stays false only when cached options parsed; when true, the settings task shows a
		// blocking progress dialog because no usable options are on screen yet.
		boolean needInitData = false;
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				JSONArray mAemailArray = new JSONArray(jsonString);
				listEmailValue = new ArrayList<EmailItem>();
				// Sized to the JSON array so label i lines up with item i and with the position
				// stored in emailValue.
				arrayEmailValue = new CharSequence[mAemailArray.length()];
				JSONObject emailObject = null;
				
				for (int i = 0; i < mAemailArray.length(); i++) {
					emailObject = mAemailArray.getJSONObject(i);
					if (emailObject != null) {
						EmailItem emailItem = new EmailItem();
						emailItem.val = emailObject.getInt("val");
						emailItem.label = emailObject.getString("label");
						arrayEmailValue[i] = emailItem.label;
						if (emailObject.has("active")) {
							emailItem.active = emailObject.getBoolean("active");
							if (emailItem.active) {
								email_value.setText(emailItem.label);
								// The position is kept, not the item's val; if several entries are
								// active, the last one wins.
								emailValue = i;
							}

						}
						
						listEmailValue.add(emailItem);
					}
				}
			} catch (Exception e) {
				needInitData = true;
				initEmailValue();
			}
		} else {
			needInitData = true;
			initEmailValue();
		}

		setupViews(v, true);
		handleInsideGroupHeaderBar(v);
		setActiveInsideGroupBar(5);

		// Loaded before the settings task starts, because that task's progress and completion
		// steps index into this array.
		arrayMobileValue = mActivity.getResources().getStringArray(R.array.group_mobile_value);

		tv_notification_email_detail.setText(mActivity.getResources().getString(R.string.group_setting_email_detail, mActivity.getResources().getString(R.string.txt_noti_group)));
		tv_notification_mobile_detail.setText(mActivity.getResources().getString(R.string.group_setting_mobile_detail, mActivity.getResources().getString(R.string.txt_noti_agenda)));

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

		// Started last so that every view and label array it touches is already set; the
		// thread-pool executor lets it run beside other tasks.
		new GettSettingDoInBackround(needInitData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return v;
	}

	/**
	 * Builds default options from resources, marking the first one active and giving each a val
	 * one above its position; three labels give vals 1, 2 and 3. arrayEmailValue is replaced too,
	 * so the dialog and the list stay aligned.
	 */
	public void initEmailValue() {
		arrayEmailValue = mActivity.getResources().getStringArray(R.array.group_email_value);
		listEmailValue = new ArrayList<EmailItem>();
		for (int i = 0; i < arrayEmailValue.length; i++) {
			EmailItem emailItem = new EmailItem();
			emailItem.label = arrayEmailValue[i].toString();
			emailItem.active = (i == 0 ? true : false);
			emailItem.val = i == arrayEmailValue.length ? 0 : (i + 1);
			listEmailValue.add(emailItem);
		}
	}

	/**
	 * Each row opens a dialog preselected at the current position; a pick starts the request and
	 * closes the dialog at once, and the shown value changes only after the server reports
	 * success.
	 */
	@Override
	public void onClick(View v) {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);
		switch (v.getId()) {
		case R.id.select_email_value:

			mBuilder.setTitle(mActivity.getString(R.string.group_setting_value_title)).setSingleChoiceItems(arrayEmailValue, emailValue, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int i) {
					// Only the position is passed; the task's constructor turns it into an
					// EmailItem on the UI thread.
					new PutSettingEmailDoInBackround(i).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					dialog.dismiss();
				}
			});

			mBuilder.create().show();
			break;

		case R.id.select_mobile_value:

			mBuilder.setTitle(mActivity.getString(R.string.group_setting_value_title)).setSingleChoiceItems(arrayMobileValue, mobileValue, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int i) {
					// The chosen position is sent as the setting value in the request path.
					new PutSettingDoInBackround(GROUP_MOBILE_NOTIFICATION_ID, i).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					dialog.dismiss();
				}
			});

			mBuilder.create().show();
			break;

		default:
			break;
		}

	}

	/**
	 * If a wall fragment with this tag already exists, the screen goes back to it instead of
	 * stacking a second one; otherwise a new one is added with the group's arguments.
	 */
	@Override
	protected void showMurTab() {
		GroupMurFragment hasCreatedFragment = (GroupMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMurFragment");
		if (hasCreatedFragment != null) {
			returnToParent();
		} else {
			Bundle args = new Bundle();
			args.putInt("groupID", groupID);
			args.putString("from", "GroupChatFragment");
			args.putBoolean("isAdmin", isAdmin);
			args.putParcelable("groupObject", groupObject);
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			GroupMurFragment newFragment = new GroupMurFragment();
			newFragment.setArguments(args);
			fragmentTransaction.add(R.id.content_frame, newFragment, "GroupMurFragment");
			fragmentTransaction.addToBackStack("GroupMurFragment");
			fragmentTransaction.commit();
		}
	}

	/**
	 * Passes the back-stack entry count minus one to the activity; with three entries it passes 2.
	 */
	public void returnToParent() {
		int count = mActivity.getSupportFragmentManager().getBackStackEntryCount();
		mActivity.returnToLevel(count - 1);
	}

	/**
	 * Goes back first, then calls clearMapInstance on any map fragment still found by tag before
	 * adding a fresh map fragment on top.
	 */
	@Override
	protected void showCarteTab() {
		returnToParent();
		Bundle args = new Bundle();
		args.putInt("groupID", groupID);
		args.putString("from", "GroupInfoFragment");
		args.putBoolean("isAdmin", isAdmin);
		args.putParcelable("groupObject", groupObject);
		GroupMapFragment groupMapFragment = (GroupMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
		if (groupMapFragment != null) {
			groupMapFragment.clearMapInstance();
		}

		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		GroupMapFragment newFragment = new GroupMapFragment();
		newFragment.setArguments(args);
		fragmentTransaction.add(R.id.content_frame, newFragment, "GroupMapFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Goes back to the parent level, then adds the agenda fragment with the same group arguments.
	 */
	@Override
	protected void showAgendaTab() {
		super.showAgendaTab();
		returnToParent();
		Bundle args = new Bundle();
		args.putInt("groupID", groupID);
		args.putString("from", "GroupMur");
		args.putParcelable("groupObject", groupObject);
		args.putBoolean("isAdmin", isAdmin);

		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		GroupAgendaFragment newFragment = new GroupAgendaFragment();
		newFragment.setArguments(args);
		fragmentTransaction.add(R.id.content_frame, newFragment, "GroupAgendaFragment");
		fragmentTransaction.addToBackStack("GroupAgendaFragment");
		fragmentTransaction.commit();
	}

	/**
	 * Same steps as the agenda tab, but adds the chat fragment with an unnamed back-stack entry.
	 */
	@Override
	protected void showGroupChat() {
		super.showGroupChat();
		returnToParent();
		Bundle args = new Bundle();
		args.putInt("groupID", groupID);
		args.putString("from", "GroupMur");
		args.putParcelable("groupObject", groupObject);
		args.putBoolean("isAdmin", isAdmin);

		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		GroupChatFragment newFragment = new GroupChatFragment();
		newFragment.setArguments(args);
		fragmentTransaction.add(R.id.content_frame, newFragment, "GroupChatFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Sends the chosen mobile setting for this group, then shows it and stores it in the settings
	 * cache.
	 */
	private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {
		WebResponse response, loginResponse;
		JSONObject jsonObj;
		String id;
		int mSetting;

		/**
		 * id is the notification id and mSetting is the chosen dialog position.
		 */
		public PutSettingDoInBackround(String id, int mSetting) {
			this.id = id;
			this.mSetting = mSetting;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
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

		@Override
		protected void onPostExecute(Boolean result) {

			// The fragment may be detached while the request runs; views and cache calls are
			// skipped then.
			if (!isAdded()) {
				return;
			}

			showProgressDialog(false);
			if (result) {
				// The first "mobile" entry in the cache gets the new "wanted" value, so the next
				// cached load shows it before the server answers.
				mobileValue = mSetting;
				mobile_value.setText(arrayMobileValue[mSetting]);

				String jsonString = loadJsonFile(GROUP_SETTING_CACHE);
				if (!TextUtils.isEmpty(jsonString)) {
					try {
						JSONObject jsonObject = new JSONObject(jsonString);
						if (jsonObject.has("mobile")) {
							JSONArray mobileObject = jsonObject.getJSONArray("mobile");
							if (mobileObject != null && mobileObject.length() > 0) {
								JSONObject mJSONObject = mobileObject.getJSONObject(0);
								if (mJSONObject != null) {
									mJSONObject.put("wanted", mobileValue);
									writeJsonfile(GROUP_SETTING_CACHE, jsonObject.toString());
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
		 * Builds a path such as "v1/users/group.publication.new/notifications/1/wanteds/42/object"
		 * for position 1 in group 42. The result is true only for a 200 response whose body has
		 * "success" true, or for the result of a retry after logging in again.
		 */
		public boolean getWebserviceDetails() {
			boolean res = false;
			try {
				String url = "v1/users/" + id + "/notifications/" + mSetting + "/wanteds/" + groupID + "/object";
				response = BaseWebService.getInstance().put(url, null);
				switch (response.code) {
				case 200:
					jsonObj = new JSONObject(response.content);
					if (jsonObj.has("success"))
						res = jsonObj.getBoolean("success");
					break;
				case 401:
					// The login path depends on whether the saved login came from Facebook or from
					// email and password.
					if (PreferenceManager.isSaveLogin(mActivity)) {
						// Reconnect and retry
						if (PreferenceManager.isFBLogin(mActivity)) {
							url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(url);
						} else {
							url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
									+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(url);
						}

						// A 503 from the login call also closes this activity and opens the
						// maintenance screen.
						if (loginResponse.code == 503) {
							mActivity.finish();
							Intent mIntent = new Intent(mActivity, MaintenanceActivity.class);
							mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(mIntent);
						} else if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								res = getWebserviceDetails();
							}
						} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							showToast(loginResponse.content);
						}
					} else {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mActivity.deConnect();
							}
						});
					}
					break;
				// Closes this activity and starts the maintenance screen in a new task that clears
				// any earlier one.
				case 503:
					mActivity.finish();
					Intent mIntent = new Intent(mActivity, MaintenanceActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(mIntent);
					break;
				default:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return res;
		}
	}

	/**
	 * Sends the chosen email option for this group, then shows it and marks it active in the
	 * settings cache.
	 */
	private class PutSettingEmailDoInBackround extends AsyncTask<Void, Void, Boolean> {
		private WebResponse response, loginResponse;
		private JSONObject jsonObj;
		private int selected = 0;
		private EmailItem itemSelected;

		/**
		 * Runs on the UI thread, so the item is read from listEmailValue before any background
		 * parse can rebuild that list.
		 */
		public PutSettingEmailDoInBackround(int selected) {
			this.selected = selected;
			itemSelected = listEmailValue.get(selected);
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// The response starts with code 400, set before any network call.
			response.code = 400;

			showProgressDialog(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!isAdded()) {
				return;
			}
			showProgressDialog(false);
			if (result) {
				// emailValue takes the dialog position, while the server received the item's val.
				emailValue = selected;
				email_value.setText(itemSelected.label);

				String jsonString = loadJsonFile(GROUP_SETTING_CACHE);
				if (!TextUtils.isEmpty(jsonString)) {
					try {

						JSONObject jsonObject = new JSONObject(jsonString);

						if (jsonObject.has("email")) {

							JSONArray mAemailArray = jsonObject.getJSONArray("email");
							if (mAemailArray != null && mAemailArray.length() > 0) {
								for (int i = 0; i < mAemailArray.length(); i++) {
									JSONObject emailObject = mAemailArray.getJSONObject(i);
									if (emailObject != null) {
										// In the cached "email" array only the entry whose val
										// matches the chosen val is marked active; every other
										// entry is set inactive.
										emailObject.put("active", emailObject.getInt("val") == itemSelected.val);
										writeJsonfile(GROUP_SETTING_CACHE, jsonObject.toString());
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
		 * Returns false at once when detached, since getString needs an attached fragment. The
		 * path is built from the group resource prefixes, the group object's id and the chosen
		 * val; for val 2 in group 42 it ends in "/42/", the subscribers prefix, "/2/mailable".
		 */
		public boolean getWebserviceDetails() {
			if (!isAdded()) {
				return false;
			}
			boolean res = false;

			try {
				String url = getString(R.string.groupes_url) + "/" + groupObject.getGroupID() + "/" + getString(R.string.subscribers_url) + "/" + itemSelected.val + "/mailable";
				response = BaseWebService.getInstance().put(url, null);
				switch (response.code) {
				case 200:
					jsonObj = new JSONObject(response.content);
					if (jsonObj.has("success"))
						res = jsonObj.getBoolean("success");
					break;

				case 503:
					mActivity.finish();
					Intent mIntent = new Intent(mActivity, MaintenanceActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(mIntent);
					break;

				// Same re-login and retry steps as the mobile request; a successful retry's result
				// is returned.
				case 401:
					if (PreferenceManager.isSaveLogin(mActivity)) {
						// Reconnect and retry
						if (PreferenceManager.isFBLogin(mActivity)) {
							url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(url);
						} else {
							url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
									+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(url);
						}

						if (loginResponse.code == 503) {
							mActivity.finish();
							mIntent = new Intent(mActivity, MaintenanceActivity.class);
							mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(mIntent);
						} else if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								res = getWebserviceDetails();
							}
						} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							showToast(loginResponse.content);
						}
					} else {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mActivity.deConnect();
							}
						});
					}
					break;
				default:
					showToast(response.content);
					break;
				}

			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return res;
		}
	}

	/**
	 * Loads the settings in two passes: cached values first, shown through a progress update, then
	 * server values, shown when the task finishes.
	 */
	private class GettSettingDoInBackround extends AsyncTask<Void, Void, Void> {
		WebResponse response, loginResponse;
		JSONObject jsonObj;
		boolean showLoading;

		public GettSettingDoInBackround(boolean showLoading) {
			this.showLoading = showLoading;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The blocking dialog is shown only when onCreateView had no usable cached email
			// options.
			if (showLoading) {
				showProgressDialog(true, true);
			}
			response = new WebResponse();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Skips the view updates when the fragment was detached during loading.
			if (!isAdded()) {
				return;
			}

			// Any exception from the label lookups, such as a position outside the arrays, is
			// caught so the UI thread does not crash.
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
		 * Runs on the UI thread after the cached settings are parsed, so saved choices appear
		 * before the network reply.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			email_value.setText(arrayEmailValue[emailValue]);
			mobile_value.setText(arrayMobileValue[mobileValue]);

		}

		/**
		 * Parses the settings cache, then asks the server if the device is online; each parse
		 * writes emailValue, mobileValue and the email lists.
		 */
		public void getWebserviceDetails() {
			String url;

			try {
				String jsonString = loadJsonFile(GROUP_SETTING_CACHE);
				if (!TextUtils.isEmpty(jsonString)) {
					jsonObj = new JSONObject(jsonString);
					parseGroupSetting();
					publishProgress();
				}

				// The server is asked only when the device reports a connection; offline, the
				// cached values stay.
				if (ConnectivityUtils.isConnected(mActivity)) {
					url = "v2/groups/" + groupID + "/parameters/user";
					response = BaseWebService.getInstance(10).get(url);
					switch (response.code) {
					case 200:
						jsonObj = new JSONObject(response.content);
						// The email options are cached on their own, and only when the array is
						// non-empty, for onCreateView to read next time.
						if (jsonObj.has("email")) {
							JSONArray emailArray = jsonObj.getJSONArray("email");
							if (emailArray != null && emailArray.length() > 0) {
								writeJsonfile(GROUP_EMAIL_VALUE, emailArray.toString());
							}
						}

						// The full response is cached only if it held a mobile "wanted" value or
						// an active email entry.
						if (parseGroupSetting()) {
							writeJsonfile(GROUP_SETTING_CACHE, jsonObj.toString());
						}

						break;
					case 401:
						// A 401 that arrives after the activity is gone or finishing ends the load
						// without trying to log in again.
						if (mActivity == null || mActivity.isFinishing())
							return;
						if (PreferenceManager.isSaveLogin(mActivity)) {
							// Reconnect and retry
							if (PreferenceManager.isFBLogin(mActivity)) {
								url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(url);
							} else {
								url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
										+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
										+ PreferenceManager.getDeviceName(mActivity);
								loginResponse = BaseWebService.getInstance().getWithoutSession(url);
							}

							if (loginResponse.code == 503) {
								mActivity.finish();
								Intent mIntent = new Intent(mActivity, MaintenanceActivity.class);
								mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(mIntent);
							} else if (loginResponse.code == 200) {
								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									// After logging in again the whole load is repeated, including
									// the cached pass and its progress update.
									getWebserviceDetails();
								}
							} else {
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {
									public void run() {
										mActivity.deConnect();
									}
								});
							}
						} else {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
						}
						break;
					case 503:
						mActivity.finish();
						Intent mIntent = new Intent(mActivity, MaintenanceActivity.class);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(mIntent);
						break;
					default:
						showToast(response.content);
						break;
					}
				} else {
					// Offline with no cache, the defaults become the first email option and the
					// second mobile option.
					if (TextUtils.isEmpty(jsonString)) {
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
		 * Reads jsonObj, which holds either the cache or the server reply, whichever was parsed
		 * last. Returns true if the first "mobile" entry gave a "wanted" value or any email entry
		 * is active.
		 */
		private boolean parseGroupSetting() throws JSONException {
			JSONObject mobileObject;
			boolean ret = false;

			if (jsonObj.has("mobile")) {
				JSONArray mobileArray = jsonObj.getJSONArray("mobile");
				if (mobileArray != null && mobileArray.length() > 0) {
					mobileObject = mobileArray.getJSONObject(0);
					if (mobileObject != null) {
						// The server's "wanted" number is used directly as the position in the
						// mobile label array.
						mobileValue = mobileObject.getInt("wanted");
						ret = true;
					}
				}
			}

			JSONArray mAemailArray;
			if (jsonObj.has("email")) {
				mAemailArray = jsonObj.getJSONArray("email");

				// The list is cleared and rebuilt from this payload, so earlier defaults are fully
				// replaced.
				listEmailValue.clear();

				if (mAemailArray != null && jsonObj.length() > 0) {
					JSONObject emailObject = null;
					for (int i = 0; i < mAemailArray.length(); i++) {
						emailObject = mAemailArray.getJSONObject(i);
						if (emailObject != null) {
							EmailItem emailItem = new EmailItem();
							emailItem.val = emailObject.getInt("val");
							emailItem.label = emailObject.getString("label");
							// Labels are written into the existing array in place; its length is
							// the one set in onCreateView.
							arrayEmailValue[i] = emailItem.label;

							if (emailObject.has("active")) {
								emailItem.active = emailObject.getBoolean("active");
								if (emailItem.active) {
									// The last active entry wins when more than one is marked
									// active.
									emailValue = i;
									ret = true;
								}

							}
							listEmailValue.add(emailItem);

						}
					}
				}
			}
			return ret;
		}
	}
}
