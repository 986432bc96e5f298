/*
 * Activity that shows a web page, or an HTML string, in a WebView with a progress spinner, an
 * optional title and an optional toolbar. start() packs the URL, title and zoom flag into intent
 * extras that onCreate reads back. HistoryWebViewClient drives the spinner and the title, shows
 * load errors and records followed URLs for the back-button hook. ExternalLinkWebViewClient serves
 * other WebViews: after a custom interceptor and deep-link handling, it opens http and https links
 * in this activity.
 */
package com.obnomex.p4p.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.res.ItemIds;
import app.res.StringResources;
import app.res.ViewIds;
import app.webclient.DeepLinkWebViewClient;

import com.obnomex.util.ManifestUtil;

import java.util.HashMap;
import java.util.Stack;

@SuppressLint("SetJavaScriptEnabled")
public class InappBrowserActivity extends P4PBaseActivity {

    /**
     * Lets a caller claim a URL before deep-link or browser handling. Returning true stops all
     * further handling of that URL.
     */
    public interface UrlInterceptor {

        boolean shouldInterceptUrl(WebView view, String url);

    }

    public static class ExternalLinkWebViewClient extends DeepLinkWebViewClient {

        protected UrlInterceptor urlInterceptor;
        protected String title;
        protected boolean zoomAllowed;

        public ExternalLinkWebViewClient(String title, boolean zoomAllowed) {
            this.title = title;
            this.zoomAllowed = zoomAllowed;
        }

        /**
         * Checks run in a fixed order: interceptor, then deep-link handling in the superclass,
         * then http and https links (both start with "http"). Those links open in a new
         * InappBrowserActivity with the same title and zoom flag. Any other scheme returns false,
         * and the WebView loads it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //FIRST, check for custom interception
            if (urlInterceptor != null && urlInterceptor.shouldInterceptUrl(view, url)) {
                return true;
            }

            //SECOND, check if webclient can handle deep link
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }

            //if web url, open internally
            if (url.startsWith("http")) {
                // Prefers the current foreground activity and falls back to the WebView's own
                // context when there is none.
                Context ctx = App.getInstance().getCurrentActivity();
                if (ctx == null) {
                    ctx = view.getContext();
                }

                //start
                InappBrowserActivity.start(ctx, url, title, zoomAllowed);
                return true;
            }

            return false;
        }
    }

    /**
     * Replaces the WebView's client and returns the new one, so the caller can keep it or
     * configure it, for example by setting urlInterceptor from within this package.
     */
    public static ExternalLinkWebViewClient attachExternalLinkClient(WebView webView, String title,
                                                                     boolean zoomAllowed) {
        ExternalLinkWebViewClient webClient = new ExternalLinkWebViewClient(title, zoomAllowed);
        webView.setWebViewClient(webClient);

        return webClient;
    }

    private TextView titleView;
    private WebView webView;
    private String url = null;
    private String title = null;

    /**
     * Inner client bound to this activity: it uses progressBar, title and titleView, and its
     * history feeds updateBackButton.
     */
    class HistoryWebViewClient extends DeepLinkWebViewClient {

        private Stack<String> history = new Stack<>();
        private HashMap<String, String> titles = new HashMap<>();

        public synchronized boolean hasHistory() {
            return !history.isEmpty();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);

            // A title passed in the intent wins. Otherwise the page's own title is shown in the
            // title view and the action bar after each load.
            if (title == null) {
                //see if we should set the title
                if (titleView != null) {
                    titleView.setText(view.getTitle());
                }
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(view.getTitle());
                }

                //save it
                titles.put(url, view.getTitle());
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            //show busy spinner
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * This is the older error callback. Every error opens a non-cancelable dialog whose only
         * button dismisses it, using a fallback text when no description is given.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            AlertDialog.Builder builder = new AlertDialog.Builder(InappBrowserActivity.this);
            if (description == null) {
                description = getString(StringResources.unknown_browser_error);
            }

            String mess = getString(StringResources.browser_error, description);

