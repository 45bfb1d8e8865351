/*
 * Edit menu for an existing deceased profile. The profile comes from the fragment arguments or
 * from saved state and is kept across recreation. Each of three rows opens an editor with
 * FROM_UPDATE_PROFIL as its origin: profile info (CreateDefunStep1), location (CreateDefunStep2)
 * or invitations. The editor is added over content_frame with a back-stack entry so back returns
 * to this menu.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class EditMesDefuntFragment extends BaseFragment implements
		View.OnClickListener {

	private RelativeLayout info_layout, geo_layout, invite_layout;
	private View rootView;
	private DefuntProfil profil;

	/**
	 * Stores the profile under the "profil" key, which onCreate reads back.
	 */
	public static EditMesDefuntFragment getInstance(DefuntProfil profil) {
		EditMesDefuntFragment f = new EditMesDefuntFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("profil", profil);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence so the profile survives recreation; otherwise the arguments
		// are used, and profil stays null if neither holds one.
		if (savedInstanceState != null)
			profil = (DefuntProfil) savedInstanceState.getParcelable("profil");
		else
			profil = getArguments() != null ? (DefuntProfil) getArguments()
					.getParcelable("profil") : null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Written under the same key onCreate reads, so a restored fragment finds it there first.
		outState.putParcelable("profil", profil);
		super.onSaveInstanceState(outState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.edit_defun_fragment, container,
				false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Looks up views through rootView, the same view onCreateView returned.
		info_layout = (RelativeLayout) rootView.findViewById(R.id.info_layout);
		geo_layout = (RelativeLayout) rootView.findViewById(R.id.geo_layout);
		invite_layout = (RelativeLayout) rootView
				.findViewById(R.id.invite_layout);
		info_layout.setOnClickListener(this);
		geo_layout.setOnClickListener(this);
		invite_layout.setOnClickListener(this);
		// The whole layout goes through setupViews with the condensed typeface once the rows have
		// their listeners.
		setupViews(rootView,roboto_condensed);
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.setToolbarColorTitle(android.R.color.white,
				R.string.menu_my_deceased_cap);
	}

	@Override
	public void onClick(View v) {
		// Each click begins a new transaction; an unmatched id falls to default, and that
		// transaction is never committed.
		FragmentManager fragment = mActivity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragment.beginTransaction();
		switch (v.getId()) {
		case R.id.info_layout:
			// The third argument is passed as null in the edit flow.
			CreateDefunStep1 step1 = CreateDefunStep1.getInstance(profil,
					NPConstants.FROM_UPDATE_PROFIL, null);
			fragmentTransaction
					.addToBackStack("CreateDefunStep1");
			fragmentTransaction
					.add(R.id.content_frame, step1,
							"CreateDefunStep1")
					.commit();
			break;
		case R.id.geo_layout:
			CreateDefunStep2 step2 = CreateDefunStep2.getInstance(profil, NPConstants.FROM_UPDATE_PROFIL);
			fragmentTransaction
					.addToBackStack("CreateDefunStep2");
			fragmentTransaction
					.add(R.id.content_frame, step2,
						"CreateDefunStep2")
					.commit();
			break;
		case R.id.invite_layout:
			// The invite fragment is configured through raw bundle keys, so "defuntID" and "from"
			// must match what it reads; profil.getId() requires a non-null profile.
			Bundle bundle = new Bundle();
			bundle.putString("defuntID", profil.getId());
			bundle.putInt("from", NPConstants.FROM_UPDATE_PROFIL);

			InviteToDefuntFragment featureFragment = new InviteToDefuntFragment();
			featureFragment.setArguments(bundle);
			fragmentTransaction.add(
					R.id.content_frame,
					featureFragment,
					"InviteToDefuntFragment");
			fragmentTransaction.addToBackStack("InviteToDefuntFragment");
			fragmentTransaction.commit();
			break;
		default:
			break;
		}
	}
}
