/*
 * Stand-in for Amazon's GameCircle games API, which no registry serves (see AmazonGamesClient): the leaderboards overlay.
 */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AmazonGamesClient;

public final class AGLeaderboards {
    public static void showLeaderboardsOverlay() {
        AmazonGamesClient.record("showLeaderboardsOverlay");
    }
}
