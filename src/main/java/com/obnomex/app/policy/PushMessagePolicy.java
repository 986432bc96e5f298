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
                if (bitmapFetchUrl == null) {
                    // Without an image URL the plain builder is used and setImageUri receives
                    // null.
                    App.getInstance().getNotificationConfig().createBuilder().setIntent(i, map).setTitle(title).setText(content)
                            .setImageUri(bitmapFetchUrl).setExtras(map)
                            .setColor(R.color.colorAccent).show();
                } else {
                    App.getInstance().getNotificationConfig().createImageBuilder(bitmapFetchUrl).setIntent(i, map).setTitle(title)
                            .setText(content).setImageUri(bitmapFetchUrl).setExtras(map)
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
