package tools;

import android.net.Uri;

import java.util.Locale;

/**
 * Helpers for the URLs the web views load and the app shares.
 */
public final class WebTools {

    private WebTools() {
    }

    /**
     * Removes the campaign and click-tracking parameters (utm_*, fbclid, gclid) from web URLs.
     * Other URLs (javascript:, mailto:, ...) and URLs without such parameters come back unchanged.
     */
    public static final class UrlCleaner {

        private UrlCleaner() {
        }

        public static String clean(String url) {
            if (url == null || url.indexOf('?') < 0) {
                return url;
            }
            Uri uri = Uri.parse(url);
            if (uri.isOpaque() || uri.getScheme() == null || !uri.getScheme().toLowerCase(Locale.ROOT).startsWith("http")) {
                return url;
            }
            boolean found = false;
            for (String name : uri.getQueryParameterNames()) {
                if (isTrackingParameter(name)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return url;
            }
            Uri.Builder builder = uri.buildUpon().clearQuery();
            for (String name : uri.getQueryParameterNames()) {
                if (!isTrackingParameter(name)) {
                    for (String value : uri.getQueryParameters(name)) {
                        builder.appendQueryParameter(name, value);
                    }
                }
            }
            return builder.build().toString();
        }

        private static boolean isTrackingParameter(String name) {
            String n = name.toLowerCase(Locale.ROOT);
            return n.startsWith("utm_") || n.equals("fbclid") || n.equals("gclid");
        }
    }
}
