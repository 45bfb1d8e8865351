/*
 * Runs a search for the deceased by place through two linked auto-complete fields. Three or more
 * characters in the commune field query communes. Picking one stores its id and clears the
 * cemetery field, whose watcher then queries that commune's cemeteries. Picking a cemetery stores
 * its id and name and selects the search button. Typing in the cemetery field clears its id and
 * deselects the button, while typing in the commune field clears only the commune id. The search
 * click opens the result screen on top of this one for the picked cemetery.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * First screen of the deceased search: the commune, then one of its cemeteries, are picked from
 * the server's suggestions. "Rechercher" opens SearchDefuntResultFragment on that cemetery, where
 * the name is typed.
 */
public class SearchDefuntOptionsFragment extends SearchDefuntBaseFragment {

    private View rootView;
    private PlaceAutoCompleteTextView commune_etxt, cemetery_etxt;
    private RelativeLayout btnSearch;
    /**
     * Id of the commune picked from the suggestions; empty while the commune text is typed, which
     * stops cemetery searches.
     */
    private String communeId = "";
    private String cemeteryId = "";
    /**
     * Taken from the suggestion's "description", the text shown in its row, and passed to the
     * result screen with the id.
     */
    private String cemeteryName = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.search_defunt_option_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        commune_etxt = (PlaceAutoCompleteTextView) rootView.findViewById(R.id.commune_etxt);
        cemetery_etxt = (PlaceAutoCompleteTextView) rootView.findViewById(R.id.cemetery_etxt);
        btnSearch = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);

        // The drop-down may open from the first character; the commune request itself waits for
        // three characters in the watcher below.
        commune_etxt.setThreshold(1);
        cemetery_etxt.setThreshold(1);

        commune_etxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skipped while a picked suggestion is written into the field, so the id set by
                // the item click is not cleared and no new search starts.
                if (commune_etxt.isPerformingCompletion()) {
                    return;
                }
                // The cemetery id is kept here, so a cemetery picked earlier stays usable after
                // the commune text is edited.
                communeId = "";
                // Example: "Par" sends a query and "Pa" does not; offline, nothing is sent.
                if (s.toString().trim().length() >= 3 && ConnectivityUtils.isConnected(mActivity)) {
                    new SuggestionTask(commune_etxt, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString().trim());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        cemetery_etxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (cemetery_etxt.isPerformingCompletion()) {
                    return;
                }
                cemeteryId = "";
                // Deselected on every hand edit; only a picked suggestion selects it again.
                btnSearch.setSelected(false);
                // With no commune picked, no request is made and the field offers no suggestions.
                if (!TextUtils.isEmpty(communeId) && ConnectivityUtils.isConnected(mActivity)) {
                    new SuggestionTask(cemetery_etxt, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString().trim());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        commune_etxt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
                // The id is set before the clear below because the watcher that setText fires
                // reads communeId to decide whether to search; that watcher also clears the old
                // cemetery id and deselects the button.
                communeId = item.get("_id");
                // Clearing the cemetery field asks for all the cemeteries of this commune.
                cemetery_etxt.setText("");
            }
        });

        cemetery_etxt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
                // The completion has already written the name into the field, so only the id and
                // the name are kept here.
                cemeteryId = item.get("_id");
                cemeteryName = item.get("description");
                btnSearch.setSelected(true);
                hideKeyboard();
            }
        });

        // The server search needs the id of a cemetery picked from the suggestions.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a cemetery name typed without picking a suggestion leaves the id empty,
                // so only the toast is shown.
                if (TextUtils.isEmpty(cemeteryId)) {
                    showToast(R.string.search_defunt_select_cemetery);
                    return;
                }
                FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                // add rather than replace keeps this screen under the results, so back returns to
                // the fields as they were.
                fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                SearchDefuntResultFragment fragment = SearchDefuntResultFragment.getInstance(NPConstants.FROM_SEARCH_DEFUNT_BYZONE, cemeteryName, cemeteryId);
                fragmentTransaction.addToBackStack("SearchDefuntResultFragment");
                fragmentTransaction.add(R.id.content_frame, fragment, "SearchDefuntResultFragment").commit();
            }
        });

        handleHeaderBotton(rootView);
        setupViews(rootView, roboto_condensed);
    }

    /**
     * Asks the server for communes ("communes" answer) or for the cemeteries of the picked commune
     * ("cimetieres" answer), and shows them as the field's suggestions.
     */
    private class SuggestionTask extends AsyncTask<String, Void, List<HashMap<String, String>>> {
        private PlaceAutoCompleteTextView field;
        private boolean isCommune;
        private String commune;

        public SuggestionTask(PlaceAutoCompleteTextView field, boolean isCommune) {
            this.field = field;
            this.isCommune = isCommune;
            // The commune id is captured when the task is created, so a commune picked later does
            // not change a request already in flight.
            this.commune = communeId;
        }

        @Override
        protected List<HashMap<String, String>> doInBackground(String... text) {
            try {
                String query = URLEncoder.encode(text[0], "utf-8");
                String url = isCommune ? "v2/user/search/communes?q=" + query
                        : "v2/user/search/cimetieres?commune=" + commune + "&q=" + query;
                WebResponse response = BaseWebService.getInstance().get(url);
                // Any other status, an empty body or a parse error ends in null, which keeps the
                // previous suggestions.
                if (response.code == 200 && !TextUtils.isEmpty(response.content)) {
                    JSONObject object = new JSONObject(response.content);
                    return isCommune ? DataParseUtils.parseCity(object) : DataParseUtils.parseCimentery(object);
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            // Answers that arrive after leaving are dropped; otherwise the last task to finish
            // sets the suggestions.
            if (result == null || !isAdded()) {
                return;
            }
            SimpleAdapter adapter = new SimpleAdapter(mActivity, result, android.R.layout.simple_list_item_1,
                    new String[]{"description"}, new int[]{android.R.id.text1});
            field.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Only the focused field opens its list, so a late answer does not pop up in a field
            // the user has left.
            if (field.hasFocus() && result.size() > 0) {
                field.showDropDown();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hidden on leaving so the keyboard opened for the fields does not stay over the next
        // screen.
        hideKeyboard();
    }
}
