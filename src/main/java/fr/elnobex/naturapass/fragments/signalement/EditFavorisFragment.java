/*
 * Shows a saved publication favourite so the user can review and edit each part before reusing it
 * for a new publication. onCreate loads the favourite from the local favourite table by id. If it
 * is not there, onCreateView shows a progress dialog during a background cache refresh and closes
 * the screen if the favourite is still missing or the device is offline. displayData fills the
 * legend, colour, sharing summary, category and card rows, merging the favourite's stored
 * attachment values into the card fields read from bundled card JSON. Each row opens an editor
 * fragment on the back stack, and onResume redraws rows when a matching preference flag is set.
 * The save button writes the favourite's category, card values, sharing targets and share option
 * into preferences, then opens the validation screen.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.ColorItem;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.ObservationCard;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetCacheDataInBackground;
import fr.elnobex.naturapass.database.ColorDB;
import fr.elnobex.naturapass.database.FavoriteDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the header buttons and every editable row; screen state lives in
 * the fields below and in the favourite object that is also handed to each editor fragment.
 */
public class EditFavorisFragment extends BaseFragment implements View.OnClickListener {

    public static final String NAME = "EditFavorisFragment";
    /**
     * Screen the favourite was opened from; it is kept across recreation and passed unchanged to
     * every fragment opened from here.
     */
    private int from = NPConstants.FROM_MUR;
    private TextView tvLegender, tvCouleur, tvPrecisions, tvFiche, tvPartage, tvTitle, txt_legende_value, txt_precisions_value, txt_partage_value;
    private RelativeLayout btnBack, btnCancel, rl_legender, rl_couleur, rl_precisions, rl_fiche, rl_partage, btnSuivant;
    private LinearLayout llMainLayout;
    private FavoriteDB db;
    /**
     * Local id of the favourite; -1 when no arguments were supplied, 0 when restored from a bundle
     * lacking the key.
     */
    private int favoriteId;
    private ColorDB colorDB;
    private GroupDB groupDB;
    private HuntDB huntDB;
    private ExpandableHeightListView ll_fiche_value;
    private View vColor;
    /**
     * Created by displayData when the card list has fields; onResume reuses it through refill when
     * it already exists.
     */
    private FicheAdapter adapter;

    /**
     * Fields of the favourite's card, with values merged from its attachments; the item click
     * handler, the card chooser and the observation JSON built on save all read this same list.
     */
    private ArrayList<ObservationCardDetail> listCard;
    private ImageView imgArrowObservation;
    /**
     * Stays -1 until a favourite with a category tree is displayed, then holds its card_id.
     */
    private int cardId = -1;
    /**
     * The favourite being edited; null until loaded from FavoriteDB, either in onCreate or after
     * the background refresh. Editors receive this same object reference, which is why onResume
     * rereads its fields instead of taking results back.
     */
    private PublicationFavorite publicationFavorite;

    /**
     * Stores both values under the keys onCreate reads back, so the fragment can be rebuilt from
     * its arguments alone.
     */
    public static EditFavorisFragment getInstance(int favoriteId, int from) {

        final Bundle args = new Bundle();
        args.putInt("from", from);
        args.putInt("favorite", favoriteId);

        final EditFavorisFragment fragment = new EditFavorisFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads the origin and favourite id, binds the database singletons and tries to load the
     * favourite from the local table.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state takes precedence over the arguments, so a recreated fragment keeps the
        // values it last saved.
        if (savedInstanceState != null) {
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            favoriteId = savedInstanceState.getInt("favorite");
        } else {
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            favoriteId = getArguments() != null ? getArguments().getInt("favorite") : -1;
        }

        db = FavoriteDB.getInstance();
        colorDB = ColorDB.getInstance();
        groupDB = GroupDB.getInstance();
        huntDB = HuntDB.getInstance();
        // May be null when the favourite isn't cached yet; onCreateView covers that case by
        // fetching it.
        publicationFavorite = db.get(favoriteId);
    }

