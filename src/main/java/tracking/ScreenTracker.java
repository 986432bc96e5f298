package tracking;

/**
 * Screen views, reported with the screen's key and title.
 */
public final class ScreenTracker {

    private ScreenTracker() {
    }

    public static final class Companion {

        private Companion() {
        }

        public static void trackScreen(String screenKey, String title) {
            Tracking.record("screen", screenKey, title);
        }
    }
}
