/*
 * Stand-in for the Play Games services client, which can't be had here. It signs in when the
 * device has a network connection, and keeps what the game published to it: the steps of each
 * achievement id and the scores of each leaderboard id.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

    private final Context context;
    private boolean connected;
    private final Map<String, Integer> achievementSteps = new HashMap<>();
    private final Map<String, List<Long>> leaderboardScores = new HashMap<>();

    public GoogleApiClient(Context context) {
        this.context = context;
    }

    /** Signs in; it fails without a network connection. */
    public boolean connect() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connected = network != null && network.isConnected();
        return connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public Map<String, Integer> getAchievementSteps() {
        return achievementSteps;
    }

    public Map<String, List<Long>> getLeaderboardScores() {
        return leaderboardScores;
    }

    public void increment(String achievementId, int steps) {
        Integer old = achievementSteps.get(achievementId);
        achievementSteps.put(achievementId, (old == null ? 0 : old) + steps);
    }

    public void submitScore(String leaderboardId, long score) {
        if (!leaderboardScores.containsKey(leaderboardId)) {
            leaderboardScores.put(leaderboardId, new ArrayList<Long>());
        }
        leaderboardScores.get(leaderboardId).add(score);
    }
}
