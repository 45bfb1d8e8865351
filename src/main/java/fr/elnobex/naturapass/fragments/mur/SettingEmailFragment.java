/*
 * Shows one switch for each entry under a key of the "publication" settings and sends every change
 * to the server. onCreateView starts GetSettingLocal, which parses the settings off the UI thread
 * and only then replaces the shared settings list that SettingAdapter displays; an empty result
 * closes the screen. Each switch change starts PutSettingDoInBackround, which either rewrites the
 * cached entry or flips the switch back, with the isErrorPut flag telling the listener to ignore
 * that flip. Subclasses reuse the whole screen by overriding the four protected hooks for the key,
 * default resource, title and URL.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The e-mails the user wants about publications, one switch each: the "email" entries of the
 * "publication" settings (the SETTING_PARAM cache, or else R.raw.settings_notif). A switch is sent
 * to the server (v1/users/&lt;id&gt;/emails/&lt;0|1&gt;/wanted) and written back to the cache;
 * when the server refuses it, it flips back.
 */
public class SettingEmailFragment extends BaseFragment {

	/**
	 * One row: id goes into the request URL and matches the cached entry, title and label are the
	 * two texts, and isEnable mirrors the entry's "wanted" value, 1 for on.
	 */
	class Setting {
		public String id;
		public String title;
		public String label;
		public boolean isEnable;
	}

	private TextView tvTitle;
	private ExpandableHeightListView listview;
	private SettingAdapter adapter;
	private ArrayList<Setting> settings = new ArrayList<Setting>();
	/**
	 * Set just before the code flips a switch back itself, so the change callback that flip
	 * triggers only clears the flag instead of sending a new request; one flag serves every row.
	 */
	private boolean isErrorPut = false;

	/** The entries of the "publication" settings this screen shows. */
	protected String getSettingKey() {
		return "email";
	}

	/** The settings used when none are cached yet. */
	protected int getDefaultSettings() {
		return R.raw.settings_notif;
	}

	protected int getTitle() {
		return R.string.pub_setting_email_title;
	}

	/**
	 * Called after the listener has stored the new state in setting.isEnable, so the path carries
	 * the wanted state: id "12" switched on gives "v1/users/12/emails/1/wanted".
	 */
	protected String getWantedUrl(Setting setting) {
		return "v1/users/" + setting.id + "/emails/" + (setting.isEnable ? 1 : 0) + "/wanted";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mur_setting_notif, container, false);
		setupMenuBar(view, 3);

		tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
		listview = (ExpandableHeightListView) view.findViewById(R.id.lst_setting_notif);
		listview.setExpanded(true);
		tvTitle.setText(getTitle());

		// The adapter wraps the settings field itself, so the later clear and addAll in
		// GetSettingLocal show up through notifyDataSetChanged without a new adapter.
		adapter = new SettingAdapter(mActivity, settings);
		listview.setAdapter(adapter);

		setupViews(view, true);
		tvTitle.setTypeface(helevita_bold);

