/*
 * Fetches each movie still from the memory cache, then the disk cache, and otherwise starts one
 * background BitmapWorkerTask that calls the subclass's processBitmap. Each finished task updates
 * the frame's flags and the loading progress, shows the next frame if the game is waiting for one,
 * and starts the next download through StartGameActivity.mImageFetcher, so stills load as a chain
 * rather than in parallel batches. The static failedCounter tracks consecutive failures across
 * workers; once it exceeds four, loading is abandoned with a network error toast. Before the main
 * game starts, loading stops once more than four stills are preloaded, and the game starts through
 * a static handler. Cache init, clear, flush and close run off the UI thread through
 * CacheAsyncTask using the MESSAGE_* codes.
 */
package com.syreno.guessmovie.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.syreno.guessmovie.LoadingActivity;
import com.syreno.guessmovie.MainActivity;
import com.syreno.guessmovie.MainGameFragment;
import com.syreno.guessmovie.R;
import com.syreno.guessmovie.StartGameActivity;
import com.syreno.guessmovie.StillsManager;
import com.syreno.guessmovie.app.GuessMovieApplication;
import com.syreno.guessmovie.models.MovieFrame;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Loads movie stills in a background task, using a memory and disk cache, and drives the
 * loading screen and game flow depending on the loading results.
 * <p/>
 * Subclasses define how a bitmap is actually produced in {@link #processBitmap(Object)}.
 */
public abstract class ImageWorker {
    private static final String TAG = "ImageWorker";
    /**
     * Codes passed as the single parameter of CacheAsyncTask to pick the cache operation.
     */
    private static final int MESSAGE_CLEAR = 0;
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    private static final int MESSAGE_FLUSH = 2;
    private static final int MESSAGE_CLOSE = 3;
    /**
     * What code of the message sent to mStartMainGameActivity; the handler ignores the code and
     * starts the game for any message.
     */
    public static final int WHAT_START = 5;

    /**
     * Once true, loadImage returns null immediately and new tasks cancel themselves. It is set by
     * setExitTasksEarly or after enough stills are preloaded before the main game.
     */
    private boolean mExitTasksEarly = false;
    protected boolean mPauseWork = false;
    protected Resources mResources;

    private ImageCache.ImageCacheParams mImageCacheParams;
    private ImageCache mImageCache;

    /**
     * Shared by all workers. It is reset by the constructor and by every successful load, and
     * grows by one for each failure that happens while tasks are not exiting early.
     */
    public static int failedCounter = 0;

    protected Context mContext;

    /**
     * Create a new ImageWorker object.
     *
     * @param context        The context to use
     */
    protected ImageWorker(Context context) {
        mResources = context.getResources();
        mContext = context;
        failedCounter = 0;
    }

    /**
     * Returns the still of the given frame if it is found in the memory or disk cache of the
     * {@link ImageCache} set using {@link ImageWorker#addImageCache(android.support.v4.app.FragmentManager,
     * ImageCache.ImageCacheParams)}. Otherwise an {@link AsyncTask} is started to load the bitmap
     * asynchronously and null is returned.
     */
    public Bitmap loadImage(MovieFrame mf) {
        if (mf == null || mExitTasksEarly) {
            return null;
        }
        String mName = mf.getImageName();
        Bitmap bitmap = null;
        try {
            String resolution = StartGameActivity.getImagePathUrl(StartGameActivity.loadHiRes);
            // The caches are keyed by the raw name, while the download uses the name with
            // "[width]" replaced by the resolution segment. One still therefore has a single cache
            // key whichever resolution was fetched.
            String data = mName.replace("[width]", resolution);
            if (mImageCache != null && !mExitTasksEarly) {
                bitmap = mImageCache.getBitmapFromMemCache(mName);
                if (bitmap != null) {
                    // Bitmap found in memory cache
                    return bitmap;
                }
            }

            if (bitmap == null && mImageCache != null && !mExitTasksEarly) {
                bitmap = mImageCache.getBitmapFromDiskCache(mName);
                if (bitmap != null) {
                    // Bitmap found in disk cache
                    return bitmap;
                }
            }
            // A download starts only when this frame is not loading, loaded or known missing, and
            // StillsManager reports no load in progress, so stills are fetched one after another.
            if (bitmap == null && !mf.isLoading() && !mf.isLoaded() && !mf.isFileNotFound() && !mExitTasksEarly && StillsManager.getLoadingCounter() == 0) {
                BitmapWorkerTask task = new BitmapWorkerTask(mf);
                task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, data);
            }
        } catch (Exception e) {

        }
        // Also null when a task was just started; the bitmap reaches the caches once that task
        // finishes.
        return null;
    }

    /**
     * Adds an {@link ImageCache} to this {@link ImageWorker} to handle disk and memory
     * bitmap caching.
     *
     * @param fragmentManager
     * @param cacheParams     The cache parameters to use for the image cache.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCacheParams = cacheParams;
        // The memory cache is attached at once, while disk cache initialisation is queued as a
        // background task.
        setImageCache(ImageCache.findOrCreateCache(fragmentManager, mImageCacheParams));
        new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
    }

    /**
     * Sets the {@link ImageCache} object to use with this ImageWorker.
     *
     */
    public void setImageCache(ImageCache imageCache) {
        mImageCache = imageCache;
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {

        protected MovieFrame mframe;
        protected Object data;

        public BitmapWorkerTask(MovieFrame mf) {
            if (mf != null) {
                mframe = mf;
            }
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Background processing.
         */
        @Override
        protected Bitmap doInBackground(Object... params) {
            data = params[0];
            // The raw image name, the same key loadImage looks up, not the resolved download
            // string in params.
            String dataString = mframe.getImageName();
            Bitmap bitmap = null;
            if (!isCancelled()) {
                if (!mExitTasksEarly) {
                    // Marked before the slow work so that a concurrent loadImage call does not
                    // start a second task for this frame.
                    mframe.setLoading(true);
                    bitmap = processBitmap(params[0]);
                } else {
                    // set cancelled if mExitTasksEarly
                    cancel(true);
                }
                if (bitmap != null && mImageCache != null) {
                    mImageCache.addBitmapToCache(dataString, bitmap, true);
                }
            }
            return bitmap;
        }

        /**
         * Once the image is processed, updates the frame state and continues loading or starts the game
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The loading flag is cleared first, on both success and failure.
            if (mframe != null){
                mframe.setLoading(false);
            }
            try {
                if (bitmap != null) {
                    // A success resets the consecutive failure count, so four failures followed by
                    // a success return the counter to 0.
                    failedCounter = 0;
                    if (mframe != null) {
                        mframe.setLoaded(true);
                        mframe.setFileNotFound(false);
                        mframe.setFailedCounter(0);
                    }
                    if (LoadingActivity.mLoadingProgress != null) {
                        // Each successful still advances the loading screen's progress bar by one.
                        LoadingActivity.loadedCounter = LoadingActivity.loadedCounter + 1;
                        LoadingActivity.mLoadingProgress.setProgress(LoadingActivity.loadedCounter);
                    }
                    // If the game is waiting for the next frame (loadedNext), it shows that frame,
                    // enables the switcher and drawer, and queues WHAT_HV after 100 ms unless one
                    // is already pending. It then clears the waiting flag and hides the spinner.
                    if (StartGameActivity.startedMain && MainGameFragment.loadedNext) {
                        MovieFrame mf = MainGameFragment.stillsManager.loadNextFrame(true);
                        if (mf != null){
                            MainGameFragment.mFrameSwitcher.setEnabled(true);
                            MainGameFragment.mDrawer.setVisibility(View.VISIBLE);
                            if (!MainGameFragment.timeHandler.hasMessages(MainGameFragment.WHAT_HV)) {
                                MainGameFragment.timeHandler.sendEmptyMessageDelayed(MainGameFragment.WHAT_HV, 100);
                            }
                            MainGameFragment.loadedNext = false;
                            if (MainGameFragment.mLoadProgress != null){
                                MainGameFragment.mLoadProgress.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                } else {
                    // Failures caused by an early exit do not count towards the abort limit.
                    if (!mExitTasksEarly){
                        failedCounter = failedCounter + 1;
                    }
                    if (mframe != null) {
                        // A frame that was loaded before keeps its loaded state and is not
                        // reported as failed.
                        if (!mframe.isLoaded()) {
                            StillsManager.setFrameFailed(mframe);
                        }
                        if (StartGameActivity.startedMain && MainGameFragment.loadedNext) {
                            MainGameFragment.stillsManager.loadNextFrame(true);
                        }
                    }
                }

                // More than four means five failures in a row. The game or loading screen is
                // closed, the still list is emptied and a network error toast is shown.
                if (failedCounter > 4) {
                    try {
                        if (StartGameActivity.startedMain) {
                            MainActivity.finishKinoFrameMain(false);
                        }
                        LoadingActivity.mStills = new ArrayList<MovieFrame>();
                        LoadingActivity.finishLoading(true);
                        Toast.makeText(mContext, R.string.network_connection_error_message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {

                    }
                }
                int preloadedCnt = StillsManager.getPreloadedCounter();
                // Example: before the main game starts, with 5 stills preloaded and the loading
                // screen not paused, further loads stop and the game start is scheduled.
                if (!StartGameActivity.startedMain && preloadedCnt > 4 && !LoadingActivity.isPaused) {
                    mExitTasksEarly = true;
                    closeLoadingStartMain(preloadedCnt);
                }
                // Before the main game, the chain continues until 5 stills are preloaded or too
                // many failures occur. During the game it keeps fewer than 5 unseen stills
                // buffered: with 12 preloaded and 8 shown, 4 < 5, so one more is fetched.
                if (!StartGameActivity.startedMain && failedCounter <= 4 && StillsManager.getPreloadedCounter() < 5) {
                    StartGameActivity.mImageFetcher.loadImage(StillsManager.getFirstNotLoadedStills());
                } else if (StartGameActivity.startedMain && !mExitTasksEarly && StillsManager.getLoadingCounter() == 0 && StillsManager.getPreloadedCounter() - StillsManager.getShowedCounter() < 5) {
                    StartGameActivity.mImageFetcher.loadImage(StillsManager.getFirstNotLoadedStills());
                }
            } catch (Exception e) {

            }
        }

        /**
         * This method is called when cancel() is called. It can be overridden to perform any
         * required cleanup in the UI thread.
         */
        @Override
        protected void onCancelled(Bitmap bitmap) {
            super.onCancelled(bitmap);
        }
    }

    /**
     * Subclasses should override this to define any processing work that must happen to produce the
     * final bitmap. This will be executed in a background thread and be long running. For example,
     * you could resize a large bitmap here, or pull down an image from the network.
     *
     */
    protected abstract Bitmap processBitmap(Object data);

    /**
     * With an advert showing, the loading screen stays up for at least 3000 ms from
     * startLoadingTime. Example: 1200 ms passed gives a delay of 1800 ms. Past 3000 ms the delay
     * is 0 when cnt is at least 5 and 600 otherwise. With no advert the game starts without delay.
     */
    private void closeLoadingStartMain(int cnt) {
        long delay = 0L;
        if (!GuessMovieApplication.noAdvert) {
            long passedTime = Calendar.getInstance().getTimeInMillis() - LoadingActivity.startLoadingTime;
            if (passedTime < 3000L) {
                delay = 3000L - passedTime;
            } else if (cnt >= 5) {
                delay = 0L;
            } else {
                delay = 600L;
            }
        }
        mStartMainGameActivity.sendEmptyMessageDelayed(WHAT_START, delay);
    }

    /**
     * Static handler whose message content is ignored; any delivered message starts the main game
     * from the loading screen.
     */
    private static Handler mStartMainGameActivity = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoadingActivity.startMainGame();
        }
    };

    /**
     * Decodes the resource on each call and fades it in from transparent over 250 ms. After 400 ms
     * it plays StartGameActivity.out_w and hides the view.
     */
    public static void setTipsAlertBitmap(final ImageView iv, int id, Resources res) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        ColorDrawable transpDrawable = new ColorDrawable(Color.TRANSPARENT);
        TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                transpDrawable,
                new BitmapDrawable(res, bitmap)
        });
        iv.setImageDrawable(transpDrawable);
        iv.setVisibility(View.VISIBLE);
        iv.setImageDrawable(td);
        td.startTransition(250);
        iv.postDelayed(new Runnable() {
            @Override
            public void run() {
                iv.startAnimation(StartGameActivity.out_w);
                iv.setVisibility(View.GONE);
            }
        }, 400);
    }

    protected void initDiskCacheInternal() {
        if (mImageCache != null) {
            mImageCache.initDiskCache();
        }
    }

    protected void clearCacheInternal() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    protected void flushCacheInternal() {
        if (mImageCache != null) {
            mImageCache.flush();
        }
    }

    protected void closeCacheInternal() {
        if (mImageCache != null) {
            mImageCache.close();
            // Cleared after closing, so later cache calls and loadImage lookups skip the cache.
            mImageCache = null;
        }
    }

    /**
     * Each public cache call returns at once; the work runs in a new CacheAsyncTask.
     */
    public void clearCache() {
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    public void flushCache() {
        new CacheAsyncTask().execute(MESSAGE_FLUSH);
    }

    public void closeCache() {
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }

    protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            // params[0] must be an Integer message code; any other code does nothing.
            switch ((Integer) params[0]) {
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;
                case MESSAGE_INIT_DISK_CACHE:
                    initDiskCacheInternal();
                    break;
                case MESSAGE_FLUSH:
                    flushCacheInternal();
                    break;
                case MESSAGE_CLOSE:
                    closeCacheInternal();
                    break;
            }
            return null;
        }
    }
}
