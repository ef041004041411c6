/*
 * Robolectric tests of the game over screen, opened exactly as the game opens it:
 * MainActivity.startGameOverActivity starts it from a live menu, and the intent it fires builds
 * the screen. They check the shown and stored best scores for each mode, the hint and bonus views,
 * the result POST, the sharing intents, and what is published to Play Games from the shared
 * AccomplishmentsOutbox. Each test resets the outbox and MainGameFragment's statics first, because
 * those values persist between tests in the same process.
 */
package com.syreno.guessmovie;

import static com.syreno.guessmovie.Support.awaitRequest;
import static com.syreno.guessmovie.Support.logMark;
import static com.syreno.guessmovie.Support.startUuid;
import static com.syreno.guessmovie.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syreno.guessmovie.app.AccomplishmentsOutbox;
import com.syreno.guessmovie.utils.SharingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameOverActivityTest {
    /**
     * The link each share intent must append to or carry with the score message.
     */
    private static final String GAME_URL = "https://www.filmquiz.example/games/quiz/";

    private final Context app = RuntimeEnvironment.getApplication();
    private final AccomplishmentsOutbox outbox = AccomplishmentsOutbox.getInstance();
    private StartGameActivity menu;

    @Before
    public void noGameYet() {
        outbox.reset();
        MainGameFragment.fullGame = false;
        MainGameFragment.bonusCounter = 0;
        MainGameFragment.tip50_50 = false;
        MainGameFragment.tipNextFrame = false;
        // setup takes the menu through create, start and resume, so its statics and prefs are
        // ready for gameOver.
        menu = Robolectric.buildActivity(StartGameActivity.class).setup().get();
    }

    /** The game over screen as the game opens it. */
    private GameOverActivity gameOver(int mode, int points) {
        // The mode is set on the menu's static before the start call, because the game over screen
        // reads it from there.
        StartGameActivity.gameType = mode;
        MainActivity.startGameOverActivity(menu, points);
        // Builds the screen from the intent the menu just fired, so extras set by
        // startGameOverActivity reach it.
        return Robolectric.buildActivity(GameOverActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    private static String text(GameOverActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int image(GameOverActivity screen, int id) {
        // Returns the drawable's source resource id, so the test can compare which image is shown.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Intent click(GameOverActivity screen, int id) {
        screen.findViewById(id).performClick();
        // Clicks can post work to the main looper; idling it runs that work before the next
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    private String message(int score) {
        return app.getString(R.string.game_over_message_for_social, score);
    }

    @Test
    public void showsTheGameAndKeepsANewBestScore() {
        String uuid = startUuid();
        List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        // A 100 ms duration for every source lets the shadow players prepare and play. The
        // listener records each player so the sound check can find it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Mode 1 stores its best under game_type2_max, so the key number is the mode plus one;
        // modes 0 and 2 use game_type1_max and game_type3_max.
        StartGameActivity.prefs.edit().putInt("game_type2_max", 100).commit();
        MainGameFragment.tip50_50 = true;
        MainActivity.notUsedStills = "1011,1012";
        // The mark is taken before the screen opens, and awaitRequest uses it when looking for the
        // request the screen sends.
        int mark = logMark();

        GameOverActivity screen = gameOver(1, 300);
        assertEquals("300", text(screen, R.id.textLastGameScorePoints));
        // The best score shown is the old 100, even though the stored best has already risen to
        // the new 300.
        assertEquals("100", text(screen, R.id.bestScorePoints));
        assertEquals(300, StartGameActivity.prefs.getInt("game_type2_max", 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.newRecordLabel).getVisibility());
        // The English label is expected because the menu's default locale is "en".
        assertEquals(R.drawable.qs_game_over_new_score_en, image(screen, R.id.newRecordLabel));
        // tip50_50 was set true, so the used-hint image shows; tipNextFrame is false, so the plain
        // skip icon stays.
        assertEquals(R.drawable.qs_game_over_hint_half_incorrect_op, image(screen, R.id.imGoViewTip50));
        assertEquals(R.drawable.qs_skip_still_icon, image(screen, R.id.imGoViewNextFrame));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.TextViewBonusCounter).getVisibility());
        // With bonusCounter at 0, both bonus views are hidden; a non-zero counter is shown in the
        // next test.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tvBonus).getVisibility());

        String post = awaitRequest(mark, "/setGameOverData");
        // The result must be a POST whose request line carries the start uuid and whose line ends
        // with the unused stills after "| ".
        assertTrue(post, post.startsWith("POST ") && post.contains("&uuid=" + uuid + " ") && post.endsWith("| 1011,1012"));
        // The sound plays asynchronously, so the test polls until a player with the game over clip
        // is seen.
        waitFor("the game over sound", () -> players.stream().anyMatch(p -> p.getSourceResId() == R.raw.game_over));

        // The three ways out are checked in order: new game opens the loading screen, the close
        // button finishes, and Back finishes. Each starts from a fresh screen.
        assertEquals(LoadingActivity.class.getName(), click(screen, R.id.imageButtonNewGameRun).getComponent().getClassName());
        assertTrue(screen.isFinishing());
        screen = gameOver(1, 10);
        click(screen, R.id.imageButtonCloseGameOver);
        assertTrue(screen.isFinishing());
        screen = gameOver(1, 10);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bestScoreNeedsAHigherScoreAndIsKeptPerMode() {
        StartGameActivity.prefs.edit().putInt("game_type1_max", 500).commit();
        // A score equal to the stored best (500 against 500) is not a record, and the stored value
        // stays unchanged.
        GameOverActivity screen = gameOver(0, 500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.newRecordLabel).getVisibility());
        assertEquals(500, StartGameActivity.prefs.getInt("game_type1_max", 0));

        MainGameFragment.bonusCounter = 175;
        screen = gameOver(2, 10);
        // Mode 2 saves its first best of 10 under its own key, while mode 0's 500 is left alone.
        assertEquals(10, StartGameActivity.prefs.getInt("game_type3_max", 0));
        assertEquals(500, StartGameActivity.prefs.getInt("game_type1_max", 0));
        assertEquals("175", text(screen, R.id.TextViewBonusCounter));
    }

    @Test
    public void sharesTheScore() {
        GameOverActivity screen = gameOver(0, 450);

        Intent vk = click(screen, R.id.button_vk);
        // VK is targeted through its app package with a plain text send, message first and link
        // after a newline.
        assertEquals(Intent.ACTION_SEND, vk.getAction());
        assertEquals("com.vkontakte.android", vk.getPackage());
        assertEquals(message(450) + "\n" + GAME_URL, vk.getStringExtra(Intent.EXTRA_TEXT));

        Uri facebook = click(screen, R.id.button_fb).getData();
        assertEquals("www.facebook.com", facebook.getHost());
        // Facebook gets a web share URL, with the message in quote and the link in u.
        assertEquals(message(450), facebook.getQueryParameter("quote"));
        assertEquals(GAME_URL, facebook.getQueryParameter("u"));

        Intent tweet = click(screen, R.id.button_tw);
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The tweet URL is TWEET_PATTERN filled with the URI-encoded message and link.
        assertEquals(String.format(SharingHelper.TWEET_PATTERN, Uri.encode(message(450)), Uri.encode(GAME_URL)), tweet.getDataString());
        // Reserved characters in the text and the link stay in them.
        new SharingHelper(screen).tweet("Tom & Jerry #2 + 1", GAME_URL + "?from=app&x=1");
        Uri typed = Uri.parse(shadowOf(screen).getNextStartedActivity().getDataString());
        // Encoding each part keeps "&", "#" and "+" inside the values, so the parsed text and url
        // come back unchanged.
        assertEquals("Tom & Jerry #2 + 1", typed.getQueryParameter("text"));
        assertEquals(GAME_URL + "?from=app&x=1", typed.getQueryParameter("url"));

        Intent mail = click(screen, R.id.button_mail);
        // SENDTO with a bare mailto: leaves the recipient empty; the subject is the app name.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(app.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(message(450) + "\n" + GAME_URL, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void vkWithoutItsAppOpensItsWebSharePage() {
        String page = String.format(SharingHelper.VK_SHARING_PATTERN, Uri.encode(app.getString(R.string.app_name)),
                Uri.encode(message(20)), Uri.encode(GAME_URL));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // With activity checking on, an intent no activity resolves cannot start. Only the browser
        // is registered, so the screen must fall back to VK's web share page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertEquals(page, click(gameOver(0, 20), R.id.button_vk).getDataString());
    }

    @Test
    public void playGamesGetsTheOutboxAndTheScoreAfterSignIn() {
        outbox.notifyFrameGuessed(true, false);
        outbox.notifyFrameGuessed(true, false);
        // Three guessed frames: two count toward the quick-frame and hint-free steps, and all
        // three count toward the frame totals.
        outbox.notifyFrameGuessed(false, true);
        MainGameFragment.fullGame = true;
        GameOverActivity screen = gameOver(0, 1200);

        Map<String, Integer> steps = screen.getApiClient().getAchievementSteps();
        for (String id : Arrays.asList("achievement_100_quick_frames", "achievement_1_000_quick_frames",
                "achievement_25_frames_without_hints", "achievement_100_frames_without_hints")) {
            assertEquals(id, 2, (int) steps.get(id));
        }
        assertEquals(3, (int) steps.get("achievement_500_frames"));
        assertEquals(3, (int) steps.get("achievement_10_000_frames"));
        assertEquals(1, (int) steps.get("achievement_1_000_fully_completed_games"));
        assertEquals(1, (int) steps.get("achievement_100_games_300"));
        assertEquals(1, (int) steps.get("achievement_1_000_games_1000"));
        // 23 steps in all are sent, with the per-group counts summed as written.
        assertEquals(5 + 4 + 3 + 4 + 4 + 3, steps.size());
        assertEquals(Collections.singletonList(1200L), screen.getApiClient().getLeaderboardScores().get("leaderboard_one_life"));
        // The outbox is emptied once its counts are published, so they are not sent twice.
        assertEquals(0, outbox.getCount(AccomplishmentsOutbox.Count.TOTAL));

        // Opened again without a new game, the screen restores the stored game's mode.
        StartGameActivity.gameType = 2;
        MainActivity.startGameOverActivity(menu, 0);
        // Setting newGame to false marks a reopen. Mode 2 was set on the menu, yet the mode-0
        // leaderboard is still used.
        Intent again = shadowOf(menu).getNextStartedActivity().putExtra("newGame", false);
        screen = Robolectric.buildActivity(GameOverActivity.class, again).setup().get();
        assertTrue(screen.getApiClient().getLeaderboardScores().containsKey("leaderboard_one_life"));
    }

    @Test
    public void scoreAndCompletionAchievementsFollowTheirThresholds() {
        int[][] cases = {
                // mode, score, played to the end, games over 300, games over 1000, completed games
                {0, 300, 1, 0, 0, 1}, {1, 301, 0, 1, 0, 0}, {1, 1000, 1, 1, 0, 1}, {2, 1001, 1, 1, 1, 0}};
        for (int[] c : cases) {
            MainGameFragment.fullGame = c[2] == 1;
            Map<String, Integer> steps = gameOver(c[0], c[1]).getApiClient().getAchievementSteps();
            String at = Arrays.toString(c);
            // A missing key is read as 0, so a step that was never sent compares as zero.
            assertEquals(at, c[3], steps.getOrDefault("achievement_100_games_300", 0).intValue());
            assertEquals(at, c[4], steps.getOrDefault("achievement_100_games_1000", 0).intValue());
            assertEquals(at, c[5], steps.getOrDefault("achievement_3_000_fully_completed_games", 0).intValue());
        }
    }

    @Test
    public void failedSignInShowsAnAlertAndPublishesNothing() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, sign-in fails.
        shadowOf(cm).setActiveNetworkInfo(null);
        outbox.notifyFrameGuessed(true, false);
        GameOverActivity screen = gameOver(0, 1200);
        assertEquals(app.getString(R.string.sign_in_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(screen.getApiClient().getAchievementSteps().isEmpty());
        // Nothing is published and the guessed frame stays in the outbox for a later sign-in.
        assertEquals(1, outbox.getCount(AccomplishmentsOutbox.Count.TOTAL));
    }
}
