/*
 * Mirrors two generated styleable attribute sets: each int[] is the set to pass to
 * obtainStyledAttributes, and each int under it is an index into the TypedArray of its own set
 * only.
 */
package app.res;

import de.inFrankenNews.news.R;

/**
 * Styleable attribute sets of the app.
 */
public final class StyleableIds {
    public static final int[] RecyclerView = R.styleable.RecyclerView;
    public static final int RecyclerView_columnWidth = R.styleable.RecyclerView_columnWidth;
    public static final int[] View = R.styleable.View;
    public static final int View_dsScaleByHeight = R.styleable.View_dsScaleByHeight;
    public static final int View_dsScaleByWidth = R.styleable.View_dsScaleByWidth;
    public static final int View_dsSourceDeviceDef = R.styleable.View_dsSourceDeviceDef;
}
