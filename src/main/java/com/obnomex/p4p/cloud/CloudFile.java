/*
 * Represents one file in the user's cloud area: its name, last-modified date, JSON metadata, and
 * flags for synced, downloaded and deleted. Both the local path and the remote URL come from the
 * owning CloudManager, looked up by name. A download runs either asynchronously, as an
 * authenticated GET whose "P4PHttp_asyncReqDone" completion reaches uiEvent, or blocking in run.
 * In both cases success marks the file downloaded, saves the manager's file index and posts
 * "evCloudManagerFileReady", and failure posts a file download error. fromJSON and toJSONObject
 * convert the state to and from JSON using the key constants.
 */
package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.HttpRequestFactory;
import com.obnomex.util.FileUtils;
import com.obnomex.util.GmtDateFormat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudFile implements EventListener {

    private static final String TAG = "P4PLib2";
    private static final String BAD_META_NAME = "Cloud file meta key must be like 'Xxxxxx' - first letter upper case other lower case";

    public static final String CLOUD_FILE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String NAME = "name";
    public static final String LAST_MODIFIED = "lastModified";
    public static final String METADATA = "metadata";
    public static final String IS_SYNC = "isSync";
    public static final String IS_DOWNLOADED = "isDownloaded";
    public static final String IS_DELETED = "isDeleted";

    protected boolean mDownloaded, mDeleted;
	protected boolean mSync;
	
	protected CloudManager mCM;

	protected Date mLastModified;

	protected String mName;

	protected JSONObject mMetaData;

    /**
     * Non-null while an async download is in flight; downloadAsync checks it so it does not start
     * a second request, and uiEvent clears it when the matching completion arrives.
     */
    protected HttpRequestFactory.HttpRequest mDownloadRequest = null;

    /**
     * Accepts a key whose first character is not lower case and whose other characters are not
     * upper case. "Title" passes, while "title" and "TiTle" throw IllegalArgumentException, and an
     * empty key fails in charAt(0). The key is returned unchanged.
     */
    public String verifyMetaName(String key) {
		if (Character.isLowerCase(key.charAt(0))) {
			throw new IllegalArgumentException(BAD_META_NAME);
		}
		for (int i=1; i<key.length(); i++) {
			if (Character.isUpperCase(key.charAt(i))) {
				throw new IllegalArgumentException(BAD_META_NAME);
			}
		}
		return key;		
	}

	/**
	 * A new file always starts as not downloaded and not deleted; only the sync flag comes from
	 * the caller.
	 */
	public CloudFile(CloudManager src, String aName, Date aLastModified, JSONObject aMetaData, boolean aSync) {
		mCM = src;
		mName = aName;
		mLastModified = aLastModified;
		mMetaData = aMetaData;
		mDownloaded = false;
		mSync = aSync;		
	}

    /**
     * Returns null for a null source, and also for any missing key, wrong type or unparseable date
     * after printing the stack trace. The manager is taken from the current singleton, so that
     * must already exist.
     */
    public static CloudFile fromJSON(JSONObject src) {
        if (src == null) {
            return null;
        }
        try {
            SimpleDateFormat fSimpleDateFormat  = new GmtDateFormat(CLOUD_FILE_DATE_FORMAT);
            CloudFile cloudFile = new CloudFile(CloudManager.getInstance(), src.getString(NAME), fSimpleDateFormat.parse(src.getString(LAST_MODIFIED)), src.getJSONObject(METADATA), src.getBoolean(IS_SYNC));
            cloudFile.setDownloaded(src.getBoolean(IS_DOWNLOADED));
            // A stored deleted flag is restored by calling delete, which also removes any local
            // copy still on disk.
            if (src.getBoolean(IS_DELETED)) {
                cloudFile.delete();
            }
            return cloudFile;
        } catch (Throwable excp) {
            excp.printStackTrace();
        }
        return null;
    }

    public void clearMeta(String key) {
		mMetaData.remove(key);
	}

	/**
	 * A missing local file counts as a successful delete. If File.delete fails, mDeleted becomes
	 * false and the downloaded flag is left as it was.
	 */
	public boolean delete() {
        final boolean success = getFile().exists()?getFile().delete():true;
        mDeleted = success;
        if (success) {
			mDownloaded = false;
        }
        return success;
	}

	/**
	 * Returns at once when the file is already marked downloaded or a request is pending, so
	 * repeated calls start at most one request. The listener is registered before the request
	 * starts, so its completion event reaches uiEvent.
	 */
	public synchronized void downloadAsync() {
		if (isDownloaded() || mDownloadRequest != null) {
			return;
		}
        EventPoster.register("P4PHttp_asyncReqDone", this);
        mDownloadRequest = App.getInstance().getCacheStore().newAuthGet(getFileUrl()).setResponseProcessor(new HttpRequestFactory.FileDownloadHandler(getFile())).build2();
        mDownloadRequest.executeAsync();
	}

    /**
     * Unlike downloadAsync, this starts a new request even while one is pending and replaces
     * mDownloadRequest, so the earlier request's completion no longer matches in uiEvent.
     */
    public synchronized void forceDownloadAsync() {
        mDownloaded = false;
        EventPoster.register("P4PHttp_asyncReqDone", this);
        mDownloadRequest = App.getInstance().getCacheStore().newAuthGet(getFileUrl()).setResponseProcessor(new HttpRequestFactory.FileDownloadHandler(getFile())).build2();
        mDownloadRequest.executeAsync();
    }

	public File getFile() {
		return mCM.getLocalFile(mName);
	}

    public String getFileUrl() {
        return mCM.getFileUrl(mName);
    }

	public Date getLastModified() {
		return mLastModified;
	}

	public String getMeta(String key, String defaultValue) {
		return mMetaData.optString(key, defaultValue);
	}

	public JSONObject getMetadataObj(){
		return mMetaData;
	}
	
	public String getName(){
		return mName;
	}

    public boolean isDeleted() {
        return mDeleted;
    }

	public boolean isDownloaded(){
		return mDownloaded;
	}
	
	public boolean isSync() {
		return mSync;
	}

	public boolean needsSync() {
		return !mSync;
	}
	
	/**
	 * Blocking download on the calling thread. A false result from downloadFile is turned into an
	 * exception, so both kinds of failure post the same file download error.
	 */
	public synchronized void run() {
		try {
			Log.e("CloudFile.run()","downloading: " + getFile().getName());
			boolean status = FileUtils.downloadFile( getFileUrl(), getFile(), true );
			if (!status) {
				throw new Exception("File not downloaded");
			}
			setDownloaded(true);
			// If saving the index throws, the file stays marked downloaded in memory, but an error
			// is posted instead of the ready event.
			mCM.saveFileIndex();
			EventPoster.post("evCloudManagerFileReady", this );
		} catch ( Throwable excp) {
			Log.e("CloudFile.run()","error", excp);
			CloudError.fileDownloadError(mCM, this, excp);
		}
	}

    public synchronized void setDownloaded(boolean aDownloaded) {
		mDownloaded = aDownloaded;
	}

	public void setLastModified(Date aLastModified) {
		mLastModified = aLastModified;
	}

	/**
	 * The key is validated first, so a bad key throws before the metadata changes; a successful
	 * put marks the file as needing sync.
	 */
	public void setMeta(String key, String value) {
		verifyMetaName(key);
		try {
			mMetaData.put(key, value);
			setSync(false);
		} catch (JSONException excp) {
			excp.printStackTrace();
		}
	}

	public void setSync(boolean aSync) {
		mSync = aSync;
	}

	public JSONObject toJSONObject() {
		try {
			JSONObject data = new JSONObject();
			
			data.put("name", mName);
			SimpleDateFormat fSimpleDateFormat	= new GmtDateFormat(CLOUD_FILE_DATE_FORMAT);
			// A null last-modified date is written as the current time, so a file saved without a
			// date reads back with one.
			data.put("lastModified", fSimpleDateFormat.format(mLastModified != null ? mLastModified : new Date()));
			data.put("metadata", mMetaData);
			data.put("isSync", mSync);
            data.put("isDeleted", mDeleted);
            data.put("isDownloaded", mDownloaded);
			return data;
		} catch (Throwable thr) {
			thr.printStackTrace();
			// On failure this returns an empty object, which fromJSON would reject because the
			// name key is missing.
			return new JSONObject();
		}
	}

    @Override
    public boolean uiEvent(String eventName, Object src) {

        // Handles only the completion of this file's own pending request and then returns false;
        // every other event returns true.
        if (src == mDownloadRequest && eventName.equals("P4PHttp_asyncReqDone")) {
            if (mDownloadRequest.getResult().isOk()) {
                try {
                    setDownloaded(true);
                    mCM.saveFileIndex();
                    EventPoster.post("evCloudManagerFileReady", this );
                } catch (Throwable excp) {
                    CloudError.fileDownloadError(mCM, this, excp);
                }
            } else {
                Throwable excp = mDownloadRequest.getResult().getError();
                CloudError.fileDownloadError(mCM, this, excp);
            }
            // Clearing the request after either success or failure lets a later downloadAsync
            // start a new one.
            mDownloadRequest = null;
            return false;
        } else {
            return true;
        }

    }

}
