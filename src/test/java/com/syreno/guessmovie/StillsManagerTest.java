/*
 * Robolectric tests of StillsManager cover three things: the quick-answer check over the last
 * three answered stills, retries of a stills page whose request fails, and the counters and id
 * list computed from the static LoadingActivity.mStills. The tests share static state: mStills,
 * StartGameActivity's flags and prefs, and the client override that Support installs. The retry
 * test therefore puts its flag and client back in finally.
 */
package com.syreno.guessmovie;

import static com.syreno.guessmovie.Support.failRequests;
import static com.syreno.guessmovie.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syreno.guessmovie.models.MovieFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StillsManagerTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh manager whose
     * three-stills list starts empty.
     */
    private final StillsManager manager = new StillsManager(RuntimeEnvironment.getApplication(), null, "");

    private static MovieFrame frame(String name, boolean correct, long answerTime) {
        MovieFrame frame = new MovieFrame("{\"stillImage\":\"" + name + "\"}");
        frame.setCorrectAnswer(correct);
        // MovieFrameTest's unshown case shows that one call on a fresh frame stores the value
        // negated. Passing -answerTime therefore leaves the frame's answer time at answerTime
        // milliseconds.
        frame.setAnswerTime(-answerTime);
        return frame;
    }

    /**
     * Frames pile up in the manager's list across calls within one test, so each check covers the
     * newest three frames added so far, not only the ones passed to this call.
     */
    private boolean quick(MovieFrame... lastFrames) {
        for (MovieFrame f : lastFrames) {
            manager.threelistStillsAdd(f);
        }
        return manager.checkThreeQuickStillsAnswers();
    }

    @Test
    public void threeQuickRightAnswersAreUnderFiveSecondsTogether() {
        // Two frames are too few, so the check is false. Adding c gives a, b, c at 1000 + 1000 +
        // 2000 = 4000 ms, which is true. Adding d pushes a out, and b, c, d sum to 5001, which is
        // false. Then e, f, g sum to 4999, which is true.
        assertFalse(quick(frame("a", true, 1000), frame("b", true, 1000)));
        assertTrue(quick(frame("c", true, 2000)));
        assertFalse(quick(frame("d", true, 2001)));
        assertTrue(quick(frame("e", true, 100), frame("f", true, 100), frame("g", true, 4799)));
        // h is a wrong answer, so f, g, h fail although they total 100 + 4799 + 100 = 4999. Then
        // i, j, k total 200, but k's zero time makes the check false.
        assertFalse(quick(frame("h", false, 100)));
        assertFalse(quick(frame("i", true, 100), frame("j", true, 100), frame("k", true, 0)));
    }

    @Test
    public void aPageThatCannotBeHadIsTriedThreeTimes() throws InterruptedException {
        // Every stills-page request now fails with an IOException before it reaches the server,
        // and mStills is emptied so the load starts with no stills.
        failRequests("/getStillsForQuiz");
        LoadingActivity.mStills = new ArrayList<>();
        StartGameActivity.startedMain = true;
        try {
            manager.loadNextFrame(true);
            // Each failed try shows one toast. The further 20 × 50 ms of looper time below gives a
            // fourth try room to appear, so the exact count of 3 shows that retrying stops.
            waitFor("three tries", () -> ShadowToast.shownToastCount() >= 3);
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            assertEquals(3, ShadowToast.shownToastCount());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_reguest_message), ShadowToast.getTextOfLatestToast());
        } finally {
            // Both are restored even when an assertion fails, so later tests don't run with the
            // flag set or with stills requests failing.
            StartGameActivity.startedMain = false;
            failRequests(null);
        }
    }

    @Test
    public void countersAndTheUnusedStills() {
        // Names follow [width]/<id>_still.png. failing lacks the prefix and noId lacks the number,
        // so both shapes of name are exercised.
        MovieFrame shown = frame("[width]/1001_still.png", true, 900);
        shown.setShowing(true);
        shown.setLoaded(true);
        MovieFrame loaded = frame("[width]/1002_still.png", true, 1000);
        loaded.setLoaded(true);
        MovieFrame loading = frame("[width]/1003_still.png", false, 0);
        loading.setLoading(true);
        MovieFrame failing = frame("1004_still.png", true, 1001);
        MovieFrame noId = frame("[width]/still.png", false, 0);
        LoadingActivity.mStills = new ArrayList<>(java.util.Arrays.asList(shown, loaded, loading, failing, noId));

        // Two failures still leave failing as the first still not yet loaded. The third makes the
        // manager pass over it to noId.
        StillsManager.setFrameFailed(failing);
        StillsManager.setFrameFailed(failing);
        assertSame(failing, StillsManager.getFirstNotLoadedStills());
        StillsManager.setFrameFailed(failing);
        assertSame(noId, StillsManager.getFirstNotLoadedStills());

        // shown counts as showed, and it counts as preloaded along with loaded, which gives 2.
        // loading is the only still in progress.
        assertEquals(1, StillsManager.getShowedCounter());
        assertEquals(2, StillsManager.getPreloadedCounter());
        assertEquals(1, StillsManager.getLoadingCounter());
        assertEquals(3, StillsManager.getLeftoverCounter());
        // Ids come from the number before _still.png, with or without the [width]/ prefix. shown
        // is left out, and noId has no number to give.
        assertEquals("1002,1003,1004", StillsManager.getNotUsedStillsString());

        // Saving adds 2 for the stills above, turning the stored 5 into 7.
        StartGameActivity.prefs.edit().putInt("game_quick_frame_counter", 5).commit();
        StillsManager.saveQuickAnsweredStillsCounter();
        assertEquals(7, StartGameActivity.prefs.getInt("game_quick_frame_counter", 0));
    }
}
