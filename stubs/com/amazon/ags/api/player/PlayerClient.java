/*
 * Stand-in for Amazon's GameCircle games API, which no registry serves (see AmazonGamesClient): the player, who is always signed in here.
 */
package com.amazon.ags.api.player;

public class PlayerClient {
    private AGSignedInListener signedInListener;

    public void setSignedInListener(AGSignedInListener listener) {
        signedInListener = listener;
        signedInListener.onSignedInStateChange(true);
    }
}
