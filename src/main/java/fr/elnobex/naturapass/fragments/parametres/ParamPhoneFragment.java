/*
 * Shows a list of on/off notification settings for one section (publication, group or agenda,
 * chosen by the "from" argument) and sends each toggle to the server. On view creation,
 * GettSettingLocal reads the cached "SETTING_PARAM" JSON, falling back to a bundled raw resource,
 * and fills the shared settings vector that SettingAdapter renders. Flipping a switch starts
 * PutSettingDoInBackround, which issues a PUT and, on success, writes the new "wanted" value back
 * into the cached JSON. On failure it flips the switch back, and the isErrorPut flag makes the
 * listener skip that programmatic change. The remaining overrides are menu-bar navigation that
 * pops back to a known fragment before adding a new one.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import fr.elnobex.naturapass.fragments.mur.FilterFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment from the settings menu bar; setupMenuBar(view, 3) selects this screen's entry, and
 * the call* overrides react to the other entries.
 */
public class ParamPhoneFragment extends ParamBaseFragment {

	private TextView tvTitle;
	private ExpandableHeightListView listview;
	private SettingAdapter adapter;
	/**
	 * Filled only on the UI thread, in GettSettingLocal.onPostExecute, and read by the adapter.
	 * Each Setting object is also mutated by its switch listener and by PutSettingDoInBackround.
	 */
	private Vector<Setting> settings = new Vector<Setting>();
	/**
	 * One of NPConstants.FROM_MUR, FROM_GROUP or FROM_CHASSE; it picks both the title and the JSON
	 * section ("publication", "group" or "agenda") read and written below.
	 */
	private int from;
	/**
	 * Set true after a failed PUT, just before the switch is set back, so the listener that
	 * setChecked triggers skips sending a request and only clears the flag.
	 */
	private boolean isErrorPut = false;

	/**
	 * Factory that passes the section through the arguments bundle, so it survives fragment
	 * recreation and is read back in onCreate.
	 */
	public static ParamPhoneFragment getInstance(int from) {
		Bundle bundle = new Bundle();
		bundle.putInt("from", from);
		ParamPhoneFragment infoFragment = new ParamPhoneFragment();
		infoFragment.setArguments(bundle);
		return infoFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A saved state takes priority over the arguments; with neither present, the section
		// defaults to FROM_MUR.
		if (savedInstanceState != null) {
			from = savedInstanceState.getInt("from");
		} else {
			from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("from", from);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.param_smartphone_layout, container, false);
		setupMenuBar(view, 3);

		tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
		listview = (ExpandableHeightListView) view.findViewById(R.id.lst_phone_setting);
		// Passing false leaves the list at its normal scrolling height rather than expanding it to
		// fit every row.
		listview.setExpanded(false);
		settings = new Vector<Setting>();
		adapter = new SettingAdapter();
		listview.setAdapter(adapter);

		setupViews(view, true);
		// A value other than the three known constants leaves the layout's default title text in
		// place.
		switch (from) {
			case NPConstants.FROM_MUR:
				tvTitle.setText(mActivity.getString(R.string.pub_setting_startphone_title));
				break;

			case NPConstants.FROM_GROUP:
				tvTitle.setText(mActivity.getString(R.string.group1));
				break;
			case NPConstants.FROM_CHASSE:
				tvTitle.setText(mActivity.getString(R.string.salon));
				break;

		}

		// Runs on the thread pool, so this load does not wait behind other AsyncTasks on the
		// serial executor.
		new GettSettingLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

		return view;
	}

	/**
	 * One row of the list: id is sent in the PUT path and matched against the cache, title and
	 * label are displayed, and isEnable mirrors the switch and the "wanted" flag.
	 */
	class Setting {
		public String id;
		public String title;
		public String label;
		public boolean isEnable;

		public Setting() {

		}

		public Setting(String id, String title, String label, boolean isEnable) {
			super();

			this.id = id;
			this.title = title;
			this.label = label;
			this.isEnable = isEnable;
		}

	}

