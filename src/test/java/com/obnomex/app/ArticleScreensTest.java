/*
 * Opens articles as a user would and checks what their web views load. A WebView shadow records
 * every loadUrl call in one static list, which is cleared after each test. Most tests go through
 * openArticle, which taps a feed row and waits for the ArticlePagerFragment, then use visiblePage
 * to find the page the pager shows. followLink plays a link tap by calling the page's
 * WebViewClient the way a web view would. Assertions read last loaded URLs, recorded scripts,
 * started intents and the test server's request log.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import app.webview.WebViewUtils;
import com.obnomex.events.EventPoster;
import de.inFrankenNews.news.R;
import testutil.AppScreens;
import testutil.TestApp;

/**
 * Articles: opening one from a feed and swiping, the page reporting its GUID, sharing, incoming
 * links and the font size the settings set for article pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArticleScreensTest.RecordingWebView.class)
public class ArticleScreensTest extends AppScreens {

    /** Keeps every URL a WebView is told to load, scripts included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is static because there is one shadow per WebView, and a single list gathers
         * the URLs of all of them, javascript: calls included. That is why clearLoaded must empty
         * it after every test.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The URL is recorded before the inherited shadow handles it, so getLastLoadedUrl
            // keeps working.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private static final String LINK = "https://app.newsportal.example/artikel/eilmeldung.html";
    private static final String REGIONAL_PAGE = "https://app.regionalnews.example/artikel/art-1003.html";


    @After
    public void clearLoaded() {
        RecordingWebView.loaded.clear();
    }

    private Fragment fullScreen() {
        // Reads from whatever activity the controller holds now, so it stays correct after
        // controller.recreate replaces the activity.
        return fullScreen(controller.get());
    }

    /** Taps the row at that position of the first feed; returns the article pager. */
    private ViewPager openArticle(int row) throws Exception {
        launch(null);
        RecyclerView list = controller.get().findViewById(R.id.feed_recycler_view);
        // The row is reached through its view holder, so it must already be laid out on screen
        // after launch(null).
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The pager opens asynchronously, so this waits up to five seconds for it.
        TestApp.idleUntil(() -> fullScreen() instanceof ArticlePagerFragment, 5000);
        return fullScreen().getView().findViewById(R.id.feed_articles_view_pager);
    }

    /** The view of the article page the user sees. */
    private View visiblePage() {
        // Of the pager's child fragments, the one with the user-visible hint is the page on
        // screen. If none has it, the test fails with an AssertionError rather than getting a
        // null.
        for (Fragment page : fullScreen().getChildFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) {
                return page.getView();
            }
        }
        throw new AssertionError("no visible article page");
    }

    private static WebView webView(View page) {
        return page.findViewById(R.id.article_webview);
    }

    /** The user follows a link in the page: the web view goes there and reports the load. */
    private static void followLink(WebView webView, String url) throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client is asked first, and false means the web view keeps the link itself. The URL
        // is then loaded and onPageStarted and onPageFinished are called by hand, as the web view
        // would call them. idleUntil with an always-true condition and a zero timeout serves as a
        // plain idle step.
        assertFalse(client.shouldOverrideUrlLoading(webView, url));
        webView.loadUrl(url);
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        TestApp.idleUntil(() -> true, 0);
    }

    @Test
    public void anArticleOpensFromTheFeedAndTheUserSwipesToTheNext() throws Exception {
        // the row after the first ad slot holds the fourth article
        ViewPager pager = openArticle(4);
        // Tapping feed row 4 must show the fourth article, art-1004, in the visible page.
        assertEquals(server.baseUrl() + "articles/art-1004.html", shadowOf(webView(visiblePage())).getLastLoadedUrl());

        // Pager item 4 is art-1005, because pager items count articles only, from art-1001 at item
        // 0, while feed rows also count the ad slot.
        pager.setCurrentItem(4);
        TestApp.idleUntil(() -> true, 0);
        assertEquals(server.baseUrl() + "articles/art-1005.html", shadowOf(webView(visiblePage())).getLastLoadedUrl());
        // back goes back inside the page first
        shadowOf(webView(visiblePage())).setCanGoBack(true);
        // With canGoBack set, back is handled by the web view's goBack, counted exactly once, and
        // the article stays open.
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(webView(visiblePage())).getGoBackInvocations());

        visiblePage().findViewById(R.id.close_button).performClick();
        // The close button must remove the pager, so the test waits until nothing is shown full
        // screen.
        TestApp.idleUntil(() -> fullScreen() == null, 5000);
    }

    @Test
    public void theOpenArticleLoadsAgainWhenTheScreenIsRecreated() throws Exception {
        openArticle(0);
        // the user turns the phone: the activity is recreated with the article open
        controller.recreate();
        idle();
        TestApp.idleUntil(() -> fullScreen() instanceof ArticlePagerFragment, 5000);
        assertEquals(server.baseUrl() + "articles/art-1001.html", shadowOf(webView(visiblePage())).getLastLoadedUrl());
    }

    @Test
    public void theGuidThePageReportsLoadsTheArticleAndItsPaywall() throws Exception {
        openArticle(0);
        View page = visiblePage();
        View lock = page.findViewById(R.id.locked_article_section);
        // Before the link is followed, the paywall section is hidden.
        assertEquals(View.GONE, lock.getVisibility());

        // the page links to a paid article; on that host the client asks the page for its GUID
        followLink(webView(page), REGIONAL_PAGE);
        // On the paid article's host the client injects a script that passes the page's guid meta
        // tag to READ_INTERFACE. The test then calls the bridge itself with art-1003, as that
        // script would.
        assertTrue(RecordingWebView.loaded.contains(
                "javascript:window.READ_INTERFACE.processContent( document.querySelector('meta[name=\"guid\"]').content )"));
        ((WebViewUtils.ArticleGuidBridge) shadowOf(webView(page)).getJavascriptInterface("READ_INTERFACE"))
                .processContent("art-1003");

        // The reported GUID must lead to a POST to /rss/get_article and make the lock section
        // visible, within ten seconds.
        TestApp.idleUntil(() -> lock.getVisibility() == View.VISIBLE, 10000);
        assertTrue(server.requests().contains("POST /rss/get_article"));
    }

    @Test
    public void shareSendsTheArticleUrlWithTheSharingSuffix() throws Exception {
        openArticle(0);
        visiblePage().findViewById(R.id.share_button).performClick();

        // Sharing starts a chooser that wraps an ACTION_SEND. Its text contains the article URL
        // with the utm_source and utm_medium parameters appended.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(
                server.baseUrl() + "articles/art-1001.html?utm_source=app&utm_medium=share"));
    }

    @Test
    public void anIncomingLinkOpensInAnArticleViewAndInTheOpenArticle() throws Exception {
        // A VIEW intent for an app link opens one ArticleFragment at that exact URL, and back
        // closes it again.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        assertTrue(fullScreen() instanceof ArticleFragment);
        assertEquals(LINK, shadowOf(webView(fullScreen().getView())).getLastLoadedUrl());
        controller.get().onBackPressed();
        TestApp.idleUntil(() -> fullScreen() == null, 5000);

        RecyclerView list = controller.get().findViewById(R.id.feed_recycler_view);
        list.getChildAt(0).performClick();
        TestApp.idleUntil(() -> fullScreen() instanceof ArticlePagerFragment, 5000);
        String other = "https://app.newsportal.example/artikel/other.html";
        // With an article pager open, a new link intent is loaded into the page already on screen.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
        TestApp.idleUntil(() -> other.equals(shadowOf(webView(visiblePage())).getLastLoadedUrl()), 5000);
        // other hosts are not the app's links
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org/x.html")));
        TestApp.idleUntil(() -> true, 0);
        // The foreign link must leave the page at the previous URL.
        assertEquals(other, shadowOf(webView(visiblePage())).getLastLoadedUrl());
    }

    @Test
    public void onTheFirstStartALinkWaitsForTheOnboardingToEnd() throws Exception {
        // With start(true, ...) the app begins with onboarding. The link's screen is not an
        // ArticleFragment until ON_BOARDING_FINISHED is posted, and then the looper is advanced
        // 1300 ms before the check.
        start(true, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        TestApp.idleUntil(() -> fullScreen() != null, 10000);
        assertFalse(fullScreen() instanceof ArticleFragment);
        EventPoster.post("ON_BOARDING_FINISHED", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        // the link opens, with a how-to tip above it
        Fragment article = null;
        // Scans every fragment and keeps the last ArticleFragment found, since the tip's fragment
        // is there as well.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            article = f instanceof ArticleFragment ? f : article;
        }
        assertEquals(LINK, shadowOf(webView(article.getView())).getLastLoadedUrl());
        settle();
    }

    @Test
    public void theFontSizeSetInTheSettingsReachesArticlePages() throws Exception {
        ViewPager pager = openArticle(0);
        // Following a link on the paid host makes the client send scripts to the page. At the
        // default size none of them calls setEditionFontSize.
        followLink(webView(visiblePage()), REGIONAL_PAGE);
        // at 100 % the page keeps its size
        assertFalse(RecordingWebView.loaded.toString().contains("setEditionFontSize"));

        MainActivity activity = controller.get();
        activity.findViewById(R.id.settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView size = activity.findViewById(R.id.font_size_text);
        // Each upsize step adds 10 %, so two taps go from 100 % to 120 %. Eight downsize taps
        // would go below 60 % but stop there after six, and the final upsize leaves 70 %.
        activity.findViewById(R.id.font_upsize).performClick();
        activity.findViewById(R.id.font_upsize).performClick();
        assertTrue(size.getText().toString().endsWith(": 120%"));
        for (int i = 0; i < 8; i++) {
            activity.findViewById(R.id.font_downsize).performClick();
        }
        // it stops at 60 %
        assertTrue(size.getText().toString().endsWith(": 60%"));
        activity.findViewById(R.id.font_upsize).performClick();

        // The new size shows only on a page loaded afterwards, so the test moves to pager item 1
        // and follows the link again.
        pager.setCurrentItem(1);
        TestApp.idleUntil(() -> true, 0);
        followLink(webView(visiblePage()), REGIONAL_PAGE);
        // At 70 % the script sent to the page must be the setEditionFontSize call with 11 and px.
        assertTrue(RecordingWebView.loaded.contains("javascript:obnoMex.setEditionFontSize(11, 'px')"));
    }
}
