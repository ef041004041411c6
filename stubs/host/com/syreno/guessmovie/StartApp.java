/*
 * Host stand-in: Robolectric is the app's host here. This class does the host's part and no more:
 * it creates the application from the manifest (GuessMovieApplication), opens the launcher,
 * StartGameActivity, and prints what the main menu shows.
 * Run it with the README's start command.
 */
package com.syreno.guessmovie;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        StartGameActivity menu = Robolectric.buildActivity(StartGameActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + menu.getTitle() + ": main menu ==");
        print(menu.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("[" + ((TextView) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