            builder.setMessage(mess).setCancelable(false).setNeutralButton(getString(
                    StringResources.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Consecutive loads of the same URL are recorded once: a, a, b leaves [a, b]. Only a new
         * push schedules the back-button update, and both paths end in the superclass's deep-link
         * check.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String url) {
            //avoid duplicates
            synchronized (history) {
                if (!history.empty() && history.peek().equals(url)) {
                    return super.shouldOverrideUrlLoading(v, url);
                } else {
                    history.push(url);
                }
            }

            //update ui
            runOnUiThread(new UpdateNavigationRunnable());

            return super.shouldOverrideUrlLoading(v, url);
        }

    }

    /**
     * The class that start() launches and checkManifestDeclared looks up in the manifest.
     */
    private static Class<?> activityClass = InappBrowserActivity.class;
    private HistoryWebViewClient webClient = new HistoryWebViewClient();
    private ProgressBar progressBar;

    public static void checkManifestDeclared(final Context ctx) {
        if (!ManifestUtil.isActivityDeclared(ctx, activityClass)) {
            throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
        }
    }

    /**
     * The intent is built from the application context. A null title is left out, so onCreate
     * falls back to page titles.
     */
    public static void start(Context ctx, String url, String title, boolean allowZoom) {
        //display window
        Intent i = new Intent(ctx.getApplicationContext(), activityClass);
        i.putExtra("EXTRA_URL", url);
        if (title != null) {
            i.putExtra("EXTRA_TITLE", title);
        }
        i.putExtra("EXTRA_ZOOM_ALLOWED", allowZoom);

        ctx.startActivity(i);
    }

    public void closeActivity(View v) {
        finish();
    }

    /**
     * Stops any load in progress before the activity closes.
     */
    @Override
    public void finish() {
        webView.stopLoading();
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ItemIds.act_inapp_browser);
        webView = findViewById(ViewIds.webView);
        webView.setWebViewClient(webClient);

        //javascript
        WebSettings webSettings = webView.getSettings();
        webView.getSettings().setJavaScriptEnabled(true);
        String startUrl = getIntent().getStringExtra("EXTRA_URL");
        webView.getSettings().setAllowFileAccess(
                startUrl != null && startUrl.regionMatches(true, 0, "file:", 0, 5));
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        int sdk = Build.VERSION.SDK_INT;
        // Zoom is allowed when the extra is missing. The on-screen zoom buttons are hidden, which
        // leaves pinch zoom.
        webSettings.setBuiltInZoomControls(
                getIntent().getBooleanExtra("EXTRA_ZOOM_ALLOWED", true));
        if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }

        //title?
        progressBar = findViewById(ViewIds.webViewProgressBar);
        titleView = findViewById(ViewIds.webViewTitleTextView);
        if (getIntent().hasExtra("EXTRA_TITLE")) {
            title = getIntent().getStringExtra("EXTRA_TITLE");
        }
        if (titleView != null) {
            titleView.setText(title);
        }

        //url?
        url = getIntent().getStringExtra("EXTRA_URL");
        // Without a URL, the EXTRA_DATA string is loaded as HTML with no base URL.
        if (url != null) {
            webView.loadUrl(url);
        } else {
            String data = getIntent().getStringExtra("EXTRA_DATA");
            webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        }

        // The toolbar is optional in the layout. When present, it becomes the action bar with an
        // Up button that onOptionsItemSelected handles.
        View v = findViewById(ViewIds.webviewToolbar);
        if (v != null && v instanceof Toolbar) {
            setSupportActionBar((Toolbar) v);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Returns true for every item, so each menu event is consumed even when it is not Up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Posted with runOnUiThread from shouldOverrideUrlLoading, so updateBackButton runs on the UI
     * thread.
     */
    class UpdateNavigationRunnable implements Runnable {

        @Override
        public void run() {
            updateBackButton(webClient != null && webClient.hasHistory());
        }

    }

    /**
     * Hook for subclasses that show a back button; enabled is true once any URL has been recorded.
     * The base version does nothing.
     */
    protected void updateBackButton(boolean enabled) {
    }

}
