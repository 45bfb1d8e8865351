/*
 * Builds and runs a filter dialog for map and wall screens, combining a "qui" (who) section, a
 * "quand" (when) section and five status checkboxes. Each section's on/off state is derived from
 * saved preferences at startup and copied into "tmp_" keys, which the child filter dialogs and the
 * embedded QuiFilterView and QuandFilterView read and update. Switches, child-dialog dismiss
 * callbacks and the embedded views' callbacks all recompute the section flags and then redraw the
 * section. The checkboxes toggle bits in one status integer, which is saved and sent to the
 * MapFilterListener only when the validate button is pressed.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;

/**
 * Every clickable view registers this dialog as its listener, so onClick routes by view id.
 */
public class SignalementFilterDialogFragment extends BaseDialog implements View.OnClickListener{


    private View filter_qui_view;
    /**
     * The five *_checkbox ImageViews act as checkboxes only by swapping their image in
     * updateCheckBoxStatus.
     */
    private ImageView ivArrow1,
            ivArrow2,
            ivArrow3,
            traite_checkbox,
            ecdt_checkbox,
            non_traite_checkbox,
            depot_checkbox,
            nnrc_checkbox;

    private View line_qui;
    private LinearLayout llRoot;
    private View filter_quand_view;
    private TextView title;

    private QuiFilterView mQuiFilterView;
    private QuandFilterView mQuandFilterView;

    private LinearLayout ll_qui_content;
    private LinearLayout ll_quand_content;

    private RelativeLayout rl_filter_qui;
    private RelativeLayout rl_search;
    private RelativeLayout rl_add_more;
    private RelativeLayout rl_add_more_quand;
    private RelativeLayout rl_add_more_quoi;

    private RelativeLayout btn_annuler;
    private EditText searchPointText;
    private RelativeLayout btn_valider;

    private View filter_quoi_view;
    private LinearLayout ll_quoi_content;

    private SwitchButton sb_qui;
    private SwitchButton sb_quoi;
    private SwitchButton sb_quand;

    /**
     * Section flags: true means the section has an active filter, which checks its switch and
     * shows its content panel instead of its arrow.
     */
    private boolean isFilterQui;
    private boolean isFilterQuoi = false;
    private boolean isFilterQuand = false;

    private View view21;
    private View view1122;
    private View line_quand;
    private View line_quoi;
    /**
     * Set for the group and hunt-agenda maps so that the whole qui section stays hidden.
     */
    private boolean isLockQui = false;

    /**
     * One of the NPConstants FROM_* values; it picks the layout and the checkbox images, and it is
     * passed on to the child dialogs and to the views' save calls.
     */
    private int from;
    private MapFilterListener listener;
    /**
     * Bit set of Publications status flags; starts as the caller's toStatus and is changed only by
     * the checkbox taps.
     */
    private int mStatus = 0;

