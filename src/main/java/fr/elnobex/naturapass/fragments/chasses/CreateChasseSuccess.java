/*
 * Shows the confirmation screen that ends the create or update flow. On inflation it clears the
 * application's alert flag and the stored group_id preference. It swaps the intro text when the
 * lounge is marked as updated and reads the caller's origin from the arguments. Tapping the
 * continue layout calls getLoungeView, which uses that origin to choose where navigation returns.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;

public class CreateChasseSuccess extends CreateChasseBaseFragment {

	private View rootView;

	private TextView publier_tv;

	private RelativeLayout layout_publier;

	private TextView title_tv, intro_tv;

	/**
	 * Bundle.getInt yields 0 when the key is absent, so if arguments exist without a "from" entry
	 * this default is overwritten with 0. FROM_CHASSE survives only when there are no arguments at
	 * all.
	 */
	private int from = NPConstants.FROM_CHASSE;

	public CreateChasseSuccess() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.create_chasse_success_layout, null);
		
		((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);

		PreferenceUtils.remove("group_id", mActivity);

		publier_tv = (TextView) rootView.findViewById(R.id.return_tv);
		intro_tv = (TextView) rootView.findViewById(R.id.intro_tv);
		title_tv = (TextView) rootView.findViewById(R.id.title_tv);

		layout_publier = (RelativeLayout) rootView.findViewById(R.id.layout_continue);
		// Marked selected from the start; unlike the participant steps, nothing here ever clears
		// it.
		layout_publier.setSelected(true);
		layout_publier.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getLoungeView();

			}
		});
		setupViews(rootView, true);

		// Otherwise the intro text from the layout is left as it is.
		if (PreferenceManager.isLoungeUpdated(mActivity))
			intro_tv.setText(R.string.update_chasse_success);

		title_tv.setTypeface(helevita_bold);

		// Any exception while reading the origin is only printed, and from keeps its previous
		// value.
		try {
			if (getArguments() != null) {
				from = getArguments().getInt("from");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rootView;
	}

	public void getLoungeView() {
		// 101: opened from the group agenda
		if (from == NPConstants.FROM_GROUP) {
			mActivity.returnFragmentByName("GroupAgendaFragment");
		} else {
			mActivity.returnToLevel(2);
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		// Runs each time the fragment comes back to the foreground, so the action bar and toolbar
		// title are restored after screens that changed them.
		mActivity.getSupportActionBar().show();

		mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);

	}

}
