/*
 * Hosts the main news screen: a ViewPager of category feeds, a horizontal strip of category tabs,
 * a navigation drawer, a splash overlay, and a full-screen container that stacks article,
 * onboarding and web fragments over the feeds. Categories are applied from onResume when an init
 * state already exists, or otherwise from the evAppInitDone bus event; uiEvent dispatches the bus
 * keys the activity registers for. A pending push article held by the init policy is resolved by
 * showPushArticle in one of three ways: it opens directly when it carries a URL, it is looked up
 * in a cached feed, or it is fetched through a feed reload and a server article request that
 * report back through evP4PDataSourceLoaded and P4PHttp_asyncReqDone. Four flags coordinate those
 * two async paths, and resetPushResources clears them together with the pending push. Shared links
 * with the expected host are routed into the full-screen container, but only once the first-start
 * onboarding has finished.
 */
package com.obnomex.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.app.drawer.DrawerFragment;
import com.obnomex.app.model.Article;
import com.obnomex.app.model.CategoryList;
import com.obnomex.app.model.Feed;
import com.obnomex.app.policy.P4pInitPolicy;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppSession;
import com.obnomex.p4p.core.HttpRequestFactory;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.uilib.UiHelper;

import config.TrackingManager;
import tools.ConfigLoader;
import de.inFrankenNews.news.R;
import app.feed.CategoryConfig;
import app.drawer.MenuFragment;
import prompts.AppRatingManager;
import prompts.HowToManager;
import prompts.PushPopupManager;
import prompts.PushesSelectionFragment;
import prompts.RegionsSelectionFragment;
import app.webview.WebViewUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives bus events through uiEvent. Most keys are registered in onResume; evP4PDataSourceLoaded
 * and P4PHttp_asyncReqDone are registered only when a push feed reload or article download starts.
 */
public class MainActivity extends P4PBaseActivity implements EventListener {
    private static final String PUSH_ARTICLE_TAG = "pushArticle";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the selected feed
     * page and the onboarding flag survive activity recreation.
     */
    private static final String K_VIEW_PAGER_POSITION = "VIEW_PAGER_POSITION";
    private static final String K_ON_BOARDING_STARTED = "ON_BOARDING_STARTED";
    /**
     * Preference key whose missing value defaults to true, so a fresh install counts as a first
     * start until ON_BOARDING_FINISHED writes false.
     */
    public static final String K_FIRST_APP_START = "FIRST_APP_START";
    /**
     * Whether to check once for disabled push notifications.
     */
    public static final String K_CHECK_FOR_DISABLED_PUSHES = "CHECK_FOR_DISABLED_PUSHES";

    public static final String TAG = "MainActivity";
    private BottomCategoryAdapter mBottomCategoriesAdapter;
    private RecyclerView mBottomCategoriesRecyclerView;
    private DrawerFragment mDrawerFragment;
    private DrawerLayout mDrawerLayout;
    private FeedPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private AppBarLayout mAppBarLayout;
    private TextView mFeedTitle;
    private FrameLayout mFullScreenContainer;
    private FrameLayout mSplashScreen;
    /**
     * Pager position kept across pause and resume and restored from the bundle. onStart and
     * onResume apply it, and scrollToPushCategory overwrites it with the push article's category.
     */
    private int mCurrentFeedItem;
    private boolean mFirstAppStart;
    private boolean mOnBoardingStarted;
    /**
     * True only from a recreating onCreate until the end of the following onResume. Because
     * onStart runs between them, that onStart sees true and skips the how-to steps.
     */
    private boolean mOrientationChanged;
    /**
     * Web view last reported by VISIBLE_WEBVIEW_CHANGED, used by onBackPressed for in-page
     * history. onStop clears it.
     */
    private WebView mCurrentWebView;
    /**
     * Article download state for the pending push. Together with the two feed flags below, it
     * decides whether showPushArticleNotFound(false) may show its popup; resetPushResources clears
     * all four.
     */
    private boolean mArticleDownloaded;
    private boolean mArticleLoading;
    /**
     * mFeedReloading is set when a push-triggered reload is issued and cleared when it returns.
     * mFeedReloaded marks that reload as finished, or is preset when the feed has no data source.
     */
    private boolean mFeedReloaded;
    private boolean mFeedReloading;
    /**
     * Handle of the running article request. uiEvent compares it by identity with the
     * P4PHttp_asyncReqDone payload so that other requests' completions are ignored.
     */
    private HttpRequestFactory.HttpRequest mGetArticleRequest;
    /**
     * Data source of the push article's feed. Its key is matched against the evP4PDataSourceLoaded
     * payload to pick out this reload.
     */
    private P4PDataSource mPushDataSource;
    /**
     * Set while showPushArticle runs, so a call arriving during that run returns at once instead
     * of issuing a second reload or download.
     */
    private final AtomicBoolean mPushLogicInProgress = new AtomicBoolean(false);

