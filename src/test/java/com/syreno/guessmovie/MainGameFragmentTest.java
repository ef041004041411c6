/*
 * Plays the quiz screen under Robolectric with the loading step skipped. `startGame` fills
 * LoadingActivity's static stills list with 30 frames marked loaded, caches a bitmap for each,
 * then builds MainActivity and waits for the first still. Helpers find answer buttons by their
 * index tag and pick the right or a wrong one from MainGameFragment.correctAnswerIdx. They wait on
 * StillsManager's shown counter before each next answer. Timed rules are tested by advancing the
 * main looper clock, and finishKinoFrameMain(false) runs after every test.
 */
package com.syreno.guessmovie;

import static com.syreno.guessmovie.Support.awaitRequest;
import static com.syreno.guessmovie.Support.logMark;
import static com.syreno.guessmovie.Support.startUuid;
import static com.syreno.guessmovie.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syreno.guessmovie.models.MovieFrame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainGameFragmentTest {

    private StartGameActivity menu;
    private ActivityController<MainActivity> gameScreen;
    private MainActivity game;

    @After
    public void endGame() {
        MainActivity.finishKinoFrameMain(false);
    }

    /** A game of the given mode over 30 stills that are already downloaded. */
    private void startGame(int mode) {
        menu = Robolectric.buildActivity(StartGameActivity.class).setup().get();
        // Mode 0 has one life and a three-minute clock, mode 1 has no lives, and mode 2 has three
        // lives and fifteen seconds per still, as the tests below check.
        StartGameActivity.gameType = mode;
        LoadingActivity.mStills = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            StringBuilder options = new StringBuilder();
            for (int k = 0; k < 4; k++) {
                // Frame i has four options with years 1970 to 1973, and the correct one is option
                // i % 4. For example, frame 6 has its answer at index 2.
                options.append(k > 0 ? "," : "").append("{\"name\":\"Movie ").append(i).append(k)
                        .append("\",\"year\":\"19").append(70 + k).append("\",\"isCorrectAnswer\":\"")
                        .append(k == i % 4 ? 1 : 0).append("\"}");
            }
            MovieFrame frame = new MovieFrame("{\"stillImage\":\"[width]/" + (2000 + i) + "_still.png\","
                    + "\"responseOptions\":[" + options + "]}");
            // Each frame is marked loaded and its image key is cached, so the game finds the still
            // without the loading screen.
            frame.setLoaded(true);
            LoadingActivity.mStills.add(frame);
            StartGameActivity.mImageFetcher.getImageCache().addBitmapToCache(frame.getImageName(),
                    Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888), false);
        }
        gameScreen = Robolectric.buildActivity(MainActivity.class).setup();
        game = gameScreen.get();
        waitForStill(1);
    }

    private void waitForStill(int shown) {
        // A still counts as ready once the counter matches and button 0 is enabled again, since
        // only then will a click be taken.
        waitFor("still " + shown, () -> StillsManager.getShowedCounter() == shown && button(0).isEnabled());
    }

    private Button button(int index) {
        return (Button) game.getWindow().getDecorView().findViewWithTag(String.valueOf(index));
    }

    private Button answer(boolean right) {
        // The wrong choice is the slot after the correct one, so index 3 wraps to 0.
        Button pressed = button(right ? MainGameFragment.correctAnswerIdx : (MainGameFragment.correctAnswerIdx + 1) % 4);
        pressed.performClick();
        return pressed;
    }

    private void answerAndWait(boolean right) {
        int shown = StillsManager.getShowedCounter();
        answer(right);
        // Waiting for the counter to pass the value from before the click keeps the next answer
        // from landing on the old still.
        waitForStill(shown + 1);
    }

    private int score() {
        // The text is trimmed before parsing. A non-numeric score throws NumberFormatException.
        return Integer.parseInt(((TextView) game.findViewById(R.id.txtDrawerScore)).getText().toString().trim());
    }

    private Intent gameOver() {
        // Takes the next started intent and fails unless it opens GameOverActivity.
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(GameOverActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static List<Integer> played(List<ShadowMediaPlayer> players) {
        List<Integer> sounds = new ArrayList<>();
        // Iterates over a copy, so a player added by the create listener meanwhile cannot break
        // the loop.
        for (ShadowMediaPlayer player : new ArrayList<>(players)) {
            sounds.add(player.getSourceResId());
        }
        return sounds;
    }

    private int heartDrawable(int id) {
        return shadowOf(((ImageView) game.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void gameFromTheMenuScoresRightAnswersAndAsksForTheNextPage() {
        String uuid = startUuid();
        int mark = logMark();
        menu = Robolectric.buildActivity(StartGameActivity.class).setup().get();
        menu.findViewById(R.id.buttonGameType1).performClick();
        Robolectric.buildActivity(LoadingActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        waitFor("the game", () -> shadowOf(menu).peekNextStartedActivity() != null);
        game = Robolectric.buildActivity(MainActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        waitForStill(1);

        Button right = answer(true);
        // A right answer adds 25 and a wrong one takes 25 back, so the score goes 25 then 0. The
        // pressed button turns green or red.
        assertEquals(25, score());
        assertEquals(Color.GREEN, right.getCurrentTextColor());
        waitForStill(2);
        Button wrong = answer(false);
        assertEquals(0, score());
        assertEquals(Color.RED, wrong.getCurrentTextColor());
        for (int shown = 3; shown <= 10; shown++) {
            waitForStill(shown);
            answer(true);
        }
        // Ten of the twenty stills of page 0 are shown: the next page is asked for.
        assertTrue(awaitRequest(mark, "/getStillsForQuiz?page=1&isTimed=1&key=").contains("&uuid=" + uuid + " "));
    }

    @Test
    public void rightAnswersEarnTheQuickAndTheNoHintBonuses() {
        startGame(1);
        // As a worked case, after n=3 the score is 75 + 75 = 150. At n=10 it is 250 + 600 + 100 =
        // 950, where the extra 100 on the tenth answer is the no-hint bonus.
        for (int n = 1; n <= 10; n++) {
            answerAndWait(true);
            // Answers here are quick: from the third on, each ends three quick right answers.
            assertEquals(25 * n + 75 * Math.max(0, n - 2) + (n == 10 ? 100 : 0), score());
        }
        // bonusCounter holds only the bonuses: eight quick-run bonuses of 75 plus the 100, which
        // is 700.
        assertEquals(100 + 75 * 8, MainGameFragment.bonusCounter);
    }

    @Test
    public void wrongAnswerBreaksTheQuickRunAndCostsTwentyFiveWithoutLives() {
        startGame(1);
        answerAndWait(true);
        answerAndWait(true);
        answerAndWait(false);
        answerAndWait(true);
        answerAndWait(true);
        // The miss resets the quick run, so the two right answers after it earn no bonus.
        assertEquals(25 + 25 - 25 + 25 + 25, score());
        answerAndWait(true);
        // The third right answer after the miss completes a new quick run, so 75 + 25 + 75 = 175.
        assertEquals(75 + 25 + 75, score());
        for (int id : new int[]{R.id.imageVHeart1, R.id.imageVHeart2, R.id.imageVHeart3}) {
            assertEquals(View.GONE, game.findViewById(id).getVisibility());
        }
    }

    @Test
    public void oneLifeEndsTheGameAtTheFirstMiss() {
        startGame(0);
        assertEquals(View.GONE, game.findViewById(R.id.imageVHeart2).getVisibility());
        answerAndWait(true);
        answer(false);
        assertEquals(R.drawable.qs_live_disabled, heartDrawable(R.id.imageVHeart1));
        // The game-over screen starts after a delay, so 600 ms of looper time runs first. The
        // carried points are the 25 from the one right answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(25, gameOver().getIntExtra("current_game_points", -1));
    }

    @Test
    public void threeLivesAndFifteenSecondsAStill() {
        startGame(2);
        // Sixteen seconds with no answer passes the fifteen-second limit, costing the first heart
        // and moving on to still 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(R.drawable.qs_live_disabled, heartDrawable(R.id.imageVHeart1));
        waitForStill(2);
        answerAndWait(false);
        assertEquals(R.drawable.qs_live_disabled, heartDrawable(R.id.imageVHeart2));
        assertEquals(R.drawable.qs_live, heartDrawable(R.id.imageVHeart3));
        // This second wrong answer takes the last heart, since the first went to the timeout.
        answer(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        gameOver();
        // Lives lost by answering: not a game played to its end.
        assertFalse(MainGameFragment.fullGame);
    }

    @Test
    public void threeMinutesEndTheOtherModes() {
        startGame(0);
        TextView clock = game.findViewById(R.id.textViewTime);
        assertEquals("3:00", clock.getText().toString());
        // The clock is stepped one second at a time down to 0:01 with no game-over started yet.
        // 1.1 more seconds end the game with 0 points, and fullGame is set because time ended it.
        while (!clock.getText().toString().equals("0:01")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertNull(shadowOf(game).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, gameOver().getIntExtra("current_game_points", -1));
        assertTrue(MainGameFragment.fullGame);
    }

    @Test
    public void theClockStopsWhileTheGameIsAway() {
        startGame(0);
        TextView clock = game.findViewById(R.id.textViewTime);
        // While paused, 200 seconds (more than the whole game) neither change the clock nor start
        // game over. After resume, two seconds move the clock again.
        gameScreen.pause();
        String left = clock.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(left, clock.getText().toString());
        gameScreen.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(left.equals(clock.getText().toString()));
    }

    @Test
    public void hintsWorkOnceAGame() {
        startGame(1);
        // The 50/50 hint empties and disables exactly two buttons, none of them the correct one,
        // then disables itself and sets tip50_50.
        game.findViewById(R.id.imageButton50_50).performClick();
        int emptied = 0;
        for (int i = 0; i < 4; i++) {
            if (button(i).getText().length() == 0) {
                emptied++;
                assertFalse(button(i).isEnabled());
                assertTrue(i != MainGameFragment.correctAnswerIdx);
            }
        }
        assertEquals(2, emptied);
        assertFalse(game.findViewById(R.id.imageButton50_50).isEnabled());
        assertTrue(MainGameFragment.tip50_50);

        // The skip hint moves to still 2 without changing the score and is then disabled.
        game.findViewById(R.id.ImageButtonNextFrame).performClick();
        waitForStill(2);
        assertFalse(game.findViewById(R.id.ImageButtonNextFrame).isEnabled());
        assertEquals(0, score());
    }

    @Test
    public void drawerButtonsAndSound() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every new player gets a 100 ms duration and has its shadow collected, so played() lists
        // the sound resources in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        startGame(1);
        waitFor("the start sound", () -> played(players).contains(R.raw.start_game));
        answer(true);
        waitFor("the right answer sound", () -> played(players).contains(R.raw.correct_answer));

        // Sound off is written to preferences at once, and the wrong answer that follows creates
        // no incorrect-answer player within 100 ms.
        game.findViewById(R.id.MenuButtonSoundOnOff).performClick();
        assertFalse(StartGameActivity.prefs.getBoolean("game_sound_on", true));
        waitForStill(2);
        players.clear();
        answer(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(played(players).contains(R.raw.incorrect_answer));

        // Continue closes the drawer within a second, and Out leaves for the game-over screen.
        MainGameFragment.mDrawer.open();
        game.findViewById(R.id.gOptButtonContinue).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(MainGameFragment.mDrawer.isOpened());
        game.findViewById(R.id.gOptButtonOut).performClick();
        gameOver();
    }

    @Test
    public void newGameAndBackLeaveTheGame() {
        startGame(1);
        // New game starts the loading screen and finishes this one. A second game is then ended
        // with back.
        game.findViewById(R.id.gOptButtonStartNew).performClick();
        assertEquals(LoadingActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());

        startGame(1);
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(game.isFinishing());
    }
}
