/*
 * Robolectric tests of GuessMovieApplication against the game server whose requests Support's log
 * records. The main test covers the start-up request that fetches a uuid and stores it in
 * guessmovie_prefs without blocking the caller, then the stored uuid and app version sent on a
 * later start, and the app's User-Agent on the shared client. Another test checks that a start
 * failing TLS stores nothing. Smaller tests cover the low-memory toast, the screen-size bucket and
 * reading the uuid from the start-up JSON. logMark and awaitRequest limit each check to requests
 * logged after the mark.
 */
package com.syreno.guessmovie.app;

import static com.syreno.guessmovie.Support.awaitRequest;
import static com.syreno.guessmovie.Support.logMark;
import static com.syreno.guessmovie.Support.startUuid;
import static com.syreno.guessmovie.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.syreno.guessmovie.R;
import com.syreno.guessmovie.utils.AsyncTask;
import com.syreno.guessmovie.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class GuessMovieApplicationTest {

    /**
     * Robolectric creates the manifest's application class, so the cast holds.
     */
    private final GuessMovieApplication app = (GuessMovieApplication) RuntimeEnvironment.getApplication();

    /**
     * This is the same file and key that Support.startUuid polls.
     */
    private SharedPreferences uuidPrefs() {
        return app.getSharedPreferences("guessmovie_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void startStoresTheServersUuidAndSendsItOnLaterStarts() throws Exception {
        // The host created the app before the test; its start-up request is answered on its own.
        String uuid = startUuid();
        assertTrue(uuid, uuid.matches("[0-9a-f-]{36}"));

        // Start-up does not wait on the network: the answer is saved after uuidRequest returns.
        uuidPrefs().edit().clear().commit();
        app.uuidRequest();
        // The value is read right after the call returns, before the main looper has run, so an
        // empty value shows the answer is saved later.
        assertEquals("", uuidPrefs().getString("guessmovie_uuid_prefs", ""));
        uuid = startUuid();
        assertTrue(uuid, uuid.matches("[0-9a-f-]{36}"));

        int mark = logMark();
        // With a uuid already stored, the next start-up request must carry it in its query.
        uuidPrefs().edit().putString("guessmovie_uuid_prefs", "stored-uuid").commit();
        app.uuidRequest();
        String request = awaitRequest(mark, "/guessmovie/startup");
        assertTrue(request, request.contains("&uuid=stored-uuid"));
        assertTrue(request, request.contains("app_version=103&app_version_name=1.03&app_platform=android"));

        // Requests through the shared client carry the app's User-Agent.
        mark = logMark();
        // The ua_check text marks this request so its line can be picked out of the server log,
        // where headers appear between | signs.
        JsonUtils.advertCounterReq("https://api.example/qs/1.1.0/advertCounter?advert=ua_check");
        assertTrue(awaitRequest(mark, "ua_check").contains("| User-Agent: Android client ("
                + Build.VERSION.RELEASE + " / api" + Build.VERSION.SDK_INT + "), com.syreno.guessmovie/1.0.3 (103) |"));
    }

    @Test
    public void unreachableServerStoresNoUuid() throws Exception {
        startUuid();
        uuidPrefs().edit().clear().commit();
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        // A TLS context whose trust manager rejects every server certificate makes each HTTPS
        // handshake through HttpsURLConnection's default factory fail. The original factory is
        // kept so it can be restored.
        SSLContext trustsNothing = SSLContext.getInstance("TLS");
        trustsNothing.init(null, new javax.net.ssl.TrustManager[]{new javax.net.ssl.X509TrustManager() {
            public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a)
                    throws java.security.cert.CertificateException {
                throw new java.security.cert.CertificateException("not the server");
            }

            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustsNothing.getSocketFactory());
        try {
            app.uuidRequest();
            // Start-up tasks run one after another: this one ends after the request has failed.
            AtomicBoolean done = new AtomicBoolean();
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... nothing) {
                    return null;
                }

                protected void onPostExecute(Void nothing) {
                    done.set(true);
                }
            }.execute();
            // waitFor runs the main looper, which lets onPostExecute set the flag.
            waitFor("the start-up request", done::get);
        } finally {
            // The factory is put back in finally so later tests can reach the server over HTTPS.
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
        assertEquals("", uuidPrefs().getString("guessmovie_uuid_prefs", ""));
    }

    @Test
    public void lowMemoryIsShown() {
        app.onLowMemory();
        assertEquals(app.getString(R.string.low_memory_alert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenSizeBucketFollowsTheLargerSide() {
        // The bucket follows the larger side, whichever argument holds it: 799 gives 480x320, 800
        // and 1023 give 800x480, and 1024 gives 1024x768.
        assertEquals("480x320", GuessMovieApplication.getScreenSizeParam(799, 480));
        assertEquals("800x480", GuessMovieApplication.getScreenSizeParam(480, 800));
        assertEquals("800x480", GuessMovieApplication.getScreenSizeParam(1023, 600));
        assertEquals("1024x768", GuessMovieApplication.getScreenSizeParam(720, 1024));
    }

    @Test
    public void uuidIsReadFromItsValueOnly() throws Exception {
        // getUUID is private, so it is reached by reflection on a task built only to call it.
        Method getUUID = GuessMovieApplication.SetupStartUpTask.class.getDeclaredMethod("getUUID", String.class);
        getUUID.setAccessible(true);
        GuessMovieApplication.SetupStartUpTask task = new GuessMovieApplication.SetupStartUpTask(1, 1, "en", 1, "1", "1");
        // Only uuid.value is read. A top-level id key gives null, and text that is not JSON gives
        // null rather than an exception.
        assertEquals("abc", getUUID.invoke(task, "{\"uuid\":{\"value\":\"abc\"}}"));
        assertNull(getUUID.invoke(task, "{\"id\":\"abc\"}"));
        assertNull(getUUID.invoke(task, "not json"));
    }
}
