/*
 * Shared base for the group-creation screens. Subclasses call a handleHeaderBotton overload while
 * setting up their view, which wires the back and cancel buttons and records the edit and
 * publication flags. Back runs onBackPress. Cancel runs onCancelClick, which chooses the group or
 * the publication alert from those flags, so the flags must be set before any click. onResume
 * shows the action bar, registers screen 101 and sets the white toolbar title.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.view.View;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class CreateGroupBaseFragment extends BaseFragment {

    protected RelativeLayout btn_back;
    protected RelativeLayout btn_cancel;
    /**
     * Only the three-argument overload sets isCreatePublication; the two-argument overload keeps
     * its earlier value, which is false unless it was changed.
     */
    protected boolean isUpdateGroup = false;
    protected boolean fromEdit = false;
    protected boolean isCreatePublication = false;

    /**
     * A null view returns before any listener or flag is set, which leaves fromEdit unchanged.
     */
    protected void handleHeaderBotton(View view, boolean fromEdit) {
        if (view == null) return;

        btn_back = (RelativeLayout) view.findViewById(R.id.btn_previous);
        btn_cancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClick();
            }
        });

        this.fromEdit = fromEdit;
    }

    protected void handleHeaderBotton(View view, boolean isCreatePublication, boolean fromEdit) {
        if (view == null) return;

        btn_back = (RelativeLayout) view.findViewById(R.id.btn_previous);
        btn_cancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClick();
            }
        });

        this.fromEdit = fromEdit;
        this.isCreatePublication = isCreatePublication;
    }

    /**
     * With isCreatePublication false, the group alert is shown with code 101 and fromEdit.
     * Otherwise the publication alert is shown, and its finish callback ignores the answer.
     */
    protected void onCancelClick() {
        if (!isCreatePublication) {
            showAlertChasseGroup(101, fromEdit);
        } else {
            showAlertPublication(NPConstants.FROM_GROUP, new AlertListener() {
                @Override
                public void finish(boolean isok) {
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // getSupportActionBar is dereferenced directly, so the hosting activity must provide an
        // action bar.
        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(101);
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
    }
}
