/*
 * Checks WhispersyncCache against the WhispersyncClient game data map. Each test starts with a new
 * player, seeds cloud values with cloud(), builds a cache whose Initialize reads them, and reads
 * results back through developer strings and the "Octarine" log tag. Writes and sync callbacks are
 * delivered on the main looper, so assertions about them follow an idle.
 */
package com.bellemex.terraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.whispersync.GameDataMap;
import com.amazon.ags.api.whispersync.WhispersyncClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import standin.ShadowWhispersyncCache;

@RunWith(RobolectricTestRunner.class)
public class WhispersyncTest {
	/**
	 * Twenty copies of a ten-character piece make 200 characters, so the value is not read as a
	 * header the way the short values in shortValuesAreHeadersOfMergedChunks are.
	 */
	private static final String SAVE = String.join("", Collections.nCopies(20, "save-data;"));

	@Before
	public void newPlayer() {
		// newPlayer(true) starts from an empty game data map with sync working; newPlayer(false),
		// used below, makes sync report that it is disabled.
		WhispersyncClient.newPlayer(true);
		ShadowWhispersyncCache.popups.set(0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GameDataMap data() {
		return AmazonGamesClient.getWhispersyncClient().getGameData();
	}

	private static String value(String key) {
		return data().getDeveloperString(key).getValue();
	}

	/** Cloud data that was there before the game started. */
	private static void cloud(String... keysAndValues) {
		// Takes keys and values in turn; an odd count reads past the array's end and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data().getDeveloperString(keysAndValues[i]).setValue(keysAndValues[i + 1]);
		}
		idle();
	}

	private static WhispersyncCache initialized() {
		WhispersyncCache cache = new WhispersyncCache();
		cache.Initialize();
		return cache;
	}

	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Octarine")) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theGameSavesAndLoadsThroughWhispersync() {
		// The activity's cache was initialized in onCreate; after a Synchronize every
		// CloudCharacter_ and CloudWorld_ slot below MAX_CLOUD_PLAYERS reads "deleted".
		WhispersyncCache cache = Robolectric.buildActivity(OctarineActivity.class).setup().get().whispersyncCache;
		cache.Synchronize();
		idle();
		for (int i = 0; i < ShadowWhispersyncCache.MAX_CLOUD_PLAYERS; i++) {
			assertEquals("deleted", value("CloudCharacter_" + i));
			assertEquals("deleted", value("CloudWorld_" + i));
		}

		// WriteToCloud takes the name with its extension, but Remove takes it without; removing
		// CloudCharacter_0 still clears CloudCharacter_0.cs because every key containing the name
		// is marked.
		cache.WriteToCloud("CloudCharacter_0.cs", SAVE);
		idle();
		assertEquals(SAVE, cache.Get("CloudCharacter_0.cs"));
		assertEquals(Arrays.asList("CloudCharacter_0.cs"), cache.GetAllKeys());

		cache.Remove("CloudCharacter_0");
		idle();
		assertFalse(cache.HasKey("CloudCharacter_0.cs"));
		assertNull(cache.Get("CloudCharacter_0.cs"));
	}

	@Test
	public void writesGoOneAtATimeAndAQueuedKeyTakesItsNewestValue() {
		WhispersyncCache cache = initialized();
		// The first write goes out at once, and later ones wait until the previous write completes
		// on the main looper; b.cs was queued twice but is written only with its newest value, 3.
		cache.WriteToCloud("a.cs", "1");
		cache.WriteToCloud("b.cs", "2");
		cache.WriteToCloud("b.cs", "3");
		assertEquals("1", value("a.cs"));
		assertNull(value("b.cs"));
		idle();
		assertEquals("3", value("b.cs"));
		assertTrue(logged("[WHISPERSYNC] Upload queue is empty"));

		// a failed sync ends the write in flight, and the queue goes on
		WhispersyncClient.newPlayer(false);
		cache = initialized();
		cache.WriteToCloud("a.cs", "1");
		cache.WriteToCloud("b.cs", "2");
		cache.Synchronize();
		idle();
		assertEquals("2", value("b.cs"));
	}

