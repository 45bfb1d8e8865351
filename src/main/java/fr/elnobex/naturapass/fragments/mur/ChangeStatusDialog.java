/*
 * Shows a dialog for viewing a publication's status among five values and, for admin users,
 * changing it and sending the change to the server. onCreate binds the views, sizes the window,
 * reads the admin flag and the publication's current status into mStatus, and draws the radios
 * through updateStatus. Clicking a status row replaces mStatus and redraws. Validate writes
 * mStatus into the publication and runs the update task on a thread pool. On a successful reply
 * the returned status is copied back, the listener is told and the dialog closes, while non-admins
 * get only a close button and their row clicks are ignored.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.carte.BaseDialog;

public class ChangeStatusDialog extends BaseDialog implements View.OnClickListener {
    private MainActivity mainActivity;
    private ChangeStatusListener listener;
    private Publications publication;
    private TextView valider_bottom_tv, annuler_bottom_tv, title_dialog;
    private TextView fermer_bottom_tv;
    private RelativeLayout fermer_layout;
    private RelativeLayout valider_layout;
    private RelativeLayout annuler_layout;
    private RelativeLayout llRoot;
    private ImageView traite_checkbox, ecdt_checkbox, non_traite_checkbox, depot_checkbox, nnrc_checkbox;
    private RelativeLayout traite_layout, nnrc_layout, non_traite_layout, ecdt_layout, depot_layout;
    /**
     * Read once in onCreate; it decides both which bottom buttons are visible and whether row
     * clicks may change mStatus.
     */
    private boolean isAdmin = false;
    /**
     * Status picked in the dialog but not yet saved; it is overwritten from the publication in
     * onCreate and written back to the publication only when validate is clicked.
     */
    private int mStatus = Publications.NON_TRAITE_STATUS;

    /**
     * The activity serves both as the dialog context and as the owner handed to the update task;
     * listener may be null, since the success path checks it.
     */
    public ChangeStatusDialog(MainActivity context, Publications publication, ChangeStatusListener listener) {
        super(context);
        this.mainActivity = context;
        this.publication = publication;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is added to the window, which is why
        // it comes ahead of setContentView; Android throws if a feature is requested after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_status_dialog);

        llRoot = (RelativeLayout) findViewById(R.id.root);

        valider_layout = (RelativeLayout) findViewById(R.id.valider_layout);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        valider_bottom_tv = (TextView) findViewById(R.id.valider_bottom_tv);
        annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);
        title_dialog = (TextView) findViewById(R.id.title_dialog);
        fermer_layout = (RelativeLayout) findViewById(R.id.fermer_layout);
        fermer_bottom_tv = (TextView) findViewById(R.id.fermer_bottom_tv);

        nnrc_layout = (RelativeLayout) findViewById(R.id.nnrc_layout);
        depot_layout = (RelativeLayout) findViewById(R.id.depot_layout);
        non_traite_layout = (RelativeLayout) findViewById(R.id.non_traite_layout);
        ecdt_layout = (RelativeLayout) findViewById(R.id.ecdt_layout);
        traite_layout = (RelativeLayout) findViewById(R.id.traite_layout);
        traite_checkbox = (ImageView) findViewById(R.id.traite_checkbox);
        ecdt_checkbox = (ImageView) findViewById(R.id.ecdt_checkbox);
        non_traite_checkbox = (ImageView) findViewById(R.id.non_traite_checkbox);
        depot_checkbox = (ImageView) findViewById(R.id.depot_checkbox);
        nnrc_checkbox = (ImageView) findViewById(R.id.nnrc_checkbox);

        fermer_layout.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);
        valider_layout.setOnClickListener(this);
        nnrc_layout.setOnClickListener(this);
        depot_layout.setOnClickListener(this);
        non_traite_layout.setOnClickListener(this);
        ecdt_layout.setOnClickListener(this);
        traite_layout.setOnClickListener(this);

        overrideFonts(llRoot);

        // These calls run after overrideFonts, so the bold typeface replaces whatever that pass
        // set on these three texts.
        annuler_bottom_tv.setTypeface(helevita_bold);
        valider_bottom_tv.setTypeface(helevita_bold);
        title_dialog.setTypeface(helevita_bold);

        // Sizing happens after setContentView so the window attributes apply to the inflated
        // layout.
        setSizeforDialog();

        isAdmin = PreferenceManager.getIsAdminUser(getContext());

        // The status is read before updateStatus so the radios first show the publication's
        // current value. The default of NON_TRAITE_STATUS is used only if this line is removed.
        mStatus = publication.getStatusNumber();
        updateStatus();

        // Admins get cancel and validate, others only close, so validate can only be reached by an
        // admin.
        if (isAdmin) {
            fermer_layout.setVisibility(View.GONE);
            annuler_layout.setVisibility(View.VISIBLE);
            valider_layout.setVisibility(View.VISIBLE);
        } else {
            fermer_layout.setVisibility(View.VISIBLE);
            annuler_layout.setVisibility(View.GONE);
            valider_layout.setVisibility(View.GONE);
        }
    }

    public void setSizeforDialog() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Metrics come from the activity's default display, so the size tracks the whole screen
        // rather than the dialog's own content.
        MainActivity activity = (MainActivity) mContext;
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        // The multiplication comes before the integer division to keep precision: a 1080 by 1920
        // screen gives 1080*95/100 = 1026 wide and 1920*80/100 = 1536 tall.
        lp.width = displaymetrics.widthPixels * 95 / 100;
        lp.height = displaymetrics.heightPixels * 80 / 100;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both close paths just dismiss; the publication is left untouched and the picked
            // mStatus is dropped.
            case R.id.annuler_layout:
            case R.id.fermer_layout:
                dismiss();
                break;
            // Each row assigns its own status instead of OR-ing it in, so the status rows never
            // combine flags; the isAdmin check makes these clicks no-ops for other users even
            // though listeners are attached.
            case R.id.depot_layout:
                if (isAdmin) {
                    mStatus = Publications.DEPOT_STATUS;
                    updateStatus();
                }
                break;
            case R.id.ecdt_layout:
                if (isAdmin) {
                    mStatus = Publications.ECDT_STATUS;
                    updateStatus();
                }
                break;
            case R.id.nnrc_layout:
                if (isAdmin) {
                    mStatus = Publications.NNRC_STATUS;
                    updateStatus();
                }
                break;
            case R.id.non_traite_layout:
                if (isAdmin) {
                    mStatus = Publications.NON_TRAITE_STATUS;
                    updateStatus();
                }
                break;
            case R.id.traite_layout:
                if (isAdmin) {
                    mStatus = Publications.TRAITE_STATUS;
                    updateStatus();
                }
                break;
            // The publication is given mStatus before the task starts, so the object the task
            // receives already carries the chosen status.
            case R.id.valider_layout:
                publication.setStatusNumber(mStatus);
                UpdateStatusToSever();
                break;
        }
    }

    // Each status is a bit flag; the matching radio is shown checked (greyed out for non-admins)
    private void updateStatus() {
        // Admins get the normal checked drawable and others the disabled one; unchecked rows use
        // the same drawable in both branches.
        if (isAdmin) {
            // The test compares against the whole flag, so a row is shown checked only when every
            // bit of its flag is set in mStatus.
            traite_checkbox.setImageResource((mStatus & Publications.TRAITE_STATUS) == Publications.TRAITE_STATUS ? R.drawable.radio_checked : R.drawable.radio_un_check);
            ecdt_checkbox.setImageResource((mStatus & Publications.ECDT_STATUS) == Publications.ECDT_STATUS ? R.drawable.radio_checked : R.drawable.radio_un_check);
            non_traite_checkbox.setImageResource((mStatus & Publications.NON_TRAITE_STATUS) == Publications.NON_TRAITE_STATUS ? R.drawable.radio_checked : R.drawable.radio_un_check);
            depot_checkbox.setImageResource((mStatus & Publications.DEPOT_STATUS) == Publications.DEPOT_STATUS ? R.drawable.radio_checked : R.drawable.radio_un_check);
            nnrc_checkbox.setImageResource((mStatus & Publications.NNRC_STATUS) == Publications.NNRC_STATUS ? R.drawable.radio_checked : R.drawable.radio_un_check);
        } else {
            traite_checkbox.setImageResource((mStatus & Publications.TRAITE_STATUS) == Publications.TRAITE_STATUS ? R.drawable.radio_checked_disable : R.drawable.radio_un_check);
            ecdt_checkbox.setImageResource((mStatus & Publications.ECDT_STATUS) == Publications.ECDT_STATUS ? R.drawable.radio_checked_disable : R.drawable.radio_un_check);
            non_traite_checkbox.setImageResource((mStatus & Publications.NON_TRAITE_STATUS) == Publications.NON_TRAITE_STATUS ? R.drawable.radio_checked_disable : R.drawable.radio_un_check);
            depot_checkbox.setImageResource((mStatus & Publications.DEPOT_STATUS) == Publications.DEPOT_STATUS ? R.drawable.radio_checked_disable : R.drawable.radio_un_check);
            nnrc_checkbox.setImageResource((mStatus & Publications.NNRC_STATUS) == Publications.NNRC_STATUS ? R.drawable.radio_checked_disable : R.drawable.radio_un_check);
        }
    }

    /**
     * Runs the status-type update and reacts only through the callback, which the task invokes
     * once it is done.
     */
    private void UpdateStatusToSever() {
        UpdatePublicationDoInBackground task = new UpdatePublicationDoInBackground(mainActivity, publication, new UpdatePublicationDoInBackground.UpdateListener() {
            @Override
            public void finish(boolean statut, Publications publication) {
                // On a false result nothing happens, so the dialog stays open and the user can
                // validate again or cancel.
                if (statut) {
                    // The status from the task's returned publication is copied into the dialog's
                    // own publication, the object the caller passed in, so the caller sees the
                    // value the task reported.
                    ChangeStatusDialog.this.publication.setStatusNumber(publication.getStatusNumber());
                    if (listener != null)
                        listener.onSuccess();

                    ChangeStatusDialog.this.dismiss();
                }
            }

        }, UpdatePublicationDoInBackground.TYPE_STATUS);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Callback for callers that need to refresh after a status change; it fires only after a
     * successful update, before the dialog is dismissed.
     */
    public interface ChangeStatusListener {
        void onSuccess();
    }
}
