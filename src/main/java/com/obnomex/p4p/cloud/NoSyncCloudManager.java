/*
 * Keeps cloud data only locally: sync, applying sync results and merging do nothing, and
 * saveAndSync just saves on the calling thread.
 */
package com.obnomex.p4p.cloud;

import java.io.File;

public class NoSyncCloudManager extends CloudManager {

    protected NoSyncCloudManager(File aBaseDir, String aStoreKey) {
        super(aBaseDir, aStoreKey);
    }

    @Override
    public synchronized void startSync() {

    }

    @Override
    public synchronized void saveAndSync() {
        save();
    }

    @Override
    synchronized void applySync(CloudSyncEvent aSyncEvent) {

    }

    @Override
    public void scheduleMergeToSso(CloudManager aFrom) {

    }
}
