/*
 * A CloudBookmarkManager that forwards each call over a binder to a remote CloudService. mService
 * is set when the connection comes up and cleared when it drops. While it is null, queries return
 * false or 0 and changes do nothing. A RemoteException is printed and the default is returned.
 * Calls that add or remove bookmarks fire the bookmarks-updated event; setLastReadPage and
 * synchronize do not.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.obnomex.p4p.cloud.CloudService;
import com.obnomex.p4p.core.App;

import java.util.Date;

public class ServiceBookmarks extends CloudBookmarkManager {
	CloudService mService;
	ServiceConnection mServiceConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Firing the update event on connect lets listeners reload, since calls made before
			// the connection returned defaults.
			mService = CloudService.CloudServiceStub.asInterface(service);
			fireBookmarksUpdatedEvent();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

	};

	@Override
	public boolean addBookmark(CloudBookmark bm) {
		if (mService == null) return false;
		try {
			// Returns the result of writeContentToFile on whatever the service returns for the added JSON.
			return bm.writeContentToFile(mService.addBookmark(bm.toJSONObject().toString()));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public int getLastReadRawPageIdx(int issue) {
		if (mService == null) return 0;
		try {
			return mService.getLastReadRawPageIdx(issue);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public boolean hasAvBookmark(int groupId, int issue, String article) {
		if (mService == null) return false;
		try {
			return mService.hasAvBookmark(groupId, issue, article);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean hasBookmark(int issue, int raw) {
		if (mService == null) return false;
		try {
			return mService.hasBookmark(issue, raw);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void setAvBookmark(int groupId, int issue, String article) {
		if (mService == null) return;
		try {
			mService.setAvBookmark(groupId, issue, article);
			fireBookmarksUpdatedEvent();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setBookmark(int issue, int groupId, Date releaseDate, int rawPageNo) {
		if (mService == null) return;
		try {
			mService.setBookmark(issue, groupId, releaseDate.getTime(), rawPageNo);
			fireBookmarksUpdatedEvent();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setLastReadPage(int issue, int rawPageNo) {
		if (mService == null) return;
		try {
			mService.setLastReadPage(issue, rawPageNo);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pending changes are synchronized before unbinding, while the service is still reachable.
	 * Each step has its own catch, so a null service or a failed sync still lets the unbind run.
	 */
	@Override
	public void shutdown() {
		try {
			mService.synchronize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			App.getInstance().unbindService(mServiceConn);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		mService = null;
	}

	@Override
	public void synchronize() {
		if (mService == null) return;
		try {
			mService.synchronize();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unsetAvBookmark(int groupId, int issue, String article) {
		if (mService == null) return;
		try {
			mService.unsetAvBookmark(groupId, issue, article);
			fireBookmarksUpdatedEvent();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unsetBookmark(int issue, int raw) {
		if (mService == null) return;
		try {
			mService.unsetBookmark(issue, raw);
			fireBookmarksUpdatedEvent();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
