/*
 * Exposes three R drawable ids as constants; each is a resource id, to be passed wherever Android
 * takes a drawable id, such as a notification icon.
 */
package app.res;

import de.inFrankenNews.news.R;

/**
 * Drawables of the app.
 */
public final class DrawableResources {
    public static final int autoDownloadNotificationIconDownloadDone = R.drawable.autoDownloadNotificationIconDownloadDone;
    public static final int autoDownloadNotificationIconDownloadInProgress = R.drawable.autoDownloadNotificationIconDownloadInProgress;
    public static final int autoDownloadNotificationIconDownloadInit = R.drawable.autoDownloadNotificationIconDownloadInit;
}
