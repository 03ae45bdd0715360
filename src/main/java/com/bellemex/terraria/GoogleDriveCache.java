/*
 * Keeps player and world save strings in a folder under the app's internal files directory and
 * mirrors them to one Google Drive folder, using last-modified times kept in companion files named
 * key plus "meta" on both sides. Set, Get, Remove and GetAllKeys work only on the local folder:
 * Set stamps the local meta file, and Remove records the key so a later pass deletes the Drive
 * copy. Synchronize runs from a Timer every minute or on a new thread through ThreadedSynchronize.
 * Each pass lists both sides, uploads keys missing on Drive and downloads keys missing locally;
 * for keys on both sides it copies whichever side has the later meta time. The Drive folder handle
 * is looked up or created once and cached in a field that the Drive helpers read, and the
 * isSynchronizing flag makes a call made while a pass is marked running return without working.
 */
package com.bellemex.terraria;

import android.app.Activity;
import android.util.Log;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The constructor schedules this instance on its own Timer, so run() fires on the timer thread,
 * while ThreadedSynchronize can start a pass on another thread.
 */
class GoogleDriveCache extends TimerTask {
	/**
	 * One key on either side: filename is the key and also the Drive file name; modifiedDate is
	 * the time read from its meta file, which is epoch 0 when that file is missing or unreadable.
	 */
	class CachedData {
		public String filename;
		public Date modifiedDate;
	}

	/**
	 * Drive client assigned from outside; run() skips its pass while this is null, and every Drive
	 * call in the class dereferences it.
	 */
	public static Drive googleDrive = null;
	private Activity activity = null;
	private Timer scheduler = null;
	/**
	 * Cached Drive folder holding all keys. GetRootFolder fills it, and WriteToCloudFile,
	 * FindDriveFile and StoreMetaDataToCloud read the field directly, so they rely on
	 * GetRootFolder having run first.
	 */
	private File rootFolder = null;
	private String dataFolderString = null;

	// Absolute path of the data folder
	private String dataPathString = null;

	private ArrayList<String> uploadedThisSession = new ArrayList<String>();
	/**
	 * Keys removed locally by Remove. In Synchronize, a Drive key that is absent locally is
	 * deleted from Drive if it is listed here and downloaded otherwise. Setting the key again
	 * makes it local, so this list then no longer affects it.
	 */
	private ArrayList<String> deletedThisSession = new ArrayList<String>();

	/**
	 * Set for the length of a Synchronize pass, so a second call from the timer or
	 * ThreadedSynchronize returns at once.
	 */
	private boolean isSynchronizing = false;

	/**
	 * One minute between timer runs.
	 */
	private final long updateIntervalMs = 60 * 1000;

	// #########################################################################
	// ## Background synchronization
	// #########################################################################

	// Synchronization task run on a separate thread
	private Runnable synchronizationTask = new Runnable() {
		@Override
		public void run() {
			Synchronize();
		}
	};

	public GoogleDriveCache(Activity activity) {
		this.activity = activity;
		if (scheduler == null) {
			scheduler = new Timer();
			// A delay of 0 starts the first run right away on the timer thread; later runs follow
			// at a fixed rate, every updateIntervalMs.
			scheduler.scheduleAtFixedRate(this, 0, updateIntervalMs);
		}

		// The trailing slash lets later code build paths as dataPathString + key, e.g. <files
		// dir>/google_drive/World1.csworld.
		dataFolderString = "/google_drive/";
		dataPathString = this.activity.getFilesDir().getAbsolutePath() + dataFolderString;
		Log.d("Octarine", "[DRIVE] dataPathString: " + dataPathString);
	}

