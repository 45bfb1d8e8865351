/*
 * Asks whether the user wants to add specifications to a publication. Yes opens
 * ChoixSpecFragment1, while No clears the "obser_value" preference and goes straight to
 * PartageFragment. Both new screens are added on top of this one with a back-stack entry. The from
 * value, read from saved state or the arguments, is handed on to whichever screen opens next.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;

/**
 * Use the {@link SpecificationsFragment#createInstance} factory method to
 * create an instance of this fragment.
 */
public class SpecificationsFragment extends BaseFragment implements View.OnClickListener {

    private Button btnNON, btnOUI;
    private RelativeLayout btnBack, btnCancel;
    private TextView tvLine1;
    /**
     * Calling screen, defaulting to FROM_MUR when neither saved state nor the arguments hold one.
     */
    private int from = NPConstants.FROM_MUR;

    /**
     * Factory method
     *
     * @param from
     * @return newInstance
     */
    public static SpecificationsFragment createInstance(int from) {
        final Bundle args = new Bundle();
        args.putInt("from", from);

        final SpecificationsFragment fragment = new SpecificationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
        } else {
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the same "from" key that onCreate reads back on recreation.
        outState.putInt("from", from);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.specifications, container, false);
        btnNON = (Button) view.findViewById(R.id.btn_non);
        btnOUI = (Button) view.findViewById(R.id.btn_oui);
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
        tvLine1 = (TextView) view.findViewById(R.id.tv_line_1);

        btnOUI.setOnClickListener(this);
        btnNON.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        setupViews(view, true);
        tvLine1.setTypeface(helevita_bold);

        return view;
    }

    @Override
    public void onClick(View v) {
        // A transaction is begun for every click, but only the two buttons that open a new screen
        // commit it.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        switch (v.getId()) {
            case R.id.btn_non:
                // Empties the same observation key that SignalStep3Fragment fills, so no
                // specification data from an earlier attempt stays stored.
                PreferenceUtils.saveString("obser_value", "", mActivity);
                ft.addToBackStack(null);
                ft.add(R.id.content_frame, PartageFragment.createInstance(null, from), "PartageFragment").commit();
                break; 
            case R.id.btn_oui:
                ft.addToBackStack(null);
                // Both null arguments are passed on as they stand, with only from carried over.
                ft.add(R.id.content_frame, ChoixSpecFragment1.getInstance(null, null, from), "ChoixSpecFragment1").commit();
                break;
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_cancel:
                // Cancel also empties the stored observation before showing the publication alert,
                // whose callback does nothing here.
                PreferenceUtils.saveString("obser_value", "", mActivity);

                showAlertPublication(from, new AlertListener() {
                    @Override
                    public void finish(boolean yes) {
                    }
                });

                break;
        }
    }

}
