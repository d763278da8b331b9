/*
 * Hosts one process-wide GGSyncAdapter, created once under a lock in onCreate, and gives its
 * binder to the sync framework in onBind.
 */
package com.lorrirex.android.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GGSyncService extends Service {
    private static GGSyncAdapter mSyncAdapter = null;
    private static final Object mSyncAdapterLock = new Object();
	
    @Override
    public void onCreate() {
    	synchronized (mSyncAdapterLock) {
            if (mSyncAdapter == null)
               mSyncAdapter = new GGSyncAdapter(getApplicationContext(), true);
        }
    }
		
    @Override
	public IBinder onBind(Intent intent) {
    	return mSyncAdapter.getSyncAdapterBinder();
	}
}
