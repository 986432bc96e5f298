/*
 * Decides what happens to an incoming notification: one carrying action JSON is handed to the init
 * policy and reported as ignored, and any other falls back to the parent's rule. It also supplies
 * the app name as the default title and the small icon.
 */
package com.obnomex.app.policy;

import app.notifications.NotificationInfo;
import app.notifications.NotificationPolicyFactory;
import com.obnomex.p4p.core.App;

import de.inFrankenNews.news.R;

public class ArticlePushPolicy extends NotificationPolicyFactory {

    @Override
    public boolean shouldIgnore(NotificationInfo info) {
        if (info != null) {
            if (info.actionJson != null) {
                // The article from the push is handled by the app policy itself
                ((P4pInitPolicy) App.getInstance().getInitPolicy()).setArticleFromPush(info.actionJson);
                // Returning true marks the notification as ignored here, so the payload is handled
                // only through the init policy.
                return true;
            }
        }
        return super.shouldIgnore(info);
    }

    @Override
    public String getDefaultTitle() {
        return App.getInstance().getString(R.string.app_name);
    }

    @Override
    public int getSmallIcon() {
        // The notifications' small icon.
        return R.drawable.ic_stat_push;
    }

}
