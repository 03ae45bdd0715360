/*
 * Keeps game save files in Whispersync developer strings and, when run as a timer task, asks the
 * client to synchronize on each tick. Saves live under info keys ending in .cs or .csworld. An
 * info key's value is either the full contents or, when shorter than 100 characters, a Base64
 * header saying how many numbered chunk keys to join. Writes go through WriteToCloud, which keeps
 * only one setValue in flight; the rest wait in uploadQueue, and the listener installed by
 * Initialize drains that queue one item per callback. A key counts as removed when its value is
 * "deleted", and Initialize must run before every other method because it sets the client and map
 * they use.
 */
package com.bellemex.terraria;

import android.util.Log;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.whispersync.FailReason;
import com.amazon.ags.api.whispersync.GameDataMap;
import com.amazon.ags.api.whispersync.WhispersyncClient;
import com.amazon.ags.api.whispersync.WhispersyncEventListener;
import com.amazon.ags.api.whispersync.model.SyncableDeveloperString;

import java.util.ArrayList;
import java.util.Set;
import java.util.TimerTask;

import org.apache.commons.codec.binary.Base64;

class WhispersyncCache extends TimerTask {
	/**
	 * One pending write; value is a public mutable field so WriteToCloud can overwrite a queued
	 * entry in place.
	 */
	class KeyValuePair {
		public String key;
		public String value;
	}

	final int SPLIT_SIZE = 3;
	final int BATCH_EXTENSION_LENGTH = 2;
	/**
	 * Width of the numeric prefix at the start of a decoded chunk header.
	 */
	final int CHARACTER_EXTENSION_LENGTH = 3;
	/**
	 * Length of ".csworld", used to strip that suffix.
	 */
	final int WORLD_EXTENSION_LENGTH = 8;

	/**
	 * True while a setValue is awaiting its upload or failure callback; shared between
	 * WriteToCloud and the listener.
	 */
	protected boolean isSending = false;
	protected ArrayList<KeyValuePair> uploadQueue = new ArrayList<KeyValuePair>();

	protected WhispersyncClient whispersyncClient;
	protected GameDataMap gameDataMap;

	public WhispersyncCache () {

	}

	public void Initialize() {
		// The null check makes repeat calls do nothing, so the listener is installed once.
		if (whispersyncClient == null) {
			Log.d("Octarine", "[WHISPERSYNC] Initializing Whispersync client");
			Log.d("Octarine", "[WHISPERSYNC] Maximum batch size in bytes: " + GetMaxBatchSizeInBytes());

			whispersyncClient = AmazonGamesClient.getWhispersyncClient();
			gameDataMap = whispersyncClient.getGameData();

			// Runs before the listener is attached: the first resulting write goes straight out
			// and sets isSending, later ones queue, and they drain only once the callbacks below
			// can fire.
			RemoveUnusedFiles();

			whispersyncClient.setWhispersyncEventListener(new WhispersyncEventListener() {
				@Override
				public void onNewCloudData()
				{
					Log.d("Octarine", "[WHISPERSYNC] onNewCloudData");
				}

				@Override
				public void onDataUploadedToCloud()
				{
					Log.d("Octarine", "[WHISPERSYNC] onDataUploadedToCloud");

					// send remaining items from queue
					isSending = false;

					if (uploadQueue.size() > 0) {
						UploadNextInQueueToCloud();
					} else {
						Log.d("Octarine", "[WHISPERSYNC] Upload queue is empty");
					}
				}

				//This gets called when the game attempts to sync or synchronize but has been temporarily throttled.
				@Override
				public void onThrottled()
				{
					Log.e("Octarine", "[WHISPERSYNC] onThrottled");
				}

				//This gets called when a developer string gets written to flash.
				@Override
				public void onDiskWriteComplete()
				{
					Log.d("Octarine", "[WHISPERSYNC] onDiskWriteComplete");
				}

				//This gets called when the Whispersync client has synced for the first time
				//Here we create placeholder cloud saves for any missing slots
				@Override
				public void onFirstSynchronize()
				{
					Log.d("Octarine", "[WHISPERSYNC] onFirstSynchronize");

					// Writes go through WriteToCloud, so every placeholder after the first waits
					// in uploadQueue.
					InitializeDummySaves();
				}

				//This gets called when the Whispersync client attempts to sync
				//If the returned fail reason is WHISPERSYNC_DISABLED a popup is shown to the player
				@Override
				public void onSyncFailed(FailReason reason)
				{
					// The write in flight has failed too, so the queue goes on with the next one
					isSending = false;
					UploadNextInQueueToCloud();

					switch(reason)
					{
						case CLIENT_ERROR:
							Log.e("Octarine", "[WHISPERSYNC] onSyncFailed: An error has occurred on the device");
							break;
						case OFFLINE:
							Log.e("Octarine", "[WHISPERSYNC] onSyncFailed: The device is currently not connected to a network");
							break;
						case SERVICE_ERROR:
							Log.e("Octarine", "[WHISPERSYNC] onSyncFailed: An unexpected response was received from the Whispersync service");
							break;
						case WHISPERSYNC_DISABLED:
							Log.e("Octarine", "[WHISPERSYNC] onSyncFailed: Either the player is not registered/logged-in or has explicitly disabled Whispersync");
							CreatePopupFromIdentifier();
							break;
						default:
							Log.e("Octarine", "[WHISPERSYNC] onSyncFailed: Unimplemented FailReason hit..");
							break;
					}
				}

				//This gets called when the Whispersync client attempts to sync but doesn't have anything new to retrieve
				@Override
				public void onAlreadySynchronized()
				{
					Log.d("Octarine", "[WHISPERSYNC] onAlreadySynchronized");
				}
			});
		}
	}

