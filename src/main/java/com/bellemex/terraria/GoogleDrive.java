/*
 * Key/value storage for the game, backed by a GoogleDriveCache made from the given activity. The
 * constructor registers the instance as GoogleDriveBridge.drive so that static bridge calls reach
 * it. Each method forwards to the cache, returning false or null when there is none, and
 * Synchronize runs the cache's threaded synchronization.
 */
package com.bellemex.terraria;

import android.app.Activity;

import java.util.ArrayList;

class GoogleDrive {
    private Activity activity = null;
    private GoogleDriveCache googleDriveCache = null;

    public GoogleDrive(Activity mainActivity) {
	activity = mainActivity;
	googleDriveCache = new GoogleDriveCache(activity);

	// Each new instance replaces the one the bridge held before.
	GoogleDriveBridge.drive = this;
    }

    public boolean IsConnected() {
	// Reports true whatever the cache or authorization state.
	return true;
    }

    public boolean HasKey(String key) {
	if (googleDriveCache != null) {
	    return googleDriveCache.HasLocalKey(key);
	}
	else {
	    return false;
	}
    }

    public void StoreKeyValue(String key, String value) {
	if (googleDriveCache != null) {
	    googleDriveCache.Set(key, value);
	}
    }

    public String GetValue(String key) {
	if (googleDriveCache != null) {
	    return googleDriveCache.Get(key);
	}
	else {
	    return null;
	}
    }

    public void RemoveValue(String key) {
	if (googleDriveCache != null) {
	    googleDriveCache.Remove(key);
	}
    }

    public ArrayList<String> GetAllKeys() {
	if (googleDriveCache != null) {
	    return googleDriveCache.GetAllKeys();
	}
	else {
	    return null;
	}
    }

    public void Synchronize() {
	if (googleDriveCache != null) {
	    googleDriveCache.ThreadedSynchronize();
	}
    }
}
