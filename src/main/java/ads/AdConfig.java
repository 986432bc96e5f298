package ads;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ad configuration: values set at start (such as the measurement URL of the ad tag) and the
 * web view settings that the ads inside article pages need.
 */
public class AdConfig {

    public static final AdConfig instance = new AdConfig();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        if (key != null && value != null) {
            values.put(key, value);
        }
    }

    public String get(String key) {
        return key == null ? null : values.get(key);
    }

    /**
     * Ads in web pages run scripts, keep state in DOM storage and rely on third-party cookies.
     */
    public void applyTo(WebView webView) {
        if (webView == null) {
            return;
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
}
