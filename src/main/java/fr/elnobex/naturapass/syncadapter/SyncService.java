package fr.elnobex.naturapass.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service the sync framework binds to run SyncAdapter (declared in the manifest with
 * res/xml/syncadapter.xml). One adapter serves the whole process.
 */
public class SyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();
    private static SyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock stops two service instances created at once from building two adapters. The
        // static adapter outlives each service instance.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so the adapter is set by now.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
