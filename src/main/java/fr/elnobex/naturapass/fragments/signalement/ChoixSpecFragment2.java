/*
 * Lets the user drill down through a tree of observation categories, listing one level's children
 * at a time and descending in place when a tapped node still has visible children. The root
 * arrives via arguments or saved state and stays untouched, while observationChild holds a deep
 * copy of the current level and `trees` holds the names along the path from the root. Tapping a
 * leaf stores the slash-joined path in preferences, then opens a cards screen, updates an existing
 * publication in the background, edits a favorite, or opens sharing. Back climbs one level by
 * searching the root for the current node's parent. Children restricted to groups the user does
 * not belong to are removed before display.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Group;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.apache.commons.lang.SerializationUtils;

public class ChoixSpecFragment2 extends BaseFragment  implements View.OnClickListener {


    private RelativeLayout btnBack,btnCancel;
    private ExpandableHeightListView lstSpecNIV2;
    /**
     * Footer row that opens the extended search for the current level; showHideSearchView shows
     * its content only when that level's search flag is 1.
     */
    private View footerView;
    /**
     * The same list instance is handed to ItemAdapter, so level changes clear and refill it in
     * place and then call notifyDataSetChanged instead of creating a new adapter.
     */
    private ArrayList<Observation> values;
    /**
     * Names from the root down to the current level. It is created in onResume, so it is null
     * until the first resume.
     */
    private ArrayList<String> trees;
    private DisplayImageOptions options;

    private ItemAdapter adapter;
    /**
     * observationParrent is the unfiltered root and is never modified here; observationChild is
     * the level on screen, always a SerializationUtils deep copy, so filtering its children never
     * alters the root.
     */
    private Observation observationParrent, observationChild;
    private Publications publication;
    private PublicationFavorite publicationFavorite;
    /**
     * Origin code forwarded unchanged to every screen opened from here; FROM_MUR is used when none
     * is supplied.
     */
    private int from = NPConstants.FROM_MUR;


    /**
     * The observation is stored as Serializable, while post and favorite are stored as Parcelable.
     * Either of the last two may be null, and noChildCase picks its path based on which ones are
     * null.
     */
    public static ChoixSpecFragment2 getInstance(Publications post, PublicationFavorite publicationFavorite, Observation observation, int from) {
        ChoixSpecFragment2 frag = new ChoixSpecFragment2();
        Bundle arg = new Bundle();
        arg.putSerializable("observation", observation);
        arg.putParcelable("post", post);
        arg.putParcelable("favorite", publicationFavorite);
        arg.putInt("from", from);
        frag.setArguments(arg);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over arguments. Only the root is saved, not the current level
        // or the path, so a recreated fragment starts again at the root.
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            observationParrent = (Observation) savedInstanceState.getSerializable("observation");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);

            publicationFavorite = savedInstanceState.getParcelable("favorite");

        } else {

            // Each read is guarded separately, so missing arguments give null objects and
            // FROM_MUR.
            publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            observationParrent = getArguments() != null ? (Observation) getArguments().getSerializable("observation") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;

            publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("post", publication);
        outState.putSerializable("observation", observationParrent);
        outState.putInt("from", from);
        outState.putParcelable("favorite", publicationFavorite);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.choix_spec_niv2, container,
                false);
        btnBack = (RelativeLayout) v.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) v.findViewById(R.id.btn_cancel);
        lstSpecNIV2 = (ExpandableHeightListView) v
                .findViewById(R.id.lst_choix_spec_niv2);
        lstSpecNIV2.setExpanded(false);
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);


        lstSpecNIV2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer was added as non-selectable, so positions reaching this listener
                // index into values.
                Observation observation = values.get(position);
                // A non-empty filtered child list means there is a deeper level to show; otherwise
                // the tapped node is treated as a leaf.
                ArrayList<Observation> _temps = getCheckedObservation(observation.childs);
                if (_temps != null && _temps.size() > 0) {
                    trees.add(observation.name);
                    // The tapped node becomes the current level. onBackPress later locates its
                    // parent in the root by this copy's id.
                    observationChild = (Observation) SerializationUtils.clone(observation);
                    showHideSearchView(observationChild.search == 1);
                    values.clear();
                    values.addAll(_temps);
                    adapter.notifyDataSetChanged();
                } else {
                    // The leaf name is appended temporarily to build the full path. For example,
                    // trees [A, B] plus leaf C gives "A/B/C", which is saved under
                    // obser_selected_parent.
                    StringBuilder parent_tree = new StringBuilder();
                    trees.add(observation.name);
                    for (int i = 0; i < trees.size(); i++) {
                        parent_tree.append(trees.get(i));
                        if(i < trees.size()-1)
                            parent_tree.append("/");
                    }
                    Logger.d(getClass().getName(), parent_tree.toString());
                    PreferenceUtils.saveString("obser_selected_parent", parent_tree.toString(), mActivity);
                    // Removing the leaf again keeps trees matching the level still on screen, so
                    // returning to this fragment and tapping another leaf builds a correct path.
                    trees.remove(trees.size() - 1);

                    noChildCase(observation);
                }
            }
        });

        // A corner radius of half the icon dimension makes square images display as circles. The
        // same placeholder is used while loading, for an empty URI and on failure.
        options = new DisplayImageOptions.Builder()
                .displayer(
                        new RoundedBitmapDisplayer((int) mActivity.getResources()
                                .getDimension(R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // The first level shown is a deep copy of the root.
        observationChild = (Observation) SerializationUtils.clone(observationParrent);

        // The footer is added before setAdapter, as older ListView versions require footers to be
        // added before an adapter is set.
        addSearchView();
        values = getCheckedObservation(observationChild.childs);
        // When the root has no visible children, no adapter is created and adapter stays null.
        if(values != null && values.size() > 0){
            adapter = new ItemAdapter(
                    mActivity, values);
            lstSpecNIV2.setAdapter(adapter);

        }
        setupViews(v, true);
        return v;
    }

    /**
     * observationChild is read when the footer is clicked, not when it is built, so the extended
     * screen receives whichever level is current at that moment.
     */
    private void addSearchView() {
        if (lstSpecNIV2 != null) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(R.layout.choix_spec_niv4_row_footer, lstSpecNIV2, false);
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);
                    // add rather than replace keeps this fragment underneath on the back stack.
                    transaction.add(R.id.content_frame, ChoixSpecFragment4Elargi.getInstance(publication, publicationFavorite, observationChild, from), "ChoixSpecFragment4Elargi").commit();
                }
            });
            lstSpecNIV2.addFooterView(footerView, null, false);
        }
    }

    /**
     * Only the inner content view is toggled; the footer row itself stays in the list.
     */
    private void showHideSearchView(boolean isShow) {
        Logger.d("showHideSearchView", ""+isShow);
        if (footerView != null) {
            if (isShow) {
                footerView.findViewById(R.id.content).setVisibility(View.VISIBLE);
            } else {
                footerView.findViewById(R.id.content).setVisibility(View.GONE);
            }
        }
    }


    /**
     * Handles a tapped leaf. A card id opens the card form; otherwise the choice is saved as JSON
     * and applied to a new post, an existing publication or a favorite.
     */
    private void noChildCase(Observation observation){
        // -1 marks a leaf without a card; any other value opens the cards screen for it.
        if (observation.cardId != -1) {
            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.add(R.id.content_frame, ChoixSpecCardsFragment.getInstance(publication, publicationFavorite, observation, from, false, null), "ChoixSpecCardsFragment").commit();
        } else {
            // The last argument is true when there is no existing publication. Empty JSON is not
            // written, leaving any earlier obser_value in place.
            String obser_jsonArray = DataParseUtils.getObservationJson(null, observation, 0, publication == null);
            if (!TextUtils.isEmpty(obser_jsonArray))
            {
                Logger.d(getClass().getName(), obser_jsonArray);
                PreferenceUtils.saveString("obser_value", obser_jsonArray, mActivity);
            }

            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);

            if(publication == null)
            {
                if(publicationFavorite == null)
                    transaction.add(R.id.content_frame, PartageFragment.createInstance(null, from), "PartageFragment").commit();
                else
                {
                    // The favorite takes the path saved by the item click. Setting specific to 0
                    // and card_id to -1 marks a leaf without a card, and the
                    // fav_observation_change flag is saved before returning to the screen tagged
                    // EditFavorisFragment.
                    publicationFavorite.category_tree = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
                    publicationFavorite.specific = 0;
                    publicationFavorite.card_id = -1;
                    publicationFavorite.category_id = observation.id;
                    PreferenceUtils.saveBoolean("fav_observation_change", true, mActivity);
                    mActivity.returnFragmentByName("EditFavorisFragment");
                }
            }
            else
            {
                // The existing publication is updated on the thread pool. Any returned observation
                // is copied back even when success is false, but the confirmation alert appears
                // only on success.
                new UpdatePublicationDoInBackground(mActivity, publication, new UpdatePublicationDoInBackground.UpdateListener() {
                    @Override
                    public void finish(boolean success, Publications publications) {
                        if(publications != null)
                        {
                            publication.setObservation(publications.getObservation());
                        }

                        if (success) {
                            showAlertEditPublication(new AlertListener() {

                                @Override
                                public void finish(boolean success) {
                                    // Pops from the top down to EditListFragment's index
                                    // inclusive. For example, a count of 6 and an index of 2 give
                                    // four popBackStack calls, after which the application-wide
                                    // edit state is cleared.
                                    int index = getIndex("EditListFragment");
                                    FragmentManager fm = mActivity.getSupportFragmentManager();
                                    int count = fm.getBackStackEntryCount();
                                    for (int fragment_index = count - 1; fragment_index >= index; fragment_index--) {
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

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(getClass().getName(),"search:"+observationChild.search);
        // The footer is re-synced with the current level each time the fragment resumes.
        showHideSearchView(observationChild.search == 1);

        // onResume runs on first display and on every later resume. The first time it seeds the
        // path with the root name; later resumes leave the path as is, since the item click drops
        // the leaf name right after storing the full path.
        if (trees == null) {
            trees = new ArrayList<String>();
            trees.add(observationParrent.name);
        } else if (trees.isEmpty()) {
            trees.add(observationParrent.name);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_cancel:
                // The cancel alert's listener does nothing, so any follow-up depends on
                // showAlertPublication itself.
                showAlertPublication(from, new AlertListener() {
                    @Override
                    public void finish(boolean success) {

                    }
                });
                break;
        }
    }

    @Override
    public void onBackPress() {
        // Returns null when the current level is the root, because the root's id never appears
        // among its own descendants as a child. In that case the fragment itself is popped.
        Observation parent = getParent(observationParrent, observationChild.id);
        if (parent != null) {
            Logger.d(getClass().getName(), "has parent");
            // The path must still hold a name to drop; an empty path falls back to the default
            // back behavior.
            if(trees.size()-1 >= 0){
                trees.remove(trees.size() - 1);
                observationChild = (Observation) SerializationUtils.clone(parent);
                showHideSearchView(observationChild.search == 1);
                values.clear();
                // The parent came from the unfiltered root, so its children are filtered again
                // before they are shown.
                ArrayList<Observation> _temps = getCheckedObservation(observationChild.childs);
                values.addAll(_temps);
                adapter.notifyDataSetChanged();
            }else{
                super.onBackPress();
            }
        } else {
            Logger.d(getClass().getName(), "dont has parent");
            super.onBackPress();
        }
    }

    /**
     * Depth-first search that returns the first node with a direct child whose id matches, or
     * null. With duplicate ids, the earliest match in pre-order wins. Every node visited must have
     * a non-null childs list.
     */
    public Observation getParent(Observation parrent, int id) {
        Observation parent_return = null;
        int leng = parrent.childs.size();
        if (leng > 0) {
            for (Observation _parention : parrent.childs) {
                if(_parention.id == id){
                    parent_return = parrent;
                    break;
                }
                parent_return = getParent(_parention, id);
                if (parent_return != null) {
                    break;
                }
            }
        }
        return parent_return;
    }



    // Removes observations restricted to groups none of which the user belongs to.
    public ArrayList<Observation> getCheckedObservation(ArrayList<Observation> values) {
        // Filters the given list in place and returns that same list; null or empty input is
        // returned unchanged. An item with no groups is kept, and an item with groups is kept only
        // if at least one group id is among the user's.
        if (values != null && values.size() > 0) {
            ArrayList<Integer> ids = DataParseUtils.getIdofMyGroup();
            // j advances only when an item is kept, because remove shifts the next item into
            // position j.
            for (int j = 0; j < values.size(); ) {
                ArrayList<Group> groups = values.get(j).listGroups;
                boolean has_group = false;
                if (groups != null && groups.size() > 0) {
                    has_group = true;
                    for (int k = 0; k < groups.size(); k++) {
                        if (ids.contains(groups.get(k).id)) {
                            has_group = false;
                            break;
                        }
                    }
                }
                if (has_group) {
                    values.remove(j);
                } else {
                    j++;
                }
            }
        }
        return values;
    }

    /**
     * Shares its backing list with the fragment, so in-place edits plus notifyDataSetChanged
     * refresh the rows. The resource id -1 is never inflated because getView builds every row
     * itself.
     */
    public class ItemAdapter extends ArrayAdapter<Observation> {
        private final Context context;
        private final ArrayList<Observation> values;


        public ItemAdapter(Context context, ArrayList<Observation> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View rowView;
            // A new row is inflated only when there is no recycled view; recycled rows reuse the
            // holder stored in their tag, which avoids repeated findViewById calls.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.choix_spec_niv1_row, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.ivIcon = (ImageView) rowView.findViewById(R.id.icon);
                viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.title);

                rowView.setTag(viewHolder);

            } else {
                rowView = convertView;
                viewHolder = (ViewHolder) rowView.getTag();
            }

            Observation observation = values.get(position);
            // The icon is always hidden, so each row shows only the observation name.
            viewHolder.ivIcon.setVisibility(View.GONE);
            viewHolder.tvTitle.setText(observation.name);

            return rowView;
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
        }
    }

}
