package com.obnomex.p4p.policies.storage;

import android.os.Environment;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.DirNames;

import app.brivetor.Issue;

import java.io.File;

public abstract class StorageLocator {
	
	/**
	 * A non-null value overrides the "prefForceExternalStorage" preference.
	 */
	private volatile Boolean forceExternal;
	
	/**
	 * When isInternalStorage() is true the app's cache dir is used, otherwise the external cache
	 * dir; the subfolder is created if missing.
	 */
	public File getCacheDir(){
		File dir = null;
		
		dir = isInternalStorage() ? App.getInstance().getCacheDir() : App.getInstance().getExternalCacheDir();
		if(dir == null)
			dir = App.getInstance().getCacheDir();
		dir = new File(dir, DirNames.get("cache"));
		if(!dir.exists())
			dir.mkdirs();
		return dir;
	}
	
	public File getAppDataDir(){
		File dir = null;
		
		dir = isInternalStorage() ? App.getInstance().getFilesDir() : App.getInstance().getExternalFilesDir(null);
		
		dir = new File(dir, DirNames.get("app_data"));
		if(!dir.exists())
			dir.mkdirs();
		return dir;
	}
	
	/**
	 * Prefers the primary volume's root and falls back to the files dir chosen by
	 * isInternalStorage() when no volume or root is available.
	 */
	public File getDownloadDir(){
		File dir = null;
		
		
		StorageManager.StorageVolume v = StorageManager.getInstance().getPrimaryVolume(false);
		if(v != null)
			dir = v.getRootDir();
		
		if(dir == null)
			dir = isInternalStorage() ? App.getInstance().getFilesDir() : App.getInstance().getExternalFilesDir(null);
		
		return getDownloadsDir(dir);
	}
	
	/**
	 * Layout is parent/<app_data name>/downloads; a failed mkdirs is not reported, so the returned
	 * path may not exist.
	 */
	public File getDownloadsDir(File parent){
		File receipt = new File(parent, DirNames.get("app_data"));
		File dir = new File(receipt, "downloads");
		if(!dir.exists())
			dir.mkdirs();
		return dir;
	}
	
	public File getInAppMsgsDir(){
		File d = new File(getAppDataDir(), "inappmsgs");
		if(!d.exists())
			d.mkdirs();
		return d;
	}
	
	public File getSharedFilesDir(){
		File dir = new File(getCacheDir(),"sharedFiles");
		if(!dir.exists())
			dir.mkdirs();
		return dir;
	}
	
	public boolean isForceExternal(){
		if(forceExternal != null)
			return forceExternal;
		
		//check shared prefs
		return App.getInstance().getDefaultPreferences().getBoolean("prefForceExternalStorage", false);
	}
	
	/**
	 * Returns false whenever forceExternal is set, otherwise whether primary storage is emulated.
	 */
	public boolean isInternalStorage(){
		if(isForceExternal())
			return false;
		
		return Environment.isExternalStorageEmulated();
	}
	
	public abstract CacheItem createItem(Issue i);
}
