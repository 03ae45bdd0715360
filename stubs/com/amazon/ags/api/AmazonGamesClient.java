/*
 * Stand-in for Amazon's GameCircle games client, a game service that no registry serves and that is
 * not rebuilt here. initialize answers later, on the main looper, with a ready client whose player is
 * signed in. What the game asks of it (initialize, the overlays, achievement progress, scores,
 * release, shutdown) is logged and kept in calls, where a test can read it.
 */
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.player.PlayerClient;
import com.amazon.ags.api.whispersync.WhispersyncClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class AmazonGamesClient {
    /** Each call the game made, in order, e.g. "submitScore board 42". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final PlayerClient playerClient = new PlayerClient();
    private final AchievementsClient achievementsClient = new AchievementsClient();
    private final LeaderboardsClient leaderboardsClient = new LeaderboardsClient();

    public static void record(String call) {
        Log.i("GameCircle stand-in", call);
        calls.add(call);
    }

    public static void initialize(Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
        record("initialize " + features);
        final AmazonGamesClient client = new AmazonGamesClient();
        new Handler(Looper.getMainLooper()).post(() -> callback.onServiceReady(client));
    }

    public static WhispersyncClient getWhispersyncClient() {
        return WhispersyncClient.forPlayer();
    }

    public PlayerClient getPlayerClient() {
        return playerClient;
    }

    public AchievementsClient getAchievementsClient() {
        return achievementsClient;
    }

    public LeaderboardsClient getLeaderboardsClient() {
        return leaderboardsClient;
    }

    public void release() {
        record("release");
    }

    public void shutdown() {
        record("shutdown");
    }
}
