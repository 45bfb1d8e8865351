/*
 * Checks the notification settings screens. Switching a group e-mail setting and an agenda phone
 * setting must reach the server's emailnotif records, and the e-mail change must also reach the
 * locally saved SETTING_PARAM file. A second test checks which rows the phone tab hides. wanted()
 * is the server-side lookup used by both waits.
 */
package fr.elnobex.naturapass.fragments.parametres;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The e-mails and the phone notifications I want, by group of the server's list (a new account's
 * are those the app's lists name), switched and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPreferencesTest extends SettingsScreens {

    /**
     * Returns the wanted value of the first server setting whose kind and id match, or null when
     * none does. Ids are compared with String.equals, so an id stored as a number never matches.
     */
    private Object wanted(String kind, String id) {
        for (Map<String, Object> setting : server.records("v2/user/profile/emailnotif")) {
            if (kind.equals(setting.get("kind")) && id.equals(setting.get("id"))) {
                return setting.get("wanted");
            }
        }
        return null;
    }

    @Test
    public void anEmailAndAPhoneNotificationAreSwitchedAndSaved() throws Exception {
        addJeanne();
        openSettings();
        tap(R.id.param_menu_email);
        shown(GeneralEmailFragment.class);
        // Waits until the SETTING_PARAM file has been written and holds Publications before the
        // group e-mail settings are opened.
        waitFor(() -> Utils.loadJsonFile(main, "SETTING_PARAM") != null && Utils.loadJsonFile(main, "SETTING_PARAM").contains("Publications"));
        tap(R.id.noti_groupe_layout);
        shown(ParamEmailFragment.class);
        ListView emails = view(R.id.lst_email_setting);
        waitForRows(emails, 3);
        assertEquals("Publications", ((TextView) shownRow(emails, 1).findViewById(R.id.title)).getText().toString());
        SwitchButton publications = (SwitchButton) shownRow(emails, 1).findViewById(R.id.switch_btn);
        // Publications starts off for this account and is switched on. The server value is
        // compared with a Long because that is the type the record holds.
        assertFalse(publications.isChecked());
        publications.setChecked(true);
        waitFor(() -> Long.valueOf(1).equals(wanted("email", "5")));
        // The local file must follow: entry 1 of group.email, the Publications row, now has wanted
        // set to 1.
        waitFor(() -> new JSONObject(Utils.loadJsonFile(main, "SETTING_PARAM")).getJSONObject("group").getJSONArray("email")
                .getJSONObject(1).getInt("wanted") == 1);

        // The two back presses leave ParamEmailFragment and GeneralEmailFragment to reach the
        // settings list.
        main.onBackPressed();
        main.onBackPressed();
        shown(MyProfileListFragment.class);
        tap(R.id.param_menu_smartphone);
        shown(GeneralSmartPhoneFragment.class);
        tap(R.id.noti_agenda_layout);
        shown(ParamPhoneFragment.class);
        ListView phones = view(R.id.lst_phone_setting);
        waitForRows(phones, 3);
        SwitchButton invitations = (SwitchButton) shownRow(phones, 0).findViewById(R.id.switch_btn);
        // Row 0 starts on and is switched off, which must save wanted 0 for notification id 7.
        assertTrue(invitations.isChecked());
        invitations.setChecked(false);
        waitFor(() -> Long.valueOf(0).equals(wanted("notification", "7")));
    }

    @Test
    public void thePhoneTabShowsNoDiscussionsNorFriendsRows() throws Exception {
        openSettings();
        tap(R.id.param_menu_smartphone);
        shown(GeneralSmartPhoneFragment.class);
        // On the phone tab only the agenda row stays visible, while the discussion and friends
        // rows are gone.
        assertEquals(View.GONE, view(R.id.noti_discussion_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.noti_amis_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.noti_agenda_layout).getVisibility());
    }
}
