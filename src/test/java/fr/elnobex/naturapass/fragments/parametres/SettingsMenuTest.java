/*
 * Opens the settings menu once, then taps each of four profile rows and four tabs in turn. It
 * checks that the matching fragment is on top and that back returns to MyProfileListFragment.
 * rows[i] is the screen for row i, and screens[i] is the screen for tabs[i].
 */
package fr.elnobex.naturapass.fragments.parametres;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.elnobex.naturapass.R;

/** The settings menu the dashboard opens: each row and each tab opens its screen, and back returns to the menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest extends SettingsScreens {

    @Test
    public void eachRowAndTabOpensItsScreen() throws Exception {
        openSettings();
        Class<?>[] rows = {ParamProfileFragment.class, ParamUpdateMyPasswordFragment.class,
                ProfileAddCityFragment.class, ParamAddPaperFragment.class};
        for (int i = 0; i < rows.length; i++) {
            tapRow(R.id.lst_profile, i);
            // asSubclass turns the Class<?> entry into a Fragment class for shown(), and throws
            // ClassCastException for any other class.
            shown(rows[i].asSubclass(android.support.v4.app.Fragment.class));
            // Going back before the next tap makes that tap land on the menu.
            main.onBackPressed();
            shown(MyProfileListFragment.class);
        }
        int[] tabs = {R.id.param_menu_publication, R.id.param_menu_email, R.id.param_menu_smartphone, R.id.param_menu_address};
        Class<?>[] screens = {ParamPublicationFragment.class, GeneralEmailFragment.class,
                GeneralSmartPhoneFragment.class, ParamFavoriteFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            tap(tabs[i]);
            shown(screens[i].asSubclass(android.support.v4.app.Fragment.class));
            main.onBackPressed();
            shown(MyProfileListFragment.class);
        }
    }
}
