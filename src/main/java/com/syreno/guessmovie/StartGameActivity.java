/*
 * Serves as the main menu and as the shared settings store for every other screen. Its static
 * fields hold the preferences, the chosen game mode, the locale, the screen size and the single
 * image fetcher, and other screens read them directly. gameEnable must run before any screen
 * opens, because prefs stays null until then and readSettings, onResume and every save helper
 * depend on it. onCreate builds the fetcher and binds LowMemoryService. Each onResume re-reads the
 * settings, rebuilds the activity if the language changed, and then requests an advert. A mode
 * button stores its game type and opens the loading screen.
 */
package com.syreno.guessmovie;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.syreno.guessmovie.app.Constants;
import com.syreno.guessmovie.app.GuessMovieApplication;
import com.syreno.guessmovie.receivers.NetworkReceiver;
import com.syreno.guessmovie.utils.AdvertTask;
import com.syreno.guessmovie.utils.ImageCache;
import com.syreno.guessmovie.utils.ImageFetcher;

import java.util.Calendar;
import java.util.Locale;

/**
 * Main menu: one button per game mode, and the rules, info and settings screens. Its statics hold
 * the settings and the shared image fetcher that every other screen reads.
 */
public class StartGameActivity extends FragmentActivity implements View.OnClickListener {

    private static final String IMAGE_CACHE_DIR = "stills";
    /**
     * One hour in milliseconds (3,600,000), the age limit for the last saved check time in
     * onResume.
     */
    private static final long ONE_HOUR_MS = 60 * 60 * 1000;

    /**
     * Index 1 ("en") is the default language wherever no locale has been saved.
     */
    public static final String[] localeTypes = {"ru", "en"};

    /**
     * Null until gameEnable assigns the default shared preferences, so reading settings or saving
     * any value before that call fails.
     */
    public static SharedPreferences prefs;
    public static boolean soundOn = true;
    public static boolean networkPref = false;
    public static boolean loadHiRes = false;
    public static boolean startedMain = false;
    public static String mAppLocale = localeTypes[1];
    public static int gameType = 0;
    /**
     * Starts as the smaller width and only changes when getImagePathUrl runs; onResume sends
     * whatever value it holds at that moment to getAdvert.
     */
    public static String RespWidth = "480";
    public static int disp_width;
    public static int disp_height;
    public static Typeface mTf = Typeface.DEFAULT;
    public static Animation out_w;
    public static ImageFetcher mImageFetcher;
    public static AdvertTask advertTask;
    /**
     * Holds the last menu instance that was created, so that showMainGameActivity can start
     * screens from static code.
     */
    private static Activity mStartAct;

    /** LowMemoryService only has to stay bound while the menu lives. */
    private final ServiceConnection memoryServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is fixed to landscape before the layout is set, so the layout is built for
        // that orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The locale is applied before setContentView, so the views are inflated with strings in
        // the saved language.
        setLocale(this);
        setContentView(R.layout.start_game);
        mStartAct = this;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        disp_width = metrics.widthPixels;
        disp_height = metrics.heightPixels;
        out_w = AnimationUtils.loadAnimation(this, R.anim.tips_out);

