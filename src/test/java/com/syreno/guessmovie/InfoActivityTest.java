/*
 * Drives the info screen under Robolectric and checks what each of its buttons starts. The field
 * builds a fully set-up activity for each test, and `click` presses a view and returns the next
 * intent that activity started. The companion-app button is checked twice in a fixed order. First
 * no package is installed. Then the package manager shadow is given the package and a launcher
 * activity, so the same button must switch from a store link to a launch intent.
 */
package com.syreno.guessmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    private final InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

    /**
     * Returns the intent started by the click, or null if none was started. Each call takes that
     * intent off the shadow's queue, so a later call sees only newer starts.
     */
    private Intent click(int id) {
        info.findViewById(id).performClick();
        return shadowOf(info).getNextStartedActivity();
    }

    @Test
    public void showsTheVersionAndOpensRatingFeedbackAndTheCompanionApp() {
        assertEquals("Version 1.0.3", ((TextView) info.findViewById(R.id.textInfoVersion)).getText().toString().trim());

        assertEquals("market://details?id=com.syreno.guessmovie", click(R.id.ratingButton).getDataString());

        Intent chooser = click(R.id.linkMailButton);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail button wraps its mail intent in a chooser, so the address and body are read
        // from the chooser's extra intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@filmquiz.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Version 1.0.3 (103)"));

        // Not installed: its market page.
        assertEquals("market://details?id=ru.kinopoisk", click(R.id.buttonRunKinopoiskApp).getDataString());
        // Installed: the app itself.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "ru.kinopoisk";
        shadowOf(info.getPackageManager()).installPackage(companion);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("ru.kinopoisk");
        // Installing the package alone registers no activity. This adds one with a MAIN/LAUNCHER
        // filter so a launch lookup for the package can resolve to a component.
        shadowOf(info.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("ru.kinopoisk", "ru.kinopoisk.Main"));
        shadowOf(info.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName("ru.kinopoisk", "ru.kinopoisk.Main"),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        assertEquals("ru.kinopoisk", click(R.id.buttonRunKinopoiskApp).getComponent().getPackageName());

        // The close button is pressed last, after all the intents above have been read.
        info.findViewById(R.id.imageButtonCloseInfo).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void backCloses() {
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(info.isFinishing());
    }
}