	private void InitializeDummySaves() {
		Log.d("Octarine", "[WHISPERSYNC] STARTING - Initializing dummy cloud saves..");

		int i;
		Set<String> cloudKeys = gameDataMap.getDeveloperStringKeys();

		// Slot keys have no suffix, so GetAllCloudKeys never lists them; for example, with 3
		// players it checks CloudCharacter_0 to CloudCharacter_2.
		for (i = 0; i < GetMaxCloudPlayers(); i++) {
			String key = "CloudCharacter_" + i;

			if (!cloudKeys.contains(key)) {
				Log.d("Octarine", "[WHISPERSYNC] Key: " + key + " not found in cloud. Creating dummy cloud character save");
				WriteToCloud(key, "deleted");
			} else {
				Log.d("Octarine", "[WHISPERSYNC] Key: " + key + " already found in cloud. Skipping..");
			}
		}

		for (i = 0; i < GetMaxCloudWorlds(); i++) {
			String key = "CloudWorld_" + i;

			if (!cloudKeys.contains(key)) {
				Log.d("Octarine", "[WHISPERSYNC] Key: " + key + " not found in cloud. Creating dummy cloud world save");
				WriteToCloud(key, "deleted");
			} else {
				Log.d("Octarine", "[WHISPERSYNC] Key: " + key + " already found in cloud. Skipping..");
			}
		}
		
		Log.d("Octarine", "[WHISPERSYNC] FINISHED - Initializing dummy cloud saves");
	}
	
	/**
	 * Example: "CloudWorld_2.csworld" loses its last 8 characters and becomes "CloudWorld_2".
	 * "abc-1.cs" is cut at the first dash and becomes "abc". A .cs name with no dash, or any other
	 * name, comes back unchanged.
	 */
	private String GetFileNameFromInfoFile(String infoFile) {
		String fileName = infoFile;
		
		if (fileName.endsWith(".csworld")) {
			fileName = fileName.substring(0, fileName.length() - WORLD_EXTENSION_LENGTH);	
		} else if (fileName.endsWith(".cs")) {
			int index = fileName.indexOf("-");
			
			if (index != -1) {
				fileName = fileName.substring(0, index);
			}
		}

		return fileName;
	}

	/**
	 * Sends the oldest queued entry first. On an empty queue it does nothing and isSending keeps
	 * its current value.
	 */
	private void UploadNextInQueueToCloud() {
		if (uploadQueue.size() > 0) {
			Log.d("Octarine", "[WHISPERSYNC] Sending next in queue, remaining queue size: " + (uploadQueue.size() - 1));

			KeyValuePair data = uploadQueue.get(0);
			uploadQueue.remove(0);
			isSending = true;
			gameDataMap.getDeveloperString(data.key).setValue(data.value);
		}
	}

	@Override
	public void run() {
		Log.d("Octarine", "[WHISPERSYNC] run");
		Synchronize();
	}

	/**
	 * Returns null unless the key is a live info key, with contents merged from chunks when the
	 * stored value is a short header.
	 */
	public String Get(String key) {
		Log.d("Octarine", "[WHISPERSYNC] Get");

		String contents = null;

		if (HasKey(key)) {
			contents = GetCloudFileContents(key);
		} else {
			Log.d("Octarine", "[WHISPERSYNC] Do not have the cloud key, returning NULL");
		}

		return contents;
	}

