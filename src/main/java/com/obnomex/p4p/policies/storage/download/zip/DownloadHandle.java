/*
 * Controls one ZipDir download: start it, stop it, reach its dir.
 */
package com.obnomex.p4p.policies.storage.download.zip;

public interface DownloadHandle {
	public boolean startDownload();

	public void stop();
	
	public ZipDir getZipDir();
}
