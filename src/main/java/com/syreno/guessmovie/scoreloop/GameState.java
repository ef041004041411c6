/*
 * Stores and restores the last game's mode and score under two fixed preference keys.
 */
package com.syreno.guessmovie.scoreloop;

import android.content.SharedPreferences;

/**
 * The mode and score of the last game, kept in preferences.
 */
public class GameState {
    private static final String PREFS_MODE = "game_state_mode";
    private static final String PREFS_SCORE = "game_state_score";

    private final int mode;
    private int score;

    public GameState(int mode) {
        this.mode = mode;
    }

    public static GameState bootstrap(SharedPreferences prefs) {
        // A missing key reads as 0, so a fresh install restores mode 0 with a score of 0.
        GameState state = new GameState(prefs.getInt(PREFS_MODE, 0));
        state.setScore(prefs.getInt(PREFS_SCORE, 0));
        return state;
    }

    public void storeToPreferences(SharedPreferences prefs) {
        // Both values are written in a single commit, so they are saved together.
        prefs.edit().putInt(PREFS_MODE, mode).putInt(PREFS_SCORE, score).commit();
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getMode() {
        return mode;
    }
}
