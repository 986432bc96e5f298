/*
 * Tracks how long the user keeps the app open across sessions and, once enough use has built up,
 * walks the user through a chain of rating dialogs. All progress lives in the default preferences:
 * the accumulated time in TOTAL_TIME, the rated flag in APP_RATED, and three counting-phase flags,
 * at most one of which the phase setters leave true, that pick which configured delay applies.
 * applyConfig must run before onAppStarted, which starts the session clock, checks for a new app
 * version and shows the first dialog when it is due; accumulateTotalTime adds the elapsed session
 * time. Each dialog answer either moves to another phase or marks the app as rated, which stops
 * counting until the version code changes.
 */
package prompts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.pm.PackageInfoCompat;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.MainThreadTask;

import app.drawer.MenuFragment;
import app.brivetor.AppConfig;

import de.inFrankenNews.news.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Counts the time the user spends in the app and asks the user to rate this app
 */
public class AppRatingManager {

    /**
     * Delays in milliseconds for the default, rate-later and after-refusal phases; -1 means not
     * configured, and onAppStarted shows nothing until all three are set.
     */
    private static long firstRatingDelayMillis = -1;
    private static long secondRatingDelayMillis = -1;
    private static long thirdRatingDelayMillis = -1;
    /**
     * Start of the current timing window, set when the app starts and whenever the total is reset,
     * so time from before a reset is not added again.
     */
    private static long sessionStartMillis;

    /**
     * Reads the delays as whole minutes from the config parameters; an empty value leaves that
     * delay unchanged, so it stays -1 if it was never set. For example AppRatingP1 = "30" gives 30
     * × 60,000 = 1,800,000 ms.
     */
    public static void applyConfig(AppConfig config) {
        if (config == null) return;

        String firstRatingDelayString = config.getParameters().optString("AppRatingP1");
        String secondRatingDelayString = config.getParameters().optString("AppRatingP2");
        String thirdRatingDelayString = config.getParameters().optString("AppRatingP3");

        if (!firstRatingDelayString.isEmpty())
            firstRatingDelayMillis = TimeUnit.MINUTES.toMillis(Integer.valueOf(firstRatingDelayString));

        if (!secondRatingDelayString.isEmpty())
            secondRatingDelayMillis = TimeUnit.MINUTES.toMillis(Integer.valueOf(secondRatingDelayString));

        if (!thirdRatingDelayString.isEmpty())
            thirdRatingDelayMillis = TimeUnit.MINUTES.toMillis(Integer.valueOf(thirdRatingDelayString));
    }

