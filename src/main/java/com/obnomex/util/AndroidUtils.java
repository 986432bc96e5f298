/*
 * Static shortcuts that resolve strings and services through the App singleton's context, so
 * callers need no Context of their own.
 */
package com.obnomex.util;

import android.app.NotificationManager;
import android.content.Context;

import com.obnomex.p4p.core.App;

/**
 * Short access to the app's strings and system services.
 */
public class AndroidUtils {

    public static String getString(int resId) {
        return App.getInstance().getString(resId);
    }

    public static NotificationManager getNotificationManager() {
        return (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
