/*
 * Android bound service that exposes the cloud bookmark store through a CloudService stub. Each
 * binder method forwards to the CloudBookmarkManager singleton, and setBookmark first turns the
 * raw timestamp into a Date. Binding and unbinding add and remove the service as an active
 * component of the app state. onStartCommand returns START_STICKY, so the system recreates the
 * service after killing it.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.obnomex.p4p.cloud.CloudService;
import com.obnomex.p4p.core.App;

import java.io.File;
import java.util.Date;

public class CloudBookmarksService extends Service {
	private final CloudService.CloudServiceStub binder = new CloudService.CloudServiceStub() {
		@Override
		public void synchronize() {
			CloudBookmarkManager.get().synchronize();
		}

		@Override
		public boolean hasBookmark(int pdfId, int pdfGroupId) {
			return CloudBookmarkManager.get().hasBookmark(pdfId, pdfGroupId);
		}
		
		@Override
		public boolean hasAvBookmark(int pdfId, int pdfGroupId, String articleId) throws RemoteException {
			return CloudBookmarkManager.get().hasAvBookmark(pdfId, pdfGroupId, articleId);
		}

		@Override
		public void setBookmark(int pdfId, int pdfGroupId, long timestamp, int rawPageNo) {
			CloudBookmarkManager.get().setBookmark(pdfId, pdfGroupId, new Date(timestamp), rawPageNo);
		}
		
		@Override
		public void setAvBookmark(int pdfId, int pdfGroupId, String articleId) throws RemoteException {
			CloudBookmarkManager.get().setAvBookmark(pdfId, pdfGroupId, articleId);
		}

		@Override
		public void unsetBookmark(int pdfId, int pdfGroupId) {
			CloudBookmarkManager.get().unsetBookmark(pdfId, pdfGroupId);
		}

		@Override
		public void unsetAvBookmark(int pdfId, int pdfGroupId, String articleId) throws RemoteException {
			CloudBookmarkManager.get().unsetAvBookmark(pdfId, pdfGroupId, articleId);
		}
		
		@Override
		public String addBookmark(String bookmark) {
			// The JSON string is parsed into a bookmark, and its cloud file path is read before
			// the manager takes the bookmark; that path is then returned. A parsed bookmark
			// without a cloud file throws.
			CloudBookmark cb = CloudBookmarkManager.getFactory().fromJsonString(bookmark);
			File tmpFile = cb.getCloudFile().getFile();
			CloudBookmarkManager.get().addBookmark(cb);
			return tmpFile.getAbsolutePath();
		}
		
		@Override
		public int getLastReadRawPageIdx(int pdfId) {
			return CloudBookmarkManager.get().getLastReadRawPageIdx(pdfId);
		}

		@Override
		public void setLastReadPage(int pdfId, int rawPageNo) {
			CloudBookmarkManager.get().setLastReadPage(pdfId, rawPageNo);
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Registered under the simple class name, and onUnbind removes the same key.
		App.getInstance().getAppState().addActiveComponent(this.getClass().getSimpleName());
		return this.binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		App.getInstance().getAppState().removeActiveComponent(this.getClass().getSimpleName());
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
