/*
 * Shows a member's friend list, either all of their friends or only those shared with the
 * logged-in user, fetched from the web service and drawn as rows of round avatars with an
 * add-friend button. onCreateView builds the list over an empty ArrayList that the fragment and
 * its adapter share, then starts GetAmisDoInBackround. That task fills a temporary list off the
 * main thread and copies it into the shared list in its post-execute step. Tapping a row's add
 * button runs AddFriendDoInBackground, which posts a friendship request and, on success, shows a
 * confirmation whose OK button marks that friend locally. Both tasks answer a 401 by logging in
 * again with stored credentials and retrying, and a 503 by replacing the task stack with the
 * maintenance screen.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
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
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MurAmisFragment extends BaseFragment {

	/**
	 * Argument keys for the member whose friends are listed; getInstance writes them and onCreate
	 * reads them back.
	 */
	public static final String ID = "member_id";
	public static final String NAME = "member_name";

	private RelativeLayout btnBack, rl_content;
	private ExpandableHeightListView lstMurAmis;

	private String name, id;
	private TextView tvTitle;
	private ArrayList<FriendsList> values;
	private MemberAdapter adapter;
	private DisplayImageOptions options;
	/**
	 * Selects the accent colour of the back button and the add icon on each row (group, chasse or
	 * default); it is -1 when there are no arguments, which falls to the default case.
	 */
	private int from;
	/**
	 * True lists every friend; false adds mutual=1 to the request so only friends in common come
	 * back, and switches the title string.
	 */
	private boolean isAllAmis;

	/**
	 * Packs the member id, name, origin and list mode into the fragment arguments, which Android
	 * restores when it recreates the fragment.
	 */
	public static MurAmisFragment getInstance(String id, String name, boolean isAllAmis, int from) {
		Bundle args = new Bundle();
		args.putString(ID, id);
		args.putString(NAME, name);
		args.putInt("from", from);
		args.putBoolean("expect_amis", isAllAmis);

		MurAmisFragment fragment = new MurAmisFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getArguments() == null ? null : getArguments().getString(ID);
		name = getArguments() == null ? null : getArguments().getString(NAME);
		from = getArguments() == null ? -1 : getArguments().getInt("from", -1);
		// A missing bundle or a missing "expect_amis" key both give true, so the full list is the
		// default.
		isAllAmis = getArguments() == null || getArguments().getBoolean("expect_amis", true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mur_amis, container, false);

		btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
		rl_content = (RelativeLayout) view.findViewById(R.id.rl_content);
		lstMurAmis = (ExpandableHeightListView) view.findViewById(R.id.lst_amis);
		tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);

		lstMurAmis.setExpanded(false);
		// Content stays hidden until a fetch returns at least one friend; runPostExecute makes it
		// visible.
		rl_content.setVisibility(View.GONE);

		// Expects the name argument to be set, since it is upper-cased for the title.
		String upperCase = name.toUpperCase(Locale.getDefault());
		tvTitle.setText(isAllAmis ? mActivity.getResources().getString(R.string.pub_amis_title, upperCase) : mActivity.getResources().getString(R.string.pub_amis_common_title, upperCase));

		switch (from) {
			case NPConstants.FROM_GROUP:
				btnBack.setBackgroundColor(mActivity.getResources().getColor(R.color.group_blue));
				break;
			case NPConstants.FROM_CHASSE:
				btnBack.setBackgroundColor(mActivity.getResources().getColor(R.color.chasse_actionbar));
				break;
			default:
				btnBack.setBackgroundColor(mActivity.getResources().getColor(R.color.mur_green));
				break;
		}

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPress();
			}
		});

		// The corner radius is half the avatar dimension, so a square image becomes a circle. The
		// cast binds before the division: 81.5px becomes 81, then 40. One placeholder covers
		// loading, empty URL and failure, and RGB_565 uses two bytes per pixel to save memory.
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
				.showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// The adapter holds this same list object, so runPostExecute refills it in place and only
		// needs notifyDataSetChanged.
		values = new ArrayList<>();
		adapter = new MemberAdapter(mActivity, values);
		lstMurAmis.setAdapter(adapter);

		setupViews(view, true);

		tvTitle.setTypeface(helevita_bold);

		// When offline, no request is made; the list stays empty with its content hidden, and a
		// toast is shown.
		if (ConnectivityUtils.isConnected(mActivity))
			new GetAmisDoInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			showToastNoNetwork();

		return view;
	}

	public class MemberAdapter extends ArrayAdapter<FriendsList> {
		private Context context;
		private ArrayList<FriendsList> values;

		class ViewHolder {
			TextView tvTitle;
			ImageView ivIcon;
			RelativeLayout rlAmis;
			ImageView ivAdd;
		}

		public MemberAdapter(Context context, ArrayList<FriendsList> values) {
			// Passes -1 as the layout id because getView inflates its own row layout and never
			// calls super.getView.
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Child views are looked up once per inflated row and cached in its tag; recycled rows
			// reuse the holder.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.mur_amis_row, parent, false);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.rlAmis = (RelativeLayout) convertView.findViewById(R.id.rl_amis);
				holder.ivAdd = (ImageView) convertView.findViewById(R.id.add_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final FriendsList friend = values.get(position);

			imageLoader.displayImage(BaseWebService.getBaseImageUrl() + friend.getProfilepicture(), holder.ivIcon, options);
			holder.tvTitle.setText(friend.getFullname());
			// The add control is hidden for existing friends. The next check also hides it on the
			// logged-in user's own row, overriding a non-friend result.
			holder.rlAmis.setVisibility(friend.isfriendship() ? View.GONE : View.VISIBLE);

			if (friend.getId().equals(PreferenceManager.getUserId(context)))
				holder.rlAmis.setVisibility(View.GONE);

			switch (from) {
				case NPConstants.FROM_GROUP:
					holder.ivAdd.setImageResource(R.drawable.group_ic_add_friend);
					break;
				case NPConstants.FROM_CHASSE:
					holder.ivAdd.setImageResource(R.drawable.chasse_ic_add_friend);
					break;
				default:
					holder.ivAdd.setImageResource(R.drawable.mur_ic_amis_add_friend);
					break;
			}
			// The listener is set again on every bind so that a recycled row adds the friend it
			// now shows. Taps made while offline do nothing.
			holder.ivAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ConnectivityUtils.isConnected(mActivity))
						new AddFriendDoInBackground(friend).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
			return convertView;
		}
	}

	/**
	 * doInBackground writes response and tmpFriends on a worker thread; onPostExecute reads them
	 * on the main thread after the work is done.
	 */
	private class GetAmisDoInBackround extends AsyncTask<Void, Void, Void> {

		private JSONObject jsonObj;
		private Intent intent;
		private WebResponse response;
		private WebResponse response1;
		private ArrayList<FriendsList> tmpFriends;
		private boolean showLoading;

		public GetAmisDoInBackround(boolean showLoading) {
			this.showLoading = showLoading;
		}

		@Override
		protected void onPreExecute() {
			if (showLoading)
				showProgressDialog(true);
			// State is reset for each run. response starts at 400, so if the request throws before
			// assigning it, runPostExecute changes nothing.
			tmpFriends = new ArrayList<>();
			response = new WebResponse();
			response.code = 400;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {

				Logger.e(getClass().getName(), "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// If the fragment is no longer attached when the request ends, UI updates are skipped,
			// and the progress dialog is left as it is.
			if (!isAdded())
				return;

			runPostExecute();
			showProgressDialog(false);

		}

		public void getWebserviceDetails() {

			try {

				// For example, id "42" with isAllAmis false gives "v2/users/42/friends?mutual=1".
				String url = "v2/users/" + id + "/friends" + (isAllAmis ? "" : "?mutual=1");
				response = BaseWebService.getInstance().get(url);

				switch (response.code) {
					case 200:
						// Entries for which parseFriendsList returns null are skipped. An empty
						// body leaves tmpFriends empty under a 200, which hides the content.
						if (!TextUtils.isEmpty(response.content)) {
							jsonObj = new JSONObject(response.content);
							JSONArray jsa = jsonObj.getJSONArray("friends");

							for (int i = 0; i < jsa.length(); i++) {
								FriendsList friend = DataParseUtils.parseFriendsList(jsa.getJSONObject(i));
								if (friend != null)
									tmpFriends.add(friend);
							}
						}
						break;
					case 401:
						// Session expired: log in again with the saved credentials, then retry
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							// Without a saved login, the session is cleared and the user is signed
							// out; deConnect is posted to the main thread because this code runs
							// on the worker thread.
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							// The re-login request uses either the Facebook id or the stored email
							// and password, plus the device token and name, and is sent without a
							// session.
							if (PreferenceManager.isFBLogin(mActivity)) {
								String faceBookSign = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(faceBookSign);
							} else {
								String nourritureSign = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(nourritureSign);
							}
							if (response1.code == 503) {
								mActivity.finish();
								intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (response1.code == 200) {
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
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
							} else {
								// Any other re-login status shows the server's message.
								showToast(response1.content);
							}
						}
						break;

					// Finishes the current activity and opens the maintenance screen in a new,
					// cleared task, so Back cannot return here.
					case 503:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					// Code 1000 shows the response body as a toast; every other code falls through
					// with no UI change.
					case 1000:
						showToast(response.content);
						break;
					default:
						break;
				}
			} catch (Exception e) {

				Logger.e(getClass().getName(), "", e);
			}
		}

		/**
		 * Runs on the main thread. Only a 200 with at least one friend replaces the list; other
		 * codes leave the previous list and its visibility untouched.
		 */
		public void runPostExecute() {

			switch (response.code) {
				case 200:
					if (tmpFriends != null && tmpFriends.size() > 0) {
						values.clear();
						values.addAll(tmpFriends);
						adapter.notifyDataSetChanged();
						rl_content.setVisibility(View.VISIBLE);
					} else {
						rl_content.setVisibility(View.GONE);
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Sends a friend request for one row's member; the result drives the confirmation dialog in
	 * showDetails.
	 */
	public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {
		WebResponse response, response1;
		FriendsList friend;
		JSONObject jsonobj, jsonObj;

		public AddFriendDoInBackground(FriendsList friend) {
			this.friend = friend;
		}

		@Override
		protected void onPreExecute() {

			// Replaced by the POST result in getWebserviceDetails; showDetails reads its code.
			response = new WebResponse();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {

				Logger.e(getClass().getName(), "Exception", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				showDetails();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			try {
				// The path is built from string resources around the friend's id, and the JSON
				// body is {"type":"1"}.
				String url = getString(R.string.users_url) + "/" + friend.getId() + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);
				JSONObject params = new JSONObject();
				params.put("type", "1");

				response = BaseWebService.getInstance().post(url, params.toString());

				switch (response.code) {
					// Nothing happens here on success; the dialog is shown from onPostExecute on
					// the main thread.
					case 200:
						break;

					case 401:
						// Session expired: log in again with the saved credentials, then retry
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
								String faceBookSign = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(faceBookSign);
							} else {
								String nourritureSign = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(nourritureSign);
							}
							if (response1.code == 503) {
								mActivity.finish();
								Intent intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (response1.code == 200) {
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									// Retries the friend request after the re-login; its response
									// replaces the 401 that showDetails would otherwise see.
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

							} else {
								showToast(response1.content);
							}
						}
						break;

					case 503:
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					// Unlike the list fetch, every unhandled status shows the response body as a
					// toast.
					default:
						showToast(response.content);
						break;
				}
			} catch (Exception e) {

				Logger.e(getClass().getName(), "Exception", e);
			}
		}

		/**
		 * The dialog appears only when the final response is a 200. The friend is marked only when
		 * OK is tapped, so cancelling the dialog leaves the add button visible until the list
		 * reloads.
		 */
		public void showDetails() {
			if (response.code == 200) {
				if (response.code == 200) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(getResources().getString(R.string.app_name));
					builder.setMessage(getResources().getString(R.string.add_friend_alert));
					builder.setCancelable(true);
					builder.setPositiveButton(getResources().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// This FriendsList object is the one held in the shared values list,
							// so after the notify, getView hides that row's add control.
							friend.setIsfriendship(true);
							adapter.notifyDataSetChanged();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}

}