    /**
     * Builds the views, adapters and listeners but loads no categories; onResume or evAppInitDone
     * fills the pager and tab strip later.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns off remote debugging of WebView contents for the whole process, not only for this
        // activity.
        WebView.setWebContentsDebuggingEnabled(false);
        WebViewUtils.refreshAdvertisingIdAsync();

        setContentView(R.layout.activity_main);

        // Portrait is locked only on the smartphone UI, so on other devices rotation recreates the
        // activity with a saved bundle.
        if (isSmartphoneUi()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mFeedTitle = findViewById(R.id.feed_title);

        mSplashScreen = findViewById(R.id.splash_screen);
        // The splash stays visible until hideSplash runs after the categories are applied.
        if (mSplashScreen != null) {
            mSplashScreen.setVisibility(View.VISIBLE);
        }
        mFullScreenContainer = findViewById(R.id.full_screen_container);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mAppBarLayout = findViewById(R.id.main_app_bar_layout);

        // Clears any lock mode left by onboarding or DRAWER_MODE_CHANGED before opening the drawer
        // from the menu button.
        findViewById(R.id.open_menu).setOnClickListener(v -> {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerLayout.openDrawer(GravityCompat.START);
        });

        mPagerAdapter = new FeedPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.main_container_view_pager);
        mViewPager.setAdapter(mPagerAdapter);
        // The pager adapter is also the page-change listener, so it sees the page selections that
        // the tab strip follows.
        mViewPager.addOnPageChangeListener(mPagerAdapter);

        mBottomCategoriesRecyclerView = findViewById(R.id.bottom_category_recycler_view);
        mBottomCategoriesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // With no item animator, setItems and selection changes on the tab strip redraw without
        // change animations.
        mBottomCategoriesRecyclerView.setItemAnimator(null);
        mBottomCategoriesAdapter = new BottomCategoryAdapter(this);
        mBottomCategoriesRecyclerView.setAdapter(mBottomCategoriesAdapter);

        // On a first start the shared link is left in the intent; ON_BOARDING_FINISHED reruns
        // handleSharedUrlOpen after onboarding, when this flag is already false in preferences.
        mFirstAppStart = App.getInstance().getDefaultPreferences().getBoolean(K_FIRST_APP_START, true);
        if (!mFirstAppStart) {
            handleSharedUrlOpen();
        }

        // A non-null bundle means the activity is being recreated, not started fresh.
        mOrientationChanged = savedInstanceState != null;

        if (savedInstanceState != null) {
            // Only stored here; onStart and onResume move the pager to this position once the
            // adapter has its categories.
            mCurrentFeedItem = savedInstanceState.getInt(K_VIEW_PAGER_POSITION, 0);
            mOnBoardingStarted = savedInstanceState.getBoolean(K_ON_BOARDING_STARTED, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // handleSharedUrlOpen reads getIntent, so the new intent must replace the old one first or
        // the previous link would be handled again.
        setIntent(intent);
        handleSharedUrlOpen();
    }

    /**
     * Routes a VIEW link for the expected host by what the full-screen container holds: an article
     * pager receives a LOAD_URL event, an added ArticleFragment loads the URL in place, and
     * onboarding fragments leave the link unhandled. In any other case a new ArticleFragment goes
     * on the back stack. For example, with only the feeds showing, the link opens a new fragment
     * that back press pops.
     */
    private void handleSharedUrlOpen() {
        Intent intent = getIntent();
        // Each null check comes before the equals call it protects, so an intent without action,
        // data or host simply does nothing.
        if ((intent != null)
                && (intent.getAction() != null)
                && (intent.getData() != null)
                && (intent.getData().getHost() != null)
                && (intent.getAction().equals(Intent.ACTION_VIEW))
                && (intent.getData().getHost().equals("app.newsportal.example"))) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.full_screen_container);
            if (currentFragment instanceof ArticlePagerFragment) {
                EventPoster.post("LOAD_URL", intent.getDataString());
            } else if (currentFragment instanceof ArticleFragment && currentFragment.isAdded()) {
                ((ArticleFragment) currentFragment).loadUrl(intent.getDataString());
            } else if (!(currentFragment instanceof PushesSelectionFragment) && !(currentFragment instanceof RegionsSelectionFragment)) {
                closeDrawer();
                Fragment articleFragment = new ArticleFragment();
                Bundle args = new Bundle();
                args.putString("ARTICLE_URL", intent.getDataString());
                articleFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.full_screen_container, articleFragment)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pager's live position rather than mCurrentFeedItem, which is only refreshed in
        // onPause.
        outState.putInt(K_VIEW_PAGER_POSITION, mViewPager.getCurrentItem());
        outState.putBoolean(K_ON_BOARDING_STARTED, mOnBoardingStarted);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebViewUtils.refreshAdvertisingIdAsync();
        // Registers the keys uiEvent handles on each resume.
        EventPoster.register("evAppInitDone", this);
        EventPoster.register("MENU_ITEM_MOVED", this);
        EventPoster.register("SELECTED_POSITION_CHANGED", this);
        EventPoster.register("CURRENT_ITEM_CHANGED", this);
        EventPoster.register("CLOSE_DRAWER", this);
        EventPoster.register("DRAWER_MODE_CHANGED", this);
        EventPoster.register("VISIBLE_WEBVIEW_CHANGED", this);
        EventPoster.register("ON_BOARDING_FINISHED", this);
        EventPoster.register("evExternalAboCheckStatusValid", this);

