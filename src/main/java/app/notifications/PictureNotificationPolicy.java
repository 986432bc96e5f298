/*
 * Extends the basic notification with a picture named by the media-url entry of the data set
 * through setData. The notification is built at once, then posting waits for the image loader's
 * callback, which either adds the bitmap as big picture and large icon or, on failure, posts the
 * plain notification. Without a URL it behaves like the basic policy.
 */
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

    @Override
    public boolean show() {
        int notificationId = policy.nextNotificationId();
        final NotificationCompat.Builder builder = createNotification(notificationId);
        final Map<String, String> data = this.data;
        final String pictureUrl = data != null ? data.get("media-url") : null;
        if (pictureUrl != null && pictureUrl.length() > 0) {
            App.getInstance().getImageLoader().loadBitmap(pictureUrl, pictureUrl, new BitmapTagSink() {
                @Override
                public boolean onBitmapFailed(String url) {
                    postNotification(builder, notificationId);
                    return false;
                }

                @Override
                public boolean onBitmapLoaded(String url, Bitmap bitmap) {
                    // BigPictureStyle replaces the BigTextStyle set by createNotification. Passing
                    // null to bigLargeIcon hides the large icon when the notification is expanded,
                    // so the picture is not shown twice.
                    builder
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon((Bitmap) null))
                            .setLargeIcon(bitmap);

                    postNotification(builder, notificationId);

                    return true;
                }

                @Override
                public Object getTag(String url) {
                    // The sink answers only for its own URL, compared ignoring case, and keeps the
                    // loader's tag in the inherited cacheTag field.
                    if (url != null && url.equalsIgnoreCase(pictureUrl)) {
                        return cacheTag;
                    }
                    return null;
                }

                @Override
                public void setTag(String url, Object tag) {
                    if (url != null && url.equalsIgnoreCase(pictureUrl)) {
                        cacheTag = tag;
                    }
                }
            });
        } else {
            postNotification(builder, notificationId);
        }

        return false;
    }
}
