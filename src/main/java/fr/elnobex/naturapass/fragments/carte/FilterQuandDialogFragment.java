/*
 * Lets the user pick a time filter: either a preset period, saved at once as an integer code, or a
 * custom start and end date-time range. selectedFilter drives both what display() shows and what
 * onClick saves. Codes 0 to 5 and 7 are presets that save and dismiss, 6 opens the custom panel,
 * and -1 means nothing chosen. In custom mode each date picker chains into a 24-hour time picker
 * through callTimeDialog, which writes formatted text into the start or end field. On validate
 * that text is parsed back into numbers and saved as "start_stop" in preferences.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.PreferenceUtils;

import java.util.Calendar;
import java.util.Locale;

public class FilterQuandDialogFragment extends BaseDialog implements View.OnClickListener {
    private TextView detail, title, customize_tv;
    private RelativeLayout today_layout, yesterday_layout, this_month_layout, last_month_layout, last_month_30_layout, this_season_layout, last_season_layout, rlValider, rlAnnuler, customize_layout, customize_content;
    private ImageView arrow1;
    private ImageView delete1;
    private LinearLayout llRoot, date_debut_layout, date_fin_layout;
    private TextView meet_date_tv, fin_date_tv;
    private View view23;

    /**
     * Code meanings used here: -1 none, 0 today_layout, 1 yesterday_layout, 2 this_month_layout, 3
     * last_month_layout, 4 this_season_layout, 5 last_season_layout, 6 customize_layout, 7
     * last_month_30_layout.
     */
    private int selectedFilter = -1;
    private int mSYear, mSMonth, mSDay, mSHour, mSMinute;
    /**
     * Counts date callbacks handled since the latest picker was opened; each open resets it to 0,
     * and only a callback that sees an even count is processed, so a repeated callback during the
     * same opening is ignored.
     */
    private int noofTime;
    /**
     * End date-time fields. mEYear <= 0 means no end has been chosen yet; cancelling custom mode
     * resets it to 0.
     */
    private int mEYear, mEMonth, mEDay, mEHour, mEMinute;
    private int from;
    private boolean isFilterQuoi;
    private Context mContext;

    public FilterQuandDialogFragment(Context context, boolean isFilterQuoi, int theme, int from) {
        super(context, theme);
        this.mContext = context;
        this.isFilterQuoi = isFilterQuoi;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter_quand_dialog_fragment);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // setStatusBarColor exists only from Lollipop on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        customize_content = (RelativeLayout) findViewById(R.id.customize_content);
        today_layout = (RelativeLayout) findViewById(R.id.today_layout);
        yesterday_layout = (RelativeLayout) findViewById(R.id.yesterday_layout);
        this_month_layout = (RelativeLayout) findViewById(R.id.this_month_layout);
        last_month_layout = (RelativeLayout) findViewById(R.id.last_month_layout);
        last_month_30_layout = (RelativeLayout) findViewById(R.id.last_month_30_layout);
        this_season_layout = (RelativeLayout) findViewById(R.id.this_season_layout);
        last_season_layout = (RelativeLayout) findViewById(R.id.last_season_layout);
        customize_layout = (RelativeLayout) findViewById(R.id.customize_layout);
        arrow1 = (ImageView) findViewById(R.id.arrow1);
        delete1 = (ImageView) findViewById(R.id.delete1);
        date_debut_layout = (LinearLayout) findViewById(R.id.date_debut_layout);
        date_fin_layout = (LinearLayout) findViewById(R.id.date_fin_layout);

        meet_date_tv = (TextView) findViewById(R.id.meet_date_tv);
        fin_date_tv = (TextView) findViewById(R.id.fin_date_tv);

        // Copies the start text into the end field whenever the start changes to a non-empty
        // value, so the end always defaults to the start. Clearing the start leaves the end text
        // as it is.
        meet_date_tv.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String meetStartDate = meet_date_tv.getText().toString().trim();
                if (!TextUtils.isEmpty(meetStartDate)) {
                    fin_date_tv.setText(meetStartDate);
                }
            }
        });
        llRoot = (LinearLayout) findViewById(R.id.root);
        title = (TextView) findViewById(R.id.title);
        detail = (TextView) findViewById(R.id.detail);
        customize_tv = (TextView) findViewById(R.id.customize_tv);
        rlAnnuler = (RelativeLayout) findViewById(R.id.btn_annuler);
        rlValider = (RelativeLayout) findViewById(R.id.btn_valider);
        view23 = findViewById(R.id.view23);
        delete1.setVisibility(View.GONE);

        rlValider.setOnClickListener(this);
        rlAnnuler.setOnClickListener(this);
        today_layout.setOnClickListener(this);
        yesterday_layout.setOnClickListener(this);
        this_month_layout.setOnClickListener(this);
        last_month_layout.setOnClickListener(this);
        this_season_layout.setOnClickListener(this);
        last_season_layout.setOnClickListener(this);
        customize_layout.setOnClickListener(this);
        date_debut_layout.setOnClickListener(this);
        date_fin_layout.setOnClickListener(this);
        last_month_30_layout.setOnClickListener(this);
        display();
        overrideFonts(llRoot);
        title.setTypeface(roboto_bold_condensed);
    }

    /**
     * With a chosen code only that code's row stays visible; with -1 the two season rows are
     * hidden and the rest shown. Code 6 then swaps the title, detail, arrow and divider for the
     * custom date panel and shows the customize label in upper case; any other value restores the
     * header.
     */
    public void display() {
        if (selectedFilter != -1) {
            today_layout.setVisibility(selectedFilter == 0 ? View.VISIBLE : View.GONE);
            yesterday_layout.setVisibility(selectedFilter == 1 ? View.VISIBLE : View.GONE);
            this_month_layout.setVisibility(selectedFilter == 2 ? View.VISIBLE : View.GONE);
            last_month_layout.setVisibility(selectedFilter == 3 ? View.VISIBLE : View.GONE);
            last_month_30_layout.setVisibility(selectedFilter == 7 ? View.VISIBLE : View.GONE);
            this_season_layout.setVisibility(selectedFilter == 4 ? View.VISIBLE : View.GONE);
            last_season_layout.setVisibility(selectedFilter == 5 ? View.VISIBLE : View.GONE);
            customize_layout.setVisibility(selectedFilter == 6 ? View.VISIBLE : View.GONE);
        } else {
            today_layout.setVisibility(View.VISIBLE);
            yesterday_layout.setVisibility(View.VISIBLE);
            this_month_layout.setVisibility(View.VISIBLE);
            last_month_layout.setVisibility(View.VISIBLE);
            this_season_layout.setVisibility(View.GONE);
            last_season_layout.setVisibility(View.GONE);
            customize_layout.setVisibility(View.VISIBLE);
            last_month_30_layout.setVisibility(View.VISIBLE);
        }
        if (selectedFilter == 6) {
            arrow1.setVisibility(View.GONE);
            customize_content.setVisibility(View.VISIBLE);
            title.setVisibility(View.GONE);
            detail.setVisibility(View.GONE);
            view23.setVisibility(View.GONE);
            customize_tv.setText(mContext.getString(R.string.filter_customize).toUpperCase(Locale.getDefault()));
        } else {
            title.setVisibility(View.VISIBLE);
            detail.setVisibility(View.VISIBLE);
            arrow1.setVisibility(View.VISIBLE);
            view23.setVisibility(View.VISIBLE);
            customize_content.setVisibility(View.GONE);
            customize_tv.setText(mContext.getString(R.string.filter_customize));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each preset case saves its code under tmp_filter_time_value and closes the dialog
            // straight away.
            case R.id.today_layout:
                selectedFilter = 0;
                PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.yesterday_layout:
                selectedFilter = 1;
                PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.this_month_layout:
                selectedFilter = 2;
                PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.last_month_layout:
                selectedFilter = 3;
                PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.last_month_30_layout:
                selectedFilter = 7;
                PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.this_season_layout:
                selectedFilter = 4;
                PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            case R.id.last_season_layout:
                selectedFilter = 5;
                PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                dismiss();
                break;
            // Choosing custom saves nothing yet; it only switches the layout, and the code is
            // saved when validate is pressed.
            case R.id.customize_layout:
                selectedFilter = 6;
                display();
                break;

            case R.id.date_debut_layout:
                // The start picker always opens on the current date and time, overwriting any
                // start picked earlier.
                final Calendar calendardate = Calendar.getInstance();
                mSYear = calendardate.get(Calendar.YEAR);
                mSMonth = calendardate.get(Calendar.MONTH);
                mSDay = calendardate.get(Calendar.DAY_OF_MONTH);
                mSHour = calendardate.get(Calendar.HOUR_OF_DAY);
                mSMinute = calendardate.get(Calendar.MINUTE);
                noofTime = 0;
                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker vie, int year, int monthOfYear, int dayOfMonth) {

                        if (noofTime % 2 == 0) {
                            // A new start date is also copied into the end fields, so the end
                            // picker later opens on the start day.
                            mSYear = mEYear = year;
                            mSMonth = mEMonth = monthOfYear;
                            mSDay = mEDay = dayOfMonth;
                            callTimeDialog(year, monthOfYear, dayOfMonth, true);
                            noofTime++;
                        }
                    }
                }, mSYear, mSMonth, mSDay);
                datePickerDialog.show();
                break;

            case R.id.date_fin_layout:
                noofTime = 0;
                final Calendar eCalendardate = Calendar.getInstance();
                // Seeds the end from the current time only when no end exists; otherwise the
                // picker reopens on the last end, which a start pick also sets.
                if (mEYear <= 0) {
                    mEYear = eCalendardate.get(Calendar.YEAR);
                    mEMonth = eCalendardate.get(Calendar.MONTH);
                    mEDay = eCalendardate.get(Calendar.DAY_OF_MONTH);
                    mEHour = eCalendardate.get(Calendar.HOUR_OF_DAY);
                    mEMinute = eCalendardate.get(Calendar.MINUTE);
                }
                DatePickerDialog eDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker vie, int year, int monthOfYear, int dayOfMonth) {
                        if (noofTime % 2 == 0) {
                            mEYear = year;
                            mEMonth = monthOfYear;
                            mEDay = dayOfMonth;
                            callTimeDialog(year, monthOfYear, dayOfMonth, false);
                            noofTime++;
                        }
                    }
                }, mEYear, mEMonth, mEDay);
                try {
                    // The earliest selectable end is one second before the instant built from the
                    // start fields. If the conversion throws, the stack trace is printed and the
                    // picker opens with no minimum.
                    long minTime = DateUtils.getLocalTimeMillis(mSDay, mSMonth, mSYear, mSHour, mSMinute, false) - 1000;
                    eDatePickerDialog.getDatePicker().setMinDate(minTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                eDatePickerDialog.show();
                break;
            case R.id.btn_annuler:
                // In custom mode cancel goes back to the preset list and clears both dates instead
                // of closing. The end field is cleared before the start field, and the watcher
                // ignores empty text, so nothing is copied back into the end.
                if (selectedFilter == 6) {
                    selectedFilter = -1;
                    mSYear = mEYear = 0;
                    fin_date_tv.setText("");
                    meet_date_tv.setText("");
                    display();
                } else {
                    dismiss();
                }
                break;

            case R.id.btn_valider:
                // Only custom mode saves here; with any other code validate just closes. The
                // stored value is the two Long results of DateUtils.toFrenchDateTime on the field
                // texts, joined by an underscore.
                if (selectedFilter == 6) {
                    PreferenceUtils.saveInt("tmp_filter_time_value", selectedFilter, mContext);
                    final String meetDate = meet_date_tv.getText().toString();
                    final String finDate = fin_date_tv.getText().toString();
                    Long startDate = DateUtils.toFrenchDateTime(meetDate);
                    Long stopDate = DateUtils.toFrenchDateTime(finDate);
                    String customValue = startDate + "_" + stopDate;
                    PreferenceUtils.saveString("tmp_filter_time_customize_value", customValue, mContext);
                }
                dismiss();
                break;
        }
        // Saving a preset clears any saved custom range so a stale range is not read later.
        if (selectedFilter != -1 && selectedFilter != 6) {
            PreferenceUtils.remove("tmp_filter_time_customize_value", mContext);
        }
    }

    /**
     * Writes an unpadded date-only text first, then opens a 24-hour time picker on the stored hour
     * and minute of the same side. On confirm the picker rewrites the field with a zero-padded
     * date and time. A start time is also copied into the end hour and minute, matching how a
     * start date is copied into the end date.
     */
    public void callTimeDialog(final int year, final int monthOfYear, final int dayOfMonth, final boolean isDebut) {
        int hour = 0, minutes = 0;
        if (isDebut) {
            meet_date_tv.setText((dayOfMonth) + "-" + (monthOfYear + 1) + "-" + year);
            hour = mSHour;
            minutes = mSMinute;
        } else {
            fin_date_tv.setText((dayOfMonth) + "-" + (monthOfYear + 1) + "-" + year);
            hour = mEHour;
            minutes = mEMinute;
        }
        TimePickerDialog eDatePickerDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (isDebut) {
                    mSHour = mEHour = hourOfDay;
                    mSMinute = mEMinute = minute;
                } else {
                    mEHour = hourOfDay;
                    mEMinute = minute;
                }
                // DatePicker months are zero-based, hence the +1. For example, day 5, monthOfYear
                // 2, hour 9 and minute 7 give "05-03-" + year + " 09:07". A start value set this
                // way also replaces the end text through the start field's watcher.
                String sMonthOfYear = monthOfYear + 1 + "";
                String sDayOfMonth = dayOfMonth + "";
                String sHourOfDay = hourOfDay + "";
                String sMinute = minute + "";
                if ((monthOfYear + 1) < 10) {
                    sMonthOfYear = "0" + (monthOfYear + 1);
                }
                if (dayOfMonth < 10) {
                    sDayOfMonth = "0" + dayOfMonth;
                }
                if (hourOfDay < 10) {
                    sHourOfDay = "0" + hourOfDay;
                }
                if (minute < 10) {
                    sMinute = "0" + minute;
                }

                if (isDebut) {
                    meet_date_tv.setText((sDayOfMonth) + "-" + (sMonthOfYear) + "-" + year + " " + sHourOfDay + ":" + sMinute);
                } else {
                    fin_date_tv.setText((sDayOfMonth) + "-" + (sMonthOfYear) + "-" + year + " " + sHourOfDay + ":" + sMinute);
                }

            }
        }, hour, minutes, true);
        eDatePickerDialog.show();
    }
}
