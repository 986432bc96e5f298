package search;

import android.graphics.Canvas;
import android.net.Uri;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.engine.PdfPage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import render.BitmapRenderer;

/**
 * Text search of an issue through the search server configured for the app (the settings'
 * searchUrl): GET searchUrl?issueId=&lt;id&gt;&amp;q=&lt;text&gt; answers {hits: [{page, title}]}, the
 * raw page indices that hold the text. The issue id is the name of the folder.
 */
public class ServerTextSearch {

    protected final File pdfDir;
    protected final BitmapRenderer document;

    public ServerTextSearch(File pdfDir, BitmapRenderer document) {
        this.pdfDir = pdfDir;
        this.document = document;
    }

    /**
     * True when the app has a search server address.
     */
    public boolean hasTextSearch() {
        try {
            String url = App.getInstance().getSetupPolicy().getSearchUrl();
            return url != null && url.length() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Asks the server; runs on a background thread. Hits on pages the document lacks are left out. */
    public List<TextSearchResult> search(String text) throws Exception {
        String url = Uri.parse(App.getInstance().getSetupPolicy().getSearchUrl()).buildUpon()
                .appendQueryParameter("issueId", pdfDir.getName()).appendQueryParameter("q", text).build().toString();
        Request request = new Request.Builder().url(url)
                .header("User-Agent", App.getInstance().getSubscriptionPolicy().getHeaderValue()).build();
        List<TextSearchResult> results = new ArrayList<TextSearchResult>();
        try (Response response = App.getInstance().getCacheStore().buildDefaultClient().newCall(request).execute()) {
            JSONArray hits = new JSONObject(response.body().string()).getJSONArray("hits");
            for (int i = 0; i < hits.length(); i++) {
                JSONObject hit = hits.getJSONObject(i);
                int page = hit.getInt("page");
                if (page >= 0 && page < document.getPageCount())
                    results.add(new Hit(document.getPage(page), hit.optString("title")));
            }
        }
        return results;
    }

    /** A page that holds the text; the server names no places on it, so there is nothing to mark. */
    public static class Hit implements TextSearchResult {
        protected final PdfPage page;
        protected final String title;

        public Hit(PdfPage page, String title) {
            this.page = page;
            this.title = title;
        }

        @Override
        public PdfPage getPage() {
            return page;
        }

        @Override
        public void drawHighlight(Canvas canvas, float width, float height, float left, float top) {
        }

        @Override
        public String toString() {
            return "S. " + (page.getIndex() + 1) + ": " + title;
        }
    }
}
