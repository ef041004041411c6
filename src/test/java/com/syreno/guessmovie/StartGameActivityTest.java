/*
 * Exercises the start menu through an ActivityController that each test drives itself, so the
 * lifecycle steps it takes are part of what is checked. The tests cover which screen each button
 * starts, and where the game type is stored. They also check that the advert is fetched from the
 * network only once the stored check time is an hour old and read from a cache otherwise. The
 * service binding must last from setup to destroy, and settings must be read again on each resume.
 */
package com.syreno.guessmovie;

import static com.syreno.guessmovie.Support.logMark;
import static com.syreno.guessmovie.Support.requestsSince;
import static com.syreno.guessmovie.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.syreno.guessmovie.app.GuessMovieApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartGameActivityTest {

    private final ActivityController<StartGameActivity> controller = Robolectric.buildActivity(StartGameActivity.class);

    /**
     * Clicks in the controller's activity and returns, and takes off the queue, the next intent it
     * started.
     */
    private Intent click(int buttonId) {
        controller.get().findViewById(buttonId).performClick();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void modeButtonsKeepTheGameTypeAndOpenTheLoadingScreen() {
        controller.setup();
        int[] modes = {R.id.buttonGameType0, R.id.buttonGameType1, R.id.buttonGameType2};
        for (int mode = 0; mode < modes.length; mode++) {
            assertEquals(LoadingActivity.class.getName(), screen(click(modes[mode])));
            // Each press stores the mode in the static gameType and in preferences under
            // game_type. The -1 default makes a missing key fail.
            assertEquals(mode, StartGameActivity.gameType);
            assertEquals(mode, StartGameActivity.prefs.getInt("game_type", -1));
        }
        assertEquals(RegulationsActivity.class.getName(), screen(click(R.id.buttonRules)));
        assertEquals(InfoActivity.class.getName(), screen(click(R.id.buttonInfo)));
        assertEquals(SettingsActivity.class.getName(), screen(click(R.id.buttonSettings)));
    }

    @Test
    public void advertComesFromTheNetworkOnceAnHourElseFromTheCache() {
        int mark = logMark();
        controller.setup();
        waitFor("the advert", () -> StartGameActivity.advertTask.getAdvertBitmap() != null);
        assertEquals(1, requestsSince(mark, "/getLoadingImage").size());
        // The fetch time is stamped in check_one_hour_ms.
        long checked = StartGameActivity.prefs.getLong("check_one_hour_ms", 0);
        assertTrue(checked > 0);

        // A pause and resume within the hour reads the cached advert, so the request count stays 1
        // and noAdvert stays false.
        controller.pause().resume();
        waitFor("the cached advert", () -> StartGameActivity.advertTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(1, requestsSince(mark, "/getLoadingImage").size());
        assertFalse(GuessMovieApplication.noAdvert);

        // Moving the stamp back by 3,600,000 ms (one hour) makes the next resume fetch again,
        // giving a second request.
        StartGameActivity.prefs.edit().putLong("check_one_hour_ms", checked - 60 * 60 * 1000).commit();
        controller.pause().resume();
        waitFor("the advert again", () -> requestsSince(mark, "/getLoadingImage").size() == 2);
    }

    @Test
    public void memoryServiceIsBoundWhileTheMenuLives() {
        controller.setup();
        // Setup binds one service connection, and the full teardown unbinds it.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertNotNull(StartGameActivity.mImageFetcher);
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void settingsAreReadAgainOnResume() {
        controller.setup();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("game_sound_on", false).putBoolean("play_only_wifi_network", true)
                .putString("game_locale", "ru").commit();
        controller.pause().resume();
        assertFalse(StartGameActivity.soundOn);
        assertTrue(StartGameActivity.networkPref);
        assertEquals("ru", StartGameActivity.mAppLocale);
        Activity menu = controller.get();
        // Resume also applies the stored locale to the activity's resource configuration.
        assertEquals("ru", menu.getResources().getConfiguration().locale.getLanguage());
    }
}
