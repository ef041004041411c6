/*
 * Stand-in for Play Games services' Games entry points. The service can't be had here: what the
 * game publishes is kept by the signed-in stand-in client, and nothing is sent without sign-in.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {

    private Games() {
    }

    public static final class Leaderboards {

        private Leaderboards() {
        }

        public static void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
            if (apiClient.isConnected()) {
                apiClient.submitScore(leaderboardId, score);
            }
        }
    }

    public static final class Achievements {

        private Achievements() {
        }

        public static void increment(GoogleApiClient apiClient, String achievementId, int numSteps) {
            if (apiClient.isConnected()) {
                apiClient.increment(achievementId, numSteps);
            }
        }
    }
}
