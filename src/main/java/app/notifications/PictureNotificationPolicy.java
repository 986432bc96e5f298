package app.notifications;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import app.images.BitmapTagSink;

import com.obnomex.p4p.core.App;

import java.util.Map;

/**
 * Picture notification policy
 */
public class PictureNotificationPolicy extends BasicNotificationPolicy {

    public PictureNotificationPolicy(NotificationPolicyFactory.ChannelPolicy channelPolicy, Intent intent) {
        super(channelPolicy, intent);
    }

    /**
     * The id is taken before the image loads. The notification is posted either way: with the
     * picture on success, plain on failure.
     */
    @Override
    public boolean show() {
        int notificationId = policy.nextNotificationId();
        final NotificationCompat.Builder builder = createNotification(notificationId);
        final int notificationId_ = notificationId;
        final Map<String, String> data = this.data;
        final String pictureUrl = data != null ? data.get("media-url") : null;
        if (pictureUrl != null && pictureUrl.length() > 0) {
            final String u = pictureUrl;
            // Posting happens in the loader callbacks, so show() returns before the notification
            // appears.
            App.getInstance().getImageLoader().loadBitmap(u, pictureUrl, new BitmapTagSink() {
                @Override
                public boolean onBitmapFailed(String url) {
                    postNotification(builder, notificationId_);
                    return false;
                }

                @Override
                public boolean onBitmapLoaded(String url, Bitmap bitmap) {
                    builder
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon((Bitmap) null))
                            .setLargeIcon(bitmap);

                    postNotification(builder, notificationId_);

                    return true;
                }

                // The cache tag belongs only to this URL, compared case-insensitively.
                @Override
                public Object getTag(String url) {
                    if (url != null && url.equalsIgnoreCase(u)) {
                        return cacheTag;
                    }
                    return null;
                }

                @Override
                public void setTag(String url, Object tag) {
                    if (url != null && url.equalsIgnoreCase(u)) {
                        cacheTag = tag;
                    }
                }
            });
        } else {
            postNotification(builder, notificationId_);
        }

        // Returns false on every path, as BasicNotificationPolicy does.
        return false;
    }
}
