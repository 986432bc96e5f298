/*
 * Exercises the main screen: the bottom category tabs, the feed pages of the main view pager,
 * pull-to-refresh with the server up and down, the web-page tab, and a sub-feed picked in the
 * drawer. Feed pages are read through page, which asks the pager's FeedPagerAdapter for a
 * position. Text is found with texts from AppScreens and with the find and clickText helpers. Two
 * tests change the stub server's data or stop the server, and they undo that in a finally block.
 */
package com.obnomex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.inFrankenNews.news.R;
import testutil.AppScreens;
import testutil.TestApp;

/**
 * The main screen of a returning user (onboarding done): category tabs, feed lists,
 * pull-to-refresh, switching category and sub-feed, the web-page tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppScreens {

    private FeedFragment page(int position) {
        // Goes through the FeedPagerAdapter, so the main pager's adapter must be of that class.
        ViewPager pager = controller.get().findViewById(R.id.main_container_view_pager);
        return ((FeedPagerAdapter) pager.getAdapter()).getItem(position);
    }

    @Test
    public void showsTheCategoryTabsAndTheFirstFeed() throws Exception {
        launch(null);
        MainActivity activity = controller.get();

        RecyclerView tabs = activity.findViewById(R.id.bottom_category_recycler_view);
        List<String> titles = new ArrayList<>();
        // Only laid-out tab children are read, in screen order, so all five categories must be on
        // screen for the list to match.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i).findViewById(R.id.bottom_category_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Nachrichten", "Meine Region", "Entdecken", "Sport", "Wetter"), titles);
        // On start, only the first tab's title is activated.
        assertTrue(tabs.getChildAt(0).findViewById(R.id.bottom_category_title).isActivated());
        int[] at = new int[2];
        tabs.getLocationInWindow(at);
        // The bar must be shown, and its bottom edge must lie within 1920 px of the window's top.
        assertTrue(tabs.isShown() && at[1] + tabs.getHeight() <= 1920);

        assertEquals("Nachrichten", ((TextView) activity.findViewById(R.id.feed_title)).getText().toString());
        View firstFeed = page(0).getView();
        List<String> articles = texts(firstFeed, R.id.title);
        assertEquals("Haushalt für 2026 beschlossen: Mehr Geld für Schulen und Nahverkehr", articles.get(0));
        assertEquals("Weichenstörung legt Knoten Nürnberg am Morgen lahm", articles.get(1));
        // the third article is paid: its row carries the plus mark
        RecyclerView list = firstFeed.findViewById(R.id.feed_recycler_view);
        // Row 0 hides the plus logo and row 2, the third article, shows it.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.plus_article_logo).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.plus_article_logo).getVisibility());
    }

    @Test
    public void anArticleWithoutImagesShowsItsRow() throws Exception {
        // Reads the stub's articles.json from disk and removes the images entry of art-1001. The
        // replace must match that text exactly, or the served data stays unchanged.
        String articles = new String(Files.readAllBytes(Paths.get("stubs/server/data/articles.json")), UTF_8);
        server.putData("articles.json", articles.replace("\"images\": [{\"imageUrl\": \"{{base}}img/art-1001.jpg\"}], ", ""));
        try {
            launch(null);
            assertEquals("Haushalt für 2026 beschlossen: Mehr Geld für Schulen und Nahverkehr", texts(page(0).getView(), R.id.title).get(0));
        } finally {
            // putData with null drops the override, so later tests get the normal articles.
            server.putData("articles.json", null);
        }
    }

    @Test
    public void pullToRefreshReloadsTheFeedFromTheServer() throws Exception {
        launch(null);
        FeedFragment feed = page(0);
        SwipeRefreshLayout swipe = feed.getView().findViewById(R.id.feed_swipe_refresh_layout);
        // The request count is taken before the refresh, so the later assertion can require at
        // least one more GET /rss/get_feed.
        int feedRequests = feedRequests();

        // onRefresh is called directly, not through a swipe. The spinner must turn on at once and
        // stop within ten seconds.
        feed.onRefresh();

        assertTrue(swipe.isRefreshing());
        TestApp.idleUntil(() -> !swipe.isRefreshing(), 10000);
        assertTrue(feedRequests() > feedRequests);
        assertEquals("Haushalt für 2026 beschlossen: Mehr Geld für Schulen und Nahverkehr", texts(feed.getView(), R.id.title).get(0));
    }

    @Test
    public void aRefreshThatFailsSaysSo() throws Exception {
        launch(null);
        FeedFragment feed = page(0);
        SwipeRefreshLayout swipe = feed.getView().findViewById(R.id.feed_swipe_refresh_layout);
        // With the server stopped, the refresh fails. Within twenty seconds the toast must be
        // feed_not_refreshed, the spinner must be off, and the list must still show its first
        // title.
        server.stop();
        try {
            feed.onRefresh();
            TestApp.idleUntil(() -> ShadowToast.getLatestToast() != null, 20000);
            assertEquals(controller.get().getString(R.string.feed_not_refreshed), ShadowToast.getTextOfLatestToast());
            assertFalse(swipe.isRefreshing());
            // the list keeps what it showed
            assertEquals("Haushalt für 2026 beschlossen: Mehr Geld für Schulen und Nahverkehr", texts(feed.getView(), R.id.title).get(0));
        } finally {
            // A new server is started and put back into the shared field, so the tests after this
            // one have a server.
            server = TestApp.startServer();
        }
    }

    /**
     * Counts the GET /rss/get_feed entries in the server's request log and ignores every other
     * request.
     */
    private static int feedRequests() {
        int n = 0;
        for (String request : server.requests()) {
            n += request.equals("GET /rss/get_feed") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theBottomBarSwitchesCategoryAndTheWebTabShowsItsPage() throws Exception {
        launch(null);
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.main_container_view_pager);
        RecyclerView tabs = activity.findViewById(R.id.bottom_category_recycler_view);

        // Tapping tab child 3 moves the pager to position 3. layout runs before the title and the
        // activation states are read.
        tabs.getChildAt(3).performClick();
        TestApp.idleUntil(() -> pager.getCurrentItem() == 3, 5000);
        layout(activity);
        assertEquals("Sport", ((TextView) activity.findViewById(R.id.feed_title)).getText().toString());
        assertTrue(tabs.getChildAt(3).findViewById(R.id.bottom_category_title).isActivated());
        assertFalse(tabs.getChildAt(0).findViewById(R.id.bottom_category_title).isActivated());
        assertFalse(texts(page(3).getView(), R.id.title).isEmpty());

        tabs.getChildAt(4).performClick();
        TestApp.idleUntil(() -> pager.getCurrentItem() == 4, 5000);
        FeedFragment web = page(4);
        assertTrue(web instanceof WebFeedFragment);
        // Tab 4 is a WebFeedFragment that loads web/wetter.html. After the title is cleared,
        // onPageFinished must set "Wetter" again, and a refresh must reload the web view exactly
        // once.
        WebView webView = web.getView().findViewById(R.id.web_feed_webview);
        assertEquals(server.baseUrl() + "web/wetter.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Wetter", ((TextView) activity.findViewById(R.id.feed_title)).getText().toString());
        ((TextView) activity.findViewById(R.id.feed_title)).setText("");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Wetter", ((TextView) activity.findViewById(R.id.feed_title)).getText().toString());
        web.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Going back to tab 3 must set the title to "Sport" again.
        tabs.getChildAt(3).performClick();
        TestApp.idleUntil(() -> pager.getCurrentItem() == 3, 5000);
        assertEquals("Sport", ((TextView) activity.findViewById(R.id.feed_title)).getText().toString());
    }

    @Test
    public void aSubFeedPickedInTheDrawerShowsInItsCategoryTab() throws Exception {
        launch(null);
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.main_container_view_pager);

        activity.findViewById(R.id.open_menu).performClick();
        // Each drawer change is given a second of looper time and then a layout pass, so clickText
        // finds the new views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout(activity);
        clickText(activity.findViewById(R.id.drawer_fragment), "Meine Region");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout(activity);
        clickText(activity.findViewById(R.id.drawer_fragment), "Fürth");

        // Picking Fürth moves the pager to position 1. The test waits for the sub-feed load to
        // stop the spinner, then expects Fürth as the title and Fürth's first article in that
        // page.
        TestApp.idleUntil(() -> pager.getCurrentItem() == 1, 5000);
        // the sub-feed loads from the server while the spinner turns
        SwipeRefreshLayout swipe = page(1).getView().findViewById(R.id.feed_swipe_refresh_layout);
        TestApp.idleUntil(() -> !swipe.isRefreshing(), 10000);
        layout(activity);
        assertEquals("Fürth", ((TextView) activity.findViewById(R.id.feed_title)).getText().toString());
        assertEquals("Neues Quartier am Bahnhof: Bauarbeiten starten im Sommer", texts(page(1).getView(), R.id.title).get(0));
    }

    /**
     * Fails with an AssertionError that names the missing text.
     */
    private static void clickText(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        view.performClick();
    }

    /**
     * Searches depth first in child order and returns the first TextView whose text equals the
     * given string exactly. contentEquals compares against the CharSequence, whether or not it is
     * a String. Returns null when no view matches.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
