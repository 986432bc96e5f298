/*
 * Shows one article or web page in a WebView, with back, forward, share and close controls, a pay
 * wall section and purchase buttons. Factory methods put either a URL or a feed id and article
 * GUID into the arguments, onCreate reads them back, and onCreateView builds the views, configures
 * the WebView and resolves the Article from its feed. The URL is then loaded when the fragment is
 * visible: from onCreateView, onResume, setUserVisibleHint or a START_LOADING_ARTICLE event, most
 * of which check the shared mArticleLoaded flag first. Events received through EventPoster drive
 * reloads, access changes, price updates, backend article fetches and purchase results, and access
 * changes end in setupViews, which shows or hides the locked section.
 */
package com.obnomex.app;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.app.model.Article;
import com.obnomex.app.model.Feed;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;
import com.obnomex.p4p.core.HttpRequestFactory;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.welritec.WelriTecProvider;
import com.obnomex.util.ShareHelper;

import de.inFrankenNews.news.R;

import app.brivetor.Issue;
import app.brivetor.Product;
import app.brivetor.Purchase;

import app.drawer.DataProtectionFragment;
import app.drawer.UserAccountFragment;

import app.webclient.VideoEnabledWebChromeClient;

import app.webview.ArticleWebViewClient;
import app.webview.ProgressChromeClient;
import app.webview.WebViewCallbacks;
import app.webview.WebViewUtils;

import ads.AdConfig;
import tools.WebTools;
import tracking.Tracking;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as event listener, full-screen video listener, click and touch listener and
 * WebView page callback, and it tells the sources apart by event name or by view identity.
 */
public class ArticleFragment extends BaseFragment implements EventListener, VideoEnabledWebChromeClient.WebViewListener, View.OnClickListener, View.OnTouchListener, WebViewCallbacks {

    /**
     * Argument keys read back in onCreate; the URL itself is stored under the literal
     * "ARTICLE_URL" by the factories and by loadUrl.
     */
    public static final String K_ARTICLE_POSITION_IN_VIEW_PAGER = "ARTICLE_POSITION_IN_VIEW_PAGER";
    public static final String K_USE_PARALLAX = "USE_PARALLAX";
    public static final String K_HIDE_CLOSE_BUTTON = "HIDE_CLOSE_BUTTON";
    public static final String K_FEED_ID = "feedId";
    public static final String K_ARTICLE_GUID = "articleGuid";
    public static final String K_OPENED_FROM_PAY_WALL = "OPENED_FROM_PAY_WALL";

    /**
     * Tags sent along with fragments posted in FRAGMENT_IN_DRAWER_CHANGED; this class passes
     * TAG_LOGIN for the login page.
     */
    public static final String TAG_LOGIN = "loginFragment";
    public static final String TAG_USER_PROFILE = "userProfileFragment";

    /**
     * When both feed id and GUID are set, onCreateView resolves mFeed, mArticle and mArticleUrl
     * from them before anything is loaded.
     */
    private String mFeedId;
    private String mArticleGuid;
    /**
     * Boxed so START_LOADING_ARTICLE can compare it with the posted page index; onCreate fills it
     * with getInt, which yields 0 when the key is absent, as with URL-based instances.
     */
    private Integer mArticlePositionInViewPager;
    /**
     * URL the WebView loads; replaced by the Article's URL when the article is found in its feed,
     * and by loadUrl.
     */
    private String mArticleUrl;
    private Feed mFeed;
    /**
     * Article metadata that drives the pay wall; set from the feed or from the backend response,
     * and cleared in onPageStarted once navigation leaves a single-entry history.
     */
    private Article mArticle;
    private ViewGroup mLockedArticleSection;
    /**
     * Computed in setupViews from SSO access or document access to mProductIssue; read only by
     * shouldLockArticle.
     */
    private boolean mHasAccess;
    private boolean mUseParallax;
    private boolean mHideCloseButton;
    private boolean mOpenedFromPayWall;
    /**
     * Issue found by GUID; a purchase starts only when it and the chosen product are both present.
     */
    private Issue mProductIssue;
    /**
     * Set by loadArticle and after state restore; onResume, setUserVisibleHint and
     * START_LOADING_ARTICLE load only while it is false.
     */
    private boolean mArticleLoaded;
    /**
     * Pending backend request for an article by GUID; a completion event is processed only if its
     * object is this request, and onPageStarted clears it so a response arriving after navigation
     * is ignored.
     */
    private HttpRequestFactory.HttpRequest mGetArticleRequest;

    private InfWebView mMainWebView;

    /**
     * Set only when onCreateView's container is an InfViewPager; swiping is locked through it
     * while a full-screen custom view is shown.
     */
    private InfViewPager mParentViewPager;
    private View mCurrentCustomView;
    private WebChromeClient.CustomViewCallback mCurrCustomViewCallback;
    /**
     * Set by a LOAD_URL event; the next onHideCustomView then skips saveScrollPosition once and
     * clears it.
     */
    private boolean mLoadFromOutside;

    private AppBarLayout mAppBarLayout;
    private FrameLayout mFullScreenContainer;
    private ProgressBar mProgressBar;
    private View mHorizontalLine;

