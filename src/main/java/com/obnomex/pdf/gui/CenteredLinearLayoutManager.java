/*
 * Changes smooth scrolling so the target item ends up centred in the RecyclerView instead of just
 * brought into view. A private scroller computes the distance that moves the item's midpoint onto
 * the visible box's midpoint. Predictive item animations are disabled.
 */
package com.obnomex.pdf.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/** Layout manager that will smooth-scroll the target item to the centre */
public class CenteredLinearLayoutManager extends LinearLayoutManager {

	public CenteredLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView,RecyclerView.State state, int position) {
		RecyclerView.SmoothScroller smoothScroller = new CenteredScroller(recyclerView.getContext());
		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		return false;
	}

	private static class CenteredScroller extends LinearSmoothScroller {

		CenteredScroller(Context context) {
			super(context);
		}

		@Override
		public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
				int snapPreference) {
			// For a box of 0..1000 (centre 500) and a view at 1200..1400 (centre 1300) this
			// returns -800; snapPreference is ignored.
			return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2);
		}
	}

}
