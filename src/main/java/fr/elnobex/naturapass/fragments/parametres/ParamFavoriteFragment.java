/*
 * Settings screen with two rows, one opening the favorite publications screen and one the favorite
 * addresses screen; each is added over content_frame and put on the back stack. The menu bar
 * handlers call onBackPress first and then add the chosen settings screen, while the profile
 * handler only calls onBackPress.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

public class ParamFavoriteFragment extends ParamBaseFragment implements android.view.View.OnClickListener {

	private TextView tvTitle;
	private RelativeLayout rl_publication_favorite, rl_address_favorite;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.param_favorite_layout, container, false);

		tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);

		rl_publication_favorite = (RelativeLayout) rootView.findViewById(R.id.rl_publication_favorite);
		rl_address_favorite = (RelativeLayout) rootView.findViewById(R.id.rl_address_favorite);
		rl_publication_favorite.setOnClickListener(this);
		rl_address_favorite.setOnClickListener(this);
		setupMenuBar(rootView, 4);

		setupViews(rootView, true);
		tvTitle.setTypeface(helevita_bold);

		return rootView;
	}

	/**
	 * One listener serves both rows, and the transaction is begun before the switch, so a click on
	 * any other view leaves it uncommitted.
	 */
	@Override
	public void onClick(View view) {
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		switch (view.getId()) {

		case R.id.rl_publication_favorite:
			transaction.add(R.id.content_frame, new ParamFavoritePubFragment(), "ParamFavoritePubFragment");
			transaction.addToBackStack("ParamFavoritePubFragment");
			transaction.commit();
			break;
		case R.id.rl_address_favorite:
			ParamAdressFragment mParamAdressFragment = new ParamAdressFragment();
			transaction.add(R.id.content_frame, mParamAdressFragment, "ParamAdressFragment");
			transaction.addToBackStack("ParamAdressFragment");
			transaction.commit();
			break;

		default:
			break;
		}

	}

	/**
	 * Going back to the profile list needs nothing more than leaving this screen.
	 */
	@Override
	protected void callParamProfile() {
		super.callParamProfile();
		onBackPress();
	}

	/**
	 * This screen is left through onBackPress before the publication settings screen is added over
	 * content_frame; the e-mail and smartphone handlers below do the same with their own screens
	 * and back stack names.
	 */
	@Override
	protected void callParamPublication() {
		super.callParamPublication();
		onBackPress();
		ParamPublicationFragment parampub = new ParamPublicationFragment();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content_frame, parampub, "ParamPublicationFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	protected void callParamEmail() {
		super.callParamEmail();
		onBackPress();
		GeneralEmailFragment parampub = new GeneralEmailFragment();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content_frame, parampub, "GeneralEmailFragment");
		transaction.addToBackStack("GeneralEmailFragment");
		transaction.commit();
	}

	@Override
	protected void callParamSmartphone() {
		super.callParamSmartphone();
		onBackPress();
		GeneralSmartPhoneFragment parampub = new GeneralSmartPhoneFragment();
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content_frame, parampub, "GeneralSmartPhoneFragment");
		transaction.addToBackStack("GeneralSmartPhoneFragment");
		transaction.commit();
	}

}
