/*
 * Stand-in for the native engine (not here), on the side that WhispersyncCache asks: under Robolectric
 * this shadow takes the place of its native methods. The engine's settings are fixed numbers: batches
 * of at most 65536 bytes, 3 cloud players and 3 cloud worlds. A popup that is asked for is printed and
 * counted where a test can read it.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(className = "com.bellemex.terraria.WhispersyncCache")
public class ShadowWhispersyncCache {
    public static final int MAX_CLOUD_PLAYERS = 3;
    public static final int MAX_CLOUD_WORLDS = 3;
    public static final AtomicInteger popups = new AtomicInteger();

    @Implementation
    protected void CreatePopupFromIdentifier() {
        System.out.println("[engine] CreatePopupFromIdentifier");
        popups.incrementAndGet();
    }

    @Implementation
    protected int GetMaxBatchSizeInBytes() {
        return 65536;
    }

    @Implementation
    protected int GetMaxCloudPlayers() {
        return MAX_CLOUD_PLAYERS;
    }

    @Implementation
    protected int GetMaxCloudWorlds() {
        return MAX_CLOUD_WORLDS;
    }
}
