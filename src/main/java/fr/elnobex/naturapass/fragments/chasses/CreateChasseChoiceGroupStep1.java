/*
 * Lists the user's groups from the local GroupDB cache and, when one is tapped, adds
 * CreateChasseChoiceGroupStep2 over this screen with the agenda id, the tapped group's id and the
 * normalized caller name. onCreateView reads the arguments before it sets the click listener, so
 * loungeID and from are set by the time a tap uses them. The adapter wraps groupList itself, so
 * the list is filled before setAdapter and a row position indexes it directly. No server call is
 * made on this screen.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.graphics.Bitmap;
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.database.GroupDB;

import java.util.ArrayList;

/**
 * First step of importing a group's geolocated publications into an agenda ("chasseID"): the user
 * picks one of their groups; step 2 picks the kinds of publications. From the agenda's editor
 * ("from" given as a number) the import returns there.
 */
public class CreateChasseChoiceGroupStep1 extends CreateChasseBaseFragment {

    /**
     * Backing list shared with GroupsAdapter and read by position in the click listener; filled
     * from GroupDB in onCreateView.
     */
    private ArrayList<MesGroupItem> groupList = new ArrayList<>();
    /**
     * Caller name passed on to step 2: "EditChasseMainFragment" when the "from" argument is an
     * Integer, otherwise the String argument as given, and null when it is absent.
     */
    private String from;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_chasse_choice_group_step1, container, false);
        TextView etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
        TextView no_data_tv = (TextView) view.findViewById(R.id.no_data_tv);
        ListView listView = (ListView) view.findViewById(R.id.listView);

        if (getArguments() != null) {
            // Defaults to 0 when absent; the header below gets loungeID > 0 as its flag.
            loungeID = getArguments().getInt("chasseID", 0);
            Object caller = getArguments().get("from");
            // The agenda's editor is the caller that gives its origin as a number
            from = caller instanceof Integer ? "EditChasseMainFragment" : (String) caller;
        }

        // Groups come from the local database, not the server; an empty result shows the no-data
        // text instead of rows.
        groupList.addAll(GroupDB.getInstance().get());
        no_data_tv.setVisibility(groupList.size() == 0 ? View.VISIBLE : View.GONE);
        listView.setAdapter(new GroupsAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                // The next step is added over this one and put on the back stack, so Back returns
                // to the group list.
                ft.add(R.id.content_frame, CreateChasseChoiceGroupStep2.getInstance(loungeID, groupList.get(position).getGroupID(), from),
                        "CreateChasseChoiceGroupStep2");
                ft.addToBackStack(null);
                ft.commit();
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
            // The adapter wraps groupList itself, so its rows match the entries the click listener
            // indexes.
            super(mActivity, R.layout.chasse_group_select_item, groupList);
            // One set of image options per adapter: circle placeholder while loading, for an empty
            // URI and on failure, rounded with radius 90, cached in memory and on disk.
            options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_circle_placeholder)
                    .showImageForEmptyUri(R.drawable.empty_circle_placeholder).showImageOnFail(R.drawable.empty_circle_placeholder)
                    .displayer(new RoundedBitmapDisplayer(90)).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                    .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.chasse_group_select_item, parent, false);
                // Fonts are set only when a row is inflated; recycled rows keep them.
                setupViews(convertView, true);
            }
            MesGroupItem group = getItem(position);
            TextView name_tv = (TextView) convertView.findViewById(R.id.name_tv);
            name_tv.setText(group.getGroupName());
            name_tv.setTypeface(roboto_bold);
            ((TextView) convertView.findViewById(R.id.desc_tv)).setText(TextUtils.isEmpty(group.getDesc()) ? "" : group.getDesc());
            // The check box of the shared row layout is hidden: here a tap picks one group and
            // moves on rather than toggling a selection.
            convertView.findViewById(R.id.check_box).setVisibility(View.GONE);
            // The text "null" counts as no photo, so no image load is started for it.
            if (!TextUtils.isEmpty(group.getPhoto()) && !group.getPhoto().equals("null"))
                imageLoader.displayImage(group.getPhoto(), (ImageView) convertView.findViewById(R.id.profile_image), options);
            return convertView;
        }
    }
}
