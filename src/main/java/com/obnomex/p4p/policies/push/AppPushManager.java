/*
 * Keeps the push token and the app-level push on/off state in the app's default shared
 * preferences, and reports both to the push server through GET requests that name an opcode. The
 * server answers with JSON, and only an errorCode of "OK" (in any letter case) counts as success.
 * registerWithToken saves the token before sending it and keeps it in registerTokenPending when
 * sending fails, so the evAppInitDone handler can send it again. setPushesEnabledOnAppLevel holds
 * the requested state in newPushState until the server confirms it, then stores it, and events
 * tell listeners how it turned out.
 */
package com.obnomex.p4p.policies.push;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.HttpRequestFactory.HttpResult;
import com.obnomex.p4p.core.HttpRequestFactory.StringResponseHandler;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/** Manages the push token registration and the push state on the server */
public class AppPushManager implements EventListener {

  public static final String TAG = "P4PLib2";

  public static final String PREF_PUSH_TOKEN_KEY = "pushToken";
  public static final String PREF_PUSH_STATE = "pushState";

  public static final String EXTRA_PUSH_MSG = "extraPushMessage";
  public static final String EXTRA_PUSH_CHANNEL_NAME = "extraPushMessage";

  /**
   * Registering for evAppInitDone lets uiEvent send a pending token again and refresh the push
   * state once app initialisation is done.
   */
  public AppPushManager() {
    EventPoster.register("evAppInitDone", this);
  }

  public String getToken() {
    return getPrefs().getString(PREF_PUSH_TOKEN_KEY, null);
  }

  protected SharedPreferences.Editor editPrefs() {
    return App.getInstance().getDefaultPreferences().edit();
  }

  /**
   * A null sound picks the silent notification policy, and any other sound picks the single policy
   * for that sound. Always returns true, which FcmPushReceiver passes on to its own caller as
   * "handled".
   */
  protected boolean onPushMessageReceived(
      String title,
      String body,
      Uri sound,
      String custData,
      Map<String, String> flatPushData) {

    Intent intent = App.getInstance().getNotificationConfig().createIntent(title, body, custData);
    if (sound == null) {

      App.getInstance()
          .getNotificationConfig()
          .getSilentPolicy()
          .createBuilder(intent, flatPushData)
          .setTitle(title)
          .setText(body)
          .setSound(sound)
          .setData(flatPushData)
          .show();
    } else {
      App.getInstance()
          .getNotificationConfig()
          .getSinglePolicy(sound)
          .createBuilder(intent, flatPushData)
          .setTitle(title)
          .setText(body)
          .setSound(sound)
          .setData(flatPushData)
          .show();
    }

    return true;
  }

  /**
   * Push counts as enabled only with a non-empty stored token and a true state. A requested but
   * unconfirmed newPushState wins over the saved preference, and the state defaults to true if
   * none was ever saved. Example: token "abc" and newPushState false give false even when the
   * saved preference is true.
   */
  public boolean pushesEnabledOnAppLevel() {
    SharedPreferences sp = getPrefs();
    String token = sp.getString(PREF_PUSH_TOKEN_KEY, null);
    boolean pushstate = true;

    if (newPushState != null) pushstate = newPushState.booleanValue();
    else pushstate = sp.getBoolean(PREF_PUSH_STATE, true);

    boolean pushEnabled = (token != null && token.length() > 0 && pushstate);

    App.logInfo(TAG, "pushesEnabledOnAppLevel: " + pushEnabled);

    return pushEnabled;
  }

  protected SharedPreferences getPrefs() {
    return App.getInstance().getDefaultPreferences();
  }

  /**
   * State requested by setPushesEnabledOnAppLevel that the server has not yet confirmed; null
   * means use the saved preference.
   */
  private Boolean newPushState = null;
  /**
   * Token to send again on evAppInitDone; null or empty means nothing is waiting.
   */
  private String registerTokenPending = null;

  /**
   * Returns true once the request is queued. Returns false, with the token kept pending, when no
   * push URL is configured or setup throws. Either way the token is already in the preferences, so
   * getToken returns it whatever the server says.
   */
  public boolean registerWithToken(String token) {
    try {
      if (App.getInstance().getBuildConfig() != null
          && App.getInstance().getBuildConfig().getPushUrl() != null) {
        this.editPrefs().putString(PREF_PUSH_TOKEN_KEY, token).commit();

        String obnomexServerUrl = App.getInstance().getBuildConfig().getPushUrl();
        String appid = App.getInstance().getBuildConfig().getAppId();
        // Only the token is URL-encoded; appid goes into the query unchanged.
        String REGISTER_PARAMS =
            "?opcode=register&token="
                + URLEncoder.encode(token, "utf-8")
                + "&appid="
                + appid
                + "&newsstand=0";

        App.getInstance()
            .getCacheStore()
            .newGet(obnomexServerUrl + REGISTER_PARAMS)
            .setResponseProcessor(
                new StringResponseHandler() {

                  // A failed HTTP result, a body that is not JSON, or any errorCode other than OK
                  // keeps the token pending for the next evAppInitDone.
                  @Override
                  public HttpResult processResponse(HttpResult response) {

                    response = super.processResponse(response);

                    if (response.isOk()) {
                      try {
                        JSONObject jsonResp = new JSONObject(response.getBody());

                        if (jsonResp
                            .optString("errorCode")
                            .equalsIgnoreCase("OK")) {
                          registerTokenPending = null;
                        } else {
                          registerTokenPending = token;
                        }

                      } catch (Throwable t) {
                        registerTokenPending = token;
                      }
                    } else {
                      registerTokenPending = token;
                    }

                    return response;
                  }
                })
            .build2()
            .executeAsync();

        // Cleared once the request is queued, because the response handler decides whether the
        // token stays pending.
        this.registerTokenPending = null;
      } else {
        this.registerTokenPending = token;
        return false;
      }

    } catch (Throwable t) {
      this.registerTokenPending = token;
      return false;
    }

    return true;
  }

