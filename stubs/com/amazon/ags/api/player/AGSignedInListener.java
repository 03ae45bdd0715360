/*
 * Stand-in for Amazon's GameCircle games API, which no registry serves (see AmazonGamesClient): told when the player signs in or out.
 */
package com.amazon.ags.api.player;

public interface AGSignedInListener {
    void onSignedInStateChange(boolean isSignedIn);
}
