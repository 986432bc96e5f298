package com.obnomex.p4p.core;

/**
 * Names of the app's folders below a storage root ("cache", "app_data"). One place for them, so
 * StorageLocator and the storage migration agree on the layout.
 */
public class DirNames {

    public static String get(String name) {
        return name;
    }
}
