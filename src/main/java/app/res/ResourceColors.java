package app.res;

import de.inFrankenNews.news.R;

/**
 * Colours of the app.
 */
public final class ResourceColors {
    public static final int pdf_page_thumb_curr_mark = R.color.pdf_page_thumb_curr_mark;
}
