package com.obnomex.events;

/**
 * Creates the event queue on its first use.
 */
public class EvQueueFactory {
    public EvQueue create() {
        return new EvQueue();
    }
}
