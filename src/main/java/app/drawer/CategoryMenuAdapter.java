/*
 * Binds the drawer's category list to a RecyclerView, one name row per category. Rows can be
 * dragged to reorder them, and refreshCategories pushes the reordered list back to the app's
 * category store. A touch-down on any row except the first asks the drag listener to start a drag.
 * Tapping a name either opens a submenu fragment for that category or selects the category's page
 * and closes the drawer, with both paths sent as events.
 */
package app.drawer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.CategoryConfig;
import prompts.HowToManager;

import com.obnomex.app.InfApp;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import de.inFrankenNews.news.R;

import java.util.Collections;
import java.util.List;

public class CategoryMenuAdapter extends RecyclerView.Adapter<CategoryMenuAdapter.CategoryViewHolder> {

	/**
	 * Null until setItems is called; until then the list shows no rows and binding does nothing.
	 */
	private List<CategoryConfig> items;
	private OnStartDragListener dragListener;
    private LayoutInflater inflater;

	public CategoryMenuAdapter(Context context, OnStartDragListener dragListener) {
		this.dragListener = dragListener;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Hands over this adapter's own list, which moveItem has already reordered, so the store sees
	 * the order left by the last drag.
	 */
	public void refreshCategories() {
		if (InfApp.getInstance().getNewsCategories() != null) {
			InfApp.getInstance().getNewsCategories().setCategories(items);
		}
	}

	@Override
	public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new CategoryViewHolder(inflater.inflate(R.layout.item_menu_category, parent, false));
	}

	/**
	 * Swaps only the two positions, which matches a drag that moves one slot at a time: dragging
	 * position 2 onto 3 gives the order 0, 1, 3, 2.
	 */
	public void moveItem(int fromPos, int toPos) {
		Collections.swap(items, fromPos, toPos);
		notifyItemMoved(fromPos, toPos);
	}

	public void setItems(List<CategoryConfig> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public void onBindViewHolder(final CategoryViewHolder holder, int position) {
		if (items != null) {
			holder.bind(items.get(position));

			if (dragListener != null) {
				holder.itemView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
                        // Starts a drag as soon as a finger touches down, without waiting for a
                        // long press, for every row except position 0. Returning false lets the
                        // touch go on to the click handling.
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && holder.getAdapterPosition() != 0) {
							dragListener.onStartDrag(holder);
						}

						return false;
					}
				});
			}
		}
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so an item's id changes whenever it moves.
		return position;
	}

    public static class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private TextView nameView;

		private CategoryConfig category;

		public CategoryViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.category_name);
			nameView.setOnClickListener(this);
		}

		public void onItemClear() {
			itemView.setBackgroundColor(Color.TRANSPARENT);
		}

		public void onItemSelected() {
			itemView.setBackgroundColor(ContextCompat.getColor(App.getInstance(), R.color.grey_6));
		}


		public void bind(CategoryConfig category) {
			this.category = category;
			// Shows a right arrow only for categories that open a submenu; a resource id of 0
			// leaves that side without a drawable.
			nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, category.isDisplayFeedsInMenu() ? R.drawable.ic_arrow_right : 0, 0);
			nameView.setText(category.getTitle());
		}

		@Override
		public void onClick(View v) {
			if (category.isDisplayFeedsInMenu()) {
				SubmenuFragment fragment = new SubmenuFragment();

				Bundle bundle = new Bundle();
				bundle.putString("NEWS_CATEGORY_ID", category.getId());
				fragment.setArguments(bundle);

				// The last array element is a tag made of the class name and the category title,
				// for example "SubmenuFragment" followed by "Sport".
				EventPoster.post("FRAGMENT_IN_DRAWER_CHANGED", new Object[]{fragment, true, true, SubmenuFragment.class.getSimpleName() + category.getTitle()});
			}
			else {
				HowToManager.applyHowToStep("SWIPE");
				// Sends the row's current adapter position, which after a drag matches the
				// reordered list.
				EventPoster.post("CURRENT_ITEM_CHANGED", getAdapterPosition());
				EventPoster.post("CLOSE_DRAWER", this);
			}
		}
	}
}
