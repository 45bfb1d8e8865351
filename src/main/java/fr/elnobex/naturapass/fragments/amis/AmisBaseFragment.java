package fr.elnobex.naturapass.fragments.amis;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

/**
 * Base of the friends' screens: the friends bar (layout amis_menu_bar) whose tabs call the hooks
 * below, with the count of the friend requests waiting for an answer. The invitation screen
 * (AmisInvitePrepareEmailFragment) is the first tab and the root of these screens; the screens of
 * the other tabs are stacked on it.
 */
public class AmisBaseFragment extends BaseFragment {

    /** Tabs of the friends bar, given to setupMenuBar; the invitations are the first. */
    public static final int AMIS_LIST = 2;
    public static final int AMIS_SEARCH = 3;
    public static final int AMIS_REQUEST = 4;

    private TextView amisRequestCount;

    private final View.OnClickListener amisTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.amis_bar_invite:
                    // The invitation screen lies right under the screens of the other tabs.
                    onBackPress();
                    break;
                case R.id.amis_bar_list:
                    callAmisFragment();
                    break;
                case R.id.amis_bar_search:
                    callSearchAmisFragment();
                    break;
                case R.id.amis_bar_request:
                    callAmisAcceptFragment();
                    break;
            }
        }
    };

    /**
     * The friends bar of the view: 1 invitations, 2 my friends, 3 search, 4 requests. The tab of
     * the current screen is selected and does nothing.
     */
    @Override
    protected void setupMenuBar(View view, int index) {
        // Set here and read by showRequestCount, so setupMenuBar must run on the view before the
        // count is shown.
        amisRequestCount = (TextView) view.findViewById(R.id.amis_bar_request_count);
        int[] tabs = {R.id.amis_bar_invite, R.id.amis_bar_list, R.id.amis_bar_search, R.id.amis_bar_request};
        for (int i = 0; i < tabs.length; i++) {
            View tab = view.findViewById(tabs[i]);
            // The index is 1-based against this array: AMIS_SEARCH (3) selects tabs[2], the search
            // tab. An index outside 1 to 4 selects no tab, and every tab keeps the listener.
            tab.setSelected(i == index - 1);
            tab.setOnClickListener(i == index - 1 ? null : amisTabListener);
        }
    }

    /** The friend requests waiting for an answer, as last counted (FRIEND_REQUEST_COUNT), on the bar's tab. */
    protected void showRequestCount() {
        // Before any count was saved this reads 0, which hides the badge.
        int count = PreferenceUtils.getInt(PreferenceUtils.FRIEND_REQUEST_COUNT, 0, mActivity);
        amisRequestCount.setText(String.valueOf(count));
        // A count of zero hides the badge instead of showing "0".
        amisRequestCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * For the screens stacked on the invitation screen: this screen gives its place to the screen
     * of another tab.
     */
    protected void replaceAmisScreen(Fragment fragment, String tag) {
        // This screen is popped first, so the new tab's screen lands on the invitation screen
        // instead of on this one. The stack then stays one screen above the invitations.
        onBackPress();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment, tag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /** The "my friends" tab. */
    protected void callAmisFragment() {
    }

    /** The search tab. */
    protected void callSearchAmisFragment() {
    }

    /** The requests tab. */
    protected void callAmisAcceptFragment() {
    }
}
