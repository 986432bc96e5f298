/*
 * First onboarding step: lists the regional channels for the user to star, then on Next rewrites
 * the push subscriptions and shows PushesSelectionFragment. Regions come from the category with
 * key regional. They are loaded in onResume if the app is already initialized, or otherwise on
 * evAppInitDone, and evPushchannelsUpdate refreshes the stars.
 */
package prompts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.CategoryConfig;

import com.obnomex.app.InfApp;
import com.obnomex.app.MainActivity;
import com.obnomex.app.model.Feed;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;

import de.inFrankenNews.news.R;

public class RegionsSelectionFragment extends BaseFragment implements EventListener, View.OnClickListener {

    private RecyclerView mRecyclerView;
    private RegionsAdapter mAdapter;
    private TextView mNextButton;
    /**
     * Set once the non-regional channels have been unsubscribed, so repeated Next clicks on the
     * same fragment instance do that only once.
     */
    private boolean mUnsubscribed;

    @Override
    public void onClick(View view) {
        if (view == mNextButton) {
            // Subscriptions are rewritten before moving on, and the next step is shown only when
            // the host is a MainActivity.
            subscribeToAllChannels();

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showOnBoardingFragment(new PushesSelectionFragment());
            }
        }
    }

    /**
     * Applies the region choice. With two of five regions starred, change becomes true and the
     * other three are written as unsubscribed; with none starred, all five are subscribed. A sync
     * is requested after each stage, and the selected feed URLs are updated last.
     */
    private void subscribeToAllChannels() {
        if (InfApp.getInstance().getNewsCategories() == null) {
            return;
        }

        CategoryConfig mCategory = InfApp.getInstance().getNewsCategories().findCategoryByKey("regional");
        if (mCategory == null) return;
        boolean change = false;

        unsubscribeAllForUserOnlySelected();

        // Any starred region sets change; each unstarred region is written as unsubscribed
        // explicitly.
        for (String mChannel : mCategory.getPushChannelIds()) {
            if (Feed.isSubscribedByUser(mChannel)) {
                change = true;
            } else {
                Feed.setSubscribed(mChannel, false, true);
            }
        }
        InfApp.getInstance().getPushPolicy().requestSync();


        // Without any region chosen by the user, subscribe to all regional channels
        if (!change) {
            for (String mChannel : mCategory.getPushChannelIds()) {
                Feed.setSubscribed(mChannel, true, true);
            }
        }
        InfApp.getInstance().getPushPolicy().requestSync();
        Feed.updateSelectedFeedUrls();
    }

    /**
     * Unsubscribes every channel outside the regional category, but only when the push policy
     * already has a non-empty current channel list and the categories are loaded.
     */
    private void unsubscribeAllForUserOnlySelected() {
        if (InfApp.getInstance().getPushPolicy().getCurrChannelList().size() == 0) {
            return;
        }

        if (InfApp.getInstance().getNewsCategories() == null) return;

        if (!mUnsubscribed) {
            for (CategoryConfig category : InfApp.getInstance().getNewsCategories().getCategories()) {
                if (category.getCategoryKey().equals("regional")) {
                    continue;
                }
                for (String pushChannelID : category.getPushChannelIds()) {
                    Feed.setSubscribed(pushChannelID, false, true);
                }
            }
            InfApp.getInstance().getPushPolicy().requestSync();
            mUnsubscribed = true;

        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_regions_selection, container, false);

        mNextButton = view.findViewById(R.id.on_boarding_next_button);
        mNextButton.setOnClickListener(this);

        mRecyclerView = view.findViewById(R.id.regions_selection_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new RegionsAdapter(getActivity());
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        EventPoster.register("evAppInitDone", this);
        EventPoster.register("evPushchannelsUpdate", this);
        EventPoster.post("DRAWER_MODE_CHANGED", 1);

        // Regions load here only if initialization has already finished; otherwise evAppInitDone
        // fills them.
        if (App.getInstance().getInitState() != null && InfApp.getInstance().getNewsCategories() != null) {
            CategoryConfig mCategory = InfApp.getInstance().getNewsCategories().findCategoryByKey("regional");
            if (mCategory != null) {
                mAdapter.setRegions(mCategory.getFeedsOrNull());
            }
        }
    }

    @Override
    public boolean uiEvent(String key, Object msg) {

        if(!canHandleUIEvent())
            return false;

        boolean handled = false;

        if (key.equals("evAppInitDone")) {
            CategoryConfig mCategory = InfApp.getInstance().getNewsCategories() == null ? null
                    : InfApp.getInstance().getNewsCategories().findCategoryByKey("regional");
            if (mCategory != null) {
                mAdapter.setRegions(mCategory.getFeedsOrNull());
            }
            handled = true;
        }

        else if (key.equals("evPushchannelsUpdate")) {
            // Rebinds every row so each star rereads the subscription state.
            mAdapter.notifyDataSetChanged();
            handled = true;
        }

        return handled;
    }
}
