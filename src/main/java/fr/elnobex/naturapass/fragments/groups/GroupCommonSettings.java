/*
 * Shows the groups stored locally in GroupDB and opens the notification settings of the one
 * tapped. onCreateView copies the database rows into groupList, which also backs GroupsAdapter, so
 * a tapped position maps straight to a group. The header-bar tab callbacks first pop this screen
 * with onBackPress; for the all-groups and invitation tabs they then add the matching list
 * fragment on top.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;

import java.util.ArrayList;

/**
 * Settings tab of the group lists: the user's groups, each opening its notification settings.
 */
public class GroupCommonSettings extends BaseFragment {

    /**
     * Also the adapter's backing list; it is cleared and refilled on each view creation, so
     * recreating the view does not duplicate groups.
     */
    private ArrayList<MesGroupItem> groupList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_common_settings_layout, container, false);
        TextView etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
        TextView no_data_tv = (TextView) view.findViewById(R.id.no_data_tv);
        ListView listView = (ListView) view.findViewById(R.id.listView);

        groupList.clear();
        // Read from the local database only, with no network request; an empty result shows
        // no_data_tv.
        groupList.addAll(GroupDB.getInstance().get());
        no_data_tv.setVisibility(groupList.size() == 0 ? View.VISIBLE : View.GONE);

        listView.setAdapter(new GroupsAdapter(mActivity));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                showNotification(groupList.get(position));
            }
        });

        setupViews(view, true);
        etape_title_tv.setTypeface(helevita_bold);

        handleGroupHeaderBar(view);
        setActiveGroupBar(4);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(101);
        setToolbarDrawableTitle(R.drawable.group_bg_title, R.string.group);
        showGroupRequestCount(PreferenceUtils.getInt("GROUP_NOTIFY_COUNT", 0, mActivity), false);
    }

    private void showNotification(MesGroupItem group) {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", group.getGroupID());
        bundle.putString("from", "GroupCommonSettings");
        bundle.putParcelable("groupObject", group);
        // The notification screen gets isAdmin derived from the stored subscriber access,
        // alongside the group itself.
        bundle.putBoolean("isAdmin", group.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
        GroupNotificationFragment fragment = new GroupNotificationFragment();
        fragment.setArguments(bundle);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fragment, "GroupNotificationFragment");
        // Added over this list and pushed on the back stack, so Back returns here.
        ft.addToBackStack(null);
        ft.commit();
    }

    // ---------- Tabs of the group lists: this screen lies over my groups

    @Override
    protected void showMyGroup() {
        // Popping this screen is enough to reveal that tab; nothing new is added.
        onBackPress();
    }

    @Override
    protected void showAllGroup() {
        openListTab(new TousLesGroupFragment(), "TousLesGroupFragment");
    }

    @Override
    protected void showInviteScreen() {
        openListTab(new GroupAcceptInviteFragment(), "GroupAcceptInviteFragment");
    }

    private void openListTab(Fragment fragment, String tag) {
        // This screen is popped first, so the new tab takes its place instead of stacking above
        // it.
        onBackPress();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fragment, tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    private class GroupsAdapter extends ArrayAdapter<MesGroupItem> {

        GroupsAdapter(Context context) {
            super(context, R.layout.group_common_settings_item, groupList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.group_common_settings_item, parent, false);
                // Fonts are applied once per inflated row; the name's bold face is set again below
                // for every bind.
                overrideFonts(convertView, roboto_regular);
            }
            // getItem reads groupList, since the adapter was built on that list.
            MesGroupItem group = getItem(position);
            TextView name_tv = (TextView) convertView.findViewById(R.id.name_tv);
            name_tv.setText(group.getGroupName());
            name_tv.setTypeface(roboto_bold);
            ((TextView) convertView.findViewById(R.id.desc_tv)).setText(group.getDesc());
            return convertView;
        }
    }
}
