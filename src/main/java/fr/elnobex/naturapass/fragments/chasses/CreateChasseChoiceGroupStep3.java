/*
 * Shows the children of one Observation category as a checkable list and posts the chosen category
 * ids, with the group id, to the agenda's publications-by-groups endpoint; a returned "sqlite"
 * array updates the cached map publications. The selection lives on the Observation objects
 * (isSelected): the adapter toggles it, checkSelected reads it to enable the continue button, and
 * the request reads it to build its body. A row with children opens another instance of this
 * fragment for that child, so the screen goes down the category tree one level at a time. The
 * "tous" button sends the current category's own id instead of the ticked children. After a 200
 * the flow returns to the agenda editor or shows the success screen.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sub-categories of one category picked in CreateChasseChoiceGroupStep2, for the import of a
 * group's publications into an agenda: the chosen ones, or the whole category, are imported; a
 * sub-category with its own children opens one more level.
 */
public class CreateChasseChoiceGroupStep3 extends CreateChasseBaseFragment implements View.OnClickListener {

    /**
     * The category shown; its childs list backs the adapter and carries the isSelected flags that
     * checkSelected and the request read.
     */
    private Observation observation;
    private String from;
    /**
     * Its selected state doubles as the enabled flag: onClick ignores a tap on it while no child
     * is ticked.
     */
    private RelativeLayout btn_suivant;

