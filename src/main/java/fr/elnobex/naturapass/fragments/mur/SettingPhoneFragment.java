package fr.elnobex.naturapass.fragments.mur;

import fr.elnobex.naturapass.R;

/**
 * The smartphone notifications the user wants about publications: the same screen as the e-mails,
 * on the "notification" entries (default R.raw.setting_smartphone), sent to
 * v1/users/&lt;id&gt;/notifications/&lt;0|1&gt;/wanted.
 */
public class SettingPhoneFragment extends SettingEmailFragment {

	@Override
	protected String getSettingKey() {
		return "notification";
	}

	@Override
	protected int getDefaultSettings() {
		return R.raw.setting_smartphone;
	}

	@Override
	protected int getTitle() {
		return R.string.pub_setting_startphone_title;
	}

	@Override
	protected String getWantedUrl(Setting setting) {
		// Same shape as the e-mail URL: a setting "12" switched off gives
		// v1/users/12/notifications/0/wanted.
		return "v1/users/" + setting.id + "/notifications/" + (setting.isEnable ? 1 : 0) + "/wanted";
	}
}