    /**
     * Uses the same keys as getInstance so onCreate reads either source the same way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("from", from);
        outState.putInt("favorite", favoriteId);
        super.onSaveInstanceState(outState);
    }

    /**
     * The blocks below dereference publicationFavorite and the view fields, so they assume
     * onCreateView has run and the favourite has been loaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Each flag is removed as soon as it is seen, so a row is redrawn once per change rather
        // than on every resume.
        if (PreferenceUtils.getBoolean("fav_legende_change", false, mActivity)) {
            PreferenceUtils.remove("fav_legende_change", mActivity);

            // A non-empty legend clears the highlight; an empty one paints the row with the
            // card_empty colour to mark it as unfilled.
            if (!TextUtils.isEmpty(publicationFavorite.legend)) {
                rl_legender.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                txt_legende_value.setText(publicationFavorite.legend);
            } else {
                rl_legender.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }
        }
        if (PreferenceUtils.getBoolean("fav_color_change", false, mActivity)) {
            PreferenceUtils.remove("fav_color_change", mActivity);

            // The stored colour is a key into ColorDB; the item's colour string gets a leading #
            // added here before Color.parseColor reads it.
            ColorItem item = colorDB.get(publicationFavorite.color);
            if (item != null) {
                vColor.setBackgroundColor(Color.parseColor("#" + item.color));
                rl_couleur.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            } else {
                rl_couleur.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }
        }
        if (PreferenceUtils.getBoolean("fav_partage_change", false, mActivity)) {
            PreferenceUtils.remove("fav_partage_change", mActivity);

            displayShareValue();
        }
        if (PreferenceUtils.getBoolean("fav_observation_change", false, mActivity)) {
            PreferenceUtils.remove("fav_observation_change", mActivity);

            // With a category chosen, the arrow and both card rows are hidden first, and the card
            // rows are shown again below only when there are card fields to list.
            if (!TextUtils.isEmpty(publicationFavorite.category_tree)) {
                txt_precisions_value.setText(publicationFavorite.category_tree);
                txt_precisions_value.setVisibility(View.VISIBLE);
                rl_precisions.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                imgArrowObservation.setVisibility(View.GONE);
                rl_fiche.setVisibility(View.GONE);
                ll_fiche_value.setVisibility(View.GONE);

                // A card_id of 0 or less means no card, so the card rows stay hidden.
                if (publicationFavorite.card_id > 0) {
                    cardId = publicationFavorite.card_id;

                    listCard = getItems(publicationFavorite.specific == 1, cardId);

                    // Fill the card details with the values stored in the favorite
                    String json = publicationFavorite.attachments;
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            JSONArray jsonArray = new JSONArray(json);
                            if (jsonArray != null && jsonArray.length() > 0) {
                                String label = "";
                                // For each card field the attachments are scanned in order; the
                                // first entry whose label matches the field name, ignoring case,
                                // fills it, and the break below ends the scan after that match.
                                for (ObservationCardDetail item : listCard) {
                                    for (int m = 0; m < jsonArray.length(); m++) {
                                        JSONObject obj = jsonArray.getJSONObject(m);
                                        if (obj.has("label")) {
                                            label = obj.getString("label");
                                            if (item.name.equalsIgnoreCase(label)) {
                                                switch (item.type) {

                                                    // These types hold lists: a values array is joined
                                                    // with commas and appended to valueText, e.g.
                                                    // ["a","b","c"] adds "a,b,c", while a single value
                                                    // replaces the text instead.
                                                    case 30:
                                                    case 31:
                                                    case 32:
                                                    case 40:
                                                    case 50:
                                                        if (obj.has("values")) {
                                                            JSONArray arrayItem = obj.getJSONArray("values");
                                                            int size = arrayItem.length();
                                                            for (int i = 0; i < size; i++) {
                                                                item.valueText += arrayItem.getString(i);

                                                                if (i < size - 1) {
                                                                    item.valueText += ",";
                                                                }
                                                            }
                                                        } else if (obj.has("value")) {
                                                            item.valueText = obj.getString("value");
                                                        }
                                                        break;
                                                    // Integer field: a value that isn't a whole number
                                                    // leaves valueInt unchanged.
                                                    case 10:
                                                        if (obj.has("value")) {
                                                            String value = obj.getString("value");
                                                            try {
                                                                item.valueInt = Integer.parseInt(value);
                                                            } catch (NumberFormatException ex) {
                                                            }
                                                        }
                                                        break;
                                                    // Decimal field parsed with Double.parseDouble;
                                                    // unparseable text is ignored the same way.
                                                    case 11:
                                                        if (obj.has("value")) {
                                                            String value = obj.getString("value");
                                                            try {
                                                                item.valueReal = Double.parseDouble(value);
                                                            } catch (NumberFormatException ex) {
                                                            }
                                                        }
                                                        break;
                                                    // Time-of-day field, converted by
                                                    // DateUtils.getHourInMillis and skipped when empty.
                                                    case 21:
                                                        if (obj.has("value")) {
                                                            String value = obj.getString("value");
                                                            if (!TextUtils.isEmpty(value)) {
                                                                item.valueLong = DateUtils.getHourInMillis(value);
                                                            }
                                                        }
                                                        break;
                                                    // Date and time field, read in the dd/MM/yyyy HH:mm
                                                    // pattern that the adapter also uses to display it.
                                                    case 22:
                                                        if (obj.has("value")) {
                                                            String value = obj.getString("value");
                                                            if (!TextUtils.isEmpty(value)) {
                                                                item.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy HH:mm", value);
                                                            }
                                                        }
                                                        break;
                                                    // Date-only field in the dd/MM/yyyy pattern.
                                                    case 20:
                                                        if (obj.has("value")) {
                                                            item.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", obj.getString("value"));
                                                        }
                                                        break;
                                                    // Any other type takes the raw value as text.
                                                    default:
                                                        if (obj.has("value")) {
                                                            item.valueText = obj.getString("value");
                                                        }
                                                        break;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // A malformed attachment stops the merge, but fields filled before the
                            // error keep their values and the list is still shown below.
                            Logger.d(this.getClass().getName(), "", ex);
                        }

                        // Rows are shown only when the card has fields; an existing adapter is
                        // refilled rather than replaced.
                        if (listCard != null && listCard.size() > 0) {
                            if (adapter == null) {
                                adapter = new FicheAdapter(mActivity, listCard);
                                ll_fiche_value.setAdapter(adapter);
                            } else {
                                adapter.refill(listCard);
                            }

                            rl_fiche.setVisibility(View.VISIBLE);
                            ll_fiche_value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Without attachments the card's fields are still listed, holding only the
                        // values the parsed card itself carries.
                        if (listCard != null && listCard.size() > 0) {
                            if (adapter == null) {
                                adapter = new FicheAdapter(mActivity, listCard);
                                ll_fiche_value.setAdapter(adapter);
                            } else {
                                adapter.refill(listCard);
                            }

                            rl_fiche.setVisibility(View.VISIBLE);
                            ll_fiche_value.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // No category: the value text is hidden, the arrow shown and the row highlighted
                // as unfilled.
                txt_precisions_value.setVisibility(View.GONE);
                imgArrowObservation.setVisibility(View.VISIBLE);
                rl_precisions.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }
        }
        // Redraws the card list from listCard without reparsing attachments, so it shows whatever
        // values those field objects now hold after the card editor.
        if (PreferenceUtils.getBoolean("fav_card_change", false, mActivity)) {
            PreferenceUtils.remove("fav_card_change", mActivity);

            if (adapter == null) {
                adapter = new FicheAdapter(mActivity, listCard);
                ll_fiche_value.setAdapter(adapter);
            } else {
                adapter.refill(listCard);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.edit_favoris_layout, container, false);

        tvLegender = (TextView) rootView.findViewById(R.id.txt_legende);
        tvCouleur = (TextView) rootView.findViewById(R.id.txt_color);
        tvPrecisions = (TextView) rootView.findViewById(R.id.txt_precisions);
        tvFiche = (TextView) rootView.findViewById(R.id.txt_fiche);
        tvPartage = (TextView) rootView.findViewById(R.id.txt_partage);

        txt_legende_value = (TextView) rootView.findViewById(R.id.txt_legende_value);
        txt_precisions_value = (TextView) rootView.findViewById(R.id.txt_precisions_value);
        txt_partage_value = (TextView) rootView.findViewById(R.id.txt_partage_value);

        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        btnSuivant = (RelativeLayout) rootView.findViewById(R.id.btn_enregister);
        rl_legender = (RelativeLayout) rootView.findViewById(R.id.rl_legende);
        rl_couleur = (RelativeLayout) rootView.findViewById(R.id.rl_color);
        rl_fiche = (RelativeLayout) rootView.findViewById(R.id.rl_fiche);
        rl_partage = (RelativeLayout) rootView.findViewById(R.id.rl_partage);

        rl_precisions = (RelativeLayout) rootView.findViewById(R.id.rl_precisions);

        vColor = rootView.findViewById(R.id.txt_color_value);
        ll_fiche_value = (ExpandableHeightListView) rootView.findViewById(R.id.lst_fiche_value);
        tvTitle = (TextView) rootView.findViewById(R.id.pub_un_msg);
        btnBack = (RelativeLayout) rootView.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) rootView.findViewById(R.id.btn_cancel);
        imgArrowObservation = (ImageView) rootView.findViewById(R.id.arrow_precision);
        llMainLayout = (LinearLayout) rootView.findViewById(R.id.ll_main_layout);
        // The content stays hidden until displayData has filled it, so nothing is shown while the
        // favourite is being fetched.
        llMainLayout.setVisibility(View.GONE);

        ll_fiche_value.setExpanded(true);

        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);
        rl_legender.setOnClickListener(this);
        rl_couleur.setOnClickListener(this);

        // The precisions row gets its listener only in displayData, and only when the favourite
        // has no category tree.
        rl_fiche.setOnClickListener(this);
        rl_partage.setOnClickListener(this);

        // Opens the editor for the tapped field object taken from listCard; position indexes
        // listCard directly, so the adapter must be built from that same list.
        ll_fiche_value.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                        .beginTransaction();

                transaction.addToBackStack("EditCardFragment");

                transaction.add(R.id.content_frame, EditCardFragment.getInstance(publicationFavorite, listCard.get(position), from), "EditCardFragment")
                        .commit();
            }
        });

        setupViews(rootView, true);

        tvLegender.setTypeface(helevita_bold);
        tvCouleur.setTypeface(helevita_bold);
        tvPrecisions.setTypeface(helevita_bold);
        tvFiche.setTypeface(helevita_bold);
        tvPartage.setTypeface(helevita_bold);
        tvTitle.setTypeface(helevita_bold);

        // A cached favourite is displayed at once; otherwise it is fetched before anything is
        // shown.
        if (publicationFavorite != null) {
            displayData();
        } else {
            if (ConnectivityUtils.isConnected(mActivity)) {

                showProgressDialog(true);

                // Refreshes the favourite cache on a pool thread; both callbacks dismiss the
                // progress dialog first, and on completion the favourite is reread from the
                // database since the result codes are not inspected.
                new GetCacheDataInBackground(mActivity, GetCacheDataInBackground.CacheDataType.FAVORITE, new GetCacheDataInBackground.GetDataListener() {
                    @Override
                    public void onCompleted(int serverResult, int dbResult, int type) {

                        showProgressDialog(false);

                        publicationFavorite = db.get(favoriteId);
                        if (publicationFavorite != null) {
                            displayData();
                        } else {
                            // Still missing after the refresh, so the screen is closed.
                            EditFavorisFragment.this.onBackPress();
                        }
                    }

                    @Override
                    public void onFailed(String error) {

                        showProgressDialog(false);

                        EditFavorisFragment.this.onBackPress();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {

                // Offline with no cached favourite: nothing can be shown, so the screen closes at
                // once.
                showToastNoNetwork();
                EditFavorisFragment.this.onBackPress();
            }
        }

        return rootView;
    }

    /**
     * Lists each card field as one line built from the fav_obs string with the field name and its
     * formatted value, highlighting fields that have no value. It keeps its own values list, which
     * getCount, getView and getItem read.
     */
    public class FicheAdapter extends ArrayAdapter<ObservationCardDetail> {
        private Context context;
        private ArrayList<ObservationCardDetail> values;

