/*
 * Queries package state. getLaunchInfo reports whether a package has a launch intent,
 * getSelfLaunchInfo caches that answer for this app, and getRunningProcessInfo finds this process
 * among the running app processes.
 */
package com.obnomex.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import com.obnomex.p4p.core.App;

import java.util.List;

public class PackageUtil {
    private static LaunchInfo selfLaunchInfo;

    /**
     * getPackageInfo throws for a package that is not installed, which yields a LaunchInfo with no
     * intent. An installed package without a launcher entry also ends with a null intent, because
     * getLaunchIntentForPackage returns null.
     */
    public static final LaunchInfo getLaunchInfo(Context ctx, String packageId) {
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(packageId, PackageManager.GET_ACTIVITIES);
            Intent launchIntent = pm.getLaunchIntentForPackage(packageId);
            return new LaunchInfo(packageId, true, launchIntent);
        }
        catch (Throwable t) {
            return new LaunchInfo(packageId, false, null);
        }
    }

    /**
     * Matches entries by this process's pid, and returns null after logging when no entry matches
     * or any error occurs.
     */
    public static RunningAppProcessInfo getRunningProcessInfo(Context ctx) {
        try {
            int thisPid = Process.myPid();
            ActivityManager aMgr = 
                (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> procInfos = aMgr.getRunningAppProcesses();

            for (RunningAppProcessInfo procInfo : procInfos)
                if (procInfo.pid == thisPid)
                    return procInfo;
        }
        catch (Throwable t) {
            App.logErrorException("P4PLib2", "getRunningProcessInfo EX", t);
        }
        
        return null;        
    }
    
    /**
     * The result is computed on the first call and kept in a static field for the rest of the
     * process.
     */
    public static final LaunchInfo getSelfLaunchInfo() {
        if (selfLaunchInfo == null) {
            selfLaunchInfo = getLaunchInfo(App.getInstance(), App.getInstance().getPackageName());
        }
        return selfLaunchInfo;
    }

    /**
     * Keeps only the launch intent, and callers check it through hasLaunchIntent.
     */
    public static class LaunchInfo {
        private Intent launchIntent;

        private LaunchInfo(String packageId, boolean installed, Intent launchIntent) {
            this.launchIntent = launchIntent;
        }

        public boolean hasLaunchIntent() {
            return launchIntent != null;
        }

        public Intent getLaunchIntent() {
            return launchIntent;
        }
    }
}
