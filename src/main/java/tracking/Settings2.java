package tracking;

import android.content.Context;

/**
 * Tracking settings: what requests may carry and whether they are sent at all.
 */
public class Settings2 {

    /**
     * Told when the tracking session's settings are refreshed.
     */
    public interface SessionListener {
        void onStartRefresh();

        void onStopRefresh();
    }

    private static Settings2 instance;

    public static void init(Context context) {
        instance = new Settings2();
    }

    public static Settings2 getInstance() {
        return instance;
    }

    public boolean isDeviceInfoAllowed() {
        return true;
    }

    public boolean skipServerRequests() {
        return false;
    }
}
