// Stand-in for IOLWebView and its nested web view client of the measurement SDK, which no registry
// serves; no real tracking. Only what app.di.TrackingWebViewClient calls.
package de.infonline.lib.iomb

import android.content.Context
import android.webkit.WebViewClient

class IOLWebView {
    /** A web view client that hands its callbacks on to the client a() returns. */
    open class b_2(context: Context) : WebViewClient() {
        /** The wrapped client; the stand-in wraps none. */
        fun a(): WebViewClient? = null
    }
}
