/*
 * Re-initialises CloudManager on the thread pool when a user id is established or changed, or when
 * app init finishes; it also runs one check at construction.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userid.AppIdManager.UserId;

import java.util.List;

public class UserIdSyncListener extends EventAccumulator {
	public UserIdSyncListener() {
		super(2000, "evUserIdEstablished", 
					"evUserIdChanged", 
					"evAppInitDone");

		// The event list is never read, so passing null here just runs the check at once.
		onAccumulatedEvents(null);
	}

	@Override
	public void onAccumulatedEvents(List<AccumulatedEvent> events) {
		final UserId user = App.getInstance().getUserIdPolicy().getUserId();
		// Returns before processingStarted when init state or user is missing.
		if (App.getInstance().getInitState()==null || user == null) return;
		
		processingStarted();

		// initialize in background thread
		Runnable task = new Runnable() {
			public void run() {
				if ((user != null && user.isChanged()) || !CloudManager.isInitialized()) {
					App.logInfo("P4PLib2", "Performing CloudManager.init() for " + user);
					CloudManager.refreshInstance();
				}
			}
		};
		App.getInstance().getThreadPool().execute(task); 
		
		// This runs right after the task is queued, not after the refresh has finished.
		processingDone();
	}
}
