/*
 * Shows deceased profiles (DefuntProfil) one per page in a ViewPager with a CircleIndicator. It
 * runs in one of two modes. When a profile arrives through the arguments, it shows that single
 * profile and fetches its groups from the web service. Otherwise it loads every profile from
 * DefuntDB on a background task and attaches groups from GroupDB. onResume calls refreshPage,
 * which reads one-shot preference flags, removes them, and then redraws the pager, reloads the
 * profiles or jumps to a page. Both tasks show a progress dialog and only touch views if the
 * fragment is still added.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MesDefuntsFragment extends BaseFragment {

	/**
	 * True only when a profile came from the arguments or the saved state; it is passed to every
	 * PagerAdapter this fragment creates.
	 */
	private boolean from_map = false;
	private ViewPager viewpager;
	private CircleIndicator indicator;
	/**
	 * Updated by the page listener and reapplied after each adapter rebuild or notify, so a reload
	 * keeps the user on the same page index.
	 */
	private int currentPage = 0;
	private DefuntProfil profil;
	private View rootView;
	private PagerAdapter mypageadapter;
	/**
	 * Holds either the single passed-in profile or the list read from DefuntDB; it stays null in
	 * list mode until the first load completes.
	 */
	private ArrayList<DefuntProfil> listProfile;
	private DefuntDB db;

	/**
	 * Passing null gives list mode, because onCreate then finds no profile and onViewCreated
	 * starts the DefuntDB load.
	 */
	public static MesDefuntsFragment getInstance(DefuntProfil profil) {
		MesDefuntsFragment mydefunt = new MesDefuntsFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("profil", profil);
		mydefunt.setArguments(bundle);
		return mydefunt;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state is read before the arguments so the profile written in onSaveInstanceState
		// survives recreation; both use the "profil" key.
		if (savedInstanceState != null)
			profil = savedInstanceState.getParcelable("profil");
		else
			profil = getArguments() != null ? (DefuntProfil) getArguments().getParcelable("profil") : null;
		db = DefuntDB.getInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		icicle.putParcelable("profil", profil);
		super.onSaveInstanceState(icicle);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.my_deceased_fragment, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewpager = (ViewPager) view.findViewById(R.id.viewpager);
		viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		indicator = (CircleIndicator) view.findViewById(R.id.indicator);
		// With no profile the task builds the adapter later; in map mode the adapter is built at
		// once so the group fetch has a profile and an adapter to refresh.
		if (profil == null) {
			from_map = false;
			new GetDefuntProfilAsyncTask().execute();
		} else {
			from_map = true;
			listProfile = new ArrayList<DefuntProfil>();
			listProfile.add(profil);
			// The message passed to finish is ignored; any callback from the adapter just reruns
			// refreshPage.
			mypageadapter = new PagerAdapter(mActivity, listProfile, from_map, new PagerAdapter.RefreshGroup() {
				@Override
				public void finish(String msg) {
					refreshPage();
				}
			});
			viewpager.setAdapter(mypageadapter);
			if (ConnectivityUtils.isConnected(mActivity))
				new GetGroupsDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				showToastNoNetwork();
		}
		// Uses rootView rather than the view argument; both are the layout inflated in
		// onCreateView.
		setupViews(rootView, roboto_condensed);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only acts when this fragment is the one currently in content_frame, so an instance
		// underneath another fragment leaves the toolbar alone.
		Fragment currentFragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (currentFragment instanceof MesDefuntsFragment) {
			mActivity.getSupportActionBar().show();
			mActivity.setToolbarColorTitle(android.R.color.white, profil == null ? R.string.menu_my_deceased_cap : R.string.my_defun_from_map);
			refreshPage();
		}
	}

	/**
	 * Case-insensitive match on profile id, and the first match wins; it does nothing if the list
	 * is still null or no id matches.
	 */
	public void gotoPage(String id) {
		for (int i = 0; listProfile != null && i < listProfile.size(); i++) {
			if (listProfile.get(i).getId().equalsIgnoreCase(id)) {
				currentPage = i;
				viewpager.setCurrentItem(currentPage);
				break;
			}
		}
	}

	/**
	 * Each flag is removed as it is read, so every trigger is handled once. The reload branches
	 * only run once an adapter exists, meaning after the first load.
	 */
	public void refreshPage() {
		if (profil == null) {
			if (PreferenceUtils.getBoolean("update_defunt", false, mActivity)) {
				PreferenceUtils.remove("update_defunt", mActivity);
				if (mypageadapter != null) {
					mypageadapter.notifyDataSetChanged();
					viewpager.setCurrentItem(currentPage);
				}
			}
			if (PreferenceUtils.getBoolean("new_defunt", false, mActivity)) {
				PreferenceUtils.remove("new_defunt", mActivity);
				if (mypageadapter != null)
					new GetDefuntProfilAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			// The jump runs 500 ms later on the main thread and reads the key inside the runnable;
			// the key is removed only when it is non-empty and gotoPage has been called.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					String j = PreferenceUtils.getString("jumptodefunt", "", mActivity);
					if (!TextUtils.isEmpty(j)) {
						gotoPage(j);
						PreferenceUtils.remove("jumptodefunt", mActivity);
					}
				}
			}, 500);
			// A value of 0 only redraws the pager, while 1 or 2 reloads the profiles from the
			// database. Any other value, including the default -1, is left in preferences
			// untouched.
			if (PreferenceUtils.getInt("PAYMENT_RESULT_INT", -1, mActivity) == 0) {
				PreferenceUtils.remove("PAYMENT_RESULT_INT", mActivity);
				if (mypageadapter != null) {
					mypageadapter.notifyDataSetChanged();
					viewpager.setCurrentItem(currentPage);
				}
			} else if (PreferenceUtils.getInt("PAYMENT_RESULT_INT", -1, mActivity) == 1 || PreferenceUtils.getInt("PAYMENT_RESULT_INT", -1, mActivity) == 2) {
				PreferenceUtils.remove("PAYMENT_RESULT_INT", mActivity);
				if (mypageadapter != null)
					new GetDefuntProfilAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else if (PreferenceUtils.getBoolean("new_defunt", false, mActivity)) { // map
			PreferenceUtils.remove("new_defunt", mActivity);
			if (mypageadapter != null) {
				if (ConnectivityUtils.isConnected(mActivity))
					new GetGroupsDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					showToastNoNetwork();
			}
		}
	}

	/**
	 * Reloads the profiles whatever the mode or flags, and it does not check for an existing
	 * adapter.
	 */
	public void onRefreshData() {
		new GetDefuntProfilAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// ------------------------------------------------------------------------------------

	public class GetDefuntProfilAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Loads profiles in list mode; it is also used for reloads, each of which replaces the
		 * adapter.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true, true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Assigns the shared listProfile field from the background thread; each profile then
			// gets its groups from GroupDB, looked up by its id.
			listProfile = db.getMyDefunts();
			if (listProfile != null && listProfile.size() > 0) {
				GroupDB dbgroup = GroupDB.getInstance();
				for (DefuntProfil profil2 : listProfile)
					profil2.setGroups(dbgroup.getByDefuntId(profil2.getId()));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				// An empty or null result leaves any previous adapter in place. The indicator is
				// only bound here, so map mode has no indicator binding.
				if (listProfile != null && listProfile.size() > 0) {
					mypageadapter = new PagerAdapter(mActivity, listProfile, from_map, new PagerAdapter.RefreshGroup() {
						@Override
						public void finish(String msg) {
							refreshPage();
						}
					});
					viewpager.setAdapter(mypageadapter);
					indicator.setViewPager(viewpager);
					viewpager.setCurrentItem(currentPage);
				}
				showProgressDialog(false);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches groups from the server for the first profile in listProfile, which in map mode is
	 * the passed-in profile.
	 */
	private class GetGroupsDoInBackground extends AsyncTask<Void, Void, Void> {

		private WebResponse response, loginResponse;
		private DefuntProfil profil;
		private ArrayList<MesGroupItem> tmplist;
		private Intent intent;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true, true);
			tmplist = new ArrayList<MesGroupItem>();
			// listProfile must already be non-null here; in map mode onViewCreated sets it before
			// any execution.
			if (listProfile.size() > 0)
				profil = listProfile.get(0);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (profil != null)
				getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				// Groups are replaced only if at least one item parsed, so an empty or failed
				// response keeps the groups the profile already had.
				if (tmplist.size() > 0 && profil != null) {
					profil.setGroups(tmplist);
					if (mypageadapter != null) {
						mypageadapter.notifyDataSetChanged();
						viewpager.setCurrentItem(currentPage);
					}
				}
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			try {
				String url = "groups?defunt_id=" + profil.getId();
				response = BaseWebService.getInstance().get(url);
				// 200 parses the groups, 401 tries to log in again, 503 opens maintenance and 1000
				// shows the response text. Any other code is ignored.
				switch (response.code) {
				case 200:
					if (!TextUtils.isEmpty(response.content)) {
						JSONObject jsonObject = new JSONObject(response.content);
						JSONArray jsonArgroup = jsonObject.getJSONArray("groups");
						for (int i = 0; i < jsonArgroup.length(); i++) {
							// Items that DataParseUtils returns as null are skipped rather than
							// added.
							MesGroupItem item = DataParseUtils.parseGroupItem(jsonArgroup.getJSONObject(i));
							if (item != null)
								tmplist.add(item);
						}
					}
					break;

				case 401:
					// Without a saved login, the session is cleared and deConnect runs on the UI
					// thread, because this code runs on the background thread.
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {
						// A Facebook login re-authenticates with the stored Facebook id; any other
						// login uses the stored email and password. Both send the device token and
						// device name.
						if (PreferenceManager.isFBLogin(mActivity)) {
							String mURL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(mURL);

						} else {
							String mURL = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device="
									+ getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(mURL);
						}
						int loginCode = loginResponse.code;
						if (loginCode == 503) {
							// Finishes the current activity, then starts MaintenanceActivity with
							// NEW_TASK and CLEAR_TASK so it replaces the whole back stack.
							mActivity.finish();
							intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);

						} else if (loginCode == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								// After a successful re-login the profile data is saved and the
								// same request is retried; its results go into the same tmplist.
								getWebserviceDetails();
							}
						} else if (loginCode == 401 || loginCode == 403 || loginCode == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});
						} else
							showToast(loginResponse.content);
					}
					break;
				case 503:
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				case 1000:
					showToast(response.content);
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}
	}

}