    /**
     * Builds the fragment with its arguments; the adapter also calls it for a child row, passing
     * the same agenda, group and caller so the deeper level ends the same way.
     */
    public static CreateChasseChoiceGroupStep3 getInstance(Observation obs, int loungeID, int groupID, String from) {
        Bundle args = new Bundle();
        args.putSerializable("observation", obs);
        args.putInt("chasseID", loungeID);
        args.putInt("groupID", groupID);
        args.putString("from", from);
        CreateChasseChoiceGroupStep3 fragment = new CreateChasseChoiceGroupStep3();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_chasse_import_group_step2, container, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.etape_title_tv);
        TextView continueTV = (TextView) view.findViewById(R.id.continue_tv);
        LinearLayout llContent = (LinearLayout) view.findViewById(R.id.content);
        LinearLayout btnTous = (LinearLayout) view.findViewById(R.id.btn_tous);
        ExpandableHeightListView lstObservation = (ExpandableHeightListView) view.findViewById(R.id.lst_your_observation);
        btn_suivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);

        // Precondition: the arguments come from getInstance, since observation is dereferenced
        // just below.
        if (getArguments() != null) {
            observation = (Observation) getArguments().getSerializable("observation");
            loungeID = getArguments().getInt("chasseID");
            groupID = getArguments().getInt("groupID");
            from = getArguments().getString("from");
        }

        tvTitle.setText(observation.name);
        // Only the edit flow relabels the button to validate; the creation flow keeps the default
        // text.
        if ("EditChasseMainFragment".equalsIgnoreCase(from))
            continueTV.setText(R.string.valider);
        // An empty childs list hides the content section.
        llContent.setVisibility(observation.childs.size() > 0 ? View.VISIBLE : View.GONE);
        lstObservation.setAdapter(new ObservationAdapter());
        lstObservation.setExpanded(true);
        btn_suivant.setOnClickListener(this);
        btnTous.setOnClickListener(this);
        // Run once after binding so the button reflects any isSelected flags the children already
        // carry.
        checkSelected();

        setupViews(view, true);
        handleHeaderBotton(view, loungeID > 0);
        tvTitle.setTypeface(helevita_bold);
        continueTV.setTypeface(helevita_bold);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
    }

    @Override
    public void onClick(View v) {
        // A tap on the disabled continue button does nothing; "tous" goes through without any
        // ticked child.
        if (v.getId() == R.id.btn_suivant && !btn_suivant.isSelected())
            return;
        // The flag tells the task which button was used: true sends only the current category's
        // id.
        if (ConnectivityUtils.isConnected(mActivity))
            new PostDataInBackground(v.getId() == R.id.btn_tous).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            showToast(R.string.no_internet);
    }

    /**
     * Enables continue when at least one direct child is ticked; selections in deeper levels are
     * not counted here.
     */
    private void checkSelected() {
        boolean isEnable = false;
        for (Observation o : observation.childs) {
            if (o.isSelected) {
                isEnable = true;
                break;
            }
        }
        btn_suivant.setSelected(isEnable);
    }

    private class ObservationAdapter extends ArrayAdapter<Observation> {

        ObservationAdapter() {
            // Resource -1: getView inflates its own row layout, so the ArrayAdapter's default
            // inflation is not used.
            super(mActivity, -1, observation.childs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.chasse_choice_group_row, parent, false);
            final Observation obs = getItem(position);
            final ImageView ivCheckBox = (ImageView) convertView.findViewById(R.id.checkbox);
            ((TextView) convertView.findViewById(R.id.title)).setText(obs.name);
            ivCheckBox.setSelected(obs.isSelected);
            // childs may be null on a leaf, so both null and empty mean there is no deeper level.
            final boolean hasChilds = obs.childs != null && obs.childs.size() > 0;
            // INVISIBLE rather than GONE keeps the arrow's space, so rows line up with or without
            // it.
            convertView.findViewById(R.id.arrow).setVisibility(hasChilds ? View.VISIBLE : View.INVISIBLE);

            View.OnClickListener checkListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped on the model first, so the check box, checkSelected and
                    // later the request all read the same value.
                    obs.isSelected = !obs.isSelected;
                    ivCheckBox.setSelected(obs.isSelected);
                    checkSelected();
                }
            };
            // Listeners are set again on every bind because a recycled row may now show a
            // different child.
            convertView.findViewById(R.id.rl_checkbox).setOnClickListener(checkListener);
            // With children, tapping the row body opens the next level and only the check box
            // toggles; without children, the whole row toggles.
            if (hasChilds) {
                convertView.findViewById(R.id.rl_content).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        ft.addToBackStack(null);
                        // Added over this level and put on the back stack, so Back returns to this
                        // level.
                        ft.add(R.id.content_frame, getInstance(obs, loungeID, groupID, from), "CreateChasseChoiceGroupStep3").commit();
                    }
                });
            } else {
                convertView.findViewById(R.id.rl_content).setOnClickListener(checkListener);
            }
            return convertView;
        }
    }

    /** Imports the group's publications of the chosen categories, or of the whole category. */
    private class PostDataInBackground extends AsyncTask<Void, Void, Void> {
        /**
         * Preset to code 400 in onPreExecute, so a request that throws before a response arrives
         * counts as a failure in onPostExecute.
         */
        private WebResponse response;
        private boolean isEnableTous;

        PostDataInBackground(boolean isEnableTous) {
            this.isEnableTous = isEnableTous;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                // Example: with children 5 and 7 ticked the body is
                // {"groups":[groupID],"categories":[5,7]}; with "tous" it is
                // {"groups":[groupID],"categories":[observation.id]}.
                JSONArray categories = new JSONArray();
                if (isEnableTous) {
                    categories.put(observation.id);
                } else {
                    for (Observation o : observation.childs) {
                        if (o.isSelected)
                            categories.put(o.id);
                    }
                }
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("groups", new JSONArray().put(groupID));
                jsonObj.put("categories", categories);
                response = BaseWebService.getInstance().post("v2/hunts/" + loungeID + "/publications/bygroups", jsonObj.toString());
                switch (response.code) {
                    case 200:
                        JSONObject obj = new JSONObject(response.content);
                        // The "sqlite" array is optional; when present it is written to the map
                        // publications cache.
                        if (obj.has("sqlite"))
                            CommonCacheDB.getInstance().updateAllPublicationsOnMap(obj.getJSONArray("sqlite"), false);
                        break;
                    case 401:
                        // After a successful re-login the same request is sent again by recursion,
                        // and its response replaces this one.
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    // For code 1000 the response content is shown as the message.
                    case 1000:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                // Any failure, a JSON parse error included, is only logged; the response code held
                // at that point then decides what onPostExecute does.
                Logger.e(getClass().getName(), "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all UI work when the fragment is no longer attached.
            if (!isAdded())
                return;
            showProgressDialog(false);
            // On any code other than 200 the user stays on this screen, with the ticks still set
            // on the model.
            if (response.code != 200)
                return;
            // The edit flow goes back by the name the editor is registered under; the creation
            // flow shows the success screen on top.
            if ("EditChasseMainFragment".equalsIgnoreCase(from)) {
                mActivity.returnFragmentByName("EditChasseMainFragment");
            } else {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.add(R.id.content_frame, new CreateChasseSuccess(), "CreateChasseSuccess");
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }
}
