package com.obnomex.p4p.policies.storage.download.zip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.CacheItem;
import com.obnomex.p4p.policies.storage.StorageManager;
import com.obnomex.util.FileUtils;

import app.brivetor.HtmlTemplateFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZipDownloadManager {	
	
	public static boolean debugLog;		
	
	/**
	 * Deletes dir and its contents through FileUtils.deleteRecursive and
	 * returns that call's result.
	 */
	public static long deleteRecursive(File dir)
	{
		return FileUtils.deleteRecursive(dir);
	}
	
	/**
	 * A single thread runs submitted work one at a time, in submission order.
	 */
	static ExecutorService executor = Executors.newSingleThreadExecutor();

	private static ZipDownloadManager instance = null;
	private LinkedList<ZipDir> zipDirs;
	private ZipDir currentDir = null;
	/**
	 * 
	 * @return
	 */
	public static ZipDownloadManager getInstance(){
		return instance;
	}
	
	public static Executor getExecutor(){
		return executor;
	}
	
	/**
	 * Should be called before any other operation.
	 * Replaces the current manager with a new one for baseDir.
	 * @param context
	 * @param baseDir
	 */
	public static void init(Context context, File baseDir){
		if(context == null)
			throw new IllegalArgumentException("DlManager.init(...): context MAY NOT be null");
		
		if(baseDir == null)
			throw new IllegalArgumentException("DlManager.init(...): baseDir MAY NOT be null");
		
		// The previous manager is reset and dropped before the new one is built.
		if(instance != null){
			instance.onReset();
			instance = null;
			System.gc();
		}
		
		ZipDownloadManager i = new ZipDownloadManager();
		i.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		i.baseDir = baseDir;
		// A failed load is only logged; the manager is still installed and openDir retries
		// loadDirs.
		if(i.loadDirs() && debugLog)
			Log.e("DlManager", "Failed to initialize at start, will try later");
		
		instance = i;
	}
	
	/*
	 * Falls back to a stub manager when the storage is missing or not writable
	 */
	public static void initForStorage(Context context, StorageManager.StorageVolume storage){
		// Without writable storage a stub manager is installed that has no base dir and never
		// downloads.
		if(storage == null || !storage.isWritable()){
			if(instance != null){
				instance.onReset();
				instance = null;
				System.gc();
			}
			ZipDownloadManager im = new StubDownloadManager();
			im.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			instance = im;
			return;
		}
		
		File cacheDir = storage.getRootDir();
		
		cacheDir = App.getInstance().getFileStoragePolicy().getDownloadsDir(cacheDir);
		
		init(context, cacheDir);
		
		
	}
	
	
	public void onReset(){
	}
	
	/**
	 * True when there is no manager or no current dir.
	 */
	public static boolean isIdle(){
		ZipDownloadManager current = instance;
		if(current == null)
			return true;
		
		synchronized (current) {
			return current.currentDir == null;
		}
	}
	
	static boolean isExternalMounted(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	//null -> storage is not available
	private File baseDir;
	private ConnectivityManager connectivity;
	
	/**
	 * Load all available directories here and constructs the list of ZipDirs,
	 * selects the first available ZipDir to begin download if exists
	 * @return true if loading failed
	 */
	private synchronized boolean loadDirs()
	{
		//building list took place already, no actions needed
		if(zipDirs != null && baseDir.exists())
			return false;
		zipDirs = new LinkedList<ZipDir>();
		if(!baseDir.exists())
			baseDir.mkdirs();
		try{
			File[] files = baseDir.listFiles();
			for(int i = 0; i < files.length; i++)
			{
				File f = files[i];

				if(HtmlTemplateFilter.isHtmlTemplate(f) || !f.isDirectory())
					continue;
				
				try{
					ZipDir dir = new ZipDir(this, f);
					// A reopened dir with a partial pack (state 4) was broken off and is queued; empty
					// and unpacked dirs stay on disk unqueued.
					if(dir.getState() == 4)
						zipDirs.add(dir);
				}catch(Exception ioe){
					//cannot create ZipDir, remove the corrupted directory
					ZipDownloadManager.deleteRecursive(f);
				}
			}
			
			// Oldest timestamp first, so the earliest queued dir starts downloading.
			Collections.sort(zipDirs, new Comparator<ZipDir>(){    
	            public int compare(ZipDir dir1, ZipDir dir2){
	                if((dir1.getTimestamp() - dir2.getTimestamp()) < 0)
	                    return -1;
	                else if((dir1.getTimestamp() - dir2.getTimestamp()) > 0)
	                       return 1;
	                else
	                   return 0;
	            }
			});
			
			if(zipDirs.size() > 0){
				ZipDir d = zipDirs.getFirst();
				d.obtainHandle(true).startDownload();
			}
		}catch(Exception e){
			zipDirs = null;
			return true;
		}
		return false;
	}
	
	/**
	 * Helper search method, searches the directory by name in the zipDirs
	 * @param dirName name of directory to find ZipDir
	 * @return found zipDir or null
	 */
	private synchronized ZipDir findDirByName(String dirName){
		for(ZipDir z : zipDirs)
		{
			if(z.getDirName().equals(dirName))
				return z;
		}
		return null;
	}
	
	/**
	 * Called when a handle has finished with its work or was cancelled.
	 * Tries to find next dir to start and clears currentDir if it was the handle's dir.
	 * @param handle
	 */
	synchronized void onHandleDone(DownloadHandle handle){
		zipDirs.remove(handle.getZipDir());
		
		if(currentDir == handle.getZipDir())
			currentDir = null;
		boolean started = false;
		while (zipDirs.size() > 0 && !started)
		{
			ZipDir next = zipDirs.getFirst();
			started = next.obtainHandle(true).startDownload();
			
			if(!started)
				zipDirs.pollFirst();
		}
	}
	
	/**
	 * Returns a copy, so callers can't change the queue.
	 */
	public synchronized List<CacheItem> getItems(){
		List<CacheItem> items = new ArrayList<CacheItem>();
		
		for(int i = 0; i < zipDirs.size(); i++)
			items.add(zipDirs.get(i));
		
		return items;
	}
	
	
	
	/**
	 * Retrieves directory with given name or creates it here (in this manager)
	 * @param dirName
	 * @param entry
	 * @param version
	 * @param timestamp
	 * @return directory
	 */
	public ZipDir openDir(String dirName, String entry, String version, long timestamp){
		
		// A failed load returns null; a later call retries.
		if(loadDirs())
			return null;
		
		if(currentDir != null && currentDir.getDirName().equals(dirName))
			return currentDir;
		
		ZipDir dir = findDirByName(dirName);
		if(dir != null)
			return dir;		
		
		File dirFile = new File(baseDir, dirName);
		
		//if is already on disk, try to open the existing dir
		boolean onDisk = dirFile.exists();
		if(onDisk){
			try{
				return new ZipDir(this, dirFile, entry, version, timestamp);
			}catch(IllegalStateException ise){ return null;}
			catch(Exception ex){
				//corrupted directory, remove it
				ZipDownloadManager.deleteRecursive(dirFile);
			}
		}
		
		try{
			//not found on disk, must created/downloaded
			return new ZipDir(this, baseDir, dirName, entry, version, timestamp);
		}
		catch(Exception ex){
		}
		return null;
	}
	
	/**
	 * Retrieves directory with given name or creates it here (in this manager)
	 * @param dirName
	 * @param entrys
	 * @param version
	 * @param timestamp
	 * @return directory
	 */
	public ZipDir openDirWithEntries(String dirName, String[] entrys, String version, long timestamp){
		
		if(loadDirs())
			return null;
		
		if(currentDir != null && currentDir.getDirName().equals(dirName))
			return currentDir;
		
		ZipDir dir = findDirByName(dirName);
		if(dir != null)
			return dir;		
		
		File dirFile = new File(baseDir, dirName);
		
		//if is already on disk, try to open the existing dir
		boolean onDisk = dirFile.exists();
		if(onDisk){
			try{
				return new ZipDir(this, dirFile, entrys, version, timestamp);
			}catch(IllegalStateException ise){ return null;}
			catch(Exception ex){
				//corrupted directory, remove it
				ZipDownloadManager.deleteRecursive(dirFile);
			}
		}
		
		try{
			//not found on disk, must created/downloaded
			return new ZipDir(this, baseDir, dirName, entrys, version, timestamp);
		}
		catch(Exception ex){
		}
		return null;
	}
	
	
	/**
	 * Requires the active network to be both available and connected.
	 */
	boolean isNetworkAvailable(){
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isAvailable() && info.isConnected();
	}
	
	/**
	 * Drops the queue head when its state is neither 1 nor 3 and starts the next one,
	 * then appends zipDir unless it is already queued.
	 * @param zipDir
	 * @return position of zipDir in the queue
	 */
	synchronized int enqueue(final ZipDir zipDir){
		if(zipDirs.size() > 0)
		{
			if(zipDirs.getFirst().getState() != 1
					&& zipDirs.getFirst().getState() != 3)
			{
				zipDirs.removeFirst();
				if(!zipDirs.isEmpty()){
					ZipDir next = zipDirs.getFirst();					
					next.obtainHandle(true).startDownload();
				}
			}
		}
		// The size before appending equals the new dir's index: with two queued dirs a new one
		// returns 2.
		int size = zipDirs.size();
		if(size > 0){
			if(zipDirs.contains(zipDir))
				return zipDirs.indexOf(zipDir);
		}
		
		zipDirs.add(zipDir);			
		
		return size;
	}
	
	
	/**
	 * Stops the handle of the current dir and sets the given dir as current
	 * @param dir
	 */
	public synchronized void setCurrent(ZipDir dir)
	{
		if(currentDir != null)
			currentDir.obtainHandle(false).stop();
		currentDir = dir;
	}
	
	/**
	 * Cancels all available tasks
	 */
	public synchronized void cancelAll(){
		//cancel current zipDir task
		try{
			if(currentDir != null)
				currentDir.getActiveHandle().stop();
		}
		catch(Throwable t){ }
		
		//cancel others sequentially, failures do not stop the loop
		while(!zipDirs.isEmpty())
		{
			try{
				ZipDir dir = zipDirs.pollFirst();
				
				if(dir.getActiveHandle() != null)
					dir.getActiveHandle().stop();
			}
			catch(Throwable t){ }
		}
	}
}
