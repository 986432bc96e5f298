/*
 * Contract that ZipDir implements for a cached issue download: id, state, directory and download
 * start.
 */
package com.obnomex.p4p.policies.storage;

import java.io.File;

public interface CacheItem {

    public int getId();

    public int getState();

    public File getDir();

    public long getSize();

    public boolean isPreview();

    public boolean startDownload();

}
