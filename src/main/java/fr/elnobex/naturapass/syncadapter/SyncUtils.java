package fr.elnobex.naturapass.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import fr.elnobex.naturapass.syncadapter.accounts.GenericAccountService;

/**
 * Registers the app's account with the system account list and schedules periodic and immediate
 * syncs against CONTENT_AUTHORITY.
 */
public class SyncUtils {
    /**
     * ContentResolver.addPeriodicSync takes its period in seconds, so 3600 is one sync per hour.
     */
    private static final long SYNC_FREQUENCY = 3600;  // 1 hour (in seconds)
    /**
     * Must match PublishcationEntry.CONTENT_AUTHORITY, or syncs are requested for an authority the
     * provider does not serve.
     */
    private static final String CONTENT_AUTHORITY =
            "fr.jaldalia.semprita.syncadapter";

    private static final String PREF_SETUP_COMPLETE = "setup_complete";

    /**
     * Create an entry for this application in the system account list, if it isn't already there.
     *
     * @param context Context
     */
    public static void CreateSyncAccount(Context context) {
        // Create account, if it's missing.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean newAccount = false;
        boolean setupComplete = prefs.getBoolean(PREF_SETUP_COMPLETE, false);

        String account = fr.elnobex.naturapass.common.PreferenceManager.getEmail(context);

        // Without a stored email there is no account name to register, so no sync is set up at
        // all.
        if (account == null) {
            return;
        }

        Account tempAccount = GenericAccountService.GetAccount(account);
        AccountManager accountManager = (AccountManager) context.getSystemService(
                Context.ACCOUNT_SERVICE);

        // addAccountExplicitly returns false when the account already exists, so the sync settings
        // are applied only once per account.
        if (accountManager.addAccountExplicitly(tempAccount, null, null)) {

            ContentResolver.setIsSyncable(tempAccount, CONTENT_AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(tempAccount, CONTENT_AUTHORITY, true);
            ContentResolver.addPeriodicSync(tempAccount, CONTENT_AUTHORITY, new Bundle(), SYNC_FREQUENCY);

            newAccount = true;
        }

        // Runs on every call, for new and existing accounts alike.
        TriggerRefresh(account);

        // The flag is written on first setup or when a new account was added; later calls skip the
        // write.
        if (newAccount || !setupComplete) {
            PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(PREF_SETUP_COMPLETE, true)
                    .commit();
        }
    }

    /**
     * Helper method to trigger an immediate sync ("refresh").
     * <p/>
     * Note that SYNC_EXTRAS_MANUAL will cause an immediate sync, without any optimization to
     * preserve battery life.
     */
    public static void TriggerRefresh(String accountName) {
        // Both extras together ask for a sync now, ahead of the scheduler and regardless of
        // battery or network conditions.
        Bundle b = new Bundle();
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                GenericAccountService.GetAccount(accountName),
                CONTENT_AUTHORITY,
                b);
    }

}
