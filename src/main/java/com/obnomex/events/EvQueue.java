/*
 * Event bus: listeners register per event name, held through weak references, and dispatch posts
 * each callback to the main thread, either at once or after a delay. The same instance is a
 * broadcast receiver for the app's event action. Broadcasts sent through sendIntent, limited to
 * this package, therefore come back as events carrying their string data. A listener that returns
 * false, or has been garbage collected, stops receiving events. The singleton is created lazily
 * through a factory and needs the application instance to exist.
 */
package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.core.App;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class EvQueue extends BroadcastReceiver {

    //######## Static Stuff ############
    private static EvQueue instance;

    private static EvQueueFactory factory = new EvQueueFactory();

    /**
     * Maps each event name to its listeners. The map and each list have separate locks, which are
     * taken one after the other and never nested.
     */
    private HashMap<String, LinkedList<WeakReference<EventListener>>> listeners;

    public EvQueue() {
        this.listeners = new HashMap<String, LinkedList<WeakReference<EventListener>>>();
        Context ctxt = getContext();
        IntentFilter filter = new IntentFilter("com.obnomex.events.EVENT_RECEIVER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            ctxt.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctxt.registerReceiver(this, filter);
        }
    }

    /**
     * Created on first use. The constructor registers the receiver through App.getInstance(), which must
     * already exist.
     */
    protected static EvQueue getInstance() {
        if (instance == null) {
            instance = factory.create();
        }
        return instance;
    }

    private Context getContext() {
        return App.getInstance();
    }

    protected void dispatch(final String evt, final Object params, long delayMillis) {
        Context ctxt = getContext();
        if (ctxt == null) {
            return;
        }
        LinkedList<WeakReference<EventListener>> listeners;
        synchronized (this.listeners) {
            listeners = this.listeners.get(evt);
        }
        if (listeners == null) {
            return;
        }
        synchronized (listeners) {
            if (listeners.isEmpty()) return;
            // Callbacks always run on the main looper, whatever thread dispatches.
            Handler handler = new Handler(Looper.getMainLooper());
            for (final Iterator<WeakReference<EventListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
                final WeakReference<EventListener> ref = iterator.next();
                final EventListener listener = ref.get();
                // Collected listeners are pruned here while the list lock is held.
                if (listener == null) {
                    iterator.remove();
                    continue;

                } else if (delayMillis <= 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!listener.uiEvent(evt, params)) {
                                // Returning false is how a listener unsubscribes; the cleared
                                // reference is removed on the next dispatch.
                                ref.clear();
                            }
                        }
                    });
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!listener.uiEvent(evt, params)) {
                                ref.clear();
                            }
                        }
                    }, delayMillis);
                }
            }
        }
    }

    protected void sendIntent(Intent i) {
        Context ctxt = getContext();
        if (ctxt == null) {
            return;
        }
        // Setting the package keeps the broadcast inside this app.
        i.setPackage(ctxt.getPackageName());
        ctxt.sendBroadcast(i);
    }

    protected void addListener(String evt, EventListener listener) {
        if (listener == null) return;
        if (evt == null) return;
        LinkedList<WeakReference<EventListener>> listeners;
        synchronized (this.listeners) {
            listeners = this.listeners.get(evt);
            if (listeners == null) {
                listeners = new LinkedList<WeakReference<EventListener>>();
                this.listeners.put(evt, listeners);
            }
        }
        synchronized (listeners) {
            for (WeakReference<EventListener> weakListene : listeners) {
                // Registering the same instance twice for one event is ignored; listeners are
                // compared by identity.
                if (weakListene.get() == listener) {
                    return;
                }
            }
            listeners.add(new WeakReference<>(listener));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String name = intent.getExtras().getString("broadcast_event_name_key");
        String data = intent.getExtras().getString("broadcast_event_data_key");
        if (name != null) {
            // The data arrives as a string, or null when no data extra was put, and is dispatched
            // without delay.
            dispatch(name, data, 0);
        }
    }
}
