/*
 * Shows the menu for editing an existing publication and opens the matching step fragment for the
 * entry the user taps. The post, group, lounge and origin code arrive through the arguments Bundle
 * built by getInstance and are read back in onCreate. onCreateView picks a layout and header from
 * the origin code and builds the menu, dropping two entries when the post is not geolocated.
 * onResume and onBackPress keep the application-wide edit publication and alert flag in step with
 * this screen. The tab callbacks from the base fragment each push a group or chasse screen onto
 * content_frame, built from groupObject or loungeObject.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMapFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseMembersManagement;
import fr.elnobex.naturapass.fragments.chasses.ChasseNonAdminInfoFragment;
import fr.elnobex.naturapass.fragments.chasses.ChasseSettings;
import fr.elnobex.naturapass.fragments.groups.GroupAgendaFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.fragments.groups.GroupMapFragment;
import fr.elnobex.naturapass.fragments.groups.GroupSettings;
import fr.elnobex.naturapass.fragments.publication.CreatePublicationStep1;
import fr.elnobex.naturapass.fragments.publication.CreatePublicationStep2;
import fr.elnobex.naturapass.fragments.publication.CreatePublicationStep3;
import fr.elnobex.naturapass.fragments.publication.CreatePublicationStep4;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Menu screen for editing a publication, shown on top of group, chasse, live or wall screens
 * depending on the origin code in from.
 */
public class EditListFragment extends BaseFragment {
	public final static String TAG = "EditListFragment";

	/**
	 * Wraps the data list, so the rows shown and the entries matched on click come from the same
	 * strings.
	 */
	private EditAdapter adapter;
	/**
	 * Full menu from the edit_pub resource array, always in resource order; the click handler
	 * compares entries against its first four slots.
	 */
	private String[] listItems;
	/**
	 * Entries actually displayed, either all of listItems or listItems without indices 2 and 3.
	 */
	private ArrayList<String> data;

	/**
	 * Origin code that decides layout, header bar, action bar visibility and which map screen
	 * showCarteTab opens.
	 */
	private int from = NPConstants.FROM_MUR;

	private TextView tvTitle;
	private ExpandableHeightListView lstSetting;
	private Publications publication;