    /**
     * Only stores the arguments; views are looked up in onCreate, so no view field may be used
     * before the dialog is created.
     */
    public SignalementFilterDialogFragment(Context context, MapFilterListener listener, int theme, int from, int toStatus) {
        super(context, theme);

        this.listener = listener;
        this.from = from;
        this.mStatus = toStatus;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // Each origin screen has its own layout; ids looked up below must exist in whichever
        // layout is chosen, or the casts and listener calls on them fail.
        switch (from) {
            case NPConstants.FROM_MUR:
                setContentView(R.layout.dialogfragment_mur);
                break;
            case NPConstants.FROM_GROUP_MAP:
                setContentView(R.layout.dialogfragment_group);
                isLockQui = true;
                break;
            case NPConstants.FROM_MAP_LIVE:
                setContentView(R.layout.dialogfragment_live);
                break;
            case NPConstants.FROM_CHASSE_MAP:
                setContentView(R.layout.dialogfragment_agenda);
                isLockQui = true;
                break;
            default:
                setContentView(R.layout.dialogfragment);
                break;
        }

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        view21 = findViewById(R.id.view21);
        view1122 = findViewById(R.id.view1122);
        rl_filter_qui = (RelativeLayout) findViewById(R.id.rl_filter_qui);
        filter_qui_view = findViewById(R.id.filter_qui_view);

        rl_add_more_quand = (RelativeLayout) findViewById(R.id.rl_add_more_quand);
        rl_add_more = (RelativeLayout) findViewById(R.id.rl_add_more);
        rl_add_more_quoi = (RelativeLayout) findViewById(R.id.rl_add_more_quoi);

        // line_qui and view1122 are found by the same id, so both fields refer to one view.
        line_qui = findViewById(R.id.view1122);
        line_quoi = findViewById(R.id.view112);
        line_quand = findViewById(R.id.view123);

        llRoot = (LinearLayout) findViewById(R.id.root);
        title = (TextView) findViewById(R.id.title);
        ivArrow3 = (ImageView) findViewById(R.id.arrow3);
        btn_valider = (RelativeLayout) findViewById(R.id.btn_valider);

        ll_quoi_content = (LinearLayout) findViewById(R.id.content_tree);
        ll_quand_content = (LinearLayout) findViewById(R.id.time_filter);
        filter_quoi_view = findViewById(R.id.filter_quoi_view);

        sb_quoi = (SwitchButton) findViewById(R.id.filter_switch_quoi);
        sb_qui = (SwitchButton) findViewById(R.id.filter_switch_qui);
        sb_quand = (SwitchButton) findViewById(R.id.filter_switch_quand);
        ivArrow2 = (ImageView) findViewById(R.id.arrow2);
        ll_qui_content = (LinearLayout) findViewById(R.id.content_qui);
        ivArrow1 = (ImageView) findViewById(R.id.arrow1);
        filter_quand_view = findViewById(R.id.filter_quand_view);

        searchPointText = (EditText) findViewById(R.id.search_text);
        rl_search = (RelativeLayout) findViewById(R.id.rl_search);

        btn_annuler = (RelativeLayout) findViewById(R.id.btn_annuler);

        traite_checkbox = (ImageView) findViewById(R.id.traite_checkbox);
        ecdt_checkbox = (ImageView) findViewById(R.id.ecdt_checkbox);
        non_traite_checkbox = (ImageView) findViewById(R.id.non_traite_checkbox);
        depot_checkbox = (ImageView) findViewById(R.id.depot_checkbox);
        nnrc_checkbox = (ImageView) findViewById(R.id.nnrc_checkbox);

        btn_annuler.setOnClickListener(this);
        btn_valider.setOnClickListener(this);

        rl_add_more.setOnClickListener(this);
        // The quoi add-more row starts hidden and has no click listener here; only enableQuoiData
        // shows it again.
        rl_add_more_quoi.setVisibility(View.GONE);
        rl_add_more_quand.setOnClickListener(this);

        traite_checkbox.setOnClickListener(this);
        ecdt_checkbox.setOnClickListener(this);
        non_traite_checkbox.setOnClickListener(this);
        depot_checkbox.setOnClickListener(this);
        nnrc_checkbox.setOnClickListener(this);

        // Called by the who view when it reports no remaining filter: the section is turned off,
        // the tmp flag is saved as false and the collapsed layout is restored.
        mQuiFilterView = new QuiFilterView(mContext, new QuiFilterView.ViewListener() {

            @Override
            public void isFilterData(boolean isFilter) {
                if (!isFilter) {
                    isFilterQui = false;
                    PreferenceUtils.saveBoolean("tmp_filter_value", isFilterQui, mContext);
                    sb_qui.setChecked(isFilterQui);
                    filter_qui_view.setOnClickListener(SignalementFilterDialogFragment.this);
                    ivArrow1.setVisibility(View.VISIBLE);
                    ll_qui_content.setVisibility(View.GONE);
                    line_qui.setVisibility(View.GONE);
                    rl_add_more.setVisibility(View.GONE);
                }
            }

        });

        // Called by the when view when it reports no filter: the time filter keys are cleared, the
        // view is redrawn and the switch is rebuilt.
        mQuandFilterView = new QuandFilterView(mContext, new QuandFilterView.FilterQuandViewListener() {

            @Override
            public void isFilterData(boolean isFilter) {
                if (!isFilter) {
                    isFilterQuand = false;
                    PreferenceUtils.saveBoolean("tmp_filter_quand", isFilterQuand, mContext);
                    PreferenceUtils.remove("filter_time_value", mContext);
                    PreferenceUtils.remove("filter_time_customize_value", mContext);
                    PreferenceUtils.remove("tmp_filter_time_value", mContext);
                    // The field is assigned only after the constructor returns, so a callback
                    // fired during construction would see null here.
                    if (null != mQuandFilterView) {
                        mQuandFilterView.display();
                    }
                    // The old listener is removed first so that setChecked inside enabledQuanData
                    // cannot run it and clear preferences or reopen the dialog.
                    sb_quand.setOnCheckedChangeListener(null);
                    enabledQuanData(true);
                }
            }
        });

        // The embedded views must be in the content panels before the init methods call display on
        // them.
        ll_qui_content.addView(mQuiFilterView);
        ll_quand_content.addView(mQuandFilterView);
        // Both values are recomputed from the stored filter data by the init calls below.
        isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mContext);
        isFilterQui = PreferenceUtils.getBoolean("filter_value", false, mContext);