	@Test
	public void shortValuesAreHeadersOfMergedChunks() {
		// The header is the Base64 of a short string; the cache joins the values of chunks _1 to
		// _3 in order. For p.cs the chunk keys start with "abc_", while the CloudWorld key's
		// chunks are named after the key itself, and both must merge.
		String header = Base64.getEncoder().encodeToString("103abc".getBytes());
		cloud("p.cs", header, "abc_p.cs_1", "x", "abc_p.cs_2", "y", "abc_p.cs_3", "z",
				"CloudWorld_1.csworld", header, "CloudWorld_1.csworld_1", "A", "CloudWorld_1.csworld_2", "B",
				"CloudWorld_1.csworld_3", "C");
		WhispersyncCache cache = initialized();
		assertEquals("xyz", cache.Get("p.cs"));
		assertEquals("ABC", cache.Get("CloudWorld_1.csworld"));
	}

	@Test
	public void onlyLiveInfoKeysAreListed() {
		// Listed are the keys ending in .cs or .csworld whose value is neither "deleted" nor
		// empty; chunk keys such as live.cs_1 and keys with no such ending, such as notes, are
		// left out.
		cloud("live.cs", SAVE, "world.csworld", SAVE, "gone.cs", "deleted", "empty.cs", "", "live.cs_1", SAVE, "notes", SAVE);
		WhispersyncCache cache = initialized();
		assertEquals(Arrays.asList("live.cs", "world.csworld"), cache.GetAllKeys().stream().sorted().toList());
		assertTrue(cache.HasKey("live.cs"));
		assertFalse(cache.HasKey("gone.cs"));
		assertFalse(cache.HasKey("empty.cs"));
		assertFalse(cache.HasKey("live.cs_1"));
	}

	@Test
	public void removingAndInitializingMarkEveryKeyContainingTheName() {
		// Keys are matched by substring, so removing CloudWorld_1 also marks CloudWorld_10 but not
		// CloudWorld_2; Initialize in the same way marks old.cs_1, because old.cs was already
		// "deleted".
		cloud("CloudWorld_1.csworld", SAVE, "CloudWorld_10.csworld", SAVE, "CloudWorld_2.csworld", SAVE,
				"old.cs", "deleted", "old.cs_1", SAVE);
		WhispersyncCache cache = initialized();
		idle();
		assertEquals("deleted", value("old.cs_1"));

		cache.Remove("CloudWorld_1");
		idle();
		assertEquals("deleted", value("CloudWorld_1.csworld"));
		assertEquals("deleted", value("CloudWorld_10.csworld"));
		assertEquals(SAVE, value("CloudWorld_2.csworld"));
	}

	@Test
	public void syncFlushAndTheTimerReachTheClient() {
		WhispersyncCache cache = initialized();
		// run is the timer's entry point; its first pass brings the first-synchronize callback,
		// and the Synchronize and Flush after it log already-synchronized and disk-write-complete.
		cache.run();
		idle();
		assertTrue(logged("[WHISPERSYNC] onFirstSynchronize"));
		cache.Synchronize();
		cache.Flush();
		idle();
		assertTrue(logged("[WHISPERSYNC] onAlreadySynchronized"));
		assertTrue(logged("[WHISPERSYNC] onDiskWriteComplete"));
	}

	@Test
	public void disabledSyncAsksTheEngineForItsPopup() {
		WhispersyncClient.newPlayer(false);
		// Synchronize with sync disabled asks the engine for its popup once, which
		// ShadowWhispersyncCache.popups counts.
		initialized().Synchronize();
		idle();
		assertEquals(1, ShadowWhispersyncCache.popups.get());
	}
}