	/**
	 * Stores each argument under a fixed key ("post", "mesgroup", "mesloung", "from") that
	 * onCreate reads back, so the values survive fragment re-creation; the parcelables may be
	 * null.
	 */
	public static EditListFragment getInstance(Publications publications, MesGroupItem groupobject, MesLounges loungObject,
			int from) {

		Bundle args = new Bundle();
		args.putParcelable("post", publications);
		args.putParcelable("mesgroup", groupobject);
		args.putParcelable("mesloung", loungObject);
		args.putInt("from", from);

		EditListFragment fragment = new EditListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each field falls back to null, or from falls back to FROM_MUR, when the fragment was
		// created without arguments.
		publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
		groupObject = getArguments() != null ? (MesGroupItem) getArguments().getParcelable("mesgroup") : null;
		loungeObject = getArguments() != null ? (MesLounges) getArguments().getParcelable("mesloung") : null;
		from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// Group and chasse origins reuse their own header bars, the detail and live origins get a
		// standalone top bar with a back button, and every other origin shows no top bar.
		switch (from) {
			case NPConstants.FROM_GROUP:
			case NPConstants.FROM_GROUP_MAP:
				view = inflater.inflate(R.layout.g_edit_publication_list_fragment, container, false);
				handleInsideGroupHeaderBar(view);
				// Marks the second tab of the group header bar as the active one, the same tab
				// this screen belongs to.
				setActiveInsideGroupBar(1);
				break;
			case NPConstants.FROM_CHASSE:
			case NPConstants.FROM_CHASSE_MAP:
				view = inflater.inflate(R.layout.c_edit_publication_list_fragment, container, false);
				// Without a lounge object, the header is built without admin rights and with the
				// inherited loungeID instead of the lounge's own id.
				if (loungeObject != null) {
					handleInsideChasseHeaderBar(view, (loungeObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS), loungeObject.getLoungeId());
				} else {
					handleInsideChasseHeaderBar(view, false, loungeID);
				}
				// Highlights only the wall icon and label; every other chasse tab is drawn grey or
				// inactive.
				ic_chasse_mur.setImageResource(R.drawable.ic_chasse_mur_active);
				ic_chasse_map.setImageResource(R.drawable.ic_chasse_map_inactive);
				ic_chasse_chat.setImageResource(R.drawable.ic_chasse_chat_inactive);
				ic_chasse_member.setImageResource(R.drawable.ic_chasse_member_inactive);
				ic_chasse_setting.setImageResource(R.drawable.ic_chasse_setting_inactive);

				tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));
				tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
				tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
				tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
				tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
				tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
				break;
			case NPConstants.FROM_GROUP_DETAIL:
			case NPConstants.FROM_CHASSE_DETAIL:
				// The detail variants differ only in the top bar colour; each back button runs
				// onBackPress, which also clears the shared edit state.
				view = inflater.inflate(R.layout.mur_setting_fragment, container, false);
				((RelativeLayout)view.findViewById(R.id.top_content)).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.login_button));
				((RelativeLayout)view.findViewById(R.id.rl_back)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPress();
					}
				});
				break;
			case NPConstants.FROM_LIVE_DETAIL:
				view = inflater.inflate(R.layout.mur_setting_fragment, container, false);
				((RelativeLayout)view.findViewById(R.id.top_content)).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.map_live_actionbar));
				((RelativeLayout)view.findViewById(R.id.rl_back)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPress();
					}
				});
				break;
			case NPConstants.FROM_MUR_DETAIL:
				view = inflater.inflate(R.layout.mur_setting_fragment, container, false);
				((RelativeLayout)view.findViewById(R.id.top_content)).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.mur_actionbar_background));
				((RelativeLayout)view.findViewById(R.id.rl_back)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPress();
					}
				});
				break;
			// Any origin not listed, FROM_MUR included, hides the top bar entirely.
			default:
				view = inflater.inflate(R.layout.mur_setting_fragment, container, false);
				((RelativeLayout)view.findViewById(R.id.top_content)).setVisibility(View.GONE);
				break;
		}

		((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(from);
		// Before the menu is built, the application records this origin for its alert handling,
		// and a stored "obser_value" string and a "new_tree" file are reset.
		PreferenceUtils.saveString("obser_value", "", mActivity);
		Utils.deleteFile(mActivity, "new_tree");

		tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
		lstSetting = (ExpandableHeightListView) view.findViewById(R.id.lst_setting);

		tvTitle.setText(mActivity.getString(R.string.edit_pub_title));

		lstSetting.setExpanded(true);
		// publication is dereferenced just below, so the fragment needs a non-null "post"
		// argument.
		listItems = mActivity.getResources().getStringArray(R.array.edit_pub);

		// Only the exact string "true" counts as geolocated; null, empty or any other value takes
		// the shortened list.
		if (!TextUtils.isEmpty(publication.getGeoLoc()) && publication.getGeoLoc().equals("true")) {
			data = new ArrayList<String>(Arrays.asList(listItems));

		} else {
			// Without geolocation, entries 2 and 3 are not offered
			data = new ArrayList<String>();
			for (int i = 0; i < listItems.length; i++) {
				if (i != 2 && i != 3) {
					data.add(listItems[i]);
				}
			}
		}
		// ArrayAdapter keeps this same list object, so refill later clears and refills data's
		// original list in place.
		adapter = new EditAdapter(mActivity, data);
		lstSetting.setAdapter(adapter);
		setupViews(view, true);
		tvTitle.setTypeface(helevita_bold);
		lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The tapped entry is matched by its text rather than its position because
				// positions shift once entries 2 and 3 are removed. Example: without geolocation,
				// position 2 holds listItems[4] when the array has a fifth entry, which matches
				// none of the four branches, so the tap does nothing.
				String name = data.get(position);
				Logger.d("Menu Click", "pos: " + position + ", name= " + name);

				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				// Each step is added over this fragment, not replaced, and put on the back stack,
				// so Back returns to this menu.
				if (name.equalsIgnoreCase(listItems[0])) {
					ft.addToBackStack(null);
					ft.add(R.id.content_frame, CreatePublicationStep1.getInstance(publication, from, -1),
							"CreatePublicationStep1").commit();

				} else if (name.equalsIgnoreCase(listItems[1])) {
					ft.addToBackStack(null);
					ft.add(R.id.content_frame, CreatePublicationStep2.createInstance(publication, from), "CreatePublicationStep2")
							.commit();

				} else if (name.equalsIgnoreCase(listItems[2])) {
					ft.addToBackStack(null);
					ft.add(R.id.content_frame, CreatePublicationStep3.getInstance(publication, null, from),
							"CreatePublicationStep3").commit();

				} else if (name.equalsIgnoreCase(listItems[3])) {
					ft.addToBackStack(null);
					ft.add(R.id.content_frame, CreatePublicationStep4.getInstance(publication, null, from),
							"CreatePublicationStep4").commit();
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The application-level edit publication is the one stored by the previous onResume, or by
		// another screen before this one showed.
		Publications pTempPub = ((NaturapassApplication) mActivity.getApplicationContext()).getmEditPublications();
		if (pTempPub != null) {
			String strGeoLoc = pTempPub.getGeoLoc();
			if (!TextUtils.isEmpty(strGeoLoc) && !strGeoLoc.equals("true")) {
				String strLocBySale = publication.getGeoLoc();
				if (!TextUtils.isEmpty(strLocBySale) && strLocBySale.equals("true")) {
					data = new ArrayList<String>(Arrays.asList(listItems));
					// The full list is restored only when the stored copy was not geolocated and
					// this publication now is. data was just replaced by a new list, so clearing
					// the adapter's old list does not empty the entries being copied in.
					adapter.refill(data);
				}
			}
		}
		((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(publication);

		// Once this publication has been stored for the next check, the action bar is hidden for
		// the detail and live origins, which draw their own top bar from mur_setting_fragment.
		if (from == NPConstants.FROM_CHASSE_DETAIL ||
			from == NPConstants.FROM_GROUP_DETAIL ||
			from == NPConstants.FROM_LIVE_DETAIL ||
			from == NPConstants.FROM_MUR_DETAIL) {
			mActivity.getSupportActionBar().hide();
		}
	}

	/**
	 * Renders each menu entry as a single-title row and lets onResume replace the entries in
	 * place.
	 */
	public class EditAdapter extends ArrayAdapter<String> {

		private Context context;
		private ArrayList<String> values;

		public EditAdapter(Context context, ArrayList<String> values) {
			// A resource id of -1 is passed because getView inflates its own row layout and never
			// uses the adapter's default one.
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		/**
		 * Clears and refills the list handed to the constructor rather than swapping references,
		 * then tells the list view to redraw.
		 */
		public void refill(ArrayList<String> list) {
			values.clear();
			values.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and their child views cached in a ViewHolder tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.choix_spec_niv1_row, parent, false);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String s = values.get(position);
			holder.tvTitle.setText(s);
			// The row layout carries an icon, but this menu always hides it and shows text only.
			holder.ivIcon.setVisibility(View.GONE);
			return convertView;
		}

		class ViewHolder {
			ImageView ivIcon;
			TextView tvTitle;
		}

	}

	@Override
	protected void showAgendaTab() {
		// Needs a non-null groupObject; isAdmin comes from the group's subscriber access, not from
		// the owner id.
		Bundle bundle = new Bundle();
		bundle.putInt("groupID", groupObject.getGroupID());

		bundle.putString("from", "GroupMur");
		bundle.putParcelable("groupObject", groupObject);

		bundle.putBoolean("isAdmin", groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
		bundle.putInt("TotalGroup", TotalMyGroup);

		FragmentManager manager = mActivity.getSupportFragmentManager();
		// With more than two back-stack entries, one is popped before the agenda is added, so
		// switching tabs does not keep deepening the stack.
		if(manager.getBackStackEntryCount() > 2)
			manager.popBackStack();

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		GroupAgendaFragment groupInfoFragment = new GroupAgendaFragment();
		groupInfoFragment.setArguments(bundle);
		ft.add(R.id.content_frame, groupInfoFragment, "GroupAgendaFragment");
		ft.addToBackStack("GroupAgendaFragment");
		ft.commit();
	}
	@Override
	protected void showCarteTab() {
		// Only from == 102 and 107 open the chasse map. Every other value takes the group branch
		// and relies on groupObject.
		if (from == NPConstants.FROM_CHASSE || from == NPConstants.FROM_CHASSE_MAP) {
			// Needs a non-null loungeObject.
			Bundle bundle = new Bundle();

			bundle.putInt("chasseID", loungeObject.getLoungeId());
			bundle.putString("from", "GroupMur");
			bundle.putParcelable("chasseObject", loungeObject);
			// For the chasse map, admin means the stored user id equals the lounge owner id
			// compared as text, unlike showMembers, which uses subscriber access.
			bundle.putBoolean("isAdmin", PreferenceManager.getUserId(mActivity).equalsIgnoreCase("" + loungeObject.getOwnerId()));

			ChasseMapFragment chasseMapFragment = (ChasseMapFragment) mActivity.getSupportFragmentManager()
					.findFragmentByTag("ChasseMapFragment");
			// A map fragment still held under the same tag has its map cleared before a new one is
			// added under that tag.
			if (chasseMapFragment != null) {
				chasseMapFragment.clearMapInstance();
			}

			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			chasseMapFragment = new ChasseMapFragment();
			chasseMapFragment.setArguments(bundle);
			ft.add(R.id.content_frame, chasseMapFragment, "ChasseMapFragment");
			ft.addToBackStack(null);
			ft.commit();

		} else {
			Bundle bundle = new Bundle();

			bundle.putInt("groupID", groupObject.getGroupID());
			bundle.putString("from", "GroupMur");
			bundle.putParcelable("groupObject", groupObject);
			// For the group map, admin status comes from subscriber access.
			bundle.putBoolean("isAdmin", (groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) ? true : false);

			GroupMapFragment groupMapFragment = (GroupMapFragment) mActivity.getSupportFragmentManager().findFragmentByTag(
					"GroupMapFragment");

			if (groupMapFragment != null) {
				groupMapFragment.clearMapInstance();
			}

			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			groupMapFragment = new GroupMapFragment();
			groupMapFragment.setArguments(bundle);
			ft.add(R.id.content_frame, groupMapFragment, "GroupMapFragment");
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	@Override
	protected void showInsideGroupSetting() {
		Bundle bundle = new Bundle();

		bundle.putInt("groupID", groupObject.getGroupID());
		bundle.putString("from", "GroupMur");
		bundle.putParcelable("groupObject", groupObject);
		bundle.putBoolean("isAdmin", groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
		bundle.putInt("TotalGroup", TotalMyGroup);

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		GroupSettings groupSettings = new GroupSettings();
		groupSettings.setArguments(bundle);
		ft.add(R.id.content_frame, groupSettings, "GroupSettings");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void showDiscussion() {
		Bundle bundle = new Bundle();
		// Needs a non-null loungeObject; admin status compares the stored user id with the owner
		// id.
		bundle.putInt("chasseID", loungeObject.getLoungeId());
		bundle.putString("from", "GroupMur");
		bundle.putParcelable("chasseObject", loungeObject);
		bundle.putBoolean("isAdmin", PreferenceManager.getUserId(mActivity).equalsIgnoreCase(loungeObject.getOwnerId() + ""));
		bundle.putInt("TotalMyChasse", TotalMyChasse);

		FragmentManager manager = mActivity.getSupportFragmentManager();
		// Same back-stack trimming as the agenda tab: one entry is popped when the count exceeds
		// two.
		if(manager.getBackStackEntryCount() > 2)
			manager.popBackStack();

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ChasseDiscussionFragment chasseDiscussionFragment = new ChasseDiscussionFragment();
		chasseDiscussionFragment.setArguments(bundle);
		ft.add(R.id.content_frame, chasseDiscussionFragment, "ChasseDiscussionFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void showGroupChat() {
		// The base implementation runs first; the group id then comes from the inherited groupID
		// field rather than from groupObject.
		super.showGroupChat();

		Bundle bundle = new Bundle();

		bundle.putInt("groupID", groupID);
		bundle.putString("from", "GroupMur");
		bundle.putParcelable("groupObject", groupObject);

		bundle.putBoolean("isAdmin", groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);

		FragmentManager manager = mActivity.getSupportFragmentManager();
		if(manager.getBackStackEntryCount() > 2)
			manager.popBackStack();

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		GroupChatFragment groupChatFragment = new GroupChatFragment();
		groupChatFragment.setArguments(bundle);
		ft.add(R.id.content_frame, groupChatFragment, "GroupChatFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void showInsideChasseSetting() {
		Bundle bundle = new Bundle();
		bundle.putInt("chasseID", loungeObject.getLoungeId());
		bundle.putString("from", "GroupMur");
		bundle.putParcelable("chasseObject", loungeObject);
		bundle.putBoolean("isAdmin",
				PreferenceManager.getUserId(mActivity).equalsIgnoreCase(loungeObject.getOwnerId() + ""));
		bundle.putInt("TotalMyChasse", TotalMyChasse);

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ChasseSettings chasseSettings = new ChasseSettings();
		chasseSettings.setArguments(bundle);
		ft.add(R.id.content_frame, chasseSettings, "ChasseSettings");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void showMembers() {
		Bundle bundle = new Bundle();

		bundle.putInt("chasseID", loungeObject.getLoungeId());
		bundle.putString("from", "GroupMur");
		bundle.putParcelable("chasseObject", loungeObject);
		// Admins get the member management screen and everyone else the read-only info screen,
		// with the same arguments.
		boolean isAdmin = (loungeObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
		bundle.putBoolean("isAdmin", isAdmin);
		bundle.putInt("TotalMyChasse", TotalMyChasse);

		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		if (isAdmin) {
			ChasseMembersManagement chasseMembersManagement = new ChasseMembersManagement();
			chasseMembersManagement.setArguments(bundle);
			ft.add(R.id.content_frame, chasseMembersManagement, "ChasseMembersManagement");
		} else {
			ChasseNonAdminInfoFragment chasseInfoFragment = new ChasseNonAdminInfoFragment();
			chasseInfoFragment.setArguments(bundle);
			ft.add(R.id.content_frame, chasseInfoFragment, "ChasseNonAdminInfoFragment");
		}
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void callMurFragment() {
		super.callMurFragment();
		// onBackPress runs first and clears the shared edit state before the wall is shown.
		onBackPress();
		FragmentManager manager = mActivity.getSupportFragmentManager();
		// A new wall fragment is added only when the back stack holds fewer than two entries right
		// after the back press.
		if(manager != null && manager.getBackStackEntryCount() < 2) {
			MurFragment murFragment = new MurFragment();
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.add(R.id.content_frame, murFragment, "MurFragment");
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	@Override
	public void callFilterFragment() {
		super.callFilterFragment();
		onBackPress();
		// Unlike callMurFragment, the filter screen is always added after the back press, with no
		// back-stack check.
		FilterFragment filterFragment = new FilterFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, filterFragment, "FilterFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void callSettingFragment() {
		super.callSettingFragment();
		onBackPress();
		// The settings screen is likewise always added after the back press.
		SettingFragment settingFragment = new SettingFragment();
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, settingFragment, "SettingFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onBackPress() {
		// After the base handling, the shared state set elsewhere in this class is reset: the
		// alert origin set in onCreateView becomes -1, and the edit publication stored by onResume
		// and the application's publications are cleared.
		super.onBackPress();
		((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
		((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
		((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
	}
}
