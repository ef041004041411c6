/*
 * Shows a landscape, fullscreen rules screen of six swipeable pages over a fading background
 * image. onCreate inflates the six page layouts in order and collects each page's image into
 * mPageImages. It also collects six indicator views into mPageIndicator, gives the pages to a
 * SlidePagerAdapter on the ViewPager, and hands the shared ImageSwitcher to a PageChangeListener.
 * The switcher, lists and pager live in static fields, and onDestroy clears them only while they
 * still hold this instance's views. The close button and the back key both leave through
 * finishRules.
 */
package com.syreno.guessmovie;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.syreno.guessmovie.adapters.SlidePagerAdapter;
import com.syreno.guessmovie.customview.PageChangeListener;

import java.util.ArrayList;
import java.util.List;

public class RegulationsActivity extends Activity implements
		ViewSwitcher.ViewFactory
{

	/**
	 * Holds the same SharedPreferences reference as StartGameActivity.prefs, copied in onCreate.
	 */
	public static SharedPreferences prefs;
	/**
	 * Background switcher whose two child views come from makeView and which cross-fades between
	 * images.
	 */
	public static ImageSwitcher mSwitcher;
	public static ArrayList<ImageView> mPageImages = null;
	public static ArrayList<ImageView> mPageIndicator = null;
	private static ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or Android throws when the title
		// feature is requested.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		// Runs before setContentView so whatever it changes is already in effect when the layout
		// inflates.
		StartGameActivity.setLocale(this);
		setContentView(R.layout.regulations_pages);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		RegulationsActivity.prefs = StartGameActivity.prefs;

		RegulationsActivity.mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
		// setFactory makes the switcher call makeView to build its children, so it must precede
		// any image being set on it.
		RegulationsActivity.mSwitcher.setFactory(this);
		RegulationsActivity.mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		RegulationsActivity.mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		List<View> pages = new ArrayList<View>();
		mPageImages = new ArrayList<ImageView>();

		// Pages inflate with no parent because the adapter attaches them. Add order fixes the
		// index, so mPageImages index i and page i match.
		View page = inflater.inflate(R.layout.page_reg1, null);
		ImageView rulImage = (ImageView) page.findViewById(R.id.imGameRulesPage1);
		mPageImages.add(rulImage);
		TextView mHGtext = (TextView) page.findViewById(R.id.textView2);
		mHGtext.setTypeface(StartGameActivity.mTf);
		pages.add(page);

		page = inflater.inflate(R.layout.page_reg2, null);
		ImageView rulImage1 = (ImageView) page.findViewById(R.id.imGameRulesPage2);
		mPageImages.add(rulImage1);
		mHGtext = (TextView) page.findViewById(R.id.textView2);
		mHGtext.setTypeface(StartGameActivity.mTf);
		pages.add(page);

		page = inflater.inflate(R.layout.page_reg3, null);
		ImageView rulImage2 = (ImageView) page.findViewById(R.id.imGameRulesPage3);
		mPageImages.add(rulImage2);
		mHGtext = (TextView) page.findViewById(R.id.textView2);
		mHGtext.setTypeface(StartGameActivity.mTf);
		pages.add(page);

		page = inflater.inflate(R.layout.page_reg4, null);
		ImageView rulImage3 = (ImageView) page.findViewById(R.id.imGameRulesPage4);
		mPageImages.add(rulImage3);
		mHGtext = (TextView) page.findViewById(R.id.textView2);
		mHGtext.setTypeface(StartGameActivity.mTf);
		pages.add(page);

		page = inflater.inflate(R.layout.page_reg5, null);
		ImageView rulImage4 = (ImageView) page.findViewById(R.id.imGameRulesPage5);
		mPageImages.add(rulImage4);
		mHGtext = (TextView) page.findViewById(R.id.textView2);
		mHGtext.setTypeface(StartGameActivity.mTf);
		pages.add(page);

		page = inflater.inflate(R.layout.page_reg6, null);
		ImageView rulImage5 = (ImageView) page.findViewById(R.id.imGameRulesPage6);
		mPageImages.add(rulImage5);
		mHGtext = (TextView) page.findViewById(R.id.textView2);
		mHGtext.setTypeface(StartGameActivity.mTf);
		pages.add(page);

		// Indicator order matches page order, one view per page for indices 0 to 5.
		mPageIndicator= new ArrayList<ImageView>();
		mPageIndicator.add((ImageView) findViewById(R.id.imageViewPageIndicator1));
		mPageIndicator.add((ImageView) findViewById(R.id.imageViewPageIndicator2));
		mPageIndicator.add((ImageView) findViewById(R.id.imageViewPageIndicator3));
		mPageIndicator.add((ImageView) findViewById(R.id.imageViewPageIndicator4));
		mPageIndicator.add((ImageView) findViewById(R.id.imageViewPageIndicator5));
		mPageIndicator.add((ImageView) findViewById(R.id.imageViewPageIndicator6));

		SlidePagerAdapter pagerAdapter = new SlidePagerAdapter(pages);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setDrawingCacheEnabled(true);
		viewPager.setAlwaysDrawnWithCacheEnabled(true);

		viewPager.setAdapter(pagerAdapter);
		// Page changes are handled by PageChangeListener, which receives the switcher and the
		// application context.
		viewPager.setOnPageChangeListener(new PageChangeListener(
				mSwitcher, getApplicationContext()));

		ImageButton closeBtn = (ImageButton)findViewById(R.id.imageButtonCloseReg);
		closeBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				finishRules();
			}
		});

		// Always opens on the first page.
		viewPager.setCurrentItem(0, true);
	}

	/**
	 * Each switcher child fills its FrameLayout, is centre-cropped, and has a Violet background
	 * behind the image.
	 */
	@Override
	public View makeView()
	{
		ImageView i = new ImageView(getApplicationContext());
		i.setBackgroundColor(getResources().getColor(R.color.Violet));
		i.setScaleType(ImageView.ScaleType.CENTER_CROP);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return i;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A newer rules screen may already have set these to its own views.
		if (mSwitcher == findViewById(R.id.switcher)) {
			// Dropping the static references lets this destroyed activity's views be collected.
			// prefs is left as it is.
			mSwitcher = null;
			mPageImages = null;
			mPageIndicator = null;
			viewPager = null;
		}
	}

	/**
	 * overridePendingTransition runs right after finish so the zoom and slide-down animation
	 * replaces the default exit.
	 */
	private void finishRules()
	{
		finish();
		overridePendingTransition(R.anim.zoom_enter, R.anim.to_bottom_out);
	}

	/**
	 * Back runs finishRules when pressed, then the event is still passed to super and super's
	 * result is returned.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finishRules();
		}
		return super.onKeyDown(keyCode, event);
	}

}