        public FicheAdapter(Context context, ArrayList<ObservationCardDetail> values) {
            // -1 is given as the layout resource because getView inflates its own row layout and
            // never uses the base class's.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        /**
         * Replaces the displayed rows with a new list holding the same field objects, so edits to
         * those objects still show but later changes to lst itself do not.
         */
        public void refill(ArrayList<ObservationCardDetail> lst) {
            values = new ArrayList<>(lst);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // View holder reuse: a new row is inflated only when no recycled view is offered, and
            // its holder is kept in the view tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.publication_favoris_item, parent, false);
                holder = new ViewHolder();
                holder.content = (TextView) convertView.findViewById(R.id.txt_card);
                holder.line = convertView.findViewById(R.id.line);

                holder.content.setTypeface(helevita_regular);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ObservationCardDetail cardDetail = values.get(position);

            // A null entry leaves the row as inflated or recycled, without new text.
            if (cardDetail == null) {
                return convertView;
            }

            // No separator under the last row
            if (position == getCount() - 1) {
                holder.line.setVisibility(View.GONE);
            }

            // temp stays empty for numeric and date fields whose value is zero or negative, so
            // they count as unfilled; e.g. type 10 with valueInt 0 shows no number and gets the
            // card_empty background.
            String temp = "";
            switch (cardDetail.type) {
                case 10:
                    if (cardDetail.valueInt > 0) {
                        temp = String.valueOf(cardDetail.valueInt);
                    }
                    break;
                case 11:
                    if (cardDetail.valueReal > 0) {
                        temp = String.valueOf(cardDetail.valueReal);
                    }
                    break;
                case 20:
                    if (cardDetail.valueLong > 0) {
                        temp = DateUtils.longToStringDateTime("dd/MM/yyyy", cardDetail.valueLong);
                    }
                    break;
                case 22:
                    if (cardDetail.valueLong > 0) {
                        temp = DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", cardDetail.valueLong);
                    }
                    break;
                case 21:
                    if (cardDetail.valueLong > 0) {
                        temp = DateUtils.getHour(cardDetail.valueLong);
                    }
                    break;
                // Text types show valueText as is; a null text also counts as empty below.
                default:
                    temp = cardDetail.valueText;
                    break;
            }

            // The formatted string goes through Html.fromHtml, so markup in the resource, and in
            // the value, is rendered rather than shown literally.
            Spanned result = Html.fromHtml(mActivity.getString(R.string.fav_obs, cardDetail.name, temp));
            holder.content.setText(result);

            if (TextUtils.isEmpty(temp)) {
                convertView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            }

            return convertView;
        }

        @Override
        public ObservationCardDetail getItem(int position) {
            // Out-of-range positions give null instead of throwing.
            if (position < 0 || position >= values.size()) {
                return null;
            }

            return values.get(position);
        }

        class ViewHolder {
            TextView content;
            View line;
        }
    }

