/*
 * Builds and posts a standard Android notification for a ChannelPolicy. show() takes the next id
 * from the policy, and createNotification() turns the collected title, text, sound and colour into
 * a NotificationCompat builder on the policy's channel. postNotification() then hands the result
 * to the owning factory's NotificationManager under that id. Subclasses reuse the two protected
 * steps and may post later, as the picture variant does.
 */
package app.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.core.App;

public class BasicNotificationPolicy extends NotificationBuilder {

    /**
     * Slot read and written by the picture subclass's image sink through getTag and setTag; this
     * class never uses it itself.
     */
    protected Object cacheTag = null;

    public BasicNotificationPolicy(NotificationPolicyFactory.ChannelPolicy channelPolicy, Intent intent) {
        super(channelPolicy, intent);
        // Sound starts as the default notification tone, so every notification plays it unless
        // setSound replaces it; setting null turns it off, because createNotification then skips
        // setSound.
        sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    }

    @Override
    public boolean show() {
        int notificationId = policy.nextNotificationId();
        NotificationCompat.Builder builder = createNotification(notificationId);
        postNotification(builder, notificationId);

        return false;
    }

    protected NotificationCompat.Builder createNotification(int poolId) {
        // Offsetting the request code by the id keeps one PendingIntent per notification id;
        // FLAG_UPDATE_CURRENT gives a later notification with the same id its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.getInstance(), poolId + 3000, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getInstance(), policy.getChannelId())
                .setSmallIcon(policy.getSmallIcon())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle());

        // Without an explicit title, the policy's title is shown, which for a ChannelPolicy is the
        // factory's default title.
        if (title != null) {
            builder.setContentTitle(title);
        } else {
            builder.setContentTitle(policy.getTitle());
        }

        if (text != null) {
            builder.setContentText(text);
        }

        if (sound != null) {
            builder.setSound(sound);
        }

        if (color != null) {
            builder.setColor(color);
        }


        return builder;
    }

    protected void postNotification(NotificationCompat.Builder builder, int poolId) {
        // The cast holds because the constructor only accepts a ChannelPolicy. Posting with an id
        // that is already shown replaces that notification.
        NotificationPolicyFactory.ChannelPolicy channelPolicy = (NotificationPolicyFactory.ChannelPolicy) policy;
        NotificationManager notificationManager = channelPolicy.getOwner().getNotificationManager();
        if (notificationManager != null) {
            notificationManager.notify(poolId, builder.build());
        }
    }
}
