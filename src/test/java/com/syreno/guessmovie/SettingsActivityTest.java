/*
 * Changes settings through the settings screen's preferences and checks that the running menu
 * takes them up. The menu is set up first with sound on, then three preferences are changed and
 * the home item closes settings. A pause and resume of the menu then applies the new values, which
 * also switches its button labels to Russian.
 */
package com.syreno.guessmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    @Test
    public void changesTakeEffectInTheGame() {
        ActivityController<StartGameActivity> menu = Robolectric.buildActivity(StartGameActivity.class).setup();
        // Sound starts on, so a later false value can only come from the change below.
        assertTrue(StartGameActivity.soundOn);

        ((CheckBoxPreference) settings.findPreference("game_sound_on")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("play_only_wifi_network")).setChecked(true);
        ListPreference language = (ListPreference) settings.findPreference("game_locale");
        assertEquals("en", language.getValue());
        language.setValue("ru");
        assertNotNull(settings.getActionBar());
        // The home item is handled (it returns true) and finishes the screen.
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(settings.isFinishing());

        menu.pause().resume();
        // Idling runs any work posted during resume before the static fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(StartGameActivity.soundOn);
        assertTrue(StartGameActivity.networkPref);
        assertEquals("ru", StartGameActivity.mAppLocale);
        assertEquals("Одна жизнь", ((Button) menu.get().findViewById(R.id.buttonGameType0)).getText().toString());
    }

    @Test
    public void backCloses() {
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
    }
}
