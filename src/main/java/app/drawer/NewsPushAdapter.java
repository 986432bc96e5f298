/*
 * Binds a list of push channel settings to rows with a title, an optional description and a
 * switch. Clicking a row toggles its switch: ordinary channels store the result on the item, while
 * the channel whose title is "l3idpso1" is backed by a PushMessageManager switch state shared
 * across the adapter. That state is fetched when that row is first bound and written back through
 * saveState; the view holder is the listener that rebinds when a request finishes, and the adapter
 * is the load callback. When notifications are disabled in the app config, each switch shows off
 * and disabled, and a click opens the push permission dialog.
 */
package app.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.life.PushMessageManager;
import com.obnomex.uilib.PushPermissionDialog;

import app.feed.ChannelSettings;
import app.push.SwitchesLoadCallback;

import de.inFrankenNews.news.R;

import java.util.List;

public class NewsPushAdapter extends RecyclerView.Adapter<NewsPushAdapter.NewsPushViewHolder> implements SwitchesLoadCallback {
    private List<ChannelSettings> items;
    private LayoutInflater inflater;
    /**
     * Held by the adapter, so one fetch serves every row bound to the special channel; null means
     * not fetched yet.
     */
    private PushMessageManager.SwitchState switchState;
    private boolean stateLoaded = true;
    private FragmentManager fragmentManager;
    
    public NewsPushAdapter(Context context, FragmentManager fragmentManager) {
        this.inflater = LayoutInflater.from(context);
        this.fragmentManager = fragmentManager;
    }
    
    @Override
    public void onBindViewHolder(NewsPushViewHolder holder, final int position) {
        if (items != null)
            holder.bind(items.get(position));
    }
    
    @Override
    public NewsPushViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_news_push, parent, false);
        return new NewsPushViewHolder(view);
    }

    public void setItems(List<ChannelSettings> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onSwitchesLoaded() {
        this.stateLoaded = true;
    }

    @Override
    public void onSwitchesFailed() {
        this.stateLoaded = true;
    }

    public class NewsPushViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PushMessageManager.SwitchStateListener {
        private SwitchCompat pushSwitch;
        private ChannelSettings item;
        private TextView titleView;
        private TextView descriptionView;
        
        public NewsPushViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            pushSwitch = itemView.findViewById(R.id.news_push_switch);
            titleView = itemView.findViewById(R.id.push_title);
            descriptionView = itemView.findViewById(R.id.push_description);
        }

        @Override
        public void onRequestFinished(PushMessageManager.SwitchState currentState) {
            NewsPushAdapter.this.switchState = currentState;
            this.bind(item);
        }

        public void bind(ChannelSettings item) {
            this.item = item;

            titleView.setText(this.item.getName());
            // The description line shows the item's id and is hidden when the id is null.
            if(this.item.getId() != null) {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(this.item.getId());
            } else {
                descriptionView.setVisibility(View.GONE);
            }

            // Returning here skips the channel-specific handling, so no fetch starts while
            // notifications are off.
            if(!App.getInstance().getNotificationConfig().isNotificationEnabled()) {
                pushSwitch.setEnabled(false);
                pushSwitch.setChecked(false);
                return;
            }
            else {
                pushSwitch.setEnabled(true);
            }

            if(this.item.getTitle().equals("l3idpso1")) {
                pushSwitch.setEnabled(switchState == null || stateLoaded);

                // Until the fetch returns, the switch shows checked and disabled as a placeholder;
                // onRequestFinished then rebinds this row.
                if(switchState == null) {
                    PushMessageManager.get().getSwitchesState(this, NewsPushAdapter.this);
                    pushSwitch.setEnabled(false);
                    pushSwitch.setChecked(true);
                }
                else {
                    pushSwitch.setEnabled(true);
                    // Only the ON state shows as checked.
                    pushSwitch.setChecked(switchState.getState_INAPP() == PushMessageManager.SwitchState.ON);
                }
            }
            else {  //Normal handling
                pushSwitch.setChecked(this.item.isPushEnabled());
            }
        }

    
        @Override
        public void onClick(View v) {
            if(!App.getInstance().getNotificationConfig().isNotificationEnabled()) {
                PushPermissionDialog.show(fragmentManager);
                return;
            }

            // Until its state has loaded, the special channel falls through to the ordinary branch
            // and only updates the item.
            if(switchState != null && item.getTitle().equals("l3idpso1")) {
                pushSwitch.setChecked(!pushSwitch.isChecked());
                // The new checked value is written into the shared state and saved; completion
                // comes back through onRequestFinished, which rebinds with the returned state.
                switchState.setState_INAPP(pushSwitch.isChecked()).saveState(this, NewsPushAdapter.this);
            }
            else {  //Normal handling
                pushSwitch.setChecked(!pushSwitch.isChecked());
                item.setSubscribed(pushSwitch.isChecked());
            }
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

}
