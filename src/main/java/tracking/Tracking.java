package tracking;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the measurement codes the screens report: feed and article views with their IVW codes,
 * category and screen views, and plain codes. No measurement SDK is built in, so the codes are
 * kept (the latest MAX_EVENTS) and logged, nothing more.
 */
public final class Tracking {

    public static final int MAX_EVENTS = 100;

    private static final List<String> events = new ArrayList<>();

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
        synchronized (events) {
            if (events.size() == MAX_EVENTS) {
                events.remove(0);
            }
            events.add(event.toString());
        }
        Log.i("Tracking", event.toString());
    }

    public static List<String> getRecordedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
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

        public static String getCurrentArticleGuid() {
            return currentArticleGuid;
        }
    }
}
