/*
 * Checks the order of calls that AmazonGamesServices makes on the games client as the activity is
 * paused, resumed and stopped, by comparing the recorded AmazonGamesClient.calls list with
 * expected sequences. The client records initialize at once but hands over the ready client only
 * when the main looper runs, so where a test idles decides whether the service counts as ready.
 */
package com.bellemex.terraria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GamesServicesTest {
	/**
	 * The feature set as EnumSet.toString prints it, which is how initialize records it.
	 */
	private static final String INITIALIZE = "initialize [Achievements, Leaderboards]";
	private ActivityController<OctarineActivity> game;
	private AmazonGamesServices services;

	@Before
	public void resumeTheGame() {
		AmazonGamesClient.calls.clear();
		game = Robolectric.buildActivity(OctarineActivity.class).setup();
		services = game.get().gamesServices;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lifecycleReleasesOnPauseAndInitializesAgainOnResume() {
		// Trace: setup's resume records INITIALIZE and this idle delivers the client; the
		// not-ready callback that follows starts no retry; pause records release and resume a
		// second INITIALIZE; the first ShowAchievements comes before idle and records nothing; the
		// second shows the overlay; pause records release again and stop adds nothing.
		idle();
		services.onServiceNotReady(AmazonGamesStatus.CANNOT_INITIALIZE);
		game.pause().resume();
		services.ShowAchievements();
		idle();
		services.ShowAchievements();
		game.pause().stop();
		assertEquals(Arrays.asList(INITIALIZE, "release", INITIALIZE, "showAchievementsOverlay", "release"),
				AmazonGamesClient.calls);
	}

	@Test
	public void notReadyRetriesWhileNoClientWasReceived() {
		// A second instance on the same activity: its onResume adds an INITIALIZE after the
		// activity's own, and onServiceNotReady before any client arrived initializes once more,
		// giving three.
		AmazonGamesServices starting = new AmazonGamesServices();
		starting.onResume(game.get());
		starting.onServiceNotReady(AmazonGamesStatus.CANNOT_INITIALIZE);
		assertEquals(Arrays.asList(INITIALIZE, INITIALIZE, INITIALIZE), AmazonGamesClient.calls);
	}

	@Test
	public void achievementsWorkOnceTheServiceIsReady() {
		AmazonGamesServices starting = new AmazonGamesServices();
		starting.onResume(game.get());
		starting.ShowAchievements();
		starting.UnlockAchievement("first_night");
		// Before the idle neither the overlay nor the unlock reaches the client; afterwards the
		// unlock is recorded as progress 100.0.
		assertEquals(Arrays.asList(INITIALIZE, INITIALIZE), AmazonGamesClient.calls);

		idle();
		starting.ShowAchievements();
		starting.UnlockAchievement("first_night");
		assertEquals(Arrays.asList(INITIALIZE, INITIALIZE, "showAchievementsOverlay", "updateProgress first_night 100.0"),
				AmazonGamesClient.calls);
	}

	@Test
	public void leaderboardsShowAndTakeScores() {
		idle();
		services.ShowLeaderboards();
		services.SubmitScore("depth", 4200L);
		assertEquals(Arrays.asList(INITIALIZE, "showLeaderboardsOverlay", "submitScore depth 4200"),
				AmazonGamesClient.calls);
	}
}
