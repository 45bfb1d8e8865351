/*
 * Shows a time-filter panel whose rows stand for codes 0 to 7, with -1 meaning none, and keeps it
 * in step with a temporary selection held in preferences. The constructor inflates the layout
 * through getView(), which wires every row and its remove button to onClick. display() then reads
 * the stored code and shows only the matching row, plus the start and end dates when the code is
 * 6. A click on a remove button only tells the listener that no filter applies. save() copies the
 * temporary code and custom range into persistent keys chosen by screen type and index, or clears
 * those keys when no code is stored.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;

/**
 * Row clicks and remove clicks all land in onClick, so the view itself is the one click listener
 * for all sixteen buttons.
 */
public class QuandFilterView extends LinearLayout implements View.OnClickListener {

    private FilterQuandViewListener mFilterQuandViewListener;
    private RelativeLayout yesterday_layout;
    private RelativeLayout this_month_layout;
    private RelativeLayout last_month_layout;
    private RelativeLayout this_season_layout;
    private RelativeLayout last_season_layout;
    private RelativeLayout customize_layout;
    private Context mContext;

    private RelativeLayout last_month_30_layout;
    private RelativeLayout today_layout;

    private RelativeLayout today_remove;
    private RelativeLayout yesterday_remove;
    private RelativeLayout this_month_remove;
    private RelativeLayout last_month_remove;
    private RelativeLayout this_season_remove;
    private RelativeLayout last_season_remove;
    private RelativeLayout customize_remove;
    private RelativeLayout last_month_30_remove;
    private RelativeLayout customize_content;

    private ImageView arrow1;
    private ImageView delete1;

    private TextView meet_date_tv;
    private TextView fin_date_tv;
    /**
     * -1 means no filter. Codes 0 to 7 map to the today, yesterday, this_month, last_month,
     * this_season, last_season, customize and last_month_30 rows, as tested in display() and set
     * in onClick.
     */
    private int selectedFilter = -1;

    /**
     * Callback to the owner; this class only ever passes false, and only when a remove button is
     * clicked.
     */
    public interface FilterQuandViewListener {
        void isFilterData(boolean isFilter);
    }

    public QuandFilterView(Context context, FilterQuandViewListener listener) {
        super(context);
        mContext = context;
        mFilterQuandViewListener = listener;
        // getView() runs first so every field is set before use. display() is not called here, so
        // the caller must call it to apply the stored selection.
        addView(getView());
    }

    public View getView() {
        // With a null root the tree is built detached, and the constructor attaches it through
        // addView.
        View view = inflate(mContext, R.layout.time_filter_layout, null);
        today_layout = (RelativeLayout) view.findViewById(R.id.today_layout);
        yesterday_layout = (RelativeLayout) view.findViewById(R.id.yesterday_layout);
        this_month_layout = (RelativeLayout) view.findViewById(R.id.this_month_layout);
        last_month_layout = (RelativeLayout) view.findViewById(R.id.last_month_layout);
        last_month_30_layout = (RelativeLayout) view.findViewById(R.id.last_month_30_layout);
        this_season_layout = (RelativeLayout) view.findViewById(R.id.this_season_layout);
        last_season_layout = (RelativeLayout) view.findViewById(R.id.last_season_layout);
        customize_layout = (RelativeLayout) view.findViewById(R.id.customize_layout);
        customize_content = (RelativeLayout) view.findViewById(R.id.customize_content);

        today_remove = (RelativeLayout) view.findViewById(R.id.today_remove);
        yesterday_remove = (RelativeLayout) view.findViewById(R.id.yesterday_remove);
        this_month_remove = (RelativeLayout) view.findViewById(R.id.this_month_remove);
        last_month_remove = (RelativeLayout) view.findViewById(R.id.last_month_remove);
        last_month_30_remove = (RelativeLayout) view.findViewById(R.id.last_month_30_remove);
        this_season_remove = (RelativeLayout) view.findViewById(R.id.this_season_remove);
        last_season_remove = (RelativeLayout) view.findViewById(R.id.last_season_remove);
        customize_remove = (RelativeLayout) view.findViewById(R.id.customize_remove);

        arrow1 = (ImageView) view.findViewById(R.id.arrow1);
        delete1 = (ImageView) view.findViewById(R.id.delete1);

        meet_date_tv = (TextView) view.findViewById(R.id.meet_date_tv);
        fin_date_tv = (TextView) view.findViewById(R.id.fin_date_tv);
        // Every row and remove button routes to onClick, which tells them apart by view id.
        today_layout.setOnClickListener(this);
        yesterday_layout.setOnClickListener(this);
        this_month_layout.setOnClickListener(this);
        last_month_layout.setOnClickListener(this);
        this_season_layout.setOnClickListener(this);
        last_season_layout.setOnClickListener(this);
        customize_layout.setOnClickListener(this);
        last_month_30_layout.setOnClickListener(this);

        today_remove.setOnClickListener(this);
        yesterday_remove.setOnClickListener(this);
        this_month_remove.setOnClickListener(this);
        last_month_remove.setOnClickListener(this);
        this_season_remove.setOnClickListener(this);
        last_season_remove.setOnClickListener(this);
        customize_remove.setOnClickListener(this);
        last_month_30_remove.setOnClickListener(this);
        return view;
    }

