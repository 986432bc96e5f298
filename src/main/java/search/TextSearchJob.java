package search;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A running text search of one query; the document stops searching once it is cancelled.
 */
public class TextSearchJob {

    protected final String query;
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);

    public TextSearchJob(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }
}
