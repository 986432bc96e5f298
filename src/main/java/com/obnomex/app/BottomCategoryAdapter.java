/*
 * Lists category titles in a RecyclerView and marks the row at selectedPosition as activated. A
 * tap only posts "CURRENT_ITEM_CHANGED" with the tapped position and applies the "SWIPE" how-to
 * step. The highlight moves only when setSelectedPosition is called.
 */
package com.obnomex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.feed.CategoryConfig;
import com.obnomex.events.EventPoster;
import prompts.HowToManager;

import de.inFrankenNews.news.R;

import java.util.List;

public class BottomCategoryAdapter extends RecyclerView.Adapter<BottomCategoryAdapter.CategoryViewHolder> {

    private LayoutInflater inflater;
    private List<CategoryConfig> items;
    /**
     * Starts on the first row, before any items are set.
     */
    private int selectedPosition = 0;

    public BottomCategoryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<CategoryConfig> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Rebinds both the new row and the previous row, so only one title stays activated. If the two
     * positions are equal, the same row is simply rebound twice.
     */
    public void setSelectedPosition(int position) {
        int lastPosition = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(position);
        notifyItemChanged(lastPosition);
    }

    @Override
    public int getItemCount() {
        // Zero rows until setItems supplies a list; passing null empties the list again.
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        if (items != null) {
            holder.bind(items.get(position),selectedPosition);
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_bottom_category, parent, false);
        return new CategoryViewHolder(v);
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = itemView.findViewById(R.id.bottom_category_title);
        }

        public void bind(CategoryConfig category, int selectedPosition) {
            titleView.setText(category.getTitle());
            // The row is activated when its current adapter position equals the selected position
            // passed in by onBindViewHolder.
            titleView.setActivated(selectedPosition == getAdapterPosition());
        }

        @Override
        public void onClick(View v) {
            // Only the position is posted; listeners decide what selecting a category means.
            EventPoster.post("CURRENT_ITEM_CHANGED", getAdapterPosition());

            HowToManager.applyHowToStep("SWIPE");
        }

    }
}
