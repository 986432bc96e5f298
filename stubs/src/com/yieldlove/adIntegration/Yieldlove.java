package com.yieldlove.adIntegration;

/**
 * Stand-in for the Yieldlove ad SDK's entry point (the SDK is not served by any registry). It
 * only keeps the application name the app sets at start.
 */
public final class Yieldlove {

    private static String applicationName;

    private Yieldlove() {
    }

    public static void setApplicationName(String name) {
        applicationName = name;
    }
}
