/*
 * Caches still bitmaps, keyed by still name, in two layers: an LRU in memory limited by bytes, and
 * a DiskLruCache under the params' folder. The instance is stored in a retained headless fragment,
 * so findOrCreateCache returns the same cache after an activity is recreated. The disk layer does
 * nothing until initDiskCache opens it, and it does nothing again after close; each disk method
 * checks for null. Disk access is synchronized on the instance, while memory lookups depend on
 * LruCache's own locking. Disk errors are swallowed, so a failed write or read behaves like a
 * cache miss.
 */
package com.syreno.guessmovie.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Memory and disk cache of still bitmaps by still name. The disk cache is opened by
 * initDiskCache(), off the main thread.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    private final ImageCacheParams mCacheParams;
    private final LruCache<String, Bitmap> mMemoryCache;
    private DiskLruCache mDiskLruCache;

    public static class ImageCacheParams {
        public File diskCacheDir;
        /**
         * 8 MiB (8,388,608), counted in bytes because sizeOf returns each bitmap's byte count.
         */
        public int memCacheSize = 8 * 1024 * 1024;
        /**
         * 16 MiB of disk space for PNG-encoded stills.
         */
        public long diskCacheSize = 16 * 1024 * 1024;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }
    }

    private ImageCache(ImageCacheParams cacheParams) {
        mCacheParams = cacheParams;
        mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Weighing entries by bytes makes the LRU evict once the total pixel memory passes
                // memCacheSize, not once an entry count is reached.
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * The cache is kept in a retained fragment, so a recreated activity finds the same one.
     */
    public static ImageCache findOrCreateCache(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        // The fragment is found by the TAG string, so only one cache per fragment manager is made
        // under this name.
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
        }
        // A retained fragment that exists without a cache gets a new cache, built from the params
        // passed in this call.
        if (retainFragment.imageCache == null) {
            retainFragment.imageCache = new ImageCache(cacheParams);
        }
        return retainFragment.imageCache;
    }

    public synchronized void initDiskCache() {
        if (mDiskLruCache == null) {
            try {
                // App version 1 and one value per entry. On an IOException the field stays null,
                // and later disk calls act as misses.
                mDiskLruCache = DiskLruCache.open(mCacheParams.diskCacheDir, 1, 1, mCacheParams.diskCacheSize);
            } catch (IOException e) {
                mDiskLruCache = null;
            }
        }
    }

    public void addBitmapToCache(String data, Bitmap bitmap, boolean toDisk) {
        // The memory layer is always updated, even when the disk layer is closed or the write
        // fails.
        mMemoryCache.put(data, bitmap);
        if (toDisk) {
            synchronized (this) {
                try {
                    // Disk keys are JsonUtils.getMd5 of the name. DiskLruCache.edit returns null
                    // while another edit of that entry is open, and that write is then skipped.
                    DiskLruCache.Editor editor = mDiskLruCache == null ? null : mDiskLruCache.edit(JsonUtils.getMd5(data));
                    if (editor != null) {
                        OutputStream out = editor.newOutputStream(0);
                        // PNG is lossless, so the quality value 100 has no effect and the bitmap
                        // is stored without loss.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                        editor.commit();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String data) {
        return mMemoryCache.get(data);
    }

    public synchronized Bitmap getBitmapFromDiskCache(String data) {
        try {
            DiskLruCache.Snapshot snapshot = mDiskLruCache == null ? null : mDiskLruCache.get(JsonUtils.getMd5(data));
            if (snapshot != null) {
                try {
                    // The stream is decoded while the snapshot is open, and the finally block
                    // closes it after the decode, whether it succeeded or failed.
                    return BitmapFactory.decodeStream(snapshot.getInputStream(0));
                } finally {
                    snapshot.close();
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    public synchronized void clearCache() {
        mMemoryCache.evictAll();
        if (mDiskLruCache != null) {
            try {
                // delete closes the cache and removes its folder. The field is then reset so that
                // initDiskCache reopens an empty cache in the same place.
                mDiskLruCache.delete();
            } catch (IOException e) {
            }
            mDiskLruCache = null;
            initDiskCache();
        }
    }

    public synchronized void flush() {
        try {
            if (mDiskLruCache != null) {
                mDiskLruCache.flush();
            }
        } catch (IOException e) {
        }
    }

    public synchronized void close() {
        try {
            if (mDiskLruCache != null) {
                mDiskLruCache.close();
            }
        } catch (IOException e) {
        }
        // Left null, so later reads and writes skip the disk until initDiskCache is called again.
        mDiskLruCache = null;
    }

    public static class RetainFragment extends Fragment {
        private ImageCache imageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps imageCache alive when the host activity is destroyed
            // and rebuilt.
            setRetainInstance(true);
        }
    }
}
