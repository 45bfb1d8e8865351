/*
 * Lets the user edit the value of a single observation card field, choosing the input widget from
 * the card's numeric type: integer, real, date, hour, date and time, single, multiple or
 * autocomplete choice, checkbox list, radio buttons, or one- and multi-line text. onCreate keeps
 * the card it was given as oldCardDetail and builds a second object, cardDetail, by writing it to
 * a Parcel and reading it back. display then shows only the row for the card's type and wires
 * listeners that write each edit straight into cardDetail. Only the validate button checks the
 * required rule and copies the one field that matches the type back into oldCardDetail. Back and
 * cancel leave oldCardDetail unchanged.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.CardContent;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.CardCompletionView;
import fr.jaldalia.widget.ExpandableHeightListView;
import fr.jaldalia.widget.MultiSelectionSpinner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * EditCardFragment - Editer les éléments d'un fiche spécifique
 */
public class EditCardFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout btnBack; // Retour page précèdente
    private RelativeLayout btnCancel; // Annulation de l'edition
    private RelativeLayout btnValider; // Valider la valeur

    private TextView tvTitle;

    /**
     * One container per card type. display shows only the container whose number matches
     * cardDetail.type and hides all the others, so a type with no matching container shows no
     * input at all.
     */
    private RelativeLayout rlValue10, rlValue0, rlValue20, rlValue11, rlValue1, rlValue21, rlValue22, rlValue30, rlValue31, rlValue32, rlValue40, rlValue50;

    private EditText etValue10, etValue11;
    private TextView tvValue20, tvValue21, tvValue22;
    private EditText etValue0, etValue1;
    /**
     * Step buttons: the Int pair drives the type 10 field and the Real pair drives the type 11
     * field.
     */
    private RelativeLayout ivArrowDownInt, ivArrowUpInt, ivArrowDownReal, ivArrowUpReal;

    private Spinner spValue30;
    private MultiSelectionSpinner spValue31;

    private CardCompletionView completionView;
    /**
     * Built from the card contents the first time display handles type 32, and reused afterwards
     * because it is only built while null. The entries carry the selected flag that the
     * autocomplete filter reads to hide names already chosen.
     */
    private List<Type32Value> listType32;

    private RadioGroup rgValue50;
    private RadioButton rbValue50;

    private ExpandableHeightListView lsValue40;
    private Type40Adapter type40Adapter;

    /**
     * Working object that every listener in display writes to. It is read back into oldCardDetail
     * only when the user validates.
     */
    private ObservationCardDetail cardDetail;
    /**
     * The card object passed in through the arguments. Only the validate branch of onClick changes
     * it, and only in the field that matches the card type.
     */
    private ObservationCardDetail oldCardDetail;
    private PublicationFavorite publicationFavorite;
    /**
     * Set in onCreate from publicationFavorite.specific == 1. When it is true, the type 0 field
     * starts with the card name instead of its stored text.
     */
    private boolean isSearch = false;
    /**
     * Screen the editor was opened from. It is passed unchanged to showAlertPublication when the
     * user cancels, and it defaults to NPConstants.FROM_MUR when absent.
     */
    private int from = NPConstants.FROM_MUR;

    // step of the real value arrows
    private BigDecimal step = new BigDecimal("0.1");

    /**
     * Fragments are re-created through this no-argument constructor, so any input must travel
     * through getInstance and the arguments bundle.
     */
    public EditCardFragment() {
    }

    /**
     * The keys "from", "favorite" and "card" must stay the same as the ones onCreate and
     * onSaveInstanceState read and write.
     */
    public static EditCardFragment getInstance(PublicationFavorite favorite, ObservationCardDetail cardDetail, int from) {
        EditCardFragment fragmentFirst = new EditCardFragment();
        Bundle args = new Bundle();
        args.putInt("from", from);
        args.putParcelable("favorite", favorite);
        args.putParcelable("card", cardDetail);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state takes priority over the arguments. The saved "card" is oldCardDetail, so
        // after re-creation the working object is rebuilt from the last validated value, and edits
        // that were not yet validated are not kept.
        if (savedInstanceState != null) {
            this.publicationFavorite = savedInstanceState.getParcelable("favorite");
            this.from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            this.oldCardDetail = savedInstanceState.getParcelable("card");
        } else {
            this.publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments()
                    .getParcelable("favorite") : null;
            this.from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            this.oldCardDetail = getArguments() != null ? (ObservationCardDetail) getArguments().getParcelable("card") : null;
        }
        // Both publicationFavorite and oldCardDetail are dereferenced here and just below without
        // a null check, so callers must always supply a favorite and a card.
        this.isSearch = this.publicationFavorite.specific == 1;
        //copy of object
        Parcel p = Parcel.obtain();
        // Writing and then reading the same Parcel produces cardDetail as a second object through
        // ObservationCardDetail.CREATOR. The listeners can then change cardDetail freely until the
        // user validates.
        oldCardDetail.writeToParcel(p, 0);
        // The read must start where the write began, so the position is rewound to 0 before
        // createFromParcel is called.
        p.setDataPosition(0);

        cardDetail = ObservationCardDetail.CREATOR.createFromParcel(p);
        // The parcel goes back to the pool only after it has been read. Recycling it earlier would
        // leave createFromParcel nothing to read.
        p.recycle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The object saved here is oldCardDetail, not the working copy. onCreate copies it again
        // on restore.
        outState.putParcelable("favorite", this.publicationFavorite);
        outState.putParcelable("card", this.oldCardDetail);
        outState.putInt("from", this.from);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One layout holds the rows for every card type. display hides all but one of them, so all
        // the lookups below are done whatever the type.
        final View view = inflater.inflate(R.layout.edit_card_value_layout, container, false);
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
        btnValider = (RelativeLayout) view.findViewById(R.id.btn_suivant);

        rlValue10 = (RelativeLayout) view.findViewById(R.id.value10);
        rlValue0 = (RelativeLayout) view.findViewById(R.id.value0);
        rlValue20 = (RelativeLayout) view.findViewById(R.id.value20);
        rlValue11 = (RelativeLayout) view.findViewById(R.id.value11);
        rlValue1 = (RelativeLayout) view.findViewById(R.id.value1);
        rlValue21 = (RelativeLayout) view.findViewById(R.id.value21);
        rlValue22 = (RelativeLayout) view.findViewById(R.id.value22);
        rlValue30 = (RelativeLayout) view.findViewById(R.id.value30);
        rlValue31 = (RelativeLayout) view.findViewById(R.id.value31);
        rlValue32 = (RelativeLayout) view.findViewById(R.id.value32);

        rlValue40 = (RelativeLayout) view.findViewById(R.id.value40);
        rlValue50 = (RelativeLayout) view.findViewById(R.id.value50);

        tvTitle = (TextView) view.findViewById(R.id.title);

        etValue10 = (EditText) view.findViewById(R.id.tv_count_value10);
        etValue11 = (EditText) view.findViewById(R.id.tv_count_value11);

        tvValue20 = (TextView) view.findViewById(R.id.tv_value20);
        etValue0 = (EditText) view.findViewById(R.id.et_value0);
        etValue1 = (EditText) view.findViewById(R.id.et_value1);
        tvValue21 = (TextView) view.findViewById(R.id.tv_value21);
        tvValue22 = (TextView) view.findViewById(R.id.tv_value22);

        ivArrowDownInt = (RelativeLayout) view.findViewById(R.id.arrow_down_int);
        ivArrowUpInt = (RelativeLayout) view.findViewById(R.id.arrow_up_int);
        ivArrowDownReal = (RelativeLayout) view.findViewById(R.id.arrow_down_real);
        ivArrowUpReal = (RelativeLayout) view.findViewById(R.id.arrow_up_real);

        spValue30 = (Spinner) view.findViewById(R.id.spinner_30);
        spValue31 = (MultiSelectionSpinner) view.findViewById(R.id.spinner_31);

        spValue31 = (MultiSelectionSpinner) view.findViewById(R.id.spinner_31);

        rgValue50 = (RadioGroup) view.findViewById(R.id.radio_value50);

        lsValue40 = (ExpandableHeightListView) view.findViewById(R.id.lst_value40);
        lsValue40.setExpanded(true);

        completionView = (CardCompletionView) view
                .findViewById(R.id.completionvalue_32);

        // All three buttons go to this fragment's onClick, which tells them apart by view id.
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnValider.setOnClickListener(this);
        // display relies on every view field found above, so it has to run after the findViewById
        // calls.
        display();
        setupViews(view, true);
        tvTitle.setTypeface(helevita_bold);
        return view;
    }

    /**
     * Shows the input row for cardDetail.type, fills it from the stored value and attaches
     * listeners that write every change into cardDetail. Each case touches only its own field:
     * valueInt, valueReal, valueLong, or valueText for the list and text types. The value types
     * 10, 11, 20, 21 and 22 match the branches used for validation and copying in onClick.
     */
    public void display() {

        tvTitle.setText(cardDetail.name);
        rlValue0.setVisibility(cardDetail.type == 0 ? View.VISIBLE : View.GONE);
        rlValue1.setVisibility(cardDetail.type == 1 ? View.VISIBLE : View.GONE);
        rlValue10.setVisibility(cardDetail.type == 10 ? View.VISIBLE : View.GONE);
        rlValue11.setVisibility(cardDetail.type == 11 ? View.VISIBLE : View.GONE);
        rlValue20.setVisibility(cardDetail.type == 20 ? View.VISIBLE : View.GONE);
        rlValue21.setVisibility(cardDetail.type == 21 ? View.VISIBLE : View.GONE);
        rlValue22.setVisibility(cardDetail.type == 22 ? View.VISIBLE : View.GONE);

        rlValue30.setVisibility(cardDetail.type == 30 ? View.VISIBLE : View.GONE);
        rlValue31.setVisibility(cardDetail.type == 31 ? View.VISIBLE : View.GONE);
        rlValue32.setVisibility(cardDetail.type == 32 ? View.VISIBLE : View.GONE);

        rlValue40.setVisibility(cardDetail.type == 40 ? View.VISIBLE : View.GONE);
        rlValue50.setVisibility(cardDetail.type == 50 ? View.VISIBLE : View.GONE);

        // A type with no case here takes the default branch, so no listener is wired and the user
        // cannot change anything.
        switch (cardDetail.type) {
            case 10: // integer
                etValue10.setText(String.valueOf(cardDetail.valueInt));
                //Decrease
                ivArrowDownInt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The lower limit is 0. For example, 1 goes to 0, and at 0 the check fails
                        // so nothing changes. setText then fires the watcher below, which parses
                        // the same number back.
                        if (cardDetail.valueInt >= 1) {
                            cardDetail.valueInt--;
                            etValue10.setText(String.valueOf(cardDetail.valueInt));
                        }
                    }
                });

                //Increase
                ivArrowUpInt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // There is no upper limit. The watcher below also runs on this setText and
                        // stores the parsed text again.
                        cardDetail.valueInt++;
                        etValue10.setText(String.valueOf(cardDetail.valueInt));
                    }
                });
                etValue10.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Typed text is read back on every edit. Text that cannot be parsed,
                        // including an empty field, becomes 0.
                        try {
                            cardDetail.valueInt = Integer.parseInt(etValue10.getText().toString());
                        } catch (Exception e) {
                            cardDetail.valueInt = 0;
                        }
                    }
                });
                break;
            case 11: // real
                // String.valueOf prints a double with a fraction part, so a stored 2 shows as
                // "2.0".
                etValue11.setText(String.valueOf(cardDetail.valueReal));

                //Decrease
                ivArrowDownReal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // These arrows never assign valueReal themselves. They set the text, and
                        // the watcher below parses it into valueReal. Converting through a
                        // String-built BigDecimal keeps tenths exact: 0.3 minus 0.1 gives "0.2"
                        // instead of a long binary fraction. The guard lets 0.1 go to 0.0 but
                        // leaves 0.05 unchanged.
                        if (cardDetail.valueReal >= 0.1) {
                            BigDecimal intial = new BigDecimal(String.valueOf(cardDetail.valueReal));
                            etValue11.setText(intial.subtract(step).toPlainString());
                        }
                    }
                });

                //Increase
                ivArrowUpReal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // For example, 2.0 plus step 0.1 gives "2.1" in the field and then 2.1 in
                        // valueReal through the watcher.
                        BigDecimal intial = new BigDecimal(String.valueOf(cardDetail.valueReal));
                        etValue11.setText(intial.add(step).toPlainString());
                    }
                });
                etValue11.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            // An empty or unparsable field becomes 0.0. A required real card at
                            // 0.0 then fails the check in onClick.
                            double value = Double.parseDouble(etValue11.getText().toString());
                            cardDetail.valueReal = value;
                        } catch (Exception e) {
                            cardDetail.valueReal = 0.0;
                        }
                    }
                });
                break;

            case 20: // date
                // A valueLong of zero or less means no date has been chosen, so the label keeps
                // the text from the layout.
                if (cardDetail.valueLong > 0) {
                    tvValue20.setText(DateUtils.longToStringDateTime("dd/MM/yyyy", cardDetail.valueLong));
                }
                rlValue20.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker opens on the stored date or, when there is none, on today.
                        final Calendar c = Calendar.getInstance();
                        if (cardDetail.valueLong > 0) {
                            c.setTimeInMillis(cardDetail.valueLong);
                        }
                        int year = c.get(Calendar.YEAR);
                        // Calendar.MONTH counts from 0, which is the same base DatePickerDialog
                        // expects, so the value is passed on unchanged.
                        int month = c.get(Calendar.MONTH);
                        int day = c.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // monthOfYear counts from 0, so day 5 with monthOfYear 2 writes a
                                // label starting "5/3/". valueLong is then parsed back from that
                                // same label text, so the label and the stored value come from one
                                // string.
                                tvValue20.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                                cardDetail.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", tvValue20.getText().toString());
                            }
                        }, year, month, day);
                        datePickerDialog.show();
                    }
                });

                break;
            case 21: // hour
                if (cardDetail.valueLong > 0) {
                    String value = DateUtils.getHour(cardDetail.valueLong);
                    tvValue21.setText(value);
                }
                rlValue21.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int hour = 0;
                        int minute;
                        if (cardDetail.valueLong > 0) {
                            // The hour and minute come straight from the millisecond count modulo
                            // one day, with no time zone applied. For example, 30600000 gives a
                            // remainder of 30600000, heure 8 (28800000), leftover 1800000 and
                            // minute 30, so the picker opens at 08:30.
                            long reste = cardDetail.valueLong % 86400000L;
                            long heure = reste / 3600000L;
                            hour = (int) heure;
                            long minutes = reste % 3600000L;
                            minute = (int) Math.round((double) minutes / 60000L);
                        } else {
                            // When no hour is stored, the picker starts at the current local time.
                            final Calendar c = Calendar.getInstance();
                            hour = c.get(Calendar.HOUR_OF_DAY);
                            minute = c.get(Calendar.MINUTE);
                        }
                        // Launch Time Picker Dialog
                        TimePickerDialog timePickerDialog = new TimePickerDialog(mActivity,
                                new TimePickerDialog.OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay,
                                                          int minute) {
                                        // Single digits are padded, so hour 7 and minute 5 become
                                        // "07:05". The stored value is then derived from that text
                                        // by DateUtils.getHourInMillis.
                                        String time = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" +
                                                (minute < 10 ? "0" + minute : minute);
                                        tvValue21.setText(time);
                                        cardDetail.valueLong = DateUtils.getHourInMillis(time);
                                    }

                                }, hour, minute, true);
                        timePickerDialog.show();
                    }
                });
                break;
            case 22: // date and time
                if (cardDetail.valueLong > 0) {
                    String value = DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", cardDetail.valueLong);
                    tvValue22.setText(value);
                }
                rlValue22.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // c holds the stored moment or now. It supplies the date picker's start
                        // date and, later, the start time of the chained time picker.
                        final Calendar c = Calendar.getInstance();
                        if (cardDetail.valueLong > 0) {
                            c.setTimeInMillis(cardDetail.valueLong);
                        }
                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH);
                        int day = c.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                final String date = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
                                // The time dialog opens only after a date is set, and valueLong
                                // changes only in its callback. Dismissing the time dialog
                                // therefore leaves both the label and the stored value as they
                                // were.
                                int hour = c.get(Calendar.HOUR_OF_DAY);
                                int minute = c.get(Calendar.MINUTE);

                                TimePickerDialog timePickerDialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        // The padded time joins the unpadded date, for example
                                        // "5/3/" plus the year, then a space and "07:05". The
                                        // result is parsed with "dd/MM/yyyy HH:mm".
                                        String time = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute);
                                        String dateTime = date + " " + time;
                                        tvValue22.setText(dateTime);
                                        cardDetail.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy HH:mm", dateTime);
                                    }
                                }, hour, minute, true); // 24 hours
                                timePickerDialog.show();
                            }
                        }, year, month, day);
                        datePickerDialog.show();
                    }
                });


                break;

            case 30: // single choice list
                // The final local lets the selection listener map spinner positions back into this
                // contents list.
                final ArrayList<CardContent> contents = cardDetail.contents;
                List<String> spinnerArray = new ArrayList<>();
                // Position 0 holds a prompt string rather than a content, so spinner position i
                // corresponds to contents index i - 1.
                spinnerArray.add(mActivity.getString(R.string.choise_type));
                for (CardContent content : contents) {
                    spinnerArray.add(content.name);
                }
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                        mActivity, R.layout.spinner_item, spinnerArray);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spValue30.setAdapter(spinnerArrayAdapter);
                if (!TextUtils.isEmpty(cardDetail.valueText)) {
                    // ArrayAdapter.getPosition uses the list's equals test, so the stored text
                    // must match a name exactly, case included. Types 40 and 50 ignore case
                    // instead.
                    int index = spinnerArrayAdapter.getPosition(cardDetail.valueText);
                    spValue30.setSelection(index);
                }
                spValue30.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Choosing the prompt at position 0 stores an empty text, which fails the
                        // required check in onClick.
                        if (i > 0) {
                            cardDetail.valueText = contents.get(i - 1).name;
                        } else {
                            cardDetail.valueText = "";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                break;
            case 31: // multiple choice list
                // This list has no prompt entry, so the names are passed to the multi-select
                // spinner exactly in contents order.
                ArrayList<CardContent> contentsMulti = cardDetail.contents;
                List<String> valuesArray = new ArrayList<>();
                for (CardContent content : contentsMulti) {
                    valuesArray.add(content.name);
                }
                spValue31.setItems(valuesArray, new MultiSelectionSpinner.DialogListener() {
                    @Override
                    public void onClick(boolean checked) {
                        // Runs on every check change in the dialog and rebuilds valueText from the
                        // spinner's current selection, so the last change always wins.
                        cardDetail.valueText = spValue31.getSelectedItemsAsStringNotSpace();
                    }
                });
                if (!TextUtils.isEmpty(cardDetail.valueText)) {
                    // Stored selections are names joined by commas. They are split on "," with no
                    // trimming and handed to the spinner to re-check.
                    String[] values = cardDetail.valueText.split(",");
                    spValue31.setSelection(values);
                }
                break;
            case 32: // autocomplete
                // Built only once, so the selected flags set by the token listener survive later
                // calls of display.
                if (listType32 == null) {
                    final ArrayList<CardContent> contents32 = cardDetail.contents;
                    listType32 = new ArrayList<>();
                    for (CardContent content : contents32) {
                        listType32.add(new Type32Value(content.name));
                    }
                }

                FilteredArrayAdapter<Type32Value> arrayAdapter = new FilteredArrayAdapter<Type32Value>(mActivity, android.R.layout.simple_list_item_1, listType32) {
                    @Override
                    protected boolean keepObject(Type32Value obj, String mask) {
                        // Both sides are lowercased with Locale.US, which makes the match a
                        // case-insensitive substring test. For example, mask "ab" keeps "Cabin".
                        // Names already selected are filtered out, so a chosen value is not
                        // suggested again.
                        mask = mask.toLowerCase(Locale.US);
                        return !obj.isSeleced() && obj.getName().toLowerCase(Locale.US).contains(mask);
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A row view handed back by the list is reused. A new row is inflated only
                        // when there is none to reuse.
                        if (convertView == null) {
                            LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = l.inflate(android.R.layout.simple_list_item_1, parent, false);
                        }
                        Type32Value p = getItem(position);
                        ((TextView) convertView.findViewById(android.R.id.text1)).setText(p.getName());
                        return convertView;
                    }
                };

                completionView.setAdapter(arrayAdapter);
                // A threshold of 1 makes suggestions appear after the first typed character.
                completionView.setThreshold(1);
                // Blocks the same token from being added twice, in addition to the keepObject
                // filter that hides selected names.
                completionView.allowDuplicates(false);

                completionView.setTokenListener(new TokenCompleteTextView.TokenListener() {

                    // If auto complete, select it
                    public void onTokenAdded(Object token) {
                        // Only an unselected value is marked and written to valueText, so the same
                        // token reported again is ignored.
                        Type32Value value = (Type32Value) token;
                        if (value != null && !value.isSeleced()) {
                            value.setIsSeleced(true);
                            updateTokenConfirmation();
                        }
                    }

                    // If auto complete and is selected, unselect it
                    public void onTokenRemoved(Object token) {
                        final Type32Value value = (Type32Value) token;
                        // The token is unselected before the confirmation dialog opens. If the
                        // user answers the second button, the value is added back as a token.
                        // valueText is rebuilt once the removal is confirmed.
                        if (value != null && value.isSeleced()) {
                            value.setIsSeleced(false);
                        }
                        // The first listener rebuilds valueText from the tokens that remain. The
                        // second puts the removed value back into the view.
                        CommonMethods.showConfirmMessage(mActivity, R.string.app_name,
                                R.string.delete_element_msg, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateTokenConfirmation();
                                    }

                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (value != null) {
                                            completionView.addObject(value);
                                        }
                                    }
                                });
                    }

                    // Update text
                    private void updateTokenConfirmation() {
                        // Joins the token names with commas between them and none at the end. For
                        // example, tokens A and B give "A,B", and no tokens give "". When
                        // getObjects returns null, valueText is left unchanged.
                        StringBuilder value = new StringBuilder("");
                        if (completionView.getObjects() != null) {
                            int size = completionView.getObjects().size();
                            for (int i = 0; i < size; i++) {
                                value.append(((Type32Value) completionView.getObjects().get(i)).getName());
                                if (i < (size - 1)) {
                                    value.append(",");
                                }
                            }
                            cardDetail.valueText = value.toString();
                        }
                    }
                });
                // Clicking a token deletes it, which sends the removal through onTokenRemoved and
                // its confirmation dialog.
                completionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
                // Restores stored names by comparing each one, ignoring case, with listType32 and
                // adding the first match. A stored name with no match is dropped and will not
                // reappear in valueText.
                if (!TextUtils.isEmpty(cardDetail.valueText)) {
                    String[] values = cardDetail.valueText.split(",");
                    for (String value : values) {
                        for (int i = 0; i < listType32.size(); i++) {
                            if (value.equalsIgnoreCase(listType32.get(i).getName())) {
                                completionView.addObject(listType32.get(i));
                                break;
                            }
                        }
                    }
                }
                break;
            case 40: // checkbox list
                ArrayList<CardContent> contentsData = cardDetail.contents;
                // Marks each content whose name matches a stored name, ignoring case. The adapter
                // then shows these contents as checked.
                if (!TextUtils.isEmpty(cardDetail.valueText)) {
                    String[] values = cardDetail.valueText.split(",");
                    for (String value : values) {
                        for (CardContent content : contentsData) {
                            if (value.equalsIgnoreCase(content.name)) {
                                content.selected = true;
                                break;
                            }
                        }
                    }
                }
                // The adapter gets cardDetail itself, so each toggle in the list rewrites
                // cardDetail.valueText directly.
                type40Adapter = new Type40Adapter(mActivity, contentsData, cardDetail);
                lsValue40.setAdapter(type40Adapter);
                break;
            case 50: // radio buttons
                int indexRadio = 0;
                for (CardContent content : cardDetail.contents) {
                    RadioButton radioButton = new RadioButton(mActivity);
                    // Each button gets its own id, 0, 2, 4 and so on in contents order, so the
                    // group can report which one is checked.
                    radioButton.setId(2 * (indexRadio));
                    radioButton.setText(content.name);
                    radioButton.setButtonDrawable(R.drawable.radio_selector);
                    radioButton.setTypeface(helevita_regular);
                    int dimen5 = (int) mActivity.getResources().getDimension(R.dimen.dimen_five);
                    radioButton.setPadding((int) mActivity.getResources().getDimension(R.dimen.dimen_ten), dimen5, 0, dimen5);
                    // Goes through the helper below so that either the older or the newer
                    // setTextAppearance call is used, depending on the platform version.
                    setTextAppearance(radioButton, mActivity, android.R.style.TextAppearance_Medium);
                    radioButton.setTextColor(ContextCompat.getColor(mActivity, R.color.mur_gray_white));
                    // The button whose name equals the stored text, ignoring case, starts checked.
                    if (!TextUtils.isEmpty(cardDetail.valueText) && cardDetail.valueText.equalsIgnoreCase(content.name)) {
                        radioButton.setChecked(true);
                    }
                    rgValue50.addView(radioButton);

                    indexRadio++;
                }
                rgValue50.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Looks up the checked button by the group's checked id and stores its
                        // label as the value.
                        RadioButton radioButton = (RadioButton) group.findViewById(rgValue50.getCheckedRadioButtonId());
                        cardDetail.valueText = radioButton.getText().toString();
                    }
                });
                break;
            case 0: // single line text
                // in search mode, the value is the name
                if (isSearch) {
                    // In search mode the field starts with the card name, but edits are still
                    // written to valueText.
                    etValue0.setText(cardDetail.name);
                } else {
                    etValue0.setText(cardDetail.valueText);
                }
                etValue0.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The text is read back on every edit.
                        cardDetail.valueText = etValue0.getText().toString();
                    }
                });
                break;
            case 1: // multi line text
                etValue1.setText(cardDetail.valueText);
                etValue1.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        cardDetail.valueText = etValue1.getText().toString();
                    }
                });
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("deprecation")
    public void setTextAppearance(RadioButton textView, Context context, int id) {
        if (Build.VERSION.SDK_INT < 23) {
            textView.setTextAppearance(context, id);
        } else {
            textView.setTextAppearance(id);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_suivant:
                // Only cards with required == 1 are checked, and each type is tested on its own
                // field. For example, a type 10 card with valueInt 0, a type 21 card with no time
                // chosen, or a type 30 card left on the prompt (valueText "") all show the message
                // and stay on screen.
                if ((cardDetail.required == 1)
                        && ((cardDetail.type == 10 && cardDetail.valueInt <= 0)
                        || (cardDetail.type == 11 && cardDetail.valueReal <= 0)
                        || ((cardDetail.type == 20
                        || cardDetail.type == 22
                        || cardDetail.type == 21) && cardDetail.valueLong <= 0)
                        || (cardDetail.type != 10 && cardDetail.type != 11
                        && cardDetail.type != 20 && cardDetail.type != 21 && cardDetail.type != 22
                        && TextUtils.isEmpty(cardDetail.valueText)))) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.observation_require, cardDetail.name), Toast.LENGTH_LONG).show();
                    return;
                }
                // Copies only the field that matches the type into oldCardDetail. Every type other
                // than the integer, real and time types is treated as text.
                switch (cardDetail.type) {
                    case 10:
                        oldCardDetail.valueInt = cardDetail.valueInt;
                        break;
                    case 11:
                        oldCardDetail.valueReal = cardDetail.valueReal;
                        break;
                    case 20:
                    case 22:
                    case 21:
                        oldCardDetail.valueLong = cardDetail.valueLong;
                        break;
                    default:
                        oldCardDetail.valueText = cardDetail.valueText;
                        break;
                }
                // The soft keyboard is hidden for the focused view before leaving, so it does not
                // stay open over the previous screen.
                View view2 = mActivity.getCurrentFocus();
                if (view2 != null) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                }
                // Records in preferences that a card value was validated. Back and cancel never
                // set this flag.
                PreferenceUtils.saveBoolean("fav_card_change", true, mActivity);
                onBackPress();
                break;
            case R.id.btn_back:
                // Leaves without copying anything, so changes made only to cardDetail are dropped
                // and oldCardDetail keeps its value.
                onBackPress();
                break;
            case R.id.btn_cancel:
                // The listener's finish does nothing, so any effect of cancelling comes from
                // showAlertPublication itself.
                showAlertPublication(from, new AlertListener() {
                    @Override
                    public void finish(boolean goSearchActivity) {

                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * List adapter for type 40 that shows each content as a row with a check image. Tapping a row
     * toggles the content's selected flag and rewrites the card's valueText.
     */
    public class Type40Adapter extends ArrayAdapter<CardContent> {

        private Context context;
        private ArrayList<CardContent> values;
        private ObservationCardDetail detail;

        public Type40Adapter(Context context, ArrayList<CardContent> values, ObservationCardDetail detail) {
            // The resource id is -1 because getView inflates its own row layout and never uses the
            // default one.
            super(context, -1, values);
            this.context = context;
            this.values = values;
            this.detail = detail;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Each new row stores its holder as a tag, so a recycled row skips the findViewById
            // lookups.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View rowView = inflater.inflate(R.layout.card_with_checkbox_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.checkbox = (ImageView) rowView.findViewById(R.id.checkbox);
                viewHolder.title = (TextView) rowView.findViewById(R.id.title);
                viewHolder.title.setTypeface(helevita_regular);
                rowView.setTag(viewHolder);
                convertView = rowView;
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            final CardContent content = this.values.get(position);

            // A null content leaves the row as it is, with no text or click listener set.
            if (content == null) {
                return convertView;
            }

            viewHolder.title.setText(content.name);
            if (content.selected) {
                viewHolder.checkbox.setImageResource(R.drawable.check_active);
            } else {
                viewHolder.checkbox.setImageResource(R.drawable.check);
            }
            final ViewHolder viewHolder2 = viewHolder;
            // The listener is replaced on every bind, so a recycled row always toggles the content
            // it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (content.selected) {
                        content.selected = false;
                        viewHolder2.checkbox.setImageResource(R.drawable.check);
                    } else {
                        content.selected = true;
                        viewHolder2.checkbox.setImageResource(R.drawable.check_active);
                    }
                    selectedValues();
                }
            });
            return convertView;
        }

        /**
         * Joins the selected names in list order, then drops the trailing comma. For example, with
         * A and C selected the text goes from "A,C," to "A,C". With nothing selected the text
         * stays "" and is stored as is.
         */
        public void selectedValues() {
            StringBuilder value = new StringBuilder();
            for (CardContent content : values) {
                if (content.selected) {
                    value.append(content.name);
                    value.append(",");
                }
            }
            String text = value.toString();
            if (!TextUtils.isEmpty(text)) {
                text = text.substring(0, text.length() - 1);
            }
            detail.valueText = text;
        }

        @Override
        public CardContent getItem(int position) {
            // Positions outside the list return null instead of throwing.
            if(position >= 0 && position < values.size()){
                return values.get(position);
            }
            return null;
        }

        /**
         * Holds the two row views that getView finds once per inflated row.
         */
        class ViewHolder {
            TextView title;
            ImageView checkbox;
        }
    }
}
