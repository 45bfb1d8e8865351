/*
 * Base for the screens that search deceased profiles. It wires the header's back and cancel
 * buttons and restores the action bar with a white toolbar and search title on resume.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.view.View;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class SearchDefuntBaseFragment extends BaseFragment {
    protected RelativeLayout btn_back, btn_cancel;

    /**
     * Subclasses pass their inflated root, which must contain both buttons. A null root skips the
     * wiring.
     */
    protected void handleHeaderBotton(View view) {
        if (view == null)
            return;
        btn_back = (RelativeLayout) view.findViewById(R.id.btn_back);
        btn_cancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);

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

    protected void onCancelClick() {
        // Cancel leaves the search flow for the dashboard and sets currentTab to -1.
        mActivity.returnToDashboard();
        mActivity.currentTab = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.search_defunt_title);
    }

}
