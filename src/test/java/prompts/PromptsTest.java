/*
 * Tests the prompts MainActivity shows on starting or returning: the push reminder, the rating
 * prompt and the full-screen tips. Each test seeds preferences, starts the app through AppScreens
 * and answers dialogs with press, which clicks a button and idles so follow-up dialogs or
 * activities happen. returnAfterMinutes stores a usage time, leaves and returns, and reports only
 * an alert that this return showed.
 */
package prompts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.app.MainActivity;
import com.obnomex.p4p.core.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import de.inFrankenNews.news.R;
import testutil.AppScreens;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest extends AppScreens {

    private static String message(Dialog dialog) {
        // android.R.id.message is the message view of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /** Sets the counted usage time, then leaves the app and comes back. */
    private static Dialog returnAfterMinutes(long minutes) {
        // TOTAL_TIME is stored in milliseconds: 6 minutes become 360000.
        App.getInstance().getDefaultPreferences().edit().putLong("TOTAL_TIME", TimeUnit.MINUTES.toMillis(minutes)).commit();
        Dialog before = latestAlert();
        leaveAndReturn();
        Dialog after = latestAlert();
        // The alerts are compared by identity, so no new alert, or the same one still being the
        // latest, gives null.
        return after == before ? null : after;
    }

    @Test
    public void withNotificationsOffTheReminderComesAfterThePushPopupDays() throws Exception {
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        App.getInstance().getDefaultPreferences().edit()
                .putLong("START_TIME", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).commit();
        start(false);
        Dialog reminder = latestAlert();
        assertEquals(App.getInstance().getString(R.string.act_pushes_body), message(reminder));

        // "Not now" starts the seven days again.
        press(reminder, AlertDialog.BUTTON_NEGATIVE);
        // The negative button reset START_TIME to now, so it lies less than 60000 ms back.
        assertTrue(System.currentTimeMillis() - App.getInstance().getDefaultPreferences().getLong("START_TIME", 0) < 60000);
        assertFalse(PushPopupManager.shouldShowPushPopup());
    }

    @Test
    public void theRatingPromptComesAfterTheConfiguredUsageTimeAndLeadsToTheStore() throws Exception {
        MainActivity activity = start(false);
        // AppRatingP1 is 5 minutes, P2 ("later") 14 minutes.
        assertNull(returnAfterMinutes(4));
        Dialog like = returnAfterMinutes(6);
        assertEquals(App.getInstance().getString(R.string.rate_app_do_you_like_the_app), message(like));
        press(like, AlertDialog.BUTTON_POSITIVE);
        Dialog store = latestAlert();
        assertEquals(App.getInstance().getString(R.string.rate_app_in_store), message(store));
        // The negative button of the store question is the "later" path.
        press(store, AlertDialog.BUTTON_NEGATIVE);

        // "Later": asked again after P2, then "rate now" opens the store and ends the prompts.
        assertNull(returnAfterMinutes(10));
        press(returnAfterMinutes(15), AlertDialog.BUTTON_POSITIVE);
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + App.getInstance().getPackageName(), market.getDataString());
        // After rating, even 100 minutes of usage bring no prompt.
        assertNull(returnAfterMinutes(100));
    }

    @Test
    public void aTipShowsOnceItsCountIsReachedAndOnlyOnce() throws Exception {
        // The sorting tip comes at the tenth start; the discover tip was seen before.
        App.getInstance().getPreferences("HOW_TO_INT").edit().putInt("SORTING_OF_RESSORTS", 9).commit();
        // Marking ENTDECKEN as seen leaves the sorting tip as the one expected.
        App.getInstance().getPreferences("HOW_TO_BOOLEAN").edit().putBoolean("ENTDECKEN", true).commit();
        MainActivity activity = start(false);
        assertNull(fullScreen(activity));
        leaveAndReturn();
        HowToFragment tip = (HowToFragment) fullScreen(activity);
        assertEquals(App.getInstance().getString(R.string.how_to_sorting_of_ressorts),
                ((TextView) tip.getView().findViewById(R.id.how_to_title)).getText().toString());

        // Closing the tip marks it shown, so the next return brings no tip again.
        tip.getView().findViewById(R.id.how_to_close_button).performClick();
        idle();
        assertNull(fullScreen(activity));
        leaveAndReturn();
        assertNull(fullScreen(activity));
    }
}
