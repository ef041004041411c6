/*
 * Checks the rules screen's six-page pager against the static indicator list, page images and
 * image switcher that RegulationsActivity exposes, then that close and back both finish it.
 */
package com.syreno.guessmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegulationsActivityTest {

    private final RegulationsActivity rules = Robolectric.buildActivity(RegulationsActivity.class).setup().get();

    /**
     * On a given page exactly that indicator is selected and the switcher shows that page's
     * picture.
     */
    private void assertOnPage(int page) {
        for (int i = 0; i < 6; i++) {
            assertEquals("indicator " + i, i == page, RegulationsActivity.mPageIndicator.get(i).isSelected());
        }
        // The switcher shows the page's picture (Robolectric's switcher keeps it in either child).
        Drawable.ConstantState picture = RegulationsActivity.mPageImages.get(page).getDrawable().getConstantState();
        assertTrue(shows(0, picture) || shows(1, picture));
    }

    /**
     * Drawables are matched by constant state rather than identity. A child with no drawable
     * counts as not showing the picture.
     */
    private static boolean shows(int child, Drawable.ConstantState picture) {
        Drawable shown = ((ImageView) RegulationsActivity.mSwitcher.getChildAt(child)).getDrawable();
        return shown != null && shown.getConstantState() == picture;
    }

    @Test
    public void sixPagesTurnWithTheirIndicatorAndPicture() {
        ViewPager pager = rules.findViewById(R.id.view_pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertOnPage(0);
        // Jumping straight to page 3 and then 5 checks that indicator and picture follow a change
        // that skips pages.
        pager.setCurrentItem(3);
        assertOnPage(3);
        pager.setCurrentItem(5);
        assertOnPage(5);

        rules.findViewById(R.id.imageButtonCloseReg).performClick();
        assertTrue(rules.isFinishing());
    }

    @Test
    public void backCloses() {
        rules.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(rules.isFinishing());
    }
}
