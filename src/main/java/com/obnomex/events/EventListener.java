package com.obnomex.events;

/**
 * Receives the named events that EventPoster posts. Returning false unregisters the listener.
 */
public interface EventListener {
    boolean uiEvent(String event, Object data);
}
