/*
 * Menu screen with two ways into the death notice list, by name or by zone, plus a cancel row that
 * goes back. Both choices load the JSON in the raw defunts_sample resource and open
 * AvisDecesListFragment with it, differing only in the from value. The first list shown there is
 * parsed from that JSON, and later searches query the server.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class AvisDecesOptionsFragment extends BaseFragment{

    private View rootView;
    private int from = 0;
    private TextView etape_title_tv;
    private TextView etape_desc_tv;
    private RelativeLayout rl_annuler;
    private RelativeLayout search_name_layout;
    private RelativeLayout search_zone_layout;
    private TextView amis_tv, invite_mes_group_tv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.avis_deces_option_layout, container, false);
        etape_title_tv = (TextView)rootView.findViewById(R.id.etape_title_tv);
        etape_desc_tv = (TextView)rootView.findViewById(R.id.etape_desc_tv);
        amis_tv = (TextView)rootView.findViewById(R.id.invite_mes_amis);
        invite_mes_group_tv = (TextView)rootView.findViewById(R.id.invite_mes_group);
        search_name_layout = (RelativeLayout)rootView.findViewById(R.id.search_name_layout);
        search_zone_layout = (RelativeLayout)rootView.findViewById(R.id.search_zone_layout);
        rl_annuler = (RelativeLayout)rootView.findViewById(R.id.rl_annuler);

        search_name_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvisByName();
            }
        });

        search_zone_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvisByZone();
            }
        });

        rl_annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel just goes back, the same as the system back action handled by the base
                // fragment.
                onBackPress();
            }
        });

        // setupViews runs before the two labels get roboto_medium, so that typeface is the one
        // left on them.
        setupViews(rootView, true);
        amis_tv.setTypeface(roboto_medium);
        invite_mes_group_tv.setTypeface(roboto_medium);
        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.avis_deces_title);
    }

    /**
     * Opens the list in by-name mode, with the resource JSON as its first content.
     */
    private void showAvisByName(){
        AvisDecesListFragment avisDecesListFragment = AvisDecesListFragment.getInstance(Utils
                .loadJsonFromResource(mActivity,
                        R.raw.defunts_sample), NPConstants.FROM_AVIS_BYNAME);
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // add rather than replace keeps this menu underneath. The transaction goes on the back
        // stack with no name, so back returns to this menu.
        fragmentTransaction.add(R.id.content_frame, avisDecesListFragment, "AvisDecesListFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
    /**
     * Same steps as showAvisByName, but passes FROM_AVIS_BYZONE as the from value.
     */
    private void showAvisByZone(){
        AvisDecesListFragment avisDecesListFragment = AvisDecesListFragment.getInstance(Utils
                .loadJsonFromResource(mActivity,
                        R.raw.defunts_sample), NPConstants.FROM_AVIS_BYZONE);

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content_frame, avisDecesListFragment, "AvisDecesListFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
