/*
 * Holds app-wide compile-time constants: feature flags, contact and store addresses, Intent extra
 * keys, SharedPreferences file and key names, server endpoints, and key strings. The class cannot
 * be instantiated, so code reads the fields statically. The string values must stay unchanged to
 * keep matching data that is already stored.
 */
package com.syreno.guessmovie.app;

/*
 * Constants according to application
 * */
public final class Constants {

    public static final String GA_ID = "UA-00000000-0";

    /**
     * Both flags are static final booleans, which makes them compile-time constants copied into
     * every class that uses them. Changing one means recompiling those classes, not just this one.
     */
    public static final boolean SAMSUNG_APPS = false;
    public static final boolean DEBUG_MODE = false;

    public static final String GAME_MAIL = "game@moviequiz.example";
    public static final String GAME_URL = "https://www.moviequiz.example/games/guessmovie/";
    /**
     * Each store has two URIs: one that opens the related app and one that opens this game,
     * differing only in the package id at the end.
     */
    public static final String GAME_SAMSUNG_APPS_KP_URI = "samsungapps://ProductDetail/ru.kinopoisk";
    public static final String GAME_GOOGLE_MARKET_KP_URI = "market://details?id=ru.kinopoisk";
    public static final String GAME_SAMSUNG_APPS_GAME_URI = "samsungapps://ProductDetail/com.syreno.guessmovie";
    public static final String GAME_GOOGLE_MARKET_GAME_URI = "market://details?id=com.syreno.guessmovie";

    public static final String APP_KINOPOISK_PACKAGE_NAME = "ru.kinopoisk";

    //  Bundle values

    public static final String INTENT_URL = "authorization_url";
    /**
     * These are extra keys shared by the sender and the receiver of an Intent or Bundle. Both
     * sides must use the same constant, or the receiver finds nothing.
     */
    public static final String INTENT_SOCIAL_INDEX = "social_net_index";
    public static final String INTENT_CURRENT_GAME_SCORE = "current_game_points";
    public static final String INTENT_MESSAGE_TEXT = "message_text";
    public static final String EXTRA_USER_ID = "userId";

    //  Prefs values

    public static final String PREFS_SOUND_ON = "game_sound_on";
    /**
     * These are keys inside preference storage. Renaming a value loses whatever was saved under
     * the old name on devices that already have the app installed.
     */
    public static final String PREFS_LOCALIZATION = "game_locale";
    public static final String PREFS_QUICK_FRAME_COUNTER = "game_quick_frame_counter";
    public static final String PREFS_COUNT_TRUE_ANSWERED_STILLS = "game_count_true_answered";
    public static final String PREFS_GAME_TYPE = "game_type";
    public static final String PREFS_SPINNER_SEARCHLIST_INDEX = "searchlist_index";
    public static final String PREFS_MAX_SCORE_GAME1 = "game_type1_max";
    public static final String PREFS_MAX_SCORE_GAME2 = "game_type2_max";
    public static final String PREFS_MAX_SCORE_GAME3 = "game_type3_max";
    /**
     * PREFS_NAME is the preferences file name. GuessMovieApplication uses UUID_PREFS as a key
     * inside that file, not as a file of its own.
     */
    public static final String PREFS_NAME = "guessmovie_prefs";
    public static final String UUID_PREFS = "guessmovie_uuid_prefs";
    public static final String PREFS_SHOWED_RATE_DIALOG = "showed_rate_dialog";
    public static final String PREFS_CHECK_VERSION_TIME_MS = "check_version_start_time_ms";
    public static final String PREFS_RATE_DIALOG_TIME_MS = "rate_dialog_time_ms";
    public static final String PREFS_CHECK_ONE_HOUR = "check_one_hour_ms";
    public static final String PREFS_ONLY_WIFI_NETWORK = "play_only_wifi_network";

    public static final String WIFI_LOCK_TAG = "wifi_lock_tag";

    public static final String API_VERSION = "1.1.0";
    public static final String API_SECRET = "YOUR_API_SECRET";
    public static final String IMAGE_DOWNLOAD_BASE_URL = "http://st.moviequiz.example/images/guess_kadr_qs";
    /**
     * API_BASE_URL is API_BASE_QS followed by "/" and API_VERSION, joined at compile time.
     * Changing API_VERSION therefore moves every request built on API_BASE_URL to a different
     * path.
     */
    public static final String API_BASE_URL = "https://ext.moviequiz.example/qs/" + Constants.API_VERSION;
    public static final String API_BASE_QS = "https://ext.moviequiz.example/qs";

    public static final String KEY_IMAGE_NAME = "stillImage";
    public static final String KEY_NEW_VERSION = "newVersion";
    public static final String KEY_WHATS_NEW = "watsNew";
    public static final String KEY_RESPONSE_OPTIONS = "responseOptions";
    public static final String KEY_NAME = "name";
    public static final String KEY_YEAR = "year";
    public static final String KEY_RESULT_CODE = "resultCode";
    public static final String KEY_CORRECT_ANSWER = "isCorrectAnswer";
    public static final String KEY_STILLS = "stills";
    public static final String KEY_DATA = "data";

    public static final String VK_API_ID = "YOUR_VK_APP_ID";
    public static final String ADVERT_REQUEST_FILENAME = "advertising_request_text";

    /**
     * A private constructor with no other constructors means no instances can exist; the class
     * only carries static fields.
     */
    private Constants() {
    }
}
