/*
 * Shows a searchable, pageable list of lounges fetched from the server, and on an unfiltered first
 * load it first shows a JSON copy cached on disk. GetTousLoungesAsyncTask parses one batch into
 * allTousLoungesList, and its showDetails merges that batch into tousLoungesList, which
 * TousLoungesAdapter renders. Row and menu taps start the other tasks: a join request, an
 * invitation validation, a member fetch for the expanded row, and a friend request. Each task
 * updates the shared model objects or lists and calls notifyDataSetChanged on the UI thread. Every
 * task handles a 503 by opening MaintenanceActivity, and handles a 401 by logging in again from
 * saved credentials and retrying itself, or by disconnecting.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.ViewMapFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * InflateParams is suppressed because the adapter inflates its row layout with a null parent.
 */
@SuppressLint("InflateParams")
public class TousLesChasseFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Built from the runtime class, so a subclass logs under its own name.
	 */
	private final String TAG = this.getClass().getName();
	private ImageView close_icon;
	private View rootView;
	private ListView tousLounges_listView;
	private EditText tous_search_editext;
	private PullToRefreshListView pull_to_refresh_publication_lv;
	/**
	 * Created once in onCreateView; the background tasks call notifyDataSetChanged on it when they
	 * finish.
	 */
	private TousLoungesAdapter tousLoungesAdapter;
	/**
	 * The rows on screen. Each page is appended to it, and a first load replaces it. The adapter
	 * reads it directly by position.
	 */
	private ArrayList<MesLounges> tousLoungesList = new ArrayList<MesLounges>();
	/**
	 * Holds only the latest parsed batch: the cached file or a single server page of up to 20
	 * lounges. onPreExecute clears it and parseData replaces it, so it never holds more than one
	 * batch.
	 */
	private ArrayList<MesLounges> allTousLoungesList = new ArrayList<MesLounges>();
	/**
	 * Participants of the lounge at selectedPosition only. GetMembersDoInBackground clears and
	 * refills it, and getView draws it under that one row.
	 */
	private ArrayList<TousLesMembers> membersList = new ArrayList<TousLesMembers>();
	/**
	 * Adapter position of the row whose participant panel is open; -1 means no row is open.
	 */
	private int selectedPosition = -1;
	/**
	 * Written only after an unfiltered server answer that yields at least one lounge. It is read
	 * back only on an unfiltered first load.
	 */
	private final String ALL_CHASSE_CACHE_FILE = "all_chasse_cache_file.json";
	private InputMethodManager imm;
	private DisplayImageOptions options;
	/**
	 * query holds the URL-encoded search text last given to loadData; null or empty means
	 * unfiltered. The background task reads the field, so loadData sets it before starting the
	 * task. currentUserId hides the add-friend button on the user's own member entry.
	 */
	private String query, currentUserId = "";
	private DisplayImageOptions avatarOptions;
	private FloatingActionButton fabActionAmis, fabActionAgenda, fabActionGroup, fabActionDiscussion, fabActionPublication, fabActionFavoritePlace;
	private FloatingActionMenu fabMenuMain;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the screen: the floating menu, the pull-to-refresh list, the search box and the
		// tab highlight. It also starts the first load.
		rootView = inflater.inflate(R.layout.tous_les_layout, container, false);
		TextView headTitle = (TextView) rootView.findViewById(R.id.all_chasse_tv);
		currentUserId = PreferenceManager.getUserId(getActivity());

		close_icon = (ImageView) rootView.findViewById(R.id.close_icon);
		tous_search_editext = (EditText) rootView.findViewById(R.id.search_editext);

		fabActionAmis = (FloatingActionButton) rootView.findViewById(R.id.action_amis);
		fabActionAgenda = (FloatingActionButton) rootView.findViewById(R.id.action_agenda);
		fabActionGroup = (FloatingActionButton) rootView.findViewById(R.id.action_groupe);
		fabActionDiscussion = (FloatingActionButton) rootView.findViewById(R.id.action_discussion);
		fabActionPublication = (FloatingActionButton) rootView.findViewById(R.id.action_publication);
		fabActionFavoritePlace = (FloatingActionButton) rootView.findViewById(R.id.action_favorite_1);

		fabActionAmis.setOnClickListener(this);
		fabActionAgenda.setOnClickListener(this);
		fabActionGroup.setOnClickListener(this);
		fabActionDiscussion.setOnClickListener(this);
		fabActionPublication.setOnClickListener(this);
		fabActionFavoritePlace.setOnClickListener(this);

		// Only users flagged as admin in preferences see the button that opens
		// CreateChasseFragmentStep1.
		fabActionAgenda.setVisibility(PreferenceManager.getIsAdminUser(mActivity) ? View.VISIBLE : View.GONE);

		fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);
		fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.db_other));
		fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.db_other));
		// While the menu is open, the full-screen menu container takes a translucent black
		// background. Closing the menu makes it transparent again.
		fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
			@Override
			public void onMenuToggle(boolean opened) {
				fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity, opened ? R.color.alpha_black_bg : android.R.color.transparent));
			}
		});
		fabMenuMain.setClosedOnTouchOutside(true);
		fabMenuMain.setAnimated(true);

		pull_to_refresh_publication_lv = (PullToRefreshListView) rootView.findViewById(R.id.tousListView);
		// Only pulling up at the end of the list triggers a refresh, and it fetches the next page
		// instead of reloading.
		pull_to_refresh_publication_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		tousLounges_listView = pull_to_refresh_publication_lv.getRefreshableView();
		tousLoungesAdapter = new TousLoungesAdapter(mActivity);
		tousLounges_listView.setAdapter(tousLoungesAdapter);
		// Starts a task with isFirstLoad false, so the offset equals the current row count and the
		// results are appended. For example, with 40 rows shown it requests offset 40.
		pull_to_refresh_publication_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (InternetConnection.isConnected(mActivity)) {
					// These two preference flags are reset before each page fetch. The join and
					// validation tasks set the lounge-created flag to true again.
					PreferenceManager.setParticipated(false, mActivity);
					PreferenceManager.setLoungeCreated(false, mActivity);
					new GetTousLoungesAsyncTask(false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					// With no network no task runs, so the spinner has to be stopped here or it
					// keeps spinning.
					pull_to_refresh_publication_lv.onRefreshComplete();
					CommonMethods.showToastNoNetwork(mActivity);
				}
			}
		});

		// Unfiltered first load. The image options built below are ready before any row is drawn,
		// because the task posts its results to the UI thread only after this method returns.
		loadData(null);

		imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		// options draws round lounge photos with a circle placeholder for loading, empty and
		// failed images. avatarOptions does the same for member photos with an avatar placeholder.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder).showImageForEmptyUri(R.drawable.empty_circle_placeholder)
				.showImageOnFail(R.drawable.empty_circle_placeholder).displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
				.showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY)
				.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// Clearing the box also calls loadData(null), which drops any filter and reloads page one
		// unfiltered.
		close_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tous_search_editext.getText().clear();
				loadData(null);
			}
		});

		tous_search_editext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tous_search_editext.setCursorVisible(true);
				tous_search_editext.requestFocus();
			}
		});

		// Returns false so the EditText still handles the touch itself, placing the cursor and
		// opening the keyboard.
		tous_search_editext.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tous_search_editext.setCursorVisible(true);
				tous_search_editext.requestFocus();
				return false;
			}
		});

		// A search runs only on the keyboard's search action, and the trimmed text must have at
		// least 4 characters. For example, " abc " trims to 3 characters, shows the toast and
		// returns false. "les chasses" passes and is encoded untrimmed to "les+chasses".
		tous_search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (tous_search_editext.getText().toString().trim().length() < 4) {
						Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
						return false;
					}
					imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);

					String query = null;
					// If encoding throws, query stays null and loadData performs an unfiltered
					// load.
					try {
						query = URLEncoder.encode(tous_search_editext.getText().toString(), "utf-8");
					} catch (UnsupportedEncodingException e) {
						Logger.e(TAG, "", e);
					}

					loadData(query);

					return true;
				}
				return false;
			}
		});
		// count is the number of characters inserted by this change, not the total length. The
		// icon therefore shows after typing or pasting and hides after a deletion.
		tous_search_editext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (count > 0)
					close_icon.setVisibility(View.VISIBLE);
				else
					close_icon.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		setupViews(rootView, true);
		handleChasseHeaderBar(rootView);

		overrideBoldFonts(fabMenuMain);
		headTitle.setTypeface(helevita_bold);
		tous_search_editext.setTypeface(roboto_condensed);

		// Marks the search tab as the active header tab: its underline is visible and its label
		// uses the action-bar colour. The mine, history and invite labels are grey.
		v_a_mon_selected.setVisibility(View.GONE);
		v_a_search_selected.setVisibility(View.VISIBLE);
		v_a_invite_selected.setVisibility(View.GONE);
		tv_my_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
		tv_search_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
		tv_history_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
		tv_invite_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.getSupportActionBar().show();
		((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(102);
		setToolbarDrawableTitle(R.drawable.group_bg_title, R.string.salon);
		// The badge count comes from the "CHASSE_NOTIFY_COUNT" preference, which defaults to 0
		// when it has never been stored.
		showChasseRequestCount(PreferenceUtils.getInt("CHASSE_NOTIFY_COUNT", 0, mActivity), false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_amis:
				addAmis(fabMenuMain);
				break;

			case R.id.action_agenda:
				FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
				mFragmentTransaction.add(R.id.content_frame, new CreateChasseFragmentStep1(), CreateChasseFragmentStep1.class.getSimpleName());
				mFragmentTransaction.addToBackStack(null);
				mFragmentTransaction.commit();
				fabMenuMain.close(true);
				break;

			case R.id.action_groupe:
				addGroup(fabMenuMain);
				break;

			case R.id.action_discussion:
				addDiscussion(fabMenuMain);
				break;

			case R.id.action_publication:
				addPublication(fabMenuMain);
				break;

			case R.id.action_favorite_1:
				addFavoritePlace(fabMenuMain);
				break;
		}
	}

	/**
	 * Scales by screen density and rounds to the nearest pixel. For example, 8 at density 2.0
	 * gives 16, and 5 at density 1.5 gives 7.5, which rounds to 8.
	 */
	private int dpToPx(int dp) {
		float density = mActivity.getResources().getDisplayMetrics().density;
		return Math.round((float) dp * density);
	}

	/**
	 * Always starts a first-load task. Without a network it passes isLoadFromServer false, so only
	 * the cached list can appear, and only when the query is empty.
	 */
	private void loadData(String query) {
		this.query = query;
		if (ConnectivityUtils.isConnected(mActivity)) {
			new GetTousLoungesAsyncTask(true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetTousLoungesAsyncTask(true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			CommonMethods.showToastNoNetwork(mActivity);
		}
	}

	@Override
	protected void showMyChasse() {
		if (isLogin) {
			onBackPress();
		} else {
			showSiginDialog();
		}
	}

	@Override
	protected void showChasseCommonSettings() {
		onBackPress();
		FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		mFragmentTransaction.add(R.id.content_frame, new ChasseCommonSettings(), ChasseCommonSettings.class.getSimpleName());
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commit();
	}

	@Override
	protected void showHistoryChasse() {
		onBackPress();
		FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		mFragmentTransaction.add(R.id.content_frame, new MesChasseHistoryFragment(), MesChasseHistoryFragment.class.getSimpleName());
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commit();
	}

	@Override
	protected void showChasseIntiveScreen() {
		if (isLogin) {
			onBackPress();
			FragmentTransaction mFragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
			mFragmentTransaction.add(R.id.content_frame, new ChasseAcceptInviteFragment(), ChasseAcceptInviteFragment.class.getSimpleName());
			mFragmentTransaction.addToBackStack(null);
			mFragmentTransaction.commit();
		} else {
			showSiginDialog();
		}
	}

	/**
	 * Fetches one batch of lounges. isFirstLoad true requests offset 0 and replaces the rows;
	 * false requests the current row count as offset and appends. isLoadFromServer false stops
	 * after the cache step.
	 */
	public class GetTousLoungesAsyncTask extends AsyncTask<Void, Void, Void> {

		private JSONObject jsonObj, jsonobj;
		private WebResponse response, response1;
		private Intent intent;
		private boolean isFirstLoad, isLoadFromServer;

		public GetTousLoungesAsyncTask(boolean isFirstLoad, boolean isLoadFromServer) {
			super();
			this.isFirstLoad = isFirstLoad;
			this.isLoadFromServer = isLoadFromServer;
		}

		@Override
		protected void onPreExecute() {
			if (isFirstLoad) {
				showProgressDialog(true, true);
			}
			// Emptying the batch here means a failed fetch leaves nothing new to merge. The
			// exception is the cache step, which can refill the batch first.
			if (allTousLoungesList.size() != 0) {
				allTousLoungesList.clear();
			}
			// A fresh response object receives the cached text before any server call replaces it.
			response = new WebResponse();
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				showDetails(isFirstLoad);
				showProgressDialog(false);
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			if (isAdded()) {
				showDetails(isFirstLoad);
				if (tousLoungesList.size() > 0) {
					showProgressDialog(false);
				}
			}
		}

		/**
		 * Runs on the background thread. It reads the cache, builds the paged URL, calls the
		 * server and parses the answer, and any exception is logged by the catch at the end.
		 */
		public void getWebserviceDetails() {
			try {
				// Show the cached list first, before the server answers
				if (isFirstLoad && TextUtils.isEmpty(query)) {
					// Only an unfiltered first load reads the cache, because search results and
					// later pages are never shown from disk.
					response.content = loadCommonJsonFile(ALL_CHASSE_CACHE_FILE);
					if (!TextUtils.isEmpty(response.content)) {
						parseData();
						publishProgress();
					}
				}

				if (!isLoadFromServer)
					return;

				// For example, the second page after 20 rows with the query "les+chasses" becomes
				// "?limit=20&offset=20&filter=les+chasses" appended to the lounges URL.
				String url = getString(R.string.lounges_url);

				if (isFirstLoad) {
					url += "?limit=20&offset=0";
				} else {
					url += "?limit=20&offset=" + tousLoungesList.size();
				}

				if (!TextUtils.isEmpty(query)) {
					url += "&filter=" + query;
				}

				// Logged-in users fetch with their session; other users fetch without one.
				if (isLogin) {
					response = BaseWebService.getInstance().get(url);
				} else {
					response = BaseWebService.getInstance().getWithoutSession(url);
				}

				switch (response.code) {
					case HttpURLConnection.HTTP_OK:
						if (!TextUtils.isEmpty(response.content)) {
							parseData();
							// isLoadFromServer is always true here because of the early return.
							// The condition does not check isFirstLoad, so a page fetched by
							// pull-to-refresh also replaces the cached file with that page's
							// content.
							if (isLoadFromServer && TextUtils.isEmpty(query) && allTousLoungesList.size() > 0) {
								writeCommonJsonfile(ALL_CHASSE_CACHE_FILE, response.content);
							}
						}
						break;

					case HttpURLConnection.HTTP_UNAVAILABLE:
						// Finishes the current activity and opens MaintenanceActivity as a new
						// task that clears the old one.
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					case HttpURLConnection.HTTP_FORBIDDEN:
						break;

					case HttpURLConnection.HTTP_UNAUTHORIZED:
						// A 401 with a saved login logs in again, using the Facebook id or the
						// stored email and password. On 200 it saves the profile and calls this
						// method again to redo the whole fetch, and for an unfiltered first load
						// that includes the cache step and its publishProgress. On 401, 403 or 404
						// it clears the session and disconnects on the UI thread. Other codes do
						// nothing here.
						if (PreferenceManager.isSaveLogin(mActivity)) {
							if (PreferenceManager.isFBLogin(mActivity)) {
								String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							} else {
								String url1 = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
										+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
										+ PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							}

							if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
								mActivity.finish();
								intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (response1.code == HttpURLConnection.HTTP_OK) {
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									getWebserviceDetails();
								}
							} else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN || response1.code == HttpURLConnection.HTTP_NOT_FOUND) {
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mActivity.deConnect();
									}
								});
							}
						} else {
							// Without a saved login there is no way to log in again, so the
							// session is cleared. deConnect must run on the UI thread, hence
							// runOnUiThread.
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						}

						break;

					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						break;

					case HttpURLConnection.HTTP_BAD_REQUEST:
						break;

					case HttpURLConnection.HTTP_NOT_FOUND:
						break;

					case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
						break;

					case HttpURLConnection.HTTP_MOVED_TEMP:
						break;
					// For this non-HTTP code the response content is shown to the user as a toast.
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

		/**
		 * Replaces the batch with a new list parsed from the "lounges" array, and entries for
		 * which parseLounges returns null are skipped. For example, 3 entries with one null give 2
		 * lounges. A missing "lounges" key throws JSONException to the caller.
		 */
		private void parseData() throws JSONException {
			allTousLoungesList = new ArrayList<MesLounges>();
			jsonobj = new JSONObject(response.content);
			JSONArray jsonarray = jsonobj.getJSONArray("lounges");
			for (int i = 0; i < jsonarray.length(); i++) {
				MesLounges lounges = DataParseUtils.parseLounges(jsonarray.getJSONObject(i));
				if (lounges != null) {
					allTousLoungesList.add(lounges);
				}
			}
		}

		/**
		 * Merges the batch into the rows. A non-empty batch on a first load clears the rows, adds
		 * the batch and scrolls to the top; on a later page it is appended. An empty batch on a
		 * filtered first load clears the rows, so a search with no matches shows an empty list. An
		 * empty batch on an unfiltered first load leaves the rows as they are.
		 */
		public void showDetails(boolean isFirstLoad) {
			if (allTousLoungesList != null && allTousLoungesList.size() > 0) {
				if (isFirstLoad) {
					tousLoungesList.clear();
				}
				tousLoungesList.addAll(allTousLoungesList);
				tousLoungesAdapter.notifyDataSetChanged();
				if (isFirstLoad) {
					tousLounges_listView.setSelectionAfterHeaderView();
				}
			} else if (isFirstLoad && !TextUtils.isEmpty(query)) {
				tousLoungesList.clear();
				tousLoungesAdapter.notifyDataSetChanged();
			}
			// Stops the pull-to-refresh spinner whatever the batch held.
			pull_to_refresh_publication_lv.onRefreshComplete();
			Logger.i(TAG, "showDetails in TousLesGroupFragment: " + allTousLoungesList.size());
		}

	}

	/**
	 * Sends a join request for one lounge as a POST with no body to lounges/{current
	 * user}/join/{lounge id}. On success it updates that lounge object in place.
	 */
	public class AskToJoinLoungeAsyncTask extends AsyncTask<Void, Void, Void> {

		private JSONObject jsonObj;
		private MesLounges lounges;
		private WebResponse response, response1;
		private Intent intent;

		public AskToJoinLoungeAsyncTask(MesLounges lounges) {
			super();
			this.lounges = lounges;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// Presetting 400 means that if the request throws before the response is assigned,
			// runPostExecute sees a non-200 code and changes nothing.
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
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			try {
				// The current user id comes from preferences and the lounge id from the tapped
				// row.
				String url = getString(R.string.lounges_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + getString(R.string.join_url) + "/" + lounges.getLoungeId();

				response = BaseWebService.getInstance().post(url, null);

				switch (response.code) {
					case HttpURLConnection.HTTP_OK:
						break;

					case HttpURLConnection.HTTP_UNAVAILABLE:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					case HttpURLConnection.HTTP_UNAUTHORIZED:
						// Same re-login and retry as the list task, except that any other re-login
						// code shows the login response content as a toast.
						if (PreferenceManager.isSaveLogin(mActivity)) {
							if (PreferenceManager.isFBLogin(mActivity)) {
								String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							} else {
								String url1 = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
										+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
										+ PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							}

							if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
								mActivity.finish();
								intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (response1.code == HttpURLConnection.HTTP_OK) {
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									getWebserviceDetails();
								}
							} else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN || response1.code == HttpURLConnection.HTTP_NOT_FOUND) {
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
						} else {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						}

						break;

					// Any other code, besides 200, 503 and 401, shows the server content as a
					// toast.
					default:
						showToast(response.content);
						break;
				}

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		/**
		 * Runs only on 200. If the lounge was not yet connected and has access 1 (the semi-private
		 * label), the subscriber access becomes 1 and the alert says the request is pending.
		 * Otherwise the access becomes 2 and the lounge is added to HuntDB. For example, an
		 * unconnected lounge with access 2 becomes connected with access 2, is stored, and shows
		 * the joined alert with its name.
		 */
		public void runPostExecute() {
			try {
				if (response.code == 200) {
					if (!lounges.isConnected() && lounges.getAccess() == 1) {
						lounges.setSubscriberAccess(1);
						lounges.setConnected(true);
					} else {
						lounges.setSubscriberAccess(2);
						lounges.setConnected(true);
						HuntDB.getInstance().add(lounges);
					}
					tousLoungesAdapter.notifyDataSetChanged();
					// The alert and the lounge-created flag depend only on getAccess, not on the
					// branch taken above.
					if (lounges.getAccess() == 1) {
						CommonMethods.showAlertMessage(mActivity, R.string.join_alert_semi_prive_title, R.string.join_alert_semi_prive, false);
					} else {
						CommonMethods.showAlertMessage(mActivity, getString(R.string.joined_alert_title), getString(R.string.joined_alert_text, lounges.getLoungeName()), false);
						PreferenceManager.setLoungeCreated(true, mActivity);
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

	}

	/**
	 * Accepts an invitation to a lounge with a PUT and no body to lounges/{lounge
	 * id}/users/{current user}/{join_url1}. On success it marks the lounge with subscriber access
	 * 2 and stores it locally.
	 */
	private class ValidateInvitationToLounge extends AsyncTask<Void, Void, Void> {
		private JSONObject jsonObj;
		private WebResponse response, response1;
		private MesLounges lounges;
		private Intent intent;

		public ValidateInvitationToLounge(MesLounges lounges) {
			super();
			this.lounges = lounges;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// Presetting 400 keeps runPostExecute from changing the lounge if the request throws.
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
			if (isAdded()) {
				// Here the dialog closes before the model update, the reverse of the join task.
				// The update calls only notifyDataSetChanged and stores the lounge, so the order
				// does not change the result.
				showProgressDialog(false);
				runPostExecute();
			}
		}

		public void getWebserviceDetails() {
			try {
				String url = getString(R.string.lounges_url) + "/" + lounges.getLoungeId() + "/" + getString(R.string.users_url) + "/" + PreferenceManager.getUserId(mActivity) + "/"
						+ getString(R.string.join_url1);

				response = BaseWebService.getInstance().put(url, null);

				switch (response.code) {
					case HttpURLConnection.HTTP_OK:
						break;

					case HttpURLConnection.HTTP_UNAVAILABLE:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;

					// Same 401 handling as the join task: log in again and retry on success,
					// disconnect on 401, 403 or 404, or toast the login response otherwise.
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						if (PreferenceManager.isSaveLogin(mActivity)) {
							if (PreferenceManager.isFBLogin(mActivity)) {
								String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							} else {
								String url1 = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
										+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
										+ PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							}

							if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
								mActivity.finish();
								intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (response1.code == HttpURLConnection.HTTP_OK) {
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									getWebserviceDetails();
								}
							} else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN || response1.code == HttpURLConnection.HTTP_NOT_FOUND) {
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
						} else {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						}

						break;

					default:
						showToast(response.content);
						break;
				}

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}

		public void runPostExecute() {
			// The row is redrawn from the new access value, and the lounge-created flag records
			// that the user's lounges changed.
			if (response.code == 200) {
				lounges.setSubscriberAccess(2);
				tousLoungesAdapter.notifyDataSetChanged();
				PreferenceManager.setLoungeCreated(true, mActivity);
				HuntDB.getInstance().add(lounges);
			}
		}
	}

	/**
	 * Loads the participants of one lounge into membersList and then redraws the list, so the row
	 * at selectedPosition shows them.
	 */
	public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
		private int loungeID;
		private JSONObject jsonobj, jsonObj;
		private WebResponse response, response1;
		private Intent intent;

		public GetMembersDoInBackground(int loungeID) {
			this.loungeID = loungeID;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			// Cleared on the UI thread before the request starts, so the previous lounge's members
			// are dropped even if this fetch fails.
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

				// "friend?all=1" is appended to the lounge's subscribers path.
				String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.subscribers_url) + "/friend?all=1";

				response = BaseWebService.getInstance().get(url);

				switch (response.code) {
					case HttpURLConnection.HTTP_OK:
						// Parses the "subscribers" array, and entries for which parseTousLesMember
						// returns null are skipped. A missing key throws and is logged by the
						// catch below.
						jsonobj = new JSONObject(response.content);
						JSONArray jsonarray = jsonobj.getJSONArray("subscribers");
						for (int i = 0; i < jsonarray.length(); i++) {
							TousLesMembers members = DataParseUtils.parseTousLesMember(jsonarray.getJSONObject(i));
							if (members != null) {
								membersList.add(members);
							}
						}
						break;

					case HttpURLConnection.HTTP_UNAUTHORIZED:
						// Same re-login and retry sequence; a successful retry re-runs the member
						// fetch.
						if (PreferenceManager.isSaveLogin(mActivity)) {
							if (PreferenceManager.isFBLogin(mActivity)) {
								String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							} else {
								String url1 = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
										+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
										+ PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							}

							if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
								mActivity.finish();
								intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (response1.code == HttpURLConnection.HTTP_OK) {
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									getWebserviceDetails();
								}
							} else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN || response1.code == HttpURLConnection.HTTP_NOT_FOUND) {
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
						} else {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						}

						break;
					case HttpURLConnection.HTTP_UNAVAILABLE:
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
					// This non-HTTP code shows the response content as a toast, as in the list
					// task.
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

		/**
		 * Redraws only on 200. For any other code no redraw is triggered, and membersList stays as
		 * cleared in onPreExecute.
		 */
		public void showDetails() {
			if (response.code == 200) {
				tousLoungesAdapter.notifyDataSetChanged();

			}

		}

	}

	/**
	 * Sends a friendship request to the user behind userID. When the user confirms the success
	 * dialog, the member object is marked as a friend.
	 */
	public class AddFriendDoInBackground extends AsyncTask<Void, Void, Void> {
		private String userID;
		private JSONObject jsonObj, jsonobj;
		private WebResponse response, response1;
		private TousLesMembers members;
		private Intent intent;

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
				// The body is a JSON object whose "type" is the string "1", posted to
				// users/{userID}/friendship/ask.
				jsonObj = new JSONObject();
				jsonObj.put("type", "1");
				response = BaseWebService.getInstance().post(url, jsonObj.toString());

				switch (response.code) {
					case HttpURLConnection.HTTP_OK:
						break;

					case HttpURLConnection.HTTP_UNAUTHORIZED:
						// Same re-login and retry sequence as the other tasks.
						if (PreferenceManager.isSaveLogin(mActivity)) {
							if (PreferenceManager.isFBLogin(mActivity)) {
								String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							} else {
								String url1 = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
										+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
										+ PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							}

							if (response1.code == HttpURLConnection.HTTP_UNAVAILABLE) {
								mActivity.finish();
								intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							} else if (response1.code == HttpURLConnection.HTTP_OK) {
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									getWebserviceDetails();
								}
							} else if (response1.code == HttpURLConnection.HTTP_UNAUTHORIZED || response1.code == HttpURLConnection.HTTP_FORBIDDEN || response1.code == HttpURLConnection.HTTP_NOT_FOUND) {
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
						} else {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						}

						break;
					case HttpURLConnection.HTTP_UNAVAILABLE:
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
		 * On 200 a dialog confirms the request. The member is marked as a friend, which hides its
		 * add button on redraw, only when OK is pressed. Dismissing the cancelable dialog with
		 * back leaves the flag and the button unchanged.
		 */
		public void showDetails() {
			try {
				if (response.code == 200) {

					AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);
					mBuilder.setTitle(getResources().getString(R.string.app_name));
					mBuilder.setMessage(getResources().getString(R.string.add_friend_alert));
					mBuilder.setCancelable(true);
					mBuilder.setPositiveButton(getResources().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							members.setFriend(true);
							tousLoungesAdapter.notifyDataSetChanged();
						}
					});
					mBuilder.create().show();
				}

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
		}
	}

	/**
	 * Renders tousLoungesList. getItem returns the position itself, not the lounge, so code that
	 * needs a row's lounge indexes tousLoungesList directly.
	 */
	public class TousLoungesAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;

		public TousLoungesAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return tousLoungesList.size();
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
		public View getView(final int position, View convertView, final ViewGroup parent) {

			View v = convertView;
			final ViewHolder viewHolder;

			if (v == null) {
				// Inflated without a parent, so the root layout params in the row layout are not
				// applied.
				v = inflater.inflate(R.layout.tous_chasse_listitem, null);

				viewHolder = new ViewHolder();

				viewHolder.chassename_tv = (TextView) v.findViewById(R.id.chassename_tv);
				viewHolder.share_tv = (TextView) v.findViewById(R.id.share_tv);
				viewHolder.members_tv = (TextView) v.findViewById(R.id.members_tv);
				viewHolder.desc_tv = (TextView) v.findViewById(R.id.desc_tv);
				viewHolder.meet_date_title_tv = (TextView) v.findViewById(R.id.meet_date_title_tv);
				viewHolder.fin_date_title_tv = (TextView) v.findViewById(R.id.fin_date_title_tv);
				viewHolder.location_title_tv = (TextView) v.findViewById(R.id.location_title_tv);
				viewHolder.meet_date_tv = (TextView) v.findViewById(R.id.meet_date_tv);
				viewHolder.fin_date_tv = (TextView) v.findViewById(R.id.fin_date_tv);
				viewHolder.map_tv = (TextView) v.findViewById(R.id.map_tv);
				viewHolder.map_layout = (LinearLayout) v.findViewById(R.id.map_layout);
				viewHolder.participant_tv = (TextView) v.findViewById(R.id.participant_tv);
				viewHolder.rejoin_tv = (TextView) v.findViewById(R.id.rejoin_tv);
				viewHolder.profile_image = (ImageView) v.findViewById(R.id.profile_image);
				viewHolder.join_icon = (ImageView) v.findViewById(R.id.join_icon);
				viewHolder.members_layout = (LinearLayout) v.findViewById(R.id.members_layout);
				viewHolder.join_lounge_layout = (RelativeLayout) v.findViewById(R.id.join_lounge_layout);
				viewHolder.participant_layout = (RelativeLayout) v.findViewById(R.id.participant_layout);
				viewHolder.dynamic_layout = (RelativeLayout) v.findViewById(R.id.dynamic_layout);
				viewHolder.members_dynamicview = (LinearLayout) v.findViewById(R.id.members_dynamicview);
				viewHolder.map_layout = (LinearLayout) v.findViewById(R.id.map_layout);
				viewHolder.view12 = (RelativeLayout) v.findViewById(R.id.view6);

				// Typefaces are set once, when a row view is first created, and recycled rows keep
				// them.
				overrideFonts(v, roboto_regular);
				viewHolder.chassename_tv.setTypeface(roboto_bold);
				viewHolder.share_tv.setTypeface(roboto_light);
				viewHolder.desc_tv.setTypeface(helevita_regular);
				viewHolder.participant_tv.setTypeface(roboto_condensed);
				viewHolder.rejoin_tv.setTypeface(roboto_condensed);
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}

			final MesLounges lounges;
			lounges = tousLoungesList.get(position);
			String chasse_titile = lounges.getLoungeName();
			String description = lounges.getDescription();
			String loungePhoto = lounges.getPhoto();

			// The text and the string tag of rejoin_tv are set together. The join click handler
			// reads the tag: "false" asks to join, "true" enters the lounge, "post lounge"
			// confirms an invitation, and "no action" does nothing.
			if (lounges.isConnected()) {
				if (lounges.getSubscriberAccess() == MesGroupItem.INVITED_TO_JOIN) {
					viewHolder.rejoin_tv.setText(getString(R.string.tous_access_0_text));
					viewHolder.rejoin_tv.setTag("post lounge");
				} else if (lounges.getSubscriberAccess() == MesGroupItem.ASKED_TO_JOIN) {
					viewHolder.rejoin_tv.setText(getString(R.string.tous_access_1_text));
					viewHolder.rejoin_tv.setTag("no action");
				} else if (lounges.getSubscriberAccess() == MesGroupItem.NORMAL_ACCESS) {
					viewHolder.rejoin_tv.setText(getString(R.string.joined));
					viewHolder.rejoin_tv.setTag("true");
				} else if (lounges.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {
					viewHolder.rejoin_tv.setText(getString(R.string.joined));
					viewHolder.rejoin_tv.setTag("true");
				}
			} else {
				viewHolder.rejoin_tv.setText(getString(R.string.rejoindre));
				viewHolder.rejoin_tv.setTag("false");
			}

			// The literal string "null" is treated as a missing title.
			if (chasse_titile != null && !chasse_titile.equals("null") && chasse_titile.length() > 0) {
				viewHolder.chassename_tv.setText(chasse_titile);
			} else {
				viewHolder.chassename_tv.setText("");
			}
			if (description != null)
				viewHolder.desc_tv.setText(description);
			else
				viewHolder.desc_tv.setText("");

			// The meeting address is preferred. Without it, the raw coordinates are shown instead,
			// for example "Lat. 45.1 Long. 3.2". Both taps pass the lounge name as the map's
			// address text.
			if (!TextUtils.isEmpty(lounges.getMeetingAddress()) && !lounges.getMeetingAddress().equals("null")) {
				viewHolder.map_layout.setVisibility(View.VISIBLE);
				viewHolder.map_tv.setText(lounges.getMeetingAddress());
				viewHolder.map_tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), lounges.getLoungeName());
					}
				});
			} else if (!TextUtils.isEmpty(lounges.getMeetingLon()) && !TextUtils.isEmpty(lounges.getMeetingLat())) {
				viewHolder.map_layout.setVisibility(View.VISIBLE);
				viewHolder.map_tv.setText("Lat. " + lounges.getMeetingLat() + " Long. " + lounges.getMeetingLon());
				viewHolder.map_tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openOnMap(lounges.getMeetingLat(), lounges.getMeetingLon(), lounges.getLoungeName());
					}
				});
			} else {
				viewHolder.map_layout.setVisibility(View.GONE);
			}

			// Access 0, 1 and 2 pick the private, semi-private and public labels.
			if (lounges.getAccess() == 0) {
				viewHolder.share_tv.setText(getString(R.string.mes_private));
			} else if (lounges.getAccess() == 1) {
				viewHolder.share_tv.setText(getString(R.string.mes_semi_private));
			} else if (lounges.getAccess() == 2) {
				viewHolder.share_tv.setText(getString(R.string.mes_public));
			}

			if (loungePhoto.length() != 0 && loungePhoto != null && !loungePhoto.equals("null")) {
				// A missing photo passes a null URI, so the image loader shows the empty-URI
				// placeholder from options.
				imageLoader.displayImage(loungePhoto, viewHolder.profile_image, options);
			} else {
				imageLoader.displayImage(null, viewHolder.profile_image, options);
			}

			// getDimensionPixelSize already returns pixels, and dpToPx scales them again. For
			// example, 8 pixels at density 2.0 gives 16 pixels of bottom padding.
			v.setPadding(0, 0, 0, dpToPx(getResources().getDimensionPixelSize(R.dimen.margin)));

			try {
				String fin_date = lounges.getEndDate();
				// Both dates are converted by DateUtils.convertFranceToLocalTime. A conversion
				// exception is logged, and the date not yet set keeps its previous text.
				if (fin_date != null && fin_date.length() != 0 && fin_date != null && !fin_date.equals("null")) {
					String fin = DateUtils.convertFranceToLocalTime(fin_date);
					viewHolder.fin_date_tv.setText(fin);
				} else {
					viewHolder.fin_date_tv.setText("");
				}
				String meet_date = lounges.getMeetingDate();
				if (meet_date != null && meet_date.length() != 0 && meet_date != null && !meet_date.equals("null")) {
					String meet = DateUtils.convertFranceToLocalTime(meet_date);
					viewHolder.meet_date_tv.setText(meet);
				} else {
					viewHolder.meet_date_tv.setText("");
				}

			} catch (Exception e) {
				Logger.e(TAG, "", e);
			}
			// Only the selected row shows its participants list
			if (position == selectedPosition) {
				// The participants panel is rebuilt on every redraw of this row.
				viewHolder.view12.setVisibility(View.VISIBLE);
				viewHolder.dynamic_layout.setVisibility(View.VISIBLE);
				// Removing the views first keeps repeated redraws from stacking duplicate member
				// rows.
				viewHolder.members_dynamicview.removeAllViews();
				Logger.i(TAG, "Members size:" + membersList.size());
				for (int i = 0; i < membersList.size(); i++) {
					View dynamicview = inflater.inflate(R.layout.members_list_item, parent, false);
					ImageView icon = (ImageView) dynamicview.findViewById(R.id.user_profile_image);
					ProgressBar progressbar = (ProgressBar) dynamicview.findViewById(R.id.progressBar);
					TextView username_tv = (TextView) dynamicview.findViewById(R.id.username_tv);
					RelativeLayout ajouter_layout = (RelativeLayout) dynamicview.findViewById(R.id.ajouter_layout);
					ImageView add_icon = (ImageView) dynamicview.findViewById(R.id.add_icon);

					username_tv.setTypeface(helevita_bold);

					username_tv.setText(membersList.get(i).getUserFullName());

					username_tv.setTextColor(mActivity.getResources().getColor(R.color.chasse_actionbar));
					add_icon.setImageResource(R.drawable.chasse_ic_add_friend);

					// The member photo path is relative, so the base image URL is prefixed.
					String UserPhoto = BaseWebService.getBaseImageUrl() + membersList.get(i).getUserPhoto();
					progressbar.setVisibility(View.GONE);

					if (UserPhoto.length() != 0 && UserPhoto != null && !UserPhoto.equals("null")) {
						imageLoader.displayImage(UserPhoto, icon, avatarOptions);
					}

					// Hidden by default and shown only for members who are neither the current
					// user nor already friends.
					ajouter_layout.setVisibility(View.GONE);
					if (!membersList.get(i).getUserId().equalsIgnoreCase(currentUserId) && !membersList.get(i).isFriend()) {
						ajouter_layout.setVisibility(View.VISIBLE);
					}

					// The loop index is copied into a final local so that the click listener can
					// capture it.
					final int pos = i;
					ajouter_layout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Checked again at tap time, because the member may have been marked a
							// friend after this view was built.
							if (membersList.get(pos).isFriend()) {
								return;
							}
							if (InternetConnection.isConnected(getActivity())) {
								AddFriendDoInBackground addfriend = new AddFriendDoInBackground(membersList.get(pos).getUserId(), membersList.get(pos));
								addfriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								showToastNoNetwork();
							}
						}
					});

					viewHolder.members_dynamicview.addView(dynamicview);

				}

			} else {
				viewHolder.view12.setVisibility(View.GONE);
				viewHolder.dynamic_layout.setVisibility(View.GONE);
			}

			// A user who is not logged in sees the sign-in dialog. An open panel is only hidden,
			// and selectedPosition is not reset. Otherwise this row becomes selected and its
			// members are fetched, and the panel appears when the fetch redraws the list. Without
			// a network the selection still changes.
			viewHolder.participant_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!isLogin) {
						showSiginDialog();
						return;
					}
					if (viewHolder.dynamic_layout.isShown()) {
						viewHolder.dynamic_layout.setVisibility(View.GONE);
					} else {
						selectedPosition = position;
						if (InternetConnection.isConnected(getActivity())) {
							GetMembersDoInBackground membersDoInBackground = new GetMembersDoInBackground(lounges.getLoungeId());
							membersDoInBackground.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							showToastNoNetwork();
						}
					}
				}
			});
			// Chooses the action from the tag set in getView, not from the lounge object, so the
			// choice matches what the row currently shows.
			viewHolder.join_lounge_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isLogin) {
						showSiginDialog();
						return;
					}
					if (viewHolder.rejoin_tv.getTag().equals("false")) {
						if (InternetConnection.isConnected(mActivity)) {
							new AskToJoinLoungeAsyncTask(lounges).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							showToastNoNetwork();
						}
					} else if (viewHolder.rejoin_tv.getTag().equals("true")) {

						// Opens the lounge through the BaseFragment helper, passing the lounge and
						// its id.
						enterMurChasse(lounges, lounges.getLoungeId());

					} else if (viewHolder.rejoin_tv.getTag().equals("post lounge")) {

						// Asks for confirmation before accepting the invitation. The confirming
						// button starts ValidateInvitationToLounge if the network is available.
						AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);
						mBuilder.setTitle(getResources().getString(R.string.app_name));
						mBuilder.setMessage(getString(R.string.a_valider_alert_text, lounges.getLoungeName()));
						mBuilder.setCancelable(true);
						mBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (InternetConnection.isConnected(mActivity)) {
									new ValidateInvitationToLounge(lounges).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								} else {
									showToastNoNetwork();
								}

							}
						});
						// The negative button has no action beyond closing the dialog.
						mBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						mBuilder.create().show();
					}

				}
			});

			return v;
		}

		/**
		 * Caches the row's view lookups in the row's tag, so that recycled rows skip findViewById.
		 * map_layout is looked up twice when the holder is built.
		 */
		class ViewHolder {
			TextView chassename_tv, share_tv, members_tv, desc_tv, meet_date_title_tv, fin_date_title_tv, location_title_tv, meet_date_tv, fin_date_tv, map_tv, participant_tv, rejoin_tv;
			ImageView profile_image, join_icon;
			RelativeLayout view12, join_lounge_layout, participant_layout, dynamic_layout;
			LinearLayout map_layout, members_layout, members_dynamicview;
		}

	}

	/**
	 * Wraps the coordinates and a label in a Publications object for
	 * ViewMapFragment.createInstance with the FROM_CHASSE origin. The map is added over the
	 * content frame with slide animations and is put on the back stack, so back returns to the
	 * list.
	 */
	private void openOnMap(String lati, String longi, String address) {
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
		Publications publication = new Publications();
		publication.setLati(lati);
		publication.setLongi(longi);
		publication.setAddress(address);
		ViewMapFragment viewMapFragment = ViewMapFragment.createInstance(publication, NPConstants.FROM_CHASSE);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.add(R.id.content_frame, viewMapFragment, ViewMapFragment.class.getSimpleName()).commit();
	}
}
