package controllers;

import com.obnomex.pdf.PdfReaderActivity;

import render.BitmapRenderer;
import search.ServerTextSearch;
import search.TextSearchResult;

/**
 * Text search of the open issue, in the document's own text layer or on the search server, and
 * the hit that is currently shown.
 */
public class TextSearchController {

    protected PdfReaderActivity activity;
    protected BitmapRenderer document;
    protected ServerTextSearch serverSearch;
    protected TextSearchResult currentResult;

    public TextSearchController(PdfReaderActivity activity, BitmapRenderer document) {
        this.activity = activity;
        this.document = document;
    }

    public TextSearchController(PdfReaderActivity activity, ServerTextSearch serverSearch) {
        this.activity = activity;
        this.serverSearch = serverSearch;
    }

    public TextSearchResult getCurrentResult() {
        return currentResult;
    }

    /**
     * Drops the shown hit and the document.
     */
    public void close() {
        currentResult = null;
        document = null;
        serverSearch = null;
        activity = null;
    }
}
