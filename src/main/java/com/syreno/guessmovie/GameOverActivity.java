/*
 * Shows the end-of-game results. onCreate reads the score from the intent and compares it with the
 * stored best for the current game type. A higher score is saved and an animated record label is
 * shown. The screen also shows used hints, the bonus count and the last still, saves the game
 * state and posts a background request. The share buttons build their message from the game
 * state's score. After sign-in to the games service, achievement counts from the shared outbox are
 * sent, the score goes to the leaderboard for the current mode, and the outbox is emptied. Static
 * fields link the instance to soundPlay, whose background thread reads mGameOverAct.
 */
package com.syreno.guessmovie;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.google.android.gms.games.Games;
import com.syreno.guessmovie.app.AccomplishmentsOutbox;
import com.syreno.guessmovie.app.AchievementGroup;
import com.syreno.guessmovie.app.Constants;
import com.syreno.guessmovie.debug.Logger;
import com.syreno.guessmovie.scoreloop.GameState;
import com.syreno.guessmovie.utils.JsonUtils;
import com.syreno.guessmovie.utils.SharingHelper;
import com.syreno.guessmovie.utils.Utils;
import com.nixsolutions.basegameutils.BaseGameActivity;
import com.nixsolutions.basegameutils.BaseGameUtils;

public class GameOverActivity extends BaseGameActivity implements MediaPlayer.OnPreparedListener {