  /**
   * newPushState is set before the request, so pushesEnabledOnAppLevel shows the requested value
   * at once. Only an OK errorCode stores the state, clears newPushState and posts
   * evPushStateSaved. A JSON error code, an unreadable body or a setup exception posts
   * evPushStateSaveFailed instead.
   */
  public void setPushesEnabledOnAppLevel(final boolean enabled) {
    try {
      this.newPushState = enabled;

      String appid = App.getInstance().getBuildConfig().getAppId();

      String REGISTER_PARAMS = "?opcode=";

      REGISTER_PARAMS += (enabled ? "setpushstateon" : "setpushstateoff");
      REGISTER_PARAMS += "&appid=" + appid + "&newsstand=0";

      App.getInstance()
          .getCacheStore()
          .newGet(App.getInstance().getBuildConfig().getPushUrl() + REGISTER_PARAMS)
          .setResponseProcessor(
              new StringResponseHandler() {

                @Override
                public HttpResult processResponse(HttpResult response) {

                  response = super.processResponse(response);

                  if (response.isOk()) {
                    try {
                      JSONObject jsonResp = new JSONObject(response.getBody());

                      if (jsonResp
                          .optString("errorCode")
                          .equalsIgnoreCase("OK")) {

                        editPrefs().putBoolean(PREF_PUSH_STATE, enabled).commit();

                        AppPushManager.this.newPushState = null;

                        // The payload is the confirmed state, as a Boolean.
                        EventPoster.post("evPushStateSaved", new Boolean(enabled));

                      } else EventPoster.post("evPushStateSaveFailed", null);

                    } catch (Throwable t) {
                      EventPoster.post("evPushStateSaveFailed", null);
                    }
                  }

                  return response;
                }
              })
          .build2()
          .executeAsync();

    } catch (Throwable t) {
      EventPoster.post("evPushStateSaveFailed", null);
    }
  }

  /**
   * The pending token is sent before the state is refreshed. Always returns true.
   */
  @Override
  public boolean uiEvent(String name, Object payload) {
    if (name.equals("evAppInitDone")) {
      // if there is any pending token, try to send it to server
      if (registerTokenPending != null && registerTokenPending.length() > 0) {
        registerWithToken(this.registerTokenPending);
      }

      // request push state from server and update locally
      updatePushesEnabledOnAppLevel();
    }
    return true;
  }

  /**
   * On an OK errorCode the server's state is stored and evPushStateUpdated is posted with it. Any
   * failure is dropped silently, and the saved state stays as it was.
   */
  public void updatePushesEnabledOnAppLevel() {
    try {

      final String appId = App.getInstance().getBuildConfig().getAppId();

      String url = "?opcode=getpushstate&appid=" + appId + "&newsstand=0";

      App.getInstance()
          .getCacheStore()
          .newGet(App.getInstance().getBuildConfig().getPushUrl() + url)
          .setResponseProcessor(
              new StringResponseHandler() {
                @Override
                public HttpResult processResponse(HttpResult response) {

                  response = super.processResponse(response);

                  if (response.isOk()) {
                    try {
                      JSONObject jsonResp = new JSONObject(response.getBody());

                      if (jsonResp
                          .optString("errorCode")
                          .equalsIgnoreCase("OK")) {

                        // A missing "state" counts as true, and any value other than "true" (in
                        // any case) is false. Example: {"errorCode":"ok","state":"FALSE"} stores
                        // false.
                        boolean pushState =
                            jsonResp
                                .optString("state", "true")
                                .equalsIgnoreCase("true");

                        editPrefs().putBoolean(PREF_PUSH_STATE, pushState).commit();

                        EventPoster.post(
                            "evPushStateUpdated", Boolean.valueOf(pushState));
                      }
                    } catch (Throwable t) {

                    }
                  }
                  return response;
                }
              })
          .build2()
          .executeAsync();
    } catch (Throwable th) {

    }
  }
}
