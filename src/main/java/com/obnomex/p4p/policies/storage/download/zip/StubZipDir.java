/*
 * ZipDir that StubDownloadManager builds with no base dir, so no folder, pack or info file is set.
 * Its handles never download, and its state stays 0.
 */
package com.obnomex.p4p.policies.storage.download.zip;

import java.io.File;

class StubZipDir extends ZipDir {

	/**
	 * Kept here because dir stays null without a base dir, leaving the inherited getDirName no
	 * folder to name.
	 */
	String dirName;
	
	StubZipDir(ZipDownloadManager zipManager, File baseDir, String dirName, String entryName, String key, long size) throws Exception {
		super(zipManager, baseDir, dirName, entryName, key, size);
		
		this.dirName = dirName;
	}
	
	@Override
	public int getId(){
		try{
			return Integer.parseInt(getDirName());
		}
		catch(Throwable t){
			try{
				String dn = getDirName();
				// A name like 123.preview.zip gives 123 once the suffix is cut; any other name
				// that isn't a number gives -1.
				String nDirName = dn.substring(0, dn.length() - ".preview.zip".length());
				return Integer.parseInt(nDirName);
			}
			catch(Throwable t2){ 
				return -1;
			}
		}
	}
	
	@Override
	void setState(int state){
	}
	
	@Override
	public synchronized DownloadHandle obtainHandle(boolean create){
		// Each call returns a new handle whose startDownload gives false.
		return new DownloadHandle()
		{

			@Override
			public ZipDir getZipDir() {
				return StubZipDir.this;
			}

			@Override
			public boolean startDownload() {
				return false;
			}

			@Override
			public void stop() {				
			}
			
		};
	}
	
	@Override
	public synchronized int scaleProgress(int progress){		
		return 0;
	}
	
	@Override
	public int getState() {		
		// 0 is the state ZipDir sets on each reset.
		return 0;
	}
	
	@Override
	public synchronized DownloadHandle getActiveHandle(){
		return null;
	}

	@Override
	public void selectEntry(int index){
		
	}
	
	@Override
	public String getDirName(){
		return this.dirName;
	}
	
	StubZipDir(ZipDownloadManager zipManager, File baseDir, String dirName, String[] entries, String version, long timestamp) throws Exception {
		super(zipManager, baseDir, dirName, entries, version, timestamp);
		this.dirName = dirName;
	}
}
