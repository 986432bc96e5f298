/*
 * Queued request base; shouldRetry decrements first, so starting at 1 its first call returns
 * false.
 */
package com.obnomex.p4p.life;

public abstract class RetryableRequest {
    
    protected int retriesLeft = 1;
    
    public abstract boolean isReady();
    
    public abstract boolean sendConfirmation();
    
    public boolean shouldRetry() {
        return (--retriesLeft) > 0;
    }
}
