/*
 * Stand-in for Amazon's GameCircle games API, which no registry serves (see AmazonGamesClient): the player's game data: developer strings by key.
 */
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.whispersync.model.SyncableDeveloperString;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GameDataMap {
    private final Map<String, SyncableDeveloperString> strings = new HashMap<>();
    private final WhispersyncClient client;

    GameDataMap(WhispersyncClient client) {
        this.client = client;
    }

    /** The keys that hold a value. */
    public Set<String> getDeveloperStringKeys() {
        Set<String> keys = new HashSet<>();
        for (Map.Entry<String, SyncableDeveloperString> entry : strings.entrySet()) {
            if (entry.getValue().getValue() != null) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    /** The string under this key, made empty when it is new. */
    public SyncableDeveloperString getDeveloperString(final String key) {
        return strings.computeIfAbsent(key, k -> new SyncableDeveloperString(() -> client.changed(k)));
    }
}
