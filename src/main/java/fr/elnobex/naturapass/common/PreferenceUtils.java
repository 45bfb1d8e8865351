/*
 * Provides a general key/value store over one private SharedPreferences file, "common_preference",
 * with typed save and get methods for String, int, long, boolean and float, and a method that
 * removes a key. The public constants are key names that callers pass in; the methods accept any
 * key string and do not check it against them. Each save opens the file, writes one entry and
 * commits it synchronously. Each get returns the caller's default when the key is absent. A key
 * must be read back with the same type it was saved with.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every method reopens the file by name, so values saved here are visible to any code that reads
 * "common_preference" and stay apart from the files PreferenceManager uses.
 */
public class PreferenceUtils {

    /**
     * Renaming this file would leave every value saved earlier in the old file, where no getter
     * here reads it.
     */
    private static final String COMMON_PREFERENCE = "common_preference";

    /**
     * The constants are only key strings. The type stored under a key is set by whichever save
     * method a caller uses, and reading it back as a different type makes SharedPreferences throw
     * ClassCastException.
     */
    public static final String PROFILE_REFRESH = "profile_refresh";
    public static final String ADDRESS_REFRESH = "address_refresh";
    public static final String REFRESH_INVITER_AMIS = "refresh_inviter_amis";
    public static final String MEMBER_GROUP_REFRESH = "member_group_refresh";
    public static final String MEMBER_CHASSE_REFRESH = "member_chasse_refresh";
    public static final String PARAM_PAPER_ADDED = "param_paper_added";
    public static final String PARAM_DOG_ADDED = "param_dog_added";
    public static final String PARAM_WEAPON_ADDED = "param_weapon_added";
    public static final String PARAM_ALBUM_CHANGE = "param_album_change";
    public static final String UPDATE_IDENTIFIER = "update_identifier";
    public static final String REFRESH_COUNT = "refresh_count";
    public static final String FILTER_CATEGORY_ENABLED = "filter_category_enabled";
    public static final String FILTER_CATEGORY_GROUP_ENABLED = "filter_category_group_enabled";
    public static final String FILTER_CATEGORY_HUNT_ENABLED = "filter_category_hunt_enabled";
    /**
     * Each TMP_ key has its own text, distinct from its non-TMP partner, so the two values are
     * stored as separate entries and can hold different values.
     */
    public static final String TMP_FILTER_CATEGORY_ENABLED = "tmp_filter_category_enabled";
    public static final String FILTER_CATEGORY_VALUE = "filter_category_value";
    public static final String TMP_FILTER_CATEGORY_VALUE = "tmp_filter_category_value";
    public static final String FILTER_TIME_VALUE = "filter_time_value";
    public static final String TMP_FILTER_TIME_VALUE = "tmp_filter_time_value";
    public static final String FILTER_TIME_CUSTOMIZE_VALUE = "filter_time_customize_value";
    public static final String TMP_FILTER_TIME_CUSTOMIZE_VALUE = "tmp_filter_time_customize_value";

    //AGENDA FILTER
    public static final String AGENDA_FILTER_ENABLE = "agenda_filter_enable";

    public static final String GROUP_FILTER_CATEGORY_ENABLED = "group_filter_category_enabled";
    public static final String GROUP_FILTER_CATEGORY_VALUE = "group_filter_category_value";
    public static final String GROUP_FILTER_TIME_VALUE = "group_filter_time_value";
    public static final String GROUP_FILTER_TIME_CUSTOMIZE_VALUE = "group_filter_time_customize_value";
    public static final String GROUP_FILTER_ENABLE = "group_filter_enable";
    public static final String GROUP_FILTER_QUAND = "group_filter_quand";
    public static final String GROUP_FILTER_SEARCH_VALUE = "group_filter_search_value";
    public static final String UPDATE_MUR_DASHBOARD = "update_mur_dashboard";
    public static final String UPDATE_AMIS = "update_amis_value";
    public static final String ADDED_PUBLICATIONS = "added_publications";
    public static final String DELETED_PUBLICATION_ID = "deleted_publication_id";
    public static final String UPDATED_PUBLICATION_ID = "updated_publication_id";

    /**
     * These key texts are upper case, and lookups are case-sensitive, so the text must match
     * exactly.
     */
    public static final String LINK_DEFUNT_ID = "LINK_DEFUNT_ID";
    public static final String LINK_AVIS_ID = "LINK_AVIS_ID";

    /**
     * Only the text "displayshare" is stored, not the constant name, so editing the text would
     * leave values saved under the old text unread.
     */
    public static final String SHARE_FILTER = "displayshare";
    public static final String MOI_FILTER = "moi_displayshare";
    public static final String AMIS_FILTER = "amis_displayshare";
    public static final String TMP_AMIS_FILTER = "tmp_amis_displayshare";
    public static final String TMP_MOI_FILTER = "tmp_moi_displayshare";
    public static final String UPDATE_DEFUNT = "update_defunt";
    public static final String NEW_DEFUNT = "new_defunt";