        initQuiData();
        initQuandData();

        overrideFonts(llRoot);

        title.setTypeface(helevita_bold);

        // Hides the header, both separators, the content panel and the add-more row, overriding
        // what initQuiData just showed.
        if (isLockQui) {
            rl_filter_qui.setVisibility(View.GONE);
            view21.setVisibility(View.GONE);
            view1122.setVisibility(View.GONE);
            ll_qui_content.setVisibility(View.GONE);
            rl_add_more.setVisibility(View.GONE);
        }

        // Draws the checkboxes from the toStatus passed to the constructor.
        updateCheckBoxStatus();
    }

    /**
     * Treats a stored filter_time_value other than -1 as an active time filter; when the key is
     * absent, the -1 default means no filter.
     */
    private void initQuandData() {
        int value = PreferenceUtils.getInt("filter_time_value", -1, mContext);

        if (value != -1) {
            isFilterQuand = true;
        } else {
            isFilterQuand = false;
        }

        // Both the committed and the working flags are set, so later dismiss callbacks start from
        // the same state.
        PreferenceUtils.saveBoolean("filter_quand", isFilterQuand, mContext);
        PreferenceUtils.saveBoolean("tmp_filter_quand", isFilterQuand, mContext);

        if (isFilterQuand) {
            if (null != mQuandFilterView)
                mQuandFilterView.display();
        }

        enabledQuanData(true);
    }

    /**
     * Treats the who filter as active if any group, hunt or person value is non-empty or if either
     * share flag is set.
     */
    public void initQuiData() {
        String groupFilterValue = PreferenceUtils.getString("group_filter_value", null, mContext);
        String huntFilterValue = PreferenceUtils.getString("hunt_filter_value", null, mContext);
        String personFilterValue = PreferenceUtils.getString("person_filter_value", null, mContext);

        boolean moiDisplayShare = PreferenceUtils.getBoolean("moi_displayshare", false, mContext);
        boolean amisDisplayShare = PreferenceUtils.getBoolean("amis_displayshare", false, mContext);

        // Example: group and hunt unset, person empty and moi_displayshare true still gives
        // isFilterQui true, because the share flag alone is enough.
        if (!TextUtils.isEmpty(groupFilterValue) || !TextUtils.isEmpty(huntFilterValue) || !TextUtils.isEmpty(personFilterValue) || moiDisplayShare || amisDisplayShare) {
            isFilterQui = true;
        } else {
            isFilterQui = false;
        }

        // Copies every committed who value into its tmp_ key so the child dialog edits a working
        // copy. An absent string is stored as "" and an absent boolean as false.
        PreferenceUtils.saveBoolean("filter_value", isFilterQui, mContext);
        PreferenceUtils.saveBoolean("tmp_filter_value", isFilterQui, mContext);
        boolean moi_share = PreferenceUtils.getBoolean("moi_displayshare", false, mContext);
        PreferenceUtils.saveBoolean("tmp_moi_displayshare", moi_share, mContext);

        boolean amis_share = PreferenceUtils.getBoolean("amis_displayshare", false, mContext);
        PreferenceUtils.saveBoolean("tmp_amis_displayshare", amis_share, mContext);

        PreferenceUtils.saveString("tmp_person_filter_value", PreferenceUtils.getString("person_filter_value", "", mContext), mContext);
        PreferenceUtils.saveString("tmp_hunt_filter_value", PreferenceUtils.getString("hunt_filter_value", "", mContext), mContext);
        PreferenceUtils.saveString("tmp_group_filter_value", PreferenceUtils.getString("group_filter_value", "", mContext), mContext);

        if (isFilterQui) {
            if (mQuiFilterView != null) {
                mQuiFilterView.display();
            }
        }

        enableQuiData(true);
    }

    /**
     * Publishes the current quoi flag to the working preference without reading any stored
     * category.
     */
    public void initQuoiData() {
        boolean category_enable = isFilterQuoi;
        PreferenceUtils.saveBoolean("tmp_filter_category_enabled", category_enable, mContext);
    }

    /**
     * Checkbox taps only change mStatus and the images. Nothing is saved or reported until
     * validate.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.traite_checkbox:
                // XOR flips exactly the bits of the flag: a tap sets them if they are clear and
                // clears them if they are set, so two taps restore the original value.
                mStatus = mStatus ^ Publications.TRAITE_STATUS;

                updateCheckBoxStatus();
                break;
            case R.id.ecdt_checkbox:
                mStatus = mStatus ^ Publications.ECDT_STATUS;

                updateCheckBoxStatus();
                break;
            case R.id.non_traite_checkbox:
                mStatus = mStatus ^ Publications.NON_TRAITE_STATUS;

                updateCheckBoxStatus();
                break;
            case R.id.depot_checkbox:
                mStatus = mStatus ^ Publications.DEPOT_STATUS;

                updateCheckBoxStatus();
                break;
            case R.id.nnrc_checkbox:
                mStatus = mStatus ^ Publications.NNRC_STATUS;

                updateCheckBoxStatus();
                break;
            case R.id.filter_quand_view:
                showFilterQuandDialog();
                break;

            case R.id.rl_add_more_quand:
                showFilterQuandDialog();
                break;
            // Cancel dismisses without saving the status or notifying the listener. Preference
            // keys already removed by a switch stay removed.
            case R.id.btn_annuler:

                dismiss();
                break;
            // On validate, both views save first, then the status integer is stored and sent to
            // the listener, and the dialog closes last.
            case R.id.btn_valider:
                if (mQuiFilterView != null) {
                    mQuiFilterView.save(-1, from);
                }
                if (mQuandFilterView != null) {

                    mQuandFilterView.save(from, -1);
                }
                PreferenceUtils.saveInt("tmp_filter_status_value", mStatus, mContext);
                listener.isFilterData(true, mStatus);

                dismiss();
                break;
            case R.id.filter_qui_view:
                showFilterQuiDialog();
                break;
            case R.id.rl_add_more:
                showFilterQuiDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Blocks a second time dialog from opening while one is showing, for example after a double
     * tap or after both the row and the switch fire. It is reset on dismiss.
     */
    boolean isShowFilterQuanDialog = false;

    private void showFilterQuandDialog() {
        if (!isShowFilterQuanDialog) {
            isShowFilterQuanDialog = true;

            // The current time flag is passed in so the child dialog opens in the matching state.
            FilterQuandDialogFragment balloon = new FilterQuandDialogFragment(mContext, isFilterQuand, R.style.CustomDialog, from);
            balloon.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowFilterQuanDialog = false;

                    // Whatever the child dialog wrote to filter_time_value decides the new flag,
                    // using the same -1 rule as initQuandData.
                    int value = PreferenceUtils.getInt("filter_time_value", -1, mContext);

                    if (value != -1) {
                        isFilterQuand = true;

                    } else {
                        isFilterQuand = false;
                    }

                    PreferenceUtils.saveBoolean("tmp_filter_quand", isFilterQuand, mContext);

                    if (null != mQuandFilterView) {
                        mQuandFilterView.display();
                        // The listener is detached before the switch is re-synced so that
                        // setChecked cannot fire the old handler.
                        sb_quand.setOnCheckedChangeListener(null);
                        enabledQuanData(true);
                    }

                }

            });
            balloon.show();

        }

    }

    /**
     * Same one-dialog-at-a-time guard as for the time dialog, applied to the category dialog.
     */
    boolean isShowFilterQuoiDialog = false;

    private void showFilterQuoiDialog() {
        if (!isShowFilterQuoiDialog) {
            isShowFilterQuoiDialog = true;

            Dialog dialog = new FilterQuoiDialogFragment(mContext, isFilterQui, R.style.CustomDialog, from);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowFilterQuoiDialog = false;

                    // A non-empty category written by the child dialog turns the quoi filter on;
                    // null or "" turns it off.
                    String categoryName = PreferenceUtils.getString("tmp_filter_category_value", null, mContext);

                    if (!TextUtils.isEmpty(categoryName)) {
                        isFilterQuoi = true;
                    } else {
                        isFilterQuoi = false;
                    }

                    PreferenceUtils.saveBoolean("tmp_filter_category_enabled", isFilterQuoi, mContext);
                }

            });
            dialog.show();

        }

    }

    /**
     * Same one-dialog-at-a-time guard, applied to the who dialog.
     */
    boolean isShowFilterQuiDialog = false;

    private void showFilterQuiDialog() {
        if (!isShowFilterQuiDialog) {
            isShowFilterQuiDialog = true;

            // The trailing -1 and the current who flag are passed straight to the child dialog.
            FilterQuiDialogFragment dialog = new FilterQuiDialogFragment(mContext, isFilterQui, R.style.CustomDialog, from, -1);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowFilterQuiDialog = false;

                    String tmp_group_filter_value = PreferenceUtils.getString("tmp_group_filter_value", null, mContext);
                    String tmp_hunt_filter_value = PreferenceUtils.getString("tmp_hunt_filter_value", null, mContext);
                    String tmp_person_filter_value = PreferenceUtils.getString("tmp_person_filter_value", null, mContext);

                    boolean tmp_moi_display = PreferenceUtils.getBoolean("tmp_moi_displayshare", false, mContext);
                    boolean tmp_friend_display = PreferenceUtils.getBoolean("tmp_amis_displayshare", false, mContext);

                    // The inverse of the test in initQuiData, read from the tmp_ keys the child
                    // dialog edited: all five must be empty or false for the filter to be off.
                    if (TextUtils.isEmpty(tmp_group_filter_value) && TextUtils.isEmpty(tmp_hunt_filter_value) && TextUtils.isEmpty(tmp_person_filter_value) && !tmp_moi_display && !tmp_friend_display) {
                        isFilterQui = false;
                    } else {
                        isFilterQui = true;
                    }

                    PreferenceUtils.saveBoolean("tmp_filter_value", isFilterQui, mContext);

                    if (mQuiFilterView != null) {
                        mQuiFilterView.display();
                    }

                    // Detached for the same reason as in the time dismiss handler, so re-syncing
                    // the switch does not trigger it.
                    sb_qui.setOnCheckedChangeListener(null);
                    enableQuiData(true);
                }

            });
            dialog.show();
        }
    }

    /**
     * With enable true, syncs the switch to the flag and installs its handler. With false, only
     * the layout is redrawn and the handler stays in place.
     */
    private void enableQuoiData(boolean enable) {
        if (enable) {
            sb_quoi.setChecked(isFilterQuoi);
            sb_quoi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {

                        // Switching off removes both the working and the committed category keys
                        // at once, so the category filter is gone even if the dialog is then
                        // cancelled.
                        PreferenceUtils.remove("tmp_filter_category_enabled", mContext);
                        PreferenceUtils.remove("tmp_filter_category_value", mContext);

                        PreferenceUtils.remove("filter_category_enabled", mContext);
                        PreferenceUtils.remove("filter_category_value", mContext);

                        isFilterQuoi = false;
                        enableQuoiData(false);
                    } else {
                        showFilterQuoiDialog();
                    }

                }

            });
        }

        // When on, the header click is removed and the content, separator and add-more row are
        // shown. When off, the header opens the dialog again through onClick.
        if (isFilterQuoi) {
            ll_quoi_content.setVisibility(View.VISIBLE);
            ivArrow2.setVisibility(View.GONE);
            line_quoi.setVisibility(View.VISIBLE);
            rl_add_more_quoi.setVisibility(View.VISIBLE);
            filter_quoi_view.setOnClickListener(null);
        } else {
            filter_quoi_view.setOnClickListener(SignalementFilterDialogFragment.this);
            ll_quoi_content.setVisibility(View.GONE);
            ivArrow2.setVisibility(View.VISIBLE);
            line_quoi.setVisibility(View.GONE);
            rl_add_more_quoi.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as enableQuoiData, for the time section and its switch.
     */
    private void enabledQuanData(boolean enable) {
        if (enable) {

            sb_quand.setChecked(isFilterQuand);
            sb_quand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Switching off clears every time key, committed and working, then redraws the
                    // section collapsed without re-adding the switch handler.
                    if (!isChecked) {
                        PreferenceUtils.remove("filter_quand", mContext);
                        PreferenceUtils.remove("filter_time_value", mContext);
                        PreferenceUtils.remove("filter_time_customize_value", mContext);

                        PreferenceUtils.remove("tmp_filter_quand", mContext);
                        PreferenceUtils.remove("tmp_filter_time_value", mContext);
                        isFilterQuand = false;
                        enabledQuanData(false);
                    } else {
                        showFilterQuandDialog();
                    }
                }

            });
        }

        // INVISIBLE keeps the arrow's space in the row, while the panel and separator use GONE and
        // take no space.
        if (isFilterQuand) {
            filter_quand_view.setOnClickListener(null);
            ll_quand_content.setVisibility(View.VISIBLE);
            ivArrow3.setVisibility(View.INVISIBLE);
            line_quand.setVisibility(View.VISIBLE);
        } else {
            filter_quand_view.setOnClickListener(SignalementFilterDialogFragment.this);
            ll_quand_content.setVisibility(View.GONE);
            ivArrow3.setVisibility(View.VISIBLE);
            line_quand.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as the other two sections, for the who switch; the add-more row follows the
     * content panel here.
     */
    private void enableQuiData(boolean enable) {
        if (enable) {
            sb_qui.setChecked(isFilterQui);
            sb_qui.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Switching off removes all six committed who keys and their six tmp_ copies
                    // immediately, before any validate.
                    if (!isChecked) {
                        PreferenceUtils.remove("filter_value", mContext);
                        PreferenceUtils.remove("moi_displayshare", mContext);
                        PreferenceUtils.remove("amis_displayshare", mContext);

                        PreferenceUtils.remove("person_filter_value", mContext);
                        PreferenceUtils.remove("group_filter_value", mContext);
                        PreferenceUtils.remove("hunt_filter_value", mContext);

                        PreferenceUtils.remove("tmp_filter_value", mContext);
                        PreferenceUtils.remove("tmp_moi_displayshare", mContext);
                        PreferenceUtils.remove("tmp_amis_displayshare", mContext);

                        PreferenceUtils.remove("tmp_person_filter_value", mContext);
                        PreferenceUtils.remove("tmp_group_filter_value", mContext);
                        PreferenceUtils.remove("tmp_hunt_filter_value", mContext);

                        isFilterQui = false;
                        enableQuiData(false);
                    } else {
                        showFilterQuiDialog();
                    }
                }

            });
        }

        // When the filter is on, the header loses its click listener, so the dialog can then be
        // reopened only through the add-more row.
        if (isFilterQui) {
            filter_qui_view.setOnClickListener(null);
            ivArrow1.setVisibility(View.INVISIBLE);
            ll_qui_content.setVisibility(View.VISIBLE);
            line_qui.setVisibility(View.VISIBLE);
            rl_add_more.setVisibility(View.VISIBLE);
        } else {
            filter_qui_view.setOnClickListener(SignalementFilterDialogFragment.this);
            ivArrow1.setVisibility(View.VISIBLE);
            ll_qui_content.setVisibility(View.GONE);
            line_qui.setVisibility(View.GONE);
            rl_add_more.setVisibility(View.GONE);

        }
    }

    /**
     * Redraws all five checkbox images from mStatus. A box shows as selected only when every bit
     * of its flag is set in mStatus.
     */
    private void updateCheckBoxStatus() {
        switch (from) {
            case NPConstants.FROM_MUR:

                // Wall screen: selected boxes use check_active. For example, mStatus equal to
                // TRAITE_STATUS alone gives check_active on the traite box and the plain check
                // image on the other four.
                traite_checkbox.setImageResource(((mStatus & Publications.TRAITE_STATUS) == Publications.TRAITE_STATUS) ? R.drawable.check_active : R.drawable.check);
                ecdt_checkbox.setImageResource(((mStatus & Publications.ECDT_STATUS) == Publications.ECDT_STATUS) ? R.drawable.check_active : R.drawable.check);
                non_traite_checkbox.setImageResource(((mStatus & Publications.NON_TRAITE_STATUS) == Publications.NON_TRAITE_STATUS) ? R.drawable.check_active : R.drawable.check);
                depot_checkbox.setImageResource(((mStatus & Publications.DEPOT_STATUS) == Publications.DEPOT_STATUS) ? R.drawable.check_active : R.drawable.check);
                nnrc_checkbox.setImageResource(((mStatus & Publications.NNRC_STATUS) == Publications.NNRC_STATUS) ? R.drawable.check_active : R.drawable.check);

                break;
            // group, agenda and live screens keep their checkbox images unchanged
            case NPConstants.FROM_GROUP_MAP:
            case NPConstants.FROM_CHASSE_MAP:
            case NPConstants.FROM_MAP_LIVE:
                break;
            default:
                // Any other origin uses the purple selected image, with the same bit test and the
                // same unselected image as the wall screen.
                traite_checkbox.setImageResource(((mStatus & Publications.TRAITE_STATUS) == Publications.TRAITE_STATUS) ? R.drawable.map_checkbox_selected_purple : R.drawable.check);
                ecdt_checkbox.setImageResource(((mStatus & Publications.ECDT_STATUS) == Publications.ECDT_STATUS) ? R.drawable.map_checkbox_selected_purple : R.drawable.check);
                non_traite_checkbox.setImageResource(((mStatus & Publications.NON_TRAITE_STATUS) == Publications.NON_TRAITE_STATUS) ? R.drawable.map_checkbox_selected_purple : R.drawable.check);
                depot_checkbox.setImageResource(((mStatus & Publications.DEPOT_STATUS) == Publications.DEPOT_STATUS) ? R.drawable.map_checkbox_selected_purple : R.drawable.check);
                nnrc_checkbox.setImageResource(((mStatus & Publications.NNRC_STATUS) == Publications.NNRC_STATUS) ? R.drawable.map_checkbox_selected_purple : R.drawable.check);
                break;
        }

    }


    /**
     * Callback for the dialog's result. The validate button calls it with match true and the final
     * status bits.
     */
    public interface MapFilterListener {
        void isFilterData(boolean match, int status);
    }
}
