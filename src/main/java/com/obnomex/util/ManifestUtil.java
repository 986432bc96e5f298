package com.obnomex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up what the app's manifest declares.
 */
public final class ManifestUtil {

    private ManifestUtil() {
    }

    public static boolean isActivityDeclared(Context context, Class<?> activityClass) {
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
