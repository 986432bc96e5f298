/*
 * Maps a preferences name to the stored name; it returns the name unchanged.
 */
package com.obnomex.p4p.core;

public class PrefsNameHelper {

    public static String toPrefsName(String name) {
        return name;
    }

}
