/*
 * Base fragment for the death-notice screens. It wires a header's back and cancel buttons and sets
 * the toolbar title on resume.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.view.View;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class AvisDecesBaseFragment extends BaseFragment {
    protected RelativeLayout btn_back;
    protected RelativeLayout btn_cancel;

    /**
     * Does nothing for a null header; otherwise back calls onBackPress and cancel calls
     * onCancelClick, which subclasses may override.
     */
    protected void handleHeaderBotton(View header) {
        if (header == null) return;

        btn_back = (RelativeLayout) header.findViewById(R.id.btn_back);
        btn_cancel = (RelativeLayout) header.findViewById(R.id.btn_cancel);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick();
            }
        });
    }

    /**
     * Returns to the dashboard and sets currentTab to -1 so that no tab stays marked as current.
     */
    protected void onCancelClick() {

        mActivity.returnToDashboard();
        mActivity.currentTab = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.avis_deces_title);
    }
}
