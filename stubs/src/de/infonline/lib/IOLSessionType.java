package de.infonline.lib;

/**
 * Stand-in for the measurement SDK's session types (the SDK is not served by any registry).
 */
public enum IOLSessionType {
    SZM
}
