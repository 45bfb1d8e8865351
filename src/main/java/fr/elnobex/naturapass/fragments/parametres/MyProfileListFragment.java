/*
 * Builds the settings home screen: four fixed rows that each stack a settings screen, and below
 * them the user's papers read from the "paper_cache" file. The papers list draws on the papers
 * field through PaperAdapter, and loadPapers refills that same list in place, so it can only run
 * once the adapter exists. The file is refreshed in two ways. GetPapersDoInBackground writes the
 * server's array and then calls loadPapers on success. A paper saved on a stacked screen sets the
 * PARAM_PAPER_ADDED preference, and backStackListener turns that into another loadPapers when the
 * back stack next changes.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Paper;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings menu the dashboard opens, and the profile tab of the settings bar: its rows open my
 * information, my password, my cities and a new paper, followed by my papers, each opening its
 * edit screen. The papers are kept in the "paper_cache" file, refreshed from the server and by
 * ParamAddPaperFragment. Every settings screen is stacked on this one, which the others return to
 * by its name, "MyProfileListFragment".
 */
public class MyProfileListFragment extends ParamBaseFragment {

    /**
     * Title view; it gets the bold typeface after setupViews has run.
     */
    private TextView tvTitle;
    private ExpandableHeightListView lstProfile, lstPapers;
    /**
     * Labels of the four fixed rows. They are cleared before being added, so a recreated view does
     * not show them twice.
     */
    private ArrayList<String> rows = new ArrayList<String>();
    /**
     * Backing list shared with paperAdapter. It is cleared and refilled in place, never replaced,
     * so the adapter always sees the current papers.
     */
    private ArrayList<Paper> papers = new ArrayList<Paper>();
    private PaperAdapter paperAdapter;

    /** A paper saved on the screen above: the papers are read again once it is left. */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // isAdded drops a change that arrives while the fragment is detached. The flag is
            // cleared before reloading, so later back-stack changes do nothing until another paper
            // is saved.
            if (isAdded() && PreferenceUtils.getBoolean(PreferenceUtils.PARAM_PAPER_ADDED, false, mActivity)) {
                PreferenceUtils.saveBoolean(PreferenceUtils.PARAM_PAPER_ADDED, false, mActivity);
                loadPapers();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_profile_list_layout, container, false);
        // Index 5 selects the profile tab. setupMenuBar then leaves that tab without a listener,
        // which is why callParamProfile is not overridden here.
        setupMenuBar(view, 5);

        tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        lstProfile = (ExpandableHeightListView) view.findViewById(R.id.lst_profile);
        lstPapers = (ExpandableHeightListView) view.findViewById(R.id.lst_papers);
        lstProfile.setExpanded(true);
        lstPapers.setExpanded(true);

