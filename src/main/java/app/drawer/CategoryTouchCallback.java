/*
 * Controls how the category list is dragged, through ItemTouchHelper. Items move only up and down,
 * and swiping is turned off. Each move swaps entries in the adapter. While an item is held its
 * background is highlighted, and when it is released the highlight is cleared and the new order is
 * saved through the adapter. Drawing is limited so the dragged row stays inside the list.
 */
package app.drawer;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class CategoryTouchCallback extends ItemTouchHelper.Callback {

	private CategoryMenuAdapter adapter;

	public CategoryTouchCallback(CategoryMenuAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		// Highlights the row only when a drag or swipe starts; the idle state, sent on release, is
		// handled by clearView.
		if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof CategoryMenuAdapter.CategoryViewHolder) {
			((CategoryMenuAdapter.CategoryViewHolder) viewHolder).onItemSelected();
		}

		super.onSelectedChanged(viewHolder, actionState);
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);

		if (viewHolder instanceof CategoryMenuAdapter.CategoryViewHolder) {
			((CategoryMenuAdapter.CategoryViewHolder) viewHolder).onItemClear();
			// Saves the order once per release rather than on every single move step.
			adapter.refreshCategories();
		}
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// The swipe flags are 0, so no row can be swiped away.
		return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
	}

	@Override
	public boolean isLongPressDragEnabled() { return true; }

	@Override
	public boolean isItemViewSwipeEnabled() { return false; }

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		// Refuses moves between rows of different view types.
		if (source.getItemViewType() != target.getItemViewType()) {
			return false;
		}

		adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());

		return false;
	}

	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		// newDy is the row's top after the drag offset, and modifiedHeight is its bottom edge.
		// With top 100, height 50 and dY 30, the row spans 130 to 180.
		float newDy = viewHolder.itemView.getTop() + dY;
		float modifiedHeight = viewHolder.itemView.getHeight() + newDy;

		// Keep the dragged item inside the visible list area
		if (newDy > 0 && modifiedHeight < recyclerView.getHeight()) {
			// The row lies fully inside the list, so it is drawn at the dragged offset.
			super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		} else if (newDy >= 0 && modifiedHeight <= recyclerView.getHeight() + 10) {
			// noop
		} else {
			// The row is above the top or well past the bottom, so it is drawn with no vertical
			// offset.
			super.onChildDraw(c, recyclerView, viewHolder, dX, 0, actionState, isCurrentlyActive);
		}
	}
}
