/*
 * Exposes R integer resource ids as constants; each field holds the id, and the number itself
 * comes from Resources.getInteger with that id.
 */
package app.res;

import de.inFrankenNews.news.R;

/**
 * Integer resources of the app.
 */
public final class IntegerRes {
    public static final int pdfDoubleTapZoomPageWidth = R.integer.pdfDoubleTapZoomPageWidth;
    public static final int pdfMaxZoomPageWidth = R.integer.pdfMaxZoomPageWidth;
    public static final int pdfOptimalDoubleTapZoom = R.integer.pdfOptimalDoubleTapZoom;
    public static final int pdfSinglePageThumbMinPixelWidth = R.integer.pdfSinglePageThumbMinPixelWidth;
}