    public static final String FAV_CARD_CHANGE = "fav_card_change";
    public static final String MAP_PARACELING = "MAP_PARACELING";
    public static final String LAST_LAT = "Last_Lat";
    public static final String LAST_LNG = "Last_Lng";

    //COMPTE FILTER
    public static final String FILTER_ENABLE = "filter_enable";
    public static final String FILTER_QUAND = "filter_quand";
    public static final String FILTER_VALUE = "filter_value";
    public static final String TMP_FILTER_VALUE = "tmp_filter_value";
    /**
     * The key text begins with "tmp_" even though the constant name has no TMP prefix; only the
     * text decides which entry is read or written.
     */
    public static final String FILTER_SEARCH_VALUE = "tmp_filter_search_value";

    public static final String AGENDA_FILTER_QUAND = "agenda_filter_quand";
    public static final String AGENDA_FILTER_CATEGORY_VALUE = "agenda_filter_category_value";
    public static final String AGENDA_FILTER_CATEGORY_ENABLED = "agenda_filter_category_enabled";
    public static final String AGENDA_FILTER_TIME_VALUE = "agenda_filter_time_value";
    public static final String AGENDA_FILTER_TIME_CUSTOMIZE_VALUE = "agenda_filter_time_customize_value";
    public static final String AGENDA_FILTER_SEARCH_VALUE = "agenda_filter_search_value";

    public static final String FILTER_DATA_CHANGE = "filter_data_change";
    /**
     * FILTER_LIEUX_ keys and FILTER_STATUS_VALUE also carry "tmp_" in their text, whatever their
     * constant names say.
     */
    public static final String FILTER_LIEUX_NEED_REFREH = "tmp_filter_lieux_refresh";
    public static final String FILTER_LIEUX_ENABLED = "tmp_filter_lieux_enabled";
    public static final String FILTER_LIEUX_PRIX_VALUE = "tmp_filter_lieux_frix_value";
    public static final String FILTER_LIEUX_TYPE_DE_LIEU_VALUE = "tmp_filter_lieux_type_de_lieu_value";
    public static final String FILTER_LIEUX_MODE_D_ACCES_VALUE = "tmp_filter_lieux_mode_d_access_value";
    public static final String FILTER_LIEUX_TYPE_OFFER_VALUE = "tmp_filter_lieux_type_offer_value";
    public static final String FILTER_STATUS_VALUE = "tmp_filter_status_value";


    public static final String BLACKLIST_UPDATE = "blacklist_update";
    public static final String PUBLICATION_PERSONS = "publication_person_ids";
    public static final String PUBLICATION_PERSONS_FAVORITE = "publication_person_favorite_ids";
    public static final String PUBLICATION_GROUPS = "publication_group_ids";
    public static final String PUBLICATION_HUNTS = "publication_hunt_ids";
    public static final String PERSON_FILTER = "person_filter_value";
    public static final String GROUP_FILTER = "group_filter_value";
    public static final String HUNT_FILTER = "hunt_filter_value";
    public static final String LIEU_FILTER = "lieu_filter_value";
    public static final String TMP_PERSON_FILTER = "tmp_person_filter_value";
    public static final String TMP_GROUP_FILTER = "tmp_group_filter_value";
    public static final String TMP_HUNT_FILTER = "tmp_hunt_filter_value";
    public static final String TMP_LIEU_FILTER = "tmp_lieu_filter_value";

    public static final String TMP_FILTER_QUAND = "tmp_filter_quand";
    public static final String TMP_FILTER_MUR_ENABLED = "tmp_filter_mur_enabled";
    public static final String TMP_FILTER_MUR_VALUE = "tmp_filter_mur_value";
    public static final String FILTER_QUI_VALUE = "filter_qui_value";

    public static final String LIVE_FILTER_VALUE = "live_filter_value";
    public static final String OBSER_SELECTED_CARD = "obser_selected_card";
    public static final String OBSER_SELECTED_PARENT = "obser_selected_parent";
    public static final String FAV_COLOR_CHANGE = "fav_color_change";
    public static final String FAV_PARTAGE_CHANGE = "fav_partage_change";
    public static final String FAV_LEGENDE_CHANGE = "fav_legende_change";
    public static final String FAV_OBSERVATION_CHANGE = "fav_observation_change";

    //fav observation
    public static final String OBSER_VALUE = "obser_value";

