/*
 * Shows an editing menu for an existing group, with rows wired to the inherited loungeID,
 * loungeObject and from values. Tapping a row builds a bundle from those values and pushes a
 * separate editing screen over R.id.content_frame on the back stack, so returning pops back to
 * this menu. On creation it sets an application-wide alert flag to 102, and its back handler sets
 * that flag to -1. The bottom button only navigates back; nothing is submitted from here.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.Utils;

/**
 * Extends CreateChasseBaseFragment, from which it inherits mActivity, loungeID, loungeObject,
 * onBackPress, handleHeaderBotton and setupViews, none of which are declared here.
 */
public class EditChasseMainFragment extends CreateChasseBaseFragment {
	
	/**
	 * Holds the inflated layout so the view lookups and the inherited setup calls all work on the
	 * same tree.
	 */
	private View rootView;
	
	/**
	 * Wires every menu row to the screen it opens and then reads the arguments into loungeID,
	 * loungeObject and from; the listeners only read these fields when tapped, so filling them
	 * after the listeners are set is still in time.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((NaturapassApplication)mActivity.getApplicationContext()).setShowAlertExist(102);
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.edit_chasse_main_layout, container, false);
		etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
		info_layout = (RelativeLayout) rootView.findViewById(R.id.info_layout);
		access_layout = (RelativeLayout) rootView.findViewById(R.id.access_layout);
		geo_layout = (RelativeLayout) rootView.findViewById(R.id.geo_layout);
		invite_layout = (RelativeLayout) rootView.findViewById(R.id.invite_layout);
		import_layout = (RelativeLayout) rootView.findViewById(R.id.import_layout);
		add_agenda_layout = (RelativeLayout) rootView.findViewById(R.id.add_agenda_layout);
		manage_admin_layout = (RelativeLayout) rootView.findViewById(R.id.manage_admin_layout);
		limit_pub_layout = (RelativeLayout) rootView.findViewById(R.id.limit_pub_layout);
		limit_discussion_layout = (RelativeLayout) rootView.findViewById(R.id.limit_discussion_layout);
		publier_tv = (TextView) rootView.findViewById(R.id.continue_tv);
		layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
		layout_publier.setSelected(true);  
		
		// Without arguments, loungeID and loungeObject keep whatever the superclass holds, and
		// from stays FROM_GROUP.
		if (getArguments() != null) {
			loungeID = getArguments().getInt("chasseID");
			loungeObject = getArguments().getParcelable("chasseObject");
			// A missing "from" key falls back to FROM_GROUP, which is the same as the field's
			// initial value.
			from = getArguments().getInt("from", NPConstants.FROM_GROUP);
		}
		
		//limit other agenda
		limit_pub_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each row builds a fresh bundle with the same three keys, so the opened screen
				// sees the values current at tap time.
				Bundle args = new Bundle();
				args.putInt("chasseID", loungeID);
				args.putParcelable("chasseObject", loungeObject);
				args.putInt("from", from);
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				CreateChasseFragmentStep1_1 createLougeFragmentStep1_1 = new CreateChasseFragmentStep1_1();
				createLougeFragmentStep1_1.setArguments(args);
				// add rather than replace keeps this fragment and its view underneath;
				// addToBackStack lets back remove the added screen and show this menu again. This
				// tag is a fixed string, whereas most other screens use their class's simple name.
				ft.add(R.id.content_frame, createLougeFragmentStep1_1, "LimitationAgendaFragment");
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		
		//limit discussion
		limit_discussion_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putInt("chasseID", loungeID);
				args.putParcelable("chasseObject", loungeObject);
				args.putInt("from", from);
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				CreateChasseFragmentStep1_2 createLougeFragmentStep1_2 = new CreateChasseFragmentStep1_2();
				createLougeFragmentStep1_2.setArguments(args);
				ft.add(R.id.content_frame, createLougeFragmentStep1_2, CreateChasseFragmentStep1_2.class.getSimpleName());
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		
		//info click
		info_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEditInfo();
			}
		});
		
		//access click 
		access_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEditType();
			}
		});
		
		//geo layout click
		geo_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEditGeo();
			}
		});
		
		//invite layout click
		invite_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEditInvitation();
			}
		});
		
		//icon Import geolocalisation
		import_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEditImportGeoGroup();
			}
		});
		
		
		//icon add to agenda
		add_agenda_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSelectGroupAgenda();
			}
		});
		
		//Manage admin
		manage_admin_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEditAdmin();
			}
		});
		
		layout_publier.setSelected(true);
		// The bottom button saves nothing itself; it hands off to the activity's back handling,
		// which leaves this menu.
		layout_publier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onBackPressed();
			}
		});
		
		// Both inherited helpers get the same root view and the flag true; the header and the rest
		// of the views are set up only after every field above is assigned.
		handleHeaderBotton(rootView, true);
		setupViews(rootView, true);
		// Removes the stored file named "new_tree" each time this view is created.
		Utils.deleteFile(mActivity, "new_tree");
		return rootView;
	}

	/**
	 * Adds nothing beyond the superclass behaviour.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	//edit Info click
	private void showEditInfo() {
		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putParcelable("chasseObject", loungeObject);
		// This is the only screen given FROM_CHASSE in place of the stored from value, so the info
		// screen always sees that origin. For example, when the menu was opened with FROM_GROUP,
		// every other screen still receives FROM_GROUP.
		args.putInt("from", NPConstants.FROM_CHASSE);
		
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		CreateChasseFragmentStep1 createLougeFragmentStep1 = new CreateChasseFragmentStep1();
		createLougeFragmentStep1.setArguments(args);
		ft.add(R.id.content_frame, createLougeFragmentStep1, CreateChasseFragmentStep1.class.getSimpleName());
		ft.addToBackStack(null);
		ft.commit();
	}
	
	//show edit type
	private void showEditType(){
		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putParcelable("chasseObject", loungeObject);
		args.putInt("from", from);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		CreateChasseFragmentStep2 createLougeFragmentStep2 = new CreateChasseFragmentStep2();
		createLougeFragmentStep2.setArguments(args);
		ft.add(R.id.content_frame, createLougeFragmentStep2,CreateChasseFragmentStep2.class.getSimpleName());
		ft.addToBackStack(null);
		ft.commit();
	}
	
	//edit Geolocalisation of group
	private void showEditGeo(){
		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putParcelable("chasseObject", loungeObject);
		args.putInt("from", from);
		CreateChasseFragmentStep3 createLougeFragmentStep3 = new CreateChasseFragmentStep3();
		createLougeFragmentStep3.setArguments(args);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame, createLougeFragmentStep3, CreateChasseFragmentStep3.class.getSimpleName());
		ft.addToBackStack(null);
		ft.commit();
	}
	
	//edit Invitation
	private void showEditInvitation(){
		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putParcelable("chasseObject", loungeObject);
		args.putInt("from", from);
		// The invitation screen receives one extra key, membersJSONString, set to an empty string,
		// in addition to the three common keys.
		args.putString("membersJSONString", "");
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ChasseInviteGroupFragment chasseInviteGroupFragment = new ChasseInviteGroupFragment();
		chasseInviteGroupFragment.setArguments(args);
		ft.add(R.id.content_frame, chasseInviteGroupFragment, "CreateChasseInviteGroupFragment");
		ft.addToBackStack(null);
		ft.commit();
	}
	
	//edit import GeoLocation and Group
	private void showEditImportGeoGroup(){
		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putParcelable("chasseObject", loungeObject);
		args.putInt("from", from);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		CreateChasseChoiceGroupStep1 createLougeChoiceGroupStep1 = new CreateChasseChoiceGroupStep1();
		createLougeChoiceGroupStep1.setArguments(args);
		ft.add(R.id.content_frame, createLougeChoiceGroupStep1, CreateChasseChoiceGroupStep1.class.getSimpleName());
		ft.addToBackStack(null);
		ft.commit();
	}
	
	//select the group agenda
	private void showSelectGroupAgenda(){
		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putParcelable("chasseObject", loungeObject);
		args.putInt("from", from);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		CreateChasseSelectGroupAgendaStep2 createLougeSelectGroupAgendaStep2 = new CreateChasseSelectGroupAgendaStep2();
		createLougeSelectGroupAgendaStep2.setArguments(args);
		ft.add(R.id.content_frame, createLougeSelectGroupAgendaStep2, CreateChasseSelectGroupAgendaStep2.class.getSimpleName());
		ft.addToBackStack(null);
		ft.commit();
	}
	
	//Manage admin
	private void showEditAdmin(){
		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putParcelable("chasseObject", loungeObject);
		args.putInt("from", from);
		args.putBoolean("isShowAdmin", true);
		// isAdmin is true only when the subscriber access equals ADMIN_ACCESS. loungeObject must
		// be non-null here because it is dereferenced directly, unlike the other screens, which
		// only put it in the bundle.
		args.putBoolean("isAdmin",loungeObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
		ChasseAdminBannirManagement fragment = new ChasseAdminBannirManagement();
		fragment.setArguments(args);
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(R.id.content_frame,fragment, "ChasseAdminBannirManagement");
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Runs the inherited back handling first and then sets the application flag to -1, undoing the
	 * 102 set when the view was created.
	 */
	@Override
	public void onBackPress() {
		super.onBackPress();
		((NaturapassApplication)mActivity.getApplicationContext()).setShowAlertExist(-1);
	}

	/**
	 * Each RelativeLayout row below is bound in onCreateView and only serves as a click target
	 * that opens one editing screen.
	 */
	private RelativeLayout info_layout;
	
	private RelativeLayout access_layout;
	
	private RelativeLayout geo_layout;
	
	private RelativeLayout invite_layout;
	
	private RelativeLayout import_layout;
	
	private RelativeLayout add_agenda_layout;
	
	private RelativeLayout manage_admin_layout;

	/**
	 * Forwarded unchanged to every screen except the info editor.
	 */
	private int from = NPConstants.FROM_GROUP;
	
	private RelativeLayout limit_pub_layout;
	
	private RelativeLayout limit_discussion_layout;
	
	private TextView etape_title_tv;
	
	private TextView publier_tv;
	
	/**
	 * Bottom button (btn_suivant), kept in the selected state and used as the back action;
	 * publier_tv is the text inside it.
	 */
	private RelativeLayout layout_publier;
}
