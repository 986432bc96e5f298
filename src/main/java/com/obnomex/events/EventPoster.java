/*
 * Static entry points to the event queue. post and postDelayed dispatch to registered listeners
 * in-process, and register adds a listener. postBroadcast wraps the event name and optional string
 * data in an intent for the queue's own receiver. Each call catches any throwable and logs it
 * instead of propagating it.
 */
package com.obnomex.events;

import android.content.Intent;

import com.obnomex.p4p.core.App;

public class EventPoster {

    public static void post(String evt, Object data) {//data can be POJO, JSON String..
        try {
            EvQueue.getInstance().dispatch(evt, data, 0);
        } catch (Throwable e) {
            App.logErrorException("EV", "EV.post(..) error!", e);
        }
    }

    public static void postDelayed(String evt, Object params, long delayMillis) {
        try {
            EvQueue.getInstance().dispatch(evt, params, delayMillis);
        } catch (Throwable e) {
            App.logErrorException("EV", "EV.post(..) error!", e);
        }
    }

    public static void postBroadcast(String eventName, String encodedData) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.obnomex.events.EVENT_RECEIVER");
            intent.putExtra("broadcast_event_name_key", eventName);
            // Without data the extra is left out, and the receiver then dispatches a null payload.
            if (encodedData != null) {
                intent.putExtra("broadcast_event_data_key", encodedData);
            }
            EvQueue.getInstance().sendIntent(intent);
        } catch (Throwable e) {
            App.logErrorException("EV", "EV.post(..) error!", e);
        }
    }

    public static void register(String evt, EventListener listener) {
        try {
            EvQueue.getInstance().addListener(evt, listener);
        } catch (Throwable e) {
            App.logErrorException("EV", "EV.post(..) error!", e);
        }
    }

}
