/*
 * Service that, while it exists, listens for storage-low, storage-ok and media-mounted broadcasts
 * through one MemoryBroadcastReceiver registered in onCreate and removed in onDestroy. Binding
 * returns a plain Binder whose transactions go to the default handling.
 */
package com.syreno.guessmovie;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.syreno.guessmovie.receivers.MemoryBroadcastReceiver;

public class LowMemoryService extends Service {
	
	private static final String TAG = "Low Memory Service";
	
	/**
	 * Only passes transactions to Binder's own handling, so binding gives no extra calls.
	 */
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
		        int flags) throws RemoteException {
		        return super.onTransact(code, data, reply, flags);
		    }
	};
	
	@Override
    public void onCreate() {
		try {
			registerMemoryBroadcastReceiver(this);
		}catch (Exception e){}
    }

    @Override
    public void onDestroy() {
    	// One unregister removes the receiver from both filters it was registered with.
    	if (memoryBroadcastReceiver != null){
    		try {
    			unregisterReceiver(memoryBroadcastReceiver);
    		}catch (Exception e){}
    	}
    }

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	
	private MemoryBroadcastReceiver memoryBroadcastReceiver;
	private void registerMemoryBroadcastReceiver(Context c){
		// The receiver is created once and reused for both registrations.
		if (memoryBroadcastReceiver == null) memoryBroadcastReceiver = new MemoryBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
		filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
		c.registerReceiver(memoryBroadcastReceiver, filter);
		// MEDIA_MOUNTED carries a file: URI, so its filter needs this scheme to match it. The
		// storage broadcasts carry no data, so they need a filter without one.
		IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addDataScheme("file");
		c.registerReceiver(memoryBroadcastReceiver, mediaFilter);
	}
}
