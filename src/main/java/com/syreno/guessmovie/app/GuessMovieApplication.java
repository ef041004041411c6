/*
 * Starts the app: it starts the metrics and Facebook SDKs, asks for or refreshes a device uuid in
 * the background, creates a shared Wi-Fi lock, calls StartGameActivity's gameEnable and
 * getImagePathUrl, and builds the User-Agent string. The uuid goes from uuidRequest() into
 * SetupStartUpTask, which calls the startup endpoint off the main thread and parses the uuid from
 * its JSON; onPostExecute then saves it to shared preferences when none is stored yet. getClient()
 * builds one OkHttp client on first use, and its network interceptor adds the static userAgent to
 * every request, so makeUserAgent() must have run before that client sends anything.
 */
package com.syreno.guessmovie.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.syreno.guessmovie.R;
import com.syreno.guessmovie.StartGameActivity;
import com.syreno.guessmovie.debug.Logger;
import com.syreno.guessmovie.utils.AdvertTask;
import com.syreno.guessmovie.utils.AsyncTask;
import com.syreno.guessmovie.utils.JsonUtils;
import com.yandex.metrica.YandexMetrica;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GuessMovieApplication extends Application {

    public static boolean noAdvert = true; // to show advert or not

    /**
     * Created once in onCreate and held in a static field, so every screen works with the same
     * lock. It is only created here, never acquired.
     */
    public static WifiManager.WifiLock wifiLock;

    private static final String TAG = "KinoPoisk Application";
    private static final String TRACKING_PREF_KEY = "trackiJan NovakngPreference";
    private static final String API_KEY = "YOUR_METRICA_API_KEY";
    private static final int SESSION_TIMEOUT_SECONDS = 10 * 60; // 10 minutes

    /**
     * The placeholders, in order, are: Android release, SDK level, package name, version name and
     * version code.
     */
    private static final String USER_AGENT_FORMAT =
            "Android client (%s / api%d), %s/%s (%d)";
    /**
     * Written once by makeUserAgent in onCreate, then read by the interceptor each time a request
     * goes out.
     */
    private static String userAgent;
    private static OkHttpClient client;

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.e(this, "Application onCreate!");
        // The SDKs are started before uuidRequest(), which starts the startup request.
        initializeSdks();

        uuidRequest();

        // The lock uses full Wi-Fi mode and the tag from Constants. Acquiring and releasing it is
        // up to the code that uses the static field.
        wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
                Constants.WIFI_LOCK_TAG);

        StartGameActivity.gameEnable(this); //  Check game enable
        StartGameActivity.getImagePathUrl(StartGameActivity.loadHiRes); // Load images path

        // Runs last in onCreate. Until it returns, userAgent is still null, and the interceptor
        // reads that field at request time.
        makeUserAgent();
    }

    private void initializeSdks() {
        initializeMetrics();
        FacebookSdk.sdkInitialize(this);
    }

    private void initializeMetrics() {
        YandexMetrica.activate(getApplicationContext(), API_KEY);
        YandexMetrica.enableActivityAutoTracking(this);
        YandexMetrica.setSessionTimeout(SESSION_TIMEOUT_SECONDS);
    }

    /** This needed to send request for advertising asynchronously */
    public static AdvertTask getAdvert(String lang, String width,
                                       Context c, boolean fromCache, String screens, String uuid) {
        // The uuid goes only into the request string; the other arguments configure the task
        // itself.
        String mReq = JsonUtils.buildAdvertRequestString(uuid); // make query string

        AdvertTask task = new AdvertTask(lang, width,
                c, fromCache, screens);

        // The task is started on AsyncTask.DUAL_THREAD_EXECUTOR with the request string as its
        // only parameter, and the running task is returned to the caller.
        task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, mReq);
        return task;
    }

    /** Picks the screen size bucket by the larger side of the screen. */
    public static String getScreenSizeParam(int width, int height) {
        final String[] SCREEN_VALUES = { "480x320", "800x480", "1024x768" };
        // Only the longer side counts. 720x1280 gives 1280, which is at least 1024, so the result
        // is "1024x768". 480x800 gives 800, which keeps the middle value. 320x480 gives 480, which
        // is under 800, so the result is "480x320".
        int maxSize = Math.max(width, height);

        String screenParam = SCREEN_VALUES[1];
        if (maxSize < 800) {
            screenParam = SCREEN_VALUES[0];
        } else if (maxSize >= 1024) {
            screenParam = SCREEN_VALUES[2];
        }
        return screenParam;
    }

    /**
     * Asks the startup endpoint for a uuid, sending device, app and screen details as query
     * parameters. The result is the uuid string, or null on any failure. The constructor captures
     * every input, so doInBackground needs nothing from the main thread.
     */
    public static class SetupStartUpTask extends AsyncTask<String, Void, String> {

        private int screenHeight, screenWidth, density;
        private String locale, appName, appVersion;

        public SetupStartUpTask(int screenHeight, int screenWidth, String locale, int density,
                                String appVersion, String appName) {
            this.screenHeight = screenHeight;
            this.screenWidth = screenWidth;
            this.locale = locale;
            this.density = density;

            this.appName = appName;
            this.appVersion = appVersion;
        }

        @Override
        protected String doInBackground(String... params) {
            String uuid = null;

            boolean isTablet = isTablet(screenWidth, screenHeight, density);

            try {
                final String HTTPS = "https://";
                final String URL_PART_SETUP = HTTPS + "startup.moviequiz.example/guessmovie/startup";
                Uri uri = Uri.parse(URL_PART_SETUP)
                        .buildUpon()
                        .appendQueryParameter("manufacturer", Build.MANUFACTURER)
                        .appendQueryParameter("model", Build.MODEL)
                        .appendQueryParameter("os_version", Build.VERSION.RELEASE)
                        .appendQueryParameter("protocol_version", "2")
                        .appendQueryParameter("app_version", appVersion)
                        .appendQueryParameter("app_version_name", appName)
                        .appendQueryParameter("app_platform",
                                             isTablet? "apad" : "android")
                        .appendQueryParameter("screen_width",
                                              String.valueOf(screenWidth))
                        .appendQueryParameter("screen_height",
                                              String.valueOf(screenHeight))
                        .appendQueryParameter("locale", locale)
                        .build();

                // add UUID if we have one
                String uuidHash = (params != null && params.length > 0) ? params[0] : "";
                // A missing or empty parameter adds no uuid parameter at all, and that is how
                // uuidRequest asks for a new uuid.
                if (!TextUtils.isEmpty(uuidHash)){
                    uri = uri.buildUpon().appendQueryParameter("uuid", uuidHash).build();
                }

                URL url = new URL(uri.toString());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Accept", "application/json");
                // Allows 5 s to connect and 15 s to read. A timeout throws, lands in the outer
                // catch and returns a null uuid.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(15000);

                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                String strFileContents = "";
                try {
                    // Reads 1024 bytes at a time, turns each chunk into a String and appends it,
                    // until read returns -1 at the end of the stream.
                    byte[] contents = new byte[1024];

                    int bytesRead;
                    while ((bytesRead = in.read(contents)) != -1) {
                        strFileContents = strFileContents + new String(contents, 0, bytesRead);
                    }
                    uuid = getUUID(strFileContents);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } catch (Exception e) {
                uuid = null;
            }

            return uuid;
        }

        /**
         * Treats the screen as a tablet when its diagonal is over 6 inches: the pixel diagonal
         * divided by dots per inch. For 800x1280 at 213 dpi, sqrt(640000 + 1638400) is about 1509,
         * which gives about 7.1 inches, so it counts as a tablet. 720x1280 at 320 dpi gives about
         * 4.6 inches, so it does not.
         */
        private boolean isTablet(int screenWidth, int screenHeight, int screenDensity) {
            int wP = screenWidth * screenWidth;
            int hP = screenHeight * screenHeight;

            double size = Math.sqrt(wP + hP) / screenDensity;
            return size > 6.0;
        }

        /**
         * Expects JSON shaped like {"uuid": {"value": "..."}}. A missing key or bad JSON returns
         * null here; a field of the wrong type throws ClassCastException, which doInBackground's
         * catch turns into null.
         */
        private String getUUID(String responseString) {
            String uuid = null;
            try {
                JSONObject rootElem = new JSONObject(responseString);
                JSONObject uuidElem = (JSONObject) rootElem.get("uuid");

                uuid = (String)uuidElem.get("value");
            } catch (JSONException e) {
                uuid = null;
            }

            return uuid;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // This only shows a short toast; no memory is freed here.
        Toast.makeText(this, getText(R.string.low_memory_alert), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the startup request from the display metrics, the locale and the version name, then
     * starts it with or without the stored uuid.
     */
    public void uuidRequest(){
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        Locale locale = getResources().getConfiguration().locale;

        // These are fallbacks. appVersionName stays "1.03" if the package lookup fails, and
        // appVersion is used only when the version name ends up empty.
        String appVersionName = "1.03";
        String appVersion = "103";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        String lastVerString = null;
        String appNameVersion = null;

        // Worked example: for "1.2.3", lastIndexOf returns 3, so lastVerString joins "1.2" and "3"
        // into "1.23" (only the last dot is removed), while appNameVersion removes every dot and
        // gives "123". For "1.03" both become "103".
        if (!TextUtils.isEmpty(appVersionName)){
            int indx = appVersionName.lastIndexOf('.');

            lastVerString = appVersionName.substring(0, indx)
                    .concat(appVersionName.substring(indx + 1));
            appNameVersion = appVersionName.replace(".", "");
        }

        // Argument order matters here. The dot-free appNameVersion goes into the constructor's
        // appVersion parameter, and lastVerString goes into appName.
        SetupStartUpTask startUpTask = new SetupStartUpTask(screenHeight, screenWidth,
                locale.toString(), metrics.densityDpi,
                TextUtils.isEmpty(appNameVersion) ? appVersion : appNameVersion,
                TextUtils.isEmpty(lastVerString) ? appVersionName : lastVerString) {
            // Runs on the main thread once the answer is in. A non-empty uuid is saved when none
            // is stored, so later launches take the else branch below.
            @Override
            protected void onPostExecute(String uuid) {
                SharedPreferences prefs = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
                if (!TextUtils.isEmpty(uuid) && TextUtils.isEmpty(prefs.getString(Constants.UUID_PREFS, ""))) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // commit() writes synchronously, so the uuid is on disk before onPostExecute
                    // returns.
                    editor.putString(Constants.UUID_PREFS, uuid).commit();
                }
            }
        };

            String uuid = this.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).getString(Constants.UUID_PREFS,
                    "");

            // With no stored uuid, the task asks for one without waiting: start-up does not block
            // on the network, and onPostExecute saves the answer.
            if (TextUtils.isEmpty(uuid)){
                startUpTask.execute();
            } else {
                // With a stored uuid, the task still runs and sends it as "uuid", and its result is
                // not saved over the stored one.
                startUpTask.execute(uuid);
            }
    }

    /**
     * Provide global client use instead bunch of each one client
     * @return OkHttp client instance
     */
    public static OkHttpClient getClient() {
        // Built on the first call and reused on every later call, so all callers share one
        // connection pool and one interceptor.
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            List<Interceptor> interceptorList = builder.networkInterceptors();
            // Added as a network interceptor, so it runs for each request that actually goes over
            // the network, including redirects and retries.
            interceptorList.add(makeUserAgentInterceptor());
            client = builder.build();
        }
        return client;
    }

    /**
     * User-Agent set only once on application start.
     */
    private void makeUserAgent(){
        try {
            String packageName = getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            // Uses the default locale for number formatting. The result reads like "Android client
            // (<release> / api<sdk>), <package>/<versionName> (<versionCode>)".
            userAgent = String.format(Locale.getDefault(), USER_AGENT_FORMAT,
                     Build.VERSION.RELEASE, Build.VERSION.SDK_INT, packageName,
                     packageInfo.versionName, packageInfo.versionCode);
            Logger.e(GuessMovieApplication.class, "user agent: " + userAgent);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the exception is rethrown unchecked and
            // onCreate stops.
            throw new RuntimeException(e);
        }
    }

    private static Interceptor makeUserAgentInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                // header() replaces any User-Agent already on the request instead of adding a
                // second one.
                Request requestWithUserAgent = originalRequest.newBuilder()
                        .header("User-Agent", userAgent)
                        .build();
                return chain.proceed(requestWithUserAgent);
            }
        };
    }
}
