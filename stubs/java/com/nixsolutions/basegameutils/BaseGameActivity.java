/*
 * Stand-in for the Play Games base activity. When it starts it signs in once through the stand-in
 * client, then calls onSignInSucceeded(), or onSignInFailed() when the client can't connect.
 */
package com.nixsolutions.basegameutils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public abstract class BaseGameActivity extends FragmentActivity {

    private GoogleApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new GoogleApiClient(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!apiClient.isConnected()) {
            if (apiClient.connect()) {
                onSignInSucceeded();
            } else {
                onSignInFailed();
            }
        }
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    /**
     * While signed in, increments the achievement whose id is the string achievementResId;
     * otherwise shows messageResId.
     */
    public void incrementAchievement(int achievementResId, int count, int messageResId) {
        if (apiClient.isConnected()) {
            Games.Achievements.increment(apiClient, getString(achievementResId), count);
        } else {
            Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
        }
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();
}
