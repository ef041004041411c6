/*
 * Groups achievement string resource ids so that one progress count can be sent to every
 * achievement of a kind at once. Each constant keeps its ids in the order listed. increase() hands
 * each id, with the same count, to an Increaser supplied by the caller, and the Increaser decides
 * what recording progress means.
 */
package com.syreno.guessmovie.app;

import com.syreno.guessmovie.R;

/**
 * Similar achievements differ by id only (there numbers differ), so
 * its convenient to manage them in group.
 */
public enum AchievementGroup {
    QUICK_GUESSING(R.string.achievement_1_000_quick_frames, R.string.achievement_500_quick_frames,
            R.string.achievement_200_quick_frames, R.string.achievement_100_quick_frames
    ),
    GUESSING(R.string.achievement_10_000_frames, R.string.achievement_5_000_frames,
            R.string.achievement_3_000_frames, R.string.achievement_1_000_frames,
            R.string.achievement_500_frames
    ),
    GUESSING_WITHOUT_HINTS(R.string.achievement_25_frames_without_hints,
            R.string.achievement_50_frames_without_hints,
            R.string.achievement_100_frames_without_hints
    ),
    FULLY_COMPLETED_GAMES(
            R.string.achievement_1_000_fully_completed_games,
            R.string.achievement_3_000_fully_completed_games,
            R.string.achievement_5_000_fully_completed_games,
            R.string.achievement_10_000_fully_completed_games
    ),
    GAMES_SCORE_300(R.string.achievement_1_000_games_300,
            R.string.achievement_500_games_300,
            R.string.achievement_200_games_300,
            R.string.achievement_100_games_300
    ),
    GAMES_SCORE_1000(R.string.achievement_100_games_1000,
            R.string.achievement_300_games_1000,
            R.string.achievement_1_000_games_1000
    );

    final int[] ids;

    /**
     * The varargs list of each constant becomes its ids array, so the number of ids varies by
     * group: five for GUESSING, three for GUESSING_WITHOUT_HINTS.
     */
    AchievementGroup(int... ids) {
        this.ids = ids;
    }

    /**
     * The ids are not filtered by their thresholds. For example, GUESSING.increase(1, x) calls
     * x.increase five times, once per id, each time with count 1.
     */
    public void increase(int count, Increaser increaser) {
        for (int id : ids) {
            increaser.increase(id, count);
        }
    }

    public interface Increaser {
        void increase(int id, int count);
    }
}
