/*
 * Stand-in for Amazon's GameCircle Whispersync client, a game service that no registry serves and that
 * is not rebuilt here. It keeps the player's developer strings locally and "uploads" the changed ones
 * later, on the main looper, answering the listener as the service would. A test's own call to
 * newPlayer gives a fresh player, whose Whispersync may be turned off.
 */
package com.amazon.ags.api.whispersync;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

public class WhispersyncClient {
    private static WhispersyncClient player = new WhispersyncClient(true);

    private final boolean enabled;
    private final GameDataMap gameData = new GameDataMap(this);
    private final Set<String> pending = new LinkedHashSet<>();
    private WhispersyncEventListener listener = new WhispersyncEventListener() {
    };
    private boolean synchronizedOnce = false;

    private WhispersyncClient(boolean enabled) {
        this.enabled = enabled;
    }

    public static WhispersyncClient forPlayer() {
        return player;
    }

    /** A test's own call: the next client belongs to a new player, with Whispersync on or off. */
    public static void newPlayer(boolean whispersyncEnabled) {
        player = new WhispersyncClient(whispersyncEnabled);
    }

    public GameDataMap getGameData() {
        return gameData;
    }

    public void setWhispersyncEventListener(WhispersyncEventListener eventListener) {
        listener = eventListener;
    }

    public void synchronize() {
        post(() -> {
            if (!enabled) {
                listener.onSyncFailed(FailReason.WHISPERSYNC_DISABLED);
            } else if (!synchronizedOnce) {
                synchronizedOnce = true;
                listener.onFirstSynchronize();
            } else if (!upload()) {
                listener.onAlreadySynchronized();
            }
        });
    }

    public void flush() {
        post(() -> listener.onDiskWriteComplete());
    }

    void changed(String key) {
        pending.add(key);
        post(() -> {
            if (enabled) {
                upload();
            }
        });
    }

    private boolean upload() {
        if (pending.isEmpty()) {
            return false;
        }
        pending.clear();
        listener.onDataUploadedToCloud();
        return true;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
