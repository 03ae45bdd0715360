/*
 * Stand-in for Amazon's GameCircle games API, which no registry serves (see AmazonGamesClient): the services a game asks for.
 */
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Achievements,
    Leaderboards
}
