/*
 * Lists the users this account has blocked and unblocks them one at a time. One task class,
 * BlacklistDoInBackground, does both jobs. With no user, it GETs LOCKS_URL and replaces values
 * with the parsed locks; with a user, it DELETEs that user's lock and removes the row. Both run
 * only when online, log in again on a 401 when the login is saved, and change the list only on a
 * 200 reply. A successful unblock also sets the BLACKLIST_UPDATE preference flag.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.UserLocked;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The users I blocked (AddBlacklistInBackround posts them to v2/users/locks), whose publications
 * the wall no longer shows. Each row can unblock its user, after a confirmation.
 */
public class SettingBlacklistFragment extends BaseFragment {

	/**
	 * Base path of the lock resource: read whole to list the locks, or with a slash and the user
	 * id appended to remove one lock.
	 */
	private static final String LOCKS_URL = "v2/users/locks";

	private TextView tvTitle, tvNoData;
	private ExpandableHeightListView lstBlacklist;
	private BlacklistAdapter adapter;
	/**
	 * Backing list of the adapter, replaced by a read and shrunk by an unblock, in both cases only
	 * on a 200 reply.
	 */
	private ArrayList<UserLocked> values = new ArrayList<UserLocked>();
	/**
	 * Round avatar options: radius of half the image dimension, with the circle placeholder while
	 * loading, for an empty URL and on failure.
	 */
	private DisplayImageOptions options;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mur_blacklist_layout, container, false);
		setupMenuBar(view, 3);

		tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
		tvNoData = (TextView) view.findViewById(R.id.no_data);
		lstBlacklist = (ExpandableHeightListView) view.findViewById(R.id.lst_blacklist);
		lstBlacklist.setExpanded(true);
		tvTitle.setText(R.string.setting_blacklist_title);
		tvNoData.setVisibility(View.GONE);

		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
				.showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		adapter = new BlacklistAdapter(mActivity, values);
		lstBlacklist.setAdapter(adapter);

		setupViews(view, true);
		tvTitle.setTypeface(helevita_bold);

		// Offline, only a toast appears; the list stays empty and no empty-state text shows, since
		// tvNoData was hidden above.
		if (ConnectivityUtils.isConnected(mActivity)) {
			new BlacklistDoInBackground(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showToastNoNetwork();
		}
		return view;
	}

	@Override
	public void callMurFragment() {
		super.callMurFragment();
		// Returns to the level two below the current back stack count, e.g. level 3 when the stack
		// holds 5 entries.
		returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);
	}

	@Override
	public void callFilterFragment() {
		super.callFilterFragment();
		// Same return as callMurFragment, then the filter screen is added on top with its own back
		// stack entry.
		returnToLevel(mActivity.getSupportFragmentManager().getBackStackEntryCount() - 2);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, new FilterFragment(), "FilterFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Rows reuse the favorite-address row layout, with the icon slot holding the blocked user's
	 * avatar and the delete button unblocking.
	 */
	public class BlacklistAdapter extends ArrayAdapter<UserLocked> {
		private Context context;

		public BlacklistAdapter(Context context, ArrayList<UserLocked> values) {
			super(context, -1, values);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.mur_pub_favoris_row, parent, false);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final UserLocked user = getItem(position);
			// The image path is appended to the base URL as it is; a failed load falls back to the
			// placeholder through options.
			imageLoader.displayImage(BaseWebService.getBaseImageUrl() + user.image, holder.ivIcon, options);
			holder.tvTitle.setText(user.fullname);
			holder.rlDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The confirmation message is formatted with the user's full name, and the
					// unblock starts only after the user confirms and only when online.
					CommonMethods.showConfirmMessage(mActivity, R.string.setting_blacklist_title,
							mActivity.getString(R.string.remove_blacklist_msg, user.fullname), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (ConnectivityUtils.isConnected(mActivity)) {
										new BlacklistDoInBackground(user).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									} else {
										showToastNoNetwork();
									}
								}
							});
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView ivIcon;
			TextView tvTitle;
			RelativeLayout rlDelete;
		}
	}

	/** Without a user, reads the blocked users; with one, unblocks that user. */
	private class BlacklistDoInBackground extends AsyncTask<Void, Void, Void> {
		/**
		 * null selects the read mode; otherwise this is the user whose lock is removed.
		 */
		private UserLocked unlock;
		private WebResponse response, response1;
		/**
		 * Parsed locks collect here on the background thread and replace values only in
		 * onPostExecute on a 200 reply, so a failed read leaves the current list.
		 */
		private ArrayList<UserLocked> tmp = new ArrayList<UserLocked>();

		public BlacklistDoInBackground(UserLocked unlock) {
			this.unlock = unlock;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			// A fresh response gives onPostExecute something to check even if the request throws
			// before assigning one.
			response = new WebResponse();
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A detached fragment returns before hiding the progress dialog or touching any view.
			if (!isAdded()) {
				return;
			}
			showProgressDialog(false);
			if (response.code == 200) {
				if (unlock == null) {
					values.clear();
					values.addAll(tmp);
				} else {
					// Removes the same object the row was bound to, then flags the change for the
					// wall.
					values.remove(unlock);
					// The wall shows the user's publications again
					PreferenceUtils.saveBoolean(PreferenceUtils.BLACKLIST_UPDATE, true, mActivity);
				}
				adapter.notifyDataSetChanged();
				tvNoData.setVisibility(values.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}

		public void getWebserviceDetails() {
			try {
				if (unlock == null) {
					response = BaseWebService.getInstance().get(LOCKS_URL);
				} else {
					response = BaseWebService.getInstance().delete(LOCKS_URL + "/" + unlock.id);
				}
				switch (response.code) {
					case 200:
						// Only the read mode parses the body: each entry of the locks array
						// becomes one UserLocked, e.g. three entries give three rows.
						if (unlock == null && !TextUtils.isEmpty(response.content)) {
							JSONArray locks = new JSONObject(response.content).getJSONArray("locks");
							for (int i = 0; i < locks.length(); i++) {
								tmp.add(DataParseUtils.parseUserLock(locks.getJSONObject(i)));
							}
						}
						break;
					// Expired session: without a saved login, the session id is cleared and the
					// user signed out; with one, the app logs in again through Facebook or email,
					// matching how the user signed in.
					case 401:
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.deConnect();
						} else {
							String url;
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
							// Re-login outcomes: 503 opens the maintenance screen, 200 with a body
							// saves the profile and retries, 401, 403 or 404 sign the user out,
							// and any other code shows the server's text.
							if (response1.code == 503) {
								openMaintenance();
							} else if (response1.code == 200) {
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									// The retry repeats the same read or unblock on this
									// background thread, and its reply replaces response, which
									// onPostExecute then checks.
									getWebserviceDetails();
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
					// Any other code shows the server's text and leaves the list as it is.
					default:
						showToast(response.content);
						break;
				}
			} catch (Exception e) {
				// Failures are only logged; onPostExecute then decides from whatever code response
				// holds.
				Logger.e(getClass().getName(), "Exception", e);
			}
		}

		/**
		 * Closes this activity and starts the maintenance screen as a new task, with the old task
		 * cleared by the two flags.
		 */
		private void openMaintenance() {
			mActivity.finish();
			Intent intent = new Intent(mActivity, MaintenanceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}
}