    public void display() {
        // Reads the temporary code into selectedFilter, defaulting to -1 when the key is absent,
        // so the visibility below always follows what is stored.
        selectedFilter = PreferenceUtils.getInt("tmp_filter_time_value", -1, mContext);
        if (selectedFilter == 6) {
            // stored as "<start seconds>_<end seconds>"
            String customize_value = PreferenceUtils.getString("tmp_filter_time_customize_value", "", mContext);
            if (!TextUtils.isEmpty(customize_value)) {
                // A value like "100_200" gives idx 3, a start of 100 and an end of 200 seconds,
                // shown after multiplying by 1000 as milliseconds. A value with no '_' makes
                // substring(0, -1) throw, and non-digit parts make parseLong throw.
                int idx = customize_value.indexOf("_");
                long starttime = Long.parseLong(customize_value.substring(0, idx));
                long endtime = Long.parseLong(customize_value.substring(idx + 1, customize_value.length()));
                meet_date_tv.setText(DateUtils.longToStringDateTime("dd-MM-yyyy HH:mm", starttime * 1000));
                fin_date_tv.setText(DateUtils.longToStringDateTime("dd-MM-yyyy HH:mm", endtime * 1000));
            }
        }
        // At most one of the eight rows stays visible: the one matching a code from 0 to 7. For -1
        // or any other code, all of them are GONE.
        today_layout.setVisibility(selectedFilter == 0 ? View.VISIBLE : View.GONE);
        yesterday_layout.setVisibility(selectedFilter == 1 ? View.VISIBLE : View.GONE);
        this_month_layout.setVisibility(selectedFilter == 2 ? View.VISIBLE : View.GONE);
        last_month_layout.setVisibility(selectedFilter == 3 ? View.VISIBLE : View.GONE);
        last_month_30_layout.setVisibility(selectedFilter == 7 ? View.VISIBLE : View.GONE);
        this_season_layout.setVisibility(selectedFilter == 4 ? View.VISIBLE : View.GONE);
        last_season_layout.setVisibility(selectedFilter == 5 ? View.VISIBLE : View.GONE);
        customize_layout.setVisibility(selectedFilter == 6 ? View.VISIBLE : View.GONE);

        // The remove buttons follow the same rule, except customize_remove, whose visibility is
        // left unchanged here. It is switched on or off through its listener below instead.
        today_remove.setVisibility(selectedFilter == 0 ? View.VISIBLE : View.GONE);
        yesterday_remove.setVisibility(selectedFilter == 1 ? View.VISIBLE : View.GONE);
        this_month_remove.setVisibility(selectedFilter == 2 ? View.VISIBLE : View.GONE);
        last_month_remove.setVisibility(selectedFilter == 3 ? View.VISIBLE : View.GONE);
        last_month_30_remove.setVisibility(selectedFilter == 7 ? View.VISIBLE : View.GONE);
        this_season_remove.setVisibility(selectedFilter == 4 ? View.VISIBLE : View.GONE);
        last_season_remove.setVisibility(selectedFilter == 5 ? View.VISIBLE : View.GONE);
        // For the custom code the arrow gives way to the delete icon and the date range is shown.
        // Otherwise the custom remove click is detached and the stored custom range is deleted, so
        // a later save() copies an empty string for it.
        if (selectedFilter == 6) {
            arrow1.setVisibility(View.GONE);
            delete1.setVisibility(View.VISIBLE);
            customize_content.setVisibility(View.VISIBLE);
            customize_remove.setOnClickListener(this);
        } else {
            arrow1.setVisibility(View.VISIBLE);
            delete1.setVisibility(View.GONE);
            customize_content.setVisibility(View.GONE);
            customize_remove.setOnClickListener(null);
            PreferenceUtils.remove("tmp_filter_time_customize_value", mContext);
        }
    }

