/*
 * Removes obsolete issues from the user issues model in a background pass, but only when this is
 * enabled in the default preferences. After the app posts evAppInitDone, a
 * DeleteObsoleteIssuesTrigger collects evUserIssuesUpdated events within 2000 ms and starts a
 * thread that calls run(). run asks the subclass for issues older than the configured day count
 * and removes each through one model builder. It then schedules a single build and retires the
 * trigger. The setters clamp their values to fixed ranges before committing them.
 */
package com.obnomex.p4p.autodelete;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userissues.UserIssuesModelBuilder;

import app.brivetor.Issue;

import java.util.Date;
import java.util.List;

public abstract class AutoDeletePolicy implements EventListener, Runnable{
	public static final String TAG = "P4PLib2";

	private static final String PREF_AUTO_DELETE_OLD_ISSUES_NUMBER = "autoDeleteOldIssuesNumber";
	private static final String PREF_AUTO_DELETE_OLD_PDFS_DAYS = "autoDeleteOldIssuesDays";
	private static final String PREF_AUTO_DELETE_OLD_PDFS_ENABLED = "autoDeleteOldIssuesEnabled";

	protected static int DEFAULT_AUTO_DELETE_OLD_ISSUES_NUMBER = 7;
	protected static int DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS = 7;


	protected static int PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MIN = 1;
	protected static int PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MAX = 30;
	protected static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN = 3;
	protected static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX = 90;

	protected static boolean DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED = false;

	/**
	 * Created on evAppInitDone and set to null once a pass completes its removals, so only another
	 * evAppInitDone creates a new one.
	 */
	private DeleteObsoleteIssuesTrigger mDeleteObsoleteIssuesTrigger = null;

	public AutoDeletePolicy() {
		EventPoster.register("evAppInitDone", this);
	}

	public abstract List<Issue> getObsoleteIssuesList(Date now, int olderThanDays);

	public DeleteObsoleteIssuesTrigger createDeleteObsoleteIssuesTrigger() {
		return new DeleteObsoleteIssuesTrigger();
	}

	public int getOldIssuesAutoDeleteDays() {
		return App.getInstance().getDefaultPreferences().getInt(PREF_AUTO_DELETE_OLD_PDFS_DAYS, DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS);
	}

	public int getOldIssuesAutodeleteMaxNumber() {
		return App.getInstance().getDefaultPreferences().getInt(PREF_AUTO_DELETE_OLD_ISSUES_NUMBER, DEFAULT_AUTO_DELETE_OLD_ISSUES_NUMBER);
	}

	public boolean oldIssuesAutoDeleteEnabled() {
		return App.getInstance().getDefaultPreferences().getBoolean(PREF_AUTO_DELETE_OLD_PDFS_ENABLED, DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED);
	}

	/**
	 * Removes the issue from the builder and reports its stored size as the bytes freed; run logs
	 * the issue only when that size is above zero.
	 */
	protected long performRemoveIssue(UserIssuesModelBuilder userIssuesModelBuilder, Issue issue) {
		userIssuesModelBuilder.removeIssue(issue.getId());
		long freed = issue.getStorage().getSize();
		return freed;
	}

	@Override
	public final void run() {
		List<Issue> issuesList = null;

		if (!oldIssuesAutoDeleteEnabled()) {
			passWithoutRemoval();
			return;
		}

		// A failing subclass query is logged and then treated like an empty list.
		try {
			issuesList = getObsoleteIssuesList(new Date(), getOldIssuesAutoDeleteDays());
		} catch (Throwable e) {
			App.logErrorException(TAG, "getObsoleteIssuesList exception", e);
		}

		if (issuesList == null || issuesList.isEmpty()) {
			passWithoutRemoval();
			return;
		}

		try {

			UserIssuesModelBuilder userIssuesModelBuilder = App.getInstance().getUserIssuesPolicy().getUserIssuesModel().toBuilder();

			for (Issue issue : issuesList) {
				long freed = performRemoveIssue(userIssuesModelBuilder, issue);
				if (freed > 0L) {
					App.logInfo(TAG, "Removed issue: " + issue);
				}
			}
			// All removals share one builder, so the model is rebuilt once per pass rather than
			// once per issue.
			if (userIssuesModelBuilder != null) {
				userIssuesModelBuilder.scheduleBuild(true);
			}

			if (mDeleteObsoleteIssuesTrigger != null) {
				mDeleteObsoleteIssuesTrigger.processingDone();
				mDeleteObsoleteIssuesTrigger.setInactive();
				mDeleteObsoleteIssuesTrigger = null;
			}

		} catch (Throwable t) {
			App.logErrorException(TAG, "DeleteObsoleteIssuesPolicy run exception", t);
		}
	}

	/**
	 * A pass that removed nothing ends the trigger's processing, so the next user-issue update
	 * starts another pass.
	 */
	private void passWithoutRemoval() {
		DeleteObsoleteIssuesTrigger trigger = mDeleteObsoleteIssuesTrigger;
		if (trigger != null) {
			trigger.processingDone();
		}
	}

	/**
	 * Clamps to 3..90 before storing, so 1 is stored as 3 and 120 as 90; returns the value
	 * actually stored.
	 */
	public int setOldIssuesAutoDeleteDays(int days) {
		if (days < PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN) {
			days = PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN;
		}
		if (days > PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX) {
			days = PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX;
		}
		App.getInstance().getDefaultPreferences().edit().putInt(PREF_AUTO_DELETE_OLD_PDFS_DAYS, days).commit();
		return days;
	}

	public void setOldIssuesAutoDeleteEnabled(boolean enabled) {
		App.getInstance().getDefaultPreferences().edit().putBoolean(PREF_AUTO_DELETE_OLD_PDFS_ENABLED, enabled).commit();
	}

	/**
	 * Uses the same clamping with the range 1..30, so 0 becomes 1 and 45 becomes 30.
	 */
	public int setOldIssuesAutodeleteMaxNumber(int number) {
		if (number < PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MIN) {
			number = PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MIN;
		}
		if (number > PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MAX) {
			number = PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MAX;
		}
		App.getInstance().getDefaultPreferences().edit().putInt(PREF_AUTO_DELETE_OLD_ISSUES_NUMBER, number).commit();

		return number;
	}

	@Override
	public boolean uiEvent(String tag, Object extra) {
		if (tag.equals("evAppInitDone")) {
			if (mDeleteObsoleteIssuesTrigger == null) {
				mDeleteObsoleteIssuesTrigger = createDeleteObsoleteIssuesTrigger();
			}
		}
		return true;
	}

	protected class DeleteObsoleteIssuesTrigger extends EventAccumulator {
		public DeleteObsoleteIssuesTrigger(long ms, String... tags) {
			super(ms, tags);
		}

		public DeleteObsoleteIssuesTrigger() {
			super(2000, "evUserIssuesUpdated");
		}

		@Override
		public void onAccumulatedEvents(List<EventAccumulator.AccumulatedEvent> events) {
			// Marks processing as started. run() marks it done when its pass ends.
			processingStarted();
			new Thread(AutoDeletePolicy.this).start();
		}

	}

}
