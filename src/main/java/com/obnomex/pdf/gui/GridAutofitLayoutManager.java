/*
 * Grid layout manager whose span count fits as many fixed-width columns as the space allows. The
 * column width comes from the RecyclerView_columnWidth style attribute or setColumnWidth. Spans
 * start at 1 and are recomputed in onLayoutChildren once the width and height are known. They are
 * recomputed again whenever the column width or the size changes.
 */
package com.obnomex.pdf.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.StyleableIds;

public class GridAutofitLayoutManager extends GridLayoutManager {

	/**
	 * 0 means unset; while it stays 0 no recalculation happens and the span count remains 1.
	 */
	private int columnWidth = 0;
	private boolean needsColumnRecalc = true;
	private int lastWidth = 0;
	private int lastHeight = 0;

	public GridAutofitLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs,defStyleAttr, defStyleRes);
		// The returned properties are not used.
		RecyclerView.LayoutManager.getProperties(context, attrs, defStyleAttr, defStyleRes);
		
		setSpanCount(1);
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.RecyclerView, defStyleAttr, defStyleRes);
		setColumnWidth(a.getDimensionPixelSize(StyleableIds.RecyclerView_columnWidth, 0));
		a.recycle();
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		int width = getWidth();
		int height = getHeight();

		// Computed once per column width and size, and only after the sizes are known; setColumnWidth
		// or a size change re-arms it.
		if ((needsColumnRecalc || width != lastWidth || height != lastHeight)
				&& columnWidth > 0 && width > 0 && height > 0) {
			int totalSpace;
			if (getOrientation() == VERTICAL) {
				totalSpace = width - getPaddingRight() - getPaddingLeft();
			} else {
				totalSpace = height - getPaddingTop() - getPaddingBottom();
			}

			// With width 1080, 16 px padding on each side and columnWidth 300, 1048/300 gives 3
			// spans; space narrower than one column still gives 1.
			int spanCount = Math.max(1, totalSpace / columnWidth);
			setSpanCount(spanCount);
			needsColumnRecalc = false;
			lastWidth = width;
			lastHeight = height;
		}

		super.onLayoutChildren(recycler, state);
	}

	public void setColumnWidth(int newColumnWidth) {
		// Zero, negative or unchanged widths leave the pending recalculation untouched.
		if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
			columnWidth = newColumnWidth;
			needsColumnRecalc = true;
		}
	}
}
