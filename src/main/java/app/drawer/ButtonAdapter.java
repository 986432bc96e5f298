/*
 * Lists FeedLink entries as tappable buttons in a RecyclerView. setItems swaps in a new list and
 * redraws every row. Each row's holder keeps the entry it last showed. A tap opens that entry's
 * URL as an ArticleFragment in the full-screen container, after drawer events are posted.
 */
package app.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.ArticleFragment;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import app.feed.FeedLink;

import de.inFrankenNews.news.R;

import java.util.List;

public class ButtonAdapter extends RecyclerView.Adapter<ButtonAdapter.ButtonViewHolder> {

    private LayoutInflater inflater;
    /**
     * Null until setItems is first called, and while null the adapter reports zero rows.
     */
    private List<FeedLink> items;

    public ButtonAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<FeedLink> items){
        this.items = items;
        // The whole list is replaced, so every row is redrawn instead of tracking single inserts
        // or changes.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(ButtonViewHolder holder, int position) {
        if(items != null){
            holder.bind(items.get(position));
        }
    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View v = inflater.inflate(R.layout.item_button, parent, false);
        return new ButtonViewHolder(v);
    }

    public static class ButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textView;
        /**
         * Written by bind and read by onClick; a recycled holder gets a new item on each bind, so
         * a tap always uses the row currently shown.
         */
        private FeedLink item;

        public ButtonViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            textView = itemView.findViewById(R.id.button_text);
        }

        public void bind(FeedLink item) {
            this.item = item;
            textView.setText(item.getTitle());
        }

        @Override
        public void onClick(View v) {
            Fragment fragment = ArticleFragment.newInstance(item.getUrl(), false, false);
            // Drawer events are posted before the transaction, so the drawer is closed and its
            // mode changed as the article appears.
            EventPoster.post("CLOSE_DRAWER", this);
            EventPoster.post("DRAWER_MODE_CHANGED", 1);
            // The article replaces whatever the full-screen container holds, and the back stack
            // entry lets Back return to the previous screen.
            App.getInstance().getCurrentActivity().getSupportFragmentManager().beginTransaction().replace(R.id.full_screen_container, fragment).addToBackStack(null).commit();
        }
    }

}
