/*
 * Shows the hunts attached to one group in a pull-to-refresh list and lets the user join a hunt,
 * validate an invitation, enter a hunt or edit it. Once the group arguments are parsed, loadData
 * starts GetLoungesDoInBackground. That task first shows the cached JSON for the group, then the
 * reply of GET v2/groups/{id}, filling tempLoungesList off the UI thread and copying it into
 * loungesList, which AgendaLoungesAdapter draws. Row taps start ValidateInvitationToLounge or
 * AskToJoinLoungeAsyncTask, which edit the tapped MesLounges in place and redraw; preference flags
 * read in onResume decide whether to reload or only redraw. A socket listener, registered in
 * onViewCreated and removed in onDestroyView, copies permission changes for the group into
 * groupObject. Each network task answers 401 by logging in again and retrying, and 503 by opening
 * MaintenanceActivity.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.MembersDialog;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMurFragment;
import fr.elnobex.naturapass.fragments.chasses.CreateChasseFragmentStep1;
import fr.elnobex.naturapass.fragments.chasses.EditChasseMainFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupAgendaFragment extends BaseFragment {

	/**
	 * Tag passed to Logger.e by the background tasks when they catch an exception.
	 */
	private final String TAG = GroupAgendaFragment.class.getName();
	private View rootView;
	private PullToRefreshListView pull_to_refresh_lounges_lv;
	private FloatingActionButton btn_add_new_chasse;
	/**
	 * Rows drawn by AgendaLoungesAdapter; only showDetails fills it, on the UI thread, so getCount
	 * and getView always read a list that is not being rebuilt by a background parse.
	 */
	private ArrayList<MesLounges> loungesList = new ArrayList<MesLounges>();
	/**
	 * Parse buffer for GetLoungesDoInBackground: parseData replaces it with a fresh list on the
	 * worker thread, and showDetails then appends its contents to loungesList.
	 */
	private ArrayList<MesLounges> tempLoungesList = new ArrayList<MesLounges>();
	/**
	 * Subscribers of one hunt, cleared in GetMembersDoInBackground.onPreExecute and refilled from
	 * the "subscribers" array of the server reply.
	 */
	private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();
	private TextView tv_no_data;
	private AgendaLoungesAdapter loungesAdapter;
	private ListView lounges_listView;
	/**
	 * Read from the "isAdmin" argument; it is forwarded to every child screen opened from here,
	 * and while true the socket listener ignores permission changes.
	 */
	private boolean isAdmin = false;
	private int selectedPosition = -1;
	private String currentUserId = "";
	/**
	 * Name of the file that holds the last server reply for this group; it stays empty until the
	 * group arguments have been parsed and groupID is known.
	 */
	private String mCacheFileName = "";
	private DisplayImageOptions options, avatarOptions;
	private Socket mSocket;
	/**
	 * True only when initSocketIO had to create its own socket, so destroySocketIO disconnects
	 * that one and leaves a socket owned by the activity connected.
	 */
	private boolean isNeedToReleaseSocket = false;
	/**
	 * Kept after onCreateOptionsMenu so the socket listener can show or hide the group chat entry
	 * later, without rebuilding the menu.
	 */
	private MenuItem menu_chat_group;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Asks the activity to rebuild its options menu so onCreateOptionsMenu runs for this
		// fragment and applies its own item visibility.
		getActivity().supportInvalidateOptionsMenu();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The stored group id is cleared whenever this view is built; the add button,
		// enterMurChasse and editChasse write it again just before they open a hunt screen.
		PreferenceUtils.remove("group_id", mActivity);

		rootView = inflater.inflate(R.layout.group_agenda_layout, container, false);
		pull_to_refresh_lounges_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
		lounges_listView = pull_to_refresh_lounges_lv.getRefreshableView();
		tv_no_data = (TextView) rootView.findViewById(R.id.no_data);
		pull_to_refresh_lounges_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		btn_add_new_chasse = (FloatingActionButton) rootView.findViewById(R.id.btn_add_new_chasse);


		currentUserId = PreferenceManager.getUserId(getActivity());

		// Hunt photos are drawn in a circle with a 90 radius, show the same placeholder while
		// loading, on an empty URI and on failure, and are decoded subsampled in RGB_565 to save
		// memory.
		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(90))
				.showImageOnLoading(R.drawable.empty_circle_placeholder)
				.showImageForEmptyUri(R.drawable.empty_circle_placeholder)
				.showImageOnFail(R.drawable.empty_circle_placeholder)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();


		// Avatar image options
		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_circle)
				.showImageForEmptyUri(R.drawable.avatar_circle)
				.showImageOnFail(R.drawable.avatar_circle)
				.cacheInMemory(true)
				.displayer(new RoundedBitmapDisplayer(90))
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();


		loungesAdapter = new AgendaLoungesAdapter(mActivity);
		lounges_listView.setAdapter(loungesAdapter);


		// A pull always runs a first load (true), so showDetails clears loungesList and replaces
		// it rather than appending to it; without a network only the alert is shown and nothing is
		// fetched.
		pull_to_refresh_lounges_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (InternetConnection.isConnected(mActivity)) {
					new GetLoungesDoInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					showAlert(R.string.network_error, false);
				}


			}
		});

		// The fragment instance survives configuration changes, so loungesList, groupID and
		// groupObject are kept rather than rebuilt.
		setRetainInstance(true);

		btn_add_new_chasse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The new hunt screen is added over content_frame with a back stack entry, so Back
				// returns to this agenda; the group id goes through preferences and only the
				// origin FROM_GROUP goes in the arguments.
				PreferenceUtils.saveInt("group_id", groupID, mActivity);

				Bundle args = new Bundle();
				args.putInt("from", NPConstants.FROM_GROUP);

				FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
				CreateChasseFragmentStep1 createChasseFragment = new CreateChasseFragmentStep1();
				createChasseFragment.setArguments(args);
				fragmentTransaction.add(R.id.content_frame, createChasseFragment, "CreateChasseFragmentStep1");
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		});

		// loadData runs only from the onCompleted callback, after groupObject, groupID and
		// mCacheFileName are set, because GetLoungesDoInBackground builds both its URL and its
		// cache path from them. Without arguments, or when parsing fails, nothing is loaded here.
		if (getArguments() != null) {
			isAdmin = getArguments().getBoolean("isAdmin");
			parseArguments(1, new GetObjectListener() {

				@Override
				public void onFailed(String message) {
				}

				@Override
				public void onCompleted(String content) {
					// A null content leaves groupObject as it was, so groupID and the cache name
					// are only updated when a group object is available.
					if (content != null) parseObject(1, content);
					if (groupObject != null) {
						groupID = groupObject.getGroupID();
						mCacheFileName = getString(R.string.group_agenda_cache_file, groupID);
					}

					loadData();
				}
			});
		}

		setupViews(rootView, true);
		handleInsideGroupHeaderBar(rootView);

		setActiveInsideGroupBar(4);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The socket listener touches rootView, so it is registered only once the view exists, and
		// onDestroyView removes it again.
		initSocketIO();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Paired with initSocketIO so no event reaches the listener after the view has been
		// destroyed.
		destroySocketIO();
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.d(getClass().getName(), "call onResume");
		mActivity.getSupportActionBar().show();
		mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);

		// Only one branch runs per resume, and each resets its flag so its action happens once. A
		// participation change or a newly created hunt changes the list itself and triggers a full
		// reload; the other three flags only redraw the rows from the MesLounges objects already
		// held.
		if (PreferenceManager.isParticipated(mActivity) || PreferenceManager.isLoungeCreated(mActivity)) {
			// Both flags are cleared here and again inside loadData, so a second resume does not
			// reload a second time.
			PreferenceManager.setParticipated(false, mActivity);
			refreshView();
			PreferenceManager.setLoungeCreated(false, mActivity);
		} else if (PreferenceManager.isSubscriberParticipationUpdated(mActivity)) {
			PreferenceManager.setSubscriberParticipationUpdated(false, mActivity);
			updateView();
		} else if (PreferenceManager.isLoungeUpdated(mActivity)) {
			PreferenceManager.setLoungeUpdated(false, mActivity);
			updateView();
		} else if (PreferenceManager.isUpdateLoungeInfo(mActivity)) {
			PreferenceManager.setUpdateLoungeInfo(false, mActivity);
			updateView();
		}
	}

	/**
	 * Redraws the current rows without any network call; the null check covers a call made before
	 * onCreateView has built the adapter.
	 */
	public void updateView() {
		if (loungesAdapter != null) {
			loungesAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Converts density-independent pixels to screen pixels and rounds to the nearest pixel, for
	 * example 16 dp at density 2.0 gives 32 px and 3 dp at density 1.5 gives 4.5, rounded to 5.
	 */
	private int dpToPx(int dp) {
		float density = mActivity.getResources().getDisplayMetrics().density;
		return Math.round((float)dp * density);
	}

	public void refreshView() {

		loadData();
	}

	/**
	 * Being offline only shows a toast: the task still starts, and its onPreExecute turns off the
	 * server request, so only the cached hunts appear.
	 */
	private void loadData() {

		if (!InternetConnection.isConnected(mActivity)) {
			showToastNoNetwork();
		}

		PreferenceManager.setParticipated(false, mActivity);
		PreferenceManager.setLoungeCreated(false, mActivity);
		// Always a first load, so the cache is read first and the server reply then replaces the
		// rows and rewrites the cache.
		new GetLoungesDoInBackground(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void showMurTab() {
		// When a wall fragment is already in the manager, this goes back to it through onBackPress
		// instead of stacking a second copy under the same tag.
		GroupMurFragment fragment = (GroupMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMurFragment");
		if (fragment != null) {
			onBackPress();
		} else {
			Bundle args = new Bundle();
			args.putInt("groupID", groupID);
			args.putString("from", "GroupChatFragment");
			args.putBoolean("isAdmin", isAdmin);
			args.putParcelable("groupObject", groupObject);

			FragmentTransaction fTranscation = getActivity().getSupportFragmentManager().beginTransaction();
			GroupMurFragment agendaFragment = new GroupMurFragment();
			agendaFragment.setArguments(args);
			fTranscation.add(R.id.content_frame, agendaFragment, "GroupMurFragment");
			fTranscation.addToBackStack("GroupMurFragment");
			fTranscation.commit();
		}
	}

	/**
	 * Goes back once, then releases the map held by an earlier GroupMapFragment before adding a
	 * new one under the same tag, so two instances never share one map.
	 */
	@Override
	protected void showCarteTab() {
		onBackPress();

		Bundle args = new Bundle();
		args.putInt("groupID", groupID);
		args.putString("from", "GroupSettings");
		args.putParcelable("groupObject", groupObject);
		args.putBoolean("isAdmin", isAdmin);


		GroupMapFragment fragment = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag("GroupMapFragment");
		if (fragment != null) {
			fragment.clearMapInstance();
		}

		FragmentTransaction fTranscation = mActivity.getSupportFragmentManager().beginTransaction();
		GroupMapFragment mapFragment = new GroupMapFragment();
		mapFragment.setArguments(args);
		fTranscation.add(R.id.content_frame, mapFragment, "GroupMapFragment");
		fTranscation.addToBackStack(null);
		fTranscation.commit();
	}


	@Override
	protected void showInsideGroupSetting() {
		onBackPress();
		Bundle args = new Bundle();
		args.putInt("groupID", groupID);
		args.putString("from", "GroupAgendaFragment");
		args.putParcelable("groupObject", groupObject);
		args.putBoolean("isAdmin", isAdmin);
		// The group count held by the base fragment is forwarded to the members screen under the
		// key "TotalGroup".
		args.putInt("TotalGroup", TotalMyGroup);


		GroupMembersManagement settingFragment = new GroupMembersManagement();
		settingFragment.setArguments(args);
		FragmentTransaction fTranscation = mActivity.getSupportFragmentManager().beginTransaction();
		fTranscation.add(R.id.content_frame, settingFragment, "GroupMembersManagement");
		fTranscation.addToBackStack(null);
		fTranscation.commit();
	}

	/**
	 * The coordinates are wrapped in a Publications object because ViewMapFragment.createInstance
	 * takes one; the latitude and longitude strings are passed on unchanged and the map slides in
	 * over the list.
	 */
	private void openOnMap(String lati, String longi) {
		FragmentTransaction fTranscation = mActivity.getSupportFragmentManager().beginTransaction();
		fTranscation.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);

		Publications mPublications = new Publications();
		mPublications.setLati(lati);
		mPublications.setLongi(longi);
		ViewMapFragment map = ViewMapFragment.createInstance(mPublications, NPConstants.FROM_GROUP);
		fTranscation.addToBackStack(null);
		fTranscation.add(R.id.content_frame, map, "ViewMapFragment").commit();
	}

	/**
	 * Opens the wall of the tapped hunt; its admin flag comes from the hunt's own subscriber
	 * access, not from the group's isAdmin, so a group admin who is an ordinary hunt member opens
	 * it as non-admin.
	 */
	protected void enterMurChasse(MesLounges lounges) {
		PreferenceUtils.saveInt("group_id", groupID, mActivity);

		Bundle args = new Bundle();
		args.putInt("chasseID", lounges.getLoungeId());
		args.putString("from", "MesChasse");
		args.putBoolean("isAdmin", (lounges.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) ? true : false);
		args.putParcelable("chasseObject", lounges);

		FragmentTransaction fTranscation = mActivity.getSupportFragmentManager().beginTransaction();
		ChasseMurFragment agendaFragment = new ChasseMurFragment();
		agendaFragment.setArguments(args);
		fTranscation.add(R.id.content_frame, agendaFragment, "ChasseMurFragment");
		fTranscation.addToBackStack("ChasseMurFragment");
		fTranscation.commit();
	}

	protected void editChasse(MesLounges lounges) {
		// Reads the id from groupObject rather than the groupID field, so groupObject must already
		// be set when the admin edit area of a row is tapped.
		PreferenceUtils.saveInt("group_id", groupObject.getGroupID(), mActivity);

		Bundle args = new Bundle();
		args.putInt("chasseID", lounges.getLoungeId());
		args.putInt("from", NPConstants.FROM_GROUP_EDIT);
		args.putBoolean("isAdmin", (lounges.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) ? true : false);
		args.putParcelable("chasseObject", lounges);

		FragmentTransaction fTranscation = mActivity.getSupportFragmentManager().beginTransaction();
		EditChasseMainFragment agendaFragment = new EditChasseMainFragment();
		agendaFragment.setArguments(args);
		fTranscation.add(R.id.content_frame, agendaFragment, "EditChasseMainFragment");
		fTranscation.addToBackStack("EditChasseMainFragment");
		fTranscation.commit();
	}


	@Override
	protected void showGroupChat() {
		// The base behaviour runs first, then the screen goes back once and opens a
		// GalleryFragment for the group, tagged and stacked as "GalleryFragment".
		super.showGroupChat();

		onBackPress();
		Bundle args = new Bundle();
		args.putInt("groupID", groupID);
		args.putString("from", "GroupMur");
		args.putParcelable("groupObject", groupObject);
		args.putBoolean("isAdmin", isAdmin);

		FragmentTransaction fTranscation = mActivity.getSupportFragmentManager().beginTransaction();
		GalleryFragment murFragment = new GalleryFragment();
		murFragment.setArguments(args);
		fTranscation.add(R.id.content_frame, murFragment, "GalleryFragment");
		fTranscation.addToBackStack("GalleryFragment");
		fTranscation.commit();
	}

	/**
	 * Reuses the socket the activity already holds; only when it has none is a socket built from
	 * the chat base URL and marked as owned. A malformed URL leaves mSocket null, and the method
	 * then returns without registering anything.
	 */
	private void initSocketIO() {
		mSocket = mActivity.getSocketIO();
		if (mSocket == null) {
			try {
				mSocket = IO.socket(BaseWebService.getBaseChatUrl());
				isNeedToReleaseSocket = true;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		if (mSocket == null) return;

		mSocket.on("npevent-group:change-allow", onGroupChangedEvent);
	}

	/**
	 * Clean up Socket IO.
	 */
	private void destroySocketIO() {
		// Nothing was registered when initSocketIO could not get a socket, so there is nothing to
		// remove.
		if (mSocket == null) return;

		if (isNeedToReleaseSocket) {
			mSocket.disconnect();
		}

		// The listener is removed whoever owns the socket, since a shared activity socket keeps
		// emitting after this view is gone.
		mSocket.off("npevent-group:change-allow", onGroupChangedEvent);
	}

	/**
	 * Runs on the socket's thread. The payload must be a JSONObject holding all five integer keys;
	 * getInt throws when one is missing, and the catch below swallows it before groupObject is
	 * touched, so a partial payload changes nothing.
	 */
	private Emitter.Listener onGroupChangedEvent = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			try {
				final Object map = args[0];
				Log.i("npevent-group:change ", map.toString());
				if (!(map instanceof JSONObject)) return;

				JSONObject jsonObject = (JSONObject) map;
				final int group_id = jsonObject.getInt("id");
				// The payload keys differ from the setter names: "allow_add" feeds setAllowAdd,
				// "allow_show" feeds setAllowshow, "allow_add_chat" feeds setAllowAddChat and
				// "allow_show_chat" feeds setAllowshowChat.
				final int allow_add_gallery = jsonObject.getInt("allow_add");
				final int allow_show_chat = jsonObject.getInt("allow_show_chat");
				final int allow_show_gallery = jsonObject.getInt("allow_show");
				final int allow_add_chat = jsonObject.getInt("allow_add_chat");

				// Only non-admin members of this group apply the new permissions
				if (group_id != groupID) return;
				if (isAdmin) return;

				// Example: with groupID 12 and a non-admin user, a payload with id 12 and
				// allow_show_chat 0 stores 0 here, and the UI step below then hides the group chat
				// entry.
				groupObject.setAllowAdd(allow_add_gallery);
				groupObject.setAllowAddChat(allow_add_chat);
				groupObject.setAllowshow(allow_show_gallery);
				groupObject.setAllowshowChat(allow_show_chat);

				// Views may only be changed on the UI thread, so the header bar and menu refresh
				// are posted there.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// The header bar is rebuilt so that it reflects the permissions just
						// stored in groupObject.
						handleInsideGroupHeaderBar(rootView);

						if (menu_chat_group != null) {
							if (allow_show_chat == 1 || isAdmin) {
								menu_chat_group.setVisible(true);
							} else {
								menu_chat_group.setVisible(false);
							}
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu items come from the activity; each lookup is null-checked, so this fragment
		// only changes the visibility of items that are present.
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem menuItem = menu.findItem(R.id.menu_setting);
		if (menuItem != null) menuItem.setVisible(true);

		menuItem = menu.findItem(R.id.menu_chat);
		if (menuItem != null) menuItem.setVisible(false);

		// The group chat entry is shown when groupObject reports admin (1) or chat visibility (1);
		// it stays hidden while groupObject is still null, before the arguments are parsed.
		menu_chat_group = menu.findItem(R.id.menu_chat_group);
		if (menu_chat_group != null) {
			if (groupObject != null) {
				if (groupObject.getIsAdmin() == 1 || groupObject.getAllowshowChat() == 1) {
					menu_chat_group.setVisible(true);
				} else {
					menu_chat_group.setVisible(false);
				}
			} else {
				menu_chat_group.setVisible(false);
			}
		}

		// The entry uses a custom action view, so the tap is caught on that layout rather than
		// through onOptionsItemSelected; it opens GroupChatFragment for this group with a back
		// stack entry.
		LinearLayout linearLayout = (LinearLayout) MenuItemCompat.getActionView(menu_chat_group);
		if (linearLayout != null) {
			linearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Bundle bundle = new Bundle();
					FragmentTransaction ftransactionGroupChat = mActivity.getSupportFragmentManager().beginTransaction();
					bundle.putInt("groupID", groupID);
					bundle.putString("from", "GroupMur");
					bundle.putParcelable("groupObject", groupObject);
					bundle.putBoolean("isAdmin", isAdmin);
					GroupChatFragment chatFragment = new GroupChatFragment();
					chatFragment.setArguments(bundle);
					ftransactionGroupChat.add(R.id.content_frame, chatFragment, "GroupChatFragment");
					ftransactionGroupChat.addToBackStack("GroupChatFragment");
					ftransactionGroupChat.commit();
				}
			});
		}
	}

	/**
	 * Accepts a pending invitation to a hunt with a PUT to lounges/{hunt}/users/{current user}/
	 * followed by the join path. On success the row is redrawn with subscriber access 2, and the
	 * created flag makes the next onResume reload the list.
	 */
	@SuppressWarnings("deprecation")
	private class ValidateInvitationToLounge extends AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private JSONObject jsonObj;
		private MesLounges lounges;
		private Intent intent;
		private WebResponse response1;

		public ValidateInvitationToLounge(MesLounges lounges) {
			this.lounges = lounges;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// The starting code 400 means runPostExecute changes nothing when the request is never
			// made, for example when building the URL throws.
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The UI is only touched when the fragment is still attached; a reply that arrives
			// after the user has left is dropped.
			if (isAdded()) {
				showProgressDialog(false);
				runPostExecute();
			}
		}

		public void getWebserviceDetails() {
			try {

				String URL = getString(R.string.lounges_url) + "/" + lounges.getLoungeId() + "/" + getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity) + "/"
						+ getString(R.string.join_url1);
				response = BaseWebService.getInstance().put(URL, null);

				switch (response.code) {
					case 200:

						break;
					case 401:
						// Session expired. Without saved credentials the session is cleared and
						// the user is logged out on the UI thread. With saved credentials the task
						// logs in again (Facebook id or email and password), saves the profile and
						// calls itself again to repeat the original request; that second pass
						// overwrites response, and runPostExecute reads the new value.
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
							return;
						}

						if (PreferenceManager.isFBLogin(mActivity)) {
							// For Facebook User
							String reqURL1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

							response1 = BaseWebService.getInstance().getWithoutSession(reqURL1);

						} else {
							// For Simple Login User
							String reqURL1 = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
									+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);

							response1 = BaseWebService.getInstance().getWithoutSession(reqURL1);
						}

						// A 503 from the login request closes this activity and starts
						// MaintenanceActivity in a fresh task, which clears the back stack.
						if (response1.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							return;
						} else {
							if (response1.code == 200) {
								if (!TextUtils.isEmpty(response1.content)) {

									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									// The retry runs on the same worker thread; a login reply with
									// an empty body ends here without a retry, and the outcome
									// stays the 401.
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

					// Same maintenance switch as above, when the join request itself answers 503.
					case 503:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					default:
						// Any other status shows the server's body as a toast.
						showToast(response.content);
						break;
				}

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		/**
		 * Only a 200 changes the hunt; the adapter then redraws the row from the updated
		 * subscriber access.
		 */
		private void runPostExecute() {
			if (response.code == 200) {
				lounges.setSubscriberAccess(2);
				loungesAdapter.notifyDataSetChanged();
				PreferenceManager.setLoungeCreated(true, mActivity);
			}
		}
	}

	/**
	 * Asks to join a hunt with a POST to lounges/{current user}/ followed by the join path and the
	 * hunt id; the 401 and 503 handling matches ValidateInvitationToLounge.
	 */
	@SuppressWarnings("deprecation")
	public class AskToJoinLoungeAsyncTask extends AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private JSONObject jsonObj;
		private MesLounges lounges;
		private Intent intent;
		private WebResponse response1;

		public AskToJoinLoungeAsyncTask(MesLounges lounges) {
			this.lounges = lounges;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The result is applied before the progress dialog is hidden, so the alert shown in
			// runPostExecute appears while the dialog is being dismissed.
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			try {

				String URL = getString(R.string.lounges_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url) + "/"
						+ lounges.getLoungeId();
				response = BaseWebService.getInstance().post(URL, null);

				switch (response.code) {
					case 200:
						break;
					case 401:
						// Same session recovery as in ValidateInvitationToLounge: log out when no
						// login is saved, otherwise log in again and repeat this request.
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
							return;
						}

						if (PreferenceManager.isFBLogin(mActivity)) {
							// For Facebook User
							String reqURL1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

							response1 = BaseWebService.getInstance().getWithoutSession(reqURL1);

						} else {
							// For Simple Login User
							String reqURL1 = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
									+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);

							response1 = BaseWebService.getInstance().getWithoutSession(reqURL1);
						}

						if (response1.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							return;
						} else {
							if (response1.code == 200) {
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
								showToast(response1.content);
							}
						}
						break;

					case 503:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					default:
						showToast(response.content);
						break;
				}

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		/**
		 * The new state depends on the hunt's access level. Example: a semi-private hunt (access
		 * 1) the user was not connected to gets subscriber access 1 and the pending notice, with
		 * no reload flag. A public hunt (access 2) gets subscriber access 2, the joined alert
		 * naming the hunt, and the created flag so the next onResume reloads.
		 */
		public void runPostExecute() {
			try {
				if (response.code == 200) {
					// Both branches mark the hunt as connected, so after redraw the row leaves the
					// "false" tag and a second tap does not post again.
					if (!lounges.isConnected() && lounges.getAccess() == 1) {
						lounges.setSubscriberAccess(1);
						lounges.setConnected(true);
					} else {
						lounges.setSubscriberAccess(2);
						lounges.setConnected(true);
					}
					loungesAdapter.notifyDataSetChanged();
					if (lounges.getAccess() == 1) {
						CommonMethods.showAlertMessage(mActivity, R.string.join_alert_semi_prive_title, R.string.join_alert_semi_prive, false);
					} else {
						CommonMethods.showAlertMessage(mActivity, getString(R.string.joined_alert_title),
								getString(R.string.joined_alert_text, new Object[] { lounges.getLoungeName() }), false);
						PreferenceManager.setLoungeCreated(true, mActivity);
					}

				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}

		}
	}


	// Loads the group's hunts, first from the cache file, then from the server
	@SuppressWarnings("deprecation")
	private class GetLoungesDoInBackground extends AsyncTask<Void, Void, Void> {
		/**
		 * isLoadFromServer is decided once, on the UI thread, before the worker starts; offline
		 * runs stop after the cache step.
		 */
		private WebResponse response, response1;
		private Intent intent;
		private boolean isFirstLoad;
		private boolean isLoadFromServer = true;

		public GetLoungesDoInBackground(boolean isFirstLoad) {
			this.isFirstLoad = isFirstLoad;
		}

		@Override
		protected void onPreExecute() {
			// Only a first load shows the progress dialog and hides the empty message; a later
			// load keeps the current rows visible while it works.
			if (isFirstLoad) {
				showProgressDialog(true);
				tv_no_data.setVisibility(View.GONE);
			}

			if (!(InternetConnection.isConnected(mActivity))) isLoadFromServer = false;

			// The buffer is emptied before a new load so that rows from an earlier run are not
			// added again by showDetails.
			if (tempLoungesList.size() != 0) {
				tempLoungesList.clear();
			}
			response = new WebResponse();
			// The starting code 400 marks that no reply has been read yet.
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
		 * Shows the cached rows as soon as they are parsed; the dialog is hidden only when the
		 * cache gave at least one hunt, so an empty cache keeps it up until the server answers.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			if (isAdded()) {
				showDetails();

				if (loungesList.size() > 0) {
					showProgressDialog(false);
				}
			}
		}

		public void getWebserviceDetails() {
			try {

				// The cache is read only on a first load, and a non-empty file is treated as a 200
				// reply. A file that is not valid JSON makes parseData throw, which jumps to the
				// catch below and skips the server request.
				if (isFirstLoad) {
					response.content = loadCommonJsonFile(mCacheFileName);
					if (!TextUtils.isEmpty(response.content)) {
						response.code = 200;
						parseData();
						publishProgress();
					}
				}

				// Offline, the cached rows are all the user gets; onPostExecute shows them again
				// from tempLoungesList.
				if (!isLoadFromServer) return;

				String URL = "v2/groups/" + groupID;
				// The cache step's response is replaced here, so the switch below only sees the
				// server's status.
				response = BaseWebService.getInstance().get(URL);

				switch (response.code) {
					case 200:
						if (!TextUtils.isEmpty(response.content)) {
							// parseData replaces tempLoungesList, so the cached rows are dropped
							// and onPostExecute shows only the server's hunts. When the server
							// fails, the buffer still holds the cached hunts: a cache of 3 hunts
							// with a 500 reply shows the same 3 rows again.
							parseData();
							if (isLoadFromServer && isFirstLoad) {
								// Only a successful non-empty reply is written, so a failed
								// request never overwrites a good cache.
								writeCommonJsonfile(mCacheFileName, response.content);
							}
						}
						break;
					case 401:
						// Same session recovery as in ValidateInvitationToLounge; after a
						// successful login the nested call repeats the cache read and the request.
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
							return;
						}

						if (PreferenceManager.isFBLogin(mActivity)) {
							// For Facebook User
							String reqURL1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

							response1 = BaseWebService.getInstance().getWithoutSession(reqURL1);

						} else {
							// For Simple Login User
							String reqURL1 = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
									+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);

							response1 = BaseWebService.getInstance().getWithoutSession(reqURL1);
						}

						if (response1.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							return;
						} else {
							if (response1.code == 200) {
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
								showToast(response1.content);
							}
						}
						break;

					// A status of 1000 shows the response body as a toast and leaves the list
					// unchanged.
					case 1000:
						showToast(response.content);
						break;
					case 503:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					default:

						break;
				}

			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}

		}

		/**
		 * The reply must be an object with "group" holding a "hunts" array. A missing key leaves
		 * an empty list, which a first load shows as the empty message. Entries for which
		 * DataParseUtils.parseLounges returns null are skipped, so the row count can be below the
		 * array length.
		 */
		private void parseData() throws JSONException {
			tempLoungesList = new ArrayList<MesLounges>();
			JSONObject jsonObj = new JSONObject(response.content);
			if (jsonObj.has("group")) {
				jsonObj = jsonObj.getJSONObject("group");
				if (jsonObj.has("hunts")) {
					JSONArray jsonArray = jsonObj.getJSONArray("hunts");
					for (int i = 0; i < jsonArray.length(); i++) {
						MesLounges lounges = DataParseUtils.parseLounges(jsonArray.getJSONObject(i));
						if (lounges != null) {
							tempLoungesList.add(lounges);
						}
					}
				}
			}
		}

		/**
		 * On a first load loungesList is cleared first, so the cache pass and the server pass each
		 * replace the rows instead of stacking them: 3 cached hunts, then 4 from the server, end
		 * as 4 rows. An empty first load shows the empty message and hides the list.
		 */
		public void showDetails() {
			if (isFirstLoad) loungesList.clear();

			if (tempLoungesList != null && tempLoungesList.size() > 0) {
				tv_no_data.setVisibility(View.GONE);
				pull_to_refresh_lounges_lv.setVisibility(View.VISIBLE);
				loungesList.addAll(tempLoungesList);
				loungesAdapter.notifyDataSetChanged();
				// A first load jumps back to the top of the list.
				if (isFirstLoad) lounges_listView.setSelectionAfterHeaderView();
			} else if (isFirstLoad) {
				tv_no_data.setVisibility(View.VISIBLE);
				pull_to_refresh_lounges_lv.setVisibility(View.GONE);
				loungesAdapter.notifyDataSetChanged();
			}
			// Runs on every path, so the pull-to-refresh indicator always stops even when nothing
			// was loaded.
			pull_to_refresh_lounges_lv.onRefreshComplete();

		}
	}

	/**
	 * Draws loungesList. Rows are recycled, so getView resets the layouts whose visibility depends
	 * on the hunt before it sets them; the text tag on rejoin_tv and access_agenda_tv records
	 * which action a tap should take.
	 */
	public class AgendaLoungesAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;

		public AgendaLoungesAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return loungesList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the MesLounges; callers that need the hunt must
			// index loungesList.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A new row is inflated only when there is no recycled view; its child views and
			// typefaces are set once and the holder is stored as the tag for later reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.group_agenda_listitem, null);

				holder = new ViewHolder();
				holder.chassename_tv = (TextView) convertView.findViewById(R.id.chassename_tv);
				holder.share_tv = (TextView) convertView.findViewById(R.id.share_tv);
				holder.members_tv = (TextView) convertView.findViewById(R.id.members_tv);
				holder.desc_tv = (TextView) convertView.findViewById(R.id.desc_tv);

				holder.meet_date_title_tv = (TextView) convertView.findViewById(R.id.meet_date_title_tv);
				holder.fin_date_title_tv = (TextView) convertView.findViewById(R.id.fin_date_title_tv);
				holder.location_title_tv = (TextView) convertView.findViewById(R.id.location_title_tv);

				holder.meet_date_tv = (TextView) convertView.findViewById(R.id.meet_date_tv);
				holder.fin_date_tv = (TextView) convertView.findViewById(R.id.fin_date_tv);
				holder.map_tv = (TextView) convertView.findViewById(R.id.map_tv);
				holder.map_layout = (LinearLayout) convertView.findViewById(R.id.map_layout);
				holder.participant_tv = (TextView) convertView.findViewById(R.id.participant_tv);
				holder.access_agenda_tv = (TextView) convertView.findViewById(R.id.access_agenda_tv);
				holder.profile_image = (ImageView) convertView.findViewById(R.id.profile_image);
				holder.img_participate = (ImageView) convertView.findViewById(R.id.img_participate);

				holder.access_layout = (LinearLayout) convertView.findViewById(R.id.access_layout);

				holder.join_lounge_layout = (RelativeLayout) convertView.findViewById(R.id.join_lounge_layout);
				holder.admin_lounge_layout = (RelativeLayout) convertView.findViewById(R.id.admin_lounge_layout);
				holder.access_lounge_layout = (RelativeLayout) convertView.findViewById(R.id.access_lounge_layout);

				holder.join_layout = (LinearLayout) convertView.findViewById(R.id.join_layout);
				holder.map_layout = (LinearLayout) convertView.findViewById(R.id.map_layout);

				holder.rejoin_tv = (TextView) convertView.findViewById(R.id.rejoin_tv);

				holder.chassename_tv.setTypeface(roboto_bold);
				holder.meet_date_title_tv.setTypeface(roboto_regular);
				holder.fin_date_title_tv.setTypeface(roboto_regular);
				holder.location_title_tv.setTypeface(roboto_regular);
				holder.map_tv.setTypeface(roboto_regular);
				holder.share_tv.setTypeface(roboto_light);
				holder.members_tv.setTypeface(roboto_light);
				holder.desc_tv.setTypeface(roboto_regular);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final MesLounges lounges = loungesList.get(position);
			final String loungeName = lounges.getLoungeName();
			final String desc = lounges.getDescription();
			final String photo = lounges.getPhoto();

			// Reset for a recycled row: the join area is shown and the admin areas hidden, and
			// only the admin branch below reverses this.
			holder.join_layout.setVisibility(View.VISIBLE);
			holder.access_layout.setVisibility(View.GONE);
			holder.admin_lounge_layout.setVisibility(View.GONE);

			holder.join_lounge_layout.setSelected(true);
			holder.admin_lounge_layout.setSelected(true);
			holder.access_lounge_layout.setSelected(true);

			// Maps the user's standing to the button and its tag. Invited gives "post lounge" (a
			// confirm dialog, then validation); asked to join gives a grey button with "no
			// action"; normal member gives "true" (enter the wall); admin shows the access and
			// admin areas with the access tag "true". Not connected gives "false", which asks to
			// join.
			if (lounges.isConnected()) {
				if (lounges.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {
					holder.rejoin_tv.setText(getString(R.string.tous_access_0_text));
					holder.rejoin_tv.setTag("post lounge");
				} else if (lounges.getSubscriberAccess() == MesGroupItem.ASKED_TO_JOIN) {
					holder.join_lounge_layout.setBackgroundResource(R.drawable.round_group_gray_button);
					holder.rejoin_tv.setText(getString(R.string.tous_access_1_text));
					holder.rejoin_tv.setTag("no action");
				} else if (lounges.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS) {
					holder.rejoin_tv.setText(getString(R.string.joined));
					holder.rejoin_tv.setTag("true");
				} else if (lounges.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {
					holder.access_agenda_tv.setText(getString(R.string.joined));
					holder.access_agenda_tv.setTag("true");

					holder.access_layout.setVisibility(View.VISIBLE);
					holder.admin_lounge_layout.setVisibility(View.VISIBLE);
					holder.join_layout.setVisibility(View.GONE);
				}
			} else {
				holder.rejoin_tv.setText(getString(R.string.rejoindre));
				holder.rejoin_tv.setTag("false");
			}

			// A name equal to the text "null" or empty is not written, so the text already in the
			// view is kept in that case.
			if (loungeName != null) {
				if (!loungeName.equals("null") && loungeName.length() > 0) {
					holder.chassename_tv.setText(loungeName);
				}
			} else {
				holder.chassename_tv.setText("");
			}

			if (desc != null) {
				holder.desc_tv.setText(desc);
			} else {
				holder.desc_tv.setText("");
			}

			// The address is shown when present and not "null"; otherwise both coordinates are
			// shown, for example "Lat. 45.1 Long. 5.7"; otherwise the location area is hidden. In
			// both visible cases a tap opens the coordinates on the map.
			if (!(TextUtils.isEmpty(lounges.getMeetingAddress())) && !lounges.getMeetingAddress().equals("null")) {
				holder.map_layout.setVisibility(View.VISIBLE);
				holder.map_tv.setText(lounges.getMeetingAddress());
				holder.map_tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon());
					}
				});
			} else if (!(TextUtils.isEmpty(lounges.getMeetingLon())) && !(TextUtils.isEmpty(lounges.getMeetingLat()))) {
				holder.map_layout.setVisibility(View.VISIBLE);
				holder.map_tv.setText("Lat. " + lounges.getMeetingLat() + " Long. " + lounges.getMeetingLon());
				holder.map_tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon());
					}
				});
			} else {
				holder.map_layout.setVisibility(View.GONE);
			}

			// Access 0, 1 and 2 are labelled private, semi-private and public; any other value
			// leaves the label as it was.
			if (lounges.getAccess() == 0) {
				holder.share_tv.setText(getString(R.string.mes_private));
			} else if (lounges.getAccess() == 1) {
				holder.share_tv.setText(getString(R.string.mes_semi_private));
			} else if (lounges.getAccess() == 2) {
				holder.share_tv.setText(getString(R.string.mes_public));
			}

			// Example: 3 participants give "3 " followed by the plural word, 1 gives the singular
			// word, and 0 or fewer hides the count.
			if (lounges.getNbParticipants() > 1) {
				holder.members_tv.setText(lounges.getNbParticipants() + " " + getString(R.string.participant_plur));

			} else if (lounges.getNbParticipants() == 1) {
				holder.members_tv.setText(lounges.getNbParticipants() + " " + getString(R.string.participant_single));
			} else {
				holder.members_tv.setVisibility(View.GONE);
			}

			// Tapping the count opens the hunt's member list; the filter callback is left empty,
			// so this screen ignores filtering.
			holder.members_tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MembersDialog membersDialog = new MembersDialog(lounges.getLoungeId(), mActivity, new MembersDialog.MemberFilterListener() {
						@Override
						public void isFilterData(boolean isData, String filteredText) {
						}
					}, NPConstants.FROM_CHASSE);
					membersDialog.show();

				}
			});

			// The photo is loaded only for a non-empty path that is not "null", prefixed with the
			// image base URL; otherwise the image view keeps its current content.
			if (!(TextUtils.isEmpty(photo)) && !photo.equals("null")) {
				imageLoader.displayImage(BaseWebService.getBaseImageUrl() + photo, holder.profile_image, options);
			}

			// Both dates are cleared first, so a hunt without a date never shows one left over
			// from a recycled row.
			holder.fin_date_tv.setText("");
			holder.meet_date_tv.setText("");
			try {
				String fdate_str = "";
				String temp = lounges.getEndDate();
				// Each date is parsed with DateUtils.sdf_input and rewritten with sdf_output. A
				// parse failure in the end date jumps to the catch, so the meeting date is then
				// left empty as well.
				if (temp != null && temp.length() != 0 && temp != null && !temp.equals("null")) {
					Date date = DateUtils.sdf_input.parse(temp);
					fdate_str = DateUtils.sdf_output.format(date);
					holder.fin_date_tv.setText(fdate_str);
				}

				String mdate_str = "";
				String temp1 = lounges.getMeetingDate();
				if (temp1 != null && temp1.length() != 0 && temp1 != null && !temp1.equals("null")) {
					Date date = DateUtils.sdf_input.parse(temp1);
					mdate_str = DateUtils.sdf_output.format(date);
					holder.meet_date_tv.setText(mdate_str);
				}

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}

			holder.admin_lounge_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editChasse(lounges);
				}
			});

			holder.join_lounge_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The action is chosen from the tag set above; without a network only the
					// toast appears. The "no action" tag matches no branch, so a pending request
					// does nothing on tap.
					if (InternetConnection.isConnected(mActivity)) {
						if (holder.rejoin_tv.getTag().equals("true")) {
							enterMurChasse(lounges);
						} else if (holder.rejoin_tv.getTag().equals("post lounge")) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
							alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
							alertDialogBuilder.setMessage(getString(R.string.a_valider_alert_text, lounges.getLoungeName()));
							// The validation starts only after the user confirms and is online at
							// that moment; "no" just closes the dialog.
							alertDialogBuilder.setCancelable(true).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {

									if (InternetConnection.isConnected(mActivity)) {
										new ValidateInvitationToLounge(lounges).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									} else {
										showToastNoNetwork();
									}
								}
							}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							alertDialogBuilder.create().show();
						} else if (holder.rejoin_tv.getTag().equals("false")) {
							new AskToJoinLoungeAsyncTask(lounges).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					} else {
						showToastNoNetwork();
					}
				}
			});

			holder.access_lounge_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The access tag is set to "true" only for admin rows, and only then does a
					// tap open the hunt's wall.
					if (holder.access_agenda_tv.getTag().equals("true")) {
						enterMurChasse(lounges);
					}
				}
			});

			// A participation of 1 shows the participating icon; any other value shows the
			// not-yet-participating icon.
			if (lounges.getSubscriberparticipation() == 1) {
				holder.img_participate.setImageResource(R.drawable.ic_participate);
			} else {
				holder.img_participate.setImageResource(R.drawable.ic_pre_participate);
			}

			return convertView;
		}

		class ViewHolder {
			TextView chassename_tv;
			TextView share_tv;
			TextView members_tv;
			TextView desc_tv;
			TextView meet_date_tv;
			TextView fin_date_tv;
			TextView map_tv;
			TextView participant_tv;
			TextView rejoin_tv;
			TextView access_agenda_tv;
			ImageView profile_image;
			ImageView img_participate;
			TextView meet_date_title_tv;
			TextView fin_date_title_tv;
			TextView location_title_tv;

			RelativeLayout join_lounge_layout, admin_lounge_layout, access_lounge_layout;
			LinearLayout join_layout, access_layout, map_layout;

		}
	}

	/**
	 * Sends a friend request with a POST to users/{id}/ followed by the friendship and ask paths,
	 * with the body {"type":"1"}. On 200 an alert appears, and its OK button marks the member as a
	 * friend and redraws the list; the 401 and 503 handling matches the other tasks.
	 */
	public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private JSONObject jsonObj;
		private String userID;
		private TousLesMembers members;
		private WebResponse response1;
		private Intent intent;
		private JSONObject jsonobj;

		public AddFriendDoInBackground(String userID, TousLesMembers members) {
			this.userID = userID;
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

		public void getWebserviceDetails() {
			try {

				String url = getString(R.string.users_url) + "/" + userID + "/" + getString(R.string.friendship_url) + "/" + getString(R.string.ask_url);
				JSONObject params = new JSONObject();
				params.put("type", "1");
				response = BaseWebService.getInstance().post(url, params.toString());

				switch (response.code) {
					case 200:

						break;
					case 401:
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
							return;
						}

						if (PreferenceManager.isFBLogin(mActivity)) {
							// For Facebook User
							String reqURL1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

							response1 = BaseWebService.getInstance().getWithoutSession(reqURL1);

						} else {
							// For Simple Login User
							String reqURL1 = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
									+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);

							response1 = BaseWebService.getInstance().getWithoutSession(reqURL1);
						}

						if (response1.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							return;
						} else {
							if (response1.code == 200) {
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
								showToast(response1.content);
							}
						}
						break;

					case 503:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					default:
						showToast(response.content);
						break;
				}

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		public void showDetails() {
			try {
				if (response.code == 200) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
					alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
					alertDialogBuilder.setMessage(getResources().getString(R.string.add_friend_alert));
					alertDialogBuilder.setCancelable(true).setPositiveButton(getResources().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The member is marked as a friend only when the user taps OK, not
							// when the server answers.
							members.setFriend(true);
							loungesAdapter.notifyDataSetChanged();
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}

		}
	}

	/**
	 * Loads every subscriber of one hunt from lounges/{hunt}/ followed by the subscribers path and
	 * /friend?all=1 into membersList, then redraws the hunt list on success; the session recovery
	 * matches the other tasks.
	 */
	public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
		private WebResponse response, response1;
		private JSONObject jsonObj, jsonobj;
		private int loungeID;
		private Intent intent;

		public GetMembersDoInBackground(int loungeID) {
			this.loungeID = loungeID;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			// Cleared on the UI thread before the request, so each run starts from an empty list.
			membersList.clear();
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

		public void getWebserviceDetails() {
			try {
				String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.subscribers_url) + "/friend?all=1";
				response = BaseWebService.getInstance().get(url);

				switch (response.code) {
					case 200:
						// The reply must hold a "subscribers" array; a missing key throws and is
						// caught below, leaving membersList empty. Entries that
						// DataParseUtils.parseTousLesMember returns as null are skipped.
						jsonobj = new JSONObject(response.content);
						JSONArray jarr = jsonobj.getJSONArray("subscribers");
						for (int i = 0; i < jarr.length(); i++) {
							TousLesMembers allMemberDetails = DataParseUtils.parseTousLesMember(jarr.getJSONObject(i));
							if (allMemberDetails != null) {
								membersList.add(allMemberDetails);
							}
						}
						break;
					case 401:
						// Same session recovery as in ValidateInvitationToLounge; the nested call
						// adds the subscribers to the list on success.
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
							return;
						}

						if (PreferenceManager.isFBLogin(mActivity)) {
							// For Facebook User
							String reqURL1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
									+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

							response1 = BaseWebService.getInstance().getWithoutSession(reqURL1);

						} else {
							// For Simple Login User
							String reqURL1 = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
									+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);

							response1 = BaseWebService.getInstance().getWithoutSession(reqURL1);
						}

						if (response1.code == 503) {
							mActivity.finish();
							Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							return;
						} else {
							if (response1.code == 200) {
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
								showToast(response1.content);
							}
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
						break;

					default:

						break;
				}

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		public void showDetails() {
			if (response.code == 200) {
				loungesAdapter.notifyDataSetChanged();
			}
		}
	}
}