    /**
     * Points at the newest instance. soundPlay's thread uses it for the context and as the
     * prepared listener, and onDestroy clears it only while it still points here.
     */
    public static GameOverActivity mGameOverAct; // это активити
    public static SharedPreferences prefs;   //настройки программы
    public static ImageView labelNewRecord;
    /**
     * Set in onCreate when the score beats the stored best; onResume reads it to show the label.
     */
    public static boolean newRec = false;
    /**
     * One player shared by all sounds. soundPlay replaces it and onDestroy releases it.
     */
    private static MediaPlayer mediaPlayer = null;
    private static AnimationSet set;
    /**
     * Reset to true in every onCreate and cleared after the first onStart plays the game over
     * sound.
     */
    private static boolean firstStart = true;
    private static int points = 0;
    private static final String TAG = "Game Over Activity";
    /**
     * Singleton that holds counts gathered during play; publishResult reads them and then resets
     * it.
     */
    private final AccomplishmentsOutbox outbox = AccomplishmentsOutbox.getInstance();
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    private GameState gameState = null;
    private final SharingHelper sharingHelper = new SharingHelper(this);
    /**
     * Handed to each AchievementGroup.increase call, and forwards every achievement id and count
     * to the base class's incrementAchievement together with the score_stored_locally string id.
     */
    private final AchievementGroup.Increaser increaser = new AchievementGroup.Increaser() {
        @Override
        public void increase(int achievementId, int count) {
            GameOverActivity.this.incrementAchievement(achievementId, count, R.string.score_stored_locally);
        }
    };
    /**
     * Only an error is shown to the player, as a toast. Success and cancel are just logged.
     */
    private final FacebookCallback<Sharer.Result> facebookCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            Logger.e(this, "onSuccess");

        }

        @Override
        public void onCancel() {
            Logger.e(this, "onCancel");
        }

        @Override
        public void onError(FacebookException error) {
            Logger.e(this, "onError");
            Toast.makeText(GameOverActivity.this, "Something wrong", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        StartGameActivity.setLocale(this);
        setContentView(R.layout.game_over);
        // Runs the generated binder that hooks up the share buttons. It must follow setContentView
        // because it looks the ids up in that layout.
        ButterKnife.bind(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mGameOverAct = this;
        firstStart = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(mGameOverAct.getApplicationContext());
        final Intent intent = getIntent();
        // A missing "newGame" extra counts as true, so a new GameState is made with the "gameMode"
        // extra (0 when absent). Otherwise the state is restored from preferences.
        if (intent.getBooleanExtra("newGame", true)) {
            gameState = new GameState(intent.getIntExtra("gameMode", 0));
        } else if (gameState == null) {
            gameState = GameState.bootstrap(prefs);
        }

        try {
            points = getIntent().getIntExtra(Constants.INTENT_CURRENT_GAME_SCORE, 0);

        } catch (Exception e) {
            // If reading the score throws, this screen closes and the start screen opens in its
            // place.
            finishGameOver();
            try {
                Intent st_intent = new Intent(getApplicationContext(), StartGameActivity.class);
                startActivity(st_intent);
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
            } catch (Exception ee) {
            }
        }

        try {
            // The game type picks which of the three best-score keys is read and written.
            int gIdx = StartGameActivity.gameType;
            int maxScore = getMaxScore(gIdx);

            TextView tv = (TextView) findViewById(R.id.bestScorePoints);
            tv.setText("" + maxScore);

            tv = (TextView) findViewById(R.id.textLocGameOver);
            tv.setText(Utils.addSpaceReplace(this, R.string.game_over_title));

            tv = (TextView) findViewById(R.id.textShareTitle);
            tv.setText(Utils.addSpaceReplace(this, R.string.game_over_share_title));

            // The label starts out invisible. Its image is swapped when the locale equals the
            // second locale entry.
            labelNewRecord = (ImageView) findViewById(R.id.newRecordLabel);
            labelNewRecord.setImageResource(R.drawable.qs_game_over_new_score_ru);
            labelNewRecord.setVisibility(View.INVISIBLE);
            if (StartGameActivity.mAppLocale.equals(StartGameActivity.localeTypes[1]))
                labelNewRecord.setImageResource(R.drawable.qs_game_over_new_score_en);

            newRec = false;
            // Only a strictly higher score counts as a record. With a best of 120, a score of 150
            // saves 150 and sets newRec, while a score of 120 changes nothing.
            if (maxScore < points) {
                saveMaxScore(gIdx, points);
                newRec = true;
                GameOverActivity.set = new AnimationSet(true);
                final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(1500);
                animation.setRepeatCount(0);
                set.addAnimation(animation);
                // Shrinks from 10x to 1x around the label's centre while fading in over 1500 ms.
                // When the scale ends, the highscore sound (index 1) plays if sound is on.
                final ScaleAnimation scaleAnimation = new ScaleAnimation(10, 1, 10, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(1500);
                scaleAnimation.setRepeatCount(0);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (StartGameActivity.soundOn)
                            soundPlay(1);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                });
                set.addAnimation(scaleAnimation);
                // setAnimation only attaches the set. It runs when the label is next drawn, after
                // onResume makes it visible.
                labelNewRecord.setAnimation(set);
            }


            // The sharing message and the achievement checks both read this score. If anything
            // above throws, this step is skipped.
            gameState.setScore(points);
            tv = (TextView) findViewById(R.id.textLastGameScorePoints);
            tv.setText("" + points);
        } catch (Exception e) {
        }
        ImageView imIcon = (ImageView) findViewById(R.id.imGoViewTip50);
        // Each hint icon switches to its other image when the game fragment's matching flag is
        // set.
        if (MainGameFragment.tip50_50) {
            imIcon.setImageResource(R.drawable.qs_game_over_hint_half_incorrect_op);

        }

        imIcon = (ImageView) findViewById(R.id.imGoViewNextFrame);
        if (MainGameFragment.tipNextFrame) {
            imIcon.setImageResource(R.drawable.qs_game_over_hint_skip_still_op);
        }

        TextView tv = (TextView) findViewById(R.id.TextViewBonusCounter);
        // A count of zero or less hides both the number and its label.
        if (MainGameFragment.bonusCounter > 0) {
            tv.setText("" + MainGameFragment.bonusCounter);
        } else {
            TextView tvLabel = (TextView) findViewById(R.id.tvBonus);
            tv.setVisibility(View.INVISIBLE);
            tvLabel.setVisibility(View.INVISIBLE);
        }
        // The last still is shown only while a stills manager exists. The bitmap comes from the
        // static StillsManager.mBp.
        if (MainGameFragment.stillsManager != null) {
            ImageView imageViewLastFrame = (ImageView) findViewById(R.id.imageViewLastFrame);
            try {
                imageViewLastFrame.setImageBitmap(StillsManager.mBp);
            } catch (Exception e) {
            }
        }

        ImageButton newGameButton = (ImageButton) findViewById(R.id.imageButtonNewGameRun);
        newGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen first, which also releases the stills manager, and then asks
                // the start activity's helper to open the loading screen.
                finishGameOver();
                StartGameActivity.startLoadingActivity(mGameOverAct);
            }
        });

        ImageButton closeBtn = (ImageButton) findViewById(R.id.imageButtonCloseGameOver);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishGameOver();
            }
        });
        // Saved after the score is set, so a later bootstrap from preferences sees this game's
        // result.
        gameState.storeToPreferences(prefs);
        postNotUsedStillsRequest();
    }

    @Override
    public void onStart() {
        super.onStart();
        StartGameActivity.setLocale(this);

        if (points > 1) {
            for (int cnt = 0; cnt < points; ) {
                String sRes = (++cnt) + " - " + (cnt += 299);
            }
        }

        // While this screen is shown, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Plays the game over sound (index 0) once per creation, not every time the screen comes
        // back to the foreground.
        if (GameOverActivity.firstStart && StartGameActivity.soundOn) {
            soundPlay(0);
            GameOverActivity.firstStart = false;
        }

    }

    /**
     * Runs on its own thread so the network call stays off the main thread. It reads the stored
     * uuid (empty when absent), builds the request and posts it with MainActivity.notUsedStills.
     * Any exception is swallowed.
     */
    private void postNotUsedStillsRequest() {
        new Thread() {
            public void run() {
                try {

                    final SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
                    String uuid = settings.getString(Constants.UUID_PREFS, "");
                    String request = JsonUtils.buildPostRequestString(uuid);
                    JsonUtils.callServerPost(request, MainActivity.notUsedStills);
                } catch (Exception e) {
                }
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Making the label visible lets the animation attached in onCreate run.
        if (newRec) labelNewRecord.setVisibility(View.VISIBLE);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pauses a playing player before stopping and releasing it, then drops the reference so
        // soundPlay starts clean.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // A newer game over screen may already have taken these.
        if (mGameOverAct == this) {
            mGameOverAct = null;
            labelNewRecord = null;
        }
    }

    @OnClick(R.id.button_vk)
    public void shareOnVk() {
        // The share methods are called by the generated binder. The page address goes as a
        // separate argument, so the message is built without it.
        sharingHelper.shareOnVK(getString(R.string.app_name), getSharingMessage(false), "https://www.filmquiz.example/games/quiz/");
    }

    @OnClick(R.id.button_fb)
    public void shareOnFacebook() {
        sharingHelper.shareOnFacebook("https://www.filmquiz.example/games/quiz/", getSharingMessage(false), getString(R.string.hash_tag), callbackManager, facebookCallback);
    }

    @OnClick(R.id.button_tw)
    public void shareOnTwitter() {
        sharingHelper.tweet(getSharingMessage(false), "https://www.filmquiz.example/games/quiz/");
    }

    @OnClick(R.id.button_mail)
    public void postMail() {
        // Mail has no separate link argument, so the game address is added to the body.
        sharingHelper.sendEmail(getString(R.string.app_name), getSharingMessage(true));
    }

    /**
     * Formats the social message string with the game state's score. When withGameUrl is true, a
     * newline and the game page address are appended.
     */
    private String getSharingMessage(boolean withGameUrl) {
        return getString(R.string.game_over_message_for_social, gameState.getScore()) + (withGameUrl ? "\nhttps://www.filmquiz.example/games/quiz/" : "");
    }

    /**
     * Game types 0, 1 and 2 map to their own preference keys. Any other index returns 0, so every
     * positive score beats it.
     */
    private int getMaxScore(int gameIdx) {
        int max = 0;
        switch (gameIdx) {
            case 0: {
                max = prefs.getInt(Constants.PREFS_MAX_SCORE_GAME1, 0);
                break;
            }
            case 1: {
                max = prefs.getInt(Constants.PREFS_MAX_SCORE_GAME2, 0);
                break;
            }
            case 2: {
                max = prefs.getInt(Constants.PREFS_MAX_SCORE_GAME3, 0);
                break;
            }
            default:
                break;
        }
        return max;
    }

    /**
     * Uses the same index mapping as getMaxScore. An index outside 0 to 2 writes nothing.
     */
    private void saveMaxScore(int gameIdx, int max) {

        switch (gameIdx) {
            case 0: {
                StartGameActivity.saveIntToPref(Constants.PREFS_MAX_SCORE_GAME1, max);
                break;
            }
            case 1: {
                StartGameActivity.saveIntToPref(Constants.PREFS_MAX_SCORE_GAME2, max);
                break;
            }
            case 2: {
                StartGameActivity.saveIntToPref(Constants.PREFS_MAX_SCORE_GAME3, max);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Closes the stills manager and clears the fragment's static reference before finishing, then
     * plays the zoom and slide-down transition.
     */
    private void finishGameOver() {
        if (MainGameFragment.stillsManager != null) {
            StillsManager.closeStillsManager(false);
            MainGameFragment.stillsManager = null;
        }
        finish();
        overridePendingTransition(R.anim.zoom_enter, R.anim.to_bottom_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen through finishGameOver, and the default handling still runs
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishGameOver();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSignInFailed() {
        BaseGameUtils.showAlert(this, getString(R.string.sign_in_failed));
    }

    @Override
    public void onSignInSucceeded() {
        publishResult();
    }

    /**
     * Achievements go first, then the score. Resetting the outbox last keeps the same counts from
     * being sent again on a later sign-in.
     */
    private void publishResult() {
        Logger.e(this, outbox.toString());
        checkForAchievements();
        submitScore();
        outbox.reset();
    }

    private void checkForAchievements() {
        // Each of these three groups grows by the matching count gathered in the outbox.
        increase(AchievementGroup.QUICK_GUESSING, AccomplishmentsOutbox.Count.PER_SECOND);
        increase(AchievementGroup.GUESSING, AccomplishmentsOutbox.Count.TOTAL);
        increase(AchievementGroup.GUESSING_WITHOUT_HINTS, AccomplishmentsOutbox.Count.WITHOUT_HINTS);
        // A fully completed game counts only when the game type is not 2 and the fragment reports
        // a full game.
        if (StartGameActivity.gameType != 2 && MainGameFragment.fullGame) {
            increase(AchievementGroup.FULLY_COMPLETED_GAMES, 1);
        }
        // The thresholds are nested and strict. A score of 1200 raises both, 500 raises only the
        // 300 group, and exactly 300 raises neither.
        if (gameState.getScore() > 300) {
            increase(AchievementGroup.GAMES_SCORE_300, 1);
            if (gameState.getScore() > 1000) {
                increase(AchievementGroup.GAMES_SCORE_1000, 1);
            }
        }
    }

    private void submitScore() {
        // The mode indexes the game_modes string array, and the resulting string is used as the
        // leaderboard id.
        final String mode = getResources().getStringArray(R.array.game_modes)[gameState.getMode()];
        final long score = gameState.getScore();
        Logger.e(this, "submitScore " + score + ", by mode " + mode);
        Games.Leaderboards.submitScore(getApiClient(), mode, gameState.getScore());
    }

    private void increase(AchievementGroup achievementGroup, AccomplishmentsOutbox.Count count) {
        // Converts an outbox count kind into its current number before increasing.
        increase(achievementGroup, outbox.getCount(count));
    }

    private void increase(AchievementGroup achievementGroup, int count) {
        // The group applies the count through increaser, which reports each achievement to the
        // base class.
        achievementGroup.increase(count, increaser);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != null) {
            try {
                mp.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Static, so animation listeners and lifecycle code can call it. It releases the current
     * player, then creates the new one on a thread named play_sound, using mGameOverAct's
     * application context. Index 0 is the game over sound and 1 is the highscore sound.
     */
    public static void soundPlay(final int sound_index) {


        // Releasing before replacing keeps at most one player holding audio resources.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
            }
        }


        new Thread(null, new Runnable() {

            public void run() {
                try {
                    switch (sound_index) {
                        case 0: {
                            mediaPlayer = MediaPlayer.create(mGameOverAct.getApplicationContext(), R.raw.game_over);
                            break;
                        }
                        case 1: {
                            mediaPlayer = MediaPlayer.create(mGameOverAct.getApplicationContext(), R.raw.highscore);
                            break;
                        }
                        default:

                            break;
                    }

                    mediaPlayer.setOnPreparedListener(mGameOverAct);

                } catch (Exception e) {
                    // If creating the player or setting its listener throws, the wake mode and
                    // stream setup are skipped.
                    return;
                }

                try {
                    // The wake mode and stream type each get their own try, so a failure in one
                    // does not stop the other.
                    mediaPlayer.setWakeMode(mGameOverAct, PowerManager.PARTIAL_WAKE_LOCK);
                } catch (Exception e) {
                }
                try {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } catch (Exception e) {
                }
            }

        }, "play_sound").start();


    }


}