	public ArrayList<String> GetAllKeys() {
		Log.d("Octarine", "[WHISPERSYNC] GetAllKeys");
		return GetAllCloudKeys();
	}

	public void Remove(String key) {
		Log.d("Octarine", "[WHISPERSYNC] Remove: " + key);

		// Guards the substring match below: an empty key is contained in every key and would mark
		// everything deleted.
		if (key != null && !key.isEmpty()) {
			RemoveInfoAndDataFilesForKey(key);
		}
	}

	private void RemoveInfoAndDataFilesForKey(String key) {
		Log.d("Octarine", "[WHISPERSYNC] Removing info and data files for key: " + key);
		Set<String> gameDataMapKeys = gameDataMap.getDeveloperStringKeys();
		for (String file : gameDataMapKeys) {
			// Matching is by substring. Removing "CloudWorld_1" therefore also marks
			// "CloudWorld_1.csworld_1" and "CloudWorld_10.csworld" as deleted.
			if (file.contains(key)) {
				if (!gameDataMap.getDeveloperString(file).getValue().equals("deleted")) {
					Log.d("Octarine", "[WHISPERSYNC] Removing file: " + file);
					WriteToCloud(file, "deleted");
				}
			}
		}
	}

	private void RemoveUnusedFiles() {
		Log.d("Octarine", "[WHISPERSYNC] STARTING - Removing unused cloud files..");
		Set<String> gameDataMapKeys = gameDataMap.getDeveloperStringKeys();
		for (String key : gameDataMapKeys) {
			// Each key already holding "deleted" drags every other key that contains its name,
			// such as its numbered chunks, to "deleted" as well.
			if (gameDataMap.getDeveloperString(key).getValue().equals("deleted")) {
				// remove all referenced chunks
				RemoveInfoAndDataFilesForKey(key);
			}
		}
		Log.d("Octarine", "[WHISPERSYNC] FINISHED - Removing unused cloud files");
	}

	private void HandlePotentialGameDataConflicts() {
		Log.d("Octarine", "[WHISPERSYNC] STARTING - HandleConflicts..");
		
        Set<String> developerStringKeys = gameDataMap.getDeveloperStringKeys();

        for(String key : developerStringKeys) {
            SyncableDeveloperString value = gameDataMap.getDeveloperString(key);

            if (value.inConflict()) {
                Log.e("Octarine", "[WHISPERSYNC] SyncableDeveloperString: " + key + " in conflict!");
                long localTimestamp = value.getTimestamp();

                long remoteTimestamp = value.getCloudTimestamp();

                // Both branches only log which side is newer. markAsResolved is then called either
                // way.
                if (remoteTimestamp > localTimestamp) {
                    // use cloud value
                	Log.d("Octarine", "[WHISPERSYNC] Resolving conflict, using cloud value");
                } else {
                    // use local value
                	Log.d("Octarine", "[WHISPERSYNC] Resolving conflict, using local value");
                }

                // mark this value as resolved
                value.markAsResolved();
            }
        }
        
        Log.d("Octarine", "[WHISPERSYNC] FINISHED - HandleConflicts");
	}

	private boolean IsInfoFile(String key) {
		return key.endsWith(".cs") || key.endsWith(".csworld");
	}
	
	private boolean IsDataFile(String key) {
		// True for keys that contain .cs or .csworld but don't end with them. For example,
		// "CloudWorld_1.csworld_2" is a data file and "CloudWorld_1.csworld" is not.
		return !IsInfoFile(key) && (key.matches(".*\\.cs.*") || key.matches(".*\\.csworld.*"));
	}

	public void Synchronize() {
		Log.d("Octarine", "[WHISPERSYNC] Synchronize");
		whispersyncClient.synchronize();
	}

	public void Flush() {
		Log.d("Octarine", "[WHISPERSYNC] Flush");
		whispersyncClient.flush();
	}

