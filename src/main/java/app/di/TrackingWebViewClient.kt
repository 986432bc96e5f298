/*
 * Extends IOLWebView.b_2 so that client-certificate requests, request interception and
 * URL-override decisions are forwarded to the object a() returns. Each call falls back to default
 * WebView behaviour when a() returns null.
 */
package app.di

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import de.infonline.lib.iomb.IOLWebView

class TrackingWebViewClient(context: Context) : IOLWebView.b_2(context) {
    @SuppressLint("NewApi")
    override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) {
        // Falls back to the default handling when a() is null.
        if (a() != null) {
            a()!!.onReceivedClientCertRequest(view, request)
        } else {
            super.onReceivedClientCertRequest(view, request)
        }
    }

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        // A null result, whether a() is null or the delegate returns null, lets the WebView load
        // the resource normally.
        return a()?.shouldInterceptRequest(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (a() != null) {
            // Only an explicit true from the delegate stops the load; a null a() or false lets the
            // WebView load the URL itself.
            if (a()!!.shouldOverrideUrlLoading(view, url)) {
                return true
            }
        }
        return false
    }

    /**
     * Uses the same rule as the URL-string overload: null means default loading.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return a()?.shouldInterceptRequest(view, request)
    }

    /**
     * Mirrors the URL-string version: returns true only when the delegate handles the request.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (a() != null) {
            if (a()!!.shouldOverrideUrlLoading(view, request)) {
                return true
            }
        }
        return false
    }
}
