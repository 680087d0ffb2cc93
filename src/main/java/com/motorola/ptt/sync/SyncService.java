package com.motorola.ptt.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the contact sync adapter of the app's account (manifest action
 * android.content.SyncAdapter, metadata res/xml/syncadapter.xml).
 */
public class SyncService extends Service {
    private static final Object sLock = new Object();
    private static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The adapter is static, so one instance serves the whole process even when the system
        // creates the service again.
        synchronized (sLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onBind runs after onCreate, so the adapter is set by now.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
