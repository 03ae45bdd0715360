/*
 * Stand-in for Amazon's GameCircle games API, which no registry serves (see AmazonGamesClient): scores.
 */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AmazonGamesClient;

public class LeaderboardsClient {
    public void submitScore(String leaderboardId, long score) {
        AmazonGamesClient.record("submitScore " + leaderboardId + " " + score);
    }
}
