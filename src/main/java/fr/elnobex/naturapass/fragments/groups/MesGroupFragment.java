/*
 * Shows a paged, searchable list of groups that is read first from a local JSON cache file and
 * then from the server, with per-row actions to enter, administer, leave or delete a group and a
 * floating action menu for creating content. loadData and the search and refresh listeners start
 * GetGroupsDoInBackground. That task parses JSON into tempGroupsList on a worker thread, and
 * showDetails then copies it into groupList, which GroupeAdapter renders. Leaving or deleting runs
 * ExecuteDeleteActionGroupDoInBackround, which removes the row from groupList and strips the group
 * from the cached JSON. query, pushGroupID and pushType are shared by the listeners and both tasks
 * and decide whether the cache is used and whether a push target is opened.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.floatbutton.FloatingActionButton;
import fr.jaldalia.widget.floatbutton.FloatingActionMenu;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MesGroupFragment extends BaseFragment implements OnClickListener {

	private View rootView;
	private TextView no_data, mes_group_tv;
	private PullToRefreshListView pull_to_refresh_lounges_lv;
	private ListView lounges_listView;
	private GroupeAdapter groupesAdapter;
	/**
	 * Backs the adapter; it is changed only on the UI thread, but the loading task reads its size
	 * on a worker thread to compute the paging offset.
	 */
	private ArrayList<MesGroupItem> groupList = new ArrayList<MesGroupItem>();
	/**
	 * Staging list for one parse; parseData swaps in a new list on the worker thread and
	 * showDetails appends it to groupList on the UI thread.
	 */
	private ArrayList<MesGroupItem> tempGroupsList = new ArrayList<MesGroupItem>();
	private InputMethodManager imm;
	private EditText search_editext;
	private TextView cancel_tv;
	private ImageView close_icon;
	private DisplayImageOptions options;
	/**
	 * URL-encoded search text, or null. When non-empty, the cache file is neither read nor written
	 * and a filter parameter is appended to the request.
	 */
	private String query;
	/**
	 * Group id taken from the arguments; 0 means no target. showDetails resets it after the first
	 * match so later loads do not reopen the group.
	 */
	private int pushGroupID = 0;
	private String pushType = null;
	private FloatingActionMenu fabMenuMain;
	private fr.jaldalia.widget.floatbutton.FloatingActionButton fabActionAmis, fabActionAgenda, fabActionGroup, fabActionDiscussion, fabActionSignalement, fabActionFavoritePlace;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.mes_group_layout, container, false);
		mes_group_tv = (TextView) rootView.findViewById(R.id.mes_group_tv);
		no_data = (TextView) rootView.findViewById(R.id.no_data);
		no_data.setVisibility(View.GONE);
		no_data.setText(mActivity.getString(R.string.empty_mes_groupes));
		pull_to_refresh_lounges_lv = (PullToRefreshListView) rootView.findViewById(R.id.listView);
		lounges_listView = pull_to_refresh_lounges_lv.getRefreshableView();
		// Pulling from the end triggers onRefresh, which loads the next page, so this list grows
		// at the bottom instead of reloading from the top.
		pull_to_refresh_lounges_lv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		cancel_tv = (TextView) rootView.findViewById(R.id.cancel_tv);
		close_icon = (ImageView) rootView.findViewById(R.id.close_icon);
		search_editext = (EditText) rootView.findViewById(R.id.search_editext);
		fabActionAgenda = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_agenda);
		fabActionAmis = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_amis);
		fabActionGroup = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_groupe);
		fabActionDiscussion = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_discussion);
		fabActionSignalement = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_publication);
		fabActionFavoritePlace = (fr.jaldalia.widget.floatbutton.FloatingActionButton) rootView.findViewById(R.id.action_favorite_1);
		fabActionAmis.setOnClickListener(this);
		fabActionAgenda.setOnClickListener(this);
		fabActionGroup.setOnClickListener(this);
		fabActionDiscussion.setOnClickListener(this);
		fabActionSignalement.setOnClickListener(this);
		fabActionFavoritePlace.setOnClickListener(this);

		// The agenda action is offered only to admin users; the other menu actions are always
		// visible.
		fabActionAgenda.setVisibility(PreferenceManager.getIsAdminUser(mActivity) ? View.VISIBLE : View.GONE);

		fabMenuMain = (FloatingActionMenu) rootView.findViewById(R.id.menu_float);

		fabMenuMain.setMenuButtonColorNormal(ContextCompat.getColor(mActivity, R.color.db_other));
		fabMenuMain.setMenuButtonColorPressed(ContextCompat.getColor(mActivity, R.color.db_other));
		fabMenuMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
			@Override
			public void onMenuToggle(boolean opened) {
				fabMenuMain.setBackgroundColor(ContextCompat.getColor(mActivity, opened ? R.color.alpha_black_bg : android.R.color.transparent));
				// Only when nothing is loaded: the empty-state text is hidden under the open
				// menu's dark overlay and shown again when the menu closes.
				if (groupList != null && groupList.size() == 0)
					no_data.setVisibility(opened ? View.GONE : View.VISIBLE);
			}
		});
		fabMenuMain.setClosedOnTouchOutside(true);
		fabMenuMain.setAnimated(true);

		handleGroupHeaderBar(rootView);
		groupesAdapter = new GroupeAdapter(mActivity);
		lounges_listView.setAdapter(groupesAdapter);
		// Keeps this instance, and so groupList and the search state, across configuration changes
		// instead of rebuilding them.
		setRetainInstance(true);
		// The corner radius is half the image dimension, so square avatars render as circles; one
		// placeholder covers loading, a missing URI and a failed load.
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2)).showImageOnLoading(R.drawable.empty_circle_placeholder)
				.showImageForEmptyUri(R.drawable.empty_circle_placeholder).showImageOnFail(R.drawable.empty_circle_placeholder).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// With Add_New the creation screen opens at once and the list still loads, but without the
		// blocking progress dialog.
		boolean isload = true;
		if (getArguments() != null) {
			pushGroupID = getArguments().getInt("groupID");
			pushType = getArguments().getString("PushType");
			if (getArguments().getBoolean("Add_New", false)) {
				isload = false;
				createGroup();
			}
		}
		loadData(isload);
		pull_to_refresh_lounges_lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (InternetConnection.isConnected(mActivity)) {
					// Flags mean next page, from the server, no dialog; the offset comes from
					// groupList.size().
					new GetGroupsDoInBackground(false, true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					// Offline, the pull spinner must be stopped here, because no task will reach
					// showDetails to stop it.
					pull_to_refresh_lounges_lv.onRefreshComplete();
					CommonMethods.showToastNoNetwork(mActivity);
				}
			}

		});

		// Search View
		imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		close_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the search drops the filter, empties the visible list and reloads the
				// first page from the server, which also reads the cache again because query is
				// now null.
				search_editext.getText().clear();
				query = null;
				groupList.clear();
				groupesAdapter.notifyDataSetChanged();
				new GetGroupsDoInBackground(true, true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		cancel_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only resets the field's look and keyboard; query and the loaded results stay as
				// they are until a new search or the clear icon.
				cancel_tv.setTextColor(Color.parseColor("#c0c0c0"));
				search_editext.setCursorVisible(false);
				search_editext.getText().clear();
				imm.hideSoftInputFromWindow(search_editext.getWindowToken(), 0);
			}
		});

		search_editext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				search_editext.setCursorVisible(true);
				search_editext.requestFocus();
				cancel_tv.setTextColor(Color.parseColor("#646464"));
			}
		});

		search_editext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
				if (keyCode == EditorInfo.IME_ACTION_SEARCH) {
					// The trimmed length must reach 4: "ab c" passes, "  abc " trims to "abc" and
					// is rejected. Returning false lets the keyboard's default action run.
					if (search_editext.getText().toString().trim().length() < 4) {
						Toast.makeText(mActivity, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
						return false;
					}

					imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
					try {
						// The untrimmed text is encoded. UTF-8 is always supported, so the catch
						// branch is not expected to run; if it did, a null query means an
						// unfiltered load.
						query = URLEncoder.encode(search_editext.getText().toString(), "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						query = null;
					}
					// The list is emptied before the first-page load so results from the previous
					// query never mix with the new ones.
					groupList.clear();
					groupesAdapter.notifyDataSetChanged();
					new GetGroupsDoInBackground(true, true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					return true;
				}
				return false;
			}
		});
		search_editext.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int count) {
				// count is the number of characters the edit inserted, so typing shows the clear
				// icon and an edit that inserts nothing, such as a deletion, hides it.
				if (count > 0)
					close_icon.setVisibility(View.VISIBLE);
				else
					close_icon.setVisibility(View.GONE);
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		setupViews(rootView, true);
		overrideBoldFonts(fabMenuMain);
		mes_group_tv.setTypeface(helevita_bold);
		setActiveGroupBar(1);
		// Timed analytics event; it is ended in onDestroyView.
		FlurryAgent.logEvent(MesGroupFragment.class.getName(), true);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.getSupportActionBar().show();
		((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(101);
		setToolbarDrawableTitle(R.drawable.group_bg_title, R.string.group);
		Logger.i(getClass().getName(), "call onResume");

		// One-shot flag set elsewhere; it is removed before reloading so the reload happens once.
		if (PreferenceUtils.getBoolean(NPConstants.REFRESH_GROUP_DATA, false, mActivity)) {
			PreferenceUtils.remove(NPConstants.REFRESH_GROUP_DATA, mActivity);
			refreshView();
		}

		// The group update takes priority over the info update. groupID is set from the stored
		// value before the reload, and the stored value is then reset to 0.
		if (PreferenceManager.isUpdateGroupes(mActivity)) {
			PreferenceManager.setUpdateGroupes(false, mActivity);
			groupID = PreferenceManager.getUpdatedGroupChasseID(mActivity);
			refreshView();
			PreferenceManager.setUpdatedGroupChasseID(0, mActivity);
		} else if (PreferenceManager.isUpdateGroupInfo(mActivity)) {
			PreferenceManager.setUpdateGroupInfo(false, mActivity);
			// Redraws the rows from the data already held, without a network call.
			updateInfo();
		}

		showGroupRequestCount(PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0, mActivity), false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FlurryAgent.endTimedEvent(MesGroupFragment.class.getName());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Every action except group creation hands the menu to a helper; creation opens its screen
		// and then closes the menu with animation.
		switch (id) {
		case R.id.action_amis:
			addAmis(fabMenuMain);
			break;
		case R.id.action_agenda:
			addAgenda(fabMenuMain);
			break;
		case R.id.action_favorite_1:
			addFavoritePlace(fabMenuMain);
			break;
		case R.id.action_publication:
			addSignalement(fabMenuMain);
			break;
		case R.id.action_discussion:
			addDiscussion(fabMenuMain);
			break;
		case R.id.action_groupe:
			createGroup();
			fabMenuMain.close(true);
			break;
		}
	}

	/**
	 * dp times screen density, rounded: 4 dp at density 2.75 gives 11 px.
	 */
	private int dpToPx(int dp) {
		return Math.round(dp * mActivity.getResources().getDisplayMetrics().density);
	}

	public void refreshView() {
		// Always a full first-page load with the progress dialog, reading the cache first when no
		// search is active.
		loadData(true);
	}

	public void updateInfo() {
		if (groupesAdapter != null) {
			groupesAdapter.notifyDataSetChanged();

		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Renders groupList by position; each bind reattaches listeners bound to that row's item.
	 */
	public class GroupeAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public GroupeAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return groupList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the index itself; getView reads groupList directly by position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the shared post popup layout with the report and blacklist rows hidden, so only
		 * edit and delete stay. Either choice dismisses the popup before acting.
		 */
		public void displayPopupWindow(final View parent, final ImageView anchorView, final MesGroupItem group) {

			final PopupWindow popupWindow = new PopupWindow(mActivity);

			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popUpView = layoutInflater.inflate(R.layout.mur_popup_window, null);
			popUpView.setBackgroundResource(R.drawable.group_round_popup_bg);
			RelativeLayout rl_editer = (RelativeLayout) popUpView.findViewById(R.id.rl_editer);
			RelativeLayout rl_supprimer = (RelativeLayout) popUpView.findViewById(R.id.rl_supprimer);
			RelativeLayout rl_signaler = (RelativeLayout) popUpView.findViewById(R.id.rl_sigaler);
			RelativeLayout rl_blacklist = (RelativeLayout) popUpView.findViewById(R.id.rl_blacklist);
			rl_signaler.setVisibility(View.GONE);
			rl_blacklist.setVisibility(View.GONE);
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					int id = v.getId();
					switch (id) {
					case R.id.rl_editer:
						enterAdminGroup(group);
						break;
					case R.id.rl_supprimer:
						closeGroup(group);
						break;
					}
				}
			};
			rl_editer.setOnClickListener(listener);
			rl_supprimer.setOnClickListener(listener);

			setupViews(popUpView, true);
			popupWindow.setContentView(popUpView);

			// Makes the window's own background fully transparent so only the layout's rounded
			// background shows.
			popupWindow.getBackground().setAlpha(0);
			int popupWith = (int) mActivity.getResources().getDimension(R.dimen.group_popup_with);
			popupWindow.setWidth(popupWith);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setOutsideTouchable(true);
			// Focusable and outside-touchable together let a tap outside dismiss the popup, which
			// runs the listener below.
			popupWindow.setFocusable(true);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Undoes the highlight applied after showing: the row button background
					// returns to transparent and the icon to the inactive one.
					parent.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
					anchorView.setImageResource(R.drawable.group_ic_setting);
				}
			});
			int margin = (int) Utils.convertDpToPixel(4.0f, mActivity);
			// The popup's left edge sits at the anchor's left edge plus xoff. With a popup 200 px
			// wide, a button 48 px wide and an 8 px margin, xoff = -200 + 48 - 8 = -160 and yoff =
			// 4, so the popup's right edge lands 40 px right of the anchor's left edge.
			popupWindow.showAsDropDown(anchorView, -popupWith + parent.getWidth() - margin, margin / 2);

			anchorView.setImageResource(R.drawable.mur_ic_action_setting_post_active);
			parent.setBackgroundResource(R.drawable.group_round_icon_bg);
		}

		@Override
		public View getView(int position, View viewConverted, ViewGroup parent) {
			ViewHolder holder;
			// Fonts are applied once, when the row is inflated; recycled rows keep them through
			// the holder stored in the tag.
			if (viewConverted == null) {
				viewConverted = inflater.inflate(R.layout.mes_group_listitem, null);
				holder = new ViewHolder();
				holder.user_name_tv = (TextView) viewConverted.findViewById(R.id.username_tv);
				holder.desc_tv = (TextView) viewConverted.findViewById(R.id.desc_tv);
				holder.share_tv = (TextView) viewConverted.findViewById(R.id.share_tv);
				holder.profile_image = (ImageView) viewConverted.findViewById(R.id.profile_image);
				holder.progressBar1 = (ProgressBar) viewConverted.findViewById(R.id.progressBar);
				holder.admin_top_layout = (RelativeLayout) viewConverted.findViewById(R.id.admin_top_layout);
				holder.access_admin_layout = (RelativeLayout) viewConverted.findViewById(R.id.access_admin_layout);
				holder.access1_layout = (LinearLayout) viewConverted.findViewById(R.id.access1_layout);
				holder.enter_group_layout = (LinearLayout) viewConverted.findViewById(R.id.enter_group_layout);
				holder.enter_group_layout_2 = (LinearLayout) viewConverted.findViewById(R.id.enter_group_layout_2);
				holder.admin_group_layout = (LinearLayout) viewConverted.findViewById(R.id.admin_group_layout);
				holder.close_group_layout = (LinearLayout) viewConverted.findViewById(R.id.close_group_layout);
				holder.leave_group_layout = (LinearLayout) viewConverted.findViewById(R.id.leave_group_layout);
				holder.waiting_layout = (LinearLayout) viewConverted.findViewById(R.id.waiting_layout);
				holder.waiting_tv = (TextView) viewConverted.findViewById(R.id.waiting_tv);
				holder.members_tv = (TextView) viewConverted.findViewById(R.id.members_tv);
				holder.admin_title_tv = (TextView) viewConverted.findViewById(R.id.admin_title_tv);
				holder.rl_setting_button = (LinearLayout) viewConverted.findViewById(R.id.rl_setting_button);
				holder.setting_button = (ImageView) viewConverted.findViewById(R.id.setting_button);
				overrideFonts(viewConverted, roboto_condensed);
				holder.user_name_tv.setTypeface(roboto_bold);
				holder.share_tv.setTypeface(roboto_light);
				holder.desc_tv.setTypeface(roboto_regular);
				holder.waiting_tv.setTypeface(roboto_regular);
				holder.members_tv.setTypeface(roboto_regular);
				holder.admin_title_tv.setTypeface(roboto_regular);
				viewConverted.setTag(holder);
			} else {
				holder = (ViewHolder) viewConverted.getTag();
			}
			final MesGroupItem groupItem = groupList.get(position);
			String user_name = groupItem.getGroupName();
			String desc = groupItem.getDesc();
			String profile_pic = groupItem.getPhoto();
			// Recycled rows can still show the active icon left by an open popup, so the inactive
			// icon is set on every bind.
			holder.setting_button.setImageResource(R.drawable.group_ic_setting);

			// The literal string "null" from the JSON is treated like an empty name.
			if (!TextUtils.isEmpty(user_name) && !user_name.equals("null"))
				holder.user_name_tv.setText(user_name);
			else
				holder.user_name_tv.setText("");

			if (desc != null)
				holder.desc_tv.setText(desc);
			else
				holder.desc_tv.setText("");

			// Access values 0, 1 and 2 each select a label; any other value sets no text here.
			if (groupItem.getAccess() == 0)
				holder.share_tv.setText(getString(R.string.mes_private));
			else if (groupItem.getAccess() == 1)
				holder.share_tv.setText(getString(R.string.mes_semi_private));
			else if (groupItem.getAccess() == 2)
				holder.share_tv.setText(getString(R.string.mes_public));

			holder.progressBar1.setVisibility(View.GONE);

			// A null URI makes the loader show the empty-URI placeholder configured in options,
			// which also replaces a recycled row's old image.
			if (!TextUtils.isEmpty(profile_pic) && !profile_pic.equals("null"))
				imageLoader.displayImage(profile_pic, holder.profile_image, options, null);
			else {
				holder.progressBar1.setVisibility(View.GONE);
				imageLoader.displayImage(null, holder.profile_image, options, null);
			}

			// Above 1 uses the plural label, exactly 1 the singular, and 0 or less hides the
			// count.
			if (groupItem.getNbSubscribers() > 1) {
				holder.members_tv.setVisibility(View.VISIBLE);
				holder.members_tv.setText(groupItem.getNbSubscribers() + " " + getString(R.string.members_plur));
			} else if (groupItem.getNbSubscribers() == 1) {
				holder.members_tv.setVisibility(View.VISIBLE);
				holder.members_tv.setText(groupItem.getNbSubscribers() + " " + getString(R.string.member_single));
			} else
				holder.members_tv.setVisibility(View.GONE);

			// Admin rows show the admin header, the settings button and the admin actions, and can
			// show pending requests; other rows show only the member actions.
			if (groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {
				holder.access_admin_layout.setVisibility(View.VISIBLE);
				holder.rl_setting_button.setVisibility(View.VISIBLE);
				holder.access1_layout.setVisibility(View.GONE);
				holder.admin_top_layout.setVisibility(View.VISIBLE);
				// Builds HTML so only the owner's first and last name appear in bold after the
				// prefix string.
				holder.admin_title_tv.setText(Html.fromHtml(getString(R.string.admin_by) + " <b>" + groupItem.getOwnerFirstName() + " " + groupItem.getOwnerLastName() + "</b>"));

				// Pending requests are shown only for access value 1 with at least one pending
				// request, using the singular label for exactly one.
				if (groupItem.getAccess() == 1 && groupItem.getNbPending() > 0) {
					holder.waiting_layout.setVisibility(View.VISIBLE);
					if (groupItem.getNbPending() > 1)
						holder.waiting_tv.setText(groupItem.getNbPending() + " " + getString(R.string.person_en_attente));
					else
						holder.waiting_tv.setText(groupItem.getNbPending() + " " + getString(R.string.person_en_attente_single));
				} else
					holder.waiting_layout.setVisibility(View.GONE);

			} else {
				holder.access1_layout.setVisibility(View.VISIBLE);
				holder.access_admin_layout.setVisibility(View.GONE);
				holder.rl_setting_button.setVisibility(View.GONE);
				holder.waiting_layout.setVisibility(View.GONE);
				holder.admin_top_layout.setVisibility(View.GONE);
			}

			// click events
			holder.waiting_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showValidatePendingRequest(groupItem);
				}
			});

			holder.enter_group_layout_2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					enterGroup(groupItem, groupItem.getGroupID());
				}
			});
			holder.enter_group_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					enterGroup(groupItem, groupItem.getGroupID());
				}
			});

			holder.user_name_tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					enterGroup(groupItem, groupItem.getGroupID());

				}
			});

			holder.admin_group_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					enterAdminGroup(groupItem);
				}
			});

			// Final copy of the holder so the anonymous listener can pass this row's button and
			// icon as the popup parent and anchor.
			final ViewHolder viewHolder = holder;
			holder.rl_setting_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					displayPopupWindow(viewHolder.rl_setting_button, viewHolder.setting_button, groupItem);
				}
			});

			holder.leave_group_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					leaveGroup(groupItem);
				}
			});
			return viewConverted;
		}

		class ViewHolder {
			TextView user_name_tv, desc_tv, share_tv, waiting_tv, members_tv, admin_title_tv;
			ImageView profile_image, setting_button;
			LinearLayout enter_group_layout, enter_group_layout_2, admin_group_layout, waiting_layout, close_group_layout, leave_group_layout, rl_setting_button, access1_layout;
			ProgressBar progressBar1;
			RelativeLayout access_admin_layout, admin_top_layout;
		}
	}

	// Enter Admin Group

	private void enterAdminGroup(MesGroupItem groupItem) {
		// Adds the admin screen over content_frame, without replacing this fragment, and puts it
		// on the back stack so Back returns to this list.
		if (groupItem == null)
			return;

		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		EditGroupListFragment editGroupListFragment = EditGroupListFragment.getInstance(groupItem);
		transaction.add(R.id.content_frame, editGroupListFragment, "EditGroupListFragment");
		transaction.addToBackStack("EditGroupListFragment");
		transaction.commit();
	}

	/**
	 * After confirmation, runs the shared task in leave mode, which sends a DELETE to the user's
	 * joinnews URL for this group.
	 */
	private void leaveGroup(final MesGroupItem groupItem) {
		if (groupItem == null)
			return;
		String message = getString(R.string.leave_group_content, groupItem.getGroupName());
		CommonMethods.showConfirmMessage(mActivity, getString(R.string.leave_group), message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new ExecuteDeleteActionGroupDoInBackround(groupItem, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	/**
	 * Same flow as leaving, but in close mode, which sends a DELETE to the group's own URL.
	 */
	private void closeGroup(final MesGroupItem groupItem) {
		if (groupItem == null)
			return;
		String message = getString(R.string.delete_group_content, groupItem.getGroupName());
		CommonMethods.showConfirmMessage(mActivity, getString(R.string.delete_group_title), message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new ExecuteDeleteActionGroupDoInBackround(groupItem, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	// Create Group
	private void createGroup() {

		// Passes how many groups are loaded right now as TotalGroup; during a load, or from
		// onCreateView, this can be a partial count.
		FragmentManager fm = mActivity.getSupportFragmentManager();
		Bundle bundle = new Bundle();
		bundle.putInt("TotalGroup", groupList.size());
		CreateGroupFragmentStep1 fragment = new CreateGroupFragmentStep1();
		fragment.setArguments(bundle);
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.add(R.id.content_frame, fragment, "CreateGroupFragmentStep1");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	// Validate group request
	private void showValidatePendingRequest(MesGroupItem groupItem) {
		if (groupItem == null)
			return;
		// isAdmin follows the row's subscriber access, and the whole item is passed as a
		// parcelable next to its id.
		Bundle args = new Bundle();
		args.putInt("groupID", groupItem.getGroupID());
		args.putString("from", "MesGroup");
		args.putBoolean("isAdmin", groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
		args.putParcelable("groupObject", groupItem);
		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		GroupMembersManagement groupMembersManagement = new GroupMembersManagement();
		groupMembersManagement.setArguments(args);
		fragmentTransaction.add(R.id.content_frame, groupMembersManagement, "GroupMembersManagement");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	// Leave or delete a group
	private class ExecuteDeleteActionGroupDoInBackround extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts as a 400 response in onPreExecute, so onPostExecute treats a skipped or thrown
		 * request as a failure.
		 */
		private WebResponse response;
		private Intent intent;
		private MesGroupItem group;
		private boolean isCloseGroup;
		private WebResponse loginResponse;

		public ExecuteDeleteActionGroupDoInBackround(MesGroupItem group, boolean isCloseGroup) {
			this.group = group;
			this.isCloseGroup = isCloseGroup;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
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

		public void getWebserviceDetails() {

			if (!isAdded())
				return;

			try {
				// Both URLs are built every time; isCloseGroup picks the group URL for delete and
				// the user joinnews URL for leave, and both are sent as HTTP DELETE.
				String GroupLeaveUrl = getString(R.string.groupes_url) + "/" + PreferenceManager.getUserId(mActivity) + "/" + "joinnews" + "/" + group.getGroupID();
				String GroupDeleteUrl = getString(R.string.groupes_url) + "/" + group.getGroupID();
				String url = isCloseGroup ? GroupDeleteUrl : GroupLeaveUrl;
				response = BaseWebService.getInstance().delete(url);

				switch (response.code) {
				case 200:
					// On success the group is also removed from the local GroupDB; the in-memory
					// list is updated later on the UI thread.
					GroupDB.getInstance().delete(group.getGroupID());
					break;
				// Session rejected. Without a saved login the user is logged out on the UI thread.
				// Otherwise the task logs in again with the stored FB id or the stored email and
				// password, and on success saves the profile and calls this method again, which
				// replaces response with the retried result.
				case 401: {

					// if the login is not saved, log out the user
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

					String LoginURL;
					if (PreferenceManager.isFBLogin(mActivity)) {
						String fbUserName = PreferenceManager.getFBUserId(mActivity);
						LoginURL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + fbUserName + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
								+ "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
						loginResponse = BaseWebService.getInstance().getWithoutSession(LoginURL);
					} else {
						String userNamePref = PreferenceManager.getLoginUserName(mActivity);
						String passwordPref = PreferenceManager.getLoginPassword(mActivity);
						LoginURL = getString(R.string.login_url) + "email=" + userNamePref + "&password=" + passwordPref + "&device=" + getString(R.string.android) + "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
						loginResponse = BaseWebService.getInstance().getWithoutSession(LoginURL);
					}

					// Maintenance status from the login call ends this activity and starts the
					// maintenance screen in a fresh task.
					if (loginResponse.code == 503) {
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					} else {
						if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								getWebserviceDetails();
							}
						} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						} else
							showToast(loginResponse.content);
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
					// Any other status shows the server's content as a toast, and the list is left
					// unchanged because response.code is not 200.
					showToast(response.content);
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

		@Override
		protected void onPostExecute(Void result) {

			if (!isAdded())
				return;

			showProgressDialog(false);
			// The group object came from the row, so it is the same instance held in groupList and
			// remove finds it.
			if (response.code == 200) {
				groupList.remove(group);
				groupesAdapter.notifyDataSetChanged();
				// When the last group is gone, the empty text is chosen by connectivity and the
				// main cache file is blanked so the next load does not restore the group.
				if (groupList.size() == 0) {
					no_data.setVisibility(View.VISIBLE);
					mes_group_tv.setVisibility(View.GONE);
					no_data.setText(mActivity.getString(ConnectivityUtils.isConnected(mActivity) ? R.string.empty_mes_groupes : R.string.no_data_when_no_network));
					writeJsonfile("mes_groupe_cache_file.json", "");
				}
				try {
					// Strips the group from cached JSON so it does not reappear offline.
					// group_hunt_data is edited when it has content; only when it is empty is the
					// main cache file edited instead. Ids are compared as strings, so group 42
					// removes the entry whose id is "42".
					String jsonStr = loadJsonFile("group_hunt_data");

					if (!TextUtils.isEmpty(jsonStr)) {
						JSONObject obj = new JSONObject(jsonStr);
						if (obj.has("groups")) {
							JSONArray jsongroups = obj.getJSONArray("groups");
							int huntCount = jsongroups.length();
							if (huntCount > 0) {
								JSONArray jsonarray = new JSONArray();
								for (int i = 0; i < huntCount; i++) {
									JSONObject jsonHunt = jsongroups.getJSONObject(i);
									String id = jsonHunt.getString("id");
									if (!id.equalsIgnoreCase(String.valueOf(group.getGroupID())))
										jsonarray.put(jsonHunt);
								}
								obj.put("groups", jsonarray);
								writeJsonfile("group_hunt_data", obj.toString());
							}
						}
					} else {
						jsonStr = loadJsonFile("mes_groupe_cache_file.json");
						if (!TextUtils.isEmpty(jsonStr)) {
							JSONObject obj = new JSONObject(jsonStr);
							if (obj.has("groups")) {
								JSONArray jsongroups = obj.getJSONArray("groups");
								int huntCount = jsongroups.length();
								if (huntCount > 0) {
									JSONArray jsonarray = new JSONArray();
									for (int i = 0; i < huntCount; i++) {
										JSONObject jsonHunt = jsongroups.getJSONObject(i);
										String id = jsonHunt.getString("id");
										if (!id.equalsIgnoreCase(String.valueOf(group.getGroupID())))
											jsonarray.put(jsonHunt);
									}
									obj.put("groups", jsonarray);
									writeJsonfile("mes_groupe_cache_file.json", obj.toString());
								}
							}
						}
					}

				} catch (Exception e) {
				}
			}
		}
	}

	private void loadData(boolean showLoading) {
		// Online, the update flag is cleared and the task reads the cache and then the server.
		// Offline, it reads only the cache and a toast reports the missing network.
		if (ConnectivityUtils.isConnected(mActivity)) {
			PreferenceManager.setUpdateGroupes(false, mActivity);
			new GetGroupsDoInBackground(true, true, showLoading).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetGroupsDoInBackground(true, false, showLoading).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			CommonMethods.showToastNoNetwork(mActivity);
		}
	}

	/**
	 * The flags mean: isFirstLoad replaces the list and uses offset 0, isLoadFromServer allows the
	 * network request, and isShowLoading controls the blocking dialog.
	 */
	private class GetGroupsDoInBackground extends AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private Intent intent;
		private WebResponse loginResponse;
		private MesGroupItem pushItem = null;
		private boolean isFirstLoad;
		private boolean isLoadFromServer;
		private boolean isShowLoading;

		public GetGroupsDoInBackground(boolean isFirstLoad, boolean isLoadFromServer, boolean isShowLoading) {
			this.isFirstLoad = isFirstLoad;
			this.isLoadFromServer = isLoadFromServer;
			this.isShowLoading = isShowLoading;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isShowLoading) {
				no_data.setVisibility(View.GONE);
				mes_group_tv.setVisibility(View.GONE);
				showProgressDialog(true, true);
			}

			// Clears leftovers from an earlier run so showDetails adds nothing stale if this run
			// parses nothing.
			if (tempGroupsList.size() != 0) {
				tempGroupsList.clear();
			}
			response = new WebResponse();
			// Default status, so a task that never reaches the server shows the timeout text on an
			// empty first load.
			response.code = 400;
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (!isAdded())
				return;

			showProgressDialog(false);

			// If the server call failed, tempGroupsList still holds the cached groups, so on a
			// first load showDetails clears the list and shows the cache again instead of nothing.
			showDetails();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Runs after the cache has been parsed, so cached groups appear before the network
			// reply. The dialog is hidden early only if that produced rows.
			super.onProgressUpdate(values);

			if (!isAdded())
				return;

			showDetails();
			if (groupList.size() > 0) {
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			try {
				// The cache is used only for an unfiltered first page; searches and later pages
				// always need the server.
				if (isFirstLoad && TextUtils.isEmpty(query)) {
					response.content = loadJsonFile("mes_groupe_cache_file.json");
					if (!TextUtils.isEmpty(response.content)) {
						parseData();
						publishProgress();
					}
				}

				if (!isLoadFromServer)
					return;

				String url = getString(R.string.groupes_url) + "/" + getString(R.string.owning_url);
				// Pages of 20: a first load asks for offset 0, and with 40 rows already loaded the
				// next page asks for offset 40.
				if (isFirstLoad)
					url += "limit=20&offset=0";
				else
					url += "limit=20&offset=" + groupList.size();

				if (!TextUtils.isEmpty(query))
					url += "&filter=" + query;

				response = BaseWebService.getInstance().get(url);
				switch (response.code) {
				case 200: {
					if (!TextUtils.isEmpty(response.content)) {
						parseData();
						// The raw reply is cached only for an unfiltered first page, so the cache
						// always holds the top of the unfiltered list.
						if (isLoadFromServer && isFirstLoad && TextUtils.isEmpty(query))
							writeJsonfile("mes_groupe_cache_file.json", response.content);
					}
				}
					break;
				case 401: {

					// if the login is not saved, log out the user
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

					String LoginURL;
					// Same re-login flow as the delete task: on success the profile is saved and
					// the whole request, including the cache step, runs again.
					if (PreferenceManager.isFBLogin(mActivity)) {
						String fbUserName = PreferenceManager.getFBUserId(mActivity);
						LoginURL = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + fbUserName + "&device=" + getString(R.string.android) + "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
						loginResponse = BaseWebService.getInstance().getWithoutSession(LoginURL);
					} else {
						String userNamePref = PreferenceManager.getLoginUserName(mActivity);
						String passwordPref = PreferenceManager.getLoginPassword(mActivity);
						LoginURL = getString(R.string.login_url) + "email=" + userNamePref + "&password=" + passwordPref + "&device=" + getString(R.string.android) + "&identifier="
								+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
						loginResponse = BaseWebService.getInstance().getWithoutSession(LoginURL);
					}

					if (loginResponse.code == 503) {
						mActivity.finish();
						intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					} else {
						if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								getWebserviceDetails();
							}
						} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						} else
							showToast(loginResponse.content);
					}

				}
					break;
				case 503:
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;
				// Code 1000 shows the response content as a toast; codes without a case here do
				// nothing more.
				case 1000:
					showToast(response.content);
					break;
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

		/**
		 * Builds a fresh list instead of clearing the old one; items the parser returns as null
		 * are skipped. A reply without a groups array throws, which the caller catches and logs.
		 */
		private void parseData() throws JSONException {
			tempGroupsList = new ArrayList<MesGroupItem>();
			JSONObject jsonResponse = new JSONObject(response.content);
			JSONArray groupsArray = jsonResponse.getJSONArray("groups");
			for (int i = 0; i < groupsArray.length(); i++) {
				JSONObject jsGroupItem = groupsArray.getJSONObject(i);
				MesGroupItem groupItem = DataParseUtils.parseGroupItem(jsGroupItem);
				if (groupItem != null) {
					tempGroupsList.add(groupItem);
					// Remembers the row matching the push target so showDetails can open it after
					// the first load.
					if (pushGroupID > 0 && groupItem.getGroupID() == pushGroupID)
						pushItem = groupItem;

				}
			}
		}

		public void showDetails() {
			// A first load replaces the whole list; a later page is appended after the rows
			// already shown.
			if (isFirstLoad)
				groupList.clear();

			if (tempGroupsList != null && tempGroupsList.size() > 0) {
				no_data.setVisibility(View.GONE);
				mes_group_tv.setVisibility(View.GONE);
				groupList.addAll(tempGroupsList);
				groupesAdapter.notifyDataSetChanged();

				if (isFirstLoad) {
					// After a first load the list scrolls back to its first row.
					lounges_listView.setSelectionAfterHeaderView();
					if (pushItem != null && pushGroupID > 0) {
						if (pushType != null) {
							// An accepted join opens the group; a join request, asked or
							// valid-asked, opens the pending-request screen. Any other type does
							// nothing, but the target is still cleared.
							if (pushType.equalsIgnoreCase("group.join.accepted")) {
								enterGroup(pushItem, pushItem.getGroupID());

							} else if (pushType.equalsIgnoreCase("group.join.valid-asked") || pushType.equalsIgnoreCase("group.join.asked")) {
								showValidatePendingRequest(pushItem);
							}
						}
						pushGroupID = 0;
					}
				}

			} else if (isFirstLoad) {
				no_data.setVisibility(View.VISIBLE);
				mes_group_tv.setVisibility(View.GONE);
				groupesAdapter.notifyDataSetChanged();
				// Empty first load. For a 200 reply the text depends on whether a search was
				// active and whether the device is online; any other status shows the timeout
				// text.
				if (response.code == 200) {
					if (!TextUtils.isEmpty(query))
						no_data.setText(mActivity.getString(ConnectivityUtils.isConnected(mActivity) ? R.string.mes_search_group_empty : R.string.no_data_when_no_network));
					else
						no_data.setText(mActivity.getString(ConnectivityUtils.isConnected(mActivity) ? R.string.empty_mes_groupes : R.string.no_data_when_no_network));
				} else
					no_data.setText(mActivity.getString(R.string.no_data_when_network_timeout));
			}
			// Keeps the inherited group total in line with the rows now loaded, and stops the pull
			// spinner for every kind of load.
			TotalMyGroup = groupList.size();
			pull_to_refresh_lounges_lv.onRefreshComplete();
		}

	}

	@Override
	protected void showAllGroup() {
		// Opens the full group list over this one with an empty argument bundle, on the back
		// stack.
		Bundle args = new Bundle();
		TousLesGroupFragment tousLesGroupFragment = new TousLesGroupFragment();

		FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		tousLesGroupFragment.setArguments(args);
		fragmentTransaction.add(R.id.content_frame, tousLesGroupFragment, "TousLesGroupFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

	}

	@Override
	protected void showGroupCommonSettings() {
		// Opens the shared group settings screen over this list with the back stack, so Back
		// returns here.
		GroupCommonSettings commonSettings = new GroupCommonSettings();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content_frame, commonSettings, "ChasseCommonSettings");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	protected void showMyGroup() {
		// do nothing
	}

	@Override
	protected void showInviteScreen() {

		// Opens the group invitation screen over this list, on the back stack.
		GroupAcceptInviteFragment groupInviteFragment = new GroupAcceptInviteFragment();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content_frame, groupInviteFragment, "GroupAcceptInviteFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}

}
