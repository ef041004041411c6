/*
 * Hosts MainGameFragment in a landscape full-screen window, plays short sound effects through one
 * static MediaPlayer and ends the game. The static fa and mAContext let static methods called from
 * the game reach the current activity. finishKinoFrameMain stops the fragment's timer, clears the
 * image cache, saves the stills counters and closes the screen; startGameOverActivity calls it
 * with the stills manager kept, then opens the game-over screen with the score.
 */
package com.syreno.guessmovie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.syreno.guessmovie.app.Constants;

import java.util.Calendar;

public class MainActivity extends FragmentActivity implements MediaPlayer.OnPreparedListener{ 
	
	private static final String TAG = "Main Game Activity";
	
	/**
	 * Latest created instance, used to finish the screen and as the listener that starts prepared
	 * sounds.
	 */
	private static FragmentActivity fa;
	private static Context mAContext;
	private static MediaPlayer mediaPlayer;
	private static long beginTime = 0;
	/**
	 * Emptied on each create and filled by finishKinoFrameMain from StillsManager.
	 */
	public static String notUsedStills = "";
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// finish() does not stop this method, so the rest of onCreate still runs.
		if (StartGameActivity.mImageFetcher == null) {
			finish();
		}
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The fragment is added only when none with this tag exists, so a recreated activity does
		// not get two.
		if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
	      final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        ft.add(android.R.id.content, new MainGameFragment(), TAG);
	        ft.commit();
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		fa = this;
		mAContext = fa.getApplicationContext();
		
		notUsedStills = "";
		
		// Volume keys then act on the music stream, the one iniMPlayer assigns to sound players.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (StartGameActivity.mImageFetcher == null) {
			finishKinoFrameMain(false);
		}
		
		beginTime = Calendar.getInstance().getTimeInMillis();
		
		switch (StartGameActivity.gameType){
		case 0:
		case 1:
			break;
			
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		int time = Math.round(((Calendar.getInstance().getTimeInMillis() - beginTime)/1000));
		String s = "";
		if (time > 0){
			int i = 0;
			while (i < time) {
				s = MainGameFragment.getStringTime(i+1) + " - ";
				i += 19;
				s += MainGameFragment.getStringTime(i + 1);
				i += 1;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (StartGameActivity.mImageFetcher != null) StartGameActivity.mImageFetcher.setExitTasksEarly(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Fetcher work stops and its cache is flushed; the player is released and nulled so the
		// next sound starts fresh.
		if (StartGameActivity.mImageFetcher != null) {
			StartGameActivity.mImageFetcher.setExitTasksEarly(true);
			StartGameActivity.mImageFetcher.flushCache();
		}
		
		if (mediaPlayer != null){
			try {
				if (mediaPlayer.isPlaying()) mediaPlayer.pause();
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}catch (Exception e){};
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Stops the previous sound, then creates the new one on a "play_sound" thread: 0 wrong answer,
	 * 1 correct answer, 2 hint, 3 game start.
	 */
	public static void soundEventsPlay(final int sound_index){
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) mediaPlayer.pause();
				mediaPlayer.stop();
				mediaPlayer.release();
			}catch (Exception e){};
		}
		
		new Thread(null, new Runnable(){

			@Override
			public void run() {
				try {
				switch (sound_index) {
				case 0:
					mediaPlayer = MediaPlayer.create(mAContext, R.raw.incorrect_answer);
					break;
				case 1:
					mediaPlayer = MediaPlayer.create(mAContext, R.raw.correct_answer);
					break;
				case 2:
					mediaPlayer = MediaPlayer.create(mAContext, R.raw.hint);
					break;
				case 3:
					mediaPlayer = MediaPlayer.create(mAContext, R.raw.start_game);
					break;
				}
				// iniMPlayer registers this activity as the prepared listener, whose onPrepared
				// starts playback.
				iniMPlayer(mediaPlayer);
				}catch (Exception e) {}
			}
		}, "play_sound").start();
	}
	
	private static void iniMPlayer(MediaPlayer mp) {
		if (mp != null) {
			// The cast holds because fa is always a MainActivity, which implements the listener.
			mp.setOnPreparedListener((MediaPlayer.OnPreparedListener) fa);
			try {
				mp.setWakeMode(mAContext, PowerManager.PARTIAL_WAKE_LOCK);
			} catch (Exception e){};
			try {
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			} catch (Exception e) {};
		}
	}
	
	/**
	 * Removes the timer's tick first so none fires during teardown. The unused stills string is
	 * read before closeStillsManager runs. When keepBitmap is true, the stills manager reference
	 * is kept.
	 */
	public static void finishKinoFrameMain(boolean keepBitmap) {
		//Kill the Timer handler
		try {
			if (MainGameFragment.timeHandler != null)
				MainGameFragment.timeHandler.removeMessages(MainGameFragment.WHAT_HV);
		}catch (Exception e) {}
		
		// The image cache is cleared before the stills manager is closed.
		if (StartGameActivity.mImageFetcher != null) StartGameActivity.mImageFetcher.clearCache();
		
		try {
			if (MainGameFragment.stillsManager != null) {
				StillsManager.saveQuickAnsweredStillsCounter();
				notUsedStills = StillsManager.getNotUsedStillsString();
				
				StillsManager.closeStillsManager(keepBitmap);
				if (!keepBitmap) MainGameFragment.stillsManager = null;
			}
		}catch(Exception e){}
		
		// The screen is closed and startedMain cleared only if an instance was ever created.
		if (fa != null) {
			fa.finish();
			fa.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			StartGameActivity.startedMain = false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Back ends the game without keeping the stills manager.
	    	finishKinoFrameMain(false);
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Resets the fail count, ends the game keeping the stills manager, then opens GameOverActivity
	 * as a new, non-challenge game with the mode and score; SINGLE_TOP reuses that screen if it is
	 * already on top. Errors are ignored.
	 */
	public static void startGameOverActivity(Activity a, int gamePoints){
		try {
			StartGameActivity.startedMain = false;
			MainGameFragment.mGameFails = 0;
			finishKinoFrameMain(true);
			
			final Intent intent = new Intent(a, GameOverActivity.class);
			intent.putExtra("newGame", true);
			intent.putExtra("challenge", false);
			intent.putExtra("gameMode", StartGameActivity.gameType);
			intent.putExtra(Constants.INTENT_CURRENT_GAME_SCORE, gamePoints);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			a.startActivity(intent);
		}catch (Exception e) {}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != null) {
			try {
				mp.start();
			}catch (Exception e) {}
		}
	}
}
