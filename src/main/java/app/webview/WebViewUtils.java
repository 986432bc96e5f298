/*
 * Static helpers for the app's web views: building the user agent, syncing the SSO cookie with
 * stored subscriptions in both directions, checking back-forward history, and refreshing the
 * cached advertising id off the main thread. fetchAdvertisingId writes the advertising id and
 * tracking flag to default preferences, and buildUserAgent reads them back, so the user agent
 * reflects the last completed refresh. ArticleGuidBridge is a JavaScript interface that passes a
 * page's article guid to a WebViewCallbacks listener.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.obnomex.app.InfApp;
import com.obnomex.app.SsoAccessCheck;
import com.obnomex.p4p.core.App;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WebViewUtils {

    /**
     * The result is the default agent, a space, a fixed app token with the version name, then the
     * data entries in parentheses, for example "<default> <token>/<version> (ad-id:null)".
     */
    public static String buildUserAgent() {
        StringBuilder builder = new StringBuilder();
        builder.append(WebSettings.getDefaultUserAgent(App.getInstance()));
        builder.append(" ");
        builder.append("aadfrtag");
        builder.append("/");
        builder.append(App.getInstance().getVersionName());

        List<String> dataList = new ArrayList<>();

        boolean trackingEnabled = App.getInstance().getDefaultPreferences().getBoolean("ADVERTISING_TRACKING", false);
        String advertisingId = App.getInstance().getDefaultPreferences().getString("ADVERTISING_ID", "none");

        // The id is sent only when tracking is allowed and an id was stored, so before any refresh
        // the entry reads ad-id:null.
        dataList.add("ad-id:"+((!trackingEnabled || advertisingId.equals("none"))?"null":advertisingId));

        if(dataList.size() > 0) {
            builder.append(" (");

            // Entries are joined with "; " and no separator follows the last one.
            for(int i = 0; i < dataList.size(); i++) {
                builder.append(dataList.get(i));

                if(i != (dataList.size() - 1)) {
                    builder.append("; ");
                }
            }

            builder.append(")");
        }

        return builder.toString();
    }

    public static void syncSsoCookie() {
        // Null when no cookie is stored for the host, which ends the sync.
        String cookies = CookieManager.getInstance().getCookie("app.regionalnews.example");

        if(cookies == null) {
            return;
        }

        boolean hasCookie = false;
        StringBuilder cookieStringBuilder = new StringBuilder();
        // Keeps the first sso segment as it appears, leading space included; the trim applies only
        // to the test.
        for(String cookie : cookies.split(";")) {
            if(cookie.trim().startsWith("sso=")) {
                cookieStringBuilder.append(cookie);
                hasCookie = true;
                break;
            }
        }

        String cookieString = cookieStringBuilder.toString();
        boolean hasLocalAbo = InfApp.getInstance().findFirstLocalAbo() != null;

        // A stored subscription without a cookie writes the cookie, and a cookie without a stored
        // subscription becomes one; when both or neither exist, nothing changes.
        if(hasLocalAbo && !hasCookie) {
            InfApp.getInstance().findFirstLocalAbo().setSsoCookie();
        }

        if(!hasLocalAbo && hasCookie) {
            // sso cookie value has the form "h=<hash>&l=<login>&t=<token>"
            String login = null, token = null, hash = null;
            // Example: " sso=h=abc&l=me&t=xyz" splits into "sso=h=abc", "l=me" and "t=xyz", giving
            // hash abc, login me and token xyz.
            for(String arr : cookieString.split("&")) {
                arr = arr.trim();
                if(arr.startsWith("sso=h=")) {
                    hash = arr.replace("sso=h=", "");
                }
                else if(arr.startsWith("l=")) {
                    login = arr.replace("l=", "");
                }
                else if(arr.startsWith("t=")) {
                    token = arr.replace("t=", "");
                }
            }

            // All three parts are required, so a partial cookie is ignored.
            if(login != null && hash != null && token != null) {
                App.getInstance().getAccessPolicy().addExternalAbo(new SsoAccessCheck(login, token, hash));
            }
        }
    }

    /**
     * True only when the list holds just the current page, so there is nothing to go back to.
     */
    public static boolean isSingleEntryHistory(WebBackForwardList list) {
        return (list.getCurrentIndex() == 0 && list.getSize() == 1);
    }

    /**
     * getAdvertisingIdInfo blocks, so this must not run on the main thread; on the caught failures
     * the stored values stay as they were.
     */
    private static void fetchAdvertisingId() {
        try {
            String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(App.getInstance()).getId();
            boolean trackingEnabled = !AdvertisingIdClient.getAdvertisingIdInfo(App.getInstance()).isLimitAdTrackingEnabled();
            App.getInstance().getDefaultPreferences().edit().putString("ADVERTISING_ID", advertisingId).commit();
            App.getInstance().getDefaultPreferences().edit().putBoolean("ADVERTISING_TRACKING", trackingEnabled).commit();
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint("ApplySharedPref")
    public static void refreshAdvertisingIdAsync() {
        // Runs the fetch on the app thread pool; new values reach only user agents built after it
        // completes.
        App.getInstance().getThreadPool().execute(() -> fetchAdvertisingId());
    }


    /**
     * Receives the processContent call that ArticleWebViewClient's finish script makes with the
     * guid meta tag's content.
     */
    public static class ArticleGuidBridge {

        private WebViewCallbacks listener;

        public void setListener(WebViewCallbacks listener) {
            this.listener = listener;
        }

        @JavascriptInterface
        public void processContent(String content) {
            // JavaScript interface calls arrive on a background thread, so listeners should not
            // touch views directly.
            if(listener != null) {
                this.listener.onArticleGuidFound(content);
            }
        }
    }
}
