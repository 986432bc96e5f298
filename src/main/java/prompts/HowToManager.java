/*
 * Decides when to show each help card. Every call to applyHowToStep counts one use of a feature in
 * the HOW_TO_INT preferences, starting from 1. Once the count reaches that feature's threshold,
 * the card is shown unless HOW_TO_BOOLEAN already marks it as shown. Counters stop growing at the
 * threshold, so each later call retries the card until it has been shown.
 */
package prompts;

import android.os.Bundle;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import de.inFrankenNews.news.R;

public class HowToManager {

    public static void applyHowToStep(String appKey) {

        // For SWIPE, calls one to four raise the stored value from 1 to 5, and the fifth call
        // reads 5 and shows the card.
        int counter = App.getInstance().getPreferences("HOW_TO_INT").getInt(appKey, 1);

        switch (appKey) {

            // Article font-size changes count up to 7 but show the FONTSIZE_CHANGE_MENU card and
            // share its shown flag, so whichever path reaches its threshold first shows the card
            // and the other then shows nothing.
            case "FONTSIZE_CHANGE_ARTICLE":
                if (counter == 7 && !isHowToShown("FONTSIZE_CHANGE_MENU")) {
                    showHowToFragment("FONTSIZE_CHANGE_MENU");
                } else if (counter < 7) {
                    App.getInstance().getPreferences("HOW_TO_INT").edit().putInt(appKey, counter+1).commit();
                }
                break;

            // The threshold equals the starting value and the counter is never raised, so the card
            // shows on the first call.
            case "MENU_AND_REGIONEN":
                if (counter == 1 && !isHowToShown(appKey)) {
                    showHowToFragment(appKey);
                }
                break;

            case "SORTING_OF_RESSORTS":
                if (counter == 10 && !isHowToShown(appKey)) {
                    showHowToFragment(appKey);
                } else if (counter < 10) {
                    App.getInstance().getPreferences("HOW_TO_INT").edit().putInt(appKey, counter+1).commit();
                }
                break;

            case "SWIPE":
                if (counter == 5 && !isHowToShown(appKey)) {
                    showHowToFragment(appKey);
                } else if (counter < 5) {
                    App.getInstance().getPreferences("HOW_TO_INT").edit().putInt(appKey, counter+1).commit();
                }
                break;

            case "FONTSIZE_CHANGE_MENU":
                if (counter == 3 && !isHowToShown("FONTSIZE_CHANGE_MENU")) {
                    showHowToFragment("FONTSIZE_CHANGE_MENU");
                } else if (counter < 3) {
                    App.getInstance().getPreferences("HOW_TO_INT").edit().putInt(appKey, counter+1).commit();
                }
                break;

            case "ENTDECKEN":
                if (counter == 5 && !isHowToShown(appKey)) {
                    showHowToFragment(appKey);
                } else if (counter < 5) {
                    App.getInstance().getPreferences("HOW_TO_INT").edit().putInt(appKey, counter+1).commit();
                }
                break;
        }
    }

    /**
     * A card is marked as shown only after the transaction is committed with a current activity,
     * so without an activity the next call tries again. A CLOSE_DRAWER event is posted as the card
     * opens.
     */
    private static void showHowToFragment(String key) {
        HowToFragment fragment = new HowToFragment();
        Bundle args = new Bundle();
        args.putString("FRAGMENT_KEY", key);
        fragment.setArguments(args);

        if (App.getInstance().getCurrentActivity() != null) {
            App.getInstance().getCurrentActivity()
                    .getSupportFragmentManager().beginTransaction()
                    .add(R.id.full_screen_container, fragment)
                    .addToBackStack(null)
                    .commit();

            EventPoster.post("CLOSE_DRAWER", App.getInstance().getCurrentActivity());
            App.getInstance().getPreferences("HOW_TO_BOOLEAN").edit().putBoolean(key, true).commit(); //set key to shown only when view could be created
        }
    }

    public static boolean isHowToShown(String key) {
        return App.getInstance().getPreferences("HOW_TO_BOOLEAN").getBoolean(key, false);
    }
}
