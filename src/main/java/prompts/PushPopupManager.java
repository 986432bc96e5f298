/*
 * Asks the user to turn notifications back on while they are disabled, at most once per configured
 * number of days. START_TIME in the default preferences marks the start of the waiting period.
 * checkPushPopup starts that period on first use and shows the dialog once it has passed, and
 * either dialog button restarts it from the moment of the click. The in-memory popupVisible flag
 * keeps a second dialog from opening while one is on screen.
 */
package prompts;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.MainThreadTask;

import app.brivetor.AppConfig;

import de.inFrankenNews.news.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PushPopupManager {
    /**
     * Waiting period taken from PushPopupDays; it stays -1 until loadConfig sets it, and
     * checkPushPopup does nothing until then.
     */
    private static long pushPopupIntervalMillis = -1;
    private static boolean popupVisible = false;

    static void dismissPushPopup() {
        clearStartTime();
    }

    static void openSettingsFromPopup() {
        openNotificationSettings();
    }

    public static void checkPushPopup() {
        if (pushPopupIntervalMillis == -1) return;
        // Sets START_TIME only if it is unset, so an existing waiting period keeps running.
        updateStartTime(false);
        if (shouldShowPushPopup()) {
            showPushPopup();
        }
    }

    private static void clearStartTime() {
        App.getInstance().getDefaultPreferences().edit().putLong("START_TIME", -1).commit();
    }

    /**
     * With PushPopupDays = 7, the period is 7 × 86,400,000 = 604,800,000 ms, and the dialog is due
     * once the current time minus START_TIME reaches it. It never shows while notifications are
     * enabled or while START_TIME is unset.
     */
    public static boolean shouldShowPushPopup() {
        if (popupVisible) return false;
        boolean shouldShow = false;
        if (!NotificationManagerCompat.from(App.getInstance()).areNotificationsEnabled()) {
            long time = new Date().getTime();
            long startTime = App.getInstance().getDefaultPreferences().getLong("START_TIME", -1);

            if (startTime != -1 && time - startTime >= pushPopupIntervalMillis) {
                shouldShow = true;
            }
        }
        return shouldShow;
    }

    /**
     * Both buttons clear the visible flag and restart the period through updateStartTime(true);
     * only the positive button then opens the notification settings.
     */
    private static void showPushPopup() {
        popupVisible = true;
        App
                .getInstance()
                .getStatsPolicy()
                .createDialogFromResource(R.string.act_pushes_body)
                .setTitle(R.string.act_pushes_title)
                .setPositiveButton(R.string.act_pushes_settings, new MainThreadTask() {
                    @Override
                    public void run() {
                        PushPopupManager.dismissPushPopup();
                        updateStartTime(true);
                        PushPopupManager.openSettingsFromPopup();
                    }
                })
                .setNegativeButton(R.string.act_pushes_abort, new MainThreadTask() {
                    @Override
                    public void run() {
                        PushPopupManager.dismissPushPopup();
                        updateStartTime(true);
                    }
                })
                .show2();

    }

    private static void openNotificationSettings() {
        Intent intent;
        // From Android 8.0 the settings screen receives the package through EXTRA_APP_PACKAGE; on
        // earlier versions the package and uid go in the app_package and app_uid extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, App.getInstance().getPackageName());
        } else { //<26
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra("app_package", App.getInstance().getPackageName())
                    .putExtra("app_uid", App.getInstance().getApplicationInfo().uid);
        }
        App.getInstance().getCurrentActivity().startActivity(intent);
    }

    /**
     * With fromPopup, the visible flag is cleared and START_TIME is overwritten with the current
     * time, replacing the -1 stored by dismissPushPopup; without it, an existing start time is
     * kept.
     */
    private static void updateStartTime(boolean fromPopup) {
        if (fromPopup) {
            popupVisible = false;
        }
        if (App.getInstance().getDefaultPreferences().getLong("START_TIME", -1) != -1 && !fromPopup) return;
        App.getInstance().getDefaultPreferences().edit().putLong("START_TIME", new Date().getTime()).apply();
    }

    /**
     * The configured value is a whole number of days.
     */
    public static void loadConfig(AppConfig config) {
            if (config == null) return;

        String pushPopupConfig = config.getParameters().optString("PushPopupDays");
        if (!pushPopupConfig.isEmpty()) {
            pushPopupIntervalMillis = TimeUnit.DAYS.toMillis(Integer.valueOf(pushPopupConfig));
        }

    }
}