    private ImageButton mBackButton;
    private ImageButton mForwardButton;
    private ImageButton mShareButton;
    private ImageButton mCloseButton;
    private TextView mTermsOfUseButton1;
    private TextView mTermsOfUseButton2;
    private TextView mDataProtectionButton1;
    private TextView mDataProtectionButton2;
    private TextView mBuyAboButton;
    private TextView mBuyAboTip;
    private TextView mBuyArticleButton;
    private TextView mBuyArticleTip;
    private TextView mLoginButton;
    /**
     * Value the next progress animation starts from; reset to 0 when a page reaches 100.
     */
    private int currentProgress = 0;

    /**
     * Products found by type in setupProducts; price events and purchase results are matched
     * against them by product id or by identity.
     */
    private Product mSingleProduct;
    private Product mAboProduct;
    /**
     * Set by loadUrl when the fragment cannot load right away; onResume then loads mArticleUrl and
     * clears it.
     */
    private boolean mForceLoad = false;

    /**
     * Touch start from ACTION_DOWN, compared on ACTION_MOVE to tell vertical swipes from
     * horizontal ones; cleared on ACTION_UP.
     */
    private float startFingerPositionY = 0;
    private float startFingerPositionX = 0;

    /**
     * Plain URL instance: close and share buttons visible, no parallax layout, not opened from the
     * pay wall.
     */
    public static ArticleFragment newInstance(String url) {
        ArticleFragment fragment = new ArticleFragment();

        Bundle args = new Bundle();
        args.putString("ARTICLE_URL", url);
        args.putBoolean(K_HIDE_CLOSE_BUTTON, false);
        args.putBoolean(K_USE_PARALLAX, false);
        args.putBoolean(K_OPENED_FROM_PAY_WALL, false);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * Does not write K_OPENED_FROM_PAY_WALL, so onCreate falls back to false for it.
     */
    public static ArticleFragment newInstance(String url, boolean hideCloseButton, boolean useParallax) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString("ARTICLE_URL", url);
        args.putBoolean(K_HIDE_CLOSE_BUTTON, hideCloseButton);
        args.putBoolean(K_USE_PARALLAX, useParallax);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Feed-based instance with no URL or parallax flag, so onCreate defaults mUseParallax to true
     * and leaves mArticleUrl null until onCreateView finds the article in the feed.
     */
    public static ArticleFragment newInstance(String feedId, String articleGuid, int posInViewPager) {
        ArticleFragment fragment = new ArticleFragment();

        Bundle args = new Bundle();
        args.putString(K_FEED_ID, feedId);
        args.putString(K_ARTICLE_GUID, articleGuid);
        args.putInt(K_ARTICLE_POSITION_IN_VIEW_PAGER, posInViewPager);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Used for drawer pages such as login; it always hides close and share, and the pay-wall flag
     * decides in evExternalAboCheckStatusValid whether the drawer closes or a back press is sent.
     */
    public static ArticleFragment newInstance(String url, boolean openedFromPayWall) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString("ARTICLE_URL", url);
        args.putBoolean(K_HIDE_CLOSE_BUTTON, true);
        args.putBoolean(K_USE_PARALLAX, false);
        args.putBoolean(K_OPENED_FROM_PAY_WALL, openedFromPayWall);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field keeps its Java default, so mUseParallax is false and
        // mArticleUrl null.
        if (getArguments() != null) {
            mFeedId = getArguments().getString(K_FEED_ID, null);
            mArticleGuid = getArguments().getString(K_ARTICLE_GUID, null);
            mArticlePositionInViewPager = getArguments().getInt(K_ARTICLE_POSITION_IN_VIEW_PAGER);
            // The default of true means that of the factories only the feed-based one yields the
            // parallax layout.
            mUseParallax = getArguments().getBoolean(K_USE_PARALLAX, true);
            mArticleUrl = getArguments().getString("ARTICLE_URL");
            mHideCloseButton = getArguments().getBoolean(K_HIDE_CLOSE_BUTTON);
            mOpenedFromPayWall = getArguments().getBoolean(K_OPENED_FROM_PAY_WALL, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        int layoutId = mUseParallax ? R.layout.fragment_article_parallax : R.layout.fragment_article;
        // Pay wall and legal buttons below are null-checked before a listener is attached, while
        // the toolbar buttons further down are used without a check.
        View rootView = inflater.inflate(layoutId, container, false);

        mLoginButton = (TextView) rootView.findViewById(R.id.login_button);
        if (mLoginButton != null) {
            mLoginButton.setOnClickListener(this);
        }

        mBuyAboButton = (TextView) rootView.findViewById(R.id.buy_abo_button);
        if (mBuyAboButton != null) {
            mBuyAboButton.setOnClickListener(this);
        }

        mBuyArticleButton = (TextView) rootView.findViewById(R.id.buy_single_article_button);
        if (mBuyArticleButton != null) {
            mBuyArticleButton.setOnClickListener(this);
        }

        mDataProtectionButton1 = (TextView) rootView.findViewById(R.id.data_protection_button_1);
        if (mDataProtectionButton1 != null) {
            mDataProtectionButton1.setOnClickListener(this);
        }

        mDataProtectionButton2 = (TextView) rootView.findViewById(R.id.data_protection_button_2);
        if (mDataProtectionButton2 != null) {
            mDataProtectionButton2.setOnClickListener(this);
        }

        mTermsOfUseButton1 = (TextView) rootView.findViewById(R.id.terms_of_use_button_1);
        if (mTermsOfUseButton1 != null) {
            mTermsOfUseButton1.setOnClickListener(this);
        }

        mTermsOfUseButton2 = (TextView) rootView.findViewById(R.id.terms_of_use_button_2);
        if (mTermsOfUseButton2 != null) {
            mTermsOfUseButton2.setOnClickListener(this);
        }

        mBuyAboTip = (TextView) rootView.findViewById(R.id.buy_abo_tip);
        mBuyArticleTip = (TextView) rootView.findViewById(R.id.buy_article_tip);

        mMainWebView = rootView.findViewById(R.id.article_webview);
        // Must run before any load, since it installs the settings, clients and JavaScript bridge
        // that the first page already needs.
        setupWebView();

        mLockedArticleSection = (ViewGroup) rootView.findViewById(R.id.locked_article_section);

        if (container instanceof InfViewPager) {
            mParentViewPager = (InfViewPager) container;
        }

        mAppBarLayout = rootView.findViewById(R.id.article_app_bar_layout);
        mProgressBar = rootView.findViewById(R.id.article_progress_bar);
        mHorizontalLine = rootView.findViewById(R.id.article_horizontal_line);
        mFullScreenContainer = rootView.findViewById(R.id.article_additional_views_container);

        // Back and forward start disabled and are enabled later by onWebViewHistoryChanged from
        // canGoBack and canGoForward.
        mBackButton = rootView.findViewById(R.id.back_button);
        mBackButton.setOnClickListener(this);
        mBackButton.setEnabled(false); // disabled at first
        mForwardButton = rootView.findViewById(R.id.forward_button);
        mForwardButton.setOnClickListener(this);
        mForwardButton.setEnabled(false); // disabled at first
        mShareButton = rootView.findViewById(R.id.share_button);
        mShareButton.setOnClickListener(this);
        // The same mHideCloseButton flag also turns off the font size feature in setupWebView and
        // the VISIBLE_WEBVIEW_CHANGED posts.
        mShareButton.setVisibility(mHideCloseButton ? View.GONE : View.VISIBLE);
        mCloseButton = rootView.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(this);
        mCloseButton.setVisibility(mHideCloseButton ? View.GONE : View.VISIBLE);

        // Runs before the load below because a feed hit replaces mArticleUrl with the Article's
        // own URL.
        if (mFeedId != null && mArticleGuid != null) {
            loadArticleObject(mFeedId, mArticleGuid);
        }

        // Only the visible page loads here; other pager pages wait for setUserVisibleHint,
        // onResume or START_LOADING_ARTICLE.
        if (getUserVisibleHint()) {

            // A fresh start, or a restore that returns null, loads the URL; mArticleLoaded is set
            // in both cases, so a restored history is not overwritten later.
            if (savedInstanceState == null || mMainWebView.restoreState(savedInstanceState) == null) {
                loadArticle(mArticleUrl);
            }
            mArticleLoaded = true;
        }

        // mArticle is set here only by a feed hit; a backend lookup calls these two methods itself
        // when its response arrives.
        if (mArticle != null) {
            setupViews();
            setupProducts();
        }


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers for the events handled in uiEvent each time the fragment resumes.
        EventPoster.register("START_LOADING_ARTICLE", this);
        EventPoster.register("LOAD_URL", this);
        EventPoster.register("evUserIssuesUpdated", this);
        EventPoster.register("evExternalAboCheckStatusValid", this);
        EventPoster.register("evExternalAboCheckStatusInvalid", this);
        EventPoster.register("evExternalAboCheckStatusFailedToCheck", this);
        EventPoster.register("evCMPChanged", this);

        // A visible non-drawer instance announces its WebView, then loads if nothing is loaded yet
        // or loadUrl deferred a URL.
        if (getUserVisibleHint() && !mHideCloseButton) {
            EventPoster.post("VISIBLE_WEBVIEW_CHANGED", mMainWebView);

            if (!mArticleLoaded || mForceLoad) {
                loadArticle(mArticleUrl);
                if (mForceLoad) {
                    mForceLoad = false;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops and pauses the WebView, detaches it and destroys it; an exception during these
        // steps is printed, not thrown.
        if (mMainWebView != null) {
            try {
                mMainWebView.stopLoading();
                mMainWebView.onPause();
                ViewGroup parent = (ViewGroup) mMainWebView.getParent();
                parent.removeView(mMainWebView);
                // Clears the parent's other children as well, not only the WebView.
                parent.removeAllViews();
                mMainWebView.destroy();
                mMainWebView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // WebView state is saved only outside the smartphone UI, so only those layouts can restore
        // navigation history in onCreateView.
        if (!isSmartphoneUi()) {
            if (mMainWebView != null) {
                mMainWebView.saveState(outState);
            }
        }
    }

    /**
     * Full-screen video: the custom view replaces the WebView in mFullScreenContainer and the
     * pager is locked against swipes; onHideCustomView reverses each step.
     */
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        mFullScreenContainer.setVisibility(View.VISIBLE);
        mMainWebView.setVisibility(View.INVISIBLE);
        mFullScreenContainer.addView(view);
        mCurrentCustomView = view;
        // Kept so onHideCustomView can tell the WebView the custom view was dismissed.
        mCurrCustomViewCallback = callback;

        if (mParentViewPager != null) {
            mParentViewPager.setSwipeLocked(true);
        }
    }

    /**
     * Most load paths end here; it marks the fragment loaded and, when a feed and a GUID are
     * known, reports an article view with the feed's ivw code.
     */
    private void loadArticle(String articleUrl) {
        mMainWebView.loadUrl(articleUrl);

        mArticleLoaded = true;

        if (mArticleGuid != null && !mArticleGuid.isEmpty() && mFeed != null) {
            Tracking.ArticleTracker.trackArticle(mFeed.getIvwCode(), mArticleGuid);
        }
    }

    /**
     * Public way to replace the page; the URL is also written to the arguments so a recreated
     * fragment reads it in onCreate, which needs arguments set, as every factory does.
     */
    public void loadUrl(String articleUrl) {
        mArticleUrl = articleUrl;
        getArguments().putString("ARTICLE_URL", mArticleUrl);

        // Loads now only when resumed with a WebView; otherwise mForceLoad makes onResume load it.
        if (isResumed() && mMainWebView != null) {
            loadArticle(mArticleUrl);
        } else {
            // load as soon as the fragment is resumed
            mForceLoad = true;
        }
    }

    /**
     * Undoes onShowCustomView: unlocks swiping, removes the custom view, notifies the callback and
     * shows the WebView again.
     */
    @Override
    public void onHideCustomView() {
        if (mParentViewPager != null) {
            mParentViewPager.setSwipeLocked(false);
        }

        if (mCurrentCustomView != null) {
            mFullScreenContainer.removeView(mCurrentCustomView);
        }

        if (mCurrCustomViewCallback != null) {
            // The WebView is told the custom view is hidden before it becomes visible again.
            mCurrCustomViewCallback.onCustomViewHidden();
        }

        mFullScreenContainer.setVisibility(View.INVISIBLE);
        mMainWebView.setVisibility(View.VISIBLE);

        // After a LOAD_URL event the scroll position is not saved for that one hide.
        if (!mLoadFromOutside) {
            mMainWebView.saveScrollPosition();
        }
        mLoadFromOutside = false;

        mCurrentCustomView = null;

        mCurrCustomViewCallback = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupWebView() {
        // Synchronizes the SSO cookie before any load starts in this WebView.
        WebViewUtils.syncSsoCookie();

        // LOAD_NO_CACHE makes every load go to the network instead of the HTTP cache.
        mMainWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The touch listener is attached only for the parallax layout, where onTouch collapses and
        // expands the app bar.
        if (mUseParallax)
            mMainWebView.setOnTouchListener(this);

        mMainWebView.getSettings().setUserAgentString(WebViewUtils.buildUserAgent());
        mMainWebView.setScrollContainer(true);
        mMainWebView.getSettings().setUseWideViewPort(true);
        mMainWebView.getSettings().setJavaScriptEnabled(true);
        mMainWebView.getSettings().setDomStorageEnabled(true);
        mMainWebView.getSettings().setBuiltInZoomControls(true);
        mMainWebView.getSettings().setUseWideViewPort(true);
        mMainWebView.getSettings().setDisplayZoomControls(false);
        mMainWebView.getSettings().setSupportZoom(true);
        mMainWebView.getSettings().setLoadWithOverviewMode(true);
        mMainWebView.getSettings().setAllowFileAccess(true);

        // Exposed to page JavaScript as READ_INTERFACE with this fragment as listener; GUIDs it
        // reports arrive in onArticleGuidFound, which resolves pay wall data for pages loaded by
        // URL.
        WebViewUtils.ArticleGuidBridge bridge = new WebViewUtils.ArticleGuidBridge();
        bridge.setListener(this);
        mMainWebView.addJavascriptInterface(bridge, "READ_INTERFACE");

        // Reports page start, finish and history changes to this fragment; font size handling is
        // on only for non-drawer instances.
        ArticleWebViewClient webViewClient = new ArticleWebViewClient();
        webViewClient.setPageListener(this);
        webViewClient.setFontSizeEnabled(!mHideCloseButton);
        mMainWebView.setWebViewClient(webViewClient);

        // Takes this fragment as listener and forwards progress to onWebViewProgressChanged.
        ProgressChromeClient chromeClient = new ProgressChromeClient(this, mMainWebView);
        chromeClient.setProgressListener(this);
        mMainWebView.setWebChromeClient(chromeClient);

        mMainWebView.getSettings().setSupportMultipleWindows(false);    // block new views, open in same webview instead
        CookieManager.getInstance().setAcceptThirdPartyCookies(mMainWebView, true);
        mMainWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        // Ad configuration is applied after all settings and clients are installed.
        AdConfig.instance.applyTo(mMainWebView);

    }

    /**
     * Dispatches by view identity; the purchase buttons register for purchase result events before
     * the purchase starts, so results posted meanwhile reach uiEvent.
     */
    @Override
    public void onClick(View v) {

        if (v == mBuyAboButton || v == mBuyArticleButton) {
            EventPoster.register("evWelriTecPurchaseSuccess", this);
            EventPoster.register("evWelriTecPurchaseFailed", this);
            EventPoster.register("evWelriTecPurchaseCancelled", this);
            EventPoster.register("evWelriTecPurchaseInitiated", this);
        }

        if (v == mBackButton) {
            // Buttons can be tapped before onWebViewHistoryChanged updates them, so the history is
            // checked again.
            if (mMainWebView.canGoBack()) {
                mMainWebView.goBack();
            }
        } else if (v == mForwardButton) {
            if (mMainWebView.canGoForward()) {
                mMainWebView.goForward();
            }
        } else if (v == mShareButton) {
            shareArticle();
        } else if (v == mCloseButton) {
            // Closing clears the visible WebView announcement, resets drawer mode and pops the
            // current activity's back stack.
            EventPoster.post("VISIBLE_WEBVIEW_CHANGED", null);
            EventPoster.post("DRAWER_MODE_CHANGED", 0);
            App.getInstance().getCurrentActivity().getSupportFragmentManager().popBackStack();
        } else if (v == mLoginButton && getActivity() != null) {
            ArticleFragment loginFragment = ArticleFragment.newInstance(UserAccountFragment.getLoginUrl(), true );
            EventPoster.post("FRAGMENT_IN_DRAWER_CHANGED", new Object[]{loginFragment, true, true, TAG_LOGIN, true});

            EventPoster.post("DRAWER_MODE_CHANGED", 0);
            ((MainActivity)getActivity()).openDrawer();
        } else if (v == mBuyAboButton) {
            // Needs both the product and the issue; otherwise the click does nothing beyond the
            // registrations above.
            if (mAboProduct != null && mProductIssue != null) {
                App.getInstance().getAccessPolicy().purchase(mAboProduct, mProductIssue);
            }
        } else if (v == mBuyArticleButton) {
            if (mSingleProduct != null && mProductIssue !=null) {
                App.getInstance().getAccessPolicy().purchase(mSingleProduct, mProductIssue);
            }
        } else if (getActivity() != null && (v == mDataProtectionButton1 || v == mDataProtectionButton2)) {
            EventPoster.post("FRAGMENT_IN_DRAWER_CHANGED", new Object[]{new DataProtectionFragment(), true, true, null, true});
            ((MainActivity)getActivity()).openDrawer();
        } else if (getActivity() != null && (v == mTermsOfUseButton1 || v == mTermsOfUseButton2)) {
            // Terms URL comes from the settings key termsUrl; optString yields an empty string
            // when it is absent.
            ArticleFragment turFragment = ArticleFragment.newInstance(App.getInstance().getInitState().getDataStore().getSettings().optString("termsUrl"), true, false );
            EventPoster.post("FRAGMENT_IN_DRAWER_CHANGED", new Object[]{turFragment, true, true, null, true});
            ((MainActivity)getActivity()).openDrawer();
        }

    }

    /**
     * Builds an email body of the page title, two breaks, the cleaned URL without its query plus
     * the sharing suffix, and a fixed footer, then hands it to ShareHelper with an empty subject.
     */
    private void shareArticle() {
        String currentUrl = mMainWebView.getUrl();
        if (currentUrl == null) {
            return;
        }
        String url = WebTools.UrlCleaner.clean(currentUrl);

        try {
            // Keeps only the part before the first '?', so for a URL ending in /a?x=1 the shared
            // link ends in /a.
            url = url.split("\\?")[0];
        } catch (Exception igored){}

        StringBuilder textToShareBuilder = new StringBuilder();
        textToShareBuilder.append(mMainWebView.getTitle());
        textToShareBuilder.append("<br/>");
        textToShareBuilder.append("<br/>");
        textToShareBuilder.append(url);

        String sharingUrlSuffix = App.getInstance().getInitState().getDataStore().getSettings().optString("sharingUrlSuffix");
        // A leading '?' is removed because the code below adds its own separator; for suffix
        // ?src=app a URL ending in /a becomes /a?src=app.
        if (!sharingUrlSuffix.isEmpty()) {
            sharingUrlSuffix = sharingUrlSuffix.replace("?", "");
        }

        Uri uri = Uri.parse(url);
        // Opaque URIs such as mailto: are not shared at all.
        if (uri.isOpaque()) {
            return;
        }

        int paramCount = uri.getQueryParameterNames().size();
        // An empty suffix is contained in every string, so nothing is appended when the setting is
        // absent.
        if (!url.contains(sharingUrlSuffix)){
            if (paramCount > 0){
                textToShareBuilder.append("&");
            } else {
                textToShareBuilder.append("?");
            }
            textToShareBuilder.append(sharingUrlSuffix);
        }

        textToShareBuilder.append("<br/>");
        textToShareBuilder.append("<br/>");
        textToShareBuilder.append("Gesendet aus der Beispielportal.example-App: https://play.google.com/store/apps/details?id=com.example.portal");

        ShareHelper.shareByEmail(getActivity(), "", textToShareBuilder.toString());
    }

    /**
     * Can be called before onCreateView, hence the WebView null checks; in that case onCreateView
     * performs the load itself.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && mMainWebView != null && !mHideCloseButton) {
            EventPoster.post("VISIBLE_WEBVIEW_CHANGED", mMainWebView);
        }

        // Loads the first time the page becomes visible, as long as the WebView exists.
        if (isVisibleToUser && !mArticleLoaded && mMainWebView != null) {
            loadArticle(mArticleUrl);
        }
    }

    /**
     * Returning false leaves new-window URLs to the WebView's default handling.
     */
    @Override
    public boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView view, String url) {
        // do not handle anything here
        return false;
    }

    @Override
    public void onPageStarted() {

        // Unless the history holds a single entry, the page is no longer the resolved article:
        // mArticle is cleared, the lock hidden and article tracking reset.
        if (mLockedArticleSection != null) {
            if (!WebViewUtils.isSingleEntryHistory(mMainWebView.copyBackForwardList())) {
                mArticle = null;
                mLockedArticleSection.setVisibility(View.GONE);
                Tracking.ArticleTracker.reset();
            }
        }

        // Dropping the request makes any later completion event for it a no-op in uiEvent.
        mGetArticleRequest = null;

        // Hiding, zeroing and showing again restarts the bar from empty for the new page.
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.VISIBLE);

        mHorizontalLine.setVisibility(View.INVISIBLE);

        // The parallax app bar is expanded at each page start.
        if (mUseParallax) {
            mAppBarLayout.setExpanded(true, true);
        }
    }

    @Override
    public void onPageFinished() {

        // The bar is hidden and the divider line shown once loading ends.
        mProgressBar.setVisibility(View.INVISIBLE);
        mHorizontalLine.setVisibility(View.VISIBLE);

    }

    /**
     * With a feed id, finds feed and article in the init state and takes the article's URL;
     * without one, as from the JavaScript bridge, fetches the article from the backend unless
     * mArticle already has this GUID.
     */
    private void loadArticleObject(String feedId, String articleGuid) {

        // Without init state nothing is resolved, not even the issue.
        if (App.getInstance().getInitState() == null) {
            return;
        }

        if (articleGuid != null) {
            // The issue is looked up before the feed, so it is set even when the feed or article
            // lookup below returns early.
            mProductIssue = InfApp.getInstance().findArticleById(articleGuid);
        } else {
            mProductIssue = null;
        }

        if (feedId != null) {

            P4PDataSource feedSource = App.getInstance().getInitState().getEntry(feedId);
            if (feedSource == null) {
                return;
            }

            mFeed = (Feed) feedSource.getData();
            if (mFeed == null) {
                return;
            }

            mArticle = mFeed.findArticle(articleGuid);
            if (mArticle == null) {
                return;
            }

            mArticleUrl = mArticle.getArticleUrl();
        } else {
            // For example, if mArticle has GUID g1, a reported g1 does nothing, while g2 is
            // tracked and requested.
            if (articleGuid != null && (mArticle == null || !mArticle.getArticleGuid().equals(articleGuid))) {

                // "news_app" is the tracking code used when no feed is known.
                String ivwCode = mFeed != null ? mFeed.getIvwCode() : "news_app";
                Tracking.ArticleTracker.trackArticle(ivwCode, articleGuid);

                // we don't have the article available, try to load it from BE
                getArticleByGuid(articleGuid);
            }
        }

    }

    private void getArticleByGuid(String articleGuid) {

        // "missing" is the fallback when RssApiBaseUrl is absent, and then no request is sent; the
        // base URL has "get_article" appended directly.
        String endPoint = App.getInstance().getInitState().getDataStore().getSettings().optString("RssApiBaseUrl", "missing");
        if (endPoint.equals("missing")) {
            return;
        }
        // send request
        Map<String, String> params = new HashMap<>();
        params.put("articleGUID", articleGuid);

        // Registration precedes executeAsync so the completion event cannot arrive before this
        // fragment listens for it.
        EventPoster.register("P4PHttp_asyncReqDone", this);
        mGetArticleRequest = App.getInstance().getCacheStore().newPost(endPoint + "get_article")
                .addHeader("accept", "application/json")
                .addFormParams(params).build2();
        mGetArticleRequest.executeAsync();
    }

    /**
     * Accepts only HTTP 200 with a JSON body whose foundArticle is true and feedArticle is an
     * object; then builds the Article and refreshes the pay wall and prices.
     */
    private void processArticleResponse() {
        if (mGetArticleRequest == null) {
            return;
        }

        if (mGetArticleRequest.getResult() != null) {
            try {
                if (mGetArticleRequest.getResult().getCode() == 200) {
                    String body = mGetArticleRequest.getResult().getBody();
                    if (body != null) {
                        JSONObject resp = new JSONObject(body);
                        // getBoolean throws JSONException when foundArticle is absent; the
                        // exception is printed and the request still cleared.
                        if (resp.getBoolean("foundArticle")) {
                            JSONObject articleJson = resp.optJSONObject("feedArticle");
                            if (articleJson != null) {
                                mArticle = new Article(articleJson);
                                setupViews();
                                setupProducts();
                            }
                        }
                    }
                }
            } catch (JSONException ignore) {ignore.printStackTrace();}
            // Cleared once any result exists, whatever its outcome.
            mGetArticleRequest = null;
        }

    }

    @Override
    public boolean uiEvent(String eventName, Object obj) {
        // evCMPChanged is handled even when canHandleUIEvent is false; all other events must pass
        // that check first.
        if (eventName.equals("evCMPChanged")) {
            reloadContent();
            return true;
        }
        if (!canHandleUIEvent()) {
            return false;
        }

        if (eventName.equals("START_LOADING_ARTICLE")) {
            // The pager posts the index of the page to load; for example index 3 loads the
            // fragment at position 3 if not yet loaded, and position 2 ignores it.
            if (mArticlePositionInViewPager != null && ((Integer) obj).intValue() == mArticlePositionInViewPager.intValue() && !mArticleLoaded && mMainWebView != null && mArticleUrl != null) {

                loadArticle(mArticleUrl);

            }
            return true;
        } else if (eventName.equals("LOAD_URL")) {

            // Loads into the visible fragment only, without changing mArticleUrl, so a later
            // reload from onResume or loadUrl uses the original URL.
            if (getUserVisibleHint()) {
                loadArticle((String) obj);
                mLoadFromOutside = true;
            }
            return true;

        } else if (eventName.equals("evExternalAboCheckStatusValid")) {
            // When this instance shows the login page, a valid subscription closes it: the drawer
            // closes if opened from the pay wall, otherwise a back press is sent; any other page
            // re-checks access and reloads.
            if (mArticleUrl != null && mArticleUrl.equals(UserAccountFragment.getLoginUrl()) && getActivity() != null) {
                if (mOpenedFromPayWall) {
                    EventPoster.post("CLOSE_DRAWER", null);
                } else {
                    getActivity().onBackPressed();
                }

            } else {
                setupViews();
                if (mMainWebView != null) {
                    mMainWebView.reload();
                }
            }
            return true;

        } else if (eventName.equals("evAboProductSkuLoadingDone")) {
            // Only a price for one of this fragment's products updates the buttons, matched by
            // product id.
            if (obj instanceof Product) {
                Product loadedProduct = (Product) obj;
                if ((mAboProduct != null && loadedProduct.getProductId().equals(mAboProduct.getProductId()))
                        || (mSingleProduct != null && loadedProduct.getProductId().equals(mSingleProduct.getProductId()))) {
                    updatePrice(loadedProduct);
                }
            }
            return true;
        } else if (eventName.equals("P4PHttp_asyncReqDone")) {
            if (mGetArticleRequest != null && obj == mGetArticleRequest) {
                processArticleResponse();
            }
            return true;
        } else if (eventName.equals("evWelriTecPurchaseSuccess")) {

            if (obj instanceof Purchase) {
                Purchase purchase = (Purchase) obj;
                Issue localRecord = purchase.localRecord;

                // Identity check; a single-article purchase triggers restoreItems for that product
                // id.
                if (purchase.purchaseRecord == mSingleProduct) {
                    WelriTecProvider.getInstance().restoreItems(new HashSet<String>(Collections.singletonList(mSingleProduct.getProductId())));
                }

                // The purchased issue is added to the user's issues.
                if (localRecord != null) {
                    App.getInstance().getUserIssuesPolicy().addUserIssues(false, localRecord);
                }
            }
            return true;
        } else if (eventName.equals("evUserIssuesUpdated")) {
            setupViews();
            return true;
        }

        return false;
    }

    private void setupViews() {

        // Access comes from a local SSO subscription with access, or from document access to
        // mProductIssue.
        SsoAccessCheck ssoAccess = InfApp.getInstance().findFirstLocalAbo();
        boolean hasDocAccess = mProductIssue != null && App.getInstance().getAccessPolicy().hasDocAccess(mProductIssue);
        mHasAccess = (ssoAccess != null && ssoAccess.getAccess()) || hasDocAccess;

        if (mLockedArticleSection != null && mArticle != null) {
            // The section shows only for a paid article without access.
            boolean shouldLock = shouldLockArticle(mArticle.isPaid());
            mLockedArticleSection.setVisibility(shouldLock ? View.VISIBLE : View.GONE);

            if (shouldLock) {
                // After 100 ms the app bar is expanded and the WebView scrolled to the top.
                mMainWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAppBarLayout.setExpanded(true);
                        if (mMainWebView != null) {
                            mMainWebView.scrollTo(0, 0);
                        }
                    }
                }, 100);
            }
        }
    }

    private void setupProducts() {
        // Prices need both buy buttons and a session; without them no product is looked up.
        if (mBuyArticleButton == null || mBuyAboButton == null || App.getInstance().getInitState() == null || App.getInstance().getInitState().getSessionInfo() == null) {
            return;
        }

        // Each product type found gets its price loaded; a missing type leaves its field null and
        // its button unchanged.
        mSingleProduct = InfApp.getInstance().findItemByType(Product.ProductType.SINGLE_PURCHASE);
        if (mSingleProduct != null) {
            loadPrice(mSingleProduct);
        }
        mAboProduct = InfApp.getInstance().findItemByType(Product.ProductType.ABO_30);
        if (mAboProduct != null) {
            loadPrice(mAboProduct);
        }

    }

    private void loadPrice(Product product) {
        // A cached price is used only when SKU details exist and the text is not "--"; otherwise
        // uiEvent receives evAboProductSkuLoadingDone and calls updatePrice.
        if (product.getSkuDetails() != null && product.getPriceText() != null && !product.getPriceText().equals("--")) {
            updatePrice(product);
        } else {
            // wait until price is loaded
            EventPoster.register("evAboProductSkuLoadingDone", this);
            product.loadSkuDetails();
        }
    }

    /**
     * Locks only a paid article without access; free articles never lock.
     */
    private boolean shouldLockArticle(boolean isPaid) {
        boolean shouldLock = false;

        if (isPaid) { // article marked as paid
            if (!mHasAccess) {  // no local access
                shouldLock = true;
            }
        }

        return shouldLock;
    }

    private void updatePrice(Product product) {
        if (mBuyArticleButton == null || mBuyAboButton == null || mBuyAboTip == null || product == null) {
            return;
        }

        // Matched by identity, so a product with the same id but another object changes no text.
        if (product == mAboProduct) {
            String singlePrice = mAboProduct.getPriceText();

            mBuyAboButton.setText(getString(R.string.pay_wall_buy_button, singlePrice));
            // The subscription tip gets the same price twice for the two placeholders of its
            // format.
            mBuyAboTip.setText(getString(R.string.plus_buy_tip, singlePrice, singlePrice));

        } else if (product == mSingleProduct) {
            String singlePrice = mSingleProduct.getPriceText();

            mBuyArticleButton.setText(getString(R.string.pay_wall_article_buy_button, singlePrice));
            mBuyArticleTip.setText(getString(R.string.pay_wall_article_tip, singlePrice));
        }


    }

    @Override
    public void onWebViewHistoryChanged() {
        if (mMainWebView == null) {
            return;
        }

        // Mirrors the WebView's history after each change.
        mBackButton.setEnabled(mMainWebView.canGoBack());
        mForwardButton.setEnabled(mMainWebView.canGoForward());
    }

    @Override
    public void onWebViewProgressChanged(int progress) {

        // Animates from the last value, e.g. 40 to 70 over 400 ms; at 100 it takes 1 ms and the
        // start resets to 0 for the next page.
        ObjectAnimator pbAnimation = ObjectAnimator.ofInt(mProgressBar, "progress", currentProgress, progress);
        pbAnimation.setDuration(progress == 100 ? 1 : 400);
        pbAnimation.start();

        this.currentProgress = progress == 100 ? 0 : progress;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        final int action = event.getAction();

        // collapse the app bar on vertical swipe up, expand it on swipe down
        if (event.getPointerCount() == 1) {
            if (action == MotionEvent.ACTION_DOWN) {
                startFingerPositionY = event.getY();
                startFingerPositionX = event.getX();
            } else if (action == MotionEvent.ACTION_MOVE) {

                float deltaX = Math.abs(startFingerPositionX - event.getX());
                // Positive when the finger moved up; moving up 15 px with 5 px sideways collapses
                // the bar, moving down 12 px expands it, and moves of 10 px or less change
                // nothing.
                float deltaY = startFingerPositionY - event.getY();

                if (Math.abs(deltaY) > deltaX) {
                    if (deltaY > 10) {
                        mAppBarLayout.setExpanded(false, true);
                    }

                    if (deltaY < -10) {
                        mAppBarLayout.setExpanded(true, true);
                    }
                }
            } else if (action == MotionEvent.ACTION_UP) {
                startFingerPositionY = 0;
                startFingerPositionX = 0;
            }
        }

        // Returning false leaves the event to the WebView, so scrolling still works.
        return false;
    }

    @Override
    public void onArticleGuidFound(String articleGuid) {
        // An empty GUID is ignored; the null feed id selects the backend lookup in
        // loadArticleObject.
        if (!articleGuid.isEmpty()) {
            loadArticleObject(null, articleGuid);
        }
    }


    private void reloadContent() {
        if (!isAdded()) {
            return;
        }
        if (mMainWebView != null) {
            // The reload is posted to the WebView's queue and isAdded is checked again when it
            // runs, since the fragment can detach in between.
            mMainWebView.post(() -> {
                if (!isAdded()) {
                    return;
                }
                if (mMainWebView != null) {
                    mMainWebView.reload();
                }
            });
        }
    }
}
