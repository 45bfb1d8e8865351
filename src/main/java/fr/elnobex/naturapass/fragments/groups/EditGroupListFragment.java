/*
 * Shows a list of edit options for an existing group and opens the matching sub-screen when a row
 * is tapped. getInstance stores the group in the arguments under "groupObject", and onCreate reads
 * it back into groupItem, which every click branch passes on. onCreateView sets an
 * application-wide value to 101, builds the rows from a string array and wires the click handlers.
 * onBackPress sets that value back to -1, so the two calls bracket the time this screen is shown.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.common.Logger;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Arrays;

public class EditGroupListFragment extends CreateGroupBaseFragment {

    private RelativeLayout rlTerminal;
    private TextView tvTitle;

    private ExpandableHeightListView lstSetting;
    private EditAdapter adapter;
    private ArrayList<String> data;
    private MesGroupItem groupItem;

    public static final String TAG = "EditGroupListFragment";

    public EditGroupListFragment() {
    }

    /**
     * Put the group in the arguments rather than a field so the framework keeps it when it
     * re-creates the fragment, and so onCreate finds it under the same "groupObject" key.
     */
    public static EditGroupListFragment getInstance(MesGroupItem mGroupItem) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("groupObject", mGroupItem);
        EditGroupListFragment selectedFragment = new EditGroupListFragment();
        selectedFragment.setArguments(bundle);
        return selectedFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments groupItem stays null. Rows 0 to 2 then pass null on, while rows 3 to 5
        // throw on getGroupID inside the click handler.
        groupItem = (getArguments() != null) ? (MesGroupItem) getArguments().getParcelable("groupObject") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(101);
        fromEdit = true;

        View view = inflater.inflate(R.layout.group_admin_list_fragment, container, false);

        tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);
        lstSetting = (ExpandableHeightListView) view.findViewById(R.id.lst_setting);
        rlTerminal = (RelativeLayout) view.findViewById(R.id.btn_suivant);

        lstSetting.setExpanded(false);
        rlTerminal.setSelected(true);

        // Row order in this string array must match the switch positions 0 to 5 in the click
        // handler. Reordering the array changes which screen each label opens.
        String[] strSettingArray = mActivity.getResources().getStringArray(R.array.edit_group);
        data = new ArrayList<String>(Arrays.asList(strSettingArray));
        adapter = new EditAdapter(mActivity, data);
        lstSetting.setAdapter(adapter);

        setupViews(view, true);

        tvTitle.setTypeface(helevita_bold);

        // The finish button goes through onBackPress, so it also resets the application value to
        // -1.
        rlTerminal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        lstSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    Logger.d("position", "" + position);
                    // A transaction is begun for every click. A position outside 0 to 5 matches no
                    // case, so the transaction is never committed.
                    FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                    Bundle bundle;
                    switch (position) {
                        case 0:
                            bundle = new Bundle();
                            bundle.putParcelable("groupObject", groupItem);
                            CreateGroupFragmentStep1 createGroupFragmentStep1 = new CreateGroupFragmentStep1();
                            createGroupFragmentStep1.setArguments(bundle);
                            // Uses add rather than replace, so this list stays underneath.
                            // addToBackStack lets back pop the sub-screen and return here.
                            transaction.add(R.id.content_frame, createGroupFragmentStep1, "CreateGroupFragmentStep1");
                            transaction.addToBackStack(null);
                            transaction.commit();
                            break;
                        case 1:
                            bundle = new Bundle();
                            bundle.putParcelable("groupObject", groupItem);
                            LimitationFragment limitationFragment = new LimitationFragment();
                            limitationFragment.setArguments(bundle);
                            transaction.add(R.id.content_frame, limitationFragment, "LimitationFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();
                            break;
                        case 2:

                            bundle = new Bundle();
                            bundle.putParcelable("groupObject", groupItem);
                            CreateGroupOptionTypeFragment typeFragment = new CreateGroupOptionTypeFragment();
                            typeFragment.setArguments(bundle);
                            transaction.add(R.id.content_frame, typeFragment, "CreateGroupOptionTypeFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();
                            break;
                        case 3:
                            // Invite friends to Groups
                            bundle = new Bundle();
                            // The invite screen gets only the group ID and a "from" marker, not
                            // the group object.
                            bundle.putInt("groupID", groupItem.getGroupID());
                            bundle.putString("from", "EditGroupListFragment");

                            InviteToGroupFragment inviteToGroupFragment = new InviteToGroupFragment();
                            inviteToGroupFragment.setArguments(bundle);
                            transaction.add(R.id.content_frame, inviteToGroupFragment, "InviteToGroupFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();
                            break;

                        case 4:
                            // Management of Admin
                            bundle = new Bundle();
                            bundle.putInt("groupID", groupItem.getGroupID());
                            // Cases 4 and 5 open the same fragment class with the same tag. They
                            // differ only in isShowAdmin, true here and false below.
                            bundle.putBoolean("isShowAdmin", true);
                            bundle.putParcelable("groupObject", groupItem);
                            bundle.putBoolean("isAdmin", true);
                            bundle.putString("from", "EditGroupListFragment");
                            GroupAdminBannirManagement adminFragment = new GroupAdminBannirManagement();
                            adminFragment.setArguments(bundle);
                            transaction.add(R.id.content_frame, adminFragment, "GroupAdminBannirManagement");
                            transaction.addToBackStack(null);
                            transaction.commit();
                            break;

                        case 5:
                            // Management of Banir
                            bundle = new Bundle();
                            bundle.putInt("groupID", groupItem.getGroupID());
                            bundle.putBoolean("isShowAdmin", false);
                            bundle.putParcelable("groupObject", groupItem);
                            bundle.putBoolean("isAdmin", true);
                            bundle.putString("from", "EditGroupListFragment");
                            GroupAdminBannirManagement bannirFragment = new GroupAdminBannirManagement();
                            bannirFragment.setArguments(bundle);
                            transaction.add(R.id.content_frame, bannirFragment, "GroupAdminBannirManagement");
                            transaction.addToBackStack(null);
                            transaction.commit();
                            break;
                    }
                } catch (Exception e) {
                    // Any exception from building or committing a transaction is printed, and the
                    // tap then opens nothing.
                    e.printStackTrace();
                }
            }
        });

        handleHeaderBotton(view, true);

        return view;
    }

    /**
     * Renders each option string as a text-only row from the shared values list.
     */
    public class EditAdapter extends ArrayAdapter<String> {
        private final Context context;
        private ArrayList<String> values;

        public EditAdapter(Context context, ArrayList<String> values) {
            // The resource ID -1 is never used, because getView inflates its own row layout
            // instead of relying on ArrayAdapter's default.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycling: a row is inflated and its holder built only when no reused view is
            // supplied. Otherwise the holder comes back from the tag, which saves a findViewById
            // per row.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.choix_spec_niv1_row, parent, false);

                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
                // The typeface is set only when the row is created, because a recycled row keeps
                // it.
                holder.tvTitle.setTypeface(helevita_regular);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String s = values.get(position);
            holder.tvTitle.setText(s);
            // The icon is hidden on every bind, because the shared row layout contains one that
            // these options do not use.
            holder.ivIcon.setVisibility(View.GONE);
            return convertView;
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvTitle;
        }
    }

    @Override
    public void onBackPress() {
        // The base class handles the back action first, and then the application value is set back
        // to -1.
        super.onBackPress();
        ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
    }
}
