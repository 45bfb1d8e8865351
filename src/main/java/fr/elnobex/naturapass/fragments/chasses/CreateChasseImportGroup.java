/*
 * Yes/no screen in the hunt-creation flow. Yes opens CreateChasseChoiceGroupStep1 with the hunt id
 * and the origin tag. No either pops back, when the origin tag matches "EditChasseMainFragment"
 * ignoring case, or stacks CreateChasseSuccess. Unlike step 3, loungeID is read straight from the
 * "chasseID" int, not from the parcelled object.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

public class CreateChasseImportGroup extends CreateChasseBaseFragment {

    private View rootView;
    private TextView title_tv;

    /**
     * Origin tag; getString can set it to null when the key is missing, which showCreateSuccess
     * checks for.
     */
    private String from = "";

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_chasse_import_group_layout, null);

        title_tv = rootView.findViewById(R.id.title_tv);
        Button btn_non = rootView.findViewById(R.id.btn_non);
        Button btn_oui = rootView.findViewById(R.id.btn_oui);

        btn_non.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCreateSuccess();
            }
        });

        btn_oui.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showChoiceGroup();
            }
        });

        if (getArguments() != null) {
            from = getArguments().getString("from");

            loungeObject = getArguments().getParcelable("chasseObject");
            // getInt without a fallback gives 0 when "chasseID" is absent, and 0 puts the header
            // in its new-entry mode.
            loungeID = getArguments().getInt("chasseID");
        }

        handleHeaderBotton(rootView, loungeID > 0);

        setupViews(rootView, true);

        title_tv.setTypeface(helevita_bold);

        return rootView;
    }

    /**
     * Forwards only the id and the origin tag; the parcelled lounge object is not passed on.
     */
    private void showChoiceGroup() {
        Bundle bundle = new Bundle();

        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", from);

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        CreateChasseChoiceGroupStep1 chasseInvitationFragment = new CreateChasseChoiceGroupStep1();
        chasseInvitationFragment.setArguments(bundle);
        fragmentTransaction.add(R.id.content_frame, chasseInvitationFragment, "CreateChasseChoiceGroupStep1");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void showCreateSuccess() {
        // The null check comes first because the tag can be null; coming from the edit screen,
        // "no" just pops back instead of showing the success screen.
        if (from != null && from.equalsIgnoreCase("EditChasseMainFragment")) {
            onBackPress();
        } else {

            // The success screen gets no arguments; it is added on the back stack over
            // content_frame like the other screens.
            CreateChasseSuccess createGroupFragment = new CreateChasseSuccess();
            FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.content_frame, createGroupFragment, "CreateChasseSuccess");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }
}
