/*
 * Shows the last screen of the publication flow. When its continue button is tapped, the
 * publication is saved as a pending post and the user is sent back to a screen chosen by the
 * origin code. The publication and origin code arrive as arguments from createInstance. They are
 * carried across recreation through saved state under the same keys. When no publication was
 * passed, the application-wide draft is used instead, and detaching the fragment clears that draft
 * and the edit draft.
 */
package fr.elnobex.naturapass.fragments.publication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.signalement.PublierHelper;

public class CreateComplete extends BaseFragment implements View.OnClickListener {
	private RelativeLayout btnSuivant;
	private Publications publication;

	/**
	 * Origin screen code: 101 returns to GroupMurFragment, 102 to ChasseMurFragment, and any other
	 * value, including the default 100 (the wall), to the screen the flow was started from.
	 */
	private int from = NPConstants.FROM_MUR;
	/**
	 * Set in onCreateView from the connection state at that moment. onClick can only clear it when
	 * a connection is found, so the offline toast appears only if the device was offline both when
	 * the view was built and at the tap.
	 */
	private boolean isOfflineMode;
	private boolean isCahcedPending = false;
	private TextView tvLine1;
	private TextView message_tv;

	public static CreateComplete createInstance(Publications p_post, int p_from) {
		Bundle args = new Bundle();
		args.putParcelable("post", p_post);
		args.putInt("from", p_from);
		CreateComplete create = new CreateComplete();
		create.setArguments(args);
		return create;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over arguments, so the values written by
		// onSaveInstanceState survive recreation. With neither, publication stays null and from
		// falls back to FROM_MUR.
		if (savedInstanceState != null) {
			publication = savedInstanceState.getParcelable("post");
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
		} else {
			publication = getArguments() != null ? getArguments().getParcelable("post")
					: null;
			from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR)
					: NPConstants.FROM_MUR;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putParcelable("post", publication);
		savedInstanceState.putInt("from", from);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
		
		View v = inflater.inflate(R.layout.create_pub_complete, container, false);

		RelativeLayout btnCancel = (RelativeLayout) v.findViewById(R.id.btn_cancel);
		TextView title = (TextView) v.findViewById(R.id.title);
		
		btnCancel.setVisibility(View.GONE);

		tvLine1 = (TextView) v.findViewById(R.id.title_tv);
		
		message_tv = (TextView) v.findViewById(R.id.message_tv);
		message_tv.setVisibility(View.GONE);

		btnSuivant = (RelativeLayout) v.findViewById(R.id.layout_continue);
		btnSuivant.setOnClickListener(this);

		setupViews(v, true);
		tvLine1.setTypeface(helevita_bold);
		title.setTypeface(helevita_bold);

		isOfflineMode = true;
		if (InternetConnection.isConnected(mActivity)) {
			isOfflineMode = false;
		}
		return (v);
	}

	@Override
	public void onClick(View v) {

		mActivity.getSupportFragmentManager().beginTransaction();
		// With no "post" argument, the application-wide draft filled by the earlier steps is used
		// instead.
		if (publication == null) {
			publication = ((NaturapassApplication) mActivity
					.getApplicationContext()).getPublications();
		}
		if (InternetConnection.isConnected(mActivity)) {
			isOfflineMode = false;
		}
		switch (v.getId()) {
		case R.id.layout_continue:
			// The pending post is saved before navigating, whether online or not; only the toast
			// depends on isOfflineMode.
			savePendingPost(PublierHelper
					.createPublicationObject(mActivity, publication));
			if (isOfflineMode) {
				showToast(R.string.group_publish_without_network);
			}
			// FROM_GROUP and FROM_CHASSE return to their wall fragments by name. Any other code
			// returns to the level where CreatePublicationStep1 sits, as found by getIndex.
			switch (from) {
			case NPConstants.FROM_GROUP:
				mActivity.returnFragmentByName("GroupMurFragment");

				break;
			case NPConstants.FROM_CHASSE:
				mActivity.returnFragmentByName("ChasseMurFragment");
				break;

			default:
				mActivity.returnToLevel(getIndex("CreatePublicationStep1"));
				break;
			}
			break;

		}
	}

	@Override
	public void onDetach() {
		// Clears both drafts held by the application, so a later publication flow starts without
		// leftover data.
		super.onDetach();
		((NaturapassApplication) mActivity.getApplicationContext())
				.setmEditPublications(null);
		((NaturapassApplication) mActivity.getApplicationContext())
				.setPublications(null);
	}

	@Override
	public void onBackPress() {
		super.onBackPress();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the action bar on every resume, including when the user comes back to this screen.
		mActivity.getSupportActionBar().hide();
	}
}
