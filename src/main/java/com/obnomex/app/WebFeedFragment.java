package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obnomex.app.model.CategoryList;

import app.webclient.DeepLinkWebViewClient;
import app.webview.WebViewUtils;

import de.inFrankenNews.news.R;

/**
 * The tab of a category configured with a webViewUrl: it shows that page in a web view instead
 * of a feed list. Pull-to-refresh reloads the page.
 */
public class WebFeedFragment extends FeedFragment {

    private InfWebView mWebView;
    private String mLoadedUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_feed, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.feed_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.brandPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mWebView = view.findViewById(R.id.web_feed_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setUserAgentString(WebViewUtils.buildUserAgent());
        mWebView.setWebViewClient(new DeepLinkWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mSwipeRefreshLayout.setRefreshing(false);
                showTitle();
            }
        });
        return view;
    }

    /**
     * Loads the category's page once; later calls (resume, init done) keep the page as it is.
     */
    @Override
    public void initCategory() {
        CategoryList categories = InfApp.getInstance().getNewsCategories();
        if (categories == null || mWebView == null) {
            return;
        }
        mCategory = categories.findCategoryById(mCategoryId);
        if (mCategory != null && mCategory.hasWebViewUrl() && !mCategory.getWebViewUrl().equals(mLoadedUrl)) {
            mLoadedUrl = mCategory.getWebViewUrl();
            mWebView.loadUrl(mLoadedUrl);
        }
    }

    /**
     * A web tab has no feed, so the bar shows its category's name when the tab is selected (the
     * feed tabs' handling of the event needs a feed).
     */
    @Override
    public boolean uiEvent(String s, Object o) {
        if (s.equals("SELECTED_POSITION_CHANGED") && canHandleUIEvent()
                && CategoryList.getPosition(mCategoryId) == (int) o) {
            showTitle();
        }
        return super.uiEvent(s, o);
    }

    /** MainActivity changes the bar's title only while this tab is the current page. */
    private void showTitle() {
        if (mCategory != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setFeedName(mCategoryId, mCategory.getTitle());
        }
    }

    @Override
    public void onRefresh() {
        if (mWebView != null && mLoadedUrl != null) {
            mSwipeRefreshLayout.setRefreshing(true);
            mWebView.reload();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
