/*
 * Shows a dialog listing waste types with checkboxes and reports the chosen names to a listener.
 * The caller's list is copied into a working list when the dialog is created, and the rows edit
 * only those copies. Cancel drops the edits. Validate joins the selected names into one string and
 * writes the copies back into the caller's list. Ticking an entry whose type is 1 sets type 2 on
 * the others, which unticks them and locks their checkboxes; unticking it sets type 0 and unlocks
 * them.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.TypeDechetPresent;
import fr.elnobex.naturapass.fragments.carte.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectTypeDeDechetDialog extends BaseDialog {
    Context context;
    RelativeLayout backBtn, btnValider;
    ListView listView;
    MainActivity mActivity;
    /**
     * Working copies shown by the list and changed by the checkboxes; filled by initListView.
     */
    private List<TypeDechetPresent> types = new ArrayList<TypeDechetPresent>();
    /**
     * The caller's own list, kept by reference, so saveTypes changes what the caller holds.
     */
    private List<TypeDechetPresent> originalTypes = new ArrayList<TypeDechetPresent>();
    private SelectTypeDechetListener listener;
    /**
     * Comma-joined names of the selected entries; rebuilt by saveTypes before it is passed to the
     * listener.
     */
    private String typePresent = "";
    ArrayAdapter<TypeDechetPresent> adapter;

    public SelectTypeDeDechetDialog(final MainActivity context, List<TypeDechetPresent> types, SelectTypeDechetListener listener) {
        super(context);
        this.context = context;
        this.mActivity = context;
        this.originalTypes = types;
        this.listener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before the content view is set, or the window
        // refuses it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.type_de_dechet_dialog_layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        backBtn = (RelativeLayout) findViewById(R.id.btn_annuler);
        btnValider = (RelativeLayout) findViewById(R.id.btn_valider);
        listView = (ListView) findViewById(R.id.type_lv);


        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveTypes must run first so that typePresent holds the current selection when
                // the listener receives it.
                saveTypes();
                listener.onValidate(typePresent);
                dismiss();
            }
        });

        // The font is created from assets only when the field is still unset, so a loaded font is
        // reused.
        if (roboto_bold_condensed == null) {
            roboto_bold_condensed = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-BoldCondensed.ttf");

        }
        initListView();
    }

    /**
     * With entries "Verre" (selected), "Bois" (not) and "Métal" (selected), the loop builds
     * "Verre, Métal"; with no selection it stays empty.
     */
    private void saveTypes() {
        typePresent = "";
        for (int i = 0; i < types.size(); i++) {
            TypeDechetPresent typeDechetPresent = types.get(i);
            if (typeDechetPresent.isSelected()) {
                if (TextUtils.isEmpty(typePresent)) {
                    typePresent = typeDechetPresent.getName();
                } else {
                    typePresent = typePresent + ", " + typeDechetPresent.getName();
                }
            }
        }
        // The list is cleared and refilled rather than replaced, so the caller's own list object
        // ends up holding the working copies.
        originalTypes.clear();
        originalTypes.addAll(types);
        System.out.println(typePresent);
    }

    /**
     * Type 2 marks an entry as locked: its box is unticked here, and its click handler refuses to
     * tick it.
     */
    private void updateTypes(int type) {
        // The bound is size() - 1, so the last entry keeps its type and selection; with four
        // entries only the first three change.
        for (int i = 0; i < types.size() - 1; i++) {
            TypeDechetPresent typeDechetPresent = types.get(i);
            typeDechetPresent.setType(type);
            if (type == 2) {
                typeDechetPresent.setSelected(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies name, id, selection and type into new objects, so ticking boxes before validation
     * leaves the caller's objects untouched.
     */
    private void initListView() {
        try {
            for (int i = 0; i < originalTypes.size(); i++) {
                TypeDechetPresent typeDechetPresent = new TypeDechetPresent();
                typeDechetPresent.setName(originalTypes.get(i).getName());
                typeDechetPresent.setId(originalTypes.get(i).getId());
                typeDechetPresent.setSelected(originalTypes.get(i).isSelected());
                typeDechetPresent.setType(originalTypes.get(i).getType());
                types.add(typeDechetPresent);
            }
            // The adapter wraps the same types list, so notifyDataSetChanged redraws rows from its
            // current state.
            adapter = new SpinerAdapter(mActivity, R.layout.type_dechet_row, types);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public interface SelectTypeDechetListener {
        void onValidate(String typePresent);
    }


    /**
     * Builds one row per entry from type_dechet_row, with a label and a checkbox bound to the
     * entry at that position.
     */
    private class SpinerAdapter extends ArrayAdapter<TypeDechetPresent> {


        LayoutInflater inflater;

        public SpinerAdapter(Context mainActivity, int ressource, List<TypeDechetPresent> objects) {
            super(mainActivity, ressource, objects);
            inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Counts from the outer types list rather than the adapter's own copy of the data; an
            // empty or null list gives zero rows.
            if (types == null || types.size() == 0) {
                return 0;
            } else {
                return types.size();
            }
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }


        public View getCustomView(final int position, View convertView, ViewGroup parent) {

            View row = inflater.inflate(R.layout.type_dechet_row, parent, false);

            TextView label = (TextView) row.findViewById(R.id.txtValue);
            final CheckBox checkBox = (CheckBox) row.findViewById(R.id.chkSelect);
            // Each row reads its state from the entry at its position and keeps that entry for its
            // click handler.
            final TypeDechetPresent typeDechetPresent = types.get(position);
            if (typeDechetPresent != null) {
                label.setText(typeDechetPresent.getName());
                checkBox.setChecked(typeDechetPresent.isSelected());
            }

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A locked entry undoes the tick the widget has just made and skips the
                    // toggle, so its selection stays false.
                    if (typeDechetPresent.getType() == 2) {
                        checkBox.setChecked(false);
                        return;
                    }
                    typeDechetPresent.setSelected(!typeDechetPresent.isSelected());

                    // Only a type 1 entry affects the others: selecting it locks and unticks them,
                    // unselecting it sets them back to type 0.
                    if (typeDechetPresent.getType() == 1) {
                        if (typeDechetPresent.isSelected()) {
                            updateTypes(2);
                        } else {
                            updateTypes(0);
                        }
                    }
                }
            });

            return row;
        }
    }

}
