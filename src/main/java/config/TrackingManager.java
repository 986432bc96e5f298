package config;

import tracking.Tracking;

/**
 * Plain measurement codes, such as the one the main screen reports when it comes to the front.
 */
public final class TrackingManager {

    public static final TrackingManager tracker = new TrackingManager();

    private TrackingManager() {
    }

    public void track(String code) {
        Tracking.record("code", code);
    }
}
