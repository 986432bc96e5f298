package search;

import android.graphics.Canvas;

import com.obnomex.pdf.engine.PdfPage;

/**
 * One hit of a text search: its page, and its boxes drawn over the page (ServerTextSearch.Hit).
 */
public interface TextSearchResult {

    PdfPage getPage();

    /**
     * Draws the boxes scaled to a page drawn width x height at (left, top).
     */
    void drawHighlight(Canvas canvas, float width, float height, float left, float top);
}
