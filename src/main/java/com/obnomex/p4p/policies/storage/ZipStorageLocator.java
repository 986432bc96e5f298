/*
 * Keeps issues as zip packs: the constructor initialises ZipDownloadManager on the download dir,
 * and createItem opens the issue's ZipDir, named by the issue id, with the cache key as version.
 */
package com.obnomex.p4p.policies.storage;

import com.obnomex.p4p.core.App;

import app.brivetor.Issue;

import com.obnomex.p4p.policies.storage.download.zip.ZipDir;
import com.obnomex.p4p.policies.storage.download.zip.ZipDownloadManager;

public class ZipStorageLocator extends StorageLocator {

	public ZipStorageLocator(){
		ZipDownloadManager.init(App.getInstance().getApplicationContext(), getDownloadDir());
	}
	@Override
	public CacheItem createItem(Issue i) {
		boolean secure = App.getInstance().getSetupPolicy().isSecureDownload();
		// The group's HTML or PDF setting is chosen by the issue type. Page-by-page applies only
		// when both issue and group allow it.
		boolean groupEpub = i.isHtml() ? i.getGroup().getDownloadConfig().isHtmlPageByPage() : i.getGroup().getDownloadConfig().isPdfPageByPage();
		ZipDir dir = null;
		
		// In page-by-page mode only page 1 is opened, with expected size 0.
		if(i.isPageByPage() && groupEpub){
			String url = i.getPageUrl(1);
			// A URL goes first in the entry list, ahead of the local path, which is what
			// ZipDir.isFromCdn checks.
			if(url != null)
				dir = ZipDownloadManager.getInstance().openDirWithEntries(i.getIdString(), 
						new String[]{url, i.getPagePath(1)}, i.getCacheKey(), 0L);
			else
				dir = ZipDownloadManager.getInstance().openDir(i.getIdString(), i.getPagePath(1), i.getCacheKey(), 0L);
		}
		else{
			String url = i.getUrl();
			if(url == null)
				dir = ZipDownloadManager.getInstance().openDir(i.getIdString(), i.getFolderPath(), i.getCacheKey(), i.getStorageSize());
			else
				dir = ZipDownloadManager.getInstance().openDirWithEntries(i.getIdString(), 
					new String[]{url, i.getFolderPath()}, i.getCacheKey(), i.getStorageSize());
		}
		
		if(dir != null && secure)
			dir.setSecure(secure);

		return dir;
	}	
}
