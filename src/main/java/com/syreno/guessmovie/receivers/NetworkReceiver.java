/*
 * Handles each connectivity broadcast it receives. It sets the shared static
 * StartGameActivity.loadHiRes from the active network's type and the static networkPref flag, and
 * shows a toast when there is no active network.
 */
package com.syreno.guessmovie.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.syreno.guessmovie.R;
import com.syreno.guessmovie.StartGameActivity;

public class NetworkReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		
		// With networkPref off, only Wi-Fi turns high resolution on. With networkPref on and a
		// network present, only mobile data turns it off; any other network type leaves the
		// previous value unchanged.
		if (!StartGameActivity.networkPref && networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			StartGameActivity.loadHiRes = true;
		} else if (StartGameActivity.networkPref && networkInfo != null){
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
				StartGameActivity.loadHiRes = false;
			} 
		} else if (networkInfo == null){
			StartGameActivity.loadHiRes = false;
			Toast.makeText(context, R.string.lost_connection, Toast.LENGTH_SHORT).show();
		} else {
			StartGameActivity.loadHiRes = false;
		}
		
	}
}
