/*
 * Abstract base for app-initialization policies. Subclasses implement the lifecycle callbacks and
 * use the protected setters to record outcomes. setInitResult stores the session and posts
 * "evAppInitDone". setContentRefreshInProgress sets an atomic flag and posts
 * "evContentRefreshInProgress". The helpers build URLs from the app build config and a
 * PendingIntent from the package's own launch intent. The dialog states are built through the
 * stats policy and either only inform or end in exitApp.
 */
package com.obnomex.p4p.policies.appinit;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSession;
import com.obnomex.p4p.core.RunnableTask;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.util.PackageUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AppInitPolicy {
	public final static String TAG = "P4PLib2";
	
	protected boolean mIsLoadedFromCache = false;
	protected AppSession mCurrentState;
	
	/**
	 * Atomic so the flag can be read and written from any thread without locking; it is changed
	 * only through setContentRefreshInProgress.
	 */
	private AtomicBoolean mContentRefreshInProgress = new AtomicBoolean(false);
	
	/* methods for overriding */
	public abstract void onAppCreated();
	public abstract void onAppSessionStarted();
	public abstract void onAppSessionEnded();
	public abstract void onNetworkStateChanged(NetworkPolicy.NetworkType networkType);
	public abstract void onUserDataRefreshRequest();
	
	public synchronized AppSession getCurrentState() {
		return this.mCurrentState;
	}
	
	/**
	 * Returns the package's own launch intent, or null when it declares none, so callers must
	 * handle null.
	 */
	public Intent getDefaultAppLaunchIntent() {
		PackageUtil.LaunchInfo selfLaunchInfo = PackageUtil.getSelfLaunchInfo();
		if(selfLaunchInfo.hasLaunchIntent())
			return selfLaunchInfo.getLaunchIntent();
		
		return null;
	}
	
	public String getP4PAppDataUrl() {
		// Base URL and app-data path are joined by plain concatenation, so no separator is
		// inserted between them.
		return getP4PBaseUrl() + App.getInstance().getBuildConfig().getAppDataPath();
	}

	public String getP4PBaseUrl() {
		return App.getInstance().getBuildConfig().getBaseUrl();
	}
	
	public PendingIntent getSimpleAppStartPendingIntent(String customAction) {
		Intent launchIntent = getDefaultAppLaunchIntent();
		if( launchIntent == null )
			return null;
		
		// A non-null customAction turns the launch intent into ACTION_VIEW with that string parsed
		// as a URI as its data.
		if( customAction != null ){
			launchIntent.setAction(Intent.ACTION_VIEW);
			launchIntent.setData(Uri.parse(customAction));
		}

		// The request code is fixed at 3000, so calls whose intents match in action and data get
		// the same PendingIntent back, and FLAG_IMMUTABLE keeps holders from filling in the
		// intent.
		return PendingIntent.getActivity(App.getInstance(), 3000, launchIntent, PendingIntent.FLAG_IMMUTABLE);
	}
	
	public boolean isContentRefreshInProgress() {
		return this.mContentRefreshInProgress.get();
	}
	
	public boolean isLoadedFromCache() {
		return this.mIsLoadedFromCache;
	}
	
	protected void resetLoadedFromCacheState() {
		this.mIsLoadedFromCache = false;
	}
	
	protected void setAppLoadedFromCacheState(String dialogMessage, String buttonText) {
		App.logError(TAG, "appLoadedFromCacheState");
		// The button has no action, so the dialog only informs; the cache flag is set after the
		// dialog is shown.
		App.getInstance().getStatsPolicy().createDialog(dialogMessage)
												.setPositiveButton(buttonText, null)
												.show2();
		
		this.mIsLoadedFromCache = true;
	}
	
	public void setContentRefreshInProgress(boolean value) {
		this.mContentRefreshInProgress.set(value);
		// The event is posted on every call, even when the value is unchanged.
		EventPoster.post("evContentRefreshInProgress", value);
	}
	
	/**
	 * Blocking dialog whose only action (buttonText) opens customAction and then exits the app.
	 */
	protected void setForcedUpadteState(String dialogMessage, String buttonText, final String customAction) {
		App.getInstance().getStatsPolicy().createDialog(dialogMessage)
												.setNotCancelable(true)
												.setPositiveButton(buttonText, new RunnableTask() {
													@Override
													public void run() {
														try {
															Intent intent = new Intent(Intent.ACTION_VIEW);
															intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
															intent.setData(Uri.parse(customAction));
															
															App.getInstance().getCurrentActivity().startActivity(intent);
														} catch (Throwable t) {
															// ignored, the app is closed either way
														}
														App.getInstance().getAppState().exitApp();
													}
												})
												.show2();
	}
	
	protected void setInitResult(AppSession result) {
		this.mCurrentState = result;
		// The session is stored before the event is posted, so a listener that calls
		// getCurrentState sees the new value.
		EventPoster.post("evAppInitDone", result);
	}
	
	protected void setUnableToLoadWithoutConnectionState(String dialogMessage, String buttonText) {
		App.logError(TAG, "unableToLoadWithoutConnectionState");
		// Unlike the forced-update dialog, this one is not marked not-cancelable, and only its
		// button leads to exitApp.
		App.getInstance().getStatsPolicy().createDialog(dialogMessage)
												.setPositiveButton(buttonText, new RunnableTask() {
													@Override
													public void run() {
														App.getInstance().getAppState().exitApp();
													}
												})
												.show2();
	}
}
