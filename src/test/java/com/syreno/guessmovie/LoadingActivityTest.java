/*
 * Runs the path from the menu to the loading screen and reads requests back through Support's log
 * helpers, which also make chosen requests fail. Each test opens the start menu, waits for its
 * advert task, presses a mode button and builds the loading screen from the intent the menu
 * started. Success hands off to the game through the menu's started activities. A refused request,
 * a failed image download, or back must close the screen with no game started.
 */
package com.syreno.guessmovie;

import static com.syreno.guessmovie.Support.awaitRequest;
import static com.syreno.guessmovie.Support.failRequests;
import static com.syreno.guessmovie.Support.logMark;
import static com.syreno.guessmovie.Support.requestsSince;
import static com.syreno.guessmovie.Support.startUuid;
import static com.syreno.guessmovie.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.syreno.guessmovie.utils.AdvertTask;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StartGameActivity menu;

    /**
     * Waiting for the menu's advert task to reach FINISHED before a mode is pressed keeps the
     * loading screen's advert checks from racing that task.
     */
    private void openMenuWithAdvert() {
        menu = Robolectric.buildActivity(StartGameActivity.class).setup().get();
        waitFor("the advert", () -> StartGameActivity.advertTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    /**
     * Modes 0, 1 and 2 pick the matching button, and the screen is built from the exact intent the
     * menu started. An index outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    private LoadingActivity load(int mode) {
        menu.findViewById(new int[]{R.id.buttonGameType0, R.id.buttonGameType1, R.id.buttonGameType2}[mode]).performClick();
        return Robolectric.buildActivity(LoadingActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    @Test
    public void loadsPageZeroAndTheFirstStillsThenOpensTheGameWithTheAdvertShown() {
        String uuid = startUuid();
        int mark = logMark();
        openMenuWithAdvert();
        LoadingActivity loading = load(2);

        ImageView image = loading.findViewById(R.id.loadedAdvertImage);
        assertNotNull(image.getDrawable());
        Button goToSite = loading.findViewById(R.id.go_to_site_button);
        assertEquals(View.VISIBLE, goToSite.getVisibility());
        assertEquals("Tickets", goToSite.getText().toString());
        assertEquals(Color.parseColor("#FFD54F"), goToSite.getCurrentTextColor());

        // Mode 2 asks for page 0 with isTimed=0. The space after the uuid marks the end of the
        // logged URL, so a longer uuid with the same prefix does not match.
        assertTrue(awaitRequest(mark, "/getStillsForQuiz?page=0&isTimed=0&key=").contains("&uuid=" + uuid + " "));

        waitFor("the game", () -> shadowOf(menu).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(loading.isFinishing());
        // The hand-off comes after the first five stills. The progress bar reached at least 5, and
        // each still was requested exactly once, with [width] filled in as 480.
        assertTrue(LoadingActivity.mLoadingProgress.getProgress() >= 5);
        for (int i = 0; i < 5; i++) {
            String still = LoadingActivity.mStills.get(i).getImageName().replace("[width]", "480");
            assertEquals(still, 1, requestsSince(mark, "st.moviequiz.example/images/guess_kadr_qs/" + still + " ").size());
        }
        assertEquals(1, requestsSince(mark, "/advertCounter?advert=loading_en").size());

        goToSite.performClick();
        Intent site = shadowOf(loading).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.moviequiz.example/cinema", site.getDataString());
    }

    @Test
    public void noAdvertForTheLocaleGivesThePlainScreen() {
        // With the locale set to ru before the menu opens, the plain layout is used: the label
        // shows the spaced loading text and there is no site button.
        StartGameActivity.prefs.edit().putString("game_locale", "ru").commit();
        openMenuWithAdvert();
        LoadingActivity loading = load(0);
        assertEquals("З а г р у з к а", ((android.widget.TextView) loading.findViewById(R.id.loadingLabelAdvert)).getText().toString());
        assertNull(loading.findViewById(R.id.go_to_site_button));
    }

    @Test
    public void advertWithoutTitleOrUsableColourGetsTheDefaults() {
        // Each tint (empty, the literal "null", and an unparsable string) is written as a cached
        // advert with an empty title. The hour check is stamped to now so the menu reads that
        // cache.
        for (String tint : new String[]{"", "null", "not a colour"}) {
            AdvertTask.writeToFile(app, "{\"resultCode\":\"0\",\"data\":{\"actionURL\":\"https://www.moviequiz.example/\","
                    + "\"actionTitle\":\"\",\"imageURL\":\"http://st.moviequiz.example/images/advert/loading_en.png\","
                    + "\"tintColor\":\"" + tint + "\"}}", "advertising_request_text_en");
            StartGameActivity.prefs.edit().putLong("check_one_hour_ms", System.currentTimeMillis()).commit();
            openMenuWithAdvert();
            LoadingActivity loading = load(0);
            Button goToSite = loading.findViewById(R.id.go_to_site_button);
            assertEquals(app.getString(R.string.qs_go_to_site), goToSite.getText().toString());
            assertEquals(Color.WHITE, goToSite.getCurrentTextColor());
            // Finishing here keeps one loading screen per pass.
            loading.finish();
        }
    }

    @Test
    public void refusedStillsRequestClosesTheScreenWithAMessage() {
        // Replacing the stored uuid with one the server refuses makes the stills request fail.
        app.getSharedPreferences("guessmovie_prefs", 0).edit().putString("guessmovie_uuid_prefs", "unknown-device").commit();
        openMenuWithAdvert();
        LoadingActivity loading = load(0);
        waitFor("the screen to close", loading::isFinishing);
        assertEquals(app.getString(R.string.network_connection_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stillsThatCannotBeDownloadedCloseTheScreenWithAMessage() {
        // Image requests under this path fail until the finally block clears them with null, so a
        // failed assertion cannot leak failures into later tests.
        failRequests("/images/guess_kadr_qs/");
        try {
            openMenuWithAdvert();
            LoadingActivity loading = load(1);
            waitFor("the screen to close", loading::isFinishing);
            assertEquals(app.getString(R.string.network_connection_error_message), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(menu).getNextStartedActivity());
        } finally {
            failRequests(null);
        }
    }

    @Test
    public void backDuringTheAdvertsDelayClosesTheScreenAndOpensNoGame() {
        openMenuWithAdvert();
        LoadingActivity loading = load(1);
        // Once more than five stills are in, back is pressed during the advert delay. Three
        // seconds of main-looper time then show that the delayed game start never fires.
        waitFor("five stills", () -> LoadingActivity.loadedCounter > 5);
        loading.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(loading.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
