package res;

import de.inFrankenNews.news.R;

/**
 * Drawables of the app.
 */
public final class DrawableIds {
    public static final int debug_separator_line = R.drawable.debug_separator_line;
}