    /**
     * Looks up the favourite's category in the bundled new_tree JSON and, when that node has a
     * receivers array, replaces publicationFavorite.receivers with one Receiver per entry; entries
     * lacking id or name leave those Receiver fields at their defaults. If the file, the node or
     * the array is missing, or parsing fails, the existing receivers stay as they were.
     */
    public void loadReceivers() {
        try {
            String json = loadCommonJsonFile("new_tree");

            if (!TextUtils.isEmpty(json)) {
                JSONObject object = findCategory(json);

                if (object != null && object.has("receivers") && object.get("receivers") instanceof JSONArray) {
                    JSONArray jsonArray = object.getJSONArray("receivers");

                    ArrayList<Receiver> lst = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        Receiver receiver = new Receiver();
                        if (obj.has("id")) {
                            receiver.id = obj.getInt("id");
                        }
                        if (obj.has("name")) {
                            receiver.name = obj.getString("name");
                        }

                        lst.add(receiver);
                    }

                    // Assigned only after the whole array is read, so a failure partway through
                    // keeps the old list.
                    publicationFavorite.receivers = lst;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Looks for the node whose id equals the favorite's category_id. Nodes are checked in order,
     * each followed by its children; null is returned when no node matches.
     */
    public JSONObject findCategory(String json) {
        try {
            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object.has("id") && object.getInt("id") == publicationFavorite.category_id)
                    return object;
                // Descend into the children of this node
                if (object.has("children")) {
                    Object son = object.get("children");
                    if (son instanceof JSONArray) {
                        // Children are turned back into text and parsed again by the recursive
                        // call; a JSON error inside a child array ends only that branch, because
                        // the nested call returns null and the remaining siblings are still
                        // searched.
                        JSONObject found = findCategory(son.toString());
                        if (found != null)
                            return found;
                    }
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    /**
     * Drops group and hunt ids that aren't in the local GroupDB and HuntDB lists, rewriting both
     * fields as comma-separated ids without brackets. E.g. groups "[3,7,9]" with local groups 3
     * and 9 becomes "3,9", and with none of them known becomes an empty string.
     */
    public void checkExisted() {
        try {
            ArrayList<MesGroupItem> groups = groupDB.get(true);
            ArrayList<String> groupIds = new ArrayList<>();
            for (MesGroupItem item : groups) {
                groupIds.add(String.valueOf(item.getGroupID()));
            }
            if (!TextUtils.isEmpty(publicationFavorite.groups)) {
                // Brackets are stripped before splitting, so both "[1,2]" and "1,2" are accepted.
                String[] ids = publicationFavorite.groups.replaceAll("\\[|\\]", "").split(",");
                if (ids != null && ids.length > 0) {
                    String temp = "";
                    for (String id : ids) {
                        if (groupIds.contains(id)) {
                            if (!TextUtils.isEmpty(temp)) {
                                temp = temp + "," + id;
                            } else {
                                temp = id;
                            }
                        }
                    }
                    publicationFavorite.groups = temp;
                }
            }

            ArrayList<MesLounges> hunts = huntDB.get();
            ArrayList<String> huntIds = new ArrayList<>();
            for (MesLounges item : hunts) {
                huntIds.add(String.valueOf(item.getLoungeId()));
            }

            if (!TextUtils.isEmpty(publicationFavorite.hunts)) {
                // Same filtering for hunts, matched against lounge ids from HuntDB.
                String[] ids = publicationFavorite.hunts.replaceAll("\\[|\\]", "").split(",");
                if (ids != null && ids.length > 0) {
                    String temp = "";
                    for (String id : ids) {
                        if (huntIds.contains(id)) {
                            if (!TextUtils.isEmpty(temp)) {
                                temp = temp + "," + id;
                            } else {
                                temp = id;
                            }
                        }
                    }
                    publicationFavorite.hunts = temp;
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Needs the views bound by onCreateView and a non-null publicationFavorite; the main layout is
     * made visible at the end whatever happens in between.
     */
    public void displayData() {

        // Filtering runs first so the share summary and the values saved later name only known
        // groups and hunts; receivers are reloaded for the save step.
        checkExisted();
        loadReceivers();

        // The application-wide Publications object gets the favourite's legend, its colour item
        // (null when the colour id is unknown) and share value, and is then stored back.
        Publications publications = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
        try {
            publications.setLegend(publicationFavorite.legend);

            ColorItem colorItem = colorDB.get(publicationFavorite.color);
            publications.setColor(colorItem);
            publications.setShare(String.valueOf(publicationFavorite.share));

            ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(publications);

            if (!TextUtils.isEmpty(publicationFavorite.legend)) {
                txt_legende_value.setText(publicationFavorite.legend);
            } else {
                rl_legender.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }

            if (colorItem != null) {
                vColor.setBackgroundColor(Color.parseColor("#" + colorItem.color));
            } else {
                rl_couleur.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }

            displayShareValue();

            // With a category the card rows are rebuilt from scratch: hidden first, then shown
            // only for a card that has fields. Without one, the precisions row becomes the way to
            // pick a category.
            if (!TextUtils.isEmpty(publicationFavorite.category_tree)) {

                txt_precisions_value.setText(publicationFavorite.category_tree);

                cardId = publicationFavorite.card_id;

                // specific == 1 selects the single specific card; otherwise the card is looked up
                // by card_id in the common card list.
                listCard = getItems(publicationFavorite.specific == 1, cardId);

                String json = publicationFavorite.attachments;
                rl_fiche.setVisibility(View.GONE);
                ll_fiche_value.setVisibility(View.GONE);
                imgArrowObservation.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONArray jsonArray = new JSONArray(json);
                        if (jsonArray != null && jsonArray.length() > 0) {
                            String label = "";
                            // Same merge as in onResume: the first attachment whose label matches
                            // a field name, ignoring case, fills that field according to its type.
                            for (ObservationCardDetail item : listCard) {
                                for (int m = 0; m < jsonArray.length(); m++) {
                                    JSONObject obj = jsonArray.getJSONObject(m);
                                    if (obj.has("label")) {
                                        label = obj.getString("label");
                                        if (item.name.equalsIgnoreCase(label)) {
                                            switch (item.type) {

                                                // List types: a values array is joined with commas
                                                // and appended, or a single value replaces the text.
                                                case 30:
                                                case 31:
                                                case 32:
                                                case 40:
                                                case 50:

                                                    if (obj.has("values")) {
                                                        JSONArray arrayItem = obj.getJSONArray("values");
                                                        int size = arrayItem.length();
                                                        for (int i = 0; i < size; i++) {
                                                            item.valueText += arrayItem.getString(i);
                                                            if (i < size - 1) {
                                                                item.valueText += ",";
                                                            }
                                                        }
                                                    } else if (obj.has("value")) {
                                                        item.valueText = obj.getString("value");
                                                    }
                                                    break;
                                                // Unparseable numbers are ignored, leaving the
                                                // field's earlier value.
                                                case 10:
                                                    if (obj.has("value")) {
                                                        String value = obj.getString("value");
                                                        try {
                                                            item.valueInt = Integer.parseInt(value);
                                                        } catch (NumberFormatException ex) {
                                                        }
                                                    }
                                                    break;
                                                case 11:
                                                    if (obj.has("value")) {
                                                        String value = obj.getString("value");
                                                        try {
                                                            item.valueReal = Double.parseDouble(value);
                                                        } catch (NumberFormatException ex) {
                                                        }
                                                    }
                                                    break;
                                                // Time-only, date-time and date values are converted
                                                // to millisecond longs through DateUtils.
                                                case 21:
                                                    if (obj.has("value")) {
                                                        String value = obj.getString("value");
                                                        if (!TextUtils.isEmpty(value)) {
                                                            item.valueLong = DateUtils.getHourInMillis(value);
                                                        }
                                                    }
                                                    break;
                                                case 22:
                                                    if (obj.has("value")) {
                                                        String value = obj.getString("value");
                                                        if (!TextUtils.isEmpty(value)) {
                                                            item.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy HH:mm", value);
                                                        }
                                                    }
                                                    break;
                                                case 20:
                                                    if (obj.has("value")) {
                                                        item.valueLong = DateUtils.dateTimeStringToLong("dd/MM/yyyy", obj.getString("value"));
                                                    }
                                                    break;
                                                default:
                                                    if (obj.has("value")) {
                                                        item.valueText = obj.getString("value");
                                                    }
                                                    break;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Errors stop the merge but not the display; fields already filled keep
                        // their values.
                        Logger.d(this.getClass().getName(), "", ex);
                    }

                    if (listCard != null && listCard.size() > 0) {
                        // A new adapter replaces any previous one each time the data is displayed.
                        adapter = new FicheAdapter(mActivity, listCard);
                        ll_fiche_value.setAdapter(adapter);

                        rl_fiche.setVisibility(View.VISIBLE);
                        ll_fiche_value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (listCard != null && listCard.size() > 0) {
                        adapter = new FicheAdapter(mActivity, listCard);
                        ll_fiche_value.setAdapter(adapter);

                        rl_fiche.setVisibility(View.VISIBLE);
                        ll_fiche_value.setVisibility(View.VISIBLE);
                    }
                }

            } else {

                rl_fiche.setVisibility(View.GONE);
                ll_fiche_value.setVisibility(View.GONE);
                txt_precisions_value.setVisibility(View.GONE);

                imgArrowObservation.setVisibility(View.VISIBLE);

                // Only an uncategorised favourite lets the user open the category chooser from
                // this row.
                rl_precisions.setOnClickListener(this);

                rl_precisions.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_empty));
            }
        } catch (Exception ex) {
            // Any failure is logged, and the content is still made visible below so the screen
            // does not stay blank.
            Logger.d(this.getClass().getName(), "", ex);
        }
        llMainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one summary line from the share level, then the people, groups and hunts the
     * favourite is shared with. Each section is prefixed by its label and joined with " - "; e.g.
     * share 1 with two known groups gives entry 1 of the share array followed by " - ", the
     * fav_groupe label and "A, B". An empty summary hides the row.
     */
    private void displayShareValue() {
        StringBuilder builder = new StringBuilder();

        String[] stringArray = mActivity.getResources().getStringArray(R.array.publication_share_display);
        String displayText = String.valueOf(publicationFavorite.share);
        // Share 0, 1 and 3 map to entries 0, 1 and 2 of publication_share_display; any other value
        // adds no label.
        if (displayText.equals("0")) {
            builder.append(stringArray[0]);
        } else if (displayText.equals("1")) {
            builder.append(stringArray[1]);
        } else if (displayText.equals("3")) {
            builder.append(stringArray[2]);
        }

        String userFav = publicationFavorite.shareUsers;
        if (!TextUtils.isEmpty(userFav)) {
            // Entries look like id_name, so "[12_abc,15_def]" yields "abc, def"; an entry with no
            // "_" is kept whole, because indexOf returns -1 and the substring starts at 0.
            String[] users = userFav.replaceAll("\\[|\\]", "").split(",");
            if (users != null && users.length > 0) {
                String temp = "";
                for (String user : users) {
                    if (!TextUtils.isEmpty(user)) {
                        // Keep the part after the first "_"
                        String name = user.substring(user.indexOf("_") + 1, user.length());
                        if (TextUtils.isEmpty(temp)) {
                            temp = name;
                        } else {
                            temp = temp + ", " + name;
                        }
                    }
                }

                if (!TextUtils.isEmpty(temp)) {
                    builder.append(" - " + mActivity.getString(R.string.fav_people) + " ");
                    builder.append(temp);
                }
            }
        }
        String groupFav = publicationFavorite.groups;
        if (!TextUtils.isEmpty(groupFav)) {
            String[] ids = groupFav.replaceAll("\\[|\\]", "").split(",");
            if (ids != null && ids.length > 0) {
                String temp = "";
                for (String id : ids) {
                    if (!TextUtils.isEmpty(id)) {
                        // Ids not found in GroupDB are skipped, so only names of known groups
                        // appear.
                        MesGroupItem item = groupDB.get(Integer.parseInt(id));
                        if (item != null) {
                            if (TextUtils.isEmpty(temp)) {
                                temp = item.getGroupName();
                            } else {
                                temp = temp + ", " + item.getGroupName();
                            }
                        }
                    }
                }

                if (!TextUtils.isEmpty(temp)) {
                    builder.append(" - " + mActivity.getString(R.string.fav_groupe) + " ");
                    builder.append(temp);
                }
            }
        }
        String huntFav = publicationFavorite.hunts;
        if (!TextUtils.isEmpty(huntFav)) {
            String[] ids = huntFav.replaceAll("\\[|\\]", "").split(",");
            if (ids != null && ids.length > 0) {
                String temp = "";
                for (String id : ids) {
                    if (!TextUtils.isEmpty(id)) {
                        // Same lookup for hunts, through HuntDB and the lounge name.
                        MesLounges item = huntDB.get(Integer.parseInt(id));
                        if (item != null) {
                            if (TextUtils.isEmpty(temp)) {
                                temp = item.getLoungeName();
                            } else {
                                temp = temp + ", " + item.getLoungeName();
                            }
                        }
                    }
                }

                if (!TextUtils.isEmpty(temp)) {
                    builder.append(" - " + mActivity.getString(R.string.fav_chasse) + " ");
                    builder.append(temp);
                }
            }
        }

        // An empty summary hides the whole sharing row together with its click target.
        if (!TextUtils.isEmpty(builder.toString())) {
            txt_partage_value.setText(builder.toString());
        } else {
            rl_partage.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the fields of the favourite's card. For a non-specific card these are the labels of
     * the card whose id equals cardId in the common cards JSON; for a specific card they are the
     * labels of the first card in specific_card, and cardId is ignored. An empty list comes back
     * when the file is missing or no card matches.
     */
    public ArrayList<ObservationCardDetail> getItems(boolean isSpecial, int cardId) {

        ArrayList<ObservationCardDetail> lst = new ArrayList<>();

        if (!isSpecial) {
            String json = loadCommonJsonFile("cards");
            if (!TextUtils.isEmpty(json)) {
                ArrayList<ObservationCard> cards = DataParseUtils.getCardData(json);
                for (ObservationCard item : cards) {
                    if (item.id == cardId) {
                        lst = item.labels;
                        break;
                    }
                }
            }
        } else {
            String json = loadCommonJsonFile("specific_card");
            if (!TextUtils.isEmpty(json)) {
                ArrayList<ObservationCard> specialCards = DataParseUtils.getSpecificCardData(json);
                if (specialCards != null && specialCards.size() > 0) {
                    lst = specialCards.get(0).labels;
                }
            }
        }

        return lst;
    }

    /**
     * A transaction is started on every click but committed only in the branches that open another
     * fragment; each of those adds the fragment over content_frame and puts it on the back stack
     * under its own tag.
     */
    @Override
    public void onClick(View v) {

        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                .beginTransaction();

        switch (v.getId()) {
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_cancel:
                // Shows the base class's publication alert; its result is not used here.
                showAlertPublication(from, new AlertListener() {
                    @Override
                    public void finish(boolean isValid) {

                    }
                });
                break;
            // Writes the favourite's category, card values, sharing targets and share option into
            // preferences, then opens ValidationFragment.
            case R.id.btn_enregister:
                if (!TextUtils.isEmpty(publicationFavorite.category_tree)) {
                    PreferenceUtils.saveString("obser_selected_parent", publicationFavorite.category_tree, mActivity);

                    Observation observation = new Observation();
                    observation.id = publicationFavorite.category_id;
                    observation.search = publicationFavorite.specific;
                    observation.animalId = publicationFavorite.animal;

                    // The observation JSON is built from listCard, so the values held by those
                    // field objects, including any card edits, are what get saved.
                    String json = DataParseUtils.getObservationJson(listCard, observation, publicationFavorite.specific, false);

                    if (!TextUtils.isEmpty(json)) {
                        Logger.d(this.getClass().getName(), json);
                        try {

                            // Receivers are added as an array of {"receiver": id} objects under
                            // the observation node; e.g. receivers 4 and 9 give
                            // [{"receiver":4},{"receiver":9}]. Without receivers or without an
                            // observation node the JSON is saved unchanged.
                            ArrayList<Receiver> lst = publicationFavorite.receivers;
                            if (lst != null && lst.size() > 0) {
                                JSONObject observationObject = new JSONObject(json);
                                if (observationObject.has("observation")) {
                                    JSONObject object = observationObject.getJSONObject("observation");

                                    JSONArray array = new JSONArray();
                                    for (int i = 0; i < lst.size(); i++) {
                                        Receiver receiver = lst.get(i);

                                        JSONObject obj = new JSONObject();
                                        obj.put("receiver", receiver.id);

                                        array.put(obj);
                                    }

                                    object.put("receivers", array);
                                    json = observationObject.toString();
                                }
                            }

                            PreferenceUtils.saveString("obser_value", json, mActivity);
                        } catch (Exception ex) {

                        }
                    }

                    try {
                        // Records whether the card is specific (search == 1 becomes true) together
                        // with its card_id.
                        JSONObject object = new JSONObject();
                        object.put("search", observation.search == 1 ? true : false);
                        object.put("cardid", publicationFavorite.card_id);

                        PreferenceUtils.saveString("obser_selected_card", object.toString(), mActivity);
                    } catch (Exception ex) {

                    }

                } else {
                    // Without a category, any previously stored observation selection, card and
                    // values are cleared.
                    PreferenceUtils.remove("obser_selected_parent", mActivity);
                    PreferenceUtils.remove("obser_selected_card", mActivity);
                    PreferenceUtils.remove("obser_value", mActivity);
                }
                // Only non-empty lists are written; an empty one leaves these keys as they were.
                String groups = publicationFavorite.groups;
                if (!TextUtils.isEmpty(groups)) {
                    PreferenceUtils.saveString("publication_group_ids", groups, mActivity);
                }
                String hunts = publicationFavorite.hunts;
                if (!TextUtils.isEmpty(hunts)) {
                    PreferenceUtils.saveString("publication_hunt_ids", hunts, mActivity);
                }
                // The share level is always stored, as text, whatever the category state.
                PreferenceManager.setPublicationSettingShareOption(String.valueOf(publicationFavorite.share), mActivity);

                transaction.addToBackStack("ValidationFragment");

                transaction.add(R.id.content_frame, ValidationFragment.createInstance(null, from), "ValidationFragment")
                        .commit();

                break;
            case R.id.rl_legende:
                transaction.addToBackStack("LegendeFragment");

                transaction.add(R.id.content_frame, LegendeFragment.getInstance(null, publicationFavorite, from), "LegendeFragment")
                        .commit();
                break;
            case R.id.rl_color:
                transaction.addToBackStack("ColorSelectFragment");

                transaction.add(R.id.content_frame, ColorSelectFragment.getInstance(null, publicationFavorite, from), "ColorSelectFragment")
                        .commit();
                break;
            case R.id.rl_fiche:

                // The card chooser receives the favourite, an Observation carrying its card,
                // specific flag and animal, and the current listCard.
                Observation observation = new Observation();
                observation.cardId = publicationFavorite.category_id;
                observation.cardId = publicationFavorite.card_id;
                observation.search = publicationFavorite.specific;
                observation.animalId = publicationFavorite.animal;

                transaction.addToBackStack("ChoixSpecCardsFragment");

                transaction.add(R.id.content_frame, ChoixSpecCardsFragment.getInstance(null, publicationFavorite, observation, from, publicationFavorite.specific == 1, listCard), "ChoixSpecCardsFragment")
                        .commit();
                break;
            // Reached only when displayData registered this row, that is for a favourite without a
            // category tree.
            case R.id.rl_precisions:
                transaction.addToBackStack("ChoixSpecFragment1");

                transaction.add(R.id.content_frame, ChoixSpecFragment1.getInstance(null, publicationFavorite, from), "ChoixSpecFragment1")
                        .commit();
                break;
            case R.id.rl_partage:
                transaction.addToBackStack("ChoixPartageFragment");

                transaction.add(R.id.content_frame, ChoixPartageFragment.getInstance(null, publicationFavorite, from), "ChoixPartageFragment")
                        .commit();
                break;
        }
    }
}
