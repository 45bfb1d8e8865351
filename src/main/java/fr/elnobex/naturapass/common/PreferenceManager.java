/*
 * Stores and reads the signed-in user's profile fields, login details, session data and a set of
 * boolean flags in private SharedPreferences. Every accessor opens the "settings" file except the
 * four for the comment-notification post ID and the updated group ID, which use the separate
 * "temp_values" file. Each setter writes one key and commits it synchronously. Each getter returns
 * a per-key default when the key was never written, and the defaults differ: the text "null", an
 * empty string, a null reference, "0", false, 0 or 3. A setter and its getter share one key
 * string, so a saved value survives screen changes and app restarts until it is overwritten.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * All members are static and take the Context on each call, so the class keeps no state of its
 * own; the data lives only in the two preference files.
 */
public class PreferenceManager {

    /**
     * Name of the file that almost every accessor opens; renaming it would make the getters open a
     * new, empty file and lose sight of every value saved earlier.
     */
    private static final String SETTINGS_REF = "settings";
    /**
     * Separate file for the temporary values, so a key here never collides with a same-named key
     * in "settings".
     */
    private static final String TEMP_REF = "temp_values";

    /**
     * commit() writes to disk on the calling thread before returning, and its boolean result is
     * not read here or in the other setters. Passing null removes the "UserId" key, after which
     * getUserId falls back to its default.
     */
    public static void setUserId(String userId, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("UserId", userId).commit();
    }

    /**
     * Returns false until setAppOpened(true) has been called on this install, because false is the
     * default for a missing key.
     */
    public static boolean getAppOpened(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("AppOpen", false);
    }

    public static void setAppOpened(boolean k, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("AppOpen", k).commit();
    }