    @Override
    public void onClick(View v) {
        // Each row case sets its code, then calls display(), which reads the code back from
        // preferences before redrawing.
        switch (v.getId()) {
            case R.id.yesterday_layout:
                selectedFilter = 1;
                display();
                break;
            case R.id.this_month_layout:
                selectedFilter = 2;
                display();
                break;
            case R.id.last_month_layout:
                selectedFilter = 3;
                display();
                break;
            case R.id.this_season_layout:
                selectedFilter = 4;
                display();
                break;
            case R.id.last_season_layout:
                selectedFilter = 5;
                display();
                break;
            case R.id.today_layout:
                selectedFilter = 0;
                display();
                break;
            case R.id.customize_layout:
                selectedFilter = 6;
                display();
                break;
            case R.id.last_month_30_layout:
                selectedFilter = 7;
                display();
                break;
            // All remove buttons share one branch. It notifies the listener with false and changes
            // neither selectedFilter nor any preference.
            case R.id.today_remove:
            case R.id.yesterday_remove:
            case R.id.this_month_remove:
            case R.id.last_month_remove:
            case R.id.last_month_30_remove:
            case R.id.this_season_remove:
            case R.id.last_season_remove:
            case R.id.customize_remove:
                mFilterQuandViewListener.isFilterData(false);
                break;
        }
    }

    // screenType 102 stores per-article keys, 101 per-group keys, anything else the global keys
    public void save(int screenType, int idx) {
        // Only the temporary preference keys feed save(), and selectedFilter is not consulted, so
        // the code stored last is the one that gets persisted.
        int valueSave = PreferenceUtils.getInt("tmp_filter_time_value", -1, mContext);

        // -1 means no time filter: for the chosen scope the flag is saved as false, and the code
        // and custom-range keys are removed.
        if (valueSave == -1) {
            // idx is appended to each key so every index keeps its own filter; for example, idx 5
            // writes filter_quandA5, filter_time_valueA5 and filter_time_customize_valueA5.
            if (screenType == NPConstants.FROM_CHASSE) {
                PreferenceUtils.saveBoolean("filter_quandA" + idx, false, mContext);
                PreferenceUtils.remove("filter_time_valueA" + idx, mContext);
                PreferenceUtils.remove("filter_time_customize_valueA" + idx, mContext);
            } else if (screenType == NPConstants.FROM_GROUP) {
                PreferenceUtils.saveBoolean("filter_quandG" + idx, false, mContext);
                PreferenceUtils.remove("filter_time_valueG" + idx, mContext);
                PreferenceUtils.remove("filter_time_customize_valueG" + idx, mContext);
            } else {
                PreferenceUtils.saveBoolean("filter_quand", false, mContext);
                PreferenceUtils.remove("filter_time_value", mContext);
                PreferenceUtils.remove("filter_time_customize_value", mContext);
            }
        } else {
            // A code is set, so the flag goes true and the code is copied. The temporary custom
            // string is copied as is, or as an empty string when that key is absent, which is the
            // case after display() ran for a non-custom code.
            if (screenType == NPConstants.FROM_CHASSE) {
                PreferenceUtils.saveBoolean("filter_quandA" + idx, true, mContext);
                PreferenceUtils.saveInt("filter_time_valueA" + idx, valueSave, mContext);
                PreferenceUtils.saveString("filter_time_customize_valueA" + idx,
                        PreferenceUtils.getString("tmp_filter_time_customize_value", "", mContext), mContext);
            } else if (screenType == NPConstants.FROM_GROUP) {
                PreferenceUtils.saveBoolean("filter_quandG" + idx, true, mContext);
                PreferenceUtils.saveInt("filter_time_valueG" + idx, valueSave, mContext);
                PreferenceUtils.saveString("filter_time_customize_valueG" + idx,
                        PreferenceUtils.getString("tmp_filter_time_customize_value", "", mContext), mContext);
            } else {
                PreferenceUtils.saveBoolean("filter_quand", true, mContext);
                PreferenceUtils.saveInt("filter_time_value", valueSave, mContext);
                PreferenceUtils.saveString("filter_time_customize_value",
                        PreferenceUtils.getString("tmp_filter_time_customize_value", "", mContext), mContext);
            }
        }
    }
}
