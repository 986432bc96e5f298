package ads;

import android.app.Activity;
import android.content.Context;

import android.util.Log;

/**
 * Stand-in for the consent SDK's consent layer (the user's consent to tracking and personalised
 * ads), which no registry serves. No consent is ever given and there is no consent screen to
 * open: the calls below only note that they were made.
 */
public class ConsentManager {

    public static final ConsentManager INSTANCE = new ConsentManager();

    /**
     * Clears the URLs the consent layer keeps for its pages; without a consent layer it keeps none.
     */
    public static final class UrlCleaner {
        public static void clean() {
        }
    }

    private static final String TAG = "ConsentManager";

    /**
     * The consent settings of the consent layer (from the data-protection screen).
     */
    public void openSettings(Activity activity) {
        Log.i(TAG, "openSettings: no consent layer, nothing to show");
    }

    /**
     * The consent layer asked for by a web page (its consent link).
     */
    public void showConsent(Context context) {
        Log.i(TAG, "showConsent: no consent layer, nothing to show");
    }
}