    /**
     * When no ID was saved this returns the four-letter text "null", not a null reference;
     * getIntegerUserId checks for exactly that text.
     */
    public static String getUserId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("UserId", "null");
    }

    public static void setSessionID(String sessionID, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("SessionID", sessionID).commit();
    }

    /**
     * Unlike most getters here, the default is a real null, so callers must null-check the result
     * rather than compare it with "null".
     */
    public static String getSessionID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("SessionID", null);
    }


    public static void setUserTag(String userTag, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("UserTag", userTag).commit();
    }

    /**
     * Reads the same "UserTag" key that setUserTag writes even though the method name is cased
     * differently; the default is the text "0".
     */
    public static String getUsertag(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("UserTag", "0");
    }

    public static void setFirstName(String fstName, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("FirstName", fstName).commit();
    }

    /**
     * Like the last-name, email, photo, birthday and courtesy getters, this returns the text
     * "null" when the field was never saved.
     */
    public static String getFirstName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("FirstName", "null");
    }

    public static void setLastName(String LstName, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("LastName", LstName).commit();
    }

    public static String getLastName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("LastName", "null");
    }

    public static void setEmail(String email, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("Email", email).commit();
    }

    public static String getEmail(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("Email", "null");
    }

    public static void setProfilePhoto(String photo, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("photo", photo).commit();
    }

    public static String getProfilePhoto(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("photo", "null");
    }

    public static void setBirthday(String birthday, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("birthday", birthday).commit();
    }

    public static String getBirthday(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("birthday", "null");
    }

    public static void setCity(String city, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("city", city).commit();
    }

    /**
     * City and phone default to an empty string instead of "null", so an unset value is found with
     * isEmpty rather than a text comparison.
     */
    public static String getCity(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("city", "");
    }

    public static void setPhone(String phone, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("phone", phone).commit();
    }

    public static String getPhone(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("phone", "");
    }

    public static void setCourtesy(String courtesy, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("courtesy", courtesy).commit();
    }

    public static String getCourtesy(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("courtesy", "null");
    }

    /**
     * A missing key reads as false, so a user whose flag was never stored is treated as not an
     * admin.
     */
    public static boolean getIsAdminUser(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("IsAdminUser", false);
    }

    public static void setIsAdminUser(boolean isAdminUser, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("IsAdminUser", isAdminUser).commit();
    }


    public static void setPublicationSettingShareOption(String option, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("pubshare", option).commit();
    }

    /**
     * The share option and the group option are both stored as free text and both default to
     * "null".
     */
    public static String getPublicationSettingShareOption(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("pubshare", "null");
    }

    public static void setgroupOption(String option, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("group", option).commit();

    }

    public static String getgroupOption(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("group", "null");
    }

    /**
     * Stored under the short key "message"; the flag stays as set across restarts until this
     * method is called again with a new value.
     */
    public static void setPostMessageAdded(boolean addMessage, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("message", addMessage).commit();
    }

    public static boolean isPostMessageAdded(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("message", false);
    }

    public static void setPostMessageEdited(boolean editMessage, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("message_edited", editMessage).commit();
    }

    /**
     * Kept under "message_edited", separate from the "message" flag, so an add and an edit can be
     * true at the same time.
     */
    public static boolean isPostMessageEdited(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("message_edited", false);
    }

    public static void setLoginUserName(String name, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("username", name).commit();
    }

    public static String getLoginUserName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("username", "null");
    }

    public static void setLoginPassword(String password, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("password", password).commit();
    }

    public static String getLoginPassword(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("password", "null");
    }


    public static void setWithOutID(String id, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("withoutid", id).commit();
    }

    /**
     * The "withoutid" and "withoutname" values both default to an empty string.
     */
    public static String getWithOutID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("withoutid", "");
    }

    public static void setWithOutName(String name, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("withoutname", name).commit();
    }

    public static String getWithOutName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("withoutname", "");
    }

    /**
     * Boolean flag under "participated"; false when it was never set.
     */
    public static void setParticipated(boolean participated, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("participated", participated).commit();
    }

    public static boolean isParticipated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("participated", false);
    }

    public static void setSubscriberParticipationUpdated(boolean k, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("participated_updated", k).commit();
    }

    /**
     * Defaults to false, so the flag reads as unset until setSubscriberParticipationUpdated(true)
     * has run.
     */
    public static boolean isSubscriberParticipationUpdated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("participated_updated", false);
    }


    public static void setLoungeCreated(boolean k, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("lounge_created", k).commit();
    }

    public static boolean isLoungeCreated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("lounge_created", false);
    }

    public static void setLoungeUpdated(boolean k, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("lounge_updated", k).commit();
    }

    public static boolean isLoungeUpdated(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("lounge_updated", false);
    }

    /**
     * The key is "from_comment_view", a name unlike the method's, so any search for the stored key
     * must use that text.
     */
    public static void setCommentAddedInMembres(boolean added, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("from_comment_view", added).commit();
    }

    public static boolean isCommentAddedInMembres(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("from_comment_view", false);
    }

    /**
     * Overwrites any stored token; getDeviceToken returns this saved value in preference to the
     * live Firebase token.
     */
    public static void setDeviceToken(String devicetoken, Context p_context) {
        SharedPreferences preferences = p_context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("devicetoken", devicetoken).commit();
    }

    /**
     * Builds the fallback first: it asks FirebaseInstanceId for the current token, and if that
     * call throws, the stack trace is printed and the fallback stays null. The stored
     * "devicetoken" wins whenever that key exists, so the Firebase token is returned only when
     * nothing was saved, yet the Firebase call still runs on every invocation.
     */
    public static String getDeviceToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        String token = null;
        // The catch means a Firebase failure never stops the method from returning the stored
        // value.
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: if "devicetoken" was saved as "abc", the result is "abc" whatever Firebase
        // returns; if nothing was saved and the Firebase call threw, the result is null.
        return preferences.getString("devicetoken", token);
    }

    public static void setCommentUpdated(boolean update, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("commentUpdated", update).commit();
    }

    public static boolean isCommentUpdated(Context p_context) {
        SharedPreferences preferences = p_context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("commentUpdated", false);
    }

    /**
     * Despite its name, this method stores the boolean it is given under "save_login"; isSaveLogin
     * reads it back with a false default.
     */
    public static void saveLogin(boolean k, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("save_login", k).commit();
    }

    public static boolean isSaveLogin(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("save_login", false);
    }

    /**
     * Writes the boolean under "fb_login"; isFBLogin returns false when it was never written.
     */
    public static void FBLogin(boolean k, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("fb_login", k).commit();
    }

    public static boolean isFBLogin(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("fb_login", false);
    }

    public static void setDeviceName(String deviceName, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("deviceName", deviceName).commit();
    }

    /**
     * Returns null, not "null", when no device name was saved.
     */
    public static String getDeviceName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("deviceName", null);
    }

    /**
     * Stores its argument under "fb_user_id", which getFBUserId reads back with a null default.
     */
    public static void setFBUserId(String deviceName, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("fb_user_id", deviceName).commit();
    }

    public static String getFBUserId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("fb_user_id", null);
    }

    /**
     * Saved as an int; reading "default_sharing" as any other type would make SharedPreferences
     * throw ClassCastException.
     */
    public static void setDefaultSharing(int deviceName, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putInt("default_sharing", deviceName).commit();
    }

    /**
     * Returns 3 when no sharing value was ever saved.
     */
    public static int getDefaultSharing(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getInt("default_sharing", 3);
    }

    /**
     * Boolean flag under "update_groupe"; the group-info and lounge-info flags below use their own
     * keys and change independently.
     */
    public static void setUpdateGroupes(boolean k, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("update_groupe", k).commit();
    }

    public static boolean isUpdateGroupes(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("update_groupe", false);
    }

    public static void setUpdateGroupInfo(boolean k, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("update_groupe_info", k).commit();
    }

    public static boolean isUpdateGroupInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("update_groupe_info", false);
    }

    public static void setUpdateLoungeInfo(boolean k, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("update_lounge_info", k).commit();
    }

    public static boolean isUpdateLoungeInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("update_lounge_info", false);
    }

    /**
     * Stores the whole text as one string; getAdminMembers returns null when nothing was saved.
     */
    public static void setAdminMembers(String chasse, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("admin_members", chasse).commit();
    }

    public static String getAdminMembers(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getString("admin_members", null);
    }


    /**
     * Writes to "temp_values", not "settings", so this value is kept apart from the profile and
     * flag data.
     */
    public static void setCommentNotificationPostID(String postID, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TEMP_REF, Context.MODE_PRIVATE);
        preferences.edit().putString("CommentNotificationPostID", postID).commit();
    }

    public static String getCommentNotificationPostID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TEMP_REF, Context.MODE_PRIVATE);
        return preferences.getString("CommentNotificationPostID", null);
    }

    /**
     * Also stored in "temp_values". The getter returns 0 when nothing was stored, so a saved 0
     * cannot be told apart from "never set".
     */
    public static void setUpdatedGroupChasseID(int groupChasseID, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TEMP_REF, Context.MODE_PRIVATE);
        preferences.edit().putInt("UpdatedGroupChasseID", groupChasseID).commit();
    }

    public static int getUpdatedGroupChasseID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TEMP_REF, Context.MODE_PRIVATE);
        return preferences.getInt("UpdatedGroupChasseID", 0);
    }


    /**
     * Converts the stored user ID text to an int and returns 0 when the value is missing, empty,
     * or "null" in any letter case. Example: "42" gives 42. A key that was never set reads as a
     * null reference here, not as getUserId's "null" default, and also gives 0.
     */
    public static int getIntegerUserId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        String userId = preferences.getString("UserId", null);
        // TextUtils.isEmpty is true for both null and "", so equalsIgnoreCase is only reached with
        // a non-null string.
        if (!TextUtils.isEmpty(userId) && !userId.equalsIgnoreCase("null")) {
            // Integer.valueOf accepts a leading minus sign; text that is not a number, or a number
            // outside the int range, throws NumberFormatException, which is not caught here.
            return Integer.valueOf(userId);
        }
        return 0;
    }

    /**
     * Despite the "Time" in the key name, the value stored is a boolean, so it must be read with
     * isHuntUpdatedTime and not as a long.
     */
    public static void setHuntUpdatedTime(boolean update, Context p_context) {
        SharedPreferences preferences = p_context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        preferences.edit().putBoolean("HuntUpdatedTime", update).commit();
    }

    public static boolean isHuntUpdatedTime(Context p_context) {
        SharedPreferences preferences = p_context.getSharedPreferences(SETTINGS_REF, Context.MODE_PRIVATE);
        return preferences.getBoolean("HuntUpdatedTime", false);
    }
}
