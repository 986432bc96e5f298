package tools;

import tracking.Tracking;

/**
 * Hands the tracking configuration to the measurement session: at start, and when a screen names
 * its own code.
 */
public class ConfigLoader {

    public static final ConfigLoader INSTANCE = new ConfigLoader();

    public static final AppInitializer appInitializer = new AppInitializer();

    public void load() {
        Tracking.record("config");
    }

    public void load(String code) {
        Tracking.record("config", code);
    }

    /**
     * Starts tracking again after the user's login changed.
     */
    public static class AppInitializer {
        public void init() {
            INSTANCE.load();
        }
    }
}
