package com.yieldlove.adIntegration.exceptions;

/**
 * Stand-in for the Yieldlove ad SDK's exception (the SDK is not served by any registry).
 */
public class YieldloveException extends Exception {

    public YieldloveException(String message) {
        super(message);
    }
}
