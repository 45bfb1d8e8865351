/*
 * Shows the music entries of one album inside a group and lets the user add new ones. The album
 * comes from the fragment arguments, and its id builds both the request paths and the cache file
 * key. GetMusicsDoInBackground first shows a cached copy of the list, then fetches pages of ten
 * from the server. PostAlbumDoInBackground sends a new name and singer and puts the returned entry
 * at the top. Both tasks write into the shared albumItems list, which MusicAdapter reads directly,
 * and the inside-group tab bar swaps in other group fragments.
 */
package fr.elnobex.naturapass.fragments.groups.gallery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.AlbumDetailItem;
import fr.elnobex.naturapass.bean.AlbumItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.groups.GroupAgendaFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMapFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMembersManagement;
import fr.elnobex.naturapass.fragments.groups.GroupMurFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MusicDetailFragment extends BaseFragment {
	private View rootView;
	
	private PullToRefreshListView listView;
	private FloatingActionButton btnCreateAlbum;
	private InputMethodManager imm;
	private MusicAdapter adapter;
	private ArrayList<AlbumDetailItem> albumItems;
	/**
	 * Passed on unchanged to every group fragment opened from the tab bar.
	 */
	private boolean isAdmin = false;
	private String from = "";
	/**
	 * Album read from the arguments; its id is used in every request path and in the cache key, so
	 * a null album makes the loading and posting code throw.
	 */
	private AlbumItem albumItem;
	

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.music_detail_fragment, container, false);
		return rootView;
	}

	/**
	 * Wires the list, the dialog button and the header bar, reads the arguments, then starts the
	 * first load with the progress dialog shown; albumItems must exist before that task runs,
	 * because its callbacks add to it.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		// Both pull directions go through loadData; only the first-load flag differs.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling down reloads from offset 0 and replaces the list, without the blocking
				// progress dialog.
				loadData(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling up asks for the next page, using the current list size as the offset,
				// and appends the result.
				loadData(false);
			}

			public void loadData(boolean isRefresh) {
				if (ConnectivityUtils.isConnected(mActivity)) {
					new GetMusicsDoInBackground(isRefresh, false).execute();
				} else {
					showToastNoNetwork();
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list reports positions one past the data index, so 1 maps to index 0;
				// position 0 is left as 0 rather than becoming -1.
				if(position > 0){
					position = position -1;
				}
				if(albumItems.size() > position){
					AlbumDetailItem tmp = albumItems.get(position);
					// Builds the same text the row displays, for example "Singer - Title", with
					// Java escapes undone and HTML entities decoded, and URI-encodes it as a web
					// search query.
					String search = Html.fromHtml(StringEscapeUtils.unescapeJava(tmp.singer))  +" - "+ Html.fromHtml(StringEscapeUtils.unescapeJava(tmp.name));
					Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "https://www.google.com.vn/search?q="+Uri.encode(search)));
					startActivity( browse );
				}
			}
		});

		btnCreateAlbum = (FloatingActionButton) view.findViewById(R.id.action_create_album);
		btnCreateAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCreateAlbumDialog();
			}
		});

		if (getArguments() != null) {
			isAdmin = getArguments().getBoolean("isAdmin");
			from = getArguments().getString("from");
			albumItem = (AlbumItem) getArguments().getSerializable("album");
			// The listener copies the group id from groupObject once the arguments are parsed; the
			// tab methods below read both groupID and groupObject.
			parseArguments(1, new GetObjectListener() {
				@Override
				public void onCompleted(String content) {
					if (content != null) {
						parseObject(1, content);
					}

					if (groupObject != null) {

						groupID = groupObject.getGroupID();
					}
				}

				@Override
				public void onFailed(String content) {
				}
			});
		}
		
		handleInsideGroupHeaderBar(rootView);
		setActiveInsideGroupBar(3);
		setupViews(rootView, true);
		
		// A fresh list each time the view is created; the first-load task then fills it from the
		// cache and the server.
		albumItems = new ArrayList<AlbumDetailItem>();
		new GetMusicsDoInBackground(true, true).execute();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		mActivity.getSupportActionBar().show();
		mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
		mActivity.showBackButton(true, R.drawable.ic_group_back);
		
	}

	/**
	 * Dialog width is 90% of the screen width, so a 1080 px wide screen gives 972 px.
	 */
	public void showCreateAlbumDialog() {
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int dialogWidth = (int) (metrics.widthPixels * 0.9f);

		DialogPlus dialog = DialogPlus.newDialog(mActivity)
				.setContentHolder(new com.orhanobut.dialogplus.ViewHolder(R.layout.create_music_item_dialog))
				.setContentBackgroundResource(R.drawable.white_layout_bg)
				.setContentWidth(dialogWidth)
				.setGravity(Gravity.CENTER)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(DialogPlus dialog, View v) {
						switch (v.getId()) {
							case R.id.tv_no:
								dialog.dismiss();
								break;

							// Both fields must be non-empty after trimming; otherwise a toast is
							// shown and the dialog stays open. When both are filled, the keyboard
							// is hidden and the dialog closes whether or not a network connection
							// is available.
							case R.id.tv_yes:
								View rootView = dialog.getHolderView();
								EditText etName = (EditText) rootView.findViewById(R.id.et_name);
								EditText etSinger = (EditText) rootView.findViewById(R.id.et_singer);

								String name = etName.getText().toString().trim();
								String singer = etSinger.getText().toString().trim();

								if (TextUtils.isEmpty(name) || TextUtils.isEmpty(singer)) {
									showToast(mActivity.getString(R.string.no_empty_music));
								} else {
									imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
									if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(singer)) {
										if (ConnectivityUtils.isConnected(mActivity)) {
											new PostAlbumDoInBackground(name, singer).execute();
										} else {
											showToastNoNetwork();
										}

										dialog.dismiss();
									}
								}
								break;
						}
					}
				})
				.create();

		View rootView = dialog.getHolderView();
		overrideFonts(rootView, roboto_condensed);
		((TextView) rootView.findViewById(R.id.tv_title)).setTypeface(roboto_bold);
		dialog.show();
	}

	/**
	 * If a Mur fragment is already registered under its class name, this goes back to it instead
	 * of adding a second copy; otherwise it adds a new one with the group data and puts it on the
	 * back stack.
	 */
	@Override
	protected void showMurTab() {
		super.showMurTab();

		GroupMurFragment fragment = (GroupMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag(GroupMurFragment.class.getSimpleName());
		if (fragment == null) {
			Bundle bundle = new Bundle();
			bundle.putInt("groupID", groupID);
			bundle.putString("from", "GroupChatFragment");
			bundle.putBoolean("isAdmin", isAdmin);
			bundle.putParcelable("groupObject", groupObject);

			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			fragment = new GroupMurFragment();
			fragment.setArguments(bundle);

			transaction.add(R.id.content_frame, fragment, GroupMurFragment.class.getSimpleName());
			transaction.addToBackStack(GroupMurFragment.class.getSimpleName());
			transaction.commit();
		} else {
			pressBack();
		}
	}

	/**
	 * Goes back first, then clears any existing map fragment's map instance before adding a new
	 * map fragment, so two fragments never share a map.
	 */
	@Override
	protected void showCarteTab() {
		pressBack();

		Bundle bundle = new Bundle();
		bundle.putInt("groupID", groupID);
		bundle.putString("from", "GroupSettings");
		bundle.putParcelable("groupObject", groupObject);
		bundle.putBoolean("isAdmin", isAdmin);

		GroupMapFragment groupMapFragment = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag(GroupMapFragment.class.getSimpleName());
		if (groupMapFragment != null) {
			groupMapFragment.clearMapInstance();
		}

		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		GroupMapFragment mapFragment = new GroupMapFragment();
		mapFragment.setArguments(bundle);

		transaction.add(R.id.content_frame, mapFragment, GroupMapFragment.class.getSimpleName());
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Opens group member management and also passes TotalMyGroup as "TotalGroup".
	 */
	@Override
	protected void showInsideGroupSetting() {
		pressBack();

		Bundle bundle = new Bundle();
		bundle.putInt("groupID", groupID);
		bundle.putString("from", GroupAgendaFragment.class.getSimpleName());
		bundle.putParcelable("groupObject", groupObject);
		bundle.putBoolean("isAdmin", isAdmin);
		bundle.putInt("TotalGroup", TotalMyGroup);

		GroupMembersManagement fragment = new GroupMembersManagement();
		fragment.setArguments(bundle);

		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content_frame, fragment, GroupMembersManagement.class.getSimpleName());
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	protected void showAgendaTab() {
		pressBack();

		Bundle bundle = new Bundle();
		bundle.putInt("groupID", groupID);
		bundle.putString("from", "GroupMur");
		bundle.putParcelable("groupObject", groupObject);
		bundle.putBoolean("isAdmin", isAdmin);

		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();

		GroupAgendaFragment fragment = new GroupAgendaFragment();
		fragment.setArguments(bundle);

		transaction.add(R.id.content_frame, fragment, GroupAgendaFragment.class.getSimpleName());
		transaction.addToBackStack(GroupAgendaFragment.class.getSimpleName());
		transaction.commit();
	}
	
	/**
	 * Asks the activity to return to the fragment named "GalleryFragment", then runs this
	 * fragment's own back handling. Every tab switch except an existing Mur tab calls this before
	 * adding its fragment.
	 */
	public void pressBack()
	{
		mActivity.returnFragmentByName("GalleryFragment");
		onBackPress();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Puts the menu icon back in place of the group back arrow that onResume set.
		mActivity.showBackButton(false, R.drawable.ic_menu);
	}

	/**
	 * Posts a new music entry to the album and, on HTTP 200, puts the entry returned under "media"
	 * at the top of the list.
	 */
	private class PostAlbumDoInBackground extends AsyncTask<Void, Void, Void> {

		WebResponse response;

		String name;
		String singer;
		
		
		public PostAlbumDoInBackground(String name, String singer) {
			this.name = name;
			this.singer = singer;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true);
			// A fresh response object, so onPostExecute can read a code even if the request throws
			// before a response is assigned.
			response = new WebResponse();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Skipped when the fragment is no longer attached, because the list and activity may
			// be gone.
			if (isAdded()) {
				showProgressDialog(false);
				if (response.code == 200) {
					try {
						JSONObject jsonObject = new JSONObject(response.content);
						if(jsonObject.has("media"))
						{
							AlbumDetailItem tmp = DataParseUtils.parseDataAlbumItem(jsonObject.getJSONObject("media"));
							
							if(tmp !=null)
							{
								// Both branches put the new entry at index 0; on an empty list the
								// plain add does the same.
								if(albumItems.size()==0)
								{
									albumItems.add(tmp);
								}else
								{
									albumItems.add(0, tmp);
								}
								
								
								if (adapter == null) {
									adapter = new MusicAdapter(albumItems);
									listView.setAdapter(adapter);
								} else {
									adapter.refill(albumItems);
								}
								listView.setVisibility(View.VISIBLE);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} 
			}
		}

		/**
		 * Runs on the worker thread. A 503 finishes the activity and starts the maintenance screen
		 * as a new task with the old one cleared. Any code other than 200 or 503 shows the
		 * server's text, or a generic error when that text is empty.
		 */
		public void getWebserviceDetails() {
			try {
				String url = "v2/albums/" + albumItem.id + "/musics";
				JSONObject object = new JSONObject();
				// Name and singer go through encodeEmoji before sending; the list rows undo Java
				// escapes when displaying them.
				object.put("name", EmojiTextUtils.encodeEmoji(name));
				object.put("singer", EmojiTextUtils.encodeEmoji(singer));
				
				response = BaseWebService.getInstance().post(url, object.toString());
				switch (response.code) {
					case 503:
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					case 200:
						break;
					default:
						if (!TextUtils.isEmpty(response.content)) {
							showToast(response.content);
						} else {
							showToast(mActivity.getString(R.string.common_request_error));
						}
						break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "Exception", e);
			}
		}
	}

	/**
	 * Reads the list it was given directly, so changes to albumItems show after
	 * notifyDataSetChanged; getCount uses that list rather than the ArrayAdapter's own storage.
	 */
	public class MusicAdapter extends ArrayAdapter<AlbumDetailItem> {
		private LayoutInflater inflater;
		private ArrayList<AlbumDetailItem> values;

		public MusicAdapter(ArrayList<AlbumDetailItem> values) {
			super(mActivity, R.layout.music_detail_item, values);
			this.inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.values = values;
		}

		/**
		 * Swaps in the given list and redraws; callers pass the same albumItems instance.
		 */
		public void refill(ArrayList<AlbumDetailItem> values) {
			this.values = values;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return values.size();
		}

		@Override
		public long getItemId(int i) {
			// All rows report id 0, so item ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse the TextView stored in the tag, so the layout is inflated and
			// the font set only once per new row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.music_detail_item, null);

				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title_tv);
				holder.title.setTypeface(roboto_condensed);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AlbumDetailItem tmp = values.get(position);
			holder.title.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(tmp.singer))  +" - "+ Html.fromHtml(StringEscapeUtils.unescapeJava(tmp.name)));

			return convertView;
		}

		class ViewHolder {
			TextView title;
		}
	}

	/**
	 * Loads one page of the album's entries. On a first load it shows the cached JSON at once
	 * through publishProgress, then fetches from the server and lets onPostExecute replace the
	 * list. When the server answers 401, it logs in again and repeats the fetch.
	 */
	private class GetMusicsDoInBackground extends AsyncTask<Void, Void, Void> {
		private WebResponse response, loginResponse;
		private Intent intent;
		private boolean isFirstLoad;
		private boolean isShowLoading;
		/**
		 * Set to false in onPreExecute when there is no connection; the task then stops after the
		 * cache step.
		 */
		private boolean isLoadFromServer = true;
		/**
		 * Items parsed from the cache or the server; parseData appends to it, and onPostExecute
		 * adds it to albumItems.
		 */
		private ArrayList<AlbumDetailItem> tmp;
		/**
		 * Copy of the cached items made before tmp is cleared for the server call, so
		 * onProgressUpdate still has them.
		 */
		private ArrayList<AlbumDetailItem> cachedItems;

		public GetMusicsDoInBackground(boolean isFirstLoad, boolean isShowLoading) {
			this.isFirstLoad = isFirstLoad;
			this.isShowLoading = isShowLoading;
		}

		@Override
		protected void onPreExecute() {
			if (isShowLoading) {
				showProgressDialog(true, true);
			}
			if (!InternetConnection.isConnected(mActivity)) {
				isLoadFromServer = false;
			}

			tmp = new ArrayList<AlbumDetailItem>();
			response = new WebResponse();
			// Starts at 400 so the code is not 200 when the task stays offline; the cached content
			// is still read into it.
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
				showProgressDialog(false);
				// A first load clears the cached rows that onProgressUpdate added. When online
				// with a 200, tmp then holds the server page. When offline, tmp still holds the
				// cached items, so those come back.
				if (isFirstLoad) {
					albumItems.clear();
				}

				if (tmp != null && tmp.size() > 0) {
					albumItems.addAll(tmp);

					if (adapter == null) {
						adapter = new MusicAdapter(albumItems);
						listView.setAdapter(adapter);
					} else {
						adapter.refill(albumItems);
					}

					listView.setVisibility(View.VISIBLE);
				} else if (isFirstLoad) {
					listView.setVisibility(View.GONE);
				}

				// Ends the pull-to-refresh animation in every case, including an empty or failed
				// load.
				listView.finishRefresh();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Runs on the main thread after publishProgress and adds the cached items to
			// albumItems, creating the adapter on first use.
			if (cachedItems != null && cachedItems.size() > 0) {
				albumItems.addAll(cachedItems);

				// Update adapter
				if (adapter == null) {
					adapter = new MusicAdapter(albumItems);
					listView.setAdapter(adapter);
				} else {
					adapter.refill(albumItems);
				}
			}
		}

		/**
		 * Runs on the worker thread. The cache key is "ablum_" followed by the album id, and the
		 * cache file is only written for first loads, so it always holds the first page.
		 */
		public void getWebserviceDetails() {
			try {
				// Show the cached list first, then refresh it from the server
				response.content = loadJsonFile("ablum_"+albumItem.id);

				if (!TextUtils.isEmpty(response.content) && isFirstLoad) {
					parseData(response.content);
					cachedItems = new ArrayList<AlbumDetailItem>(tmp);
					publishProgress();
				}

				if (!isLoadFromServer) {
					return;
				}

				tmp.clear();

				String url = "v2/albums/" + albumItem.id;
				if (isFirstLoad == true) {
					// Pages are ten items long. After a first load of ten, pulling up asks for
					// "v2/albums/<id>?limit=10&&offset=10".
					url += "?limit=" + 10 + "&&offset=" + 0;
				} else {
					url += "?limit=" + 10 + "&&offset=" + albumItems.size();
				}

				response = BaseWebService.getInstance().get(url);

				switch (response.code) {
					// Finishes the activity and starts the maintenance screen as a new task that
					// clears the old one.
					case 503:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					case 200:
						if (!TextUtils.isEmpty(response.content)) {
							if (isFirstLoad) {
								writeJsonfile("ablum_"+albumItem.id, response.content);
							}
							parseData(response.content);
						}
						break;

					// Without a saved login, the session id is cleared and deConnect runs on the
					// UI thread, since this code is on the worker thread. With a saved login, it
					// logs in again by Facebook id or by email and password.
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
							String loginUrl;
							if (PreferenceManager.isFBLogin(mActivity)) {
								loginUrl = getString(R.string.getUserFacebookLoginAction_url)
										+ "facebookid=" + PreferenceManager.getFBUserId(mActivity)
										+ "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=" + 1
										+ "&name=" + PreferenceManager.getDeviceName(mActivity);

								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							} else {
								loginUrl = getString(R.string.login_url)
										+ "email=" + PreferenceManager.getLoginUserName(mActivity)
										+ "&password=" + PreferenceManager.getLoginPassword(mActivity)
										+ "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=" + 1
										+ "&name=" + PreferenceManager.getDeviceName(mActivity);

								loginResponse = BaseWebService.getInstance().getWithoutSession(loginUrl);
							}

							if (loginResponse.code == 503) {
								mActivity.finish();
								intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (loginResponse.code == 200) {
								if (!TextUtils.isEmpty(loginResponse.content)) {
									DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
									// After a successful login the profile is saved and the whole
									// fetch repeats, cache step included, with the new session.
									getWebserviceDetails();
								}
							} else if (loginResponse.code == 401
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
								showToast(loginResponse.content);
							}
						}
						break;

					default:
						// Only code 1000 shows the server text; any other unhandled code leaves
						// tmp empty and shows nothing.
						if (response.code == 1000) {
							showToast(response.content);
						}
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Appends every element of "list" that parseDataAlbumItem turns into a non-null item. A
		 * parse error stops the loop silently, so the items parsed before it are kept.
		 */
		public void parseData(String content) {
			try {
				JSONObject responseObj = new JSONObject(content);
				if (responseObj.has("list")) {
					JSONArray tmpArray = responseObj.getJSONArray("list");
					for (int i = 0; i < tmpArray.length(); i++) {
						AlbumDetailItem tmpItem = DataParseUtils.parseDataAlbumItem(tmpArray.getJSONObject(i));
						if (tmpItem != null) {
							tmp.add(tmpItem);
						}
					}
				}
			} catch (Exception e) {

			}
		}
	}
}
