/*
 * Exposes R dimension resource ids as int constants; each is an id, not a size, and is turned into
 * pixels through Resources.getDimensionPixelSize or getDimension.
 */
package app.res;

import de.inFrankenNews.news.R;

/**
 * Dimensions of the app.
 */
public final class DimenRes {
    /**
     * Each field refers to the R.dimen entry of the same name, so renaming a dimension resource
     * breaks compilation here.
     */
    public static final int pdfGalleryCloseBtnMargin = R.dimen.pdfGalleryCloseBtnMargin;
    public static final int pdfGalleryLandscapeVerticalMarginBottom = R.dimen.pdfGalleryLandscapeVerticalMarginBottom;
    public static final int pdfGalleryLandscapeVerticalMarginTop = R.dimen.pdfGalleryLandscapeVerticalMarginTop;
    public static final int pdfOverlayCutModeCancelRectWidth = R.dimen.pdfOverlayCutModeCancelRectWidth;
    public static final int pdfOverlayCutModeRectCornerWidth = R.dimen.pdfOverlayCutModeRectCornerWidth;
    public static final int pdfPageDoubleThumbWidth = R.dimen.pdfPageDoubleThumbWidth;
    public static final int pdfPageThumbHeight = R.dimen.pdfPageThumbHeight;
    public static final int pdfPageThumbWidth = R.dimen.pdfPageThumbWidth;
}
