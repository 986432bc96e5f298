/*
 * Exposes R boolean resource ids as constants; these are ids, and the flag itself is read with
 * Resources.getBoolean.
 */
package app.res;

import de.inFrankenNews.news.R;

/**
 * Boolean resources of the app.
 */
public final class BoolRes {
    public static final int isSmartphoneUi = R.bool.isSmartphoneUi;
    public static final int pdfOverlayToggleEnabled = R.bool.pdfOverlayToggleEnabled;
    public static final int pdfPortraitFitPageWidthOnly = R.bool.pdfPortraitFitPageWidthOnly;
}
