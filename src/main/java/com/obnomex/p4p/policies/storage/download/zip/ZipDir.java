package com.obnomex.p4p.policies.storage.download.zip;

import android.content.SharedPreferences;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.CacheItem;
import com.obnomex.p4p.policies.storage.ItemState;

import app.brivetor.Issue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Represents and controls a download directory holding a zip pack.
 * 
 * Directory contains the following files:
 * _pack_ - the pack file
 * _zdlinfo_ - control file with pack file name, entry name, version,
 *     timestamp and expected size
 */
public class ZipDir implements CacheItem {
	
	/**
	 * The stored entry, version and expected size are compared when an existing dir is reopened.
	 */
	private String entryName, version, token, url;
	private String[] entryNames;
	private long timestamp, expectedSize;
	ZipDownloadTask task;
	ZipDownloadManager manager;
	/**
	 * Pack file and control file
	 */
	private File packFile, infoFile;
	File dir;
	private int status;
	/**
	 * Size of the pack file
	 */
	private long packSize;
	
	private boolean changed = false, secure = false;
	/**
	 * Set by the download task: the last download continued an existing partial pack file.
	 */
	private volatile boolean resumed = false;
	/**
	 * New expected size, version and entry, applied on removal when changed
	 */
	private long expectedTimestamp;
	private String newVersion, newEntry;
	
	private void clearPrefs(){
		SharedPreferences prefs = App.getInstance().getPreferences("issuesInfoPreferences");
		SharedPreferences.Editor e = prefs.edit();
		e.remove(String.format("issue_%d_unzipped_size_on_disk", getId()));
		e.remove(String.format("issue_%d_cached_size_on_disk", getId()));
		e.apply();
	}
	
	public void setUrl(String url){
		this.url = url;
	}
	
	public void setToken(String token){
		this.token = token;
	}
	
	public void setSecure(boolean s){
		this.secure = s;
	}
	
	/**
	 * For example "1234" gives 1234 and "1234.preview.zip" gives 1234; any other name, including
	 * one shorter than the suffix, gives -1.
	 */
	public int getId() {
		try{
			return Integer.parseInt(getDirName());
		}
		catch(Throwable t){
			try{
				String dn = getDirName();
				String nDirName = dn.substring(0, dn.length() - ".preview.zip".length());
				return Integer.parseInt(nDirName);
			}
			catch(Throwable t2){ 
				return -1;
			}
		}
	}
	
	/**
	 * Returns the download task, creating it when missing
	 * and recreating it after a cancel with purge
	 */
	public synchronized DownloadHandle obtainHandle(boolean create){
		if(task == null)
			task = new ZipDownloadTask(manager, this, create);
		
		// The deleteRecursive call in this condition deletes dir; a new task is built only when
		// its result is non-negative.
		if(task.isCancelledWithPurge() && dir != null && ZipDownloadManager.deleteRecursive(dir) >= 0L){
			status = 0;
			task = null;
			task = new ZipDownloadTask(manager, this, create);
		}
		
		return task;
	}
	
	
	
	public File getFolder(){
		return dir;
	}
	
	/**
	 * With a null baseDir, dir and the file paths keep their previous values. The last argument
	 * becomes expectedSize, not timestamp.
	 */
	void resetWithName(File baseDir, String dirName, String entryName, String key, long timestamp)
	{
		status = 0;
		if(baseDir != null){
			dir = new File(baseDir, dirName);
			packFile = new File(dir, "_pack_");
			infoFile = new File(dir, "_zdlinfo_");
		}
		
		this.entryName = entryName;
		this.entryNames = null;
		this.version = key;
		this.expectedSize = timestamp;
	}
	
	void resetWithEntries(File baseDir, String dirName, String[] entryNames, String key, long timestamp)
	{
		status = 0;
		if(baseDir != null){
			dir = new File(baseDir, dirName);
			packFile = new File(dir, "_pack_");
			infoFile = new File(dir, "_zdlinfo_");
		}
			
		this.entryName = null;
		this.entryNames = entryNames;
		this.version = key;
		this.expectedSize = timestamp;
	}
	
	 /**
	   * Scales progress to fit in DlHandle progress view
	   * @param progress
	   * @return progress
	   */
	public synchronized int scaleProgress(int progress){
		// For example, in state 4, progress 100 with packSize 50 and expectedSize 200 gives 25.
		if(status == 0)
			return 0;
		
		if(status == 4){
			if(expectedSize == 0)
				return 0;

			return (int)(progress * packSize / expectedSize);
		}
		
		if(status == 3)
			return progress;

		// Any other state scales by the task's own progress ratio; with no task it returns 0.
		return (task != null) ? (progress * task.getProgress()) / task.getProgressMax() : 0;
	}
	
