package tools;

/**
 * Loads the tracking configuration at start and when a screen asks for its own code.
 */
public class ConfigLoader {

    public static final ConfigLoader INSTANCE = new ConfigLoader();

    public static final AppInitializer appInitializer = new AppInitializer();

    private String currentCode;

    public void load() {
        currentCode = null;
    }

    public void load(String code) {
        currentCode = code;
    }

    public String getCurrentCode() {
        return currentCode;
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
