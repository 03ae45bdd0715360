/*
 * Starts the activity that the package's launch intent names, as a device launcher would, under
 * Robolectric, with the log copied to standard output, then idles the main looper and pauses and
 * stops the activity. It asserts nothing, so a problem shows only as an exception or in the
 * printed log.
 */
package com.bellemex.terraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the device launcher's part under Robolectric and prints the app's log.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the intent rather than being named here, so the manifest's launcher
		// entry decides what runs.
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);

		ActivityController<? extends Activity> app = Robolectric.buildActivity(main, intent).create().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		app.pause().stop();
	}
}
