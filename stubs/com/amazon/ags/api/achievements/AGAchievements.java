/*
 * Stand-in for Amazon's GameCircle games API, which no registry serves (see AmazonGamesClient): the achievements overlay.
 */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AmazonGamesClient;

public final class AGAchievements {
    public static void showAchievementsOverlay() {
        AmazonGamesClient.record("showAchievementsOverlay");
    }
}
