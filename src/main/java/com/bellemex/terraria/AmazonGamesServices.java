/*
 * Connects to Amazon's games services for achievements and leaderboards, following the host
 * Activity's lifecycle. onResume stores the activity and starts initialization when no client is
 * held. onServiceReady stores the client and registers for sign-in changes, and onPause releases
 * and clears it. While no client is held, onServiceNotReady retries initialization with the last
 * stored activity. The overlay, achievement and score methods do nothing while the client is null,
 * that is, before the service is ready or after a pause.
 */
package com.bellemex.terraria;

import android.app.Activity;
import android.util.Log;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AGAchievements;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.AGLeaderboards;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.player.AGSignedInListener;

import java.util.EnumSet;

class AmazonGamesServices implements AmazonGamesCallback, AGSignedInListener
{
    private AmazonGamesClient agsClient = null;
    /**
     * The same two features are requested on every initialize call.
     */
    private EnumSet<AmazonGamesFeature> agsFeatures = EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);
    private Activity activity = null;
    
    @Override
    public void onServiceNotReady(AmazonGamesStatus status) {
        Log.d("Octarine", "[AGS] onServiceNotReady: " + status.toString());
        // The client is null before the first ready callback or after a pause, so a not-ready
        // status triggers another initialize with the activity saved in onResume.
        if(agsClient == null){
            Log.d("Octarine", "[AGS] Initialize");
            AmazonGamesClient.initialize(activity, this, agsFeatures);
        }
    }
    
    @Override
    public void onServiceReady(AmazonGamesClient amazonGamesClient) {
        Log.d("Octarine", "[AGS] onServiceReady");
        // Until this runs, every feature method below is skipped.
        this.agsClient = amazonGamesClient;
        
        agsClient.getPlayerClient().setSignedInListener(this);
    }

    @Override
    public void onSignedInStateChange(boolean isSignedIn) {
        Log.d("Octarine", "[AGS] onSignedInStateChange: " + Boolean.toString(isSignedIn));
    }

    public void onStart() {
        Log.d("Octarine", "[AGS] onStart");
    }
    
    public void onResume(Activity activity) {
        Log.d("Octarine", "[AGS] onResume");
        // Saved so that onServiceNotReady can reinitialize with the current activity.
        this.activity = activity;

        // onPause releases and clears agsClient, so every resume after a pause initializes again.
        if(agsClient == null){
            Log.d("Octarine", "[AGS] Initialize");

            for (AmazonGamesFeature af : agsFeatures){
                Log.d("Octarine", "[AGS] Enabled feature: " + af.toString());
            }
            
            AmazonGamesClient.initialize(activity, this, agsFeatures);
        }
    }

    public void onPause() {
        Log.d("Octarine", "[AGS] onPause");

        if(this.agsClient != null){
            // release is followed by nulling the field, so later feature calls are skipped until
            // the client is ready again.
            this.agsClient.release();
            this.agsClient = null;
            Log.d("Octarine", "[AGS] Release");
        }
    }

    public void onStop() {
        Log.d("Octarine", "[AGS] onStop");

        // This runs only if a client is still held. After onPause has run, the field is already
        // null and this does nothing. The field is not cleared here.
        if(this.agsClient != null){
            this.agsClient.shutdown();
            Log.d("Octarine", "[AGS] Shutdown");
        }
    }
    
    public void ShowAchievements() {
        if (this.agsClient != null) {
            AGAchievements.showAchievementsOverlay();
            Log.d("Octarine", "[AGS] ShowAchievements");
        }
    }
    
    public void ShowLeaderboards() {
        if (this.agsClient != null) {
            AGLeaderboards.showLeaderboardsOverlay();
            Log.d("Octarine", "[AGS] ShowLeaderboards");
        }
    }
    
    public void UnlockAchievement(String inAchievementID) {
        if (this.agsClient != null) {
            // The sub-client is checked separately, because a held games client may still return
            // null for it.
            AchievementsClient achievementsClient = this.agsClient.getAchievementsClient();
            if (achievementsClient != null) {
                // Progress of 100 percent marks the achievement as fully complete in a single
                // call.
                achievementsClient.updateProgress(inAchievementID, 100.0f);
                Log.d("Octarine", "[AGS] UnlockAchievement: " + inAchievementID);
            } else {
                Log.w("Octarine", "[AGS] Could not submit achievement. Achievement client is null");
            }
        }
    }
    
    public void SubmitScore(String inLeaderboardID, long inScore) {
        if (this.agsClient != null) {
            LeaderboardsClient leaderboardsClient = this.agsClient.getLeaderboardsClient();
            if (leaderboardsClient != null) {

                // No result callback is used, so a failed submission shows up only in the library,
                // not here.
                leaderboardsClient.submitScore(inLeaderboardID, inScore);
                Log.d("Octarine", "[AGS] SubmitScore: " + inLeaderboardID);
            } else {
                Log.w("Octarine", "[AGS] Could not submit to leaderboards. Leaderboards client is null");
            }
        }
    }
}
