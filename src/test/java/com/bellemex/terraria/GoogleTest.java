/*
 * Runs Google sign-in and Drive save synchronization against a local GoogleServers instance.
 * GoogleAuth's requestAuthorization runnable runs on a thread of its own while the test idles the
 * main looper, finds the login WebView and hands its client the redirect. Tokens end up in the
 * activity's preferences, GoogleDriveCache.googleDrive is set on success, and the cache's passes
 * are checked through both the device folder and the server's file map. Sign-in state is held in
 * static fields, so it is cleared before and after each test by direct assignment and reflection.
 */
package com.bellemex.terraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import standin.GoogleServers;
import standin.ShadowOctarineBridge;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
	private GoogleServers google;
	private OctarineActivity game;
	private GoogleDriveCache cache;
	private ActivityController<GoogleAuth> login;
	private GoogleAuth auth;

	@Before
	public void startTheGame() throws Exception {
		google = GoogleServers.start();
		// GoogleAuth keeps its sign-in state in private static fields, so they are cleared through
		// reflection; without this, one test's sign-in would leave the next one already
		// authorized.
		GoogleDriveCache.googleDrive = null;
		setStatic("isAuthorized", false);
		setStatic("isTokenExpiredOrRevoked", false);
		ShadowOctarineBridge.googleLoggedInEvents.set(0);
		game = Robolectric.buildActivity(OctarineActivity.class).setup().get();
		// googleDriveCache is private, so it is read by reflection from the GoogleDrive that the
		// activity set in GoogleDriveBridge.drive.
		Field driveCache = GoogleDrive.class.getDeclaredField("googleDriveCache");
		driveCache.setAccessible(true);
		cache = (GoogleDriveCache) driveCache.get(GoogleDriveBridge.drive);
		// Its timer ran once at once, before sign-in; the tests synchronize by themselves.
		cache.cancel();
	}

	@After
	public void stop() {
		google.stop();
		GoogleDriveCache.googleDrive = null;
		setStatic("isAuthorized", false);
	}

	/**
	 * Reflection failures become an AssertionError, so a field that cannot be found or set fails
	 * the test instead of being skipped.
	 */
	private static void setStatic(String name, boolean value) {
		try {
			Field field = GoogleAuth.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private SharedPreferences tokens() {
		return game.getSharedPreferences("Terraria", Context.MODE_PRIVATE);
	}

	/** Runs what GoogleAuth.onCreate runs behind the licence check, on a thread of its own. */
	private Thread authorize() throws Exception {
		// The activity is built but never created, so onCreate and its licence check do not run;
		// only the requestAuthorization runnable is started.
		login = Robolectric.buildActivity(GoogleAuth.class);
		auth = login.get();
		Field request = GoogleAuth.class.getDeclaredField("requestAuthorization");
		request.setAccessible(true);
		Thread thread = new Thread((Runnable) request.get(auth));
		thread.start();
		return thread;
	}

	/**
	 * Polls up to 1000 times, 10 ms apart (about ten seconds), idling the main looper each time so
	 * the authorizing thread's posts run, until the content view has a child, which is taken to be
	 * the WebView.
	 */
	private WebView loginPage() throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			ViewGroup content = auth.getWindow().getDecorView().findViewById(android.R.id.content);
			if (content != null && content.getChildCount() > 0) {
				return (WebView) content.getChildAt(0);
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no login page");
	}

	/** Plays the WebView: opens the page, then hands the redirect to the app's client. */
	private int signIn(boolean withIssuedCode) throws Exception {
		Thread thread = authorize();
		WebView page = loginPage();
		// The login URL is opened over HTTP without following redirects, so the Location header
		// holds the code the server issued; handing that, or a made-up code, to the app's
		// WebViewClient takes the place of the WebView following the redirect.
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		String redirect = connection.getHeaderField("Location");
		assertTrue(redirect.startsWith("http://localhost/?code="));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, withIssuedCode ? redirect : "http://localhost/?code=forged");
		// join waits at most 20 seconds, and the result code is read whether or not the thread
		// ended.
		thread.join(20000);
		return shadowOf(auth).getResultCode();
	}

	private int signInWithStoredTokens() throws Exception {
		authorize().join(20000);
		return shadowOf(auth).getResultCode();
	}

	@Test
	public void licenceCheckHolds() {
		// create runs the licence check, which throws SecurityException here, so no logged-in
		// event is sent and no Drive client is set.
		assertThrows(SecurityException.class, () -> Robolectric.buildActivity(GoogleAuth.class).create());
		assertEquals(0, ShadowOctarineBridge.googleLoggedInEvents.get());
		assertNull(GoogleDriveCache.googleDrive);
	}

	@Test
	public void signInThroughTheLoginPageThenWithTheStoredTokens() throws Exception {
		assertEquals(Activity.RESULT_OK, signIn(true));
		assertTrue(tokens().contains("AccessToken"));
		assertTrue(tokens().contains("RefreshToken"));
		assertNotNull(GoogleDriveCache.googleDrive);
		assertTrue(GoogleAuth.IsAuthorized());
		assertEquals(1, ShadowOctarineBridge.googleLoggedInEvents.get());

		// A stored access token that the server no longer knows is refreshed on first use.
		tokens().edit().putString("AccessToken", "expired").commit();
		GoogleDriveCache.googleDrive = null;
		assertEquals(Activity.RESULT_OK, signInWithStoredTokens());
		assertEquals(Arrays.asList(), GoogleDriveCache.googleDrive.files().list().execute().getFiles());
		assertEquals(2, ShadowOctarineBridge.googleLoggedInEvents.get());
	}

	/** Runs a pass on a thread of its own, and says whether it ended. */
	private boolean synchronizes() throws InterruptedException {
		// Each pass runs on its own thread, so one that never ends fails after 10 seconds instead
		// of hanging the test.
		Thread thread = new Thread(cache::Synchronize);
		thread.start();
		thread.join(10000);
		return !thread.isAlive();
	}

	@Test
	public void aRefusedCodeOrALeftLoginPageCancelsTheSignIn() throws Exception {
		// A code the server did not issue gives RESULT_CANCELED and stores no tokens, yet the
		// engine still gets one logged-in event.
		assertEquals(Activity.RESULT_CANCELED, signIn(false));
		assertFalse(tokens().contains("AccessToken"));
		assertNull(GoogleDriveCache.googleDrive);
		assertEquals(1, ShadowOctarineBridge.googleLoggedInEvents.get());

		// the user goes back from the login page
		Thread thread = authorize();
		loginPage();
		// Destroying the login activity must end the authorizing thread, and the event count
		// reaching 2 shows that this cancelled sign-in also notifies the engine.
		login.destroy();
		thread.join(10000);
		assertFalse(thread.isAlive());
		assertNull(GoogleDriveCache.googleDrive);
		assertEquals(2, ShadowOctarineBridge.googleLoggedInEvents.get());
	}

	@Test
	public void aRefusedRefreshTokenRemovesTheStoredTokens() throws Exception {
		// The refresh token is refused by the server: sign-in still ends with RESULT_OK, but the
		// first Drive call throws IOException, the refresh token is removed and IsAuthorized turns
		// false.
		tokens().edit().putString("AccessToken", "unknown").putString("RefreshToken", "revoked").commit();
		assertEquals(Activity.RESULT_OK, signInWithStoredTokens());
		assertThrows(IOException.class, () -> GoogleDriveCache.googleDrive.files().list().execute());
		assertFalse(tokens().contains("RefreshToken"));
		assertFalse(GoogleAuth.IsAuthorized());
		assertEquals(2, ShadowOctarineBridge.googleLoggedInEvents.get());
	}

	@Test
	public void savesGoToDriveThroughTheBridge() throws Exception {
		signIn(true);
		GoogleDriveBridge.StoreKeyValue("hero.cs", "level 7");
		GoogleDriveBridge.StoreKeyValue("forest.csworld", "trees");
		assertTrue(GoogleDriveBridge.HasKey("hero.cs"));
		assertEquals("level 7", GoogleDriveBridge.GetValue("hero.cs"));
		assertEquals(Arrays.asList("forest.csworld", "hero.cs"), GoogleDriveBridge.GetAllKeys().stream().sorted().toList());
		GoogleDriveBridge.RemoveValue("forest.csworld");
		assertFalse(GoogleDriveBridge.HasKey("forest.csworld"));

		// The bridge's Synchronize does not wait for the upload, so the test polls the server, for
		// at most about ten seconds, until the hero.csmeta file written by the pass appears.
		GoogleDriveBridge.Synchronize();
		for (int i = 0; i < 1000 && !google.files().containsKey("hero.csmeta"); i++) {
			Thread.sleep(10);
		}
		Map<String, String> drive = google.files();
		assertEquals("", drive.get("TerrariaAmazon"));
		assertEquals("level 7", drive.get("hero.cs"));
		assertFalse(drive.containsKey("forest.csworld"));
	}

	@Test
	public void synchronizationKeepsTheNewerSide() throws Exception {
		signIn(true);
		// Each save sits in the google_drive folder beside a file with "meta" appended to its
		// name, whose value decides which side is newer when the two are compared.
		File folder = new File(game.getFilesDir(), "google_drive");
		File save = new File(folder, "hero.cs");
		File meta = new File(folder, "hero.csmeta");
		cache.Set("hero.cs", "level 1");
		cache.Synchronize();
		String uploaded = google.files().get("hero.csmeta");
		assertEquals(uploaded, Files.readString(meta.toPath()));

		// equal times are left alone
		cache.Synchronize();
		assertEquals(uploaded, google.files().get("hero.csmeta"));

		// Drive is newer
		Files.writeString(save.toPath(), "stale");
		// Writing 1 to the meta file makes the device copy older than Drive's, so the pass
		// restores both the content and the uploaded meta value.
		Files.writeString(meta.toPath(), "1");
		cache.Synchronize();
		assertEquals("level 1", cache.Get("hero.cs"));
		assertEquals(uploaded, Files.readString(meta.toPath()));

		// the device is newer
		Thread.sleep(5);
		cache.Set("hero.cs", "level 2");
		cache.Synchronize();
		assertEquals("level 2", google.files().get("hero.cs"));

		// missing on the device
		save.delete();
		meta.delete();
		cache.Synchronize();
		assertEquals("level 2", cache.Get("hero.cs"));

		// removed this session
		cache.Remove("hero.cs");
		cache.Synchronize();
		assertFalse(google.files().containsKey("hero.cs"));
		assertFalse(google.files().containsKey("hero.csmeta"));
	}

	@Test
	public void synchronizationReadsEveryPageOfTheFolder() throws Exception {
		signIn(true);
		// A page size of 1 puts one file in each listing response, so both passes find every file
		// only by following the listing to its last page.
		google.pageSize = 1;
		cache.Set("hero.cs", "level 1");
		cache.Set("forest.csworld", "trees");
		assertTrue(synchronizes());
		assertEquals("trees", google.files().get("forest.csworld"));

		for (File file : new File(game.getFilesDir(), "google_drive").listFiles()) {
			file.delete();
		}
		assertTrue(synchronizes());
		assertEquals("level 1", cache.Get("hero.cs"));
		assertEquals("trees", cache.Get("forest.csworld"));
	}

	@Test
	public void aFailingDriveLosesNoSaveAndStopsNoLaterPass() throws Exception {
		signIn(true);
		cache.Set("hero.cs", "level 1");
		// Every request fails while cache.run, the timer's entry point, makes its pass; it returns
		// normally, and the next pass still uploads the save.
		google.failWhen(request -> true);
		cache.run();
		google.failWhen(request -> false);
		cache.Synchronize();
		assertEquals("level 1", google.files().get("hero.cs"));

		// a failed listing uploads no second copy
		google.failWhen(request -> request.equals("GET /drive/v3/files"));
		cache.Synchronize();
		google.failWhen(request -> false);
		assertEquals(3, GoogleDriveCache.googleDrive.files().list().execute().getFiles().size());

		// a newer Drive copy that fails to download leaves the device's copy whole
		Files.writeString(new File(game.getFilesDir(), "google_drive/hero.csmeta").toPath(), "1");
		// Drive is made newer and then its download fails; the device's content must stay exactly
		// as it was.
		google.failWhen(request -> request.equals("GET hero.cs"));
		cache.Synchronize();
		assertEquals("level 1", cache.Get("hero.cs"));
	}
}
