/*
 * Shows one news category's feed in a swipe-to-refresh grid, choosing the category from its
 * "NEWS_CATEGORY_ID" argument. initCategory does the central work: it builds the layout manager
 * once and reads the data source of the current or default feed from the app's init state. It then
 * hands the feed to the adapter, tracks the screen, inserts ads, and asks the server for fresh
 * data when the status or age of the source calls for it. It runs on resume once init state
 * exists, and again on events for init done, feed switches and data source loads. The refresh
 * spinner is driven by onRefresh and by those events. mCurrentFeedId holds another feed chosen
 * within the category and is reset to the default when the page is hidden.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ads.AdTagSetup;
import tracking.CategoryTracker;
import tracking.IvwTracker;
import tracking.ScreenTracker;
import tracking.Tracking;
import app.feed.CategoryConfig;
import com.obnomex.app.model.CategoryList;
import com.obnomex.app.model.Feed;
import com.obnomex.app.policy.P4pInitPolicy;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;
import com.obnomex.p4p.core.P4PDataSource;

import de.inFrankenNews.news.R;

public class FeedFragment extends BaseFragment implements EventListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * True when the data came only from cache or a load failed, so a server fetch is still worth
     * trying. LOADED_SERVER and any other status return false.
     */
    public static boolean shouldLoadFromServer(P4PDataSource.LoadStatus status) {
        return status == P4PDataSource.LoadStatus.LOADED_CACHE
                || status == P4PDataSource.LoadStatus.FAILED_CACHE
                || status == P4PDataSource.LoadStatus.FAILED_SERVER;
    }


    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    protected static final String K_LAYOUT_MANAGER_STATE = "LAYOUT_MANAGER_STATE";
    protected static final String K_CURRENT_FEED_ID = "CURRENT_FEED_ID";
    protected static final String K_ORIENTATION_CHANGED = "ORIENTATION_CHANGED";
    protected static final String K_LAST_TRACKED_CODE = "LAST_TRACKED_CODE";
    protected RecyclerView mRecyclerView;
    protected GridLayoutManager mLayoutManager;
    protected ArticleFeedAdapter mAdapter;
    /**
     * Layout state captured on stop or restored from the bundle; initCategory applies it to a
     * newly built layout manager.
     */
    protected Parcelable mLayoutManagerState;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected String mCategoryId;
    /**
     * Null means the category's default feed is shown.
     */
    protected String mCurrentFeedId;
    protected RecyclerView.ItemDecoration mItemDecoration;
    protected Guideline mLeftGuideLine;
    protected Guideline mRightGuideLine;
    /**
     * Set from saved state. The next setUserVisibleHint call clears it and skips that call's
     * hide-and-reset logic once.
     */
    protected boolean mOrientationChanged;
    protected Feed mFeed;
    protected CategoryConfig mCategory;
    /**
     * Ivw code of the last tracked feed, so trackScreen does not track the same code twice in a
     * row while the page is visible.
     */
    protected String mLastTrackedCode;

    /**
     * Casts the app's init policy, so the policy must be a P4pInitPolicy. While fast init is on,
     * reload requests and server loads are skipped.
     */
    private boolean isFastInit() {
        return ((P4pInitPolicy) App.getInstance().getInitPolicy()).isFastInit();
    }

    /**
     * Unlike shouldLoadFromServer, this leaves out LOADED_CACHE: only the two failure statuses
     * stop the spinner.
     */
    private boolean shouldReload(P4PDataSource.LoadStatus status) {
        return status.equals(P4PDataSource.LoadStatus.FAILED_SERVER)
                || status.equals(P4PDataSource.LoadStatus.FAILED_CACHE);
    }

    /**
     * Needs the views from onCreateView, and does nothing when the id matches no category.
     */
    public void initCategory() {
        mCategory = InfApp.getInstance().getNewsCategories().findCategoryById(mCategoryId);
        if (mCategory != null) {
            // The layout manager is built only once per view; later calls reuse it.
            if (mRecyclerView.getLayoutManager() == null) {
                int spanCount = 1;
                // Navigable categories on non-smartphone UIs use the span count from resources;
                // everything else gets one column.
                if (!isSmartphoneUi() && mCategory.isNavigable()) {
                    spanCount = getResources().getInteger(R.integer.feed_span_count);
                }
                mLayoutManager = new GridLayoutManager(getActivity(), spanCount);
                mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int result = 1;
                        // On a non-smartphone navigable category, a position the adapter reports
                        // content for spans 2 columns; every other position spans 1.
                        if (!isSmartphoneUi() && mCategory.isNavigable() && mAdapter.hasContentAt(position)) {
                            result = 2;
                        }
                        return result;
                    }
                });
                if (mLayoutManagerState != null) {
                    // The restore is posted to the current thread's looper 100 ms later, so it
                    // runs after the manager is attached below.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLayoutManager.onRestoreInstanceState(mLayoutManagerState);
                        }
                    }, 100);
                }
                mRecyclerView.setLayoutManager(mLayoutManager);
            }
            // Non-navigable categories narrow the content between two guidelines. Their
            // percentages are string resources parsed as floats, so a non-numeric value would
            // throw NumberFormatException.
            if (!mCategory.isNavigable()) {
                mLeftGuideLine.setGuidelinePercent(
                        Float.valueOf(getResources()
                                .getString(R.string.big_article_percentage_start)));
                mRightGuideLine.setGuidelinePercent(
                        Float.valueOf(getResources()
                                .getString(R.string.big_article_percentage_end)));
            }
            // Uses the switched feed if one was chosen, otherwise the category default.
            P4PDataSource feedDataSource = App.getInstance().getInitState().getEntry(mCurrentFeedId == null ?
                    mCategory.getDefaultFeedId() : mCurrentFeedId);
            if (feedDataSource != null) {
                mFeed = (Feed) feedDataSource.getData();

                trackScreen(mFeed);

                // updated is the adapter's report of whether the shown content changed.
                boolean updated = mAdapter.updateFeed(mFeed, mCategory);

                // Ads are inserted once, and only while the page is visible; pages that are not
                // visible get them later through initAdverts.
                if (getUserVisibleHint() && !mAdapter.hasAdsInserted()) {
                    mAdapter.insertAds(mCategory, isSmartphoneUi());
                }

                // A changed feed updates the activity title and jumps to the top. Otherwise,
                // including an update with no activity, a reload-time request is posted unless
                // fast init is on.
                if (updated && getActivity() != null) {
                    ((MainActivity) getActivity()).setFeedName(mCategoryId, mFeed.getTitle());
                    mRecyclerView.scrollToPosition(0);
                } else if (!isFastInit()) {
                    EventPoster.post("RELOAD_TIME_FROM_PUB", null);
                }
                // The spacing decoration is added only once, with argument 1 for non-navigable
                // categories and 0 for navigable ones.
                if (mRecyclerView.getItemDecorationCount() == 0) {
                    if (!mCategory.isNavigable()) {
                        mItemDecoration = new ArticleSpacingDecoration(getActivity(), isSmartphoneUi(), 1);
                    } else {
                        mItemDecoration = new ArticleSpacingDecoration(getActivity(), isSmartphoneUi(), 0);
                    }
                    mRecyclerView.addItemDecoration(mItemDecoration);
                }
                // A server load starts when the key is not a category key, the status or freshness
                // calls for it, and fast init is off. It passes a copy of the current feed, or a
                // feed built from the category config if there is none. Otherwise, a server-loaded
                // source with no content refresh running stops the spinner.
                if (!CategoryList.hasCategoryKey(feedDataSource.getKey())
                        && (shouldLoadFromServer(feedDataSource.getStatus()) || !feedDataSource.isUpToDate())
                        && !isFastInit()) {
                    feedDataSource.loadFromServer(mFeed != null ?
                            new Feed(mFeed.getJson(), mFeed.getArticles()) :
                            new Feed(mCategory.getFeedById(feedDataSource.getKey())), true);
                } else if (feedDataSource.getStatus() == P4PDataSource.LoadStatus.LOADED_SERVER
                        && !App.getInstance().getInitPolicy().isContentRefreshInProgress()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Inserts ads once, for when the page becomes the selected one.
     */
    private void initAdverts() {
        if (mCategory != null && mAdapter != null && !mAdapter.hasAdsInserted()) {
            mAdapter.insertAds(mCategory, isSmartphoneUi());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCategoryId = getArguments().getString("NEWS_CATEGORY_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_feed, container, false);

        mLeftGuideLine = view.findViewById(R.id.left_guideline);
        mRightGuideLine = view.findViewById(R.id.right_guideline);

        mSwipeRefreshLayout = view.findViewById(R.id.feed_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.brandPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mRecyclerView = view.findViewById(R.id.feed_recycler_view);
        mAdapter = new ArticleFeedAdapter(getActivity(), this);
        mRecyclerView.setAdapter(mAdapter);

        // Restores what onSaveInstanceState wrote. On smartphones nothing was written, so these
        // fields keep their defaults.
        if (savedInstanceState != null) {
            mLayoutManagerState = savedInstanceState.getParcelable(K_LAYOUT_MANAGER_STATE);
            mCurrentFeedId = savedInstanceState.getString(K_CURRENT_FEED_ID);
            mOrientationChanged = savedInstanceState.getBoolean(K_ORIENTATION_CHANGED);
            mLastTrackedCode = savedInstanceState.getString(K_LAST_TRACKED_CODE);
        }

        return view;
    }

    @Override
    public void onRefresh() {
        // Does nothing until both a feed and a category are loaded.
        if (mFeed != null && mCategory != null) {
            mSwipeRefreshLayout.setRefreshing(true);
            boolean result;
            // Non-default feeds reload through their own data source, while the default feed is
            // refreshed by the init policy.
            if (!mFeed.getId().equals(mCategory.getDefaultFeedId())) {
                result = App.getInstance().getInitState()
                        .getEntry(mFeed.getId())
                        .loadFromServer(new Feed(mFeed.getJson(), mFeed.getArticles()), true);
            } else {
                result = ((P4pInitPolicy) App.getInstance().getInitPolicy()).refreshFeed(mFeed);
            }

            // The spinner keeps spinning only if the call returned true; false also shows the
            // feed_not_refreshed toast.
            mSwipeRefreshLayout.setRefreshing(result);
            if (!result) {
                App.getInstance().getStatsPolicy().showToastResource(R.string.feed_not_refreshed);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for every event uiEvent handles. initCategory runs at once only when init
        // state already exists; otherwise evAppInitDone triggers it.
        EventPoster.register("evAppInitDone", this);
        EventPoster.register("evP4PDataSourceLoaded", this);
        EventPoster.register("evContentRefreshInProgress", this);
        EventPoster.register("SET_FEED", this);
        EventPoster.register("SELECTED_POSITION_CHANGED", this);
        EventPoster.register("evContentRefreshFailed", this);
        if (App.getInstance().getInitState() != null) {
            initCategory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only on non-smartphone UIs. The orientation flag is always written as
        // true, so the recreated fragment skips its next visibility reset.
        if (mLayoutManager != null && !isSmartphoneUi()) {
            outState.putParcelable(K_LAYOUT_MANAGER_STATE, mLayoutManager.onSaveInstanceState());
            outState.putString(K_CURRENT_FEED_ID, mCurrentFeedId);
            outState.putBoolean(K_ORIENTATION_CHANGED, true);
            outState.putString(K_LAST_TRACKED_CODE, mLastTrackedCode);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mLayoutManager != null) {
            // Keeps the scroll state in memory for the next time initCategory builds a layout
            // manager.
            mLayoutManagerState = mLayoutManager.onSaveInstanceState();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The screen is tracked on every call, before the one-time skip after a restore.
        trackScreen(mFeed);
        if (mOrientationChanged) {
            mOrientationChanged = false;
            return;
        }

        // When the page is hidden, it forgets the last tracked code, scrolls to the top, and
        // returns to the default feed if another feed was chosen.
        if (!isVisibleToUser) {
            mLastTrackedCode = null;
            if (mRecyclerView != null) {
                mRecyclerView.scrollToPosition(0);
            }
            if (mCategory != null
                    && mCurrentFeedId != null
                    && !mCategory.getDefaultFeedId().equals(mCurrentFeedId)) {
                mCurrentFeedId = null;
                initCategory();
            }

        }
    }

    /**
     * True when the hosting MainActivity's current index equals this category's position.
     */
    private boolean isCurrentPage() {
        return getActivity() != null
                && getActivity() instanceof MainActivity
                && CategoryList.getPosition(mCategoryId) == ((MainActivity) getActivity()).getCurrentIndex();
    }

    protected void trackScreen(Feed feed) {
        if (feed == null) {
            return;
        }
        // Tracks only while visible and when the feed's ivw code differs from the last tracked
        // code. For example, becoming visible twice with the same code tracks once, but after
        // being hidden mLastTrackedCode is null, so the next visit tracks again.
        if (getUserVisibleHint() && (mLastTrackedCode == null
                || !feed.getIvwCode().equals(mLastTrackedCode))) {
            // set ivw codes
            IvwTracker.INSTANCE.setCode(feed.getIvwCode());
            AdTagSetup.setIvwCode(feed.getIvwCode());

            CategoryTracker.Companion.track(mCategory.getCategoryKey(), feed.getIvwCode());
            Tracking.ArticleTracker.track(feed.getIvwCode(), feed.getId());

            // track screen
            ScreenTracker.Companion.trackScreen(mCategory.getCategoryKey(), mCategory.getTitle());
            mLastTrackedCode = mFeed.getIvwCode();
        }
    }

    @Override
    public boolean uiEvent(String s, Object o) {
        // Events are ignored while the base fragment reports it can't handle them.
        if (!canHandleUIEvent()) {
            return false;
        }

        if (s.equals("evAppInitDone")) {
            initCategory();
            return true;
        } else if (s.equals("SET_FEED")) {
            // SET_FEED carries [categoryId, feedId]; only the matching category starts the spinner
            // and switches feed.
            Object[] data = (Object[]) o;
            String id = (String) data[0];
            if (id.equals(mCategoryId)) {
                mSwipeRefreshLayout.setRefreshing(true);
                mCurrentFeedId = (String) data[1];
                initCategory();
            }
            return true;
        } else if (s.equals("evP4PDataSourceLoaded")) {
            if (o instanceof P4PDataSource) {
                P4PDataSource dataSource = (P4PDataSource) o;
                // Sources keyed by a category key are consumed without any action.
                if (CategoryList.hasCategoryKey(dataSource.getKey())) {
                    return true;
                }
                // Only sources for the shown feed or the category's default feed are acted on.
                if (mCategory != null && (dataSource.getKey().equals(mCurrentFeedId)
                        || dataSource.getKey().equals(mCategory.getDefaultFeedId()))) {
                    if (dataSource.getStatus() == P4PDataSource.LoadStatus.LOADED_SERVER
                            && !App.getInstance().getInitPolicy().isContentRefreshInProgress()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    // A failed load stops the spinner even when a content refresh is still
                    // running.
                    if (shouldReload(dataSource.getStatus())) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    if (!isFastInit()) {
                        initCategory();
                    }
                }
            }
            return true;
        } else if (s.equals("SELECTED_POSITION_CHANGED")) {
            // When the selected pager position is this category's position, the title is set and
            // any missing ads are inserted.
            if (CategoryList.getPosition(mCategoryId)
                    == (int) o
                    && getActivity() != null && mFeed != null) {
                ((MainActivity) getActivity()).setFeedName(mCategoryId, mFeed.getTitle());
                initAdverts();
            }
            return true;
        } else if (s.equals("evContentRefreshInProgress")) {
            Boolean state = (Boolean) o;
            // The spinner follows the posted Boolean value.
            mSwipeRefreshLayout.setRefreshing(state);
            return true;
        } else if (s.equals("evContentRefreshFailed")) {
            if (o instanceof P4PDataSource) {
                P4PDataSource dataSource = (P4PDataSource) o;
                if (mCategory != null
                        && (dataSource.getKey().equals(mCurrentFeedId)
                        || dataSource.getKey().equals(mCategory.getDefaultFeedId()))) {
                    // The toast appears only on the page the activity is currently showing.
                    if (isCurrentPage()) {
                        App.getInstance().getStatsPolicy().showToastResource(R.string.feed_not_refreshed);
                    }
                }
            }
            return true;
        }
        return false;
    }
}
