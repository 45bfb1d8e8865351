/*
 * Builds a form from the observation cards of one chosen category, lets the user fill each card,
 * checks the required ones and passes the result on. onCreate reads the arguments, or the saved
 * state after a restore, and records the selected card in preferences. onCreateView loads the card
 * definitions through getItems and copies in any earlier favorite values. AddCardTask then asks
 * addViewToLayout to add one card view at a time. Every card widget writes its input back into the
 * shared ObservationCardDetail objects in values, and the validate button reads only that list.
 * That list is then saved as JSON and used to fill a favorite, open the sharing screen or update
 * an existing publication.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.CardContent;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.ObservationCard;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.ScrollTextEvent;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground.UpdateListener;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.CardCompletionView;
import fr.jaldalia.widget.ExpandableHeightListView;
import fr.jaldalia.widget.MultiSelectionSpinner;
import fr.jaldalia.widget.MultiSelectionSpinner.DialogListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Fragment for the last step of choosing an observation: one input block per card, plus back,
 * cancel and next/validate buttons that this class handles in onClick.
 */
public class ChoixSpecCardsFragment extends BaseFragment implements OnClickListener {

    /**
     * Header buttons, all routed to onClick; btnSuivant validates the cards and moves on.
     */
    private RelativeLayout btnBack, btnCancel, btnSuivant;
    /**
     * Container that receives every inflated card view, in the order AddCardTask publishes them.
     */
    private LinearLayout lstSpecNIV5;
    /**
     * Publication being edited; null means a new observation or a favorite, which changes both the
     * button label and the validate branch.
     */
    private Publications publication;
    /**
     * Origin screen code, passed through to the cancel alert and to the sharing screen.
     */
    private int from = NPConstants.FROM_MUR;
    /**
     * True when the category comes from a search; it picks the card source in getItems and the
     * text shown by text cards.
     */
    private boolean isSearch = false;
    /**
     * Favorite whose fields are overwritten on validate when no publication and no favorite card
     * list were given.
     */
    private PublicationFavorite publicationFavorite;

    /**
     * Selected category; it supplies the card id, the name shown for search results and the fields
     * copied into a favorite.
     */
    private Observation observation;
    /**
     * Adapter of the most recently built multiple-choice card; each type-40 card replaces it.
     */
    private Type40Adapter type40Adapter;
    /**
     * Step of the decimal card arrows, kept as a BigDecimal so repeated steps do not pile up
     * binary rounding error.
     */
    private BigDecimal step = new BigDecimal("0.1");
    /**
     * Task that feeds card indexes to the UI thread; it is cancelled in onDestroyView.
     */
    private AddCardTask addCardTask;
    /**
     * Label of the next button, switched to the validate text in edit and favorite modes.
     */
    private TextView txt_btn_suivant;
    /**
     * values is the live card list the widgets edit; valuesFavorite holds earlier card values,
     * which are merged in first and replaced by values on validate.
     */
    private ArrayList<ObservationCardDetail> values, valuesFavorite;

    /**
     * Puts every argument into a Bundle under the same keys that onCreate and onSaveInstanceState
     * use, so a rebuilt fragment gets the same inputs back.
     */
    public static ChoixSpecCardsFragment getInstance(Publications publication, PublicationFavorite publicationFavorite, Observation observation, int from, boolean isSearch, ArrayList<ObservationCardDetail> observationCardDetails) {
        Bundle data = new Bundle();
        data.putSerializable("observation", observation);
        data.putParcelable("post", publication);
        data.putInt("from", from);
        data.putBoolean("from_search", isSearch);
        data.putParcelableArrayList("favorite", observationCardDetails);
        data.putParcelable("main_favorite", publicationFavorite);
        ChoixSpecCardsFragment choixSpecCardsFragment = new ChoixSpecCardsFragment();
        choixSpecCardsFragment.setArguments(data);
        return choixSpecCardsFragment;
    }

