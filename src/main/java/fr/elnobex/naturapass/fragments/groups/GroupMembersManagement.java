/*
 * Shows a group's member-management screen: the owner header, an admin section, a plain member
 * section and a pending-request section. Once the group is parsed from the arguments, a background
 * task fetches the subscriber list from the server, or from a cached JSON file when offline. It
 * sorts the entries by access level into temporary lists, copies them into the adapter-backed
 * lists on the UI thread and caches the server response. Accepting or refusing a pending request
 * runs a second task that removes the row and adjusts the group's counters; an accept also reloads
 * all lists. Each web task handles a 401 by logging in again and retrying the same call. The tab
 * methods push sibling group fragments, and a socket listener keeps the group-chat menu item in
 * step with live permission changes.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.mesdefunts.InviteToDefuntFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMembersManagement extends BaseFragment {

	private ExpandableHeightListView request_listview, admin_listview, member_listview;

	private TextView tv_validation, tv_proprietaire, tv_admin, tv_member;

	private LinearLayout admin_layout, member_layout, request_layout;

	private DisplayImageOptions avatarOptions;

	/**
	 * Backs AttenteListAdapter. It is refilled only in runPostExecute and only for admins;
	 * ValidateRefuserDoInBackground also removes rows from it through the reference it is given.
	 */
	private ArrayList<TousLesMembers> attenteMembersList = new ArrayList<TousLesMembers>();

	/**
	 * Shared by reference with adminListAdapter, so it is always changed in place with
	 * clear/addAll. Assigning a new list would leave the adapter showing the old one.
	 */
	private ArrayList<TousLesMembers> adminMembersList = new ArrayList<TousLesMembers>();

	/**
	 * Shared by reference with memberListAdapter; the same in-place update rule applies as for
	 * adminMembersList.
	 */
	private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();

	private AttenteListAdapter requestListAdapter;

	private MembersListAdapter adminListAdapter, memberListAdapter;

	/**
	 * Same value that ValidateRefuserDoInBackground tests for as its selectedIndex to handle every
	 * listed member instead of one row.
	 */
	private final int SELECT_ALL = -1;

	/**
	 * Starts from the "isAdmin" argument and is replaced by the parsed group's subscriber access
	 * once groupObject exists. It decides whether the invite button, the request section and
	 * socket-driven updates apply.
	 */
	private boolean isAdmin = false;

	ImageView owner_avatar, add_friend;

	TextView owner_name;

	/**
	 * Stays empty until the group is parsed. getAllMembers reads the offline cache from this name
	 * and writes the cache back to it.
	 */
	private String mCacheFileName = "";

	/**
	 * True only when initSocketIO had to create its own socket. destroySocketIO then disconnects
	 * it, while a socket borrowed from the activity is only unsubscribed.
	 */
	private boolean isNeedToReleaseSocket = false;
	private Socket mSocket;

	private FloatingActionButton btn_invite_members;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Asks the activity to rebuild its options menu so that onCreateOptionsMenu runs again for
		// this fragment.
		getActivity().supportInvalidateOptionsMenu();
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.group_member_settings_layout, container, false);

		TextView etapeTitleTv = (TextView) view.findViewById(R.id.etape_title_tv);
		request_listview = (ExpandableHeightListView) view.findViewById(R.id.request_listview);
		admin_listview = (ExpandableHeightListView) view.findViewById(R.id.admin_listview);
		member_listview = (ExpandableHeightListView) view.findViewById(R.id.member_listview);

		tv_validation = (TextView) view.findViewById(R.id.tv_validation);
		tv_proprietaire = (TextView) view.findViewById(R.id.tv_proprietaire);
		tv_admin = (TextView) view.findViewById(R.id.tv_admin);
		tv_member = (TextView) view.findViewById(R.id.tv_member);
		admin_layout = (LinearLayout) view.findViewById(R.id.admin_layout);
		member_layout = (LinearLayout) view.findViewById(R.id.member_layout);
		request_layout = (LinearLayout) view.findViewById(R.id.request_layout);
		owner_avatar = (ImageView) view.findViewById(R.id.owner_avatar);
		add_friend = (ImageView) view.findViewById(R.id.add_friend);
		owner_name = (TextView) view.findViewById(R.id.owner_name);

		btn_invite_members = (FloatingActionButton) view.findViewById(R.id.btn_invite_members);

		member_listview.setExpanded(true);
		admin_listview.setExpanded(true);
		member_listview.setExpanded(true);

		// One shared option set for every avatar: a round placeholder while loading, for an empty
		// URI or on failure; memory and disk caching; rounding with radius 90; RGB_565 bitmaps.
		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_circle)
				.showImageForEmptyUri(R.drawable.avatar_circle)
				.showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
				.displayer(new RoundedBitmapDisplayer(90))
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Each adapter is bound to a field list that is never reassigned, so notifyDataSetChanged
		// alone refreshes the rows.
		requestListAdapter = new AttenteListAdapter();
		request_listview.setAdapter(requestListAdapter);
		request_listview.setExpanded(true);

		adminListAdapter = new MembersListAdapter(adminMembersList);
		admin_listview.setAdapter(adminListAdapter);
		admin_listview.setExpanded(true);

		memberListAdapter = new MembersListAdapter(membersList);
		member_listview.setAdapter(memberListAdapter);
		member_listview.setExpanded(true);

		// All three sections stay hidden until a load reports entries for them.
		admin_layout.setVisibility(View.GONE);
		member_layout.setVisibility(View.GONE);
		request_layout.setVisibility(View.GONE);

		btn_invite_members.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showInviteMembers();
			}
		});

		if (getArguments() != null) {
			isAdmin = getArguments().getBoolean("isAdmin");

			// Everything that needs groupObject, groupID or the cache name is done inside
			// onCompleted. The member load starts there, after those values are set.
			parseArguments(1, new GetObjectListener() {

				@Override
				public void onFailed(String result) {

				}

				@Override
				public void onCompleted(String result) {
					if (result != null) {
						parseObject(1, result);
					}

					// groupObject may still be null after parsing. In that case the header,
					// groupID and cache name are left as they are, and the load still runs.
					if (groupObject != null) {

						if (!TextUtils.isEmpty(groupObject.getOwnerUserPhoto()))
							imageLoader.displayImage(BaseWebService.getBaseImageUrl() + groupObject.getOwnerUserPhoto(), owner_avatar,
									avatarOptions);

						owner_name.setText(groupObject.getOwnerFirstName() + " " + groupObject.getOwnerLastName());

						// Compares the stored user id with the owner id as text, ignoring case.
						if ((PreferenceManager.getUserId(mActivity).equalsIgnoreCase(groupObject.getOwnerId() + "")))
							add_friend.setVisibility(View.GONE);
						else
							add_friend.setVisibility(View.VISIBLE);

						// The visibility chosen just above is overridden here, so the add-friend
						// icon stays hidden in every case.
						add_friend.setVisibility(View.GONE);

						groupID = groupObject.getGroupID();
						// The server-side access level takes precedence over the argument passed
						// in.
						isAdmin = (groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);

						// The cache file name is formatted from the group id, so each group has
						// its own offline copy.
						mCacheFileName = getString(R.string.group_member_cache_file, groupID);
					}

					// Being offline only shows a toast; the task below still runs and falls back
					// to the cache.
					if (!InternetConnection.isConnected(mActivity))
						CommonMethods.showToastNoNetwork(mActivity);

					if (!isAdmin)
						btn_invite_members.setVisibility(View.GONE);

					// The thread-pool executor lets this task run alongside other AsyncTasks
					// instead of queueing behind them on the default serial executor.
					new GetMembersDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}
			});
		}

		setupViews(view, true);
		handleInsideGroupHeaderBar(view);
		setActiveInsideGroupBar(5);

		owner_name.setTypeface(roboto_bold);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the action bar and its white title come back after a fragment
		// pushed on top is removed.
		mActivity.getSupportActionBar().show();
		mActivity.setToolbarColorTitle(android.R.color.white,  R.string.group1);
	}


    @Override
    protected void showMurTab() {
        // If a GroupMurFragment is already in the manager, onBackPress is used to return to it
        // instead of adding a second copy under the same tag.
        final GroupMurFragment groupMurFragment = (GroupMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMurFragment");
        if(groupMurFragment!=null){
            onBackPress();
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putInt("groupID", groupID);
            bundle.putString("from", "GroupAgendaFragment");
            bundle.putBoolean("isAdmin", isAdmin);
            bundle.putParcelable("groupObject", groupObject);
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            GroupMurFragment groupInfoFragment = new GroupMurFragment();
            groupInfoFragment.setArguments(bundle);
            fragmentTransaction.add(R.id.content_frame, groupInfoFragment, "GroupMurFragment");
            fragmentTransaction.addToBackStack("GroupMurFragment");
            fragmentTransaction.commit();
        }
    }


    @Override
	protected void showCarteTab() {
		// onBackPress runs before the map fragment is added, so the map replaces this screen
		// rather than stacking above it.
		onBackPress();

		Bundle bundle = new Bundle();
		bundle.putInt("groupObject", groupID);
		bundle.putString("from", "GroupInfoFragment");
		bundle.putBoolean("isAdmin", isAdmin);
		bundle.putParcelable("groupObject", groupObject);

		GroupMapFragment mGroupMapFragment = (GroupMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
		// An existing map fragment has its map instance cleared before a new GroupMapFragment is
		// added under the same tag.
		if (mGroupMapFragment != null) {
			mGroupMapFragment.clearMapInstance();
		}

		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		GroupMapFragment groupInfoFragment = new GroupMapFragment();
		groupInfoFragment.setArguments(bundle);
		fragmentTransaction.add(R.id.content_frame, groupInfoFragment, "GroupMapFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	protected void showAgendaTab() {
		super.showAgendaTab();
		// Same pattern as the map tab: back out of this screen first, then add the agenda fragment
		// with a named back-stack entry.
		onBackPress();
		Bundle bundle = new Bundle();
		bundle.putInt("groupID", groupID);
		bundle.putString("from", "GroupMur");
		bundle.putParcelable("groupObject", groupObject);
		bundle.putBoolean("isAdmin", isAdmin);
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		GroupAgendaFragment groupInfoFragment = new GroupAgendaFragment();
		groupInfoFragment.setArguments(bundle);
		fragmentTransaction.add(R.id.content_frame, groupInfoFragment, "GroupAgendaFragment");
		fragmentTransaction.addToBackStack("GroupAgendaFragment");
		fragmentTransaction.commit();
	}

	private void showInviteMembers() {
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		Bundle bundle = new Bundle();
		// The group id is passed as text under the "defuntID" key, and NPConstants.FROM_GROUP
		// tells the invite screen which context it was opened from. groupObject must be non-null
		// here, because it is dereferenced directly.
		bundle.putString("defuntID", groupObject.getGroupID() + "");
		bundle.putParcelable("groupObject", groupObject);
		bundle.putInt("from", NPConstants.FROM_GROUP);

		InviteToDefuntFragment inviteToDefuntFragment = new InviteToDefuntFragment();
		inviteToDefuntFragment.setArguments(bundle);
		transaction.add(R.id.content_frame, inviteToDefuntFragment, "InviteToDefuntFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	protected void showGroupChat() {
		onBackPress();
		Bundle bundle = new Bundle();
		bundle.putInt("groupID", groupID);
		bundle.putString("from", "GroupMur");
		bundle.putParcelable("groupObject", groupObject);
		bundle.putBoolean("isAdmin", isAdmin);
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		// Opens GalleryFragment, tagged "GalleryFragment", with the same group arguments as the
		// other tabs.
		Fragment groupInfoFragment = new GalleryFragment();

		groupInfoFragment.setArguments(bundle);
		fragmentTransaction.add(R.id.content_frame, groupInfoFragment, "GalleryFragment");
		fragmentTransaction.addToBackStack("GalleryFragment");
		fragmentTransaction.commit();
	}

	/**
	 * Loads subscribers off the UI thread. The list contents are published through
	 * onProgressUpdate, and runPostExecute then handles the pending-request section and the
	 * failure case.
	 */
	private class GetMembersDoInBackround extends AsyncTask<Void, Void, Void> {

		private WebResponse response, response1;

		private JSONObject jsonObj;

		private Intent intent;

		/**
		 * Decided once on the UI thread in onPreExecute; getAllMembers then uses either the server
		 * or the cache for the whole run.
		 */
		boolean isLoadFromServer = false;

		public GetMembersDoInBackround() {

		}

		/**
		 * The temporary lists are filled on the worker thread. The adapter-backed field lists are
		 * only touched on the UI thread, in onProgressUpdate and runPostExecute.
		 */
		private ArrayList<TousLesMembers> tmpAttenteMembersList = new ArrayList<TousLesMembers>();

		private ArrayList<TousLesMembers> tmpAdminMembersList = new ArrayList<TousLesMembers>();

		private ArrayList<TousLesMembers> tmpMembersList = new ArrayList<TousLesMembers>();

		private ArrayList<TousLesMembers> tmpInviteList = new ArrayList<TousLesMembers>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			response = new WebResponse();
			// The preset 400 makes runPostExecute treat a run that never obtained a 200, such as
			// an exception or an empty cache, as a failure and hide every section.
			response.code = 400;


			if (InternetConnection.isConnected(mActivity))
				isLoadFromServer = true;

			showProgressDialog(true);

		}

		@Override
		protected Void doInBackground(Void... params) {
			getAllMembers();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The fragment may have been detached while the request ran; views and resources are
			// only touched while it is still added.
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		@Override
		protected void onProgressUpdate(Void... params) {
			// Can run twice per successful load, from the publishProgress inside the 200 case and
			// the final one. clear plus addAll makes the second pass produce the same result. An
			// empty temporary list only hides its section and leaves the backing list as it was.
			super.onProgressUpdate(params);

			//Update admin
			if (tmpAdminMembersList.size() == 0) {
				admin_layout.setVisibility(View.GONE);

			} else {

				adminMembersList.clear();
				adminMembersList.addAll(tmpAdminMembersList);

				admin_layout.setVisibility(View.VISIBLE);
				adminListAdapter.notifyDataSetChanged();
			}

			//Update member

			if (tmpMembersList.size() == 0) {

				member_layout.setVisibility(View.GONE);
			} else {

				membersList.clear();
				membersList.addAll(tmpMembersList);

				member_layout.setVisibility(View.VISIBLE);
				memberListAdapter.notifyDataSetChanged();


			}


		}

		/**
		 * Web service call
		 */
		public void getAllMembers() {
			try {

				// For group 42 the path becomes groupes_url + "/42/" + subscribers_url +
				// "/friend?all=1". groupID must already be set by the arguments callback.
				String getGroupUrl = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.subscribers_url) + "/friend?all=1";

				if (isLoadFromServer) {
					response = BaseWebService.getInstance().get(getGroupUrl);

				} else {
					// When the cache is empty, the code stays at the preset 400. The switch then
					// falls to default and runPostExecute hides the sections.
					response.content = loadCommonJsonFile(mCacheFileName);
					if (!TextUtils.isEmpty(response.content)) {
						response.code = 200;
					}
				}

				switch (response.code) {

					case 200:

						if (!TextUtils.isEmpty(response.content)) {
							jsonObj = new JSONObject(response.content);

							JSONArray memors_jsonArray = jsonObj.getJSONArray("subscribers");
							for (int i = 0; i < memors_jsonArray.length(); i++) {


								JSONObject member_jsonObj = memors_jsonArray
										.getJSONObject(i);
								TousLesMembers tousLesMembers = DataParseUtils.parseTousLesGroupMember(member_jsonObj);
								if (tousLesMembers != null) {

									int acess = tousLesMembers.getAccess();

									// Sorts by access value: 3 goes to the admin list, 1 to
									// pending, 2 to members and 0 to invites. Any other value is
									// dropped. For example, an entry with access 2 appears in the
									// member section.
									if (acess == 3)
										tmpAdminMembersList.add(tousLesMembers);
									else if (acess == 1)
										tmpAttenteMembersList.add(tousLesMembers);
									else if (acess == 2)
										tmpMembersList.add(tousLesMembers);
									else if (acess == 0)
										tmpInviteList.add(tousLesMembers);

								}
							}


							publishProgress();

							// Only fresh server data is written back, so an offline load never
							// rewrites the cache with what it just read.
							if (isLoadFromServer)
								writeCommonJsonfile(mCacheFileName, response.content);
						}
						break;
					case 1000:
						showToast(response.content);
						break;

					case 503:
						// The current activity is finished and MaintenanceActivity starts in a
						// cleared new task, so back navigation cannot return to the group screens.
						mActivity.finish();
						intent = new Intent(mActivity,
								MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					case 401:

						// Without a saved login, the session is cleared and the user is
						// disconnected. With a saved login, the app logs in again with the stored
						// Facebook id or the stored email credentials.
						if (!PreferenceManager
								.isSaveLogin(getActivity())) {

							PreferenceManager.setSessionID(null,
									getActivity());

							// deConnect is posted to the main thread because this method runs
							// inside doInBackground.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});


						} else {
							if (PreferenceManager.isFBLogin(mActivity)) {
								String loginurl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
										+ "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

								response1 = BaseWebService.getInstance()
										.getWithoutSession(loginurl);

							} else {
								String loginurl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity)
										+ "&password=" + PreferenceManager.getLoginPassword(mActivity)
										+ "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
										+ PreferenceManager.getDeviceName(mActivity);


								response1 = BaseWebService.getInstance()
										.getWithoutSession(loginurl);

							}
							if (response1.code == 503) {

								mActivity.finish();
								intent = new Intent(mActivity,
										MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);

							} else if (response1.code == 200) {

								// After a successful re-login, the new profile data is saved and
								// the whole fetch runs again, rebuilding the URL and re-reading
								// the response code. The earlier 401 added no entries, so the
								// temporary lists are not doubled.
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									getAllMembers();
								}
							} else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {

								PreferenceManager.setSessionID(null,
										mActivity);

								mActivity
										.runOnUiThread(new Runnable() {
											public void run() {
												mActivity.deConnect();
											}
										});

							} else {
								showToast(response1.content);
							}


						}


						break;


					default:
						break;
				}
			} catch (Exception e) {
				// Any exception, including a JSON key that is missing, is only logged. Entries
				// parsed before the failure are still published by the call below.
				Logger.e(getClass().getName(), "", e);
			}

			publishProgress();
		}

		/**
		 * Web service call
		 */
		public void getAttenteMembers() {
			// Fetches the ask_url subscriber list and appends each parsed entry to
			// attenteMembersList directly, without clearing it first. A 401 is ignored here.
			try {

				String getGroupUrl = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.ask_url);

				response = BaseWebService.getInstance().get(getGroupUrl);

				switch (response.code) {

					case 200:

						jsonObj = new JSONObject(response.content);

						JSONArray memors_jsonArray = jsonObj.getJSONArray("subscribers");
						for (int i = 0; i < memors_jsonArray.length(); i++) {


							JSONObject member_jsonObj = memors_jsonArray
									.getJSONObject(i);
							TousLesMembers tousLesMembers = DataParseUtils.parseTousLesGroupMember(member_jsonObj);
							if (tousLesMembers != null)
								attenteMembersList.add(tousLesMembers);
						}


						break;
					case 401:
						break;

					case 1000:
						showToast(response.content);
						break;

					case 503:
						mActivity.finish();
						intent = new Intent(mActivity,
								MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					default:
						break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

		/**
		 * Populate details once Asynctask is finished
		 */
		public void runPostExecute() {
			try {
				// On success, pending requests are shown only when the list is non-empty and the
				// user is an admin. For a non-admin, the section keeps its earlier visibility,
				// which starts as GONE.
				if (response.code == 200) {

					if (tmpAttenteMembersList.size() == 0)
						request_layout.setVisibility(View.GONE);

					else {
						if (isAdmin) {

							attenteMembersList.clear();
							attenteMembersList.addAll(tmpAttenteMembersList);


							request_layout.setVisibility(View.VISIBLE);
							requestListAdapter.notifyDataSetChanged();

						}
					}

				} else {

					// Any non-200 outcome hides all three sections, even when onProgressUpdate had
					// filled them from an earlier successful pass.
					request_layout.setVisibility(View.GONE);
					admin_layout.setVisibility(View.GONE);
					member_layout.setVisibility(View.GONE);


				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Rows come from attenteMembersList; each row offers accept and refuse actions for one pending
	 * member.
	 */
	public class AttenteListAdapter extends BaseAdapter {

		private LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			return attenteMembersList.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns the position, not the member; code that needs the member reads
			// attenteMembersList itself.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		class ViewHolder {

			TextView user_name_tv, valider_tv, refuser_tv;

			ImageView prof_image;

			LinearLayout valider_layout, refuser_layout;

		}

		@Override
		public View getView(int position, View view, ViewGroup viewgroup) {
			ViewHolder holder = null;

			// Views are inflated and typefaces set only for a new row. Recycled rows reuse the
			// holder stored in the view's tag.
			if (view == null) {

				view = inflater.inflate(R.layout.group_member_request_list_item, viewgroup, false);
				holder = new ViewHolder();

				holder.user_name_tv = (TextView) view
						.findViewById(R.id.username_tv);
				holder.prof_image = (ImageView) view
						.findViewById(R.id.profile_image);
				holder.valider_tv = (TextView) view
						.findViewById(R.id.valider_tv);

				holder.refuser_tv = (TextView) view
						.findViewById(R.id.refuser_tv);
				holder.valider_layout = (LinearLayout) view
						.findViewById(R.id.valider_layout);
				holder.refuser_layout = (LinearLayout) view
						.findViewById(R.id.refuser_layout);

				holder.valider_tv
						.setTypeface(helevita_regular);
				holder.refuser_tv
						.setTypeface(helevita_regular);
				holder.user_name_tv
						.setTypeface(roboto_bold);
				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}

			TousLesMembers tousLesMembers = attenteMembersList.get(position);

			holder.user_name_tv.setText(tousLesMembers.getUserFullName());

			String imageUrl = BaseWebService.getBaseImageUrl() + tousLesMembers.getUserPhoto();

			if (imageUrl.length() != 0 && imageUrl != null
					&& !imageUrl.equals("null")) {
				imageLoader.displayImage(imageUrl, holder.prof_image,
						avatarOptions);
			}

			// Listeners are rebound on every getView call, so a recycled row always acts on its
			// current position rather than the one it was first created for.
			holder.refuser_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {
					if (InternetConnection
							.isConnected(getActivity())) {

						// A refusal passes isValidate false: the task issues a DELETE, removes the
						// row on success and does not reload the lists.
						new ValidateRefuserDoInBackground(attenteMembersList, position, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						CommonMethods.showAlertNoNetwork(
								getActivity(), false);
					}

				}
			});

			holder.valider_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {
					if (InternetConnection
							.isConnected(getActivity())) {


						// An accept passes isValidate true: the task issues a PUT, and after it
						// finishes the member lists are reloaded so the accepted user can appear
						// among members.
						new ValidateRefuserDoInBackground(attenteMembersList, position, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						CommonMethods.showAlertNoNetwork(
								getActivity(), false);
					}

				}
			});
			return view;
		}

	}

	/**
	 * One adapter class serves both the admin and the member sections; each instance keeps a
	 * reference to the field list it was given.
	 */
	public class MembersListAdapter extends BaseAdapter {

		private LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		private ArrayList<TousLesMembers> mMembersList;

		public MembersListAdapter(ArrayList<TousLesMembers> mMembersList) {
			this.mMembersList = mMembersList;
		}

		@Override
		public int getCount() {
			return mMembersList.size();
		}

		@Override
		public Object getItem(int i) {
			return mMembersList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		class ViewHolder {

			ImageView prof_image;

			ImageView checkBox;

			TextView user_name_tv;

		}

		@Override
		public View getView(int position, View view, ViewGroup viewgroup) {
			ViewHolder holder;

			if (view == null) {

				holder = new ViewHolder();

				view = inflater.inflate(R.layout.group_members_list_item2, null);

				holder.user_name_tv = (TextView) view
						.findViewById(R.id.username_tv);

				holder.user_name_tv
						.setTypeface(roboto_bold);
				holder.prof_image = (ImageView) view
						.findViewById(R.id.user_profile_image);
				holder.checkBox = (ImageView) view
						.findViewById(R.id.check_box);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}


			TousLesMembers tousLesMembers = mMembersList.get(position);

			String userName = tousLesMembers.getUserFullName();
			String imageUrl = BaseWebService.getBaseImageUrl() + tousLesMembers.getUserPhoto();

			if (!TextUtils.isEmpty(userName))
				holder.user_name_tv.setText(userName);

			// Called even when the photo is empty; avatarOptions supplies the round placeholder
			// for empty or failed loads.
			imageLoader.displayImage(imageUrl,
					holder.prof_image, avatarOptions);


			return view;
		}

	}

	/**
	 * Accepts or refuses join requests. A selectedIndex of -1 accepts, one PUT per entry, every
	 * member whose isFriend() is false. Any other index handles that single row. Each 200
	 * publishes the index so the row is removed on the UI thread.
	 */
	public class ValidateRefuserDoInBackground extends AsyncTask<Void, Integer, Void> {

		private WebResponse response, response1;

		private JSONObject jsonObj;

		private int selectedIndex = -1;

		private ArrayList<TousLesMembers> members;

		private boolean isValidate;

		public ValidateRefuserDoInBackground(ArrayList<TousLesMembers> members, int selectedIndex, boolean isValidate) {
			super();
			this.members = members;
			this.selectedIndex = selectedIndex;
			this.isValidate = isValidate;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// The preset 400 stays in place if the loop or the call never assigns a response.
			response.code = 400;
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
			if (isAdded()) {
				showProgressDialog(false);
				// Only an accept triggers a full reload. A refusal relies on onProgressUpdate
				// having removed the row.
				if (isValidate) {
					new GetMembersDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}

		/**
		 * Accepting/Rejecting request service call
		 */
		public void getWebserviceDetails() {
			try {

				if (selectedIndex == -1) {
					for (int i = 0; i < members.size(); i++) {
						if (!members.get(i).isFriend()) {
							String validateUrl = getString(R.string.groupes_url) + "/" + groupID + "/"
									+ getString(R.string.users_url) + "/" + members.get(i).getUserId() + "/"
									+ getString(R.string.join_url1);

							response = BaseWebService.getInstance().put(validateUrl, null);

							switch (response.code) {
								case 200:
									publishProgress(i);
									break;

								default:
									break;
							}
						}
					}
				}
				else {
					if (isValidate) {

						// The accept path is groupes_url/<groupID>/users_url/<userId>/ followed by
						// join_url_1.
						String validateUrl = getString(R.string.groupes_url) + "/" + groupID + "/"
								+ getString(R.string.users_url) + "/" + members.get(selectedIndex).getUserId() + "/"
								+ getString(R.string.join_url_1);

						response = BaseWebService.getInstance().put(validateUrl, null);

					} else {

						// The refuse path puts the user id before the group id: for user 7 in
						// group 42 it is groupes_url + "/7/" + join_url + "/42".
						String revokeUrl = getString(R.string.groupes_url) + "/" + members.get(selectedIndex).getUserId() + "/"
								+ getString(R.string.join_url) + "/" + groupID;

						response = BaseWebService.getInstance().delete(revokeUrl);

					}

					switch (response.code) {
						case 200:
							publishProgress(selectedIndex);
							break;

						default:
							break;
					}
				}

				// Checks the last response again for error handling. In the bulk case, that is
				// only the final request's code. A 200 needs no further work because the row was
				// already published.
				switch (response.code) {

					case 200:
						break;

					case 503:
						mActivity.finish();
						Intent intent = new Intent(mActivity,
								MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					case 401:

						if (!PreferenceManager
								.isSaveLogin(getActivity())) {

							PreferenceManager.setSessionID(null,
									getActivity());

							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									mActivity.deConnect();
								}
							});


						} else {
							if (PreferenceManager.isFBLogin(mActivity)) {
								String loginurl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
										+ "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

								response1 = BaseWebService.getInstance()
										.getWithoutSession(loginurl);

							} else {
								String loginurl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity)
										+ "&password=" + PreferenceManager.getLoginPassword(mActivity)
										+ "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
										+ PreferenceManager.getDeviceName(mActivity);


								response1 = BaseWebService.getInstance()
										.getWithoutSession(loginurl);

							}
							if (response1.code == 503) {

								mActivity.finish();
								intent = new Intent(mActivity,
										MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);

							} else if (response1.code == 200) {

								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									// After a re-login, the whole method runs again, including the
									// bulk loop when selectedIndex is -1.
									getWebserviceDetails();
								}
							} else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {

								PreferenceManager.setSessionID(null,
										mActivity);

								mActivity
										.runOnUiThread(new Runnable() {
											public void run() {
												mActivity.deConnect();
											}
										});

							} else {
								showToast(response1.content);
							}


						}


						break;


					default:
						showToast(response.content);
						break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			try {
				// Finds the member at the published index, then removes it from the shared list
				// the adapter reads, so the row disappears on refresh.
				members.remove(members.get(values[0]));
				requestListAdapter.notifyDataSetChanged();

				// Each successful response lowers the pending count by one and raises the
				// subscriber count by one on the shared groupObject.
				groupObject.setNbPending(groupObject.getNbPending() - 1);
				groupObject.setNbSubscribers(groupObject.getNbSubscribers() + 1);

				// Records in preferences that the group's info has changed.
				PreferenceManager.setUpdateGroupInfo(true, mActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends a friendship request for one member. On success, it shows an alert whose button marks
	 * that member as a friend and refreshes the member list.
	 */
	public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {

		private WebResponse response, response1;

		private JSONObject jsonobj, jsonObj;

		private Intent intent;

		private TousLesMembers members;
		public AddFriendDoInBackground(TousLesMembers members) {
			this.members = members;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			response = new WebResponse();
			response.code = 400;
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				showDetails();
				showProgressDialog(false);
			}
		}

		/**
		 * Web service call
		 */
		public void getWebserviceDetails() {
			try {

				// Builds users_url/<userId>/friendship_url/ask_url and posts the JSON body
				// {"type":"1"} to it.
				String askFriendUrl = getString(R.string.users_url) + "/" + members.getUserId() + "/"
						+ getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);


				jsonobj = new JSONObject();

				jsonobj.put("type", "1");


				response = BaseWebService.getInstance().post(askFriendUrl,
						jsonobj.toString());

				switch (response.code) {
					case 200:

						break;

					case 503:
						mActivity.finish();
						intent = new Intent(mActivity,
								MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					case 401:
						if (!PreferenceManager
								.isSaveLogin(mActivity)) {

							PreferenceManager.setSessionID(null,
									mActivity);

							mActivity
									.runOnUiThread(new Runnable() {
										public void run() {
											mActivity.deConnect();
										}
									});

						} else {
							if (PreferenceManager.isFBLogin(mActivity)) {
								String loginurl = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
										+ "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

								response1 = BaseWebService.getInstance().getWithoutSession(loginurl);

							} else {
								String loginurl = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity)
										+ "&password=" + PreferenceManager.getLoginPassword(mActivity)
										+ "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
										+ PreferenceManager.getDeviceName(mActivity);


								response1 = BaseWebService.getInstance().getWithoutSession(loginurl);

							}
							if (response1.code == 503) {

								mActivity.finish();
								intent = new Intent(mActivity,
										MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);

							} else if (response1.code == 200) {

								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									// After a re-login, the same friendship request is posted
									// again.
									getWebserviceDetails();
								}
							} else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {

								PreferenceManager.setSessionID(null,
										mActivity);

								mActivity
										.runOnUiThread(new Runnable() {
											public void run() {
												mActivity.deConnect();
											}
										});

							} else {
								showToast(response1.content);
							}
						}


						break;


					default:
						showToast(response.content);
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Populate details
		 */
		public void showDetails() {
			try {
				if (!isAdded())
					return;
				if (response.code == 200) {

					// The member is marked as a friend only when the alert's button is pressed,
					// not as soon as the 200 arrives.
					CommonMethods.showAlertMessage(mActivity, R.string.app_name, R.string.add_friend_alert, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							members.setFriend(true);
							memberListAdapter.notifyDataSetChanged();
						}
					});


				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}


	public void initSocketIO() {

		// Prefers the activity's socket. A socket is created from the chat URL only when the
		// activity has none, and the release flag records that this fragment owns it.
		mSocket = mActivity.getSocketIO();
		if (mSocket == null) {
			try {
				mSocket = IO.socket(BaseWebService.getBaseChatUrl());
				isNeedToReleaseSocket = true;

			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}

		// Creation can fail on a malformed URI; without a socket, no listener is registered.
		if (mSocket == null)
			return;

		mSocket.on("npevent-group:change-allow", onGroupChangedEvent);
	}

	public void destroySocketIO() {

		if (mSocket == null)
			return;

		if (isNeedToReleaseSocket) {
			mSocket.disconnect();
		}
		// off needs the same listener instance that on received, which is why the listener is held
		// in a field.
		mSocket.off("npevent-group:change-allow", onGroupChangedEvent);
	}

	/**
	 * Runs on the socket's thread, not the UI thread. args[0] must be a JSONObject with id,
	 * allow_add, allow_show_chat, allow_show and allow_add_chat. A missing key throws and is
	 * caught below.
	 */
	private Emitter.Listener onGroupChangedEvent = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {

			try {

				Object arg = args[0];

				Log.i("npevent-group:change ", arg.toString());

				if (arg instanceof JSONObject) {

					JSONObject jsonData = (JSONObject) arg;

					int groupIdReceive = jsonData.getInt("id");

					final int allowAdd = jsonData.getInt("allow_add");
					final int allow_show_chat = jsonData.getInt("allow_show_chat");
					final int allowShow = jsonData.getInt("allow_show");
					final int allowAddChat = jsonData.getInt("allow_add_chat");

					// Only events for this group change anything, and only for non-admins. Admins
					// keep their permissions, and their chat menu is left untouched.
					if (groupIdReceive == groupID) {
						if (!isAdmin) {

							groupObject.setAllowAdd(allowAdd);
							groupObject.setAllowAddChat(allowAddChat);
							groupObject.setAllowshow(allowShow);
							groupObject.setAllowshowChat(allow_show_chat);

							// Menu visibility is changed on the UI thread. menu_chat_group stays
							// null until onCreateOptionsMenu has run, hence the null check.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (menu_chat_group != null) {
										if (allow_show_chat == 1 || isAdmin) {
											menu_chat_group.setVisible(true);

										} else {
											menu_chat_group.setVisible(false);

										}
									}
								}
							});

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Set in onCreateOptionsMenu and read by the socket listener to show or hide group chat.
	 */
	private MenuItem menu_chat_group;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.findItem(R.id.menu_setting);
		if (item != null)
			item.setVisible(true);

		item = menu.findItem(R.id.menu_chat);
		if (item != null)
			item.setVisible(false);

		menu_chat_group = menu.findItem(R.id.menu_chat_group);
		if (menu_chat_group != null){
			if(groupObject!=null){
				// Group chat is visible when the group reports admin 1 or allows chat display 1.
				// Without a parsed group, it stays hidden.
				if ((groupObject.getIsAdmin()==1)||(groupObject.getAllowshowChat()==1)) {
					menu_chat_group.setVisible(true);
				} else {
					menu_chat_group.setVisible(false);
				}
			}
			else {
				menu_chat_group.setVisible(false);

			}
		}

		// The group-chat item uses a custom action view, so its click is handled here: it opens
		// GroupChatFragment with the same group arguments as the tabs.
		LinearLayout layout = (LinearLayout) MenuItemCompat.getActionView(menu_chat_group);
		if(layout!=null)
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Bundle bundle =new Bundle();
					FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
					bundle.putInt("groupID", groupID);
					bundle.putString("from", "GroupMur");
					bundle.putParcelable("groupObject", groupObject);
					bundle.putBoolean("isAdmin", isAdmin);

					Fragment groupInfoFragment=new GroupChatFragment();
					groupInfoFragment.setArguments(bundle);
					fragmentTransaction.add(R.id.content_frame, groupInfoFragment, "GroupChatFragment");
					fragmentTransaction.addToBackStack("GroupChatFragment");
					fragmentTransaction.commit();
				}
			});

	}
}