        // The drawer fragment is removed as a listener before being added, so repeated resumes do
        // not attach it twice.
        mDrawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
        if (mDrawerFragment != null) {
            mDrawerLayout.removeDrawerListener(mDrawerFragment);
            mDrawerLayout.addDrawerListener(mDrawerFragment);
        }

        // When an init state already exists, this runs the same setup that evAppInitDone would:
        // onboarding check, categories, pending push article, then splash removal.
        if (App.getInstance().getInitState() != null) {
            showOnBoarding();
            CategoryList categories = InfApp.getInstance().getNewsCategories();
            if (categories != null) {
                mBottomCategoriesAdapter.setItems(categories.getCategories());
                // An offscreen limit equal to the category count keeps every feed page alive; with
                // 8 categories the limit is 8, so no page is destroyed on swiping.
                mViewPager.setOffscreenPageLimit(categories.getCategories().size());
                mPagerAdapter.setCategories(categories.getCategories());
                mViewPager.setCurrentItem(mCurrentFeedItem, true);
                hideSplash();
            }
            showPushArticle();
        }

        AppRatingManager.onAppStarted();

        // Reset here so that only the onStart of a recreation sees the flag as true.
        mOrientationChanged = false;
        TrackingManager.tracker.track("m947oc");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The two how-to steps are applied only on a normal start, neither during onboarding nor
        // after a recreation.
        if (!mOnBoardingStarted && !mOrientationChanged) {
            HowToManager.applyHowToStep("ENTDECKEN");
            HowToManager.applyHowToStep("SORTING_OF_RESSORTS");
        }
        if (mViewPager != null) {
            mViewPager.setCurrentItem(mCurrentFeedItem, true);
        }
        UiHelper.bindFragmentManager(getSupportFragmentManager());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropped on stop, so a back press after returning cannot navigate a web view that has
        // since been replaced; the next VISIBLE_WEBVIEW_CHANGED sets it again.
        mCurrentWebView = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mViewPager != null) {
            // Remembers the page so that onStart and onResume can return to it.
            mCurrentFeedItem = mViewPager.getCurrentItem();
        }
        AppRatingManager.accumulateTotalTime();
    }

    /**
     * Casts the app's init policy; any other policy type would throw ClassCastException in each
     * push method that calls this.
     */
    private P4pInitPolicy getInfAppInitPolicy() {
        return (P4pInitPolicy) App.getInstance().getInitPolicy();
    }

    /**
     * Shows RegionsSelectionFragment on a first start, or once when pushes are disabled. The
     * disabled-push check defaults to true only on API 33 and later. For example, a returning user
     * on API 33 with app pushes off and no stored flag gets onboarding; the flag is then written
     * false, so the next start skips it. Below API 33 the default is false and the check never
     * fires.
     */
    private void showOnBoarding() {
        /** Check for the first app start **/
        mFirstAppStart = App.getInstance().getDefaultPreferences().getBoolean(K_FIRST_APP_START, true);

        /**
         * We need to check if push notifications are disabled in the app and try to reactivate them.
         * This check will be performed only once
         */
        boolean checkForDisabledPush = App.getInstance().getDefaultPreferences().
                getBoolean(K_CHECK_FOR_DISABLED_PUSHES, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
        boolean appPushesDisabled = !App.getInstance().getNotificationConfig().isNotificationEnabled();

        // mOnBoardingStarted keeps calls from both onResume and evAppInitDone from stacking a
        // second onboarding fragment.
        if ((mFirstAppStart || (checkForDisabledPush && appPushesDisabled)) && !mOnBoardingStarted) {
            /** Open the onboarding on the first app start or when pushes are disabled **/
            mOnBoardingStarted = true;
            // The drawer is locked closed for the length of onboarding; ON_BOARDING_FINISHED, the
            // menu button and onBackPressed unlock it.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // commitAllowingStateLoss is used because this can run from a bus event after the
            // state is saved, where commit would throw IllegalStateException.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.full_screen_container, new RegionsSelectionFragment())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else {
            // Only the container background is cleared; fragments already in it remain.
            hideFullScreenContainer();
        }

        // The one-time check is switched off after its first evaluation, whether or not onboarding
        // was shown.
        if (checkForDisabledPush) {
            App.getInstance().getDefaultPreferences().edit().putBoolean(K_CHECK_FOR_DISABLED_PUSHES, false).apply();
        }
    }

    /**
     * Decides how to show the pending push article, in order: direct URL, feed reload in progress,
     * missing session or categories, empty identifiers, unknown category, cached feed lookup. Only
     * then does it start a feed reload and a server download. Example: a push with feedId,
     * categoryId and GUID whose feed holds no matching article starts both the reload and the
     * download, and returns with both flags set to loading.
     */
    private void showPushArticle() {
        try {
            /** Guard against concurrent runs of the push logic */
            if (mPushLogicInProgress.get()) {
                logPushMessage("showPushArticle | push logic is already in progress, will return");
                return;
            }
            mPushLogicInProgress.set(true);

            JSONObject articleJson = getInfAppInitPolicy().getArticleFromPush();
            logPushMessage("showPushArticle | ArticleJson: " + articleJson);
            if (articleJson == null) {
                mPushLogicInProgress.set(false);
                return;
            }

            // optString returns an empty string for missing keys, so the isEmpty checks below
            // treat missing and empty fields alike.
            String feedId = articleJson.optString("feedId");
            String categoryId = articleJson.optString("categoryId");
            String articleGuid = articleJson.optString("articleGuid");
            String articleUrl = articleJson.optString("articleUrl");

            /** If article's URL is present - open ArticleFragment right away */
            if (!articleUrl.isEmpty()) {
                Article article = new Article(articleJson);
                showArticle(article);
                mPushLogicInProgress.set(false);
                return;
            }

            /** If feed is loading - don't continue to collect resources */
            if (mFeedReloading)  {
                mPushLogicInProgress.set(false);
                return;
            }

            AppSession session = App.getInstance().getInitState();
            CategoryList categoryList = InfApp.getInstance().getNewsCategories();

            if ((session == null) || (categoryList == null)) {
                logPushMessage("showPushArticle | Something's wrong: { AppState:" + session + ", newsCategories:" + categoryList + " }");
                mPushLogicInProgress.set(false);
                return;
            }

            // Passing true shows the not-found popup at once, because no async work was started
            // that could still find the article.
            if (feedId.isEmpty() || articleGuid.isEmpty() || categoryId.isEmpty()) {
                logPushMessage("showPushArticle | Won't show article, something is empty or null -> { feedId:" + feedId + "; categoryId:" + categoryId + "; articleGuid:" + articleGuid +
                        "; AppState:" + session + "; newsCategories:" + categoryList);
                showPushArticleNotFound(true);
                mPushLogicInProgress.set(false);
                return;
            }

            CategoryConfig category = categoryList.findCategoryById(categoryId);
            if (category == null) {
                logPushMessage("showPushArticle | Category not found.");
                showPushArticleNotFound(true);
                mPushLogicInProgress.set(false);
                return;
            }

            final String usedFeedId = feedId.equals(category.getDefaultFeedId()) ? category.getDefaultFeedId() : feedId;

            // Looks up the feed's data source in the session; null means the feed is not known
            // there, and only the article download can help.
            mPushDataSource = session.getEntry(usedFeedId);
            logPushMessage("showPushArticle | Feed (" + usedFeedId + ") - DataSource: " + mPushDataSource);

            if (mPushDataSource != null) {
                /** If DataSource already has loaded data, just find the Article by <articleGuid> */
                Feed feed = (Feed) mPushDataSource.getData();
                logPushMessage("showPushArticle | Feed: " + feed);
                // Fast path: if the cached feed already holds the GUID, the article opens without
                // any network request.
                if ((feed != null) && (feed.hasArticles())) {
                    Article article = feed.findArticle(articleGuid);
                    logPushMessage("showPushArticle | Article: " + article);
                    if (article != null) {
                        showArticle(article);
                        mPushLogicInProgress.set(false);
                        return;
                    }
                }

                /** Update the Feed data if necessary. */
                if (!mFeedReloading && !mFeedReloaded) {
                    mFeedReloading = true;
                    logPushMessage("showPushArticle | Feed null or has no articles: { feed:" + feed + " }");
                    logPushMessage("showPushArticle | Reload feed from server: " + feedId);
                    EventPoster.register("evP4PDataSourceLoaded", this);
                    if (feed != null) {
                        // An existing feed is reloaded from a new Feed built from its JSON and
                        // articles; otherwise the feed definition comes from the category config.
                        mPushDataSource.loadFromServer(new Feed(feed.getJson(), feed.getArticles()), true);
                    }
                    else {
                        mPushDataSource.loadFromServer(new Feed(category.getFeedById(feedId)), true);
                    }
                }

                /** Get the article from server. */
                if (!mArticleLoading && !mArticleDownloaded) {
                    mArticleLoading = true;
                    getArticleFromServer(articleGuid);
                }
            } else if (!mArticleLoading && !mArticleDownloaded) {
                // No data source exists for this feed, so only the article download runs.
                mFeedReloaded = true;
                mArticleLoading = true;
                getArticleFromServer(articleGuid);
            }

        } catch (Exception ex) {
            // Any exception ends the attempt without a popup; the guard is still released below,
            // and the flags stay as they were.
            logPushMessage("showPushArticle | ex " + ex);
        }
        mPushLogicInProgress.set(false);
    }

    /**
     * Reads the pending push again, so it must run before resetPushResources clears it;
     * showArticle keeps that order.
     */
    private void scrollToPushCategory() {
        JSONObject articleJson = getInfAppInitPolicy().getArticleFromPush();
        logPushMessage("scrollToPushCategory | ArticleJson: " + articleJson);
        if (articleJson == null) {
            logPushMessage("scrollToPushCategory | ArticleJson null, return. ");
            return;
        }

        /** Scroll the view pager to the category of the push article. */
        String categoryId = articleJson.optString("categoryId");
        // A negative position means the category is not in the list, and the pager is left where
        // it is.
        int categoryPosition = CategoryList.getPosition(categoryId);
        if ((mViewPager == null) || (categoryPosition < 0)) {
            logPushMessage("scrollToPushCategory | Something's wrong: { viewPager:" + mViewPager + ", categoryPosition:" + categoryId + " }");
        } else {
            mCurrentFeedItem = CategoryList.getPosition(categoryId);
            // Jumps without animation and records the position in mCurrentFeedItem, so a later
            // resume keeps this page.
            mViewPager.setCurrentItem(categoryPosition, false);
            logPushMessage("scrollToPushCategory | Scrolled to position: " + categoryPosition);
        }
    }

    /**
     * Opens a push article only while a push is still pending, which makes duplicate results from
     * the reload and the download harmless. During onboarding it returns without resetting, so the
     * push stays pending for a later showPushArticle call from onResume.
     */
    private synchronized void showArticle(Article article) {
        final JSONObject articleFromPush = getInfAppInitPolicy().getArticleFromPush();
        if (articleFromPush == null) {
            logPushMessage("showArticle | Won't show push article because it was already shown.");
            return;
        }

        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.full_screen_container);
        if ((fragment instanceof RegionsSelectionFragment) || (fragment instanceof PushesSelectionFragment)) {
            logPushMessage("showArticle | OnBoarding shown, return.");
            return;
        }
        // Container routing matches handleSharedUrlOpen: an existing pager or an ArticleFragment
        // is reused, and otherwise a new fragment is pushed.
        if (fragment instanceof ArticlePagerFragment) {
            logPushMessage("showArticle | Show in existing FeedArticlesViewFragment.");
            EventPoster.post("LOAD_URL", article.getArticleUrl());
        } else if (fragment instanceof ArticleFragment && fragment.isAdded()) {
            logPushMessage("showArticle | Show in existing ArticleFragment.");
            ((ArticleFragment) fragment).loadUrl(article.getArticleUrl());
        } else {
            logPushMessage("showArticle | Show in new ArticleFragment");
            closeDrawer();
            Fragment articleFragment = ArticleFragment.newInstance(article.getArticleUrl(), false, true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.full_screen_container, articleFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
        // Scrolls the feeds to the article's category, then clears the pending push and all flags.
        scrollToPushCategory();
        resetPushResources();
    }

    /**
     * With onlyShowPopup true the popup is shown at once. With false it waits until both async
     * paths have finished. Example: the reload returns without the article while the download is
     * still loading, so this returns silently; when the download later reports not found, both
     * flags are true and the popup appears.
     */
    private void showPushArticleNotFound(boolean onlyShowPopup) {
        if (!onlyShowPopup) {
            if (!mFeedReloaded || !mArticleDownloaded) {
                if (!mFeedReloaded) {
                    logPushMessage("showPushArticleNotFound | Won't show popup because Feed is not reloaded yet.");
                }
                if (!mArticleDownloaded) {
                    logPushMessage("showPushArticleNotFound | Won't show popup because Article is not downloaded yet.");
                }
                // Return without showing a pop up, the feed has to be reloaded and the article download needs to be finished first.
                return;
            }
        }
        logPushMessage("showPushArticleNotFound | Article not found.");
        // Shows a dialog with the not-found message and a single OK button, then clears the push
        // so later results are ignored.
        App.getInstance().getStatsPolicy()
                .createDialog(getResources().getString(R.string.push_article_does_not_exist))
                .setPositiveButton("OK", null)
                .show2();
        resetPushResources();
    }

    /**
     * Clearing the pending push makes showArticle, processArticleResponse and processRefreshedFeed
     * return early for any result still in flight.
     */
    private void resetPushResources() {
        getInfAppInitPolicy().setArticleFromPush(null);
        mPushDataSource = null;
        mFeedReloaded = false;
        mFeedReloading = false;
        mArticleLoading = false;
        mArticleDownloaded = false;
        logPushMessage("resetPushResources");
    }

    public boolean onBoardingStarted() {
        return mOnBoardingStarted;
    }

    /**
     * Back press priority: close the drawer when it shows the menu, then web history in the
     * full-screen container, then the drawer fragment's own back handling, and finally the default
     * behavior.
     */
    @Override
    public void onBackPressed() {
        Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_container);
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START) && (menuFragment instanceof MenuFragment)) {
            closeDrawer();
        } else if (mFullScreenContainer.getChildCount() > 0 && (mCurrentWebView != null && mCurrentWebView.canGoBack())) {
            mCurrentWebView.goBack();
        } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerFragment.handleBackPressed();
        } else {
            // Unlocks the drawer before the default back handling pops the top fragment, which may
            // be onboarding that locked it.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            super.onBackPressed();
        }
    }

    /**
     * True when the full-screen container's top fragment is a single article or an article pager.
     */
    public boolean isArticleFragmentPresent() {
        final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.full_screen_container);
        return (currentFragment instanceof ArticleFragment || currentFragment instanceof ArticlePagerFragment);
    }

    public void hideFullScreenContainer() {
        mFullScreenContainer.setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    /**
     * Pushes an onboarding step with slide animations; back press plays the reverse pair.
     */
    public void showOnBoardingFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.full_screen_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Hides the splash 2500 ms after the call. INVISIBLE keeps its layout space, and repeated
     * calls only queue more hide runnables.
     */
    public void hideSplash() {
        mSplashScreen.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSplashScreen != null) {
                    mSplashScreen.setVisibility(View.INVISIBLE);
                }
            }
        }, 2500);
    }

    /**
     * Updates the title only when the feed's category is the current page. For example, a feed at
     * position 2 while page 2 is shown sets the title, but from page 3 it does not. The app bar is
     * expanded in both cases.
     */
    public void setFeedName(String feedId, String feedName) {
        if (CategoryList.getPosition(feedId) == mViewPager.getCurrentItem()) {
            mFeedTitle.setText(feedName);
        }
        mAppBarLayout.setExpanded(true, false);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Blank or null links are ignored, and any exception while building or committing the fragment
     * is swallowed.
     */
    public void showWebContent(String link) {
        if (link == null || link.trim().isEmpty()) {
            return;
        }
        try {
            Fragment fragment = ArticleFragment.newInstance(link);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.full_screen_container, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } catch (Exception ignore) { }
    }

    /**
     * Takes a View, so it can serve as an XML onClick handler; it shows a notification built from
     * the current intent.
     */
    public void testSingleNotificationOutput(View view) {
        App.getInstance().getNotificationConfig().getSinglePolicy(null).createBuilder(getIntent(), null).show();
    }

    public void testMultiNotificationOutput(View view) {
        App.getInstance().getNotificationConfig().getMultiplePolicy(null).createBuilder(getIntent(), null).show();
    }

    public int getCurrentIndex() {
        return mViewPager.getCurrentItem();
    }

    /**
     * Returns true for each handled key and false when the activity cannot handle UI events.
     * evExternalAboCheckStatusValid re-runs the initializer but still returns false.
     */
    @Override
    public boolean uiEvent(String eventKey, Object eventData) {
        if (!this.canHandleUIEvent()) {
            return false;
        }
        // Order matters: the onboarding decision comes before the push popup, which is skipped
        // during onboarding, and categories are set before the push article opens.
        if (eventKey.equals("evAppInitDone")) {
            ConfigLoader.appInitializer.init();
            showOnBoarding();
            if (!mOnBoardingStarted) PushPopupManager.checkPushPopup();

            CategoryList categoryList = InfApp.getInstance().getNewsCategories();
            if (categoryList != null) {
                mViewPager.setOffscreenPageLimit(categoryList.getCategories().size());
                mPagerAdapter.setCategories(categoryList.getCategories());
                mBottomCategoriesAdapter.setItems(categoryList.getCategories());
            }
            showPushArticle();
            hideSplash();
            return true;
        } else if (eventKey.equals("MENU_ITEM_MOVED")) {
            if (InfApp.getInstance().getNewsCategories() != null) {
                if (mBottomCategoriesAdapter != null) {
                    mBottomCategoriesAdapter.setItems(InfApp.getInstance().getNewsCategories().getCategories());
                }
                if (mPagerAdapter != null) {
                    mPagerAdapter.setCategories(InfApp.getInstance().getNewsCategories().getCategories());
                }
            }
            return true;
        } else if (eventKey.equals("SELECTED_POSITION_CHANGED")) {
            mAppBarLayout.setExpanded(true, false);
            // The payload must be an Integer position; it selects and scrolls the tab strip.
            mBottomCategoriesAdapter.setSelectedPosition((Integer) eventData);
            mBottomCategoriesRecyclerView.smoothScrollToPosition((Integer) eventData);
            return true;
        } else if (eventKey.equals("CURRENT_ITEM_CHANGED")) {
            // With a fragment in the full-screen container, the whole back stack is popped and the
            // pager jumps without animation; otherwise it scrolls smoothly.
            int position = (int) eventData;
            boolean smoothScroll = getSupportFragmentManager().findFragmentById(R.id.full_screen_container) == null;
            if (!smoothScroll) {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            mViewPager.setCurrentItem(position, smoothScroll);
            return true;
        } else if (eventKey.equals("CLOSE_DRAWER")) {
            closeDrawer();
            return true;
        } else if (eventKey.equals("DRAWER_MODE_CHANGED")) {
            // The payload is a DrawerLayout lock mode constant.
            mDrawerLayout.setDrawerLockMode((Integer) eventData);
            return true;
        } else if (eventKey.equals("VISIBLE_WEBVIEW_CHANGED")) {
            // The web view is kept only while the full-screen container has a child, so one
            // reported from a feed page is not used for back navigation.
            if (eventData != null && mFullScreenContainer.getChildCount() > 0) {
                mCurrentWebView = (WebView) eventData;
            } else {
                mCurrentWebView = null;
            }
            return true;
        } else if (eventKey.equals("evP4PDataSourceLoaded")) {
            // Several data sources post this event, so only the push feed's key with server-loaded
            // status proceeds.
            if (eventData instanceof P4PDataSource) {
                if (mPushDataSource != null && mPushDataSource.getKey().equals(((P4PDataSource) eventData).getKey())) {
                    if (mPushDataSource.getStatus() == P4PDataSource.LoadStatus.LOADED_SERVER) {
                        Feed feed = (Feed) mPushDataSource.getData();
                        logPushMessage("showPushArticle | Feed reloaded from server: { lastCheckSum:" + feed.getLastCheckSum() + ", hasArticles:" + feed.hasArticles() + " }");
                        processRefreshedFeed(feed);
                    }
                }
            }
            return true;
        } else if (eventKey.equals("ON_BOARDING_FINISHED")) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            App.getInstance().getDefaultPreferences().edit().putBoolean(K_FIRST_APP_START, false).apply();
            // Pops every onboarding fragment synchronously before the container background is
            // cleared.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            hideFullScreenContainer();
            mOnBoardingStarted = false;

            /** Send refresh request to the server */
            final CategoryConfig regional = InfApp.getInstance().getNewsCategories().findCategoryByKey("regional");
            // Requests a refresh of the regional category's default feed, which the onboarding
            // region choice may have changed.
            if (regional != null) {
                final Feed feed = ((Feed)App.getInstance().getInitState().getEntry(regional.getDefaultFeedId()).getData());
                ((P4pInitPolicy)App.getInstance().getInitPolicy()).refreshFeed(feed);
            }

            // After 1200 ms, opens any shared link left from the first start and applies the menu
            // how-to step.
            new Handler().postDelayed(() -> {
                handleSharedUrlOpen();
                HowToManager.applyHowToStep("MENU_AND_REGIONEN");
            }, 1200);
            return true;
        } else if (eventKey.equals("P4PHttp_asyncReqDone")) {
            // Identity comparison: only the completion of this class's own article request is
            // processed.
            if ((mGetArticleRequest != null) && (mGetArticleRequest == eventData)) {
                logPushMessage("getArticleFromServer | Async request done: " + eventData);
                processArticleResponse();
            }
            return true;
        } else if (eventKey.equals("evExternalAboCheckStatusValid")) {
            ConfigLoader.appInitializer.init();
        }
        return false;
    }

    /**
     * Posts the GUID as a form field to the settings' RSS base URL with get_article appended
     * directly. A base ending in a slash therefore yields that base followed by get_article. The
     * result arrives through P4PHttp_asyncReqDone.
     */
    private void getArticleFromServer(final String articleGuid) {
        logPushMessage("getArticleFromServer | guid: " + articleGuid);

        if (App.getInstance().getInitState() == null) {
            logPushMessage("getArticleFromServer | AppState null, return.");
            return;
        }

        final String url = App.getInstance().getInitState().getDataStore().getSettings().optString("RssApiBaseUrl", "");
        // Without a base URL the download counts as finished, so the popup appears once the reload
        // is also done.
        if (url.isEmpty()) {
            logPushMessage("getArticleFromServer | RssBaseApiUrl empty, return.");
            mArticleLoading = false;
            mArticleDownloaded = true;
            showPushArticleNotFound(false);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("articleGUID", articleGuid);
        // Registers just before the request is built, so its completion event is not missed.
        EventPoster.register("P4PHttp_asyncReqDone", this);
        mGetArticleRequest = App.getInstance().getCacheStore().newPost(url + "get_article")
                .addHeader("accept", "application/json")
                .addFormParams(params)
                .build2();
        logPushMessage("getArticleFromServer | Execute article request async: " + mGetArticleRequest);
        mGetArticleRequest.executeAsync();
    }

    /**
     * Maps the response to an outcome: with code 200 and foundArticle true plus an article object,
     * it shows the article; every other case ends in showPushArticleNotFound(false).
     */
    private void processArticleResponse() {
        logPushMessage("processArticleResponse | " + mGetArticleRequest);

        if (mGetArticleRequest == null) {
            logPushMessage("processArticleResponse | Article request null, return.");
            return;
        }

        // A cleared push means the article was already shown or reported, so the response is
        // dropped.
        if (getInfAppInitPolicy().getArticleFromPush() == null) {
            logPushMessage("processArticleResponse | ArticleJson null, return.");
            mGetArticleRequest = null;
            return;
        }

        // The loading and downloaded flags change before the result is checked, so a null result
        // also counts as a finished download.
        mArticleLoading = false;
        mArticleDownloaded = true;
        if (mGetArticleRequest.getResult() != null) {
            try {
                logPushMessage("processArticleResponse | Response code: " + mGetArticleRequest.getResult().getCode());
                if (mGetArticleRequest.getResult().getCode() == 200) {
                    logPushMessage("processArticleResponse | Response code OK");
                    JSONObject response = new JSONObject(mGetArticleRequest.getResult().getBody());
                    logPushMessage("processArticleResponse | Response content: " + response);

                    // getBoolean throws JSONException when "foundArticle" is absent, and so does
                    // an unparsable body. That exception is logged and reported as not found.
                    if (response.getBoolean("foundArticle")) {
                        logPushMessage("processArticleResponse | Found article in response.");
                        JSONObject feedArticle = response.optJSONObject("feedArticle");
                        if (feedArticle != null) {
                            logPushMessage("processArticleResponse | Article json present, create Article object.");
                            showArticle(new Article(feedArticle));
                        } else {
                            logPushMessage("processArticleResponse | Article json is null.");
                            showPushArticleNotFound(false);
                        }
                    } else {
                        logPushMessage("processArticleResponse | Article not found on server.");
                        showPushArticleNotFound(false);
                    }
                } else if (mGetArticleRequest.getResult().getCode() == -1) {
                    showPushMessageToast("Connection error: " + mGetArticleRequest.getResult().getError().getClass().getSimpleName());
                    showPushArticleNotFound(false);
                } else {
                    showPushMessageToast("Request error code: " + mGetArticleRequest.getResult().getCode());
                    showPushArticleNotFound(false);
                }
            }
            catch (JSONException ex) {
                logPushMessage("processArticleResponse | Parsing exception: " + ex);
                ex.printStackTrace();
                showPushArticleNotFound(false);
            }
            mGetArticleRequest = null;
        } else {
            showPushMessageToast("Article response not found.");
            showPushArticleNotFound(false);
        }
    }

    private void processRefreshedFeed(Feed feed) {
        // The reload is marked finished once a pending article exists, so
        // showPushArticleNotFound(false) can count this path as done.
        JSONObject articleJson = getInfAppInitPolicy().getArticleFromPush();
        logPushMessage("processRefreshedFeed | ArticleJson: " + articleJson);
        if (articleJson == null) {
            logPushMessage("processRefreshedFeed | ArticleJson null, return. ");
            return;
        }
        mFeedReloaded = true;
        mFeedReloading = false;
        // Looks up the GUID in the freshly loaded feed; if it is not there, the popup still waits
        // for a download that is running.
        Article article = feed.findArticle(articleJson.optString("articleGuid"));
        if (article != null) {
            showArticle(article);
        } else {
            showPushArticleNotFound(false);
        }
    }

    private void logPushMessage(String text) {
        // Intentionally empty.
    }

    private void showPushMessageToast(String message) {
        // Intentionally empty.
    }
}