        // The positions of these rows are the cases of the click listener below
        rows.clear();
        rows.add(mActivity.getString(R.string.param_my_info));
        rows.add(mActivity.getString(R.string.param_my_password));
        rows.add(mActivity.getString(R.string.param_my_cities));
        rows.add(mActivity.getString(R.string.param_add_pager));
        lstProfile.setAdapter(new ArrayAdapter<String>(mActivity, R.layout.param_profile_row, R.id.title, rows));
        lstProfile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        addScreen(new ParamProfileFragment(), "ParamProfileFragment");
                        break;
                    case 1:
                        addScreen(new ParamUpdateMyPasswordFragment(), "ParamUpdateMyPasswordFragment");
                        break;
                    case 2:
                        addScreen(new ProfileAddCityFragment(), ProfileAddCityFragment.TAG);
                        break;
                    case 3:
                        // A null paper opens the paper screen empty, for a new paper; the papers
                        // list below passes the tapped paper instead.
                        addScreen(ParamAddPaperFragment.getInstance(null), "ParamAddPaperFragment");
                        break;
                }
            }
        });

        paperAdapter = new PaperAdapter(mActivity, papers);
        lstPapers.setAdapter(paperAdapter);
        lstPapers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes papers directly, because paperAdapter is built on that same
                // list.
                addScreen(ParamAddPaperFragment.getInstance(papers.get(position)), "ParamAddPaperFragment");
            }
        });

        setupViews(view, true);
        tvTitle.setTypeface(helevita_bold);

        // Registered here and removed in onDestroyView, so the listener lasts only as long as this
        // view.
        mActivity.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        // This call must come after paperAdapter is set, because loadPapers notifies it. The
        // cached papers show at once, and the server call, made only when online, refreshes the
        // file and then the list.
        loadPapers();
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetPapersDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view goes, so a later stack change cannot reload papers into a
        // destroyed view.
        mActivity.getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.parametres_1);
    }

    private void addScreen(Fragment fragment, String tag) {
        // The screen is added rather than replaced, so this screen stays underneath and shows
        // again when the new one is popped. The back-stack entry takes the tag as its name, so the
        // stack can be popped back to it by that name.
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /** The papers of the "paper_cache" file. */
    private void loadPapers() {
        // The list is cleared first, so a missing, empty or unreadable file leaves it empty rather
        // than stale. A parse error part way through keeps the papers read before it. For example,
        // a file holding an array of two objects gives two papers, and an empty file gives none.
        papers.clear();
        try {
            String papersString = loadJsonFile("paper_cache");
            if (!TextUtils.isEmpty(papersString)) {
                JSONArray array = new JSONArray(papersString);
                for (int i = 0; i < array.length(); i++) {
                    papers.add(DataParseUtils.parsePaperData(array.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "Exception", e);
        }
        // This runs even after an exception, so the list on screen always matches papers.
        paperAdapter.notifyDataSetChanged();
    }

    @Override
    protected void callParamPublication() {
        super.callParamPublication();
        ParamPublicationFragment fragment = new ParamPublicationFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment, "ParamPublicationFragment");
        // Unlike addScreen, this back-stack entry has no name, so it cannot be popped to by name;
        // only the fragment carries the tag.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void callParamEmail() {
        super.callParamEmail();
        addScreen(new GeneralEmailFragment(), "GeneralEmailFragment");
    }

    @Override
    protected void callParamSmartphone() {
        super.callParamSmartphone();
        addScreen(new GeneralSmartPhoneFragment(), "GeneralSmartPhoneFragment");
    }

    @Override
    protected void callParamAddress() {
        super.callParamAddress();
        addScreen(new ParamFavoriteFragment(), "ParamFavoriteFragment");
    }

    public class PaperAdapter extends ArrayAdapter<Paper> {
        private Context context;

        public PaperAdapter(Context context, ArrayList<Paper> values) {
            // No layout id is given to the parent class, because getView inflates
            // param_profile_row itself.
            super(context, -1, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only new rows are inflated. The text is set on every call, because a recycled row
            // now shows another paper.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.param_profile_row, parent, false);
            }
            Paper paper = getItem(position);
            TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
            tvTitle.setTypeface(roboto_condensed);
            // A paper whose name is empty shows its title instead.
            tvTitle.setText(TextUtils.isEmpty(paper.name) ? paper.title : paper.name);
            return convertView;
        }
    }

    /** My papers from the server ({"papers": [...]}), into the "paper_cache" file. */
    private class GetPapersDoInBackground extends AsyncTask<Void, Void, Void> {
        WebResponse response;

        @Override
        protected void onPreExecute() {
            // A fresh response is set here, so onPostExecute has one to read even if the request
            // throws.
            response = new WebResponse();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                response = BaseWebService.getInstance().get("v2/users/profiles/papers");
                switch (response.code) {
                    case 200:
                        JSONObject jsonObj = new JSONObject(response.content);
                        if (jsonObj.has("papers")) {
                            // Only the array under "papers" is cached: {"papers":[{...}]} stores
                            // [{...}]. A 200 answer without that key leaves the file as it was,
                            // and onPostExecute then reloads the old copy.
                            writeJsonfile("paper_cache", jsonObj.getJSONArray("papers").toString());
                        }
                        break;
                    case 503:
                        // On 503 the activity is finished and MaintenanceActivity opens in a new
                        // task, with the old task cleared.
                        mActivity.finish();
                        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any other code shows the server's message if it sent one, otherwise a
                        // generic request error.
                        if (!TextUtils.isEmpty(response.content))
                            showToast(response.content);
                        else
                            showToast(mActivity.getString(R.string.common_request_error));
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "Exception", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The file is read again only on 200 and only while the fragment is attached, since
            // loadPapers touches this view's adapter.
            if (isAdded() && response.code == 200) {
                loadPapers();
            }
        }
    }
}
