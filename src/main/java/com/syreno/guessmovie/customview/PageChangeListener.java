package com.syreno.guessmovie.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.ImageSwitcher;

import com.syreno.guessmovie.RegulationsActivity;

/**
 * Marks the selected page's indicator and shows that page's picture in the switcher.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {

    private final ImageSwitcher mSwitcher;

    /** The pager opens on the first page, so that page is marked at once. */
    public PageChangeListener(ImageSwitcher switcher, Context context) {
        mSwitcher = switcher;
        onPageSelected(0);
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < RegulationsActivity.mPageIndicator.size(); i++) {
            RegulationsActivity.mPageIndicator.get(i).setSelected(i == position);
        }
        // A copy: one drawable drawn by two views would take the bounds of either.
        mSwitcher.setImageDrawable(RegulationsActivity.mPageImages.get(position).getDrawable().getConstantState().newDrawable());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
