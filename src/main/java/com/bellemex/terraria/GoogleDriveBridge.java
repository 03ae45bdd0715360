/*
 * Static entry points that forward each call to the registered GoogleDrive. Until a GoogleDrive
 * has been constructed, queries return false or null and writes do nothing.
 */
package com.bellemex.terraria;

import java.util.ArrayList;

class GoogleDriveBridge {
    /**
     * Set by the GoogleDrive constructor; the most recently built instance receives all calls.
     */
    public static GoogleDrive drive;

    public static boolean IsConnected () {
	if (drive != null)
	    return drive.IsConnected();
	return false;
    }

    public static boolean HasKey(String key) {
	if (drive != null)
	    return drive.HasKey(key);
	return false;
    }

    public static void StoreKeyValue(String key, String value) {
	if (drive != null) 
	    drive.StoreKeyValue(key, value);
    }

    public static String GetValue(String key) {
	if (drive != null)
	    return drive.GetValue(key);
	return null;
    }

    public static void RemoveValue(String key) {
	if (drive != null)
	    drive.RemoveValue(key);
    }

    public static ArrayList<String> GetAllKeys() {
	if (drive != null)
	    return drive.GetAllKeys();
	return null;
    }

    public static void Synchronize() {
	if (drive != null)
	    drive.Synchronize();
    }
}
