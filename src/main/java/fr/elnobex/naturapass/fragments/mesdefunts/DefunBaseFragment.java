/*
 * Base screen shared by the deceased-profile fragments. It wires the header back and cancel
 * buttons and sets the toolbar title on each resume. It can also show a centered dialog when a
 * profile already exists: "yes" stacks a MesDefuntsFragment for that profile, and "no" returns to
 * the fragment named CreateDefunStep1. Subclasses must call handleHeaderBotton with their inflated
 * view before the header buttons respond.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.fragments.BaseFragment;

public class DefunBaseFragment extends BaseFragment {

    /**
     * Both stay null until handleHeaderBotton runs with a non-null view.
     */
    protected RelativeLayout btn_back, btn_cancel;
    /**
     * Stays false unless handleHeaderBotton stores the caller's flag, which it does only after
     * both listeners are attached.
     */
    protected boolean fromEdit=false;

    protected void handleHeaderBotton(View view,
                                      boolean fromEdit) {
        // A null view returns early, so the buttons and fromEdit are left untouched; a non-null
        // view must contain both btn_back and btn_cancel for the listener calls below to succeed.
        if (view == null)
            return;
        btn_back = (RelativeLayout) view.findViewById(R.id.btn_back);
        btn_cancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back delegates to onBackPress, so subclasses change back behaviour there rather
                // than here.
                onBackPress();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCancelClick();
            }
        });
        this.fromEdit=fromEdit;

    }

    /**
     * Leaves the flow for the dashboard, then sets currentTab to -1 so no tab is marked as
     * selected; subclasses may override.
     */
    protected void onCancelClick() {
        mActivity.returnToDashboard();
        mActivity.currentTab = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is shown again on every resume, so it reappears even if another screen
        // hid it.
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(
                android.R.color.white, R.string.defun_creat_title);
    }

    public void showExistedDialog(final DefuntProfil profil) {
        // A null profile shows no dialog.
        if(profil==null) return;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The dialog is 90% of the screen width, truncated to int; a 1080 px wide screen gives 972
        // px.
        int w = (int) (displaymetrics.widthPixels * 0.9F);
        final DialogPlus dialog = DialogPlus
                .newDialog(mActivity)
                .setContentHolder(new ViewHolder(R.layout.dialog_defunt))
                .setContentBackgroundResource(R.drawable.white_layout_bg)
                .setContentWidth(w)
                .setGravity(Gravity.CENTER)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        switch (view.getId()) {
                            case R.id.tv_yes:
                                // "Yes" adds the list fragment on top of the current one instead
                                // of replacing it, and the back-stack entry lets back return here.
                                FragmentManager fragment = mActivity.getSupportFragmentManager();
                                FragmentTransaction fragmentTransaction = fragment.beginTransaction();
                                MesDefuntsFragment auditListFragment = MesDefuntsFragment.getInstance(profil);
                                fragmentTransaction.addToBackStack("MesDefuntsFragment");
                                fragmentTransaction.add(R.id.content_frame, auditListFragment, "MesDefuntsFragment").commit();
                                dialog.dismiss();
                                break;
                            case R.id.tv_no:
                                // "No" hands navigation to the activity, which goes back to the
                                // fragment registered as CreateDefunStep1.
                                mActivity.returnFragmentByName("CreateDefunStep1");
                                dialog.dismiss();
                                break;
                        }
                    }
                })

                .create();
        View holderView = dialog.getHolderView();
        // Fonts are applied to the whole dialog first, so the bold typeface set on the title
        // afterwards overrides the condensed one.
        overrideFonts(holderView, roboto_condensed);
        // The tv_yes view is the positive button, and it is relabeled with the view-profile text.
        TextView tv_view = (TextView) holderView.findViewById(R.id.tv_yes);
        TextView tv_title = (TextView) holderView.findViewById(R.id.tv_title);
        TextView tv_content = (TextView) holderView.findViewById(R.id.content);
        String str_title = mActivity.getString(R.string.defunt_attention);
        tv_view.setText(mActivity.getString(R.string.defunt_view));
        tv_title.setText(str_title);
        tv_content.setText(mActivity.getString(R.string.defunt_existed));
        tv_title.setTypeface(roboto_bold);

        dialog.show();

    }
}
