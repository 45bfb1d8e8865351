/*
 * Lets the user search members by name, tick several of them across searches, and send one
 * invitation for all ticked members. SearchUsersInBackround merges each search result into
 * userList, keeping the ticked entries. UserListAdapter shows userList and toggles each entry's
 * selected flag. The send button starts InviteByNameDoInBackround, which collects the ticked ids
 * on the main thread and posts them either to the group join endpoint or to the invitation
 * endpoint, depending on from. When the session has expired, that task logs in again and retries.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Invites members of the app, found by name, to a deceased profile's page; with "from" 121 or 101
 * the objectID is a group and the members are invited into it. Same screen as the invitation by
 * e-mail, fed by the user search instead of the phone's contacts.
 */
public class InviteToDefuntByNameFragment extends DefunBaseFragment {

	/**
	 * Its selected state is switched on by any tick and is not switched off here.
	 */
	private RelativeLayout layout_send;
	private ListView friendsListView;
	private EditText search_editext;
	/**
	 * Shared by the adapter and both tasks; it is only changed on the main thread, in
	 * onPostExecute and in the row click handlers.
	 */
	private ArrayList<FriendsList> userList = new ArrayList<>();
	private UserListAdapter listAdapter;
	private DisplayImageOptions avatarOptions;
	/**
	 * Id of the deceased profile or, in the group flows, of the group; empty when no argument is
	 * given.
	 */
	private String objectId = "";
	private int from;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.create_defunt_invite_by_email_layout, container, false);
		layout_send = (RelativeLayout) view.findViewById(R.id.layout_continue);
		friendsListView = (ListView) view.findViewById(R.id.friends_listview);
		search_editext = (EditText) view.findViewById(R.id.search_editext);
		search_editext.setHint(R.string.invite_search_name_hint);

		// One set of options serves every row: RoundedBitmapDisplayer(90) rounds the avatars, and
		// the circle drawable is shown while loading, for an empty uri and on failure.
		avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
				.showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
				.displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		listAdapter = new UserListAdapter();
		friendsListView.setAdapter(listAdapter);

		// Read before any listener can use them; from stays 0 when there are no arguments.
		if (getArguments() != null) {
			objectId = getArguments().getString("objectID", "");
			from = getArguments().getInt("from");
		}

		layout_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No check here: with nothing ticked, the task sends no request and shows a toast.
				new InviteByNameDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		ImageView btnSearch = (ImageView) view.findViewById(R.id.btn_search);
		search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action triggers a search; other actions keep their
				// default handling by returning false.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchUsers();
					return true;
				}
				return false;
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchUsers();
			}
		});

		handleHeaderBotton(view, true);
		setupViews(view, true);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Title follows the flow: group creation, then group, otherwise the deceased-profile
		// creation title.
		int id = (from == NPConstants.FROM_CREATE_GROUP) ? R.string.defunt_create_group : (from == NPConstants.FROM_GROUP)
				? R.string.group1 : R.string.defun_creat_title;
		mActivity.setToolbarColorTitle(android.R.color.white, id);
	}

	private void searchUsers() {
		// Same minimum as the member search of the map's filters.
		if (search_editext.getText().toString().trim().length() < 2) {
			// Example: " a " trims to "a", a single character, so only the toast is shown.
			Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
			return;
		}
		hideKeyboard();
		if (ConnectivityUtils.isConnected(mActivity)) {
			// The trimmed text is read again here, so the query matches the text that was checked.
			new SearchUsersInBackround(search_editext.getText().toString().trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showToastNoNetwork();
		}
	}

	public class UserListAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public UserListAdapter() {
			inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		class ViewHolder {
			TextView username_tv;
			ImageView userImage, check_box;
		}

		@Override
		public int getCount() {
			return userList.size();
		}

		/**
		 * Returns the position, not the user; rows read userList directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled through the ViewHolder tag, so the text, image, check state and
			// listeners below are set again for each position.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.contact_list_item, parent, false);
				holder = new ViewHolder();
				holder.userImage = (ImageView) convertView.findViewById(R.id.user_profile_image);
				holder.username_tv = (TextView) convertView.findViewById(R.id.username_tv);
				holder.check_box = (ImageView) convertView.findViewById(R.id.check_box);
				holder.username_tv.setTypeface(helevita_bold);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final FriendsList user = userList.get(position);
			holder.username_tv.setText(user.getFullname());
			// The picture path is joined to the image base url. Rows without a picture get the
			// default avatar set directly, which also replaces a recycled image.
			if (!TextUtils.isEmpty(user.getProfilepicture())) {
				imageLoader.displayImage(BaseWebService.getBaseImageUrl() + user.getProfilepicture(), holder.userImage, avatarOptions);
			} else {
				holder.userImage.setImageResource(R.drawable.avatar_circle);
			}

			holder.check_box.setSelected(user.isSelected());
			// A new listener for each bind captures this row's user, so a recycled view toggles
			// the right entry; the row and the box share it, so either tap toggles.
			View.OnClickListener toggle = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					user.setSelected(!user.isSelected());
					layout_send.setSelected(true);
					// Redraws the whole list so the box shows the new flag.
					listAdapter.notifyDataSetChanged();
				}
			};
			holder.check_box.setOnClickListener(toggle);
			convertView.setOnClickListener(toggle);
			return convertView;
		}
	}

	/**
	 * Searches the app's members by name. Members already ticked stay in the list, so that several
	 * searches can make up one invitation.
	 */
	private class SearchUsersInBackround extends AsyncTask<Void, Void, Void> {
		private String keyword;
		/**
		 * Filled on the worker thread and read only in onPostExecute, after doInBackground has
		 * returned.
		 */
		private ArrayList<FriendsList> result = new ArrayList<>();

		public SearchUsersInBackround(String keyword) {
			this.keyword = keyword;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Example: the keyword "jean dup" is encoded as "jean+dup" before being appended
				// after q=.
				String url = getString(R.string.users_url) + "/" + getString(R.string.search_user_url) + "q="
						+ URLEncoder.encode(keyword, "utf-8");
				WebResponse response = BaseWebService.getInstance().get(url);
				if (response.code == 200 && !TextUtils.isEmpty(response.content)) {
					JSONObject jObject = new JSONObject(response.content);
					if (jObject.has("users")) {
						JSONArray users = jObject.getJSONArray("users");
						// A user without an id or a fullname makes getString throw, which ends the
						// loop and keeps the users parsed so far.
						for (int i = 0; i < users.length(); i++) {
							JSONObject user = users.getJSONObject(i);
							FriendsList item = new FriendsList();
							item.setId(user.getString("id"));
							item.setFullname(user.getString("fullname"));
							if (user.has("profilepicture")) {
								item.setProfilepicture(user.getString("profilepicture"));
							}
							result.add(item);
						}
					}
				} else if (response.code == 1000) {
					showToast(response.content);
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (!isAdded()) {
				return;
			}
			showProgressDialog(false);
			// Ticked users come first, in their old order, followed by the new results whose id is
			// not among them; unticked users from the previous search are dropped. Example: ticked
			// A, unticked B and results B, C give A, B, C, where B is a fresh unticked entry.
			ArrayList<FriendsList> selected = new ArrayList<>();
			for (FriendsList user : userList) {
				if (user.isSelected()) {
					selected.add(user);
				}
			}
			for (FriendsList user : result) {
				boolean known = false;
				for (FriendsList kept : selected) {
					if (kept.getId().equals(user.getId())) {
						known = true;
						break;
					}
				}
				if (!known) {
					selected.add(user);
				}
			}
			userList.clear();
			userList.addAll(selected);
			listAdapter.notifyDataSetChanged();
			// The toast uses the raw result count, so it shows even when ticked users remain in
			// the list.
			if (result.size() == 0) {
				showToast(R.string.invite_search_name_none);
			}
		}
	}

	private class InviteByNameDoInBackround extends AsyncTask<Void, Void, Void> {

		WebResponse response, loginResponse;
		private JSONArray userIds;

		@Override
		protected void onPreExecute() {
			// response starts as an empty WebResponse so that onPostExecute can read it even when
			// no request was sent.
			response = new WebResponse();
			// The ids are collected on the main thread, so the request uses the ticks as they were
			// at the click.
			userIds = new JSONArray();
			for (FriendsList user : userList) {
				if (user.isSelected()) {
					userIds.put(user.getId());
				}
			}
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isAdded()) {
				return;
			}
			showProgressDialog(false);
			// A 200 closes the screen. With nothing ticked no request was sent, so the toast asks
			// for a selection. Other codes are handled inside getWebserviceDetails.
			if (response.code == 200) {
				showToast(R.string.invitation_bravo);
				onBackPress();
			} else if (userIds.length() == 0) {
				showToast(R.string.invite_search_name_no_selection);
			}
		}

		public void getWebserviceDetails() {
			// This early return is what leaves response unsent for an empty selection.
			if (!isAdded() || userIds.length() == 0) {
				return;
			}
			try {
				// Group flows post the ids as a JSON array under group.subscribers; the profile
				// flow posts them as one string next to the profile id.
				if (from == NPConstants.FROM_CREATE_GROUP || from == NPConstants.FROM_GROUP) {
					// Members go straight into the group, as for the hunts' invitations.
					JSONObject group = new JSONObject();
					group.put("subscribers", userIds);
					JSONObject mObj = new JSONObject();
					mObj.put("group", group);
					String url = getString(R.string.groupes_url) + "/" + objectId + "/" + getString(R.string.join_url) + "/multiples";
					response = BaseWebService.getInstance().post(url, mObj.toString());
				} else {
					// Same request as the invitation by e-mail, ids joined with ';' like the e-mails.
					StringBuilder users = new StringBuilder();
					// Example: ids 12 and 34 become "12;34".
					for (int i = 0; i < userIds.length(); i++) {
						if (i > 0) {
							users.append(";");
						}
						users.append(userIds.getString(i));
					}
					JSONObject mObj = new JSONObject();
					mObj.put("users", users.toString());
					mObj.put("defunts", objectId);
					response = BaseWebService.getInstance().post("v2/users/invites", mObj.toString());
				}
				switch (response.code) {
					case 200:
						break;
					// A 401 means the session was refused. Without saved credentials the user is
					// logged out; with them the login is replayed and, on success, this method
					// sends the whole request again.
					case 401:
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.deConnect();
						} else {
							String getUrl;
							// Facebook accounts log in with their Facebook id, the others with the
							// saved e-mail and password; both requests also send the device token
							// and name.
							if (PreferenceManager.isFBLogin(mActivity)) {
								getUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
										+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
										+ PreferenceManager.getDeviceName(mActivity);
							} else {
								getUrl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity)
										+ "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
										+ PreferenceManager.getDeviceName(mActivity);
							}
							loginResponse = BaseWebService.getInstance().getWithoutSession(getUrl);
							// A 503 sends the app to the maintenance screen and clears the task,
							// as for the main request below.
							if (loginResponse.code == 503) {
								mActivity.finish();
								Intent i = new Intent(mActivity, MaintenanceActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(i);
							} else if (loginResponse.code == 200) {
								// The new session data is stored before the retry so that the
								// repeated call uses it; the retry's answer replaces response,
								// which onPostExecute reads. A 200 with an empty body does not
								// retry.
								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									getWebserviceDetails();
								}
							} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.deConnect();
							} else {
								showToast(loginResponse.content);
							}
						}
						break;
					case 503:
						mActivity.finish();
						Intent i = new Intent(mActivity, MaintenanceActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						break;
					// Any other code shows the server's message as the toast text.
					default:
						showToast(response.content);
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
