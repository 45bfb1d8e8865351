/*
 * Shows a paged, pull-to-refresh list of groups fetched from the groups service, leaving out the
 * group identified by groupID, and lets the user invite a whole listed group or one of its
 * subscribers into that group. GetTousGroupesAsyncTask fills tempGroupsList on a worker thread and
 * merges it into groupList, which the adapter displays. Tapping a row's members area sets
 * selectedPosition and runs GetMembersDoInBackground, which refills membersList; the next adapter
 * pass draws those subscribers under that row. Subscribers already in groupMembersList, which is
 * seeded once from membersJSONString, are flagged so they get no send button.
 * InviteFriendDoInBackground posts the invitation and then updates those same flags and lists. All
 * three tasks react to 401 by logging in again and retrying, and to 503 by opening the maintenance
 * screen.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGroupInviteGroupFragment extends CreateGroupBaseFragment {
	private View rootView;
	private PullToRefreshListView pull_to_refresh_groupes_lv;
	private ListView tousGroupes_listView;
	private MesGroupesAdapter mesGroupeAdapter;
	/**
	 * Rows the adapter draws. The first load replaces its contents, and each later pull from the
	 * bottom appends the new page.
	 */
	private ArrayList<MesGroupItem> groupList = new ArrayList<MesGroupItem>();
	/**
	 * Staging list for one page, written on the worker thread and merged into groupList on the UI
	 * thread in showDetails.
	 */
	private ArrayList<MesGroupItem> tempGroupsList = new ArrayList<MesGroupItem>();
	private DisplayImageOptions options;
	/**
	 * Subscribers of the group at selectedPosition only. It is cleared before each fetch, and
	 * InviteFriendDoInBackground holds the same list by reference.
	 */
	private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();
	/**
	 * -1 means no row is expanded. It is set before the subscriber fetch, so the adapter refresh
	 * after that fetch expands this position.
	 */
	private int selectedPosition = -1;
	private DisplayImageOptions avatarOptions;
	private TextView suivant_tv;
	/**
	 * Passed as the index to InviteFriendDoInBackground to invite the whole group instead of one
	 * member of membersList.
	 */
	private final int SELECT_ALL = -1;
	private String from = "";
	/**
	 * JSON text with a "subscribers" array; getMembers parses it into groupMembersList.
	 */
	private String membersJSONString = "";
	/**
	 * Users already counted as members. Subscribers whose id appears here are flagged as friends,
	 * and every successful invitation adds to it.
	 */
	private ArrayList<TousLesMembers> groupMembersList = new ArrayList<TousLesMembers>();
	private String currentUserId = "";
	/**
	 * Set after getMembers runs, so the seed list is parsed only on the first
	 * GetTousGroupesAsyncTask and not on later pages.
	 */
	private boolean isLoadedMember;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.create_group_invite_group_layout,
				container, false);
		RelativeLayout layout = (RelativeLayout) rootView
				.findViewById(R.id.layout_continue);
		// objectID defaults to 0, and the whole-group invite handler treats 0 as having no group
		// to invite into.
		if (getArguments() != null) {
			groupID = getArguments().getInt("objectID", 0);
			from = getArguments().getString("from");
			membersJSONString = getArguments().getString("membersJSONString");
		}

		suivant_tv = (TextView) rootView.findViewById(R.id.suivant_tv);

		pull_to_refresh_groupes_lv = (PullToRefreshListView) rootView
				.findViewById(R.id.tousListView);

		tousGroupes_listView = pull_to_refresh_groupes_lv.getRefreshableView();
		ViewGroup headerView = (ViewGroup) inflater.inflate(
				R.layout.invite_group_to_group_header, tousGroupes_listView,
				false);

		TextView etapeTitle = (TextView) headerView
				.findViewById(R.id.etape_title_tv);

		// The header is added as not selectable. ListView positions are shifted by it, but the
		// adapter's positions index groupList directly.
		tousGroupes_listView.addHeaderView(headerView, null, false);

		currentUserId = PreferenceManager.getUserId(getActivity());

		mesGroupeAdapter = new MesGroupesAdapter(getActivity());

		// UNIVERSALLOADER
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_circle_placeholder)
				.showImageForEmptyUri(R.drawable.empty_circle_placeholder)
				.showImageOnFail(R.drawable.empty_circle_placeholder)
				.displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// Same caching and scaling as options, but with the avatar placeholder; it is used for
		// member photos, while options is used for group photos.
		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_circle)
				.showImageForEmptyUri(R.drawable.avatar_circle)
				.displayer(new RoundedBitmapDisplayer(90))
				.showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		tousGroupes_listView.setAdapter(mesGroupeAdapter);

		// The first load shows the progress dialog and replaces groupList; later loads come only
		// from the pull listener below and append.
		if (InternetConnection.isConnected(mActivity)) {
			new GetTousGroupesAsyncTask(true)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showAlert(R.string.network_error, true);
		}
		layout.setSelected(true);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPress();
			}
		});

		// Only pulling past the end of the list triggers a refresh, and that refresh loads the
		// next page with isFirstLoad false, so results are appended.
		pull_to_refresh_groupes_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pull_to_refresh_groupes_lv
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {

						if (InternetConnection.isConnected(mActivity)) {
							PreferenceManager.setParticipated(false, mActivity);
							PreferenceManager.setLoungeCreated(false, mActivity);
							new GetTousGroupesAsyncTask(false)
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							showAlert(R.string.network_error, false);
						}

					}
				});

		setupViews(rootView, true);
		// The second argument is true only when a target group id greater than 0 was passed in.
		handleHeaderBotton(rootView, groupID > 0 ? true : false);

		return rootView;
	}

	/**
	 * getView ignores convertView and inflates a fresh row every time, so the member views
	 * appended to members_dynamicview always start from the layout's initial state.
	 */
	@SuppressLint("InflateParams") 
	public class MesGroupesAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;

		public MesGroupesAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return groupList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the MesGroupItem, so code needing the group
			// reads groupList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			View v = inflater.inflate(R.layout.create_group_invite_group_listitem,
					null);

			TextView nameTv = (TextView) v.findViewById(R.id.name_tv);
			TextView descTv = (TextView) v.findViewById(R.id.desc_tv);
			TextView numberMemberTv = (TextView) v
					.findViewById(R.id.number_member_tv);
			TextView shareTv = (TextView) v.findViewById(R.id.share_tv);
			TextView membresTv = (TextView) v.findViewById(R.id.membres_tv);
			TextView rejoinTv = (TextView) v.findViewById(R.id.rejoin_tv);
			ImageView profileImage = (ImageView) v
					.findViewById(R.id.profile_image);

			RelativeLayout sendInviteLayout = (RelativeLayout) v
					.findViewById(R.id.send_invite_layout);
			RelativeLayout membersLayout = (RelativeLayout) v
					.findViewById(R.id.members_layout);
			final RelativeLayout view6Layout = (RelativeLayout) v
					.findViewById(R.id.view6);
			final RelativeLayout dynamic_layout = (RelativeLayout) v.findViewById(R.id.dynamic_layout);
			LinearLayout membersDynamicView = (LinearLayout) v
					.findViewById(R.id.members_dynamicview);

			final MesGroupItem groupItem = groupList.get(position);
			String groupName = groupItem.getGroupName();
			String desc = groupItem.getDesc();
			String photo = groupItem.getPhoto();

			setupViews(v, true);
			nameTv.setTypeface(roboto_bold);
			numberMemberTv.setTypeface(roboto_light);
			descTv.setTypeface(roboto_medium);
			shareTv.setTypeface(roboto_light);

			// Access 0, 1 and 2 map to the private, semi-private and public labels; any other
			// value leaves the layout's default text.
			if (groupItem.getAccess() == 0) {
				shareTv.setText(getString(R.string.mes_private));
			} else if (groupItem.getAccess() == 1) {
				shareTv.setText(getString(R.string.mes_semi_private));
			} else if (groupItem.getAccess() == 2) {
				shareTv.setText(getString(R.string.mes_public));
			}

			// Only counts above 1 use the plural string, so both 0 and 1 get the singular one.
			if (groupItem.getNbSubscribers() > 1) {
				numberMemberTv.setText(groupItem.getNbSubscribers() + " "
						+ getString(R.string.members_plur));
			} else {
				numberMemberTv.setText(groupItem.getNbSubscribers() + " "
						+ getString(R.string.member_single));
			}

			// The literal text "null" is treated like a missing name and leaves the name view
			// unchanged.
			if (groupName != null && !groupName.equals("null")
					&& groupName.length() > 0) {
				nameTv.setText(groupName);
			}
			if (desc != null) {
				descTv.setText(desc);
			}

			// A group photo is loaded only when it is non-empty and not the text "null"; otherwise
			// the image view keeps whatever the layout gives it.
			if (photo.length() != 0 && photo != null) {
				if (!photo.equals("null")) {
					imageLoader.displayImage(photo, profileImage, options);
				}
			}
			// getDimensionPixelSize already yields pixels, and dpToPx multiplies by density again;
			// for example, 5 px at density 2.0 gives 10 px of bottom padding.
			v.setPadding(0, 0, 0,
					dpToPx(getResources().getDimensionPixelSize(R.dimen.dimen_five)));

			// Only the expanded row builds member views, because membersList holds the subscribers
			// of the group at selectedPosition alone.
			if (position == selectedPosition) {
				view6Layout.setVisibility(View.VISIBLE);
				dynamic_layout.setVisibility(View.VISIBLE);
				dynamic_layout.setTag("visible");
				for (int j = 0; j < membersList.size(); j++) {
					final TousLesMembers members = membersList.get(j);
					final int pos = j;
					View view2 = inflater.inflate(
							R.layout.group_members_invite_list_item, parent,
							false);
					ImageView userProfileImage = (ImageView) view2
							.findViewById(R.id.user_profile_image);
					TextView usernameTv = (TextView) view2
							.findViewById(R.id.username_tv);
					RelativeLayout sendLayout = (RelativeLayout) view2
							.findViewById(R.id.send_layout);
					RelativeLayout demandLayout = (RelativeLayout) view2
							.findViewById(R.id.demand_layout);
					View line = view2.findViewById(R.id.line);

					// The divider is hidden under the last member, so a list of 3 shows lines
					// under the first two only.
					if (j == membersList.size() - 1) {
						line.setVisibility(View.GONE);
					} else {
						line.setVisibility(View.VISIBLE);
					}

					overrideFonts(view2);
					usernameTv.setTypeface(roboto_bold);
					usernameTv.setText(members.getUserFullName());

					// Member photos are paths joined to the base image URL before loading.
					String photoUrl = BaseWebService.getBaseImageUrl()
							+ members.getUserPhoto();

					if (photoUrl.length() != 0 && photoUrl != null) {
						if (!photoUrl.equals("null")) {
							imageLoader.displayImage(photoUrl,
									userProfileImage, avatarOptions);
						}
					}

					// The send button appears only for members who are not the current user and
					// are not flagged as friends; everyone else gets the demand layout instead.
					if (!members.getUserId().equalsIgnoreCase(currentUserId)) {
						if (!members.isFriend()) {
							sendLayout.setVisibility(View.VISIBLE);
							demandLayout.setVisibility(View.GONE);

							// pos is the member's index in membersList, captured per loop pass so
							// each button invites its own member.
							sendLayout.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									if (InternetConnection
											.isConnected(mActivity)) {
										new InviteFriendDoInBackground(
												membersList, pos, groupItem)
												.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									} else {
										showAlert(R.string.network_error, false);
									}
								}
							});
						} else {
							sendLayout.setVisibility(View.GONE);
							demandLayout.setVisibility(View.VISIBLE);

						}
					} else {
						sendLayout.setVisibility(View.GONE);
						demandLayout.setVisibility(View.VISIBLE);
					}

					membersDynamicView.addView(view2);
				}

			} else {
				view6Layout.setVisibility(View.GONE);
			}

			// When the member list is showing, a tap hides it in this view only. Otherwise the tap
			// records this row as selectedPosition and fetches its subscribers, and the task's
			// adapter refresh draws them.
			membersLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (dynamic_layout.isShown()) {
						dynamic_layout.setVisibility(View.GONE);
						view6Layout.setVisibility(View.GONE);
					} else {
						selectedPosition = position;
						new GetMembersDoInBackground(groupItem.getGroupID())
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			});

			// A listener is attached only while the group is not selected. After a successful
			// whole-group invite, item.setSelected(true) leaves later renderings of this row
			// without one.
			if (!groupItem.isSelected()) {
				sendInviteLayout.setOnClickListener(new View.OnClickListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {
						// No group to invite into yet
						if (groupID == 0) {
							showAlert(R.string.invite_friend_error_text, false);
							return;
						}
						if (InternetConnection.isConnected(getActivity())) {
							// The SELECT_ALL index makes the task post the whole-group invitation
							// for groupItem.
							new InviteFriendDoInBackground(membersList,
									-1, groupItem)
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							showToast(R.string.no_internet);
						}
					}
				});
			}
			return v;
		}

		/**
		 * Only an empty query changes the data, restoring groupList from tempGroupsList; any other
		 * text just triggers a redraw of the current rows.
		 */
		@SuppressLint("DefaultLocale") 
		public void filter(String charText) {
			charText = charText.toLowerCase(Locale.getDefault());
			if (charText.toLowerCase(Locale.getDefault()).length() == 0) {
				groupList.clear();
				groupList.addAll(tempGroupsList);
			}
			notifyDataSetChanged();

		}
	}

	/**
	 * Loads one page of groups. isFirstLoad controls the progress dialog, whether groupList is
	 * replaced, and whether the list scrolls back to the top.
	 */
	public class GetTousGroupesAsyncTask extends AsyncTask<Void, Void, Void> {
		WebResponse response, loginResponse;
		JSONObject jsonResponse, jsonObj;
		ProgressDialog mProgressDialog;
		boolean isFirstLoad = true;

		public GetTousGroupesAsyncTask(boolean isFirstLoad) {
			this.isFirstLoad = isFirstLoad;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			if (isFirstLoad) {
				showProgressDialog(true);
			}
			// Emptying the staging list before each run means showDetails merges only the page
			// fetched by this run.
			if (tempGroupsList.size() != 0) {
				tempGroupsList.clear();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The seed member list is parsed before the first page, so later subscriber
				// fetches can mark existing members.
				if (!isLoadedMember) {
					getMembers();

					isLoadedMember = true;
				}
				getWebserviceDetails();
			} catch (Exception e) {
				e.printStackTrace();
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

				String url = getString(R.string.groupes_url) + "/"
						+ getString(R.string.owning_url);
				// Paging uses limit 20 with the offset set to the current row count plus one; with
				// 20 rows shown, the next request asks for offset=21.
				url += "limit=20&offset=" + (groupList.size() + 1);
				response = BaseWebService.getInstance().get(url);

				switch (response.code) {
				case 200:
					jsonResponse = new JSONObject(response.content);
					JSONArray jsonArray = jsonResponse.getJSONArray("groups");
					for (int i = 0; i < jsonArray.length(); i++) {
						MesGroupItem groupItem = DataParseUtils
								.parseGroupItem(jsonArray.getJSONObject(i));

						if (groupItem != null) {
							// Null parse results and the group whose id equals groupID are left
							// out, so the target group is never offered as a row to invite.
							if (groupItem.getGroupID() != groupID) {
								tempGroupsList.add(groupItem);
							}
						}
					}
					break;
				// If saved login is off, the session id is cleared and the activity disconnects on
				// the UI thread. Otherwise the task logs in again with the stored Facebook or
				// email details and, on a 200 with a body, saves the profile and repeats this
				// request.
				case 401:
					if (!PreferenceManager.isSaveLogin(getActivity())) {
						PreferenceManager.setSessionID(null, getActivity());
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mActivity.deConnect();
							}
						});

					} else {
						if (PreferenceManager.isFBLogin(mActivity)) {
							String url1 = getString(R.string.getUserFacebookLoginAction_url)
									+ "facebookid="
									+ PreferenceManager.getFBUserId(mActivity)
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1" + "&name="
									+ PreferenceManager.getDeviceName(mActivity);

							loginResponse = BaseWebService.getInstance()
									.getWithoutSession(url1);
						} else {
							String url2 = getString(R.string.login_url)
									+ "email="
									+ PreferenceManager
											.getLoginUserName(mActivity)
									+ "&password="
									+ PreferenceManager
											.getLoginPassword(mActivity)
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1" + "&name="
									+ PreferenceManager.getDeviceName(mActivity);

							loginResponse = BaseWebService.getInstance()
									.getWithoutSession(url2);
						}

						// A 503 from the login call finishes the activity and starts the
						// maintenance screen in a new, cleared task.
						if (loginResponse.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity,
									MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(
										loginResponse.content, mActivity);
								getWebserviceDetails();
							}
						} else {
							// Login answers 401, 403 and 404 clear the session and disconnect; any
							// other code is ignored here.
							if (loginResponse.code == 401
									|| loginResponse.code == 403
									|| loginResponse.code == 404) {
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mActivity.deConnect();
									}
								});

							}
						}
					}

					break;
				case 503:
					mActivity.finish();
					Intent intent = new Intent(mActivity,
							MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				// Code 1000 puts the response content in a toast.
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

		@SuppressWarnings("deprecation")
		public void showDetails() {

			// With a non-empty page, the first load replaces the rows and scrolls to the first
			// item below the header, while later loads only append.
			if (tempGroupsList != null && tempGroupsList.size() > 0) {
				if (isFirstLoad) {
					if (groupList != null) {
						groupList.clear();

					}
				}

				groupList.addAll(tempGroupsList);

				mesGroupeAdapter.notifyDataSetChanged();

				if (isFirstLoad) {
					tousGroupes_listView.setSelectionAfterHeaderView();
				}
			}
			// Otherwise we need to empty the list
			else {
				// An empty page empties the list only on the first load; an empty later page
				// leaves the rows already shown.
				if (isFirstLoad) {
					if (groupList != null) {
						groupList.clear();
					}
					mesGroupeAdapter.notifyDataSetChanged();
				}
			}

			// The refresh indicator is ended on every path, whether or not rows were added.
			pull_to_refresh_groupes_lv.onRefreshComplete();
		}

	}

	/**
	 * Fetches the subscribers of one group into membersList for the expanded row and redraws the
	 * list when the fetch succeeds.
	 */
	@SuppressWarnings("deprecation")
	public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
		WebResponse response, loginResponse;
		JSONObject jsonResponse, jsonObj;
		int groupeID;

		public GetMembersDoInBackground(int groupeID) {
			this.groupeID = groupeID;

		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			// membersList is cleared on the UI thread before the fetch, so it ends up holding only
			// this group's subscribers.
			membersList.clear();
			response = new WebResponse();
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

			showDetails();
			showProgressDialog(false);
		}

		public void getWebserviceDetails() {

			if (!isAdded()) {
				return;
			}

			try {

				// The request path is the groups URL, then the group id, then the subscribers
				// segment.
				String url = getString(R.string.groupes_url) + "/" + groupeID
						+ "/" + getString(R.string.subscribers_url);

				response = BaseWebService.getInstance().get(url);

				switch (response.code) {
				case 200:
					jsonResponse = new JSONObject(response.content);
					JSONArray jsonArray = jsonResponse
							.getJSONArray("subscribers");

					for (int i = 0; i < jsonArray.length(); i++) {
						TousLesMembers members = DataParseUtils
								.parseTousLesGroupMember(jsonArray
										.getJSONObject(i));
						if (members != null) {
							// Flags the subscriber as a friend when its id matches
							// groupMembersList; the returned boolean is not used here.
							checkIfAlreadyMember(members);
							membersList.add(members);
						}
					}
					break;
				case 401:
					if (!PreferenceManager.isSaveLogin(getActivity())) {
						PreferenceManager.setSessionID(null, getActivity());
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mActivity.deConnect();
							}
						});

					} else {
						if (PreferenceManager.isFBLogin(mActivity)) {
							String url1 = getString(R.string.getUserFacebookLoginAction_url)
									+ "facebookid="
									+ PreferenceManager.getFBUserId(mActivity)
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1" + "&name="
									+ PreferenceManager.getDeviceName(mActivity);

							loginResponse = BaseWebService.getInstance()
									.getWithoutSession(url1);
						} else {
							String url2 = getString(R.string.login_url)
									+ "email="
									+ PreferenceManager
											.getLoginUserName(mActivity)
									+ "&password="
									+ PreferenceManager
											.getLoginPassword(mActivity)
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1" + "&name="
									+ PreferenceManager.getDeviceName(mActivity);

							loginResponse = BaseWebService.getInstance()
									.getWithoutSession(url2);
						}

						if (loginResponse.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity,
									MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(
										loginResponse.content, mActivity);
								getWebserviceDetails();
							}
						} else {
							if (loginResponse.code == 401
									|| loginResponse.code == 403
									|| loginResponse.code == 404) {
								PreferenceManager.setSessionID(null, mActivity);

								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mActivity.deConnect();
									}
								});

							} else {
								// Unlike the other two tasks, any other login code here shows the
								// login response content as a toast.
								showToast(loginResponse.content);
							}
						}
					}
					break;
				case 503:
					mActivity.finish();
					Intent intent = new Intent(mActivity,
							MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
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

		public void showDetails() {

			try {
				// The adapter is refreshed only on 200, and that refresh renders membersList under
				// selectedPosition.
				if (response.code == 200) {
					mesGroupeAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Posts one invitation into groupID, either for a whole listed group or for one member, and
	 * applies the result to the shared flags and lists on the UI thread.
	 */
	@SuppressWarnings("deprecation")
	public class InviteFriendDoInBackground extends AsyncTask<Void, Void, Void> {
		WebResponse response, loginResponse;
		JSONObject jsonResponse, jsonObj;
		ProgressDialog mProgressDialog;
		int selectedIndex = -1;
		/**
		 * When started from the adapter, this is the fragment's membersList itself, so flag
		 * changes show up directly in the rows.
		 */
		ArrayList<TousLesMembers> members;
		MesGroupItem item;

		public InviteFriendDoInBackground(
				ArrayList<TousLesMembers> membersList, int selectedIndex,
				MesGroupItem item) {
			this.members = membersList;
			this.selectedIndex = selectedIndex;
			this.item = item;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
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
				showDetails();
				showProgressDialog(false);
			}

		}

		public void getWebserviceDetails() {
			if (!isAdded()) {
				return;
			}

			try {

				// With SELECT_ALL the path targets groupID's invites for the listed group's id;
				// otherwise it uses the chosen member's user id and the join segment.
				if (selectedIndex == SELECT_ALL) {
					// Invites the whole selected group into this group
					String url = getString(R.string.groupes_url) + "/" + groupID
							+ "/" + getString(R.string.invites_url) + "/"
							+ item.getGroupID() + "/"
							+ getString(R.string.groupes_url);

					response = BaseWebService.getInstance().post(url, null);
				} else {
					// Invites a single member of the selected group
					String url = getString(R.string.groupes_url) + "/"
							+ members.get(selectedIndex).getUserId() + "/"
							+ getString(R.string.join_url) + "/" + groupID;

					response = BaseWebService.getInstance().post(url, null);
				}

				// A 200 needs no work here, because showDetails applies it. Any code other than
				// 200, 401 or 503 shows the response content as a toast.
				switch (response.code) {
				case 200:
					break;
				case 401:
					if (!PreferenceManager.isSaveLogin(getActivity())) {
						PreferenceManager.setSessionID(null, getActivity());
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mActivity.deConnect();
							}
						});

					} else {
						if (PreferenceManager.isFBLogin(mActivity)) {
							String url1 = getString(R.string.getUserFacebookLoginAction_url)
									+ "facebookid="
									+ PreferenceManager.getFBUserId(mActivity)
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1" + "&name="
									+ PreferenceManager.getDeviceName(mActivity);

							loginResponse = BaseWebService.getInstance()
									.getWithoutSession(url1);
						} else {
							String url2 = getString(R.string.login_url)
									+ "email="
									+ PreferenceManager
											.getLoginUserName(mActivity)
									+ "&password="
									+ PreferenceManager
											.getLoginPassword(mActivity)
									+ "&device="
									+ getString(R.string.android)
									+ "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity)
									+ "&authorized=1" + "&name="
									+ PreferenceManager.getDeviceName(mActivity);

							loginResponse = BaseWebService.getInstance()
									.getWithoutSession(url2);
						}

						if (loginResponse.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity,
									MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(
										loginResponse.content, mActivity);
								getWebserviceDetails();
							}
						} else {
							if (loginResponse.code == 401
									|| loginResponse.code == 403
									|| loginResponse.code == 404) {
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mActivity.deConnect();
									}
								});

							}
						}
					}
					break;
				case 503:
					mActivity.finish();
					Intent intent = new Intent(getActivity(),
							MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				default:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void showDetails() {

			try {
				if (response.code == 200) {
					// On a whole-group invite, every entry in members is flagged as a friend and
					// appended to groupMembersList, and the group is marked selected so its row
					// loses the invite listener.
					if (selectedIndex == SELECT_ALL) {

						if (members != null) {
							for (int i = 0; i < members.size(); i++) {
								members.get(i).setFriend(true);
							}
							groupMembersList.addAll(members);
						}
						item.setSelected(true);
						showAlert(R.string.send_invite_group_success, false);
					} else {
						// On a single invite, only that member is flagged and recorded, so the
						// redraw swaps its send button for the demand layout.
						members.get(selectedIndex).setFriend(true);
						groupMembersList.add(members.get(selectedIndex));
					}

					mesGroupeAdapter.notifyDataSetChanged();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/* HELPER */

	private int dpToPx(int dp) {
		// Converts by multiplying by the screen density and rounding, so 5 at density 1.5 gives
		// 7.5, which rounds to 8.
		float density = getActivity().getResources().getDisplayMetrics().density;
		return Math.round((float) dp * density);
	}

	/**
	 * Rebuilds groupMembersList from the "subscribers" array of membersJSONString. An empty string
	 * leaves the list empty, and a parse error keeps only the entries read before it.
	 */
	private void getMembers() {
		groupMembersList.clear();
		if (!TextUtils.isEmpty(membersJSONString)) {
			try {
				JSONObject jsonResponse = new JSONObject(membersJSONString);
				JSONArray jsonArray = jsonResponse.getJSONArray("subscribers");

				for (int i = 0; i < jsonArray.length(); i++) {
					TousLesMembers members = DataParseUtils
							.parseTousLesGroupMember(jsonArray.getJSONObject(i));
					if (members != null) {

						groupMembersList.add(members);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Scans groupMembersList for a case-insensitive user id match. The first match flags the given
	 * member as a friend and returns true; no match leaves the flag unchanged and returns false.
	 */
	private boolean checkIfAlreadyMember(TousLesMembers members) {
		boolean isMember = false;
		for (int i = 0; i < groupMembersList.size(); i++) {
			if (groupMembersList.get(i).getUserId()
					.equalsIgnoreCase(members.getUserId())) {
				members.setFriend(true);
				isMember = true;
				break;
			}
		}
		return isMember;
	}
}
