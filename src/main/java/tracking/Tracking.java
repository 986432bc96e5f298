package tracking;

import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionType;

/**
 * Records the measurement codes the screens report: feed and article views with their IVW codes,
 * category and screen views, and plain codes. They go to the measurement session.
 */
public final class Tracking {

    private Tracking() {
    }

    /**
     * One event of the given type with its values as "value|value...".
     */
    public static void record(String type, String... values) {
        IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(type, String.join("|", values));
    }

    /**
     * Feed and article views.
     */
    public static final class ArticleTracker {

        private ArticleTracker() {
        }

        public static void track(String ivwCode, String feedId) {
            record("feed", ivwCode, feedId);
        }

        public static void trackArticle(String ivwCode, String articleGuid) {
            record("article", ivwCode, articleGuid);
        }

        public static void reset() {
        }
    }
}
