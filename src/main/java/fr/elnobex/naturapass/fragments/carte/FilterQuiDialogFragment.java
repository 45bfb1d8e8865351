/*
 * Shows a chooser whose rows either save a preference flag and close, or open a
 * FilterSearchDialogFragment in mode 1, 2 or 3 with the stored from and id values. The three
 * isShowSearch flags stop a second search dialog from opening for the same row while the first is
 * still showing. When any search dialog is dismissed, the shared listener clears all three flags
 * and also closes this chooser, so the user goes straight back to the caller. Views and listeners
 * exist only after onCreate has run, which happens when the dialog is first shown.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;

public class FilterQuiDialogFragment extends BaseDialog implements View.OnClickListener {

    private RelativeLayout moi_layout, amis_layout, personne_layout, agenda_layout, groupe_layout;
    private LinearLayout ll_content;
    private RelativeLayout btn_valider;
    private boolean isFilterQui = false;

    /**
     * One listener is shared by all three search dialogs, so it clears every flag rather than just
     * the one that was set. Calling dismiss here closes this chooser whenever a search dialog
     * closes.
     */
    private DialogInterface.OnDismissListener myOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            isShowSearchPeople = false;
            isShowSearchAgenda = false;
            isShowSearchGroup = false;
            dismiss();
        }
    };
    /**
     * Each flag is set just before its search dialog is shown. A repeated tap on the same row is
     * ignored until the shared dismiss listener clears it.
     */
    private boolean isShowSearchPeople = false;
    private boolean isShowSearchAgenda = false;
    private boolean isShowSearchGroup = false;
    private RelativeLayout rlAnnuler, rlValider;
    private LinearLayout llRoot;
    private TextView title;
    private int from;
    private int id;

    /**
     * The from and id values are kept only so they can be passed unchanged into each
     * FilterSearchDialogFragment.
     */
    public FilterQuiDialogFragment(Context context, boolean isFilterQui, int dialogTheme, int from, int id) {
        super(context, dialogTheme);
        this.isFilterQui = isFilterQui;
        this.from = from;
        this.id = id;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, or the platform throws, so it
        // comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_qui_dialog_fragment);

        // A transparent window background lets the layout's own shape show. On API 21 and later
        // the status bar colour 0 is fully transparent.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0);
        }
        rlAnnuler = (RelativeLayout) findViewById(R.id.btn_annuler);
        rlValider = (RelativeLayout) findViewById(R.id.btn_valider);
        // This lookup and rlValider both use R.id.btn_valider, so the two fields hold the same
        // view. The second setOnClickListener call just sets this dialog as its listener again.
        btn_valider = (RelativeLayout) findViewById(R.id.btn_valider);
        llRoot = (LinearLayout) findViewById(R.id.root);
        title = (TextView) findViewById(R.id.title);
        moi_layout = (RelativeLayout) findViewById(R.id.moi_layout);
        amis_layout = (RelativeLayout) findViewById(R.id.amis_layout);
        personne_layout = (RelativeLayout) findViewById(R.id.personne_layout);
        agenda_layout = (RelativeLayout) findViewById(R.id.agenda_layout);
        groupe_layout = (RelativeLayout) findViewById(R.id.groupe_layout);
        ll_content = (LinearLayout) findViewById(R.id.content);
        btn_valider.setOnClickListener(this);
        moi_layout.setOnClickListener(this);
        amis_layout.setOnClickListener(this);
        personne_layout.setOnClickListener(this);
        agenda_layout.setOnClickListener(this);
        groupe_layout.setOnClickListener(this);
        rlValider.setOnClickListener(this);
        rlAnnuler.setOnClickListener(this);

        // The flag defaults to false, so the moi row shows on first use. Once that row has been
        // tapped and the flag saved as true, the row is hidden on later openings. The amis row is
        // hidden no matter what its saved flag holds.
        boolean hasMoi = PreferenceUtils.getBoolean("tmp_moi_displayshare", false, mContext);

        moi_layout.setVisibility(hasMoi ? View.GONE: View.VISIBLE);
        amis_layout.setVisibility(View.GONE);
        ll_content.setVisibility(View.VISIBLE);

        overrideFonts(llRoot);
        title.setTypeface(roboto_bold_condensed);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel and validate both only close the dialog. The only preference writes happen in
            // the moi and amis row clicks.
            case R.id.btn_annuler:
                dismiss();
                break;
            case R.id.btn_valider:
                dismiss();
                break;
            case R.id.personne_layout:
                if (!isShowSearchPeople) {
                    isShowSearchPeople = true;
                    FilterSearchDialogFragment dialog = new FilterSearchDialogFragment(mContext, 1, R.style.CustomDialog, from, id);
                    dialog.setOnDismissListener(myOnDismissListener);
                    dialog.show();
                }
                break;
            case R.id.amis_layout:
                // Only this flag is written here. Nothing is ever reset to false, so the flags
                // persist across openings.
                PreferenceUtils.saveBoolean("tmp_amis_displayshare", true, mContext);
                dismiss();
                break;
            case R.id.moi_layout:
                PreferenceUtils.saveBoolean("tmp_moi_displayshare", true, mContext);
                dismiss();
                break;
            case R.id.agenda_layout:
                if (!isShowSearchAgenda) {
                    isShowSearchAgenda = true;
                    FilterSearchDialogFragment dialog = new FilterSearchDialogFragment(mContext, 2, R.style.CustomDialog, from, id);
                    dialog.setOnDismissListener(myOnDismissListener);
                    dialog.show();
                }
                break;
            case R.id.groupe_layout:
                if (!isShowSearchGroup) {
                    isShowSearchGroup = true;
                    FilterSearchDialogFragment dialog = new FilterSearchDialogFragment(mContext, 3, R.style.CustomDialog, from, id);
                    dialog.setOnDismissListener(myOnDismissListener);
                    dialog.show();
                }
                break;
        }
    }
}
