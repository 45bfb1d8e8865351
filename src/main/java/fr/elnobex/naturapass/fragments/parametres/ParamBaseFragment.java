package fr.elnobex.naturapass.fragments.parametres;

import android.view.View;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the settings screens: the settings bar (layout param_menu_bar) whose tabs call the hooks
 * below. MyProfileListFragment, the profile tab, is the root of these screens; the screen of
 * another tab is stacked on it, and the screens each tab opens are stacked on that one.
 */
public class ParamBaseFragment extends BaseFragment {

    /** Tabs of the settings bar, given to setupMenuBar. */
    public static final int PARAM_PUBLICATION = 1;
    public static final int PARAM_EMAIL = 2;
    public static final int PARAM_SMARTPHONE = 3;
    public static final int PARAM_ADDRESS = 4;
    public static final int PARAM_PROFILE = 5;

    private final View.OnClickListener paramTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the five bar ids reach a hook; any other view with this listener does nothing.
            switch (v.getId()) {
                case R.id.param_menu_publication:
                    callParamPublication();
                    break;
                case R.id.param_menu_email:
                    callParamEmail();
                    break;
                case R.id.param_menu_smartphone:
                    callParamSmartphone();
                    break;
                case R.id.param_menu_address:
                    callParamAddress();
                    break;
                case R.id.param_menu_profile:
                    callParamProfile();
                    break;
            }
        }
    };

    /**
     * The settings bar of the view: 1 sharing of publications, 2 e-mails, 3 smartphone
     * notifications, 4 favourites, 5 profile. The tab of the current screen is selected and does
     * nothing.
     */
    @Override
    protected void setupMenuBar(View view, int index) {
        // The ids are in tab order, so tab constant n is tabs[n - 1]; an index outside 1..5 leaves
        // every tab unselected and clickable.
        int[] tabs = {R.id.param_menu_publication, R.id.param_menu_email, R.id.param_menu_smartphone,
                R.id.param_menu_address, R.id.param_menu_profile};
        for (int i = 0; i < tabs.length; i++) {
            View tab = view.findViewById(tabs[i]);
            tab.setSelected(i == index - 1);
            // The current tab gets no listener, so tapping it calls no hook and cannot stack a
            // second copy of the screen already shown.
            tab.setOnClickListener(i == index - 1 ? null : paramTabListener);
        }
    }

    /** A name for a picture to upload, from the current time: "20240131235959.jpg". */
    protected String getFileName() {
        // Seconds are the finest unit, so two names made within the same second are equal. The
        // device's default time zone sets the digits.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return dateFormat.format(new Date()) + ".jpg";
    }

    /** The profile tab. */
    protected void callParamProfile() {
    }

    /** The e-mails tab. */
    protected void callParamEmail() {
    }

    /** The smartphone notifications tab. */
    protected void callParamSmartphone() {
    }

    /** The favourites tab. */
    protected void callParamAddress() {
    }

    /** The sharing of publications tab. */
    protected void callParamPublication() {
    }
}
