package controllers;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.Collections;
import java.util.List;

import render.BitmapRenderer;
import search.ServerTextSearch;
import search.TextSearchResult;

/**
 * Text search of the open issue, in the document's own text layer or on the search server, and
 * the hit that is currently shown. The renderers here have no text layer, so only the server
 * searches.
 */
public class TextSearchController {

    /** Receives the hits of a search on the main thread. */
    public interface Callback {
        void onResults(List<TextSearchResult> results);
    }

    protected final PdfReaderActivity activity;
    protected final ServerTextSearch serverSearch;
    protected TextSearchResult current;

    public TextSearchController(PdfReaderActivity activity, BitmapRenderer document) {
        this.activity = activity;
        this.serverSearch = null;
    }

    public TextSearchController(PdfReaderActivity activity, ServerTextSearch serverSearch) {
        this.activity = activity;
        this.serverSearch = serverSearch;
    }

    /** Searches off the main thread; a failed search gives no hits. */
    public void search(final String text, final Callback callback) {
        App.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                List<TextSearchResult> results = Collections.emptyList();
                try {
                    if (serverSearch != null)
                        results = serverSearch.search(text);
                } catch (Throwable t) {
                    App.logErrorException("TextSearch", "search failed: " + text, t);
                }
                final List<TextSearchResult> hits = results;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResults(hits);
                    }
                });
            }
        });
    }

    /** Shows the hit: the reader moves to its page ("evSearchResultSelected"). */
    public void select(TextSearchResult result) {
        current = result;
        EventPoster.post("evSearchResultSelected", result);
    }

    public TextSearchResult getCurrentResult() {
        return current;
    }

    public void close() {
        current = null;
    }
}