    /**
     * Compares the installed version code with the one stored under APP_VERSION. The first run
     * only stores the code and returns false. A later difference stores the new code, clears the
     * rated flag and resets the total time so the new version can be rated again, then returns
     * true. Any exception, such as a null current activity or a failed package lookup, is printed
     * and yields false.
     */
    private static boolean checkAppVersionChanged() {
        //Check if current app version is different from previous app version
        try {
            Activity activity = App.getInstance().getCurrentActivity();
            long versionCode = PackageInfoCompat.getLongVersionCode(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
            long storedVersionCode = App.getInstance().getDefaultPreferences().getLong("APP_VERSION", -1);

            if (storedVersionCode != -1) {
                boolean hasChanged = storedVersionCode != versionCode;

                if (hasChanged) {
                    App.getInstance().getDefaultPreferences().edit().putLong("APP_VERSION", versionCode).apply(); //update version
                    setAppRated(false);
                    resetTotalTime();
                }
                return hasChanged;

            } else {
                App.getInstance().getDefaultPreferences().edit().putLong("APP_VERSION", versionCode).apply(); //init version
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Time Counting ------------------------------------------------------------------------------------------------
     */

    private static boolean isCountingAfterNoWillToRate() {
        return App.getInstance().getDefaultPreferences().getBoolean("COUNTING_AFTER_NO_WILL_TO_RATE", false);
    }

    private static boolean isCountingForDefaultPopup() {
        return App.getInstance().getDefaultPreferences().getBoolean("COUNTING_FOR_DEFAULT_POPUP", false);
    }

    private static boolean isCountingToRateLater() {
        return App.getInstance().getDefaultPreferences().getBoolean("COUNTING_TO_RATE_LATER", false);
    }

    /**
     * Returns -1 when no time has been stored yet or right after a reset.
     */
    private static long getTotalTime() {
        return App.getInstance().getDefaultPreferences().getLong("TOTAL_TIME", -1);
    }

    private static boolean isAppRated() {
        return App.getInstance().getDefaultPreferences().getBoolean("APP_RATED", false);
    }

    /**
     * Adds the time since sessionStartMillis to the stored total; once the app is rated, no time
     * is counted.
     */
    public static void accumulateTotalTime() {
        if (isAppRated()) return;

        long additionalTime = new Date().getTime() - sessionStartMillis;
        long totalTime = App.getInstance().getDefaultPreferences().getLong("TOTAL_TIME", -1);

        App.getInstance().getDefaultPreferences()
                .edit()
                .putLong("TOTAL_TIME", totalTime + additionalTime)
                .apply();
    }

    /**
     * Starts the session clock and, on a first start with no phase flag set, enters the default
     * phase. The version check runs before the prompt decision, so a new version has already
     * cleared the rated flag and the total time. Nothing is shown unless applyConfig has set all
     * three delays.
     */
    public static void onAppStarted() {
        sessionStartMillis = new Date().getTime();

        if (!isCountingForDefaultPopup() && !isCountingToRateLater() && !isCountingAfterNoWillToRate()) {
            startDefaultCounting();
        }

        checkAppVersionChanged();

        if (firstRatingDelayMillis == -1 || secondRatingDelayMillis == -1 || thirdRatingDelayMillis == -1)
            return;

        if (shouldShowRatingPrompt()) {
            showLikeAppDialog();
        }
    }

    /**
     * Opens the store listing through the market scheme and falls back to the web listing when no
     * activity handles that scheme. The app counts as rated once the intent is started, whether or
     * not the user leaves a rating.
     */
    private static void openStoreForRating() {
        Uri uri = Uri.parse("market://details?id=" + App.getInstance().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it, and
        // NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its own.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            App.getInstance().getCurrentActivity().startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            App.getInstance().getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + App.getInstance().getPackageName())));
        }
        setAppRated(true);
    }

    /**
     * Default phase: the first delay applies. The total is not reset, so time counted before still
     * counts.
     */
    private static void startDefaultCounting() {
        setCountingForDefaultPopup(true);
        setCountingToRateLater(false);
        setCountingAfterNoWillToRate(false);
    }

    /**
     * Rate-later phase: counting restarts from zero and the second delay applies.
     */
    private static void startLaterCounting() {
        resetTotalTime();
        setCountingForDefaultPopup(false);
        setCountingToRateLater(true);
        setCountingAfterNoWillToRate(false);
    }

    /**
     * Entered when the user declines to rate: counting restarts, and only the third delay can
     * bring the prompt back.
     */
    private static void stopRatingPrompts() {
        resetTotalTime();
        setCountingForDefaultPopup(false);
        setCountingToRateLater(false);
        setCountingAfterNoWillToRate(true);
    }

    /**
     * Stores -1 as the empty total and moves the session start to now, so the next
     * accumulateTotalTime counts only the time after the reset.
     */
    private static void resetTotalTime() {
        App.getInstance().getDefaultPreferences().edit().putLong("TOTAL_TIME", -1).apply();
        sessionStartMillis = new Date().getTime();
    }

    private static void setAppRated(boolean isRated) {
        App.getInstance().getDefaultPreferences().edit().putBoolean("APP_RATED", isRated).apply();
    }

    private static void setCountingAfterNoWillToRate(boolean isCounting) {
        App.getInstance().getDefaultPreferences().edit().putBoolean("COUNTING_AFTER_NO_WILL_TO_RATE", isCounting).apply();
    }

    private static void setCountingForDefaultPopup(boolean isCounting) {
        App.getInstance().getDefaultPreferences().edit().putBoolean("COUNTING_FOR_DEFAULT_POPUP", isCounting).apply();
    }

    private static void setCountingToRateLater(boolean isCounting) {
        App.getInstance().getDefaultPreferences().edit().putBoolean("COUNTING_TO_RATE_LATER", isCounting).apply();
    }

    /**
     * Dialogs ----------------------------------------------------------------------------------------------------
     */

    private static boolean shouldShowRatingPrompt() {

        // A rated app is skipped unless checkAppVersionChanged reports a new version, and in that
        // case it has already cleared the rated flag. Otherwise the current phase picks the delay.
        // With P1 = 30 minutes in the default phase, a total of 2,000,000 ms exceeds 1,800,000 ms
        // and the prompt shows.
        if (isAppRated() && !checkAppVersionChanged()) return false;

        if (isCountingForDefaultPopup() && getTotalTime() > firstRatingDelayMillis) {
            return true;
        } else if (isCountingToRateLater() && getTotalTime() > secondRatingDelayMillis) {
            return true;
        } else if (!isCountingAfterNoWillToRate() || getTotalTime() <= thirdRatingDelayMillis) {
            return false;
        }

        return true;
    }

    /**
     * Resets the total before asking, so whatever the answer, the next count starts from zero. Yes
     * leads to the store dialog and No to the feedback dialog.
     */
    private static void showLikeAppDialog() {
        resetTotalTime();

        App.getInstance().getStatsPolicy().createDialogFromResource(R.string.rate_app_do_you_like_the_app)
                .setPositiveButton(R.string.yes, new MainThreadTask() {
                    @Override
                    public void run() {
                        AppRatingManager.showRateInStoreDialog();
                    }
                })
                .setNegativeButton(R.string.no, new MainThreadTask() {
                    @Override
                    public void run() {
                        AppRatingManager.showFeedbackPrompt();
                    }
                }).show2();

    }

    /**
     * Package-level entry points called by the dialog callbacks in this class; each one only
     * forwards to a single private step.
     */
    static void showFeedbackPrompt() {
        showFeedbackDialog();
    }

    static void showRateInStoreDialog() {
        showRateInStoreDialogPrompt();
    }

    static void onRateLaterSelected() {
        startLaterCounting();
    }

    static void openStoreListing() {
        openStoreForRating();
    }

    static void onRateNoThanks() {
        stopRatingPrompts();
    }

    /**
     * No thanks enters the after-refusal phase, rate now opens the store and marks the app as
     * rated, and later enters the rate-later phase.
     */
    private static void showRateInStoreDialogPrompt() {
        App.getInstance().getStatsPolicy().createDialogFromResource(R.string.rate_app_in_store)
                .setNeutralButton(R.string.rate_no_thanks, new MainThreadTask() {
                    @Override
                    public void run() {
                        AppRatingManager.onRateNoThanks();
                    }
                })
                .setPositiveButton(R.string.rate_now, new MainThreadTask() {
                    @Override
                    public void run() {
                        AppRatingManager.openStoreListing();
                    }
                })
                .setNegativeButton(R.string.rate_later, new MainThreadTask() { //not interested in rating the app now
                    @Override
                    public void run() {
                        AppRatingManager.onRateLaterSelected();
                    }
                })
                .show2();
    }

    /**
     * Both answers mark the app as rated, so a user who says they do not like the app is not asked
     * again until the version code changes; the second button also calls
     * MenuFragment.sendFeedback.
     */
    private static void showFeedbackDialog() {
        App.getInstance().getStatsPolicy().createDialogFromResource(R.string.rate_app_send_us_your_opinion)
                .setPositiveButton(R.string.rate_close, new MainThreadTask() {
                    @Override
                    public void run() {
                        setAppRated(true);
                    }
                })
                .setNegativeButton(R.string.rate_more, new MainThreadTask() {
                    @Override
                    public void run() {
                        MenuFragment.sendFeedback();
                        setAppRated(true);
                    }
                }).show2();
    }


}
