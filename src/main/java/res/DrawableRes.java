/*
 * Re-exports drawable ids of the generated R class as constants: the freehand and rectangle cut
 * buttons, the cut rectangle's corner, a close button and the two media dots.
 */
package res;

import de.inFrankenNews.news.R;

/**
 * Drawables of the app.
 */
public final class DrawableRes {
    /**
     * Each value is the R id itself, so it changes with every resource build.
     */
    public static final int btn_pdf_freecut_rr = R.drawable.btn_pdf_freecut_rr;
    public static final int btn_pdf_rectcut_rr = R.drawable.btn_pdf_rectcut_rr;
    public static final int close_x_btn = R.drawable.close_x_btn;
    public static final int pdf_cut_rect_corner = R.drawable.pdf_cut_rect_corner;
    public static final int pdf_media_dot_e = R.drawable.pdf_media_dot_e;
    public static final int pdf_media_dot_p = R.drawable.pdf_media_dot_p;
}
