/*
 * Turns an FCM RemoteMessage into a title, body, sound and custom data string, reading each from
 * several possible places in the message. The download policy gets the message first, and only
 * when it declines is a notification shown through onPushMessageReceived. The constructor turns on
 * BaseFirebaseMessagingService so that messages arrive.
 */
package com.obnomex.p4p.policies.push;

import android.media.RingtoneManager;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.core.App;
import com.obnomex.push.BaseFirebaseMessagingService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Turns FCM remote messages into push notifications. */
public abstract class FcmPushReceiver extends AppPushManager {

  public FcmPushReceiver() {
    super();
    BaseFirebaseMessagingService.setEnabled(true);
  }

  /**
   * Returns true when the download policy takes the message, and otherwise returns the result of
   * onPushMessageReceived.
   */
  public boolean onFCMRemoteMessageReceived(RemoteMessage message) {

    // The custom data comes from the data key "acction", or from "action" when that key is absent.
    String custData = null;

    if (message.getData() != null) {
      custData =
          message.getData().get("acction");
    }
    if (custData == null) {
      custData = message.getData().get("action");
    }

    Uri sound = null;

    // Sound order: the notification's sound, then the data "sound", then a "sound" field inside
    // the custData JSON, then the default notification ringtone.
    if (message.getNotification() != null && message.getNotification().getSound() != null) {
      sound =
          App.getInstance()
              .getNotificationConfig()
              .getDefaultSound(message.getNotification().getSound());
    } else if (message.getData() != null && message.getData().get("sound") != null) {
      sound =
          App.getInstance()
              .getNotificationConfig()
              .getDefaultSound(message.getData().get("sound"));
    }

    if (custData != null && sound == null) {
      try {
        JSONObject jo = new JSONObject(custData);
        sound =
            App.getInstance()
                .getNotificationConfig()
                .getDefaultSound(jo.optString("sound", null));
      } catch (JSONException je) {
      }
    }

    if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    // A data "sound" of "0" mutes the message, and the null sound then makes AppPushManager use
    // the silent policy.
    if (message.getData() != null
        && message.getData().get("sound") != null
        && message.getData().get("sound").equals("0")) {
      sound = null; // supress sound here
    }

    JSONObject apps = null;

    if (message.getData() != null && message.getData().get("apps") != null) {
      try {
        apps = new JSONObject(message.getData().get("apps"));
      } catch (JSONException e) {
      }
    }

    String toastMessage = null;
    String toastTitle = null;

    // The title comes from the notification, or else from the data "title". The body comes from
    // the notification, then the "alert" of the "apps" JSON, then the data "message".
    if (message.getNotification() != null && message.getNotification().getTitle() != null) {
      toastTitle = message.getNotification().getTitle();
    }

    if (toastTitle == null && message.getData() != null && message.getData().get("title") != null) {
      toastTitle = message.getData().get("title");
    }

    if (message.getNotification() != null && message.getNotification().getBody() != null) {
      toastMessage = message.getNotification().getBody();
    }

    if (toastMessage == null && apps != null && (apps.has("alert"))) {
      toastMessage = apps.optString("alert");
    }

    if (toastMessage == null && message.getData() != null && message.getData().get("message") != null) {
      toastMessage = message.getData().get("message");
    }

    if ((App.getInstance().getDownloadPolicy().processPush(custData, message.getData()))) {
      return true;
    } else {
      return onPushMessageReceived(
          toastTitle, toastMessage, sound, custData, message.getData());
    }
  }
}