    /**
     * Saved state is read before the arguments, so values kept across a restore are preferred over
     * the original ones. Each argument read checks getArguments() for null and falls back to a
     * default.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            isSearch = savedInstanceState.getBoolean("from_search", false);
            observation = (Observation) savedInstanceState.getSerializable("observation");
            valuesFavorite = savedInstanceState.getParcelableArrayList("favorite");
            publicationFavorite = savedInstanceState.getParcelable("main_favorite");
        } else {
            publication = getArguments() != null ? getArguments().getParcelable("post") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            isSearch = getArguments() != null ? getArguments().getBoolean("from_search", false) : false;
            observation = (Observation) (getArguments() != null ? getArguments().getSerializable("observation") : null);
            valuesFavorite = getArguments() != null ? getArguments().getParcelableArrayList("favorite") : null;
            publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("main_favorite") : null;
        }

        // Stores a small JSON object with the search flag and card id under "obser_selected_card"
        // so other screens can read which card set is open; any JSON error is ignored and nothing
        // is stored.
        if (observation != null) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("search", isSearch);
                obj.put("cardid", observation.cardId);
                PreferenceUtils.saveString("obser_selected_card", obj.toString(), mActivity);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes back every field that onCreate reads from saved state, under the same keys, including
     * valuesFavorite as it stands now.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("post", publication);
        savedInstanceState.putInt("from", from);
        savedInstanceState.putBoolean("from_search", isSearch);
        savedInstanceState.putSerializable("observation", observation);
        savedInstanceState.putParcelableArrayList("favorite", valuesFavorite);
        savedInstanceState.putParcelable("main_favorite", publicationFavorite);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Inflates the layout, loads the card definitions, copies in favorite values, then starts the
     * task that adds the card views. The views are added later, from the task, not during this
     * call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.choix_spec_niv5, container, false);

        btnBack = (RelativeLayout) v.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) v.findViewById(R.id.btn_cancel);
        btnSuivant = (RelativeLayout) v.findViewById(R.id.btn_suivant);
        lstSpecNIV5 = (LinearLayout) v.findViewById(R.id.lst_choix_spec_niv5);
        txt_btn_suivant = (TextView) v.findViewById(R.id.txt_btn_suivant);
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);
        setupViews(v, true);

        // values must be set before AddCardTask starts, since the task reads its size and items.
        values = getItems();


        // For each favorite entry, the first card with the same id receives its value. Which field
        // is copied depends on the type: 10 copies the integer, 11 the real number, 20 to 22 the
        // millisecond value, and any other type the text. The inner break stops at that first
        // match; a favorite with no matching card is skipped.
        if (valuesFavorite != null) {
            for (ObservationCardDetail specific : valuesFavorite) {
                for (ObservationCardDetail card : values) {
                    if (specific.id == card.id) {
                        switch (specific.type) {
                            case 10:
                                card.valueInt = specific.valueInt;
                                break;

                            case 11:
                                card.valueReal = specific.valueReal;
                                break;

                            case 20:
                            case 21:
                            case 22:
                                card.valueLong = specific.valueLong;
                                break;


                            default:
                                card.valueText = specific.valueText;
                                break;
                        }
                        break;
                    }
                }
            }
        }

        // Runs on the shared thread pool so this task does not wait behind other AsyncTasks on the
        // serial executor.
        addCardTask = new AddCardTask();
        addCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // When editing a publication or a favorite card list, the button shows the validate
        // string, uppercased in the default locale.
        if (publication != null || valuesFavorite != null) {
            txt_btn_suivant.setText(mActivity.getString(R.string.valider).toUpperCase(Locale.getDefault()));
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cards still to come belong to this view: none is added once it is gone.
        addCardTask.cancel(false);
    }

    /**
     * Inflates one card layout, shows only the block that matches card.type, fills it from the
     * card's stored value and wires listeners that write user input back into card. The view is
     * then appended to lstSpecNIV5. isLinevisibility controls the separator line under the card.
     * An unknown type leaves every value block hidden but still adds the title.
     */
    public void addViewToLayout(final ObservationCardDetail card, boolean isLinevisibility) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.card_item_layout, null);
        RelativeLayout value10 = (RelativeLayout) v.findViewById(R.id.value10);
        RelativeLayout value0 = (RelativeLayout) v.findViewById(R.id.value0);
        RelativeLayout value20 = (RelativeLayout) v.findViewById(R.id.value20);
        RelativeLayout value11 = (RelativeLayout) v.findViewById(R.id.value11);
        RelativeLayout value1 = (RelativeLayout) v.findViewById(R.id.value1);
        RelativeLayout value21 = (RelativeLayout) v.findViewById(R.id.value21);
        RelativeLayout value22 = (RelativeLayout) v.findViewById(R.id.value22);
        RelativeLayout value30 = (RelativeLayout) v.findViewById(R.id.value30);
        RelativeLayout value31 = (RelativeLayout) v.findViewById(R.id.value31);
        RelativeLayout value32 = (RelativeLayout) v.findViewById(R.id.value32);
        RelativeLayout value40 = (RelativeLayout) v.findViewById(R.id.value40);
        RelativeLayout value50 = (RelativeLayout) v.findViewById(R.id.value50);
        TextView title = (TextView) v.findViewById(R.id.title);
        EditText tv_count_value10 = (EditText) v.findViewById(R.id.tv_count_value10);
        EditText tv_count_value11 = (EditText) v.findViewById(R.id.tv_count_value11);
        final TextView tv_value20 = (TextView) v.findViewById(R.id.tv_value20);
        final TextView tv_value21 = (TextView) v.findViewById(R.id.tv_value21);
        final TextView tv_value22 = (TextView) v.findViewById(R.id.tv_value22);
        final EditText et_value0 = (EditText) v.findViewById(R.id.et_value0);
        final EditText et_value1 = (EditText) v.findViewById(R.id.et_value1);
        final RelativeLayout arrow_down_int = (RelativeLayout) v.findViewById(R.id.arrow_down_int);
        final RelativeLayout arrow_up_int = (RelativeLayout) v.findViewById(R.id.arrow_up_int);
        final RelativeLayout arrow_down_real = (RelativeLayout) v.findViewById(R.id.arrow_down_real);
        final RelativeLayout arrow_up_real = (RelativeLayout) v.findViewById(R.id.arrow_up_real);
        Spinner spinner_30 = (Spinner) v.findViewById(R.id.spinner_30);
        MultiSelectionSpinner spinner_31 = (MultiSelectionSpinner) v.findViewById(R.id.spinner_31);
        RadioGroup radio_value50 = (RadioGroup) v.findViewById(R.id.radio_value50);
        ExpandableHeightListView lst_value40 = (ExpandableHeightListView) v.findViewById(R.id.lst_value40);
        View line = v.findViewById(R.id.line);
        CardCompletionView completionvalue_32 = (CardCompletionView) v.findViewById(R.id.completionvalue_32);


        // Expanded mode lets the choice list sit inside the scrolling form at its full height.
        lst_value40.setExpanded(true);
        // Gives the long-text field its own touch scrolling inside the outer scroll view.
        et_value1.setOnTouchListener(new ScrollTextEvent());

        overrideFonts(v);

        title.setTypeface(helevita_bold);
        title.setText(card.name);
        line.setVisibility(isLinevisibility ? View.VISIBLE : View.GONE);

        // Only one value block is visible, so each card view carries all widgets but shows only
        // the one for its type.
        value0.setVisibility(card.type == 0 ? View.VISIBLE : View.GONE);
        value1.setVisibility(card.type == 1 ? View.VISIBLE : View.GONE);
        value10.setVisibility(card.type == 10 ? View.VISIBLE : View.GONE);
        value11.setVisibility(card.type == 11 ? View.VISIBLE : View.GONE);
        value20.setVisibility(card.type == 20 ? View.VISIBLE : View.GONE);
        value21.setVisibility(card.type == 21 ? View.VISIBLE : View.GONE);
        value22.setVisibility(card.type == 22 ? View.VISIBLE : View.GONE);
        value30.setVisibility(card.type == 30 ? View.VISIBLE : View.GONE);
        value31.setVisibility(card.type == 31 ? View.VISIBLE : View.GONE);
        value32.setVisibility(card.type == 32 ? View.VISIBLE : View.GONE);
        value40.setVisibility(card.type == 40 ? View.VISIBLE : View.GONE);
        value50.setVisibility(card.type == 50 ? View.VISIBLE : View.GONE);


        switch (card.type) {
            case 0:
                // Text
            {
                // For a search result the text card starts with the observation's name, not with
                // any stored text.
                if (isSearch) {
                    et_value0.setText(observation.name);
                } else {
                    et_value0.setText(card.valueText);
                }
                // Text is copied into the card only when the field loses focus. This is why
                // onClick clears focus before validating.
                et_value0.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            card.valueText = et_value0.getText().toString();
                        }
                    }
                });
                // Tapping anywhere on the block focuses the field, asks for the soft keyboard and
                // puts the cursor at the end. A failure to show the keyboard is only logged.
                value0.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        et_value0.requestFocus();
                        try {
                            ((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(et_value0, InputMethodManager.SHOW_IMPLICIT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        et_value0.setSelection(et_value0.getText().length());
                    }
                });
            }
            break;

            case 1:
                // Long Text
            {
                et_value1.setText(card.valueText);
                // Like the short text card, the long text is committed only when focus leaves the
                // field.
                et_value1.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            card.valueText = et_value1.getText().toString();
                        }
                    }
                });
            }
            break;

            case 10:
                // Value Int
            {
                final String value = String.valueOf(card.valueInt);
                tv_count_value10.setText(value);

                // The down arrow does nothing below 1, so the arrows never take the count below 0;
                // from 1 it goes to 0 and stops.
                arrow_down_int.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (card.valueInt >= 1) {
                            card.valueInt--;
                            tv_count_value10.setText(String.valueOf(card.valueInt));
                        }
                    }
                });

                // The arrows change card.valueInt at once, while typed digits reach it only
                // through the focus listener below.
                arrow_up_int.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        card.valueInt++;
                        tv_count_value10.setText(String.valueOf(card.valueInt));
                    }
                });

                // When focus leaves, the typed text is parsed as an int. Empty or non-numeric
                // text, or a number too large for an int, stores 0.
                tv_count_value10.setOnFocusChangeListener(new OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            try {
                                card.valueInt = Integer.parseInt(tv_count_value10.getText().toString());
                            } catch (Exception e) {
                                card.valueInt = 0;
                            }
                        }
                    }
                });
            }
            break;

            case 11:
                // Double
            {
                final String value = String.valueOf(card.valueReal);
                tv_count_value11.setText(value);

                // The down arrow only rewrites the text; the TextWatcher below parses it back into
                // card.valueReal. With 0.3 stored, BigDecimal gives 0.3 minus 0.1, so "0.2" is
                // shown and stored. Below 0.1 the arrow does nothing, so the arrows cannot go
                // negative.
                arrow_down_real.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (card.valueReal >= 0.1) {
                            BigDecimal value = new BigDecimal(String.valueOf(card.valueReal));


                            tv_count_value11.setText(value.subtract(step).toPlainString());
                        }
                    }
                });

                arrow_up_real.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Going through String.valueOf keeps the decimal digits as shown, so 0.2
                        // plus 0.1 gives exactly "0.3".
                        BigDecimal value = new BigDecimal(String.valueOf(card.valueReal));
                        tv_count_value11.setText(value.add(step).toPlainString());
                    }
                });

                // Unlike the int card, the real card updates its value on every text change. Text
                // that does not parse, such as an empty field or a lone "-", stores 0.
                tv_count_value11.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }


                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            card.valueReal = Double.valueOf(tv_count_value11.getText().toString());
                        } catch (Exception e) {
                            card.valueReal = 0f;
                        }
                    }
                });
            }
            break;

            case 20:
                // Date
            {
                // A value of 0 or less counts as unset, so the label keeps its layout text until a
                // date is picked.
                if (card.valueLong > 0) {
                    tv_value20.setText(DateUtils.longToStringDateTime("dd/MM/yyyy", card.valueLong));
                }
                value20.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The picker opens on the stored date, or on today when none is stored.
                        Calendar cal = Calendar.getInstance();
                        if (card.valueLong > 0) {
                            cal.setTimeInMillis(card.valueLong);
                        }
                        int mYear, mMonth, mDay;
                        mYear = cal.get(Calendar.YEAR);
                        mMonth = cal.get(Calendar.MONTH);
                        mDay = cal.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // monthOfYear is zero-based, hence the +1. Day and month are not
                                // zero-padded here. The shown string is parsed back with the
                                // "dd/MM/yyyy" pattern to get the stored milliseconds.
                                tv_value20.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                                card.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", tv_value20.getText().toString());
                            }
                        }, mYear, mMonth, mDay);
                        datePickerDialog.show();
                    }
                });
            }
            break;

            case 21:
                // Time
            {
                if (card.valueLong > 0) {
                    tv_value21.setText(DateUtils.getHour(card.valueLong));
                }
                value21.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int mHour, mMinute;

                        // With no stored time, the picker opens at the current hour and minute.
                        if (card.valueLong <= 0) {
                            Calendar cal = Calendar.getInstance();
                            mHour = cal.get(Calendar.HOUR_OF_DAY);
                            mMinute = cal.get(Calendar.MINUTE);
                        } else {
                            // Otherwise the time is read back from the stored milliseconds: keep
                            // the part within one day, then divide by milliseconds per hour and
                            // per minute. For example 45,000,000 ms gives 45,000,000 / 3,600,000 =
                            // hour 12, and the remaining 1,800,000 / 60,000 = minute 30.
                            long hourCally = card.valueLong % (1000 * 60 * 60 * 24);
                            mHour = (int) (hourCally / (1000 * 60 * 60));
                            mMinute = (int) Math.round(((double) (hourCally % (1000 * 60 * 60)) / (1000 * 60)));
                        }

                        TimePickerDialog timePickerDialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                // Pads hour and minute to two digits, so 9 and 5 become "09:05".
                                // That string is what DateUtils.getHourInMillis turns into the
                                // stored value.
                                String time = (hour < 10 ? ("0" + hour) : hour) + ":" + (minute < 10 ? ("0" + minute) : minute);
                                tv_value21.setText(time);
                                card.valueLong = DateUtils.getHourInMillis(time);
                            }
                        }, mHour, mMinute, true);
                        timePickerDialog.show();
                    }
                });
            }
            break;

            case 22:
                // Date and Time
            {
                if (card.valueLong > 0) {
                    tv_value22.setText(DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", card.valueLong));
                }

                value22.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // cal is final so the nested date callback can read its hour and minute
                        // after the date dialog closes.
                        final Calendar cal = Calendar.getInstance();
                        if (card.valueLong > 0) {
                            cal.setTimeInMillis(card.valueLong);
                        }

                        {
                            int day, month, year;
                            day = cal.get(Calendar.DAY_OF_MONTH);
                            month = cal.get(Calendar.MONTH);
                            year = cal.get(Calendar.YEAR);

                            // The date dialog opens first, and its callback opens the time dialog,
                            // so the card value changes only after both a date and a time are
                            // chosen. Closing the time dialog without choosing keeps the old
                            // value.
                            DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    final String date = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
                                    int mHour, mMinute;

                                    mHour = cal.get(Calendar.HOUR_OF_DAY);
                                    mMinute = cal.get(Calendar.MINUTE);

                                    TimePickerDialog timePickerDialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {

                                        @Override
                                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                            String time = (hour < 10 ? ("0" + hour) : hour) + ":" + (minute < 10 ? ("0" + minute) : minute);
                                            tv_value22.setText(date + " " + time);
                                            // Joins date and time as "d/M/yyyy HH:mm" text and
                                            // parses it with the matching pattern into the stored
                                            // milliseconds.
                                            card.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy HH:mm", tv_value22.getText().toString());
                                        }
                                    }, mHour, mMinute, true);
                                    timePickerDialog.show();
                                }
                            }, year, month, day);
                            datePickerDialog.show();
                        }
                    }
                });
            }
            break;

            case 30:
                // Dropdown list
            {

                final ArrayList<CardContent> contents = card.contents;

                // Position 0 is a prompt entry, so the card's contents start at position 1 in the
                // spinner.
                List<String> items = new ArrayList<>();
                items.add(mActivity.getString(R.string.choise_type));
                for (CardContent content : contents) {
                    items.add(content.name);
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, items);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner_30.setAdapter(dataAdapter);

                // Restores a stored choice by finding its name among the adapter items.
                if (!TextUtils.isEmpty(card.valueText)) {
                    spinner_30.setSelection(dataAdapter.getPosition(card.valueText));
                }

                spinner_30.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Picking position 3 stores contents.get(2).name; picking the prompt at
                        // position 0 clears the value to an empty string.
                        if (position > 0) {
                            card.valueText = contents.get(position - 1).name;
                        } else {
                            card.valueText = "";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            }
            break;

            case 31:
                // Multi
            {
                final ArrayList<CardContent> contents = card.contents;

                List<String> items = new ArrayList<>();
                for (CardContent content : contents) {
                    items.add(content.name);
                }

                // The dialog callback runs for both buttons and copies the current selection as
                // comma-separated names with no spaces into the card.
                spinner_31.setItems(items, new DialogListener() {
                    @Override
                    public void onClick(boolean isPositive) {
                        card.valueText = spinner_31.getSelectedItemsAsStringNotSpace();
                    }
                });

                // A stored value such as "A,B" is split on commas to pre-select those entries.
                if (!TextUtils.isEmpty(card.valueText)) {
                    spinner_31.setSelection(card.valueText.split(","));
                }
            }
            break;

            case 32:
                // Tags
            {
                // Each tags card has its own tag list, built from its own contents.
                final List<Type32Value> listType32 = new ArrayList<>();
                // Each content name becomes a tag; the selected flag on each Type32Value keeps
                // chosen tags out of the suggestions.
                ArrayList<CardContent> contents = card.contents;
                for (CardContent content : contents) {
                    listType32.add(new Type32Value(content.name));
                }

                FilteredArrayAdapter<Type32Value> adapter = new FilteredArrayAdapter<Type32Value>(mActivity, android.R.layout.simple_list_item_1, listType32) {
                    @Override
                    protected boolean keepObject(Type32Value p, String mask) {
                        mask = mask.toLowerCase(Locale.US);
                        return !p.isSeleced() && p.getName().toLowerCase(Locale.US).contains(mask);
                    }

                    // Rows are built from the standard one-line list layout, reused when Android
                    // hands back a view, and show only the tag name.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = l.inflate(android.R.layout.simple_list_item_1, parent, false);
                        }
                        Type32Value p = getItem(position);
                        ((TextView) convertView.findViewById(android.R.id.text1)).setText(p.getName());

                        return convertView;
                    }
                };

                completionvalue_32.setAdapter(adapter);
                // Suggestions start after one typed character, and a tag cannot be added twice.
                completionvalue_32.setThreshold(1);
                completionvalue_32.allowDuplicates(false);

                completionvalue_32.setTokenListener(new TokenCompleteTextView.TokenListener() {
                    // Marks the added tag as selected and rebuilds the card's text from the
                    // current tokens. A tag already marked as selected is left as it is and does
                    // not trigger a rebuild.
                    @Override
                    public void onTokenAdded(Object token) {
                        Type32Value val = (Type32Value) token;
                        if (val != null) {
                            if (!val.isSeleced()) {
                                val.setIsSeleced(true);
                                updateTokenConfirmation();
                            }
                        }
                    }

                    @Override
                    public void onTokenRemoved(final Object token) {
                        final Type32Value value = (Type32Value) token;
                        if (value != null) {
                            if (value.isSeleced()) {
                                value.setIsSeleced(false);
                                updateTokenConfirmation();
                            }
                        }

                        CommonMethods.showConfirmMessage(mActivity, R.string.app_name, R.string.delete_element_msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (value != null) {
                                    completionvalue_32.addObject(value);
                                }
                            }
                        });
                    }

                    // Joins the names of all current tokens with commas and no trailing comma, so
                    // tags "A" and "B" give "A,B". With no tokens the card text becomes empty. If
                    // getObjects() returns null, the card keeps its old text.
                    private void updateTokenConfirmation() {
                        StringBuilder sb = new StringBuilder("");
                        if (completionvalue_32.getObjects() != null) {
                            int size = completionvalue_32.getObjects().size();
                            for (int i = 0; i < size; i++) {
                                sb.append(((Type32Value) completionvalue_32.getObjects().get(i)).getName());
                                if (i < size - 1) {
                                    sb.append(",");
                                }
                            }
                            card.valueText = sb.toString();
                        }
                    }
                });
                // Clicking a token deletes it, which goes through onTokenRemoved above.
                completionvalue_32.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
                // Rebuilds tokens from stored text. Each comma-separated name is matched to the
                // first tag with the same name, ignoring case; names without a match are dropped.
                if (!TextUtils.isEmpty(card.valueText)) {
                    String[] splittedText = card.valueText.split(",");
                    for (int i = 0; i < splittedText.length; i++) {
                        String text = splittedText[i];
                        for (int j = 0; j < listType32.size(); j++) {
                            if (text.equalsIgnoreCase(listType32.get(j).getName())) {
                                completionvalue_32.addObject(listType32.get(j));
                                break;
                            }
                        }
                    }
                }
            }
            break;

            case 40:
                // Multiple Choice
            {
                final ArrayList<CardContent> contents = card.contents;

                // Marks the contents whose names appear in the stored comma-separated text,
                // ignoring case, so the adapter shows them checked. These flags live on the card's
                // own CardContent objects and stay set while the card list exists.
                if (!TextUtils.isEmpty(card.valueText)) {
                    String[] selectedValues = card.valueText.split(",");
                    for (int i = 0; i < selectedValues.length; i++) {
                        String selected = selectedValues[i];
                        for (CardContent c : contents) {
                            if (selected.equalsIgnoreCase(c.name)) {
                                c.selected = true;
                                break;
                            }
                        }
                    }
                }

                // The adapter changes the contents' selected flags and rewrites card.valueText on
                // each tap.
                type40Adapter = new Type40Adapter(mActivity, contents, card);
                lst_value40.setAdapter(type40Adapter);
            }
            break;

            case 50:
                // Choice
            {
                // One radio button is built per content item; i counts them to give each button a
                // distinct id, since the change listener finds the checked button by id.
                final ArrayList<CardContent> contents = card.contents;
                int i = 0;
                for (CardContent content : contents) {
                    RadioButton radioButton = new RadioButton(mActivity);
                    radioButton.setId((i) * 2);
                    radioButton.setText(content.name);
                    radioButton.setButtonDrawable(R.drawable.radio_selector);
                    radioButton.setTypeface(helevita_regular);
                    // Vertical padding uses the five-unit dimension and left padding the ten-unit
                    // one; the right side has no padding.
                    int sidePadding = (int) mActivity.getResources().getDimension(R.dimen.dimen_five);
                    radioButton.setPadding((int) mActivity.getResources().getDimension(R.dimen.dimen_ten), sidePadding, 0, sidePadding);
                    setTextAppearance(radioButton, mActivity, android.R.style.TextAppearance_Medium);
                    radioButton.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_gray_white));
                    // The stored choice is matched by name, ignoring case, so the right button is
                    // checked when the card is rebuilt.
                    if (!TextUtils.isEmpty(card.valueText) && card.valueText.equalsIgnoreCase(content.name)) {
                        radioButton.setChecked(true);
                    }
                    radio_value50.addView(radioButton);
                    i++;
                }
                radio_value50.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The card stores the text of the newly checked button, not an index,
                        // which keeps it comparable by name on the next rebuild.
                        RadioButton selctedRadioButton = (RadioButton) group.findViewById(radio_value50.getCheckedRadioButtonId());
                        card.valueText = selctedRadioButton.getText().toString();
                    }
                });
            }
            break;

            default:
                break;
        }

        lstSpecNIV5.addView(v);
    }

    /**
     * Android 6.0 (API 23) added the one-argument setTextAppearance; older releases use the form
     * that also takes a Context.
     */
    public void setTextAppearance(RadioButton tv, Context ctx, int resId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // noinspection deprecation
            tv.setTextAppearance(ctx, resId);
        } else {
            tv.setTextAppearance(resId);
        }
    }

    /**
     * Routes the three header buttons. Back returns to the previous screen, cancel asks through
     * the publication alert with an empty callback, and next/validate runs the checks and moves
     * on.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            onBackPress();

        } else if (id == R.id.btn_cancel) {
            showAlertPublication(from, new AlertListener() {

                @Override
                public void finish(boolean isYes) {

                }
            });

        } else if (id == R.id.btn_suivant) {

            // Clear focus
            View view = mActivity.getCurrentFocus();
            // Clearing focus runs the focus listeners of the text and integer cards, so typed
            // input reaches the cards before they are checked.
            if (view != null) {
                view.clearFocus();
            }

            // Only cards with required equal to 1 are checked, in list order. The first one
            // missing a value shows a toast with its name and stops the whole action. A value
            // counts as missing when an int, real or time value is 0 or less, or when the text is
            // empty for every other type.
            for (ObservationCardDetail card : values) {
                if (card.required == 1) {
                    boolean isRequired = false;
                    switch (card.type) {
                        case 10:
                            // Int
                            if (card.valueInt <= 0) {
                                isRequired = true;
                            }
                            break;

                        case 11:
                            // Real
                            if (card.valueReal <= 0) {
                                isRequired = true;
                            }
                            break;

                        case 20:
                        case 21:
                        case 22:
                            // Date
                            if (card.valueLong <= 0) {
                                isRequired = true;
                            }
                            break;

                        default:
                            // Strings
                            if (TextUtils.isEmpty(card.valueText)) {
                                isRequired = true;
                            }
                            break;
                    }

                    if (isRequired) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.observation_require, card.name), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }


            // The last argument is true when there is no publication, so the JSON differs between
            // creating and editing. Empty output is not saved, and any older "obser_value" stays
            // in place.
            String value = DataParseUtils.getObservationJson(values, observation, isSearch ? 1 : 0, publication == null);
            if (!TextUtils.isEmpty(value)) {
                Logger.d(getClass().getName(), value);
                PreferenceUtils.saveString("obser_value", value, mActivity);
            }

            // This transaction is committed only in the sharing branch; the other branches
            // navigate by other means.
            FragmentTransaction fmTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            fmTransaction.addToBackStack(null);
            if (publication == null) {

                // Editing a favorite's cards: the caller's list object is emptied and refilled
                // with the current cards. The screen is then closed, and a preference flag records
                // the change.
                if (valuesFavorite != null) {
                    valuesFavorite.clear();
                    valuesFavorite.addAll(values);
                    onBackPress();
                    PreferenceUtils.saveBoolean("fav_card_change", true, mActivity);
                } else if (publicationFavorite != null) {
                    // Editing a whole favorite: the category path saved earlier under
                    // "obser_selected_parent" and the observation's fields are copied into it, a
                    // change flag is set and the app returns to the favorite edit screen.
                    publicationFavorite.category_tree = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
                    publicationFavorite.specific = observation.search;
                    publicationFavorite.card_id = observation.cardId;
                    publicationFavorite.category_id = observation.id;
                    publicationFavorite.receivers = observation.listReceiver;
                    publicationFavorite.animal = observation.animalId;
                    publicationFavorite.attachments = DataParseUtils.getAttachmentsForFavorite(values);

                    PreferenceUtils.saveBoolean("fav_observation_change", true, mActivity);
                    mActivity.returnFragmentByName("EditFavorisFragment");
                } else {
                    // New observation: the sharing screen is added on top of this one, with a
                    // back-stack entry.
                    fmTransaction.add(R.id.content_frame, PartageFragment.createInstance(null, from), "PartageFragment").commit();
                }
            } else {
                // Existing publication: the update runs in the background. When the server returns
                // a publication, its observation replaces the local one.
                new UpdatePublicationDoInBackground(mActivity, publication,
                        new UpdateListener() {

                            @Override
                            public void finish(boolean isComplete, Publications _publication) {
                                if (_publication != null) {
                                    publication.setObservation(_publication.getObservation());

                                }

                                if (isComplete) {
                                    showAlertEditPublication(new AlertListener() {
                                        @Override
                                        public void finish(boolean isYes) {
                                            // After the user answers the alert, back-stack entries
                                            // are popped from the top down to and including the
                                            // index found for "EditListFragment". With 5 entries
                                            // and index 2, entries 4, 3 and 2 are popped, three
                                            // calls in all. Application-level edit state is then
                                            // reset.
                                            int index = getIndex("EditListFragment");
                                            FragmentManager fm = mActivity.getSupportFragmentManager();
                                            for (int i = fm.getBackStackEntryCount() - 1; i >= index; --i) {
                                                fm.popBackStack();
                                            }

                                            ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                                            ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
                                            ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);

                                        }
                                    });
                                }
                            }
                        }, UpdatePublicationDoInBackground.TYPE_OBSERVATION).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Returns the card definitions to show. Without search it takes the labels of the card whose
     * id equals observation.cardId in the "cards" file, which needs a non-null observation. With
     * search it takes the labels of the first card in the "specific_card" file. Any miss gives an
     * empty list, so the form shows no cards.
     */
    public ArrayList<ObservationCardDetail> getItems() {

        if (!isSearch) {
            String value = loadCommonJsonFile("cards");
            if (!TextUtils.isEmpty(value)) {
                ArrayList<ObservationCard> cards = DataParseUtils.getCardData(value);
                for (ObservationCard card : cards) {
                    if (card.id == observation.cardId) {
                        return card.labels;
                    }
                }
            }
        } else {
            String value = loadCommonJsonFile("specific_card");
            if (!TextUtils.isEmpty(value)) {
                ArrayList<ObservationCard> cards = DataParseUtils.getSpecificCardData(value);
                if (cards != null && cards.size() > 0) {
                    return cards.get(0).labels;
                }

            }
        }
        return new ArrayList<>();
    }

    /**
     * Publishes each card index with a 50 ms pause, so card views are added one by one on the UI
     * thread instead of all in one block. size is kept so the UI side knows which card is last.
     */
    private class AddCardTask extends AsyncTask<Void, Integer, Void> {
        int size = 0;

        @Override
        protected Void doInBackground(Void... v) {
            // size is read once here; later changes to values do not change how many indexes are
            // published.
            size = values.size();
            for (int i = 0; i < size; i++) {
                publishProgress(i);
                // An interrupt only cuts the current pause short; the loop goes on with the next
                // index.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread. A cancelled task adds nothing. Every card but the last gets
            // the separator line, so with 3 cards indexes 0 and 1 show it and index 2 does not.
            int i = values[0];
            if (!isCancelled()) {
                // The outer field is named because the parameter values hides it here.
                addViewToLayout(ChoixSpecCardsFragment.this.values.get(i), i < (size - 1));
            }
        }
    }

    /**
     * List adapter for a multiple-choice card. Each row toggles the selected flag of its
     * CardContent and writes the full selection back into the card as comma-separated text.
     */
    public class Type40Adapter extends ArrayAdapter<CardContent> {
        private Context context;
        private ArrayList<CardContent> values;
        private ObservationCardDetail card;

        /**
         * -1 is passed as the resource id because getView inflates its own row layout and never
         * uses the base adapter's default view.
         */
        public Type40Adapter(Context context, ArrayList<CardContent> values, ObservationCardDetail card) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
            this.card = card;
        }

        /**
         * The count comes from the list kept here, the same list given to the base adapter.
         */
        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // reuse views
            ViewHolder holder;
            // A new row inflates the layout and caches its widgets in a ViewHolder; a reused row
            // takes them back from its tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.card_with_checkbox_item, parent, false);

                holder = new ViewHolder();
                holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.title.setTypeface(helevita_regular);

                convertView.setTag(holder);
            } else {
                // View recycled!
                holder = (ViewHolder) convertView.getTag();
            }

            final CardContent cardContent = values.get(position);
            // A null item leaves the row as it was, without rebinding or a click listener.
            if (cardContent == null) {
                return convertView;
            }

            // The name is rendered as HTML, so markup in content names shows as formatting.
            holder.title.setText(Html.fromHtml(cardContent.name));

            if (cardContent.selected) {
                holder.checkbox.setImageResource(R.drawable.check_active);
            } else {
                holder.checkbox.setImageResource(R.drawable.check);
            }
            final ViewHolder viewHolder = holder;
            // The click listener is set again on every bind, so a reused row always acts on the
            // item it now shows.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cardContent.selected) {
                        cardContent.selected = false;
                        viewHolder.checkbox.setImageResource(R.drawable.check);
                    } else {
                        cardContent.selected = true;
                        viewHolder.checkbox.setImageResource(R.drawable.check_active);
                    }

                    selectedValues();
                }
            });

            return convertView;
        }

        /**
         * Rebuilds the card text from every selected item in list order. With "A" and "C"
         * selected, the builder holds "A,C," and the trailing comma is cut to give "A,C". With
         * nothing selected the text becomes empty.
         */
        public void selectedValues() {
            StringBuilder sb = new StringBuilder();
            for (CardContent content : values) {
                if (content.selected) {
                    sb.append(content.name);
                    sb.append(",");
                }
            }

            String selectedValue = sb.toString();

            if (!TextUtils.isEmpty(selectedValue)) {
                selectedValue = selectedValue.substring(0, selectedValue.length() - 1);
            }

            card.valueText = selectedValue;
        }

        /**
         * Out-of-range positions return null instead of throwing, and getView checks for that
         * null.
         */
        @Override
        public CardContent getItem(int location) {
            if (location >= 0 && location < values.size()) {
                return values.get(location);
            }
            return null;
        }

        /**
         * Caches the row's check image and title so reused rows skip findViewById.
         */
        class ViewHolder {
            ImageView checkbox;
            TextView title;
        }
    }
}
