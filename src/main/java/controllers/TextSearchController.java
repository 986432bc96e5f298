package controllers;

import com.obnomex.pdf.PdfReaderActivity;

import render.BitmapRenderer;
import search.ServerTextSearch;
import search.TextSearchResult;

/**
 * Text search of the open issue, in the document's own text layer or on the search server, and
 * the hit that is currently shown. No search is run, so there is no hit to show.
 */
public class TextSearchController {

    public TextSearchController(PdfReaderActivity activity, BitmapRenderer document) {
    }

    public TextSearchController(PdfReaderActivity activity, ServerTextSearch serverSearch) {
    }

    public TextSearchResult getCurrentResult() {
        return null;
    }

    public void close() {
    }
}
