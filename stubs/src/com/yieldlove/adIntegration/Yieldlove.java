package com.yieldlove.adIntegration;

/**
 * Stand-in for the Yieldlove ad SDK's entry point (the SDK is not served by any registry). The
 * application name the app sets at start is not used: no ads are loaded.
 */
public final class Yieldlove {

    private Yieldlove() {
    }

    public static void setApplicationName(String name) {
    }
}