	@Override
	public void callMurFragment() {
		super.callMurFragment();
		mActivity.returnToLevel(2);
	}

	/**
	 * Goes back to level 2 of the stack first, then adds the filter fragment on top so Back
	 * returns to that level.
	 */
	@Override
	public void callFilterFragment() {
		super.callFilterFragment();
		mActivity.returnToLevel(2);
		FilterFragment fragment = new FilterFragment();
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.content_frame, fragment, "FilterFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	protected void callParamProfile() {
		super.callParamProfile();
		// Pops back to the profile list fragment, which is itself the destination of this menu
		// entry; the sibling methods below add their target fragment on top of it.
		mActivity.returnFragmentByName("MyProfileListFragment");
	}

	@Override
	protected void callParamPublication() {
		super.callParamPublication();
		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamPublicationFragment paramPublicationFragment = new ParamPublicationFragment();
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.content_frame, paramPublicationFragment, "ParamPublicationFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	protected void callParamEmail() {
		super.callParamEmail();
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralEmailFragment fragment = new GeneralEmailFragment();
		final FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.content_frame, fragment, "GeneralEmailFragment");
		fragmentTransaction.addToBackStack("GeneralEmailFragment");
		fragmentTransaction.commit();
	}

	@Override
	protected void callParamAddress() {
		super.callParamAddress();
		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamFavoriteFragment fragment = new ParamFavoriteFragment();
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.content_frame, fragment, "ParamFavoriteFragment");
		fragmentTransaction.addToBackStack("ParamFavoriteFragment");
		fragmentTransaction.commit();
	}

	/**
	 * Builds the list off the UI thread into tmp and publishes it to settings only in
	 * onPostExecute, so the adapter never sees a partly built list.
	 */
	private class GettSettingLocal extends AsyncTask<Void, Void, Void> {
		Vector<Setting> tmp;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true);
			tmp = new Vector<Setting>();

		}


		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// The cache takes priority; the bundled setting_smartphone resource is used only
				// when the cache is empty.
				String jsonText = loadJsonFile("SETTING_PARAM");
				if (TextUtils.isEmpty(jsonText)) {
					jsonText = Utils.loadJsonFromResource(mActivity, R.raw.setting_smartphone);
				}
				JSONObject json = new JSONObject(jsonText);

				JSONObject parent = null;
				switch (from) {
					case NPConstants.FROM_MUR:
						parent = json.getJSONObject("publication");
						break;
					case NPConstants.FROM_GROUP:
						parent = json.getJSONObject("group");
						break;
					case NPConstants.FROM_CHASSE:
						parent = json.getJSONObject("agenda");
						break;

				}


				// Every entry of the "notification" array becomes a Setting; keys that are absent
				// leave the field null, or false for isEnable.
				if (parent.has("notification")) {

					tmp.clear();

					JSONArray array = parent.getJSONArray("notification");

					if (array != null) {
						for (int i = 0, leng = array.length(); i < leng; i++) {

							JSONObject jsonObject = array.getJSONObject(i);

							Setting setting = new Setting();

							if (jsonObject.has("id")) {
								setting.id = jsonObject.getString("id");
							}

							if (jsonObject.has("title")) {
								setting.title = jsonObject.getString("title");

							}

							if (jsonObject.has("label")) {
								setting.label = jsonObject.getString("label");
							}

							if (jsonObject.has("wanted")) {
								// Only the value 1 means enabled; 0, 2 or any other number gives
								// false.
								setting.isEnable = jsonObject.getInt("wanted") == 1 ? true : false;
							}

							tmp.add(setting);
						}

					}

				}

			} catch (Exception e) {
				// Any parse error is only logged; tmp keeps the entries added before the failure,
				// and an empty tmp is handled in onPostExecute.
				Logger.e(getClass().getName(), "Exception", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isAdded()) {
				showProgressDialog(false);
				// An empty result, from a missing "notification" array or an early parse failure,
				// shows the request-error toast and leaves this screen.
				if (tmp != null && tmp.size() > 0) {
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

	/**
	 * Binds each Setting to a row with a title, a label and a switch, and starts the server update
	 * when the switch is flipped.
	 */
	public class SettingAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public SettingAdapter() {
			inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return settings.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the Setting; callers that need the data must
			// use settings.get(position).
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.param_switch_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				viewHolder.tvLabel = (TextView) convertView.findViewById(R.id.label);
				viewHolder.tbSwitch = (SwitchButton) convertView.findViewById(R.id.switch_btn);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Setting setting = settings.get(position);
			viewHolder.tvTitle.setText(setting.title);
			viewHolder.tvLabel.setText(setting.label);
			viewHolder.tvTitle.setTypeface(roboto_condensed);
			viewHolder.tvLabel.setTypeface(roboto_condensed);
			// The listener is removed before setChecked because recycled rows still hold the
			// previous row's listener, which would otherwise fire for this row's value.
			viewHolder.tbSwitch.setOnCheckedChangeListener(null);
			viewHolder.tbSwitch.setChecked(setting.isEnable);
			viewHolder.tbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// The model is updated before the request is built, because
					// PutSettingDoInBackround reads isEnable to build its URL.
					setting.isEnable = isChecked;
					// Without network the value is inverted back and the switch is set to match,
					// and no request is sent.
					if(!isErrorPut){
						if (ConnectivityUtils.isConnected(mActivity)) {
							new PutSettingDoInBackround(setting.id, setting, viewHolder.tbSwitch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
						} else {
							showToastNoNetwork();
							if (setting.isEnable) {
								setting.isEnable = false;
							} else {
								setting.isEnable = true;
							}
							viewHolder.tbSwitch.setChecked(setting.isEnable);
						}
					}else{
						// Reached only through the setChecked call in
						// PutSettingDoInBackround.onPostExecute after a failure; consuming the
						// flag here stops that revert from being sent to the server.
						isErrorPut = false;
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

	/**
	 * Sends one switch change to the server, handling an expired session by logging in again once.
	 * On the UI thread it then either sets the switch back or patches the cached JSON.
	 */
	private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {

		String id;
		WebResponse response, response1;
		JSONObject jsonObj;
		Setting mSetting;
		SwitchButton toggleButton;
		/**
		 * Guards the single retry after a successful re-login, so repeated 401 replies cannot
		 * recurse without end.
		 */
		boolean retried = false;

		public PutSettingDoInBackround(String id, Setting setting, SwitchButton toggleButton) {
			this.id = id;
			mSetting = setting;
			this.toggleButton = toggleButton;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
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
			if (isAdded()) {
				// Failure covers an HTTP error, a missing or false "success" value, or an
				// exception. The model is inverted back and setChecked fires the listener, which
				// sees isErrorPut and skips the request.
				if (!result) {// update ui
					isErrorPut = true;
					if (mSetting.isEnable) {
						mSetting.isEnable = false;
					} else {
						mSetting.isEnable = true;
					}

					toggleButton.setChecked(mSetting.isEnable);

				} else {
					isErrorPut = false;
					try {
						// Only the cached file is patched; if it is empty, new JSONObject throws,
						// and the exception is only logged.
						String jsonText = loadJsonFile("SETTING_PARAM");
						
						JSONObject json = new JSONObject(jsonText);
						JSONObject parent = null;

						switch (from) {
							case NPConstants.FROM_MUR:
								parent = json.getJSONObject("publication");
								break;
							case NPConstants.FROM_GROUP:
								parent = json.getJSONObject("group");
								break;
							case NPConstants.FROM_CHASSE:
								parent = json.getJSONObject("agenda");
								break;
							
						}

						if (parent.has("notification")) {

							JSONArray array = parent.getJSONArray("notification");

							if (array != null) {
								for (int i = 0, leng = array.length(); i < leng; i++) {
									JSONObject jsonObject = array.getJSONObject(i);
									// The loop stops at the first entry whose id matches, and the
									// whole document is rewritten so that the next
									// GettSettingLocal load shows the new value.
									if (jsonObject.has("id") && mSetting.id.equals(jsonObject.getString("id"))) {
										if(jsonObject.has("wanted")){
											jsonObject.remove("wanted");
										}
										jsonObject.put("wanted", mSetting.isEnable ? 1 : 0);
										writeJsonfile("SETTING_PARAM", json.toString());
										Logger.d(getClass().getName(), "save cache again: " + json.toString());
										break;
									}
								}
							}
						}

					} catch (Exception e) {
						Logger.e(getClass().getName(), "Exception", e);
					}
				}
			}
		}

		/**
		 * Returns true only for HTTP 200 with "success": true, or when the single retry after
		 * re-login returns true.
		 */
		public boolean getWebserviceDetails() {
			boolean result = false;
			try {
				// The new state is part of the path; for example, setting id "5" turned on gives
				// "v1/users/5/notifications/1/wanted".
				String urlstring = "v1/users/" + id + "/notifications/" + (mSetting.isEnable ? 1 : 0) + "/wanted";
				response = BaseWebService.getInstance().put(urlstring, null);
				switch (response.code) {
					case HttpURLConnection.HTTP_OK:
						jsonObj = new JSONObject(response.content);
						if (jsonObj.has("success")) {
							result = jsonObj.getBoolean("success");
						}
						break;
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						// Without saved credentials the session is cleared and the user is logged
						// out on the UI thread.
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mActivity.deConnect();

								}
							});
						} else {
							// session expired: log in again with the saved credentials, then retry
							if (PreferenceManager.isFBLogin(mActivity)) {

								StringBuilder builder = new StringBuilder();
								builder.append(getString(R.string.getUserFacebookLoginAction_url)).append("facebookid=")
										.append(PreferenceManager.getFBUserId(mActivity)).append("&device=")
										.append(getString(R.string.android))
										.append("&identifier=").append(PreferenceManager.getDeviceToken(mActivity))
										.append("&authorized=1&").append("name=")
										.append(PreferenceManager.getDeviceName(mActivity));
								String url = builder.toString();
								response1 = BaseWebService.getInstance().getWithoutSession(url);

							} else {
								StringBuilder builder = new StringBuilder();
								builder.append(getString(R.string.login_url))
										.append("email=").append(PreferenceManager.getLoginUserName(mActivity))
										.append("&password=").append(PreferenceManager.getLoginPassword(mActivity))
										.append("&device=").append(getString(R.string.android))
										.append("&identifier=").append(PreferenceManager.getDeviceToken(mActivity))
										.append("&authorized=1&").append("name=")
										.append(PreferenceManager.getDeviceName(mActivity));
								String url = builder.toString();
								response1 = BaseWebService.getInstance().getWithoutSession(url);

							}
							// A 503 during re-login is treated like the maintenance case below:
							// this activity finishes and MaintenanceActivity starts in a cleared
							// task.
							if (response1.code == 503) {
								mActivity.finish();
								Intent intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (response1.code == HttpURLConnection.HTTP_OK) {
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									// The retry reuses this method and returns its result; on the
									// second pass retried is already true, so a further 401 does
									// not log in again.
									if (!retried) {
										retried = true;
										result = getWebserviceDetails();
									}
								}
							} else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED
									|| response1.code == HttpURLConnection.HTTP_FORBIDDEN || response1.code == HttpURLConnection.HTTP_NOT_FOUND) {
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mActivity.deConnect();

									}
								});
							} else {
								showToast(response1.content);
							}
						}
						break;
					case HttpURLConnection.HTTP_UNAVAILABLE:
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);

						break;
					default:
						// Any other status, such as 400 or 500, shows the response body as a
						// toast, and result stays false.
						showToast(response.content);
						break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return result;
		}
	}

}
