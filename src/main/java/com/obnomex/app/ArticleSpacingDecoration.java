package com.obnomex.app;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.inFrankenNews.news.R;

/**
 * Spacing around the cards of a feed list. Type 1 is the single column of large articles (its side
 * margins come from the guidelines of the layout); type 0 is the grid, where cards also get half
 * the spacing on each side, so neighbours in a row are one spacing apart.
 */
public class ArticleSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int type;

    public ArticleSpacingDecoration(Context context, boolean smartphoneUi, int type) {
        this.type = type;
        this.spacing = context.getResources().getDimensionPixelSize(smartphoneUi
                ? R.dimen.article_spacing_phone : R.dimen.article_spacing_tablet);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        boolean firstRow = position == 0;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) parent.getLayoutManager();
            firstRow = grid.getSpanSizeLookup().getSpanGroupIndex(position, grid.getSpanCount()) == 0;
            if (type == 0 && grid.getSpanCount() > 1) {
                outRect.left = spacing / 2;
                outRect.right = spacing / 2;
            }
        }
        outRect.top = firstRow ? spacing : 0;
        outRect.bottom = spacing;
    }
}
