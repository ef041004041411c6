/*
 * On the system's low-storage broadcast, clears the stills cache held by the menu's fetcher and
 * shows a short toast.
 */
package com.syreno.guessmovie.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.syreno.guessmovie.R;
import com.syreno.guessmovie.StartGameActivity;

/**
 * On low storage, frees the stills' image cache and tells the player.
 */
public class MemoryBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
            // The fetcher is null until the menu has been created, so the cache clearing is
            // skipped then, but the toast still shows.
            if (StartGameActivity.mImageFetcher != null) {
                StartGameActivity.mImageFetcher.clearCache();
            }
            Toast.makeText(context, R.string.low_memory_alert, Toast.LENGTH_SHORT).show();
        }
    }
}
