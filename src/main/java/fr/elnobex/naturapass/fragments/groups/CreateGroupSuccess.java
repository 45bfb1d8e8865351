package fr.elnobex.naturapass.fragments.groups;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;

/**
 * Last screen of the group creation: the group exists and its invitations are sent. Continuing
 * drops every screen of the creation, from CreateGroupFragmentStep1 on, back to where it started.
 */
public class CreateGroupSuccess extends CreateGroupBaseFragment {

	private View rootView;

	private RelativeLayout layout_publier;

	private TextView title_tv;

	/**
	 * Android recreates a fragment through its public no-argument constructor, so this constructor
	 * must stay and take no arguments.
	 */
	public CreateGroupSuccess() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.create_group_success_layout, container, false);

		((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);

		title_tv = (TextView) rootView.findViewById(R.id.title_tv);

		layout_publier = (RelativeLayout) rootView.findViewById(R.id.layout_continue);
		layout_publier.setSelected(true);
		layout_publier.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Goes back to the back-stack level of CreateGroupFragmentStep1, dropping every
				// creation step together with this screen in one move.
				returnToLevel(getIndex("CreateGroupFragmentStep1"));
			}
		});
		setupViews(rootView, true);

		title_tv.setTypeface(helevita_bold);

		return rootView;
	}
}
