/*
 * Web view client for article pages that decides which navigations leave the web view and pushes
 * settings and scripts into loaded pages. shouldOverrideUrlLoading cleans each URL, then checks in
 * order for an SSO redirect, mailto links, certain ad-network links and the consent page, handling
 * each outside the web view. Page lifecycle callbacks reset and reapply the stored font size for
 * each page and forward start, finish and history events to an optional WebViewCallbacks listener.
 * When a page finishes, the client also injects a measurement identifier and an article-guid
 * script.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import ads.ConsentManager;
import app.webclient.DeepLinkWebViewClient;

import com.obnomex.app.SsoAccessCheck;
import com.obnomex.p4p.core.App;

import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionType;
import tools.WebTools;

import java.util.ArrayList;
import java.util.List;

public class ArticleWebViewClient extends DeepLinkWebViewClient {

    /**
     * Set through setFontSizeEnabled; while false, applyFontSize does nothing.
     */
    private boolean fontSizeEnabled = false;
    /**
     * Cleared in onPageStarted and set by applyFontSize, so onLoadResource applies the size at
     * most once per page.
     */
    private boolean fontSizeApplied = false;
    /**
     * Optional; every callback checks it for null before use.
     */
    private WebViewCallbacks pageListener;

    /**
     * Fallback for openInCustomTab: a plain VIEW intent through the current activity, with a short
     * toast if starting it throws.
     */
    private void openInDefaultBrowser(Uri uri)
    {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            App.getInstance().getCurrentActivity().startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(App.getInstance(), "No web browser found.", Toast.LENGTH_SHORT).show();
        }
    }

    private void openInCustomTab(Uri uri)
    {
        PackageManager pm = App.getInstance().getPackageManager();
        // Probe intent used only to list the apps that can open web links; this URI is never
        // loaded.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        List<String> packageNames = new ArrayList<>();

        List<ResolveInfo> resolvedActivityList;

        // From API 23, MATCH_ALL lists every handler, not just the defaults, so non-default
        // browsers also become candidates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resolvedActivityList = pm.queryIntentActivities(activityIntent, PackageManager.MATCH_ALL);
        } else {
            resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
        }

        for (ResolveInfo info : resolvedActivityList) {
            packageNames.add(info.activityInfo.packageName);
        }

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        final CustomTabsIntent customTabsIntent = builder.build();

        // Picks one of the listed packages that supports Custom Tabs, or null, in which case the
        // system resolves the intent.
        String packageName = CustomTabsClient.getPackageName(App.getInstance(), packageNames, false);
        if (packageName != null) {
            customTabsIntent.intent.setPackage(packageName);
        }

        // setFlags replaces any flags the builder set with NEW_TASK alone.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            customTabsIntent.launchUrl(App.getInstance(), uri);
        } catch (ActivityNotFoundException ex) {
            openInDefaultBrowser(uri);
        }
    }

    private void registerExternalAbo(Uri uri)
    {
        // The user, token and hash query parameters become an external subscription; a missing
        // parameter is passed as null.
        App.getInstance().getAccessPolicy().addExternalAbo(new SsoAccessCheck(uri.getQueryParameter("user"), uri.getQueryParameter("token"), uri.getQueryParameter("hash")));
    }

    /**
     * Starts the send intent only when some activity matches it; otherwise the link is dropped,
     * though shouldOverrideUrlLoading still reports it as handled.
     */
    private void openMailto(Uri uri)
    {
        PackageManager pm = App.getInstance().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

        List<ResolveInfo> resolvedActivityList;
        boolean isIntentSafe;

        resolvedActivityList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        isIntentSafe = resolvedActivityList.size() > 0;

        if (isIntentSafe) {
            App.getInstance().getCurrentActivity().startActivity(intent);
        }
    }

    private void applyFontSize(WebView view)
    {
        if(fontSizeEnabled) {
            // stored font size is a percentage of the 16px base size
            int fontSize = App.getInstance().getDefaultPreferences().getInt("FONT_SIZE", 100) * 16 / 100;

            // The 16 px base needs no script, and other sizes are sent only on the app's own host.
            // Integer math truncates: a stored 125 gives 125*16/100 = 20 px, and a stored 90 gives
            // 14 px.
            if (fontSize != 16 && view.getUrl().contains("app.regionalnews.example")) {
                view.loadUrl("javascript:obnoMex.setEditionFontSize(" + fontSize + ", 'px')");
            }

            // Marked applied even when no script ran, so onLoadResource stops retrying for this
            // page.
            fontSizeApplied = true;
        }

    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        super.doUpdateVisitedHistory(webView, url, isReload);

        if(pageListener != null) {
            pageListener.onWebViewHistoryChanged();
        }
    }

    public void setFontSizeEnabled(boolean enabled) {
        this.fontSizeEnabled = enabled;
    }

    public void setPageListener(WebViewCallbacks listener) {
        this.pageListener = listener;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);

        // Tries to apply the size early, while resources load, once the page has content and
        // progress is at least 30.
        if(!this.fontSizeApplied) {
            if((view.getContentHeight() > 0) && (view.getProgress() >= 30) && (view.getProgress() <= 100)) {
                applyFontSize(view);
            }
            if (view.getContentHeight() == 0) {
                this.fontSizeApplied = false;
            }
        }
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs on finish whatever fontSizeApplied says, so the size is also set when no earlier
        // resource load qualified.
        applyFontSize(view);

        if (pageListener != null) {
            pageListener.onPageFinished();
        }

        CookieManager.getInstance().flush();
        // Asks the measurement session for its multi identifier asynchronously and passes it to
        // the page's iom object once it arrives.
        IOLSession.getSessionForType(IOLSessionType.SZM).getMultiIdentifier(new IOLSession.MultiIdentifierCallback() {
            @Override
            public void onMultiIdentifier(String mediaId) {
                String javascriptCommand = "javascript:iom.setMultiIdentifier(\"" + mediaId + "\")";
                view.loadUrl(javascriptCommand);
            }
        });

        // The host is compared exactly, so subdomains do not match; the script passes the guid
        // meta tag's content to the READ_INTERFACE object.
        if("app.regionalnews.example".equals(Uri.parse(url).getHost())) {
            final String js = "javascript:window.READ_INTERFACE.processContent( document.querySelector('meta[name=\"guid\"]').content )";
            view.loadUrl(js);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Reset so the new page gets its own font size application.
        fontSizeApplied = false;

        if (pageListener != null) {
            pageListener.onPageStarted();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Puts the header into the request's header map, then defers to the default handling.
        request.getRequestHeaders().put("Site-Domain", "aadfrtag");
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ConsentManager cm = ConsentManager.INSTANCE;
        // The cleaned URL replaces the original only when the cleaner returns non-null, and every
        // later check uses it.
        final String possibleNewUrl = WebTools.UrlCleaner.clean(url);
        if(possibleNewUrl != null) {
            url = possibleNewUrl;
        }

        if(App.getInstance().getInitState() != null) {
            // The literal missing stands for an absent redirectUrl in the init data and skips the
            // SSO check.
            String redirectionUrl = App.getInstance().getInitState().getDataStore().getJsonObject().optString("redirectUrl", "missing");

            if (!redirectionUrl.equals("missing")) {
                // A prefix match on the configured redirect ends the login flow: credentials are
                // registered from the URL, cookies are flushed and the page is not loaded.
                if (url.startsWith(redirectionUrl)) {
                    registerExternalAbo(Uri.parse(url));
                    CookieManager.getInstance().flush();
                    return true;
                }
            }
        }

        // These are substring checks, so matching text anywhere in the URL counts, and the first
        // case that matches in this order wins.
        if(url.contains("mailto:")) {
            openMailto(Uri.parse(url));
            return true;
        }

        if(url.contains("paid.outbrain.com") || url.contains("marketing.outbrain.com")) {
            openInCustomTab(Uri.parse(url));
            return true;
        }

        if(url.contains("app.regionalnews.example/consent")) {
            cm.showConsent(view.getContext());
            return true;
        }

        // Every other URL loads in the web view.
        return false;
    }
}
