/*
 * Yes/no screen in the hunt-creation flow: yes opens CreateChasseSelectGroupAgendaStep2 with the
 * hunt id and origin tag. No ends the same way as CreateChasseImportGroup: it pops back when the
 * tag is "EditChasseMainFragment" (ignoring case), and otherwise stacks CreateChasseSuccess. No
 * lounge object is read here; the header mode depends only on the "chasseID" argument.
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

public class CreateChasseSelectGroupAgendaStep1 extends CreateChasseBaseFragment {

    private View rootView;
    private TextView title_tv;

    private String from = "";

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_chasse_select_group_agenda_step1, null);

        title_tv = rootView.findViewById(R.id.title_tv);
        Button btn_non = rootView.findViewById(R.id.btn_non);
        Button btn_oui = rootView.findViewById(R.id.btn_oui);

        btn_non.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showImportGroup();
            }
        });

        btn_oui.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showChoiceGroup();
            }
        });

        if (getArguments() != null) {
            // The explicit fallback 0 makes a missing id count as a new entry in
            // handleHeaderBotton.
            loungeID = getArguments().getInt("chasseID", 0);
            // Can be null when absent; both navigation paths pass it or test it as is.
            from = getArguments().getString("from");
        }

        handleHeaderBotton(rootView, loungeID > 0);

        setupViews(rootView, true);

        title_tv.setTypeface(helevita_bold);

        return rootView;
    }

    /**
     * The new screen is added, not swapped in, so Back returns to this question.
     */
    private void showChoiceGroup() {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", from);

        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        CreateChasseSelectGroupAgendaStep2 chasseInvitationFragment = new CreateChasseSelectGroupAgendaStep2();
        chasseInvitationFragment.setArguments(bundle);
        fragmentTransaction.add(R.id.content_frame, chasseInvitationFragment, "CreateChasseSelectGroupAgendaStep2");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Despite its name, this method opens no import screen: it only pops back from the edit flow
     * or shows the success screen. For example, a tag of "editchassemainfragment" also counts as
     * the edit flow, because of the case-insensitive match.
     */
    private void showImportGroup() {
        if (from != null && from.equalsIgnoreCase("EditChasseMainFragment")) {
            onBackPress();
        } else {
            CreateChasseSuccess createGroupFragment = new CreateChasseSuccess();
            FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.content_frame, createGroupFragment, "CreateChasseSuccess");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }
}
