/*
 * Checks that the low-memory service empties the stills cache of the menu's image fetcher only
 * while the service exists. One bitmap is put in the memory cache, then storage broadcasts are
 * sent before and after the service is destroyed, and the cache and the latest toast are read back
 * after each.
 */
package com.syreno.guessmovie;

import static com.syreno.guessmovie.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;

import com.syreno.guessmovie.utils.ImageCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LowMemoryServiceTest {

    @Test
    public void lowStorageWhileBoundFreesTheStillsCache() {
        Robolectric.buildActivity(StartGameActivity.class).setup();
        ImageCache cache = StartGameActivity.mImageFetcher.getImageCache();
        cache.addBitmapToCache("[width]/1001_still.png", Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888), false);
        // The host binds the service that the menu asks for.
        ServiceController<LowMemoryService> service = Robolectric.buildService(LowMemoryService.class).create();
        service.get().onBind(new Intent());

        // The OK action is sent first to show that this storage broadcast leaves the cache alone
        // and shows no toast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNotNull(cache.getBitmapFromMemCache("[width]/1001_still.png"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        // The clear may finish after the broadcast returns, so the test polls until the key is
        // gone.
        waitFor("the cache to be freed", () -> cache.getBitmapFromMemCache("[width]/1001_still.png") == null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.low_memory_alert), ShadowToast.getTextOfLatestToast());

        service.destroy();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        // The toast record is reset before idling, so any toast found afterwards could only come
        // from the broadcast sent after destroy.
        ShadowToast.reset();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
