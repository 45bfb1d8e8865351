/*
 * Lists the device contacts that have e-mail addresses, lets the user tick some of them or type an
 * address, and posts them to the server as invitations. GetContactsInBackround queries the
 * contacts provider off the UI thread and replaces the contents of emaiList. ContactListAdapter
 * renders that list, and its Person objects hold the tick state. InviteToGroupByMailDoInBackround
 * reads those ticks and the search box, and picks a group or defunt endpoint from the from
 * argument. When the session has expired it logs in again once, then reports the result and leaves
 * the screen. Contacts are read only once READ_CONTACTS is granted; otherwise the permission is
 * requested with code 1004.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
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
import fr.elnobex.naturapass.bean.Person;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONObject;

public class InviteToDefuntByEmailFragment extends DefunBaseFragment {

	private RelativeLayout layout_send;
	private ListView friendsListView;
	private EditText search_editext;
	/**
	 * List shared by the loader task, the adapter and the invite task. It is rewritten only in
	 * runPostExecute on the UI thread, and the invite task reads it in its background step.
	 */
	private ArrayList<Person> emaiList = new ArrayList<>();
	private ContactListAdapter listAdapter;
	private DisplayImageOptions avatarOptions;
	/**
	 * Target id taken from the "objectID" argument and placed in both invitation requests; it
	 * stays empty when no arguments are given.
	 */
	private String defuntId = "";
	/**
	 * Origin code that selects the toolbar title and the invitation endpoint; it is 0 when the
	 * fragment has no arguments.
	 */
	private int from;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.create_defunt_invite_by_email_layout, container, false);
		layout_send = (RelativeLayout) view.findViewById(R.id.layout_continue);
		friendsListView = (ListView) view.findViewById(R.id.friends_listview);
		search_editext = (EditText) view.findViewById(R.id.search_editext);

		// Avatars show the circle drawable while loading, for an empty URI and on failure. They
		// are drawn with rounded corners of radius 90 and cached in memory and on disk.
		avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
				.showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
				.displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		listAdapter = new ContactListAdapter();
		friendsListView.setAdapter(listAdapter);

		if (getArguments() != null) {
			defuntId = getArguments().getString("objectID", "");
			from = getArguments().getInt("from");
		}

		layout_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new InviteToGroupByMailDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		handleHeaderBotton(view, true);
		setupViews(view, true);
		// The first load uses the current search text, normally empty, so every contact row with a
		// non-empty address is listed.
		if (checkPermission(mActivity, Manifest.permission.READ_CONTACTS)) {
			new GetContactsInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS}, 1004);
		}

		ImageView btnSearch = (ImageView) view.findViewById(R.id.btn_search);
		search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// A search needs at least 4 non-blank characters. Returning false here leaves
					// the editor action unhandled.
					if (search_editext.getText().toString().trim().length() < 4) {
						Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
						return false;
					}
					if (checkPermission(mActivity, android.Manifest.permission.READ_CONTACTS)) {
						new GetContactsInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS}, 1004);
					}
					return true;
				}
				return false;
			}
		});

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (search_editext.getText().toString().trim().length() < 4) {
					Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
					return;
				}
				if (checkPermission(mActivity, android.Manifest.permission.READ_CONTACTS)) {
					new GetContactsInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS}, 1004);
				}
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// FROM_CREATE_GROUP gives the group creation title, FROM_GROUP the group title, and any
		// other value, including the default 0, the defunt creation title.
		int id = (from == NPConstants.FROM_CREATE_GROUP) ? R.string.defunt_create_group : (from == NPConstants.FROM_GROUP)
				? R.string.group1 : R.string.defun_creat_title;
		mActivity.setToolbarColorTitle(android.R.color.white, id);
	}

	@Override
	public void getContact() {
		super.getContact();
		new GetContactsInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public class ContactListAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public ContactListAdapter() {
			inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		class ViewHolder {
			TextView username_tv;
			ImageView userImage, check_box;
		}

		@Override
		public int getCount() {
			return emaiList.size();
		}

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
			// Tapping the check box or anywhere on the row flips the same flag on this Person and
			// redraws the whole list, so the tick survives view recycling.
			final Person friend = emaiList.get(position);
			holder.username_tv.setText(friend.getName());
			Uri photo = friend.getPhoto();
			if (photo != null) {
				imageLoader.displayImage(photo.toString(), holder.userImage, avatarOptions);
			}

			holder.check_box.setSelected(friend.isSelected());
			holder.check_box.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					friend.setSelected(!friend.isSelected());
					// Any toggle marks the send button selected; nothing in this adapter clears it
					// again.
					layout_send.setSelected(true);
					listAdapter.notifyDataSetChanged();

				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					friend.setSelected(!friend.isSelected());
					layout_send.setSelected(true);
					listAdapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}

	}

	/**
	 * Reads the e-mail rows of the contacts provider into new Person objects, one per address. A
	 * contact with two addresses therefore gives two entries. A SecurityException is declared
	 * because the query fails without READ_CONTACTS.
	 */
	public ArrayList<Person> getNameEmailDetails(String searchStr) throws SecurityException {
		ArrayList<Person> emailList = new ArrayList<>();
		ContentResolver cr = getActivity().getContentResolver();
		String[] projection = new String[]{ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Email.DATA,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,};
		String where;
		String[] selectionArgs = null;
		// An empty search matches every non-empty address. Otherwise a substring match is used;
		// for example "dupo" becomes the pattern "%dupo%".
		if (!TextUtils.isEmpty(searchStr)) {
			where = ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?";
			selectionArgs = new String[]{"%" + searchStr + "%"};
		} else {
			where = ContactsContract.CommonDataKinds.Email.DATA + " <> ''";
		}
		// Names that are not e-mail addresses come first
		String sortOrder = "CASE WHEN " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + ", "
				+ ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE";
		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, where, selectionArgs, sortOrder);
		if (cur.moveToFirst()) {
			do {
				Person person = null;
				// The column indexes follow the projection order: 1 is the name, 2 the photo
				// thumbnail URI and 3 the address.
				String name = cur.getString(1);
				String email = cur.getString(3);
				Uri photo = null;
				String photoStr = cur.getString(2);
				if (!TextUtils.isEmpty(photoStr)) {
					try {
						photo = Uri.parse(photoStr);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Logger.i(getClass().getName(), "photo =" + photo);
				// In a do-while loop, continue jumps to the moveToNext condition, so a null
				// address or one shorter than 5 characters (for example "a@b") is skipped without
				// ending the loop.
				if (email == null || email.length() < 5) {
					continue;
				}
				person = new Person(name, email, photo);
				emailList.add(person);
			} while (cur.moveToNext());

		}

		cur.close();
		return emailList;
	}

	private class GetContactsInBackround extends AsyncTask<Void, Void, Void> {

		private String keyword;
		private boolean isShowLoading;
		private ArrayList<Person> result;

		public GetContactsInBackround(boolean isShowLoading) {
			this.isShowLoading = isShowLoading;
		}

		@Override
		protected void onPreExecute() {
			if (isShowLoading) {
				showProgressDialog(true);
			}
			// The keyword is read here on the UI thread, because doInBackground must not touch the
			// EditText. It is trimmed and lowercased.
			keyword = search_editext.getText().toString().trim().toLowerCase();
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// If the fragment is no longer attached, neither the list nor the progress dialog is
			// updated.
			if (!isAdded()) {
				return;
			}
			runPostExecute();
			showProgressDialog(false);
		}

		public void getWebserviceDetails() {
			if (!isAdded()) {
				return;
			}
			try {
				// Any failure, such as a revoked permission, leaves result null, and
				// runPostExecute then empties the list.
				result = getNameEmailDetails(keyword);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The list is always replaced by freshly built Person objects, so ticks made before a new
		 * search are dropped.
		 */
		public void runPostExecute() {
			if (result == null || result.size() == 0) {
				emaiList.clear();
				listAdapter.notifyDataSetChanged();
				return;
			}

			emaiList.clear();
			emaiList.addAll(result);
			listAdapter.notifyDataSetChanged();
		}
	}

	private class InviteToGroupByMailDoInBackround extends AsyncTask<Void, Void, Void> {

		WebResponse response, loginResponse;
		private String emails = "";
		/**
		 * Allows the re-login path to repeat the invitation request at most once per task.
		 */
		private boolean retried;

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// The address string is built by appending, so it must start empty on each run.
			emails = "";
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
			runPostExecute();
			showProgressDialog(false);
		}

		public void getWebserviceDetails() {
			if (!isAdded()) {
				return;
			}
			try {

				Person person = null;
				for (int i = 0; i < emaiList.size(); i++) {
					person = emaiList.get(i);
					if (person.isSelected()) {
						if (TextUtils.isEmpty(emails))
							emails = person.getEmail().toString();
						else
							emails += ";" + person.getEmail().toString();
					}
				}

				String email = search_editext.getText().toString().trim();

				if (Utils.isValidEmail(email)) {
					if (TextUtils.isEmpty(emails))
						emails = search_editext.getText().toString().trim();
					else
						emails += ";" + search_editext.getText().toString().trim();
				}

				// With no address at all, no request is sent, response keeps its initial value,
				// and runPostExecute reports that nothing was selected.
				if (!TextUtils.isEmpty(emails)) {
					// Group flows post to the group invite-by-mail path built from defuntId, with
					// a nested email object. Every other origin posts the addresses and the defunt
					// id to v2/users/invites.
					if (from == NPConstants.FROM_CREATE_GROUP || from == NPConstants.FROM_GROUP) {
						String url = getString(R.string.groupes_url) + "/" + defuntId + "/" + getString(R.string.invites_url) + "/"
								+ getString(R.string.lounge_invite_mail_url);

						JSONObject mObj = new JSONObject();
						JSONObject emailJsonObj = new JSONObject();
						emailJsonObj.put("to", emails);
						emailJsonObj.put("subject", "Invitation");
						emailJsonObj.put("body", "");
						mObj.put("email", emailJsonObj);

						response = BaseWebService.getInstance().post(url, mObj.toString());

					} else {

						JSONObject mObj = new JSONObject();
						mObj.put("emails", emails);
						mObj.put("defunts", defuntId);

						response = BaseWebService.getInstance().post("v2/users/invites", mObj.toString());
					}
					switch (response.code) {
						case 200:
							break;
						case 401:
							// Without saved credentials, the session is cleared and the user is
							// disconnected on the UI thread, since this code runs on the
							// background thread.
							if (!PreferenceManager.isSaveLogin(getActivity())) {
								PreferenceManager.setSessionID(null, getActivity());
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mActivity.deConnect();
									}
								});
								break;

							} else {
								// Session expired: log in again with the saved credentials and retry
								String getUrl = "";
								if (PreferenceManager.isFBLogin(mActivity)) {
									getUrl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
											+ PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
											+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
											+ PreferenceManager.getDeviceName(mActivity);

									loginResponse = BaseWebService.getInstance().getWithoutSession(getUrl);
								} else {
									getUrl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity)
											+ "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
											+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
											+ PreferenceManager.getDeviceName(mActivity);

									loginResponse = BaseWebService.getInstance().getWithoutSession(getUrl);
								}
								// A 503 from the login call sends the user to the maintenance
								// screen in a new, cleared task, the same as a 503 from the
								// invitation call.
								if (loginResponse.code == 503) {
									mActivity.finish();
									Intent i = new Intent(mActivity, MaintenanceActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(i);
								} else if (loginResponse.code == 200) {
									if (!TextUtils.isEmpty(loginResponse.content)) {
										DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
										// The retry rebuilds the address string from the list and
										// the search box, which is why it is reset first. The
										// retry's call overwrites response, so runPostExecute
										// reports the second attempt.
										if (!retried) {
											retried = true;
											emails = "";
											getWebserviceDetails();
										}

									}
								} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
									PreferenceManager.setSessionID(null, mActivity);
									mActivity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											mActivity.deConnect();
										}
									});
									break;

								} else {
									showToast(loginResponse.content);
									break;
								}

							}
							break;
						case 503:
							mActivity.finish();
							Intent i = new Intent(mActivity, MaintenanceActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(i);
							break;
						// For any other status, the server's message is shown. runPostExecute then
						// only closes the screen, because the addresses were not empty.
						default:
							showToast(response.content);
							break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public void runPostExecute() {

			try {
				// A success shows the confirmation message. An empty selection shows the "no
				// e-mail selected" message. In every case, including failures already reported in
				// the background, the screen is closed.
				if (response.code == 200) {
					showToast(R.string.invitation_bravo);
				} else if (TextUtils.isEmpty(emails)) {
					showToast("Aucun e-mail sélectionné");
				}
				onBackPress();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
