/*
 * Keeps the shared stills list LoadingActivity.mStills supplied and shows the next still. Every
 * field except uuid is static, so building a new instance resets paging, retry and bitmap state
 * for a new game. loadNextFrame picks the first loaded, unshown frame and shows it through
 * SetDrawableTask. It starts another image load when fewer than five are loading, and requests the
 * next server page through LoadingNextTask when fewer than 11 usable unshown frames remain.
 * LoadingNextTask adds the page's new stills to the list, retries a failed page up to three tries
 * in a row, and starts an image load on success. The counter helpers rescan the whole list on
 * every call; closeStillsManager drops the list and cancels a pending page request.
 */
package com.syreno.guessmovie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.syreno.guessmovie.app.Constants;
import com.syreno.guessmovie.app.GuessMovieApplication;
import com.syreno.guessmovie.models.MovieFrame;
import com.syreno.guessmovie.utils.AsyncTask;
import com.syreno.guessmovie.utils.ImageFetcher;
import com.syreno.guessmovie.utils.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StillsManager
{
	private static final String TAG = "Stills Manager";
	private static Context mContext;
	/**
	 * Last page number requested. It is incremented before each new request, so the first request
	 * asks for page 1.
	 */
	private static int pageCounter = 0;
	private static ImageFetcher imFetcher = null;
	private static LoadingNextTask task = null;
	private static boolean nextTaskRunning = false;
	/**
	 * Consecutive failed page requests, reset to 0 on a success.
	 */
	private static int failedPageRequests = 0;
	/**
	 * Bitmap last produced by any SetDrawableTask; each run overwrites it.
	 */
	public static Bitmap mBp = null;
	private static MovieFrame mlframe = null;
	/**
	 * Sliding window of at most three frames, oldest at index 0.
	 */
	private static ArrayList<MovieFrame> mThreeFrames = null;
	private String uuid;
	
	/**
	 * Resets all static state; mContext is later used for the error Toast and for building
	 * drawables.
	 */
	public StillsManager(Context c, ImageFetcher gFetcher, String uniqID)
	{
		mContext = c;
		pageCounter = 0;
		imFetcher = gFetcher;
		nextTaskRunning = false;
		failedPageRequests = 0;
		task = null;
		mBp = null;
		mlframe = null;
		mThreeFrames = new ArrayList<MovieFrame>();
		uuid = uniqID;
	}

	/**
	 * Returns the frame picked for display, or null when no loaded unshown frame exists. All three
	 * steps need StartGameActivity.startedMain, and any exception is swallowed so the chosen frame
	 * is still returned.
	 */
	public MovieFrame loadNextFrame(boolean increment)
	{
		mlframe = getLoadedNotShowingFrame();
		try {
			if (mlframe != null && imFetcher != null && StartGameActivity.startedMain)
			{
				SetDrawableTask t = new SetDrawableTask(MainGameFragment.mFrameSwitcher, increment);
				t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "");
			}
			// Starts at most one new image load per call, keeping the number of loading frames
			// near five.
			if(getLoadingCounter() < 5 && imFetcher != null && StartGameActivity.startedMain)
			{
				imFetcher.loadImage(getFirstNotLoadedStills());
			}
			// Counts unshown frames not marked not-found, loaded or not. For example, at 10 it
			// requests page pageCounter + 1.
			int nShowCnt = getLeftoverCounter();
			// nextTaskRunning blocks duplicate page requests until onPostExecute clears it.
			if(!nextTaskRunning && nShowCnt < 11 && nShowCnt >= 0  && StartGameActivity.startedMain) 
			{
				pageCounter ++;
				// The request's timed value is 1, except 0 when gameType is 2.
				int timed = 1;
				if(StartGameActivity.gameType == 2)
				{
					timed = 0;
				}
				getNextPageStills(pageCounter, timed, StartGameActivity.mAppLocale, StartGameActivity.RespWidth, this.uuid);
			}
		}catch(Exception e){}
		return mlframe;
	}

	/**
	 * With [a, b, c] held, adding d drops a, giving [b, c, d].
	 */
	public void threelistStillsAdd(MovieFrame still)
	{
		if(mThreeFrames.size() == 3){
			mThreeFrames.remove(0);
		}
		mThreeFrames.add(still);
	}

	/**
	 * True only when three frames are held, all answered correctly with positive times, and the
	 * times sum under 5000. For example, 1200 + 1500 + 2000 = 4700 passes, while 2000 + 2000 +
	 * 1500 = 5500 fails.
	 */
	public boolean checkThreeQuickStillsAnswers()
	{
		long sum = 0;
		if(mThreeFrames.size() >= 3){
			for(MovieFrame mf : mThreeFrames){
				if (mf.isCorrectAnswer())
				{
					long ct = mf.getAnswerTime();
					if(ct > 0)
					{
						sum += ct;
					}else{
						return false;
					}
				}else{
					return false;
				}
			}
			if(sum < 5000){
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts correct answers whose time is in 1..1000 across the whole list and saves the count.
	 * Nothing is saved when the list is null, and a frame that throws is skipped.
	 */
	public static void saveQuickAnsweredStillsCounter()
	{
		int counter = 0;
		if(LoadingActivity.mStills != null){
			for(MovieFrame mframe : LoadingActivity.mStills)
			{
				try{
					if (mframe.isCorrectAnswer())
					{
						long ct = mframe.getAnswerTime();
						if(ct > 0 && ct <= 1000)
						{
							counter += 1;
						}
					}
				}catch(Exception e){}
			}
			StartGameActivity.saveQuickStillsCounter(counter);
		}
	}

	/**
	 * Returns the first match in list order; a frame that throws is passed over.
	 */
	private static MovieFrame getLoadedNotShowingFrame()
	{
		MovieFrame mRet = null;
		if(LoadingActivity.mStills != null)
		{
			for(MovieFrame mfr : LoadingActivity.mStills)
			{
				try{
					if(mfr.isLoaded() && !mfr.isShowing())
					{
						mRet = mfr;
						break;
					}
				}catch(Exception e){}
			}
		}
		return mRet;
	}

	public static int getLeftoverCounter()
	{
		int counter = 0;
		if(LoadingActivity.mStills != null)
		{
			for(MovieFrame mFrame : LoadingActivity.mStills){
				try{
					if(!mFrame.isShowing() && !mFrame.isFileNotFound()){
						counter ++;
					}
				}catch(Exception e){}
			}
		}
		return counter;
	}

	/**
	 * Builds ids of unshown frames in list order, comma-separated, for example "12,40". Frames
	 * yielding no id are skipped, and the result is an empty string when none remain.
	 */
	public static String  getNotUsedStillsString()
	{
		String mId = "";
		String ret = "";
		if(LoadingActivity.mStills != null){
			for(MovieFrame mFrame : LoadingActivity.mStills){
				try{
					if(!mFrame.isShowing()){
						mId = getIdFromFilename(mFrame.getImageName());
						if(!TextUtils.isEmpty(mId))
						{
							if(ret.equals(""))
							{
								ret += mId;
							}else{
								ret += ("," + mId);
							}
						}
					}
				}catch(Exception e){}
			}
		}
		return ret;
	}

	/**
	 * Returns the text between the last '/' and the last '_'. For "img/987_big.jpg", slashLastIdx
	 * is 4 and the underscore is at 7, giving "987". With no '/', the id starts at index 0.
	 */
	private static String getIdFromFilename(String name)
	{
		if(name != null){
			int underscoreLastIdx = name.lastIndexOf("_");
			int slashLastIdx = name.lastIndexOf("/") + 1;

			if(underscoreLastIdx != -1 && slashLastIdx != -1)
			{
				return name.substring(slashLastIdx, underscoreLastIdx);
			}
		}
		return null;
	}

	public static int getLoadingCounter()
	{
		int counter = 0;
		if(LoadingActivity.mStills != null){
			for(MovieFrame mFrame : LoadingActivity.mStills){
				try{
					if(mFrame.isLoading()){
						counter += 1;
					}
				}catch(Exception e){}
			}
		}
		return counter;
	}

	private static int getFailedCounter()
	{
		int counter = 0;
		if(LoadingActivity.mStills != null){
			for(MovieFrame mFrame : LoadingActivity.mStills){
				try {
					if(mFrame.isFileNotFound()){
						counter += 1;
					}
				} catch (Exception e) {}
			}
		}
		return counter;
	}

	public static int getPreloadedCounter()
	{
		int counter = 0;
		if(LoadingActivity.mStills != null){
			for(MovieFrame mFrame : LoadingActivity.mStills){
				try{
					if(mFrame.isLoaded()){
						counter += 1;
					}
				}catch(Exception e){}
			}
		}
		return counter;
	}

	public static int getShowedCounter()
	{
		int counter = 0;
		if(LoadingActivity.mStills != null){
			for(MovieFrame mFrame : LoadingActivity.mStills){
				try{
					if(mFrame.isShowing()){
						counter += 1;
					}
				}catch(Exception e){}
			}
		}
		return counter;
	}

	/**
	 * Returns null once every frame is loaded, loading or marked not-found.
	 */
	public static MovieFrame  getFirstNotLoadedStills()
	{
		if(LoadingActivity.mStills != null){
			for(MovieFrame mFrame : LoadingActivity.mStills){
				try{
					if(!mFrame.isLoaded() && !mFrame.isLoading() && !mFrame.isFileNotFound()){
						return mFrame;
					}
				}catch(Exception e){}
			}
		}
		return null;
	}

	/**
	 * Writes a multi-line status to mt; nothing is written while the list is null.
	 */
	public void upDateConsoleGameInfo(Context c, TextView mt)
	{
		String mConsoleText = "";
		if(LoadingActivity.mStills != null){
			mConsoleText += c.getText(R.string.displayed) + ": " + getShowedCounter() + "\n";
			mConsoleText += c.getText(R.string.prealoaded) + ": " + getPreloadedCounter() + "\n";
			mConsoleText += c.getText(R.string.loadingStills) + " " + getLoadingCounter() + "\n";
			mConsoleText += c.getText(R.string.loadFail) + ": " + getFailedCounter() + "\n";
			mConsoleText += c.getText(R.string.available) + ": " + LoadingActivity.mStills.size() + "\n";
			mConsoleText += c.getText(R.string.withoutHints) + ": " + MainGameFragment.withoutHintsCounter + "\n";
			long matime = 0;
			// The time shown is that of the second-newest window entry, or 0 when fewer than two
			// entries exist or that time is not positive.
			if(mThreeFrames.size() > 1){
				long t = mThreeFrames.get(mThreeFrames.size() - 2).getAnswerTime();
				if(t > 0){
					matime = t;
				}
			}
			mConsoleText += c.getText(R.string.lastStillTime) + ": " + matime + " ms";
			if(!mConsoleText.equals(""))
			{
				mt.setText(mConsoleText);
			}
		}
	}

	/**
	 * keepBitmap keeps mBp and mlframe. The list is nulled in every case, which makes every
	 * counter return 0 and stops a running LoadingNextTask from adding frames.
	 */
	public static void closeStillsManager(boolean keepBitmap)
	{
		if(!keepBitmap){
			mBp = null;
			mlframe = null;
		}
		LoadingActivity.mStills = null;
		if(task != null){
			task.cancel(true);
			task = null;
		}
	}

	/**
	 * The third failure pushes the count from 2 to 3, marking the frame not-found. That removes it
	 * from the leftover count and from getFirstNotLoadedStills.
	 */
	public static void setFrameFailed(MovieFrame f)
	{
		int fc = f.getFailedCounter() + 1;
		f.setFailedCounter(fc);
		if(fc > 2){
			f.setFileNotFound(true);
		}
	}

	private static void getNextPageStills(int page, int timed, String mLang, String mWidth, String uniqID)
	{
		// The flag is set before the task starts, so a loadNextFrame call in between cannot start
		// a second request.
		nextTaskRunning = true;
		String mReq = JsonUtils.buildRequestString(page, timed, uniqID);
		task = new LoadingNextTask(mLang, mWidth, uniqID);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mReq);
	}

	/**
	 * Static nested task, so it holds no reference to a StillsManager instance and carries its own
	 * uuid for retries.
	 */
	static class LoadingNextTask extends AsyncTask<String, Void, Boolean>
	{
		private String hdrLang = "en";
		private String hdrWidth = "";
		private String mRequest = "";
		private String uuid;

		public LoadingNextTask(String lang, String width, String uniqID)
		{
			hdrLang = lang;
			hdrWidth = width;
			uuid = uniqID;
		}

		@Override
		protected void onPreExecute()
		{
			try{
				// Turn on Wifi lock.
				if(GuessMovieApplication.wifiLock != null && !GuessMovieApplication.wifiLock.isHeld()) {
					GuessMovieApplication.wifiLock.acquire();
				}
			}catch(Exception e){}
		}

		/**
		 * Returns true whenever no exception is thrown, including an empty response or a cancelled
		 * task. Any exception, for example from the network read or JSON parsing, gives false.
		 */
		@Override
		protected Boolean doInBackground(String... uri)
		{
			boolean b;
			mRequest = uri[0];
			try{
				String mContent = JsonUtils.readFromUri(mRequest, hdrLang, hdrWidth, null);
				if(!isCancelled() && !mContent.equals(""))
				{
					mContent = JsonUtils.getStringFromJson(mContent, Constants.KEY_DATA);
					JSONObject jObject = (JSONObject) new JSONTokener(mContent).nextValue();
					JSONArray stills = jObject.getJSONArray(Constants.KEY_STILLS);
					if(!isCancelled())
					{
						for(int i = 0; i < stills.length(); i++)
						{
							// Rechecked per item because closeStillsManager can null the list
							// while parsing is under way.
							if(LoadingActivity.mStills != null)
							{
								String js_string = stills.getJSONObject(i).toString();
								MovieFrame frame = new MovieFrame(js_string);
								// Duplicates, as judged by MovieFrame.equals, are not added again.
								if(!LoadingActivity.mStills.contains(frame))
								{
									LoadingActivity.mStills.add(frame);
								}
							}
						}
					}
				}
				b = true;
			}catch (Exception e){
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean mRes)
		{
			// Cleared even when cancelled, so later loadNextFrame calls can request pages again.
			nextTaskRunning = false;
			if(!isCancelled())
			{
				// On failure, the same page number is requested again, up to three tries in a row.
				// After that the next still shown asks for the following page.
				failedPageRequests = mRes ? 0 : failedPageRequests + 1;
				if(!mRes)
				{
					Toast.makeText(mContext, R.string.error_reguest_message, Toast.LENGTH_SHORT).show();
					int timed = 1; // default value
					if(StartGameActivity.gameType == 2)
					{
						timed = 0;
					}
					// Failures 1 and 2 resend the same page; at failure 3 no retry is sent.
					if(failedPageRequests < 3)
					{
						getNextPageStills(pageCounter, timed, StartGameActivity.mAppLocale, StartGameActivity.RespWidth, uuid);
					}
				}else if(StartGameActivity.startedMain && getLoadingCounter() < 5){
					imFetcher.loadImage(getFirstNotLoadedStills());
				}
			}
			task = null;
		}
	}

	class SetDrawableTask extends AsyncTask<String, Void, Drawable>
	{
		/**
		 * A weak reference, so a pending task does not keep the switcher alive.
		 */
		private final WeakReference<ImageSwitcher> imageViewReference;
		private final boolean incr;
		// The frame chosen when the task was created; mlframe may move on before it runs.
		private final MovieFrame frame = mlframe;

		public SetDrawableTask(ImageSwitcher sView, boolean increment)
		{
			imageViewReference = new WeakReference<ImageSwitcher>(sView);
			incr = increment;
		}

		@Override
		protected Drawable doInBackground(String... uri)
		{
			Drawable draw = null;
			try{
				mBp = imFetcher.loadImage(frame);
				if(mBp != null && StartGameActivity.startedMain)
				{
					draw = new BitmapDrawable(mContext.getResources(), mBp);
				}
			}catch(Exception e){}
			return draw;
		}

		@Override
		protected void onPostExecute(final Drawable mResDrw)
		{			
			try{
				if(mResDrw != null && imageViewReference != null)
				{
					final ImageSwitcher sw = imageViewReference.get();
					if(sw != null)
					{
						// With incr the image is set at once; otherwise it is set 300 ms later.
						// fillButtons runs immediately in both cases, so the buttons can update
						// before a delayed image appears.
						if(incr){
							sw.setImageDrawable(mResDrw);
						}else{
							sw.postDelayed(new Runnable()
							{
								public void run()
								{
									sw.setImageDrawable(mResDrw);
								}
							}, 300);
						}
						MainGameFragment.fillButtons(frame, incr);
					}
				}
			}catch(Exception e){}
		}
	}
}
