/*
 * Describes one notification channel's title, icon, channel id and sound, hands out builders for
 * it and numbers the notifications posted on it.
 */
package app.notifications;

import android.content.Intent;
import android.net.Uri;

import java.util.Map;

public interface NotificationPolicy {
    String getTitle();
    int getSmallIcon();
    String getChannelId();
    void updateSound(Uri sound);
    NotificationBuilder createBuilder(Intent intent, Map<String, String> data);
    int nextNotificationId();
}
