/*
 * Connects the generic bookmark interface to CloudBookmarkManager: each bookmark call is delegated
 * to the shared manager instance. A bookmarks update event replaces the model. While the app
 * session is active, a SyncTrigger batches document-access, user-issue and network events into
 * synchronize calls.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.cloud.CloudKeyValue;
import com.obnomex.p4p.core.App;

import bookmarks.BookmarksModel;
import bookmarks.BookmarksModelBuilder;
import bookmarks.Logging;

import java.util.ArrayList;
import java.util.List;

public class CloudBookmarksPolicy extends Logging implements EventListener {
	
	private SyncTrigger mSyncTrigger = null;
	
	/**
	 * The manager is initialised once here, before any of the delegating methods below can run.
	 */
	public CloudBookmarksPolicy() {
		EventPoster.register("evCloudBookmarksUpdated", this);
		EventPoster.register("evAppSessionActive", this);
		
		CloudBookmarkManager.init();
	}
	
	public BookmarksModel createBookmarksModel() {
		return new CloudBookmarksModel();
	}
	
	/**
	 * The cast is unchecked, so a T other than CloudKeyValue or one of its supertypes fails only
	 * where the caller uses an element.
	 */
	@Override
	public <T> List<T> getCustomKVBookmarks(String keyPrefix) {
		
		List<T> list = new ArrayList<T>();
		
		for (CloudKeyValue item : CloudBookmarkManager.get().getCustomKVBookmarks(keyPrefix)) {
			list.add((T) item);
		}
		return list;
	}
	
	@Override
	public int getLastReadPage(int pdfId) {
		return CloudBookmarkManager.get().getLastReadRawPageIdx(pdfId);
	}
	
	@Override
	public boolean hasAvBookmark(int pdfGroupId, int pdfId, String articleId) {
		return CloudBookmarkManager.get().hasAvBookmark(pdfGroupId, pdfId, articleId);
	}
	
	@Override
	public boolean hasCustomKVBookmark(String key) {
		return CloudBookmarkManager.get().hasCustomKVBookmark(key);
	}
	
	@Override
	public BookmarksModelBuilder newBookmarksModelBuilder() {
		return new CloudBookmarksModelBuilder();
	}
	
	@Override
	public void setAvBookmark(int pdfGroupId, int pdfId, String articleId) {
		CloudBookmarkManager.get().setAvBookmark(pdfGroupId, pdfId, articleId);
	}
	
	@Override
	public void setCustomKVBookmark(String key, String value) {
		CloudBookmarkManager.get().setCustomKVBookmark(key, value);
	}
	
	@Override
	public void setLastReadPage(int pdfId, int rawPageNo) {
		CloudBookmarkManager.get().setLastReadPage(pdfId, rawPageNo);
	}
	
	/**
	 * For evAppSessionActive, param must be a Boolean; null would throw on unboxing. The method
	 * always returns true.
	 */
	@Override
	public boolean uiEvent(String s, Object param) {
		
		if (s.equals("evCloudBookmarksUpdated")) {
			setBookmarksModel(createBookmarksModel());
		} else if (s.equals("evAppSessionActive")) {
			boolean active = (Boolean) param;
			
			if (active) {
				mSyncTrigger = new SyncTrigger();
			} else {
				if (mSyncTrigger != null) {
					// Deactivating the old trigger before dropping it stops it from syncing after
					// the session ends.
					mSyncTrigger.setInactive();
					mSyncTrigger = null;
				}
			}
		}
		return true;
	}
	
	@Override
	public void unsetAvBookmark(int pdfGroupId, int pdfId, String articleId) {
		CloudBookmarkManager.get().unsetAvBookmark(pdfGroupId, pdfId, articleId);
	}
	
	@Override
	public void unsetCustomKVBookmark(String key) {
		CloudBookmarkManager.get().unsetCustomKVBookmark(key);
	}
	
	@Override
	public void onEnterBookmarksScreen() {
		CloudBookmarkManager.get().synchronize();
	}

	class CloudBookmarksModelBuilder extends BookmarksModelBuilder {}

	/**
	 * Collects the three listed events and handles each batch with a single synchronize call.
	 */
	private class SyncTrigger extends EventAccumulator {
		
		SyncTrigger() {
			super(5000, "evDocAccessUpdated", "evUserIssuesUpdated",
					"evNetworkMonitorStatusUpdate");
		}

		@Override
		public void onAccumulatedEvents(List<AccumulatedEvent> events) {
			// processingStarted and processingDone enclose every exit path, including the early
			// return when offline.
			processingStarted();
			// a lone network status change does not trigger a sync while offline
			if (events.size() == 1 && events.get(0).eventName.equals("evNetworkMonitorStatusUpdate")) {
				if (!App.getInstance().getNetworkPolicy().hasConnection()) {
					processingDone();
					return;
				}
			}
			CloudBookmarkManager.get().synchronize();
			processingDone();
		}

	}
}
