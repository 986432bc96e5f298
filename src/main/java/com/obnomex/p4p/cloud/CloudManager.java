/*
 * Keeps one user's synced key/values and cloud files in two maps, guarded by this object's
 * monitor. It saves both maps to encrypted files in its base directory and reads them back in a
 * background LoadTask. Sync events and the merge-to-SSO request run on a single-thread executor,
 * so queued jobs run one after another in submission order. Finished sync events come back through
 * applySync, which merges their results into the maps, saves and posts "evCloudManagerSync". A
 * static instance is swapped by refreshInstance through a pluggable factory, and the old manager's
 * executor is shut down once it is no longer current.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventPoster;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CloudManager {

	/**
	 * Runs on the executor after load. A failure reading either file posts an init error and
	 * queues a full sync; either way the manager is then marked initialized and
	 * "evCloudManagerInitialized" is posted. Key values are read first, so a failure there skips
	 * the file index.
	 */
	private class LoadTask implements Runnable {
		@Override
		public void run() {
			try {
				loadKeyValues();
				loadFileIndex();
			} catch (Throwable excp) {
				CloudError.initError(CloudManager.this, excp);
				startSync();
			}
			initialized = true;
			EventPoster.post("evCloudManagerInitialized", CloudManager.this);
			// With initialized set and this reference cleared, load will not schedule another
			// task.
			loadTask = null;
		}
	}

	private class MergeToSsoTask implements Runnable {

		/**
		 * The source manager is accepted but not kept; the request uses only this manager's merge
		 * URL and app query.
		 */
		MergeToSsoTask(CloudManager aFrom) {

		}

		@Override
		public void run() {
			try {
				// With base URL "B/", appId "a" and ssoId "s", the request goes to
				// "B/merge?appId=a&ssoId=s".
				final HttpHelper.Result<String> commRequest = HttpHelper.getString(mergeUrl + "?" + getAppQuery());
				if (!commRequest.isSuccess()) {
					CloudError.mergeToSsoError(CloudManager.this, "MergeToSsoTask", "commStatus NOT Ok", commRequest.getError());
				} else {
					final JSONObject jsonObject = new JSONObject(commRequest.getValue());
					final String errCode = jsonObject.getString("errorCode");
					final String errMsg = jsonObject.optString("error", "No Error Msg");
					// A reply whose errorCode equals "ERROR" in any letter case is reported with
					// its "error" text, and any other code counts as success. A reply with no
					// errorCode makes getString throw, and the catch below reports it.
					if (errCode.equalsIgnoreCase("ERROR")) {
						CloudError.mergeToSsoError(CloudManager.this, "MergeToSsoTask: " + errCode, errMsg, commRequest.getError());
					}
				}

			} catch (Throwable excp) {
				CloudError.mergeToSsoError(CloudManager.this, "MergeToSsoTask", "run() Error", excp);
			}
		}
	}

	/**
	 * The current manager; it stays null until refreshInstance first runs, and becomes null if the
	 * factory fails.
	 */
	private static CloudManager instance;

	protected final File baseDir;
	protected final File kvFile;
	protected final File fileListFile;
	protected final String storeKey, salt, storagePrefix, appId, ssoId, appQuery;
	protected final String kvStoreUrl;
	protected final String addUrl;
	protected final String deleteUrl;
	protected final String mergeUrl;
	protected final String fileUrlBase;
	protected final String indexUrl;
	protected HashMap<String, CloudFile> files = new HashMap<>();
	protected HashMap<String, CloudKeyValue> keyValues = new HashMap<>();
	private boolean initialized = false;
	private LoadTask loadTask;
	private ExecutorService executor;
	private static CloudManagerFactory factory = new CloudManagerFactory();

	/**
	 * Every id and URL field is left empty, so this form only keeps data locally;
	 * NoSyncCloudManager uses it.
	 */
	protected CloudManager(File aBaseDir, String aStoreKey) {
		baseDir = aBaseDir;
		kvFile = new File(baseDir, "kv");
		fileListFile = new File(baseDir, "fi");
		storeKey = aStoreKey;
		salt = "";
		storagePrefix = "";
		appId = "";
		ssoId = "";
		appQuery = "";
		kvStoreUrl = "";
		addUrl = "";
		deleteUrl = "";
        mergeUrl = "";
        fileUrlBase = "";
		indexUrl = "";
		executor = Executors.newSingleThreadExecutor();
	}

	protected CloudManager(File aBaseDir, String aSalt, String aStoreKey, String aBaseUrl, String aStoragePrefix, String aAppId, String aSsoId) {
		baseDir = aBaseDir;
		kvFile = new File(baseDir, "kv");
		fileListFile = new File(baseDir, "fi");
		salt = aSalt;
		storeKey = aStoreKey;
		storagePrefix = aStoragePrefix;
		appId = aAppId;
		ssoId = aSsoId;
		// A null ssoId is left out of the query, so appId "a" alone gives "appId=a".
		appQuery = "appId=" + appId + (ssoId==null?"":"&ssoId="+ssoId);
		kvStoreUrl = aBaseUrl + "kvstore";
		addUrl = aBaseUrl + "add";
		deleteUrl = aBaseUrl + "del";
        mergeUrl = aBaseUrl + "merge";
        // The remote folder name is the MD5 hex of the ssoId (or the appId when there is no ssoId)
        // joined with the salt, so gaining an SSO id changes the folder.
        fileUrlBase = aStoragePrefix + CryptoUtil.md5Hex((ssoId == null ? aAppId : ssoId)+ salt) + "/";
		indexUrl = fileUrlBase + "index.json";
        executor = Executors.newSingleThreadExecutor();
	}

	public static void setFactory(CloudManagerFactory factory) {
		CloudManager.factory = factory;
	}


    public static CloudManager getInstance() {
		return instance;
	}

	/**
	 * The factory gets the old manager and may return it unchanged; dispose then shuts down the
	 * old executor only if a different manager has become current.
	 */
	public static void refreshInstance() {
		final CloudManager cloudManager = instance;
		instance = factory.createManager(cloudManager);
		if (cloudManager != null) {
			cloudManager.dispose();
		}
	}

    public static boolean isInitialized() {
        return instance != null && instance.initialized;
    }

    /**
     * Only managers with an SSO id merge; the task is queued behind any pending load or sync.
     */
    public void scheduleMergeToSso(CloudManager aFrom) {
        if (ssoId == null) {
            return;
        }
		getExecutor().execute(new MergeToSsoTask(aFrom));
	}

	public synchronized void addFile(CloudFile file) {
		files.put(file.getName(), file);
	}

	public synchronized CloudKeyValue createKeyValue(String aKey, String aValue) {
		CloudKeyValue kv = new CloudKeyValue(this, aKey, aValue);
		keyValues.put(aKey, kv);
		return kv;
	}

    public synchronized void putKeyValue(CloudKeyValue keyValue) {
        keyValues.put(keyValue.getKey(), keyValue);
    }

	/**
	 * Writes version 1, the file count, then for each file its name, last-modified millis, the
	 * sync, downloaded and deleted flags, and the metadata JSON. loadFileIndex must read the
	 * fields in this same order.
	 */
	protected synchronized void saveFileIndex() throws Exception {
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}

		OutputStream str = FileUtils.openEncryptedOutputStream(fileListFile, storeKey);
		DataOutputStream ds = new DataOutputStream(str);
		try {
			ds.writeInt(1); // version
			ds.writeInt(files.size());
			for (CloudFile file : files.values()) {
				ds.writeUTF(file.getName());
				// Long.MIN_VALUE marks a missing date, and loadFileIndex turns it back into null.
				ds.writeLong(file.getLastModified()==null?Long.MIN_VALUE:file.getLastModified().getTime());
				ds.writeBoolean(file.isSync());
				ds.writeBoolean(file.isDownloaded());
				ds.writeBoolean(file.isDeleted());
				ds.writeUTF(file.getMetadataObj().toString());
			}

			ds.flush();
		} finally {
			ds.close();
		}

	}

	/**
	 * Each entry is written as key, value, sync flag, deleted flag. writeUTF throws on a null
	 * value, and save then reports it as a local save error.
	 */
	protected synchronized void saveKeyValues() throws Exception {
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}

		OutputStream str = FileUtils.openEncryptedOutputStream(kvFile, storeKey);
		DataOutputStream ds = new DataOutputStream(str);
		try {
			ds.writeInt(1); // version
			ds.writeInt(keyValues.size());
			for (CloudKeyValue kv : keyValues.values()) {
				ds.writeUTF(kv.getKey());
				ds.writeUTF(kv.getValue());
				ds.writeBoolean(kv.isSync());
				ds.writeBoolean(kv.isDeleted());
			}

			ds.flush();
		} finally {
			ds.close();
		}

	}

	/**
	 * Returns false after posting a save error if either file fails. Key values are written first,
	 * so a failure there leaves the file index unwritten.
	 */
	public synchronized boolean save() {
		try {
			if (!baseDir.exists()) {
				baseDir.mkdirs();
			}

			saveKeyValues();
			saveFileIndex();
			return true;
		} catch ( Throwable excp) {
            CloudError.saveLocalError(this, excp);
        }
		return false;
	}

	public synchronized void startSync() {
		final CloudSyncEvent syncEvent = new CloudSyncEvent(CloudManager.this, CloudSyncEvent.TYPE_FULL);
		executor.execute(syncEvent);
	}

	/**
	 * Queues a save and an "evCloudManagerSync" post for the incremental event, then the event
	 * itself. On the single executor thread the save therefore always finishes before the sync
	 * runs.
	 */
	public void saveAndSync() {
		final CloudSyncEvent syncEvent = new CloudSyncEvent(CloudManager.this, CloudSyncEvent.TYPE_INCREMENTAL);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				save();
				EventPoster.post("evCloudManagerSync", syncEvent);
			}
		});
		executor.execute(syncEvent);
	}

	/**
	 * The numeric type chooses the merge. For 0, a key-value reset replaces the whole map, and a
	 * full file sync replaces the file map and starts a download for each file. For 2, changes are
	 * applied in place. Any other type changes nothing, but the state is still saved and may still
	 * be posted.
	 */
	synchronized void applySync(CloudSyncEvent aSyncEvent) {
		switch (aSyncEvent.getType()) {
			case 0: {
                if (aSyncEvent.isKvReset()) {
                    keyValues.clear();
                    for (CloudKeyValue kv : aSyncEvent.getKvsToPut()) {
                        keyValues.put(kv.getKey(), kv);
                    }
                }
				if (aSyncEvent.isFilesFullSync()) {
					files.clear();
					for (CloudFile file : aSyncEvent.getFilesToAdd()) {
						files.put(file.getName(), file);
						file.downloadAsync();
					}
				}
				break;
			}
			case 2: {
				// Incremental key-value changes apply only when both the incremental and reset
				// flags are set. Puts run before removals, so a key in both lists ends up removed.
				if (aSyncEvent.isKvIncremental() && aSyncEvent.isKvReset()) {
					for (CloudKeyValue kv : aSyncEvent.getKvsToPut()) {
						keyValues.put(kv.getKey(), kv);
					}
					for (CloudKeyValue kv : aSyncEvent.getKvsToRemove()) {
						keyValues.remove(kv.getKey());
					}
				}

				if (aSyncEvent.hasFilesAdded()) {
					for (CloudFile file : aSyncEvent.getFilesAdded()) {
						files.put(file.getName(), file);
					}
				}
				if (aSyncEvent.hasFilesRemoved()) {
					for (CloudFile file : aSyncEvent.getFilesRemoved()) {
						// Only files already marked synced are dropped, so a file with local
						// changes survives a remote removal.
						if (file.isSync()) {
							files.remove(file.getName());
						}
					}
				}

				if (aSyncEvent.isFilesFullSync()) {
					for (CloudFile file : aSyncEvent.getFilesToRemove()) {
						files.remove(file.getName());
					}
					for (CloudFile file : aSyncEvent.getFilesToAdd()) {
						files.put(file.getName(), file);
						file.downloadAsync();
					}
					// Updated files are put back and downloadAsync is called, but it skips any
					// file already marked downloaded or with a request pending.
					for (CloudFile file : aSyncEvent.getFilesToUpdate()) {
						files.put(file.getName(), file);
						file.downloadAsync();
					}
				}

				break;
			}

		}
		// Saving happens for every type before listeners are told, so the files on disk already
		// hold the merged state when the event is posted.
		save();
        // Listeners hear only the done and error statuses.
        if (aSyncEvent.getStatus() == CloudSyncEvent.STATUS_DONE || aSyncEvent.getStatus() == CloudSyncEvent.STATUS_ERROR) {
		    EventPoster.post("evCloudManagerSync", aSyncEvent);
        }
	}

	/**
	 * Returns a copy so callers can iterate without holding the lock; the CloudFile entries
	 * themselves are shared.
	 */
	public synchronized HashMap<String, CloudFile> getFiles() {
		return new HashMap<>(files);
	}

	public String getAppId() {
		return appId;
	}

	public synchronized CloudFile getFile(String name) {
		return files.get(name);
	}
	
	public String getAddUrl() {
		return addUrl;
	}

	public String getDeleteUrl() {
		return deleteUrl;
	}

	public String getIndexUrl() {
		return indexUrl;
	}

	/**
	 * Resolves the name under the base directory and rejects any name whose canonical path leaves
	 * it, such as "../x". A separator is added to the base path first, so a sibling folder like
	 * "base2" does not pass a prefix check against "base".
	 */
	public File getLocalFile(String name) {
		final File file = new File(baseDir, name);
		try {
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			if (!file.getCanonicalPath().startsWith(basePath)) {
				throw new IllegalArgumentException("Cloud file name outside of base dir: " + name);
			}
		} catch (IOException excp) {
			throw new IllegalArgumentException("Cannot resolve cloud file name: " + name, excp);
		}
		return file;
	}

	public String getFileUrl(String name) {
		return fileUrlBase + name;
	}

	public synchronized List<CloudFile> getFileList() {
        return new ArrayList<>(files.values());
	}

	public String getKvStoreUrl() {
		return kvStoreUrl;
	}

	public String getSsoId() {
		return ssoId;
	}

	public ExecutorService getExecutor() {
		return executor;
	}
	
	public String getAppQuery() {
		return appQuery;
	}

	public synchronized CloudKeyValue getKeyValue(String key) {
		return keyValues.get(key);
	}

	public synchronized List<CloudKeyValue> getKeyValueList() {
        return new ArrayList<>(keyValues.values());
	}

    public synchronized HashMap<String, CloudKeyValue> getKeyValues() {
        return new HashMap<>(keyValues);
    }

	/**
	 * Starts at most one load task, and none once the manager is initialized.
	 */
	public void load() {
		if (!initialized && loadTask == null) {
			loadTask = new LoadTask();
			executor.execute(loadTask);
		}
	}

	/**
	 * Entries are added on top of whatever the file map already holds; unlike loadKeyValues, this
	 * method does not clear the map first.
	 */
	protected synchronized void loadFileIndex() throws Exception {
		InputStream istr = FileUtils.openEncryptedInputStream(fileListFile, storeKey);
		DataInputStream ds = new DataInputStream(istr);
		ds.readInt(); // version
		int fileCount = ds.readInt();
		for (int i = 0; i < fileCount; i++) {
			final String fileName = ds.readUTF();
			final long lastModifiedTime = ds.readLong();
			// Reverses the Long.MIN_VALUE marker written by saveFileIndex.
			final Date lastModified = lastModifiedTime == Long.MIN_VALUE ? null : new Date(lastModifiedTime);
			final boolean fileIsSync = ds.readBoolean();
            final boolean fileIsDownloaded = ds.readBoolean();
            final boolean fileIsDeleted = ds.readBoolean();
            final JSONObject fileMetadata = new JSONObject(ds.readUTF());
			CloudFile cloudFile = new CloudFile(this, fileName, lastModified, fileMetadata, fileIsSync);
            cloudFile.setDownloaded(fileIsDownloaded);
            if (fileIsDeleted) {
                cloudFile.delete();
            }
			files.put(cloudFile.getName(), cloudFile);
		}
		istr.close();
		ds.close();
	}

	protected synchronized void loadKeyValues() throws Exception {
		keyValues.clear();
		InputStream istr = FileUtils.openEncryptedInputStream(kvFile, storeKey);
		DataInputStream ds = new DataInputStream(istr);
		ds.readInt(); // version
		int entries = ds.readInt();
		for (int i = 0; i < entries; i++) {
			final String key = ds.readUTF();
			final String value = ds.readUTF();
			CloudKeyValue kv = new CloudKeyValue(this, key, value);
            kv.setSync(ds.readBoolean());
            // The second flag is the deleted flag. markDeleted also clears sync, overriding the
            // flag read just above.
            if (ds.readBoolean()) {
                kv.markDeleted();
            }
			keyValues.put(key, kv);
		}
		istr.close();
		ds.close();
	}

	/**
	 * A manager that is still current keeps its executor running.
	 */
	private void dispose() {
		if (instance != this) {
			executor.shutdown();
		}
	}


}
