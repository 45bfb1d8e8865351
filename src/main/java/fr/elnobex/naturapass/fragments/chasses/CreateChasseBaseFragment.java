/*
 * Base for hunt-creation screens that wires the shared header, where back calls onBackPress and
 * cancel calls onCancelClick. Cancel shows alert 102 with the fromEdit flag saved when the header
 * was set up.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.view.View;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class CreateChasseBaseFragment extends BaseFragment {

    protected RelativeLayout btn_back;
    protected RelativeLayout btn_cancel;

    protected boolean isUpdateChasse = false;
    protected boolean fromEdit = false;

    /**
     * Sets up the back and cancel buttons of the header.
     *
     * @param containerView
     * @param fromEdit
     */
    protected void handleHeaderBotton(View containerView, boolean fromEdit) {
        // A null container leaves the buttons unset and fromEdit unchanged.
        if(null==containerView) return;
        btn_back = (RelativeLayout) containerView.findViewById(R.id.btn_previous);
        btn_cancel = (RelativeLayout) containerView.findViewById(R.id.btn_cancel);
        btn_back.setOnClickListener(v -> {
            onBackPress();
        });

        btn_cancel.setOnClickListener(v -> {
            onCancelClick();
        });

        // Saved so onCancelClick can later pass it to the alert.
        this.fromEdit = fromEdit;

    }

    protected void onCancelClick(){
        showAlertChasseGroup(102, fromEdit);
    }
}
