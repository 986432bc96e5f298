package com.obnomex.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.push.FcmPushReceiver;

/**
 * Receives FCM tokens and messages and hands them to the app's push policy (FcmPushReceiver):
 * a token is registered with the push server, a message becomes a notification.
 */
public class BaseFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "P4PLib2";

    /**
     * Switches the service component on or off. When on, the current token is fetched and
     * registered as well, so a token that FCM made before the service was on (and so never passed
     * to onNewToken) still reaches the push server. Failures are logged: without a Firebase
     * configuration the app runs without pushes.
     */
    public static void setEnabled(boolean enabled) {
        try {
            Context ctx = App.getInstance();
            ctx.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(ctx, BaseFirebaseMessagingService.class),
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Throwable t) {
            App.logErrorException(TAG, "FCM service: cannot set enabled=" + enabled, t);
        }

        if (enabled) {
            try {
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        registerToken(token);
                    }
                });
            } catch (Throwable t) {
                App.logErrorException(TAG, "FCM token not available", t);
            }
        }
    }

    /**
     * The push policy exists in the main process only; elsewhere the token is dropped.
     */
    protected static void registerToken(String token) {
        FcmPushReceiver receiver = App.getInstance().getPushPolicy();
        if (receiver != null && token != null && token.length() > 0) {
            receiver.registerWithToken(token);
        }
    }

    @Override
    public void onNewToken(String token) {
        registerToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        FcmPushReceiver receiver = App.getInstance().getPushPolicy();
        if (receiver != null) {
            receiver.onFCMRemoteMessageReceived(message);
        }
    }
}
