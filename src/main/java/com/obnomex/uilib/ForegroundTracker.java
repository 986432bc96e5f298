package com.obnomex.uilib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;

/**
 * Follows the app's activities through their resume and pause. When the app comes to the
 * foreground, the app session starts (the policies are told and evAppSessionActive is posted with
 * true); when no activity resumes within SESSION_END_DELAY_MS of a pause, the session ends (and
 * evAppSessionActive is posted with false).
 */
public class ForegroundTracker {

    public static final long SESSION_END_DELAY_MS = 1000;

    private static ForegroundTracker instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private P4PBaseActivity currentActivity;
    private boolean inForeground;

    private final Runnable sessionEnd = new Runnable() {
        @Override
        public void run() {
            inForeground = false;
            App app = App.getInstance();
            app.getInitPolicy().onAppSessionEnded();
            app.getUserIdPolicy().onAppSessionEnded();
            app.getAccessPolicy().onAppSessionEnded();
            EventPoster.post("evAppSessionActive", false);
        }
    };

    public static ForegroundTracker getInstance() {
        return instance;
    }

    public static ForegroundTracker start() {
        instance = new ForegroundTracker();
        return instance;
    }

    public P4PBaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public void onActivityResumed(Activity activity) {
        if (activity instanceof P4PBaseActivity) {
            currentActivity = (P4PBaseActivity) activity;
        }
        handler.removeCallbacks(sessionEnd);
        if (!inForeground) {
            inForeground = true;
            App app = App.getInstance();
            app.getInitPolicy().onAppSessionStarted();
            app.getUserIdPolicy().onAppSessionStarted();
            app.getAccessPolicy().onAppSessionStarted();
            EventPoster.post("evAppSessionActive", true);
        }
    }

    public void onActivityPaused(Activity activity) {
        handler.removeCallbacks(sessionEnd);
        handler.postDelayed(sessionEnd, SESSION_END_DELAY_MS);
    }
}
