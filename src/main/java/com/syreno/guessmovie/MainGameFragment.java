/*
 * Runs one screen of a still-guessing game: a still in an image switcher, four answer buttons with
 * years, a score, a countdown bar and a sliding drawer with continue, new game, quit, two hints
 * and a sound toggle. Nearly all state sits in static fields shared by the fragment, the static
 * tick handler and the static helpers fillButtons and showNextFrameProcedure, so onCreate resets
 * them for every new game. A handler message posted about once a second drives the clock, and its
 * timeout either costs a life or ends the game. An answer tap is scored in onClick, the buttons
 * are painted, then the next frame is requested from stillsManager. fillButtons later fills the
 * buttons for a frame after a short delay. onActivityCreated needs the views found in onCreateView
 * and builds stillsManager, which onStart then uses.
 */
package com.syreno.guessmovie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.syreno.guessmovie.app.AccomplishmentsOutbox;
import com.syreno.guessmovie.app.Constants;
import com.syreno.guessmovie.customview.SetImage;
import com.syreno.guessmovie.customview.VerticalProgressBar;
import com.syreno.guessmovie.debug.Logger;
import com.syreno.guessmovie.models.MovieFrame;
import com.syreno.guessmovie.utils.ImageResizer;
import com.syreno.guessmovie.utils.ImageWorker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class MainGameFragment extends Fragment implements View.OnClickListener, ViewSwitcher.ViewFactory {

	private static final String TAG = MainGameFragment.class.getSimpleName();

    /**
     * Limits are counted in clock ticks, each posted 1000 ms after the last, so in seconds. Game
     * type 2 restarts the count on each still, so 15 applies per still.
     */
    private static final int GAME_TIME_1 = 15;
    /**
     * Limit for the other game types; there timeCounter is not reset by answers, so 180 ticks
     * cover the whole game and show as "3:00" at start.
     */
    private static final int GAME_TIME_2 = 180;
    /**
     * The only message code the clock uses; the hasMessages checks before posting keep a single
     * tick chain running, so time never runs double.
     */
    public static final int WHAT_HV = 12;

    // ================== layout objects ===================== //
    private static TextView         mGameTime;
    /**
     * Views are static so the static handler and helpers can reach them; onCreateView reassigns
     * them for each new view hierarchy.
     */
    public static LinearLayout      mLoadProgress;
	private static TextView         mConsole;
    private static Animation        animation;
    public static SlidingDrawer     mDrawer;
	private static ImageView        handleButton;
    private static TextView         mScoreTextDrawer;
	private static ImageButton      continueButton;
	private static TextView         continueText;
	private static ImageButton      newGameButton;
	private static TextView         newGameText;
    private static ImageButton      outButton;
    private static TextView         outGameText;
    private static ImageView        tipsImage;
    private static ImageButton      tips50_50_Button;
    private static ImageButton      tipsNextFrameButton;
    private static ImageButton      soundOnOffButton;
    private static LinearLayout     bonusBalloon;
    private static TextView         mBonusScoreText;
    private static TextView         mBonusDescrText;
    public static ImageSwitcher     mFrameSwitcher;
    /**
     * Holds two TextViews from its factory; the score code picks between them by comparing with
     * child 0 and child 1.
     */
    private static TextSwitcher     scoreText   = null;
	private static Animation        in;
	private static Animation        out;

	// ===================== game variables ================= //
	private static FragmentActivity mAct;
	public static  Handler          timeHandler;
	private static VerticalProgressBar timeProgressBar;
    /**
     * Starts at -1 so the first tick makes it 0 and shows the full limit, e.g. with timeLimit 15
     * the first tick shows "0:15" and sets the bar to 15.
     */
    private static int              timeCounter = -1;
    /**
     * Can drop below zero in game type 1, where each wrong answer takes 25 points.
     */
    private static int              mGameScore = 0;
	/**
	 * Wrong answers plus, in game type 2, timeouts; setHearts greys one heart per fail.
	 */
	public static  int              mGameFails = 0;
	private static int 			    timeLimit = 0;
	/**
	 * Index 0 to 3 into mGameButtons of the option marked "1", set by fillButtons.
	 */
	public static  int              correctAnswerIdx = 0;
    public static  MovieFrame       mCurrFrame = null;
    /**
     * Each hint flag turns true on first use and is only cleared in onCreate, so each hint works
     * once per game.
     */
    public static  boolean          tipNextFrame = false;
    public static  boolean          tip50_50 = false;
    /**
     * Correct answers in a row; a wrong answer or any hint zeroes it, and at 10 it pays the +100
     * bonus and starts again.
     */
    public static  int              withoutHintsCounter = 0;
    /**
     * Grows with each correct answer and is zeroed only by a hint or a new game; wrong answers
     * leave it alone.
     */
    public static  int              allGameWithoutHintsCounter = 0;
    /**
     * Set when the clock or the lost lives end the game, not when the player quits from the
     * drawer.
     */
    public static  boolean          fullGame = false;
    /**
     * True only from the +100 bonus until the end of the same answer, so a +75 bonus in that
     * answer delays its balloon.
     */
    private static boolean          doubleBonus = false;
    /**
     * Running total of bonus points, +100 and +75, kept apart from mGameScore which also includes
     * them.
     */
    public static  int              bonusCounter = 0;

    public static  StillsManager    stillsManager = null;
    /**
     * Set when no next frame was returned; while true onResume does not restart the clock.
     */
    public static  boolean          loadedNext = false;
    /**
     * True while the drawer is being dragged, so taps on the still cannot toggle it in the middle
     * of a scroll.
     */
    private static boolean          movedDrawer = false;
    private static boolean          firstStart  = true;
    /**
     * Handle blinking: allowed until the drawer is touched, the toggle picks the next image, and
     * the counter delays the start by ten ticks.
     */
    private static boolean          animateDrawerHandle = true;
    private static boolean          activityPaused  = false;
    private static boolean          animateDrawerHandleHighlight = true;
    private static int              animateDrawerHandleCounter = 0;
    /**
     * All three lists use the same index order: 0 top left, 1 top right, 2 bottom left, 3 bottom
     * right. onClick reads each button's tag as this index, so layout tags must match this order.
     */
    private static ArrayList<Button>    mGameButtons = null;
    private static ArrayList<TextView>  mGameYears = null;
    private static ArrayList<ImageView> mGameHearts = null;

    /**
     * Loading image decoded once at display size and reused; onDestroy drops it.
     */
    private static       BitmapDrawable mLoadBackgroundImage = null;
	private FrameLayout  handleLayout;
	/**
	 * Per-answer flag handed to the accomplishments outbox.
	 */
	private boolean      withHint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static fields outlive the fragment, so every one below is reset here; skipping one would
        // carry score, fails or hint use into the next game.
        mAct                 = getActivity();
        loadedNext           = false;
        mCurrFrame           = null;
        mLoadBackgroundImage = null;
        doubleBonus     = false;
        timeCounter     = -1;
        mGameScore      = 0;
        mGameFails      = 0;
        activityPaused  = false;
        firstStart      = true;
        animateDrawerHandle      = true;
        animateDrawerHandleHighlight = true;
        animateDrawerHandleCounter = 0;
        tipNextFrame    = false;
        tip50_50        = false;
        withoutHintsCounter = 0;
        allGameWithoutHintsCounter = 0;
        fullGame = false;
        bonusCounter = 0;
        movedDrawer  = false;

        // The handler is created only once and then reused by later fragments. Since it is built
        // here on the main thread, its messages run there too.
        if (timeHandler == null) { timeHandler = gameTimeHandler(); }
        if ( timeHandler != null && !timeHandler.hasMessages(WHAT_HV) ) {
            // First tick after 600 ms; the hasMessages guard keeps a handler already ticking from
            // starting a second chain.
            timeHandler.sendEmptyMessageDelayed(WHAT_HV, 600);
        }
        timeLimit = GAME_TIME_2;
        // game type 2 is the timed mode with a short limit per still
        if (StartGameActivity.gameType == 2) {
            timeLimit = GAME_TIME_1;
        }
        in     = AnimationUtils.loadAnimation(mAct, R.anim.zoom_enter_fast);
        out    = AnimationUtils.loadAnimation(mAct, R.anim.zoom_exit_fast);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locale is applied before inflating so the layout strings load in the chosen language.
        StartGameActivity.setLocale(getActivity() );

        View v = inflater.inflate(R.layout.main_game, container, false);
        mDrawer = (SlidingDrawer)v.findViewById(R.id.gameOptionsSlidingDrawer);
        handleButton = (ImageView) v.findViewById(R.id.handle_button);
		handleLayout = (FrameLayout)v.findViewById(R.id.handle_layout);
        timeProgressBar = (VerticalProgressBar) v.findViewById(R.id.timeProgressBar);

        // Lists are rebuilt for each new view so they never hold views from an old layout.
        mGameYears = new ArrayList<TextView>();
        mGameButtons = new ArrayList<Button>();
        mGameHearts  = new ArrayList<ImageView>();
        Button      top_left_Btn = (Button) v.findViewById(R.id.btn_top_left);
        top_left_Btn.setOnClickListener(this);
        mGameButtons.add(top_left_Btn);
        mGameYears.add((TextView)v.findViewById(R.id.textYear_tl));

        Button      top_right_Btn = (Button) v.findViewById(R.id.btn_top_right);
        top_right_Btn.setOnClickListener(this);
        mGameButtons.add(top_right_Btn);
        mGameYears.add((TextView)v.findViewById(R.id.textYear_tr));

        Button      bottom_left_Btn = (Button) v.findViewById(R.id.btn_bottom_left);
        bottom_left_Btn.setOnClickListener(this);
        mGameButtons.add(bottom_left_Btn);
        mGameYears.add((TextView)v.findViewById(R.id.textYear_bl));

        Button      bottom_right_Btn = (Button) v.findViewById(R.id.btn_bottom_right);
        bottom_right_Btn.setOnClickListener(this);
        mGameButtons.add(bottom_right_Btn);
        mGameYears.add((TextView)v.findViewById(R.id.textYear_br));

        mFrameSwitcher = (ImageSwitcher) v.findViewById(R.id.filmFrameSwitcher);
        RelativeLayout tlayout = (RelativeLayout)v.findViewById(R.id.content);
        // A tap anywhere on the content area toggles the drawer, like a tap on the still.
        tlayout.setOnClickListener(new onClickStillListener());

        tipsImage = (ImageView)v.findViewById(R.id.imageTipsPressView);
        tipsImage.setVisibility(View.INVISIBLE);

        mLoadProgress = (LinearLayout)v.findViewById(R.id.LinearLayoutLoadingFrame);
        mLoadProgress.setVisibility(View.INVISIBLE);

        mConsole = (TextView)v.findViewById(R.id.textViewConsole);
        mConsole.setVisibility(View.INVISIBLE);

        mScoreTextDrawer = (TextView)v.findViewById(R.id.txtDrawerScore);
        // Score starts as a bold 0 and stays hidden until the first answer.
        Spanned mTxt = Html.fromHtml("<b>"+ 0 + "</b>");
        mScoreTextDrawer.setText(mTxt);
        mScoreTextDrawer.setVisibility(View.INVISIBLE);
        scoreText = (TextSwitcher)v.findViewById(R.id.textScoreSwitcher);
        // Hearts are added in order so setHearts can grey heart n-1 for the nth fail.
        mGameHearts.add((ImageView) v.findViewById(R.id.imageVHeart1) );
        mGameHearts.add((ImageView) v.findViewById(R.id.imageVHeart2) );
        mGameHearts.add((ImageView) v.findViewById(R.id.imageVHeart3) );
        mGameTime            = (TextView)          v.findViewById(R.id.textViewTime);

        continueButton       = (ImageButton)       v.findViewById(R.id.gOptButtonContinue);
        continueText         = (TextView)          v.findViewById(R.id.textGameOptionContinue);
        newGameButton        = (ImageButton)       v.findViewById(R.id.gOptButtonStartNew);
        newGameText          = (TextView)          v.findViewById(R.id.textNewGameOption);
        outButton            = (ImageButton)       v.findViewById(R.id.gOptButtonOut);
        outGameText          = (TextView)          v.findViewById(R.id.textGameOverDrawer);
        tips50_50_Button     = (ImageButton)       v.findViewById(R.id.imageButton50_50);
        tipsNextFrameButton  = (ImageButton)       v.findViewById(R.id.ImageButtonNextFrame);
        soundOnOffButton     = (ImageButton)       v.findViewById(R.id.MenuButtonSoundOnOff);

        bonusBalloon         = (LinearLayout)      v.findViewById(R.id.imageBonusBalloon);
        bonusBalloon.setVisibility(View.INVISIBLE);
        mBonusScoreText      = (TextView)          v.findViewById(R.id.textViewBonusScore);
        mBonusDescrText      = (TextView)          v.findViewById(R.id.textViewBonusDescription);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The switcher builds its two ImageViews from makeView; a new still fades in while the old
        // one slides out right.
        mFrameSwitcher.setInAnimation(AnimationUtils.loadAnimation(mAct, android.R.anim.fade_in));
        mFrameSwitcher.setOutAnimation(AnimationUtils.loadAnimation(mAct, android.R.anim.slide_out_right));
        mFrameSwitcher.setFactory(this);
        mFrameSwitcher.setOnClickListener(new onClickStillListener());

        // Game type 0 keeps one heart, since its first fail ends the game; type 1 shows none,
        // since a miss costs points instead; type 2 keeps all three for its three lives.
        switch (StartGameActivity.gameType) {
            case 0:
                mGameHearts.get(1).setVisibility(View.GONE);
                mGameHearts.get(2).setVisibility(View.GONE);
                break;

            case 1:
                mGameHearts.get(0).setVisibility(View.GONE);
                mGameHearts.get(1).setVisibility(View.GONE);
                mGameHearts.get(2).setVisibility(View.GONE);
                break;
            case 2:
                break;
        }

        mDrawer.setAnimationCacheEnabled(false);
        mDrawer.setAlwaysDrawnWithCacheEnabled(false);

        // The drawer fades in over 750 ms once.
        animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(750);
        animation.setRepeatCount(0);
        mDrawer.setAnimation(animation);

		// Any touch on the drawer stops the handle from blinking; returning false lets the drawer
		// handle the touch itself.
		mDrawer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				animateDrawerHandle = false;
				return false;
			}
		});

        // While a scroll runs, the drawer is disabled and movedDrawer blocks taps on the still.
        // When the scroll ends, the Continue label turns white again after the grey it got on tap.
        mDrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
            public void onScrollEnded() {
				MainGameFragment.continueText.setTextColor(Color.WHITE);
                MainGameFragment.movedDrawer = false;
                mDrawer.setEnabled(true);
            }
            public void onScrollStarted() {
                MainGameFragment.animateDrawerHandle = false;
                MainGameFragment.movedDrawer = true;
                mDrawer.setEnabled(false);
            }
        });

        mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

            @SuppressLint("ResourceAsColor")
			public void onDrawerClosed() {
				// Only buttons that still have text are enabled again, so the ones blanked by
				// 50/50 stay off.
				setButtonsEnabledState(true);
				mFrameSwitcher.setEnabled(true);
				handleLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                handleButton.setImageResource(R.drawable.qs_game_view_hint_arrow_open);
				handleButton.setBackgroundResource(R.drawable.drawer_handle);
            }
        });

        mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

            @SuppressLint("ResourceAsColor")
			public void onDrawerOpened() {
                // Answers are blocked while the drawer covers the screen, so no answer can be
                // given with the drawer open.
                setButtonsEnabledState(false);
                mFrameSwitcher.setEnabled(false);
				handleLayout.setBackgroundColor(getResources().getColor(R.color.TrGray));
				handleButton.setBackgroundResource(R.drawable.drawer_handle_opened);
                handleButton.setImageResource(R.drawable.qs_game_view_hint_arrow_close);
                animateDrawerHandle = false;
            }
        });

        // The bar starts full and the tick handler sets it to timeLimit minus timeCounter, so it
        // empties as time passes.
        timeProgressBar.setMax(timeLimit);
        timeProgressBar.setProgress(timeLimit);

        // Each switch shows the other of the two views made here, so both need the same white,
        // shadowed, centred style.
        scoreText.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                TextView t = new TextView(mAct);
                t.setGravity(Gravity.CENTER);
				t.setTextColor(Color.WHITE);
                t.setShadowLayer(1,1,1,Color.BLACK);
                t.setTextSize(20);
                return t;
            }
        });
        scoreText.setInAnimation(in);
        scoreText.setOutAnimation(out);
        scoreText.setText(Html.fromHtml("<b>"+ 0 + "</b>") );
        scoreText.setVisibility(View.INVISIBLE);
        // The icon and its label run the same action, so either can be tapped.
        continueText .setOnClickListener(new gameContinueListener());
        continueButton.setOnClickListener(new gameContinueListener());
        newGameButton.setOnClickListener(new startNewGameListener());
        newGameText.setOnClickListener(new startNewGameListener());
        outButton.setOnClickListener(new gameOverListener());
        outGameText.setOnClickListener(new gameOverListener());

        tips50_50_Button.setOnClickListener(new tip50_50_Listener());
        tipsNextFrameButton.setOnClickListener(new NextFrameListener());
        soundOnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new sound setting is saved to preferences and the menu icon updated at once.
                StartGameActivity.soundOn = !StartGameActivity.soundOn;
                StartGameActivity.saveBooleanToPref(Constants.PREFS_SOUND_ON, StartGameActivity.soundOn);
                setSoundMenuButton(StartGameActivity.soundOn);
            }
        });
        setSoundMenuButton(StartGameActivity.soundOn);
        // Enables showNextFrameProcedure and the score animation in onClick, which both check this
        // flag.
        StartGameActivity.startedMain = true;
        if (StartGameActivity.mImageFetcher != null) { StartGameActivity.mImageFetcher.setExitTasksEarly(false); }
        // The manager gets the UUID saved in preferences, or an empty string if none was stored.
        stillsManager = new StillsManager(mAct, StartGameActivity.mImageFetcher, getActivity().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).getString(Constants.UUID_PREFS, ""));
        // The buttons stay blank and disabled until fillButtons gives them a frame.
        clearDisableButton();
        Logger.e(this, "onPostActivityCreated");
    }
    private void setSoundMenuButton(boolean s_on){
        if (s_on) {
            soundOnOffButton.setBackgroundResource(R.drawable.butt_menu_sound_on);
        } else {
            soundOnOffButton.setBackgroundResource(R.drawable.butt_menu_sound_off);
        }
    }

    /**
     * Each WHAT_HV message moves the clock one step, updates the time text and bar, and blinks the
     * drawer handle. It then posts the next tick, or handles the timeout when the count reaches
     * timeLimit. Exceptions are caught, and then no next tick is posted.
     */
    private static Handler gameTimeHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    timeCounter++;
                    animateDrawerHandleCounter++;
                    mGameTime.setText(getGameTime(timeCounter));
                    timeProgressBar.setProgress(timeLimit - timeCounter);

                    // The handle alternates between two images once more than nine ticks have
                    // passed since fillButtons reset the counter, i.e. from the 10th tick on,
                    // until the drawer is touched.
                    if ( animateDrawerHandle && animateDrawerHandleCounter > 9 ) {
                        if (animateDrawerHandleHighlight) {
                            new SetImage(handleButton, R.drawable.qs_game_view_hint_arrow_highlighted, mAct.getApplicationContext());
                            animateDrawerHandleHighlight = false;
                        } else {
                            new SetImage(handleButton, R.drawable.qs_game_view_hint_arrow_open, mAct.getApplicationContext());
                            animateDrawerHandleHighlight = true;
                        }
                    }

                    // Reset to -1 so the next still starts with the full limit on its first tick.
                    if (timeCounter >= timeLimit) {
                        timeCounter = -1;
                        if (StartGameActivity.gameType == 2) {
                            mGameFails++;
                            setHearts(mGameFails);
                            // The third lost life ends the game with the current score; no next
                            // tick is posted, so the clock stops.
                            if (mGameFails > 2) {
                                fullGame = true;
                                MainActivity.startGameOverActivity(mAct, mGameScore);
                            } else {
                                timeHandler.sendEmptyMessageDelayed(WHAT_HV, 1000);
                                if (!activityPaused && StartGameActivity.soundOn) {
                                    MainActivity.soundEventsPlay(0);
                                }
                                // A timeout moves on as a wrong answer would, passing false.
                                MainGameFragment.showNextFrameProcedure(false);
                            }
                        } else {
                            // In the other game types the whole-game clock has run out, so the
                            // game ends at once.
                            fullGame = true;
                            MainActivity.startGameOverActivity(mAct, mGameScore);
                        }
                    } else { timeHandler.sendEmptyMessageDelayed(WHAT_HV, 1000); }
                } catch (Exception e) { }
            }
        };
    }


	/**
	 * Buttons with empty text, blanked by 50/50 or not yet filled, are left as they are.
	 */
	private void setButtonsEnabledState(boolean enabled) {
		for (int i = 0 ; i < mGameButtons.size() ; i++) {
			if (!mGameButtons.get(i).getText().equals("")) {
				mGameButtons.get(i).setEnabled(enabled);
			}
		}
	}

	/**
	 * Example: the 2nd fail gives nf 1 and greys the middle heart. Fails past three fall outside
	 * the list and change nothing.
	 */
	private static void setHearts(int mFails) {
		int nf = mFails - 1;
		if (nf >= 0 && nf < mGameHearts.size()) {
			mGameHearts.get(nf).setImageResource(R.drawable.qs_live_disabled);
		}
	}

    @Override
    public void onClick(View v) {
        try {
            // All answer buttons go off first so a second tap cannot be scored before fillButtons
            // enables them again.
            setButtonsEnabledState(false);
            boolean mIncreaseScore = false;
            if (mCurrFrame != null) {
                // Overwrites the time fillButtons stamped when the frame was shown with the time
                // of the tap.
                mCurrFrame.setAnswerTime(Calendar.getInstance().getTimeInMillis());
            }
            // The tag is the pressed button's index; setAnswerBackground paints both buttons and
            // returns whether it matched correctAnswerIdx.
            int     mTag   = Integer.parseInt((String)v.getTag());
            boolean nextFrame = true;
            int     mSoundIndex = 0;
            // Scoring for a correct answer. It gives +25. Ten correct answers in a row with no
            // hint add +100. If checkThreeQuickStillsAnswers holds, it adds +75.
            if (setAnswerBackground(correctAnswerIdx, mTag)) {
                mGameScore += 25;
                withoutHintsCounter ++;
                allGameWithoutHintsCounter ++;
				// withHint is set only by the 50/50 tip and is cleared after each answer.
				AccomplishmentsOutbox.getInstance().notifyFrameGuessed(mCurrFrame.getAnswerTime() < 1000, withHint);
				withHint = false;
                // Example: the 10th correct answer in a row gives 25 + 100 = 125. If the
                // quick-answer check also holds, it adds 75, for 200.
                if (withoutHintsCounter > 9) {
                    mGameScore += 100;
                    bonusCounter += 100;
                    setBonusAnimation(true);
                    doubleBonus = true;
                    withoutHintsCounter = 0;
                }
                StartGameActivity.saveTrueAnsweredCounter(1);
                mIncreaseScore = true; mSoundIndex = 1;
                if (mCurrFrame != null) { mCurrFrame.setCorrectAnswer(true); }
                if (stillsManager.checkThreeQuickStillsAnswers() ) {
                    mGameScore += 75;
                    bonusCounter += 75;
                    if (doubleBonus) {
                        // The +100 balloon stays about 750 ms, so the +75 one waits 1000 ms and
                        // does not cover it.
                        mScoreTextDrawer.postDelayed(mBonus, 1000);
                    } else {
                        setBonusAnimation(false);
                    }
                }
                doubleBonus = false;
            } else {
                // A miss breaks the streak. In game type 1 it costs 25 points; in the others it
                // costs a life.
                withoutHintsCounter = 0;
				withHint = false;
				if (StartGameActivity.gameType == 1) {
                    mGameScore -= 25;
                } else {
                    mGameFails ++;
                    setHearts(mGameFails);
                }
            }
            // In game type 0 a single fail ends the game after 600 ms, so the red and green
            // buttons can be seen, and no next still is loaded.
            if (StartGameActivity.gameType == 0 && mGameFails > 0) {
                mScoreTextDrawer.postDelayed(gameOverRunn, 600);
				nextFrame = false;
            }
            if ( StartGameActivity.gameType == 2 ) {
                // Game type 2 restarts its per-still clock on every answer, right or wrong.
                timeCounter = -1;
                if (mGameFails > 2) {
                    mScoreTextDrawer.postDelayed(gameOverRunn, 600);
                    nextFrame = false;
                }
            }
            Spanned mTxt = Html.fromHtml("<b>"+ mGameScore + " </b>");
            mScoreTextDrawer.setText(mTxt);
            mScoreTextDrawer.setVisibility(View.VISIBLE);
            if (StartGameActivity.startedMain) {
                // Sound index 1 follows a correct answer and 0 a wrong one.
                setScoreAnimation(mIncreaseScore, mTxt, nextFrame);
                if (!activityPaused && StartGameActivity.soundOn) {
                    MainActivity.soundEventsPlay(mSoundIndex);
                }
            }
        } catch (Exception e ) {

        }
    }

    /**
     * getNextView is the view that setText will fill, and the code also colours the other child,
     * the one now shown. Both turn green or red, so the change reads in that colour; mColorTask
     * later turns the shown one white.
     */
    private void setScoreAnimation(boolean increase, Spanned text, boolean nextStill) {
        scoreText.setVisibility(View.VISIBLE);
        TextView  currentTextView = (TextView)scoreText.getNextView();
        if (currentTextView.equals(scoreText.getChildAt(0) )) {
            currentTextView = (TextView)scoreText.getChildAt(1);
        } else {
            currentTextView = (TextView)scoreText.getChildAt(0);
        }
        if (increase) {
            currentTextView.setTextColor(Color.GREEN);
            ((TextView)scoreText.getNextView()).setTextColor(Color.GREEN);
        } else {
            currentTextView.setTextColor(Color.RED);
            ((TextView)scoreText.getNextView()).setTextColor(Color.RED);
        }
        scoreText.setText(text);
        if (nextStill) {
            showNextFrameProcedure(increase);
        }
    }

    /**
     * Asks the manager for the next frame. If it returns null, the drawer is hidden and the
     * loading image shown, the switcher disabled and the clock stopped. loadedNext is set, and 500
     * ms later the buttons are cleared if no frame has come by then.
     */
    private static void showNextFrameProcedure(boolean increase) {
        if (StartGameActivity.startedMain) {
            try {
                mCurrFrame = stillsManager.loadNextFrame(increase);
                if (mCurrFrame == null) {
                    loadedNext = true;
                    mDrawer.setVisibility(View.INVISIBLE);
                    if (mLoadBackgroundImage == null) {
                        // The loading image is decoded once, scaled to the display size, and kept
                        // in mLoadBackgroundImage.
                        Bitmap b = ImageResizer.decodeSampledBitmapFromResource(
                                mAct.getResources(),
                                R.drawable.qs_frames_loading,
                                StartGameActivity.disp_width,
                                StartGameActivity.disp_height);
                        mLoadBackgroundImage = new BitmapDrawable(mAct.getResources(), b);
                    }
                    mFrameSwitcher.setImageDrawable(mLoadBackgroundImage);
                    mFrameSwitcher.setEnabled(false);
                    mLoadProgress.setVisibility(View.VISIBLE);
                    if (timeHandler != null) { timeHandler.removeMessages(WHAT_HV); }
                    mFrameSwitcher.postDelayed(mLoadingEmptyTask, 500);
                }
                // 750 ms later the score text goes back to white, whether or not a frame loaded.
                scoreText.postDelayed(mColorTask, 750);
            } catch (Exception e) {  }
        }
    }

    @Override
    public View makeView() {
        ImageView i = new ImageView(mAct);
        i.setScaleType(ImageView.ScaleType.CENTER_CROP);
        i.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return i;
    }

    /**
     * Posted with a delay so the last answer's colours show before the game-over screen.
     */
    private Runnable gameOverRunn = new Runnable() {
        @Override
        public void run() {
            MainActivity.startGameOverActivity(mAct, mGameScore);
        }
    };
    private Runnable mBonus = new Runnable() {
        @Override
        public void run() {
            setBonusAnimation(false);
        }
    };

    /**
     * Picks the child that is not getNextView, the one now on screen, and resets its colour to
     * white after the green or red flash.
     */
    private static Runnable mColorTask = new Runnable(){
        public void run(){
            TextView  currentTextView = (TextView)scoreText.getNextView();
            if (currentTextView.equals(scoreText.getChildAt(0) )) {
                currentTextView = (TextView)scoreText.getChildAt(1);
            } else {
                currentTextView = (TextView)scoreText.getChildAt(0);
            }
            currentTextView.setTextColor(Color.WHITE);
        }
    };

    /**
     * The label goes grey as feedback, then the loading screen starts and the main screen is
     * finished.
     */
    private class startNewGameListener implements View.OnClickListener {
        public void onClick(View v) {
            newGameText.setTextColor(Color.GRAY);
            StartGameActivity.startLoadingActivity(mAct);
            MainActivity.finishKinoFrameMain(false);
        }
    }
    /**
     * Lets the player quit from the drawer; the game-over screen gets the current score.
     */
    private class gameOverListener implements View.OnClickListener {
        public void onClick(View v) {
            outGameText.setTextColor(Color.GRAY);
            MainActivity.startGameOverActivity(mAct, mGameScore);
        }
    }
    /**
     * Only closes the drawer with animation; the label's colour comes back in onScrollEnded.
     */
    private class gameContinueListener implements View.OnClickListener {
        public void onClick(View v) {
            continueText.setTextColor(Color.GRAY);
            mDrawer.animateClose();
        }
    }

    /**
     * Skip hint: works once per game. It loads the next still as if the answer were right,
     * restarts the game type 2 clock, clears both streak counters, closes the drawer and shows the
     * skip icon.
     */
    private class NextFrameListener implements View.OnClickListener {
        public void onClick(View v) {
            try {
                if (!tipNextFrame) {
                    if (StartGameActivity.gameType == 2) {
                        timeCounter = -1;
                    }
                    showNextFrameProcedure(true);
                    tipsNextFrameButton.setEnabled(false);
                    tipNextFrame = true;
                    withoutHintsCounter = 0;
                    allGameWithoutHintsCounter = 0;
                    mDrawer.close();
                    ImageWorker.setTipsAlertBitmap(tipsImage, R.drawable.qs_skip_still_icon, mAct.getResources());
                    if (!activityPaused && StartGameActivity.soundOn) {
                        MainActivity.soundEventsPlay(2);
                    }
                }
            } catch (Exception e ) {}
        }
    }

	/**
	 * 50/50 hint: blanks two wrong answers at random, once per frame and only once per game. Each
	 * option row holds the title at [0], the year at [1] and "1" at [2] for the correct one.
	 */
	private class tip50_50_Listener implements View.OnClickListener {
		public void onClick(View v) {
			try {
			if (!tip50_50 && mCurrFrame != null) {
				withHint = true;
				String[][] mRespOpt = mCurrFrame.getRespOptions();
				Button mCrButton;
				int randomIndex;
				int disCnt = 0;

				while (disCnt < 2) {
					// The index ranges over the options, so there must be no more options than the
					// four buttons.
					randomIndex = new Random().nextInt(mRespOpt.length);
					mCrButton = mGameButtons.get(randomIndex);
					// A blanked button has empty text, so it is never picked twice; the loop ends
					// once two different wrong buttons are cleared.
					if (!mRespOpt[randomIndex][2].equals("1") && !mCrButton.getText().equals("")) {
						mCrButton.setText("");
						// The plain corner background is restored in case the button still shows
						// an answer colour.
						switch (randomIndex) {
						case 0:
							mCrButton.setBackgroundResource(R.drawable.fr_background_top_left);
							break;
						case 1:
							mCrButton.setBackgroundResource(R.drawable.fr_background_top_right);
							break;
						case 2:
							mCrButton.setBackgroundResource(R.drawable.fr_background_bottom_left);
							break;
						case 3:
							mCrButton.setBackgroundResource(R.drawable.fr_background_bottom_right);
							break;
						}
						mGameYears.get(randomIndex).setText("");
						mCrButton.setEnabled(false);
						disCnt++;
					}
				}
				tips50_50_Button.setEnabled(false);
				tip50_50 = true;
				withoutHintsCounter = 0;
                allGameWithoutHintsCounter = 0;
				// In game type 2 the clock restarts after the hint.
				if (StartGameActivity.gameType == 2) {
                    timeCounter = -1;
                }
				mDrawer.close();
				ImageWorker.setTipsAlertBitmap(tipsImage, R.drawable.qs_half_incorrect_icon, mAct.getResources());
                if (!activityPaused && StartGameActivity.soundOn) {
                    MainActivity.soundEventsPlay(2);
                }
			}
		} catch (Exception e ) {}
	}
}

	/**
	 * Fills the buttons from a frame after 300 ms, or 600 ms when incr is false, so the colours of
	 * a miss stay up longer. mCurrFrame is set at once so the loading check sees the frame before
	 * the buttons fill.
	 */
	public static void fillButtons(final MovieFrame f, boolean incr){
        if (f != null && mGameButtons != null && mGameButtons.size() > 0) {
            long delay = 300;
            if (!incr) { delay = 600; }
            mCurrFrame = f;
            mFrameSwitcher.postDelayed(new Runnable(){
            public void run() {
            try {
                String[][] mResp = f.getRespOptions();
                Button      mCurrButton;
                TextView    mCurrTextYearView;
                for (int i = 0; i < mResp.length; i++) {
                    mCurrButton = mGameButtons.get(i);
                    // The system click sound is on only when the game's own sounds are off, so
                    // taps never sound twice.
                    mCurrButton.setSoundEffectsEnabled(!StartGameActivity.soundOn);
                    mCurrButton.setText(mResp[i][0]);
                    mCurrButton.setTextColor(Color.WHITE);
                    switch (i){
                        case 0:
                            mCurrButton.setBackgroundResource(R.drawable.fr_background_top_left);
                            break;
                        case 1:
                            mCurrButton.setBackgroundResource(R.drawable.fr_background_top_right);
                            break;
                        case 2:
                            mCurrButton.setBackgroundResource(R.drawable.fr_background_bottom_left);
                            break;
                        case 3:
                            mCurrButton.setBackgroundResource(R.drawable.fr_background_bottom_right);
                            break;
                    }
                    mCurrTextYearView = mGameYears.get(i);
                    mCurrTextYearView.setTextColor(Color.rgb(240, 240, 240));
                    mCurrTextYearView.setText(mResp[i][1]);
                    // The row marked "1" sets correctAnswerIdx, which onClick and 50/50 rely on.
                    if (mResp[i][2].equals("1")) {
                        correctAnswerIdx = i;
                        Logger.e(TAG, "correct answer: " + (correctAnswerIdx + 1));
                    }
                    mCurrButton.setEnabled(true);
                }
                f.setShowing(true);
                // The show time is stamped here; onClick overwrites it with the tap time.
                f.setAnswerTime(Calendar.getInstance().getTimeInMillis());
                stillsManager.threelistStillsAdd(f);
                // Blinking restarts for each new still, after ten more ticks.
                animateDrawerHandle = true;
                animateDrawerHandleHighlight = true;
                animateDrawerHandleCounter = 0;
				handleButton.setImageResource(R.drawable.qs_game_view_hint_arrow_open);
                // firstStart is cleared only when the sound actually plays, so with sound off it
                // plays on the first frame shown after sound is turned on.
                if (firstStart && !activityPaused) {
                    if (StartGameActivity.soundOn) {
                        firstStart = false;
                        MainActivity.soundEventsPlay(3);
                    }
                }
                } catch (Exception e) {}
            }}, delay);
        }
    }

    /**
     * Blanks and disables all four buttons; used before the first frame and when a load returns no
     * frame.
     */
    private static void clearDisableButton() {
        Button mCurrButton;
        for (int i = 0; i < mGameButtons.size(); i++) {
            mCurrButton = mGameButtons.get(i);
            mCurrButton.setText("");
			mCurrButton.setTextColor(Color.WHITE);
            mGameYears.get(i).setText("");
            switch (i){
                case 0:
                    mCurrButton.setBackgroundResource(R.drawable.fr_background_top_left);
                    break;
                case 1:
                    mCurrButton.setBackgroundResource(R.drawable.fr_background_top_right);
                    break;
                case 2:
                    mCurrButton.setBackgroundResource(R.drawable.fr_background_bottom_left);
                    break;
                case 3:
                    mCurrButton.setBackgroundResource(R.drawable.fr_background_bottom_right);
                    break;
            }
            mCurrButton.setEnabled(false);
        }
    }

    /**
     * The balloon slides in from 400 px right while fading in. After 750 ms a 1000 ms fade-out is
     * set on it, and it is hidden on the next message pass.
     */
    private void setBonusAnimation(boolean plus100){
        if (plus100) {
            bonusBalloon.setBackgroundResource(R.drawable.qs_bonus_without_hints_background);
            mBonusScoreText.setText(R.string.qs_bones_plus_100);
            mBonusDescrText.setText(R.string.qs_bones_view_title_without_hint_bonus);
        } else {
            bonusBalloon.setBackgroundResource(R.drawable.qs_bonus_time_background);
            mBonusScoreText.setText(R.string.qs_bones_plus_75);
            mBonusDescrText.setText(R.string.qs_bones_view_title_time);
        }
        AnimationSet set =new AnimationSet(true);
        AlphaAnimation a = new AlphaAnimation(0.0f , 1.0f);
        a.setDuration(250);
        a.setRepeatCount(0);
        set.addAnimation(a);
        TranslateAnimation trAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 400, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        trAnimation.setDuration(500);
        trAnimation.setRepeatCount(0);
        set.addAnimation(trAnimation);
        bonusBalloon.setAnimation(set);
        bonusBalloon.setVisibility(View.VISIBLE);
        bonusBalloon.postDelayed(new Runnable(){
            public void run() {
                AlphaAnimation a = new AlphaAnimation(1.00f , 0.0f);
                a.setDuration(1000);
                a.setRepeatCount(0);
                bonusBalloon.setAnimation(a);
                bonusBalloon.post(new Runnable(){
                    public void run() {
                        bonusBalloon.setVisibility(View.INVISIBLE);
                    }
                });
            }}, 750);
    }

    /**
     * The correct button always turns green, and a different pressed button turns red. Example:
     * answer 2 and pressed 0 gives green bottom left and red top left, and returns false.
     */
    private boolean setAnswerBackground(int answerIdx, int pressedIdx) {
        Button mCurrButton = mGameButtons.get(answerIdx);
        TextView mCurrYear = mGameYears.get(answerIdx);
        switch (answerIdx){
            case 0:
                mCurrButton.setBackgroundResource(R.drawable.button_answer);
                break;
            case 1:
                mCurrButton.setBackgroundResource(R.drawable.button_answer_right);
                break;
            case 2:
                mCurrButton.setBackgroundResource(R.drawable.button_answer_bottom_left);
                break;
            case 3:
                mCurrButton.setBackgroundResource(R.drawable.button_answer_bottom_right);
                break;
        }
        mCurrYear.setTextColor(Color.GREEN);
        mCurrButton.setTextColor(Color.GREEN);
        boolean mRes = true;
		if (answerIdx != pressedIdx) {
			mRes = false;
			mCurrButton = mGameButtons.get(pressedIdx);
			mCurrYear = mGameYears.get(pressedIdx);
			switch (pressedIdx) {
			case 0:
				mCurrButton.setBackgroundResource(R.drawable.button_fail);
				break;
			case 1:
				mCurrButton.setBackgroundResource(R.drawable.button_fail_right);
				break;
			case 2:
				mCurrButton
						.setBackgroundResource(R.drawable.button_fail_bottom_left);
				break;
			case 3:
				mCurrButton
						.setBackgroundResource(R.drawable.button_fail_bottom_right);
				break;
			}
			mCurrButton.setTextColor(Color.RED);
			mCurrYear.setTextColor(Color.RED);
        }
        return mRes;
    }

    /**
     * Remaining time as m:ss, e.g. timeLimit 180 and mCnt 55 give 125 seconds, "2:05".
     */
    public static String getGameTime(int mCnt) {
        String mRes = ""; long mMinutes, mSeconds;
        mMinutes = (timeLimit - mCnt) / 60;
        mRes += mMinutes + ":";
        mSeconds = (timeLimit - mCnt) - mMinutes * 60;
        if (mSeconds < 10) { mRes += "0" + mSeconds; }
        else { mRes += mSeconds; }
        return mRes;
    }

    /**
     * Formats a count of seconds as m:ss, e.g. 65 gives "1:05"; minutes are not padded.
     */
    public static String getStringTime(int mCnt) {
        String mRes = ""; long mMinutes, mSeconds;
        mMinutes = mCnt / 60;
        mRes += mMinutes + ":";
        mSeconds = mCnt - mMinutes * 60;
        if (mSeconds < 10) { mRes += "0" + mSeconds; }
        else { mRes += mSeconds; }
        return mRes;
    }

    @Override
    public void onStart() {
        super.onStart();
        // stillsManager was built in onActivityCreated, which runs before onStart. A frame is
        // asked for only when none is held yet.
        if (mCurrFrame == null) {
            mCurrFrame = stillsManager.loadNextFrame(true);
        }
        StartGameActivity.setLocale(mAct);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While paused, the tick, answer and hint sounds do not play, since they check
        // activityPaused.
        activityPaused = false;
        // The clock stopped on pause goes on, unless the game is over or waits for a still.
        if (StartGameActivity.startedMain && !loadedNext && !timeHandler.hasMessages(WHAT_HV)) {
            timeHandler.sendEmptyMessageDelayed(WHAT_HV, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        activityPaused = true;
        // No tick while the game is away, so its clock cannot end it in the background.
        timeHandler.removeMessages(WHAT_HV);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the cached loading image makes the next game decode it again.
        mLoadBackgroundImage = null;
    }

    @SuppressLint("NewApi")
    private class onClickStillListener implements View.OnClickListener {

        public void onClick(View v) {
            // The switcher is off first; the drawer's open and close listeners set its state
            // again.
            mFrameSwitcher.setEnabled(false);

			if (!movedDrawer && !mDrawer.isMoving()) {
				if (mDrawer.isOpened()) {
					mDrawer.close();
				} else {
					mDrawer.animateOpen();
				}
			}
        }
    }

    /**
     * If fillButtons has set mCurrFrame within 500 ms, the buttons are left as they are.
     */
    private static Runnable mLoadingEmptyTask = new Runnable(){
        public void run(){
            if (mCurrFrame == null) {
                clearDisableButton();
            }
        }
    };


}