	/**
	 * In state 4 packSize is refreshed from the pack file; the status always ends up as the given
	 * state.
	 */
	void setState(int state){
		if(state == 4){
			if(packFile.exists())
				packSize = packFile.length();
			else{
				packSize = 0;
				status = 0;
			}
		}
		status = state;
	}
	
	public void saveSizeOnDisk(long totalUnzippedSize){
		SharedPreferences prefs = App.getInstance().getPreferences("issuesInfoPreferences");
		SharedPreferences.Editor e = prefs.edit();
		// The key embeds the id, e.g. id 42 gives "issue_42_unzipped_size_on_disk".
		e.putLong(String.format("issue_%d_unzipped_size_on_disk", getId()),totalUnzippedSize);
		e.apply();
	}	
	
	public int getState(){ 
		return status; 
	}	
	
	public File getDir(){ 
		return getFolder(); 
	}	
	
	/**
	 * Despite the name, this cancels and hands back the task, deletes the directory, applies
	 * pending changes, resets the state, clears the size prefs and posts REMOVED. The deletion
	 * result is what it returns.
	 */
	public synchronized long getSize(){
		if(dir == null)
			return 0L;
		
		if(task != null){
			task.cancel();
			manager.onHandleDone(task);
		}
		
		task = null;
		
		long size = ZipDownloadManager.deleteRecursive(dir);
		
		// Pending entry, version and size from the reopening constructor take effect only here.
		if(changed){
			expectedSize = expectedTimestamp;
			version = newVersion;
			entryName = newEntry;
			changed = false;
		}
		
		status = 0;
				
		clearPrefs();		
		
		EventPoster.post("evIssueDirUpdate", new ItemState(this, ItemState.DownloadStatus.REMOVED));
		
		return size;
	}
	
	public boolean isPreview(){
		return getDirName().endsWith(".preview.zip");
	}
	
	public synchronized DownloadHandle getActiveHandle(){
		return task;
	}
	
	public String getUrl(){
		return url;
	}
	
	public Issue findIssue(){
		Issue issue = null;
		try{
			issue = App.getInstance().getInitState().getSessionInfo().getDocument(getId());
		}catch(Throwable t){ }
		
		if(issue == null){
			try{
				issue = App.getInstance().getUserIssuesPolicy().getUserIssuesModel().getIssue(getId());
			}catch(Throwable t2){ }
		}
		
		return issue;
	}
	
	public String getToken(){
		return token;
	}
	
	public String[] getEntryNames(){ 
		return entryNames; 
	}
	
	/**
	 * Throws when dir is null, which is why StubZipDir overrides it.
	 */
	public String getDirName(){ 
		return dir.getName(); 
	}
	
	public long getTimestamp(){ 
		return timestamp; 
	}
	
	public String getEntryName() { 
		return entryName; 
	}
	
	public File getPackFile() { 
		return packFile; 
	}
	
	public long getExpectedSize(){ 
		return expectedSize; 
	}
	
	@Override
	public synchronized boolean startDownload(){
		return obtainHandle(true).startDownload();
	}
	
	public boolean isSecure(){
		return secure;
	}

	void setResumed(boolean resumed){
		this.resumed = resumed;
	}

	/**
	 * Whether the last download continued a partial pack file (HTTP Range) instead of starting
	 * from byte 0.
	 */
	public boolean isResumedDownload(){
		return resumed;
	}

	/**
	 * Whether the selected entry is the CDN address: ZipStorageLocator lists it first, before the
	 * issue server's folder path.
	 */
	public boolean isFromCdn(){
		return entryNames != null && entryNames.length > 1 && entryName != null && entryName.equals(entryNames[0]);
	}
	
	/**
	 * Hands the task back to the manager and resets the state
	 */
	synchronized void releaseTask(){
		manager.onHandleDone(this.task);
		this.task = null;
		this.status = 0;
	}
	
