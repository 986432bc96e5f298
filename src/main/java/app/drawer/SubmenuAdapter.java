/*
 * Shows the feeds of one news category, given as a JSONArray, with a star on each row. The star
 * toggles the user's subscription to that feed's push channel. Tapping a feed name posts events
 * that select the feed within its category, switch to the category's tab and close the drawer. The
 * category id is fixed at construction and handed to every holder.
 */
package app.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.InfApp;
import com.obnomex.app.model.Feed;
import com.obnomex.events.EventPoster;

import de.inFrankenNews.news.R;

import org.json.JSONArray;
import org.json.JSONObject;

import prompts.HowToManager;

public class SubmenuAdapter extends RecyclerView.Adapter<SubmenuAdapter.SubmenuViewHolder> {

    private LayoutInflater inflater;
    private JSONArray items;
    /**
     * Category the listed feeds belong to; sent with SET_FEED and used to look up the tab index.
     */
    private String categoryId;

    public SubmenuAdapter(Context context, String categoryId) {
        this.categoryId = categoryId;
        inflater = LayoutInflater.from(context);
    }

    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero while no array has been set; otherwise the array's length.
        return items == null ? 0 : items.length();
    }

    @Override
    public void onBindViewHolder(SubmenuViewHolder holder, int position) {
        if (items != null) {
            holder.bind(items.optJSONObject(position));
        }
    }

    @Override
    public SubmenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_submenu_category, parent, false);
        return new SubmenuViewHolder(v, this.categoryId);
    }

    @Override
    public long getItemId(int position) {
        // The row id is its position, so ids carry no identity from one setItems call to the next.
        return position;
    }

    public static class SubmenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView categoryNameView;
        private ImageView starView;
        /**
         * Wrapped from the row's JSON on each bind; onClick reads its id and push channel from it.
         */
        private Feed item;
        private String categoryId;

        public SubmenuViewHolder(View itemView, String categoryId) {
            super(itemView);

            this.categoryId = categoryId;

            categoryNameView = itemView.findViewById(R.id.category_name);
            categoryNameView.setOnClickListener(this);

            starView = itemView.findViewById(R.id.category_star);
            starView.setOnClickListener(this);
        }

        public void bind(JSONObject item) {
            this.item = new Feed(item);
            categoryNameView.setText(this.item.getTitle());
            // The star state is read from the current subscription when the row is bound.
            boolean bActive = Feed.isSubscribedByUser(this.item.getPushChannelId());
            starView.setActivated(bActive);
        }

        @Override
        public void onClick(View view) {
            if (view == starView) {
                // The current state is read again and flipped, not taken from the star, so the
                // toggle follows the stored value even if it changed since bind.
                boolean bActive = !Feed.isSubscribedByUser(item.getPushChannelId());
                Feed.setSubscribed(item.getPushChannelId(), bActive, false);
                starView.setActivated(bActive);
            } else if (view == categoryNameView) {
                // The SWIPE step is applied to HowToManager before the navigation events are
                // posted.
                HowToManager.applyHowToStep("SWIPE");
                EventPoster.post("SET_FEED", new Object[]{categoryId, item.getId()});
                // The tab index comes from InfApp.tabIdMap keyed by this row's category id.
                EventPoster.post("CURRENT_ITEM_CHANGED", InfApp.tabIdMap.get(categoryId));
                EventPoster.post("CLOSE_DRAWER", this);
            }
        }

    }

}
