package fr.elnobex.naturapass.fragments.parametres;

import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The e-mails and the phone notifications I want, by group of the server's list, switched and saved. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPreferencesTest extends SettingsScreens {

    private Map<String, Object> preference(Object userId, String group, String kind, String id, String title, int wanted) {
        Map<String, Object> setting = new LinkedHashMap<String, Object>();
        setting.put("user_id", userId);
        setting.put("group", group);
        setting.put("kind", kind);
        setting.put("id", id);
        setting.put("title", title);
        setting.put("label", title + " : " + kind);
        setting.put("wanted", wanted);
        server.put("v2/user/profile/emailnotif", setting);
        return setting;
    }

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
        Object jeanne = addJeanne();
        for (String group : new String[]{"publication", "group", "agenda"}) {
            preference(jeanne, group, "email", group + "-e1", "Commentaires", 1);
            preference(jeanne, group, "email", group + "-e2", "Invitations", 0);
            preference(jeanne, group, "notification", group + "-n1", "Messages", 1);
        }
        openSettings();
        tap(R.id.param_menu_email);
        shown(GeneralEmailFragment.class);
        waitFor(() -> Utils.loadJsonFile(main, "SETTING_PARAM") != null && Utils.loadJsonFile(main, "SETTING_PARAM").contains("group-e2"));
        tap(R.id.noti_groupe_layout);
        shown(ParamEmailFragment.class);
        ListView emails = view(R.id.lst_email_setting);
        waitForRows(emails, 2);
        assertEquals("Invitations", ((TextView) shownRow(emails, 1).findViewById(R.id.title)).getText().toString());
        SwitchButton invitations = (SwitchButton) shownRow(emails, 1).findViewById(R.id.switch_btn);
        assertFalse(invitations.isChecked());
        invitations.setChecked(true);
        waitFor(() -> Long.valueOf(1).equals(wanted("email", "group-e2")));
        waitFor(() -> new JSONObject(Utils.loadJsonFile(main, "SETTING_PARAM")).getJSONObject("group").getJSONArray("email")
                .getJSONObject(1).getInt("wanted") == 1);

        main.onBackPressed();
        main.onBackPressed();
        shown(MyProfileListFragment.class);
        tap(R.id.param_menu_smartphone);
        shown(GeneralSmartPhoneFragment.class);
        tap(R.id.noti_agenda_layout);
        shown(ParamPhoneFragment.class);
        ListView phones = view(R.id.lst_phone_setting);
        waitForRows(phones, 1);
        SwitchButton messages = (SwitchButton) shownRow(phones, 0).findViewById(R.id.switch_btn);
        assertTrue(messages.isChecked());
        messages.setChecked(false);
        waitFor(() -> Long.valueOf(0).equals(wanted("notification", "agenda-n1")));
    }
}
