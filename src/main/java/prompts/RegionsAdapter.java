/*
 * Fills a RecyclerView from a JSONArray of region objects, one row per object, each showing the
 * region name and a star that displays and toggles its push subscription. Each bind wraps the
 * object in a new Feed. The star reads and writes the subscription through Feed's static methods
 * rather than through adapter state.
 */
package prompts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.model.Feed;

import de.inFrankenNews.news.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegionsAdapter extends RecyclerView.Adapter<RegionsAdapter.RegionViewHolder> {

    private LayoutInflater inflater;
    private JSONArray regions;

    public RegionsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setRegions(JSONArray regions) {
        this.regions = regions;
        // The whole list rebinds, so every star rereads its subscription.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Shows zero rows until setRegions supplies a non-null array.
        return regions == null ? 0 : regions.length();
    }

    @Override
    public void onBindViewHolder(@NonNull RegionViewHolder holder, int position) {

        if (this.regions != null) {
            holder.bind(regions.optJSONObject(position));
        }

    }

    @NonNull
    @Override
    public RegionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_regions_selection, parent, false);
        return new RegionViewHolder(view);
    }

    public static class RegionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView starView;
        private TextView nameView;

        private Feed channel;

        public RegionViewHolder(@NonNull View itemView) {
            super(itemView);
            starView = itemView.findViewById(R.id.category_star);
            starView.setOnClickListener(this);
            nameView = itemView.findViewById(R.id.category_name);
        }

        public void bind(JSONObject channelObject) {
            channel = new Feed(channelObject);

            nameView.setText(channel.getTitle());

            boolean isSubscribed = Feed.isSubscribedByUser(channel.getPushChannelId());
            starView.setActivated(isSubscribed);
        }

        @Override
        public void onClick(View view) {
            if (view == starView) {
                // The toggle inverts the stored subscription, not the star's current look, and the
                // star is then set to the value that was written.
                boolean x = !Feed.isSubscribedByUser(channel.getPushChannelId());
                Feed.setSubscribed(channel.getPushChannelId() , x, true);

                starView.setActivated(x);
            }

        }
    }
}