    /**
     * A counter must be read with the same method family used to save it; getInt on a key saved
     * through saveLong throws ClassCastException.
     */
    public static final String CHASSE_NOTIFY_COUNT = "CHASSE_NOTIFY_COUNT";
    public static final String GROUP_NOTIFY_COUNT = "GROUP_NOTIFY_COUNT";
    public static final String CHECK_IN_ID = "check_in_id";
    public static final String CHECK_IN_STATUS = "check_in_status";
    public static final String FRIEND_REQUEST_COUNT = "friend_request_count";
    public static final String DELETE_PUBLICATION_ON_MAP = "delete_publication_on_map";
    public static final String HUNT_CITY_CHANGE = "hunt_city_change";
    public static final String HUNT_COUNTRY_CHANGE = "hunt_country_change";
    public static final String CONVERSION_UPDATED = "conversion_updated";
    public static final String CONVERSION_NEW = "conversion_new";
    public static final String CONVERSION_REFRESH = "conversion_refresh";
    public static final String DISCUSSION_NOTIFY_COUNT = "DISCUSSION_NOTIFY_COUNT";
    public static final String LIVE_DISCUSSION_REQUEST_COUNT = "live_discussion_request_count";
    public static final String LIVE_MUR_REQUEST_COUNT = "live_mur_request_count";
    public static final String ST_PUB_VISIBLE_FRIEND = "st_pub_visible_friend";
    public static final String NOTIFICATION_COUNT = "notification_count";
    public static final String PREVIOUS_NOTIFICATION = "previous_notification";

    public static final String IS_REGISTERED_DEVICE = "IS_REGISTERED_DEVICE";
    public static final String GOOGLE_MAP_TYPE = "GOOGLE_MAP_TYPE";
    public static final String MAP_TYPE = "MAP_TYPE";
    /**
     * The stored key text is "PAYMENT_RESULT_INT", which differs from the constant name.
     */
    public static final String PAYMENT_RESULT = "PAYMENT_RESULT_INT";

    public static final String SHOW_GAME_FAIR_COUNTER = "show_game_fair_counter";
    public static final String IS_DISPLAY_TUTS = "IS_DISPLAY_TUTS";
    public static final String ACTIONBAR_CLICK = "actionbar_click";
    public static final String CONNECTION_COUNTER_TO_SHOW_GAME_FAIR = "connection_counter_to_show_game_fair";
    public static final String NEED_TO_SHOW_GAME_FAIR = "need_to_show_game_fair";
    public static final String CREDIT_ADDED = "credit_added";
    public static final String SHOW_GEOTAG_ENABLE_OFFER = "show_geotag_enable_offer";

    public static final String HUNT_TYPE_CHANGE = "HUNT_TYPE_CHANGE";

    public static final String ADDED_GROUP = "added_group";



    /**
     * Passing a null value removes the key, so a later getString returns the caller's default
     * instead of null.
     */
    public static void saveString(String key, String value, Context context) {
        SharedPreferences preference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns defaultValue only when the key is absent; a key that holds a non-String value throws
     * ClassCastException rather than returning the default.
     */
    public static String getString(String key, String defaultValue, Context context) {
        SharedPreferences preference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
        return preference.getString(key, defaultValue);
    }


    /**
     * commit() blocks the calling thread until the write reaches disk; its boolean success result
     * is not checked.
     */
    public static void saveInt(String key, int value, Context context) {
        SharedPreferences preference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Example: getInt(REFRESH_COUNT, 0, ctx) returns 0 until saveInt(REFRESH_COUNT, 5, ctx) has
     * run, and returns 5 after it.
     */
    public static int getInt(String key, int defaultValue, Context context) {
        SharedPreferences preference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
        return preference.getInt(key, defaultValue);
    }

    /**
     * Stored as a long entry, so it must be read with getLong; calling getInt on the same key
     * throws ClassCastException.
     */
    public static void saveLong(String key, long value, Context context) {
        SharedPreferences preference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLong(String key, long defaultValue, Context context) {
        SharedPreferences preference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
        return preference.getLong(key, defaultValue);
    }

    /**
     * Writes a boolean entry that only getBoolean can read back.
     */
    public static void saveBoolean(String key, boolean value, Context context) {
        SharedPreferences preference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * The default is returned only for a missing key, not for a key that holds some other type.
     */
    public static boolean getBoolean(String key, boolean defaultValue, Context context) {
        SharedPreferences preference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
        return preference.getBoolean(key, defaultValue);
    }

    /**
     * Values pass through float precision: a coordinate such as 48.123456789 comes back rounded to
     * about seven significant digits.
     */
    public static void saveFloat(String key, float value, Context context) {
        SharedPreferences preference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static float getFloat(String key, float defaultValue, Context context) {
        SharedPreferences preference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
        return preference.getFloat(key, defaultValue);
    }

    /**
     * Deletes only this key from "common_preference"; afterwards every getter returns its default
     * for it, and removing a key that is absent changes nothing.
     */
    public static void remove(String key, Context context) {
        SharedPreferences preference = context.getSharedPreferences(COMMON_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.remove(key);
        editor.commit();
    }

}