	@Override
	public void run() {
		if (googleDrive != null && GoogleAuth.IsAuthorized()) {
			Log.d("Octarine", "[DRIVE] Run");
			// Catches everything because an exception escaping a TimerTask's run cancels its
			// java.util.Timer, which would stop all later runs.
			try {
				Synchronize();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Runs one pass on a new thread. Unlike run(), it does not check googleDrive, so only
	 * Synchronize's own authorization check applies.
	 */
	public void ThreadedSynchronize() {
		Log.d("Octarine", "[DRIVE] Threaded synchronization");

		Thread thread = new Thread(synchronizationTask);
		thread.start();
	}

	// #########################################################################
	// ## Cache access
	// #########################################################################

	public String Get(String key) {
		Log.d("Octarine", "[DRIVE] Get: " + key);
		String value = null;
		// Returns null both when the key has no local file and when reading it fails. Drive is not
		// consulted; only the local copy, which the sync passes keep current, is read.
		if (!HasLocalKey(key)) {
			Log.w("Octarine", "[DRIVE] Local key: " + key + " not found");
		}
		// Get value from internal storage
		else {
			value = GetLocalFileContents(key);
		}

		return value;
	}

	public ArrayList<String> GetAllKeys() {
		Log.d("Octarine", "[DRIVE] GetAllKeys");
		ArrayList<String> result = new ArrayList<String>();
		// Names come from GetAllCachedKeys, so only files whose second dot-separated part is cs or
		// csworld are returned, never meta files.
		ArrayList<CachedData> cachedKeys = GetAllCachedKeys();
		for (CachedData data : cachedKeys) {
			result.add(data.filename);
		}

		return result;
	}

	public void Remove(String key) {
		Log.d("Octarine", "[DRIVE] Remove: " + key);
		java.io.File dataFile = new java.io.File(dataPathString, key);
		// Only a key that exists locally is marked for Drive deletion; a missing key changes
		// nothing locally or on Drive.
		if (dataFile.exists()) {
			dataFile.delete();
			// Remembered so the cloud copy is deleted on the next synchronization
			deletedThisSession.add(key);

			// Delete metafile
			String metaFileKey = key + "meta";
			java.io.File metafile = new java.io.File(dataPathString, metaFileKey);
			if (metafile.exists()) {
				metafile.delete();
				Log.d("Octarine", "[DRIVE] Succesfully removed metadata for key: " + key);
			}
		}
		else {
			Log.w("Octarine", "[DRIVE] Remove, key: " + key +" not found");
		}
	}

	public void Set(String key, String value) {
		Log.d("Octarine", "[DRIVE] Set: " + key);

		// Checked before the write below, because the write creates the file.
		if (!HasLocalKey(key)) {
			Log.d("Octarine", "[DRIVE] Set, local key not found, adding to uploadedThisSession");

			uploadedThisSession.add(key);
		}

		CachedData local = new CachedData();
		local.filename = key;
		// The same Date becomes the meta time, so a local edit outranks a Drive copy with an
		// earlier meta time, and the next pass uploads it.
		local.modifiedDate = new Date();
		WriteToLocalFile(local, value);
		UpdateLastModifiedTime(key, local.modifiedDate.getTime());
	}

	// #########################################################################
	// ## Synchronization
	// #########################################################################

	public void Synchronize() {
		// Returns without work if a pass is already marked running or authorization is missing.
		if (isSynchronizing == false && GoogleAuth.IsAuthorized()) {
			Log.d("Octarine", "[DRIVE] Synchronize");
			isSynchronizing = true;

			try {
				// Populate lists with cached and cloud data
				ArrayList<CachedData> localData = GetAllCachedKeys();
				ArrayList<CachedData> cloudData = GetAllCloudKeys();

				for (CachedData local : localData) {
					Log.d("Octarine", "[DRIVE] LocalData: " + local.filename);
				}

				for (CachedData cloud : cloudData) {
					Log.d("Octarine", "[DRIVE] CloudData: " + cloud.filename);
				}

				// Upload or update cached data against the cloud folder
				for (CachedData local : localData) {
					boolean localIsContainedInCloud = false;
					CachedData cloudEquiv = null;
					for (CachedData cloud : cloudData) {
						if (cloud.filename.equals(local.filename)) {
							localIsContainedInCloud = true;
							cloudEquiv = cloud;
							break;
						}
					}

					if (!localIsContainedInCloud) {
						Log.w("Octarine", "[DRIVE] Local file not contained in cloud");
						WriteToCloudFile(local.filename, GetLocalFileContents(local.filename));
					} else {
						Update(local, cloudEquiv);
					}
				}

				// Download or delete cloud data that isn't found locally
				for (CachedData cloud : cloudData) {
					boolean cloudIsContainedInLocal = false;
					for (CachedData local : localData) {
						if (local.filename.equals(cloud.filename)) {
							cloudIsContainedInLocal = true;
							break;
						}
					}

					if (!cloudIsContainedInLocal && !deletedThisSession.contains(cloud.filename)) {
						Log.w("Octarine", "[DRIVE] Cloud file not contained locally");
						Download(cloud);
					}
					else if (!cloudIsContainedInLocal && deletedThisSession.contains(cloud.filename)) {
						// Delete file on Google Drive
						try {
							// Each lookup relists the whole Drive folder.
							File cloudDataFile = FindDriveFile(GetRootFolder(), cloud.filename);
							File cloudMetaFile = FindDriveFile(GetRootFolder(), cloud.filename + "meta");
							googleDrive.files().delete(cloudDataFile.getId()).execute();
							googleDrive.files().delete(cloudMetaFile.getId()).execute();

							Log.d("Octarine", "[DRIVE] Synchronize succesfully deleted file on Google Drive");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			catch (Exception ex) {
				// Any failure ends the pass here, including RuntimeExceptions wrapped around Drive
				// IO in the helpers. Clearing the flag keeps every later pass from being skipped.
				Log.e("Octarine", "[DRIVE] Exception: " + ex.getMessage());
				isSynchronizing = false;
				return;
			}

			isSynchronizing = false;
		}
	}

	// #########################################################################
	// ## Utility
	// #########################################################################

	private void Delete(CachedData data) {
		Log.d("Octarine", "[DRIVE] Delete: " + data.filename);
		java.io.File file = new java.io.File(dataPathString, data.filename);
		if (file.exists()) {
			file.delete();
		}
		else {
			Log.w("Octarine", "[DRIVE] Delete: " + data.filename + " does not exist");
		}
	}

	private void Download(CachedData cloudData) {
		Log.d("Octarine", "[DRIVE] Download: " + cloudData.filename);
		WriteToLocalFile(cloudData, GetCloudFileContents(cloudData.filename));

		java.io.File localFile = new java.io.File(dataPathString, cloudData.filename);
		// Stamps the local meta file with the Drive time, so the next pass finds equal times and
		// leaves the key alone.
		UpdateLastModifiedTime(cloudData.filename, cloudData.modifiedDate.getTime());
	}

	/**
	 * Overwrites the key's file, since FileOutputStream truncates. The data folder is created
	 * first with mkdir, which makes only the last level; the files directory above it is provided
	 * by Android. IOExceptions are logged, not rethrown.
	 */
	private void WriteToLocalFile(GoogleDriveCache.CachedData localData, String value) {
		Log.d("Octarine", "[DRIVE] WriteToLocalFile: " + dataPathString + localData.filename);

		// Write to local file
		try {
			java.io.File folder = new java.io.File(dataPathString);
			if (!folder.exists()) {
				boolean result = folder.mkdir();
				Log.d("Octarine", "[DRIVE] Folder exists: " + result);
			}

			java.io.File filePointer = new java.io.File(folder.getAbsolutePath(), localData.filename);
			// getBytes and the InputStreamReader readers both use the platform default charset, so
			// reads decode the same way writes encoded. A null value (a failed download) throws here,
			// before the file is opened and emptied.
			byte[] bytes = value.getBytes();
			FileOutputStream stream = new FileOutputStream(filePointer);
			stream.write(bytes);
			stream.flush();
			stream.close();

			Log.d("Octarine", "[DRIVE] WriteToLocalFile: Success");
		} catch (IOException ex) {
			Log.e("Octarine", "[DRIVE] WriteToLocalFile: Exception");
			ex.printStackTrace();
		}
	}

	public void WriteToCloudFile(String key, String value) {
		Log.d("Octarine", "[DRIVE] WriteToCloudFile: Key: " + key);
		File file = GetRootFolder();

		// Write to file on Google Drive
		try {
			// Nothing is uploaded when no root folder is available.
			if (file != null) {
				// The content type decides which list queries later find this file.
				String mimeType = GetMimeTypeFromKey(key);

				File body = new File();
				body.setName(key);
				body.setMimeType(mimeType);
				body.setParents(Arrays.asList(rootFolder.getId()));

				// Write to a local file that is used as the upload content
				java.io.File filePointer = new java.io.File(dataPathString + key);

				// Write to file
				FileOutputStream stream = new FileOutputStream(filePointer);
				// The upload content file is dataPathString + key, which is the key's own local
				// cache file, so that file is rewritten with the value being uploaded.
				stream.write(value.getBytes());
				stream.flush();
				stream.close();

				// Put on Google Drive
				FileContent mediaContent = new FileContent(mimeType, filePointer);
				// HasCloudKey lists the whole folder and downloads each key's meta file. An
				// existing Drive file is replaced by a delete followed by a create rather than
				// updated in place, so it gets a new id.
				if (!HasCloudKey(key)) {
					Log.d("Octarine", "[DRIVE] File wasn't found on Google Drive, creating..");
					file = googleDrive.files().create(body, mediaContent).execute();
				} else {
					Log.d("Octarine", "[DRIVE] File found on Google Drive, updating..");
					Log.d("Octarine", "[DRIVE] Deleting file..");
					File cloudFile = FindDriveFile(GetRootFolder(), key);
					try {
						googleDrive.files().delete(cloudFile.getId()).execute();
					} catch (Exception e) {
						// Wrapping lets these failures get past the IOException catch below and
						// reach the caller; when the caller is Synchronize, that ends the pass.
						throw new RuntimeException(e);
					}

					Log.d("Octarine", "[DRIVE] Creating file..");
					try {
						file = googleDrive.files().create(body, mediaContent).execute();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}

				Log.d("Octarine", "[DRIVE] WriteToCloudFile: Success");

				// This upload time goes to the Drive meta file and, through StoreMetaDataToCloud's
				// content file, to the local meta file too, so both sides end with equal times.
				Date date = new Date();

				// Store meta data to the cloud folder
				StoreMetaDataToCloud(key, date.getTime());
			}
		} catch (IOException ex) {
			Log.e("Octarine", "[DRIVE] WriteToCloudFile: Exception");
			ex.printStackTrace();
		}
	}

	private void Update(CachedData localData, CachedData cloudData) {
		// Example: local 1000 and cloud 2000 means the cloud is newer, so the local file is
		// rewritten from Drive and its meta set to 2000. Local 3000 and cloud 2000 means the key
		// is uploaded, after which both meta files hold the upload time. Equal times, including
		// both 0, change nothing.
		Log.d("Octarine", "[DRIVE] Update: " + localData.modifiedDate.toString() + " vs " + cloudData.modifiedDate.toString());

		long localTime = localData.modifiedDate.getTime();
		long cloudTime = cloudData.modifiedDate.getTime();

		Log.d("Octarine", "[DRIVE] Date, localTime: " + localTime + " cloudTime: " + cloudTime);

		if (localTime == cloudTime) {
			Log.d("Octarine", "[DRIVE] Local and cloud date are similar, ignoring..");
		}
		// Cloud is newer
		else if (localTime < cloudTime) {
			Log.d("Octarine", "[DRIVE] Updating from cloud data..");
			WriteToLocalFile(localData, GetCloudFileContents(cloudData.filename));
			UpdateLastModifiedTime(localData.filename, cloudTime);
		}
		// Local is newer
		else if (localTime > cloudTime) {
			Log.d("Octarine", "[DRIVE] Updating from local data..");
			WriteToCloudFile(localData.filename, GetLocalFileContents(localData.filename));
		}
	}

	private long GetLastModifiedTime(String localKey) {
		// Reads the decimal text in key+"meta" and parses it, e.g. "1700" gives 1700. Missing
		// files, read errors and non-numeric text all fall through to 0.
		try {
			java.io.File folder = new java.io.File(dataPathString);
			java.io.File file = new java.io.File(folder.getAbsolutePath(), localKey + "meta");
			if (file.exists()) {
				Log.d("Octarine", "[DRIVE] GetLastModifiedTime getAbsolutePath: " + file.getAbsolutePath());

				FileInputStream stream = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				StringBuffer fileData = new StringBuffer();
				char[] buffer = new char[1024];
				int n = 0;
				while ((n = reader.read(buffer)) != -1) {
					fileData.append(buffer, 0, n);
				}
				reader.close();

				long time = Long.parseLong(fileData.toString());

				Log.d("Octarine", "[DRIVE] GetLastModifiedTime: " + time);
				return time;
			}
			else {
				Log.d("Octarine", "[DRIVE] GetLastModifiedTime: File does not exist");
			}
		}
		catch (Exception ex) {
			Log.e("Octarine", "[DRIVE] GetLastModifiedTime: Exception");
			ex.printStackTrace();
		}

		// 0 is the epoch, so a key without a readable local time loses to any Drive copy with a
		// later meta time.
		return 0;
	}

	private void UpdateLastModifiedTime(String localKey, long time) {
		Log.d("Octarine", "[DRIVE] UpdateLastModifiedTime: " + dataPathString + localKey + "meta");
		// Overwrites key+"meta" with the time as decimal text, the format that GetLastModifiedTime
		// and GetTimeValueFromCloudMetaData parse.
		try {
			java.io.File folder = new java.io.File(dataPathString);
			if (!folder.exists()) {
				boolean result = folder.mkdir();
				Log.d("Octarine", "[DRIVE] Folder exists: " + result);
			}

			java.io.File file = new java.io.File(folder.getAbsolutePath(), localKey + "meta");
			FileOutputStream stream = new FileOutputStream(file);
			BufferedWriter buffer = new BufferedWriter(new OutputStreamWriter(stream));
			String timeValue = String.valueOf(time);
			buffer.write(timeValue);
			buffer.flush();
			buffer.close();

			Log.d("Octarine", "[DRIVE] UpdateLastModifiedTime: " + timeValue);
		}
		catch (Exception ex) {
			Log.e("Octarine", "[DRIVE] UpdateLastModifiedTime: Exception");
			ex.printStackTrace();
		}
	}

	private String GetLocalFileContents(String key) {
		String contents = null;

		if (!HasLocalKey(key)) {
			Log.w("Octarine", "[DRIVE] GetLocalFileContents: does NOT have local key: " + key);
		}
		else {
			Log.d("Octarine", "[DRIVE] GetLocalFileContents: " + dataPathString + key);

			// Reads the whole file in 1024-char chunks using the default charset; returns null
			// when the key is missing or an IOException occurs.
			try {
				java.io.File folder = new java.io.File(dataPathString);
				java.io.File file = new java.io.File(folder.getAbsolutePath(), key);
				FileInputStream stream = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				StringBuffer fileData = new StringBuffer();
				char[] buffer = new char[1024];
				int n = 0;
				while ((n = reader.read(buffer)) != -1) {
					fileData.append(buffer, 0, n);
				}
				reader.close();

				Log.d("Octarine", "[DRIVE] GetLocalFileContents: Success");

				contents = fileData.toString();
			} catch (IOException ex) {
				Log.e("Octarine", "[DRIVE] GetLocalFileContents: Exception");
				ex.printStackTrace();
			}
		}

		return contents;
	}

	private String GetCloudFileContents(String key) {
		String contents = null;

		Log.d("Octarine", "[DRIVE] GetCloudFileContents");
		// GetRootFolder() is evaluated first and sets the field that FindDriveFile queries.
		// Returns null when no Drive file has this name or the download fails.
		File file = FindDriveFile(GetRootFolder(), key);

		// Read data from file on Google Drive
		if (file == null) {
			Log.w("Octarine", "[DRIVE] GetCloudFileContents: File was not found");
		}
		else {
			try {
				InputStream inputStream = googleDrive.files().get(file.getId()).executeMediaAsInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

				// Read file into String
				StringBuffer fileData = new StringBuffer();
				char[] buffer = new char[1024];
				int n = 0;
				while ((n = reader.read(buffer)) != -1) {
					fileData.append(buffer, 0, n);
				}
				reader.close();

				Log.d("Octarine", "[DRIVE] GetCloudFileContents: Success");

				contents = fileData.toString();
			}
			catch (IOException ex) {
				Log.e("Octarine", "[DRIVE] GetCloudFileContents: Exception");
				ex.printStackTrace();
			}
		}

		return contents;
	}

	public boolean HasLocalKey(String key) {
		java.io.File file = new java.io.File(dataPathString, key);
		boolean result = file.exists();
		Log.d("Octarine", "[DRIVE] HasLocalKey: " + key + " Result: " + result);
		return result;
	}

	public boolean HasCloudKey(String key) {
		boolean result = false;
		// Meta files never match, because GetAllCloudKeys lists only the player and world types.
		ArrayList<CachedData> cloudData = GetAllCloudKeys();
		for (CachedData cloud : cloudData) {
			if (cloud.filename.equals(key)) {
				result = true;
				break;
			}
		}

		Log.d("Octarine", "[DRIVE] HasCloudKey: " + key + " Result: " + result);
		return result;
	}

	public File FindDriveFile(File folder, String filename) {
		Log.d("Octarine", "[DRIVE] " + "FindDriveFile: " + filename);
		// The folder argument is not read; the query uses the rootFolder field, which the callers'
		// GetRootFolder() argument sets before this body runs.
		ArrayList<File> result = new ArrayList<File>();

		Drive.Files.List request = null;
		// Pages through results: each new request copies the previous request's token, which was
		// set to that page's nextPageToken, and the loop stops once that token is null or empty.
		// Meta files are included in the query so their names can be found too.
		do {
			try {
				request = googleDrive.files().list().setPageToken(request != null ? request.getPageToken() : null).setQ(
						"'" + rootFolder.getId() + "' in parents and "
								+ "(mimeType='terraria/player' or mimeType='terraria/world' or mimeType='terraria/meta') "
								+ "and trashed=false");
				FileList files = request.execute();
				result.addAll(files.getFiles());
				request.setPageToken(files.getNextPageToken());
			} catch (IOException ex) {
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);

		// With duplicate names, the first file listed wins.
		for (File file : result) {
			Log.d("Octarine", "[DRIVE] " + file.getName());
			if (file.getName().equals(filename)) {
				return file;
			}
		}

		Log.w("Octarine", "[DRIVE] FindDriveFile: File not found: " + filename);
		return null;
	}

	private ArrayList<CachedData> GetAllCachedKeys() {
		Log.d("Octarine", "[DRIVE] GetAllCachedKeys");
		ArrayList<CachedData> result = new ArrayList<CachedData>();
		java.io.File root = new java.io.File(dataPathString);
		java.io.File files[] = root.listFiles();
		// listFiles returns null when the folder does not exist yet, which gives an empty list.
		if (files != null) {
			Log.d("Octarine", "[DRIVE] GetAllCachedKeys: Num files: " + files.length);

			for (java.io.File file : files) {
				if (file.isFile()) {
					// Only world (.csworld) and player (.cs) files are cached keys
					String[] parts = file.getName().split("\\.");
					try {
						// Example: World1.csworld splits to [World1, csworld] and is kept, while
						// World1.csworldmeta gives csworldmeta and is skipped. A name without a
						// dot throws ArrayIndexOutOfBounds here and is skipped by the catch.
						if (parts[1].equals("csworld") || parts[1].equals("cs")) {
							CachedData cachedData = new CachedData();
							cachedData.filename = file.getName();
							long time = GetLastModifiedTime(cachedData.filename);
							cachedData.modifiedDate = new Date();
							cachedData.modifiedDate.setTime(time);
							result.add(cachedData);

							Log.d("Octarine", "[DRIVE] Added: " + cachedData.filename);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		return result;
	}

	private ArrayList<CachedData> GetAllCloudKeys() {
		Log.d("Octarine", "[DRIVE] GetAllCloudKeys");
		ArrayList<CachedData> keys = new ArrayList<CachedData>();

		// This local variable shadows the field; GetRootFolder fills the field either way.
		File rootFolder = GetRootFolder();

		// Check null on creating folder/getting root folder
		if (rootFolder != null) {
			ArrayList<File> result = new ArrayList<File>();
			Drive.Files.List request = null;
			do {
				try {
					// Same paging as FindDriveFile, but only the player and world types are
					// queried, so meta files never appear as keys.
					request = googleDrive.files().list().setPageToken(request != null ? request.getPageToken() : null).setQ(
							"'" + rootFolder.getId() + "' in parents and "
									+ "(mimeType='terraria/player' or mimeType='terraria/world') "
									+ "and trashed=false");
					FileList files = request.execute();
					result.addAll(files.getFiles());
					request.setPageToken(files.getNextPageToken());
				} catch (IOException ex) {
					ex.printStackTrace();
					// A partial list would count the missing keys as absent from Drive
					throw new RuntimeException(ex);
				}
			} while (request.getPageToken() != null && request.getPageToken().length() > 0);

			Log.i("Octarine", "[DRIVE] File count: " + result.size());
			for (File file : result) {
				Log.i("Octarine", "[DRIVE] Filename: " + file.getName() + " MimeType: " + file.getMimeType());

				CachedData cachedData = new CachedData();
				cachedData.filename = file.getName();
				Date date = new Date();
				// One meta download per key; a missing meta file gives time 0.
				date.setTime(GetTimeValueFromCloudMetaData(file.getName()));
				cachedData.modifiedDate = date;

				keys.add(cachedData);
			}
		} else {
			Log.e("Octarine", "[DRIVE] GetAllKeys: rootFolder == null");
		}

		return keys;
	}

	private File GetRootFolder() {
		Log.i("Octarine", "[DRIVE] GetRootFolder: Root folder set: " + Boolean.toString(rootFolder != null));
		// The first call searches the Drive root for the folder by name, taking the first match if
		// several exist, or creates it. Later calls return the cached field without any Drive
		// request.
		if (rootFolder == null) {
			ArrayList<File> result = new ArrayList<File>();
			Drive.Files.List request = null;
			do {
				try {
					request = googleDrive.files().list().setPageToken(request != null ? request.getPageToken() : null).setQ(
							"'root' in parents and "
									+ "mimeType='application/vnd.google-apps.folder' and "
									+ "name='TerrariaAmazon' and trashed=false");
					FileList files = request.execute();
					result.addAll(files.getFiles());
					request.setPageToken(files.getNextPageToken());
				} catch (IOException ex) {
					ex.printStackTrace();
					// Ends the pass in Synchronize's catch (Exception), which clears isSynchronizing.
					throw new RuntimeException(ex);
				}
			} while (request.getPageToken() != null && request.getPageToken().length() > 0);

			if (result.size() > 0) {
				Log.d("Octarine", "[DRIVE] Terraria folder was found on Google Drive");
				rootFolder = result.get(0);
			} else {
				Log.w("Octarine", "[DRIVE] Terraria folder was NOT found on Google Drive, creating folder...");
				rootFolder = CreateRootFolder();
			}

			return rootFolder;
		} else {
			return rootFolder;
		}
	}

	private File CreateRootFolder() {
		try {
			File file = new File();
			file.setName("TerrariaAmazon");
			file.setMimeType("application/vnd.google-apps.folder");
			// No parent is set, so Drive places the folder in the user's root, where
			// GetRootFolder's query looks on later runs.
			return googleDrive.files().create(file).execute();
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	private void StoreMetaDataToDevice() {

	}

	private long GetTimeValueFromCloudMetaData(String key) {
		Log.d("Octarine", "[DRIVE] GetTimeValueFromCloudMetaData - Key: " + key);

		String metaKey = key + "meta";
		long time = 0;
		String fileContent = GetCloudFileContents(metaKey);
		// Returns 0 when the Drive meta file is absent; non-numeric text throws
		// NumberFormatException to the caller.
		if (fileContent != null) {
			time = Long.parseLong(fileContent);
		} else {
			Log.e("Octarine", "[DRIVE] " + metaKey + " meta file contents empty");
		}

		return time;
	}

	private void StoreMetaDataToCloud(String key, long time) {
		Log.d("Octarine", "[DRIVE] StoreMetaDataToCloud - Key: " + key + " Time: " + time);
		File file = GetRootFolder();

		// Write meta file
		if (file != null) {
			try {
				String mimeType = "terraria/meta";

				File body = new File();
				String metaKey = key + "meta";
				body.setName(metaKey);
				body.setMimeType(mimeType);
				body.setParents(Arrays.asList(rootFolder.getId()));

				// Write to a local file that is used as the upload content
				java.io.File filePointer = new java.io.File(dataPathString + metaKey);

				// Write to file
				FileOutputStream fileStream = new FileOutputStream(filePointer);
				// dataPathString + metaKey is the key's local meta file, so writing the upload
				// content here also sets the local time to the value stored on Drive.
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileStream));
				String timeValue = String.valueOf(time);
				writer.write(timeValue);
				writer.flush();
				writer.close();

				// Put on Google Drive
				FileContent mediaContent = new FileContent(mimeType, filePointer);
				// An existing meta file is deleted and then recreated. A failure after the delete
				// leaves no Drive meta file, which GetTimeValueFromCloudMetaData reads as time 0.
				File existingFile = FindDriveFile(GetRootFolder(), metaKey);
				if (existingFile == null) {
					Log.d("Octarine", "[DRIVE] File wasn't found on Google Drive, creating..");
					file = googleDrive.files().create(body, mediaContent).execute();
				} else {
					Log.d("Octarine", "[DRIVE] File wasn't found on Google Drive, creating..");
					Log.d("Octarine", "[DRIVE] Deleting file..");
					googleDrive.files().delete(existingFile.getId()).execute();
					Log.d("Octarine", "[DRIVE] Creating file..");
					file = googleDrive.files().create(body, mediaContent).execute();
				}

			} catch (Exception ex) {
				Log.e("Octarine", "[DRIVE] StoreMetaDataToCloud: Exception");
				ex.printStackTrace();
			}
		}
	}

	private String GetMimeTypeFromKey(String key) {
		String result = "";
		// The csworld test comes first because ".csworld" also contains ".cs". For example,
		// World1.csworld gets the world type, Hero.cs gets the player type, and any other key gets
		// an empty type.
		if (key.contains(".csworld")) {
			result = "terraria/world";
		} else if (key.contains(".cs")) {
			result = "terraria/player";
		}

		return result;
	}
}