        mImageFetcher = new ImageFetcher(this);
        // The retained cache puts its disk files in a "stills" folder inside the app's cache
        // directory, and it is kept across activity recreation.
        mImageFetcher.addImageCache(getSupportFragmentManager(), new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR));

        int[] buttons = {R.id.buttonGameType0, R.id.buttonGameType1, R.id.buttonGameType2,
                R.id.buttonRules, R.id.buttonInfo, R.id.buttonSettings};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        // BIND_AUTO_CREATE starts the service if it is not running, and the binding lasts until
        // onDestroy unbinds it.
        bindService(new Intent(this, LowMemoryService.class), memoryServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings may have changed on the settings screen.
        String shownLocale = mAppLocale;
        readSettings();
        setLocale(this);
        // The views were made in the old language.
        if (!mAppLocale.equals(shownLocale)) {
            // The new instance runs onResume again with the new language in place. The return
            // skips the advert request here, so the request is made only once, by the rebuilt
            // screen.
            recreate();
            return;
        }

        // True when the last check saved under PREFS_CHECK_ONE_HOUR is less than an hour old. For
        // example, a value saved at 10:00 and read at 10:30 gives 30 min < 60 min, so the cache is
        // used. A key that was never saved reads as 0, so the difference is the whole current time
        // and the result is false.
        boolean fromCache = Calendar.getInstance().getTimeInMillis()
                - prefs.getLong(Constants.PREFS_CHECK_ONE_HOUR, 0) < ONE_HOUR_MS;
        String uuid = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).getString(Constants.UUID_PREFS, "");
        // A new task replaces the old one on every resume, and it is sent the current locale,
        // width, screen-size parameter and saved uuid.
        advertTask = GuessMovieApplication.getAdvert(mAppLocale, RespWidth, this, fromCache,
                GuessMovieApplication.getScreenSizeParam(disp_width, disp_height), uuid);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(memoryServiceConnection);
    }

    /** A mode button's tag is its game type. */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonRules) {
            startActivity(new Intent(this, RegulationsActivity.class));
        } else if (id == R.id.buttonInfo) {
            startActivity(new Intent(this, InfoActivity.class));
        } else if (id == R.id.buttonSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // Every mode button needs a numeric String tag. The parsed number is saved, so
            // gameEnable restores the same mode on the next start.
            gameType = Integer.parseInt((String) v.getTag());
            saveIntToPref(Constants.PREFS_GAME_TYPE, gameType);
            startLoadingActivity(this);
        }
    }

    /** Loads the settings before any screen opens. */
    public static void gameEnable(Context c) {
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        readSettings();
        gameType = prefs.getInt(Constants.PREFS_GAME_TYPE, 0);
        // Calls the receiver directly with a synthetic connectivity intent, so its handling runs
        // once at startup without waiting for a real broadcast.
        new NetworkReceiver().onReceive(c, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static void readSettings() {
        soundOn = prefs.getBoolean(Constants.PREFS_SOUND_ON, true);
        networkPref = prefs.getBoolean(Constants.PREFS_ONLY_WIFI_NETWORK, false);
        // Only these three settings are re-read on each resume; gameType is read only by
        // gameEnable.
        mAppLocale = prefs.getString(Constants.PREFS_LOCALIZATION, localeTypes[1]);
    }

    /** The stills' folder for the larger or the smaller width; that width is also sent as Image-Width. */
    public static String getImagePathUrl(boolean hiRes) {
        // Has a side effect: the chosen width stays in RespWidth and is sent with later advert
        // requests. For example, true gives "960" and a path ending in "/960".
        RespWidth = hiRes ? "960" : "480";
        return Constants.IMAGE_DOWNLOAD_BASE_URL + "/" + RespWidth;
    }

    public static void setLocale(Context c) {
        Configuration config = c.getResources().getConfiguration();
        config.locale = new Locale(mAppLocale);
        // Changes the configuration of the context's resources, so only strings loaded after this
        // call use the new locale.
        c.getResources().updateConfiguration(config, c.getResources().getDisplayMetrics());
    }

    public static void saveBooleanToPref(String key, boolean value) {
        // commit writes synchronously on the calling thread, so the value is on disk when the call
        // returns.
        prefs.edit().putBoolean(key, value).commit();
    }

    public static void saveIntToPref(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public static void saveCurrentTime(String key) {
        prefs.edit().putLong(key, Calendar.getInstance().getTimeInMillis()).commit();
    }

    public static void saveTrueAnsweredCounter(int count) {
        // Adds count to the stored total rather than replacing it; a stored 40 plus a count of 5
        // saves 45, and a missing key starts from 0.
        saveIntToPref(Constants.PREFS_COUNT_TRUE_ANSWERED_STILLS, prefs.getInt(Constants.PREFS_COUNT_TRUE_ANSWERED_STILLS, 0) + count);
    }

    public static void saveQuickStillsCounter(int count) {
        saveIntToPref(Constants.PREFS_QUICK_FRAME_COUNTER, prefs.getInt(Constants.PREFS_QUICK_FRAME_COUNTER, 0) + count);
    }

    public static void startLoadingActivity(Activity a) {
        a.startActivity(new Intent(a, LoadingActivity.class));
    }

    public static void showMainGameActivity() {
        // Uses the menu instance recorded in onCreate, so it works only after a menu has been
        // created.
        mStartAct.startActivity(new Intent(mStartAct, MainActivity.class));
    }
}
