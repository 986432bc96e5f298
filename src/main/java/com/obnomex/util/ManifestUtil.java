package com.obnomex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Questions about the app's own manifest.
 */
public class ManifestUtil {

    /**
     * Whether the manifest declares this activity class.
     */
    public static boolean isActivityDeclared(Context ctx, Class<?> activityClass) {
        try {
            ctx.getPackageManager().getActivityInfo(new ComponentName(ctx, activityClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
