package com.obnomex.events;

import android.util.Log;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Collects the events it is registered for and, after the accumulation time,
 * hands them to {@link #onAccumulatedEvents(List)} unless processing is already running.
 */
public abstract class EventAccumulator implements EventListener {

    public static final String TAG = "P4PLib2";

    public static final String EV_EVENT_ACCUMULATOR_TRIGGER = "evEventAccumulatorTrigger";

    protected final long mEventAccumulationTimeMillis;
    protected boolean mIsProcessing = false;
    protected List<AccumulatedEvent> mAccumulatedEvents;
    protected boolean mIsActive = true;

    /**
     * An accumulation time of zero or less posts the trigger immediately instead of scheduling it.
     */
    public EventAccumulator(long eventAccumulationTimeMillis, String... eventNames) {
        this.mEventAccumulationTimeMillis = eventAccumulationTimeMillis;
        this.mAccumulatedEvents = new ArrayList<>();
        // register us for trigger
        EventPoster.register(EV_EVENT_ACCUMULATOR_TRIGGER, this);
        //Register for all events that we process
        for (int i = 0; i < eventNames.length; i++) {
            EventPoster.register(eventNames[i], this);
        }
    }

    /**
     * Check whenever there is at least one event for each event in the eventNames array.
     */
    public static boolean allEventsOnList(List<AccumulatedEvent> events, String... eventNames) {
        // Null or empty input gives false, even when no names are asked for.
        if (events == null || events.isEmpty() || eventNames == null || eventNames.length == 0) {
            return false;
        }
        for (int i = 0; i < eventNames.length; i++) {
            boolean isEvtOK = false;
            for (int j = 0; j < events.size(); j++) {
                AccumulatedEvent accumulatedEvent = events.get(j);
                // Each name needs at least one event; order and count do not matter. Names {a, b}
                // with events [b, a, a] give true.
                if (eventNames[i].equals(accumulatedEvent.eventName)) {
                    isEvtOK = true;
                    break;
                }
            }
            if (!isEvtOK) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reopens accumulation and schedules a trigger for events collected during processing.
     */
    public synchronized void processingDone() {
        mIsProcessing = false;
        scheduleTrigger();
    }

    /**
     * Swaps in a new list so events arriving during processing form the next batch. A second call
     * while processing changes nothing.
     */
    protected synchronized void processingStarted() {
        if (mIsProcessing) {
            return;
        }
        this.mIsProcessing = true;
        this.mAccumulatedEvents = new ArrayList<>();
    }

    public abstract void onAccumulatedEvents(List<AccumulatedEvent> events);

    /**
     * Several triggers can be pending at once. Each is ignored while processing runs or when no
     * events are collected.
     */
    protected void scheduleTrigger() {
        if (mEventAccumulationTimeMillis > 0) {
            App.getInstance().getThreadPool().schedule(mTriggerEvenSend, mEventAccumulationTimeMillis, TimeUnit.MILLISECONDS);
        } else {
            // post() to UI Thread
            EventPoster.post(EV_EVENT_ACCUMULATOR_TRIGGER, this);
        }
    }

    public synchronized void setInactive() {
        this.mIsActive = false;
    }

    @Override
    public final synchronized boolean uiEvent(String s, Object o) {
        // The trigger must carry this instance, since all accumulators share one trigger event
        // name.
        if (o == this && !mIsProcessing && s.equals(EV_EVENT_ACCUMULATOR_TRIGGER) && mAccumulatedEvents.size() > 0) {
            try {
                onAccumulatedEvents(mAccumulatedEvents);
            } catch (Throwable t) {
                Log.e(TAG, "onAccumulatedEvents failed", t);
                // Resets only if processingStarted was already called. Otherwise the events stay
                // and a new trigger is scheduled for them.
                if (mIsProcessing) { /* Problem in processing, reset the flag */
                    processingDone();
                } else {
                    scheduleTrigger();
                }
            }
        } else if (!s.equals(EV_EVENT_ACCUMULATOR_TRIGGER)) {
            // Events arriving during processing are only stored. processingDone schedules their
            // trigger.
            mAccumulatedEvents.add(new AccumulatedEvent(s, o));
            if (!mIsProcessing) {
                scheduleTrigger();
            }
        }

        // After setInactive, returning false clears the queue's weak reference, so this
        // accumulator drops out event by event.
        return mIsActive;
    }

    /**
     * A generic event which can be used by this class or its child classes
     */
    public class AccumulatedEvent {

        public final String eventName;
        public final Object data;

        public AccumulatedEvent(String eventName, Object data) {
            this.eventName = eventName;
            this.data = data;
        }

        @Override
        public String toString() {
            return "AccumulatedEvent{" +
                    "eventName=" + eventName +
                    '}';
        }
    }

    /**
     * Posts the trigger event that starts processing of the accumulated events.
     */
    private Runnable mTriggerEvenSend = new Runnable() {
        // Runs on the scheduler thread. EventPoster moves delivery to the main thread.
        @Override
        public void run() {
            EventPoster.post(EV_EVENT_ACCUMULATOR_TRIGGER, EventAccumulator.this);
        }
    };
}
