package tracking;

import android.util.Log;

/**
 * Records the measurement codes the screens report: feed and article views with their IVW codes,
 * category and screen views, and plain codes. No measurement SDK is built in, so the codes are
 * logged, nothing more.
 */
public final class Tracking {

    private Tracking() {
    }

    /**
     * One event as "type|value|value...".
     */
    public static void record(String type, String... values) {
        StringBuilder event = new StringBuilder(type);
        for (String value : values) {
            event.append('|').append(value);
        }
        Log.i("Tracking", event.toString());
    }

    /**
     * Feed and article views. The article in view is kept until reset, when the web view leaves
     * the tracked article.
     */
    public static final class ArticleTracker {

        private static String currentArticleGuid;

        private ArticleTracker() {
        }

        public static void track(String ivwCode, String feedId) {
            record("feed", ivwCode, feedId);
        }

        public static void trackArticle(String ivwCode, String articleGuid) {
            currentArticleGuid = articleGuid;
            record("article", ivwCode, articleGuid);
        }

        public static void reset() {
            currentArticleGuid = null;
        }
    }
}
