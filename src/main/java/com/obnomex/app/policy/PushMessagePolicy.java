package com.obnomex.app.policy;

import android.content.Intent;
import android.net.Uri;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.push.PushChannelManager;

import de.inFrankenNews.news.R;

import java.util.Map;

public class PushMessagePolicy extends PushChannelManager {

    /**
     * Only messages with a deeplink scheme produce a notification. The method always returns true,
     * so every message counts as handled, shown or not.
     */
    @Override
    protected boolean onPushMessageReceived(String title, String content, Uri bitmapFetchUrl, String deeplinkScheme, Map<String, String> map) {
        if (deeplinkScheme != null) {
            try {
                Intent i = App.getInstance().getNotificationConfig().createIntent(title, content, deeplinkScheme);
                // builder
                // bitmapFetchUrl carries the sound (FcmPushReceiver passes it); null means the push
                // asked for silence, so the silent channel is used. A "media-url" in the data
                // makes the builder a picture notification.
                if (bitmapFetchUrl == null) {
                    App.getInstance().getNotificationConfig().getSilentPolicy().createBuilder(i, map).setTitle(title).setText(content)
                            .setSound(bitmapFetchUrl).setData(map)
                            .setColor(R.color.colorAccent).show();
                } else {
                    App.getInstance().getNotificationConfig().getSinglePolicy(bitmapFetchUrl).createBuilder(i, map).setTitle(title)
                            .setText(content).setSound(bitmapFetchUrl).setData(map)
                            .setColor(R.color.colorAccent).show();
                }
            } catch (Exception e) {
                // Errors while building or showing are printed and swallowed, and the message is
                // still reported as handled.
                e.printStackTrace();
            }
        }
        return true;
    }

}
