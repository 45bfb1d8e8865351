/*
 * Lets the user pick an observation category at the first level of a category tree, then either
 * goes one level deeper or completes the choice. When the view is created, GetTree works out which
 * tree applies to the publication's coordinates and writes it to the "new_tree" common file. Its
 * onPostExecute then starts GetObservationLocalDoInBackground, which reads that file back and
 * hands the rows to displayData. A tap on a row opens ChoixSpecFragment2, opens
 * ChoixSpecCardsFragment, or finishes the choice for a new publication, a favorite or an existing
 * publication. The fields publication, publicationFavorite and from are restored from saved state
 * or arguments, and they decide each of these branches.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own back and cancel buttons through onClick, registered in onCreateView.
 */
public class ChoixSpecFragment1 extends BaseFragment implements
        View.OnClickListener {

    /**
     * Backing list shared with observationAdapter; displayData changes it in place so the adapter
     * sees the new rows, and onItemClick indexes it by the tapped position.
     */
    private ArrayList<Observation> observations;

    private ExpandableHeightListView lstYourObservation;
    private YourObservationAdapter observationAdapter;

    private RelativeLayout btnCancel, btnBack;

    private LinearLayout llContent;

    private TextView tvFavoris;

    /**
     * Non-null when an existing publication is being edited; it selects the server update branch
     * on a leaf tap and supplies the coordinates in GetTree.
     */
    private Publications publication;

    /**
     * When set and publication is null, a leaf choice is written into this favorite instead of
     * opening PartageFragment.
     */
    private PublicationFavorite publicationFavorite;

    /**
     * Passed on to every following fragment and to showAlertPublication; falls back to FROM_MUR
     * when no value was supplied.
     */
    private int from = NPConstants.FROM_MUR;

    /**
     * Packs the keys "from", "favorite" and "post", which onCreate and onSaveInstanceState also
     * use, so the three must keep the same names; null publication or favorite is accepted.
     */
    public static ChoixSpecFragment1 getInstance(Publications poPubs,
                                                 PublicationFavorite poFavorite, int value) {
        Bundle args = new Bundle();
        args.putInt("from", value);
        args.putParcelable("favorite", poFavorite);
        args.putParcelable("post", poPubs);

        ChoixSpecFragment1 frag = new ChoixSpecFragment1();
        frag.setArguments(args);

        return frag;
    }

    /**
     * Rounded corner radius is half the image dimension, so a 60 px square image gets a 30 px
     * radius and shows as a circle; the same placeholder is used while loading, for an empty URI
     * and on failure.
     */
    private DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments, so a recreated fragment keeps the favorite object as it
        // stood when saved, including fields changed in onItemClick.
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            publicationFavorite = savedInstanceState.getParcelable("favorite");
        } else {
            publication = getArguments() != null ? (Publications) getArguments()
                    .getParcelable("post") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR)
                    : NPConstants.FROM_MUR;
            publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments()
                    .getParcelable("favorite") : null;
        }
    }

    /**
     * Writes the same keys that getInstance uses, so onCreate reads both sources the same way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("post", publication);
        outState.putInt("from", from);
        outState.putParcelable("favorite", publicationFavorite);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choix_spec_niv1, container, false);
        btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);

        tvFavoris = (TextView) view.findViewById(R.id.tv_favoris);
        llContent = (LinearLayout) view.findViewById(R.id.content);
        // Stays hidden until displayData gets a non-empty list.
        llContent.setVisibility(View.GONE);
        lstYourObservation = (ExpandableHeightListView) view
                .findViewById(R.id.lst_your_observation);
        lstYourObservation.setExpanded(true);

        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        lstYourObservation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes observations, the list the adapter displays.
                final Observation item = observations.get(position);
                // A non-empty list returned for the item's children means there is a deeper level
                // to open; otherwise the item is handled as a leaf.
                ArrayList<Observation> list = Utils.getCheckedObservation(item.childs);
                if (list != null && list.size() > 0) {
                    FragmentTransaction transaction = mActivity
                            .getSupportFragmentManager().beginTransaction();
                    // The next screen is added on top of this one and put on the back stack, so
                    // Back returns here.
                    transaction.addToBackStack(null);
                    transaction
                            .add(R.id.content_frame,
                                    ChoixSpecFragment2.getInstance(publication,
                                            publicationFavorite, item, from), "ChoixSpecFragment2").commit();
                } else {
                    // The leaf name is stored under "obser_selected_parent"; the favorite branch
                    // below reads it back as category_tree.
                    PreferenceUtils.saveString("obser_selected_parent", item.name, mActivity);
                    // A cardId other than -1 sends the choice to the card screen, which receives
                    // the same publication, favorite and from values.
                    if (item.cardId != -1) {
                        FragmentTransaction transaction = mActivity
                                .getSupportFragmentManager().beginTransaction();
                        transaction.addToBackStack(null);
                        transaction
                                .add(R.id.content_frame,
                                        ChoixSpecCardsFragment.getInstance(publication, publicationFavorite, item, from, false, null), "ChoixSpecCardsFragment").commit();
                    } else {
                        // The last argument is true only when a new publication is being made; an
                        // empty result leaves "obser_value" unchanged.
                        String content = DataParseUtils.getObservationJson(null, item, 0, publication == null);
                        if (!TextUtils.isEmpty(content)) {
                            Logger.d(getClass().getName(), content);
                            PreferenceUtils.saveString("obser_value", content, mActivity);
                        }
                        FragmentTransaction transaction = mActivity
                                .getSupportFragmentManager().beginTransaction();
                        transaction.addToBackStack(null);
                        // Three endings: a new publication with no favorite opens the sharing
                        // screen, a favorite is updated and the app returns to
                        // EditFavorisFragment, and an existing publication is sent to the server.
                        if (publication == null) {
                            if (publicationFavorite == null) {
                                transaction
                                        .add(R.id.content_frame,
                                                PartageFragment.createInstance(null, from), "PartageFragment").commit();
                            } else {
                                // The favorite gets the leaf name, specific 0, card_id -1 and the
                                // leaf id, and "fav_observation_change" is saved as true before
                                // returning by name.
                                publicationFavorite.category_tree = PreferenceUtils.getString("obser_selected_parent", "", mActivity);
                                publicationFavorite.specific = 0;
                                publicationFavorite.card_id = -1;
                                publicationFavorite.category_id = item.id;
                                PreferenceUtils.saveBoolean("fav_observation_change", true, mActivity);
                                mActivity.returnFragmentByName("EditFavorisFragment");
                            }
                        } else {
                            // The update runs on the thread pool. Whenever the task returns a
                            // publication, its observation is copied into this one, even when
                            // result is false.
                            new UpdatePublicationDoInBackground(mActivity, publication, new UpdatePublicationDoInBackground.UpdateListener() {
                                @Override
                                public void finish(boolean result, Publications pubs) {
                                    if (pubs != null) {
                                        publication.setObservation(pubs.getObservation());
                                    }
                                    if (result) {
                                        showAlertEditPublication(new AlertListener() {
                                            @Override
                                            public void finish(boolean confirm) {
                                                // Pops from the top of the stack down to and
                                                // including the index that getIndex returns for
                                                // "EditListFragment". With 5 entries count starts at
                                                // 4, and with index 2 it pops three times and leaves
                                                // 2 entries.
                                                int index = getIndex("EditListFragment");
                                                FragmentManager supportFragmentManager = mActivity.getSupportFragmentManager();
                                                int count = supportFragmentManager.getBackStackEntryCount() - 1;
                                                while (count >= index) {
                                                    supportFragmentManager.popBackStack();
                                                    count--;
                                                }
                                                ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
                                                ((NaturapassApplication) mActivity.getApplicationContext()).setmEditPublications(null);
                                                ((NaturapassApplication) mActivity.getApplicationContext()).setPublications(null);
                                            }
                                        });
                                    }
                                }
                            }, UpdatePublicationDoInBackground.TYPE_OBSERVATION)
                                    .executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            new Void[0]);
                        }
                    }
                }
            }
        });

        // Built before the adapter and the tree tasks so they are ready when rows are drawn.
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity
                        .getResources().getDimension(
                                R.dimen.choix_image_width_height) / 2))
                .showImageOnLoading(R.drawable.empty_circle_placeholder)
                .showImageForEmptyUri(R.drawable.empty_circle_placeholder)
                .showImageOnFail(R.drawable.empty_circle_placeholder)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // The adapter is bound to an empty list first; rows arrive later through displayData.
        observations = new ArrayList<Observation>();
        observationAdapter = new YourObservationAdapter(mActivity, observations);
        lstYourObservation.setAdapter(observationAdapter);
        setupViews(view, true);
        // FONT
        tvFavoris.setTypeface(helevita_bold);

        // Starts the GetTree then GetObservationLocalDoInBackground chain, and drops any card
        // selection saved earlier under "obser_selected_card".
        GetTree getTree = new GetTree();
        getTree.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        PreferenceUtils.remove("obser_selected_card", mActivity);
        return view;
    }

    /**
     * Replaces the rows in place. A null or empty list only hides the content and leaves any
     * earlier rows in the adapter.
     */
    public void displayData(ArrayList<Observation> list) {
        if (list != null && list.size() > 0) {
            llContent.setVisibility(View.VISIBLE);
            observations.clear();
            observations.addAll(list);
            observationAdapter.notifyDataSetChanged();
        } else {
            llContent.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the "new_tree" file prepared by GetTree. When that file is empty it loads the bundled
     * category resource instead, parses and saves it, then uses the "default" array from the
     * "tree" file.
     */
    private class GetObservationLocalDoInBackground extends
            AsyncTask<Void, Void, ArrayList<Observation>> {

        /**
         * Stays null when no source yields data or an exception occurs, and is then passed as null
         * to getCheckedObservation.
         */
        private ArrayList<Observation> tmp;

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<Observation> doInBackground(Void... params) {
            String cachedTree = "";
            cachedTree = loadCommonJsonFile("new_tree");
            if (!TextUtils.isEmpty(cachedTree)) {
                tmp = DataParseUtils
                        .getAllObservation(cachedTree);
            } else {
                try {
                    // Fallback path: the raw resource goes through parserAndSaveObservation, and
                    // the "tree" file is then read back for its "default" entry.
                    String tree = Utils.loadJsonFromResource(mActivity, R.raw.category_pro);
                    if (!TextUtils.isEmpty(tree)) {
                        DataParseUtils.parserAndSaveObservation(tree, mActivity);
                        tree = loadCommonJsonFile("tree");
                        JSONObject obj = new JSONObject(tree);
                        if (obj.has("default")) {
                            JSONArray objs = obj.getJSONArray("default");
                            tmp = DataParseUtils.getAllObservation(objs.toString());
                        }
                    }
                } catch (Exception ex) {
                    // Any parse or read failure leaves tmp null, so the list stays hidden.
                    ex.printStackTrace();
                }

            }
            return Utils.getCheckedObservation(tmp);
        }

        @Override
        protected void onPostExecute(ArrayList<Observation> result) {
            // Views and the dialog are touched only while the fragment is still attached.
            if (isAdded()) {
                showProgressDialog(false);
                // An empty result skips displayData, so the content hidden in onCreateView stays
                // hidden.
                if (result != null && result.size() > 0) {
                    displayData(result);
                }
            }
            super.onPostExecute(result);
        }

    }


    /**
     * Shows only each observation's name. The resource id -1 is passed because getView inflates
     * its own row layout.
     */
    public class YourObservationAdapter extends ArrayAdapter<Observation> {

        private final Context context;
        private final ArrayList<Observation> values;

        public YourObservationAdapter(Context context,
                                      ArrayList<Observation> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated and tagged with a holder; recycled rows reuse the tagged
            // holder.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.choix_spec_niv1_row,
                        parent, false);
                holder = new ViewHolder();

                holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Observation item = values.get(position);
            // The icon is hidden on every row, recycled or new.
            holder.ivIcon.setVisibility(View.GONE);
            holder.tvTitle.setText(item.name);

            return convertView;
        }

        class ViewHolder {

            ImageView ivIcon;
            TextView tvTitle;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_cancel:
                // Cancel delegates to showAlertPublication with the current origin, and the
                // listener ignores the answer.
                showAlertPublication(from, new AlertListener() {
                    @Override
                    public void finish(boolean confirm) {
                    }
                });
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar and the wall toolbar are restored on each resume, since other screens may
        // change them.
        mActivity.getSupportActionBar().show();
        setToolbarBackgroundTitle(R.drawable.mur_toobar_bg, R.string.mur);
    }

    /**
     * Decides which category tree fits the location and always tries to leave it in "new_tree" for
     * the next task.
     */
    class GetTree extends AsyncTask<Void, Void, Void> {

        private WebResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(true);
            // A fresh response object keeps the field non-null even when no request is made.
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String model = "";
            // Stays true until a server-chosen tree is written to "new_tree"; true sends the code
            // to the download and default fallbacks.
            boolean local = true;

            if (ConnectivityUtils.isConnected(mActivity)) {
                try {
                    String url = "";
                    // Coordinates come from the publication being edited, otherwise from the one
                    // held by the application; if that one is null the exception is caught below
                    // and local stays true.
                    if (publication != null) {
                        url = "v2/categories/geolocated?lat=" + publication.getLati() + "&lng=" + publication.getLongi();
                    } else {
                        Publications pub = ((NaturapassApplication) mActivity.getApplicationContext()).getPublications();
                        url = "v2/categories/geolocated?lat=" + pub.getLati() + "&lng=" + pub.getLongi();
                    }
                    response = BaseWebService.getInstance(15).get(url);
                    // Two reply shapes: with "model", the tree for that model is taken from the
                    // cached "tree" file; without it, a "tree" array in the reply is used
                    // directly.
                    if (response.code == 200 && !TextUtils.isEmpty(response.content)) {
                        JSONObject obj = new JSONObject(response.content);
                        if (obj.has("model")) {
                            model = obj.getString("model");

                            // If the cached "tree" has no entry for the model, local stays true
                            // while model is now set, which lets the download step below run.
                            String tree = loadCommonJsonFile("tree");

                            JSONObject objTree = new JSONObject(tree);

                            if (objTree.has(model)) {
                                JSONArray category = objTree.getJSONArray(model);
                                if (category != null && category.length() > 0) {
                                    writeCommonJsonfile("new_tree", category.toString());
                                    local = false;
                                }
                            }


                        } else {
                            if (obj.has("tree")) {
                                JSONArray category = obj.getJSONArray("tree");
                                if (category != null && category.length() > 0) {
                                    writeCommonJsonfile("new_tree", category.toString());
                                    local = false;
                                }
                            }
                        }

                    }
                } catch (Exception ex) {
                    // Any network, JSON or cache failure falls back to the local path, and model
                    // keeps the value it reached.
                    Logger.e(getClass().getName(), "", ex);
                    local = true;
                }

            }
            // No tree for the model in the cache: fetch it, otherwise fall back to the default tree
            if (local) {
                // Runs only when a model name is known and the device is still connected. For a
                // model missing from the cache, the downloaded array goes into "new_tree" and is
                // also merged into "tree", so the next lookup finds it in the cache.
                if (!TextUtils.isEmpty(model) && ConnectivityUtils.isConnected(mActivity)) {
                    String url = "v2/categories/tocachesystem/withoutanimals?receivername=" + model;
                    try {
                        response = BaseWebService.getInstance(15).get(url);
                        if (response.code == 200) {
                            JSONObject obj = new JSONObject(response.content);
                            if (obj.has("tree")) {
                                // Only an object-shaped "tree" keyed by model name is used; any
                                // other shape leaves local true.
                                if (obj.get("tree") instanceof JSONObject) {
                                    JSONObject element = obj.getJSONObject("tree");
                                    if (element.has(model)) {
                                        JSONArray category = element.getJSONArray(model);
                                        if (category != null && category.length() > 0) {
                                            writeCommonJsonfile("new_tree", category.toString());
                                            String tree = loadCommonJsonFile("tree");
                                            JSONObject objTree = new JSONObject(tree);
                                            objTree.put(model, category);
                                            writeCommonJsonfile("tree", objTree.toString());
                                            local = false;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // Last resort is the cached "default" array; if "tree" has no such key, "new_tree"
                // keeps whatever it held before.
                if (local) {
                    String tree = loadCommonJsonFile("tree");
                    try {
                        JSONObject objTree = new JSONObject(tree);
                        if (objTree.has("default")) {
                            JSONArray category = objTree.getJSONArray("default");
                            writeCommonJsonfile("new_tree", category.toString());
                        }
                    } catch (Exception e) {
                        Logger.e(getClass().getName(), "", e);
                    }
                }

            }
            return null;
        }

        /**
         * Chains the reading task. The progress dialog shown here is closed in that task's
         * onPostExecute.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            GetObservationLocalDoInBackground getObservationLocalDoInBackground = new GetObservationLocalDoInBackground();
            getObservationLocalDoInBackground.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

}
