package com.obnomex.p4p.policies.storage.download.zip;

/**
 * Installed by initForStorage when storage is missing or not writable; it has no base dir and no
 * queue.
 */
public class StubDownloadManager extends ZipDownloadManager {

	/**
	* Creates a stub directory which never downloads
	* @param dirName
	* @param entryName
	* @param token
	* @param timestamp
	* @return directory or null
	*/
	@Override
	public ZipDir openDir(String dirName, String entryName, String token, long timestamp){
		try{
			return new StubZipDir(this, null, dirName, entryName, token, timestamp);
		}
		catch (Throwable t){
			return null;
		}
	}
	
	/**
	* Creates a stub directory which never downloads
	* @param dirName
	* @param entryNames
	* @param version
	* @param timestamp
	* @return directory or null
	*/
	@Override
	public ZipDir openDirWithEntries(String dirName, String[] entryNames, String version, long timestamp){
		try{
			return new StubZipDir(this, null, dirName, entryNames, version, timestamp);
		}
		catch (Throwable t){
			return null;
		}
	}
	
	/**
	 * Kept empty because this manager never loads its queue, which stays null.
	 */
	@Override
	public synchronized void cancelAll(){
		
	}
}
