/*
 * Service that exposes one shared SyncAdapter to the sync framework. onCreate builds it once under
 * the lock, and onBind returns its binder.
 */
package com.garrilia.boxen.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Creates the one SyncAdapter and binds it for the sync framework. */
public class SyncService extends Service
{
    private static final Object      lock        = new Object();
    /**
     * Static, so one adapter serves all instances of the service in the process.
     */
    static               SyncAdapter syncAdapter = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Depends on onCreate having run, which the Service lifecycle does before onBind.
        return syncAdapter.getSyncAdapterBinder();
    }
}
