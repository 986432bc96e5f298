/*
 * Collects the optional content of one notification through chained setters and leaves posting to
 * the subclasses' show(). Any field still null counts as unset, and the policy and launch intent
 * are fixed at construction.
 */
package app.notifications;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.obnomex.p4p.core.App;

import java.util.Map;

public abstract class NotificationBuilder {

    protected Intent intent;
    protected Map<String, String> data;
    protected Uri sound;
    protected String title;
    protected String text;
    protected Integer color;
    protected NotificationPolicy policy;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    NotificationBuilder(NotificationPolicy policy, Intent intent) {
        this.policy = policy;
        this.intent = intent;
    }

    public NotificationBuilder setColor(@ColorRes int res) {
        // The colour resource is resolved to an ARGB value at once, using the application instance
        // as context.
        this.color = ContextCompat.getColor(App.getInstance(), res);
        return this;
    }

    public NotificationBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public NotificationBuilder setData(Map<String, String> data) {
        this.data = data;
        return this;
    }

    public NotificationBuilder setSound(Uri sound) {
        this.sound = sound;
        return this;
    }

    public NotificationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public abstract boolean show();
}
