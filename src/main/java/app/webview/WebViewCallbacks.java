/*
 * Events the web view clients and the guid bridge report to a screen.
 */
package app.webview;

public interface WebViewCallbacks {
    void onArticleGuidFound(String guid);
    void onWebViewProgressChanged(int progress);
    void onWebViewHistoryChanged();
    void onPageStarted();
    void onPageFinished();
}