		// The thread pool executor keeps this load from queuing behind other AsyncTasks on the
		// default serial executor.
		new GetSettingLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return view;
	}

	@Override
	public void callMurFragment() {
		super.callMurFragment();
		returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);
	}

	@Override
	public void callFilterFragment() {
		super.callFilterFragment();
		returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, new FilterFragment(), "FilterFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/** The publication settings: the cached ones, or else the default ones. */
	private JSONObject loadSettings() throws Exception {
		// A null or empty cache falls back to the raw resource; JSON that does not parse throws to
		// the caller, and both callers catch and log it.
		String json = loadJsonFile(NPConstants.SETTING_PARAM);
		if (TextUtils.isEmpty(json)) {
			json = Utils.loadJsonFromResource(mActivity, getDefaultSettings());
		}
		return new JSONObject(json);
	}

	private class GetSettingLocal extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled on the background thread and copied into settings only in onPostExecute, so the
		 * adapter's list changes on the UI thread alone.
		 */
		private ArrayList<Setting> tmp = new ArrayList<Setting>();

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONObject publication = loadSettings().getJSONObject("publication");
				// A missing key leaves tmp empty, which onPostExecute treats as a load error; if
				// an exception stops the loop midway, the entries read before it stay in tmp and
				// are shown.
				if (publication.has(getSettingKey())) {
					JSONArray array = publication.getJSONArray(getSettingKey());
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Setting setting = new Setting();
						setting.id = obj.optString("id");
						setting.title = obj.optString("title");
						setting.label = obj.optString("label");
						// optInt gives 0 when "wanted" is absent, so a missing value counts as
						// off.
						setting.isEnable = obj.optInt("wanted") == 1;
						tmp.add(setting);
					}
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				showProgressDialog(false);
				// An empty list ends with a toast and the screen closing.
				if (tmp.size() > 0) {
					settings.clear();
					settings.addAll(tmp);
					adapter.notifyDataSetChanged();
				} else {
					showToast(mActivity.getString(R.string.common_request_error));
					onBackPress();
				}
			}
		}
	}

	public class SettingAdapter extends ArrayAdapter<Setting> {
		private LayoutInflater inflater;

		public SettingAdapter(Context context, ArrayList<Setting> items) {
			super(context, 0, items);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.param_switch_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				viewHolder.tvLabel = (TextView) convertView.findViewById(R.id.label);
				viewHolder.tbSwitch = (SwitchButton) convertView.findViewById(R.id.switch_btn);
				viewHolder.tvTitle.setTypeface(roboto_condensed);
				viewHolder.tvLabel.setTypeface(roboto_condensed);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final Setting setting = getItem(position);
			viewHolder.tvTitle.setText(setting.title);
			viewHolder.tvLabel.setText(setting.label);
			// Row views are recycled, so another row's old listener is removed before setChecked;
			// otherwise binding would fire it and send a request for a row nobody touched.
			viewHolder.tbSwitch.setOnCheckedChangeListener(null);
			viewHolder.tbSwitch.setChecked(setting.isEnable);
			viewHolder.tbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// The Setting is updated before the request so getWantedUrl builds the path
					// from the new state.
					setting.isEnable = isChecked;
					if (isErrorPut) {
						// The switch was only flipped back after a refusal
						isErrorPut = false;
					} else if (ConnectivityUtils.isConnected(mActivity)) {
						new PutSettingDoInBackround(setting, viewHolder.tbSwitch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						showToastNoNetwork();
						// The flag must be set before setChecked, because the change callback that
						// setChecked triggers is what reads and clears it; the Setting and the
						// switch both go back to the old state.
						isErrorPut = true;
						setting.isEnable = !isChecked;
						viewHolder.tbSwitch.setChecked(setting.isEnable);
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView tvTitle;
			TextView tvLabel;
			SwitchButton tbSwitch;
		}
	}

	private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {
		private Setting setting;
		private SwitchButton toggleButton;
		private WebResponse response, response1;

		public PutSettingDoInBackround(Setting setting, SwitchButton toggleButton) {
			this.setting = setting;
			this.toggleButton = toggleButton;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return getWebserviceDetails();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (!isAdded()) {
				return;
			}
			// false covers a thrown exception, any code but 200, and a 200 whose body lacks
			// "success" or has it false; state and switch are reversed, with isErrorPut absorbing
			// the resulting callback.
			if (!success) {
				isErrorPut = true;
				setting.isEnable = !setting.isEnable;
				toggleButton.setChecked(setting.isEnable);
				return;
			}
			try {
				// Rereads the cache (or the defaults) instead of the settings list, sets "wanted"
				// on the first entry with the same id and writes the whole document back: id "12"
				// switched off stores wanted 0 there. With no matching id nothing is written.
				JSONObject json = loadSettings();
				JSONArray array = json.getJSONObject("publication").getJSONArray(getSettingKey());
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					if (setting.id.equals(obj.optString("id"))) {
						obj.put("wanted", setting.isEnable ? 1 : 0);
						writeJsonfile(NPConstants.SETTING_PARAM, json.toString());
						break;
					}
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
		}

		/**
		 * Runs on the background thread and returns true only for a 200 whose JSON body says
		 * success true.
		 */
		public boolean getWebserviceDetails() {
			boolean success = false;
			try {
				response = BaseWebService.getInstance().put(getWantedUrl(setting), null);
				switch (response.code) {
					case 200:
						JSONObject json = new JSONObject(response.content);
						success = json.optBoolean("success");
						break;
					// A 401 without a saved login ends the session; with one, the stored
					// credentials are sent again and, after the profile is saved, the same PUT is
					// retried by calling this method again, whose result becomes the result here.
					case 401:
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.deConnect();
						} else {
							String url;
							// Facebook users log in again with their Facebook id, others with
							// their e-mail and password; both send the same device fields.
							if (PreferenceManager.isFBLogin(mActivity)) {
								url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
										+ getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
										+ PreferenceManager.getDeviceName(mActivity);
							} else {
								url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
										+ PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							}
							response1 = BaseWebService.getInstance().getWithoutSession(url);
							if (response1.code == 503) {
								openMaintenance();
							} else if (response1.code == 200) {
								// An empty login body ends here with no retry, so the result stays
								// false.
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									success = getWebserviceDetails();
								}
							} else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.deConnect();
							} else {
								showToast(response1.content);
							}
						}
						break;
					case 503:
						openMaintenance();
						break;
					default:
						showToast(response.content);
						break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return success;
		}

		/**
		 * Finishes the current activity and starts MaintenanceActivity with NEW_TASK and
		 * CLEAR_TASK, so the task holds only the maintenance screen.
		 */
		private void openMaintenance() {
			mActivity.finish();
			Intent intent = new Intent(mActivity, MaintenanceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}
}
