/*
 * Lets the user tick several of their groups from the local GroupDB cache and posts the chosen ids
 * to the agenda's groups endpoint. The selection is held as group ids in selectedGroups: the click
 * listener toggles it, the adapter reads it for each check box, and the task sends it. The
 * continue button's selected state mirrors whether any id is held and gates the request. After a
 * 200 the lounge-created flag is set for the agenda lists, then the screen either goes back to the
 * editor or shows the success screen.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puts an agenda ("chasseID") in the agenda of some of the user's groups, picked in a list. In the
 * creation it ends on the success screen; from the agenda's editor ("from" given as a number) it
 * returns there.
 */
public class CreateChasseSelectGroupAgendaStep2 extends CreateChasseBaseFragment {

    /**
     * Wrapped directly by GroupsAdapter; positions in the click listener index it.
     */
    private ArrayList<MesGroupItem> groupList = new ArrayList<>();
    /**
     * Ids of the ticked groups, without duplicates: a tap removes an id already present and adds
     * it otherwise.
     */
    private ArrayList<Integer> selectedGroups = new ArrayList<>();
    private RelativeLayout btn_suivant;
    /**
     * True only when the "from" argument is an Integer; decides the button label and where the
     * flow ends.
     */
    private boolean isFromEdit = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_chasse_select_group_agenda_step2, container, false);
        TextView etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
        TextView continue_tv = (TextView) view.findViewById(R.id.continue_tv);
        TextView no_data_tv = (TextView) view.findViewById(R.id.no_data_tv);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        btn_suivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);

        if (getArguments() != null) {
            loungeID = getArguments().getInt("chasseID", 0);
            // The agenda's editor is the caller that gives its origin as a number
            isFromEdit = getArguments().get("from") instanceof Integer;
        }
        if (isFromEdit)
            continue_tv.setText(R.string.valider);

        groupList.addAll(GroupDB.getInstance().get());
        no_data_tv.setVisibility(groupList.size() == 0 ? View.VISIBLE : View.GONE);
        final GroupsAdapter adapter = new GroupsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Kept as an Integer so that remove below resolves to remove(Object) and deletes
                // the id, not the element at index groupId; e.g. id 12 in a two-item list would
                // otherwise be out of range.
                Integer groupId = groupList.get(position).getGroupID();
                if (selectedGroups.contains(groupId))
                    selectedGroups.remove(groupId);
                else
                    selectedGroups.add(groupId);
                // Redraws the rows so each check box picks up the new selection in getView.
                adapter.notifyDataSetChanged();
                // The button is enabled exactly while at least one group is ticked.
                btn_suivant.setSelected(selectedGroups.size() > 0);
            }
        });

        btn_suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled state: nothing is sent with an empty selection.
                if (!btn_suivant.isSelected())
                    return;
                if (ConnectivityUtils.isConnected(mActivity))
                    new AddToGroupsDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    showToast(R.string.no_internet);
            }
        });

        handleHeaderBotton(view, loungeID > 0);
        setupViews(view, true);
        etape_title_tv.setTypeface(helevita_bold);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
    }

    private class GroupsAdapter extends ArrayAdapter<MesGroupItem> {
        private DisplayImageOptions options;

        GroupsAdapter() {
            super(mActivity, R.layout.chasse_group_select_item, groupList);
            options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder)
                    .showImageForEmptyUri(R.drawable.empty_circle_placeholder).showImageOnFail(R.drawable.empty_circle_placeholder)
                    .displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                    .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.chasse_group_select_item, parent, false);
                setupViews(convertView, true);
            }
            MesGroupItem group = getItem(position);
            TextView name_tv = (TextView) convertView.findViewById(R.id.name_tv);
            name_tv.setText(group.getGroupName());
            name_tv.setTypeface(roboto_bold);
            ((TextView) convertView.findViewById(R.id.desc_tv)).setText(TextUtils.isEmpty(group.getDesc()) ? "" : group.getDesc());
            // The tick is recomputed from selectedGroups on every bind, so a recycled row shows
            // the state of the group it now holds.
            convertView.findViewById(R.id.check_box).setSelected(selectedGroups.contains(group.getGroupID()));
            if (!TextUtils.isEmpty(group.getPhoto()) && !group.getPhoto().equals("null"))
                imageLoader.displayImage(group.getPhoto(), (ImageView) convertView.findViewById(R.id.profile_image), options);
            return convertView;
        }
    }

    private class AddToGroupsDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Preset failure code, so an exception before the post leaves onPostExecute on the
            // failure path.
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
                JSONArray groups = new JSONArray();
                for (Integer groupId : selectedGroups)
                    groups.put(groupId);
                // Body example: ticking groups 3 and then 9 sends {"groups":[3,9]}, in tick order.
                response = BaseWebService.getInstance().post("v2/hunts/" + loungeID + "/groups", new JSONObject().put("groups", groups).toString());
                switch (response.code) {
                    case 200:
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
                    // Unlike step 3, every other code, 1000 included, shows the response content
                    // as a message.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded())
                return;
            showProgressDialog(false);
            if (response.code != 200)
                return;
            // Flag read by MesChasseFragment.onResume, which clears it and reloads its list.
            PreferenceManager.setLoungeCreated(true, mActivity);
            // The edit flow only goes back; the creation flow continues to the success screen.
            if (isFromEdit) {
                onBackPress();
            } else {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.add(R.id.content_frame, new CreateChasseSuccess(), "CreateChasseSuccess");
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }
}
