/*
 * Stand-in for Amazon's GameCircle games API, which no registry serves (see AmazonGamesClient): achievement progress, in percent.
 */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AmazonGamesClient;

public class AchievementsClient {
    public void updateProgress(String achievementId, float percentComplete) {
        AmazonGamesClient.record("updateProgress " + achievementId + " " + percentComplete);
    }
}
