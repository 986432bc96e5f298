package search;

import com.obnomex.p4p.core.App;

import java.io.File;

import render.BitmapRenderer;

/**
 * Text search of an issue through the search server configured for the app.
 */
public class ServerTextSearch {

    public ServerTextSearch(File pdfDir, BitmapRenderer document) {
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

}
