package fr.elnobex.naturapass.syncadapter;

import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.syncadapter.accounts.GenericAccountService;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

/**
 * The sync framework's part, for tests: runs the app's sync adapter once for the signed-in
 * account, as the system does when a requested or periodic sync is due.
 */
public final class SyncHost {

    private SyncHost() {
    }

    /**
     * Runs one pass on the caller's thread with empty extras and no provider client. The returned
     * SyncResult holds that pass's counts.
     */
    public static SyncResult sync(Context context) {
        SyncResult result = new SyncResult();
        // The account is built from the stored email, the same name the queued entries carry.
        new SyncAdapter(context, true).onPerformSync(GenericAccountService.GetAccount(PreferenceManager.getEmail(context)),
                new Bundle(), PublishcationEntry.CONTENT_AUTHORITY, null, result);
        return result;
    }
}
