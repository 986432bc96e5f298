/*
 * Holds the title and description read from a notification intent, plus its action string parsed
 * as a JSON object. An action that is missing, one character long or not valid JSON leaves
 * actionJson null instead of throwing.
 */
package app.notifications;

import android.content.Intent;

import org.json.JSONObject;

/**
 * External info object of a notification, or notification data
 */
public class NotificationInfo {
    public final String title;
    public final String description;
    public final JSONObject actionJson;

    NotificationInfo(Intent intent, String title, String description, String action) {
        this.title = title;
        this.description = description;
        JSONObject json = null;
        // One character cannot hold a JSON object, since "{}" already takes two.
        if (action != null && action.length() > 1) {
            try {
                json = new JSONObject(action);
            } catch (Throwable t) {
                // illegal representation, drop
            }
        }
        this.actionJson = json;
    }

    @Override
    public String toString() {
        return "NotificationInfo{" +
                "title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", actionJson=" + actionJson +
                '}';
    }
}
