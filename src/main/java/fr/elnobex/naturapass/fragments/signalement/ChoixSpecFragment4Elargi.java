/*
 * Keeps a growing list, values, filled page by page from ObservationDB.search. search(offset) sets
 * loading and starts a SearchTask. The task's result replaces the list when the offset is 0 and is
 * appended to it otherwise. Each edit of the keyword restarts at offset 0, and the scroll listener
 * asks for the next page at offset values.size() when the bottom is reached. On first use, the
 * local table is filled from the cached animals JSON. Tapping a row copies the level's
 * observation, puts the animal's id and name into the copy, and opens the card screen.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.ObservationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.apache.commons.lang.SerializationUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wider search opened from the footer of ChoixSpecFragment2 on a level whose search flag is 1: the
 * animals of the local table are searched by name, 50 at a time as the list scrolls. The chosen
 * animal is observed under the level's category, on its specific card (search mode of
 * ChoixSpecCardsFragment).
 */
public class ChoixSpecFragment4Elargi extends BaseFragment implements View.OnClickListener {

    /**
     * A result of exactly this many rows counts as a full page, which allows another request.
     */
    private static final int PAGE_SIZE = 50;

    private RelativeLayout btnBack, btnCancel;
    private EditText etSearch;
    private ExpandableHeightListView lstSpecNIV4;
    private ArrayList<Observation> values;
    private ItemAdapter adapter;

    /**
     * The level chosen on the previous screen. A serialized copy of it receives the animal, so
     * this object stays unchanged for later taps.
     */
    private Observation observation;
    private Publications publication;
    private PublicationFavorite publicationFavorite;
    private int from = NPConstants.FROM_MUR;

    /**
     * loading blocks a second page request while one runs; hasMore stays false until a full page
     * arrives.
     */
    private boolean loading = false;
    private boolean hasMore = false;

    public static ChoixSpecFragment4Elargi getInstance(Publications post, PublicationFavorite publicationFavorite, Observation observation, int from) {
        ChoixSpecFragment4Elargi frag = new ChoixSpecFragment4Elargi();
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
        if (savedInstanceState != null) {
            publication = savedInstanceState.getParcelable("post");
            observation = (Observation) savedInstanceState.getSerializable("observation");
            from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
            publicationFavorite = savedInstanceState.getParcelable("favorite");
        } else {
            publication = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
            observation = getArguments() != null ? (Observation) getArguments().getSerializable("observation") : null;
            from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR) : NPConstants.FROM_MUR;
            publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments().getParcelable("favorite") : null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("post", publication);
        outState.putSerializable("observation", observation);
        outState.putInt("from", from);
        outState.putParcelable("favorite", publicationFavorite);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.choix_spec_niv4, container, false);
        btnBack = (RelativeLayout) v.findViewById(R.id.btn_back);
        btnCancel = (RelativeLayout) v.findViewById(R.id.btn_cancel);
        etSearch = (EditText) v.findViewById(R.id.search_editext);
        lstSpecNIV4 = (ExpandableHeightListView) v.findViewById(R.id.lst_choix_spec_niv4);
        lstSpecNIV4.setExpanded(false);
        btnBack.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        values = new ArrayList<>();
        adapter = new ItemAdapter(mActivity, values);
        lstSpecNIV4.setAdapter(adapter);

        lstSpecNIV4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Observation animal = values.get(position);
                // The level's category, receivers and card, with the animal's id and name.
                Observation selected = (Observation) SerializationUtils.clone(observation);
                selected.animalId = animal.animalId;
                selected.name = animal.name;
                // Stored under obser_selected_parent as the level name, a slash, then the animal
                // name.
                PreferenceUtils.saveString("obser_selected_parent", observation.name + "/" + animal.name, mActivity);

                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.add(R.id.content_frame, ChoixSpecCardsFragment.getInstance(publication, publicationFavorite, selected, from, true, null), "ChoixSpecCardsFragment").commit();
            }
        });

        // The next page is asked for when the last row shows, as long as the previous page was full.
        lstSpecNIV4.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 50 rows, the first visible row at 42 and 8 rows visible, 42 + 8 =
                // 50 reaches the end and asks for offset 50. The totalItemCount check keeps an
                // empty list from asking.
                if (hasMore && !loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    search(values.size());
                }
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change restarts at offset 0. Tasks still running for an older keyword are
                // dropped when they finish.
                search(0);
            }
        });

        setupViews(v, true);

        // An empty keyword lists every animal.
        search(0);
        return v;
    }

    /**
     * The keyword is read now and kept in the task, so its result can be checked against the text
     * when it arrives.
     */
    private void search(int offset) {
        loading = true;
        new SearchTask(etSearch.getText().toString(), offset).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class SearchTask extends AsyncTask<Void, Void, ArrayList<Observation>> {
        private String keyword;
        private int offset;

        SearchTask(String keyword, int offset) {
            this.keyword = keyword;
            this.offset = offset;
        }

        @Override
        protected ArrayList<Observation> doInBackground(Void... params) {
            ObservationDB db = ObservationDB.getInstance();
            // The table is filled once from the cached animal list of the categories.
            if (db.getTotalRowsinTable() == 0) {
                // The cached array is wrapped as {"animals": [...]}, the form
                // DataParseUtils.getObservationFromSearch reads.
                String animals = loadCommonJsonFile("animals");
                if (!TextUtils.isEmpty(animals)) {
                    try {
                        JSONObject content = new JSONObject();
                        content.put("animals", new JSONArray(animals));
                        for (Observation animal : DataParseUtils.getObservationFromSearch(content.toString())) {
                            db.add(animal);
                        }
                    } catch (Exception e) {
                        Logger.e(getClass().getName(), "", e);
                    }
                }
            }
            return db.search(keyword, offset);
        }

        @Override
        protected void onPostExecute(ArrayList<Observation> result) {
            // Nothing is touched once the fragment is detached.
            if (!isAdded()) {
                return;
            }
            // A newer search has started since: this page is dropped.
            if (!keyword.equals(etSearch.getText().toString())) {
                return;
            }
            // The first page replaces the list; later pages are appended.
            if (offset == 0) {
                values.clear();
            }
            values.addAll(result);
            adapter.notifyDataSetChanged();
            // A short page, from 0 to 49 rows, stops paging until the keyword changes.
            hasMore = result.size() == PAGE_SIZE;
            loading = false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPress();
                break;
            case R.id.btn_cancel:
                // Cancel goes through showAlertPublication with the current origin; the listener
                // itself does nothing here.
                showAlertPublication(from, new AlertListener() {
                    @Override
                    public void finish(boolean success) {

                    }
                });
                break;
        }
    }

    /**
     * Wraps the fragment's own values list, so rows added there show after notifyDataSetChanged.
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
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.choix_spec_niv1_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Observation animal = values.get(position);
            // The shared row layout has an icon, but animal rows show only their name.
            viewHolder.ivIcon.setVisibility(View.GONE);
            viewHolder.tvTitle.setText(animal.name);

            return convertView;
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
        }
    }
}
