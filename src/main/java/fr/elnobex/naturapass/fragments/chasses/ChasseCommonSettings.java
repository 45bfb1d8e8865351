/*
 * Fills loungeList from the local HuntDB each time the view is created and shows it through an
 * ArrayAdapter that holds that same list instance. A tap adds AgendaNotificationFragment on top
 * with the agenda and the user's admin flag in its arguments. The header bar of the list tabs is
 * drawn with every indicator hidden and every label grey, so no tab looks selected. Each tab
 * callback calls onBackPress first, so a new list tab is added only after this screen is left.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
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
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;

import java.util.ArrayList;

/**
 * Settings tab of the agenda lists: the user's current agendas, each opening its notification
 * settings.
 */
public class ChasseCommonSettings extends BaseFragment {

    /**
     * The same instance is passed to LoungesAdapter, so it must be filled before setAdapter or the
     * adapter notified afterwards.
     */
    private ArrayList<MesLounges> loungeList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chasse_common_settings_layout, container, false);
        TextView etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
        TextView no_data_tv = (TextView) view.findViewById(R.id.no_data_tv);
        ListView listView = (ListView) view.findViewById(R.id.listView);

        // The fragment instance, and this field with it, outlives its view, so clearing first
        // keeps a recreated view from listing each agenda twice.
        loungeList.clear();
        loungeList.addAll(HuntDB.getInstance().get());
        // The empty notice is decided once, from the database contents at view creation.
        no_data_tv.setVisibility(loungeList.size() == 0 ? View.VISIBLE : View.GONE);

        listView.setAdapter(new LoungesAdapter(mActivity));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                showNotification(loungeList.get(position));
            }
        });

        setupViews(view, true);
        etape_title_tv.setTypeface(helevita_bold);

        handleChasseHeaderBar(view);
        // The indicators are hidden and the labels greyed, so none of the list tabs appears
        // selected on this screen.
        v_a_mon_selected.setVisibility(View.GONE);
        v_a_search_selected.setVisibility(View.GONE);
        v_a_invite_selected.setVisibility(View.GONE);
        tv_my_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_search_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_history_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_invite_chasse.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(102);
        setToolbarDrawableTitle(R.drawable.group_bg_title, R.string.salon);
        // The pending-request badge is read from the CHASSE_NOTIFY_COUNT preference, defaulting to
        // 0 when it is unset.
        showChasseRequestCount(PreferenceUtils.getInt("CHASSE_NOTIFY_COUNT", 0, mActivity), false);
    }

    private void showNotification(MesLounges lounge) {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", lounge.getLoungeId());
        bundle.putString("from", "ChasseCommonSettings");
        bundle.putParcelable("chasseObject", lounge);
        // The admin flag is derived from the user's subscriber access in this agenda.
        bundle.putBoolean("isAdmin", lounge.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
        AgendaNotificationFragment fragment = new AgendaNotificationFragment();
        fragment.setArguments(bundle);
        // The fragment is added, not replaced, and put on the back stack, so back returns to this
        // list.
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fragment, "AgendaNotificationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    // ---------- Tabs of the agenda lists: this screen lies over my agendas

    @Override
    protected void showMyChasse() {
        onBackPress();
    }

    @Override
    protected void showAllChasse() {
        openListTab(new TousLesChasseFragment(), "TousLesChasseFragment");
    }

    @Override
    protected void showHistoryChasse() {
        openListTab(new MesChasseHistoryFragment(), "MesChasseHistoryFragment");
    }

    @Override
    protected void showChasseIntiveScreen() {
        openListTab(new ChasseAcceptInviteFragment(), "ChasseAcceptInviteFragment");
    }

    /**
     * onBackPress runs before the new tab is added, so the tab is opened after this screen is left
     * instead of stacked over it.
     */
    private void openListTab(Fragment fragment, String tag) {
        onBackPress();
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, fragment, tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    private class LoungesAdapter extends ArrayAdapter<MesLounges> {

        LoungesAdapter(Context context) {
            super(context, R.layout.chasse_common_settings_item, loungeList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.chasse_common_settings_item, parent, false);
                // Fonts are set once per inflated row. The name is set bold on every bind, since
                // the override above applies the regular font.
                overrideFonts(convertView, roboto_regular);
            }
            MesLounges lounge = getItem(position);
            TextView name_tv = (TextView) convertView.findViewById(R.id.name_tv);
            name_tv.setText(lounge.getLoungeName());
            name_tv.setTypeface(roboto_bold);
            ((TextView) convertView.findViewById(R.id.desc_tv)).setText(lounge.getDescription());
            return convertView;
        }
    }
}