	public boolean HasKey(String key) {
		Log.d("Octarine", "[WHISPERSYNC] HasKey: " + key);

		boolean found = false;
		ArrayList<String> cloudKeys = GetAllCloudKeys();

		// Only keys returned by GetAllCloudKeys can match, and those are already info keys with a
		// live value.
		for (String cloudKey : cloudKeys) {
			if (key.equals(cloudKey)) {
				String value = gameDataMap.getDeveloperString(key).getValue();

				if (value == null || value.isEmpty() || value.equals("deleted")) {
					// cloud key exists, but files are deleted..
					break;
				}

				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Only one write is in flight at a time; others are queued. If the key is already queued, the
	 * queued value is replaced by the new one. The logged size is a character count.
	 */
	public void WriteToCloud(String key, String value) {
		Log.d("Octarine", "[WHISPERSYNC] StoreKeyValue - key: " + key);
		Log.d("Octarine", "[WHISPERSYNC] StoreKeyValue - value: " + value);

		// check the queue
		for (KeyValuePair keyValue : uploadQueue) {
			// A key whose write is already in flight isn't in the queue, so writing it again adds
			// a fresh queue entry.
			if (keyValue.key.equals(key)) {
				Log.d("Octarine", "[WHISPERSYNC] Key: " + key + " already found in queue, updating its value..");
				keyValue.value = value;
				return;
			}
		}

		if (isSending) {
			KeyValuePair keyValue = new KeyValuePair();
			keyValue.key = key;
			keyValue.value = value;
	
			uploadQueue.add(keyValue);
			Log.d("Octarine", "[WHISPERSYNC] Added to upload queue. Queue size: " + uploadQueue.size());
		} else {
			// Set before setValue so any write made before the next callback is queued.
			isSending = true;
			gameDataMap.getDeveloperString(key).setValue(value);
		}

		Log.i("Octarine", "[WHISPERSYNC] Writing " + value.length() + " bytes to whispersync");
	}

	private String GetCloudFileContents(String key) {
		Log.d("Octarine", "[WHISPERSYNC] GetCloudFileContents for key: " + key);

		String value = gameDataMap.getDeveloperString(key).getValue();

		// short values are headers that point to split data chunks
		if (value.length() < 100) {
			value = GetMergedValue(key, value);
		}

		return value;
	}

	private int GetNumIndices(String key) {
		return 0;
	}

	private String GetMergedValue(String key, String value) {
		Log.d("Octarine", "[WHISPERSYNC] GetMergedValue for key: " + key);

		// For info keys ending in .cs or .csworld this strips the suffix or cuts at a dash. The
		// result only decides which chunk key pattern is used below.
		String fileName = GetFileNameFromInfoFile(key);
		String decodedValue = Base64Decode(value);
		// Example: a header decoding to "103abc" gives 103 - 100 = 3 chunks and id "abc". For key
		// "k.cs" the chunks are then abc_k.cs_1 to abc_k.cs_3, or "CloudCharacter_0.cs_1" and
		// onward for slot keys. A count of zero or less yields "".
		int indices = Integer.parseInt(decodedValue.substring(0, CHARACTER_EXTENSION_LENGTH));
		indices -= 100;

		String id = decodedValue.substring(CHARACTER_EXTENSION_LENGTH, decodedValue.length());

		String mergedValue = "";
		for (int i = 0; i < indices; i++) {
			String mergedKey;

			if (fileName.contains("CloudCharacter_") || fileName.contains("CloudWorld_")) {
				mergedKey = key + "_" + (i + 1);
			} else {
				mergedKey = id + "_" + key + "_" + (i + 1);
			}

			mergedValue += gameDataMap.getDeveloperString(mergedKey).getValue();
		}

		return mergedValue;
	}

	private String Base64Decode(String value) {
		// Builds the string from the decoded bytes with the platform default charset.
		return new String(Base64.decodeBase64(value));
	}

	private ArrayList<String> GetAllCloudKeys() {
		Log.d("Octarine", "[WHISPERSYNC] GetAllCloudKeys");
		Set<String> gameDataMapKeys = gameDataMap.getDeveloperStringKeys();
		ArrayList<String> result = new ArrayList<String>();

		for (String key : gameDataMapKeys) {
			// Chunk keys and suffix-less slot placeholders are skipped; so are info keys whose
			// value is null, empty or "deleted".
			if (IsInfoFile(key)) {
				String value = gameDataMap.getDeveloperString(key).getValue();
				if (value != null && !value.isEmpty() && !value.equals("deleted")) {
					result.add(key);
					Log.d("Octarine", "[WHISPERSYNC] Found key: " + key);
				}
			}
		}

		return result;
	}

    /**
     * Implemented in native code through JNI; called on a WHISPERSYNC_DISABLED sync failure.
     */
    public native void CreatePopupFromIdentifier();
	public native int GetMaxBatchSizeInBytes();
	/**
	 * Also native; these two give the number of placeholder slots InitializeDummySaves checks.
	 */
	public native int GetMaxCloudPlayers();
	public native int GetMaxCloudWorlds();
}
