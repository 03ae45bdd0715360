/*
 * Checks that the package's launch intent names OctarineActivity and that starting it under
 * Robolectric sets the billing and Drive bridges, starts GoogleAuth for a result and leaves the
 * games services able to reach the client once the main looper has run.
 */
package com.bellemex.terraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazon.ags.api.AmazonGamesClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launchIntentOpensTheGameWithItsServicesGoing() {
		// The bridges and the call list are static and outlive each test in the same JVM, so they
		// are cleared first; otherwise a value left by an earlier test could make the non-null
		// checks below pass without this start having set them.
		AmazonBillingBridge.billing = null;
		GoogleDriveBridge.drive = null;
		AmazonGamesClient.calls.clear();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(OctarineActivity.class.getName(), launch.getComponent().getClassName());

		OctarineActivity activity = Robolectric.buildActivity(OctarineActivity.class, launch).setup().get();
		// The games client answers initialize through a post to the main looper, so
		// ShowAchievements only reaches the client after this idle.
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(AmazonBillingBridge.billing);
		assertNotNull(GoogleDriveBridge.drive);
		assertEquals(GoogleAuth.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.gamesServices.ShowAchievements();
		assertTrue(AmazonGamesClient.calls.contains("showAchievementsOverlay"));
	}
}
