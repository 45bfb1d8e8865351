/*
 * Turns the publication being composed into a reusable favorite by letting the user choose which
 * of its parts to keep, then hands the result on as a JSON string. displayData fills the screen
 * from the publication and from stored preferences: legend, color, default share option,
 * previously chosen groups, hunts and users, and the observation card attachments. Every section
 * with data starts checked. onClick and the row listeners of the four inner adapters change the
 * shared selection flags and item states. createJSON reads those same flags and lists when the
 * user saves, so the lists must be filled by displayData first.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.ObservationCard;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.ShareUser;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for every header row and button it registers in onCreateView. Its
 * selection flags are shared with the inner adapters, which update them from row clicks.
 */
public class AjoutFavorisFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout btnBack;
    private RelativeLayout btnSuivant;

    private RelativeLayout rl_legender;
    private RelativeLayout rl_precisions;
    private RelativeLayout rl_fiche;
    private RelativeLayout rl_couleur;
    private RelativeLayout rl_partage;

    private RelativeLayout rl_fiche_main;

    private ImageView cb_legender;
    private ImageView cb_couleur;
    private ImageView cb_fiche;
    private ImageView cb_partage;

    private View vColor;

    private TextView txt_legende_value;
    private TextView txt_precisions_value;
    private TextView txt_partage_value;

    private TextView tvLine1;
    private TextView tvLegender;
    private TextView tvCouleur;
    private TextView tvPrecisions;
    private TextView tvFiche;
    private TextView tvPartage;

    /**
     * Source of the legend and color. When it is null, displayData leaves the screen through
     * onBackPress instead of filling it.
     */
    private Publications publication;

    /**
     * Tracks whether the card section is expanded; only the arrow row changes it.
     */
    private boolean isCardOpen = false;
    /**
     * Selection flags read by createJSON. isSelectedGroup, isSelectedHunt and isSelectedUser are
     * true while at least one item of that list is selected. isSelectedShare covers the
     * default-share row. isSelectedPartage is the master toggle of the whole sharing section.
     */
    private boolean isSelectedLegende = false;
    private boolean isSelectedCouleur = false;
    private boolean isSelectedFiche = false;
    private boolean isSelectedPartage = false;
    private boolean isSelectedShare = false;
    private boolean isSelectedGroup = false;
    private boolean isSelectedHunt = false;
    private boolean isSelectedUser = false;


    /**
     * These four lists are switched to expanded mode in onCreateView.
     */
    private ExpandableHeightListView ll_fiche_value;
    private ExpandableHeightListView lst_group_value;
    private ExpandableHeightListView lst_hunt_value;
    private ExpandableHeightListView lst_user_value;


    private RelativeLayout rl_arrow;
    private ImageView ic_arrow;

    private LinearLayout ll_fiche;
    private LinearLayout ll_group_value, ll_hunt_value, ll_user_value;

    /**
     * Each adapter is created only when its list has rows, so any of these can stay null; click
     * handlers check for null before calling refill.
     */
    private FicheAdapter adapter;
    private GroupAdapter gAdapter;
    private HuntAdapter hAdapter;
    private UserAdapter uAdapter;

    /**
     * groups and hunts are created empty in onCreate. users is created only when stored user ids
     * exist, so it can be null, and createJSON checks for that.
     */
    private ArrayList<MesGroupItem> groups;
    private ArrayList<MesLounges> hunts;
    private ArrayList<ShareUser> users;



    /**
     * Local stores for groups and hunts. displayData keeps only the entries whose ids appear in
     * the stored selection.
     */
    private GroupDB groupDB;
    private HuntDB huntDB;

    /**
     * Attachment rows shown in the card section. Each row's id is the index of its attachment in
     * the stored observation, which createJSON uses to decide what to keep.
     */
    private ArrayList<ObservationCardDetail> listCard;

    /**
     * Stays -1 unless displayData reads a card id from preferences. While it is -1, createJSON
     * writes no "card" key.
     */
    private int cardId = -1;

    private TextView tvShare;
    private RelativeLayout rl_group_all, rl_hunt_all, rl_user_all, sub_rl_partage, rl_share_value;
    /**
     * Where the screen was opened from; it is passed unchanged to AddFavoriteNameFragment on save.
     */
    private int from = NPConstants.FROM_MUR;
    private ImageView chk_group, chk_hunt, chk_user, chk_share;


    /**
     * Stores the publication under "post" and the origin under "from". onCreate and
     * onSaveInstanceState use the same two keys, so all three must stay in step.
     */
    public static AjoutFavorisFragment createInstance(Publications publication, int from) {
        AjoutFavorisFragment fragment = new AjoutFavorisFragment();
        Bundle args = new Bundle();
        args.putParcelable("post", publication);
        args.putInt("from", from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state takes precedence over the arguments, so a recreated fragment gets back
        // what onSaveInstanceState wrote. Missing arguments yield a null publication and the
        // FROM_MUR origin.
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
        } else {
            publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
        }

        // The database singletons and the group and hunt lists are set up once per fragment
        // instance, before onCreateView calls displayData, which appends to these lists.
        groupDB = GroupDB.getInstance();
        huntDB = HuntDB.getInstance();
        groups = new ArrayList<>();
        hunts = new ArrayList<>();

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes the same two keys that onCreate reads back.
        bundle.putParcelable("post", publication);
        bundle.putInt("from", from);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view, wires the click handlers, applies fonts, then fills the data.
        // displayData must run last because it writes into the views bound here.
        View rootView = inflater.inflate(R.layout.ajout_favoris, container, false);

        tvLine1 = (TextView) rootView.findViewById(R.id.tv_line_1);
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

        rl_fiche_main = (RelativeLayout) rootView.findViewById(R.id.rl_fiche_main);

        cb_legender = (ImageView) rootView.findViewById(R.id.chk_legende);
        cb_couleur = (ImageView) rootView.findViewById(R.id.chk_color);
        cb_fiche = (ImageView) rootView.findViewById(R.id.chk_fiche);
        cb_partage = (ImageView) rootView.findViewById(R.id.chk_partage);

        vColor = rootView.findViewById(R.id.txt_color_value);

        ll_fiche = (LinearLayout) rootView.findViewById(R.id.ll_fiche);
        ll_fiche_value = (ExpandableHeightListView) rootView.findViewById(R.id.lst_fiche_value);
        lst_group_value = (ExpandableHeightListView) rootView.findViewById(R.id.lst_group_value);
        lst_hunt_value = (ExpandableHeightListView) rootView.findViewById(R.id.lst_hunt_value);
        lst_user_value = (ExpandableHeightListView) rootView.findViewById(R.id.lst_user_value);

        // All four lists use expanded mode so they sit inside the page's own layout at full
        // length.
        ll_fiche_value.setExpanded(true);
        lst_group_value.setExpanded(true);
        lst_hunt_value.setExpanded(true);
        lst_user_value.setExpanded(true);

        ic_arrow = (ImageView) rootView.findViewById(R.id.ic_arrow);
        rl_arrow = (RelativeLayout) rootView.findViewById(R.id.arrow);

        // The down arrow matches the card section being made visible a few steps later.
        ic_arrow.setImageResource(R.drawable.fav_ic_arrow_down);

        ll_group_value = (LinearLayout) rootView.findViewById(R.id.ll_group_value);
        ll_hunt_value = (LinearLayout) rootView.findViewById(R.id.ll_hunt_value);
        ll_user_value = (LinearLayout) rootView.findViewById(R.id.ll_user_value);
        sub_rl_partage = (RelativeLayout) rootView.findViewById(R.id.sub_rl_partage);

        tvShare = (TextView) rootView.findViewById(R.id.txt_share);

        rl_group_all = (RelativeLayout) rootView.findViewById(R.id.rl_group_all);
        chk_group = (ImageView) rootView.findViewById(R.id.chk_group);

        rl_hunt_all = (RelativeLayout) rootView.findViewById(R.id.rl_hunt_all);
        chk_hunt = (ImageView) rootView.findViewById(R.id.chk_hunt);
        chk_share = (ImageView) rootView.findViewById(R.id.chk_share);
        chk_user = (ImageView) rootView.findViewById(R.id.chk_user);

        rl_user_all = (RelativeLayout) rootView.findViewById(R.id.rl_user_all);
        rl_share_value = (RelativeLayout) rootView.findViewById(R.id.rl_share_value);

        ll_fiche.setVisibility(View.VISIBLE);

        // Only the rows registered here reach onClick. The precisions and outer partage rows get
        // no click handler.
        btnBack.setOnClickListener(this);
        btnSuivant.setOnClickListener(this);

        rl_legender.setOnClickListener(this);
        rl_couleur.setOnClickListener(this);
        rl_arrow.setOnClickListener(this);
        rl_fiche.setOnClickListener(this);
        rl_group_all.setOnClickListener(this);
        rl_hunt_all.setOnClickListener(this);
        rl_user_all.setOnClickListener(this);
        rl_share_value.setOnClickListener(this);
        sub_rl_partage.setOnClickListener(this);


        setupViews(rootView, true);

        // helevita_bold is inherited from BaseFragment.
        tvLine1.setTypeface(helevita_bold);
        tvLegender.setTypeface(helevita_bold);
        tvCouleur.setTypeface(helevita_bold);
        tvPrecisions.setTypeface(helevita_bold);
        tvFiche.setTypeface(helevita_bold);
        tvPartage.setTypeface(helevita_bold);

        // listCard must exist before displayData runs. displayData appends to it, and the
        // FicheAdapter constructor iterates it.
        listCard = new ArrayList<>();
        displayData();


        return rootView;
    }

    /**
     * Pre-fills each section and marks it checked when it has data, and hides it when it does not.
     * A null publication leaves the screen. Any exception not caught by the inner card block stops
     * filling at that point and is only printed, so later sections keep their layout defaults.
     */
    public void displayData() {

        if (publication != null) {
            try {

                // With no legend the row is hidden and isSelectedLegende stays false, so
                // createJSON writes an empty legend.
                if (!TextUtils.isEmpty(publication.getLegend())) {
                    txt_legende_value.setText(publication.getLegend());
                    isSelectedLegende = true;
                    cb_legender.setSelected(isSelectedLegende);

                } else {
                    rl_legender.setVisibility(View.GONE);
                }

                // The color value is a hex string without '#', so one is prefixed before parsing.
                // A value parseColor rejects throws into the outer catch, and the sections after
                // it are then not filled.
                if (publication.getColor() != null) {
                    vColor.setBackgroundColor(Color.parseColor("#" + publication.getColor().color));
                    isSelectedCouleur = true;
                    cb_couleur.setSelected(isSelectedCouleur);
                } else {
                    rl_couleur.setVisibility(View.GONE);
                }

                // Maps the stored share option to a display label: "0" gives entry 0, "1" gives
                // entry 1 and "3" gives entry 2 of publication_share_display. For example, "3"
                // shows listUsers[2]. Any other value leaves the builder empty, which hides the
                // partage row.
                StringBuilder builderUsers = new StringBuilder();
                String[] listUsers = mActivity.getResources().getStringArray(R.array.publication_share_display);
                String shareValue = PreferenceManager.getPublicationSettingShareOption(mActivity);

                if (shareValue.equals("0")) {
                    builderUsers.append(listUsers[0]);
                } else if (shareValue.equals("1")) {
                    builderUsers.append(listUsers[1]);
                } else if (shareValue.equals("3")) {
                    builderUsers.append(listUsers[2]);
                }

                if (!TextUtils.isEmpty(builderUsers.toString())) {
                    tvShare.setText(builderUsers.toString());
                    isSelectedShare = true;
                    isSelectedPartage=true;
                    chk_share.setSelected(isSelectedShare);
                }else{

                    rl_partage.setVisibility(View.GONE);
                }


                // Groups and hunts are stored as comma-separated ids, for example "3,7". Users are
                // stored as comma-separated "id_name" pairs.
                String strGroupValue = PreferenceUtils.getString("publication_group_ids", null, mActivity);
                String strHuntValue = PreferenceUtils.getString("publication_hunt_ids", null, mActivity);
                String strUserValue = PreferenceUtils.getString("publication_person_favorite_ids", null, mActivity);

                // With no stored selection at all, the three sub-lists are hidden and their flags
                // stay false.
                if (TextUtils.isEmpty(strGroupValue) && TextUtils.isEmpty(strHuntValue) && TextUtils.isEmpty(strUserValue)) {
                    ll_group_value.setVisibility(View.GONE);
                    ll_hunt_value.setVisibility(View.GONE);
                    ll_user_value.setVisibility(View.GONE);
                } else {
                    // Intialize list
                    ArrayList<String> selectedGroups = new ArrayList<>(), selectedHunts = new ArrayList<>(), selectedUsers = new ArrayList<>();

                    if (!TextUtils.isEmpty(strGroupValue))
                        selectedGroups = new ArrayList<>(Arrays.asList(strGroupValue.split(",")));
                    if (!TextUtils.isEmpty(strHuntValue))
                        selectedHunts = new ArrayList<>(Arrays.asList(strHuntValue.split(",")));
                    if (!TextUtils.isEmpty(strUserValue))
                        selectedUsers = new ArrayList<>(Arrays.asList(strUserValue.split(",")));

                    if (selectedUsers != null && selectedUsers.size() > 0) {

                        users = new ArrayList<>();

                        // Splits each entry at its first underscore, so "42_ab_cd" gives id "42"
                        // and name "ab_cd". An entry with no underscore makes indexOf return -1,
                        // and substring then throws into the outer catch. Every parsed user starts
                        // selected.
                        for (int i = 0; i < selectedUsers.size(); i++) {
                            String strVal=selectedUsers.get(i);
                            int idpos=strVal.indexOf("_");
                            String strID=strVal.substring(0,idpos);
                            String strName=strVal.substring(idpos+1,strVal.length());
                            ShareUser share=new ShareUser();

                            share.id=strID;
                            share.name=strName;
                            share.selected=true;

                            users.add(share);
                        }

                        if (users.size() == 0) {
                            ll_user_value.setVisibility(View.GONE);
                        } else {
                            isSelectedUser = true;
                            chk_user.setSelected(isSelectedUser);
                            ll_user_value.setVisibility(View.VISIBLE);
                            uAdapter = new UserAdapter(mActivity, users);
                            lst_user_value.setAdapter(uAdapter);
                        }

                    } else {
                        ll_user_value.setVisibility(View.GONE);
                    }

                    // Keeps only local groups whose id, compared as a string, is in the stored
                    // list, and marks them selected. For example, stored "3,7" with local groups 3
                    // and 9 shows only group 3. Ids stored but absent locally are dropped
                    // silently.
                    ArrayList<MesGroupItem> listDBGroups = groupDB.get(true);

                    if (listDBGroups != null && listDBGroups.size() > 0) {
                        for (MesGroupItem group : listDBGroups) {
                            if (selectedGroups.contains(String.valueOf(group.getGroupID()))) {
                                group.setSelected(true);
                                groups.add(group);
                            }
                        }
                        if (groups.size() == 0) {
                            ll_group_value.setVisibility(View.GONE);
                        } else {
                            isSelectedGroup = true;
                            chk_group.setSelected(isSelectedGroup);
                            ll_group_value.setVisibility(View.VISIBLE);
                            gAdapter = new GroupAdapter(mActivity, groups);
                            lst_group_value.setAdapter(gAdapter);
                        }
                    } else {
                        ll_group_value.setVisibility(View.GONE);
                    }

                    // Same filtering for hunts. The connected flag serves as the hunt's selection
                    // state here and in createJSON.
                    ArrayList<MesLounges> lounges = huntDB.get();
                    if (lounges != null && lounges.size() > 0) {
                        for (MesLounges hunt : lounges) {
                            if (selectedHunts.contains(String.valueOf(hunt.getLoungeId()))) {
                                hunt.setConnected(true);
                                hunts.add(hunt);
                            }
                        }
                        if (hunts.size() == 0) {
                            ll_hunt_value.setVisibility(View.GONE);
                        } else {
                            isSelectedHunt = true;
                            chk_hunt.setSelected(isSelectedHunt);
                            ll_hunt_value.setVisibility(View.VISIBLE);
                            hAdapter = new HuntAdapter(mActivity, hunts);
                            lst_hunt_value.setAdapter(hAdapter);
                        }
                    } else {
                        ll_hunt_value.setVisibility(View.GONE);
                    }
                }

                // The master partage icon is active when any of the four sharing flags is set.
                if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare && !isSelectedUser)
                    cb_partage.setImageResource(R.drawable.check);
                else
                    cb_partage.setImageResource(R.drawable.check_active);


                // obser_value holds the observation JSON with an "observation" object.
                // obser_selected_card holds a JSON object with "cardid" and "search".
                // obser_selected_parent is the precision text shown to the user.
                String observationValue = PreferenceUtils.getString("obser_value", "", mActivity);
                String cardData = PreferenceUtils.getString("obser_selected_card", "", mActivity);
                String precise = PreferenceUtils.getString("obser_selected_parent", "", mActivity);

                // The card section is tied to the precision. With no precision, the precisions row
                // and the card rows are both hidden.
                if (!TextUtils.isEmpty(precise)) {

                    txt_precisions_value.setText(precise);

                    // The card list is hidden first and shown again only if at least one
                    // attachment row is built below.
                    ll_fiche_value.setVisibility(View.GONE);
                    rl_fiche_main.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(cardData) && !TextUtils.isEmpty(observationValue)) {

                        try {

                            JSONObject jobs = new JSONObject(cardData);
                            JSONObject jobsValue = new JSONObject(observationValue);


                            // A missing "cardid" or "search" key throws into the inner catch,
                            // which only logs. cardId then keeps its earlier value and listCard
                            // stays empty.
                            cardId = jobs.getInt("cardid");

                            // Gets the card's label definitions, either from the general cards
                            // file or from the specific card file, depending on "search".
                            ArrayList<ObservationCardDetail> listDBCard = getItems(jobs.getBoolean("search"), cardId);

                            if (listDBCard != null && listDBCard.size() > 0) {

                                JSONObject obsData = jobsValue.getJSONObject("observation");

                                if (obsData.has("attachments")) {
                                    JSONArray attachements = obsData.getJSONArray("attachments");

                                    if (attachements.length() > 0) {

                                        // For example, attachments
                                        // [{label:5,value:"x"},{label:8,value:""}] with card
                                        // labels 5 and 8 give rows (id 0, valueInt 5, checked) and
                                        // (id 1, valueInt 8, unchecked). Attachments without a
                                        // label, or whose label matches no card detail, produce no
                                        // row.
                                        for (int i = 0; i < attachements.length(); i++) {
                                            JSONObject aObj = attachements.getJSONObject(i);

                                            if (aObj.has("label")) {
                                                int id = aObj.getInt("label");

                                                for (ObservationCardDetail detail : listDBCard) {
                                                    // A match yields one ObservationCardDetail whose id
                                                    // is the attachment index i and whose valueInt is
                                                    // the label id. createJSON later matches listCard
                                                    // rows to attachments by this id.
                                                    if (detail.id == id) {
                                                        // An attachment with a label but no "value" throws
                                                        // here. The inner catch stops the scan, and rows
                                                        // added so far are kept.
                                                        String value = aObj.getString("value");


                                                        ObservationCardDetail d = new ObservationCardDetail();
                                                        d.id = i;
                                                        d.valueText = value;
                                                        d.valueInt = id;
                                                        d.name = detail.name;


                                                        // Only attachments with a non-empty value start
                                                        // checked.
                                                        if (!TextUtils.isEmpty(value))
                                                            d.isChecked = true;

                                                        listCard.add(d);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.e(getClass().getName(),"",e);
                        }

                        if (listCard != null && listCard.size() > 0) {

                            // The adapter constructor also sets the card master icon from the
                            // rows' checked states.
                            adapter = new FicheAdapter(mActivity, listCard);
                            ll_fiche_value.setAdapter(adapter);
                            ll_fiche_value.setVisibility(View.VISIBLE);
                            rl_fiche_main.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    ll_fiche_value.setVisibility(View.GONE);
                    rl_precisions.setVisibility(View.GONE);
                    rl_fiche_main.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        } else {
            // Without a publication there is nothing to turn into a favorite, so the screen
            // closes.
            onBackPress();
        }
    }

    @Override
    public void onClick(View v) {

        FragmentTransaction ft;

        switch (v.getId()) {

            case R.id.btn_back:

                onBackPress();

                break;

            case R.id.btn_enregister:

                // createJSON returns null if building the JSON fails, and that null is passed on
                // unchanged to the naming screen.
                String favString = createJSON(publication);

                Logger.d(getClass().getName(), "Favorite Saved: " + favString);

                // The naming screen is added on top of content_frame and pushed on the back stack,
                // so going back from it returns to this screen with its selections intact.
                ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.addToBackStack("AddFavoriteNameFragment");
                ft.add(R.id.content_frame, AddFavoriteNameFragment.getInstance(favString, from), "AddFavoriteNameFragment").commit();

                break;

            case R.id.rl_legende:

                // The legend and color toggles change only the checkbox and the flag that
                // createJSON reads.
                isSelectedLegende = !isSelectedLegende;
                cb_legender.setSelected(isSelectedLegende);

                break;

            case R.id.rl_color:

                isSelectedCouleur = !isSelectedCouleur;
                cb_couleur.setSelected(isSelectedCouleur);

                break;

            // Flips the card master flag and copies it to every attachment row, then redraws the
            // list. isSelectedFiche starts false even when displayData checked rows, so the first
            // tap checks every row.
            case R.id.rl_fiche:
                if (isSelectedFiche) {
                    isSelectedFiche = false;
                    cb_fiche.setImageResource(R.drawable.check);
                } else {
                    isSelectedFiche = true;
                    cb_fiche.setImageResource(R.drawable.check_active);
                }
                cb_fiche.setSelected(isSelectedFiche);

                // Rows are the same objects the adapter shows and createJSON reads, so this change
                // reaches both.
                for (ObservationCardDetail d : listCard) {
                    d.isChecked = isSelectedFiche;
                }

                if (adapter != null)
                    adapter.refill(listCard);

                break;

            // Shows or hides the card rows and swaps the arrow between down (open) and right
            // (closed).
            case R.id.arrow:

                if (isCardOpen) {
                    isCardOpen = false;
                    ll_fiche.setVisibility(View.GONE);
                    ic_arrow.setImageResource(R.drawable.fav_ic_arrow_right);
                } else {
                    isCardOpen = true;
                    ll_fiche.setVisibility(View.VISIBLE);
                    ic_arrow.setImageResource(R.drawable.fav_ic_arrow_down);
                }

                break;

            // Flips the group master flag and applies it to every group row. The master partage
            // icon is then recomputed from the hunt, group and share flags.
            case R.id.rl_group_all:
                if (isSelectedGroup) {
                    chk_group.setImageResource(R.drawable.check);
                    isSelectedGroup = false;
                } else {
                    chk_group.setImageResource(R.drawable.check_active);
                    isSelectedGroup = true;
                }

                for (MesGroupItem g : groups) {
                    g.setSelected(isSelectedGroup);
                }
                if (gAdapter != null) {
                    gAdapter.refill(groups);
                }

                if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare) {
                    cb_partage.setImageResource(R.drawable.check);
                    isSelectedPartage = false;
                } else
                    cb_partage.setImageResource(R.drawable.check_active);

                break;

            // Same toggle for hunts, using the connected flag as the hunt's selection.
            case R.id.rl_hunt_all:
                if (isSelectedHunt) {
                    chk_hunt.setImageResource(R.drawable.check);
                    isSelectedHunt = false;
                } else {
                    chk_hunt.setImageResource(R.drawable.check_active);
                    isSelectedHunt = true;
                }

                for (MesLounges ml : hunts) {
                    ml.setConnected(isSelectedHunt);
                }
                if (hAdapter != null) {
                    hAdapter.refill(hunts);
                }

                if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare) {
                    isSelectedPartage = false;
                    cb_partage.setImageResource(R.drawable.check);
                } else
                    cb_partage.setImageResource(R.drawable.check_active);

                break;

            // Toggles only the default-share row, then recomputes the master partage icon.
            case R.id.rl_share_value:  // partage
                isSelectedShare = !isSelectedShare;
                chk_share.setSelected(isSelectedShare);

                if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare)
                    cb_partage.setImageResource(R.drawable.check);
                else
                    cb_partage.setImageResource(R.drawable.check_active);

                break;
            // Master toggle for the whole sharing section. It sets the share flag to the new
            // master value and switches the group and hunt checkbox icons. The group and hunt
            // flags and items follow only when their lists are non-empty, so an empty list keeps
            // its flag false and createJSON still writes "[]". Users are not changed by this
            // toggle.
            case R.id.sub_rl_partage:

                isSelectedPartage = !isSelectedPartage;

                isSelectedShare = isSelectedPartage;
                chk_share.setSelected(isSelectedShare);

                if (isSelectedPartage) {
                    cb_partage.setImageResource(R.drawable.check_active);
                    chk_group.setImageResource(R.drawable.check_active);
                    chk_hunt.setImageResource(R.drawable.check_active);
                } else {
                    cb_partage.setImageResource(R.drawable.check);
                    chk_group.setImageResource(R.drawable.check);
                    chk_hunt.setImageResource(R.drawable.check);
                }

                if (groups != null && groups.size() > 0) {

                    isSelectedGroup = isSelectedPartage;

                    for (MesGroupItem g : groups)
                        g.setSelected(isSelectedGroup);

                    if (gAdapter != null)
                        gAdapter.refill(groups);
                }

                if (hunts != null && hunts.size() > 0) {

                    isSelectedHunt = isSelectedPartage;


                    for (MesLounges ml : hunts)
                        ml.setConnected(isSelectedHunt);

                    if (hAdapter != null)
                        hAdapter.refill(hunts);
                }
                break;
        }
    }

    /**
     * Shows one row per attachment in listCard. Each row's check state is the row object's
     * isChecked field, which createJSON reads directly.
     */
    public class FicheAdapter extends ArrayAdapter<ObservationCardDetail> {

        private ArrayList<ObservationCardDetail> values;
        private Context context;

        class ViewHolder {
            TextView content;
            View line;
            ImageView check;
        }

        /**
         * Sets cb_fiche to one of three icons: check_active when every row is checked, check when
         * none is, and check_inactive when the rows are mixed. It scans listCard, which is the
         * same list passed in as values when displayData creates the adapter.
         */
        public FicheAdapter(Context context, ArrayList<ObservationCardDetail> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;

            boolean isAllSelected = true;
            boolean isAllUnSelected = true;

            for (ObservationCardDetail d : listCard) {
                if (!d.isChecked) {
                    isAllSelected = false;
                } else {
                    isAllUnSelected = false;
                }
            }

            if (isAllSelected) {
                cb_fiche.setImageResource(R.drawable.check_active);
            } else {
                cb_fiche.setImageResource(isAllUnSelected ? R.drawable.check : R.drawable.check_inactive);
            }
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public ObservationCardDetail getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            if (position < 0 || position >= values.size()) {
                return null;
            }
            return values.get(position);
        }

        /**
         * Replaces the adapter's list with a copy holding the same row objects, so later toggles
         * on rows still reach listCard. getCount and getView read this copy.
         */
        public void refill(ArrayList<ObservationCardDetail> cardsList) {
            ArrayList<ObservationCardDetail> filledValues = new ArrayList<ObservationCardDetail>(cardsList);
            this.values = filledValues;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row and its ViewHolder when one is given, and inflates a new row
            // only otherwise.
            View rowView = convertView;
            final ViewHolder viewHolder;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.ajout_favoris_item, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.content = (TextView) rowView.findViewById(R.id.txt_card);
                viewHolder.line = rowView.findViewById(R.id.line);
                viewHolder.check = (ImageView) rowView.findViewById(R.id.chk_card);

                viewHolder.content.setTypeface(helevita_regular);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            final ObservationCardDetail card = values.get(position);
            if (card == null) {
                return rowView;
            }
            // The divider line is hidden under the last row.
            if (position == getCount() - 1) {
                viewHolder.line.setVisibility(View.GONE);
            }

            // The row text is the HTML-formatted fav_obs string filled with the label name and the
            // attachment value.
            final Spanned st = Html.fromHtml(mActivity.getString(R.string.fav_obs, card.name, card.valueText));

            viewHolder.content.setText(st);

            viewHolder.check.setSelected(card.isChecked);

            // Toggles this row, then recomputes the same three-way master icon as the constructor.
            // The master flag isSelectedFiche is not changed here.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    card.isChecked = !card.isChecked;

                    viewHolder.check.setSelected(card.isChecked);

                    boolean isAllSelected = true;
                    boolean isAllUnSelected = true;

                    for (ObservationCardDetail d : listCard) {
                        if (!d.isChecked) {
                            isAllSelected = false;
                        } else {
                            isAllUnSelected = false;
                        }
                    }

                    if (isAllSelected) {
                        cb_fiche.setImageResource(R.drawable.check_active);
                    } else {
                        cb_fiche.setImageResource(isAllUnSelected ? R.drawable.check : R.drawable.check_inactive);
                    }
                }
            });
            return rowView;
        }
    }

    /**
     * Lists the preselected groups. Row clicks toggle a group's selected state and keep
     * isSelectedGroup and the master icons in step with it.
     */
    public class GroupAdapter extends ArrayAdapter<MesGroupItem> {

        private ArrayList<MesGroupItem> values;
        private Context context;

        class ViewHolder {
            TextView content;
            View line;
            ImageView check;
        }

        public GroupAdapter(Context context, ArrayList<MesGroupItem> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        /**
         * Same copy-and-notify refill as the card adapter. The group objects are shared with the
         * groups field.
         */
        public void refill(ArrayList<MesGroupItem> cardsList) {
            ArrayList<MesGroupItem> filledValues = new ArrayList<MesGroupItem>(cardsList);
            this.values = filledValues;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final ViewHolder viewHolder;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.favoris_group_hunt_item, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.content = (TextView) rowView.findViewById(R.id.txt_card);
                viewHolder.line = rowView.findViewById(R.id.line);
                viewHolder.check = (ImageView) rowView.findViewById(R.id.chk_card);

                viewHolder.content.setTypeface(helevita_regular);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            final MesGroupItem mesGroup = values.get(position);
            if (mesGroup == null) {
                return rowView;
            }
            // The divider line is hidden under the last row.
            if (position == getCount() - 1) {
                viewHolder.line.setVisibility(View.GONE);
            }

            viewHolder.content.setText(mesGroup.getGroupName());

            viewHolder.check.setSelected(mesGroup.isSelected());

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Changes the shared MesGroupItem, so createJSON sees the new state without
                    // further copying.
                    mesGroup.setSelected(!mesGroup.isSelected());

                    viewHolder.check.setSelected(mesGroup.isSelected());

                    boolean isAllSelected = true;
                    boolean isAllUnSelected = true;

                    for (MesGroupItem d : groups) {
                        if (!d.isSelected()) {
                            isAllSelected = false;
                        } else {
                            isAllUnSelected = false;
                        }
                    }

                    // The flag is false only when every group is unselected, and true when at
                    // least one is selected.
                    if (isAllSelected) {
                        chk_group.setImageResource(R.drawable.check_active);
                        isSelectedGroup = true;
                    } else {
                        chk_group.setImageResource(isAllUnSelected ? R.drawable.check : R.drawable.check_inactive);
                        isSelectedGroup = !isAllUnSelected;

                    }

                    // Here the master partage icon also takes the user flag into account.
                    if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare && !isSelectedUser) {
                        isSelectedPartage = false;
                        cb_partage.setImageResource(R.drawable.check);
                    } else
                        cb_partage.setImageResource(R.drawable.check_active);

                }
            });
            return rowView;
        }
    }

    /**
     * Lists the preselected hunts. The connected flag is used as each hunt's selection state.
     */
    public class HuntAdapter extends ArrayAdapter<MesLounges> {

        private ArrayList<MesLounges> values;
        private Context context;

        class ViewHolder {
            TextView content;
            View line;
            ImageView check;
        }

        public HuntAdapter(Context context, ArrayList<MesLounges> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        /**
         * Copies the list but shares the MesLounges objects with the hunts field.
         */
        public void refill(ArrayList<MesLounges> cardsList) {
            ArrayList<MesLounges> filledValues = new ArrayList<MesLounges>(cardsList);
            this.values = filledValues;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final ViewHolder viewHolder;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.favoris_group_hunt_item, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.content = (TextView) rowView.findViewById(R.id.txt_card);
                viewHolder.line = rowView.findViewById(R.id.line);
                viewHolder.check = (ImageView) rowView.findViewById(R.id.chk_card);

                viewHolder.content.setTypeface(helevita_regular);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            final MesLounges mesLounges = values.get(position);
            if (mesLounges == null) {
                return rowView;
            }
            if (position == getCount() - 1) {
                viewHolder.line.setVisibility(View.GONE);
            }

            viewHolder.content.setText(mesLounges.getLoungeName());

            viewHolder.check.setSelected(mesLounges.isConnected());

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the shared hunt object, then recomputes the hunt master icon,
                    // isSelectedHunt and the master partage icon.
                    mesLounges.setConnected(!mesLounges.isConnected());

                    viewHolder.check.setSelected(mesLounges.isConnected());

                    boolean isAllSelected = true;
                    boolean isAllUnSelected = true;

                    for (MesLounges ml : hunts) {
                        if (!ml.isConnected()) {
                            isAllSelected = false;
                        } else {
                            isAllUnSelected = false;
                        }
                    }

                    // Same rule as for groups: any selected hunt sets isSelectedHunt.
                    if (isAllSelected) {
                        chk_hunt.setImageResource(R.drawable.check_active);
                        isSelectedHunt = true;
                    } else {
                        chk_hunt.setImageResource(isAllUnSelected ? R.drawable.check : R.drawable.check_inactive);
                        isSelectedHunt = !isAllUnSelected;
                    }
                    if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare && !isSelectedUser) {
                        isSelectedPartage = false;
                        cb_partage.setImageResource(R.drawable.check);
                    } else
                        cb_partage.setImageResource(R.drawable.check_active);

                }
            });
            return rowView;
        }
    }

    /**
     * Lists the users parsed from preferences. Each ShareUser's selected field is the row state.
     */
    public class UserAdapter extends ArrayAdapter<ShareUser> {

        private ArrayList<ShareUser> values;
        private Context context;

        class ViewHolder {
            TextView content;
            View line;
            ImageView check;
        }

        public UserAdapter(Context context, ArrayList<ShareUser> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        public void refill(ArrayList<ShareUser> cardsList) {
            ArrayList<ShareUser> filledValues = new ArrayList<ShareUser>(cardsList);
            this.values = filledValues;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final ViewHolder viewHolder;

            // The item is read from the fragment's users list, which is the list this adapter was
            // built with in displayData.
            final ShareUser sharedUser = users.get(position);
            if (sharedUser == null) {
                return rowView;
            }

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.favoris_group_hunt_item, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.content = (TextView) rowView.findViewById(R.id.txt_card);
                viewHolder.line = rowView.findViewById(R.id.line);
                viewHolder.check = (ImageView) rowView.findViewById(R.id.chk_card);

                viewHolder.content.setTypeface(helevita_regular);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }


            viewHolder.content.setText(sharedUser.name);

            viewHolder.check.setSelected(sharedUser.selected);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the shared ShareUser, then recomputes the user master icon,
                    // isSelectedUser and the master partage icon.
                    sharedUser.selected = !sharedUser.selected;

                    viewHolder.check.setSelected(sharedUser.selected);

                    boolean isAllSelected = true;
                    boolean isAllUnSelected = true;

                    for (ShareUser su : users) {
                        if (!su.selected) {
                            isAllSelected = false;
                        } else {
                            isAllUnSelected = false;
                        }
                    }

                    // Same rule as for groups and hunts: any selected user sets isSelectedUser.
                    if (isAllSelected) {
                        chk_user.setImageResource(R.drawable.check_active);
                        isSelectedUser = true;
                    } else {
                        chk_user.setImageResource(isAllUnSelected ? R.drawable.check : R.drawable.check_inactive);

                        isSelectedUser = !isAllUnSelected;
                    }
                    if (!isSelectedHunt && !isSelectedGroup && !isSelectedShare && !isSelectedUser) {
                        isSelectedPartage = false;
                        cb_partage.setImageResource(R.drawable.check);
                    } else
                        cb_partage.setImageResource(R.drawable.check_active);
                }
            });
            return rowView;
        }
    }

    /**
     * Returns the label definitions of the observation card. When isSpecific is false, it loads
     * the "cards" file and returns the labels of the card whose id equals cardId. When it is true,
     * it loads "specific_card" and returns the first card's labels, whatever cardId is. If nothing
     * is found, it falls back to a new empty list.
     */
    public ArrayList<ObservationCardDetail> getItems(boolean isSpecific, int cardId) {
        if (!isSpecific) {
            String cardDataString = loadCommonJsonFile("cards");
            if (!TextUtils.isEmpty(cardDataString)) {
                ArrayList<ObservationCard> listCard = DataParseUtils.getCardData(cardDataString);
                for (ObservationCard card : listCard) {
                    if (card.id == cardId) {
                        return card.labels;
                    }
                }
            }
        } else {
            String cardDataString = loadCommonJsonFile("specific_card");
            if (!TextUtils.isEmpty(cardDataString)) {
                ArrayList<ObservationCard> listSC = DataParseUtils.getSpecificCardData(cardDataString);
                if (listSC != null && listSC.size() > 0) {
                    return listSC.get(0).labels;
                }
            }
        }

        return new ArrayList<>();
    }


    /**
     * Builds {"favorite":{...}} from the checked parts of the screen. It holds a "sharing" object
     * plus color, users, groups, hunts and legend, and optionally category, specific, animal,
     * attachments and card. Any exception makes it print the stack trace and return null.
     */
    private String createJSON(Publications publication) {

        try {

            JSONObject jobs = new JSONObject();
            JSONObject _favorite = new JSONObject();
            JSONObject _sharing = new JSONObject();

            // An empty stored value or the literal text "null" is replaced by the string "[]".
            String withOuts = PreferenceManager.getWithOutID(mActivity);
            if (TextUtils.isEmpty(withOuts) || withOuts.equals("null"))
                _sharing.put("withouts", "[]");
            else
                _sharing.put("withouts", withOuts);

            String defaultShareId = PreferenceManager.getPublicationSettingShareOption(mActivity);
            // The share value is "0" when the share row is unchecked or no option is stored,
            // otherwise the stored option. For example, stored "3" with the row unchecked gives
            // "0".
            _sharing.put("share", TextUtils.isEmpty(defaultShareId) || !isSelectedShare ? "0" : defaultShareId);

            _favorite.put("sharing", _sharing);

            // Stores the color's id, not its hex value, and only while the color row is checked.
            // Otherwise it stores an empty string.
            if (publication.getColor() != null && isSelectedCouleur)
                _favorite.put("publicationcolor", String.valueOf(publication.getColor().id));
            else
                _favorite.put("publicationcolor", "");

            // Joins the ids of the selected users with commas. For example, users 4 (selected), 9
            // (not) and 12 (selected) give "4,12". The string "[]" is written when the flag is
            // off, the list is null or empty, or no user is selected.
            if (isSelectedUser) {
                if (users != null && users.size() > 0) {

                    String selectedUsers = "";

                    for (ShareUser o : users) {
                        if (o.selected) {
                            if (TextUtils.isEmpty(selectedUsers))
                                selectedUsers = String.valueOf(o.id);
                            else
                                selectedUsers += "," + o.id;
                        }
                    }

                    if (!TextUtils.isEmpty(selectedUsers))
                        _favorite.put("users", selectedUsers);
                    else
                        _favorite.put("users", "[]");
                } else
                    _favorite.put("users", "[]");
            } else
                _favorite.put("users", "[]");

            // Same joining rule for groups, using each group's id.
            if (isSelectedGroup) {
                if (groups != null && groups.size() > 0) {

                    String selectedGroups = "";

                    for (MesGroupItem o : groups) {
                        if (o.isSelected()) {
                            if (TextUtils.isEmpty(selectedGroups))
                                selectedGroups = String.valueOf(o.getGroupID());
                            else
                                selectedGroups += "," + String.valueOf(o.getGroupID());
                        }
                    }

                    if (!TextUtils.isEmpty(selectedGroups))
                        _favorite.put("groups", selectedGroups);
                    else
                        _favorite.put("groups", "[]");
                } else
                    _favorite.put("groups", "[]");
            } else
                _favorite.put("groups", "[]");

            // Same joining rule for hunts, where a hunt counts as selected when its connected flag
            // is set.
            if (isSelectedHunt) {
                if (hunts != null && hunts.size() > 0) {

                    String selectedLounges = "";

                    for (MesLounges o : hunts) {
                        if (o.isConnected()) {
                            if (TextUtils.isEmpty(selectedLounges))
                                selectedLounges = String.valueOf(o.getLoungeId());
                            else
                                selectedLounges += "," + String.valueOf(o.getLoungeId());
                        }
                    }

                    if (!TextUtils.isEmpty(selectedLounges))
                        _favorite.put("hunts", selectedLounges);
                    else
                        _favorite.put("hunts", "[]");
                } else
                    _favorite.put("hunts", "[]");
            } else
                _favorite.put("hunts", "[]");

            // The legend is written only when it exists and its row is checked; otherwise an empty
            // string is written.
            if (!TextUtils.isEmpty(publication.getLegend()) && isSelectedLegende)
                _favorite.put("legend", publication.getLegend());
            else
                _favorite.put("legend", "");


            // Reads the observation again from preferences. A value without an "observation"
            // object throws, and the method returns null.
            String observationValue = PreferenceUtils.getString("obser_value", "", mActivity);

            if (!TextUtils.isEmpty(observationValue)) {

                JSONObject jsonObservation = new JSONObject(observationValue);

                JSONObject objectObservation = jsonObservation.getJSONObject("observation");

                // Category, specific and animal are copied only when present, as integers. A
                // non-numeric value throws, and the method returns null.
                if (objectObservation.has("category"))
                    _favorite.put("category", objectObservation.getInt("category"));

                if (objectObservation.has("specific"))
                    _favorite.put("specific", objectObservation.getInt("specific"));

                if (objectObservation.has("animal"))
                    _favorite.put("animal", objectObservation.getInt("animal"));

                if (objectObservation.has("attachments")) {
                    JSONArray arrAttachments = objectObservation.getJSONArray("attachments");

                    // An empty source array writes no "attachments" key. A non-empty source with
                    // no kept entries writes an empty array.
                    if (arrAttachments.length() > 0) {
                        JSONArray arrAttachmentsNew = new JSONArray();

                        for (int i = 0; i < arrAttachments.length(); i++) {
                            JSONObject o = arrAttachments.getJSONObject(i);
                            // Entry i survives only when a checked listCard row has id i. listCard
                            // is built in displayData() from attachments whose label matches a card
                            // detail, with id set to the attachment index; unmatched attachments
                            // are always dropped.
                            boolean keep = false;
                            for (ObservationCardDetail d : listCard) {
                                if (d.id == i && d.isChecked)
                                    keep = true;
                            }
                            if (keep)
                                arrAttachmentsNew.put(o);
                        }
                        _favorite.put("attachments", arrAttachmentsNew);
                    }
                }
                // The card id is added only when displayData managed to read it.
                if (cardId != -1)
                    _favorite.put("card", cardId);
            }

            jobs.put("favorite", _favorite);


            // The compact JSON text is what the naming screen receives as the favorite's content.
            return jobs.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
