/*
 * Builds a snapshot of all cloud bookmarks, keeping only those whose issue the user can access; a
 * new model is created on each bookmarks update.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;

import bookmarks.BookmarksModel;
import types.ItemTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CloudBookmarksModel extends BookmarksModel {
	
	protected CloudBookmarksModel() {
		super();
		items = new ArrayList<ItemTypes>();
		
		//noinspection unchecked
		List<CloudBookmark> l = CloudBookmarkManager.get().getAllBookmarks(false);
		UserIssuesModel uiModel = App.getInstance().getUserIssuesPolicy().getUserIssuesModel();
		
		items.addAll(l);
		
		Iterator<ItemTypes> it = items.iterator();
		
		while (it.hasNext()) {
			ItemTypes cb = it.next();
			
			// If there is no user issues model, nothing is filtered out.
			if (uiModel != null && !uiModel.isAccessible(cb.getPdfId())) it.remove();
		}
	}
	
}
