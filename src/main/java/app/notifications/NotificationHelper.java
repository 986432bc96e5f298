/*
 * Caches one NotificationPolicy per notification type and carries title, description and action as
 * extras on the intent that launches the home activity. createIntent() writes the extras,
 * parseNotification() reads them back into a NotificationInfo, and cleanupIntent() strips them
 * when they are empty or shouldIgnore() rejects them. Subclasses supply createPolicy() and
 * shouldIgnore(). The typed getters all funnel through getPolicy(), which creates a policy on
 * first request and afterwards only updates its sound.
 */
package app.notifications;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obnomex.p4p.core.App;

import java.util.HashMap;

/**
 * Notifications
 */
public abstract class NotificationHelper {

    /**
     * Type keys for the policy cache. The factory matches them by prefix, and NO_MAIN_MULTIPLE is
     * a prefix of NO_MAIN_MULTIPLE_SILENT.
     */
    public final static String NO_MAIN_SINGLE = "NO_MAIN_SINGLE";
    public final static String NO_MAIN_SILENT = "NO_MAIN_SILENT";
    public final static String NO_MAIN_MULTIPLE = "NO_MAIN_MULTIPLE";
    public final static String NO_MAIN_MULTIPLE_SILENT = "NO_MAIN_MULTIPLE_SILENT";

    /**
     * Extra keys shared by createIntent, parseNotification, hasNotificationExtras and clearExtras,
     * so a change to one affects writing and reading alike.
     */
    public static String titleExtra = "extraNotificationTitle";
    public static String descriptionExtra = "extraNotificationDescription";
    public static String actionExtra = "extraNotificationAction";

    protected HashMap<String, NotificationPolicy> policies;

    protected NotificationHelper() {
        this.policies = new HashMap<>();
    }

    /**
     * Creates the policy for the given type.
     */
    protected abstract NotificationPolicy createPolicy(String share, Uri defaultSound);

    /**
     * Whether notifications are enabled for the app.
     */
    public boolean isNotificationEnabled() {
        return NotificationManagerCompat.from(App.getInstance()).areNotificationsEnabled();
    }

    public void clearExtras(Intent intent) {
        if (intent == null) {
            return;
        }

        intent.removeExtra(titleExtra);
        intent.removeExtra(descriptionExtra);
        intent.removeExtra(actionExtra);
    }

    public Intent createIntent(String title, String description, String action) {
        // A copy, because the launch intent is cached and shared.
        Intent intent = new Intent(App.getInstance().getHomeIntent());

        if (title != null) {
            intent.putExtra(titleExtra, title);
        }

        if (description != null) {
            intent.putExtra(descriptionExtra, description);
        }

        if (action != null) {
            intent.putExtra(actionExtra, action);
        }

        // CLEAR_TOP finishes any activities above an existing home activity in the task, so
        // opening the notification returns to that activity.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public NotificationInfo parseNotification(Intent intent, boolean clearExtras) {
        if (intent == null) {
            return null;
        }

        String title = null;
        String description = null;
        String action = null;
        // getStringExtra yields null when the extra holds something other than a String, so an
        // extra that is present can still leave the field null.
        if (intent.hasExtra(titleExtra)) {
            title = intent.getStringExtra(titleExtra);
        }

        if (intent.hasExtra(descriptionExtra)) {
            description = intent.getStringExtra(descriptionExtra);
        }

        if (intent.hasExtra(actionExtra)) {
            action = intent.getStringExtra(actionExtra);
        }

        // Extras are cleared only when at least one value was read, so a second call on the same
        // intent returns null. With all three values null, the intent is left untouched.
        if (title != null || description != null || action != null) {
            // valid content detected
            if (clearExtras) {
                clearExtras(intent);
            }
        } else {
            return null;
        }

        return new NotificationInfo(intent, title, description, action);
    }


    public boolean hasNotificationExtras(Intent intent) {
        if (intent == null) {
            return false;
        }

        return intent.hasExtra(titleExtra)
                || intent.hasExtra(descriptionExtra)
                || intent.hasExtra(actionExtra);
    }
    public void cleanupIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (hasNotificationExtras(intent)) {
            NotificationInfo info = parseNotification(intent, false);

            // A null result means the keys exist but none reads as a String. Such extras are
            // removed along with anything shouldIgnore rejects, while accepted extras stay for a
            // later parseNotification.
            boolean ignore = info == null || shouldIgnore(info);
            if (ignore) {
                clearExtras(intent);
            }
        }
    }

    /**
     * Override what to ignore
     */
    protected abstract boolean shouldIgnore(NotificationInfo info);

    public Uri getDefaultSound(String category) {
        return null;
    }

    public final NotificationPolicy getSinglePolicy(Uri defaultSound) {
        return getPolicy(NO_MAIN_SINGLE, defaultSound);
    }

    public final NotificationPolicy getSilentPolicy() {
        return getPolicy(NO_MAIN_SILENT, null);
    }

    public final NotificationPolicy getMultipleSilentPolicy() {
        return getPolicy(NO_MAIN_MULTIPLE_SILENT, null);
    }

    public final NotificationPolicy getMultiplePolicy(Uri defaultSound) {
        return getPolicy(NO_MAIN_MULTIPLE, defaultSound);
    }

    protected NotificationPolicy getPolicy(String share, Uri defaultSound) {
        // Example: the first getSinglePolicy(uri) creates and caches a policy with uri; a later
        // getSinglePolicy(other) reuses it and passes other to updateSound. getSilentPolicy()
        // passes null each time.
        NotificationPolicy policy = policies.get(share);
        if (policy == null) {
            policy = createPolicy(share, defaultSound);
            policies.put(share, policy);
        } else {
            // update sound if required
            policy.updateSound(defaultSound);
        }
        return policy;
    }

    public void requestPermission(Activity activity) {
        if (activity == null) {
            return;
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so nothing is requested
        // below that. The answer arrives in the activity's onRequestPermissionsResult under this
        // request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // we already have the permission
            } else {
                // request permission
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 192837);
            }
        }
    }
}
