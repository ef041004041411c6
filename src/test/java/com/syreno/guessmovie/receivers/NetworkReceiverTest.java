/*
 * Tests the app's connectivity receiver. After a connection-change broadcast, it sets
 * StartGameActivity.loadHiRes from the connection type, the wifi-only setting and the value
 * loadHiRes had before. It also shows a toast when the connection is lost.
 */
package com.syreno.guessmovie.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.syreno.guessmovie.R;
import com.syreno.guessmovie.StartGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The connection changes to the given type (-1: none), and the system announces it. */
    private boolean hiResAfter(boolean onlyWifi, int type, boolean hiResBefore) {
        // The shadow hands this network to anyone who asks the ConnectivityManager. Both statics
        // are set before the broadcast because the result depends on them.
        NetworkInfo network = type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        StartGameActivity.networkPref = onlyWifi;
        StartGameActivity.loadHiRes = hiResBefore;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast, so the receiver has run before loadHiRes
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return StartGameActivity.loadHiRes;
    }

    @Test
    public void lostConnectionTurnsLargeStillsOffAndIsShown() {
        assertEquals(false, hiResAfter(false, -1, true));
        assertEquals(app.getString(R.string.lost_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void largeStillsFollowTheConnectionAndTheWifiSetting() {
        // Wifi without the wifi-only setting turns large stills on, and mobile turns them off
        // either way. With wifi-only set, wifi keeps the value it had: true stays true and false
        // stays false.
        assertEquals(true, hiResAfter(false, ConnectivityManager.TYPE_WIFI, false));
        assertEquals(false, hiResAfter(false, ConnectivityManager.TYPE_MOBILE, true));
        assertEquals(false, hiResAfter(true, ConnectivityManager.TYPE_MOBILE, true));
        assertEquals(true, hiResAfter(true, ConnectivityManager.TYPE_WIFI, true));
        assertEquals(false, hiResAfter(true, ConnectivityManager.TYPE_WIFI, false));
        // None of these connected changes shows a toast. Robolectric clears toasts between tests,
        // so the lost-connection toast doesn't carry over.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
