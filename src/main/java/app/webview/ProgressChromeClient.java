/*
 * Chrome client that forwards load progress to an optional listener and also reports the page as
 * finished when progress reaches 100.
 */
package app.webview;

import android.webkit.WebView;

import app.webclient.VideoEnabledWebChromeClient;

public class ProgressChromeClient extends VideoEnabledWebChromeClient {

    private WebViewCallbacks progressListener;

    public ProgressChromeClient(VideoEnabledWebChromeClient.WebViewListener webViewListener, WebView webView) {
        super(webViewListener, webView);
        // Stops scripts in this web view from opening windows automatically.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    }

    public void setProgressListener(WebViewCallbacks progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        super.onProgressChanged(view, newProgress);

        if (progressListener != null) {
            progressListener.onWebViewProgressChanged(newProgress);

            // A listener also registered with ArticleWebViewClient may receive onPageFinished
            // twice for one page.
            if(newProgress == 100) {
                progressListener.onPageFinished();
            }
        }
    }
}
