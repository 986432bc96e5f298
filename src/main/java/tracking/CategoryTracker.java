package tracking;

/**
 * Category views, reported with the category key and the IVW code of its feed.
 */
public final class CategoryTracker {

    private CategoryTracker() {
    }

    public static final class Companion {

        private Companion() {
        }

        public static void track(String categoryKey, String ivwCode) {
            Tracking.record("category", categoryKey, ivwCode);
        }
    }
}
