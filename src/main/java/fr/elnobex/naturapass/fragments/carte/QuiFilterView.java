/*
 * Shows the "who" parts of a map filter as they stand in the temporary "tmp_" preference keys,
 * lets the user remove them, and copies them into lasting keys on save. Two parts are plain
 * booleans and three are comma-separated lists whose entries each render as a row with its own
 * delete button through the inner SearchAdapter. display() reads the tmp keys and shows or hides
 * each section. Every removal, whether a section's remove button or the last row of a list, clears
 * the matching tmp key and calls checkDisableFilter, which tells the ViewListener whether any part
 * is still active. save(int, int) later copies whatever the tmp keys hold under names picked from
 * the caller's source and id.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;

public class QuiFilterView extends LinearLayout implements View.OnClickListener {
    // VIEWS
    private RelativeLayout moi_layout, amis_layout, personne_layout, agenda_layout, groupe_layout;
    /**
     * Remove buttons for the five sections; getView points all of them at this view's onClick,
     * which tells them apart by id.
     */
    private RelativeLayout moi_remove, amis_remove, personne_remove, agenda_remove, groupe_remove;
    /**
     * Containers for the three lists; they are shown and hidden together with their section
     * header.
     */
    private LinearLayout personne_content, agenda_content, groupe_content;
    private ExpandableHeightListView lst_person, lst_agenda, lst_groupe;

    /**
     * One adapter per list, built anew on each display() call around that call's freshly split
     * list.
     */
    private SearchAdapter personAdapter, agendaAdapter, groupeAdapter;
    private ViewListener listener;
    private Context mContext;
    /**
     * Track which sections are active. They start false, display() sets them from the tmp keys,
     * removals clear them, and checkDisableFilter reads all five.
     */
    private boolean moiEnabled, amisEnabled, personEnabled, agendaEnabled, groupEnabled;

    // DATA LIST
    private ArrayList<String> listPerson, listAgenda, listGroupe;


    // FONTS
    private Typeface helevita_regular;


    /**
     * getView runs before the listener is stored. That order is harmless because the listener is
     * only used from click handlers, which cannot fire during construction.
     */
    public QuiFilterView(Context context, ViewListener listener) {
        super(context);
        mContext = context;
        this.addView(getView());
        this.listener = listener;
    }

    /**
     * Called from the constructor. It binds every field to the inflated tree, wires the five
     * remove buttons, and loads the typeface that adapter rows apply to their titles.
     */
    public View getView() {
        View v = inflate(mContext, R.layout.qui_filter_view, null);
        this.moi_layout = (RelativeLayout) v.findViewById(R.id.moi_layout);
        this.amis_layout = (RelativeLayout) v.findViewById(R.id.amis_layout);
        this.personne_layout = (RelativeLayout) v.findViewById(R.id.personne_layout);
        this.agenda_layout = (RelativeLayout) v.findViewById(R.id.agenda_layout);
        this.groupe_layout = (RelativeLayout) v.findViewById(R.id.groupe_layout);

        this.moi_remove = (RelativeLayout) v.findViewById(R.id.moi_remove);
        this.amis_remove = (RelativeLayout) v.findViewById(R.id.amis_remove);
        this.personne_remove = (RelativeLayout) v.findViewById(R.id.personne_remove);
        this.agenda_remove = (RelativeLayout) v.findViewById(R.id.agenda_remove);
        this.groupe_remove = (RelativeLayout) v.findViewById(R.id.groupe_remove);


        this.personne_content = (LinearLayout) v.findViewById(R.id.personne_content);
        this.agenda_content = (LinearLayout) v.findViewById(R.id.agenda_content);
        this.groupe_content = (LinearLayout) v.findViewById(R.id.groupe_content);


        this.lst_person = (ExpandableHeightListView) v.findViewById(R.id.lst_person);
        this.lst_agenda = (ExpandableHeightListView) v.findViewById(R.id.lst_agenda);
        this.lst_groupe = (ExpandableHeightListView) v.findViewById(R.id.lst_groupe);

        // Expanded mode is switched on once here, for all three lists, before any adapter is
        // attached.
        lst_person.setExpanded(true);
        lst_agenda.setExpanded(true);
        lst_groupe.setExpanded(true);

        this.moi_remove.setOnClickListener(this);
        this.amis_remove.setOnClickListener(this);
        this.personne_remove.setOnClickListener(this);
        this.agenda_remove.setOnClickListener(this);
        this.groupe_remove.setOnClickListener(this);

        helevita_regular = Typeface.createFromAsset(mContext.getAssets(), "HelveticaNeue-Roman.otf");
        return v;
    }

    /**
     * The boolean parts default to false when their key is absent. A list part is shown only when
     * its string is non-null and non-empty, and is then split on commas into a new list and
     * adapter. One try block covers all sections, so an exception prints its trace and leaves
     * later sections as they were. checkDisableFilter is not called here.
     */
    public void display() {
        try {
            this.moiEnabled = PreferenceUtils.getBoolean("tmp_moi_displayshare", false, mContext);
            this.moi_layout.setVisibility(moiEnabled ? View.VISIBLE : View.GONE);
            this.amisEnabled = PreferenceUtils.getBoolean("tmp_amis_displayshare", false, mContext);
            this.amis_layout.setVisibility(amisEnabled ? View.VISIBLE : View.GONE);
            //PERSON
            String tmpPerson = PreferenceUtils.getString("tmp_person_filter_value", null, mContext);
            if (!TextUtils.isEmpty(tmpPerson)) {
                this.personEnabled = true;
                this.personne_layout.setVisibility(View.VISIBLE);
                this.personne_content.setVisibility(View.VISIBLE);
                // For example "12_Anna,7_Ben" gives two entries. String.split drops trailing empty
                // strings, so "12_Anna," gives one, but an empty entry between two commas is kept.
                String[] list = tmpPerson.split(",");
                // The list is copied into an ArrayList because the row delete handler removes
                // entries, and the fixed-size list from Arrays.asList would throw
                // UnsupportedOperationException on remove.
                listPerson = new ArrayList<String>(Arrays.asList(list));
                // Type 1 tells the adapter to rewrite tmp_person_filter_value and to hide the
                // person section when emptied.
                personAdapter = new SearchAdapter(listPerson, 1);
                this.lst_person.setAdapter(personAdapter);
            } else {
                this.personEnabled = false;
                this.personne_layout.setVisibility(View.GONE);
                this.personne_content.setVisibility(View.GONE);
            }

            //hunt or agenda
            String tmpAgenda = PreferenceUtils.getString("tmp_hunt_filter_value", null, mContext);
            if (!TextUtils.isEmpty(tmpAgenda)) {
                this.agendaEnabled = true;
                this.agenda_layout.setVisibility(View.VISIBLE);
                this.agenda_content.setVisibility(View.VISIBLE);
                String[] list = tmpAgenda.split(",");
                listAgenda = new ArrayList<String>(Arrays.asList(list));
                // Type 2 ties this adapter to tmp_hunt_filter_value and the agenda section.
                agendaAdapter = new SearchAdapter(listAgenda, 2);
                this.lst_agenda.setAdapter(agendaAdapter);
            } else {
                this.agendaEnabled = false;
                this.agenda_layout.setVisibility(View.GONE);
                this.agenda_content.setVisibility(View.GONE);
            }

            //GROUPE
            String tmpGroupe = PreferenceUtils.getString("tmp_group_filter_value", null, mContext);
            if (!TextUtils.isEmpty(tmpGroupe)) {
                this.groupEnabled = true;
                this.groupe_layout.setVisibility(View.VISIBLE);
                this.groupe_content.setVisibility(View.VISIBLE);
                String[] list = tmpGroupe.split(",");
                listGroupe = new ArrayList<String>(Arrays.asList(list));
                // Type 3 ties this adapter to tmp_group_filter_value and the group section.
                groupeAdapter = new SearchAdapter(listGroupe, 3);
                this.lst_groupe.setAdapter(groupeAdapter);
            } else {
                this.groupEnabled = false;
                this.groupe_layout.setVisibility(View.GONE);
                this.groupe_content.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each case clears its flag, hides its views and removes its tmp key, so a later display() or
     * save() sees the part as gone. Each then recomputes the overall filter state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //USER
            case R.id.moi_remove:
                moiEnabled = false;
                moi_layout.setVisibility(View.GONE);
                // Removing the key is enough, since display() and save() both read a missing
                // boolean as false.
                PreferenceUtils.remove("tmp_moi_displayshare", mContext);
                checkDisableFilter();
                break;
            case R.id.amis_remove:
                amisEnabled = false;
                amis_layout.setVisibility(View.GONE);
                PreferenceUtils.remove("tmp_amis_displayshare", mContext);
                checkDisableFilter();
                break;
            case R.id.personne_remove:
                personEnabled = false;
                // Both the header layout and the content list are hidden here.
                personne_layout.setVisibility(View.GONE);
                personne_content.setVisibility(View.GONE);
                PreferenceUtils.remove("tmp_person_filter_value", mContext);
                checkDisableFilter();
                break;
            //HUNT
            case R.id.agenda_remove:
                agendaEnabled = false;
                agenda_layout.setVisibility(View.GONE);
                agenda_content.setVisibility(View.GONE);
                PreferenceUtils.remove("tmp_hunt_filter_value", mContext);
                checkDisableFilter();
                break;
            case R.id.groupe_remove:
                groupEnabled = false;
                groupe_layout.setVisibility(View.GONE);
                groupe_content.setVisibility(View.GONE);
                PreferenceUtils.remove("tmp_group_filter_value", mContext);
                checkDisableFilter();
                break;

        }
    }

    /**
     * Reports false only when all five flags are false, and true when at least one is set. The
     * listener must be non-null when this runs.
     */
    public void checkDisableFilter()
    {
        if (!moiEnabled && !amisEnabled && !personEnabled && !agendaEnabled && !groupEnabled) {
            listener.isFilterData(false);
        }
        else
        {
            listener.isFilterData(true);
        }
    }

    /**
     * Copies the six tmp values into lasting keys. FROM_CHASSE appends "A" plus the id and
     * FROM_GROUP appends "G" plus the id, so idValue 42 from FROM_CHASSE writes
     * "person_filter_valueA42". Any other source uses unsuffixed keys. Absent tmp values are
     * written as false or "", which overwrites whatever was saved under those keys before.
     */
    public void save(int fromValue,int idValue)
    {
        if (fromValue == NPConstants.FROM_CHASSE) {
            // tmp_filter_value is read here but never written by this class.
            PreferenceUtils.saveBoolean("filter_valueA"+idValue, PreferenceUtils.getBoolean("tmp_filter_value", false, mContext), mContext);
            PreferenceUtils.saveBoolean("moi_displayshareA"+idValue, PreferenceUtils.getBoolean("tmp_moi_displayshare", false, mContext), mContext);
            PreferenceUtils.saveBoolean("amis_displayshareA"+idValue, PreferenceUtils.getBoolean("tmp_amis_displayshare", false, mContext), mContext);
            PreferenceUtils.saveString("person_filter_valueA"+idValue, PreferenceUtils.getString("tmp_person_filter_value", "", mContext), mContext);
            PreferenceUtils.saveString("hunt_filter_valueA"+idValue, PreferenceUtils.getString("tmp_hunt_filter_value", "", mContext), mContext);
            PreferenceUtils.saveString("group_filter_valueA"+idValue, PreferenceUtils.getString("tmp_group_filter_value", "", mContext), mContext);
        }
        else if (fromValue == NPConstants.FROM_GROUP) {
            PreferenceUtils.saveBoolean("filter_valueG"+idValue, PreferenceUtils.getBoolean("tmp_filter_value", false, mContext), mContext);
            PreferenceUtils.saveBoolean("moi_displayshareG"+idValue, PreferenceUtils.getBoolean("tmp_moi_displayshare", false, mContext), mContext);
            PreferenceUtils.saveBoolean("amis_displayshareG"+idValue, PreferenceUtils.getBoolean("tmp_amis_displayshare", false, mContext), mContext);
            PreferenceUtils.saveString("person_filter_valueG"+idValue, PreferenceUtils.getString("tmp_person_filter_value", "", mContext), mContext);
            PreferenceUtils.saveString("hunt_filter_valueG"+idValue, PreferenceUtils.getString("tmp_hunt_filter_value", "", mContext), mContext);
            PreferenceUtils.saveString("group_filter_valueG"+idValue, PreferenceUtils.getString("tmp_group_filter_value", "", mContext), mContext);
        }
        else {
            PreferenceUtils.saveBoolean("filter_value", PreferenceUtils.getBoolean("tmp_filter_value", false, mContext), mContext);
            PreferenceUtils.saveBoolean("moi_displayshare", PreferenceUtils.getBoolean("tmp_moi_displayshare", false, mContext), mContext);
            PreferenceUtils.saveBoolean("amis_displayshare", PreferenceUtils.getBoolean("tmp_amis_displayshare", false, mContext), mContext);
            PreferenceUtils.saveString("person_filter_value", PreferenceUtils.getString("tmp_person_filter_value", "", mContext), mContext);
            PreferenceUtils.saveString("hunt_filter_value", PreferenceUtils.getString("tmp_hunt_filter_value", "", mContext), mContext);
            PreferenceUtils.saveString("group_filter_value", PreferenceUtils.getString("tmp_group_filter_value", "", mContext), mContext);
        }
    }


    /**
     * Receives true while at least one who-filter part remains active, and false once all are
     * removed.
     */
    public interface ViewListener
    {
        void isFilterData(boolean isEnable);
    }

    /**
     * Holds the same list object as the outer listPerson, listAgenda or listGroupe field. Row
     * deletions therefore change that list directly before being written back to the tmp key by
     * saveData.
     */
    public class SearchAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<String> data;
        private int type;

        public SearchAdapter(ArrayList<String> data, int type) {
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
            this.type = type;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the entry string; nothing in this class calls it.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each row's label is the text after the first underscore. For "12_Anna_B" the id is "12"
         * and the label is "Anna_B". The id is not used for display.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            String result = data.get(position);

            if (!TextUtils.isEmpty(result)) {
                // entries are stored as "id_label"
                int pos = result.indexOf("_");
                String id = result.substring(0, pos);
                result = result.substring(pos + 1, result.length());


                // Rows are recycled through the holder stored as the view's tag, so only a new
                // view does the findViewById lookups.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.filter_qui_item, parent, false);
                    holder = new ItemViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.text);
                    holder.rl_remove = (RelativeLayout) convertView.findViewById(R.id.delete);
                    holder.line1 = convertView.findViewById(R.id.line1);
                    convertView.setTag(holder);
                } else {
                    holder = (ItemViewHolder) convertView.getTag();
                }

                holder.title.setTypeface(helevita_regular);
                holder.title.setText(result);
                holder.rl_remove.setVisibility(View.VISIBLE);
                // A new listener is set on every bind, replacing the one a recycled row carried.
                // Each listener captures the position of its own bind.
                holder.rl_remove.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Removal is by index. notifyDataSetChanged then rebinds the rows, so the
                        // remaining listeners capture their new positions.
                        data.remove(position);
                        // Emptying a list hides its section header, removes its tmp key and
                        // rechecks the overall filter state, using the same logic as the section
                        // remove buttons.
                        if (data.size() == 0) {
                            switch (type) {
                                case 1:
                                    personEnabled = false;
                                    personne_layout.setVisibility(View.GONE);
                                    PreferenceUtils.remove("tmp_person_filter_value", mContext);
                                    checkDisableFilter();
                                    break;
                                case 2:
                                    agendaEnabled = false;
                                    agenda_layout.setVisibility(View.GONE);
                                    PreferenceUtils.remove("tmp_hunt_filter_value", mContext);
                                    checkDisableFilter();
                                    break;
                                case 3:
                                    groupEnabled = false;
                                    groupe_layout.setVisibility(View.GONE);
                                    PreferenceUtils.remove("tmp_group_filter_value", mContext);
                                    checkDisableFilter();
                                    break;
                            }
                        }
                        notifyDataSetChanged();
                        // When the list is empty this writes "" back under the key just removed.
                        // display() treats that the same as an absent key, and save() copies it as
                        // "".
                        saveData();
                    }
                });
                // Hides the divider under the last row only; with three entries, position 2 hides
                // it.
                holder.line1.setVisibility(position == data.size() - 1 ? View.GONE : View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Rebuilds the comma-joined string that display() splits, so ["12_Anna","7_Ben"] becomes
         * "12_Anna,7_Ben". A type other than 1 to 3 writes nothing.
         */
        public void saveData() {

            String finalResult = "";
            for (int i = 0; i < data.size(); i++) {
                if (i < data.size() - 1)
                    finalResult += data.get(i) + ",";
                else
                    finalResult += data.get(i);
            }

            switch (type) {
                case 1:
                    PreferenceUtils.saveString("tmp_person_filter_value", finalResult, mContext);
                    break;
                case 2:
                    PreferenceUtils.saveString("tmp_hunt_filter_value", finalResult, mContext);
                    break;
                case 3:
                    PreferenceUtils.saveString("tmp_group_filter_value", finalResult, mContext);
                    break;
            }
        }

        /**
         * Caches the row's title, divider and delete button between binds.
         */
        class ItemViewHolder {
            TextView title;
            View line1;
            RelativeLayout rl_remove;
        }
    }
}
