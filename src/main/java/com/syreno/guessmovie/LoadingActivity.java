/*
 * Shows the loading screen before a game, with either a plain label or an advert image, a tinted
 * title and an optional go-to-site button taken from StartGameActivity.advertTask. onCreate builds
 * the screen and resets the shared loading state and any earlier task, then onResume starts
 * LoadingTask when no stills list exists yet. The task fetches and parses the stills list in the
 * background, sets progress to 1 of 6 and hands the first still to the shared image fetcher. State
 * lives in static fields so the nested task and the static finishLoading and startMainGame reach
 * the current screen through mAct without an instance. Back, low memory and failed loads all close
 * the screen through finishLoading.
 */
package com.syreno.guessmovie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syreno.guessmovie.app.Constants;
import com.syreno.guessmovie.app.GuessMovieApplication;
import com.syreno.guessmovie.models.AdvertFrame;
import com.syreno.guessmovie.models.MovieFrame;
import com.syreno.guessmovie.utils.AsyncTask;
import com.syreno.guessmovie.utils.JsonUtils;
import com.syreno.guessmovie.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoadingActivity extends Activity {
	
	private static final String TAG = "Load Activity";
	
	/**
	 * Request code sent with the advert browser intent in startAdvertUrl.
	 */
	private static final int RET_ADVERT_CODE = 1001;
	private static final String GA_ADVERT = "A:Ad-LoadingImage View";
	
	private static final String GA_ADVERT_VIEW = "view";
	private static final String GA_ADVERT_GO_TO_SITE = "open";
	
	/**
	 * Progress value and index of the next still to request: the task sets it to 1 after asking
	 * for still 0, and onResume re-requests mStills.get(loadedCounter) after a pause.
	 */
	public static int loadedCounter = 0;
	/**
	 * Set to the current time in onCreate and back to 0 in onDestroy, so zero means no loading
	 * screen is alive.
	 */
	public static long startLoadingTime = 0;
	/**
	 * Set by onPause and cleared by onResume, which uses it to re-enable the fetcher and re-issue
	 * the current still.
	 */
	public static boolean isPaused = false;
	/**
	 * Latest created instance; the static methods need onCreate to have run, since they call it
	 * without a null check.
	 */
	private static Activity mAct;
	/**
	 * At most one load runs: onCreate and finishLoading cancel it and onPostExecute clears it.
	 */
	private static LoadingTask task = null;
	/**
	 * Null until the task's onPreExecute makes a list; onResume treats null as "no request sent
	 * yet".
	 */
	public static ArrayList<MovieFrame> mStills = null;
	private static AdvertFrame mAdvertData = null;
	
	private static String advertUrl = "";
	private static int color = Color.WHITE;
	
	public static ProgressBar mLoadingProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		BitmapDrawable  mAdvertBitmap = null;
		// An advert needs both a bitmap and its data; if either is missing the plain layout is
		// used.
		if (StartGameActivity.advertTask != null) {
			mAdvertBitmap = StartGameActivity.advertTask.getAdvertBitmap();
			mAdvertData = StartGameActivity.advertTask.getAdvertData();
			
			if (mAdvertBitmap == null || mAdvertData == null){
				GuessMovieApplication.noAdvert = true;
			}
		}else {
			GuessMovieApplication.noAdvert = true;
		}
		
		// Read once: the menu's AdvertTask can change it on its own thread between the two uses below.
		boolean noAdvert = GuessMovieApplication.noAdvert;
		StartGameActivity.setLocale(this);
		
		if (noAdvert) {
			setContentView(R.layout.loading);
		} else {
			setContentView(R.layout.loading_advert);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if (noAdvert) {
		TextView gameLoadingLabel = (TextView) findViewById(R.id.loadingLabelAdvert);
		gameLoadingLabel.setText(Utils.addSpaceReplace(this, R.string.loading_view_title));
		}
		else {
			ImageView mBackImage = (ImageView) findViewById(R.id.loadedAdvertImage);
			mBackImage.setImageDrawable(mAdvertBitmap);
			 
			 final Button mGoToButton = (Button) findViewById(R.id.go_to_site_button);
			 mGoToButton.setVisibility(View.GONE);
			 
			 // These statics outlive the screen, so they are reset first; otherwise an earlier
			 // advert's URL or tint would carry over.
			 advertUrl = "";
			 color = Color.WHITE;
			 
			 if (mAdvertData != null) {
				 advertUrl = mAdvertData.getActionURL();
				 String title = mAdvertData.getActionTitle();
				 if (!TextUtils.isEmpty(title)) {
					 mGoToButton.setText(title);
				 }else {
					 mGoToButton.setText(R.string.qs_go_to_site);
				 }
				 
				 // Any empty, "null" or unparseable tint gives white, so the button and title stay
				 // readable.
				 color = getAdvertColor(mAdvertData.getTintColor());
				 mGoToButton.setTextColor(color);
				 
				 setButtonStates(mGoToButton, color);
				 
				 TextView mLoadLabel = (TextView) findViewById(R.id.loadingTitleLabel);
				 mLoadLabel.setTextColor(color);
				 
				 
				 // Notify the advert impression counter
				 String counterUrl = mAdvertData.getCounterURL();
				 if ( !TextUtils.isEmpty(counterUrl)) {
					 // The impression ping runs on its own thread and its failure is ignored.
					 advertCounterRequest(Utils.parseUrl(counterUrl));
				 }
				 
			 }
			 
			 // With an empty action URL the button stays GONE and gets no listener.
			 if (!TextUtils.isEmpty(advertUrl)) {
				mGoToButton.setVisibility(View.VISIBLE);
				mGoToButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startAdvertUrl();
					}
				});
			 }
		}
		
		
		mLoadingProgress = (ProgressBar) findViewById(R.id.LoadingProgressBar);
		
		// A new load starts from scratch: counter 0, fresh start time and a null list so onResume
		// sends a request.
		mAct = this;
		StartGameActivity.startedMain = false;
		MainGameFragment.loadedNext = false;
		loadedCounter = 0;
		startLoadingTime = Calendar.getInstance().getTimeInMillis();
		isPaused = false;
		mStills = null;
		
		// A leftover task is cancelled; its onPostExecute sees isCancelled() and skips its
		// progress, toast and finish steps.
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		
		try {
			if (StartGameActivity.mImageFetcher != null) {
				StartGameActivity.mImageFetcher.setExitTasksEarly(true);
			}
		}catch (Exception e){}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// The Wi-Fi lock is taken while loading; finishLoading(true) is the place that
			// releases it.
			if (GuessMovieApplication.wifiLock != null && !GuessMovieApplication.wifiLock.isHeld()){
				GuessMovieApplication.wifiLock.acquire();
			}
		}catch (Exception e){}
		// After a pause, the fetcher is re-enabled and the still at loadedCounter is asked for
		// again; with 6 stills and loadedCounter 6 the size check skips the request.
		if (StartGameActivity.mImageFetcher != null && mStills != null) {
			if (isPaused) {
				isPaused = false;
				StartGameActivity.mImageFetcher.setExitTasksEarly(false);
	        	if (mStills.size() > loadedCounter) {
	        		StartGameActivity.mImageFetcher.loadImage(mStills.get(loadedCounter));
	        	}
			}
		}
		
		// First resume sends page 0; game type 2 asks with timed 0, the others with 1. With no
		// fetcher, or on any exception, the screen closes.
		if (mStills == null) {
			try {
				if (StartGameActivity.mImageFetcher != null) {
					int timed = 1;
					if (StartGameActivity.gameType == 2) timed = 0;
					getStills(0, timed, StartGameActivity.mAppLocale, StartGameActivity.RespWidth);
			}else {
				finishLoading(true);
			}
			}catch (Exception e) {
				finishLoading(true);
			}
		}
		isPaused = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
		// Only when the screen is going away for good is setExitTasksEarly(false) passed here; a
		// plain pause leaves it unchanged.
		if (isFinishing()) {
			try {
				if (StartGameActivity.mImageFetcher != null) {
					StartGameActivity.mImageFetcher.setExitTasksEarly(false);
				}
			} catch (Exception e) {}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		startLoadingTime = 0;
	}
	
	private void advertCounterRequest(final String counterUrl){
		new Thread(){				
				public void run(){
					try {
						JsonUtils.advertCounterReq(counterUrl);
					} catch (Exception e) {
				}
				};
		}.start();
	}
	
	private void getStills(int page, int timed, String lang, String w) {
		// The request carries the page, the timed flag and the stored UUID, or "" when none is
		// saved.
		String mReq = JsonUtils.buildRequestString(page, timed, getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).getString(Constants.UUID_PREFS, ""));
		task = new LoadingTask(lang, w);
		task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, mReq);
	}
	
	/**
	 * Does nothing if the screen is already finishing, else opens the main game and closes this
	 * screen with a push-left transition.
	 */
	public static void startMainGame() {
		// Back may have closed the screen while the start was queued.
		if (mAct.isFinishing()) return;
		StartGameActivity.showMainGameActivity();
		mAct.finish();
		mAct.overridePendingTransition(R.anim.push_left_out, android.R.anim.fade_out);	
	}
	
	/**
	 * Builds the button background: the pressed drawable for presses and the stroked one, 2 px in
	 * the advert tint, for enabled and focused. A StateListDrawable takes the first matching
	 * entry, so pressed must come before enabled.
	 */
	private void setButtonStates(Button button, int strokeColor){
		GradientDrawable drawable1 = (GradientDrawable) getResources().getDrawable(R.drawable.advert_go_to_site_back);
		drawable1.setStroke(2, strokeColor);
	
		GradientDrawable drawable2 = (GradientDrawable) getResources().getDrawable(R.drawable.advert_go_to_site_pressed);
		
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, drawable2);
		states.addState(new int[] {android.R.attr.state_enabled}, drawable1);
		states.addState(new int[] {android.R.attr.state_focused}, drawable1);
		button.setBackgroundDrawable(states);

		button.invalidate();
	}
	
	/**
	 * Static so the task can call it; with releaseRadio true a held Wi-Fi lock is released, then
	 * any running task is cancelled before the screen closes.
	 */
	public static void finishLoading(boolean releaseRadio) {
		
		
		try {
			if (releaseRadio && GuessMovieApplication.wifiLock != null && GuessMovieApplication.wifiLock.isHeld()) {
				GuessMovieApplication.wifiLock.release();
			}
		}catch (Exception e){
			
		}
		
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	
		mAct.finish();
		mAct.overridePendingTransition(R.anim.zoom_enter, R.anim.to_bottom_out);
	}
	
	/**
	 * If parsing or starting the view intent fails, for example when no app handles the URI, a
	 * short toast is shown instead.
	 */
	private void startAdvertUrl(){
		Uri uri;
	    Intent intent;
	    
	    try {
    		uri = Uri.parse(advertUrl);
    		intent = new Intent(Intent.ACTION_VIEW, uri);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		
    		startActivityForResult(intent, RET_ADVERT_CODE);
    		
    	} catch (Exception e) {
    		Toast.makeText(mAct.getBaseContext(), R.string.qs_go_to_site_exception, Toast.LENGTH_SHORT).show();
    	}
	}
	
	/**
	 * Returns white for empty text, the literal "null" or a parse failure; the result is also left
	 * in the static color field.
	 */
	private int getAdvertColor(String strColor){
		color = Color.WHITE;
	
		if (TextUtils.isEmpty(strColor) || strColor.equals("null")) color = Color.WHITE;
		else {
			try {
				color = Color.parseColor(Utils.parseFormatColor(strColor));
			}catch (Exception e) { color = Color.WHITE;};
		}
	
		return color;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back closes the loading screen and releases the Wi-Fi lock; the key still goes to the
	    // default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finishLoading(true);
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The header values are static, so each new task overwrites them for every instance. An empty
	 * result string stands for any failure.
	 */
	static class LoadingTask extends AsyncTask<String, Void, String> {
		public LoadingTask(String lang, String width) {
			hdrLang = lang;
			hdrWidth = width;
		}
		
		private static String hdrLang = "en";
		private static String hdrWidth = "";
		
		/**
		 * Runs before doInBackground: a fresh list and a 0-of-6 progress bar for each load.
		 */
		protected void onPreExecute() {	
	        mStills = new ArrayList<MovieFrame>();
	        loadedCounter = 0;
	        mLoadingProgress.setMax(6);
	        mLoadingProgress.setProgress(loadedCounter);
	    }

	    protected String doInBackground(String... uri) {	    	
	    	
	    	String s = "";
	    	if (!isCancelled()) {
	    	try {
	    		s = JsonUtils.readFromUri(uri[0], hdrLang, hdrWidth, null);
	    		
	    		
	    		
	    		// Cancellation is checked before each step; a cancelled or empty reply skips
	    		// parsing.
	    		if (!isCancelled() && !s.equals("")) {	    		
			    	// The reply is unwrapped twice: first the KEY_DATA part, then its KEY_STILLS
			    	// array.
			    	s = JsonUtils.getStringFromJson(s, Constants.KEY_DATA);
			    	JSONObject mJO = (JSONObject) new JSONTokener(s).nextValue();
			    	JSONArray mJArray = mJO.getJSONArray(Constants.KEY_STILLS);
			    	
			    	MovieFrame mFrame;
			    	String js_string = "";
			    	
			    	if (!isCancelled()) {
			    	for (int i = 0; i < mJArray.length(); i++) {		
			    		js_string = mJArray.getJSONObject(i).toString();							
			    		
			    		mFrame = new MovieFrame(js_string);
			    		// contains() relies on MovieFrame equality, so repeated entries are added
			    		// once.
			    		if (!mStills.contains(mFrame)) {
			    			mStills.add(mFrame);
			    		}
			    	}
		    	}
			    	// A page without stills has nothing to load, so it counts as a failed answer.
			    	if (mStills.isEmpty()) s = "";
		    	
	    		}

	    	}catch (Exception e) {
	    		// Any network or parse error becomes "", which onPostExecute treats as a failed
	    		// load.
	    		Log.e(TAG, "Json Parsing Exception: " + e);
	    		s = "";
	    	}
	    	}
	    	
	    	return s;
	    }

	    protected void onPostExecute(String mRes){
    		if (!isCancelled()) {
	    		// A good result moves progress to 1 and asks for still 0; an empty one shows the
	    		// network error and closes the screen.
	    		if (!mRes.equals("")){
					try {
						loadedCounter = 1;
						mLoadingProgress.setProgress(loadedCounter);
						if (StartGameActivity.mImageFetcher != null) {
							StartGameActivity.mImageFetcher.setExitTasksEarly(false);
				    		StartGameActivity.mImageFetcher.loadImage(mStills.get(0));
						}
					} catch (Exception e) {}
	    		}
	    		else {
	    			Toast.makeText(mAct, R.string.network_connection_error_message, Toast.LENGTH_SHORT).show();
					finishLoading(true);
	    		}
    		}
    		// Cleared even when cancelled, so a later load can start.
    		task = null;
	    }
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The alert is shown before the screen closes and the Wi-Fi lock is released.
		Toast.makeText(this, getText(R.string.low_memory_alert), Toast.LENGTH_SHORT).show();
		finishLoading(true);
	}
}