	/**
	 * Reads the control file.
	 * Content of control file is:
	 * name of the pack file
	 * entryName name of entry to select
	 * version
	 * timestamp
	 * expected size
	 * @throws IOException
	 */
	void readInfo() throws IOException{
		DataInputStream in = new DataInputStream(new FileInputStream(infoFile));
		try{
			packFile = new File(dir, in.readUTF());
			entryName = in.readUTF();
			version = in.readUTF();
			timestamp = in.readLong();
			expectedSize = in.readLong();
		}
		finally{
			in.close();
		}
	}
	
	/**
	 * Writes the control file, creating the directory and files when missing
	 */
	void writeInfo() throws IOException{
		if(!dir.exists())
			dir.mkdir();
		if(status == 0)
			if(!packFile.exists())
				packFile.createNewFile();
		if(!infoFile.exists())
			infoFile.createNewFile();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(infoFile));
		out.writeUTF(packFile.getName());
		out.writeUTF(entryName);
		out.writeUTF(version);
		out.writeLong(timestamp);
		out.writeLong(expectedSize);
		out.close();
	}
	
	/**
	 * Existing dir was found, reads its control file and state
	 * @param zipManager is owner
	 * @param dirFile directory on disk
	 * @throws IOException
	 */
	ZipDir(ZipDownloadManager zipManager, File dirFile) throws IOException{
		manager = zipManager;
		dir = dirFile;
		infoFile = new File(dir, "_zdlinfo_");
		// An unreadable control file propagates, and loadDirs then deletes the directory.
		readInfo();
		// State 4 for a non-empty pack, 0 for an empty one, 3 when the pack file is missing.
		if(packFile.exists()){
			packSize = packFile.length();
			status = packSize != 0L ? 4 : 0;
		}
		else
			status = 3;
	}
	
	/**
	 * New dir to be created under baseDir
	 * @param zipManager is owner
	 * @param baseDir base directory of all download directories
	 * @param dirName name of this directory
	 * @param entryName name of entry to select
	 * @param version
	 * @param timestamp
	 * @throws Exception
	 */
	ZipDir(ZipDownloadManager zipManager, File baseDir, String dirName, String entryName, String version, long timestamp)
	throws Exception{
		manager = zipManager;
		resetWithName(baseDir, dirName, entryName, version, timestamp);
	}	
	
	ZipDir(ZipDownloadManager zipManager, File baseDir, String dirName, String[] entryNames, String version, long timestamp)
	throws Exception{
		manager = zipManager;
		resetWithEntries(baseDir, dirName, entryNames, version, timestamp);
	}
	
	/**
	 * Existing dir was found, check if entry, version and size still match;
	 * a started or paused download of a changed dir is removed and reset
	 * @param dirFile
	 * @throws Exception
	 */
	ZipDir(ZipDownloadManager zipManager, File dirFile, String entryName, String version, long timestamp) 
	throws Exception{
		this(zipManager, dirFile);
		// The last argument is compared against the stored expected size.
		changed = !this.entryName.equals(entryName) || !this.version.equals(version) || this.expectedSize != timestamp;
		this.expectedTimestamp = timestamp;
		this.newVersion = version;
		newEntry = entryName;
		// Only a started or paused dir (state 1 or 2) is wiped now; other changed dirs keep their
		// data until getSize applies the pending values.
		if((status == 1 || status == 2) && changed){
			getSize();
			//dirName won't change with these directory
			resetWithName(dirFile.getParentFile(), dirFile.getName(), entryName, version, timestamp);
		}
	}
	
	ZipDir(ZipDownloadManager zipManager, File dirFile, String[] entryNames, String version, long timestamp) 
			throws Exception{
			this(zipManager, dirFile);
			boolean found = false;
			for(int i = 0; i < entryNames.length; i++){
				if(this.entryName.equals(entryNames[i])){
					found = true;
					break;
				}
			}
			
			// The stored entry only has to appear somewhere in entryNames.
			changed = !found || !this.version.equals(version) || this.expectedSize != timestamp;
			this.expectedTimestamp = timestamp;
			//don't need to select because we downloading selected entry
			this.newVersion = version;
			// After a removal the entry name becomes null until selectEntry picks one.
			newEntry = null;
			if((status == 1 || status == 2) && changed){
				getSize();
				//dirName won't change with these directory
				resetWithEntries(dirFile.getParentFile(), dirFile.getName(), entryNames, version, timestamp);
			}
		}
	
	/**
	 * Ignored when there are no entries or pos is past the end; a negative pos is not checked and
	 * throws.
	 */
	public void selectEntry(int pos){
		if(entryNames == null || pos >= entryNames.length)
			return;
		this.entryName = entryNames[pos];
	}
}
