/*
 * Shows the e-mail notification switches for one of three areas, chosen by the "from" value
 * (FROM_MUR, FROM_GROUP or FROM_CHASSE), and sends each switch change to the server. When the view
 * is created, a background task reads the cached settings JSON, or the bundled raw resource if the
 * cache is empty. It picks that area's section and fills the items list that backs the adapter.
 * Toggling a row updates its Setting in place and starts a PUT task, which on failure flips the
 * value and the switch back, and on success writes the new "wanted" flag into the cached JSON. The
 * isErrorPut flag, shared by that task and the switch listener, keeps the programmatic revert from
 * sending a second request.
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
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Item;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParamEmailFragment extends ParamBaseFragment {

	/**
	 * Category tags kept in Setting.categorie and Parent.id; they pick the "/emails/" or
	 * "/notifications/" path of the PUT URL and the section header in buildData.
	 */
	private final int TYPE_EMAIL = 1;
	private final int TYPE_SMARTPHONE = 2;
	private int from;

	/**
	 * Stores the area in the arguments under "from"; onCreate reads it back and falls back to
	 * FROM_MUR when no arguments were set.
	 */
	public static ParamEmailFragment getInstance(int from) {
		Bundle bundle = new Bundle();
		bundle.putInt("from", from);
		ParamEmailFragment fragment = new ParamEmailFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments so the area survives recreation; onSaveInstanceState
		// writes the same key.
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

	/**
	 * One switch row: name comes from the JSON "title" key, title from "label", isEnable from
	 * "wanted" == 1, and categorie chooses the endpoint of the PUT. The switch listener and the
	 * PUT task change isEnable directly.
	 */
	class Setting implements Item {
		public int categorie;
		public int type;
		public String name;
		public String id;
		public boolean isEnable;
		public String title;

		public Setting() {
		}

		public Setting(String id, String name, String title, boolean isEnable) {
			super();
			this.name = name;
			this.isEnable = isEnable;
			this.title = title;
			this.id = id;
		}

		/**
		 * Type 1 marks a switch row, against 0 for SectionItem headers.
		 */
		@Override
		public int getItemType() {
			return 1;
		}
	}

	class SectionItem implements Item {
		public String title;

		public SectionItem(String title) {
			this.title = title;
		}

		@Override
		public int getItemType() {
			return 0;
		}
	}

	/**
	 * Groups settings under a category id; this is the input that buildData flattens.
	 */
	class Parent {
		public int id;

		public ArrayList<Setting> items = new ArrayList<>();
	}

	private ExpandableHeightListView listview;
	private SettingAdapter adapter;
	private TextView tvTitle;
	/**
	 * The same list instance is given to SettingAdapter, so the UI is refreshed by clearing and
	 * refilling it and calling notifyDataSetChanged, never by replacing it.
	 */
	private ArrayList<Setting> items = new ArrayList<Setting>();
	/**
	 * Set when a PUT fails, just before the switch is reset in code; the next onCheckedChanged
	 * then only clears it and sends nothing.
	 */
	private boolean isErrorPut = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.param_email_layout, container, false);

		// init menuBar
		setupMenuBar(rootView, 2);
		tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
		listview = (ExpandableHeightListView) rootView.findViewById(R.id.lst_email_setting);
		listview.setExpanded(false);
		setupViews(rootView, true);

		// Recreated before the adapter is built so both hold the new instance; reassigning it
		// after this point would detach the adapter from the data.
		items = new ArrayList<Setting>();
		adapter = new SettingAdapter(mActivity, items);
		listview.setAdapter(adapter);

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
		// Uses the thread pool executor so the load is not queued behind other AsyncTasks on the
		// default serial executor.
		new GettSettingLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return rootView;
	}

	@Override
	public void callMurFragment() {
		super.callMurFragment();
		mActivity.returnToLevel(2);
	}

	@Override
	public void callFilterFragment() {
		super.callFilterFragment();
		mActivity.returnToLevel(2);
		FilterFragment filterFragment = new FilterFragment();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content_frame, filterFragment, "FilterFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Loads the current area's e-mail switches into tmp off the UI thread, then copies them into
	 * the adapter's list on the UI thread.
	 */
	private class GettSettingLocal extends AsyncTask<Void, Void, Void> {
		ArrayList<Setting> tmp;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true);
			tmp = new ArrayList<Setting>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// An empty cache falls back to the bundled settings_notif resource, so defaults
				// still show when nothing has been cached.
				String strJson = loadJsonFile("SETTING_PARAM");
				if (TextUtils.isEmpty(strJson)) {
					strJson = Utils.loadJsonFromResource(mActivity, R.raw.settings_notif);
				}
				JSONObject result = new JSONObject(strJson);

				JSONObject temp = null;
				switch (from) {
					case NPConstants.FROM_MUR:
						temp = result.getJSONObject("publication");
						break;
					case NPConstants.FROM_GROUP:
						temp = result.getJSONObject("group");
						break;
					case NPConstants.FROM_CHASSE:
						temp = result.getJSONObject("agenda");
						break;
					default:
						break;
				}
				// Only the "email" array of the chosen section is read, and each entry becomes a
				// Setting with categorie TYPE_EMAIL; a missing key leaves its field at the default
				// (null or false). A parse exception is logged and leaves tmp empty or holding
				// only the entries read so far.
				if (temp.has("email")) {
					tmp.clear();
					JSONArray temp_1 = temp.getJSONArray("email");
					if (temp_1 != null) {
						for (int i = 0; i < temp_1.length(); i++) {
							JSONObject obj = temp_1.getJSONObject(i);
							Setting item = new Setting();
							if (obj.has("id")) {
								item.id = obj.getString("id");
							}
							if (obj.has("title")) {
								item.name = obj.getString("title");
							}
							if (obj.has("label")) {
								item.title = obj.getString("label");
							}
							if (obj.has("wanted")) {
								item.isEnable = obj.getInt("wanted") == 1 ? true : false;
							}
							item.categorie = TYPE_EMAIL;
							tmp.add(item);
						}
					}
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isAdded()) {
				showProgressDialog(false);
				// An empty result, including one caused by an exception above, shows a request
				// error toast and leaves the screen; isAdded skips all UI work if the fragment was
				// detached in the meantime.
				if (tmp != null && tmp.size() > 0) {
					items.clear();
					items.addAll(tmp);
					adapter.notifyDataSetChanged();
				} else {
					showToast(mActivity.getString(R.string.common_request_error));
					onBackPress();
				}
			}
		}
	}

	/**
	 * Sends one switch change in the background, then on the UI thread either reverts the switch
	 * or records the new value in the cached settings JSON.
	 */
	private class PutSettingDoInBackround extends AsyncTask<Void, Void, Boolean> {
		WebResponse response;
		JSONObject jsonObj;
		Setting setting;
		SwitchButton toggleButton;
		WebResponse response1;

		public PutSettingDoInBackround(Setting setting, SwitchButton toggleButton) {
			super();
			this.setting = setting;
			this.toggleButton = toggleButton;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			response = new WebResponse();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = false;
			try {
				isSuccess = getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (isAdded()) {
				// Failure path: isErrorPut is set before setChecked because setChecked fires the
				// row's listener, which sees the flag, clears it and sends no request.
				if (!result) {
					isErrorPut = true;
					if (setting.isEnable) {
						setting.isEnable = false;
					} else {
						setting.isEnable = true;
					}
					toggleButton.setChecked(setting.isEnable);
				} else {
					isErrorPut = false;
					// Success path: the cached JSON, or the bundled default, is reloaded and the
					// entry with this setting's id in the area's "email" array gets "wanted" set
					// to 1 or 0. The whole document is then written back under SETTING_PARAM so
					// the next load shows the saved state. Only the first matching id is updated.
					try {
						String strJson = loadJsonFile("SETTING_PARAM");
						if (TextUtils.isEmpty(strJson)) {
							strJson = Utils.loadJsonFromResource(mActivity, R.raw.settings_notif);
						}
						JSONObject json = new JSONObject(strJson);

						JSONObject json_2 = null;
						switch (from) {
							case NPConstants.FROM_MUR:
								json_2 = json.getJSONObject("publication");
								break;
							case NPConstants.FROM_GROUP:
								json_2 = json.getJSONObject("group");
								break;
							case NPConstants.FROM_CHASSE:
								json_2 = json.getJSONObject("agenda");
								break;
							default:
								break;
						}
						if (json_2.has("email")) {
							JSONArray json_3 = json_2.getJSONArray("email");
							if (json_3 != null) {
								int lenItem = json_3.length();
								for (int i = 0; i < lenItem; i++) {
									JSONObject json_4 = json_3.getJSONObject(i);
									if (json_4.has("id") && setting.id.equals(json_4.getString("id"))) {
										if (json_4.has("wanted")) {
											json_4.remove("wanted");
										}
										int isEnable = 0;
										if (setting.isEnable) {
											isEnable = 1;
										}
										json_4.put("wanted", isEnable);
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
		 * Builds the PUT path from id, category and new state: an e-mail setting with id "42"
		 * being enabled gives "v1/users/42/emails/1/wanted". Returns true only when a 200 answer
		 * carries "success": true; exceptions are logged and give false.
		 */
		public boolean getWebserviceDetails() {
			boolean success = false;
			try {
				String url = "";
				if (setting.categorie == TYPE_EMAIL) {
					url = "v1/users/" + setting.id + "/emails/" + (setting.isEnable ? 1 : 0) + "/wanted";
				} else if (setting.categorie == TYPE_SMARTPHONE) {
					url = "v1/users/" + setting.id + "/notifications/" + (setting.isEnable ? 1 : 0) + "/wanted";
				}
				response = BaseWebService.getInstance().put(url, null);
				switch (response.code) {
					case 200:
						jsonObj = new JSONObject(response.content);
						if (jsonObj.has("success"))
							success = jsonObj.getBoolean("success");
						break;
					// Without a saved login, the session id is cleared and the activity
					// disconnects on the UI thread. With a saved login, it signs in again through
					// Facebook or with e-mail and password. On a 200 with content, it stores the
					// profile and calls this method again to retry the PUT.
					case 401:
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
								url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url);
							} else {
								url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
										+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
										+ PreferenceManager.getDeviceName(mActivity);

								response1 = BaseWebService.getInstance().getWithoutSession(url);
							}

							// A 503 from the new sign-in finishes the activity and opens
							// MaintenanceActivity in a fresh task, the same as the direct 503 case
							// below.
							if (response1.code == 503) {
								mActivity.finish();
								Intent i = new Intent(mActivity, MaintenanceActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(i);

							} else if (response1.code == 200) {
								// save profile data to cache
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									success = getWebserviceDetails();
								}
							}

						}
						break;
					case 503:
						mActivity.finish();
						Intent i = new Intent(mActivity, MaintenanceActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						break;
					// Any other status sends the same PUT once more; a non-200 second answer shows
					// its body as a toast, and a 200 is parsed as in case 200.
					default:
						url = "v1/users/" + setting.id + (setting.categorie == TYPE_SMARTPHONE ? "/notifications/" : "/emails/") + (setting.isEnable ? 1 : 0) + "/wanted";
						response = BaseWebService.getInstance().put(url, null);
						if (response.code != 200) {
							showToast(response.content);
						} else {
							jsonObj = new JSONObject(response.content);
							if (jsonObj.has("success"))
								success = jsonObj.getBoolean("success");
						}
						break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return success;
		}
	}

	/**
	 * Flattens parents into one list, putting a section header before each parent with a known
	 * category id and setting each of its settings' type to that id; a parent with an unknown id
	 * adds its settings without a header.
	 */
	public ArrayList<Item> buildData(ArrayList<Parent> list) {
		ArrayList<Item> items = new ArrayList<Item>();
		for (Parent parent : list) {
			switch (parent.id) {
				case TYPE_EMAIL:
					items.add(new SectionItem(mActivity.getString(R.string.pub_setting_email_title)));
					break;
				case TYPE_SMARTPHONE:
					items.add(new SectionItem(mActivity.getString(R.string.pub_setting_startphone_title)));
					break;
			}
			for (Setting setting : parent.items) {
				setting.type = parent.id;
				items.add(setting);
			}
		}
		return items;
	}

	/**
	 * Draws each Setting as a title and label row with a switch, reusing row views through
	 * ItemViewHolder tags.
	 */
	public class SettingAdapter extends ArrayAdapter<Setting> {
		private LayoutInflater inflater;
		private ArrayList<Setting> items;

		public SettingAdapter(Context context, ArrayList<Setting> items) {
			super(context, 0, items);
			this.items = items;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Item i = items.get(position);
			if (i != null) {
				final Setting setting = (Setting) i;
				ItemViewHolder itemViewHolder = null;

				// A recycled view tagged with a HeaderViewHolder cannot serve as a switch row, so
				// a new one is inflated.
				if (convertView == null || convertView.getTag() instanceof HeaderViewHolder) {
					convertView = inflater.inflate(R.layout.param_switch_item, parent, false);
					itemViewHolder = new ItemViewHolder();
					itemViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
					itemViewHolder.tvBigTitle = (TextView) convertView.findViewById(R.id.label);

					itemViewHolder.tbSwitch = (SwitchButton) convertView.findViewById(R.id.switch_btn);
					convertView.setTag(itemViewHolder);
				} else {
					itemViewHolder = (ItemViewHolder) convertView.getTag();
				}
				final ItemViewHolder viewHolder = itemViewHolder;
				itemViewHolder.tvTitle.setTypeface(roboto_regular);
				itemViewHolder.tvTitle.setText(setting.name);

				itemViewHolder.tvBigTitle.setTypeface(roboto_regular);
				itemViewHolder.tvBigTitle.setText(setting.title);

				// The old listener is removed before setChecked so binding a recycled row does not
				// fire another setting's listener and send a PUT.
				itemViewHolder.tbSwitch.setOnCheckedChangeListener(null);
				itemViewHolder.tbSwitch.setChecked(setting.isEnable);

				itemViewHolder.tbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The model changes first because the PUT task reads setting.isEnable to
						// build its URL.
						setting.isEnable = isChecked;
						if (!isErrorPut) {
							if (ConnectivityUtils.isConnected(mActivity)) {
								new PutSettingDoInBackround(setting, viewHolder.tbSwitch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								// Without a connection the change is undone on both the model and
								// the switch.
								showToastNoNetwork();
								if (setting.isEnable) {
									setting.isEnable = false;
								} else {
									setting.isEnable = true;
								}
								viewHolder.tbSwitch.setChecked(setting.isEnable);
							}
						} else {
							isErrorPut = false;
						}
					}
				});
			}
			return convertView;
		}

		class HeaderViewHolder {
			TextView textView;

		}

		class ItemViewHolder {
			TextView tvTitle;
			TextView tvBigTitle;
			SwitchButton tbSwitch;
		}
	}

	/**
	 * Each menu bar handler first goes back to MyProfileListFragment by name, then adds the chosen
	 * settings screen on top of content_frame.
	 */
	@Override
	protected void callParamPublication() {
		super.callParamPublication();
		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamPublicationFragment parampub = new ParamPublicationFragment();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content_frame, parampub, "ParamPublicationFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	protected void callParamSmartphone() {
		super.callParamSmartphone();
		mActivity.returnFragmentByName("MyProfileListFragment");
		GeneralSmartPhoneFragment parampub = new GeneralSmartPhoneFragment();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content_frame, parampub, "GeneralSmartPhoneFragment");
		transaction.addToBackStack("GeneralSmartPhoneFragment");
		transaction.commit();
	}

	@Override
	protected void callParamAddress() {
		super.callParamAddress();
		mActivity.returnFragmentByName("MyProfileListFragment");
		ParamFavoriteFragment favoriteFragment = new ParamFavoriteFragment();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content_frame, favoriteFragment, "ParamFavoriteFragment");
		transaction.addToBackStack("ParamFavoriteFragment");
		transaction.commit();
	}

	@Override
	protected void callParamProfile() {
		super.callParamProfile();
		mActivity.returnFragmentByName("MyProfileListFragment");
	}
}
